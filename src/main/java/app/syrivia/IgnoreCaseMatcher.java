package app.syrivia;

import java.util.function.Predicate;

/**
 * Kinds 0 and 1 compare SeenNetworkRecord.bssid, and other kinds compare NameStamp.name, both ignoring
 * case. A null expected never matches, and a null value throws.
 */
public final class IgnoreCaseMatcher implements Predicate {
    public final int kind;
    public final String expected;

    public IgnoreCaseMatcher(String expected, int kind) {
        this.kind = kind;
        this.expected = expected;
    }

    @Override
    public final boolean test(Object value) {
        boolean isMatch;
        switch (this.kind) {
            case 0:
                isMatch = ((SeenNetworkRecord) value).bssid.equalsIgnoreCase(this.expected);
                break;
            case 1:
                isMatch = ((SeenNetworkRecord) value).bssid.equalsIgnoreCase(this.expected);
                break;
            case 2:
                isMatch = ((NameStamp) value).name.equalsIgnoreCase(this.expected);
                break;
            default:
                isMatch = ((NameStamp) value).name.equalsIgnoreCase(this.expected);
                break;
        }

        return isMatch;
    }
}
