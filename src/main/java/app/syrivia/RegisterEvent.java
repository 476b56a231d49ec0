/*
 * Carries what RegisterEvents.create builds: the event name, the JSON text that postWebhook sends,
 * and whether the kind was supported.
 */
package app.syrivia;

/**
 * Immutable holder of a name, a body and an enabled flag.
 */
public final class RegisterEvent {
    public final String name;
    public final String body;
    public final boolean enabled;

    public RegisterEvent(String name, String body, boolean enabled) {
        this.name = name;
        this.body = body;
        this.enabled = enabled;
    }
}
