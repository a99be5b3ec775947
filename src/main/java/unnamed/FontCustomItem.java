package unnamed;

import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

public abstract class FontCustomItem extends CustomItem 
{
    /**
     * Shared by all items and overwritten by every constructor with the width of a fresh Form.
     */
    protected static int  screenWidth;
    private final static Font defaultFont = Font.getDefaultFont();

    protected Font font;
    protected boolean highlighted;
    private boolean ready;

    public FontCustomItem(String name) {
        super(null);
        screenWidth = (new Form("")).getWidth();
        font = defaultFont;
        highlighted = false;
        ready = false;
    }
    
    /** 
     * Show decorative frame.
     */
    protected final void paintFrame(Graphics g, int w, int h) 
    {
       ThemeColors.drawFrame(g, 0, 0, w, h, highlighted, 0);
    }


    /**
     * Returning false means the item does no internal traversal, so focus moves straight past it.
     */
    protected boolean traverse(int dir, int w, int h, int[] vis) {
        return false;
    }

    protected void traverseOut() {}

    /** Returns the correct font to use with this component.
     *  @return  default font if custom font is null.
     */
    protected final Font getFont() 
    {
        // Falls back to the default font when a subclass sets font to null.
        if (font == null)
            return defaultFont;
        else
            return font;
    }

    
    /**
     * Returns the minimum height for the content area of the component 
     */    
    protected int getMinContentHeight() 
    {
        return getFont().getHeight();
    }
    
}
