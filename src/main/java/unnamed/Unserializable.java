package unnamed;

/** Marker for objects that ObjectStreamer skips when writing. */
public interface Unserializable {
}
