/*
 * Converts the app's int-coded choices into ordinals, durations, stable string keys and yes/no
 * tests, where each int is an enum ordinal plus one. Callers store and pass only the int, and
 * every method here reads it by fixed numbers. The numbering in the class comment must therefore
 * stay in step with the order of those enums.
 */
package app.syrivia;

/**
 * Helpers for the enums that the app stores and passes as ints. Each value is its ordinal plus
 * one, so 0 stands for none. The value sets are the force spans (1 = 1 h, 2 = 24 h, 3 = 7 days,
 * 4 = 30 days, 5 = unlimited), the ADB states (1 = permission missing … 5 = connected), the toggle
 * outcomes (1 = applied … 8 = manual intent pending), the network decisions (1 = trusted access
 * point … 9 = security mismatch) and the network causes (1 = no Wi-Fi … 11 = all Wi-Fi).
 */
public abstract class ChoiceKeys {

    /** The span the force dialog falls back to: one hour, the shortest. */
    public static final int defaultSpan = 1;

    /**
     * Undoes the plus-one coding, so 3 gives ordinal 2, and the none value 0 gives -1, which is no
     * valid ordinal.
     */
    public static int ordinal(int value) {
        return value - 1;
    }

    /** The values 1 to count, in order. */
    public static int[] spanValues(int count) {
        // For count 5 this returns {1, 2, 3, 4, 5}, the five spans; a count of 0 gives an empty
        // array.
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }

    /**
     * Only the unlimited span needs the acknowledgement, and only it is valid without a readable
     * boot count, because it never ends on its own.
     */
    public static boolean isUnlimited(int span) {
        return span == 5;
    }

    /** The wall-clock end of a span that starts now. The unlimited span never ends. */
    public static long endTimeFor(int span) {
        long duration;
        // Durations are in milliseconds: 3 600 000 is 60 × 60 × 1000 (one hour), 86 400 000 is 24
        // h, 604 800 000 is 7 × 24 h and 2 592 000 000 is 30 × 24 h.
        switch (span) {
            case 1:
                duration = 3_600_000L;
                break;
            case 2:
                duration = 86_400_000L;
                break;
            case 3:
                duration = 604_800_000L;
                break;
            case 4:
                duration = 2_592_000_000L;
                break;
            default:
                // Span 5 ends at Long.MAX_VALUE, and so does every value outside 1 to 4, 0
                // included, so no comparison with the clock ever finds them over.
                return Long.MAX_VALUE;
        }
        // For span 2 at clock t the result is t + 86 400 000; with present clock values the sum
        // stays far below Long.MAX_VALUE.
        return System.currentTimeMillis() + duration;
    }

    /**
     * A stable name per span. It is kept in saved instance state and written to the diagnostics
     * journal, so it must not change between versions.
     */
    public static String spanKey(int span) {
        switch (span) {
            case 1:
                return "1h";
            case 2:
                return "24h";
            case 3:
                return "7d";
            case 4:
                return "30d";
            default:
                // Any value outside 1 to 4, including 0, also maps to the unlimited key.
                return "unlimited";
        }
    }

    /**
     * The key under which an onboarding page saves its selection. Pages are told apart by their
     * kind (1 to 6, kept in OnboardingPage.kind).
     */
    public static String pageKey(int kind) {
        // Kind 3 gives the key "3".
        return Integer.toString(kind);
    }

    /** The toggle was written (APPLIED) or queued behind a pending one (SCHEDULED). */
    public static boolean isSuccess(int outcome) {
        // Outcomes 3 to 8 and 0 all return false.
        return outcome == 1 || outcome == 2;
    }

    /** The toggle failed for lack of WRITE_SECURE_SETTINGS (PERMISSION_MISSING, SECURITY_EXCEPTION). */
    public static boolean isPermissionError(int outcome) {
        return outcome == 3 || outcome == 4;
    }

    /**
     * The decisions that leave wireless debugging on: TRUSTED_ACCESS_POINT, TRUSTED_NAME,
     * LEGACY_ALL_WIFI and FORCE_MODE.
     */
    public static boolean allowsAdb(int decision) {
        // Decisions 0 and 5 to 9 return false, so only the first four values keep debugging on.
        return decision >= 1 && decision <= 4;
    }

    /** The causes that allow the current network: allowed, allowed by name, all Wi-Fi. */
    public static boolean isTrusted(int cause) {
        return cause >= 9 && cause <= 11;
    }

    /** Every ADB state except PERMISSION_MISSING means WRITE_SECURE_SETTINGS is granted. */
    public static boolean isGranted(int state) {
        // Any value other than 1, 0 included, returns true.
        return state != 1;
    }
}
