/*
 * Immutable holder pairing a name string with a long timestamp.
 */
package app.syrivia;

public final class NameStamp {
	public final String name;
	public final long timestamp;
	
	public NameStamp (String name, long timestamp) {
		this.name = name;
		this.timestamp = timestamp;
	}
}
