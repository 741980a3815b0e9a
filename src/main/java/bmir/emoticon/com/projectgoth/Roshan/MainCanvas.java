/*
 * Drives the whole client on one MIDP Canvas. A single screenState integer picks which full screen
 * paint draws: contact list, chat, embedded page viewer, camera, file picker, emoticon grid or one
 * of many forms. panelState picks an overlay menu drawn on top, and through activeMenuOrNull it
 * also picks which MenuList receives keys. handleKey maps the fire key to the command paint last
 * stored in leftCommand, and every command ends in commandAction, which changes those states,
 * sends requests through the ServerThread and repaints. pendingAction carries the meaning of the
 * next Continue, Send or Back across panels and text boxes, while a background thread finishes
 * setup after the first splash paint and later runs camera calibration, cache clearing and the
 * title-bar cursor blink.
 */
package bmir.emoticon.com.projectgoth.Roshan;

import a.AlertHelper;
import a.BaseCanvas;
import a.RecordStoreHelper;

import bmir.emoticon.ChatListView;
import bmir.emoticon.PhotoCapture;
import bmir.emoticon.FilePicker;
import bmir.emoticon.Buddy;
import bmir.emoticon.FormItem;
import bmir.emoticon.HtmlView;
import bmir.emoticon.EmoticonGrid;
import bmir.emoticon.Packet;
import bmir.emoticon.ChatItem;
import bmir.emoticon.FormScreen;
import bmir.emoticon.ContactStore;
import bmir.emoticon.Attribute;
import bmir.emoticon.MenuList;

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

public final class MainCanvas extends BaseCanvas implements Runnable, CommandListener
{
  public static int canvasWidth;
  public static int canvasHeight;
  /**
   * Height of the title bar: fontHeight of the small proportional font plus 4 px. contentHeight is
   * canvasHeight minus this, and the two together place the content frame and centre overlay
   * menus.
   */
  public static int barHeight;
  public static int contentHeight;
  /**
   * Queue of incoming contact requests as String arrays. Element 0 is what acceptContact and the
   * reject request (414) send, and element 1 is a URL opened by View User. paint shows the first
   * entry whenever the list or chat screen is up, and Skip removes it.
   */
  public Vector pendingRequests;
  private Main main;
  public ChatListView contactList;
  public ContactStore contactStore;
  private PhotoCapture cameraCapture;
  /**
   * Network worker created in run during setup; every server request in this class goes through
   * it, and the commands that can reach those requests are created and attached in that same setup
   * step.
   */
  private ServerThread connection;
  /**
   * Page viewer for screens 44, 46 and 48. It is replaced on every startLoading and set to null
   * when the page closes; the close, camera and file-picker logic tests it to decide whether to
   * return to screen 48.
   */
  private HtmlView imageLoader;
  private FilePicker fileBrowser;
  public Form cameraForm;
  public static int emoticonsEnabled;
  /**
   * Form for the current form-style screen. paint rebuilds it whenever its screenType differs from
   * screenState, so code that prefills a FormScreen must also set screenState to the matching
   * type, or the prefill is dropped on the next paint.
   */
  public FormScreen currentDialog;
  /**
   * Second form slot, used for the request and read-only screens 1, 8, 12, 18, 35, 36 and 49, so
   * the current form survives while one of those is shown.
   */
  public FormScreen contactRequestDialog;
  /**
   * Emoticon picker shown on screen 7. Its label also guards setAnnouncement, so the announcement
   * request goes out once until clearLabel resets it.
   */
  private EmoticonGrid textBuffer;
  public Buddy selectedGroup;
  public Buddy selectedContact;
  public Vector roomList;
  /**
   * Received-file notices as Packets. paint turns the newest into the File Received panel (37),
   * whose text is string field 4, and Ok loads the URL in string field 5 before removePending
   * drops it.
   */
  private Vector pendingPanels;
  /**
   * Recent call numbers mirrored from the Destination Number and Origin Number record stores, most
   * recent first, as saveList keeps them.
   */
  private static Vector recentDestinations;
  private static Vector recentOrigins;
  /**
   * Nesting count for lockPaint and unlockPaint; repaintPending stays true while it is above zero.
   */
  public int paintLocks;
  public static int loadTotal;
  public static int loadDone;
  /**
   * While true, the run loop flips cursorVisible and repaints only the title bar every 750 ms.
   */
  public static boolean repaintPending;
  /**
   * True from class load until run has built the stores, commands, menus and connection; until
   * then paint draws only the splash.
   */
  private static boolean initializing;
  /**
   * Together with calibrationStep this drives camera testing in the run loop: steps 1 to 8 each
   * try one snapshot size, then the loop ends it.
   */
  private static boolean calibrating;
  /**
   * Raised by the Clear Cache menu item. The run loop then resets emoticon settings, stops the
   * busy panel and returns to the settings menu (panel 3).
   */
  private static boolean cacheClearPending;
  private static int calibrationStep;
  /**
   * Selected IM service code, 85 to 88. connect also uses it as the position from which to look
   * for the next enabled service.
   */
  public int currentIm;
  public static String defaultOrigin;
  public static boolean accountActivated;
  public static boolean msnEnabled;
  public static boolean yahooEnabled;
  public static boolean aimEnabled;
  public static boolean gtalkEnabled;
  public static boolean msnConnected;
  public static boolean yahooConnected;
  public static boolean aimConnected;
  public static boolean gtalkConnected;
  public static boolean showOffline;
  public static int roomPage;
  public static String deviceName;
  public static int cameraDisplayMode;
  public static String announcement;
  public static byte announcementType;
  public static String pendingInfo;
  public static byte pendingInfoType;
  public static String pendingAlert;
  private String roomFilter;
  /**
   * Stage of the IM sign-in flow: 0 while a setup form is offered during login, 1 while connect
   * walks through enabled services, 2 while editing from the service menu, 3 while removing a
   * service, 4 when finished. The Back handlers read it to decide where to return.
   */
  public int connectPhase;
  /**
   * When true, Select in the viewer acts on the page selection instead of a menu, and Back or
   * history Back only clear this flag first.
   */
  public static boolean selectLocked;
  /**
   * Result of the viewer's paint; the viewer menu offers Continue only while it is true.
   */
  private static boolean canContinue;
  /**
   * Viewer load stage: 0 waiting for the page, 1 page text arrived and needs layout, 2 images
   * loading, 3 finished. paint advances it.
   */
  public static int loadState;
  /**
   * Extra server-supplied menu entries (FormItem). roomUserItems go into the room chat menu,
   * roomExtraItems into the room list, and the type vectors into a chat menu by the chat's IM type
   * 1, 4, 5, 6 or 8.
   */
  public static Vector roomUserItems;
  public static Vector roomExtraItems;
  public static Vector typeOneItems;
  public static Vector typeFourItems;
  public static Vector typeSixItems;
  public static Vector typeFiveItems;
  public static Vector typeEightItems;
  public static Vector typeOtherItems;
  /**
   * Decoded 12x12 emoticon pixel arrays keyed by index. Key 42 holds the splash or background
   * image instead.
   */
  private static Hashtable emoticonCache;
  public boolean cursorVisible;
  private Thread uiThread;
  /**
   * Which overlay menu is open; 0 means none. activeMenuOrNull maps each other value to a
   * MenuList, so a new panel value needs a case there or it falls back to activeMenu.
   */
  private int panelState;
  /**
   * Meaning of the next Continue, Send or Back. The continue handler switches on it when a panel
   * is open, and the text-box handlers switch on it while inputBox is showing.
   */
  public static int pendingAction;
  private TextBox inputBox;
  public AlertHelper display;
  public static String inputText;
  public static String callbackOrigin;
  private static boolean activationPending;
  private static boolean shareMobileAllowed;
  /**
   * Which full screen paint draws and which commands it installs; the values are shared with
   * FormScreen.screenType.
   */
  public static int screenState;
  /**
   * Profile data for IM setup. It prefills the setup forms and receives credential attributes
   * before sendSetupComplete; it stays null until fetched with request 905, or is first created as
   * packet 906.
   */
  public Packet profilePacket;
  public static boolean connectionTypeMode;
  public static String scrapbookUrl;
  public static String announcementUrl;
  public static String accountUrl;
  public static String communityUrl;
  public static String profileUrl;
  public static String sendPhotoUrl;
  public static String mailUrl;
  public static int pendingCount;
  public static boolean useCallThrough;
  private static Image emoticonImage;
  private static int[] emoticonPixels;
  /**
   * Scratch handle shared by every static record-store helper; each helper resets it to null first
   * and closes it in finally.
   */
  private static RecordStore recordStore;
  private static String composeText;
  private static int savedColor;
  public static int emoticonWidth;
  public static int emoticonHeight;
  /**
   * Scratch reference to a chat entry, used inside one handler and cleared afterwards.
   */
  private static ChatItem chatItem;
  private static Buddy pendingContact;
  private static String[] pendingResult;
  private static String[] acceptedRequest;
  private static RecordEnumeration recordEnum;
  /**
   * Scratch results of form validation in commandAction; all of them are reset before each pass
   * over the current form's items.
   */
  private static boolean inputValid;
  private static boolean shareMobile;
  private static String loginName;
  private static String loginPassword;
  private static String mobileNumber;
  private static String destinationNumber;
  private static String originNumber;
  private static String roomName;
  private static String mig33Username;
  private static String displayName;
  private static String msnUsername;
  private static String aimUsername;
  private static String yahooId;
  private static String gtalkUsername;
  private static String serverHost;
  private static String serverPort;
  private static String fieldName;
  private static String fieldValue;
  private static boolean fieldFilled;
  /**
   * Soft-key commands created in run; paint removes them all and re-adds the set for the current
   * state on every paint.
   */
  private Command closeCommand;
  private Command menuCommand;
  private Command writeCommand;
  private Command backCommand;
  private Command selectCommand;
  private Command historyBackCommand;
  private Command continueCommand;
  private Command sendCommand;
  private Command editCommand;
  private Command finishCommand;
  private Command exitCommand;
  /**
   * Command the fire key triggers in handleKey; paint sets it to the primary command of the
   * current state.
   */
  private Command leftCommand;
  private Command unblockCommand;
  private Command captureCommand;
  private Command blankCommand;
  private Command okCommand;
  private Command noCommand;
  private Command insertCommand;
  private Command insertEmoticonCommand;
  private Command insertUsernameCommand;
  public MenuList mainMenu;
  public MenuList groupMenu;
  public MenuList settingsMenu;
  private MenuList groupPickMenu;
  public MenuList chatMenu;
  public MenuList mailMenu;
  public MenuList confirmMenu;
  public MenuList activeMenu;
  public MenuList infoMenu;
  public MenuList errorMenu;
  private MenuList numberMenu;
  /**
   * Graphics of a 1x1 off-screen image, used only to measure fonts before any real paint.
   */
  public static Graphics measureGraphics;
  public static final Font smallFont;
  private static Font boldFont;
  public static final Font largeFont;
  public int fontBaseline;
  public static int lineHeight;
  /**
   * Line spacing read from the Emoticon Size setting, which starts at 12 when never stored.
   */
  public static int lineSpacing;
  /**
   * Pixel widths of "..." in the small and bold fonts are computed once in the static initializer
   * from this string.
   */
  public static String ellipsis;
  public static int ellipsisWidth;
  public static int boldEllipsisWidth;
  
  /**
   * Sets instance defaults and starts the worker thread. It then measures the canvas and the small
   * proportional font to size the title bar, content area and line height, and loads the splash
   * image.
   */
  public MainCanvas(Main main)
  {
    this.pendingRequests = new Vector();
    this.contactList = null;
    this.contactStore = null;
    this.cameraCapture = null;
    this.connection = null;
    this.imageLoader = null;
    this.fileBrowser = null;
    this.cameraForm = new Form("Camera");
    this.currentDialog = null;
    this.contactRequestDialog = null;
    this.textBuffer = null;
    this.roomList = new Vector();
    this.pendingPanels = new Vector();
    this.paintLocks = 0;
    this.currentIm = 1;
    this.connectPhase = 0;
    this.cursorVisible = false;
    this.panelState = 0;
    this.profilePacket = null;
    this.infoMenu = null;
    this.errorMenu = null;
    this.numberMenu = null;
    this.fontBaseline = 0;
    
    this.main = main;
    // The thread starts at once, but run's first branch waits up to 10 s for the splash paint, so
    // the display and sizes set below are in place before setup uses them.
    this.uiThread = new Thread(this);
    this.uiThread.start();
    this.display = AlertHelper.getDisplay(this.main);
    canvasWidth = super.getWidth();
    canvasHeight = super.getHeight();
    // 64, 0 and 8 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_SMALL.
    measureGraphics.setFont(Font.getFont(64, 0, 8));
    this.fontBaseline = fontHeight(measureGraphics);
    // Example: a baseline of 11 px gives barHeight 15, and on a 208 px canvas contentHeight
    // becomes 193.
    barHeight = this.fontBaseline + 4;
    contentHeight = canvasHeight - barHeight;
    // A font reporting 5 px or less falls back to its baseline plus 3 as the line height.
    if (measureGraphics.getFont().getHeight() > 5) {
      lineHeight = measureGraphics.getFont().getHeight();
    } else {
      lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
    }
    // On first use readSetting(12) stores and returns 12.
    lineSpacing = readSetting(12);
    // Fills emoticon cache key 42 so the splash paint has an image to draw.
    loadBackgroundImage();
  }
  
  /**
   * Uses the baseline position as text height, falling back to the full font height when the
   * baseline is 4 px or less. Example: baseline 11 and height 13 give 11; baseline 3 and height 9
   * give 9.
   */
  public static int fontHeight(Graphics g)
  {
    if (g.getFont().getBaselinePosition() <= 4) {
      return g.getFont().getHeight();
    }
    return g.getFont().getBaselinePosition();
  }
  
  /**
   * Decodes the stored background bytes, or the bundled /k.png when none are stored, into an ARGB
   * array under emoticon key 42, replacing any earlier one. Any failure leaves the cache and the
   * sizes unchanged.
   */
  public static void loadBackgroundImage()
  {
    try {
      Image image = null;
      byte[] tileData;
      if ((tileData = readBackground()) != null) {
        image = Image.createImage(tileData, 0, tileData.length);
      } else {
        image = RecordStoreHelper.createImage("/k.png", 57, 8);
      }
      // emoticonWidth and emoticonHeight describe this key-42 image; paint uses them to centre the
      // splash.
      emoticonWidth = image.getWidth();
      emoticonHeight = image.getHeight();
      int[] pixels = new int[emoticonWidth * emoticonHeight];
      image.getRGB(pixels, 0, emoticonWidth, 0, 0, emoticonWidth, emoticonHeight);
      emoticonCache.remove(new Integer(42));
      emoticonCache.put(new Integer(42), pixels);
    }
    catch (Exception localException) {}
  }
  
  /**
   * Returns the ARGB pixels for index 0 to 42; anything outside that range gives null. Indices 0
   * to 41 are cut lazily from the /j.png sheet and cached, so the sheet is decoded only when an
   * index is first asked for. Index 42 is never cut here; it returns whatever loadBackgroundImage
   * stored.
   */
  public static int[] getEmoticonPixels(int index)
  {
    if ((index < 0) || (index > 42)) {
      return null;
    }
    if ((index != 42) && (emoticonCache.get(new Integer(index)) == null))
    {
      emoticonImage = null;
      try
      {
        emoticonImage = RecordStoreHelper.createImage("/j.png", 57, 8);
      }
      catch (Exception localException) {}
      // A new 144-int (12x12) array for each index, because the cache keeps this reference.
      emoticonPixels = new int[144];
      // the sprite sheet holds 12x12 icons, four to a column
      emoticonImage.getRGB(emoticonPixels, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
      emoticonCache.put(new Integer(index), emoticonPixels);
      // Only the 12x12 cut stays referenced; the sheet is released.
      emoticonImage = null;
    }
    return (int[])emoticonCache.get(new Integer(index));
  }
  
  /**
   * Raises the nesting count. On the first lock it sets repaintPending and wakes the run loop so
   * the cursor starts blinking; every call needs a matching unlockPaint.
   */
  public final void lockPaint()
  {
    synchronized (this)
    {
      this.paintLocks += 1;
      if (!repaintPending)
      {
        repaintPending = true;
        try
        {
          notify();
        }
        catch (Exception localException) {}
      }
    }
  }
  
  /**
   * Lowers the count; blinking stops only once every lock is released. Example: two locks then one
   * unlock keeps it running.
   */
  public final void unlockPaint()
  {
    synchronized (this)
    {
      this.paintLocks -= 1;
      if (this.paintLocks <= 0) {
        repaintPending = false;
      }
    }
  }
  
  /**
   * Clears all locks at once, however many lockPaint calls are outstanding.
   */
  public final void resetPaintLock()
  {
    synchronized (this)
    {
      this.paintLocks = 0;
      repaintPending = false;
    }
  }
  
  /**
   * Forwards received image bytes to the open page viewer; they are dropped when no page is open.
   */
  public final void onImageData(byte[] data, int dataOffset, int dataLength)
  {
    if (this.imageLoader != null) {
      this.imageLoader.setImageData(data, dataOffset, dataLength);
    }
  }
  
  /**
   * Asks the platform to dial the number. platformRequest returns true when the MIDlet must exit
   * before the call can proceed, and only then does the app exit. A failure shows an error panel
   * (21) and keeps the current screen.
   */
  public final void callThrough(String phoneNumber)
  {
    try {
      boolean callInitiated;
      if (!(callInitiated = this.main.platformRequest("tel:" + phoneNumber)))
        return;
      this.main.exit();
    } catch (Exception e) {
      showInfo("Unable to call-through: " + e.getMessage(), pendingAction, "Error", 0, screenState, 21);
    }
  }
  
  public final void setPanelState(int panelState)
  {
    this.panelState = panelState;
  }
  
  public final int getPanelState()
  {
    return this.panelState;
  }
  
  /**
   * Opens a page in the viewer. It resets loadState, replaces imageLoader, records the base URL
   * and a history entry, switches to nextState and asks the server for the page with request 998,
   * passing portUrl as an optional second value. paint then advances loadState as data arrives.
   */
  public final void startLoading(String url, String portUrl, int nextState)
  {
    loadState = 0;
    this.imageLoader = new HtmlView(this, this.connection);
    HtmlView.baseUrl = UiUtil.getBaseUrl(url);
    screenState = nextState;
    this.panelState = 0;
    this.connection.sendRequestWithOptionalText((short)998, url, portUrl);
    HtmlView.pushHistory(url);
    this.imageLoader.startRefresh();
    repaint();
  }
  
  /**
   * Maps currentIm 85 to 88 to the service name used in titles and messages; other values give
   * null.
   */
  private String getImName()
  {
    if (this.currentIm == 85) {
      return "MSN";
    }
    if (this.currentIm == 86) {
      return "Yahoo!";
    }
    if (this.currentIm == 87) {
      return "Google Talk";
    }
    if (this.currentIm == 88) {
      return "AIM";
    }
    return null;
  }
  
  /**
   * Builds the four context menus and the settings menu once, during setup. Each MenuList id
   * equals the panelState that activeMenuOrNull maps to it (1, 2, 10, 39, 3). Later code replaces
   * items by position: item 0 of the contact and group menus, and items 0, 1, 3 and 4 of settings.
   * Reordering items here would break those updates.
   */
  public final void buildMenus()
  {
    this.mainMenu = new MenuList(this, 1, "Menu", 0);
    this.mainMenu.addItem(-1, "Chat", (byte)1, null, -1);
    this.mainMenu.addItem(-1, null, (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.mainMenu.addItem(-1, null, (byte)1, null, -1);
    this.mainMenu.addItem(-1, "View Profile", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "View Details", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
    this.mainMenu.addItem(-1, null, (byte)1, null, -1);
    this.mainMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.mainMenu.addItem(-1, "Exit", (byte)1, null, -1);
    this.groupMenu = new MenuList(this, 2, "Menu", 0);
    this.groupMenu.addItem(-1, "Collapse", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
    this.groupMenu.addItem(-1, null, (byte)1, null, -1);
    this.groupMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.groupMenu.addItem(-1, "Exit", (byte)1, null, -1);
    this.chatMenu = new MenuList(this, 10, "Menu", 0);
    this.chatMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
    this.chatMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.chatMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.chatMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.chatMenu.addItem(-1, "Exit", (byte)1, null, -1);
    this.mailMenu = new MenuList(this, 39, "Menu", 0);
    this.mailMenu.addItem(-1, "Open Mail", (byte)1, null, -1);
    this.mailMenu.addItem(-1, null, (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.mailMenu.addItem(-1, null, (byte)1, null, -1);
    this.mailMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.mailMenu.addItem(-1, null, (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.mailMenu.addItem(-1, "Exit", (byte)1, null, -1);
    this.settingsMenu = new MenuList(this, 3, "Settings", 0);
    this.settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
    // Sound and Emoticons show the stored values. Save Password starts as ON and is relabelled
    // from the stored value when it is toggled or saved from the login form.
    this.settingsMenu.addItem(-1, "Sound", (byte)1, readSetting(2) == 1 ? "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
    // State 2 is used for this row, and for the camera rows when video capture is not supported.
    // The Settings handler rewrites this label to the live connection type each time the menu
    // opens.
    this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
    this.settingsMenu.addItem(-1, "Emoticons", (byte)1, readSetting(11) == 1 ? "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Clear Cache", (byte)1, null, -1);
    this.settingsMenu.addItem(-1, "Camera Settings", UiUtil.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
    this.settingsMenu.addItem(-1, "Camera Retest", UiUtil.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
    this.settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);
  }
  
  /**
   * While initializing, draws only the splash. Otherwise it works in order: it turns queued events
   * (a contact request or pending info) into screens or panels, draws the screen for screenState,
   * draws the panelState overlay with a drop shadow, and rebuilds the soft-key commands, setting
   * leftCommand for the fire key. Because commands are rebuilt here, a state change shows its
   * commands only after the next repaint.
   */
  public final void paint(Graphics g)
  {
    if (initializing)
    {
      // The key-42 image is centred on the canvas; drawString anchor 17 is TOP|HCENTER.
      g.drawRGB(getEmoticonPixels(42), 0, emoticonWidth, canvasWidth / 2 - emoticonWidth / 2, canvasHeight / 2 - emoticonHeight / 2, emoticonWidth, emoticonHeight, true);
      g.drawString("LODING...", canvasWidth / 2, canvasHeight / 2, 17);
      // Wakes the run loop waiting in its initializing branch, so setup starts right after the
      // first splash paint.
      synchronized (this) {
        try {
          notify();
        }
        catch (Exception localException) {}
      }
      return;
    }
    // A queued contact request takes over only from the list (10) or a chat (6). The first request
    // stays queued until it is accepted, rejected or skipped.
    if ((!this.pendingRequests.isEmpty()) && ((screenState == 10) || (screenState == 6)))
    {
      synchronized (this.pendingRequests) {
        String[] request = (String[])this.pendingRequests.firstElement();
        this.contactRequestDialog = new FormScreen("Contact Request", 8, request[0]);
        screenState = 8;
        this.panelState = 0;
      }
    }
    else if ((pendingInfo != null) && (this.display.getCurrent() != this.inputBox)) {
      // Info is deferred while the text box is showing. A type other than 1 is a URL and opens in
      // the viewer as screen 48; type 1 is plain text, shown in a Continue panel with
      // pendingAction 43.
      if (pendingInfoType != 1) {
        startLoading(pendingInfo, null, 48);
        pendingInfo = null;
        return;
      }
      showInfo(pendingInfo, 43, "Info", 0, screenState, 20);
      pendingInfo = null;
    }
    // List and chat screens: the title row comes from the list view, followed by a blue frame and
    // a white content box. The box holds the contact list when no chat is open (index -1),
    // otherwise the open chat.
    if ((screenState == 10) || (screenState == 6)) {
      this.contactList.paint(g);
      
      g.setColor(142, 179, 231);
      g.fillRect(0, barHeight, canvasWidth, canvasHeight - barHeight);
      g.setColor(255, 255, 255);
      g.fillRect(2, barHeight + 2, canvasWidth - 4, contentHeight - 4);
      // The clip keeps the list or chat inside the 2 px border; the overlay code below sets its
      // own clip.
      g.setClip(2, barHeight + 2, canvasWidth - 4, contentHeight - 4);
      if (this.contactList.getSelectedIndex() == -1) {
        this.contactStore.paint(g);
      }
      else {
        this.contactList.getEntry(this.contactList.getSelectedIndex()).paint(g);
      }
      // A received-file notice opens the File Received panel (37) over the list, using the newest
      // notice.
      if (!this.pendingPanels.isEmpty()) {
        synchronized (this.pendingPanels) {
          Packet request = lastPending();
          this.activeMenu = new MenuList(this, 37, "File Received", 0);
          this.activeMenu.wrapText(request.getStringValue((short)4));
          this.panelState = 37;
        }
      }
      
      // Darker top and left edges with lighter bottom and right edges give a sunken frame.
      g.setColor(51, 85, 153);
      g.drawLine(2, barHeight + contentHeight - 2, 2, barHeight + 2);
      g.drawLine(2, barHeight + 2, canvasWidth - 2, barHeight + 2);
      
      g.setColor(136, 170, 221);
      g.drawLine(canvasWidth - 2, barHeight + 2, canvasWidth - 2, barHeight + contentHeight - 2);
      g.drawLine(canvasWidth - 2, barHeight + contentHeight - 2, 2, barHeight + contentHeight - 2);
    }
    else if ((screenState == 44) || (screenState == 48) || (screenState == 46))
    {
      // State 0 waits for page data. State 1 lays the page out once source lines exist, moving to
      // 2 if images are pending or to 3 if none; a layout error jumps to 3. State 2 lasts until
      // loadDone passes loadTotal. Example: loadTotal 3 shows "Loading Images 0/3" and completes
      // when loadDone reaches 4.
      if (loadState == 0) {
        HtmlView.statusMessage = "LODING...";
      } else if ((loadState == 1) && (HtmlView.sourceLines != null)) {
        try
        {
          this.imageLoader.layoutPage(g);
          if (loadTotal > 0) {
            HtmlView.statusMessage = ("Loading Images " + loadDone + "/" + loadTotal);
            loadState = 2;
          } else {
            loadState = 3;
          }
        }
        catch (Exception e) {
          loadState = 3;
          HtmlView.statusMessage = "Error loading";
        }
      } else if (loadState == 2) {
        if (loadDone > loadTotal) {
          HtmlView.statusMessage = "Loading Complete";
          loadState = 3;
        } else {
          HtmlView.statusMessage = ("Loading Images " + loadDone + "/" + loadTotal);
        }
      }
      if (loadState == 3) {
        this.imageLoader.stopRefresh();
      }
      // The viewer's paint result decides whether the viewer menu offers Continue.
      canContinue = this.imageLoader.paint(g);
    }
    else if (screenState == 45) {
      // The camera view is drawn only after capture has started (state above 0).
      if (this.cameraCapture.state > 0) {
        this.cameraCapture.paint(g);
      }
    } else if (screenState == 47) {
      this.fileBrowser.paint(g);
    } else if (screenState == 7) {
      this.textBuffer.paint(g);
    } else {
      // Forms are rebuilt lazily: when no form exists or its type differs from screenState, a new
      // one is created for that screen, dropping any text typed into the old one. Screens without
      // a case keep the existing form.
      if ((this.currentDialog == null) || (this.currentDialog.screenType != screenState)) {
        switch (screenState) {
        case 3: 
          this.currentDialog = new FormScreen("Add Contact", screenState, null);
          break;
        case 4: 
          this.currentDialog = new FormScreen("Add mig33 contact", screenState, null);
          break;
        case 9: 
          this.currentDialog = new FormScreen("Contact Details", screenState, null);
          break;
        case 17: 
          this.currentDialog = new FormScreen("Make Call", screenState, null);
          break;
        case 42: 
          this.currentDialog = new FormScreen(connectionTypeMode ? "Connection Type" : "mig33", screenState, null);
          break;
        case 43: 
          this.currentDialog = new FormScreen("Welcome to mig33", screenState, null);
          break;
        case 15: 
          this.currentDialog = new FormScreen("Login", screenState, null);
          // Login reloads the saved credentials; the password is prefilled only when Save Password
          // (setting 1) is 1.
          ServerThread.loadSignIn();
          this.currentDialog.setCredentials(ServerThread.credentials[0], readSetting(1) == 1 ? ServerThread.credentials[1] : null);
          break;
        case 30: 
          // Registration needs resources fetched from the server. Until they exist, the second
          // form slot is painted instead.
          if (FormScreen.resources == null) {
            this.contactRequestDialog.paint(g);
          } else {
            this.currentDialog = new FormScreen("Registration", screenState, null);
          }
          break;
        case 13: 
          this.currentDialog = new FormScreen("Connection Type", screenState, null);
          break;
        case 14: 
          this.currentDialog = new FormScreen("Forgot Details", screenState, null);
          break;
        case 22: 
          this.currentDialog = new FormScreen(this.currentIm == 85 ? "MSN Setup" : this.currentIm == 86 ? "Yahoo! Setup" : this.currentIm == 88 ? "AIM Setup" : "Gtalk Setup", screenState, getImName());
          break;
        case 23: 
          this.currentDialog = new FormScreen("Invite Friend", screenState, null);
          break;
        case 41: 
          this.currentDialog = new FormScreen("Authenticate Account", screenState, null);
          break;
        case 40: 
          this.currentDialog = new FormScreen("Resend Code", screenState, null);
          break;
        case 11: 
          this.currentDialog = new FormScreen("Create Room", screenState, null);
          break;
        case 34: 
          this.currentDialog = new FormScreen("Search Room", screenState, null);
        }
        
      }
      // Same lazy rebuild for the second form slot, covering the contact-request, about and start
      // screens.
      if ((this.contactRequestDialog == null) || (this.contactRequestDialog.screenType != screenState)) {
        if (screenState == 8) {
          this.contactRequestDialog = new FormScreen("Contact Request", screenState, " ");
        } else if (screenState == 1) {
          this.contactRequestDialog = new FormScreen("About mig33", screenState, null);
        } else if (screenState == 49) {
          this.contactRequestDialog = new FormScreen("mig33", screenState, null);
        }
      }
      
      // These screen types draw from the second slot. Every other screen uses currentDialog, which
      // the switch above must already have created.
      switch (screenState) {
      case 1: 
      case 8: 
      case 12: 
      case 18: 
      case 35: 
      case 36: 
      case 49: 
        this.contactRequestDialog.paint(g);
        break;
      default: 
        this.currentDialog.paint(g);
      }
    }
    MenuList overlay;
    // The overlay is centred in the content area, with a grey copy offset 3 px right and down as a
    // shadow. Example: a canvas 176 wide and a menu 140 wide give x 18, with the shadow at 21.
    if ((overlay = activeMenuOrNull()) != null) {
      g.setColor(160, 160, 160);
      g.fillRect((canvasWidth - overlay.width) / 2 + 3, (contentHeight - overlay.height) / 2 + barHeight + 3, overlay.width, overlay.height);
      
      g.setClip((canvasWidth - overlay.width) / 2, (contentHeight - overlay.height) / 2 + barHeight, overlay.width, overlay.height);
      overlay.paint(g);
    }
    
    // All commands are removed first, so each paint installs exactly the set for the current
    // state.
    removeCommand(this.selectCommand);
    removeCommand(this.menuCommand);
    removeCommand(this.writeCommand);
    removeCommand(this.closeCommand);
    removeCommand(this.finishCommand);
    removeCommand(this.historyBackCommand);
    removeCommand(this.editCommand);
    removeCommand(this.continueCommand);
    removeCommand(this.exitCommand);
    removeCommand(this.backCommand);
    removeCommand(this.unblockCommand);
    removeCommand(this.blankCommand);
    removeCommand(this.captureCommand);
    removeCommand(this.okCommand);
    removeCommand(this.noCommand);
    removeCommand(this.insertCommand);
    // An open panel decides the commands, and Back is added after the switch unless a case returns
    // early. Info panels (20) get only Continue, and error or busy panels (21, 23, 40) get a blank
    // key plus Back. The File Received panel (37) gets Ok and No and leaves leftCommand as it was.
    if (this.panelState > 0) {
      switch (this.panelState) {
      case 8: 
        addCommand(this.finishCommand);
        this.leftCommand = this.finishCommand;
        break;
      case 20: 
        addCommand(this.continueCommand);
        this.leftCommand = this.continueCommand;
        return;
      case 21: 
      case 23: 
      case 40: 
        addCommand(this.blankCommand);
        addCommand(this.backCommand);
        this.leftCommand = this.backCommand;
        return;
      case 22: 
        addCommand(this.continueCommand);
        this.leftCommand = this.continueCommand;
        break;
      case 34: 
        addCommand(this.unblockCommand);
        this.leftCommand = this.unblockCommand;
        break;
      case 37: 
        addCommand(this.okCommand);
        addCommand(this.noCommand);
        return;
      default: 
        addCommand(this.selectCommand);
        this.leftCommand = this.selectCommand;
        break;
      }
      addCommand(this.backCommand);
      return;
    }
    // With no panel open, the screen decides the commands.
    switch (screenState) {
    case 1: 
    case 12: 
    case 18: 
    case 35: 
    case 36: 
      addCommand(this.blankCommand);
      addCommand(this.closeCommand);
      this.leftCommand = this.closeCommand;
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
      // On a form, a focused item of type 5 gets Continue and any other item gets Edit. Login
      // (15), authentication (41) and the start dialog (42) get no Back from the first check.
      // Login and the start-titled dialog get Exit instead, and the connection-type variant of 42
      // gets Back.
      if (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) == 5) {
        addCommand(this.continueCommand);
        this.leftCommand = this.continueCommand;
      } else {
        addCommand(this.editCommand);
        this.leftCommand = this.editCommand;
      }
      if ((screenState != 41) && (screenState != 15) && (screenState != 42)) {
        addCommand(this.backCommand);
      }
      if ((screenState == 15) || ((screenState == 42) && (this.currentDialog.title.equals("mig33")))) {
        addCommand(this.exitCommand);
      } else if ((screenState == 42) && (this.currentDialog.title.equals("Connection Type"))) {
        addCommand(this.backCommand);
      }
      return;
    case 6: 
      addCommand(this.menuCommand);
      addCommand(this.writeCommand);
      this.leftCommand = this.writeCommand;
      return;
    case 7: 
      this.leftCommand = this.insertCommand;
      addCommand(this.insertCommand);
      addCommand(this.closeCommand);
      return;
    case 8: 
      if (this.contactRequestDialog.getItemType(this.contactRequestDialog.getFocusIndex()) == 5) {
        addCommand(this.continueCommand);
        this.leftCommand = this.continueCommand;
        return;
      }
      addCommand(this.editCommand);
      this.leftCommand = this.editCommand;
      return;
    case 10: 
      addCommand(this.menuCommand);
      this.leftCommand = this.menuCommand;
      return;
    case 44: 
    case 46: 
    case 48: 
      // While a page selection is active, Select and Back handle it. Otherwise Menu is shown, plus
      // history Back once the page has loaded and there is an earlier page.
      if (selectLocked) {
        addCommand(this.selectCommand);
        this.leftCommand = this.selectCommand;
        addCommand(this.backCommand);
        return;
      }
      addCommand(this.menuCommand);
      this.leftCommand = this.menuCommand;
      if ((loadState > 1) && (HtmlView.history.size() > 1)) {
        addCommand(this.historyBackCommand);
      }
      return;
    case 45: 
      // Continue appears only once the camera holds a snapshot (state 2).
      if (this.cameraCapture.state == 2) {
        addCommand(this.continueCommand);
        this.leftCommand = this.continueCommand;
      }
      addCommand(this.closeCommand);
      return;
    case 47: 
      // File picker mode 0 is browsing. In the other mode, Continue appears only once image data
      // is loaded; without it the fire key maps to Back.
      if (this.fileBrowser.mode == 0) {
        addCommand(this.continueCommand);
        addCommand(this.closeCommand);
        this.leftCommand = this.continueCommand;
        return;
      }
      if (this.fileBrowser.imageData != null) {
        addCommand(this.continueCommand);
        this.leftCommand = this.continueCommand;
      } else {
        addCommand(this.blankCommand);
        this.leftCommand = this.backCommand;
      }
      addCommand(this.backCommand);
      return;
    case 49: 
      this.leftCommand = this.continueCommand;
      addCommand(this.continueCommand);
      addCommand(this.exitCommand);
      return;
    default: 
      break;
    }
  }
  
  /**
   * Lets setAnnouncement send again.
   */
  public final void clearLabel()
  {
    this.textBuffer.label = null;
  }
  
  /**
   * Replaces the emoticon name and shortcut lists with the space-separated tokens of the two
   * strings, each under that vector's lock; null just clears the list. Input is trimmed, but
   * repeated inner spaces give empty tokens. Example: "a  b" gives "a", "" and "b".
   */
  public static void setSearchTokens(String personalizedNames, String shortcutSuffixes)
  {
    int nextTokenStart = 0;
    synchronized (EmoticonGrid.names) {
      EmoticonGrid.names.removeAllElements();
      if (personalizedNames != null) {
        personalizedNames = personalizedNames.trim();
        while (nextTokenStart < personalizedNames.length()) {
          int nextSpaceIndex = personalizedNames.indexOf(" ", nextTokenStart);
          if (nextSpaceIndex == -1) {
            nextSpaceIndex = personalizedNames.length();
          }
          EmoticonGrid.names.addElement(personalizedNames.substring(nextTokenStart, nextSpaceIndex));
          nextTokenStart = nextSpaceIndex + 1;
        }
      }
    }
    nextTokenStart = 0;
    synchronized (EmoticonGrid.shortcuts) {
      EmoticonGrid.shortcuts.removeAllElements();
      if (shortcutSuffixes != null) {
        shortcutSuffixes = shortcutSuffixes.trim();
        while (nextTokenStart < shortcutSuffixes.length()) {
          int nextSpaceIndex = shortcutSuffixes.indexOf(" ", nextTokenStart);
          if (nextSpaceIndex == -1) {
            nextSpaceIndex = shortcutSuffixes.length();
          }
          EmoticonGrid.shortcuts.addElement(shortcutSuffixes.substring(nextTokenStart, nextSpaceIndex));
          nextTokenStart = nextSpaceIndex + 1;
        }
      }
    }
  }
  
  /**
   * Reads the integer stored as decimal text in record 1 of the setting's store, creating the
   * store on first use. An empty store gets a default written back: the matching connected flag
   * for IM ids 3, 4, 5 and 7, 0 for ids 6, 8, 9, 13 and 14, 12 for id 12, 2 for id 15, otherwise
   * 1. Id 10 returns -1 and writes nothing, so an unset connection type stays detectable. An
   * unknown id or a store error returns the value reached so far.
   */
  public static int readSetting(int id)
  {
    int returnValue = 1;
    recordStore = null;
    try
    {
      switch (id) {
      case 1: 
        recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 8);
        break;
      case 2: 
        recordStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 8);
        break;
      case 3: 
        recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 8);
        break;
      case 4: 
        recordStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 8);
        break;
      case 5: 
        recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 8);
        break;
      case 6: 
        recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 8);
        break;
      case 7: 
        recordStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 8);
        break;
      case 8: 
        recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 8);
        break;
      case 9: 
        recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 8);
        break;
      case 10: 
        recordStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 8);
        break;
      case 11: 
        recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 8);
        break;
      case 12: 
        recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 8);
        break;
      case 13: 
        recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 8);
        break;
      case 14: 
        recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 8);
        break;
      case 15: 
        recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 8);
      }
      byte[] data;
      // First read example: id 12 stores "12" and returns 12, so later reads parse the same value.
      if (recordStore.getNumRecords() == 0) {
        if (id == 3) {
          returnValue = gtalkConnected ? 1 : 0;
        } else if (id == 4) {
          returnValue = msnConnected ? 1 : 0;
        } else if (id == 5) {
          returnValue = yahooConnected ? 1 : 0;
        } else if ((id == 6) || (id == 8) || (id == 9) || (id == 13) || (id == 14)) {
          returnValue = 0;
        } else if (id == 7) {
          returnValue = aimConnected ? 1 : 0;
        } else if (id == 10) {
          // no stored connection type yet
          return -1;
        } else if (id == 12) {
          returnValue = 12;
        } else if (id == 15) {
          returnValue = 2;
        }
        
        data = new StringBuffer().append(returnValue).toString().getBytes();
        recordStore.addRecord(data, 0, data.length);
      } else {
        // Only record 1 is read, parsed from decimal text.
        returnValue = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception e) {
      return returnValue;
    } finally {
      closeStore(recordStore);
    }
    
    return returnValue;
  }
  
  /**
   * Returns the custom background bytes from record 1, or null when none are stored or reading
   * fails.
   */
  private static byte[] readBackground() {
    recordStore = null;
    try {
      if ((recordStore = RecordStoreHelper.openRecordStore("Background", true, 57, 8)).getNumRecords() == 0) {
        return null;
      }
      return recordStore.getRecord(1);
    }
    catch (Exception localException) {
      return null;
    }
    finally
    {
      closeStore(recordStore);
    }
  }
  
  /**
   * Stores background bytes as record 1, adding it on the first save and overwriting it
   * afterwards; errors are ignored.
   */
  public static void saveBackground(byte[] data)
  {
    recordStore = null;
    try {
      if ((recordStore = RecordStoreHelper.openRecordStore("Background", true, 57, 8)).getNumRecords() == 0) {
        recordStore.addRecord(data, 0, data.length);
      } else
        recordStore.setRecord(1, data, 0, data.length);
    } catch (Exception localException) {} finally {
      closeStore(recordStore);
    }
  }
  
  /**
   * Writes value as decimal text into record 1 of the setting's store. Only id 10 adds the record
   * when the store is empty; every other id overwrites record 1, so it expects readSetting to have
   * created that record first, and otherwise the write silently does nothing.
   */
  public static void saveSetting(int id, int value) {
    recordStore = null;
    try {
      switch (id) {
      case 1: 
        recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 8);
        break;
      case 2: 
        recordStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 8);
        break;
      case 3: 
        recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 8);
        break;
      case 4: 
        recordStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 8);
        break;
      case 5: 
        recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 8);
        break;
      case 6: 
        recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 8);
        break;
      case 7: 
        recordStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 8);
        break;
      case 8: 
        recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 8);
        break;
      case 9: 
        recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 8);
        break;
      case 10: 
        recordStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 8);
        break;
      case 11: 
        recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 8);
        break;
      case 12: 
        recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 8);
        break;
      case 13: 
        recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 8);
        break;
      case 14: 
        recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 8);
        break;
      case 15: 
        recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 8);
      }
      byte[] data = new StringBuffer().append(value).toString().getBytes();
      if ((id == 10) && (recordStore.getNumRecords() == 0)) {
        recordStore.addRecord(data, 0, data.length);
      } else
        recordStore.setRecord(1, data, 0, data.length); } catch (Exception localException) {} finally { closeStore(recordStore);
    }
  }
  
  /**
   * Records whether a snapshot size worked (1) or failed (0). Each store is named after the size's
   * query suffix, so the eight sizes each keep their own flag.
   */
  private static void saveCameraSize(int selected, int value)
  {
    recordStore = null;
    try {
      switch (selected) {
      case 1: 
        recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 8);
        break;
      case 2: 
        recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 8);
        break;
      case 3: 
        recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 8);
        break;
      case 4: 
        recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 8);
        break;
      case 5: 
        recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 8);
        break;
      case 6: 
        recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 8);
        break;
      case 7: 
        recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 8);
        break;
      case 8: 
        recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 8);
      }
      byte[] data = new StringBuffer().append(value).toString().getBytes();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(data, 0, data.length);
      } else
        recordStore.setRecord(1, data, 0, data.length); } catch (Exception localException) {} finally { closeStore(recordStore);
    }
  }
  
  /**
   * Reads a size's flag. An untested size gets 0 written and returned, as does any error, so
   * buildCameraMenu shows it in state 2 until calibration marks it 1.
   */
  private static int readCameraSize(int selected) {
    int returnValue = 0;
    recordStore = null;
    try {
      switch (selected) {
      case 1: 
        recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 8);
        break;
      case 2: 
        recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 8);
        break;
      case 3: 
        recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 8);
        break;
      case 4: 
        recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 8);
        break;
      case 5: 
        recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 8);
        break;
      case 6: 
        recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 8);
        break;
      case 7: 
        recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 8);
        break;
      case 8: 
        recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 8);
      }
      if (recordStore.getNumRecords() == 0) {
        byte[] data = new StringBuffer().append(0).toString().getBytes();
        recordStore.addRecord(data, 0, data.length);
      } else {
        returnValue = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception e) {
      return returnValue;
    } finally {
      closeStore(recordStore);
    }
    
    return returnValue;
  }
  
  /**
   * Tests one snapshot size for calibration. It opens the camera, sizes the preview, takes a JPEG
   * snapshot at the size for index 1 to 8 and records the outcome with saveCameraSize. It returns
   * false only when the camera cannot be opened or started; a failed snapshot still returns true.
   * The player is stopped and closed in every case.
   */
  private static boolean captureSnapshot(int index) {
    boolean returnValue = true;
    Player p = null;
    String dimension = null;
    try
    {
      // Three listed device models use the image capture locator; all others use video capture.
      if ((deviceName.indexOf("Nokia5300") != -1) || (deviceName.indexOf("Nokia6233") != -1) || (deviceName.indexOf("Nokia6085") != -1)) {
        p = Manager.createPlayer("capture://image");
      } else
        p = Manager.createPlayer("capture://video");
      p.realize();
      VideoControl vc = (VideoControl)p.getControl("VideoControl");
      // Mode 0 is VideoControl.USE_GUI_PRIMITIVE.
      vc.initDisplayMode(0, null);
      // Display mode 1 fixes the preview size, 116x108 on one model and 120x160 elsewhere.
      if (cameraDisplayMode == 1) {
        if (deviceName.indexOf("EricssonW300c") >= 0) {
          vc.setDisplaySize(116, 108);
        } else {
          vc.setDisplaySize(120, 160);
        }
      }
      p.start();
      switch (index) {
      case 1: 
        dimension = "&width=120&height=160";
        break;
      case 2: 
        dimension = "&width=240&height=320";
        break;
      case 3: 
        dimension = "&width=288&height=352";
        break;
      case 4: 
        dimension = "&width=480&height=640";
        break;
      case 5: 
        dimension = "&width=160&height=120";
        break;
      case 6: 
        dimension = "&width=320&height=240";
        break;
      case 7: 
        dimension = "&width=352&height=288";
        break;
      case 8: 
        dimension = "&width=640&height=480";
      }
      try
      {
        // An index of 0 or above 8 takes no snapshot and records nothing.
        if (dimension != null) {
          vc.getSnapshot("encoding=jpeg" + dimension);
          saveCameraSize(index, 1);
        }
      }
      catch (Exception e) {
        saveCameraSize(index, 0);
      }
    } catch (Exception e) { returnValue = false;
    } finally {
      if (p != null) {
        try {
          p.stop();
        }
        catch (Exception localException1) {}
        p.close();
      }
    }
    return returnValue;
  }
  
  /**
   * Returns the saved gateway host (id 1) or port (id 2) as text, or null when unset or
   * unreadable.
   */
  public static String readServerSetting(int id) {
    recordStore = null;
    try
    {
      switch (id) {
      case 1: 
        recordStore = RecordStoreHelper.openRecordStore("Server", true, 57, 8);
        break;
      case 2: 
        recordStore = RecordStoreHelper.openRecordStore("Port", true, 57, 8);
      }
      if (recordStore.getNumRecords() == 0)
        return null;
      return new String(recordStore.getRecord(1));
    } catch (Exception e) {
      return null;
    } finally { closeStore(recordStore);
    }
  }
  
  /**
   * Saves the host or port text into record 1, adding the record on the first save.
   */
  public static void saveServerSetting(int id, String value)
  {
    recordStore = null;
    try {
      switch (id) {
      case 1: 
        recordStore = RecordStoreHelper.openRecordStore("Server", true, 57, 8);
        break;
      case 2: 
        recordStore = RecordStoreHelper.openRecordStore("Port", true, 57, 8);
      }
      byte[] data = value.getBytes();
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(data, 0, data.length);
      } else
        recordStore.setRecord(1, data, 0, data.length); } catch (Exception localException) {} finally { closeStore(recordStore);
    }
  }
  
  /**
   * Closes a store, ignoring null and close errors, so it can sit in finally blocks.
   */
  public static void closeStore(RecordStore store) {
    try {
      if (store == null) {
        return;
      }
      store.closeRecordStore();
    } catch (Exception localException) {}
  }
  
  /**
   * Moves data to the front of the in-memory list, removing any earlier copy, then rewrites the
   * whole store by deleting it and re-adding each element in list order. Example: list [B, A] and
   * saving A gives [A, B], with records A then B.
   */
  private static void saveList(String store, String data, Vector data2)
  {
    recordStore = null;
    if ((data2.size() > 0) && (data2.contains(data))) {
      data2.removeElementAt(data2.indexOf(data));
    }
    if (data2.size() > 0) {
      data2.insertElementAt(data, 0);
    } else {
      data2.addElement(data);
    }
    try
    {
      // Deleting first keeps the store equal to the list; a missing store is ignored.
      RecordStoreHelper.deleteRecordStore(store, 57, 8);
    }
    catch (Exception localException1) {}
    try {
      recordStore = RecordStoreHelper.openRecordStore(store, true, 57, 8);
      for (int i = 0; i < data2.size(); i++) {
        recordStore.addRecord(data2.elementAt(i).toString().getBytes(), 0, data2.elementAt(i).toString().length());
      }
    }
    catch (Exception localException2) {}finally
    {
      closeStore(recordStore);
    }
  }
  
  /**
   * Fills data from the store. Every record after the first is inserted at the front, so the
   * vector ends up in reverse enumeration order. The store is opened without create, so a missing
   * store leaves data untouched. The enumeration is destroyed and the store closed in every case.
   */
  private static Vector loadList(String store, Vector data)
  {
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore(store, false, 57, 8);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      data.removeAllElements();
      while (recordEnum.hasNextElement()) {
        if (data.size() == 0) {
          data.addElement(new String(recordEnum.nextRecord()));
        } else
          data.insertElementAt(new String(recordEnum.nextRecord()), 0);
      }
    } catch (Exception e) {
      return data;
    } finally {
      closeStore(recordStore);
      if (recordEnum != null) {
        recordEnum.destroy();
      }
    }
    
    return data;
  }
  
  /**
   * Adds a room name to the recent-rooms store unless an equal entry exists. After adding, once
   * the store holds 5 or more records, the record id the enumeration reaches last is deleted.
   */
  public static void addRecent(String number)
  {
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore("frms", true, 57, 8);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      // The enumeration was created before the add, so this pass only compares against existing
      // records.
      for (int i = 1; i <= recordStore.getNumRecords(); i++) {
        if (number.compareTo(new String(recordEnum.nextRecord())) == 0) {
          return;
        }
      }
      recordEnum.reset();
      recordStore.addRecord(number.getBytes(), 0, number.getBytes().length);
      if (recordStore.getNumRecords() >= 5) {
        int i = 0;
        while (recordEnum.hasNextElement()) {
          i = recordEnum.nextRecordId();
        }
        recordStore.deleteRecord(i);
      }
    } catch (Exception localException) {}finally { closeStore(recordStore);
      if (recordEnum != null) {
        recordEnum.destroy();
      }
    }
  }
  
  /**
   * Joins every recent-room record into one string, each preceded by ';' (records a and b give
   * ";a;b"). An empty or missing store gives an empty string.
   */
  private static String joinRecords()
  {
    String recentRecords = "";
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore("frms", false, 57, 8);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      while (recordEnum.hasNextElement()) {
        recentRecords = recentRecords + ";" + new String(recordEnum.nextRecord());
      }
    } catch (Exception e) {
      return recentRecords;
    } finally {
      closeStore(recordStore);
      if (recordEnum != null) {
        recordEnum.destroy();
      }
    }
    
    return recentRecords;
  }
  
  /**
   * Opens a message panel. menuMode 20 fills numberMenu, a Continue panel; any other value fills
   * errorMenu, a Back panel. Setting panelState to menuMode makes activeMenuOrNull return the
   * right one. nextPanelState becomes pendingAction for the Continue handler, returnMode becomes
   * screenState, and returnState is the tag Back returns to.
   */
  public final void showInfo(String content, int nextPanelState, String title, int returnState, int returnMode, int menuMode)
  {
    pendingAction = nextPanelState;
    screenState = returnMode;
    
    if (menuMode == 20) {
      this.numberMenu = new MenuList(this, menuMode, title, returnState);
      this.numberMenu.wrapText(content);
    } else {
      this.errorMenu = new MenuList(this, menuMode, title, returnState);
      this.errorMenu.wrapText(content);
    }
    this.panelState = menuMode;
  }
  
  /**
   * Shows the busy panel (23) with a message while a request runs, puts this canvas back on the
   * display and starts the panel. tag is the panel that Back restores; that Back also signals the
   * connection and stops the panel.
   */
  private synchronized void showPanel(String title, int tag, String message)
  {
    this.panelState = 23;
    this.infoMenu = new MenuList(this, 23, title, tag);
    this.infoMenu.wrapText(message);
    this.display.setCurrent(this);
    this.infoMenu.start();
  }
  

  /**
   * Builds the per-service menu for currentIm: Sign In, Sign Out, Add/Edit IM and Remove IM.
   * Remove IM gets state 1 only while that service is connected. The menu's tag is the panel that
   * was open, and panelState becomes 24.
   */
  public final synchronized void buildImMenu()
  {
    boolean connected = false;
    if (this.currentIm == 85) {
      connected = msnConnected;
    } else if (this.currentIm == 86) {
      connected = yahooConnected;
    } else if (this.currentIm == 87) {
      connected = gtalkConnected;
    } else if (this.currentIm == 88) {
      connected = aimConnected;
    }
    String im = getImName();
    this.activeMenu = new MenuList(this, 24, im, this.panelState);
    this.activeMenu.addItem(-1, "Sign In", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
    this.activeMenu.addItem(-1, null, (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Remove IM", connected ? (byte)1 : (byte)2, null, -1);
    this.panelState = 24;
  }
  
  /**
   * Lists the four services with codes 85 to 88 as item values; selecting one sets currentIm and
   * opens buildImMenu.
   */
  private void buildImList() 
  {
    this.activeMenu = new MenuList(this, 27, "IMs", 0);
    this.activeMenu.addItem(-1, "MSN", (byte)1, null, 85);
    this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, 86);
    this.activeMenu.addItem(-1, "Google Talk", (byte)1, null, 87);
    this.activeMenu.addItem(-1, "AIM", (byte)1, null, 88);
    this.panelState = 27;
  }
  
  /**
   * Builds the camera size list. Item positions 0 to 8 match the stored choice in setting 8, which
   * is marked with '*'. A size is in state 1 only when calibration recorded it as working. Tag 3
   * returns to settings.
   */
  private void buildCameraMenu()
  {
    int selectedIndex = readSetting(8);
    this.activeMenu = new MenuList(this, 36, "Camera Settings", 3);
    this.activeMenu.addItem(-1, "Camera Default", (byte)1, selectedIndex == 0 ? "*" : null, 0);
    
    this.activeMenu.addItem(-1, "120x160", readCameraSize(1) == 0 ? (byte)2 : (byte)1, selectedIndex == 1 ? "*" : null, 1);
    this.activeMenu.addItem(-1, "240x320", readCameraSize(2) == 0 ? (byte)2 : (byte)1, selectedIndex == 2 ? "*" : null, 2);
    this.activeMenu.addItem(-1, "288x352", readCameraSize(3) == 0 ? (byte)2 : (byte)1, selectedIndex == 3 ? "*" : null, 3);
    this.activeMenu.addItem(-1, "480x640", readCameraSize(4) == 0 ? (byte)2 : (byte)1, selectedIndex == 4 ? "*" : null, 4);
    this.activeMenu.addItem(-1, "160x120", readCameraSize(5) == 0 ? (byte)2 : (byte)1, selectedIndex == 5 ? "*" : null, 5);
    this.activeMenu.addItem(-1, "320x240", readCameraSize(6) == 0 ? (byte)2 : (byte)1, selectedIndex == 6 ? "*" : null, 6);
    this.activeMenu.addItem(-1, "352x288", readCameraSize(7) == 0 ? (byte)2 : (byte)1, selectedIndex == 7 ? "*" : null, 7);
    this.activeMenu.addItem(-1, "640x480", readCameraSize(8) == 0 ? (byte)2 : (byte)1, selectedIndex == 8 ? "*" : null, 8);
    this.panelState = 36;
  }
  
  /**
   * Runs the post-login checks from stepNumber onward and stops at the first that needs the user;
   * that panel's Continue or Back calls back in with the next step. Step 0: TCP stored but HTTP in
   * use shows a notice (Continue goes to step 1). Step 1: an unactivated account opens
   * authentication (41). Step 2: an announcement shows as text or a page, with pendingAction 14
   * resuming at step 3. Step 3: the first enabled but unconnected service opens its setup form
   * (22); with none left, connect starts signing in.
   */
  public final synchronized void connectStep(int stepNumber)
  {
    if ((stepNumber == 0) && (readSetting(10) == Main.CONNECTION_TCP) && (Main.state == Main.CONNECTION_HTTP)) {
      showInfo("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenState, 20);
      
      return;
    }
    if ((stepNumber <= 1) && (!accountActivated)) {
      screenState = 41;
      activationPending = false;
      
      return;
    }
    // A non-null announcementUrl alone also enters here. announcementType 1 shows the text; any
    // other type opens the URL.
    if ((stepNumber <= 2) && ((announcement != null) || (announcementUrl != null))) {
      if (announcementType == 1) {
        showInfo(announcement, 14, "Announcement", 0, screenState, 20);
        return;
      }
      pendingAction = 14;
      startLoading(announcementUrl, null, 48);
      return;
    }
    if (stepNumber <= 3) {
      this.currentIm = 85;
      this.connectPhase = 0;
      this.panelState = 0;
      if ((readSetting(4) == 1) && (!msnConnected)) {
        screenState = 22;
        this.currentDialog = null;
        this.currentIm = 85; return;
      }
      if ((readSetting(5) == 1) && (!yahooConnected)) {
        screenState = 22;
        this.currentDialog = null;
        this.currentIm = 86; return;
      }
      if ((readSetting(3) == 1) && (!gtalkConnected)) {
        screenState = 22;
        this.currentDialog = null;
        this.currentIm = 87; return;
      }
      if ((readSetting(7) == 1) && (!aimConnected)) {
        screenState = 22;
        this.currentDialog = null;
        this.currentIm = 88; return;
      }
      this.connectPhase = 1;
      screenState = 10;
      this.currentIm = 85;
      connect();
    }
  }
  
  /**
   * Starts sign-in for the first enabled service at or after currentIm, in the order 85, 86, 87,
   * 88. It shows a busy panel and sends request 206 with that service's protocol code (2, 4, 6 or
   * 3). Example: with currentIm 86 and only 85 and 87 enabled, 85 is skipped because its check
   * needs exactly 85, and 87 connects. When none remain, connectPhase becomes 4 and the list
   * shows.
   */
  public final synchronized void connect()
  {
    if ((readSetting(4) == 1) && (this.currentIm == 85)) {
      showPanel("Connect", 0, "Connecting to MSN");
      this.connection.sendStatusChange((short)206, 2, 1, showOffline); return;
    }
    if ((readSetting(5) == 1) && (this.currentIm <= 86)) {
      showPanel("Connect", 0, "Connecting to Yahoo!");
      this.connection.sendStatusChange((short)206, 4, 1, showOffline); return;
    }
    if ((readSetting(3) == 1) && (this.currentIm <= 87)) {
      showPanel("Connect", 0, "Connecting to Google Talk");
      this.connection.sendStatusChange((short)206, 6, 1, showOffline); return;
    }
    if ((readSetting(7) == 1) && (this.currentIm <= 88)) {
      showPanel("Connect", 0, "Connecting to AIM");
      this.connection.sendStatusChange((short)206, 3, 1, showOffline); return;
    }
    this.connectPhase = 4;
    screenState = 10;
    this.panelState = 0;
  }
  
  /**
   * Shortens text to fit maxWidth in g's font by taking the shortest prefix whose width reaches
   * maxWidth minus the width of "...", then appending "...". Text that already fits is returned
   * unchanged. Example: 6 px characters, "..." 12 px and maxWidth 60 stop at 8 characters (48 ≥
   * 48), giving 60 px.
   */
  public static final String truncateText(String text, int maxWidth, Graphics g)
  {
    if (g.getFont().stringWidth(text) <= maxWidth) {
      return text;
    }
    int maxLength = 1;
    for (; maxLength < text.length(); maxLength++)
      if (g.getFont().stringWidth(text.substring(0, maxLength)) >= maxWidth - g.getFont().stringWidth("..."))
        break;
    return text.substring(0, maxLength).concat("...");
  }
  
  public final void scrollContacts(int oldSelectedIndex, int newSelectedIndex)
  {
    this.contactList.updateScroll(oldSelectedIndex, newSelectedIndex);
  }
  

  /**
   * Removes one trailing NUL character from phone-number boxes (constraint 3 is
   * TextField.PHONENUMBER) before the text is used.
   */
  private void trimLastNul()
  {
    if ((this.inputBox.getConstraints() == 3) && (this.inputBox.getString().length() > 0) && (this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == 0))
    {
      this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
    }
  }
  
  /**
   * Builds the chat-room list from roomList. Each room becomes an item with value -1 and two
   * counts from the room packet as its detail, followed by fixed actions with values 1 (More
   * Rooms), 2 (Search) and 3 (Create Room) and any server-supplied extras. It resets roomPage to
   * 1, shows the list screen and opens panel 7.
   */
  public final void showChatRooms()
  {
    roomPage = 1;
    this.activeMenu = new MenuList(this, 7, "Chat Rooms", 0);
    for (int i = 0; i < this.roomList.size(); i++) {
      Packet room = (Packet)this.roomList.elementAt(i);
      this.activeMenu.addItem(40, room.getStringValue((short)1), (byte)1, "(" + room.getIntValue((short)4) + "/" + room.getIntValue((short)3) + ")", -1);
    }

    this.activeMenu.addItem(-1, null, (byte)1, null, -1);
    this.activeMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
    this.activeMenu.addItem(-1, "Search", (byte)1, null, 2);
    this.activeMenu.addItem(-1, "Create Room", (byte)1, null, 3);
    if (roomExtraItems.size() > 0) {
      for (int i = 0; i < roomExtraItems.size(); i++) {
        FormItem item = (FormItem)roomExtraItems.elementAt(i);
        this.activeMenu.insertItem(-1, item.limit, item.name, (byte)1, item.defaultValue);
      }
    }
    screenState = 10;
    this.panelState = 7;
  }
  

  /**
   * Fills groupPickMenu with each group's name, using the group id as item value, and returns the
   * item count. Callers open the picker only when there is more than one group; otherwise they use
   * item 0 directly.
   */
  private int showGroupMenu(String title, int tag)
  {
    this.groupPickMenu = new MenuList(this, 8, title, tag);
    Vector groups = this.contactStore.getGroups();
    for (int i = 0; i < groups.size(); i++) {
      this.groupPickMenu.addItem(-1, ((Buddy)groups.elementAt(i)).groupName, (byte)1, null, ((Buddy)groups.elementAt(i)).groupId);
    }
    return this.groupPickMenu.getItemCount();
  }
  
  /**
   * Builds the chat context menu (panel 29) for the open chat. Type 3 (room) gets room actions and
   * roomUserItems, and type 2 gets group-chat actions. Other chats get contact actions: Add to
   * Contact List only when the contact id is -1, Invite and Block only when there is a buddy name,
   * plus extras chosen by IM type. Finally this canvas is put back on the display.
   */
  private void showRoomMenu()
  {
    chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex());
    Vector extraItems = null;
    
    this.panelState = 29;
    this.activeMenu = new MenuList(this, 29, "Menu", 0);
    this.activeMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
    if (chatItem.getType() == 3) {
      this.activeMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Kick User", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Mute User", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
      extraItems = roomUserItems;
    } else if (chatItem.getType() == 2) {
      this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
    } else {
      if (chatItem.getCid() == -1) {
        this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      }
      if (chatItem.getBuddyName() != null) {
        this.activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Block User", (byte)1, null, -1);
      }
      this.activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
      switch (chatItem.getImType()) {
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
      }
      
    }
    if (extraItems != null) {
      for (int i = 0; i < extraItems.size(); i++) {
        FormItem item = (FormItem)extraItems.elementAt(i);
        this.activeMenu.insertItem(-1, item.limit, item.name, (byte)1, item.defaultValue);
      }
    }
    chatItem = null;
    this.display.setCurrent(this);
  }
  
  /**
   * Reopens the menu for the selected list entry's type: 0 opens the group menu (2), 1 the contact
   * menu (1), 3 the chat menu (10) and 4 the mail menu (39). Other types leave the panel
   * unchanged.
   */
  private void returnToPrevious()
  {
    switch (ContactStore.get(ContactStore.getSelected()).type) {
    case 0: 
      this.panelState = 2;
      break;
    case 1: 
      this.panelState = 1;
      break;
    case 3: 
      this.panelState = 10;
      break;
    case 4: 
      this.panelState = 39;
    }
  }
  
  /**
   * Sends the text with request 913 once and remembers it in the emoticon picker's label; later
   * calls do nothing until clearLabel.
   */
  public final synchronized void setAnnouncement(String announcementText)
  {
    if (this.textBuffer.label == null) {
      this.textBuffer.label = announcementText;
      this.connection.sendRequestWithText((short)913, announcementText);
    }
  }
  
  /**
   * True when the text box holds at least one character.
   */
  private boolean hasInputText() {
    if ((this.inputBox.getString() != null) && (this.inputBox.getString().length() > 0)) {
      return true;
    }
    return false;
  }
  
  /**
   * Central handler for commands from the canvas, the camera form and every text box. Commands are
   * matched by identity in a fixed order, and most branches change screenState, panelState or
   * pendingAction and end with repaint. Back, Select and Continue/Send are resolved first by the
   * open panel, then by the showing text box, then by the screen.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    // A helper may consume the command first; nothing below runs in that case.
    if (RecordStoreHelper.handleCommand(this, command, displayable)) return;
    if (command == this.blankCommand) {
      return;
    }
    // Switches from the text box to the emoticon grid. Close on screen 7 returns to the text box,
    // and Insert appends the chosen emoticon.
    if (command == this.insertEmoticonCommand) {
      screenState = 7;
      this.display.setCurrent(this);
      repaint();
      return;
    }
    // In rooms (3) and group chats (2), this asks the server for the member list. pendingAction 44
    // makes the resulting list (panel 33) append the chosen name to the text box instead of
    // opening a profile.
    if (command == this.insertUsernameCommand) {
      screenState = 6;
      if (((chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex())).getType() == 3) || (chatItem.getType() == 2)) {
        pendingAction = 44;
        showPanel("View User's Profile", 0, "List room users");
        if (chatItem.getType() == 3) {
          this.connection.sendRequestWithText((short)707, chatItem.getId());
        } else
          this.connection.sendRequestWithText((short)754, chatItem.getId());
      }
      chatItem = null;
      return;
    }
    // Appends the selected emoticon name plus a space to the typed text; an empty name does
    // nothing. Example: "hi" and name ":)" give "hi:) ".
    if (command == this.insertCommand) {
      composeText = this.inputBox.getString();
      if (this.textBuffer.getCurrentName().trim().length() == 0) {
        return;
      }
      if (hasInputText()) {
        composeText = composeText.concat(this.textBuffer.getCurrentName() + " ");
      } else {
        composeText = this.textBuffer.getCurrentName() + " ";
      }
      this.inputBox.setString(composeText);
      this.display.setCurrent(this.inputBox);
      return;
    }
    // Ok on File Received opens the newest notice's URL (string field 5) in the viewer with
    // request 998, then drops the notice.
    if (command == this.okCommand) {
      loadState = 0;
      this.imageLoader = new HtmlView(this, this.connection);
      screenState = 48;
      this.panelState = 0;
      this.connection.sendRequestWithText((short)998, lastPending().getStringValue((short)5));
      removePending();
      this.imageLoader.startRefresh();
      repaint();
      return;
    }
    if (command == this.noCommand) {
      setPanelState(0);
      removePending();
      repaint();
      return;
    }
    // Capture on the camera form marks capture as started, returns to this canvas and starts the
    // capture worker.
    if (command == this.captureCommand) {
      this.cameraCapture.state = 1;
      this.display.setCurrent(this);
      this.cameraCapture.start();
      repaint();
      return;
    }
    // Close returns each temporary screen to where it came from. About goes to the settings menu,
    // the emoticon grid to the text box, and help screens to their form. The viewer, camera and
    // file picker go to the list (10) or the chat (6) depending on whether a chat is selected, or
    // back to the viewer (48) while a page is still open.
    if (command == this.closeCommand) {
      switch (screenState) {
      case 1: 
        screenState = 10;
        setPanelState(3);
        break;
      case 7: 
        screenState = 6;
        this.display.setCurrent(this.inputBox);
        break;
      case 12: 
        screenState = 11;
        break;
      case 18: 
        screenState = this.currentDialog.screenType;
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
        this.connection.signalResponse();
        this.imageLoader.stopRefresh();
        // A page opened for the login announcement resumes the login checks at step 3 when closed.
        if (pendingAction == 14) {
          pendingAction = 0;
          connectStep(3);
        }
        else if (this.contactList.getSelectedIndex() == -1) {
          screenState = 10;
        } else {
          screenState = 6;
        }
        this.imageLoader = null;
        break;
      case 45: 
        if (this.imageLoader != null) {
          screenState = 48;
        }
        else if (this.contactList.getSelectedIndex() == -1) {
          screenState = 10;
        } else {
          screenState = 6;
        }
        this.display.setCurrent(this);
        this.cameraCapture.release();
        this.cameraCapture = null;
        break;
      case 47: 
        if (this.imageLoader != null) {
          screenState = 48;
        }
        else if (this.contactList.getSelectedIndex() == -1) {
          screenState = 10;
        } else {
          screenState = 6;
        }
        this.fileBrowser = null;
      }
      
      repaint();
      return;
    }
    // Menu opens the context menu for the current screen. On the list it depends on the selected
    // entry's type, after adjusting item 0: groups show Expand (state 2 when empty) or Collapse.
    // Contacts show Chat, or Send Mail when chat status is 99 and mail is available, or Chat in
    // state 2. In the viewer it offers Continue (when canContinue) and Close Window.
    if (command == this.menuCommand) {
      if (screenState == 6) {
        showRoomMenu();
      }
      else if (screenState == 10) {
        Buddy selected;
        if ((selected = ContactStore.get(ContactStore.getSelected())).type == 3) {
          setPanelState(10);
          this.chatMenu.reset();
        } else if (selected.type == 4) {
          setPanelState(39);
          this.mailMenu.reset();
        } else if (selected.type == 0) {
          if (selected.memberCount == 0) {
            this.groupMenu.replaceItem(0, -1, "Expand", (byte)2, null, -1, null);
          }
          else {
            this.groupMenu.replaceItem(0, -1, selected.collapsed ? "Expand" : "Collapse", (byte)1, null, -1, null);
          }
          setPanelState(2);
          this.groupMenu.reset();
        } else if (selected.type == 1) {
          if (selected.chatStatus != 99) {
            this.mainMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
          }
          else if ((mailUrl != null) && (selected.imUsername != null)) {
            this.mainMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
          } else {
            this.mainMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
          }
          setPanelState(1);
          this.mainMenu.reset();
        }
      }
      else if ((screenState == 48) || (screenState == 44) || (screenState == 46)) {
        this.activeMenu = new MenuList(this, 38, "Menu", getPanelState());
        if (canContinue) {
          this.activeMenu.addItem(-1, "Continue", (byte)0, null, -1);
        }
        this.activeMenu.addItem(-1, "Close Window", (byte)0, null, -1);
        setPanelState(38);
      }
      repaint();
      
      return;
    }
    // Unblocks the selected name from the blocked-users list, showing a busy panel over it.
    if (command == this.unblockCommand) {
      showPanel("Blocked Users", getPanelState(), "Unblocking " + this.activeMenu.getItemText(this.activeMenu.getSelected()));
      this.connection.sendFlagRequest(this.activeMenu.getItemText(this.activeMenu.getSelected()), false);
      return;
    }
    // Back is resolved in three layers. An open panel returns to its parent panel or tag.
    // Otherwise a showing text box returns to the step it came from, chosen by pendingAction.
    // Otherwise the screen returns to its parent.
    if (command == this.backCommand) {
      if (this.panelState > 0) {
        switch (this.panelState) {
        case 1: 
        case 2: 
        case 10: 
        case 29: 
        case 41: 
          setPanelState(0);
          break;
        case 3: 
        case 9: 
        case 25: 
        case 27: 
          returnToPrevious();
          break;
        case 7: 
          // When the last item's value is at most 3 and not -1 (showChatRooms adds Create Room,
          // value 3, after the rooms), Back returns to the chat menu; otherwise the room list is
          // rebuilt.
          if ((this.activeMenu.getItemValue(this.activeMenu.getItemCount() - 1) <= 3) && (this.activeMenu.getItemValue(this.activeMenu.getItemCount() - 1) != -1)) {
            setPanelState(10);
            break;
          }
          showChatRooms();
          break;
        case 8: 
          // The group picker returns to the menu it was opened from, or closes the panel when its
          // tag is -1.
          setPanelState(this.groupPickMenu.getTag() == -1 ? 0 : this.groupPickMenu.getTag());
          break;
        case 21: 
          // An error panel with tag -1 returns to login (15) and closes every chat.
          if (this.errorMenu.getTag() == -1) {
            screenState = 15;
            this.contactList.closeAll();
            setPanelState(0);
            break;
          }
          setPanelState(this.errorMenu.getTag());
          if (this.errorMenu.getTag() == 7) {
            showChatRooms();
          }
          else if (this.errorMenu.getTag() == 29) {
            showRoomMenu();
          }
          // During automatic sign-in (connectPhase 1), an error from one service turns it off in
          // settings and moves on: 85, 86, 87, 88. After the last one the list is shown.
          if (this.connectPhase == 1) {
            if (this.currentIm == 85) {
              this.currentIm = 86;
              saveSetting(4, 0);
              connect();
              break;
            }
            if (this.currentIm == 86) {
              this.currentIm = 87;
              saveSetting(5, 0);
              connect();
              break;
            }
            if (this.currentIm == 87) {
              this.currentIm = 88;
              saveSetting(3, 0);
              connect();
              break;
            }
            saveSetting(7, 0);
            screenState = 10;
            setPanelState(0);
          }
          break;
        case 22: 
          // A confirmation opened from the service menu (tag 24) rebuilds that menu, so its item
          // states are current.
          if (this.confirmMenu.getTag() == 24) {
            buildImMenu();
            break;
          }
          setPanelState(this.confirmMenu.getTag());
          break;
        case 23: 
          // Backing out of a busy panel restores its tag, signals the connection and stops the
          // panel.
          setPanelState(this.infoMenu.getTag());
          this.connection.signalResponse();
          this.infoMenu.stop();
          break;
        case 24: 
          // Leaving the service menu returns to the service list in edit phase.
          this.connectPhase = 2;
          buildImList();
          break;
        case 28: 
          // The photo-source menu returns to the viewer when a page is open, otherwise to the chat
          // menu.
          if (this.imageLoader != null) {
            screenState = 48;
            setPanelState(0);
            break;
          }
          setPanelState(29);
          showRoomMenu();
          break;
        case 30: 
        case 31: 
        case 32: 
        case 33: 
        case 35: 
        case 42: 
          // Member and user lists return to the chat menu, except when picking a name to insert
          // (pendingAction 44), which returns to the text box in message mode.
          if (pendingAction != 44) {
            showRoomMenu();
            break;
          }
          this.panelState = 0;
          pendingAction = 7;
          this.display.setCurrent(this.inputBox);
          break;
        case 34: 
          setPanelState(3);
          break;
        case 40: 
          // Backing out of calibration moves the step past 8 and stops it before returning to
          // settings.
          calibrationStep = 9;
          calibrating = false;
          setPanelState(3);
          break;
        default: 
          setPanelState(activeMenuOrNull().getTag());
          break;
        }
        
      } else if (this.display.getCurrent() == this.inputBox) {
        // Text-box Back, by pendingAction. The SMS number box reopens the message box with the
        // kept inputText, the display-name box reopens the number box, and the remaining steps
        // return to their form, menu or screen.
        switch (pendingAction) {
        case 0: 
        case 1: 
          returnToPrevious();
          break;
        case 2: 
          showTextInput("SMS Message:", inputText != null ? inputText : "", 160, 0, 1);
          return;
        case 4: 
          screenState = 3;
          break;
        case 5: 
          showTextInput("Mobile Number", "", 320, 3, 4);
          return;
        case 6: 
          screenState = 17;
          break;
        case 10: 
          setPanelState(2);
          break;
        case 13: 
          screenState = 41;
          break;
        case 15: 
          screenState = 40;
          break;
        case 38: 
          showRoomMenu();
          break;
        default: 
          break;
        }
        
        this.display.setCurrent(this);
      } else if ((this.panelState != -1) && (screenState != 14) && (screenState != 42) && (screenState != 30)) {
        switch (screenState) {
        case 3: 
        case 17: 
        case 23: 
          returnToPrevious();
          screenState = 10;
          break;
        case 4: 
          if (this.contactList.getSelectedIndex() == -1) {
            screenState = 3;
            break;
          }
          screenState = 6;
          break;
        case 9: 
          if (this.contactList.getSelectedIndex() != -1) {
            showRoomMenu();
            break;
          }
          returnToPrevious();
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
          // Skipping a setup form during login turns that service off and continues the checks at
          // step 3. From the service menu (phase 2) it returns to the list with that menu open.
          if (this.connectPhase == 0) {
            switch (this.currentIm) {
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
            }
            
            connectStep(3);
            break;
          }
          if (this.connectPhase == 2) {
            this.connectPhase = 4;
            screenState = 10;
            buildImMenu();
          }
          break;
        case 40: 
          screenState = 41;
          break;
        case 44: 
        case 48: 
          selectLocked = false;
          break;
        case 47: 
          // Back in the file picker returns to browsing mode and drops any loaded image.
          this.fileBrowser.mode = 0;
          this.fileBrowser.imageData = null;
          this.fileBrowser.statusText = "ravel.example";
          break;
        default: 
          break;
        }
        
      } else {
        // Screens 14, 30 and 42, and panelState -1, go back to login.
        screenState = 15;
        setPanelState(0);
      }
      repaint();
      return;
    }
    // Select acts on the active menu. With no menu, or while a page selection is locked, it clears
    // the viewer selection instead. Marked items are ignored. Panel-specific cases run first, and
    // items not handled there fall through to matching by item text below.
    if (command == this.selectCommand) {
      MenuList menu;
      if (((menu = activeMenuOrNull()) == null) || (selectLocked)) {
        this.imageLoader.clearSelection();
        selectLocked = false;
        repaint();
        return;
      }
      if (!menu.isItemMarked(menu.getSelected()))
      {
        String selectedItem = menu.getItemText(menu.getSelected());
        switch (this.panelState) {
        case 1: 
        case 2: 
        case 3: 
        case 10: 
        case 39: 
        {
          // In the main menus, an item carrying a URL detail opens it directly, with the contact's
          // id and chat status (contact menu) or the group id (group menu) appended. Example:
          // detail "u?" for contact 7 with status 1 loads "u?cid=7&pres=1".
          String url;
          if ((url = menu.getItemDetail(menu.getSelected())) != null) {
            if (this.panelState == 1) {
              this.selectedContact = ContactStore.get(ContactStore.getSelected());
              startLoading(url + "cid=" + this.selectedContact.id + "&pres=" + this.selectedContact.chatStatus, null, 48);
              return;
            }
            if (this.panelState == 2) {
              this.selectedGroup = ContactStore.get(ContactStore.getSelected());
              startLoading(url + "gid=" + this.selectedGroup.groupId, null, 48);
              return;
            }
            startLoading(url, null, 48);
            return;
          }
          break;
        }
        case 7: 
          // A room-list item with a URL detail opens it with the recent rooms added as numbered
          // fields: each ';'-separated piece of joinRecords becomes fN=piece, joined by '&'.
          if (this.activeMenu.getItemDetail(this.activeMenu.getSelected()) != null) {
            String fields = joinRecords();
            String formData = "";
            int f = 0;
            for (int j = 1; (fields != null) && (f < fields.length()); j++) {
              int mark = fields.indexOf(";", f);
              if (mark == -1) {
                mark = fields.length();
              }
              if (formData.length() == 0) {
                formData = formData + "f" + j + "=" + fields.substring(f, mark);
              } else
                formData = formData + "&f" + j + "=" + fields.substring(f, mark);
              f = mark + 1;
            }
            startLoading(this.activeMenu.getItemDetail(this.activeMenu.getSelected()) + formData, null, 48);
            return;
          }
          // Fixed actions: 1 requests the unfiltered list, 2 opens room search, 3 opens room
          // creation, and 4 and 5 move roomPage forward or back under the current filter.
          if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) != -1)
          {
            if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) == 1) {
              this.roomFilter = null;
              showPanel("Chat Rooms", 0, "Ravel...");
              this.connection.sendDialogRequest(null, -1, null);
            }
            else if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) == 2) {
              screenState = 34;
              setPanelState(0);
            }
            else if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) == 3) {
              this.roomFilter = null;
              screenState = 11;
              setPanelState(0);
            }
            else if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) == 4) {
              showPanel("Chat Rooms", 0, "Ravel...");
              this.connection.sendDialogRequest(this.roomFilter != null ? this.roomFilter : null, ++roomPage, null);
            }
            else if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) == 5) {
              showPanel("Chat Rooms", 0, "Ravel...");
              this.connection.sendDialogRequest(this.roomFilter != null ? this.roomFilter : null, --roomPage, null);
            }
            
            repaint();
            return;
          }
          
          // Any other item is a room. It is saved as recent, and a join request (703) is sent
          // behind a busy panel whose Back returns to this list.
          addRecent(this.activeMenu.getItemText(this.activeMenu.getSelected()));
          
          showPanel("Chat Rooms", 7, "LG MASUK RUM....");
          this.connection.sendRequestWithText((short)703, this.activeMenu.getItemText(this.activeMenu.getSelected()));
          
          return;
        case 9: 
          showPanel("Presence", 0, "Changing Presence");
          this.connection.sendPresence(this.activeMenu.getItemValue(this.activeMenu.getSelected()));
          return;
        case 25: 
          // Opens the chat for the selected contact with the chosen service type, taken from the
          // item value.
          this.contactList.openChat(this.selectedContact, this.activeMenu.getItemValue(this.activeMenu.getSelected()), 1);
          repaint();
          return;
        case 27: 
          this.currentIm = this.activeMenu.getItemValue(this.activeMenu.getSelected());
          buildImMenu();
          repaint();
          return;
        case 28: 
          // Photo sources: camera opens the capture form (screen 45), falling back to an error
          // panel if it can't be created. Storage opens the file picker (47). Scrapbook opens
          // sendPhotoUrl, fetching it first when it is unknown.
          if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("From Camera")) {
            try
            {
              screenState = 45;
              this.panelState = 0;
              this.cameraForm.deleteAll();
              this.cameraCapture = new PhotoCapture(this);
              this.display.setCurrent(this.cameraForm);
              return;
            } catch (Exception e) {
              this.display.setCurrent(this);
              if (pendingAction == 26) {
                screenState = 48;
              } else {
                screenState = 6;
              }
              showInfo("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " + e.getMessage(), pendingAction, "Error", 0, 6, 21);
              
              repaint();
              return;
            }
          }
          if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("From Storage")) {
            screenState = 47;
            this.panelState = 0;
            this.fileBrowser = new FilePicker(this);
            this.fileBrowser.state = 0;
            this.fileBrowser.start();
            repaint();
            return;
          }
          if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("From Scrapbook")) {
            if (sendPhotoUrl == null) {
              showPanel("Send Photo", getPanelState(), "Ravel...");
              this.connection.sendProfileField((byte)6, null);
              return;
            }
            startLoading(sendPhotoUrl, null, 48);
            repaint();
          }
          return;
        case 29: 
        {
          String itemText = this.activeMenu.getItemText(this.activeMenu.getSelected());
          // An extra item with a URL detail opens it with the chat's identity appended: roomName
          // for rooms, gcid for group chats, imType and cid for contacts.
          if (this.activeMenu.getItemDetail(this.activeMenu.getSelected()) != null) {
            String params;
            if ((chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex())).getType() == 3) {
              params = "roomName=" + chatItem.getId();
            }
            else if (chatItem.getType() == 2) {
              params = "gcid=" + chatItem.getId();
            }
            else
              params = "imType=" + chatItem.getImType() + "&cid=" + chatItem.getCid();
            startLoading(this.activeMenu.getItemDetail(this.activeMenu.getSelected()) + params, null, 48);
            
            return;
          }
          
          // For rooms and group chats, the member list is fetched first, with pendingAction 40
          // marking it for profile viewing. A direct chat fetches the buddy's profile straight
          // away.
          if (itemText.equals("View User's Profile")) {
            if ((chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex())).getType() == 3) {
              pendingAction = 40;
              showPanel("View User's Profile", getPanelState(), "List room users");
              this.connection.sendRequestWithText((short)707, chatItem.getId());
            }
            else if (chatItem.getType() == 2) {
              pendingAction = 40;
              showPanel("Group Chat", 0, "Ravel...");
              this.connection.sendRequestWithText((short)754, chatItem.getId());
            }
            else if (chatItem.getBuddyName() != null) {
              showPanel("View Profile", getPanelState(), "Ravel...");
              this.connection.sendProfileField((byte)2, chatItem.getBuddyName());
            }
            chatItem = null;
          }
          else if (itemText.equals("Invite User")) {
            // Invite lists contacts that have a username, are not at status 99 and are not the
            // signed-in user. An empty list shows a warning instead.
            this.activeMenu = new MenuList(this, 32, "Invite User", 0);
            synchronized (this.contactStore) {
              int count = ContactStore.size();
              for (int i = 0; i < count; i++) {
                if ((ContactStore.get(i).type == 1) && (ContactStore.get(i).imUsername != null) && (ContactStore.get(i).mainStatus != 99) && (!ContactStore.get(i).imUsername.equals(ServerThread.credentials[0])))
                {
                  this.activeMenu.addItem(-1, ContactStore.get(i).imUsername, (byte)1, null, -1);
                }
              }
            }
            if (this.activeMenu.getItemCount() == 0) {
              showInfo("None of your contacts are online.", pendingAction, "Warning", 29, screenState, 21);
            }
            else {
              setPanelState(32);
            }
          } else if (itemText.equals("Private Chat")) {
            // Private Chat, Kick and Mute all fetch the room's users first (707). pendingAction
            // 41, 39 or 105 records which action that list is for.
            pendingAction = 41;
            showPanel("Private Chat", 29, "Ravel...");
            this.connection.sendRequestWithText((short)707, this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          }
          else if (itemText.equals("Kick User")) {
            pendingAction = 39;
            showPanel("Kick User", 29, "Ravel...");
            this.connection.sendRequestWithText((short)707, this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          }
          else if (itemText.equals("Mute User")) {
            pendingAction = 105;
            showPanel("Mute User", 29, "Ravel...");
            this.connection.sendRequestWithText((short)707, this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          }
          else if (itemText.equals("Leave Room")) {
            showPanel("Leave Room", 0, "ravel.example");
            this.connection.sendRequestWithText((short)704, this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          }
          else if (itemText.equals("Add to Contact List")) {
            // With a buddy name, the add-contact form opens prefilled. Without one (group chat),
            // the members are fetched first with pendingAction 42.
            if (this.contactList.getEntry(this.contactList.getSelectedIndex()).getBuddyName() != null) {
              this.currentDialog = new FormScreen("Add mig33 contact", 4, this.contactList.getEntry(this.contactList.getSelectedIndex()).getBuddyName());
              screenState = 4;
              setPanelState(0);
            } else {
              pendingAction = 42;
              showPanel("Group Chat", 0, "Ravel...");
              this.connection.sendRequestWithText((short)754, this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
            }
          }
          else if (itemText.equals("Block User")) {
            pendingAction = 35;
            // Blocking asks for confirmation; Continue with pendingAction 35 sends the block.
            this.confirmMenu = new MenuList(this, 22, "Block User", getPanelState());
            this.confirmMenu.wrapText("Are you sure you would like to block " + this.contactList.getEntry(this.contactList.getSelectedIndex()).getBuddyName() + " ?");
            setPanelState(22);
          }
          else if (itemText.equals("Close Chat")) {
            // Group chats are left on the server (753); other chats are only removed locally.
            if (this.contactList.getEntry(this.contactList.getSelectedIndex()).getType() == 2) {
              showPanel("Leave Room", 0, "Leaving group chat...");
              this.connection.sendRequestWithText((short)753, this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
            } else {
              this.contactList.removeSelected();
              setPanelState(0);
            }
          }
          else if (itemText.equals("Send Photo")) {
            // pendingAction -1 marks the photo as a chat attachment; the page-upload path uses 26.
            this.activeMenu = new MenuList(this, 28, "Send Photo", getPanelState());
            pendingAction = -1;
            this.activeMenu.addItem(-1, "From Camera", UiUtil.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
            this.activeMenu.addItem(-1, "From Storage", UiUtil.isFileConnectionSupported() ? (byte)1 : (byte)2, null, -1);
            this.activeMenu.addItem(-1, "From Scrapbook", (byte)1, null, -1);
            setPanelState(28);
          }
          
          repaint();
          return;
        }
        case 30: 
          showPanel("Kick User", 0, "Request Kick...");
          // Kicks the chosen user from the open room.
          this.connection.sendTwoFieldRequest((short)706, this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          return;
        case 31: 
          // Item 0 of the private-chat list asks for a username; any other item opens a chat with
          // that user at once.
          if (this.activeMenu.getSelected() == 0) {
            showTextInput("Enter Username", "", 320, 0, 38);
            return;
          }
          (pendingContact = new Buddy(this.activeMenu.getItemText(this.activeMenu.getSelected()), 1, 1, 0)).setAttribute(57, this.activeMenu.getItemText(this.activeMenu.getSelected()));
          this.contactList.openChat(pendingContact, 1, 1);
          setPanelState(0);
          repaint();
          return;
        case 32: 
          showPanel("Invite User", getPanelState(), "Inviting user...");
          // Invites the chosen contact; the buddy name is sent only when the chat has no id.
          this.connection.sendMailOrRoomRequest(this.contactList.getEntry(this.contactList.getSelectedIndex()).getId() != null ? null : this.contactList.getEntry(this.contactList.getSelectedIndex()).getBuddyName(), this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          return;
        case 33: 
          // While inserting a name, the chosen user is appended after a space to the trimmed
          // message text.
          if (pendingAction == 44) {
            inputText = this.inputBox.getString().trim();
            this.inputBox.setString(inputText + " " + this.activeMenu.getItemText(this.activeMenu.getSelected()));
            this.panelState = 0;
            pendingAction = 7;
            this.display.setCurrent(this.inputBox);
            return;
          }
          showPanel("View Profile", getPanelState(), "Ravel...");
          this.connection.sendProfileField((byte)2, this.activeMenu.getItemText(this.activeMenu.getSelected()));
          return;
        case 35: 
          if (pendingAction == 42) {
            this.currentDialog = new FormScreen("Add mig33 contact", 4, this.activeMenu.getItemText(this.activeMenu.getSelected()));
            screenState = 4;
            setPanelState(0);
          }
          repaint();
          return;
        case 36: 
          // The selected position is stored as the camera size choice, matching buildCameraMenu's
          // item order.
          saveSetting(8, this.activeMenu.getSelected());
          setPanelState(this.activeMenu.getTag());
          repaint();
          return;
        case 38: 
          // Close Window (or Close Chat) leaves the viewer for the list or the chat and clears its
          // history. Continue re-enters this handler as the Continue command.
          if ((!this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("Close Chat")) && (!this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("Close Window"))) {
            if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("Continue")) {
              setPanelState(0);
              commandAction(this.continueCommand, this);
            }
          } else {
            if (this.contactList.getSelectedIndex() == -1) {
              screenState = 10;
            } else {
              screenState = 6;
            }
            HtmlView.clearHistory();
            setPanelState(0);
            this.imageLoader = null;
          }
          repaint();
          return;
        case 41: 
          // A recent-number pick fills the focused number field.
          this.currentDialog.setItemText(this.currentDialog.getFocusIndex(), this.activeMenu.getItemText(this.activeMenu.getSelected()));
          setPanelState(0);
          repaint();
          break;
        case 42: 
          // A user with an extra value is unmuted (710); others are muted (709).
          if (activeMenuOrNull().getItemExtra(activeMenuOrNull().getSelected()) != null) {
            showPanel("Mute User", 0, "Request Un-Mute...");
            this.connection.sendTwoFieldRequest((short)710, this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
            return;
          }
          showPanel("Mute User", 0, "Request Mute...");
          this.connection.sendTwoFieldRequest((short)709, this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactList.getEntry(this.contactList.getSelectedIndex()).getId());
          return;
        default: 
          break;
        }
        

        // Chat offers each service on which the contact is named, enabled and not at status 99.
        // With one choice it opens directly, using the last matching type (1, 4, 6, 8 or 5).
        // Example: a contact reachable only through the item valued 4 opens a type 4 chat at once.
        if (selectedItem.compareTo("Chat") == 0) {
          int targetType = 1;
          this.selectedContact = ContactStore.get(ContactStore.getSelected());
          this.activeMenu = new MenuList(this, 25, "Chat", getPanelState());
          if ((this.selectedContact.imUsername != null) && (this.selectedContact.mainStatus != 99)) {
            this.activeMenu.addItem(-1, "mig33 chat", (byte)1, null, 1);
          }
          if ((msnEnabled) && (this.selectedContact.msnName != null) && (this.selectedContact.msnStatus != 99))
          {
            this.activeMenu.addItem(-1, "MSN chat", (byte)1, null, 4);
            targetType = 4;
          }
          if ((yahooEnabled) && (this.selectedContact.yahooName != null) && (this.selectedContact.yahooStatus != 99))
          {
            this.activeMenu.addItem(-1, "Yahoo! chat", (byte)1, null, 6);
            targetType = 6;
          }
          if ((gtalkEnabled) && (this.selectedContact.gtalkName != null) && (this.selectedContact.gtalkStatus != 99))
          {
            this.activeMenu.addItem(-1, "Gtalk chat", (byte)1, null, 8);
            targetType = 8;
          }
          if ((aimEnabled) && (this.selectedContact.aimName != null) && (this.selectedContact.aimStatus != 99))
          {
            this.activeMenu.addItem(-1, "AIM chat", (byte)1, null, 5);
            targetType = 5;
          }
          if (this.activeMenu.getItemCount() > 1) {
            setPanelState(25);
          } else
            this.contactList.openChat(this.selectedContact, targetType, 1);
          repaint();
          return;
        }
        // Send Mail asks for the text; pendingAction 8 sends it as message type 9.
        if (selectedItem.compareTo("Send Mail") == 0) {
          this.selectedContact = ContactStore.get(ContactStore.getSelected());
          showTextInput("Write Message:", null, 320, 0, 8);
          this.panelState = 0;
          return;
        }
        if (selectedItem.compareTo("View Profile") == 0) {
          String selected;
          if ((selected = ContactStore.get(ContactStore.getSelected()).imUsername) != null) {
            showPanel("View Profile", getPanelState(), "Ravel...");
            this.connection.sendProfileField((byte)2, selected);
          }
          return;
        }
        // Fills the details form by matching each text field's label to the contact's fields, then
        // shows it as screen 9, so paint keeps this prefilled form.
        if (selectedItem.compareTo("View Details") == 0) {
          this.selectedContact = ContactStore.get(ContactStore.getSelected());
          this.currentDialog = new FormScreen("Contact Details", 9, null);
          for (int i = 0; i < this.currentDialog.getItemCount(); i++) {
            if (this.currentDialog.getItemType(i) == 0) {
              if (this.currentDialog.getItemLabel(i).compareTo("Display Name") == 0) {
                this.currentDialog.setItemText(i, this.selectedContact.displayName);
              }
              else if ((this.currentDialog.getItemLabel(i).compareTo("mig33 Username") == 0) && (this.selectedContact.imUsername != null))
              {
                this.currentDialog.setItemText(i, this.selectedContact.imUsername);
              }
              else if (this.currentDialog.getItemLabel(i).compareTo("Mobile Number") == 0) {
                this.currentDialog.setItemText(i, this.selectedContact.mobileNumber);
              }
              else if (this.currentDialog.getItemLabel(i).compareTo("MSN Username") == 0) {
                this.currentDialog.setItemText(i, this.selectedContact.msnName);
              }
              else if (this.currentDialog.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
                this.currentDialog.setItemText(i, this.selectedContact.yahooName);
              }
              else if (this.currentDialog.getItemLabel(i).compareTo("AIM Username") == 0) {
                this.currentDialog.setItemText(i, this.selectedContact.aimName);
              } else if (this.currentDialog.getItemLabel(i).compareTo("Gtalk Username") == 0) {
                this.currentDialog.setItemText(i, this.selectedContact.gtalkName);
              }
            }
          }
          screenState = 9;
          setPanelState(0);
          repaint();
          return;
        }
        // Sign In and Sign Out use the same protocol codes as connect: 2, 4 and 3, and otherwise 6
        // for currentIm 87.
        if (selectedItem.compareTo("Sign In") == 0) {
          showPanel("Connect", getPanelState(), "Connecting to " + getImName());
          
          this.connection.sendStatusChange((short)206, this.currentIm == 85 ? 2 : this.currentIm == 86 ? 4 : this.currentIm == 88 ? 3 : 6, 1, showOffline);
          
          return;
        }
        if (selectedItem.compareTo("Sign Out") == 0) {
          showPanel("Disconnect", getPanelState(), "Disconnecting from " + getImName());
          
          this.connection.sendStatusChange((short)302, this.currentIm == 85 ? 2 : this.currentIm == 86 ? 4 : this.currentIm == 88 ? 3 : 6, -1, false);
          
          return;
        }
        // The first time, Edit asks for profile data (905). Once profilePacket exists, the setup
        // form is prefilled from its credential fields: 15/16, 18/19, 24/25 or 21/22, depending on
        // the service.
        if (selectedItem.compareTo("Add/Edit IM") == 0) {
          this.connectPhase = 2;
          if (this.profilePacket == null) {
            showPanel("IM Details", getPanelState(), "Ravel...");
            this.connection.sendEmptyRequest((short)905);
            return;
          }
          if (this.currentIm == 85) {
            this.currentDialog = new FormScreen("MSN Setup", 22, "MSN");
            this.currentDialog.setCredentials(this.profilePacket.getStringValue((short)15) != null ? this.profilePacket.getStringValue((short)15) : "", this.profilePacket.getStringValue((short)16) != null ? this.profilePacket.getStringValue((short)16) : "");
          }
          else if (this.currentIm == 86) {
            this.currentDialog = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
            this.currentDialog.setCredentials(this.profilePacket.getStringValue((short)18) != null ? this.profilePacket.getStringValue((short)18) : "", this.profilePacket.getStringValue((short)19) != null ? this.profilePacket.getStringValue((short)19) : "");
          }
          else if (this.currentIm == 87) {
            this.currentDialog = new FormScreen("Gtalk Setup", 22, "Google Talk");
            this.currentDialog.setCredentials(this.profilePacket.getStringValue((short)24) != null ? this.profilePacket.getStringValue((short)24) : "", this.profilePacket.getStringValue((short)25) != null ? this.profilePacket.getStringValue((short)25) : "");
          }
          else if (this.currentIm == 88) {
            this.currentDialog = new FormScreen("AIM Setup", 22, "AIM");
            this.currentDialog.setCredentials(this.profilePacket.getStringValue((short)21) != null ? this.profilePacket.getStringValue((short)21) : "", this.profilePacket.getStringValue((short)22) != null ? this.profilePacket.getStringValue((short)22) : "");
          }
          
          screenState = 22;
          setPanelState(0);
          repaint();
          return;
        }
        // Opening rooms clears the cached list and sends the recent rooms with the request.
        if (selectedItem.compareTo("Open Chat Rooms") == 0) {
          this.roomFilter = null;
          this.roomList.removeAllElements();
          showPanel("Chat Rooms", 0, "Ravel...");
          this.connection.sendDialogRequest(null, -1, joinRecords());
          
          return;
        }
        if (selectedItem.compareTo("Open Mail") == 0) {
          startLoading(mailUrl, null, 48);
          repaint();
          return;
        }
        // Expand runs under the store lock; Collapse also saves the store.
        if (selectedItem.compareTo("Expand") == 0) {
          synchronized (this.contactStore) {
            this.contactStore.setCollapsed(false, ContactStore.getSelected());
          }
          setPanelState(0);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Collapse") == 0) {
          this.contactStore.setCollapsed(true, ContactStore.getSelected());
          ContactStore.saveAll(true);
          setPanelState(0);
          repaint();
          return;
        }
        // Delete asks for confirmation. The extra warning appears only when the contact has at
        // least one service name.
        if (selectedItem.compareTo("Delete Contact") == 0) {
          pendingAction = 21;
          this.selectedContact = ContactStore.get(ContactStore.getSelected());
          this.confirmMenu = new MenuList(this, 22, "Delete Contact", getPanelState());
          this.confirmMenu.wrapText("You are about to delete \"" + this.selectedContact.displayName + "\" from your contact list." + ((this.selectedContact.msnName == null) && (this.selectedContact.yahooName == null) && (this.selectedContact.aimName == null) && (this.selectedContact.gtalkName == null) ? "" : "This will also delete this contact from your desktop IM."));
          
          setPanelState(22);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Delete Group") == 0) {
          this.selectedGroup = ContactStore.get(ContactStore.getSelected());
          // A group can be deleted only when it is empty and is not the last group.
          if (this.selectedGroup.memberCount == 0) {
            if (this.contactStore.getGroups().size() > 1) {
              pendingAction = 22;
              this.confirmMenu = new MenuList(this, 22, "Delete Group", getPanelState());
              this.confirmMenu.wrapText("You are about to delete the group \"" + this.selectedGroup.groupName + "\" from your contact list.");
              setPanelState(22);
            } else {
              showInfo("You must have at least one group.", pendingAction, "Warning", 2, screenState, 21);
            }
          }
          else {
            showInfo("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning", 2, screenState, 21);
          }
          repaint();
          return;
        }
        if (selectedItem.compareTo("Exit") == 0) {
          showPanel("Logout", 0, "Logging Out...");
          this.connection.sendEmptyRequest((short)300);
          
          return;
        }
        if (selectedItem.compareTo("About mig33") == 0) {
          screenState = 1;
          setPanelState(0);
          repaint();
          return;
        }
        // Make Call needs an activated account. It prefills the destination with the contact's
        // mobile number when known, otherwise focuses that field. It then fills the origin with
        // defaultOrigin and, if the destination was filled, moves focus to the first type-5 item
        // after the origin.
        if (selectedItem.compareTo("Make Call") == 0) {
          if (accountActivated) {
            screenState = 17;
            setPanelState(0);
            this.currentDialog = new FormScreen("Make Call", 17, null);
            Buddy selected = ContactStore.get(ContactStore.getSelected());
            boolean autofocus = true;
            for (int i = 0; i < this.currentDialog.getItemCount(); i++) {
              if ((this.currentDialog.getItemType(i) == 0) || (this.currentDialog.getItemType(i) == 3))
              {
                if ((this.currentDialog.getItemLabel(i) != null) && (this.currentDialog.getItemLabel(i).equals("Destination Number")))
                {
                  if ((selected.type == 1) && (selected.mobileNumber != null)) {
                    this.currentDialog.setItemText(i, selected.mobileNumber);
                  } else {
                    this.currentDialog.setFocus(i);
                    autofocus = false;
                  }
                }
                else if ((this.currentDialog.getItemLabel(i) != null) && (this.currentDialog.getItemLabel(i).equals("Origin Number")))
                {
                  this.currentDialog.setItemText(i, defaultOrigin);
                  if (autofocus) {
                    // Scans forward to the first type-5 item after the origin field; the form must
                    // have one there.
                    for (; this.currentDialog.getItemType(i) != 5; i++);
                    this.currentDialog.setFocus(i);
                  }
                  break;
                }
              }
            }
          }
          else {
            // Without activation a notice opens; Continue with pendingAction 23 then opens
            // authentication.
            activationPending = true;
            this.confirmMenu = new MenuList(this, 22, "Info", getPanelState());
            this.confirmMenu.wrapText("You need to activate your account first.");
            setPanelState(22);
            pendingAction = 23;
          }
          repaint();
          return;
        }
        if (selectedItem.compareTo("Add Contact") == 0) {
          screenState = 3;
          setPanelState(0);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Invite Friend") == 0) {
          screenState = 23;
          setPanelState(0);
          repaint();
          return;
        }
        if (selectedItem.compareTo("My Scrapbook") == 0) {
          if (scrapbookUrl == null) {
            showPanel("My Scrapbook", getPanelState(), "Ravel...");
            this.connection.sendProfileField((byte)1, null);
            return;
          }
          startLoading(scrapbookUrl, null, 48);
          repaint();
          return;
        }
        if (selectedItem.compareTo("mig33 Community") == 0) {
          if (communityUrl == null) {
            showPanel("mig33 Community", getPanelState(), "Ravel...");
            this.connection.sendProfileField((byte)5, null);
            return;
          }
          startLoading(communityUrl, null, 48);
          repaint();
          return;
        }
        // Add Group and Rename Group share one text box and are told apart by pendingAction 0 or
        // 10.
        if ((selectedItem.compareTo("Add Group") == 0) || (selectedItem.compareTo("Rename Group") == 0))
        {
          if (selectedItem.compareTo("Add Group") == 0) {
            pendingAction = 0;
          }
          else if (selectedItem.compareTo("Rename Group") == 0) {
            pendingAction = 10;
            this.selectedGroup = ContactStore.get(ContactStore.getSelected());
          }
          
          setPanelState(0);
          showTextInput(selectedItem.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, pendingAction);
          
          return;
        }
        // SMS asks for the message first, then, through pendingAction 1, for the number, prefilled
        // from the selected contact.
        if (selectedItem.compareTo("Send SMS") == 0) {
          if (accountActivated) {
            pendingAction = 1;
            this.selectedContact = null;
            this.selectedGroup = null;
            if (ContactStore.get(ContactStore.getSelected()).type == 1) {
              this.selectedContact = ContactStore.get(ContactStore.getSelected());
            }
            setPanelState(0);
            showTextInput("SMS Message:", "", 160, 0, 1);
            return;
          }
          activationPending = true;
          pendingAction = 23;
          this.confirmMenu = new MenuList(this, 22, "Info", getPanelState());
          this.confirmMenu.wrapText("You need to activate your account first.");
          setPanelState(22);
          repaint();
          return;
        }
        // Settings refreshes the Current Conn. row to the live connection type each time it opens.
        if (selectedItem.compareTo("Settings") == 0) {
          setPanelState(3);
          this.settingsMenu.reset();
          this.settingsMenu.replaceItem(3, -1, "Current Conn.", (byte)2, Main.state == Main.CONNECTION_HTTP ? "HTTP" : "TCP", -1, null);
          
          repaint();
          return;
        }
        if (selectedItem.compareTo("Move to Group") == 0) {
          this.selectedContact = ContactStore.get(ContactStore.getSelected());
          showGroupMenu("Add to Group", getPanelState());
          setPanelState(8);
          repaint();
          return;
        }
        // Item values are the presence codes sent to the server: 1, 4, 3 and 99.
        if (selectedItem.compareTo("Set Presence") == 0) {
          this.activeMenu = new MenuList(this, 9, "Presence", 0);
          this.activeMenu.addItem(8, "Online", (byte)1, null, 1);
          this.activeMenu.addItem(9, "Away", (byte)1, null, 4);
          this.activeMenu.addItem(10, "Busy", (byte)1, null, 3);
          this.activeMenu.addItem(11, "Appear Offline", (byte)1, null, 99);
          
          setPanelState(9);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Other IM") == 0) {
          buildImList();
          repaint();
          return;
        }
        // Each toggle flips the stored value and relabels its row from a fresh read.
        if (selectedItem.compareTo("Save Password") == 0) {
          saveSetting(1, readSetting(1) == 1 ? 0 : 1);
          this.settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1 ? "ON" : "OFF", -1, null);
          
          setPanelState(3);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Sound") == 0) {
          saveSetting(2, readSetting(2) == 1 ? 0 : 1);
          this.settingsMenu.replaceItem(1, -1, "Sound", (byte)1, readSetting(2) == 1 ? "ON" : "OFF", -1, null);
          
          setPanelState(3);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Emoticons") == 0) {
          // emoticonsEnabled is flipped in memory and then stored, rather than read back like the
          // other toggles.
          emoticonsEnabled = (emoticonsEnabled == 1 ? 0 : 1);
          saveSetting(11, emoticonsEnabled);
          this.settingsMenu.replaceItem(4, -1, "Emoticons", (byte)1, emoticonsEnabled == 1 ? "ON" : "OFF", -1, null);
          
          setPanelState(3);
          repaint();
          return;
        }
        // The run loop does the clearing; this only raises the flag and shows a busy panel.
        if (selectedItem.compareTo("Clear Cache") == 0) {
          showPanel("Clear Cache", getPanelState(), "ravel.example");
          cacheClearPending = true;
          repaint();
          return;
        }
        if (selectedItem.compareTo("My Account") == 0) {
          if (accountUrl == null) {
            showPanel("My Account", getPanelState(), "Ravel...");
            this.connection.sendProfileField((byte)4, null);
            return;
          }
          startLoading(accountUrl, null, 48);
          repaint();
          return;
        }
        if (selectedItem.compareTo("My Profile") == 0) {
          if (profileUrl == null) {
            showPanel("My Profile", getPanelState(), "Ravel...");
            this.connection.sendProfileField((byte)3, null);
            return;
          }
          startLoading(profileUrl, null, 48);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Remove IM") == 0) {
          pendingAction = 30;
          this.confirmMenu = new MenuList(this, 22, "Remove IM", 24);
          this.confirmMenu.wrapText("Removing " + getImName() + " IM will remove all " + getImName() + " contacts as well as your login details for that messenger.");
          
          setPanelState(22);
          repaint();
          return;
        }
        if (selectedItem.compareTo("Blocked Users") == 0) {
          showPanel("Blocked Users", getPanelState(), "Ravel...");
          this.connection.sendPresenceRequest();
          return;
        }
        // Retest clears the calibrated flag. An uncalibrated camera starts the run loop's
        // calibration behind a progress panel (10% per step); otherwise the size list opens.
        if ((selectedItem.compareTo("Camera Settings") == 0) || (selectedItem.compareTo("Camera Retest") == 0))
        {
          if (selectedItem.compareTo("Camera Retest") == 0) {
            saveSetting(9, 0);
          }
          calibrationStep = 1;
          if (readSetting(9) == 0) {
            calibrating = true;
            this.activeMenu = new MenuList(this, 40, "Camera Settings", 3);
            this.activeMenu.wrapText("SABAR...." + calibrationStep * 10 + "%");
            setPanelState(40);
            // Wakes the run loop, which may be waiting for up to 30 s.
            synchronized (this) {
              try {
                notify();
              }
              catch (Exception localException) {}
            }
            return;
          }
          buildCameraMenu();
          repaint();
          return;
        }
      }
      return;
    }
    // Write opens a fresh message box with Send, Back and Insert Emoticon, plus Insert Username in
    // rooms and group chats. pendingAction 7 makes Send post the message.
    if (command == this.writeCommand) {
      pendingAction = 7;
      setPanelState(0);
      this.inputBox = new TextBox("", "", 320, 0);
      this.inputBox.addCommand(this.sendCommand);
      this.inputBox.addCommand(this.backCommand);
      this.inputBox.addCommand(this.insertEmoticonCommand);
      if ((this.contactList.getEntry(this.contactList.getSelectedIndex()).getType() == 2) || (this.contactList.getEntry(this.contactList.getSelectedIndex()).getType() == 3))
      {
        this.inputBox.addCommand(this.insertUsernameCommand);
      }
      this.inputBox.setCommandListener(this);
      this.inputBox.setTitle("Write Message:");
      this.display.setCurrent(this.inputBox);
      this.leftCommand = this.sendCommand;
      
      return;
    }
    // History Back first clears a page selection; otherwise it reloads the previous page, if there
    // is one.
    if (command == this.historyBackCommand) {
      if (selectLocked) {
        selectLocked = false;
        return;
      }
      String url;
      if ((url = HtmlView.popHistory()) != null) {
        startLoading(url, null, 48);
      }
      return;
    }
    // Every command other than Continue and Send is handled in this block; those two share the
    // code after it.
    if ((command != this.continueCommand) && (command != this.sendCommand)) {
      // Finish on the group picker completes whatever asked for a group, passing the chosen group
      // id: adding a phone contact (screen 3), moving a contact (list), adding a user contact (4)
      // or accepting a request (8).
      if (command == this.finishCommand) {
        if (screenState == 3) {
          if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Mobile Number")) {
            showPanel("Add Contact", 8, "ravel.example");
            this.connection.sendRoomCreate(this.inputBox.getString(), inputText, null, null, null, null, null, this.groupPickMenu.getItemValue(this.groupPickMenu.getSelected()), false);
            return;
          }
        } else {
          if (screenState == 10) {
            showPanel("Move to Group", 8, "ravel.example");
            this.connection.moveContact(this.selectedContact.id, this.groupPickMenu.getItemValue(this.groupPickMenu.getSelected()));
            return;
          }
          if (screenState == 4) {
            showPanel("Add Contact", 0, "ravel.example");
            this.connection.sendRoomCreate(null, null, inputText, null, null, null, null, this.groupPickMenu.getItemValue(this.groupPickMenu.getSelected()), activationPending);
            return;
          }
          if (screenState == 8) {
            String[] request = (String[])this.pendingRequests.firstElement();
            showPanel("Accept Contact", 0, "ravel.example");
            this.connection.acceptContact(request[0], activationPending, shareMobileAllowed, this.groupPickMenu.getItemValue(this.groupPickMenu.getSelected()));
            return;
          }
        }
      } else if (command == this.editCommand) {
        // Edit opens a text box for the focused field, or toggles a checkbox (type 6).
        // pendingAction chooses how the text is stored: 11, 9, 25 or 50 on these forms, and 6, 15,
        // 24 or 27 on the others. Constraint 3 (PHONENUMBER) is used for numbers, 65536 (PASSWORD)
        // for passwords outside registration, and 2 (NUMERIC) for the port.
        pendingAction = 50;
        switch (screenState) {
        case 4: 
        case 9: 
        case 15: 
        case 22: 
        case 30: 
          // Types 0, 16 and 1 are text fields; any other non-checkbox type does nothing here.
          if ((this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) != 0) && (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) != 16) && (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) != 1)) {
            if (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) == 6) {
              this.currentDialog.setChecked(this.currentDialog.getFocusIndex(), !this.currentDialog.isChecked(this.currentDialog.getFocusIndex()));
              repaint();
              return;
            }
            break;
          }
          if (screenState == 9) {
            pendingAction = 11;
          } else if (screenState == 15) {
            pendingAction = 9;
          } else if (screenState == 22) {
            pendingAction = 25;
          }
          showTextInput(this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()), this.currentDialog.getItemText(this.currentDialog.getFocusIndex()) != null ? this.currentDialog.getItemText(this.currentDialog.getFocusIndex()) : "", 320, this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Mobile Number") ? 3 : (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Password") && (screenState != 30)) ? 65536 : 0, pendingAction);
          return;
        case 8: 
          this.contactRequestDialog.setChecked(this.contactRequestDialog.getFocusIndex(), !this.contactRequestDialog.isChecked(this.contactRequestDialog.getFocusIndex()));
          repaint();
          return;
        default: 
        {
          pendingAction = 27;
          int constraints = 0;
          if (screenState == 23) {
            if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Mobile Number")) {
              constraints = 3;
            }
          } else if (screenState == 17) {
            if (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) == 6) {
              this.currentDialog.setChecked(this.currentDialog.getFocusIndex(), !this.currentDialog.isChecked(this.currentDialog.getFocusIndex()));
              repaint();
              return;
            }
            pendingAction = 6;
            constraints = 3;
          } else if (screenState == 40) {
            pendingAction = 15;
            constraints = 3;
          } else if (screenState == 14) {
            pendingAction = 24;
            constraints = 3;
          } else if ((screenState == 13) && (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Port"))) {
            constraints = 2;
          }
          showTextInput(this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()), this.currentDialog.getItemText(this.currentDialog.getFocusIndex()) != null ? this.currentDialog.getItemText(this.currentDialog.getFocusIndex()) : "", 320, constraints, pendingAction);
          return;
        }
        }
      } else if (command == this.exitCommand) {
        // Exit logs out first on signed-in screens. On login, the start dialog and the start
        // screen, it closes the app directly.
        if ((screenState != 15) && (screenState != 42) && (screenState != 49)) {
          showPanel("Logout", 0, "Logging Out...");
          this.connection.sendEmptyRequest((short)300);
          return;
        }
        this.main.exit();
      }
      return;
    }
    // Continue or Send with a panel open: pendingAction says what the panel confirms.
    if (this.panelState > 0) {
      switch (pendingAction) {
      // pendingAction 12 returns to login; 16 only closes the panel.
      case 12: 
      case 16: 
        setPanelState(0);
        if (pendingAction == 12) {
          screenState = 15;
        }
        break;
      // An accepted announcement is cleared, and login resumes at step 3.
      case 14: 
        announcement = null;
        setPanelState(0);
        pendingAction = 0;
        connectStep(3);
        break;
      case 15: 
        if (hasInputText()) {
          trimLastNul();
          showPanel("Resend Code", 0, "Requesting Authentication Code...");
          this.connection.sendRequestWithText((short)205, this.inputBox.getString());
        }
        return;
      // Without a pending activation the checks continue at step 1; with one, the notice returns
      // to the list.
      case 18: 
        if (!activationPending) {
          connectStep(1);
          break;
        }
        activationPending = false;
        screenState = 10;
        setPanelState(0);
        break;
      case 19: 
        setPanelState(3);
        break;
      case 20: 
        connectStep(1);
        break;
      case 21: 
        showPanel("Delete Contact", 0, "ravel.example");
        this.connection.sendRequestWithId((short)406, this.selectedContact.id);
        return;
      case 22: 
        showPanel("Delete Group", 0, "ravel.example");
        this.connection.sendRequestWithId((short)409, this.selectedGroup.groupId);
        return;
      case 23: 
        screenState = 41;
        setPanelState(0);
        break;
      case 28: 
        setPanelState(0);
        // Call-through dials the number kept in inputText.
        callThrough(inputText);
        break;
      case 29: 
        showPanel("Make Call", 0, "Request Call Back...");
        this.connection.sendMessageRequest(inputText, callbackOrigin, 0, 1);
        break;
      // Removing a service sends its credentials as empty strings in the profile packet.
      case 30: 
        this.connectPhase = 3;
        if (this.profilePacket == null) {
          this.profilePacket = new Packet((short)906);
        }
        if (this.currentIm == 85) {
          showPanel("Remove IM", getPanelState(), "Remove MSN...");
          this.profilePacket.addEntry(new Attribute((short)15, ""));
          this.profilePacket.addEntry(new Attribute((short)16, ""));
        } else if (this.currentIm == 86) {
          showPanel("Remove IM", getPanelState(), "Remove YAHOO...");
          this.profilePacket.addEntry(new Attribute((short)18, ""));
          this.profilePacket.addEntry(new Attribute((short)19, ""));
        } else if (this.currentIm == 88) {
          showPanel("Remove IM", getPanelState(), "Remove AIM...");
          this.profilePacket.addEntry(new Attribute((short)21, ""));
          this.profilePacket.addEntry(new Attribute((short)22, ""));
        } else if (this.currentIm == 87) {
          showPanel("Remove IM", getPanelState(), "Remove GTalk...");
          this.profilePacket.addEntry(new Attribute((short)24, ""));
          this.profilePacket.addEntry(new Attribute((short)25, ""));
        }
        this.connection.sendSetupComplete();
        break;
      case 35: 
        showPanel("Block User", 29, "ravel.example");
        this.connection.sendFlagRequest(this.contactList.getEntry(this.contactList.getSelectedIndex()).getBuddyName(), true);
        break;
      case 38: 
        // A typed username opens a chat only when, lowercased, it matches an item of the list from
        // position 2 onward.
        if ((hasInputText()) && (this.activeMenu != null)) {
          boolean targetFound = false;
          for (int i = 2; i < this.activeMenu.getItemCount(); i++) {
            if (this.inputBox.getString().toLowerCase().equals(this.activeMenu.getItemText(i))) {
              targetFound = true;
              break;
            }
          }
          
          if (targetFound) {
            (pendingContact = new Buddy(this.inputBox.getString().toLowerCase(), 1, 1, 0)).setAttribute(57, this.inputBox.getString().toLowerCase());
            this.contactList.openChat(pendingContact, 1, 1);
            this.display.setCurrent(this);
          }
        }
        break;
      case 43: 
        // Info panels return to the panel in their tag.
        setPanelState(this.numberMenu.getTag());
        break;
      case 46: 
        setPanelState(0);
        commandAction(this.continueCommand, this);
        break;
      default: 
        break;
      }
      repaint();
      return;
    }
    // Continue or Send from a text box, dispatched on pendingAction.
    if (this.display.getCurrent() == this.inputBox) {
      switch (pendingAction) {
      case 0: 
      case 8: 
      case 10: 
        // Add Group, Rename and Send Mail act only on non-empty text.
        if (hasInputText()) {
          if (pendingAction == 0) {
            showPanel("Add Group", 0, "ravel.example");
            this.connection.sendAddGroup(this.inputBox.getString());
            return;
          }
          if (pendingAction == 10) {
            showPanel("Update", 0, "ravel.example");
            this.connection.sendRenameRequest(this.inputBox.getString(), this.selectedGroup.groupId);
            return;
          }
          if (pendingAction == 8) {
            showPanel("Send Mail", 0, "ravel.example");
            this.connection.sendMessage((short)9, this.selectedContact.imUsername, this.selectedContact.id, this.inputBox.getString(), null, (short)1);
          }
        }
        return;
      case 1: 
        // SMS step 1 keeps the message in inputText and asks for the number; step 2 sends both.
        inputText = this.inputBox.getString();
        showTextInput("Mobile Number", (this.selectedContact != null) && (this.selectedContact.mobileNumber != null) ? this.selectedContact.mobileNumber : "", 320, 3, 2);
        return;
      case 2: 
        if (hasInputText()) {
          trimLastNul();
          showPanel("SMS", 0, "Sending SMS...");
          this.connection.sendMessage((short)2, this.inputBox.getString(), -1, inputText, null, (short)1);
        }
        return;
      case 4: 
        if (hasInputText()) {
          trimLastNul();
          inputText = this.inputBox.getString();
          showTextInput("Display Name", "", 320, 0, 5);
        }
        return;
      case 5: 
        // Phone contact: with more than one group a picker opens; otherwise the contact is added
        // to the first group straight away.
        if ((this.inputBox.getString() != null) && (!this.inputBox.getString().trim().equals(""))) {
          if (showGroupMenu("Add to Group", getPanelState()) > 1) {
            setPanelState(8);
            break;
          }
          showPanel("Add Contact", 0, "ravel.example");
          this.connection.sendRoomCreate(this.inputBox.getString(), inputText, null, null, null, null, null, this.groupPickMenu.getItemValue(0), false);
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
        // Username fields are stored lowercased; other values lose a trailing NUL first.
        if (((Displayable)this.inputBox).getTitle().equals("Username"))
        {
          this.currentDialog.setItemText(this.currentDialog.getFocusIndex(), this.inputBox.getString().toLowerCase());
          break;
        }
        trimLastNul();
        this.currentDialog.setItemText(this.currentDialog.getFocusIndex(), this.inputBox.getString());
        break;
      case 7: 
      {
        String messageText;
        // The message is echoed into the chat unless it starts with '/'. It is then sent by room
        // or group id, else by contact id, else by buddy name.
        if ((messageText = this.inputBox.getString().trim()).length() > 0) {
          synchronized (this.contactList) {
            chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex());
            if (!messageText.startsWith("/")) {
              chatItem.update(0, ServerThread.credentials[0], messageText, EmoticonGrid.encode(messageText), (short)1, -1, -1);
            }
            if (chatItem.getId() != null) {
              this.connection.sendMessageWithSender((short)chatItem.getImType(), chatItem.getId(), messageText, chatItem.getType(), null, (short)1);
            }
            else if (chatItem.getCid() != -1) {
              this.connection.sendMessage((short)chatItem.getImType(), chatItem.getHandle(), chatItem.getCid(), messageText, null, (short)1);
            }
            else if (chatItem.getBuddyName() != null) {
              this.connection.sendMessage((short)chatItem.getImType(), chatItem.getBuddyName(), -1, messageText, null, (short)1);
            }
          }
          screenState = 6;
          break;
        }
        return;
      }
      case 13: 
        if (hasInputText()) {
          showPanel("Authenticate Account", 0, "ravel.example");
          this.connection.sendRequestWithText((short)204, this.inputBox.getString());
        }
        break;
      case 31: 
        if (hasInputText()) {
          showPanel("Add Contact", 0, "ravel.example");
          // The label of the focused add-contact button picks which service field carries the
          // name.
          if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("MSN")) {
            this.connection.sendRoomCreate(null, null, null, null, this.inputBox.getString().trim(), null, null, -1, false);
            return;
          }
          if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Yahoo!")) {
            this.connection.sendRoomCreate(null, null, null, null, null, this.inputBox.getString().trim(), null, -1, false);
            return;
          }
          if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Google Talk")) {
            this.connection.sendRoomCreate(null, null, null, null, null, null, this.inputBox.getString().trim(), -1, false);
            return;
          }
          if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("AIM")) {
            this.connection.sendRoomCreate(null, null, null, this.inputBox.getString().trim(), null, null, null, -1, false);
          }
        }
        return;
      case 47: 
        this.imageLoader.setInputValue(this.inputBox.getString());
        break;
      case 50: 
        // Username fields are stored lowercased.
        if ((!this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("mig33 Username")) && (!this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Recipient username")))
        {
          this.currentDialog.setItemText(this.currentDialog.getFocusIndex(), this.inputBox.getString());
          break;
        }
        this.currentDialog.setItemText(this.currentDialog.getFocusIndex(), this.inputBox.getString().toLowerCase());
        break;
      default: 
        break;
      }
      this.display.setCurrent(this);
      repaint();
      return;
    }
    // Continue on a screen mostly submits or navigates the focused form.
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
      // errorMenu is recreated so a validation failure below can set its message.
      this.errorMenu = new MenuList(this, 21, "Error", 0);
      // The Help? button asks the server for this form's help text, with id 34 or 4 for calls, 5
      // for registration, 2 for room creation and 1 for room search.
      if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).compareTo("Help?") == 0) {
        if (screenState == 17) {
          showPanel("Make Call", 0, "Ravel...");
          if (useCallThrough) {
            this.connection.requestHelp(34);
          } else {
            this.connection.requestHelp(4);
          }
        } else if (screenState == 30) {
          showPanel("Registration", 0, "Ravel...");
          this.connection.requestHelp(5);
        } else if (screenState == 11) {
          showPanel("Create Room", 0, "Ravel...");
          this.connection.requestHelp(2);
        } else if (screenState == 34) {
          showPanel("Search Room", 0, "Ravel...");
          this.connection.requestHelp(1);
        }
      } else if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("mig33")) {
        screenState = 4;
      } else {
        // Buttons that lead to another screen or text box are handled by label before any
        // validation.
        String label = this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex());
        if (label.equals("Mobile Number") && (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) == 5)) {
          showTextInput("Mobile Number", "", 320, 3, 4);
          return;
        }
        if (label.equals("MSN")) {
          showTextInput("MSN Username", "", 320, 0, 31);
          return;
        }
        if (label.equals("AIM")) {
          showTextInput("AIM Username", "", 320, 0, 31);
          return;
        }
        if (label.equals("Google Talk")) {
          showTextInput("Gtalk Username", "", 320, 0, 31);
          return;
        }
        if (label.equals("Yahoo!") && (screenState == 3)) {
          showTextInput("Yahoo! ID", "", 320, 0, 31);
          return;
        }
        if (label.equals("Connection Type")) {
          connectionTypeMode = true;
          screenState = 42;
          repaint();
          return;
        }
        if (label.equals("Enter Code")) {
          showTextInput("Enter Code", "", 320, 2, 13);
          return;
        }
        if (label.equals("Resend Code")) {
          screenState = 40;
        } else if (label.equals("Remind me later")) {
          if (!activationPending) {
            connectStep(2);
          } else {
            activationPending = false;
            screenState = 10;
          }
        } else if (label.equals("Forgot Details")) {
          screenState = 14;
        } else if (!label.equals("Register")) {
          inputValid = true;
          shareMobile = false;
          loginName = null;
          loginPassword = null;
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
          fieldName = null;
          fieldValue = null;
          fieldFilled = false;
          String securityCode = null;
          for (int i = 0; i < this.currentDialog.getItemCount(); i++) {
            fieldName = this.currentDialog.getItemLabel(i);
            fieldFilled = ((fieldValue = this.currentDialog.getItemText(i)) != null) && (fieldValue.length() > 0);
            // Types 0, 16 and 3 are text fields handled by label below. Type 1 is a password, and
            // type 6 is a checkbox whose text names a setting.
            if ((this.currentDialog.getItemType(i) != 0) && (this.currentDialog.getItemType(i) != 16) && (this.currentDialog.getItemType(i) != 3)) {
              if (this.currentDialog.getItemType(i) == 1) {
                if (fieldName.equals("Password")) {
                  if (!fieldFilled) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                  loginPassword = fieldValue;
                  if (screenState == 15) {
                    loginPassword = fieldValue.toString();
                  }
                }
              } else if (this.currentDialog.getItemType(i) == 6) {
                if (this.currentDialog.getItemText(i).equals("TC")) {
                  if (!this.currentDialog.isChecked(i)) {
                    inputValid = false;
                    this.errorMenu.setMessage("You must agree to the terms and conditions.");
                    break;
                  }
                } else if (this.currentDialog.getItemText(i).equals("Share Mobile")) {
                  shareMobile = this.currentDialog.isChecked(i);
                } else if (this.currentDialog.getItemText(i).equals("Save Password")) {
                  saveSetting(1, this.currentDialog.isChecked(i) ? 1 : 0);
                  this.settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1 ? "ON" : "OFF", -1, null);
                } else if (this.currentDialog.getItemText(i).equals("Sign in as Invisible")) {
                  saveSetting(13, this.currentDialog.isChecked(i) ? 1 : 0);
                } else if (this.currentDialog.getItemText(i).equals("Call-through")) {
                  // Call-through is stored as 2 when checked and 1 otherwise.
                  saveSetting(15, this.currentDialog.isChecked(i) ? 2 : 1);
                } else {
                  // Service checkboxes store their enabled setting; any other checkbox label is
                  // stored as setting 6.
                  int settingId;
                  if (this.currentDialog.getItemLabel(i).equals("MSN")) {
                    settingId = 4;
                  } else if (this.currentDialog.getItemLabel(i).equals("Yahoo!")) {
                    settingId = 5;
                  } else if (this.currentDialog.getItemLabel(i).equals("AIM")) {
                    settingId = 7;
                  } else if (this.currentDialog.getItemLabel(i).equals("Google Talk")) {
                    settingId = 3;
                  } else {
                    settingId = 6;
                  }
                  saveSetting(settingId, this.currentDialog.isChecked(i) ? 1 : 0);
                  if (this.currentDialog.getItemLabel(i).equals("Show offline contacts")) {
                    showOffline = this.currentDialog.isChecked(i);
                  }
                }
              }
            } else if ((!fieldName.equals("Username")) && (!fieldName.equals("Recipient username"))) {
              if ((!fieldName.equals("Display Name")) && (!fieldName.equals("Your name"))) {
                if (fieldName.equals("mig33 Username")) {
                  // Usernames and mobile numbers are optional only on the details form (9).
                  if (fieldFilled) {
                    mig33Username = fieldValue;
                  } else if (screenState != 9) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                } else if (fieldName.equals("MSN Username")) {
                  if (fieldFilled) {
                    msnUsername = fieldValue;
                  }
                } else if (fieldName.equals("AIM Username")) {
                  if (fieldFilled) {
                    aimUsername = fieldValue;
                  }
                } else if (fieldName.equals("Gtalk Username")) {
                  if (fieldFilled) {
                    gtalkUsername = fieldValue;
                  }
                } else if (fieldName.equals("Yahoo! ID")) {
                  if (fieldFilled) {
                    yahooId = fieldValue;
                  }
                } else if (fieldName.equals("Password")) {
                  if (!fieldFilled) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                  loginPassword = fieldValue;
                } else if (fieldName.equals("Enter Security Code")) {
                  if (!fieldFilled) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                  securityCode = fieldValue;
                } else if (fieldName.equals("Mobile Number")) {
                  if (fieldFilled) {
                    mobileNumber = fieldValue;
                  } else if (screenState != 9) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                } else if (fieldName.equals("Destination Number")) {
                  if (!fieldFilled) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                  destinationNumber = fieldValue;
                } else if (fieldName.equals("Origin Number")) {
                  if (!fieldFilled) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                  originNumber = fieldValue;
                } else if ((!fieldName.equals("Room Name")) && (!fieldName.equals("New room name"))) {
                  if (fieldName.equals("Server")) {
                    if (!fieldFilled) {
                      inputValid = false;
                      this.errorMenu.setMessage(fieldName + " is required.");
                      break;
                    }
                    serverHost = fieldValue;
                  } else if (fieldName.equals("Port")) {
                    if (!fieldFilled) {
                      inputValid = false;
                      this.errorMenu.setMessage(fieldName + " is required.");
                      break;
                    }
                    serverPort = fieldValue;
                  }
                } else {
                  if (!fieldFilled) {
                    inputValid = false;
                    this.errorMenu.setMessage(fieldName + " is required.");
                    break;
                  }
                  roomName = fieldValue;
                }
              } else {
                if (!fieldFilled) {
                  inputValid = false;
                  this.errorMenu.setMessage(fieldName + " is required.");
                  break;
                }
                displayName = fieldValue;
              }
            } else {
              if (!fieldFilled) {
                inputValid = false;
                this.errorMenu.setMessage(fieldName + " is required.");
                break;
              }
              loginName = this.currentDialog.getItemText(i);
              if (screenState == 15) {
                mig33Username = fieldValue;
              }
            }
          }
          // On success each form sends its request behind a busy panel; a failure shows errorMenu
          // as panel 21.
          if (inputValid) {
            switch (screenState) {
            case 4: 
              inputText = mig33Username;
              // activationPending carries the Share Mobile choice through to the group-picker
              // Finish handler.
              activationPending = shareMobile;
              if (showGroupMenu("Add to Group", getPanelState()) > 1) {
                setPanelState(8);
                repaint();
                break;
              }
              showPanel("Add Contact", 0, "ravel.example");
              this.connection.sendRoomCreate(null, null, mig33Username, null, null, null, null, this.groupPickMenu.getItemValue(0), shareMobile);
              break;
            case 9: 
              showPanel("Update Details", 0, "ravel.example");
              this.connection.sendUpdateDetails(displayName, mobileNumber, mig33Username, msnUsername, yahooId, aimUsername, gtalkUsername, this.selectedContact.id, this.selectedContact.groupId);
              break;
            case 11: 
              showPanel("Create Room", 0, "ravel.example");
              this.connection.sendRequestWithText((short)705, roomName);
              break;
            case 13: 
              // Manual connection switches to TCP with the entered gateway host and port, then
              // pings with request 2.
              Main.state = Main.CONNECTION_TCP;
              NetworkThread.gatewayHost = serverHost;
              NetworkThread.gatewayPort = serverPort;
              showPanel("Ping", 0, "Testing Connection...");
              this.connection.sendEmptyRequest((short)2);
              break;
            case 14: 
              showPanel("Forgot Details", 0, "Requesting Info...");
              this.connection.sendStatusRequest(mobileNumber);
              break;
            case 15: 
              showPanel("Login", 0, "LG KONEK...");
              this.connection.sendLogin(mig33Username, loginPassword);
              break;
            case 17: 
              showPanel("Make Call", 0, "Ravel...");
              // Call now saves both numbers as most recent and sends the call request; Compare
              // Rates sends the same numbers with 0 as the last value.
              if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Call now")) {
                saveList("Destination Number", destinationNumber, recentDestinations);
                saveList("Origin Number", originNumber, recentOrigins);
                // With call-through on, the last value is the stored call-through setting (1 or
                // 2); otherwise it is 1.
                this.connection.sendMessageRequest(originNumber, destinationNumber, 1, useCallThrough ? readSetting(15) : 1);
                break;
              }
              if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Compare Rates")) {
                this.connection.sendMessageRequest(originNumber, destinationNumber, 1, 0);
              }
              break;
            case 22: 
              // Credentials are added to the profile packet under the service's attribute ids,
              // then sent.
              if (this.profilePacket == null) {
                this.profilePacket = new Packet((short)906);
              }
              if (this.currentIm == 85) {
                showPanel("MSN Setup", getPanelState(), "ravel.example");
                this.profilePacket.addEntry(new Attribute((short)15, loginName));
                this.profilePacket.addEntry(new Attribute((short)16, loginPassword));
                this.profilePacket.addEntry(new Attribute((short)17, (byte)0));
              }
              else if (this.currentIm == 86) {
                showPanel("Yahoo! Setup", getPanelState(), "ravel.example");
                this.profilePacket.addEntry(new Attribute((short)18, loginName));
                this.profilePacket.addEntry(new Attribute((short)19, loginPassword));
                this.profilePacket.addEntry(new Attribute((short)20, (byte)0));
              }
              else if (this.currentIm == 87) {
                showPanel("Gtalk Setup", getPanelState(), "ravel.example");
                this.profilePacket.addEntry(new Attribute((short)24, loginName));
                this.profilePacket.addEntry(new Attribute((short)25, loginPassword));
                this.profilePacket.addEntry(new Attribute((short)26, (byte)0));
              }
              else if (this.currentIm == 88) {
                showPanel("AIM Setup", getPanelState(), "ravel.example");
                this.profilePacket.addEntry(new Attribute((short)21, loginName));
                this.profilePacket.addEntry(new Attribute((short)22, loginPassword));
                this.profilePacket.addEntry(new Attribute((short)23, (byte)0));
              }
              this.connection.sendSetupComplete();
              break;
            case 23: 
              showPanel("Invite Friend", 0, "ravel.example");
              this.connection.sendPairRequest(mobileNumber, displayName);
              break;
            case 30: 
              showPanel("Registration", 0, "Registering User...");
              this.connection.sendRegistration(loginName, loginPassword, mobileNumber, FormScreen.resources.getStringValue((short)2), securityCode);
              break;
            case 34: 
              this.activeMenu = null;
              this.roomFilter = roomName;
              showPanel("Search Room", 0, "Ravel...");
              this.connection.sendDialogRequest(roomName, -1, null);
              break;
            case 40: 
              showPanel("Resend Code", 0, "ravel.example");
              this.connection.sendRequestWithText((short)205, mobileNumber);
              break;
            default: 
              break;
            }
          } else {
            setPanelState(21);
          }
        } else {
          // Register shows an empty busy panel and sends a disconnect request.
          showPanel("Registration", 0, "");
          this.connection.sendDisconnect();
        }
      }
      repaint();
      return;
    case 8: 
      // Allow reads the two checkboxes: activationPending holds Add to Contact List and
      // shareMobileAllowed holds Share Mobile, both starting as true.
      if (this.contactRequestDialog.getItemLabel(this.contactRequestDialog.getFocusIndex()).equals("Allow")) {
        activationPending = true;
        shareMobileAllowed = true;
        for (int i = 0; i < this.contactRequestDialog.getItemCount(); i++) {
          if (this.contactRequestDialog.getItemType(i) == 6) {
            if (this.contactRequestDialog.getItemText(i).equals("Add to Contact List")) {
              if (!this.contactRequestDialog.isChecked(i)) {
                activationPending = false;
              }
            } else if (this.contactRequestDialog.getItemText(i).equals("Share Mobile") && (!this.contactRequestDialog.isChecked(i))) {
              shareMobileAllowed = false;
            }
          }
        }
        // With more than one group, the picker asks first, and Finish then accepts.
        if (showGroupMenu("Add to Group", getPanelState()) > 1) {
          setPanelState(8);
          this.display.setCurrent(this);
          repaint();
          return;
        }
        showPanel("Accept Contact", 0, "ravel.example");
        synchronized (this.pendingRequests) {
          acceptedRequest = (String[])this.pendingRequests.firstElement();
          this.connection.acceptContact(acceptedRequest[0], activationPending, shareMobileAllowed, this.groupPickMenu.getItemValue(0));
        }
        return;
      }
      if (this.contactRequestDialog.getItemLabel(this.contactRequestDialog.getFocusIndex()).equals("Reject")) {
        showPanel("Contact Request", 0, "ravel.example");
        synchronized (this.pendingRequests) {
          String[] request = (String[])this.pendingRequests.firstElement();
          this.connection.sendRequestWithText((short)414, request[0]);
        }
        return;
      }
      if (this.contactRequestDialog.getItemLabel(this.contactRequestDialog.getFocusIndex()).equals("View User")) {
        synchronized (this.pendingRequests) {
          startLoading(((String[])this.pendingRequests.firstElement())[1], null, 48);
        }
        repaint();
        return;
      }
      // Skip drops the first request; Skip All drops the whole queue.
      if (this.contactRequestDialog.getItemLabel(this.contactRequestDialog.getFocusIndex()).equals("Skip")) {
        synchronized (this.pendingRequests) {
          this.pendingRequests.removeElementAt(0);
        }
        screenState = 10;
        setPanelState(0);
        repaint();
        return;
      }
      if (this.contactRequestDialog.getItemLabel(this.contactRequestDialog.getFocusIndex()).equals("Skip All")) {
        synchronized (this.pendingRequests) {
          this.pendingRequests.removeAllElements();
        }
        screenState = 10;
        setPanelState(0);
        repaint();
        return;
      }
      break;
    case 42: 
      // Manual opens the gateway form. HTTP is stored as the connection type, while any other
      // choice uses TCP without storing it; then a ping is sent.
      if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Manual")) {
        screenState = 13;
        repaint();
        return;
      }
      if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("HTTP")) {
        Main.state = Main.CONNECTION_HTTP;
        saveSetting(10, Main.state);
      } else
        Main.state = Main.CONNECTION_TCP;
      showPanel("Connection", 0, "LG KONEK...");
      this.connection.sendEmptyRequest((short)2);
      return;
    case 43: 
      // Login or registration from the welcome screen.
      if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Login")) {
        screenState = 15;
      } else if (this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()).equals("Registration")) {
        screenState = 30;
        showPanel("Registration", 0, "");
        this.connection.sendDisconnect();
      }
      repaint();
      return;
    case 44: 
    case 46: 
    case 48: 
      // Activating the focused page element returns an action array. Code "2" sends element 1 as a
      // photo message to the open chat, and "0" or "1" load element 1, with element 2, as a page.
      // "4" opens element 1 in the platform browser and exits, and any other code opens the
      // upload-source menu with pendingAction 26.
      if ((pendingResult = this.imageLoader.activate()) != null) {
        if (pendingResult[0].equals("2")) {
          synchronized (this.contactList) {
            (chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex())).update(0, ServerThread.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
            if (chatItem.getCid() != -1) {
              this.connection.sendMessage((short)chatItem.getImType(), chatItem.getHandle(), chatItem.getCid(), pendingResult[1], null, (short)5);
            }
            else if (chatItem.getId() != null) {
              this.connection.sendMessageWithSender((short)chatItem.getImType(), chatItem.getId(), pendingResult[1], chatItem.getType(), null, (short)5);
            }
            else if ((chatItem.getCid() == -1) && (chatItem.getId() == null)) {
              this.connection.sendMessage((short)chatItem.getImType(), chatItem.getHandle(), chatItem.getCid(), pendingResult[1], null, (short)5);
            }
          }
          screenState = 6;
        } else if ((!pendingResult[0].equals("0")) && (!pendingResult[0].equals("1"))) {
          if (pendingResult[0].equals("4")) {
            try {
              this.main.platformRequest(pendingResult[1]);
              this.main.exit();
            } catch (Exception e) {
              showInfo("Unable to invoke native browser: " + e.getMessage(), pendingAction, "Error", 0, screenState, 21);
            }
          } else {
            this.activeMenu = new MenuList(this, 28, "Upload Photos", getPanelState());
            pendingAction = 26;
            this.activeMenu.addItem(-1, "From Camera", UiUtil.isVideoCaptureSupported() ? (byte)1 : (byte)2, null, -1);
            this.activeMenu.addItem(-1, "From Storage", UiUtil.isFileConnectionSupported() ? (byte)1 : (byte)2, null, -1);
            setPanelState(28);
          }
        } else {
          startLoading(pendingResult[1], pendingResult[2], 48);
        }
      }
      repaint();
      return;
    case 45: 
    case 47: 
      // In browse mode, the picker's Continue opens the chosen entry; otherwise the captured or
      // picked image is sent.
      if ((screenState == 47) && (this.fileBrowser.mode == 0)) {
        this.fileBrowser.activate();
        return;
      }
      // pendingAction -1 sends the image to the open chat. 26 uploads it for the page, using the
      // protocol from the page's active element (3 becomes 1), then returns to the viewer.
      if (pendingAction == -1) {
        synchronized (this.contactList) {
          (chatItem = this.contactList.getEntry(this.contactList.getSelectedIndex())).update(0, ServerThread.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
          if (chatItem.getCid() != -1) {
            this.connection.sendMessage((short)chatItem.getImType(), chatItem.getHandle(), chatItem.getCid(), "Sending Photo in progress...", screenState == 45 ? this.cameraCapture.snapshotData : this.fileBrowser.imageData, (short)2);
          }
          else if (chatItem.getId() != null) {
            this.connection.sendMessageWithSender((short)chatItem.getImType(), chatItem.getId(), null, chatItem.getType(), screenState == 45 ? this.cameraCapture.snapshotData : this.fileBrowser.imageData, (short)2);
          }
          else if ((chatItem.getCid() == -1) && (chatItem.getId() == null)) {
            this.connection.sendMessage((short)chatItem.getImType(), chatItem.getHandle(), chatItem.getCid(), "Sending Photo in progress...", screenState == 45 ? this.cameraCapture.snapshotData : this.fileBrowser.imageData, (short)2);
          }
        }
        screenState = 6;
      } else if (pendingAction == 26) {
        short protocol = 1;
        if (this.imageLoader != null) {
          String[] result;
          if ((result = this.imageLoader.activate()) == null) return;
          if ((protocol = Short.parseShort(result[0])) == 3) {
            protocol = 1;
          }
        }
        showPanel("Upload Photos", 0, "ravel.example");
        this.connection.sendFileChunk((short)1, screenState == 45 ? this.cameraCapture.snapshotData : this.fileBrowser.imageData, protocol);
        screenState = 48;
        pendingAction = -1;
      }
      repaint();
      return;
    case 49: 
      // Continue on the start screen opens the connection-type choice.
      this.currentDialog = new FormScreen("mig33", 42, null);
      screenState = 42;
      repaint();
      return;
    default: 
      return;
    }
  }
  
  /**
   * Replaces the text box with a new one carrying Continue and Back, stores index as pendingAction
   * so Continue and Back know the step, and shows it with Continue as the fire-key command.
   */
  public final void showTextInput(String inputTitle, String initialText, int maxCharacters, int constraints, int index)
  {
    this.inputBox = new TextBox(inputTitle, initialText, maxCharacters, constraints);
    this.inputBox.setCommandListener(this);
    this.inputBox.removeCommand(this.editCommand);
    this.inputBox.removeCommand(this.finishCommand);
    this.inputBox.removeCommand(this.sendCommand);
    this.inputBox.removeCommand(this.insertEmoticonCommand);
    this.inputBox.removeCommand(this.insertUsernameCommand);
    this.inputBox.addCommand(this.continueCommand);
    this.inputBox.addCommand(this.backCommand);
    pendingAction = index;
    this.display.setCurrent(this.inputBox);
    this.leftCommand = this.continueCommand;
  }
  
  /**
   * Maps keys by game action. UP (1) and DOWN (6) move in the open panel or screen, LEFT (2) and
   * RIGHT (5) switch chats or scroll, and FIRE (8) triggers leftCommand. Other keys page or jump
   * in lists.
   */
  public final void handleKey(int keyCode) {
    switch (getGameAction(keyCode)) {
    case 1: 
      if (this.panelState > 0) {
        activeMenuOrNull().selectPrevious();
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
        this.contactRequestDialog.scrollUp();
        repaint();
        return;
      case 6: 
        // In a chat, the content area is repainted only when the chat could scroll.
        if (this.contactList.getEntry(this.contactList.getSelectedIndex()).canScrollUp()) {
          repaint(0, barHeight, canvasWidth, canvasHeight - barHeight);
          return;
        }
        break;
      case 7: 
        if (this.textBuffer.pageUp()) {
          repaint();
          return;
        }
        break;
      case 10: 
        this.contactStore.moveUp();
        repaint(0, barHeight, canvasWidth, canvasHeight - barHeight);
        return;
      case 44: 
      case 48: 
        if (loadState > 1) {
          this.imageLoader.focusPrevious();
          repaint();
          return;
        }
        break;
      case 47: 
        this.fileBrowser.scrollUp();
        return;
      default: 
      {
        FormScreen chosenForm;
        (chosenForm = screenState == 8 ? this.contactRequestDialog : this.currentDialog).selectPrevious();
        repaint();
        return;
      }
      }
      break;
    case 2: 
      // Left and right on the list or in a chat move the chat selection.
      if ((this.panelState == 0) && ((screenState == 10) || (screenState == 6))) {
        this.contactList.moveSelection(1);
        return;
      }
      // Left closes the recent-numbers panel.
      if (this.panelState == 41) {
        this.panelState = 0;
        repaint();
        return;
      }
      if ((screenState != 48) && (screenState != 44)) {
        if (screenState == 47) {
          if (this.fileBrowser.scrollLeft()) {
            repaint();
            return;
          }
          break;
        }
        if ((screenState == 7) && (this.textBuffer.previousItem())) {
          repaint();
          return;
        }
        break;
      }
      if ((loadState > 1) && (this.imageLoader.scrollLeft())) {
        repaint();
        return;
      }
      break;
    case 5: 
      if ((this.panelState == 0) && ((screenState == 10) || (screenState == 6))) {
        this.contactList.moveSelection(2);
        return;
      }
      if ((screenState != 48) && (screenState != 44)) {
        if (screenState == 47) {
          if (this.fileBrowser.scrollRight()) {
            repaint();
            return;
          }
          break;
        }
        if (screenState == 7) {
          if (this.textBuffer.nextItem()) {
            repaint();
            return;
          }
          break;
        }
        // Right on a number field of the call form lists recent numbers for that field, or shows a
        // notice when there are none.
        if (screenState == 17) {
          if ((this.panelState == 0) && (this.currentDialog.getItemType(this.currentDialog.getFocusIndex()) == 3)) {
            Vector validNumbers;
            if ((validNumbers = loadList(this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()), this.currentDialog.getItemLabel(this.currentDialog.getFocusIndex()) == "Destination Number" ? recentDestinations : recentOrigins)).size() > 0) {
              this.activeMenu = new MenuList(this, 41, "Recent Numbers", 0);
              this.panelState = 41;
              for (int i = 0; i < validNumbers.size(); i++) {
                this.activeMenu.addItem(-1, validNumbers.elementAt(i).toString(), (byte)1, null, -1);
              }
            }
            else {
              showInfo("You have no recently used numbers.", 43, "Recent Numbers", 0, screenState, 20);
            }
            
            repaint();
            return;
          }
        }
        break;
      }
      if ((loadState > 1) && (this.imageLoader.scrollRight())) {
        repaint();
        return;
      }
      break;
    case 6: 
      if (this.panelState > 0) {
        activeMenuOrNull().selectNext();
        return;
      }
      switch (screenState) {
      case 1: 
      case 12: 
      case 18: 
      case 35: 
      case 36: 
      case 49: 
        this.contactRequestDialog.scrollDown();
        repaint();
        return;
      case 6: 
        if (this.contactList.getEntry(this.contactList.getSelectedIndex()).canScrollDown()) {
          repaint(0, barHeight, canvasWidth, canvasHeight - barHeight);
          return;
        }
        break;
      case 7: 
        if (this.textBuffer.pageDown()) {
          repaint();
          return;
        }
        break;
      case 10: 
        this.contactStore.moveDown();
        repaint(0, barHeight, canvasWidth, canvasHeight - barHeight);
        return;
      case 44: 
      case 48: 
        if (loadState > 1) {
          this.imageLoader.focusNext();
          return;
        }
        break;
      case 47: 
        this.fileBrowser.scrollDown();
        return;
      default: 
      {
        FormScreen chosenForm;
        (chosenForm = screenState == 8 ? this.contactRequestDialog : this.currentDialog).selectNext();
        repaint();
        return;
      }
      }
      break;
    case 8: 
      // Fire on the list prepares the entry's menu, then runs Menu and Select, so the menu's first
      // item (Chat, Expand or Collapse, Open Chat Rooms or Open Mail) acts at once.
      if ((screenState == 10) && (this.panelState == 0)) {
        Buddy selected;
        if ((selected = ContactStore.get(ContactStore.getSelected())).type == 3) {
          this.panelState = 10;
          this.chatMenu.reset();
        } else if (selected.type == 4) {
          this.panelState = 39;
          this.mailMenu.reset();
        } else if (selected.type == 1) {
          this.panelState = 1;
          boolean hasName = (selected.imUsername != null) || (selected.msnName != null) || (selected.yahooName != null) || (selected.aimName != null) || (selected.gtalkName != null);
          // chat stays available unless the contact has an IM name and is offline
          boolean chatEnabled = !(hasName && (selected.chatStatus == 99));
          if (mailUrl != null) {
            if (chatEnabled) {
              this.mainMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
            } else if (selected.imUsername != null) {
              this.mainMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
            } else {
              this.mainMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
            }
          } else {
            this.mainMenu.replaceItem(0, -1, "Chat", chatEnabled ? (byte)1 : (byte)2, null, -1, null);
          }
          this.mainMenu.reset();
        } else if (selected.type == 0) {
          this.panelState = 2;
          this.groupMenu.reset();
        }
        commandAction(this.menuCommand, this);
        commandAction(this.selectCommand, this);
        return;
      }
      // Outside the viewer, fire triggers the current primary command.
      if ((screenState != 48) && (screenState != 44) && (screenState != 46)) {
        if (this.leftCommand != null) {
          commandAction(this.leftCommand, this);
          return;
        }
        break;
      }
      // In the viewer, fire confirms a locked selection, triggers an open panel's command, or
      // opens the menu and selects its first item.
      if (selectLocked) {
        commandAction(this.selectCommand, this);
        return;
      }
      if ((this.leftCommand != null) && (this.panelState != 0)) {
        commandAction(this.leftCommand, this);
        return;
      }
      commandAction(this.menuCommand, this);
      commandAction(this.selectCommand, this);
      return;
    default: 
      // Number keys: 3 and 9 page up and down, and 1 and 7 jump to the first or last contact. Key
      // codes 49 to 57 are the characters '1' to '9'.
      if (this.panelState == 0) {
        if (screenState == 10) {
          if (keyCode == 51) {
            this.contactStore.pageUp();
            return;
          }
          if (keyCode == 57) {
            this.contactStore.pageDown();
            return;
          }
          if (keyCode == 49) {
            this.contactStore.selectFirst();
            return;
          }
          if (keyCode == 55) {
            this.contactStore.selectLast();
            return;
          }
          break;
        }
        if ((screenState != 48) && (screenState != 46) && (screenState != 44)) {
          if (screenState == 7) {
            if (keyCode == 57) {
              if (this.textBuffer.lastPage()) {
                repaint();
                return;
              }
              break;
            }
            if ((keyCode == 51) && (this.textBuffer.firstPage())) {
              repaint();
            }
          }
          break;
        }
        if (keyCode == 57) {
          this.imageLoader.scrollDown();
          return;
        }
        if (keyCode == 51) {
          this.imageLoader.scrollUp();
          return;
        }
      }
      break;
    }
  }
  
  /**
   * Returns the MenuList for the current panel: 0 gives null, fixed menus have fixed ids, and
   * every other panel uses activeMenu.
   */
  private MenuList activeMenuOrNull()
  {
    switch (this.panelState) {
    case 0: 
      return null;
    case 1: 
      return this.mainMenu;
    case 2: 
      return this.groupMenu;
    case 3: 
      return this.settingsMenu;
    case 8: 
      return this.groupPickMenu;
    case 10: 
      return this.chatMenu;
    case 20: 
      return this.numberMenu;
    case 21: 
      return this.errorMenu;
    case 22: 
      return this.confirmMenu;
    case 23: 
      return this.infoMenu;
    case 39: 
      return this.mailMenu;
    default: 
      return this.activeMenu;
    }
  }
  
  /**
   * Draws a black 4-row triangle pointing up, tip at (startX, startY), then restores the previous
   * colour; row i spans 2i + 2 pixels. Example at (10, 5): rows span x 10 to 11, 9 to 12, 8 to 13
   * and 7 to 14 at y 5 to 8.
   */
  public static void drawArrowUp(Graphics g, int startX, int startY) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(startX, startY, startX + 1 + i * 2, startY);
      startX--;
      startY++;
    }
    g.setColor(savedColor);
  }
  
  /**
   * Mirror of drawArrowUp: rows widen upward starting from startY - 1, so the tip points down.
   */
  public static void drawArrowDown(Graphics g, int x1, int startY) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    startY--;
    for (int i = 0; i < 4; i++) {
      g.drawLine(x1, startY, x1 + 1 + i * 2, startY);
      x1--;
      startY--;
    }
    g.setColor(savedColor);
  }
  
  /**
   * Vertical rows widening to the right from (startX, startY), so the tip points left.
   */
  public static void drawArrowLeft(Graphics g, int startX, int startY) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    for (int i = 0; i < 4; i++) {
      g.drawLine(startX, startY, startX, startY + i * 2 + 1);
      startX++;
      startY--;
    }
    g.setColor(savedColor);
  }
  
  /**
   * Mirror of drawArrowLeft starting one pixel left of startX and widening leftward, so the tip
   * points right.
   */
  public static void drawArrowRight(Graphics g, int startX, int y1) {
    savedColor = g.getColor();
    g.setColor(0, 0, 0);
    startX--;
    for (int i = 0; i < 4; i++) {
      g.drawLine(startX, y1, startX, y1 + i * 2 + 1);
      startX--;
      y1--;
    }
    g.setColor(savedColor);
  }
  
  /**
   * Queues a received-file notice; paint shows the newest one.
   */
  public final void addPending(Packet pendingRequest) {
    synchronized (this) {
      this.pendingPanels.addElement(pendingRequest);
    }
  }
  
  /**
   * Removes the newest notice; the queue must not be empty.
   */
  private void removePending() {
    synchronized (this) {
      this.pendingPanels.removeElementAt(this.pendingPanels.size() - 1);
    }
  }
  
  /**
   * Newest notice, or null when there is none.
   */
  private Packet lastPending() {
    synchronized (this.pendingPanels) {
      if (this.pendingPanels.size() > 0) {
        return (Packet)this.pendingPanels.elementAt(this.pendingPanels.size() - 1);
      }
      return null;
    }
  }
  
  /**
   * Background loop. It first waits, up to 10 s or until the splash paint notifies, and runs the
   * one-time setup. After that, each pass runs one calibration step, a pending cache clear or a
   * cursor blink, and otherwise sleeps up to 30 s until notified.
   */
  public final void run()
  {
    for (;;)
    {
      if (initializing) {
        synchronized (this) {
          try {
            wait(10000L);
          }
          catch (Exception localException) {}
        }
        
        // Setup order: stores and views first, then commands, menus and the camera form, then the
        // connection that uses them, and only then the first form.
        this.contactStore = new ContactStore(this);
        this.contactList = new ChatListView(this, this.contactStore);
        this.sendCommand = new Command("Send", 4, 1);
        this.menuCommand = new Command("Menu", 4, 1);
        this.selectCommand = new Command("Select", 4, 1);
        this.editCommand = new Command("Edit", 4, 1);
        this.continueCommand = new Command("Continue", 4, 1);
        this.historyBackCommand = new Command("Back", 2, 1);
        this.finishCommand = new Command("Finish", 4, 1);
        this.unblockCommand = new Command("Unblock", 4, 1);
        this.blankCommand = new Command(" ", 4, 1);
        this.captureCommand = new Command("Capture", 4, 1);
        this.writeCommand = new Command("Write", 2, 1);
        this.closeCommand = new Command("Close", 2, 1);
        this.backCommand = new Command("Back", 2, 1);
        this.exitCommand = new Command("Exit", 2, 1);
        this.okCommand = new Command("Ok", 4, 1);
        this.noCommand = new Command("No", 2, 1);
        this.insertCommand = new Command("Insert", 4, 1);
        this.insertEmoticonCommand = new Command("Insert Emoticon", 4, 1);
        this.insertUsernameCommand = new Command("Insert Username", 4, 1);
        setCommandListener(this);
        buildMenus();
        this.cameraForm.addCommand(this.captureCommand);
        this.cameraForm.addCommand(this.closeCommand);
        this.cameraForm.setCommandListener(this);
        
        this.connection = new ServerThread(this, this.main, this.contactStore, this.contactList);
        this.connection.start();
        
        emoticonsEnabled = readSetting(11);
        // With saved sign-in details the login form opens prefilled, with the password only when
        // saving is on; otherwise the start screen opens.
        if (ServerThread.loadSignIn()) {
          this.currentDialog = new FormScreen("mig33", 15, null);
          this.currentDialog.setCredentials(ServerThread.credentials[0], readSetting(1) == 0 ? null : ServerThread.credentials[1]);
          
          screenState = 15;
        } else {
          this.contactRequestDialog = new FormScreen("mig33", 49, null);
          screenState = 49;
        }
        
        this.textBuffer = new EmoticonGrid(this);
        // Cleared after setup, so paint keeps drawing the splash until everything exists, and the
        // loop never runs this branch again.
        initializing = false;
        repaint();
      }
      else if (calibrating) {
        // One size is tested per pass, with progress shown as 10% per step. Example: after step 3
        // the panel shows 40%.
        if (calibrationStep <= 8) {
          captureSnapshot(calibrationStep);
          calibrationStep += 1;
          this.activeMenu.setMessage("SABAR...." + calibrationStep * 10 + "%");
        }
        else {
          // After step 8, calibration is marked done (setting 9 = 1) and the size list opens.
          calibrating = false;
          saveSetting(9, 1);
          buildCameraMenu();
        }
        repaint();
      }
      else if (cacheClearPending) {
        EmoticonGrid.resetSettings();
        cacheClearPending = false;
        this.infoMenu.stop();
        this.panelState = 3;
        repaint();
      }
      else if (repaintPending) {
        // Blink period is 750 ms, repainting only the title bar.
        this.cursorVisible = (!this.cursorVisible);
        repaint(0, 0, canvasWidth, barHeight);
        try {
          Thread.sleep(750L);
        }
        catch (Exception localException) {}
      }
      else {
        // Idle wait; lockPaint, the calibration start and the splash paint can wake it early.
        synchronized (this) {
          try {
            wait(30000L);
          } catch (Exception localException) {}
        }
      }
    }
  }
  
  /**
   * Defaults set when the class loads; initializing starts true, so the first paint shows the
   * splash.
   */
  static
  {
    emoticonsEnabled = 1;
    recentDestinations = new Vector();
    recentOrigins = new Vector();
    loadTotal = 0;
    loadDone = 0;
    repaintPending = false;
    initializing = true;
    calibrating = false;
    cacheClearPending = false;
    calibrationStep = 1;
    roomPage = 1;
    deviceName = null;
    cameraDisplayMode = 0;
    announcement = null;
    announcementType = 1;
    pendingInfo = null;
    pendingInfoType = 1;
    pendingAlert = null;
    selectLocked = false;
    canContinue = false;
    loadState = 0;
    roomUserItems = new Vector();
    roomExtraItems = new Vector();
    typeOneItems = new Vector();
    typeFourItems = new Vector();
    typeSixItems = new Vector();
    typeFiveItems = new Vector();
    typeEightItems = new Vector();
    typeOtherItems = new Vector();
    emoticonCache = new Hashtable();
    pendingAction = 0;
    inputText = "";
    callbackOrigin = "";
    activationPending = false;
    shareMobileAllowed = false;
    connectionTypeMode = false;
    pendingCount = 0;
    useCallThrough = false;
    inputValid = true;
    shareMobile = false;
    fieldFilled = false;
    // A 1x1 mutable image provides a Graphics for font measurement.
    measureGraphics = Image.createImage(1, 1).getGraphics();
    // Small, bold and large proportional fonts: size 8 is SIZE_SMALL, 16 is SIZE_LARGE and style 1
    // is STYLE_BOLD.
    smallFont = Font.getFont(64, 0, 8);
    boldFont = Font.getFont(64, 1, 8);
    Font.getFont(64, 0, 0);
    largeFont = Font.getFont(64, 0, 16);
    lineHeight = 0;
    lineSpacing = 12;
    ellipsis = "...";
    ellipsisWidth = smallFont.stringWidth(ellipsis);
    boldEllipsisWidth = boldFont.stringWidth(ellipsis);
  }
}
