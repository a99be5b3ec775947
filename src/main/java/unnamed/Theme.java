/*
 * Holds static colours for custom-drawn items and draws boxes with them. loadColors reads the
 * device palette once. When the background and foreground colours are equal, it treats the display
 * as mono and uses black on white instead. drawBox fills a rectangle in normal or highlighted
 * colours and can outline it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Theme {

	public static int backgroundColor, foregroundColor;
	public static int highlightColor, highlightTextColor;
	private static int borderColor, highlightBorderColor;
	private static boolean useInnerBorder;
	/**
	 * Stays true until loadColors has set the colours; setDefaultColors does nothing once it is
	 * false.
	 */
	private static boolean needsInit;

	static {
		useInnerBorder = false;
		needsInit = true;
	}

	public static void loadColors(final Display d) {
		if (needsInit) {
			backgroundColor = d.getColor(Display.COLOR_BACKGROUND);
			foregroundColor = d.getColor(Display.COLOR_FOREGROUND);
			// Equal background and foreground are taken as a mono display, which leaves needsInit
			// true so the fallback below runs.
			if (backgroundColor != foregroundColor) {
				// colour display
				highlightColor = d.getColor(Display.COLOR_HIGHLIGHTED_BACKGROUND);
				highlightTextColor = d.getColor(Display.COLOR_HIGHLIGHTED_FOREGROUND);
				borderColor = d.getColor(Display.COLOR_BORDER);
				highlightBorderColor = d.getColor(Display.COLOR_HIGHLIGHTED_BORDER);
				// When highlighting changes neither the fill nor the border, drawBox adds a light
				// grey inner border to mark the focused box.
				if (highlightColor == backgroundColor && highlightBorderColor == borderColor) {
					useInnerBorder = true;

				}
				needsInit = false;

			}
		}
		if (needsInit) {
			// mono display, set defaults
			setDefaultColors();
			needsInit = false;

		}
	}

	private static void setDefaultColors() {
		if (needsInit) {
			backgroundColor = 0x00ffffff;
			foregroundColor = 0x00000000;
			highlightColor = backgroundColor;
			highlightTextColor = foregroundColor;
			borderColor = highlightBorderColor = foregroundColor;

		}
	}

	public static void drawBox(final Graphics g, final int x, final int y, final int wi, final int hi,
			final boolean highlighted, final int borderSize) {
		// Gives usable colours if drawing happens before loadColors; after loading, this call
		// changes nothing.
		setDefaultColors();
		g.setColor(highlighted ? highlightColor : backgroundColor);
		g.fillRect(x, y, wi, hi);
		if (borderSize > 0) {
			g.setColor(highlighted ? highlightBorderColor : borderColor);
			// drawRect covers width plus one pixel, so wi - 1 keeps the outline inside the box;
			// the inner border sits one pixel further in on each side.
			g.drawRect(x, y, wi - 1, hi - 1);
			if (highlighted && useInnerBorder) {
				g.setColor(0x00cccccc);
				g.drawRect(x + 1, y + 1, wi - 3, hi - 3);
			}
		}
	}
}
