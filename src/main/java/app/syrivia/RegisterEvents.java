/*
 * Turns an event kind, a time and an optional endpoint into the JSON text posted to the webhook.
 * Registers use it, and deregister uses it with kind 1 and no endpoint.
 */
package app.syrivia;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the webhook request bodies. Each is a JSON object naming the transport of the event, its
 * endpoint ("host:port", or null when it has none) and the event time in milliseconds.
 */
public abstract class RegisterEvents {

    /**
     * Kind 1 is the Wi-Fi endpoint, 2 a VPN address and 3 USB. The result's name is the event
     * name, its body the JSON text, and any other kind comes back disabled.
     */
    public static RegisterEvent create(int kind, long timestampMs, String address) {
        String name;
        switch (kind) {
            case 1:
                name = "wifi";
                break;
            case 2:
                name = "vpn";
                break;
            case 3:
                name = "usb";
                break;
            default:
                // An unknown kind still gets a name, so kind 7 becomes "kind_7", but its event is
                // marked disabled.
                name = "kind_" + kind;
                break;
        }
        JSONObject body = new JSONObject();
        try {
            body.put("event", name);
            // JSONObject.NULL keeps the key, so the receiver sees that no endpoint is known.
            body.put("endpoint", address == null ? JSONObject.NULL : address);
            // Stored as a JSON number of milliseconds.
            body.put("timestamp", timestampMs);
        } catch (JSONException e) {
            // put only throws for a null name or a non-finite number, and none is given here.
        }
        return new RegisterEvent(name, body.toString(), kind >= 1 && kind <= 3);
    }
}
