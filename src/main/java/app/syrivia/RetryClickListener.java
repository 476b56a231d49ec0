package app.syrivia;

import android.view.View;

/**
 * Click listener that applies mode 1 through the owning panel's dialog controller.
 */
public final class RetryClickListener implements View.OnClickListener {
    public final ForceModePanel owner;
    public final int mode;

    /**
     * owner.dialogController is read without a null check at click time, so it must be set by
     * then.
     */
    public RetryClickListener(ForceModePanel owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onClick(View v) {
        // Every listener index applies the same mode.
        owner.dialogController.show(1, false);
    }
}
