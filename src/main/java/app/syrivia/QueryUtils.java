/*
 * Text helpers for building query strings and for editing sectioned info text.
 */
package app.syrivia;

import android.net.Uri;

import java.util.regex.Pattern;

public abstract class QueryUtils {

    /**
     * Each pattern is case-insensitive with a word boundary, so the ssid pattern does not match
     * inside "bssid="; the ssid and bssid patterns run to the end of the line.
     */
    public static final Pattern hostPattern = Pattern.compile("(?i)\\bhost=[^\\s]+");
    public static final Pattern bssidPattern = Pattern.compile("(?i)\\bbssid=.*");
    public static final Pattern portPattern = Pattern.compile("(?i)\\bport=\\d+");
    public static final Pattern ssidPattern = Pattern.compile("(?i)\\bssid=.*");

    /**
     * Keeps at most cap printable code points, counted after filtering, so "a\tbc" with cap 2
     * gives "ab"; a null or fully filtered value adds no parameter.
     */
    public static void appendFilteredParam(final Uri.Builder builder, final String name, final String value, final int cap) {
        if (value == null) return;
        final StringBuilder sb = new StringBuilder();
        value.codePoints()
                .filter(new PrintableCharPredicate())
                .limit(cap)
                .forEach(sb::appendCodePoint);
        if (sb.length() > 0) builder.appendQueryParameter(name, sb.toString());
    }

    /**
     * Cuts the first section whose title is framed by blank lines, up to the next "## " heading or
     * to the end of the text.
     */
    public static String removeSection(final String currentInfo, final String title) {
        final String marker = "\n\n" + title + "\n\n";
        final int start = currentInfo.indexOf(marker);
        if (start < 0) return currentInfo;
        final int end = currentInfo.indexOf("\n\n## ", start + marker.length());
        return (end < 0) ? currentInfo.substring(0, start) : currentInfo.substring(0, start) + currentInfo.substring(end);
    }
}
