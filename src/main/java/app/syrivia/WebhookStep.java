/*
 * Onboarding page for the register webhook URL, which can be skipped. buildViews adds a hidden
 * "less secure" badge and a WebhookSettingsController section, filling the field from a restored
 * draft or else from the stored URL. refreshBadge shows the badge only when the warning set
 * contains WEBHOOK_CLEARTEXT. Saving happens in canAdvance, since commitChoice is empty, and
 * saveState and restoreState carry only the draft URL across recreation.
 */
package app.syrivia;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

public final class WebhookStep extends OnboardingPage {

    public WebhookSettingsController webhookEditor;
    public TextView warningBadge;
    /**
     * Draft URL from restoreState, consumed by the next buildViews.
     */
    public Bundle draftState;

    public WebhookStep(int kind, int titleRes, int questionRes) {
        super(kind, titleRes, questionRes);
    }

    @Override
    public final void buildViews(OnboardingActivity activity, ViewGroup content) {
        TextView badge = new TextView(activity);
        badge.setText(R.string.onboarding_badge_less_secure);
        badge.setBackgroundResource(R.drawable.bg_badge_warn);
        badge.setTextColor(activity.getColor(R.color.text_yellow));
        badge.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        badge.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        // Converts dp to px with rounding: at density 2.0, 6 dp gives 12.5 and the cast yields 12,
        // and 2 dp gives 4.
        int padH = (int) (6 * activity.getResources()
                .getDisplayMetrics().density + 0.5f);
        int padV = (int) (2 * activity.getResources()
                .getDisplayMetrics().density + 0.5f);
        badge.setPadding(padH, padV, padH, padV);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (8 * activity.getResources().getDisplayMetrics().density + 0.5f);
        badge.setLayoutParams(lp);
        // Starts hidden; refreshBadge sets its visibility once the section exists.
        badge.setVisibility(View.GONE);
        warningBadge = badge;
        content.addView(badge);

        View section = LayoutInflater.from(activity)
                .inflate(R.layout.onboarding_webhook, content, false);
        content.addView(section);
        webhookEditor = new WebhookSettingsController(activity, section,
                new SwitchRunnable(this, 7));
        if (draftState != null) {
            webhookEditor.restoreDraft(draftState);
            draftState = null;
        }
        // When no draft was restored, the field is filled from the stored URL, or left empty if
        // there is none, and the flag is set.
        if (!webhookEditor.draftRestored) {
            String savedUrl = PrefsHelper.getRegisterWebhookUrl(webhookEditor.activity);
            webhookEditor.urlField.setText(savedUrl == null ? "" : savedUrl);
            webhookEditor.draftRestored = true;
        }
        webhookEditor.refreshState();

        refreshBadge();
    }

    /**
     * Nothing to commit here: the URL is stored by canAdvance through the editor's save.
     */
    @Override
    public final void commitChoice(Context context) {
    }

    @Override
    public final boolean isSkippable() { return true; }

    @Override
    public final boolean canAdvance() {
        WebhookSettingsController editor = webhookEditor;
        // Before the page is built there is nothing to check, so advancing is allowed.
        if (editor == null) {
            return true;
        }
        EditText urlField = editor.urlField;
        String url = urlField.getText() != null ? urlField.getText().toString().trim() : "";
        // An empty field never blocks advancing, and nothing is saved.
        if (url.isEmpty()) {
            return true;
        }
        String normalized = PrefsHelper.normalizeUrl(url);
        // An unchanged URL needs no save.
        if (normalized != null && normalized.equals(PrefsHelper.getRegisterWebhookUrl(editor.activity))) {
            return true;
        }
        // Otherwise the page advances only when save() returns true.
        return editor.save();
    }

    @Override
    public final void restoreState(Bundle state) {
        // Only the draft URL is copied, and only when its key exists; without it, buildViews loads
        // the stored URL.
        if (state.containsKey("settings_webhook_draft_url")) {
            draftState = new Bundle();
            draftState.putString("settings_webhook_draft_url",
                    state.getString("settings_webhook_draft_url"));
        }
    }

    @Override
    public final void saveState(Bundle out) {
        if (webhookEditor != null) {
            // An unbuilt page writes nothing, and null text is saved as an empty string.
            out.putString("settings_webhook_draft_url",
                    webhookEditor.urlField.getText() == null ? ""
                            : webhookEditor.urlField.getText().toString());
        }
    }

    @Override
    public final String getSummary(OnboardingActivity activity) {
        return activity.getString(PrefsHelper.isRegisterWebhookEnabled(activity)
                ? R.string.onboarding_value_on : R.string.onboarding_value_off);
    }

    public final void refreshBadge() {
        if (warningBadge == null) return;
        // Recomputed from the current settings on each call, after which the editor's state is
        // refreshed too.
        boolean cleartext = ActivityUtils.warningSet(warningBadge.getContext())
                .contains(SettingFlag.WEBHOOK_CLEARTEXT);
        warningBadge.setVisibility(cleartext ? View.VISIBLE : View.GONE);
        if (webhookEditor != null) {
            webhookEditor.refreshState();
        }
    }
}
