package unnamed;

/** Interface supported by labelled objects. */
public interface Labeled {
    /** Returns the label as a text string. */
    public String getStatusText();
}
