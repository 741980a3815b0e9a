/*
 * Runs the whole phone client interface as one full-screen canvas. It paints every screen, turns
 * soft-key commands and key presses into actions, and sends requests through the packet
 * dispatcher. Two integers pick what is shown: screenMode selects the base screen (contact list,
 * conversation, web page, camera, image picker, emoticon grid or a form), and screenState, when
 * above zero, selects a pop-up menu that getActiveMenu returns and paint draws on top. paint
 * rebuilds the soft keys on every call and records defaultCommand, which FIRE reuses, so a new
 * screen needs both a paint branch and a commandAction branch. A worker thread in run finishes
 * setup after the splash, then carries out camera calibration, cache clearing and the busy blink
 * whenever a flag asks. Settings, recent numbers, recent rooms and the background image persist in
 * one-record stores through static helpers that share a single recordStore slot.
 */
package bmir.client.com.projectgoth.Roshan3;

import compat.BaseCanvas;
import compat.AlertHelper;
import compat.RecordStoreHelper;

import bmir.browser.BuddyList;
import bmir.browser.PhotoCapture;
import bmir.browser.ImagePicker;
import bmir.client.com.projectgoth.Roshan3.Contact;
import bmir.browser.Token;
import bmir.browser.HtmlRenderer;
import bmir.browser.IconGrid;
import bmir.browser.Packet;
import bmir.client.ChatItem;
import bmir.browser.FormScreen;
import bmir.client.com.projectgoth.Roshan3.ContactList;
import bmir.browser.PacketField;
import bmir.browser.MenuList;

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
 * The class is the Runnable for the worker thread started in its constructor and the
 * CommandListener for itself, the text input box and the camera form, so every soft key in the
 * client ends up in commandAction.
 */
public final class ChatCanvas extends BaseCanvas implements Runnable, CommandListener
{
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Height of the top strip: font line height plus 4. While busy, run repaints only this strip
   * every 750 ms to blink the cursor.
   */
  public static int topBarHeight;
  /**
   * Height left below the top strip; the white body, the menu overlay and the centring of menus
   * are all measured against it.
   */
  public static int contentHeight;
  /**
   * Pending contact requests, each a String array. Element 0 is the requester name sent back on
   * accept or reject, and element 1 is the page that View User opens. paint turns the first
   * element into the request panel.
   */
  public Vector contactRequests = new Vector();
  private Main mainMidlet;
  public BuddyList contactView = null;
  /**
   * Created by run once the splash ends, together with contactView; paint and key handlers use
   * both without null checks, so they are only valid after setup.
   */
  public ContactList contactList = null;
  private PhotoCapture photoCapture = null;
  /**
   * Created and started in run after the splash; every handler that sends a request assumes it is
   * already set.
   */
  private PacketDispatcher serverConnection = null;
  /**
   * Renderer for the page modes 44, 46 and 48. startLoading replaces it, and closing a page sets
   * it to null; Close and Back test for null to decide whether a page is still open underneath.
   */
  private HtmlRenderer loadingPanel = null;
  private ImagePicker imagePicker = null;
  public Form cameraForm = new Form("Camera");
  /**
   * 1 when emoticons are on, 0 when off; run loads it from setting 11 and the Emoticons entry
   * flips it and saves it back.
   */
  public static int emoticons = 1;
  /**
   * Form used by the default branch of paint. paint builds a new one whenever its screenType
   * differs from screenMode, so assigning null forces a fresh, empty form for the same mode.
   */
  public FormScreen currentPanel = null;
  /**
   * Panel for the modes 1, 8, 12, 18, 35, 36 and 49 (about box, contact request, welcome screen
   * and similar text panels), painted instead of currentPanel.
   */
  public FormScreen contactPanel = null;
  private IconGrid iconGrid = null;
  /**
   * Group captured when Rename Group or Delete Group starts; the later text input or confirmation
   * reads its groupId.
   */
  public Contact selectedGroup;
  /**
   * Contact captured when a menu action starts; the matching input, confirmation or form submit
   * reads its id, mobile number and username afterwards.
   */
  public Contact selectedContact;
  /**
   * Room packets listed by showChatRooms: field 1 is the name and fields 4 and 3 are shown as
   * "(a/b)" beside it.
   */
  public Vector chatRoomList = new Vector();
  /**
   * Received file offers. paint shows a File Received menu for the newest one, and Ok or No
   * removes that same last element, so offers are handled newest first.
   */
  private Vector pendingPackets = new Vector();
  /**
   * In-memory copies of the recent destination and origin numbers; saveList keeps them and their
   * stores in step, newest first.
   */
  private static Vector recentDestinations = new Vector();
  private static Vector recentOrigins = new Vector();
  /**
   * Count of outstanding busy requests; the blinking indicator runs while it is above zero.
   */
  public int busyCount = 0;
  public static int imagesTotal = 0;
  public static int imagesLoaded = 0;

  /**
   * Set by acquireBusy, cleared when the busy count drops to zero; while set, run toggles
   * cursorVisible and redraws the top strip.
   */
  public static boolean repaintPending = false;
  /**
   * True until run has built the lists, commands, menus and dispatcher; paint draws only the
   * splash while it is set.
   */
  private static boolean splashShowing = true;
  /**
   * Set when camera calibration starts; run then takes one snapshot per loop pass until
   * calibrationStep passes 8.
   */
  private static boolean calibrating = false;
  /**
   * Set by the Clear Cache entry; run clears the icon cache, stops the wait menu and returns to
   * the settings menu.
   */
  private static boolean clearCachePending = false;
  /**
   * Resolution index that calibration tries next, 1 to 8. Each step shows step × 10 percent, and 9
   * means finished or cancelled.
   */
  private static int calibrationStep = 1;
  /**
   * Selects the IM service: 85, 86, 87 and 88 map to the names in getServiceName. Login advances
   * it in that order.
   */
  public int imType = 1;

  /**
   * Prefills the Origin Number field of the Make Call form.
   */
  public static String defaultOriginNumber;
  /**
   * When false, connect sends the user to the activation form (mode 41), and Make Call and Send
   * SMS show an activation notice instead.
   */
  public static boolean accountActivated;
  public static boolean msnEnabled = false;
  public static boolean yahooEnabled = false;
  public static boolean aimEnabled = false;
  public static boolean gtalkEnabled = false;
  /**
   * Per-service signed-in flags. They seed the default of the matching enable setting on first
   * read and decide whether connect opens that service's setup form.
   */
  public static boolean msnSignedIn = false;
  public static boolean yahooSignedIn = false;
  public static boolean aimSignedIn = false;
  public static boolean gtalkSignedIn = false;
  public static boolean showOfflineContacts = false;
  /**
   * Page number for room list requests; showChatRooms resets it to 1 and the next and previous
   * page entries step it by one before sending.
   */
  public static int roomPage = 1;
  public static String deviceModel = null;
  /**
   * When 1, captureCameraSnapshot fixes the viewfinder size before starting the player.
   */
  public static int cameraDisplayMode = 0;
  /**
   * Announcement shown during connect. With announcementType 1 the text appears as an alert; any
   * other type loads announcementUrl as a page.
   */
  public static String announcement = null;
  public static byte announcementType = 1;
  /**
   * Message waiting to be shown by paint. Type 1 becomes an Info alert, any other type is loaded
   * as a page, and it is skipped while the text input box is in front.
   */
  public static String pendingInfo = null;
  public static byte pendingInfoType = 1;
  public static String pendingNotice = null;

  /**
   * Search term behind the current room list, kept so the next and previous page requests repeat
   * the same search; null means a plain listing.
   */
  private String roomSearchText;
  /**
   * Login progress: 0 while connect offers setup forms, 1 while connectActiveIM walks through
   * services, 2 when the IM menu is in use, 3 after Remove IM, and 4 once nothing is left to
   * connect. The Back handlers branch on it.
   */
  public int loginStage = 0;

  /**
   * While set on a page screen, Select follows the focused link and the soft keys become Select
   * and Back; the first Back press only clears it.
   */
  public static boolean menuLocked = false;
  /**
   * Return value of the page renderer's paint; the page menu offers Continue only when it is true.
   */
  private static boolean canContinue = false;
  /**
   * Page load progress: 0 waiting for text, 1 text arrived, 2 images still loading, 3 complete.
   * paint advances it and key handlers move focus only above 1.
   */
  public static int pageLoadState = 0;
  public static Vector roomUsers = new Vector();
  /**
   * Tokens inserted into the chat room menu at their own positions, with their URL as the item
   * value.
   */
  public static Vector customRooms = new Vector();
  /**
   * Per-service tokens that showProfileMenu inserts into a conversation's menu, chosen by the
   * conversation's IM type.
   */
  public static Vector msnTokens = new Vector();
  public static Vector yahooTokens = new Vector();
  public static Vector gtalkTokens = new Vector();
  public static Vector aimTokens = new Vector();
  public static Vector tokens8 = new Vector();
  public static Vector spareTokens = new Vector();
  /**
   * Pixel arrays keyed by Integer: 0 to 41 are 12×12 tiles cut from the icon sheet, and 42 is the
   * background image. Entries stay cached until replaced.
   */
  private static Hashtable spriteCache = new Hashtable();
  /**
   * Toggled by run every 750 ms while busy, giving a blink state to whatever paints the top strip.
   */
  public boolean cursorVisible = false;
  private Thread animationThread;
  /**
   * 0 means no overlay. Any other value names the pop-up menu that getActiveMenu returns, that
   * paint draws over the screen and that the key handlers scroll.
   */
  private int screenState = 0;
  /**
   * Names the step in progress so Continue, Send and Back know what the current text input or
   * confirmation belongs to. showTextInput sets it from its argument.
   */
  public static int pendingAction = 0;
  /**
   * Built anew by showTextInput and by the Write command; Continue and Back test whether it is the
   * current displayable to decide which handler layer applies.
   */
  private TextBox inputBox;
  public AlertHelper display;
  /**
   * Value kept from an earlier input step, such as the SMS text before the number is asked for, or
   * the number before the display name.
   */
  public static String firstInput = "";
  public static String secondInput = "";
  /**
   * Multipurpose flag: set when a feature needs activation first, reused as the "add to contact
   * list" choice when accepting a request, and as the share-mobile choice when adding a contact.
   */
  private static boolean activationPending = false;
  /**
   * Share-mobile choice read from the contact request panel's check box when the request is
   * accepted.
   */
  private static boolean shareMobile = false;
  /**
   * Base screen selector read by paint, commandAction and handleKey. showAlert also sets it to the
   * screen the alert returns over.
   */
  public static int screenMode;
  /**
   * Settings packet holding IM credentials, fetched from the server before Add/Edit IM and filled
   * with edited or blank fields before sendSettingsRequest.
   */
  public Packet packetIm = null;
  /**
   * Chooses the title of the mode 42 form: "Connection Type" once the user opened it from a form,
   * otherwise the welcome title.
   */
  public static boolean connectionTypeSelected = false;
  /**
   * Page URLs fetched on first use: when one is still null, its menu entry asks the server first
   * and a later tap loads it.
   */
  public static String scrapbookUrl = null;
  public static String announcementUrl = null;
  public static String accountUrl = null;
  public static String communityUrl = null;
  public static String profileUrl = null;
  public static String photoUrl = null;
  public static String mailUrl = null;
  public static int spareCounter = 0;
  /**
   * When true, Make Call sends the stored call-through choice (setting 15) and Help asks for a
   * different help code.
   */
  public static boolean callThroughSupported = false;

  /**
   * Scratch image and tile buffer for getSpritePixels; the image is dropped right after the tile
   * is copied.
   */
  private static Image spriteImage = null; private static int[] spritePixels;
  /**
   * Single scratch slot shared by every record-store helper. Each helper nulls it first and closes
   * it in its finally block.
   */
  private static RecordStore recordStore = null;
  private static String insertBuffer = null;
  /**
   * Colour held by the arrow helpers while they draw in black, restored afterwards.
   */
  private static int savedColor = 0;
  /**
   * Size of the background image stored at index 42; paint uses it to centre the splash.
   */
  public static int spriteWidth = 0; public static int spriteHeight = 0;
  /**
   * Scratch reference to the selected conversation, set for the duration of one handler and
   * cleared in several of them.
   */
  private static ChatItem currentChat = null;
  private static Contact newContact = null;
  /**
   * Result of activating a page element: index 0 is an action code, 1 a URL or payload, 2 an
   * optional parameter.
   */
  private static String[] pageParams = null;
  private static String[] pendingRequest = null;
  private static RecordEnumeration recordEnum = null;
  /**
   * Scratch values filled while a form is validated on Continue and then passed to the request for
   * that form.
   */
  private static boolean formValid = true;
  private static boolean shareMobileField = false;
  private static String username = null; private static String password = null; private static String mobileNumber = null;
  private static String destinationNumber = null; private static String originNumber = null; private static String roomName = null;
  private static String mig33Username = null; private static String displayName = null; private static String msnUsername = null;
  private static String aimUsername = null; private static String yahooId = null; private static String gtalkUsername = null;
  private static String serverHost = null; private static String serverPort = null;
  private static String fieldLabel = null; private static String fieldValue = null;
  private static boolean fieldFilled = false;

  private Command closeCommand;
  private Command menuCommand;
  private Command writeCommand;
  private Command backCommand;
  private Command selectCommand;
  private Command pageBackCommand;
  private Command continueCommand;
  private Command sendCommand;
  private Command editCommand;
  private Command finishCommand;
  private Command exitCommand;
  /**
   * Command that paint chose as the main action of the current screen; FIRE runs it.
   */
  private Command defaultCommand;
  private Command unblockCommand;
  private Command captureCommand;
  /**
   * Command labelled with a single space. commandAction ignores it, and paint adds it beside Back
   * so the other soft key slot is filled.
   */
  private Command blankCommand;
  private Command okCommand;
  private Command noCommand;
  private Command insertCommand;
  private Command emoticonCommand;
  private Command usernameCommand;
  /**
   * Menu for a contact entry (state 1). Its item 0 is rewritten to Chat, Send Mail or a disabled
   * Chat before it is shown.
   */
  public MenuList mainMenu;
  /**
   * Menu for a group entry (state 2); item 0 becomes Collapse or Expand before it is shown.
   */
  public MenuList collapseMenu;
  public MenuList settingsMenu;
  private MenuList groupMenu;
  /**
   * Menu for the chat-room entry of the contact list (state 10).
   */
  public MenuList chatRoomsMenu;
  /**
   * Menu for the mail entry of the contact list (state 39).
   */
  public MenuList mailMenu;
  /**
   * Yes/no style confirmation (state 22). Continue acts on pendingAction, and Back returns to the
   * menu's recorded parent.
   */
  public MenuList confirmMenu;
  /**
   * Menu built on demand for every overlay state that has no dedicated field; getActiveMenu falls
   * back to it.
   */
  public MenuList activeMenu;
  /**
   * Please-wait overlay (state 23) made by showWaitPanel; Back cancels it and returns to its
   * parent state.
   */
  public MenuList waitMenu = null;
  public MenuList errorMenu = null;
  private MenuList announcementMenu = null;
  /**
   * Graphics of a 1×1 off-screen image, used to measure fonts outside paint.
   */
  public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
  /**
   * Proportional, plain, small font (MIDP face 64, style 0, size 8).
   */
  public static final Font smallFont = Font.getFont(64, 0, 8);
  /**
   * Proportional bold small font, used only to measure the bold ellipsis.
   */
  private static Font boldFont = Font.getFont(64, 1, 8);
  /**
   * Proportional plain large font (size 16), assigned in the static block.
   */
  public static final Font largeFont;
  /**
   * Line height of the small font from getFontLineHeight; the top strip is 4 pixels taller.
   */
  public int fontLineHeight = 0;
  /**
   * Row height for text: font height, or baseline plus 3 on fonts that report a height of 5 or
   * less.
   */
  public static int textLineHeight;
  /**
   * 12 until the constructor replaces it with setting 12, whose first-read default is also 12.
   */
  public static int listItemPadding;
  public static String ellipsis;
  /**
   * Pixel widths of "..." in the plain and bold small fonts, measured once for truncation.
   */
  public static int ellipsisWidth;
  public static int boldEllipsisWidth;

  static {
    // Requests the proportional medium font and discards it.
    Font.getFont(64, 0, 0);
    largeFont = Font.getFont(64, 0, 16);
    textLineHeight = 0;
    listItemPadding = 12;
    ellipsis = "...";
    ellipsisWidth = smallFont.stringWidth(ellipsis);
    boldEllipsisWidth = boldFont.stringWidth(ellipsis);
  }

  public ChatCanvas(Main parentMidlet)
  {
    this.mainMidlet = parentMidlet;
    // The worker starts before setup; run first waits up to 10 s on this monitor, and the splash
    // paint calls notify to end that wait early.
    this.animationThread = new Thread(this);
    this.animationThread.start();
    this.display = AlertHelper.create(this.mainMidlet);

    screenWidth = getWidth();
    screenHeight = getHeight();

    // Measuring happens with the proportional plain small font, the same one smallFont holds.
    measureGraphics.setFont(Font.getFont(64, 0, 8));

    this.fontLineHeight = getFontLineHeight(measureGraphics);

    // Top strip is the font line height plus 4. For example, a line height of 12 gives a 16-pixel
    // strip and leaves screenHeight − 16 for content.
    topBarHeight = this.fontLineHeight + 4;
    contentHeight = screenHeight - topBarHeight;

    // Fonts whose height is 5 or less fall back to baseline plus 3 as the row height.
    if (measureGraphics.getFont().getHeight() > 5)
      textLineHeight = measureGraphics.getFont().getHeight();
    else {
      textLineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
    }
    // Setting 12 (stored as "Emoticon Size") holds the padding; its first read stores and returns
    // 12.
    listItemPadding = loadSetting(12);
    // Loads the background before the first paint, because the splash draws sprite index 42.
    loadBackgroundImage();
  }

  /**
   * Uses the baseline when it is above 4 pixels, otherwise the full font height. A font with
   * baseline 11 and height 14 gives 11.
   */
  public static int getFontLineHeight(Graphics graphics)
  {
    if (graphics.getFont().getBaselinePosition() <= 4) return graphics.getFont().getHeight(); return graphics.getFont().getBaselinePosition();
  }

  /**
   * Loads the saved background bytes if any exist, otherwise the bundled "/k.png" image, and
   * stores its ARGB pixels under key 42 with its size in spriteWidth and spriteHeight. A failure
   * is swallowed, and if it happens before the put, the previous entry stays.
   */
  public static void loadBackgroundImage()
  {
    try
    {
      byte[] bgBytes = loadBackgroundBytes();
      Image bgImage;
      // A record saved by saveBackground takes precedence over the bundled image.
      if (bgBytes != null) {
        bgImage = Image.createImage(bgBytes, 0, bgBytes.length);
      } else {
        bgImage = RecordStoreHelper.loadImage("/k.png", 57, 6);
      }

      spriteWidth = bgImage.getWidth(); spriteHeight = bgImage.getHeight();
      int[] pixelData = new int[spriteWidth * spriteHeight];
      // Copies every pixel row by row with scan length spriteWidth, so the array can be drawn
      // directly with drawRGB.
      bgImage.getRGB(pixelData, 0, spriteWidth, 0, 0, spriteWidth, spriteHeight);
      spriteCache.remove(new Integer(42));
      spriteCache.put(new Integer(42), pixelData);
    } catch (Exception e) {
    }
  }

  /**
   * Returns a cached pixel array: indexes 0 to 41 are tiles loaded lazily from "/j.png", 42 is the
   * background stored by loadBackgroundImage, and anything outside 0 to 42 gives null. Index 42 is
   * never loaded here, so it stays null until the background load has succeeded.
   */
  public static int[] getSpritePixels(int index)
  {
    if ((index < 0) || (index > 42)) {
      return null;
    }
    if (index != 42) {
      if (spriteCache.get(new Integer(index)) == null) {
        spriteImage = null;
        try {
          spriteImage = RecordStoreHelper.loadImage("/j.png", 57, 6);
        } catch (Exception e) {
        }
        // Tiles are 12 pixels square and numbered down columns of four: index 9 gives offsetX
        // 9/4×12 = 24 and offsetY 9%4×12 = 12.
        int offsetX = index / 4 * 12; int offsetY = index % 4 * 12;
        spritePixels = new int[144];
        spriteImage.getRGB(spritePixels, 0, 12, offsetX, offsetY, 12, 12);
        spriteCache.put(new Integer(index), spritePixels);
        // Drops the sheet after copying, so only the 144-int tile stays in memory.
        spriteImage = null;
      }
    }
    return (int[])spriteCache.get(new Integer(index));
  }

  /**
   * Counts one more busy request. Only the first one (flag still clear) sets repaintPending and
   * wakes run, which then blinks the top strip until releaseBusy brings the count to zero.
   */
  public final void acquireBusy() {
    synchronized (this) {
      this.busyCount += 1;
      if (!repaintPending) {
        repaintPending = true;
        try {
          // Wakes run out of its 30-second wait so blinking starts at once rather than at the next
          // timeout.
          notify();
        } catch (Exception localException) {
        }
      }
    }
  }

  /**
   * Decrements the busy count and clears the blink flag once it reaches zero or below; a later
   * acquireBusy has to notify again.
   */
  public final void releaseBusy() {
    synchronized (this) {
      this.busyCount -= 1;
      if (this.busyCount <= 0)
        repaintPending = false;
    }
  }

  /**
   * Forces the count to zero and stops blinking regardless of how many requests were outstanding.
   */
  public final void clearBusy() {
    synchronized (this) {
      this.busyCount = 0; repaintPending = false;
    }
  }

  /**
   * Passes received image bytes to the open page; when no page is open the data is dropped.
   */
  public final void handleIncomingData(byte[] data, int offset, int length) {
    if (this.loadingPanel != null) this.loadingPanel.setImageData(data, offset, length);
  }

  /**
   * Hands a "tel:" URI to the platform. If the platform reports that the MIDlet must exit before
   * the call can proceed, the app exits; failures show an error alert.
   */
  public final void dialNumber(String phoneNumber) {
    // Dial the number
    try {
      boolean success;
      if ((success = this.mainMidlet.platformRequest("tel:" + phoneNumber)) == true)
        this.mainMidlet.exit();
    }
    catch (Exception e) {
      // The alert keeps the current pendingAction and screenMode, so dismissing it returns to
      // where the call was started.
      showAlert("Unable to call-through: " + e.getMessage(), pendingAction, "Error", 0, screenMode, 21);
    }
  }

  public final void setScreenState(int state) {
    this.screenState = state;
  }
  public final int getScreenState() {
    return this.screenState;
  }
  /**
   * Opens a page. The order matters: a new renderer is created and the base URL set before the
   * request goes out, the URL is pushed onto history for page Back, and the repaint shows the
   * loading state. param is sent along with the URL.
   */
  public final void startLoading(String url, String param, int screen) {
    // Resets the load progress so paint shows the loading text until the renderer reports text.
    pageLoadState = 0;

    this.loadingPanel = new HtmlRenderer(this, this.serverConnection);
    HtmlRenderer.baseUrl = Utils.getBaseUrl(url);

    // Clears any overlay, so a page opened from a menu replaces that menu.
    screenMode = screen; this.screenState = 0;

    this.serverConnection.sendTextRequest((short) 998, url, param);
    HtmlRenderer.pushHistory(url);
    this.loadingPanel.startLoading();
    repaint();
  }

  /**
   * Maps imType 85 to 88 to the display name used in titles and wait text; any other value gives
   * null.
   */
  private String getServiceName()
  {
    if (this.imType == 85) {
      return "MSN";
    }
    if (this.imType == 86) {
      return "Yahoo!";
    }
    if (this.imType == 87) {
      return "Google Talk";
    }
    if (this.imType == 88) {
      return "AIM";
    }
    return null;
  }

  /**
   * Builds the fixed menus. Each menu's id equals the screenState under which getActiveMenu
   * returns it (1, 2, 10, 39, 3). Select dispatches on item text, so renaming an entry needs the
   * matching compareTo branch in commandAction changed too.
   */
  public final void buildMenus()
  {
    this.mainMenu = new MenuList(this, 1, "Menu", 0);
    // Item 0 is rewritten before display to Chat, Send Mail or a disabled Chat, depending on the
    // contact.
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

    this.collapseMenu = new MenuList(this, 2, "Menu", 0);
    // Item 0 is rewritten to Expand or Collapse, disabled for empty groups, before the menu is
    // shown.
    this.collapseMenu.addItem(-1, "Collapse", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, null, (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, null, (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Rename Group", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Delete Group", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, null, (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.collapseMenu.addItem(-1, "Exit", (byte)1, null, -1);

    this.chatRoomsMenu = new MenuList(this, 10, "Menu", 0);
    this.chatRoomsMenu.addItem(-1, "Open Chat Rooms", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Make Call", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Send SMS", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Invite Friend", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "My Scrapbook", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Set Presence", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "mig33 Community", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Add Contact", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Add Group", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, null, (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "My Profile", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "My Account", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Other IM", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Settings", (byte)1, null, -1);
    this.chatRoomsMenu.addItem(-1, "Exit", (byte)1, null, -1);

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

    // Entries here are rewritten by position elsewhere: index 0 Save Password, 1 Sound, 3 Current
    // Conn. and 4 Emoticons. Reordering them breaks those replaceItem calls.
    this.settingsMenu = new MenuList(this, 3, "Settings", 0);
    // Starts showing ON whatever is stored; the Save Password branch and the login form rewrite it
    // from setting 1.
    this.settingsMenu.addItem(-1, "Save Password", (byte)1, "ON", -1);
    this.settingsMenu.addItem(-1, "Sound", (byte)1, loadSetting(2) == 1 ? "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Blocked Users", (byte)1, null, -1);
    // State 2 is the value this code uses wherever an action is unavailable. The Settings branch
    // rewrites the label from Main.state each time the menu opens.
    this.settingsMenu.addItem(-1, "Current Conn.", (byte)2, "HTTP", -1);
    this.settingsMenu.addItem(-1, "Emoticons", (byte)1, loadSetting(11) == 1 ? "ON" : "OFF", -1);
    this.settingsMenu.addItem(-1, "Clear Cache", (byte)1, null, -1);
    // Camera entries are marked unavailable when the device reports no video capture.
    this.settingsMenu.addItem(-1, "Camera Settings", Utils.supportsVideoCapture() ? (byte)1 : (byte)2, null, -1);
    this.settingsMenu.addItem(-1, "Camera Retest", Utils.supportsVideoCapture() ? (byte)1 : (byte)2, null, -1);
    this.settingsMenu.addItem(-1, "About mig33", (byte)1, null, -1);
  }

  /**
   * Draws the current frame. It first lets queued contact requests or pending info switch the
   * screen, then draws the base screen for screenMode, then the overlay menu, and finally rebuilds
   * the soft keys from screenState or screenMode.
   */
  public final void paint(Graphics g)
  {
    // Until run finishes setup, only the background and a loading label are drawn.
    if (splashShowing) {
      // The background is centred with alpha processing on. Its pixels come from index 42, so
      // loadBackgroundImage must have succeeded before this draw.
      g.drawRGB(getSpritePixels(42), 0, spriteWidth, screenWidth / 2 - spriteWidth / 2, screenHeight / 2 - spriteHeight / 2, spriteWidth, spriteHeight, true);

      // Anchor 17 is HCENTER | TOP, so the label is centred horizontally with its top at
      // mid-screen.
      g.drawString("LODING...", screenWidth / 2, screenHeight / 2, 17);

      synchronized (this) {
        try {
          // Wakes run from its 10-second splash wait, so setup starts right after the first splash
          // frame.
          notify();
        }
        catch (Exception localException)
        {
        }
      }
      return;
    }

    // A queued contact request interrupts only the contact list or a conversation; the panel is
    // built from the first request and the screen switches to mode 8.
    if ((!this.contactRequests.isEmpty()) && ((screenMode == 10) || (screenMode == 6)))
    {
      synchronized (this.contactRequests) {
        String[] request = (String[])this.contactRequests.firstElement();
        this.contactPanel = new FormScreen("Contact Request", 8, request[0]);
        screenMode = 8;
        this.screenState = 0;
      }

    } else if ((pendingInfo != null) && (this.display.getCurrent() != this.inputBox))
    {
      // Non-text info is a URL: it is loaded as a page and this frame ends early, leaving the next
      // repaint to draw the page.
      if (pendingInfoType != 1) {
        startLoading(pendingInfo, null, 48);
        pendingInfo = null;
        return;
      }
      // The alert uses pending action 43; Continue with 43 returns to the announcement menu's
      // recorded parent state.
      showAlert(pendingInfo, 43, "Info", 0, screenMode, 20);
      pendingInfo = null;
    }

    switch (screenMode)
    {
    case 10:
    case 6:
      // The conversation strip is drawn first; the body frame below it is then painted over the
      // rest of the screen.
      this.contactView.paint(g);

      g.setColor(142, 179, 231);
      g.fillRect(0, topBarHeight, screenWidth, screenHeight - topBarHeight);

      g.setColor(255, 255, 255);
      // White body inset 2 pixels inside the blue frame, with the clip set to it so the list or
      // conversation cannot draw over the border.
      g.fillRect(2, topBarHeight + 2, screenWidth - 4, contentHeight - 4);
      g.setClip(2, topBarHeight + 2, screenWidth - 4, contentHeight - 4);

      // A selection of -1 means no conversation is open, so the contact list is shown; otherwise
      // the selected conversation is drawn.
      if (this.contactView.getSelected() == -1)
        this.contactList.paint(g);
      else
        this.contactView.getEntry(this.contactView.getSelected()).paint(g);
      // A waiting file offer turns into the File Received menu (state 37) on each paint, using
      // text field 4 of the newest packet; Ok and No then act on that same packet.
      if (!this.pendingPackets.isEmpty()) {
        synchronized (this.pendingPackets) {
          Packet packet = peekLastMessage();
          this.activeMenu = new MenuList(this, 37, "File Received", 0);
          this.activeMenu.setItems(packet.getString((short) 4));
          this.screenState = 37;
        }
      }
      // Bevel edge: darker lines on the left and top, lighter ones on the right and bottom.
      g.setColor(51, 85, 153);
      g.drawLine(2, topBarHeight + contentHeight - 2, 2, topBarHeight + 2);
      g.drawLine(2, topBarHeight + 2, screenWidth - 2, topBarHeight + 2);
      g.setColor(136, 170, 221);
      g.drawLine(screenWidth - 2, topBarHeight + 2, screenWidth - 2, topBarHeight + contentHeight - 2);
      g.drawLine(screenWidth - 2, topBarHeight + contentHeight - 2, 2, topBarHeight + contentHeight - 2);
      break;
    case 48:
    case 44:
    case 46:
      // Load progress advances here. Text arrival moves state 1 to 2 when images are expected or
      // to 3 when none are, and a layout failure jumps to 3 with an error status.
      if (pageLoadState == 0) {
        HtmlRenderer.statusText = "LODING...";
      }
      else if ((pageLoadState == 1) && (HtmlRenderer.rawLines != null)) {
        try {
          this.loadingPanel.layoutPage(g);
          if (imagesTotal > 0) {
            HtmlRenderer.statusText = ("Loading Images " + imagesLoaded + "/" + imagesTotal);
            pageLoadState = 2;
          } else {
            pageLoadState = 3;
          }
        } catch (Exception e) {
          pageLoadState = 3;
          HtmlRenderer.statusText = "Error loading";
        }

      }
      else if (pageLoadState == 2) {
        // Completes only once imagesLoaded exceeds imagesTotal; with 3 images the status keeps
        // reading "3/3" until the counter reaches 4.
        if (imagesLoaded > imagesTotal) {
          HtmlRenderer.statusText = "Loading Complete";
          pageLoadState = 3;
        } else {
          HtmlRenderer.statusText = ("Loading Images " + imagesLoaded + "/" + imagesTotal);
        }

      }

      if (pageLoadState == 3) {
        // Called on every paint once loading is complete.
        this.loadingPanel.stopLoading();
      }
      // The renderer reports whether Continue should appear in the page menu.
      canContinue = this.loadingPanel.paint(g);
      break;
    case 45:
      // The camera view draws nothing until capture has begun (state above 0).
      if (this.photoCapture.state > 0) this.photoCapture.paint(g);
      break;
    case 47:
      this.imagePicker.paint(g); break;
    case 7:
      this.iconGrid.paintGrid(g); break;
    default:
      // A form is rebuilt only when the mode changes, so values typed into an existing form
      // survive repaints.
      if ((this.currentPanel == null) || (this.currentPanel.screenType != screenMode))
      {
        switch (screenMode) {
        case 3:
          this.currentPanel = new FormScreen("Add Contact", screenMode, null);
          break;
        case 4:
          this.currentPanel = new FormScreen("Add mig33 contact", screenMode, null);
          break;
        case 9:
          this.currentPanel = new FormScreen("Contact Details", screenMode, null);
          break;
        case 11:
          this.currentPanel = new FormScreen("Create Room", screenMode, null);
          break;
        case 13:
          this.currentPanel = new FormScreen("Connection Type", screenMode, null);
          break;
        case 14:
          this.currentPanel = new FormScreen("Forgot Details", screenMode, null);
          break;
        case 15:
          this.currentPanel = new FormScreen("Login", screenMode, null);
          // The login form is filled with the saved username; the password is added only when
          // setting 1 (Save Password) is 1.
          PacketDispatcher.loadCredentials();
          this.currentPanel.updateCredentials(PacketDispatcher.credentials[0], loadSetting(1) == 1 ? PacketDispatcher.credentials[1] : null);
          break;
        case 17:
          this.currentPanel = new FormScreen("Make Call", screenMode, null);
          break;
        case 22:
          // The setup title follows imType, and the service name is passed as the form's extra
          // data.
          this.currentPanel = new FormScreen(this.imType == 85 ? "MSN Setup" : this.imType == 86 ? "Yahoo! Setup" : this.imType == 88 ? "AIM Setup" : "Gtalk Setup", screenMode, getServiceName());
          break;
        case 23:
          this.currentPanel = new FormScreen("Invite Friend", screenMode, null);
          break;
        case 30:
          // Registration waits until FormScreen.resources has arrived and draws contactPanel until
          // then.
          if (FormScreen.resources == null) {
            this.contactPanel.paint(g);
            break;
          }
          this.currentPanel = new FormScreen("Registration", screenMode, null);
          break;
        case 34:
          this.currentPanel = new FormScreen("Search Room", screenMode, null);
          break;
        case 40:
          this.currentPanel = new FormScreen("Resend Code", screenMode, null);
          break;
        case 41:
          this.currentPanel = new FormScreen("Authenticate Account", screenMode, null);
          break;
        case 42:
          // Title depends on whether the connection type form was opened from another form.
          this.currentPanel = new FormScreen(connectionTypeSelected ? "Connection Type" : "mig33", screenMode, null);
          break;
        case 43:
          this.currentPanel = new FormScreen("Welcome to mig33", screenMode, null);
          break;
        }
      }
      // Text panels are rebuilt only when their mode changes, like the forms above.
      if ((this.contactPanel == null) || (this.contactPanel.screenType != screenMode)) {
        if (screenMode == 8)
          this.contactPanel = new FormScreen("Contact Request", screenMode, " ");
        else if (screenMode == 1)
          this.contactPanel = new FormScreen("About mig33", screenMode, null);
        else if (screenMode == 49) {
          this.contactPanel = new FormScreen("mig33", screenMode, null);
        }
      }
      // Modes listed here use contactPanel; every other default mode paints currentPanel.
      switch (screenMode) {
      case 1:
      case 8:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        this.contactPanel.paint(g); break;
      default:
        this.currentPanel.paint(g);
      }
    }

    // The overlay is centred in the content area, with a grey shadow offset 3 pixels right and
    // down drawn before the clipped menu.
    MenuList menu = getActiveMenu();
    if (menu != null) {
      g.setColor(160, 160, 160);
      g.fillRect((screenWidth - menu.itemWidth) / 2 + 3, (contentHeight - menu.height) / 2 + topBarHeight + 3, menu.itemWidth, menu.height);
      g.setClip((screenWidth - menu.itemWidth) / 2, (contentHeight - menu.height) / 2 + topBarHeight, menu.itemWidth, menu.height);
      menu.paint(g);
    }

    // Every soft key is removed before the set for this frame is added, so each screen shows only
    // its own commands.
    removeCommand(this.selectCommand);
    removeCommand(this.menuCommand);
    removeCommand(this.writeCommand);
    removeCommand(this.closeCommand);
    removeCommand(this.finishCommand);
    removeCommand(this.pageBackCommand);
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

    // With an overlay open, the soft keys depend only on the overlay state; the base screen's keys
    // are not shown.
    if (this.screenState > 0) {
      switch (this.screenState) {
      case 8:
        addCommand(this.finishCommand);
        this.defaultCommand = this.finishCommand;
        break;
      case 20:
        addCommand(this.continueCommand);
        this.defaultCommand = this.continueCommand;
        // An announcement alert offers only Continue, with no Back.
        return;
      case 21:
      case 23:
      case 40:
        // Errors, waits and calibration progress show a blank key plus Back, with Back as the FIRE
        // action.
        addCommand(this.blankCommand);
        addCommand(this.backCommand);
        this.defaultCommand = this.backCommand;
        return;
      case 22:
        addCommand(this.continueCommand);
        this.defaultCommand = this.continueCommand;
        break;
      case 34:
        addCommand(this.unblockCommand);
        this.defaultCommand = this.unblockCommand;
        break;
      case 37:
        addCommand(this.okCommand);
        addCommand(this.noCommand);
        // The File Received menu shows Ok and No; defaultCommand is not changed here.
        return;
      default:
        addCommand(this.selectCommand);
        this.defaultCommand = this.selectCommand;
      }

      // Every other overlay also gets Back after its main key.
      addCommand(this.backCommand);
      return;
    }

    // Soft keys for the base screen when no overlay is open.
    switch (screenMode) {
    case 1:
    case 12:
    case 18:
    case 35:
    case 36:
      addCommand(this.blankCommand);
      addCommand(this.closeCommand);
      this.defaultCommand = this.closeCommand;
      break;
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
      // When the focused form item is of type 5, the main key is Continue; otherwise it is Edit,
      // which opens the field for typing.
      if (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) == 5) {
        addCommand(this.continueCommand);
        this.defaultCommand = this.continueCommand;
      } else {
        addCommand(this.editCommand);
        this.defaultCommand = this.editCommand;
      }
      // Login, activation and connection-type forms get no Back here; login and the welcome
      // connection form get Exit instead.
      if ((screenMode != 41) && (screenMode != 15) && (screenMode != 42))
        addCommand(this.backCommand);
      if ((screenMode == 15) || ((screenMode == 42) && (this.currentPanel.title.equals("mig33")))) {
        addCommand(this.exitCommand);
      } else if ((screenMode == 42) && (this.currentPanel.title.equals("Connection Type"))) {
        addCommand(this.backCommand);
      }
      break;
    case 6:
      // A conversation shows Menu and Write, with Write on FIRE.
      addCommand(this.menuCommand);
      addCommand(this.writeCommand);
      this.defaultCommand = this.writeCommand;
      break;
    case 7:
      // The emoticon grid inserts on FIRE and closes back to the text input.
      this.defaultCommand = this.insertCommand;
      addCommand(this.insertCommand);
      addCommand(this.closeCommand);
      break;
    case 8:
      if (this.contactPanel.getItemType(this.contactPanel.getFocusIndex()) == 5) {
        addCommand(this.continueCommand);
        this.defaultCommand = this.continueCommand;
      } else {
        addCommand(this.editCommand);
        this.defaultCommand = this.editCommand;
      }
      break;
    case 10:
      addCommand(this.menuCommand);
      this.defaultCommand = this.menuCommand;
      break;
    case 44:
    case 46:
    case 48:
      // On a page, a locked link focus gives Select and Back. Otherwise Menu is shown, and page
      // Back is added only after text has loaded and history holds more than one URL.
      if (menuLocked) {
        addCommand(this.selectCommand);
        this.defaultCommand = this.selectCommand;
        addCommand(this.backCommand);
      } else {
        addCommand(this.menuCommand);
        this.defaultCommand = this.menuCommand;
        if ((pageLoadState <= 1) || (HtmlRenderer.history.size() <= 1)) return;
        addCommand(this.pageBackCommand);
      }
      break;
    case 45:
      // The camera offers Continue only once a picture is ready (state 2).
      if (this.photoCapture.state == 2) {
        addCommand(this.continueCommand);
        this.defaultCommand = this.continueCommand;
      }
      addCommand(this.closeCommand);
      break;
    case 47:
      // Picker mode 0 is browsing with Continue and Close. Otherwise an image preview shows
      // Continue when data is loaded, or a blank key with Back as the FIRE action.
      if (this.imagePicker.mode == 0) {
        addCommand(this.continueCommand);
        addCommand(this.closeCommand);
        this.defaultCommand = this.continueCommand;
      } else {
        if (this.imagePicker.imageData != null) {
          addCommand(this.continueCommand);
          this.defaultCommand = this.continueCommand;
        } else {
          addCommand(this.blankCommand);
          this.defaultCommand = this.backCommand;
        }
        addCommand(this.backCommand);
      }
      break;
    case 49:
      // The first-run welcome screen offers Continue and Exit.
      this.defaultCommand = this.continueCommand;
      addCommand(this.continueCommand);
      addCommand(this.exitCommand);
      break;
    }
  }

  /**
   * Clears the last sent status key so sendStatusText accepts a new one.
   */
  public final void clearDraft()
  {
    this.iconGrid.currentKey = null;
  }

  /**
   * Rebuilds the two shared icon key lists by splitting each trimmed string on single spaces. For
   * example, " a b " gives "a" and "b", while "a  b" gives "a", an empty key and "b". A null
   * string leaves its list empty.
   */
  public static void tokenizeIntoLists(String keys, String extraKeys)
  {
    int start = 0;
    // The lists are locked while they are rebuilt, so other threads holding the same lock never
    // see a half-filled list.
    synchronized (IconGrid.keys) {
      IconGrid.keys.removeAllElements();
      if (keys != null) {
        String s = keys.trim();
        int end;
        for (; start < s.length(); start = end + 1) {
          if ((end = s.indexOf(" ", start)) == -1) {
            end = s.length();
          }
          IconGrid.keys.addElement(s.substring(start, end));
        }
      }
    }

    int extraStart = 0;
    synchronized (IconGrid.extraKeys) {
      IconGrid.extraKeys.removeAllElements();
      if (extraKeys != null) {
        String s = extraKeys.trim();
        int end;
        for (; extraStart < s.length(); extraStart = end + 1) {
          if ((end = s.indexOf(" ", extraStart)) == -1) {
            end = s.length();
          }
          IconGrid.extraKeys.addElement(s.substring(extraStart, end));
        }
      }
    }
  }

  /**
   * Reads an integer setting from its own record store, creating the store and seeding record 1
   * with a default on first read. Defaults: ids 3, 4, 5 and 7 follow the signed-in flags; 6, 8, 9,
   * 13 and 14 are 0; 12 is 12; 15 is 2; 1, 2 and 11 are 1; id 10 returns -1 without storing
   * anything.
   */
  public static int loadSetting(int id) {
    int val = 1;
    // Nulling the shared slot first means an id with no store in the switch leaves it null; the
    // exception that follows is swallowed, closeStore skips it and 1 is returned.
    recordStore = null;
    try {
      switch (id) {
      case 1:
        recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 6); break;

      case 5:
        recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 6); break;
      case 3:
        recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 6); break;
      case 7:
        recordStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 6); break;
      case 4:
        recordStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 6); break;
      case 11:
        recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 6); break;
      case 12:
        recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 6); break;
      case 2:
        recordStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 6); break;
      case 8:
        recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 6); break;
      case 9:
        recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 6); break;
      case 15:
        recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 6); break;
      case 6:
        recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 6); break;
      case 10:
        recordStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 6); break;
      case 13:
        recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 6); break;
      case 14:
        recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 6);
      }

      // First read of a store: choose the default, write it as record 1 and return it.
      if (recordStore.getNumRecords() == 0) {
        if (id == 3)
          val = gtalkSignedIn ? 1 : 0;
        else if (id == 4)
          val = msnSignedIn ? 1 : 0;
        else if (id == 5)
          val = yahooSignedIn ? 1 : 0;
        else if ((id == 6) || (id == 8) || (id == 9) || (id == 13) || (id == 14))
          val = 0;
        else if (id == 7)
          val = aimSignedIn ? 1 : 0;
        else if (id == 10)
          return -1;
        else if (id == 12)
          val = 12;
        else if (id == 15) {
          val = 2;
        }
        // Values are stored as decimal text, for example "12".
        byte[] recordData = ("" + val).getBytes();
        recordStore.addRecord(recordData, 0, recordData.length);
      } else {
        // A stored value that does not parse is swallowed, and val is still 1 at that point, so 1
        // is returned.
        val = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
    }
    return val;
  }

  /**
   * Returns record 1 of the "Background" store, or null when the store is empty or cannot be read.
   */
  private static byte[] loadBackgroundBytes() {
    byte[] data = null;
    recordStore = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore("Background", true, 57, 6);
      if (recordStore.getNumRecords() == 0)
        return null;
      data = recordStore.getRecord(1);
    }
    catch (Exception localException) {
      return null;
    }
    finally {
      closeStore(recordStore);
    }
    return data;
  }

  /**
   * Keeps the background as the single record 1: added when the store is empty, overwritten
   * otherwise. Errors are swallowed.
   */
  public static void saveBackground(byte[] data) {
    recordStore = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore("Background", true, 57, 6);
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(data, 0, data.length);
      else
        recordStore.setRecord(1, data, 0, data.length);
    }
    catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Writes a setting as decimal text to record 1 of the store named for id. Only id 10 adds the
   * record when the store is empty; every other id needs record 1 to exist already, which the
   * first loadSetting call for that id ensures, otherwise setRecord fails and the value is not
   * saved.
   */
  public static void saveSetting(int id, int val) {
    recordStore = null;
    try {
      switch (id) {
      case 1:
        recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 57, 6); break;

      case 5:
        recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 57, 6); break;
      case 3:
        recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 57, 6); break;
      case 7:
        recordStore = RecordStoreHelper.openRecordStore("AIM", true, 57, 6); break;
      case 4:
        recordStore = RecordStoreHelper.openRecordStore("MSN", true, 57, 6); break;
      case 11:
        recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 57, 6); break;
      case 12:
        recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 57, 6); break;
      case 2:
        recordStore = RecordStoreHelper.openRecordStore("Sound", true, 57, 6); break;
      case 8:
        recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 57, 6); break;
      case 9:
        recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 57, 6); break;
      case 15:
        recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 57, 6); break;
      case 6:
        recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 57, 6); break;
      case 10:
        recordStore = RecordStoreHelper.openRecordStore("TCP", true, 57, 6); break;
      case 13:
        recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 57, 6); break;
      case 14:
        recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 57, 6);
      }

      byte[] recordData = ("" + val).getBytes();
      if ((id == 10) && (recordStore.getNumRecords() == 0))
        recordStore.addRecord(recordData, 0, recordData.length);
      else
        recordStore.setRecord(1, recordData, 0, recordData.length);
    }
    catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Records whether a snapshot at resolution res worked (1) or failed (0). Each resolution has its
   * own store, named by the same query fragment the snapshot request uses, with the value kept in
   * record 1.
   */
  private static void saveCameraResolution(int res, int val)
  {
    recordStore = null;
    try {
      switch (res) {
      case 1:
        recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 6); break;

      case 6:
        recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 6); break;
      case 7:
        recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 6); break;
      case 2:
        recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 6); break;
      case 3:
        recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 6); break;
      case 4:
        recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 6); break;
      case 5:
        recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 6); break;
      case 8:
        recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 6);
      }

      byte[] recordData = ("" + val).getBytes();
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(recordData, 0, recordData.length);
      else
        recordStore.setRecord(1, recordData, 0, recordData.length);
    }
    catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Returns the stored result for resolution res, or 0 when it was never tested, seeding 0 on that
   * first read. showCameraSettings marks resolutions with 0 as unavailable.
   */
  private static int loadCameraResolution(int res) {
    int val = 0;
    recordStore = null;
    try {
      switch (res) {
      case 1:
        recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 57, 6); break;

      case 6:
        recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 57, 6); break;
      case 7:
        recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 57, 6); break;
      case 2:
        recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 57, 6); break;
      case 3:
        recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 57, 6); break;
      case 4:
        recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 57, 6); break;
      case 5:
        recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 57, 6); break;
      case 8:
        recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 57, 6);
      }

      if (recordStore.getNumRecords() == 0) {
        byte[] recordData = ("" + 0).getBytes();
        recordStore.addRecord(recordData, 0, recordData.length);
      } else {
        val = Integer.parseInt(new String(recordStore.getRecord(1)));
      }
    } catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
    }
    return val;
  }

  /**
   * Calibration step: opens the camera, starts the viewfinder and tries one JPEG snapshot at
   * resolution res, recording success or failure for that resolution. It returns false only when
   * the camera could not be set up; a snapshot failure still returns true.
   */
  private static boolean captureCameraSnapshot(int res)
  {
    Player player = null;
    String resolution = null;
    try {
      // Three listed device models open the image-capture locator; every other device opens the
      // video-capture locator.
      if ((deviceModel.indexOf("Nokia5300") == -1) && (deviceModel.indexOf("Nokia6233") == -1) && (deviceModel.indexOf("Nokia6085") == -1))
        player = Manager.createPlayer("capture://video");
      else {
        player = Manager.createPlayer("capture://image");
      }
      player.realize();
      VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
      // Mode 0 is USE_GUI_PRIMITIVE; with a null argument the control supplies the display item.
      videoControl.initDisplayMode(0, null);
      // With display mode 1 the viewfinder gets a fixed size, smaller on one listed device.
      if (cameraDisplayMode == 1) {
        if (deviceModel.indexOf("EricssonW300c") >= 0) {
          videoControl.setDisplaySize(116, 108);
        } else {
          videoControl.setDisplaySize(120, 160);
        }
      }
      player.start();
      // Maps res to the same width and height fragment used for the store names; a res outside 1
      // to 8 leaves it null and nothing is tried or saved.
      switch (res) {
      case 1:
        resolution = "&width=120&height=160"; break;

      case 6:
        resolution = "&width=320&height=240"; break;
      case 7:
        resolution = "&width=352&height=288"; break;
      case 2:
        resolution = "&width=240&height=320"; break;
      case 3:
        resolution = "&width=288&height=352"; break;
      case 4:
        resolution = "&width=480&height=640"; break;
      case 5:
        resolution = "&width=160&height=120"; break;
      case 8:
        resolution = "&width=640&height=480";
      }

      // The inner try lets a failed snapshot mark only this resolution as unsupported instead of
      // aborting the whole calibration.
      try {
        if (resolution != null) {
          videoControl.getSnapshot("encoding=jpeg" + resolution);
          saveCameraResolution(res, 1);
        }
      } catch (Exception e) {
        saveCameraResolution(res, 0);
      }
    } catch (Exception e) {
      return false;
    } finally {
      // The player is always stopped and closed, so the next calibration step can open the camera
      // again.
      if (player != null) {
        try {
          player.stop(); } catch (Exception localException4) {
        }
        player.close();
      }
    }
    return true;
  }

  /**
   * Returns the saved server host (id 1) or port (id 2) from record 1 of its store, or null when
   * nothing is saved or reading fails.
   */
  public static String loadServerSetting(int id)
  {
    recordStore = null;
    try {
      switch (id) {
      case 1:
        recordStore = RecordStoreHelper.openRecordStore("Server", true, 57, 6); break;


      case 2:
        recordStore = RecordStoreHelper.openRecordStore("Port", true, 57, 6);
      }

      if (recordStore.getNumRecords() == 0)
        return null;
      return new String(recordStore.getRecord(1));
    }
    catch (Exception localException)
    {
      return null;
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Saves the host (id 1) or port (id 2) as record 1, adding it when the store is empty and
   * overwriting it otherwise; errors, including a null value, are swallowed.
   */
  public static void saveServerSetting(int id, String val) {
    recordStore = null;
    try {
      switch (id) {
      case 1:
        recordStore = RecordStoreHelper.openRecordStore("Server", true, 57, 6); break;


      case 2:
        recordStore = RecordStoreHelper.openRecordStore("Port", true, 57, 6);
      }

      byte[] recordData = val.getBytes();
      if (recordStore.getNumRecords() == 0)
        recordStore.addRecord(recordData, 0, recordData.length);
      else
        recordStore.setRecord(1, recordData, 0, recordData.length);
    }
    catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Closes a store if there is one and ignores close errors, so finally blocks can call it
   * unconditionally.
   */
  public static void closeStore(RecordStore recordStore) {
    try {
      if (recordStore == null) return;
      recordStore.closeRecordStore();
    }
    catch (Exception localException) {
    }
  }

  /**
   * Moves text to the front of the recent list, removing any earlier copy, then rewrites the whole
   * store from the vector. For example, ["111", "222"] saved with "222" becomes ["222", "111"].
   */
  private static void saveList(String storeName, String text, Vector vector) {
    int i = 0;
    recordStore = null;
    if ((vector.size() > 0) && (vector.contains(text)))
    {
      i = vector.indexOf(text);
      vector.removeElementAt(i);
    }
    if (vector.size() > 0)
      vector.insertElementAt(text, 0);
    else
      vector.addElement(text);
    try
    {
      // Deleting the store first means the records are added fresh, in the vector's order.
      RecordStoreHelper.deleteRecordStore(storeName, 57, 6);
    }
    catch (Exception localException1) {
    }
    try {
      recordStore = RecordStoreHelper.openRecordStore(storeName, true, 57, 6);
      for (i = 0; i < vector.size(); i++)
        recordStore.addRecord(vector.elementAt(i).toString().getBytes(), 0, vector.elementAt(i).toString().length());
    }
    catch (Exception localException2) {
    }
    finally {
      closeStore(recordStore);
    }
  }

  /**
   * Reloads a recent list from its store into sourceVector and returns it. Each record after the
   * first is inserted at index 0, so the vector ends up in reverse enumeration order. If the store
   * does not exist, opening fails before the vector is cleared and the in-memory list is returned
   * unchanged.
   */
  private static Vector loadList(String storeName, Vector sourceVector) {
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore(storeName, false, 57, 6);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      sourceVector.removeAllElements();
      while (recordEnum.hasNextElement()) {
        if (sourceVector.size() == 0)
          sourceVector.addElement(new String(recordEnum.nextRecord()));
        else
          sourceVector.insertElementAt(new String(recordEnum.nextRecord()), 0);
      }
    }
    catch (Exception localException2) {
    }
    finally {
      closeStore(recordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
    return sourceVector;
  }

  /**
   * Remembers a room name in the "frms" store unless it is already there. When the store reaches
   * five records after the add, one record from the enumeration taken before the add is deleted,
   * so at most four are kept.
   */
  public static void addRecentFrame(String frame) {
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore("frms", true, 57, 6);
      recordEnum = recordStore.enumerateRecords(null, null, false);
      for (int recordIndex = 1; recordIndex <= recordStore.getNumRecords(); recordIndex++) {
        // Already stored: nothing to add
        if (frame.compareTo(new String(recordEnum.nextRecord())) == 0) {
          return;
        }
      }
      // The enumeration was built before the new record and is not kept updated, so the delete
      // below picks from the older records.
      recordEnum.reset();
      recordStore.addRecord(frame.getBytes(), 0, frame.getBytes().length);
      // Example: four stored names plus a new one makes five, and one older name is deleted,
      // leaving four; with three stored, the new one simply makes four.
      if (recordStore.getNumRecords() >= 5) {
        int delRecID = 0;
        while (recordEnum.hasNextElement())
          delRecID = recordEnum.nextRecordId();
        recordStore.deleteRecord(delRecID);
      }
    }
    catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
  }

  /**
   * Joins all stored room names, each prefixed with ";". Two records A and B give ";A;B"; an empty
   * or missing store gives "".
   */
  private static String joinFrameRecords()
  {
    String records = "";
    recordStore = null;
    recordEnum = null;
    try {
      recordStore = RecordStoreHelper.openRecordStore("frms", false, 57, 6);
      recordEnum = recordStore.enumerateRecords(null, null, false);

      while (recordEnum.hasNextElement())
        records = records + ";" + new String(recordEnum.nextRecord());
    }
    catch (Exception localException) {
    }
    finally {
      closeStore(recordStore);
      if (recordEnum != null) recordEnum.destroy();
    }
    return records;
  }

  /**
   * Shows an alert overlay. msgType 20 fills announcementMenu and 21 fills errorMenu, and
   * screenState is set to msgType so getActiveMenu finds it. pendingAction and screenMode are
   * overwritten first, so menuID and prevScreen decide what Continue does and what screen lies
   * beneath.
   */
  public final void showAlert(String event, int menuID, String title, int parentMenu, int prevScreen, int msgType)
  {
    pendingAction = menuID;
    screenMode = prevScreen;
    if (msgType == 20) {
      this.announcementMenu = new MenuList(this, msgType, title, parentMenu);
      this.announcementMenu.setItems(event);
    } else {
      this.errorMenu = new MenuList(this, msgType, title, parentMenu);
      this.errorMenu.setItems(event);
    }
    this.screenState = msgType;
  }

  /**
   * Shows the please-wait overlay (state 23) with activity as its text. It returns the display to
   * this canvas in case the text box was in front, then starts the menu. parentMenu is the state
   * that Back restores if the user cancels.
   */
  private synchronized void showWaitPanel(String title, int parentMenu, String activity)
  {
    this.screenState = 23;
    this.waitMenu = new MenuList(this, 23, title, parentMenu);
    this.waitMenu.setItems(activity);
    this.display.setCurrent(this);
    this.waitMenu.start();
  }

  /**
   * Builds the menu for the service chosen by imType, with the current overlay state as its
   * parent. Remove IM is available (1) only when that service is signed in, and unavailable (2)
   * otherwise.
   */
  public final synchronized void showIMSignInMenu() {
    boolean signedIn = false;
    if (this.imType == 85) {
      signedIn = msnSignedIn;
    } else if (this.imType == 86) {
      signedIn = yahooSignedIn;
    } else if (this.imType == 87) {
      signedIn = gtalkSignedIn;
    } else if (this.imType == 88) {
      signedIn = aimSignedIn;
    }
    this.activeMenu = new MenuList(this, 24, getServiceName(), this.screenState);
    this.activeMenu.addItem(-1, "Sign In", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Sign Out", (byte)1, null, -1);
    this.activeMenu.addItem(-1, null, (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Add/Edit IM", (byte)1, null, -1);
    this.activeMenu.addItem(-1, "Remove IM", signedIn ? (byte)1 : (byte)2, null, -1);
    this.screenState = 24;
  }

  /**
   * Lists the four services, each item's kind being its imType code; selecting one in state 27
   * copies that kind into imType.
   */
  private void showIMSelector() {
    this.activeMenu = new MenuList(this, 27, "IMs", 0);
    this.activeMenu.addItem(-1, "MSN", (byte)1, null, 85);
    this.activeMenu.addItem(-1, "Yahoo!", (byte)1, null, 86);
    this.activeMenu.addItem(-1, "Google Talk", (byte)1, null, 87);
    this.activeMenu.addItem(-1, "AIM", (byte)1, null, 88);
    this.screenState = 27;
  }

  /**
   * Lists camera resolutions in the same order as their indexes 0 to 8, so the selected row index
   * can be saved directly as setting 8. Resolutions never tested successfully are marked
   * unavailable, and "*" marks the saved choice.
   */
  private void showCameraSettings() {
    int index = loadSetting(8);
    this.activeMenu = new MenuList(this, 36, "Camera Settings", 3);
    this.activeMenu.addItem(-1, "Camera Default", (byte)1, index == 0 ? "*" : null, 0);
    this.activeMenu.addItem(-1, "120x160", loadCameraResolution(1) == 0 ? (byte)2 : (byte)1, index == 1 ? "*" : null, 1);
    this.activeMenu.addItem(-1, "240x320", loadCameraResolution(2) == 0 ? (byte)2 : (byte)1, index == 2 ? "*" : null, 2);
    this.activeMenu.addItem(-1, "288x352", loadCameraResolution(3) == 0 ? (byte)2 : (byte)1, index == 3 ? "*" : null, 3);
    this.activeMenu.addItem(-1, "480x640", loadCameraResolution(4) == 0 ? (byte)2 : (byte)1, index == 4 ? "*" : null, 4);
    this.activeMenu.addItem(-1, "160x120", loadCameraResolution(5) == 0 ? (byte)2 : (byte)1, index == 5 ? "*" : null, 5);
    this.activeMenu.addItem(-1, "320x240", loadCameraResolution(6) == 0 ? (byte)2 : (byte)1, index == 6 ? "*" : null, 6);
    this.activeMenu.addItem(-1, "352x288", loadCameraResolution(7) == 0 ? (byte)2 : (byte)1, index == 7 ? "*" : null, 7);
    this.activeMenu.addItem(-1, "640x480", loadCameraResolution(8) == 0 ? (byte)2 : (byte)1, index == 8 ? "*" : null, 8);
    this.screenState = 36;
  }

  /**
   * Login continuation in stages; each call resumes at stage and falls through later stages. Stage
   * 0 warns when the saved connection setting and the current state disagree, 1 needs activation,
   * 2 shows an announcement, and 3 offers the setup form of each enabled IM that is not signed in
   * before connecting them all.
   */
  public final synchronized void connect(int stage)
  {
    // An alert with pending action 20 is shown; its Continue calls connect(1), so the warning
    // appears once.
    if ((stage == 0) && (loadSetting(10) == Main.STATE_ONLINE) && (Main.state == Main.STATE_LOCAL))
    {
      showAlert("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenMode, 20);
      return;
    }
    // An unactivated account stops at the activation form; a later Continue on Remind me later
    // resumes at stage 2.
    if ((stage <= 1) && (!accountActivated)) {
      screenMode = 41;
      activationPending = false;
      return;
    }
    // Text announcements return through pending action 14 on Continue; URL announcements load a
    // page whose Close also resumes at stage 3.
    if ((stage <= 2) && ((announcement != null) || (announcementUrl != null))) {
      if (announcementType == 1) {
        showAlert(announcement, 14, "Announcement", 0, screenMode, 20);
        return;
      }
      pendingAction = 14;
      startLoading(announcementUrl, null, 48);
      return;
    }
    if (stage <= 3)
    {
      this.imType = 85;
      this.loginStage = 0;
      this.screenState = 0;

      // The first enabled service that is not signed in opens its setup form, in the order 85, 86,
      // 87, 88. Back from that form (loginStage 0) disables the service and calls connect(3)
      // again, so each service is offered at most once.
      if ((loadSetting(4) == 1) && (!msnSignedIn))
      {
        screenMode = 22;
        this.currentPanel = null;
        this.imType = 85;
        return;
      }
      if ((loadSetting(5) == 1) && (!yahooSignedIn))
      {
        screenMode = 22;
        this.currentPanel = null;
        this.imType = 86;
        return;
      }
      if ((loadSetting(3) == 1) && (!gtalkSignedIn))
      {
        screenMode = 22;
        this.currentPanel = null;
        this.imType = 87;
        return;
      }
      if ((loadSetting(7) == 1) && (!aimSignedIn)) {
        screenMode = 22;
        this.currentPanel = null;
        this.imType = 88;
        return;
      }

      // With nothing left to set up, login moves to stage 1 and connects services starting from
      // 85.
      this.loginStage = 1;
      screenMode = 10;
      this.imType = 85;

      connectActiveIM();
    }
  }

  /**
   * Connects the first enabled service at or after the current imType, though service 85 is tried
   * only when imType is exactly 85. For example, with imType 86, 86 disabled and 87 enabled, it
   * connects service 87. If nothing matches, login ends at stage 4 on the contact list. A failed
   * sign-in comes back through the error menu's Back, which advances imType.
   */
  public final synchronized void connectActiveIM() {
    if ((loadSetting(4) == 1) && (this.imType == 85)) {
      showWaitPanel("Connect", 0, "Connecting to MSN");
      this.serverConnection.sendOptionRequest((short) 206, 2, 1, showOfflineContacts);
    } else if ((loadSetting(5) == 1) && (this.imType <= 86)) {
      showWaitPanel("Connect", 0, "Connecting to Yahoo!");
      this.serverConnection.sendOptionRequest((short) 206, 4, 1, showOfflineContacts);
    } else if ((loadSetting(3) == 1) && (this.imType <= 87)) {
      showWaitPanel("Connect", 0, "Connecting to Google Talk");
      this.serverConnection.sendOptionRequest((short) 206, 6, 1, showOfflineContacts);
    } else if ((loadSetting(7) == 1) && (this.imType <= 88)) {
      showWaitPanel("Connect", 0, "Connecting to AIM");
      this.serverConnection.sendOptionRequest((short) 206, 3, 1, showOfflineContacts);
    } else {
      this.loginStage = 4;
      screenMode = 10;
      this.screenState = 0;
    }
  }

  /**
   * Fits text into maxWidth using g's font. It grows a prefix one character at a time until the
   * prefix is at least maxWidth minus the width of "...", then appends "...". With 6-pixel
   * characters, maxWidth 30 and a 9-pixel ellipsis, "abcdefgh" becomes "abcd...".
   */
  public static final String truncateText(String text, int maxWidth, Graphics g)
  {
    if (g.getFont().stringWidth(text) <= maxWidth) return text;
    int i = 1;
    while ((i < text.length()) &&
      (g.getFont().stringWidth(text.substring(0, i)) < maxWidth - g.getFont().stringWidth("..."))) {
      i++;
    }
    return text.substring(0, i).concat("...");
  }

  public final void scrollContacts(int direction, int mask) {
    this.contactView.updatePresence(direction, mask);
  }

  /**
   * True only when the input box holds at least one character.
   */
  private boolean hasInputText() {
    if ((this.inputBox.getString() != null) && (this.inputBox.getString().length() > 0)) {
      return true;
    }

    return false;
  }

  /**
   * Only for phone-number input (constraint 3): removes one trailing character with code 0 before
   * the number is sent.
   */
  private void trimTrailingNull() {
    if (this.inputBox.getConstraints() != 3) return;
    if ((this.inputBox.getString().length() > 0) && (this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == 0))
    {
      this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
    }
  }

  /**
   * Rebuilds the room menu (state 7) from chatRoomList and resets the page to 1. Rooms have kind
   * -1, and the fixed entries below have kinds 1 to 3, which select uses to tell them apart.
   */
  public final void showChatRooms() {
    roomPage = 1;
    this.activeMenu = new MenuList(this, 7, "Chat Rooms", 0);
    for (int i = 0; i < this.chatRoomList.size(); i++) {
      Packet room = (Packet)this.chatRoomList.elementAt(i);
      // Each room shows its name with "(field 4/field 3)" from the room packet beside it.
      this.activeMenu.addItem(40, room.getString((short) 1), (byte)1, "(" + room.getInteger((short) 4) + "/" + room.getInteger((short) 3) + ")", -1);
    }

    // Fixed tail: More Rooms, Search and Create Room carry kinds 1, 2 and 3. Back checks the kind
    // of the last item to tell this list from other room lists.
    this.activeMenu.addItem(-1, null, (byte)1, null, -1);
    this.activeMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
    this.activeMenu.addItem(-1, "Search", (byte)1, null, 2);
    this.activeMenu.addItem(-1, "Create Room", (byte)1, null, 3);

    // Custom tokens are inserted at their own positions with their URL as the value; selecting one
    // loads that URL with the recent rooms appended.
    if (customRooms.size() > 0) {
      for (int i = 0; i < customRooms.size(); i++) {
        Token token = (Token)customRooms.elementAt(i);
        this.activeMenu.insertItem(-1, token.position, token.url, (byte)1, token.description);
      }
    }
    screenMode = 10;
    this.screenState = 7;
  }

  /**
   * Lists every group with its groupId as the item kind and returns the item count. Callers open
   * the menu only when the count is above 1; otherwise they use kind 0 directly as the only group.
   */
  private int showAddToGroupMenu(String title, int parent) {
    this.groupMenu = new MenuList(this, 8, title, parent);
    Vector groupList = this.contactList.getGroups();
    for (int i = 0; i < groupList.size(); i++) {
      this.groupMenu.addItem(-1, ((Contact)groupList.elementAt(i)).groupName, (byte)1, null, ((Contact)groupList.elementAt(i)).groupId);
    }
    return this.groupMenu.getItemCount();
  }

  /**
   * Builds the menu for the selected conversation (state 29). Rooms (kind 3) get room actions and
   * room tokens, group chats (kind 2) get invite and photo actions, and one-to-one chats get
   * actions depending on whether the contact is listed and has an IM id, plus the tokens of its IM
   * type.
   */
  private void showProfileMenu()
  {
    currentChat = this.contactView.getEntry(this.contactView.getSelected());
    Vector customItems = null;
    this.screenState = 29;
    this.activeMenu = new MenuList(this, 29, "Menu", 0);
    this.activeMenu.addItem(-1, "View User's Profile", (byte)1, null, -1);

    if (currentChat.getKind() == 3) {
      this.activeMenu.addItem(-1, "Private Chat", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Kick User", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Mute User", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Leave Room", (byte)1, null, -1);
      customItems = roomUsers;
    } else if (currentChat.getKind() == 2) {
      this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);
    } else {
      // A contact id of -1 means the chat partner is not in the contact list, so adding them is
      // offered.
      if (currentChat.getContactId() == -1) {
        this.activeMenu.addItem(-1, "Add to Contact List", (byte)1, null, -1);
      }
      if (currentChat.getImId() != null) {
        this.activeMenu.addItem(-1, "Invite User", (byte)1, null, -1);
        this.activeMenu.addItem(-1, "Block User", (byte)1, null, -1);
      }
      this.activeMenu.addItem(-1, "Send Photo", (byte)1, null, -1);
      this.activeMenu.addItem(-1, "Close Chat", (byte)1, null, -1);

      // IM type 1, 4, 5, 6 or 8 picks the token list inserted below; other types get none.
      switch (currentChat.getImType()) {
      case 1:
        customItems = msnTokens;
        break;
      case 4:
        customItems = yahooTokens;
        break;
      case 5:
        customItems = aimTokens;
        break;
      case 6:
        customItems = gtalkTokens;
        break;
      case 8:
        customItems = tokens8;
        break;
      }

    }

    if (customItems != null) {
      for (int i = 0; i < customItems.size(); i++) {
        Token token = (Token)customItems.elementAt(i);
        this.activeMenu.insertItem(-1, token.position, token.url, (byte)1, token.description);
      }
    }
    // Clears the scratch reference and brings the canvas back in front, since this may be reached
    // from the text box.
    currentChat = null;
    this.display.setCurrent(this);
  }

  /**
   * Reopens the menu that belongs to the selected contact-list entry. Kind 0 opens the group menu,
   * 1 the contact menu, 3 the room menu and 4 the mail menu; other kinds leave screenState
   * unchanged.
   */
  private void returnToMainScreen()
  {
    switch (ContactList.getContact(ContactList.getSelectedIndex()).kind) {
    case 0:
      this.screenState = 2;
      break;
    case 1:
      this.screenState = 1;
      break;
    case 3:
      this.screenState = 10;
      break;
    case 4:
      this.screenState = 39;
      break;
    }
  }

  /**
   * Sends text with request 913 only when no earlier text is still recorded; clearDraft releases
   * the next one. Both methods are synchronized, so two calls cannot both pass the null check.
   */
  public final synchronized void sendStatusText(String text) {
    if (this.iconGrid.currentKey == null)
    {
      this.iconGrid.currentKey = text;
      this.serverConnection.sendRequest((short) 913, text);
    }
  }

  /**
   * Routes every command. RecordStoreHelper gets the first chance, then single-purpose commands
   * are handled, and Continue or Send falls through three layers: an open overlay (by
   * pendingAction), the text input box (by pendingAction), and finally the base screen (by
   * screenMode).
   */
  public final void commandAction(Command command, Displayable component)
  {
    if (RecordStoreHelper.handleCommand(this, command, component)) return;
    if (command == this.blankCommand) return;
    // Opens the emoticon grid from the text box; Close or Insert returns to the box.
    if (command == this.emoticonCommand)
    {
      screenMode = 7;
      this.display.setCurrent(this);
      repaint();
      return;
    }
    // Asks the server for the room (request 707) or group chat (754) member list with pending
    // action 44. Picking a name in state 33 then appends it to the message being typed.
    if (command == this.usernameCommand)
    {
      screenMode = 6;
      currentChat = this.contactView.getEntry(this.contactView.getSelected());
      if ((currentChat.getKind() == 3) || (currentChat.getKind() == 2))
      {
        pendingAction = 44;
        showWaitPanel("View User's Profile", 0, "List room users");
        if (currentChat.getKind() == 3)
          this.serverConnection.sendRequest((short) 707, currentChat.getRoomId());
        else
          this.serverConnection.sendRequest((short) 754, currentChat.getRoomId());
      }
      currentChat = null;

      return;
    }
    // Appends the grid's selected key and a space to the typed text and returns to the text box; a
    // blank key changes nothing.
    if (command == this.insertCommand)
    {
      insertBuffer = this.inputBox.getString();
      if (this.iconGrid.getSelectedKey().trim().length() == 0) return;
      if (hasInputText())
        insertBuffer = insertBuffer.concat(this.iconGrid.getSelectedKey() + " ");
      else
        insertBuffer = this.iconGrid.getSelectedKey() + " ";

      this.inputBox.setString(insertBuffer);
      this.display.setCurrent(this.inputBox);
      return;
    }
    // Accepts the newest file offer: opens field 5 of that packet as a page, then removes the
    // packet so the offer menu disappears.
    if (command == this.okCommand)
    {
      pageLoadState = 0;
      this.loadingPanel = new HtmlRenderer(this, this.serverConnection);
      screenMode = 48;
      this.screenState = 0;
      this.serverConnection.sendRequest((short) 998, peekLastMessage().getString((short) 5));
      removeLastMessage();
      this.loadingPanel.startLoading();
      repaint();

      return;
    }
    // Declines the newest offer by removing it and closing the overlay.
    if (command == this.noCommand)
    {
      setScreenState(0);
      removeLastMessage();
      repaint();
      return;
    }
    // Starts capture from the camera form and brings the canvas back to show the viewfinder.
    if (command == this.captureCommand)
    {
      this.photoCapture.state = 1;
      this.display.setCurrent(this);
      this.photoCapture.start();
      repaint();
      return;
    }
    // Close returns each closable screen to the one it came from.
    if (command == this.closeCommand)
    {
      switch (screenMode) {
      case 1:
        screenMode = 10;
        setScreenState(3);
        break;
      // The emoticon grid goes back to the conversation with the text box in front.
      case 7:
        screenMode = 6;
        this.display.setCurrent(this.inputBox);
        break;
      case 12:
        screenMode = 11;
        break;
      case 18:
        // Mode 18 returns to whichever form opened it, using that form's screenType.
        screenMode = this.currentPanel.screenType;
        break;
      case 35:
        screenMode = 34;
        break;
      case 36:
        screenMode = 30;
        break;
      // Closing a page returns to the conversation or list. When pending action is 14 the page was
      // the login announcement, so login resumes at stage 3.
      case 44:
      case 46:
      case 48:
        this.serverConnection.wakeUp();
        this.loadingPanel.stopLoading();
        if (pendingAction == 14) {
          pendingAction = 0;
          connect(3);
        } else if (this.contactView.getSelected() == -1) {
          screenMode = 10;
        } else {
          screenMode = 6;
        }
        this.loadingPanel = null;
        break;
      // Closing the camera returns to an open page if there is one, otherwise to the list or
      // conversation, and releases the camera.
      case 45:
        if (this.loadingPanel != null) screenMode = 48; else
          if (this.contactView.getSelected() == -1) screenMode = 10; else
            screenMode = 6;
        this.display.setCurrent(this);
        this.photoCapture.release();
        this.photoCapture = null;
        break;
      case 47:
        if (this.loadingPanel != null) screenMode = 48; else
          if (this.contactView.getSelected() == -1) screenMode = 10; else
            screenMode = 6;
        this.imagePicker = null;
        break;
      }
      repaint();

      return;
    }
    // Menu opens the menu that suits the screen: the profile menu in a conversation, the menu
    // matching the selected entry's kind on the contact list, or the page menu.
    if (command == this.menuCommand)
    {
      if (screenMode == 6) {
        showProfileMenu();
      } else if (screenMode == 10) {
        Contact contact = ContactList.getContact(ContactList.getSelectedIndex());
        if (contact.kind == 3) {
          setScreenState(10);
          this.chatRoomsMenu.resetScroll();
        } else if (contact.kind == 4) {
          setScreenState(39);
          this.mailMenu.resetScroll();
        } else if (contact.kind == 0) {
          // An empty group gets Expand marked unavailable; otherwise the label follows the group's
          // collapsed flag.
          if (contact.memberCount == 0) {
            this.collapseMenu.replaceItem(0, -1, "Expand", (byte)2, null, -1, null);
          }
          else {
            this.collapseMenu.replaceItem(0, -1, contact.collapsed ? "Expand" : "Collapse", (byte)1, null, -1, null);
          }
          setScreenState(2);
          this.collapseMenu.resetScroll();
        } else if (contact.kind == 1) {
          // Presence 99 with a known mail URL and username offers Send Mail; presence 99 otherwise
          // leaves Chat unavailable.
          if (contact.presence != 99)
            this.mainMenu.replaceItem(0, -1, "Chat", (byte)1, null, -1, null);
          else if ((mailUrl != null) && (contact.username != null))
            this.mainMenu.replaceItem(0, -1, "Send Mail", (byte)1, null, -1, null);
          else
            this.mainMenu.replaceItem(0, -1, "Chat", (byte)2, null, -1, null);
          setScreenState(1);
          this.mainMenu.resetScroll();
        }
      } else if ((screenMode == 48) || (screenMode == 44) || (screenMode == 46)) {
        // The page menu records the current state as its parent and offers Continue only when the
        // renderer allowed it.
        this.activeMenu = new MenuList(this, 38, "Menu", getScreenState());
        if (canContinue) this.activeMenu.addItem(-1, "Continue", (byte)0, null, -1);
        this.activeMenu.addItem(-1, "Close Window", (byte)0, null, -1);
        setScreenState(38);
      }
      repaint(); return;
    }

    // Unblocks the selected name from the blocked-users list (flag false) behind a wait overlay
    // that returns to this list.
    if (command == this.unblockCommand)
    {
      showWaitPanel("Blocked Users", getScreenState(), "Unblocking " + this.activeMenu.getItemText(this.activeMenu.getSelected()));
      this.serverConnection.setFlag(this.activeMenu.getItemText(this.activeMenu.getSelected()), false);
      return;
    }
    // Back unwinds one level: an overlay closes to its parent, the text box returns to the
    // previous input step, and a base screen goes to the screen above it.
    if (command == this.backCommand)
    {
      if (this.screenState > 0) {
        switch (this.screenState) {
        case 1:
        case 2:
        case 10:
        case 29:
        case 41:
          setScreenState(0);
          break;
        case 3:
        case 9:
        case 25:
        case 27:
          returnToMainScreen();
          break;
        // The last item's kind tells the first page of rooms (ending in Create Room, kind 3) from
        // other room lists; the first page returns to the room menu, and any other list is rebuilt
        // as page one.
        case 7:
          if (this.activeMenu.getItemKind(this.activeMenu.getItemCount() - 1) <= 3 && this.activeMenu.getItemKind(this.activeMenu.getItemCount() - 1) != -1)
            setScreenState(10);
          else
            showChatRooms();
          break;
        case 8:
          // The group menu returns to the state that opened it, or closes when that was -1.
          setScreenState(this.groupMenu.getMenuId() == -1 ? 0 : this.groupMenu.getMenuId());
          break;
        case 21:
          // An error whose parent is -1 returns to the login form and clears the open
          // conversations.
          if (this.errorMenu.getMenuId() == -1) {
            screenMode = 15;
            this.contactView.clear();
            setScreenState(0);
            break;
          }
          // Otherwise the error returns to its parent; the room and profile menus are rebuilt,
          // because activeMenu may since have been replaced.
          setScreenState(this.errorMenu.getMenuId());
          if (this.errorMenu.getMenuId() == 7)
            showChatRooms();
          else if (this.errorMenu.getMenuId() == 29)
            showProfileMenu();
          // A failed IM sign-in during login turns that IM off and moves on. MSN moves to Yahoo!,
          // Yahoo! to Google Talk, and Google Talk to AIM.
          if (this.loginStage == 1)
          {
            if (this.imType == 85) {
              this.imType = 86;
              saveSetting(4, 0);
              connectActiveIM();
              break;
            }
            if (this.imType == 86) {
              this.imType = 87;
              saveSetting(5, 0);
              connectActiveIM();
              break;
            }
            if (this.imType == 87) {
              this.imType = 88;
              saveSetting(3, 0);
              connectActiveIM();
              break;
            }
            saveSetting(7, 0);
            screenMode = 10;
            setScreenState(0);
          }
          break;
        case 22:
          // A confirmation opened from the IM menu (state 24) rebuilds that menu, because
          // activeMenu was replaced when the confirmation was built.
          if (this.confirmMenu.getMenuId() == 24) {
            showIMSignInMenu();
            break;
          }
          setScreenState(this.confirmMenu.getMenuId());
          break;
        case 23:
          // Cancelling a wait returns to its parent state, wakes the connection and stops the wait
          // animation.
          setScreenState(this.waitMenu.getMenuId());
          this.serverConnection.wakeUp();
          this.waitMenu.stop();
          break;
        case 24:
          // Leaving the IM menu goes to the service selector and marks login as driven from that
          // menu.
          this.loginStage = 2;
          showIMSelector();
          break;
        case 28:
          // Photo-source Back returns to an open page, or otherwise to the profile menu.
          if (this.loadingPanel != null) {
            screenMode = 48;
            setScreenState(0);
            break;
          }
          setScreenState(29);
          showProfileMenu();
          break;
        case 30:
        case 31:
        case 32:
        case 33:
        case 35:
        case 42:
          // User lists opened from Insert Username (pending action 44) return to the text box with
          // sending restored as the pending action.
          if (pendingAction != 44) {
            showProfileMenu();
            break;
          }
          this.screenState = 0;
          pendingAction = 7;
          this.display.setCurrent(this.inputBox);
          break;
        case 34:
          setScreenState(3);
          break;
        case 40:
          // Step 9 and a cleared flag stop the worker's calibration loop before its next snapshot.
          calibrationStep = 9;
          calibrating = false;
          setScreenState(3);
          break;
        default:
          // Any other overlay returns to the parent recorded in the active menu.
          setScreenState(getActiveMenu().getMenuId());
          break;
        }
      } else if (this.display.getCurrent() == this.inputBox) {
        // From the text box, Back steps to the previous input of a multi-step entry or reopens the
        // menu it came from.
        switch (pendingAction) {
        case 0:
        case 1:
          returnToMainScreen();
          break;
        case 2:
          // The number step of an SMS returns to the message step with the saved text.
          showTextInput("SMS Message:", firstInput != null ? firstInput : "", 160, 0, 1);
          return;
        case 4:
          screenMode = 3;
          break;
        case 5:
          showTextInput("Mobile Number", "", 320, 3, 4);
          return;
        case 6:
          screenMode = 17;
          break;
        case 10:
          setScreenState(2);
          break;
        case 13:
          screenMode = 41;
          break;
        case 15:
          screenMode = 40;
          break;
        case 38:
          showProfileMenu();
          break;
        }
        this.display.setCurrent(this);
      } else if ((this.screenState != -1) && (screenMode != 14) && (screenMode != 42) && (screenMode != 30)) {
        switch (screenMode) {
        case 3:
        case 17:
        case 23:
          returnToMainScreen();
          screenMode = 10;
          break;
        case 4:
          if (this.contactView.getSelected() == -1)
            screenMode = 3;
          else
            screenMode = 6;
          break;
        case 9:
          if (this.contactView.getSelected() != -1) {
            showProfileMenu();
            break;
          }
          returnToMainScreen();
          screenMode = 10;
          break;
        case 11:
        case 34:
          showChatRooms();
          break;
        case 13:
          screenMode = 42;
          break;
        case 22:
          // During login (stage 0), leaving a setup form disables that service and continues
          // connecting the rest.
          if (this.loginStage == 0) {
            switch (this.imType) {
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
            }

            connect(3);
            break;
          }
          // From the IM menu (stage 2), leaving the form ends login handling and reopens that
          // menu.
          if (this.loginStage == 2) {
            this.loginStage = 4;
            screenMode = 10;
            showIMSignInMenu();
          }
          break;
        case 40:
          screenMode = 41;
          break;
        case 44:
        case 48:
          menuLocked = false;
          break;
        case 47:
          // In preview, Back returns the picker to browsing and drops the loaded image.
          this.imagePicker.mode = 0;
          this.imagePicker.imageData = null;
          this.imagePicker.status = "service.example";
          break;
        }
      }
      else {
        // Everything else, including the forms excluded above, returns to the login form.
        screenMode = 15;
        setScreenState(0);
      }

      repaint();

      return;
    }
    if (command == this.selectCommand)
    {
      // With no overlay or a locked link, Select follows the focused link on the page.
      MenuList menu = getActiveMenu();
      if ((menu == null) || (menuLocked)) {
        this.loadingPanel.followSelected();
        menuLocked = false;
        repaint();
        return;
      }
      // Marked items do nothing when selected.
      if (menu.isItemMarked(menu.getSelected())) return;

      String text = menu.getItemText(menu.getSelected());
      switch (this.screenState)
      {
      case 1:
      case 2:
      case 3:
      case 10:
      case 39:
      {
        String value;
        // Entries with a value are links: contact menus append "cid=" with the id and "&pres="
        // with the presence, group menus append "gid=" with the group id, and the rest load the
        // value as is.
        if ((value = menu.getItemValue(menu.getSelected())) != null) {
          if (this.screenState == 1) {
            this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
            startLoading(value + "cid=" + this.selectedContact.id + "&pres=" + this.selectedContact.presence, null, 48);
            return;
          }
          if (this.screenState == 2) {
            this.selectedGroup = ContactList.getContact(ContactList.getSelectedIndex());
            startLoading(value + "gid=" + this.selectedGroup.groupId, null, 48);
            return;
          }
          startLoading(value, null, 48);
          return;
        }
        break;
      }
      case 7:
        // A room-menu link gets the recent rooms appended as numbered parameters. The joined
        // string starts with ";", so ";A;B" gives "f1=&f2=A&f3=B", and an empty store appends
        // nothing.
        if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) != null) {
          String records = joinFrameRecords();
          String frames = "";
          int index = 0;
          int count = 1;
          while ((records != null) && (index < records.length())) {
            int end = records.indexOf(";", index);
            if (end == -1) {
              end = records.length();
            }
            if (frames.length() == 0)
              frames = frames + "f" + count + "=" + records.substring(index, end);
            else {
              frames = frames + "&f" + count + "=" + records.substring(index, end);
            }
            index = end + 1;
            count++;
          }

          startLoading(this.activeMenu.getItemValue(this.activeMenu.getSelected()) + frames, null, 48);

          return;
        }
        // Kinds 1 to 5 are list controls: 1 fetches the list, 2 opens search, 3 opens room
        // creation, and 4 and 5 fetch the next or previous page of the current search.
        if (this.activeMenu.getItemKind(this.activeMenu.getSelected()) != -1) {
          if (this.activeMenu.getItemKind(this.activeMenu.getSelected()) == 1) {
            this.roomSearchText = null;
            showWaitPanel("Chat Rooms", 0, "Please wait...");
            this.serverConnection.sendRoomListRequest(null, -1, null);
          } else if (this.activeMenu.getItemKind(this.activeMenu.getSelected()) == 2) {
            screenMode = 34;
            setScreenState(0);
          } else if (this.activeMenu.getItemKind(this.activeMenu.getSelected()) == 3) {
            this.roomSearchText = null;
            screenMode = 11;
            setScreenState(0);
          } else if (this.activeMenu.getItemKind(this.activeMenu.getSelected()) == 4) {
            showWaitPanel("Chat Rooms", 0, "Please wait...");
            this.serverConnection.sendRoomListRequest(this.roomSearchText != null ? this.roomSearchText : null, ++roomPage, null);
          } else if (this.activeMenu.getItemKind(this.activeMenu.getSelected()) == 5) {
            showWaitPanel("Chat Rooms", 0, "Please wait...");
            this.serverConnection.sendRoomListRequest(this.roomSearchText != null ? this.roomSearchText : null, --roomPage, null);
          }
          repaint();
          return;
        }

        // Any other entry is a room: it is remembered as recent and joined by name (request 703),
        // with the wait returning to the room list on cancel.
        addRecentFrame(this.activeMenu.getItemText(this.activeMenu.getSelected()));
        showWaitPanel("Chat Rooms", 7, "LG MASUK RUM....");
        this.serverConnection.sendRequest((short) 703, this.activeMenu.getItemText(this.activeMenu.getSelected()));
        return;
      case 9:
        showWaitPanel("Presence", 0, "Changing Presence");
        // Each presence item carries its presence code as its kind, which is sent unchanged.
        this.serverConnection.changePresence(this.activeMenu.getItemKind(this.activeMenu.getSelected()));
        return;
      case 25:
        // The chosen chat option's kind picks which IM the conversation uses.
        this.contactView.addOrUpdateContact(this.selectedContact, this.activeMenu.getItemKind(this.activeMenu.getSelected()), 1);
        repaint();
        return;
      case 27:
        this.imType = this.activeMenu.getItemKind(this.activeMenu.getSelected());
        showIMSignInMenu();
        repaint();
        return;
      case 28:
        if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("From Camera")) {
          try {
            screenMode = 45;
            this.screenState = 0;
            // PhotoCapture may throw when the device cannot capture; the error alert then returns
            // to the page (upload, pending action 26) or the conversation.
            this.cameraForm.deleteAll();
            this.photoCapture = new PhotoCapture(this);
            this.display.setCurrent(this.cameraForm);
            return;
          } catch (Exception e) {
            this.display.setCurrent(this);
            if (pendingAction == 26) {
              screenMode = 48;
            } else {
              screenMode = 6;
            }
            showAlert("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " + e.getMessage(), pendingAction, "Error", 0, 6, 21);
            repaint();
            return;
          }
        }
        if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("From Storage")) {
          screenMode = 47;
          this.screenState = 0;
          this.imagePicker = new ImagePicker(this);
          this.imagePicker.selection = 0;
          this.imagePicker.start();
          repaint();
          return;
        }
        if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("From Scrapbook")) {
          // The scrapbook URL is fetched first when unknown; the user taps again once it has
          // arrived.
          if (photoUrl == null) {
            showWaitPanel("Send Photo", getScreenState(), "Please wait...");
            this.serverConnection.sendSetting((byte) 6, null);
            return;
          }
          startLoading(photoUrl, null, 48);
          repaint();
        }
        return;
      case 29:
      {
        String item = this.activeMenu.getItemText(this.activeMenu.getSelected());
        // Token entries open their URL with the room name, group chat id, or IM type and contact
        // id appended.
        if (this.activeMenu.getItemValue(this.activeMenu.getSelected()) != null) {
          String target;
          currentChat = this.contactView.getEntry(this.contactView.getSelected());
          if (currentChat.getKind() == 3)
            target = "roomName=" + currentChat.getRoomId();
          else if (currentChat.getKind() == 2)
            target = "gcid=" + currentChat.getRoomId();
          else target = "imType=" + currentChat.getImType() + "&cid=" + currentChat.getContactId();

          startLoading(this.activeMenu.getItemValue(this.activeMenu.getSelected()) + target, null, 48);
          return;
        }
        // Room and group profiles first fetch the member list with pending action 40; one-to-one
        // chats ask for the profile of the IM id directly.
        if (item.equals("View User's Profile")) {
          currentChat = this.contactView.getEntry(this.contactView.getSelected());
          if (currentChat.getKind() == 3) {
            pendingAction = 40;
            showWaitPanel("View User's Profile", getScreenState(), "List room users");
            this.serverConnection.sendRequest((short) 707, currentChat.getRoomId());
          } else if (currentChat.getKind() == 2) {
            pendingAction = 40;
            showWaitPanel("Group Chat", 0, "Please wait...");
            this.serverConnection.sendRequest((short) 754, currentChat.getRoomId());
          } else if (currentChat.getImId() != null) {
            showWaitPanel("View Profile", getScreenState(), "Please wait...");
            this.serverConnection.sendSetting((byte) 2, currentChat.getImId());
          }

          currentChat = null;
        }
        else if (item.equals("Invite User")) {
          this.activeMenu = new MenuList(this, 32, "Invite User", 0);
          synchronized (this.contactList) {
            int count = ContactList.getContactCount();

            for (int i = 0; i < count; i++) {
              // Only listed contacts with a username, visibility other than 99, and not the
              // signed-in user are offered for invitation.
              if ((ContactList.getContact(i).kind == 1) && (ContactList.getContact(i).username != null) && (ContactList.getContact(i).mig33Visibility != 99) && (!ContactList.getContact(i).username.equals(PacketDispatcher.credentials[0])))
              {
                this.activeMenu.addItem(-1, ContactList.getContact(i).username, (byte)1, null, -1);
              }
            }
          }

          // With nobody to invite, a warning returns to the profile menu.
          if (this.activeMenu.getItemCount() == 0)
            showAlert("None of your contacts are online.", pendingAction, "Warning", 29, screenMode, 21);
          else
            setScreenState(32);
        }
        else if (item.equals("Private Chat")) {
          // Private chat, kick and mute all fetch the room's user list first; pending action tells
          // the reply handler which menu to build.
          pendingAction = 41;
          showWaitPanel("Private Chat", 29, "Please wait...");
          this.serverConnection.sendRequest((short) 707, this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        }
        else if (item.equals("Kick User")) {
          pendingAction = 39;
          showWaitPanel("Kick User", 29, "Please wait...");
          this.serverConnection.sendRequest((short) 707, this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        }
        else if (item.equals("Mute User")) {
          pendingAction = 105;
          showWaitPanel("Mute User", 29, "Please wait...");
          this.serverConnection.sendRequest((short) 707, this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        }
        else if (item.equals("Leave Room")) {
          showWaitPanel("Leave Room", 0, "service.example");
          this.serverConnection.sendRequest((short) 704, this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        }
        else if (item.equals("Add to Contact List")) {
          // A partner with an IM id opens the add form prefilled; otherwise the group chat members
          // are fetched and picked from a list (pending action 42).
          if (this.contactView.getEntry(this.contactView.getSelected()).getImId() != null) {
            this.currentPanel = new FormScreen("Add mig33 contact", 4, this.contactView.getEntry(this.contactView.getSelected()).getImId());
            screenMode = 4;
            setScreenState(0);
          } else {
            pendingAction = 42;
            showWaitPanel("Group Chat", 0, "Please wait...");
            this.serverConnection.sendRequest((short) 754, this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
          }
        }
        else if (item.equals("Block User")) {
          pendingAction = 35;
          this.confirmMenu = new MenuList(this, 22, "Block User", getScreenState());
          this.confirmMenu.setItems("Are you sure you would like to block " + this.contactView.getEntry(this.contactView.getSelected()).getImId() + " ?");

          setScreenState(22);
        }
        else if (item.equals("Close Chat")) {
          // Group chats are left on the server; other conversations are only removed locally.
          if (this.contactView.getEntry(this.contactView.getSelected()).getKind() == 2) {
            showWaitPanel("Leave Room", 0, "Leaving group chat...");
            this.serverConnection.sendRequest((short) 753, this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
          }
          else {
            this.contactView.removeSelected();
            setScreenState(0);
          }
        }
        else if (item.equals("Send Photo")) {
          this.activeMenu = new MenuList(this, 28, "Send Photo", getScreenState());
          // Pending action -1 marks the current conversation as the destination of the photo.
          pendingAction = -1;
          this.activeMenu.addItem(-1, "From Camera", Utils.supportsVideoCapture() ? (byte)1 : (byte)2, null, -1);
          this.activeMenu.addItem(-1, "From Storage", Utils.supportsFileConnection() ? (byte)1 : (byte)2, null, -1);
          this.activeMenu.addItem(-1, "From Scrapbook", (byte)1, null, -1);

          setScreenState(28);
        }

        repaint();
        return;
      }
      case 30:
        showWaitPanel("Kick User", 0, "Request Kick...");
        // Kicks the chosen user from the current room (request 706).
        this.serverConnection.sendTypedMessage((short) 706, this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        return;
      case 31:
        // Item 0 asks for a typed username (pending action 38); other items are names that open a
        // chat at once.
        if (this.activeMenu.getSelected() == 0) {
          showTextInput("Enter Username", "", 320, 0, 38);
          return;
        }
        newContact = new Contact(this.activeMenu.getItemText(this.activeMenu.getSelected()), 1, 1, 0);
        newContact.setField(57, this.activeMenu.getItemText(this.activeMenu.getSelected()));
        this.contactView.addOrUpdateContact(newContact, 1, 1);
        setScreenState(0);
        repaint();
        return;
      case 32:
        showWaitPanel("Invite User", getScreenState(), "Inviting user...");
        // Invites by IM id only when the conversation has no room id; room conversations pass the
        // room id instead.
        this.serverConnection.sendJoinRequest(this.contactView.getEntry(this.contactView.getSelected()).getRoomId() != null ? null : this.contactView.getEntry(this.contactView.getSelected()).getImId(), this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        return;
      case 33:
        // Opened from Insert Username: the chosen name is appended to the typed text and the text
        // box returns with sending pending.
        if (pendingAction == 44) {
          firstInput = this.inputBox.getString().trim();
          this.inputBox.setString(firstInput + " " + this.activeMenu.getItemText(this.activeMenu.getSelected()));
          this.screenState = 0;
          pendingAction = 7;
          this.display.setCurrent(this.inputBox);
          return;
        }
        showWaitPanel("View Profile", getScreenState(), "Please wait...");
        this.serverConnection.sendSetting((byte) 2, this.activeMenu.getItemText(this.activeMenu.getSelected()));
        return;
      case 35:
        if (pendingAction == 42) {
          this.currentPanel = new FormScreen("Add mig33 contact", 4, this.activeMenu.getItemText(this.activeMenu.getSelected()));
          screenMode = 4;
          setScreenState(0);
        }
        repaint();
        return;
      case 36:
        // The selected row equals the resolution index, so it is saved directly as setting 8.
        saveSetting(8, this.activeMenu.getSelected());
        setScreenState(this.activeMenu.getMenuId());
        repaint();
        return;
      case 38:
        // Continue re-runs Continue against the page, while Close Window and Close Chat drop the
        // page and its history and return to the conversation or list.
        if (!this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("Close Chat") && !this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("Close Window")) {
          if (this.activeMenu.getItemText(this.activeMenu.getSelected()).equals("Continue")) {
            setScreenState(0);
            commandAction(this.continueCommand, this);
          }
        } else {
          if (this.contactView.getSelected() == -1) {
            screenMode = 10;
          } else {
            screenMode = 6;
          }
          HtmlRenderer.reset();
          setScreenState(0);
          this.loadingPanel = null;
        }
        repaint();
        return;
      case 41:
        // Copies the chosen recent number into the focused field of the Make Call form.
        this.currentPanel.setItemValue(this.currentPanel.getFocusIndex(), this.activeMenu.getItemText(this.activeMenu.getSelected()));
        setScreenState(0);
        repaint();
        break;
      case 42:
        // A user showing a status is unmuted (710); others are muted (709).
        if (getActiveMenu().getItemStatus(getActiveMenu().getSelected()) != null) {
          showWaitPanel("Mute User", 0, "Request Un-Mute...");
          this.serverConnection.sendTypedMessage((short) 710, this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
          return;
        }
        showWaitPanel("Mute User", 0, "Request Mute...");
        this.serverConnection.sendTypedMessage((short) 709, this.activeMenu.getItemText(this.activeMenu.getSelected()), this.contactView.getEntry(this.contactView.getSelected()).getRoomId());
        return;
      }

      // The fixed menus dispatch on the selected entry's label from here on.
      if (text.compareTo("Chat") == 0) {
        // Kind starts at 1; each later available option overwrites it, so with one option kind is
        // that option's code. For example, a contact with only service 86 enabled opens directly
        // with kind 6.
        int kind = 1;
        this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
        this.activeMenu = new MenuList(this, 25, "Chat", getScreenState());
        if ((this.selectedContact.username != null) && (this.selectedContact.mig33Visibility != 99)) {
          this.activeMenu.addItem(-1, "mig33 chat", (byte)1, null, 1);
        }
        if ((msnEnabled) && (this.selectedContact.msn != null) && (this.selectedContact.msnVisibility != 99)) {
          this.activeMenu.addItem(-1, "MSN chat", (byte)1, null, 4);
          kind = 4;
        }
        if ((yahooEnabled) && (this.selectedContact.yahoo != null) && (this.selectedContact.yahooVisibility != 99)) {
          this.activeMenu.addItem(-1, "Yahoo! chat", (byte)1, null, 6);
          kind = 6;
        }
        if ((gtalkEnabled) && (this.selectedContact.gtalk != null) && (this.selectedContact.gtalkVisibility != 99)) {
          this.activeMenu.addItem(-1, "Gtalk chat", (byte)1, null, 8);
          kind = 8;
        }
        if ((aimEnabled) && (this.selectedContact.aim != null) && (this.selectedContact.aimVisibility != 99)) {
          this.activeMenu.addItem(-1, "AIM chat", (byte)1, null, 5);
          kind = 5;
        }
        // With more than one option the user chooses; otherwise the chat opens directly, using
        // kind 1 when no option was added.
        if (this.activeMenu.getItemCount() > 1)
          setScreenState(25);
        else {
          this.contactView.addOrUpdateContact(this.selectedContact, kind, 1);
        }
        repaint();
        return;
      }
      if (text.compareTo("Send Mail") == 0) {
        this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
        showTextInput("Write Message:", null, 320, 0, 8);
        this.screenState = 0;
        return;
      }
      if (text.compareTo("View Profile") == 0) {
        String userId;
        // Profiles can only be fetched for contacts with a username; others do nothing.
        if ((userId = ContactList.getContact(ContactList.getSelectedIndex()).username) != null) {
          showWaitPanel("View Profile", getScreenState(), "Please wait...");
          this.serverConnection.sendSetting((byte) 2, userId);
          return;
        }
        return;
      }
      if (text.compareTo("View Details") == 0) {
        this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
        this.currentPanel = new FormScreen("Contact Details", 9, null);
        // Fills each text field (type 0) of the details form by its label from the selected
        // contact.
        for (int index = 0; index < this.currentPanel.getItemCount(); index++) {
          if (this.currentPanel.getItemType(index) == 0) {
            if (this.currentPanel.getItemLabel(index).compareTo("Display Name") == 0) {
              this.currentPanel.setItemValue(index, this.selectedContact.displayName);
            } else if ((this.currentPanel.getItemLabel(index).compareTo("mig33 Username") == 0) && (this.selectedContact.username != null))
            {
              this.currentPanel.setItemValue(index, this.selectedContact.username);
            } else if (this.currentPanel.getItemLabel(index).compareTo("Mobile Number") == 0) {
              this.currentPanel.setItemValue(index, this.selectedContact.mobile);
            } else if (this.currentPanel.getItemLabel(index).compareTo("MSN Username") == 0) {
              this.currentPanel.setItemValue(index, this.selectedContact.msn);
            } else if (this.currentPanel.getItemLabel(index).compareTo("Yahoo! ID") == 0) {
              this.currentPanel.setItemValue(index, this.selectedContact.yahoo);
            } else if (this.currentPanel.getItemLabel(index).compareTo("AIM Username") == 0) {
              this.currentPanel.setItemValue(index, this.selectedContact.aim);
            } else if (this.currentPanel.getItemLabel(index).compareTo("Gtalk Username") == 0)
            {
              this.currentPanel.setItemValue(index, this.selectedContact.gtalk);
            }
          }
        }
        screenMode = 9;
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("Sign In") == 0) {
        showWaitPanel("Connect", getScreenState(), "Connecting to " + getServiceName());
        // imType maps to a service code: 85 to 2, 86 to 4, 88 to 3 and anything else to 6.
        this.serverConnection.sendOptionRequest((short) 206, this.imType == 85 ? 2 : this.imType == 86 ? 4 : this.imType == 88 ? 3 : 6, 1, showOfflineContacts);
        return;
      }
      if (text.compareTo("Sign Out") == 0) {
        showWaitPanel("Disconnect", getScreenState(), "Disconnecting from " + getServiceName());
        this.serverConnection.sendOptionRequest((short) 302, this.imType == 85 ? 2 : this.imType == 86 ? 4 : this.imType == 88 ? 3 : 6, -1, false);
        return;
      }
      if (text.compareTo("Add/Edit IM") == 0) {
        this.loginStage = 2;
        // The settings packet is fetched first (request 905); the user repeats the entry once it
        // has arrived.
        if (this.packetIm == null) {
          showWaitPanel("IM Details", getScreenState(), "Please wait...");
          this.serverConnection.sendEmptyRequest((short) 905);
          return;
        }
        // Each service reads its own pair of packet fields: 15 and 16, 18 and 19, 24 and 25, 21
        // and 22. Missing values are shown as empty.
        if (this.imType == 85) {
          this.currentPanel = new FormScreen("MSN Setup", 22, "MSN");
          this.currentPanel.updateCredentials(this.packetIm.getString((short) 15) != null ? this.packetIm.getString((short) 15) : "", this.packetIm.getString((short) 16) != null ? this.packetIm.getString((short) 16) : "");
        }
        else if (this.imType == 86) {
          this.currentPanel = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
          this.currentPanel.updateCredentials(this.packetIm.getString((short) 18) != null ? this.packetIm.getString((short) 18) : "", this.packetIm.getString((short) 19) != null ? this.packetIm.getString((short) 19) : "");
        }
        else if (this.imType == 87) {
          this.currentPanel = new FormScreen("Gtalk Setup", 22, "Google Talk");
          this.currentPanel.updateCredentials(this.packetIm.getString((short) 24) != null ? this.packetIm.getString((short) 24) : "", this.packetIm.getString((short) 25) != null ? this.packetIm.getString((short) 25) : "");
        }
        else if (this.imType == 88) {
          this.currentPanel = new FormScreen("AIM Setup", 22, "AIM");
          this.currentPanel.updateCredentials(this.packetIm.getString((short) 21) != null ? this.packetIm.getString((short) 21) : "", this.packetIm.getString((short) 22) != null ? this.packetIm.getString((short) 22) : "");
        }
        screenMode = 22;
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("Open Chat Rooms") == 0)
      {
        this.roomSearchText = null;
        this.chatRoomList.removeAllElements();
        showWaitPanel("Chat Rooms", 0, "Please wait...");
        // Clears the old list and sends the recent room names with the request.
        this.serverConnection.sendRoomListRequest(null, -1, joinFrameRecords());
        return;
      }
      if (text.compareTo("Open Mail") == 0) {
        startLoading(mailUrl, null, 48);
        repaint();
        return;
      }
      if (text.compareTo("Expand") == 0) {
        synchronized (this.contactList) {
          this.contactList.setCollapsed(false, ContactList.getSelectedIndex());
        }
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("Collapse") == 0) {
        // Collapsing also refreshes the list so hidden members disappear.
        this.contactList.setCollapsed(true, ContactList.getSelectedIndex());
        ContactList.refresh(true);
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("Delete Contact") == 0) {
        pendingAction = 21;
        this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
        this.confirmMenu = new MenuList(this, 22, "Delete Contact", getScreenState());

        // Contacts with any external IM address get an extra line in the confirmation text.
        this.confirmMenu.setItems("You are about to delete \"" + this.selectedContact.displayName + "\" from your contact list." + (this.selectedContact.msn == null && this.selectedContact.yahoo == null && this.selectedContact.aim == null && this.selectedContact.gtalk == null ? "" : "This will also delete this contact from your desktop IM."));
        setScreenState(22);
        repaint();
        return;
      }
      if (text.compareTo("Delete Group") == 0) {
        this.selectedGroup = ContactList.getContact(ContactList.getSelectedIndex());
        // A group can be deleted only when it is empty and at least one other group exists.
        if (this.selectedGroup.memberCount == 0) {
          if (this.contactList.getGroups().size() > 1) {
            pendingAction = 22;
            this.confirmMenu = new MenuList(this, 22, "Delete Group", getScreenState());
            this.confirmMenu.setItems("You are about to delete the group \"" + this.selectedGroup.groupName + "\" from your contact list.");
            setScreenState(22);
          } else {
            showAlert("You must have at least one group.", pendingAction, "Warning", 2, screenMode, 21);
          }
        } else {
          showAlert("Group must be empty and must not contain hidden contacts.", pendingAction, "Warning", 2, screenMode, 21);
        }
        repaint();
        return;
      }
      if (text.compareTo("Exit") == 0) {
        // Logout is sent (request 300) behind a wait overlay.
        showWaitPanel("Logout", 0, "Logging Out...");
        this.serverConnection.sendEmptyRequest((short) 300);
        return;
      }
      if (text.compareTo("About mig33") == 0) {
        screenMode = 1;
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("Make Call") == 0) {
        if (accountActivated) {
          screenMode = 17;
          setScreenState(0);
          this.currentPanel = new FormScreen("Make Call", 17, null);
          Contact contact = ContactList.getContact(ContactList.getSelectedIndex());
          boolean isCallNumberAvailable = true;
          // Prefills Make Call: the destination comes from the contact's mobile, otherwise that
          // field takes focus, and the origin uses defaultOriginNumber.
          for (int index = 0; index < this.currentPanel.getItemCount(); index++) {
            if ((this.currentPanel.getItemType(index) == 0) || (this.currentPanel.getItemType(index) == 3)) {
              if ((this.currentPanel.getItemLabel(index) != null) && (this.currentPanel.getItemLabel(index).equals("Destination Number")))
              {
                if ((contact.kind == 1) && (contact.mobile != null))
                  this.currentPanel.setItemValue(index, contact.mobile);
                else {
                  this.currentPanel.setFocusIndex(index);
                  isCallNumberAvailable = false;
                }
              } else if ((this.currentPanel.getItemLabel(index) != null) && (this.currentPanel.getItemLabel(index).equals("Origin Number")))
              {
                this.currentPanel.setItemValue(index, defaultOriginNumber);

                if (isCallNumberAvailable) {
                  // When both numbers are known, focus jumps to the first type-5 item after Origin
                  // Number.
                  for (; this.currentPanel.getItemType(index) != 5; index++);
                  this.currentPanel.setFocusIndex(index);
                }
                break;
              }
            }
          }
        }
        else {
          // Unactivated accounts get a notice; Continue with pending action 23 opens the
          // activation form.
          activationPending = true;
          this.confirmMenu = new MenuList(this, 22, "Info", getScreenState());
          this.confirmMenu.setItems("You need to activate your account first.");

          setScreenState(22);
          pendingAction = 23;
        }
        repaint();
        return;
      }
      if (text.compareTo("Add Contact") == 0) {
        screenMode = 3;
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("Invite Friend") == 0) {
        screenMode = 23;
        setScreenState(0);
        repaint();
        return;
      }
      if (text.compareTo("My Scrapbook") == 0) {
        if (scrapbookUrl == null) {
          showWaitPanel("My Scrapbook", getScreenState(), "Please wait...");
          this.serverConnection.sendSetting((byte) 1, null);
          return;
        }
        startLoading(scrapbookUrl, null, 48);
        repaint();
        return;
      }
      if (text.compareTo("mig33 Community") == 0) {
        if (communityUrl == null) {
          showWaitPanel("mig33 Community", getScreenState(), "Please wait...");
          this.serverConnection.sendSetting((byte) 5, null);
          return;
        }
        startLoading(communityUrl, null, 48);
        repaint();
        return;
      }
      if ((text.compareTo("Add Group") == 0) || (text.compareTo("Rename Group") == 0)) {
        if (text.compareTo("Add Group") == 0) {
          pendingAction = 0;
        } else if (text.compareTo("Rename Group") == 0) {
          pendingAction = 10;
          this.selectedGroup = ContactList.getContact(ContactList.getSelectedIndex());
        }
        setScreenState(0);
        // Add Group (pending action 0) and Rename Group (10) share the text box; their Continue
        // branches send different requests.
        showTextInput(text.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, pendingAction);
        return;
      }
      if (text.compareTo("Send SMS") == 0) {
        if (accountActivated) {
          pendingAction = 1;
          this.selectedContact = null;
          this.selectedGroup = null;
          // The SMS number is prefilled only when a contact entry (kind 1) is selected.
          if (ContactList.getContact(ContactList.getSelectedIndex()).kind == 1)
            this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
          setScreenState(0);
          showTextInput("SMS Message:", "", 160, 0, 1);
          return;
        }
        activationPending = true;
        pendingAction = 23;
        this.confirmMenu = new MenuList(this, 22, "Info", getScreenState());
        this.confirmMenu.setItems("You need to activate your account first.");
        setScreenState(22);
        repaint();
        return;
      }
      if (text.compareTo("Settings") == 0) {
        setScreenState(3);
        this.settingsMenu.resetScroll();
        // Index 3 is Current Conn., shown as HTTP or TCP from Main.state.
        this.settingsMenu.replaceItem(3, -1, "Current Conn.", (byte)2, Main.state == Main.STATE_LOCAL ? "HTTP" : "TCP", -1, null);
        repaint();
        return;
      }
      if (text.compareTo("Move to Group") == 0) {
        this.selectedContact = ContactList.getContact(ContactList.getSelectedIndex());
        showAddToGroupMenu("Add to Group", getScreenState());
        setScreenState(8);
        repaint();
        return;
      }
      if (text.compareTo("Set Presence") == 0) {
        this.activeMenu = new MenuList(this, 9, "Presence", 0);
        this.activeMenu.addItem(8, "Online", (byte)1, null, 1);
        this.activeMenu.addItem(9, "Away", (byte)1, null, 4);
        this.activeMenu.addItem(10, "Busy", (byte)1, null, 3);
        this.activeMenu.addItem(11, "Appear Offline", (byte)1, null, 99);
        setScreenState(9);
        repaint();
        return;
      }
      if (text.compareTo("Other IM") == 0) {
        showIMSelector();
        repaint();
        return;
      }
      if (text.compareTo("Save Password") == 0) {
        // The label is re-read from storage after saving, so it shows what was actually stored.
        saveSetting(1, loadSetting(1) == 1 ? 0 : 1);
        this.settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, loadSetting(1) == 1 ? "ON" : "OFF", -1, null);
        setScreenState(3); repaint();
        return;
      }
      if (text.compareTo("Sound") == 0) {
        saveSetting(2, loadSetting(2) == 1 ? 0 : 1);
        this.settingsMenu.replaceItem(1, -1, "Sound", (byte)1, loadSetting(2) == 1 ? "ON" : "OFF", -1, null);
        setScreenState(3); repaint();
        return;
      }
      if (text.compareTo("Emoticons") == 0) {
        // Emoticons toggle the in-memory flag, then save it.
        emoticons = emoticons == 1 ? 0 : 1;
        saveSetting(11, emoticons);
        this.settingsMenu.replaceItem(4, -1, "Emoticons", (byte)1, emoticons == 1 ? "ON" : "OFF", -1, null);
        setScreenState(3);
        repaint();
        return;
      }
      if (text.compareTo("Clear Cache") == 0) {
        showWaitPanel("Clear Cache", getScreenState(), "service.example");
        // The worker thread does the clearing; it closes the wait overlay and returns to settings.
        clearCachePending = true;
        repaint();
        return;
      }
      if (text.compareTo("My Account") == 0) {
        if (accountUrl == null) {
          showWaitPanel("My Account", getScreenState(), "Please wait...");
          this.serverConnection.sendSetting((byte) 4, null);
          return;
        }
        startLoading(accountUrl, null, 48);
        repaint();
        return;
      }
      if (text.compareTo("My Profile") == 0) {
        if (profileUrl == null) {
          showWaitPanel("My Profile", getScreenState(), "Please wait...");
          this.serverConnection.sendSetting((byte) 3, null);
          return;
        }
        startLoading(profileUrl, null, 48);
        repaint();
        return;
      }
      if (text.compareTo("Remove IM") == 0) {
        pendingAction = 30;

        // The confirmation's parent is the IM menu (24), and Continue with pending action 30
        // removes the credentials.
        this.confirmMenu = new MenuList(this, 22, "Remove IM", 24);
        this.confirmMenu.setItems("Removing " + getServiceName() + " IM will remove all " + getServiceName() + " contacts as well as your login details for that messenger.");
        setScreenState(22);
        repaint();
        return;
      }
      if (text.compareTo("Blocked Users") == 0) {
        showWaitPanel("Blocked Users", getScreenState(), "Please wait...");
        this.serverConnection.sendKeepAlive();
        return;
      }
      if ((text.compareTo("Camera Settings") == 0) || (text.compareTo("Camera Retest") == 0)) {
        // Retest clears the calibrated flag. When it is not set, the worker runs eight snapshot
        // steps; notify wakes it from its wait at once.
        if (text.compareTo("Camera Retest") == 0)
          saveSetting(9, 0);
        calibrationStep = 1;
        if (loadSetting(9) == 0) {
          calibrating = true;
          this.activeMenu = new MenuList(this, 40, "Camera Settings", 3);
          // Progress is step × 10, so the first display reads 10%.
          this.activeMenu.setItems("SABAR...." + calibrationStep * 10 + "%");
          setScreenState(40);
          synchronized (this) {
            try {
              notify();
            }
            catch (Exception localException1)
            {
            }
          }
          return;
        }
        showCameraSettings();
        repaint();
        return;
      }
      return;
    }
    if (command == this.writeCommand)
    {
      pendingAction = 7;
      setScreenState(0);
      // A fresh message box gets Send, Back and Insert Emoticon; room and group chats also get
      // Insert Username.
      this.inputBox = new TextBox("", "", 320, 0);
      this.inputBox.addCommand(this.sendCommand);
      this.inputBox.addCommand(this.backCommand);
      this.inputBox.addCommand(this.emoticonCommand);
      if ((this.contactView.getEntry(this.contactView.getSelected()).getKind() == 2) || (this.contactView.getEntry(this.contactView.getSelected()).getKind() == 3))
      {
        this.inputBox.addCommand(this.usernameCommand);
      }
      this.inputBox.setCommandListener(this);
      this.inputBox.setTitle("Write Message:");
      this.display.setCurrent(this.inputBox);
      this.defaultCommand = this.sendCommand;
      return;
    }
    if (command == this.pageBackCommand)
    {
      // The first page Back only releases a locked link; otherwise the previous URL is loaded.
      if (menuLocked) {
        menuLocked = false;
        return;
      }
      String url;
      if ((url = HtmlRenderer.previousUrl()) != null) {
        startLoading(url, null, 48);
      }
      return;
    }
    // Finish completes an add, move or accept once a group has been chosen, using that group's
    // kind as its id.
    if (command == this.finishCommand)
    {
      if (screenMode == 3) {
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Mobile Number")) {
          showWaitPanel("Add Contact", 8, "service.example");
          // In mode 3 the text box holds the display name and firstInput the mobile number from
          // the earlier step.
          this.serverConnection.sendRoomCreate(this.inputBox.getString(), firstInput, null, null, null, null, null, this.groupMenu.getItemKind(this.groupMenu.getSelected()), false);
          return;
        }
      } else {
        if (screenMode == 10) {
          showWaitPanel("Move to Group", 8, "service.example");
          this.serverConnection.sendRequestWithValue(this.selectedContact.id, this.groupMenu.getItemKind(this.groupMenu.getSelected()));
          return;
        }
        if (screenMode == 4) {
          showWaitPanel("Add Contact", 0, "service.example");
          this.serverConnection.sendRoomCreate(null, null, firstInput, null, null, null, null, this.groupMenu.getItemKind(this.groupMenu.getSelected()), activationPending);
          return;
        }
        // Accepting uses the first request with the add and share flags read from the request
        // panel.
        if (screenMode == 8) {
          String[] request = (String[])this.contactRequests.firstElement();
          showWaitPanel("Accept Contact", 0, "service.example");
          this.serverConnection.sendContactRequest(request[0], activationPending, shareMobile, this.groupMenu.getItemKind(this.groupMenu.getSelected()));
          return;
        }
      }
      return;
    }
    if (command == this.editCommand)
    {
      // Edit opens the focused field in the text box; pending action defaults to 50 and is refined
      // per form.
      pendingAction = 50;
      switch (screenMode) {
      case 4:
      case 9:
      case 15:
      case 22:
      case 30:
        // Only field types 0, 16 and 1 are typed; type 6 toggles its check box, and other types do
        // nothing.
        if ((this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) != 0) && (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) != 16) && (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) != 1)) {
          if (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) == 6) {
            this.currentPanel.setItemChecked(this.currentPanel.getFocusIndex(), !this.currentPanel.isItemChecked(this.currentPanel.getFocusIndex()));
            repaint();
            return;
          }
          break;
        }
        if (screenMode == 9) {
          pendingAction = 11;
        } else if (screenMode == 15) {
          pendingAction = 9;
        } else if (screenMode == 22) {
          pendingAction = 25;
        }
        // Mobile Number uses phone constraint 3, and Password uses PASSWORD (65536) except on
        // registration; everything else is unconstrained.
        showTextInput(this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()), this.currentPanel.getItemValue(this.currentPanel.getFocusIndex()) != null ? this.currentPanel.getItemValue(this.currentPanel.getFocusIndex()) : "", 320,
            this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Mobile Number") ? 3
            : this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Password") && screenMode != 30 ? 65536 : 0, pendingAction);
        return;
      case 8:
        // The request panel's check boxes toggle in place.
        this.contactPanel.setItemChecked(this.contactPanel.getFocusIndex(), !this.contactPanel.isItemChecked(this.contactPanel.getFocusIndex()));
        repaint();
        return;
      default:
      {
        pendingAction = 27;
        int constraints = 0;
        // Invite, Make Call, resend, forgot-details and manual-connection forms pick phone (3) or
        // numeric (2) input; Make Call check boxes toggle instead.
        if (screenMode == 23) {
          if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Mobile Number")) {
            constraints = 3;
          }
        } else if (screenMode == 17) {
          if (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) == 6) {
            this.currentPanel.setItemChecked(this.currentPanel.getFocusIndex(), !this.currentPanel.isItemChecked(this.currentPanel.getFocusIndex()));
            repaint();
            return;
          }
          pendingAction = 6;
          constraints = 3;
        } else if (screenMode == 40) {
          pendingAction = 15;
          constraints = 3;
        } else if (screenMode == 14) {
          pendingAction = 24;
          constraints = 3;
        } else if ((screenMode == 13) && (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Port"))) {
          constraints = 2;
        }
        showTextInput(this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()), this.currentPanel.getItemValue(this.currentPanel.getFocusIndex()) != null ? this.currentPanel.getItemValue(this.currentPanel.getFocusIndex()) : "", 320, constraints, pendingAction);
        return;
      }
      }
      return;
    }
    if (command == this.exitCommand)
    {
      // Outside the login, connection and welcome screens, Exit logs out first; on those screens
      // it quits directly.
      if ((screenMode != 15) && (screenMode != 42) && (screenMode != 49)) {
        showWaitPanel("Logout", 0, "Logging Out...");
        this.serverConnection.sendEmptyRequest((short) 300);
        return;
      }
      this.mainMidlet.exit();
      return;
    }
    // Only Continue and Send remain.
    if ((command != this.continueCommand) && (command != this.sendCommand)) {
      return;
    }

    // With an overlay open, Continue finishes the step named by pendingAction.
    if (this.screenState > 0) {
      switch (pendingAction) {
      case 12:
      case 16:
        setScreenState(0);
        // Pending action 12 also returns to login; 16 only closes the overlay.
        if (pendingAction == 12) {
          screenMode = 15;
        }
        break;
      case 14:
        // Dismissing a text announcement lets login continue at stage 3.
        announcement = null;
        setScreenState(0);
        pendingAction = 0;
        connect(3);
        break;
      case 15:
        if (hasInputText()) {
          trimTrailingNull();
          showWaitPanel("Resend Code", 0, "Requesting Authentication Code...");
          this.serverConnection.sendRequest((short) 205, this.inputBox.getString());
        }
        return;
      case 18:
        // An activation notice from login continues the login; from a feature it returns to the
        // list.
        if (!activationPending) {
          connect(1);
          break;
        }
        activationPending = false;
        screenMode = 10;
        setScreenState(0);
        break;
      case 19:
        setScreenState(3);
        break;
      case 20:
        connect(1);
        break;
      case 21:
        showWaitPanel("Delete Contact", 0, "service.example");
        this.serverConnection.sendIdRequest((short) 406, this.selectedContact.id);
        return;
      case 22:
        showWaitPanel("Delete Group", 0, "service.example");
        this.serverConnection.sendIdRequest((short) 409, this.selectedGroup.groupId);
        return;
      case 23:
        screenMode = 41;
        setScreenState(0);
        break;
      case 28:
        setScreenState(0);
        dialNumber(firstInput);
        break;
      case 29:
        showWaitPanel("Make Call", 0, "Request Call Back...");
        this.serverConnection.sendConfirmRequest(firstInput, secondInput, 0, 1);
        break;
      case 30:
        // Removing IM credentials sends blank fields for the chosen service in the settings
        // packet.
        this.loginStage = 3;
        if (this.packetIm == null) {
          this.packetIm = new Packet((short) 906);
        }
        if (this.imType == 85) {
          showWaitPanel("Remove IM", getScreenState(), "Remove MSN...");
          this.packetIm.addEntry(new PacketField((short) 15, ""));
          this.packetIm.addEntry(new PacketField((short) 16, ""));
        } else if (this.imType == 86) {
          showWaitPanel("Remove IM", getScreenState(), "Remove YAHOO...");
          this.packetIm.addEntry(new PacketField((short) 18, ""));
          this.packetIm.addEntry(new PacketField((short) 19, ""));
        } else if (this.imType == 88) {
          showWaitPanel("Remove IM", getScreenState(), "Remove AIM...");
          this.packetIm.addEntry(new PacketField((short) 21, ""));
          this.packetIm.addEntry(new PacketField((short) 22, ""));
        } else if (this.imType == 87) {
          showWaitPanel("Remove IM", getScreenState(), "Remove GTalk...");
          this.packetIm.addEntry(new PacketField((short) 24, ""));
          this.packetIm.addEntry(new PacketField((short) 25, ""));
        }
        this.serverConnection.sendSettingsRequest();
        break;
      case 35:
        showWaitPanel("Block User", 29, "service.example");
        this.serverConnection.setFlag(this.contactView.getEntry(this.contactView.getSelected()).getImId(), true);
        break;
      case 38:
        // A typed name opens a chat only when it matches, in lower case, one of the listed names
        // from index 2 on.
        if (hasInputText() && (this.activeMenu != null)) {
          boolean found = false;
          for (int index = 2; index < this.activeMenu.getItemCount(); index++) {
            if (this.inputBox.getString().toLowerCase().equals(this.activeMenu.getItemText(index))) {
              found = true;
              break;
            }
          }
          if (found) {
            newContact = new Contact(this.inputBox.getString().toLowerCase(), 1, 1, 0);
            newContact.setField(57, this.inputBox.getString().toLowerCase());
            this.contactView.addOrUpdateContact(newContact, 1, 1);
            this.display.setCurrent(this);
          }
        }
        break;
      case 43:
        // Returns to the state recorded in the announcement menu.
        setScreenState(this.announcementMenu.getMenuId());
        break;
      case 46:
        setScreenState(0);
        commandAction(this.continueCommand, this);
        break;
      }
      repaint();
      return;
    }

    // With the text box in front, Continue or Send completes the input step named by
    // pendingAction.
    if (this.display.getCurrent() == this.inputBox) {
      switch (pendingAction) {
      case 0:
      case 8:
      case 10:
        if (hasInputText()) {
          if (pendingAction == 0) {
            showWaitPanel("Add Group", 0, "service.example");
            this.serverConnection.sendListQuery(this.inputBox.getString());
            return;
          }
          if (pendingAction == 10) {
            showWaitPanel("Update", 0, "service.example");
            this.serverConnection.sendGroupRename(this.inputBox.getString(), this.selectedGroup.groupId);
            return;
          }
          if (pendingAction == 8) {
            showWaitPanel("Send Mail", 0, "service.example");
            this.serverConnection.sendChatMessage((short) 9, this.selectedContact.username, this.selectedContact.id, this.inputBox.getString(), null, (short) 1);
          }
        }
        return;
      case 1:
        // The SMS text is kept, then the number is asked for (pending action 2), prefilled from
        // the selected contact.
        firstInput = this.inputBox.getString();
        showTextInput("Mobile Number", this.selectedContact != null && this.selectedContact.mobile != null ? this.selectedContact.mobile : "", 320, 3, 2);
        return;
      case 2:
        if (hasInputText()) {
          trimTrailingNull();
          showWaitPanel("SMS", 0, "Sending SMS...");
          // The typed number is the destination, and firstInput holds the message.
          this.serverConnection.sendChatMessage((short) 2, this.inputBox.getString(), -1, firstInput, null, (short) 1);
        }
        return;
      case 4:
        if (hasInputText()) {
          trimTrailingNull();
          firstInput = this.inputBox.getString();
          showTextInput("Display Name", "", 320, 0, 5);
        }
        return;
      case 5:
        if ((this.inputBox.getString() != null) && (!this.inputBox.getString().trim().equals(""))) {
          // With several groups the user picks one and Finish sends; otherwise the only group is
          // used.
          if (showAddToGroupMenu("Add to Group", getScreenState()) > 1) {
            setScreenState(8);
            break;
          }
          showWaitPanel("Add Contact", 0, "service.example");
          this.serverConnection.sendRoomCreate(this.inputBox.getString(), firstInput, null, null, null, null, null, this.groupMenu.getItemKind(0), false);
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
        // Values typed under the title "Username" are stored in lower case.
        if (this.inputBox.getTitle().equals("Username")) {
          this.currentPanel.setItemValue(this.currentPanel.getFocusIndex(), this.inputBox.getString().toLowerCase());
          break;
        }
        trimTrailingNull();
        this.currentPanel.setItemValue(this.currentPanel.getFocusIndex(), this.inputBox.getString());
        break;
      case 7:
      {
        String message;
        if ((message = this.inputBox.getString().trim()).length() > 0) {
          synchronized (this.contactView) {
            currentChat = this.contactView.getEntry(this.contactView.getSelected());
            // Messages starting with "/" are sent but not echoed into the conversation.
            if (!message.startsWith("/")) {
              currentChat.addMessage(0, PacketDispatcher.credentials[0], message, IconGrid.matchKeys(message), (short) 1, -1, -1);
            }
            // Routing: a room id goes as a room or group message, a listed contact by contact id,
            // and otherwise by IM id.
            if (currentChat.getRoomId() != null) {
              this.serverConnection.sendMediaMessage((short) currentChat.getImType(), currentChat.getRoomId(), message, currentChat.getKind(), null, (short) 1);
            } else if (currentChat.getContactId() != -1) {
              this.serverConnection.sendChatMessage((short) currentChat.getImType(), currentChat.getContactName(), currentChat.getContactId(), message, null, (short) 1);
            } else if (currentChat.getImId() != null) {
              this.serverConnection.sendChatMessage((short) currentChat.getImType(), currentChat.getImId(), -1, message, null, (short) 1);
            }
          }
          screenMode = 6;
          break;
        }
        return;
      }
      case 13:
        if (hasInputText()) {
          showWaitPanel("Authenticate Account", 0, "service.example");
          this.serverConnection.sendRequest((short) 204, this.inputBox.getString());
        }
        break;
      case 31:
        if (hasInputText()) {
          showWaitPanel("Add Contact", 0, "service.example");
          // The focused form label decides which service the new contact is added on.
          if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("MSN")) {
            this.serverConnection.sendRoomCreate(null, null, null, null, this.inputBox.getString().trim(), null, null, -1, false);
            return;
          }
          if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Yahoo!")) {
            this.serverConnection.sendRoomCreate(null, null, null, null, null, this.inputBox.getString().trim(), null, -1, false);
            return;
          }
          if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Google Talk")) {
            this.serverConnection.sendRoomCreate(null, null, null, null, null, null, this.inputBox.getString().trim(), -1, false);
            return;
          }
          if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("AIM")) {
            this.serverConnection.sendRoomCreate(null, null, null, this.inputBox.getString().trim(), null, null, null, -1, false);
          }
        }
        return;
      case 47:
        this.loadingPanel.setInputText(this.inputBox.getString());
        break;
      case 50:
        // Main-account and recipient usernames are stored in lower case.
        if (!this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("mig33 Username")
            && !this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Recipient username")) {
          this.currentPanel.setItemValue(this.currentPanel.getFocusIndex(), this.inputBox.getString());
          break;
        }
        this.currentPanel.setItemValue(this.currentPanel.getFocusIndex(), this.inputBox.getString().toLowerCase());
        break;
      }
      this.display.setCurrent(this);
      repaint();
      return;
    }

    // Without overlay or text box, Continue acts on the focused item of the base screen.
    switch (screenMode)
    {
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
      // A fresh error menu collects the first validation failure below.
      this.errorMenu = new MenuList(this, 21, "Error", 0);
      // Help sends a help request whose code depends on the form.
      if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).compareTo("Help?") == 0) {
        if (screenMode == 17) {
          showWaitPanel("Make Call", 0, "Please wait...");
          if (callThroughSupported)
            this.serverConnection.sendPresence(34);
          else
            this.serverConnection.sendPresence(4);
        }
        else if (screenMode == 30) {
          showWaitPanel("Registration", 0, "Please wait...");
          this.serverConnection.sendPresence(5);
        }
        else if (screenMode == 11) {
          showWaitPanel("Create Room", 0, "Please wait...");
          this.serverConnection.sendPresence(2);
        }
        else if (screenMode == 34) {
          showWaitPanel("Search Room", 0, "Please wait...");
          this.serverConnection.sendPresence(1);
        }
      }
      else if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("mig33")) {
        screenMode = 4;
      }
      else
      {
        // Type-5 items with these labels start their own input flow instead of submitting the
        // form.
        if ((this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Mobile Number")) && (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) == 5))
        {
          showTextInput("Mobile Number", "", 320, 3, 4); return;
        }
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("MSN")) {
          showTextInput("MSN Username", "", 320, 0, 31); return;
        }
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("AIM")) {
          showTextInput("AIM Username", "", 320, 0, 31); return;
        }
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Google Talk")) {
          showTextInput("Gtalk Username", "", 320, 0, 31); return;
        }
        if ((this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Yahoo!")) && (screenMode == 3)) {
          showTextInput("Yahoo! ID", "", 320, 0, 31); return;
        }
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Connection Type")) {
          connectionTypeSelected = true;
          screenMode = 42;
          repaint();
          return;
        }
        // The activation code is typed as numeric input (constraint 2).
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Enter Code")) {
          showTextInput("Enter Code", "", 320, 2, 13); return;
        }
        if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Resend Code")) {
          screenMode = 40;
        }
        else if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Remind me later")) {
          // Remind me later continues login at stage 2, or returns to the list when reached from a
          // feature.
          if (!activationPending) {
            connect(2);
          } else {
            activationPending = false;
            screenMode = 10;
          }
        }
        else if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Forgot Details"))
          screenMode = 14;
        else if (!this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Register"))
        {
          formValid = true;
          shareMobileField = false;
          username = null; password = null; mobileNumber = null;
          destinationNumber = null; originNumber = null; roomName = null;
          mig33Username = null; displayName = null; msnUsername = null;
          aimUsername = null; yahooId = null; gtalkUsername = null;
          serverHost = null; serverPort = null;
          fieldLabel = null; fieldValue = null; fieldFilled = false;
          String code = null;

          for (int index = 0; index < this.currentPanel.getItemCount(); index++) {
            fieldLabel = this.currentPanel.getItemLabel(index);
            fieldFilled = ((fieldValue = this.currentPanel.getItemValue(index)) != null) && (fieldValue.length() > 0);
            // Types 0, 16 and 3 are text fields handled by label further down; type 1 is a
            // password field and type 6 a check box.
            if ((this.currentPanel.getItemType(index) != 0) && (this.currentPanel.getItemType(index) != 16) && (this.currentPanel.getItemType(index) != 3)) {
              if (this.currentPanel.getItemType(index) == 1) {
                if (fieldLabel.equals("Password")) {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                  password = fieldValue;
                  if (screenMode == 15)
                    password = fieldValue.toString();
                }
              } else if (this.currentPanel.getItemType(index) == 6) {
                // Check boxes are identified by their value. The terms box must be ticked, and the
                // others save settings as they are read.
                if (this.currentPanel.getItemValue(index).equals("TC")) {
                  if (!this.currentPanel.isItemChecked(index)) {
                    formValid = false;
                    this.errorMenu.setText("You must agree to the terms and conditions.");
                    break;
                  }
                }
                else if (this.currentPanel.getItemValue(index).equals("Share Mobile"))
                  shareMobileField = this.currentPanel.isItemChecked(index);
                else if (this.currentPanel.getItemValue(index).equals("Save Password")) {
                  saveSetting(1, this.currentPanel.isItemChecked(index) ? 1 : 0);
                  this.settingsMenu.replaceItem(0, -1, "Save Password", (byte)1, loadSetting(1) == 1 ? "ON" : "OFF", -1, null);
                }
                else if (this.currentPanel.getItemValue(index).equals("Sign in as Invisible")) {
                  saveSetting(13, this.currentPanel.isItemChecked(index) ? 1 : 0);
                }
                else if (this.currentPanel.getItemValue(index).equals("Call-through")) {
                  // Call-through is stored as 2 when ticked and 1 when not.
                  saveSetting(15, this.currentPanel.isItemChecked(index) ? 2 : 1);
                } else {
                  int type;
                  // Remaining boxes map labels to enable settings: MSN 4, Yahoo! 5, AIM 7, Google
                  // Talk 3, and anything else 6, which also updates showOfflineContacts.
                  if (this.currentPanel.getItemLabel(index).equals("MSN"))
                    type = 4;
                  else if (this.currentPanel.getItemLabel(index).equals("Yahoo!"))
                    type = 5;
                  else if (this.currentPanel.getItemLabel(index).equals("AIM"))
                    type = 7;
                  else if (this.currentPanel.getItemLabel(index).equals("Google Talk"))
                    type = 3;
                  else
                    type = 6;
                  saveSetting(type, this.currentPanel.isItemChecked(index) ? 1 : 0);
                  if (this.currentPanel.getItemLabel(index).equals("Show offline contacts")) {
                    showOfflineContacts = this.currentPanel.isItemChecked(index);
                  }
                }
              }
            }
            else if ((!fieldLabel.equals("Username")) && (!fieldLabel.equals("Recipient username"))) {
              if ((!fieldLabel.equals("Display Name")) && (!fieldLabel.equals("Your name"))) {
                if (fieldLabel.equals("mig33 Username")) {
                  // The main username is optional only on the details form (mode 9).
                  if (fieldFilled)
                    mig33Username = fieldValue;
                  else if (screenMode != 9)
                  {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                }
                else if (fieldLabel.equals("MSN Username")) {
                  if (fieldFilled) {
                    msnUsername = fieldValue;
                  }
                }
                else if (fieldLabel.equals("AIM Username")) {
                  if (fieldFilled) {
                    aimUsername = fieldValue;
                  }
                }
                else if (fieldLabel.equals("Gtalk Username")) {
                  if (fieldFilled) {
                    gtalkUsername = fieldValue;
                  }
                }
                else if (fieldLabel.equals("Yahoo! ID")) {
                  if (fieldFilled) {
                    yahooId = fieldValue;
                  }
                }
                else if (fieldLabel.equals("Password")) {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                  password = fieldValue;
                }
                else if (fieldLabel.equals("Enter Security Code")) {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                  code = fieldValue;
                }
                else if (fieldLabel.equals("Mobile Number")) {
                  if (fieldFilled) {
                    mobileNumber = fieldValue;
                  }
                  else if (screenMode != 9)
                  {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                }
                else if (fieldLabel.equals("Destination Number")) {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                  destinationNumber = fieldValue;
                }
                else if (fieldLabel.equals("Origin Number")) {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                  originNumber = fieldValue;
                }
                else if ((!fieldLabel.equals("Room Name")) && (!fieldLabel.equals("New room name")))
                {
                  if (fieldLabel.equals("Server")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.setText(fieldLabel + " is required.");
                      break;
                    }
                    serverHost = fieldValue;
                  } else if (fieldLabel.equals("Port")) {
                    if (!fieldFilled) {
                      formValid = false;
                      this.errorMenu.setText(fieldLabel + " is required.");
                      break;
                    }
                    serverPort = fieldValue;
                  }
                }
                else {
                  if (!fieldFilled) {
                    formValid = false;
                    this.errorMenu.setText(fieldLabel + " is required.");
                    break;
                  }
                  roomName = fieldValue;
                }
              }
              else {
                if (!fieldFilled) {
                  formValid = false;
                  this.errorMenu.setText(fieldLabel + " is required.");
                  break;
                }
                displayName = fieldValue;
              }
            }
            else {
              // Username fields are required; on the login form the value is also used as the main
              // username.
              if (!fieldFilled) {
                formValid = false;
                this.errorMenu.setText(fieldLabel + " is required.");
                break;
              }
              username = this.currentPanel.getItemValue(index);
              if (screenMode == 15)
                mig33Username = fieldValue;
            }
          }
          // A valid form sends the request for its mode; an invalid one shows the error overlay
          // (state 21).
          if (formValid) {
            switch (screenMode) {
            case 4:
              firstInput = mig33Username;
              activationPending = shareMobileField;
              // Adding a contact asks for a group only when more than one exists.
              if (showAddToGroupMenu("Add to Group", getScreenState()) > 1) {
                setScreenState(8);
                repaint();
                break;
              }
              showWaitPanel("Add Contact", 0, "service.example");
              this.serverConnection.sendRoomCreate(null, null, mig33Username, null, null, null, null, this.groupMenu.getItemKind(0), shareMobileField);
              break;
            case 9:
              showWaitPanel("Update Details", 0, "service.example");
              this.serverConnection.sendRoomUpdate(displayName, mobileNumber, mig33Username, msnUsername, yahooId, aimUsername, gtalkUsername, this.selectedContact.id, this.selectedContact.groupId);
              break;
            case 11:
              showWaitPanel("Create Room", 0, "service.example");
              this.serverConnection.sendRequest((short) 705, roomName);
              break;
            case 13:
              // Manual connection switches to the online state, stores host and port in the
              // connection class and sends a test request (2).
              Main.state = Main.STATE_ONLINE;
              ServerConnection.gatewayHost = serverHost;
              ServerConnection.protocolVersion = serverPort;
              showWaitPanel("Ping", 0, "Testing Connection...");
              this.serverConnection.sendEmptyRequest((short) 2);
              break;
            case 14:
              showWaitPanel("Forgot Details", 0, "Requesting Info...");
              this.serverConnection.sendUsernameQuery(mobileNumber);
              break;
            case 15:
              showWaitPanel("Login", 0, "LG KONEK...");
              this.serverConnection.sendSignIn(mig33Username, password);
              break;
            case 17:
              showWaitPanel("Make Call", 0, "Please wait...");
              // Call now saves both numbers as recent and sends with the stored call-through
              // choice when supported, otherwise 1; Compare Rates sends 0 instead.
              if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Call now")) {
                saveList("Destination Number", destinationNumber, recentDestinations);
                saveList("Origin Number", originNumber, recentOrigins);
                this.serverConnection.sendConfirmRequest(originNumber, destinationNumber, 1, callThroughSupported ? loadSetting(15) : 1);
                break;
              }
              if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Compare Rates")) {
                this.serverConnection.sendConfirmRequest(originNumber, destinationNumber, 1, 0);
              }
              break;
            case 22:
              // The service's username and password go into its own fields of the settings packet,
              // followed by a zero byte field.
              if (this.packetIm == null) {
                this.packetIm = new Packet((short) 906);
              }
              if (this.imType == 85) {
                showWaitPanel("MSN Setup", getScreenState(), "service.example");
                this.packetIm.addEntry(new PacketField((short) 15, username));
                this.packetIm.addEntry(new PacketField((short) 16, password));
                this.packetIm.addEntry(new PacketField((short) 17, (byte) 0));
              }
              else if (this.imType == 86) {
                showWaitPanel("Yahoo! Setup", getScreenState(), "service.example");
                this.packetIm.addEntry(new PacketField((short) 18, username));
                this.packetIm.addEntry(new PacketField((short) 19, password));
                this.packetIm.addEntry(new PacketField((short) 20, (byte) 0));
              }
              else if (this.imType == 87) {
                showWaitPanel("Gtalk Setup", getScreenState(), "service.example");
                this.packetIm.addEntry(new PacketField((short) 24, username));
                this.packetIm.addEntry(new PacketField((short) 25, password));
                this.packetIm.addEntry(new PacketField((short) 26, (byte) 0));
              }
              else if (this.imType == 88) {
                showWaitPanel("AIM Setup", getScreenState(), "service.example");
                this.packetIm.addEntry(new PacketField((short) 21, username));
                this.packetIm.addEntry(new PacketField((short) 22, password));
                this.packetIm.addEntry(new PacketField((short) 23, (byte) 0));
              }
              this.serverConnection.sendSettingsRequest();
              break;
            case 23:
              showWaitPanel("Invite Friend", 0, "service.example");
              this.serverConnection.sendInvite(mobileNumber, displayName);
              break;
            case 30:
              showWaitPanel("Registration", 0, "Registering User...");
              this.serverConnection.sendRegistration(username, password, mobileNumber, FormScreen.resources.getString((short) 2), code);
              break;
            case 34:
              this.activeMenu = null;
              // The search term is remembered so page requests continue the same search.
              this.roomSearchText = roomName;
              showWaitPanel("Search Room", 0, "Please wait...");
              this.serverConnection.sendRoomListRequest(roomName, -1, null);
              break;
            case 40:
              showWaitPanel("Resend Code", 0, "service.example");
              this.serverConnection.sendRequest((short) 205, mobileNumber);
              break;
            }
          } else {
            setScreenState(21);
          }
        }
        else
        {
          // The Register item opens registration by requesting it from the server.
          showWaitPanel("Registration", 0, "");
          this.serverConnection.sendLogin();
        }
      }
      repaint();
      return;
    case 8:
      // Allow reads the panel's check boxes: unticking "Add to Contact List" clears the add flag,
      // and unticking "Share Mobile" clears sharing.
      if (this.contactPanel.getItemLabel(this.contactPanel.getFocusIndex()).equals("Allow")) {
        activationPending = true;
        shareMobile = true;
        for (int i = 0; i < this.contactPanel.getItemCount(); i++) {
          if (this.contactPanel.getItemType(i) == 6) {
            if (this.contactPanel.getItemValue(i).equals("Add to Contact List")) {
              if (!this.contactPanel.isItemChecked(i)) {
                activationPending = false;
              }
            } else if (this.contactPanel.getItemValue(i).equals("Share Mobile") && !this.contactPanel.isItemChecked(i)) {
              shareMobile = false;
            }
          }
        }

        // With several groups the user picks one and Finish sends the accept; otherwise the only
        // group is used.
        if (showAddToGroupMenu("Add to Group", getScreenState()) > 1) {
          setScreenState(8);
          this.display.setCurrent(this);
          repaint();
          return;
        }
        showWaitPanel("Accept Contact", 0, "service.example");
        synchronized (this.contactRequests) {
          // The first request is read under the queue's lock, so the name sent matches the panel
          // shown.
          pendingRequest = (String[])this.contactRequests.firstElement();
          this.serverConnection.sendContactRequest(pendingRequest[0], activationPending, shareMobile, this.groupMenu.getItemKind(0));
        }
        return;
      }
      if (this.contactPanel.getItemLabel(this.contactPanel.getFocusIndex()).equals("Reject")) {
        showWaitPanel("Contact Request", 0, "service.example");
        synchronized (this.contactRequests) {
          String[] request = (String[])this.contactRequests.firstElement();
          this.serverConnection.sendRequest((short) 414, request[0]);
        }
        return;
      }
      if (this.contactPanel.getItemLabel(this.contactPanel.getFocusIndex()).equals("View User")) {
        synchronized (this.contactRequests) {
          startLoading(((String[])this.contactRequests.firstElement())[1], null, 48);
        }
        repaint();
        return;
      }
      if (this.contactPanel.getItemLabel(this.contactPanel.getFocusIndex()).equals("Skip")) {
        // Skip drops only the first request; paint shows the next one on the list screen.
        synchronized (this.contactRequests) {
          this.contactRequests.removeElementAt(0);
        }
        screenMode = 10;
        setScreenState(0);
        repaint();
        return;
      }
      if (this.contactPanel.getItemLabel(this.contactPanel.getFocusIndex()).equals("Skip All")) {
        synchronized (this.contactRequests) {
          this.contactRequests.removeAllElements();
        }
        screenMode = 10;
        setScreenState(0);
        repaint();
        return;
      }
      break;
    case 42:
      if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Manual")) {
        screenMode = 13;
        repaint();
        return;
      }
      if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("HTTP")) {
        // Only the HTTP choice is saved as setting 10; other choices switch state without saving.
        Main.state = Main.STATE_LOCAL;
        saveSetting(10, Main.state);
      }
      else {
        Main.state = Main.STATE_ONLINE;
      }
      showWaitPanel("Connection", 0, "LG KONEK...");
      this.serverConnection.sendEmptyRequest((short) 2);
      return;
    case 43:
      if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Login")) {
        screenMode = 15;
      } else if (this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()).equals("Registration")) {
        screenMode = 30;
        showWaitPanel("Registration", 0, "");
        this.serverConnection.sendLogin();
      }
      repaint();
      return;
    case 44:
    case 46:
    case 48:
      // Page activation returns an action code: "2" posts a photo link into the conversation, "0"
      // and "1" load a URL with an optional parameter, "4" hands the URL to the platform and
      // exits, and other codes open the upload menu.
      if ((pageParams = this.loadingPanel.activateSelected()) != null) {
        if (pageParams[0].equals("2")) {
          synchronized (this.contactView) {
            currentChat = this.contactView.getEntry(this.contactView.getSelected());
            currentChat.addMessage(0, PacketDispatcher.credentials[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
            if (currentChat.getContactId() != -1) {
              this.serverConnection.sendChatMessage((short) currentChat.getImType(), currentChat.getContactName(), currentChat.getContactId(), pageParams[1], null, (short) 5);
            }
            else if (currentChat.getRoomId() != null) {
              this.serverConnection.sendMediaMessage((short) currentChat.getImType(), currentChat.getRoomId(), pageParams[1], currentChat.getKind(), null, (short) 5);
            }
            else if ((currentChat.getContactId() == -1) && (currentChat.getRoomId() == null))
            {
              this.serverConnection.sendChatMessage((short) currentChat.getImType(), currentChat.getContactName(), currentChat.getContactId(), pageParams[1], null, (short) 5);
            }
          }

          screenMode = 6;
        } else if ((!pageParams[0].equals("0")) && (!pageParams[0].equals("1"))) {
          if (pageParams[0].equals("4")) {
            try {
              this.mainMidlet.platformRequest(pageParams[1]);
              this.mainMidlet.exit();
            }
            catch (Exception e) {
              showAlert("Unable to invoke native browser: " + e.getMessage(), pendingAction, "Error", 0, screenMode, 21);
            }
          }
          else
          {
            this.activeMenu = new MenuList(this, 28, "Upload Photos", getScreenState());
            pendingAction = 26;
            this.activeMenu.addItem(-1, "From Camera", Utils.supportsVideoCapture() ? (byte)1 : (byte)2, null, -1);
            this.activeMenu.addItem(-1, "From Storage", Utils.supportsFileConnection() ? (byte)1 : (byte)2, null, -1);

            setScreenState(28);
          }
        } else {
          startLoading(pageParams[1], pageParams[2], 48);
        }
      }
      repaint();
      return;
    case 45:
    case 47:
      // In browsing mode, Continue confirms the highlighted file instead of sending.
      if ((screenMode == 47) && (this.imagePicker.mode == 0)) {
        this.imagePicker.confirm();
        return;
      }
      // Pending action -1 sends the captured or picked image into the current conversation, with
      // the same routing as text messages.
      if (pendingAction == -1)
      {
        synchronized (this.contactView) {
          currentChat = this.contactView.getEntry(this.contactView.getSelected());
          currentChat.addMessage(0, PacketDispatcher.credentials[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
          if (currentChat.getContactId() != -1) {
            this.serverConnection.sendChatMessage((short) currentChat.getImType(), currentChat.getContactName(), currentChat.getContactId(), "Sending Photo in progress...", screenMode == 45 ? this.photoCapture.imageData : this.imagePicker.imageData, (short) 2);
          }
          else if (currentChat.getRoomId() != null) {
            this.serverConnection.sendMediaMessage((short) currentChat.getImType(), currentChat.getRoomId(), null, currentChat.getKind(), screenMode == 45 ? this.photoCapture.imageData : this.imagePicker.imageData, (short) 2);
          }
          else if ((currentChat.getContactId() == -1) && (currentChat.getRoomId() == null))
          {
            this.serverConnection.sendChatMessage((short) currentChat.getImType(), currentChat.getContactName(), currentChat.getContactId(), "Sending Photo in progress...", screenMode == 45 ? this.photoCapture.imageData : this.imagePicker.imageData, (short) 2);
          }
        }

        screenMode = 6;
      } else if (pendingAction == 26) {
        short mediaFormat = 1;
        if (this.loadingPanel != null) {
          String[] params;
          if ((params = this.loadingPanel.activateSelected()) == null) return;
          // An upload from a page takes its format from the page's activation code, sending 3 as
          // 1.
          if ((mediaFormat = Short.parseShort(params[0])) == 3)
            mediaFormat = 1;
        }
        showWaitPanel("Upload Photos", 0, "service.example");
        this.serverConnection.sendBinary((short) 1, screenMode == 45 ? this.photoCapture.imageData : this.imagePicker.imageData, mediaFormat);

        // After an upload the page is shown again and the destination resets to the conversation.
        screenMode = 48;
        pendingAction = -1;
      }
      repaint();
      return;
    case 49:
      // The welcome screen continues to the connection choice form.
      this.currentPanel = new FormScreen("mig33", 42, null);
      screenMode = 42;
      repaint();
      return;
    default:
      return;
    }
  }

  /**
   * Opens a fresh text box with Continue and Back only and makes Continue the FIRE action. The
   * static pendingAction is set from the argument of the same name, so the next Continue knows
   * which step it completes.
   */
  public final void showTextInput(String title, String value, int maxSize, int constraints, int pendingAction)
  {
    this.inputBox = new TextBox(title, value, maxSize, constraints);
    this.inputBox.setCommandListener(this);
    this.inputBox.removeCommand(this.editCommand);
    this.inputBox.removeCommand(this.finishCommand);
    this.inputBox.removeCommand(this.sendCommand);
    this.inputBox.removeCommand(this.emoticonCommand);
    this.inputBox.removeCommand(this.usernameCommand);
    this.inputBox.addCommand(this.continueCommand);
    this.inputBox.addCommand(this.backCommand);
    ChatCanvas.pendingAction = pendingAction;
    this.display.setCurrent(this.inputBox);
    this.defaultCommand = this.continueCommand;
  }

  /**
   * Maps game keys to scrolling and focus moves on the current screen, FIRE to the screen's main
   * command, and the number keys 1, 3, 7 and 9 to jumps and paging.
   */
  public final void handleKey(int keyCode)
  {
    switch (getGameAction(keyCode)) {
    case Canvas.UP:
      // With an overlay open, Up scrolls that menu.
      if (this.screenState > 0) {
        getActiveMenu().scrollUp();
        repaint();
        return;
      }
      switch (screenMode) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        this.contactPanel.scrollUp();
        repaint();
        return;
      case 6:
        // A conversation repaints only the area below the top strip when it can scroll.
        if (this.contactView.getEntry(this.contactView.getSelected()).canScrollUp()) {
          repaint(0, topBarHeight, screenWidth, screenHeight - topBarHeight);
          return;
        }
        break;
      case 7:
        if (this.iconGrid.movePrevRow()) {
          repaint();
          return;
        }
        break;
      case 10:
        this.contactList.scrollUp();
        repaint(0, topBarHeight, screenWidth, screenHeight - topBarHeight);
        return;
      case 44:
      case 48:
        if (pageLoadState > 1) {
          this.loadingPanel.focusPrevious();
          repaint();
          return;
        }
        break;
      case 47:
        this.imagePicker.moveUp();
        return;
      default:
        // Any other screen moves focus on the request panel (mode 8) or the current form.
        if (screenMode == 8) this.contactPanel.focusPreviousItem(); else
          this.currentPanel.focusPreviousItem();
        repaint();
        return;
      }
      break;
    case Canvas.LEFT:
      // Left and Right switch between conversations on the list and chat screens.
      if ((this.screenState == 0) && ((screenMode == 10) || (screenMode == 6)))
      {
        this.contactView.moveSelection(1);
        return;
      }
      // Left closes the recent-numbers list.
      if (this.screenState == 41) {
        this.screenState = 0;
        repaint();
        return;
      }
      if ((screenMode != 48) && (screenMode != 44)) {
        if (screenMode == 47) {
          if (this.imagePicker.scrollLeft()) {
            repaint();
            return;
          }
          break;
        }
        if ((screenMode == 7) && (this.iconGrid.movePrev())) {
          repaint();
          return;
        }
        break;
      }
      if ((pageLoadState > 1) && (this.loadingPanel.moveLeft())) {
        repaint();
        return;
      }
      break;
    case Canvas.RIGHT:
      if ((this.screenState == 0) && ((screenMode == 10) || (screenMode == 6)))
      {
        this.contactView.moveSelection(2);
        return;
      }
      if ((screenMode != 48) && (screenMode != 44)) {
        if (screenMode == 47) {
          if (this.imagePicker.scrollRight()) {
            repaint();
            return;
          }
          break;
        }
        if (screenMode == 7) {
          if (this.iconGrid.moveNext()) {
            repaint();
            return;
          }
          break;
        }
        // Right on a Make Call number field lists the recent numbers saved for that label, or
        // shows an alert when none exist.
        if ((screenMode == 17) && (this.screenState == 0) && (this.currentPanel.getItemType(this.currentPanel.getFocusIndex()) == 3))
        {
          Vector vector;
          if ((vector = loadList(this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()), this.currentPanel.getItemLabel(this.currentPanel.getFocusIndex()) == "Destination Number" ? recentDestinations : recentOrigins)).size() > 0) {
            this.activeMenu = new MenuList(this, 41, "Recent Numbers", 0);
            this.screenState = 41;
            for (int index = 0; index < vector.size(); index++)
              this.activeMenu.addItem(-1, vector.elementAt(index).toString(), (byte)1, null, -1);
          }
          else {
            showAlert("You have no recently used numbers.", 43, "Recent Numbers", 0, screenMode, 20);
          }
          repaint();
          return;
        }
        break;
      }
      if ((pageLoadState > 1) && (this.loadingPanel.moveRight())) {
        repaint();
        return;
      }
      break;
    case Canvas.DOWN:
      // With an overlay open, Down scrolls that menu.
      if (this.screenState > 0) {
        getActiveMenu().scrollDown();
        return;
      }
      switch (screenMode) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
        this.contactPanel.scrollDown();
        repaint();
        return;
      case 6:
        if (this.contactView.getEntry(this.contactView.getSelected()).canScrollDown()) {
          repaint(0, topBarHeight, screenWidth, screenHeight - topBarHeight);
          return;
        }
        break;
      case 7:
        if (this.iconGrid.moveNextRow()) {
          repaint();
          return;
        }
        break;
      case 10:
        this.contactList.scrollDown();
        repaint(0, topBarHeight, screenWidth, screenHeight - topBarHeight);
        return;
      case 44:
      case 48:
        if (pageLoadState > 1) {
          this.loadingPanel.focusNext();
          return;
        }
        break;
      case 47:
        this.imagePicker.moveDown();
        return;
      default:
        if (screenMode == 8) this.contactPanel.focusNextItem(); else
          this.currentPanel.focusNextItem();
        repaint();
        return;
      }
      break;
    case Canvas.FIRE:
      // Fire on a contact entry opens its menu and picks the first item
      if ((screenMode == 10) && (this.screenState == 0)) {
        Contact contact = ContactList.getContact(ContactList.getSelectedIndex());
        if (contact.kind == 3) {
          this.screenState = 10;
          this.chatRoomsMenu.resetScroll();
        } else if (contact.kind == 4) {
          this.screenState = 39;
          this.mailMenu.resetScroll();
        } else if (contact.kind == 1) {
          this.screenState = 1;
          // Chat stays available unless the contact has an IM address and presence 99.
          boolean hasImId = (contact.username != null) || (contact.msn != null) || (contact.yahoo != null) || (contact.aim != null) || (contact.gtalk != null);
          boolean chatEnabled = !(hasImId && (contact.presence == 99));
          String label;
          byte state;
          if (mailUrl != null) {
            if (chatEnabled) {
              label = "Chat";
              state = 1;
            } else if (contact.username != null) {
              label = "Send Mail";
              state = 1;
            } else {
              label = "Chat";
              state = 2;
            }
          } else {
            label = "Chat";
            state = chatEnabled ? (byte)1 : (byte)2;
          }
          this.mainMenu.replaceItem(0, -1, label, state, null, -1, null);
          this.mainMenu.resetScroll();
        } else if (contact.kind == 0) {
          this.screenState = 2;
          this.collapseMenu.resetScroll();
        }
        commandAction(this.menuCommand, this);
        commandAction(this.selectCommand, this);
        return;
      }
      // Outside pages, FIRE runs the screen's main command.
      if ((screenMode != 48) && (screenMode != 44) && (screenMode != 46)) {
        if (this.defaultCommand != null) {
          commandAction(this.defaultCommand, this);
          return;
        }
        break;
      }
      // On pages, FIRE follows a locked link, runs an overlay's main command, or opens the page
      // menu and runs Select on it.
      if (menuLocked) {
        commandAction(this.selectCommand, this);
        return;
      }
      if ((this.defaultCommand != null) && (this.screenState != 0)) {
        commandAction(this.defaultCommand, this);
        return;
      }
      commandAction(this.menuCommand, this);
      commandAction(this.selectCommand, this);
      return;
    default:
      // On the contact list, 3 and 9 page up and down, and 1 and 7 jump to the first and last
      // entry; the emoticon grid and pages use 9 and 3 for paging.
      if (this.screenState == 0) {
        if (screenMode == 10) {
          if (keyCode == 51) {
            this.contactList.pageUp();
            return;
          }
          if (keyCode == 57) {
            this.contactList.pageDown();
            return;
          }
          if (keyCode == 49) {
            this.contactList.jumpFirst();
            return;
          }
          if (keyCode == 55) {
            this.contactList.jumpLast();
            return;
          }
          break;
        }
        if ((screenMode != 48) && (screenMode != 46) && (screenMode != 44)) {
          if (screenMode == 7) {
            if (keyCode == 57) {
              if (this.iconGrid.nextPage()) {
                repaint();
                return;
              }
              break;
            }
            if ((keyCode == 51) && (this.iconGrid.prevPage())) {
              repaint();
            }
          }
          break;
        }
        if (keyCode == 57) {
          this.loadingPanel.pageDown();
          return;
        }
        if (keyCode == 51) {
          this.loadingPanel.pageUp();
          return;
        }
      }
      break;
    }
  }

  /**
   * Maps screenState to the menu it shows: dedicated menus for 1, 2, 3, 8, 10, 20, 21, 22, 23 and
   * 39, null for 0, and activeMenu for every other state.
   */
  private MenuList getActiveMenu()
  {
    switch (this.screenState) {
    case 0:
      return null;
    case 1:
      return this.mainMenu;
    case 2:
      return this.collapseMenu;
    case 3:
      return this.settingsMenu;
    case 8:
      return this.groupMenu;
    case 10:
      return this.chatRoomsMenu;
    case 20:
      return this.announcementMenu;
    case 21:
      return this.errorMenu;
    case 22:
      return this.confirmMenu;
    case 23:
      return this.waitMenu;
    case 39:
      return this.mailMenu;
    }
    return this.activeMenu;
  }

  /**
   * Draws a black triangle pointing up, 4 rows from 2 to 8 pixels wide, with its tip at (x, y);
   * the previous colour is restored.
   */
  public static void drawUpArrow(Graphics g, int x, int y)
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
   * Same triangle pointing down, with the tip at (x, y−1) and rows widening upward.
   */
  public static void drawDownArrow(Graphics g, int x, int y) {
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
   * Vertical triangle pointing left: columns grow from 2 to 8 pixels tall, moving right from x.
   */
  public static void drawLeftArrow(Graphics g, int x, int y) {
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
   * Triangle pointing right, with the tip at x−1 and columns growing leftward.
   */
  public static void drawRightArrow(Graphics g, int x, int y) {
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
   * Adds a received file offer; paint shows the newest one.
   */
  public final void queueMessage(Packet message) {
    synchronized (this) {
      this.pendingPackets.addElement(message);
    }
  }

  /**
   * Removes the newest offer, the one Ok and No act on.
   */
  private void removeLastMessage() {
    synchronized (this) {
      this.pendingPackets.removeElementAt(this.pendingPackets.size() - 1);
    }
  }

  /**
   * Returns the newest offer, or null when none is waiting.
   */
  private Packet peekLastMessage() {
    synchronized (this.pendingPackets) {
      if (this.pendingPackets.size() > 0) {
        return (Packet)this.pendingPackets.elementAt(this.pendingPackets.size() - 1);
      }
      return null;
    }
  }

  /**
   * Worker loop. After the splash it performs whichever task its flags request, one per pass:
   * calibration step, cache clearing or busy blink. When nothing is requested it sleeps up to 30 s
   * until notified.
   */
  public final void run() {
    for (; ; ) {
      if (splashShowing) {
        synchronized (this) {
          try {
            // Waits up to 10 s, or until the first splash paint calls notify, before building the
            // client.
            wait(10000L);
          }
          catch (Exception localException1)
          {
          }
        }

        this.contactList = new ContactList(this);
        this.contactView = new BuddyList(this, this.contactList);

        // Command type 4 is OK and type 2 is BACK, all at priority 1.
        this.sendCommand = new Command("Send", 4, 1);
        this.menuCommand = new Command("Menu", 4, 1);
        this.selectCommand = new Command("Select", 4, 1);
        this.editCommand = new Command("Edit", 4, 1);
        this.continueCommand = new Command("Continue", 4, 1);
        this.pageBackCommand = new Command("Back", 2, 1);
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
        this.emoticonCommand = new Command("Insert Emoticon", 4, 1);
        this.usernameCommand = new Command("Insert Username", 4, 1);

        setCommandListener(this);
        buildMenus();

        this.cameraForm.addCommand(this.captureCommand);
        this.cameraForm.addCommand(this.closeCommand);
        this.cameraForm.setCommandListener(this);

        // The dispatcher is created after the lists and menus it updates, and started at once.
        this.serverConnection = new PacketDispatcher(this, this.mainMidlet, this.contactList, this.contactView);
        this.serverConnection.start();

        emoticons = loadSetting(11);

        // Saved credentials lead straight to the login form; otherwise the first-run welcome panel
        // (mode 49) is shown.
        if (PacketDispatcher.loadCredentials()) {
          this.currentPanel = new FormScreen("mig33", 15, null);
          this.currentPanel.updateCredentials(PacketDispatcher.credentials[0], loadSetting(1) == 0 ? null : PacketDispatcher.credentials[1]);
          screenMode = 15;
        } else {
          this.contactPanel = new FormScreen("mig33", 49, null);
          screenMode = 49;
        }
        this.iconGrid = new IconGrid(this);
        // Cleared after setup, so paint keeps drawing the splash until everything exists, and the
        // loop never runs this branch again.
        splashShowing = false;

        repaint();
        continue;
      }

      if (calibrating) {
        // One resolution per pass: snapshot, then advance and update the progress text. After step
        // 8 the device is marked calibrated and the results menu is shown.
        if (calibrationStep <= 8) {
          captureCameraSnapshot(calibrationStep);
          calibrationStep += 1;
          this.activeMenu.setText("SABAR...." + calibrationStep * 10 + "%");
        }
        else {
          calibrating = false;
          saveSetting(9, 1);
          showCameraSettings();
        }

        repaint();
        continue;
      }
      // Cache clearing runs here, off the UI thread, then returns to the settings menu (state 3).
      if (clearCachePending) {
        IconGrid.clearCache();
        clearCachePending = false;
        this.waitMenu.stop();
        this.screenState = 3;

        repaint();
        continue;
      }
      // While busy, the top strip blinks every 750 ms, without waiting on the monitor.
      if (repaintPending) {
        this.cursorVisible = (!this.cursorVisible);
        repaint(0, 0, screenWidth, topBarHeight);

        try { Thread.sleep(750L); } catch (Exception localException2) {
        }
        continue;
      }
      // Idle: sleeps until notify from acquireBusy, the calibration start or a splash paint, or
      // for 30 s at most.
      synchronized (this) {
        try {
          wait(30000L);
        }
        catch (Exception localException3)
        {
        }
      }
    }
  }
}
