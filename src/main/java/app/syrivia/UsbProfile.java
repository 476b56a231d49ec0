/*
 * An immutable USB profile record with an int id and four text fields, plus a one-line summary.
 */
package app.syrivia;

public final class UsbProfile {
    public final int id;
    public final String name;
    public final String ip;
    public final String host;
    public final String tailnet;

    public UsbProfile(int id, String name, String ip, String host, String tailnet) {
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.host = host;
        this.tailnet = tailnet;
    }

    public final String describe() {
        StringBuilder builder = new StringBuilder(this.name);
        appendPart(builder, this.ip);
        appendPart(builder, this.host);
        appendPart(builder, this.tailnet);
        return builder.toString();
    }

    public static void appendPart(StringBuilder builder, String value) {
        // Null and empty parts are skipped, so no doubled separators appear.
        if (value != null && !value.isEmpty()) {
            builder.append(" · ").append(value);
        }
    }
}
