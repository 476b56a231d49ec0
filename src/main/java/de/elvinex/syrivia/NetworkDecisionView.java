/*
 * Shows one network awaiting a decision. bind fills the name, the uppercased tag and optional
 * notes from a LanguageOption and stores the DelayedRunner; reset blanks the texts and hides the
 * details block. The four buttons each get a NetworkDecisionClickListener holding this view and a
 * distinct index from 0 to 3. onDecisionResult reports the outcome in a toast and, unless the code
 * is 6, drops the bound item and calls reset on the stored runner.
 */
package de.elvinex.syrivia;

import app.syrivia.DelayedRunner;
import app.syrivia.KeepAliveHelper;
import app.syrivia.LanguageOption;
import app.syrivia.NetworkDecisionClickListener;
import app.syrivia.PrefsHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public final class NetworkDecisionView extends LinearLayout {

    public final View detailsView;
    public final TextView nameView;
    public final TextView bssidView;
    public final TextView comfortNoteView;
    public final Button blockNameButton;

    public LanguageOption network;
    public DelayedRunner listener;

    public NetworkDecisionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater.from(context).inflate(R.layout.view_network_decision, this, true);

        detailsView = findViewById(R.id.decision_details);
        nameView = findViewById(R.id.decision_name);
        bssidView = findViewById(R.id.decision_bssid);
        comfortNoteView = findViewById(R.id.decision_comfort_note);
        blockNameButton = findViewById(R.id.decision_block_name);

        findViewById(R.id.decision_trust).setOnClickListener(new NetworkDecisionClickListener(this, 0));
        findViewById(R.id.decision_block_ap).setOnClickListener(new NetworkDecisionClickListener(this, 1));
        blockNameButton.setOnClickListener(new NetworkDecisionClickListener(this, 2));
        findViewById(R.id.decision_later).setOnClickListener(new NetworkDecisionClickListener(this, 3));

        // Starts empty with details hidden, so nothing shows before bind is called.
        reset();
    }

    public final void bind(LanguageOption item, DelayedRunner listener) {
        network = item;
        this.listener = listener;

        Context context = getContext();
        // When the label is not usable, a hidden-name string replaces it, and the block-by-name
        // button and comfort note both stay hidden because they would quote the label.
        boolean isUsableName = KeepAliveHelper.isUsableName(item.label);
        String displayName = isUsableName ? item.label : context.getString(R.string.network_decision_name_hidden);
        nameView.setText(displayName);
        // Locale.ROOT keeps the uppercasing the same whatever the device language is; item.tag
        // must not be null.
        bssidView.setText(item.tag.toUpperCase(Locale.ROOT));
        blockNameButton.setVisibility(isUsableName ? VISIBLE : GONE);
        if (isUsableName) {
            blockNameButton.setText(context.getString(R.string.network_decision_block_name, item.label));
        }
        // The note needs both a usable label and the trust_by_name preference, which counts as
        // false when unset.
        boolean showComfortNote = isUsableName && PrefsHelper.prefs(context).getBoolean("trust_by_name", false);
        comfortNoteView.setVisibility(showComfortNote ? VISIBLE : GONE);
        if (showComfortNote) {
            comfortNoteView.setText(context.getString(R.string.network_decision_comfort_note, item.label));
        }
        detailsView.setVisibility(VISIBLE);
    }

    public final void reset() {
        network = null;
        nameView.setText("");
        bssidView.setText("");
        comfortNoteView.setText("");
        comfortNoteView.setVisibility(GONE);
        // Button visibility is left as it is here, because bind sets it on every call.
        blockNameButton.setText("");
        detailsView.setVisibility(GONE);
    }

    public void setDecideLaterVisible(boolean visible) {
        findViewById(R.id.decision_later).setVisibility(visible ? VISIBLE : GONE);
    }

    public final void onDecisionResult(int code) {
        Context context = getContext();
        // Code 6 only shows the long failure toast and leaves the bound item and runner in place;
        // every other code takes the blocked path.
        if (code == 6) {
            showToast(context.getString(R.string.network_decision_failed_toast), Toast.LENGTH_LONG);
            return;
        }
        showToast(context.getString(R.string.network_decision_blocked_toast), Toast.LENGTH_SHORT);
        network = null;
        // listener is null until bind has run, so a result arriving before then only shows the
        // toast.
        if (listener != null) {
            listener.reset();
        }
    }

    public final void showToast(String message, int duration) {
        Toast.makeText(getContext(), message, duration).show();
    }
}
