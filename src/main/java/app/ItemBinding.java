package app;

import com.nokia.mid.iapinfo.AccessPoint;
import com.nokia.mid.iapinfo.IAPInfo;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

import unnamed.ScaledGauge;

/**
 Binds a Form item to a value.
 */
public class ItemBinding {
    /** Offset of the value in the settings record. */
    public int offset;
    /** Size of the value in bytes. */
    public int size;
    /** Value written on reset. */
    public int defaultValue;
    /** The managed Item object. */
    private Item item;

    /** The cached value. This holds the integer selected index for
    a ChoiceGroup, and the current string for a TextField.
    The getter returns null behind this if there is no
    modification. */
    private Object currentValue;

    public ItemBinding() {
    }

    /** Lists the names of the Nokia internet access points, or null. */
    static String [] listAccessPointNames() {

        // Stays null when IAPInfo reports no list or any call throws, so callers must handle a
        // null result.
        String[] accessPoints = null;
        try {
            IAPInfo iapInfo = IAPInfo.getIAPInfo();
            AccessPoint[] accessPtList = iapInfo.getAccessPoints();
            if (accessPtList != null) {
                // Copy out the IAP names.
                accessPoints = new String[accessPtList.length];

                for (int i = 0; i < accessPtList.length; i++) {
                    accessPoints[i] = accessPtList[i].getName();
                }
            }
        } catch (Exception e) {
        }

        return accessPoints;
    }

    /** Applies a named internet access point to a URL, returning
    the URL unchanged if that fails. */
    static String accessPointUrl(String accessPointName, String url) {

        // Falls back to the given URL when the name is null, no access point matches, or the
        // lookup throws.
        String accessPointurl = url;
        if (accessPointName != null) {
            try {
                IAPInfo iapInfo = IAPInfo.getIAPInfo();
                AccessPoint accessPtr = iapInfo.getAccessPoint(accessPointName);
                if (accessPtr != null) {
                    // Apply the access point.
                    accessPointurl = accessPtr.getURL(url);
                }
            } catch (Exception e) {
            }
        }

        // Return the computed URL.
        return accessPointurl;
    }

    /** Creates a binding. */
    public ItemBinding(int offset, int unused, int defaultValue, Item item) {
        this.offset = offset;
        // The unused argument is ignored and size always starts at 1.
        this.size = 1;
        this.defaultValue = defaultValue;
        this.item = item;
    }

    /** Gets the bound item. */
    public Item getItem() {
        return item;
    }

    /** Sets the new item value. */
    public Item applyValue(Object obj) {

        currentValue = obj;
        // Non-Integer values leave this at -1, which the choice and gauge branches then apply as
        // the index or value.
        int integerValue = -1;
        if (obj instanceof Integer) {
            integerValue = ((Integer) obj).intValue();
        }

        // Setter failures, such as an out-of-range index, are swallowed; currentValue is already
        // updated either way.
        try {
            // What kind of item?
            if (item instanceof ChoiceGroup) {
                // A choice list; apply as an index.
                ((ChoiceGroup) item).setSelectedIndex(integerValue, true);
            } else if (item instanceof ScaledGauge) {
                // A scaled gauge; apply as a value.
                ((ScaledGauge) item).setScaledValue(integerValue);
            } else if (item instanceof Gauge) {
                // A direct gauge; apply as a value.
                ((Gauge) item).setValue(integerValue);
            } else if (item instanceof TextField) {
                // A text field; apply as a straight string.
                ((TextField) item).setString(obj.toString());
            }
        } catch (Exception e) {
        }

        // Return the item.
        return item;
    }

    /** Gets the current item value if it changed, or null. */
    public Object getChangedValue() {

        Object formValue = currentValue;
        // Integer.MIN_VALUE marks that no integer was read, so a TextField binding holding an
        // Integer always reports a change.
        int selectedIndex = Integer.MIN_VALUE;
        // What kind of item?
        if (item instanceof ChoiceGroup) {
            // A choice list; get a value.
            selectedIndex = ((ChoiceGroup) item).getSelectedIndex();
        } else if (item instanceof Gauge) {
            // A gauge; get a value.
            selectedIndex = ((Gauge) item).getValue();
        } else if (item instanceof TextField) {
            // A text field; get a string.
            formValue = ((TextField) item).getString();
        }

        // currentValue must be an Integer or a String; any other type fails the cast, and null
        // fails on equals.
        if (currentValue instanceof Integer) {
            // See if the value changed.
            if (((Integer) currentValue).intValue() != selectedIndex) {
                // Integer diff; return the new value.
                formValue = new Integer(selectedIndex);
            } else {
                // The values are the same.
                formValue = null;
            }
        } else {
            // See if the value changed.
            if (((String) currentValue).equals(formValue)) {
                // They were the same.
                formValue = null;
            }
        }

        // Return the new value, if any.
        return formValue;
    }
}
