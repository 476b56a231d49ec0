/*
 * Runs one of five steps chosen by kind, casting its two untyped arguments per case. Kind 0 writes
 * the diagnostics journal, and kind 1 runs a SwitchRunnable only once. Kind 2 collects
 * connectivity states and hands them to the UI thread, kind 3 scrolls a network list row into
 * view, and any other kind focuses a text view for screen readers. Arguments of the wrong type for
 * the kind throw ClassCastException.
 */
package app.syrivia;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AtomicFile;
import android.util.Log;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.elvinex.syrivia.NetworkListActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public TaskRunnable(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        Object second = this.second;
        Object first = this.first;
        switch (this.kind) {
            case 0:
                ArrayList<DiagnosticEntry> arrayList = (ArrayList) second;
                DiagnosticInfo diagnosticInfo = (DiagnosticInfo) first;
                // AtomicFile writes to a separate file and replaces the journal only in
                // finishWrite, so a failed write leaves the previous journal intact.
                AtomicFile atomicFile = new AtomicFile(diagnosticInfo.journalFile);
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = atomicFile.startWrite();
                    // One tab-separated line per journal entry.
                    StringBuilder sb = new StringBuilder();
                    for (DiagnosticEntry diagnosticEntry : arrayList) {
                        sb.append(diagnosticEntry.timestamp);
                        sb.append('\t');
                        sb.append(diagnosticEntry.type);
                        sb.append('\t');
                        sb.append(diagnosticEntry.source);
                        sb.append('\t');
                        String action = diagnosticEntry.action;
                        // Null action or detail become empty strings so each line keeps six
                        // tab-separated fields; an entry with neither has three tabs between its
                        // source and its count.
                        if (action == null) {
                            action = "";
                        }
                        sb.append(action);
                        sb.append('\t');
                        String detail = diagnosticEntry.detail;
                        if (detail == null) {
                            detail = "";
                        }
                        sb.append(detail);
                        sb.append('\t');
                        sb.append(diagnosticEntry.count);
                        sb.append('\n');
                    }
                    fileOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                    atomicFile.finishWrite(fileOutputStream);
                    // writeCount rises only after a successful finishWrite; a failed write leaves
                    // it unchanged.
                    diagnosticInfo.writeCount.incrementAndGet();
                } catch (IOException e) {
                    // The stream is null only when startWrite itself threw, and then there is no
                    // write to abandon.
                    if (fileOutputStream != null) {
                        atomicFile.failWrite(fileOutputStream);
                    }
                    Log.w("SyriViaJournal", "Could not persist diagnostics journal", e);
                }
                return;
            case 1:
                // compareAndSet lets only the first caller that sees false run the SwitchRunnable;
                // later calls with the same flag, from any thread, do nothing.
                if (((AtomicBoolean) first).compareAndSet(false, true)) {
                    ((SwitchRunnable) second).run();
                }
                return;
            case 2:
                // Collection runs on the current thread; only the WifiRecoveryTask carrying the
                // result is posted to the activity's UI thread.
                DelayedRunner runnable = KeepAliveHelper.collectConnectivityStates((Context) second);
                ActivityStamp activityStamp = (ActivityStamp) first;
                Activity activity = activityStamp.activity;
                activity.runOnUiThread(new WifiRecoveryTask(activity, activityStamp.timestamp, runnable, 1));
                return;
            case 3:
                NetworkListActivity networkListActivity = (NetworkListActivity) first;
                LinearLayout linearLayout = (LinearLayout) second;
                Rect rect = new Rect(0, 0, linearLayout.getWidth(), linearLayout.getHeight());
                networkListActivity.scrollView.offsetDescendantRectToMyCoords(linearLayout, rect);
                // Leaves 16dp above the row, clamped at 0: at density 2.0, a row whose top is at
                // 100px scrolls to 68.
                int max = Math.max(0, rect.top - (int) (networkListActivity.getResources().getDisplayMetrics().density * 16.0f));
                networkListActivity.scrollView.scrollTo(0, max);
                // Moves the screen reader to this row.
                linearLayout.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
            default:
                TextView textView = (TextView) second;
                textView.setFocusable(true);
                // requestFocusFromTouch moves focus even in touch mode, and the accessibility
                // action moves the screen reader's focus too.
                textView.requestFocusFromTouch();
                textView.performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null);
                return;
        }
    }
}
