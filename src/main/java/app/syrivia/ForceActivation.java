/*
 * Holds an immutable record of one force-mode activation: its span, end time, wall-clock and
 * elapsed-realtime start, and the boot count at start.
 */
package app.syrivia;

public final class ForceActivation {
    public final int span;
    public final long endTime;
    public final long startWall;
    public final long startElapsed;
    public final int bootCount;

    public ForceActivation(int span, long endTime, long startWall, long startElapsed, int bootCount) {
        this.span = span;
        this.endTime = endTime;
        this.startWall = startWall;
        this.startElapsed = startElapsed;
        this.bootCount = bootCount;
    }
}
