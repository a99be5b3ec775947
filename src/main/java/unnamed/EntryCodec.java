package unnamed;

import app.ItemSpec;

/**
 Callback for applying and formatting item specs.
 */
public interface EntryCodec {
    /** Applies an item spec. */
    public void apply(ItemSpec value);

    /** Formats an item spec as a string. */
    public String format(ItemSpec value);
}
