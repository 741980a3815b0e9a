package bmir.ui2.com.projectgoth.Roshan;

import a.AlertHelper;
import a.BaseCanvas;
import a.RecordStoreHelper;

import bmir.ui2.Attribute;
import bmir.ui2.CameraCapture;
import bmir.ui2.ChatItem;
import bmir.ui2.ContactListPanel;
import bmir.ui2.ContactStore;
import bmir.ui2.EmoticonPicker;
import bmir.ui2.FilePicker;
import bmir.ui2.FormField;
import bmir.ui2.FormView;
import bmir.ui2.Header;
import bmir.ui2.HtmlPageView;
import bmir.ui2.Packet;
import bmir.ui2.ScrollMenu;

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

public final class MainCanvas extends BaseCanvas implements Runnable, CommandListener {

    public static int screenWidth = 0;

    public static int screenHeight = 0;

    public static int headerHeight;

    public static int contentHeight;

    public Vector pendingRequests = new Vector();

    private Main midlet;

    public ContactListPanel contactList = null;

    public ContactStore contactStore = null;

    private CameraCapture cameraCapture = null;

    private PacketDispatcher network = null;

    private HtmlPageView chatView = null;

    private FilePicker fileBrowser = null;

    public Form cameraForm = new Form("Camera");

    public static int emoticonsEnabled = 1;

    public FormView currentForm = null;

    public FormView infoForm = null;

    private EmoticonPicker searchPanel = null;

    public FormField selectedGroup;

    public FormField selectedContact;

    public Vector chatRooms = new Vector();

    private Vector pendingFiles = new Vector();

    private static Vector recentDestinations = new Vector();

    private static Vector recentOrigins = new Vector();

    public int pendingRepaints = 0;

    public static int imagesTotal = 0;

    public static int imagesLoaded = 0;

    public static boolean animating = false;

    private static boolean loading = true;

    private static boolean capturingPhoto = false;

    private static boolean clearingCache = false;

    private static int cameraStep = 1;

    public int imType = 1;

    public static String callOriginNumber;

    public static boolean accountActivated;

    public static boolean msnEnabled = false;

    public static boolean yahooEnabled = false;

    public static boolean aimEnabled = false;

    public static boolean gtalkEnabled = false;

    public static boolean msnLoggedIn = false;

    public static boolean yahooLoggedIn = false;

    public static boolean aimLoggedIn = false;

    public static boolean gtalkLoggedIn = false;

    public static boolean showOfflineContacts = false;

    public static int chatRoomPage = 1;

    public static String deviceModel = null;

    public static int cameraSmallDisplay = 0;

    public static String announcement = null;

    public static byte announcementMode = 1;

    public static String pendingAlert = null;

    public static byte alertMode = 1;

    public static String pendingNotice = null;

    private String currentRoomName;

    public int connectStep = 0;

    public static boolean sendCancelled = false;

    private static boolean canContinue = false;

    public static int loadStage = 0;

    public static Vector ownerMenuItems = new Vector();

    public static Vector chatRoomMenuItems = new Vector();

    public static Vector imType1MenuItems = new Vector();

    public static Vector imType4MenuItems = new Vector();

    public static Vector imType6MenuItems = new Vector();

    public static Vector imType5MenuItems = new Vector();

    public static Vector imType8MenuItems = new Vector();

    public static Vector extraMenuItems = new Vector();

    private static Hashtable imageCache = new Hashtable();

    public boolean blinkState = false;

    private Thread uiThread;

    private int screenState = 0;

    public static int pendingCommandType = 0;

    private TextBox inputBox;

    public AlertHelper display;

    public static String lastMessageText = "";

    public static String callbackNumber = "";

    private static boolean showAfterActivation = false;

    private static boolean shareMobileAllowed = false;

    public static int currentScreen;

    public Packet accountSettings = null;

    public static boolean connectionSetupStartedFlag = false;

    public static String scrapbookUrl = null;

    public static String announcementUrl = null;

    public static String myAccountUrl = null;

    public static String communityUrl = null;

    public static String myProfileUrl = null;

    public static String photoUrl = null;

    public static String mailUrl = null;

    public static int pendingUploads = 0;

    public static boolean callThroughEnabled = false;

    private static Image tempImage = null;

    private static int[] tempPixels;

    private static RecordStore openStore = null;

    private static String messageDraft = null;

    private static int colorBackup = 0;

    public static int avatarWidth = 0;

    public static int avatarHeight = 0;

    private static ChatItem activeChatEntry = null;

    private static FormField newContact = null;

    private static String[] photoResult = null;

    private static String[] acceptedRequest = null;

    private static RecordEnumeration recordEnum = null;

    private static boolean formValid = true;

    private static boolean shareMobileChecked = false;

    private static String usernameValue = null;

    private static String passwordValue = null;

    private static String mobileValue = null;

    private static String destinationValue = null;

    private static String originValue = null;

    private static String roomNameValue = null;

    private static String mig33UserValue = null;

    private static String displayNameValue = null;

    private static String msnUserValue = null;

    private static String aimUserValue = null;

    private static String yahooUserValue = null;

    private static String gtalkUserValue = null;

    private static String serverValue = null;

    private static String portValue = null;

    private static String currentFieldLabel = null;

    private static String currentFieldValue = null;

    private static boolean fieldHasValue = false;

    private Command closeCommand;

    private Command menuCommand;

    private Command writeCommand;

    private Command backCommand;

    private Command selectCommand;

    private Command previousCommand;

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

    public ScrollMenu mainMenu;

    public ScrollMenu groupMenu;

    public ScrollMenu settingsMenu;

    private ScrollMenu groupChoiceMenu;

    public ScrollMenu homeMenu;

    public ScrollMenu mailMenu;

    public ScrollMenu confirmDialog;

    public ScrollMenu currentMenu;

    public ScrollMenu infoDialog = null;

    public ScrollMenu errorDialog = null;

    private ScrollMenu announcementDialog = null;

    public static Graphics measureGraphics = Image.createImage(1, 1).getGraphics();

    public static final Font smallFont = Font.getFont(64, 0, 8);

    private static Font boldFont = Font.getFont(64, 1, 8);

    public static final Font mediumFont;

    public int textLineHeight = 0;

    public static int lineHeight;

    public static int emoticonSize;

    public static String ellipsis;

    public static int ellipsisWidth;

    public static int boldEllipsisWidth;

    static {
        Font.getFont(64, 0, 0);
        mediumFont = Font.getFont(64, 0, 16);
        lineHeight = 0;
        emoticonSize = 12;
        ellipsis = "...";
        ellipsisWidth = smallFont.stringWidth(ellipsis);
        boldEllipsisWidth = boldFont.stringWidth(ellipsis);
    }

    public MainCanvas(Main midlet) {
        this.midlet = midlet;
        uiThread = new Thread(this);
        uiThread.start();
        display = AlertHelper.create(this.midlet);
        screenWidth = getWidth();
        screenHeight = getHeight();
        measureGraphics.setFont(Font.getFont(64, 0, 8));
        textLineHeight = getTextHeight(measureGraphics);
        headerHeight = textLineHeight + 4;
        contentHeight = screenHeight - headerHeight;
        if (measureGraphics.getFont().getHeight() > 5) {
            lineHeight = measureGraphics.getFont().getHeight();
        } else {
            lineHeight = measureGraphics.getFont().getBaselinePosition() + 3;
        }
        emoticonSize = getSetting(12);
        loadBackground();
    }

    public static int getTextHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() <= 4) {
            return g.getFont().getHeight();
        }
        return g.getFont().getBaselinePosition();
    }

    public static void loadBackground() {
        try {
            Image image;
            byte[] imageByteData = loadBackgroundBytes();
            if (imageByteData != null) {
                image = Image.createImage(imageByteData, 0, imageByteData.length);
            } else {
                image = RecordStoreHelper.loadImage("/k.png", 57, 4);
            }
            avatarWidth = image.getWidth();
            avatarHeight = image.getHeight();
            int[] colors = new int[avatarWidth * avatarHeight];
            image.getRGB(colors, 0, avatarWidth, 0, 0, avatarWidth, avatarHeight);
            imageCache.remove(new Integer(42));
            imageCache.put(new Integer(42), colors);
        } catch (Exception ex) {
        }
    }

    // index 42 holds the background image, 0..41 are 12x12 tiles cut from /j.png
    public static int[] getEmoticonPixels(int index) {
        if (index >= 0 && index <= 42) {
            if (index != 42 && imageCache.get(new Integer(index)) == null) {
                tempImage = null;
                try {
                    tempImage = RecordStoreHelper.loadImage("/j.png", 57, 4);
                } catch (Exception ex) {
                }
                tempPixels = new int[144];
                tempImage.getRGB(tempPixels, 0, 12, index / 4 * 12, index % 4 * 12, 12, 12);
                imageCache.put(new Integer(index), tempPixels);
                tempImage = null;
            }
            return (int[]) imageCache.get(new Integer(index));
        }
        return null;
    }

    public final void startAnimation() {
        synchronized (this) {
            pendingRepaints++;
            if (!animating) {
                animating = true;
                try {
                    notify();
                } catch (Exception ex) {
                }
            }
        }
    }

    public final void endAnimation() {
        synchronized (this) {
            pendingRepaints--;
            if (pendingRepaints <= 0) {
                animating = false;
            }
        }
    }

    public final void resetAnimation() {
        synchronized (this) {
            pendingRepaints = 0;
            animating = false;
        }
    }

    public final void forwardBytes(byte[] data, int start, int length) {
        if (chatView != null) {
            chatView.loadImage(data, start, length);
        }
    }

    public final void callNumber(String phoneNumber) {
        try {
            if (!midlet.platformRequest("tel:" + phoneNumber)) {
                return;
            }
            midlet.exitApp();
        } catch (Exception ex) {
            showAlert("Unable to call-through: " + ex.getMessage(), pendingCommandType, "Error", 0, currentScreen, 21);
        }
    }

    public final void setScreenState(int state) {
        screenState = state;
    }

    public final int getScreenState() {
        return screenState;
    }

    public final void openChatPage(String url, String postData, int returnScreen) {
        loadStage = 0;
        chatView = new HtmlPageView(this, network);
        HtmlPageView.baseUrl = Util.getBaseUrl(url);
        currentScreen = returnScreen;
        screenState = 0;
        network.sendAction((short) 998, url, postData);
        HtmlPageView.pushHistory(url);
        chatView.start();
        repaint();
    }

    private String getImName() {
        if (imType == 85) {
            return "MSN";
        }
        if (imType == 86) {
            return "Yahoo!";
        }
        if (imType == 87) {
            return "Google Talk";
        }
        if (imType == 88) {
            return "AIM";
        }
        return null;
    }

    public final void buildMenus() {
        mainMenu = new ScrollMenu(this, 1, "Menu", 0);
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

        homeMenu = new ScrollMenu(this, 10, "Menu", 0);
        homeMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        homeMenu.addItem(-1, null, (byte) 1, null, -1);
        homeMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        homeMenu.addItem(-1, "My Scrapbook", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        homeMenu.addItem(-1, null, (byte) 1, null, -1);
        homeMenu.addItem(-1, "mig33 Community", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        homeMenu.addItem(-1, null, (byte) 1, null, -1);
        homeMenu.addItem(-1, "My Profile", (byte) 1, null, -1);
        homeMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        homeMenu.addItem(-1, "Exit", (byte) 1, null, -1);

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
        settingsMenu.addItem(-1, "Save Password", (byte) 1, "ON", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, getSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "Emoticons", (byte) 1, getSetting(11) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Clear Cache", (byte) 1, null, -1);
        settingsMenu.addItem(-1, "Camera Settings", Util.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "Camera Retest", Util.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
    }

    public final void paint(Graphics g) {
        ScrollMenu menu;
        if (loading) {
            g.drawRGB(getEmoticonPixels(42), 0, avatarWidth, screenWidth / 2 - avatarWidth / 2, screenHeight / 2
                    - avatarHeight / 2, avatarWidth, avatarHeight, true);
            g.drawString("LODING...", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
            synchronized (this) {
                try {
                    notify();
                } catch (Exception ex) {
                }
            }
            return;
        }
        if (!pendingRequests.isEmpty() && (currentScreen == 10 || currentScreen == 6)) {
            synchronized (pendingRequests) {
                String request[] = (String[]) pendingRequests.firstElement();
                infoForm = new FormView("Contact Request", 8, request[0]);
                currentScreen = 8;
                screenState = 0;
            }
        } else if (pendingAlert != null && display.getCurrent() != inputBox) {
            if (alertMode != 1) {
                openChatPage(pendingAlert, null, 48);
                pendingAlert = null;
                return;
            }
            showAlert(pendingAlert, 43, "Info", 0, currentScreen, 20);
            pendingAlert = null;
        }
        if (currentScreen == 10 || currentScreen == 6) {
            contactList.paint(g);
            g.setColor(142, 179, 231);
            g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
            g.setColor(255, 255, 255);
            g.fillRect(2, headerHeight + 2, screenWidth - 4, contentHeight - 4);
            g.setClip(2, headerHeight + 2, screenWidth - 4, contentHeight - 4);
            if (contactList.getSelectedIndex() == -1) {
                contactStore.paint(g);
            } else {
                contactList.getItem(contactList.getSelectedIndex()).paint(g);
            }
            if (!pendingFiles.isEmpty()) {
                synchronized (pendingFiles) {
                    Packet fileInfo = peekPendingResponse();
                    currentMenu = new ScrollMenu(this, 37, "File Received", 0);
                    currentMenu.wrapText(fileInfo.getRecordString((short) 4));
                    screenState = 37;
                }
            }
            g.setColor(51, 85, 153);
            g.drawLine(2, (headerHeight + contentHeight) - 2, 2, headerHeight + 2);
            g.drawLine(2, headerHeight + 2, screenWidth - 2, headerHeight + 2);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - 2, headerHeight + 2, screenWidth - 2, (headerHeight + contentHeight) - 2);
            g.drawLine(screenWidth - 2, (headerHeight + contentHeight) - 2, 2, (headerHeight + contentHeight) - 2);
        } else {
            if (currentScreen == 44 || currentScreen == 48 || currentScreen == 46) {
                if (loadStage == 0) {
                    HtmlPageView.statusText = "LODING...";
                } else if (loadStage == 1 && HtmlPageView.htmlLines != null) {
                    try {
                        chatView.layoutHtml(g);
                        if (imagesTotal > 0) {
                            HtmlPageView.statusText = "Loading Images " + imagesLoaded + "/" + imagesTotal;
                            loadStage = 2;
                        } else {
                            loadStage = 3;
                        }
                    } catch (Exception ex) {
                        loadStage = 3;
                        HtmlPageView.statusText = "Error loading";
                    }
                } else if (loadStage == 2) {
                    if (imagesLoaded > imagesTotal) {
                        HtmlPageView.statusText = "Loading Complete";
                        loadStage = 3;
                    } else {
                        HtmlPageView.statusText = "Loading Images " + imagesLoaded + "/" + imagesTotal;
                    }
                }
                if (loadStage == 3) {
                    chatView.stop();
                }
                canContinue = chatView.paint(g);
            } else {
                if (currentScreen == 45) {
                    if (cameraCapture.state > 0) {
                        cameraCapture.paint(g);
                    }
                } else if (currentScreen == 47) {
                    fileBrowser.paint(g);
                } else if (currentScreen == 7) {
                    searchPanel.paint(g);
                } else {
                    if (currentForm == null || currentForm.type != currentScreen) {
                        if (currentScreen == 42) {
                            currentForm = new FormView(connectionSetupStartedFlag ? "Connection Type" : "mig33", currentScreen, null);
                        } else if (currentScreen == 17) {
                            currentForm = new FormView("Make Call", currentScreen, null);
                        } else if (currentScreen == 40) {
                            currentForm = new FormView("Resend Code", currentScreen, null);
                        } else if (currentScreen == 43) {
                            currentForm = new FormView("Welcome to mig33", currentScreen, null);
                        } else if (currentScreen == 23) {
                            currentForm = new FormView("Invite Friend", currentScreen, null);
                        } else if (currentScreen == 3) {
                            currentForm = new FormView("Add Contact", currentScreen, null);
                        } else if (currentScreen == 4) {
                            currentForm = new FormView("Add mig33 contact", currentScreen, null);
                        } else if (currentScreen == 9) {
                            currentForm = new FormView("Contact Details", currentScreen, null);
                        } else if (currentScreen == 11) {
                            currentForm = new FormView("Create Room", currentScreen, null);
                        } else if (currentScreen == 34) {
                            currentForm = new FormView("Search Room", currentScreen, null);
                        } else if (currentScreen == 13) {
                            currentForm = new FormView("Connection Type", currentScreen, null);
                        } else if (currentScreen == 14) {
                            currentForm = new FormView("Forgot Details", currentScreen, null);
                        } else if (currentScreen == 41) {
                            currentForm = new FormView("Authenticate Account", currentScreen, null);
                        } else if (currentScreen == 15) {
                            currentForm = new FormView("Login", currentScreen, null);
                            PacketDispatcher.loadCredentials();
                            currentForm.setCredentials(PacketDispatcher.loginInfo[0], getSetting(1) == 1 ? PacketDispatcher.loginInfo[1] : null);
                        } else if (currentScreen == 22) {
                            currentForm = new FormView(imType == 85 ? "MSN Setup" : imType == 86 ? "Yahoo! Setup" : imType == 88 ? "AIM Setup" : "Gtalk Setup", currentScreen, getImName());
                        } else if (currentScreen == 30) {
                            if (FormView.resources == null) {
                                infoForm.paint(g);
                            } else {
                                currentForm = new FormView("Registration", currentScreen, null);
                            }
                        }
                    }
                    if (infoForm == null || infoForm.type != currentScreen) {
                        if (currentScreen == 8) {
                            infoForm = new FormView("Contact Request", currentScreen, " ");
                        } else if (currentScreen == 1) {
                            infoForm = new FormView("About mig33", currentScreen, null);
                        } else if (currentScreen == 49) {
                            infoForm = new FormView("mig33", currentScreen, null);
                        }
                    }
                    switch (currentScreen) {
                    case 1:
                    case 8:
                    case 12:
                    case 18:
                    case 35:
                    case 36:
                    case 49:
                        infoForm.paint(g);
                        break;
                    default:
                        currentForm.paint(g);
                        break;
                    }
                }
            }
        }
        if ((menu = getActiveMenu()) != null) {
            g.setColor(160, 160, 160);
            g.fillRect((screenWidth - menu.width) / 2 + 3, ((contentHeight - menu.height) / 2) + headerHeight + 3, menu.width, menu.height);
            g.setClip((screenWidth - menu.width) / 2, ((contentHeight - menu.height) / 2) + headerHeight, menu.width, menu.height);
            menu.paint(g);
        }
        removeCommand(selectCommand);
        removeCommand(menuCommand);
        removeCommand(writeCommand);
        removeCommand(closeCommand);
        removeCommand(finishCommand);
        removeCommand(previousCommand);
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
        if (screenState > 0) {
            switch (screenState) {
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
                addCommand(blankCommand);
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
                break;
            }
            addCommand(backCommand);
            return;
        }
        switch (currentScreen) {
        case 1:
        case 12:
        case 18:
        case 35:
        case 36:
            addCommand(blankCommand);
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
            if (currentForm.getItemType(currentForm.getSelectedIndex()) == 5) {
                addCommand(continueCommand);
                defaultCommand = continueCommand;
            } else {
                addCommand(editCommand);
                defaultCommand = editCommand;
            }
            if (currentScreen != 41 && currentScreen != 15 && currentScreen != 42) {
                addCommand(backCommand);
            }
            if (currentScreen != 15 && (currentScreen != 42 || !currentForm.title.equals("mig33"))) {
                if (currentScreen == 42 && currentForm.title.equals("Connection Type")) {
                    addCommand(backCommand);
                }
                return;
            }
            addCommand(exitCommand);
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
            if (infoForm.getItemType(infoForm.getSelectedIndex()) == 5) {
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
            if (sendCancelled) {
                addCommand(selectCommand);
                defaultCommand = selectCommand;
                addCommand(backCommand);
                return;
            }
            addCommand(menuCommand);
            defaultCommand = menuCommand;
            if (loadStage > 1 && HtmlPageView.history.size() > 1) {
                addCommand(previousCommand);
            }
            return;
        case 45:
            if (cameraCapture.state == 2) {
                addCommand(continueCommand);
                defaultCommand = continueCommand;
            }
            addCommand(closeCommand);
            return;
        case 47:
            if (fileBrowser.mode == 0) {
                addCommand(continueCommand);
                addCommand(closeCommand);
                defaultCommand = continueCommand;
                return;
            }
            if (fileBrowser.imageData != null) {
                addCommand(continueCommand);
                defaultCommand = continueCommand;
            } else {
                addCommand(blankCommand);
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
            return;
        }
    }

    public final void clearSearchText() {
        searchPanel.selectedText = null;
    }

    // splits the space separated emoticon code lists into the picker's vectors
    public static void fillWordLists(String emoticonCode, String userCode) {
        int start;
        int end;
        synchronized (EmoticonPicker.codes) {
            EmoticonPicker.codes.removeAllElements();
            if (emoticonCode != null) {
                emoticonCode = emoticonCode.trim();
                for (start = 0; start < emoticonCode.length(); start = end + 1) {
                    end = emoticonCode.indexOf(" ", start);
                    if (end == -1) {
                        end = emoticonCode.length();
                    }
                    EmoticonPicker.codes.addElement(emoticonCode.substring(start, end));
                }
            }
        }
        synchronized (EmoticonPicker.customCodes) {
            EmoticonPicker.customCodes.removeAllElements();
            if (userCode != null) {
                userCode = userCode.trim();
                for (start = 0; start < userCode.length(); start = end + 1) {
                    end = userCode.indexOf(" ", start);
                    if (end == -1) {
                        end = userCode.length();
                    }
                    EmoticonPicker.customCodes.addElement(userCode.substring(start, end));
                }
            }
        }
    }

    // 1 = Save Password | 2 = Sound | 3 = Google Talk | 4 = MSN | 5 = Yahoo! | 6 = Show offline contacts |
    // 7 = AIM | 8 = Camera Settings | 9 = Camera Calibration | 10 = TCP | 11 = Emoticons |
    // 12 = Emoticon Size | 13 = Sign in as Invisible | 14 = Wallpaper | 15 = Call-through
    public static int getSetting(int id) {
        int value = 1;
        openStore = null;
        try {
            switch (id) {
            case 1:
                openStore = RecordStoreHelper.openStore("Save Password", true, 57, 4);
                break;
            case 2:
                openStore = RecordStoreHelper.openStore("Sound", true, 57, 4);
                break;
            case 3:
                openStore = RecordStoreHelper.openStore("Google Talk", true, 57, 4);
                break;
            case 4:
                openStore = RecordStoreHelper.openStore("MSN", true, 57, 4);
                break;
            case 5:
                openStore = RecordStoreHelper.openStore("Yahoo!", true, 57, 4);
                break;
            case 6:
                openStore = RecordStoreHelper.openStore("Show offline contacts", true, 57, 4);
                break;
            case 7:
                openStore = RecordStoreHelper.openStore("AIM", true, 57, 4);
                break;
            case 8:
                openStore = RecordStoreHelper.openStore("Camera Settings", true, 57, 4);
                break;
            case 9:
                openStore = RecordStoreHelper.openStore("Camera Calibration", true, 57, 4);
                break;
            case 10:
                openStore = RecordStoreHelper.openStore("TCP", true, 57, 4);
                break;
            case 11:
                openStore = RecordStoreHelper.openStore("Emoticons", true, 57, 4);
                break;
            case 12:
                openStore = RecordStoreHelper.openStore("Emoticon Size", true, 57, 4);
                break;
            case 13:
                openStore = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 4);
                break;
            case 14:
                openStore = RecordStoreHelper.openStore("Wallpaper", true, 57, 4);
                break;
            case 15:
                openStore = RecordStoreHelper.openStore("Call-through", true, 57, 4);
                break;
            default:
                break;
            }
            if (openStore.getNumRecords() == 0) {
                if (id == 3) {
                    value = gtalkLoggedIn ? 1 : 0;
                } else if (id == 4) {
                    value = msnLoggedIn ? 1 : 0;
                } else if (id == 5) {
                    value = yahooLoggedIn ? 1 : 0;
                } else if (id == 6 || id == 8 || id == 9 || id == 13 || id == 14) {
                    value = 0;
                } else if (id == 7) {
                    value = aimLoggedIn ? 1 : 0;
                } else if (id == 10) {
                    // no connection type stored yet
                    return -1;
                } else if (id == 12) {
                    value = 12;
                } else if (id == 15) {
                    value = 2;
                }
                byte[] newBytes = ("" + value).getBytes();
                openStore.addRecord(newBytes, 0, newBytes.length);
            } else {
                value = Integer.parseInt(new String(openStore.getRecord(1)));
            }
        } catch (Exception e) {
            return value;
        } finally {
            closeStore(openStore);
        }
        return value;
    }

    private static byte[] loadBackgroundBytes() {
        openStore = null;
        try {
            openStore = RecordStoreHelper.openStore("Background", true, 57, 4);
            if (openStore.getNumRecords() == 0) {
                return null;
            }
            return openStore.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(openStore);
        }
    }

    public static void saveBackgroundBytes(byte[] backgroundBytes) {
        openStore = null;
        try {
            openStore = RecordStoreHelper.openStore("Background", true, 57, 4);
            if (openStore.getNumRecords() == 0) {
                openStore.addRecord(backgroundBytes, 0, backgroundBytes.length);
            } else {
                openStore.setRecord(1, backgroundBytes, 0, backgroundBytes.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(openStore);
        }
    }

    public static void saveSetting(int id, int value) {
        openStore = null;
        try {
            switch (id) {
            case 1:
                openStore = RecordStoreHelper.openStore("Save Password", true, 57, 4);
                break;
            case 2:
                openStore = RecordStoreHelper.openStore("Sound", true, 57, 4);
                break;
            case 3:
                openStore = RecordStoreHelper.openStore("Google Talk", true, 57, 4);
                break;
            case 4:
                openStore = RecordStoreHelper.openStore("MSN", true, 57, 4);
                break;
            case 5:
                openStore = RecordStoreHelper.openStore("Yahoo!", true, 57, 4);
                break;
            case 6:
                openStore = RecordStoreHelper.openStore("Show offline contacts", true, 57, 4);
                break;
            case 7:
                openStore = RecordStoreHelper.openStore("AIM", true, 57, 4);
                break;
            case 8:
                openStore = RecordStoreHelper.openStore("Camera Settings", true, 57, 4);
                break;
            case 9:
                openStore = RecordStoreHelper.openStore("Camera Calibration", true, 57, 4);
                break;
            case 10:
                openStore = RecordStoreHelper.openStore("TCP", true, 57, 4);
                break;
            case 11:
                openStore = RecordStoreHelper.openStore("Emoticons", true, 57, 4);
                break;
            case 12:
                openStore = RecordStoreHelper.openStore("Emoticon Size", true, 57, 4);
                break;
            case 13:
                openStore = RecordStoreHelper.openStore("Sign in as Invisible", true, 57, 4);
                break;
            case 14:
                openStore = RecordStoreHelper.openStore("Wallpaper", true, 57, 4);
                break;
            case 15:
                openStore = RecordStoreHelper.openStore("Call-through", true, 57, 4);
                break;
            default:
                break;
            }
            byte[] newBytes = ("" + value).getBytes();
            if (id == 10 && openStore.getNumRecords() == 0) {
                openStore.addRecord(newBytes, 0, newBytes.length);
            } else {
                openStore.setRecord(1, newBytes, 0, newBytes.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(openStore);
        }
    }

    private static void saveCameraSize(int index, int success) {
        openStore = null;
        try {
            switch (index) {
            case 1:
                openStore = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 4);
                break;
            case 2:
                openStore = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 4);
                break;
            case 3:
                openStore = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 4);
                break;
            case 4:
                openStore = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 4);
                break;
            case 5:
                openStore = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 4);
                break;
            case 6:
                openStore = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 4);
                break;
            case 7:
                openStore = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 4);
                break;
            case 8:
                openStore = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 4);
                break;
            default:
                break;
            }
            byte[] newBytes = ("" + success).getBytes();
            if (openStore.getNumRecords() == 0) {
                openStore.addRecord(newBytes, 0, newBytes.length);
            } else {
                openStore.setRecord(1, newBytes, 0, newBytes.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(openStore);
        }
    }

    private static int loadCameraSize(int id) {
        int recordId = 0;
        openStore = null;
        try {
            switch (id) {
            case 1:
                openStore = RecordStoreHelper.openStore("&width=120&height=160", true, 57, 4);
                break;
            case 2:
                openStore = RecordStoreHelper.openStore("&width=240&height=320", true, 57, 4);
                break;
            case 3:
                openStore = RecordStoreHelper.openStore("&width=288&height=352", true, 57, 4);
                break;
            case 4:
                openStore = RecordStoreHelper.openStore("&width=480&height=640", true, 57, 4);
                break;
            case 5:
                openStore = RecordStoreHelper.openStore("&width=160&height=120", true, 57, 4);
                break;
            case 6:
                openStore = RecordStoreHelper.openStore("&width=320&height=240", true, 57, 4);
                break;
            case 7:
                openStore = RecordStoreHelper.openStore("&width=352&height=288", true, 57, 4);
                break;
            case 8:
                openStore = RecordStoreHelper.openStore("&width=640&height=480", true, 57, 4);
                break;
            default:
                break;
            }
            if (openStore.getNumRecords() == 0) {
                String key = "" + 0;
                byte[] newBytes = key.getBytes();
                openStore.addRecord(newBytes, 0, newBytes.length);
            } else {
                recordId = Integer.parseInt(new String(openStore.getRecord(1)));
            }
        } catch (Exception e) {
            return recordId;
        } finally {
            closeStore(openStore);
        }
        return recordId;
    }

    // tries a snapshot at the given size and records whether the camera supports it
    private static boolean captureSnapshot(int index) {
        Player p = null;
        VideoControl c = null;
        try {
            if (deviceModel.indexOf("Nokia5300") != -1 || deviceModel.indexOf("Nokia6233") != -1 || deviceModel.indexOf("Nokia6085") != -1) {
                p = Manager.createPlayer("capture://image");
            } else {
                p = Manager.createPlayer("capture://video");
            }
            p.realize();
            c = (VideoControl) p.getControl("VideoControl");
            c.initDisplayMode(0, null);
            if (cameraSmallDisplay == 1) {
                if (deviceModel.indexOf("EricssonW300c") >= 0) {
                    c.setDisplaySize(116, 108);
                } else {
                    c.setDisplaySize(120, 160);
                }
            }
            p.start();
            String encodingString = null;
            switch (index) {
            case 1:
                encodingString = "&width=120&height=160";
                break;
            case 2:
                encodingString = "&width=240&height=320";
                break;
            case 3:
                encodingString = "&width=288&height=352";
                break;
            case 4:
                encodingString = "&width=480&height=640";
                break;
            case 5:
                encodingString = "&width=160&height=120";
                break;
            case 6:
                encodingString = "&width=320&height=240";
                break;
            case 7:
                encodingString = "&width=352&height=288";
                break;
            case 8:
                encodingString = "&width=640&height=480";
                break;
            default:
                break;
            }
            try {
                if (encodingString != null) {
                    c.getSnapshot("encoding=jpeg" + encodingString);
                    saveCameraSize(index, 1);
                }
            } catch (Exception e) {
                saveCameraSize(index, 0);
            }
        } catch (Exception e) {
            return false;
        } finally {
            if (p != null) {
                try {
                    p.stop();
                } catch (Exception ex) {
                }
                p.close();
            }
        }
        return true;
    }

    public static String getServerSetting(int id) {
        openStore = null;
        try {
            switch (id) {
            case 1:
                openStore = RecordStoreHelper.openStore("Server", true, 57, 4);
                break;
            case 2:
                openStore = RecordStoreHelper.openStore("Port", true, 57, 4);
                break;
            default:
                break;
            }
            if (openStore.getNumRecords() == 0) {
                return null;
            }
            return new String(openStore.getRecord(1));
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(openStore);
        }
    }

    public static void saveServerSetting(int index, String string) {
        openStore = null;
        try {
            switch (index) {
            case 1:
                openStore = RecordStoreHelper.openStore("Server", true, 57, 4);
                break;
            case 2:
                openStore = RecordStoreHelper.openStore("Port", true, 57, 4);
                break;
            default:
                break;
            }
            byte[] newBytes = string.getBytes();
            if (openStore.getNumRecords() == 0) {
                openStore.addRecord(newBytes, 0, newBytes.length);
            } else {
                openStore.setRecord(1, newBytes, 0, newBytes.length);
            }
        } catch (Exception ex) {
        } finally {
            closeStore(openStore);
        }
    }

    public static void closeStore(RecordStore store) {
        try {
            if (store == null) {
                return;
            }
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // moves newRecord to the front of the list and rewrites the whole store
    private static void saveRecords(String recordName, String newRecord, Vector data) {
        openStore = null;
        if (data.size() > 0 && data.contains(newRecord)) {
            data.removeElementAt(data.indexOf(newRecord));
        }
        if (data.size() > 0) {
            data.insertElementAt(newRecord, 0);
        } else {
            data.addElement(newRecord);
        }
        try {
            RecordStoreHelper.deleteStore(recordName, 57, 4);
        } catch (Exception ex) {
        }
        try {
            openStore = RecordStoreHelper.openStore(recordName, true, 57, 4);
            for (int i = 0; i < data.size(); i++) {
                openStore.addRecord(data.elementAt(i).toString().getBytes(), 0, data.elementAt(i).toString().length());
            }
        } catch (Exception e) {
        } finally {
            closeStore(openStore);
        }
    }

    private static Vector loadRecords(String recordName, Vector data) {
        openStore = null;
        recordEnum = null;
        try {
            openStore = RecordStoreHelper.openStore(recordName, false, 57, 4);
            recordEnum = openStore.enumerateRecords(null, null, false);
            data.removeAllElements();
            while (recordEnum.hasNextElement()) {
                if (data.size() == 0) {
                    data.addElement(new String(recordEnum.nextRecord()));
                } else {
                    data.insertElementAt(new String(recordEnum.nextRecord()), 0);
                }
            }
        } catch (Exception e) {
        } finally {
            closeStore(openStore);
            if (recordEnum != null) {
                recordEnum.destroy();
            }
        }
        return data;
    }

    // remembers a visited room name, dropping one entry once five are stored
    public static void addSavedFrame(String url) {
        openStore = null;
        recordEnum = null;
        try {
            openStore = RecordStoreHelper.openStore("frms", true, 57, 4);
            recordEnum = openStore.enumerateRecords(null, null, false);
            for (int i = 1; i <= openStore.getNumRecords(); i++) {
                if (url.compareTo(new String(recordEnum.nextRecord())) == 0) {
                    return;
                }
            }
            recordEnum.reset();
            openStore.addRecord(url.getBytes(), 0, url.getBytes().length);
            if (openStore.getNumRecords() >= 5) {
                int recordId = 0;
                while (recordEnum.hasNextElement()) {
                    recordId = recordEnum.nextRecordId();
                }
                openStore.deleteRecord(recordId);
            }
        } catch (Exception e) {
        } finally {
            closeStore(openStore);
            if (recordEnum != null) {
                recordEnum.destroy();
            }
        }
    }

    private static String getSavedFrames() {
        String frames = "";
        openStore = null;
        recordEnum = null;
        try {
            openStore = RecordStoreHelper.openStore("frms", false, 57, 4);
            recordEnum = openStore.enumerateRecords(null, null, false);
            while (recordEnum.hasNextElement()) {
                frames = frames + ";" + new String(recordEnum.nextRecord());
            }
        } catch (Exception e) {
        } finally {
            closeStore(openStore);
            if (recordEnum != null) {
                recordEnum.destroy();
            }
        }
        return frames;
    }

    public final void showAlert(String message, int type, String title, int returnState, int screen, int dialogType) {
        pendingCommandType = type;
        currentScreen = screen;
        if (dialogType == 20) {
            announcementDialog = new ScrollMenu(this, dialogType, title, returnState);
            announcementDialog.wrapText(message);
        } else {
            errorDialog = new ScrollMenu(this, dialogType, title, returnState);
            errorDialog.wrapText(message);
        }
        screenState = dialogType;
    }

    private synchronized void showWaiting(String title, int returnScreen, String message) {
        screenState = 23;
        infoDialog = new ScrollMenu(this, 23, title, returnScreen);
        infoDialog.wrapText(message);
        display.setCurrent(this);
        infoDialog.start();
    }

    public final synchronized void buildSignInMenu() {
        boolean imEnabled = false;
        if (imType == 85) {
            imEnabled = msnLoggedIn;
        } else if (imType == 86) {
            imEnabled = yahooLoggedIn;
        } else if (imType == 87) {
            imEnabled = gtalkLoggedIn;
        } else if (imType == 88) {
            imEnabled = aimLoggedIn;
        }
        currentMenu = new ScrollMenu(this, 24, getImName(), screenState);
        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", imEnabled ? (byte) 1 : (byte) 2, null, -1);
        screenState = 24;
    }

    private void buildImSelectMenu() {
        currentMenu = new ScrollMenu(this, 27, "IMs", 0);
        currentMenu.addItem(-1, "MSN", (byte) 1, null, 85);
        currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, 86);
        currentMenu.addItem(-1, "Google Talk", (byte) 1, null, 87);
        currentMenu.addItem(-1, "AIM", (byte) 1, null, 88);
        screenState = 27;
    }

    private void buildCameraSettingsMenu() {
        int cameraSize = getSetting(8);
        currentMenu = new ScrollMenu(this, 36, "Camera Settings", 3);
        currentMenu.addItem(-1, "Camera Default", (byte) 1, cameraSize == 0 ? "*" : null, 0);
        currentMenu.addItem(-1, "120x160", loadCameraSize(1) == 0 ? (byte) 2 : (byte) 1, cameraSize == 1 ? "*" : null, 1);
        currentMenu.addItem(-1, "240x320", loadCameraSize(2) == 0 ? (byte) 2 : (byte) 1, cameraSize == 2 ? "*" : null, 2);
        currentMenu.addItem(-1, "288x352", loadCameraSize(3) == 0 ? (byte) 2 : (byte) 1, cameraSize == 3 ? "*" : null, 3);
        currentMenu.addItem(-1, "480x640", loadCameraSize(4) == 0 ? (byte) 2 : (byte) 1, cameraSize == 4 ? "*" : null, 4);
        currentMenu.addItem(-1, "160x120", loadCameraSize(5) == 0 ? (byte) 2 : (byte) 1, cameraSize == 5 ? "*" : null, 5);
        currentMenu.addItem(-1, "320x240", loadCameraSize(6) == 0 ? (byte) 2 : (byte) 1, cameraSize == 6 ? "*" : null, 6);
        currentMenu.addItem(-1, "352x288", loadCameraSize(7) == 0 ? (byte) 2 : (byte) 1, cameraSize == 7 ? "*" : null, 7);
        currentMenu.addItem(-1, "640x480", loadCameraSize(8) == 0 ? (byte) 2 : (byte) 1, cameraSize == 8 ? "*" : null, 8);
        screenState = 36;
    }

    public final synchronized void startLogin(int onlineMode) {
        if (onlineMode == 0 && getSetting(10) == Main.STATE_ONLINE && Main.state == Main.STATE_OFFLINE) {
            showAlert("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentScreen, 20);
            return;
        }
        if (onlineMode <= 1 && !accountActivated) {
            currentScreen = 41;
            showAfterActivation = false;
        } else if (onlineMode <= 2 && (announcement != null || announcementUrl != null)) {
            if (announcementMode == 1) {
                showAlert(announcement, 14, "Announcement", 0, currentScreen, 20);
            } else {
                pendingCommandType = 14;
                openChatPage(announcementUrl, null, 48);
            }
        } else if (onlineMode <= 3) {
            imType = 85;
            connectStep = 0;
            screenState = 0;
            if (getSetting(4) == 1 && !msnLoggedIn) {
                currentScreen = 22;
                currentForm = null;
                imType = 85;
            } else if (getSetting(5) == 1 && !yahooLoggedIn) {
                currentScreen = 22;
                currentForm = null;
                imType = 86;
            } else if (getSetting(3) == 1 && !gtalkLoggedIn) {
                currentScreen = 22;
                currentForm = null;
                imType = 87;
            } else if (getSetting(7) == 1 && !aimLoggedIn) {
                currentScreen = 22;
                currentForm = null;
                imType = 88;
            } else {
                connectStep = 1;
                currentScreen = 10;
                imType = 85;
                connectToIm();
            }
        }
    }

    public final synchronized void connectToIm() {
        if (getSetting(4) == 1 && imType == 85) {
            showWaiting("Connect", 0, "Connecting to MSN");
            network.sendCodedStatus((short) 206, 2, 1, showOfflineContacts);
        } else if (getSetting(5) == 1 && imType <= 86) {
            showWaiting("Connect", 0, "Connecting to Yahoo!");
            network.sendCodedStatus((short) 206, 4, 1, showOfflineContacts);
        } else if (getSetting(3) == 1 && imType <= 87) {
            showWaiting("Connect", 0, "Connecting to Google Talk");
            network.sendCodedStatus((short) 206, 6, 1, showOfflineContacts);
        } else if (getSetting(7) == 1 && imType <= 88) {
            showWaiting("Connect", 0, "Connecting to AIM");
            network.sendCodedStatus((short) 206, 3, 1, showOfflineContacts);
        } else {
            connectStep = 4;
            currentScreen = 10;
            screenState = 0;
        }
    }

    public static final String truncateText(String text, int maxWidth, Graphics g) {
        if (g.getFont().stringWidth(text) <= maxWidth) {
            return text;
        }
        int i = 1;
        while (i < text.length() && g.getFont().stringWidth(text.substring(0, i)) < maxWidth - g.getFont().stringWidth("...")) {
            i++;
        }
        return text.substring(0, i).concat("...");
    }

    public final void scrollContacts(int x, int y) {
        contactList.moveSelection(x, y);
    }

    // phone number boxes on some devices leave a trailing NUL character
    private void trimTrailingNull() {
        if (inputBox.getConstraints() == 3 && inputBox.getString().length() > 0
                && inputBox.getString().charAt(inputBox.getString().length() - 1) == '\u0000') {
            inputBox.setString(inputBox.getString().substring(0, inputBox.getString().length() - 1));
        }
    }

    public final void buildChatRoomsMenu() {
        chatRoomPage = 1;
        currentMenu = new ScrollMenu(this, 7, "Chat Rooms", 0);
        Packet item;
        for (int a = 0; a < chatRooms.size(); a++) {
            item = (Packet) chatRooms.elementAt(a);
            currentMenu.addItem(40, item.getRecordString((short) 1), (byte) 1, "(" + item.getRecordInt((short) 4) + "/" + item.getRecordInt((short) 3) + ")", -1);
        }
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        Header extra;
        if (chatRoomMenuItems.size() > 0) {
            for (int a = 0; a < chatRoomMenuItems.size(); a++) {
                extra = (Header) chatRoomMenuItems.elementAt(a);
                currentMenu.addLinkItem(-1, extra.title, extra.name, (byte) 1, extra.description);
            }
        }
        currentScreen = 10;
        screenState = 7;
    }

    private int buildGroupMenu(String menuTitle, int returnState) {
        groupChoiceMenu = new ScrollMenu(this, 8, menuTitle, returnState);
        Vector groups = contactStore.getContactItems();
        for (int a = 0; a < groups.size(); a++) {
            groupChoiceMenu.addItem(-1, ((FormField) groups.elementAt(a)).title, (byte) 1, null, ((FormField) groups.elementAt(a)).width);
        }
        return groupChoiceMenu.getItemCount();
    }

    private void buildRoomUserMenu() {
        activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
        Vector customMenu = null;
        screenState = 29;
        currentMenu = new ScrollMenu(this, 29, "Menu", 0);
        currentMenu.addItem(-1, "View User's Profile", (byte) 1, null, -1);
        if (activeChatEntry.getStatus() == 3) {
            currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Mute User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
            customMenu = ownerMenuItems;
        } else if (activeChatEntry.getStatus() == 2) {
            currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (activeChatEntry.getCode() == -1) {
                currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (activeChatEntry.getBody() != null) {
                currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            currentMenu.addItem(-1, "Send Photo", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
            switch (activeChatEntry.getType()) {
            case 1:
                customMenu = imType1MenuItems;
                break;
            case 4:
                customMenu = imType4MenuItems;
                break;
            case 5:
                customMenu = imType5MenuItems;
                break;
            case 6:
                customMenu = imType6MenuItems;
                break;
            case 8:
                customMenu = imType8MenuItems;
                break;
            default:
                break;
            }
        }
        if (customMenu != null) {
            Header extra;
            for (int a = 0; a < customMenu.size(); a++) {
                extra = (Header) customMenu.elementAt(a);
                currentMenu.addLinkItem(-1, extra.title, extra.name, (byte) 1, extra.description);
            }
        }
        activeChatEntry = null;
        display.setCurrent(this);
    }

    private void returnToHome() {
        switch (ContactStore.itemAt(ContactStore.getSelectedIndex()).kind) {
        case 0:
            screenState = 2;
            return;
        case 1:
            screenState = 1;
            return;
        case 3:
            screenState = 10;
            return;
        case 4:
            screenState = 39;
            break;
        default:
            break;
        }
    }

    public final synchronized void sendSearchText(String searchText) {
        if (searchPanel.selectedText == null) {
            searchPanel.selectedText = searchText;
            network.sendCommand((short) 913, searchText);
        }
    }

    private boolean hasInputText() {
        if (inputBox.getString() != null && inputBox.getString().length() > 0) {
            return true;
        }
        return false;
    }

    public final void commandAction(Command command, Displayable d) {
        if (RecordStoreHelper.handleCommand(this, command, d)) {
            return;
        }
        if (command == blankCommand) {
            return;
        }
        if (command == insertEmoticonCommand) {
            currentScreen = 7;
            display.setCurrent(this);
            repaint();
            return;
        }
        if (command == insertUsernameCommand) {
            currentScreen = 6;
            activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
            if (activeChatEntry.getStatus() == 3 || activeChatEntry.getStatus() == 2) {
                pendingCommandType = 44;
                showWaiting("View User's Profile", 0, "List room users");
                if (activeChatEntry.getStatus() == 3) {
                    network.sendCommand((short) 707, activeChatEntry.getText());
                } else {
                    network.sendCommand((short) 754, activeChatEntry.getText());
                }
            }
            activeChatEntry = null;
            return;
        }
        if (command == insertCommand) {
            messageDraft = inputBox.getString();
            if (searchPanel.getSelectedCode().trim().length() == 0) {
                return;
            }
            if (hasInputText()) {
                messageDraft = messageDraft.concat(searchPanel.getSelectedCode() + " ");
            } else {
                messageDraft = searchPanel.getSelectedCode() + " ";
            }
            inputBox.setString(messageDraft);
            display.setCurrent(inputBox);
            return;
        }
        if (command == okCommand) {
            loadStage = 0;
            chatView = new HtmlPageView(this, network);
            currentScreen = 48;
            screenState = 0;
            network.sendCommand((short) 998, peekPendingResponse().getRecordString((short) 5));
            removePendingFile();
            chatView.start();
            repaint();
            return;
        }
        if (command == noCommand) {
            setScreenState(0);
            removePendingFile();
            repaint();
            return;
        }
        if (command == captureCommand) {
            cameraCapture.state = 1;
            display.setCurrent(this);
            cameraCapture.start();
            repaint();
            return;
        }
        if (command == closeCommand) {
            switch (currentScreen) {
            case 1:
                currentScreen = 10;
                setScreenState(3);
                break;
            case 7:
                currentScreen = 6;
                display.setCurrent(inputBox);
                break;
            case 12:
                currentScreen = 11;
                break;
            case 18:
                currentScreen = currentForm.type;
                break;
            case 35:
                currentScreen = 34;
                break;
            case 36:
                currentScreen = 30;
                break;
            case 44:
            case 46:
            case 48:
                network.signalResponse();
                chatView.stop();
                if (pendingCommandType == 14) {
                    pendingCommandType = 0;
                    startLogin(3);
                } else if (contactList.getSelectedIndex() == -1) {
                    currentScreen = 10;
                } else {
                    currentScreen = 6;
                }
                chatView = null;
                break;
            case 45:
                if (chatView != null) {
                    currentScreen = 48;
                } else if (contactList.getSelectedIndex() == -1) {
                    currentScreen = 10;
                } else {
                    currentScreen = 6;
                }
                display.setCurrent(this);
                cameraCapture.release();
                cameraCapture = null;
                break;
            case 47:
                if (chatView != null) {
                    currentScreen = 48;
                } else if (contactList.getSelectedIndex() == -1) {
                    currentScreen = 10;
                } else {
                    currentScreen = 6;
                }
                fileBrowser = null;
                break;
            default:
                break;
            }
            repaint();
            return;
        }
        if (command == menuCommand) {
            FormField item;
            if (currentScreen == 6) {
                buildRoomUserMenu();
            } else if (currentScreen == 10) {
                item = ContactStore.itemAt(ContactStore.getSelectedIndex());
                if (item.kind == 3) {
                    setScreenState(10);
                    homeMenu.reset();
                } else if (item.kind == 4) {
                    setScreenState(39);
                    mailMenu.reset();
                } else if (item.kind == 0) {
                    if (item.depth == 0) {
                        groupMenu.replaceItem(0, -1, "Expand", (byte) 2, null, -1, null);
                    } else {
                        groupMenu.replaceItem(0, -1, item.align ? "Expand" : "Collapse", (byte) 1, null, -1, null);
                    }
                    setScreenState(2);
                    groupMenu.reset();
                } else if (item.kind == 1) {
                    if (item.type != 99) {
                        mainMenu.replaceItem(0, -1, "Chat", (byte) 1, null, -1, null);
                    } else if (mailUrl == null || item.caption == null) {
                        mainMenu.replaceItem(0, -1, "Chat", (byte) 2, null, -1, null);
                    } else {
                        mainMenu.replaceItem(0, -1, "Send Mail", (byte) 1, null, -1, null);
                    }
                    setScreenState(1);
                    mainMenu.reset();
                }
            } else if (currentScreen == 48 || currentScreen == 44 || currentScreen == 46) {
                currentMenu = new ScrollMenu(this, 38, "Menu", getScreenState());
                if (canContinue) {
                    currentMenu.addItem(-1, "Continue", (byte) 0, null, -1);
                }
                currentMenu.addItem(-1, "Close Window", (byte) 0, null, -1);
                setScreenState(38);
            }
            repaint();
            return;
        }
        if (command == unblockCommand) {
            showWaiting("Blocked Users", getScreenState(), "Unblocking " + currentMenu.getText(currentMenu.getSelected()));
            network.sendRemoveEntry(currentMenu.getText(currentMenu.getSelected()), false);
            return;
        }
        if (command == backCommand) {
            if (screenState > 0) {
                switch (screenState) {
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
                    returnToHome();
                    break;
                case 7:
                    if (currentMenu.getIconIndex(currentMenu.getItemCount() - 1) <= 3
                            && currentMenu.getIconIndex(currentMenu.getItemCount() - 1) != -1) {
                        setScreenState(10);
                        break;
                    }
                    buildChatRoomsMenu();
                    break;
                case 8:
                    setScreenState(groupChoiceMenu.getTag() == -1 ? 0 : groupChoiceMenu.getTag());
                    break;
                case 21:
                    if (errorDialog.getTag() == -1) {
                        currentScreen = 15;
                        contactList.clear();
                        setScreenState(0);
                        break;
                    }
                    setScreenState(errorDialog.getTag());
                    if (errorDialog.getTag() == 7) {
                        buildChatRoomsMenu();
                    } else if (errorDialog.getTag() == 29) {
                        buildRoomUserMenu();
                    }
                    // continue signing in to the next configured IM
                    if (connectStep == 1) {
                        if (imType == 85) {
                            imType = 86;
                            saveSetting(4, 0);
                            connectToIm();
                            break;
                        }
                        if (imType == 86) {
                            imType = 87;
                            saveSetting(5, 0);
                            connectToIm();
                            break;
                        }
                        if (imType == 87) {
                            imType = 88;
                            saveSetting(3, 0);
                            connectToIm();
                            break;
                        }
                        saveSetting(7, 0);
                        currentScreen = 10;
                        setScreenState(0);
                    }
                    break;
                case 22:
                    if (confirmDialog.getTag() == 24) {
                        buildSignInMenu();
                        break;
                    }
                    setScreenState(confirmDialog.getTag());
                    break;
                case 23:
                    setScreenState(infoDialog.getTag());
                    network.signalResponse();
                    infoDialog.stop();
                    break;
                case 24:
                    connectStep = 2;
                    buildImSelectMenu();
                    break;
                case 28:
                    if (chatView != null) {
                        currentScreen = 48;
                        setScreenState(0);
                        break;
                    }
                    setScreenState(29);
                    buildRoomUserMenu();
                    break;
                case 30:
                case 31:
                case 32:
                case 33:
                case 35:
                case 42:
                    if (pendingCommandType != 44) {
                        buildRoomUserMenu();
                        break;
                    }
                    screenState = 0;
                    pendingCommandType = 7;
                    display.setCurrent(inputBox);
                    break;
                case 34:
                    setScreenState(3);
                    break;
                case 40:
                    cameraStep = 9;
                    capturingPhoto = false;
                    setScreenState(3);
                    break;
                default:
                    setScreenState(getActiveMenu().getTag());
                    break;
                }
            } else if (display.getCurrent() == inputBox) {
                switch (pendingCommandType) {
                case 0:
                case 1:
                    returnToHome();
                    break;
                case 2:
                    showInputBox("SMS Message:", lastMessageText != null ? lastMessageText : "", 160, 0, 1);
                    return;
                case 4:
                    currentScreen = 3;
                    break;
                case 5:
                    showInputBox("Mobile Number", "", 320, 3, 4);
                    return;
                case 6:
                    currentScreen = 17;
                    break;
                case 10:
                    setScreenState(2);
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
                display.setCurrent(this);
            } else if (screenState != -1 && currentScreen != 14 && currentScreen != 42 && currentScreen != 30) {
                switch (currentScreen) {
                case 3:
                case 17:
                case 23:
                    returnToHome();
                    currentScreen = 10;
                    break;
                case 4:
                    if (contactList.getSelectedIndex() == -1) {
                        currentScreen = 3;
                        break;
                    }
                    currentScreen = 6;
                    break;
                case 9:
                    if (contactList.getSelectedIndex() != -1) {
                        buildRoomUserMenu();
                        break;
                    }
                    returnToHome();
                    currentScreen = 10;
                    break;
                case 11:
                case 34:
                    buildChatRoomsMenu();
                    break;
                case 13:
                    currentScreen = 42;
                    break;
                case 22:
                    if (connectStep == 0) {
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
                        startLogin(3);
                        break;
                    }
                    if (connectStep == 2) {
                        connectStep = 4;
                        currentScreen = 10;
                        buildSignInMenu();
                    }
                    break;
                case 40:
                    currentScreen = 41;
                    break;
                case 44:
                case 48:
                    sendCancelled = false;
                    break;
                case 47:
                    fileBrowser.mode = 0;
                    fileBrowser.imageData = null;
                    fileBrowser.statusText = "orlen.example";
                    break;
                default:
                    break;
                }
            } else {
                currentScreen = 15;
                setScreenState(0);
            }
            repaint();
            return;
        }
        if (command == selectCommand) {
            ScrollMenu menu;
            if ((menu = getActiveMenu()) == null || sendCancelled) {
                chatView.activateSelection();
                sendCancelled = false;
                repaint();
                return;
            }
            if (!menu.isDisabled(menu.getSelected())) {
                String label = menu.getText(menu.getSelected());
                switch (screenState) {
                case 1:
                case 2:
                case 3:
                case 10:
                case 39: {
                    String link;
                    if ((link = menu.getLink(menu.getSelected())) != null) {
                        if (screenState == 1) {
                            selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                            openChatPage(link + "cid=" + selectedContact.contactId + "&pres=" + selectedContact.type, null, 48);
                            return;
                        }
                        if (screenState == 2) {
                            selectedGroup = ContactStore.itemAt(ContactStore.getSelectedIndex());
                            openChatPage(link + "gid=" + selectedGroup.width, null, 48);
                            return;
                        }
                        openChatPage(link, null, 48);
                        return;
                    }
                    break;
                }
                case 7:
                    if (currentMenu.getLink(currentMenu.getSelected()) != null) {
                        String frames = getSavedFrames();
                        String query = "";
                        int start = 0;
                        int index = 1;
                        while (frames != null && start < frames.length()) {
                            int end = frames.indexOf(";", start);
                            if (end == -1) {
                                end = frames.length();
                            }
                            if (query.length() == 0) {
                                query = query + "f" + index + "=" + frames.substring(start, end);
                            } else {
                                query = query + "&f" + index + "=" + frames.substring(start, end);
                            }
                            start = end + 1;
                            index++;
                        }
                        openChatPage(currentMenu.getLink(currentMenu.getSelected()) + query, null, 48);
                        return;
                    }
                    if (currentMenu.getIconIndex(currentMenu.getSelected()) != -1) {
                        if (currentMenu.getIconIndex(currentMenu.getSelected()) == 1) {
                            currentRoomName = null;
                            showWaiting("Chat Rooms", 0, "Orlen...");
                            network.requestChatRooms(null, -1, null);
                        } else if (currentMenu.getIconIndex(currentMenu.getSelected()) == 2) {
                            currentScreen = 34;
                            setScreenState(0);
                        } else if (currentMenu.getIconIndex(currentMenu.getSelected()) == 3) {
                            currentRoomName = null;
                            currentScreen = 11;
                            setScreenState(0);
                        } else if (currentMenu.getIconIndex(currentMenu.getSelected()) == 4) {
                            showWaiting("Chat Rooms", 0, "Orlen...");
                            network.requestChatRooms(currentRoomName != null ? currentRoomName : null, ++chatRoomPage, null);
                        } else if (currentMenu.getIconIndex(currentMenu.getSelected()) == 5) {
                            showWaiting("Chat Rooms", 0, "Orlen...");
                            network.requestChatRooms(currentRoomName != null ? currentRoomName : null, --chatRoomPage, null);
                        }
                        repaint();
                        return;
                    }
                    addSavedFrame(currentMenu.getText(currentMenu.getSelected()));
                    showWaiting("Chat Rooms", 7, "LG MASUK RUM....");
                    network.sendCommand((short) 703, currentMenu.getText(currentMenu.getSelected()));
                    return;
                case 9:
                    showWaiting("Presence", 0, "Changing Presence");
                    network.setPresence(currentMenu.getIconIndex(currentMenu.getSelected()));
                    return;
                case 25:
                    contactList.openChat(selectedContact, currentMenu.getIconIndex(currentMenu.getSelected()), 1);
                    repaint();
                    return;
                case 27:
                    imType = currentMenu.getIconIndex(currentMenu.getSelected());
                    buildSignInMenu();
                    repaint();
                    return;
                case 28:
                    if (currentMenu.getText(currentMenu.getSelected()).equals("From Camera")) {
                        try {
                            currentScreen = 45;
                            screenState = 0;
                            cameraForm.deleteAll();
                            cameraCapture = new CameraCapture(this);
                            display.setCurrent(cameraForm);
                            return;
                        } catch (Exception ex) {
                            display.setCurrent(this);
                            if (pendingCommandType == 26) {
                                currentScreen = 48;
                            } else {
                                currentScreen = 6;
                            }
                            showAlert("Ooops. Unfortunately we detected that your mobile phone does not support taking pictures from the application. "
                                    + ex.getMessage(), pendingCommandType, "Error", 0, 6, 21);
                            repaint();
                            return;
                        }
                    }
                    if (currentMenu.getText(currentMenu.getSelected()).equals("From Storage")) {
                        currentScreen = 47;
                        screenState = 0;
                        fileBrowser = new FilePicker(this);
                        fileBrowser.startIndex = 0;
                        fileBrowser.start();
                        repaint();
                        return;
                    }
                    if (currentMenu.getText(currentMenu.getSelected()).equals("From Scrapbook")) {
                        if (photoUrl == null) {
                            showWaiting("Send Photo", getScreenState(), "Orlen...");
                            network.requestUrl((byte) 6, null);
                            return;
                        }
                        openChatPage(photoUrl, null, 48);
                        repaint();
                    }
                    return;
                case 29: {
                    String itemText = currentMenu.getText(currentMenu.getSelected());
                    if (currentMenu.getLink(currentMenu.getSelected()) != null) {
                        String query;
                        activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
                        if (activeChatEntry.getStatus() == 3) {
                            query = "roomName=" + activeChatEntry.getText();
                        } else if (activeChatEntry.getStatus() == 2) {
                            query = "gcid=" + activeChatEntry.getText();
                        } else {
                            query = "imType=" + activeChatEntry.getType() + "&cid=" + activeChatEntry.getCode();
                        }
                        openChatPage(currentMenu.getLink(currentMenu.getSelected()) + query, null, 48);
                        return;
                    }
                    if (itemText.equals("View User's Profile")) {
                        activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
                        if (activeChatEntry.getStatus() == 3) {
                            pendingCommandType = 40;
                            showWaiting("View User's Profile", getScreenState(), "List room users");
                            network.sendCommand((short) 707, activeChatEntry.getText());
                        } else if (activeChatEntry.getStatus() == 2) {
                            pendingCommandType = 40;
                            showWaiting("Group Chat", 0, "Orlen...");
                            network.sendCommand((short) 754, activeChatEntry.getText());
                        } else if (activeChatEntry.getBody() != null) {
                            showWaiting("View Profile", getScreenState(), "Orlen...");
                            network.requestUrl((byte) 2, activeChatEntry.getBody());
                        }
                        activeChatEntry = null;
                    } else if (itemText.equals("Invite User")) {
                        currentMenu = new ScrollMenu(this, 32, "Invite User", 0);
                        synchronized (contactStore) {
                            int count = ContactStore.size();
                            for (int i = 0; i < count; i++) {
                                if (ContactStore.itemAt(i).kind == 1 && ContactStore.itemAt(i).caption != null && ContactStore.itemAt(i).mig33Presence != 99
                                        && !ContactStore.itemAt(i).caption.equals(PacketDispatcher.loginInfo[0])) {
                                    currentMenu.addItem(-1, ContactStore.itemAt(i).caption, (byte) 1, null, -1);
                                }
                            }
                        }
                        if (currentMenu.getItemCount() == 0) {
                            showAlert("None of your contacts are online.", pendingCommandType, "Warning", 29, currentScreen, 21);
                        } else {
                            setScreenState(32);
                        }
                    } else if (itemText.equals("Private Chat")) {
                        pendingCommandType = 41;
                        showWaiting("Private Chat", 29, "Orlen...");
                        network.sendCommand((short) 707, contactList.getItem(contactList.getSelectedIndex()).getText());
                    } else if (itemText.equals("Kick User")) {
                        pendingCommandType = 39;
                        showWaiting("Kick User", 29, "Orlen...");
                        network.sendCommand((short) 707, contactList.getItem(contactList.getSelectedIndex()).getText());
                    } else if (itemText.equals("Mute User")) {
                        pendingCommandType = 105;
                        showWaiting("Mute User", 29, "Orlen...");
                        network.sendCommand((short) 707, contactList.getItem(contactList.getSelectedIndex()).getText());
                    } else if (itemText.equals("Leave Room")) {
                        showWaiting("Leave Room", 0, "orlen.example");
                        network.sendCommand((short) 704, contactList.getItem(contactList.getSelectedIndex()).getText());
                    } else if (itemText.equals("Add to Contact List")) {
                        if (contactList.getItem(contactList.getSelectedIndex()).getBody() != null) {
                            currentForm = new FormView("Add mig33 contact", 4, contactList.getItem(contactList.getSelectedIndex()).getBody());
                            currentScreen = 4;
                            setScreenState(0);
                        } else {
                            pendingCommandType = 42;
                            showWaiting("Group Chat", 0, "Orlen...");
                            network.sendCommand((short) 754, contactList.getItem(contactList.getSelectedIndex()).getText());
                        }
                    } else if (itemText.equals("Block User")) {
                        pendingCommandType = 35;
                        confirmDialog = new ScrollMenu(this, 22, "Block User", getScreenState());
                        confirmDialog.wrapText("Are you sure you would like to block "
                                + contactList.getItem(contactList.getSelectedIndex()).getBody() + " ?");
                        setScreenState(22);
                    } else if (itemText.equals("Close Chat")) {
                        if (contactList.getItem(contactList.getSelectedIndex()).getStatus() == 2) {
                            showWaiting("Leave Room", 0, "Leaving group chat...");
                            network.sendCommand((short) 753, contactList.getItem(contactList.getSelectedIndex()).getText());
                        } else {
                            contactList.closeCurrent();
                            setScreenState(0);
                        }
                    } else if (itemText.equals("Send Photo")) {
                        currentMenu = new ScrollMenu(this, 28, "Send Photo", getScreenState());
                        pendingCommandType = -1;
                        currentMenu.addItem(-1, "From Camera", Util.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
                        currentMenu.addItem(-1, "From Storage", Util.supportsFileAccess() ? (byte) 1 : (byte) 2, null, -1);
                        currentMenu.addItem(-1, "From Scrapbook", (byte) 1, null, -1);
                        setScreenState(28);
                    }
                    repaint();
                    return;
                }
                case 30:
                    showWaiting("Kick User", 0, "Request Kick...");
                    network.sendRoomAction((short) 706, currentMenu.getText(currentMenu.getSelected()), contactList.getItem(contactList.getSelectedIndex()).getText());
                    return;
                case 31:
                    if (currentMenu.getSelected() == 0) {
                        showInputBox("Enter Username", "", 320, 0, 38);
                        return;
                    }
                    newContact = new FormField(currentMenu.getText(currentMenu.getSelected()), 1, 1, 0);
                    newContact.setAttribute(57, currentMenu.getText(currentMenu.getSelected()));
                    contactList.openChat(newContact, 1, 1);
                    setScreenState(0);
                    repaint();
                    return;
                case 32:
                    showWaiting("Invite User", getScreenState(), "Inviting user...");
                    network.inviteUser(contactList.getItem(contactList.getSelectedIndex()).getText() != null ? null
                            : contactList.getItem(contactList.getSelectedIndex()).getBody(), currentMenu.getText(currentMenu.getSelected()),
                            contactList.getItem(contactList.getSelectedIndex()).getText());
                    return;
                case 33:
                    if (pendingCommandType == 44) {
                        lastMessageText = inputBox.getString().trim();
                        inputBox.setString(lastMessageText + " " + currentMenu.getText(currentMenu.getSelected()));
                        screenState = 0;
                        pendingCommandType = 7;
                        display.setCurrent(inputBox);
                        return;
                    }
                    showWaiting("View Profile", getScreenState(), "Orlen...");
                    network.requestUrl((byte) 2, currentMenu.getText(currentMenu.getSelected()));
                    return;
                case 35:
                    if (pendingCommandType == 42) {
                        currentForm = new FormView("Add mig33 contact", 4, currentMenu.getText(currentMenu.getSelected()));
                        currentScreen = 4;
                        setScreenState(0);
                    }
                    repaint();
                    return;
                case 36:
                    saveSetting(8, currentMenu.getSelected());
                    setScreenState(currentMenu.getTag());
                    repaint();
                    return;
                case 38:
                    if (!currentMenu.getText(currentMenu.getSelected()).equals("Close Chat")
                            && !currentMenu.getText(currentMenu.getSelected()).equals("Close Window")) {
                        if (currentMenu.getText(currentMenu.getSelected()).equals("Continue")) {
                            setScreenState(0);
                            commandAction(continueCommand, this);
                        }
                    } else {
                        if (contactList.getSelectedIndex() == -1) {
                            currentScreen = 10;
                        } else {
                            currentScreen = 6;
                        }
                        HtmlPageView.reset();
                        setScreenState(0);
                        chatView = null;
                    }
                    repaint();
                    return;
                case 41:
                    currentForm.setValue(currentForm.getSelectedIndex(), currentMenu.getText(currentMenu.getSelected()));
                    setScreenState(0);
                    repaint();
                    break;
                case 42:
                    if (getActiveMenu().getStatusText(getActiveMenu().getSelected()) != null) {
                        showWaiting("Mute User", 0, "Request Un-Mute...");
                        network.sendRoomAction((short) 710, currentMenu.getText(currentMenu.getSelected()), contactList.getItem(contactList.getSelectedIndex()).getText());
                        return;
                    }
                    showWaiting("Mute User", 0, "Request Mute...");
                    network.sendRoomAction((short) 709, currentMenu.getText(currentMenu.getSelected()), contactList.getItem(contactList.getSelectedIndex()).getText());
                    return;
                default:
                    break;
                }
                if (label.compareTo("Chat") == 0) {
                    int chatType = 1;
                    selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    currentMenu = new ScrollMenu(this, 25, "Chat", getScreenState());
                    if (selectedContact.caption != null && selectedContact.mig33Presence != 99) {
                        currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, 1);
                    }
                    if (msnEnabled && selectedContact.msnUsername != null && selectedContact.msnPresence != 99) {
                        currentMenu.addItem(-1, "MSN chat", (byte) 1, null, 4);
                        chatType = 4;
                    }
                    if (yahooEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
                        currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, 6);
                        chatType = 6;
                    }
                    if (gtalkEnabled && selectedContact.gtalkUsername != null && selectedContact.gtalkPresence != 99) {
                        currentMenu.addItem(-1, "Gtalk chat", (byte) 1, null, 8);
                        chatType = 8;
                    }
                    if (aimEnabled && selectedContact.aimUsername != null && selectedContact.aimPresence != 99) {
                        currentMenu.addItem(-1, "AIM chat", (byte) 1, null, 5);
                        chatType = 5;
                    }
                    if (currentMenu.getItemCount() > 1) {
                        setScreenState(25);
                    } else {
                        contactList.openChat(selectedContact, chatType, 1);
                    }
                    repaint();
                    return;
                }
                if (label.compareTo("Send Mail") == 0) {
                    selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    showInputBox("Write Message:", null, 320, 0, 8);
                    screenState = 0;
                    return;
                }
                if (label.compareTo("View Profile") == 0) {
                    String username;
                    if ((username = ContactStore.itemAt(ContactStore.getSelectedIndex()).caption) != null) {
                        showWaiting("View Profile", getScreenState(), "Orlen...");
                        network.requestUrl((byte) 2, username);
                        return;
                    }
                    return;
                }
                if (label.compareTo("View Details") == 0) {
                    selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    currentForm = new FormView("Contact Details", 9, null);
                    for (int i = 0; i < currentForm.getItemCount(); i++) {
                        if (currentForm.getItemType(i) == 0) {
                            if (currentForm.getLabel(i).compareTo("Display Name") == 0) {
                                currentForm.setValue(i, selectedContact.displayName);
                            } else if (currentForm.getLabel(i).compareTo("mig33 Username") == 0 && selectedContact.caption != null) {
                                currentForm.setValue(i, selectedContact.caption);
                            } else if (currentForm.getLabel(i).compareTo("Mobile Number") == 0) {
                                currentForm.setValue(i, selectedContact.mobileNumber);
                            } else if (currentForm.getLabel(i).compareTo("MSN Username") == 0) {
                                currentForm.setValue(i, selectedContact.msnUsername);
                            } else if (currentForm.getLabel(i).compareTo("Yahoo! ID") == 0) {
                                currentForm.setValue(i, selectedContact.yahooId);
                            } else if (currentForm.getLabel(i).compareTo("AIM Username") == 0) {
                                currentForm.setValue(i, selectedContact.aimUsername);
                            } else if (currentForm.getLabel(i).compareTo("Gtalk Username") == 0) {
                                currentForm.setValue(i, selectedContact.gtalkUsername);
                            }
                        }
                    }
                    currentScreen = 9;
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("Sign In") == 0) {
                    showWaiting("Connect", getScreenState(), "Connecting to " + getImName());
                    network.sendCodedStatus((short) 206, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6, 1, showOfflineContacts);
                    return;
                }
                if (label.compareTo("Sign Out") == 0) {
                    showWaiting("Disconnect", getScreenState(), "Disconnecting from " + getImName());
                    network.sendCodedStatus((short) 302, imType == 85 ? 2 : imType == 86 ? 4 : imType == 88 ? 3 : 6, -1, false);
                    return;
                }
                if (label.compareTo("Add/Edit IM") == 0) {
                    connectStep = 2;
                    if (accountSettings == null) {
                        showWaiting("IM Details", getScreenState(), "Orlen...");
                        network.sendRequest((short) 905);
                        return;
                    }
                    if (imType == 85) {
                        currentForm = new FormView("MSN Setup", 22, "MSN");
                        currentForm.setCredentials(accountSettings.getRecordString((short) 15) != null ? accountSettings.getRecordString((short) 15) : "",
                                accountSettings.getRecordString((short) 16) != null ? accountSettings.getRecordString((short) 16) : "");
                    } else if (imType == 86) {
                        currentForm = new FormView("Yahoo! Setup", 22, "Yahoo!");
                        currentForm.setCredentials(accountSettings.getRecordString((short) 18) != null ? accountSettings.getRecordString((short) 18) : "",
                                accountSettings.getRecordString((short) 19) != null ? accountSettings.getRecordString((short) 19) : "");
                    } else if (imType == 87) {
                        currentForm = new FormView("Gtalk Setup", 22, "Google Talk");
                        currentForm.setCredentials(accountSettings.getRecordString((short) 24) != null ? accountSettings.getRecordString((short) 24) : "",
                                accountSettings.getRecordString((short) 25) != null ? accountSettings.getRecordString((short) 25) : "");
                    } else if (imType == 88) {
                        currentForm = new FormView("AIM Setup", 22, "AIM");
                        currentForm.setCredentials(accountSettings.getRecordString((short) 21) != null ? accountSettings.getRecordString((short) 21) : "",
                                accountSettings.getRecordString((short) 22) != null ? accountSettings.getRecordString((short) 22) : "");
                    }
                    currentScreen = 22;
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("Open Chat Rooms") == 0) {
                    currentRoomName = null;
                    chatRooms.removeAllElements();
                    showWaiting("Chat Rooms", 0, "Orlen...");
                    network.requestChatRooms(null, -1, getSavedFrames());
                    return;
                }
                if (label.compareTo("Open Mail") == 0) {
                    openChatPage(mailUrl, null, 48);
                    repaint();
                    return;
                }
                if (label.compareTo("Expand") == 0) {
                    synchronized (contactStore) {
                        contactStore.setGroupCollapsed(false, ContactStore.getSelectedIndex());
                    }
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("Collapse") == 0) {
                    contactStore.setGroupCollapsed(true, ContactStore.getSelectedIndex());
                    ContactStore.setDirty(true);
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("Delete Contact") == 0) {
                    pendingCommandType = 21;
                    selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    confirmDialog = new ScrollMenu(this, 22, "Delete Contact", getScreenState());
                    confirmDialog.wrapText("You are about to delete \"" + selectedContact.displayName
                            + "\" from your contact list."
                            + (selectedContact.msnUsername == null && selectedContact.yahooId == null && selectedContact.aimUsername == null && selectedContact.gtalkUsername == null ? ""
                            : "This will also delete this contact from your desktop IM."));
                    setScreenState(22);
                    repaint();
                    return;
                }
                if (label.compareTo("Delete Group") == 0) {
                    selectedGroup = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    if (selectedGroup.depth == 0) {
                        if (contactStore.getContactItems().size() > 1) {
                            pendingCommandType = 22;
                            confirmDialog = new ScrollMenu(this, 22, "Delete Group", getScreenState());
                            confirmDialog.wrapText("You are about to delete the group \"" + selectedGroup.title
                                    + "\" from your contact list.");
                            setScreenState(22);
                        } else {
                            showAlert("You must have at least one group.", pendingCommandType, "Warning", 2, currentScreen, 21);
                        }
                    } else {
                        showAlert("Group must be empty and must not contain hidden contacts.", pendingCommandType, "Warning", 2, currentScreen, 21);
                    }
                    repaint();
                    return;
                }
                if (label.compareTo("Exit") == 0) {
                    showWaiting("Logout", 0, "Logging Out...");
                    network.sendRequest((short) 300);
                    return;
                }
                if (label.compareTo("About mig33") == 0) {
                    currentScreen = 1;
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("Make Call") == 0) {
                    if (accountActivated) {
                        currentScreen = 17;
                        setScreenState(0);
                        currentForm = new FormView("Make Call", 17, null);
                        FormField contact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                        boolean numberFilled = true;
                        for (int i = 0; i < currentForm.getItemCount(); i++) {
                            if (currentForm.getItemType(i) == 0 || currentForm.getItemType(i) == 3) {
                                if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Destination Number")) {
                                    if (contact.kind == 1 && contact.mobileNumber != null) {
                                        currentForm.setValue(i, contact.mobileNumber);
                                    } else {
                                        currentForm.setSelectedIndex(i);
                                        numberFilled = false;
                                    }
                                } else if (currentForm.getLabel(i) != null && currentForm.getLabel(i).equals("Origin Number")) {
                                    currentForm.setValue(i, callOriginNumber);
                                    if (numberFilled) {
                                        // jump to the first button after the number fields
                                        for (; currentForm.getItemType(i) != 5; i++) {
                                        }
                                        currentForm.setSelectedIndex(i);
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        showAfterActivation = true;
                        confirmDialog = new ScrollMenu(this, 22, "Info", getScreenState());
                        confirmDialog.wrapText("You need to activate your account first.");
                        setScreenState(22);
                        pendingCommandType = 23;
                    }
                    repaint();
                    return;
                }
                if (label.compareTo("Add Contact") == 0) {
                    currentScreen = 3;
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("Invite Friend") == 0) {
                    currentScreen = 23;
                    setScreenState(0);
                    repaint();
                    return;
                }
                if (label.compareTo("My Scrapbook") == 0) {
                    if (scrapbookUrl == null) {
                        showWaiting("My Scrapbook", getScreenState(), "Orlen...");
                        network.requestUrl((byte) 1, null);
                        return;
                    }
                    openChatPage(scrapbookUrl, null, 48);
                    repaint();
                    return;
                }
                if (label.compareTo("mig33 Community") == 0) {
                    if (communityUrl == null) {
                        showWaiting("mig33 Community", getScreenState(), "Orlen...");
                        network.requestUrl((byte) 5, null);
                        return;
                    }
                    openChatPage(communityUrl, null, 48);
                    repaint();
                    return;
                }
                if (label.compareTo("Add Group") == 0 || label.compareTo("Rename Group") == 0) {
                    if (label.compareTo("Add Group") == 0) {
                        pendingCommandType = 0;
                    } else if (label.compareTo("Rename Group") == 0) {
                        pendingCommandType = 10;
                        selectedGroup = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    }
                    setScreenState(0);
                    showInputBox(label.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, 0, pendingCommandType);
                    return;
                }
                if (label.compareTo("Send SMS") == 0) {
                    if (accountActivated) {
                        pendingCommandType = 1;
                        selectedContact = null;
                        selectedGroup = null;
                        if (ContactStore.itemAt(ContactStore.getSelectedIndex()).kind == 1) {
                            selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                        }
                        setScreenState(0);
                        showInputBox("SMS Message:", "", 160, 0, 1);
                        return;
                    }
                    showAfterActivation = true;
                    pendingCommandType = 23;
                    confirmDialog = new ScrollMenu(this, 22, "Info", getScreenState());
                    confirmDialog.wrapText("You need to activate your account first.");
                    setScreenState(22);
                    repaint();
                    return;
                }
                if (label.compareTo("Settings") == 0) {
                    setScreenState(3);
                    settingsMenu.reset();
                    settingsMenu.replaceItem(3, -1, "Current Conn.", (byte) 2, Main.state == Main.STATE_OFFLINE ? "HTTP" : "TCP", -1, null);
                    repaint();
                    return;
                }
                if (label.compareTo("Move to Group") == 0) {
                    selectedContact = ContactStore.itemAt(ContactStore.getSelectedIndex());
                    buildGroupMenu("Add to Group", getScreenState());
                    setScreenState(8);
                    repaint();
                    return;
                }
                if (label.compareTo("Set Presence") == 0) {
                    currentMenu = new ScrollMenu(this, 9, "Presence", 0);
                    currentMenu.addItem(8, "Online", (byte) 1, null, 1);
                    currentMenu.addItem(9, "Away", (byte) 1, null, 4);
                    currentMenu.addItem(10, "Busy", (byte) 1, null, 3);
                    currentMenu.addItem(11, "Appear Offline", (byte) 1, null, 99);
                    setScreenState(9);
                    repaint();
                    return;
                }
                if (label.compareTo("Other IM") == 0) {
                    buildImSelectMenu();
                    repaint();
                    return;
                }
                if (label.compareTo("Save Password") == 0) {
                    saveSetting(1, getSetting(1) == 1 ? 0 : 1);
                    settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, getSetting(1) == 1 ? "ON" : "OFF", -1, null);
                    setScreenState(3);
                    repaint();
                    return;
                }
                if (label.compareTo("Sound") == 0) {
                    saveSetting(2, getSetting(2) == 1 ? 0 : 1);
                    settingsMenu.replaceItem(1, -1, "Sound", (byte) 1, getSetting(2) == 1 ? "ON" : "OFF", -1, null);
                    setScreenState(3);
                    repaint();
                    return;
                }
                if (label.compareTo("Emoticons") == 0) {
                    emoticonsEnabled = emoticonsEnabled == 1 ? 0 : 1;
                    saveSetting(11, emoticonsEnabled);
                    settingsMenu.replaceItem(4, -1, "Emoticons", (byte) 1, emoticonsEnabled == 1 ? "ON" : "OFF", -1, null);
                    setScreenState(3);
                    repaint();
                    return;
                }
                if (label.compareTo("Clear Cache") == 0) {
                    showWaiting("Clear Cache", getScreenState(), "orlen.example");
                    clearingCache = true;
                    repaint();
                    return;
                }
                if (label.compareTo("My Account") == 0) {
                    if (myAccountUrl == null) {
                        showWaiting("My Account", getScreenState(), "Orlen...");
                        network.requestUrl((byte) 4, null);
                        return;
                    }
                    openChatPage(myAccountUrl, null, 48);
                    repaint();
                    return;
                }
                if (label.compareTo("My Profile") == 0) {
                    if (myProfileUrl == null) {
                        showWaiting("My Profile", getScreenState(), "Orlen...");
                        network.requestUrl((byte) 3, null);
                        return;
                    }
                    openChatPage(myProfileUrl, null, 48);
                    repaint();
                    return;
                }
                if (label.compareTo("Remove IM") == 0) {
                    pendingCommandType = 30;
                    confirmDialog = new ScrollMenu(this, 22, "Remove IM", 24);
                    confirmDialog.wrapText("Removing " + getImName() + " IM will remove all " + getImName()
                            + " contacts as well as your login details for that messenger.");
                    setScreenState(22);
                    repaint();
                    return;
                }
                if (label.compareTo("Blocked Users") == 0) {
                    showWaiting("Blocked Users", getScreenState(), "Orlen...");
                    network.requestBlockedUsers();
                    return;
                }
                if (label.compareTo("Camera Settings") == 0 || label.compareTo("Camera Retest") == 0) {
                    if (label.compareTo("Camera Retest") == 0) {
                        saveSetting(9, 0);
                    }
                    cameraStep = 1;
                    if (getSetting(9) == 0) {
                        // calibration runs step by step in run()
                        capturingPhoto = true;
                        currentMenu = new ScrollMenu(this, 40, "Camera Settings", 3);
                        currentMenu.wrapText("SABAR...." + cameraStep * 10 + "%");
                        setScreenState(40);
                        synchronized (this) {
                            try {
                                notify();
                            } catch (Exception ex) {
                            }
                        }
                        return;
                    }
                    buildCameraSettingsMenu();
                    repaint();
                    return;
                }
            }
        } else {
            if (command == writeCommand) {
                pendingCommandType = 7;
                setScreenState(0);
                inputBox = new TextBox("", "", 320, 0);
                inputBox.addCommand(sendCommand);
                inputBox.addCommand(backCommand);
                inputBox.addCommand(insertEmoticonCommand);
                if (contactList.getItem(contactList.getSelectedIndex()).getStatus() == 2 || contactList.getItem(contactList.getSelectedIndex()).getStatus() == 3) {
                    inputBox.addCommand(insertUsernameCommand);
                }
                inputBox.setCommandListener(this);
                inputBox.setTitle("Write Message:");
                display.setCurrent(inputBox);
                defaultCommand = sendCommand;
                return;
            }
            if (command == previousCommand) {
                if (sendCancelled) {
                    sendCancelled = false;
                    return;
                }
                String url;
                if ((url = HtmlPageView.popHistory()) != null) {
                    openChatPage(url, null, 48);
                }
                return;
            }
            if (command != continueCommand && command != sendCommand) {
                if (command == finishCommand) {
                    if (currentScreen == 3) {
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) {
                            showWaiting("Add Contact", 8, "orlen.example");
                            network.addContact(inputBox.getString(), lastMessageText, null, null, null, null, null, groupChoiceMenu.getIconIndex(groupChoiceMenu.getSelected()), false);
                            return;
                        }
                    } else {
                        if (currentScreen == 10) {
                            showWaiting("Move to Group", 8, "orlen.example");
                            network.moveContact(selectedContact.contactId, groupChoiceMenu.getIconIndex(groupChoiceMenu.getSelected()));
                            return;
                        }
                        if (currentScreen == 4) {
                            showWaiting("Add Contact", 0, "orlen.example");
                            network.addContact(null, null, lastMessageText, null, null, null, null, groupChoiceMenu.getIconIndex(groupChoiceMenu.getSelected()), showAfterActivation);
                            return;
                        }
                        if (currentScreen == 8) {
                            String[] request = (String[]) pendingRequests.firstElement();
                            showWaiting("Accept Contact", 0, "orlen.example");
                            network.acceptContact(request[0], showAfterActivation, shareMobileAllowed, groupChoiceMenu.getIconIndex(groupChoiceMenu.getSelected()));
                            return;
                        }
                    }
                } else if (command == editCommand) {
                    pendingCommandType = 50;
                    switch (currentScreen) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                    case 30:
                        if (currentForm.getItemType(currentForm.getSelectedIndex()) != 0 && currentForm.getItemType(currentForm.getSelectedIndex()) != 16
                                && currentForm.getItemType(currentForm.getSelectedIndex()) != 1) {
                            if (currentForm.getItemType(currentForm.getSelectedIndex()) == 6) {
                                currentForm.setChecked(currentForm.getSelectedIndex(), !currentForm.isChecked(currentForm.getSelectedIndex()));
                                repaint();
                                return;
                            }
                            break;
                        }
                        if (currentScreen == 9) {
                            pendingCommandType = 11;
                        } else if (currentScreen == 15) {
                            pendingCommandType = 9;
                        } else if (currentScreen == 22) {
                            pendingCommandType = 25;
                        }
                        showInputBox(currentForm.getLabel(currentForm.getSelectedIndex()),
                                currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm.getValue(currentForm.getSelectedIndex()) : "", 320,
                                currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number") ? 3
                                : currentForm.getLabel(currentForm.getSelectedIndex()).equals("Password") && currentScreen != 30 ? 65536 : 0, pendingCommandType);
                        return;
                    case 8:
                        infoForm.setChecked(infoForm.getSelectedIndex(), !infoForm.isChecked(infoForm.getSelectedIndex()));
                        repaint();
                        return;
                    default: {
                        pendingCommandType = 27;
                        int constraints = 0;
                        if (currentScreen == 23) {
                            if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number")) {
                                constraints = 3;
                            }
                        } else if (currentScreen == 17) {
                            if (currentForm.getItemType(currentForm.getSelectedIndex()) == 6) {
                                currentForm.setChecked(currentForm.getSelectedIndex(), !currentForm.isChecked(currentForm.getSelectedIndex()));
                                repaint();
                                return;
                            }
                            pendingCommandType = 6;
                            constraints = 3;
                        } else if (currentScreen == 40) {
                            pendingCommandType = 15;
                            constraints = 3;
                        } else if (currentScreen == 14) {
                            pendingCommandType = 24;
                            constraints = 3;
                        } else if (currentScreen == 13 && currentForm.getLabel(currentForm.getSelectedIndex()).equals("Port")) {
                            constraints = 2;
                        }
                        showInputBox(currentForm.getLabel(currentForm.getSelectedIndex()),
                                currentForm.getValue(currentForm.getSelectedIndex()) != null ? currentForm.getValue(currentForm.getSelectedIndex()) : "", 320,
                                constraints, pendingCommandType);
                        return;
                    }
                    }
                } else if (command == exitCommand) {
                    if (currentScreen != 15 && currentScreen != 42 && currentScreen != 49) {
                        showWaiting("Logout", 0, "Logging Out...");
                        network.sendRequest((short) 300);
                        return;
                    }
                    midlet.exitApp();
                }
            } else {
                if (screenState > 0) {
                    switch (pendingCommandType) {
                    case 12:
                    case 16:
                        setScreenState(0);
                        if (pendingCommandType == 12) {
                            currentScreen = 15;
                        }
                        break;
                    case 14:
                        announcement = null;
                        setScreenState(0);
                        pendingCommandType = 0;
                        startLogin(3);
                        break;
                    case 15:
                        if (hasInputText()) {
                            trimTrailingNull();
                            showWaiting("Resend Code", 0, "Requesting Authentication Code...");
                            network.sendCommand((short) 205, inputBox.getString());
                        }
                        return;
                    case 18:
                        if (!showAfterActivation) {
                            startLogin(1);
                            break;
                        }
                        showAfterActivation = false;
                        currentScreen = 10;
                        setScreenState(0);
                        break;
                    case 19:
                        setScreenState(3);
                        break;
                    case 20:
                        startLogin(1);
                        break;
                    case 21:
                        showWaiting("Delete Contact", 0, "orlen.example");
                        network.sendIdCommand((short) 406, selectedContact.contactId);
                        return;
                    case 22:
                        showWaiting("Delete Group", 0, "orlen.example");
                        network.sendIdCommand((short) 409, selectedGroup.width);
                        return;
                    case 23:
                        currentScreen = 41;
                        setScreenState(0);
                        break;
                    case 28:
                        setScreenState(0);
                        callNumber(lastMessageText);
                        break;
                    case 29:
                        showWaiting("Make Call", 0, "Request Call Back...");
                        network.requestCall(lastMessageText, callbackNumber, 0, 1);
                        break;
                    case 30:
                        connectStep = 3;
                        if (accountSettings == null) {
                            accountSettings = new Packet((short) 906);
                        }
                        if (imType == 85) {
                            showWaiting("Remove IM", getScreenState(), "Remove MSN...");
                            accountSettings.addAttribute(new Attribute((short) 15, ""));
                            accountSettings.addAttribute(new Attribute((short) 16, ""));
                        } else if (imType == 86) {
                            showWaiting("Remove IM", getScreenState(), "Remove YAHOO...");
                            accountSettings.addAttribute(new Attribute((short) 18, ""));
                            accountSettings.addAttribute(new Attribute((short) 19, ""));
                        } else if (imType == 88) {
                            showWaiting("Remove IM", getScreenState(), "Remove AIM...");
                            accountSettings.addAttribute(new Attribute((short) 21, ""));
                            accountSettings.addAttribute(new Attribute((short) 22, ""));
                        } else if (imType == 87) {
                            showWaiting("Remove IM", getScreenState(), "Remove GTalk...");
                            accountSettings.addAttribute(new Attribute((short) 24, ""));
                            accountSettings.addAttribute(new Attribute((short) 25, ""));
                        }
                        network.sendAccountSettings();
                        break;
                    case 35:
                        showWaiting("Block User", 29, "orlen.example");
                        network.sendRemoveEntry(contactList.getItem(contactList.getSelectedIndex()).getBody(), true);
                        break;
                    case 38:
                        if (hasInputText() && currentMenu != null) {
                            boolean found = false;
                            for (int i = 2; i < currentMenu.getItemCount(); i++) {
                                if (inputBox.getString().toLowerCase().equals(currentMenu.getText(i))) {
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                newContact = new FormField(inputBox.getString().toLowerCase(), 1, 1, 0);
                                newContact.setAttribute(57, inputBox.getString().toLowerCase());
                                contactList.openChat(newContact, 1, 1);
                                display.setCurrent(this);
                            }
                        }
                        break;
                    case 43:
                        setScreenState(announcementDialog.getTag());
                        break;
                    case 46:
                        setScreenState(0);
                        commandAction(continueCommand, this);
                        break;
                    default:
                        break;
                    }
                    repaint();
                    return;
                }
                if (display.getCurrent() == inputBox) {
                    switch (pendingCommandType) {
                    case 0:
                    case 8:
                    case 10:
                        if (hasInputText()) {
                            if (pendingCommandType == 0) {
                                showWaiting("Add Group", 0, "orlen.example");
                                network.addGroup(inputBox.getString());
                                return;
                            }
                            if (pendingCommandType == 10) {
                                showWaiting("Update", 0, "orlen.example");
                                network.renameGroup(inputBox.getString(), selectedGroup.width);
                                return;
                            }
                            if (pendingCommandType == 8) {
                                showWaiting("Send Mail", 0, "orlen.example");
                                network.sendMessage((short) 9, selectedContact.caption, selectedContact.contactId, inputBox.getString(), null, (short) 1);
                            }
                        }
                        return;
                    case 1:
                        lastMessageText = inputBox.getString();
                        showInputBox("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "", 320, 3, 2);
                        return;
                    case 2:
                        if (hasInputText()) {
                            trimTrailingNull();
                            showWaiting("SMS", 0, "Sending SMS...");
                            network.sendMessage((short) 2, inputBox.getString(), -1, lastMessageText, null, (short) 1);
                        }
                        return;
                    case 4:
                        if (hasInputText()) {
                            trimTrailingNull();
                            lastMessageText = inputBox.getString();
                            showInputBox("Display Name", "", 320, 0, 5);
                        }
                        return;
                    case 5:
                        if (inputBox.getString() != null && !inputBox.getString().trim().equals("")) {
                            if (buildGroupMenu("Add to Group", getScreenState()) > 1) {
                                setScreenState(8);
                                break;
                            }
                            showWaiting("Add Contact", 0, "orlen.example");
                            network.addContact(inputBox.getString(), lastMessageText, null, null, null, null, null, groupChoiceMenu.getIconIndex(0), false);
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
                        if (inputBox.getTitle().equals("Username")) {
                            currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
                            break;
                        }
                        trimTrailingNull();
                        currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString());
                        break;
                    case 7: {
                        String message;
                        if ((message = inputBox.getString().trim()).length() > 0) {
                            synchronized (contactList) {
                                activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
                                if (!message.startsWith("/")) {
                                    activeChatEntry.addMessage(0, PacketDispatcher.loginInfo[0], message, EmoticonPicker.parse(message), (short) 1, -1, -1);
                                }
                                if (activeChatEntry.getText() != null) {
                                    network.sendRoomMessage((short) activeChatEntry.getType(), activeChatEntry.getText(), message, activeChatEntry.getStatus(), null, (short) 1);
                                } else if (activeChatEntry.getCode() != -1) {
                                    network.sendMessage((short) activeChatEntry.getType(), activeChatEntry.getContactName(), activeChatEntry.getCode(), message, null, (short) 1);
                                } else if (activeChatEntry.getBody() != null) {
                                    network.sendMessage((short) activeChatEntry.getType(), activeChatEntry.getBody(), -1, message, null, (short) 1);
                                }
                            }
                            currentScreen = 6;
                            break;
                        }
                        return;
                    }
                    case 13:
                        if (hasInputText()) {
                            showWaiting("Authenticate Account", 0, "orlen.example");
                            network.sendCommand((short) 204, inputBox.getString());
                        }
                        break;
                    case 31:
                        if (hasInputText()) {
                            showWaiting("Add Contact", 0, "orlen.example");
                            if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN")) {
                                network.addContact(null, null, null, null, inputBox.getString().trim(), null, null, -1, false);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!")) {
                                network.addContact(null, null, null, null, null, inputBox.getString().trim(), null, -1, false);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
                                network.addContact(null, null, null, null, null, null, inputBox.getString().trim(), -1, false);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM")) {
                                network.addContact(null, null, null, inputBox.getString().trim(), null, null, null, -1, false);
                            }
                        }
                        return;
                    case 47:
                        chatView.submitInput(inputBox.getString());
                        break;
                    case 50:
                        if (!currentForm.getLabel(currentForm.getSelectedIndex()).equals("mig33 Username")
                                && !currentForm.getLabel(currentForm.getSelectedIndex()).equals("Recipient username")) {
                            currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString());
                            break;
                        }
                        currentForm.setValue(currentForm.getSelectedIndex(), inputBox.getString().toLowerCase());
                        break;
                    default:
                        break;
                    }
                    display.setCurrent(this);
                    repaint();
                    return;
                }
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
                    errorDialog = new ScrollMenu(this, 21, "Error", 0);
                    if (currentForm.getLabel(currentForm.getSelectedIndex()).compareTo("Help?") == 0) {
                        if (currentScreen == 17) {
                            showWaiting("Make Call", 0, "Orlen...");
                            if (callThroughEnabled) {
                                network.requestHelp(34);
                            } else {
                                network.requestHelp(4);
                            }
                        } else if (currentScreen == 30) {
                            showWaiting("Registration", 0, "Orlen...");
                            network.requestHelp(5);
                        } else if (currentScreen == 11) {
                            showWaiting("Create Room", 0, "Orlen...");
                            network.requestHelp(2);
                        } else if (currentScreen == 34) {
                            showWaiting("Search Room", 0, "Orlen...");
                            network.requestHelp(1);
                        }
                    } else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("mig33")) {
                        currentScreen = 4;
                    } else {
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Mobile Number") && currentForm.getItemType(currentForm.getSelectedIndex()) == 5) {
                            showInputBox("Mobile Number", "", 320, 3, 4);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("MSN")) {
                            showInputBox("MSN Username", "", 320, 0, 31);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("AIM")) {
                            showInputBox("AIM Username", "", 320, 0, 31);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Google Talk")) {
                            showInputBox("Gtalk Username", "", 320, 0, 31);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Yahoo!") && currentScreen == 3) {
                            showInputBox("Yahoo! ID", "", 320, 0, 31);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Connection Type")) {
                            connectionSetupStartedFlag = true;
                            currentScreen = 42;
                            repaint();
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Enter Code")) {
                            showInputBox("Enter Code", "", 320, 2, 13);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Resend Code")) {
                            currentScreen = 40;
                        } else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Remind me later")) {
                            if (!showAfterActivation) {
                                startLogin(2);
                            } else {
                                showAfterActivation = false;
                                currentScreen = 10;
                            }
                        } else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Forgot Details")) {
                            currentScreen = 14;
                        } else if (!currentForm.getLabel(currentForm.getSelectedIndex()).equals("Register")) {
                            // collect and validate all form fields
                            formValid = true;
                            shareMobileChecked = false;
                            usernameValue = null;
                            passwordValue = null;
                            mobileValue = null;
                            destinationValue = null;
                            originValue = null;
                            roomNameValue = null;
                            mig33UserValue = null;
                            displayNameValue = null;
                            msnUserValue = null;
                            aimUserValue = null;
                            yahooUserValue = null;
                            gtalkUserValue = null;
                            serverValue = null;
                            portValue = null;
                            currentFieldLabel = null;
                            currentFieldValue = null;
                            fieldHasValue = false;
                            String securityCode = null;
                            for (int i = 0; i < currentForm.getItemCount(); i++) {
                                currentFieldLabel = currentForm.getLabel(i);
                                fieldHasValue = (currentFieldValue = currentForm.getValue(i)) != null && currentFieldValue.length() > 0;
                                if (currentForm.getItemType(i) != 0 && currentForm.getItemType(i) != 16 && currentForm.getItemType(i) != 3) {
                                    if (currentForm.getItemType(i) == 1) {
                                        if (currentFieldLabel.equals("Password")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                            passwordValue = currentFieldValue;
                                            if (currentScreen == 15) {
                                                passwordValue = currentFieldValue.toString();
                                            }
                                        }
                                    } else if (currentForm.getItemType(i) == 6) {
                                        if (currentForm.getValue(i).equals("TC")) {
                                            if (!currentForm.isChecked(i)) {
                                                formValid = false;
                                                errorDialog.setMessage("You must agree to the terms and conditions.");
                                                break;
                                            }
                                        } else if (currentForm.getValue(i).equals("Share Mobile")) {
                                            shareMobileChecked = currentForm.isChecked(i);
                                        } else if (currentForm.getValue(i).equals("Save Password")) {
                                            saveSetting(1, currentForm.isChecked(i) ? 1 : 0);
                                            settingsMenu.replaceItem(0, -1, "Save Password", (byte) 1, getSetting(1) == 1 ? "ON" : "OFF", -1,
                                                    null);
                                        } else if (currentForm.getValue(i).equals("Sign in as Invisible")) {
                                            saveSetting(13, currentForm.isChecked(i) ? 1 : 0);
                                        } else if (currentForm.getValue(i).equals("Call-through")) {
                                            saveSetting(15, currentForm.isChecked(i) ? 2 : 1);
                                        } else {
                                            int settingId;
                                            if (currentForm.getLabel(i).equals("MSN")) {
                                                settingId = 4;
                                            } else if (currentForm.getLabel(i).equals("Yahoo!")) {
                                                settingId = 5;
                                            } else if (currentForm.getLabel(i).equals("AIM")) {
                                                settingId = 7;
                                            } else if (currentForm.getLabel(i).equals("Google Talk")) {
                                                settingId = 3;
                                            } else {
                                                settingId = 6;
                                            }
                                            saveSetting(settingId, currentForm.isChecked(i) ? 1 : 0);
                                            if (currentForm.getLabel(i).equals("Show offline contacts")) {
                                                showOfflineContacts = currentForm.isChecked(i);
                                            }
                                        }
                                    }
                                } else if (!currentFieldLabel.equals("Username") && !currentFieldLabel.equals("Recipient username")) {
                                    if (!currentFieldLabel.equals("Display Name") && !currentFieldLabel.equals("Your name")) {
                                        if (currentFieldLabel.equals("mig33 Username")) {
                                            if (fieldHasValue) {
                                                mig33UserValue = currentFieldValue;
                                            } else if (currentScreen != 9) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                        } else if (currentFieldLabel.equals("MSN Username")) {
                                            if (fieldHasValue) {
                                                msnUserValue = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("AIM Username")) {
                                            if (fieldHasValue) {
                                                aimUserValue = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("Gtalk Username")) {
                                            if (fieldHasValue) {
                                                gtalkUserValue = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("Yahoo! ID")) {
                                            if (fieldHasValue) {
                                                yahooUserValue = currentFieldValue;
                                            }
                                        } else if (currentFieldLabel.equals("Password")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                            passwordValue = currentFieldValue;
                                        } else if (currentFieldLabel.equals("Enter Security Code")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                            securityCode = currentFieldValue;
                                        } else if (currentFieldLabel.equals("Mobile Number")) {
                                            if (fieldHasValue) {
                                                mobileValue = currentFieldValue;
                                            } else if (currentScreen != 9) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                        } else if (currentFieldLabel.equals("Destination Number")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                            destinationValue = currentFieldValue;
                                        } else if (currentFieldLabel.equals("Origin Number")) {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                            originValue = currentFieldValue;
                                        } else if (!currentFieldLabel.equals("Room Name") && !currentFieldLabel.equals("New room name")) {
                                            if (currentFieldLabel.equals("Server")) {
                                                if (!fieldHasValue) {
                                                    formValid = false;
                                                    errorDialog.setMessage(currentFieldLabel + " is required.");
                                                    break;
                                                }
                                                serverValue = currentFieldValue;
                                            } else if (currentFieldLabel.equals("Port")) {
                                                if (!fieldHasValue) {
                                                    formValid = false;
                                                    errorDialog.setMessage(currentFieldLabel + " is required.");
                                                    break;
                                                }
                                                portValue = currentFieldValue;
                                            }
                                        } else {
                                            if (!fieldHasValue) {
                                                formValid = false;
                                                errorDialog.setMessage(currentFieldLabel + " is required.");
                                                break;
                                            }
                                            roomNameValue = currentFieldValue;
                                        }
                                    } else {
                                        if (!fieldHasValue) {
                                            formValid = false;
                                            errorDialog.setMessage(currentFieldLabel + " is required.");
                                            break;
                                        }
                                        displayNameValue = currentFieldValue;
                                    }
                                } else {
                                    if (!fieldHasValue) {
                                        formValid = false;
                                        errorDialog.setMessage(currentFieldLabel + " is required.");
                                        break;
                                    }
                                    usernameValue = currentForm.getValue(i);
                                    if (currentScreen == 15) {
                                        mig33UserValue = currentFieldValue;
                                    }
                                }
                            }
                            if (formValid) {
                                switch (currentScreen) {
                                case 4:
                                    lastMessageText = mig33UserValue;
                                    showAfterActivation = shareMobileChecked;
                                    if (buildGroupMenu("Add to Group", getScreenState()) > 1) {
                                        setScreenState(8);
                                        repaint();
                                        break;
                                    }
                                    showWaiting("Add Contact", 0, "orlen.example");
                                    network.addContact(null, null, mig33UserValue, null, null, null, null, groupChoiceMenu.getIconIndex(0), shareMobileChecked);
                                    break;
                                case 9:
                                    showWaiting("Update Details", 0, "orlen.example");
                                    network.updateContact(displayNameValue, mobileValue, mig33UserValue, msnUserValue, yahooUserValue, aimUserValue, gtalkUserValue, selectedContact.contactId, selectedContact.width);
                                    break;
                                case 11:
                                    showWaiting("Create Room", 0, "orlen.example");
                                    network.sendCommand((short) 705, roomNameValue);
                                    break;
                                case 13:
                                    Main.state = Main.STATE_ONLINE;
                                    ServerConfig.host = serverValue;
                                    ServerConfig.port = portValue;
                                    showWaiting("Ping", 0, "Testing Connection...");
                                    network.sendRequest((short) 2);
                                    break;
                                case 14:
                                    showWaiting("Forgot Details", 0, "Requesting Info...");
                                    network.requestForgotDetails(mobileValue);
                                    break;
                                case 15:
                                    showWaiting("Login", 0, "LG KONEK...");
                                    network.login(mig33UserValue, passwordValue);
                                    break;
                                case 17:
                                    showWaiting("Make Call", 0, "Orlen...");
                                    if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Call now")) {
                                        saveRecords("Destination Number", destinationValue, recentDestinations);
                                        saveRecords("Origin Number", originValue, recentOrigins);
                                        network.requestCall(originValue, destinationValue, 1, callThroughEnabled ? getSetting(15) : 1);
                                        break;
                                    }
                                    if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Compare Rates")) {
                                        network.requestCall(originValue, destinationValue, 1, 0);
                                    }
                                    break;
                                case 22:
                                    if (accountSettings == null) {
                                        accountSettings = new Packet((short) 906);
                                    }
                                    if (imType == 85) {
                                        showWaiting("MSN Setup", getScreenState(), "orlen.example");
                                        accountSettings.addAttribute(new Attribute((short) 15, usernameValue));
                                        accountSettings.addAttribute(new Attribute((short) 16, passwordValue));
                                        accountSettings.addAttribute(new Attribute((short) 17, (byte) 0));
                                    } else if (imType == 86) {
                                        showWaiting("Yahoo! Setup", getScreenState(), "orlen.example");
                                        accountSettings.addAttribute(new Attribute((short) 18, usernameValue));
                                        accountSettings.addAttribute(new Attribute((short) 19, passwordValue));
                                        accountSettings.addAttribute(new Attribute((short) 20, (byte) 0));
                                    } else if (imType == 87) {
                                        showWaiting("Gtalk Setup", getScreenState(), "orlen.example");
                                        accountSettings.addAttribute(new Attribute((short) 24, usernameValue));
                                        accountSettings.addAttribute(new Attribute((short) 25, passwordValue));
                                        accountSettings.addAttribute(new Attribute((short) 26, (byte) 0));
                                    } else if (imType == 88) {
                                        showWaiting("AIM Setup", getScreenState(), "orlen.example");
                                        accountSettings.addAttribute(new Attribute((short) 21, usernameValue));
                                        accountSettings.addAttribute(new Attribute((short) 22, passwordValue));
                                        accountSettings.addAttribute(new Attribute((short) 23, (byte) 0));
                                    }
                                    network.sendAccountSettings();
                                    break;
                                case 23:
                                    showWaiting("Invite Friend", 0, "orlen.example");
                                    network.inviteFriend(mobileValue, displayNameValue);
                                    break;
                                case 30:
                                    showWaiting("Registration", 0, "Registering User...");
                                    network.register(usernameValue, passwordValue, mobileValue, FormView.resources.getRecordString((short) 2), securityCode);
                                    break;
                                case 34:
                                    currentMenu = null;
                                    currentRoomName = roomNameValue;
                                    showWaiting("Search Room", 0, "Orlen...");
                                    network.requestChatRooms(roomNameValue, -1, null);
                                    break;
                                case 40:
                                    showWaiting("Resend Code", 0, "orlen.example");
                                    network.sendCommand((short) 205, mobileValue);
                                    break;
                                default:
                                    break;
                                }
                            } else {
                                setScreenState(21);
                            }
                        } else {
                            showWaiting("Registration", 0, "");
                            network.requestRegistration();
                        }
                    }
                    repaint();
                    return;
                case 8:
                    if (infoForm.getLabel(infoForm.getSelectedIndex()).equals("Allow")) {
                        showAfterActivation = true;
                        shareMobileAllowed = true;
                        for (int i = 0; i < infoForm.getItemCount(); i++) {
                            if (infoForm.getItemType(i) == 6) {
                                if (infoForm.getValue(i).equals("Add to Contact List")) {
                                    if (!infoForm.isChecked(i)) {
                                        showAfterActivation = false;
                                    }
                                } else if (infoForm.getValue(i).equals("Share Mobile") && !infoForm.isChecked(i)) {
                                    shareMobileAllowed = false;
                                }
                            }
                        }
                        if (buildGroupMenu("Add to Group", getScreenState()) > 1) {
                            setScreenState(8);
                            display.setCurrent(this);
                            repaint();
                            return;
                        }
                        showWaiting("Accept Contact", 0, "orlen.example");
                        synchronized (pendingRequests) {
                            acceptedRequest = (String[]) pendingRequests.firstElement();
                            network.acceptContact(acceptedRequest[0], showAfterActivation, shareMobileAllowed, groupChoiceMenu.getIconIndex(0));
                        }
                        return;
                    }
                    if (infoForm.getLabel(infoForm.getSelectedIndex()).equals("Reject")) {
                        showWaiting("Contact Request", 0, "orlen.example");
                        synchronized (pendingRequests) {
                            String[] request = (String[]) pendingRequests.firstElement();
                            network.sendCommand((short) 414, request[0]);
                        }
                        return;
                    }
                    if (infoForm.getLabel(infoForm.getSelectedIndex()).equals("View User")) {
                        synchronized (pendingRequests) {
                            openChatPage(((String[]) pendingRequests.firstElement())[1], null, 48);
                        }
                        repaint();
                        return;
                    }
                    if (infoForm.getLabel(infoForm.getSelectedIndex()).equals("Skip")) {
                        synchronized (pendingRequests) {
                            pendingRequests.removeElementAt(0);
                        }
                        currentScreen = 10;
                        setScreenState(0);
                        repaint();
                        return;
                    }
                    if (infoForm.getLabel(infoForm.getSelectedIndex()).equals("Skip All")) {
                        synchronized (pendingRequests) {
                            pendingRequests.removeAllElements();
                        }
                        currentScreen = 10;
                        setScreenState(0);
                        repaint();
                        return;
                    }
                    break;
                case 42:
                    if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Manual")) {
                        currentScreen = 13;
                        repaint();
                        return;
                    }
                    if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("HTTP")) {
                        Main.state = Main.STATE_OFFLINE;
                        saveSetting(10, Main.state);
                    } else {
                        Main.state = Main.STATE_ONLINE;
                    }
                    showWaiting("Connection", 0, "LG KONEK...");
                    network.sendRequest((short) 2);
                    return;
                case 43:
                    if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Login")) {
                        currentScreen = 15;
                    } else if (currentForm.getLabel(currentForm.getSelectedIndex()).equals("Registration")) {
                        currentScreen = 30;
                        showWaiting("Registration", 0, "");
                        network.requestRegistration();
                    }
                    repaint();
                    return;
                case 44:
                case 46:
                case 48:
                    if ((photoResult = chatView.getSelectedAction()) != null) {
                        if (photoResult[0].equals("2")) {
                            synchronized (contactList) {
                                activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
                                activeChatEntry.addMessage(0, PacketDispatcher.loginInfo[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
                                if (activeChatEntry.getCode() != -1) {
                                    network.sendMessage((short) activeChatEntry.getType(), activeChatEntry.getContactName(), activeChatEntry.getCode(), photoResult[1], null, (short) 5);
                                } else if (activeChatEntry.getText() != null) {
                                    network.sendRoomMessage((short) activeChatEntry.getType(), activeChatEntry.getText(), photoResult[1], activeChatEntry.getStatus(), null, (short) 5);
                                } else if (activeChatEntry.getCode() == -1 && activeChatEntry.getText() == null) {
                                    network.sendMessage((short) activeChatEntry.getType(), activeChatEntry.getContactName(), activeChatEntry.getCode(), photoResult[1], null, (short) 5);
                                }
                            }
                            currentScreen = 6;
                        } else if (!photoResult[0].equals("0") && !photoResult[0].equals("1")) {
                            if (photoResult[0].equals("4")) {
                                try {
                                    midlet.platformRequest(photoResult[1]);
                                    midlet.exitApp();
                                } catch (Exception ex) {
                                    showAlert("Unable to invoke native browser: " + ex.getMessage(), pendingCommandType, "Error", 0, currentScreen, 21);
                                }
                            } else {
                                currentMenu = new ScrollMenu(this, 28, "Upload Photos", getScreenState());
                                pendingCommandType = 26;
                                currentMenu.addItem(-1, "From Camera", Util.supportsVideoCapture() ? (byte) 1 : (byte) 2, null, -1);
                                currentMenu.addItem(-1, "From Storage", Util.supportsFileAccess() ? (byte) 1 : (byte) 2, null, -1);
                                setScreenState(28);
                            }
                        } else {
                            openChatPage(photoResult[1], photoResult[2], 48);
                        }
                    }
                    repaint();
                    return;
                case 45:
                case 47:
                    if (currentScreen == 47 && fileBrowser.mode == 0) {
                        fileBrowser.openSelected();
                        return;
                    }
                    if (pendingCommandType == -1) {
                        synchronized (contactList) {
                            activeChatEntry = contactList.getItem(contactList.getSelectedIndex());
                            activeChatEntry.addMessage(0, PacketDispatcher.loginInfo[0], "Sending Photo in progress...", null, (short) 1, -1, -1);
                            if (activeChatEntry.getCode() != -1) {
                                network.sendMessage((short) activeChatEntry.getType(), activeChatEntry.getContactName(), activeChatEntry.getCode(), "Sending Photo in progress...",
                                        currentScreen == 45 ? cameraCapture.imageData : fileBrowser.imageData, (short) 2);
                            } else if (activeChatEntry.getText() != null) {
                                network.sendRoomMessage((short) activeChatEntry.getType(), activeChatEntry.getText(), null, activeChatEntry.getStatus(),
                                        currentScreen == 45 ? cameraCapture.imageData : fileBrowser.imageData, (short) 2);
                            } else if (activeChatEntry.getCode() == -1 && activeChatEntry.getText() == null) {
                                network.sendMessage((short) activeChatEntry.getType(), activeChatEntry.getContactName(), activeChatEntry.getCode(), "Sending Photo in progress...",
                                        currentScreen == 45 ? cameraCapture.imageData : fileBrowser.imageData, (short) 2);
                            }
                        }
                        currentScreen = 6;
                    } else if (pendingCommandType == 26) {
                        short uploadType = 1;
                        if (chatView != null) {
                            String[] action;
                            if ((action = chatView.getSelectedAction()) == null) {
                                return;
                            }
                            if ((uploadType = Short.parseShort(action[0])) == 3) {
                                uploadType = 1;
                            }
                        }
                        showWaiting("Upload Photos", 0, "orlen.example");
                        network.uploadPhoto((short) 1, currentScreen == 45 ? cameraCapture.imageData : fileBrowser.imageData, uploadType);
                        currentScreen = 48;
                        pendingCommandType = -1;
                    }
                    repaint();
                    return;
                case 49:
                    currentForm = new FormView("mig33", 42, null);
                    currentScreen = 42;
                    repaint();
                    return;
                default:
                    return;
                }
            }
        }
    }

    public final void showInputBox(String title, String text, int maxSize, int constraints, int commandType) {
        inputBox = new TextBox(title, text, maxSize, constraints);
        inputBox.setCommandListener(this);
        inputBox.removeCommand(editCommand);
        inputBox.removeCommand(finishCommand);
        inputBox.removeCommand(sendCommand);
        inputBox.removeCommand(insertEmoticonCommand);
        inputBox.removeCommand(insertUsernameCommand);
        inputBox.addCommand(continueCommand);
        inputBox.addCommand(backCommand);
        pendingCommandType = commandType;
        display.setCurrent(inputBox);
        defaultCommand = continueCommand;
    }

    public final void onKeyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
        case 1:
            if (screenState > 0) {
                getActiveMenu().moveUp();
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
                infoForm.scrollUp();
                repaint();
                return;
            case 6:
                if (contactList.getItem(contactList.getSelectedIndex()).scrollUp()) {
                    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                    return;
                }
                break;
            case 7:
                if (searchPanel.moveUp()) {
                    repaint();
                    return;
                }
                break;
            case 10:
                contactStore.scrollUp();
                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                return;
            case 44:
            case 48:
                if (loadStage > 1) {
                    chatView.scrollUp();
                    repaint();
                    return;
                }
                break;
            case 47:
                fileBrowser.scrollUp();
                return;
            default: {
                FormView form = currentScreen == 8 ? infoForm : currentForm;
                form.selectPrevious();
                repaint();
                return;
            }
            }
            break;
        case 2:
            if (screenState == 0 && (currentScreen == 10 || currentScreen == 6)) {
                contactList.switchChat(1);
                return;
            }
            if (screenState == 41) {
                screenState = 0;
                repaint();
                return;
            }
            if (currentScreen != 48 && currentScreen != 44) {
                if (currentScreen == 47) {
                    if (fileBrowser.previousPage()) {
                        repaint();
                        return;
                    }
                    break;
                }
                if (currentScreen == 7 && searchPanel.moveLeft()) {
                    repaint();
                    return;
                }
                break;
            }
            if (loadStage > 1 && chatView.previousLink()) {
                repaint();
                return;
            }
            break;
        case 5:
            if (screenState == 0 && (currentScreen == 10 || currentScreen == 6)) {
                contactList.switchChat(2);
                return;
            }
            if (currentScreen != 48 && currentScreen != 44) {
                if (currentScreen == 47) {
                    if (fileBrowser.nextPage()) {
                        repaint();
                        return;
                    }
                    break;
                }
                if (currentScreen == 7) {
                    if (searchPanel.moveRight()) {
                        repaint();
                        return;
                    }
                    break;
                }
                if (currentScreen == 17) {
                    // list recently used numbers for the selected phone field
                    if (screenState == 0 && currentForm.getItemType(currentForm.getSelectedIndex()) == 3) {
                        Vector numbers;
                        if ((numbers = loadRecords(currentForm.getLabel(currentForm.getSelectedIndex()),
                                currentForm.getLabel(currentForm.getSelectedIndex()) == "Destination Number" ? recentDestinations : recentOrigins)).size() > 0) {
                            currentMenu = new ScrollMenu(this, 41, "Recent Numbers", 0);
                            screenState = 41;
                            for (int i = 0; i < numbers.size(); i++) {
                                currentMenu.addItem(-1, numbers.elementAt(i).toString(), (byte) 1, null, -1);
                            }
                        } else {
                            showAlert("You have no recently used numbers.", 43, "Recent Numbers", 0, currentScreen, 20);
                        }
                        repaint();
                        return;
                    }
                }
                break;
            }
            if (loadStage > 1 && chatView.nextLink()) {
                repaint();
                return;
            }
            break;
        case 6:
            if (screenState > 0) {
                getActiveMenu().moveDown();
                return;
            }
            switch (currentScreen) {
            case 1:
            case 12:
            case 18:
            case 35:
            case 36:
            case 49:
                infoForm.scrollDown();
                repaint();
                return;
            case 6:
                if (contactList.getItem(contactList.getSelectedIndex()).scrollDown()) {
                    repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                    return;
                }
                break;
            case 7:
                if (searchPanel.moveDown()) {
                    repaint();
                    return;
                }
                break;
            case 10:
                contactStore.scrollDown();
                repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                return;
            case 44:
            case 48:
                if (loadStage > 1) {
                    chatView.scrollDown();
                    return;
                }
                break;
            case 47:
                fileBrowser.scrollDown();
                return;
            default: {
                FormView form = currentScreen == 8 ? infoForm : currentForm;
                form.selectNext();
                repaint();
                return;
            }
            }
            break;
        case 8:
            if (currentScreen == 10) {
                if (screenState == 0) {
                    FormField item;
                    if ((item = ContactStore.itemAt(ContactStore.getSelectedIndex())).kind == 3) {
                        screenState = 10;
                        homeMenu.reset();
                    } else if (item.kind == 4) {
                        screenState = 39;
                        mailMenu.reset();
                    } else if (item.kind == 1) {
                        screenState = 1;
                        boolean hasUsername = item.caption != null || item.msnUsername != null || item.yahooId != null
                                || item.aimUsername != null || item.gtalkUsername != null;
                        boolean chatAvailable = !(hasUsername && item.type == 99);
                        String firstLabel;
                        byte firstState;
                        if (mailUrl != null) {
                            if (chatAvailable) {
                                firstLabel = "Chat";
                                firstState = 1;
                            } else if (item.caption != null) {
                                firstLabel = "Send Mail";
                                firstState = 1;
                            } else {
                                firstLabel = "Chat";
                                firstState = 2;
                            }
                        } else {
                            firstLabel = "Chat";
                            if (chatAvailable) {
                                firstState = 1;
                            } else {
                                firstState = 2;
                            }
                        }
                        mainMenu.replaceItem(0, -1, firstLabel, firstState, null, -1, null);
                        mainMenu.reset();
                    } else if (item.kind == 0) {
                        screenState = 2;
                        groupMenu.reset();
                    }
                    commandAction(menuCommand, this);
                    commandAction(selectCommand, this);
                    return;
                }
            }
            if (currentScreen != 48 && currentScreen != 44 && currentScreen != 46) {
                if (defaultCommand != null) {
                    commandAction(defaultCommand, this);
                    return;
                }
                break;
            }
            if (sendCancelled) {
                commandAction(selectCommand, this);
                return;
            }
            if (defaultCommand != null) {
                if (screenState != 0) {
                    commandAction(defaultCommand, this);
                    return;
                }
            }
            commandAction(menuCommand, this);
            commandAction(selectCommand, this);
            return;
        default:
            if (screenState == 0) {
                if (currentScreen == 10) {
                    if (keyCode == 51) {
                        contactStore.pageUp();
                        return;
                    }
                    if (keyCode == 57) {
                        contactStore.pageDown();
                        return;
                    }
                    if (keyCode == 49) {
                        contactStore.jumpToTop();
                        return;
                    }
                    if (keyCode == 55) {
                        contactStore.jumpToBottom();
                        return;
                    }
                    break;
                }
                if (currentScreen != 48 && currentScreen != 46 && currentScreen != 44) {
                    if (currentScreen == 7) {
                        if (keyCode == 57) {
                            if (searchPanel.pageDown()) {
                                repaint();
                                return;
                            }
                            break;
                        }
                        if (keyCode == 51 && searchPanel.pageUp()) {
                            repaint();
                        }
                    }
                    break;
                }
                if (keyCode == 57) {
                    chatView.pageDown();
                    return;
                }
                if (keyCode == 51) {
                    chatView.pageUp();
                    return;
                }
            }
            break;
        }
    }

    private ScrollMenu getActiveMenu() {
        switch (screenState) {
        case 0:
            return null;
        case 1:
            return mainMenu;
        case 2:
            return groupMenu;
        case 3:
            return settingsMenu;
        case 8:
            return groupChoiceMenu;
        case 10:
            return homeMenu;
        case 20:
            return announcementDialog;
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

    public static void drawUpArrow(Graphics g, int x, int y) {
        colorBackup = g.getColor();
        g.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x + 1 + i * 2, y);
            x--;
            y++;
        }
        g.setColor(colorBackup);
    }

    public static void drawDownArrow(Graphics g, int x, int y) {
        colorBackup = g.getColor();
        g.setColor(0, 0, 0);
        y--;
        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x + 1 + i * 2, y);
            x--;
            y--;
        }
        g.setColor(colorBackup);
    }

    public static void drawLeftArrow(Graphics g, int x, int y) {
        colorBackup = g.getColor();
        g.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x, y + i * 2 + 1);
            x++;
            y--;
        }
        g.setColor(colorBackup);
    }

    public static void drawRightArrow(Graphics g, int x, int y) {
        colorBackup = g.getColor();
        g.setColor(0, 0, 0);
        x--;
        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x, y + i * 2 + 1);
            x--;
            y--;
        }
        g.setColor(colorBackup);
    }

    public final void addPendingFile(Packet file) {
        synchronized (this) {
            pendingFiles.addElement(file);
        }
    }

    private void removePendingFile() {
        synchronized (this) {
            pendingFiles.removeElementAt(pendingFiles.size() - 1);
        }
    }

    private Packet peekPendingResponse() {
        synchronized (pendingFiles) {
            if (pendingFiles.size() > 0) {
                return (Packet) pendingFiles.elementAt(pendingFiles.size() - 1);
            }
            return null;
        }
    }

    public final void run() {
        while (true) {
            if (loading) {
                synchronized (this) {
                    try {
                        wait(10000L);
                    } catch (Exception ex) {
                    }
                }
                contactStore = new ContactStore(this);
                contactList = new ContactListPanel(this, contactStore);
                sendCommand = new Command("Send", 4, 1);
                menuCommand = new Command("Menu", 4, 1);
                selectCommand = new Command("Select", 4, 1);
                editCommand = new Command("Edit", 4, 1);
                continueCommand = new Command("Continue", 4, 1);
                previousCommand = new Command("Back", 2, 1);
                finishCommand = new Command("Finish", 4, 1);
                unblockCommand = new Command("Unblock", 4, 1);
                blankCommand = new Command(" ", 4, 1);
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
                network = new PacketDispatcher(this, midlet, contactStore, contactList);
                network.start();
                emoticonsEnabled = getSetting(11);
                if (PacketDispatcher.loadCredentials()) {
                    currentForm = new FormView("mig33", 15, null);
                    currentForm.setCredentials(PacketDispatcher.loginInfo[0], getSetting(1) == 0 ? null : PacketDispatcher.loginInfo[1]);
                    currentScreen = 15;
                } else {
                    infoForm = new FormView("mig33", 49, null);
                    currentScreen = 49;
                }
                searchPanel = new EmoticonPicker(this);
                // Cleared after setup, so paint keeps drawing the splash until everything exists,
                // and the loop never runs this branch again.
                loading = false;
                repaint();
                continue;
            }
            if (capturingPhoto) {
                if (cameraStep <= 8) {
                    captureSnapshot(cameraStep);
                    cameraStep++;
                    currentMenu.setMessage("SABAR...." + cameraStep * 10 + "%");
                } else {
                    capturingPhoto = false;
                    saveSetting(9, 1);
                    buildCameraSettingsMenu();
                }
                repaint();
                continue;
            }
            if (clearingCache) {
                EmoticonPicker.clearCache();
                clearingCache = false;
                infoDialog.stop();
                screenState = 3;
                repaint();
                continue;
            }
            if (animating) {
                blinkState = !blinkState;
                repaint(0, 0, screenWidth, headerHeight);
                try {
                    Thread.sleep(750L);
                } catch (Exception ex) {
                }
                continue;
            }
            synchronized (this) {
                try {
                    wait(30000L);
                } catch (Exception ex) {
                }
            }
        }
    }
}
