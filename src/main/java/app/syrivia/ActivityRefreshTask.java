/*
 * Applies a discovered endpoint name and port to MainActivity, then redraws its endpoint and
 * connection views.
 */
package app.syrivia;

import de.elvinex.syrivia.MainActivity;

public final class ActivityRefreshTask implements Runnable {
    public ActivityRefreshTask(MainActivity activity, long refreshGeneration,
                        String discoveredName, int discoveredPort) {
        this.activity = activity;
        this.generation = refreshGeneration;
        this.discoveredName = discoveredName;
        this.discoveredPort = discoveredPort;
    }

    @Override
    public void run() {
        // Drops the result if the endpoint view is hidden, a newer request changed the generation,
        // or the activity is finishing or destroyed, so a late answer can't overwrite a newer one.
        if (activity.endpointViewActive && generation == activity.endpointRequestGeneration
                && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.endpointName = discoveredName;
            activity.endpointPort = discoveredPort;
            activity.renderEndpoint();
            activity.renderConnectionState();
        }
    }

    public final MainActivity activity;
    public final long generation;
    public final String discoveredName;
    public final int discoveredPort;
}
