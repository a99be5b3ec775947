package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 Theme colour query class. The theme colours are read once the
 foreground and background colours are distinct; otherwise
 hard-coded defaults are used.
 */
public final class ThemeColors {

    /** Text list background colour. */
    private static int backgroundColor;
    /** Text list foreground colour. */
    public static int foregroundColor;
    /** Text item background colour. */
    private static int focusBackground;
    /** Text item foreground colour. */
    public static int focusForegroundColor;
    /** Item border colour. */
    private static int borderColor;
    /** Item focus border colour. */
    private static int focusBorderColor;

    /** Set when the focus colours match the normal ones, so an extra
     * focus frame is drawn. */
    private static boolean highlightEnabled = false;

    /** Lazy init flag. */
    private static boolean needsInit = true;

    /** Queries for theme colours.
     * @param display Display object to theme.
     */
    public static void initColors(Display display) {
        // Only check if the colours haven't been loaded yet.
        if (needsInit) {
            // Get the text and background colours.
            backgroundColor = display.getColor(Display.COLOR_BACKGROUND);
            // The colours are read only while needsInit is set; once initialised, later calls
            // change nothing.
            foregroundColor = display.getColor(Display.COLOR_FOREGROUND);
            // Check to see if the base colours are distinct.
            if (backgroundColor != foregroundColor
                    && ((backgroundColor & 0x808080)
                    != (foregroundColor & 0x808080))) {
                // Valid; read the selection colours.
                focusBackground = display.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
                focusForegroundColor = display.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
                borderColor = display.getColor(Display.COLOR_BORDER);
                focusBorderColor = display.getColor(Display.COLOR_HIGHLIGHTED_BORDER);

                // Is there no visible difference?
                if ((focusBackground == backgroundColor)
                        && (focusBorderColor == borderColor)) {
                    // Draw an extra frame to show focus.
                    highlightEnabled = true;
                }

                // Cleared only after a valid read, so the check below applies the defaults when
                // the theme colours were unusable.
                needsInit = false;
            }
        }

        if (needsInit) {
            resetColors();
            // Don't do this again!
            needsInit = false;
        }
    }

    /** Sets all the colours to the hard-coded default. */
    private static void resetColors() {
        // Update only on lazy init.
        if (needsInit) {
            // Set base colours.
            backgroundColor = 0xffffff;
            foregroundColor = 0;
            // Set selection colours.
            focusBackground = 0xffffff;
            focusForegroundColor = 0;
            // The borders copy the foreground that was set just above, so both are black.
            borderColor = foregroundColor;
            focusBorderColor = foregroundColor;
        }
    }
    
    /** Draws a themed frame and background.
     * @param currentGraphics The Graphics context for this control.
     * @param x Rectangle X coord.
     * @param y Rectangle Y coord.
     * @param width Rectangle width.
     * @param height Rectangle height.
     * @param isFocused Flag for whether the current control is focused.
     * @param borderSize Size of the border to draw, 0 for none.
     */
    public static void drawFrame(Graphics currentGraphics, int x, int y,
            int width, int height, boolean isFocused,
            int borderSize) {

        // Use the defaults if the colours were never read.
        resetColors();
        // Select the colour to use.
        int chosenColour = backgroundColor;
        if (isFocused) {
            // Focused colour scheme.
            chosenColour = focusBackground;
        }

        // Fill in the background.
        // Always draw at 0,0; the enclosing container should have set up
        // the coordinates to work relative to itself.
        currentGraphics.setColor(chosenColour);
        // Callers must translate the Graphics to the item origin, because the x and y arguments
        // are not used.
        currentGraphics.fillRect(0, 0, width, height);

        // Any positive size draws the same one-pixel border; the size only turns the border on.
        if (borderSize > 0) {
            // Draw a thin border whenever a border is requested.
            chosenColour = borderColor;
            if (isFocused) {
                chosenColour = focusBorderColor;
            }

            // Draw in the appearance & colour.
            currentGraphics.setColor(chosenColour);
            // Always draw at 0,0. See above.
            currentGraphics.drawRect(0, 0, width - 1, height - 1);

            // Only drawn when initColors found identical normal and focus colours, so focus would
            // otherwise be invisible.
            if (isFocused && highlightEnabled) {
                // Draw in a tiny line inside the border.
                currentGraphics.setColor(0xcccccc);
                // Inset by one pixel inside the outer border; with width 20 this covers x from 1
                // to 18.
                currentGraphics.drawRect(1, 1, width - 1 - 2, height - 1 - 2);
            }

        }
    }
}
