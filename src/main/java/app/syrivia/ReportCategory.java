/*
 * Maps the numeric level of a report history entry to the name it is stored under. Callers must
 * handle null for any other level, such as 0 or 5.
 */
package app.syrivia;

/**
 * The event kinds of the report history, stored by name in "syrivia_report_history" so that the
 * stored entries do not depend on the numeric level (1 = endpoint found, 2 = endpoint lost,
 * 3 = webhook report, 4 = webhook unregister).
 */
public abstract class ReportCategory {

    /** The stored name of a level; levels outside 1 to 4 have none. */
    public static String name(int level) {
        switch (level) {
            case 1:
                return "ENDPOINT_FOUND";
            case 2:
                return "ENDPOINT_LOST";
            case 3:
                return "WEBHOOK_REPORT";
            case 4:
                return "WEBHOOK_UNREGISTER";
            default:
                return null;
        }
    }
}
