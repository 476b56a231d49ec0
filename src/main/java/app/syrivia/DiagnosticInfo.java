/*
 * Keeps the process's journal in memory and renders its tail in the tab-separated form of the
 * journal file. writeCount is an atomic counter that can be used without the lock; nothing shown
 * here changes it.
 */
package app.syrivia;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The diagnostics journal of this process: its entries in memory, oldest first, and the file they
 * are written to. Every access to the entries holds this object's lock.
 */
public final class DiagnosticInfo {
    public final File journalFile;
    public final AtomicInteger writeCount = new AtomicInteger();
    public final ArrayList<DiagnosticEntry> entries = new ArrayList<>();

    public DiagnosticInfo(File journalFile) {
        this.journalFile = journalFile;
    }

    /**
     * Returns the newest entries, at most limit of them, in the stored form: one line per entry
     * with six tab-separated fields, as the journal file holds them.
     */
    public synchronized String getSection(int limit) {
        StringBuilder sb = new StringBuilder();
        // With 10 entries and limit 3 the loop starts at index 7 and renders entries 7 to 9. A
        // limit above the size starts at 0, and a limit of 0 renders nothing.
        for (int i = Math.max(0, entries.size() - limit); i < entries.size(); i++) {
            DiagnosticEntry entry = entries.get(i);
            sb.append(entry.timestamp).append('\t')
                    .append(entry.type).append('\t')
                    .append(entry.source).append('\t')
                    .append(entry.action == null ? "" : entry.action).append('\t')
                    .append(entry.detail == null ? "" : entry.detail).append('\t')
                    .append(entry.count).append('\n');
        }
        return sb.toString();
    }
}
