/*
 * Links a settings key and its range to a ChoiceGroup or Gauge. applyValue stores the value and
 * shows it on the widget, and getChangedValue reads the widget back.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

/**
 * Records an item for a user-selectable value.
 */
public final class ValueItem {
    public int key;
    public int minimum;
    public int maximum;
    public int value;
    private Item item;

    public ValueItem(int key, int minimum, int maximum, Item item) {
        this.key = key;
        this.minimum = minimum;
        this.maximum = maximum;
        this.item = item;
    }

    public final Item applyValue(int value) {
        this.value = value;
        // For a ChoiceGroup the value is used as the index to select.
        if (item instanceof ChoiceGroup) {
            ((ChoiceGroup) item).setSelectedIndex(value, true);
        } else if (item instanceof Gauge) {
            ((Gauge) item).setValue(value);
        }
        return item;
    }

    public final int getChangedValue() {
        int value = this.value;
        if (item instanceof ChoiceGroup) {
            value = ((ChoiceGroup) item).getSelectedIndex();
        } else if (item instanceof Gauge) {
            value = ((Gauge) item).getValue();
        }
        // Integer.MIN_VALUE means nothing changed. For any other Item type this is always
        // returned, because the stored value is compared with itself.
        if (value == this.value) {
            // No change.
            value = Integer.MIN_VALUE;
        }
        return value;
    }
}
