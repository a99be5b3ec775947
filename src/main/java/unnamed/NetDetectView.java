/*
 * Watches for network access and alerts the user when it appears or is lost, keeping its options
 * as bytes read and written through getByte and setByte. processState, driven by ticks, runs a
 * check once nextCheckTime has passed. Local mode opens a socket to its own SocketServer listener,
 * while remote mode reads one reply character over HTTP. checkNetwork turns the result into a
 * status, an icon, and a sound, vibration or backlight flash, and the alert mode then decides
 * whether checking goes on, with scheduleRetry choosing the next due time from retryDelays.
 * Unlicensed use is limited to alternate hours and to three separate days recorded in
 * persistentData.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import app.ItemBinding;
import app.ItemSpec;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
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

//-----------------------------------------------------------------------------
// VIEW CLASS
// NetDetectView
//-----------------------------------------------------------------------------
public final class NetDetectView extends RecordSettings implements SettingsLabels
{
	public final String getSeed() { return CLASS_NAME; }
	public final String getUserId() { return APP_ID; }
	
	//---------------------------------------------------------------------------
	// STATIC FIELDS
	//---------------------------------------------------------------------------

	private static final String CLASS_NAME = "uk.co.zenleza.midp.net.NetDetect";
	private static final String APP_ID = "YOUR_APP_ID";

	/**
	 * Regions of net.png as x, y, width, height. Region 0 is always drawn as the background, while
	 * region 1 is overlaid while detecting and region 2 while the network is OK.
	 */
	private static final byte[][] iconRegions = new byte[3][];

	/**
	 * addCommands offers only one of these two at a time, chosen by whether detection is running.
	 */
	private static final Command
		checkCommand = new Command("Check", "Check now", LicenceManager.platformType, 1),
		stopCommand = new Command("Stop", LicenceManager.platformType, 1);

	/**
	 * The index of the chosen entry is stored at key 0. Other methods compare entries with ==
	 * against the same literals, which holds because both are interned constants, so renaming an
	 * entry means changing those comparisons too.
	 */
	private static String[] alertModes =
		{
		"On Command",
		"When OK",
		"When OK & Lost",
		"Repeat Alert"
		};

	/**
	 * Keys 1 and 2 store positions in this list, and soundNames holds the labels in the same
	 * order.
	 */
	private static SoundList sounds;

	private static String[] soundNames;

	/**
	 * The stored index plus one becomes detectMode, so Local gives bit 1, Remote gives bit 2 and
	 * Either gives both bits.
	 */
	private static String[] detectionTypes =
		{
		"Local",
		"Remote",
		"Either",
		};

	/**
	 * updateRetryDelay parses the chosen entry into seconds, for example "3m" into 180.
	 */
	private static String[] retryTimes =
		{
		"30s",
		"1m",
		"3m",
		"10m",
		"30m",
		"60m",
		};

	private static ItemBinding[] settingItems;

	private static ItemBinding alertModeItem;
	private static ItemBinding networkOkSoundItem;
	private static ItemBinding networkLostSoundItem;
	private static ItemBinding volumeItem;
	private static ItemBinding vibrateItem;
	private static ItemBinding flashItem;
	private static ItemBinding detectionTypeItem;
	private static ItemBinding retryTimeItem;

	//---------------------------------------------------------------------------
	// INSTANCE FIELDS
	//---------------------------------------------------------------------------

	public byte[] persistentData; // trial usage days, three 4-byte entries

	/**
	 * These are bit flags. A failed listener clears bit 1, and a 'D' reply from the server clears
	 * bit 2.
	 */
	private int detectMode; // 0 = idle, 1 = local, 2 = remote, 3 = both
	/**
	 * The starting value of -1 matches no setting, so the first check always rebuilds detectMode.
	 */
	private int lastMode = -1;
	
	private int status = 0; // -1 = unavailable, 0 = unknown, 1 = available
	private SocketServer listener;
	/**
	 * Holds the remote URL string while remote checking is in use. stopListener sets it back to
	 * null.
	 */
	private Object serverUrl;
	/**
	 * The connection and streams are kept as fields so that closeConnections can release them,
	 * both after every check and from stopEngine.
	 */
	private Connection connection = null;
	private OutputStream outputStream = null;
	private InputStream inputStream = null;
	private boolean searching = false;

	private ImageItem statusIcon;
	private Form form;
	private StringItem statusItem, detailItem;

	/**
	 * Delays in seconds. Because the table is static, the last slot rewritten by updateRetryDelay
	 * is shared by every instance.
	 */
	private static int[] retryDelays =
		{
		0,
		5,
		15,
		30,	// replaced by the retry time setting
		};

	private long lastCheckTime = 0;
	private long nextCheckTime = 0;
	/**
	 * Starting at the last slot means the first retry without a restart waits the full retry time.
	 */
	private int retryIndex = retryDelays.length - 1;

	private boolean stopRequested = false;

	private Exception lastError;
	private long lastRepeatAlert;
	private long lastStatusUpdate;

	/**
	 * Set again on every setDetecting(true), including each Check command, so the twenty-hour
	 * limit counts from the latest start.
	 */
	private long detectionStart; // time of start of detection
	private boolean detecting = false;

	//---------------------------------------------------------------------------
	// STATIC INITIALISER
	//---------------------------------------------------------------------------

	static
	{
		// The three regions are each 30 by 60 and sit side by side at x 0, 30 and 60. Image.getRGB
		// throws if a region falls outside the image, which leaves the icons uncached.
		iconRegions[0] = new byte[] { 0, 0, 30, 60 }; // base
		iconRegions[1] = new byte[] { 30, 0, 30, 60 }; // tx
		iconRegions[2] = new byte[] { 60, 0, 30, 60 }; // signal

		new Command("Simulate on/off", Command.SCREEN, 1);
	}

	//---------------------------------------------------------------------------
	// CONSTRUCTORS
	//---------------------------------------------------------------------------

	public NetDetectView(DisplayHost context)
	{
		super(context);

		// initSounds must run first, because the two sound choice groups in initSettingItems take
		// their labels from soundNames.
		initSounds();
		initSettingItems();

		// labels alternates names and help texts, so each step of two pairs a name with the entry
		// after it.
		for (int i = 0; i < labels.length; i += 2)
			ui.setHelp(labels[i], labels[i + 1]);

		// statusIcon only comes into being here, and updateStatusIcon does nothing until then.
		createForm();
	}

	/**
	 * Called only when remote checking is in use; processState keeps the result in serverUrl until
	 * stopListener clears it.
	 */
	private String buildServerUrl()
		{
		return "http://" +
				LicenceManager.getServerHost() +
				"/servlet/nd";
		}

	//---------------------------------------------------------------------------
	// INSTANCE METHODS
	//---------------------------------------------------------------------------

	public final void onSetup()
	{
		showSetupForm(settingItems);
	}

	/**
	 * Saved sound settings hold positions in this list as it stands after removeDisabled, so
	 * reordering or inserting sounds changes which sound a stored setting plays.
	 */
	private void initSounds()
		{
		sounds = new SoundList();

		int note1 = 74825;
		int note2 = 84114;
		int note3 = 102692;

		int fallingNote1 = 65609;
		int fallingNote2 = 65682;
		int fallingNote3 = 65828;
		int fallingNote4 = 74752;
		int fallingNote5 = 83968;
		int fallingNote6 = 102400;

		sounds.addElement(new MidiSequencePlayer(
			"chord",
			new int[][]
				{
					{ 96, note1, 0, 57 },
					{ 96, note2, 0, 53 },
					{ 96, note2, 0, 63 },
					{ 192, 0x07, 0, 0 },
				}));

		sounds.addElement(new MidiSequencePlayer(
			"falling",
			new int[][]
				{
					{ 96, fallingNote1, 69, 63 },
					{ 48, fallingNote2, 69, 62 },
					{ 32, fallingNote3, 69, 61 },
					{ 96, fallingNote4, 69, 60 },
					{ 64, fallingNote5, 69, 52 },
					{ 192, fallingNote6, 69, 49 },

					{ 384, 0x07, 0, 0 },
				}));

		sounds.addElement(new AlertSoundTask("alarm", AlertType.ALARM, super.midlet));
		sounds.addElement(new AlertSoundTask("warning", AlertType.WARNING, super.midlet));

		sounds.addElement(new ToneAlert("high tone", 88, 200));
		sounds.addElement(new ToneAlert("low tone", 64, 200));
		sounds.addElement(new MidiSequencePlayer("conga", 96, 0x09, 0, 63));
		sounds.addElement(new MidiSequencePlayer("whistle", 96, 0x09, 0, 71));
		sounds.addElement(new MidiSequencePlayer(
			"octaves",
			new int[][]
				{
					{ 96, note1, 0, 53 },
					{ 96, note2, 0, 65 },
					{ 192, note3, 0, 77 },
					{ 192, 0x07, 0, 0 },
				}));
		sounds.addElement(new MidiSequencePlayer(
			"fanfare",
			new int[][]
				{
					{ 96, note1, 61, 61 },
					{ 96, note2, 61, 65 },
					{ 96, note3, 61, 68 },
					{ 192, 0x07, 0, 0 },
				}));

		// Disabled sounds are removed before the names are taken, so each name index still matches
		// a list index.
		sounds.removeDisabled();
		soundNames = sounds.getNames();
		}

	/**
	 * Keys 0..7 are the storage indexes that getByte and setByte use. The order of settingItems
	 * is only the order the items are shown in, so it may differ from the keys.
	 */
	private static void initSettingItems()
	{
		alertModeItem = new ItemBinding(0, 1, 1,
			new ChoiceGroup("Alert Mode", Choice.EXCLUSIVE, alertModes, null));

		networkOkSoundItem = new ItemBinding(1, 1, 0,
			new ChoiceGroup("Network OK Sound", Choice.EXCLUSIVE, soundNames, null));
		networkLostSoundItem = new ItemBinding(2, 1, 1,
			new ChoiceGroup("Network Lost Sound", Choice.EXCLUSIVE, soundNames, null));
		// An interactive gauge from 0 to 5; playAlert multiplies the stored level by 20, giving 0
		// to 100.
		volumeItem = new ItemBinding(3, 1, 5,
			new Gauge("Volume", true, 5, 5));
		// Index 0 means On here and for Flash, which is why playAlert and checkNetwork test these
		// keys against 0.
		vibrateItem = new ItemBinding(4, 1, 0,
			new ChoiceGroup("Vibrate", Choice.EXCLUSIVE, new String[] { "On", "Off" }, null));
		flashItem = new ItemBinding(5, 1, 1,
			new ChoiceGroup("Flash", Choice.EXCLUSIVE, new String[] { "On", "Off" }, null));
		detectionTypeItem = new ItemBinding(6, 1, 0,
			new ChoiceGroup("Detection type", Choice.EXCLUSIVE, detectionTypes, null));
		retryTimeItem = new ItemBinding(7, 1, 0,
			new ChoiceGroup("Retry time", Choice.EXCLUSIVE, retryTimes, null));

		settingItems = new ItemBinding[]
			{
			alertModeItem,
			volumeItem,
			detectionTypeItem,
			retryTimeItem,
			networkOkSoundItem,
			networkLostSoundItem,
			vibrateItem,
			flashItem,
			};
	}

	/**
	 * Turning detection off also drops the listener. Turning it on starts the twenty-hour limit
	 * that processState enforces.
	 */
	private void setDetecting(boolean detecting)
	{
		this.detecting = detecting;
		if (!this.detecting)
			stopListener();
		else
			{
			detectionStart = System.currentTimeMillis();
			}

		// The icon carries a badge while detecting, so it is redrawn on every change.
		updateStatusIcon();
	}

	public final Displayable createForm()
	{
		// The form is built only once, and later calls return the same form.
		if (form == null)
			{
			form = new Form(getAppName());

			statusItem = new StringItem("Status", "");
			statusItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER);
			form.append(statusItem);

			statusIcon = new ImageItem(null, null, ImageItem.LAYOUT_NEWLINE_BEFORE | ImageItem.LAYOUT_CENTER, "");
			form.append(statusIcon);
			form.getWidth();
			// Caches the icon images before anything can ask updateStatusIcon to draw them.
			loadStatusIcons();

			detailItem = new StringItem(null, getDetailText());
			detailItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_CENTER);
			form.append(detailItem);
			}

		return form;
	}

	public final void startApp(boolean showing)
		{
		super.startApp(showing);

		// With the status unknown, the first check after a start plays an OK or Lost alert
		// whatever the earlier status was, but it does not restart the retry sequence.
		setStatus(0); // unknown
		startIfNeeded();
		updateRetryDelay();

		// processState also waits until a check is a second past due, so the first check runs
		// roughly three seconds after the start.
		nextCheckTime = System.currentTimeMillis() + 2000;
		}

	public final void showMenu()
	{
		super.showMenu();

		String statusText;
		// An error takes priority over searching, and searching over the last result. An error
		// with a null or empty message shows its toString text instead.
		if (lastError != null)
			{
			String error = lastError.getMessage();
			if (error == null || error.length() == 0)
				error = lastError.toString();
			statusText = error;
			}
		else if (searching)
			statusText = "Searching for network";
		else
			statusText = lastCheckTime == 0 ?
					"not yet checked" :
					status == 1 ? "Network OK" : "No Network";

		statusItem.setText(statusText);
		detailItem.setText(getDetailText());
	}

	private void startIfNeeded()
	{
		String alertMode = alertModes[getByte(0)];
		if (alertMode != "On Command")
			setDetecting(true);
	}

	/**
	 * Example: "10m" does not end in s but ends in m, so the factor is 60 and the delay is 600
	 * seconds. Any parse failure leaves 30.
	 */
	private void updateRetryDelay()
	{
		String retryTime = retryTimes[getByte(7)];

		String s = retryTime.toLowerCase().trim();
		int factor = 1;
		int time = 30;
		try {
			if (!s.endsWith("s"))
				if (s.endsWith("m"))
					factor = 60;
				else if (s.endsWith("h"))
					factor = 60 * 60;

			time = Integer.parseInt(s.substring(0, s.length() - 1)) * factor;
		} catch (Exception ignore) {}
		retryDelays[retryDelays.length - 1] = time;
	}

	public final int getRetryDays() { return 7; }

	public final boolean stopEngine(boolean unconditional)
	{
		// The listener and connections are released before the superclass decides whether the
		// engine stops.
		stopListener();
		closeConnections();
		return super.stopEngine(unconditional);
	}

	private void stopListener()
	{
		if (listener != null)
			{
			listener.stop();
			listener = null;
			}
		serverUrl = null;
	}

	/**
	 * Each close failure is ignored, so the later closes still run.
	 */
	private void closeConnections()
		{
		if (inputStream != null)
			{
			try { inputStream.close(); } catch (Exception ignore) {}
			}
		if (outputStream != null)
			{
			try { outputStream.close(); } catch (Exception ignore) {}
			}
		if (connection != null)
			{
			try { connection.close(); } catch (Exception ignore) {}
			}
		connection = null;
		}

	public final void onReset()
	{
		super.onReset();

		// Settings start from a fresh array and every binding gets its default value. Trial day
		// records are kept, and only a null persistentData is replaced.
		settingsData = new byte[100];
		for (int i = 0; i < settingItems.length; i++)
			{
			ItemBinding item = settingItems[i];
			setValue(item.offset, item.size, item.defaultValue);
			}

		if (persistentData == null)
			initPersistentData();
	}

	private void initPersistentData()
		{
		// Three 4-byte day numbers. processState treats a zero entry as a free slot.
		persistentData = new byte[12];
		}

	public final void onLoad() throws Exception
		{
		super.onLoad();

		// Record index 2 must match the one onSave writes.
		persistentData = readRecord(recordName, 2);

		if (persistentData == null)
			initPersistentData();
		}

	public final void onSave() throws Exception
		{
		super.onSave();

		writeRecord(recordName, 2, persistentData);
		}

	public final void addCommands(Vector commands)
	{
		if (detecting)
			commands.addElement(stopCommand);
		else
			commands.addElement(checkCommand);
		commands.addElement(LicenceManager.setupCommand);

		super.addCommands(commands);
	}

	public final String handleCommand(ItemSpec spec)
		{
		String title = spec.hint;
		String text = null;

		// Check turns detection on, sets the status to unknown and makes a check due at once. Both
		// commands return null, and other commands return the superclass text.
		if (title == "Check")
			{
			setDetecting(true);
			showMenu();
			setStatus(0);
			nextCheckTime = System.currentTimeMillis();
			}
		else if (title == "Stop")
			{
			// Long.MAX_VALUE keeps processState from ever reaching a due check until Check or a settings
			// change resets it. stopRequested cuts short an alert sequence that is playing.
			nextCheckTime = Long.MAX_VALUE;
			stopRequested = true;
			setDetecting(false);
			showMenu();
			}
		else
			text = super.handleCommand(spec);

		return text;
		}

	public final void processState(long tickTime)
	{
		final long time = System.currentTimeMillis();
		boolean updateStatus = false;

		// When destroyed or expired no check runs, but the superclass tick below still does.
		if (!isDestroyed() && !isExpired())
		{
		if (state == 1)
			{
			// Without a check, the status display is still refreshed at most once a minute.
			if (time > lastStatusUpdate + 60000) // every minute
				updateStatus = true;

			if (detecting && time > nextCheckTime)
				{
				if (isLicensed())
					;
				else
					{
					// Minutes, days and hours are counted from the epoch. A check is allowed only
					// when the day and hour parities match. Example: on an even day at 15:20 the
					// hour is odd, so the check is refused, detection stops and the message says
					// 40 mins.
					long now = time / 60000;
					int days = (int)((now / 60) / 24);
					int hours = ((int)(now / 60)) % 24;

					if ((days % 2) != (hours % 2))
						{
						long minutes = now % 60;
						long next = 60 - minutes;
						postMessage("Information", getAppName() +
								" is restricted to work during alternate hours " +
								"only during the trial period. Please try again " +
								"in " + next + " mins.");
						setDetecting(false);
						showMenu();
						// The superclass tick still runs before the early return, and showMenu has
						// already refreshed the display.
						super.processState(tickTime);
						return;
						}

					// Whole days since the epoch, at 86,400,000 ms per day.
					days = (int)(time / 86400000);

					// A zero slot claims today and posts the trial message, while a slot already
					// holding today is reused. When all three slots hold other days, index stays
					// -1.
					int index = -1; // free
					for (int i = 0; i < 3; i++)
						{
						int ix = i * 4;
						int d = (int)LicenceManager.readLong(persistentData, ix, 4);
						if (d == 0)
							{
							LicenceManager.writeLong(days, persistentData, ix, 4);

							postMessage("Information", getAppName() +
									" is restricted for use on " + 3 +
									" separate days during the trial period.");

							index = i;
							break;
							}
						else if (d == days)
							{
							index = i;
							break;
							}
						}

					// Later ticks skip the state-1 branch, but this tick goes on with its check.
					if (index == -1)
						state = 7;
					}

				// 60 * 60 * 1000 * 20 is 72,000,000 ms, which still fits in int arithmetic.
				if (detectionStart > 0 &&
						time > detectionStart + 60 * 60 * 1000 * 20) // twenty hours
					{
					setDetecting(false);
					lastError = new Exception("Maximum detection time exceeded");
					updateStatus = true;
					}
				else
					{
					lastError = null;
					statusItem.setText("Searching for network");

					// For the first second past due, only the searching text is shown, and the
					// check itself waits for a later tick.
					if (time - nextCheckTime < 1000)
						searching = true;
					else
						{
						lastCheckTime = time;

						try{
							// The detection type is read on every check, and a change drops the
							// listener and connection before detectMode is rebuilt.
							int newMode = getByte(6);
							if (newMode != lastMode)
								{
								stopListener();
								closeConnections();

								detectMode = newMode + 1;
								}

							try {
								if ((detectMode & 1) > 0)
									if (listener == null)
										{
										try {
											// A listener made with argument -1 is discarded if it
											// reports port 0, and then ports 47500 to 47503 are
											// tried in turn. If all four fail, the last cause is
											// thrown.
											listener = new SocketServer(-1);
										} catch (Exception ignore) {}

										if (listener != null)
											if (listener.getPort() == 0)
												{
												listener.stop();
												listener = null;
												}

										if (listener == null)
											{
											int port = 47500;
											int tries = 4;
											Exception lastCause = null;

											// fall back to fixed ports
											for (int i = 0; i < tries; i++)
												try {
													listener = new SocketServer(port + i);
													lastCause = null;
													break;
												} catch (Exception e) { lastCause = e; }

											if (listener == null)
												throw lastCause;
											}
										}
							} catch (Exception e) { detectMode ^= 1; } // turn off local feature

							if (listener == null &&
									(detectMode & 2) > 0) // remote
								if (serverUrl == null)
									serverUrl = buildServerUrl();

							// This exception skips the lastMode update, so lastMode is recorded
							// only after a usable method exists.
							if (listener != null || serverUrl != null)
								;
							else
								throw new Exception("Network access denied");

							lastMode = newMode;

							// checkNetwork throws when the network is unavailable, so the code
							// below runs only after a successful check. On Command and When OK
							// stop there, while the other two modes keep checking.
							checkNetwork(time);

							String alertMode = alertModes[getByte(0)];
							if (alertMode == "When OK & Lost")
								scheduleRetry(false);
							else if (alertMode == "Repeat Alert")
								scheduleRetry(false);
							else
								{
								setDetecting(false);
								nextCheckTime = Long.MAX_VALUE;
								}
						} catch (Exception e)
							{
							lastError = e;

							// error
							String alertMode = alertModes[getByte(0)];
							// After a failure only On Command stops. The other modes retry, so
							// When OK keeps checking until the network is found.
							if (alertMode == "On Command")
								{
								setDetecting(false);
								nextCheckTime = Long.MAX_VALUE;
								}
							else
								scheduleRetry(false);
							}
						finally
							{
							// The searching flag is cleared whatever the outcome.
							searching = false;
							}
						}

					updateStatus = true;
					}
				}
			}

	    }

		super.processState(tickTime);

		// The display is refreshed after the superclass tick, and the time is recorded to space
		// the next minute-based refresh.
		if (updateStatus)
			{
			showMenu();
			lastStatusUpdate = time;
			}
	}

	/**
	 * A connection failure (IOException) inside the try block leaves available false; the remote
	 * answer's own exceptions ("Service unavailable", an unexpected reply) pass to processState,
	 * which records them as lastError. Otherwise a failed check ends by throwing "Network
	 * unavailable" so that processState records it as lastError.
	 */
	private void checkNetwork(long time) throws Exception
		{
		boolean available = false;

		try {
		// Local mode counts as available once a socket to the listener's own host and port opens.
		// The finally block closes it, so each check opens a new one.
		if (listener != null)
			{
			if (connection == null)
				{
				String host = listener.getAddress();
				int port = listener.getPort();

				String url = "socket://" + host + ":" + port;
				connection = (SocketConnection)Connector.open(url);
				}
			available = true;
			}
		else if (serverUrl != null)
			{
			// Only the first character of the reply counts. 'D' also sets the stored detection
			// type to 0 (Local), and its exception, like the unexpected-reply one, escapes to
			// processState.
			HttpConnection connection = HttpSupport.openConnection((String)serverUrl, null);
			inputStream = HttpSupport.openInputStreamChecked((HttpConnection)(this.connection = connection));

			int response = (new InputStreamReader(inputStream)).read();
			if (response == 'D')
				{
				detectMode ^= 2; // turn off remote feature
				setByte(6, 0);
				throw new Exception("Service unavailable");
				}
			else if (response == 'Y')
				available = true;
			else
				throw new Exception("Unexpected reponse " + response);
			}

		} catch (IOException e)
			{
			} finally
			{
			// Runs after every outcome, including a caught IOException, which leaves available
			// false.
			closeConnections();
			}

		// Example: the status was -1 and the network is now available, so alert 1 plays and the
		// retry sequence restarts. Without a change, Repeat Alert repeats the current alert at
		// most once a minute.
		int alert = -1; // -1 = no alert, 1 = OK alert, 2 = not OK alert
		if (available && status != 1)
			{
			alert = 1;
			if (status != 0)
				scheduleRetry(true);
			}
		else if(!available && status != -1)
			{
			alert = 2;
			if (status != 0)
				scheduleRetry(true);
			}
		else if (time >= lastRepeatAlert + 60000)
			if (alertModes[getByte(0)] == "Repeat Alert")
				alert = available ? 1 : 2;

		setStatus(available ? 1 : -1);

		if (alert != -1)
			{
			// Key 5 at 0 means Flash On, and the backlight flashes for 5000 ms.
			if (getByte(5) == 0) // flash
				ui.getDisplay().flashBacklight(5000);

			playAlert(alert);

			lastRepeatAlert = time;
			}

		new StringBuffer(available ? "Network OK" : "No Network");

		if (!available)
			throw new Exception("Network unavailable");
		}

	private String getDetailText()
	{
		String status = "";
		// While detection is off, the text reads Detection off in the first minute after a check
		// and then "N minutes since last check", for example 1 minute or 5 minutes. It stays empty
		// if no check has run.
		if (!detecting)
		{
		long cachedTime = System.currentTimeMillis();
		long elapsed = 0;
		if (lastCheckTime > 0)
			if ((elapsed = (cachedTime - lastCheckTime) / 60000) < 1)
				status = "Detection off";
			else
				status = new StringBuffer()
				.append(elapsed)
				.append(" minute")
				.append(elapsed == 1 ? "" : "s")
				.append(" since last check")
				.toString();
		}
		else
			status = "Detection on";

		return new StringBuffer().append('\n').append(status).toString();
	}

	private void playAlert(int alert)
	{
		stopRequested = false; // a Stop given before this sequence is not for it
		// Key 4 at 0 means Vibrate On.
		if (getByte(4) == 0) // on
			midlet.vibrate();

		// The OK alert plays three times and the Lost alert once.
		int reps = 1;
		if (alert == 1)
			reps = 3;

		byte volume = (byte)(getByte(3) * 20);
		// The alert number doubles as the settings key, so 1 reads the Network OK sound and 2 the
		// Network Lost sound.
		int soundCode = getByte(alert);

		for (int i = 0; i < reps; i++)
			{
			if (i > 0)
				{
				try {
					ui.processCommand(null, 200);
					// Between repetitions, Stop ends the sequence. The flag is cleared before and
					// after the loop.
					if (stopRequested)
						break;
				} catch (Exception ignore) {}
				}

			boolean handled = midlet.playSound(
					sounds.elementAt(soundCode),
					volume, 2000);

			// If the chosen sound is not handled, the system ALARM plays at the same volume.
			if (!handled)
				// error fallback
				midlet.playSound(AlertType.ALARM, volume, 2000);
			}
		stopRequested = false;
	}

	private void setStatus(int status)
	{
		// The icon is redrawn only when the status really changes.
		if (status != this.status)
			{
			this.status = status;
			updateStatusIcon();
			}
	}

	private void loadStatusIcons()
		{
		final Byte background = new Byte((byte)-1);
		// The background is cached last, so finding it means both overlays are cached as well, and
		// any earlier failure leaves nothing to find.
		if (LicenceManager.getImage(background) != null)
			return;

		try {
			Image source = Image.createImage("/images/net.png");

			int width = source.getWidth();
			int height = source.getHeight();

			// include border
			width += 4;
			// The 2-pixel border on each side is why both this method and updateStatusIcon
			// translate by 2 before drawing regions.
			height += 4;

			Image backgroundImage = Image.createImage(width, height);

			Graphics g = backgroundImage.getGraphics();

			final Display display = ui.getDisplay();

			// border
			g.setColor(display.getColor(Display.COLOR_BACKGROUND));
			for (int i = 0; i < 2; i++) drawBorder(g, i, i, width - 1 - 2 * i, height - 1 - 2 * i, false);
			g.translate(2, 2);

			// icons
			for (byte i = 0; i < iconRegions.length; i++)
				{
				// get the current icon region
				final byte[] r = iconRegions[i];

				final Byte key = new Byte(i);
				final int rx = r[0], ry = r[1], rw = r[2], rh = r[3];

				int[] rgb = new int[rw * rh];
				source.getRGB(rgb, 0, rw, rx, ry, rw, rh);

				// create an primary icon image
				Image image = Image.createRGBImage(rgb, rw, rh, true);

				// cache the primary icon images
				if (i != 0)
					{
					// The full-colour overlay is cached for drawStatusBadge, while the background
					// gets a copy lightened by OR with 0xcccccc.
					LicenceManager.cacheImage(key, image);

					// create a secondary icon
					for (int j = 0; j < rgb.length; j++)
						rgb[j] |= 0xcccccc;

					// create secondary icon images
					image = Image.createRGBImage(rgb, rw, rh, true);
					}

				// draw the currect icon region on the temporary image
				g.drawImage(image, rx, ry, Graphics.TOP | Graphics.LEFT);
				}

			// cache the background image
			LicenceManager.cacheImage(background, backgroundImage);
		}
		catch (Exception ignore) {}
	}

	private static void drawBorder(Graphics g, int x, int y, int w, int h, boolean up)
		{
		int colour = g.getColor();

		// With up set, the top and left edges get 0x404040 and the bottom and right 0xc0c0c0;
		// without it the two are swapped. Both are ORed into the current colour.
		g.setColor(colour | (up ? 0x404040 : 0xc0c0c0));
		g.drawLine(x, y, x + w, y);
		g.drawLine(x, y, x, y + h);

		g.setColor(colour | (up ? 0xc0c0c0 : 0x404040));
		g.drawLine(x + w, y, x + w, y + h);
		g.drawLine(x, y + h, x + w, y + h);
		}

	private void updateStatusIcon()
		{
		if (statusIcon == null) // not yet created
			return;

		// Each redraw starts from a copy of the cached background. The OK badge is added when
		// status is 1 and the detecting badge while detecting.
		statusIcon.setAltText(status == 1 ? "OK" : "Unavailable");

		// retrieve the cached icon background
		Image image = LicenceManager.getImage(new Byte((byte)-1));
		if (image != null)
			{
			// create a temporary icon image
			Image icon = Image.createImage(image.getWidth(), image.getHeight());

			Graphics g = icon.getGraphics();

			// draw the cached background on the temporary icon image
			g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);

			g.translate(2, 2);
			if (status == 1) drawStatusBadge(g, (byte)2);
			if (detecting) drawStatusBadge(g, (byte)1);

			// set the temporary icon image
			statusIcon.setImage(icon);
			}
		}

	/**
	 * This relies on loadStatusIcons having cached the key, which holds whenever the background
	 * that updateStatusIcon checks exists.
	 */
	private static void drawStatusBadge(Graphics g, byte key)
	{
		// get the current region
		final byte[] r = iconRegions[key];

		final Byte ik = new Byte(key);
		final int rx = r[0], ry = r[1];

		// retrieve the cached icon from the licence manager
		Image image = LicenceManager.getImage(ik);

		// draw the currect icon region on the temporary image
		g.drawImage(image, rx, ry, Graphics.TOP | Graphics.LEFT);
	}

	private void scheduleRetry(boolean restart)
		{
		// Example after a status change: restart gives slot 0, then processState's
		// scheduleRetry(false) moves to slot 1 for 5 s, later checks wait 15 s, and from then on
		// each waits the retry time.
		if (restart)
			retryIndex = 0;
		else if (retryIndex < retryDelays.length - 1)
			retryIndex++;
		nextCheckTime = System.currentTimeMillis() + 1000 * retryDelays[retryIndex];
		}

	public final void applyValues(ItemBinding[] items)
	{
		// alert to play once all changes are stored, -1 for none
		int alert = -1;

		// store the new settings (array)
		for (int i = 0; i < items.length; i++)
			{
			ItemBinding vi = items[i];

			// get the current value
			final Object changed = vi.getChangedValue();
			// null means the item is unchanged, and Integer.MIN_VALUE marks it as skipped.
			final int newValue = changed == null ? Integer.MIN_VALUE : ((Integer)changed).intValue();
			if (newValue != Integer.MIN_VALUE)
				{
				if (vi == alertModeItem)
					{
					// Stored first, because startIfNeeded reads the mode back through getByte.
					setByte(vi.offset, newValue);

					startIfNeeded();
					nextCheckTime = System.currentTimeMillis();
					}
				else if (vi == networkOkSoundItem)
					alert = 1;
				else if (vi == networkLostSoundItem)
					alert = 2;
				else if ((vi == volumeItem || vi == vibrateItem) && alert < 0)
					alert = 1;
				else if (vi == retryTimeItem)
					{
					// Stored first, because updateRetryDelay reads the setting back through
					// getByte.
					setByte(vi.offset, newValue);

					updateRetryDelay();
					}
				// Every changed value is stored here, so the mode and retry time end up written
				// twice.
				setByte(vi.offset, newValue);
				}
			}
		// The preview plays only after all values are stored, so it uses the new volume, vibrate
		// setting and sound.
		if (alert >= 0)
			playAlert(alert);
	}
}
