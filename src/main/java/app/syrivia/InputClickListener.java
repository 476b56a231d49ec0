/*
 * Dialog button handler that reads the EditText's current text, hands it to the confirm callback,
 * then runs the optional completion callback.
 */
package app.syrivia;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.function.Consumer;

public final class InputClickListener implements DialogInterface.OnClickListener {
    public final Consumer onConfirm;
    public final EditText input;
    public final Runnable onDone;

    public InputClickListener(Consumer onConfirm, EditText input, Runnable onDone) {
        this.onConfirm = onConfirm;
        this.input = input;
        this.onDone = onDone;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String value = input.getText().toString();
        onConfirm.accept(value);
        // onDone may be null; when set it runs only after onConfirm has returned normally.
        Runnable done = onDone;
        if (done != null) {
            done.run();
        }
    }
}
