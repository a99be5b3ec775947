package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;

/**
 A simple hashtable of strings for mapping item labels to
 help strings.
 */
public final class HelpTable extends Hashtable {
    /** Creates the mapping. */
    public HelpTable() {
        // Keys are item or command labels; lookupHelp converts a Command to its label before
        // looking it up.
        put("Uninstall Licence", "Remove the software licence from this phone, to re-use on another.");
    }

    /** Looks up a string and returns a two element array with it and
    the table entry, or null.  */
    public final String[] lookupHelp(Object key) {
        
        if (key instanceof Command) {
            key = ((Command) key).getLabel();
        }
        String entry = (String) get(key);
        String[] helpAndTitle = null;
        if (entry != null) {
            // Element 0 is the label used as the key and element 1 is the help text.
            helpAndTitle = new String[] {(String) key, entry};
        }
        return helpAndTitle;
    }
}
