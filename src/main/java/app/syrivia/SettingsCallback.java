/*
 * Lets a caller learn the result of a wireless-debugging toggle that completes later.
 */
package app.syrivia;

/** Receives the outcome (1 to 8, see ChoiceKeys) of a deferred wireless-debugging toggle. */
public interface SettingsCallback {
    void onResult(int outcome);
}
