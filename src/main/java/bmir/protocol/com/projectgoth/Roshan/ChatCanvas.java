/*
 * Runs the whole client interface from one canvas. screenState picks the screen that paint draws,
 * currentMode picks the overlay menu on top (0 for none), and pendingState records what the next
 * Continue, Back or text entry should do. commandAction and handleKeyPress change these three
 * values, send requests through the PacketSender connection and call repaint. paint then rebuilds
 * the soft-key commands from them on every frame. A background thread started in the constructor
 * finishes setup after the first paint, then handles camera calibration, cache clearing and the
 * busy-cursor blink, sleeping in wait until notify wakes it. Static helpers keep each setting,
 * recent number and recent room in its own record store, and cache emoticon and wallpaper pixels.
 */
package bmir.protocol.com.projectgoth.Roshan;

import platform.AlertHelper;
import platform.BaseCanvas;
import platform.RecordStoreHelper;

import bmir.gif.Attribute;
import bmir.gif.ChatItem;
import bmir.gif.CameraCapture;
import bmir.gif.ContactList;
import bmir.gif.Roster;
import bmir.gif.FilePicker;
import bmir.gif.FormScreen;
import bmir.gif.HtmlRenderer;
import bmir.gif.IconGrid;
import bmir.gif.Link;
import bmir.gif.Packet;
import bmir.gif.ScrollMenu;
import bmir.gif.TagData;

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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Runnable supplies the setup and background loop in run. CommandListener receives soft keys from
 * this canvas, from each text box built by openTextBox or the Write command, and from the camera
 * form.
 */
public final class ChatCanvas extends BaseCanvas
  implements Runnable, CommandListener
{
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Top of the content area below the status strip: the small-font line height plus 4 pixels.
   * contentHeight is the rest of the screen. Together they bound the framed box and centre the
   * overlay menus in paint.
   */
  public static int contentTop;
  public static int contentHeight;
  /**
   * Queued contact requests stored as String arrays. Element 0 is the user name sent on Allow or
   * Reject, and element 1 is the page that View User opens. Only the first element is ever shown;
   * Skip removes it and Skip All empties the queue.
   */
  public Vector pendingRequests = new Vector();
  private Main midlet;
  public ContactList contactList = null;
  public Roster contactStore = null;
  private CameraCapture cameraCapture = null;
  private PacketSender connection = null;
  private HtmlRenderer browser = null;
  private FilePicker fileBrowser = null;
  /**
   * Holds the camera viewfinder. run adds Capture and Close to it once, and each From Camera
   * choice clears it before a new CameraCapture fills it.
   */
  public Form cameraForm = new Form("Camera");
  /**
   * Either 1 or 0. It is loaded from setting 11 at startup, flipped by the Emoticons settings
   * entry and stored back each time.
   */
  public static int emoticonsEnabled = 1;
  public FormScreen currentForm = null;
  public FormScreen alertForm = null;
  private IconGrid emoticonPicker = null;
  public TagData selectedGroup;
  public TagData selectedContact;
  /**
   * Room packets listed by showChatRooms. Record 1 is the room name, and records 4 and 3 fill the
   * count shown beside it. Open Chat Rooms empties this before asking for a new list.
   */
  public Vector chatRooms = new Vector();
  /**
   * File-offer packets waiting for the Ok or No prompt. It works as a stack: peekQueuedMessage and
   * popQueuedMessage both use the last element, so the newest offer is answered first.
   */
  private Vector pendingFiles = new Vector();
  /**
   * In-memory copies of the recent destination and origin numbers. saveStringList keeps them in
   * most-recent-first order and rewrites the matching store from them.
   */
  private static Vector recentDestinations = new Vector();
  private static Vector recentOrigins = new Vector();
  /**
   * Count of open busy sections, changed only inside synchronized blocks by beginBusy, endBusy and
   * resetBusy.
   */
  public int busyCount = 0;
  public static int imagesTotal = 0;
  public static int imagesLoaded = 0;
  /**
   * True while a busy section is open. run toggles cursorVisible every 750 ms and repaints the
   * header strip for as long as this stays set.
   */
  public static boolean blinkEnabled = false;
  /**
   * True until run has built the commands, menus, connection and first screen. While it is set,
   * paint draws only the splash.
   */
  private static boolean firstRun = true;
  /**
   * When set, each pass of run tests one camera resolution. cameraStep is the next resolution id
   * from 1 to 8; 9 means all have been tried, and Back during the progress dialog jumps straight
   * to 9.
   */
  private static boolean capturing = false;
  private static boolean clearCachePending = false;
  private static int cameraStep = 1;
  /**
   * The external IM the sign-in screens refer to: 85, 86, 87 or 88. These match the item ids in
   * showImMenu, and getImName returns null for any other value.
   */
  public int selectedIm = 1;
  public static String originNumber;
  public static boolean accountActivated;
  public static boolean msnEnabled = false;
  public static boolean yahooEnabled = false;
  public static boolean aimEnabled = false;
  public static boolean gtalkEnabled = false;
  public static boolean msnLoggedIn = false;
  public static boolean yahooLoggedIn = false;
  public static boolean aimLoggedIn = false;
  public static boolean gtalkLoggedIn = false;
  public static boolean showOffline = false;
  /**
   * Page of the public room list. showChatRooms resets it to 1, and menu ids 4 and 5 step it up or
   * down before the request is sent.
   */
  public static int roomPage = 1;
  public static String deviceModel = null;
  public static int cameraMode = 0;
  public static String announcement = null;
  /**
   * 1 shows the announcement text in a dialog. Any other value makes advanceLogin open
   * announcementUrl in the browser instead.
   */
  public static byte announcementType = 1;
  public static String pendingAlert = null;
  /**
   * Same rule for pendingAlert in paint: 1 shows the text in a dialog, and any other value treats
   * pendingAlert as a URL to open.
   */
  public static byte alertType = 1;
  public static String amount = null;
  private String roomSearch;
  /**
   * Login sub-phase. 0 while advanceLogin walks the IM setup forms, 1 while connectSelectedIm
   * tries each IM in turn, 2 during manual IM setup from the sign-in menu, 3 while an IM is being
   * removed, and 4 once the automatic chain is done. Back handling branches on it.
   */
  public int loginStage = 0;
  /**
   * Set when the browser has a select list open. Select and FIRE then finish that list through
   * browser.resetSelect instead of acting on a menu.
   */
  public static boolean cancelRequested = false;
  private static boolean canContinue = false;
  /**
   * Browser page progress driven by paint: 0 waiting for data, 1 data present and needing layout,
   * 2 images still arriving, 3 finished. Keys only scroll or move focus once it is above 1.
   */
  public static int loadState = 0;
  public static Vector roomUserMenuItems = new Vector();
  public static Vector publicRoomItems = new Vector();
  public static Vector msnMenuItems = new Vector();
  public static Vector yahooMenuItems = new Vector();
  public static Vector gtalkMenuItems = new Vector();
  public static Vector aimMenuItems = new Vector();
  public static Vector icqMenuItems = new Vector();
  public static Vector groupMenuItems = new Vector();
  /**
   * Pixel arrays keyed by Integer. Keys 0 to 41 are 12 by 12 emoticon tiles cut lazily from the
   * icon sheet, and key 42 holds the wallpaper stored by loadBackground.
   */
  private static Hashtable imageCache = new Hashtable();
  public boolean cursorVisible = false;
  private Thread uiThread;
  /**
   * Which overlay menu or dialog is open; getActiveMenu maps it to a ScrollMenu. 0 means none, and
   * keys then go to the screen underneath.
   */
  private int currentMode = 0;
  /**
   * What the next Continue, Back or text-box result means. openTextBox sets it from its step
   * argument, showMessage from continueState, and menu actions set it directly before requests
   * whose replies depend on it.
   */
  public static int pendingState = 0;
  private TextBox textBox;
  public AlertHelper display;
  /**
   * Carries text between steps, such as an SMS body before its number is asked for, the mobile
   * number before the display name, or a user name before the group is chosen.
   */
  public static String messageText = "";
  public static String callbackNumber = "";
  private static boolean activationNeeded = false;
  private static boolean allowShareMobile = false;
  /**
   * Current screen id. 10 and 6 draw the roster or a conversation, 44, 46 and 48 the browser, 45
   * the camera, 47 the file picker, 7 the emoticon grid, and the rest are forms drawn through
   * currentForm or alertForm.
   */
  public static int screenState;
  /**
   * Collects IM account attributes for connection.sendProfileUpdate. It is created with type 906
   * on first use and then reused, so each save or removal appends more attributes to the same
   * packet.
   */
  public Packet accountPacket = null;
  public static boolean connectionTypeForm = false;
  public static String scrapbookUrl = null;
  public static String announcementUrl = null;
  public static String accountUrl = null;
  public static String communityUrl = null;
  public static String profileUrl = null;
  public static String photoUrl = null;
  public static String mailUrl = null;
  public static int unreadMailCount = 0;
  public static boolean callThroughAvailable = false;
  private static Image iconSheet = null;
  private static int[] tileBuffer;
  /**
   * Shared by every static store helper. Each helper sets it to null, opens its own store into it
   * and closes it in finally, so these helpers must not run at the same time on two threads.
   */
  private static RecordStore recordStore = null;
  private static String chatInput = null;
  private static int savedColor = 0;
  public static int backgroundWidth = 0;
  public static int backgroundHeight = 0;
  private static ChatItem activeUser = null;
  private static TagData newContact = null;
  private static String[] photoReply = null;
  private static String[] requestReply = null;
  private static RecordEnumeration recordEnum = null;
  /**
   * Scratch values for the form validation loop in commandAction. All are reset before each pass,
   * so a value from an earlier form cannot be sent with the next one.
   */
  private static boolean formValid = true;
  private static boolean shareMobile = false;
  private static String usernameValue = null;
  private static String passwordValue = null;
  private static String mobileValue = null;
  private static String destinationValue = null;
  private static String originValue = null;
  private static String roomNameValue = null;
  private static String mig33UsernameValue = null;
  private static String displayNameValue = null;
  private static String msnUsername = null;
  private static String aimUsername = null;
  private static String yahooId = null;
  private static String gtalkUsername = null;
  private static String serverValue = null;
  private static String portValue = null;
  private static String currentFieldName = null;
  private static String currentFieldValue = null;
  private static boolean fieldHasValue = false;
  private Command closeCommand;
  private Command menuCommand;
  private Command writeCommand;
  private Command backCommand;
  private Command selectCommand;
  private Command backToMenuCommand;
  private Command continueCommand;
  private Command sendCommand;
  private Command editCommand;
  private Command finishCommand;
  private Command exitCommand;
  /**
   * The command that FIRE triggers. paint sets it to the primary soft key of the current screen or
   * menu, and openTextBox and the Write command set it for text entry.
   */
  private Command lastCommand;
  private Command unblockCommand;
  private Command captureCommand;
  /**
   * A command labelled with a single space that commandAction ignores. paint adds it where one
   * soft-key slot should show nothing.
   */
  private Command blankCommand;
  private Command okCommand;
  private Command noCommand;
  private Command insertCommand;
  private Command insertEmoticonCommand;
  private Command insertUsernameCommand;
  public ScrollMenu mainMenu;
  public ScrollMenu collapseMenu;
  public ScrollMenu settingsMenu;
  private ScrollMenu groupMenu;
  public ScrollMenu roomMenu;
  public ScrollMenu mailMenu;
  public ScrollMenu blockDialog;
  public ScrollMenu currentMenu;
  public ScrollMenu infoDialog = null;
  public ScrollMenu errorDialog = null;
  private ScrollMenu announceDialog = null;
  /**
   * The Graphics of a 1 by 1 off-screen image, used to read font metrics in the constructor before
   * any real paint happens.
   */
  public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
  public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static Font smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  public static final Font largeFont;
  public int baselineOffset = 0;
  public static int textLineHeight;
  public static int emoticonSize;
  public static String ellipsis;
  public static int smallEllipsisWidth;
  public static int boldEllipsisWidth;

  static {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    textLineHeight = 0;
    emoticonSize = 12;
    ellipsis = "...";
    // Ellipsis widths in the small plain and small bold fonts, measured once so callers do not
    // have to measure "..." again.
    smallEllipsisWidth = smallFont.stringWidth(ellipsis);
    boldEllipsisWidth = smallBoldFont.stringWidth(ellipsis);
  }

  /**
   * The constructor only measures the screen and loads the wallpaper. Menus, commands and the
   * connection are built later in run, so callers must not use them until firstRun is false.
   */
  public ChatCanvas(Main main)
  {
    midlet = main;
    // The thread starts before the fields below are set. run first waits up to 10 seconds, or
    // until the first paint notifies it, before it touches any of them.
    uiThread = new Thread(this);
    uiThread.start();
    display = AlertHelper.create(midlet);

    screenWidth = getWidth();
    screenHeight = getHeight();

    measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    // lineHeight uses the baseline position unless that is 4 or less. contentTop then leaves 4
    // pixels under the status strip.
    baselineOffset = lineHeight(measureGraphics);
    contentTop = baselineOffset + 4;
    contentHeight = screenHeight - contentTop;

    // Some fonts report a height of 5 or less. For those, the line height falls back to baseline
    // plus 3.
    if (measureGraphics.getFont().getHeight() > 5)
      textLineHeight = measureGraphics.getFont().getHeight();
    else {
      textLineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
    }
    // The first read of setting 12 stores 12 as its default, which matches the static default
    // above.
    emoticonSize = getSetting(12);
    loadBackground();
  }

  /**
   * Returns the font's baseline position as the strip height. A baseline of 4 or less is treated
   * as unusable and the full font height is used instead.
   */
  public static int lineHeight(Graphics g)
  {
    if (g.getFont().getBaselinePosition() <= 4) {
      return g.getFont().getHeight();
    }
    return g.getFont().getBaselinePosition();
  }

  /**
   * Reads the wallpaper bytes from the Background store, or the bundled image when nothing is
   * stored. It caches the ARGB pixels under key 42 and records the size in backgroundWidth and
   * backgroundHeight. Failures are swallowed, so if decoding fails the old cache entry stays in
   * place.
   */
  public static void loadBackground()
  {
    try
    {
      byte[] arrayOfByte;
      Image image;

      if ((arrayOfByte = readBackgroundRecord()) != null)
        image = Image.createImage(arrayOfByte, 0, arrayOfByte.length);
      else {
        image = RecordStoreHelper.loadImage("/k.png", 57, 1);
      }
      backgroundWidth = image.getWidth();
      backgroundHeight = image.getHeight();
      // getRGB needs one int per pixel. For example, a 100 by 80 image needs an array of 8000
      // ints.
      int[] pixels = new int[backgroundWidth * backgroundHeight];
      image.getRGB(pixels, 0, backgroundWidth, 0, 0, backgroundWidth, backgroundHeight);
      imageCache.remove(new Integer(42));
      imageCache.put(new Integer(42), pixels);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns cached ARGB pixels for index 0 to 42, or null outside that range. Tiles 0 to 41 are
   * cut from the icon sheet on first use. Index 42 only returns what loadBackground stored, so it
   * is null until a wallpaper has loaded.
   */
  public static int[] getEmoticonPixels(int index)
  {
    if ((index < 0) || (index > 42)) return null;

    if ((index != 42) && (imageCache.get(new Integer(index)) == null))
    {
      iconSheet = null;
      try { iconSheet = RecordStoreHelper.loadImage("/j.png", 57, 1); } catch (Exception e) {
      }
      // Each tile gets a new 144-int buffer, because the cache keeps a reference to it.
      tileBuffer = new int[144];
      // The sheet is laid out in columns of four 12-pixel tiles. For index 9, x is 9 / 4 * 12 = 24
      // and y is 9 % 4 * 12 = 12.
      iconSheet.getRGB(tileBuffer, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
      imageCache.put(new Integer(index), tileBuffer);
      // The sheet is dropped after each tile, so only the small tile arrays stay in memory.
      iconSheet = null;
    }
    return (int[])imageCache.get(new Integer(index));
  }

  /**
   * The first open busy section turns blinking on and calls notify, so run leaves its 30 second
   * wait and starts the 750 ms blink loop at once.
   */
  public final void beginBusy() {
    synchronized (this) {
      busyCount += 1;
      if (!blinkEnabled) {
        blinkEnabled = true;
        try { notify(); } catch (Exception localException) { }
      }
    }
  }

  /**
   * Blinking stops once the count falls to zero or below. No notify is needed, because run checks
   * blinkEnabled on its next 750 ms pass.
   */
  public final void endBusy() {
    synchronized (this) {
      busyCount -= 1;
      if (busyCount <= 0)
        blinkEnabled = false;
    }
  }

  /**
   * Clears every open busy section at once, whatever the count was.
   */
  public final void resetBusy() {
    synchronized (this) {
      busyCount = 0;
      blinkEnabled = false;
    }
  }

  /**
   * Image bytes for a page are passed to the browser by index. They are dropped when no browser is
   * open.
   */
  public final void feedLoader(byte[] data, int index, int mimeType) {
    if (browser != null)
      browser.onImageLoaded(data, index, mimeType);
  }

  /**
   * Dials through a tel: URL. When platformRequest returns true, the MIDlet must exit before the
   * call can start, so quit is called; otherwise the app keeps running. Exceptions show an error
   * dialog in mode 21 over the current screen.
   */
  public final void callThrough(String number)
  {
    try {
      if (!midlet.platformRequest(new StringBuffer("tel:").append(number).toString())) return;

      midlet.quit();
    }
    catch (Exception e)
    {
      showMessage(new StringBuffer("Unable to call-through: ").append(e.getMessage()).toString(), pendingState, "Error", 0, screenState, 21);
    }
  }

  public final void setCurrentMode(int mode)
  {
    currentMode = mode;
  }

  public final int getCurrentMode()
  {
    return currentMode;
  }

  /**
   * Starts a browser page. It makes a new renderer, sets the base URL used for relative links,
   * sends request 998 with the URL and optional post data, and pushes the URL onto the history.
   * loadState 0 shows the loading status until paint sees data. Every call here passes 48 as
   * returnState, so the browser screen is shown.
   */
  public final void openChat(String url, String requestData, int returnState)
  {
    loadState = 0;
    browser = new HtmlRenderer(this, connection);
    HtmlRenderer.baseUrl = Utils.getBaseUrl(url);
    screenState = returnState;
    currentMode = 0;
    connection.sendSessionRequest((short)998, url, requestData);
    HtmlRenderer.pushHistory(url);
    browser.startCursor();
    repaint();
  }

  /**
   * Maps selectedIm to the IM name shown in titles and sign-in messages. Values outside 85 to 88
   * give null.
   */
  private String getImName()
  {
    if (selectedIm == 85) return "MSN";
    if (selectedIm == 86) return "Yahoo!";
    if (selectedIm == 87) return "Google Talk";
    if (selectedIm == 88) return "AIM";
    return null;
  }

  /**
   * Builds the four fixed context menus and the settings menu once, from run. Selection in these
   * menus is dispatched by comparing label text in commandAction, so any label changed here must
   * also change there. Item 0 of the main and group menus is replaced at run time.
   */
  public final void buildMenus()
  {
    mainMenu = new ScrollMenu(this, 1, "Menu", 0);
    mainMenu.addItem(-1, "Chat", (byte)1, null, -1);
    mainMenu.addItem(-1, null, (byte)1, null, -1);
    mainMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    mainMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    mainMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    mainMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    mainMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    mainMenu.addItem(-1, null, (byte)1, null, -1);
    mainMenu.addItem(-1, "View Profile", (byte)1, null, -1);
    mainMenu.addItem(-1, "View Details", (byte)1, null, -1);
    mainMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    mainMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    mainMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    mainMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
    mainMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
    mainMenu.addItem(-1, null, (byte)1, null, -1);
    mainMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    mainMenu.addItem(-1, "My Account", (byte)1, null, -1);
    mainMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    mainMenu.addItem(-1, "Settings", (byte)1, null, -1);
    mainMenu.addItem(-1, "Exit", (byte)1, null, -1);

    collapseMenu = new ScrollMenu(this, 2, "Menu", 0);
    collapseMenu.addItem(-1, "Collapse", (byte)1, null, -1);
    collapseMenu.addItem(-1, null, (byte)1, null, -1);
    collapseMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    collapseMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    collapseMenu.addItem(-1, null, (byte)1, null, -1);
    collapseMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
    collapseMenu.addItem(-1, null, (byte)1, null, -1);
    collapseMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    collapseMenu.addItem(-1, "My Account", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Settings", (byte)1, null, -1);
    collapseMenu.addItem(-1, "Exit", (byte)1, null, -1);

    roomMenu = new ScrollMenu(this, 10, "Menu", 0);
    roomMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
    roomMenu.addItem(-1, null, (byte)1, null, -1);
    roomMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    roomMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    roomMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    roomMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    roomMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    roomMenu.addItem(-1, null, (byte)1, null, -1);
    roomMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    roomMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    roomMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    roomMenu.addItem(-1, null, (byte)1, null, -1);
    roomMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    roomMenu.addItem(-1, "My Account", (byte)1, null, -1);
    roomMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    roomMenu.addItem(-1, "Settings", (byte)1, null, -1);
    roomMenu.addItem(-1, "Exit", (byte)1, null, -1);

    mailMenu = new ScrollMenu(this, 39, "Menu", 0);
    mailMenu.addItem(-1, "Open Mail", (byte)1, null, -1);
    mailMenu.addItem(-1, null, (byte)1, null, -1);
    mailMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    mailMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    mailMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    mailMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    mailMenu.addItem(-1, null, (byte)1, null, -1);
    mailMenu.addItem(-1, "My Account", (byte)1, null, -1);
    mailMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    mailMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    mailMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    mailMenu.addItem(-1, null, (byte)1, null, -1);
    mailMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    mailMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    mailMenu.addItem(-1, "Settings", (byte)1, null, -1);
    mailMenu.addItem(-1, "Exit", (byte)1, null, -1);

    settingsMenu = new ScrollMenu(this, 3, "Settings", 0);
    settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
    // Items 0, 1, 3 and 4 are later replaced in place by index, so this order must stay fixed. The
    // Sound and Emoticons values come from the stored settings, where 1 means ON.
    settingsMenu.addItem(-1, "Sound", (byte)1, getSetting(2) == 1 ? "ON" : "OFF", -1);
    settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
    // Type 2 disables the row. It only displays the transport, and the Settings action rewrites it
    // to HTTP or TCP each time the menu opens.
    settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
    settingsMenu.addItem(-1, "Emoticons", (byte)1, getSetting(11) == 1 ? "ON" : "OFF", -1);
    settingsMenu.addItem(-1, "Clear Cache", (byte)1, null, -1);
    // Both camera rows are disabled when the device reports no video capture, so calibration never
    // starts there.
    settingsMenu.addItem(-1, "Camera Settings", Utils.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
    settingsMenu.addItem(-1, "Camera Retest", Utils.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
    settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);
  }

  public final void paint(Graphics g)
  {
    // Until run finishes setup, only the wallpaper and a loading label are drawn. notify wakes run
    // from its initial 10 second wait, so setup starts as soon as the canvas is first shown.
    if (firstRun) {
      if (getEmoticonPixels(42) != null)
        g.drawRGB(getEmoticonPixels(42), 0, backgroundWidth, screenWidth / 2 - backgroundWidth / 2, screenHeight / 2 - backgroundHeight / 2, backgroundWidth, backgroundHeight, true);
      g.drawString("LODING...", screenWidth / 2, screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
      synchronized (this) {
        try { notify(); } catch (Exception e) { }
      }
      return;
    }
    // A queued contact request takes over the roster and conversation screens. The first request
    // is shown in alertForm as screen 8 until Allow, Reject or Skip deals with it.
    if ((!pendingRequests.isEmpty()) && ((screenState == 10) || (screenState == 6)))
    {
      synchronized (pendingRequests) {
        String[] request = (String[])pendingRequests.firstElement();
        alertForm = new FormScreen("Contact Request", 8, request[0]);
        screenState = 8;
        currentMode = 0;
      }
    } else if ((pendingAlert != null) && (display.getCurrent() != textBox)) {
      if (alertType != 1) {
        openChat(pendingAlert, null, 48);
        pendingAlert = null;
        // Returns without drawing this frame. openChat has already asked for a repaint, so the
        // browser screen draws next.
        return;
      }
      showMessage(pendingAlert, 43, "Info", 0, screenState, 20);
      pendingAlert = null;
    }

    // Everything except the roster and conversation screens 10 and 6 is drawn here. Browser
    // screens 44, 48 and 46 take the else branch further down.
    if ((screenState != 10) && (screenState != 6)) {
      if ((screenState != 44) && (screenState != 48) && (screenState != 46)) {
        if (screenState == 45) {
          if (cameraCapture.state > 0) cameraCapture.paint(g);
        } else if (screenState == 47) {
          fileBrowser.paint(g);
        } else if (screenState == 7) {
          emoticonPicker.paintGrid(g);
        } else {
          // A form is rebuilt only when the screen type changes, so values typed into currentForm
          // survive repaints and trips to the text box.
          if ((currentForm == null) || (currentForm.type != screenState)) {
            switch (screenState) {
            case 3:
              currentForm = new FormScreen("Add Contact", screenState, null);
              break;
            case 4:
              currentForm = new FormScreen("Add mig33 contact", screenState, null);
              break;
            case 9:
              currentForm = new FormScreen("Contact Details", screenState, null);
              break;
            case 11:
              currentForm = new FormScreen("Create Room", screenState, null);
              break;
            case 13:
              currentForm = new FormScreen("Connection Type", screenState, null);
              break;
            case 14:
              currentForm = new FormScreen("Forgot Details", screenState, null);
              break;
            case 15:
              currentForm = new FormScreen("Login", screenState, null);
              // The login form is prefilled with the saved user name, and with the saved password
              // only when setting 1 (Save Password) is 1.
              PacketSender.loadSignIn();
              currentForm.setLoginFields(PacketSender.signInCredentials[0], getSetting(1) == 1 ? PacketSender.signInCredentials[1] : null);
              break;
            case 17:
              currentForm = new FormScreen("Make Call", screenState, null);
              break;
            case 22:
              currentForm = new FormScreen(selectedIm == 85 ? "MSN Setup" : selectedIm == 86 ? "Yahoo! Setup" : selectedIm == 88 ? "AIM Setup" : "Gtalk Setup", screenState, getImName());
              break;
            case 23:
              currentForm = new FormScreen("Invite Friend", screenState, null);
              break;
            case 30:
              // Until FormScreen.resources is set, the registration form is not built and the
              // existing alertForm is drawn instead.
              if (FormScreen.resources == null) {
                alertForm.paint(g);
                break;
              }
              currentForm = new FormScreen("Registration", screenState, null);
              break;
            case 34:
              currentForm = new FormScreen("Search Room", screenState, null);
              break;
            case 40:
              currentForm = new FormScreen("Resend Code", screenState, null);
              break;
            case 41:
              currentForm = new FormScreen("Authenticate Account", screenState, null);
              break;
            case 42:
              currentForm = new FormScreen(connectionTypeForm ? "Connection Type" : "mig33", screenState, null);
              break;
            case 43:
              currentForm = new FormScreen("Welcome to mig33", screenState, null);
              break;
            default:
              break;
            }
          }
          // Screens 8, 1 and 49 use alertForm. A fresh one is made only when its type differs from
          // the current screen.
          if ((alertForm == null) || (alertForm.type != screenState))
          {
            if (screenState == 8)
              alertForm = new FormScreen("Contact Request", screenState, " ");
            else if (screenState == 1)
              alertForm = new FormScreen("About mig33", screenState, null);
            else if (screenState == 49) {
              alertForm = new FormScreen("mig33", screenState, null);
            }
          }
          // The listed screens draw alertForm; every other form screen draws currentForm, which
          // must already be built for that screen.
          switch (screenState) {
          case 1:
          case 8:
          case 12:
          case 18:
          case 35:
          case 36:
          case 49:
            alertForm.paint(g);
            break;
          default:
            currentForm.paint(g);
            break;
          }
        }
      } else {
        // Page progress: state 1 lays out the received lines, then moves to 2 when images are
        // expected or to 3 when there are none. Any layout exception ends at 3 with an error
        // status.
        if (loadState == 0) {
          HtmlRenderer.statusText = "LODING...";
        } else if ((loadState == 1) && (HtmlRenderer.htmlLines != null)) {
          try {
            browser.layoutPage(g);
            if (imagesTotal > 0) {
              HtmlRenderer.statusText = new StringBuffer("Loading Images ").append(imagesLoaded).append("/").append(imagesTotal).toString();
              loadState = 2;
            } else {
              loadState = 3;
            }
          }
          catch (Exception e) {
            loadState = 3;
            HtmlRenderer.statusText = "Error loading";
          }
        } else if (loadState == 2) {
          // Loading ends only when imagesLoaded exceeds imagesTotal. With 4 images the status
          // still reads 4/4 at four loaded, and becomes complete on the next count.
          if (imagesLoaded > imagesTotal) {
            HtmlRenderer.statusText = "Loading Complete";
            loadState = 3;
          } else {
            HtmlRenderer.statusText = new StringBuffer("Loading Images ").append(imagesLoaded).append("/").append(imagesTotal).toString();
          }
        }
        // Once loading has ended the page cursor stops. paint's return value tells whether the
        // page offers Continue, which the browser Menu checks.
        if (loadState == 3) browser.stopCursor();
        canContinue = browser.paint(g);
      }
    } else {
      // Roster and conversation screens. The list header is drawn first, then a light blue frame
      // and a white inner box, with the clip set to the box so the content cannot draw over the
      // frame.
      contactList.paint(g);
      g.setColor(142, 179, 231);
      g.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
      g.setColor(255, 255, 255);
      g.fillRect(2, contentTop + 2, screenWidth - 4, contentHeight - 4);
      g.setClip(2, contentTop + 2, screenWidth - 4, contentHeight - 4);

      // A selected index of -1 means no conversation is open, so the roster is drawn; otherwise
      // the selected conversation draws itself.
      if (contactList.getSelectedIndex() == -1)
        contactStore.paint(g);
      else {
        contactList.getItem(contactList.getSelectedIndex()).paint(g);
      }

      // A waiting file offer opens mode 37 using the newest queued packet, with record 4 as the
      // prompt text. Ok opens record 5 in the browser, and No drops the packet.
      if (!pendingFiles.isEmpty()) {
        synchronized (pendingFiles) {
          Packet file = peekQueuedMessage();
          currentMenu = new ScrollMenu(this, 37, "File Received", 0);
          currentMenu.setMessage(file.getRecordString((short)4));
          currentMode = 37;
        }
      }

      // Dark lines on the left and top and light lines on the right and bottom give the content
      // box a sunken edge.
      g.setColor(51, 85, 153);
      g.drawLine(2, contentTop + contentHeight - 2, 2, contentTop + 2);
      g.drawLine(2, contentTop + 2, screenWidth - 2, contentTop + 2);
      g.setColor(136, 170, 221);
      g.drawLine(screenWidth - 2, contentTop + 2, screenWidth - 2, contentTop + contentHeight - 2);
      g.drawLine(screenWidth - 2, contentTop + contentHeight - 2, 2, contentTop + contentHeight - 2);
    }

    ScrollMenu activeMenu;
    // The active overlay is centred in the content area with a grey shadow offset 3 pixels right
    // and down, then clipped to its own rectangle before it paints.
    if ((activeMenu = getActiveMenu()) != null) {
      g.setColor(160, 160, 160);
      g.fillRect((screenWidth - activeMenu.width) / 2 + 3, (contentHeight - activeMenu.height) / 2 + contentTop + 3, activeMenu.width, activeMenu.height);
      g.setClip((screenWidth - activeMenu.width) / 2, (contentHeight - activeMenu.height) / 2 + contentTop, activeMenu.width, activeMenu.height);
      activeMenu.paint(g);
    }
    // Every command is removed and the right ones re-added on each frame, so the soft keys always
    // match currentMode and screenState.
    removeCommand(selectCommand);
    removeCommand(menuCommand);
    removeCommand(writeCommand);
    removeCommand(closeCommand);
    removeCommand(finishCommand);
    removeCommand(backToMenuCommand);
    removeCommand(editCommand);
    removeCommand(continueCommand);
    removeCommand(exitCommand);
    removeCommand(backCommand);
    removeCommand(unblockCommand);
    removeCommand(blankCommand);
    removeCommand(captureCommand);
    removeCommand(okCommand);
    removeCommand(noCommand);
    removeCommand(insertCommand);

    // While an overlay is open, its mode decides the keys. Most menus get Select plus Back, and
    // the cases that return early skip the shared Back below.
    if (currentMode > 0) {
      switch (currentMode) {
      case 8:
        addCommand(finishCommand);
        lastCommand = finishCommand;
        break;
      // Announcement dialogs offer only Continue, so the user cannot back out of a login-stage
      // announcement.
      case 20:
        addCommand(continueCommand);
        lastCommand = continueCommand;
        return;
      // Error dialogs, status dialogs and calibration progress get a blank key plus Back, which
      // makes Back both the visible key and what FIRE triggers.
      case 21:
      case 23:
      case 40:
        addCommand(blankCommand);
        addCommand(backCommand);
        lastCommand = backCommand;
        return;
      case 22:
        addCommand(continueCommand);
        lastCommand = continueCommand;
        break;
      case 34:
        addCommand(unblockCommand);
        lastCommand = unblockCommand;
        break;
      // File offers get Ok and No. FIRE accepts the offer.
      case 37:
        addCommand(okCommand);
        addCommand(noCommand);
        lastCommand = okCommand;
        return;
      default:
        addCommand(selectCommand);
        lastCommand = selectCommand;
        break;
      }
      addCommand(backCommand);
      return;
    }
    // With no overlay, the screen decides the keys.
    switch (screenState) {
    case 1:
    case 12:
    case 18:
    case 35:
    case 36:
      addCommand(blankCommand);
      addCommand(closeCommand);
      lastCommand = closeCommand;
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
      // On form screens the primary key reads Continue when a button row is focused and Edit
      // otherwise. FIRE follows the same choice through lastCommand.
      if (currentForm.getItemType(currentForm.getSelectedIndex()) == FormScreen.TYPE_BUTTON) {
        addCommand(continueCommand);
        lastCommand = continueCommand;
      } else {
        addCommand(editCommand);
        lastCommand = editCommand;
      }
      // The activation, login and connection screens 41, 15 and 42 get no Back from this line.
      if ((screenState != 41) && (screenState != 15) && (screenState != 42))
        addCommand(backCommand);
      // Login and the first-run connection screen titled mig33 fall through to Exit. Screen 42
      // opened from the Connection Type field gets Back instead, and other forms keep only the
      // Back added above.
      if ((screenState != 15) && ((screenState != 42) || (!currentForm.title.equals("mig33")))) {
        if ((screenState == 42) && (currentForm.title.equals("Connection Type")))
          addCommand(backCommand);
        break;
      }
      addCommand(exitCommand);
      return;
    case 6:
      addCommand(menuCommand);
      addCommand(writeCommand);
      lastCommand = writeCommand;
      return;
    case 7:
      lastCommand = insertCommand;
      addCommand(insertCommand);
      addCommand(closeCommand);
      return;
    case 8:
      if (alertForm.getItemType(alertForm.getSelectedIndex()) == FormScreen.TYPE_BUTTON) {
        addCommand(continueCommand);
        lastCommand = continueCommand;
        return;
      }
      addCommand(editCommand);
      lastCommand = editCommand;
      return;
    case 10:
      addCommand(menuCommand);
      lastCommand = menuCommand;
      return;
    case 44:
    case 46:
    case 48:
      // While a page select list is open, Select closes it and Back is offered next to it.
      if (cancelRequested) {
        addCommand(selectCommand);
        lastCommand = selectCommand;
        addCommand(backCommand);
        return;
      }
      addCommand(menuCommand);
      lastCommand = menuCommand;
      // Back to the previous page appears once the page has finished laying out and the history
      // holds more than one URL.
      if ((loadState > 1) && (HtmlRenderer.history.size() > 1)) {
        addCommand(backToMenuCommand);
        return;
      }
      break;
    case 45:
      // Continue appears only when the capture object reports state 2. Close is always offered.
      if (cameraCapture.state == 2) {
        addCommand(continueCommand);
        lastCommand = continueCommand;
      }
      addCommand(closeCommand);
      return;
    case 47:
      // Mode 0 is directory browsing. Any other mode previews a chosen file, and Continue appears
      // only when its image bytes are present.
      if (fileBrowser.mode == 0) {
        addCommand(continueCommand);
        addCommand(closeCommand);
        lastCommand = continueCommand;
        return;
      }
      if (fileBrowser.imageData != null) {
        addCommand(continueCommand);
        lastCommand = continueCommand;
      } else {
        // With no image bytes, the blank key fills the left slot and FIRE goes Back.
        addCommand(blankCommand);
        lastCommand = backCommand;
      }
      addCommand(backCommand);
      return;
    case 49:
      lastCommand = continueCommand;
      addCommand(continueCommand);
      addCommand(exitCommand);
      return;
    default:
      break;
    }
  }

  /**
   * Clears the one outstanding emoticon request, so requestEmoticon can send the next one.
   */
  public final void clearPendingEmoticon() {
    emoticonPicker.pendingEmoticon = null;
  }

  /**
   * Replaces both word lists by splitting each string on single spaces after trimming. For
   * example, "a bc d" gives a, bc and d. Two spaces in a row add an empty entry, and a null list
   * just leaves the list empty. Each list is filled under its own lock.
   */
  public static void parseWordLists(String nameList, String extraNameList) {
    synchronized (IconGrid.names) {
      IconGrid.names.removeAllElements();
      if (nameList != null) {
        nameList = nameList.trim();
        for (int j = 0; j < nameList.length(); j++) {
          int k;
          if ((k = nameList.indexOf(" ", j)) == -1) k = nameList.length();
          IconGrid.names.addElement(nameList.substring(j, k));
          j = k;
        }
      }
    }
    synchronized (IconGrid.extraNames) {
      IconGrid.extraNames.removeAllElements();
      if (extraNameList != null) {
        extraNameList = extraNameList.trim();
        for (int i = 0; i < extraNameList.length(); i++) {
          int m;
          if ((m = extraNameList.indexOf(" ", i)) == -1) m = extraNameList.length();
          IconGrid.extraNames.addElement(extraNameList.substring(i, m));
          i = m;
        }
      }
    }
  }

  /**
   * Reads one integer setting, each kept as decimal text in record 1 of its own store, which is
   * created if missing. The first read stores and returns a default. The per-IM settings 3, 4, 5
   * and 7 copy the current logged-in flag, settings 6, 8, 9, 13 and 14 start at 0, 12 starts at
   * 12, 15 at 2, and the rest at 1. Setting 10 returns -1 without storing anything. Any failure
   * returns the value held so far.
   */
  public static int getSetting(int setting)
  {
    int value = 1;
    recordStore = null;
    try
    {
      switch (setting) {
      case 1:
        recordStore = RecordStoreHelper.openStore("Save Password", true, 57, 1);
        break;
      case 2:
        recordStore = RecordStoreHelper.openStore("Sound", true, 57, 1);
        break;
      case 3:
        recordStore = RecordStoreHelper.openStore("Google Talk", true, 57, 1);
        break;
      case 4:
        recordStore = RecordStoreHelper.openStore("MSN", true, 57, 1);
        break;
      case 5:
        recordStore = RecordStoreHelper.openStore("Yahoo!", true, 57, 1);
        break;
      case 6:
        recordStore = RecordStoreHelper.openStore("Show offline contacts", true, 57, 1);
        break;
      case 7:
        recordStore = RecordStoreHelper.openStore("AIM", true, 57, 1);
        break;
      case 8:
        recordStore = RecordStoreHelper.openStore("Camera Settings", true, 57, 1);
        break;
      case 9:
        recordStore = RecordStoreHelper.openStore("Camera Calibration", true, 57, 1);
        break;
      case 10:
        recordStore = RecordStoreHelper.openStore("TCP", true, 57, 1);
        break;
      case 11:
        recordStore = RecordStoreHelper.openStore("Emoticons", true, 57, 1);
        break;
      case 12:
        recordStore = RecordStoreHelper.openStore("Emoticon Size", true, 57, 1);
        break;
      case 13:
        recordStore = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 1);
        break;
      case 14:
        recordStore = RecordStoreHelper.openStore("Wallpaper", true, 57, 1);
        break;
      case 15:
        recordStore = RecordStoreHelper.openStore("Call-through", true, 57, 1);
        break;
      default:
        break;
      }
      if (recordStore.getNumRecords() == 0)
      {
        if (setting == 3)
          value = gtalkLoggedIn ? 1 : 0;
        else if (setting == 4)
          value = msnLoggedIn ? 1 : 0;
        else if (setting == 5)
          value = yahooLoggedIn ? 1 : 0;
        else if ((setting == 6) || (setting == 8) || (setting == 9) || (setting == 13) || (setting == 14))
          value = 0;
        else if (setting == 7)
          value = aimLoggedIn ? 1 : 0;
        else if (setting == 10)
          // no stored connection type yet
          return -1;
        else if (setting == 12)
          value = 12;
        else if (setting == 15)
          value = 2;
        // Storing the default means a later read of an empty store never happens. For example, a
        // first getSetting(12) writes "12", and later calls parse "12" back.
        byte[] arrayOfByte = String.valueOf(value).getBytes();
        recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      } else {
        value = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception e) {
    } finally {
      closeStore(recordStore);
    }
    return value;
  }

  /**
   * Returns record 1 of the Background store, or null when the store is empty or cannot be read.
   */
  private static byte[] readBackgroundRecord()
  {
    recordStore = null;
    try {
      if ((recordStore = RecordStoreHelper.openStore("Background", true, 57, 1)).getNumRecords() == 0) return null;
      return recordStore.getRecord(1);
    } catch (Exception e) {
      return null;
    } finally {
      closeStore(recordStore);
    }
  }

  /**
   * Stores raw image bytes as record 1 of Background, adding it the first time and overwriting it
   * after that. The cached pixels only change when loadBackground runs again.
   */
  public static void saveBackground(byte[] imageData) {
    recordStore = null;
    try {
      if ((recordStore = RecordStoreHelper.openStore("Background", true, 57, 1)).getNumRecords() == 0)
        recordStore.addRecord(imageData, 0, imageData.length);
      else
        recordStore.setRecord(1, imageData, 0, imageData.length);
    } catch (Exception e) { } finally {
      closeStore(recordStore);
    }
  }

  /**
   * Writes a setting as decimal text into record 1. Only setting 10 adds the record when the store
   * is empty. Every other setting relies on getSetting having created record 1 first, otherwise
   * the failed setRecord is swallowed and nothing is stored.
   */
  public static void saveSetting(int setting, int value) {
    recordStore = null;
    try {
      switch (setting) {
      case 1:
        recordStore = RecordStoreHelper.openStore("Save Password", true, 57, 1);
        break;
      case 2:
        recordStore = RecordStoreHelper.openStore("Sound", true, 57, 1);
        break;
      case 3:
        recordStore = RecordStoreHelper.openStore("Google Talk", true, 57, 1);
        break;
      case 4:
        recordStore = RecordStoreHelper.openStore("MSN", true, 57, 1);
        break;
      case 5:
        recordStore = RecordStoreHelper.openStore("Yahoo!", true, 57, 1);
        break;
      case 6:
        recordStore = RecordStoreHelper.openStore("Show offline contacts", true, 57, 1);
        break;
      case 7:
        recordStore = RecordStoreHelper.openStore("AIM", true, 57, 1);
        break;
      case 8:
        recordStore = RecordStoreHelper.openStore("Camera Settings", true, 57, 1);
        break;
      case 9:
        recordStore = RecordStoreHelper.openStore("Camera Calibration", true, 57, 1);
        break;
      case 10:
        recordStore = RecordStoreHelper.openStore("TCP", true, 57, 1);
        break;
      case 11:
        recordStore = RecordStoreHelper.openStore("Emoticons", true, 57, 1);
        break;
      case 12:
        recordStore = RecordStoreHelper.openStore("Emoticon Size", true, 57, 1);
        break;
      case 13:
        recordStore = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 1);
        break;
      case 14:
        recordStore = RecordStoreHelper.openStore("Wallpaper", true, 57, 1);
        break;
      case 15:
        recordStore = RecordStoreHelper.openStore("Call-through", true, 57, 1);
        break;
      default:
        break;
      }

      byte[] arrayOfByte = String.valueOf(value).getBytes();
      if ((setting == 10) && (recordStore.getNumRecords() == 0))
        recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else
        recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
    } catch (Exception e) { } finally {
      closeStore(recordStore);
    }
  }

  /**
   * Records whether a snapshot at one resolution worked, 1 for yes and 0 for no, in a store named
   * after that resolution's query string. Ids 1 to 8 mean the same sizes in captureCameraSnapshot
   * and showCameraMenu.
   */
  private static void saveCameraResolution(int resolutionId, int result) {
    recordStore = null;
    try {
      switch (resolutionId) {
      case 1:
        recordStore = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 1);
        break;
      case 2:
        recordStore = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 1);
        break;
      case 3:
        recordStore = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 1);
        break;
      case 4:
        recordStore = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 1);
        break;
      case 5:
        recordStore = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 1);
        break;
      case 6:
        recordStore = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 1);
        break;
      case 7:
        recordStore = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 1);
        break;
      case 8:
        recordStore = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 1);
        break;
      default:
        break;
      }

      byte[] arrayOfByte = String.valueOf(result).getBytes();

      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else
        recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
    } catch (Exception e) { } finally {
      closeStore(recordStore);
    }
  }

  /**
   * Returns the stored test result for a resolution id. An empty store is seeded with 0 and read
   * as 0, so untested resolutions show as disabled in the camera menu.
   */
  private static int readCameraResolution(int resolutionId) {
    int result = 0;
    recordStore = null;
    try
    {
      switch (resolutionId) {
      case 1:
        recordStore = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 1);
        break;
      case 2:
        recordStore = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 1);
        break;
      case 3:
        recordStore = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 1);
        break;
      case 4:
        recordStore = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 1);
        break;
      case 5:
        recordStore = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 1);
        break;
      case 6:
        recordStore = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 1);
        break;
      case 7:
        recordStore = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 1);
        break;
      case 8:
        recordStore = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 1);
        break;
      default:
        break;
      }

      if (recordStore.getNumRecords() == 0)
      {
        byte[] arrayOfByte = String.valueOf(0).getBytes();
        recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      } else {
        result = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception e) {
      return result;
    } finally {
      closeStore(recordStore);
    }
    return result;
  }

  /**
   * Opens the camera, takes one JPEG snapshot at the given resolution id and saves whether it
   * worked. Returns false only when the player or its video control cannot be set up; in that case
   * nothing is saved. A failed snapshot still returns true after saving 0.
   */
  private static boolean captureCameraSnapshot(int resolutionId) {
    Player localPlayer = null;
    String resolution = null;
    try {
      // Three listed device models use the image capture locator. All other devices use video
      // capture.
      if ((deviceModel.indexOf("Nokia5300") == -1) && (deviceModel.indexOf("Nokia6233") == -1) && (deviceModel.indexOf("Nokia6085") == -1))
        localPlayer = Manager.createPlayer("capture://video");
      else {
        localPlayer = Manager.createPlayer("capture://image");
      }
      localPlayer.realize();

      VideoControl videoControl = (VideoControl)localPlayer.getControl("VideoControl");
      // Mode 0 is VideoControl.USE_GUI_PRIMITIVE, and null asks for the default GUI item type, so
      // no canvas is needed for the test.
      videoControl.initDisplayMode(0, null);

      // cameraMode 1 sets a fixed viewfinder size, smaller on one listed model.
      if (cameraMode == 1) {
        if (deviceModel.indexOf("EricssonW300c") >= 0) videoControl.setDisplaySize(116, 108);
        else videoControl.setDisplaySize(120, 160);
      }
      localPlayer.start();

      switch (resolutionId) {
      case 1:
        resolution = "&width=120&height=160";
        break;
      case 2:
        resolution = "&width=240&height=320";
        break;
      case 3:
        resolution = "&width=288&height=352";
        break;
      case 4:
        resolution = "&width=480&height=640";
        break;
      case 5:
        resolution = "&width=160&height=120";
        break;
      case 6:
        resolution = "&width=320&height=240";
        break;
      case 7:
        resolution = "&width=352&height=288";
        break;
      case 8:
        resolution = "&width=640&height=480";
        break;
      default:
        break;
      }

      // The snapshot has its own try, so a size the camera rejects is saved as 0 while the test
      // still counts as run.
      try
      {
        if (resolution != null) {
          videoControl.getSnapshot(new StringBuffer("encoding=jpeg").append(resolution).toString());
          saveCameraResolution(resolutionId, 1);
        }
      } catch (Exception e) {
        saveCameraResolution(resolutionId, 0);
      }
    } catch (Exception e) {
      return false;
    } finally {
      // The player is always stopped and closed, even after a failure, so the next resolution can
      // open the camera again.
      if (localPlayer != null) {
        try {
          localPlayer.stop();
        } catch (Exception e) {
        }
        localPlayer.close();
      }
    }
    return true;
  }

  /**
   * Reads the manual gateway settings: 1 is Server and 2 is Port. Returns null when nothing is
   * stored or reading fails.
   */
  public static String getServerSetting(int setting) {
    recordStore = null;
    try
    {
      switch (setting) {
      case 1:
        recordStore = RecordStoreHelper.openStore("Server", true, 57, 1);
        break;
      case 2:
        recordStore = RecordStoreHelper.openStore("Port", true, 57, 1);
        break;
      default:
        break;
      }

      if (recordStore.getNumRecords() == 0) return null;

      return new String(recordStore.getRecord(1));
    } catch (Exception e) {
      return null;
    } finally {
      closeStore(recordStore);
    }
  }

  /**
   * Stores the Server (1) or Port (2) text as record 1, adding it on the first save and
   * overwriting it after that.
   */
  public static void saveServerSetting(int setting, String value)
  {
    recordStore = null;
    try {
      switch (setting) {
      case 1:
        recordStore = RecordStoreHelper.openStore("Server", true, 57, 1);
        break;
      case 2:
        recordStore = RecordStoreHelper.openStore("Port", true, 57, 1);
        break;
      default:
        break;
      }

      byte[] arrayOfByte = value.getBytes();

      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
      else
        recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
    } catch (Exception e) { } finally {
      closeStore(recordStore);
    }
  }

  /**
   * Closes a store if one was opened and ignores close errors, so every finally block can call it
   * with null.
   */
  public static void closeStore(RecordStore store) {
    try {
      if (store == null) return;

      store.closeRecordStore();
    } catch (Exception e) {
    }
  }

  /**
   * Moves value to the front of the list, then deletes and rewrites the whole store so record
   * order matches the list. For example, list [b, a] with value a becomes [a, b], stored as record
   * 1 a and record 2 b.
   */
  private static void saveStringList(String storeName, String value, Vector list) {
    recordStore = null;
    if ((list.size() > 0) && (list.contains(value)))
      list.removeElementAt(list.indexOf(value));
    if (list.size() > 0) list.insertElementAt(value, 0);
    else list.addElement(value);
    try
    {
      RecordStoreHelper.deleteStore(storeName, 57, 1);
    } catch (Exception e) { }
    try {
      recordStore = RecordStoreHelper.openStore(storeName, true, 57, 1);

      for (int i = 0; i < list.size(); i++)
        recordStore.addRecord(list.elementAt(i).toString().getBytes(), 0, list.elementAt(i).toString().length());
    }
    catch (Exception e) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Refills list from the named store without creating it. Each record after the first is inserted
   * at the front, so records x, y, z come back as [z, y, x]. If the store cannot be opened, the
   * list is returned unchanged.
   */
  private static Vector loadStringList(String storeName, Vector list) {
    recordStore = null;
    recordEnum = null;
    try {
      recordEnum = (recordStore = RecordStoreHelper.openStore(storeName, false, 57, 1)).enumerateRecords(null, null, false);
      list.removeAllElements();
      while (recordEnum.hasNextElement())
        if (list.size() == 0)
          list.addElement(new String(recordEnum.nextRecord()));
        else
          list.insertElementAt(new String(recordEnum.nextRecord()), 0);
    }
    catch (Exception e) {
    } finally {
      closeStore(recordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
    return list;
  }

  /**
   * Records a joined room name in the frms store, at most once. Repeated names return early, and
   * finally still closes the store. After adding, when 5 or more records exist, the last record id
   * the enumeration yields is deleted.
   */
  public static void addRecentNumber(String roomName) {
    recordStore = null;
    recordEnum = null;
    try {
      recordEnum = (recordStore = RecordStoreHelper.openStore("frms", true, 57, 1)).enumerateRecords(null, null, false);
      for (int i = 1; i <= recordStore.getNumRecords(); i++) {
        if (roomName.compareTo(new String(recordEnum.nextRecord())) == 0) return;
      }
      recordEnum.reset();
      recordStore.addRecord(roomName.getBytes(), 0, roomName.getBytes().length);
      if (recordStore.getNumRecords() >= 5) {
        int lastId = 0;
        while (recordEnum.hasNextElement()) lastId = recordEnum.nextRecordId();
        recordStore.deleteRecord(lastId);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      closeStore(recordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
  }

  /**
   * Joins every frms record with a leading semicolon, so records a and b give ";a;b". An empty or
   * missing store gives "".
   */
  private static String joinRecentRooms()
  {
    String joined = "";
    recordStore = null;
    recordEnum = null;
    try
    {
      recordEnum = (recordStore = RecordStoreHelper.openStore("frms", false, 57, 1)).enumerateRecords(null, null, false);
      while (recordEnum.hasNextElement())
        joined = new StringBuffer(joined).append(";").append(new String(recordEnum.nextRecord())).toString();
    }
    catch (Exception e) {
    } finally {
      closeStore(recordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
    return joined;
  }

  /**
   * Opens a message box: dialogMode 20 gives the announcement dialog, anything else the error
   * dialog. The target screen is set at once; continueState decides where Continue goes.
   */
  public final void showMessage(String message, int continueState, String title, int menuId, int targetState, int dialogMode)
  {
    // Both states are set before the dialog is built, so the next paint already draws targetState
    // under the box.
    pendingState = continueState;
    screenState = targetState;

    if (dialogMode == 20) {
      announceDialog = new ScrollMenu(this, dialogMode, title, menuId);
      announceDialog.setMessage(message);
    } else {
      errorDialog = new ScrollMenu(this, dialogMode, title, menuId);
      errorDialog.setMessage(message);
    }
    currentMode = dialogMode;
  }

  /**
   * Shows a status box in mode 23 and brings the canvas back in front of any text box. menuId is
   * the mode that Back restores after it calls connection.signalResponse and dismisses the box.
   */
  private synchronized void showInfoDialog(String title, int menuId, String message)
  {
    currentMode = 23;
    infoDialog = new ScrollMenu(this, 23, title, menuId);
    infoDialog.setMessage(message);
    display.setCurrent(this);
    infoDialog.resetBusy();
  }

  /**
   * Builds the sign-in menu for selectedIm, returning to the current mode. Remove IM is enabled
   * only while that IM is signed in.
   */
  public final synchronized void showSignInMenu()
  {
    boolean loggedIn = false;
    if (selectedIm == 85) {
      if (msnLoggedIn) loggedIn = true;
    }
    else if (selectedIm == 86) {
      if (yahooLoggedIn) loggedIn = true;
    }
    else if (selectedIm == 87) {
      if (gtalkLoggedIn) loggedIn = true;
    }
    else if ((selectedIm == 88) && (aimLoggedIn)) loggedIn = true;

    currentMenu = new ScrollMenu(this, 24, getImName(), currentMode);
    currentMenu.addItem(-1, "Sign In", (byte)1, null, -1);
    currentMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
    currentMenu.addItem(-1, null, (byte)1, null, -1);
    currentMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
    currentMenu.addItem(-1, "Remove IM", loggedIn ? (byte)1 : (byte)2, null, -1);

    currentMode = 24;
  }

  /**
   * The item ids 85 to 88 become selectedIm when chosen in mode 27, and showSignInMenu then opens
   * for that IM.
   */
  private void showImMenu()
  {
    currentMenu = new ScrollMenu(this, 27, "IMs", 0);
    currentMenu.addItem(-1, "MSN", (byte)1, null, 85);
    currentMenu.addItem(-1, "Yahoo!", (byte)1, null, 86);
    currentMenu.addItem(-1, "Google Talk", (byte)1, null, 87);
    currentMenu.addItem(-1, "AIM", (byte)1, null, 88);

    currentMode = 27;
  }

  /**
   * Lists the camera resolutions. A row is disabled when its last test stored 0, and "*" marks the
   * choice saved in setting 8. Each row's position equals its id, so mode 36 saves the selected
   * index directly as setting 8.
   */
  private void showCameraMenu() {
    int selectedResolution = getSetting(8);

    currentMenu = new ScrollMenu(this, 36, "Camera Settings", 3);
    currentMenu.addItem(-1, "Camera Default", (byte)1, selectedResolution == 0 ? "*" : null, 0);
    currentMenu.addItem(-1, "120x160", readCameraResolution(1) == 0 ? (byte)2 : (byte)1, selectedResolution == 1 ? "*" : null, 1);
    currentMenu.addItem(-1, "240x320", readCameraResolution(2) == 0 ? (byte)2 : (byte)1, selectedResolution == 2 ? "*" : null, 2);
    currentMenu.addItem(-1, "288x352", readCameraResolution(3) == 0 ? (byte)2 : (byte)1, selectedResolution == 3 ? "*" : null, 3);
    currentMenu.addItem(-1, "480x640", readCameraResolution(4) == 0 ? (byte)2 : (byte)1, selectedResolution == 4 ? "*" : null, 4);
    currentMenu.addItem(-1, "160x120", readCameraResolution(5) == 0 ? (byte)2 : (byte)1, selectedResolution == 5 ? "*" : null, 5);
    currentMenu.addItem(-1, "320x240", readCameraResolution(6) == 0 ? (byte)2 : (byte)1, selectedResolution == 6 ? "*" : null, 6);
    currentMenu.addItem(-1, "352x288", readCameraResolution(7) == 0 ? (byte)2 : (byte)1, selectedResolution == 7 ? "*" : null, 7);
    currentMenu.addItem(-1, "640x480", readCameraResolution(8) == 0 ? (byte)2 : (byte)1, selectedResolution == 8 ? "*" : null, 8);

    currentMode = 36;
  }

  /**
   * Resumes the login sequence at a stage and runs each later check in turn. 0 checks the
   * transport, 1 account activation, 2 announcements, 3 the IM setup forms and IM connections.
   * Each branch that shows a screen returns, and the user's answer calls back in with the next
   * stage.
   */
  public final synchronized void advanceLogin(int stage)
  {
    // A saved TCP choice while running over HTTP shows a notice. Its Continue has pendingState 20,
    // which calls advanceLogin(1).
    if ((stage == 0) && (getSetting(10) == Main.SOCKET_MODE) && (Main.connectionMode == Main.HTTP_MODE))
    {
      showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenState, 20);
      return;
    }
    // An account that is not activated stops at activation screen 41. Remind me later there calls
    // advanceLogin(2).
    if ((stage <= 1) && (!accountActivated)) {
      screenState = 41;
      activationNeeded = false;
      return;
    }
    // Announcements come next. Text is shown with Continue set to pendingState 14; a URL opens in
    // the browser.
    if ((stage <= 2) && ((announcement != null) || (announcementUrl != null)))
    {
      if (announcementType == 1) {
        showMessage(announcement, 14, "Announcement", 0, screenState, 20);
        return;
      }
      // pendingState 14 makes closing the browser, or continuing the text dialog, resume at
      // advanceLogin(3).
      pendingState = 14;
      openChat(announcementUrl, null, 48);
      return;
    }
    if (stage <= 3) {
      selectedIm = 85;
      loginStage = 0;
      currentMode = 0;

      // The first IM that is enabled in its setting but not signed in gets its setup form. Back on
      // that form (loginStage 0) disables that IM and calls advanceLogin(3) again, so the scan
      // moves on to the next one.
      if ((getSetting(4) == 1) && (!msnLoggedIn)) {
        screenState = 22; currentForm = null; selectedIm = 85; return; }
      if ((getSetting(5) == 1) && (!yahooLoggedIn)) {
        screenState = 22; currentForm = null; selectedIm = 86; return; }
      if ((getSetting(3) == 1) && (!gtalkLoggedIn)) {
        screenState = 22; currentForm = null; selectedIm = 87; return; }
      if ((getSetting(7) == 1) && (!aimLoggedIn)) {
        screenState = 22; currentForm = null; selectedIm = 88; return; }
      // Every enabled IM already has details, so the roster is shown and connecting starts from
      // the first IM.
      loginStage = 1; screenState = 10; selectedIm = 85;
      connectSelectedIm();
    }
  }

  /**
   * Connects the first enabled IM at or after selectedIm. The first test needs an exact 85, and
   * the later tests use <=, so the chain moves forward. For example, with selectedIm 85, setting 4
   * at 0 and setting 5 at 1, the second branch sends 206 with service code 4.
   */
  public final synchronized void connectSelectedIm()
  {
    if ((getSetting(4) == 1) && (selectedIm == 85)) {
      showInfoDialog("Connect", 0, "Connecting to MSN");
      connection.sendSetting((short)206, 2, 1, showOffline);
    } else if ((getSetting(5) == 1) && (selectedIm <= 86)) {
      showInfoDialog("Connect", 0, "Connecting to Yahoo!");
      connection.sendSetting((short)206, 4, 1, showOffline);
    } else if ((getSetting(3) == 1) && (selectedIm <= 87)) {
      showInfoDialog("Connect", 0, "Connecting to Google Talk");
      connection.sendSetting((short)206, 6, 1, showOffline);
    } else if ((getSetting(7) == 1) && (selectedIm <= 88)) {
      showInfoDialog("Connect", 0, "Connecting to AIM");
      connection.sendSetting((short)206, 3, 1, showOffline);
    } else {
      // No enabled IM is left, so the automatic chain ends and the roster stays in front with no
      // overlay.
      loginStage = 4; screenState = 10;
      currentMode = 0;
    }
  }

  /**
   * Shortens text to fit maxWidth with "..." appended, keeping at least one character. For
   * example, with 6-pixel characters, a maxWidth of 40 and "..." 18 wide, the prefix may use 22
   * pixels: the loop stops when a 4-character prefix needs 24, and the result is 3 characters plus
   * "..." for 36 pixels.
   */
  public static final String truncateText(String text, int maxWidth, Graphics g)
  {
    if (g.getFont().stringWidth(text) <= maxWidth) {
      return text;
    }
    int length;
    for (length = 1; (length < text.length())
        && (g.getFont().stringWidth(text.substring(0, length + 1)) <= maxWidth - g.getFont().stringWidth("...")); length++) {}
    return text.substring(0, length).concat("...");
  }

  /**
   * Passes a presence change for contactId to the conversation list.
   */
  public final void scrollContacts(int contactId, int status) {
    contactList.updatePresence(contactId, status);
  }

  /**
   * Only phone-number boxes are affected (constraint 3 is TextField.PHONENUMBER). A single
   * trailing NUL character is cut before the number is sent.
   */
  private void trimTrailingNewline() {
    if ((textBox.getConstraints() == 3) && (textBox.getString().length() > 0) && (textBox.getString().charAt(textBox.getString().length() - 1) == '\0'))
    {
      textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
    }
  }

  /**
   * Rebuilds the room list in mode 7 on the roster screen. Each room row shows its two counts. Ids
   * 1, 2 and 3 mean More Rooms, Search and Create Room; ids 4 and 5 page forward and back when a
   * menu holds them.
   */
  public final void showChatRooms()
  {
    roomPage = 1;
    currentMenu = new ScrollMenu(this, 7, "Chat Rooms", 0);
    for (int i = 0; i < chatRooms.size(); i++) {
      Packet room = (Packet)chatRooms.elementAt(i);
      currentMenu.addItem(40, room.getRecordString((short)1), (byte)1, new StringBuffer("(").append(room.getRecordInt((short)4)).append("/").append(room.getRecordInt((short)3)).append(")").toString(), -1);
    }

    // The null-label row is added only when rooms were listed, to set them apart from the action
    // rows.
    if (chatRooms.size() > 0) currentMenu.addItem(-1, null, (byte)1, null, -1);
    currentMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
    currentMenu.addItem(-1, "Search", (byte)1, null, 2);
    currentMenu.addItem(-1, "Create Room", (byte)1, null, 3);

    // Public room links are inserted with their own id and hint. Selecting one opens the hint URL
    // plus the recent-room query built in mode 7.
    if (publicRoomItems.size() > 0) {
      for (int j = 0; j < publicRoomItems.size(); j++) {
        Link link = (Link)publicRoomItems.elementAt(j);
        currentMenu.insertItem(-1, link.id, link.label, (byte)1, link.hint);
      }
    }

    screenState = 10;
    currentMode = 7;
  }

  /**
   * Fills the group picker with one row per group, with the group id as the item id and menuId as
   * the return mode. Callers skip the picker when this count is 1 and use item 0 directly.
   */
  private int showContactGroupMenu(String title, int menuId)
  {
    groupMenu = new ScrollMenu(this, 8, title, menuId);
    Vector localVector = contactStore.getGroups();
    for (int i = 0; i < localVector.size(); i++) {
      groupMenu.addItem(-1, ((TagData)localVector.elementAt(i)).groupName, (byte)1, null, ((TagData)localVector.elementAt(i)).groupId);
    }
    return groupMenu.getItemCount();
  }

  /**
   * Builds the per-conversation menu in mode 29. Room type 3 gets room actions, type 2 group-chat
   * actions, and others get contact actions plus the extra links listed for their IM type, so
   * labels depend on the chat kind.
   */
  private void showUserMenu()
  {
    activeUser = contactList.getItem(contactList.getSelectedIndex());
    Vector items = null;
    currentMode = 29;
    currentMenu = new ScrollMenu(this, 29, "Menu", 0);
    currentMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
    // Only room conversations (type 3) take their extra links from roomUserMenuItems. Group chats
    // (type 2) get none.
    if (activeUser.getRoomType() == 3) {
      currentMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
      currentMenu.addItem(-1, "Kick User", (byte)1, null, -1);
      currentMenu.addItem(-1, "Mute User", (byte)1, null, -1);
      currentMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
      items = roomUserMenuItems;
    }
    else if (activeUser.getRoomType() == 2) {
      currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
      currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
    }
    else
    {
      // Add to Contact List appears only when the conversation has no contact id, meaning the
      // other party is not yet in the roster.
      if (activeUser.getContactId() == -1) {
        currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      }
      if (activeUser.getUsername() != null) {
        currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
        currentMenu.addItem(-1, "Block User", (byte)1, null, -1);
      }
      currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);

      switch (activeUser.getImType())
      {
      case 1:
        items = msnMenuItems;
        break;
      case 4:
        items = yahooMenuItems;
        break;
      case 5:
        items = aimMenuItems;
        break;
      case 6:
        items = gtalkMenuItems;
        break;
      case 8:
        items = icqMenuItems;
        break;
      default:
        break;
      }
    }

    if (items != null) {
      for (int i = 0; i < items.size(); i++) {
        Link link = (Link)items.elementAt(i);
        currentMenu.insertItem(-1, link.id, link.label, (byte)1, link.hint);
      }
    }

    // activeUser is shared scratch state. It is cleared so later code reads the selected
    // conversation again instead of using a stale one.
    activeUser = null;
    display.setCurrent(this);
  }

  /**
   * Reopens the context menu that matches the selected roster entry: kind 0 the group menu (mode
   * 2), 1 the contact menu (mode 1), 3 the room menu (mode 10), 4 the mail menu (mode 39). Other
   * kinds leave the mode unchanged.
   */
  private void navigateBack() {
    switch (Roster.getEntry(Roster.getSelectedIndex()).kind) {
    case 0:
      currentMode = 2;
      return;
    case 1:
      currentMode = 1;
      return;
    case 3:
      currentMode = 10;
      return;
    case 4:
      currentMode = 39;
      break;
    default:
      break;
    }
  }

  /**
   * Requests one emoticon image at a time; further calls are ignored until clearPendingEmoticon
   * resets pendingEmoticon.
   */
  public final synchronized void requestEmoticon(String emoticon)
  {
    if (emoticonPicker.pendingEmoticon == null) {
      emoticonPicker.pendingEmoticon = emoticon;
      connection.sendCommand((short)913, emoticon);
    }
  }

  /**
   * True only when the current text box holds at least one character.
   */
  private boolean hasInputText() {
    if ((textBox.getString() != null) && (textBox.getString().length() > 0)) {
      return true;
    }
    return false;
  }

  /**
   * Handles every soft key and every FIRE that handleKeyPress forwards. Text-box helpers come
   * first, then Close, Menu, Back, Select and Write. Continue and Send share the last block, where
   * the open overlay, then the text box, then the form screen decides the action. Each branch
   * updates screenState, currentMode or pendingState and usually ends with repaint.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    // RecordStoreHelper sees each command first, and processing stops when it returns true.
    if (RecordStoreHelper.handleCommand(this, command, displayable)) return;
    if (command == blankCommand) return;

    // Insert Emoticon shows the picker screen 7 on the canvas in place of the text box. Close or
    // Insert returns to the box.
    if (command == insertEmoticonCommand) {
      screenState = 7;
      display.setCurrent(this);
      repaint();
      return;
    }
    // For room and group chats this asks for the member list (707 for rooms, 754 for groups).
    // pendingState 44 makes a later pick in mode 33 append the name to the message, and makes Back
    // return to the text box.
    if (command == insertUsernameCommand) {
      screenState = 6;
      if (((activeUser = contactList.getItem(contactList.getSelectedIndex())).getRoomType() == 3) || (activeUser.getRoomType() == 2))
      {
        pendingState = 44;
        showInfoDialog("View User's Profile", 0, "List room users");
        if (activeUser.getRoomType() == 3)
          connection.sendCommand((short)707, activeUser.getRoomId());
        else
          connection.sendCommand((short)754, activeUser.getRoomId());
      }
      activeUser = null;
      return;
    }
    // Appends the picked emoticon name and a space to the message. For example, text "hi" and name
    // ":)" become "hi:) ". A blank name leaves the box as it is.
    if (command == insertCommand) {
      chatInput = textBox.getString();
      if (emoticonPicker.getSelectedName().trim().length() == 0) return;

      if (hasInputText()) chatInput = chatInput.concat(new StringBuffer(emoticonPicker.getSelectedName()).append(" ").toString());
      else {
        chatInput = new StringBuffer(emoticonPicker.getSelectedName()).append(" ").toString();
      }
      textBox.setString(chatInput);
      display.setCurrent(textBox);
      return;
    }
    // Accepts the newest file offer. Record 5 is requested with 998 into a new browser on screen
    // 48, and the offer is removed from the queue.
    if (command == okCommand) {
      loadState = 0;
      browser = new HtmlRenderer(this, connection);
      screenState = 48;
      currentMode = 0;
      connection.sendCommand((short)998, peekQueuedMessage().getRecordString((short)5));
      popQueuedMessage();
      browser.startCursor();
      repaint();
      return;
    }
    if (command == noCommand) {
      setCurrentMode(0);
      popQueuedMessage();
      repaint();
      return;
    }
    // Starts the viewfinder on the canvas. The capture object moves through its states and paint
    // draws it once its state is above 0.
    if (command == captureCommand) {
      cameraCapture.state = 1;
      display.setCurrent(this);
      cameraCapture.start();
      repaint();
      return;
    }
    // Close returns each transient screen to where it was opened from: dialogs to their form or
    // menu, the browser and the capture screens to the conversation or roster.
    if (command == closeCommand) {
      switch (screenState) {
      case 1:
        screenState = 10;
        setCurrentMode(3);
        break;
      case 7:
        screenState = 6;
        display.setCurrent(textBox);
        break;
      case 12:
        screenState = 11;
        break;
      case 18:
        screenState = currentForm.type;
        break;
      case 35:
        screenState = 34;
        break;
      case 36:
        screenState = 30;
        break;
      case 44:
      case 46:
      case 48:
        // Closing a page releases the connection wait and stops the cursor. An announcement opened
        // during login (pendingState 14) resumes advanceLogin(3); otherwise the roster or open
        // conversation is shown.
        connection.signalResponse();
        browser.stopCursor();
        if (pendingState == 14) {
          pendingState = 0;
          advanceLogin(3);
        } else if (contactList.getSelectedIndex() == -1) {
          screenState = 10;
        } else {
          screenState = 6;
        }
        browser = null;
        break;
      case 45:
        // Camera and file screens return to the browser when one is open, since uploads started
        // from a page go back to it.
        if (browser != null) screenState = 48;
        else if (contactList.getSelectedIndex() == -1) screenState = 10;
        else screenState = 6;
        display.setCurrent(this);
        cameraCapture.closePlayer();
        cameraCapture = null;
        break;
      case 47:
        if (browser != null) screenState = 48;
        else if (contactList.getSelectedIndex() == -1) screenState = 10;
        else screenState = 6;
        fileBrowser = null;
        break;
      default:
        break;
      }
      repaint();
      return;
    }
    // Menu opens the context menu for the current screen. On the roster the menu depends on the
    // selected entry's kind, and its first row is relabelled first.
    if (command == menuCommand) {
      if (screenState == 6) {
        showUserMenu();
      }
      else if (screenState == 10) {
        TagData entry;
        if ((entry = Roster.getEntry(Roster.getSelectedIndex())).kind == 3) {
          setCurrentMode(10);
          roomMenu.open();
        } else if (entry.kind == 4) {
          setCurrentMode(39);
          mailMenu.open();
        } else if (entry.kind == 0) {
          // A group with no members gets a disabled Expand. Otherwise the row reads Expand or
          // Collapse by the group's current state.
          if (entry.memberCount == 0)
            collapseMenu.replaceItem(0, -1, "Expand", (byte)2, null, -1, null);
          else
            collapseMenu.replaceItem(0, -1, entry.collapsed ? "Expand" : "Collapse", (byte)1, null, -1, null);
          setCurrentMode(2);
          collapseMenu.open();
        }
        else if (entry.kind == 1) {
          // A contact whose presence is 99 gets Send Mail when mail is available and the contact
          // has a user name, or a disabled Chat otherwise.
          if (entry.presence != 99) mainMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
          else if ((mailUrl != null) && (entry.username != null)) mainMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
          else {
            mainMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
          }
          setCurrentMode(1);
          mainMenu.open();
        }
      } else if ((screenState == 48) || (screenState == 44) || (screenState == 46)) {
        currentMenu = new ScrollMenu(this, 38, "Menu", getCurrentMode());
        if (canContinue) currentMenu.addItem(-1, "Continue", (byte)0, null, -1);
        currentMenu.addItem(-1, "Close Window", (byte)0, null, -1);
        setCurrentMode(38);
      }
      repaint();
      return;
    }
    // Unblocks the highlighted user in the blocked list, and the status dialog returns to the
    // list's mode.
    if (command == unblockCommand) {
      showInfoDialog("Blocked Users", getCurrentMode(), new StringBuffer("Unblocking ").append(currentMenu.getItemLabel(currentMenu.getSelectedIndex())).toString());
      connection.sendBooleanSetting(currentMenu.getItemLabel(currentMenu.getSelectedIndex()), false);
      return;
    }
    if (command == backCommand)
    {
      // With an overlay open, Back closes it or steps back one menu level, depending on
      // currentMode.
      if (currentMode > 0) {
        switch (currentMode) {
        case 1:
        case 2:
        case 10:
        case 29:
        case 41:
          setCurrentMode(0);
          break;
        case 3:
        case 9:
        case 25:
        case 27:
          navigateBack();
          break;
        case 7:
          // The room list built by showChatRooms ends with Create Room, id 3. When the last id is
          // between 0 and 3, Back returns to the room menu; any other list in mode 7 is replaced
          // by the room list.
          if ((currentMenu.getItemId(currentMenu.getItemCount() - 1) <= 3) && (currentMenu.getItemId(currentMenu.getItemCount() - 1) != -1)) {
            setCurrentMode(10);
            break;
          }
          showChatRooms();
          break;
        case 8:
          setCurrentMode(groupMenu.getReturnMode() == -1 ? 0 : groupMenu.getReturnMode());
          break;
        case 21:
          // An error dialog with return mode -1 means the session ended. The conversation list is
          // cleared and the login screen shown.
          if (errorDialog.getReturnMode() == -1) {
            screenState = 15;
            contactList.clear();
            setCurrentMode(0);
            break;
          }
          setCurrentMode(errorDialog.getReturnMode());
          if (errorDialog.getReturnMode() == 7) showChatRooms();
          else if (errorDialog.getReturnMode() == 29) showUserMenu();
          // During the automatic connect chain, a failed IM is turned off in its setting and the
          // next one is tried. For example, a failure at 85 stores setting 4 as 0 and retries from
          // 86. After 88, the chain stops on the roster.
          if (loginStage == 1) {
            if (selectedIm == 85) {
              selectedIm = 86;
              saveSetting(4, 0);
              connectSelectedIm();
              break;
            }
            if (selectedIm == 86) {
              selectedIm = 87;
              saveSetting(5, 0);
              connectSelectedIm();
              break;
            }
            if (selectedIm == 87) {
              selectedIm = 88;
              saveSetting(3, 0);
              connectSelectedIm();
              break;
            }
            saveSetting(7, 0);
            screenState = 10;
            setCurrentMode(0);
          }
          break;
        case 22:
          // A confirm box opened from the sign-in menu (return mode 24) rebuilds that menu,
          // because currentMenu may since hold another list.
          if (blockDialog.getReturnMode() == 24) {
            showSignInMenu();
            break;
          }
          setCurrentMode(blockDialog.getReturnMode());
          break;
        case 23:
          setCurrentMode(infoDialog.getReturnMode());
          connection.signalResponse();
          infoDialog.dismiss();
          break;
        case 24:
          // Back from an IM's sign-in menu goes to the IM list and marks manual setup with
          // loginStage 2.
          loginStage = 2;
          showImMenu();
          break;
        case 28:
          // Leaving the photo-source menu returns to the page when it was opened from one,
          // otherwise to the conversation menu.
          if (browser != null) {
            screenState = 48;
            setCurrentMode(0);
            break;
          }
          setCurrentMode(29);
          showUserMenu();
          break;
        case 30:
        case 31:
        case 32:
        case 33:
        case 35:
        case 42:
          // pendingState 44 means the member list was opened for Insert Username, so Back returns
          // to the text box in message mode 7 instead of the conversation menu.
          if (pendingState != 44) {
            showUserMenu();
            break;
          }
          currentMode = 0;
          pendingState = 7;
          display.setCurrent(textBox);
          break;
        case 34:
          setCurrentMode(3);
          break;
        case 40:
          // Back during calibration jumps cameraStep past the last resolution and stops the loop
          // in run.
          cameraStep = 9;
          capturing = false;
          setCurrentMode(3);
          break;
        default:
          setCurrentMode(getActiveMenu().getReturnMode());
          break;
        }
      } else if (display.getCurrent() == textBox) {
        // Back from a text box goes to the step before it. Some steps reopen an earlier text box,
        // such as the SMS body from the number prompt or the mobile number from the display name
        // prompt.
        switch (pendingState) {
        case 0:
        case 1:
          navigateBack();
          break;
        case 2:
          openTextBox("SMS Message:", messageText != null ? messageText : "", 160, 0, 1);
          return;
        case 4:
          screenState = 3;
          break;
        case 5:
          openTextBox("Mobile Number", "", 320, 3, 4);
          return;
        case 6:
          screenState = 17;
          break;
        case 10:
          setCurrentMode(2);
          break;
        case 13:
          screenState = 41;
          break;
        case 15:
          screenState = 40;
          break;
        case 38:
          showUserMenu();
          break;
        default:
          break;
        }
        display.setCurrent(this);
      } else if ((currentMode != -1) && (screenState != 14) && (screenState != 42) && (screenState != 30)) {
        switch (screenState) {
        case 3:
        case 17:
        case 23:
          navigateBack();
          screenState = 10;
          break;
        case 4:
          if (contactList.getSelectedIndex() == -1) {
            screenState = 3;
            break;
          }
          screenState = 6;
          break;
        case 9:
          if (contactList.getSelectedIndex() != -1) {
            showUserMenu();
            break;
          }
          navigateBack();
          screenState = 10;
          break;
        case 11:
        case 34:
          showChatRooms();
          break;
        case 13:
          screenState = 42;
          break;
        case 22:
          // Skipping an IM setup form during login (loginStage 0) disables that IM and resumes the
          // scan. During manual setup (loginStage 2) it returns to the sign-in menu.
          if (loginStage == 0) {
            switch (selectedIm) {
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
            advanceLogin(3);
            break;
          }
          if (loginStage == 2) {
            loginStage = 4;
            screenState = 10;
            showSignInMenu();
          }
          break;
        case 40:
          screenState = 41;
          break;
        case 44:
        case 48:
          cancelRequested = false;
          break;
        case 47:
          // Back from a file preview returns the picker to browsing and drops the loaded bytes.
          fileBrowser.mode = 0;
          fileBrowser.imageData = null;
          fileBrowser.statusText = "portal.example";
          break;
        default:
          break;
        }
      } else {
        screenState = 15;
        setCurrentMode(0);
      }
      repaint();
      return;
    }
    if (command == selectCommand) {
      ScrollMenu localScrollMenu;
      // With no menu open, or while a select list is open, Select takes the list's highlighted entry.
      if (((localScrollMenu = getActiveMenu()) == null) || (cancelRequested))
      {
        browser.resetSelect();
        cancelRequested = false;
        repaint();
        return;
      }
      // Disabled rows do nothing at all, and the method returns without repainting.
      if (!localScrollMenu.isItemDisabled(localScrollMenu.getSelectedIndex()))
      {
        String label = localScrollMenu.getItemLabel(localScrollMenu.getSelectedIndex());

        switch (currentMode) {
        case 1:
        case 2:
        case 3:
        case 10:
        case 39:
        {
          String url;
          // A row with a hint opens that URL with the selection's ids appended directly, so the
          // hint must already end where a parameter can follow. For example, contact 12 with
          // presence 1 adds "cid=12&pres=1".
          if ((url = localScrollMenu.getItemHint(localScrollMenu.getSelectedIndex())) != null) {
            if (currentMode == 1) {
              selectedContact = Roster.getEntry(Roster.getSelectedIndex());
              openChat(new StringBuffer(url).append("cid=").append(selectedContact.contactId).append("&pres=").append(selectedContact.presence).toString(), null, 48);
              return;
            }
            if (currentMode == 2) {
              selectedGroup = Roster.getEntry(Roster.getSelectedIndex());
              openChat(new StringBuffer(url).append("gid=").append(selectedGroup.groupId).toString(), null, 48);
              return;
            }
            openChat(url, null, 48);
            return;
          }
          break;
        }
        case 7:
          // A linked row opens its URL with the recent rooms as numbered parameters. Recent rooms
          // ";a;b" give "f1=&f2=a&f3=b", because the leading semicolon yields an empty first
          // value.
          if (currentMenu.getItemHint(currentMenu.getSelectedIndex()) != null) {
            String rooms = joinRecentRooms();
            String query = "";
            int pos = 0;
            int index = 1;
            while ((rooms != null) && (pos < rooms.length())) {
              int end = rooms.indexOf(";", pos);
              // the last stored room has no trailing separator
              if (end == -1) end = rooms.length();
              if (query.length() == 0)
                query = new StringBuffer(query).append("f").append(index).append("=").append(rooms.substring(pos, end)).toString();
              else {
                query = new StringBuffer(query).append("&f").append(index).append("=").append(rooms.substring(pos, end)).toString();
              }
              pos = end + 1;
              index++;
            }
            openChat(new StringBuffer().append(currentMenu.getItemHint(currentMenu.getSelectedIndex())).append(query).toString(), null, 48);
            return;
          }
          // Action rows: 1 fetches the first page, 2 and 3 open the search and create forms, and 4
          // and 5 fetch the next or previous page of the current search.
          if (currentMenu.getItemId(currentMenu.getSelectedIndex()) != -1)
          {
            if (currentMenu.getItemId(currentMenu.getSelectedIndex()) == 1) {
              roomSearch = null;
              showInfoDialog("Chat Rooms", 0, "Tamsin...");
              connection.sendChatRequest(null, -1, null);
            }
            else if (currentMenu.getItemId(currentMenu.getSelectedIndex()) == 2) {
              screenState = 34;
              setCurrentMode(0);
            }
            else if (currentMenu.getItemId(currentMenu.getSelectedIndex()) == 3) {
              roomSearch = null;
              screenState = 11;
              setCurrentMode(0);
            }
            else if (currentMenu.getItemId(currentMenu.getSelectedIndex()) == 4) {
              showInfoDialog("Chat Rooms", 0, "Tamsin...");
              connection.sendChatRequest(roomSearch != null ? roomSearch : null, ++roomPage, null);
            }
            else if (currentMenu.getItemId(currentMenu.getSelectedIndex()) == 5) {
              showInfoDialog("Chat Rooms", 0, "Tamsin...");
              connection.sendChatRequest(roomSearch != null ? roomSearch : null, --roomPage, null);
            }
            repaint();
            return;
          }
          // Any other row is a room name. It is saved as a recent room, then joined with 703, and
          // the status dialog returns to the room list.
          addRecentNumber(currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
          showInfoDialog("Chat Rooms", 7, "LG MASUK RUM....");
          connection.sendCommand((short)703, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
          return;
        case 9:
          // The presence item ids 1, 4, 3 and 99 are sent as the new presence code.
          showInfoDialog("Presence", 0, "Changing Presence");
          connection.sendByteCode(currentMenu.getItemId(currentMenu.getSelectedIndex()));
          return;
        case 25:
          // The item id chosen here is the IM type used to open the conversation.
          contactList.upsertContact(selectedContact, currentMenu.getItemId(currentMenu.getSelectedIndex()), 1);
          repaint();
          return;
        case 27:
          selectedIm = currentMenu.getItemId(currentMenu.getSelectedIndex());
          showSignInMenu();
          repaint();
          return;
        case 28:
          if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("From Camera")) {
            // A new CameraCapture is built each time. If its constructor throws, an error is shown
            // and the screen returns to the page (pendingState 26) or to the conversation.
            try {
              screenState = 45;
              currentMode = 0;
              cameraForm.deleteAll();
              cameraCapture = new CameraCapture(this);
              display.setCurrent(cameraForm);
              return;
            }
            catch (Exception e) {
              display.setCurrent(this);
              if (pendingState == 26) screenState = 48;
              else {
                screenState = 6;
              }
              showMessage(new StringBuffer("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. ").append(e.getMessage()).toString(), pendingState, "Error", 0, 6, 21);
              repaint();
              return;
            }
          }
          if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("From Storage")) {
            // Task 0 starts the picker browsing. Continue in browsing mode selects an entry, and
            // in preview mode sends the image.
            screenState = 47;
            currentMode = 0;
            fileBrowser = new FilePicker(this);
            fileBrowser.task = 0;
            fileBrowser.start();
            repaint();
            return;
          }
          if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("From Scrapbook"))
          {
            // Without a known photo URL the address is requested first with status code 6. Once
            // known, it opens directly.
            if (photoUrl == null) {
              showInfoDialog("Send Photo", getCurrentMode(), "Tamsin...");
              connection.sendStatusText((byte)6, null);
              return;
            }
            openChat(photoUrl, null, 48);
            repaint();
          }
          return;
        case 29:
        {
          String item = currentMenu.getItemLabel(currentMenu.getSelectedIndex());
          // A linked row opens its URL with the conversation's identity: the room name for rooms,
          // the group chat id for group chats, or IM type plus contact id otherwise.
          if (currentMenu.getItemHint(currentMenu.getSelectedIndex()) != null) {
            String query;
            if ((activeUser = contactList.getItem(contactList.getSelectedIndex())).getRoomType() == 3)
              query = new StringBuffer("roomName=").append(activeUser.getRoomId()).toString();
            else if (activeUser.getRoomType() == 2)
              query = new StringBuffer("gcid=").append(activeUser.getRoomId()).toString();
            else {
              query = new StringBuffer("imType=").append(activeUser.getImType()).append("&cid=").append(activeUser.getContactId()).toString();
            }
            openChat(new StringBuffer().append(currentMenu.getItemHint(currentMenu.getSelectedIndex())).append(query).toString(), null, 48);
            return;
          }
          if (item.equals("View User's Profile")) {
            // Rooms and group chats first fetch their member list (707 or 754) with pendingState
            // 40. A direct chat asks for the partner's profile at once.
            if ((activeUser = contactList.getItem(contactList.getSelectedIndex())).getRoomType() == 3) {
              pendingState = 40;
              showInfoDialog("View User's Profile", getCurrentMode(), "List room users");
              connection.sendCommand((short)707, activeUser.getRoomId());
            } else if (activeUser.getRoomType() == 2) {
              pendingState = 40;
              showInfoDialog("Group Chat", 0, "Tamsin...");
              connection.sendCommand((short)754, activeUser.getRoomId());
            } else if (activeUser.getUsername() != null) {
              showInfoDialog("View Profile", getCurrentMode(), "Tamsin...");
              connection.sendStatusText((byte)2, activeUser.getUsername());
            }
            activeUser = null;
          }
          else if (item.equals("Invite User")) {
            currentMenu = new ScrollMenu(this, 32, "Invite User", 0);
            // Only online roster contacts with a user name are offered, excluding the signed-in
            // user. The roster is read under its lock because the connection updates it.
            synchronized (contactStore) {
              int count = Roster.getItemCount();
              for (int j = 0; j < count; j++)
                if ((Roster.getEntry(j).kind == 1)
                    && (Roster.getEntry(j).username != null)
                    && (Roster.getEntry(j).servicePresence != 99)
                    && (!Roster.getEntry(j).username.equals(PacketSender.signInCredentials[0])))
                {
                  currentMenu.addItem(-1, Roster.getEntry(j).username, (byte)1, null, -1);
                }
            }
            if (currentMenu.getItemCount() == 0) {
              // Return mode 29 brings the conversation menu back after the warning.
              showMessage("None of your contacts are online.", pendingState, "Warning", 29, screenState, 21);
            }
            else {
              setCurrentMode(32);
            }
          }
          else if (item.equals("Private Chat")) {
            // Private chat, kick and mute all request the room's member list with 707. They differ
            // only in the pendingState they record: 41, 39 or 105.
            pendingState = 41;
            showInfoDialog("Private Chat", 29, "Tamsin...");
            connection.sendCommand((short)707, contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          }
          else if (item.equals("Kick User")) {
            pendingState = 39;
            showInfoDialog("Kick User", 29, "Tamsin...");
            connection.sendCommand((short)707, contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          }
          else if (item.equals("Mute User")) {
            pendingState = 105;
            showInfoDialog("Mute User", 29, "Tamsin...");
            connection.sendCommand((short)707, contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          }
          else if (item.equals("Leave Room")) {
            showInfoDialog("Leave Room", 0, "portal.example");
            connection.sendCommand((short)704, contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          }
          else if (item.equals("Add to Contact List")) {
            // With a known user name the add form opens prefilled. Otherwise the group chat member
            // list is fetched so a member can be picked.
            if (contactList.getItem(contactList.getSelectedIndex()).getUsername() != null) {
              currentForm = new FormScreen("Add mig33 contact", 4, contactList.getItem(contactList.getSelectedIndex()).getUsername());
              screenState = 4;
              setCurrentMode(0);
            } else {
              pendingState = 42;
              showInfoDialog("Group Chat", 0, "Tamsin...");
              connection.sendCommand((short)754, contactList.getItem(contactList.getSelectedIndex()).getRoomId());
            }
          }
          else if (item.equals("Block User")) {
            // pendingState 35 makes Continue on this confirm box send the block request.
            pendingState = 35;
            blockDialog = new ScrollMenu(this, 22, "Block User", getCurrentMode());
            blockDialog.setMessage(new StringBuffer("Are you sure you would like to block ").append(contactList.getItem(contactList.getSelectedIndex()).getUsername()).append(" ?").toString());
            setCurrentMode(22);
          }
          else if (item.equals("Close Chat")) {
            // Group chats are left on the server with 753. Other conversations are simply removed
            // from the list.
            if (contactList.getItem(contactList.getSelectedIndex()).getRoomType() == 2) {
              showInfoDialog("Leave Room", 0, "Leaving group chat...");
              connection.sendCommand((short)753, contactList.getItem(contactList.getSelectedIndex()).getRoomId());
            } else {
              contactList.removeSelected();
              setCurrentMode(0);
            }
          } else if (item.equals("Send Photo")) {
            currentMenu = new ScrollMenu(this, 28, "Send Photo", getCurrentMode());
            // pendingState -1 sends the photo into the conversation rather than uploading it (26).
            pendingState = -1;
            currentMenu.addItem(-1, "From Camera", Utils.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
            currentMenu.addItem(-1, "From Storage", Utils.isFileConnectionSupported() ? (byte)1 : (byte)2, null, -1);
            currentMenu.addItem(-1, "From Scrapbook", (byte)1, null, -1);
            setCurrentMode(28);
          }
          repaint();
          return;
        }
        case 30:
          showInfoDialog("Kick User", 0, "Request Kick...");
          // Kicks the picked member with 706, using the room id of the open conversation.
          connection.sendRequestWithTwo((short)706, currentMenu.getItemLabel(currentMenu.getSelectedIndex()), contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          return;
        case 31:
          // Row 0 is a manual entry that opens a user name box with step 38. Other rows open a
          // chat with the picked name.
          if (currentMenu.getSelectedIndex() == 0) {
            openTextBox("Enter Username", "", 320, 0, 38);
            return;
          }
          newContact = new TagData(currentMenu.getItemLabel(currentMenu.getSelectedIndex()), 1, 1, 0);
          newContact.setField(57, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
          contactList.upsertContact(newContact, 1, 1);
          setCurrentMode(0);
          repaint();
          return;
        case 32:
          showInfoDialog("Invite User", getCurrentMode(), "Inviting user...");
          // Room and group chats send only the room id. Direct chats send the partner's user name
          // with a null room id.
          connection.sendNamedRequest(contactList.getItem(contactList.getSelectedIndex()).getRoomId() != null ? null : contactList.getItem(contactList.getSelectedIndex()).getUsername(), currentMenu.getItemLabel(currentMenu.getSelectedIndex()), contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          return;
        case 33:
          // pendingState 44 appends the picked member to the message and returns to the text box.
          // Otherwise the member's profile is requested.
          if (pendingState == 44) {
            messageText = textBox.getString().trim();
            textBox.setString(new StringBuffer(messageText).append(" ").append(currentMenu.getItemLabel(currentMenu.getSelectedIndex())).toString());
            currentMode = 0;
            pendingState = 7;
            display.setCurrent(textBox);
            return;
          }
          showInfoDialog("View Profile", getCurrentMode(), "Tamsin...");
          connection.sendStatusText((byte)2, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
          return;
        case 35:
          if (pendingState == 42) {
            currentForm = new FormScreen("Add mig33 contact", 4, currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
            screenState = 4;
            setCurrentMode(0);
          }
          repaint();
          return;
        case 36:
          // Row positions match resolution ids, so the selected index is stored directly as
          // setting 8.
          saveSetting(8, currentMenu.getSelectedIndex());
          setCurrentMode(currentMenu.getReturnMode());
          repaint();
          return;
        case 38:
          // Close Chat or Close Window clears the page history and shows the conversation or
          // roster. Continue reruns the page's Continue with no overlay.
          if ((!currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Close Chat")) && (!currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Close Window"))) {
            if (currentMenu.getItemLabel(currentMenu.getSelectedIndex()).equals("Continue")) {
              setCurrentMode(0);
              commandAction(continueCommand, this);
            }
          } else {
            if (contactList.getSelectedIndex() == -1) screenState = 10;
            else screenState = 6;
            HtmlRenderer.clearHistory();
            setCurrentMode(0);
            browser = null;
          }
          repaint();
          return;
        case 41:
          // The picked recent number fills the focused field, then falls through to the label
          // dispatch below, where no label matches.
          currentForm.setItemValue(currentForm.getSelectedIndex(), currentMenu.getItemLabel(currentMenu.getSelectedIndex()));
          setCurrentMode(0);
          repaint();
          break;
        case 42:
          // A member row with detail text is treated as muted, so 710 lifts the mute; otherwise
          // 709 sets it.
          if (getActiveMenu().getItemDetail(getActiveMenu().getSelectedIndex()) != null) {
            showInfoDialog("Mute User", 0, "Request Un-Mute...");
            connection.sendRequestWithTwo((short)710, currentMenu.getItemLabel(currentMenu.getSelectedIndex()), contactList.getItem(contactList.getSelectedIndex()).getRoomId());
            return;
          }
          showInfoDialog("Mute User", 0, "Request Mute...");
          connection.sendRequestWithTwo((short)709, currentMenu.getItemLabel(currentMenu.getSelectedIndex()), contactList.getItem(contactList.getSelectedIndex()).getRoomId());
          return;
        default:
          break;
        }

        // Rows that did not return above are dispatched by label. The Chat row offers one entry
        // per online account the contact has. When only one exists it opens directly, with imType
        // left at the last account found, so a contact reachable only on the service added as type
        // 4 opens with type 4.
        if (label.compareTo("Chat") == 0) {
          int imType = 1;
          selectedContact = Roster.getEntry(Roster.getSelectedIndex());
          currentMenu = new ScrollMenu(this, 25, "Chat", getCurrentMode());
          if ((selectedContact.username != null) && (selectedContact.servicePresence != 99)) {
            currentMenu.addItem(-1, "mig33 chat", (byte)1, null, 1);
          }
          if ((msnEnabled) && (selectedContact.msnUsername != null) && (selectedContact.msnPresence != 99)) {
            currentMenu.addItem(-1, "MSN chat", (byte)1, null, 4);
            imType = 4;
          }
          if ((yahooEnabled) && (selectedContact.yahooUsername != null) && (selectedContact.yahooPresence != 99)) {
            currentMenu.addItem(-1, "Yahoo! chat", (byte)1, null, 6);
            imType = 6;
          }
          if ((gtalkEnabled) && (selectedContact.gtalkUsername != null) && (selectedContact.gtalkPresence != 99)) {
            currentMenu.addItem(-1, "Gtalk chat", (byte)1, null, 8);
            imType = 8;
          }
          if ((aimEnabled) && (selectedContact.aimUsername != null) && (selectedContact.aimPresence != 99)) {
            currentMenu.addItem(-1, "AIM chat", (byte)1, null, 5);
            imType = 5;
          }
          if (currentMenu.getItemCount() > 1) setCurrentMode(25);
          else {
            contactList.upsertContact(selectedContact, imType, 1);
          }
          repaint();
          return;
        }
        // Mail goes to the contact's user name and contact id. The body is taken in a text box
        // with step 8.
        if (label.compareTo("Send Mail") == 0) {
          selectedContact = Roster.getEntry(Roster.getSelectedIndex());
          openTextBox("Write Message:", null, 320, 0, 8);
          currentMode = 0;
          return;
        }
        if (label.compareTo("View Profile") == 0) {
          String username;
          if ((username = Roster.getEntry(Roster.getSelectedIndex()).username) != null) {
            showInfoDialog("View Profile", getCurrentMode(), "Tamsin...");
            connection.sendStatusText((byte)2, username);
          }
          return;
        }
        // Fills the details form by field label. The user name is filled only when known, which
        // leaves that field blank for contacts without one.
        if (label.compareTo("View Details") == 0) {
          selectedContact = Roster.getEntry(Roster.getSelectedIndex());
          currentForm = new FormScreen("Contact Details", 9, null);
          for (int i = 0; i < currentForm.getItemCount(); i++) {
            if (currentForm.getItemType(i) == FormScreen.TYPE_INPUT)
            {
              if (currentForm.getItemLabel(i).compareTo("Display Name") == 0)
                currentForm.setItemValue(i, selectedContact.displayName);
              else if ((currentForm.getItemLabel(i).compareTo("mig33 Username") == 0) && (selectedContact.username != null))
                currentForm.setItemValue(i, selectedContact.username);
              else if (currentForm.getItemLabel(i).compareTo("Mobile Number") == 0)
                currentForm.setItemValue(i, selectedContact.mobileNumber);
              else if (currentForm.getItemLabel(i).compareTo("MSN Username") == 0)
                currentForm.setItemValue(i, selectedContact.msnUsername);
              else if (currentForm.getItemLabel(i).compareTo("Yahoo! ID") == 0)
                currentForm.setItemValue(i, selectedContact.yahooUsername);
              else if (currentForm.getItemLabel(i).compareTo("AIM Username") == 0)
                currentForm.setItemValue(i, selectedContact.aimUsername);
              else if (currentForm.getItemLabel(i).compareTo("Gtalk Username") == 0)
                currentForm.setItemValue(i, selectedContact.gtalkUsername);
            }
          }
          screenState = 9;
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("Sign In") == 0) {
          showInfoDialog("Connect", getCurrentMode(), new StringBuffer("Connecting to ").append(getImName()).toString());
          // Service codes match connectSelectedIm: 85 is 2, 86 is 4, 88 is 3 and 87 is 6. Sign In
          // uses request 206.
          connection.sendSetting((short)206, selectedIm == 85 ? 2 : selectedIm == 86 ? 4 : selectedIm == 88 ? 3 : 6, 1, showOffline);
          return;
        }
        if (label.compareTo("Sign Out") == 0) {
          showInfoDialog("Disconnect", getCurrentMode(), new StringBuffer("Disconnecting from ").append(getImName()).toString());
          // Sign Out uses request 302 with the same service codes, -1 and false.
          connection.sendSetting((short)302, selectedIm == 85 ? 2 : selectedIm == 86 ? 4 : selectedIm == 88 ? 3 : 6, -1, false);
          return;
        }
        if (label.compareTo("Add/Edit IM") == 0) {
          loginStage = 2;
          // Without account details they are fetched first with 905. Otherwise the setup form is
          // prefilled from the records for that IM, pairs 15 and 16, 18 and 19, 24 and 25, or 21
          // and 22.
          if (accountPacket == null) {
            showInfoDialog("IM Details", getCurrentMode(), "Tamsin...");
            connection.sendEmpty((short)905);
            return;
          }
          if (selectedIm == 85) {
            currentForm = new FormScreen("MSN Setup", 22, "MSN");
            currentForm.setLoginFields(accountPacket.getRecordString((short)15) != null ? accountPacket.getRecordString((short)15) : "", accountPacket.getRecordString((short)16) != null ? accountPacket.getRecordString((short)16) : "");
          }
          else if (selectedIm == 86) {
            currentForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
            currentForm.setLoginFields(accountPacket.getRecordString((short)18) != null ? accountPacket.getRecordString((short)18) : "", accountPacket.getRecordString((short)19) != null ? accountPacket.getRecordString((short)19) : "");
          }
          else if (selectedIm == 87) {
            currentForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
            currentForm.setLoginFields(accountPacket.getRecordString((short)24) != null ? accountPacket.getRecordString((short)24) : "", accountPacket.getRecordString((short)25) != null ? accountPacket.getRecordString((short)25) : "");
          }
          else if (selectedIm == 88) {
            currentForm = new FormScreen("AIM Setup", 22, "AIM");
            currentForm.setLoginFields(accountPacket.getRecordString((short)21) != null ? accountPacket.getRecordString((short)21) : "", accountPacket.getRecordString((short)22) != null ? accountPacket.getRecordString((short)22) : "");
          }
          screenState = 22;
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("Open Chat Rooms") == 0) {
          roomSearch = null;
          // Clears the old list and sends the recent rooms with the request for page one.
          chatRooms.removeAllElements();
          showInfoDialog("Chat Rooms", 0, "Tamsin...");
          connection.sendChatRequest(null, -1, joinRecentRooms());
          return;
        }
        if (label.compareTo("Open Mail") == 0) {
          openChat(mailUrl, null, 48);
          repaint();
          return;
        }
        if (label.compareTo("Expand") == 0) {
          synchronized (contactStore) {
            // Expanding changes the group state under the roster lock. Collapsing below also marks
            // the roster dirty so its layout is rebuilt.
            contactStore.setGroupCollapsed(false, Roster.getSelectedIndex());
          }
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("Collapse") == 0) {
          contactStore.setGroupCollapsed(true, Roster.getSelectedIndex());
          Roster.setDirty(true);
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("Delete Contact") == 0) {
          pendingState = 21;
          selectedContact = Roster.getEntry(Roster.getSelectedIndex());
          blockDialog = new ScrollMenu(this, 22, "Delete Contact", getCurrentMode());
          // The warning gains a second sentence whenever the contact has any external IM account.
          // pendingState 21 makes Continue send 406.
          blockDialog.setMessage(new StringBuffer("You are about to delete \"").append(selectedContact.displayName).append("\" from your contact list.").append((selectedContact.msnUsername == null) && (selectedContact.yahooUsername == null) && (selectedContact.aimUsername == null) && (selectedContact.gtalkUsername == null) ? "" : "This will also delete this contact from your desktop IM.").toString());
          setCurrentMode(22);
          repaint();
          return;
        }
        if (label.compareTo("Delete Group") == 0) {
          selectedGroup = Roster.getEntry(Roster.getSelectedIndex());
          // Only groups with memberCount 0 can be deleted, and the last group can never be deleted.
          if (selectedGroup.memberCount == 0) {
            if (contactStore.getGroups().size() > 1) {
              pendingState = 22;
              blockDialog = new ScrollMenu(this, 22, "Delete Group", getCurrentMode());
              blockDialog.setMessage(new StringBuffer("You are about to delete the group \"").append(selectedGroup.groupName).append("\" from your contact list.").toString());
              setCurrentMode(22);
            } else {
              showMessage("You must have at least one group.", pendingState, "Warning", 2, screenState, 21);
            }
          }
          else showMessage("Group must be empty and must not contain hidden contacts.", pendingState, "Warning", 2, screenState, 21);
          repaint();
          return;
        }
        if (label.compareTo("Exit") == 0) {
          // Exit logs out with 300 and waits in a status dialog; it does not quit directly.
          showInfoDialog("Logout", 0, "Logging Out...");
          connection.sendEmpty((short)300);
          return;
        }
        if (label.compareTo("About mig33") == 0) {
          screenState = 1;
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("Make Call") == 0) {
          // Opens the call form prefilled from the selected entry. A contact's mobile number fills
          // Destination Number; otherwise that field gets focus. Origin Number always gets
          // originNumber.
          if (accountActivated) {
            screenState = 17;
            setCurrentMode(0);
            currentForm = new FormScreen("Make Call", 17, null);
            TagData entry = Roster.getEntry(Roster.getSelectedIndex());
            boolean focusButton = true;
            for (int i = 0; i < currentForm.getItemCount(); i++) {
              if ((currentForm.getItemType(i) == FormScreen.TYPE_INPUT) || (currentForm.getItemType(i) == FormScreen.TYPE_BROWSE)) {
                if ((currentForm.getItemLabel(i) != null) && (currentForm.getItemLabel(i).equals("Destination Number")))
                {
                  if ((entry.kind == 1) && (entry.mobileNumber != null)) currentForm.setItemValue(i, entry.mobileNumber);
                  else {
                    currentForm.setFocus(i);
                    focusButton = false;
                  }
                } else if ((currentForm.getItemLabel(i) != null) && (currentForm.getItemLabel(i).equals("Origin Number"))) {
                  currentForm.setItemValue(i, originNumber);
                  if (focusButton) {
                    // When the destination was filled, focus moves to the first button row after
                    // Origin Number. The form must contain such a row.
                    for (; currentForm.getItemType(i) != FormScreen.TYPE_BUTTON; i++) {}
                    currentForm.setFocus(i);
                  }
                  break;
                }
              }
            }
          } else {
            // activationNeeded and pendingState 23 make Continue on the notice open activation
            // screen 41.
            activationNeeded = true;
            blockDialog = new ScrollMenu(this, 22, "Info", getCurrentMode());
            blockDialog.setMessage("You need to activate your account first.");
            setCurrentMode(22);
            pendingState = 23;
          }
          repaint();
          return;
        }
        if (label.compareTo("Add Contact") == 0) {
          screenState = 3;
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("Invite Friend") == 0) {
          screenState = 23;
          setCurrentMode(0);
          repaint();
          return;
        }
        if (label.compareTo("My Scrapbook") == 0) {
          if (scrapbookUrl == null) {
            showInfoDialog("My Scrapbook", getCurrentMode(), "Tamsin...");
            connection.sendStatusText((byte)1, null);
            return;
          }
          openChat(scrapbookUrl, null, 48);
          repaint();
          return;
        }
        if (label.compareTo("mig33 Community") == 0) {
          if (communityUrl == null) {
            showInfoDialog("mig33 Community", getCurrentMode(), "Tamsin...");
            connection.sendStatusText((byte)5, null);
            return;
          }
          openChat(communityUrl, null, 48);
          repaint();
          return;
        }
        if ((label.compareTo("Add Group") == 0) || (label.compareTo("Rename Group") == 0))
        {
          // Add Group and Rename Group share one text box. pendingState 0 or 10 tells the later
          // Continue which request to send.
          if (label.compareTo("Add Group") == 0) pendingState = 0;
          else if (label.compareTo("Rename Group") == 0) {
            pendingState = 10;
            selectedGroup = Roster.getEntry(Roster.getSelectedIndex());
          }
          setCurrentMode(0);
          openTextBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, pendingState);
          return;
        }
        if (label.compareTo("Send SMS") == 0) {
          // SMS body first (step 1), then the number (step 2). The selected entry prefills the
          // number only when it is a contact.
          if (accountActivated) {
            pendingState = 1;
            selectedContact = null;
            selectedGroup = null;
            if (Roster.getEntry(Roster.getSelectedIndex()).kind == 1) selectedContact = Roster.getEntry(Roster.getSelectedIndex());
            setCurrentMode(0);
            openTextBox("SMS Message:", "", 160, 0, 1);
            return;
          }
          activationNeeded = true;
          pendingState = 23;
          blockDialog = new ScrollMenu(this, 22, "Info", getCurrentMode());
          blockDialog.setMessage("You need to activate your account first.");
          setCurrentMode(22);
          repaint();
          return;
        }
        if (label.compareTo("Settings") == 0) {
          setCurrentMode(3);
          settingsMenu.open();
          // The connection row is refreshed on each open, since the transport can change after
          // login.
          settingsMenu.replaceItem(3, -1, "Current Conn.", (byte)2, Main.connectionMode == Main.HTTP_MODE ? "HTTP" : "TCP", -1, null);
          repaint();
          return;
        }
        if (label.compareTo("Move to Group") == 0) {
          selectedContact = Roster.getEntry(Roster.getSelectedIndex());
          // The group picker returns to the contact menu. Finish then moves the contact with the
          // chosen group id.
          showContactGroupMenu("Add to Group", getCurrentMode());
          setCurrentMode(8);
          repaint();
          return;
        }
        if (label.compareTo("Set Presence") == 0) {
          currentMenu = new ScrollMenu(this, 9, "Presence", 0);
          // Item ids 1, 4, 3 and 99 are the presence codes sent in mode 9.
          currentMenu.addItem(8, "Online", (byte)1, null, 1);
          currentMenu.addItem(9, "Away", (byte)1, null, 4);
          currentMenu.addItem(10, "Busy", (byte)1, null, 3);
          currentMenu.addItem(11, "Appear Offline", (byte)1, null, 99);
          setCurrentMode(9);
          repaint();
          return;
        }
        if (label.compareTo("Other IM") == 0) {
          showImMenu();
          repaint();
          return;
        }
        if (label.compareTo("Save Password") == 0) {
          // Toggles the stored flag, then reads it back to label the row, so the row shows what
          // was actually saved.
          saveSetting(1, getSetting(1) == 1 ? 0 : 1);
          settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, getSetting(1) == 1 ? "ON" : "OFF", -1, null);
          setCurrentMode(3);
          repaint();
          return;
        }
        if (label.compareTo("Sound") == 0) {
          saveSetting(2, getSetting(2) == 1 ? 0 : 1);
          settingsMenu.replaceItem(1, -1, "Sound", (byte)1, getSetting(2) == 1 ? "ON" : "OFF", -1, null);
          setCurrentMode(3);
          repaint();
          return;
        }
        if (label.compareTo("Emoticons") == 0) {
          // The in-memory flag and setting 11 change together, so drawing and the stored value
          // agree.
          emoticonsEnabled = emoticonsEnabled == 1 ? 0 : 1;
          saveSetting(11, emoticonsEnabled);
          settingsMenu.replaceItem(4, -1, "Emoticons", (byte)1, emoticonsEnabled == 1 ? "ON" : "OFF", -1, null);
          setCurrentMode(3);
          repaint();
          return;
        }
        if (label.compareTo("Clear Cache") == 0) {
          showInfoDialog("Clear Cache", getCurrentMode(), "portal.example");
          // The pruning runs on the background thread. notify wakes run, which dismisses this
          // dialog and reopens settings when done.
          clearCachePending = true;
          synchronized (this) { try { notify(); } catch (Exception e) { } }
          repaint();
          return;
        }
        if (label.compareTo("My Account") == 0) {
          // Account, profile, scrapbook and community pages follow one pattern: request the URL
          // with a status code when it is unknown, otherwise open it.
          if (accountUrl == null) {
            showInfoDialog("My Account", getCurrentMode(), "Tamsin...");
            connection.sendStatusText((byte)4, null);
            return;
          }
          openChat(accountUrl, null, 48);
          repaint();
          return;
        }
        if (label.compareTo("My Profile") == 0) {
          if (profileUrl == null) {
            showInfoDialog("My Profile", getCurrentMode(), "Tamsin...");
            connection.sendStatusText((byte)3, null);
            return;
          }
          openChat(profileUrl, null, 48);
          repaint();
          return;
        }
        if (label.compareTo("Remove IM") == 0) {
          pendingState = 30;
          // The confirm box returns to the sign-in menu (24). pendingState 30 makes Continue blank
          // the stored login for that IM.
          blockDialog = new ScrollMenu(this, 22, "Remove IM", 24);
          blockDialog.setMessage(new StringBuffer("Removing ").append(getImName()).append(" IM will remove all ").append(getImName()).append(" contacts as well as your login details for that messenger.").toString());
          setCurrentMode(22);
          repaint();
          return;
        }
        if (label.compareTo("Blocked Users") == 0) {
          showInfoDialog("Blocked Users", getCurrentMode(), "Tamsin...");
          // The blocked list is requested; its reply fills mode 34, where Unblock acts on the
          // highlighted name.
          connection.sendBooleanSetting2();
          return;
        }
        if ((label.compareTo("Camera Settings") == 0) || (label.compareTo("Camera Retest") == 0))
        {
          // Retest clears the calibration flag, so the check below always starts a new
          // calibration.
          if (label.compareTo("Camera Retest") == 0) {
            saveSetting(9, 0);
          }
          cameraStep = 1;
          // With no calibration stored, run tests the 8 resolutions one per pass with a progress
          // box. The progress starts at cameraStep 1, shown as 10 percent.
          if (getSetting(9) == 0) {
            capturing = true;
            currentMenu = new ScrollMenu(this, 40, "Camera Settings", 3);
            currentMenu.setMessage(new StringBuffer("SABAR....").append(cameraStep * 10).append("%").toString());
            setCurrentMode(40);
            synchronized (this) {
              try { notify(); } catch (Exception e) { }
            }
            return;
          }
          showCameraMenu();
          repaint();
          return;
        }
      }
      return;
    }
    if (command == writeCommand) {
      // Opens a message box with step 7. Insert Username is offered only in room and group chats,
      // and Send becomes what FIRE triggers.
      pendingState = 7;
      setCurrentMode(0);
      textBox = new TextBox("", "", 320, 0);
      textBox.addCommand(sendCommand);
      textBox.addCommand(backCommand);
      textBox.addCommand(insertEmoticonCommand);
      if ((contactList.getItem(contactList.getSelectedIndex()).getRoomType() == 2) || (contactList.getItem(contactList.getSelectedIndex()).getRoomType() == 3))
      {
        textBox.addCommand(insertUsernameCommand);
      }
      textBox.setCommandListener(this);
      textBox.setTitle("Write Message:");
      display.setCurrent(textBox);
      lastCommand = sendCommand;
      return;
    }
    if (command == backToMenuCommand) {
      // While a select list is open, Back only closes it. Otherwise the previous URL is popped and
      // reopened.
      if (cancelRequested) {
        cancelRequested = false;
        return;
      }
      String previous;
      if ((previous = HtmlRenderer.popHistory()) != null) openChat(previous, null, 48);
      return;
    }
    if ((command != continueCommand) && (command != sendCommand)) {
      // Finish confirms a group choice. The target group id is the highlighted row of the group
      // picker, and the request depends on the screen.
      if (command == finishCommand) {
        if (screenState == 3) {
          if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) {
            showInfoDialog("Add Contact", 8, "portal.example");
            connection.sendProfileData(textBox.getString(), messageText, null, null, null, null, null, groupMenu.getItemId(groupMenu.getSelectedIndex()), false);
          }
        } else if (screenState == 10) {
          showInfoDialog("Move to Group", 8, "portal.example");
          connection.sendMoveContact(selectedContact.contactId, groupMenu.getItemId(groupMenu.getSelectedIndex()));
        } else if (screenState == 4) {
          showInfoDialog("Add Contact", 0, "portal.example");
          connection.sendProfileData(null, null, messageText, null, null, null, null, groupMenu.getItemId(groupMenu.getSelectedIndex()), activationNeeded);
        } else if (screenState == 8) {
          String[] request = (String[])pendingRequests.firstElement();
          showInfoDialog("Accept Contact", 0, "portal.example");
          connection.sendVisibility(request[0], activationNeeded, allowShareMobile, groupMenu.getItemId(groupMenu.getSelectedIndex()));
        }
      } else if (command == editCommand) {
        // Edit opens a text box for the focused field, or toggles an option row in place.
        pendingState = 50;
        switch (screenState) {
        case 4:
        case 9:
        case 15:
        case 22:
        case 30:
          if ((currentForm.getItemType(currentForm.getSelectedIndex()) != FormScreen.TYPE_INPUT) && (currentForm.getItemType(currentForm.getSelectedIndex()) != FormScreen.TYPE_IMAGE) && (currentForm.getItemType(currentForm.getSelectedIndex()) != FormScreen.TYPE_PASSWORD))
          {
            if (currentForm.getItemType(currentForm.getSelectedIndex()) == FormScreen.TYPE_OPTION_ITEM) {
              currentForm.setItemChecked(currentForm.getSelectedIndex(), !currentForm.isItemChecked(currentForm.getSelectedIndex()));
              repaint();
              return;
            }
            break;
          }
          // The step tells the later Continue which form to update. Mobile fields use constraint 3
          // (PHONENUMBER), and Password uses 65536 (PASSWORD) except on registration screen 30.
          if (screenState == 9) pendingState = 11;
          else if (screenState == 15) pendingState = 9;
          else if (screenState == 22) pendingState = 25;
          openTextBox(currentForm.getItemLabel(currentForm.getSelectedIndex()), currentForm.getItemValue(currentForm.getSelectedIndex()) != null ? currentForm.getItemValue(currentForm.getSelectedIndex()) : "", 320,
              currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number") ? 3
              : currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Password") && screenState != 30 ? 65536 : 0, pendingState);
          return;
        case 8:
          alertForm.setItemChecked(alertForm.getSelectedIndex(), !alertForm.isItemChecked(alertForm.getSelectedIndex()));
          repaint();
          return;
        default:
        {
          // The other form screens use step 27, with phone-number input for numbers and 2
          // (NUMERIC) for Port on the manual connection form.
          pendingState = 27;
          int constraints = 0;
          if (screenState == 23) {
            if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) {
              constraints = 3;
            }
          } else if (screenState == 17) {
            if (currentForm.getItemType(currentForm.getSelectedIndex()) == FormScreen.TYPE_OPTION_ITEM) {
              currentForm.setItemChecked(currentForm.getSelectedIndex(), !currentForm.isItemChecked(currentForm.getSelectedIndex()));
              repaint();
              return;
            }
            pendingState = 6;
            constraints = 3;
          } else if (screenState == 40) {
            pendingState = 15;
            constraints = 3;
          } else if (screenState == 14) {
            pendingState = 24;
            constraints = 3;
          } else if ((screenState == 13) && (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Port"))) {
            constraints = 2;
          }
          openTextBox(currentForm.getItemLabel(currentForm.getSelectedIndex()), currentForm.getItemValue(currentForm.getSelectedIndex()) != null ? currentForm.getItemValue(currentForm.getSelectedIndex()) : "", 320, constraints, pendingState);
          return;
        }
        }
      } else if (command == exitCommand) {
        // On the login, connection and first-run screens Exit quits at once. Elsewhere it logs out
        // first.
        if ((screenState != 15) && (screenState != 42) && (screenState != 49)) {
          showInfoDialog("Logout", 0, "Logging Out...");
          connection.sendEmpty((short)300);
          return;
        }
        midlet.quit();
      }
      return;
    }

    // Continue on an overlay carries out the action stored in pendingState.
    if (currentMode > 0) {
      switch (pendingState) {
      case 12:
      case 16:
        setCurrentMode(0);
        if (pendingState == 12) screenState = 15;
        break;
      case 14:
        // The announcement is cleared so the next login pass does not show it again.
        announcement = null;
        setCurrentMode(0);
        pendingState = 0;
        advanceLogin(3);
        break;
      case 15:
        // Requests a new authentication code for the number typed in the text box.
        if (hasInputText()) {
          trimTrailingNewline();
          showInfoDialog("Resend Code", 0, "Requesting Authentication Code...");
          connection.sendCommand((short)205, textBox.getString());
        }
        return;
      case 18:
        // Continue after activation resumes login unless the notice came from a menu action
        // (activationNeeded), which returns to the roster instead.
        if (!activationNeeded) {
          advanceLogin(1);
          break;
        }
        activationNeeded = false;
        screenState = 10;
        setCurrentMode(0);
        break;
      case 19:
        setCurrentMode(3);
        break;
      case 20:
        advanceLogin(1);
        break;
      case 21:
        // Deletes the contact or group chosen before the confirm box.
        showInfoDialog("Delete Contact", 0, "portal.example");
        connection.sendIdCommand((short)406, selectedContact.contactId);
        return;
      case 22:
        showInfoDialog("Delete Group", 0, "portal.example");
        connection.sendIdCommand((short)409, selectedGroup.groupId);
        return;
      case 23:
        screenState = 41;
        setCurrentMode(0);
        break;
      case 28:
        // 28 dials through directly. 29 asks the server to call back from messageText to
        // callbackNumber.
        setCurrentMode(0);
        callThrough(messageText);
        break;
      case 29:
        showInfoDialog("Make Call", 0, "Request Call Back...");
        connection.sendChatText(messageText, callbackNumber, 0, 1);
        break;
      case 30:
        // Removing an IM appends blank login attributes for that IM to the account packet and
        // sends it.
        loginStage = 3;
        if (accountPacket == null) accountPacket = new Packet((short)906);
        if (selectedIm == 85) {
          showInfoDialog("Remove IM", getCurrentMode(), "Remove MSN...");
          accountPacket.addRecord(new Attribute((short)15, ""));
          accountPacket.addRecord(new Attribute((short)16, ""));
        } else if (selectedIm == 86) {
          showInfoDialog("Remove IM", getCurrentMode(), "Remove YAHOO...");
          accountPacket.addRecord(new Attribute((short)18, ""));
          accountPacket.addRecord(new Attribute((short)19, ""));
        } else if (selectedIm == 88) {
          showInfoDialog("Remove IM", getCurrentMode(), "Remove AIM...");
          accountPacket.addRecord(new Attribute((short)21, ""));
          accountPacket.addRecord(new Attribute((short)22, ""));
        } else if (selectedIm == 87) {
          showInfoDialog("Remove IM", getCurrentMode(), "Remove GTalk...");
          accountPacket.addRecord(new Attribute((short)24, ""));
          accountPacket.addRecord(new Attribute((short)25, ""));
        }
        connection.sendProfileUpdate();
        break;
      case 35:
        // Blocks the open conversation's user. The status box returns to the conversation menu.
        showInfoDialog("Block User", 29, "portal.example");
        connection.sendBooleanSetting(contactList.getItem(contactList.getSelectedIndex()).getUsername(), true);
        break;
      case 38:
        // The typed name is checked against the list from row 2 on, lowercased. A chat opens only
        // when the name is already listed there.
        if (hasInputText() && (currentMenu != null)) {
          boolean found = false;
          for (int i = 2; i < currentMenu.getItemCount(); i++) {
            if (textBox.getString().toLowerCase().equals(currentMenu.getItemLabel(i))) {
              found = true;
              break;
            }
          }
          if (found) {
            newContact = new TagData(textBox.getString().toLowerCase(), 1, 1, 0);
            newContact.setField(57, textBox.getString().toLowerCase());
            contactList.upsertContact(newContact, 1, 1);
            display.setCurrent(this);
          }
        }
        break;
      case 43:
        // The announcement dialog returns to the mode that was open before it.
        setCurrentMode(announceDialog.getReturnMode());
        break;
      case 46:
        setCurrentMode(0);
        commandAction(continueCommand, this);
        break;
      default:
        break;
      }
      repaint();
      return;
    }

    // Continue in a text box finishes the step named by pendingState, then usually returns to the
    // canvas.
    if (display.getCurrent() == textBox) {
      switch (pendingState) {
      case 0:
      case 8:
      case 10:
        // Group creation, group rename and mail share this case. Empty text sends nothing and
        // keeps the box open.
        if (hasInputText()) {
          if (pendingState == 0) {
            showInfoDialog("Add Group", 0, "portal.example");
            connection.sendSingleTag(textBox.getString());
            return;
          }
          if (pendingState == 10) {
            showInfoDialog("Update", 0, "portal.example");
            connection.sendKeyedInt(textBox.getString(), selectedGroup.groupId);
            return;
          }
          if (pendingState == 8) {
            showInfoDialog("Send Mail", 0, "portal.example");
            connection.sendMessage((short)9, selectedContact.username, selectedContact.contactId, textBox.getString(), null, (short)1);
          }
        }
        return;
      case 1:
        // The SMS body is kept in messageText while the number is asked for. Step 2 then sends
        // both.
        messageText = textBox.getString();
        openTextBox("Mobile Number", (selectedContact != null) && (selectedContact.mobileNumber != null) ? selectedContact.mobileNumber : "", 320, 3, 2);
        return;
      case 2:
        if (hasInputText()) {
          trimTrailingNewline();
          showInfoDialog("SMS", 0, "Sending SMS...");
          connection.sendMessage((short)2, textBox.getString(), -1, messageText, null, (short)1);
        }
        return;
      case 4:
        // Adding by mobile number: number, then display name, then group.
        if (hasInputText()) {
          trimTrailingNewline();
          messageText = textBox.getString();
          openTextBox("Display Name", "", 320, 0, 5);
        }
        return;
      case 5:
        if ((textBox.getString() != null) && (!textBox.getString().trim().equals("")))
        {
          // With more than one group the picker opens and Finish sends the request. With exactly
          // one, the request is sent at once with row 0's group id.
          if (showContactGroupMenu("Add to Group", getCurrentMode()) > 1) {
            setCurrentMode(8);
            break;
          }
          showInfoDialog("Add Contact", 0, "portal.example");
          connection.sendProfileData(textBox.getString(), messageText, null, null, null, null, null, groupMenu.getItemId(0), false);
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
        // Form fields take the typed text. Username is lowercased and other fields lose a trailing
        // NUL in number boxes.
        if (textBox.getTitle().equals("Username")) {
          currentForm.setItemValue(currentForm.getSelectedIndex(), textBox.getString().toLowerCase());
          break;
        }
        trimTrailingNewline();
        currentForm.setItemValue(currentForm.getSelectedIndex(), textBox.getString());
        break;
      case 7:
      {
        String message;
        // Blank messages are ignored. Text starting with "/" is sent but not shown locally; other
        // text is shown before sending.
        if ((message = textBox.getString().trim()).length() > 0)
        {
          synchronized (contactList) {
            activeUser = contactList.getItem(contactList.getSelectedIndex());
            if (!message.startsWith("/")) activeUser.addMessage(0, PacketSender.signInCredentials[0], message, IconGrid.findMatches(message), (short)1, -1, -1);

            // Routing: a room id sends to the room, a contact id sends to the contact's handle,
            // and otherwise the message goes to the bare user name.
            if (activeUser.getRoomId() != null) connection.sendMessageAlt((short)activeUser.getImType(), activeUser.getRoomId(), message, activeUser.getRoomType(), null, (short)1);
            else if (activeUser.getContactId() != -1) connection.sendMessage((short)activeUser.getImType(), activeUser.getHandle(), activeUser.getContactId(), message, null, (short)1);
            else if (activeUser.getUsername() != null) connection.sendMessage((short)activeUser.getImType(), activeUser.getUsername(), -1, message, null, (short)1);
          }
          screenState = 6;
          break;
        }
        return;
      }
      case 13:
        // Sends the typed activation code with 204.
        if (hasInputText()) {
          showInfoDialog("Authenticate Account", 0, "portal.example");
          connection.sendCommand((short)204, textBox.getString());
        }
        break;
      case 31:
        if (hasInputText()) {
          showInfoDialog("Add Contact", 0, "portal.example");
          // Adds an external IM contact, placing the name in the field slot for the IM picked on
          // the form.
          if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("MSN")) {
            connection.sendProfileData(null, null, null, null, textBox.getString().trim(), null, null, -1, false);
            return;
          }
          if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Yahoo!")) {
            connection.sendProfileData(null, null, null, null, null, textBox.getString().trim(), null, -1, false);
            return;
          }
          if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
            connection.sendProfileData(null, null, null, null, null, null, textBox.getString().trim(), -1, false);
            return;
          }
          if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("AIM")) {
            connection.sendProfileData(null, null, null, textBox.getString().trim(), null, null, null, -1, false);
          }
        }
        return;
      case 47:
        // Text typed for a page input goes back to the browser.
        browser.setInputText(textBox.getString());
        break;
      case 50:
        // User name fields are stored lowercased, other fields as typed.
        if ((!currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("mig33 Username"))
            && (!currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Recipient username"))) {
          currentForm.setItemValue(currentForm.getSelectedIndex(), textBox.getString());
          break;
        }
        currentForm.setItemValue(currentForm.getSelectedIndex(), textBox.getString().toLowerCase());
        break;
      default:
        break;
      }
      display.setCurrent(this);
      repaint();
      return;
    }

    // Continue on a form acts on the focused row, then validates and sends.
    switch (screenState) {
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
      // A fresh error box is prepared in advance. The checks below only set its text and show it
      // on failure.
      errorDialog = new ScrollMenu(this, 21, "Error", 0);
      // Help rows ask the server for the help text of that form with codes 34 or 4 (calls), 5, 2
      // and 1.
      if (currentForm.getItemLabel(currentForm.getSelectedIndex()).compareTo("Help?") == 0) {
        if (screenState == 17) {
          showInfoDialog("Make Call", 0, "Tamsin...");
          if (callThroughAvailable) connection.sendCode(34);
          else connection.sendCode(4);
        }
        else if (screenState == 30) {
          showInfoDialog("Registration", 0, "Tamsin...");
          connection.sendCode(5);
        }
        else if (screenState == 11) {
          showInfoDialog("Create Room", 0, "Tamsin...");
          connection.sendCode(2);
        } else if (screenState == 34) {
          showInfoDialog("Search Room", 0, "Tamsin...");
          connection.sendCode(1);
        }
      }
      else if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("mig33")) {
        screenState = 4;
      }
      else {
        // Buttons that lead to text entry or another screen are handled before validation.
        if ((currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) && (currentForm.getItemType(currentForm.getSelectedIndex()) == FormScreen.TYPE_BUTTON)) {
          openTextBox("Mobile Number", "", 320, 3, 4);
          return;
        }
        if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("MSN")) {
          openTextBox("MSN Username", "", 320, 0, 31);
          return;
        }
        if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("AIM")) {
          openTextBox("AIM Username", "", 320, 0, 31);
          return;
        }
        if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
          openTextBox("Gtalk Username", "", 320, 0, 31);
          return;
        }
        if ((currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Yahoo!")) && (screenState == 3)) {
          openTextBox("Yahoo! ID", "", 320, 0, 31);
          return;
        }
        if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Connection Type")) {
          connectionTypeForm = true;
          screenState = 42;
          repaint();
          return;
        }
        if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Enter Code")) {
          openTextBox("Enter Code", "", 320, 2, 13);
          return;
        }
        if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Resend Code")) {
          screenState = 40;
        } else if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Remind me later")) {
          if (!activationNeeded) {
            advanceLogin(2);
          } else {
            activationNeeded = false;
            screenState = 10;
          }
        } else if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Forgot Details")) {
          screenState = 14;
        } else if (!currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Register")) {
          formValid = true;
          shareMobile = false;
          usernameValue = null;
          passwordValue = null;
          mobileValue = null;
          destinationValue = null;
          originValue = null;
          roomNameValue = null;
          mig33UsernameValue = null;
          displayNameValue = null;
          msnUsername = null;
          aimUsername = null;
          yahooId = null;
          gtalkUsername = null;
          serverValue = null;
          portValue = null;
          currentFieldName = null;
          currentFieldValue = null;
          fieldHasValue = false;
          String securityCode = null;
          for (int i = 0; i < currentForm.getItemCount(); i++) {
            currentFieldName = currentForm.getItemLabel(i);
            fieldHasValue = ((currentFieldValue = currentForm.getItemValue(i)) != null) && (currentFieldValue.length() > 0);

            // Rows that are not text entries are either password fields or option checkboxes.
            if ((currentForm.getItemType(i) != FormScreen.TYPE_INPUT) && (currentForm.getItemType(i) != FormScreen.TYPE_IMAGE) && (currentForm.getItemType(i) != FormScreen.TYPE_BROWSE)) {
              if (currentForm.getItemType(i) == FormScreen.TYPE_PASSWORD) {
                if (currentFieldName.equals("Password")) {
                  if (!fieldHasValue) {
                    formValid = false;
                    errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                    break;
                  }
                  passwordValue = currentFieldValue;
                  if (screenState == 15) passwordValue = currentFieldValue.toString();
                }
              } else if (currentForm.getItemType(i) == FormScreen.TYPE_OPTION_ITEM) {
                // Option rows are told apart by their value. TC must be checked; the others store
                // their state right away, even if validation fails later.
                if (currentForm.getItemValue(i).equals("TC")) {
                  if (!currentForm.isItemChecked(i)) {
                    formValid = false;
                    errorDialog.updateMessage("You must agree to the terms and conditions.");
                    break;
                  }
                } else if (currentForm.getItemValue(i).equals("Share Mobile")) {
                  shareMobile = currentForm.isItemChecked(i);
                } else if (currentForm.getItemValue(i).equals("Save Password")) {
                  saveSetting(1, currentForm.isItemChecked(i) ? 1 : 0);
                  settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, getSetting(1) == 1 ? "ON" : "OFF", -1, null);
                } else if (currentForm.getItemValue(i).equals("Sign in as Invisible")) {
                  saveSetting(13, currentForm.isItemChecked(i) ? 1 : 0);
                } else if (currentForm.getItemValue(i).equals("Call-through")) {
                  // Call-through stores 2 when checked and 1 when not, matching the default 2 in
                  // getSetting.
                  saveSetting(15, currentForm.isItemChecked(i) ? 2 : 1);
                } else {
                  int setting;
                  // Remaining checkboxes are IM toggles by label. Anything else is treated as Show
                  // offline contacts and stored as setting 6.
                  if (currentForm.getItemLabel(i).equals("MSN")) setting = 4;
                  else if (currentForm.getItemLabel(i).equals("Yahoo!")) setting = 5;
                  else if (currentForm.getItemLabel(i).equals("AIM")) setting = 7;
                  else if (currentForm.getItemLabel(i).equals("Google Talk")) setting = 3;
                  else setting = 6;
                  saveSetting(setting, currentForm.isItemChecked(i) ? 1 : 0);
                  if (currentForm.getItemLabel(i).equals("Show offline contacts"))
                    showOffline = currentForm.isItemChecked(i);
                }
              }
            } else if ((currentFieldName.equals("Username")) || (currentFieldName.equals("Recipient username"))) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              usernameValue = currentForm.getItemValue(i);
              // On the login screen the user name is also kept as the value sent to sign in.
              if (screenState == 15) mig33UsernameValue = currentFieldValue;
            } else if ((currentFieldName.equals("Display Name")) || (currentFieldName.equals("Your name"))) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              displayNameValue = currentFieldValue;
            } else if (currentFieldName.equals("mig33 Username")) {
              // The user name and mobile number are optional only on the details screen 9.
              if (fieldHasValue) {
                mig33UsernameValue = currentFieldValue;
              } else if (screenState != 9) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
            } else if (currentFieldName.equals("MSN Username")) {
              if (fieldHasValue) msnUsername = currentFieldValue;
            } else if (currentFieldName.equals("AIM Username")) {
              if (fieldHasValue) aimUsername = currentFieldValue;
            } else if (currentFieldName.equals("Gtalk Username")) {
              if (fieldHasValue) gtalkUsername = currentFieldValue;
            } else if (currentFieldName.equals("Yahoo! ID")) {
              if (fieldHasValue) yahooId = currentFieldValue;
            } else if (currentFieldName.equals("Password")) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              passwordValue = currentFieldValue;
            } else if (currentFieldName.equals("Enter Security Code")) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              securityCode = currentFieldValue;
            } else if (currentFieldName.equals("Mobile Number")) {
              if (fieldHasValue) {
                mobileValue = currentFieldValue;
              } else if (screenState != 9) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
            } else if (currentFieldName.equals("Destination Number")) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              destinationValue = currentFieldValue;
            } else if (currentFieldName.equals("Origin Number")) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              originValue = currentFieldValue;
            } else if ((currentFieldName.equals("Room Name")) || (currentFieldName.equals("New room name"))) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              roomNameValue = currentFieldValue;
            } else if (currentFieldName.equals("Server")) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              serverValue = currentFieldValue;
            } else if (currentFieldName.equals("Port")) {
              if (!fieldHasValue) {
                formValid = false;
                errorDialog.updateMessage(new StringBuffer(currentFieldName).append(" is required.").toString());
                break;
              }
              portValue = currentFieldValue;
            }
          }
          // The collected values are sent with the request for this screen.
          if (formValid) {
            switch (screenState) {
            case 4:
              messageText = mig33UsernameValue;
              // activationNeeded carries the Share Mobile choice to the Finish step when the group
              // picker opens.
              activationNeeded = shareMobile;
              if (showContactGroupMenu("Add to Group", getCurrentMode()) > 1) {
                setCurrentMode(8);
                repaint();
                break;
              }
              showInfoDialog("Add Contact", 0, "portal.example");
              connection.sendProfileData(null, null, mig33UsernameValue, null, null, null, null, groupMenu.getItemId(0), shareMobile);
              break;
            case 9:
              showInfoDialog("Update Details", 0, "portal.example");
              connection.sendStatusData(displayNameValue, mobileValue, mig33UsernameValue, msnUsername, yahooId, aimUsername, gtalkUsername, selectedContact.contactId, selectedContact.groupId);
              break;
            case 11:
              showInfoDialog("Create Room", 0, "portal.example");
              connection.sendCommand((short)705, roomNameValue);
              break;
            case 13:
              // The manual form switches to the socket transport with the typed host and port,
              // then tests it with request 2.
              Main.connectionMode = Main.SOCKET_MODE;
              NetworkThread.gatewayHost = serverValue;
              NetworkThread.clientVersion = portValue;
              showInfoDialog("Ping", 0, "Testing Connection...");
              connection.sendEmpty((short)2);
              break;
            case 14:
              showInfoDialog("Forgot Details", 0, "Requesting Info...");
              connection.sendTextRequest(mobileValue);
              break;
            case 15:
              showInfoDialog("Login", 0, "LG KONEK...");
              connection.sendSignIn(mig33UsernameValue, passwordValue);
              break;
            case 17:
              showInfoDialog("Make Call", 0, "Tamsin...");
              // Call now saves both numbers to the recent lists and uses the stored call-through
              // mode when available. Compare Rates sends mode 0.
              if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Call now")) {
                saveStringList("Destination Number", destinationValue, recentDestinations);
                saveStringList("Origin Number", originValue, recentOrigins);
                connection.sendChatText(originValue, destinationValue, 1, callThroughAvailable ? getSetting(15) : 1);
                break;
              }
              if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Compare Rates")) {
                connection.sendChatText(originValue, destinationValue, 1, 0);
              }
              break;
            case 22:
              // Each IM saves its user name and password, plus a zero byte, in its own record trio
              // before the packet is sent.
              if (accountPacket == null) accountPacket = new Packet((short)906);
              if (selectedIm == 85) {
                showInfoDialog("MSN Setup", getCurrentMode(), "portal.example");
                accountPacket.addRecord(new Attribute((short)15, usernameValue));
                accountPacket.addRecord(new Attribute((short)16, passwordValue));
                accountPacket.addRecord(new Attribute((short)17, (byte)0));
              } else if (selectedIm == 86) {
                showInfoDialog("Yahoo! Setup", getCurrentMode(), "portal.example");
                accountPacket.addRecord(new Attribute((short)18, usernameValue));
                accountPacket.addRecord(new Attribute((short)19, passwordValue));
                accountPacket.addRecord(new Attribute((short)20, (byte)0));
              } else if (selectedIm == 87) {
                showInfoDialog("Gtalk Setup", getCurrentMode(), "portal.example");
                accountPacket.addRecord(new Attribute((short)24, usernameValue));
                accountPacket.addRecord(new Attribute((short)25, passwordValue));
                accountPacket.addRecord(new Attribute((short)26, (byte)0));
              } else if (selectedIm == 88) {
                showInfoDialog("AIM Setup", getCurrentMode(), "portal.example");
                accountPacket.addRecord(new Attribute((short)21, usernameValue));
                accountPacket.addRecord(new Attribute((short)22, passwordValue));
                accountPacket.addRecord(new Attribute((short)23, (byte)0));
              }
              connection.sendProfileUpdate();
              break;
            case 23:
              showInfoDialog("Invite Friend", 0, "portal.example");
              connection.sendInvite(mobileValue, displayNameValue);
              break;
            case 30:
              showInfoDialog("Registration", 0, "Registering User...");
              // The registration request includes a value from the resources packet that the
              // registration screen waits for.
              connection.sendRegister(usernameValue, passwordValue, mobileValue, FormScreen.resources.getRecordString((short)2), securityCode);
              break;
            case 34:
              currentMenu = null;
              // The search text is kept so paging with ids 4 and 5 repeats the same search.
              roomSearch = roomNameValue;
              showInfoDialog("Search Room", 0, "Tamsin...");
              connection.sendChatRequest(roomNameValue, -1, null);
              break;
            case 40:
              showInfoDialog("Resend Code", 0, "portal.example");
              connection.sendCommand((short)205, mobileValue);
              break;
            default:
              break;
            }
          } else {
            // A failed check shows the error box, whose text was set in the loop.
            setCurrentMode(21);
          }
        } else {
          // Register asks for device details. Screen 30 then waits for FormScreen.resources before
          // drawing its form.
          showInfoDialog("Registration", 0, "");
          connection.sendDeviceInfo();
        }
      }
      repaint();
      return;
    case 8:
      // Allow reuses activationNeeded for the Add to Contact List choice and allowShareMobile for
      // sharing. Both start true and are cleared by unchecked boxes.
      if (alertForm.getItemLabel(alertForm.getSelectedIndex()).equals("Allow")) {
        activationNeeded = true;
        allowShareMobile = true;
        for (int i = 0; i < alertForm.getItemCount(); i++) {
          if (alertForm.getItemType(i) == FormScreen.TYPE_OPTION_ITEM) {
            if (alertForm.getItemValue(i).equals("Add to Contact List")) {
              if (!alertForm.isItemChecked(i)) activationNeeded = false;
            } else if ((alertForm.getItemValue(i).equals("Share Mobile")) && (!alertForm.isItemChecked(i))) {
              allowShareMobile = false;
            }
          }
        }
        if (showContactGroupMenu("Add to Group", getCurrentMode()) > 1) {
          setCurrentMode(8);
          display.setCurrent(this);
          repaint();
          return;
        }
        showInfoDialog("Accept Contact", 0, "portal.example");
        synchronized (pendingRequests) {
          // The reply is sent for the first queued request, under the queue's lock.
          requestReply = (String[])pendingRequests.firstElement();
          connection.sendVisibility(requestReply[0], activationNeeded, allowShareMobile, groupMenu.getItemId(0));
        }
        return;
      }
      if (alertForm.getItemLabel(alertForm.getSelectedIndex()).equals("Reject")) {
        showInfoDialog("Contact Request", 0, "portal.example");
        synchronized (pendingRequests) {
          String[] request = (String[])pendingRequests.firstElement();
          // Rejects the first queued request with 414.
          connection.sendCommand((short)414, request[0]);
        }
        return;
      }
      if (alertForm.getItemLabel(alertForm.getSelectedIndex()).equals("View User")) {
        synchronized (pendingRequests) {
          openChat(((String[])pendingRequests.firstElement())[1], null, 48);
        }
        repaint();
        return;
      }
      if (alertForm.getItemLabel(alertForm.getSelectedIndex()).equals("Skip")) {
        // Skip drops only the first request, and the next paint shows the following one. Skip All
        // empties the queue.
        synchronized (pendingRequests) {
          pendingRequests.removeElementAt(0);
        }
        screenState = 10;
        setCurrentMode(0);
        repaint();
        return;
      }
      if (alertForm.getItemLabel(alertForm.getSelectedIndex()).equals("Skip All")) {
        synchronized (pendingRequests) {
          pendingRequests.removeAllElements();
        }
        screenState = 10;
        setCurrentMode(0);
        repaint();
        return;
      }
      return;
    case 42:
      // Manual opens the host and port form. HTTP is stored as setting 10; the socket choice is
      // used here without being stored.
      if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Manual")) {
        screenState = 13;
        repaint();
        return;
      }
      if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("HTTP")) {
        Main.connectionMode = Main.HTTP_MODE;
        saveSetting(10, Main.connectionMode);
      } else {
        Main.connectionMode = Main.SOCKET_MODE;
      }
      showInfoDialog("Connection", 0, "LG KONEK...");
      connection.sendEmpty((short)2);
      return;
    case 43:
      // Login opens the login form. Registration first fetches the device details the registration
      // form needs.
      if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Login")) {
        screenState = 15;
      } else if (currentForm.getItemLabel(currentForm.getSelectedIndex()).equals("Registration")) {
        screenState = 30;
        showInfoDialog("Registration", 0, "");
        connection.sendDeviceInfo();
      }
      repaint();
      return;
    case 44:
    case 46:
    case 48:
      // Activates the focused page element. Its reply code decides the action: 0 or 1 open a link
      // with post data, 2 sends a photo link, 4 hands the URL to the platform, and other codes
      // open upload choices.
      if ((photoReply = browser.activateFocused()) != null) {
        if (photoReply[0].equals("2")) {
          synchronized (contactList) {
            activeUser = contactList.getItem(contactList.getSelectedIndex());
            activeUser.addMessage(0, PacketSender.signInCredentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
            // Photo links go to the contact, the room, or the bare handle, with message type 5.
            if (activeUser.getContactId() != -1)
              connection.sendMessage((short)activeUser.getImType(), activeUser.getHandle(), activeUser.getContactId(), photoReply[1], null, (short)5);
            else if (activeUser.getRoomId() != null)
              connection.sendMessageAlt((short)activeUser.getImType(), activeUser.getRoomId(), photoReply[1], activeUser.getRoomType(), null, (short)5);
            else if ((activeUser.getContactId() == -1) && (activeUser.getRoomId() == null))
              connection.sendMessage((short)activeUser.getImType(), activeUser.getHandle(), activeUser.getContactId(), photoReply[1], null, (short)5);
          }
          screenState = 6;
        }
        else if ((!photoReply[0].equals("0")) && (!photoReply[0].equals("1")))
        {
          if (photoReply[0].equals("4")) {
            try {
              // The app quits after handing the URL to the platform browser. An exception shows an
              // error instead.
              midlet.platformRequest(photoReply[1]);
              midlet.quit();
            }
            catch (Exception e) {
              showMessage(new StringBuffer("Unable to invoke native browser: ").append(e.getMessage()).toString(), pendingState, "Error", 0, screenState, 21);
            }
          } else {
            currentMenu = new ScrollMenu(this, 28, "Upload Photos", getCurrentMode());
            // pendingState 26 marks the photo as an upload rather than a chat message.
            pendingState = 26;
            currentMenu.addItem(-1, "From Camera", Utils.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
            currentMenu.addItem(-1, "From Storage", Utils.isFileConnectionSupported() ? (byte)1 : (byte)2, null, -1);
            setCurrentMode(28);
          }
        } else {
          openChat(photoReply[1], photoReply[2], 48);
        }
      }
      repaint();
      return;
    case 45:
    case 47:
      // In browsing mode Continue selects the highlighted file entry instead of sending.
      if ((screenState == 47) && (fileBrowser.mode == 0)) {
        fileBrowser.select();
        return;
      }
      // Sends the captured or chosen image into the open conversation with type 2. The local echo
      // is the in-progress text.
      if (pendingState == -1) {
        synchronized (contactList) {
          activeUser = contactList.getItem(contactList.getSelectedIndex());
          activeUser.addMessage(0, PacketSender.signInCredentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
          if (activeUser.getContactId() != -1)
            connection.sendMessage((short)activeUser.getImType(), activeUser.getHandle(), activeUser.getContactId(), "Sending Photo in progress...", screenState == 45 ? cameraCapture.photoData : fileBrowser.imageData, (short)2);
          else if (activeUser.getRoomId() != null)
            connection.sendMessageAlt((short)activeUser.getImType(), activeUser.getRoomId(), null, activeUser.getRoomType(), screenState == 45 ? cameraCapture.photoData : fileBrowser.imageData, (short)2);
          else if ((activeUser.getContactId() == -1) && (activeUser.getRoomId() == null))
            connection.sendMessage((short)activeUser.getImType(), activeUser.getHandle(), activeUser.getContactId(), "Sending Photo in progress...", screenState == 45 ? cameraCapture.photoData : fileBrowser.imageData, (short)2);
        }
        screenState = 6;
      } else if (pendingState == 26) {
        // Uploads use the type from the focused page element when a page is open, with 3 mapped to
        // 1. If nothing is focused, the upload waits.
        short uploadType = 1;
        if (browser != null) {
          String[] reply;
          if ((reply = browser.activateFocused()) == null) return;
          if ((uploadType = Short.parseShort(reply[0])) == 3) uploadType = 1;
        }
        showInfoDialog("Upload Photos", 0, "portal.example");
        connection.sendBinary((short)1, screenState == 45 ? cameraCapture.photoData : fileBrowser.imageData, uploadType);
        screenState = 48;
        pendingState = -1;
      }
      repaint();
      return;
    case 49:
      // From the first-run screen, Continue opens the connection choice form.
      currentForm = new FormScreen("mig33", 42, null);
      screenState = 42;
      repaint();
      return;
    default:
      return;
    }
  }

  /**
   * Replaces the text box with a new one that offers Continue and Back only, and records step as
   * pendingState. The next Continue or Back reads that value to decide what the text means.
   */
  public final void openTextBox(String title, String text, int maxSize, int constraints, int step) {
    textBox = new TextBox(title, text, maxSize, constraints);
    textBox.setCommandListener(this);
    textBox.removeCommand(editCommand);
    textBox.removeCommand(finishCommand);
    textBox.removeCommand(sendCommand);
    textBox.removeCommand(insertEmoticonCommand);
    textBox.removeCommand(insertUsernameCommand);
    textBox.addCommand(continueCommand);
    textBox.addCommand(backCommand);
    pendingState = step;
    display.setCurrent(textBox);
    lastCommand = continueCommand;
  }

  /**
   * Routes the keys: UP and DOWN move in the open overlay or the current screen, LEFT and RIGHT
   * switch conversations or scroll, and FIRE runs the screen's primary action. Digit keys act as
   * shortcuts on the roster, the emoticon grid and the browser.
   */
  public final void handleKeyPress(int keyCode)
  {
    switch (getGameAction(keyCode)) {
    case Canvas.UP:
      // With an overlay open, UP only moves its selection.
      if (currentMode > 0) {
        getActiveMenu().selectPrevious();
        repaint();
        return;
      }
      switch (screenState) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        alertForm.scrollUp();
        repaint();
        return;
      case 6:
        // The conversation scrolls by itself. When it reports it moved, only the content area is
        // repainted.
        if (contactList.getItem(contactList.getSelectedIndex()).scrollUp()) {
          repaint(0, contentTop, screenWidth, screenHeight - contentTop);
          return;
        }
        break;
      case 7:
        if (emoticonPicker.moveUp()) {
          repaint();
          return;
        }
        break;
      case 10:
        contactStore.moveCursorUp();
        repaint(0, contentTop, screenWidth, screenHeight - contentTop);
        return;
      case 44:
      case 48:
        if (loadState > 1) {
          browser.focusPrevious();
          repaint();
          return;
        }
        break;
      case 47:
        fileBrowser.scrollUp();
        return;
      default:
        (screenState == 8 ? alertForm : currentForm).selectPrevious();
        repaint();
        return;
      }
      break;
    case Canvas.LEFT:
      // On the roster and conversation screens LEFT and RIGHT switch conversations, with 1 meaning
      // back and 2 forward.
      if ((currentMode == 0) && ((screenState == 10) || (screenState == 6))) {
        contactList.moveSelection(1);
        return;
      }
      // LEFT closes the recent-number list without choosing.
      if (currentMode == 41) {
        currentMode = 0;
        repaint();
        return;
      }
      if ((screenState != 48) && (screenState != 44)) {
        if (screenState == 47) {
          if (fileBrowser.panLeft()) {
            repaint();
            return;
          }
          break;
        }
        if ((screenState == 7) && (emoticonPicker.moveLeft())) {
          repaint();
          return;
        }
        break;
      }
      if ((loadState > 1) && (browser.scrollLeft())) {
        repaint();
        return;
      }
      break;
    case Canvas.RIGHT:
      if ((currentMode == 0) && ((screenState == 10) || (screenState == 6))) {
        contactList.moveSelection(2);
        return;
      }
      if ((screenState != 48) && (screenState != 44)) {
        if (screenState == 47) {
          if (fileBrowser.panRight()) {
            repaint();
            return;
          }
          break;
        }
        if (screenState == 7) {
          if (emoticonPicker.moveRight()) {
            repaint();
            return;
          }
          break;
        }
        // RIGHT on a browse field opens recent numbers from the store named after the field's
        // label, or a notice when there are none.
        if (screenState == 17) {
          if ((currentMode == 0) && (currentForm.getItemType(currentForm.getSelectedIndex()) == FormScreen.TYPE_BROWSE)) {
            Vector localVector;
            if ((localVector = loadStringList(currentForm.getItemLabel(currentForm.getSelectedIndex()),
                currentForm.getItemLabel(currentForm.getSelectedIndex()) == "Destination Number" ? recentDestinations : recentOrigins)).size() > 0)
            {
              currentMenu = new ScrollMenu(this, 41, "Recent Numbers", 0);
              currentMode = 41;
              for (int i = 0; i < localVector.size(); i++) {
                currentMenu.addItem(-1, localVector.elementAt(i).toString(), (byte)1, null, -1);
              }
            } else {
              showMessage("You have no recently used numbers.", 43, "Recent Numbers", 0, screenState, 20);
            }
            repaint();
            return;
          }
        }
        break;
      }
      if ((loadState > 1) && (browser.scrollRight())) {
        repaint();
        return;
      }
      break;
    case Canvas.DOWN:
      // With an overlay open, DOWN only moves its selection.
      if (currentMode > 0) {
        getActiveMenu().selectNext();
        return;
      }
      switch (screenState) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        alertForm.scrollDown();
        repaint();
        return;
      case 6:
        if (contactList.getItem(contactList.getSelectedIndex()).scrollDown()) {
          repaint(0, contentTop, screenWidth, screenHeight - contentTop);
          return;
        }
        break;
      case 7:
        if (emoticonPicker.moveDown()) {
          repaint();
          return;
        }
        break;
      case 10:
        contactStore.moveCursorDown();
        repaint(0, contentTop, screenWidth, screenHeight - contentTop);
        return;
      case 44:
      case 48:
        if (loadState > 1) {
          browser.focusNext();
          return;
        }
        break;
      case 47:
        fileBrowser.scrollDown();
        return;
      default:
        (screenState == 8 ? alertForm : currentForm).selectNext();
        repaint();
        return;
      }
      break;
    case Canvas.FIRE:
      // FIRE on the roster opens the menu for the entry's kind, then reruns Menu and Select. The
      // result is the menu's first row, as Menu has just relabelled it.
      if ((screenState == 10) && (currentMode == 0)) {
        TagData entry;
        if ((entry = Roster.getEntry(Roster.getSelectedIndex())).kind == 3) {
          currentMode = 10;
          roomMenu.open();
        } else if (entry.kind == 4) {
          currentMode = 39;
          mailMenu.open();
        } else if (entry.kind == 1) {
          currentMode = 1;
          boolean hasAccount = (entry.username != null) || (entry.msnUsername != null) || (entry.yahooUsername != null) || (entry.aimUsername != null) || (entry.gtalkUsername != null);
          boolean chatEnabled = !(hasAccount && (entry.presence == 99));
          if (mailUrl != null) {
            if (chatEnabled) mainMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
            else if (entry.username != null) mainMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
            else mainMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
          } else {
            mainMenu.replaceItem(0, -1, "Chat", chatEnabled ? (byte)1 : (byte)2, null, -1, null);
          }
          mainMenu.open();
        } else if (entry.kind == 0) {
          currentMode = 2;
          collapseMenu.open();
        }
        commandAction(menuCommand, this);
        commandAction(selectCommand, this);
        return;
      }
      if ((screenState != 48) && (screenState != 44) && (screenState != 46)) {
        // Other non-browser screens run whatever paint last set as lastCommand.
        if (lastCommand != null) {
          commandAction(lastCommand, this);
          return;
        }
        break;
      }
      // On pages FIRE first closes an open select list, then runs an overlay's primary key. With
      // no overlay it activates the focused element through Menu and Select.
      if (cancelRequested) {
        commandAction(selectCommand, this);
        return;
      }
      if ((lastCommand != null) && (currentMode != 0)) {
        commandAction(lastCommand, this);
        return;
      }
      commandAction(menuCommand, this);
      commandAction(selectCommand, this);
      return;
    default:
      // Digit shortcuts use the key codes for '1', '3', '7' and '9'. On the roster, 3 goes to the
      // top, 9 to the end, and 1 and 7 page up and down; on the grid and pages, 9 pages up and 3
      // pages down.
      if (currentMode == 0) {
        if (screenState == 10) {
          if (keyCode == 51) { contactStore.scrollToTop(); return; }
          if (keyCode == 57) { contactStore.scrollToEnd(); return; }
          if (keyCode == 49) { contactStore.pageUp(); return; }
          if (keyCode == 55) { contactStore.pageDown(); return; }
          break;
        }
        if ((screenState != 48) && (screenState != 46) && (screenState != 44)) {
          if (screenState == 7) {
            if (keyCode == 57) {
              if (emoticonPicker.pageUp()) {
                repaint();
                return;
              }
              break;
            }
            if ((keyCode == 51) && (emoticonPicker.pageDown())) {
              repaint();
            }
          }
          break;
        }
        if (keyCode == 57) { browser.pageUp(); return; }
        if (keyCode == 51) { browser.pageDown(); return; }
      }
      break;
    }
  }

  /**
   * Maps currentMode to its menu. The fixed menus and the four dialogs have their own fields, and
   * every other mode uses currentMenu.
   */
  private ScrollMenu getActiveMenu()
  {
    switch (currentMode) {
    case 0: return null;
    case 1: return mainMenu;
    case 2: return collapseMenu;
    case 3: return settingsMenu;
    case 8: return groupMenu;
    case 10: return roomMenu;
    case 20: return announceDialog;
    case 21: return errorDialog;
    case 22: return blockDialog;
    case 23: return infoDialog;
    case 39: return mailMenu;
    default: return currentMenu;
    }
  }

  /**
   * Draws a 4-row black arrow pointing up, with its tip at (x, y), and restores the colour. Row i
   * spans x-i to x+i+1, so from x 10, y 5 the rows are 2, 4, 6 and 8 pixels wide.
   */
  public static void drawArrowUp(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x + 1 + i * 2, y);
      x--;
      y++;
    }
    g.setColor(savedColor);
  }

  /**
   * Same shape flipped: rows go upward from y-1, so the narrow tip is at the bottom.
   */
  public static void drawArrowDown(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    y--;
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x + 1 + i * 2, y);
      x--;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Vertical rows from x rightward, each growing by 2 pixels, so the tip points left.
   */
  public static void drawArrowLeft(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x, y + i * 2 + 1);
      x++;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Vertical rows from x-1 leftward, so the narrow tip is the rightmost column and the arrow
   * points right.
   */
  public static void drawArrowRight(Graphics g, int x, int y)
  {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    x--;
    for (int i = 0; i < 4; i++) {
      g.drawLine(x, y, x, y + i * 2 + 1);
      x--;
      y--;
    }
    g.setColor(savedColor);
  }

  /**
   * Adds an incoming file offer. paint shows it the next time the roster or a conversation is
   * drawn.
   */
  public final void queueMessage(Packet file) {
    synchronized (this) { pendingFiles.addElement(file); }
  }

  private void popQueuedMessage() {
    synchronized (this) { pendingFiles.removeElementAt(pendingFiles.size() - 1); }
  }

  private Packet peekQueuedMessage() {
    synchronized (pendingFiles) {
      if (pendingFiles.size() > 0) return (Packet)pendingFiles.elementAt(pendingFiles.size() - 1);
      return null;
    }
  }

  /**
   * The background loop. The first pass finishes setup; later passes run one calibration step, a
   * pending cache clear or one blink. When none is pending, it waits up to 30 seconds for notify.
   */
  public final void run() {
    while (true) {
      if (firstRun) {
        synchronized (this) {
          // Waits for the first paint to call notify, or 10 seconds, so setup runs once the canvas
          // is showing.
          try { wait(10000L); } catch (Exception localException) { }
        }

        contactStore = new Roster(this);
        contactList = new ContactList(this, contactStore);

        sendCommand = new Command("Send", Command.OK, 1);
        menuCommand = new Command("Menu", Command.OK, 1);
        selectCommand = new Command("Select", Command.OK, 1);
        editCommand = new Command("Edit", Command.OK, 1);
        continueCommand = new Command("Continue", Command.OK, 1);
        backToMenuCommand = new Command("Back", Command.BACK, 1);
        finishCommand = new Command("Finish", Command.OK, 1);
        unblockCommand = new Command("Unblock", Command.OK, 1);
        blankCommand = new Command(" ", Command.OK, 1);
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

        setCommandListener(this);
        buildMenus();

        cameraForm.addCommand(captureCommand);
        cameraForm.addCommand(closeCommand);
        cameraForm.setCommandListener(this);

        // The connection starts only after the menus and commands exist, since its replies drive
        // them.
        connection = new PacketSender(this, midlet, contactStore, contactList);
        connection.start();

        emoticonsEnabled = getSetting(11);
        // A saved sign-in goes straight to login. Otherwise screen 49 offers the first-run
        // choices.
        if (PacketSender.loadSignIn()) {
          currentForm = new FormScreen("mig33", 15, null);
          currentForm.setLoginFields(PacketSender.signInCredentials[0], getSetting(1) == 0 ? null : PacketSender.signInCredentials[1]);
          screenState = 15;
        } else {
          alertForm = new FormScreen("mig33", 49, null);
          screenState = 49;
        }
        emoticonPicker = new IconGrid(this);

        // Cleared after setup, so paint keeps drawing the splash until everything exists, and the
        // loop never runs this branch again.
        firstRun = false;

        repaint();
        continue;
      }
      if (capturing) {
        // Tests one resolution per pass and updates the progress text. After step 8, cameraStep is
        // 9 and the text shows 90 percent; the next pass stores calibration done and opens the
        // camera menu.
        if (cameraStep <= 8) {
          captureCameraSnapshot(cameraStep);
          cameraStep++;
          currentMenu.updateMessage(new StringBuffer("SABAR....").append(cameraStep * 10).append("%").toString());
        }
        else
        {
          capturing = false;
          saveSetting(9, 1);
          showCameraMenu();
        }
        repaint();
        continue;
      }
      if (clearCachePending) {
        // The clear runs here so the UI thread is not blocked. Then the status dialog closes and
        // settings reopen.
        IconGrid.pruneSettings();
        clearCachePending = false;
        infoDialog.dismiss();
        currentMode = 3;
        repaint();
        continue;
      }
      if (blinkEnabled) {
        // Each blink redraws only the header strip, then sleeps 750 ms.
        cursorVisible = !cursorVisible;
        repaint(0, 0, screenWidth, contentTop);
        try { Thread.sleep(750L); } catch (Exception localException1) {
        }
        continue;
      }
      synchronized (this)
      {
        // Idles until beginBusy, the first paint, Clear Cache or calibration calls notify, or 30
        // seconds pass.
        try { wait(30000L); } catch (Exception localException2) { }
      }
    }
  }
}
