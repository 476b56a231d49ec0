/*
 * Bundles a network interface, a flag saying whether it is active, and its addresses as raw byte
 * arrays into one value whose fields are fixed at construction.
 */
package app.syrivia;

import java.net.NetworkInterface;
import java.util.ArrayList;

/** Snapshot of a network interface. */
public final class InterfaceInfo {
    public final NetworkInterface networkInterface;
    public final boolean active;
    public final ArrayList<byte[]> addresses;

    public InterfaceInfo(NetworkInterface networkInterface, boolean active, ArrayList<byte[]> addresses) {
        this.networkInterface = networkInterface;
        this.active = active;
        // The list is stored by reference, so later changes the caller makes to it show here too.
        this.addresses = addresses;
    }
}
