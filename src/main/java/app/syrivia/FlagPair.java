package app.syrivia;

/**
 * Immutable pair of flags. DEFAULT has both set to false.
 */
public final class FlagPair {
    public static final FlagPair DEFAULT = new FlagPair(false, false);
    public final boolean flagOne;
    public final boolean flagTwo;

    public FlagPair(boolean flag1, boolean flag2) {
        this.flagOne = flag1;
        this.flagTwo = flag2;
    }
}
