/*
 * Callback that receives the index of a newly selected choice.
 */
package app.syrivia;

public interface SelectionListener {
    void onSelect(int selected);
}
