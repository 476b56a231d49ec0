/*
 * Shows or hides a warning view as a URL field changes, reacting only in onTextChanged.
 */
package app.syrivia;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

public final class HttpWarningWatcher implements TextWatcher {


    public final TextView warningView;

    public HttpWarningWatcher(TextView cleartextWarning) {
        warningView = cleartextWarning;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // No-op
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        String url = s != null ? s.toString().trim().toLowerCase(Locale.ROOT) : "";
        boolean isHttp = url.startsWith("http://");
        warningView.setVisibility(isHttp ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // No-op
    }
}
