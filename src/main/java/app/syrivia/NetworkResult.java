/*
 * Bundles a network load result: the current network, the raw list of groups, and the connected
 * and total counts, each fixed once built.
 */
package app.syrivia;

import java.util.ArrayList;

public final class NetworkResult {
    public final CurrentNetwork current;
    public final ArrayList groups;
    public final int connectedCount;
    public final int totalCount;

    /**
     * All values are stored as given; the counts are not checked against groups.
     */
    public NetworkResult(CurrentNetwork current, ArrayList groups, int connectedCount, int totalCount) {
        this.current = current;
        this.groups = groups;
        this.connectedCount = connectedCount;
        this.totalCount = totalCount;
    }
}
