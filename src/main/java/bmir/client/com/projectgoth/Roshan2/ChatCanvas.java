/*
 * Runs the whole user interface of a chat client on one full-screen MIDP canvas. A background
 * thread started by the constructor waits for the first splash paint, then builds the commands,
 * menus, contact views and the network client, and afterwards serves camera calibration, cache
 * clearing and header blinking. paint draws the screen chosen by the static screenId, overlays the
 * menu chosen by nextState, and rebuilds the soft keys for that pair. commandAction and handleKey
 * are one state machine over screenId, nextState and pendingReturnState, where pendingReturnState
 * records what a text box, confirmation or progress menu returns to. Settings persist in small
 * record stores, one store per setting, with the value kept as decimal text in record 1.
 */
package bmir.client.com.projectgoth.Roshan2;

import support.AlertHelper;
import support.BaseCanvas;
import support.RecordStoreHelper;

import bmir.gif2.ConversationList;
import bmir.gif2.PhotoCapture;
import bmir.gif2.FileBrowser;
import bmir.gif2.Attributes;
import bmir.gif2.Choice;
import bmir.gif2.PageView;
import bmir.gif2.GridPager;
import bmir.gif2.ChatPacket;
import bmir.client.ChatItem;
import bmir.gif2.FormScreen;
import bmir.gif2.ContactDirectory;
import bmir.gif2.PacketEntry;
import bmir.gif2.ScrollableMenu;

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
 * Serves as the displayed Canvas, as the Runnable of its own UI thread, and as the CommandListener
 * for itself, for every text box it creates and for cameraForm, so commandAction must tell these
 * sources apart only by the command and the current state fields.
 */
public final class ChatCanvas extends BaseCanvas implements Runnable, CommandListener {
   /**
    * Screen metrics are set once in the constructor and read by static drawing code, so they
    * assume a single canvas instance.
    */
   public static int screenWidth;
   public static int screenHeight;
   /**
    * headerHeight is one text line plus 4 pixels; contentHeight is the rest of the screen below
    * it.
    */
   public static int headerHeight;
   public static int contentHeight;
   /**
    * Each element is a String[] where [0] identifies the requester (accepted, rejected via 414)
    * and [1] is opened as a page; paint surfaces only the first element, and only on screens 10
    * and 6.
    */
   public Vector pendingRequests = new Vector();
   private Main midlet;
   public ConversationList contactPanel = null;
   public ContactDirectory contactList = null;
   private PhotoCapture cameraView = null;
   private UserSettings network = null;
   private PageView chatSession = null;
   private FileBrowser fileBrowser = null;
   /**
    * Holds the Capture and Close commands and is made current while a PhotoCapture is active; the
    * capture screen itself is painted by the canvas on screen 45.
    */
   public Form cameraForm = new Form("Camera");
   /**
    * 1 means emoticons are on and 0 off; it is loaded from setting 11 during setup and toggled
    * from the Settings menu.
    */
   public static int emoticonsEnabled = 1;
   /**
    * paint rebuilds currentForm whenever its formType differs from screenId, so setting it to null
    * forces a fresh form on the next paint.
    */
   public FormScreen currentForm = null;
   /**
    * Used for the read-only or choice screens 1, 8, 12, 18, 35, 36 and 49 instead of currentForm.
    */
   public FormScreen requestForm = null;
   private GridPager inputPanel = null;
   public Attributes selectedGroup;
   public Attributes selectedContact;
   /**
    * Holds ChatPacket rows for the room list; showChatRooms reads field 1 as the name and fields 4
    * and 3 as the two numbers shown in brackets.
    */
   public Vector roomList = new Vector();
   /**
    * Received-file packets; the newest is always at the end, where currentFile reads it and
    * removeLastPacket drops it.
    */
   private Vector pendingPackets = new Vector();
   /**
    * Cached lists of recently used call numbers, most recent first, rewritten to their stores by
    * saveList and refilled by loadList.
    */
   private static Vector destinationHistory = new Vector();
   private static Vector originHistory = new Vector();
   /**
    * Outstanding-work counter driven by incrementPending and decrementPending; only its crossing
    * of zero affects needsRepaint.
    */
   public int pendingCount = 0;
   /**
    * Image load counters polled by paint while a page is in load state 2.
    */
   public static int imageLoadTotal = 0;
   public static int imageLoadDone = 0;
   /**
    * While true, the UI thread toggles cursorVisible and repaints the header every 750 ms instead
    * of sleeping.
    */
   public static boolean needsRepaint = false;
   /**
    * True until run finishes building the UI; paint draws only the splash while it is set.
    */
   private static boolean loading = true;
   /**
    * Set by the camera menu to make run test one snapshot size per loop pass; cameraProgress is
    * the next size code to test, 1 to 8.
    */
   private static boolean cameraTesting = false;
   /**
    * Set from the Settings menu so run clears the cache off the event thread.
    */
   private static boolean clearingCache = false;
   private static int cameraProgress = 1;
   /**
    * Selects the external IM service for setup, sign-in and removal; 85, 86, 87 and 88 are the
    * four services and the initial 1 matches none.
    */
   public int imType = 1;
   public static String callerNumber;
   public static boolean accountActivated;
   public static boolean msnEnabled = false;
   public static boolean yahooEnabled = false;
   public static boolean aimEnabled = false;
   public static boolean gtalkEnabled = false;
   public static boolean msnConnected = false;
   public static boolean yahooConnected = false;
   public static boolean aimConnected = false;
   public static boolean gtalkConnected = false;
   public static boolean showOfflineContacts = false;
   /**
    * Page number used by the room list; showChatRooms resets it to 1 and the paging rows move it
    * by one.
    */
   public static int roomPage = 1;
   public static String deviceModel = null;
   /**
    * When 1, captureSnapshot forces a fixed viewfinder size before testing a snapshot size.
    */
   public static int cameraSizeSetting = 0;
   public static String announcementText = null;
   /**
    * 1 shows announcementText as a notice menu; any other value opens announcementUrl as a page.
    */
   public static byte announcementType = 1;
   /**
    * Set elsewhere and consumed by paint; type 1 becomes a notice menu, any other type treats the
    * text as a page URL.
    */
   public static String pendingAlert = null;
   public static byte pendingAlertType = 1;
   public static String spareText = null;
   private String lastRoomName;
   public int connectStep = 0;
   /**
    * While set, page screens offer Select and Back instead of Menu, and fire or Select act on the
    * page itself.
    */
   public static boolean menuSuppressed = false;
   /**
    * Set from each page paint; when true, the page menu offers a Continue row.
    */
   private static boolean hasContinue = false;
   /**
    * Page load progress: 0 requested, 1 lines ready for layout, 2 images loading, 3 finished.
    */
   public static int chatLoadState = 0;
   /**
    * Vectors of Choice objects appended as link rows to the room list and to the per-kind
    * conversation menus in showRoomUserMenu.
    */
   public static Vector roomOwnerItems = new Vector();
   public static Vector customRoomItems = new Vector();
   public static Vector typeOneItems = new Vector();
   public static Vector typeFourItems = new Vector();
   public static Vector typeSixItems = new Vector();
   public static Vector typeFiveItems = new Vector();
   public static Vector typeEightItems = new Vector();
   public static Vector spareItems = new Vector();
   /**
    * Maps Integer keys to ARGB pixel arrays; 0 to 41 are emoticon cells and 42 is the background
    * image.
    */
   private static Hashtable iconCache = new Hashtable();
   public boolean cursorVisible = false;
   private Thread uiThread;
   /**
    * Selects the overlay menu through activeMenu; 0 means no menu, and most positive values equal
    * the id the menu was built with.
    */
   private int nextState = 0;
   /**
    * Shared code telling the continue and back handlers what the current text box, confirmation or
    * page action is for; its meaning depends on which branch reads it.
    */
   public static int pendingReturnState = 0;
   private TextBox textBox;
   public AlertHelper navigator;
   /**
    * Shared scratch text: the SMS body, a number being added, or a username, depending on the flow
    * that set it.
    */
   public static String smsText = "";
   public static String callBackNumber = "";
   private static boolean addToContacts = false;
   private static boolean shareMobile = false;
   /**
    * Code of the screen paint draws: 10 contact list, 6 conversation, 7 emoticon grid, 44, 46 and
    * 48 pages, 45 camera, 47 file browser, and the remaining codes forms.
    */
   public static int screenId;
   /**
    * Cached IM login profile; fetched with request 905 when absent and filled with credential
    * entries before requestLogin.
    */
   public ChatPacket loginProfile = null;
   public static boolean useConnectionType = false;
   public static String scrapbookUrl = null;
   public static String announcementUrl = null;
   public static String accountUrl = null;
   public static String communityUrl = null;
   public static String profileUrl = null;
   public static String photoUrl = null;
   public static String mailUrl = null;
   public static int unusedCount = 0;
   public static boolean callThroughEnabled = false;
   private static Image emoticonSheet = null;
   private static int[] emoticonPixels;
   /**
    * Shared by every static record-store helper; each resets it, opens one store and closes it in
    * a finally block.
    */
   private static RecordStore openRecordStore = null;
   private static String inputText = null;
   private static int savedColor = 0;
   public static int emoticonWidth = 0;
   public static int emoticonHeight = 0;
   /**
    * Temporary holder for the conversation item being acted on; most users clear it or overwrite
    * it before the next use.
    */
   private static ChatItem selectedRoomUser = null;
   private static Attributes newAttributes = null;
   private static String[] uploadReply = null;
   private static String[] currentRequest = null;
   private static RecordEnumeration recordEnumeration = null;
   /**
    * Scratch results of the last form submission, reset at the start of each validation pass in
    * commandAction.
    */
   private static boolean formValid = true;
   private static boolean shareMobileOption = false;
   private static String username = null;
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
    * All commands are created in run during setup, so none exist before loading clears.
    */
   private Command closeCommand;
   private Command menuCommand;
   private Command writeCommand;
   private Command backToMenuCommand;
   private Command selectCommand;
   private Command backCommand;
   private Command continueCommand;
   private Command sendCommand;
   private Command editCommand;
   private Command finishCommand;
   private Command exitCommand;
   private Command defaultCommand;
   private Command unblockCommand;
   private Command captureCommand;
   private Command blankCommand;
   private Command okCommand;
   private Command noCommand;
   private Command insertCommand;
   private Command insertEmoticonCommand;
   private Command insertUsernameCommand;
   /**
    * Menus built once by buildMenus; the remaining ScrollableMenu fields are rebuilt each time
    * their dialog opens.
    */
   public ScrollableMenu contactMenu;
   public ScrollableMenu groupMenu;
   public ScrollableMenu settingsMenu;
   private ScrollableMenu searchMenu;
   public ScrollableMenu mainMenu;
   public ScrollableMenu mailMenu;
   public ScrollableMenu confirmMenu;
   public ScrollableMenu currentMenu;
   public ScrollableMenu infoMenu = null;
   public ScrollableMenu errorMenu = null;
   private ScrollableMenu noticeMenu = null;
   /**
    * A 1x1 off-screen Graphics used only to measure fonts outside paint.
    */
   public static Graphics measureGraphics;
   /**
    * smallFont is proportional plain small, boldSmallFont the same in bold, and largeFont
    * proportional plain large, using the MIDP face, style and size constants.
    */
   public static final Font smallFont;
   private static Font boldSmallFont;
   public static final Font largeFont;
   public int fontLineHeight = 0;
   public static int lineSpacing;
   public static int emoticonSizeSetting;
   /**
    * Width of the ellipsis in both small fonts, computed once so truncation does not measure it
    * repeatedly.
    */
   public static String ellipsis;
   public static int ellipsisWidth;
   public static int boldEllipsisWidth;

   static {
      measureGraphics = Image.createImage(1, 1).getGraphics();
      smallFont = Font.getFont(64, 0, 8);
      boldSmallFont = Font.getFont(64, 1, 8);
      Font.getFont(64, 0, 0);
      largeFont = Font.getFont(64, 0, 16);
      lineSpacing = 0;
      emoticonSizeSetting = 12;
      ellipsis = "...";
      ellipsisWidth = smallFont.stringWidth(ellipsis);
      boldEllipsisWidth = boldSmallFont.stringWidth(ellipsis);
   }

   /**
    * The UI thread starts before the navigator and metrics are set, but it immediately blocks in
    * run until the first splash paint notifies it or 10 seconds pass.
    */
   public ChatCanvas(Main midlet) {
      this.midlet = midlet;
      this.uiThread = new Thread(this);
      this.uiThread.start();
      this.navigator = AlertHelper.create(this.midlet);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // Measures with the small plain proportional font, the same face and size as smallFont.
      measureGraphics.setFont(Font.getFont(64, 0, 8));
      this.fontLineHeight = fontHeight(measureGraphics);
      // For example a font with baseline 12 gives headerHeight 16, and on a 208-pixel-high screen
      // contentHeight 192.
      headerHeight = this.fontLineHeight + 4;
      contentHeight = screenHeight - headerHeight;
      // Fonts reporting a height of 5 or less fall back to baseline plus 3 as the line spacing.
      if(measureGraphics.getFont().getHeight() > 5) {
         lineSpacing = measureGraphics.getFont().getHeight();
      } else {
         lineSpacing = measureGraphics.getFont().getBaselinePosition() + 3;
      }

      // On first run setting 12 has no record, so readSetting stores and returns 12.
      emoticonSizeSetting = readSetting(12);
      // Must run before the first paint, which draws cache entry 42 as the splash image.
      loadBackground();
   }

   /**
    * Uses the baseline position as the line height when it is above 4, otherwise the full font
    * height; for example baseline 11 and height 14 give 11, while baseline 3 and height 10 give
    * 10.
    */
   public static int fontHeight(Graphics graphics) {
      return graphics.getFont().getBaselinePosition() <= 4?graphics.getFont().getHeight():graphics.getFont().getBaselinePosition();
   }

   /**
    * A background saved in the Background store takes precedence over the bundled image; the
    * pixels go to cache key 42 and emoticonWidth and emoticonHeight take that image's size, which
    * paint uses to centre the splash.
    */
   public static void loadBackground() {
      try {
         byte[] data;
         Image image;
         if((data = readBackground()) != null) {
            image = Image.createImage(data, 0, data.length);
         } else {
            image = RecordStoreHelper.loadImage("/k.png", 57, 3);
         }

         emoticonWidth = image.getWidth();
         emoticonHeight = image.getHeight();
         // One int per pixel; a 60x40 image gives a 2400-element array read with scan length 60.
         int[] pixels = new int[emoticonWidth * emoticonHeight];
         image.getRGB(pixels, 0, emoticonWidth, 0, 0, emoticonWidth, emoticonHeight);
         iconCache.remove(new Integer(42));
         iconCache.put(new Integer(42), pixels);
      } catch (Exception e) {
      }
   }

   // Index 42 is the background image; 0..41 are 12x12 cells of the emoticon sheet.
   public static int[] getEmoticonPixels(int index) {
      // Indices outside 0 to 42 return null without touching the cache.
      if(index >= 0 && index <= 42) {
         // Only uncached emoticon cells load the sheet; key 42 is never loaded here and depends on
         // loadBackground having stored it.
         if(index != 42 && iconCache.get(new Integer(index)) == null) {
            emoticonSheet = null;

            try {
               // The sheet is decoded for each cache miss and released at the end, so only the
               // 144-int cell stays in memory.
               emoticonSheet = RecordStoreHelper.loadImage("/j.png", 57, 3);
            } catch (Exception e) {
            }

            emoticonPixels = new int[144];
            // Cells are addressed column by column, four per column: x = index / 4 * 12 and y =
            // index % 4 * 12, so index 5 reads the region at (12,12) and index 41 the region at
            // (120,12).
            emoticonSheet.getRGB(emoticonPixels, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
            // A fresh array is allocated per miss because the cached array stays shared with
            // callers and must not be reused for the next cell.
            iconCache.put(new Integer(index), emoticonPixels);
            emoticonSheet = null;
         }

         return (int[])iconCache.get(new Integer(index));
      } else {
         return null;
      }
   }

   /**
    * Only the first call while needsRepaint is false wakes the UI thread; later calls just raise
    * the count, and the thread keeps blinking until decrementPending or resetPending clears the
    * flag.
    */
   public final void incrementPending() {
      synchronized(this) {
         ++this.pendingCount;
         if(!needsRepaint) {
            needsRepaint = true;

            try {
               // notify is legal here because the enclosing block holds this object's monitor, the
               // same monitor run waits on.
               this.notify();
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Does not notify; the UI thread notices the cleared flag on its next loop pass after its 750
    * ms sleep. The count can go below zero, which still counts as idle.
    */
   public final void decrementPending() {
      synchronized(this) {
         --this.pendingCount;
         if(this.pendingCount <= 0) {
            needsRepaint = false;
         }
      }
   }

   /**
    * Drops all outstanding work at once, for example when a session ends.
    */
   public final void resetPending() {
      synchronized(this) {
         this.pendingCount = 0;
         needsRepaint = false;
      }
   }

   /**
    * Received image bytes are handed to the open page view; with no page session they are dropped.
    */
   public final void sendData(byte[] data, int offset, int length) {
      if(this.chatSession != null) {
         this.chatSession.onImageData(data, offset, length);
      }
   }

   /**
    * Dials through the platform with a tel: URI; under MIDP a true result means the MIDlet must
    * exit before the call can proceed, so the application exits, while false leaves it running.
    */
   public final void callThrough(String number) {
      try {
         if(!this.midlet.platformRequest("tel:" + number)) {
            return;
         }

         this.midlet.exitApp();
      } catch (Exception e) {
         // A refused request shows error menu 21 over the current screen, returning to
         // pendingReturnState.
         this.showInfo("Unable to call-through: " + e.getMessage(), pendingReturnState, "Error", 0, screenId, 21);
      }
   }

   public final void setNextState(int state) {
      this.nextState = state;
   }

   public final int getNextState() {
      return this.nextState;
   }

   /**
    * Starts a new page session: load state back to 0, base URL derived from the page URL, screen
    * switched to mode, request 998 sent, URL pushed on the page history, and the spinner started
    * before the first repaint.
    */
   public final void openChatSession(String pageUrl, String postData, int mode) {
      chatLoadState = 0;
      this.chatSession = new PageView(this, this.network);
      PageView.baseUrl = UiUtil.getBaseUrl(pageUrl);
      screenId = mode;
      // Closes any overlay menu so the page owns the screen and its soft keys.
      this.nextState = 0;
      this.network.requestPage((short)998, pageUrl, postData);
      PageView.pushHistory(pageUrl);
      this.chatSession.startSpinner();
      this.repaint();
   }

   /**
    * Maps imType 85, 86, 87 and 88 to service display names; any other value gives null.
    */
   private String getImName() {
      return this.imType == 85?"MSN":(this.imType == 86?"Yahoo!":(this.imType == 87?"Google Talk":(this.imType == 88?"AIM":null)));
   }

   /**
    * Builds the menus once during setup. Null labels are separator rows, and positions matter:
    * menuCommand and handleKey rewrite row 0 of the contact and group menus, and the Settings
    * toggles rewrite rows 0, 1, 3 and 4.
    */
   public final void buildMenus() {
      // The ids 1, 2, 10, 39 and 3 used for these menus match the nextState values that activeMenu
      // maps back to these fields.
      this.contactMenu = new ScrollableMenu(this, 1, "Menu", 0);
      this.contactMenu.addItem(-1, "Chat", (byte)1, null, -1);
      this.contactMenu.addItem(-1, null, (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Make Call", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
      this.contactMenu.addItem(-1, null, (byte)1, null, -1);
      this.contactMenu.addItem(-1, "View Profile", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "View Details", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Add Group", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Delete Contact", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Move to Group", (byte)1, null, -1);
      this.contactMenu.addItem(-1, null, (byte)1, null, -1);
      this.contactMenu.addItem(-1, "My Profile", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "My Account", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Other IM", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Settings", (byte)1, null, -1);
      this.contactMenu.addItem(-1, "Exit", (byte)1, null, -1);
      this.groupMenu = new ScrollableMenu(this, 2, "Menu", 0);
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
      this.mainMenu = new ScrollableMenu(this, 10, "Menu", 0);
      this.mainMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
      this.mainMenu.addItem(-1, null, (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Make Call", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
      this.mainMenu.addItem(-1, null, (byte)1, null, -1);
      this.mainMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Add Group", (byte)1, null, -1);
      this.mainMenu.addItem(-1, null, (byte)1, null, -1);
      this.mainMenu.addItem(-1, "My Profile", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "My Account", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Other IM", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Settings", (byte)1, null, -1);
      this.mainMenu.addItem(-1, "Exit", (byte)1, null, -1);
      this.mailMenu = new ScrollableMenu(this, 39, "Menu", 0);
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
      this.settingsMenu = new ScrollableMenu(this, 3, "Settings", 0);
      this.settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
      // The Sound label reflects stored setting 2 when the menu is built; toggling rewrites the
      // row from the store again.
      this.settingsMenu.addItem(-1, "Sound", (byte)1, readSetting(2) == 1?"ON":"OFF", -1);
      this.settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
      // Row 3 is rebuilt with the live connection type every time Settings opens.
      this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
      this.settingsMenu.addItem(-1, "Emoticons", (byte)1, readSetting(11) == 1?"ON":"OFF", -1);
      this.settingsMenu.addItem(-1, "Clear Cache", (byte)1, null, -1);
      // The camera rows get the byte 2 form when the platform lacks video capture, the same form
      // used elsewhere for unavailable actions.
      this.settingsMenu.addItem(-1, "Camera Settings", UiUtil.supportsVideoCapture()?(byte)1:(byte)2, null, -1);
      this.settingsMenu.addItem(-1, "Camera Retest", UiUtil.supportsVideoCapture()?(byte)1:(byte)2, null, -1);
      this.settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);
   }

   /**
    * Draws the screen selected by screenId, then the overlay menu selected by nextState, then
    * removes and re-adds the soft keys that fit that pair; first it may turn a queued contact
    * request or alert into the current screen or menu.
    */
   public final void paint(Graphics graphics) {
      // While loading, only the splash is drawn and the UI thread is woken so it can build the
      // interface; returning early keeps paint away from menus and commands that do not exist yet.
      if(loading) {
         // The image is centred: on a 176-pixel-wide screen a 60-pixel-wide image starts at x = 88
         // - 30 = 58. Anchor 17 is TOP with HCENTER.
         graphics.drawRGB(getEmoticonPixels(42), 0, emoticonWidth, screenWidth / 2 - emoticonWidth / 2, screenHeight / 2 - emoticonHeight / 2, emoticonWidth, emoticonHeight, true);
         graphics.drawString("LODING...", screenWidth / 2, screenHeight / 2, 17);
         synchronized(this) {
            try {
               this.notify();
            } catch (Exception e) {
            }
         }

         return;
      }

      // Contact requests interrupt only the contact list and conversation screens; the first
      // queued request becomes a request form on screen 8 and any open menu is closed.
      if(!this.pendingRequests.isEmpty() && (screenId == 10 || screenId == 6)) {
         synchronized(this.pendingRequests) {
            String[] request = (String[])this.pendingRequests.firstElement();
            this.requestForm = new FormScreen("Contact Request", 8, request[0]);
            screenId = 8;
            this.nextState = 0;
         }
      } else if(pendingAlert != null && this.navigator.getCurrent() != this.textBox) {
         // Non-notice alerts are treated as page URLs and opened as a page session, and paint
         // returns at once because the screen has changed.
         if(pendingAlertType != 1) {
            this.openChatSession(pendingAlert, null, 48);
            pendingAlert = null;
            return;
         }

         // A notice alert opens menu 20 with return code 43, which the continue handler maps back
         // to the menu's own kind.
         this.showInfo(pendingAlert, 43, "Info", 0, screenId, 20);
         pendingAlert = null;
      }

      // Screens 10 and 6 draw the contact area, 44, 46 and 48 draw the page, and all others draw a
      // form, the camera, the file browser or the emoticon grid.
      if(screenId != 10 && screenId != 6) {
         if(screenId != 44 && screenId != 48 && screenId != 46) {
            if(screenId == 45) {
               // The camera view is painted only once its state is positive, after capture has
               // started.
               if(this.cameraView.state > 0) {
                  this.cameraView.paint(graphics);
               }
            } else if(screenId == 47) {
               this.fileBrowser.paint(graphics);
            } else if(screenId == 7) {
               this.inputPanel.paint(graphics);
            } else {
               // Forms are created lazily here from screenId; screens without a case keep the
               // previous form object.
               if(this.currentForm == null || this.currentForm.formType != screenId) {
                  switch(screenId) {
                  case 3:
                     this.currentForm = new FormScreen("Add Contact", screenId, null);
                     break;
                  case 4:
                     this.currentForm = new FormScreen("Add mig33 contact", screenId, null);
                     break;
                  case 9:
                     this.currentForm = new FormScreen("Contact Details", screenId, null);
                     break;
                  case 11:
                     this.currentForm = new FormScreen("Create Room", screenId, null);
                     break;
                  case 13:
                     this.currentForm = new FormScreen("Connection Type", screenId, null);
                     break;
                  case 14:
                     this.currentForm = new FormScreen("Forgot Details", screenId, null);
                     break;
                  case 15:
                     this.currentForm = new FormScreen("Login", screenId, null);
                     UserSettings.hasCredentials();
                     // The password is prefilled only when setting 1 is 1; otherwise only the
                     // saved username is shown.
                     this.currentForm.setCredentials(UserSettings.credentials[0], readSetting(1) == 1?UserSettings.credentials[1]:null);
                     break;
                  case 17:
                     this.currentForm = new FormScreen("Make Call", screenId, null);
                     break;
                  case 22:
                     // The title follows imType; any value other than 85, 86 and 88 gets the
                     // fourth setup title.
                     this.currentForm = new FormScreen(this.imType == 85?"MSN Setup":(this.imType == 86?"Yahoo! Setup":(this.imType == 88?"AIM Setup":"Gtalk Setup")), screenId, this.getImName());
                     break;
                  case 23:
                     this.currentForm = new FormScreen("Invite Friend", screenId, null);
                     break;
                  case 30:
                     // The registration form is built only once FormScreen.resources is present;
                     // until then the request form is drawn.
                     if(FormScreen.resources == null) {
                        this.requestForm.paint(graphics);
                        break;
                     }

                     this.currentForm = new FormScreen("Registration", screenId, null);
                     break;
                  case 34:
                     this.currentForm = new FormScreen("Search Room", screenId, null);
                     break;
                  case 40:
                     this.currentForm = new FormScreen("Resend Code", screenId, null);
                     break;
                  case 41:
                     this.currentForm = new FormScreen("Authenticate Account", screenId, null);
                     break;
                  case 42:
                     this.currentForm = new FormScreen(useConnectionType?"Connection Type":"mig33", screenId, null);
                     break;
                  case 43:
                     this.currentForm = new FormScreen("Welcome to mig33", screenId, null);
                     break;
                  default:
                     break;
                  }
               }

               // requestForm is rebuilt for screens 8, 1 and 49 when its type does not match;
               // screen 8 built here gets a blank argument, unlike the requester name used when a
               // request arrives.
               if(this.requestForm == null || this.requestForm.formType != screenId) {
                  if(screenId == 8) {
                     this.requestForm = new FormScreen("Contact Request", screenId, " ");
                  } else if(screenId == 1) {
                     this.requestForm = new FormScreen("About mig33", screenId, null);
                  } else if(screenId == 49) {
                     this.requestForm = new FormScreen("mig33", screenId, null);
                  }
               }

               // These screen codes draw requestForm; every other form screen draws currentForm.
               switch(screenId) {
               case 1:
               case 8:
               case 12:
               case 18:
               case 35:
               case 36:
               case 49:
                  this.requestForm.paint(graphics);
                  break;
               default:
                  this.currentForm.paint(graphics);
                  break;
               }
            }
         } else {
            // With imageLoadTotal 0 a successful layout goes straight to state 3; with images it
            // moves to state 2, and state 2 ends only when imageLoadDone is strictly above
            // imageLoadTotal. A layout exception also ends in state 3 with an error status.
            if(chatLoadState == 0) {
               PageView.statusText = "LODING...";
            } else if(chatLoadState == 1 && PageView.htmlLines != null) {
               try {
                  this.chatSession.layoutPage(graphics);
                  if(imageLoadTotal > 0) {
                     PageView.statusText = "Loading Images " + imageLoadDone + "/" + imageLoadTotal;
                     chatLoadState = 2;
                  } else {
                     chatLoadState = 3;
                  }
               } catch (Exception e) {
                  chatLoadState = 3;
                  PageView.statusText = "Error loading";
               }
            } else if(chatLoadState == 2) {
               if(imageLoadDone > imageLoadTotal) {
                  PageView.statusText = "Loading Complete";
                  chatLoadState = 3;
               } else {
                  PageView.statusText = "Loading Images " + imageLoadDone + "/" + imageLoadTotal;
               }
            }

            // The spinner is stopped on every paint once loading has finished.
            if(chatLoadState == 3) {
               this.chatSession.stopSpinner();
            }

            // The page reports whether it offers a Continue action; the page menu built in
            // commandAction reads this.
            hasContinue = this.chatSession.paint(graphics);
         }
      } else {
         // The panel header is painted first, then the content area gets a blue frame and white
         // interior, and the clip keeps the list or conversation inside that interior.
         this.contactPanel.paint(graphics);
         graphics.setColor(142, 179, 231);
         graphics.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
         graphics.setColor(255, 255, 255);
         graphics.fillRect(2, headerHeight + 2, screenWidth - 4, contentHeight - 4);
         graphics.setClip(2, headerHeight + 2, screenWidth - 4, contentHeight - 4);
         // A selected index of -1 means no conversation tab is open, so the contact directory is
         // drawn.
         if(this.contactPanel.getSelectedIndex() == -1) {
            this.contactList.paint(graphics);
         } else {
            this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).paint(graphics);
         }

         // A received file opens menu 37 with the packet's field 4 as its message; the newest
         // packet is handled first because currentFile returns the last element.
         if(!this.pendingPackets.isEmpty()) {
            synchronized(this.pendingPackets) {
               ChatPacket packet = this.currentFile();
               this.currentMenu = new ScrollableMenu(this, 37, "File Received", 0);
               this.currentMenu.setMessage(packet.getStringValue((short)4));
               this.nextState = 37;
            }
         }

         // Darker lines on the top and left and lighter ones on the bottom and right give the
         // content area a sunken edge.
         graphics.setColor(51, 85, 153);
         graphics.drawLine(2, headerHeight + contentHeight - 2, 2, headerHeight + 2);
         graphics.drawLine(2, headerHeight + 2, screenWidth - 2, headerHeight + 2);
         graphics.setColor(136, 170, 221);
         graphics.drawLine(screenWidth - 2, headerHeight + 2, screenWidth - 2, headerHeight + contentHeight - 2);
         graphics.drawLine(screenWidth - 2, headerHeight + contentHeight - 2, 2, headerHeight + contentHeight - 2);
      }

      ScrollableMenu menu;
      // The menu is centred in the content area with a gray shadow 3 pixels down and right; for a
      // 176x192 content area under a 16-pixel header and a 120x80 menu, the menu sits at (28,72)
      // and the shadow at (31,75).
      if((menu = this.activeMenu()) != null) {
         graphics.setColor(160, 160, 160);
         graphics.fillRect((screenWidth - menu.width) / 2 + 3, (contentHeight - menu.height) / 2 + headerHeight + 3, menu.width, menu.height);
         graphics.setClip((screenWidth - menu.width) / 2, (contentHeight - menu.height) / 2 + headerHeight, menu.width, menu.height);
         menu.paint(graphics);
      }

      // All soft keys are removed and re-added on every paint so they always match the current
      // screen and menu; defaultCommand records what the fire key triggers.
      this.removeCommand(this.selectCommand);
      this.removeCommand(this.menuCommand);
      this.removeCommand(this.writeCommand);
      this.removeCommand(this.closeCommand);
      this.removeCommand(this.finishCommand);
      this.removeCommand(this.backCommand);
      this.removeCommand(this.editCommand);
      this.removeCommand(this.continueCommand);
      this.removeCommand(this.exitCommand);
      this.removeCommand(this.backToMenuCommand);
      this.removeCommand(this.unblockCommand);
      this.removeCommand(this.blankCommand);
      this.removeCommand(this.captureCommand);
      this.removeCommand(this.okCommand);
      this.removeCommand(this.noCommand);
      this.removeCommand(this.insertCommand);
      // With a menu open, its id picks the keys: 20 Continue only, 21, 23 and 40 a blank key plus
      // Back, 37 OK and No, and the remaining ids a primary key followed by Back.
      if(this.nextState > 0) {
         switch(this.nextState) {
         case 8:
            this.addCommand(this.finishCommand);
            this.defaultCommand = this.finishCommand;
            break;
         case 20:
            this.addCommand(this.continueCommand);
            this.defaultCommand = this.continueCommand;
            return;
         case 21:
         case 23:
         case 40:
            this.addCommand(this.blankCommand);
            this.addCommand(this.backToMenuCommand);
            this.defaultCommand = this.backToMenuCommand;
            return;
         case 22:
            this.addCommand(this.continueCommand);
            this.defaultCommand = this.continueCommand;
            break;
         case 34:
            this.addCommand(this.unblockCommand);
            this.defaultCommand = this.unblockCommand;
            break;
         case 37:
            this.addCommand(this.okCommand);
            this.addCommand(this.noCommand);
            return;
         default:
            this.addCommand(this.selectCommand);
            this.defaultCommand = this.selectCommand;
            break;
         }

         this.addCommand(this.backToMenuCommand);
         return;
      }

      // With no menu open, the keys follow the screen.
      switch(screenId) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
         this.addCommand(this.blankCommand);
         this.addCommand(this.closeCommand);
         this.defaultCommand = this.closeCommand;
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
         // On form screens the selected item's type decides the primary key: type 5 gets Continue,
         // every other type gets Edit.
         if(this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
            this.addCommand(this.continueCommand);
            this.defaultCommand = this.continueCommand;
         } else {
            this.addCommand(this.editCommand);
            this.defaultCommand = this.editCommand;
         }

         // The login, authentication and connection-type screens get no Back key here.
         if(screenId != 41 && screenId != 15 && screenId != 42) {
            this.addCommand(this.backToMenuCommand);
         }

         // The login screen, and screen 42 while titled as the welcome connection form, get Exit;
         // screen 42 titled Connection Type gets Back instead, and the other form screens keep
         // only the keys added above.
         if(screenId != 15 && (screenId != 42 || !this.currentForm.title.equals("mig33"))) {
            if(screenId == 42 && this.currentForm.title.equals("Connection Type")) {
               this.addCommand(this.backToMenuCommand);
            }
            break;
         }

         this.addCommand(this.exitCommand);
         return;
      case 6:
         this.addCommand(this.menuCommand);
         this.addCommand(this.writeCommand);
         this.defaultCommand = this.writeCommand;
         return;
      case 7:
         this.defaultCommand = this.insertCommand;
         this.addCommand(this.insertCommand);
         this.addCommand(this.closeCommand);
         return;
      case 8:
         if(this.requestForm.getItemType(this.requestForm.getSelectedIndex()) == 5) {
            this.addCommand(this.continueCommand);
            this.defaultCommand = this.continueCommand;
            return;
         }

         this.addCommand(this.editCommand);
         this.defaultCommand = this.editCommand;
         return;
      case 10:
         this.addCommand(this.menuCommand);
         this.defaultCommand = this.menuCommand;
         return;
      case 44:
      case 46:
      case 48:
         // While the page has suppressed its menu, fire and Select act on the page and Back leaves
         // the mode.
         if(menuSuppressed) {
            this.addCommand(this.selectCommand);
            this.defaultCommand = this.selectCommand;
            this.addCommand(this.backToMenuCommand);
            return;
         }

         this.addCommand(this.menuCommand);
         this.defaultCommand = this.menuCommand;
         // Back appears only after the page has loaded and there is an earlier entry in the page
         // history.
         if(chatLoadState > 1 && PageView.history.size() > 1) {
            this.addCommand(this.backCommand);
            return;
         }
         break;
      case 45:
         // Continue appears only once the camera view reaches state 2.
         if(this.cameraView.state == 2) {
            this.addCommand(this.continueCommand);
            this.defaultCommand = this.continueCommand;
         }

         this.addCommand(this.closeCommand);
         return;
      case 47:
         // In browser mode 0 Continue opens the selected entry (see the continue handler);
         // otherwise Continue appears only when image data has been loaded, and without it fire
         // leads to Back.
         if(this.fileBrowser.mode == 0) {
            this.addCommand(this.continueCommand);
            this.addCommand(this.closeCommand);
            this.defaultCommand = this.continueCommand;
            return;
         }

         if(this.fileBrowser.imageData != null) {
            this.addCommand(this.continueCommand);
            this.defaultCommand = this.continueCommand;
         } else {
            this.addCommand(this.blankCommand);
            this.defaultCommand = this.backToMenuCommand;
         }

         this.addCommand(this.backToMenuCommand);
         return;
      case 49:
         this.defaultCommand = this.continueCommand;
         this.addCommand(this.continueCommand);
         this.addCommand(this.exitCommand);
         return;
      default:
         break;
      }
   }

   /**
    * Re-arms setInputText so the next text it receives is sent.
    */
   public final void clearInputTitle() {
      this.inputPanel.title = null;
   }

   // Splits each space-separated list into the word lists of the input panel.
   public static void fillWordLists(String names, String extraNames) {
      int start = 0;
      // Each list is locked while cleared and refilled so readers of GridPager never see it half
      // built.
      synchronized(GridPager.names) {
         GridPager.names.removeAllElements();
         if(names != null) {
            String trimmed = names.trim();
            int end;
            // Runs of spaces produce empty entries: "a  b" gives "a", "" and "b". A null argument
            // just leaves the list empty.
            for(; start < trimmed.length(); start = end + 1) {
               if((end = trimmed.indexOf(" ", start)) == -1) {
                  end = trimmed.length();
               }

               GridPager.names.addElement(trimmed.substring(start, end));
            }
         }
      }

      int extraStart = 0;
      synchronized(GridPager.extraNames) {
         GridPager.extraNames.removeAllElements();
         if(extraNames != null) {
            String trimmed = extraNames.trim();
            int end;
            for(; extraStart < trimmed.length(); extraStart = end + 1) {
               if((end = trimmed.indexOf(" ", extraStart)) == -1) {
                  end = trimmed.length();
               }

               GridPager.extraNames.addElement(trimmed.substring(extraStart, end));
            }
         }
      }
   }

   /**
    * Each key maps to its own store holding one record with the value as decimal text. A missing
    * record gets a default that is written back: keys 3, 4, 5 and 7 copy the matching connected
    * flag, 6, 8, 9, 13 and 14 get 0, 12 gets 12, 15 gets 2, and the remaining keys get 1. Key 10
    * returns -1 without writing anything.
    */
   public static int readSetting(int key) {
      int value = 1;
      openRecordStore = null;

      try {
         switch(key) {
         case 1:
            openRecordStore = RecordStoreHelper.openStore("Save Password", true, 57, 3);
            break;
         case 2:
            openRecordStore = RecordStoreHelper.openStore("Sound", true, 57, 3);
            break;
         case 3:
            openRecordStore = RecordStoreHelper.openStore("Google Talk", true, 57, 3);
            break;
         case 4:
            openRecordStore = RecordStoreHelper.openStore("MSN", true, 57, 3);
            break;
         case 5:
            openRecordStore = RecordStoreHelper.openStore("Yahoo!", true, 57, 3);
            break;
         case 6:
            openRecordStore = RecordStoreHelper.openStore("Show offline contacts", true, 57, 3);
            break;
         case 7:
            openRecordStore = RecordStoreHelper.openStore("AIM", true, 57, 3);
            break;
         case 8:
            openRecordStore = RecordStoreHelper.openStore("Camera Settings", true, 57, 3);
            break;
         case 9:
            openRecordStore = RecordStoreHelper.openStore("Camera Calibration", true, 57, 3);
            break;
         case 10:
            openRecordStore = RecordStoreHelper.openStore("TCP", true, 57, 3);
            break;
         case 11:
            openRecordStore = RecordStoreHelper.openStore("Emoticons", true, 57, 3);
            break;
         case 12:
            openRecordStore = RecordStoreHelper.openStore("Emoticon Size", true, 57, 3);
            break;
         case 13:
            openRecordStore = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 3);
            break;
         case 14:
            openRecordStore = RecordStoreHelper.openStore("Wallpaper", true, 57, 3);
            break;
         case 15:
            openRecordStore = RecordStoreHelper.openStore("Call-through", true, 57, 3);
            break;
         default:
            break;
         }

         // Only an empty store takes the default path; otherwise record 1 is parsed.
         if(openRecordStore.getNumRecords() == 0) {
            if(key == 3) {
               value = gtalkConnected?1:0;
            } else if(key == 4) {
               value = msnConnected?1:0;
            } else if(key == 5) {
               value = yahooConnected?1:0;
            } else if(key != 6 && key != 8 && key != 9 && key != 13 && key != 14) {
               if(key == 7) {
                  value = aimConnected?1:0;
               } else {
                  if(key == 10) {
                     return -1;
                  }

                  if(key == 12) {
                     value = 12;
                  } else if(key == 15) {
                     value = 2;
                  }
               }
            } else {
               value = 0;
            }

            // The value is stored as its decimal digits, so 12 becomes the two bytes of "12".
            byte[] bytes = (new StringBuffer()).append(value).toString().getBytes();
            openRecordStore.addRecord(bytes, 0, bytes.length);
         } else {
            value = Integer.parseInt(new String(openRecordStore.getRecord(1)));
         }
      } catch (Exception e) {
         // On any exception the value computed so far is returned, which is 1 unless a default had
         // already been chosen.
         return value;
      } finally {
         // The finally block closes the store on every path, including the early return for key
         // 10.
         closeStore(openRecordStore);
      }

      return value;
   }

   /**
    * Returns record 1 of the Background store, or null when the store is empty or cannot be read.
    */
   private static byte[] readBackground() {
      openRecordStore = null;

      try {
         if((openRecordStore = RecordStoreHelper.openStore("Background", true, 57, 3)).getNumRecords() == 0) {
            return null;
         }

         return openRecordStore.getRecord(1);
      } catch (Exception e) {
         return null;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * The first save adds record 1; later saves overwrite it. Failures are silent and leave the
    * previous image in the store.
    */
   public static void saveBackground(byte[] data) {
      openRecordStore = null;

      try {
         if((openRecordStore = RecordStoreHelper.openStore("Background", true, 57, 3)).getNumRecords() == 0) {
            openRecordStore.addRecord(data, 0, data.length);
         } else {
            openRecordStore.setRecord(1, data, 0, data.length);
         }
      } catch (Exception e) {
         return;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * Uses the same key-to-store table as readSetting and stores value as decimal text.
    */
   public static void saveSetting(int key, int value) {
      openRecordStore = null;

      try {
         switch(key) {
         case 1:
            openRecordStore = RecordStoreHelper.openStore("Save Password", true, 57, 3);
            break;
         case 2:
            openRecordStore = RecordStoreHelper.openStore("Sound", true, 57, 3);
            break;
         case 3:
            openRecordStore = RecordStoreHelper.openStore("Google Talk", true, 57, 3);
            break;
         case 4:
            openRecordStore = RecordStoreHelper.openStore("MSN", true, 57, 3);
            break;
         case 5:
            openRecordStore = RecordStoreHelper.openStore("Yahoo!", true, 57, 3);
            break;
         case 6:
            openRecordStore = RecordStoreHelper.openStore("Show offline contacts", true, 57, 3);
            break;
         case 7:
            openRecordStore = RecordStoreHelper.openStore("AIM", true, 57, 3);
            break;
         case 8:
            openRecordStore = RecordStoreHelper.openStore("Camera Settings", true, 57, 3);
            break;
         case 9:
            openRecordStore = RecordStoreHelper.openStore("Camera Calibration", true, 57, 3);
            break;
         case 10:
            openRecordStore = RecordStoreHelper.openStore("TCP", true, 57, 3);
            break;
         case 11:
            openRecordStore = RecordStoreHelper.openStore("Emoticons", true, 57, 3);
            break;
         case 12:
            openRecordStore = RecordStoreHelper.openStore("Emoticon Size", true, 57, 3);
            break;
         case 13:
            openRecordStore = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 3);
            break;
         case 14:
            openRecordStore = RecordStoreHelper.openStore("Wallpaper", true, 57, 3);
            break;
         case 15:
            openRecordStore = RecordStoreHelper.openStore("Call-through", true, 57, 3);
            break;
         default:
            break;
         }

         byte[] bytes = (new StringBuffer()).append(value).toString().getBytes();
         // Only key 10 may add the first record; every other key overwrites record 1, so
         // readSetting for that key must already have created the record, or the write is silently
         // dropped.
         if(key == 10 && openRecordStore.getNumRecords() == 0) {
            openRecordStore.addRecord(bytes, 0, bytes.length);
         } else {
            openRecordStore.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         return;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * Records the snapshot test result for size code 1 to 8 in a store named after that size's
    * query suffix: 1 means supported, 0 not.
    */
   private static void saveCameraSize(int size, int supported) {
      openRecordStore = null;

      try {
         switch(size) {
         case 1:
            openRecordStore = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 3);
            break;
         case 2:
            openRecordStore = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 3);
            break;
         case 3:
            openRecordStore = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 3);
            break;
         case 4:
            openRecordStore = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 3);
            break;
         case 5:
            openRecordStore = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 3);
            break;
         case 6:
            openRecordStore = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 3);
            break;
         case 7:
            openRecordStore = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 3);
            break;
         case 8:
            openRecordStore = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 3);
            break;
         default:
            break;
         }

         byte[] bytes = (new StringBuffer()).append(supported).toString().getBytes();
         if(openRecordStore.getNumRecords() == 0) {
            openRecordStore.addRecord(bytes, 0, bytes.length);
         } else {
            openRecordStore.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         return;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * Returns 0 for sizes never tested; the first read creates the record with 0.
    */
   private static int readCameraSize(int size) {
      int supported = 0;
      openRecordStore = null;

      try {
         switch(size) {
         case 1:
            openRecordStore = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 3);
            break;
         case 2:
            openRecordStore = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 3);
            break;
         case 3:
            openRecordStore = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 3);
            break;
         case 4:
            openRecordStore = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 3);
            break;
         case 5:
            openRecordStore = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 3);
            break;
         case 6:
            openRecordStore = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 3);
            break;
         case 7:
            openRecordStore = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 3);
            break;
         case 8:
            openRecordStore = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 3);
            break;
         default:
            break;
         }

         if(openRecordStore.getNumRecords() == 0) {
            byte[] bytes = (new StringBuffer()).append(0).toString().getBytes();
            openRecordStore.addRecord(bytes, 0, bytes.length);
         } else {
            supported = Integer.parseInt(new String(openRecordStore.getRecord(1)));
         }
      } catch (Exception e) {
         return supported;
      } finally {
         closeStore(openRecordStore);
      }

      return supported;
   }

   // Tries a snapshot at the given size and records whether the camera supports it.
   private static boolean captureSnapshot(int size) {
      Player player = null;
      String sizeParams = null;

      try {
         // A few listed device models get the image capture locator and all others the video one;
         // deviceModel must be set before calibration.
         if(deviceModel.indexOf("Nokia5300") == -1 && deviceModel.indexOf("Nokia6233") == -1 && deviceModel.indexOf("Nokia6085") == -1) {
            player = Manager.createPlayer("capture://video");
         } else {
            player = Manager.createPlayer("capture://image");
         }

         // realize must precede getControl, since controls are only available on a realized
         // player.
         player.realize();
         VideoControl control;
         (control = (VideoControl)player.getControl("VideoControl")).initDisplayMode(0, null);
         // Display mode 0 is USE_GUI_PRIMITIVE with no container; when cameraSizeSetting is 1 the
         // viewfinder is forced to a fixed size, with one model getting its own dimensions.
         if(cameraSizeSetting == 1) {
            if(deviceModel.indexOf("EricssonW300c") >= 0) {
               control.setDisplaySize(116, 108);
            } else {
               control.setDisplaySize(120, 160);
            }
         }

         player.start();
         // Size codes map to the same query suffixes that name the result stores, so codes 1 to 4
         // are portrait and 5 to 8 landscape.
         switch(size) {
         case 1:
            sizeParams = "&width=120&height=160";
            break;
         case 2:
            sizeParams = "&width=240&height=320";
            break;
         case 3:
            sizeParams = "&width=288&height=352";
            break;
         case 4:
            sizeParams = "&width=480&height=640";
            break;
         case 5:
            sizeParams = "&width=160&height=120";
            break;
         case 6:
            sizeParams = "&width=320&height=240";
            break;
         case 7:
            sizeParams = "&width=352&height=288";
            break;
         case 8:
            sizeParams = "&width=640&height=480";
            break;
         default:
            break;
         }

         // A failed snapshot records 0 for that size and still returns true; only a failure to
         // create, realize or start the player returns false.
         try {
            if(sizeParams != null) {
               control.getSnapshot("encoding=jpeg" + sizeParams);
               saveCameraSize(size, 1);
            }
         } catch (Exception e) {
            saveCameraSize(size, 0);
         }
      } catch (Exception e) {
         return false;
      } finally {
         // The player is always stopped and closed so the camera is released before the next size
         // is tested.
         if(player != null) {
            try {
               player.stop();
            } catch (Exception e) {
            }

            player.close();
         }
      }

      return true;
   }

   /**
    * Key 1 reads the server host store and key 2 the port store; null when unset or unreadable.
    */
   public static String readServerSetting(int key) {
      openRecordStore = null;

      try {
         switch(key) {
         case 1:
            openRecordStore = RecordStoreHelper.openStore("Server", true, 57, 3);
            break;
         case 2:
            openRecordStore = RecordStoreHelper.openStore("Port", true, 57, 3);
            break;
         default:
            break;
         }

         if(openRecordStore.getNumRecords() == 0) {
            return null;
         }

         return new String(openRecordStore.getRecord(1));
      } catch (Exception e) {
         return null;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * First save adds record 1 and later saves overwrite it; the value is stored as its
    * platform-default bytes.
    */
   public static void saveServerSetting(int key, String value) {
      openRecordStore = null;

      try {
         switch(key) {
         case 1:
            openRecordStore = RecordStoreHelper.openStore("Server", true, 57, 3);
            break;
         case 2:
            openRecordStore = RecordStoreHelper.openStore("Port", true, 57, 3);
            break;
         default:
            break;
         }

         byte[] bytes = value.getBytes();
         if(openRecordStore.getNumRecords() == 0) {
            openRecordStore.addRecord(bytes, 0, bytes.length);
         } else {
            openRecordStore.setRecord(1, bytes, 0, bytes.length);
         }
      } catch (Exception e) {
         return;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * Tolerates a null store and ignores close errors, so finally blocks can call it
    * unconditionally.
    */
   public static void closeStore(RecordStore store) {
      try {
         if(store == null) {
            return;
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   // Moves the value to the front of the list and rewrites the whole store.
   private static void saveList(String storeName, String value, Vector list) {
      openRecordStore = null;
      // An existing copy is removed first, so adding "b" to [a, b, c] gives [b, a, c] with no
      // duplicate.
      if(list.size() > 0 && list.contains(value)) {
         list.removeElementAt(list.indexOf(value));
      }

      if(list.size() > 0) {
         list.insertElementAt(value, 0);
      } else {
         list.addElement(value);
      }

      try {
         // The store is deleted and rebuilt so its record order matches the list order; a failed
         // delete just means records are added to the old store.
         RecordStoreHelper.deleteStore(storeName, 57, 3);
      } catch (Exception e) {
      }

      try {
         openRecordStore = RecordStoreHelper.openStore(storeName, true, 57, 3);

         for(int i = 0; i < list.size(); ++i) {
            openRecordStore.addRecord(list.elementAt(i).toString().getBytes(), 0, list.elementAt(i).toString().length());
         }
      } catch (Exception e) {
         return;
      } finally {
         closeStore(openRecordStore);
      }
   }

   /**
    * Records are read in enumeration order and each later one is inserted at the front, so records
    * r1, r2, r3 give [r3, r2, r1]. The store is opened without creating it, so a missing store
    * fails before the list is cleared and the Vector comes back unchanged.
    */
   private static Vector loadList(String storeName, Vector list) {
      openRecordStore = null;
      recordEnumeration = null;

      try {
         recordEnumeration = (openRecordStore = RecordStoreHelper.openStore(storeName, false, 57, 3)).enumerateRecords(null, null, false);
         list.removeAllElements();

         while(recordEnumeration.hasNextElement()) {
            if(list.size() == 0) {
               list.addElement(new String(recordEnumeration.nextRecord()));
            } else {
               list.insertElementAt(new String(recordEnumeration.nextRecord()), 0);
            }
         }
      } catch (Exception e) {
         return list;
      } finally {
         closeStore(openRecordStore);
         if(recordEnumeration != null) {
            recordEnumeration.destroy();
         }
      }

      return list;
   }

   // Remembers a visited room; once five are stored the last enumerated record is dropped.
   public static void addFrequentItem(String item) {
      openRecordStore = null;
      recordEnumeration = null;

      try {
         recordEnumeration = (openRecordStore = RecordStoreHelper.openStore("frms", true, 57, 3)).enumerateRecords(null, null, false);

         // Reads one enumerated record per stored record; an exact match returns early, and the
         // finally block still closes the store and destroys the enumeration.
         for(int i = 1; i <= openRecordStore.getNumRecords(); ++i) {
            if(item.compareTo(new String(recordEnumeration.nextRecord())) == 0) {
               return;
            }
         }

         recordEnumeration.reset();
         openRecordStore.addRecord(item.getBytes(), 0, item.getBytes().length);
         // After the add, five or more records trigger deletion of the record id the enumeration
         // yields last; with a null comparator that enumeration order is not defined by MIDP.
         if(openRecordStore.getNumRecords() >= 5) {
            int lastId = 0;

            while(recordEnumeration.hasNextElement()) {
               lastId = recordEnumeration.nextRecordId();
            }

            openRecordStore.deleteRecord(lastId);
         }
      } catch (Exception e) {
         return;
      } finally {
         closeStore(openRecordStore);
         if(recordEnumeration != null) {
            recordEnumeration.destroy();
         }
      }
   }

   /**
    * Joins all remembered items, each preceded by a semicolon, so two rooms give ";a;b"; a missing
    * store gives the empty string.
    */
   private static String loadFrequentItems() {
      String items = "";
      openRecordStore = null;
      recordEnumeration = null;

      try {
         recordEnumeration = (openRecordStore = RecordStoreHelper.openStore("frms", false, 57, 3)).enumerateRecords(null, null, false);

         while(recordEnumeration.hasNextElement()) {
            items = items + ";" + new String(recordEnumeration.nextRecord());
         }
      } catch (Exception e) {
         return items;
      } finally {
         closeStore(openRecordStore);
         if(recordEnumeration != null) {
            recordEnumeration.destroy();
         }
      }

      return items;
   }

   /**
    * menuId 20 builds the notice menu and any other id the error menu; returnState goes to
    * pendingReturnState for the continue handler, while menuReturn becomes the menu's kind, which
    * Back reads.
    */
   public final void showInfo(String message, int returnState, String title, int menuReturn, int screen, int menuId) {
      pendingReturnState = returnState;
      screenId = screen;
      if(menuId == 20) {
         this.noticeMenu = new ScrollableMenu(this, menuId, title, menuReturn);
         this.noticeMenu.setMessage(message);
      } else {
         this.errorMenu = new ScrollableMenu(this, menuId, title, menuReturn);
         this.errorMenu.setMessage(message);
      }

      this.nextState = menuId;
   }

   /**
    * Progress menu 23 whose kind is returnState; Back on it cancels the network request and
    * returns to that menu. The canvas is made current so the progress shows even when a text box
    * was on screen.
    */
   private synchronized void showConnecting(String title, int returnState, String message) {
      this.nextState = 23;
      this.infoMenu = new ScrollableMenu(this, 23, title, returnState);
      this.infoMenu.setMessage(message);
      this.navigator.setCurrent(this);
      this.infoMenu.start();
   }

   /**
    * Builds menu 24 for the selected service; the remove row gets the unavailable form unless that
    * service's connected flag is set. The menu's kind is the previous nextState.
    */
   public final synchronized void showAccountMenu() {
      int configured = 0;
      if(this.imType == 85) {
         if(msnConnected) {
            configured = 1;
         }
      } else if(this.imType == 86) {
         if(yahooConnected) {
            configured = 1;
         }
      } else if(this.imType == 87) {
         if(gtalkConnected) {
            configured = 1;
         }
      } else if(this.imType == 88 && aimConnected) {
         configured = 1;
      }

      this.currentMenu = new ScrollableMenu(this, 24, this.getImName(), this.nextState);
      this.currentMenu.addItem(-1, "Sign In", (byte)1, null, -1);
      this.currentMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
      this.currentMenu.addItem(-1, null, (byte)1, null, -1);
      this.currentMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
      this.currentMenu.addItem(-1, "Remove IM", configured != 0?(byte)1:(byte)2, null, -1);
      this.nextState = 24;
   }

   /**
    * Row kinds 85 to 88 become imType when a row is chosen.
    */
   private void showImMenu() {
      this.currentMenu = new ScrollableMenu(this, 27, "IMs", 0);
      this.currentMenu.addItem(-1, "MSN", (byte)1, null, 85);
      this.currentMenu.addItem(-1, "Yahoo!", (byte)1, null, 86);
      this.currentMenu.addItem(-1, "Google Talk", (byte)1, null, 87);
      this.currentMenu.addItem(-1, "AIM", (byte)1, null, 88);
      this.nextState = 27;
   }

   /**
    * The stored choice from setting 8 is marked with an asterisk; each size row is available only
    * if calibration recorded it as supported. Row index equals size code, and row 0 is the
    * default, which is what the select handler saves.
    */
   private void showCameraSettings() {
      int selected = readSetting(8);
      this.currentMenu = new ScrollableMenu(this, 36, "Camera Settings", 3);
      this.currentMenu.addItem(-1, "Camera Default", (byte)1, selected == 0?"*":null, 0);
      this.currentMenu.addItem(-1, "120x160", readCameraSize(1) == 0?(byte)2:(byte)1, selected == 1?"*":null, 1);
      this.currentMenu.addItem(-1, "240x320", readCameraSize(2) == 0?(byte)2:(byte)1, selected == 2?"*":null, 2);
      this.currentMenu.addItem(-1, "288x352", readCameraSize(3) == 0?(byte)2:(byte)1, selected == 3?"*":null, 3);
      this.currentMenu.addItem(-1, "480x640", readCameraSize(4) == 0?(byte)2:(byte)1, selected == 4?"*":null, 4);
      this.currentMenu.addItem(-1, "160x120", readCameraSize(5) == 0?(byte)2:(byte)1, selected == 5?"*":null, 5);
      this.currentMenu.addItem(-1, "320x240", readCameraSize(6) == 0?(byte)2:(byte)1, selected == 6?"*":null, 6);
      this.currentMenu.addItem(-1, "352x288", readCameraSize(7) == 0?(byte)2:(byte)1, selected == 7?"*":null, 7);
      this.currentMenu.addItem(-1, "640x480", readCameraSize(8) == 0?(byte)2:(byte)1, selected == 8?"*":null, 8);
      this.nextState = 36;
   }

   /**
    * Runs the post-login steps in order, and step says where to resume: 0 checks the connection
    * fallback notice, up to 1 requires account activation, up to 2 shows any announcement, and up
    * to 3 walks the IM services. Each stop returns, and the dialog it opens later calls back in
    * with the next step.
    */
   public final synchronized void connectMode(int step) {
      // Fires when stored setting 10 asks for the non-HTTP connection but the live connection is
      // the one Settings labels HTTP; the notice's return code 20 later calls connectMode(1).
      if(step == 0 && readSetting(10) == Main.TWO && Main.connectionState == Main.ONE) {
         this.showInfo("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
         return;
      }

      // Without activation the authentication screen 41 is shown and the chain stops.
      if(step <= 1 && !accountActivated) {
         screenId = 41;
         addToContacts = false;
         return;
      }

      // An announcement returns through code 14, which resumes the chain at step 3.
      if(step <= 2 && (announcementText != null || announcementUrl != null)) {
         if(announcementType == 1) {
            this.showInfo(announcementText, 14, "Announcement", 0, screenId, 20);
            return;
         }

         pendingReturnState = 14;
         this.openChatSession(announcementUrl, null, 48);
         return;
      }

      if(step <= 3) {
         this.imType = 85;
         this.connectStep = 0;
         this.nextState = 0;
         // Services are checked in order 85, 86, 87, 88 using settings 4, 5, 3 and 7; the first
         // enabled but unconnected service opens its setup form, with currentForm cleared so paint
         // rebuilds it.
         if(readSetting(4) == 1 && !msnConnected) {
            screenId = 22;
            this.currentForm = null;
            this.imType = 85;
            return;
         }

         if(readSetting(5) == 1 && !yahooConnected) {
            screenId = 22;
            this.currentForm = null;
            this.imType = 86;
            return;
         }

         if(readSetting(3) == 1 && !gtalkConnected) {
            screenId = 22;
            this.currentForm = null;
            this.imType = 87;
            return;
         }

         if(readSetting(7) == 1 && !aimConnected) {
            screenId = 22;
            this.currentForm = null;
            this.imType = 88;
            return;
         }

         // connectStep 1 marks the automatic sign-in chain, which the error menu's Back uses to
         // move on to the next service.
         this.connectStep = 1;
         screenId = 10;
         this.imType = 85;
         this.connectToServer();
      }
   }

   /**
    * Signs in to the first enabled service at or after the current imType, in order 85, 86, 87,
    * 88; for example with imType 86 and only setting 7 on, it jumps to service code 3. Command 206
    * carries service codes 2, 4, 6 and 3. With nothing left, connectStep becomes 4 and the contact
    * list is shown.
    */
   public final synchronized void connectToServer() {
      if(readSetting(4) == 1 && this.imType == 85) {
         this.showConnecting("Connect", 0, "Connecting to MSN");
         this.network.sendImCommand((short)206, 2, 1, showOfflineContacts);
      } else if(readSetting(5) == 1 && this.imType <= 86) {
         this.showConnecting("Connect", 0, "Connecting to Yahoo!");
         this.network.sendImCommand((short)206, 4, 1, showOfflineContacts);
      } else if(readSetting(3) == 1 && this.imType <= 87) {
         this.showConnecting("Connect", 0, "Connecting to Google Talk");
         this.network.sendImCommand((short)206, 6, 1, showOfflineContacts);
      } else if(readSetting(7) == 1 && this.imType <= 88) {
         this.showConnecting("Connect", 0, "Connecting to AIM");
         this.network.sendImCommand((short)206, 3, 1, showOfflineContacts);
      } else {
         this.connectStep = 4;
         screenId = 10;
         this.nextState = 0;
      }
   }

   /**
    * Grows a prefix until its width reaches maxWidth minus the width of "...", then appends "...".
    * With 6-pixel characters, "Hello world" and maxWidth 40 give a limit of 31; prefixes of 1 to 5
    * characters measure 6 to 30, the sixth measures 36 and ends the loop, giving "Hello ...".
    */
   public static final String truncateText(String text, int maxWidth, Graphics graphics) {
      if(graphics.getFont().stringWidth(text) <= maxWidth) {
         return text;
      }

      int length;
      for(length = 1; length < text.length() && graphics.getFont().stringWidth(text.substring(0, length)) < maxWidth - graphics.getFont().stringWidth("..."); ++length) {
      }

      return text.substring(0, length).concat("...");
   }

   public final void scrollContacts(int dx, int dy) {
      this.contactPanel.scrollDown(dx, dy);
   }

   /**
    * Applies only to phone-number text boxes (constraint 3) and removes a single trailing NUL
    * character.
    */
   private void trimTrailingNull() {
      if(this.textBox.getConstraints() == 3 && this.textBox.getString().length() > 0 && this.textBox.getString().charAt(this.textBox.getString().length() - 1) == '\0') {
         this.textBox.setString(this.textBox.getString().substring(0, this.textBox.getString().length() - 1));
      }
   }

   /**
    * Rebuilds the room list from roomList, starting at page 1, then adds a separator, the fixed
    * action rows with kinds 1, 2 and 3, and any custom link rows; room rows carry kind -1, which
    * the select handler treats as a room to join.
    */
   public final void showChatRooms() {
      roomPage = 1;
      this.currentMenu = new ScrollableMenu(this, 7, "Chat Rooms", 0);

      for(int i = 0; i < this.roomList.size(); ++i) {
         ChatPacket room = (ChatPacket)this.roomList.elementAt(i);
         this.currentMenu.addItem(40, room.getStringValue((short)1), (byte)1, "(" + room.getIntValue((short)4) + "/" + room.getIntValue((short)3) + ")", -1);
      }

      this.currentMenu.addItem(-1, null, (byte)1, null, -1);
      this.currentMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
      this.currentMenu.addItem(-1, "Search", (byte)1, null, 2);
      this.currentMenu.addItem(-1, "Create Room", (byte)1, null, 3);
      if(customRoomItems.size() > 0) {
         for(int i = 0; i < customRoomItems.size(); ++i) {
            Choice choice = (Choice)customRoomItems.elementAt(i);
            this.currentMenu.addLinkItem(-1, choice.size, choice.name, (byte)1, choice.mimeType);
         }
      }

      // The list opens as menu 7 over the contact list screen.
      screenId = 10;
      this.nextState = 7;
   }

   /**
    * Builds menu 8 with one row per group, using the group's count field as the row kind, which
    * callers pass on as the group id. Returns the row count; callers skip the menu when it is 1 or
    * less and use row 0's kind directly.
    */
   private int showContactGroupMenu(String title, int returnState) {
      this.searchMenu = new ScrollableMenu(this, 8, title, returnState);
      Vector groups = this.contactList.getGroups();

      for(int i = 0; i < groups.size(); ++i) {
         this.searchMenu.addItem(-1, ((Attributes)groups.elementAt(i)).name, (byte)1, null, ((Attributes)groups.elementAt(i)).count);
      }

      return this.searchMenu.getCount();
   }

   /**
    * Builds menu 29 for the open conversation: kind 3 gets the moderation rows and roomOwnerItems,
    * kind 2 the group chat rows, and others the private chat rows plus link rows chosen by the
    * conversation's imType.
    */
   private void showRoomUserMenu() {
      selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex());
      Vector items = null;
      this.nextState = 29;
      this.currentMenu = new ScrollableMenu(this, 29, "Menu", 0);
      this.currentMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);
      if(selectedRoomUser.getKind() == 3) {
         this.currentMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Kick User", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Mute User", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
         items = roomOwnerItems;
      } else if(selectedRoomUser.getKind() == 2) {
         this.currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
      } else {
         // The add row appears only while the conversation has no contact id (cid -1), and the
         // invite and block rows only when a username is known.
         if(selectedRoomUser.getCid() == -1) {
            this.currentMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
         }

         if(selectedRoomUser.getUsername() != null) {
            this.currentMenu.addItem(-1, "Invite User", (byte)1, null, -1);
            this.currentMenu.addItem(-1, "Block User", (byte)1, null, -1);
         }

         this.currentMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
         this.currentMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
         switch(selectedRoomUser.getImType()) {
         case 1:
            items = typeOneItems;
            break;
         case 4:
            items = typeFourItems;
            break;
         case 5:
            items = typeFiveItems;
            break;
         case 6:
            items = typeSixItems;
            break;
         case 8:
            items = typeEightItems;
            break;
         default:
            break;
         }
      }

      // Link rows are appended last, after the fixed actions.
      if(items != null) {
         for(int i = 0; i < items.size(); ++i) {
            Choice choice = (Choice)items.elementAt(i);
            this.currentMenu.addLinkItem(-1, choice.size, choice.name, (byte)1, choice.mimeType);
         }
      }

      selectedRoomUser = null;
      this.navigator.setCurrent(this);
   }

   /**
    * Returns to the menu matching the selected directory entry: elementKind 0 gives 2, 1 gives 1,
    * 3 gives 10, 4 gives 39; other kinds leave nextState unchanged.
    */
   private void goToMainMenu() {
      switch(ContactDirectory.getContact(ContactDirectory.getSelectedIndex()).elementKind) {
      case 0:
         this.nextState = 2;
         return;
      case 1:
         this.nextState = 1;
         return;
      case 3:
         this.nextState = 10;
         return;
      case 4:
         this.nextState = 39;
         break;
      default:
         break;
      }
   }

   /**
    * Sends the text with request 913 only while the input panel has no title, so it goes out once
    * until clearInputTitle re-arms it.
    */
   public final synchronized void setInputText(String text) {
      if(this.inputPanel.title == null) {
         this.inputPanel.title = text;
         this.network.send((short)913, text);
      }
   }

   private boolean hasInputText() {
      return this.textBox.getString() != null && this.textBox.getString().length() > 0;
   }

   /**
    * Dispatch order matters: the external helper first, then commands with one fixed meaning, then
    * Back, Select and the rest; Continue and Send fall through to three cascades chosen by an open
    * menu, a current text box, or else the form on screenId.
    */
   public final void commandAction(Command command, Displayable displayable) {
      // The helper gets the first chance at every command and a true result means it was consumed.
      if(RecordStoreHelper.handleCommand(this, command, displayable)) {
         return;
      }

      // The blank key only pads the soft-key bar and does nothing.
      if(command == this.blankCommand) {
         return;
      }

      if(command == this.insertEmoticonCommand) {
         screenId = 7;
         this.navigator.setCurrent(this);
         this.repaint();
         return;
      }

      // For rooms (kind 3) and group chats (kind 2) the member list is requested with
      // pendingReturnState 44, so picking a name later appends it to the message rather than
      // opening a profile.
      if(command == this.insertUsernameCommand) {
         screenId = 6;
         if((selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex())).getKind() == 3 || selectedRoomUser.getKind() == 2) {
            pendingReturnState = 44;
            this.showConnecting("View User's Profile", 0, "List room users");
            if(selectedRoomUser.getKind() == 3) {
               this.network.send((short)707, selectedRoomUser.getName());
            } else {
               this.network.send((short)754, selectedRoomUser.getName());
            }
         }

         selectedRoomUser = null;
         return;
      }

      // Appends the grid selection and a space to the current text, so "hi" plus "x" gives "hix ";
      // a blank selection is ignored.
      if(command == this.insertCommand) {
         inputText = this.textBox.getString();
         if(this.inputPanel.getSelectedName().trim().length() == 0) {
            return;
         }

         if(this.hasInputText()) {
            inputText = inputText.concat(this.inputPanel.getSelectedName() + " ");
         } else {
            inputText = this.inputPanel.getSelectedName() + " ";
         }

         this.textBox.setString(inputText);
         this.navigator.setCurrent(this.textBox);
         return;
      }

      // Accepting a received file opens the newest packet's field 5 as a page with request 998,
      // then drops that packet.
      if(command == this.okCommand) {
         chatLoadState = 0;
         this.chatSession = new PageView(this, this.network);
         screenId = 48;
         this.nextState = 0;
         this.network.send((short)998, this.currentFile().getStringValue((short)5));
         this.removeLastPacket();
         this.chatSession.startSpinner();
         this.repaint();
         return;
      }

      if(command == this.noCommand) {
         this.setNextState(0);
         this.removeLastPacket();
         this.repaint();
         return;
      }

      // State 1 starts capture, and the canvas becomes current so the camera view is painted.
      if(command == this.captureCommand) {
         this.cameraView.state = 1;
         this.navigator.setCurrent(this);
         this.cameraView.start();
         this.repaint();
         return;
      }

      // Close returns from each screen to where it was opened: screen 1 to the Settings menu, the
      // grid to the text box, 12, 18, 35 and 36 to their parent forms, camera and file browser to
      // the page if one is open, else to the list or conversation.
      if(command == this.closeCommand) {
         switch(screenId) {
         case 1:
            screenId = 10;
            this.setNextState(3);
            break;
         case 7:
            screenId = 6;
            this.navigator.setCurrent(this.textBox);
            break;
         case 12:
            screenId = 11;
            break;
         case 18:
            screenId = this.currentForm.formType;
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
            // Closing a page cancels its request and discards the session; a page shown as the
            // login announcement (code 14) resumes the connect chain at step 3.
            this.network.cancel();
            this.chatSession.stopSpinner();
            if(pendingReturnState == 14) {
               pendingReturnState = 0;
               this.connectMode(3);
            } else if(this.contactPanel.getSelectedIndex() == -1) {
               screenId = 10;
            } else {
               screenId = 6;
            }

            this.chatSession = null;
            break;
         case 45:
            if(this.chatSession != null) {
               screenId = 48;
            } else if(this.contactPanel.getSelectedIndex() == -1) {
               screenId = 10;
            } else {
               screenId = 6;
            }

            this.navigator.setCurrent(this);
            this.cameraView.closePlayer();
            this.cameraView = null;
            break;
         case 47:
            if(this.chatSession != null) {
               screenId = 48;
            } else if(this.contactPanel.getSelectedIndex() == -1) {
               screenId = 10;
            } else {
               screenId = 6;
            }

            this.fileBrowser = null;
            break;
         default:
            break;
         }

         this.repaint();
         return;
      }

      // Menu opens the user menu in a conversation, the menu matching the selected entry on the
      // contact list, and menu 38 on pages.
      if(command == this.menuCommand) {
         if(screenId == 6) {
            this.showRoomUserMenu();
         } else if(screenId == 10) {
            Attributes entry;
            if((entry = ContactDirectory.getContact(ContactDirectory.getSelectedIndex())).elementKind == 3) {
               this.setNextState(10);
               this.mainMenu.reset();
            } else if(entry.elementKind == 4) {
               this.setNextState(39);
               this.mailMenu.reset();
            } else if(entry.elementKind == 0) {
               // Groups with depth 0 get an unavailable Expand row; others toggle between Expand
               // and Collapse by their locked flag.
               if(entry.depth == 0) {
                  this.groupMenu.replaceItem(0, -1, "Expand", (byte)2, null, -1, null);
               } else {
                  this.groupMenu.replaceItem(0, -1, entry.locked?"Expand":"Collapse", (byte)1, null, -1, null);
               }

               this.setNextState(2);
               this.groupMenu.reset();
            } else if(entry.elementKind == 1) {
               // Contacts in mode 99 get Send Mail when a mail URL and the contact's url are
               // known, otherwise an unavailable Chat row.
               if(entry.mode != 99) {
                  this.contactMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
               } else if(mailUrl != null && entry.url != null) {
                  this.contactMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
               } else {
                  this.contactMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
               }

               this.setNextState(1);
               this.contactMenu.reset();
            }
         } else if(screenId == 48 || screenId == 44 || screenId == 46) {
            // The page menu's kind is the previous nextState, and the Continue row appears only
            // when the last page paint reported one.
            this.currentMenu = new ScrollableMenu(this, 38, "Menu", this.getNextState());
            if(hasContinue) {
               this.currentMenu.addItem(-1, "Continue", (byte)0, null, -1);
            }

            this.currentMenu.addItem(-1, "Close Window", (byte)0, null, -1);
            this.setNextState(38);
         }

         this.repaint();
         return;
      }

      // Unblocks the name on the selected row of the blocked-users menu.
      if(command == this.unblockCommand) {
         this.showConnecting("Blocked Users", this.getNextState(), "Unblocking " + this.currentMenu.getItemText(this.currentMenu.getSelected()));
         this.network.requestBlock(this.currentMenu.getItemText(this.currentMenu.getSelected()), false);
         return;
      }

      // Back first serves an open menu by its id, then a current text box by pendingReturnState,
      // then other screens by screenId; screens 14, 42 and 30, or nextState -1, go to the login
      // screen.
      if(command == this.backToMenuCommand) {
         if(this.nextState > 0) {
            switch(this.nextState) {
            case 1:
            case 2:
            case 10:
            case 29:
            case 41:
               this.setNextState(0);
               break;
            case 3:
            case 9:
            case 25:
            case 27:
               this.goToMainMenu();
               break;
            case 7:
               // From the room list, Back returns to the main menu when the last row's kind is at
               // most 3 and not -1; otherwise the list is rebuilt, which also resets roomPage to
               // 1.
               if(this.currentMenu.getItemKind(this.currentMenu.getCount() - 1) <= 3 && this.currentMenu.getItemKind(this.currentMenu.getCount() - 1) != -1) {
                  this.setNextState(10);
                  break;
               }

               this.showChatRooms();
               break;
            case 8:
               // The group picker returns to the menu it was opened from, with -1 mapped to no
               // menu.
               this.setNextState(this.searchMenu.getKind() == -1?0:this.searchMenu.getKind());
               break;
            case 21:
               // An error menu with kind -1 means the session is over: conversations close and the
               // login screen returns. Other error menus return to their kind, rebuilding the room
               // list or user menu when needed.
               if(this.errorMenu.getKind() == -1) {
                  screenId = 15;
                  this.contactPanel.closeAll();
                  this.setNextState(0);
                  break;
               }

               this.setNextState(this.errorMenu.getKind());
               if(this.errorMenu.getKind() == 7) {
                  this.showChatRooms();
               } else if(this.errorMenu.getKind() == 29) {
                  this.showRoomUserMenu();
               }

               // During the automatic sign-in chain a failed service is switched off and the chain
               // moves on: from 85 it disables setting 4 and tries 86, from 86 it disables 5 and
               // tries 88, otherwise it disables 7 and shows the contact list.
               if(this.connectStep == 1) {
                  if(this.imType == 85) {
                     this.imType = 86;
                     saveSetting(4, 0);
                     this.connectToServer();
                     break;
                  }

                  if(this.imType == 86) {
                     this.imType = 88;
                     saveSetting(5, 0);
                     this.connectToServer();
                     break;
                  }

                  saveSetting(7, 0);
                  screenId = 10;
                  this.setNextState(0);
               }
               break;
            case 22:
               // A confirmation opened from the account menu rebuilds that menu so its rows
               // reflect the current connection.
               if(this.confirmMenu.getKind() == 24) {
                  this.showAccountMenu();
                  break;
               }

               this.setNextState(this.confirmMenu.getKind());
               break;
            // Backing out of a progress menu cancels the pending request before returning.
            case 23:
               this.setNextState(this.infoMenu.getKind());
               this.network.cancel();
               this.infoMenu.stop();
               break;
            // Leaving the account menu shows the service list with connectStep 2, the manual setup
            // mode.
            case 24:
               this.connectStep = 2;
               this.showImMenu();
               break;
            // The photo source menu returns to the page when one is open, otherwise to the user
            // menu.
            case 28:
               if(this.chatSession != null) {
                  screenId = 48;
                  this.setNextState(0);
                  break;
               }

               this.setNextState(29);
               this.showRoomUserMenu();
               break;
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 42:
               // Pickers opened by Insert Username (code 44) return to the text box in message
               // mode (code 7); all others return to the user menu.
               if(pendingReturnState != 44) {
                  this.showRoomUserMenu();
                  break;
               }

               this.nextState = 0;
               pendingReturnState = 7;
               this.navigator.setCurrent(this.textBox);
               break;
            case 34:
               this.setNextState(3);
               break;
            // Cancelling calibration clears cameraTesting so run stops testing sizes, and returns
            // to Settings.
            case 40:
               cameraProgress = 9;
               cameraTesting = false;
               this.setNextState(3);
               break;
            default:
               // Any other menu returns to the menu recorded as its kind.
               this.setNextState(this.activeMenu().getKind());
               break;
            }
         } else if(this.navigator.getCurrent() == this.textBox) {
            switch(pendingReturnState) {
            case 0:
            case 1:
               this.goToMainMenu();
               break;
            case 2:
               this.showTextBox("SMS Message:", smsText != null?smsText:"", 160, 0, 1);
               return;
            case 4:
               screenId = 3;
               break;
            case 5:
               this.showTextBox("Mobile Number", "", 320, 3, 4);
               return;
            case 6:
               screenId = 17;
               break;
            case 10:
               this.setNextState(2);
               break;
            case 13:
               screenId = 41;
               break;
            case 15:
               screenId = 40;
               break;
            case 38:
               this.showRoomUserMenu();
               break;
            default:
               break;
            }

            this.navigator.setCurrent(this);
         } else if(this.nextState != -1 && screenId != 14 && screenId != 42 && screenId != 30) {
            switch(screenId) {
            case 3:
            case 17:
            case 23:
               this.goToMainMenu();
               screenId = 10;
               break;
            case 4:
               if(this.contactPanel.getSelectedIndex() == -1) {
                  screenId = 3;
                  break;
               }

               screenId = 6;
               break;
            case 9:
               if(this.contactPanel.getSelectedIndex() != -1) {
                  this.showRoomUserMenu();
                  break;
               }

               this.goToMainMenu();
               screenId = 10;
               break;
            case 11:
            case 34:
               this.showChatRooms();
               break;
            case 13:
               screenId = 42;
               break;
            case 22:
               // Declining a service's setup during the connect chain (connectStep 0) disables
               // that service and resumes the chain at step 3; from manual setup (connectStep 2)
               // it returns to the account menu.
               if(this.connectStep == 0) {
                  switch(this.imType) {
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

                  this.connectMode(3);
                  break;
               }

               if(this.connectStep == 2) {
                  this.connectStep = 4;
                  screenId = 10;
                  this.showAccountMenu();
               }
               break;
            case 40:
               screenId = 41;
               break;
            case 44:
            case 48:
               menuSuppressed = false;
               break;
            case 47:
               // Back in the file browser returns it to browsing mode 0 and discards any loaded
               // image.
               this.fileBrowser.mode = 0;
               this.fileBrowser.imageData = null;
               this.fileBrowser.status = "status.example";
               break;
            default:
               break;
            }
         } else {
            screenId = 15;
            this.setNextState(0);
         }

         this.repaint();
         return;
      }

      if(command == this.selectCommand) {
         ScrollableMenu menu;
         // With no menu, or while the page suppresses its menu, Select acts on the page's pending
         // selection instead.
         if((menu = this.activeMenu()) == null || menuSuppressed) {
            this.chatSession.cancelPending();
            menuSuppressed = false;
            this.repaint();
            return;
         }

         // Heading rows are ignored, so Select on one does nothing.
         if(!menu.isHeading(menu.getSelected())) {
            String label = menu.getItemText(menu.getSelected());
            switch(this.nextState) {
            case 1:
            case 2:
            case 3:
            case 10:
            // Rows with a note are links: a contact menu appends the contact's number and mode,
            // and a group menu the group id. A note "N" for contact number 42 in mode 1 opens
            // "Ncid=42&pres=1".
            case 39: {
               String url;
               if((url = menu.getItemNote(menu.getSelected())) != null) {
                  if(this.nextState == 1) {
                     this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
                     this.openChatSession(url + "cid=" + this.selectedContact.number + "&pres=" + this.selectedContact.mode, null, 48);
                     return;
                  }

                  if(this.nextState == 2) {
                     this.selectedGroup = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
                     this.openChatSession(url + "gid=" + this.selectedGroup.count, null, 48);
                     return;
                  }

                  this.openChatSession(url, null, 48);
                  return;
               }
               // Rows without a note fall through to the label checks below the switch.
               break;
            }
            case 7:
               if(this.currentMenu.getItemNote(this.currentMenu.getSelected()) != null) {
                  // Appends the remembered rooms as f1=..&f2=.. parameters.
                  String rooms = loadFrequentItems();
                  // Remembered rooms become numbered parameters; since the joined string starts
                  // with a semicolon, ";a;b" gives "f1=&f2=a&f3=b".
                  String query = "";
                  int start = 0;
                  int index = 1;
                  while(rooms != null && start < rooms.length()) {
                     int end = rooms.indexOf(";", start);
                     if(end == -1) {
                        end = rooms.length();
                     }

                     if(query.length() == 0) {
                        query = query + "f" + index + "=" + rooms.substring(start, end);
                     } else {
                        query = query + "&f" + index + "=" + rooms.substring(start, end);
                     }

                     start = end + 1;
                     ++index;
                  }

                  this.openChatSession(this.currentMenu.getItemNote(this.currentMenu.getSelected()) + query, null, 48);
                  return;
               }

               // Action rows: kind 1 requests the first page of rooms, 2 opens the search form, 3
               // the create form, 4 and 5 the next and previous page of the last search.
               if(this.currentMenu.getItemKind(this.currentMenu.getSelected()) != -1) {
                  if(this.currentMenu.getItemKind(this.currentMenu.getSelected()) == 1) {
                     this.lastRoomName = null;
                     this.showConnecting("Chat Rooms", 0, "Norvik...");
                     this.network.requestRooms(null, -1, null);
                  } else if(this.currentMenu.getItemKind(this.currentMenu.getSelected()) == 2) {
                     screenId = 34;
                     this.setNextState(0);
                  } else if(this.currentMenu.getItemKind(this.currentMenu.getSelected()) == 3) {
                     this.lastRoomName = null;
                     screenId = 11;
                     this.setNextState(0);
                  } else if(this.currentMenu.getItemKind(this.currentMenu.getSelected()) == 4) {
                     this.showConnecting("Chat Rooms", 0, "Norvik...");
                     // roomPage changes before the request, so from page 1 the next-page row asks
                     // for page 2.
                     this.network.requestRooms(this.lastRoomName != null?this.lastRoomName:null, ++roomPage, null);
                  } else if(this.currentMenu.getItemKind(this.currentMenu.getSelected()) == 5) {
                     this.showConnecting("Chat Rooms", 0, "Norvik...");
                     this.network.requestRooms(this.lastRoomName != null?this.lastRoomName:null, --roomPage, null);
                  }

                  this.repaint();
                  return;
               }

               // A room row is remembered for later lists and then joined with request 703.
               addFrequentItem(this.currentMenu.getItemText(this.currentMenu.getSelected()));
               this.showConnecting("Chat Rooms", 7, "LG MASUK RUM....");
               this.network.send((short)703, this.currentMenu.getItemText(this.currentMenu.getSelected()));
               return;
            // Row kinds are the presence codes 1, 4, 3 and 99.
            case 9:
               this.showConnecting("Presence", 0, "Changing Presence");
               this.network.setPresence(this.currentMenu.getItemKind(this.currentMenu.getSelected()));
               return;
            case 25:
               // The row kind picks the chat type for the contact chosen before the menu opened.
               this.contactPanel.openChat(this.selectedContact, this.currentMenu.getItemKind(this.currentMenu.getSelected()), 1);
               this.repaint();
               return;
            case 27:
               this.imType = this.currentMenu.getItemKind(this.currentMenu.getSelected());
               this.showAccountMenu();
               this.repaint();
               return;
            case 28:
               // The camera path swaps in cameraForm; if the camera cannot be created, the error
               // returns to the page for uploads (code 26) or to the conversation otherwise.
               if(this.currentMenu.getItemText(this.currentMenu.getSelected()).equals("From Camera")) {
                  try {
                     screenId = 45;
                     this.nextState = 0;
                     this.cameraForm.deleteAll();
                     this.cameraView = new PhotoCapture(this);
                     this.navigator.setCurrent(this.cameraForm);
                     return;
                  } catch (Exception e) {
                     this.navigator.setCurrent(this);
                     if(pendingReturnState == 26) {
                        screenId = 48;
                     } else {
                        screenId = 6;
                     }

                     this.showInfo("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " + e.getMessage(), pendingReturnState, "Error", 0, 6, 21);
                     this.repaint();
                     return;
                  }
               }

               if(this.currentMenu.getItemText(this.currentMenu.getSelected()).equals("From Storage")) {
                  screenId = 47;
                  this.nextState = 0;
                  this.fileBrowser = new FileBrowser(this);
                  this.fileBrowser.state = 0;
                  this.fileBrowser.start();
                  this.repaint();
                  return;
               }

               if(this.currentMenu.getItemText(this.currentMenu.getSelected()).equals("From Scrapbook")) {
                  // The photo page URL is fetched with request type 6 when unknown, otherwise
                  // opened directly.
                  if(photoUrl == null) {
                     this.showConnecting("Send Photo", this.getNextState(), "Norvik...");
                     this.network.requestAlt((byte)6, null);
                     return;
                  }

                  this.openChatSession(photoUrl, null, 48);
                  this.repaint();
               }
               return;
            case 29: {
               String action = this.currentMenu.getItemText(this.currentMenu.getSelected());
               // Link rows get a query from the conversation: a room name, a group id, or imType
               // with contact id, such as "imType=1&cid=7".
               if(this.currentMenu.getItemNote(this.currentMenu.getSelected()) != null) {
                  String query;
                  if((selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex())).getKind() == 3) {
                     query = "roomName=" + selectedRoomUser.getName();
                  } else if(selectedRoomUser.getKind() == 2) {
                     query = "gcid=" + selectedRoomUser.getName();
                  } else {
                     query = "imType=" + selectedRoomUser.getImType() + "&cid=" + selectedRoomUser.getCid();
                  }

                  this.openChatSession(this.currentMenu.getItemNote(this.currentMenu.getSelected()) + query, null, 48);
                  return;
               }

               if(action.equals("View User's Profile")) {
                  // For rooms and groups the member list is requested with pendingReturnState 40
                  // so the reply handler knows it is for a profile; private chats request the
                  // profile by username.
                  if((selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex())).getKind() == 3) {
                     pendingReturnState = 40;
                     this.showConnecting("View User's Profile", this.getNextState(), "List room users");
                     this.network.send((short)707, selectedRoomUser.getName());
                  } else if(selectedRoomUser.getKind() == 2) {
                     pendingReturnState = 40;
                     this.showConnecting("Group Chat", 0, "Norvik...");
                     this.network.send((short)754, selectedRoomUser.getName());
                  } else if(selectedRoomUser.getUsername() != null) {
                     this.showConnecting("View Profile", this.getNextState(), "Norvik...");
                     this.network.requestAlt((byte)2, selectedRoomUser.getUsername());
                  }

                  selectedRoomUser = null;
               } else if(action.equals("Invite User")) {
                  // Lists contacts of kind 1 that have a username, are not at presence 99 and are
                  // not the signed-in user; an empty list shows a warning instead.
                  this.currentMenu = new ScrollableMenu(this, 32, "Invite User", 0);
                  synchronized(this.contactList) {
                     int count = ContactDirectory.contactCount();

                     for(int i = 0; i < count; ++i) {
                        if(ContactDirectory.getContact(i).elementKind == 1 && ContactDirectory.getContact(i).url != null && ContactDirectory.getContact(i).mig33Presence != 99 && !ContactDirectory.getContact(i).url.equals(UserSettings.credentials[0])) {
                           this.currentMenu.addItem(-1, ContactDirectory.getContact(i).url, (byte)1, null, -1);
                        }
                     }
                  }

                  if(this.currentMenu.getCount() == 0) {
                     this.showInfo("None of your contacts are online.", pendingReturnState, "Warning", 29, screenId, 21);
                  } else {
                     this.setNextState(32);
                  }
               } else if(action.equals("Private Chat")) {
                  // Each moderation action requests the room's member list with its own
                  // pendingReturnState (41, 39 or 105) so the reply can build the matching picker.
                  pendingReturnState = 41;
                  this.showConnecting("Private Chat", 29, "Norvik...");
                  this.network.send((short)707, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               } else if(action.equals("Kick User")) {
                  pendingReturnState = 39;
                  this.showConnecting("Kick User", 29, "Norvik...");
                  this.network.send((short)707, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               } else if(action.equals("Mute User")) {
                  pendingReturnState = 105;
                  this.showConnecting("Mute User", 29, "Norvik...");
                  this.network.send((short)707, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               } else if(action.equals("Leave Room")) {
                  this.showConnecting("Leave Room", 0, "status.example");
                  this.network.send((short)704, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               } else if(action.equals("Add to Contact List")) {
                  // With a known username the add form opens directly; otherwise the group's
                  // members are requested with code 42, and picking one in menu 35 opens the form.
                  if(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getUsername() != null) {
                     this.currentForm = new FormScreen("Add mig33 contact", 4, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getUsername());
                     screenId = 4;
                     this.setNextState(0);
                  } else {
                     pendingReturnState = 42;
                     this.showConnecting("Group Chat", 0, "Norvik...");
                     this.network.send((short)754, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
                  }
               } else if(action.equals("Block User")) {
                  // Code 35 makes the confirmation's Continue send the block request.
                  pendingReturnState = 35;
                  this.confirmMenu = new ScrollableMenu(this, 22, "Block User", this.getNextState());
                  this.confirmMenu.setMessage("Are you sure you would like to block " + this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getUsername() + " ?");
                  this.setNextState(22);
               } else if(action.equals("Close Chat")) {
                  // Group chats are left on the server with request 753; other conversations just
                  // close locally.
                  if(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getKind() == 2) {
                     this.showConnecting("Leave Room", 0, "Leaving group chat...");
                     this.network.send((short)753, this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
                  } else {
                     this.contactPanel.removeSelected();
                     this.setNextState(0);
                  }
               } else if(action.equals("Send Photo")) {
                  this.currentMenu = new ScrollableMenu(this, 28, "Send Photo", this.getNextState());
                  // pendingReturnState -1 marks the photo as a message for this conversation
                  // rather than an upload.
                  pendingReturnState = -1;
                  this.currentMenu.addItem(-1, "From Camera", UiUtil.supportsVideoCapture()?(byte)1:(byte)2, null, -1);
                  this.currentMenu.addItem(-1, "From Storage", UiUtil.supportsFileConnection()?(byte)1:(byte)2, null, -1);
                  this.currentMenu.addItem(-1, "From Scrapbook", (byte)1, null, -1);
                  this.setNextState(28);
               }

               this.repaint();
               return;
            }
            case 30:
               this.showConnecting("Kick User", 0, "Request Kick...");
               // Kicks the member chosen in menu 30 from the room of the open conversation with
               // request 706.
               this.network.requestModeration((short)706, this.currentMenu.getItemText(this.currentMenu.getSelected()), this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               return;
            case 31:
               // Row 0 asks for a name to type, handled with return code 38; other rows open a
               // private chat with that member.
               if(this.currentMenu.getSelected() == 0) {
                  this.showTextBox("Enter Username", "", 320, 0, 38);
                  return;
               }

               (newAttributes = new Attributes(this.currentMenu.getItemText(this.currentMenu.getSelected()), 1, 1, 0)).setAttribute(57, this.currentMenu.getItemText(this.currentMenu.getSelected()));
               this.contactPanel.openChat(newAttributes, 1, 1);
               this.setNextState(0);
               this.repaint();
               return;
            case 32:
               this.showConnecting("Invite User", this.getNextState(), "Inviting user...");
               // Rooms and groups pass no username and are identified by name; other conversations
               // pass their username.
               this.network.requestInvite(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName() != null?null:this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getUsername(), this.currentMenu.getItemText(this.currentMenu.getSelected()), this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               return;
            case 33:
               // In Insert Username mode the name is appended to the saved message text and the
               // text box returns in message mode.
               if(pendingReturnState == 44) {
                  smsText = this.textBox.getString().trim();
                  this.textBox.setString(smsText + " " + this.currentMenu.getItemText(this.currentMenu.getSelected()));
                  this.nextState = 0;
                  pendingReturnState = 7;
                  this.navigator.setCurrent(this.textBox);
                  return;
               }

               this.showConnecting("View Profile", this.getNextState(), "Norvik...");
               this.network.requestAlt((byte)2, this.currentMenu.getItemText(this.currentMenu.getSelected()));
               return;
            case 35:
               // Only when the list was requested for adding a contact (code 42) does the pick
               // open the add form.
               if(pendingReturnState == 42) {
                  this.currentForm = new FormScreen("Add mig33 contact", 4, this.currentMenu.getItemText(this.currentMenu.getSelected()));
                  screenId = 4;
                  this.setNextState(0);
               }

               this.repaint();
               return;
            case 36:
               // Saves the row index as the camera size setting, which matches the size codes used
               // by calibration.
               saveSetting(8, this.currentMenu.getSelected());
               this.setNextState(this.currentMenu.getKind());
               this.repaint();
               return;
            case 38:
               // Close Window resets the page history and drops the session; Continue closes the
               // menu and then re-enters commandAction as if Continue had been pressed.
               if(!this.currentMenu.getItemText(this.currentMenu.getSelected()).equals("Close Chat") && !this.currentMenu.getItemText(this.currentMenu.getSelected()).equals("Close Window")) {
                  if(this.currentMenu.getItemText(this.currentMenu.getSelected()).equals("Continue")) {
                     this.setNextState(0);
                     this.commandAction(this.continueCommand, this);
                  }
               } else {
                  if(this.contactPanel.getSelectedIndex() == -1) {
                     screenId = 10;
                  } else {
                     screenId = 6;
                  }

                  PageView.reset();
                  this.setNextState(0);
                  this.chatSession = null;
               }

               this.repaint();
               return;
            case 41:
               // The picked recent number fills the selected field of the call form.
               this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.currentMenu.getItemText(this.currentMenu.getSelected()));
               this.setNextState(0);
               this.repaint();
               break;
            case 42:
               // Rows carrying a hint are unmuted with request 710, others muted with 709.
               if(this.activeMenu().getItemHint(this.activeMenu().getSelected()) != null) {
                  this.showConnecting("Mute User", 0, "Request Un-Mute...");
                  this.network.requestModeration((short)710, this.currentMenu.getItemText(this.currentMenu.getSelected()), this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
                  return;
               }

               this.showConnecting("Mute User", 0, "Request Mute...");
               this.network.requestModeration((short)709, this.currentMenu.getItemText(this.currentMenu.getSelected()), this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getName());
               return;
            default:
               break;
            }

            // Chat offers one row per network the contact has and that is enabled; with one row or
            // none the chat opens straight away with the last matched type, default 1. A contact
            // with only a username opens type 1, one with only the second handle opens type 4.
            if(label.compareTo("Chat") == 0) {
               int chatType = 1;
               this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               this.currentMenu = new ScrollableMenu(this, 25, "Chat", this.getNextState());
               if(this.selectedContact.url != null && this.selectedContact.mig33Presence != 99) {
                  this.currentMenu.addItem(-1, "mig33 chat", (byte)1, null, 1);
               }

               if(msnEnabled && this.selectedContact.caption != null && this.selectedContact.priority != 99) {
                  this.currentMenu.addItem(-1, "MSN chat", (byte)1, null, 4);
                  chatType = 4;
               }

               if(yahooEnabled && this.selectedContact.hint != null && this.selectedContact.style != 99) {
                  this.currentMenu.addItem(-1, "Yahoo! chat", (byte)1, null, 6);
                  chatType = 6;
               }

               if(gtalkEnabled && this.selectedContact.target != null && this.selectedContact.weight != 99) {
                  this.currentMenu.addItem(-1, "Gtalk chat", (byte)1, null, 8);
                  chatType = 8;
               }

               if(aimEnabled && this.selectedContact.source != null && this.selectedContact.align != 99) {
                  this.currentMenu.addItem(-1, "AIM chat", (byte)1, null, 5);
                  chatType = 5;
               }

               if(this.currentMenu.getCount() > 1) {
                  this.setNextState(25);
               } else {
                  this.contactPanel.openChat(this.selectedContact, chatType, 1);
               }

               this.repaint();
               return;
            }

            // The mail body text box returns code 8, which sends the mail.
            if(label.compareTo("Send Mail") == 0) {
               this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               this.showTextBox("Write Message:", null, 320, 0, 8);
               this.nextState = 0;
               return;
            }

            if(label.compareTo("View Profile") == 0) {
               String contactName;
               if((contactName = ContactDirectory.getContact(ContactDirectory.getSelectedIndex()).url) != null) {
                  this.showConnecting("View Profile", this.getNextState(), "Norvik...");
                  this.network.requestAlt((byte)2, contactName);
               }

               return;
            }

            if(label.compareTo("View Details") == 0) {
               this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               this.currentForm = new FormScreen("Contact Details", 9, null);

               // Copies each known detail into the text item whose label matches; unmatched items
               // stay empty.
               for(int i = 0; i < this.currentForm.size(); ++i) {
                  if(this.currentForm.getItemType(i) == 0) {
                     if(this.currentForm.getItemLabel(i).compareTo("Display Name") == 0) {
                        this.currentForm.setItemText(i, this.selectedContact.title);
                     } else if(this.currentForm.getItemLabel(i).compareTo("mig33 Username") == 0 && this.selectedContact.url != null) {
                        this.currentForm.setItemText(i, this.selectedContact.url);
                     } else if(this.currentForm.getItemLabel(i).compareTo("Mobile Number") == 0) {
                        this.currentForm.setItemText(i, this.selectedContact.mobile);
                     } else if(this.currentForm.getItemLabel(i).compareTo("MSN Username") == 0) {
                        this.currentForm.setItemText(i, this.selectedContact.caption);
                     } else if(this.currentForm.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
                        this.currentForm.setItemText(i, this.selectedContact.hint);
                     } else if(this.currentForm.getItemLabel(i).compareTo("AIM Username") == 0) {
                        this.currentForm.setItemText(i, this.selectedContact.source);
                     } else if(this.currentForm.getItemLabel(i).compareTo("Gtalk Username") == 0) {
                        this.currentForm.setItemText(i, this.selectedContact.target);
                     }
                  }
               }

               screenId = 9;
               this.setNextState(0);
               this.repaint();
               return;
            }

            if(label.compareTo("Sign In") == 0) {
               this.showConnecting("Connect", this.getNextState(), "Connecting to " + this.getImName());
               // imType maps to service code 85 to 2, 86 to 4, 88 to 3 and anything else to 6;
               // sign-in uses command 206, sign-out 302.
               this.network.sendImCommand((short)206, this.imType == 85?2:(this.imType == 86?4:(this.imType == 88?3:6)), 1, showOfflineContacts);
               return;
            }

            if(label.compareTo("Sign Out") == 0) {
               this.showConnecting("Disconnect", this.getNextState(), "Disconnecting from " + this.getImName());
               this.network.sendImCommand((short)302, this.imType == 85?2:(this.imType == 86?4:(this.imType == 88?3:6)), -1, false);
               return;
            }

            if(label.compareTo("Add/Edit IM") == 0) {
               this.connectStep = 2;
               // Without a cached profile it is requested with 905 and the form opens when it
               // arrives; otherwise the form is prefilled from that service's two profile fields,
               // with null shown as empty.
               if(this.loginProfile == null) {
                  this.showConnecting("IM Details", this.getNextState(), "Norvik...");
                  this.network.sendCommand((short)905);
                  return;
               }

               if(this.imType == 85) {
                  this.currentForm = new FormScreen("MSN Setup", 22, "MSN");
                  this.currentForm.setCredentials(this.loginProfile.getStringValue((short)15) != null?this.loginProfile.getStringValue((short)15):"", this.loginProfile.getStringValue((short)16) != null?this.loginProfile.getStringValue((short)16):"");
               } else if(this.imType == 86) {
                  this.currentForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                  this.currentForm.setCredentials(this.loginProfile.getStringValue((short)18) != null?this.loginProfile.getStringValue((short)18):"", this.loginProfile.getStringValue((short)19) != null?this.loginProfile.getStringValue((short)19):"");
               } else if(this.imType == 87) {
                  this.currentForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
                  this.currentForm.setCredentials(this.loginProfile.getStringValue((short)24) != null?this.loginProfile.getStringValue((short)24):"", this.loginProfile.getStringValue((short)25) != null?this.loginProfile.getStringValue((short)25):"");
               } else if(this.imType == 88) {
                  this.currentForm = new FormScreen("AIM Setup", 22, "AIM");
                  this.currentForm.setCredentials(this.loginProfile.getStringValue((short)21) != null?this.loginProfile.getStringValue((short)21):"", this.loginProfile.getStringValue((short)22) != null?this.loginProfile.getStringValue((short)22):"");
               }

               screenId = 22;
               this.setNextState(0);
               this.repaint();
               return;
            }

            // Opening the room list starts from an empty list and sends the remembered rooms with
            // the first page request.
            if(label.compareTo("Open Chat Rooms") == 0) {
               this.lastRoomName = null;
               this.roomList.removeAllElements();
               this.showConnecting("Chat Rooms", 0, "Norvik...");
               this.network.requestRooms(null, -1, loadFrequentItems());
               return;
            }

            if(label.compareTo("Open Mail") == 0) {
               this.openChatSession(mailUrl, null, 48);
               this.repaint();
               return;
            }

            if(label.compareTo("Expand") == 0) {
               synchronized(this.contactList) {
                  this.contactList.setCollapsed(false, ContactDirectory.getSelectedIndex());
               }

               this.setNextState(0);
               this.repaint();
               return;
            }

            // Collapsing is saved; expanding is not.
            if(label.compareTo("Collapse") == 0) {
               this.contactList.setCollapsed(true, ContactDirectory.getSelectedIndex());
               ContactDirectory.saveState(true);
               this.setNextState(0);
               this.repaint();
               return;
            }

            if(label.compareTo("Delete Contact") == 0) {
               // Code 21 makes the confirmation's Continue send delete request 406; the warning
               // adds a sentence when the contact has any IM handle.
               pendingReturnState = 21;
               this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               this.confirmMenu = new ScrollableMenu(this, 22, "Delete Contact", this.getNextState());
               this.confirmMenu.setMessage("You are about to delete \"" + this.selectedContact.title + "\" from your contact list." + (this.selectedContact.caption == null && this.selectedContact.hint == null && this.selectedContact.source == null && this.selectedContact.target == null?"":"This will also delete this contact from your desktop IM."));
               this.setNextState(22);
               this.repaint();
               return;
            }

            if(label.compareTo("Delete Group") == 0) {
               this.selectedGroup = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               // Only groups with depth 0 can be deleted, and never the last group; code 22 makes
               // Continue send request 409.
               if(this.selectedGroup.depth == 0) {
                  if(this.contactList.getGroups().size() > 1) {
                     pendingReturnState = 22;
                     this.confirmMenu = new ScrollableMenu(this, 22, "Delete Group", this.getNextState());
                     this.confirmMenu.setMessage("You are about to delete the group \"" + this.selectedGroup.name + "\" from your contact list.");
                     this.setNextState(22);
                  } else {
                     this.showInfo("You must have at least one group.", pendingReturnState, "Warning", 2, screenId, 21);
                  }
               } else {
                  this.showInfo("Group must be empty and must not contain hidden contacts.", pendingReturnState, "Warning", 2, screenId, 21);
               }

               this.repaint();
               return;
            }

            if(label.compareTo("Exit") == 0) {
               this.showConnecting("Logout", 0, "Logging Out...");
               this.network.sendCommand((short)300);
               return;
            }

            if(label.compareTo("About mig33") == 0) {
               screenId = 1;
               this.setNextState(0);
               this.repaint();
               return;
            }

            if(label.compareTo("Make Call") == 0) {
               // For activated accounts the call form is prefilled: destination from the contact's
               // mobile, origin from callerNumber. Without activation a confirmation leads to the
               // activation screen through code 23.
               if(accountActivated) {
                  screenId = 17;
                  this.setNextState(0);
                  this.currentForm = new FormScreen("Make Call", 17, null);
                  Attributes entry = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
                  boolean selectCallButton = true;

                  for(int i = 0; i < this.currentForm.size(); ++i) {
                     if(this.currentForm.getItemType(i) == 0 || this.currentForm.getItemType(i) == 3) {
                        if(this.currentForm.getItemLabel(i) != null && this.currentForm.getItemLabel(i).equals("Destination Number")) {
                           if(entry.elementKind == 1 && entry.mobile != null) {
                              this.currentForm.setItemText(i, entry.mobile);
                           } else {
                              this.currentForm.setSelectedIndex(i);
                              selectCallButton = false;
                           }
                        } else if(this.currentForm.getItemLabel(i) != null && this.currentForm.getItemLabel(i).equals("Origin Number")) {
                           this.currentForm.setItemText(i, callerNumber);
                           if(selectCallButton) {
                              // When the destination is filled, selection moves forward from the
                              // origin row to the first type 5 item; the form must contain one
                              // after the origin row.
                              while(this.currentForm.getItemType(i) != 5) {
                                 ++i;
                              }

                              this.currentForm.setSelectedIndex(i);
                           }
                           break;
                        }
                     }
                  }
               } else {
                  addToContacts = true;
                  this.confirmMenu = new ScrollableMenu(this, 22, "Info", this.getNextState());
                  this.confirmMenu.setMessage("You need to activate your account first.");
                  this.setNextState(22);
                  pendingReturnState = 23;
               }

               this.repaint();
               return;
            }

            if(label.compareTo("Add Contact") == 0) {
               screenId = 3;
               this.setNextState(0);
               this.repaint();
               return;
            }

            if(label.compareTo("Invite Friend") == 0) {
               screenId = 23;
               this.setNextState(0);
               this.repaint();
               return;
            }

            if(label.compareTo("My Scrapbook") == 0) {
               if(scrapbookUrl == null) {
                  this.showConnecting("My Scrapbook", this.getNextState(), "Norvik...");
                  this.network.requestAlt((byte)1, null);
                  return;
               }

               this.openChatSession(scrapbookUrl, null, 48);
               this.repaint();
               return;
            }

            if(label.compareTo("mig33 Community") == 0) {
               if(communityUrl == null) {
                  this.showConnecting("mig33 Community", this.getNextState(), "Norvik...");
                  this.network.requestAlt((byte)5, null);
                  return;
               }

               this.openChatSession(communityUrl, null, 48);
               this.repaint();
               return;
            }

            // Adding uses return code 0 and renaming code 10, which the continue handler maps to
            // the matching request.
            if(label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0) {
               if(label.compareTo("Add Group") == 0) {
                  pendingReturnState = 0;
               } else if(label.compareTo("Rename Group") == 0) {
                  pendingReturnState = 10;
                  this.selectedGroup = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               }

               this.setNextState(0);
               this.showTextBox(label.equals("Add Group")?"Group Name":"New Group Name", "", 320, 0, pendingReturnState);
               return;
            }

            if(label.compareTo("Send SMS") == 0) {
               // SMS is two steps: the body (160 characters, code 1), then the number (code 2).
               if(accountActivated) {
                  pendingReturnState = 1;
                  this.selectedContact = null;
                  this.selectedGroup = null;
                  if(ContactDirectory.getContact(ContactDirectory.getSelectedIndex()).elementKind == 1) {
                     this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
                  }

                  this.setNextState(0);
                  this.showTextBox("SMS Message:", "", 160, 0, 1);
                  return;
               }

               addToContacts = true;
               pendingReturnState = 23;
               this.confirmMenu = new ScrollableMenu(this, 22, "Info", this.getNextState());
               this.confirmMenu.setMessage("You need to activate your account first.");
               this.setNextState(22);
               this.repaint();
               return;
            }

            if(label.compareTo("Settings") == 0) {
               this.setNextState(3);
               this.settingsMenu.reset();
               // Row 3 shows HTTP when Main.connectionState is Main.ONE and TCP otherwise.
               this.settingsMenu.replaceItem(3, -1, "Current Conn.", (byte)2, Main.connectionState == Main.ONE?"HTTP":"TCP", -1, null);
               this.repaint();
               return;
            }

            if(label.compareTo("Move to Group") == 0) {
               // The group picker's Finish, with screenId still 10, sends the move request.
               this.selectedContact = ContactDirectory.getContact(ContactDirectory.getSelectedIndex());
               this.showContactGroupMenu("Add to Group", this.getNextState());
               this.setNextState(8);
               this.repaint();
               return;
            }

            if(label.compareTo("Set Presence") == 0) {
               this.currentMenu = new ScrollableMenu(this, 9, "Presence", 0);
               this.currentMenu.addItem(8, "Online", (byte)1, null, 1);
               this.currentMenu.addItem(9, "Away", (byte)1, null, 4);
               this.currentMenu.addItem(10, "Busy", (byte)1, null, 3);
               this.currentMenu.addItem(11, "Appear Offline", (byte)1, null, 99);
               this.setNextState(9);
               this.repaint();
               return;
            }

            if(label.compareTo("Other IM") == 0) {
               this.showImMenu();
               this.repaint();
               return;
            }

            if(label.compareTo("Save Password") == 0) {
               // Each toggle reads, flips and writes the store, then rebuilds its row from the
               // stored value.
               saveSetting(1, readSetting(1) == 1?0:1);
               this.settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1?"ON":"OFF", -1, null);
               this.setNextState(3);
               this.repaint();
               return;
            }

            if(label.compareTo("Sound") == 0) {
               saveSetting(2, readSetting(2) == 1?0:1);
               this.settingsMenu.replaceItem(1, -1, "Sound", (byte)1, readSetting(2) == 1?"ON":"OFF", -1, null);
               this.setNextState(3);
               this.repaint();
               return;
            }

            if(label.compareTo("Emoticons") == 0) {
               // Emoticons toggle the in-memory flag first, and the store follows it.
               emoticonsEnabled = emoticonsEnabled == 1?0:1;
               saveSetting(11, emoticonsEnabled);
               this.settingsMenu.replaceItem(4, -1, "Emoticons", (byte)1, emoticonsEnabled == 1?"ON":"OFF", -1, null);
               this.setNextState(3);
               this.repaint();
               return;
            }

            if(label.compareTo("Clear Cache") == 0) {
               // The actual clearing runs on the UI thread; run clears the flag, stops the
               // progress menu and reopens Settings.
               this.showConnecting("Clear Cache", this.getNextState(), "status.example");
               clearingCache = true;
               this.repaint();
               return;
            }

            if(label.compareTo("My Account") == 0) {
               // Account and profile page URLs are fetched with request types 4 and 3 when
               // unknown.
               if(accountUrl == null) {
                  this.showConnecting("My Account", this.getNextState(), "Norvik...");
                  this.network.requestAlt((byte)4, null);
                  return;
               }

               this.openChatSession(accountUrl, null, 48);
               this.repaint();
               return;
            }

            if(label.compareTo("My Profile") == 0) {
               if(profileUrl == null) {
                  this.showConnecting("My Profile", this.getNextState(), "Norvik...");
                  this.network.requestAlt((byte)3, null);
                  return;
               }

               this.openChatSession(profileUrl, null, 48);
               this.repaint();
               return;
            }

            if(label.compareTo("Remove IM") == 0) {
               // Code 30 makes the confirmation's Continue send empty credentials for the service;
               // the menu's kind 24 returns to the account menu.
               pendingReturnState = 30;
               this.confirmMenu = new ScrollableMenu(this, 22, "Remove IM", 24);
               this.confirmMenu.setMessage("Removing " + this.getImName() + " IM will remove all " + this.getImName() + " contacts as well as your login details for that messenger.");
               this.setNextState(22);
               this.repaint();
               return;
            }

            if(label.compareTo("Blocked Users") == 0) {
               this.showConnecting("Blocked Users", this.getNextState(), "Norvik...");
               this.network.requestBlockList();
               return;
            }

            if(label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
               if(label.compareTo("Camera Retest") == 0) {
                  // Retest clears setting 9 so calibration runs again.
                  saveSetting(9, 0);
               }

               cameraProgress = 1;
               if(readSetting(9) == 0) {
                  // The calibration itself runs on the UI thread, see run().
                  cameraTesting = true;
                  // Progress shows cameraProgress times ten, starting at 10 percent and rising to
                  // 90 after the eighth size; the notify wakes the UI thread, which runs one size
                  // test per pass.
                  this.currentMenu = new ScrollableMenu(this, 40, "Camera Settings", 3);
                  this.currentMenu.setMessage("SABAR...." + cameraProgress * 10 + "%");
                  this.setNextState(40);
                  synchronized(this) {
                     try {
                        this.notify();
                     } catch (Exception e) {
                     }
                  }

                  return;
               }

               this.showCameraSettings();
               this.repaint();
               return;
            }
         }
      } else if(command == this.writeCommand) {
         // Code 7 makes Send post the message to the open conversation; rooms and group chats also
         // get Insert Username.
         pendingReturnState = 7;
         this.setNextState(0);
         this.textBox = new TextBox("", "", 320, 0);
         this.textBox.addCommand(this.sendCommand);
         this.textBox.addCommand(this.backToMenuCommand);
         this.textBox.addCommand(this.insertEmoticonCommand);
         if(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getKind() == 2 || this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getKind() == 3) {
            this.textBox.addCommand(this.insertUsernameCommand);
         }

         this.textBox.setCommandListener(this);
         this.textBox.setTitle("Write Message:");
         this.navigator.setCurrent(this.textBox);
         this.defaultCommand = this.sendCommand;
      } else if(command == this.backCommand) {
         // In suppressed mode Back only leaves the mode; otherwise it reopens the previous page
         // URL when history has one.
         if(menuSuppressed) {
            menuSuppressed = false;
            return;
         }

         String previousUrl;
         if((previousUrl = PageView.popHistory()) != null) {
            this.openChatSession(previousUrl, null, 48);
         }
      } else if(command != this.continueCommand && command != this.sendCommand) {
         // Finish follows the group picker and sends the pending request into the chosen group:
         // add by number on screen 3, move on screen 10, add by username on screen 4, and
         // accepting the first contact request on screen 8.
         if(command == this.finishCommand) {
            if(screenId == 3) {
               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                  this.showConnecting("Add Contact", 8, "status.example");
                  this.network.addContact(this.textBox.getString(), smsText, null, null, null, null, null, this.searchMenu.getItemKind(this.searchMenu.getSelected()), false);
                  return;
               }
            } else {
               if(screenId == 10) {
                  this.showConnecting("Move to Group", 8, "status.example");
                  this.network.moveContact(this.selectedContact.number, this.searchMenu.getItemKind(this.searchMenu.getSelected()));
                  return;
               }

               if(screenId == 4) {
                  this.showConnecting("Add Contact", 0, "status.example");
                  this.network.addContact(null, null, smsText, null, null, null, null, this.searchMenu.getItemKind(this.searchMenu.getSelected()), addToContacts);
                  return;
               }

               if(screenId == 8) {
                  String[] request = (String[])this.pendingRequests.firstElement();
                  this.showConnecting("Accept Contact", 0, "status.example");
                  this.network.acceptContact(request[0], addToContacts, shareMobile, this.searchMenu.getItemKind(this.searchMenu.getSelected()));
                  return;
               }
            }
         } else if(command == this.editCommand) {
            // Edit opens a text box for the selected form item, or flips it when it is a checkbox
            // (type 6); the return code tells the continue handler which form to write back to.
            pendingReturnState = 50;
            switch(screenId) {
            case 4:
            case 9:
            case 15:
            case 22:
            case 30:
               // Types 0, 16 and 1 are text items; phone-number fields get constraint 3
               // (PHONENUMBER) and the password field, except on registration, 65536 (PASSWORD).
               if(this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 0 && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 16 && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) != 1) {
                  if(this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 6) {
                     this.currentForm.setItemChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isItemChecked(this.currentForm.getSelectedIndex()));
                     this.repaint();
                     return;
                  }
                  break;
               }

               if(screenId == 9) {
                  pendingReturnState = 11;
               } else if(screenId == 15) {
                  pendingReturnState = 9;
               } else if(screenId == 22) {
                  pendingReturnState = 25;
               }

               this.showTextBox(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) != null?this.currentForm.getItemValue(this.currentForm.getSelectedIndex()):"", 320, this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")?3:(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Password") && screenId != 30?65536:0), pendingReturnState);
               return;
            case 8:
               this.requestForm.setItemChecked(this.requestForm.getSelectedIndex(), !this.requestForm.isItemChecked(this.requestForm.getSelectedIndex()));
               this.repaint();
               return;
            // Other forms use code 27, with the call, resend-code and forgot-details forms getting
            // phone entry and their own codes, and the manual connection Port field NUMERIC entry
            // (2).
            default: {
               pendingReturnState = 27;
               int constraints = 0;
               if(screenId == 23) {
                  if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number")) {
                     constraints = 3;
                  }
               } else if(screenId == 17) {
                  if(this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 6) {
                     this.currentForm.setItemChecked(this.currentForm.getSelectedIndex(), !this.currentForm.isItemChecked(this.currentForm.getSelectedIndex()));
                     this.repaint();
                     return;
                  }

                  pendingReturnState = 6;
                  constraints = 3;
               } else if(screenId == 40) {
                  pendingReturnState = 15;
                  constraints = 3;
               } else if(screenId == 14) {
                  pendingReturnState = 24;
                  constraints = 3;
               } else if(screenId == 13 && this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Port")) {
                  constraints = 2;
               }

               this.showTextBox(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), this.currentForm.getItemValue(this.currentForm.getSelectedIndex()) != null?this.currentForm.getItemValue(this.currentForm.getSelectedIndex()):"", 320, constraints, pendingReturnState);
               return;
            }
            }
         } else if(command == this.exitCommand) {
            // Once signed in, Exit logs out with request 300; from the login, connection and
            // welcome screens it leaves the application at once.
            if(screenId != 15 && screenId != 42 && screenId != 49) {
               this.showConnecting("Logout", 0, "Logging Out...");
               this.network.sendCommand((short)300);
               return;
            }

            this.midlet.exitApp();
         }
      } else if(this.nextState > 0) {
         // Continue on an open menu acts on what pendingReturnState says the menu was for.
         switch(pendingReturnState) {
         case 12:
         case 16:
            this.setNextState(0);
            if(pendingReturnState == 12) {
               screenId = 15;
            }
            break;
         case 14:
            // Acknowledging the announcement clears it and resumes the connect chain at step 3.
            announcementText = null;
            this.setNextState(0);
            pendingReturnState = 0;
            this.connectMode(3);
            break;
         case 15:
            if(this.hasInputText()) {
               this.trimTrailingNull();
               this.showConnecting("Resend Code", 0, "Requesting Authentication Code...");
               this.network.send((short)205, this.textBox.getString());
            }
            return;
         case 18:
            // With addToContacts set the dialog came from an action needing activation and returns
            // to the list; otherwise it resumes the connect chain at step 1.
            if(!addToContacts) {
               this.connectMode(1);
               break;
            }

            addToContacts = false;
            screenId = 10;
            this.setNextState(0);
            break;
         case 19:
            this.setNextState(3);
            break;
         case 20:
            this.connectMode(1);
            break;
         case 21:
            this.showConnecting("Delete Contact", 0, "status.example");
            this.network.requestDelete((short)406, this.selectedContact.number);
            return;
         case 22:
            this.showConnecting("Delete Group", 0, "status.example");
            this.network.requestDelete((short)409, this.selectedGroup.count);
            return;
         case 23:
            screenId = 41;
            this.setNextState(0);
            break;
         case 28:
            this.setNextState(0);
            // smsText holds the number to dial here.
            this.callThrough(smsText);
            break;
         case 29:
            this.showConnecting("Make Call", 0, "Request Call Back...");
            this.network.requestCallBack(smsText, callBackNumber, 0, 1);
            break;
         case 30:
            // Removal sends the login profile with empty credential fields for the selected
            // service, creating the profile packet first if none is cached.
            this.connectStep = 3;
            if(this.loginProfile == null) {
               this.loginProfile = new ChatPacket((short)906);
            }

            if(this.imType == 85) {
               this.showConnecting("Remove IM", this.getNextState(), "Remove MSN...");
               this.loginProfile.addEntry(new PacketEntry((short)15, ""));
               this.loginProfile.addEntry(new PacketEntry((short)16, ""));
            } else if(this.imType == 86) {
               this.showConnecting("Remove IM", this.getNextState(), "Remove YAHOO...");
               this.loginProfile.addEntry(new PacketEntry((short)18, ""));
               this.loginProfile.addEntry(new PacketEntry((short)19, ""));
            } else if(this.imType == 88) {
               this.showConnecting("Remove IM", this.getNextState(), "Remove AIM...");
               this.loginProfile.addEntry(new PacketEntry((short)21, ""));
               this.loginProfile.addEntry(new PacketEntry((short)22, ""));
            } else if(this.imType == 87) {
               this.showConnecting("Remove IM", this.getNextState(), "Remove GTalk...");
               this.loginProfile.addEntry(new PacketEntry((short)24, ""));
               this.loginProfile.addEntry(new PacketEntry((short)25, ""));
            }

            this.network.requestLogin();
            break;
         case 35:
            this.showConnecting("Block User", 29, "status.example");
            this.network.requestBlock(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).getUsername(), true);
            break;
         case 38:
            if(this.hasInputText() && this.currentMenu != null) {
               boolean listed = false;

               // Rows from index 2 on are compared with the lower-cased input, and a chat opens
               // only when the name is listed.
               for(int i = 2; i < this.currentMenu.getCount(); ++i) {
                  if(this.textBox.getString().toLowerCase().equals(this.currentMenu.getItemText(i))) {
                     listed = true;
                     break;
                  }
               }

               if(listed) {
                  (newAttributes = new Attributes(this.textBox.getString().toLowerCase(), 1, 1, 0)).setAttribute(57, this.textBox.getString().toLowerCase());
                  this.contactPanel.openChat(newAttributes, 1, 1);
                  this.navigator.setCurrent(this);
               }
            }
            break;
         case 43:
            this.setNextState(this.noticeMenu.getKind());
            break;
         case 46:
            this.setNextState(0);
            this.commandAction(this.continueCommand, this);
            break;
         default:
            break;
         }

         this.repaint();
      } else if(this.navigator.getCurrent() == this.textBox) {
         // With the text box current, Continue or Send finishes the entry named by
         // pendingReturnState.
         switch(pendingReturnState) {
         case 0:
         case 8:
         case 10:
            // Empty input keeps the text box open with nothing sent; code 8 sends mail as message
            // type 9.
            if(this.hasInputText()) {
               if(pendingReturnState == 0) {
                  this.showConnecting("Add Group", 0, "status.example");
                  this.network.addGroup(this.textBox.getString());
                  return;
               }

               if(pendingReturnState == 10) {
                  this.showConnecting("Update", 0, "status.example");
                  this.network.renameGroup(this.textBox.getString(), this.selectedGroup.count);
                  return;
               }

               if(pendingReturnState == 8) {
                  this.showConnecting("Send Mail", 0, "status.example");
                  this.network.sendMessage((short)9, this.selectedContact.url, this.selectedContact.number, this.textBox.getString(), null, (short)1);
               }
            }
            return;
         case 1:
            smsText = this.textBox.getString();
            // The body is kept in smsText and the number box is prefilled with the selected
            // contact's mobile, if any.
            this.showTextBox("Mobile Number", this.selectedContact != null && this.selectedContact.mobile != null?this.selectedContact.mobile:"", 320, 3, 2);
            return;
         case 2:
            if(this.hasInputText()) {
               this.trimTrailingNull();
               this.showConnecting("SMS", 0, "Sending SMS...");
               // Sends the body from smsText to the number in the box.
               this.network.sendMessage((short)2, this.textBox.getString(), -1, smsText, null, (short)1);
            }
            return;
         case 4:
            if(this.hasInputText()) {
               this.trimTrailingNull();
               smsText = this.textBox.getString();
               this.showTextBox("Display Name", "", 320, 0, 5);
            }
            return;
         case 5:
            if(this.textBox.getString() != null && !this.textBox.getString().trim().equals("")) {
               // The number was kept in smsText; with more than one group the picker opens,
               // otherwise the contact goes into row 0's group.
               if(this.showContactGroupMenu("Add to Group", this.getNextState()) > 1) {
                  this.setNextState(8);
                  break;
               }

               this.showConnecting("Add Contact", 0, "status.example");
               this.network.addContact(this.textBox.getString(), smsText, null, null, null, null, null, this.searchMenu.getItemKind(0), false);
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
            // Values are written back into the selected form item; boxes titled Username store
            // lower case, and the others pass through the trailing NUL strip first.
            if(this.textBox.getTitle().equals("Username")) {
               this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.textBox.getString().toLowerCase());
               break;
            }

            this.trimTrailingNull();
            this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.textBox.getString());
            break;
         case 7: {
            String message;
            // Empty messages are ignored; text starting with "/" is sent but not echoed into the
            // conversation.
            if((message = this.textBox.getString().trim()).length() > 0) {
               synchronized(this.contactPanel) {
                  selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex());
                  if(!message.startsWith("/")) {
                     selectedRoomUser.updateStatus(0, UserSettings.credentials[0], message, GridPager.matchKeywords(message), (short)1, -1, -1);
                  }

                  // Routing prefers the conversation name (rooms and groups), then the contact id,
                  // then the username.
                  if(selectedRoomUser.getName() != null) {
                     this.network.sendGroupMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getName(), message, selectedRoomUser.getKind(), null, (short)1);
                  } else if(selectedRoomUser.getCid() != -1) {
                     this.network.sendMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getNick(), selectedRoomUser.getCid(), message, null, (short)1);
                  } else if(selectedRoomUser.getUsername() != null) {
                     this.network.sendMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getUsername(), -1, message, null, (short)1);
                  }
               }

               screenId = 6;
               break;
            }
            return;
         }
         case 13:
            if(this.hasInputText()) {
               this.showConnecting("Authenticate Account", 0, "status.example");
               this.network.send((short)204, this.textBox.getString());
            }
            break;
         case 31:
            if(this.hasInputText()) {
               this.showConnecting("Add Contact", 0, "status.example");
               // The selected form row's label picks which handle slot of addContact receives the
               // trimmed entry.
               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
                  this.network.addContact(null, null, null, null, this.textBox.getString().trim(), null, null, -1, false);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!")) {
                  this.network.addContact(null, null, null, null, null, this.textBox.getString().trim(), null, -1, false);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Google Talk")) {
                  this.network.addContact(null, null, null, null, null, null, this.textBox.getString().trim(), -1, false);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
                  this.network.addContact(null, null, null, this.textBox.getString().trim(), null, null, null, -1, false);
               }
            }
            return;
         case 47:
            this.chatSession.setFocusedText(this.textBox.getString());
            break;
         case 50:
            // The username fields are stored in lower case.
            if(!this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("mig33 Username") && !this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Recipient username")) {
               this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.textBox.getString());
               break;
            }

            this.currentForm.setItemText(this.currentForm.getSelectedIndex(), this.textBox.getString().toLowerCase());
            break;
         default:
            break;
         }

         // After any write-back the canvas returns with the updated form.
         this.navigator.setCurrent(this);
         this.repaint();
      } else {
         switch(screenId) {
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
            // The error menu is created first so validation can put its message there; its kind 0
            // returns to no menu.
            this.errorMenu = new ScrollableMenu(this, 21, "Error", 0);
            // Help rows request the help topic for the form: the call form uses topic 34 or 4
            // depending on call-through.
            if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).compareTo("Help?") == 0) {
               if(screenId == 17) {
                  this.showConnecting("Make Call", 0, "Norvik...");
                  if(callThroughEnabled) {
                     this.network.requestHelp(34);
                  } else {
                     this.network.requestHelp(4);
                  }
               } else if(screenId == 30) {
                  this.showConnecting("Registration", 0, "Norvik...");
                  this.network.requestHelp(5);
               } else if(screenId == 11) {
                  this.showConnecting("Create Room", 0, "Norvik...");
                  this.network.requestHelp(2);
               } else if(screenId == 34) {
                  this.showConnecting("Search Room", 0, "Norvik...");
                  this.network.requestHelp(1);
               }
            } else if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("mig33")) {
               screenId = 4;
            } else {
               // Button rows start sub-flows: phone entry, IM handle entry (code 31), the
               // connection form, code entry, or switching screens.
               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Mobile Number") && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 5) {
                  this.showTextBox("Mobile Number", "", 320, 3, 4);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("MSN")) {
                  this.showTextBox("MSN Username", "", 320, 0, 31);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("AIM")) {
                  this.showTextBox("AIM Username", "", 320, 0, 31);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Google Talk")) {
                  this.showTextBox("Gtalk Username", "", 320, 0, 31);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Yahoo!") && screenId == 3) {
                  this.showTextBox("Yahoo! ID", "", 320, 0, 31);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Connection Type")) {
                  useConnectionType = true;
                  screenId = 42;
                  this.repaint();
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Enter Code")) {
                  this.showTextBox("Enter Code", "", 320, 2, 13);
                  return;
               }

               if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Resend Code")) {
                  screenId = 40;
               } else if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Remind me later")) {
                  // Remind me later resumes the connect chain at step 2, or returns to the list
                  // when the form came from an action needing activation.
                  if(!addToContacts) {
                     this.connectMode(2);
                  } else {
                     addToContacts = false;
                     screenId = 10;
                  }
               } else if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Forgot Details")) {
                  screenId = 14;
               } else if(!this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Register")) {
                  // Scratch fields are reset on every submission so values from an earlier form
                  // cannot leak in.
                  formValid = true;
                  shareMobileOption = false;
                  username = null;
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

                  // Collects the form fields; the first missing required field aborts with an error.
                  for(int i = 0; i < this.currentForm.size(); ++i) {
                     // Text items are types 0, 16 and 3, the password item is type 1, and
                     // checkboxes are type 6 identified by their value string.
                     fieldLabel = this.currentForm.getItemLabel(i);
                     fieldHasValue = (fieldValue = this.currentForm.getItemValue(i)) != null && fieldValue.length() > 0;
                     if(this.currentForm.getItemType(i) != 0 && this.currentForm.getItemType(i) != 16 && this.currentForm.getItemType(i) != 3) {
                        if(this.currentForm.getItemType(i) == 1) {
                           if(fieldLabel.equals("Password")) {
                              if(!fieldHasValue) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }

                              password = fieldValue;
                              if(screenId == 15) {
                                 password = fieldValue.toString();
                              }
                           }
                        } else if(this.currentForm.getItemType(i) == 6) {
                           // The terms checkbox must be ticked; the others are saved at once as
                           // settings, Call-through storing 2 when ticked and 1 when not.
                           if(this.currentForm.getItemValue(i).equals("TC")) {
                              if(!this.currentForm.isItemChecked(i)) {
                                 formValid = false;
                                 this.errorMenu.updateMessage("You must agree to the terms and conditions.");
                                 break;
                              }
                           } else if(this.currentForm.getItemValue(i).equals("Share Mobile")) {
                              shareMobileOption = this.currentForm.isItemChecked(i);
                           } else if(this.currentForm.getItemValue(i).equals("Save Password")) {
                              saveSetting(1, this.currentForm.isItemChecked(i)?1:0);
                              this.settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, readSetting(1) == 1?"ON":"OFF", -1, null);
                           } else if(this.currentForm.getItemValue(i).equals("Sign in as Invisible")) {
                              saveSetting(13, this.currentForm.isItemChecked(i)?1:0);
                           } else if(this.currentForm.getItemValue(i).equals("Call-through")) {
                              saveSetting(15, this.currentForm.isItemChecked(i)?2:1);
                           } else {
                              // Service checkboxes map to settings 4, 5, 7 and 3; any other label
                              // uses setting 6 and, for the offline-contacts box, also updates
                              // showOfflineContacts.
                              int settingKey;
                              if(this.currentForm.getItemLabel(i).equals("MSN")) {
                                 settingKey = 4;
                              } else if(this.currentForm.getItemLabel(i).equals("Yahoo!")) {
                                 settingKey = 5;
                              } else if(this.currentForm.getItemLabel(i).equals("AIM")) {
                                 settingKey = 7;
                              } else if(this.currentForm.getItemLabel(i).equals("Google Talk")) {
                                 settingKey = 3;
                              } else {
                                 settingKey = 6;
                              }

                              saveSetting(settingKey, this.currentForm.isItemChecked(i)?1:0);
                              if(this.currentForm.getItemLabel(i).equals("Show offline contacts")) {
                                 showOfflineContacts = this.currentForm.isItemChecked(i);
                              }
                           }
                        }
                     } else if(!fieldLabel.equals("Username") && !fieldLabel.equals("Recipient username")) {
                        if(!fieldLabel.equals("Display Name") && !fieldLabel.equals("Your name")) {
                           if(fieldLabel.equals("mig33 Username")) {
                              // The username and mobile number fields may be empty only on the
                              // details form (screen 9).
                              if(fieldHasValue) {
                                 mig33Username = fieldValue;
                              } else if(screenId != 9) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }
                           } else if(fieldLabel.equals("MSN Username")) {
                              if(fieldHasValue) {
                                 msnUsername = fieldValue;
                              }
                           } else if(fieldLabel.equals("AIM Username")) {
                              if(fieldHasValue) {
                                 aimUsername = fieldValue;
                              }
                           } else if(fieldLabel.equals("Gtalk Username")) {
                              if(fieldHasValue) {
                                 gtalkUsername = fieldValue;
                              }
                           } else if(fieldLabel.equals("Yahoo! ID")) {
                              if(fieldHasValue) {
                                 yahooId = fieldValue;
                              }
                           } else if(fieldLabel.equals("Password")) {
                              if(!fieldHasValue) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }

                              password = fieldValue;
                           } else if(fieldLabel.equals("Enter Security Code")) {
                              if(!fieldHasValue) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }

                              securityCode = fieldValue;
                           } else if(fieldLabel.equals("Mobile Number")) {
                              if(fieldHasValue) {
                                 mobileNumber = fieldValue;
                              } else if(screenId != 9) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }
                           } else if(fieldLabel.equals("Destination Number")) {
                              if(!fieldHasValue) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }

                              destinationNumber = fieldValue;
                           } else if(fieldLabel.equals("Origin Number")) {
                              if(!fieldHasValue) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }

                              originNumber = fieldValue;
                           } else if(!fieldLabel.equals("Room Name") && !fieldLabel.equals("New room name")) {
                              if(fieldLabel.equals("Server")) {
                                 if(!fieldHasValue) {
                                    formValid = false;
                                    this.errorMenu.updateMessage(fieldLabel + " is required.");
                                    break;
                                 }

                                 serverHost = fieldValue;
                              } else if(fieldLabel.equals("Port")) {
                                 if(!fieldHasValue) {
                                    formValid = false;
                                    this.errorMenu.updateMessage(fieldLabel + " is required.");
                                    break;
                                 }

                                 serverPort = fieldValue;
                              }
                           } else {
                              if(!fieldHasValue) {
                                 formValid = false;
                                 this.errorMenu.updateMessage(fieldLabel + " is required.");
                                 break;
                              }

                              roomName = fieldValue;
                           }
                        } else {
                           if(!fieldHasValue) {
                              formValid = false;
                              this.errorMenu.updateMessage(fieldLabel + " is required.");
                              break;
                           }

                           displayName = fieldValue;
                        }
                     } else {
                        if(!fieldHasValue) {
                           formValid = false;
                           this.errorMenu.updateMessage(fieldLabel + " is required.");
                           break;
                        }

                        username = this.currentForm.getItemValue(i);
                        // On the login form the username also becomes the login name.
                        if(screenId == 15) {
                           mig33Username = fieldValue;
                        }
                     }
                  }

                  // A valid form is sent according to its screen; for example the manual
                  // connection form switches to the second connection mode, sets the gateway host
                  // and port and pings with command 2.
                  if(formValid) {
                     switch(screenId) {
                     case 4:
                        smsText = mig33Username;
                        addToContacts = shareMobileOption;
                        if(this.showContactGroupMenu("Add to Group", this.getNextState()) > 1) {
                           this.setNextState(8);
                           this.repaint();
                           break;
                        }

                        this.showConnecting("Add Contact", 0, "status.example");
                        this.network.addContact(null, null, mig33Username, null, null, null, null, this.searchMenu.getItemKind(0), shareMobileOption);
                        break;
                     case 9:
                        this.showConnecting("Update Details", 0, "status.example");
                        this.network.updateContact(displayName, mobileNumber, mig33Username, msnUsername, yahooId, aimUsername, gtalkUsername, this.selectedContact.number, this.selectedContact.count);
                        break;
                     case 11:
                        this.showConnecting("Create Room", 0, "status.example");
                        this.network.send((short)705, roomName);
                        break;
                     case 13:
                        Main.connectionState = Main.TWO;
                        GatewayClient.gatewayHost = serverHost;
                        GatewayClient.protocolVersion = serverPort;
                        this.showConnecting("Ping", 0, "Testing Connection...");
                        this.network.sendCommand((short)2);
                        break;
                     case 14:
                        this.showConnecting("Forgot Details", 0, "Requesting Info...");
                        this.network.requestForgotDetails(mobileNumber);
                        break;
                     case 15:
                        this.showConnecting("Login", 0, "LG KONEK...");
                        this.network.login(mig33Username, password);
                        break;
                     case 17:
                        this.showConnecting("Make Call", 0, "Norvik...");
                        // Call now remembers both numbers and uses setting 15 as the call mode
                        // when call-through is enabled, else 1; Compare Rates sends mode 0.
                        if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Call now")) {
                           saveList("Destination Number", destinationNumber, destinationHistory);
                           saveList("Origin Number", originNumber, originHistory);
                           this.network.requestCallBack(originNumber, destinationNumber, 1, callThroughEnabled?readSetting(15):1);
                           break;
                        }

                        if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Compare Rates")) {
                           this.network.requestCallBack(originNumber, destinationNumber, 1, 0);
                        }
                        break;
                     case 22:
                        if(this.loginProfile == null) {
                           this.loginProfile = new ChatPacket((short)906);
                        }

                        // Credentials are added under the selected service's three profile fields,
                        // the third set to 0, before the login profile is sent.
                        if(this.imType == 85) {
                           this.showConnecting("MSN Setup", this.getNextState(), "status.example");
                           this.loginProfile.addEntry(new PacketEntry((short)15, username));
                           this.loginProfile.addEntry(new PacketEntry((short)16, password));
                           this.loginProfile.addEntry(new PacketEntry((short)17, (byte)0));
                        } else if(this.imType == 86) {
                           this.showConnecting("Yahoo! Setup", this.getNextState(), "status.example");
                           this.loginProfile.addEntry(new PacketEntry((short)18, username));
                           this.loginProfile.addEntry(new PacketEntry((short)19, password));
                           this.loginProfile.addEntry(new PacketEntry((short)20, (byte)0));
                        } else if(this.imType == 87) {
                           this.showConnecting("Gtalk Setup", this.getNextState(), "status.example");
                           this.loginProfile.addEntry(new PacketEntry((short)24, username));
                           this.loginProfile.addEntry(new PacketEntry((short)25, password));
                           this.loginProfile.addEntry(new PacketEntry((short)26, (byte)0));
                        } else if(this.imType == 88) {
                           this.showConnecting("AIM Setup", this.getNextState(), "status.example");
                           this.loginProfile.addEntry(new PacketEntry((short)21, username));
                           this.loginProfile.addEntry(new PacketEntry((short)22, password));
                           this.loginProfile.addEntry(new PacketEntry((short)23, (byte)0));
                        }

                        this.network.requestLogin();
                        break;
                     case 23:
                        this.showConnecting("Invite Friend", 0, "status.example");
                        this.network.inviteFriend(mobileNumber, displayName);
                        break;
                     case 30:
                        this.showConnecting("Registration", 0, "Registering User...");
                        this.network.register(username, password, mobileNumber, FormScreen.resources.getStringValue((short)2), securityCode);
                        break;
                     case 34:
                        this.currentMenu = null;
                        // The search term is kept so the paging rows request further pages of the
                        // same search.
                        this.lastRoomName = roomName;
                        this.showConnecting("Search Room", 0, "Norvik...");
                        this.network.requestRooms(roomName, -1, null);
                        break;
                     case 40:
                        this.showConnecting("Resend Code", 0, "status.example");
                        this.network.send((short)205, mobileNumber);
                        break;
                     default:
                        break;
                     }
                  } else {
                     // A failed check opens the error menu holding the first missing field's
                     // message.
                     this.setNextState(21);
                  }
               } else {
                  this.showConnecting("Registration", 0, "");
                  this.network.requestRegistration();
               }
            }

            this.repaint();
            return;
         case 8:
            // Allow starts with adding and sharing on, and an unticked box turns either off; then
            // the group picker opens or the request is accepted into row 0's group.
            if(this.requestForm.getItemLabel(this.requestForm.getSelectedIndex()).equals("Allow")) {
               addToContacts = true;
               shareMobile = true;

               for(int i = 0; i < this.requestForm.size(); ++i) {
                  if(this.requestForm.getItemType(i) == 6) {
                     if(this.requestForm.getItemValue(i).equals("Add to Contact List")) {
                        if(!this.requestForm.isItemChecked(i)) {
                           addToContacts = false;
                        }
                     } else if(this.requestForm.getItemValue(i).equals("Share Mobile") && !this.requestForm.isItemChecked(i)) {
                        shareMobile = false;
                     }
                  }
               }

               if(this.showContactGroupMenu("Add to Group", this.getNextState()) > 1) {
                  this.setNextState(8);
                  this.navigator.setCurrent(this);
                  this.repaint();
                  return;
               }

               this.showConnecting("Accept Contact", 0, "status.example");
               synchronized(this.pendingRequests) {
                  currentRequest = (String[])this.pendingRequests.firstElement();
                  this.network.acceptContact(currentRequest[0], addToContacts, shareMobile, this.searchMenu.getItemKind(0));
               }

               return;
            }

            if(this.requestForm.getItemLabel(this.requestForm.getSelectedIndex()).equals("Reject")) {
               this.showConnecting("Contact Request", 0, "status.example");
               synchronized(this.pendingRequests) {
                  String[] request = (String[])this.pendingRequests.firstElement();
                  this.network.send((short)414, request[0]);
               }

               return;
            }

            if(this.requestForm.getItemLabel(this.requestForm.getSelectedIndex()).equals("View User")) {
               synchronized(this.pendingRequests) {
                  this.openChatSession(((String[])this.pendingRequests.firstElement())[1], null, 48);
               }

               this.repaint();
               return;
            }

            if(this.requestForm.getItemLabel(this.requestForm.getSelectedIndex()).equals("Skip")) {
               synchronized(this.pendingRequests) {
                  // Skip drops only the first request; the next one appears on the following list
                  // paint.
                  this.pendingRequests.removeElementAt(0);
               }

               screenId = 10;
               this.setNextState(0);
               this.repaint();
               return;
            }

            if(this.requestForm.getItemLabel(this.requestForm.getSelectedIndex()).equals("Skip All")) {
               synchronized(this.pendingRequests) {
                  this.pendingRequests.removeAllElements();
               }

               screenId = 10;
               this.setNextState(0);
               this.repaint();
               return;
            }
            break;
         case 42:
            if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Manual")) {
               screenId = 13;
               this.repaint();
               return;
            }

            // HTTP is persisted under setting 10; the other choice is used for this session only.
            // Both then test the connection with command 2.
            if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("HTTP")) {
               Main.connectionState = Main.ONE;
               saveSetting(10, Main.connectionState);
            } else {
               Main.connectionState = Main.TWO;
            }

            this.showConnecting("Connection", 0, "LG KONEK...");
            this.network.sendCommand((short)2);
            return;
         case 43:
            if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Login")) {
               screenId = 15;
            } else if(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()).equals("Registration")) {
               screenId = 30;
               this.showConnecting("Registration", 0, "");
               this.network.requestRegistration();
            }

            this.repaint();
            return;
         case 44:
         case 46:
         case 48:
            // Page action codes: "2" posts [1] as a photo message to the conversation, "0" and "1"
            // open [1] with post data [2], "4" hands [1] to the platform and exits, and others
            // open the upload menu with code 26.
            if((uploadReply = this.chatSession.getSelectedAction()) != null) {
               if(uploadReply[0].equals("2")) {
                  synchronized(this.contactPanel) {
                     (selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex())).updateStatus(0, UserSettings.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
                     if(selectedRoomUser.getCid() != -1) {
                        this.network.sendMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getNick(), selectedRoomUser.getCid(), uploadReply[1], null, (short)5);
                     } else if(selectedRoomUser.getName() != null) {
                        this.network.sendGroupMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getName(), uploadReply[1], selectedRoomUser.getKind(), null, (short)5);
                     } else if(selectedRoomUser.getCid() == -1 && selectedRoomUser.getName() == null) {
                        this.network.sendMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getNick(), selectedRoomUser.getCid(), uploadReply[1], null, (short)5);
                     }
                  }

                  screenId = 6;
               } else if(!uploadReply[0].equals("0") && !uploadReply[0].equals("1")) {
                  if(uploadReply[0].equals("4")) {
                     try {
                        this.midlet.platformRequest(uploadReply[1]);
                        this.midlet.exitApp();
                     } catch (Exception e) {
                        this.showInfo("Unable to invoke native browser: " + e.getMessage(), pendingReturnState, "Error", 0, screenId, 21);
                     }
                  } else {
                     this.currentMenu = new ScrollableMenu(this, 28, "Upload Photos", this.getNextState());
                     pendingReturnState = 26;
                     this.currentMenu.addItem(-1, "From Camera", UiUtil.supportsVideoCapture()?(byte)1:(byte)2, null, -1);
                     this.currentMenu.addItem(-1, "From Storage", UiUtil.supportsFileConnection()?(byte)1:(byte)2, null, -1);
                     this.setNextState(28);
                  }
               } else {
                  this.openChatSession(uploadReply[1], uploadReply[2], 48);
               }
            }

            this.repaint();
            return;
         case 45:
         case 47:
            // In browsing mode Continue opens the selected entry instead of sending.
            if(screenId == 47 && this.fileBrowser.mode == 0) {
               this.fileBrowser.openSelected();
               return;
            }

            // Code -1 sends the image to the open conversation as message type 2; code 26 uploads
            // it with the page's photo type, type 3 mapped to 1, and returns to the page.
            if(pendingReturnState == -1) {
               synchronized(this.contactPanel) {
                  (selectedRoomUser = this.contactPanel.getItem(this.contactPanel.getSelectedIndex())).updateStatus(0, UserSettings.credentials[0], "Sending Photo in progress...", null, (short)1, -1, -1);
                  if(selectedRoomUser.getCid() != -1) {
                     this.network.sendMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getNick(), selectedRoomUser.getCid(), "Sending Photo in progress...", screenId == 45?this.cameraView.imageData:this.fileBrowser.imageData, (short)2);
                  } else if(selectedRoomUser.getName() != null) {
                     this.network.sendGroupMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getName(), null, selectedRoomUser.getKind(), screenId == 45?this.cameraView.imageData:this.fileBrowser.imageData, (short)2);
                  } else if(selectedRoomUser.getCid() == -1 && selectedRoomUser.getName() == null) {
                     this.network.sendMessage((short)selectedRoomUser.getImType(), selectedRoomUser.getNick(), selectedRoomUser.getCid(), "Sending Photo in progress...", screenId == 45?this.cameraView.imageData:this.fileBrowser.imageData, (short)2);
                  }
               }

               screenId = 6;
            } else if(pendingReturnState == 26) {
               short photoType = 1;
               if(this.chatSession != null) {
                  String[] action;
                  if((action = this.chatSession.getSelectedAction()) == null) {
                     return;
                  }

                  if((photoType = Short.parseShort(action[0])) == 3) {
                     photoType = 1;
                  }
               }

               this.showConnecting("Upload Photos", 0, "status.example");
               this.network.uploadPhoto((short)1, screenId == 45?this.cameraView.imageData:this.fileBrowser.imageData, photoType);
               screenId = 48;
               pendingReturnState = -1;
            }

            this.repaint();
            return;
         case 49:
            // The welcome screen continues to the connection choice form.
            this.currentForm = new FormScreen("mig33", 42, null);
            screenId = 42;
            this.repaint();
            return;
         default:
            return;
         }
      }
   }

   /**
    * Each call builds a fresh text box with Continue and Back only, and sets pendingReturnState so
    * those keys know what the entry is for.
    */
   public final void showTextBox(String title, String text, int maxSize, int constraints, int returnState) {
      this.textBox = new TextBox(title, text, maxSize, constraints);
      this.textBox.setCommandListener(this);
      this.textBox.removeCommand(this.editCommand);
      this.textBox.removeCommand(this.finishCommand);
      this.textBox.removeCommand(this.sendCommand);
      this.textBox.removeCommand(this.insertEmoticonCommand);
      this.textBox.removeCommand(this.insertUsernameCommand);
      this.textBox.addCommand(this.continueCommand);
      this.textBox.addCommand(this.backToMenuCommand);
      pendingReturnState = returnState;
      this.navigator.setCurrent(this.textBox);
      this.defaultCommand = this.continueCommand;
   }

   public final void handleKey(int keyCode) {
      // Game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE; an open menu takes up
      // and down before the screen does.
      switch(this.getGameAction(keyCode)) {
      case 1: // up
         if(this.nextState > 0) {
            this.activeMenu().selectPrevious();
            this.repaint();
            return;
         }

         switch(screenId) {
         case 1:
         case 12:
         case 18:
         case 35:
         case 36:
         case 49:
            this.requestForm.scrollUp();
            this.repaint();
            return;
         case 6:
            // A conversation scrolls only while it reports movement, repainting just the area
            // below the header.
            if(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).scrollUp()) {
               this.repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
               return;
            }
            break;
         case 7:
            if(this.inputPanel.moveUp()) {
               this.repaint();
               return;
            }
            break;
         case 10:
            this.contactList.selectPrevious();
            this.repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
            return;
         case 44:
         case 48:
            // Pages scroll only after layout, once the load state is above 1.
            if(chatLoadState > 1) {
               this.chatSession.scrollUp();
               this.repaint();
               return;
            }
            break;
         case 47:
            this.fileBrowser.selectPrevious();
            return;
         default: {
            // Other screens move the selection in the request form on screen 8, otherwise in the
            // current form.
            FormScreen form = screenId == 8?this.requestForm:this.currentForm;
            form.selectPrevious();
            this.repaint();
            return;
         }
         }
         break;
      case 2: // left
         // Left and right switch conversation tabs on the list and conversation screens; left also
         // closes the recent numbers menu.
         if(this.nextState == 0 && (screenId == 10 || screenId == 6)) {
            this.contactPanel.switchTab(1);
            return;
         }

         if(this.nextState == 41) {
            this.nextState = 0;
            this.repaint();
            return;
         }

         if(screenId != 48 && screenId != 44) {
            if(screenId == 47) {
               if(this.fileBrowser.moveLeft()) {
                  this.repaint();
                  return;
               }
               break;
            }

            if(screenId == 7 && this.inputPanel.moveLeft()) {
               this.repaint();
               return;
            }
            break;
         }

         // On page screens left and right move between links once the page is laid out.
         if(chatLoadState > 1 && this.chatSession.previousLink()) {
            this.repaint();
            return;
         }
         break;
      case 5: // right
         if(this.nextState == 0 && (screenId == 10 || screenId == 6)) {
            this.contactPanel.switchTab(2);
            return;
         }

         if(screenId != 48 && screenId != 44) {
            if(screenId == 47) {
               if(this.fileBrowser.moveRight()) {
                  this.repaint();
                  return;
               }
               break;
            }

            if(screenId == 7) {
               if(this.inputPanel.moveRight()) {
                  this.repaint();
                  return;
               }
               break;
            }

            // Right on a number field of the call form (type 3) lists that field's recent numbers,
            // or shows a notice when there are none.
            if(screenId == 17 && this.nextState == 0 && this.currentForm.getItemType(this.currentForm.getSelectedIndex()) == 3) {
               Vector numbers;
               if((numbers = loadList(this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()), this.currentForm.getItemLabel(this.currentForm.getSelectedIndex()) == "Destination Number"?destinationHistory:originHistory)).size() > 0) {
                  this.currentMenu = new ScrollableMenu(this, 41, "Recent Numbers", 0);
                  this.nextState = 41;

                  for(int i = 0; i < numbers.size(); ++i) {
                     this.currentMenu.addItem(-1, numbers.elementAt(i).toString(), (byte)1, null, -1);
                  }
               } else {
                  this.showInfo("You have no recently used numbers.", 43, "Recent Numbers", 0, screenId, 20);
               }

               this.repaint();
               return;
            }
            break;
         }

         if(chatLoadState > 1 && this.chatSession.nextLink()) {
            this.repaint();
            return;
         }
         break;
      case 6: // down
         // Down in a menu moves its selection without an explicit repaint.
         if(this.nextState > 0) {
            this.activeMenu().selectNext();
            return;
         }

         switch(screenId) {
         case 1:
         case 12:
         case 18:
         case 35:
         case 36:
         case 49:
            this.requestForm.scrollDown();
            this.repaint();
            return;
         case 6:
            if(this.contactPanel.getItem(this.contactPanel.getSelectedIndex()).scrollDown()) {
               this.repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
               return;
            }
            break;
         case 7:
            if(this.inputPanel.moveDown()) {
               this.repaint();
               return;
            }
            break;
         case 10:
            this.contactList.selectNext();
            this.repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
            return;
         case 44:
         case 48:
            if(chatLoadState > 1) {
               this.chatSession.scrollDown();
               return;
            }
            break;
         case 47:
            this.fileBrowser.selectNext();
            return;
         default: {
            FormScreen form = screenId == 8?this.requestForm:this.currentForm;
            form.selectNext();
            this.repaint();
            return;
         }
         }
         break;
      case 8: // fire
         // Fire on the contact list opens the menu for the selected entry and then selects its
         // current row at once, so fire performs that menu's leading action.
         if(screenId == 10 && this.nextState == 0) {
            Attributes entry;
            if((entry = ContactDirectory.getContact(ContactDirectory.getSelectedIndex())).elementKind == 3) {
               this.nextState = 10;
               this.mainMenu.reset();
            } else if(entry.elementKind == 4) {
               this.nextState = 39;
               this.mailMenu.reset();
            } else if(entry.elementKind == 1) {
               this.nextState = 1;
               // A contact counts as unreachable for chat only when it has some handle and its
               // mode is 99.
               boolean hasAccount = entry.url != null || entry.caption != null || entry.hint != null || entry.source != null || entry.target != null;
               boolean canChat = !(hasAccount && entry.mode == 99);
               // With a mail URL known, such a contact offers Send Mail when it has a username,
               // and an unavailable Chat row otherwise.
               if(mailUrl != null) {
                  if(canChat) {
                     this.contactMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
                  } else if(entry.url != null) {
                     this.contactMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
                  } else {
                     this.contactMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
                  }
               } else {
                  this.contactMenu.replaceItem(0, -1, "Chat", canChat?(byte)1:(byte)2, null, -1, null);
               }

               this.contactMenu.reset();
            } else if(entry.elementKind == 0) {
               this.nextState = 2;
               this.groupMenu.reset();
            }

            this.commandAction(this.menuCommand, this);
            this.commandAction(this.selectCommand, this);
            return;
         }

         // Outside pages fire triggers the default soft key set by the last paint.
         if(screenId != 48 && screenId != 44 && screenId != 46) {
            if(this.defaultCommand != null) {
               this.commandAction(this.defaultCommand, this);
               return;
            }
            break;
         }

         // On pages fire selects while the menu is suppressed, runs the default key while a menu
         // is open, and otherwise opens the page menu and selects its current row.
         if(menuSuppressed) {
            this.commandAction(this.selectCommand, this);
            return;
         }

         if(this.defaultCommand != null && this.nextState != 0) {
            this.commandAction(this.defaultCommand, this);
            return;
         }

         this.commandAction(this.menuCommand, this);
         this.commandAction(this.selectCommand, this);
         return;
      default:
         // Number keys: 1 = 49, 3 = 51, 7 = 55, 9 = 57.
         if(this.nextState == 0) {
            // Number keys work only with no menu open, and on the list, the emoticon grid and
            // pages.
            if(screenId == 10) {
               if(keyCode == 51) {
                  this.contactList.pageUp();
                  return;
               }

               if(keyCode == 57) {
                  this.contactList.pageDown();
                  return;
               }

               if(keyCode == 49) {
                  this.contactList.selectFirst();
                  return;
               }

               if(keyCode == 55) {
                  this.contactList.selectLast();
                  return;
               }
               break;
            }

            if(screenId != 48 && screenId != 46 && screenId != 44) {
               if(screenId == 7) {
                  if(keyCode == 57) {
                     if(this.inputPanel.nextPage()) {
                        this.repaint();
                        return;
                     }
                     break;
                  }

                  // On the emoticon grid 9 and 3 page forward and back.
                  if(keyCode == 51 && this.inputPanel.previousPage()) {
                     this.repaint();
                  }
               }
               break;
            }

            if(keyCode == 57) {
               this.chatSession.pageDown();
               return;
            }

            if(keyCode == 51) {
               this.chatSession.pageUp();
               return;
            }
         }
         break;
      }
   }

   /**
    * Maps nextState to its menu; ids not listed use currentMenu, and 0 returns null, so callers
    * must check nextState first.
    */
   private ScrollableMenu activeMenu() {
      switch(this.nextState) {
      case 0:
         return null;
      case 1:
         return this.contactMenu;
      case 2:
         return this.groupMenu;
      case 3:
         return this.settingsMenu;
      case 8:
         return this.searchMenu;
      case 10:
         return this.mainMenu;
      case 20:
         return this.noticeMenu;
      case 21:
         return this.errorMenu;
      case 22:
         return this.confirmMenu;
      case 23:
         return this.infoMenu;
      case 39:
         return this.mailMenu;
      default:
         return this.currentMenu;
      }
   }

   /**
    * Draws four rows 2, 4, 6 and 8 pixels wide, each one pixel left and one down from the last,
    * giving an upward triangle whose tip is at (x,y); from (10,5) the rows span 10-11, 9-12, 8-13
    * and 7-14. The colour is restored afterwards.
    */
   public static void drawUpArrow(Graphics graphics, int x, int y) {
      savedColor = graphics.getColor();
      graphics.setColor(0, 0, 0);

      for(int i = 0; i < 4; ++i) {
         graphics.drawLine(x, y, x + 1 + i * 2, y);
         --x;
         ++y;
      }

      graphics.setColor(savedColor);
   }

   /**
    * Same rows as the up arrow but stacked upward from y-1, so the widest row is on top and the
    * tip points down.
    */
   public static void drawDownArrow(Graphics graphics, int x, int y) {
      savedColor = graphics.getColor();
      graphics.setColor(0, 0, 0);
      --y;

      for(int i = 0; i < 4; ++i) {
         graphics.drawLine(x, y, x + 1 + i * 2, y);
         --x;
         --y;
      }

      graphics.setColor(savedColor);
   }

   /**
    * Four columns 2, 4, 6 and 8 pixels tall moving right and up, so the tip points left at x.
    */
   public static void drawLeftArrow(Graphics graphics, int x, int y) {
      savedColor = graphics.getColor();
      graphics.setColor(0, 0, 0);

      for(int i = 0; i < 4; ++i) {
         graphics.drawLine(x, y, x, y + i * 2 + 1);
         ++x;
         --y;
      }

      graphics.setColor(savedColor);
   }

   /**
    * Mirror of the left arrow: columns grow while moving left from x-1, so the tip points right.
    */
   public static void drawRightArrow(Graphics graphics, int x, int y) {
      savedColor = graphics.getColor();
      graphics.setColor(0, 0, 0);
      --x;

      for(int i = 0; i < 4; ++i) {
         graphics.drawLine(x, y, x, y + i * 2 + 1);
         --x;
         --y;
      }

      graphics.setColor(savedColor);
   }

   public final void addPendingPacket(ChatPacket packet) {
      synchronized(this) {
         this.pendingPackets.addElement(packet);
      }
   }

   /**
    * Drops the newest packet, the one currentFile returned.
    */
   private void removeLastPacket() {
      synchronized(this) {
         this.pendingPackets.removeElementAt(this.pendingPackets.size() - 1);
      }
   }

   private ChatPacket currentFile() {
      synchronized(this.pendingPackets) {
         if(this.pendingPackets.size() > 0) {
            return (ChatPacket)this.pendingPackets.elementAt(this.pendingPackets.size() - 1);
         }

         return null;
      }
   }

   /**
    * Loops forever: setup runs once, then each pass serves camera calibration, cache clearing,
    * header blinking or an idle wait, in that order of priority.
    */
   public final void run() {
      while(true) {
         if(loading) {
            synchronized(this) {
               try {
                  // Waits for the first splash paint to notify, or 10 seconds, before building the
                  // interface.
                  this.wait(10000L);
               } catch (Exception e) {
               }
            }

            this.contactList = new ContactDirectory(this);
            this.contactPanel = new ConversationList(this, this.contactList);
            // Commands use MIDP type 4 (OK) or 2 (BACK), all with priority 1.
            this.sendCommand = new Command("Send", 4, 1);
            this.menuCommand = new Command("Menu", 4, 1);
            this.selectCommand = new Command("Select", 4, 1);
            this.editCommand = new Command("Edit", 4, 1);
            this.continueCommand = new Command("Continue", 4, 1);
            this.backCommand = new Command("Back", 2, 1);
            this.finishCommand = new Command("Finish", 4, 1);
            this.unblockCommand = new Command("Unblock", 4, 1);
            this.blankCommand = new Command(" ", 4, 1);
            this.captureCommand = new Command("Capture", 4, 1);
            this.writeCommand = new Command("Write", 2, 1);
            this.closeCommand = new Command("Close", 2, 1);
            this.backToMenuCommand = new Command("Back", 2, 1);
            this.exitCommand = new Command("Exit", 2, 1);
            this.okCommand = new Command("Ok", 4, 1);
            this.noCommand = new Command("No", 2, 1);
            this.insertCommand = new Command("Insert", 4, 1);
            this.insertEmoticonCommand = new Command("Insert Emoticon", 4, 1);
            this.insertUsernameCommand = new Command("Insert Username", 4, 1);
            this.setCommandListener(this);
            this.buildMenus();
            this.cameraForm.addCommand(this.captureCommand);
            this.cameraForm.addCommand(this.closeCommand);
            this.cameraForm.setCommandListener(this);
            // The network client is created only after the lists, commands and menus exist, and is
            // given the contact list and panel it updates.
            this.network = new UserSettings(this, this.midlet, this.contactList, this.contactPanel);
            this.network.start();
            emoticonsEnabled = readSetting(11);
            // With saved credentials the login form opens, with the password only when setting 1
            // allows it; otherwise the welcome screen 49 opens.
            if(UserSettings.hasCredentials()) {
               this.currentForm = new FormScreen("mig33", 15, null);
               this.currentForm.setCredentials(UserSettings.credentials[0], readSetting(1) == 0?null:UserSettings.credentials[1]);
               screenId = 15;
            } else {
               this.requestForm = new FormScreen("mig33", 49, null);
               screenId = 49;
            }

            this.inputPanel = new GridPager(this);
            // Cleared after setup, so paint keeps drawing the splash until everything exists, and
            // the loop never runs this branch again.
            loading = false;
            // This repaint replaces the splash with the first real screen.
            this.repaint();
            continue;
         }

         if(cameraTesting) {
            // Each pass tests one size and raises the progress; after size 8 calibration is marked
            // done in setting 9, so later visits show the menu directly.
            if(cameraProgress <= 8) {
               captureSnapshot(cameraProgress);
               ++cameraProgress;
               this.currentMenu.updateMessage("SABAR...." + cameraProgress * 10 + "%");
            } else {
               cameraTesting = false;
               saveSetting(9, 1);
               this.showCameraSettings();
            }

            this.repaint();
            continue;
         }

         // Cache clearing runs here, off the event thread, then stops the progress menu and
         // reopens Settings.
         if(clearingCache) {
            GridPager.clearCache();
            clearingCache = false;
            this.infoMenu.stop();
            this.nextState = 3;
            this.repaint();
            continue;
         }

         if(needsRepaint) {
            // Blinks the header while work is pending.
            this.cursorVisible = !this.cursorVisible;
            // Only the header area is repainted while blinking, to keep the redraw small.
            this.repaint(0, 0, screenWidth, headerHeight);

            try {
               Thread.sleep(750L);
            } catch (Exception e) {
            }
            continue;
         }

         // Idles up to 30 seconds until notified by incrementPending, a splash paint or the camera
         // menu.
         synchronized(this) {
            try {
               this.wait(30000L);
            } catch (Exception e) {
            }
         }
      }
   }
}
