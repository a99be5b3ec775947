package app;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 Data used to create a form UI item.
 */
public class ItemSpec {
    /** The item label string. */
    public String label;
    /** The item value. */
    public Object value;
    /** Extra data for the item. */
    public Object extra;
    /** Flags word. */
    public int flags;
    /** Command details. */
    public Command command;
    /** Item slot. */
    public int slot;
    /** The item itself. */
    public Item item;
    /** Tip string. */
    public String tip;
    /** Help string. */
    public String help;
    /** Item hint. */
    public String hint;

    public ItemSpec() {
    }

    public ItemSpec(String label) {
        this.label = label;
    }

    public ItemSpec(String label, Object value) {
        this.label = label;
        this.value = value;
    }

    public ItemSpec(String label, Object value, Object extra) {
        this.label = label;
        this.value = value;
        this.extra = extra;
    }

    /**
     * The flags argument is ignored; flags is always set to 6 by this constructor.
     */
    public ItemSpec(String label, Object value, Object extra, int flags) {
        this.label = label;
        this.value = value;
        this.extra = extra;
        this.flags = 6;
    }
}
