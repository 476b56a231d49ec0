/*
 * Keeps an ordered list of ChoiceCards and marks one of them as chosen. addChoice wires each
 * card's click to its list index; select stores that index and updates each card's checked flag,
 * radio indicator and activated state.
 */
package app.syrivia;

import java.util.ArrayList;

public final class ChoiceGroup {

    public SelectionListener listener;
    public int selected = -1;

    public void addChoice(final ChoiceCard choice) {
        final ArrayList<ChoiceCard> arrayList = this.choices;
        final int index = arrayList.size();
        arrayList.add(choice);
        choice.view.setOnClickListener(new IndexClickListener(this, index, 1));
    }

    public void select(final int index) {
        this.selected = index;
        for (int i = 0; i < this.choices.size(); i++) {
            final ChoiceCard c = this.choices.get(i);
            // An index outside the list, such as -1, leaves every card unchecked.
            final boolean checked = i == index;
            c.checked = checked;
            c.indicator.setChecked(checked);
            c.view.setActivated(checked);
        }
    }

    public final ArrayList<ChoiceCard> choices = new ArrayList<>();
}
