package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

/**
 * Text custom item that support word wrap.
 */
public final class WrappedTextItem extends FontCustomItem {
    private Vector lines;
    private boolean wrap = true;
    private String text;
    private int color = 0;

    /**
     * Extra height added to the content.
     */
    private int spare = 0;

    /**
     * Cached width
     */
    private int cachedWidth = -2;

    /**
     * Create WrappedTextItem 
     */
    public WrappedTextItem(String text, Font font, int color) {
        super(null);
        this.text = text;
        cachedWidth = -2;
        invalidate();
        this.font = font;
        this.color = color;
    }

    /**
     * 
     * @see javax.microedition.lcdui.CustomItem#getLayout()
     */
    public final int getLayout() {
        int result = super.getLayout();        
       
        // A leading or trailing newline in the text forces a line break before or after the item.
        if (text.startsWith("\n"))
            result |= Item.LAYOUT_NEWLINE_BEFORE;
        
        if (text.endsWith("\n"))
            result |= Item.LAYOUT_NEWLINE_AFTER;
        
        return result;
    }

    /**
     * Paint
     */
    protected final void paint(Graphics g, int w, int h) 
    {
        Font font = super.getFont();
        g.setFont(font);
        
        boolean center = ((getLayout() & Item.LAYOUT_CENTER) == Item.LAYOUT_CENTER);

        layoutLines(w);

        paintFrame(g, w, h);

       int textY = 0;
       int fontHeight = font.getHeight();
        
       int color = this.color;
       
       // A color of 0 means the theme color (the focus variant when highlighted), so pure black
       // cannot be chosen explicitly.
       if (this.color == 0)
           color = highlighted ? ThemeColors.focusForegroundColor : ThemeColors.foregroundColor;
           
       // This loop runs exactly once.
       for (int press=0; press <= 0; press++) 
           {
               g.setColor(color);
    
               for (int l = 0; l < lines.size(); l++) 
               {
                   String line = (String) lines.elementAt(l);
                   
                   // If wrap is off check if text is too long.
                   if (!wrap) 
                   {
                       // Without wrapping, the line is cut where its running width first exceeds
                       // w. If overflow occurs at i = 10, the first 8 characters plus ".." are
                       // kept.
                       int lineWidth = 0;
                       for (int i = 0; i < line.length(); i++) 
                       {
                           lineWidth += font.substringWidth(line, i, 1);
                           if (lineWidth > w) {
                               line = new StringBuffer().append(line.substring(0,
                                           i - 2)).append("..").toString();
                               break;
                           }
                       }
                   }

                   if (center)
                       g.drawString(line, w / 2, textY, Graphics.TOP | Graphics.HCENTER);
                   else
                       g.drawString(line, 0, textY, Graphics.TOP | Graphics.LEFT);
    
                   textY += fontHeight;
               }
           }
    }

   /**
    * Breaks the text into lines fitting the given width.
    * @param w
    */
    private synchronized void layoutLines(int w) {
        // A width of 0 is replaced by the minimum width of 10.
        if (w == 0) 
            w = getMinContentWidth();
        
        // Lines are rebuilt only when the width changes; the text is fixed after construction.
        if (w != cachedWidth) 
        {
            if (wrap) 
            {
                Vector lines;
                String text = this.text;
                
                lines = new Vector();
                
                int textLength = text.length();
                
                int lastChar = 0, nextChar = 0, lastSpace = -1;
                
                char testChar;                    
                
                Font f = getFont();
                
                // Test only the width for the line.
                int sw;                                             
                
                while (nextChar < textLength) 
                {
                    testChar = text.charAt(nextChar++);
                    if (testChar == ' ') 
                    {
                        // A space at the start of a line is dropped by moving the line start past
                        // it.
                        if (nextChar == lastChar + 1) 
                        {
                            // Skip the space
                            lastChar++;
                            continue;
                        } 
                        else 
                        {
                            // Record the position of the space
                            lastSpace = nextChar - 1;
                        }
                    }

                    boolean addLine = false;
                    // The number of chars to add
                    int addNum = -1;  
                    // Look for newline chars                                    
                    if (testChar == '\n') 
                    {
                        // If it's a newline, just print the text so far.
                        addNum = nextChar - 1;  
                        addLine = true;
                    } 
                    else
                    {
                        // Add characters as long as they will fit
                        sw = f.substringWidth(text, lastChar, (nextChar-lastChar)); 
                        
                        if (sw > w) 
                        {
                            // The string is too long to fit on a line.
                            // Set the number to be added to the end of the line
                            addNum = -1; 
                            
                            // The text needs another line.
                            addLine = true;
                            
                            // Check to see if there was a space
                            if (lastSpace == -1) 
                            {
                                // Without a space, the overflowing character is moved to the next
                                // line. At least one character is always taken, so the loop keeps
                                // making progress even on very narrow widths.
                                nextChar--;
                                // If no space was found then the first character is too long.
                                // Just add the character to the buffer now. Even if it won't fit.
                                if (nextChar <= lastChar) 
                                {
                                    nextChar = lastChar + 1;
                                }
                                addNum = nextChar; 
                            } 
                            else 
                            {
                                // If there's a space then break the line at the space.
                                // Next itteration restart from that point.
                                nextChar = lastSpace + 1;
                                // The break space is left out; the next line starts after it.
                                addNum = nextChar -1;
                            }
                        }
                    }
                    if (addLine) 
                    {
                        lines.addElement(text.substring(lastChar, addNum));
                        lastSpace = -1;
                        lastChar = nextChar;
                        // The text is cut to the remainder, so all indices restart at 0.
                        text = text.substring(lastChar);
                        
                        textLength = text.length();
                        lastChar = 0;
                        nextChar = 0;

                    }
                }   
                
                // Characters that never overflowed become the last line.
                if (nextChar - lastChar > 0) {
                    lines.addElement(text.substring(lastChar, nextChar));
                }
                
                int numlines = lines.size();
                
                // Strip empty head lines
                if (numlines > 0 && ((String) lines.elementAt( 0)).length() == 0) {
                    lines.removeElementAt( 0);
                    numlines--;
                }
    
                // Strip empty tail lines
                if (numlines - 1 > 0
                    && ((String) lines.elementAt( numlines - 1)).length() 
                       == 0) {
                    lines.removeElementAt( numlines - 1);
                    numlines--;
                }
                
                // There is always at least one line, so the height is never below one font height.
                if (numlines == 0) {
                    lines.addElement( "");
                }
                this.lines = lines;
                
            } 
            else 
            {
                lines = new Vector();
                lines.addElement(text);
            }
            cachedWidth = w;
        }
    }

    /**
     * 
     * @see
     * javax.microedition.lcdui.CustomItem#getPrefContentHeight(int)
     */
    protected final int getPrefContentHeight(int w) {
        // -1 means no width limit, so the screen width is used.
        if (w == -1) {
            w = screenWidth;
        }
        layoutLines(w);

        int totalHeight = lines.size() * getFont().getHeight();

        // This sums to spare; for spare 5 it gives 2 + 5 - 2 = 5.
        return totalHeight + spare / 2 + spare - spare / 2;
    }

    /**
     * @see javax.microedition.lcdui.CustomItem#getMinContentWidth() 
     */
    protected final int getMinContentWidth() 
    {
        return 10;
    }

    /**
     * @see javax.microedition.lcdui.CustomItem#getPrefContentWidth(int) 
     */
    protected final int getPrefContentWidth(int height) {
        int w;
        
        // Expanding items take the full screen width. Others take their widest '\n'-separated
        // line, unwrapped, at least 10 and capped at the screen width.
        if ((getLayout() & Item.LAYOUT_EXPAND) != 0) {
            w = screenWidth;
        } 
        else 
            {
                Font f = getFont();
                Vector lines = new LineVector(text, '\n');

                // Compute longest line of content.
                int lineCount = lines.size();
                int result = 0;
                
                for (int i = 0; i < lineCount; i++) 
                {
                    int lineWidth = f.stringWidth((String) lines.elementAt(i));
                    if (lineWidth > result) {
                        result = lineWidth;
                    }
                }
                result = Math.max(result, getMinContentWidth());
                w = result;
            } 
        
        // Adapt size to fit within screen area.
        if (w > screenWidth) 
        {
            w = screenWidth;
        }
        
        return w;
    }

    /**
     * Get the string
     */
    public final String toString() 
    {
        return "Custom Field " + text;
    }
}
