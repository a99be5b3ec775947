package unnamed;

import app.ItemSpec;

/**
 Callback that builds screens from item specs and handles their commands.
 */
public interface EntryCodec {
    /** Applies an item spec. */
    public void apply(ItemSpec value);

    /** Handles a command; returns the label of a command to handle next, or null. */
    public String handleCommand(ItemSpec value);
}
