package unnamed;

import javax.microedition.lcdui.TextField;

/**
 A plain TextField subclass.
 */

public final class PlainTextField extends TextField {
    
    /**
     * Passes every argument straight to TextField without change.
     */
    public PlainTextField(String label, String value, int maxSize, int constraints) {
        super(label, value, maxSize, constraints);
    }
}
