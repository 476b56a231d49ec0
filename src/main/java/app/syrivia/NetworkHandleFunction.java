package app.syrivia;

import android.net.Network;

import java.util.Map;
import java.util.function.ToLongFunction;

// Maps a map entry keyed by Network to that network's handle.
public final class NetworkHandleFunction implements ToLongFunction {
    /**
     * Throws ClassCastException unless the entry key is an android.net.Network.
     */
    @Override
    public long applyAsLong(final Object mapEntry) {
        return ((Network)((Map.Entry)mapEntry).getKey()).getNetworkHandle();
    }
}
