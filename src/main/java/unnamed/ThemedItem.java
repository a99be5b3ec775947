/*
 * Base for CustomItems painted through Theme: each item draws a box over its whole area and
 * highlights it while focused. Construction stores the screen width from a new Form in a shared
 * static field and sets the default font. refreshTheme loads colours from the host's Display and
 * does nothing while host is null, so host must be set before it can take effect.
 */
package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public abstract class ThemedItem extends CustomItem {
	public static int screenWidth;
	private static final Font defaultFont;

	static {
		defaultFont = Font.getDefaultFont();

	}

	public Font font;
	public MenuController host;
	public boolean focused;
	private boolean traversable;

	private static boolean themeLoaded = true;

	public ThemedItem(final String label) {
		super(label);

		// Each new item overwrites the shared width with that of an empty Form.
		screenWidth = new Form("").getWidth();
		font = defaultFont;
		focused = false;
		traversable = false;
	}

	public final void refreshTheme() {
		Display d;

		if (themeLoaded) {
			if (host == null) {
				return;

			}
			d = host.getDisplay();
			Theme.loadColors(d);
		}
	}

	public static int getPadding() {
		return 0;
	}

	public final void paintItem(final Graphics g, final int wi, final int hi) {
		Theme.drawBox(g, 0, 0, wi, hi, focused, getPadding());
	}

	// ***********************************************************************
	public boolean traverse(final int dir, final int viewPortWi, final int viewPortHi, final int[] visRect_inout) {
		// Only traversable items take focus; returning false tells the Form that the item has no
		// internal traversal.
		if (traversable) {
			focused = true;
			repaint();
		}
		return false;
	}

	// ***********************************************************************
	public void traverseOut() {
		if (traversable) {
			focused = false;
			repaint();
		}
	}

	// ***********************************************************************
	public final Font getFont() {
		if (font == null) {
			return defaultFont;
		}
		return font;
	}

	// ***********************************************************************
	public int getMinContentHeight() {
		// One font line plus padding above and below; since getPadding returns 0, this equals the
		// font height.
		return getFont().getHeight() + (getPadding() << 1);
	}

}
