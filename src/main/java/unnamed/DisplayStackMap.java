package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 A list used as a stack belonging to a displayable, with static
 methods that map displayables to their stacks.
 */
public final class DisplayStackMap extends Vector {

    /** A hashtable mapping the displayables to their stacks. */
    private static Hashtable displayStacks = new Hashtable();

    /** Returns the stack for the desired displayable, or null. */
    public static DisplayStackMap getStack(Displayable current) {
        // Keys use hashCode alone, so two displayables with equal hash codes share one stack
        // entry.
        Integer displayHash = keyOf(current);
        return (DisplayStackMap) displayStacks.get(displayHash);
    }

    /** Creates a stack for a desired displayable. */
    public static DisplayStackMap createStack(Displayable current) {
        Integer displayHash = keyOf(current);
        DisplayStackMap map = new DisplayStackMap();
        // Replaces any stack already stored for this displayable.
        displayStacks.put(displayHash, map);
        return map;
    }

    /** Removes the stack for a desired displayable. */
    public static void removeStack(Displayable current) {
        Integer displayHash = keyOf(current);
        displayStacks.remove(displayHash);
    }

    /** Converts a displayable into an Integer for map indexing. */
    private static Integer keyOf(Displayable from) {
        // Callers must pass a non-null displayable, since hashCode is called on it.
        return new Integer(from.hashCode());
    }
}
