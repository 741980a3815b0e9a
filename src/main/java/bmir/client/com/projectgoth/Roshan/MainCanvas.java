/*
 * Drives the whole phone client UI from one Canvas. paint() draws the screen chosen by
 * currentScreen, lays the popup chosen by activePopup over it and rebuilds the soft keys to match;
 * commandAction() and onKeyPressed() change those two ids and send requests through the connection
 * thread. Multi-step flows keep their progress in pendingMode, which tells the Continue and Back
 * handlers what the open text box or dialog belongs to. A second thread in run() finishes start-up
 * behind a splash screen, runs the camera size test and cache clearing, and blinks the title bar
 * while beginBusy() calls are outstanding. Settings, camera test results, recent numbers and
 * recent rooms live in small record stores, read and written by static helpers that share one
 * RecordStore field.
 */
package bmir.client.com.projectgoth.Roshan;

import platform.AlertHelper;
import platform.BaseCanvas;
import platform.RecordStoreHelper;

import bmir.ui.AccountField;
import bmir.ui.ChatSession;
import bmir.ui.ContactList;
import bmir.ui.ContactList2;
import bmir.ui.EmoticonPicker;
import bmir.ui.FileBrowser;
import bmir.ui.FormScreen;
import bmir.ui.HtmlPageView;
import bmir.ui.ItemData;
import bmir.ui.MenuList;
import bmir.ui.Packet;
import bmir.ui.PhotoCapture;
import bmir.ui.Record;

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

// The app's main screen. It owns the popup menus, dialogs and form screens
// and dispatches all commands and key presses.
public final class MainCanvas extends BaseCanvas
        implements Runnable, CommandListener {
    /**
     * Screen metrics measured once in the constructor; contentHeight is the height left under the
     * title bar, so a 320-pixel screen with a 16-pixel title bar gives 304.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int titleBarHeight;
    public static int contentHeight;

    /**
     * Incoming contact requests as String arrays: element 0 is the requester's user name, sent
     * back on accept or reject, and element 1 is a page address opened by View User. paint() turns
     * the first one into the Contact Request form whenever the list or a chat is showing; Skip and
     * Skip All are the handlers here that remove entries.
     */
    public Vector pendingRequests = new Vector();

    /**
     * Used to hand phone and browser requests to the platform and to exit the application.
     */
    private Main midlet;
    /**
     * Open chat sessions; getSelectedIndex() of -1 means no session is selected and the contact
     * list is shown, which many handlers use to decide whether to return to screen 10 or 6.
     */
    public ContactList chatList = null;
    public ContactList2 contactList = null;
    /**
     * Created when From Camera is chosen, and closed and cleared again when the camera screen (45)
     * is closed.
     */
    private PhotoCapture cameraCapture = null;
    /**
     * Connection thread created and started by run() after the splash; every server request in
     * this class goes through it, so no handler may send before start-up has finished.
     */
    private ProtocolThread serverConnection = null;
    /**
     * The HTML page view; non-null while a page is open, and the camera and file screens return to
     * screen 48 instead of the list while it is still set.
     */
    private HtmlPageView loadingScreen = null;
    /**
     * File picker for sending photos from storage; mode 0 means it is still browsing files rather
     * than holding a chosen image.
     */
    private FileBrowser fileSender = null;
    /**
     * Form shown while the camera is live; run() gives it the Capture and Close commands and makes
     * this class its listener.
     */
    public Form cameraForm = new Form("Camera");
    /**
     * 1 when emoticons are drawn, 0 when not; loaded from setting 11 at start-up and toggled from
     * the settings menu.
     */
    public static int emoticonsOn = 1;
    /**
     * Form of the current form screen; paint() builds a new one whenever it is null or its
     * screenId differs from currentScreen, so setting it to null forces a fresh, empty form on the
     * next paint.
     */
    public FormScreen formScreen = null;
    /**
     * Second form slot for the screens drawn over the normal flow (1, 8, 12, 18, 35, 36 and 49),
     * so the underlying formScreen survives; Close on screen 18 returns to formScreen.screenId for
     * that reason.
     */
    public FormScreen popupForm = null;
    /**
     * Emoticon picker drawn on screen 7; its lastCode field also serves as the send-once guard of
     * sendChatText().
     */
    private EmoticonPicker inputScreen = null;
    /**
     * Group entry chosen for Rename Group or Delete Group; its height field is what is sent as the
     * group id.
     */
    public ItemData groupContact;
    /**
     * Contact entry chosen from the list menu; its index field is sent as the contact id and its
     * kind as the presence.
     */
    public ItemData selectedContact;
    /**
     * Room packets for the Chat Rooms popup: field 1 is the room name, and fields 4 and 3 are
     * shown after it as "(4/3)".
     */
    public Vector chatRooms = new Vector();
    /**
     * Received file packets; paint() offers the newest one in the File Received popup, and Ok or
     * No removes it again.
     */
    private Vector pendingPackets = new Vector();
    /**
     * In-memory copies of the recently used destination and origin numbers, written to the record
     * stores of the same names by saveList() and read back by loadList().
     */
    private static Vector recentDestinations = new Vector();
    private static Vector recentOrigins = new Vector();
    /**
     * Number of beginBusy() calls not yet matched by endBusy(); guarded by this object's lock.
     */
    public int busyCount = 0;
    /**
     * Images expected and received for the current page; loading phase 2 ends only once uploadDone
     * is greater than uploadTotal.
     */
    public static int uploadTotal = 0;
    public static int uploadDone = 0;
    /**
     * While true, run() flips cursorVisible and repaints the title bar every 750 ms.
     */
    public static boolean needsRedraw = false;
    /**
     * True until run() has built the lists, commands and menus; paint() draws only the splash
     * while it holds.
     */
    private static boolean showingSplash = true;
    /**
     * When set, run() tests one camera size per loop pass.
     */
    private static boolean cameraCapturing = false;
    /**
     * Set by Clear Cache; run() does the clearing on its own thread and then resets it.
     */
    private static boolean clearCacheRequested = false;
    /**
     * Next camera size to test, 1 to 8; 9 or more means the test is over.
     */
    private static int cameraTestStep = 1;
    /**
     * IM account the current flow is about: 85, 86, 87 or 88. startConnect() also uses it as a
     * lower bound, skipping accounts with a smaller number.
     */
    public int accountType = 1;
    /**
     * Prefilled into the Origin Number field of the Make Call form.
     */
    public static String callerNumber;
    /**
     * Gates Make Call and Send SMS, and while false the login sequence stops at the activation
     * screen (41).
     */
    public static boolean accountActivated;
    /**
     * Whether each IM is available; the Chat action offers an IM only when its flag is set.
     */
    public static boolean msnEnabled = false;
    public static boolean yahooEnabled = false;
    public static boolean aimEnabled = false;
    public static boolean gtalkEnabled = false;
    /**
     * Whether each IM is signed in; these also give the first-read defaults of the matching enable
     * settings and decide whether Remove IM is enabled.
     */
    public static boolean msnSignedIn = false;
    public static boolean yahooSignedIn = false;
    public static boolean aimSignedIn = false;
    public static boolean gtalkSignedIn = false;
    /**
     * Sent with every IM sign-in request; updated from the form checkbox labelled Show offline
     * contacts.
     */
    public static boolean showOfflineContacts = false;
    /**
     * Page of the room list; buildChatRooms() resets it to 1 and the next and previous page items
     * move it by one.
     */
    public static int chatRoomPage = 1;
    /**
     * Phone model text checked in captureSnapshot(); it must be set before a camera test runs,
     * because indexOf is called on it.
     */
    public static String deviceModel = null;
    /**
     * When 1, captureSnapshot() forces a fixed viewfinder size before starting the camera.
     */
    public static int cameraResize = 0;
    /**
     * Announcement from the server: with type 1 the text is shown in a popup, with any other type
     * the page at announcementUrl is opened.
     */
    public static String announcementText = null;
    public static byte announcementType = 1;
    /**
     * One-shot message for paint(): with type 1 infoMessage is shown as text, with any other type
     * it is opened as a page address; paint() clears it after use.
     */
    public static String infoMessage = null;
    public static byte infoType = 1;
    public static String pendingNotice = null;
    /**
     * Search text kept so the next and previous page requests repeat the same room search; null
     * lists all rooms.
     */
    private String roomFilter;
    /**
     * Progress of IM sign-in: 0 while the login sequence asks for IM details, 1 while
     * startConnect() signs in one IM after another, 2 when working from the IM menu, 3 while an IM
     * is removed, 4 when done. The Back handlers branch on it.
     */
    public int connectStage = 0;
    /**
     * On page screens, swaps the soft keys to Select and Back and makes Fire and Select act on the
     * page instead of opening the page menu.
     */
    public static boolean cancelRequested = false;
    /**
     * Last value returned by the page view's paint(); when true the page menu gets a Continue
     * item.
     */
    private static boolean canContinueLoad = false;
    /**
     * Page loading state: openPage() sets 0, and paint() moves 1 (text received) on to 2 (waiting
     * for images) or 3 (done). Page scrolling keys act only above 1.
     */
    public static int loadingPhase = 0;
    /**
     * Extra menu entries as Record objects; buildRoomUserMenu() inserts roomOwnerItems into a
     * room's menu and the IM-specific lists into one-to-one chat menus, and buildChatRooms()
     * inserts customRoomItems.
     */
    public static Vector roomOwnerItems = new Vector();
    public static Vector customRoomItems = new Vector();
    public static Vector msnRoomItems = new Vector();
    public static Vector yahooRoomItems = new Vector();
    public static Vector gtalkRoomItems = new Vector();
    public static Vector aimRoomItems = new Vector();
    public static Vector otherRoomItems = new Vector();
    public static Vector unusedRoomItems = new Vector();
    /**
     * Pixel arrays keyed by Integer index: 0 to 41 are 12x12 emoticons cut on first use, 42 is the
     * splash image.
     */
    private static Hashtable imageCache = new Hashtable();
    /**
     * Flipped by run() while busy so the title bar can blink.
     */
    public boolean cursorVisible = false;
    private Thread uiThread;
    // Id of the popup that is currently shown; 0 when none
    private int activePopup = 0;
    /**
     * Says what the open text box or dialog belongs to, so Continue and Back know the next step:
     * for example 1 is the SMS text, 2 the SMS number, 7 a chat message, 14 an announcement, -1 a
     * photo for the open chat and 26 a photo upload for a page.
     */
    public static int pendingMode = 0;
    /**
     * Text box shown or last shown; openTextInput() and the Write command each build a new one.
     */
    private TextBox inputBox;
    /**
     * Switches the phone display between this canvas, the text box and the camera form.
     */
    public AlertHelper display;
    /**
     * Scratch value passed between the steps of a flow: the SMS text before the number is asked,
     * the mobile number before the display name, a user name to add, or the message text before a
     * user name is appended.
     */
    public static String phoneNumber = "";
    /**
     * Sent with the call-back offer confirmed through pendingMode 29.
     */
    public static String callbackNumber = "";
    /**
     * Flag whose meaning depends on the flow: it marks an activation prompt raised from a menu,
     * the share-mobile choice when adding a contact, and the add-to-list choice when accepting a
     * request.
     */
    private static boolean mustActivate = false;
    /**
     * Share Mobile choice when accepting a contact request; sent with the acceptance.
     */
    private static boolean allowShareMobile = false;
    /**
     * Id of the screen shown; paint(), the command handlers and the key handler all switch on it.
     */
    public static int currentScreen;
    /**
     * Packet 906 collecting IM login fields, two text fields and a flag for each IM (ids 15 to
     * 26); when null, Add/Edit IM first requests it with 905.
     */
    public Packet accountInfo = null;
    /**
     * Set once the Connection Type item is chosen; it picks the title of form 42.
     */
    public static boolean connectionTypeChosen = false;
    /**
     * Page addresses received from the server; while one is null, the menu item that needs it
     * requests it with sendProfileField() instead of opening a page.
     */
    public static String scrapbookUrl = null;
    public static String announcementUrl = null;
    public static String myAccountUrl = null;
    public static String communityUrl = null;
    public static String myProfileUrl = null;
    public static String photoUrl = null;
    public static String mailUrl = null;
    public static int loginAttempts = 0;
    /**
     * Decides whether Make Call sends the stored call-through setting (15) and which help topic
     * the call form asks for.
     */
    public static boolean callThroughEnabled = false;
    /**
     * Scratch for loadEmoticon(); the sheet image is dropped again as soon as one tile has been
     * copied out.
     */
    private static Image tmpImage = null;
    private static int[] tmpPixels;
    /**
     * Shared by every record store helper below: each resets it to null, opens its own store into
     * it and closes it in a finally block before returning.
     */
    private static RecordStore store = null;
    /**
     * Text box contents being extended by an inserted emoticon.
     */
    private static String chatInput = null;
    /**
     * Colour saved and restored by the arrow drawing helpers.
     */
    private static int savedColor = 0;
    /**
     * Size of the splash image, set by loadBackground() and used by paint() to centre it.
     */
    public static int emoticonWidth = 0;
    public static int emoticonHeight = 0;
    /**
     * Scratch reference to a chat session; handlers set it from chatList and most clear it again
     * after use.
     */
    private static ChatSession selectedSession = null;
    private static ItemData tempContact = null;
    /**
     * Result of activating a page element: element 0 is the action code, element 1 its value and
     * element 2 a title.
     */
    private static String[] sendResult = null;
    private static String[] acceptedRequest = null;
    private static RecordEnumeration recordEnumerator = null;
    /**
     * Scratch values filled by the form validation loop in commandAction(); all are reset before
     * each pass, so nothing from an earlier form is sent.
     */
    private static boolean formValid = true;
    private static boolean shareMobileFlag = false;
    private static String usernameValue = null;
    private static String passwordValue = null;
    private static String mobileValue = null;
    private static String destinationValue = null;
    private static String originValue = null;
    private static String roomNameValue = null;
    private static String mig33Username = null;
    private static String displayNameValue = null;
    private static String msnUsername = null;
    private static String aimUsername = null;
    private static String yahooId = null;
    private static String gtalkUsername = null;
    private static String serverValue = null;
    private static String portValue = null;
    /**
     * Label and value of the form item being checked, and whether that value is non-empty.
     */
    private static String currentFieldLabel = null;
    private static String currentFieldValue = null;
    private static boolean fieldHasValue = false;
    /**
     * Soft-key commands, created in run() after the splash; paint() removes them all and adds back
     * only those the current screen or popup needs.
     */
    private Command closeCommand;
    private Command menuCommand;
    private Command writeCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command backMsgCommand;
    private Command continueCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command finishCommand;
    private Command exitCommand;
    // Command run when the fire key is pressed
    private Command lastCommand;
    private Command unblockCommand;
    private Command captureCommand;
    private Command blankCommand;
    private Command okCommand;
    private Command noCommand;
    private Command insertCommand;
    private Command emoticonCommand;
    private Command insertUsernameCommand;
    /**
     * Fixed popup menus built by buildMenus(); getCurrentMenu() maps activePopup 1, 2, 3, 10 and
     * 39 to them.
     */
    public MenuList chatMenu;
    public MenuList groupMenu;
    public MenuList settingsMenu;
    /**
     * Group picker filled by showGroupPicker(); shown as popup 8.
     */
    private MenuList groupPickMenu;
    public MenuList roomMenu;
    public MenuList mailMenu;
    /**
     * Yes/no confirmation popup (id 22); what its Continue does is chosen by pendingMode.
     */
    public MenuList confirmDialog;
    /**
     * Popup for every id without a menu field of its own, such as the room list, presence, chat
     * type and camera menus.
     */
    public MenuList currentMenu;
    /**
     * Progress popup (id 23) created by showProgress().
     */
    public MenuList popupDialog = null;
    /**
     * Error popup (id 21) created by showDialog().
     */
    public MenuList errorDialog = null;
    /**
     * Info popup (id 20) created by showDialog().
     */
    private MenuList infoDialog = null;
    /**
     * Off-screen graphics on a 1x1 image, used only to measure fonts before any real paint
     * happens.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    public static final Font smallFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static Font boldFont = Font.getFont(
            Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    public static final Font largeFont;
    /**
     * Baseline height of the small font as returned by fontLineHeight(); the title bar is 4 pixels
     * taller.
     */
    public int baselineHeight = 0;
    /**
     * Line height of the small font, set in the constructor; 0 until then.
     */
    public static int lineHeight;
    /**
     * Emoticon size in pixels; 12 until the constructor reads setting 12, whose first-run default
     * is also 12.
     */
    public static int emoticonSize;
    /**
     * Ellipsis and its width in the plain and bold small fonts, measured once so truncation need
     * not measure it again.
     */
    public static String ellipsis;
    public static int ellipsisWidth;
    public static int boldEllipsisWidth;

    static {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        // largeFont is final, so it must be assigned exactly once, here.
        largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        lineHeight = 0;
        emoticonSize = 12;
        ellipsis = "...";
        // Measured after the fonts above exist, because static fields are initialised in
        // declaration order before this block runs.
        ellipsisWidth = smallFont.stringWidth(ellipsis);
        boldEllipsisWidth = boldFont.stringWidth(ellipsis);
    }

    public MainCanvas(Main midlet) {
        this.midlet = midlet;
        // Starts the UI thread before anything is measured; run() first waits up to 10 seconds or
        // until the first splash paint() calls notify(), and only then builds the lists, commands
        // and menus.
        uiThread = new Thread(this);
        uiThread.start();

        // Display helper for this MIDlet, used for every setCurrent() call in this class.
        display = AlertHelper.create(this.midlet);

        screenWidth = getWidth();
        screenHeight = getHeight();

        // Metrics come from the small proportional font, the same font as smallFont.
        measureGraphics.setFont(Font.getFont(
                Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Example: a baseline of 12 gives a 16-pixel title bar, and on a 320-pixel screen a
        // 304-pixel content area.
        baselineHeight = fontLineHeight(measureGraphics);
        titleBarHeight = baselineHeight + 4;
        contentHeight = screenHeight - titleBarHeight;

        // Fonts reporting a height of 5 or less use the baseline plus 3 instead, so a baseline of
        // 10 gives a line height of 13.
        if (measureGraphics.getFont().getHeight() > 5) {
            lineHeight = measureGraphics.getFont().getHeight();
        } else {
            lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }

        // Reads the stored emoticon size, writing the default 12 on first run.
        emoticonSize = getSetting(12);

        // Puts the splash image into the cache before the first paint() needs it.
        loadBackground();
    }

    // Returns the font's baseline position, or its height when the baseline is very small
    public static int fontLineHeight(Graphics canvasGraphics) {
        // Example: a baseline of 3 with a height of 14 returns 14, while a baseline of 11 returns
        // 11.
        if (canvasGraphics.getFont().getBaselinePosition() <= 4) {
            return canvasGraphics.getFont().getHeight();
        }

        return canvasGraphics.getFont().getBaselinePosition();
    }

    // Loads the splash image, from the record store if one was saved there, else from the jar,
    // and caches its pixels under index 42
    public static void loadBackground() {
        // Any failure is swallowed and leaves index 42 unset; paint() then draws the splash text
        // without an image.
        try {
            byte[] bytes;
            Image image;

            // A background stored with saveBackground() takes precedence over the image bundled in
            // the jar.
            if ((bytes = loadBackgroundBytes()) != null) {
                image = Image.createImage(bytes, 0, bytes.length);
            } else {
                image = RecordStoreHelper.loadImage("/k.png", 57, 2);
            }

            // The splash size is kept in the emoticon size fields, and paint() reads it from there
            // to centre the image.
            emoticonWidth = image.getWidth();
            emoticonHeight = image.getHeight();

            // Copies the whole image into an ARGB array so paint() can draw it with drawRGB and
            // alpha processing.
            int[] pixels = new int[emoticonWidth * emoticonHeight];
            image.getRGB(pixels, 0, emoticonWidth, 0, 0, emoticonWidth, emoticonHeight);

            // Index 42 is the one slot loadEmoticon() never cuts from the sheet, so the splash
            // lives there.
            imageCache.remove(new Integer(42));
            imageCache.put(new Integer(42), pixels);
        } catch (Exception e) {
        }
    }

    // Returns the pixels of the emoticon with this index, cutting it out of the emoticon sheet on first use
    public static int[] loadEmoticon(int imageIndex) {
        // Indexes outside 0 to 42 give null.
        if (imageIndex >= 0 && imageIndex <= 42) {
            // Index 42 is only ever filled by loadBackground(); for 0 to 41 a cache miss loads the
            // sheet and cuts one tile.
            if (imageIndex != 42 && imageCache.get(new Integer(imageIndex)) == null) {
                tmpImage = null;

                try {
                    tmpImage = RecordStoreHelper.loadImage("/j.png", 57, 2);
                } catch (Exception e) {
                }

                // Tiles are 12x12, 144 values, four to a column: column index/4, row index%4.
                // Example: index 9 is copied from x 24, y 12.
                tmpPixels = new int[144];
                tmpImage.getRGB(tmpPixels, 0, 12, imageIndex / 4 * 12,
                    imageIndex % 4 * 12, 12, 12);
                // Each tile keeps its own array, because tmpPixels is replaced by a new one on the
                // next miss.
                imageCache.put(new Integer(imageIndex), tmpPixels);
                tmpImage = null;
            }

            // Returns the cached array itself, so callers share one array per index.
            return (int[]) imageCache.get(new Integer(imageIndex));
        }

        return null;
    }

    // Counts a running task and wakes the UI thread so the title bar blinks
    public final void beginBusy() {
        // Only the first call while idle notifies; later calls just count, since run() is already
        // blinking.
        synchronized (this) {
            busyCount++;

            if (!needsRedraw) {
                needsRedraw = true;

                try {
                    notify();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Blinking stops only once every beginBusy() has been matched; a count that drops below zero
     * also stops it.
     */
    public final void endBusy() {
        synchronized (this) {
            busyCount--;

            if (busyCount <= 0) {
                needsRedraw = false;
            }
        }
    }

    /**
     * Forgets all outstanding tasks at once and stops the blinking.
     */
    public final void resetBusy() {
        synchronized (this) {
            busyCount = 0;
            needsRedraw = false;
        }
    }

    /**
     * Page bytes go to the open page view; with no page open they are dropped.
     */
    public final void onData(byte[] data, int offset, int length) {
        if (loadingScreen != null) {
            loadingScreen.appendData(data, offset, length);
        }
    }

    // Asks the phone to dial the number and exits when the request needs it
    public final void makeCall(String phoneNumber) {
        try {
            // platformRequest() returns true when the MIDlet must exit before the phone can handle
            // the request, so only then does it exit.
            if (!midlet.platformRequest("tel:" + phoneNumber)) {
                return;
            }

            midlet.exit();
        } catch (Exception e) {
            // On failure an error popup (21) is shown over the current screen, with pendingMode
            // left unchanged.
            showDialog("Unable to call-through: " + e.getMessage(), pendingMode,
                "Error", 0, currentScreen, 21);
        }
    }

    /**
     * 0 closes any popup; the other ids are those mapped in getCurrentMenu().
     */
    public final void setActivePopup(int popupIndex) {
        this.activePopup = popupIndex;
    }

    public final int getActivePopup() {
        return activePopup;
    }

    // Opens the page at this uri in the HTML view
    public final void openPage(String uri, String title, int screen) {
        // loadingPhase 0 makes paint() show the status text until the page has arrived.
        loadingPhase = 0;
        // A fresh view for each page; any previous one is dropped.
        loadingScreen = new HtmlPageView(this, serverConnection);
        HtmlPageView.baseUrl = UiUtils.baseUrl(uri);
        // Closing the popup lets the page take the whole screen.
        currentScreen = screen;
        activePopup = 0;
        // The page is requested from the server with code 998, the address and the optional title.
        serverConnection.sendTextRequest((short) 998, uri, title);
        // Pushed so the page's Back command can return to it through popHistory().
        HtmlPageView.pushHistory(uri);
        loadingScreen.startCursorBlink();
        repaint();
    }

    private String getAccountName() {
        // Display name for accountType; null for any value other than 85 to 88.
        if (accountType == 85) {
            return "MSN";
        }

        if (accountType == 86) {
            return "Yahoo!";
        }

        if (accountType == 87) {
            return "Google Talk";
        }

        if (accountType == 88) {
            return "AIM";
        }

        return null;
    }

    // Builds the popup menus shown for each kind of entry in the contact list, and the settings menu
    public final void buildMenus() {
        // Builds the contact menu (id 1), group menu (2), room entry menu (10), mail entry menu
        // (39) and settings menu (3). Item 0 of the contact and group menus is rewritten by
        // replaceItem() each time the menu opens, so it must stay first; the select handler finds
        // the other items by their label text, not their position.
        chatMenu = new MenuList(this, 1, "Menu", 0);
        chatMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        chatMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        chatMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        chatMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        chatMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        groupMenu = new MenuList(this, 2, "Menu", 0);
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

        roomMenu = new MenuList(this, 10, "Menu", 0);
        roomMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        mailMenu = new MenuList(this, 39, "Menu", 0);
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

        settingsMenu = new MenuList(this, 3, "Settings", 0);
        // Settings items 0, 1, 3 and 4 are later replaced by index (Save Password, Sound, Current
        // Conn., Emoticons), so their order must not change.
        settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        // Reading setting 2 also stores its default 1 on first run, so a fresh install shows Sound
        // ON.
        settingsMenu.addItem(-1, "Sound", (byte) 1,
            (getSetting(2) == 1) ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // The connection item gets 2 like the unavailable camera items; its text is refreshed to
        // the live mode when Settings opens.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "Emoticons", (byte) 1,
            (getSetting(11) == 1) ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
        // The camera items get 2 instead of 1 when the phone cannot capture video, the same value
        // used for unavailable entries elsewhere.
        settingsMenu.addItem(-1, "Camera Settings",
            UiUtils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "Camera Retest",
            UiUtils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
    }

    /**
     * Draws one frame: the splash, or else any queued request or info message, then the screen for
     * currentScreen, then the popup for activePopup on top, and finally rebuilds the soft keys so
     * they match what was drawn. It is the only place commands are added to the canvas, so a state
     * change shows its keys after the next repaint().
     */
    public final void paint(Graphics canvasGraphics) {
        // Splash screen until the UI thread has set everything up
        if (showingSplash) {
            // Centred on screen: a 240-pixel wide screen and a 100-pixel image give x = 120 - 50 =
            // 70.
            int[] background = loadEmoticon(42);

            if (background != null) {
                canvasGraphics.drawRGB(background, 0, emoticonWidth,
                    screenWidth / 2 - emoticonWidth / 2,
                    screenHeight / 2 - emoticonHeight / 2,
                    emoticonWidth, emoticonHeight, true);
            }
            canvasGraphics.drawString("LODING...", screenWidth / 2,
                screenHeight / 2, Graphics.TOP | Graphics.HCENTER);

            // Wakes run() early from its 10-second splash wait, so start-up continues as soon as
            // the splash has been shown.
            synchronized (this) {
                try {
                    notify();
                } catch (Exception e) {
                }
            }

            // No commands exist yet, so nothing else is drawn.
            return;
        }

        // Show a pending contact request or info message
        if (!pendingRequests.isEmpty() &&
                (currentScreen == 10 || currentScreen == 6)) {
            // Only the first request is shown; it stays queued, so the form comes back on each
            // list or chat paint until a handler removes it.
            synchronized (pendingRequests) {
                String[] requestInfo = (String[]) pendingRequests.firstElement();
                popupForm = new FormScreen("Contact Request", 8, requestInfo[0]);
                currentScreen = 8;
                activePopup = 0;
            }
        } else if (infoMessage != null && display.getCurrent() != inputBox) {
            // Any type other than 1 treats the message as a page address and opens it; this frame
            // draws nothing more.
            if (infoType != 1) {
                openPage(infoMessage, null, 48);
                infoMessage = null;

                return;
            }

            // Info popup with pendingMode 43 and index 0, so its Continue simply closes it.
            showDialog(infoMessage, 43, "Info", 0, currentScreen, 20);
            infoMessage = null;
        }

        // Screens 10 and 6 are the contact list and chat view, 44, 46 and 48 the page screens, and
        // the rest camera, file, picker and form screens.
        if (currentScreen != 10 && currentScreen != 6) {
            if (currentScreen != 44 && currentScreen != 48 && currentScreen != 46) {
                if (currentScreen == 45) {
                    // Nothing is drawn until the capture object has left state 0.
                    if (cameraCapture.state > 0) {
                        cameraCapture.paint(canvasGraphics);
                    }
                } else if (currentScreen == 47) {
                    fileSender.paint(canvasGraphics);
                } else if (currentScreen == 7) {
                    inputScreen.paint(canvasGraphics);
                } else {
                    // Builds the form lazily, only when none exists for the current screen id, so
                    // the values typed into a form survive repaints.
                    if (formScreen == null || formScreen.screenId != currentScreen) {
                        switch (currentScreen) {
                        case 3:
                            formScreen = new FormScreen("Add Contact", currentScreen, null);
                            break;

                        case 4:
                            formScreen = new FormScreen("Add mig33 contact", currentScreen, null);
                            break;

                        case 9:
                            formScreen = new FormScreen("Contact Details", currentScreen, null);
                            break;

                        case 11:
                            formScreen = new FormScreen("Create Room", currentScreen, null);
                            break;

                        case 13:
                            formScreen = new FormScreen("Connection Type", currentScreen, null);
                            break;

                        case 14:
                            formScreen = new FormScreen("Forgot Details", currentScreen, null);
                            break;

                        case 15:
                            formScreen = new FormScreen("Login", currentScreen, null);
                            // Saved credentials prefill the login form; the password only when
                            // Save Password (setting 1) reads 1.
                            ProtocolThread.loadCredentials();
                            formScreen.setValues(ProtocolThread.credentials[0],
                                (getSetting(1) == 1) ? ProtocolThread.credentials[1] : null);
                            break;

                        case 17:
                            formScreen = new FormScreen("Make Call", currentScreen, null);
                            break;

                        case 22:
                            // Title chosen by accountType; 87 and any unlisted value get the last
                            // title.
                            formScreen = new FormScreen(
                                    (accountType == 85) ? "MSN Setup"
                                    : ((accountType == 86) ? "Yahoo! Setup"
                                    : ((accountType == 88) ? "AIM Setup" : "Gtalk Setup")),
                                    currentScreen, getAccountName());
                            break;

                        case 23:
                            formScreen = new FormScreen("Invite Friend", currentScreen, null);
                            break;

                        case 30:
                            // Until the registration data has arrived the popup form is drawn and
                            // no registration form is built.
                            if (FormScreen.registrationData == null) {
                                popupForm.paint(canvasGraphics);
                                break;
                            }

                            formScreen = new FormScreen("Registration", currentScreen, null);
                            break;

                        case 34:
                            formScreen = new FormScreen("Search Room", currentScreen, null);
                            break;

                        case 40:
                            formScreen = new FormScreen("Resend Code", currentScreen, null);
                            break;

                        case 41:
                            formScreen = new FormScreen("Authenticate Account", currentScreen, null);
                            break;

                        case 42:
                            formScreen = new FormScreen(connectionTypeChosen
                                    ? "Connection Type" : "mig33", currentScreen, null);
                            break;

                        case 43:
                            formScreen = new FormScreen("Welcome to mig33", currentScreen, null);
                            break;

                        default:
                            break;
                        }
                    }

                    // Screens 8, 1 and 49 build their popup form here; 12, 18, 35 and 36 are not
                    // built here, so popupForm must already hold them when those screens are
                    // shown.
                    if (popupForm == null || popupForm.screenId != currentScreen) {
                        if (currentScreen == 8) {
                            popupForm = new FormScreen("Contact Request", currentScreen, " ");
                        } else if (currentScreen == 1) {
                            popupForm = new FormScreen("About mig33", currentScreen, null);
                        } else if (currentScreen == 49) {
                            popupForm = new FormScreen("mig33", currentScreen, null);
                        }
                    }

                    // Informational screens draw the popup form, every other form screen the
                    // normal form.
                    switch (currentScreen) {
                    case 1:
                    case 8:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        popupForm.paint(canvasGraphics);
                        break;

                    default:
                        formScreen.paint(canvasGraphics);
                        break;
                    }
                }
            } else {
                // HTML page: lay out the page, then track the image loading
                if (loadingPhase == 0) {
                    // Phase 0: the page has not arrived, only the status text changes.
                    HtmlPageView.statusText = "LODING...";
                } else if (loadingPhase == 1 && HtmlPageView.htmlLines != null) {
                    try {
                        loadingScreen.layoutPage(canvasGraphics);

                        // With images to fetch, phase 2 shows the count; without, the page is
                        // complete at once.
                        if (uploadTotal > 0) {
                            HtmlPageView.statusText = "Loading Images " +
                                uploadDone + "/" + uploadTotal;
                            loadingPhase = 2;
                        } else {
                            loadingPhase = 3;
                        }
                    } catch (Exception e) {
                        // A layout error still ends loading, so the cursor stops and the page menu
                        // works.
                        loadingPhase = 3;
                        HtmlPageView.statusText = "Error loading";
                    }
                } else if (loadingPhase == 2) {
                    // Loading completes only when uploadDone exceeds uploadTotal: with 3 images,
                    // "3/3" is still shown and the next count finishes.
                    if (uploadDone > uploadTotal) {
                        HtmlPageView.statusText = "Loading Complete";
                        loadingPhase = 3;
                    } else {
                        HtmlPageView.statusText = "Loading Images " +
                            uploadDone + "/" + uploadTotal;
                    }
                }

                // Phase 3 stops the blinking cursor on every frame from then on.
                if (loadingPhase == 3) {
                    loadingScreen.stopCursorBlink();
                }

                // The page view reports whether there is more to continue, which feeds the page
                // menu.
                canContinueLoad = loadingScreen.paint(canvasGraphics);
            }
        } else {
            // Contact list or chat session inside a framed content area
            chatList.paint(canvasGraphics);

            // Blue frame below the title bar, then a white content area inset by 2 pixels on every
            // side.
            canvasGraphics.setColor(0x8EB3E7);
            canvasGraphics.fillRect(0, titleBarHeight, screenWidth,
                screenHeight - titleBarHeight);

            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.fillRect(2, titleBarHeight + 2, screenWidth - 4,
                contentHeight - 4);

            // Clipped to the content area so the list or session cannot draw over the frame.
            canvasGraphics.setClip(2, titleBarHeight + 2, screenWidth - 4,
                contentHeight - 4);

            // No selected session means the contact list; otherwise the selected session draws
            // itself.
            if (chatList.getSelectedIndex() == -1) {
                contactList.paint(canvasGraphics);
            } else {
                chatList.getEntry(chatList.getSelectedIndex()).paint(canvasGraphics);
            }

            // Offer any received file
            if (!pendingPackets.isEmpty()) {
                // While a packet is pending, each frame reopens the File Received popup (37),
                // replacing whatever popup was open.
                synchronized (pendingPackets) {
                    Packet receivedFilePacket = lastPacket();
                    currentMenu = new MenuList(this, 37, "File Received", 0);
                    currentMenu.wrapText(receivedFilePacket.getStringValue((short) 4));
                    activePopup = 37;
                }
            }

            // Bevel: dark lines on the left and top, light lines on the right and bottom.
            canvasGraphics.setColor(0x335599);
            canvasGraphics.drawLine(2, titleBarHeight + contentHeight - 2, 2,
                titleBarHeight + 2);
            canvasGraphics.drawLine(2, titleBarHeight + 2, screenWidth - 2,
                titleBarHeight + 2);

            canvasGraphics.setColor(0x88AADD);
            canvasGraphics.drawLine(screenWidth - 2, titleBarHeight + 2,
                screenWidth - 2, titleBarHeight + contentHeight - 2);
            canvasGraphics.drawLine(screenWidth - 2,
                titleBarHeight + contentHeight - 2, 2,
                titleBarHeight + contentHeight - 2);
        }

        MenuList menu;

        // The popup is centred in the content area with a grey shadow 3 pixels down and right; a
        // 200-pixel menu on a 240-pixel screen starts at x 20, its shadow at 23.
        if ((menu = getCurrentMenu()) != null) {
            canvasGraphics.setColor(160, 160, 160);
            canvasGraphics.fillRect((screenWidth - menu.width) / 2 + 3,
                (contentHeight - menu.height) / 2 + titleBarHeight + 3,
                menu.width, menu.height);
            canvasGraphics.setClip((screenWidth - menu.width) / 2,
                (contentHeight - menu.height) / 2 + titleBarHeight,
                menu.width, menu.height);
            menu.paint(canvasGraphics);
        }

        // Every command is removed first, so only the ones added below stay on screen.
        removeCommand(selectCommand);
        removeCommand(menuCommand);
        removeCommand(writeCommand);
        removeCommand(closeCommand);
        removeCommand(finishCommand);
        removeCommand(backMsgCommand);
        removeCommand(editCommand);
        removeCommand(continueCommand);
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(unblockCommand);
        removeCommand(blankCommand);
        removeCommand(noCommand);
        removeCommand(okCommand);
        removeCommand(captureCommand);
        removeCommand(insertCommand);

        // A popup decides the keys on its own; the screen's keys are not added while one is open.
        if (activePopup > 0) {
            switch (activePopup) {
            // Group picker: Finish sends the add, move or accept request with the chosen group.
            case 8:
                addCommand(finishCommand);
                lastCommand = finishCommand;
                break;

            // Info popups get only Continue.
            case 20:
                addCommand(continueCommand);
                lastCommand = continueCommand;
                return;

            // Error, progress and camera-test popups get a blank left key and Back, with Fire
            // meaning Back.
            case 21:
            case 23:
            case 40:
                addCommand(blankCommand);
                addCommand(backCommand);
                lastCommand = backCommand;
                return;

            // Confirmation popups: Continue confirms, Back cancels.
            case 22:
                addCommand(continueCommand);
                lastCommand = continueCommand;
                break;

            // Blocked users list: Fire unblocks the selected name.
            case 34:
                addCommand(unblockCommand);
                lastCommand = unblockCommand;
                break;

            // File Received: Ok opens the file link, No dismisses it; Fire keeps whatever command
            // was set before.
            case 37:
                addCommand(okCommand);
                addCommand(noCommand);
                return;

            default:
                addCommand(selectCommand);
                lastCommand = selectCommand;
                break;
            }

            // Every popup that reached the break also gets Back.
            addCommand(backCommand);

            return;
        }

        // Without a popup the screen decides the keys.
        switch (currentScreen) {
        // Informational screens: a blank key and Close.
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
            // Item type 5 is an action such as Login or Call now, which Continue runs; other items
            // are fields that Edit opens.
            if (formScreen.getItemType(formScreen.getSelected()) == 5) {
                addCommand(continueCommand);
                lastCommand = continueCommand;
            } else {
                addCommand(editCommand);
                lastCommand = editCommand;
            }

            // The login screen (15), the activation screen (41) and screen 42 get no Back here.
            if (currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
                addCommand(backCommand);
            }

            // The login screen, and form 42 built before connectionTypeChosen was set, get Exit;
            // form 42 titled Connection Type gets Back instead.
            if (currentScreen != 15 &&
                    (currentScreen != 42 || !formScreen.title.equals("mig33"))) {
                if (currentScreen == 42 && formScreen.title.equals("Connection Type")) {
                    addCommand(backCommand);
                }

                break;
            }

            addCommand(exitCommand);
            return;

        // Chat view: Menu and Write, with Fire writing a message.
        case 6:
            addCommand(menuCommand);
            addCommand(writeCommand);
            lastCommand = writeCommand;
            return;

        // Emoticon picker: Fire inserts the selected code, Close returns to the text box.
        case 7:
            lastCommand = insertCommand;
            addCommand(insertCommand);
            addCommand(closeCommand);
            return;

        // Contact request form: Continue on its actions, Edit (which toggles checkboxes) on other
        // items.
        case 8:
            if (popupForm.getItemType(popupForm.getSelected()) == 5) {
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

        // Page screens: in cancel mode Select and Back act on the page; otherwise Menu, plus a
        // history Back once the page has loaded past phase 1 and an earlier page exists.
        case 44:
        case 46:
        case 48:
            if (cancelRequested) {
                addCommand(selectCommand);
                lastCommand = selectCommand;
                addCommand(backCommand);
                return;
            }

            addCommand(menuCommand);
            lastCommand = menuCommand;

            if (loadingPhase > 1 && HtmlPageView.history.size() > 1) {
                addCommand(backMsgCommand);
                return;
            }

            break;

        // Continue appears only once the capture object reaches state 2.
        case 45:
            if (cameraCapture.state == 2) {
                addCommand(continueCommand);
                lastCommand = continueCommand;
            }

            addCommand(closeCommand);
            return;

        // File browser: mode 0 is still browsing; in the other mode Continue appears once an image
        // has been read, and Fire otherwise means Back.
        case 47:
            if (fileSender.mode == 0) {
                addCommand(continueCommand);
                addCommand(closeCommand);
                lastCommand = continueCommand;
                return;
            }

            if (fileSender.imageBytes != null) {
                addCommand(continueCommand);
                lastCommand = continueCommand;
            } else {
                addCommand(blankCommand);
                lastCommand = backCommand;
            }

            addCommand(backCommand);
            return;

        // First-run popup: Continue leads to the connection form, Exit leaves the application.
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
     * Clears the guard of sendChatText() so the next text can be sent.
     */
    public final void clearInputText() {
        inputScreen.lastCode = null;
    }

    // Splits both space separated lists of emoticon codes into the picker's lists
    public static void splitWords(String s, String q) {
        int symStart = 0;

        // Each list is locked while it is rebuilt, so the picker never reads it half filled; a
        // null string leaves the list empty.
        synchronized (EmoticonPicker.codes) {
            EmoticonPicker.codes.removeAllElements();

            if (s != null) {
                String trimmed = s.trim();
                int symEnd;

                // Words are split on single spaces after trimming: "a b" gives a and b, while "a
                // b" also gives an empty word between them.
                for (; symStart < trimmed.length(); symStart = symEnd + 1) {
                    if ((symEnd = trimmed.indexOf(" ", symStart)) == -1) {
                        symEnd = trimmed.length();
                    }

                    EmoticonPicker.codes.addElement(trimmed.substring(symStart, symEnd));
                }
            }
        }

        int extraStart = 0;

        // The second list is rebuilt the same way from q.
        synchronized (EmoticonPicker.extraCodes) {
            EmoticonPicker.extraCodes.removeAllElements();

            if (q != null) {
                String trimmed = q.trim();
                int symEnd;

                for (; extraStart < trimmed.length(); extraStart = symEnd + 1) {
                    if ((symEnd = trimmed.indexOf(" ", extraStart)) == -1) {
                        symEnd = trimmed.length();
                    }

                    EmoticonPicker.extraCodes.addElement(trimmed.substring(extraStart, symEnd));
                }
            }
        }
    }

    // Reads a setting, storing its default when it is missing; returns -1 for a missing TCP setting
    public static int getSetting(int settingType) {
        // Each setting lives in its own store, with record 1 holding the value as decimal text.
        int defaultValue = 1;
        store = null;

        try {
            // An unknown type leaves store null; the resulting exception is caught and the default
            // 1 is returned.
            switch (settingType) {
            case 1:
                store = RecordStoreHelper.openStore("Save Password", true, 57, 2);
                break;

            case 2:
                store = RecordStoreHelper.openStore("Sound", true, 57, 2);
                break;

            case 3:
                store = RecordStoreHelper.openStore("Google Talk", true, 57, 2);
                break;

            case 4:
                store = RecordStoreHelper.openStore("MSN", true, 57, 2);
                break;

            case 5:
                store = RecordStoreHelper.openStore("Yahoo!", true, 57, 2);
                break;

            case 6:
                store = RecordStoreHelper.openStore("Show offline contacts", true, 57, 2);
                break;

            case 7:
                store = RecordStoreHelper.openStore("AIM", true, 57, 2);
                break;

            case 8:
                store = RecordStoreHelper.openStore("Camera Settings", true, 57, 2);
                break;

            case 9:
                store = RecordStoreHelper.openStore("Camera Calibration", true, 57, 2);
                break;

            case 10:
                store = RecordStoreHelper.openStore("TCP", true, 57, 2);
                break;

            case 11:
                store = RecordStoreHelper.openStore("Emoticons", true, 57, 2);
                break;

            case 12:
                store = RecordStoreHelper.openStore("Emoticon Size", true, 57, 2);
                break;

            case 13:
                store = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 2);
                break;

            case 14:
                store = RecordStoreHelper.openStore("Wallpaper", true, 57, 2);
                break;

            case 15:
                store = RecordStoreHelper.openStore("Call-through", true, 57, 2);
                break;

            default:
                break;
            }

            // First read: pick the default, write it as record 1 and return it.
            if (store.getNumRecords() == 0) {
                // The IM enable settings default to whether that IM is signed in right now.
                if (settingType == 3) {
                    defaultValue = gtalkSignedIn ? 1 : 0;
                } else if (settingType == 4) {
                    defaultValue = msnSignedIn ? 1 : 0;
                } else if (settingType == 5) {
                    defaultValue = yahooSignedIn ? 1 : 0;
                } else if (settingType == 6 || settingType == 8 ||
                        settingType == 9 || settingType == 13 || settingType == 14) {
                    defaultValue = 0;
                } else if (settingType == 7) {
                    defaultValue = aimSignedIn ? 1 : 0;
                } else if (settingType == 10) {
                    // The TCP setting is not created on read, so its record is first added by
                    // saveSetting(10, …).
                    return -1;
                } else if (settingType == 12) {
                    defaultValue = 12;
                } else if (settingType == 15) {
                    defaultValue = 2;
                }

                // Stored as text, so 12 becomes the two characters "12".
                byte[] defaultValStrBytes = ("" + defaultValue).getBytes();
                store.addRecord(defaultValStrBytes, 0, defaultValStrBytes.length);
            } else {
                // Text that does not parse as a number leaves defaultValue at 1, which is then
                // returned.
                defaultValue = Integer.parseInt(new String(store.getRecord(1)));
            }
        } catch (Exception e) {
        } finally {
            // Closed on every path, including the early return for setting 10.
            closeStore(store);
        }

        return defaultValue;
    }

    /**
     * Returns the stored splash image bytes, or null when none were stored or the store cannot be
     * read.
     */
    private static byte[] loadBackgroundBytes() {
        store = null;

        try {
            if ((store = RecordStoreHelper.openStore("Background", true, 57, 2))
                    .getNumRecords() == 0) {
                return null;
            }

            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Stores bytes as the splash image in record 1, adding it on first save; loadBackground() must
     * run again to show it.
     */
    public static void saveBackground(byte[] setting) {
        store = null;

        try {
            if ((store = RecordStoreHelper.openStore("Background", true, 57, 2))
                    .getNumRecords() == 0) {
                store.addRecord(setting, 0, setting.length);
            } else {
                store.setRecord(1, setting, 0, setting.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Writes the value as decimal text into record 1 of the setting's store. Only the TCP setting
     * (10) is added when the store is empty; every other type needs record 1 to exist already,
     * which the first getSetting() of that type ensures, and otherwise the exception is swallowed
     * and nothing is saved.
     */
    public static void saveSetting(int settingType, int setting) {
        store = null;

        try {
            switch (settingType) {
            case 1:
                store = RecordStoreHelper.openStore("Save Password", true, 57, 2);
                break;

            case 2:
                store = RecordStoreHelper.openStore("Sound", true, 57, 2);
                break;

            case 3:
                store = RecordStoreHelper.openStore("Google Talk", true, 57, 2);
                break;

            case 4:
                store = RecordStoreHelper.openStore("MSN", true, 57, 2);
                break;

            case 5:
                store = RecordStoreHelper.openStore("Yahoo!", true, 57, 2);
                break;

            case 6:
                store = RecordStoreHelper.openStore("Show offline contacts", true, 57, 2);
                break;

            case 7:
                store = RecordStoreHelper.openStore("AIM", true, 57, 2);
                break;

            case 8:
                store = RecordStoreHelper.openStore("Camera Settings", true, 57, 2);
                break;

            case 9:
                store = RecordStoreHelper.openStore("Camera Calibration", true, 57, 2);
                break;

            case 10:
                store = RecordStoreHelper.openStore("TCP", true, 57, 2);
                break;

            case 11:
                store = RecordStoreHelper.openStore("Emoticons", true, 57, 2);
                break;

            case 12:
                store = RecordStoreHelper.openStore("Emoticon Size", true, 57, 2);
                break;

            case 13:
                store = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 2);
                break;

            case 14:
                store = RecordStoreHelper.openStore("Wallpaper", true, 57, 2);
                break;

            case 15:
                store = RecordStoreHelper.openStore("Call-through", true, 57, 2);
                break;

            default:
                break;
            }

            byte[] record = ("" + setting).getBytes();

            if (settingType == 10 && store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Records the test result for one camera size, 1 for a working snapshot and 0 for a failed
     * one, in a store named after that size's query string.
     */
    private static void saveCameraSize(int settingType, int setting) {
        store = null;

        try {
            switch (settingType) {
            case 1:
                store = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 2);
                break;

            case 2:
                store = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 2);
                break;

            case 3:
                store = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 2);
                break;

            case 4:
                store = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 2);
                break;

            case 5:
                store = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 2);
                break;

            case 6:
                store = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 2);
                break;

            case 7:
                store = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 2);
                break;

            case 8:
                store = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 2);
                break;

            default:
                break;
            }

            byte[] record = ("" + setting).getBytes();

            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Returns the stored test result for a size; an untested size reads 0 and gets a 0 record
     * written, and an unknown size or any read error also gives 0.
     */
    private static int loadCameraSize(int settingType) {
        int defaultValue = 0;
        store = null;

        try {
            switch (settingType) {
            case 1:
                store = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 2);
                break;

            case 2:
                store = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 2);
                break;

            case 3:
                store = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 2);
                break;

            case 4:
                store = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 2);
                break;

            case 5:
                store = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 2);
                break;

            case 6:
                store = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 2);
                break;

            case 7:
                store = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 2);
                break;

            case 8:
                store = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 2);
                break;

            default:
                break;
            }

            if (store.getNumRecords() == 0) {
                byte[] record = ("" + 0).getBytes();
                store.addRecord(record, 0, record.length);
            } else {
                defaultValue = Integer.parseInt(new String(store.getRecord(1)));
            }
        } catch (Exception e) {
            return defaultValue;
        } finally {
            closeStore(store);
        }

        return defaultValue;
    }

    // Tries a snapshot at one of the camera sizes and records whether it worked
    private static boolean captureSnapshot(int size) {
        Player player = null;
        String dimensions = null;

        try {
            // Three listed models are opened with the image capture locator, every other phone
            // with the video one.
            if (deviceModel.indexOf("Nokia5300") == -1 &&
                    deviceModel.indexOf("Nokia6233") == -1 &&
                    deviceModel.indexOf("Nokia6085") == -1) {
                player = Manager.createPlayer("capture://video");
            } else {
                player = Manager.createPlayer("capture://image");
            }

            player.realize();

            VideoControl vc;
            (vc = (VideoControl) player.getControl("VideoControl"))
                .initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);

            // With cameraResize 1 the viewfinder is forced to 120x160, or 116x108 on one listed
            // model.
            if (cameraResize == 1) {
                if (deviceModel.indexOf("EricssonW300c") >= 0) {
                    vc.setDisplaySize(116, 108);
                } else {
                    vc.setDisplaySize(120, 160);
                }
            }

            player.start();

            // Sizes 1 to 4 are portrait and 5 to 8 the same resolutions in landscape; the chosen
            // pair is appended to the JPEG encoding string.
            switch (size) {
            case 1:
                dimensions = "&width=120&height=160";
                break;

            case 2:
                dimensions = "&width=240&height=320";
                break;

            case 3:
                dimensions = "&width=288&height=352";
                break;

            case 4:
                dimensions = "&width=480&height=640";
                break;

            case 5:
                dimensions = "&width=160&height=120";
                break;

            case 6:
                dimensions = "&width=320&height=240";
                break;

            case 7:
                dimensions = "&width=352&height=288";
                break;

            case 8:
                dimensions = "&width=640&height=480";
                break;

            default:
                break;
            }

            // Only the snapshot decides the stored result: success stores 1, an exception stores
            // 0, and an unknown size stores nothing.
            try {
                if (dimensions != null) {
                    vc.getSnapshot("encoding=jpeg" + dimensions);
                    saveCameraSize(size, 1);
                }
            } catch (Exception e) {
                saveCameraSize(size, 0);
            }
        } catch (Exception e) {
            // A player that cannot be set up returns false without storing anything; every other
            // path returns true.
            return false;
        } finally {
            // A created player is stopped and closed in all cases, so the camera is free for the
            // next size.
            if (player != null) {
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
     * Returns the stored server (1) or port (2) text, or null when none is stored, the type is
     * unknown or reading fails.
     */
    public static String getServerSetting(int settingType) {
        store = null;

        try {
            switch (settingType) {
            case 1:
                store = RecordStoreHelper.openStore("Server", true, 57, 2);
                break;

            case 2:
                store = RecordStoreHelper.openStore("Port", true, 57, 2);
                break;

            default:
                break;
            }

            if (store.getNumRecords() == 0) {
                return null;
            }

            return new String(store.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Stores the server (1) or port (2) text in record 1, adding it on first save.
     */
    public static void saveServerSetting(int settingType, String setting) {
        store = null;

        try {
            switch (settingType) {
            case 1:
                store = RecordStoreHelper.openStore("Server", true, 57, 2);
                break;

            case 2:
                store = RecordStoreHelper.openStore("Port", true, 57, 2);
                break;

            default:
                break;
            }

            byte[] record = setting.getBytes();

            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Closes a store when one is given; null and close errors are ignored, so finally blocks can
     * call it unconditionally.
     */
    public static void closeStore(RecordStore recordStore) {
        try {
            if (recordStore == null) {
                return;
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    // Moves the value to the front of the list and rewrites the store with the whole list
    private static void saveList(String storeName, String value, Vector list) {
        store = null;

        // Removing an existing copy keeps each value once: [A, B, C] with B becomes [B, A, C].
        if (list.size() > 0 && list.contains(value)) {
            list.removeElementAt(list.indexOf(value));
        }

        if (list.size() > 0) {
            list.insertElementAt(value, 0);
        } else {
            list.addElement(value);
        }

        // The store is deleted and rebuilt so its records follow the list order; a missing store
        // is not an error.
        try {
            RecordStoreHelper.deleteStore(storeName, 57, 2);
        } catch (Exception e) {
        }

        try {
            store = RecordStoreHelper.openStore(storeName, true, 57, 2);

            // One record per entry, written front to back.
            for (int q = 0; q < list.size(); q++) {
                store.addRecord(list.elementAt(q).toString().getBytes(), 0,
                    list.elementAt(q).toString().length());
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);
        }
    }

    /**
     * Replaces the list's contents with the store's records and returns the same Vector. Each
     * record after the first is inserted at the front, so records enumerated r1, r2, r3 end up as
     * r3, r2, r1. If the store does not exist, the open fails before the list is cleared and the
     * old contents stay.
     */
    private static Vector loadList(String storeName, Vector list) {
        store = null;
        recordEnumerator = null;

        try {
            recordEnumerator = (store = RecordStoreHelper.openStore(storeName, false, 57, 2))
                .enumerateRecords(null, null, false);
            list.removeAllElements();

            while (recordEnumerator.hasNextElement()) {
                if (list.size() == 0) {
                    list.addElement(new String(recordEnumerator.nextRecord()));
                    continue;
                }

                list.insertElementAt(new String(recordEnumerator.nextRecord()), 0);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);

            if (recordEnumerator != null) {
                recordEnumerator.destroy();
            }
        }

        return list;
    }

    // Remembers a visited room name, keeping the store small
    public static void addRecent(String value) {
        store = null;
        recordEnumerator = null;

        try {
            recordEnumerator = (store = RecordStoreHelper.openStore("frms", true, 57, 2))
                .enumerateRecords(null, null, false);

            // An exact match already stored ends the method without adding anything.
            for (int index = 1; index <= store.getNumRecords(); index++) {
                if (value.compareTo(new String(recordEnumerator.nextRecord())) == 0) {
                    return;
                }
            }

            // Rewinds the enumeration so the loop below can walk it again.
            recordEnumerator.reset();
            store.addRecord(value.getBytes(), 0, value.getBytes().length);

            // The cap is checked after adding: with 4 names stored the fifth makes 5 and one is
            // deleted again, so at most 4 remain after each call.
            if (store.getNumRecords() >= 5) {
                int oldestId = 0;

                // The enumeration was created before the add; the record id it returns last is the
                // one deleted.
                while (recordEnumerator.hasNextElement()) {
                    oldestId = recordEnumerator.nextRecordId();
                }

                store.deleteRecord(oldestId);
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);

            if (recordEnumerator != null) {
                recordEnumerator.destroy();
            }
        }
    }

    // Returns the remembered room names, each one preceded by ';'
    private static String joinRecentRecords() {
        // No store or no records give the empty string; two stored names give ";lobby;music".
        String value = "";
        store = null;
        recordEnumerator = null;

        try {
            recordEnumerator = (store = RecordStoreHelper.openStore("frms", false, 57, 2))
                .enumerateRecords(null, null, false);

            while (recordEnumerator.hasNextElement()) {
                value = value + ";" + new String(recordEnumerator.nextRecord());
            }
        } catch (Exception e) {
        } finally {
            closeStore(store);

            if (recordEnumerator != null) {
                recordEnumerator.destroy();
            }
        }

        return value;
    }

    // Shows an info (type 20) or error (other types) dialog
    public final void showDialog(String text, int mode, String title,
            int lastSelectedIndex, int screen, int dialogType) {
        // lastSelectedIndex becomes the popup's index: Continue on an info popup returns to the
        // popup with that id, and Back on an error popup does too, or goes to the login screen
        // when it is -1.
        pendingMode = mode;
        currentScreen = screen;

        if (dialogType == 20) {
            infoDialog = new MenuList(this, dialogType, title, lastSelectedIndex);
            infoDialog.wrapText(text);
        } else {
            errorDialog = new MenuList(this, dialogType, title, lastSelectedIndex);
            errorDialog.wrapText(text);
        }

        activePopup = dialogType;
    }

    /**
     * Opens the progress popup (23) over the canvas, taking the display back from any text box.
     * lastSelectedIndex is the popup Back returns to; Back also cancels the wait by waking the
     * connection and stopping this popup.
     */
    private synchronized void showProgress(String title, int lastSelectedIndex,
            String info) {
        activePopup = 23;
        popupDialog = new MenuList(this, 23, title, lastSelectedIndex);
        popupDialog.wrapText(info);
        display.setCurrent(this);
        popupDialog.start();
    }

    public final synchronized void buildSignInMenu() {
        // Menu for one IM (popup 24) with Sign In, Sign Out, Add/Edit IM and Remove IM; Remove IM
        // is enabled only while that IM is signed in, and Back from it opens the IM list with
        // connectStage 2.
        boolean signedIn = false;

        if (accountType == 85) {
            if (msnSignedIn) {
                signedIn = true;
            }
        } else if (accountType == 86) {
            if (yahooSignedIn) {
                signedIn = true;
            }
        } else if (accountType == 87) {
            if (gtalkSignedIn) {
                signedIn = true;
            }
        } else if (accountType == 88 && aimSignedIn) {
            signedIn = true;
        }

        currentMenu = new MenuList(this, 24, getAccountName(), activePopup);
        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", signedIn ? (byte) 1 : (byte) 2, null, -1);
        activePopup = 24;
    }

    private void buildOtherImMenu() {
        // Lists the IMs with their account type as item value; selecting one copies it into
        // accountType and opens that IM's sign-in menu.
        currentMenu = new MenuList(this, 27, "IMs", 0);
        currentMenu.addItem(-1, "MSN", (byte) 1, null, 85);
        currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
        currentMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
        currentMenu.addItem(-1, "AIM", (byte) 1, null, 88);
        activePopup = 27;
    }

    // Camera sizes that failed the test are disabled; the chosen one is starred
    private void buildCameraMenu() {
        // Item values and positions both run 0 to 8, matching setting 8, because selecting an item
        // saves its position as the new setting. Index 3 makes Back return to the settings menu.
        int cameraResolution = getSetting(8);
        currentMenu = new MenuList(this, 36, "Camera Settings", 3);
        currentMenu.addItem(-1, "Camera Default", (byte) 1,
            (cameraResolution == 0) ? "*" : null, 0);
        currentMenu.addItem(-1, "120x160", (loadCameraSize(1) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 1) ? "*" : null, 1);
        currentMenu.addItem(-1, "240x320", (loadCameraSize(2) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 2) ? "*" : null, 2);
        currentMenu.addItem(-1, "288x352", (loadCameraSize(3) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 3) ? "*" : null, 3);
        currentMenu.addItem(-1, "480x640", (loadCameraSize(4) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 4) ? "*" : null, 4);
        currentMenu.addItem(-1, "160x120", (loadCameraSize(5) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 5) ? "*" : null, 5);
        currentMenu.addItem(-1, "320x240", (loadCameraSize(6) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 6) ? "*" : null, 6);
        currentMenu.addItem(-1, "352x288", (loadCameraSize(7) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 7) ? "*" : null, 7);
        currentMenu.addItem(-1, "640x480", (loadCameraSize(8) == 0) ? (byte) 2 : (byte) 1,
            (cameraResolution == 8) ? "*" : null, 8);
        activePopup = 36;
    }

    // Steps after login: connection check, activation, announcements, then IM sign-ins
    public final synchronized void handleConnectStep(int step) {
        // Each call resumes at step and acts on the first check that applies, then stops; the
        // handler of whatever it shows calls back with the next step. Step 0: a stored TCP mode
        // while the phone runs over HTTP shows an info popup whose Continue (pendingMode 20)
        // resumes at step 1.
        if (step == 0 && getSetting(10) == Main.modeOnline && Main.mode == Main.modeIdle) {
            showDialog("Your current connection is connected through HTTP instead of TCP.",
                20, "Info", 0, currentScreen, 20);
            return;
        }

        // Step 1: an unactivated account goes to the activation screen (41); its Remind me later
        // item resumes at step 2.
        if (step <= 1 && !accountActivated) {
            currentScreen = 41;
            mustActivate = false;
            return;
        }

        // Step 2: a text announcement opens a popup whose Continue clears it and resumes at step
        // 3; a page announcement opens the page, and closing it resumes at step 3 because
        // pendingMode is 14.
        if (step <= 2 && (announcementText != null || announcementUrl != null)) {
            if (announcementType == 1) {
                showDialog(announcementText, 14, "Announcement", 0, currentScreen, 20);
                return;
            }

            pendingMode = 14;
            openPage(announcementUrl, null, 48);
            return;
        }

        // Step 3: each IM that is enabled but not signed in gets its setup form (22) in turn; Back
        // on that form switches the IM off and calls step 3 again, so the next one comes up.
        // Clearing formScreen makes paint() build the form for the new accountType.
        if (step <= 3) {
            accountType = 85;
            connectStage = 0;
            activePopup = 0;

            if (getSetting(4) == 1 && !msnSignedIn) {
                currentScreen = 22;
                formScreen = null;
                accountType = 85;
                return;
            }

            if (getSetting(5) == 1 && !yahooSignedIn) {
                currentScreen = 22;
                formScreen = null;
                accountType = 86;
                return;
            }

            if (getSetting(3) == 1 && !gtalkSignedIn) {
                currentScreen = 22;
                formScreen = null;
                accountType = 87;
                return;
            }

            if (getSetting(7) == 1 && !aimSignedIn) {
                currentScreen = 22;
                formScreen = null;
                accountType = 88;
                return;
            }

            // Nothing left to ask: sign in to each enabled IM, starting from the first account
            // type.
            connectStage = 1;
            currentScreen = 10;
            accountType = 85;
            startConnect();
        }
    }

    // Signs in to the next enabled IM from accountType on
    public final synchronized void startConnect() {
        // accountType is a lower bound: the first enabled IM whose type is not below it is signed
        // in, so 86 skips 85. Each IM is sent with its own service code, 2, 4, 6 or 3, and the
        // reply handler decides whether to call again.
        if (getSetting(4) == 1 && accountType == 85) {
            showProgress("Connect", 0, "Connecting to MSN");
            serverConnection.sendConfig((short) 206, 2, 1, showOfflineContacts);
            return;
        }

        if (getSetting(5) == 1 && accountType <= 86) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            serverConnection.sendConfig((short) 206, 4, 1, showOfflineContacts);
            return;
        }

        if (getSetting(3) == 1 && accountType <= 87) {
            showProgress("Connect", 0, "Connecting to Google Talk");
            serverConnection.sendConfig((short) 206, 6, 1, showOfflineContacts);
            return;
        }

        if (getSetting(7) == 1 && accountType <= 88) {
            showProgress("Connect", 0, "Connecting to AIM");
            serverConnection.sendConfig((short) 206, 3, 1, showOfflineContacts);
            return;
        }

        // No IM left: sign-in is finished and the list is shown without a popup.
        connectStage = 4;
        currentScreen = 10;
        activePopup = 0;
    }

    // Cuts the label to fit the width and appends "..."
    public static final String truncateText(String label, int width,
            Graphics canvasGraphics) {
        // limit grows until the prefix is as wide as width minus the ellipsis: with width 50 and a
        // 9-pixel ellipsis it stops at the first prefix 41 or more pixels wide. Text that already
        // fits is returned unchanged.
        if (canvasGraphics.getFont().stringWidth(label) <= width) {
            return label;
        }

        int limit;

        for (limit = 1; limit < label.length() &&
                canvasGraphics.getFont().stringWidth(label.substring(0, limit)) <
                width - canvasGraphics.getFont().stringWidth("..."); limit++) {
        }

        return label.substring(0, limit).concat("...");
    }

    /**
     * Forwards pointer movement to the chat list.
     */
    public final void onPointerMoved(int x, int y) {
        chatList.updatePresence(x, y);
    }

    // Drops a trailing NUL that some phones append to phone number input
    private void trimTrailingNul() {
        // Constraint 3 is TextField.PHONENUMBER, so only phone number boxes are touched; "123"
        // followed by a NUL becomes "123".
        if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0 &&
                inputBox.getString().charAt(inputBox.getString().length() - 1) == '\0') {
            inputBox.setString(inputBox.getString().substring(0,
                    inputBox.getString().length() - 1));
        }
    }

    public final void buildChatRooms() {
        // Rebuilds the room list popup (7) from chatRooms and resets paging to page 1. Rooms get
        // item value -1 so selecting one joins it by name; the fixed tail uses 1 for More Rooms, 2
        // for Search and 3 for Create Room, and customRoomItems are inserted from their stored
        // fields.
        chatRoomPage = 1;
        currentMenu = new MenuList(this, 7, "Chat Rooms", 0);

        for (int q = 0; q < chatRooms.size(); q++) {
            Packet roomPacket = (Packet) chatRooms.elementAt(q);
            currentMenu.addItem(40, roomPacket.getStringValue((short) 1), (byte) 1,
                "(" + roomPacket.getIntValue((short) 4) + "/" +
                roomPacket.getIntValue((short) 3) + ")", -1);
        }

        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);

        if (customRoomItems.size() > 0) {
            for (int ix = 0; ix < customRoomItems.size(); ix++) {
                Record contactRecord = (Record) customRoomItems.elementAt(ix);
                currentMenu.insertItem(-1, contactRecord.size, contactRecord.label,
                    (byte) 1, contactRecord.extra);
            }
        }

        // The room list is a popup over the contact list screen.
        currentScreen = 10;
        activePopup = 7;
    }

    // Fills the group picker and returns the number of groups
    private int showGroupPicker(String menuTitle, int lastSelectedIndex) {
        // Each group's height is its id and becomes the item value sent with the choice. Callers
        // open the picker only when this returns more than 1; with a single group they send item
        // 0's value straight away.
        groupPickMenu = new MenuList(this, 8, menuTitle, lastSelectedIndex);

        Vector v = contactList.getGroups();

        for (int q = 0; q < v.size(); q++) {
            groupPickMenu.addItem(-1, ((ItemData) v.elementAt(q)).name, (byte) 1,
                null, ((ItemData) v.elementAt(q)).height);
        }

        return groupPickMenu.getCount();
    }

    // Menu for the open chat session
    private void buildRoomUserMenu() {
        // Session type 3 is a chat room, 2 a group chat, anything else a one-to-one chat; the item
        // list depends on it, and rooms and one-to-one chats also get Record entries from the list
        // chosen by type and IM type.
        selectedSession = chatList.getEntry(chatList.getSelectedIndex());

        Vector v = null;
        activePopup = 29;
        currentMenu = new MenuList(this, 29, "Menu", 0);
        currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);

        if (selectedSession.getType() == 3) {
            currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
            v = roomOwnerItems;
        } else if (selectedSession.getType() == 2) {
            currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            // Contact id -1 means the peer is not in the contact list yet.
            if (selectedSession.getContactId() == -1) {
                currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }

            // Inviting and blocking need the peer's user name.
            if (selectedSession.getUserName() != null) {
                currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }

            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);

            switch (selectedSession.getImType()) {
            case 1:
                v = msnRoomItems;
                break;

            case 4:
                v = yahooRoomItems;
                break;

            case 5:
                v = aimRoomItems;
                break;

            case 6:
                v = gtalkRoomItems;
                break;

            case 8:
                v = otherRoomItems;
                break;

            default:
                break;
            }
        }

        if (v != null) {
            for (int ix = 0; ix < v.size(); ix++) {
                Record record = (Record) v.elementAt(ix);
                currentMenu.insertItem(-1, record.size, record.label, (byte) 1,
                    record.extra);
            }
        }

        // The session was only borrowed here, so the scratch reference is cleared.
        selectedSession = null;
        display.setCurrent(this);
    }

    // Reopens the menu that belongs to the selected contact list entry
    private void buildGroupMenuAndGoHome() {
        // Reopens popup 2 for groups, 1 for contacts, 10 for the rooms entry and 39 for the mail
        // entry; any other type leaves activePopup as it is.
        switch (ContactList2.getContact(ContactList2.getCurrentIndex()).type) {
        case 0:
            activePopup = 2;
            return;

        case 1:
            activePopup = 1;
            return;

        case 3:
            activePopup = 10;
            return;

        case 4:
            activePopup = 39;
            break;

        default:
            break;
        }
    }

    /**
     * Sends text with request 913 only when no earlier text is waiting; lastCode stays set until
     * clearInputText(), so repeated calls send once.
     */
    public final synchronized void sendChatText(String chatInputText) {
        if (inputScreen.lastCode == null) {
            inputScreen.lastCode = chatInputText;
            serverConnection.sendRequest((short) 913, chatInputText);
        }
    }

    /**
     * True for any non-empty text, including text of only spaces.
     */
    private boolean hasInputText() {
        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Single handler for the soft keys of the canvas, the text box and the camera form, also
     * called directly by onKeyPressed() and by itself. Each branch reads currentScreen,
     * activePopup and pendingMode to find the step it belongs to, changes them, and usually ends
     * with repaint() or a server request behind a progress popup.
     */
    public final void commandAction(Command c, Displayable d) {
        // Commands the helper claims are not handled here.
        if (RecordStoreHelper.handleCommand(this, c, d)) {
            return;
        }

        // The blank command only fills an empty soft key.
        if (c == blankCommand) {
            return;
        }

        // Shows the emoticon picker on the canvas; Insert or Close returns to the text box.
        if (c == emoticonCommand) {
            currentScreen = 7;
            display.setCurrent(this);
            repaint();
            return;
        }

        // Insert Username in rooms and group chats requests the user list with pendingMode 44, so
        // the user list popup appends the chosen name to the message instead of opening a profile.
        if (c == insertUsernameCommand) {
            currentScreen = 6;

            if ((selectedSession = chatList.getEntry(chatList.getSelectedIndex()))
                    .getType() == 3 || selectedSession.getType() == 2) {
                pendingMode = 44;
                showProgress("View User's Profile", 0, "List room users");

                // Rooms list users with 707, group chats with 754.
                if (selectedSession.getType() == 3) {
                    serverConnection.sendRequest((short) 707, selectedSession.getRoomId());
                } else {
                    serverConnection.sendRequest((short) 754, selectedSession.getRoomId());
                }
            }

            selectedSession = null;
            return;
        }

        // Appends the picked code and a space: "hi" with ":)" gives "hi:) "; an empty code does
        // nothing.
        if (c == insertCommand) {
            chatInput = inputBox.getString();

            if (inputScreen.getSelectedCode().trim().length() == 0) {
                return;
            }

            if (hasInputText()) {
                chatInput = chatInput.concat(inputScreen.getSelectedCode() + " ");
            } else {
                chatInput = inputScreen.getSelectedCode() + " ";
            }

            inputBox.setString(chatInput);
            display.setCurrent(inputBox);
            return;
        }

        // Ok on File Received opens the link in field 5 of the newest packet as a page and drops
        // the packet.
        if (c == okCommand) {
            loadingPhase = 0;
            loadingScreen = new HtmlPageView(this, serverConnection);
            currentScreen = 48;
            activePopup = 0;
            serverConnection.sendRequest((short) 998, lastPacket().getStringValue((short) 5));
            removePacket();
            loadingScreen.startCursorBlink();
            repaint();
            return;
        }

        // No on File Received drops the packet without opening it.
        if (c == noCommand) {
            setActivePopup(0);
            removePacket();
            repaint();
            return;
        }

        // State 1 starts the camera and the canvas draws the capture.
        if (c == captureCommand) {
            cameraCapture.state = 1;
            display.setCurrent(this);
            cameraCapture.start();
            repaint();
            return;
        }

        // Close returns each screen to where it came from.
        if (c == closeCommand) {
            switch (currentScreen) {
            case 1:
                currentScreen = 10;
                setActivePopup(3);
                break;

            case 7:
                currentScreen = 6;
                display.setCurrent(inputBox);
                break;

            case 12:
                currentScreen = 11;
                break;

            case 18:
                currentScreen = formScreen.screenId;
                break;

            case 35:
                currentScreen = 34;
                break;

            case 36:
                currentScreen = 30;
                break;

            // Closing a page wakes the connection and stops the cursor; after an announcement page
            // the login sequence resumes at step 3, otherwise the list or the open chat returns.
            case 44:
            case 46:
            case 48:
                serverConnection.wakeUp();
                loadingScreen.stopCursorBlink();

                if (pendingMode == 14) {
                    pendingMode = 0;
                    handleConnectStep(3);
                } else if (chatList.getSelectedIndex() == -1) {
                    currentScreen = 10;
                } else {
                    currentScreen = 6;
                }

                loadingScreen = null;
                break;

            // Closing the camera returns to the open page if there is one, otherwise to the list
            // or chat, and releases the camera.
            case 45:
                if (loadingScreen != null) {
                    currentScreen = 48;
                } else if (chatList.getSelectedIndex() == -1) {
                    currentScreen = 10;
                } else {
                    currentScreen = 6;
                }

                display.setCurrent(this);
                cameraCapture.closePlayer();
                cameraCapture = null;
                break;

            // Closing the file browser returns the same way and drops it.
            case 47:
                if (loadingScreen != null) {
                    currentScreen = 48;
                } else if (chatList.getSelectedIndex() == -1) {
                    currentScreen = 10;
                } else {
                    currentScreen = 6;
                }

                fileSender = null;
                break;

            default:
                break;
            }

            repaint();
            return;
        }

        // Menu opens the menu that fits the screen and the selected entry.
        if (c == menuCommand) {
            if (currentScreen == 6) {
                buildRoomUserMenu();
            } else if (currentScreen == 10) {
                // Adjust the first item of the menu to the selected entry
                ItemData contactData;

                if ((contactData = ContactList2.getContact(ContactList2.getCurrentIndex()))
                        .type == 3) {
                    setActivePopup(10);
                    roomMenu.reset();
                } else if (contactData.type == 4) {
                    setActivePopup(39);
                    mailMenu.reset();
                } else if (contactData.type == 0) {
                    // A group with depth 0, which Delete Group treats as empty, gets a disabled
                    // Expand; otherwise the item reads Expand or Collapse from its selected flag.
                    if (contactData.depth == 0) {
                        groupMenu.replaceItem(0, -1, "Expand", (byte) 2, null, -1, null);
                    } else {
                        groupMenu.replaceItem(0, -1,
                            contactData.selected ? "Expand" : "Collapse",
                            (byte) 1, null, -1, null);
                    }

                    setActivePopup(2);
                    groupMenu.reset();
                } else if (contactData.type == 1) {
                    // Kind 99, the value the presence menu sends for Appear Offline, blocks Chat;
                    // such a contact gets Send Mail when mail and a user name exist, otherwise a
                    // disabled Chat.
                    if (contactData.kind != 99) {
                        chatMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                    } else if (mailUrl != null && contactData.url != null) {
                        chatMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                    } else {
                        chatMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                    }

                    setActivePopup(1);
                    chatMenu.reset();
                }
            } else if (currentScreen == 48 || currentScreen == 44 || currentScreen == 46) {
                // The page menu (38) stores the popup open before it as its index; Continue
                // appears only when the page view's last paint() returned true.
                currentMenu = new MenuList(this, 38, "Menu", getActivePopup());

                if (canContinueLoad) {
                    currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }

                currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                setActivePopup(38);
            }

            repaint();
            return;
        }

        // Unblocks the user named by the selected item of the blocked users popup.
        if (c == unblockCommand) {
            showProgress("Blocked Users", getActivePopup(),
                "Unblocking " + currentMenu.getText(currentMenu.getSelected()));
            serverConnection.sendToggle(currentMenu.getText(currentMenu.getSelected()), false);
            return;
        }

        // Back first closes or steps out of a popup, then steps back in a text box flow, then
        // returns from a screen.
        if (c == backCommand) {
            if (activePopup > 0) {
                switch (activePopup) {
                // Entry menus and the room user menu simply close.
                case 1:
                case 2:
                case 10:
                case 29:
                case 41:
                    setActivePopup(0);
                    break;

                // Settings, presence, chat type and IM list menus go back to the menu of the
                // selected list entry.
                case 3:
                case 9:
                case 25:
                case 27:
                    buildGroupMenuAndGoHome();
                    break;

                case 7:
                    // If the last item holds a value of 3 or below other than -1, as the Create
                    // Room entry built by buildChatRooms() does, Back goes to the room menu;
                    // otherwise the room list is rebuilt.
                    if (currentMenu.getItemValue(currentMenu.getCount() - 1) <= 3 &&
                            currentMenu.getItemValue(currentMenu.getCount() - 1) != -1) {
                        setActivePopup(10);
                        break;
                    }

                    buildChatRooms();
                    break;

                case 8:
                    // The picker returns to the popup it was opened from, or closes when that was
                    // none.
                    setActivePopup((groupPickMenu.getIndex() == -1) ? 0 : groupPickMenu.getIndex());
                    break;

                case 21:
                    // An error opened with index -1 returns to the login screen and deselects the
                    // chat.
                    if (errorDialog.getIndex() == -1) {
                        currentScreen = 15;
                        chatList.clearSelection();
                        setActivePopup(0);
                        break;
                    }

                    setActivePopup(errorDialog.getIndex());

                    // Indexes 7 and 29 name menus built from current data, so they are rebuilt
                    // rather than just reshown.
                    if (errorDialog.getIndex() == 7) {
                        buildChatRooms();
                    } else if (errorDialog.getIndex() == 29) {
                        buildRoomUserMenu();
                    }

                    // A failed IM sign-in moves on to the next IM
                    if (connectStage == 1) {
                        // Fallback order: from 85 to 86, from 86 to 88, and otherwise sign-in ends
                        // on the list; each failed IM is switched off in its setting.
                        if (accountType == 85) {
                            accountType = 86;
                            saveSetting(4, 0);
                            startConnect();
                            break;
                        }

                        if (accountType == 86) {
                            accountType = 88;
                            saveSetting(5, 0);
                            startConnect();
                            break;
                        }

                        saveSetting(7, 0);
                        currentScreen = 10;
                        setActivePopup(0);
                    }

                    break;

                case 22:
                    // A confirmation opened from the IM menu (24) rebuilds it, so its Remove IM
                    // state is current.
                    if (confirmDialog.getIndex() == 24) {
                        buildSignInMenu();
                        break;
                    }

                    setActivePopup(confirmDialog.getIndex());
                    break;

                case 23:
                    // Cancels a wait: back to the popup saved in the progress popup, wake the
                    // connection and stop the popup.
                    setActivePopup(popupDialog.getIndex());
                    serverConnection.wakeUp();
                    popupDialog.stop();
                    break;

                case 24:
                    // Leaving one IM's menu opens the IM list.
                    connectStage = 2;
                    buildOtherImMenu();
                    break;

                case 28:
                    // Photo source popup: back to the page when one is open, otherwise to the room
                    // user menu.
                    if (loadingScreen != null) {
                        currentScreen = 48;
                        setActivePopup(0);
                        break;
                    }

                    setActivePopup(29);
                    buildRoomUserMenu();
                    break;

                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                case 42:
                    // User list popups return to the room user menu, except when opened by Insert
                    // Username (pendingMode 44), which goes back to the text box as a chat message
                    // (pendingMode 7).
                    if (pendingMode != 44) {
                        buildRoomUserMenu();
                        break;
                    }

                    activePopup = 0;
                    pendingMode = 7;
                    display.setCurrent(inputBox);
                    break;

                case 34:
                    // Blocked users list returns to settings.
                    setActivePopup(3);
                    break;

                case 40:
                    // Stops the camera test: step 9 and a cleared flag end it before run() tests
                    // another size.
                    cameraTestStep = 9;
                    cameraCapturing = false;
                    setActivePopup(3);
                    break;

                default:
                    // Other popups return to the popup id stored as their index.
                    setActivePopup(getCurrentMenu().getIndex());
                    break;
                }
            } else if (display.getCurrent() == inputBox) {
                // Back inside a text box steps to the previous box or screen chosen by
                // pendingMode.
                switch (pendingMode) {
                case 0:
                case 1:
                    buildGroupMenuAndGoHome();
                    break;

                case 2:
                    // From the SMS number box back to the message box, which is refilled from
                    // phoneNumber, where the message was kept.
                    openTextInput("SMS Message:", (phoneNumber != null) ? phoneNumber : "",
                        160, 0, 1);
                    return;

                case 4:
                    currentScreen = 3;
                    break;

                case 5:
                    // From the display name box back to an empty mobile number box.
                    openTextInput("Mobile Number", "", 320, 3, 4);
                    return;

                case 6:
                    currentScreen = 17;
                    break;

                case 10:
                    setActivePopup(2);
                    break;

                case 13:
                    currentScreen = 41;
                    break;

                case 15:
                    currentScreen = 40;
                    break;

                case 38:
                    buildRoomUserMenu();
                    break;

                default:
                    break;
                }

                // Every branch that breaks leaves the text box for the canvas.
                display.setCurrent(this);
            } else if (activePopup != -1 && currentScreen != 14 &&
                    currentScreen != 42 && currentScreen != 30) {
                switch (currentScreen) {
                case 3:
                case 17:
                case 23:
                    buildGroupMenuAndGoHome();
                    currentScreen = 10;
                    break;

                case 4:
                    // The Add Contact form for user names returns to the open chat when it was
                    // opened from one.
                    if (chatList.getSelectedIndex() == -1) {
                        currentScreen = 3;
                        break;
                    }

                    currentScreen = 6;
                    break;

                case 9:
                    if (chatList.getSelectedIndex() != -1) {
                        buildRoomUserMenu();
                        break;
                    }

                    buildGroupMenuAndGoHome();
                    currentScreen = 10;
                    break;

                case 11:
                case 34:
                    buildChatRooms();
                    break;

                case 13:
                    currentScreen = 42;
                    break;

                case 22:
                    // IM setup form: during the login sequence (stage 0) the IM is switched off
                    // and the sequence moves on to the next IM; from the IM menu (stage 2) its
                    // sign-in menu returns.
                    if (connectStage == 0) {
                        switch (accountType) {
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

                        handleConnectStep(3);
                        break;
                    }

                    if (connectStage == 2) {
                        connectStage = 4;
                        currentScreen = 10;
                        buildSignInMenu();
                    }

                    break;

                case 40:
                    currentScreen = 41;
                    break;

                case 44:
                case 48:
                    // Page screens only leave cancel mode; the page stays.
                    cancelRequested = false;
                    break;

                case 47:
                    // The file browser returns to browsing and drops the read image.
                    fileSender.mode = 0;
                    fileSender.imageBytes = null;
                    fileSender.statusText = "tobrin.example";
                    break;

                default:
                    break;
                }
            } else {
                // Start and registration screens fall back to the login screen.
                currentScreen = 15;
                setActivePopup(0);
            }

            repaint();
            return;
        }

        // Select runs the selected item of the current popup.
        if (c == selectCommand) {
            MenuList menu;

            // With no popup, or in page cancel mode, Select acts on the page option instead.
            if ((menu = getCurrentMenu()) == null || cancelRequested) {
                loadingScreen.resetOption();
                cancelRequested = false;
                repaint();
                return;
            }

            // Nothing happens when the selected item reports isHighlighted.
            if (!menu.isHighlighted(menu.getSelected())) {
                String choiceLabel = menu.getText(menu.getSelected());

                // Popup-specific handling first; items it does not consume fall through to the
                // label checks below.
                switch (activePopup) {
                case 1:
                case 2:
                case 3:
                case 10:
                case 39: {
                    // Items with a link open it, with the selected contact or group appended
                    String pageUrl;

                    // Links get the selected entry appended: a contact with index 12 and kind 1
                    // adds "cid=12&pres=1", a group with height 3 adds "gid=3".
                    if ((pageUrl = menu.getDetail(menu.getSelected())) != null) {
                        if (activePopup == 1) {
                            selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                            openPage(pageUrl + "cid=" + selectedContact.index +
                                "&pres=" + selectedContact.kind, null, 48);
                            return;
                        }

                        if (activePopup == 2) {
                            groupContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                            openPage(pageUrl + "gid=" + groupContact.height, null, 48);
                            return;
                        }

                        openPage(pageUrl, null, 48);
                        return;
                    }

                    break;
                }

                case 7:
                    if (currentMenu.getDetail(currentMenu.getSelected()) != null) {
                        // Pass the remembered rooms as f1, f2, ... parameters
                        String value = joinRecentRecords();
                        String params = "";
                        int nextIndex = 0;
                        int paramIndex = 1;

                        // The stored names are split on ';' and numbered from 1; since the string
                        // starts with ';', ";lobby;music" gives "f1=&f2=lobby&f3=music".
                        while (value != null && nextIndex < value.length()) {
                            int separator = value.indexOf(";", nextIndex);

                            if (separator == -1) {
                                separator = value.length();
                            }

                            if (params.length() == 0) {
                                params = params + "f" + paramIndex + "=" +
                                    value.substring(nextIndex, separator);
                            } else {
                                params = params + "&f" + paramIndex + "=" +
                                    value.substring(nextIndex, separator);
                            }

                            nextIndex = separator + 1;
                            paramIndex++;
                        }

                        openPage(currentMenu.getDetail(currentMenu.getSelected()) + params,
                            null, 48);
                        return;
                    }

                    // Fixed items: 1 lists all rooms, 2 opens Search, 3 opens Create Room, and 4
                    // and 5 fetch the next and previous page of the same search.
                    if (currentMenu.getItemValue(currentMenu.getSelected()) != -1) {
                        if (currentMenu.getItemValue(currentMenu.getSelected()) == 1) {
                            roomFilter = null;
                            showProgress("Chat Rooms", 0, "Tobrin...");
                            serverConnection.sendRoomList(null, -1, null);
                        } else if (currentMenu.getItemValue(currentMenu.getSelected()) == 2) {
                            currentScreen = 34;
                            setActivePopup(0);
                        } else if (currentMenu.getItemValue(currentMenu.getSelected()) == 3) {
                            roomFilter = null;
                            currentScreen = 11;
                            setActivePopup(0);
                        } else if (currentMenu.getItemValue(currentMenu.getSelected()) == 4) {
                            showProgress("Chat Rooms", 0, "Tobrin...");
                            serverConnection.sendRoomList((roomFilter != null) ? roomFilter : null,
                                ++chatRoomPage, null);
                        } else if (currentMenu.getItemValue(currentMenu.getSelected()) == 5) {
                            showProgress("Chat Rooms", 0, "Tobrin...");
                            serverConnection.sendRoomList((roomFilter != null) ? roomFilter : null,
                                --chatRoomPage, null);
                        }

                        repaint();
                        return;
                    }

                    // A room was chosen: remember it and join
                    addRecent(currentMenu.getText(currentMenu.getSelected()));
                    showProgress("Chat Rooms", 7, "LG MASUK RUM....");
                    serverConnection.sendRequest((short) 703,
                        currentMenu.getText(currentMenu.getSelected()));
                    return;

                case 9:
                    // Presence item values 1, 4, 3 and 99 are sent as the new presence.
                    showProgress("Presence", 0, "Changing Presence");
                    serverConnection.sendPresence(currentMenu.getItemValue(currentMenu.getSelected()));
                    return;

                case 25:
                    // Opens a chat with the chosen IM type for the contact saved by the Chat
                    // action.
                    chatList.addContact(selectedContact,
                        currentMenu.getItemValue(currentMenu.getSelected()), 1);
                    repaint();
                    return;

                case 27:
                    // The item value is the account type, 85 to 88.
                    accountType = currentMenu.getItemValue(currentMenu.getSelected());
                    buildSignInMenu();
                    repaint();
                    return;

                case 28:
                    // From Camera hands the display to the camera form; if the capture object
                    // cannot be created, an error popup reports it instead.
                    if (currentMenu.getText(currentMenu.getSelected()).equals("From Camera")) {
                        try {
                            currentScreen = 45;
                            activePopup = 0;
                            cameraForm.deleteAll();
                            cameraCapture = new PhotoCapture(this);
                            display.setCurrent(cameraForm);
                            return;
                        } catch (Exception e) {
                            display.setCurrent(this);

                            if (pendingMode == 26) {
                                currentScreen = 48;
                            } else {
                                currentScreen = 6;
                            }

                            showDialog("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " +
                                e.getMessage(), pendingMode, "Error", 0, 6, 21);
                            repaint();
                            return;
                        }
                    }

                    if (currentMenu.getText(currentMenu.getSelected()).equals("From Storage")) {
                        // From Storage opens the file browser on screen 47 with task 0.
                        currentScreen = 47;
                        activePopup = 0;
                        fileSender = new FileBrowser(this);
                        fileSender.task = 0;
                        fileSender.start();
                        repaint();
                        return;
                    }

                    if (currentMenu.getText(currentMenu.getSelected()).equals("From Scrapbook")) {
                        // From Scrapbook fetches the address first when unknown, otherwise opens
                        // it.
                        if (photoUrl == null) {
                            showProgress("Send Photo", getActivePopup(), "Tobrin...");
                            serverConnection.sendProfileField((byte) 6, null);
                            return;
                        }

                        openPage(photoUrl, null, 48);
                        repaint();
                    }

                    return;

                case 29: {
                    // Room user menu actions, chosen by label except for linked entries.
                    String label = currentMenu.getText(currentMenu.getSelected());

                    // Linked entries get the session appended: roomName for rooms, gcid for group
                    // chats, imType and cid for one-to-one chats.
                    if (currentMenu.getDetail(currentMenu.getSelected()) != null) {
                        String roomData;

                        if ((selectedSession = chatList.getEntry(chatList.getSelectedIndex()))
                                .getType() == 3) {
                            roomData = "roomName=" + selectedSession.getRoomId();
                        } else if (selectedSession.getType() == 2) {
                            roomData = "gcid=" + selectedSession.getRoomId();
                        } else {
                            roomData = "imType=" + selectedSession.getImType() +
                                "&cid=" + selectedSession.getContactId();
                        }

                        openPage(currentMenu.getDetail(currentMenu.getSelected()) + roomData,
                            null, 48);
                        return;
                    }

                    // Profiles in rooms and group chats need the user list first (pendingMode 40);
                    // a one-to-one chat asks for the peer's profile directly.
                    if (label.equals("View User's Profile")) {
                        if ((selectedSession = chatList.getEntry(chatList.getSelectedIndex()))
                                .getType() == 3) {
                            pendingMode = 40;
                            showProgress("View User's Profile", getActivePopup(), "List room users");
                            serverConnection.sendRequest((short) 707, selectedSession.getRoomId());
                        } else if (selectedSession.getType() == 2) {
                            pendingMode = 40;
                            showProgress("Group Chat", 0, "Tobrin...");
                            serverConnection.sendRequest((short) 754, selectedSession.getRoomId());
                        } else if (selectedSession.getUserName() != null) {
                            showProgress("View Profile", getActivePopup(), "Tobrin...");
                            serverConnection.sendProfileField((byte) 2, selectedSession.getUserName());
                        }

                        selectedSession = null;
                    } else if (label.equals("Invite User")) {
                        currentMenu = new MenuList(this, 32, "Invite User", 0);

                        // Offer the online mig33 contacts other than ourselves
                        synchronized (contactList) {
                            int count = ContactList2.getCount();

                            for (int ix = 0; ix < count; ix++) {
                                // Only contact entries with a user name, an align other than 99
                                // and a name other than the logged-in one are listed.
                                if (ContactList2.getContact(ix).type == 1 &&
                                        ContactList2.getContact(ix).url != null &&
                                        ContactList2.getContact(ix).align != 99 &&
                                        !ContactList2.getContact(ix).url.equals(
                                            ProtocolThread.credentials[0])) {
                                    currentMenu.addItem(-1, ContactList2.getContact(ix).url,
                                        (byte) 1, null, -1);
                                }
                            }
                        }

                        // An empty list shows a warning that returns to the room user menu (index
                        // 29).
                        if (currentMenu.getCount() == 0) {
                            showDialog("None of your contacts are online.", pendingMode,
                                "Warning", 29, currentScreen, 21);
                        } else {
                            setActivePopup(32);
                        }
                    } else if (label.equals("Private Chat")) {
                        // Private Chat, Kick User and Mute User all fetch the room's user list
                        // with 707; pendingMode 41, 39 and 105 record which action the list is
                        // for.
                        pendingMode = 41;
                        showProgress("Private Chat", 29, "Tobrin...");
                        serverConnection.sendRequest((short) 707,
                            chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    } else if (label.equals("Kick User")) {
                        pendingMode = 39;
                        showProgress("Kick User", 29, "Tobrin...");
                        serverConnection.sendRequest((short) 707,
                            chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    } else if (label.equals("Mute User")) {
                        pendingMode = 105;
                        showProgress("Mute User", 29, "Tobrin...");
                        serverConnection.sendRequest((short) 707,
                            chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    } else if (label.equals("Leave Room")) {
                        showProgress("Leave Room", 0, "tobrin.example");
                        serverConnection.sendRequest((short) 704,
                            chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    } else if (label.equals("Add to Contact List")) {
                        // With a known user name the Add Contact form opens prefilled; otherwise
                        // the group chat's members are fetched (754) and picked in popup 35 with
                        // pendingMode 42.
                        if (chatList.getEntry(chatList.getSelectedIndex()).getUserName() != null) {
                            formScreen = new FormScreen("Add mig33 contact", 4,
                                    chatList.getEntry(chatList.getSelectedIndex()).getUserName());
                            currentScreen = 4;
                            setActivePopup(0);
                        } else {
                            pendingMode = 42;
                            showProgress("Group Chat", 0, "Tobrin...");
                            serverConnection.sendRequest((short) 754,
                                chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                        }
                    } else if (label.equals("Block User")) {
                        // Block asks for confirmation first; Continue with pendingMode 35 sends
                        // the block.
                        pendingMode = 35;
                        confirmDialog = new MenuList(this, 22, "Block User", getActivePopup());
                        confirmDialog.wrapText("Are you sure you would like to block " +
                            chatList.getEntry(chatList.getSelectedIndex()).getUserName() + " ?");
                        setActivePopup(22);
                    } else if (label.equals("Close Chat")) {
                        // Group chats are left on the server with 753; other chats are just
                        // removed from the list.
                        if (chatList.getEntry(chatList.getSelectedIndex()).getType() == 2) {
                            showProgress("Leave Room", 0, "Leaving group chat...");
                            serverConnection.sendRequest((short) 753,
                                chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                        } else {
                            chatList.removeSelected();
                            setActivePopup(0);
                        }
                    } else if (label.equals("Send Photo")) {
                        // Photo source menu; pendingMode -1 later sends the chosen photo into this
                        // chat.
                        currentMenu = new MenuList(this, 28, "Send Photo", getActivePopup());
                        pendingMode = -1;
                        currentMenu.addItem(-1, "From Camera",
                            UiUtils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
                        currentMenu.addItem(-1, "From Storage",
                            UiUtils.hasFileConnection() ? (byte) 1 : (byte) 2, null, -1);
                        currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                        setActivePopup(28);
                    }

                    repaint();
                    return;
                }

                case 30:
                    // Kicks the chosen user (706) from the selected room.
                    showProgress("Kick User", 0, "Request Kick...");
                    serverConnection.sendWithType((short) 706,
                        currentMenu.getText(currentMenu.getSelected()),
                        chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    return;

                case 31:
                    // Item 0 lets the user type a name (pendingMode 38); any other item opens a
                    // one-to-one chat with that user.
                    if (currentMenu.getSelected() == 0) {
                        openTextInput("Enter Username", "", 320, 0, 38);
                        return;
                    }

                    (tempContact = new ItemData(currentMenu.getText(currentMenu.getSelected()),
                            1, 1, 0)).setField(57, currentMenu.getText(currentMenu.getSelected()));
                    chatList.addContact(tempContact, 1, 1);
                    setActivePopup(0);
                    repaint();
                    return;

                case 32:
                    showProgress("Invite User", getActivePopup(), "Inviting user...");
                    // The user name is sent only for one-to-one chats; rooms and group chats send
                    // their room id.
                    serverConnection.sendInvite(
                        (chatList.getEntry(chatList.getSelectedIndex()).getRoomId() != null)
                        ? null : chatList.getEntry(chatList.getSelectedIndex()).getUserName(),
                        currentMenu.getText(currentMenu.getSelected()),
                        chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    return;

                case 33:
                    if (pendingMode == 44) {
                        // Append the chosen user name to the message being written
                        phoneNumber = inputBox.getString().trim();
                        inputBox.setString(phoneNumber + " " +
                            currentMenu.getText(currentMenu.getSelected()));
                        activePopup = 0;
                        pendingMode = 7;
                        display.setCurrent(inputBox);
                        return;
                    }

                    // Otherwise opens the chosen user's profile.
                    showProgress("View Profile", getActivePopup(), "Tobrin...");
                    serverConnection.sendProfileField((byte) 2,
                        currentMenu.getText(currentMenu.getSelected()));
                    return;

                case 35:
                    // A member picked for Add Contact (pendingMode 42) opens the prefilled Add
                    // Contact form.
                    if (pendingMode == 42) {
                        formScreen = new FormScreen("Add mig33 contact", 4,
                                currentMenu.getText(currentMenu.getSelected()));
                        currentScreen = 4;
                        setActivePopup(0);
                    }

                    repaint();
                    return;

                case 36:
                    // Saves the item position 0 to 8 as the camera setting and returns to the
                    // settings menu.
                    saveSetting(8, currentMenu.getSelected());
                    setActivePopup(currentMenu.getIndex());
                    repaint();
                    return;

                case 38:
                    // Page menu: Continue closes it and runs the Continue command again; Close
                    // Window clears the history and returns to the list or chat.
                    if (!currentMenu.getText(currentMenu.getSelected()).equals("Close Chat") &&
                            !currentMenu.getText(currentMenu.getSelected()).equals("Close Window")) {
                        if (currentMenu.getText(currentMenu.getSelected()).equals("Continue")) {
                            setActivePopup(0);
                            commandAction(continueCommand, this);
                        }
                    } else {
                        if (chatList.getSelectedIndex() == -1) {
                            currentScreen = 10;
                        } else {
                            currentScreen = 6;
                        }

                        HtmlPageView.clearHistory();
                        setActivePopup(0);
                        loadingScreen = null;
                    }

                    repaint();
                    return;

                case 41:
                    // A recent number fills the selected form field.
                    formScreen.setValue(formScreen.getSelected(),
                        currentMenu.getText(currentMenu.getSelected()));
                    setActivePopup(0);
                    repaint();
                    break;

                case 42:
                    // A hint on the entry means the user is already muted
                    if (getCurrentMenu().getHint(getCurrentMenu().getSelected()) != null) {
                        showProgress("Mute User", 0, "Request Un-Mute...");
                        serverConnection.sendWithType((short) 710,
                            currentMenu.getText(currentMenu.getSelected()),
                            chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                        return;
                    }

                    showProgress("Mute User", 0, "Request Mute...");
                    serverConnection.sendWithType((short) 709,
                        currentMenu.getText(currentMenu.getSelected()),
                        chatList.getEntry(chatList.getSelectedIndex()).getRoomId());
                    return;

                default:
                    break;
                }

                if (choiceLabel.compareTo("Chat") == 0) {
                    // Offer every IM the contact can be reached on
                    int chatType = 1;
                    selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                    currentMenu = new MenuList(this, 25, "Chat", getActivePopup());

                    // Each IM is offered when it is enabled, the contact has an address for it and
                    // that IM's presence field is not 99.
                    if (selectedContact.url != null && selectedContact.align != 99) {
                        currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
                    }

                    if (msnEnabled && selectedContact.hintText != null &&
                            selectedContact.style != 99) {
                        currentMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
                        chatType = 4;
                    }

                    if (yahooEnabled && selectedContact.label != null &&
                            selectedContact.colorIndex != 99) {
                        currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
                        chatType = 6;
                    }

                    if (gtalkEnabled && selectedContact.extra != null &&
                            selectedContact.fontSize != 99) {
                        currentMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
                        chatType = 8;
                    }

                    if (aimEnabled && selectedContact.tag != null &&
                            selectedContact.aimPresence != 99) {
                        currentMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
                        chatType = 5;
                    }

                    if (currentMenu.getCount() > 1) {
                        setActivePopup(25);
                    } else {
                        chatList.addContact(selectedContact, chatType, 1);
                    }

                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Send Mail") == 0) {
                    // Mail goes through a text box; Continue with pendingMode 8 sends it.
                    selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                    openTextInput("Write Message:", null, 320, 0, 8);
                    activePopup = 0;
                    return;
                }

                if (choiceLabel.compareTo("View Profile") == 0) {
                    String userName;

                    // Only contacts with a user name have a profile; for others nothing happens.
                    if ((userName = ContactList2.getContact(ContactList2.getCurrentIndex()).url) != null) {
                        showProgress("View Profile", getActivePopup(), "Tobrin...");
                        serverConnection.sendProfileField((byte) 2, userName);
                        return;
                    }

                    return;
                }

                if (choiceLabel.compareTo("View Details") == 0) {
                    // Fills the details form by matching text item labels to the contact's fields.
                    selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                    formScreen = new FormScreen("Contact Details", 9, null);

                    for (int ix = 0; ix < formScreen.getItemCount(); ix++) {
                        if (formScreen.getItemType(ix) == 0) {
                            if (formScreen.getItemLabel(ix).compareTo("Display Name") == 0) {
                                formScreen.setValue(ix, selectedContact.title);
                            } else if (formScreen.getItemLabel(ix).compareTo("mig33 Username") == 0 &&
                                    selectedContact.url != null) {
                                formScreen.setValue(ix, selectedContact.url);
                            } else if (formScreen.getItemLabel(ix).compareTo("Mobile Number") == 0) {
                                formScreen.setValue(ix, selectedContact.value);
                            } else if (formScreen.getItemLabel(ix).compareTo("MSN Username") == 0) {
                                formScreen.setValue(ix, selectedContact.hintText);
                            } else if (formScreen.getItemLabel(ix).compareTo("Yahoo! ID") == 0) {
                                formScreen.setValue(ix, selectedContact.label);
                            } else if (formScreen.getItemLabel(ix).compareTo("AIM Username") == 0) {
                                formScreen.setValue(ix, selectedContact.tag);
                            } else if (formScreen.getItemLabel(ix).compareTo("Gtalk Username") == 0) {
                                formScreen.setValue(ix, selectedContact.extra);
                            }
                        }
                    }

                    currentScreen = 9;
                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Sign In") == 0) {
                    // Service codes: 85 sends 2, 86 sends 4, 88 sends 3 and anything else 6;
                    // sign-in uses request 206 with the offline-contacts flag, sign-out 302.
                    showProgress("Connect", getActivePopup(), "Connecting to " + getAccountName());
                    serverConnection.sendConfig((short) 206,
                        (accountType == 85) ? 2 : ((accountType == 86) ? 4
                        : ((accountType == 88) ? 3 : 6)), 1, showOfflineContacts);
                    return;
                }

                if (choiceLabel.compareTo("Sign Out") == 0) {
                    showProgress("Disconnect", getActivePopup(),
                        "Disconnecting from " + getAccountName());
                    serverConnection.sendConfig((short) 302,
                        (accountType == 85) ? 2 : ((accountType == 86) ? 4
                        : ((accountType == 88) ? 3 : 6)), -1, false);
                    return;
                }

                if (choiceLabel.compareTo("Add/Edit IM") == 0) {
                    // IM details are fetched with 905 when not yet known; otherwise the setup form
                    // opens prefilled with this IM's user name and password fields, empty strings
                    // when absent.
                    connectStage = 2;

                    if (accountInfo == null) {
                        showProgress("IM Details", getActivePopup(), "Tobrin...");
                        serverConnection.sendEmpty((short) 905);
                        return;
                    }

                    if (accountType == 85) {
                        formScreen = new FormScreen("MSN Setup", 22, "MSN");
                        formScreen.setValues(
                            (accountInfo.getStringValue((short) 15) != null)
                            ? accountInfo.getStringValue((short) 15) : "",
                            (accountInfo.getStringValue((short) 16) != null)
                            ? accountInfo.getStringValue((short) 16) : "");
                    } else if (accountType == 86) {
                        formScreen = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                        formScreen.setValues(
                            (accountInfo.getStringValue((short) 18) != null)
                            ? accountInfo.getStringValue((short) 18) : "",
                            (accountInfo.getStringValue((short) 19) != null)
                            ? accountInfo.getStringValue((short) 19) : "");
                    } else if (accountType == 87) {
                        formScreen = new FormScreen("Gtalk Setup", 22, "Google Talk");
                        formScreen.setValues(
                            (accountInfo.getStringValue((short) 24) != null)
                            ? accountInfo.getStringValue((short) 24) : "",
                            (accountInfo.getStringValue((short) 25) != null)
                            ? accountInfo.getStringValue((short) 25) : "");
                    } else if (accountType == 88) {
                        formScreen = new FormScreen("AIM Setup", 22, "AIM");
                        formScreen.setValues(
                            (accountInfo.getStringValue((short) 21) != null)
                            ? accountInfo.getStringValue((short) 21) : "",
                            (accountInfo.getStringValue((short) 22) != null)
                            ? accountInfo.getStringValue((short) 22) : "");
                    }

                    currentScreen = 22;
                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Open Chat Rooms") == 0) {
                    // Clears the list and requests rooms with the recently joined names attached.
                    roomFilter = null;
                    chatRooms.removeAllElements();
                    showProgress("Chat Rooms", 0, "Tobrin...");
                    serverConnection.sendRoomList(null, -1, joinRecentRecords());
                    return;
                }

                if (choiceLabel.compareTo("Open Mail") == 0) {
                    openPage(mailUrl, null, 48);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Expand") == 0) {
                    // Expand and Collapse change the group under the cursor; Collapse also sets
                    // the list's collapsed flag.
                    synchronized (contactList) {
                        contactList.setGroupCollapsed(false, ContactList2.getCurrentIndex());
                    }

                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Collapse") == 0) {
                    contactList.setGroupCollapsed(true, ContactList2.getCurrentIndex());
                    ContactList2.setCollapsed(true);
                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Delete Contact") == 0) {
                    // Confirmation first; Continue with pendingMode 21 deletes with request 406.
                    // The extra warning appears when the contact has any IM address.
                    pendingMode = 21;
                    selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                    confirmDialog = new MenuList(this, 22, "Delete Contact", getActivePopup());
                    confirmDialog.wrapText("You are about to delete \"" + selectedContact.title +
                        "\" from your contact list." +
                        ((selectedContact.hintText == null && selectedContact.label == null &&
                        selectedContact.tag == null && selectedContact.extra == null)
                        ? "" : "This will also delete this contact from your desktop IM."));
                    setActivePopup(22);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Delete Group") == 0) {
                    // A group can be deleted only when its depth is 0 and another group remains;
                    // Continue with pendingMode 22 sends request 409.
                    groupContact = ContactList2.getContact(ContactList2.getCurrentIndex());

                    if (groupContact.depth == 0) {
                        if (contactList.getGroups().size() > 1) {
                            pendingMode = 22;
                            confirmDialog = new MenuList(this, 22, "Delete Group", getActivePopup());
                            confirmDialog.wrapText("You are about to delete the group \"" +
                                groupContact.name + "\" from your contact list.");
                            setActivePopup(22);
                        } else {
                            showDialog("You must have at least one group.", pendingMode,
                                "Warning", 2, currentScreen, 21);
                        }
                    } else {
                        showDialog("Group must be empty and must not contain hidden contacts.",
                            pendingMode, "Warning", 2, currentScreen, 21);
                    }

                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Exit") == 0) {
                    // Logout request 300 behind a progress popup.
                    showProgress("Logout", 0, "Logging Out...");
                    serverConnection.sendEmpty((short) 300);
                    return;
                }

                if (choiceLabel.compareTo("About mig33") == 0) {
                    currentScreen = 1;
                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Make Call") == 0) {
                    // Make Call needs an activated account; otherwise a confirmation whose
                    // Continue (pendingMode 23) opens the activation screen.
                    if (accountActivated) {
                        currentScreen = 17;
                        setActivePopup(0);
                        formScreen = new FormScreen("Make Call", 17, null);

                        ItemData contact = ContactList2.getContact(ContactList2.getCurrentIndex());
                        boolean hasDestination = true;

                        // Prefill the numbers; without a destination the "call" action is kept
                        for (int ix = 0; ix < formScreen.getItemCount(); ix++) {
                            if (formScreen.getItemType(ix) == 0 || formScreen.getItemType(ix) == 3) {
                                if (formScreen.getItemLabel(ix) != null &&
                                        formScreen.getItemLabel(ix).equals("Destination Number")) {
                                    // Only a contact entry with a number fills the destination;
                                    // otherwise the field is removed and hasDestination cleared.
                                    if (contact.type == 1 && contact.value != null) {
                                        formScreen.setValue(ix, contact.value);
                                    } else {
                                        formScreen.removeItem(ix);
                                        hasDestination = false;
                                    }
                                } else if (formScreen.getItemLabel(ix) != null &&
                                        formScreen.getItemLabel(ix).equals("Origin Number")) {
                                    formScreen.setValue(ix, callerNumber);

                                    // With a destination, the loop advances from the origin field
                                    // to the next item of type 5 and removes that item.
                                    if (hasDestination) {
                                        for (; formScreen.getItemType(ix) != 5; ix++) {
                                        }

                                        formScreen.removeItem(ix);
                                    }

                                    // Nothing after the origin field is prefilled.
                                    break;
                                }
                            }
                        }
                    } else {
                        mustActivate = true;
                        confirmDialog = new MenuList(this, 22, "Info", getActivePopup());
                        confirmDialog.wrapText("You need to activate your account first.");
                        setActivePopup(22);
                        pendingMode = 23;
                    }

                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Add Contact") == 0) {
                    currentScreen = 3;
                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Invite Friend") == 0) {
                    currentScreen = 23;
                    setActivePopup(0);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("My Scrapbook") == 0) {
                    if (scrapbookUrl == null) {
                        showProgress("My Scrapbook", getActivePopup(), "Tobrin...");
                        serverConnection.sendProfileField((byte) 1, null);
                        return;
                    }

                    openPage(scrapbookUrl, null, 48);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("mig33 Community") == 0) {
                    if (communityUrl == null) {
                        showProgress("mig33 Community", getActivePopup(), "Tobrin...");
                        serverConnection.sendProfileField((byte) 5, null);
                        return;
                    }

                    openPage(communityUrl, null, 48);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Add Group") == 0 ||
                        choiceLabel.compareTo("Rename Group") == 0) {
                    if (choiceLabel.compareTo("Add Group") == 0) {
                        pendingMode = 0;
                    } else if (choiceLabel.compareTo("Rename Group") == 0) {
                        pendingMode = 10;
                        groupContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                    }

                    setActivePopup(0);
                    openTextInput(choiceLabel.equals("Add Group") ? "Group Name" : "New Group Name",
                        "", 320, 0, pendingMode);
                    return;
                }

                if (choiceLabel.compareTo("Send SMS") == 0) {
                    // SMS takes two text boxes: the message (pendingMode 1), then the number
                    // (pendingMode 2), prefilled from a selected contact.
                    if (accountActivated) {
                        pendingMode = 1;
                        selectedContact = null;
                        groupContact = null;

                        if (ContactList2.getContact(ContactList2.getCurrentIndex()).type == 1) {
                            selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                        }

                        setActivePopup(0);
                        openTextInput("SMS Message:", "", 160, 0, 1);
                        return;
                    }

                    mustActivate = true;
                    pendingMode = 23;
                    confirmDialog = new MenuList(this, 22, "Info", getActivePopup());
                    confirmDialog.wrapText("You need to activate your account first.");
                    setActivePopup(22);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Settings") == 0) {
                    // Item 3 shows the live connection mode, HTTP while Main.mode is modeIdle.
                    setActivePopup(3);
                    settingsMenu.reset();
                    settingsMenu.replaceItem(3, -1, "Current Conn.", (byte) 2,
                        (Main.mode == Main.modeIdle) ? "HTTP" : "TCP", -1, null);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Move to Group") == 0) {
                    // Picker (popup 8) for the selected contact; Finish on the list screen moves
                    // it.
                    selectedContact = ContactList2.getContact(ContactList2.getCurrentIndex());
                    showGroupPicker("Add to Group", getActivePopup());
                    setActivePopup(8);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Set Presence") == 0) {
                    // Item values are the presence codes sent from popup 9.
                    currentMenu = new MenuList(this, 9, "Presence", 0);
                    currentMenu.addItem(8, "Online", (byte) 1, null, 1);
                    currentMenu.addItem(9, "Away", (byte) 1, null, 4);
                    currentMenu.addItem(10, "Busy", (byte) 1, null, 3);
                    currentMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
                    setActivePopup(9);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Other IM") == 0) {
                    buildOtherImMenu();
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Save Password") == 0) {
                    // The toggle is written first and the label read back from the store, so the
                    // menu shows what was saved.
                    saveSetting(1, (getSetting(1) == 1) ? 0 : 1);
                    settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1,
                        (getSetting(1) == 1) ? "ON" : "OFF", -1, null);
                    setActivePopup(3);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Sound") == 0) {
                    saveSetting(2, (getSetting(2) == 1) ? 0 : 1);
                    settingsMenu.replaceItem(1, -1, "Sound", (byte) 1,
                        (getSetting(2) == 1) ? "ON" : "OFF", -1, null);
                    setActivePopup(3);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Emoticons") == 0) {
                    // Emoticons are toggled in memory and then saved, so drawing follows the
                    // change at once.
                    emoticonsOn = (emoticonsOn == 1) ? 0 : 1;
                    saveSetting(11, emoticonsOn);
                    settingsMenu.replaceItem(4, -1, "Emoticons", (byte) 1,
                        (emoticonsOn == 1) ? "ON" : "OFF", -1, null);
                    setActivePopup(3);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Clear Cache") == 0) {
                    // Only shows progress and sets the flag; run() does the clearing, stops the
                    // popup and returns to settings.
                    showProgress("Clear Cache", getActivePopup(), "tobrin.example");
                    clearCacheRequested = true;
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("My Account") == 0) {
                    // The account and profile pages are fetched with types 4 and 3 when their
                    // address is unknown.
                    if (myAccountUrl == null) {
                        showProgress("My Account", getActivePopup(), "Tobrin...");
                        serverConnection.sendProfileField((byte) 4, null);
                        return;
                    }

                    openPage(myAccountUrl, null, 48);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("My Profile") == 0) {
                    if (myProfileUrl == null) {
                        showProgress("My Profile", getActivePopup(), "Tobrin...");
                        serverConnection.sendProfileField((byte) 3, null);
                        return;
                    }

                    openPage(myProfileUrl, null, 48);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Remove IM") == 0) {
                    // Removal needs confirmation; Continue with pendingMode 30 clears this IM's
                    // login, and Back returns to the IM menu (index 24).
                    pendingMode = 30;
                    confirmDialog = new MenuList(this, 22, "Remove IM", 24);
                    confirmDialog.wrapText("Removing " + getAccountName() +
                        " IM will remove all " + getAccountName() +
                        " contacts as well as your login details for that messenger.");
                    setActivePopup(22);
                    repaint();
                    return;
                }

                if (choiceLabel.compareTo("Blocked Users") == 0) {
                    // Blocked users are requested with sendAck().
                    showProgress("Blocked Users", getActivePopup(), "Tobrin...");
                    serverConnection.sendAck();
                    return;
                }

                if (choiceLabel.compareTo("Camera Settings") == 0 ||
                        choiceLabel.compareTo("Camera Retest") == 0) {
                    // Retest clears the stored calibration so every size is tested again.
                    if (choiceLabel.compareTo("Camera Retest") == 0) {
                        saveSetting(9, 0);
                    }

                    cameraTestStep = 1;

                    // Untested camera: let the UI thread try every size first
                    if (getSetting(9) == 0) {
                        cameraCapturing = true;
                        currentMenu = new MenuList(this, 40, "Camera Settings", 3);
                        // Progress shows cameraTestStep times 10: step 1 shows 10%, and run()
                        // updates it after each size.
                        currentMenu.wrapText("SABAR...." + (cameraTestStep * 10) + "%");
                        setActivePopup(40);

                        // Wakes run() from its idle wait so the test starts now.
                        synchronized (this) {
                            try {
                                notify();
                            } catch (Exception e) {
                            }
                        }

                        return;
                    }

                    // Already tested: the size menu opens with untested or failed sizes disabled.
                    buildCameraMenu();
                    repaint();
                    return;
                }
            }
        } else {
            if (c == writeCommand) {
                // Write opens a fresh message box; group and room chats also get Insert Username.
                pendingMode = 7;
                setActivePopup(0);
                inputBox = new TextBox("", "", 320, 0);
                inputBox.addCommand(sendCommand);
                inputBox.addCommand(backCommand);
                inputBox.addCommand(emoticonCommand);

                if (chatList.getEntry(chatList.getSelectedIndex()).getType() == 2 ||
                        chatList.getEntry(chatList.getSelectedIndex()).getType() == 3) {
                    inputBox.addCommand(insertUsernameCommand);
                }

                inputBox.setCommandListener(this);
                inputBox.setTitle("Write Message:");
                display.setCurrent(inputBox);
                // Fire then sends the message.
                lastCommand = sendCommand;
                return;
            }

            if (c == backMsgCommand) {
                // History Back first leaves cancel mode; otherwise it reopens the previous page,
                // which openPage() pushes onto the history again.
                if (cancelRequested) {
                    cancelRequested = false;
                    return;
                }

                String back;

                if ((back = HtmlPageView.popHistory()) != null) {
                    openPage(back, null, 48);
                }

                return;
            }

            // Commands other than Continue and Send: Finish, Edit and Exit.
            if (c != continueCommand && c != sendCommand) {
                // Finish completes the group picker: the chosen group's value goes with the add,
                // move or accept request of the current screen.
                if (c == finishCommand) {
                    if (currentScreen == 3) {
                        // Adding by phone number: the name is in the text box and the number in
                        // phoneNumber.
                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Mobile Number")) {
                            showProgress("Add Contact", 8, "tobrin.example");
                            serverConnection.sendContactInfo(inputBox.getString(), phoneNumber,
                                null, null, null, null, null,
                                groupPickMenu.getItemValue(groupPickMenu.getSelected()), false);
                            return;
                        }
                    } else {
                        if (currentScreen == 10) {
                            showProgress("Move to Group", 8, "tobrin.example");
                            serverConnection.sendContactAdd(selectedContact.index,
                                groupPickMenu.getItemValue(groupPickMenu.getSelected()));
                            return;
                        }

                        // Adding by user name: phoneNumber holds the user name and mustActivate
                        // the share-mobile choice.
                        if (currentScreen == 4) {
                            showProgress("Add Contact", 0, "tobrin.example");
                            serverConnection.sendContactInfo(null, null, phoneNumber, null,
                                null, null, null,
                                groupPickMenu.getItemValue(groupPickMenu.getSelected()), mustActivate);
                            return;
                        }

                        if (currentScreen == 8) {
                            String[] request = (String[]) pendingRequests.firstElement();
                            showProgress("Accept Contact", 0, "tobrin.example");
                            serverConnection.sendBlock(request[0], mustActivate, allowShareMobile,
                                groupPickMenu.getItemValue(groupPickMenu.getSelected()));
                            return;
                        }
                    }
                } else if (c == editCommand) {
                    // Edit opens a text box for text fields or toggles checkboxes; pendingMode
                    // records where the entered text goes back.
                    pendingMode = 50;

                    switch (currentScreen) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                    case 30:
                        // Types 0, 16 and 1 are text fields; type 6 is a checkbox and toggles in
                        // place; other types do nothing.
                        if (formScreen.getItemType(formScreen.getSelected()) != 0 &&
                                formScreen.getItemType(formScreen.getSelected()) != 16 &&
                                formScreen.getItemType(formScreen.getSelected()) != 1) {
                            if (formScreen.getItemType(formScreen.getSelected()) == 6) {
                                formScreen.setChecked(formScreen.getSelected(),
                                    !formScreen.isChecked(formScreen.getSelected()));
                                repaint();
                                return;
                            }

                            break;
                        }

                        if (currentScreen == 9) {
                            pendingMode = 11;
                        } else if (currentScreen == 15) {
                            pendingMode = 9;
                        } else if (currentScreen == 22) {
                            pendingMode = 25;
                        }

                        // Constraints: 3 (PHONENUMBER) for Mobile Number, 65536 (PASSWORD) for
                        // Password except on registration, 0 (ANY) otherwise.
                        openTextInput(formScreen.getItemLabel(formScreen.getSelected()),
                            (formScreen.getItemValue(formScreen.getSelected()) != null)
                            ? formScreen.getItemValue(formScreen.getSelected()) : "", 320,
                            formScreen.getItemLabel(formScreen.getSelected()).equals("Mobile Number") ? 3
                            : (formScreen.getItemLabel(formScreen.getSelected()).equals("Password") &&
                            currentScreen != 30) ? 65536 : 0, pendingMode);
                        return;

                    case 8:
                        popupForm.setChecked(popupForm.getSelected(),
                            !popupForm.isChecked(popupForm.getSelected()));
                        repaint();
                        return;

                    default: {
                        // Other screens use mode 27, with phone number entry on the invite and
                        // call forms and NUMERIC (2) for the port.
                        pendingMode = 27;
                        int constraints = 0;

                        if (currentScreen == 23) {
                            if (formScreen.getItemLabel(formScreen.getSelected()).equals("Mobile Number")) {
                                constraints = 3;
                            }
                        } else if (currentScreen == 17) {
                            if (formScreen.getItemType(formScreen.getSelected()) == 6) {
                                formScreen.setChecked(formScreen.getSelected(),
                                    !formScreen.isChecked(formScreen.getSelected()));
                                repaint();
                                return;
                            }

                            pendingMode = 6;
                            constraints = 3;
                        } else if (currentScreen == 40) {
                            pendingMode = 15;
                            constraints = 3;
                        } else if (currentScreen == 14) {
                            pendingMode = 24;
                            constraints = 3;
                        } else if (currentScreen == 13 &&
                                formScreen.getItemLabel(formScreen.getSelected()).equals("Port")) {
                            constraints = 2;
                        }

                        openTextInput(formScreen.getItemLabel(formScreen.getSelected()),
                            (formScreen.getItemValue(formScreen.getSelected()) != null)
                            ? formScreen.getItemValue(formScreen.getSelected()) : "", 320,
                            constraints, pendingMode);
                        return;
                    }
                    }
                } else if (c == exitCommand) {
                    // Exit logs out first when signed in; the login, start and first-run screens
                    // exit directly.
                    if (currentScreen != 15 && currentScreen != 42 && currentScreen != 49) {
                        showProgress("Logout", 0, "Logging Out...");
                        serverConnection.sendEmpty((short) 300);
                        return;
                    }

                    midlet.exit();
                }
            } else {
                // Continue with a popup open: pendingMode says what the popup confirms.
                if (activePopup > 0) {
                    switch (pendingMode) {
                    case 12:
                    case 16:
                        setActivePopup(0);

                        if (pendingMode == 12) {
                            currentScreen = 15;
                        }

                        break;

                    // Announcement acknowledged: the login sequence resumes at step 3.
                    case 14:
                        announcementText = null;
                        setActivePopup(0);
                        pendingMode = 0;
                        handleConnectStep(3);
                        break;

                    case 15:
                        // Sends request 205 with the text box contents when they are not empty.
                        if (hasInputText()) {
                            trimTrailingNul();
                            showProgress("Resend Code", 0, "Requesting Authentication Code...");
                            serverConnection.sendRequest((short) 205, inputBox.getString());
                        }

                        return;

                    case 18:
                        // Without a menu-raised activation the login sequence resumes at step 1; a
                        // prompt raised from a menu returns to the list.
                        if (!mustActivate) {
                            handleConnectStep(1);
                            break;
                        }

                        mustActivate = false;
                        currentScreen = 10;
                        setActivePopup(0);
                        break;

                    case 19:
                        setActivePopup(3);
                        break;

                    case 20:
                        handleConnectStep(1);
                        break;

                    case 21:
                        showProgress("Delete Contact", 0, "tobrin.example");
                        serverConnection.sendIntRequest((short) 406, selectedContact.index);
                        return;

                    case 22:
                        showProgress("Delete Group", 0, "tobrin.example");
                        serverConnection.sendIntRequest((short) 409, groupContact.height);
                        return;

                    case 23:
                        currentScreen = 41;
                        setActivePopup(0);
                        break;

                    case 28:
                        // Places the call to phoneNumber through the phone.
                        setActivePopup(0);
                        makeCall(phoneNumber);
                        break;

                    case 29:
                        // Asks the server to call back, with phoneNumber and callbackNumber.
                        showProgress("Make Call", 0, "Request Call Back...");
                        serverConnection.sendOffer(phoneNumber, callbackNumber, 0, 1);
                        break;

                    case 30:
                        // Clear the stored login of the IM being removed
                        connectStage = 3;

                        // Adds empty user name and password fields for this IM, which
                        // sendSetupAck() then sends; connectStage 3 marks the removal.
                        if (accountInfo == null) {
                            accountInfo = new Packet((short) 906);
                        }

                        if (accountType == 85) {
                            showProgress("Remove IM", getActivePopup(), "Remove MSN...");
                            accountInfo.addField(new AccountField((short) 15, ""));
                            accountInfo.addField(new AccountField((short) 16, ""));
                        } else if (accountType == 86) {
                            showProgress("Remove IM", getActivePopup(), "Remove YAHOO...");
                            accountInfo.addField(new AccountField((short) 18, ""));
                            accountInfo.addField(new AccountField((short) 19, ""));
                        } else if (accountType == 88) {
                            showProgress("Remove IM", getActivePopup(), "Remove AIM...");
                            accountInfo.addField(new AccountField((short) 21, ""));
                            accountInfo.addField(new AccountField((short) 22, ""));
                        } else if (accountType == 87) {
                            showProgress("Remove IM", getActivePopup(), "Remove GTalk...");
                            accountInfo.addField(new AccountField((short) 24, ""));
                            accountInfo.addField(new AccountField((short) 25, ""));
                        }

                        serverConnection.sendSetupAck();
                        break;

                    case 35:
                        // Blocks the user of the open chat, returning to the room user menu (index
                        // 29) on cancel.
                        showProgress("Block User", 29, "tobrin.example");
                        serverConnection.sendToggle(
                            chatList.getEntry(chatList.getSelectedIndex()).getUserName(), true);
                        break;

                    case 38:
                        // Opens a one-to-one chat with the typed name, lower-cased, only when it
                        // equals one of the listed names from item 2 on.
                        if (hasInputText() && currentMenu != null) {
                            boolean shouldAdd = false;

                            for (int ix = 2; ix < currentMenu.getCount(); ix++) {
                                if (inputBox.getString().toLowerCase().equals(currentMenu.getText(ix))) {
                                    shouldAdd = true;
                                    break;
                                }
                            }

                            if (shouldAdd) {
                                (tempContact = new ItemData(inputBox.getString().toLowerCase(), 1, 1, 0))
                                    .setField(57, inputBox.getString().toLowerCase());
                                chatList.addContact(tempContact, 1, 1);
                                display.setCurrent(this);
                            }
                        }

                        break;

                    case 43:
                        // Info popup acknowledged: back to the popup saved in its index.
                        setActivePopup(infoDialog.getIndex());
                        break;

                    case 46:
                        // Closes the popup and runs Continue again for the screen below.
                        setActivePopup(0);
                        commandAction(continueCommand, this);
                        break;

                    default:
                        break;
                    }

                    repaint();
                    return;
                }

                // Continue in a text box: pendingMode says where the text goes.
                if (display.getCurrent() == inputBox) {
                    switch (pendingMode) {
                    // Add group (0), rename group (10) and send mail (8) all need non-empty text.
                    case 0:
                    case 8:
                    case 10:
                        if (hasInputText()) {
                            if (pendingMode == 0) {
                                showProgress("Add Group", 0, "tobrin.example");
                                serverConnection.sendNotice(inputBox.getString());
                                return;
                            }

                            if (pendingMode == 10) {
                                showProgress("Update", 0, "tobrin.example");
                                serverConnection.sendNamedInt(inputBox.getString(), groupContact.height);
                                return;
                            }

                            if (pendingMode == 8) {
                                showProgress("Send Mail", 0, "tobrin.example");
                                serverConnection.sendMessageFull((short) 9, selectedContact.url,
                                    selectedContact.index, inputBox.getString(), null, (short) 1);
                            }
                        }

                        return;

                    case 1:
                        // SMS step 1: keep the message in phoneNumber and ask for the number
                        // (pendingMode 2).
                        phoneNumber = inputBox.getString();
                        openTextInput("Mobile Number",
                            (selectedContact != null && selectedContact.value != null)
                            ? selectedContact.value : "", 320, 3, 2);
                        return;

                    case 2:
                        // SMS step 2: the box holds the number and phoneNumber the message; both
                        // go out with message type 2.
                        if (hasInputText()) {
                            trimTrailingNul();
                            showProgress("SMS", 0, "Sending SMS...");
                            serverConnection.sendMessageFull((short) 2, inputBox.getString(), -1,
                                phoneNumber, null, (short) 1);
                        }

                        return;

                    case 4:
                        // Adding by number: keep the number and ask for the display name
                        // (pendingMode 5).
                        if (hasInputText()) {
                            trimTrailingNul();
                            phoneNumber = inputBox.getString();
                            openTextInput("Display Name", "", 320, 0, 5);
                        }

                        return;

                    case 5:
                        // With a name, the picker appears when there is more than one group; with
                        // one group the contact goes to it directly.
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            if (showGroupPicker("Add to Group", getActivePopup()) > 1) {
                                setActivePopup(8);
                                break;
                            }

                            showProgress("Add Contact", 0, "tobrin.example");
                            serverConnection.sendContactInfo(inputBox.getString(), phoneNumber,
                                null, null, null, null, null, groupPickMenu.getItemValue(0), false);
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
                        // Form field entry: a box titled Username is stored lower-cased; other
                        // values first lose a trailing NUL.
                        if (inputBox.getTitle().equals("Username")) {
                            formScreen.setValue(formScreen.getSelected(),
                                inputBox.getString().toLowerCase());
                            break;
                        }

                        trimTrailingNul();
                        formScreen.setValue(formScreen.getSelected(), inputBox.getString());
                        break;

                    case 7: {
                        String message;

                        // A message of only spaces is ignored and the box stays open.
                        if ((message = inputBox.getString().trim()).length() > 0) {
                            synchronized (chatList) {
                                selectedSession = chatList.getEntry(chatList.getSelectedIndex());

                                // Commands starting with '/' are not echoed locally
                                if (!message.startsWith("/")) {
                                    selectedSession.addMessage(0, ProtocolThread.credentials[0],
                                        message, EmoticonPicker.matchEmoticons(message),
                                        (short) 1, -1, -1);
                                }

                                // Rooms and group chats send by room id, known contacts by peer
                                // key and contact id, other peers by user name.
                                if (selectedSession.getRoomId() != null) {
                                    serverConnection.sendMessageAlt((short) selectedSession.getImType(),
                                        selectedSession.getRoomId(), message,
                                        selectedSession.getType(), null, (short) 1);
                                } else if (selectedSession.getContactId() != -1) {
                                    serverConnection.sendMessageFull((short) selectedSession.getImType(),
                                        selectedSession.getPeerKey(), selectedSession.getContactId(),
                                        message, null, (short) 1);
                                } else if (selectedSession.getUserName() != null) {
                                    serverConnection.sendMessageFull((short) selectedSession.getImType(),
                                        selectedSession.getUserName(), -1, message, null, (short) 1);
                                }
                            }

                            currentScreen = 6;
                            break;
                        }

                        return;
                    }

                    case 13:
                        // Sends the activation code with request 204 when one was typed.
                        if (hasInputText()) {
                            showProgress("Authenticate Account", 0, "tobrin.example");
                            serverConnection.sendRequest((short) 204, inputBox.getString());
                        }

                        break;

                    case 31:
                        // Adds an IM contact; the selected form item's label chooses which address
                        // argument carries the text.
                        if (hasInputText()) {
                            showProgress("Add Contact", 0, "tobrin.example");

                            if (formScreen.getItemLabel(formScreen.getSelected()).equals("MSN")) {
                                serverConnection.sendContactInfo(null, null, null, null,
                                    inputBox.getString().trim(), null, null, -1, false);
                                return;
                            }

                            if (formScreen.getItemLabel(formScreen.getSelected()).equals("Yahoo!")) {
                                serverConnection.sendContactInfo(null, null, null, null, null,
                                    inputBox.getString().trim(), null, -1, false);
                                return;
                            }

                            if (formScreen.getItemLabel(formScreen.getSelected()).equals("Google Talk")) {
                                serverConnection.sendContactInfo(null, null, null, null, null, null,
                                    inputBox.getString().trim(), -1, false);
                                return;
                            }

                            if (formScreen.getItemLabel(formScreen.getSelected()).equals("AIM")) {
                                serverConnection.sendContactInfo(null, null, null,
                                    inputBox.getString().trim(), null, null, null, -1, false);
                            }
                        }

                        return;

                    case 47:
                        // Text typed for a page input goes back to the page view.
                        loadingScreen.setInputText(inputBox.getString());
                        break;

                    case 50:
                        // User name fields are stored lower-cased, every other field as typed.
                        if (!formScreen.getItemLabel(formScreen.getSelected()).equals("mig33 Username") &&
                                !formScreen.getItemLabel(formScreen.getSelected()).equals("Recipient username")) {
                            formScreen.setValue(formScreen.getSelected(), inputBox.getString());
                            break;
                        }

                        formScreen.setValue(formScreen.getSelected(), inputBox.getString().toLowerCase());
                        break;

                    default:
                        break;
                    }

                    display.setCurrent(this);
                    repaint();
                    return;
                }

                // Continue on a form screen runs the selected action item.
                switch (currentScreen) {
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
                    // Prepared before the checks so any of them can set its text.
                    errorDialog = new MenuList(this, 21, "Error", 0);

                    // Help asks the server for a help topic: 34 or 4 for calls depending on
                    // call-through, 5 for registration, 2 for Create Room and 1 for Search Room.
                    if (formScreen.getItemLabel(formScreen.getSelected()).compareTo("Help?") == 0) {
                        if (currentScreen == 17) {
                            showProgress("Make Call", 0, "Tobrin...");

                            if (callThroughEnabled) {
                                serverConnection.sendTick(34);
                            } else {
                                serverConnection.sendTick(4);
                            }
                        } else if (currentScreen == 30) {
                            showProgress("Registration", 0, "Tobrin...");
                            serverConnection.sendTick(5);
                        } else if (currentScreen == 11) {
                            showProgress("Create Room", 0, "Tobrin...");
                            serverConnection.sendTick(2);
                        } else if (currentScreen == 34) {
                            showProgress("Search Room", 0, "Tobrin...");
                            serverConnection.sendTick(1);
                        }
                    } else if (formScreen.getItemLabel(formScreen.getSelected()).equals("mig33")) {
                        currentScreen = 4;
                    } else {
                        // IM and action items open the text box or screen they name.
                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Mobile Number") &&
                                formScreen.getItemType(formScreen.getSelected()) == 5) {
                            openTextInput("Mobile Number", "", 320, 3, 4);
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("MSN")) {
                            openTextInput("MSN Username", "", 320, 0, 31);
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("AIM")) {
                            openTextInput("AIM Username", "", 320, 0, 31);
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Google Talk")) {
                            openTextInput("Gtalk Username", "", 320, 0, 31);
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Yahoo!") &&
                                currentScreen == 3) {
                            openTextInput("Yahoo! ID", "", 320, 0, 31);
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Connection Type")) {
                            connectionTypeChosen = true;
                            currentScreen = 42;
                            repaint();
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Enter Code")) {
                            openTextInput("Enter Code", "", 320, 2, 13);
                            return;
                        }

                        if (formScreen.getItemLabel(formScreen.getSelected()).equals("Resend Code")) {
                            currentScreen = 40;
                        } else if (formScreen.getItemLabel(formScreen.getSelected()).equals("Remind me later")) {
                            // Remind me later continues the login sequence at step 2, unless the
                            // prompt was raised from a menu.
                            if (!mustActivate) {
                                handleConnectStep(2);
                            } else {
                                mustActivate = false;
                                currentScreen = 10;
                            }
                        } else if (formScreen.getItemLabel(formScreen.getSelected()).equals("Forgot Details")) {
                            // Every remaining action except Register validates the form and sends
                            // it.
                            currentScreen = 14;
                        } else if (!formScreen.getItemLabel(formScreen.getSelected()).equals("Register")) {
                            // Collect and validate the form fields
                            formValid = true;
                            shareMobileFlag = false;
                            usernameValue = null;
                            passwordValue = null;
                            mobileValue = null;
                            destinationValue = null;
                            originValue = null;
                            roomNameValue = null;
                            mig33Username = null;
                            displayNameValue = null;
                            msnUsername = null;
                            aimUsername = null;
                            yahooId = null;
                            gtalkUsername = null;
                            serverValue = null;
                            portValue = null;
                            currentFieldLabel = null;
                            currentFieldValue = null;
                            fieldHasValue = false;

                            // The security code is kept only for this pass.
                            String securityCode = null;

                            // One pass over all items; the first missing required value sets the
                            // error text and stops the loop.
                            for (int ix = 0; ix < formScreen.getItemCount(); ix++) {
                                currentFieldLabel = formScreen.getItemLabel(ix);
                                fieldHasValue = (currentFieldValue = formScreen.getItemValue(ix)) != null &&
                                    currentFieldValue.length() > 0;

                                // Types other than 0, 16 and 3 are password fields (1) and
                                // checkboxes (6).
                                if (formScreen.getItemType(ix) != 0 && formScreen.getItemType(ix) != 16 &&
                                        formScreen.getItemType(ix) != 3) {
                                    if (formScreen.getItemType(ix) == 1) {
                                        if (currentFieldLabel.equals("Password")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }

                                            passwordValue = currentFieldValue;

                                            if (currentScreen == 15) {
                                                passwordValue = currentFieldValue.toString();
                                            }
                                        }
                                    } else if (formScreen.getItemType(ix) == 6) {
                                        if (formScreen.getItemValue(ix).equals("TC")) {
                                            if (!formScreen.isChecked(ix)) {
                                                formValid = false;
                                                errorDialog.setText("You must agree to the terms and conditions.");
                                                break;
                                            }
                                        } else if (formScreen.getItemValue(ix).equals("Share Mobile")) {
                                            shareMobileFlag = formScreen.isChecked(ix);
                                        } else if (formScreen.getItemValue(ix).equals("Save Password")) {
                                            saveSetting(1, formScreen.isChecked(ix) ? 1 : 0);
                                            settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1,
                                                (getSetting(1) == 1) ? "ON" : "OFF", -1, null);
                                        } else if (formScreen.getItemValue(ix).equals("Sign in as Invisible")) {
                                            saveSetting(13, formScreen.isChecked(ix) ? 1 : 0);
                                        } else if (formScreen.getItemValue(ix).equals("Call-through")) {
                                            // Call-through is stored as 2 when ticked and 1 when
                                            // not.
                                            saveSetting(15, formScreen.isChecked(ix) ? 2 : 1);
                                        } else {
                                            // The remaining checkboxes are IM switches by label;
                                            // any other label is saved as the offline-contacts
                                            // setting (6).
                                            int enumStore;

                                            if (formScreen.getItemLabel(ix).equals("MSN")) {
                                                enumStore = 4;
                                            } else if (formScreen.getItemLabel(ix).equals("Yahoo!")) {
                                                enumStore = 5;
                                            } else if (formScreen.getItemLabel(ix).equals("AIM")) {
                                                enumStore = 7;
                                            } else if (formScreen.getItemLabel(ix).equals("Google Talk")) {
                                                enumStore = 3;
                                            } else {
                                                enumStore = 6;
                                            }

                                            saveSetting(enumStore, formScreen.isChecked(ix) ? 1 : 0);

                                            if (formScreen.getItemLabel(ix).equals("Show offline contacts")) {
                                                showOfflineContacts = formScreen.isChecked(ix);
                                            }
                                        }
                                    }
                                } else if (!currentFieldLabel.equals("Username") &&
                                        !currentFieldLabel.equals("Recipient username")) {
                                    if (!currentFieldLabel.equals("Display Name") &&
                                            !currentFieldLabel.equals("Your name")) {
                                        // Required unless the screen is contact details (9), where
                                        // it may stay empty.
                                        if (currentFieldLabel.equals("mig33 Username")) {
                                            if (fieldHasValue) {
                                                mig33Username = currentFieldValue;
                                            } else if (currentScreen != 9) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }
                                        } else if (currentFieldLabel.equals("MSN Username")) {
                                            if (fieldHasValue) {
                                                msnUsername = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("AIM Username")) {
                                            if (fieldHasValue) {
                                                aimUsername = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("Gtalk Username")) {
                                            if (fieldHasValue) {
                                                gtalkUsername = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("Yahoo! ID")) {
                                            if (fieldHasValue) {
                                                yahooId = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("Password")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }

                                            passwordValue = currentFieldValue;
                                        } else if (currentFieldLabel.equals("Enter Security Code")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }

                                            securityCode = currentFieldValue;
                                        } else if (currentFieldLabel.equals("Mobile Number")) {
                                            if (fieldHasValue) {
                                                mobileValue = currentFieldValue;
                                            } else if (currentScreen != 9) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }
                                        } else if (currentFieldLabel.equals("Destination Number")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }

                                            destinationValue = currentFieldValue;
                                        } else if (currentFieldLabel.equals("Origin Number")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }

                                            originValue = currentFieldValue;
                                        } else if (!currentFieldLabel.equals("Room Name") &&
                                                !currentFieldLabel.equals("New room name")) {
                                            if (currentFieldLabel.equals("Server")) {
                                                if (!fieldHasValue) {
                                                    formValid = false;
                                                    errorDialog.setText(currentFieldLabel + " is required.");
                                                    break;
                                                }

                                                serverValue = currentFieldValue;
                                            } else if (currentFieldLabel.equals("Port")) {
                                                if (!fieldHasValue) {
                                                    formValid = false;
                                                    errorDialog.setText(currentFieldLabel + " is required.");
                                                    break;
                                                }

                                                portValue = currentFieldValue;
                                            }
                                        } else {
                                            // Room name fields are required.
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setText(currentFieldLabel + " is required.");
                                                break;
                                            }

                                            roomNameValue = currentFieldValue;
                                        }
                                    } else {
                                        // Display names are required.
                                        if (!fieldHasValue) {
                                            formValid = false;
                                            errorDialog.setText(currentFieldLabel + " is required.");
                                            break;
                                        }

                                        displayNameValue = currentFieldValue;
                                    }
                                } else {
                                    // User name: required; on the login screen it is also the
                                    // account name sent.
                                    if (!fieldHasValue) {
                                        formValid = false;
                                        errorDialog.setText(currentFieldLabel + " is required.");
                                        break;
                                    }

                                    usernameValue = formScreen.getItemValue(ix);

                                    if (currentScreen == 15) {
                                        mig33Username = currentFieldValue;
                                    }
                                }
                            }

                            // All checks passed: send the request of this screen.
                            if (formValid) {
                                switch (currentScreen) {
                                case 4:
                                    // Adding by user name; mustActivate carries the share-mobile
                                    // choice into the Finish step.
                                    phoneNumber = mig33Username;
                                    mustActivate = shareMobileFlag;

                                    if (showGroupPicker("Add to Group", getActivePopup()) > 1) {
                                        setActivePopup(8);
                                        repaint();
                                        break;
                                    }

                                    showProgress("Add Contact", 0, "tobrin.example");
                                    serverConnection.sendContactInfo(null, null, mig33Username, null,
                                        null, null, null, groupPickMenu.getItemValue(0), shareMobileFlag);
                                    break;

                                case 9:
                                    showProgress("Update Details", 0, "tobrin.example");
                                    // Contact id (index) and group id (height) identify the
                                    // contact being updated.
                                    serverConnection.sendGroupInfo(displayNameValue, mobileValue,
                                        mig33Username, msnUsername, yahooId, aimUsername, gtalkUsername,
                                        selectedContact.index, selectedContact.height);
                                    break;

                                case 11:
                                    showProgress("Create Room", 0, "tobrin.example");
                                    serverConnection.sendRequest((short) 705, roomNameValue);
                                    break;

                                case 13:
                                    // Manual connection: switches to online mode with the typed
                                    // host and port, then tests it with request 2.
                                    Main.mode = Main.modeOnline;
                                    ServerConnection.gatewayHost = serverValue;
                                    ServerConnection.protocolVersion = portValue;
                                    showProgress("Ping", 0, "Testing Connection...");
                                    serverConnection.sendEmpty((short) 2);
                                    break;

                                case 14:
                                    showProgress("Forgot Details", 0, "Requesting Info...");
                                    serverConnection.sendSearch(mobileValue);
                                    break;

                                case 15:
                                    showProgress("Login", 0, "LG KONEK...");
                                    serverConnection.sendLogin(mig33Username, passwordValue);
                                    break;

                                case 17:
                                    showProgress("Make Call", 0, "Tobrin...");

                                    // Call now remembers both numbers and sends the call; with
                                    // call-through enabled its stored mode (setting 15) replaces
                                    // 1.
                                    if (formScreen.getItemLabel(formScreen.getSelected()).equals("Call now")) {
                                        saveList("Destination Number", destinationValue, recentDestinations);
                                        saveList("Origin Number", originValue, recentOrigins);
                                        serverConnection.sendOffer(originValue, destinationValue, 1,
                                            callThroughEnabled ? getSetting(15) : 1);
                                        break;
                                    }

                                    // Compare Rates sends the same numbers with mode 0.
                                    if (formScreen.getItemLabel(formScreen.getSelected()).equals("Compare Rates")) {
                                        serverConnection.sendOffer(originValue, destinationValue, 1, 0);
                                    }

                                    break;

                                case 22:
                                    // Creates packet 906 when needed and adds this IM's user name,
                                    // password and a zero flag field.
                                    if (accountInfo == null) {
                                        accountInfo = new Packet((short) 906);
                                    }

                                    if (accountType == 85) {
                                        showProgress("MSN Setup", getActivePopup(), "tobrin.example");
                                        accountInfo.addField(new AccountField((short) 15, usernameValue));
                                        accountInfo.addField(new AccountField((short) 16, passwordValue));
                                        accountInfo.addField(new AccountField((short) 17, (byte) 0));
                                    } else if (accountType == 86) {
                                        showProgress("Yahoo! Setup", getActivePopup(), "tobrin.example");
                                        accountInfo.addField(new AccountField((short) 18, usernameValue));
                                        accountInfo.addField(new AccountField((short) 19, passwordValue));
                                        accountInfo.addField(new AccountField((short) 20, (byte) 0));
                                    } else if (accountType == 87) {
                                        showProgress("Gtalk Setup", getActivePopup(), "tobrin.example");
                                        accountInfo.addField(new AccountField((short) 24, usernameValue));
                                        accountInfo.addField(new AccountField((short) 25, passwordValue));
                                        accountInfo.addField(new AccountField((short) 26, (byte) 0));
                                    } else if (accountType == 88) {
                                        showProgress("AIM Setup", getActivePopup(), "tobrin.example");
                                        accountInfo.addField(new AccountField((short) 21, usernameValue));
                                        accountInfo.addField(new AccountField((short) 22, passwordValue));
                                        accountInfo.addField(new AccountField((short) 23, (byte) 0));
                                    }

                                    serverConnection.sendSetupAck();
                                    break;

                                case 23:
                                    showProgress("Invite Friend", 0, "tobrin.example");
                                    serverConnection.sendPair(mobileValue, displayNameValue);
                                    break;

                                case 30:
                                    showProgress("Registration", 0, "Registering User...");
                                    // Registration also sends field 2 of the registration data
                                    // fetched earlier.
                                    serverConnection.sendRegistration(usernameValue, passwordValue,
                                        mobileValue, FormScreen.registrationData.getStringValue((short) 2),
                                        securityCode);
                                    break;

                                case 34:
                                    // Remembers the search text for paging and clears currentMenu
                                    // before the result arrives.
                                    currentMenu = null;
                                    roomFilter = roomNameValue;
                                    showProgress("Search Room", 0, "Tobrin...");
                                    serverConnection.sendRoomList(roomNameValue, -1, null);
                                    break;

                                case 40:
                                    showProgress("Resend Code", 0, "tobrin.example");
                                    serverConnection.sendRequest((short) 205, mobileValue);
                                    break;

                                default:
                                    break;
                                }
                            } else {
                                // The error popup shows the first problem found.
                                setActivePopup(21);
                            }
                        } else {
                            // Register: progress popup with no text and a sign-off request.
                            showProgress("Registration", 0, "");
                            serverConnection.sendSignOff();
                        }
                    }

                    repaint();
                    return;

                case 8:
                    // Contact request form actions.
                    if (popupForm.getItemLabel(popupForm.getSelected()).equals("Allow")) {
                        // Both choices start true; an unchecked Add to Contact List or Share
                        // Mobile box clears its flag.
                        mustActivate = true;
                        allowShareMobile = true;

                        for (int ix = 0; ix < popupForm.getItemCount(); ix++) {
                            if (popupForm.getItemType(ix) == 6) {
                                if (popupForm.getItemValue(ix).equals("Add to Contact List")) {
                                    if (!popupForm.isChecked(ix)) {
                                        mustActivate = false;
                                    }
                                } else if (popupForm.getItemValue(ix).equals("Share Mobile") &&
                                        !popupForm.isChecked(ix)) {
                                    allowShareMobile = false;
                                }
                            }
                        }

                        // More than one group: Finish on the picker sends the acceptance;
                        // otherwise the first group is used.
                        if (showGroupPicker("Add to Group", getActivePopup()) > 1) {
                            setActivePopup(8);
                            display.setCurrent(this);
                            repaint();
                            return;
                        }

                        showProgress("Accept Contact", 0, "tobrin.example");

                        synchronized (pendingRequests) {
                            acceptedRequest = (String[]) pendingRequests.firstElement();
                            serverConnection.sendBlock(acceptedRequest[0], mustActivate,
                                allowShareMobile, groupPickMenu.getItemValue(0));
                        }

                        return;
                    }

                    if (popupForm.getItemLabel(popupForm.getSelected()).equals("Reject")) {
                        showProgress("Contact Request", 0, "tobrin.example");

                        synchronized (pendingRequests) {
                            String[] request = (String[]) pendingRequests.firstElement();
                            // Reject sends request 414 with the requester's name.
                            serverConnection.sendRequest((short) 414, request[0]);
                        }

                        return;
                    }

                    if (popupForm.getItemLabel(popupForm.getSelected()).equals("View User")) {
                        synchronized (pendingRequests) {
                            openPage(((String[]) pendingRequests.firstElement())[1], null, 48);
                        }

                        repaint();
                        return;
                    }

                    if (popupForm.getItemLabel(popupForm.getSelected()).equals("Skip")) {
                        synchronized (pendingRequests) {
                            // Skip drops only the first request; the next one shows on the next
                            // list paint.
                            pendingRequests.removeElementAt(0);
                        }

                        currentScreen = 10;
                        setActivePopup(0);
                        repaint();
                        return;
                    }

                    if (popupForm.getItemLabel(popupForm.getSelected()).equals("Skip All")) {
                        synchronized (pendingRequests) {
                            pendingRequests.removeAllElements();
                        }

                        currentScreen = 10;
                        setActivePopup(0);
                        repaint();
                        return;
                    }

                    break;

                case 42:
                    // Connection type: Manual opens the host form (13); HTTP saves idle mode as
                    // the TCP setting; anything else uses online mode without saving. Both then
                    // test with request 2.
                    if (formScreen.getItemLabel(formScreen.getSelected()).equals("Manual")) {
                        currentScreen = 13;
                        repaint();
                        return;
                    }

                    if (formScreen.getItemLabel(formScreen.getSelected()).equals("HTTP")) {
                        Main.mode = Main.modeIdle;
                        saveSetting(10, Main.mode);
                    } else {
                        Main.mode = Main.modeOnline;
                    }

                    showProgress("Connection", 0, "LG KONEK...");
                    serverConnection.sendEmpty((short) 2);
                    return;

                case 43:
                    // Welcome form: Login opens the login screen, Registration signs off and opens
                    // the registration screen.
                    if (formScreen.getItemLabel(formScreen.getSelected()).equals("Login")) {
                        currentScreen = 15;
                    } else if (formScreen.getItemLabel(formScreen.getSelected()).equals("Registration")) {
                        currentScreen = 30;
                        showProgress("Registration", 0, "");
                        serverConnection.sendSignOff();
                    }

                    repaint();
                    return;

                case 44:
                case 46:
                case 48:
                    // Act on the selected element of the HTML page
                    if ((sendResult = loadingScreen.activate()) != null) {
                        // Action codes: "2" sends the value as a photo message to the open chat,
                        // "0" and "1" open the value as a page titled by element 2, "4" hands it
                        // to the phone's browser and exits, any other code offers photo upload
                        // (pendingMode 26).
                        if (sendResult[0].equals("2")) {
                            synchronized (chatList) {
                                (selectedSession = chatList.getEntry(chatList.getSelectedIndex()))
                                    .addMessage(0, ProtocolThread.credentials[0],
                                        "Sending Photo in progress...", null, (short) 1, -1, -1);

                                // Message type 5 for a link, sent by contact id first, then room
                                // id, then the peer key.
                                if (selectedSession.getContactId() != -1) {
                                    serverConnection.sendMessageFull((short) selectedSession.getImType(),
                                        selectedSession.getPeerKey(), selectedSession.getContactId(),
                                        sendResult[1], null, (short) 5);
                                } else if (selectedSession.getRoomId() != null) {
                                    serverConnection.sendMessageAlt((short) selectedSession.getImType(),
                                        selectedSession.getRoomId(), sendResult[1],
                                        selectedSession.getType(), null, (short) 5);
                                } else if (selectedSession.getContactId() == -1 &&
                                        selectedSession.getRoomId() == null) {
                                    serverConnection.sendMessageFull((short) selectedSession.getImType(),
                                        selectedSession.getPeerKey(), selectedSession.getContactId(),
                                        sendResult[1], null, (short) 5);
                                }
                            }

                            currentScreen = 6;
                        } else if (!sendResult[0].equals("0") && !sendResult[0].equals("1")) {
                            if (sendResult[0].equals("4")) {
                                try {
                                    midlet.platformRequest(sendResult[1]);
                                    midlet.exit();
                                } catch (Exception e) {
                                    showDialog("Unable to invoke native browser: " + e.getMessage(),
                                        pendingMode, "Error", 0, currentScreen, 21);
                                }
                            } else {
                                currentMenu = new MenuList(this, 28, "Upload Photos", getActivePopup());
                                pendingMode = 26;
                                currentMenu.addItem(-1, "From Camera",
                                    UiUtils.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
                                currentMenu.addItem(-1, "From Storage",
                                    UiUtils.hasFileConnection() ? (byte) 1 : (byte) 2, null, -1);
                                setActivePopup(28);
                            }
                        } else {
                            openPage(sendResult[1], sendResult[2], 48);
                        }
                    }

                    repaint();
                    return;

                case 45:
                case 47:
                    // Camera and file screens: browsing mode opens the selected file; otherwise
                    // the taken or read photo is sent.
                    if (currentScreen == 47 && fileSender.mode == 0) {
                        fileSender.openSelected();
                        return;
                    }

                    if (pendingMode == -1) {
                        // Send the photo to the open chat
                        synchronized (chatList) {
                            (selectedSession = chatList.getEntry(chatList.getSelectedIndex()))
                                .addMessage(0, ProtocolThread.credentials[0],
                                    "Sending Photo in progress...", null, (short) 1, -1, -1);

                            // Photo bytes from the camera on screen 45 or the file on 47 go out as
                            // message type 2.
                            if (selectedSession.getContactId() != -1) {
                                serverConnection.sendMessageFull((short) selectedSession.getImType(),
                                    selectedSession.getPeerKey(), selectedSession.getContactId(),
                                    "Sending Photo in progress...",
                                    (currentScreen == 45) ? cameraCapture.imageData : fileSender.imageBytes,
                                    (short) 2);
                            } else if (selectedSession.getRoomId() != null) {
                                serverConnection.sendMessageAlt((short) selectedSession.getImType(),
                                    selectedSession.getRoomId(), null, selectedSession.getType(),
                                    (currentScreen == 45) ? cameraCapture.imageData : fileSender.imageBytes,
                                    (short) 2);
                            } else if (selectedSession.getContactId() == -1 &&
                                    selectedSession.getRoomId() == null) {
                                serverConnection.sendMessageFull((short) selectedSession.getImType(),
                                    selectedSession.getPeerKey(), selectedSession.getContactId(),
                                    "Sending Photo in progress...",
                                    (currentScreen == 45) ? cameraCapture.imageData : fileSender.imageBytes,
                                    (short) 2);
                            }
                        }

                        currentScreen = 6;
                    } else if (pendingMode == 26) {
                        // Upload the photo from the page that asked for it
                        short parsedType = 1;

                        // With a page open, its selected element must activate; its code becomes
                        // the upload type, with 3 sent as 1, so code 2 is sent as 2 and code 3 as
                        // 1.
                        if (loadingScreen != null) {
                            String[] args;

                            if ((args = loadingScreen.activate()) == null) {
                                return;
                            }

                            if ((parsedType = Short.parseShort(args[0])) == 3) {
                                parsedType = 1;
                            }
                        }

                        showProgress("Upload Photos", 0, "tobrin.example");
                        serverConnection.sendBinary((short) 1,
                            (currentScreen == 45) ? cameraCapture.imageData : fileSender.imageBytes,
                            parsedType);
                        // After the upload the page screen returns and pendingMode no longer marks
                        // an upload.
                        currentScreen = 48;
                        pendingMode = -1;
                    }

                    repaint();
                    return;

                case 49:
                    // First-run popup: Continue opens the connection start form as screen 42.
                    formScreen = new FormScreen("mig33", 42, null);
                    currentScreen = 42;
                    repaint();
                    return;

                default:
                    return;
                }
            }
        }
    }

    /**
     * Replaces the text box with a new one showing Continue and Back; next becomes pendingMode,
     * which decides what Continue does with the text. Constraints are MIDP TextField values, such
     * as 3 for PHONENUMBER, and lastCommand becomes Continue.
     */
    public final void openTextInput(String title, String value, int size,
            int constraints, int next) {
        inputBox = new TextBox(title, value, size, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCommand);
        inputBox.removeCommand(finishCommand);
        inputBox.removeCommand(sendCommand);
        inputBox.removeCommand(emoticonCommand);
        inputBox.removeCommand(insertUsernameCommand);
        inputBox.addCommand(continueCommand);
        inputBox.addCommand(backCommand);
        pendingMode = next;
        display.setCurrent(inputBox);
        lastCommand = continueCommand;
    }

    /**
     * Maps each key to its game action and routes it by popup and screen: with a popup open, Up
     * and Down move within it, otherwise each screen scrolls or moves its own way. Fire mostly
     * repeats lastCommand, and number keys page through the list, the picker and pages.
     */
    public final void onKeyPressed(int key) {
        switch (getGameAction(key)) {
        case Canvas.UP:
            // Up moves the popup selection before anything else.
            if (activePopup > 0) {
                getCurrentMenu().moveUp();
                repaint();
                return;
            }

            switch (currentScreen) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                popupForm.scrollUp();
                repaint();
                return;

            case 6:
                // The chat view repaints only the content area, and only when the session
                // scrolled.
                if (chatList.getEntry(chatList.getSelectedIndex()).scrollUp()) {
                    repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
                    return;
                }

                break;

            case 7:
                if (inputScreen.moveUp()) {
                    repaint();
                    return;
                }

                break;

            case 10:
                contactList.moveUp();
                repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
                return;

            case 44:
            case 48:
                // Pages scroll only once loading has passed phase 1.
                if (loadingPhase > 1) {
                    loadingScreen.scrollUp();
                    repaint();
                    return;
                }

                break;

            case 47:
                fileSender.scrollUp();
                return;

            default:
                ((currentScreen == 8) ? popupForm : formScreen).moveUp();
                repaint();
                return;
            }

            break;

        case Canvas.LEFT:
            // Left and Right switch sessions on the list and chat view, passing 1 and 2 to
            // switchSession().
            if (activePopup == 0 && (currentScreen == 10 || currentScreen == 6)) {
                chatList.switchSession(1);
                return;
            }

            // Left closes the recent numbers popup without choosing.
            if (activePopup == 41) {
                activePopup = 0;
                repaint();
                return;
            }

            if (currentScreen != 48 && currentScreen != 44) {
                if (currentScreen == 47) {
                    if (fileSender.scrollLeft()) {
                        repaint();
                        return;
                    }

                    break;
                }

                if (currentScreen == 7 && inputScreen.movePrevious()) {
                    repaint();
                    return;
                }

                break;
            }

            if (loadingPhase > 1 && loadingScreen.scrollLeft()) {
                repaint();
                return;
            }

            break;

        case Canvas.RIGHT:
            if (activePopup == 0 && (currentScreen == 10 || currentScreen == 6)) {
                chatList.switchSession(2);
                return;
            }

            if (currentScreen != 48 && currentScreen != 44) {
                if (currentScreen == 47) {
                    if (fileSender.scrollRight()) {
                        repaint();
                        return;
                    }

                    break;
                }

                if (currentScreen == 7) {
                    if (inputScreen.moveNext()) {
                        repaint();
                        return;
                    }

                    break;
                }

                // Offer recently used numbers for the phone number field
                if (currentScreen == 17 && activePopup == 0 &&
                        formScreen.getItemType(formScreen.getSelected()) == 3) {
                    Vector items;

                    // Loads the list stored under the field's label; with none stored an info
                    // popup says so.
                    if ((items = loadList(formScreen.getItemLabel(formScreen.getSelected()),
                            (formScreen.getItemLabel(formScreen.getSelected()) == "Destination Number")
                            ? recentDestinations : recentOrigins)).size() > 0) {
                        currentMenu = new MenuList(this, 41, "Recent Numbers", 0);
                        activePopup = 41;

                        for (int ix = 0; ix < items.size(); ix++) {
                            currentMenu.addItem(-1, items.elementAt(ix).toString(), (byte) 1, null, -1);
                        }
                    } else {
                        showDialog("You have no recently used numbers.", 43, "Recent Numbers", 0,
                            currentScreen, 20);
                    }

                    repaint();
                    return;
                }

                break;
            }

            if (loadingPhase > 1 && loadingScreen.scrollRight()) {
                repaint();
                return;
            }

            break;

        case Canvas.DOWN:
            // Down in a popup moves the selection without repainting here.
            if (activePopup > 0) {
                getCurrentMenu().moveDown();
                return;
            }

            switch (currentScreen) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                popupForm.scrollDown();
                repaint();
                return;

            case 6:
                if (chatList.getEntry(chatList.getSelectedIndex()).scrollDown()) {
                    repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
                    return;
                }

                break;

            case 7:
                if (inputScreen.moveDown()) {
                    repaint();
                    return;
                }

                break;

            case 10:
                contactList.moveDown();
                repaint(0, titleBarHeight, screenWidth, screenHeight - titleBarHeight);
                return;

            case 44:
            case 48:
                if (loadingPhase > 1) {
                    loadingScreen.scrollDown();
                    return;
                }

                break;

            case 47:
                fileSender.scrollDown();
                return;

            default:
                ((currentScreen == 8) ? popupForm : formScreen).moveDown();
                repaint();
                return;
            }

            break;

        case Canvas.FIRE:
            if (currentScreen == 10 && activePopup == 0) {
                // Open the menu of the selected entry and run its first item
                ItemData idata;

                if ((idata = ContactList2.getContact(ContactList2.getCurrentIndex())).type == 3) {
                    activePopup = 10;
                    roomMenu.reset();
                } else if (idata.type == 4) {
                    activePopup = 39;
                    mailMenu.reset();
                } else if (idata.type == 1) {
                    activePopup = 1;

                    // A contact counts as chat-capable unless it has some address and kind 99.
                    boolean canChat = !((idata.url != null || idata.hintText != null ||
                        idata.label != null || idata.tag != null || idata.extra != null) &&
                        idata.kind == 99);

                    if (mailUrl != null) {
                        if (canChat) {
                            chatMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                        } else if (idata.url != null) {
                            chatMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                        } else {
                            chatMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                        }
                    } else {
                        chatMenu.replaceItem(0, -1, "Chat", canChat ? (byte) 1 : (byte) 2,
                            null, -1, null);
                    }

                    chatMenu.reset();
                } else if (idata.type == 0) {
                    activePopup = 2;
                    groupMenu.reset();
                }

                // Runs Menu to open the popup, then Select on its selected item, so one Fire press
                // performs the item.
                commandAction(menuCommand, this);
                commandAction(selectCommand, this);
                return;
            }

            // Non-page screens: Fire runs lastCommand.
            if (currentScreen != 48 && currentScreen != 44 && currentScreen != 46) {
                if (lastCommand != null) {
                    commandAction(lastCommand, this);
                    return;
                }

                break;
            }

            // Pages: in cancel mode Fire selects on the page; with a popup open it runs
            // lastCommand; otherwise it opens the page menu and runs its selected item.
            if (cancelRequested) {
                commandAction(selectCommand, this);
                return;
            }

            if (lastCommand != null && activePopup != 0) {
                commandAction(lastCommand, this);
                return;
            }

            commandAction(menuCommand, this);
            commandAction(selectCommand, this);
            return;

        default:
            // Number keys: on the list 3 and 9 page up and down and 1 and 7 jump to the ends; in
            // the picker 9 and 3 page; on pages 9 and 3 scroll or page right and left.
            if (activePopup == 0) {
                if (currentScreen == 10) {
                    if (key == Canvas.KEY_NUM3) {
                        contactList.moveSelectionPageUp();
                        return;
                    }

                    if (key == Canvas.KEY_NUM9) {
                        contactList.moveSelectionPageDown();
                        return;
                    }

                    if (key == Canvas.KEY_NUM1) {
                        contactList.jumpToFirst();
                        return;
                    }

                    if (key == Canvas.KEY_NUM7) {
                        contactList.jumpToLast();
                        return;
                    }

                    break;
                }

                if (currentScreen != 48 && currentScreen != 46 && currentScreen != 44) {
                    if (currentScreen == 7) {
                        if (key == Canvas.KEY_NUM9) {
                            if (inputScreen.previousPage()) {
                                repaint();
                                return;
                            }

                            break;
                        }

                        if (key == Canvas.KEY_NUM3 && inputScreen.nextPage()) {
                            repaint();
                        }
                    }

                    break;
                }

                if (key == Canvas.KEY_NUM9) {
                    loadingScreen.scrollRightOrPage();
                    return;
                }

                if (key == Canvas.KEY_NUM3) {
                    loadingScreen.scrollLeftOrPage();
                    return;
                }
            }

            break;
        }
    }

    /**
     * Popup id to menu: fixed menus and dialogs have their own fields, every other non-zero id
     * uses currentMenu, and 0 means none.
     */
    private MenuList getCurrentMenu() {
        switch (activePopup) {
        case 0:
            return null;

        case 1:
            return chatMenu;

        case 2:
            return groupMenu;

        case 3:
            return settingsMenu;

        case 8:
            return groupPickMenu;

        case 10:
            return roomMenu;

        case 20:
            return infoDialog;

        case 21:
            return errorDialog;

        case 22:
            return confirmDialog;

        case 23:
            return popupDialog;

        case 39:
            return mailMenu;

        default:
            return currentMenu;
        }
    }

    /**
     * Draws a small black triangle from four lines and restores the colour. The tip is at (x, y)
     * and each row below is two pixels wider and starts one pixel further left; at x 10, y 5 the
     * rows span 10 to 11, 9 to 12, 8 to 13 and 7 to 14.
     */
    public static void drawArrowUp(Graphics canvasGraphics, int x, int y) {
        savedColor = canvasGraphics.getColor();
        canvasGraphics.setColor(0, 0, 0);

        for (int q = 0; q < 4; q++) {
            canvasGraphics.drawLine(x, y, x + 1 + q * 2, y);
            x--;
            y++;
        }

        canvasGraphics.setColor(savedColor);
    }

    /**
     * Same triangle flipped: starts one row above y and widens upwards, so the tip is at y - 1.
     */
    public static void drawArrowDown(Graphics canvasGraphics, int x, int y) {
        savedColor = canvasGraphics.getColor();
        canvasGraphics.setColor(0, 0, 0);
        y--;

        for (int q = 0; q < 4; q++) {
            canvasGraphics.drawLine(x, y, x + 1 + q * 2, y);
            x--;
            y--;
        }

        canvasGraphics.setColor(savedColor);
    }

    /**
     * Sideways triangle: vertical strokes 2, 4, 6 and 8 pixels tall, each one column right and one
     * row higher, so the tip points left at (x, y).
     */
    public static void drawArrowLeft(Graphics canvasGraphics, int x, int y) {
        savedColor = canvasGraphics.getColor();
        canvasGraphics.setColor(0, 0, 0);

        for (int q = 0; q < 4; q++) {
            canvasGraphics.drawLine(x, y, x, y + q * 2 + 1);
            x++;
            y--;
        }

        canvasGraphics.setColor(savedColor);
    }

    /**
     * Mirror of the left arrow: starts at x - 1 and moves left while widening, so the tip points
     * right at x - 1.
     */
    public static void drawArrowRight(Graphics canvasGraphics, int x, int y) {
        savedColor = canvasGraphics.getColor();
        canvasGraphics.setColor(0, 0, 0);
        x--;

        for (int q = 0; q < 4; q++) {
            canvasGraphics.drawLine(x, y, x, y + q * 2 + 1);
            x--;
            y--;
        }

        canvasGraphics.setColor(savedColor);
    }

    /**
     * Queues a received file packet; the next paint() of the list or chat view offers it.
     */
    public final void addPacket(Packet packet) {
        synchronized (this) {
            pendingPackets.addElement(packet);
        }
    }

    /**
     * Drops the newest packet, the one lastPacket() returned for the popup.
     */
    private void removePacket() {
        synchronized (this) {
            pendingPackets.removeElementAt(pendingPackets.size() - 1);
        }
    }

    /**
     * Newest packet, or null when none is queued.
     */
    private Packet lastPacket() {
        synchronized (pendingPackets) {
            if (pendingPackets.size() > 0) {
                return (Packet) pendingPackets.elementAt(pendingPackets.size() - 1);
            }

            return null;
        }
    }

    // UI thread: finishes start-up after the splash, runs the camera test and cache clearing,
    // and blinks the title bar while busy
    public final void run() {
        // Each pass does the first pending job and starts over, so the order of the checks below
        // is their priority.
        while (true) {
            if (showingSplash) {
                synchronized (this) {
                    try {
                        // Woken early by the first splash paint().
                        wait(10000L);
                    } catch (Exception e) {
                    }
                }

                // Cleared only after the objects below are built, so paint() cannot leave splash
                // mode until they exist.
                MainCanvas appc = this;
                // The contact list is built first because the chat list wraps it.
                contactList = new ContactList2(appc);
                appc.chatList = new ContactList(appc, appc.contactList);
                // Every command exists only from here on; paint() reaches the code that adds
                // commands only after showingSplash is cleared.
                appc.sendCommand = new Command("Send", Command.OK, 1);
                appc.menuCommand = new Command("Menu", Command.OK, 1);
                appc.selectCommand = new Command("Select", Command.OK, 1);
                appc.editCommand = new Command("Edit", Command.OK, 1);
                appc.continueCommand = new Command("Continue", Command.OK, 1);
                appc.backMsgCommand = new Command("Back", Command.BACK, 1);
                appc.finishCommand = new Command("Finish", Command.OK, 1);
                appc.unblockCommand = new Command("Unblock", Command.OK, 1);
                appc.blankCommand = new Command(" ", Command.OK, 1);
                appc.captureCommand = new Command("Capture", Command.OK, 1);
                appc.writeCommand = new Command("Write", Command.BACK, 1);
                appc.closeCommand = new Command("Close", Command.BACK, 1);
                appc.backCommand = new Command("Back", Command.BACK, 1);
                appc.exitCommand = new Command("Exit", Command.BACK, 1);
                appc.okCommand = new Command("Ok", Command.OK, 1);
                appc.noCommand = new Command("No", Command.BACK, 1);
                appc.insertCommand = new Command("Insert", Command.OK, 1);
                appc.emoticonCommand = new Command("Insert Emoticon", Command.OK, 1);
                appc.insertUsernameCommand = new Command("Insert Username", Command.OK, 1);
                // From here soft keys on the canvas reach commandAction().
                appc.setCommandListener(appc);
                appc.buildMenus();
                appc.cameraForm.addCommand(appc.captureCommand);
                appc.cameraForm.addCommand(appc.closeCommand);
                appc.cameraForm.setCommandListener(appc);
                // Starts the connection thread; before this point serverConnection is null.
                appc.serverConnection = new ProtocolThread(appc, appc.midlet,
                        appc.contactList, appc.chatList);
                appc.serverConnection.start();
                emoticonsOn = getSetting(11);

                // Saved credentials open the login form at once; otherwise the first-run popup
                // (49) comes up.
                if (ProtocolThread.loadCredentials()) {
                    appc.formScreen = new FormScreen("mig33", 15, null);
                    appc.formScreen.setValues(ProtocolThread.credentials[0],
                        (getSetting(1) == 0) ? null : ProtocolThread.credentials[1]);
                    currentScreen = 15;
                } else {
                    appc.popupForm = new FormScreen("mig33", 49, null);
                    currentScreen = 49;
                }

                appc.inputScreen = new EmoticonPicker(appc);
                // Cleared last, then repaint() lets paint() draw the real first screen.
                showingSplash = false;
                repaint();
                continue;
            }

            if (cameraCapturing) {
                // Tests one size per pass, 1 to 8; after size 1 the text reads 20%, after size 8
                // it reads 90%. Then the test is marked done (setting 9 = 1) and the size menu
                // opens.
                if (cameraTestStep <= 8) {
                    captureSnapshot(cameraTestStep);
                    cameraTestStep++;
                    currentMenu.setText("SABAR...." + (cameraTestStep * 10) + "%");
                } else {
                    cameraCapturing = false;
                    saveSetting(9, 1);
                    buildCameraMenu();
                }

                repaint();
                continue;
            }

            if (clearCacheRequested) {
                // Clears the stored data, closes the progress popup and returns to the settings
                // menu.
                EmoticonPicker.cleanSettingsStore();
                clearCacheRequested = false;
                popupDialog.stop();
                activePopup = 3;
                repaint();
                continue;
            }

            // Blink: toggle and redraw only the title bar, then sleep 750 ms and check again.
            if (needsRedraw) {
                cursorVisible = !cursorVisible;
                repaint(0, 0, screenWidth, titleBarHeight);

                try {
                    Thread.sleep(750L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }

            // Idle: wait until notified or 30 seconds pass; beginBusy() and Camera Settings call
            // notify().
            synchronized (this) {
                try {
                    wait(30000L);
                } catch (Exception e) {
                }
            }
        }
    }
}
