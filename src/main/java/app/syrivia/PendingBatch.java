package app.syrivia;

import java.util.ArrayList;

public final class PendingBatch {
    public final ReportEntry source;
    public final ArrayList items;
    public final int count;
    public final int limit;

    /**
     * All values are stored as given; count and limit are not checked against items.
     */
    public PendingBatch(ReportEntry source, ArrayList items, int count, int limit) {
        this.source = source;
        this.items = items;
        this.count = count;
        this.limit = limit;
    }
}
