/*
 * Checks for network access by starting a LoopbackRelay listener on a port the platform chooses
 * and opening a client socket to that listener's own address; a successful open counts as network
 * OK. onTick drives the checks: it waits for nextCheckTime, shows a searching state for one tick,
 * then calls connectToRelay. connectToRelay updates the state, raises sound, vibration and
 * backlight alerts on changes, and throws when not connected so the caller records the error and
 * backs off. advanceBackoff spaces the checks using the backoffSeconds table, and the alert-mode
 * setting decides whether detection stops after the first success.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDletStateChangeException;

public class NetDetector extends SettingsBase implements MenuText {

	/**
	 * Source rectangles in /images/net.png as {x, y, width, height}: three 30×60 cells side by
	 * side. Index 0 is the base frame, 1 is overlaid while detecting and 2 while connected, and
	 * the same indexes serve as image-cache keys.
	 */
	private static final byte[][] iconRegions = new byte[3][];
	static {
	    iconRegions[0] = new byte[] {  0,  0, 30,  60};
	    iconRegions[1] = new byte[] { 30,  0, 30,  60};
	    iconRegions[2] = new byte[] { 60,  0, 30,  60};
	}

	private static final Command checkCommand   = new Command("Check","Check now",commandType,1);
	private static final Command stopCommand    = new Command("Stop",commandType,1);
	private static final Command simulateOnOff = new Command("Simulate on/off",Command.SCREEN,1);

    /**
     * Indexed by setting 0. Mode strings are compared by reference elsewhere, which matches
     * because each compared value is taken from this array and equal string literals are interned.
     */
    private static String[] modeNames = { "On Command", "When OK", "When OK & Lost", "Repeat Alert" };

	private static SoundList sounds;
	private static String[] soundNames;
	private static SettingControl[] settingItems;
	private static SettingControl alertModeItem;
	private static SettingControl networkOkItem;
	private static SettingControl networkLostItem;
	private static SettingControl volumeItem;
	private static SettingControl vibrateItem;
	private static SettingControl flashItem;

	public  byte[] trialData;
	private int state = 0;                      // network connection state -1=off, 0=unknown, 1=on
	private LoopbackRelay relay;
	private SocketConnection socket = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private boolean searching = false;
	private ImageItem statusIcon;
	private Form form;
	private StringItem statusText;
	private StringItem detailText;
    /**
     * Delays in seconds between checks, chosen by backoffIndex. Starting at the last entry gives a
     * 30 s delay until a state change resets the index to 0.
     */
    private static final int[] backoffSeconds = { 0, 5, 15, 30 };
	private long lastCheckTime = 0;
    private long nextCheckTime = 0;
    private int backoffIndex = backoffSeconds.length-1;
    private boolean stopRequested = false;
    private Exception lastError;
	private long lastNotifiedTime;
    private long lastRunTime;
	private long detectStartTime;
    private boolean detecting = false;

	public NetDetector() {
		// buildSounds must run before buildSettingItems, because the two sound choice groups are
		// filled from soundNames.
		buildSounds();
		buildSettingItems();
		// labels for commands used in the UI
		final int count = labels.length;
		// labels is read two entries at a time as pairs passed to menu.addLabel, so its length
		// must be even.
		for ( int n=0; n<count; n+=2 )
			menu.addLabel(labels[n],labels[n+1]);
		// build user interface controls
		buildForm();
	}

	public final void showSettings() {
		super.showSettings(settingItems);
	}

	/**
	 * removeDisabled runs before getNames, so the names shown and the indexes stored by the sound
	 * settings follow the pruned list that alertUser reads with sounds.elementAt.
	 */
	private void buildSounds() {
		sounds = new SoundList();
        sounds.addElement(new MidiSound("chord",new int[][] { {0x60,0,0,57}, {0x60,1,0,53}, {0x60,2,0,63},{0xC0,7,0,0}} ));
        sounds.addElement(new MidiSound("falling",new int[][] { {0x60,0,69,63}, {0x30,1,69,62}, {0x20,2,69,61}, {0x60,3,69,60}, {0x40 ,4,69,52}, {0xC0,5,69,49}, {0x180,7,0,0}}));
        sounds.addElement(new AlertSound("alarm",AlertType.ALARM,this));
        sounds.addElement(new AlertSound("warning",AlertType.WARNING,this));
        sounds.addElement(new ToneSound("high tone",88,200));
        sounds.addElement(new ToneSound("low tone",64,200));
        sounds.addElement(new MidiSound("conga",0x60,9,0,63));
        sounds.addElement(new MidiSound("whistle",0x60,9,0,71));
        sounds.addElement(new MidiSound("octaves",new int[][] { {0x60,0,0,53}, {0x60,1,0,65}, {0xC0,2,0,77},{0xC0,7,0,0}} ));
        sounds.addElement(new MidiSound("fanfare",new int[][] { {0x60,0,61,61}, {0x60,1,61,65}, {0x60,2,61,68},{0xC0,7,0,0}} ));
        sounds.removeDisabled();
        soundNames = sounds.getNames();
	}

	/**
	 * Setting indexes: 0 alert mode, 1 OK sound, 2 lost sound, 3 volume (gauge 0 to 5), 4 vibrate
	 * and 5 flash, where choice 0 means On. settingItems fixes the order the setup screen shows
	 * them and the order applyItems visits them.
	 */
	private static void buildSettingItems() {
		alertModeItem = new SettingControl(0,1,1,new ChoiceGroup("Alert Mode",Choice.EXCLUSIVE,modeNames,null));
		networkOkItem = new SettingControl(1,1,0,new ChoiceGroup("Network OK Sound",Choice.EXCLUSIVE,soundNames,null));
		networkLostItem = new SettingControl(2,1,1,new ChoiceGroup("Network Lost Sound",Choice.EXCLUSIVE,soundNames,null));
		volumeItem = new SettingControl(3,1,5,new Gauge("Volume",true,5,5));
		vibrateItem = new SettingControl(4,1,0,new ChoiceGroup("Vibrate",Choice.EXCLUSIVE,new String[] { "On", "Off" },null));
		flashItem = new SettingControl(5,1,1,new ChoiceGroup("Flash",Choice.EXCLUSIVE,new String[] { "On", "Off" },null));
		settingItems = new SettingControl[] {
				alertModeItem, volumeItem,
				networkOkItem, networkLostItem,
				vibrateItem, flashItem, };
	}

	/**
	 * Turning detection off stops the relay so its listener is released. Turning it on restarts
	 * the 20-hour clock read by onTick. The icon is redrawn either way because the detecting
	 * overlay depends on this flag.
	 */
	private void setDetecting(final boolean detecting) {
		this.detecting = detecting;
		if ( !this.detecting ) stopDetector();
		else detectStartTime = System.currentTimeMillis();
		refreshIcon();
	}

	/**
	 * Built once; later calls return the same form. refreshIcon does nothing until both statusIcon
	 * and the composed image from buildIcons exist.
	 */
	public final Displayable buildForm() {
		if ( form == null ) {
			form = new Form(getAppName());
			statusText = new StringItem("Status","");
			form.append(statusText);
			statusIcon = new ImageItem(null,null,Item.LAYOUT_LEFT|Item.LAYOUT_NEWLINE_BEFORE,"");
            form.append(statusIcon);
            final int width = form.getWidth();
            buildIcons();
            detailText = new StringItem(null,statusMessage());
            form.append(detailText);
		}
		return form;
	}

	/**
	 * busy stays raised through startup and is lowered in finally even if a step throws. State is
	 * reset to unknown so the first result alerts without resetting the backoff. The first
	 * automatic check is scheduled two seconds out; onTick then shows the searching state and
	 * checks once a further second has passed.
	 */
	public void startApp() throws MIDletStateChangeException {
		busy++;
		try {
			super.startApp();
			setConnectionState(0);
			startIfNeeded();
            nextCheckTime = System.currentTimeMillis() + 2000;
		} finally {
			busy--;
		}
	}

	/**
	 * Message precedence: last error, then searching, then connection state. An error with a null
	 * or empty message falls back to its toString text.
	 */
	public final void updateStatus() {
		super.updateStatus();
        String status;
		if ( lastError != null ) {
			String message = lastError.getMessage();
			if ( message == null || message.length() == 0 )
				message = lastError.toString();
			status = message;
		} else
		if ( searching )
			status = "Searching for network";
		else
			status = (state==1 ? "Network OK" : "No Network");
        statusText.setText(status);
		detailText.setText(statusMessage());
        trialState = 1;
	}

	/**
	 * Any mode other than On Command starts detection immediately; On Command waits for the Check
	 * command.
	 */
	private void startIfNeeded() {
		final String mode = modeNames[getSetting(0)];
		if ( mode != "On Command" )
			setDetecting(true);
	}

	public final int getSoftKeyId() {
		return -14;
	}

	/**
	 * Stops the relay and closes the client socket before the base class shuts down.
	 */
	public void destroyApp(final boolean unconditional) throws MIDletStateChangeException {
		stopDetector();
		closeConnections();
		super.destroyApp(unconditional);
	}

	/**
	 * LoopbackRelay.stop returns without waiting for its thread. Clearing relay makes the next
	 * check start a new listener.
	 */
	private void stopDetector() {
		if ( relay != null ) {
			relay.stop();
			relay = null;
		}
	}

	/**
	 * socket is cleared so the next connectToRelay opens a fresh connection, and each check
	 * therefore uses a new socket.
	 */
	private void closeConnections() {
		if ( inputStream != null ) { try { inputStream.close(); } catch ( Exception e ) { } }
		if ( outputStream != null ) { try { outputStream.close(); } catch ( Exception e ) { } }
		if ( socket != null ) { try { socket.close(); } catch ( Exception e ) { } }
		socket = null;
	}

	/**
	 * Settings are recreated at their defaults. trialData is created only if absent, so existing
	 * trial-day slots survive a settings reset.
	 */
	public final void initSettings() {
		super.initSettings();
		settings = new byte[SettingsBase.getSettingsSize()];
		for ( int n=0; n<settingItems.length; n++ ) {
			final SettingControl set = settingItems[n];
			writeSetting(set.index,set.minimum,set.defaultValue);
		}
		if ( trialData == null )
			createTrialData();
	}

    /**
     * Three 4-byte slots, each holding a day number counted from the epoch; zero marks an unused
     * slot.
     */
    private void createTrialData() {
        trialData = new byte[12];
    }

    /**
     * Record 2 holds trialData and record 1 holds the settings written by the base class. A
     * missing record gives fresh empty slots.
     */
    public final void loadRecords() throws Exception {
		super.loadRecords();
		trialData = loadRecord(recordStoreName,2);
        if ( trialData == null )
            createTrialData();
	}

	public final void saveRecords() throws Exception {
		super.saveRecords();
		saveRecord(recordStoreName,2,trialData);
	}

	/**
	 * Only one of Check and Stop is offered, chosen by the current detecting flag.
	 */
	public final void addCommands(final Vector commandList) {
		if ( detecting )
			commandList.addElement(stopCommand);
		else
			commandList.addElement(checkCommand);
		commandList.addElement(exitCommand);
		super.addCommands(commandList);
	}

	public final String getAppClassName() {
		return "uk.co.zenleza.midp.net.NetDetect";
	}

	/**
	 * Check resets the state to unknown, so whatever the check finds differs from it and raises an
	 * alert. It also schedules the check at once. Stop sets stopRequested so an alert sequence in
	 * progress ends after its current pause. Returns null when the command is handled here.
	 */
	public final String handleCommand(final MenuEntry menu) throws Exception {
		final String hint = menu.hint;
		if ( hint == "Check" ) {
			setDetecting(true);					// start continuous detection
            updateStatus();
            setConnectionState(0);
			nextCheckTime = System.currentTimeMillis();
		} else
		if ( hint == "Stop" ) {
			// nextCheckTime is set to Long.MAX_VALUE to pause continuous detection.
			nextCheckTime = Long.MAX_VALUE;
			stopRequested = true;
			setDetecting(false);
			updateStatus();
		} else
			return super.handleCommand(menu);
		return null;
	}

	/**
	 * Works only when not paused or busy and trialState is 1. It refreshes the status once a
	 * minute and, when detecting and nextCheckTime has passed, applies the trial limits and the
	 * 20-hour limit, then runs a check. The base onTick always runs, and updateStatus follows it
	 * when anything changed.
	 */
	public final void onTick(final long currentMillis) throws Throwable {
        final long date = System.currentTimeMillis();
        boolean updateRequired = false;
		if ( paused || isBusy() ) {
			super.onTick(currentMillis);
			return;
		}
        if ( trialState == 1 ) {
            // refresh the status display once a minute
            if ( date > lastRunTime + 60000 ) {
                updateRequired = true;
            }
            if ( detecting && date > nextCheckTime) {
                if ( !isRegistered() ) {
                    // Time comes straight from epoch milliseconds, so days and hours are UTC.
                    // Example: 00:45 on an odd-numbered day gives day parity 1 and hour parity 0,
                    // so detection is refused, with minutesToGo 60 - 45 = 15.
                    final long minutes = date / 60000;
                    final int day = (int)(minutes / 60) / 24;
                    final int hour = (int)(minutes / 60) % 24;
                    // Don't allow detection in alternate hours
                    if ( day % 2 != hour % 2 ) {
                        final long minutesToGo = 60 - minutes % 60;
                        showAlert("Information",getAppName()
                                  + " is restricted to work during alternate hours only during the trial period. "
                                  + "Please try again in " + minutesToGo + " mins.");
                        setDetecting(false);
                        updateStatus();
                        super.onTick(currentMillis);
                        return;
                    }
                    // Don't allow detection on more than three different calendar days
                    final int daysAllowed = 3;
                    boolean found = false;
                    // Slots are checked in order. A slot holding today's number lets the check
                    // proceed. The first empty slot is claimed for today with a notice. If all
                    // three hold other days, trialState becomes 7.
                    final int dayCount = (int)(date / 86400000L);
                    int dayNumber = 0;
                    for ( byte n=0; n<daysAllowed; n++ ) {
                        final int offset = n * 4;
                        final int days = (int)readInt(trialData,offset,4);
                        if ( days == 0 ) {
                            writeInt(dayCount,trialData,offset,4);
                            dayNumber = n;
                            found = true;
                            showAlert("Information",getAppName()
                                      + " is restricted for use on "
                                      + daysAllowed + " separate days during the trial period."
                            );
                            break;
                        } else if ( days == dayCount ) {
                            dayNumber = n;
                            found = true;
                            break;
                        }
                    }
                    if ( !found ) {
                        trialState = 7;
                    }
                }

				// Detection ends 20 hours (72,000,000 ms) after setDetecting(true), and the error
				// message is left on screen.
				if ( detectStartTime > 0 && date > detectStartTime + 1000 * 60 * 60 * 20 ) {
					setDetecting(false);
					lastError = new Exception("Maximum detection time exceeded");
					updateRequired = true;
				} else {
					lastError = null;
					boolean connected = false;
					// The first tick within one second after nextCheckTime only shows the
					// searching state. The check itself happens on a later tick, so the message is
					// on screen before a possibly slow connect.
					if ( (date - nextCheckTime) < 1000 ) {
						statusText.setText("Searching for network");
						searching = true;
					} else {
						lastCheckTime = date;
						try {
							// The relay is created lazily with port -1, which lets the platform
							// choose the port. A SecurityException from opening it is reported as
							// an access-denied error.
							if ( relay == null ) {
								try {
									relay = new LoopbackRelay(-1);
								} catch ( SecurityException e ) {
									throw new Exception("Network access denied");
								}
							}
							connectToRelay(date);
							// In the two repeating modes a success schedules the next check
							// through the backoff; other modes stop after a success. After a state
							// change connectToRelay has reset the index to 0, so this step gives 5
							// s, then 15 s, then 30 s on following checks.
							final String value = modeNames[getSetting(0)];
							if ( value == "When OK & Lost" ) {
								advanceBackoff(false);
							} else if ( value == "Repeat Alert" ) {
								advanceBackoff(false);
							} else {
								setDetecting(false);
                                nextCheckTime = Long.MAX_VALUE;
							}
						} catch ( Exception e ) {
							// connectToRelay throws when no connection was made, so a failed check
							// lands here too. The error is shown and the next check is backed off,
							// while detection stays on.
							lastError = e;
							advanceBackoff(false);
						} finally {
							searching = false;
						}
					}
				}
                updateRequired = true;
            }
		}
		super.onTick(currentMillis);
		if ( updateRequired ) {
			updateStatus();
            lastRunTime = date;
		}
	}

	/**
	 * Opens a client socket to the relay's own address and port; reaching connected = true means
	 * the open succeeded. The socket is closed in finally either way, and any exception only
	 * leaves connected false.
	 */
	private void connectToRelay(final long currentTime) throws Exception {
		boolean connected = false;
		try {
			if ( relay != null ) {
				if ( socket == null ) {
					final String host = relay.getAddress();
					final int port = relay.getPort();
					final String url = "socket://" + host + ":" + port;
					socket = (SocketConnection)Connector.open(url);
				}
				connected = true;
			}
		} catch ( Exception e ) {
		} finally {
			closeConnections();
		}
		// Alert 1 means network OK and 2 means lost. A change from a known state resets the
		// backoff; a change from the unknown state 0 alerts without the reset. With no change,
		// Repeat Alert re-alerts once 60 s have passed since the last alert.
		int alertType = -1;
		if ( connected && state != 1 ) {
			alertType = 1;
			if ( state != 0 ) // skip switch on initial check
				advanceBackoff(true);
		} else
		if ( !connected && state != -1 ) {
			alertType = 2;
			if ( state != 0 ) // skip switch on initial check
				advanceBackoff(true);
		} else {
			if ( currentTime >= lastNotifiedTime + 60000 ) {
				final String mode = modeNames[getSetting(0)];
				if ( mode == "Repeat Alert" )
					alertType = connected ? 1 : 2;
				else
					alertType = -1;
			}
		}
		// State is set before alerting so the icon reflects the result. Flash setting 0 means On.
		setConnectionState(connected ? 1 : -1);
		if ( alertType != -1 ) {
			if ( getSetting(5) == 0 )
				Display.getDisplay(this).flashBacklight(5000);
			alertUser(alertType);
			lastNotifiedTime = currentTime;
		}
		final StringBuffer buffer = new StringBuffer(connected ? "Network OK" : "No Network");
		final String errorMsg = null;
		// Thrown so that onTick records the failure and backs off.
		if ( !connected )
			throw new Exception("Network unavailable");
	}

	/**
	 * Example: with detection off and the last check 125,000 ms ago, 125000 / 60000 = 2 gives "2
	 * minutes since last check". Before any check the text is empty. The leading newline puts the
	 * text below the status line.
	 */
	private String statusMessage() {
		String text = "";
        if ( !detecting ) {
        	final long date = System.currentTimeMillis();
            long minutes = 0;
            if ( lastCheckTime > 0 ) {
                minutes = (date - lastCheckTime) / 60000;
                if ( minutes < 1 ) {
                    text = "Detection off";
                } else {
                    text = minutes + " minute" + (minutes==1?"":"s") + " since last check";
                }
            }
        } else {
    		text = "Detection on";
    	}
		return '\n' + text;
	}

	/**
	 * Vibrate setting 0 means On. An OK alert plays the sound three times with 200 ms pauses; a
	 * lost alert plays it once. Volume maps the gauge range 0 to 5 onto 0 to 100 in steps of 20.
	 */
	private void alertUser(final int alertType) {
		if ( getSetting(4) == 0 )
			Display.getDisplay(this).vibrate(1000);
	    final int count = (alertType == 1) ? 3 : 1;
	    final byte volume = (byte)(20*getSetting(3));
	    // the sound setting index matches the alert type
	    final int index = getSetting(alertType);
        // stopRequested is checked after each pause so Stop can cut the sequence short, and it is
        // cleared when the sequence ends.
        for ( int n=0; n<count; n++ ) {
        	if ( n > 0 ) {
        		try { menu.pause(null,200); if ( stopRequested ) break; } catch ( Exception e ) { }
        	}
        	boolean played;
        	// play sound chosen by user..
    		Sound sound = (Sound)sounds.elementAt(index);
			played = playAlert(sound,volume,2000);
    		if ( !played ) {
    			// fall back to operating system sound for alert as a last resort
    			playAlert(AlertType.ALARM,volume,2000);
    		}
        }
        stopRequested = false;
	}

	/**
	 * Redraws the icon only when the state actually changes.
	 */
	private void setConnectionState(final int stateNew) {
		if ( stateNew != state ) {
			state = stateNew;
			refreshIcon();
		}
	}
    
    /**
     * Composes the status icon once: a two-pixel bevelled border around the source image, with
     * cell 0 drawn as it is and cells 1 and 2 drawn lightened, cached under key -1. The
     * full-colour cells 1 and 2 are cached under their own indexes for refreshIcon. Any failure,
     * such as a missing image, leaves nothing cached, and refreshIcon then only sets alt text.
     */
    private void buildIcons() {
        if ( getCachedImage(new Byte((byte)-1)) != null )
            return;
    	try {
    		final Image source = Image.createImage("/images/net.png");
            final int width = source.getWidth();
            final int height = source.getHeight();
            final int inset = 2;
            final Image dest = Image.createImage(width + 2*inset,height + 2*inset);
    		final Graphics g = dest.getGraphics();
    		final Display display = Display.getDisplay(this);
    		// background
    		g.setColor(display.getColor(Display.COLOR_BACKGROUND));
    		// Each pass draws one bevel rectangle one pixel further in, so the inset passes fill
    		// the border.
    		for ( int n=0; n<inset; n++ )
				drawBevel(g,n,n,width+2*inset-1-n*2,height+2*inset-1-2*n,false);
	        g.translate(inset,inset);
            // create and buffer rgb image cells
            for ( byte type=0; type<iconRegions.length; type++ ) {
                final byte[] region = iconRegions[type];
                final Byte key = new Byte(type);
            	final int x = region[0];
            	final int y = region[1];
            	final int w = region[2];
            	final int h = region[3];
            	final int[] rgb = new int[w*h];
            	source.getRGB(rgb,0,w,x,y,w,h);
                Image cellImage = Image.createRGBImage(rgb,w,h,true);
                if ( type != 0 ) {
                	cacheImage(key,cellImage);
                	// greyed image for the background
                	for ( int n=0; n<rgb.length; n++ )
                		rgb[n] |= 0xCCCCCC;
                    cellImage = Image.createRGBImage(rgb,w,h,true);
                }
            	g.drawImage(cellImage,x,y,Graphics.TOP|Graphics.LEFT);
            }
            cacheImage(new Byte(((byte)-1)),dest);
    	} catch ( Exception e ) {
    	}
    }

	/**
	 * Colours are ORed with the current colour, so channels only rise: the 0xC0C0C0 edges come out
	 * lighter than the 0x404040 ones. With enabled false, the top and left edges are the lighter
	 * ones.
	 */
	private static void drawBevel(final Graphics g, final int x, final int y, final int w, final int h, final boolean enabled) {
		final int prevColor = g.getColor();
		g.setColor(prevColor | (enabled ? 0x404040 : 0xC0C0C0));
		g.drawLine(x,y,x+w,y);
		g.drawLine(x,y,x,y+h);
		g.setColor(prevColor | (enabled ?  0xC0C0C0 : 0x404040));
		g.drawLine(x+w,y,x+w,y+h);
		g.drawLine(x,y+h,x+w,y+h);
	}

	/**
	 * Overlays the full-colour cells on a copy of the composed image: cell 2 when connected and
	 * cell 1 while detecting. Translating by the same 2-pixel inset lines them up with the greyed
	 * copies.
	 */
	private void refreshIcon() {
		if ( statusIcon == null ) return;
        statusIcon.setAltText(state==1 ? "OK" : "Unavailable");
        final Image source = getCachedImage(new Byte((byte)-1));
        if ( source != null ) {
            final Image dest = Image.createImage(source.getWidth(),source.getHeight());
            Graphics g = dest.getGraphics();
            final int inset = 2;
            g.drawImage(source,0,0,Graphics.LEFT|Graphics.TOP);
            g.translate(inset,inset);
            if ( state == 1 )
                drawIconFrame(g,(byte)2);
            if ( detecting )
                drawIconFrame(g,(byte)1);
            statusIcon.setImage(dest);
        }
	}
    
    private static void drawIconFrame(final Graphics g, final byte type) {
        final byte[] region = iconRegions[type];
        final Byte key = new Byte(type);
        final int x = region[0];
        final int y = region[1];
        g.drawImage(getCachedImage(key),x,y,Graphics.TOP|Graphics.LEFT);
    }

	/**
	 * reset sets index 0, which means no delay. Otherwise the index advances and stops at the last
	 * entry. Example: from index 1 a failure moves to 2, so the next check is 15 s away.
	 */
	private void advanceBackoff(final boolean reset) {
		if ( reset ) backoffIndex = 0;
		else if ( backoffIndex < backoffSeconds.length - 1 )
			backoffIndex++;
		nextCheckTime = System.currentTimeMillis() + backoffSeconds[backoffIndex] * 1000;
	}

	/**
	 * A changed mode is applied at once, restarting detection if needed and scheduling a check
	 * now. A changed sound previews that alert. A change to volume or vibrate previews the OK
	 * alert unless a sound change already chose one, and a later sound item overrides an earlier
	 * one. The preview plays after all settings are stored, so it uses the new values.
	 */
	public final void applyItems(final SettingControl[] items) {
		int playAlert = -1;
		for ( int i=0; i<items.length; i++ ) {
			final SettingControl set = items[i];
			final int newValue = set.getCurrentValue();
			if ( newValue != Integer.MIN_VALUE ) {
				if ( set == alertModeItem ) {
					// Stored first, because startIfNeeded reads the mode back through getSetting.
					setSetting(set.index,newValue);
					startIfNeeded();
                    nextCheckTime = System.currentTimeMillis();
				} else
				if ( set == networkOkItem ) {
					playAlert = 1;
		    	} else
				if ( set == networkLostItem ) {
					playAlert = 2;
		    	} else
				if ( set == volumeItem || set == vibrateItem ) {
					if ( playAlert < 0 )
						playAlert = 1;
				}
				setSetting(set.index,newValue);
			}
		}
		if ( playAlert >= 0 )
			alertUser(playAlert);
	}
}
