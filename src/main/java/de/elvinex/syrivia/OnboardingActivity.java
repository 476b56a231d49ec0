/*
 * Runs the setup guide on one screen whose content container is rebuilt for each step. showStep
 * draws the intro, a numbered page or the overview; goToPage opens one page on its own; and
 * closeOpenPage returns to the overview or finishes. leavePage always runs first, so the outgoing
 * page closes its dialogs before its views are removed. The step, the single-page flag, the open
 * page's index and the pages' own choices survive recreation, and lifecycle events reach only the
 * page on screen.
 */
package de.elvinex.syrivia;

import app.syrivia.IndexClickListener;
import app.syrivia.KeepAliveHelper;
import app.syrivia.KeepAliveOnboardingStep;
import app.syrivia.NotificationPage;
import app.syrivia.OnboardingNavListener;
import app.syrivia.OnboardingNetworkPage;
import app.syrivia.OnboardingPage;
import app.syrivia.OnboardingPermissionsPage;
import app.syrivia.PrefsHelper;
import app.syrivia.ProtectionStep;
import app.syrivia.WebhookStep;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The setup guide. Step 0 is the intro, steps 1 to pages.size() show one page each, and the last
 * step is an overview whose rows open a single page. Started for one page kind, it shows only that
 * page and closes with it.
 */
public class OnboardingActivity extends Activity {
    /**
     * Built fresh by getPages; saved state stores list indices, so the order must stay the same
     * between runs.
     */
    public ArrayList<OnboardingPage> pages;
    /**
     * 0 is the intro, 1 to pages.size() a page, and pages.size() + 1 the overview; goToPage leaves
     * it unchanged, so closeOpenPage returns to the same step.
     */
    public int step;
    /** The page shown on its own, outside the numbered steps; null while the steps run. */
    public OnboardingPage openPage;
    /** True when the activity was started for one page and finishes when that page closes. */
    public boolean singlePage;

    public OnboardingPageLayout pageLayout;
    public ScrollView scrollView;
    public LinearLayout content;
    public TextView progressView;
    public TextView titleView;
    public TextView questionView;
    public Button backButton;
    public Button skipButton;
    public Button nextButton;

    /** The page kind (an OnboardingPage kind) to show on its own. */
    public static Intent createIntent(Context context, int pageKind) {
        // onCreate matches this extra against each page's kind; 0 or a kind no page has starts the
        // full guide at the intro.
        return new Intent(context, OnboardingActivity.class).putExtra("onboarding_page", pageKind);
    }

    /** A fresh list of the guide's pages, in the order the steps show them. */
    public static ArrayList<OnboardingPage> getPages() {
        // The page at index i is shown as step i + 1.
        ArrayList<OnboardingPage> pages = new ArrayList<>();
        pages.add(new KeepAliveOnboardingStep(1, R.string.onboarding_keep_alive_title,
                R.string.onboarding_keep_alive_question));
        pages.add(new ProtectionStep());
        pages.add(new OnboardingPermissionsPage());
        pages.add(new OnboardingNetworkPage(4, R.string.networks_title,
                R.string.onboarding_network_question));
        pages.add(new NotificationPage(5, R.string.onboarding_details_title,
                R.string.onboarding_details_question));
        pages.add(new WebhookStep(6, R.string.settings_section_webhook,
                R.string.onboarding_webhook_question));
        return pages;
    }

    @Override
    public final void attachBaseContext(Context base) {
        // Wrapping the base context makes every resource lookup here use the app's chosen
        // language.
        super.attachBaseContext(PrefsHelper.applyAppLanguageContext(base));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        KeepAliveHelper.applyWindowInsets(getWindow(), findViewById(R.id.header_bar), findViewById(R.id.onboarding_body));

        pageLayout = findViewById(R.id.onboarding_page);
        scrollView = findViewById(R.id.onboarding_scroll);
        content = findViewById(R.id.onboarding_content);
        progressView = findViewById(R.id.onboarding_progress);
        titleView = findViewById(R.id.onboarding_title);
        questionView = findViewById(R.id.onboarding_question);
        backButton = findViewById(R.id.onboarding_back);
        skipButton = findViewById(R.id.onboarding_skip);
        nextButton = findViewById(R.id.onboarding_next);
        // Kinds 0 to 3 of OnboardingNavListener are close, back, skip and next.
        findViewById(R.id.onboarding_close).setOnClickListener(new OnboardingNavListener(this, 0));
        backButton.setOnClickListener(new OnboardingNavListener(this, 1));
        skipButton.setOnClickListener(new OnboardingNavListener(this, 2));
        nextButton.setOnClickListener(new OnboardingNavListener(this, 3));

        pages = getPages();
        // The focus extra stays in the intent, so a recreated activity applies it again; only the
        // permissions page acts on it.
        String focus = getIntent().getStringExtra("onboarding_focus_item");
        if (focus != null) {
            // Every page receives the key, and each decides whether it applies.
            for (OnboardingPage page : pages) page.setFocusKey(focus);
        }

        int openIndex = -1;
        if (savedInstanceState != null) {
            // The pages take their saved choices before any of them builds its views.
            for (OnboardingPage page : pages) page.restoreState(savedInstanceState);
            // After recreation the saved step is restored, and the open page's index is -1 when no
            // single page was open.
            step = savedInstanceState.getInt("onboarding_step");
            singlePage = savedInstanceState.getBoolean("onboarding_single_page");
            openIndex = savedInstanceState.getInt("onboarding_open_page", -1);
        } else {
            // Without the extra the kind is 0, which the loop below never matches.
            int kind = getIntent().getIntExtra("onboarding_page", 0);
            for (int i = 0; i < pages.size(); i++) {
                if (kind != 0 && pages.get(i).kind == kind) {
                    openIndex = i;
                    singlePage = true;
                    break;
                }
            }
        }
        // On a fresh start without a matching kind, step still has its default 0, so the intro
        // shows.
        if (openIndex >= 0) {
            goToPage(openIndex);
        } else {
            showStep(step);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A page re-reads what the user may have changed in the system settings meanwhile.
        OnboardingPage page = currentPage();
        if (page != null) page.onResume(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the shown page keeps an unsaved choice; the others rebuild from the preferences.
        OnboardingPage page = currentPage();
        if (page != null) page.saveState(outState);
        outState.putInt("onboarding_step", step);
        outState.putBoolean("onboarding_single_page", singlePage);
        // indexOf gives the page's list position, which onCreate passes back to goToPage; -1 means
        // none.
        outState.putInt("onboarding_open_page", openPage == null ? -1 : pages.indexOf(openPage));
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 762 is the location request and 7671 the notification request; the page shows the
        // answer.
        OnboardingPage page = currentPage();
        if (page != null && (requestCode == 762 || requestCode == 7671)) page.onPermissionResult();
    }

    @Override
    public final void onDestroy() {
        // Dismissing here keeps an open dialog from outliving the activity's window.
        OnboardingPage page = currentPage();
        if (page != null) page.dismissDialogs();
        // The network page's panel keeps a dialog of its own, so it is closed separately.
        if (page instanceof OnboardingNetworkPage && ((OnboardingNetworkPage) page).panel != null) {
            ((OnboardingNetworkPage) page).panel.dismissDialog();
        }
        super.onDestroy();
    }

    /** The page whose views are in the content container, or null on the intro and overview. */
    public final OnboardingPage currentPage() {
        if (openPage != null) return openPage;
        // Steps outside 1 to size give null; with six pages, step 0 and step 7 have no page.
        return step >= 1 && step <= pages.size() ? pages.get(step - 1) : null;
    }

    public final void showStep(int step) {
        // leavePage finds the outgoing page through the old step and openPage, so it must run
        // before they change.
        leavePage();
        openPage = null;
        this.step = step;
        int size = pages.size();
        backButton.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        // Only the overview step, pages.size() + 1, shows Finish; with six pages, that is step 7.
        nextButton.setText(step > size ? R.string.onboarding_finish : R.string.onboarding_next);
        if (step == 0) {
            progressView.setText(null);
            showHeader(getString(R.string.settings_onboarding_title), getString(R.string.onboarding_intro_body), false);
            // Skipping the intro leaves the guide.
            skipButton.setVisibility(View.VISIBLE);
        } else if (step <= size) {
            OnboardingPage page = pages.get(step - 1);
            progressView.setText(getString(R.string.onboarding_progress, step, size));
            // Each page decides whether it may be skipped.
            skipButton.setVisibility(page.isSkippable() ? View.VISIBLE : View.GONE);
            showPage(page);
        } else {
            progressView.setText(null);
            showHeader(getString(R.string.onboarding_summary_title), getString(R.string.networks_tap_to_change), false);
            skipButton.setVisibility(View.GONE);
            // Rows receive the list index, not the step number, which is index + 1.
            for (int i = 0; i < size; i++) addSummaryRow(pages.get(i), i);
        }
    }

    /** Shows one page on its own; the primary button commits it and closes it again. */
    public final void goToPage(int index) {
        leavePage();
        // step is left as it was, so closing this page returns to the overview the user came from.
        openPage = pages.get(index);
        // Outside the numbered run, hints that point at a later step no longer apply.
        openPage.completed = true;
        progressView.setText(null);
        backButton.setVisibility(View.GONE);
        skipButton.setVisibility(View.GONE);
        // A single page has no next step, so its button always reads Finish.
        nextButton.setText(R.string.onboarding_finish);
        showPage(openPage);
    }

    public final void closeOpenPage() {
        leavePage();
        openPage = null;
        if (singlePage) {
            finish();
        } else {
            // Back on the overview, whose rows now show the new values.
            showStep(step);
        }
    }

    public final void finishOnboarding() {
        finish();
    }

    /** Lets the page being left close its dialog, and empties the container. */
    public final void leavePage() {
        OnboardingPage page = currentPage();
        if (page != null) page.dismissDialogs();
        content.removeAllViews();
        // Each new page starts scrolled to the top rather than at the previous page's position.
        scrollView.scrollTo(0, 0);
    }

    public final void showPage(OnboardingPage page) {
        // Pages of side-by-side choice cards get the wider width cap.
        showHeader(getString(page.titleRes), getString(page.questionRes), page instanceof KeepAliveOnboardingStep
                || page instanceof ProtectionStep || page instanceof NotificationPage);
        // The container is already in the window, so a page can find its views through the
        // activity.
        page.buildViews(this, content);
    }

    public final void showHeader(String title, String question, boolean comparison) {
        titleView.setText(title);
        questionView.setText(question);
        pageLayout.setComparisonPage(comparison);
    }

    public final void addSummaryRow(OnboardingPage page, int index) {
        // Sizes are given in dp and converted with the density; for example, 12 dp at density 2.0
        // is 24 px.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.bg_card_clickable);
        int padding = Math.round(12 * density);
        row.setPadding(padding, padding, padding, padding);
        row.setOnClickListener(new IndexClickListener(this, index, 0));
        TextView title = new TextView(this);
        title.setText(page.titleRes);
        title.setTextColor(getColor(R.color.night_text));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        row.addView(title);
        TextView value = new TextView(this);
        // The summary is read when the overview is drawn, so reopening the overview shows values
        // changed on a page.
        value.setText(page.getSummary(this));
        value.setTextColor(getColor(R.color.night_muted));
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        row.addView(value);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The top margin separates the rows; the first row's margin lies under the header.
        params.topMargin = Math.round(8 * density);
        content.addView(row, params);
    }
}
