/*
 * Drives LCDUI screens for a menu-driven app: it turns ItemSpec requests into Forms, installs
 * their commands and help, keeps a stack of shown screens, and blocks a calling thread until the
 * user picks a command. There is one controller per LicenceManager, held in a static table. The
 * listener callbacks store each event in shared fields and call notifyAll; waitCommand waits on
 * the same monitor and consumes those events. runMenu repeatedly builds and pushes a screen,
 * waits, and passes the command to the EntryCodec handler, which returns either a new menu request
 * or a follow-up command label. rebind detaches a controller, so its waiting threads throw
 * MenuAbortError and unwind.
 */
package unnamed;

import app.ItemSpec;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

/**
 * Runnable is implemented only so that rebind can wake this controller's waiters from a separate
 * thread.
 */
public final class MenuController implements Runnable, CommandListener, ItemCommandListener, ItemStateListener {
    // Static fields
    public static final Command okCommand;
    public static final Command backCommand;
    public static final Command okSecondaryCommand;
    /**
     * Added to the wait form by enableProgressCancel and removed again by every showProgress call.
     */
    public static final Command cancelCommand; 
    /**
     * Added by applyCommands only when a screen has registered help keys; waitCommand intercepts
     * it and shows a help screen instead of returning it.
     */
    private static Command helpCommand;
    /**
     * Default command of the hyperlink items that code 3401 creates in buildDisplayable.
     */
    public static final Command goCommand;
    /**
     * Sentinel that waitCommand and waitForShown return when a wait ends with no user event; no
     * screen here has it added.
     */
    private static final Command timeoutCommand;
    
    /**
     * Bold italic font used for the title line of each help entry in waitCommand.
     */
    private static final Font helpTitleFont;
    
    /**
     * Maps each LicenceManager instance to its controller; rebind removes the entry so that the
     * next getInstance builds a new one.
     */
    private static Hashtable instances;
    
    // Instance variables
    private LicenceManager appState;
    private DisplayHost displayHost;
    private Display display;
    private EntryCodec commandHandler;
    /**
     * Once true, showOnDisplay stops touching the display and waitCommand throws MenuAbortError at
     * the top of its next pass.
     */
    private boolean detached;
    /**
     * Maps an Integer of a screen's hashCode to the Command array last applied to it, so
     * applyCommands can skip a repeat of the same set.
     */
    private Hashtable commandsByDisplayable;
    private HelpTable helpTable;
    /**
     * The fields from here down are event slots that the listener callbacks write and waitCommand
     * reads, all under this controller's monitor.
     */
    private Displayable currentDisplayable;
    private Item currentItem;
    private Item changedItem;
    private Command pendingCommand;
    /**
     * The wait form and its gauge are static, so every controller shares one wait screen; showWait
     * builds them once.
     */
    private static Form waitForm;
    private static Item progressGauge;
    /**
     * Screens pushed by pushDisplayable; the top entry is the one to reshow when the screen above
     * it is popped.
     */
    private Stack displayStack;
    private DisplayStackMap extras;
    private Thread thread;

    static {
        // Create OK command  
        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command("Back", Command.BACK, 2);
        okSecondaryCommand = new Command("OK", Command.BACK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 2);

        // Create help command
        helpCommand = new Command("Help", Command.HELP, 30);

        // create other commands
        goCommand = new Command("Go", Command.ITEM, 1);

        // create timeout command
        timeoutCommand = new Command("Timeout", Command.OK, 9);
        
        helpTitleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM);
        
        new StringItem (null, "");
        
        instances = new Hashtable();
    }
    
    /**
     * Creates the controller the first time an appState is asked for, and afterwards returns the
     * same one until rebind removes it.
     */
    public static MenuController getInstance(LicenceManager appState) {
        MenuController manager = (MenuController)instances.get(appState);
        if(manager == null) {
            instances.put(appState, manager = new MenuController(appState));
        }
        
        return manager;
    }
    
    /**
     * Takes the Display from the app's midlet and sets up theme colours for it each time a
     * controller is constructed.
     */
    private MenuController(LicenceManager appState) {
        this.detached = false;
        this.commandsByDisplayable = new Hashtable();
        this.displayStack = new Stack();
        this.extras = new DisplayStackMap();
        this.appState = appState;
        this.helpTable = new HelpTable();
        displayHost = this.appState.getMidlet();
        display = displayHost.getDisplay();
        ThemeColors.initColors(display);
    }
    
    public final Display getDisplay() {
        return display;
    }
    
    public final MenuController rebind() {
        // Replaces this controller with a fresh one sharing its tables,
        // then wakes up any thread still waiting on this one
        instances.remove(appState);
        // The new controller inherits the help and command tables, so screens that already carry
        // commands are still recognised as unchanged.
        MenuController newManager = getInstance(appState);
        newManager.helpTable = helpTable;
        newManager.commandsByDisplayable = commandsByDisplayable;
        // Set before the wake-up thread starts, so that waiters woken by run see the flag and
        // throw MenuAbortError.
        detached = true;
        thread = new Thread(this);
        thread.start();
        return newManager;
    }

    /**
     * notifyAll needs this monitor, which is why run takes it; a woken waitCommand checks detached
     * at the top of its loop.
     */
    public final void run() {
        if (detached ) {
            synchronized(this) { notifyAll(); }
        }
        thread = null;
    }

    public final void setCommandHandler(EntryCodec handler) {
        commandHandler = handler;
    }

    
    //-----------------------------------
    // UI creation
    //-----------------------------------
    

    public final Displayable buildDisplayable(ItemSpec request) {
        // A Displayable value is used as is. Any other value is flattened into Items and wrapped
        // in a new Form titled request.label, and that Form is marked temporary. The result is
        // stored back in request.value, so calling again with the same request reuses the screen.
        String title = request.label;
        Object src = request.value;
        Displayable lcMenu = null;

        // Builds under this controller's monitor, the same lock the listeners and waitCommand use.
        synchronized (this) {
            
            if (src instanceof Displayable) {                
                lcMenu = (Displayable)src;
            }
            else {
                Item[] items;
                
                //-- Convert non-array values to array
                if (src instanceof Item[]) items = (Item[]) src;
                else {
                    // A single non-array value, including null, becomes a one-element array so the
                    // loop below treats it like a list.
                    Object[] array = null;
                    if (! (src instanceof Object[]))
                        array = new Object[] { src };
                    else array = (Object[]) src;
            
                    //-- Convert options to item list
                    Vector list = new Vector();
                    // The last item added; it lets consecutive plain text merge into one
                    // StringItem.
                    Item prev = null;
                    // The last explicit horizontal alignment seen; once a button has appeared, it
                    // is applied to later items that have none.
                    int alignment = Item.LAYOUT_LEFT;
                    boolean buttonLayout = false;
                    // Set by the marker code 3401 and consumed by the next String, which becomes a
                    // hyperlink.
                    boolean linkNext = false;
            
                    for (int i = 0; i < array.length; i++) {
                        Item item = null;
                        Object obj = array[i];
                        
                        // The linkNext flag set by code 3401 applies only to the String that comes
                        // straight after it.
                        if (linkNext && obj instanceof String) {
                            item = new StringItem(null, (String)obj, Item.HYPERLINK);
                            ((StringItem)item).setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                            // Selecting the link fires goCommand through commandAction(Command,
                            // Item), which records this item as currentItem for the handler.
                            item.setItemCommandListener(this);
                            item.setDefaultCommand(goCommand);
                            linkNext = false;
                        }
                        else if (obj instanceof Item) {
                            item = (Item)obj;
                        }
                        else if (obj instanceof Command) {
                            // A Command becomes a centred button whose default command is that
                            // same Command, so pressing it delivers it exactly as a menu command
                            // would.
                            Command menuItem = (Command)obj;
                            StringItem button = new StringItem(null, menuItem.getLabel(), Item.BUTTON);
                            button.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
                            button.setDefaultCommand(menuItem);
                            button.setItemCommandListener(this);
                            // The button is added here rather than in the shared block below, so
                            // it does not take part in the alignment bookkeeping.
                            list.addElement(button);
                            prev = button;
                            buttonLayout = true;
                        }
                        else {
                            if (obj instanceof Integer) {
                                int code = ((Integer)obj).intValue();
                                // 3401 is only a marker and produces no item; every other integer
                                // is shown through ErrorCodeTable.
                                if (code == 3401) {
                                    linkNext = true;
                                    obj = null;
                                }
                                else {
                                    obj = ErrorCodeTable.lookup(code);
                                    if (obj == null) {
                                        // The code, followed by the text of its group if it has one
                                        Object group = ErrorCodeTable.lookup(code / 100);
                                        obj = "(" + code + ")" + (group == null ? "" : (" " + group));
                                    }                                
                                }
                            }
                            // obj is null here after the 3401 marker or for a null array element,
                            // and neither adds an item.
                            if (obj != null) {
                                String message = obj.toString();
                                // Plain text directly after plain text is appended to it
                                if (prev instanceof StringItem && ((StringItem)prev).getAppearanceMode() == Item.PLAIN) {
                                    ((StringItem)prev).setText(((StringItem)prev).getText() + message);
                                    // Nothing new is added and prev still points to the merged
                                    // item, so further text keeps appending to it.
                                    item = null;
                                }
                                else item = new StringItem(null, message);
                            }
                        }
               
                        if (item != null) {
                            list.addElement(item);
                            prev = item;
                            // LAYOUT_CENTER is LEFT|RIGHT, so a centred item gives align 3 and
                            // makes later unaligned items centred. An item with LAYOUT_RIGHT gives
                            // RIGHT, and the start value is LEFT.
                            int align = item.getLayout() & (Item.LAYOUT_LEFT | Item.LAYOUT_RIGHT);
                            if (align != 0)
                                alignment = align;
                            else if (buttonLayout)
                                item.setLayout(item.getLayout() | alignment);
                        }
                    }
                    items = new Item[list.size()];                
                    for (int i = 0; i < list.size(); i++)
                		items[i] = (Item)list.elementAt(i); 
                }
                
                // A lone message gets TOP|LEFT|RIGHT|BOTTOM, which centres it both ways and
                // replaces any layout the caller set.
                if (items.length == 1 && items[0] instanceof StringItem)
                	((StringItem)items[0]).setLayout(Item.LAYOUT_TOP | Item.LAYOUT_LEFT | Item.LAYOUT_RIGHT | Item.LAYOUT_BOTTOM);
                
                lcMenu = new Form(title, items);
                // Flag 0x400 marks a Form built here as temporary, so cleanupDisplayable drops its
                // stored command set when it is dismissed.
                request.flags |= 0x400;
            }
            // Flag 0x200 subscribes to item changes, which itemStateChanged hands to waitCommand
            // to return as an ItemResult.
            if ((request.flags & 0x200) > 0 &&
            	lcMenu instanceof Form)
                ((Form)lcMenu).setItemStateListener(this);
        
            applyCommands(lcMenu, request.extra, null, request.tip, request.help);

            request.value = lcMenu;
        }
        return lcMenu;
    }

    /**
     * Installs the commands from extra on lcMenu and registers its help keys. The Command array is
     * remembered per screen hashCode, so a repeat call whose Commands are the same objects in the
     * same positions changes nothing.
     */
    public final void applyCommands(Displayable lcMenu, Object extra, Command defCommand, String tip, String help) {
        // Locks the table itself rather than this controller, since callers such as
        // buildDisplayable may or may not already hold the controller's monitor.
        synchronized (commandsByDisplayable) {
            Integer key = new Integer(lcMenu.hashCode());
            Command[] oldMenuItems = (Command[])commandsByDisplayable.get(key);
            
            Vector menu = new Vector();
            Object[] object = null;
            
            // extra may be a Vector, an array, null (meaning no commands) or a single object; all
            // four become an Object array.
            if (extra instanceof Vector) {
                Vector objectVector = (Vector)extra;
                object = new Object[objectVector.size()];
                objectVector.copyInto(object);
            }
            else if (extra instanceof Object[])
                object = (Object[])extra;
            else if (extra == null)
                object = new Object[0];
            else
                object = new Object[] { extra };
        
            //-- Convert options to command list
            Command[] commandSet = new Command[object.length];
        
            // A null entry leaves a null gap at its index, so commandSet stays aligned with extra.
            // Because toCommand makes a new Command for every String, a set that contains Strings
            // never matches the stored one and is always reapplied.
            for (int i = 0; i < object.length; i++) {
                if (object[i] != null) {
                    menu.addElement(commandSet[i] = toCommand(object[i], i));
                }
            }
            
            boolean changed = true;
            
            if (oldMenuItems == null || oldMenuItems.length != commandSet.length)
            	changed = true;
        	else {
                changed = false;        		
	            for (int i = 0; i < commandSet.length; i++) {
	            	if (commandSet[i] != oldMenuItems[i]) {
	            		changed = true;
	            		break;
	            	}
	        	}
	        }

            if (changed) {
    	        // Old commands missing from the new set are removed. Those present in both are
    	        // dropped from menu so they are not added twice, and help is removed so it can be
    	        // decided again below.
    	        if (oldMenuItems != null) {
    	            for (int i = 0; i < oldMenuItems.length; i++) {
    	                Command menuItem = oldMenuItems[i];
    	                if (menuItem != null) {
    		                int index = menu.indexOf(menuItem);
    	                    if (index == -1)
    	                        lcMenu.removeCommand(menuItem);
    		                else
                                menu.removeElementAt(index);
                        }
                    }
                    lcMenu.removeCommand(helpCommand);
                }
        
                for (Enumeration en = menu.elements(); en.hasMoreElements(); ) {
                    Command menuItem = (Command) en.nextElement();
                    if (menuItem != null)
                        lcMenu.addCommand(menuItem);
                }
            
                // Register help entries
                boolean wasDefault = true;
                // Clears this screen's help keys before registering them again, so keys from the
                // previous command set do not linger.
                DisplayStackMap aStack = DisplayStackMap.getStack(lcMenu);
                if (aStack != null) aStack.setSize(0);
                        
                // Explicit help text replaces the default keys. Otherwise the tip, the item
                // labels, the choice strings and the command labels are all tried, and
                // registerHelp keeps only those present in helpTable.
                if (help != null) {
                    wasDefault = false;
                    registerHelp(lcMenu, help);
                }
                
                if (wasDefault) {
                    if (tip != null)
                        registerHelp(lcMenu, tip);
                
                    if (lcMenu instanceof Form) {
                        Form form = (Form) lcMenu;
                        for (int i = 0; i < form.size(); i++) {
                        	Item item = form.get(i);
                            registerHelp(lcMenu, item.getLabel());
                            if(item instanceof ChoiceGroup) {
                            	ChoiceGroup chg = (ChoiceGroup)item;
                                for (int j = 0; j < chg.size(); j++) {
                                	registerHelp(lcMenu, chg.getString(j));
                                }
                          }
                        }
                    }
    
                    for (int i = 0; i < commandSet.length; i++) {
                        Command menuItem = commandSet[i];
                        if (menuItem != null)
                            registerHelp(lcMenu, menuItem.getLabel());
                    }
                }                    
                
                DisplayStackMap hlStack = DisplayStackMap.getStack(lcMenu);
        
                // Create help command only if items registered
                if (hlStack != null && hlStack.size() > 0) {
                    lcMenu.addCommand(helpCommand);
                }
  
                // Attach default on List    
                if (defCommand != null && lcMenu instanceof List)
                    displayHost.addListCommand((List)lcMenu, defCommand);
                
                // The set is stored only when it changed, so a later identical call finds it here
                // and skips all the work.
                commandsByDisplayable.put(key, commandSet);
            }
        }
    }

    //-----------------------------------
    // UI management
    //-----------------------------------

    public final Command execute(ItemSpec request) {
        // Shows a request and, when flag 4 is set, blocks until a command arrives. A Vector value
        // is shown element by element with the same request. The loop stops at the first result
        // that is neither null nor okCommand, so OK moves on to the next element.
        int flags = request.flags;
        Object value = request.value;
        Command result = null;
        
        if (value instanceof Vector) {
        	Vector vector = (Vector)value;
            for (int i = 0; i < vector.size(); i++) {
            	request.value = vector.elementAt(i);
            	result = execute(request);
                if (result != null && result !=  okCommand)
                	return result;
    		}            
        }
        else {
            Displayable lcMenu = buildDisplayable(request);
            if (lcMenu == null) return null;
            // Read again: buildDisplayable marks a Form it built as temporary (0x400).
            flags = request.flags;
        
            try {
                synchronized (this) {
                    // Display UI and wait for selection
                    pushDisplayable(flags, lcMenu);
                    
                    // With flag 4, slot 0 means wait up to 5 s for the screen to appear and then
                    // wait with no limit; a nonzero slot is the command timeout in milliseconds.
                    if ((flags & 4) > 0) {                    
    		            if (request.slot == 0)
    						result = waitForShown(lcMenu);
    		            else
                            result = waitCommand(lcMenu, request.slot);
                        // Lets the caller see which item, if any, carried the command.
                        request.item = currentItem;
                    }
                }
            } finally {
                // Runs even when the wait throws MenuAbortError, so temporary command records are
                // still dropped.
                cleanupDisplayable(flags, lcMenu);
            }
        }
        return result;
    }
    
    /**
     * Flag 0x80 empties the Form from the end, so its Items are free to go on another Form; LCDUI
     * lets an Item belong to only one Form at a time.
     */
    private void cleanupDisplayable(int flags, Displayable lcMenu) {
        if ((flags & 0x80) > 0 &&
            lcMenu instanceof Form) {
            Form form = (Form) lcMenu;
        	int size = 0;
            while ((size = form.size()) > 0) {                        
                form.delete(size - 1);
            }
        }
        
        // Remove associations for temporary display
        if ((flags & 0x400) > 0) {
            // After this, a screen with the same hashCode gets its commands installed afresh.
            commandsByDisplayable.remove(new Integer((lcMenu).hashCode()));
        }
    }

    /**
     * The wait form always ends up with four items: slot 0 is the logo or a blank line, slot 1 a
     * blank line, slot 2 the progress item and slot 3 a label. showProgress depends on these
     * indices.
     */
    public final void showWait(String message) {
    	ImageItem image = null; 
    	StringItem strItem = null;
        if (waitForm == null) {
            waitForm = new Form(null);
            Image img = LicenceManager.getImage(appState.getLogoResource(true));

    		if (img != null) {
    				image = new ImageItem (null, img, Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_TOP | Item.LAYOUT_CENTER, null);
    				waitForm.append (image);
    		}
    		else {
    			strItem = new StringItem(null, "\n");
    			strItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_EXPAND);
    			waitForm.append (strItem);
    		}
            waitForm.append (new StringItem (null, "\n"));
            // The indefinite gauge is created once and shared by every controller through the
            // static field.
            if (progressGauge == null) {
            	progressGauge = new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
            	progressGauge.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
            }
            waitForm.append (progressGauge);
            // Appending a String adds a StringItem, which fills slot 3 so that showProgress can
            // set it.
            waitForm.append ("");
        }
        showProgress(message, null, null);
        // Flag 1 is not in the push mask 0x1a, so the wait form is shown and gets this listener
        // but is never put on the display stack.
        if (displayHost.getCurrentScreen() != waitForm)
            pushDisplayable(1, waitForm);
        Thread.yield();
    }
    
    public static Item createLabel(String text) {
        StringItem label = new StringItem(null, text);
        label.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_EXPAND);
        return label;
    }
    
    /**
     * Needs the wait form that showWait builds; it reuses slots 2 and 3 in place.
     */
    public static void showProgress(String text, Item progress, Item label) {
    	// Cancel is removed on every update, so a caller that wants it must call
    	// enableProgressCancel again after each showProgress.
    	waitForm.removeCommand(cancelCommand);
    	
        if(text == null) text = "Please wait";
        // When no progress item is given, the shared gauge is shown with the text as its label; a
        // custom progress item is shown as given, and the text is not used.
        if (progress == null) {
            progress = progressGauge;
            ((Gauge)progressGauge).setLabel(text);
    	}
    	if (waitForm.get(2) != progress) {
            waitForm.set (2, progress);
    	}
        // With no label, slot 3 is reset to an empty item, so text from the previous update
        // disappears.
        if(label == null) label = new StringItem(null, "");
        waitForm.set(3, label);
    }
    
    public static void enableProgressCancel() {
        waitForm.addCommand(cancelCommand);
    }

    public final Command showDialog(String title,
                                         Object lines,
                                         Object options) {
        return showDialogWithTimeout(title, lines, options, 0);
    }

   /**
    * Flags 6 are 2 (push onto the stack) plus 4 (wait for a command), and extra defaults to a
    * single OK. A nonzero timeout becomes the slot; showException passes 60000, so its dialog
    * returns timeoutCommand after a minute without input.
    */
   private Command showDialogWithTimeout(String title,
                                         Object lines,
                                         Object options,
                                         int timeout) {
        ItemSpec request = new ItemSpec(title, lines, options);
        if (request.extra == null) request.extra = okCommand;
        request.flags = 6;
        if (timeout != 0) request.slot = timeout;
        Command result = execute(request);
        // Pops the dialog and reshows the screen beneath it, or the wait screen if the stack is
        // empty.
        showCurrent();
        return result;
    }

    /**
     * The item reaches buildDisplayable as the only element, so its layout is replaced with the
     * both-ways centring given to a lone StringItem.
     */
    public final void showMessage(String message) {
        StringItem panel = new StringItem (null, message);
        panel.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER | Item.LAYOUT_NEWLINE_BEFORE);
        execute(new ItemSpec(null, panel));
    }

    /**
     * Swaps in the handler for this one command and restores the previous handler even if the menu
     * throws. If the handler builds no menu for the command, nothing is shown.
     */
    public final void runWithHandler(EntryCodec handler, String command) {
        EntryCodec prev = commandHandler;

        try {
            commandHandler = handler;
            ItemSpec request;
            if ((request = buildRequest(command)) != null)
            	runMenu(request);
        }
        finally { commandHandler = prev; }
    }

    private ItemSpec buildRequest(String hint)
    {
        // The handler fills the request from the hint and receives the current item as context.
        ItemSpec request = new ItemSpec(hint);
        request.item = currentItem;
        commandHandler.apply(request);
        // A handler that leaves value null means "not a menu", so callers fall back to handleCommand.
        return (request.value != null ? request : null);
    }

    /**
     * Runs one menu level: it shows the request's screen and dispatches commands until Back,
     * "Main", okSecondaryCommand or a quit from a nested level. It returns true when a nested
     * level asked to quit, so each enclosing runMenu also breaks out.
     */
    public final boolean runMenu(ItemSpec initialRequest) {
        synchronized (this) {
        // Without a handler or a labelled request there is no menu to run.
        if (commandHandler == null || initialRequest.label == null)
            return false;

        ItemSpec request = initialRequest;
        boolean updated = true;
        Displayable lcMenu = null;
        boolean quitRequested = false;
        String hint = null;
        
        try {
            // Besides the breaks below, the loop also ends once the handler is set to null.
            while (commandHandler != null) {
                // Handle change via an item
                if ((request.flags & 0x100) > 0 && lcMenu != null) {
	            			Object oldValue = request.value;
                            commandHandler.apply(request);
                            if (request.value != oldValue) {
	                        	request.flags |= 8;
                                updated = true;
                		    }
                }
                        
	            if (updated) {
                    lcMenu = buildDisplayable(request);
                    // Flag 2 pushes the screen. If flag 8 is also set and a different screen is on
                    // top, pushDisplayable pops that screen first.
                    pushDisplayable(2 | request.flags, lcMenu);
                    updated = false;
                }
                // Flag 8 is cleared after use, so the next rebuild is a replacement only if
                // something sets it again.
                if ((request.flags & 8) > 0)
                	request.flags = request.flags & (~8);
                    
	            // Besides user commands this may return an ItemResult for an item change, or
	            // timeoutCommand when the slot's timeout passes.
	            Command cmd = waitCommand(lcMenu, request.slot);
	
	            while (cmd != null) {
	                hint = cmd.getLabel();
	                // Leaves the inner loop; the check after it then ends this level.
	                if (hint.equals(backCommand.getLabel()) || hint.equals("Main") || cmd == okSecondaryCommand) {
	                	break;
	                }
	                else {
	                	boolean done = false;
	                    
	                	request.command = cmd;
	                    request.hint = hint;
	                    request.item = currentItem;
	                    if (hint != null)
	                    {
	                        // The handler first gets the chance to turn the command into a menu. A
	                        // request with flag 8 replaces this level and is rebuilt by the same
	                        // loop; otherwise a nested runMenu blocks until that level exits.
	                        ItemSpec nextRequest = buildRequest(hint);
	                        if (nextRequest != null) {
	                            done = true;
	                            cmd = null;
	                            if ((nextRequest.flags & 8) > 0) {
	                                request = nextRequest;
	                                updated = true;
	                            }
	                            else
	                            	quitRequested = runMenu(nextRequest);
	                        }
	                    }
	                        
	                    if (!done)
	                    {
	                        // handleCommand may turn the command into another command label, which is
	                        // handled in the next pass of the inner loop. null ends handling.
	                        String cmdHint = commandHandler.handleCommand(request);
	                        if (cmdHint != null) {
	                            cmd = toCommand(cmdHint, 0);
	                            hint = cmd.getLabel();
	                        }
	                        else break;
	                    }
	                }
	            }
	
	            // After a nested menu returns, its finally has already popped its screen and
	            // reshown this one, so a normal return just waits again on the same screen.
	            if (hint.equals(backCommand.getLabel()) || hint.equals("Main") || cmd == okSecondaryCommand || quitRequested)
	                break;
                }
        }
        catch (MenuAbortError ma) {
            // Marking detached makes the finally below, and those of every enclosing runMenu, skip
            // cleanup and redisplay while the error keeps unwinding.
            detached = true;
            throw ma;
        }
        catch (Throwable t) {
            // For example, label "Settings" and hint "Save" give "menu: Settings\ncommand:
            // Save\n"; a null hint or the "OK" hint leaves out the command line.
            String message = "menu: " + request.label
		            + (((request.hint == null) ||
		                (request.hint == "OK")) ? "" 
		                : ("\ncommand: " + request.hint) 
		               )
		            + "\n";
            showException(message,t);
        }
        finally {
        	// On a normal exit or a handled error, this level pops its own screen and reshows the
        	// one beneath it.
        	if ((lcMenu != null) && !detached) {
    	        cleanupDisplayable(request.flags, lcMenu);
                showCurrent();
            }
        }
        if (hint == "Main")
            quitRequested = true;
        return quitRequested;
    	}
    }
    public final boolean showCurrent() {
        // Pops the caller's screen and returns the new top; when the stack is empty, the wait
        // screen is shown instead and the result is false.
        Displayable lcMenu = popDisplayable();
        if (lcMenu == null) {
        	showWait(null);
            return false;
        }
        showOnDisplay(lcMenu);
        return true;
    }
    
    /**
     * Flag 0x10 clears the stack first. Flag 8 replaces the top screen, or only reshows it if it
     * is this very screen. Flags 2, 8 or 0x10 push the screen, so flag 1 alone only displays it,
     * as the wait screen does.
     */
    public final void pushDisplayable(int flags, Displayable lcMenu) {
        synchronized (this) {
            if ((flags & 0x10) > 0)
                displayStack.setSize(0);
            
            boolean found = false;
            if ((flags & 8) > 0 && ! displayStack.empty()) {
                // Check if at top of stack
                if (lcMenu == displayStack.peek())
                    found = true;
                else
                    popDisplayable();
            }
            
            if (!found) {
                // Add to stack
                if ((flags & 0x1a) > 0)
                    displayStack.push(lcMenu);
                    
                // The listener is set only when the screen is not already on top, so its commands
                // reach commandAction.
                lcMenu.setCommandListener(this);
            }
            showOnDisplay(lcMenu);
        }
    }
    
    private void showOnDisplay (Displayable displayable) {
        // A detached controller leaves the display to its replacement.
        if (!detached)
            displayHost.showScreen(displayable);
    }
    
    /**
     * Removes the top screen along with its help key list, and returns the new top, or null when
     * nothing is left.
     */
    private Displayable popDisplayable() {
        synchronized (this) {
            Displayable screen;

            if (displayStack.empty()) return null;
            screen = (Displayable)displayStack.pop();
            if (screen != null)
                DisplayStackMap.removeStack(screen);
            
            if (displayStack.empty()) return null;
            return ((Displayable)displayStack.peek());
        }
    }
    
    //---------------------------------------------
    // Error handling
    //---------------------------------------------
    public final void showException(String msg, Throwable exc) {
    	// When the exception has a message, the dialog shows the short describeException text and
    	// offers Details, which opens a second dialog with exc.toString() and the context msg.
    	// Without a message, the dialog shows that full text and offers only Back.
    	Command details = new Command("Details", Command.HELP, 1);
        
        String eClass = TextUtil.splitWords(LicenceManager.simpleNameOf(exc.getClass()));
        String title;
        if (exc instanceof NullPointerException || eClass.length() >= 4)
            title = eClass;
        else
            title = "Exception " + eClass;
        
        StringBuffer text = new StringBuffer(exc.toString());
        if (msg != null && msg.length() > 0)
            text.append("\nduring " + msg);
        
        String s = exc.getMessage();
        String body;
        Command[] commands;
        if (s != null && s.length() > 0) {
            body = describeException(exc);
        	commands = new Command[] { details, backCommand };
        } else {
            body = text.toString();
        	commands = new Command[] { backCommand };
        }
        
        // Times out after 60 s, so an unattended error does not block the menu thread for ever.
        Command command = showDialogWithTimeout(null, body, commands, 60 * 1000);
        if (command == details)
            showDialog(details.getLabel(), text.toString(), backCommand);
    }
    
    public static String describeException(Throwable exc)
    {
        String title;
        StringBuffer text = new StringBuffer();
        if (exc instanceof NullPointerException)
            title = "Exception";
        else {
            title = TextUtil.splitWords(LicenceManager.simpleNameOf(exc.getClass()));
            if (title.length() < 4)
                title = "Exception " + title;
        }
        text.append(title);
        
        String s = exc.getMessage();
        if (s != null && s.length() > 0)
            text.append("\n" + s);
        
        return text.toString();
    }
    
    /**
     * Waits for a command from any screen and dispatches it, through a menu if the handler builds
     * one, or else through handleCommand chains until Back or null.
     */
    public final void processCommand(Displayable commandable, int timeout) {
        synchronized(this) {
            // A null screen accepts a command from any screen.
            Command cmd = waitCommand(null, timeout);
            // A timeout returns silently without consulting the handler.
            if (cmd == timeoutCommand) return;

            while (cmd != null) {
                String hint = cmd.getLabel();
                ItemSpec request = buildRequest(hint);
                if (request != null) {
                    runMenu(request);
                    break;
                }
              
                // The title for the handler's request is the last commanded screen's title, or the
                // command label when no screen is recorded.
                String title = (currentDisplayable != null) ? displayHost.titleOf (currentDisplayable) : hint;
                request = new ItemSpec(title);
                request.command = cmd;
                request.hint = hint;
                request.item = currentItem;                
                
                String cmdHint = commandHandler.handleCommand(request);
                if (cmdHint != null) {
                    cmd = toCommand(cmdHint, 0);
                    // A follow-up of Back ends the chain; any other label is handled on the next
                    // pass.
                    if (cmd.getLabel().equals(backCommand.getLabel()))
                        break;
                }
                else break;
            }
        }
    }

    private Command waitForShown(Displayable lcMenu) {
    	// Polls isShown every 100 ms for up to 5000 ms. If the screen appears, it then waits for a
    	// command with no limit; if not, it returns timeoutCommand without waiting for input.
    	long end = System.currentTimeMillis() + 5000;
    
        while (true) {
        	if (lcMenu.isShown()) {
				return waitCommand(lcMenu, 0);
			}
        	if (System.currentTimeMillis() >= end) break;
    		try { Thread.sleep(100); } catch (Exception e) {}
    	}
		return timeoutCommand;
    }
   
    
    /**
     * Returns the next command for screen, or for any screen if it is null. Returns an ItemResult
     * for an item change and timeoutCommand when the timeout passes empty (0 waits forever). The
     * help command is handled here and never returned. Throws MenuAbortError once detached or
     * interrupted.
     */
    public final Command waitCommand(Displayable screen, int timeout)
    {
    	Command result = null;
        // The stale-event check runs once per call, only before the first wait.
        boolean isFirst = true; 
        boolean abort = false;
        
        try {
            while (true) {
                if (detached) throw new MenuAbortError();
                synchronized (this) {
                	if (isFirst) {
                		isFirst = false;
                        if (screen != null) {
                        
                            // There was a command from a different menu
                            if (currentDisplayable != screen) {
                            	// Drops an event that came from another screen, so an earlier key
                            	// press does not answer this wait.
                            	pendingCommand = null;
                            	currentDisplayable = null;
                            	currentItem = null;
                            	changedItem = null;
                            }
                       }
                	}
                    
                    // An event is taken when any screen is accepted, when it came from the awaited
                    // screen, or when it came from an item, which does not update
                    // currentDisplayable.
                    if (pendingCommand != null && (screen == null ||
                    							   screen == currentDisplayable ||
                    							   currentItem != null)) {
                        // Help is answered here by showing a help screen through execute, which
                        // re-enters this same monitor. Afterwards the wait continues for a real
                        // command.
                        if (helpTable != null && pendingCommand == helpCommand) {
                            // Collect the help texts registered for the current screen
                            DisplayStackMap hlList = DisplayStackMap.getStack(currentDisplayable);
                            Vector vector = new Vector();
                            if (hlList != null) {
                                for (int i = 0; i < hlList.size(); i++) {
                                    // lookupHelp yields a title and a body, shown as a bold
                                    // heading followed by plain text.
                                    String[] value = helpTable.lookupHelp(hlList.elementAt(i));
                                    if (value != null) {
                                        StringItem strItem = new StringItem(null, value[0] + "\n");
                                        strItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                                        strItem.setFont(helpTitleFont);        
                                        vector.addElement(strItem);
                                        strItem = new StringItem(null, value[1] + "\n\n");
                                        strItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE);
                                        strItem.setFont(Font.getDefaultFont());        
                                        vector.addElement(strItem);
                                    }
                                }
                            }
                            // With no per-screen entries, the "Main Help" entry is shown, if the
                            // table has one.
                            if (vector.size() == 0) {
                                String[] mainHelp = helpTable.lookupHelp("Main Help");
                                if (mainHelp != null) {
                                   vector.addElement(new StringItem(mainHelp[0], "\n" + mainHelp[1]));
                                }
                            }
                    
                            if (vector.size() != 0) {
                                Item[] menu = new Item[vector.size()];
                                vector.copyInto(menu);
                    
                                ItemSpec request = new ItemSpec("Help", menu, backCommand, 6);
                                // A non-null help value stops applyCommands from registering the
                                // help screen's own items as help keys.
                                request.help = "";
                                execute(request);                    
                                showCurrent();
                            }    
    
                            // Reset so the help command is not seen again and the next event
                            // starts fresh.
                            currentDisplayable = null;
                            pendingCommand = null;
                        }
                        else {
                            result = pendingCommand;
                            pendingCommand = null;
                            
                            break;
                        }
                    }    
            
                    // Releases the monitor so the listeners can post events; a timeout of 0 waits
                    // until notified.
                    this.wait(timeout);
                    
                    if (changedItem != null) {
                    	result = new ItemResult(changedItem);
                        changedItem = null;
                        break;
                    }
                    
                    // Waking without an event is reported as a timeout only when a timeout was
                    // set. Otherwise, as after a spurious wakeup or rebind's notifyAll, the next
                    // loop pass waits again or catches detached.
                    if (pendingCommand == null && timeout != 0 && !detached) {
                    	result = timeoutCommand;
                        break;
                    }
                }
            }
        } catch (InterruptedException e) {
            // An interrupt is turned into MenuAbortError, the same way detaching is.
            abort = true;
		}       	
        if (abort) throw new MenuAbortError();
        return result;
    }
    
    //--------------------------------------------------
    // CommandListener implementation
    //--------------------------------------------------
    
    public final void commandAction(Command command, Displayable d) {
        // Runs on the LCDUI event thread: it overwrites any command not yet consumed with the
        // latest one and its screen, then wakes the waiters.
        appState.logTime();
        synchronized(this) {
            pendingCommand = command;
            currentDisplayable = d;
            this.notifyAll();
        }
    }
    
    public final void commandAction(Command command, Item item) {
        // An item command records the item but leaves currentDisplayable unchanged, which is why
        // waitCommand also accepts events that have currentItem set.
        appState.logTime();
        synchronized(this) {
            pendingCommand = command;
            currentItem = item;
            this.notifyAll();
        }
    }
                
    public final void itemStateChanged(Item item) {
        // While one change is still unconsumed, later changes are ignored, so the first changed
        // item wins until waitCommand returns it.
        if (changedItem != null) {
        	return;
        }
		synchronized(this) {
        	changedItem = item;
        	this.notifyAll();
		}
    }

    //--------------------------------------------------
    // Static methods
    //--------------------------------------------------
    private static Command toCommand(Object item, int index) {
		// A String becomes a SCREEN command with priority index+3: index 0 gives 3, after the
		// priorities 1 and 2 used by OK and Back. Any other value is cast, so it must already be a
		// Command.
		if (item instanceof String)
			item = new Command((String)item, Command.SCREEN, index + 3);
        return (Command)item;
    }

    public final void setHelp(Object key, Object value) {
        // Only keys stored here can be registered for a screen; registerHelp ignores all others.
        helpTable.put(key, value);
    }
    
    private void registerHelp(Displayable lcMenu, Object obj) {
        // A key is registered only when helpTable has text for it, so screens without matching
        // help get no Help command.
        if (obj == null || helpTable == null) return;
        if (! helpTable.containsKey(obj)) return;
        
        // The per-screen key list is created on first use and skips duplicates; waitCommand reads
        // it in order when Help is chosen.
        DisplayStackMap hlStack = DisplayStackMap.getStack(lcMenu);
        if (hlStack == null)
            hlStack = DisplayStackMap.createStack(lcMenu);
        if (!hlStack.contains(obj))
            hlStack.addElement(obj);
    }
}
