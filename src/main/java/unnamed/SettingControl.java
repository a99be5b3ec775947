/*
 * Binds a numeric setting to a form item, either a ChoiceGroup or a Gauge, and keeps the last
 * value set so that a later read can tell whether the user changed it.
 */
package unnamed;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;

public final class SettingControl {
	public int index;
	public int minimum;
	public int maximum;
	public int currentValue;
	private Item item;

	public SettingControl(int index, int minimum, int maximum, Item item) {
		this.index = index;
		this.minimum = minimum;
		this.maximum = maximum;
		this.item = item;
	}

	/**
	 * Any other item type only has the value stored.
	 */
	public final Item setCurrentValue(int value) {
		this.currentValue = value;
		if (item instanceof ChoiceGroup) {
			((ChoiceGroup) item).setSelectedIndex(value, true);
		} else if (item instanceof Gauge) {
			((Gauge) item).setValue(value);
		}
		return item;
	}

	public final int getCurrentValue() {
		int result = currentValue;
		// Any other item type falls back to the stored value and so always reads as unchanged; for
		// example, after setting 3, picking 5 returns 5.
		if (item instanceof ChoiceGroup) {
			result = ((ChoiceGroup) item).getSelectedIndex();
		} else if (item instanceof Gauge) {
			result = ((Gauge) item).getValue();
		}
		// an unchanged value is reported as Integer.MIN_VALUE
		if (result == currentValue) {
			result = Integer.MIN_VALUE;
		}
		return result;
	}
}
