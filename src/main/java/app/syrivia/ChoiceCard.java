/*
 * Builds and styles one selectable option card for the onboarding pages. create inflates the card
 * layout, fills in title and body, styles the badge through applyBadge, sets a spoken description
 * from describe and adds the card to its parent, usually a row made by createRow. distributeWidth
 * is then called on that row once every card is in it. Selection lives in the checked field, which
 * ChoiceGroup writes and RadioAccessibilityDelegate reads.
 */
package app.syrivia;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import de.elvinex.syrivia.OnboardingActivity;
import de.elvinex.syrivia.R;

public final class ChoiceCard {

    public final View view;
    /**
     * Mirrors whether this card is the selected one; ChoiceGroup.select writes it and the
     * accessibility delegate reports it.
     */
    public boolean checked;
    public final TextView titleView;
    public final TextView badgeView;
    public final TextView bodyView;
    public final RadioButton indicator;
    /**
     * Badge position last passed to applyBadge; 1 means the badge is hidden and describe leaves
     * its text out.
     */
    public int position;

    public ChoiceCard(final View view, final int position) {
        this.view = view;
        this.position = position;
        this.titleView = view.findViewById(R.id.choice_title);
        this.badgeView = view.findViewById(R.id.choice_badge);
        this.bodyView = view.findViewById(R.id.choice_body);
        this.indicator = view.findViewById(R.id.choice_indicator);
    }

    public static ChoiceCard create(final OnboardingActivity activity, final ViewGroup parent, final String title, final String body, final int badgePosition) {
        final LayoutInflater inflater = LayoutInflater.from(activity);
        final View view = inflater.inflate(R.layout.view_choice_card, parent, false); // Create and initialize a ChoiceCard for one option.
        // The constructor looks up the child views by id, so the layout must be inflated before it
        // runs.
        final ChoiceCard card = new ChoiceCard(view, badgePosition);
        card.titleView.setText(title);
        card.bodyView.setText(body);
        card.applyBadge(activity, badgePosition);
        // Built only after applyBadge so the badge text is already set; a later applyBadge call
        // does not refresh this description.
        view.setContentDescription(card.describe());
        view.setAccessibilityDelegate(new RadioAccessibilityDelegate(card));
        // Inflated with attachToRoot false so the parent can supply matching layout params, then
        // added here explicitly.
        parent.addView(view);
        return card;
    }

    public void applyBadge(final Activity activity, final int badgePosition) { // Apply badge text and colours for the given kind.
        this.position = badgePosition;
        final TextView badge = this.badgeView;
        // Position 1 skips all styling, but position is stored first so describe also omits the
        // badge.
        if (badgePosition == 1) {
            badge.setVisibility(View.GONE);
            return;
        }
        int textRes;
        // The three switches must agree: ordinal 1 gets the recommended text with the ok
        // background and green text, 2 and 4 get warn styling with yellow text, and any other
        // ordinal gets the neutral note.
        switch (ChoiceKeys.ordinal(badgePosition)) {
            case 1:
                textRes = R.string.onboarding_badge_recommended;
                break;
            case 2:
                textRes = R.string.onboarding_badge_less_secure;
                break;
            case 4:
                textRes = R.string.onboarding_badge_not_recommended;
                break;
            default:
                textRes = R.string.onboarding_badge_note;
                break;
        }
        badge.setText(textRes);
        final int bgRes;
        switch (ChoiceKeys.ordinal(badgePosition)) {
            case 1:
                bgRes = R.drawable.bg_badge_ok;
                break;
            case 2:
            case 4:
                bgRes = R.drawable.bg_badge_warn;
                break;
            default:
                bgRes = R.drawable.bg_badge_neutral;
                break;
        }
        badge.setBackgroundResource(bgRes);
        final int textColorRes;
        switch (ChoiceKeys.ordinal(badgePosition)) {
            case 1:
                textColorRes = R.color.status_ok_green;
                break;
            case 2:
            case 4:
                textColorRes = R.color.text_yellow;
                break;
            default:
                textColorRes = R.color.night_muted;
                break;
        }
        badge.setTextColor(activity.getColor(textColorRes));
        // Made visible at the end because an earlier call with position 1 may have hidden it.
        badge.setVisibility(View.VISIBLE);
    }

    public static LinearLayout createRow(final OnboardingActivity activity, final ViewGroup parent) {
        final LinearLayout layout = new LinearLayout(activity);
        // Cards sit side by side from 600dp of screen width and stack otherwise; -1 and -2 below
        // are MATCH_PARENT and WRAP_CONTENT.
        layout.setOrientation((activity.getResources().getConfiguration().screenWidthDp >= 600) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        parent.addView(layout, new ViewGroup.LayoutParams(-1, -2));
        return layout;
    }

    public static void distributeWidth(final LinearLayout row) {
        if (row.getOrientation() != LinearLayout.HORIZONTAL) return; // Share width evenly between cards when arranged horizontally
        // Zero width with weight 1 gives each card an equal share. Cards after the first get a
        // 12dp start gap and every card gets an 8dp top margin, so at density 2.0 that is 24px and
        // 16px. Only the children present now are sized.
        final int px = Math.round(12.0f * row.getResources().getDisplayMetrics().density);
        for (int i = 0; i < row.getChildCount(); i++) {
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            lp.topMargin = Math.round(8.0f * row.getResources().getDisplayMetrics().density);
            if (i > 0) lp.setMarginStart(px);
            row.getChildAt(i).setLayoutParams(lp);
        }
    }

    public StringBuilder describe() {
        // Builds "title, badge. body", or "title. body" when position is 1, so a card with a
        // hidden badge reads as "On. " followed by its body.
        final StringBuilder sb = new StringBuilder(this.titleView.getText());
        if (this.position != 1) sb.append(", ").append(this.badgeView.getText());
        return sb.append(". ").append(this.bodyView.getText());
    }
}
