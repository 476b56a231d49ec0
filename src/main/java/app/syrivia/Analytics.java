/*
 * Keeps a capped in-memory list of diagnostic events, loaded once from a tab-separated file and
 * written back by a delayed task on the main handler. log scrubs the four text fields, merges an
 * event identical to the last into a repeat count, trims the oldest beyond the cap and advances a
 * shared generation for the delayed write. decode reads the stored six-field lines and formatLines
 * renders entries for display, while redact and scrub mask URLs, IP addresses and key=value
 * network details.
 */
package app.syrivia;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's diagnostics journal. Events are kept in memory and in a file in the app's files
 * directory. Nothing is sent anywhere; the journal leaves the device only when the user shares it.
 */
public abstract class Analytics {

    // The oldest events are dropped beyond this, so the journal and its file stay small.
    private static final int CAPACITY = 500;
    /**
     * Matches http or https URLs case-insensitively, up to whitespace, a quote or an angle
     * bracket.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("(?i)\\bhttps?://[^\\s\"'<>]+");
    private static final Pattern IPV4_PATTERN = Pattern.compile("(?<![\\d.])\\d{1,3}(?:\\.\\d{1,3}){3}(?!\\d)");
    /**
     * Needs two to seven colon-ended groups plus a final group, with an optional zone after %;
     * clock times match too, and replace filters them out.
     */
    private static final Pattern IPV6_PATTERN = Pattern.compile(
            "(?<![\\w:.])(?:[0-9A-Fa-f]{0,4}:){2,7}[0-9A-Fa-f]{0,4}(?:%[\\w.]+)?(?![\\w:])");

    /**
     * Set once under the class lock in getDiagnosticInfo and never reset, so contexts given later
     * do not reload it.
     */
    private static DiagnosticInfo info;

    /**
     * Appends one event and schedules the journal write. Callable from any thread; a null context
     * is accepted once the journal is loaded.
     */
    public static void log(Context context, String type, String source, String action, String detail) {
        // Before any context has been given the journal is null and the event is dropped without a
        // trace.
        DiagnosticInfo journal = getDiagnosticInfo(context);
        if (journal == null) return;
        // The journal is redacted as it is written, so the share export, which applies no
        // redaction of its own, carries no addresses or URLs either.
        action = scrub(action);
        detail = scrub(detail);
        type = scrub(type);
        source = scrub(source);
        long now = System.currentTimeMillis();
        synchronized (journal) {
            ArrayList<DiagnosticEntry> entries = journal.entries;
            int last = entries.size() - 1;
            DiagnosticEntry previous = last >= 0 ? entries.get(last) : null;
            // Only the immediately previous entry is compared, so A, B, A keeps three entries; a
            // merge takes the newest timestamp and the count plus one, so a third identical event
            // gives count 3.
            if (previous != null && Objects.equals(previous.type, type) && Objects.equals(previous.source, source)
                    && Objects.equals(previous.action, action) && Objects.equals(previous.detail, detail)) {
                entries.set(last, new DiagnosticEntry(now, type, source, action, detail, previous.count + 1));
            } else {
                entries.add(new DiagnosticEntry(now, type, source, action, detail, 1));
                // At most one entry is added per call, so removing a single entry brings the size
                // back to CAPACITY.
                if (entries.size() > CAPACITY) {
                    entries.remove(0);
                }
            }
        }
        // Each event moves the generation on, and only the write scheduled last runs, so a burst
        // of events ends in one write.
        long key;
        synchronized (Persistence.class) {
            key = ++Persistence.generation;
            Persistence.pendingGeneration = key;
        }
        // The application context is kept so the delayed task does not hold on to a screen's
        // context.
        Context appContext = context == null ? null : context.getApplicationContext();
        // The task carries the generation key and the scrubbed type; the 1000 ms delay is what
        // lets a burst collapse into one write.
        EndpointCoordinator.mainHandler.postDelayed(new PersistRunnable(key, appContext, type, 0), 1000L);
    }

    /**
     * Returns the journal, loading it from its file on first use. Null only while no context has
     * been given yet.
     */
    public static synchronized DiagnosticInfo getDiagnosticInfo(Context context) {
        // Synchronized on the class, so two threads cannot both load the file; with a null context
        // it just returns the current value, which is null before the first load.
        if (info == null && context != null) {
            DiagnosticInfo journal = new DiagnosticInfo(
                    new File(context.getApplicationContext().getFilesDir(), "diagnostics_journal.tsv"));
            try {
                // A missing file raises FileNotFoundException, an IOException, so a first run
                // lands in the catch with an empty journal.
                journal.entries.addAll(decode(new String(new AtomicFile(journal.journalFile).readFully(),
                        StandardCharsets.UTF_8)));
            } catch (IOException e) {
                // No journal was written yet, so it starts empty.
            }
            // A file with more lines than the cap is cut here to the newest 500 entries.
            while (journal.entries.size() > CAPACITY) {
                journal.entries.remove(0);
            }
            info = journal;
        }
        return info;
    }

    // The whole journal as text, one event per line, oldest first.
    public static String getDiagnosticsText(Context context) {
        DiagnosticInfo journal = getDiagnosticInfo(context);
        if (journal == null) return "";
        ArrayList<DiagnosticEntry> entries;
        synchronized (journal) {
            // The copy is made under the journal lock so the formatting runs without blocking log.
            entries = new ArrayList<>(journal.entries);
        }
        return formatLines(entries);
    }

    // Parses the stored form (see DiagnosticInfo.getSection); malformed lines are skipped.
    public static ArrayList<DiagnosticEntry> decode(String section) {
        ArrayList<DiagnosticEntry> entries = new ArrayList<>();
        if (section == null) return entries;
        // The -1 limit keeps empty trailing fields, so a line with an empty action and detail
        // still has six fields.
        for (String line : section.split("\n")) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 6) continue;
            try {
                // Empty action or detail fields come back as null, which formatLines then omits;
                // type and source keep empty strings.
                entries.add(new DiagnosticEntry(Long.parseLong(fields[0]), fields[1], fields[2],
                        fields[3].isEmpty() ? null : fields[3], fields[4].isEmpty() ? null : fields[4],
                        Integer.parseInt(fields[5])));
            } catch (NumberFormatException e) {
                // A damaged line is dropped, and the rest of the journal is kept.
            }
        }
        return entries;
    }

    /**
     * One line per entry: local time, type/source, action, detail, and the repeat count when the
     * event came more than once.
     */
    public static String formatLines(List<DiagnosticEntry> entries) {
        // A new formatter per call avoids sharing a SimpleDateFormat across threads; it uses the
        // default time zone, so times show in local time.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (DiagnosticEntry entry : entries) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(format.format(new Date(entry.timestamp))).append(' ')
                    .append(entry.type).append('/').append(entry.source);
            if (entry.action != null) sb.append(' ').append(entry.action);
            if (entry.detail != null) sb.append(' ').append(entry.detail);
            // A count of 1 adds nothing; a count of 4 appends " (x4)".
            if (entry.count > 1) sb.append(" (x").append(entry.count).append(')');
        }
        return sb.toString();
    }

    /**
     * Masks URLs and IP addresses in free text: a URL keeps only its scheme, its partly masked
     * host and its port; an IPv4 address keeps its first octet and an IPv6 address its first
     * group. Null gives "".
     */
    public static String redact(String text) {
        if (text == null || text.isEmpty()) return "";
        // URLs are replaced first, so an IP host inside a URL is masked by redactUrl and the
        // address patterns only see its result.
        String result = replace(URL_PATTERN, text, 0);
        result = replace(IPV4_PATTERN, result, 1);
        return replace(IPV6_PATTERN, result, 2);
    }

    private static String replace(Pattern pattern, String text, int kind) {
        Matcher matcher = pattern.matcher(text);
        // appendReplacement and appendTail build the result, copying the text between matches
        // unchanged.
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String found = matcher.group();
            String masked;
            switch (kind) {
                case 0:
                    masked = PrefsHelper.redactUrl(1, found, false);
                    break;
                case 1:
                    masked = PrefsHelper.maskHost(found);
                    break;
                default:
                    // Clock times such as 12:30:45 also have colons; only a compressed address
                    // or one with all eight groups counts as IPv6.
                    boolean address = found.contains("::") || found.split(":", -1).length == 8;
                    masked = address ? PrefsHelper.maskHost(found) : found;
                    break;
            }
            // quoteReplacement keeps a $ or backslash in the masked text from being read as a
            // group reference.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(masked));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Applies the same redaction as the issue report, and keeps the six-field line format intact.
     * Null stays null.
     */
    private static String scrub(String value) {
        if (value == null) return null;
        // Tabs and line breaks become spaces first because they separate stored fields and lines;
        // a tab in a detail would otherwise make a seven-field line that decode drops.
        String line = redact(value.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '));
        // The key patterns then blank the values of network keys that redact left, such as an
        // ssid= value that is not an address.
        line = QueryUtils.hostPattern.matcher(line).replaceAll("host=[REDACTED]");
        line = QueryUtils.portPattern.matcher(line).replaceAll("port=[REDACTED]");
        line = QueryUtils.bssidPattern.matcher(line).replaceAll("bssid=[REDACTED]");
        return QueryUtils.ssidPattern.matcher(line).replaceAll("ssid=[REDACTED]");
    }
}
