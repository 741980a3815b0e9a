/*
 * Runs the whole client interface from one canvas. paint draws the screen chosen by the static
 * screenState, lays the overlay menu chosen by subState on top, and then rebuilds the soft-key
 * commands to match. commandAction and handleKey turn commands and keys into state changes,
 * ProtocolThread requests, or a TextBox whose purpose is held in actionCode until Continue or Back
 * comes back. A background thread started by the constructor waits for the splash, then builds
 * commands, menus, the protocol thread and the first screen; after that it runs camera probing,
 * cache clearing and the blinking header. Settings, server details, recent numbers and room
 * history live in small record stores handled by static helpers that share one recordStore field.
 */
package bmir.h.com.projectgoth.Roshan;

import platform.AlertHelper;
import platform.BaseCanvas;
import platform.RecordStoreHelper;

import bmir.chatui.BuddyList;
import bmir.chatui.Buddy;
import bmir.chatui.Attachment;
import bmir.chatui.ChatItem;
import bmir.chatui.EmoticonPicker;
import bmir.chatui.FilePicker;
import bmir.chatui.FormScreen;
import bmir.chatui.HtmlView;
import bmir.chatui.Packet;
import bmir.chatui.PhotoCapture;
import bmir.chatui.ElementAttribute;
import bmir.chatui.Roster;
import bmir.chatui.ScrollMenu;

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
 * The canvas is also the command listener for itself, for every TextBox it opens and for the
 * camera form, and it is the Runnable behind its own background thread, so all user input funnels
 * into commandAction.
 */
public final class MainCanvas extends BaseCanvas implements Runnable, CommandListener {

    /**
     * Screen size is read once in the constructor. The header and content heights below are
     * derived from it and from the small font, and every full-screen fill, clip and menu centering
     * in paint uses these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * The header is textLineHeight plus 4 pixels and the content area is the rest of the screen.
     * Example: a font baseline of 10 on a 320-pixel-tall screen gives a 14-pixel header and 306
     * pixels of content.
     */
    public static int headerHeight;
    public static int contentHeight;
    /**
     * Queue of incoming contact requests, each a String[]. Element 0 is sent back in the accept
     * and reject requests and element 1 is opened as a page by View User. Only the first entry is
     * ever shown, and readers lock the vector itself while using it.
     */
    public Vector pendingRequests;
    private Main main;
    /**
     * Both contact objects are built in run once loading ends, so they stay null while the splash
     * is on screen. contactList holds the open chats (selected index -1 means none is open) and
     * contactModel holds the grouped contacts.
     */
    public BuddyList contactList;
    public Roster contactModel;
    /**
     * Exists only while the camera screen (state 45) is open. Close on that screen releases it and
     * sets it back to null.
     */
    private PhotoCapture cameraCapture;
    private ProtocolThread protocol;
    /**
     * Page view for states 44, 46 and 48. openUrl replaces it, and closing the page sets it to
     * null. The camera, file and Send Photo paths read "not null" as meaning a page is still open
     * behind them, and they return to state 48 in that case.
     */
    private HtmlView progressScreen;
    /**
     * File picker for state 47. Its mode is 0 while browsing, and a non-null imageData means a
     * file has been chosen and can be sent.
     */
    private FilePicker fileUpload;
    /**
     * Form shown during camera capture. run adds Capture and Close to it, and both lead back into
     * commandAction.
     */
    public Form cameraForm;
    /**
     * 1 shows emoticons and 0 hides them. run loads it from setting 11, and the Emoticons settings
     * row toggles it and saves it again.
     */
    public static int emoticonsEnabled = 1;
    /**
     * formScreen holds the current input form and alertScreen the message-style screens (states 1,
     * 8, 49 and a few more). paint rebuilds either one when its type no longer equals screenState,
     * so setting screenState and clearing formScreen is enough to show a fresh form.
     */
    public FormScreen formScreen;
    public FormScreen alertScreen;
    /**
     * Emoticon picker drawn in state 7. Its getDraft text is what Insert appends to the message
     * box, and its pendingName field lets setAnnouncement send only once until clearStatus resets
     * it.
     */
    private EmoticonPicker loginScreen;
    /**
     * selectedBuddy is the target of group actions (rename, delete, open a group page);
     * contactBuddy is the target of contact actions (chat, mail, SMS, details, delete, move).
     */
    public Buddy selectedBuddy;
    public Buddy contactBuddy;
    /**
     * Room rows as Packets. Field 1 is the room name, and fields 4 and 3 give the "(x/y)" note
     * shown in the Chat Rooms menu.
     */
    public Vector chatRoomList;
    /**
     * Stack of received-file Packets. paint shows the top one as a "File Received" prompt, Ok
     * opens its field 5 as a page, and both Ok and No pop it.
     */
    private Vector pendingPanels;
    /**
     * Recent numbers for the Make Call form. loadList fills them from stores named after the field
     * labels, and saveList moves the number just used to the front and rewrites the store.
     */
    private static Vector recentDestinations = new Vector();
    private static Vector recentOrigins = new Vector();
    /**
     * Count of outstanding requests for the blinking header; see incrementRepaint and
     * decrementRepaint.
     */
    public int repaintCount;
    /**
     * Image progress for page loading, shown as "Loading Images loaded/total" while loadPhase is
     * 2.
     */
    public static int imagesTotal = 0;
    public static int imagesLoaded = 0;
    /**
     * True while repaintCount is positive. It makes run toggle cursorBlinkOn and repaint the
     * header every 750 ms instead of sleeping.
     */
    public static boolean repaintPending = false;
    /**
     * True until run has finished setup. While it is set, paint draws only the splash and a status
     * line.
     */
    private static boolean loading = true;
    /**
     * Camera-size probe state. When capturing is set, each pass of run tests size cameraStep (1 to
     * 8) and then advances it; reaching 9 ends the probe. Back from the probe screen sets
     * cameraStep to 9 to stop it.
     */
    private static boolean capturing = false;
    /**
     * Set by the Clear Cache settings row and handled by the next pass of run, which clears the
     * emoticon settings and returns to the settings menu.
     */
    private static boolean clearCachePending = false;
    private static int cameraStep = 1;
    /**
     * IM network selector, one of 85 to 88. getImTypeName maps it to a label, and connectNow
     * relies on the numeric order when it resumes the sign-in chain from the current value.
     */
    public int imType;
    /**
     * Pre-filled into the Origin Number field of Make Call.
     */
    public static String originNumber;
    /**
     * When false, Make Call and Send SMS show the activation notice, and connectWithRetry sends
     * the user to the authentication form (state 41).
     */
    public static boolean accountActivated;
    /**
     * These flags gate which per-network chat options the Chat menu offers for a contact.
     */
    public static boolean msnChatEnabled = false;
    public static boolean yahooChatEnabled = false;
    public static boolean aimChatEnabled = false;
    public static boolean gtalkChatEnabled = false;
    /**
     * Current sign-in state per network. They are the first-run defaults for settings 3, 4, 5 and
     * 7, and buildSignInMenu enables Remove IM only when the chosen network is signed in.
     */
    public static boolean msnSignedIn = false;
    public static boolean yahooSignedIn = false;
    public static boolean aimSignedIn = false;
    public static boolean gtalkSignedIn = false;
    /**
     * Passed with every sign-in request, and also set from the "Show offline contacts" checkbox on
     * forms.
     */
    public static boolean showOffline = false;
    /**
     * Page number used by the chat-room list. It is reset to 1 when the list is rebuilt and moved
     * up or down by the next and previous rows (details 4 and 5).
     */
    public static int roomPage = 1;
    /**
     * Matched in captureSnapshot to pick the capture locator and the display size, so it must be
     * set before a camera probe runs.
     */
    public static String deviceModel = null;
    /**
     * When 1, captureSnapshot sets an explicit video display size before starting the player.
     */
    public static int cameraDisplayMode = 0;
    /**
     * Announcement text and level. Level 1 shows the text in an alert; any other level opens
     * announcementUrl as a page instead.
     */
    public static String announcement = null;
    public static byte announcementLevel = 1;
    /**
     * Info message waiting for the next paint. Level 1 shows it as an alert; other levels open it
     * as a page URL. It is held back while the text box is on screen.
     */
    public static String pendingInfo = null;
    public static byte pendingInfoLevel = 1;
    public static String pendingNote = null;
    /**
     * Search text used for the current room list, so the next and previous page requests repeat
     * the same search; null means an unfiltered list.
     */
    private String roomFilter;
    /**
     * Sign-in flow mode. 0 is the startup chain of IM setup forms, 1 is automatic connecting (a
     * failure moves on to the next network), 2 is manual add or edit from the IM menu, 3 is
     * removing an IM, and 4 means the chain has finished.
     */
    public int connectMode;
    /**
     * When true on a page screen, Select and fire activate the focused link instead of opening the
     * page menu, and Back only unlocks.
     */
    public static boolean menuLocked = false;
    /**
     * Result of the last progressScreen.paint. When true, the page menu adds a Continue row.
     */
    private static boolean scrollAtEnd = false;
    /**
     * Page loading stage: 0 is waiting for content, 1 is content ready to lay out, 2 is images
     * loading and 3 is finished.
     */
    public static int loadPhase = 0;
    /**
     * Extra rows for the room-user menu of a room chat (status 3), as Attachments inserted at
     * their own positions.
     */
    public static Vector roomUsers = new Vector();
    /**
     * Extra rows appended to the Chat Rooms menu, as Attachments.
     */
    public static Vector extraRooms = new Vector();
    /**
     * Extra menu rows per chat kind. buildRoomUserMenu picks A for kind 1, B for kind 4, D for
     * kind 5, C for kind 6 and E for kind 8.
     */
    public static Vector listTypeA = new Vector();
    public static Vector listTypeB = new Vector();
    public static Vector listTypeC = new Vector();
    public static Vector listTypeD = new Vector();
    public static Vector listTypeE = new Vector();
    public static Vector listTypeF = new Vector();
    /**
     * Maps an Integer key to a pixel array in ARGB form. Keys 0 to 41 are 12x12 emoticon tiles
     * loaded on demand, and key 42 holds the splash image set by drawSplash.
     */
    private static Hashtable emoticonCache = new Hashtable();
    /**
     * Flipped by run every 750 ms while repaintPending is set, so code drawing the header can show
     * a blinking mark.
     */
    public boolean cursorBlinkOn;
    /**
     * Background thread running run, started in the constructor.
     */
    private Thread uiThread;
    /**
     * Overlay menu id, where 0 means no overlay. getActiveMenu maps it to a menu, paint chooses
     * soft keys from it, and most key and command handling checks it before screenState.
     */
    private int subState;
    /**
     * Says what the next Continue or Back means, mostly for the text box but also for alerts and
     * confirmations. openInput sets it together with the prompt.
     */
    public static int actionCode = 0;
    /**
     * Replaced on every openInput and on Write, so a reference to an older box stays detached.
     */
    private TextBox inputBox;
    public AlertHelper display;
    /**
     * Scratch text carried between input steps: the SMS text, a contact's mobile number, the
     * username being added, or a number for a call.
     */
    public static String lastText = "";
    public static String lastPhone = "";
    /**
     * Whether an accepted or added contact goes into the contact list. Make Call and Send SMS also
     * set it to mark that activation was started from a menu, which later returns to the contact
     * list instead of continuing the connect chain.
     */
    private static boolean addToContactList = false;
    private static boolean shareMobile = false;
    /**
     * Main screen id. paint, handleKey and commandAction all switch on it, and forms are created
     * lazily for whatever value it holds.
     */
    public static int screenState;
    /**
     * Packet 906 of IM login fields. Fields 15 to 26 hold the user, password and flag for each
     * network, and it is filled before sendImDetails.
     */
    public Packet imDetails;
    /**
     * Chooses the title of the state-42 form; true once the user has asked to pick the connection
     * type.
     */
    public static boolean connectionTypeChoice = false;
    /**
     * Links supplied by the server. While a link is null, the matching menu row first requests it
     * and shows a waiting message.
     */
    public static String scrapbookUrl = null;
    public static String announcementUrl = null;
    public static String accountUrl = null;
    public static String communityUrl = null;
    public static String profileUrl = null;
    public static String scrapbookPhotoUrl = null;
    public static String mailUrl = null;
    public static int popupCount = 0;
    /**
     * Selects the request mode passed to makeCall: setting 15 when true, and 1 otherwise.
     */
    public static boolean callThroughAvailable = false;
    /**
     * Scratch for getPaletteImage: the tile sheet, held only during one load, and the pixels of
     * the tile just cut out.
     */
    private static Image keyImage = null;
    private static int[] rowPixels;
    /**
     * Single store handle shared by every storage helper. Each helper sets it to null, opens the
     * store it needs and closes it in finally, so no helper may call another helper while it is
     * using this field.
     */
    private static RecordStore recordStore = null;
    /**
     * Message text built by the Insert command before it is written back to the text box.
     */
    private static String inputText = null;
    /**
     * Graphics color saved by the corner helpers and restored after they draw in black.
     */
    private static int savedColor = 0;
    /**
     * Splash image size, stored by drawSplash and used by paint to center the pixels cached under
     * key 42.
     */
    public static int splashWidth = 0;
    public static int splashHeight = 0;
    /**
     * Chat being acted on during one handler; handlers set it back to null before returning.
     */
    private static ChatItem selectedChat = null;
    /**
     * Private-chat target built from a chosen username.
     */
    private static Buddy newBuddy = null;
    /**
     * Fields of the selected page link. Element 0 picks the action and elements 1 and 2 are its
     * arguments.
     */
    private static String[] responseParts = null;
    private static String[] acceptParts = null;
    /**
     * Enumeration handle shared by the list helpers and destroyed in their finally blocks.
     */
    private static RecordEnumeration recordEnumeration = null;
    /**
     * Scratch for form validation in the Continue handler. They are all reset before each pass
     * over the form items and then read by the submit switch that follows.
     */
    private static boolean formValid = true;
    private static boolean shareMobileFlag = false;
    private static String regUsername = null;
    private static String regPassword = null;
    private static String mobileNumber = null;
    private static String destinationNumber = null;
    private static String originNumberField = null;
    private static String roomName = null;
    private static String mig33Username = null;
    private static String displayName = null;
    private static String msnUsername = null;
    private static String aimUsername = null;
    private static String yahooId = null;
    private static String gtalkUsername = null;
    private static String serverHost = null;
    private static String serverPort = null;
    /**
     * Label, value and filled flag of the form item being checked in the current loop pass.
     */
    private static String currentField = null;
    private static String currentValue = null;
    private static boolean currentFilled = false;
    /**
     * Commands are created in run after loading. paint removes all of them on every call and adds
     * back the ones that fit the current state.
     */
    private Command cmdClose;
    private Command cmdMenu;
    private Command cmdWrite;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdBackToList;
    private Command cmdContinue;
    private Command cmdSend;
    private Command cmdEdit;
    private Command cmdFinish;
    private Command cmdExit;
    /**
     * Command run by the fire key outside the contact list. paint, openInput and Write update it.
     */
    private Command defaultCommand;
    private Command cmdUnblock;
    private Command cmdCapture;
    private Command cmdBlank;
    private Command cmdOk;
    private Command cmdNo;
    private Command cmdInsert;
    private Command cmdInsertEmoticon;
    private Command cmdInsertUsername;
    /**
     * Fixed menus built once by buildMenus. Row 0 of the main and group menus and several settings
     * rows are later replaced by position.
     */
    public ScrollMenu mainMenu;
    public ScrollMenu groupMenu;
    public ScrollMenu settingsMenu;
    private ScrollMenu addToGroupMenu;
    public ScrollMenu chatRoomsMenu;
    public ScrollMenu mailMenu;
    /**
     * Yes/no confirmation menu shown as subState 22. Continue runs the action named by actionCode.
     */
    public ScrollMenu confirmMenu;
    /**
     * Menu built on demand for subStates that have no fixed menu; getActiveMenu falls back to it.
     */
    public ScrollMenu currentMenu;
    /**
     * infoMenu is the progress message (subState 23), errorMenu the error alert (21) and
     * notifyMenu the info alert (20).
     */
    public ScrollMenu infoMenu;
    public ScrollMenu errorMenu;
    private ScrollMenu notifyMenu;
    /**
     * 1x1 offscreen Graphics used to measure fonts outside paint.
     */
    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();
    /**
     * Font.getFont(64, 0, 8) is the proportional face in plain style and small size; the bold font
     * below uses style 1.
     */
    public static final Font smallFont = Font.getFont(64, 0, 8);
    private static Font boldFont = Font.getFont(64, 1, 8);
    /**
     * Large proportional plain font, set in the static block.
     */
    public static final Font largeFont;
    /**
     * Per-instance line height from getTextLineHeight. It is the base for headerHeight.
     */
    public int textLineHeight;
    /**
     * Line height used for text rows: the font height, or baseline plus 3 when the reported height
     * is 5 or less.
     */
    public static int fontLineHeight;
    /**
     * Emoticon size from setting 12, which defaults to 12.
     */
    public static int emoticonSize;
    /**
     * Ellipsis string and its width in the small and bold fonts, set in the static block so text
     * fitting needs no repeated measuring.
     */
    public static String ellipsis;
    public static int ellipsisWidth;
    public static int boldEllipsisWidth;

    /**
     * Sets fields to their idle values and starts the background thread. It then measures the
     * small font to derive header and content heights, loads the emoticon size and caches the
     * splash image, so the first paint has something to draw.
     */
    public MainCanvas(Main main) {
        super();
        this.pendingRequests = new Vector();
        this.contactList = null;
        this.contactModel = null;
        this.cameraCapture = null;
        this.protocol = null;
        this.progressScreen = null;
        this.fileUpload = null;
        this.cameraForm = new Form("Camera");
        this.formScreen = null;
        this.alertScreen = null;
        this.loginScreen = null;
        this.chatRoomList = new Vector();
        this.pendingPanels = new Vector();
        this.repaintCount = 0;
        this.imType = 1;
        this.connectMode = 0;
        this.cursorBlinkOn = false;
        this.subState = 0;
        this.imDetails = null;
        this.infoMenu = null;
        this.errorMenu = null;
        this.notifyMenu = null;
        this.textLineHeight = 0;
        this.main = main;
        // The thread starts before the metrics below are set. Its first action is to wait while
        // loading is true, and it is woken by the first paint or after 10 seconds.
        this.uiThread = new Thread(this);
        this.uiThread.start();
        this.display = AlertHelper.getInstance(this.main);
        screenWidth = this.getWidth();
        screenHeight = this.getHeight();
        // Measuring uses the same small font as smallFont, so the header height matches the text
        // later drawn in it.
        MainCanvas.measureGraphics.setFont(Font.getFont(64, 0, 8));
        this.textLineHeight = getTextLineHeight(MainCanvas.measureGraphics);
        headerHeight = this.textLineHeight + 4;
        contentHeight = MainCanvas.screenHeight - MainCanvas.headerHeight;
        // Some devices report a very small font height, so 5 pixels or less falls back to baseline
        // plus 3. Example: height 4 and baseline 3 give 6.
        if (MainCanvas.measureGraphics.getFont().getHeight() > 5) {
            MainCanvas.fontLineHeight = MainCanvas.measureGraphics.getFont().getHeight();
        }
        else {
            MainCanvas.fontLineHeight = MainCanvas.measureGraphics.getFont().getBaselinePosition() + 3;
        }
        // On first run setting 12 has no record, so getSetting stores and returns 12.
        MainCanvas.emoticonSize = getSetting(12);
        // Caches the splash pixels under key 42 before the first paint reads them.
        drawSplash();
    }

    /**
     * Returns the font baseline as the line height, unless the baseline is 4 or less, in which
     * case it returns the full font height. Example: a baseline of 11 gives 11; a baseline of 3
     * with height 8 gives 8.
     */
    public static int getTextLineHeight(final Graphics graphics) {
        if (graphics.getFont().getBaselinePosition() <= 4) {
            return graphics.getFont().getHeight();
        }
        return graphics.getFont().getBaselinePosition();
    }

    /**
     * Loads a custom background saved in the "Background" store, falling back to the bundled
     * /k.png. It copies the pixels into emoticonCache under key 42 and records the size for
     * centering. Any failure leaves the previous cache entry and size in place.
     */
    public static void drawSplash() {
        try {
            byte[] background;
            Image image;
            if ((background = loadBackgroundImage()) != null) {
                image = Image.createImage(background, 0, background.length);
            }
            else {
                image = RecordStoreHelper.loadImage("/k.png", 0x39, 7);
            }
            MainCanvas.splashWidth = image.getWidth();
            MainCanvas.splashHeight = image.getHeight();
            // One int per pixel, rows splashWidth long, matching the scan length paint passes to
            // drawRGB.
            final int[] array = new int[MainCanvas.splashWidth * MainCanvas.splashHeight];
            image.getRGB(array, 0, MainCanvas.splashWidth, 0, 0, MainCanvas.splashWidth, MainCanvas.splashHeight);
            // Removing the old entry first means a newly saved background replaces the cached
            // splash.
            MainCanvas.emoticonCache.remove(new Integer(42));
            MainCanvas.emoticonCache.put(new Integer(42), array);
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the 12x12 ARGB pixels for index 0 to 42, and null for anything outside that range.
     * Indexes 0 to 41 are cut from the /j.png sheet the first time they are asked for and then
     * cached; 42 is only read from the cache that drawSplash fills.
     */
    public static int[] getPaletteImage(final int n) {
        if (n >= 0 && n <= 42) {
            if (n != 42 && MainCanvas.emoticonCache.get(new Integer(n)) == null) {
                MainCanvas.keyImage = null;
                try {
                    MainCanvas.keyImage = RecordStoreHelper.loadImage("/j.png", 0x39, 7);
                }
                catch (Exception ex) {}
                // A new array is made for each tile because the cache keeps a reference to it.
                MainCanvas.rowPixels = new int[144];
                // The sheet holds four tiles per column: n/4 picks the column and n%4 the row,
                // each step being 12 pixels. Example: n = 13 gives x = 36 and y = 12.
                MainCanvas.keyImage.getRGB(MainCanvas.rowPixels, 0, 12, n / 4 * 12, n % 4 * 12, 12, 12);
                MainCanvas.emoticonCache.put(new Integer(n), MainCanvas.rowPixels);
                // The sheet is dropped once the tile is copied, so only the small arrays stay in
                // memory.
                MainCanvas.keyImage = null;
            }
            return (int[]) MainCanvas.emoticonCache.get(new Integer(n));
        }
        return null;
    }

    /**
     * Counts one more request for the blinking header. The first request since the last reset also
     * sets repaintPending and wakes run from its 30-second wait.
     */
    public final void incrementRepaint() {
        synchronized (this) {
            this.repaintCount++;
            if (!MainCanvas.repaintPending) {
                MainCanvas.repaintPending = true;
                try {
                    this.notify();
                }
                catch (Exception ex) {}
            }
        }
    }

    /**
     * Drops one request; once the count reaches zero or below, repaintPending clears and run goes
     * back to waiting.
     */
    public final void decrementRepaint() {
        synchronized (this) {
            this.repaintCount--;
            if (this.repaintCount <= 0) {
                MainCanvas.repaintPending = false;
            }
        }
    }

    /**
     * Clears all requests at once, whatever the count was.
     */
    public final void resetRepaint() {
        synchronized (this) {
            this.repaintCount = 0;
            MainCanvas.repaintPending = false;
        }
    }

    /**
     * Passes image bytes to the open page view and does nothing when no page is open.
     */
    public final void setImageData(final byte[] array, final int n, final int n2) {
        if (this.progressScreen != null) {
            this.progressScreen.setImageData(array, n, n2);
        }
    }

    /**
     * Hands a "tel:" request to the platform. When platformRequest returns true the MIDlet has to
     * exit before the call can go ahead, so the app exits; failures show an error alert and keep
     * the current screen.
     */
    public final void callThrough(final String s) {
        try {
            if (!this.main.platformRequest("tel:" + s)) {
                return;
            }
            this.main.exit();
        }
        catch (Exception ex) {
            this.showAlert("Unable to call-through: " + ex.getMessage(), MainCanvas.actionCode, "Error", 0, MainCanvas.screenState, 21);
        }
    }

    /**
     * Plain setter; callers usually repaint afterwards, because soft keys are rebuilt only in
     * paint.
     */
    public final void setSubState(final int subState) {
        this.subState = subState;
    }

    public final int getSubState() {
        return this.subState;
    }

    /**
     * Opens a page. It resets loading to phase 0, creates a fresh view, sets the base URL and the
     * target screen, and sends request 998 with the URL and the extra argument. It then records
     * the URL in history for Back and starts the view. The screen is switched before the request
     * goes out, so the reply finds the new view in place.
     */
    public final void openUrl(final String baseUrl, final String s, final int screenState) {
        MainCanvas.loadPhase = 0;
        this.progressScreen = new HtmlView(this, this.protocol);
        HtmlView.baseUrl = UiUtil.baseUrl(baseUrl);
        MainCanvas.screenState = screenState;
        this.subState = 0;
        this.protocol.sendAck((short) 998, baseUrl, s);
        HtmlView.pushHistory(baseUrl);
        this.progressScreen.start();
        this.repaint();
    }

    /**
     * Label for imType 85 to 88; any other value gives null.
     */
    private String getImTypeName() {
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
     * Builds the fixed menus once during setup. Row 0 of the main and group menus is later
     * overwritten by replaceItem (Chat or Send Mail, Expand or Collapse), and settings rows 0, 1,
     * 3 and 4 are replaced by position. Moving rows would therefore break those updates. Rows with
     * null text are added between sections.
     */
    public final void buildMenus() {
        (this.mainMenu = new ScrollMenu(this, 1, "Menu", 0)).addItem(-1, "Chat", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "View Profile", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, null, (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        this.mainMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        (this.groupMenu = new ScrollMenu(this, 2, "Menu", 0)).addItem(-1, "Collapse", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, null, (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        this.groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        (this.chatRoomsMenu = new ScrollMenu(this, 10, "Menu", 0)).addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, null, (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        this.chatRoomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        (this.mailMenu = new ScrollMenu(this, 39, "Menu", 0)).addItem(-1, "Open Mail", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, null, (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        this.mailMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        this.settingsMenu = new ScrollMenu(this, 3, "Settings", 0);
        this.settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        // The ON/OFF notes come from the stored settings at build time. The Sound, Save Password
        // and Emoticons handlers replace these rows after each toggle.
        this.settingsMenu.addItem(-1, "Sound", (byte) 1, (getSetting(2) == 1) ? "ON" : "OFF", -1);
        this.settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // Item type 2 is the same type used below for camera rows on devices that can't capture.
        // The note is refreshed to HTTP or TCP from Main.connectionState each time Settings opens.
        this.settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        this.settingsMenu.addItem(-1, "Emoticons", (byte) 1, (getSetting(11) == 1) ? "ON" : "OFF", -1);
        this.settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
        // Both camera rows use type 2 when UiUtil reports no video capture, the same type other
        // menus use for options the device can't support.
        this.settingsMenu.addItem(-1, "Camera Settings", UiUtil.supportsVideoCapture() ? ((byte) 1) : ((byte) 2), null, -1);
        this.settingsMenu.addItem(-1, "Camera Retest", UiUtil.supportsVideoCapture() ? ((byte) 1) : ((byte) 2), null, -1);
        this.settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
    }

    /**
     * Draws the current screen, then any overlay menu, then resets the soft keys. The splash shows
     * during loading. Otherwise pending events (a contact request or an info message) may redirect
     * the screen first; the body is drawn by the object for screenState; the subState menu is
     * centered over the content; and the commands are rebuilt from subState, or from screenState
     * when there is no overlay.
     */
    public final void paint(final Graphics graphics) {
        if (MainCanvas.loading) {
            // Splash pixels from key 42 are centered with alpha. Example: a 100x40 image on a
            // 240x320 screen is drawn at (70, 140).
            graphics.drawRGB(getPaletteImage(42), 0, MainCanvas.splashWidth, MainCanvas.screenWidth / 2 - MainCanvas.splashWidth / 2, MainCanvas.screenHeight / 2 - MainCanvas.splashHeight / 2, MainCanvas.splashWidth, MainCanvas.splashHeight, true);
            // Anchor 17 is HCENTER plus TOP, so the status text is centered horizontally and
            // starts at mid-height.
            graphics.drawString("LODING...", MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, 17);
            // Wakes run, which waits during loading, so setup begins as soon as the splash has
            // been painted.
            synchronized (this) {
                try {
                    this.notify();
                }
                catch (Exception ex) {}
            }
            return;
        }
        // A queued contact request interrupts only the contact list (10) or an open chat (6). It
        // switches to the request screen (8) showing the first request, and clears any overlay.
        if (!this.pendingRequests.isEmpty() && (MainCanvas.screenState == 10 || MainCanvas.screenState == 6)) {
            synchronized (this.pendingRequests) {
                final String[] array = (String[]) this.pendingRequests.firstElement();
                this.alertScreen = new FormScreen("Contact Request", 8, array[0]);
                MainCanvas.screenState = 8;
                this.subState = 0;
            }
        }
        else if (MainCanvas.pendingInfo != null && this.display.getCurrent() != this.inputBox) {
            if (MainCanvas.pendingInfoLevel != 1) {
                this.openUrl(MainCanvas.pendingInfo, null, 48);
                MainCanvas.pendingInfo = null;
                return;
            }
            this.showAlert(MainCanvas.pendingInfo, 43, "Info", 0, MainCanvas.screenState, 20);
            MainCanvas.pendingInfo = null;
        }
        // States 10 and 6 are drawn by the contact list branch at the end; every other state is
        // dispatched here.
        if (MainCanvas.screenState != 10 && MainCanvas.screenState != 6) {
            if (MainCanvas.screenState == 44 || MainCanvas.screenState == 48 || MainCanvas.screenState == 46) {
                // Phase 0: no content has arrived yet, so only the status text is set.
                if (MainCanvas.loadPhase == 0) {
                    HtmlView.statusText = "LODING...";
                }
                else if (MainCanvas.loadPhase == 1 && HtmlView.pendingLines != null) {
                    try {
                        this.progressScreen.layoutPage(graphics);
                        if (MainCanvas.imagesTotal > 0) {
                            HtmlView.statusText = "Loading Images " + MainCanvas.imagesLoaded + "/" + MainCanvas.imagesTotal;
                            MainCanvas.loadPhase = 2;
                        }
                        else {
                            MainCanvas.loadPhase = 3;
                        }
                    }
                    catch (Exception ex2) {
                        MainCanvas.loadPhase = 3;
                        HtmlView.statusText = "Error loading";
                    }
                }
                else if (MainCanvas.loadPhase == 2) {
                    // Phase 2 finishes only once imagesLoaded is greater than imagesTotal; until
                    // then the counter text is refreshed on every paint.
                    if (MainCanvas.imagesLoaded > MainCanvas.imagesTotal) {
                        HtmlView.statusText = "Loading Complete";
                        MainCanvas.loadPhase = 3;
                    }
                    else {
                        HtmlView.statusText = "Loading Images " + MainCanvas.imagesLoaded + "/" + MainCanvas.imagesTotal;
                    }
                }
                // Phase 3 stops the view's loading on every paint in that phase.
                if (MainCanvas.loadPhase == 3) {
                    this.progressScreen.stop();
                }
                // The view reports whether it is scrolled to the end, which decides whether the
                // page menu offers Continue.
                MainCanvas.scrollAtEnd = this.progressScreen.paint(graphics);
            }
            else if (MainCanvas.screenState == 45) {
                // The camera draws only once its state is above 0, that is after Capture has
                // started it.
                if (this.cameraCapture.state > 0) {
                    this.cameraCapture.paint(graphics);
                }
            }
            else if (MainCanvas.screenState == 47) {
                this.fileUpload.paint(graphics);
            }
            else if (MainCanvas.screenState == 7) {
                this.loginScreen.paint(graphics);
            }
            else {
                // A form is rebuilt only when none exists or its type differs from screenState, so
                // returning to the same state keeps the values the user entered.
                if (this.formScreen == null || this.formScreen.type != MainCanvas.screenState) {
                    switch (MainCanvas.screenState) {
                        case 3: {
                            this.formScreen = new FormScreen("Add Contact", MainCanvas.screenState, null);
                            break;
                        }
                        case 4: {
                            this.formScreen = new FormScreen("Add mig33 contact", MainCanvas.screenState, null);
                            break;
                        }
                        case 9: {
                            this.formScreen = new FormScreen("Contact Details", MainCanvas.screenState, null);
                            break;
                        }
                        case 11: {
                            this.formScreen = new FormScreen("Create Room", MainCanvas.screenState, null);
                            break;
                        }
                        case 13: {
                            this.formScreen = new FormScreen("Connection Type", MainCanvas.screenState, null);
                            break;
                        }
                        case 14: {
                            this.formScreen = new FormScreen("Forgot Details", MainCanvas.screenState, null);
                            break;
                        }
                        case 15: {
                            this.formScreen = new FormScreen("Login", MainCanvas.screenState, null);
                            // The login form loads the saved credentials and fills the password
                            // only when setting 1 (Save Password) is 1.
                            ProtocolThread.loadCredentials();
                            this.formScreen.updateCredentials(ProtocolThread.credentials[0], (getSetting(1) == 1) ? ProtocolThread.credentials[1] : null);
                            break;
                        }
                        case 17: {
                            this.formScreen = new FormScreen("Make Call", MainCanvas.screenState, null);
                            break;
                        }
                        case 22: {
                            // The state-22 form is titled for the current imType and gets that
                            // network's label as its argument.
                            this.formScreen = new FormScreen((this.imType == 85) ? "MSN Setup" : ((this.imType == 86) ? "Yahoo! Setup" : ((this.imType == 88) ? "AIM Setup" : "Gtalk Setup")), MainCanvas.screenState, this.getImTypeName());
                            break;
                        }
                        case 23: {
                            this.formScreen = new FormScreen("Invite Friend", MainCanvas.screenState, null);
                            break;
                        }
                        case 30: {
                            // Without FormScreen.assets the registration form can't be built yet,
                            // so the current alert screen is painted in its place until the form
                            // data arrives.
                            if (FormScreen.assets == null) {
                                this.alertScreen.paint(graphics);
                                break;
                            }
                            this.formScreen = new FormScreen("Registration", MainCanvas.screenState, null);
                            break;
                        }
                        case 34: {
                            this.formScreen = new FormScreen("Search Room", MainCanvas.screenState, null);
                            break;
                        }
                        case 40: {
                            this.formScreen = new FormScreen("Resend Code", MainCanvas.screenState, null);
                            break;
                        }
                        case 41: {
                            this.formScreen = new FormScreen("Authenticate Account", MainCanvas.screenState, null);
                            break;
                        }
                        case 42: {
                            // The same state shows two titles: the connection-type choice once
                            // connectionTypeChoice is set, and the first-run welcome title
                            // otherwise.
                            this.formScreen = new FormScreen(MainCanvas.connectionTypeChoice ? "Connection Type" : "mig33", MainCanvas.screenState, null);
                            break;
                        }
                        case 43: {
                            this.formScreen = new FormScreen("Welcome to mig33", MainCanvas.screenState, null);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
                // Alert screens are rebuilt the same way, but only states 8, 1 and 49 are created
                // here. States 12, 18, 35 and 36 paint whatever alertScreen was built elsewhere.
                if (this.alertScreen == null || this.alertScreen.type != MainCanvas.screenState) {
                    if (MainCanvas.screenState == 8) {
                        // The request screen built here has placeholder text; the request branch
                        // at the top of paint builds it with the real requester.
                        this.alertScreen = new FormScreen("Contact Request", MainCanvas.screenState, " ");
                    }
                    else if (MainCanvas.screenState == 1) {
                        this.alertScreen = new FormScreen("About mig33", MainCanvas.screenState, null);
                    }
                    else if (MainCanvas.screenState == 49) {
                        this.alertScreen = new FormScreen("mig33", MainCanvas.screenState, null);
                    }
                }
                // These states are message screens and draw alertScreen; every other state
                // reaching this point draws formScreen.
                switch (MainCanvas.screenState) {
                    case 1:
                    case 8:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49: {
                        this.alertScreen.paint(graphics);
                        break;
                    }
                    default: {
                        this.formScreen.paint(graphics);
                        break;
                    }
                }
            }
        }
        else {
            // Draws the header through the contact list, fills the content with a blue frame and a
            // white inner area, and clips to the inner area so the roster or chat can't draw over
            // the frame.
            this.contactList.paint(graphics);
            graphics.setColor(142, 179, 231);
            graphics.fillRect(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.contentHeight - 4);
            graphics.setClip(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 4, MainCanvas.contentHeight - 4);
            // Index -1 means no chat is open, so the grouped contact list is drawn; otherwise the
            // selected chat is drawn.
            if (this.contactList.getSelectedIndex() == -1) {
                this.contactModel.paint(graphics);
            }
            else {
                this.contactList.getItem(this.contactList.getSelectedIndex()).paint(graphics);
            }
            // A received file switches the overlay to a "File Received" prompt showing field 4 of
            // the newest panel. This repeats on every paint while panels remain, until Ok or No
            // pops one.
            if (!this.pendingPanels.isEmpty()) {
                synchronized (this.pendingPanels) {
                    final Packet topPanel = this.topPanel();
                    this.currentMenu = new ScrollMenu(this, 37, "File Received", 0);
                    this.currentMenu.wrapText(topPanel.getString((short) 4));
                    this.subState = 37;
                }
            }
            // Darker lines on the left and top and lighter lines on the right and bottom give the
            // content frame a sunken look.
            graphics.setColor(51, 85, 153);
            graphics.drawLine(2, MainCanvas.headerHeight + MainCanvas.contentHeight - 2, 2, MainCanvas.headerHeight + 2);
            graphics.drawLine(2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 2, MainCanvas.headerHeight + 2);
            graphics.setColor(136, 170, 221);
            graphics.drawLine(MainCanvas.screenWidth - 2, MainCanvas.headerHeight + 2, MainCanvas.screenWidth - 2, MainCanvas.headerHeight + MainCanvas.contentHeight - 2);
            graphics.drawLine(MainCanvas.screenWidth - 2, MainCanvas.headerHeight + MainCanvas.contentHeight - 2, 2, MainCanvas.headerHeight + MainCanvas.contentHeight - 2);
        }
        // The overlay menu is centered in the content area with a grey shadow offset by 3 pixels.
        // Example: a 180-pixel-wide menu on a 240-pixel screen starts at x = 30 and its shadow at
        // x = 33.
        final ScrollMenu activeMenu = this.getActiveMenu();
        if (activeMenu != null) {
            graphics.setColor(160, 160, 160);
            graphics.fillRect((MainCanvas.screenWidth - activeMenu.width) / 2 + 3, (MainCanvas.contentHeight - activeMenu.height) / 2 + MainCanvas.headerHeight + 3, activeMenu.width, activeMenu.height);
            graphics.setClip((MainCanvas.screenWidth - activeMenu.width) / 2, (MainCanvas.contentHeight - activeMenu.height) / 2 + MainCanvas.headerHeight, activeMenu.width, activeMenu.height);
            activeMenu.paint(graphics);
        }
        // All commands are removed on every paint, so the set shown always matches the current
        // state and never builds up.
        this.removeCommand(this.cmdSelect);
        this.removeCommand(this.cmdMenu);
        this.removeCommand(this.cmdWrite);
        this.removeCommand(this.cmdClose);
        this.removeCommand(this.cmdFinish);
        this.removeCommand(this.cmdBackToList);
        this.removeCommand(this.cmdEdit);
        this.removeCommand(this.cmdContinue);
        this.removeCommand(this.cmdExit);
        this.removeCommand(this.cmdBack);
        this.removeCommand(this.cmdUnblock);
        this.removeCommand(this.cmdBlank);
        this.removeCommand(this.cmdCapture);
        this.removeCommand(this.cmdOk);
        this.removeCommand(this.cmdNo);
        this.removeCommand(this.cmdInsert);
        // With an overlay menu, the soft keys depend only on subState. Each case sets
        // defaultCommand for the fire key, and most cases also add Back after the switch.
        if (this.subState > 0) {
            switch (this.subState) {
                case 8: {
                    this.addCommand(this.cmdFinish);
                    this.defaultCommand = this.cmdFinish;
                    break;
                }
                // Info alert: Continue only, with no Back.
                case 20: {
                    this.addCommand(this.cmdContinue);
                    this.defaultCommand = this.cmdContinue;
                    return;
                }
                // Error alert, progress message and camera probe show a blank command beside Back,
                // so the other soft key does nothing.
                case 21:
                case 23:
                case 40: {
                    this.addCommand(this.cmdBlank);
                    this.addCommand(this.cmdBack);
                    this.defaultCommand = this.cmdBack;
                    return;
                }
                // Confirmation: Continue runs the confirmed action and Back, added after the
                // switch, cancels it.
                case 22: {
                    this.addCommand(this.cmdContinue);
                    this.defaultCommand = this.cmdContinue;
                    break;
                }
                // Blocked-users list: Unblock acts on the selected name.
                case 34: {
                    this.addCommand(this.cmdUnblock);
                    this.defaultCommand = this.cmdUnblock;
                    break;
                }
                // Received-file prompt: Ok opens the file and No discards it; neither is the fire
                // key's default.
                case 37: {
                    this.addCommand(this.cmdOk);
                    this.addCommand(this.cmdNo);
                    return;
                }
                default: {
                    this.addCommand(this.cmdSelect);
                    this.defaultCommand = this.cmdSelect;
                    break;
                }
            }
            this.addCommand(this.cmdBack);
            return;
        }
        // With no overlay, the soft keys depend on the screen.
        switch (MainCanvas.screenState) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36: {
                this.addCommand(this.cmdBlank);
                this.addCommand(this.cmdClose);
                this.defaultCommand = this.cmdClose;
                return;
            }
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
            case 43: {
                // A focused item of type 5 is an action row, so the fire key means Continue; on
                // any other item it means Edit, which opens the text box for that field.
                if (this.formScreen.getItemType(this.formScreen.getFocusIndex()) == 5) {
                    this.addCommand(this.cmdContinue);
                    this.defaultCommand = this.cmdContinue;
                }
                else {
                    this.addCommand(this.cmdEdit);
                    this.defaultCommand = this.cmdEdit;
                }
                // Login, authentication and connection-choice forms get no Back here, because they
                // have nothing to go back to.
                if (MainCanvas.screenState != 41 && MainCanvas.screenState != 15 && MainCanvas.screenState != 42) {
                    this.addCommand(this.cmdBack);
                }
                // The login form and the first-run state-42 form offer Exit; the connection-type
                // variant of state 42 gets Back instead.
                if (MainCanvas.screenState != 15 && (MainCanvas.screenState != 42 || !this.formScreen.title.equals("mig33"))) {
                    if (MainCanvas.screenState == 42 && this.formScreen.title.equals("Connection Type")) {
                        this.addCommand(this.cmdBack);
                    }
                    break;
                }
                this.addCommand(this.cmdExit);
                return;
            }
            // Open chat: Menu for the room-user menu, and Write as the default for composing.
            case 6: {
                this.addCommand(this.cmdMenu);
                this.addCommand(this.cmdWrite);
                this.defaultCommand = this.cmdWrite;
                return;
            }
            // Emoticon picker: Insert appends the chosen emoticon to the message and Close returns
            // to the text box.
            case 7: {
                this.defaultCommand = this.cmdInsert;
                this.addCommand(this.cmdInsert);
                this.addCommand(this.cmdClose);
                return;
            }
            // Request screen: action rows such as Allow continue, and checkboxes toggle through
            // Edit.
            case 8: {
                if (this.alertScreen.getItemType(this.alertScreen.getFocusIndex()) == 5) {
                    this.addCommand(this.cmdContinue);
                    this.defaultCommand = this.cmdContinue;
                    return;
                }
                this.addCommand(this.cmdEdit);
                this.defaultCommand = this.cmdEdit;
                return;
            }
            case 10: {
                this.addCommand(this.cmdMenu);
                this.defaultCommand = this.cmdMenu;
                return;
            }
            // Page screens: a locked menu turns the soft keys into Select and Back for link
            // activation; otherwise Menu opens the page menu.
            case 44:
            case 46:
            case 48: {
                if (MainCanvas.menuLocked) {
                    this.addCommand(this.cmdSelect);
                    this.defaultCommand = this.cmdSelect;
                    this.addCommand(this.cmdBack);
                    return;
                }
                this.addCommand(this.cmdMenu);
                this.defaultCommand = this.cmdMenu;
                // Back to the previous page appears only once loading has passed phase 1 and
                // history holds more than one page.
                if (MainCanvas.loadPhase > 1 && HtmlView.history.size() > 1) {
                    this.addCommand(this.cmdBackToList);
                    return;
                }
                break;
            }
            case 45: {
                // Continue appears only once the camera reaches state 2, which the Continue
                // handler treats as a picture ready to send.
                if (this.cameraCapture.state == 2) {
                    this.addCommand(this.cmdContinue);
                    this.defaultCommand = this.cmdContinue;
                }
                this.addCommand(this.cmdClose);
                return;
            }
            case 47: {
                // Browsing (mode 0) offers Continue to open the selection and Close; after a file
                // is chosen, Continue sends it when imageData is present, and only Back remains
                // when it is absent.
                if (this.fileUpload.mode == 0) {
                    this.addCommand(this.cmdContinue);
                    this.addCommand(this.cmdClose);
                    this.defaultCommand = this.cmdContinue;
                    return;
                }
                if (this.fileUpload.imageData != null) {
                    this.addCommand(this.cmdContinue);
                    this.defaultCommand = this.cmdContinue;
                }
                else {
                    this.addCommand(this.cmdBlank);
                    this.defaultCommand = this.cmdBack;
                }
                this.addCommand(this.cmdBack);
                return;
            }
            // First-run screen: Continue moves on to the connection form and Exit quits.
            case 49: {
                this.defaultCommand = this.cmdContinue;
                this.addCommand(this.cmdContinue);
                this.addCommand(this.cmdExit);
                return;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears the guard set by setAnnouncement so the next call sends again.
     */
    public final void clearStatus() {
        this.loginScreen.pendingName = null;
    }

    /**
     * Replaces the picker's name and shortcut lists by splitting each string at single spaces
     * after trimming. Each list is locked while it is rebuilt. A null string leaves its list
     * empty, and two spaces in a row add an empty entry. Example: "a b  c" gives "a", "b", "",
     * "c".
     */
    public static void setLists(final String s, final String s2) {
        int start = 0;
        synchronized (EmoticonPicker.names) {
            EmoticonPicker.names.removeAllElements();
            if (s != null) {
                final String trim = s.trim();
                int end;
                // Each pass takes the text up to the next space, or to the end, then skips past
                // the space.
                for (; start < trim.length(); start = end + 1) {
                    if ((end = trim.indexOf(" ", start)) == -1) {
                        end = trim.length();
                    }
                    EmoticonPicker.names.addElement(trim.substring(start, end));
                }
            }
        }
        int start2 = 0;
        synchronized (EmoticonPicker.shortcuts) {
            EmoticonPicker.shortcuts.removeAllElements();
            if (s2 != null) {
                final String trim = s2.trim();
                int end;
                for (; start2 < trim.length(); start2 = end + 1) {
                    if ((end = trim.indexOf(" ", start2)) == -1) {
                        end = trim.length();
                    }
                    EmoticonPicker.shortcuts.addElement(trim.substring(start2, end));
                }
            }
        }
    }

    /**
     * Reads an integer setting by key from its own single-record store, creating the store if
     * needed. On first use the default is written as decimal text, so the record exists for
     * saveSetting to overwrite. Keys 3, 4, 5 and 7 default to the current signed-in flag; keys 6,
     * 8, 9, 13 and 14 to 0; 12 to 12; 15 to 2; keys 1, 2 and 11 to 1; and key 10 returns -1
     * without storing anything. A read or parse error returns the value reached so far.
     */
    public static int getSetting(final int n) {
        int result = 1;
        MainCanvas.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 0x39, 7);
                    break;
                }
                case 2: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Sound", true, 0x39, 7);
                    break;
                }
                case 3: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 0x39, 7);
                    break;
                }
                case 4: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("MSN", true, 0x39, 7);
                    break;
                }
                case 5: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 0x39, 7);
                    break;
                }
                case 6: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 0x39, 7);
                    break;
                }
                case 7: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("AIM", true, 0x39, 7);
                    break;
                }
                case 8: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 0x39, 7);
                    break;
                }
                case 9: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 0x39, 7);
                    break;
                }
                case 10: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("TCP", true, 0x39, 7);
                    break;
                }
                case 11: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 0x39, 7);
                    break;
                }
                case 12: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 0x39, 7);
                    break;
                }
                case 13: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 0x39, 7);
                    break;
                }
                case 14: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 0x39, 7);
                    break;
                }
                case 15: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 0x39, 7);
                    break;
                }
                default: {
                    break;
                }
            }
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                if (n == 3) {
                    result = (MainCanvas.gtalkSignedIn ? 1 : 0);
                }
                else if (n == 4) {
                    result = (MainCanvas.msnSignedIn ? 1 : 0);
                }
                else if (n == 5) {
                    result = (MainCanvas.yahooSignedIn ? 1 : 0);
                }
                else if (n != 6 && n != 8 && n != 9 && n != 13 && n != 14) {
                    if (n == 7) {
                        result = (MainCanvas.aimSignedIn ? 1 : 0);
                    }
                    else {
                        // no stored connection type yet
                        if (n == 10) {
                            return -1;
                        }
                        if (n == 12) {
                            result = 12;
                        }
                        else if (n == 15) {
                            result = 2;
                        }
                    }
                }
                else {
                    result = 0;
                }
                final byte[] bytes = new StringBuffer().append(result).toString().getBytes();
                MainCanvas.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                // Record 1 holds the value as decimal text; for example the bytes "12" parse to
                // 12.
                result = Integer.parseInt(new String(MainCanvas.recordStore.getRecord(1)));
            }
        }
        catch (Exception ex) {
            return result;
        }
        finally {
            // Runs on every path, including the early return for key 10, so the store never stays
            // open.
            closeStore(MainCanvas.recordStore);
        }
        return result;
    }

    /**
     * Returns the saved background image bytes, or null when the store is empty or can't be read.
     * drawSplash then uses the bundled image.
     */
    private static byte[] loadBackgroundImage() {
        MainCanvas.recordStore = null;
        byte[] record = null;
        try {
            MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Background", true, 0x39, 7);
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                return null;
            }
            record = MainCanvas.recordStore.getRecord(1);
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(MainCanvas.recordStore);
        }
        return record;
    }

    /**
     * Stores the background bytes as record 1, adding it on first save and overwriting it
     * afterwards. Errors are ignored, so the previous image stays in place.
     */
    public static void saveBackgroundImage(final byte[] array) {
        MainCanvas.recordStore = null;
        try {
            MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Background", true, 0x39, 7);
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                MainCanvas.recordStore.addRecord(array, 0, array.length);
            }
            else {
                MainCanvas.recordStore.setRecord(1, array, 0, array.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.recordStore);
        }
    }

    /**
     * Writes an integer setting as decimal text into record 1 of the key's store. Key 10 adds the
     * record when the store is empty; every other key overwrites record 1 and so needs that record
     * to exist already, which a first getSetting call for the key provides. Errors are ignored.
     */
    public static void saveSetting(final int n, final int n2) {
        MainCanvas.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Save Password", true, 0x39, 7);
                    break;
                }
                case 2: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Sound", true, 0x39, 7);
                    break;
                }
                case 3: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Google Talk", true, 0x39, 7);
                    break;
                }
                case 4: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("MSN", true, 0x39, 7);
                    break;
                }
                case 5: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Yahoo!", true, 0x39, 7);
                    break;
                }
                case 6: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Show offline contacts", true, 0x39, 7);
                    break;
                }
                case 7: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("AIM", true, 0x39, 7);
                    break;
                }
                case 8: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Camera Settings", true, 0x39, 7);
                    break;
                }
                case 9: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Camera Calibration", true, 0x39, 7);
                    break;
                }
                case 10: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("TCP", true, 0x39, 7);
                    break;
                }
                case 11: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Emoticons", true, 0x39, 7);
                    break;
                }
                case 12: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Emoticon Size", true, 0x39, 7);
                    break;
                }
                case 13: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Sign in as Invisible", true, 0x39, 7);
                    break;
                }
                case 14: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Wallpaper", true, 0x39, 7);
                    break;
                }
                case 15: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Call-through", true, 0x39, 7);
                    break;
                }
                default: {
                    break;
                }
            }
            // Example: a value of 0 is stored as the single byte for "0", which getSetting parses
            // back to 0.
            final byte[] bytes = new StringBuffer().append(n2).toString().getBytes();
            if (n == 10 && MainCanvas.recordStore.getNumRecords() == 0) {
                MainCanvas.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.recordStore);
        }
    }

    /**
     * Records whether a camera size worked, as "1" or "0", in a store named after that size's
     * query string (keys 1 to 8). The record is added on first write and overwritten afterwards.
     */
    private static void saveCameraSize(final int n, final int n2) {
        MainCanvas.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 0x39, 7);
                    break;
                }
                case 2: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 0x39, 7);
                    break;
                }
                case 3: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 0x39, 7);
                    break;
                }
                case 4: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 0x39, 7);
                    break;
                }
                case 5: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 0x39, 7);
                    break;
                }
                case 6: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 0x39, 7);
                    break;
                }
                case 7: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 0x39, 7);
                    break;
                }
                case 8: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 0x39, 7);
                    break;
                }
                default: {
                    break;
                }
            }
            final byte[] bytes = new StringBuffer().append(n2).toString().getBytes();
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                MainCanvas.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.recordStore);
        }
    }

    /**
     * Reads the stored result for camera size 1 to 8. A store with no record gets "0" written and
     * returns 0, so untested sizes count as unsupported until a probe succeeds. Errors also return
     * 0.
     */
    private static int getCameraSize(final int n) {
        int result = 0;
        MainCanvas.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=120&height=160", true, 0x39, 7);
                    break;
                }
                case 2: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=240&height=320", true, 0x39, 7);
                    break;
                }
                case 3: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=288&height=352", true, 0x39, 7);
                    break;
                }
                case 4: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=480&height=640", true, 0x39, 7);
                    break;
                }
                case 5: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=160&height=120", true, 0x39, 7);
                    break;
                }
                case 6: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=320&height=240", true, 0x39, 7);
                    break;
                }
                case 7: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=352&height=288", true, 0x39, 7);
                    break;
                }
                case 8: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("&width=640&height=480", true, 0x39, 7);
                    break;
                }
                default: {
                    break;
                }
            }
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                final byte[] bytes = new StringBuffer().append(0).toString().getBytes();
                MainCanvas.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                result = Integer.parseInt(new String(MainCanvas.recordStore.getRecord(1)));
            }
        }
        catch (Exception ex) {
            return result;
        }
        finally {
            closeStore(MainCanvas.recordStore);
        }
        return result;
    }

    /**
     * Opens the camera, asks for one JPEG snapshot at size n and records success or failure with
     * saveCameraSize. A failure to open or start the camera returns false and records nothing; a
     * failed snapshot alone records 0 and still returns true. The player is stopped and closed on
     * every path.
     */
    private static boolean captureSnapshot(final int n) {
        Player player = null;
        String s = null;
        try {
            // Three listed model strings use the image capture locator; every other device uses
            // the video locator.
            if (MainCanvas.deviceModel.indexOf("Nokia5300") == -1 && MainCanvas.deviceModel.indexOf("Nokia6233") == -1 && MainCanvas.deviceModel.indexOf("Nokia6085") == -1) {
                player = Manager.createPlayer("capture://video");
            }
            else {
                player = Manager.createPlayer("capture://image");
            }
            player.realize();
            final VideoControl videoControl = (VideoControl) player.getControl("VideoControl");
            // Mode 0 is USE_GUI_PRIMITIVE. The returned item isn't placed anywhere, because only
            // the snapshot is needed.
            videoControl.initDisplayMode(0, null);
            if (MainCanvas.cameraDisplayMode == 1) {
                if (MainCanvas.deviceModel.indexOf("EricssonW300c") >= 0) {
                    videoControl.setDisplaySize(116, 108);
                }
                else {
                    videoControl.setDisplaySize(120, 160);
                }
            }
            player.start();
            // n selects the width and height query for the snapshot, using the same strings as the
            // camera-size store names; any n outside 1 to 8 takes no snapshot.
            switch (n) {
                case 1: {
                    s = "&width=120&height=160";
                    break;
                }
                case 2: {
                    s = "&width=240&height=320";
                    break;
                }
                case 3: {
                    s = "&width=288&height=352";
                    break;
                }
                case 4: {
                    s = "&width=480&height=640";
                    break;
                }
                case 5: {
                    s = "&width=160&height=120";
                    break;
                }
                case 6: {
                    s = "&width=320&height=240";
                    break;
                }
                case 7: {
                    s = "&width=352&height=288";
                    break;
                }
                case 8: {
                    s = "&width=640&height=480";
                    break;
                }
                default: {
                    break;
                }
            }
            try {
                if (s != null) {
                    // Success here means the device accepted that size, so a 1 is stored and the
                    // Camera Settings menu enables the row.
                    videoControl.getSnapshot("encoding=jpeg" + s);
                    saveCameraSize(n, 1);
                }
            }
            catch (Exception ex) {
                saveCameraSize(n, 0);
            }
        }
        catch (Exception ex2) {
            return false;
        }
        finally {
            if (player != null) {
                try {
                    player.stop();
                }
                catch (Exception ex3) {}
                player.close();
            }
        }
        return true;
    }

    /**
     * Returns the saved server host (n = 1) or port (n = 2) as text, or null when nothing is saved
     * or the read fails.
     */
    public static String getServerSetting(final int n) {
        MainCanvas.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Server", true, 0x39, 7);
                    break;
                }
                case 2: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Port", true, 0x39, 7);
                    break;
                }
                default: {
                    break;
                }
            }
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                return null;
            }
            return new String(MainCanvas.recordStore.getRecord(1));
        }
        catch (Exception ex) {
            return null;
        }
        finally {
            closeStore(MainCanvas.recordStore);
        }
    }

    /**
     * Saves the server host (n = 1) or port (n = 2) as record 1, adding it on first save and
     * overwriting it afterwards.
     */
    public static void saveServerSetting(final int n, final String s) {
        MainCanvas.recordStore = null;
        try {
            switch (n) {
                case 1: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Server", true, 0x39, 7);
                    break;
                }
                case 2: {
                    MainCanvas.recordStore = RecordStoreHelper.openRecordStore("Port", true, 0x39, 7);
                    break;
                }
                default: {
                    break;
                }
            }
            final byte[] bytes = s.getBytes();
            if (MainCanvas.recordStore.getNumRecords() == 0) {
                MainCanvas.recordStore.addRecord(bytes, 0, bytes.length);
            }
            else {
                MainCanvas.recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        }
        catch (Exception ex) {}
        finally {
            closeStore(MainCanvas.recordStore);
        }
    }

    /**
     * Closes a store and ignores a null argument and any close error, so the helpers can call it
     * from finally without further checks.
     */
    public static void closeStore(final RecordStore recordStore) {
        try {
            if (recordStore == null) {
                return;
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * Moves s2 to the front of the list, removing any earlier copy, then deletes the store and
     * writes the list back one record per entry in list order. Example: [A, B, C] with s2 = B
     * becomes [B, A, C]. The delete runs on its own, so a missing store doesn't stop the rewrite.
     */
    private static void saveList(final String s, final String s2, final Vector vector) {
        MainCanvas.recordStore = null;
        if (vector.size() > 0 && vector.contains(s2)) {
            vector.removeElementAt(vector.indexOf(s2));
        }
        if (vector.size() > 0) {
            vector.insertElementAt(s2, 0);
        }
        else {
            vector.addElement(s2);
        }
        try {
            RecordStoreHelper.deleteRecordStore(s, 0x39, 7);
        }
        catch (Exception ex) {}
        try {
            MainCanvas.recordStore = RecordStoreHelper.openRecordStore(s, true, 0x39, 7);
            int n = 0;
            while (n < vector.size()) {
                MainCanvas.recordStore.addRecord(vector.elementAt(n).toString().getBytes(), 0, vector.elementAt(n).toString().length());
                ++n;
            }
        }
        catch (Exception ex2) {}
        finally {
            closeStore(MainCanvas.recordStore);
        }
    }

    /**
     * Fills vector from the store named s, putting each record at the front, so the vector ends up
     * in reverse enumeration order. A missing store (it isn't created here) leaves the vector
     * empty and returns it.
     */
    private static Vector loadList(final String s, final Vector vector) {
        MainCanvas.recordStore = null;
        MainCanvas.recordEnumeration = null;
        try {
            MainCanvas.recordStore = RecordStoreHelper.openRecordStore(s, false, 0x39, 7);
            MainCanvas.recordEnumeration = MainCanvas.recordStore.enumerateRecords(null, null, false);
            vector.removeAllElements();
            while (MainCanvas.recordEnumeration.hasNextElement()) {
                if (vector.size() == 0) {
                    vector.addElement(new String(MainCanvas.recordEnumeration.nextRecord()));
                }
                else {
                    vector.insertElementAt(new String(MainCanvas.recordEnumeration.nextRecord()), 0);
                }
            }
        }
        catch (Exception ex) {
            return vector;
        }
        finally {
            closeStore(MainCanvas.recordStore);
            if (MainCanvas.recordEnumeration != null) {
                MainCanvas.recordEnumeration.destroy();
            }
        }
        return vector;
    }

    /**
     * Adds a room name to the "frms" history store unless the same text is already stored. Once
     * the store holds five or more records, it deletes the record whose id the enumeration returns
     * last.
     */
    public static void addFormRecord(final String s) {
        MainCanvas.recordStore = null;
        MainCanvas.recordEnumeration = null;
        try {
            MainCanvas.recordStore = RecordStoreHelper.openRecordStore("frms", true, 0x39, 7);
            MainCanvas.recordEnumeration = MainCanvas.recordStore.enumerateRecords(null, null, false);
            int n = 1;
            // Compares against every stored record and returns at the first match, so the store
            // never holds duplicates.
            while (n <= MainCanvas.recordStore.getNumRecords()) {
                if (s.compareTo(new String(MainCanvas.recordEnumeration.nextRecord())) == 0) {
                    return;
                }
                ++n;
            }
            MainCanvas.recordEnumeration.reset();
            MainCanvas.recordStore.addRecord(s.getBytes(), 0, s.getBytes().length);
            // keep only the most recent entries
            if (MainCanvas.recordStore.getNumRecords() >= 5) {
                int nextRecordId = 0;
                while (MainCanvas.recordEnumeration.hasNextElement()) {
                    nextRecordId = MainCanvas.recordEnumeration.nextRecordId();
                }
                MainCanvas.recordStore.deleteRecord(nextRecordId);
            }
        }
        catch (Exception ex) {
            return;
        }
        finally {
            closeStore(MainCanvas.recordStore);
            if (MainCanvas.recordEnumeration != null) {
                MainCanvas.recordEnumeration.destroy();
            }
        }
    }

    /**
     * Joins every room-history record, each preceded by ";". Example: records x and y give ";x;y".
     * A missing or empty store gives "".
     */
    private static String readFormRecords() {
        String concat = "";
        MainCanvas.recordStore = null;
        MainCanvas.recordEnumeration = null;
        try {
            MainCanvas.recordStore = RecordStoreHelper.openRecordStore("frms", false, 0x39, 7);
            MainCanvas.recordEnumeration = MainCanvas.recordStore.enumerateRecords(null, null, false);
            while (MainCanvas.recordEnumeration.hasNextElement()) {
                concat = String.valueOf(concat) + ";" + new String(MainCanvas.recordEnumeration.nextRecord());
            }
        }
        catch (Exception ex) {
            return concat;
        }
        finally {
            closeStore(MainCanvas.recordStore);
            if (MainCanvas.recordEnumeration != null) {
                MainCanvas.recordEnumeration.destroy();
            }
        }
        return concat;
    }

    /**
     * Shows an alert overlay and also sets actionCode and screenState. Style 20 builds the info
     * menu and any other style the error menu; getActiveMenu finds them under subState 20 and 21.
     * Back later restores subState from the menu's getIndex, which is built from n.
     */
    public final void showAlert(final String text, final int actionCode, final String title, final int n, final int screenState, final int n2) {
        MainCanvas.actionCode = actionCode;
        MainCanvas.screenState = screenState;
        if (n2 == 20) {
            (this.notifyMenu = new ScrollMenu(this, n2, title, n)).wrapText(text);
        }
        else {
            (this.errorMenu = new ScrollMenu(this, n2, title, n)).wrapText(text);
        }
        this.subState = n2;
    }

    /**
     * Shows a progress message over the canvas while a request is pending. It sets subState 23,
     * switches the display back from the text box and starts the message. Back on subState 23
     * restores subState from style through getIndex, wakes the protocol and stops the message.
     */
    private synchronized void showInfo(final String title, final int style, final String text) {
        this.subState = 23;
        (this.infoMenu = new ScrollMenu(this, 23, title, style)).wrapText(text);
        this.display.setCurrent(this);
        this.infoMenu.start();
    }

    /**
     * Builds the per-network menu for imType with Sign In, Sign Out, Add/Edit IM and Remove IM.
     * Remove IM gets type 1 only while that network is signed in, and type 2 otherwise.
     */
    public final synchronized void buildSignInMenu() {
        boolean signedIn = false;
        if (this.imType == 85) {
            if (MainCanvas.msnSignedIn) {
                signedIn = true;
            }
        }
        else if (this.imType == 86) {
            if (MainCanvas.yahooSignedIn) {
                signedIn = true;
            }
        }
        else if (this.imType == 87) {
            if (MainCanvas.gtalkSignedIn) {
                signedIn = true;
            }
        }
        else if (this.imType == 88 && MainCanvas.aimSignedIn) {
            signedIn = true;
        }
        final String imTypeName = this.getImTypeName();
        this.currentMenu = new ScrollMenu(this, 24, imTypeName, this.subState);
        this.currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        this.currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
        this.currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        this.currentMenu.addItem(-1, "Remove IM", signedIn ? ((byte) 1) : ((byte) 2), null, -1);
        this.subState = 24;
    }

    /**
     * Network picker; each row's detail is the imType (85 to 88), which the select handler copies
     * into imType before opening the sign-in menu.
     */
    private void buildOtherImMenu() {
        (this.currentMenu = new ScrollMenu(this, 27, "IMs", 0)).addItem(-1, "MSN", (byte) 1, null, 85);
        this.currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
        this.currentMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
        this.currentMenu.addItem(-1, "AIM", (byte) 1, null, 88);
        this.subState = 27;
    }

    /**
     * Lists "Camera Default" and the eight sizes. Each row's detail is its index, which matches
     * the value stored as setting 8 when it is selected. Sizes whose probe record is 0 get type 2,
     * and the saved choice is marked with "*".
     */
    private void buildCameraMenu() {
        final int setting = getSetting(8);
        (this.currentMenu = new ScrollMenu(this, 36, "Camera Settings", 3)).addItem(-1, "Camera Default", (byte) 1, (setting == 0) ? "*" : null, 0);
        this.currentMenu.addItem(-1, "120x160", (getCameraSize(1) == 0) ? ((byte) 2) : ((byte) 1), (setting == 1) ? "*" : null, 1);
        this.currentMenu.addItem(-1, "240x320", (getCameraSize(2) == 0) ? ((byte) 2) : ((byte) 1), (setting == 2) ? "*" : null, 2);
        this.currentMenu.addItem(-1, "288x352", (getCameraSize(3) == 0) ? ((byte) 2) : ((byte) 1), (setting == 3) ? "*" : null, 3);
        this.currentMenu.addItem(-1, "480x640", (getCameraSize(4) == 0) ? ((byte) 2) : ((byte) 1), (setting == 4) ? "*" : null, 4);
        this.currentMenu.addItem(-1, "160x120", (getCameraSize(5) == 0) ? ((byte) 2) : ((byte) 1), (setting == 5) ? "*" : null, 5);
        this.currentMenu.addItem(-1, "320x240", (getCameraSize(6) == 0) ? ((byte) 2) : ((byte) 1), (setting == 6) ? "*" : null, 6);
        this.currentMenu.addItem(-1, "352x288", (getCameraSize(7) == 0) ? ((byte) 2) : ((byte) 1), (setting == 7) ? "*" : null, 7);
        this.currentMenu.addItem(-1, "640x480", (getCameraSize(8) == 0) ? ((byte) 2) : ((byte) 1), (setting == 8) ? "*" : null, 8);
        this.subState = 36;
    }

    /**
     * Runs the post-login checks starting from step n: 0 warns when the stored connection setting
     * is Main.STATE_ONLINE but the current state is Main.STATE_OFFLINE; up to 1 requires account
     * activation; up to 2 shows any announcement; up to 3 walks the networks. Each handler resumes
     * with the next step, for example announcement Continue calls it with 3, which skips the first
     * three checks.
     */
    public final synchronized void connectWithRetry(final int n) {
        if (n == 0 && getSetting(10) == Main.STATE_ONLINE && Main.connectionState == Main.STATE_OFFLINE) {
            this.showAlert("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, MainCanvas.screenState, 20);
            return;
        }
        if (n <= 1 && !MainCanvas.accountActivated) {
            MainCanvas.screenState = 41;
            MainCanvas.addToContactList = false;
            return;
        }
        if (n <= 2 && (MainCanvas.announcement != null || MainCanvas.announcementUrl != null)) {
            if (MainCanvas.announcementLevel == 1) {
                this.showAlert(MainCanvas.announcement, 14, "Announcement", 0, MainCanvas.screenState, 20);
                return;
            }
            MainCanvas.actionCode = 14;
            this.openUrl(MainCanvas.announcementUrl, null, 48);
            return;
        }
        // Step 3 opens the setup form for the first network whose auto sign-in setting is on but
        // which isn't signed in, checking 85, 86, 87 and 88 in that order. When none needs a form,
        // connectMode becomes 1 and the connections start.
        if (n <= 3) {
            this.imType = 85;
            this.connectMode = 0;
            this.subState = 0;
            if (getSetting(4) == 1 && !MainCanvas.msnSignedIn) {
                MainCanvas.screenState = 22;
                this.formScreen = null;
                this.imType = 85;
                return;
            }
            if (getSetting(5) == 1 && !MainCanvas.yahooSignedIn) {
                MainCanvas.screenState = 22;
                this.formScreen = null;
                this.imType = 86;
                return;
            }
            if (getSetting(3) == 1 && !MainCanvas.gtalkSignedIn) {
                MainCanvas.screenState = 22;
                this.formScreen = null;
                this.imType = 87;
                return;
            }
            if (getSetting(7) == 1 && !MainCanvas.aimSignedIn) {
                MainCanvas.screenState = 22;
                this.formScreen = null;
                this.imType = 88;
                return;
            }
            this.connectMode = 1;
            MainCanvas.screenState = 10;
            this.imType = 85;
            this.connectNow();
        }
    }

    /**
     * Sends a sign-in for the first network at or after imType whose auto sign-in setting is on.
     * 85 needs an exact match; the rest use <=, so the chain can resume from any point. Example:
     * imType 86 with setting 5 off and setting 3 on signs in type 87, sending code 6. When nothing
     * matches, connectMode becomes 4 and the contact list shows.
     */
    public final synchronized void connectNow() {
        if (getSetting(4) == 1 && this.imType == 85) {
            this.showInfo("Connect", 0, "Connecting to MSN");
            // Request 206 carries the network code the server expects: 2 for 85, 4 for 86, 6 for
            // 87 and 3 for 88. The same codes appear in the Sign In and Sign Out handlers.
            this.protocol.sendStatusUpdate((short) 206, 2, 1, MainCanvas.showOffline);
            return;
        }
        if (getSetting(5) == 1 && this.imType <= 86) {
            this.showInfo("Connect", 0, "Connecting to Yahoo!");
            this.protocol.sendStatusUpdate((short) 206, 4, 1, MainCanvas.showOffline);
            return;
        }
        if (getSetting(3) == 1 && this.imType <= 87) {
            this.showInfo("Connect", 0, "Connecting to Google Talk");
            this.protocol.sendStatusUpdate((short) 206, 6, 1, MainCanvas.showOffline);
            return;
        }
        if (getSetting(7) == 1 && this.imType <= 88) {
            this.showInfo("Connect", 0, "Connecting to AIM");
            this.protocol.sendStatusUpdate((short) 206, 3, 1, MainCanvas.showOffline);
            return;
        }
        this.connectMode = 4;
        MainCanvas.screenState = 10;
        this.subState = 0;
    }

    /**
     * Returns s unchanged when it fits in n pixels. Otherwise it keeps the shortest prefix of at
     * least one character whose width reaches n minus the width of "...", or the whole string, and
     * appends "...". Example: n = 50 with "..." 9 pixels wide grows the prefix until it is at
     * least 41 pixels wide.
     */
    public static final String fitText(final String s, final int n, final Graphics graphics) {
        if (graphics.getFont().stringWidth(s) <= n) {
            return s;
        }
        int n2 = 1;
        while (n2 < s.length() && graphics.getFont().stringWidth(s.substring(0, n2)) < n - graphics.getFont().stringWidth("...")) {
            ++n2;
        }
        return s.substring(0, n2).concat("...");
    }

    public final void setPresence(final int n, final int presence) {
        this.contactList.setPresence(n, presence);
    }

    /**
     * Phone-number boxes (constraints 3) can end with a NUL character; it is removed before the
     * text is sent or stored.
     */
    private void trimTrailingNull() {
        if (this.inputBox.getConstraints() == 3 && this.inputBox.getString().length() > 0 && this.inputBox.getString().charAt(this.inputBox.getString().length() - 1) == '\0') {
            this.inputBox.setString(this.inputBox.getString().substring(0, this.inputBox.getString().length() - 1));
        }
    }

    /**
     * Rebuilds the Chat Rooms overlay from chatRoomList, then adds the fixed rows More Rooms
     * (detail 1), Search (2) and Create Room (3), and inserts the server's extra rows at their own
     * positions. Rooms get detail -1, which the select handler reads as "join this room". It also
     * resets roomPage to 1 and shows the contact list under the menu.
     */
    public final void buildChatRoomsMenu() {
        MainCanvas.roomPage = 1;
        this.currentMenu = new ScrollMenu(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < this.chatRoomList.size(); ++i) {
            final Packet packet = (Packet) this.chatRoomList.elementAt(i);
            this.currentMenu.addItem(40, packet.getString((short) 1), (byte) 1, "(" + packet.getInt((short) 4) + "/" + packet.getInt((short) 3) + ")", -1);
        }
        this.currentMenu.addItem(-1, null, (byte) 1, null, -1);
        this.currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        this.currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        this.currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        if (MainCanvas.extraRooms.size() > 0) {
            for (int j = 0; j < MainCanvas.extraRooms.size(); ++j) {
                final Attachment attachment = (Attachment) MainCanvas.extraRooms.elementAt(j);
                this.currentMenu.insertItem(-1, attachment.size, attachment.name, (byte) 1, attachment.data);
            }
        }
        MainCanvas.screenState = 10;
        this.subState = 7;
    }

    /**
     * Builds the group picker from the contact model, each row's detail being the group id, and
     * returns the row count. Callers show the picker only when there is more than one group;
     * otherwise they use getDetail(0) directly.
     */
    private int buildGroupList(final String s, final int n) {
        this.addToGroupMenu = new ScrollMenu(this, 8, s, n);
        final Vector groups = this.contactModel.getContacts();
        for (int i = 0; i < groups.size(); ++i) {
            this.addToGroupMenu.addItem(-1, ((Buddy) groups.elementAt(i)).groupName, (byte) 1, null, ((Buddy) groups.elementAt(i)).groupId);
        }
        return this.addToGroupMenu.itemCount();
    }

    /**
     * Builds the chat menu for the open chat from its status. Status 3 (room) offers room
     * moderation and adds roomUsers; status 2 (group chat) offers invite, photo and close; any
     * other status offers contact actions and adds the extra rows listed for its kind.
     * selectedChat is set back to null afterwards and the canvas is put back on screen.
     */
    private void buildRoomUserMenu() {
        MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex());
        Vector vector = null;
        this.subState = 29;
        (this.currentMenu = new ScrollMenu(this, 29, "Menu", 0)).addItem(-1, "View User's Profile", (byte) 1, null, -1);
        // Leave Room appears only for rooms; other chats use Close Chat.
        if (MainCanvas.selectedChat.getStatus() == 3) {
            this.currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
            vector = MainCanvas.roomUsers;
        }
        else if (MainCanvas.selectedChat.getStatus() == 2) {
            this.currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        else {
            // Code -1 means the chat partner isn't a stored contact, so adding them is offered.
            if (MainCanvas.selectedChat.getCode() == -1) {
                this.currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (MainCanvas.selectedChat.getNick() != null) {
                this.currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                this.currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            this.currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            this.currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
            switch (MainCanvas.selectedChat.getKind()) {
                case 1: {
                    vector = MainCanvas.listTypeA;
                    break;
                }
                case 4: {
                    vector = MainCanvas.listTypeB;
                    break;
                }
                case 5: {
                    vector = MainCanvas.listTypeD;
                    break;
                }
                case 6: {
                    vector = MainCanvas.listTypeC;
                    break;
                }
                case 8: {
                    vector = MainCanvas.listTypeE;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        if (vector != null) {
            for (int i = 0; i < vector.size(); ++i) {
                final Attachment attachment = (Attachment) vector.elementAt(i);
                this.currentMenu.insertItem(-1, attachment.size, attachment.name, (byte) 1, attachment.data);
            }
        }
        MainCanvas.selectedChat = null;
        this.display.setCurrent(this);
    }

    /**
     * Picks the overlay menu that fits the focused roster row: a group row (0) gets the group
     * menu, a contact (1) the main menu, the chat-rooms row (3) its menu and the mail row (4) the
     * mail menu. Other row states leave subState unchanged.
     */
    private void navigateAfterBack() {
        switch (Roster.itemAt(Roster.getFocusIndex()).groupState) {
            case 0: {
                this.subState = 2;
                return;
            }
            case 1: {
                this.subState = 1;
                return;
            }
            case 3: {
                this.subState = 10;
                return;
            }
            case 4: {
                this.subState = 39;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Sends request 913 with s only when no name is pending, and keeps s as pending. Later calls
     * are ignored until clearStatus.
     */
    public final synchronized void setAnnouncement(final String s) {
        if (this.loginScreen.pendingName == null) {
            this.loginScreen.pendingName = s;
            this.protocol.sendTypedMessage((short) 913, s);
        }
    }

    /**
     * True when the text box holds at least one character.
     */
    private boolean hasInputText() {
        return this.inputBox.getString() != null && this.inputBox.getString().length() > 0;
    }

    /**
     * Handles every command from the canvas, text box and camera form. It first lets the platform
     * helper take the command, then checks the single-purpose commands one by one. Continue and
     * Send fall through to the end, where they act first on an overlay (by actionCode), then on
     * the text box (by actionCode), then on the current form (by screenState). Most branches
     * finish with repaint, because soft keys are rebuilt only in paint.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
        if (RecordStoreHelper.interceptCommand(this, command, displayable)) {
            return;
        }
        // The blank command only fills the second soft key, so it does nothing.
        if (command == this.cmdBlank) {
            return;
        }
        // Switches to the emoticon picker over the canvas; Insert or Close there returns to the
        // text box.
        if (command == this.cmdInsertEmoticon) {
            MainCanvas.screenState = 7;
            this.display.setCurrent(this);
            this.repaint();
            return;
        }
        // In a room or group chat, asks the server for the user list (707 for rooms, 754 for group
        // chats) with actionCode 44, so the chosen name is appended to the message instead of
        // opening a profile.
        if (command == this.cmdInsertUsername) {
            MainCanvas.screenState = 6;
            if ((MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex())).getStatus() == 3 || MainCanvas.selectedChat.getStatus() == 2) {
                MainCanvas.actionCode = 44;
                this.showInfo("View User's Profile", 0, "List room users");
                if (MainCanvas.selectedChat.getStatus() == 3) {
                    this.protocol.sendTypedMessage((short) 707, MainCanvas.selectedChat.getDraft());
                }
                else {
                    this.protocol.sendTypedMessage((short) 754, MainCanvas.selectedChat.getDraft());
                }
            }
            MainCanvas.selectedChat = null;
            return;
        }
        // Appends the picked emoticon text and a space to the message and goes back to the text
        // box. An empty pick does nothing.
        if (command == this.cmdInsert) {
            MainCanvas.inputText = this.inputBox.getString();
            if (this.loginScreen.getDraft().trim().length() == 0) {
                return;
            }
            if (this.hasInputText()) {
                MainCanvas.inputText = MainCanvas.inputText.concat(String.valueOf(this.loginScreen.getDraft()) + " ");
            }
            else {
                MainCanvas.inputText = String.valueOf(this.loginScreen.getDraft()) + " ";
            }
            this.inputBox.setString(MainCanvas.inputText);
            this.display.setCurrent(this.inputBox);
            return;
        }
        // Opens the newest received file: a fresh page view in state 48, request 998 with panel
        // field 5, then the panel is popped. The field is read before the pop, because the pop
        // removes the panel it comes from.
        if (command == this.cmdOk) {
            MainCanvas.loadPhase = 0;
            this.progressScreen = new HtmlView(this, this.protocol);
            MainCanvas.screenState = 48;
            this.subState = 0;
            this.protocol.sendTypedMessage((short) 998, this.topPanel().getString((short) 5));
            this.popPanel();
            this.progressScreen.start();
            this.repaint();
            return;
        }
        // Discards the newest received file without opening it.
        if (command == this.cmdNo) {
            this.setSubState(0);
            this.popPanel();
            this.repaint();
            return;
        }
        // Starts capture on the canvas. Setting the camera state to 1 first lets paint draw the
        // camera once it starts.
        if (command == this.cmdCapture) {
            this.cameraCapture.state = 1;
            this.display.setCurrent(this);
            this.cameraCapture.start();
            this.repaint();
            return;
        }
        // Close returns each message or tool screen to the screen it came from, and releases the
        // page view, camera or file picker it was using.
        if (command == this.cmdClose) {
            switch (MainCanvas.screenState) {
                case 1: {
                    MainCanvas.screenState = 10;
                    this.setSubState(3);
                    break;
                }
                case 7: {
                    MainCanvas.screenState = 6;
                    this.display.setCurrent(this.inputBox);
                    break;
                }
                case 12: {
                    MainCanvas.screenState = 11;
                    break;
                }
                case 18: {
                    // State 18 returns to whichever form is still held in formScreen.
                    MainCanvas.screenState = this.formScreen.type;
                    break;
                }
                case 35: {
                    MainCanvas.screenState = 34;
                    break;
                }
                case 36: {
                    MainCanvas.screenState = 30;
                    break;
                }
                case 44:
                case 46:
                case 48: {
                    // Closing a page wakes the protocol and stops loading. After an announcement
                    // page (actionCode 14) the connect checks continue from step 3; otherwise the
                    // contact list or the open chat is shown. The view is then dropped.
                    this.protocol.wakeUp();
                    this.progressScreen.stop();
                    if (MainCanvas.actionCode == 14) {
                        MainCanvas.actionCode = 0;
                        this.connectWithRetry(3);
                    }
                    else if (this.contactList.getSelectedIndex() == -1) {
                        MainCanvas.screenState = 10;
                    }
                    else {
                        MainCanvas.screenState = 6;
                    }
                    this.progressScreen = null;
                    break;
                }
                case 45: {
                    // Camera and file screens return to an open page when there is one, otherwise
                    // to the chat or the contact list.
                    if (this.progressScreen != null) {
                        MainCanvas.screenState = 48;
                    }
                    else if (this.contactList.getSelectedIndex() == -1) {
                        MainCanvas.screenState = 10;
                    }
                    else {
                        MainCanvas.screenState = 6;
                    }
                    this.display.setCurrent(this);
                    // Releases the camera before dropping the reference, so the device is freed
                    // for the next capture.
                    this.cameraCapture.release();
                    this.cameraCapture = null;
                    break;
                }
                case 47: {
                    if (this.progressScreen != null) {
                        MainCanvas.screenState = 48;
                    }
                    else if (this.contactList.getSelectedIndex() == -1) {
                        MainCanvas.screenState = 10;
                    }
                    else {
                        MainCanvas.screenState = 6;
                    }
                    this.fileUpload = null;
                    break;
                }
                default: {
                    break;
                }
            }
            this.repaint();
            return;
        }
        // Menu opens the overlay that fits the screen: the room-user menu in a chat, a roster menu
        // chosen by the focused row, or a page menu with Continue (only when scrolled to the end)
        // and Close Window.
        if (command == this.cmdMenu) {
            if (MainCanvas.screenState == 6) {
                this.buildRoomUserMenu();
            }
            else if (MainCanvas.screenState == 10) {
                final Buddy buddy;
                if ((buddy = Roster.itemAt(Roster.getFocusIndex())).groupState == 3) {
                    this.setSubState(10);
                    this.chatRoomsMenu.reset();
                }
                else if (buddy.groupState == 4) {
                    this.setSubState(39);
                    this.mailMenu.reset();
                }
                else if (buddy.groupState == 0) {
                    // An empty group can't expand, so row 0 becomes a type-2 Expand; otherwise it
                    // offers the opposite of the group's current state.
                    if (buddy.memberCount == 0) {
                        this.groupMenu.replaceItem(0, -1, "Expand", (byte) 2, null, -1, null);
                    }
                    else {
                        this.groupMenu.replaceItem(0, -1, buddy.collapsed ? "Expand" : "Collapse", (byte) 1, null, -1, null);
                    }
                    this.setSubState(2);
                    this.groupMenu.reset();
                }
                else if (buddy.groupState == 1) {
                    // Presence 99 hides Chat. Then, if a mail link is known and the contact has a
                    // username, the row becomes Send Mail; otherwise it becomes a type-2 Chat.
                    if (buddy.chatVisibility != 99) {
                        this.mainMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                    }
                    else if (MainCanvas.mailUrl != null && buddy.username != null) {
                        this.mainMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                    }
                    else {
                        this.mainMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                    }
                    this.setSubState(1);
                    this.mainMenu.reset();
                }
            }
            else if (MainCanvas.screenState == 48 || MainCanvas.screenState == 44 || MainCanvas.screenState == 46) {
                this.currentMenu = new ScrollMenu(this, 38, "Menu", this.getSubState());
                if (MainCanvas.scrollAtEnd) {
                    this.currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }
                this.currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                this.setSubState(38);
            }
            this.repaint();
            return;
        }
        // Sends an unblock for the selected name in the blocked-users list and shows progress
        // meanwhile.
        if (command == this.cmdUnblock) {
            this.showInfo("Blocked Users", this.getSubState(), "Unblocking " + this.currentMenu.getText(this.currentMenu.getSelected()));
            this.protocol.setBlocked(this.currentMenu.getText(this.currentMenu.getSelected()), false);
            return;
        }
        // Back first closes the overlay by subState; else leaves the text box by actionCode; else
        // steps back from the current form. On forms 14, 42 and 30, or when subState is -1, it
        // returns to the login form instead.
        if (command == this.cmdBack) {
            if (this.subState > 0) {
                switch (this.subState) {
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                    // Closing a top-level overlay menu simply clears subState.
                    case 41: {
                        this.setSubState(0);
                        break;
                    }
                    // Settings, presence, chat choice and network menus return to the roster menu
                    // that fits the focused row.
                    case 3:
                    case 9:
                    case 25:
                    case 27: {
                        this.navigateAfterBack();
                        break;
                    }
                    case 7: {
                        // When the last row is a fixed action with detail 1 to 3, Back returns to
                        // the chat-rooms overlay (subState 10); otherwise the list is rebuilt from
                        // chatRoomList.
                        if (this.currentMenu.getDetail(this.currentMenu.itemCount() - 1) <= 3 && this.currentMenu.getDetail(this.currentMenu.itemCount() - 1) != -1) {
                            this.setSubState(10);
                            break;
                        }
                        this.buildChatRoomsMenu();
                        break;
                    }
                    case 8: {
                        // The group picker returns to the menu it was opened from, or closes when
                        // it has none (-1).
                        this.setSubState((this.addToGroupMenu.getIndex() == -1) ? 0 : this.addToGroupMenu.getIndex());
                        break;
                    }
                    case 21: {
                        // An error with no return menu (-1) logs out to the login form and resets
                        // the chat list. Otherwise the return menu is restored, and menus 7 and 29
                        // are rebuilt because their contents may be stale.
                        if (this.errorMenu.getIndex() == -1) {
                            MainCanvas.screenState = 15;
                            this.contactList.reset();
                            this.setSubState(0);
                            break;
                        }
                        this.setSubState(this.errorMenu.getIndex());
                        if (this.errorMenu.getIndex() == 7) {
                            this.buildChatRoomsMenu();
                        }
                        else if (this.errorMenu.getIndex() == 29) {
                            this.buildRoomUserMenu();
                        }
                        // a failed IM sign-in moves on to the next configured IM
                        if (this.connectMode == 1) {
                            // On failure the chain advances 85 to 86, 86 to 87 and 87 to 88, each
                            // time writing 0 to the failed type's auto sign-in setting so later
                            // sequences skip it. Any other type clears setting 7 and ends on the
                            // contact list.
                            if (this.imType == 85) {
                                this.imType = 86;
                                saveSetting(4, 0);
                                this.connectNow();
                                break;
                            }
                            if (this.imType == 86) {
                                this.imType = 87;
                                saveSetting(5, 0);
                                this.connectNow();
                                break;
                            }
                            if (this.imType == 87) {
                                this.imType = 88;
                                saveSetting(3, 0);
                                this.connectNow();
                                break;
                            }
                            saveSetting(7, 0);
                            MainCanvas.screenState = 10;
                            this.setSubState(0);
                        }
                        break;
                    }
                    case 22: {
                        // A declined confirmation opened from the sign-in menu (index 24) rebuilds
                        // that menu so the Remove IM state is current; other confirmations return
                        // to their stored menu.
                        if (this.confirmMenu.getIndex() == 24) {
                            this.buildSignInMenu();
                            break;
                        }
                        this.setSubState(this.confirmMenu.getIndex());
                        break;
                    }
                    case 23: {
                        // Cancelling a progress message also wakes the protocol, so the pending
                        // request doesn't keep it waiting.
                        this.setSubState(this.infoMenu.getIndex());
                        this.protocol.wakeUp();
                        this.infoMenu.stop();
                        break;
                    }
                    case 24: {
                        // Back from a sign-in menu returns to the network picker, in manual mode.
                        this.connectMode = 2;
                        this.buildOtherImMenu();
                        break;
                    }
                    case 28: {
                        // Back from Send Photo returns to the page it was opened from, or
                        // otherwise to the room-user menu.
                        if (this.progressScreen != null) {
                            MainCanvas.screenState = 48;
                            this.setSubState(0);
                            break;
                        }
                        this.setSubState(29);
                        this.buildRoomUserMenu();
                        break;
                    }
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                    case 42: {
                        // Username pickers opened by Insert Username (actionCode 44) return to the
                        // text box and set actionCode back to chat sending (7); all others return
                        // to the room-user menu.
                        if (MainCanvas.actionCode != 44) {
                            this.buildRoomUserMenu();
                            break;
                        }
                        this.subState = 0;
                        MainCanvas.actionCode = 7;
                        this.display.setCurrent(this.inputBox);
                        break;
                    }
                    case 34: {
                        this.setSubState(3);
                        break;
                    }
                    // Stops a camera probe in progress by jumping cameraStep past the last size,
                    // then shows Settings.
                    case 40: {
                        MainCanvas.cameraStep = 9;
                        MainCanvas.capturing = false;
                        this.setSubState(3);
                        break;
                    }
                    default: {
                        this.setSubState(this.getActiveMenu().getIndex());
                        break;
                    }
                }
            }
            else if (this.display.getCurrent() == this.inputBox) {
                switch (MainCanvas.actionCode) {
                    case 0:
                    case 1: {
                        this.navigateAfterBack();
                        break;
                    }
                    case 2: {
                        this.openInput("SMS Message:", (MainCanvas.lastText != null) ? MainCanvas.lastText : "", 160, 0, 1);
                        return;
                    }
                    case 4: {
                        MainCanvas.screenState = 3;
                        break;
                    }
                    case 5: {
                        this.openInput("Mobile Number", "", 320, 3, 4);
                        return;
                    }
                    case 6: {
                        MainCanvas.screenState = 17;
                        break;
                    }
                    case 10: {
                        this.setSubState(2);
                        break;
                    }
                    case 13: {
                        MainCanvas.screenState = 41;
                        break;
                    }
                    case 15: {
                        MainCanvas.screenState = 40;
                        break;
                    }
                    case 38: {
                        this.buildRoomUserMenu();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.display.setCurrent(this);
            }
            else if (this.subState != -1 && MainCanvas.screenState != 14 && MainCanvas.screenState != 42 && MainCanvas.screenState != 30) {
                switch (MainCanvas.screenState) {
                    case 3:
                    case 17:
                    case 23: {
                        this.navigateAfterBack();
                        MainCanvas.screenState = 10;
                        break;
                    }
                    case 4: {
                        if (this.contactList.getSelectedIndex() == -1) {
                            MainCanvas.screenState = 3;
                            break;
                        }
                        MainCanvas.screenState = 6;
                        break;
                    }
                    case 9: {
                        if (this.contactList.getSelectedIndex() != -1) {
                            this.buildRoomUserMenu();
                            break;
                        }
                        this.navigateAfterBack();
                        MainCanvas.screenState = 10;
                        break;
                    }
                    case 11:
                    case 34: {
                        this.buildChatRoomsMenu();
                        break;
                    }
                    case 13: {
                        MainCanvas.screenState = 42;
                        break;
                    }
                    case 22: {
                        // Backing out of a setup form during the startup chain turns that
                        // network's auto sign-in off, so the chain skips it, and continues from
                        // step 3. In manual mode it returns to the sign-in menu.
                        if (this.connectMode == 0) {
                            switch (this.imType) {
                                case 85: {
                                    saveSetting(4, 0);
                                    break;
                                }
                                case 86: {
                                    saveSetting(5, 0);
                                    break;
                                }
                                case 87: {
                                    saveSetting(3, 0);
                                    break;
                                }
                                case 88: {
                                    saveSetting(7, 0);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            this.connectWithRetry(3);
                            break;
                        }
                        if (this.connectMode == 2) {
                            this.connectMode = 4;
                            MainCanvas.screenState = 10;
                            this.buildSignInMenu();
                        }
                        break;
                    }
                    case 40: {
                        MainCanvas.screenState = 41;
                        break;
                    }
                    // Back on a page only unlocks the link menu; cmdBackToList handles page
                    // history.
                    case 44:
                    case 48: {
                        MainCanvas.menuLocked = false;
                        break;
                    }
                    // Back after choosing a file returns the picker to browsing and clears the
                    // chosen image.
                    case 47: {
                        this.fileUpload.mode = 0;
                        this.fileUpload.imageData = null;
                        this.fileUpload.status = "tamsin.example";
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else {
                MainCanvas.screenState = 15;
                this.setSubState(0);
            }
            this.repaint();
            return;
        }
        // Select acts on the highlighted row of the active overlay. With no overlay, or while a
        // page menu is locked, it activates the focused page link. Disabled rows are ignored.
        // subState-specific cases run first; generic actions named by row text follow.
        if (command == this.cmdSelect) {
            final ScrollMenu activeMenu;
            if ((activeMenu = this.getActiveMenu()) == null || MainCanvas.menuLocked) {
                this.progressScreen.activateLink();
                MainCanvas.menuLocked = false;
                this.repaint();
                return;
            }
            if (!activeMenu.isDisabled(activeMenu.getSelected())) {
                final String text = activeMenu.getText(activeMenu.getSelected());
                switch (this.subState) {
                    case 1:
                    case 2:
                    case 3:
                    case 10:
                    case 39: {
                        // Rows with a URL open a page. Contact menus add "cid" and "pres" for the
                        // focused contact and group menus add "gid", so the page knows its target.
                        // Example: cid 17 with visibility 1 appends "cid=17&pres=1".
                        final String url;
                        if ((url = activeMenu.getUrl(activeMenu.getSelected())) != null) {
                            if (this.subState == 1) {
                                this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                                this.openUrl(url + "cid=" + this.contactBuddy.contactId + "&pres=" + this.contactBuddy.chatVisibility, null, 48);
                                return;
                            }
                            if (this.subState == 2) {
                                this.selectedBuddy = Roster.itemAt(Roster.getFocusIndex());
                                this.openUrl(url + "gid=" + this.selectedBuddy.groupId, null, 48);
                                return;
                            }
                            this.openUrl(url, null, 48);
                            return;
                        }
                        break;
                    }
                    case 7: {
                        // Server rows with a URL get the room history appended as f1, f2 and so
                        // on. Because readFormRecords starts with ";", ";x;y" gives
                        // "f1=&f2=x&f3=y".
                        if (this.currentMenu.getUrl(this.currentMenu.getSelected()) != null) {
                            final String records = readFormRecords();
                            String query = "";
                            int start = 0;
                            int index = 1;
                            while (records != null && start < records.length()) {
                                int end = records.indexOf(";", start);
                                if (end == -1) {
                                    end = records.length();
                                }
                                if (query.length() == 0) {
                                    query = query + "f" + index + "=" + records.substring(start, end);
                                }
                                else {
                                    query = query + "&f" + index + "=" + records.substring(start, end);
                                }
                                start = end + 1;
                                index++;
                            }
                            this.openUrl(this.currentMenu.getUrl(this.currentMenu.getSelected()) + query, null, 48);
                            return;
                        }
                        // Fixed rows by detail: 1 lists all rooms, 2 opens Search, 3 opens Create
                        // Room, and 4 and 5 request the next or previous page with the same search
                        // filter.
                        if (this.currentMenu.getDetail(this.currentMenu.getSelected()) != -1) {
                            if (this.currentMenu.getDetail(this.currentMenu.getSelected()) == 1) {
                                this.roomFilter = null;
                                this.showInfo("Chat Rooms", 0, "Tamsin...");
                                this.protocol.requestRooms(null, -1, null);
                            }
                            else if (this.currentMenu.getDetail(this.currentMenu.getSelected()) == 2) {
                                MainCanvas.screenState = 34;
                                this.setSubState(0);
                            }
                            else if (this.currentMenu.getDetail(this.currentMenu.getSelected()) == 3) {
                                this.roomFilter = null;
                                MainCanvas.screenState = 11;
                                this.setSubState(0);
                            }
                            else if (this.currentMenu.getDetail(this.currentMenu.getSelected()) == 4) {
                                this.showInfo("Chat Rooms", 0, "Tamsin...");
                                this.protocol.requestRooms((this.roomFilter != null) ? this.roomFilter : null, ++MainCanvas.roomPage, null);
                            }
                            else if (this.currentMenu.getDetail(this.currentMenu.getSelected()) == 5) {
                                this.showInfo("Chat Rooms", 0, "Tamsin...");
                                this.protocol.requestRooms((this.roomFilter != null) ? this.roomFilter : null, --MainCanvas.roomPage, null);
                            }
                            this.repaint();
                            return;
                        }
                        // A room row saves its name to the history, then sends join request 703
                        // for it.
                        addFormRecord(this.currentMenu.getText(this.currentMenu.getSelected()));
                        this.showInfo("Chat Rooms", 7, "LG MASUK RUM....");
                        this.protocol.sendTypedMessage((short) 703, this.currentMenu.getText(this.currentMenu.getSelected()));
                        return;
                    }
                    case 9: {
                        this.showInfo("Presence", 0, "Changing Presence");
                        // The presence row's detail is the code sent: 1, 4, 3 or 99 as set when
                        // the menu was built.
                        this.protocol.setPresence(this.currentMenu.getDetail(this.currentMenu.getSelected()));
                        return;
                    }
                    case 25: {
                        // The chosen row's detail is the chat type opened with the contact.
                        this.contactList.openChat(this.contactBuddy, this.currentMenu.getDetail(this.currentMenu.getSelected()), 1);
                        this.repaint();
                        return;
                    }
                    case 27: {
                        this.imType = this.currentMenu.getDetail(this.currentMenu.getSelected());
                        this.buildSignInMenu();
                        this.repaint();
                        return;
                    }
                    case 28: {
                        // From Camera opens the camera form. When the device can't create the
                        // capture object, an error alert is shown instead and the user returns to
                        // the page (upload flow, actionCode 26) or the chat.
                        if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("From Camera")) {
                            try {
                                MainCanvas.screenState = 45;
                                this.subState = 0;
                                this.cameraForm.deleteAll();
                                this.cameraCapture = new PhotoCapture(this);
                                this.display.setCurrent(this.cameraForm);
                                return;
                            }
                            catch (Exception ex) {
                                this.display.setCurrent(this);
                                if (MainCanvas.actionCode == 26) {
                                    MainCanvas.screenState = 48;
                                }
                                else {
                                    MainCanvas.screenState = 6;
                                }
                                this.showAlert("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. " + ex.getMessage(), MainCanvas.actionCode, "Error", 0, 6, 21);
                                this.repaint();
                                return;
                            }
                        }
                        // From Storage opens the file picker, starting at index 0.
                        if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("From Storage")) {
                            MainCanvas.screenState = 47;
                            this.subState = 0;
                            this.fileUpload = new FilePicker(this);
                            this.fileUpload.startIndex = 0;
                            this.fileUpload.start();
                            this.repaint();
                            return;
                        }
                        if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("From Scrapbook")) {
                            // From Scrapbook needs the photo link; while it is unknown, it
                            // requests link type 6 first.
                            if (MainCanvas.scrapbookPhotoUrl == null) {
                                this.showInfo("Send Photo", this.getSubState(), "Tamsin...");
                                this.protocol.requestLink((byte) 6, null);
                                return;
                            }
                            this.openUrl(MainCanvas.scrapbookPhotoUrl, null, 48);
                            this.repaint();
                        }
                        return;
                    }
                    case 29: {
                        final String item = this.currentMenu.getText(this.currentMenu.getSelected());
                        // Server rows identify the chat in the URL: roomName for rooms, gcid for
                        // group chats, and imType plus cid for contacts.
                        if (this.currentMenu.getUrl(this.currentMenu.getSelected()) != null) {
                            final String query;
                            if ((MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex())).getStatus() == 3) {
                                query = "roomName=" + MainCanvas.selectedChat.getDraft();
                            }
                            else if (MainCanvas.selectedChat.getStatus() == 2) {
                                query = "gcid=" + MainCanvas.selectedChat.getDraft();
                            }
                            else {
                                query = "imType=" + MainCanvas.selectedChat.getKind() + "&cid=" + MainCanvas.selectedChat.getCode();
                            }
                            this.openUrl(this.currentMenu.getUrl(this.currentMenu.getSelected()) + query, null, 48);
                            return;
                        }
                        if (item.equals("View User's Profile")) {
                            // View User's Profile on a room or group chat lists its users
                            // (actionCode 40); in a private chat it requests the profile link for
                            // the nick.
                            if ((MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex())).getStatus() == 3) {
                                MainCanvas.actionCode = 40;
                                this.showInfo("View User's Profile", this.getSubState(), "List room users");
                                this.protocol.sendTypedMessage((short) 707, MainCanvas.selectedChat.getDraft());
                            }
                            else if (MainCanvas.selectedChat.getStatus() == 2) {
                                MainCanvas.actionCode = 40;
                                this.showInfo("Group Chat", 0, "Tamsin...");
                                this.protocol.sendTypedMessage((short) 754, MainCanvas.selectedChat.getDraft());
                            }
                            else if (MainCanvas.selectedChat.getNick() != null) {
                                this.showInfo("View Profile", this.getSubState(), "Tamsin...");
                                this.protocol.requestLink((byte) 2, MainCanvas.selectedChat.getNick());
                            }
                            MainCanvas.selectedChat = null;
                        }
                        else if (item.equals("Invite User")) {
                            // Invite lists contacts who have a username, aren't at presence 99 and
                            // aren't the signed-in user. When none qualifies, a warning returns to
                            // the room-user menu (29).
                            this.currentMenu = new ScrollMenu(this, 32, "Invite User", 0);
                            synchronized (this.contactModel) {
                                final int count = Roster.count();
                                for (int i = 0; i < count; i++) {
                                    if (Roster.itemAt(i).groupState == 1 && Roster.itemAt(i).username != null && Roster.itemAt(i).mig33Presence != 99 && !Roster.itemAt(i).username.equals(ProtocolThread.credentials[0])) {
                                        this.currentMenu.addItem(-1, Roster.itemAt(i).username, (byte) 1, null, -1);
                                    }
                                }
                            }
                            if (this.currentMenu.itemCount() == 0) {
                                this.showAlert("None of your contacts are online.", MainCanvas.actionCode, "Warning", 29, MainCanvas.screenState, 21);
                            }
                            else {
                                this.setSubState(32);
                            }
                        }
                        else if (item.equals("Private Chat")) {
                            // Private Chat, Kick and Mute all request the room's user list (707).
                            // actionCode (41, 39 or 105) tells the reply which picker to build.
                            MainCanvas.actionCode = 41;
                            this.showInfo("Private Chat", 29, "Tamsin...");
                            this.protocol.sendTypedMessage((short) 707, this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        }
                        else if (item.equals("Kick User")) {
                            MainCanvas.actionCode = 39;
                            this.showInfo("Kick User", 29, "Tamsin...");
                            this.protocol.sendTypedMessage((short) 707, this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        }
                        else if (item.equals("Mute User")) {
                            MainCanvas.actionCode = 105;
                            this.showInfo("Mute User", 29, "Tamsin...");
                            this.protocol.sendTypedMessage((short) 707, this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        }
                        else if (item.equals("Leave Room")) {
                            this.showInfo("Leave Room", 0, "tamsin.example");
                            this.protocol.sendTypedMessage((short) 704, this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        }
                        else if (item.equals("Add to Contact List")) {
                            // A chat with a nick goes straight to the add form with the nick
                            // filled in; a group chat first fetches its members (754, actionCode
                            // 42).
                            if (this.contactList.getItem(this.contactList.getSelectedIndex()).getNick() != null) {
                                this.formScreen = new FormScreen("Add mig33 contact", 4, this.contactList.getItem(this.contactList.getSelectedIndex()).getNick());
                                MainCanvas.screenState = 4;
                                this.setSubState(0);
                            }
                            else {
                                MainCanvas.actionCode = 42;
                                this.showInfo("Group Chat", 0, "Tamsin...");
                                this.protocol.sendTypedMessage((short) 754, this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                            }
                        }
                        else if (item.equals("Block User")) {
                            // Blocking asks for confirmation first, and actionCode 35 makes
                            // Continue send the block.
                            MainCanvas.actionCode = 35;
                            this.confirmMenu = new ScrollMenu(this, 22, "Block User", this.getSubState());
                            this.confirmMenu.wrapText("Are you sure you would like to block " + this.contactList.getItem(this.contactList.getSelectedIndex()).getNick() + " ?");
                            this.setSubState(22);
                        }
                        else if (item.equals("Close Chat")) {
                            // Group chats are left through the server (753); other chats are
                            // closed locally.
                            if (this.contactList.getItem(this.contactList.getSelectedIndex()).getStatus() == 2) {
                                this.showInfo("Leave Room", 0, "Leaving group chat...");
                                this.protocol.sendTypedMessage((short) 753, this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                            }
                            else {
                                this.contactList.closeCurrent();
                                this.setSubState(0);
                            }
                        }
                        else if (item.equals("Send Photo")) {
                            // actionCode -1 marks Send Photo as a chat send rather than a page
                            // upload (26), and the Continue handler for camera and file screens
                            // relies on that.
                            this.currentMenu = new ScrollMenu(this, 28, "Send Photo", this.getSubState());
                            MainCanvas.actionCode = -1;
                            this.currentMenu.addItem(-1, "From Camera", UiUtil.supportsVideoCapture() ? ((byte) 1) : ((byte) 2), null, -1);
                            this.currentMenu.addItem(-1, "From Storage", UiUtil.supportsFileAccess() ? ((byte) 1) : ((byte) 2), null, -1);
                            this.currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                            this.setSubState(28);
                        }
                        this.repaint();
                        return;
                    }
                    case 30: {
                        // Kicks the selected user from the open room (706).
                        this.showInfo("Kick User", 0, "Request Kick...");
                        this.protocol.sendRoomAction((short) 706, this.currentMenu.getText(this.currentMenu.getSelected()), this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        return;
                    }
                    case 31: {
                        // Row 0 opens a text box for typing a username (actionCode 38); other rows
                        // open a private chat with the named user.
                        if (this.currentMenu.getSelected() == 0) {
                            this.openInput("Enter Username", "", 320, 0, 38);
                            return;
                        }
                        (MainCanvas.newBuddy = new Buddy(this.currentMenu.getText(this.currentMenu.getSelected()), 1, 1, 0)).setValue(57, this.currentMenu.getText(this.currentMenu.getSelected()));
                        this.contactList.openChat(MainCanvas.newBuddy, 1, 1);
                        this.setSubState(0);
                        this.repaint();
                        return;
                    }
                    case 32: {
                        // Invites the selected contact. A group chat id is sent when there is one;
                        // otherwise the chat's nick is passed.
                        this.showInfo("Invite User", this.getSubState(), "Inviting user...");
                        this.protocol.inviteUser((this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft() != null) ? null : this.contactList.getItem(this.contactList.getSelectedIndex()).getNick(), this.currentMenu.getText(this.currentMenu.getSelected()), this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        return;
                    }
                    case 33: {
                        // With actionCode 44 the picked name is appended to the message being
                        // typed, and the box reopens for sending.
                        if (MainCanvas.actionCode == 44) {
                            MainCanvas.lastText = this.inputBox.getString().trim();
                            this.inputBox.setString(MainCanvas.lastText + " " + this.currentMenu.getText(this.currentMenu.getSelected()));
                            this.subState = 0;
                            MainCanvas.actionCode = 7;
                            this.display.setCurrent(this.inputBox);
                            return;
                        }
                        this.showInfo("View Profile", this.getSubState(), "Tamsin...");
                        this.protocol.requestLink((byte) 2, this.currentMenu.getText(this.currentMenu.getSelected()));
                        return;
                    }
                    case 35: {
                        if (MainCanvas.actionCode == 42) {
                            this.formScreen = new FormScreen("Add mig33 contact", 4, this.currentMenu.getText(this.currentMenu.getSelected()));
                            MainCanvas.screenState = 4;
                            this.setSubState(0);
                        }
                        this.repaint();
                        return;
                    }
                    case 36: {
                        // The selected index is the size number stored as setting 8: 0 is Camera
                        // Default and 1 to 8 the listed sizes.
                        saveSetting(8, this.currentMenu.getSelected());
                        this.setSubState(this.currentMenu.getIndex());
                        this.repaint();
                        return;
                    }
                    case 38: {
                        // The page menu's Continue reruns cmdContinue on the page, and Close Chat
                        // or Close Window leave the page and clear its history.
                        if (!this.currentMenu.getText(this.currentMenu.getSelected()).equals("Close Chat") && !this.currentMenu.getText(this.currentMenu.getSelected()).equals("Close Window")) {
                            if (this.currentMenu.getText(this.currentMenu.getSelected()).equals("Continue")) {
                                this.setSubState(0);
                                this.commandAction(this.cmdContinue, this);
                            }
                        }
                        else {
                            if (this.contactList.getSelectedIndex() == -1) {
                                MainCanvas.screenState = 10;
                            }
                            else {
                                MainCanvas.screenState = 6;
                            }
                            HtmlView.clearHistory();
                            this.setSubState(0);
                            this.progressScreen = null;
                        }
                        this.repaint();
                        return;
                    }
                    case 41: {
                        // A recent number fills the focused field of the Make Call form.
                        this.formScreen.setItemValue(this.formScreen.getFocusIndex(), this.currentMenu.getText(this.currentMenu.getSelected()));
                        this.setSubState(0);
                        this.repaint();
                        break;
                    }
                    case 42: {
                        // A row with a note is already muted, so it sends un-mute (710); otherwise
                        // it sends mute (709).
                        if (this.getActiveMenu().getNote(this.getActiveMenu().getSelected()) != null) {
                            this.showInfo("Mute User", 0, "Request Un-Mute...");
                            this.protocol.sendRoomAction((short) 710, this.currentMenu.getText(this.currentMenu.getSelected()), this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                            return;
                        }
                        this.showInfo("Mute User", 0, "Request Mute...");
                        this.protocol.sendRoomAction((short) 709, this.currentMenu.getText(this.currentMenu.getSelected()), this.contactList.getItem(this.contactList.getSelectedIndex()).getDraft());
                        return;
                    }
                    default: {
                        break;
                    }
                }
                // Chat adds one row per network the contact can use now. A single row opens that
                // chat at once using the type of the last match, and more rows show a picker.
                // Example: a contact reachable on two networks gets a two-row picker.
                if (text.compareTo("Chat") == 0) {
                    int chatType = 1;
                    this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                    this.currentMenu = new ScrollMenu(this, 25, "Chat", this.getSubState());
                    if (this.contactBuddy.username != null && this.contactBuddy.mig33Presence != 99) {
                        this.currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
                    }
                    if (MainCanvas.msnChatEnabled && this.contactBuddy.msnId != null && this.contactBuddy.msnPresence != 99) {
                        this.currentMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
                        chatType = 4;
                    }
                    if (MainCanvas.yahooChatEnabled && this.contactBuddy.yahooId != null && this.contactBuddy.yahooPresence != 99) {
                        this.currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
                        chatType = 6;
                    }
                    if (MainCanvas.gtalkChatEnabled && this.contactBuddy.gtalkId != null && this.contactBuddy.gtalkPresence != 99) {
                        this.currentMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
                        chatType = 8;
                    }
                    if (MainCanvas.aimChatEnabled && this.contactBuddy.aimId != null && this.contactBuddy.aimPresence != 99) {
                        this.currentMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
                        chatType = 5;
                    }
                    if (this.currentMenu.itemCount() > 1) {
                        this.setSubState(25);
                    }
                    else {
                        this.contactList.openChat(this.contactBuddy, chatType, 1);
                    }
                    this.repaint();
                    return;
                }
                if (text.compareTo("Send Mail") == 0) {
                    this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                    // Mail composes in a text box with actionCode 8, and Continue sends it.
                    this.openInput("Write Message:", null, 320, 0, 8);
                    this.subState = 0;
                    return;
                }
                if (text.compareTo("View Profile") == 0) {
                    final String username;
                    if ((username = Roster.itemAt(Roster.getFocusIndex()).username) != null) {
                        this.showInfo("View Profile", this.getSubState(), "Tamsin...");
                        this.protocol.requestLink((byte) 2, username);
                        return;
                    }
                    return;
                }
                if (text.compareTo("View Details") == 0) {
                    this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                    this.formScreen = new FormScreen("Contact Details", 9, null);
                    // Fills the details form by matching item labels; fields the contact lacks are
                    // passed as null.
                    for (int i = 0; i < this.formScreen.itemCount(); i++) {
                        if (this.formScreen.getItemType(i) == 0) {
                            if (this.formScreen.getItemText(i).compareTo("Display Name") == 0) {
                                this.formScreen.setItemValue(i, this.contactBuddy.displayName);
                            }
                            else if (this.formScreen.getItemText(i).compareTo("mig33 Username") == 0 && this.contactBuddy.username != null) {
                                this.formScreen.setItemValue(i, this.contactBuddy.username);
                            }
                            else if (this.formScreen.getItemText(i).compareTo("Mobile Number") == 0) {
                                this.formScreen.setItemValue(i, this.contactBuddy.mobileNumber);
                            }
                            else if (this.formScreen.getItemText(i).compareTo("MSN Username") == 0) {
                                this.formScreen.setItemValue(i, this.contactBuddy.msnId);
                            }
                            else if (this.formScreen.getItemText(i).compareTo("Yahoo! ID") == 0) {
                                this.formScreen.setItemValue(i, this.contactBuddy.yahooId);
                            }
                            else if (this.formScreen.getItemText(i).compareTo("AIM Username") == 0) {
                                this.formScreen.setItemValue(i, this.contactBuddy.aimId);
                            }
                            else if (this.formScreen.getItemText(i).compareTo("Gtalk Username") == 0) {
                                this.formScreen.setItemValue(i, this.contactBuddy.gtalkId);
                            }
                        }
                    }
                    MainCanvas.screenState = 9;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Sign In") == 0) {
                    this.showInfo("Connect", this.getSubState(), "Connecting to " + this.getImTypeName());
                    // Sign In and Sign Out send 206 or 302 with the network code for imType;
                    // sign-out passes -1 and false.
                    this.protocol.sendStatusUpdate((short) 206, (this.imType == 85) ? 2 : ((this.imType == 86) ? 4 : ((this.imType == 88) ? 3 : 6)), 1, MainCanvas.showOffline);
                    return;
                }
                if (text.compareTo("Sign Out") == 0) {
                    this.showInfo("Disconnect", this.getSubState(), "Disconnecting from " + this.getImTypeName());
                    this.protocol.sendStatusUpdate((short) 302, (this.imType == 85) ? 2 : ((this.imType == 86) ? 4 : ((this.imType == 88) ? 3 : 6)), -1, false);
                    return;
                }
                if (text.compareTo("Add/Edit IM") == 0) {
                    this.connectMode = 2;
                    // Editing needs the stored IM details. When none are held it requests them
                    // (905), otherwise it opens the setup form filled with the saved user and
                    // password for imType.
                    if (this.imDetails == null) {
                        this.showInfo("IM Details", this.getSubState(), "Tamsin...");
                        this.protocol.sendRequest((short) 905);
                        return;
                    }
                    if (this.imType == 85) {
                        this.formScreen = new FormScreen("MSN Setup", 22, "MSN");
                        this.formScreen.updateCredentials((this.imDetails.getString((short) 15) != null) ? this.imDetails.getString((short) 15) : "", (this.imDetails.getString((short) 16) != null) ? this.imDetails.getString((short) 16) : "");
                    }
                    else if (this.imType == 86) {
                        this.formScreen = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                        this.formScreen.updateCredentials((this.imDetails.getString((short) 18) != null) ? this.imDetails.getString((short) 18) : "", (this.imDetails.getString((short) 19) != null) ? this.imDetails.getString((short) 19) : "");
                    }
                    else if (this.imType == 87) {
                        this.formScreen = new FormScreen("Gtalk Setup", 22, "Google Talk");
                        this.formScreen.updateCredentials((this.imDetails.getString((short) 24) != null) ? this.imDetails.getString((short) 24) : "", (this.imDetails.getString((short) 25) != null) ? this.imDetails.getString((short) 25) : "");
                    }
                    else if (this.imType == 88) {
                        this.formScreen = new FormScreen("AIM Setup", 22, "AIM");
                        this.formScreen.updateCredentials((this.imDetails.getString((short) 21) != null) ? this.imDetails.getString((short) 21) : "", (this.imDetails.getString((short) 22) != null) ? this.imDetails.getString((short) 22) : "");
                    }
                    MainCanvas.screenState = 22;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Open Chat Rooms") == 0) {
                    this.roomFilter = null;
                    this.chatRoomList.removeAllElements();
                    this.showInfo("Chat Rooms", 0, "Tamsin...");
                    // Opening the room list clears old rows and sends the room history with the
                    // request.
                    this.protocol.requestRooms(null, -1, readFormRecords());
                    return;
                }
                if (text.compareTo("Open Mail") == 0) {
                    this.openUrl(MainCanvas.mailUrl, null, 48);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Expand") == 0) {
                    synchronized (this.contactModel) {
                        this.contactModel.setCollapsed(false, Roster.getFocusIndex());
                    }
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Collapse") == 0) {
                    // Collapsing also refreshes the roster so hidden rows disappear.
                    this.contactModel.setCollapsed(true, Roster.getFocusIndex());
                    Roster.refresh(true);
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Delete Contact") == 0) {
                    MainCanvas.actionCode = 21;
                    this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                    this.confirmMenu = new ScrollMenu(this, 22, "Delete Contact", this.getSubState());
                    // The warning adds a note when the contact also has any network id.
                    this.confirmMenu.wrapText("You are about to delete \"" + this.contactBuddy.displayName + "\" from your contact list." + ((this.contactBuddy.msnId == null && this.contactBuddy.yahooId == null && this.contactBuddy.aimId == null && this.contactBuddy.gtalkId == null) ? "" : "This will also delete this contact from your desktop IM."));
                    this.setSubState(22);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Delete Group") == 0) {
                    this.selectedBuddy = Roster.itemAt(Roster.getFocusIndex());
                    // A group can be deleted only when memberCount is 0 and another group exists.
                    if (this.selectedBuddy.memberCount == 0) {
                        if (this.contactModel.getContacts().size() > 1) {
                            MainCanvas.actionCode = 22;
                            this.confirmMenu = new ScrollMenu(this, 22, "Delete Group", this.getSubState());
                            this.confirmMenu.wrapText("You are about to delete the group \"" + this.selectedBuddy.groupName + "\" from your contact list.");
                            this.setSubState(22);
                        }
                        else {
                            this.showAlert("You must have at least one group.", MainCanvas.actionCode, "Warning", 2, MainCanvas.screenState, 21);
                        }
                    }
                    else {
                        this.showAlert("Group must be empty and must not contain hidden contacts.", MainCanvas.actionCode, "Warning", 2, MainCanvas.screenState, 21);
                    }
                    this.repaint();
                    return;
                }
                if (text.compareTo("Exit") == 0) {
                    this.showInfo("Logout", 0, "Logging Out...");
                    this.protocol.sendRequest((short) 300);
                    return;
                }
                if (text.compareTo("About mig33") == 0) {
                    MainCanvas.screenState = 1;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Make Call") == 0) {
                    // Make Call needs an activated account. The form fills the destination from a
                    // focused contact's mobile number, or focuses that field when there is none,
                    // fills the origin number, and, when both are set, moves focus to the first
                    // action row after the origin field.
                    if (MainCanvas.accountActivated) {
                        MainCanvas.screenState = 17;
                        this.setSubState(0);
                        this.formScreen = new FormScreen("Make Call", 17, null);
                        final Buddy buddy = Roster.itemAt(Roster.getFocusIndex());
                        boolean focusCallButton = true;
                        for (int i = 0; i < this.formScreen.itemCount(); i++) {
                            if (this.formScreen.getItemType(i) == 0 || this.formScreen.getItemType(i) == 3) {
                                if (this.formScreen.getItemText(i) != null && this.formScreen.getItemText(i).equals("Destination Number")) {
                                    if (buddy.groupState == 1 && buddy.mobileNumber != null) {
                                        this.formScreen.setItemValue(i, buddy.mobileNumber);
                                    }
                                    else {
                                        this.formScreen.setFocus(i);
                                        focusCallButton = false;
                                    }
                                }
                                else if (this.formScreen.getItemText(i) != null && this.formScreen.getItemText(i).equals("Origin Number")) {
                                    this.formScreen.setItemValue(i, MainCanvas.originNumber);
                                    if (focusCallButton) {
                                        for (; this.formScreen.getItemType(i) != 5; i++) {}
                                        this.formScreen.setFocus(i);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        // Without activation, a notice is shown and Continue (actionCode 23) opens
                        // the authentication form.
                        MainCanvas.addToContactList = true;
                        this.confirmMenu = new ScrollMenu(this, 22, "Info", this.getSubState());
                        this.confirmMenu.wrapText("You need to activate your account first.");
                        this.setSubState(22);
                        MainCanvas.actionCode = 23;
                    }
                    this.repaint();
                    return;
                }
                if (text.compareTo("Add Contact") == 0) {
                    MainCanvas.screenState = 3;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Invite Friend") == 0) {
                    MainCanvas.screenState = 23;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (text.compareTo("My Scrapbook") == 0) {
                    if (MainCanvas.scrapbookUrl == null) {
                        this.showInfo("My Scrapbook", this.getSubState(), "Tamsin...");
                        this.protocol.requestLink((byte) 1, null);
                        return;
                    }
                    this.openUrl(MainCanvas.scrapbookUrl, null, 48);
                    this.repaint();
                    return;
                }
                if (text.compareTo("mig33 Community") == 0) {
                    if (MainCanvas.communityUrl == null) {
                        this.showInfo("mig33 Community", this.getSubState(), "Tamsin...");
                        this.protocol.requestLink((byte) 5, null);
                        return;
                    }
                    this.openUrl(MainCanvas.communityUrl, null, 48);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Add Group") == 0 || text.compareTo("Rename Group") == 0) {
                    // Add Group and Rename Group share one name box; actionCode 0 adds and 10
                    // renames the group in selectedBuddy.
                    if (text.compareTo("Add Group") == 0) {
                        MainCanvas.actionCode = 0;
                    }
                    else if (text.compareTo("Rename Group") == 0) {
                        MainCanvas.actionCode = 10;
                        this.selectedBuddy = Roster.itemAt(Roster.getFocusIndex());
                    }
                    this.setSubState(0);
                    this.openInput(text.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, MainCanvas.actionCode);
                    return;
                }
                if (text.compareTo("Send SMS") == 0) {
                    // SMS starts with the message text (actionCode 1) and pre-selects the focused
                    // contact so the number step can fill their mobile number.
                    if (MainCanvas.accountActivated) {
                        MainCanvas.actionCode = 1;
                        this.contactBuddy = null;
                        this.selectedBuddy = null;
                        if (Roster.itemAt(Roster.getFocusIndex()).groupState == 1) {
                            this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                        }
                        this.setSubState(0);
                        this.openInput("SMS Message:", "", 160, 0, 1);
                        return;
                    }
                    MainCanvas.addToContactList = true;
                    MainCanvas.actionCode = 23;
                    this.confirmMenu = new ScrollMenu(this, 22, "Info", this.getSubState());
                    this.confirmMenu.wrapText("You need to activate your account first.");
                    this.setSubState(22);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Settings") == 0) {
                    this.setSubState(3);
                    this.settingsMenu.reset();
                    // The connection row is refreshed from Main.connectionState every time
                    // Settings opens.
                    this.settingsMenu.replaceItem(3, -1, "Current Conn.", (byte) 2, (Main.connectionState == Main.STATE_OFFLINE) ? "HTTP" : "TCP", -1, null);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Move to Group") == 0) {
                    this.contactBuddy = Roster.itemAt(Roster.getFocusIndex());
                    this.buildGroupList("Add to Group", this.getSubState());
                    this.setSubState(8);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Set Presence") == 0) {
                    this.currentMenu = new ScrollMenu(this, 9, "Presence", 0);
                    this.currentMenu.addItem(8, "Online", (byte) 1, null, 1);
                    this.currentMenu.addItem(9, "Away", (byte) 1, null, 4);
                    this.currentMenu.addItem(10, "Busy", (byte) 1, null, 3);
                    this.currentMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
                    this.setSubState(9);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Other IM") == 0) {
                    this.buildOtherImMenu();
                    this.repaint();
                    return;
                }
                if (text.compareTo("Save Password") == 0) {
                    // Toggles a stored 0/1 value and then rereads it for the row note, so the note
                    // shows what was actually saved.
                    saveSetting(1, (getSetting(1) == 1) ? 0 : 1);
                    this.settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, (getSetting(1) == 1) ? "ON" : "OFF", -1, null);
                    this.setSubState(3);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Sound") == 0) {
                    saveSetting(2, (getSetting(2) == 1) ? 0 : 1);
                    this.settingsMenu.replaceItem(1, -1, "Sound", (byte) 1, (getSetting(2) == 1) ? "ON" : "OFF", -1, null);
                    this.setSubState(3);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Emoticons") == 0) {
                    MainCanvas.emoticonsEnabled = (MainCanvas.emoticonsEnabled == 1) ? 0 : 1;
                    saveSetting(11, MainCanvas.emoticonsEnabled);
                    this.settingsMenu.replaceItem(4, -1, "Emoticons", (byte) 1, (MainCanvas.emoticonsEnabled == 1) ? "ON" : "OFF", -1, null);
                    this.setSubState(3);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Clear Cache") == 0) {
                    // The cache is cleared on the background thread; run clears the emoticon
                    // settings and returns to Settings.
                    this.showInfo("Clear Cache", this.getSubState(), "tamsin.example");
                    MainCanvas.clearCachePending = true;
                    this.repaint();
                    return;
                }
                if (text.compareTo("My Account") == 0) {
                    if (MainCanvas.accountUrl == null) {
                        this.showInfo("My Account", this.getSubState(), "Tamsin...");
                        this.protocol.requestLink((byte) 4, null);
                        return;
                    }
                    this.openUrl(MainCanvas.accountUrl, null, 48);
                    this.repaint();
                    return;
                }
                if (text.compareTo("My Profile") == 0) {
                    if (MainCanvas.profileUrl == null) {
                        this.showInfo("My Profile", this.getSubState(), "Tamsin...");
                        this.protocol.requestLink((byte) 3, null);
                        return;
                    }
                    this.openUrl(MainCanvas.profileUrl, null, 48);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Remove IM") == 0) {
                    MainCanvas.actionCode = 30;
                    // The confirmation's return menu is 24, so declining rebuilds the sign-in
                    // menu.
                    this.confirmMenu = new ScrollMenu(this, 22, "Remove IM", 24);
                    this.confirmMenu.wrapText("Removing " + this.getImTypeName() + " IM will remove all " + this.getImTypeName() + " contacts as well as your login details for that messenger.");
                    this.setSubState(22);
                    this.repaint();
                    return;
                }
                if (text.compareTo("Blocked Users") == 0) {
                    this.showInfo("Blocked Users", this.getSubState(), "Tamsin...");
                    this.protocol.requestBlockedUsers();
                    return;
                }
                if (text.compareTo("Camera Settings") == 0 || text.compareTo("Camera Retest") == 0) {
                    // Retest clears the probe result (setting 9). With no result, the probe starts
                    // on the background thread at cameraStep 1 and shows progress at cameraStep
                    // times 10 percent; with a result, the size menu opens at once.
                    if (text.compareTo("Camera Retest") == 0) {
                        saveSetting(9, 0);
                    }
                    MainCanvas.cameraStep = 1;
                    if (getSetting(9) == 0) {
                        MainCanvas.capturing = true;
                        this.currentMenu = new ScrollMenu(this, 40, "Camera Settings", 3);
                        this.currentMenu.wrapText("SABAR...." + MainCanvas.cameraStep * 10 + "%");
                        this.setSubState(40);
                        synchronized (this) {
                            try {
                                this.notify();
                            }
                            catch (Exception ex) {}
                        }
                        return;
                    }
                    this.buildCameraMenu();
                    this.repaint();
                    return;
                }
            }
            return;
        }
        // Write opens a fresh message box (actionCode 7) with Send, Back and Insert Emoticon, plus
        // Insert Username for room and group chats.
        if (command == this.cmdWrite) {
            MainCanvas.actionCode = 7;
            this.setSubState(0);
            this.inputBox = new TextBox("", "", 320, 0);
            this.inputBox.addCommand(this.cmdSend);
            this.inputBox.addCommand(this.cmdBack);
            this.inputBox.addCommand(this.cmdInsertEmoticon);
            if (this.contactList.getItem(this.contactList.getSelectedIndex()).getStatus() == 2 || this.contactList.getItem(this.contactList.getSelectedIndex()).getStatus() == 3) {
                this.inputBox.addCommand(this.cmdInsertUsername);
            }
            this.inputBox.setCommandListener(this);
            this.inputBox.setTitle("Write Message:");
            this.display.setCurrent(this.inputBox);
            this.defaultCommand = this.cmdSend;
            return;
        }
        // Back to list returns to the previous page in history, or only unlocks the link menu when
        // it is locked.
        if (command == this.cmdBackToList) {
            if (MainCanvas.menuLocked) {
                MainCanvas.menuLocked = false;
                return;
            }
            final String previous;
            if ((previous = HtmlView.goBack()) != null) {
                this.openUrl(previous, null, 48);
            }
            return;
        }
        // Finish, Edit and Exit are handled here; Continue and Send fall through to the shared
        // handler below.
        if (command != this.cmdContinue && command != this.cmdSend) {
            if (command == this.cmdFinish) {
                // Finish confirms the group choice for the flow that opened the picker: adding a
                // contact by number (3), moving a contact (10), adding a username (4) or accepting
                // a request (8).
                if (MainCanvas.screenState == 3) {
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Mobile Number")) {
                        this.showInfo("Add Contact", 8, "tamsin.example");
                        this.protocol.addContact(this.inputBox.getString(), MainCanvas.lastText, null, null, null, null, null, this.addToGroupMenu.getDetail(this.addToGroupMenu.getSelected()), false);
                        return;
                    }
                }
                else {
                    if (MainCanvas.screenState == 10) {
                        this.showInfo("Move to Group", 8, "tamsin.example");
                        this.protocol.moveToGroup(this.contactBuddy.contactId, this.addToGroupMenu.getDetail(this.addToGroupMenu.getSelected()));
                        return;
                    }
                    if (MainCanvas.screenState == 4) {
                        this.showInfo("Add Contact", 0, "tamsin.example");
                        this.protocol.addContact(null, null, MainCanvas.lastText, null, null, null, null, this.addToGroupMenu.getDetail(this.addToGroupMenu.getSelected()), MainCanvas.addToContactList);
                        return;
                    }
                    if (MainCanvas.screenState == 8) {
                        final String[] request = (String[]) this.pendingRequests.firstElement();
                        this.showInfo("Accept Contact", 0, "tamsin.example");
                        this.protocol.acceptContact(request[0], MainCanvas.addToContactList, MainCanvas.shareMobile, this.addToGroupMenu.getDetail(this.addToGroupMenu.getSelected()));
                        return;
                    }
                }
            }
            else if (command == this.cmdEdit) {
                // Edit opens a text box for the focused field, toggles a checkbox, or toggles a
                // checkbox on the request screen. actionCode records which form the text belongs
                // to.
                MainCanvas.actionCode = 50;
                switch (MainCanvas.screenState) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                    case 30: {
                        // Types 0, 16 and 1 are text fields and open a text box; type 6 is a
                        // checkbox and toggles in place; other types do nothing.
                        if (this.formScreen.getItemType(this.formScreen.getFocusIndex()) != 0 && this.formScreen.getItemType(this.formScreen.getFocusIndex()) != 16 && this.formScreen.getItemType(this.formScreen.getFocusIndex()) != 1) {
                            if (this.formScreen.getItemType(this.formScreen.getFocusIndex()) == 6) {
                                this.formScreen.setChecked(this.formScreen.getFocusIndex(), !this.formScreen.isChecked(this.formScreen.getFocusIndex()));
                                this.repaint();
                                return;
                            }
                            break;
                        }
                        if (MainCanvas.screenState == 9) {
                            MainCanvas.actionCode = 11;
                        }
                        else if (MainCanvas.screenState == 15) {
                            MainCanvas.actionCode = 9;
                        }
                        else if (MainCanvas.screenState == 22) {
                            MainCanvas.actionCode = 25;
                        }
                        // Mobile Number uses PHONENUMBER (3) and a login or setup password uses
                        // PASSWORD (65536); registration shows its password as plain text.
                        this.openInput(this.formScreen.getItemText(this.formScreen.getFocusIndex()), (this.formScreen.getItemValue(this.formScreen.getFocusIndex()) != null) ? this.formScreen.getItemValue(this.formScreen.getFocusIndex()) : "", 320, this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Mobile Number") ? 3 : ((this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Password") && MainCanvas.screenState != 30) ? 65536 : 0), MainCanvas.actionCode);
                        return;
                    }
                    case 8: {
                        this.alertScreen.setChecked(this.alertScreen.getFocusIndex(), !this.alertScreen.isChecked(this.alertScreen.getFocusIndex()));
                        this.repaint();
                        return;
                    }
                    default: {
                        MainCanvas.actionCode = 27;
                        int constraints = 0;
                        // Other forms choose the box type by field: phone-number entry (3) for
                        // mobile and call numbers, auth codes and recovery; numeric (2) for the
                        // manual port.
                        if (MainCanvas.screenState == 23) {
                            if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Mobile Number")) {
                                constraints = 3;
                            }
                        }
                        else if (MainCanvas.screenState == 17) {
                            if (this.formScreen.getItemType(this.formScreen.getFocusIndex()) == 6) {
                                this.formScreen.setChecked(this.formScreen.getFocusIndex(), !this.formScreen.isChecked(this.formScreen.getFocusIndex()));
                                this.repaint();
                                return;
                            }
                            MainCanvas.actionCode = 6;
                            constraints = 3;
                        }
                        else if (MainCanvas.screenState == 40) {
                            MainCanvas.actionCode = 15;
                            constraints = 3;
                        }
                        else if (MainCanvas.screenState == 14) {
                            MainCanvas.actionCode = 24;
                            constraints = 3;
                        }
                        else if (MainCanvas.screenState == 13 && this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Port")) {
                            constraints = 2;
                        }
                        this.openInput(this.formScreen.getItemText(this.formScreen.getFocusIndex()), (this.formScreen.getItemValue(this.formScreen.getFocusIndex()) != null) ? this.formScreen.getItemValue(this.formScreen.getFocusIndex()) : "", 320, constraints, MainCanvas.actionCode);
                        return;
                    }
                }
            }
            else if (command == this.cmdExit) {
                // Outside the login and first-run screens, Exit logs out through the server (300),
                // and the app closes when that completes; on those screens it exits directly.
                if (MainCanvas.screenState != 15 && MainCanvas.screenState != 42 && MainCanvas.screenState != 49) {
                    this.showInfo("Logout", 0, "Logging Out...");
                    this.protocol.sendRequest((short) 300);
                    return;
                }
                this.main.exit();
            }
            return;
        }
        // Continue on an overlay runs the action that opened it, chosen by actionCode.
        if (this.subState > 0) {
            switch (MainCanvas.actionCode) {
                case 12:
                case 16: {
                    this.setSubState(0);
                    // actionCode 12 also returns to the login form.
                    if (MainCanvas.actionCode == 12) {
                        MainCanvas.screenState = 15;
                    }
                    break;
                }
                case 14: {
                    // After an announcement, the connect checks continue from step 3.
                    MainCanvas.announcement = null;
                    this.setSubState(0);
                    MainCanvas.actionCode = 0;
                    this.connectWithRetry(3);
                    break;
                }
                case 15: {
                    if (this.hasInputText()) {
                        this.trimTrailingNull();
                        this.showInfo("Resend Code", 0, "Requesting Authentication Code...");
                        this.protocol.sendTypedMessage((short) 205, this.inputBox.getString());
                    }
                    return;
                }
                case 18: {
                    // After activation the connect checks continue from step 1, unless it was
                    // started from a menu, which returns to the contact list.
                    if (!MainCanvas.addToContactList) {
                        this.connectWithRetry(1);
                        break;
                    }
                    MainCanvas.addToContactList = false;
                    MainCanvas.screenState = 10;
                    this.setSubState(0);
                    break;
                }
                case 19: {
                    this.setSubState(3);
                    break;
                }
                case 20: {
                    this.connectWithRetry(1);
                    break;
                }
                case 21: {
                    this.showInfo("Delete Contact", 0, "tamsin.example");
                    // Confirmed deletes send the id of the contact (406) or group (409).
                    this.protocol.sendIdRequest((short) 406, this.contactBuddy.contactId);
                    return;
                }
                case 22: {
                    this.showInfo("Delete Group", 0, "tamsin.example");
                    this.protocol.sendIdRequest((short) 409, this.selectedBuddy.groupId);
                    return;
                }
                case 23: {
                    MainCanvas.screenState = 41;
                    this.setSubState(0);
                    break;
                }
                case 28: {
                    this.setSubState(0);
                    // Call-through dials the number kept in lastText.
                    this.callThrough(MainCanvas.lastText);
                    break;
                }
                case 29: {
                    this.showInfo("Make Call", 0, "Request Call Back...");
                    this.protocol.makeCall(MainCanvas.lastText, MainCanvas.lastPhone, 0, 1);
                    break;
                }
                case 30: {
                    // Removing an IM sends that network's user and password fields as empty
                    // strings in the IM details packet.
                    this.connectMode = 3;
                    if (this.imDetails == null) {
                        this.imDetails = new Packet((short) 906);
                    }
                    if (this.imType == 85) {
                        this.showInfo("Remove IM", this.getSubState(), "Remove MSN...");
                        this.imDetails.addField(new ElementAttribute((short) 15, ""));
                        this.imDetails.addField(new ElementAttribute((short) 16, ""));
                    }
                    else if (this.imType == 86) {
                        this.showInfo("Remove IM", this.getSubState(), "Remove YAHOO...");
                        this.imDetails.addField(new ElementAttribute((short) 18, ""));
                        this.imDetails.addField(new ElementAttribute((short) 19, ""));
                    }
                    else if (this.imType == 88) {
                        this.showInfo("Remove IM", this.getSubState(), "Remove AIM...");
                        this.imDetails.addField(new ElementAttribute((short) 21, ""));
                        this.imDetails.addField(new ElementAttribute((short) 22, ""));
                    }
                    else if (this.imType == 87) {
                        this.showInfo("Remove IM", this.getSubState(), "Remove GTalk...");
                        this.imDetails.addField(new ElementAttribute((short) 24, ""));
                        this.imDetails.addField(new ElementAttribute((short) 25, ""));
                    }
                    this.protocol.sendImDetails();
                    break;
                }
                case 35: {
                    this.showInfo("Block User", 29, "tamsin.example");
                    this.protocol.setBlocked(this.contactList.getItem(this.contactList.getSelectedIndex()).getNick(), true);
                    break;
                }
                case 38: {
                    if (this.hasInputText() && this.currentMenu != null) {
                        boolean found = false;
                        // Opens a private chat only when the typed name, lower-cased, matches one
                        // of the listed rows from index 2 on; otherwise Continue does nothing.
                        for (int i = 2; i < this.currentMenu.itemCount(); i++) {
                            if (this.inputBox.getString().toLowerCase().equals(this.currentMenu.getText(i))) {
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            (MainCanvas.newBuddy = new Buddy(this.inputBox.getString().toLowerCase(), 1, 1, 0)).setValue(57, this.inputBox.getString().toLowerCase());
                            this.contactList.openChat(MainCanvas.newBuddy, 1, 1);
                            this.display.setCurrent(this);
                        }
                    }
                    break;
                }
                case 43: {
                    // An info alert returns to the menu it was opened over.
                    this.setSubState(this.notifyMenu.getIndex());
                    break;
                }
                case 46: {
                    this.setSubState(0);
                    // Clears the overlay and reruns Continue, so the underlying screen handles it.
                    this.commandAction(this.cmdContinue, this);
                    break;
                }
                default: {
                    break;
                }
            }
            this.repaint();
            return;
        }
        // Continue from the text box finishes the step named by actionCode, then returns to the
        // canvas unless the case returned early.
        if (this.display.getCurrent() == this.inputBox) {
            switch (MainCanvas.actionCode) {
                case 0:
                case 8:
                case 10: {
                    // Empty text does nothing for these three.
                    if (this.hasInputText()) {
                        if (MainCanvas.actionCode == 0) {
                            this.showInfo("Add Group", 0, "tamsin.example");
                            this.protocol.addGroup(this.inputBox.getString());
                            return;
                        }
                        if (MainCanvas.actionCode == 10) {
                            this.showInfo("Update", 0, "tamsin.example");
                            this.protocol.renameGroup(this.inputBox.getString(), this.selectedBuddy.groupId);
                            return;
                        }
                        if (MainCanvas.actionCode == 8) {
                            this.showInfo("Send Mail", 0, "tamsin.example");
                            // Mail goes out as message type 9 to the contact's username and id.
                            this.protocol.sendMessage((short) 9, this.contactBuddy.username, this.contactBuddy.contactId, this.inputBox.getString(), null, (short) 1);
                        }
                    }
                    return;
                }
                case 1: {
                    MainCanvas.lastText = this.inputBox.getString();
                    // The SMS text is kept, and a phone box opens for the number, pre-filled from
                    // the contact when known.
                    this.openInput("Mobile Number", (this.contactBuddy != null && this.contactBuddy.mobileNumber != null) ? this.contactBuddy.mobileNumber : "", 320, 3, 2);
                    return;
                }
                case 2: {
                    if (this.hasInputText()) {
                        this.trimTrailingNull();
                        this.showInfo("SMS", 0, "Sending SMS...");
                        // Message type 2 sends the SMS, with the number first and the text second.
                        this.protocol.sendMessage((short) 2, this.inputBox.getString(), -1, MainCanvas.lastText, null, (short) 1);
                    }
                    return;
                }
                case 4: {
                    if (this.hasInputText()) {
                        this.trimTrailingNull();
                        MainCanvas.lastText = this.inputBox.getString();
                        // Adding by number: keep the number, then ask for a display name
                        // (actionCode 5).
                        this.openInput("Display Name", "", 320, 0, 5);
                    }
                    return;
                }
                case 5: {
                    if (this.inputBox.getString() != null && !this.inputBox.getString().trim().equals("")) {
                        // With several groups the group picker opens and Finish sends; with one
                        // group the contact is added to it at once.
                        if (this.buildGroupList("Add to Group", this.getSubState()) > 1) {
                            this.setSubState(8);
                            break;
                        }
                        this.showInfo("Add Contact", 0, "tamsin.example");
                        this.protocol.addContact(this.inputBox.getString(), MainCanvas.lastText, null, null, null, null, null, this.addToGroupMenu.getDetail(0), false);
                        return;
                    }
                    return;
                }
                case 6:
                case 9:
                case 11:
                case 15:
                case 24:
                case 25:
                case 27: {
                    // A box titled "Username" stores its value lower-cased; other fields store the
                    // text as typed, after removing a trailing NUL.
                    if (this.inputBox.getTitle().equals("Username")) {
                        this.formScreen.setItemValue(this.formScreen.getFocusIndex(), this.inputBox.getString().toLowerCase());
                        break;
                    }
                    this.trimTrailingNull();
                    this.formScreen.setItemValue(this.formScreen.getFocusIndex(), this.inputBox.getString());
                    break;
                }
                case 7: {
                    final String message;
                    if ((message = this.inputBox.getString().trim()).length() > 0) {
                        synchronized (this.contactList) {
                            MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex());
                            // Text starting with "/" is sent but not echoed into the chat. The
                            // send goes to the room or group id when there is one, else to the
                            // contact id, else to the nick.
                            if (!message.startsWith("/")) {
                                MainCanvas.selectedChat.addMessage(0, ProtocolThread.credentials[0], message, EmoticonPicker.parseEmoticons(message), (short) 1, -1, -1);
                            }
                            if (MainCanvas.selectedChat.getDraft() != null) {
                                this.protocol.sendRoomMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getDraft(), message, MainCanvas.selectedChat.getStatus(), null, (short) 1);
                            }
                            else if (MainCanvas.selectedChat.getCode() != -1) {
                                this.protocol.sendMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getName(), MainCanvas.selectedChat.getCode(), message, null, (short) 1);
                            }
                            else if (MainCanvas.selectedChat.getNick() != null) {
                                this.protocol.sendMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getNick(), -1, message, null, (short) 1);
                            }
                        }
                        MainCanvas.screenState = 6;
                        break;
                    }
                    return;
                }
                case 13: {
                    if (this.hasInputText()) {
                        this.showInfo("Authenticate Account", 0, "tamsin.example");
                        this.protocol.sendTypedMessage((short) 204, this.inputBox.getString());
                    }
                    break;
                }
                case 31: {
                    if (this.hasInputText()) {
                        this.showInfo("Add Contact", 0, "tamsin.example");
                        // The focused row's label picks which network id is filled in the add
                        // request; the other ids are passed as null.
                        if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("MSN")) {
                            this.protocol.addContact(null, null, null, null, this.inputBox.getString().trim(), null, null, -1, false);
                            return;
                        }
                        if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Yahoo!")) {
                            this.protocol.addContact(null, null, null, null, null, this.inputBox.getString().trim(), null, -1, false);
                            return;
                        }
                        if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Google Talk")) {
                            this.protocol.addContact(null, null, null, null, null, null, this.inputBox.getString().trim(), -1, false);
                            return;
                        }
                        if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("AIM")) {
                            this.protocol.addContact(null, null, null, this.inputBox.getString().trim(), null, null, null, -1, false);
                        }
                    }
                    return;
                }
                case 47: {
                    // Text typed for a page form goes back to the page view.
                    this.progressScreen.submitInput(this.inputBox.getString());
                    break;
                }
                case 50: {
                    // Username fields are stored lower-cased; other fields as typed.
                    if (!this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("mig33 Username") && !this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Recipient username")) {
                        this.formScreen.setItemValue(this.formScreen.getFocusIndex(), this.inputBox.getString());
                        break;
                    }
                    this.formScreen.setItemValue(this.formScreen.getFocusIndex(), this.inputBox.getString().toLowerCase());
                    break;
                }
                default: {
                    break;
                }
            }
            this.display.setCurrent(this);
            this.repaint();
            return;
        }
        // Continue on a form acts on the focused row. "Help?" requests help for the form, other
        // labelled rows open a step or another form, and any other row validates all fields and
        // submits. Register instead fetches the registration form.
        switch (MainCanvas.screenState) {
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
                this.errorMenu = new ScrollMenu(this, 21, "Error", 0);
                if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).compareTo("Help?") == 0) {
                    // Help topics: 34 or 4 for calls depending on call-through, 5 registration, 2
                    // create room, 1 search room.
                    if (MainCanvas.screenState == 17) {
                        this.showInfo("Make Call", 0, "Tamsin...");
                        if (MainCanvas.callThroughAvailable) {
                            this.protocol.requestHelp(34);
                        }
                        else {
                            this.protocol.requestHelp(4);
                        }
                    }
                    else if (MainCanvas.screenState == 30) {
                        this.showInfo("Registration", 0, "Tamsin...");
                        this.protocol.requestHelp(5);
                    }
                    else if (MainCanvas.screenState == 11) {
                        this.showInfo("Create Room", 0, "Tamsin...");
                        this.protocol.requestHelp(2);
                    }
                    else if (MainCanvas.screenState == 34) {
                        this.showInfo("Search Room", 0, "Tamsin...");
                        this.protocol.requestHelp(1);
                    }
                }
                else if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("mig33")) {
                    MainCanvas.screenState = 4;
                }
                else {
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Mobile Number") && this.formScreen.getItemType(this.formScreen.getFocusIndex()) == 5) {
                        this.openInput("Mobile Number", "", 320, 3, 4);
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("MSN")) {
                        this.openInput("MSN Username", "", 320, 0, 31);
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("AIM")) {
                        this.openInput("AIM Username", "", 320, 0, 31);
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Google Talk")) {
                        this.openInput("Gtalk Username", "", 320, 0, 31);
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Yahoo!") && MainCanvas.screenState == 3) {
                        this.openInput("Yahoo! ID", "", 320, 0, 31);
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Connection Type")) {
                        MainCanvas.connectionTypeChoice = true;
                        MainCanvas.screenState = 42;
                        this.repaint();
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Enter Code")) {
                        this.openInput("Enter Code", "", 320, 2, 13);
                        return;
                    }
                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Resend Code")) {
                        MainCanvas.screenState = 40;
                    }
                    else if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Remind me later")) {
                        if (!MainCanvas.addToContactList) {
                            this.connectWithRetry(2);
                        }
                        else {
                            MainCanvas.addToContactList = false;
                            MainCanvas.screenState = 10;
                        }
                    }
                    else if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Forgot Details")) {
                        MainCanvas.screenState = 14;
                    }
                    else if (!this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Register")) {
                        // Resets all validation scratch so values from a previous form can't leak
                        // into this submit.
                        MainCanvas.formValid = true;
                        MainCanvas.shareMobileFlag = false;
                        MainCanvas.regUsername = null;
                        MainCanvas.regPassword = null;
                        MainCanvas.mobileNumber = null;
                        MainCanvas.destinationNumber = null;
                        MainCanvas.originNumberField = null;
                        MainCanvas.roomName = null;
                        MainCanvas.mig33Username = null;
                        MainCanvas.displayName = null;
                        MainCanvas.msnUsername = null;
                        MainCanvas.aimUsername = null;
                        MainCanvas.yahooId = null;
                        MainCanvas.gtalkUsername = null;
                        MainCanvas.serverHost = null;
                        MainCanvas.serverPort = null;
                        MainCanvas.currentField = null;
                        MainCanvas.currentValue = null;
                        MainCanvas.currentFilled = false;
                        String securityCode = null;
                        // Checks each item in order and stops at the first required field that is
                        // empty, putting its message in the error menu. Text fields (types 0, 16
                        // and 3) are read by label, passwords (type 1) are required, and
                        // checkboxes (type 6) save their settings as they are read.
                        for (int i = 0; i < this.formScreen.itemCount(); i++) {
                            MainCanvas.currentField = this.formScreen.getItemText(i);
                            MainCanvas.currentFilled = (MainCanvas.currentValue = this.formScreen.getItemValue(i)) != null && MainCanvas.currentValue.length() > 0;
                            if (this.formScreen.getItemType(i) != 0 && this.formScreen.getItemType(i) != 16 && this.formScreen.getItemType(i) != 3) {
                                if (this.formScreen.getItemType(i) == 1) {
                                    if (MainCanvas.currentField.equals("Password")) {
                                        if (!MainCanvas.currentFilled) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                        MainCanvas.regPassword = MainCanvas.currentValue;
                                        if (MainCanvas.screenState == 15) {
                                            MainCanvas.regPassword = MainCanvas.currentValue.toString();
                                        }
                                    }
                                }
                                else if (this.formScreen.getItemType(i) == 6) {
                                    // Checkbox values are tags: TC must be ticked, Share Mobile is
                                    // carried to the request, and the others save settings. Save
                                    // Password is 1 or 0; Sign in as Invisible is 1 or 0;
                                    // Call-through is 2 or 1; a network checkbox turns on its auto
                                    // sign-in.
                                    if (this.formScreen.getItemValue(i).equals("TC")) {
                                        if (!this.formScreen.isChecked(i)) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText("You must agree to the terms and conditions.");
                                            break;
                                        }
                                    }
                                    else if (this.formScreen.getItemValue(i).equals("Share Mobile")) {
                                        MainCanvas.shareMobileFlag = this.formScreen.isChecked(i);
                                    }
                                    else if (this.formScreen.getItemValue(i).equals("Save Password")) {
                                        saveSetting(1, this.formScreen.isChecked(i) ? 1 : 0);
                                        this.settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, (getSetting(1) == 1) ? "ON" : "OFF", -1, null);
                                    }
                                    else if (this.formScreen.getItemValue(i).equals("Sign in as Invisible")) {
                                        saveSetting(13, this.formScreen.isChecked(i) ? 1 : 0);
                                    }
                                    else if (this.formScreen.getItemValue(i).equals("Call-through")) {
                                        saveSetting(15, this.formScreen.isChecked(i) ? 2 : 1);
                                    }
                                    else {
                                        final int setting;
                                        if (this.formScreen.getItemText(i).equals("MSN")) {
                                            setting = 4;
                                        }
                                        else if (this.formScreen.getItemText(i).equals("Yahoo!")) {
                                            setting = 5;
                                        }
                                        else if (this.formScreen.getItemText(i).equals("AIM")) {
                                            setting = 7;
                                        }
                                        else if (this.formScreen.getItemText(i).equals("Google Talk")) {
                                            setting = 3;
                                        }
                                        else {
                                            // A checkbox that isn't labelled with a network stores
                                            // setting 6 (show offline contacts), which also
                                            // updates showOffline.
                                            setting = 6;
                                        }
                                        saveSetting(setting, this.formScreen.isChecked(i) ? 1 : 0);
                                        if (this.formScreen.getItemText(i).equals("Show offline contacts")) {
                                            MainCanvas.showOffline = this.formScreen.isChecked(i);
                                        }
                                    }
                                }
                            }
                            else if (!MainCanvas.currentField.equals("Username") && !MainCanvas.currentField.equals("Recipient username")) {
                                if (!MainCanvas.currentField.equals("Display Name") && !MainCanvas.currentField.equals("Your name")) {
                                    // The username and mobile number may be empty only on the
                                    // contact-details form (9); everywhere else they are required.
                                    if (MainCanvas.currentField.equals("mig33 Username")) {
                                        if (MainCanvas.currentFilled) {
                                            MainCanvas.mig33Username = MainCanvas.currentValue;
                                        }
                                        else if (MainCanvas.screenState != 9) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                    }
                                    else if (MainCanvas.currentField.equals("MSN Username")) {
                                        if (MainCanvas.currentFilled) {
                                            MainCanvas.msnUsername = MainCanvas.currentValue;
                                        }
                                    }
                                    else if (MainCanvas.currentField.equals("AIM Username")) {
                                        if (MainCanvas.currentFilled) {
                                            MainCanvas.aimUsername = MainCanvas.currentValue;
                                        }
                                    }
                                    else if (MainCanvas.currentField.equals("Gtalk Username")) {
                                        if (MainCanvas.currentFilled) {
                                            MainCanvas.gtalkUsername = MainCanvas.currentValue;
                                        }
                                    }
                                    else if (MainCanvas.currentField.equals("Yahoo! ID")) {
                                        if (MainCanvas.currentFilled) {
                                            MainCanvas.yahooId = MainCanvas.currentValue;
                                        }
                                    }
                                    else if (MainCanvas.currentField.equals("Password")) {
                                        if (!MainCanvas.currentFilled) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                        MainCanvas.regPassword = MainCanvas.currentValue;
                                    }
                                    else if (MainCanvas.currentField.equals("Enter Security Code")) {
                                        if (!MainCanvas.currentFilled) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                        securityCode = MainCanvas.currentValue;
                                    }
                                    else if (MainCanvas.currentField.equals("Mobile Number")) {
                                        if (MainCanvas.currentFilled) {
                                            MainCanvas.mobileNumber = MainCanvas.currentValue;
                                        }
                                        else if (MainCanvas.screenState != 9) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                    }
                                    else if (MainCanvas.currentField.equals("Destination Number")) {
                                        if (!MainCanvas.currentFilled) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                        MainCanvas.destinationNumber = MainCanvas.currentValue;
                                    }
                                    else if (MainCanvas.currentField.equals("Origin Number")) {
                                        if (!MainCanvas.currentFilled) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                        MainCanvas.originNumberField = MainCanvas.currentValue;
                                    }
                                    else if (!MainCanvas.currentField.equals("Room Name") && !MainCanvas.currentField.equals("New room name")) {
                                        if (MainCanvas.currentField.equals("Server")) {
                                            if (!MainCanvas.currentFilled) {
                                                MainCanvas.formValid = false;
                                                this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                                break;
                                            }
                                            MainCanvas.serverHost = MainCanvas.currentValue;
                                        }
                                        else if (MainCanvas.currentField.equals("Port")) {
                                            if (!MainCanvas.currentFilled) {
                                                MainCanvas.formValid = false;
                                                this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                                break;
                                            }
                                            MainCanvas.serverPort = MainCanvas.currentValue;
                                        }
                                    }
                                    else {
                                        if (!MainCanvas.currentFilled) {
                                            MainCanvas.formValid = false;
                                            this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                            break;
                                        }
                                        MainCanvas.roomName = MainCanvas.currentValue;
                                    }
                                }
                                else {
                                    if (!MainCanvas.currentFilled) {
                                        MainCanvas.formValid = false;
                                        this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                        break;
                                    }
                                    MainCanvas.displayName = MainCanvas.currentValue;
                                }
                            }
                            else {
                                if (!MainCanvas.currentFilled) {
                                    MainCanvas.formValid = false;
                                    this.errorMenu.setText(MainCanvas.currentField + " is required.");
                                    break;
                                }
                                // The login form (15) also takes the username as the login name.
                                MainCanvas.regUsername = this.formScreen.getItemValue(i);
                                if (MainCanvas.screenState == 15) {
                                    MainCanvas.mig33Username = MainCanvas.currentValue;
                                }
                            }
                        }
                        // A valid form is submitted by screen; an invalid one shows the error
                        // overlay, whose Back returns to the form because it was built with index
                        // 0.
                        if (MainCanvas.formValid) {
                            switch (MainCanvas.screenState) {
                                case 4: {
                                    MainCanvas.lastText = MainCanvas.mig33Username;
                                    MainCanvas.addToContactList = MainCanvas.shareMobileFlag;
                                    // With several groups the group picker opens and Finish sends;
                                    // with one group the contact is added to it at once.
                                    if (this.buildGroupList("Add to Group", this.getSubState()) > 1) {
                                        this.setSubState(8);
                                        this.repaint();
                                        break;
                                    }
                                    this.showInfo("Add Contact", 0, "tamsin.example");
                                    this.protocol.addContact(null, null, MainCanvas.mig33Username, null, null, null, null, this.addToGroupMenu.getDetail(0), MainCanvas.shareMobileFlag);
                                    break;
                                }
                                case 9: {
                                    this.showInfo("Update Details", 0, "tamsin.example");
                                    this.protocol.updateContact(MainCanvas.displayName, MainCanvas.mobileNumber, MainCanvas.mig33Username, MainCanvas.msnUsername, MainCanvas.yahooId, MainCanvas.aimUsername, MainCanvas.gtalkUsername, this.contactBuddy.contactId, this.contactBuddy.groupId);
                                    break;
                                }
                                case 11: {
                                    this.showInfo("Create Room", 0, "tamsin.example");
                                    this.protocol.sendTypedMessage((short) 705, MainCanvas.roomName);
                                    break;
                                }
                                case 13: {
                                    // Manual connection: switch to the online state, apply the
                                    // typed server and port, and send ping request 2 to test them.
                                    Main.connectionState = Main.STATE_ONLINE;
                                    ConnectionConfig.server = MainCanvas.serverHost;
                                    ConnectionConfig.port = MainCanvas.serverPort;
                                    this.showInfo("Ping", 0, "Testing Connection...");
                                    this.protocol.sendRequest((short) 2);
                                    break;
                                }
                                case 14: {
                                    this.showInfo("Forgot Details", 0, "Requesting Info...");
                                    this.protocol.requestForgotDetails(MainCanvas.mobileNumber);
                                    break;
                                }
                                case 15: {
                                    this.showInfo("Login", 0, "LG KONEK...");
                                    this.protocol.login(MainCanvas.mig33Username, MainCanvas.regPassword);
                                    break;
                                }
                                case 17: {
                                    this.showInfo("Make Call", 0, "Tamsin...");
                                    // Call now saves both numbers to the recent lists and calls
                                    // with the call-through mode when available; Compare Rates
                                    // requests with mode 0.
                                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Call now")) {
                                        saveList("Destination Number", MainCanvas.destinationNumber, MainCanvas.recentDestinations);
                                        saveList("Origin Number", MainCanvas.originNumberField, MainCanvas.recentOrigins);
                                        this.protocol.makeCall(MainCanvas.originNumberField, MainCanvas.destinationNumber, 1, MainCanvas.callThroughAvailable ? getSetting(15) : 1);
                                        break;
                                    }
                                    if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Compare Rates")) {
                                        this.protocol.makeCall(MainCanvas.originNumberField, MainCanvas.destinationNumber, 1, 0);
                                    }
                                    break;
                                }
                                case 22: {
                                    // Setup stores the typed user and password, with a 0 flag, in
                                    // the details packet field set that belongs to imType.
                                    if (this.imDetails == null) {
                                        this.imDetails = new Packet((short) 906);
                                    }
                                    if (this.imType == 85) {
                                        this.showInfo("MSN Setup", this.getSubState(), "tamsin.example");
                                        this.imDetails.addField(new ElementAttribute((short) 15, MainCanvas.regUsername));
                                        this.imDetails.addField(new ElementAttribute((short) 16, MainCanvas.regPassword));
                                        this.imDetails.addField(new ElementAttribute((short) 17, (byte) 0));
                                    }
                                    else if (this.imType == 86) {
                                        this.showInfo("Yahoo! Setup", this.getSubState(), "tamsin.example");
                                        this.imDetails.addField(new ElementAttribute((short) 18, MainCanvas.regUsername));
                                        this.imDetails.addField(new ElementAttribute((short) 19, MainCanvas.regPassword));
                                        this.imDetails.addField(new ElementAttribute((short) 20, (byte) 0));
                                    }
                                    else if (this.imType == 87) {
                                        this.showInfo("Gtalk Setup", this.getSubState(), "tamsin.example");
                                        this.imDetails.addField(new ElementAttribute((short) 24, MainCanvas.regUsername));
                                        this.imDetails.addField(new ElementAttribute((short) 25, MainCanvas.regPassword));
                                        this.imDetails.addField(new ElementAttribute((short) 26, (byte) 0));
                                    }
                                    else if (this.imType == 88) {
                                        this.showInfo("AIM Setup", this.getSubState(), "tamsin.example");
                                        this.imDetails.addField(new ElementAttribute((short) 21, MainCanvas.regUsername));
                                        this.imDetails.addField(new ElementAttribute((short) 22, MainCanvas.regPassword));
                                        this.imDetails.addField(new ElementAttribute((short) 23, (byte) 0));
                                    }
                                    this.protocol.sendImDetails();
                                    break;
                                }
                                case 23: {
                                    this.showInfo("Invite Friend", 0, "tamsin.example");
                                    this.protocol.inviteFriend(MainCanvas.mobileNumber, MainCanvas.displayName);
                                    break;
                                }
                                case 30: {
                                    this.showInfo("Registration", 0, "Registering User...");
                                    // Registration sends the value FormScreen.assets holds in
                                    // field 2 along with the typed details and the security code.
                                    this.protocol.register(MainCanvas.regUsername, MainCanvas.regPassword, MainCanvas.mobileNumber, FormScreen.assets.getString((short) 2), securityCode);
                                    break;
                                }
                                case 34: {
                                    this.currentMenu = null;
                                    // The search text is kept, so the next and previous pages
                                    // repeat it.
                                    this.roomFilter = MainCanvas.roomName;
                                    this.showInfo("Search Room", 0, "Tamsin...");
                                    this.protocol.requestRooms(MainCanvas.roomName, -1, null);
                                    break;
                                }
                                case 40: {
                                    this.showInfo("Resend Code", 0, "tamsin.example");
                                    this.protocol.sendTypedMessage((short) 205, MainCanvas.mobileNumber);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        else {
                            this.setSubState(21);
                        }
                    }
                    else {
                        this.showInfo("Registration", 0, "");
                        this.protocol.requestRegistrationForm();
                    }
                }
                this.repaint();
                return;
            }
            case 8: {
                // Allow accepts the first request. Adding and sharing start as true and are
                // cleared by unticked checkboxes. With several groups the picker opens first;
                // otherwise the request is accepted into the only group.
                if (this.alertScreen.getItemText(this.alertScreen.getFocusIndex()).equals("Allow")) {
                    MainCanvas.addToContactList = true;
                    MainCanvas.shareMobile = true;
                    for (int i = 0; i < this.alertScreen.itemCount(); i++) {
                        if (this.alertScreen.getItemType(i) == 6) {
                            if (this.alertScreen.getItemValue(i).equals("Add to Contact List")) {
                                if (!this.alertScreen.isChecked(i)) {
                                    MainCanvas.addToContactList = false;
                                }
                            }
                            else if (this.alertScreen.getItemValue(i).equals("Share Mobile") && !this.alertScreen.isChecked(i)) {
                                MainCanvas.shareMobile = false;
                            }
                        }
                    }
                    if (this.buildGroupList("Add to Group", this.getSubState()) > 1) {
                        this.setSubState(8);
                        this.display.setCurrent(this);
                        this.repaint();
                        return;
                    }
                    this.showInfo("Accept Contact", 0, "tamsin.example");
                    synchronized (this.pendingRequests) {
                        MainCanvas.acceptParts = (String[]) this.pendingRequests.firstElement();
                        this.protocol.acceptContact(MainCanvas.acceptParts[0], MainCanvas.addToContactList, MainCanvas.shareMobile, this.addToGroupMenu.getDetail(0));
                    }
                    return;
                }
                // Reject sends 414 with the requester.
                if (this.alertScreen.getItemText(this.alertScreen.getFocusIndex()).equals("Reject")) {
                    this.showInfo("Contact Request", 0, "tamsin.example");
                    synchronized (this.pendingRequests) {
                        final String[] request = (String[]) this.pendingRequests.firstElement();
                        this.protocol.sendTypedMessage((short) 414, request[0]);
                    }
                    return;
                }
                if (this.alertScreen.getItemText(this.alertScreen.getFocusIndex()).equals("View User")) {
                    synchronized (this.pendingRequests) {
                        this.openUrl(((String[]) this.pendingRequests.firstElement())[1], null, 48);
                    }
                    this.repaint();
                    return;
                }
                // Skip drops only the first request, so the next one appears on the next paint
                // from the contact list; Skip All drops them all.
                if (this.alertScreen.getItemText(this.alertScreen.getFocusIndex()).equals("Skip")) {
                    synchronized (this.pendingRequests) {
                        this.pendingRequests.removeElementAt(0);
                    }
                    MainCanvas.screenState = 10;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                if (this.alertScreen.getItemText(this.alertScreen.getFocusIndex()).equals("Skip All")) {
                    synchronized (this.pendingRequests) {
                        this.pendingRequests.removeAllElements();
                    }
                    MainCanvas.screenState = 10;
                    this.setSubState(0);
                    this.repaint();
                    return;
                }
                break;
            }
            case 42: {
                // Manual opens the server form. HTTP selects the offline connection state and
                // saves it as setting 10; any other row selects online without saving. Either
                // choice then pings.
                if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Manual")) {
                    MainCanvas.screenState = 13;
                    this.repaint();
                    return;
                }
                if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("HTTP")) {
                    Main.connectionState = Main.STATE_OFFLINE;
                    saveSetting(10, Main.connectionState);
                }
                else {
                    Main.connectionState = Main.STATE_ONLINE;
                }
                this.showInfo("Connection", 0, "LG KONEK...");
                this.protocol.sendRequest((short) 2);
                return;
            }
            case 43: {
                if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Login")) {
                    MainCanvas.screenState = 15;
                }
                else if (this.formScreen.getItemText(this.formScreen.getFocusIndex()).equals("Registration")) {
                    MainCanvas.screenState = 30;
                    this.showInfo("Registration", 0, "");
                    this.protocol.requestRegistrationForm();
                }
                this.repaint();
                return;
            }
            case 44:
            case 46:
            case 48: {
                // A selected link's type decides the action. 0 and 1 open a page with the other
                // two fields; 2 sends the link to the open chat as message type 5; 4 hands the URL
                // to the platform and exits; any other type opens the upload source menu
                // (actionCode 26).
                if ((MainCanvas.responseParts = this.progressScreen.getSelectedLink()) != null) {
                    if (MainCanvas.responseParts[0].equals("2")) {
                        synchronized (this.contactList) {
                            (MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex())).addMessage(0, ProtocolThread.credentials[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
                            if (MainCanvas.selectedChat.getCode() != -1) {
                                this.protocol.sendMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getName(), MainCanvas.selectedChat.getCode(), MainCanvas.responseParts[1], null, (short) 5);
                            }
                            else if (MainCanvas.selectedChat.getDraft() != null) {
                                this.protocol.sendRoomMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getDraft(), MainCanvas.responseParts[1], MainCanvas.selectedChat.getStatus(), null, (short) 5);
                            }
                            else if (MainCanvas.selectedChat.getCode() == -1 && MainCanvas.selectedChat.getDraft() == null) {
                                this.protocol.sendMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getName(), MainCanvas.selectedChat.getCode(), MainCanvas.responseParts[1], null, (short) 5);
                            }
                        }
                        MainCanvas.screenState = 6;
                    }
                    else if (!MainCanvas.responseParts[0].equals("0") && !MainCanvas.responseParts[0].equals("1")) {
                        if (MainCanvas.responseParts[0].equals("4")) {
                            try {
                                this.main.platformRequest(MainCanvas.responseParts[1]);
                                this.main.exit();
                            }
                            catch (Exception ex) {
                                this.showAlert("Unable to invoke native browser: " + ex.getMessage(), MainCanvas.actionCode, "Error", 0, MainCanvas.screenState, 21);
                            }
                        }
                        else {
                            this.currentMenu = new ScrollMenu(this, 28, "Upload Photos", this.getSubState());
                            MainCanvas.actionCode = 26;
                            this.currentMenu.addItem(-1, "From Camera", UiUtil.supportsVideoCapture() ? ((byte) 1) : ((byte) 2), null, -1);
                            this.currentMenu.addItem(-1, "From Storage", UiUtil.supportsFileAccess() ? ((byte) 1) : ((byte) 2), null, -1);
                            this.setSubState(28);
                        }
                    }
                    else {
                        this.openUrl(MainCanvas.responseParts[1], MainCanvas.responseParts[2], 48);
                    }
                }
                this.repaint();
                return;
            }
            case 45:
            case 47: {
                // In the file picker, Continue first opens the highlighted entry; once a file is
                // chosen, the same handling as the camera applies.
                if (MainCanvas.screenState == 47 && this.fileUpload.mode == 0) {
                    this.fileUpload.openSelected();
                    return;
                }
                // actionCode -1 sends the picture to the open chat as type 2, addressed the same
                // way as text messages, then returns to the chat.
                if (MainCanvas.actionCode == -1) {
                    synchronized (this.contactList) {
                        (MainCanvas.selectedChat = this.contactList.getItem(this.contactList.getSelectedIndex())).addMessage(0, ProtocolThread.credentials[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
                        if (MainCanvas.selectedChat.getCode() != -1) {
                            this.protocol.sendMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getName(), MainCanvas.selectedChat.getCode(), "Sending Photo in progress...", (MainCanvas.screenState == 45) ? this.cameraCapture.imageData : this.fileUpload.imageData, (short) 2);
                        }
                        else if (MainCanvas.selectedChat.getDraft() != null) {
                            this.protocol.sendRoomMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getDraft(), null, MainCanvas.selectedChat.getStatus(), (MainCanvas.screenState == 45) ? this.cameraCapture.imageData : this.fileUpload.imageData, (short) 2);
                        }
                        else if (MainCanvas.selectedChat.getCode() == -1 && MainCanvas.selectedChat.getDraft() == null) {
                            this.protocol.sendMessage((short) MainCanvas.selectedChat.getKind(), MainCanvas.selectedChat.getName(), MainCanvas.selectedChat.getCode(), "Sending Photo in progress...", (MainCanvas.screenState == 45) ? this.cameraCapture.imageData : this.fileUpload.imageData, (short) 2);
                        }
                    }
                    MainCanvas.screenState = 6;
                }
                else if (MainCanvas.actionCode == 26) {
                    short uploadType = 1;
                    if (this.progressScreen != null) {
                        final String[] link;
                        if ((link = this.progressScreen.getSelectedLink()) == null) {
                            return;
                        }
                        if ((uploadType = Short.parseShort(link[0])) == 3) {
                            uploadType = 1;
                        }
                    }
                    this.showInfo("Upload Photos", 0, "tamsin.example");
                    this.protocol.uploadPhoto((short) 1, (MainCanvas.screenState == 45) ? this.cameraCapture.imageData : this.fileUpload.imageData, uploadType);
                    MainCanvas.screenState = 48;
                    MainCanvas.actionCode = -1;
                }
                this.repaint();
                return;
            }
            case 49: {
                // The first-run screen moves on to the connection form in state 42.
                this.formScreen = new FormScreen("mig33", 42, null);
                MainCanvas.screenState = 42;
                this.repaint();
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Opens a text box with the given title, initial text, maximum size and constraints. It has
     * only Continue and Back, which come back to commandAction, and actionCode is set so those
     * know what the text is for. Constraints follow TextField: 0 any text, 2 numeric, 3 phone
     * number, 65536 password.
     */
    public final void openInput(final String s, final String s2, final int n, final int n2, final int actionCode) {
        this.inputBox = new TextBox(s, s2, n, n2);
        this.inputBox.setCommandListener(this);
        this.inputBox.removeCommand(this.cmdEdit);
        this.inputBox.removeCommand(this.cmdFinish);
        this.inputBox.removeCommand(this.cmdSend);
        this.inputBox.removeCommand(this.cmdInsertEmoticon);
        this.inputBox.removeCommand(this.cmdInsertUsername);
        this.inputBox.addCommand(this.cmdContinue);
        this.inputBox.addCommand(this.cmdBack);
        MainCanvas.actionCode = actionCode;
        this.display.setCurrent(this.inputBox);
        this.defaultCommand = this.cmdContinue;
    }

    /**
     * Turns a key into an action. Game actions are UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8, and
     * other keys are read as digit codes. An overlay menu always gets up and down first; otherwise
     * the current screen scrolls or moves focus.
     */
    public final void handleKey(final int n) {
        switch (this.getGameAction(n)) {
            case 1: {
                if (this.subState > 0) {
                    this.getActiveMenu().scrollUp();
                    this.repaint();
                    return;
                }
                switch (MainCanvas.screenState) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49: {
                        this.alertScreen.scrollUp();
                        this.repaint();
                        return;
                    }
                    case 6: {
                        // In a chat, only the changed content area is repainted when the chat
                        // scrolls.
                        if (this.contactList.getItem(this.contactList.getSelectedIndex()).scrollUp()) {
                            this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                            return;
                        }
                        break;
                    }
                    case 7: {
                        if (this.loginScreen.scrollUp()) {
                            this.repaint();
                            return;
                        }
                        break;
                    }
                    case 10: {
                        this.contactModel.selectPrevious();
                        this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                        return;
                    }
                    case 44:
                    case 48: {
                        if (MainCanvas.loadPhase > 1) {
                            this.progressScreen.selectPreviousLink();
                            this.repaint();
                            return;
                        }
                        break;
                    }
                    case 47: {
                        this.fileUpload.scrollUp();
                        return;
                    }
                    default: {
                        ((MainCanvas.screenState == 8) ? this.alertScreen : this.formScreen).selectPrevious();
                        this.repaint();
                        return;
                    }
                }
                break;
            }
            case 2: {
                // Left and right on the contact list or a chat switch between open chats.
                if (this.subState == 0 && (MainCanvas.screenState == 10 || MainCanvas.screenState == 6)) {
                    this.contactList.moveSelection(1);
                    return;
                }
                // Left closes the recent-numbers list.
                if (this.subState == 41) {
                    this.subState = 0;
                    this.repaint();
                    return;
                }
                if (MainCanvas.screenState != 48 && MainCanvas.screenState != 44) {
                    if (MainCanvas.screenState == 47) {
                        if (this.fileUpload.scrollLeft()) {
                            this.repaint();
                            return;
                        }
                        break;
                    }
                    if (MainCanvas.screenState == 7 && this.loginScreen.scrollLeft()) {
                        this.repaint();
                        return;
                    }
                    break;
                }
                if (MainCanvas.loadPhase > 1 && this.progressScreen.scrollLeft()) {
                    this.repaint();
                    return;
                }
                break;
            }
            case 5: {
                if (this.subState == 0 && (MainCanvas.screenState == 10 || MainCanvas.screenState == 6)) {
                    this.contactList.moveSelection(2);
                    return;
                }
                if (MainCanvas.screenState != 48 && MainCanvas.screenState != 44) {
                    if (MainCanvas.screenState == 47) {
                        if (this.fileUpload.scrollRight()) {
                            this.repaint();
                            return;
                        }
                        break;
                    }
                    if (MainCanvas.screenState == 7) {
                        if (this.loginScreen.scrollRight()) {
                            this.repaint();
                            return;
                        }
                        break;
                    }
                    if (MainCanvas.screenState == 17) {
                        // Right on a number field of Make Call lists its recent numbers. The field
                        // label doubles as the store name, matching the names saveList writes.
                        if (this.subState == 0 && this.formScreen.getItemType(this.formScreen.getFocusIndex()) == 3) {
                            final Vector numbers;
                            if ((numbers = loadList(this.formScreen.getItemText(this.formScreen.getFocusIndex()), (this.formScreen.getItemText(this.formScreen.getFocusIndex()) == "Destination Number") ? MainCanvas.recentDestinations : MainCanvas.recentOrigins)).size() > 0) {
                                this.currentMenu = new ScrollMenu(this, 41, "Recent Numbers", 0);
                                this.subState = 41;
                                for (int i = 0; i < numbers.size(); ++i) {
                                    this.currentMenu.addItem(-1, numbers.elementAt(i).toString(), (byte) 1, null, -1);
                                }
                            }
                            else {
                                this.showAlert("You have no recently used numbers.", 43, "Recent Numbers", 0, MainCanvas.screenState, 20);
                            }
                            this.repaint();
                            return;
                        }
                    }
                    break;
                }
                if (MainCanvas.loadPhase > 1 && this.progressScreen.scrollRight()) {
                    this.repaint();
                    return;
                }
                break;
            }
            case 6: {
                if (this.subState > 0) {
                    this.getActiveMenu().moveDown();
                    return;
                }
                switch (MainCanvas.screenState) {
                    case 1:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49: {
                        this.alertScreen.scrollDown();
                        this.repaint();
                        return;
                    }
                    case 6: {
                        if (this.contactList.getItem(this.contactList.getSelectedIndex()).scrollDown()) {
                            this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                            return;
                        }
                        break;
                    }
                    case 7: {
                        if (this.loginScreen.scrollDown()) {
                            this.repaint();
                            return;
                        }
                        break;
                    }
                    case 10: {
                        this.contactModel.selectNext();
                        this.repaint(0, MainCanvas.headerHeight, MainCanvas.screenWidth, MainCanvas.screenHeight - MainCanvas.headerHeight);
                        return;
                    }
                    case 44:
                    case 48: {
                        if (MainCanvas.loadPhase > 1) {
                            this.progressScreen.selectNextLink();
                            return;
                        }
                        break;
                    }
                    case 47: {
                        this.fileUpload.scrollDown();
                        return;
                    }
                    default: {
                        ((MainCanvas.screenState == 8) ? this.alertScreen : this.formScreen).selectNext();
                        this.repaint();
                        return;
                    }
                }
                break;
            }
            case 8: {
                // Fire on the contact list picks the menu for the focused row, then runs Menu and
                // Select at once, so fire acts on the row the freshly reset menu selects. For a
                // contact, cmdMenu sets row 0 again by its own presence rule.
                if (MainCanvas.screenState == 10 && this.subState == 0) {
                    final Buddy buddy;
                    if ((buddy = Roster.itemAt(Roster.getFocusIndex())).groupState == 3) {
                        this.subState = 10;
                        this.chatRoomsMenu.reset();
                    }
                    else if (buddy.groupState == 4) {
                        this.subState = 39;
                        this.mailMenu.reset();
                    }
                    else if (buddy.groupState == 1) {
                        this.subState = 1;
                        // A contact with no id at all still gets Chat; presence 99 hides Chat only
                        // when some id exists.
                        final boolean hasId = buddy.username != null || buddy.msnId != null || buddy.yahooId != null || buddy.aimId != null || buddy.gtalkId != null;
                        final boolean chatAvailable = !(hasId && buddy.chatVisibility == 99);
                        if (MainCanvas.mailUrl != null) {
                            if (chatAvailable) {
                                this.mainMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                            }
                            else if (buddy.username != null) {
                                this.mainMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                            }
                            else {
                                this.mainMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                            }
                        }
                        else {
                            this.mainMenu.replaceItem(0, -1, "Chat", chatAvailable ? ((byte) 1) : ((byte) 2), null, -1, null);
                        }
                        this.mainMenu.reset();
                    }
                    else if (buddy.groupState == 0) {
                        this.subState = 2;
                        this.groupMenu.reset();
                    }
                    this.commandAction(this.cmdMenu, this);
                    this.commandAction(this.cmdSelect, this);
                    return;
                }
                // Outside pages, fire runs the screen's default command.
                if (MainCanvas.screenState != 48 && MainCanvas.screenState != 44 && MainCanvas.screenState != 46) {
                    if (this.defaultCommand != null) {
                        this.commandAction(this.defaultCommand, this);
                        return;
                    }
                    break;
                }
                // On pages, fire activates a link while the menu is locked, runs the overlay's
                // default when one is shown, and otherwise opens the page menu and selects its
                // first row.
                if (MainCanvas.menuLocked) {
                    this.commandAction(this.cmdSelect, this);
                    return;
                }
                if (this.defaultCommand != null && this.subState != 0) {
                    this.commandAction(this.defaultCommand, this);
                    return;
                }
                this.commandAction(this.cmdMenu, this);
                this.commandAction(this.cmdSelect, this);
                return;
            }
            default: {
                if (this.subState == 0) {
                    if (MainCanvas.screenState == 10) {
                        // Contact list shortcuts: 3 to top, 9 page down, 1 page up, 7 to end (key
                        // codes 51, 57, 49, 55).
                        if (n == 51) {
                            this.contactModel.scrollToTop();
                            return;
                        }
                        if (n == 57) {
                            this.contactModel.pageDown();
                            return;
                        }
                        if (n == 49) {
                            this.contactModel.pageUp();
                            return;
                        }
                        if (n == 55) {
                            this.contactModel.scrollToEnd();
                            return;
                        }
                        break;
                    }
                    if (MainCanvas.screenState != 48 && MainCanvas.screenState != 46 && MainCanvas.screenState != 44) {
                        if (MainCanvas.screenState == 7) {
                            // In the emoticon picker and on pages, 9 pages up and 3 pages down.
                            if (n == 57) {
                                if (this.loginScreen.scrollPageUp()) {
                                    this.repaint();
                                    return;
                                }
                                break;
                            }
                            if (n == 51 && this.loginScreen.scrollPageDown()) {
                                this.repaint();
                            }
                        }
                        break;
                    }
                    if (n == 57) {
                        this.progressScreen.scrollPageUp();
                        return;
                    }
                    if (n == 51) {
                        this.progressScreen.scrollPageDown();
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * Maps subState to the overlay menu. Fixed ids return fixed menus and every other non-zero id
     * returns currentMenu, so any new overlay must either get a case here or be built in
     * currentMenu.
     */
    private ScrollMenu getActiveMenu() {
        switch (this.subState) {
            case 0: {
                return null;
            }
            case 1: {
                return this.mainMenu;
            }
            case 2: {
                return this.groupMenu;
            }
            case 3: {
                return this.settingsMenu;
            }
            case 8: {
                return this.addToGroupMenu;
            }
            case 10: {
                return this.chatRoomsMenu;
            }
            case 20: {
                return this.notifyMenu;
            }
            case 21: {
                return this.errorMenu;
            }
            case 22: {
                return this.confirmMenu;
            }
            case 23: {
                return this.infoMenu;
            }
            case 39: {
                return this.mailMenu;
            }
            default: {
                return this.currentMenu;
            }
        }
    }

    /**
     * Draws a black stepped corner of four rows and then restores the caller's color. Each row
     * starts one pixel further left and one lower, and is two pixels longer, so the rows are 2, 4,
     * 6 and 8 pixels wide.
     */
    public static void drawCornerTL(final Graphics graphics, int x, int y) {
        MainCanvas.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x + 1 + i * 2, y);
            --x;
            ++y;
        }
        graphics.setColor(MainCanvas.savedColor);
    }

    /**
     * Same steps growing upward from one row above y, for a bottom corner.
     */
    public static void drawCornerBL(final Graphics graphics, int x, int y) {
        MainCanvas.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        --y;
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x + 1 + i * 2, y);
            --x;
            --y;
        }
        graphics.setColor(MainCanvas.savedColor);
    }

    /**
     * Vertical version: each column is one pixel further right and one higher, and two pixels
     * longer, starting at 2.
     */
    public static void drawCornerTR(final Graphics graphics, int x, int y) {
        MainCanvas.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x, y + i * 2 + 1);
            ++x;
            --y;
        }
        graphics.setColor(MainCanvas.savedColor);
    }

    /**
     * Vertical steps for the bottom right, starting one pixel left of x and moving left and up.
     */
    public static void drawCornerBR(final Graphics graphics, int x, int y) {
        MainCanvas.savedColor = graphics.getColor();
        graphics.setColor(0, 0, 0);
        --x;
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x, y + i * 2 + 1);
            --x;
            --y;
        }
        graphics.setColor(MainCanvas.savedColor);
    }

    /**
     * Adds a received-file panel to the stack; paint shows the newest one on its next call.
     */
    public final void enqueue(final Packet packet) {
        synchronized (this) {
            this.pendingPanels.addElement(packet);
        }
    }

    /**
     * Removes the newest panel. It must only be called when one exists, as after Ok or No on the
     * prompt.
     */
    private void popPanel() {
        synchronized (this) {
            this.pendingPanels.removeElementAt(this.pendingPanels.size() - 1);
        }
    }

    /**
     * Newest panel, or null when the stack is empty.
     */
    private Packet topPanel() {
        synchronized (this.pendingPanels) {
            if (this.pendingPanels.size() > 0) {
                return (Packet) this.pendingPanels.elementAt(this.pendingPanels.size() - 1);
            }
            return null;
        }
    }

    /**
     * Background loop. The first pass waits for the splash and then builds everything that needs
     * the display. Later passes step the camera probe, clear the cache, blink the header every 750
     * ms while requests are pending, or otherwise sleep up to 30 seconds until notified.
     */
    public final void run() {
        while (true) {
            if (MainCanvas.loading) {
                synchronized (this) {
                    try {
                        this.wait(10000L);
                    }
                    catch (Exception ex) {}
                }
                // The flag drops only after the commands, menus and the protocol thread exist.
                // Code that can run while loading is still true must not rely on those fields.
                this.contactModel = new Roster(this);
                this.contactList = new BuddyList(this, this.contactModel);
                // Command types 4 (OK) and 2 (BACK) let the platform place them on the right soft
                // keys.
                this.cmdSend = new Command("Send", 4, 1);
                this.cmdMenu = new Command("Menu", 4, 1);
                this.cmdSelect = new Command("Select", 4, 1);
                this.cmdEdit = new Command("Edit", 4, 1);
                this.cmdContinue = new Command("Continue", 4, 1);
                this.cmdBackToList = new Command("Back", 2, 1);
                this.cmdFinish = new Command("Finish", 4, 1);
                this.cmdUnblock = new Command("Unblock", 4, 1);
                this.cmdBlank = new Command(" ", 4, 1);
                this.cmdCapture = new Command("Capture", 4, 1);
                this.cmdWrite = new Command("Write", 2, 1);
                this.cmdClose = new Command("Close", 2, 1);
                this.cmdBack = new Command("Back", 2, 1);
                this.cmdExit = new Command("Exit", 2, 1);
                this.cmdOk = new Command("Ok", 4, 1);
                this.cmdNo = new Command("No", 2, 1);
                this.cmdInsert = new Command("Insert", 4, 1);
                this.cmdInsertEmoticon = new Command("Insert Emoticon", 4, 1);
                this.cmdInsertUsername = new Command("Insert Username", 4, 1);
                this.setCommandListener(this);
                this.buildMenus();
                this.cameraForm.addCommand(this.cmdCapture);
                this.cameraForm.addCommand(this.cmdClose);
                this.cameraForm.setCommandListener(this);
                this.protocol = new ProtocolThread(this, this.main, this.contactModel, this.contactList);
                this.protocol.start();
                MainCanvas.emoticonsEnabled = getSetting(11);
                // Saved credentials lead straight to the login form, with the password filled only
                // when Save Password is on; without them the first-run screen is shown.
                if (ProtocolThread.loadCredentials()) {
                    this.formScreen = new FormScreen("mig33", 15, null);
                    this.formScreen.updateCredentials(ProtocolThread.credentials[0], (getSetting(1) == 0) ? null : ProtocolThread.credentials[1]);
                    MainCanvas.screenState = 15;
                }
                else {
                    this.alertScreen = new FormScreen("mig33", 49, null);
                    MainCanvas.screenState = 49;
                }
                this.loginScreen = new EmoticonPicker(this);
                // Setup is published by clearing loading only after every field above is set, then
                // repainting to replace the splash.
                MainCanvas.loading = false;
                this.repaint();
            }
            else {
                if (MainCanvas.capturing) {
                    // Probes one size per pass, then updates the progress text: step 1 shows 20
                    // percent after it runs, and step 8 shows 90. Step 9 stores the finished flag
                    // (setting 9) and opens the size menu.
                    if (MainCanvas.cameraStep <= 8) {
                        captureSnapshot(MainCanvas.cameraStep);
                        ++MainCanvas.cameraStep;
                        this.currentMenu.setText("SABAR...." + MainCanvas.cameraStep * 10 + "%");
                    }
                    else {
                        MainCanvas.capturing = false;
                        saveSetting(9, 1);
                        this.buildCameraMenu();
                    }
                    this.repaint();
                    continue;
                }
                // The clearing runs here rather than in the command handler, so the progress
                // message can be shown before the work starts.
                if (MainCanvas.clearCachePending) {
                    EmoticonPicker.cleanupSettings();
                    MainCanvas.clearCachePending = false;
                    this.infoMenu.stop();
                    this.subState = 3;
                    this.repaint();
                    continue;
                }
                // Toggles the blink and repaints only the header, so pending requests show without
                // redrawing the body.
                if (MainCanvas.repaintPending) {
                    this.cursorBlinkOn = !this.cursorBlinkOn;
                    this.repaint(0, 0, MainCanvas.screenWidth, MainCanvas.headerHeight);
                    try {
                        Thread.sleep(750L);
                    }
                    catch (Exception ex2) {}
                }
                else {
                    synchronized (this) {
                        try {
                            this.wait(30000L);
                        }
                        catch (Exception ex3) {}
                    }
                }
            }
        }
    }

    static {
        // Static setup of the large font and the ellipsis widths used when fitting text; the
        // emoticon size and line height start at 12 and 0 until the constructor sets them.
        Font.getFont(64, 0, 0);
        largeFont = Font.getFont(64, 0, 16);
        MainCanvas.fontLineHeight = 0;
        MainCanvas.emoticonSize = 12;
        MainCanvas.ellipsis = "...";
        MainCanvas.ellipsisWidth = MainCanvas.smallFont.stringWidth(MainCanvas.ellipsis);
        MainCanvas.boldEllipsisWidth = MainCanvas.boldFont.stringWidth(MainCanvas.ellipsis);
    }
}
