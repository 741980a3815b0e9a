/*
 * Main screen of a phone chat client. It draws a splash, the contact list and chat tabs,
 * data-entry forms, HTML pages, the camera view, a file picker and an emoticon grid, and it lays a
 * menu or dialog over whichever of these is showing. Three integers drive nearly everything.
 * currentScreen picks what paint draws and which form is built. subState picks the overlay through
 * getCurrentMenu and how keys act on it. returnAction picks what the next Continue, Send or Back
 * does after a dialog or input box. A worker thread finishes setup after the first splash paint,
 * then runs camera calibration, cache clearing and the title-bar blink. Settings and recent lists
 * live in record stores, reached through static helpers that swallow every error.
 */
package bmir.browser2.com.projectgoth.Roshan;

import a.AlertHelper;
import a.BaseCanvas;
import a.RecordStoreHelper;

import bmir.browser2.ChatItem;
import bmir.browser2.ChatRoster;
import bmir.browser2.ContactTabs;
import bmir.browser2.FilePicker;
import bmir.browser2.FormPage;
import bmir.browser2.HtmlPageView;
import bmir.browser2.Notice;
import bmir.browser2.Packet;
import bmir.browser2.PacketField;
import bmir.browser2.PagedImageGrid;
import bmir.browser2.PhotoCapture;
import bmir.browser2.ScrollMenu;
import bmir.browser2.Tag;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Serves as its own worker thread body and as the command listener for itself, the camera form and
 * every TextBox it opens, so all soft-key presses arrive in commandAction.
 */
public final class ChatCanvas extends BaseCanvas implements Runnable, CommandListener
{
	/**
	 * Set once in the constructor. titleBarHeight is textLineHeight of the small font plus 4, and
	 * contentHeight is the screen height left below the title bar.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int titleBarHeight;
	public static int contentHeight;
	
	/**
	 * Queued contact requests, each a String array. Element 0 is the name sent back on accept or
	 * reject, and element 1 is a page URL opened by View User. paint turns the first entry into
	 * the Contact Request screen whenever the contact list or a chat is showing.
	 */
	public Vector pendingRequests;
	
	private Main midlet;
	
	/**
	 * Tabs of open chats. getSelected() of -1 means the contact-list tab, and many back and close
	 * paths test that to choose between screen 10 and screen 6.
	 */
	public ContactTabs contactListView = null;
	
	public ChatRoster contactList = null;
	
	private PhotoCapture cameraCapture = null;
	
	/**
	 * Created and started by the worker thread during setup; every server request in this class
	 * goes through it.
	 */
	private MessageListener network = null;
	
	/**
	 * Page view for the HTML page currently open, or null when none is. Close paths for the camera
	 * and file picker return to page screen 48 when it is non-null.
	 */
	private HtmlPageView imageLoader = null;
	private FilePicker fileBrowser = null;
	
	/**
	 * Shown while a photo is taken; it carries the Capture and Close commands and reports them
	 * here.
	 */
	public Form cameraForm = new Form("Camera");
	
	/**
	 * 1 shows emoticons and 0 hides them. It is loaded from setting 11 during setup and toggled
	 * from the Settings menu.
	 */
	public static int emoticonsOn = 1;
	
	/**
	 * mainForm holds the editable forms and alertForm the read-only ones (screens 1, 8, 12, 18,
	 * 35, 36 and 49). Each form's formId equals the screen it was built for, which is how paint
	 * tells whether it must rebuild one.
	 */
	public FormPage mainForm = null;
	public FormPage alertForm = null;
	/**
	 * Emoticon grid shown as screen 7. Its pendingRequest field allows only one outstanding input
	 * request at a time.
	 */
	private PagedImageGrid chatInput = null;
	
	/**
	 * Set when a menu action starts and read by the later Continue or Finish step, for example the
	 * delete, rename, move and details flows.
	 */
	public Tag selectedGroup;
	public Tag selectedContact;
	
	/**
	 * Room listing as Packets. buildChatRoomsMenu reads field 1 as the name and shows fields 4 and
	 * 3 as "(n/m)".
	 */
	public Vector chatRooms;
	/**
	 * Received-file packets. paint, Ok and No all work on the last element, so the newest file is
	 * offered first.
	 */
	private Vector packetQueue = new Vector();
	/**
	 * In-memory copies of the recent destination and origin numbers. loadRecentItems refills them
	 * from their stores before use.
	 */
	private static Vector destNumbers = new Vector();
	private static Vector originNumbers = new Vector();
	
	/**
	 * Number of beginTask calls not yet matched by endTask; the title-bar blink runs while it is
	 * above zero.
	 */
	public int pendingTasks = 0;
	
	/**
	 * Image counters for the page being loaded, shown as "Loading Images n/m" in the page status.
	 */
	public static int totalImages = 0;
	
	public static int loadedImages = 0;
	
	public static boolean loadingBlink = false;
	
	/**
	 * True until the worker thread has built the roster, commands, menus and network listener.
	 * While it is set, paint draws only the splash.
	 */
	private static boolean splashShowing = true;
	
	/**
	 * While calibrating is set, the worker loop tests one camera size per pass. calibrationStep is
	 * the next size index, 1 to 8, and a value of 9 or more ends the run.
	 */
	private static boolean calibrating = false;
	
	/**
	 * Set by the Clear Cache menu item; the worker thread clears the grid cache, closes the
	 * progress dialog and reopens Settings.
	 */
	private static boolean clearCacheRequested = false;
	
	private static int calibrationStep = 1;
	
	/**
	 * Selects the IM service for setup, sign-in and removal, using codes 85 to 88 (see getImName).
	 * startConnect and the failure chain under Back step it forward.
	 */
	public int activeIm = 1;
	
	/**
	 * Prefilled into the Origin Number field when the Make Call form opens.
	 */
	public static String originNumber;
	
	/**
	 * While false, Make Call and Send SMS show an activation prompt instead, and startConnect
	 * sends the user to the authentication screen.
	 */
	public static boolean accountActivated;
	
	/**
	 * A contact's chat option for an IM service is offered only while that service's available
	 * flag is set. The signed-in flags supply the defaults for the auto sign-in settings and
	 * decide whether Remove IM is enabled.
	 */
	public static boolean msnChatAvailable = false;
	public static boolean yahooChatAvailable = false;
	public static boolean aimChatAvailable = false;
	public static boolean gtalkChatAvailable = false;
	public static boolean msnSignedIn = false;
	public static boolean yahooSignedIn = false;
	public static boolean aimSignedIn = false;
	public static boolean gtalkSignedIn = false;
	/**
	 * Sent with every sign-in request and updated from the matching form checkbox.
	 */
	public static boolean showOfflineContacts = false;
	/**
	 * Page of the room listing. buildChatRoomsMenu resets it to 1, and the next and previous items
	 * change it before the request is sent.
	 */
	public static int roomPage = 1;
	
	/**
	 * captureSnapshot matches substrings of deviceModel to choose the capture locator and the
	 * display size. When cameraFixedSize is 1, a fixed display size is set before the snapshot.
	 */
	public static String deviceModel = null;
	public static int cameraFixedSize = 0;
	
	/**
	 * In mode 1 the announcement text is shown in a dialog; in any other mode announcementUrl is
	 * loaded as a page. Either way, leaving it resumes startConnect at stage 3.
	 */
	public static String announcementText = null;
	public static byte announcementMode = 1;
	/**
	 * Shown by the next paint that happens while the input box is not on screen. Mode 1 shows the
	 * text in a dialog; any other mode treats the text as a URL and loads it. It is cleared once
	 * used.
	 */
	public static String pendingInfoText = null;
	public static byte pendingInfoMode = 1;
	public static String lastNotice = null;
	
	/**
	 * Term of the last room search, kept so the page-forward and page-back items ask for more of
	 * the same search; null means the general listing.
	 */
	private String roomSearchKey;
	
	/**
	 * Values used here: 0 while startConnect prompts for IM setup, 1 during the automatic connect
	 * chain (a failed service moves on to the next), 2 while IM details are edited from the IM
	 * menus, 3 while an IM is removed, and 4 once nothing is left to connect.
	 */
	public int loginStage = 0;
	
	/**
	 * While set on a page screen, FIRE and Select confirm the page view's own selection, and the
	 * soft keys become Select and Back.
	 */
	public static boolean pendingCancel = false;
	
	/**
	 * Last result of imageLoader.paint; when true, the page menu gets a Continue item.
	 */
	private static boolean hasMorePages = false;
	
	/**
	 * Page load phase advanced by paint: 0 waiting, 1 content ready for layout, 2 images still
	 * arriving, 3 finished. Scrolling, link moves and history Back all need a value above 1.
	 */
	public static int imageLoadState = 0;
	
	/**
	 * Extra menu entries as Notice objects. roomAdminItems go into the menu of a room chat (type
	 * 3), each roomItemsTypeN into the menu of a private chat whose IM type is N, and
	 * customRoomItems into the room listing.
	 */
	public static Vector roomAdminItems = new Vector();

	public static Vector customRoomItems = new Vector();

	public static Vector roomItemsType1 = new Vector();

	public static Vector roomItemsType4 = new Vector();

	public static Vector roomItemsType6 = new Vector();

	public static Vector roomItemsType5 = new Vector();

	public static Vector roomItemsType8 = new Vector();
	
	public static Vector extraRoomItems = new Vector();
	
	/**
	 * Maps Integer keys to ARGB pixel arrays: keys 0 to 41 are emoticon cells and key 42 is the
	 * background.
	 */
	private static Hashtable imageCache = new Hashtable();
	
	/**
	 * Flipped by the worker every 750 ms while loadingBlink is set; only the title bar is
	 * repainted.
	 */
	public boolean blinkVisible = false;
	
	private Thread workerThread;
	
	/**
	 * Which overlay is open (see getCurrentMenu), with 0 meaning none. It also decides how the
	 * arrow keys, Back and Select behave.
	 */
	private int subState = 0;
	
	/**
	 * Decides what the next Continue, Send or Back does after a dialog or input box, so it must be
	 * set before either is shown. It is static and shared by every flow.
	 */
	public static int returnAction = 0;
	
	/**
	 * Current text-entry box. commandAction compares displayHost's current displayable with it to
	 * tell input-box commands from canvas commands.
	 */
	private TextBox inputBox;
	public AlertHelper displayHost;
	
	/**
	 * Scratch string shared by several flows: the SMS body, the mobile number while adding a
	 * contact, the username while adding by username, and the number passed to callNumber.
	 */
	public static String smsText = "";
	
	public static String callerLabel = "";
	
	/**
	 * Flag reused by several flows. It is set when a menu action needed activation, so that
	 * Continue or Remind me later return to the list instead of resuming startConnect. The
	 * add-contact form sets it from Share Mobile, and the contact-request Allow path sets it from
	 * its Add to Contact List checkbox.
	 */
	private static boolean pendingActivation = false;
	
	private static boolean shareMobileAllowed = false;
	
	/**
	 * Screen shown. Form screens use their form id as the value, so changing this alone makes
	 * paint build the matching form.
	 */
	public static int currentScreen;
	
	/**
	 * IM account details. It is null until fetched with request 905 or created as packet 906 when
	 * details are saved. Fields 15 to 26 hold name, password and a flag for each of the four IM
	 * services.
	 */
	public Packet profileRecord = null;
	
	/**
	 * Set once the user opens Connection Type from a form; screen 42 then gets that title and
	 * offers Back instead of Exit.
	 */
	public static boolean connectionTypeChosen = false;
	
	/**
	 * Each page URL is null until fetched. The matching menu item first requests it with its own
	 * type byte and a progress dialog, and once it is set, loads the page directly.
	 */
	public static String scrapbookUrl = null;
	public static String announcementUrl = null;
	public static String accountUrl = null;
	public static String communityUrl = null;
	public static String profileUrl = null;
	public static String sendPhotoUrl = null;
	public static String mailUrl = null;
	
	public static int radialFactor = 0;
	
	/**
	 * Chooses which help topic Make Call asks for, and whether Call now sends the stored
	 * call-through setting or a fixed 1.
	 */
	public static boolean callThroughEnabled = false;
	
	private static Image spriteSheet = null;
	private static int[] spriteRow;
	
	/**
	 * Single store slot shared by every static record-store helper; each helper nulls it, opens
	 * its store into it and closes it in finally.
	 */
	private static RecordStore openStore = null;
	
	private static String lastInputText = null;
	
	/**
	 * Lets the arrow-drawing helpers restore the caller's colour after drawing in black.
	 */
	private static int savedColor = 0;
	
	/**
	 * Size of the background image, set by loadBackground and used by the splash paint to centre
	 * its pixels.
	 */
	public static int backgroundWidth = 0;
	public static int backgroundHeight = 0;
	
	/**
	 * Chat item resolved at the start of an action; most paths set it back to null afterwards.
	 */
	private static ChatItem activeTarget = null;
	private static Tag pendingContact = null;
	/**
	 * Action chosen in the page view: element 0 is its kind, element 1 a URL or data, and element
	 * 2 parameters for a page load.
	 */
	private static String[] lastResponseParts = null;
	private static String[] acceptedRequestParts = null;
	private static RecordEnumeration recordEnum = null;
	
	/**
	 * Working values for the form-collection pass in commandAction; all of them are reset at the
	 * start of each pass.
	 */
	private static boolean formValid = true;
	private static boolean shareMobile = false;
	
	private static String username = null;
	private static String password = null;
	private static String mobileNumber = null;
	private static String destinationNumber = null;
	private static String originNumberInput = null;
	private static String roomName = null;
	private static String mig33Username = null;
	private static String displayName = null;
	private static String msnUsername = null;
	private static String aimUsername = null;
	private static String yahooId = null;
	private static String gtalkUsername = null;
	private static String serverHost = null;
	private static String serverPort = null;
	private static String currentFieldLabel = null;
	private static String currentFieldValue = null;
	private static boolean fieldHasValue = false;
	
	/**
	 * Created by the worker thread during setup. paint removes all of them and adds back those the
	 * current state needs.
	 */
	private Command closeCommand;
	private Command menuCommand;
	private Command writeCommand;
	private Command backCommand;
	private Command selectCommand;
	private Command openCommand;
	private Command continueCommand;
	private Command sendCommand;
	private Command editCommand;
	private Command finishCommand;
	private Command exitCommand;
	/**
	 * Command that FIRE triggers on screens without special FIRE handling; paint and openInputBox
	 * keep it in step with the soft keys.
	 */
	private Command defaultCommand;
	private Command unblockCommand;
	private Command captureCommand;
	private Command emptyCommand;
	private Command okCommand;
	private Command noCommand;
	private Command insertCommand;
	private Command insertEmoticonCommand;
	private Command insertUsernameCommand;
	
	/**
	 * Menus built once in buildMenus are contactMenu (subState 1), groupMenu (2), settingsMenu
	 * (3), chatRoomsMenu (10) and mailMenu (39). searchResultsMenu is the group picker (8), and
	 * dialogs use 20 to 23. Every other subState shows currentMenu.
	 */
	public ScrollMenu contactMenu;
	public ScrollMenu groupMenu;
	public ScrollMenu settingsMenu;
	private ScrollMenu searchResultsMenu;
	public ScrollMenu chatRoomsMenu;
	public ScrollMenu mailMenu;
	public ScrollMenu confirmDialog;
	public ScrollMenu currentMenu;
	public ScrollMenu progressDialog = null;
	public ScrollMenu errorDialog = null;
	private ScrollMenu infoDialog = null;
	
	/**
	 * Graphics of a 1x1 off-screen image, used to measure fonts before the canvas has painted.
	 */
	public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static final Font largeFont;
	/**
	 * Text line height of the small font, from textLineHeight; the title bar is built from it.
	 */
	public int fontMetric = 0;
	/**
	 * Small font height, or its baseline plus 3 when the height is 5 or less.
	 */
	public static int lineHeight;
	/**
	 * Starts at 12 and is then replaced by setting 12, whose stored default is also 12.
	 */
	public static int emoticonSize;
	/**
	 * The ellipsis and its width in the plain and bold small fonts, measured once for truncateText
	 * and other callers.
	 */
	public static String ellipsis;
	public static int ellipsisWidth;
	public static int ellipsisWidthBold;
	
	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		lineHeight = 0;
		emoticonSize = 12;
		ellipsis = "...";
		ellipsisWidth = smallFont.stringWidth(ellipsis);
		ellipsisWidthBold = boldFont.stringWidth(ellipsis);
	}
	
	/**
	 * Returns the display name for activeIm codes 85 to 88, and null for any other value, such as
	 * the initial 1.
	 */
	private String getImName() {
		if( activeIm == 85 ) return "MSN";
		else if( activeIm == 86 ) return "Yahoo!";
		else if( activeIm == 87 ) return "Google Talk";
		else if( activeIm == 88 ) return "AIM";
		else return null;
	}
	
	/**
	 * Uses the stored background when record store "Background" has one, and otherwise the bundled
	 * image. It caches the pixels under key 42 and records the size for the splash. Any failure is
	 * swallowed and leaves the previous cache entry.
	 */
	public static void loadBackground() {
		try {
			Image backgroundImage;
			byte[] bytes = readBackground();
			if( bytes != null ) {
				backgroundImage = Image.createImage(bytes, 0, bytes.length);
			} else {
				backgroundImage = RecordStoreHelper.createImage("/k.png", 57, 9);
			}
			
			backgroundWidth = backgroundImage.getWidth();
			backgroundHeight = backgroundImage.getHeight();
			
			int[] pixelData = new int[backgroundWidth * backgroundHeight];
			// getRGB with scan length equal to the width fills the array row by row, which matches
			// the backgroundWidth stride that paint later hands to drawRGB.
			backgroundImage.getRGB(pixelData, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
			imageCache.remove(new Integer(42));
			imageCache.put(new Integer(42), pixelData);
		} catch( Exception err ) {
		}
	}
	
	// Index 42 is the background; 0..41 are 12x12 cells of the emoticon sheet.
	public static int[] getEmoticonPixels(int index) {
		// Indexes outside 0 to 42 return null. Index 42 is never loaded here and returns whatever
		// loadBackground cached, possibly null.
		if( index >= 0 && index <= 42 ) {
			// Cells are cut lazily. The whole sheet image is decoded for each cell not yet cached
			// and dropped again afterwards, so only the small pixel arrays stay in memory.
			if( index != 42 && imageCache.get(new Integer(index)) == null ) {
				spriteSheet = null;
				try {
					spriteSheet = RecordStoreHelper.createImage("/j.png", 57, 9);
				} catch( Exception err ) {
				}
				// A new 144-element array (12 x 12) per cell, so each cache entry owns its own
				// pixels.
				spriteRow = new int[144];
				// x comes from index / 4 and y from index % 4, so the sheet is read four cells
				// down per column. Index 5 gives (12, 12) and index 41 gives (120, 12).
				spriteSheet.getRGB(spriteRow, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
				imageCache.put(new Integer(index), spriteRow);
				spriteSheet = null;
			}
			return (int[])imageCache.get(new Integer(index));
		}
		return null;
	}
	
	/**
	 * Returns record 1 of the "Background" store, or null when the store is empty or anything
	 * fails; the store is created if missing and always closed.
	 */
	private static byte[] readBackground() {
		openStore = null;
		try {
			openStore = RecordStoreHelper.openRecordStore("Background", true, 57, 9);
			if( openStore.getNumRecords() == 0 ) return null;
			else return openStore.getRecord(1);
		} catch( Exception err ) {
			return null;
		} finally {
			closeStore(openStore);
		}
	}
	
	/**
	 * The first save adds record 1 and later saves overwrite it; errors are swallowed.
	 */
	public static void saveBackground(byte[] bytes) {
		openStore = null;
		try {
			openStore = RecordStoreHelper.openRecordStore("Background", true, 57, 9);
			if( openStore.getNumRecords() == 0 ) {
				openStore.addRecord(bytes, 0, bytes.length);
			} else {
				openStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
	}
	
	/**
	 * Each setting is one record, the decimal text of an int, in its own store, chosen by a code
	 * from 1 to 15. Missing stores are created. Any failure returns 1, including a name outside 1
	 * to 15, which leaves openStore null.
	 */
	public static int readSetting(int name) {
		int value = 1;
		openStore = null;
		try {
			switch(name) {
				case 1: {
					openStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 9);
					break;
				}
				case 2: {
					openStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 9);
					break;
				}
				case 3: {
					openStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 9);
					break;
				}
				case 4: {
					openStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 9);
					break;
				}
				case 5: {
					openStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 9);
					break;
				}
				case 6: {
					openStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 9);
					break;
				}
				case 7: {
					openStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 9);
					break;
				}
				case 8: {
					openStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 9);
					break;
				}
				case 9: {
					openStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 9);
					break;
				}
				case 10: {
					openStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 9);
					break;
				}
				case 11: {
					openStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 9);
					break;
				}
				case 12: {
					openStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 9);
					break;
				}
				case 13: {
					openStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 9);
					break;
				}
				case 14: {
					openStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 9);
					break;
				}
				case 15: {
					openStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 9);
					break;
				}
			}
			
			// First read of a setting writes its default so later reads find a record. IM settings
			// 3, 4, 5 and 7 copy the service's signed-in flag, 6, 8, 9, 13 and 14 default to 0, 12
			// to 12, 15 to 2, and the rest stay at 1.
			if( openStore.getNumRecords() == 0 ) {
				if( name == 3 ) {
					value = gtalkSignedIn ? 1 : 0;
				} else if( name == 4 ) {
					value = msnSignedIn ? 1 : 0;
				} else if( name == 5 ) {
					value = yahooSignedIn ? 1 : 0;
				} else if( name == 6 || name == 8 || name == 9 || name == 13 || name == 14 ) {
					value = 0;
				} else if( name == 7 ) {
					value = aimSignedIn ? 1 : 0;
				} else if( name == 10 ) {
					// Setting 10 alone returns -1 without storing anything, so it keeps reading -1
					// until saveSetting(10, ...) adds its record.
					return -1;
				} else if( name == 12 ) {
					value = 12;
				} else if( name == 15 ) {
					value = 2;
				}
				byte[] bytes = String.valueOf(value).getBytes();
				openStore.addRecord(bytes, 0, bytes.length);
			} else {
				// A stored "12" parses to 12; unparsable text throws, which is swallowed, and the
				// method returns 1.
				String v = new String(openStore.getRecord(1));
				value = Integer.parseInt(v);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
		
		return value;
	}
	
	/**
	 * Only setting 10 may be saved into an empty store. Every other code overwrites record 1,
	 * which must already exist, as readSetting creates it on first read; otherwise the write
	 * throws, the exception is swallowed and nothing is stored.
	 */
	public static void saveSetting(int name, int value) {
		openStore = null;
		try {
			switch(name) {
				case 1: {
					openStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 9);
					break;
				}
				case 2: {
					openStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 9);
					break;
				}
				case 3: {
					openStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 9);
					break;
				}
				case 4: {
					openStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 9);
					break;
				}
				case 5: {
					openStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 9);
					break;
				}
				case 6: {
					openStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 9);
					break;
				}
				case 7: {
					openStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 9);
					break;
				}
				case 8: {
					openStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 9);
					break;
				}
				case 9: {
					openStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 9);
					break;
				}
				case 10: {
					openStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 9);
					break;
				}
				case 11: {
					openStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 9);
					break;
				}
				case 12: {
					openStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 9);
					break;
				}
				case 13: {
					openStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 9);
					break;
				}
				case 14: {
					openStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 9);
					break;
				}
				case 15: {
					openStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 9);
					break;
				}
			}
			
			// Stored as decimal text, the same format readSetting parses.
			byte[] bytes = String.valueOf(value).getBytes();
			if( name == 10 && openStore.getNumRecords() == 0 ) {
				openStore.addRecord(bytes, 0, bytes.length);
			} else {
				openStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
	}
	
	/**
	 * The worker thread starts before the screen is measured, but it only waits until the first
	 * splash paint notifies it (or 10 seconds pass), so the fields set below are in place by the
	 * time setup runs.
	 */
	public ChatCanvas(Main midlet) {
		chatRooms = new Vector();
		pendingRequests = new Vector();
		this.midlet = midlet;
		
		workerThread = new Thread(this);
		workerThread.start();
		
		displayHost = AlertHelper.getDisplay(this.midlet);
		
		screenWidth = this.getWidth();
		screenHeight = this.getHeight();
		measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The small font is set on the measuring Graphics first so both measurements below use it.
		fontMetric = textLineHeight(measureGraphics);
		titleBarHeight = fontMetric + 4;
		contentHeight = screenHeight - titleBarHeight;
		
		if( measureGraphics.getFont().getHeight() > 5 )
			lineHeight = measureGraphics.getFont().getHeight();
		else lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
		
		// Read before loadBackground; both run before any paint.
		emoticonSize = readSetting(12);
		loadBackground();
	}
	
	/**
	 * Worker loop. Each pass handles one pending job (setup, calibration step, cache clear or
	 * title blink) and then loops. When nothing is pending it waits up to 30 seconds for a notify
	 * from beginTask, the Camera Settings item or the splash paint.
	 */
	public final void run()
	{
		while( true ) {
			// Runs once. It waits for the splash paint to notify (or 10 seconds), then builds the
			// roster, tabs, commands, menus and network listener and picks the first screen.
			if( splashShowing ) {
				synchronized(this) {
					try {
						this.wait(10000L);
					} catch( Exception err ) {
					}
				}
				
				this.contactList = new ChatRoster(this);
				
				this.contactListView = new ContactTabs(this, contactList);
				
				sendCommand = new Command("Send", Command.OK, 1);
				menuCommand = new Command("Menu", Command.OK, 1);
				selectCommand = new Command("Select", Command.OK, 1);
				editCommand = new Command("Edit", Command.OK, 1);
				continueCommand = new Command("Continue", Command.OK, 1);
				openCommand = new Command("Back", Command.BACK, 1);
				finishCommand = new Command("Finish", Command.OK, 1);
				unblockCommand = new Command("Unblock", Command.OK, 1);
				emptyCommand = new Command(" ", Command.OK, 1);
				captureCommand = new Command("Capture", Command.OK, 1);
				writeCommand = new Command("Write", Command.BACK, 1);
				closeCommand = new Command("Close", Command.BACK, 1);
				backCommand = new Command("Back", Command.BACK, 1);
				exitCommand = new Command("Exit", Command.BACK, 1);
				okCommand = new Command("Ok", Command.OK, 1);
				noCommand = new Command("No", Command.BACK, 1);
				insertCommand = new Command("Insert", Command.OK, 1);
				insertEmoticonCommand = new Command("Insert Emoticon", Command.OK, 1);
				insertUsernameCommand = new Command("Insert Username", Command.OK, 1);
				
				// Commands are created here, not in the constructor; paint only touches them after
				// splashShowing goes false, so they exist by then.
				setCommandListener(this);
				buildMenus();
				
				cameraForm.addCommand(captureCommand);
				cameraForm.addCommand(closeCommand);
				cameraForm.setCommandListener(this);
				
				// The listener gets the roster and tabs so it can update them as it works; it must
				// exist before any screen that sends requests.
				network = new MessageListener(this, midlet, contactList, contactListView);
				network.start();
				
				emoticonsOn = readSetting(11);
				
				// With stored credentials the login screen 15 opens, with the password filled in
				// only when Save Password is not 0. Otherwise alert screen 49 opens.
				if( MessageListener.loadCredentials() ) {
					mainForm = new FormPage("mig33", 15, null);
					mainForm.setCredentials(MessageListener.credentials[0], readSetting(1) == 0 ? null : MessageListener.credentials[1]);
					currentScreen = 15;
				} else {
					alertForm = new FormPage("mig33", 49, null);
					currentScreen = 49;
				}
				
				chatInput = new PagedImageGrid(this);
				
				// Cleared after setup, so paint keeps drawing the splash until everything exists,
				// and the loop never runs this branch again.
				splashShowing = false;
				repaint();
				continue;
			}
			
			// Calibration steps run back to back without waiting. The text after each step shows
			// the step just raised times 10, so after step 1 it reads 20% and after step 8 it
			// reads 90%. Step 9 records setting 9 as 1 and shows the camera-size menu built from
			// the results.
			if( calibrating ) {
				if( calibrationStep <= 8 ) {
					captureSnapshot(calibrationStep);
					calibrationStep++;
					currentMenu.setText("SABAR...." + (calibrationStep*10) + "%");
				} else {
					calibrating = false;
					saveSetting(9, 1);
					buildCameraSettingsMenu();
				}
				repaint();
				continue;
			}
			
			if( clearCacheRequested ) {
				PagedImageGrid.clearCache();
				clearCacheRequested = false;
				progressDialog.stopProgress();
				// subState 3 reopens the Settings menu that started the clear.
				subState = 3;
				repaint();
				continue;
			}
				
			// Sleeps 750 ms between toggles and repaints only the title bar; endTask or
			// cancelTasks stop it by clearing loadingBlink.
			if( loadingBlink ) {
				blinkVisible = !blinkVisible;
				repaint(0, 0, screenWidth, titleBarHeight);
				try {
					Thread.sleep(750L);
				} catch( Exception err ) {
				}
				continue;
			}
			
			synchronized(this) {
				try {
					this.wait(30000L);
				} catch( Exception err ) {
				}
			}
		}
	}
	
	/**
	 * Accepts null and ignores close errors, so every finally block can call it without checks.
	 */
	public static void closeStore(RecordStore store) {
		try {
			if( store == null ) return;
			store.closeRecordStore();
		} catch( Exception ignore ) {
		}
	}
	
	// Keeps the most recent value first and rewrites the whole store.
	private static void saveRecentItem(String name, String value, Vector vector) {
		openStore = null;
		if( vector.size() > 0 && vector.contains(value) ) {
			int index = vector.indexOf(value);
			vector.removeElementAt(index);
		} if( vector.size() > 0 ) vector.insertElementAt(value, 0);
		else vector.addElement(value);
		
		try {
			// The store is deleted and rewritten so its records follow the vector order. A delete
			// failure, such as a missing store, is ignored.
			RecordStoreHelper.deleteRecordStore(name, 57, 9);
		} catch( Exception ignore ) {
		}
		
		try {
			openStore = RecordStoreHelper.openRecordStore(name, true, 57, 9);
			for( int i = 0; i < vector.size(); i++ ) {
				openStore.addRecord(vector.elementAt(i).toString().getBytes(), 0, vector.elementAt(i).toString().length());
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
	}
	
	/**
	 * Refills vector from the named store and returns the same vector. Each record is inserted at
	 * index 0, so the vector ends in reverse enumeration order. A missing store makes open throw
	 * before the vector is cleared, so the old contents are returned.
	 */
	private static Vector loadRecentItems(String name, Vector vector) {
		openStore = null;
		recordEnum = null;
		
		try {
			openStore = RecordStoreHelper.openRecordStore(name, false, 57, 9);
			recordEnum = openStore.enumerateRecords(null, null, false);
			
			vector.removeAllElements();
			while( recordEnum.hasNextElement() ) {
				if( vector.size() == 0 ) vector.addElement(new String(recordEnum.nextRecord()));
				else vector.insertElementAt(new String(recordEnum.nextRecord()), 0);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
			if( recordEnum != null ) recordEnum.destroy();
		}
		
		return vector;
	}
	
	// Remembers a visited room; the oldest entry is dropped once five are stored.
	public static void addRecentSearch(String keys) {
		openStore = null;
		recordEnum = null;
		
		try {
			openStore = RecordStoreHelper.openRecordStore("frms", true, 57, 9);
			recordEnum = openStore.enumerateRecords(null, null, false);
			
			for( int i = 1; i <= openStore.getNumRecords(); i++ ) {
				if( keys.compareTo(new String(recordEnum.nextRecord())) == 0 ) return;  
			}
			
			// The enumeration was made without tracking, so it does not see the record added next,
			// and the walk below covers only the older records.
			recordEnum.reset();
			openStore.addRecord(keys.getBytes(), 0, keys.getBytes().length);
			// When the new record brings the count to five, the last record id the enumeration
			// yields is deleted, leaving four.
			if( openStore.getNumRecords() >= 5 ) {
				int id = 0;
				while( recordEnum.hasNextElement() ) {
					id = recordEnum.nextRecordId();
				}
				openStore.deleteRecord(id);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
			if( recordEnum != null ) recordEnum.destroy();
		}
	}
	
	/**
	 * Joins the stored room names, each preceded by ";", so records x and y give ";x;y". It
	 * returns "" when there are none or the store is missing.
	 */
	private static String getRecentSearches() {
		String searches = "";
		
		openStore = null;
		recordEnum = null;
		
		try {
			openStore = RecordStoreHelper.openRecordStore("frms", false, 57, 9);
			recordEnum = openStore.enumerateRecords(null, null, false);
			while( recordEnum.hasNextElement() ) {
				searches += ";" +  new String(recordEnum.nextRecord());
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
			if( recordEnum != null ) recordEnum.destroy();
		}
		
		return searches;
	}
	
	/**
	 * Style 20 builds the info dialog, whose Continue runs returnAction; any other style builds
	 * the error dialog, whose Back restores the code's subState. returnTo and returnScreen go
	 * straight into returnAction and currentScreen.
	 */
	public final void showDialog(String message, int returnTo, String title, int code, int returnScreen, int style) {
		returnAction = returnTo;
		currentScreen = returnScreen;
		if( style == 20 ) {
			infoDialog = new ScrollMenu(this, style, title, code);
			infoDialog.wrapText(message);
		} else {
			errorDialog = new ScrollMenu(this, style, title, code);
			errorDialog.wrapText(message);
		}
		subState = style;
	}
	
	/**
	 * Brings the canvas back to the front, because many flows start from the input box. subState
	 * 23 shows the dialog, and Back on it cancels the network request and restores the code's
	 * subState.
	 */
	private synchronized void showProgress(String title, int code, String message) {
		subState = 23;
		progressDialog = new ScrollMenu(this, 23, title, code);
		progressDialog.wrapText(message);
		displayHost.setCurrent(this);
		progressDialog.startProgress();
	}
	
	/**
	 * The signed-in flag of the activeIm service decides the style of the Remove IM item. Item 2
	 * is a separator, and Select finds items by label, not position.
	 */
	public final synchronized void buildImAccountMenu() {
		boolean signedIn = false;
		
		if( activeIm == 85 ) {
			signedIn = msnSignedIn;
		} else if( activeIm == 86 ) {
			signedIn = yahooSignedIn;
		} else if( activeIm == 87 ) {
			signedIn = gtalkSignedIn;
		} else if( activeIm == 88 ) {
			signedIn = aimSignedIn;
		}
		
		currentMenu = new ScrollMenu(this, 24, getImName(), subState);
		currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
		currentMenu.addItem(-1, "Remove IM", signedIn ? (byte) 1 : (byte) 2, null, -1);
		subState = 24;
	}
	
	/**
	 * Each item's icon index carries the service code 85 to 88, which Select copies into activeIm.
	 */
	private void buildImListMenu() {
		currentMenu = new ScrollMenu(this, 27, "IMs", 0);
		currentMenu.addItem(-1, "MSN", (byte) 1, null, 85);
		currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
		currentMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
		currentMenu.addItem(-1, "AIM", (byte) 1, null, 88);
		subState = 27;
	}
	
	/**
	 * Setting 8 holds the chosen item position, 0 for camera default and 1 to 8 for the sizes, and
	 * that item gets "*". A size whose calibration result is 0 gets style 2. The code 3 sends Back
	 * to Settings.
	 */
	private void buildCameraSettingsMenu() {
		int selectedSize = readSetting(8);
		currentMenu = new ScrollMenu(this, 36, "Camera Settings", 3);
		currentMenu.addItem(-1, "Camera Default", (byte) 1, selectedSize == 0 ? "*" : null, 0);
		currentMenu.addItem(-1, "120x160", readCameraSize(1) == 0 ? (byte) 2 : (byte) 1, selectedSize == 1 ? "*" : null, 1);
		currentMenu.addItem(-1, "240x320", readCameraSize(2) == 0 ? (byte) 2 : (byte) 1, selectedSize == 2 ? "*" : null, 2);
		currentMenu.addItem(-1, "288x352", readCameraSize(3) == 0 ? (byte) 2 : (byte) 1, selectedSize == 3 ? "*" : null, 3);
		currentMenu.addItem(-1, "480x640", readCameraSize(4) == 0 ? (byte) 2 : (byte) 1, selectedSize == 4 ? "*" : null, 4);
		currentMenu.addItem(-1, "160x120", readCameraSize(5) == 0 ? (byte) 2 : (byte) 1, selectedSize == 5 ? "*" : null, 5);
		currentMenu.addItem(-1, "320x240", readCameraSize(6) == 0 ? (byte) 2 : (byte) 1, selectedSize == 6 ? "*" : null, 6);
		currentMenu.addItem(-1, "352x288", readCameraSize(7) == 0 ? (byte) 2 : (byte) 1, selectedSize == 7 ? "*" : null, 7);
		currentMenu.addItem(-1, "640x480", readCameraSize(8) == 0 ? (byte) 2 : (byte) 1, selectedSize == 8 ? "*" : null, 8);
		subState = 36;
	}
	
	/**
	 * Type 1 reads the "Server" store and type 2 the "Port" store. It returns null when the store
	 * is empty or anything fails, including any other type.
	 */
	public static String readServerInfo(int type) {
		openStore = null;
		String serverInfo = null;
		try {
			switch(type) {
				case 1: {
					openStore = RecordStoreHelper.openRecordStore("Server", true, 57, 9);
					break;
				}
				case 2: {
					openStore = RecordStoreHelper.openRecordStore("Port", true, 57, 9);
					break;
				}
			}
			
			if( openStore.getNumRecords() == 0 ) return null;
			serverInfo = new String(openStore.getRecord(1));
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
		
		return serverInfo;
	}
	
	/**
	 * Same two stores as readServerInfo; the first write adds record 1 and later writes overwrite
	 * it.
	 */
	public static void writeServerInfo(int type, String value) {
		openStore = null;
		try {
			switch(type) {
				case 1: {
					openStore = RecordStoreHelper.openRecordStore("Server", true, 57, 9);
					break;
				}
				case 2: {
					openStore = RecordStoreHelper.openRecordStore("Port", true, 57, 9);
					break;
				}
			}
			
			byte[] bytes = value.getBytes();
			if( openStore.getNumRecords() == 0 ) {
				openStore.addRecord(bytes, 0, bytes.length);
			} else {
				openStore.setRecord(1, bytes, 0, bytes.length);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
	}
	
	/**
	 * Feeds received bytes to the open page view; they are dropped when no page is open.
	 */
	public final void feedImageData(byte[] data, int offset, int length) {
		if( imageLoader != null ) imageLoader.receiveData(data, offset, length);
	}
	
	/**
	 * platformRequest returning true means the request runs only after the app exits, so the app
	 * exits. A failure shows an error dialog and keeps the current state.
	 */
	public final void callNumber(String number) {
		try {
			if( midlet.platformRequest("tel:" + number) ) midlet.exitApp();
		} catch( Exception err ) {
			showDialog("Unable to call-through: " + err.getMessage(), returnAction, "Error", 0, currentScreen, 21);
		}
	}
	
	/**
	 * Each stage runs its own check and every later one, so startConnect(3) goes straight to the
	 * IM checks. Each check that fires ends the call, and the dialogs or screens it opens call
	 * back in with a later stage.
	 */
	public final synchronized void startConnect(int stage) {
		// Stage 0 only: a stored setting 10 equal to STATE_ONLINE while the current state is idle
		// gets a notice. Its returnAction 20 makes Continue call startConnect(1).
		if( (stage == 0) && (readSetting(10) == Main.STATE_ONLINE) && (Main.state == Main.STATE_IDLE) ) {
			showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
			return;
		} else if( (stage <= 1) && (accountActivated == false) ) {
			currentScreen = 41;
			pendingActivation = false;
			return;
		} else if( (stage <= 2) && ((announcementText != null) || (announcementUrl != null)) ) {
			if( announcementMode == 1 ) {
				showDialog(announcementText, 14, "Announcement", 0, currentScreen, 20);
			} else {
				returnAction = 14;
				startPageLoad(announcementUrl, null, 48);
			}
			return;
		} else if( stage <= 3 ) {
			activeIm = 85;
			loginStage = 0;
			subState = 0;
			if( readSetting(4) == 1 && msnSignedIn == false ) {
				currentScreen = 22;
				mainForm = null;
				activeIm = 85;
				return;
			} else if( readSetting(5) == 1 && yahooSignedIn == false ) {
				currentScreen = 22;
				mainForm = null;
				activeIm = 86;
				return;
			} else if( readSetting(3) == 1 && gtalkSignedIn == false ) {
				currentScreen = 22;
				mainForm = null;
				activeIm = 87;
				return;
			} else if( readSetting(7) == 1 && aimSignedIn == false ) {
				currentScreen = 22;
				mainForm = null;
				activeIm = 88;
				return;
			}
			
			// Nothing left to set up: start the connect chain with the first service.
			loginStage = 1;
			currentScreen = 10;
			activeIm = 85;
			connectIm();
		}
	}
	
	public final void setSubState(int state) {
		subState = state;
	}
	
	public final int getSubState() {
		return subState;
	}
	
	/**
	 * Replaces any open page with a new page view, resets the load phase, records the URL in the
	 * page history and sends the page request.
	 */
	public final void startPageLoad(String url, String params, int toScreen) {
		imageLoadState = 0;
		imageLoader = new HtmlPageView(this, network);
		HtmlPageView.baseUrl = RoshanUtils.getBaseUrl(url);
		currentScreen = toScreen;
		subState = 0;
		network.requestPage((short) 998, url, params);
		HtmlPageView.pushHistory(url);
		imageLoader.startLoading();
		repaint();
	}

	/**
	 * The <= tests let a chain resume from any activeIm. With activeIm 86, the first test fails,
	 * 86 is tried if its setting is 1, and otherwise 87 and 88 in turn. When none is enabled, the
	 * chain ends on the contact list with loginStage 4.
	 */
	public final synchronized void connectIm() {
		if( (readSetting(4) == 1) && (activeIm == 85) ) {
			showProgress("Connect", 0, "Connecting to MSN");
			network.setImStatus((short) 206, 2, 1, showOfflineContacts);
		} else if( (readSetting(5) == 1) && (activeIm <= 86) ) {
			showProgress("Connect", 0, "Connecting to Yahoo!");
			network.setImStatus((short) 206, 4, 1, showOfflineContacts);
		} else if( (readSetting(3) == 1) && (activeIm <= 87) ) {
			showProgress("Connect", 0, "Connecting to Google Talk");
			network.setImStatus((short) 206, 6, 1, showOfflineContacts);
		} else if( (readSetting(7) == 1) && (activeIm <= 88) ) {
			showProgress("Connect", 0, "Connecting to AIM");
			network.setImStatus((short) 206, 3, 1, showOfflineContacts);
		} else {
			loginStage = 4;
			currentScreen = 10;
			subState = 0;
		}
	}
	
	/**
	 * Sends at most one request at a time; later input is dropped until clearChatInput clears
	 * pendingRequest.
	 */
	public final synchronized void sendChatInput(String input) {
		if( chatInput.pendingRequest == null ) {
			chatInput.pendingRequest = input;
			network.sendRequest((short) 913, input);
		}
	}
	
	public final void scrollContactList(int direction, int deltaY) {
		contactListView.updatePresence(direction, deltaY);
	}
	
	/**
	 * Each camera size has its own store holding "0" (unknown or unsupported) or "1" (a test
	 * snapshot worked). The first read writes 0. The store names are the size fragments that
	 * captureSnapshot adds to its encoding string.
	 */
	private static int readCameraSize(int index) {
		int size = 0;
		openStore = null;
		try {
			switch(index) {
				case 1: {
					openStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 9);
					break;
				} case 2: {
					openStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 9);
					break;
				} case 3: {
					openStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 9);
					break;
				} case 4: {
					openStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 9);
					break;
				} case 5: {
					openStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 9);
					break;
				} case 6: {
					openStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 9);
					break;
				} case 7: {
					openStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 9);
					break;
				} case 8: {
					openStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 9);
					break;
				}
			}
			
			if( openStore.getNumRecords() == 0 ) {
				byte[] bytes = String.valueOf(0).getBytes();
				openStore.addRecord(bytes, 0, bytes.length);
			} else {
				String v = new String(openStore.getRecord(1));
				size = Integer.parseInt(v);
			}
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
		
		return size;
	}
	
	private static void saveCameraSize(int index, int size) {
		openStore = null;
		try {
			switch(index) {
				case 1: {
					openStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 9);
					break;
				} case 2: {
					openStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 9);
					break;
				} case 3: {
					openStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 9);
					break;
				} case 4: {
					openStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 9);
					break;
				} case 5: {
					openStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 9);
					break;
				} case 6: {
					openStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 9);
					break;
				} case 7: {
					openStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 9);
					break;
				} case 8: {
					openStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 9);
					break;
				}
			}
			
			byte[] bytes = String.valueOf(size).getBytes();
			if( openStore.getNumRecords() == 0 ) openStore.addRecord(bytes, 0, bytes.length);
			else openStore.setRecord(1, bytes, 0, bytes.length);
		} catch( Exception err ) {
		} finally {
			closeStore(openStore);
		}
	}
	
	// Tries a snapshot at the given size and records whether the camera supports it.
	private static boolean captureSnapshot(int index) {
		Player player = null;
		VideoControl control;
		
		try {
			// The listed device models use the image capture locator; all others use video.
			if( (deviceModel.indexOf("Nokia5300") == -1) && (deviceModel.indexOf("Nokia6233") == -1) && (deviceModel.indexOf("Nokia6085") == -1) ) {
				player = Manager.createPlayer("capture://video");
			} else {
				player = Manager.createPlayer("capture://image");
			}
			
			player.realize();
			control = (VideoControl)player.getControl("VideoControl");
			// Uses the GUI-primitive display mode with no container, so the video is never shown;
			// it only has to be initialised before the size and snapshot calls.
			control.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
			
			if( cameraFixedSize == 1 ) {
				if( deviceModel.indexOf("EricssonW300c") >= 0 ) {
					control.setDisplaySize(116, 108);
				} else {
					control.setDisplaySize(120, 160);
				}
			}
			
			player.start();
			
			String sizeCode = null;
			switch(index) {
				case 1: {
					sizeCode = "&width=120&height=160";
					break;
				} case 2: {
					sizeCode = "&width=240&height=320";
					break;
				} case 3: {
					sizeCode = "&width=288&height=352";
					break;
				} case 4: {
					sizeCode = "&width=480&height=640";
					break;
				} case 5: {
					sizeCode = "&width=160&height=120";
					break;
				} case 6: {
					sizeCode = "&width=320&height=240";
					break;
				} case 7: {
					sizeCode = "&width=352&height=288";
					break;
				} case 8: {
					sizeCode = "&width=640&height=480";
					break;
				}
			}
			
			// The inner try separates an unsupported size, recorded as 0, from a camera failure,
			// which the outer catch turns into false.
			try {
				if( sizeCode != null ) {
					control.getSnapshot("encoding=jpeg" + sizeCode);
					saveCameraSize(index, 1);
				}
			} catch( Exception err ) {
				saveCameraSize(index, 0);
			}
		} catch( Exception err ) {
			return false;
		} finally {
			// Runs on every path, so each test releases the camera before the next pass opens it
			// again.
			if( player != null ) {
				try {
					player.stop();
				} catch( Exception ignore ) {
				}
				player.close();
			}
		}
		
		return true;
	}
	
	/**
	 * Releases the one-request guard of sendChatInput.
	 */
	public final void clearChatInput() {
		chatInput.pendingRequest = null;
	}
	
	// Splits both strings on spaces into the emoticon grid's key lists.
	public static void setSearchKeys(String search, String extraSearch) {
		synchronized(PagedImageGrid.keys) {
			PagedImageGrid.keys.removeAllElements();
			if( search != null ) {
				search = search.trim();
				int sepIndex;
				for( int i = 0; i < search.length(); i = sepIndex + 1 ) {
					sepIndex = search.indexOf(" ", i);
					if( sepIndex == -1 ) sepIndex = search.length();
					PagedImageGrid.keys.addElement(search.substring(i, sepIndex));
				}
			}
		}
		
		synchronized(PagedImageGrid.extraKeys) {
			PagedImageGrid.extraKeys.removeAllElements();
			if( extraSearch != null ) {
				extraSearch = extraSearch.trim();
				int sepIndex;
				for( int i = 0; i < extraSearch.length(); i = sepIndex + 1 ) {
					sepIndex = extraSearch.indexOf(" ", i);
					if( sepIndex == -1 ) sepIndex = extraSearch.length();
					PagedImageGrid.extraKeys.addElement(extraSearch.substring(i, sepIndex));
				}
			}
		}
	}
	
	/**
	 * A baseline of 4 or less is treated as unreliable, and the full font height is used instead.
	 */
	public static int textLineHeight(Graphics g) {
		if( g.getFont().getBaselinePosition() <= 4 ) {
			return g.getFont().getHeight();
		} else {
			return g.getFont().getBaselinePosition();
		}
	}
	
	/**
	 * Item positions matter. Item 0 of contactMenu and groupMenu is relabelled by setItem, and
	 * settingsMenu items 0, 1, 3 and 4 are updated by index, so inserting or moving items means
	 * changing those indexes too. Null labels are separators that Select ignores.
	 */
	public final void buildMenus() {
		contactMenu = new ScrollMenu(this, 1, "Menu", 0);
		contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		contactMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
		contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
		contactMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
		contactMenu.addItem(-1, null, (byte) 1, null, -1);
		contactMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		
		groupMenu = new ScrollMenu(this, 2, "Menu", 0);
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
		
		chatRoomsMenu = new ScrollMenu(this, 10, "Menu", 0);
		chatRoomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
		chatRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);
		
		mailMenu = new ScrollMenu(this, 39, "Menu", 0);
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
		
		settingsMenu = new ScrollMenu(this, 3, "Settings", 0);
		// Save Password starts labelled ON whatever the setting holds; its item is rewritten when
		// toggled or when the login form is submitted.
		settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
		settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
		settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
		settingsMenu.addItem(-1, "Emoticons", (byte) 1, readSetting(11) == 1 ? "ON" : "OFF", -1);
		settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
		// Style 2 marks the camera items when video capture is unavailable, the same style used
		// for other unavailable features.
		settingsMenu.addItem(-1, "Camera Settings", RoshanUtils.hasVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "Camera Retest", RoshanUtils.hasVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
		settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
	}
	
	/**
	 * A value that fits is returned unchanged. Otherwise the prefix grows one character at a time
	 * while its width stays below maxWidth minus the ellipsis width, keeping at least one
	 * character, and "..." is appended.
	 */
	public static final String truncateText(String value, int maxWidth, Graphics g) {
		if( g.getFont().stringWidth(value) <= maxWidth ) return value;
		int i = 1;
		while( (i < value.length()) && (g.getFont().stringWidth(value.substring(0, i)) < maxWidth - g.getFont().stringWidth(ellipsis)) ) i++;
		return value.substring(0, i).concat(ellipsis);
	}
	
	/**
	 * Only the first pending task wakes the worker to start blinking; later calls just count.
	 */
	public final void beginTask() {
		synchronized(this) {
			pendingTasks++;
			if( loadingBlink == false ) {
				loadingBlink = true;
				try {
					this.notify();
				} catch( Exception err ) {
				}
			}
		}
	}
	
	/**
	 * When the count reaches zero or less the blink stops, and the worker falls back to waiting.
	 */
	public final void endTask() {
		synchronized(this) {
			if( --pendingTasks <= 0 ) loadingBlink = false;
		}
	}
	
	/**
	 * Drops every pending task at once, for example after a request is cancelled.
	 */
	public final void cancelTasks() {
		synchronized(this) {
			pendingTasks= 0;
			loadingBlink = false;
		}
	}
	
	/**
	 * Draws one frame and then rebuilds the soft-key commands for the current screen and overlay.
	 * Because paint also consumes queued contact requests, info texts and received files, each of
	 * those is shown at the next repaint.
	 */
	public final void paint(Graphics g) {
		if( splashShowing ) {
			// While the splash shows, only the centred background and loading text are drawn, and
			// the notify below releases the waiting worker for setup.
			g.drawRGB(getEmoticonPixels(42), 0, backgroundWidth, screenWidth / 2 - backgroundWidth / 2, screenHeight / 2 - backgroundHeight / 2, backgroundWidth, backgroundHeight, true);
			g.drawString("LODING...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
			synchronized(this) {
				try {
					this.notify();
				} catch( Exception err ) {
				}
			}
			return;
		}
		
		// A queued request takes over only from the contact list or a chat, so it never interrupts
		// a form or page.
		if( pendingRequests.isEmpty() == false && (currentScreen == 10 || currentScreen == 6) ) {
			synchronized(pendingRequests) {
				String[] parts = (String[])pendingRequests.firstElement();
				alertForm = new FormPage("Contact Request", 8, parts[0]);
				currentScreen = 8;
				subState = 0;
			}
		} else if( pendingInfoText != null && displayHost.getCurrent() != inputBox ) {
			if( pendingInfoMode != 1 ) {
				startPageLoad(pendingInfoText, null, 48);
				pendingInfoText = null;
				return;
			}
			showDialog(pendingInfoText, 43, "Info", 0, currentScreen, 20);
			pendingInfoText = null;
		}
		
		// The tab bar is drawn first, then a border and white content area, and the clip keeps the
		// list or chat inside that area.
		if( currentScreen == 10 || currentScreen == 6 ) {
			contactListView.paint(g);
			g.setColor(142, 179, 231);
			g.fillRect(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
			g.setColor(255, 255, 255);
			g.fillRect(2, titleBarHeight + 2, screenWidth - 4, contentHeight - 4);
			g.setClip(2, titleBarHeight + 2, screenWidth - 4, contentHeight - 4);
			if( contactListView.getSelected() == -1 ) {
				contactList.paint(g);
			} else {
				(contactListView.getItem(contactListView.getSelected())).paint(g);
			}
			
			// Dialog 37 shows the text of field 4 of the newest received file. Ok loads its
			// field-5 URL and No discards it.
			if( packetQueue.isEmpty() == false ) {
				synchronized(packetQueue) {
					Packet packet = peekPacket();
					currentMenu = new ScrollMenu(this, 37, "File Received", 0);
					currentMenu.wrapText(packet.getString((short) 4));
					subState = 37;
				}
			}
			
			// Bevel: darker top and left edges, lighter bottom and right edges.
			g.setColor(51, 85, 153);
			g.drawLine(2, titleBarHeight + contentHeight - 2, 2, titleBarHeight + 2);
			g.drawLine(2, titleBarHeight + 2, screenWidth - 2, titleBarHeight + 2);
			g.setColor(136, 170, 221);
			g.drawLine(screenWidth - 2, titleBarHeight + 2, screenWidth - 2, titleBarHeight + contentHeight - 2);
			g.drawLine(screenWidth - 2, titleBarHeight + contentHeight - 2, 2, titleBarHeight + contentHeight - 2);
		} else if( currentScreen == 44 || currentScreen == 48 || currentScreen == 46 ) {
			// Phase 1 lays out the page once; a page with images moves to phase 2, and one without
			// images, or a failed layout, goes to phase 3.
			if( imageLoadState == 0 ) {
				HtmlPageView.statusText = "LODING...";
			} else if( imageLoadState == 1 && HtmlPageView.htmlLines != null ) {
				try {
					imageLoader.layout(g);
					if( ChatCanvas.totalImages > 0 ) {
						HtmlPageView.statusText = "Loading Images " + ChatCanvas.loadedImages + "/" + ChatCanvas.totalImages;
						imageLoadState = 2;
					} else imageLoadState = 3;
				} catch( Exception e ) {
					imageLoadState = 3;
					HtmlPageView.statusText = "Error loading";
				}
			} else if( imageLoadState == 2 ) {
				// Phase 2 ends only when the loaded count exceeds the total.
				if( ChatCanvas.loadedImages > ChatCanvas.totalImages ) {
					HtmlPageView.statusText = "Loading Complete";
					imageLoadState = 3;
				} else HtmlPageView.statusText = "Loading Images " + ChatCanvas.loadedImages + "/" + ChatCanvas.totalImages;
			}
			
			// Once finished, the view is told to stop loading; the paint result records whether
			// more pages follow.
			if( imageLoadState == 3 ) imageLoader.stopLoading();
			hasMorePages = imageLoader.paint(g);
		} else if( currentScreen == 45 ) {
			// The camera view draws only after Capture has started it.
			if( cameraCapture.state > 0 ) cameraCapture.paint(g);
		} else if( currentScreen == 47 ) {
			fileBrowser.paint(g);
		} else if( currentScreen == 7 ) {
			this.chatInput.paint(g);
		} else {
			// Any screen whose form id differs from the current mainForm gets a new form, so
			// switching screens by id is enough, and nulling mainForm forces a fresh one.
			if( mainForm == null || mainForm.formId != currentScreen ) {
				switch(currentScreen) {
					case 3: mainForm = new FormPage("Add Contact", currentScreen, null); break;
					case 4: mainForm = new FormPage("Add mig33 contact", currentScreen, null); break;
					case 9: mainForm = new FormPage("Contact Details", currentScreen, null); break;
					case 11: mainForm = new FormPage("Create Room", currentScreen, null); break;
					case 13: mainForm = new FormPage("Connection Type", currentScreen, null); break;
					case 14: mainForm = new FormPage("Forgot Details", currentScreen, null); break;
					case 15: {
						mainForm = new FormPage("Login", currentScreen, null);
						MessageListener.loadCredentials();
						// Credentials are reloaded so the login form shows what is stored now,
						// with the password only when Save Password is 1.
						mainForm.setCredentials(MessageListener.credentials[0], readSetting(1) == 1 ? MessageListener.credentials[1] : null);
						break;
					}
					case 17: mainForm = new FormPage("Make Call", currentScreen, null); break;
					case 22: {
						mainForm = new FormPage(activeIm == 85 ? "MSN Setup" : (activeIm == 86 ? "Yahoo! Setup" : (activeIm == 88 ? "AIM Setup" : "Gtalk Setup")), currentScreen, getImName());
						break;
					}
					case 23: mainForm = new FormPage("Invite Friend", currentScreen, null); break;
					case 30: {
						// Until registration info arrives, the alert form is painted in place of a
						// registration form.
						if( FormPage.registrationInfo == null ) {
							alertForm.paint(g);
							break;
						}
						mainForm = new FormPage("Registration", currentScreen, null);
						break;
					}
					case 34: mainForm = new FormPage("Search Room", currentScreen, null); break;
					case 40: mainForm = new FormPage("Resend Code", currentScreen, null); break;
					case 41: mainForm = new FormPage("Authenticate Account", currentScreen, null); break;
					case 42: {
						mainForm = new FormPage(connectionTypeChosen ? "Connection Type" : "mig33", currentScreen, null);
						break;
					}
					case 43: mainForm = new FormPage("Welcome to mig33", currentScreen, null); break;
				}
			}
			
			// Only screens 8, 1 and 49 build their alert form here; the other alert screens reuse
			// whatever alertForm holds.
			if( alertForm == null || alertForm.formId != currentScreen ) {
				if( currentScreen == 8 ) {
					alertForm = new FormPage("Contact Request", currentScreen, " ");
				} else if( currentScreen == 1 ) {
					alertForm = new FormPage("About mig33", currentScreen, null);
				} else if( currentScreen == 49 ) {
					alertForm = new FormPage("mig33", currentScreen, null);
				}
			}
			
			switch(currentScreen) {
				case 1:
				case 8:
				case 12:
				case 18:
				case 35:
				case 36:
				case 49: alertForm.paint(g); break;
				default: mainForm.paint(g); break;
			}
		}
		
		// The dialog is centred in the content area with a grey shadow 3 pixels down and right.
		// With a 176-pixel screen and a 140-pixel dialog, it starts at x = 18 and the shadow at x
		// = 21. The clip then keeps the dialog inside its own box.
		ScrollMenu dialog = getCurrentMenu();
		if( dialog != null ) {
			g.setColor(0xa0, 0xa0, 0xa0);
			g.fillRect(((screenWidth - dialog.width) / 2) + 3, ((contentHeight - dialog.height) / 2) + titleBarHeight + 3, dialog.width, dialog.height);
			g.setClip((screenWidth - dialog.width) / 2, ((contentHeight - dialog.height) / 2) + titleBarHeight, dialog.width, dialog.height);
			dialog.paint(g);
		}
		
		// Every frame starts from no commands, so the soft keys always match the state just drawn.
		this.removeCommand(selectCommand);
		this.removeCommand(menuCommand);
		this.removeCommand(writeCommand);
		this.removeCommand(closeCommand);
		this.removeCommand(finishCommand);
		this.removeCommand(openCommand);
		this.removeCommand(editCommand);
		this.removeCommand(continueCommand);
		this.removeCommand(exitCommand);
		this.removeCommand(backCommand);
		this.removeCommand(unblockCommand);
		this.removeCommand(emptyCommand);
		this.removeCommand(captureCommand);
		this.removeCommand(okCommand);
		this.removeCommand(noCommand);
		this.removeCommand(insertCommand);
		
		// Overlays decide the commands first. Cases 20, 21, 23, 37 and 40 return with their own
		// pair; the rest add their own command plus Back.
		if( subState > 0 ) {
			switch(subState) {
				case 8: {
					this.addCommand(finishCommand);
					defaultCommand = finishCommand;
					break;
				}
				case 20: {
					this.addCommand(continueCommand);
					defaultCommand = continueCommand;
					return;
				}
				case 21:
				case 23:
				case 40: {
					this.addCommand(emptyCommand);
					this.addCommand(backCommand);
					defaultCommand = backCommand;
					return;
				}
				case 22: {
					this.addCommand(continueCommand);
					defaultCommand = continueCommand;
					break;
				}
				case 34: {
					this.addCommand(unblockCommand);
					defaultCommand = unblockCommand;
					break;
				}
				case 37: {
					this.addCommand(okCommand);
					this.addCommand(noCommand);
					return;
				}
				default: {
					this.addCommand(selectCommand);
					defaultCommand = selectCommand;
					break;
				}
			}
			this.addCommand(backCommand);
			return;
		}
		
		// Without an overlay, the screen decides.
		switch(currentScreen) {
			case 1:
			case 12:
			case 18:
			case 35:
			case 36: {
				this.addCommand(emptyCommand);
				this.addCommand(closeCommand);
				defaultCommand = closeCommand;
				return;
			} case 3:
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
			case 43: {
				// On form screens the command follows the selected item: Continue for item type 5,
				// otherwise Edit.
				if( mainForm.getItemType(mainForm.getSelectedIndex()) == 5 ) {
					this.addCommand(continueCommand);
					defaultCommand = continueCommand;
				} else {
					this.addCommand(editCommand);
					defaultCommand = editCommand;
				}
				// Screens 41, 15 and 42 get no Back here. Screen 15, and screen 42 while titled
				// "mig33", get Exit instead; screen 42 titled "Connection Type" gets Back.
				if( currentScreen != 41 && currentScreen != 15 && currentScreen != 42 ) this.addCommand(backCommand);
				if( currentScreen != 15 && (currentScreen != 42 || mainForm.title.equals("mig33") == false) ) {
					if( currentScreen == 42 && mainForm.title.equals("Connection Type") ) this.addCommand(backCommand);
					break;
				}
				this.addCommand(exitCommand);
				return;
			} case 6: {
				this.addCommand(menuCommand);
				this.addCommand(writeCommand);
				defaultCommand = writeCommand;
				return;
			} case 7: {
				defaultCommand = insertCommand;
				this.addCommand(insertCommand);
				this.addCommand(closeCommand);
				return;
			} case 8: {
				if( alertForm.getItemType(alertForm.getSelectedIndex()) == 5 ) {
					this.addCommand(continueCommand);
					defaultCommand = continueCommand;
					return;
				}
				this.addCommand(editCommand);
				defaultCommand = editCommand;
				return;
			} case 10: {
				this.addCommand(menuCommand);
				defaultCommand = menuCommand;
				return;
			} case 44:
			case 46:
			case 48: {
				// While a page selection awaits confirmation, the keys become Select and Back.
				if( pendingCancel ) {
					this.addCommand(selectCommand);
					defaultCommand = selectCommand;
					this.addCommand(backCommand);
					return;
				}
				this.addCommand(menuCommand);
				defaultCommand = menuCommand;
				// History Back is offered only after the page is laid out and when there is an
				// earlier page.
				if( imageLoadState > 1 && HtmlPageView.history.size() > 1 ) {
					this.addCommand(openCommand);
					return;
				}
				break;
			} case 45: {
				if( cameraCapture.state == 2 ) {
					this.addCommand(continueCommand);
					defaultCommand = continueCommand;
				}
				this.addCommand(closeCommand);
				return;
			} case 47: {
				// Mode 0 is the file listing; after that, Continue appears only once image bytes
				// are loaded.
				if( fileBrowser.mode == 0 ) {
					this.addCommand(continueCommand);
					this.addCommand(closeCommand);
					defaultCommand = continueCommand;
					return;
				}
				if( fileBrowser.imageBytes != null ) {
					this.addCommand(continueCommand);
					defaultCommand = continueCommand;
				} else {
					this.addCommand(emptyCommand);
					defaultCommand = backCommand;
				}
				this.addCommand(backCommand);
				return;
			} case 49: {
				defaultCommand = continueCommand;
				this.addCommand(continueCommand);
				this.addCommand(exitCommand);
				return;
			}
		}
	}
	
	/**
	 * Key codes become game actions first. Keys whose action is not one of the five handled reach
	 * the default branch, where the raw key code is checked.
	 */
	public final void handleKeyPress(int keyCode) {
		int code = this.getGameAction(keyCode);
		switch(code) {
			case Canvas.UP: {
				// With an overlay open, up and down move inside it instead of the screen.
				if( subState > 0 ) {
					getCurrentMenu().moveUp();
					this.repaint();
					return;
				}
				switch(currentScreen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49: {
						alertForm.scrollUp();
						this.repaint();
						return;
					} case 6: {
						// Returns false at the top of the chat, and nothing is repainted then.
						if( contactListView.getItem(contactListView.getSelected()).scrollUp() ) {
							this.repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
							return;
						}
						break;
					} case 7: {
						if( this.chatInput.moveUp() ) {
							this.repaint();
							return;
						}
						break;
					} case 10: {
						contactList.scrollUp();
						this.repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
						return;
					} case 44:
					case 48: {
						if( imageLoadState > 1 ) {
							imageLoader.scrollUp();
							this.repaint();
							return;
						}
						break;
					} case 47: {
						fileBrowser.scrollUp();
						return;
					} default: {
						(currentScreen == 8 ? alertForm : mainForm).selectPrevious();
						this.repaint();
						return;
					}
				}
				break;
			} case Canvas.LEFT: {
				// On the list or a chat, left and right switch tabs (1 is left, 2 is right).
				if( subState == 0 && (currentScreen == 10 || currentScreen == 6) ) {
					contactListView.moveSelection(1);
					return;
				}
				// LEFT closes the recent-number list (subState 41) without choosing.
				if( subState == 41 ) {
					subState = 0;
					this.repaint();
					return;
				}
				if( currentScreen != 48 && currentScreen != 44 ) {
					if( currentScreen == 47 ) {
						if( fileBrowser.previousPage() ) {
							this.repaint();
							return;
						}
						break;
					}
					if( currentScreen == 7 && this.chatInput.moveLeft() ) {
						this.repaint();
						return;
					}
					break;
				}
				// Link moves need a laid-out page, so the load phase must be above 1.
				if( imageLoadState > 1 && imageLoader.previousLink() ) {
					this.repaint();
					return;
				}
				break;
			} case Canvas.RIGHT: {
				if( subState == 0 && (currentScreen == 10 || currentScreen == 6) ) {
					contactListView.moveSelection(2);
					return;
				}
				if( currentScreen != 48 && currentScreen != 44 ) {
					if( currentScreen == 47 ) {
						if( fileBrowser.nextPage() ) {
							this.repaint();
							return;
						}
						break;
					}
					if( currentScreen == 7 ) {
						if( this.chatInput.moveRight() ) {
							this.repaint();
							return;
						}
						break;
					}
					if( currentScreen == 17 ) {
						// Right on a number field offers the recently used numbers
						if( subState == 0 && mainForm.getItemType(mainForm.getSelectedIndex()) == 3 ) {
							// The list is picked by the field's label, and refilled from its store
							// each time, so it shows what saveRecentItem last wrote.
							Vector items = loadRecentItems(mainForm.getLabel(mainForm.getSelectedIndex()), mainForm.getLabel(mainForm.getSelectedIndex()) == "Destination Number" ? destNumbers : originNumbers);
							if( items.size() > 0 ) {
								currentMenu = new ScrollMenu(this, 41, "Recent Numbers", 0);
								subState = 41;
								for( int i = 0; i < items.size(); i++ ) {
									currentMenu.addItem(-1, items.elementAt(i).toString(), (byte) 1, null, -1);
								}
							} else {
								showDialog("You have no recently used numbers.", 43, "Recent Numbers", 0, currentScreen, 20);
							}
							this.repaint();
							return;
						}
					}
					break;
				}
				if( imageLoadState > 1 && imageLoader.nextLink() ) {
					this.repaint();
					return;
				}
				break;
			} case Canvas.DOWN: {
				if( subState > 0 ) {
					getCurrentMenu().moveDown();
					return;
				}
				switch(currentScreen) {
					case 1:
					case 12:
					case 18:
					case 35:
					case 36:
					case 49: {
						alertForm.scrollDown();
						this.repaint();
						return;
					} case 6: {
						if( contactListView.getItem(contactListView.getSelected()).scrollDown() ) {
							this.repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
							return;
						}
						break;
					} case 7: {
						if( this.chatInput.moveDown() ) {
							this.repaint();
							return;
						}
						break;
					} case 10: {
						contactList.scrollDown();
						this.repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
						return;
					} case 44:
					case 48: {
						if( imageLoadState > 1 ) {
							imageLoader.scrollDown();
							return;
						}
						break;
					} case 47: {
						fileBrowser.scrollDown();
						return;
					} default: {
						(currentScreen == 8 ? alertForm : mainForm).selectNext();
						this.repaint();
						return;
					}
				}
				break;
			} case Canvas.FIRE: {
				if( currentScreen == 10 && subState == 0 ) {
					// Fire on the contact list opens the entry's menu and picks its first item
					Tag entry = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					if( entry.entryType == 3 ) {
						subState = 10;
						chatRoomsMenu.reset();
					} else if( entry.entryType == 4 ) {
						subState = 39;
						mailMenu.reset();
					} else if( entry.entryType == 1 ) {
						subState = 1;
						// Chat is disabled only for an entry that has at least one IM name and
						// presence 99. With a mail URL set, such an entry with a username offers
						// Send Mail instead.
						boolean canChat = !((entry.username != null || entry.msnUsername != null || entry.yahooId != null || entry.aimUsername != null || entry.gtalkUsername != null) && entry.presence == 99);
						if( mailUrl != null ) {
							if( canChat ) {
								contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
							} else if( entry.username != null ) {
								contactMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
							} else {
								contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
							}
						} else {
							contactMenu.setItem(0, -1, "Chat", canChat ? (byte) 1 : (byte) 2, null, -1, null);
						}
						contactMenu.reset();
					} else if( entry.entryType == 0 ) {
						subState = 2;
						groupMenu.reset();
					}
					commandAction(menuCommand, this);
					commandAction(selectCommand, this);
					return;
				}
				// Other non-page screens treat FIRE as the current default command.
				if( currentScreen != 48 && currentScreen != 44 && currentScreen != 46 ) {
					if( defaultCommand != null ) {
						commandAction(defaultCommand, this);
						return;
					}
					break;
				}
				// On a page, FIRE confirms a pending selection, acts on an open overlay, or else
				// opens the page menu and applies Select to it at once.
				if( pendingCancel ) {
					commandAction(selectCommand, this);
					return;
				}
				if( defaultCommand != null && subState != 0 ) {
					commandAction(defaultCommand, this);
					return;
				}
				commandAction(menuCommand, this);
				commandAction(selectCommand, this);
				return;
			} default: {
				// Number keys work only without an overlay. On the list, 3 and 9 page up and down
				// and 1 and 7 jump to the ends; on the emoticon grid and on pages, 3 and 9 page.
				if( subState == 0 ) {
					if( currentScreen == 10 ) {
						if( keyCode == Canvas.KEY_NUM3 ) {
							contactList.pageUp();
							return;
						} else if( keyCode == Canvas.KEY_NUM9 ) {
							contactList.pageDown();
							return;
						} else if( keyCode == Canvas.KEY_NUM1 ) {
							contactList.jumpToTop();
							return;
						} else if( keyCode == Canvas.KEY_NUM7 ) {
							contactList.jumpToBottom();
							return;
						}
						break;
					}
					if( currentScreen != 48 && currentScreen != 46 && currentScreen != 44 ) {
						if( currentScreen == 7 ) {
							if( keyCode == Canvas.KEY_NUM9 ) {
								if( this.chatInput.nextPage() ) {
									this.repaint();
									return;
								}
								break;
							}
							if( keyCode == Canvas.KEY_NUM3 && this.chatInput.previousPage() ) this.repaint();
						}
						break;
					}
					if( keyCode == Canvas.KEY_NUM9 ) {
						imageLoader.pageDown();
						return;
					}
					if( keyCode == Canvas.KEY_NUM3 ) {
						imageLoader.pageUp();
						return;
					}
				}
				break;
			}
		}
	}
	
	/**
	 * Creates a fresh TextBox each time. action becomes returnAction, which Continue and Back
	 * dispatch on while this box is current.
	 */
	public final void openInputBox(String title, String value, int length, int type, int action) {
		inputBox = new TextBox(title, value, length, type);
		inputBox.setCommandListener(this);
		inputBox.removeCommand(editCommand);
		inputBox.removeCommand(finishCommand);
		inputBox.removeCommand(sendCommand);
		inputBox.removeCommand(insertEmoticonCommand);
		inputBox.removeCommand(insertUsernameCommand);
		inputBox.addCommand(continueCommand);
		inputBox.addCommand(backCommand);
		returnAction = action;
		displayHost.setCurrent(inputBox);
		defaultCommand = continueCommand;
	}
	
	/**
	 * Dispatches by command object: each branch below handles one command and returns. Continue
	 * and Send are handled last, depending first on the overlay, then on the input box, then on
	 * the screen.
	 */
	public final void commandAction(Command command, Displayable displayable) {
		// The helper gets the first look; when it reports the command handled, nothing else runs.
		if( RecordStoreHelper.handleCommand(this, command, displayable) ) return;
		if( command == emptyCommand ) return; // Do nothing
		
		// Shows the emoticon grid on the canvas. Insert copies the choice into the box, and Close
		// returns to it.
		if( command == insertEmoticonCommand ) {
			currentScreen = 7;
			displayHost.setCurrent(this);
			repaint();
			return;
		}
		
		// Only room chats (type 3) and group chats (type 2) have a user list. returnAction 44
		// makes the chosen name be added to the message, and Back return to the message box.
		if( command == insertUsernameCommand ) {
			currentScreen = 6;
			activeTarget = contactListView.getItem(contactListView.getSelected());
			if( activeTarget.getType() == 3 || activeTarget.getType() == 2 ) {
				returnAction = 44;
				showProgress("View User's Profile", 0, "List room users");
				if( activeTarget.getType() == 3 ) {
					network.sendRequest((short) 707, activeTarget.getRoomId());
				} else {
					network.sendRequest((short) 754, activeTarget.getRoomId());
				}
			}
			activeTarget = null;
			return;
		}
		
		// A blank grid selection is ignored. Otherwise the selection and a space are appended, so
		// "hi" with ":)" becomes "hi:) ".
		if( command == insertCommand ) {
			lastInputText = inputBox.getString();
			if( chatInput.getSelectedText().trim().length() == 0 ) return;
			else if( hasInputText() == false ) lastInputText = chatInput.getSelectedText() + " ";
			else lastInputText += chatInput.getSelectedText() + " ";
			inputBox.setString(lastInputText);
			displayHost.setCurrent(inputBox);
			return;
		}
		
		// Opens the URL in field 5 of the newest received file as a page and removes that file
		// from the queue.
		if( command == okCommand ) {
			imageLoadState = 0;
			imageLoader = new HtmlPageView(this, network);
			currentScreen = 48;
			subState = 0;
			network.sendRequest((short) 998, peekPacket().getString((short) 5));
			removeLastPacket();
			imageLoader.startLoading();
			repaint();
			return;
		}
		
		if( command == noCommand ) {
			setSubState(0);
			removeLastPacket();
			repaint();
			return;
		}
		
		// State 1 marks the capture as started so paint begins drawing the camera view.
		if( command == captureCommand ) {
			cameraCapture.state = 1;
			displayHost.setCurrent(this);
			cameraCapture.start();
			repaint();
			return;
		}
		
		if( command == closeCommand ) {
			if( currentScreen == 1 ) {
				currentScreen = 10;
				setSubState(3);
			} else if( currentScreen == 7 ) {
				currentScreen = 6;
				displayHost.setCurrent(inputBox);
			} else if( currentScreen == 12 ) {
				currentScreen = 11;
			} else if( currentScreen == 18 ) {
				currentScreen = mainForm.formId;
			} else if( currentScreen == 35 ) {
				currentScreen = 34;
			} else if( currentScreen == 36 ) {
				currentScreen = 30;
			} else if( currentScreen == 48 || currentScreen == 44 || currentScreen == 46 ) {
				network.cancelRequest();
				imageLoader.stopLoading();
				// Closing the announcement page resumes login at stage 3.
				if( returnAction == 14 ) {
					returnAction = 0;
					startConnect(3);
				} else if( contactListView.getSelected() == -1 ) {
					currentScreen = 10;
				} else {
					currentScreen = 6;
				}
				imageLoader = null;
			} else if( currentScreen == 45 ) {
				// After a photo or file pick, return to the page it came from when one is open,
				// otherwise to the list or the chat.
				if( imageLoader != null ) currentScreen = 48;
				else if( contactListView.getSelected() == -1 ) currentScreen = 10;
				else currentScreen = 6;
				displayHost.setCurrent(this);
				cameraCapture.close();
				cameraCapture = null;
			} else if( currentScreen == 47 ) {
				if( imageLoader != null ) currentScreen = 48;
				else {
					if( contactListView.getSelected() == -1 ) currentScreen = 10;
					else currentScreen = 6;
				}
				fileBrowser = null;
			}
			repaint();
			return;
		}
		
		if( command == menuCommand ) {
			if( currentScreen == 6 ) {
				buildRoomUserMenu();
			} else if( currentScreen == 10 ) {
				Tag entry = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
				if( entry.entryType == 3 ) {
					setSubState(10);
					chatRoomsMenu.reset();
				} else if( entry.entryType == 4 ) {
					setSubState(39);
					mailMenu.reset();
				} else if( entry.entryType == 0 ) {
					// A group with no contacts gets a disabled Expand; otherwise item 0 follows
					// the collapsed flag.
					if( entry.contactCount == 0 ) {
						groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1, null);
					} else {
						groupMenu.setItem(0, -1, entry.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1, null);
					}
					setSubState(2);
					groupMenu.reset();
				} else if( entry.entryType == 1 ) {
					// Presence 99 means the contact cannot be chatted with. With a mail URL and a
					// username, Send Mail is offered instead; otherwise Chat is disabled.
					if( entry.presence != 99 ) {
						contactMenu.setItem(0, -1, "Chat", (byte) 1, null, -1, null);
					} else if( mailUrl != null && entry.username != null ) {
						contactMenu.setItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
					} else {
						contactMenu.setItem(0, -1, "Chat", (byte) 2, null, -1, null);
					}
					setSubState(1);
					contactMenu.reset();
				}
			} else if( currentScreen == 48 || currentScreen == 44 || currentScreen == 46 ) {
				// The page menu keeps the current subState as its code, so Back on it returns
				// there.
				currentMenu = new ScrollMenu(this, 38, "Menu", getSubState());
				if( hasMorePages ) currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
				currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
				setSubState(38);
			}
			repaint();
			return;
		}
		
		if( command == unblockCommand ) {
			// The selected item's label is the blocked username.
			showProgress("Blocked Users", getSubState(), "Unblocking " + currentMenu.getLabel(currentMenu.getSelected()));
			network.setBlocked(currentMenu.getLabel(currentMenu.getSelected()), false);
			return;
		}
		
		if( command == backCommand ) {
			// Back on an overlay returns to the state it was opened from.
			if( subState > 0 ) {
				switch(subState) {
					case 1:
					case 2:
					case 10:
					case 29:
					case 41: {
						setSubState(0);
						break;
					} case 3:
					case 9:
					case 25:
					case 27: {
						openContactByType();
						break;
					} case 7: {
						// A last item with an icon index of 3 or less (other than -1), as in the
						// plain list from buildChatRoomsMenu ending in Create Room, means Back
						// returns to the chat-rooms menu. Otherwise the list is rebuilt, which
						// also resets roomPage to 1.
						if( currentMenu.getIconIndex(currentMenu.getCount() - 1) <= 3 && currentMenu.getIconIndex(currentMenu.getCount() - 1) != -1 ) {
							setSubState(10);
							break;
						}
						buildChatRoomsMenu();
						break;
					} case 8: {
						// The group picker returns to its code, or closes when the code is -1.
						setSubState(searchResultsMenu.getCode() == -1 ? 0 : searchResultsMenu.getCode());
						break;
					} case 21: {
						// An error with code -1 ends the session: back to login with all chats
						// cleared.
						if( errorDialog.getCode() == -1 ) {
							currentScreen = 15;
							contactListView.clear();
							setSubState(0);
							break;
						}
						setSubState(errorDialog.getCode());
						if( errorDialog.getCode() == 7 ) {
							buildChatRoomsMenu();
						} else if( errorDialog.getCode() == 29 ) {
							buildRoomUserMenu();
						}
						// During the connect chain, a failed service has its auto sign-in turned
						// off and the next service is tried. After the last one, the contact list
						// opens.
						if( loginStage == 1 ) {
							if( activeIm == 85 ) {
								activeIm = 86;
								saveSetting(4, 0);
								connectIm();
								break;
							}
							if( activeIm == 86 ) {
								activeIm = 87;
								saveSetting(5, 0);
								connectIm();
								break;
							}
							if( activeIm == 87 ) {
								activeIm = 88;
								saveSetting(3, 0);
								connectIm();
								break;
							}
							saveSetting(7, 0);
							currentScreen = 10;
							setSubState(0);
						}
						break;
					} case 22: {
						// The Remove IM confirmation uses code 24, so Back rebuilds the IM account
						// menu instead of only restoring subState.
						if( confirmDialog.getCode() == 24 ) {
							buildImAccountMenu();
							break;
						}
						setSubState(confirmDialog.getCode());
						break;
					} case 23: {
						// Cancelling a progress dialog also cancels its network request.
						setSubState(progressDialog.getCode());
						network.cancelRequest();
						progressDialog.stopProgress();
						break;
					} case 24: {
						loginStage = 2;
						buildImListMenu();
						break;
					} case 28: {
						// The photo-source menu returns to the page when one is open, otherwise to
						// the chat's user menu.
						if( imageLoader != null ) {
							currentScreen = 48;
							setSubState(0);
							break;
						}
						setSubState(29);
						buildRoomUserMenu();
						break;
					} case 30:
					case 31:
					case 32:
					case 33:
					case 35:
					case 42: {
						// returnAction 44 means the list was opened to insert a username, so Back
						// returns to the message box with returnAction 7 again.
						if( returnAction != 44 ) {
							buildRoomUserMenu();
							break;
						}
						subState = 0;
						returnAction = 7;
						displayHost.setCurrent(inputBox);
						break;
					} case 34: {
						setSubState(3);
						break;
					} case 40: {
						// Raising the step past 8 and clearing the flag stop the worker's
						// calibration passes.
						calibrationStep = 9;
						calibrating = false;
						setSubState(3);
						break;
					} default: {
						setSubState(getCurrentMenu().getCode());
						break;
					}
				}
			} else if( displayHost.getCurrent() == inputBox ) {
				switch(returnAction) {
					case 0:
					case 1: {
						openContactByType();
						break;
					} case 2: {
						openInputBox("SMS Message:", smsText != null ? smsText : "", 160, TextField.ANY, 1);
						return;
					} case 4: {
						currentScreen = 3;
						break;
					} case 5: {
						openInputBox("Mobile Number", "", 320, TextField.PHONENUMBER, 4);
						return;
					} case 6: {
						currentScreen = 17;
						break;
					} case 10: {
						setSubState(2);
						break;
					} case 13: {
						currentScreen = 41;
						break;
					} case 15: {
						currentScreen = 40;
						break;
					} case 38: {
						buildRoomUserMenu();
						break;
					}
				}
				displayHost.setCurrent(this);
			} else if( subState != -1 && currentScreen != 14 && currentScreen != 42 && currentScreen != 30 ) {
				if( currentScreen == 3 || currentScreen == 17 || currentScreen == 23 ) {
					openContactByType();
					currentScreen = 10;
				} else if( currentScreen == 4 ) {
					if( contactListView.getSelected() == -1 ) {
						currentScreen = 3;
					} else {
						currentScreen = 6;
					}
				} else if( currentScreen == 9 ) {
					if( contactListView.getSelected() != -1 ) {
						buildRoomUserMenu();
					} else {
						openContactByType();
						currentScreen = 10;
					}
				} else if( currentScreen == 11 || currentScreen == 34 ) {
					buildChatRoomsMenu();
				} else if( currentScreen == 13 ) {
					currentScreen = 42;
				} else if( currentScreen == 22 ) {
					// At loginStage 0, Back turns off that service's auto sign-in and resumes
					// startConnect(3), so each pending service is asked once.
					if( loginStage == 0 ) {
						if( activeIm == 85 ) {
							saveSetting(4, 0);
						} else if( activeIm == 86 ) {
							saveSetting(5, 0);
						} else if( activeIm == 87 ) {
							saveSetting(3, 0);
						} else if( activeIm == 88 ) {
							saveSetting(7, 0);
						}
						startConnect(3);
					} else if( loginStage == 2 ) {
						loginStage = 4;
						currentScreen = 10;
						buildImAccountMenu();
					}
				} else if( currentScreen == 40 ) {
					currentScreen = 41;
				} else if( currentScreen == 44 || currentScreen == 48 ) {
					pendingCancel = false;
				} else if( currentScreen == 47 ) {
					// Returns the picker to its file listing and drops the loaded image.
					fileBrowser.mode = 0;
					fileBrowser.imageBytes = null;
					fileBrowser.statusText = "velmar.example";
				}
			} else {
				currentScreen = 15;
				setSubState(0);
			}
			repaint();
			return;
		}
		
		// Select acts on the overlay; with no overlay, or a pending page selection, it confirms
		// the page view's selection.
		if( command == selectCommand ) {
			ScrollMenu menu = getCurrentMenu();
			if( menu == null || pendingCancel ) {
				imageLoader.confirmSelection();
				pendingCancel = false;
				repaint();
				return;
			}
			// Separators ignore Select.
			if( menu.isSeparator(menu.getSelected()) == false ) {
				String label = menu.getLabel(menu.getSelected());
				
				switch(subState) {
					case 1:
					case 2:
					case 3:
					case 10:
					case 39: {
						String url;
						// Items carrying a value are page links. From the contact menu the entry's
						// id and presence are appended: for a value U, contact 12 with presence 1
						// opens U + "cid=12&pres=1".
						if( (url = menu.getValue(menu.getSelected())) != null ) {
							if( subState == 1 ) {
								selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
								startPageLoad(url + "cid=" + selectedContact.contactId + "&pres=" + selectedContact.presence, null, 48);
								return;
							}
							if( subState == 2 ) {
								selectedGroup = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
								startPageLoad(url + "gid=" + selectedGroup.groupId, null, 48);
								return;
							}
							startPageLoad(url, null, 48);
							return;
						}
						break;
					} case 7: {
						// A room-list item with a value is a custom link, and the stored recent
						// room names are appended to it as numbered f1, f2, ... parameters.
						if( currentMenu.getValue(currentMenu.getSelected()) != null ) {
							// Recent rooms are passed to the page as f1, f2, ...
							String searches = getRecentSearches();
							String query = "";
							int start = 0;
							int index = 1;
							while( searches != null && start < searches.length() ) {
								int sepIndex = searches.indexOf(";", start);
								if( sepIndex == -1 ) sepIndex = searches.length();
								if( query.length() == 0 ) {
									query = query + "f" + index + "=" + searches.substring(start, sepIndex);
								} else {
									query = query + "&f" + index + "=" + searches.substring(start, sepIndex);
								}
								start = sepIndex + 1;
								index++;
							}
							startPageLoad(currentMenu.getValue(currentMenu.getSelected()) + query, null, 48);
							return;
						}
						// Items with an icon index are controls: 1 is a fresh listing, 2 the
						// search form, 3 the create form, and 4 and 5 the next and previous page.
						if( currentMenu.getIconIndex(currentMenu.getSelected()) != -1 ) {
							if( currentMenu.getIconIndex(currentMenu.getSelected()) == 1 ) {
								roomSearchKey = null;
								showProgress("Chat Rooms", 0, "Velmar...");
								network.requestRooms(null, -1, null);
							} else if( currentMenu.getIconIndex(currentMenu.getSelected()) == 2 ) {
								currentScreen = 34;
								setSubState(0);
							} else if( currentMenu.getIconIndex(currentMenu.getSelected()) == 3 ) {
								roomSearchKey = null;
								currentScreen = 11;
								setSubState(0);
							} else if( currentMenu.getIconIndex(currentMenu.getSelected()) == 4 ) {
								showProgress("Chat Rooms", 0, "Velmar...");
								network.requestRooms(roomSearchKey != null ? roomSearchKey : null, ++roomPage, null);
							} else if( currentMenu.getIconIndex(currentMenu.getSelected()) == 5 ) {
								showProgress("Chat Rooms", 0, "Velmar...");
								network.requestRooms(roomSearchKey != null ? roomSearchKey : null, --roomPage, null);
							}
							repaint();
							return;
						}
						// Any other item is a room. It is remembered for the recent list, and a
						// join request goes out with progress code 7 so cancelling returns to the
						// list.
						addRecentSearch(currentMenu.getLabel(currentMenu.getSelected()));
						showProgress("Chat Rooms", 7, "LG MASUK RUM....");
						network.sendRequest((short) 703, currentMenu.getLabel(currentMenu.getSelected()));
						return;
					} case 9: {
						showProgress("Presence", 0, "Changing Presence");
						// The icon index is the presence code set by Set Presence: Online 1, Away
						// 4, Busy 3, Appear Offline 99.
						network.setPresence(currentMenu.getIconIndex(currentMenu.getSelected()));
						return;
					} case 25: {
						// The icon index is the IM type chosen for the chat.
						contactListView.addOrUpdateContact(selectedContact, currentMenu.getIconIndex(currentMenu.getSelected()), 1);
						repaint();
						return;
					} case 27: {
						activeIm = currentMenu.getIconIndex(currentMenu.getSelected());
						buildImAccountMenu();
						repaint();
						return;
					} case 28: {
						// If PhotoCapture cannot be created, an error is shown and the user
						// returns to the page (returnAction 26) or the chat.
						if( currentMenu.getLabel(currentMenu.getSelected()).equals("From Camera") ) {
							try {
								currentScreen = 45;
								subState = 0;
								cameraForm.deleteAll();
								cameraCapture = new PhotoCapture(this);
								displayHost.setCurrent(cameraForm);
								return;
							} catch( Exception ex ) {
								displayHost.setCurrent(this);
								if( returnAction == 26 ) {
									currentScreen = 48;
								} else {
									currentScreen = 6;
								}
								showDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " + ex.getMessage(), returnAction, "Error", 0, 6, 21);
								repaint();
								return;
							}
						}
						if( currentMenu.getLabel(currentMenu.getSelected()).equals("From Storage") ) {
							currentScreen = 47;
							subState = 0;
							fileBrowser = new FilePicker(this);
							fileBrowser.state = 0;
							fileBrowser.start();
							repaint();
							return;
						}
						// Without a known photo URL, it is requested first with type 6; otherwise
						// the page opens directly.
						if( currentMenu.getLabel(currentMenu.getSelected()).equals("From Scrapbook") ) {
							if( sendPhotoUrl == null ) {
								showProgress("Send Photo", getSubState(), "Velmar...");
								network.requestUrl((byte) 6, null);
								return;
							}
							startPageLoad(sendPhotoUrl, null, 48);
							repaint();
						}
						return;
					} case 29: {
						String item = currentMenu.getLabel(currentMenu.getSelected());
						// Value items get the target appended: room chats add roomName, group
						// chats add gcid, and private chats add imType and cid.
						if( currentMenu.getValue(currentMenu.getSelected()) != null ) {
							String type;
							activeTarget = contactListView.getItem(contactListView.getSelected());
							if( activeTarget.getType() == 3 ) {
								type = "roomName=" + activeTarget.getRoomId();
							} else if( activeTarget.getType() == 2 ) {
								type = "gcid=" + activeTarget.getRoomId();
							} else {
								type = "imType=" + activeTarget.getImType() + "&cid=" + activeTarget.getContactId();
							}
							
							startPageLoad(currentMenu.getValue(currentMenu.getSelected()) + type, null, 48);
							return;
						}
						
						if( item.equals("View User's Profile") ) {
							activeTarget = contactListView.getItem(contactListView.getSelected());
							// Rooms and group chats first fetch their user list; returnAction 40
							// lets that list open profiles. A private chat with a username
							// requests the profile URL directly.
							if( activeTarget.getType() == 3 ) {
								returnAction = 40;
								showProgress("View User's Profile", getSubState(), "List room users");
								network.sendRequest((short) 707, activeTarget.getRoomId());
							} else if( activeTarget.getType() == 2 ) {
								returnAction = 40;
								showProgress("Group Chat", 0, "Velmar...");
								network.sendRequest((short) 754, activeTarget.getRoomId());
							} else if( activeTarget.getUsername() != null ) {
								showProgress("View Profile", getSubState(), "Velmar...");
								network.requestUrl((byte) 2, activeTarget.getUsername());
							}
							activeTarget = null;
						} else if( item.equals("Invite User") ) {
							currentMenu = new ScrollMenu(this, 32, "Invite User", 0);
							synchronized(contactList) {
								int count = ChatRoster.getCount();
								for( int i = 0; i < count; i++ ) {
									// Only roster contacts with a username, a presence other than
									// 99, and a name other than the logged-in user are offered.
									if( ChatRoster.getEntry(i).entryType == 1 && ChatRoster.getEntry(i).username != null && ChatRoster.getEntry(i).mig33Presence != 99 && ChatRoster.getEntry(i).username.equals(MessageListener.credentials[0]) == false ) {
										currentMenu.addItem(-1, ChatRoster.getEntry(i).username, (byte) 1, null, -1);
									}
								}
							}
							if( currentMenu.getCount() == 0 ) {
								showDialog("None of your contacts are online.", returnAction, "Warning", 29, currentScreen, 21);
							} else {
								setSubState(32);
							}
						} else if( item.equals("Private Chat") ) {
							// Each of these asks for the room's user list; returnAction 41, 39 or
							// 105 tells the reply which list to build.
							returnAction = 41;
							showProgress("Private Chat", 29, "Velmar...");
							network.sendRequest((short) 707, contactListView.getItem(contactListView.getSelected()).getRoomId());
						} else if( item.equals("Kick User") ) {
							returnAction = 39;
							showProgress("Kick User", 29, "Velmar...");
							network.sendRequest((short) 707, contactListView.getItem(contactListView.getSelected()).getRoomId());
						} else if( item.equals("Mute User") ) {
							returnAction = 105;
							showProgress("Mute User", 29, "Velmar...");
							network.sendRequest((short) 707, contactListView.getItem(contactListView.getSelected()).getRoomId());
						} else if( item.equals("Leave Room") ) {
							showProgress("Leave Room", 0, "velmar.example");
							network.sendRequest((short) 704, contactListView.getItem(contactListView.getSelected()).getRoomId());
						} else if( item.equals("Add to Contact List") ) {
							// A chat with a username goes straight to the add form; a group chat
							// first fetches its members (returnAction 42).
							if( contactListView.getItem(contactListView.getSelected()).getUsername() != null ) {
								mainForm = new FormPage("Add mig33 contact", 4, contactListView.getItem(contactListView.getSelected()).getUsername());
								currentScreen = 4;
								setSubState(0);
							} else {
								returnAction = 42;
								showProgress("Group Chat", 0, "Velmar...");
								network.sendRequest((short) 754, contactListView.getItem(contactListView.getSelected()).getRoomId());
							}
						} else if( item.equals("Block User") ) {
							// returnAction 35 makes the confirmation's Continue send the block.
							returnAction = 35;
							confirmDialog = new ScrollMenu(this, 22, "Block User", getSubState());
							confirmDialog.wrapText("Are you sure you would like to block " + contactListView.getItem(contactListView.getSelected()).getUsername() + " ?");
							setSubState(22);
						} else if( item.equals("Close Chat") ) {
							// Group chats must be left on the server; other chats are simply
							// removed from the tabs.
							if( contactListView.getItem(contactListView.getSelected()).getType() == 2 ) {
								showProgress("Leave Room", 0, "Leaving group chat...");
								network.sendRequest((short) 753, contactListView.getItem(contactListView.getSelected()).getRoomId());
							} else {
								contactListView.removeSelected();
								setSubState(0);
							}
						} else if( item.equals("Send Photo") ) {
							currentMenu = new ScrollMenu(this, 28, "Send Photo", getSubState());
							// returnAction -1 sends the photo into the chat instead of uploading
							// it.
							returnAction = -1;
							currentMenu.addItem(-1, "From Camera", RoshanUtils.hasVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
							currentMenu.addItem(-1, "From Storage", RoshanUtils.hasFileConnection() ? (byte) 1 : (byte) 2, null, -1);
							currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
							setSubState(28);
						}
						
						repaint();
						return;
					} case 30: {
						showProgress("Kick User", 0, "Request Kick...");
						network.sendRoomAction((short) 706, currentMenu.getLabel(currentMenu.getSelected()), contactListView.getItem(contactListView.getSelected()).getRoomId());
						return;
					} case 31: {
						// Item 0 asks for a typed username (returnAction 38); other items add a
						// chat with the chosen name.
						if( currentMenu.getSelected() == 0 ) {
							openInputBox("Enter Username", "", 320, TextField.ANY, 38);
							return;
						}
						
						pendingContact = new Tag(currentMenu.getLabel(currentMenu.getSelected()), 1, 1, 0);
						pendingContact.setAttribute(57, currentMenu.getLabel(currentMenu.getSelected()));
						contactListView.addOrUpdateContact(pendingContact, 1, 1);
						setSubState(0);
						repaint();
						return;
					} case 32: {
						showProgress("Invite User", getSubState(), "Inviting user...");
						// In a room, the username argument is null and the room id identifies the
						// target.
						network.inviteUser(contactListView.getItem(contactListView.getSelected()).getRoomId() != null ? null : contactListView.getItem(contactListView.getSelected()).getUsername(), currentMenu.getLabel(currentMenu.getSelected()), contactListView.getItem(contactListView.getSelected()).getRoomId());
						return;
					} case 33: {
						// In insert-username mode, the chosen name is appended to the message text
						// and the message box returns.
						if( returnAction == 44 ) {
							smsText = inputBox.getString().trim();
							inputBox.setString(smsText + " " + currentMenu.getLabel(currentMenu.getSelected()));
							subState = 0;
							returnAction = 7;
							displayHost.setCurrent(inputBox);
							return;
						}
						showProgress("View Profile", getSubState(), "Velmar...");
						network.requestUrl((byte) 2, currentMenu.getLabel(currentMenu.getSelected()));
						return;
					} case 35: {
						if( returnAction == 42 ) {
							mainForm = new FormPage("Add mig33 contact", 4, currentMenu.getLabel(currentMenu.getSelected()));
							currentScreen = 4;
							setSubState(0);
						}
						repaint();
						return;
					} case 36: {
						// The item position is the stored size code, 0 to 8, matching the order
						// buildCameraSettingsMenu adds them in.
						saveSetting(8, currentMenu.getSelected());
						setSubState(currentMenu.getCode());
						repaint();
						return;
					} case 38: {
						// Continue hands control to the page's own selection; Close Window clears
						// the page history and returns to the list or the chat.
						if( currentMenu.getLabel(currentMenu.getSelected()).equals("Close Chat") == false && currentMenu.getLabel(currentMenu.getSelected()).equals("Close Window") == false ) {
							if( currentMenu.getLabel(currentMenu.getSelected()).equals("Continue") ) {
								setSubState(0);
								commandAction(continueCommand, this);
							}
						} else {
							if( contactListView.getSelected() == -1 ) {
								currentScreen = 10;
							} else {
								currentScreen = 6;
							}
							HtmlPageView.clearHistory();
							setSubState(0);
							imageLoader = null;
						}
						repaint();
						return;
					} case 41: {
						// Copies the chosen recent number into the selected field. The number then
						// matches no label below and the method returns.
						mainForm.setValue(mainForm.getSelectedIndex(), currentMenu.getLabel(currentMenu.getSelected()));
						setSubState(0);
						repaint();
						break;
					} case 42: {
						// Items carrying a status are sent request 710 (un-mute); the others 709
						// (mute).
						if( getCurrentMenu().getStatus(getCurrentMenu().getSelected()) != null ) {
							showProgress("Mute User", 0, "Request Un-Mute...");
							network.sendRoomAction((short) 710, currentMenu.getLabel(currentMenu.getSelected()), contactListView.getItem(contactListView.getSelected()).getRoomId());
							return;
						}
						showProgress("Mute User", 0, "Request Mute...");
						network.sendRoomAction((short) 709, currentMenu.getLabel(currentMenu.getSelected()), contactListView.getItem(contactListView.getSelected()).getRoomId());
						return;
					}
				}
				
				// Labels shared by several menus are handled here by name.
				if( label.compareTo("Chat") == 0 ) {
					int imType = 1;
					selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					currentMenu = new ScrollMenu(this, 25, "Chat", getSubState());
					// The options added depend on the contact's presence in each service. imType
					// ends as the last service offered, in the order MSN, Yahoo!, Gtalk, AIM, or 1
					// when none applies.
					if( selectedContact.username != null && selectedContact.mig33Presence != 99 ) {
						currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
					}
					if( msnChatAvailable && selectedContact.msnUsername != null && selectedContact.msnPresence != 99 ) {
						currentMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
						imType = 4;
					}
					if( yahooChatAvailable && selectedContact.yahooId != null && selectedContact.yahooPresence != 99 ) {
						currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
						imType = 6;
					}
					if( gtalkChatAvailable && selectedContact.gtalkUsername != null && selectedContact.gtalkPresence != 99 ) {
						currentMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
						imType = 8;
					}
					if( aimChatAvailable && selectedContact.aimUsername != null && selectedContact.aimPresence != 99 ) {
						currentMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
						imType = 5;
					}
					
					// With one option or none, the chat opens directly using that imType.
					if( currentMenu.getCount() > 1 ) {
						setSubState(25);
					} else {
						contactListView.addOrUpdateContact(selectedContact, imType, 1);
					}
					repaint();
					return;
				} else if( label.compareTo("Send Mail") == 0 ) {
					selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					openInputBox("Write Message:", null, 320, TextField.ANY, 8);
					subState = 0;
					return;
				} else if( label.compareTo("View Profile") == 0 ) {
					String username;
					if( (username = ChatRoster.getEntry(ChatRoster.getSelectedIndex()).username) != null ) {
						showProgress("View Profile", getSubState(), "Velmar...");
						network.requestUrl((byte) 2, username);
						return;
					}
					return;
				} else if( label.compareTo("View Details") == 0 ) {
					selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					mainForm = new FormPage("Contact Details", 9, null);
					// Only text items (type 0) are filled, matched by their labels.
					for( int i = 0; i < mainForm.getItemCount(); i++ ) {
						if( mainForm.getItemType(i) == 0 ) {
							if( mainForm.getLabel(i).compareTo("Display Name") == 0 ) {
								mainForm.setValue(i, selectedContact.displayName);
							} else if( mainForm.getLabel(i).compareTo("mig33 Username") == 0 && selectedContact.username != null ) {
								mainForm.setValue(i, selectedContact.username);
							} else if( mainForm.getLabel(i).compareTo("Mobile Number") == 0 ) {
								mainForm.setValue(i, selectedContact.mobileNumber);
							} else if( mainForm.getLabel(i).compareTo("MSN Username") == 0 ) {
								mainForm.setValue(i, selectedContact.msnUsername);
							} else if( mainForm.getLabel(i).compareTo("Yahoo! ID") == 0 ) {
								mainForm.setValue(i, selectedContact.yahooId);
							} else if( mainForm.getLabel(i).compareTo("AIM Username") == 0 ) {
								mainForm.setValue(i, selectedContact.aimUsername);
							} else if( mainForm.getLabel(i).compareTo("Gtalk Username") == 0 ) {
								mainForm.setValue(i, selectedContact.gtalkUsername);
							}
						}
					}
					currentScreen = 9;
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("Sign In") == 0 ) {
					showProgress("Connect", getSubState(), "Connecting to " + getImName());
					// activeIm 85, 86 and 88 map to types 2, 4 and 3; any other value, including
					// 87, maps to 6.
					network.setImStatus((short) 206, activeIm == 85 ? 2 : activeIm == 86 ? 4 : activeIm == 88 ? 3 : 6, 1, showOfflineContacts);
					return;
				} else if( label.compareTo("Sign Out") == 0 ) {
					showProgress("Disconnect", getSubState(), "Disconnecting from " + getImName());
					network.setImStatus((short) 302, activeIm == 85 ? 2 : activeIm == 86 ? 4 : activeIm == 88 ? 3 : 6, -1, false);
					return;
				} else if( label.compareTo("Add/Edit IM") == 0 ) {
					loginStage = 2;
					// Without fetched details, request 905 fetches them first.
					if( profileRecord == null ) {
						showProgress("IM Details", getSubState(), "Velmar...");
						network.sendSimpleRequest((short) 905);
						return;
					}
					if( activeIm == 85 ) {
						mainForm = new FormPage("MSN Setup", 22, "MSN");
						mainForm.setCredentials(profileRecord.getString((short) 15) != null ? profileRecord.getString((short) 15) : "", profileRecord.getString((short) 16) != null ? profileRecord.getString((short) 16) : "");
					} else if( activeIm == 86 ) {
						mainForm = new FormPage("Yahoo! Setup", 22, "Yahoo!");
						mainForm.setCredentials(profileRecord.getString((short) 18) != null ? profileRecord.getString((short) 18) : "", profileRecord.getString((short) 19) != null ? profileRecord.getString((short) 19) : "");
					} else if( activeIm == 87 ) {
						mainForm = new FormPage("Gtalk Setup", 22, "Google Talk");
						mainForm.setCredentials(profileRecord.getString((short) 24) != null ? profileRecord.getString((short) 24) : "", profileRecord.getString((short) 25) != null ? profileRecord.getString((short) 25) : "");
					} else if( activeIm == 88 ) {
						mainForm = new FormPage("AIM Setup", 22, "AIM");
						mainForm.setCredentials(profileRecord.getString((short) 21) != null ? profileRecord.getString((short) 21) : "", profileRecord.getString((short) 22) != null ? profileRecord.getString((short) 22) : "");
					}
					currentScreen = 22;
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("Open Chat Rooms") == 0 ) {
					roomSearchKey = null;
					chatRooms.removeAllElements();
					showProgress("Chat Rooms", 0, "Velmar...");
					// The old listing is cleared and the recent room names go with the request.
					network.requestRooms(null, -1, getRecentSearches());
					return;
				} else if( label.compareTo("Open Mail") == 0 ) {
					startPageLoad(mailUrl, null, 48);
					repaint();
					return;
				} else if( label.compareTo("Expand") == 0 ) {
					synchronized(contactList) {
						contactList.setGroupCollapsed(false, ChatRoster.getSelectedIndex());
					}
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("Collapse") == 0 ) {
					contactList.setGroupCollapsed(true, ChatRoster.getSelectedIndex());
					ChatRoster.setNeedsLayout(true);
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("Delete Contact") == 0 ) {
					returnAction = 21;
					selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					confirmDialog = new ScrollMenu(this, 22, "Delete Contact", getSubState());
					confirmDialog.wrapText("You are about to delete \"" + selectedContact.displayName +"\" from your contact list." + (selectedContact.msnUsername == null && selectedContact.yahooId == null && selectedContact.aimUsername == null && selectedContact.gtalkUsername == null ? "" : "This will also delete this contact from your desktop IM."));
					setSubState(22);
					repaint();
					return;
				} else if( label.compareTo("Delete Group") == 0 ) {
					selectedGroup = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					// Deleting a group requires it to be empty and not the last one; the
					// confirmation's Continue runs returnAction 22.
					if( selectedGroup.contactCount == 0 ) {
						if( contactList.getGroups().size() > 1 ) {
							returnAction = 22;
							confirmDialog = new ScrollMenu(this, 22, "Delete Group", getSubState());
							confirmDialog.wrapText("You are about to delete the group \"" + selectedGroup.groupName +"\" from your contact list.");
							setSubState(22);
						} else {
							showDialog("You must have at least one group.", returnAction, "Warning", 2, currentScreen, 21);
						}
					} else {
						showDialog("Group must be empty and must not contain hidden contacts.", returnAction, "Warning", 2, currentScreen, 21);
					}
					repaint();
					return;
				} else if( label.compareTo("Exit") == 0 ) {
					showProgress("Logout", 0, "Logging Out...");
					network.sendSimpleRequest((short) 300);
					return;
				} else if( label.compareTo("About mig33") == 0 ) {
					currentScreen = 1;
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("Make Call") == 0 ) {
					if( accountActivated ) {
						currentScreen = 17;
						setSubState(0);
						mainForm = new FormPage("Make Call", 17, null);
						Tag contact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
						boolean selectFooter = true;
						// A contact with a mobile number gets it as the destination; otherwise the
						// destination field is selected for typing. The origin is always
						// prefilled.
						for( int i = 0; i < mainForm.getItemCount(); i++ ) {
							if( mainForm.getItemType(i) == 0 || mainForm.getItemType(i) == 3 ) {
								if( mainForm.getLabel(i) != null && mainForm.getLabel(i).equals("Destination Number") ) {
									if( contact.entryType == 1 && contact.mobileNumber != null ) {
										mainForm.setValue(i, contact.mobileNumber);
									} else {
										mainForm.select(i);
										selectFooter = false;
									}
								} else if( mainForm.getLabel(i) != null && mainForm.getLabel(i).equals("Origin Number") ) {
									mainForm.setValue(i, originNumber);
									if( selectFooter ) {
										// With the destination filled, selection moves forward to
										// the first action item (type 5), which must follow the
										// origin field.
										for( ; mainForm.getItemType(i) != 5; i++ ) {
										}
										mainForm.select(i);
									}
									break;
								}
							}
						}
					} else {
						pendingActivation = true;
						confirmDialog = new ScrollMenu(this, 22, "Info", getSubState());
						confirmDialog.wrapText("You need to activate your account first.");
						setSubState(22);
						returnAction = 23;
					}
					repaint();
					return;
				} else if( label.compareTo("Add Contact") == 0 ) {
					currentScreen = 3;
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("Invite Friend") == 0 ) {
					currentScreen = 23;
					setSubState(0);
					repaint();
					return;
				} else if( label.compareTo("My Scrapbook") == 0 ) {
					if( scrapbookUrl == null ) {
						showProgress("My Scrapbook", getSubState(), "Velmar...");
						network.requestUrl((byte) 1, null);
						return;
					}
					// Go straight to scrapbook page
					startPageLoad(scrapbookUrl, null, 48);
					repaint();
					return;
				} else if( label.compareTo("mig33 Community") == 0 ) {
					if( communityUrl == null ) {
						showProgress("mig33 Community", getSubState(), "Velmar...");
						network.requestUrl((byte) 5, null);
						return;
					}
					// Go straight to community page
					startPageLoad(communityUrl, null, 48);
					repaint();
					return;
				} else if( label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0 ) {
					if( label.compareTo("Add Group") == 0 ) {
						// returnAction 0 adds a group and 10 renames the selected one when the
						// name is confirmed.
						returnAction = 0;
					} else if( label.compareTo("Rename Group") == 0 ) {
						returnAction = 10;
						selectedGroup = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					}
					setSubState(0);
					openInputBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY, returnAction);
					return;
				} else if( label.compareTo("Send SMS") == 0 ) {
					if( accountActivated ) {
						// Step one of the SMS flow: the text box (returnAction 1), then the number
						// box (returnAction 2). A selected contact's mobile number prefills the
						// second box.
						returnAction = 1;
						selectedContact = null;
						selectedGroup = null;
						if( ChatRoster.getEntry(ChatRoster.getSelectedIndex()).entryType == 1 ) selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
						setSubState(0);
						openInputBox("SMS Message:", "", 160, TextField.ANY, 1);
						return;
					}
					pendingActivation = true;
					returnAction = 23;
					confirmDialog = new ScrollMenu(this, 22, "Info", getSubState());
					confirmDialog.wrapText("You need to activate your account first.");
					setSubState(22);
					repaint();
					return;
				} else if( label.compareTo("Settings") == 0 ) {
					setSubState(3);
					settingsMenu.reset();
					// Item 3 is refreshed to show the connection type now in use.
					settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, Main.state == Main.STATE_IDLE ? "HTTP" : "TCP", -1, null);
					repaint();
					return;
				} else if( label.compareTo("Move to Group") == 0 ) {
					selectedContact = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
					showContactPicker("Add to Group", getSubState());
					setSubState(8);
					repaint();
					return;
				} else if( label.compareTo("Set Presence") == 0 ) {
					currentMenu = new ScrollMenu(this, 9, "Presence", 0);
					currentMenu.addItem(8, "Online", (byte) 1, null, 1);
					currentMenu.addItem(9, "Away", (byte) 1, null, 4);
					currentMenu.addItem(10, "Busy", (byte) 1, null, 3);
					currentMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
					setSubState(9);
					repaint();
					return;
				} else if( label.compareTo("Other IM") == 0 ) {
					buildImListMenu();
					repaint();
					return;
				} else if( label.compareTo("Save Password") == 0 ) {
					saveSetting(1, readSetting(1) == 1 ? 0 : 1);
					settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1, null);
					setSubState(3);
					repaint();
					return;
				} else if( label.compareTo("Sound") == 0 ) {
					saveSetting(2, readSetting(2) == 1 ? 0 : 1);
					settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1, null);
					setSubState(3);
					repaint();
					return;
				} else if( label.compareTo("Emoticons") == 0 ) {
					emoticonsOn = emoticonsOn == 1 ? 0 : 1;
					saveSetting(11, emoticonsOn);
					settingsMenu.setItem(4, -1, "Emoticons", (byte) 1, emoticonsOn == 1 ? "ON" : "OFF", -1, null);
					setSubState(3);
					repaint();
					return;
				} else if( label.compareTo("Clear Cache") == 0 ) {
					showProgress("Clear Cache", getSubState(), "velmar.example");
					clearCacheRequested = true;
					repaint();
					return;
				} else if( label.compareTo("My Account") == 0 ) {
					if( accountUrl == null ) {
						showProgress("My Account", getSubState(), "Velmar...");
						network.requestUrl((byte) 4, null);
						return;
					}
					// Go straight to account page
					startPageLoad(accountUrl, null, 48);
					repaint();
					return;
				} else if( label.compareTo("My Profile") == 0 ) {
					if( profileUrl == null ) {
						showProgress("My Profile", getSubState(), "Velmar...");
						network.requestUrl((byte) 3, null);
						return;
					}
					// Go straight to profile page
					startPageLoad(profileUrl, null, 48);
					repaint();
					return;
				} else if( label.compareTo("Remove IM") == 0 ) {
					returnAction = 30;
					confirmDialog = new ScrollMenu(this, 22, "Remove IM", 24);
					confirmDialog.wrapText("Removing " + getImName() + " IM will remove all " + getImName() + " contacts as well as your login details for that messenger.");
					setSubState(22);
					repaint();
					return;
				} else if( label.compareTo("Blocked Users") == 0 ) {
					showProgress("Blocked Users", getSubState(), "Velmar...");
					network.requestBlockedUsers();
					return;
				} else if( label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0 ) {
					if( label.compareTo("Camera Retest") == 0 ) saveSetting(9, 0);
					calibrationStep = 1;
					// Without a finished calibration (setting 9 is 0), the worker thread is woken
					// to run it; otherwise the stored results are shown.
					if( readSetting(9) == 0 ) {
						// The worker thread runs the calibration and updates this dialog
						calibrating = true;
						currentMenu = new ScrollMenu(this, 40, "Camera Settings", 3);
						currentMenu.wrapText("SABAR...." + (calibrationStep*10) + "%");
						setSubState(40);
						synchronized(this) {
							try {
								this.notify();
							} catch( Exception err ) {
							}
						}
						return;
					}
					buildCameraSettingsMenu();
					repaint();
					return;
				}
			}
			return;
		}
		
		// Opens the message box; returnAction 7 makes Send post to the selected chat.
		if( command == writeCommand ) {
			returnAction = 7;
			setSubState(0);
			inputBox = new TextBox("", "", 320, TextField.ANY);
			inputBox.addCommand(sendCommand);
			inputBox.addCommand(backCommand);
			inputBox.addCommand(insertEmoticonCommand);
			if( contactListView.getItem(contactListView.getSelected()).getType() == 2 || contactListView.getItem(contactListView.getSelected()).getType() == 3 ) {
				inputBox.addCommand(insertUsernameCommand);
			}
			inputBox.setCommandListener(this);
			inputBox.setTitle("Write Message:");
			displayHost.setCurrent(inputBox);
			defaultCommand = sendCommand;
			return;
		}
		
		if( command == openCommand ) {
			// On a page this Back first cancels a pending selection, and only then steps back in
			// history.
			if( pendingCancel ) {
				pendingCancel = false;
				return;
			}
			String url;
			if( (url = HtmlPageView.popHistory()) != null ) {
				startPageLoad(url, null, 48);
			}
			return;
		}
		
		if( command == finishCommand ) {
			// Finish on the group picker completes the flow that opened it, chosen by screen, and
			// sends the selected group's id.
			if( currentScreen == 3 ) {
				if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Mobile Number") ) {
					showProgress("Add Contact", 8, "velmar.example");
					network.addContact(inputBox.getString(), smsText, null, null, null, null, null, searchResultsMenu.getIconIndex(searchResultsMenu.getSelected()), false);
					return;
				}
			} else if( currentScreen == 10 ) {
				showProgress("Move to Group", 8, "velmar.example");
				network.moveContact(selectedContact.contactId, searchResultsMenu.getIconIndex(searchResultsMenu.getSelected()));
				return;
			} else if( currentScreen == 4 ) {
				showProgress("Add Contact", 0, "velmar.example");
				network.addContact(null, null, smsText, null, null, null, null, searchResultsMenu.getIconIndex(searchResultsMenu.getSelected()), pendingActivation);
				return;
			} else if( currentScreen == 8 ) {
				String[] parts = (String[])pendingRequests.firstElement();
				showProgress("Accept Contact", 0, "velmar.example");
				network.acceptContact(parts[0], pendingActivation, shareMobileAllowed, searchResultsMenu.getIconIndex(searchResultsMenu.getSelected()));
				return;
			}
			return;
		}
		
		if( command == editCommand ) {
			// returnAction 50 is the plain form-field edit; screens 9, 15 and 22 use their own
			// codes.
			returnAction = 50;
			switch(currentScreen) {
				case 4:
				case 9:
				case 15:
				case 22:
				case 30: {
					int type = mainForm.getItemType(mainForm.getSelectedIndex());
					// Checkbox items (type 6) toggle in place; item types other than 0, 16 and 1
					// are not edited.
					if( type != 0 && type != 16 && type != 1 ) {
						if( type == 6 ) {
							mainForm.setChecked(mainForm.getSelectedIndex(), !mainForm.isChecked(mainForm.getSelectedIndex()));
							repaint();
							return;
						}
						break;
					}
					if( currentScreen == 9 ) {
						returnAction = 11;
					} else if( currentScreen == 15 ) {
						returnAction = 9;
					} else if( currentScreen == 22 ) {
						returnAction = 25;
					}
					// Mobile Number opens a phone-number box, and Password a masked box except on
					// registration screen 30.
					openInputBox(mainForm.getLabel(mainForm.getSelectedIndex()), mainForm.getValue(mainForm.getSelectedIndex()) != null ? mainForm.getValue(mainForm.getSelectedIndex()) : "", 320, mainForm.getLabel(mainForm.getSelectedIndex()).equals("Mobile Number") ? TextField.PHONENUMBER : mainForm.getLabel(mainForm.getSelectedIndex()).equals("Password") && currentScreen != 30 ? TextField.PASSWORD : TextField.ANY, returnAction);
					return;
				} case 8: {
					alertForm.setChecked(alertForm.getSelectedIndex(), !alertForm.isChecked(alertForm.getSelectedIndex()));
					repaint();
					return;
				} default: {
					returnAction = 27;
					int type = TextField.ANY;
					if( currentScreen == 23 ) {
						if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Mobile Number") ) type = TextField.PHONENUMBER;
					} else if( currentScreen == 17 ) {
						if( mainForm.getItemType(mainForm.getSelectedIndex()) == 6 ) {
							mainForm.setChecked(mainForm.getSelectedIndex(), !mainForm.isChecked(mainForm.getSelectedIndex()));
							repaint();
							return;
						}
						returnAction = 6;
						type = TextField.PHONENUMBER;
					} else if( currentScreen == 40 ) {
						returnAction = 15;
						type = TextField.PHONENUMBER;
					} else if( currentScreen == 14 ) {
						returnAction = 24;
						type = TextField.PHONENUMBER;
					} else if( currentScreen == 13 && mainForm.getLabel(mainForm.getSelectedIndex()).equals("Port") ) {
						type = TextField.NUMERIC;
					}
					openInputBox(mainForm.getLabel(mainForm.getSelectedIndex()), mainForm.getValue(mainForm.getSelectedIndex()) != null ? mainForm.getValue(mainForm.getSelectedIndex()) : "", 320, type, returnAction);
					return;
				}
			}
			return;
		}
		
		if( command == exitCommand ) {
			// Outside login and connection screens, Exit logs out first.
			if( currentScreen != 15 && currentScreen != 42 && currentScreen != 49 ) {
				showProgress("Logout", 0, "Logging Out...");
				network.sendSimpleRequest((short) 300);
				return;
			}
			midlet.exitApp();
			return;
		}
		
		// Only Continue and Send reach the code below.
		if( command != continueCommand && command != sendCommand ) return;
		
		if( subState > 0 ) {
			// With an overlay open, Continue acts on the dialog according to returnAction.
			switch(returnAction) {
				case 12:
				case 16: {
					setSubState(0);
					if( returnAction == 12 ) currentScreen = 15;
					break;
				} case 14: {
					announcementText = null;
					setSubState(0);
					returnAction = 0;
					startConnect(3);
					break;
				} case 15: {
					// The number box must not be empty; a trailing NUL is trimmed before the code
					// is requested again.
					if( hasInputText() ) {
						trimInputNull();
						showProgress("Resend Code", 0, "Requesting Authentication Code...");
						network.sendRequest((short) 205, inputBox.getString());
					}
					return;
				} case 18: {
					// Without pendingActivation, login continues from stage 1; with it, the user
					// returns to the contact list.
					if( !pendingActivation ) {
						startConnect(1);
						break;
					}
					pendingActivation = false;
					currentScreen = 10;
					setSubState(0);
					break;
				} case 19: {
					setSubState(3);
					break;
				} case 20: {
					startConnect(1);
					break;
				} case 21: {
					showProgress("Delete Contact", 0, "velmar.example");
					network.sendIdRequest((short) 406, selectedContact.contactId);
					return;
				} case 22: {
					showProgress("Delete Group", 0, "velmar.example");
					network.sendIdRequest((short) 409, selectedGroup.groupId);
					return;
				} case 23: {
					currentScreen = 41;
					setSubState(0);
					break;
				} case 28: {
					setSubState(0);
					callNumber(smsText);
					break;
				} case 29: {
					showProgress("Make Call", 0, "Request Call Back...");
					network.requestCall(smsText, callerLabel, 0, 1);
					break;
				} case 30: {
					loginStage = 3;
					// Removal sends empty name and password fields for the service.
					if( profileRecord == null ) profileRecord = new Packet((short) 906);
					if( activeIm == 85 ) {
						showProgress("Remove IM", getSubState(), "Remove MSN...");
						profileRecord.addField(new PacketField((short) 15, ""));
						profileRecord.addField(new PacketField((short) 16, ""));
					} else if( activeIm == 86 ) {
						showProgress("Remove IM", getSubState(), "Remove YAHOO...");
						profileRecord.addField(new PacketField((short) 18, ""));
						profileRecord.addField(new PacketField((short) 19, ""));
					} else if( activeIm == 88 ) {
						showProgress("Remove IM", getSubState(), "Remove AIM...");
						profileRecord.addField(new PacketField((short) 21, ""));
						profileRecord.addField(new PacketField((short) 22, ""));
					} else if( activeIm == 87 ) {
						showProgress("Remove IM", getSubState(), "Remove GTalk...");
						profileRecord.addField(new PacketField((short) 24, ""));
						profileRecord.addField(new PacketField((short) 25, ""));
					}
					network.updateImDetails();
					break;
				} case 35: {
					showProgress("Block User", 29, "velmar.example");
					network.setBlocked(contactListView.getItem(contactListView.getSelected()).getUsername(), true);
					break;
				} case 38: {
					// A typed name is added only when it matches, in lower case, one of the list
					// items from index 2 on.
					if( hasInputText() && currentMenu != null ) {
						boolean found = false;
						for( int i = 2; i < currentMenu.getCount(); i++ ) {
							if( inputBox.getString().toLowerCase().equals(currentMenu.getLabel(i)) ) {
								found = true;
								break;
							}
						}
						if( found ) {
							pendingContact = new Tag(inputBox.getString().toLowerCase(), 1, 1, 0);
							pendingContact.setAttribute(57, inputBox.getString().toLowerCase());
							contactListView.addOrUpdateContact(pendingContact, 1, 1);
							displayHost.setCurrent(this);
						}
					}
					break;
				} case 43: {
					setSubState(infoDialog.getCode());
					break;
				} case 46: {
					setSubState(0);
					commandAction(continueCommand, this);
					break;
				}
			}
			repaint();
			return;
		}
		
		if( displayHost.getCurrent() == inputBox ) {
			// Continue from the input box acts on returnAction, then returns to the canvas unless
			// a new box or dialog took over.
			switch(returnAction) {
				case 0:
				case 8:
				case 10: {
					if( hasInputText() ) {
						if( returnAction == 0 ) {
							showProgress("Add Group", 0, "velmar.example");
							network.addGroup(inputBox.getString());
							return;
						}
						if( returnAction == 10 ) {
							showProgress("Update", 0, "velmar.example");
							network.renameGroup(inputBox.getString(), selectedGroup.groupId);
							return;
						}
						if( returnAction == 8 ) {
							showProgress("Send Mail", 0, "velmar.example");
							network.sendMessage((short) 9, selectedContact.username, selectedContact.contactId, inputBox.getString(), null, (short) 1);
						}
					}
					return;
				} case 1: {
					// Keeps the SMS text and asks for the number, prefilled from the selected
					// contact when there is one.
					smsText = inputBox.getString();
					openInputBox("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "", 320, TextField.PHONENUMBER, 2);
					return;
				} case 2: {
					if( hasInputText() ) {
						trimInputNull();
						showProgress("SMS", 0, "Sending SMS...");
						network.sendMessage((short) 2, inputBox.getString(), -1, smsText, null, (short) 1);
					}
					return;
				} case 4: {
					if( hasInputText() ) {
						trimInputNull();
						smsText = inputBox.getString();
						openInputBox("Display Name", "", 320, TextField.ANY, 5);
					}
					return;
				} case 5: {
					// With more than one group the picker opens (subState 8), and Finish completes
					// the add; with one group it is used directly.
					if( inputBox.getString() != null && !inputBox.getString().trim().equals("") ) {
						if( showContactPicker("Add to Group", getSubState()) > 1 ) {
							setSubState(8);
							break;
						}
						showProgress("Add Contact", 0, "velmar.example");
						network.addContact(inputBox.getString(), smsText, null, null, null, null, null, searchResultsMenu.getIconIndex(0), false);
						return;
					}
					return;
				} case 6:
				case 9:
				case 11:
				case 15:
				case 24:
				case 25:
				case 27: {
					// A Username entry is lower-cased; other entries are stored as typed after the
					// NUL trim.
					if( inputBox.getTitle().equals("Username") ) {
						mainForm.setValue(mainForm.getSelectedIndex(), inputBox.getString().toLowerCase());
						break;
					}
					trimInputNull();
					mainForm.setValue(mainForm.getSelectedIndex(), inputBox.getString());
					break;
				} case 7: {
					String text;
					if( (text = inputBox.getString().trim()).length() > 0 ) {
						synchronized(contactListView) {
							activeTarget = contactListView.getItem(contactListView.getSelected());
							// Commands starting with "/" are sent but not echoed locally
							if( !text.startsWith("/") ) {
								activeTarget.addMessage(0, MessageListener.credentials[0], text, PagedImageGrid.parseEmoticons(text), (short) 1, -1, -1);
							}
							// Room chats use the room id, known contacts the contact id, and other
							// chats the username.
							if( activeTarget.getRoomId() != null ) {
								network.sendRoomMessage((short) activeTarget.getImType(), activeTarget.getRoomId(), text, activeTarget.getType(), null, (short) 1);
							} else if( activeTarget.getContactId() != -1 ) {
								network.sendMessage((short) activeTarget.getImType(), activeTarget.getAddress(), activeTarget.getContactId(), text, null, (short) 1);
							} else if( activeTarget.getUsername() != null ) {
								network.sendMessage((short) activeTarget.getImType(), activeTarget.getUsername(), -1, text, null, (short) 1);
							}
						}
						currentScreen = 6;
						break;
					}
					return;
				} case 13: {
					if( hasInputText() ) {
						showProgress("Authenticate Account", 0, "velmar.example");
						network.sendRequest((short) 204, inputBox.getString());
					}
					break;
				} case 31: {
					// The service is chosen by the label of the selected form item.
					if( hasInputText() ) {
						showProgress("Add Contact", 0, "velmar.example");
						if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("MSN") ) {
							network.addContact(null, null, null, null, inputBox.getString().trim(), null, null, -1, false);
							return;
						}
						if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Yahoo!") ) {
							network.addContact(null, null, null, null, null, inputBox.getString().trim(), null, -1, false);
							return;
						}
						if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Google Talk") ) {
							network.addContact(null, null, null, null, null, null, inputBox.getString().trim(), -1, false);
							return;
						}
						if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("AIM") ) {
							network.addContact(null, null, null, inputBox.getString().trim(), null, null, null, -1, false);
						}
					}
					return;
				} case 47: {
					imageLoader.submitInput(inputBox.getString());
					break;
				} case 50: {
					if( !mainForm.getLabel(mainForm.getSelectedIndex()).equals("mig33 Username") && !mainForm.getLabel(mainForm.getSelectedIndex()).equals("Recipient username") ) {
						mainForm.setValue(mainForm.getSelectedIndex(), inputBox.getString());
						break;
					}
					mainForm.setValue(mainForm.getSelectedIndex(), inputBox.getString().toLowerCase());
					break;
				}
			}
			displayHost.setCurrent(this);
			repaint();
			return;
		}
		
		// Continue on a form acts on the selected item: help, navigation, or collecting and
		// submitting every field.
		switch(currentScreen) {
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
			case 41: {
				errorDialog = new ScrollMenu(this, 21, "Error", 0);
				String selectedLabel = mainForm.getLabel(mainForm.getSelectedIndex());
				if( selectedLabel.compareTo("Help?") == 0 ) {
					if( currentScreen == 17 ) {
						showProgress("Make Call", 0, "Velmar...");
						if( callThroughEnabled ) {
							network.requestHelp(34);
						} else {
							network.requestHelp(4);
						}
					} else if( currentScreen == 30 ) {
						showProgress("Registration", 0, "Velmar...");
						network.requestHelp(5);
					} else if( currentScreen == 11 ) {
						showProgress("Create Room", 0, "Velmar...");
						network.requestHelp(2);
					} else if( currentScreen == 34 ) {
						showProgress("Search Room", 0, "Velmar...");
						network.requestHelp(1);
					}
				} else if( selectedLabel.equals("mig33") ) {
					// This item opens form 4.
					currentScreen = 4;
				} else {
					if( selectedLabel.equals("Mobile Number") && mainForm.getItemType(mainForm.getSelectedIndex()) == 5 ) {
						openInputBox("Mobile Number", "", 320, TextField.PHONENUMBER, 4);
						return;
					}
					if( selectedLabel.equals("MSN") ) {
						openInputBox("MSN Username", "", 320, TextField.ANY, 31);
						return;
					}
					if( selectedLabel.equals("AIM") ) {
						openInputBox("AIM Username", "", 320, TextField.ANY, 31);
						return;
					}
					if( selectedLabel.equals("Google Talk") ) {
						openInputBox("Gtalk Username", "", 320, TextField.ANY, 31);
						return;
					}
					if( selectedLabel.equals("Yahoo!") && currentScreen == 3 ) {
						openInputBox("Yahoo! ID", "", 320, TextField.ANY, 31);
						return;
					}
					if( selectedLabel.equals("Connection Type") ) {
						connectionTypeChosen = true;
						currentScreen = 42;
						repaint();
						return;
					}
					if( selectedLabel.equals("Enter Code") ) {
						openInputBox("Enter Code", "", 320, TextField.NUMERIC, 13);
						return;
					}
					if( selectedLabel.equals("Resend Code") ) {
						currentScreen = 40;
					} else if( selectedLabel.equals("Remind me later") ) {
						if( !pendingActivation ) {
							startConnect(2);
						} else {
							pendingActivation = false;
							currentScreen = 10;
						}
					} else if( selectedLabel.equals("Forgot Details") ) {
						currentScreen = 14;
					} else if( !selectedLabel.equals("Register") ) {
						// Collect and validate every field of the form
						formValid = true;
						shareMobile = false;
						username = null;
						password = null;
						mobileNumber = null;
						destinationNumber = null;
						originNumberInput = null;
						roomName = null;
						mig33Username = null;
						displayName = null;
						msnUsername = null;
						aimUsername = null;
						yahooId = null;
						gtalkUsername = null;
						serverHost = null;
						serverPort = null;
						currentFieldLabel = null;
						currentFieldValue = null;
						fieldHasValue = false;
						String securityCode = null;
						for( int i = 0; i < mainForm.getItemCount(); i++ ) {
							currentFieldLabel = mainForm.getLabel(i);
							fieldHasValue = (currentFieldValue = mainForm.getValue(i)) != null && currentFieldValue.length() > 0;
							// Types 0, 16 and 3 are text fields matched by label; type 1 is read
							// only when labelled Password; type 6 checkboxes are matched by their
							// value string.
							if( mainForm.getItemType(i) != 0 && mainForm.getItemType(i) != 16 && mainForm.getItemType(i) != 3 ) {
								if( mainForm.getItemType(i) == 1 ) {
									if( currentFieldLabel.equals("Password") ) {
										if( !fieldHasValue ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
										password = currentFieldValue;
										if( currentScreen == 15 ) {
											password = currentFieldValue.toString();
										}
									}
								} else if( mainForm.getItemType(i) == 6 ) {
									if( mainForm.getValue(i).equals("TC") ) {
										if( !mainForm.isChecked(i) ) {
											formValid = false;
											errorDialog.setText("You must agree to the terms and conditions.");
											break;
										}
									} else if( mainForm.getValue(i).equals("Share Mobile") ) {
										shareMobile = mainForm.isChecked(i);
									} else if( mainForm.getValue(i).equals("Save Password") ) {
										saveSetting(1, mainForm.isChecked(i) ? 1 : 0);
										settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1, null);
									} else if( mainForm.getValue(i).equals("Sign in as Invisible") ) {
										saveSetting(13, mainForm.isChecked(i) ? 1 : 0);
									} else if( mainForm.getValue(i).equals("Call-through") ) {
										// Call-through is stored as 2 when checked and 1 when not.
										saveSetting(15, mainForm.isChecked(i) ? 2 : 1);
									} else {
										int settingId;
										if( mainForm.getLabel(i).equals("MSN") ) {
											settingId = 4;
										} else if( mainForm.getLabel(i).equals("Yahoo!") ) {
											settingId = 5;
										} else if( mainForm.getLabel(i).equals("AIM") ) {
											settingId = 7;
										} else if( mainForm.getLabel(i).equals("Google Talk") ) {
											settingId = 3;
										} else {
											// Any other checkbox is taken as Show offline contacts
											// and saved as setting 6.
											settingId = 6;
										}
										saveSetting(settingId, mainForm.isChecked(i) ? 1 : 0);
										if( mainForm.getLabel(i).equals("Show offline contacts") ) {
											showOfflineContacts = mainForm.isChecked(i);
										}
									}
								}
							} else if( !currentFieldLabel.equals("Username") && !currentFieldLabel.equals("Recipient username") ) {
								if( !currentFieldLabel.equals("Display Name") && !currentFieldLabel.equals("Your name") ) {
									if( currentFieldLabel.equals("mig33 Username") ) {
										if( fieldHasValue ) {
											mig33Username = currentFieldValue;
										} else if( currentScreen != 9 ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
									} else if( currentFieldLabel.equals("MSN Username") ) {
										if( fieldHasValue ) msnUsername = currentFieldValue;
									} else if( currentFieldLabel.equals("AIM Username") ) {
										if( fieldHasValue ) aimUsername = currentFieldValue;
									} else if( currentFieldLabel.equals("Gtalk Username") ) {
										if( fieldHasValue ) gtalkUsername = currentFieldValue;
									} else if( currentFieldLabel.equals("Yahoo! ID") ) {
										if( fieldHasValue ) yahooId = currentFieldValue;
									} else if( currentFieldLabel.equals("Password") ) {
										if( !fieldHasValue ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
										password = currentFieldValue;
									} else if( currentFieldLabel.equals("Enter Security Code") ) {
										if( !fieldHasValue ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
										securityCode = currentFieldValue;
									} else if( currentFieldLabel.equals("Mobile Number") ) {
										if( fieldHasValue ) {
											mobileNumber = currentFieldValue;
										} else if( currentScreen != 9 ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
									} else if( currentFieldLabel.equals("Destination Number") ) {
										if( !fieldHasValue ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
										destinationNumber = currentFieldValue;
									} else if( currentFieldLabel.equals("Origin Number") ) {
										if( !fieldHasValue ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
										originNumberInput = currentFieldValue;
									} else if( !currentFieldLabel.equals("Room Name") && !currentFieldLabel.equals("New room name") ) {
										if( currentFieldLabel.equals("Server") ) {
											if( !fieldHasValue ) {
												formValid = false;
												errorDialog.setText(currentFieldLabel + " is required.");
												break;
											}
											serverHost = currentFieldValue;
										} else if( currentFieldLabel.equals("Port") ) {
											if( !fieldHasValue ) {
												formValid = false;
												errorDialog.setText(currentFieldLabel + " is required.");
												break;
											}
											serverPort = currentFieldValue;
										}
									} else {
										if( !fieldHasValue ) {
											formValid = false;
											errorDialog.setText(currentFieldLabel + " is required.");
											break;
										}
										roomName = currentFieldValue;
									}
								} else {
									if( !fieldHasValue ) {
										formValid = false;
										errorDialog.setText(currentFieldLabel + " is required.");
										break;
									}
									displayName = currentFieldValue;
								}
							} else {
								if( !fieldHasValue ) {
									formValid = false;
									errorDialog.setText(currentFieldLabel + " is required.");
									break;
								}
								username = mainForm.getValue(i);
								if( currentScreen == 15 ) {
									mig33Username = currentFieldValue;
								}
							}
						}
						
						if( formValid ) {
							// Each valid form sends its request with a progress dialog; an invalid
							// one shows the error dialog (subState 21).
							switch(currentScreen) {
								case 4: {
									smsText = mig33Username;
									pendingActivation = shareMobile;
									if( showContactPicker("Add to Group", getSubState()) > 1 ) {
										setSubState(8);
										repaint();
										break;
									}
									showProgress("Add Contact", 0, "velmar.example");
									network.addContact(null, null, mig33Username, null, null, null, null, searchResultsMenu.getIconIndex(0), shareMobile);
									break;
								} case 9: {
									showProgress("Update Details", 0, "velmar.example");
									network.updateContact(displayName, mobileNumber, mig33Username, msnUsername, yahooId, aimUsername, gtalkUsername, selectedContact.contactId, selectedContact.groupId);
									break;
								} case 11: {
									showProgress("Create Room", 0, "velmar.example");
									network.sendRequest((short) 705, roomName);
									break;
								} case 13: {
									// The gateway host and port are set before the ping so it
									// tests the new values.
									Main.state = Main.STATE_ONLINE;
									GatewayConnection.host = serverHost;
									GatewayConnection.port = serverPort;
									showProgress("Ping", 0, "Testing Connection...");
									network.sendSimpleRequest((short) 2);
									break;
								} case 14: {
									showProgress("Forgot Details", 0, "Requesting Info...");
									network.requestForgotDetails(mobileNumber);
									break;
								} case 15: {
									showProgress("Login", 0, "LG KONEK...");
									network.login(mig33Username, password);
									break;
								} case 17: {
									showProgress("Make Call", 0, "Velmar...");
									// Call now records both numbers as recent and passes the
									// call-through setting when enabled; Compare Rates passes 0.
									if( selectedLabel.equals("Call now") ) {
										saveRecentItem("Destination Number", destinationNumber, destNumbers);
										saveRecentItem("Origin Number", originNumberInput, originNumbers);
										network.requestCall(originNumberInput, destinationNumber, 1, callThroughEnabled ? readSetting(15) : 1);
										break;
									}
									if( selectedLabel.equals("Compare Rates") ) {
										network.requestCall(originNumberInput, destinationNumber, 1, 0);
									}
									break;
								} case 22: {
									if( profileRecord == null ) profileRecord = new Packet((short) 906);
									// Name, password and a zero flag go into the fields for the
									// active service before the details are sent.
									if( activeIm == 85 ) {
										showProgress("MSN Setup", getSubState(), "velmar.example");
										profileRecord.addField(new PacketField((short) 15, username));
										profileRecord.addField(new PacketField((short) 16, password));
										profileRecord.addField(new PacketField((short) 17, (byte) 0));
									} else if( activeIm == 86 ) {
										showProgress("Yahoo! Setup", getSubState(), "velmar.example");
										profileRecord.addField(new PacketField((short) 18, username));
										profileRecord.addField(new PacketField((short) 19, password));
										profileRecord.addField(new PacketField((short) 20, (byte) 0));
									} else if( activeIm == 87 ) {
										showProgress("Gtalk Setup", getSubState(), "velmar.example");
										profileRecord.addField(new PacketField((short) 24, username));
										profileRecord.addField(new PacketField((short) 25, password));
										profileRecord.addField(new PacketField((short) 26, (byte) 0));
									} else if( activeIm == 88 ) {
										showProgress("AIM Setup", getSubState(), "velmar.example");
										profileRecord.addField(new PacketField((short) 21, username));
										profileRecord.addField(new PacketField((short) 22, password));
										profileRecord.addField(new PacketField((short) 23, (byte) 0));
									}
									network.updateImDetails();
									break;
								} case 23: {
									showProgress("Invite Friend", 0, "velmar.example");
									network.inviteFriend(mobileNumber, displayName);
									break;
								} case 30: {
									showProgress("Registration", 0, "Registering User...");
									network.register(username, password, mobileNumber, FormPage.registrationInfo.getString((short) 2), securityCode);
									break;
								} case 34: {
									currentMenu = null;
									roomSearchKey = roomName;
									showProgress("Search Room", 0, "Velmar...");
									network.requestRooms(roomName, -1, null);
									break;
								} case 40: {
									showProgress("Resend Code", 0, "velmar.example");
									network.sendRequest((short) 205, mobileNumber);
									break;
								}
							}
						} else {
							setSubState(21);
						}
					} else {
						showProgress("Registration", 0, "");
						network.requestRegistration();
					}
				}
				repaint();
				return;
			} case 8: {
				String selectedLabel = alertForm.getLabel(alertForm.getSelectedIndex());
				// Allow reads the two checkboxes, then either opens the group picker or accepts at
				// once using the first group.
				if( selectedLabel.equals("Allow") ) {
					pendingActivation = true;
					shareMobileAllowed = true;
					for( int i = 0; i < alertForm.getItemCount(); i++ ) {
						if( alertForm.getItemType(i) == 6 ) {
							if( alertForm.getValue(i).equals("Add to Contact List") ) {
								if( !alertForm.isChecked(i) ) pendingActivation = false;
							} else if( alertForm.getValue(i).equals("Share Mobile") && !alertForm.isChecked(i) ) {
								shareMobileAllowed = false;
							}
						}
					}
					if( showContactPicker("Add to Group", getSubState()) > 1 ) {
						setSubState(8);
						displayHost.setCurrent(this);
						repaint();
						return;
					}
					showProgress("Accept Contact", 0, "velmar.example");
					synchronized(pendingRequests) {
						acceptedRequestParts = (String[])pendingRequests.firstElement();
						network.acceptContact(acceptedRequestParts[0], pendingActivation, shareMobileAllowed, searchResultsMenu.getIconIndex(0));
					}
					return;
				}
				if( selectedLabel.equals("Reject") ) {
					showProgress("Contact Request", 0, "velmar.example");
					synchronized(pendingRequests) {
						String[] parts = (String[])pendingRequests.firstElement();
						network.sendRequest((short) 414, parts[0]);
					}
					return;
				}
				if( selectedLabel.equals("View User") ) {
					synchronized(pendingRequests) {
						startPageLoad(((String[])pendingRequests.firstElement())[1], null, 48);
					}
					repaint();
					return;
				}
				// Skip drops only this request, and paint offers the next one from the list.
				if( selectedLabel.equals("Skip") ) {
					synchronized(pendingRequests) {
						pendingRequests.removeElementAt(0);
					}
					currentScreen = 10;
					setSubState(0);
					repaint();
					return;
				}
				if( selectedLabel.equals("Skip All") ) {
					synchronized(pendingRequests) {
						pendingRequests.removeAllElements();
					}
					currentScreen = 10;
					setSubState(0);
					repaint();
					return;
				}
				return;
			} case 42: {
				// Manual opens screen 13; HTTP stores the idle state in setting 10, while the
				// other choice sets the online state without storing it.
				if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Manual") ) {
					currentScreen = 13;
					repaint();
					return;
				}
				if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("HTTP") ) {
					Main.state = Main.STATE_IDLE;
					saveSetting(10, Main.state);
				} else {
					Main.state = Main.STATE_ONLINE;
				}
				showProgress("Connection", 0, "LG KONEK...");
				network.sendSimpleRequest((short) 2);
				return;
			} case 43: {
				if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Login") ) {
					currentScreen = 15;
				} else if( mainForm.getLabel(mainForm.getSelectedIndex()).equals("Registration") ) {
					currentScreen = 30;
					showProgress("Registration", 0, "");
					network.requestRegistration();
				}
				repaint();
				return;
			} case 44:
			case 46:
			case 48: {
				// The selected page action's kind decides the step. 2 sends the link to the chat
				// as a photo message, 0 and 1 load the next page, 4 hands the URL to the platform
				// and exits, and any other kind opens the upload menu.
				if( (lastResponseParts = imageLoader.getSelectedAction()) != null ) {
					if( lastResponseParts[0].equals("2") ) {
						synchronized(contactListView) {
							activeTarget = contactListView.getItem(contactListView.getSelected());
							activeTarget.addMessage(0, MessageListener.credentials[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
							if( activeTarget.getContactId() != -1 ) {
								network.sendMessage((short) activeTarget.getImType(), activeTarget.getAddress(), activeTarget.getContactId(), lastResponseParts[1], null, (short) 5);
							} else if( activeTarget.getRoomId() != null ) {
								network.sendRoomMessage((short) activeTarget.getImType(), activeTarget.getRoomId(), lastResponseParts[1], activeTarget.getType(), null, (short) 5);
							} else if( activeTarget.getContactId() == -1 && activeTarget.getRoomId() == null ) {
								network.sendMessage((short) activeTarget.getImType(), activeTarget.getAddress(), activeTarget.getContactId(), lastResponseParts[1], null, (short) 5);
							}
						}
						currentScreen = 6;
					} else if( !lastResponseParts[0].equals("0") && !lastResponseParts[0].equals("1") ) {
						if( lastResponseParts[0].equals("4") ) {
							try {
								midlet.platformRequest(lastResponseParts[1]);
								midlet.exitApp();
							} catch( Exception err ) {
								showDialog("Unable to invoke native browser: " + err.getMessage(), returnAction, "Error", 0, currentScreen, 21);
							}
						} else {
							currentMenu = new ScrollMenu(this, 28, "Upload Photos", getSubState());
							returnAction = 26;
							currentMenu.addItem(-1, "From Camera", RoshanUtils.hasVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
							currentMenu.addItem(-1, "From Storage", RoshanUtils.hasFileConnection() ? (byte) 1 : (byte) 2, null, -1);
							setSubState(28);
						}
					} else {
						startPageLoad(lastResponseParts[1], lastResponseParts[2], 48);
					}
				}
				repaint();
				return;
			} case 45:
			case 47: {
				// In listing mode, Continue opens the selected entry instead of sending.
				if( currentScreen == 47 && fileBrowser.mode == 0 ) {
					fileBrowser.openSelected();
					return;
				}
				// returnAction -1 sends the photo into the selected chat; 26 uploads it.
				if( returnAction == -1 ) {
					synchronized(contactListView) {
						activeTarget = contactListView.getItem(contactListView.getSelected());
						activeTarget.addMessage(0, MessageListener.credentials[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
						if( activeTarget.getContactId() != -1 ) {
							network.sendMessage((short) activeTarget.getImType(), activeTarget.getAddress(), activeTarget.getContactId(), "Sending Photo in progress...", currentScreen == 45 ? cameraCapture.imageBytes : fileBrowser.imageBytes, (short) 2);
						} else if( activeTarget.getRoomId() != null ) {
							network.sendRoomMessage((short) activeTarget.getImType(), activeTarget.getRoomId(), null, activeTarget.getType(), currentScreen == 45 ? cameraCapture.imageBytes : fileBrowser.imageBytes, (short) 2);
						} else if( activeTarget.getContactId() == -1 && activeTarget.getRoomId() == null ) {
							network.sendMessage((short) activeTarget.getImType(), activeTarget.getAddress(), activeTarget.getContactId(), "Sending Photo in progress...", currentScreen == 45 ? cameraCapture.imageBytes : fileBrowser.imageBytes, (short) 2);
						}
					}
					currentScreen = 6;
				} else if( returnAction == 26 ) {
					short uploadType = 1;
					if( imageLoader != null ) {
						String[] parts;
						if( (parts = imageLoader.getSelectedAction()) == null ) return;
						// The upload type comes from the page action, with 3 mapped to 1; without
						// a selected action nothing is uploaded.
						if( (uploadType = Short.parseShort(parts[0])) == 3 ) uploadType = 1;
					}
					showProgress("Upload Photos", 0, "velmar.example");
					network.uploadPhoto((short) 1, currentScreen == 45 ? cameraCapture.imageBytes : fileBrowser.imageBytes, uploadType);
					currentScreen = 48;
					returnAction = -1;
				}
				repaint();
				return;
			} case 49: {
				mainForm = new FormPage("mig33", 42, null);
				currentScreen = 42;
				repaint();
				return;
			}
		}
	}
	
	/**
	 * Builds the chat's user menu. Rooms (type 3) and group chats (type 2) get fixed items;
	 * private chats get items according to their contact id and username. The extra items for the
	 * room or IM type follow.
	 */
	private void buildRoomUserMenu() {
		activeTarget = contactListView.getItem(contactListView.getSelected());
		Vector extraItems = null;
		subState = 29;
		currentMenu = new ScrollMenu(this, 29, "Menu", 0);
		currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
		if( activeTarget.getType() == 3 ) {
			currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
			extraItems = roomAdminItems;
		} else if( activeTarget.getType() == 2 ) {
			currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
		} else {
			if( activeTarget.getContactId() == -1 ) {
				currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
			}
			if( activeTarget.getUsername() != null ) {
				currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
				currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
			}
			
			currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
			currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
			
			switch(activeTarget.getImType()) {
				case 1: {
					extraItems = roomItemsType1;
					break;
				} case 4: {
					extraItems = roomItemsType4;
					break;
				} case 5: {
					extraItems = roomItemsType5;
					break;
				} case 6: {
					extraItems = roomItemsType6;
					break;
				} case 8: {
					extraItems = roomItemsType8;
					break;
				}
			}
		}
		
		if( extraItems != null ) {
			for( int i = 0; i < extraItems.size(); i++ ) {
				Notice item = (Notice)extraItems.elementAt(i);
				currentMenu.insertItem(-1, item.label, item.url, (byte) 1, item.data);
			}
		}
		
		activeTarget = null;
		displayHost.setCurrent(this);
	}
	
	/**
	 * Restores the overlay for the roster entry's type: group 2, contact 1, rooms 10, mail 39;
	 * other types leave subState unchanged.
	 */
	private void openContactByType() {
		Tag entry = ChatRoster.getEntry(ChatRoster.getSelectedIndex());
		switch(entry.entryType) {
			case 0: {
				subState = 2;
				return;
			} case 1: {
				subState = 1;
				return;
			} case 3: {
				subState = 10;
				return;
			} case 4: {
				subState = 39;
				break;
			}
		}
	}
	
	/**
	 * Always starts at page 1 and switches to the list screen with the room list as overlay
	 * (subState 7).
	 */
	public final void buildChatRoomsMenu() {
		roomPage = 1;
		currentMenu = new ScrollMenu(this, 7, "Chat Rooms", 0);
		Packet room;
		for( int i = 0; i < chatRooms.size(); i++ ) {
			room = (Packet)chatRooms.elementAt(i);
			currentMenu.addItem(40, room.getString((short)1), (byte) 1, "(" + room.getInt((short)4) + "/" + room.getInt((short)3) + ")", -1);
		}
		currentMenu.addItem(-1, null, (byte) 1, null, -1);
		currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
		currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
		currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
		
		if( customRoomItems.size() > 0 ) {
			for( int i = 0; i < customRoomItems.size(); i++ ) {
				Notice item = (Notice)customRoomItems.elementAt(i);
				currentMenu.insertItem(-1, item.label, item.url, (byte) 1, item.data);
			}
		}
		
		currentScreen = 10;
		subState = 7;
	}
	
	// Fills the group picker dialog and returns the number of groups in it.
	private int showContactPicker(String title, int returnTo) {
		searchResultsMenu = new ScrollMenu(this, 8, title, returnTo);
		Vector groups = contactList.getGroups();
		for( int i = 0; i < groups.size(); i++ ) {
			searchResultsMenu.addItem(-1, ((Tag)groups.elementAt(i)).groupName, (byte) 1, null, ((Tag)groups.elementAt(i)).groupId);
		}
		return searchResultsMenu.getCount();
	}
	
	/**
	 * False for a null or empty box text; whitespace counts as text.
	 */
	private boolean hasInputText() {
		if( (inputBox.getString() != null) && (inputBox.getString().length() > 0) ) return true;
		return false;
	}
	
	// Some phones leave a trailing NUL in phone-number input.
	private void trimInputNull() {
		// Applies only when the constraint is exactly PHONENUMBER; "0123\0" becomes "0123".
		if( inputBox.getConstraints() == TextField.PHONENUMBER && inputBox.getString().length() > 0 && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0' ) {
			inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
		}
	}
	
	/**
	 * Adds a received file; paint shows it at the next repaint of the list or a chat.
	 */
	public final void queuePacket(Packet packet) {
		synchronized(this) {
			packetQueue.addElement(packet);
		}
	}
	
	/**
	 * Expects a non-empty queue, as when Ok or No answers the shown file.
	 */
	private void removeLastPacket() {
		synchronized(this) {
			packetQueue.removeElementAt(packetQueue.size() - 1);
		}
	}
	
	/**
	 * Returns the newest queued packet, or null when the queue is empty.
	 */
	private Packet peekPacket() {
		synchronized(packetQueue) {
			if( packetQueue.size() > 0 ) {
				return (Packet)packetQueue.elementAt(packetQueue.size() - 1);
			}
			return null;
		}
	}
	
	/**
	 * Four black lines grow by two pixels each while moving one left and one down: widths 2, 4, 6
	 * and 8, from x..x+1 at y to x-3..x+4 at y+3, giving an upward arrow.
	 */
	public static void drawArrowUp(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		for( int i = 0; i < 4; i++ ) {
			g.drawLine(x, y, x + 1 + (2*i), y);
			x--;
			y++;
		}
		g.setColor(savedColor);
	}
	
	/**
	 * Starts one row above y and grows upward, so the widest line is on top and the point at the
	 * bottom.
	 */
	public static void drawArrowDown(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		y--;
		for( int i = 0; i < 4; i++ ) {
			g.drawLine(x, y, x + 1 + (2*i), y);
			x--;
			y--;
		}
		g.setColor(savedColor);
	}
	
	/**
	 * Four vertical lines grow by two pixels each while moving right and up, so the point is on
	 * the left.
	 */
	public static void drawArrowLeft(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		for( int i = 0; i < 4; i++ ) {
			g.drawLine(x, y, x, y + 1 + (2*i));
			x++;
			y--;
		}
		g.setColor(savedColor);
	}
	
	/**
	 * Starts one column left of x and grows leftward, so the point is on the right.
	 */
	public static void drawArrowRight(Graphics g, int x, int y) {
		savedColor = g.getColor();
		g.setColor(0, 0, 0);
		x--;
		for( int i = 0; i < 4; i++ ) {
			g.drawLine(x, y, x, y + 1 + (2*i));
			x--;
			y--;
		}
		g.setColor(savedColor);
	}
	
	/**
	 * 0 means no overlay. The fixed menus and dialogs have their own codes, and every other code
	 * shows currentMenu.
	 */
	private ScrollMenu getCurrentMenu() {
		switch(subState) {
			case 0: return null;
			case 1: return contactMenu;
			case 2: return groupMenu;
			case 3: return settingsMenu;
			case 8: return searchResultsMenu;
			case 10: return chatRoomsMenu;
			case 20: return infoDialog;
			case 21: return errorDialog;
			case 22: return confirmDialog;
			case 23: return progressDialog;
			case 39: return mailMenu;
			default: return currentMenu;
		}
	}
}
