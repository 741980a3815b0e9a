/*
 * Runs the client's user interface on one canvas keyed by two integers: screenId picks the base
 * screen (roster, chat, form, page, camera, file or emoticon picker) and state picks a ListMenu
 * overlay, with 0 meaning none. paint draws the screen, then the overlay, then the soft keys for
 * that pair. keyPressed and commandAction change the pair, with actionCode recording what the next
 * Continue or Back should finish. Requests go through a PacketDispatcher built by the UI thread,
 * which also runs camera calibration, cache clearing and title blinking. Settings and recent lists
 * sit in small record stores reached through static helpers.
 */
package bmir.gif3.com.projectgoth.Roshan;

import compat.AlertHelper;
import compat.BaseCanvas;
import compat.RecordStoreHelper;

import bmir.gif3.Attribute;
import bmir.gif3.ChatPanel;
import bmir.gif3.ColorUtil;
import bmir.gif3.ConfigEntry;
import bmir.gif3.ContactListPanel;
import bmir.gif3.FilePicker;
import bmir.gif3.HtmlPageView;
import bmir.gif3.IconPicker;
import bmir.gif3.ItemForm;
import bmir.gif3.ListMenu;
import bmir.gif3.Packet;
import bmir.gif3.PhotoCapture;
import bmir.gif3.Record;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Also the CommandListener for its own soft keys, for every TextBox it opens and for the camera
 * form, and the Runnable behind the UI thread that the constructor starts.
 */
public final class AppState extends BaseCanvas implements Runnable, CommandListener {
	/**
	 * Width and height are read from the canvas once, in the constructor; the centring, fills and
	 * arrows in this class all use these stored values.
	 */
	public static int screenWidth;
	/* The height of this canvas. */
	public static int screenHeight;
	/* The height of the title area at top of screen. */
	public static int titleBarHeight;
	/* The height of the drawable area under the title. */
	public static int contentHeight;

	/* Descr: Queue of pending contact requests */
	public Vector pendingRequests = new Vector();

	/**
	 * The application object used for platformRequest, exitApp and for creating the AlertHelper
	 * that switches displayables.
	 */
	private Main midlet;

	/* Descr: open chat panels */
	public ColorUtil contactList = null;
	/* Descr: roster / contact list panel */
	public ContactListPanel rosterView = null;
	/**
	 * Created when From Camera is chosen; released and nulled when its screen (45) is closed.
	 */
	private PhotoCapture photoCapture = null;
	/**
	 * Created in run()'s loading pass; every request this class sends goes through it, so command
	 * handling relies on loading having finished.
	 */
	private PacketDispatcher dispatcher = null;
	/**
	 * Non-null while a page screen (44, 46 or 48) is open; Close and the page menu's Close Window
	 * null it, and the camera and file screens check it to decide whether to return to the page.
	 */
	private HtmlPageView pageView = null;
	/**
	 * Created by the From Storage choice of the Send Photo menu; nulled when screen 47 is closed.
	 */
	private FilePicker filePicker = null;
	/**
	 * Hosts the camera view; its Capture and Close commands are attached in run(), and it is
	 * emptied each time From Camera is picked.
	 */
	public Form cameraForm = new Form("Camera");

	/**
	 * 1 when emoticons are on; loaded from setting 11 at startup, then flipped and saved by the
	 * Emoticons settings row.
	 */
	public static int emoticonMode = 1;

	/* Descr: current active input form */
	public ItemForm itemForm = null;
	/* Descr: current message / info form */
	public ItemForm messageForm = null;

	/* Descr: icon picker panel */
	private IconPicker iconPicker = null;

	/**
	 * Set from the roster cursor before a group action (rename, delete, a page with gid) whose
	 * result is sent in a later command.
	 */
	public Record selectedGroup;
	/**
	 * Set from the roster cursor before contact actions that finish in a later command: chat,
	 * mail, details update, delete, move to group, add to a chat.
	 */
	public Record selectedContact;

	/* Descr: list of available chat rooms */
	public Vector chatRooms = new Vector();
	/**
	 * Incoming file packets. The newest one is shown, accepted (Ok) or dropped (No), and paint
	 * turns a non-empty queue into the File Received dialog.
	 */
	private Vector packetQueue = new Vector();
	/**
	 * In-memory copies of the Destination Number and Origin Number record stores, newest first;
	 * filled by loadRecentList and rewritten by saveRecentList.
	 */
	private static Vector recentDestinations = new Vector();
	private static Vector recentOrigins = new Vector();
	/**
	 * Counts outstanding acquireRepaintLock calls; repaintPending stays true while the count is
	 * above zero.
	 */
	public int repaintLocks = 0;
	/**
	 * Image progress counters for the page screens; paint leaves the image-loading stage only once
	 * imagesLoaded exceeds imagesTotal.
	 */
	public static int imagesTotal = 0;
	public static int imagesLoaded = 0;
	/**
	 * While true, run() toggles blinkOn and repaints the title band every 750 ms instead of
	 * waiting.
	 */
	public static boolean repaintPending = false;

	/**
	 * True until run() has built menus, commands, panels and the dispatcher; while it holds, paint
	 * only draws the splash and wakes run().
	 */
	private static boolean loading = true;
	/**
	 * Set by the Camera Settings row when no calibration is saved; run() then tests one capture
	 * size per pass.
	 */
	private static boolean calibrating = false;
	/**
	 * Set by Clear Cache; run() does the pruning away from the command thread, then clears it.
	 */
	private static boolean clearCachePending = false;
	/**
	 * Capture size under test, 1 to 8; 9 means finished. Back on the progress dialog forces 9 to
	 * end the run.
	 */
	private static int calibrationStep = 1;
	/* Descr: selected IM type (login context) */
	public int imType = 1;
	/**
	 * Prefilled into the Origin Number field when Make Call opens.
	 */
	public static String defaultOrigin;
	/**
	 * Gates Make Call and Send SMS, which otherwise show an activate-first notice, and makes login
	 * step 1 route to the activation screen 41.
	 */
	public static boolean accountActivated;

	/**
	 * When one of these is false, the Chat choice never offers that IM for a contact, even if the
	 * contact holds an id for it.
	 */
	public static boolean msnEnabled = false;
	public static boolean yahooEnabled = false;
	public static boolean aimEnabled = false;
	public static boolean gtalkEnabled = false;

	/**
	 * Seed the default stored for settings 3, 4, 5 and 7 when first read, decide whether the login
	 * pass opens a setup form for each IM, and enable Remove IM in the sign-in menu.
	 */
	public static boolean msnSignedIn = false;
	public static boolean yahooSignedIn = false;
	public static boolean aimSignedIn = false;
	public static boolean gtalkSignedIn = false;

	/**
	 * Sent with each sign-in packet; the form checkbox labelled Show offline contacts updates it.
	 */
	public static boolean showOfflineContacts = false;
	/**
	 * Room list page: showChatRoomList resets it to 1, and item codes 4 and 5 step it up or down
	 * before the request goes out.
	 */
	public static int chatRoomPage = 1;
	/**
	 * Searched with indexOf in captureSnapshot, so it must be set before calibration runs.
	 */
	public static String platform = null;
	/**
	 * When 1, captureSnapshot gives the video control a fixed display size before starting the
	 * player.
	 */
	public static int cameraDisplayMode = 0;
	/**
	 * Login step 2 shows announcementText in a dialog when announcementType is 1, and otherwise
	 * opens announcementUrl as a page.
	 */
	public static String announcementText = null;
	public static byte announcementType = 1;
	/**
	 * Consumed by the next paint outside text entry: type 1 shows it as an Info dialog, any other
	 * type opens it as a page.
	 */
	public static String pendingLink = null;
	public static byte pendingLinkType = 1;
	public static String pendingNote = null;
	/* Descr: current room search query */
	private String roomQuery;
	/* Descr: login wizard step index */
	public int loginStep = 0;
	/**
	 * When true on a page screen, Select and fire go to the page's focused element instead of a
	 * menu, and the history Back only clears the flag.
	 */
	public static boolean inputLocked = false;
	/**
	 * Returned by the page view's paint; when true the page menu gains a Continue row.
	 */
	private static boolean pageHasMore = false;
	/**
	 * Page load stage, read and advanced by paint: 0 waiting, 1 lines ready to lay out, 2 loading
	 * images, 3 finished, at which point the page view is stopped. Scroll and focus keys only act
	 * above 1.
	 */
	public static int pageLoadState = 0;
	/**
	 * Extra ConfigEntry rows inserted into menus: roomUserItems into a room chat's menu,
	 * chatRoomItems into the room list, and the typeN lists into a private chat's menu by the
	 * panel's kind (1, 4, 5, 6 or 8).
	 */
	public static Vector roomUserItems = new Vector();
	public static Vector chatRoomItems = new Vector();
	public static Vector typeOneItems = new Vector();
	public static Vector typeFourItems = new Vector();
	public static Vector typeSixItems = new Vector();
	public static Vector typeFiveItems = new Vector();
	public static Vector typeEightItems = new Vector();
	public static Vector unusedItems = new Vector();
	/**
	 * Maps an Integer index to an int[] ARGB block: 0 to 41 are 12×12 cells cut lazily from the
	 * emoticon sheet, and 42 holds the background pixels.
	 */
	private static Hashtable emoticonCache = new Hashtable();
	/**
	 * Flipped by run() on each blink pass for the title repaint to read.
	 */
	public boolean blinkOn = false;
	private Thread uiThread;
	/**
	 * The overlay id: 0 means no menu; other values select a ListMenu through getCurrentMenu and
	 * decide the soft keys in paint.
	 */
	private int state = 0;
	/**
	 * Tells Continue, Back and the input-box branch which flow to finish; set by showInputBox,
	 * dialogs and menu handlers. Example: 14 marks the login announcement, so closing it resumes
	 * login at step 3.
	 */
	public static int actionCode = 0;
	/**
	 * Replaced by every showInputBox and by Write; commandAction checks whether it is the current
	 * displayable to tell typed input apart from canvas actions.
	 */
	private TextBox inputBox;
	public AlertHelper display;
	/**
	 * Holds the first answer of a two-step entry, such as the SMS text before the number, or the
	 * mobile number before the display name.
	 */
	public static String lastInput = "";
	/**
	 * Paired with lastInput in the call-back request sent for actionCode 29.
	 */
	public static String secondaryInput = "";
	/**
	 * A flag with several meanings: the share-mobile choice when adding by username, the
	 * add-to-list choice when accepting a request, and a marker that the activate-first notice was
	 * shown, so Continue for actionCode 18 and Remind me later return to the roster instead of
	 * continuing login.
	 */
	private static boolean pendingConfirm = false;
	/**
	 * Share-mobile choice when accepting a contact request, read from the Share Mobile checkbox.
	 */
	private static boolean acceptShareMobile = false;
	/**
	 * The base screen: 10 roster, 6 chat, 44/46/48 page, 45 camera, 47 file picker, 7 emoticon
	 * picker; most other values are forms held in itemForm or messageForm.
	 */
	public static int screenId;
	/* Descr: IM account details packet */
	public Packet imDetails = null;
	/**
	 * Chooses the title of screen 42 and, through that title, whether that screen offers Exit or a
	 * second Back.
	 */
	public static boolean connectionTypeSelected = false;
	/**
	 * Page addresses fetched on demand: while one is null, its menu row sends a setting request
	 * instead of opening a page.
	 */
	public static String scrapbookUrl = null;
	public static String announcementUrl = null;
	public static String accountUrl = null;
	public static String communityUrl = null;
	public static String profileUrl = null;
	public static String photoUrl = null;
	public static String mailUrl = null;
	public static int pendingCount = 0;
	/**
	 * Chooses the Help topic on Make Call (34 rather than 4) and lets setting 15 choose the call
	 * mode when calling.
	 */
	public static boolean callThroughEnabled = false;

	/* Descr: combined emoticon sprite sheet */
	private static Image emoticonSheet = null;
	/* Descr: RGB pixel buffer for one emoticon */
	private static int[] emoticonPixels;
	/* Descr: RMS record store handle */
	private static RecordStore recordStore = null;
	/* Descr: text input buffer */
	private static String chatInput = null;
	/* Descr: temp color for drawing calls */
	private static int savedColor = 0;
	/**
	 * Size of the splash/background image; set by loadBackgroundImage and needed to draw its
	 * cached pixels back.
	 */
	public static int backgroundWidth = 0;
	public static int backgroundHeight = 0;
	/* Descr: currently selected chat panel */
	private static ChatPanel selectedItem = null;
	/* Descr: newly created contact record */
	private static Record newRecord = null;
	/**
	 * Result of activating a focused page element: [0] is the action code, [1] the target and [2]
	 * an app id for navigations.
	 */
	private static String[] responseParts = null;
	/**
	 * The first queued contact request at the moment Allow sends its answer.
	 */
	private static String[] pendingRequest = null;
	/* Descr: RMS enumeration used for record scanning */
	private static RecordEnumeration recordEnum = null;
	/**
	 * Scratch values for the form validation loop in commandAction; all are reset at the start of
	 * every submission and read by the send step that follows.
	 */
	private static boolean formValid = true;
	private static boolean shareMobile = false;
	private static String userName = null;
	private static String password = null;
	private static String mobileNumber = null;
	private static String destinationNumber = null;
	private static String originNumber = null;
	private static String roomName = null;
	private static String mig33Username = null;
	private static String displayName = null;
	private static String msnUsername = null;
	private static String aimUsername = null;
	private static String yahooId = null;
	private static String gtalkUsername = null;
	private static String serverHost = null;
	private static String serverPort = null;
	private static String fieldLabel = null;
	private static String fieldValue = null;
	private static boolean fieldHasValue = false;
	/**
	 * All commands are created in run()'s loading pass and compared by identity, so backCommand
	 * and backToListCommand, both labelled Back, reach different handlers.
	 */
	private Command closeCommand;
	private Command menuCommand;
	private Command writeCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command backToListCommand;
	/* Descr: context "Continue" action */
	private Command continueCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command finishCommand;
	private Command exitCommand;
	/* Descr: command triggered by the fire key */
	private Command defaultCommand;
	private Command unblockCommand;
	private Command captureCommand;
	/* Descr: blank placeholder command */
	private Command emptyCommand;
	/* Descr: accepts a received file */
	private Command okCommand;
	private Command noCommand;
	private Command insertCommand;
	private Command insertEmoticonCommand;
	private Command insertUsernameCommand;

	/**
	 * Built once by buildMenus; handlers rewrite fixed rows by index, such as row 0 of mainMenu
	 * (Chat or Send Mail) and of groupMenu (Expand or Collapse).
	 */
	public ListMenu mainMenu;
	public ListMenu groupMenu;
	public ListMenu settingsMenu;
	/* Descr: group picker menu */
	private ListMenu imTypeMenu;
	/**
	 * Overlays for roster rows of kind 3 and 4; states 10 and 39 select them.
	 */
	public ListMenu chatRoomMenu;
	public ListMenu mailMenu;
	/* Descr: confirmation dialog */
	public ListMenu confirmDialog;
	/* Descr: active ListMenu dialog */
	public ListMenu currentMenu;
	/* Descr: progress dialog */
	public ListMenu infoDialog = null;
	/* Descr: error message dialog */
	public ListMenu errorDialog = null;
	/* Descr: info dialog with a Continue command */
	private ListMenu recentNumbersDialog = null;
	/* Used for text measuring only */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	/**
	 * Face 64 is the proportional face, style 0 plain and size 8 small; boldFont differs only in
	 * style 1, bold.
	 */
	public static final Font smallFont = Font.getFont(64, 0, 8);
	private static Font boldFont = Font.getFont(64, 1, 8);
	/* Descr: default body large font */
	public static final Font largeFont;
	/* Descr: standard line height */
	public int lineHeight = 0;
	/**
	 * Text row height, set in the constructor from the small font, falling back to baseline + 3
	 * when a font reports a height of 5 or less.
	 */
	public static int textHeight;
	/**
	 * Emoticon cell size; 12 matches the cells cut from the sheet, and the constructor overwrites
	 * it from setting 12.
	 */
	public static int emoticonSize;
	/**
	 * Ellipsis and its widths in the small and bold fonts, measured once in the static block.
	 */
	public static String ellipsis;
	public static int ellipsisWidth;
	public static int boldEllipsisWidth;

	static {
		Font.getFont(64, 0, 0);
		// largeFont is a blank final, so it has to be assigned here; smallFont and boldFont are
		// initialised earlier in textual order, which is why the widths below can already measure
		// with them.
		largeFont = Font.getFont(64, 0, 16);
		textHeight = 0;
		emoticonSize = 12;
		ellipsis = "...";
		ellipsisWidth = smallFont.stringWidth(ellipsis);
		boldEllipsisWidth = boldFont.stringWidth(ellipsis);
	}

	/* Descr: Create a new AppState UI state manager	
	 * 
	 * @param midlet the application MIDlet
	 */
	public AppState(Main midlet) {
		// The UI thread starts before the display and sizes are set; its run() waits on this
		// object until paint draws the splash and calls notify, or until 10 s pass, before it
		// builds the rest.
		this.midlet = midlet;
		uiThread = new Thread(this);
		uiThread.start();
		display = AlertHelper.create(this.midlet);
		screenWidth = getWidth();
		screenHeight = getHeight();
		measureGraphics.setFont(Font.getFont(64, 0, 8));
		// Example: a font whose baseline is 12 gives lineHeight 12 and titleBarHeight 16, and on a
		// 320-pixel-high canvas contentHeight 304.
		lineHeight = getLineHeight(measureGraphics);
		titleBarHeight = lineHeight + 4;
		contentHeight = screenHeight - titleBarHeight;

		// Some fonts report a tiny height, so a height of 5 or less falls back to baseline + 3.
		if (measureGraphics.getFont().getHeight() > 5) {
			textHeight = measureGraphics.getFont().getHeight();
		} else {
			textHeight = measureGraphics.getFont().getBaselinePosition() + 3;
		}

		// Reads the saved emoticon size, writing the default of 12 on first run.
		emoticonSize = getSetting(12);

		// Fills cache slot 42 so the splash paint has an image to draw.
		loadBackgroundImage();
	}

	/* Descr: Measure the text line height using the baseline position / height	
	 * 
	 * @param graphics Graphics to sample font metrics from
	 * @return
	 */
	public static int getLineHeight(Graphics graphics) {
		// Fonts whose baseline is 4 or less use their full height instead. Example: baseline 13
		// and height 16 return 13; baseline 3 and height 10 return 10.
		return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight()
				: graphics.getFont().getBaselinePosition();
	}

	/**
	 * Loads the wallpaper saved in the Background store, or the bundled /k.png when none is saved,
	 * and caches its ARGB pixels under key 42 with its size in backgroundWidth and
	 * backgroundHeight. Failures are swallowed, and the cache entry is only replaced after the
	 * pixels have been read.
	 */
	public static void loadBackgroundImage() {
		try {
			Image image;

			byte[] data;

			if ((data = loadBackgroundRecord()) != null) {
				image = Image.createImage(data, 0, data.length);
			} else {
				image = RecordStoreHelper.loadImage("/k.png", 57, 5);
			}

			backgroundWidth = image.getWidth();
			backgroundHeight = image.getHeight();
			// Example: a 100×40 image needs a 4000-int buffer, read with a scan length equal to
			// its width.
			int[] pixels = new int[backgroundWidth * backgroundHeight];
			image.getRGB(pixels, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
			emoticonCache.remove(new Integer(42));
			emoticonCache.put(new Integer(42), pixels);
		} catch (Exception ex) {
			return;
		}

	}

	/**
	 * Returns the 144-int ARGB block for cell index 0–41, cutting it from /j.png on first use and
	 * caching it. Index 42 returns whatever loadBackgroundImage stored, and anything outside 0–42
	 * returns null. The sheet is reloaded for each uncached cell and dropped straight after.
	 */
	public static int[] loadEmoticonPixels(int index) {
		if (index >= 0 && index <= 42) {
			if (index != 42 && emoticonCache.get(new Integer(index)) == null) {
				emoticonSheet = null;

				try {
					emoticonSheet = RecordStoreHelper.loadImage("/j.png", 57, 5);
				} catch (Exception ex) {
				}

				// A fresh array each time, so every cache entry owns its own buffer. Cells sit in
				// columns of four: index 9 is read from x = 9/4*12 = 24, y = 9%4*12 = 12.
				emoticonPixels = new int[144];
				emoticonSheet.getRGB(emoticonPixels, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
				emoticonCache.put(new Integer(index), emoticonPixels);
				emoticonSheet = null;
			}

			return (int[]) emoticonCache.get(new Integer(index));
		} else {
			return null;
		}
	}

	/**
	 * Raises the lock count; the first caller sets repaintPending and wakes run(), which keeps
	 * blinking the title until the count falls back to zero.
	 */
	public final void acquireRepaintLock() {
		synchronized (this) {
			++repaintLocks;
			if (!repaintPending) {
				repaintPending = true;

				try {
					this.notify();
				} catch (Exception ex) {
				}
			}

		}
	}

	/**
	 * Drops one lock; at zero or below, the blink stops at run()'s next pass.
	 */
	public final void releaseRepaintLock() {
		synchronized (this) {
			--repaintLocks;
			if (repaintLocks <= 0) {
				repaintPending = false;
			}

		}
	}

	/**
	 * Forgets all locks at once, stopping the blink however many acquires were outstanding.
	 */
	public final void resetRepaintLock() {
		synchronized (this) {
			repaintLocks = 0;
			repaintPending = false;
		}
	}

	/**
	 * Forwards raw image bytes to the open page view, or drops them when no page is open.
	 */
	public final void onRawData(byte[] data, int col, int x) {
		if (pageView != null) {
			pageView.onImageLoaded(data, col, x);
		}

	}

	/**
	 * Hands a tel: URI to the platform and exits only when platformRequest returns true; a false
	 * return keeps the app running. Failures show an Error dialog (state 21) that returns to the
	 * current screen.
	 */
	public final void callThrough(String number) {
		try {
			boolean platformRequest;
			if (!(platformRequest = midlet.platformRequest("tel:" + number))) {
				return;
			}

			midlet.exitApp();
		} catch (Exception ex) {
			showDialog("Unable to call-through: " + ex.getMessage(), actionCode, "Error", 0, screenId, 21);
		}

	}

	public final void setState(int newState) {
		state = newState;
	}

	public final int getState() {
		return state;
	}

	/**
	 * Opens url as a page on screen screenId: resets the load stage, creates a fresh page view,
	 * sets its base address, sends request 998 with url and appId, records url in history and
	 * starts loading. The history Back pops an address and calls this again, which pushes it once
	 * more.
	 */
	public final void startRequest(String url, String appId, int screenId) {
		pageLoadState = 0;
		pageView = new HtmlPageView(this, dispatcher);
		HtmlPageView.baseUrl = UiHelper.baseUrl(url);
		this.screenId = screenId;
		state = 0;
		dispatcher.sendPing((short) 998, url, appId);
		HtmlPageView.pushHistory(url);
		pageView.start();
		repaint();
	}

	/**
	 * Display name for the imType codes 85 to 88; any other code gives null.
	 */
	private String getImTypeName() {
		if (imType == 85) {
			return "MSN";
		} else if (imType == 86) {
			return "Yahoo!";
		} else if (imType == 87) {
			return "Google Talk";
		} else {
			return imType == 88 ? "AIM" : null;
		}
	}

	/**
	 * Builds the four roster menus, one per row kind, plus the settings menu. Rows added with a
	 * null label act as separators, and settings rows carry their current value in the fourth
	 * argument. The order is fixed because handlers address rows by index.
	 */
	public final void buildMenus() {
		mainMenu = new ListMenu(this, 1, "Menu", 0);
		mainMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		mainMenu.addItem(-1, null, (byte) 1, null, -1);
		mainMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		mainMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		mainMenu.addItem(-1, null, (byte) 1, null, -1);
		mainMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
		mainMenu.addItem(-1, "View Details", (byte) 1, null, -1);
		mainMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
		mainMenu.addItem(-1, null, (byte) 1, null, -1);
		mainMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		mainMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		mainMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		groupMenu = new ListMenu(this, 2, "Menu", 0);
		groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
		groupMenu.addItem(-1, null, (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		chatRoomMenu = new ListMenu(this, 10, "Menu", 0);
		chatRoomMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		chatRoomMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		mailMenu = new ListMenu(this, 39, "Menu", 0);
		mailMenu.addItem(-1, "Open Mail", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		mailMenu.addItem(-1, null, (byte) 1, null, -1);
		mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		settingsMenu = new ListMenu(this, 3, "Settings", 0);
		// Starts as ON without reading setting 1; the row is corrected when it is toggled or when
		// a login form saves the setting.
		settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
		settingsMenu.addItem(-1, "Sound", (byte) 1, getSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
		// Row 3, type 2, shows the transport; the Settings handler rewrites it from
		// Main.connectionState each time the menu opens.
		settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "Emoticons", (byte) 1, getSetting(11) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
		// Camera rows get type 2 when video capture is unsupported, the same type other handlers
		// give to unavailable entries.
		settingsMenu.addItem(-1, "Camera Settings", UiHelper.isVideoCaptureSupported() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Camera Retest", UiHelper.isVideoCaptureSupported() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
	}

	/**
	 * Draws in three layers: the base screen for screenId, the overlay menu for state, then the
	 * soft keys. While loading it only draws the splash and notifies run().
	 */
	public final void paint(Graphics graphics) {
		if (loading) {
			// Centres the cached background block: on a 240×320 canvas a 100×40 image lands at
			// (70, 140).
			graphics.drawRGB(loadEmoticonPixels(42), 0, backgroundWidth, screenWidth / 2 - backgroundWidth / 2,
					screenHeight / 2 - backgroundHeight / 2, backgroundWidth, backgroundHeight, true);
			graphics.drawString("LODING...", screenWidth / 2, screenHeight / 2, 17);
			// Wakes the UI thread, which waits in its loading branch to build everything.
			synchronized (this) {
				try {
					this.notify();
				} catch (Exception ex) {
				}

			}
		} else {
			// A queued contact request takes over the roster or chat screen: the first one is
			// shown on screen 8 and stays queued until it is removed, Skip and Skip All being the
			// removals in this class.
			if (!pendingRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
				synchronized (pendingRequests) {
					String[] request = (String[]) pendingRequests.firstElement();
					messageForm = new ItemForm("Contact Request", 8, request[0]);
					screenId = 8;
					state = 0;
				}
			} else if (pendingLink != null && display.getCurrent() != inputBox) {
				// Non-info links open as a page; returning here skips the rest of this frame
				// because startRequest already asked for a repaint.
				if (pendingLinkType != 1) {
					startRequest(pendingLink, null, 48);
					pendingLink = null;
					return;
				}

				showDialog(pendingLink, 43, "Info", 0, screenId, 20);
				pendingLink = null;
			}

			// Everything except the roster and chat screens is drawn in this branch.
			if (screenId != 10 && screenId != 6) {
				if (screenId != 44 && screenId != 48 && screenId != 46) {
					if (screenId == 45) {
						// The camera view only draws once capture has begun (status above 0).
						if (photoCapture.status > 0) {
							photoCapture.paint(graphics);
						}
					} else if (screenId == 47) {
						filePicker.paint(graphics);
					} else if (screenId == 7) {
						iconPicker.paint(graphics);
					} else {
						// Forms are rebuilt only when the screen changes, so entered values
						// survive repaints; handlers set itemForm to null to force a fresh one.
						if (itemForm == null || itemForm.formType != screenId) {
							switch (screenId) {
								case 3:
									itemForm = new ItemForm("Add Contact", screenId, null);
									break;
								case 4:
									itemForm = new ItemForm("Add mig33 contact", screenId, null);
									break;
								case 9:
									itemForm = new ItemForm("Contact Details", screenId, null);
									break;
								case 11:
									itemForm = new ItemForm("Create Room", screenId, null);
									break;
								case 13:
									itemForm = new ItemForm("Connection Type", screenId, null);
									break;
								case 14:
									itemForm = new ItemForm("Forgot Details", screenId, null);
									break;
								case 15:
									itemForm = new ItemForm("Login", screenId, null);
									// The login form is prefilled with the saved username, and
									// with the saved password only when setting 1 is on.
									PacketDispatcher.loadCredentials();
									itemForm.updateCredentials(PacketDispatcher.credentials[0],
											getSetting(1) == 1 ? PacketDispatcher.credentials[1] : null);
									break;
								case 17:
									itemForm = new ItemForm("Make Call", screenId, null);
									break;
								case 22:
									itemForm = new ItemForm(
											imType == 85 ? "MSN Setup"
													: (imType == 86 ? "Yahoo! Setup"
															: (imType == 88 ? "AIM Setup" : "Gtalk Setup")),
											screenId, getImTypeName());
									break;
								case 23:
									itemForm = new ItemForm("Invite Friend", screenId, null);
									break;
								case 30:
									// Registration needs ItemForm.resources; without them the
									// message form is drawn instead.
									if (ItemForm.resources != null) {
										itemForm = new ItemForm("Registration", screenId, null);
										break;
									}

									messageForm.paint(graphics);
									break;
								case 34:
									itemForm = new ItemForm("Search Room", screenId, null);
									break;
								case 40:
									itemForm = new ItemForm("Resend Code", screenId, null);
									break;
								case 41:
									itemForm = new ItemForm("Authenticate Account", screenId, null);
									break;
								case 42:
									itemForm = new ItemForm(connectionTypeSelected ? "Connection Type" : "mig33",
											screenId, null);
									break;
								case 43:
									itemForm = new ItemForm("Welcome to mig33", screenId, null);
									break;
								default:
									break;
							}
						}

						// The message-style screens 8, 1 and 49 keep a separate form, so an input
						// form underneath is not lost.
						if (messageForm == null || messageForm.formType != screenId) {
							if (screenId == 8) {
								messageForm = new ItemForm("Contact Request", screenId, " ");
							} else if (screenId == 1) {
								messageForm = new ItemForm("About mig33", screenId, null);
							} else if (screenId == 49) {
								messageForm = new ItemForm("mig33", screenId, null);
							}
						}

						// These screen ids are read-only text shown through messageForm; every
						// other form screen draws itemForm.
						switch (screenId) {
							case 1:
							case 8:
							case 12:
							case 18:
							case 35:
							case 36:
							case 49:
								messageForm.paint(graphics);
								break;
							default:
								itemForm.paint(graphics);
						}
					}
				} else {
					// Stage 0 only shows a loading status; stage 1 lays out the received lines and
					// moves to 2 if images are due or to 3 if none; stage 2 updates image
					// progress. A layout failure also ends at 3 with an error status.
					if (pageLoadState == 0) {
						HtmlPageView.statusText = "LODING...";
					} else if (pageLoadState == 1 && HtmlPageView.pendingLines != null) {
						try {
							pageView.layoutPage(graphics);
							// Example: with imagesTotal 3 and imagesLoaded 1 the status reads
							// Loading Images 1/3.
							if (imagesTotal > 0) {
								HtmlPageView.statusText = "Loading Images " + imagesLoaded + "/" + imagesTotal;
								pageLoadState = 2;
							} else {
								pageLoadState = 3;
							}
						} catch (Exception ex) {
							pageLoadState = 3;
							HtmlPageView.statusText = "Error loading";
						}
					} else if (pageLoadState == 2) {
						if (imagesLoaded > imagesTotal) {
							HtmlPageView.statusText = "Loading Complete";
							pageLoadState = 3;
						} else {
							HtmlPageView.statusText = "Loading Images " + imagesLoaded + "/" + imagesTotal;
						}
					}

					// stop is called on every paint while the stage stays at 3.
					if (pageLoadState == 3) {
						pageView.stop();
					}

					pageHasMore = pageView.paint(graphics);
				}
			} else {
				// The chat list draws first; the fills that follow cover everything below
				// titleBarHeight, so only its top band stays visible.
				contactList.paint(graphics);
				graphics.setColor(142, 179, 231);
				graphics.fillRect(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
				graphics.setColor(255, 255, 255);
				graphics.fillRect(2, titleBarHeight + 2, screenWidth - 4, contentHeight - 4);
				graphics.setClip(2, titleBarHeight + 2, screenWidth - 4, contentHeight - 4);
				// With no chat selected the roster itself is shown; otherwise the selected chat
				// panel is drawn.
				if (contactList.getSelectedIndex() == -1) {
					rosterView.paint(graphics);
				} else {
					contactList.getItem(contactList.getSelectedIndex()).paint(graphics);
				}

				// A queued file becomes the File Received dialog (state 37), using the newest
				// packet's attribute 4 as its text.
				if (!packetQueue.isEmpty()) {
					synchronized (packetQueue) {
						Packet packet = peekPendingPacket();
						currentMenu = new ListMenu(this, 37, "File Received", 0);
						currentMenu.setText(packet.getStringAttribute((short) 4));
						state = 37;
					}
				}

				// Bevel around the content area: dark on the left and top edges, light on the
				// right and bottom.
				graphics.setColor(51, 85, 153);
				graphics.drawLine(2, titleBarHeight + contentHeight - 2, 2, titleBarHeight + 2);
				graphics.drawLine(2, titleBarHeight + 2, screenWidth - 2, titleBarHeight + 2);
				graphics.setColor(136, 170, 221);
				graphics.drawLine(screenWidth - 2, titleBarHeight + 2, screenWidth - 2,
						titleBarHeight + contentHeight - 2);
				graphics.drawLine(screenWidth - 2, titleBarHeight + contentHeight - 2, 2,
						titleBarHeight + contentHeight - 2);
			}

			ListMenu menu;
			// The overlay is centred in the content area with a grey shadow offset 3 pixels down
			// and right. Example: canvas width 240 and box width 120 put the box at x 60 and the
			// shadow at 63.
			if ((menu = getCurrentMenu()) != null) {
				graphics.setColor(160, 160, 160);
				graphics.fillRect((screenWidth - menu.boxWidth) / 2 + 3,
						(contentHeight - menu.boxHeight) / 2 + titleBarHeight + 3, menu.boxWidth, menu.boxHeight);
				// The clip keeps the menu inside its box and is not reset afterwards, so the menu
				// has to be the last thing drawn in the frame.
				graphics.setClip((screenWidth - menu.boxWidth) / 2,
						(contentHeight - menu.boxHeight) / 2 + titleBarHeight, menu.boxWidth, menu.boxHeight);
				menu.paint(graphics);
			}

			// Soft keys are rebuilt on every paint: all canvas commands are removed, then those
			// for the open overlay, or for screenId when none is open, are added, and
			// defaultCommand becomes what the fire key runs.
			removeCommand(selectCommand);
			removeCommand(menuCommand);
			removeCommand(writeCommand);
			removeCommand(closeCommand);
			removeCommand(finishCommand);
			removeCommand(backToListCommand);
			removeCommand(editCommand);
			removeCommand(continueCommand);
			removeCommand(exitCommand);
			removeCommand(backCommand);
			removeCommand(unblockCommand);
			removeCommand(emptyCommand);
			removeCommand(captureCommand);
			removeCommand(okCommand);
			removeCommand(noCommand);
			removeCommand(insertCommand);
			// Overlay keys: Finish for the group picker (8), Continue alone for info dialogs (20),
			// a blank slot plus Back for error, progress and calibration (21, 23, 40), Continue
			// and Back for confirms (22), Unblock (34), Ok and No for a received file (37), and
			// Select with Back for everything else.
			if (state > 0) {
				switch (state) {
					case 8:
						addCommand(finishCommand);
						defaultCommand = finishCommand;
						break;
					case 20:
						addCommand(continueCommand);
						defaultCommand = continueCommand;
						return;
					case 21:
					case 23:
					case 40:
						addCommand(emptyCommand);
						addCommand(backCommand);
						defaultCommand = backCommand;
						return;
					case 22:
						addCommand(continueCommand);
						defaultCommand = continueCommand;
						break;
					case 34:
						addCommand(unblockCommand);
						defaultCommand = unblockCommand;
						break;
					case 37:
						addCommand(okCommand);
						addCommand(noCommand);
						return;
					default:
						addCommand(selectCommand);
						defaultCommand = selectCommand;
				}

				addCommand(backCommand);
			} else {
				// Screen keys with no overlay open; each form screen gets Continue on a type-5 row
				// and Edit on any other row.
				switch (screenId) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
						addCommand(emptyCommand);
						addCommand(closeCommand);
						defaultCommand = closeCommand;
						return;
					case 3:
					case 4:
					case 9:
					case 11:
					case 13:
					case 14:
					case 15:
					case 17:
					case 22:
					case 23:
					case 30:
					case 34:
					case 40:
					case 41:
					case 42:
					case 43:
						if (itemForm.getItemType(itemForm.getSelectedIndex()) == 5) {
							addCommand(continueCommand);
							defaultCommand = continueCommand;
						} else {
							addCommand(editCommand);
							defaultCommand = editCommand;
						}

						// The login, activation and connection-type screens get no Back here.
						if (screenId != 41 && screenId != 15 && screenId != 42) {
							addCommand(backCommand);
						}

						// && binds tighter than ||, so login always gets Exit while screen 42 gets
						// it only under the title chosen when connectionTypeSelected was false.
						if (screenId == 15 || screenId == 42 && itemForm.title.equals("mig33")) {
							addCommand(exitCommand);
						} else if (screenId == 42 && itemForm.title.equals("Connection Type")) {
							addCommand(backCommand);
						}

						return;
					case 6:
						addCommand(menuCommand);
						addCommand(writeCommand);
						defaultCommand = writeCommand;
						return;
					case 7:
						defaultCommand = insertCommand;
						addCommand(insertCommand);
						addCommand(closeCommand);
						return;
					case 8:
						if (messageForm.getItemType(messageForm.getSelectedIndex()) == 5) {
							addCommand(continueCommand);
							defaultCommand = continueCommand;
							return;
						}

						addCommand(editCommand);
						defaultCommand = editCommand;
						return;
					case 10:
						addCommand(menuCommand);
						defaultCommand = menuCommand;
						return;
					case 44:
					case 46:
					case 48:
						// Pages with inputLocked offer Select for the focused element; otherwise
						// Menu, plus the history Back once loading has passed stage 1 and there is
						// an earlier page.
						if (inputLocked) {
							addCommand(selectCommand);
							defaultCommand = selectCommand;
							addCommand(backCommand);
							return;
						}

						addCommand(menuCommand);
						defaultCommand = menuCommand;
						if (pageLoadState > 1 && HtmlPageView.history.size() > 1) {
							addCommand(backToListCommand);
							return;
						}
						break;
					case 45:
						// Continue is only offered once a photo is ready (status 2).
						if (photoCapture.status == 2) {
							addCommand(continueCommand);
							defaultCommand = continueCommand;
						}

						addCommand(closeCommand);
						return;
					case 47:
						// Mode 0 browses files; once an image is picked Continue is added,
						// otherwise a blank slot sits beside Back, which the fire key then runs.
						if (filePicker.mode == 0) {
							addCommand(continueCommand);
							addCommand(closeCommand);
							defaultCommand = continueCommand;
							return;
						}

						if (filePicker.imageData != null) {
							addCommand(continueCommand);
							defaultCommand = continueCommand;
						} else {
							addCommand(emptyCommand);
							defaultCommand = backCommand;
						}

						addCommand(backCommand);
						return;
					case 49:
						defaultCommand = continueCommand;
						addCommand(continueCommand);
						addCommand(exitCommand);
						return;
					default:
						break;
				}
			}
		}
	}

	/* Descr: Clear the icon picker's pending request	*/
	public final void clearPendingImage() {
		// Lets setStatusText send its request again.
		iconPicker.pendingRequest = null;
	}

	/**
	 * Splits text and aliasSource on single spaces into IconPicker.names and IconPicker.aliases,
	 * each cleared first under its own lock. Example: "a  b" yields a, an empty string and b,
	 * since runs of spaces are not collapsed; null input leaves the list empty.
	 */
	public static void splitWordsIntoLists(String text, String aliasSource) {
		synchronized (IconPicker.names) {
			IconPicker.names.removeAllElements();
			if (text != null) {
				String trimmed = text.trim();

				int end;
				for (int start = 0; start < trimmed.length(); start = end + 1) {
					if ((end = trimmed.indexOf(" ", start)) == -1) {
						end = trimmed.length();
					}

					IconPicker.names.addElement(trimmed.substring(start, end));
				}
			}
		}

		synchronized (IconPicker.aliases) {
			IconPicker.aliases.removeAllElements();
			if (aliasSource != null) {
				String trimmed = aliasSource.trim();

				int end;
				for (int start = 0; start < trimmed.length(); start = end + 1) {
					if ((end = trimmed.indexOf(" ", start)) == -1) {
						end = trimmed.length();
					}

					IconPicker.aliases.addElement(trimmed.substring(start, end));
				}
			}
		}
	}

	/* Descr: Read the setting record value from RMS, storing a default if missing	
	 * 
	 * @param id
	 * @return the setting's value, or -1 for a TCP setting that was never saved
	 */
	public static int getSetting(int id) {
		// Reads setting id from its own store as a decimal string in record 1. On an empty store a
		// default is written first: ids 3, 4, 5 and 7 copy the matching signed-in flag, ids 6, 8,
		// 9, 13 and 14 get 0, 12 gets 12, 15 gets 2 and the rest 1, while id 10 writes nothing and
		// returns -1. Unknown ids return 1; other failures return the value computed so far.
		int val = 1;
		// The store handle is a shared static field that every record-store helper clears first
		// and closes in its finally block.
		recordStore = null;

		try {
			switch (id) {
				case 1:
					recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 5);
					break;
				case 2:
					recordStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 5);
					break;
				case 3:
					recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 5);
					break;
				case 4:
					recordStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 5);
					break;
				case 5:
					recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 5);
					break;
				case 6:
					recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 5);
					break;
				case 7:
					recordStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 5);
					break;
				case 8:
					recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 5);
					break;
				case 9:
					recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 5);
					break;
				case 10:
					recordStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 5);
					break;
				case 11:
					recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 5);
					break;
				case 12:
					recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 5);
					break;
				case 13:
					recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 5);
					break;
				case 14:
					recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 5);
					break;
				case 15:
					recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 5);
					break;
				default:
					break;
			}

			if (recordStore.getNumRecords() == 0) {
				if (id == 3) {
					val = gtalkSignedIn ? 1 : 0;
				} else if (id == 4) {
					val = msnSignedIn ? 1 : 0;
				} else if (id == 5) {
					val = yahooSignedIn ? 1 : 0;
				} else if (id != 6 && id != 8 && id != 9 && id != 13 && id != 14) {
					if (id == 7) {
						val = aimSignedIn ? 1 : 0;
					} else {
						if (id == 10) {
							return -1;
						}

						if (id == 12) {
							val = 12;
						} else if (id == 15) {
							val = 2;
						}
					}
				} else {
					val = 0;
				}

				// Example: the value 12 is stored as the two bytes of "12" and parsed back with
				// Integer.parseInt.
				byte[] data = (new StringBuffer()).append(val).toString().getBytes();
				recordStore.addRecord(data, 0, data.length);
			} else {
				val = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		} catch (Exception ex) {
			return val;
		} finally {
			closeStore(recordStore);
		}

		return val;
	}

	/* Descr: Load the saved wallpaper image record.	
	 * 
	 * @return image byte data or null
	 */
	private static byte[] loadBackgroundRecord() {
		// Returns record 1 of the Background store, or null when the store is empty or unreadable.
		recordStore = null;

		byte[] result;
		try {
			recordStore = RecordStoreHelper.openRecordStore("Background", true, 57, 5);
			if (recordStore.getNumRecords() == 0) {
				return null;
			}

			result = recordStore.getRecord(1);
		} catch (Exception ex) {
			return null;
		} finally {
			closeStore(recordStore);
		}

		return result;
	}

	/**
	 * Stores wallpaper bytes as record 1 of the Background store, adding it on the first save and
	 * overwriting it afterwards; failures are swallowed.
	 */
	public static void saveBackgroundRecord(byte[] data) {
		recordStore = null;

		try {
			recordStore = RecordStoreHelper.openRecordStore("Background", true, 57, 5);
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeStore(recordStore);
		}

	}

	/**
	 * Writes value as a decimal string to record 1 of the setting's store. Only id 10 adds the
	 * record when the store is empty; other ids overwrite record 1, which getSetting creates on
	 * first read, so they expect getSetting to have run first, and a setRecord failure is absorbed
	 * by the catch.
	 */
	public static void saveSetting(int id, int value) {
		recordStore = null;

		try {
			switch (id) {
				case 1:
					recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 5);
					break;
				case 2:
					recordStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 5);
					break;
				case 3:
					recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 5);
					break;
				case 4:
					recordStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 5);
					break;
				case 5:
					recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 5);
					break;
				case 6:
					recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 5);
					break;
				case 7:
					recordStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 5);
					break;
				case 8:
					recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 5);
					break;
				case 9:
					recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 5);
					break;
				case 10:
					recordStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 5);
					break;
				case 11:
					recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 5);
					break;
				case 12:
					recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 5);
					break;
				case 13:
					recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 5);
					break;
				case 14:
					recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 5);
					break;
				case 15:
					recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 5);
					break;
				default:
					break;
			}

			byte[] data = (new StringBuffer()).append(value).toString().getBytes();
			if (id == 10 && recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeStore(recordStore);
		}

	}

	/* Descr: Save whether a camera capture size is supported (0/1)	
	 * 
	 * @param size - image size index
	 * @param supported - support flag
	 */
	private static void saveCameraSize(int size, int supported) {
		// Stores 1 or 0 for a capture size in a store named after its query fragment, indices 1–4
		// being portrait sizes and 5–8 landscape; an unknown size leaves the store null and the
		// catch drops the call.
		recordStore = null;

		try {
			switch (size) {
				case 1:
					recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 5);
					break;
				case 2:
					recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 5);
					break;
				case 3:
					recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 5);
					break;
				case 4:
					recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 5);
					break;
				case 5:
					recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 5);
					break;
				case 6:
					recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 5);
					break;
				case 7:
					recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 5);
					break;
				case 8:
					recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 5);
					break;
				default:
					break;
			}

			byte[] data = (new StringBuffer()).append(supported).toString().getBytes();
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeStore(recordStore);
		}

	}

	/* Descr: Load the saved support flag for the requested camera capture size	
	 * 
	 * @param size - image size index
	 * @return
	 */
	private static int loadCameraSize(int size) {
		// Reads the saved flag for a size, writing 0 on first read, so untested sizes count as
		// unsupported; failures also return 0.
		int supported = 0;
		recordStore = null;

		try {
			switch (size) {
				case 1:
					recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 5);
					break;
				case 2:
					recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 5);
					break;
				case 3:
					recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 5);
					break;
				case 4:
					recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 5);
					break;
				case 5:
					recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 5);
					break;
				case 6:
					recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 5);
					break;
				case 7:
					recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 5);
					break;
				case 8:
					recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 5);
					break;
				default:
					break;
			}

			if (recordStore.getNumRecords() == 0) {
				byte[] data = (new StringBuffer()).append(0).toString().getBytes();
				recordStore.addRecord(data, 0, data.length);
			} else {
				supported = Integer.parseInt(new String(recordStore.getRecord(1)));
			}
		} catch (Exception ex) {
			return supported;
		} finally {
			closeStore(recordStore);
		}

		return supported;
	}

	/* Descr: Attempt to capture a snapshot using the specified resolution format	
	 * 
	 * @param size - size index to test
	 * @return 
	 */
	private static boolean captureSnapshot(int size) {
		// Opens a capture player, tries one JPEG snapshot at the given size and records 1 or 0 for
		// that size. A snapshot failure is caught inside and still returns true; only a failure to
		// open, realise or start the player returns false. Whenever the player was created it is
		// stopped and closed in finally.
		Player player = null;
		String format = null;

		try {
			// Three listed platform strings use the image capture locator; every other platform
			// uses the video one.
			if (platform.indexOf("Nokia5300") == -1 && platform.indexOf("Nokia6233") == -1
					&& platform.indexOf("Nokia6085") == -1) {
				player = Manager.createPlayer("capture://video");
			} else {
				player = Manager.createPlayer("capture://image");
			}

			player.realize();
			VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
			// Mode 0 is VideoControl.USE_GUI_PRIMITIVE, here with a null container.
			videoControl.initDisplayMode(0, null);

			if (cameraDisplayMode == 1) {
				if (platform.indexOf("EricssonW300c") >= 0) {
					videoControl.setDisplaySize(116, 108);
				} else {
					videoControl.setDisplaySize(120, 160);
				}
			}

			player.start();

			switch (size) {
				case 1:
					format = "&width=120&height=160";
					break;
				case 2:
					format = "&width=240&height=320";
					break;
				case 3:
					format = "&width=288&height=352";
					break;
				case 4:
					format = "&width=480&height=640";
					break;
				case 5:
					format = "&width=160&height=120";
					break;
				case 6:
					format = "&width=320&height=240";
					break;
				case 7:
					format = "&width=352&height=288";
					break;
				case 8:
					format = "&width=640&height=480";
					break;
				default:
					break;
			}

			try {
				if (format != null) {
					// Example: size 6 requests encoding=jpeg&width=320&height=240.
					videoControl.getSnapshot("encoding=jpeg" + format);
					saveCameraSize(size, 1);
				}
			} catch (Exception ex) {
				saveCameraSize(size, 0);
			}
		} catch (Exception ex) {
			return false;
		} finally {
			if (player != null) {
				try {
					player.stop();
				} catch (Exception ex) {
				}

				player.close();
			}
		}

		return true;
	}

	/**
	 * Returns the saved server (id 1) or port (id 2) string, or null when it is unsaved, the id is
	 * unknown or the store is unreadable.
	 */
	public static String getServerSetting(int id) {
		recordStore = null;

		try {
			switch (id) {
				case 1:
					recordStore = RecordStoreHelper.openRecordStore("Server", true, 57, 5);
					break;
				case 2:
					recordStore = RecordStoreHelper.openRecordStore("Port", true, 57, 5);
					break;
				default:
					break;
			}

			if (recordStore.getNumRecords() == 0) {
				return null;
			}

			return new String(recordStore.getRecord(1));
		} catch (Exception ex) {
			return null;
		} finally {
			closeStore(recordStore);
		}
	}

	/**
	 * Adds or overwrites record 1 of the Server or Port store with the raw string bytes.
	 */
	public static void saveServerSetting(int id, String value) {
		recordStore = null;

		try {
			switch (id) {
				case 1:
					recordStore = RecordStoreHelper.openRecordStore("Server", true, 57, 5);
					break;
				case 2:
					recordStore = RecordStoreHelper.openRecordStore("Port", true, 57, 5);
					break;
				default:
					break;
			}

			byte[] data = value.getBytes();

			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(data, 0, data.length);
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeStore(recordStore);
		}

	}

	/**
	 * A null-tolerant close that swallows close errors, so finally blocks can call it
	 * unconditionally.
	 */
	public static void closeStore(RecordStore recordStore) {
		try {
			if (recordStore == null) {
				return;
			}

			recordStore.closeRecordStore();
		} catch (Exception ex) {
		}

	}

	/* Descr: Move a number to the front of a recent list and rewrite its record store.	
	 * 
	 * @param storeName
	 * @param value
	 * @param list
	 */
	private static void saveRecentList(String storeName, String value, Vector list) {
		// Example: list [A, B, C] with value B becomes [B, A, C]; the store is then deleted and
		// rewritten in that order, one record per entry.
		recordStore = null;

		if (list.size() > 0 && list.contains(value)) {
			list.removeElementAt(list.indexOf(value));
		}

		if (list.size() > 0) {
			list.insertElementAt(value, 0);
		} else {
			list.addElement(value);
		}

		try {
			RecordStoreHelper.deleteStore(storeName, 57, 5);
		} catch (Exception ex) {
		}

		try {
			recordStore = RecordStoreHelper.openRecordStore(storeName, true, 57, 5);

			for (int index = 0; index < list.size(); ++index) {
				recordStore.addRecord(list.elementAt(index).toString().getBytes(), 0,
						list.elementAt(index).toString().length());
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeStore(recordStore);
		}

	}

	/* Descr: Load numbers from specified record store into a vector.	
	 * 
	 * @param storeName
	 * @param list 
	 * @return
	 */
	private static Vector loadRecentList(String storeName, Vector list) {
		// A missing store makes the open fail before the list is cleared, so the in-memory list
		// comes back unchanged. Otherwise each record is inserted at the front, reversing the
		// enumeration order.
		recordStore = null;
		recordEnum = null;

		try {
			recordStore = RecordStoreHelper.openRecordStore(storeName, false, 57, 5);
			recordEnum = recordStore.enumerateRecords(null, null, false);
			list.removeAllElements();

			while (recordEnum.hasNextElement()) {
				if (list.size() == 0) {
					list.addElement(new String(recordEnum.nextRecord()));
					continue;
				}

				list.insertElementAt(new String(recordEnum.nextRecord()), 0);
			}
		} catch (Exception ex) {
			return list;
		} finally {
			closeStore(recordStore);
			if (recordEnum != null) {
				recordEnum.destroy();
			}

		}

		return list;
	}

	/**
	 * Remembers a joined room name in the frms store. A name already stored ends the call with
	 * nothing changed; otherwise it is added, and if the store then holds 5 or more one record is
	 * deleted, so at most 4 remain after each call. The record deleted is the last one visited by
	 * the enumeration built before the add.
	 */
	public static void addRecentFrom(String number) {
		recordStore = null;
		recordEnum = null;

		try {
			recordStore = RecordStoreHelper.openRecordStore("frms", true, 57, 5);
			recordEnum = recordStore.enumerateRecords(null, null, false);

			for (int index = 1; index <= recordStore.getNumRecords(); ++index) {
				if (number.compareTo(new String(recordEnum.nextRecord())) == 0) {
					return;
				}
			}

			recordEnum.reset();
			recordStore.addRecord(number.getBytes(), 0, number.getBytes().length);
			if (recordStore.getNumRecords() >= 5) {
				int lastId = 0;

				while (recordEnum.hasNextElement()) {
					lastId = recordEnum.nextRecordId();
				}

				recordStore.deleteRecord(lastId);
			}
		} catch (Exception ex) {
			return;
		} finally {
			closeStore(recordStore);
			if (recordEnum != null) {
				recordEnum.destroy();
			}

		}

	}

	/**
	 * Joins the frms entries, each prefixed with ';'. Example: entries r1 and r2 give ";r1;r2", in
	 * enumeration order. A missing store gives an empty string.
	 */
	private static String joinRecentEntries() {
		String joined = "";
		recordStore = null;
		recordEnum = null;

		try {
			recordStore = RecordStoreHelper.openRecordStore("frms", false, 57, 5);
			recordEnum = recordStore.enumerateRecords(null, null, false);

			while (recordEnum.hasNextElement()) {
				joined = joined + ";" + (new String(recordEnum.nextRecord()));
			}
		} catch (Exception ex) {
			return joined;
		} finally {
			closeStore(recordStore);
			if (recordEnum != null) {
				recordEnum.destroy();
			}

		}

		return joined;
	}

	/* Descr: Display a modal dialog window	
	 * 
	 * @param text
	 * @param actionNumber
	 * @param title
	 * @param kind
	 * @param screen
	 * @param code
	 */
	public final void showDialog(String text, int actionNumber, String title, int kind, int screen, int code) {
		// Code 20 builds the Continue-style info dialog and any other code the error dialog; state
		// becomes code, so getCurrentMenu returns the new dialog for 20 and 21. The kind argument
		// is read back through getRows as the state to return to.
		actionCode = actionNumber;
		screenId = screen;
		if (code == 20) {
			recentNumbersDialog = new ListMenu(this, code, title, kind);
			recentNumbersDialog.setText(text);
		} else {
			errorDialog = new ListMenu(this, code, title, kind);
			errorDialog.setText(text);
		}
		state = code;

	}

	private synchronized void showAlert(String title, int kind, String text) {
		// Shows progress dialog 23 over the canvas, bringing the canvas back from any input box.
		// kind is read back by the Back handler as the state to return to; the dialog is stopped
		// by that Back and by the cache-clearing pass.
		state = 23;
		infoDialog = new ListMenu(this, 23, title, kind);
		infoDialog.setText(text);
		display.setCurrent(this);
		infoDialog.start();
	}

	public final synchronized void showSignInMenu() {
		// Builds the sign-in menu for the current imType; Remove IM is enabled only for an IM
		// whose signed-in flag is set.
		boolean signedIn = false;
		if (imType == 85) {
			signedIn = msnSignedIn;
		} else if (imType == 86) {
			signedIn = yahooSignedIn;
		} else if (imType == 87) {
			signedIn = gtalkSignedIn;
		} else if (imType == 88) {
			signedIn = aimSignedIn;
		}

		String title = this.getImTypeName();
		currentMenu = new ListMenu(this, 24, title, state);
		currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Remove IM", signedIn ? (byte) 1 : (byte) 2, null, -1);
		state = 24;
	}

	private void showImTypes() {
		// The picked row's code (85–88) becomes imType.
		currentMenu = new ListMenu(this, 27, "IMs", 0);
		currentMenu.addItem(-1, "MSN", (byte) 1, null, 85);
		currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
		currentMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
		currentMenu.addItem(-1, "AIM", (byte) 1, null, 88);
		state = 27;
	}

	private void showCameraSettings() {
		// Builds the size picker: the saved choice (setting 8) is starred, and a size whose saved
		// test result is 0 gets type 2. Row position equals the size code, because the handler
		// saves the cursor.
		int selected = getSetting(8);
		currentMenu = new ListMenu(this, 36, "Camera Settings", 3);
		currentMenu.addItem(-1, "Camera Default", (byte) 1, selected == 0 ? "*" : null, 0);
		currentMenu.addItem(-1, "120x160", loadCameraSize(1) == 0 ? (byte) 2 : (byte) 1, selected == 1 ? "*" : null, 1);
		currentMenu.addItem(-1, "240x320", loadCameraSize(2) == 0 ? (byte) 2 : (byte) 1, selected == 2 ? "*" : null, 2);
		currentMenu.addItem(-1, "288x352", loadCameraSize(3) == 0 ? (byte) 2 : (byte) 1, selected == 3 ? "*" : null, 3);
		currentMenu.addItem(-1, "480x640", loadCameraSize(4) == 0 ? (byte) 2 : (byte) 1, selected == 4 ? "*" : null, 4);
		currentMenu.addItem(-1, "160x120", loadCameraSize(5) == 0 ? (byte) 2 : (byte) 1, selected == 5 ? "*" : null, 5);
		currentMenu.addItem(-1, "320x240", loadCameraSize(6) == 0 ? (byte) 2 : (byte) 1, selected == 6 ? "*" : null, 6);
		currentMenu.addItem(-1, "352x288", loadCameraSize(7) == 0 ? (byte) 2 : (byte) 1, selected == 7 ? "*" : null, 7);
		currentMenu.addItem(-1, "640x480", loadCameraSize(8) == 0 ? (byte) 2 : (byte) 1, selected == 8 ? "*" : null, 8);
		state = 36;
	}

	public final synchronized void handleLoginStep(int step) {
		// Runs login from step onward: 0 shows an info dialog when setting 10 equals
		// Main.statusConnected while Main.connectionState is Main.statusOk, 1 sends unactivated
		// accounts to screen 41, 2 shows any announcement, 3 opens the setup form of the first
		// enabled IM not signed in, or starts connectNextIm when none is left. Each stop returns;
		// its Continue or Back calls back in with a later step.
		if (step == 0 && getSetting(10) == Main.statusConnected && Main.connectionState == Main.statusOk) {
			showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId,
					20);
			return;
		}

		// Example: step 0 on an unactivated account passes the transport check and stops here.
		if (step <= 1 && !accountActivated) {
			screenId = 41;
			pendingConfirm = false;
			return;
		}

		if (step <= 2 && (announcementText != null || announcementUrl != null)) {
			if (announcementType == 1) {
				showDialog(announcementText, 14, "Announcement", 0, screenId, 20);
				return;
			}

			// actionCode 14 makes the page's Close resume login at step 3.
			actionCode = 14;
			startRequest(announcementUrl, null, 48);
			return;
		}

		if (step <= 3) {
			imType = 85;
			loginStep = 0;
			state = 0;
			// Each such IM's setup form comes up in turn; Back on it with loginStep 0 turns that
			// IM off and calls back in at step 3, moving on to the next.
			if (getSetting(4) == 1 && !msnSignedIn) {
				screenId = 22;
				itemForm = null;
				imType = 85;
				return;
			}

			if (getSetting(5) == 1 && !yahooSignedIn) {
				screenId = 22;
				itemForm = null;
				imType = 86;
				return;
			}

			if (getSetting(3) == 1 && !gtalkSignedIn) {
				screenId = 22;
				itemForm = null;
				imType = 87;
				return;
			}

			if (getSetting(7) == 1 && !aimSignedIn) {
				screenId = 22;
				itemForm = null;
				imType = 88;
				return;
			}

			// loginStep 1 marks the connect chain, which the error dialog's Back uses to skip to
			// the next IM.
			loginStep = 1;
			screenId = 10;
			imType = 85;
			connectNextIm();
		}
	}

	/* Descr: Connect to the next enabled IM starting at the current imType.	*/
	public final synchronized void connectNextIm() {
		// Connects the first enabled IM at or after imType in the order 85, 86, 87, 88 by sending
		// 206 with service codes 2, 4, 6 and 3. Example: imType 86 with only setting 7 on goes
		// straight to the last branch. With none left, login is marked done (step 4) on the
		// roster.
		if (getSetting(4) == 1 && imType == 85) {
			showAlert("Connect", 0, "Connecting to MSN");
			dispatcher.sendFlaggedSetting((short) 206, 2, 1, showOfflineContacts);
		} else if (getSetting(5) == 1 && imType <= 86) {
			showAlert("Connect", 0, "Connecting to Yahoo!");
			dispatcher.sendFlaggedSetting((short) 206, 4, 1, showOfflineContacts);
		} else if (getSetting(3) == 1 && imType <= 87) {
			showAlert("Connect", 0, "Connecting to Google Talk");
			dispatcher.sendFlaggedSetting((short) 206, 6, 1, showOfflineContacts);
		} else if (getSetting(7) == 1 && imType <= 88) {
			showAlert("Connect", 0, "Connecting to AIM");
			dispatcher.sendFlaggedSetting((short) 206, 3, 1, showOfflineContacts);
		} else {
			loginStep = 4;
			screenId = 10;
			state = 0;
		}

	}

	/**
	 * Returns input unchanged when it fits maxWidth; otherwise the prefix grows one character at a
	 * time, starting from one, until it reaches maxWidth minus the ellipsis width, and "..." is
	 * appended. Example: maxWidth 60 and an ellipsis 9 wide grow the prefix while it measures
	 * under 51.
	 */
	public static final String truncateText(String input, int maxWidth, Graphics graphics) {
		if (graphics.getFont().stringWidth(input) <= maxWidth) {
			return input;
		}

		int end = 1;

		while (end < input.length() && graphics.getFont().stringWidth(input.substring(0, end)) < maxWidth - graphics.getFont().stringWidth("...")) {
			++end;
		}

		return input.substring(0, end).concat("...");
	}


	public final void scrollContactList(int x, int y) {
		contactList.setPresence(x, y);
	}

	/**
	 * Drops one trailing NUL character from phone-number boxes (constraint 3, PHONENUMBER) before
	 * their text is used.
	 */
	private void trimTrailingNull() {
		if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0
				&& inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}

	/**
	 * Builds the room list overlay (state 7): one row per cached room showing attributes 4 and 3
	 * as (4/3), then More Rooms, Search and Create Room with codes 1–3, then any configured
	 * chatRoomItems.
	 */
	public final void showChatRoomList() {
		chatRoomPage = 1;
		currentMenu = new ListMenu(this, 7, "Chat Rooms", 0);

		for (int i = 0; i < chatRooms.size(); ++i) {
			Packet room = (Packet) chatRooms.elementAt(i);
			currentMenu.addItem(40, room.getStringAttribute((short) 1), (byte) 1,
					"(" + room.getIntAttribute((short) 4) + "/" + room.getIntAttribute((short) 3) + ")", -1);
		}

		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
		currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
		currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

		if (chatRoomItems.size() > 0) {
			for (int index = 0; index < chatRoomItems.size(); ++index) {
				ConfigEntry roomEntry = (ConfigEntry) chatRoomItems.elementAt(index);
				currentMenu.insertItem(-1, roomEntry.iconId, roomEntry.label, (byte) 1, roomEntry.subText);
			}
		}

		screenId = 10;
		state = 7;
	}

	/**
	 * Fills the picker with every roster group, using the group id as the item code, and returns
	 * the count; callers with a single group skip the picker and use the first item's code.
	 */
	private int showGroupPicker(String title, int kind) {
		imTypeMenu = new ListMenu(this, 8, title, kind);
		Vector groups = rosterView.getContacts();

		for (int i = 0; i < groups.size(); ++i) {
			imTypeMenu.addItem(-1, ((Record) groups.elementAt(i)).groupName, (byte) 1, null,
					((Record) groups.elementAt(i)).groupId);
		}

		return imTypeMenu.getCount();
	}

	private void showContactMenu() {
		// Builds the chat menu for the selected panel: state 3 gets the room rows, 2 the
		// group-chat rows, and others private rows that depend on which ids the panel holds;
		// configured extras are then inserted.
		selectedItem = contactList.getItem(contactList.getSelectedIndex());
		Vector extraItems = null;
		state = 29;
		currentMenu = new ListMenu(this, 29, "Menu", 0);
		currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
		if (selectedItem.getState() == 3) {
			currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
			extraItems = roomUserItems;
		} else if (selectedItem.getState() == 2) {
			currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
		} else {
			if (selectedItem.getStatus() == -1) {
				currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			}

			if (selectedItem.getTimestamp() != null) {
				currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
			}

			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
			switch (selectedItem.getKind()) {
				case 1:
					extraItems = typeOneItems;
					break;
				case 4:
					extraItems = typeFourItems;
					break;
				case 5:
					extraItems = typeFiveItems;
					break;
				case 6:
					extraItems = typeSixItems;
					break;
				case 8:
					extraItems = typeEightItems;
					break;
				default:
					break;
			}
		}

		if (extraItems != null) {
			for (int index = 0; index < extraItems.size(); ++index) {
				ConfigEntry entry = (ConfigEntry) extraItems.elementAt(index);
				currentMenu.insertItem(-1, entry.iconId, entry.label, (byte) 1, entry.subText);
			}
		}

		selectedItem = null;
		display.setCurrent(this);
	}

	private void returnToRoster() {
		// Returns to the roster menu for the selected row's kind; any other kind leaves state
		// unchanged.
		switch (ContactListPanel.getItem(ContactListPanel.getSelectedIndex()).kind) {
			case 0:
				state = 2;
				return;
			case 1:
				state = 1;
				return;
			case 3:
				state = 10;
				return;
			case 4:
				state = 39;
				break;
			default:
				break;
		}

	}

	public final synchronized void setStatusText(String request) {
		// Sends request 913 only while none is pending; clearPendingImage opens it up again.
		if (iconPicker.pendingRequest == null) {
			iconPicker.pendingRequest = request;
			dispatcher.sendRequest((short) 913, request);
		}

	}

	private boolean hasInputText() {
		// True for any non-empty text; whitespace alone counts.
		if (inputBox.getString() != null && inputBox.getString().length() > 0) {
			return true;
		}

		return false;
	}

	/* Descr: Handle menu / global command actions.	
	 * 
	 * @param command
	 * @param displayable
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// The helper gets first refusal; a command it consumes goes no further.
		if (RecordStoreHelper.handleCommand(this, command, displayable)) {
			return;
		}

		// The blank placeholder key does nothing.
		if (command == emptyCommand) {
			return;
		} else if (command == insertEmoticonCommand) {
			screenId = 7;
			display.setCurrent(this);
			repaint();
			return;
		} else if (command == insertUsernameCommand) {
			// Insert Username asks for the user list of a room (707) or group chat (754);
			// actionCode 44 makes that list's Select paste the name into the message.
			screenId = 6;
			if ((selectedItem = contactList.getItem(contactList.getSelectedIndex())).getState() == 3
					|| selectedItem.getState() == 2) {
				actionCode = 44;
				showAlert("View User's Profile", 0, "List room users");
				if (selectedItem.getState() == 3) {
					dispatcher.sendRequest((short) 707, selectedItem.getTitle());
				} else {
					dispatcher.sendRequest((short) 754, selectedItem.getTitle());
				}
			}

			selectedItem = null;
			return;
		} else if (command == insertCommand) {
			// Appends the picked emoticon text and a space to what was typed; an empty pick
			// returns early and leaves the picker showing.
			chatInput = inputBox.getString();
			if (iconPicker.getSelectedText().trim().length() == 0) {
				return;
			}

			if (hasInputText()) {
				chatInput = chatInput.concat(iconPicker.getSelectedText() + " ");
			} else {
				chatInput = iconPicker.getSelectedText() + " ";
			}

			inputBox.setString(chatInput);
			display.setCurrent(inputBox);
			return;
		} else if (command == okCommand) {
			// Accepting a file opens attribute 5 of the newest queued packet as a page; the
			// address is read before the packet is dropped, since both calls use the newest entry.
			pageLoadState = 0;
			pageView = new HtmlPageView(this, dispatcher);
			screenId = 48;
			state = 0;
			dispatcher.sendRequest((short) 998, peekPendingPacket().getStringAttribute((short) 5));
			removeLastPacket();
			pageView.start();
			repaint();
			return;
		} else if (command == noCommand) {
			setState(0);
			removeLastPacket();
			repaint();
			return;
		} else if (command == captureCommand) {
			photoCapture.status = 1;
			display.setCurrent(this);
			photoCapture.start();
			repaint();
			return;
		} else if (command == closeCommand) {
			// Close maps each read-only screen back to its parent screen.
			switch (screenId) {
				case 1:
					screenId = 10;
					setState(3);
					break;
				case 7:
					screenId = 6;
					display.setCurrent(inputBox);
					break;
				case 12:
					screenId = 11;
					break;
				case 18:
					screenId = itemForm.formType;
					break;
				case 35:
					screenId = 34;
					break;
				case 36:
					screenId = 30;
					break;
				case 44:
				case 46:
				case 48:
					dispatcher.wakeUp();
					pageView.stop();
					// actionCode 14 means this page was the login announcement, so login continues
					// at step 3.
					if (actionCode == 14) {
						actionCode = 0;
						handleLoginStep(3);
					} else if (contactList.getSelectedIndex() == -1) {
						screenId = 10;
					} else {
						screenId = 6;
					}

					pageView = null;
					break;
				case 45:
					if (pageView != null) {
						screenId = 48;
					} else if (contactList.getSelectedIndex() == -1) {
						screenId = 10;
					} else {
						screenId = 6;
					}

					display.setCurrent(this);
					photoCapture.release();
					photoCapture = null;
					break;
				case 47:
					if (pageView != null) {
						screenId = 48;
					} else if (contactList.getSelectedIndex() == -1) {
						screenId = 10;
					} else {
						screenId = 6;
					}

					filePicker = null;
					break;
				default:
					break;
			}

			repaint();
			return;
		} else if (command == menuCommand) {
			// Menu opens the chat menu on a chat, the per-kind roster menu on the roster, or
			// builds the page menu (38) on pages.
			if (screenId == 6) {
				showContactMenu();
			} else if (screenId == 10) {
				Record record;
				if ((record = ContactListPanel.getItem(ContactListPanel.getSelectedIndex())).kind == 3) {
					setState(10);
					chatRoomMenu.reset();
				} else if (record.kind == 4) {
					setState(39);
					mailMenu.reset();
				} else if (record.kind == 0) {
					// A group with memberCount 0 gets Expand with type 2; otherwise row 0 follows
					// the collapsed flag.
					if (record.memberCount == 0) {
						groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1, null);
					} else {
						groupMenu.setItem(0, -1, record.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1, null);
					}

					setState(2);
					groupMenu.reset();
				} else if (record.kind == 1) {
					// Row 0 becomes Chat unless mig33Hidden is 99; in that case it becomes Send
					// Mail when a mail address and username exist, and otherwise Chat with type 2.
					if (record.mig33Hidden != 99) {
						mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
					} else if (mailUrl != null && record.mig33Username != null) {
						mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
					} else {
						mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
					}

					setState(1);
					mainMenu.reset();
				}
			} else if (screenId == 48 || screenId == 44 || screenId == 46) {
				currentMenu = new ListMenu(this, 38, "Menu", getState());
				if (pageHasMore) {
					currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
				}

				currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
				setState(38);
			}

			repaint();
			return;
		} else if (command == unblockCommand) {
			// Unblocks the username under the cursor of the blocked-users list.
			showAlert("Blocked Users", getState(),
					"Unblocking " + currentMenu.getText(currentMenu.getCursor()));
			dispatcher.sendBooleanSetting(currentMenu.getText(currentMenu.getCursor()), false);
			return;
		} else if (command == backCommand) {
			// Back with an overlay open returns to a parent state; in an input box it steps back
			// by actionCode; on a screen it returns by screenId. State -1 and the forgot-details,
			// connection and registration screens fall through to the login form.
			if (state > 0) {
				switch (state) {
					case 1:
					case 2:
					case 10:
					case 29:
					case 41:
						setState(0);
						break;
					case 3:
					case 9:
					case 25:
					case 27:
						returnToRoster();
						break;
					case 7:
						// A list whose last row has a code from 1 to 3 is the first page, so Back
						// goes to the room menu; any other list is rebuilt from the first page.
						if (currentMenu.getItemCode(currentMenu.getCount() - 1) <= 3
								&& currentMenu.getItemCode(currentMenu.getCount() - 1) != -1) {
							setState(10);
						} else {
							showChatRoomList();
						}
						break;
					case 8:
						// The picker's stored return state, with -1 meaning none.
						setState(imTypeMenu.getRows() == -1 ? 0 : imTypeMenu.getRows());
						break;
					case 21:
						// An error dialog whose return state is -1 closes all chats and brings
						// back the login form.
						if (errorDialog.getRows() == -1) {
							screenId = 15;
							contactList.closeAll();
							setState(0);
						} else {
							setState(errorDialog.getRows());
							if (errorDialog.getRows() == 7) {
								showChatRoomList();
							} else if (errorDialog.getRows() == 29) {
								showContactMenu();
							}

							// While chaining IM connections, an error turns the failed IM off and
							// moves on: 85 to 86, 86 to 88, and anything else stops on the roster.
							if (loginStep == 1) {
								if (imType == 85) {
									imType = 86;
									saveSetting(4, 0);
									connectNextIm();
								} else if (imType == 86) {
									imType = 88;
									saveSetting(5, 0);
									connectNextIm();
								} else {
									saveSetting(7, 0);
									screenId = 10;
									setState(0);
								}
							}
						}
						break;
					case 22:
						// A confirm opened from the sign-in menu (return state 24) rebuilds that
						// menu rather than only switching state.
						if (confirmDialog.getRows() == 24) {
							showSignInMenu();
						} else {
							setState(confirmDialog.getRows());
						}
						break;
					case 23:
						setState(infoDialog.getRows());
						dispatcher.wakeUp();
						infoDialog.stop();
						break;
					case 24:
						// Back from the sign-in menu returns to the IM list.
						loginStep = 2;
						showImTypes();
						break;
					case 28:
						if (pageView != null) {
							screenId = 48;
							setState(0);
						} else {
							setState(29);
							showContactMenu();
						}
						break;
					case 30:
					case 31:
					case 32:
					case 33:
					case 35:
					case 42:
						// Lists opened for Insert Username (actionCode 44) return to the input box
						// instead of the chat menu.
						if (actionCode != 44) {
							showContactMenu();
						} else {
							state = 0;
							actionCode = 7;
							display.setCurrent(inputBox);
						}
						break;
					case 34:
						setState(3);
						break;
					case 40:
						// Setting step 9 ends calibration at run()'s next pass.
						calibrationStep = 9;
						calibrating = false;
						setState(3);
						break;
					default:
						setState(getCurrentMenu().getRows());
				}
			} else if (display.getCurrent() == inputBox) {
				// Back inside an input box steps back in multi-step entries: 2 returns to the SMS
				// text with what was typed, and 5 returns to the mobile number.
				switch (actionCode) {
					case 0:
					case 1:
						returnToRoster();
						break;
					case 2:
						showInputBox("SMS Message:", lastInput != null ? lastInput : "", 160, 0, 1);
						return;
					case 4:
						screenId = 3;
						break;
					case 5:
						showInputBox("Mobile Number", "", 320, 3, 4);
						return;
					case 6:
						screenId = 17;
						break;
					case 10:
						setState(2);
						break;
					case 13:
						screenId = 41;
						break;
					case 15:
						screenId = 40;
						break;
					case 38:
						showContactMenu();
						break;
					default:
						break;
				}

				display.setCurrent(this);
			} else if (state != -1 && screenId != 14 && screenId != 42 && screenId != 30) {
				switch (screenId) {
					case 3:
					case 17:
					case 23:
						returnToRoster();
						screenId = 10;
						break;
					case 4:
						if (contactList.getSelectedIndex() == -1) {
							screenId = 3;
						} else {
							screenId = 6;
						}
						break;
					case 9:
						if (contactList.getSelectedIndex() != -1) {
							showContactMenu();
						} else {
							returnToRoster();
							screenId = 10;
						}
						break;
					case 11:
					case 34:
						showChatRoomList();
						break;
					case 13:
						screenId = 42;
						break;
					case 22:
						// Back on an IM setup form during login turns that IM off and resumes at
						// step 3; from the IM menu (loginStep 2) it returns to the sign-in menu.
						if (loginStep == 0) {
							switch (imType) {
								case 85:
									saveSetting(4, 0);
									break;
								case 86:
									saveSetting(5, 0);
									break;
								case 87:
									saveSetting(3, 0);
									break;
								case 88:
									saveSetting(7, 0);
									break;
								default:
									break;
							}

							handleLoginStep(3);
						} else if (loginStep == 2) {
							loginStep = 4;
							screenId = 10;
							showSignInMenu();
						}
						break;
					case 40:
						screenId = 41;
						break;
					case 44:
					case 48:
						inputLocked = false;
						break;
					case 47:
						filePicker.mode = 0;
						filePicker.imageData = null;
						filePicker.status = "zorven.example";
						break;
					default:
						break;
				}
			} else {
				screenId = 15;
				setState(0);
			}

			repaint();
			return;
		} else if (command == selectCommand) {
			ListMenu menu;
			// With no overlay, or with a locked page input, Select acts on the page's focused
			// element.
			if ((menu = getCurrentMenu()) == null || inputLocked) {
				pageView.pressFocused();
				inputLocked = false;
				repaint();
				return;
			}

			// Disabled rows do nothing at all.
			if (!menu.isDisabled(menu.getCursor())) {
				String label = menu.getText(menu.getCursor());
				switch (state) {
					case 1:
					case 2:
					case 3:
					case 10:
					case 39: {
						String extra;
						// Roster menu rows with a non-null extra open a page, the contact menu
						// adding cid and pres and the group menu gid. Example: extra E on a
						// contact with id 17 and mig33Hidden 1 opens E followed by cid=17&pres=1.
						if ((extra = menu.getExtra(menu.getCursor())) != null) {
							if (state == 1) {
								selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
								startRequest(extra + "cid=" + selectedContact.contactId + "&pres="
										+ selectedContact.mig33Hidden, null, 48);
								return;
							}

							if (state == 2) {
								selectedGroup = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
								startRequest(extra + "gid=" + selectedGroup.groupId, null, 48);
								return;
							}

							startRequest(extra, null, 48);
							return;
						}
						break;
					}
					case 7:
						// A room-list row with an extra opens it with the recent rooms as f1, f2,
						// … parameters. Because the joined string starts with ';', the first field
						// is empty: ";r1;r2" gives f1=&f2=r1&f3=r2.
						if (currentMenu.getExtra(currentMenu.getCursor()) != null) {
							String recent = joinRecentEntries();
							String query = "";
							int start = 0;
							int number = 1;

							while (recent != null && start < recent.length()) {
								int end = recent.indexOf(";", start);
								if (end == -1) {
									end = recent.length();
								}

								if (query.length() == 0) {
									query = query + "f" + number + "=" + recent.substring(start, end);
								} else {
									query = query + "&f" + number + "=" + recent.substring(start, end);
								}

								start = end + 1;
								++number;
							}

							startRequest(currentMenu.getExtra(currentMenu.getCursor()) + query, null, 48);
							return;
						}

						// Coded rows: 1 first page of all rooms, 2 the search form, 3 the create
						// form, 4 and 5 the next and previous page, reusing any search term.
						if (currentMenu.getItemCode(currentMenu.getCursor()) != -1) {
							if (currentMenu.getItemCode(currentMenu.getCursor()) == 1) {
								roomQuery = null;
								showAlert("Chat Rooms", 0, "Zorven...");
								dispatcher.sendRoomListRequest(null, -1, null);
							} else if (currentMenu.getItemCode(currentMenu.getCursor()) == 2) {
								screenId = 34;
								setState(0);
							} else if (currentMenu.getItemCode(currentMenu.getCursor()) == 3) {
								roomQuery = null;
								screenId = 11;
								setState(0);
							} else if (currentMenu.getItemCode(currentMenu.getCursor()) == 4) {
								showAlert("Chat Rooms", 0, "Zorven...");
								dispatcher.sendRoomListRequest(roomQuery != null ? roomQuery : null,
										++chatRoomPage, null);
							} else if (currentMenu.getItemCode(currentMenu.getCursor()) == 5) {
								showAlert("Chat Rooms", 0, "Zorven...");
								dispatcher.sendRoomListRequest(roomQuery != null ? roomQuery : null,
										--chatRoomPage, null);
							}

							repaint();
							return;
						}

						// Any other row is a room name: it is remembered and then joined (703);
						// the alert's return state 7 brings the list back.
						addRecentFrom(currentMenu.getText(currentMenu.getCursor()));
						showAlert("Chat Rooms", 7, "LG MASUK RUM....");
						dispatcher.sendRequest((short) 703, currentMenu.getText(currentMenu.getCursor()));
						return;
					case 9:
						showAlert("Presence", 0, "Changing Presence");
						// The chosen presence code (1, 4, 3 or 99) is sent.
						dispatcher.sendPresence(currentMenu.getItemCode(currentMenu.getCursor()));
						return;
					case 25:
						// Opens a chat of the chosen type (the item code) with the contact picked
						// earlier.
						contactList.addContact(selectedContact, currentMenu.getItemCode(currentMenu.getCursor()), 1);
						repaint();
						return;
					case 27:
						imType = currentMenu.getItemCode(currentMenu.getCursor());
						showSignInMenu();
						repaint();
						return;
					case 28:
						// Photo sources: the camera opens the capture form, storage the file
						// picker, and the scrapbook its photo page, fetching the address first
						// when it is not yet known.
						if (currentMenu.getText(currentMenu.getCursor()).equals("From Camera")) {
							try {
								screenId = 45;
								state = 0;
								cameraForm.deleteAll();
								photoCapture = new PhotoCapture(this);
								display.setCurrent(cameraForm);
								return;
							} catch (Exception ex) {
								display.setCurrent(this);
								// actionCode 26 means the request came from a page upload, so the
								// error returns to the page.
								if (actionCode == 26) {
									screenId = 48;
								} else {
									screenId = 6;
								}

								this.showDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. "
										+ ex.getMessage(), actionCode, "Error", 0, 6, 21);
								repaint();
								return;
							}
						}

						if (currentMenu.getText(currentMenu.getCursor()).equals("From Storage")) {
							screenId = 47;
							state = 0;
							filePicker = new FilePicker(this);
							filePicker.state = 0;
							filePicker.start();
							repaint();
							return;
						}

						if (currentMenu.getText(currentMenu.getCursor()).equals("From Scrapbook")) {
							if (photoUrl == null) {
								showAlert("Send Photo", this.getState(), "Zorven...");
								dispatcher.sendSetting((byte) 6, null);
								return;
							}

							startRequest(photoUrl, null, 48);
							repaint();
						}
						return;
					case 29: {
						String itemText = currentMenu.getText(currentMenu.getCursor());
						// Rows with an extra open a page keyed by room name, group chat title, or
						// IM kind and contact id.
						if (currentMenu.getExtra(currentMenu.getCursor()) != null) {
							String query;
							if ((selectedItem = contactList.getItem(contactList.getSelectedIndex())).getState() == 3) {
								query = "roomName=" + selectedItem.getTitle();
							} else if (selectedItem.getState() == 2) {
								query = "gcid=" + selectedItem.getTitle();
							} else {
								query = "imType=" + selectedItem.getKind() + "&cid=" + selectedItem.getStatus();
							}

							startRequest(currentMenu.getExtra(currentMenu.getCursor()) + query, null, 48);
							return;
						}

						if (itemText.equals("View User's Profile")) {
							// Profiles: room users are listed first (actionCode 40), group chat
							// members likewise, and private chats look up the username directly.
							if ((selectedItem = contactList.getItem(contactList.getSelectedIndex())).getState() == 3) {
								actionCode = 40;
								showAlert("View User's Profile", this.getState(), "List room users");
								dispatcher.sendRequest((short) 707, selectedItem.getTitle());
							} else if (selectedItem.getState() == 2) {
								actionCode = 40;
								showAlert("Group Chat", 0, "Zorven...");
								dispatcher.sendRequest((short) 754, selectedItem.getTitle());
							} else if (selectedItem.getTimestamp() != null) {
								showAlert("View Profile", this.getState(), "Zorven...");
								dispatcher.sendSetting((byte) 2, selectedItem.getTimestamp());
							}

							selectedItem = null;
						} else if (itemText.equals("Invite User")) {
							currentMenu = new ListMenu(this, 32, "Invite User", 0);
							// Lists roster contacts of kind 1 that have a username, a flag other
							// than 99, and are not the logged-in user.
							synchronized (rosterView) {
								int count = ContactListPanel.getItemCount();
								for (int i = 0; i < count; ++i) {
									if (ContactListPanel.getItem(i).kind == 1
											&& ContactListPanel.getItem(i).mig33Username != null
											&& ContactListPanel.getItem(i).mig33Flag != 99
											&& !ContactListPanel.getItem(i).mig33Username
													.equals(PacketDispatcher.credentials[0])) {
										currentMenu.addItem(-1, ContactListPanel.getItem(i).mig33Username,
												(byte) 1, null, -1);
									}
								}
							}

							// An empty list gives a warning whose Back returns to the chat menu
							// (state 29).
							if (currentMenu.getCount() == 0) {
								showDialog("None of your contacts are online.", actionCode, "Warning", 29,
										screenId, 21);
							} else {
								setState(32);
							}
						} else if (itemText.equals("Private Chat")) {
							// Private chat, kick and mute all start by listing room users (707);
							// actionCode decides what selecting a user from that list does.
							actionCode = 41;
							showAlert("Private Chat", 29, "Zorven...");
							dispatcher.sendRequest((short) 707,
									contactList.getItem(contactList.getSelectedIndex()).getTitle());
						} else if (itemText.equals("Kick User")) {
							actionCode = 39;
							showAlert("Kick User", 29, "Zorven...");
							dispatcher.sendRequest((short) 707,
									contactList.getItem(contactList.getSelectedIndex()).getTitle());
						} else if (itemText.equals("Mute User")) {
							actionCode = 105;
							showAlert("Mute User", 29, "Zorven...");
							dispatcher.sendRequest((short) 707,
									contactList.getItem(contactList.getSelectedIndex()).getTitle());
						} else if (itemText.equals("Leave Room")) {
							showAlert("Leave Room", 0, "zorven.example");
							dispatcher.sendRequest((short) 704,
									contactList.getItem(contactList.getSelectedIndex()).getTitle());
						} else if (itemText.equals("Add to Contact List")) {
							// Contacts with a username go straight to the add form; others list
							// the group chat members first (actionCode 42).
							if (contactList.getItem(contactList.getSelectedIndex()).getTimestamp() != null) {
								itemForm = new ItemForm("Add mig33 contact", 4,
										contactList.getItem(contactList.getSelectedIndex()).getTimestamp());
								screenId = 4;
								setState(0);
							} else {
								actionCode = 42;
								showAlert("Group Chat", 0, "Zorven...");
								dispatcher.sendRequest((short) 754,
										contactList.getItem(contactList.getSelectedIndex()).getTitle());
							}
						} else if (itemText.equals("Block User")) {
							actionCode = 35;
							confirmDialog = new ListMenu(this, 22, "Block User", this.getState());
							confirmDialog.setText("Are you sure you would like to block "
									+ contactList.getItem(contactList.getSelectedIndex()).getTimestamp() + " ?");
							setState(22);
						} else if (itemText.equals("Close Chat")) {
							// Group chats are left on the server with 753; other chats only close
							// locally.
							if (contactList.getItem(contactList.getSelectedIndex()).getState() == 2) {
								showAlert("Leave Room", 0, "Leaving group chat...");
								dispatcher.sendRequest((short) 753,
										contactList.getItem(contactList.getSelectedIndex()).getTitle());
							} else {
								contactList.removeSelected();
								setState(0);
							}
						} else if (itemText.equals("Send Photo")) {
							currentMenu = new ListMenu(this, 28, "Send Photo", this.getState());
							// actionCode -1 makes the image go into the chat as a photo.
							actionCode = -1;
							currentMenu.addItem(-1, "From Camera",
									UiHelper.isVideoCaptureSupported() ? (byte) 1 : (byte) 2, null, -1);
							currentMenu.addItem(-1, "From Storage",
									UiHelper.isFileConnectionSupported() ? (byte) 1 : (byte) 2, null, -1);
							currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
							setState(28);
						}

						repaint();
						return;
					}
					case 30:
						showAlert("Kick User", 0, "Request Kick...");
						// Kicks the picked user from the room of the selected chat.
						dispatcher.sendTwoStrings((short) 706, currentMenu.getText(currentMenu.getCursor()),
								contactList.getItem(contactList.getSelectedIndex()).getTitle());
						return;
					case 31:
						// Row 0 asks for a username typed by hand; the other rows add a chat with
						// the picked name.
						if (currentMenu.getCursor() == 0) {
							showInputBox("Enter Username", "", 320, 0, 38);
							return;
						}

						newRecord = new Record(currentMenu.getText(currentMenu.getCursor()), 1, 1, 0);
						newRecord.setField(57, currentMenu.getText(currentMenu.getCursor()));
						contactList.addContact(newRecord, 1, 1);
						setState(0);
						repaint();
						return;
					case 32:
						showAlert("Invite User", this.getState(), "Inviting user...");
						// A panel with a title sends null for the username; otherwise its
						// timestamp value is sent.
						dispatcher.sendInvite(
								contactList.getItem(contactList.getSelectedIndex()).getTitle() != null ? null
										: contactList.getItem(contactList.getSelectedIndex()).getTimestamp(),
								currentMenu.getText(currentMenu.getCursor()),
								contactList.getItem(contactList.getSelectedIndex()).getTitle());
						return;
					case 33:
						// For Insert Username the picked name is appended to the trimmed message
						// and the input box comes back.
						if (actionCode == 44) {
							lastInput = inputBox.getString().trim();
							inputBox.setString(lastInput + " " + currentMenu.getText(currentMenu.getCursor()));
							state = 0;
							actionCode = 7;
							display.setCurrent(inputBox);
							return;
						}

						showAlert("View Profile", this.getState(), "Zorven...");
						dispatcher.sendSetting((byte) 2, currentMenu.getText(currentMenu.getCursor()));
						return;
					case 35:
						if (actionCode == 42) {
							itemForm = new ItemForm("Add mig33 contact", 4,
									currentMenu.getText(currentMenu.getCursor()));
							screenId = 4;
							setState(0);
						}

						repaint();
						return;
					case 36:
						// The cursor equals the size code because the rows follow codes 0–8.
						saveSetting(8, currentMenu.getCursor());
						setState(currentMenu.getRows());
						repaint();
						return;
					case 38:
						// Page menu: Continue replays the Continue command on the page; Close
						// Window clears history, drops the page and returns to the roster or chat.
						if (!currentMenu.getText(currentMenu.getCursor()).equals("Close Chat")
								&& !currentMenu.getText(currentMenu.getCursor()).equals("Close Window")) {
							if (currentMenu.getText(currentMenu.getCursor()).equals("Continue")) {
								this.setState(0);
								this.commandAction(continueCommand, this);
							}
						} else {
							if (contactList.getSelectedIndex() == -1) {
								screenId = 10;
							} else {
								screenId = 6;
							}

							HtmlPageView.clearHistory();
							this.setState(0);
							pageView = null;
						}

						repaint();
						return;
					case 41:
						// A recent number picked from the list fills the selected phone field.
						itemForm.setItemValue(itemForm.getSelectedIndex(), currentMenu.getText(currentMenu.getCursor()));
						setState(0);
						repaint();
						break;
					case 42:
						// A row with subtext sends un-mute (710); any other row sends mute (709).
						if (getCurrentMenu().getSubText(getCurrentMenu().getCursor()) != null) {
							showAlert("Mute User", 0, "Request Un-Mute...");
							dispatcher.sendTwoStrings((short) 710, currentMenu.getText(currentMenu.getCursor()),
									contactList.getItem(contactList.getSelectedIndex()).getTitle());
							return;
						}

						showAlert("Mute User", 0, "Request Mute...");
						dispatcher.sendTwoStrings((short) 709, currentMenu.getText(currentMenu.getCursor()),
								contactList.getItem(contactList.getSelectedIndex()).getTitle());
						return;
					default:
						break;
				}

				// Label-driven actions shared by the roster and settings menus follow.
				if (label.compareTo("Chat") == 0) {
					// Offers each chat route the contact has an id for and whose IM is enabled;
					// chatType keeps the last one added. More than one choice opens a picker,
					// otherwise the chat opens at once. Example: a contact with only a yahooId
					// gives one row and chatType 6.
					int chatType = 1;
					selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					currentMenu = new ListMenu(this, 25, "Chat", this.getState());
					if (selectedContact.mig33Username != null && selectedContact.mig33Flag != 99) {
						currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
					}

					if (msnEnabled && selectedContact.msnUsername != null && selectedContact.msnFlag != 99) {
						currentMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
						chatType = 4;
					}

					if (yahooEnabled && selectedContact.yahooId != null && selectedContact.yahooFlag != 99) {
						currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
						chatType = 6;
					}

					if (gtalkEnabled && selectedContact.gtalkUsername != null && selectedContact.gtalkFlag != 99) {
						currentMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
						chatType = 8;
					}

					if (aimEnabled && selectedContact.aimUsername != null && selectedContact.aimFlag != 99) {
						currentMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
						chatType = 5;
					}

					if (currentMenu.getCount() > 1) {
						setState(25);
					} else {
						contactList.addContact(selectedContact, chatType, 1);
					}

					repaint();
					return;
				} else if (label.compareTo("Send Mail") == 0) {
					selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					showInputBox("Write Message:", null, 320, 0, 8);
					state = 0;
					return;
				} else if (label.compareTo("View Profile") == 0) {
					String username;
					if ((username = ContactListPanel.getItem(ContactListPanel.getSelectedIndex()).mig33Username) != null) {
						showAlert("View Profile", this.getState(), "Zorven...");
						dispatcher.sendSetting((byte) 2, username);
						return;
					}

					return;
				} else if (label.compareTo("View Details") == 0) {
					selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					itemForm = new ItemForm("Contact Details", 9, null);

					// Copies the contact's fields into the text rows of the details form, matched
					// by label.
					for (int index = 0; index < itemForm.getItemCount(); ++index) {
						if (itemForm.getItemType(index) == 0) {
							if (itemForm.getItemLabel(index).compareTo("Display Name") == 0) {
								itemForm.setItemValue(index, selectedContact.displayName);
							} else if (itemForm.getItemLabel(index).compareTo("mig33 Username") == 0
									&& selectedContact.mig33Username != null) {
								itemForm.setItemValue(index, selectedContact.mig33Username);
							} else if (itemForm.getItemLabel(index).compareTo("Mobile Number") == 0) {
								itemForm.setItemValue(index, selectedContact.mobileNumber);
							} else if (itemForm.getItemLabel(index).compareTo("MSN Username") == 0) {
								itemForm.setItemValue(index, selectedContact.msnUsername);
							} else if (itemForm.getItemLabel(index).compareTo("Yahoo! ID") == 0) {
								itemForm.setItemValue(index, selectedContact.yahooId);
							} else if (itemForm.getItemLabel(index).compareTo("AIM Username") == 0) {
								itemForm.setItemValue(index, selectedContact.aimUsername);
							} else if (itemForm.getItemLabel(index).compareTo("Gtalk Username") == 0) {
								itemForm.setItemValue(index, selectedContact.gtalkUsername);
							}
						}
					}

					screenId = 9;
					setState(0);
					repaint();
					return;
				} else if (label.compareTo("Sign In") == 0) {
					showAlert("Connect", this.getState(), "Connecting to " + this.getImTypeName());
					// IM codes 85, 86 and 88 map to service codes 2, 4 and 3, and any other code
					// to 6.
					dispatcher.sendFlaggedSetting((short) 206,
							imType == 85 ? 2 : (imType == 86 ? 4 : (imType == 88 ? 3 : 6)), 1, showOfflineContacts);
					return;
				} else if (label.compareTo("Sign Out") == 0) {
					showAlert("Disconnect", this.getState(), "Disconnecting from " + this.getImTypeName());
					// Sign-out sends 302 with the same service code mapping.
					dispatcher.sendFlaggedSetting((short) 302,
							imType == 85 ? 2 : (imType == 86 ? 4 : (imType == 88 ? 3 : 6)), -1, false);
					return;
				} else if (label.compareTo("Add/Edit IM") == 0) {
					// Without cached IM details they are fetched first (905); otherwise the setup
					// form is prefilled from the matching attribute pair.
					loginStep = 2;
					if (imDetails == null) {
						showAlert("IM Details", this.getState(), "Zorven...");
						dispatcher.sendEmptyPacket((short) 905);
						return;
					}

					if (imType == 85) {
						itemForm = new ItemForm("MSN Setup", 22, "MSN");
						itemForm.updateCredentials(
								imDetails.getStringAttribute((short) 15) != null
										? imDetails.getStringAttribute((short) 15) : "",
								imDetails.getStringAttribute((short) 16) != null
										? imDetails.getStringAttribute((short) 16) : "");
					} else if (imType == 86) {
						itemForm = new ItemForm("Yahoo! Setup", 22, "Yahoo!");
						itemForm.updateCredentials(
								imDetails.getStringAttribute((short) 18) != null
										? imDetails.getStringAttribute((short) 18) : "",
								imDetails.getStringAttribute((short) 19) != null
										? imDetails.getStringAttribute((short) 19) : "");
					} else if (imType == 87) {
						itemForm = new ItemForm("Gtalk Setup", 22, "Google Talk");
						itemForm.updateCredentials(
								imDetails.getStringAttribute((short) 24) != null
										? imDetails.getStringAttribute((short) 24) : "",
								imDetails.getStringAttribute((short) 25) != null
										? imDetails.getStringAttribute((short) 25) : "");
					} else if (imType == 88) {
						itemForm = new ItemForm("AIM Setup", 22, "AIM");
						itemForm.updateCredentials(
								imDetails.getStringAttribute((short) 21) != null
										? imDetails.getStringAttribute((short) 21) : "",
								imDetails.getStringAttribute((short) 22) != null
										? imDetails.getStringAttribute((short) 22) : "");
					}

					screenId = 22;
					setState(0);
					repaint();
					return;
				} else if (label.compareTo("Open Chat Rooms") == 0) {
					roomQuery = null;
					// Starts a fresh room list, passing the recent rooms along.
					chatRooms.removeAllElements();
					showAlert("Chat Rooms", 0, "Zorven...");
					dispatcher.sendRoomListRequest(null, -1, joinRecentEntries());
					return;
				} else if (label.compareTo("Open Mail") == 0) {
					this.startRequest(mailUrl, null, 48);
					repaint();
					return;
				} else if (label.compareTo("Expand") == 0) {
					synchronized (rosterView) {
						// Expand calls setExpanded with false and Collapse with true.
						rosterView.setExpanded(false, ContactListPanel.getSelectedIndex());
					}

					setState(0);
					repaint();
					return;
				} else if (label.compareTo("Collapse") == 0) {
					rosterView.setExpanded(true, ContactListPanel.getSelectedIndex());
					ContactListPanel.setRedraw(true);
					setState(0);
					repaint();
					return;
				} else if (label.compareTo("Delete Contact") == 0) {
					actionCode = 21;
					selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					confirmDialog = new ListMenu(this, 22, "Delete Contact", this.getState());
					// The extra desktop warning is added when the contact has any IM id.
					confirmDialog.setText("You are about to delete \"" + selectedContact.displayName
							+ "\" from your contact list."
							+ (selectedContact.msnUsername == null && selectedContact.yahooId == null
									&& selectedContact.aimUsername == null
									&& selectedContact.gtalkUsername == null ? ""
											: "This will also delete this contact from your desktop IM."));
					setState(22);
					repaint();
					return;
				} else if (label.compareTo("Delete Group") == 0) {
					selectedGroup = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					// A group can only be deleted when its memberCount is 0 and another group
					// remains.
					if (selectedGroup.memberCount == 0) {
						if (rosterView.getContacts().size() > 1) {
							actionCode = 22;
							confirmDialog = new ListMenu(this, 22, "Delete Group", this.getState());
							confirmDialog.setText("You are about to delete the group \"" + selectedGroup.groupName
									+ "\" from your contact list.");
							setState(22);
						} else {
							showDialog("You must have at least one group.", actionCode, "Warning", 2, screenId, 21);
						}
					} else {
						showDialog("Group must be empty and must not contain hidden contacts.", actionCode,
								"Warning", 2, screenId, 21);
					}

					repaint();
					return;
				} else if (label.compareTo("Exit") == 0) {
					showAlert("Logout", 0, "Logging Out...");
					dispatcher.sendEmptyPacket((short) 300);
					return;
				} else if (label.compareTo("About mig33") == 0) {
					screenId = 1;
					setState(0);
					repaint();
					return;
				} else if (label.compareTo("Make Call") == 0) {
					// Opens the call form with the contact's mobile number as destination and the
					// default origin; when the destination is prefilled the cursor skips past the
					// origin to the next type-5 row, otherwise it waits on the empty destination.
					if (accountActivated) {
						screenId = 17;
						this.setState(0);
						itemForm = new ItemForm("Make Call", 17, null);
						Record contact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
						boolean focusCallButton = true;

						for (int index = 0; index < itemForm.getItemCount(); ++index) {
							if (itemForm.getItemType(index) == 0 || itemForm.getItemType(index) == 3) {
								if (itemForm.getItemLabel(index) != null
										&& itemForm.getItemLabel(index).equals("Destination Number")) {
									if (contact.kind == 1 && contact.mobileNumber != null) {
										itemForm.setItemValue(index, contact.mobileNumber);
									} else {
										itemForm.setSelectedIndex(index);
										focusCallButton = false;
									}
								} else if (itemForm.getItemLabel(index) != null
										&& itemForm.getItemLabel(index).equals("Origin Number")) {
									itemForm.setItemValue(index, defaultOrigin);
									if (focusCallButton) {
										// Relies on a type-5 row following the origin field.
										while (itemForm.getItemType(index) != 5) {
											++index;
										}

										itemForm.setSelectedIndex(index);
									}
									break;
								}
							}
						}
					} else {
						// Unactivated accounts get a notice whose Continue (actionCode 23) opens
						// activation.
						pendingConfirm = true;
						confirmDialog = new ListMenu(this, 22, "Info", this.getState());
						confirmDialog.setText("You need to activate your account first.");
						setState(22);
						actionCode = 23;
					}

					repaint();
					return;
				} else if (label.compareTo("Add Contact") == 0) {
					screenId = 3;
					this.setState(0);
					repaint();
					return;
				} else if (label.compareTo("Invite Friend") == 0) {
					screenId = 23;
					this.setState(0);
					repaint();
					return;
				} else if (label.compareTo("My Scrapbook") == 0) {
					if (scrapbookUrl == null) {
						showAlert("My Scrapbook", this.getState(), "Zorven...");
						dispatcher.sendSetting((byte) 1, null);
						return;
					}

					this.startRequest(scrapbookUrl, null, 48);
					repaint();
					return;
				} else if (label.compareTo("mig33 Community") == 0) {
					if (communityUrl == null) {
						showAlert("mig33 Community", this.getState(), "Zorven...");
						dispatcher.sendSetting((byte) 5, null);
						return;
					}

					this.startRequest(communityUrl, null, 48);
					repaint();
					return;
				} else if (label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0) {
					if (label.compareTo("Add Group") == 0) {
						actionCode = 0;
					} else if (label.compareTo("Rename Group") == 0) {
						actionCode = 10;
						selectedGroup = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					}

					setState(0);
					// Add Group uses actionCode 0 and Rename 10; the typed name is handled in the
					// input branch.
					showInputBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, actionCode);
					return;
				} else if (label.compareTo("Send SMS") == 0) {
					if (accountActivated) {
						// SMS is two steps: the text now (actionCode 1), then the number,
						// prefilled from a kind-1 contact.
						actionCode = 1;
						selectedContact = null;
						selectedGroup = null;
						if (ContactListPanel.getItem(ContactListPanel.getSelectedIndex()).kind == 1) {
							selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
						}

						setState(0);
						showInputBox("SMS Message:", "", 160, 0, 1);
						return;
					}

					pendingConfirm = true;
					actionCode = 23;
					confirmDialog = new ListMenu(this, 22, "Info", this.getState());
					confirmDialog.setText("You need to activate your account first.");
					setState(22);
					repaint();
					return;
				} else if (label.compareTo("Settings") == 0) {
					setState(3);
					settingsMenu.reset();
					// Row 3 shows HTTP when Main.connectionState equals Main.statusOk, and TCP
					// otherwise.
					settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2,
							Main.connectionState == Main.statusOk ? "HTTP" : "TCP", -1, null);
					repaint();
					return;
				} else if (label.compareTo("Move to Group") == 0) {
					selectedContact = ContactListPanel.getItem(ContactListPanel.getSelectedIndex());
					showGroupPicker("Add to Group", this.getState());
					setState(8);
					repaint();
					return;
				} else if (label.compareTo("Set Presence") == 0) {
					currentMenu = new ListMenu(this, 9, "Presence", 0);
					currentMenu.addItem(8, "Online", (byte) 1, null, 1);
					currentMenu.addItem(9, "Away", (byte) 1, null, 4);
					currentMenu.addItem(10, "Busy", (byte) 1, null, 3);
					currentMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
					this.setState(9);
					repaint();
					return;
				} else if (label.compareTo("Other IM") == 0) {
					this.showImTypes();
					repaint();
					return;
				} else if (label.compareTo("Save Password") == 0) {
					// Toggles read the stored value, write its opposite, then read again for the
					// label.
					saveSetting(1, getSetting(1) == 1 ? 0 : 1);
					settingsMenu.setItem(0, -1, "Save Password", (byte) 1, getSetting(1) == 1 ? "ON" : "OFF", -1,
							null);
					setState(3);
					this.repaint();
					return;
				} else if (label.compareTo("Sound") == 0) {
					saveSetting(2, getSetting(2) == 1 ? 0 : 1);
					settingsMenu.setItem(1, -1, "Sound", (byte) 1, getSetting(2) == 1 ? "ON" : "OFF", -1, null);
					setState(3);
					this.repaint();
					return;
				} else if (label.compareTo("Emoticons") == 0) {
					// Emoticons are flipped in memory first, so the label uses emoticonMode rather
					// than re-reading the store.
					emoticonMode = emoticonMode == 1 ? 0 : 1;
					saveSetting(11, emoticonMode);
					settingsMenu.setItem(4, -1, "Emoticons", (byte) 1, emoticonMode == 1 ? "ON" : "OFF", -1, null);
					setState(3);
					this.repaint();
					return;
				} else if (label.compareTo("Clear Cache") == 0) {
					// run() prunes on a later pass, then stops this dialog and returns to
					// settings.
					showAlert("Clear Cache", this.getState(), "zorven.example");
					clearCachePending = true;
					repaint();
					return;
				} else if (label.compareTo("My Account") == 0) {
					if (accountUrl == null) {
						showAlert("My Account", this.getState(), "Zorven...");
						dispatcher.sendSetting((byte) 4, null);
						return;
					}

					this.startRequest(accountUrl, null, 48);
					repaint();
					return;
				} else if (label.compareTo("My Profile") == 0) {
					if (profileUrl == null) {
						showAlert("My Profile", this.getState(), "Zorven...");
						dispatcher.sendSetting((byte) 3, null);
						return;
					}

					this.startRequest(profileUrl, null, 48);
					repaint();
					return;
				} else if (label.compareTo("Remove IM") == 0) {
					actionCode = 30;
					// Return state 24 brings the sign-in menu back if this confirm is cancelled.
					confirmDialog = new ListMenu(this, 22, "Remove IM", 24);
					confirmDialog.setText("Removing " + this.getImTypeName() + " IM will remove all "
							+ this.getImTypeName() + " contacts as well as your login details for that messenger.");
					this.setState(22);
					repaint();
					return;
				} else if (label.compareTo("Blocked Users") == 0) {
					showAlert("Blocked Users", this.getState(), "Zorven...");
					dispatcher.requestBlockedUsers();
					return;
				} else if (label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
					if (label.compareTo("Camera Retest") == 0) {
						// Retest clears the saved calibration so the test runs again.
						saveSetting(9, 0);
					}

					calibrationStep = 1;
					// Without a saved calibration, run() is woken to test sizes 1–8 while the
					// dialog shows step × 10 percent, 10% at the start and 90% after the eighth
					// test; with one, the size picker opens directly.
					if (getSetting(9) == 0) {
						calibrating = true;
						currentMenu = new ListMenu(this, 40, "Camera Settings", 3);
						currentMenu.setText("SABAR...." + calibrationStep * 10 + "%");
						this.setState(40);
						synchronized (this) {
							try {
								this.notify();
							} catch (Exception ex) {
							}
						}

						return;
					}

					this.showCameraSettings();
					repaint();
					return;
				}
			}
		} else if (command == writeCommand) {
			// Write opens a fresh message box (actionCode 7); rooms and group chats also get
			// Insert Username.
			actionCode = 7;
			this.setState(0);
			inputBox = new TextBox("", "", 320, 0);
			inputBox.addCommand(sendCommand);
			inputBox.addCommand(backCommand);
			inputBox.addCommand(insertEmoticonCommand);
			if (contactList.getItem(contactList.getSelectedIndex()).getState() == 2
					|| contactList.getItem(contactList.getSelectedIndex()).getState() == 3) {
				inputBox.addCommand(insertUsernameCommand);
			}

			inputBox.setCommandListener(this);
			inputBox.setTitle("Write Message:");
			display.setCurrent(inputBox);
			defaultCommand = sendCommand;
			return;
		} else if (command == backToListCommand) {
			// The history Back first clears a locked input; otherwise it reopens the previous page
			// address, if there is one.
			if (inputLocked) {
				inputLocked = false;
				return;
			}

			String previousUrl;
			if ((previousUrl = HtmlPageView.popHistory()) != null) {
				this.startRequest(previousUrl, null, 48);
			}

			return;
		} else if (command != continueCommand && command != sendCommand) {
			if (command == finishCommand) {
				// Finish on the group picker completes whichever add, move or accept opened it,
				// using the chosen group id.
				if (screenId == 3) {
					if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Mobile Number")) {
						showAlert("Add Contact", 8, "zorven.example");
						dispatcher.sendJoinRoom(inputBox.getString(), lastInput, null, null, null, null, null,
								imTypeMenu.getItemCode(imTypeMenu.getCursor()), false);
						return;
					}
				} else {
					if (screenId == 10) {
						showAlert("Move to Group", 8, "zorven.example");
						dispatcher.sendMoveContact(selectedContact.contactId,
								imTypeMenu.getItemCode(imTypeMenu.getCursor()));
						return;
					}

					if (screenId == 4) {
						showAlert("Add Contact", 0, "zorven.example");
						dispatcher.sendJoinRoom(null, null, lastInput, null, null, null, null,
								imTypeMenu.getItemCode(imTypeMenu.getCursor()), pendingConfirm);
						return;
					}

					if (screenId == 8) {
						String[] request = (String[]) pendingRequests.firstElement();
						showAlert("Accept Contact", 0, "zorven.example");
						dispatcher.sendContactUpdate(request[0], pendingConfirm, acceptShareMobile,
								imTypeMenu.getItemCode(imTypeMenu.getCursor()));
						return;
					}
				}
			} else if (command == editCommand) {
				// Edit opens an input box for the selected text row or toggles a checkbox (type
				// 6). Constraint 3 is PHONENUMBER for mobile numbers and 65536 is PASSWORD for
				// passwords outside registration.
				actionCode = 50;
				switch (screenId) {
					case 4:
					case 9:
					case 15:
					case 22:
					case 30:
						if (itemForm.getItemType(itemForm.getSelectedIndex()) != 0
								&& itemForm.getItemType(itemForm.getSelectedIndex()) != 16
								&& itemForm.getItemType(itemForm.getSelectedIndex()) != 1) {
							if (itemForm.getItemType(itemForm.getSelectedIndex()) == 6) {
								itemForm.setItemChecked(itemForm.getSelectedIndex(),
										!itemForm.isItemChecked(itemForm.getSelectedIndex()));
								repaint();
								return;
							}
							break;
						}

						if (screenId == 9) {
							actionCode = 11;
						} else if (screenId == 15) {
							actionCode = 9;
						} else if (screenId == 22) {
							actionCode = 25;
						}

						this.showInputBox(itemForm.getItemLabel(itemForm.getSelectedIndex()),
								itemForm.getItemValue(itemForm.getSelectedIndex()) != null
										? itemForm.getItemValue(itemForm.getSelectedIndex()) : "",
								320, itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Mobile Number") ? 3
										: (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Password")
												&& screenId != 30 ? 65536 : 0),
								actionCode);
						return;
					case 8:
						messageForm.setItemChecked(messageForm.getSelectedIndex(),
								!messageForm.isItemChecked(messageForm.getSelectedIndex()));
						repaint();
						return;
					default: {
						// Other form screens: 17 toggles checkboxes or asks for a phone number
						// (actionCode 6), 40 and 14 ask for numbers, and the Port field uses
						// NUMERIC (2).
						actionCode = 27;
						int constraints = 0;
						if (screenId == 23) {
							if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Mobile Number")) {
								constraints = 3;
							}
						} else if (screenId == 17) {
							if (itemForm.getItemType(itemForm.getSelectedIndex()) == 6) {
								itemForm.setItemChecked(itemForm.getSelectedIndex(),
										!itemForm.isItemChecked(itemForm.getSelectedIndex()));
								repaint();
								return;
							}

							actionCode = 6;
							constraints = 3;
						} else if (screenId == 40) {
							actionCode = 15;
							constraints = 3;
						} else if (screenId == 14) {
							actionCode = 24;
							constraints = 3;
						} else if (screenId == 13 && itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Port")) {
							constraints = 2;
						}

						this.showInputBox(itemForm.getItemLabel(itemForm.getSelectedIndex()),
								itemForm.getItemValue(itemForm.getSelectedIndex()) != null
										? itemForm.getItemValue(itemForm.getSelectedIndex()) : "",
								320, constraints, actionCode);
						return;
					}
				}
			} else if (command == exitCommand) {
				// Pre-login screens exit at once; elsewhere a logout (300) is sent.
				if (screenId != 15 && screenId != 42 && screenId != 49) {
					showAlert("Logout", 0, "Logging Out...");
					dispatcher.sendEmptyPacket((short) 300);
					return;
				}

				midlet.exitApp();
			}
		} else {
			// Continue with an overlay open finishes the dialog flow named by actionCode.
			if (state > 0) {
				switch (actionCode) {
					case 12:
					case 16:
						this.setState(0);
						// 12 also returns to the login form.
						if (actionCode == 12) {
							screenId = 15;
						}
						break;
					case 14:
						// Announcement seen, so login continues at step 3.
						announcementText = null;
						this.setState(0);
						actionCode = 0;
						this.handleLoginStep(3);
						break;
					case 15:
						if (hasInputText()) {
							trimTrailingNull();
							showAlert("Resend Code", 0, "Requesting Authentication Code...");
							dispatcher.sendRequest((short) 205, inputBox.getString());
						}

						return;
					case 18:
						// After the activate-first notice, Continue returns to the roster instead
						// of resuming login.
						if (!pendingConfirm) {
							handleLoginStep(1);
						} else {
							pendingConfirm = false;
							screenId = 10;
							setState(0);
						}
						break;
					case 19:
						this.setState(3);
						break;
					case 20:
						handleLoginStep(1);
						break;
					case 21:
						showAlert("Delete Contact", 0, "zorven.example");
						// Confirmed deletes send the id saved when the confirm opened.
						dispatcher.sendIdRequest((short) 406, selectedContact.contactId);
						return;
					case 22:
						showAlert("Delete Group", 0, "zorven.example");
						dispatcher.sendIdRequest((short) 409, selectedGroup.groupId);
						return;
					case 23:
						screenId = 41;
						this.setState(0);
						break;
					case 28:
						this.setState(0);
						this.callThrough(lastInput);
						break;
					case 29:
						showAlert("Make Call", 0, "Request Call Back...");
						// Requests a call back between lastInput and secondaryInput.
						dispatcher.requestCall(lastInput, secondaryInput, 0, 1);
						break;
					case 30:
						// Removing an IM blanks its username and password attributes before the
						// profile is re-sent.
						loginStep = 3;
						if (imDetails == null) {
							imDetails = new Packet((short) 906);
						}

						if (imType == 85) {
							showAlert("Remove IM", this.getState(), "Remove MSN...");
							imDetails.addAttribute(new Attribute((short) 15, ""));
							imDetails.addAttribute(new Attribute((short) 16, ""));
						} else if (imType == 86) {
							showAlert("Remove IM", this.getState(), "Remove YAHOO...");
							imDetails.addAttribute(new Attribute((short) 18, ""));
							imDetails.addAttribute(new Attribute((short) 19, ""));
						} else if (imType == 88) {
							showAlert("Remove IM", this.getState(), "Remove AIM...");
							imDetails.addAttribute(new Attribute((short) 21, ""));
							imDetails.addAttribute(new Attribute((short) 22, ""));
						} else if (imType == 87) {
							showAlert("Remove IM", this.getState(), "Remove GTalk...");
							imDetails.addAttribute(new Attribute((short) 24, ""));
							imDetails.addAttribute(new Attribute((short) 25, ""));
						}

						dispatcher.resendProfileRequest();
						break;
					case 35:
						showAlert("Block User", 29, "zorven.example");
						dispatcher.sendBooleanSetting(contactList.getItem(contactList.getSelectedIndex()).getTimestamp(),
								true);
						break;
					case 38:
						if (this.hasInputText() && currentMenu != null) {
							boolean found = false;

							// Reached with state still 31, because showInputBox keeps the overlay
							// state; the lowercased name is added only when it matches a listed
							// user from row 2 on.
							for (int index = 2; index < currentMenu.getCount(); ++index) {
								if (inputBox.getString().toLowerCase().equals(currentMenu.getText(index))) {
									found = true;
									break;
								}
							}

							if (found) {
								newRecord = new Record(inputBox.getString().toLowerCase(), 1, 1, 0);
								newRecord.setField(57, inputBox.getString().toLowerCase());
								contactList.addContact(newRecord, 1, 1);
								display.setCurrent(this);
							}
						}
						break;
					case 43:
						// Info dialog: return to the state it was opened from.
						this.setState(recentNumbersDialog.getRows());
						break;
					case 46:
						this.setState(0);
						this.commandAction(continueCommand, this);
						break;
					default:
						break;
				}

				repaint();
				return;
			}

			// Continue in an input box: actionCode names the entry being finished, and after most
			// cases the canvas comes back.
			if (display.getCurrent() == inputBox) {
				switch (actionCode) {
					case 0:
					case 8:
					case 10:
						if (this.hasInputText()) {
							if (actionCode == 0) {
								showAlert("Add Group", 0, "zorven.example");
								dispatcher.sendSingleValue(inputBox.getString());
								return;
							}

							if (actionCode == 10) {
								showAlert("Update", 0, "zorven.example");
								dispatcher.sendRenameGroup(inputBox.getString(), selectedGroup.groupId);
								return;
							}

							if (actionCode == 8) {
								showAlert("Send Mail", 0, "zorven.example");
								dispatcher.sendMessage((short) 9, selectedContact.mig33Username,
										selectedContact.contactId, inputBox.getString(), null, (short) 1);
							}
						}

						return;
					case 1:
						// SMS text saved; the number box follows, prefilled from the selected
						// contact.
						lastInput = inputBox.getString();
						showInputBox("Mobile Number",
								selectedContact != null && selectedContact.mobileNumber != null
										? selectedContact.mobileNumber : "",
								320, 3, 2);
						return;
					case 2:
						if (this.hasInputText()) {
							trimTrailingNull();
							showAlert("SMS", 0, "Sending SMS...");
							dispatcher.sendMessage((short) 2, inputBox.getString(), -1, lastInput, null, (short) 1);
						}

						return;
					case 4:
						if (this.hasInputText()) {
							trimTrailingNull();
							lastInput = inputBox.getString();
							// Mobile number saved in lastInput; the display name comes next
							// (actionCode 5).
							showInputBox("Display Name", "", 320, 0, 5);
						}

						return;
					case 5:
						if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
							// With several groups the picker opens and Finish completes the add;
							// otherwise the contact goes into the only group.
							if (this.showGroupPicker("Add to Group", this.getState()) > 1) {
								this.setState(8);
								break;
							}

							showAlert("Add Contact", 0, "zorven.example");
							dispatcher.sendJoinRoom(inputBox.getString(), lastInput, null, null, null, null, null,
									imTypeMenu.getItemCode(0), false);
							return;
						}

						return;
					case 6:
					case 9:
					case 11:
					case 15:
					case 24:
					case 25:
					case 27:
						// Values typed into a box titled Username are stored lowercased.
						if (inputBox.getTitle().equals("Username")) {
							itemForm.setItemValue(itemForm.getSelectedIndex(), inputBox.getString().toLowerCase());
							break;
						}

						this.trimTrailingNull();
						itemForm.setItemValue(itemForm.getSelectedIndex(), inputBox.getString());
						break;
					case 7: {
						String message;
						// Non-empty messages are echoed locally unless they start with '/', then
						// sent by the panel's route: titled panels as room messages, panels with a
						// status id as private messages, and otherwise to the timestamp name.
						if ((message = inputBox.getString().trim()).length() > 0) {
							synchronized (contactList) {
								selectedItem = contactList.getItem(contactList.getSelectedIndex());
								if (!message.startsWith("/")) {
									selectedItem.addMessage(0, PacketDispatcher.credentials[0], message,
											IconPicker.matchNames(message), (short) 1, -1, -1);
								}

								if (selectedItem.getTitle() != null) {
									dispatcher.sendRoomMessage((short) selectedItem.getKind(), selectedItem.getTitle(),
											message, selectedItem.getState(), null, (short) 1);
								} else if (selectedItem.getStatus() != -1) {
									dispatcher.sendMessage((short) selectedItem.getKind(), selectedItem.getTextByKind(),
											selectedItem.getStatus(), message, null, (short) 1);
								} else if (selectedItem.getTimestamp() != null) {
									dispatcher.sendMessage((short) selectedItem.getKind(), selectedItem.getTimestamp(),
											-1, message, null, (short) 1);
								}
							}

							screenId = 6;
							break;
						}

						return;
					}
					case 13:
						if (this.hasInputText()) {
							showAlert("Authenticate Account", 0, "zorven.example");
							dispatcher.sendRequest((short) 204, inputBox.getString());
						}
						break;
					case 31:
						if (this.hasInputText()) {
							showAlert("Add Contact", 0, "zorven.example");
							// Adds a contact by IM id; the form row's label picks which id field
							// carries it.
							if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("MSN")) {
								dispatcher.sendJoinRoom(null, null, null, null, inputBox.getString().trim(), null, null,
										-1, false);
								return;
							}

							if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Yahoo!")) {
								dispatcher.sendJoinRoom(null, null, null, null, null, inputBox.getString().trim(), null,
										-1, false);
								return;
							}

							if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Google Talk")) {
								dispatcher.sendJoinRoom(null, null, null, null, null, null, inputBox.getString().trim(),
										-1, false);
								return;
							}

							if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("AIM")) {
								dispatcher.sendJoinRoom(null, null, null, inputBox.getString().trim(), null, null, null,
										-1, false);
							}
						}

						return;
					case 47:
						pageView.submitInput(inputBox.getString());
						break;
					case 50:
						// The two username fields are stored lowercased.
						if (!itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("mig33 Username")
								&& !itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Recipient username")) {
							itemForm.setItemValue(itemForm.getSelectedIndex(), inputBox.getString());
							break;
						}

						itemForm.setItemValue(itemForm.getSelectedIndex(), inputBox.getString().toLowerCase());
						break;
					default:
						break;
				}

				display.setCurrent(this);
				repaint();
				return;
			}

			// Continue on a form screen: Help and navigation rows are handled by label, and any
			// other row submits the form after validation.
			switch (screenId) {
				case 3:
				case 4:
				case 9:
				case 11:
				case 13:
				case 14:
				case 15:
				case 17:
				case 22:
				case 23:
				case 30:
				case 34:
				case 40:
				case 41:
					// Built first so validation can write its message into it; its return state 0
					// brings the form back.
					errorDialog = new ListMenu(this, 21, "Error", 0);
					if (itemForm.getItemLabel(itemForm.getSelectedIndex()).compareTo("Help?") == 0) {
						// Help topics: 34 or 4 for calls depending on call-through, 5
						// registration, 2 create room, 1 search.
						if (screenId == 17) {
							showAlert("Make Call", 0, "Zorven...");
							if (callThroughEnabled) {
								dispatcher.requestHelp(34);
							} else {
								dispatcher.requestHelp(4);
							}
						} else if (screenId == 30) {
							showAlert("Registration", 0, "Zorven...");
							dispatcher.requestHelp(5);
						} else if (screenId == 11) {
							showAlert("Create Room", 0, "Zorven...");
							dispatcher.requestHelp(2);
						} else if (screenId == 34) {
							showAlert("Search Room", 0, "Zorven...");
							dispatcher.requestHelp(1);
						}
					} else if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("mig33")) {
						screenId = 4;
					} else {
						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Mobile Number")
								&& itemForm.getItemType(itemForm.getSelectedIndex()) == 5) {
							showInputBox("Mobile Number", "", 320, 3, 4);
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("MSN")) {
							showInputBox("MSN Username", "", 320, 0, 31);
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("AIM")) {
							showInputBox("AIM Username", "", 320, 0, 31);
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Google Talk")) {
							showInputBox("Gtalk Username", "", 320, 0, 31);
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Yahoo!") && screenId == 3) {
							showInputBox("Yahoo! ID", "", 320, 0, 31);
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Connection Type")) {
							connectionTypeSelected = true;
							screenId = 42;
							repaint();
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Enter Code")) {
							showInputBox("Enter Code", "", 320, 2, 13);
							return;
						}

						if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Resend Code")) {
							screenId = 40;
						} else if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Remind me later")) {
							if (!pendingConfirm) {
								handleLoginStep(2);
							} else {
								pendingConfirm = false;
								screenId = 10;
							}
						} else if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Forgot Details")) {
							screenId = 14;
						} else if (!itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Register")) {
							// Validation walks every row: text rows (types 0, 16, 3) are read by
							// label, type 1 is a password and type 6 a checkbox keyed by its
							// value. The first missing required field stops the walk with "<label>
							// is required.". Example: an empty Password on login shows "Password
							// is required." in the error dialog.
							formValid = true;
							shareMobile = false;
							userName = null;
							password = null;
							mobileNumber = null;
							destinationNumber = null;
							originNumber = null;
							roomName = null;
							mig33Username = null;
							displayName = null;
							msnUsername = null;
							aimUsername = null;
							yahooId = null;
							gtalkUsername = null;
							serverHost = null;
							serverPort = null;
							fieldLabel = null;
							fieldValue = null;
							fieldHasValue = false;
							String securityCode = null;

							for (int index = 0; index < itemForm.getItemCount(); ++index) {
								fieldLabel = itemForm.getItemLabel(index);
								fieldHasValue = (fieldValue = itemForm.getItemValue(index)) != null
										&& fieldValue.length() > 0;
								if (itemForm.getItemType(index) != 0 && itemForm.getItemType(index) != 16
										&& itemForm.getItemType(index) != 3) {
									if (itemForm.getItemType(index) == 1) {
										if (fieldLabel.equals("Password")) {
											if (!fieldHasValue) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}

											password = fieldValue;
											if (screenId == 15) {
												password = fieldValue.toString();
											}
										}
									} else if (itemForm.getItemType(index) == 6) {
										if (itemForm.getItemValue(index).equals("TC")) {
											if (!itemForm.isItemChecked(index)) {
												formValid = false;
												errorDialog.updateText("You must agree to the terms and conditions.");
												break;
											}
										} else if (itemForm.getItemValue(index).equals("Share Mobile")) {
											shareMobile = itemForm.isItemChecked(index);
										} else if (itemForm.getItemValue(index).equals("Save Password")) {
											// Checkboxes save their settings immediately, even
											// when a later field fails validation.
											saveSetting(1, itemForm.isItemChecked(index) ? 1 : 0);
											settingsMenu.setItem(0, -1, "Save Password", (byte) 1,
													getSetting(1) == 1 ? "ON" : "OFF", -1, null);
										} else if (itemForm.getItemValue(index).equals("Sign in as Invisible")) {
											saveSetting(13, itemForm.isItemChecked(index) ? 1 : 0);
										} else if (itemForm.getItemValue(index).equals("Call-through")) {
											// Call-through stores 2 when checked and 1 otherwise.
											saveSetting(15, itemForm.isItemChecked(index) ? 2 : 1);
										} else {
											// Remaining checkboxes are IM toggles matched by
											// label; an unmatched label saves setting 6.
											int settingId;
											if (itemForm.getItemLabel(index).equals("MSN")) {
												settingId = 4;
											} else if (itemForm.getItemLabel(index).equals("Yahoo!")) {
												settingId = 5;
											} else if (itemForm.getItemLabel(index).equals("AIM")) {
												settingId = 7;
											} else if (itemForm.getItemLabel(index).equals("Google Talk")) {
												settingId = 3;
											} else {
												settingId = 6;
											}

											saveSetting(settingId, itemForm.isItemChecked(index) ? 1 : 0);
											if (itemForm.getItemLabel(index).equals("Show offline contacts")) {
												showOfflineContacts = itemForm.isItemChecked(index);
											}
										}
									}
								} else if (!fieldLabel.equals("Username") && !fieldLabel.equals("Recipient username")) {
									if (!fieldLabel.equals("Display Name") && !fieldLabel.equals("Your name")) {
										if (fieldLabel.equals("mig33 Username")) {
											if (fieldHasValue) {
												mig33Username = fieldValue;
											} else if (screenId != 9) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}
										} else if (fieldLabel.equals("MSN Username")) {
											if (fieldHasValue) {
												msnUsername = fieldValue;
											}
										} else if (fieldLabel.equals("AIM Username")) {
											if (fieldHasValue) {
												aimUsername = fieldValue;
											}
										} else if (fieldLabel.equals("Gtalk Username")) {
											if (fieldHasValue) {
												gtalkUsername = fieldValue;
											}
										} else if (fieldLabel.equals("Yahoo! ID")) {
											if (fieldHasValue) {
												yahooId = fieldValue;
											}
										} else if (fieldLabel.equals("Password")) {
											if (!fieldHasValue) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}

											password = fieldValue;
										} else if (fieldLabel.equals("Enter Security Code")) {
											if (!fieldHasValue) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}

											securityCode = fieldValue;
										} else if (fieldLabel.equals("Mobile Number")) {
											if (fieldHasValue) {
												mobileNumber = fieldValue;
											} else if (screenId != 9) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}
										} else if (fieldLabel.equals("Destination Number")) {
											if (!fieldHasValue) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}

											destinationNumber = fieldValue;
										} else if (fieldLabel.equals("Origin Number")) {
											if (!fieldHasValue) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}

											originNumber = fieldValue;
										} else if (!fieldLabel.equals("Room Name") && !fieldLabel.equals("New room name")) {
											if (fieldLabel.equals("Server")) {
												if (!fieldHasValue) {
													formValid = false;
													errorDialog.updateText(fieldLabel + " is required.");
													break;
												}

												serverHost = fieldValue;
											} else if (fieldLabel.equals("Port")) {
												if (!fieldHasValue) {
													formValid = false;
													errorDialog.updateText(fieldLabel + " is required.");
													break;
												}

												serverPort = fieldValue;
											}
										} else {
											if (!fieldHasValue) {
												formValid = false;
												errorDialog.updateText(fieldLabel + " is required.");
												break;
											}

											roomName = fieldValue;
										}
									} else {
										if (!fieldHasValue) {
											formValid = false;
											errorDialog.updateText(fieldLabel + " is required.");
											break;
										}

										displayName = fieldValue;
									}
								} else {
									if (!fieldHasValue) {
										formValid = false;
										errorDialog.updateText(fieldLabel + " is required.");
										break;
									}

									userName = itemForm.getItemValue(index);
									if (screenId == 15) {
										mig33Username = fieldValue;
									}
								}
							}

							// Valid forms send per screen; invalid ones show the error dialog
							// (state 21).
							if (formValid) {
								switch (screenId) {
									case 4:
										lastInput = mig33Username;
										pendingConfirm = shareMobile;
										// Add by username: the name and share choice are
										// remembered for Finish in case the group picker opens.
										if (this.showGroupPicker("Add to Group", this.getState()) > 1) {
											this.setState(8);
											repaint();
											break;
										}

										showAlert("Add Contact", 0, "zorven.example");
										dispatcher.sendJoinRoom(null, null, mig33Username, null, null, null, null,
												imTypeMenu.getItemCode(0), shareMobile);
										break;
									case 9:
										showAlert("Update Details", 0, "zorven.example");
										dispatcher.sendUpdateContact(displayName, mobileNumber, mig33Username,
												msnUsername, yahooId, aimUsername, gtalkUsername,
												selectedContact.contactId, selectedContact.groupId);
										break;
									case 11:
										showAlert("Create Room", 0, "zorven.example");
										dispatcher.sendRequest((short) 705, roomName);
										break;
									case 13:
										// Manual connection: switches to statusConnected with the
										// typed host and port, then sends a test packet.
										Main.connectionState = Main.statusConnected;
										GatewayClient.gatewayHost = serverHost;
										GatewayClient.gatewayPort = serverPort;
										showAlert("Ping", 0, "Testing Connection...");
										dispatcher.sendEmptyPacket((short) 2);
										break;
									case 14:
										showAlert("Forgot Details", 0, "Requesting Info...");
										dispatcher.requestForgotDetails(mobileNumber);
										break;
									case 15:
										showAlert("Login", 0, "LG KONEK...");
										dispatcher.sendLogin(mig33Username, password);
										break;
									case 17:
										showAlert("Make Call", 0, "Zorven...");
										// The selected row decides: Call now saves both numbers to
										// the recent lists first and uses the stored call mode
										// when call-through is on; Compare Rates asks with mode 0.
										if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Call now")) {
											saveRecentList("Destination Number", destinationNumber, recentDestinations);
											saveRecentList("Origin Number", originNumber, recentOrigins);
											dispatcher.requestCall(originNumber, destinationNumber, 1,
													callThroughEnabled ? getSetting(15) : 1);
											break;
										}

										if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Compare Rates")) {
											dispatcher.requestCall(originNumber, destinationNumber, 1, 0);
										}
										break;
									case 22:
										// Credentials go into the shared packet 906 under the
										// attribute trio for imType, with the flag attribute set
										// to 0.
										if (imDetails == null) {
											imDetails = new Packet((short) 906);
										}

										if (imType == 85) {
											showAlert("MSN Setup", this.getState(), "zorven.example");
											imDetails.addAttribute(new Attribute((short) 15, userName));
											imDetails.addAttribute(new Attribute((short) 16, password));
											imDetails.addAttribute(new Attribute((short) 17, (byte) 0));
										} else if (imType == 86) {
											showAlert("Yahoo! Setup", this.getState(), "zorven.example");
											imDetails.addAttribute(new Attribute((short) 18, userName));
											imDetails.addAttribute(new Attribute((short) 19, password));
											imDetails.addAttribute(new Attribute((short) 20, (byte) 0));
										} else if (imType == 87) {
											showAlert("Gtalk Setup", this.getState(), "zorven.example");
											imDetails.addAttribute(new Attribute((short) 24, userName));
											imDetails.addAttribute(new Attribute((short) 25, password));
											imDetails.addAttribute(new Attribute((short) 26, (byte) 0));
										} else if (imType == 88) {
											showAlert("AIM Setup", this.getState(), "zorven.example");
											imDetails.addAttribute(new Attribute((short) 21, userName));
											imDetails.addAttribute(new Attribute((short) 22, password));
											imDetails.addAttribute(new Attribute((short) 23, (byte) 0));
										}

										dispatcher.resendProfileRequest();
										break;
									case 23:
										showAlert("Invite Friend", 0, "zorven.example");
										dispatcher.sendTextMessage(mobileNumber, displayName);
										break;
									case 30:
										showAlert("Registration", 0, "Registering User...");
										dispatcher.sendRegister(userName, password, mobileNumber,
												ItemForm.resources.getStringAttribute((short) 2), securityCode);
										break;
									case 34:
										// The search term is kept so later pages stay within it.
										currentMenu = null;
										roomQuery = roomName;
										showAlert("Search Room", 0, "Zorven...");
										dispatcher.sendRoomListRequest(roomName, -1, null);
										break;
									case 40:
										showAlert("Resend Code", 0, "zorven.example");
										dispatcher.sendRequest((short) 205, mobileNumber);
										break;
									default:
										break;
								}
							} else {
								setState(21);
							}
						} else {
							showAlert("Registration", 0, "");
							dispatcher.sendLogout();
						}
					}

					repaint();
					return;
				case 8:
					// Allow reads the two checkboxes: an unchecked Add to Contact List clears
					// pendingConfirm and an unchecked Share Mobile clears acceptShareMobile; the
					// group picker opens when there is more than one group.
					if (messageForm.getItemLabel(messageForm.getSelectedIndex()).equals("Allow")) {
						pendingConfirm = true;
						acceptShareMobile = true;

						for (int index = 0; index < messageForm.getItemCount(); ++index) {
							if (messageForm.getItemType(index) == 6) {
								if (messageForm.getItemValue(index).equals("Add to Contact List")) {
									if (!messageForm.isItemChecked(index)) {
										pendingConfirm = false;
									}
								} else if (messageForm.getItemValue(index).equals("Share Mobile")
										&& !messageForm.isItemChecked(index)) {
									acceptShareMobile = false;
								}
							}
						}

						if (this.showGroupPicker("Add to Group", this.getState()) > 1) {
							this.setState(8);
							display.setCurrent(this);
							repaint();
							return;
						}

						showAlert("Accept Contact", 0, "zorven.example");
						synchronized (pendingRequests) {
							pendingRequest = (String[]) pendingRequests.firstElement();
							dispatcher.sendContactUpdate(pendingRequest[0], pendingConfirm, acceptShareMobile,
									imTypeMenu.getItemCode(0));
						}

						return;
					}

					if (messageForm.getItemLabel(messageForm.getSelectedIndex()).equals("Reject")) {
						showAlert("Contact Request", 0, "zorven.example");
						synchronized (pendingRequests) {
							String[] request = (String[]) pendingRequests.firstElement();
							dispatcher.sendRequest((short) 414, request[0]);
						}

						return;
					}

					// View User opens the request's second element as a page.
					if (messageForm.getItemLabel(messageForm.getSelectedIndex()).equals("View User")) {
						synchronized (pendingRequests) {
							this.startRequest(((String[]) pendingRequests.firstElement())[1], null, 48);
						}

						repaint();
						return;
					}

					// Skip drops only the first request; the next paint shows the following one.
					if (messageForm.getItemLabel(messageForm.getSelectedIndex()).equals("Skip")) {
						synchronized (pendingRequests) {
							pendingRequests.removeElementAt(0);
						}

						screenId = 10;
						this.setState(0);
						repaint();
						return;
					}

					if (messageForm.getItemLabel(messageForm.getSelectedIndex()).equals("Skip All")) {
						synchronized (pendingRequests) {
							pendingRequests.removeAllElements();
						}

						screenId = 10;
						this.setState(0);
						repaint();
						return;
					}
					break;
				case 42:
					if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Manual")) {
						screenId = 13;
						repaint();
						return;
					}

					// HTTP is saved as setting 10; the other choice only changes
					// Main.connectionState and is not saved.
					if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("HTTP")) {
						Main.connectionState = Main.statusOk;
						saveSetting(10, Main.connectionState);
					} else {
						Main.connectionState = Main.statusConnected;
					}

					showAlert("Connection", 0, "LG KONEK...");
					dispatcher.sendEmptyPacket((short) 2);
					return;
				case 43:
					if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Login")) {
						screenId = 15;
					} else if (itemForm.getItemLabel(itemForm.getSelectedIndex()).equals("Registration")) {
						screenId = 30;
						showAlert("Registration", 0, "");
						dispatcher.sendLogout();
					}

					repaint();
					return;
				case 44:
				case 46:
				case 48:
					// The focused element returns an action: 2 sends parts[1] into the selected
					// chat as a type-5 message, 0 and 1 open parts[1] with app id parts[2], 4
					// hands parts[1] to the platform and exits, and any other opens the upload
					// source menu (actionCode 26).
					if ((responseParts = pageView.activateFocused()) != null) {
						if (responseParts[0].equals("2")) {
							synchronized (contactList) {
								selectedItem = contactList.getItem(contactList.getSelectedIndex());
								selectedItem.addMessage(0, PacketDispatcher.credentials[0],
										"Sending Photo in progress...", null, (short) 1, -1, -1);
								if (selectedItem.getStatus() != -1) {
									dispatcher.sendMessage((short) selectedItem.getKind(), selectedItem.getTextByKind(),
											selectedItem.getStatus(), responseParts[1], null, (short) 5);
								} else if (selectedItem.getTitle() != null) {
									dispatcher.sendRoomMessage((short) selectedItem.getKind(), selectedItem.getTitle(),
											responseParts[1], selectedItem.getState(), null, (short) 5);
								} else if (selectedItem.getStatus() == -1 && selectedItem.getTitle() == null) {
									dispatcher.sendMessage((short) selectedItem.getKind(), selectedItem.getTextByKind(),
											selectedItem.getStatus(), responseParts[1], null, (short) 5);
								}
							}

							screenId = 6;
						} else if (!responseParts[0].equals("0") && !responseParts[0].equals("1")) {
							if (responseParts[0].equals("4")) {
								try {
									midlet.platformRequest(responseParts[1]);
									midlet.exitApp();
								} catch (Exception ex) {
									this.showDialog("Unable to invoke native browser: " + ex.getMessage(), actionCode,
											"Error", 0, screenId, 21);
								}
							} else {
								currentMenu = new ListMenu(this, 28, "Upload Photos", this.getState());
								actionCode = 26;
								currentMenu.addItem(-1, "From Camera",
										UiHelper.isVideoCaptureSupported() ? (byte) 1 : (byte) 2, null, -1);
								currentMenu.addItem(-1, "From Storage",
										UiHelper.isFileConnectionSupported() ? (byte) 1 : (byte) 2, null, -1);
								this.setState(28);
							}
						} else {
							this.startRequest(responseParts[1], responseParts[2], 48);
						}
					}

					repaint();
					return;
				case 45:
				case 47:
					// In browse mode Continue opens the selected entry instead of sending.
					if (screenId == 47 && filePicker.mode == 0) {
						filePicker.openSelected();
						return;
					}

					// actionCode -1 sends the image into the selected chat; 26 uploads it with the
					// type taken from the page's focused element, with 3 sent as 1.
					if (actionCode == -1) {
						synchronized (contactList) {
							selectedItem = contactList.getItem(contactList.getSelectedIndex());
							selectedItem.addMessage(0, PacketDispatcher.credentials[0], "Sending Photo in progress...",
									null, (short) 1, -1, -1);
							if (selectedItem.getStatus() != -1) {
								dispatcher.sendMessage((short) selectedItem.getKind(), selectedItem.getTextByKind(),
										selectedItem.getStatus(), "Sending Photo in progress...",
										screenId == 45 ? photoCapture.imageData : filePicker.imageData, (short) 2);
							} else if (selectedItem.getTitle() != null) {
								dispatcher.sendRoomMessage((short) selectedItem.getKind(), selectedItem.getTitle(), null,
										selectedItem.getState(),
										screenId == 45 ? photoCapture.imageData : filePicker.imageData, (short) 2);
							} else if (selectedItem.getStatus() == -1 && selectedItem.getTitle() == null) {
								dispatcher.sendMessage((short) selectedItem.getKind(), selectedItem.getTextByKind(),
										selectedItem.getStatus(), "Sending Photo in progress...",
										screenId == 45 ? photoCapture.imageData : filePicker.imageData, (short) 2);
							}
						}

						screenId = 6;
					} else if (actionCode == 26) {
						short uploadType = 1;
						if (pageView != null) {
							String[] parts;
							if ((parts = pageView.activateFocused()) == null) {
								return;
							}

							if ((uploadType = Short.parseShort(parts[0])) == 3) {
								uploadType = 1;
							}
						}

						showAlert("Upload Photos", 0, "zorven.example");
						dispatcher.uploadPhoto((short) 1, screenId == 45 ? photoCapture.imageData : filePicker.imageData,
								uploadType);
						screenId = 48;
						actionCode = -1;
					}

					repaint();
					return;
				case 49:
					// The start screen leads to the connection choice form.
					itemForm = new ItemForm("mig33", 42, null);
					screenId = 42;
					repaint();
					return;
				default:
					return;
			}
		}
	}

	/* Descr: Show a single line text entry box (TextBox).	
	 * 
	 * @param label
	 * @param defaultText
	 * @param maxSize
	 * @param constraints
	 * @param actionNumber
	 */
	public final void showInputBox(String label, String defaultText, int maxSize, int constraints, int actionNumber) {
		// Every entry box is new and carries Continue and Back; actionCode records what Continue
		// and Back will finish.
		inputBox = new TextBox(label, defaultText, maxSize, constraints);
		inputBox.setCommandListener(this);
		inputBox.removeCommand(this.editCommand);
		inputBox.removeCommand(finishCommand);
		inputBox.removeCommand(sendCommand);
		inputBox.removeCommand(this.insertEmoticonCommand);
		inputBox.removeCommand(this.insertUsernameCommand);
		inputBox.addCommand(continueCommand);
		inputBox.addCommand(backCommand);
		actionCode = actionNumber;
		display.setCurrent(inputBox);
		defaultCommand = continueCommand;
	}

	/* Descr: Handle navigation keys and forward them to menus / forms.	
	 * 
	 * @param keyCode
	 */
	public final void keyPressed(int keyCode) {
		// Game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE; other keys are matched
		// by key code, where 49, 51, 55 and 57 are the digits 1, 3, 7 and 9.
		switch (getGameAction(keyCode)) {
			case 1:
				// Up moves within an open overlay first, and only otherwise on the base screen.
				if (state > 0) {
					getCurrentMenu().scrollUp();
					repaint();
					return;
				}

				switch (screenId) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						messageForm.scrollUp();
						repaint();
						return;
					case 6:
						if (contactList.getItem(contactList.getSelectedIndex()).scrollUp()) {
							// Chat and roster moves repaint only the area below the title.
							repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
							return;
						}
						break;
					case 7:
						if (iconPicker.moveUp()) {
							repaint();
							return;
						}
						break;
					case 10:
						rosterView.selectPrevious();
						repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
						return;
					case 44:
					case 48:
						if (pageLoadState > 1) {
							pageView.focusPrevious();
							repaint();
							return;
						}
						break;
					case 47:
						filePicker.moveUp();
						return;
					// Form screens move the selection; screen 8 uses messageForm.
					default:
						(screenId == 8 ? messageForm : itemForm).selectPrevious();
						repaint();
						return;
				}
				break;
			case 2:
				// Left and right on the roster or a chat switch panels through moveSelection(1)
				// and moveSelection(2).
				if (state == 0 && (screenId == 10 || screenId == 6)) {
					contactList.moveSelection(1);
					return;
				}

				// Left closes the recent-numbers list.
				if (state == 41) {
					state = 0;
					repaint();
					return;
				}

				if (screenId != 48 && screenId != 44) {
					if (screenId == 47) {
						if (filePicker.scrollLeft()) {
							repaint();
							return;
						}
						break;
					}

					if (screenId == 7 && iconPicker.moveLeft()) {
						repaint();
						return;
					}
					break;
				}

				if (pageLoadState > 1 && pageView.scrollLeft()) {
					repaint();
					return;
				}
				break;
			case 5:
				if (state == 0 && (screenId == 10 || screenId == 6)) {
					contactList.moveSelection(2);
					return;
				}

				if (screenId != 48 && screenId != 44) {
					if (screenId == 47) {
						if (filePicker.scrollRight()) {
							repaint();
							return;
						}
						break;
					}

					if (screenId == 7) {
						if (iconPicker.moveRight()) {
							repaint();
							return;
						}
						break;
					}

					// Right on a phone field (type 3) of the call form opens that field's recent
					// numbers, or an info dialog when there are none.
					if (screenId == 17 && state == 0 && itemForm.getItemType(itemForm.getSelectedIndex()) == 3) {
						Vector numbers;
						if ((numbers = loadRecentList(itemForm.getItemLabel(itemForm.getSelectedIndex()),
								itemForm.getItemLabel(itemForm.getSelectedIndex()) == "Destination Number"
										? recentDestinations : recentOrigins)).size() > 0) {
							currentMenu = new ListMenu(this, 41, "Recent Numbers", 0);
							state = 41;

							for (int index = 0; index < numbers.size(); ++index) {
								currentMenu.addItem(-1, numbers.elementAt(index).toString(), (byte) 1, null, -1);
							}
						} else {
							showDialog("You have no recently used numbers.", 43, "Recent Numbers", 0, screenId, 20);
						}

						repaint();
						return;
					}
					break;
				}

				if (pageLoadState > 1 && pageView.scrollRight()) {
					repaint();
					return;
				}
				break;
			case 6:
				if (state > 0) {
					getCurrentMenu().scrollDown();
					return;
				}

				switch (screenId) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49:
						messageForm.scrollDown();
						repaint();
						return;
					case 6:
						if (contactList.getItem(contactList.getSelectedIndex()).scrollDown()) {
							repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
							return;
						}
						break;
					case 7:
						if (iconPicker.moveDown()) {
							repaint();
							return;
						}
						break;
					case 10:
						rosterView.selectNext();
						repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
						return;
					case 44:
					case 48:
						if (pageLoadState > 1) {
							pageView.focusNext();
							return;
						}
						break;
					case 47:
						filePicker.moveDown();
						return;
					default:
						(screenId == 8 ? messageForm : itemForm).selectNext();
						repaint();
						return;
				}
				break;
			case 8:
				// Fire on a roster row prepares that row's menu as Menu would, then runs Menu and
				// Select in turn, so the entry under the cursor runs straight away.
				if (screenId == 10 && state == 0) {
					Record record;
					if ((record = ContactListPanel.getItem(ContactListPanel.getSelectedIndex())).kind == 3) {
						state = 10;
						chatRoomMenu.reset();
					} else if (record.kind == 4) {
						state = 39;
						mailMenu.reset();
					} else if (record.kind == 1) {
						state = 1;
						boolean hasAnyName = record.mig33Username != null || record.msnUsername != null
								|| record.yahooId != null || record.aimUsername != null
								|| record.gtalkUsername != null;
						boolean canChat = !(hasAnyName && record.mig33Hidden == 99);

						if (mailUrl != null) {
							if (canChat) {
								mainMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
							} else if (record.mig33Username != null) {
								mainMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
							} else {
								mainMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
							}
						} else {
							mainMenu.setItem(0, -1, "Chat", canChat ? (byte) 1 : (byte) 2, null, -1, null);
						}

						mainMenu.reset();
					} else if (record.kind == 0) {
						state = 2;
						groupMenu.reset();
					}

					commandAction(menuCommand, this);
					commandAction(selectCommand, this);
					return;
				}

				// Outside pages, fire runs the default command chosen by the last paint.
				if (screenId != 48 && screenId != 44 && screenId != 46) {
					if (defaultCommand != null) {
						commandAction(defaultCommand, this);
						return;
					}
					break;
				}

				// On pages: a locked input selects, an open overlay runs its default, and
				// otherwise the page menu opens and its cursor entry runs.
				if (inputLocked) {
					commandAction(selectCommand, this);
					return;
				}

				if (defaultCommand != null && state != 0) {
					commandAction(defaultCommand, this);
					return;
				}

				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				return;
			default:
				if (state == 0) {
					if (screenId == 10) {
						// Roster shortcuts: 3 and 9 page up and down, 1 and 7 jump to the top and
						// the end.
						if (keyCode == 51) {
							rosterView.pageUp();
							return;
						}

						if (keyCode == 57) {
							rosterView.pageDown();
							return;
						}

						if (keyCode == 49) {
							rosterView.scrollToTop();
							return;
						}

						if (keyCode == 55) {
							rosterView.scrollToEnd();
							return;
						}
						break;
					}

					if (screenId != 48 && screenId != 46 && screenId != 44) {
						if (screenId == 7) {
							// Emoticon picker: 9 pages down and 3 pages up.
							if (keyCode == 57) {
								if (iconPicker.pageDown()) {
									repaint();
									return;
								}
								break;
							}

							if (keyCode == 51 && iconPicker.pageUp()) {
								repaint();
							}
						}
						break;
					}

					// Pages: 9 scrolls down and 3 scrolls up.
					if (keyCode == 57) {
						pageView.scrollDown();
						return;
					}

					if (keyCode == 51) {
						pageView.scrollUp();
						return;
					}
				}
				break;
		}

	}

	private ListMenu getCurrentMenu() {
		// Maps state to its overlay: fixed menus have fixed states, and any other non-zero state
		// uses currentMenu.
		switch (state) {
			case 0:
				return null;
			case 1:
				return mainMenu;
			case 2:
				return groupMenu;
			case 3:
				return settingsMenu;
			case 8:
				return imTypeMenu;
			case 10:
				return chatRoomMenu;
			case 20:
				return recentNumbersDialog;
			case 21:
				return errorDialog;
			case 22:
				return confirmDialog;
			case 23:
				return infoDialog;
			case 39:
				return mailMenu;
			default:
				return currentMenu;
		}
	}

	/* Descr: Draw a small black upward arrow with its tip at (x, y).	*/
	public static void drawUpArrow(Graphics graphics, int x, int y) {
		// Four rows widening by two pixels and shifting left: widths 2, 4, 6 and 8 going down from
		// the tip, so the point faces up. The caller's colour is restored afterwards.
		savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);

		for (int index = 0; index < 4; ++index) {
			graphics.drawLine(x, y, x + 1 + index * 2, y);
			--x;
			++y;
		}

		graphics.setColor(savedColor);
	}

	/* Descr: Draw a small black downward arrow with its tip just above (x, y).	*/
	public static void drawDownArrow(Graphics graphics, int x, int y) {
		// The same rows built upward from y - 1, so the tip sits one pixel above y and the arrow
		// points down.
		savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		--y;

		for (int index = 0; index < 4; ++index) {
			graphics.drawLine(x, y, x + 1 + index * 2, y);
			--x;
			--y;
		}

		graphics.setColor(savedColor);
	}

	/* Descr: Draw a small black left arrow with its tip at (x, y).	*/
	public static void drawLeftArrow(Graphics graphics, int x, int y) {
		// Vertical strokes of 2, 4, 6 and 8 pixels moving right, each starting one pixel higher,
		// forming a left-pointing head.
		savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);

		for (int index = 0; index < 4; ++index) {
			graphics.drawLine(x, y, x, y + index * 2 + 1);
			++x;
			--y;
		}

		graphics.setColor(savedColor);
	}

	/* Descr: Draw a small black right arrow with its tip just left of (x, y).	*/
	public static void drawRightArrow(Graphics graphics, int x, int y) {
		// Mirror of the left arrow, built leftward from x - 1.
		savedColor = graphics.getColor();
		graphics.setColor(0, 0, 0);
		--x;

		for (int index = 0; index < 4; ++index) {
			graphics.drawLine(x, y, x, y + index * 2 + 1);
			--x;
			--y;
		}

		graphics.setColor(savedColor);
	}

	/* Descr: Enqueue an incoming Packet for notification	
	 * 
	 * @param packet
	 */
	public final void enqueuePacket(Packet packet) {
		// New packets go to the end; peek and remove both take the end, so the newest file is
		// handled first.
		synchronized (this) {
			packetQueue.addElement(packet);
		}

	}

	/* Descr: Remove the most recently queued packet	*/
	private void removeLastPacket() {
		synchronized (this) {
			packetQueue.removeElementAt(packetQueue.size() - 1);
		}
	}

	/* Descr: Peek the most recently queued packet	
	 * 
	 * @return the packet or null if the queue is empty
	 */
	private Packet peekPendingPacket() {
		synchronized (packetQueue) {
			if (packetQueue.size() > 0) {
				return (Packet) packetQueue.elementAt(packetQueue.size() - 1);
			}

			return null;
		}
	}

	/* Descr: UI thread loop: startup, camera calibration, cache clearing and title blinking	*/
	public final void run() {
		// Each pass checks, in priority order, startup, calibration, cache clearing and title
		// blinking, and otherwise waits up to 30 s for a notify.
		while (true) {
			if (loading) {
				// Waits for the splash paint's notify, at most 10 s, before building the UI.
				synchronized (this) {
					try {
						this.wait(10000L);
					} catch (Exception ex) {
					}
				}

				rosterView = new ContactListPanel(this);
				contactList = new ColorUtil(this, rosterView);
				sendCommand = new Command("Send", 4, 1);
				menuCommand = new Command("Menu", 4, 1);
				selectCommand = new Command("Select", 4, 1);
				editCommand = new Command("Edit", 4, 1);
				continueCommand = new Command("Continue", 4, 1);
				backToListCommand = new Command("Back", 2, 1);
				finishCommand = new Command("Finish", 4, 1);
				unblockCommand = new Command("Unblock", 4, 1);
				emptyCommand = new Command(" ", 4, 1);
				captureCommand = new Command("Capture", 4, 1);
				writeCommand = new Command("Write", 2, 1);
				closeCommand = new Command("Close", 2, 1);
				backCommand = new Command("Back", 2, 1);
				exitCommand = new Command("Exit", 2, 1);
				okCommand = new Command("Ok", 4, 1);
				noCommand = new Command("No", 2, 1);
				insertCommand = new Command("Insert", 4, 1);
				insertEmoticonCommand = new Command("Insert Emoticon", 4, 1);
				insertUsernameCommand = new Command("Insert Username", 4, 1);
				setCommandListener(this);
				buildMenus();
				cameraForm.addCommand(captureCommand);
				cameraForm.addCommand(closeCommand);
				cameraForm.setCommandListener(this);
				// The dispatcher takes both panels, so it is created after them.
				dispatcher = new PacketDispatcher(this, midlet, rosterView, contactList);
				dispatcher.start();
				emoticonMode = getSetting(11);
				// Saved credentials lead to the login form, prefilled with the password only when
				// setting 1 is on; otherwise the start screen 49 comes up.
				if (PacketDispatcher.loadCredentials()) {
					itemForm = new ItemForm("mig33", 15, null);
					itemForm.updateCredentials(PacketDispatcher.credentials[0],
							getSetting(1) == 0 ? null : PacketDispatcher.credentials[1]);
					screenId = 15;
				} else {
					messageForm = new ItemForm("mig33", 49, null);
					screenId = 49;
				}

				iconPicker = new IconPicker(this);
				// Cleared after setup, so paint keeps drawing the splash until everything exists,
				// and the loop never runs this branch again.
				loading = false;
				repaint();
			} else if (calibrating) {
				// Tests one size per pass with no wait between passes, then shows the next
				// percentage; step 9 saves calibration as done and opens the size picker.
				if (calibrationStep <= 8) {
					captureSnapshot(calibrationStep);
					++calibrationStep;
					currentMenu.updateText("SABAR...." + calibrationStep * 10 + "%");
				} else {
					calibrating = false;
					saveSetting(9, 1);
					showCameraSettings();
				}

				repaint();
			} else if (clearCachePending) {
				// Prunes on this thread, then closes the progress dialog and returns to settings
				// (state 3).
				IconPicker.pruneSettings();
				clearCachePending = false;
				infoDialog.stop();
				state = 3;
				repaint();
			} else if (repaintPending) {
				// Toggles once per 750 ms while any repaint lock is held, repainting only the
				// title band.
				blinkOn = !blinkOn;
				repaint(0, 0, screenWidth, titleBarHeight);

				try {
					Thread.sleep(750L);
				} catch (Exception ex) {
				}
			} else {
				synchronized (this) {
					try {
						this.wait(30000L);
					} catch (Exception ex) {
					}
				}
			}
		}
	}
}
