package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;

/**
 * The command MenuController.waitCommand returns when an Item changes: it carries the item's
 * label, so the menu handles the change like a command of that name.
 */
public final class ItemResult extends Command {
    public ItemResult(Item item) {
        super(item.getLabel() == null ? "" : item.getLabel(), Command.ITEM, 1);
    }
}
