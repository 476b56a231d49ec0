/*
 * Immutable holder pairing a MainActivity instance with a long timestamp value.
 */
package app.syrivia;

import de.elvinex.syrivia.MainActivity;

public final class ActivityStamp {
	public final MainActivity activity;
	public final long timestamp;
	
	public ActivityStamp (MainActivity activity, long timestamp) {
		this.activity = activity;
		this.timestamp = timestamp;
	}
}
