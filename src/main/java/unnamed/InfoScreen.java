/*
 * Builds the item list for a licence and version information screen as an Object array mixing
 * lcdui Items, Strings and an Integer. The constructor records the screen height, and buildItems
 * creates the three shared fonts on its first call. buildItems adds an optional logo, the header
 * lines from addHeader, the licence manager's own entries, an ID line, the library version and a
 * platform caption. It then turns plain Strings into centred WrappedTextItems and appends an
 * Integer and a URL string untouched.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

/**
 * Construction of form item for license and version information.
 */
public class InfoScreen 
{
    /**
     * Shared by all instances and null until the first buildItems call creates them.
     */
    private static Font headingFont;
    private static Font valueFont;
    private static Font captionFont;
    private LicenceManager infoSource;
    private boolean isColour;
    private int screenHeight;
    
    /**
     * Creates a presenter for licence and version information
     */
    public InfoScreen(LicenceManager source, boolean isColour) 
        {
        	
            infoSource = source;
            this.isColour = isColour;
            // Height of an empty Form, used only to limit the logo to a third of it.
            screenHeight = new Form("test").getHeight(); 
        }
    
    /**
     * Calculate dynamic items for item array.
     */
    public final Object[] buildItems() 
        {
        	Vector items;
        	Object item;
            int idx, size;
            
            // Checking headingFont alone is enough because all three fonts are created together.
            if (headingFont == null) { // first call
                headingFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
                valueFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);           
                captionFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);          

            }
            
            // Launch item composition
            items = new Vector();
            
            // The resource depends on the isColour flag; a null image is simply left out.
            Image productImage = LicenceManager.getImage(
            		infoSource.getLogoResource(isColour));
            
            // ensure the image doesn't take more than a third of the screen height.
            if (productImage != null 
            		&& productImage.getHeight() * 3 <= screenHeight) 
            {
                // With a screen height of 320, a 106-pixel image passes (318) and a 107-pixel one
                // is dropped (321).
                items.addElement(new ImageItem("", productImage, 
                    Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE 
                                  | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, null));
            }

            addHeader(items);
            infoSource.addLicenceExpiry(items);
        
            String message;
            
            // The line stays empty when there is no IMEI but is still added. Its leading newline
            // makes WrappedTextItem add LAYOUT_NEWLINE_BEFORE.
            message = "";
            String imei;
            if ((imei = infoSource.getImei()) != null)
                message += "\nID " + imei;
            items.addElement(message);
            
            items.addElement("mlib " + BuildInfo.version);
            items.addElement(createLabel(infoSource.getPlatformName(), captionFont));
            
            String url;
            url = "http://" + infoSource.getVersionName();
             
            // Set font for static items
            for (size=items.size(), idx=0; idx < size; idx++)
                if ((item=items.elementAt(idx)) instanceof String 
                		&& !((String) item).startsWith("http://")) 
                {
                    // Replacing in place keeps indices stable; size was captured before the loop
                    // and the loop adds nothing.
                    items.setElementAt(createLabel((String) item, valueFont), idx);
                }
                
                // Added after the conversion loop, so the Integer and the URL string stay raw in
                // the returned array.
                items.addElement(new Integer(3401));
                items.addElement(url);
                // Add to array and return
                return buildArray(items);
            }
        
        
        
    

    /**
     * Actual method to create label
     */   
    private static Item createLabel(String caption, Font font) 
            {
                WrappedTextItem customItem = new WrappedTextItem(caption, font, ThemeColors.foregroundColor);
                customItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER);
                return customItem;
            }
          
   /**
    * Set up the heading section
    */      
   private void addHeader(Vector items) 
        {
	    String appVersion;
	    String plat;
	    DisplayHost host;
	    
        host = infoSource.getMidlet();
        appVersion = host.getVersion();
    
        String title;
            title = host.getAppTitle();
            plat = BuildInfo.suffix;
            
            // The comparison ignores case, so a title "Foo" with suffix "foo" leaves the platform
            // out of the version line.
            if (title.toUpperCase().equals(plat.toUpperCase())) {
                plat = "";
            }
                
            String statusText;
            statusText = "";
            
            // Without Labeled the status is empty, and the version line ends in a trailing space.
            if (infoSource instanceof Labeled) {
                statusText = ((Labeled) infoSource).getStatusText();
            }
    
            String buildInfo;
            String buildnum;
            
            // Pads on the left to at least four digits, so 7 becomes "0007" and 12345 is left as
            // is.
            buildnum = Integer.toString(BuildInfo.buildNumber);
                    while (buildnum.length() < 4) {
                        buildnum = "0" + buildnum;
                    }
            
                    StringBuffer buildStamp;
                buildStamp = new StringBuffer(BuildInfo.buildDate + " " + buildnum);
                    // With buildDate "ABCDEFGH" and build "0930", the inserts give "ABCD-EF-GH
                    // 09:30". The string must be at least 13 characters long or the last insert
                    // throws.
                    buildStamp.insert(4, '-');
                    buildStamp.insert(7, '-');
                    buildStamp.insert(13, ':');
            
                    WrappedTextItem titleItem;
                    
                    // The title uses a fixed 0xff0000 colour rather than the theme colour.
                    titleItem = new WrappedTextItem(title, headingFont, 0xff0000);
                titleItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_CENTER);
                        items.addElement(titleItem);
            
                items.addElement( " " 
                        + ((appVersion != null) ? "v" + appVersion : "") 
                        + (plat.length() == 0 ? "" : (" " + plat)) + " " + statusText);
                
                items.addElement(buildStamp.toString());
            
              }
            
    
/**
 * Copies into an array of exactly the vector's size, keeping element order.
 */
private static Object[] buildArray(Vector items) 
    {
        Object itemArray[]; 

        itemArray = new Object[items.size()];
        items.copyInto(itemArray);
        return itemArray;
    }

    public InfoScreen() {}
    
}
