/*
 * Queues outgoing protocol packets built by the UI and sends them one at a time from its own
 * thread, then routes each batch of reply packets to the screen, roster, chat manager and shared
 * AppState. Each send method only builds a Packet from numbered Attributes and appends it to
 * pendingPackets. run takes the oldest one, stamps a sequence number into its flags, makes it
 * currentRequest and passes it to GatewayClient, connecting first through ensureConnected.
 * handleResponses matches replies to currentRequest by flags and sets responseReceived with
 * notify, which lets a run waiting on this monitor move on. Sign-in is a chain: sendLogin's 200, a
 * 201 challenge answered by a 202, a 203 answered by a 400, and a 403 that sets connected.
 */
package bmir.gif3.com.projectgoth.Roshan;

import storage.RecordStoreHelper;
import bmir.gif3.Attribute;
import bmir.gif3.Buddy;
import bmir.gif3.ColorUtil;
import bmir.gif3.ConfigEntry;
import bmir.gif3.Form;
import bmir.gif3.IconPicker;
import bmir.gif3.ListMenu;
import bmir.gif3.Packet;
import bmir.gif3.Roster;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nothing is sent until the thread has been started, because only run drains pendingPackets. The
 * send methods can be called from any thread, since they touch nothing but that queue.
 */
public final class PacketDispatcher extends Thread {
    /**
     * Index 0 holds the user name and index 1 the password, as read back by loadCredentials.
     * sendHashedLogin uses index 1, and the media senders use index 0 as the sender.
     * loadCredentials replaces the whole array, so a reference kept from before a reload does not
     * see the new values.
     */
    public static String[] credentials = new String[2];
    /**
     * FIFO of packets waiting to be sent. enqueue appends and notifies while holding the vector's
     * own monitor, and run removes element 0 under the same lock. Callers on other threads
     * therefore hand packets over without touching currentRequest.
     */
    private Vector pendingPackets = new Vector();
    /**
     * Created lazily in ensureConnected. It is set to null after a failed connect, a login error,
     * a 301 during sign-in, handleDisconnect during sign-in and the command-3 handover, so the
     * next pass of run builds a fresh GatewayClient.
     */
    private GatewayClient connection;
    private AppState screen;
    private ColorUtil chatManager;
    private Main midlet;
    private Roster friendList;
    /**
     * The packet in flight, replaced by run on every send. handleResponses copies it into a local,
     * compares reply flags against it and branches on its command. It is null while run sends idle
     * polls in Main.statusOk mode.
     */
    private Packet currentRequest = null;
    /**
     * Cleared by run before each send and set by handleResponses or wakeUp. After its timed wait,
     * run treats false as a lost connection and synthesises a 301 packet.
     */
    private boolean responseReceived = false;
    /**
     * Set to true only by a matched 403 reply and to false by a failed 200 login or by a 301
     * during sign-in. While it is false, run waits in one-second steps instead of generating idle
     * keep-alive or poll requests.
     */
    private boolean connected = false;
    /**
     * True from a matched 203 reply until a login error, a 301 reply or handleDisconnect. It
     * decides whether a 301 tears the connection down and whether handleDisconnect drops the
     * client.
     */
    private boolean signingIn = false;
    /**
     * These static fields are written and read only inside loadCredentials and saveCredentials; no
     * other member of this class reads them.
     */
    private static RecordStore signInStore = null;
    private static RecordStore signInStoreWriter = null;
    private static boolean credentialsValid = true;
    private static DataInputStream signInInput = null;
    private static ByteArrayOutputStream signInBuffer = null;
    private static DataOutputStream signInOutput = null;
    /**
     * Buddy built from the most recent 402 reply, replaced by each new 402. It is the object
     * stored in the roster and, when names match, added to the active chat.
     */
    private static Buddy pendingMessage = null;
    /**
     * Set from screen.selectedBuddy when a 411 request succeeds, so that property 54 can be
     * written on it before it is stored again.
     */
    private static Buddy pendingChat = null;

    /**
     * Only stores the collaborators. No connection is opened here; ensureConnected creates the
     * GatewayClient on the first pass of run.
     */
    public PacketDispatcher(AppState screen, Main midlet, Roster friendList, ColorUtil chatManager) {
        this.screen = screen;
        this.midlet = midlet;
        this.chatManager = chatManager;
        this.friendList = friendList;
    }

    /**
     * Returns false only when a connect in the state-13 branch or the configured-host branch
     * throws. In that case the client is discarded, and run turns the false into an exception that
     * becomes a command-0 error reply. Nothing is attempted unless Main.connectionState equals
     * Main.statusConnected and the client is not already connected. Every other path, including
     * the built-in gateway failing on both ports, returns true.
     */
    private boolean ensureConnected() {
        if(this.connection == null) {
            this.connection = new GatewayClient(this);
        }

        // An already connected client, or any mode other than Main.statusConnected, skips all
        // connecting and leaves the current client in place.
        if(Main.connectionState == Main.statusConnected && !this.connection.isConnected()) {
            // State 13 connects to whatever GatewayClient.gatewayHost and gatewayPort currently
            // hold, with no fallback port.
            if(AppState.state == 13) {
                try {
                    this.connection.connect(new StringBuffer("socket://").append(GatewayClient.gatewayHost).append(":").append(GatewayClient.gatewayPort).toString());
                } catch (Exception e) {
                    this.connection.disconnect();
                    this.connection = null;
                    return false;
                }
            } else if(AppState.getConfig(1) == null) {
                try {
                    this.connection.connect("socket://gateway.messenger.example:25");
                    GatewayClient.gatewayHost = "gateway.messenger.example";
                    GatewayClient.gatewayPort = "25";
                } catch (Exception e) {
                    this.connection.disconnect();
                    this.connection = null;
                    // A new client replaces the failed one before the second port is tried, so the
                    // retry does not reuse the broken instance.
                    this.connection = new GatewayClient(this);

                    // Fall back to the alternative gateway port.
                    try {
                        this.connection.connect("socket://gateway.messenger.example:9119");
                        GatewayClient.gatewayHost = "gateway.messenger.example";
                        GatewayClient.gatewayPort = "9119";
                    } catch (Exception e1) {
                        this.connection.disconnect();
                        // When both ports fail, the method still returns true.
                        // Main.connectionState becomes Main.statusOk, so later calls skip this
                        // block, and run idles with its 5-second limit and sends null requests.
                        Main.connectionState = Main.statusOk;
                        this.connection = new GatewayClient(this);
                    }
                }
            } else {
                try {
                    this.connection.connect(new StringBuffer("socket://").append(AppState.getConfig(1)).append(":").append(AppState.getConfig(2)).toString());
                } catch (Exception e) {
                    this.connection.disconnect();
                    this.connection = null;
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * notify wakes run if it is parked in pendingPackets.wait(1000); if run is busy sending, it
     * finds the packet at the start of its next pass.
     */
    private void enqueue(Packet packet) {
        synchronized(this.pendingPackets) {
            this.pendingPackets.addElement(packet);
            this.pendingPackets.notify();
        }
    }

    /**
     * Reads the two modified-UTF strings of record 1 in the SignIn store into a new credentials
     * array. Any exception while opening, reading or decoding sets the result to false, as does
     * either entry still being null afterwards. The store is closed in finally whether or not
     * reading worked.
     */
    public static boolean loadCredentials() {
        signInStore = null;
        credentialsValid = true;
        credentials = new String[2];
        signInInput = null;

        try {
            signInStore = RecordStoreHelper.openStore("SignIn", false, 57, 5);
            signInInput = new DataInputStream(new ByteArrayInputStream(signInStore.getRecord(1)));
            credentials[0] = signInInput.readUTF();
            credentials[1] = signInInput.readUTF();
            signInInput.close();
        } catch (Exception e) {
            credentialsValid = false;
        } finally {
            AppState.closeStore(signInStore);
        }

        if(credentials[0] == null || credentials[1] == null) {
            credentialsValid = false;
        }

        return credentialsValid;
    }

    /**
     * Replaces the SignIn store with one record holding the user name and then the password as
     * modified-UTF strings, the layout loadCredentials reads back. Failures are swallowed and the
     * method returns normally either way. The store is closed in finally.
     */
    private static void saveCredentials(String username, String password) {
        signInStoreWriter = null;

        try {
            // A missing store makes deletion throw, which is ignored. Deleting first lets the
            // record added below be the first one in a fresh store, the record id 1 that
            // loadCredentials asks for.
            RecordStoreHelper.deleteStore("SignIn", 57, 5);
        } catch (RecordStoreException e) {
            ;
        }

        try {
            signInStoreWriter = RecordStoreHelper.openStore("SignIn", true, 57, 5);
            signInBuffer = new ByteArrayOutputStream();
            signInOutput = new DataOutputStream(signInBuffer);
            signInOutput.writeUTF(username);
            signInOutput.writeUTF(password);
            // Closing the DataOutputStream flushes it before the buffer's bytes are copied into
            // the record.
            signInOutput.close();
            // The whole buffer becomes the record. For example, user "ann" and password "pw" give
            // 2+3+2+2 = 9 bytes, because each string is prefixed with a two-byte length.
            signInStoreWriter.addRecord(signInBuffer.toByteArray(), 0, signInBuffer.size());
            signInBuffer.close();
        } catch (Exception e) {
            ;
        } finally {
            AppState.closeStore(signInStoreWriter);
        }

    }

    /**
     * Queues command 103 with attributes 1 to 5 in argument order. A success reply saves
     * attributes 1 and 2 as the stored sign-in. A 104 reply refills the registration form from
     * attributes 1 to 3 of this packet while it is still currentRequest.
     */
    public final void sendRegister(String username, String password, String mobileNumber, String attribute4, String attribute5) {
        Packet packet;
        (packet = new Packet((short) 103)).addAttribute(new Attribute((short) 1, username));
        packet.addAttribute(new Attribute((short) 2, password));
        packet.addAttribute(new Attribute((short) 3, mobileNumber));
        packet.addAttribute(new Attribute((short) 4, attribute4));
        packet.addAttribute(new Attribute((short) 5, attribute5));
        this.enqueue(packet);
    }

    /**
     * Generic single-string request carrying any command with the value as attribute 1. The reply
     * branch is chosen by that command; for example, sendRequest(205, name) leads a 205 success to
     * store name as AppState.sessionUser.
     */
    public final void sendRequest(short type, String value) {
        Packet packet;
        (packet = new Packet(type)).addAttribute(new Attribute((short) 1, value));
        this.enqueue(packet);
    }

    /**
     * Queues command 998 with value as attribute 1, plus extra as attribute 2 when extra is
     * non-null. A command-1 reply to it is accepted without a flags check and sets
     * AppState.loginDone to 1. run does not refresh lastSent after sending it.
     */
    public final void sendPing(short type, String value, String extra) {
        Packet packet;
        (packet = new Packet((short) 998)).addAttribute(new Attribute((short) 1, value));
        if(extra != null) {
            packet.addAttribute(new Attribute((short) 2, extra));
        }

        this.enqueue(packet);
    }

    /**
     * Command 504 carries the raw bytes as attribute 2 and the format code as attribute 4, with
     * attribute 1 fixed at 1. A success reply opens a prompt in mode 48 with the reply's
     * attribute-1 text, or with AppState.greeting when the reply has none.
     */
    public final void sendFileData(short type, byte[] data, short format) {
        Packet packet;
        (packet = new Packet((short) 504)).addAttribute(new Attribute((short) 1, (short) 1));
        packet.addAttribute(new Attribute((short) 2, data));
        packet.addAttribute(new Attribute((short) 4, format));
        this.enqueue(packet);
    }

    /**
     * Command 910 with the setting selector as attribute 1. On success, handleResponses reads that
     * selector back to choose which AppState text to overwrite: 1 greeting, 3 nickname, 4 status
     * message, 5 away message, 6 busy message. Selector 2 overwrites nothing and opens the prompt
     * in mode 44 instead of 48.
     */
    public final void sendSetting(byte settingType, String value) {
        Packet packet;
        (packet = new Packet((short) 910)).addAttribute(new Attribute((short) 1, settingType));
        if(value != null) {
            packet.addAttribute(new Attribute((short) 2, value));
        }

        this.enqueue(packet);
    }

    /**
     * Command 101 carries AppState.displayWidth and then AppState.displayHeight, both under
     * attribute id 1.
     */
    public final void sendLogout() {
        Packet packet;
        (packet = new Packet((short) 101)).addAttribute(new Attribute((short) 1, AppState.displayWidth));
        packet.addAttribute(new Attribute((short) 1, AppState.displayHeight));
        this.enqueue(packet);
    }

    /**
     * Command 999 is sent by run through GatewayClient.requestImage instead of sendPacket. Its
     * command-1 reply hands the returned bytes, or null with -1, to screen.showBinary together
     * with this requestId. run leaves lastSent unchanged for it.
     */
    public final void sendStatusCode(String name, int requestId) {
        Packet packet;
        (packet = new Packet((short) 999)).addAttribute(new Attribute((short) 1, name));
        packet.addAttribute(new Attribute((short) 2, requestId));
        this.enqueue(packet);
    }

    /**
     * The value goes out under attribute 2, not 1. On success the main screen is shown and
     * AppState.state becomes 15.
     */
    public final void sendSingleValue(String value) {
        Packet packet;
        (packet = new Packet((short) 904)).addAttribute(new Attribute((short) 2, value));
        this.enqueue(packet);
    }

    /**
     * The flag is encoded as byte 2 for true and 1 for false, unlike sendContactUpdate, which uses
     * 1 and 0.
     */
    public final void sendBooleanSetting(String name, boolean enabled) {
        Packet packet;
        (packet = new Packet((short) 417)).addAttribute(new Attribute((short) 1, name));
        packet.addAttribute(new Attribute((short) 2, enabled?(byte) 2:1));
        this.enqueue(packet);
    }

    /**
     * The argument order is swapped on the wire: first is attribute 1 and second is attribute 2.
     * For example, sendTwoStrings(t, "b", "a") sends 1="a" and 2="b".
     */
    public final void sendTwoStrings(short type, String second, String first) {
        Packet packet;
        (packet = new Packet(type)).addAttribute(new Attribute((short) 1, first));
        packet.addAttribute(new Attribute((short) 2, second));
        this.enqueue(packet);
    }

    public final void sendRequestByName(String name, String text, String roomName) {
        Packet packet;
        // A non-null roomName selects command 752 addressed by room and drops name. Otherwise
        // command 751 is addressed by name; a 750 reply to it is shown without the reply's second
        // attribute.
        if(roomName != null) {
            (packet = new Packet((short) 752)).addAttribute(new Attribute((short) 1, roomName));
        } else {
            (packet = new Packet((short) 751)).addAttribute(new Attribute((short) 1, name));
        }

        packet.addAttribute(new Attribute((short) 2, text));
        this.enqueue(packet);
    }

    /**
     * Saves the credentials before queuing, so that credentials[1] holds this password when the
     * 201 challenge reply arrives and sendHashedLogin is called. The 200 packet itself carries the
     * user name, version and device details but not the password.
     */
    public final void sendLogin(String username, String password) {
        saveCredentials(username, password);
        // Reloading fills credentials from the record just written rather than directly from the
        // arguments.
        loadCredentials();
        Packet packet;
        (packet = new Packet((short) 200)).addAttribute(new Attribute((short) 1, (short) 1));
        packet.addAttribute(new Attribute((short) 2, (byte) 2));
        // Version "major.minor" is sent as major * 100 + minor.
        int versionCode = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
        // Main.version must contain a '.' with a number on each side, or parsing throws. For
        // example, "3.12" gives 3 * 100 + 12 = 312, which is narrowed to a short.
        packet.addAttribute(new Attribute((short) 3, (short) versionCode));
        packet.addAttribute(new Attribute((short) 5, username));
        // The client string is "J2MEv" plus the version plus ".165"; for example, version 3.12
        // gives "J2MEv3.12.165".
        packet.addAttribute(new Attribute((short) 7, new StringBuffer("J2MEv").append(Main.version).append(".165").toString()));
        // The platform is looked up once and cached in AppState.platform. If the lookup throws or
        // returns null, "Unknown" is sent and the lookup is tried again on the next login.
        if(AppState.platform == null) {
            try {
                AppState.platform = System.getProperty("microedition.platform");
            } catch (Exception e) {
                ;
            }

            // sonyMode is set only during that first successful lookup, when the platform string
            // contains the substring checked here.
            if(AppState.platform != null && AppState.platform.indexOf("Sony") != -1) {
                AppState.sonyMode = 1;
            }
        }

        packet.addAttribute(new Attribute((short) 8, AppState.platform != null?AppState.platform:"Unknown"));
        // Attribute 9 is 99 when setting 13 equals 1, and 1 for any other value.
        if(AppState.getSetting(13) == 1) {
            packet.addAttribute(new Attribute((short) 9, (byte) 99));
        } else {
            packet.addAttribute(new Attribute((short) 9, (byte) 1));
        }

        packet.addAttribute(new Attribute((short) 11, AppState.platformCode));
        // The usable area is reported, not the raw display size. For example, a 240x320 display
        // with displayMargin 40 sends 234 and 280.
        packet.addAttribute(new Attribute((short) 12, AppState.displayWidth - 6));
        packet.addAttribute(new Attribute((short) 13, AppState.displayHeight - AppState.displayMargin));
        // Index 14 is the one a 912 reply writes through AppState.setIntSetting, so whatever value
        // that reply stored is reported at the next login.
        packet.addAttribute(new Attribute((short) 14, AppState.getSetting(14)));
        this.enqueue(packet);
    }

    /**
     * A flag of 0 sends a bare 805 carrying only the two strings. Any other flag sends 800 with
     * type and flag as bytes 4 and 5. On an 800 success with type 1, first and second become
     * AppState.pendingHeader and pendingBody and a Confirm menu opens.
     */
    public final void sendConfirmation(String first, String second, int type, int flag) {
        Packet packet;
        if(flag == 0) {
            packet = new Packet((short) 805);
        } else {
            (packet = new Packet((short) 800)).addAttribute(new Attribute((short) 4, (byte) type));
            packet.addAttribute(new Attribute((short) 5, (byte) flag));
        }

        packet.addAttribute(new Attribute((short) 1, first));
        packet.addAttribute(new Attribute((short) 2, second));
        this.enqueue(packet);
    }

    /**
     * Sends the packet kept in screen.pendingSettings by a matched 906 reply again, after changing
     * its command to 907 in place, so every attribute it holds goes back as it is. The 907 success
     * then marks each linked account whose attribute is present as enabled.
     */
    public final void resendProfileRequest() {
        Packet packet;
        (packet = this.screen.pendingSettings).command = (short) 907;
        this.enqueue(packet);
    }

    /**
     * Attributes 2 and 3 are added only for command 206; any other type carries just the value
     * byte. A 206 success or error during screen.stage 1 advances screen.step from 85 through 89.
     */
    public final void sendFlaggedSetting(short type, int value, int option, boolean flag) {
        Packet packet;
        (packet = new Packet(type)).addAttribute(new Attribute((short) 1, (byte) value));
        if(type == 206) {
            packet.addAttribute(new Attribute((short) 2, (byte) option));
            packet.addAttribute(new Attribute((short) 3, flag?(byte) 1:0));
        }

        this.enqueue(packet);
    }

    /**
     * Clears screen.menu so the first 701 reply starts a new Chat Rooms menu. Optional parts are
     * left out when category is null, page is -1 or search is null. With search set, 701 replies
     * collect in screen.pendingRooms and the 702 reply calls showChatRooms instead of adding
     * paging items.
     */
    public final void sendRoomListRequest(String category, int page, String search) {
        this.screen.menu = null;
        Packet packet = new Packet((short) 700);
        if(category != null) {
            packet.addAttribute(new Attribute((short) 1, category));
        }

        if(page != -1) {
            packet.addAttribute(new Attribute((short) 2, (byte) page));
        }

        if(search != null) {
            packet.addAttribute(new Attribute((short) 3, search));
        }

        this.enqueue(packet);
    }

    /**
     * The booleans become bytes 1 and 0. A matched success or 402 reply to this 413 removes
     * element 0 of screen.messages, the oldest pair appended by a 412 reply.
     */
    public final void sendContactUpdate(String name, boolean firstFlag, boolean secondFlag, int id) {
        Packet packet;
        (packet = new Packet((short) 413)).addAttribute(new Attribute((short) 1, name));
        packet.addAttribute(new Attribute((short) 2, firstFlag?(byte) 1:0));
        packet.addAttribute(new Attribute((short) 3, id));
        packet.addAttribute(new Attribute((short) 4, secondFlag?(byte) 1:0));
        this.enqueue(packet);
    }

    public final void sendPresence(int presence) {
        Packet packet;
        (packet = new Packet((short) 7)).addAttribute(new Attribute((short) 1, presence));
        this.enqueue(packet);
    }

    /**
     * Used internally after a 203 sign-in reply to queue command 400, which run waits up to 90
     * seconds for.
     */
    public final void sendEmptyPacket(short type) {
        this.enqueue(new Packet(type));
    }

    // Sends the hash of the server challenge followed by the lower-cased password.
    private void sendHashedLogin(String password, String challenge) {
        // For example, challenge "abc" and password "PW" hash the string "abcpw" with
        // String.hashCode, and only that int goes out as attribute 1. A null challenge contributes
        // the text "null" through String.valueOf.
        Packet packet;
        (packet = new Packet((short) 202)).addAttribute(new Attribute((short) 1, (new StringBuffer(String.valueOf(challenge))).append(password.toLowerCase()).toString().hashCode()));
        this.enqueue(packet);
    }

    /**
     * Command 900; a matched success reply shows the reply's first attribute in a Success alert.
     */
    public final void sendTextMessage(String first, String second) {
        Packet packet;
        (packet = new Packet((short) 900)).addAttribute(new Attribute((short) 1, first));
        packet.addAttribute(new Attribute((short) 2, second));
        this.enqueue(packet);
    }

    /**
     * Type 2 uses AppState.sessionUser as the sender, and every other type uses credentials[0].
     * Attribute 3 is fixed at 1, and attribute 5 is left out when id is -1. Attribute 8 carries
     * data when it is non-null and text otherwise. For replies, the type decides: types 2 and 9
     * get alerts, and errors for types 1, 4, 5, 6 and 8 are written into the chat.
     */
    public final void sendMediaMessage(short type, String recipient, int id, String text, byte[] data, short format) {
        Packet packet;
        (packet = new Packet((short) 500)).addAttribute(new Attribute((short) 1, (byte) type));
        packet.addAttribute(new Attribute((short) 2, type == 2?AppState.sessionUser:credentials[0]));
        packet.addAttribute(new Attribute((short) 3, (byte) 1));
        packet.addAttribute(new Attribute((short) 4, recipient));
        if(id != -1) {
            packet.addAttribute(new Attribute((short) 5, id));
        }

        packet.addAttribute(new Attribute((short) 6, format));
        if(data == null) {
            packet.addAttribute(new Attribute((short) 8, text));
        } else {
            packet.addAttribute(new Attribute((short) 8, data));
        }

        this.enqueue(packet);
    }

    /**
     * Differs from sendMediaMessage in three ways: the caller sets attribute 3, the sender is
     * always credentials[0], and there is no attribute 5. An error reply when attribute 3 is above
     * 1 is passed to chatManager with the recipient as the extra string.
     */
    public final void sendMediaMessageAlt(short type, String recipient, String text, int destination, byte[] data, short format) {
        Packet packet;
        (packet = new Packet((short) 500)).addAttribute(new Attribute((short) 1, (byte) type));
        packet.addAttribute(new Attribute((short) 2, credentials[0]));
        packet.addAttribute(new Attribute((short) 3, (byte) destination));
        packet.addAttribute(new Attribute((short) 4, recipient));
        packet.addAttribute(new Attribute((short) 6, format));
        if(data == null) {
            packet.addAttribute(new Attribute((short) 8, text));
        } else {
            packet.addAttribute(new Attribute((short) 8, data));
        }

        this.enqueue(packet);
    }

    /**
     * Generic command with one int under attribute 1. For example, a command-6 reply picks its
     * form from this value: 1, 2, 4 or 34, or 5.
     */
    public final void sendTypedInt(short type, int value) {
        Packet packet;
        (packet = new Packet(type)).addAttribute(new Attribute((short) 1, value));
        this.enqueue(packet);
    }

    /**
     * Command 408 with the name as attribute 2. A matched 401 reply to it stores the returned
     * contact and completes the request.
     */
    public final void sendRemoveContact(String name) {
        Packet packet;
        (packet = new Packet((short) 408)).addAttribute(new Attribute((short) 2, name));
        this.enqueue(packet);
    }

    /**
     * Command 410. On success, friendList.renameGroup is called with the name taken from attribute
     * 2.
     */
    public final void sendGroupAssignment(String name, int groupId) {
        Packet packet;
        (packet = new Packet((short) 410)).addAttribute(new Attribute((short) 1, groupId));
        packet.addAttribute(new Attribute((short) 2, name));
        this.enqueue(packet);
    }

    /**
     * Command 600. On success, AppState.state becomes 10 and the screen whose id
     * screen.statusBar.getStatusCode() returns is shown.
     */
    public final void sendStatus(int status) {
        Packet packet;
        (packet = new Packet((short) 600)).addAttribute(new Attribute((short) 1, (byte) status));
        this.enqueue(packet);
    }

    /**
     * Command 411. On success, if screen.selectedBuddy passes friendList.checkBuddy, its property
     * 54 is set to second and it is stored again. Otherwise the group at first's index is
     * selected.
     */
    public final void sendIntPair(int first, int second) {
        Packet packet;
        (packet = new Packet((short) 411)).addAttribute(new Attribute((short) 1, first));
        packet.addAttribute(new Attribute((short) 2, second));
        this.enqueue(packet);
    }

    public final void sendCloseRequest() {
        Packet packet;
        (packet = new Packet((short) 415)).addAttribute(new Attribute((short) 1, (byte) 2));
        this.enqueue(packet);
    }

    /**
     * Builds command 405 from the non-null strings only, plus attribute 2 unless it is -1.
     * Attribute 24, the flag as 1 or 0, travels only together with attribute 12. A matched success
     * shows the main screen in state 10, and a matched 402 reply stores the contact it describes.
     */
    public final void sendJoinRoom(String attr3, String attr8, String attr12, String attr16, String attr14, String attr18, String attr22, int attr2, boolean flag) {
        Packet packet = new Packet((short) 405);
        if(attr2 != -1) {
            packet.addAttribute(new Attribute((short) 2, attr2));
        }

        if(attr3 != null) {
            packet.addAttribute(new Attribute((short) 3, attr3));
        }

        if(attr12 != null) {
            packet.addAttribute(new Attribute((short) 12, attr12));
            packet.addAttribute(new Attribute((short) 24, flag?(byte) 1:0));
        }

        if(attr14 != null) {
            packet.addAttribute(new Attribute((short) 14, attr14));
        }

        if(attr16 != null) {
            packet.addAttribute(new Attribute((short) 16, attr16));
        }

        if(attr18 != null) {
            packet.addAttribute(new Attribute((short) 18, attr18));
        }

        if(attr22 != null) {
            packet.addAttribute(new Attribute((short) 22, attr22));
        }

        if(attr8 != null) {
            packet.addAttribute(new Attribute((short) 8, attr8));
        }

        this.enqueue(packet);
    }

    /**
     * Like sendJoinRoom but command 407. Attribute 1 is written first and attribute 2 last, both
     * always present, and there is no flag. A matched 402 reply also passes screen.selectedBuddy
     * through friendList.checkBuddy.
     */
    public final void sendCreateRoom(String attr3, String attr8, String attr12, String attr14, String attr18, String attr16, String attr22, int attr1, int attr2) {
        Packet packet;
        (packet = new Packet((short) 407)).addAttribute(new Attribute((short) 1, attr1));
        if(attr3 != null) {
            packet.addAttribute(new Attribute((short) 3, attr3));
        }

        if(attr22 != null) {
            packet.addAttribute(new Attribute((short) 22, attr22));
        }

        if(attr8 != null) {
            packet.addAttribute(new Attribute((short) 8, attr8));
        }

        if(attr12 != null) {
            packet.addAttribute(new Attribute((short) 12, attr12));
        }

        if(attr14 != null) {
            packet.addAttribute(new Attribute((short) 14, attr14));
        }

        if(attr16 != null) {
            packet.addAttribute(new Attribute((short) 16, attr16));
        }

        if(attr18 != null) {
            packet.addAttribute(new Attribute((short) 18, attr18));
        }

        packet.addAttribute(new Attribute((short) 2, attr2));
        this.enqueue(packet);
    }

    /**
     * Lets another thread end run's timed wait without delivering packets. Because it is
     * synchronized, it can only enter while run is inside wait or outside its send block.
     */
    public final synchronized void wakeUp() {
        this.responseReceived = true;
        this.notify();
    }

    /**
     * Synchronized on this, so it overlaps run's send block only while run is inside wait. Packets
     * in responses are handled in array order against a local copy of currentRequest, and the
     * branches that finish a request set responseReceived and notify. A pending command 300 exits
     * the app before any reply is looked at.
     */
    public final synchronized void handleResponses(Packet[] responses) {
        Packet request;
        if((request = this.currentRequest) != null && request.getCommand() == 300) {
            this.midlet.exitApp();
        } else {
            if(responses != null) {
                for(int i = 0; i < responses.length; ++i) {
                    // Command 0 is an error reply; run also builds one from exceptions, with the
                    // message in attribute 2. It acts only while a request is pending, by
                    // switching on that request's command.
                    switch(responses[i].getCommand()) {
                        case 0:
                            if(request != null) {
                                this.screen.statusBar.clear();
                                switch(request.getCommand()) {
                                    // A failed login drops the client and restores
                                    // Main.connectionState from setting 10, so the next send
                                    // builds and connects a new client.
                                    case 200:
                                        this.connected = false;
                                        if(this.connection != null) {
                                            this.connection.disconnect();
                                            this.connection = null;
                                            Main.connectionState = AppState.getSetting(10);
                                        }

                                        this.screen.showAlert(responses[i].getStringAttribute((short) 2), AppState.alertType, "Error", this.screen.statusBar.getStatusCode(), AppState.state, 21);
                                        this.signingIn = false;
                                        break;
                                    case 206:
                                        this.screen.showAlert(responses[i].getStringAttribute((short) 2), AppState.alertType, "Error", this.screen.statusBar.getStatusCode(), AppState.state, 21);
                                        // During stage 1 an error still moves on to the next
                                        // linked account. Steps 85, 86, 87 and 88 set their own
                                        // pending flag and advance to 86 through 89, and step 89
                                        // is left as it is.
                                        if(this.screen.stage == 1) {
                                            if(this.screen.step == 85) {
                                                AppState.msnPending = true;
                                                this.screen.step = 86;
                                                this.screen.nextStep();
                                            } else if(this.screen.step == 86) {
                                                AppState.yahooPending = true;
                                                this.screen.step = 87;
                                                this.screen.nextStep();
                                            } else if(this.screen.step == 87) {
                                                AppState.gtalkPending = true;
                                                this.screen.step = 88;
                                                this.screen.nextStep();
                                            } else if(this.screen.step == 88) {
                                                AppState.aimPending = true;
                                                this.screen.step = 89;
                                                this.screen.nextStep();
                                            }
                                        }
                                        break;
                                    case 300:
                                        this.midlet.exitApp();
                                        break;
                                    case 500:
                                        // The request's type byte picks the target: types 1, 4, 5,
                                        // 6 and 8 write into the chat, types 2 and 9 raise an
                                        // alert, and other types do nothing.
                                        switch((short) request.getByteAttribute((short) 1).byteValue()) {
                                            case 1:
                                            case 4:
                                            case 5:
                                            case 6:
                                            case 8:
                                                // With attribute 5 present, the error goes to that
                                                // chat by its int. With attribute 3 above 1, it goes
                                                // by recipient as the extra argument. Otherwise it
                                                // goes by recipient name with destination 1.
                                                if(request.getIntAttribute((short) 5) != null) {
                                                    this.chatManager.addChatMessage(2, request.getIntAttribute((short) 5).intValue(), responses[i].getStringAttribute((short) 2), request.getByteAttribute((short) 1).byteValue(), request.getStringAttribute((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                                } else if(request.getByteAttribute((short) 3) != null && request.getByteAttribute((short) 3).byteValue() > 1) {
                                                    this.chatManager.addChatMessage(2, -1, responses[i].getStringAttribute((short) 2), request.getByteAttribute((short) 1).byteValue(), null, "Error", request.getByteAttribute((short) 3).byteValue(), request.getStringAttribute((short) 4), null, (short) 1, -1, -1);
                                                } else {
                                                    this.chatManager.addChatMessage(2, -1, responses[i].getStringAttribute((short) 2), request.getByteAttribute((short) 1).byteValue(), request.getStringAttribute((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                                }
                                                break;
                                            case 2:
                                            case 9:
                                                this.screen.showAlert(responses[i].getStringAttribute((short) 2), AppState.alertType, "Error", this.screen.statusBar.getStatusCode(), AppState.state, 21);
                                        }
                                        break;
                                    case 913:
                                        // Records the requested icon as "not found" and redraws
                                        // the lists. The break inside synchronized leaves the
                                        // switch after releasing IconPicker.cache.
                                        synchronized(IconPicker.cache) {
                                            IconPicker.addIconText(request.getStringAttribute((short) 1), AppState.getLabel(41), null, "not found");
                                            this.screen.refreshLists();
                                            break;
                                        }
                                    default:
                                        this.screen.showAlert(responses[i].getStringAttribute((short) 2), AppState.alertType, "Error", this.screen.statusBar.getStatusCode(), AppState.state, 21);
                                }

                                // Every handled error reaches this point, including 300 after
                                // exitApp and the default alert, so each one completes the
                                // request.
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        // Command 1 is success. Replies to 998 and 999 are accepted without a
                        // flags check, and all others need flags equal to the request's or not
                        // above 0.
                        case 1:
                            if(request != null && request.getCommand() == 998) {
                                AppState.loginDone = 1;
                                this.responseReceived = true;
                                this.notify();
                            } else if(request != null && request.getCommand() == 999) {
                                if(responses[i].getBytesAttribute((short) 2) != null) {
                                    // Request attribute 2 is the requestId given to
                                    // sendStatusCode. Reply attribute 1 is passed along only when
                                    // bytes came back, and -1 otherwise.
                                    this.screen.showBinary(responses[i].getBytesAttribute((short) 2), request.getIntAttribute((short) 2).intValue(), responses[i].getIntAttribute((short) 1).intValue());
                                } else {
                                    this.screen.showBinary((byte[]) null, request.getIntAttribute((short) 2).intValue(), -1);
                                }

                                this.responseReceived = true;
                                this.notify();
                            } else if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                this.screen.statusBar.clear();
                                switch(request.getCommand()) {
                                    case 103:
                                        // A successful registration becomes the saved sign-in and
                                        // is read straight back into credentials.
                                        saveCredentials(request.getStringAttribute((short) 1), request.getStringAttribute((short) 2));
                                        loadCredentials();
                                        this.screen.showAlert(responses[i].getStringAttribute((short) 1), 12, "Success", 0, 15, 20);
                                        break;
                                    case 204:
                                        AppState.accountActive = true;
                                        this.screen.showAlert(responses[i].getStringAttribute((short) 1), 18, "Success", 0, 10, 20);
                                        break;
                                    case 205:
                                        this.screen.showScreen(0);
                                        AppState.state = 41;
                                        AppState.sessionUser = request.getStringAttribute((short) 1);
                                        break;
                                    // Outside stage 1, the current step's pending flag is set
                                    // without advancing the step, after state 10 and the main
                                    // screen are restored.
                                    case 206:
                                        if(this.screen.stage == 1) {
                                            if(this.screen.step == 85) {
                                                AppState.msnPending = true;
                                                this.screen.step = 86;
                                                this.screen.nextStep();
                                            } else if(this.screen.step == 86) {
                                                AppState.yahooPending = true;
                                                this.screen.step = 87;
                                                this.screen.nextStep();
                                            } else if(this.screen.step == 87) {
                                                AppState.gtalkPending = true;
                                                this.screen.step = 88;
                                                this.screen.nextStep();
                                            } else if(this.screen.step == 88) {
                                                AppState.aimPending = true;
                                                this.screen.step = 89;
                                                this.screen.nextStep();
                                            }
                                        } else {
                                            AppState.state = 10;
                                            this.screen.showScreen(0);
                                            if(this.screen.step == 85) {
                                                AppState.msnPending = true;
                                            } else if(this.screen.step == 86) {
                                                AppState.yahooPending = true;
                                            } else if(this.screen.step == 87) {
                                                AppState.gtalkPending = true;
                                            } else if(this.screen.step == 88) {
                                                AppState.aimPending = true;
                                            }
                                        }
                                        break;
                                    case 302:
                                        AppState.state = 10;
                                        this.screen.showScreen(24);
                                        this.screen.updateScreen();
                                        break;
                                    case 405:
                                        this.screen.showScreen(0);
                                        AppState.state = 10;
                                        break;
                                    case 406:
                                    case 409:
                                    case 410:
                                    case 413:
                                    case 414:
                                        // These commands first update the roster, the group or the
                                        // message queue, and then all of them return to state 10
                                        // and the main screen.
                                        if(request.getCommand() == 406) {
                                            this.friendList.checkBuddy(this.screen.selectedBuddy);
                                        } else if(request.getCommand() == 409) {
                                            this.friendList.checkBuddy(this.screen.pendingBuddy);
                                        } else if(request.getCommand() == 410) {
                                            this.friendList.renameGroup(request.getStringAttribute((short) 2));
                                        } else if(request.getCommand() == 413 || request.getCommand() == 414) {
                                            // 413 and 414 answer the oldest name and text pair a
                                            // 412 reply appended, so element 0 is removed under
                                            // the same vector lock used when adding.
                                            synchronized(this.screen.messages) {
                                                this.screen.messages.removeElementAt(0);
                                            }
                                        }

                                        AppState.state = 10;
                                        this.screen.showScreen(0);
                                        break;
                                    case 411:
                                        // pendingChat keeps the buddy so that its property 54 can
                                        // take the request's second int once checkBuddy accepts
                                        // it.
                                        pendingChat = this.screen.selectedBuddy;
                                        if(this.friendList.checkBuddy(this.screen.selectedBuddy)) {
                                            pendingChat.setProperty(54, (new StringBuffer()).append(request.getIntAttribute((short) 2).intValue()).toString());
                                            this.friendList.storeBuddy(pendingChat, true, false);
                                        } else {
                                            this.friendList.selectGroup(this.friendList.indexOfId(request.getIntAttribute((short) 1).intValue()));
                                        }
                                        this.screen.showScreen(0);
                                        break;
                                    case 417:
                                    case 703:
                                    case 705:
                                    case 706:
                                    case 709:
                                    case 710:
                                    case 752:
                                        this.screen.showScreen(0);
                                        // 703 and 705 also set the display name from request
                                        // attribute 1, and force state 10 unless the state is
                                        // already 10 or 6.
                                        if(request.getCommand() == 703 || request.getCommand() == 705) {
                                            if(AppState.state != 10 && AppState.state != 6) {
                                                AppState.state = 10;
                                            }

                                            AppState.setDisplayName(request.getStringAttribute((short) 1));
                                        }
                                        break;
                                    // The type byte separates SMS (2), mail (9) and photo formats
                                    // 2 or 5. Any other send only completes the request and
                                    // returns, so later packets in this batch and the final
                                    // repaint are skipped.
                                    case 500:
                                        if((short) request.getByteAttribute((short) 1).byteValue() == 2) {
                                            this.screen.showAlert("Your SMS has been sent.", 43, "Sending SMS...", 0, AppState.state, 20);
                                        } else if((short) request.getByteAttribute((short) 1).byteValue() == 9) {
                                            this.screen.showAlert(responses[i].getStringAttribute((short) 1), 43, "Send Mail", 0, AppState.state, 20);
                                        } else if(request.getShortAttribute((short) 6) != null && (request.getShortAttribute((short) 6).shortValue() == 2 || request.getShortAttribute((short) 6).shortValue() == 5)) {
                                            this.chatManager.addChatMessage(2, request.getIntAttribute((short) 5) != null?request.getIntAttribute((short) 5).intValue():-1, "Photo Sent!", request.getByteAttribute((short) 1).byteValue(), request.getStringAttribute((short) 4) != null?request.getStringAttribute((short) 4).toString():null, "Info", request.getByteAttribute((short) 3).byteValue(), request.getStringAttribute((short) 4), null, (short) 1, -1, -1);
                                        } else {
                                            this.responseReceived = true;
                                            this.notify();
                                            return;
                                        }
                                        break;
                                    case 504:
                                        if(responses[i].getStringAttribute((short) 1) != null) {
                                            this.screen.showPrompt(responses[i].getStringAttribute((short) 1), null, 48);
                                        } else {
                                            this.screen.showPrompt(AppState.greeting, null, 48);
                                        }
                                        break;
                                    case 600:
                                        AppState.state = 10;
                                        this.screen.showScreen(this.screen.statusBar.getStatusCode());
                                        break;
                                    case 704:
                                    case 753:
                                        this.screen.showScreen(0);
                                        this.chatManager.refreshChats();
                                        break;
                                    case 800:
                                        // Byte 4 is the type from sendConfirmation. Type 1 stores
                                        // both strings, sets alertType 29 and shows the reply text
                                        // wrapped in a Confirm menu on screen 22.
                                        if(request.getByteAttribute((short) 4).byteValue() == 1) {
                                            AppState.pendingHeader = request.getStringAttribute((short) 1);
                                            AppState.pendingBody = request.getStringAttribute((short) 2);
                                            AppState.alertType = 29;
                                            this.screen.confirmMenu = new ListMenu(this.screen, 22, "Confirm", 0);
                                            this.screen.confirmMenu.wrapText(responses[i].getStringAttribute((short) 1));
                                            this.screen.showScreen(22);
                                        } else {
                                            this.screen.showAlert(responses[i].getStringAttribute((short) 1), 16, "Success", 0, 10, 20);
                                        }
                                        break;
                                    case 805:
                                        this.screen.showAlert(responses[i].getStringAttribute((short) 1), 43, "Info", 0, AppState.state, 20);
                                        break;
                                    case 900:
                                        this.screen.showAlert(responses[i].getStringAttribute((short) 1), 16, "Success", 0, 10, 20);
                                        break;
                                    case 904:
                                        this.screen.showScreen(0);
                                        AppState.state = 15;
                                        break;
                                    case 907:
                                        // In stage 3, the current step's enabled flag is cleared
                                        // and the stage moves to 4. In any other stage, each
                                        // account whose attribute (15, 18, 24 or 21) is present in
                                        // the sent packet is marked enabled.
                                        if(this.screen.stage == 3) {
                                            if(this.screen.step == 85) {
                                                AppState.msnEnabled = false;
                                            } else if(this.screen.step == 86) {
                                                AppState.yahooEnabled = false;
                                            } else if(this.screen.step == 87) {
                                                AppState.gtalkEnabled = false;
                                            } else if(this.screen.step == 88) {
                                                AppState.aimEnabled = false;
                                            }

                                            this.screen.stage = 4;
                                            this.screen.updateScreen();
                                        } else {
                                            if(request.getStringAttribute((short) 15) != null) {
                                                AppState.msnEnabled = true;
                                            }

                                            if(request.getStringAttribute((short) 18) != null) {
                                                AppState.yahooEnabled = true;
                                            }

                                            if(request.getStringAttribute((short) 24) != null) {
                                                AppState.gtalkEnabled = true;
                                            }

                                            if(request.getStringAttribute((short) 21) != null) {
                                                AppState.aimEnabled = true;
                                            }

                                            // Stage 0 switches the menu state to 3. Any other
                                            // stage moves to 4 with state 10.
                                            if(this.screen.stage == 0) {
                                                this.screen.setMenuState(3);
                                            } else {
                                                this.screen.stage = 4;
                                                AppState.state = 10;
                                                this.screen.updateScreen();
                                            }
                                        }
                                        break;
                                    case 910:
                                        // currentRequest is the same packet as request here,
                                        // because run does not replace it while this synchronized
                                        // method runs.
                                        switch(this.currentRequest.getAttribute((short) 1).getValue()) {
                                            case 1:
                                                AppState.greeting = responses[i].getStringAttribute((short) 1);
                                                break;
                                            case 3:
                                                AppState.nickname = responses[i].getStringAttribute((short) 1);
                                                break;
                                            case 4:
                                                AppState.statusMessage = responses[i].getStringAttribute((short) 1);
                                                break;
                                            case 5:
                                                AppState.awayMessage = responses[i].getStringAttribute((short) 1);
                                                break;
                                            case 6:
                                                AppState.busyMessage = responses[i].getStringAttribute((short) 1);
                                        }

                                        // Selector 2 opens the prompt in mode 44, and every other
                                        // selector opens it in mode 48.
                                        this.screen.showPrompt(responses[i].getStringAttribute((short) 1), null, this.currentRequest.getAttribute((short) 1).getValue().byteValue() == 2?44:48);
                                        break;
                                    default:
                                        break;
                                }

                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        // Command 3 in state 42 or 13 records the gateway in use: connection mode
                        // as setting 10, host and port as settings 1 and 2. It then drops the
                        // client so the next send builds a new one.
                        case 3:
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                if(AppState.state == 42 || AppState.state == 13) {
                                    this.screen.statusBar.clear();
                                    this.screen.showScreen(0);
                                    AppState.setIntSetting(10, Main.connectionState);
                                    AppState.setStringSetting(1, GatewayClient.gatewayHost);
                                    AppState.setStringSetting(2, GatewayClient.gatewayPort);
                                    // AppState.reconnecting chooses state 15 over 43.
                                    if(AppState.reconnecting) {
                                        AppState.state = 15;
                                    } else {
                                        AppState.state = 43;
                                    }

                                    this.connection.disconnect();
                                    this.connection = null;
                                }

                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        // Notice text and code are stored without completing any request.
                        case 5:
                            AppState.noticeText = responses[i].getStringAttribute((short) 2);
                            AppState.noticeCode = responses[i].getByteAttribute((short) 3);
                            break;
                        case 6:
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                this.screen.statusBar.clear();
                                // Request attribute 1 picks the form: 1 room search, 2 room
                                // creation, 4 or 34 call, 5 registration help. Any other value
                                // leaves searchForm and state as they were but still shows screen
                                // 0.
                                if(request.getIntAttribute((short) 1).intValue() == 1) {
                                    this.screen.searchForm = new Form("Search Room", 35, responses[i].getStringAttribute((short) 1));
                                    AppState.state = 35;
                                } else if(request.getIntAttribute((short) 1).intValue() == 2) {
                                    this.screen.searchForm = new Form("Create Room", 12, responses[i].getStringAttribute((short) 1));
                                    AppState.state = 12;
                                } else if(request.getIntAttribute((short) 1).intValue() == 4 || request.getIntAttribute((short) 1).intValue() == 34) {
                                    this.screen.searchForm = new Form("Make Call", 18, responses[i].getStringAttribute((short) 1));
                                    AppState.state = 18;
                                } else if(request.getIntAttribute((short) 1).intValue() == 5) {
                                    this.screen.searchForm = new Form("Registration Help?", 36, responses[i].getStringAttribute((short) 1));
                                    AppState.state = 36;
                                }

                                this.screen.showScreen(0);
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        // Opens the registration form and keeps the reply in Form.pendingPacket
                        // for a later 104 to extend. It completes the request whatever the flags
                        // are.
                        case 102:
                            AppState.state = 30;
                            Form.pendingPacket = responses[i];
                            this.screen.form = new Form("Registration", 30, null);
                            this.screen.showScreen(0);
                            this.responseReceived = true;
                            this.notify();
                            break;
                        // Registration error: attributes 2 and 3 are appended to the packet a 102
                        // reply left in Form.pendingPacket, so that must already be set. The form
                        // fields are refilled from the sent 103 packet, or from empty strings when
                        // none is pending.
                        case 104:
                            this.screen.statusBar.clear();
                            Form.pendingPacket.addAttribute(new Attribute((short) 2, responses[i].getStringAttribute((short) 2)));
                            Form.pendingPacket.addAttribute(new Attribute((short) 3, responses[i].getBytesAttribute((short) 3)));
                            this.screen.form = new Form("Registration", 30, null);
                            this.screen.form.setField("Username", this.currentRequest == null?"":this.currentRequest.getStringAttribute((short) 1));
                            this.screen.form.setField("Password", this.currentRequest == null?"":this.currentRequest.getStringAttribute((short) 2));
                            this.screen.form.setField("Mobile Number", this.currentRequest == null?"":this.currentRequest.getStringAttribute((short) 3));
                            this.screen.showAlert(responses[i].getStringAttribute((short) 1), AppState.alertType, "Error", 0, 30, 21);
                            this.responseReceived = true;
                            this.notify();
                            break;
                        // Login challenge: attribute 2 becomes GatewayClient.sessionId, and
                        // attribute 1 is hashed with credentials[1] and queued as a 202.
                        case 201:
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                GatewayClient.sessionId = responses[i].getStringAttribute((short) 2);
                                this.screen.statusBar.setStatus("Logging in...");
                                this.sendHashedLogin(credentials[1], responses[i].getStringAttribute((short) 1));
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        // Account data. For each linked-account byte, 0 means off, any other value
                        // enabled, and 2 enabled and pending; for example, a 2 sets both flags and
                        // a 1 only the enabled one.
                        case 203:
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                this.signingIn = true;
                                AppState.sessionUser = responses[i].getStringAttribute((short) 1);
                                AppState.accountActive = responses[i].getByteAttribute((short) 2).byteValue() != 0;
                                AppState.msnEnabled = responses[i].getByteAttribute((short) 6).byteValue() != 0;
                                AppState.msnPending = responses[i].getByteAttribute((short) 6).byteValue() == 2;
                                AppState.gtalkEnabled = responses[i].getByteAttribute((short) 17).byteValue() != 0;
                                AppState.gtalkPending = responses[i].getByteAttribute((short) 17).byteValue() == 2;
                                AppState.yahooEnabled = responses[i].getByteAttribute((short) 8).byteValue() != 0;
                                AppState.yahooPending = responses[i].getByteAttribute((short) 8).byteValue() == 2;
                                AppState.aimEnabled = responses[i].getByteAttribute((short) 7).byteValue() != 0;
                                AppState.aimPending = responses[i].getByteAttribute((short) 7).byteValue() == 2;
                                AppState.amountText = responses[i].getStringAttribute((short) 11);
                                responses[i].getStringAttribute((short) 12);
                                // The balance value is read only when the balance text in
                                // attribute 13 is present.
                                if((AppState.balanceInfo = responses[i].getStringAttribute((short) 13)) != null) {
                                    AppState.balanceValue = responses[i].getIntAttribute((short) 14);
                                }

                                if(responses[i].getByteAttribute((short) 18) != null) {
                                    AppState.premiumFlag = responses[i].getByteAttribute((short) 18).byteValue() == 1;
                                }

                                // The roster and the eight AppState lists are emptied before 400
                                // is queued, so the entries later 401, 402 and 911 replies add
                                // start from an empty state.
                                Roster.clearRoster();
                                AppState.list9.removeAllElements();
                                AppState.list6.removeAllElements();
                                AppState.list10.removeAllElements();
                                AppState.list11.removeAllElements();
                                AppState.list12.removeAllElements();
                                AppState.list13.removeAllElements();
                                AppState.list14.removeAllElements();
                                AppState.list8.removeAllElements();
                                (new StringBuffer("Amount (")).append(AppState.amountText).append(")").toString();
                                if(responses[i].getStringAttribute((short) 3) != null) {
                                    if((AppState.paymentType = responses[i].getByteAttribute((short) 4).byteValue()) == 1) {
                                        AppState.paymentInfo = responses[i].getStringAttribute((short) 3);
                                    } else {
                                        AppState.paymentAlt = responses[i].getStringAttribute((short) 3);
                                    }
                                }

                                // userFlags is saved as setting 12, and the icon grid is rebuilt,
                                // only when attribute 16 is present and differs from the current
                                // value.
                                if(responses[i].getIntAttribute((short) 16) != null && AppState.userFlags != responses[i].getIntAttribute((short) 16).intValue()) {
                                    AppState.userFlags = responses[i].getIntAttribute((short) 16);
                                    AppState.setIntSetting(12, AppState.userFlags);
                                    IconPicker.recalcGrid();
                                    IconPicker.pruneSettings();
                                }

                                this.screen.statusBar.setStatus("Visit www.chat-mods.example");
                                // Queues 400. run waits up to 90 seconds for it, and the matched
                                // 403 that ends it sets connected.
                                this.sendEmptyPacket((short) 400);
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        case 207:
                            // With attribute 2 equal to 1, the account coded in attribute 1 (2, 4,
                            // 6 or 3) becomes pending. Otherwise a popup with attribute 3's text
                            // is shown for the first pending account that matches the code,
                            // friendList.setPresence gets 1, 2, 4 or 3, and the pending flag is
                            // cleared. Neither path completes the request.
                            if(responses[i].getByteAttribute((short) 2).byteValue() == 1) {
                                if(responses[i].getByteAttribute((short) 1).byteValue() == 2) {
                                    AppState.msnPending = true;
                                } else if(responses[i].getByteAttribute((short) 1).byteValue() == 4) {
                                    AppState.yahooPending = true;
                                } else if(responses[i].getByteAttribute((short) 1).byteValue() == 6) {
                                    AppState.gtalkPending = true;
                                } else if(responses[i].getByteAttribute((short) 1).byteValue() == 3) {
                                    AppState.aimPending = true;
                                }
                            } else {
                                if(AppState.msnPending && responses[i].getByteAttribute((short) 1).byteValue() == 2) {
                                    this.screen.popup = new ListMenu(this.screen, 21, "MSN", 0);
                                    this.friendList.setPresence(1);
                                    AppState.msnPending = false;
                                } else if(AppState.yahooPending && responses[i].getByteAttribute((short) 1).byteValue() == 4) {
                                    this.screen.popup = new ListMenu(this.screen, 21, "Yahoo!", 0);
                                    this.friendList.setPresence(2);
                                    AppState.yahooPending = false;
                                } else if(AppState.gtalkPending && responses[i].getByteAttribute((short) 1).byteValue() == 6) {
                                    this.screen.popup = new ListMenu(this.screen, 21, "Google Talk", 0);
                                    this.friendList.setPresence(4);
                                    AppState.gtalkPending = false;
                                } else if(AppState.aimPending && responses[i].getByteAttribute((short) 1).byteValue() == 3) {
                                    this.screen.popup = new ListMenu(this.screen, 21, "AIM", 0);
                                    this.friendList.setPresence(3);
                                    AppState.aimPending = false;
                                }

                                this.screen.popup.setText(responses[i].getStringAttribute((short) 3));
                                this.screen.showScreen(21);
                            }
                            break;
                        case 301:
                            // Tears the connection down only during sign-in, but always completes
                            // the request. run also builds a 301 itself when a wait times out.
                            if(this.signingIn) {
                                this.connected = false;
                                this.screen.statusBar.clear();
                                if(this.connection != null) {
                                    this.connection.disconnect();
                                    this.connection = null;
                                    Main.connectionState = AppState.getSetting(10);
                                }

                                this.signingIn = false;
                                this.screen.showAlert(responses[i].getStringAttribute((short) 1), AppState.alertType, "Error", -1, AppState.state, 21);
                                // Makes this.screen the current displayable of screen.startup and
                                // then stops the screen.
                                this.screen.startup.setCurrent(this.screen);
                                this.screen.stop();
                            }

                            this.responseReceived = true;
                            this.notify();
                            break;
                        case 401: {
                            // The contact is built before the flags check. A matched reply to 408
                            // completes that request. Other matched replies store the contact only
                            // if its contactId is not yet in the roster. Unmatched replies store
                            // it with the first flag true.
                            Buddy buddy = new Buddy(responses[i].getStringAttribute((short) 2), responses[i].getIntAttribute((short) 1).intValue(), false, 0);
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                if(request != null && request.getCommand() == 408) {
                                    AppState.state = 10;
                                    this.screen.showScreen(0);
                                    this.screen.statusBar.clear();
                                    this.friendList.storeBuddy(buddy, true, false);
                                    this.responseReceived = true;
                                    this.notify();
                                } else if(this.friendList.indexOfBuddy(buddy.contactId) == -1) {
                                    this.friendList.storeBuddy(buddy, false, false);
                                }
                            } else {
                                this.friendList.storeBuddy(buddy, true, false);
                            }
                            break;
                        }
                        case 402: {
                            // Set once the primary id property (69) has been filled.
                            int primarySet = 0;
                            (pendingMessage = new Buddy((String) null, 99, -1, 0)).setProperty(53, (new StringBuffer()).append(responses[i].getIntAttribute((short) 1)).toString());
                            // Attribute 1 becomes property 53. Each optional attribute fills its
                            // property only when present, and missing status bytes are written as
                            // 99.
                            if(responses[i].getIntAttribute((short) 2) != null) {
                                pendingMessage.setProperty(54, (new StringBuffer()).append(responses[i].getIntAttribute((short) 2)).toString());
                            }

                            if(responses[i].getStringAttribute((short) 3) != null) {
                                pendingMessage.setProperty(4, responses[i].getStringAttribute((short) 3));
                            }

                            if(responses[i].getStringAttribute((short) 8) != null) {
                                pendingMessage.setProperty(1, responses[i].getStringAttribute((short) 8));
                            }

                            if(responses[i].getStringAttribute((short) 12) != null) {
                                pendingMessage.setProperty(57, responses[i].getStringAttribute((short) 12));
                                pendingMessage.setProperty(58, (new StringBuffer()).append(responses[i].getByteAttribute((short) 13).byteValue()).toString());
                                // Property 69 takes the id of the first linked account present,
                                // checked in the order of attributes 12, 14, 18, 22 and then 16.
                                // For example, a reply with only 18 and 16 sets it from
                                // tertiaryId.
                                pendingMessage.setProperty(69, (new StringBuffer()).append(pendingMessage.primaryId).toString());
                                primarySet = 1;
                            }

                            if(responses[i].getStringAttribute((short) 14) != null) {
                                pendingMessage.setProperty(59, responses[i].getStringAttribute((short) 14));
                                pendingMessage.setProperty(60, (new StringBuffer()).append(responses[i].getByteAttribute((short) 15) != null?(int) responses[i].getByteAttribute((short) 15).byteValue():99).toString());
                                if(primarySet == 0) {
                                    pendingMessage.setProperty(69, (new StringBuffer()).append(pendingMessage.secondaryId).toString());
                                    primarySet = 1;
                                }
                            }

                            if(responses[i].getStringAttribute((short) 18) != null) {
                                pendingMessage.setProperty(75, responses[i].getStringAttribute((short) 18));
                                pendingMessage.setProperty(76, (new StringBuffer()).append(responses[i].getByteAttribute((short) 19) != null?(int) responses[i].getByteAttribute((short) 19).byteValue():99).toString());
                                if(primarySet == 0) {
                                    pendingMessage.setProperty(69, (new StringBuffer()).append(pendingMessage.tertiaryId).toString());
                                    primarySet = 1;
                                }
                            }

                            if(responses[i].getStringAttribute((short) 22) != null) {
                                pendingMessage.setProperty(79, responses[i].getStringAttribute((short) 22));
                                pendingMessage.setProperty(80, (new StringBuffer()).append(responses[i].getByteAttribute((short) 23) != null?(int) responses[i].getByteAttribute((short) 23).byteValue():99).toString());
                                if(primarySet == 0) {
                                    pendingMessage.setProperty(69, (new StringBuffer()).append(pendingMessage.quinaryId).toString());
                                    primarySet = 1;
                                }
                            }

                            if(responses[i].getStringAttribute((short) 16) != null) {
                                pendingMessage.setProperty(77, responses[i].getStringAttribute((short) 16));
                                pendingMessage.setProperty(78, (new StringBuffer()).append(responses[i].getByteAttribute((short) 17) != null?(int) responses[i].getByteAttribute((short) 17).byteValue():99).toString());
                                if(primarySet == 0) {
                                    pendingMessage.setProperty(69, (new StringBuffer()).append(pendingMessage.quaternaryId).toString());
                                }
                            }

                            // Completes a pending 405, 407 or 413 when the flags match. Any other
                            // 402 is handled as an unsolicited contact update in the else branch.
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0) && (request.getCommand() == 405 || request.getCommand() == 407 || request.getCommand() == 413)) {
                                this.screen.statusBar.clear();
                                this.screen.showScreen(0);
                                if(request.getCommand() == 407) {
                                    this.friendList.checkBuddy(this.screen.selectedBuddy);
                                }

                                if(request.getCommand() == 413) {
                                    synchronized(this.screen.messages) {
                                        this.screen.messages.removeElementAt(0);
                                    }
                                }

                                this.friendList.storeBuddy(pendingMessage, true, false);
                                // With no active chat the state becomes 10. Otherwise it becomes
                                // 6, and the contact is added to the active chat when that chat's
                                // name equals its userName.
                                if(this.chatManager.getActiveIndex() == -1) {
                                    AppState.state = 10;
                                } else {
                                    AppState.state = 6;
                                    if(this.chatManager.getChat(this.chatManager.getActiveIndex()).getName() != null && this.chatManager.getChat(this.chatManager.getActiveIndex()).getName().equals(pendingMessage.userName)) {
                                        this.chatManager.getChat(this.chatManager.getActiveIndex()).addBuddy(pendingMessage);
                                    }
                                }

                                // Clearing the local request makes every later packet in this
                                // batch count as unsolicited, so a second 402 cannot complete the
                                // same request again.
                                request = null;
                                this.responseReceived = true;
                                this.notify();
                            } else {
                                int index;
                                // For an unsolicited 402, an existing roster entry with the same
                                // id goes through checkBuddy first, and then the new contact is
                                // stored.
                                if((index = this.friendList.indexOfId(responses[i].getIntAttribute((short) 1).intValue())) != -1) {
                                    this.friendList.checkBuddy(Roster.getBuddyAt(index));
                                }

                                this.friendList.storeBuddy(pendingMessage, false, false);
                            }
                            break;
                        }
                        case 403:
                            // Ends the contact download: selects group 0, clears the chat
                            // selection and resets the menu state. It stores the connection mode
                            // in setting 10 if none is stored yet, and sets connected, which
                            // enables run's idle requests.
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                this.screen.statusBar.clear();
                                this.screen.showScreen(0);
                                this.friendList.selectGroup(0);
                                this.chatManager.selectChat(-1);
                                this.screen.setMenuState(0);
                                if(AppState.getSetting(10) == -1) {
                                    AppState.setIntSetting(10, Main.connectionState);
                                }

                                this.connected = true;
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        case 404:
                            // Status update for the contact id in attribute 1. Missing byte
                            // attributes become -1, and the bytes are passed in the order 2, 3, 5,
                            // 4, 7.
                            this.friendList.updateBuddy(responses[i].getIntAttribute((short) 1).intValue(), responses[i].getByteAttribute((short) 2) != null?(int) responses[i].getByteAttribute((short) 2).byteValue():-1, responses[i].getByteAttribute((short) 3) != null?(int) responses[i].getByteAttribute((short) 3).byteValue():-1, responses[i].getByteAttribute((short) 5) != null?(int) responses[i].getByteAttribute((short) 5).byteValue():-1, responses[i].getByteAttribute((short) 4) != null?(int) responses[i].getByteAttribute((short) 4).byteValue():-1, responses[i].getByteAttribute((short) 7) != null?(int) responses[i].getByteAttribute((short) 7).byteValue():-1);
                            break;
                        case 412:
                            // Appends a name and text pair; 413 and 414 successes consume these
                            // from the front.
                            synchronized(this.screen.messages) {
                                String[] entry = new String[] {responses[i].getStringAttribute((short) 1), responses[i].getStringAttribute((short) 2)};
                                this.screen.messages.addElement(entry);
                            }
                            break;
                        case 416: {
                            this.screen.statusBar.clear();
                            this.screen.menu = new ListMenu(this.screen, 34, "Blocked Users", 29);

                            // The user names arrive as one ';'-terminated list.
                            int end;
                            // Each blocked name in attribute 2 must end with ';'. For example,
                            // "ann;bob;" yields indexes 0 to 3 for "ann" and 4 to 7 for "bob", and
                            // start 8 then ends the loop.
                            for(int start = 0; responses[i].getStringAttribute((short) 2) != null && start < responses[i].getStringAttribute((short) 2).length(); start = end + 1) {
                                end = responses[i].getStringAttribute((short) 2).indexOf(";", start);
                                this.screen.menu.addItem(-1, responses[i].getStringAttribute((short) 2).substring(start, end), (byte) 1, null, -1);
                            }

                            // An empty or missing list shows an alert instead of screen 34, and
                            // the request is completed either way.
                            if(this.screen.menu.getCount() == 0) {
                                this.screen.showAlert("Your block list is empty.", AppState.alertType, "Error", 3, AppState.state, 21);
                            } else {
                                this.screen.showScreen(34);
                            }

                            this.responseReceived = true;
                            this.notify();
                            break;
                        }
                        case 500:
                            // Incoming message. Attribute 3 values other than 2 and 3 are passed
                            // with attribute 5, or -1 when it is absent. Values 2 and 3 are passed
                            // with -1 and attribute 4, in mode 4 instead of 1 when attribute 9 is
                            // present.
                            if(responses[i].getByteAttribute((short) 3).byteValue() != 3 && responses[i].getByteAttribute((short) 3).byteValue() != 2) {
                                this.chatManager.addChatMessage(1, responses[i].getIntAttribute((short) 5) != null?responses[i].getIntAttribute((short) 5).intValue():-1, responses[i].getStringAttribute((short) 8), responses[i].getByteAttribute((short) 1).byteValue(), responses[i].getStringAttribute((short) 2), responses[i].getStringAttribute((short) 2), responses[i].getByteAttribute((short) 3).byteValue(), null, responses[i].getStringAttribute((short) 11), responses[i].getShortAttribute((short) 6).shortValue(), responses[i].getIntAttribute((short) 12) != null?responses[i].getIntAttribute((short) 12).intValue():-1, responses[i].getIntAttribute((short) 13) != null?responses[i].getIntAttribute((short) 13).intValue():-1);
                            } else {
                                this.chatManager.addChatMessage(responses[i].getByteAttribute((short) 9) != null?4:1, -1, responses[i].getStringAttribute((short) 8), responses[i].getByteAttribute((short) 1).byteValue(), null, responses[i].getStringAttribute((short) 2), responses[i].getByteAttribute((short) 3).byteValue(), responses[i].getStringAttribute((short) 4), responses[i].getStringAttribute((short) 11), responses[i].getShortAttribute((short) 6).shortValue(), responses[i].getIntAttribute((short) 12) != null?responses[i].getIntAttribute((short) 12).intValue():-1, responses[i].getIntAttribute((short) 13) != null?responses[i].getIntAttribute((short) 13).intValue():-1);
                            }
                            break;
                        case 502:
                            // The packet is handed to the screen while holding screen.chatView's
                            // monitor.
                            synchronized(this.screen.chatView) {
                                this.screen.handlePacket(responses[i]);
                            }
                            break;
                        case 503:
                            AppState.balanceValue = responses[i].getIntAttribute((short) 1);
                            break;
                        case 701:
                            // One room entry. For a search request it is kept in
                            // screen.pendingRooms. Otherwise it is added to the Chat Rooms menu,
                            // which is created unless screen.menu is already in mode 7. Its label
                            // is attribute 4 over attribute 3, for example "(12/50)".
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                if(request.getCommand() == 700 && request.getStringAttribute((short) 3) != null) {
                                    this.screen.pendingRooms.addElement(responses[i]);
                                } else {
                                    if(this.screen.menu == null || this.screen.menu.mode != 7) {
                                        this.screen.menu = new ListMenu(this.screen, 7, "Chat Rooms", 0);
                                    }

                                    this.screen.menu.addItem(40, responses[i].getStringAttribute((short) 1), (byte) 1, new StringBuffer("(").append(responses[i].getIntAttribute((short) 4)).append("/").append(responses[i].getIntAttribute((short) 3)).append(")").toString(), -1);
                                }
                            }
                            break;
                        case 702:
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                this.screen.statusBar.clear();
                                if(request.getCommand() == 700 && request.getStringAttribute((short) 3) != null) {
                                    this.screen.showChatRooms();
                                } else {
                                    if(this.screen.menu != null && this.screen.menu.getCount() != 0) {
                                        // Attribute 1 is the page count. For example, roomPage 2
                                        // of 3 gives the title "Chat Rooms (2/3)", followed by a
                                        // blank separator, Next and Previous; page 1 of 1 adds
                                        // none of them.
                                        this.screen.menu.title = (new StringBuffer("Chat Rooms (")).append(AppState.roomPage).append("/").append(responses[i].getByteAttribute((short) 1).byteValue()).append(")").toString();
                                        if(AppState.roomPage < responses[i].getByteAttribute((short) 1).byteValue() || AppState.roomPage > 1) {
                                            this.screen.menu.addItem(-1, null, (byte) 1, null, -1);
                                        }

                                        if(AppState.roomPage < responses[i].getByteAttribute((short) 1).byteValue()) {
                                            this.screen.menu.addItem(-1, "Next", (byte) 1, null, 4);
                                        }

                                        if(AppState.roomPage > 1) {
                                            this.screen.menu.addItem(-1, "Previous", AppState.roomPage == 1?(byte) 2:1, null, 5);
                                        }
                                    } else {
                                        // With no rooms, the request is completed and the method
                                        // returns before state 10 and screen 7 are set.
                                        this.screen.showAlert("No chat rooms found.", AppState.alertType, "Error", 7, AppState.state, 21);
                                        ((Canvas) this.screen).repaint();
                                        this.responseReceived = true;
                                        this.notify();
                                        return;
                                    }
                                }

                                AppState.state = 10;
                                this.screen.showScreen(7);
                                // Attribute 2 is an optional notice shown over the room list.
                                if(responses[i].getStringAttribute((short) 2) != null) {
                                    this.screen.showAlert(responses[i].getStringAttribute((short) 2), 43, "Info", this.screen.getScreenId(), AppState.state, 20);
                                }

                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        case 708:
                        case 755: {
                            this.screen.statusBar.clear();
                            int start = 0;
                            // alertType chooses the menu: 39 kick, 105 mute, 40 profile, 44 emote
                            // target, 41 private chat, 42 add contact. Attributes 3, 4 and 2 then
                            // hold the ';'-terminated admin, muted and user name lists.
                            if(AppState.alertType == 39) {
                                this.screen.menu = new ListMenu(this.screen, 30, "Kick User", 0);
                                this.screen.showScreen(30);
                            } else if(AppState.alertType == 105) {
                                this.screen.menu = new ListMenu(this.screen, 42, "Mute User", 0);
                                this.screen.showScreen(42);
                            } else if(AppState.alertType == 40 || AppState.alertType == 44) {
                                if(AppState.alertType == 44) {
                                    this.screen.menu = new ListMenu(this.screen, 33, "Emote Target", 0);
                                } else {
                                    this.screen.menu = new ListMenu(this.screen, 33, "View User's Profile", 0);
                                }

                                this.screen.showScreen(33);
                            } else if(AppState.alertType == 41) {
                                this.screen.menu = new ListMenu(this.screen, 31, "Private Chat", 0);
                                this.screen.showScreen(31);
                            } else if(AppState.alertType == 42) {
                                this.screen.menu = new ListMenu(this.screen, 35, "Add to Contact List", 0);
                                this.screen.showScreen(35);
                            }

                            Vector admins = new Vector();
                            Vector muted = new Vector();
                            int end;

                            while(responses[i].getStringAttribute((short) 3) != null && start < responses[i].getStringAttribute((short) 3).length()) {
                                end = responses[i].getStringAttribute((short) 3).indexOf(";", start);
                                admins.addElement(responses[i].getStringAttribute((short) 3).substring(start, end));
                                start = end + 1;
                            }

                            if(responses[i].getStringAttribute((short) 4) != null) {
                                for(start = 0; start < responses[i].getStringAttribute((short) 4).length(); start = end + 1) {
                                    end = responses[i].getStringAttribute((short) 4).indexOf(";", start);
                                    muted.addElement(responses[i].getStringAttribute((short) 4).substring(start, end));
                                }
                            }

                            if(responses[i].getStringAttribute((short) 2) != null) {
                                for(start = 0; start < responses[i].getStringAttribute((short) 2).length(); start = end + 1) {
                                    end = responses[i].getStringAttribute((short) 2).indexOf(";", start);
                                    String userName = responses[i].getStringAttribute((short) 2).substring(start, end);
                                    this.screen.menu.addItem(73, userName, (byte) 1, null, 3);

                                    // A muted user's item is set again with value 2, and gets
                                    // "(Un-mute)" as subtext only in mute mode, alertType 105.
                                    for(int j = 0; j < muted.size(); ++j) {
                                        if(userName.equals(muted.elementAt(j).toString())) {
                                            this.screen.menu.setItem(this.screen.menu.getCount() - 1, 73, userName, (byte) 1, AppState.alertType == 105?"(Un-mute)":null, 2, null);
                                            break;
                                        }
                                    }

                                    // Admins get "(Admin)" as subtext, applied after any mute
                                    // change to the same item.
                                    for(int j = 0; j < admins.size(); ++j) {
                                        if(userName.equals(admins.elementAt(j).toString())) {
                                            this.screen.menu.setSubText(this.screen.menu.getCount() - 1, "(Admin)");
                                            break;
                                        }
                                    }
                                }
                            }

                            // On the add-contact screen, one entry or fewer counts as an empty
                            // room. On the private-chat screen, an "Enter Username" item and a
                            // blank separator are inserted at the top.
                            if(this.screen.getScreenId() == 35 && this.screen.menu.getCount() <= 1) {
                                this.screen.showAlert("The chat room is empty.", AppState.alertType, "Error", 0, AppState.state, 21);
                            } else if(this.screen.getScreenId() == 31) {
                                this.screen.menu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
                                this.screen.menu.insertItem(-1, 1, null, (byte) 1, null);
                            }

                            this.responseReceived = true;
                            this.notify();
                            break;
                        }
                        case 750:
                            // A matched reply to 751 completes it and is shown without attribute
                            // 2. Any other 750 is shown with attribute 2 and completes nothing.
                            if(request != null && request.getCommand() == 751 && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                this.screen.statusBar.clear();
                                this.chatManager.showText(responses[i].getStringAttribute((short) 1), null);
                                this.responseReceived = true;
                                this.notify();
                            } else {
                                this.chatManager.showText(responses[i].getStringAttribute((short) 1), responses[i].getStringAttribute((short) 2));
                            }

                            this.screen.showScreen(0);
                            break;
                        case 804:
                            // Shows a Confirm menu with alertType 28 when attribute 2 is present,
                            // and otherwise a title from attribute 1. It completes the request
                            // only when the flags match.
                            AppState.pendingHeader = responses[i].getStringAttribute((short) 1);
                            if(responses[i].getStringAttribute((short) 2) != null) {
                                AppState.alertType = 28;
                                this.screen.confirmMenu = new ListMenu(this.screen, 22, "Confirm", 0);
                                this.screen.confirmMenu.wrapText(responses[i].getStringAttribute((short) 2));
                                this.screen.showScreen(22);
                            } else {
                                this.screen.showTitle(AppState.pendingHeader);
                            }

                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                AppState.state = 10;
                                this.screen.statusBar.clear();
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        case 906:
                            if(request != null && (responses[i].getFlags() == request.getFlags() || responses[i].getFlags() <= 0)) {
                                // The reply is kept for resendProfileRequest, and screen.step
                                // picks which setup form opens, prefilled from attribute 15, 18,
                                // 24 or 21 when present. A step outside 85 to 88 leaves
                                // screen.form unchanged.
                                this.screen.pendingSettings = responses[i];
                                if(this.screen.step == 85) {
                                    this.screen.form = new Form("MSN Setup", 22, "MSN");
                                    if(responses[i].getStringAttribute((short) 15) != null) {
                                        this.screen.form.setDefaultValue(responses[i].getStringAttribute((short) 15), null);
                                    }
                                } else if(this.screen.step == 86) {
                                    this.screen.form = new Form("Yahoo! Setup", 22, "Yahoo!");
                                    if(responses[i].getStringAttribute((short) 18) != null) {
                                        this.screen.form.setDefaultValue(responses[i].getStringAttribute((short) 18), null);
                                    }
                                } else if(this.screen.step == 88) {
                                    this.screen.form = new Form("AIM Setup", 22, "AIM");
                                    if(responses[i].getStringAttribute((short) 21) != null) {
                                        this.screen.form.setDefaultValue(responses[i].getStringAttribute((short) 21), null);
                                    }
                                } else if(this.screen.step == 87) {
                                    this.screen.form = new Form("Gtalk Setup", 22, "Google Talk");
                                    if(responses[i].getStringAttribute((short) 24) != null) {
                                        this.screen.form.setDefaultValue(responses[i].getStringAttribute((short) 24), null);
                                    }
                                }

                                AppState.state = 22;
                                this.screen.showScreen(0);
                                this.responseReceived = true;
                                this.notify();
                            }
                            break;
                        case 911: {
                            int listType;
                            // Types 1 to 5 are inserted into the matching screen menu at the
                            // position in attribute 2. The break inside each synchronized block
                            // leaves the switch, so these cases do not fall through.
                            switch(listType = responses[i].getIntAttribute((short) 1)) {
                                case 1:
                                    synchronized(this.screen.menuOne) {
                                        this.screen.menuOne.insertItem(-1, responses[i].getIntAttribute((short) 2).intValue(), responses[i].getStringAttribute((short) 3).toString(), (byte) 1, responses[i].getStringAttribute((short) 4).toString());
                                        break;
                                    }
                                case 2:
                                    synchronized(this.screen.menuTwo) {
                                        this.screen.menuTwo.insertItem(-1, responses[i].getIntAttribute((short) 2).intValue(), responses[i].getStringAttribute((short) 3).toString(), (byte) 1, responses[i].getStringAttribute((short) 4).toString());
                                        break;
                                    }
                                case 3:
                                    synchronized(this.screen.menuThree) {
                                        this.screen.menuThree.insertItem(-1, responses[i].getIntAttribute((short) 2).intValue(), responses[i].getStringAttribute((short) 3).toString(), (byte) 1, responses[i].getStringAttribute((short) 4).toString());
                                        break;
                                    }
                                case 4:
                                    synchronized(this.screen.menuFour) {
                                        this.screen.menuFour.insertItem(-1, responses[i].getIntAttribute((short) 2).intValue(), responses[i].getStringAttribute((short) 3).toString(), (byte) 1, responses[i].getStringAttribute((short) 4).toString());
                                        break;
                                    }
                                case 5:
                                    synchronized(this.screen.menuFive) {
                                        this.screen.menuFive.insertItem(-1, responses[i].getIntAttribute((short) 2).intValue(), responses[i].getStringAttribute((short) 3).toString(), (byte) 1, responses[i].getStringAttribute((short) 4).toString());
                                        break;
                                    }
                                default:
                                    // Types 6 and 8 to 14 are appended to the matching AppState
                                    // list as a ConfigEntry, and any other type is dropped.
                                    ConfigEntry entry = new ConfigEntry(-1, responses[i].getStringAttribute((short) 3).toString(), (byte) 1, null, responses[i].getIntAttribute((short) 2), responses[i].getStringAttribute((short) 4).toString());
                                    if(listType == 9) {
                                        synchronized(AppState.list9) {
                                            AppState.list9.addElement(entry);
                                        }
                                    } else if(listType == 6) {
                                        synchronized(AppState.list6) {
                                            AppState.list6.addElement(entry);
                                        }
                                    } else if(listType == 10) {
                                        synchronized(AppState.list10) {
                                            AppState.list10.addElement(entry);
                                        }
                                    } else if(listType == 11) {
                                        synchronized(AppState.list11) {
                                            AppState.list11.addElement(entry);
                                        }
                                    } else if(listType == 12) {
                                        synchronized(AppState.list12) {
                                            AppState.list12.addElement(entry);
                                        }
                                    } else if(listType == 13) {
                                        synchronized(AppState.list13) {
                                            AppState.list13.addElement(entry);
                                        }
                                    } else if(listType == 14) {
                                        synchronized(AppState.list14) {
                                            AppState.list14.addElement(entry);
                                        }
                                    } else if(listType == 8) {
                                        synchronized(AppState.list8) {
                                            AppState.list8.addElement(entry);
                                        }
                                    }
                            }
                            break;
                        }
                        case 912:
                            // Attribute 1 is stored as setting 14, which sendLogin reports back;
                            // the data block is then loaded and persisted.
                            AppState.setIntSetting(14, responses[i].getIntAttribute((short) 1).intValue());
                            AppState.loadData(responses[i].getBytesAttribute((short) 2));
                            AppState.persist();
                            break;
                        case 914:
                            // Adds an icon with its bytes under IconPicker.cache's lock and
                            // completes the request.
                            synchronized(IconPicker.cache) {
                                IconPicker.addIcon(responses[i].getStringAttribute((short) 1), responses[i].getStringAttribute((short) 2), responses[i].getStringAttribute((short) 3), responses[i].getBytesAttribute((short) 4));
                                this.screen.refreshLists();
                            }

                            this.responseReceived = true;
                            this.notify();
                            break;
                        case 915:
                            IconPicker.pruneSettings();
                            break;
                        case 920:
                            // Value 1 scrolls chatView with -1 and value 3 prunes icon settings;
                            // every value ends with a repaint.
                            switch(responses[i].getIntAttribute((short) 1)) {
                                case 1:
                                    this.screen.chatView.scrollTo(-1);
                                    break;
                                case 3:
                                    IconPicker.pruneSettings();
                            }

                            ((Canvas) this.screen).repaint();
                            break;
                        case 916:
                            // Adds a notice without completing any request.
                            AppState.addNotice(responses[i].getStringAttribute((short) 1), responses[i].getStringAttribute((short) 2));
                    }
                }
            } else if(request != null) {
                // A null batch reaches this point only outside Main.statusConnected mode, since
                // run waits instead in that mode. With a request pending, it raises the
                // unexpected-response alert.
                this.screen.statusBar.clear();
                this.screen.showAlert("Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. Unexpected response.", AppState.alertType, "Error", this.screen.statusBar.getStatusCode(), AppState.state, 21);
            }

            ((Canvas) this.screen).repaint();
        }
    }

    /**
     * run calls this when handleResponses throws, and the exception message is appended to the
     * alert text. The client is dropped and the mode restored only during sign-in, but the screen
     * session is reset and stopped in every case.
     */
    public final void handleDisconnect(String reason) {
        this.screen.statusBar.clear();
        this.screen.showAlert((new StringBuffer("Unexpected disconnection. Please reconnect.")).append(reason).toString(), AppState.alertType, "Error", -1, AppState.state, 21);
        if(this.signingIn) {
            if(this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
                Main.connectionState = AppState.getSetting(10);
            }

            this.signingIn = false;
        }

        this.screen.resetSession();
        this.screen.stop();
        ((Canvas) this.screen).repaint();
    }

    /**
     * Endless loop: take a queued packet or decide to idle, send it, then handle the returned
     * replies or wait for them to arrive. Exceptions from connecting or sending become a command-0
     * error packet for handleResponses.
     */
    public final void run() {
        // Numbers each sent request. It is incremented after every send, including idle polls, but
        // not after a one-second idle wait, which continues before reaching the increment.
        short sequence = 0;
        long lastSent = 0L;

        while(true) {
            synchronized(this.pendingPackets) {
                if(this.pendingPackets.isEmpty()) {
                    // Stays idle while the queue is empty unless connected and the last send is
                    // older than 5000 ms in Main.statusOk mode, or 60000 ms otherwise. For
                    // example, when connected in socket mode 61 seconds after the last send, the
                    // next pass sends a keep-alive.
                    if(!this.connected || System.currentTimeMillis() - lastSent <= (Main.connectionState == Main.statusOk?5000:60000)) {
                        try {
                            this.pendingPackets.wait(1000L);
                        } catch (Exception e) {
                            ;
                        }
                        continue;
                    }

                    // Idle for too long while connected: poll or send a keep-alive.
                    if(Main.connectionState == Main.statusOk) {
                        // In Main.statusOk mode a null request goes out as a poll. A command-0
                        // error for it is ignored by handleResponses because request is null.
                        this.currentRequest = null;
                    } else if(Main.connectionState == Main.statusConnected) {
                        this.currentRequest = new Packet((short) 2);
                        // Flags run from 1 for sequence 0 up to 32767 for sequence 32766, which
                        // keeps a stamped request's flags positive.
                        this.currentRequest.setFlags((short) (sequence % 32767 + 1));
                    }
                } else {
                    this.currentRequest = (Packet) this.pendingPackets.firstElement();
                    // Queued packets are stamped the same way as keep-alives; for example, the
                    // packet sent when sequence is 41 carries flags 42.
                    this.currentRequest.setFlags((short) (sequence % 32767 + 1));
                    this.pendingPackets.removeElementAt(0);
                }
            }

            // Cleared before sending so that the wait below can tell whether anything completed
            // this request.
            this.responseReceived = false;

            try {
                if(!this.ensureConnected()) {
                    throw new Exception("Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone.");
                }

                // Holding this monitor keeps handleResponses from running during the send; wait
                // below releases it so replies can be handled.
                synchronized(this) {
                    Packet[] responses;
                    // 999 requests go through requestImage, and all others, including the null
                    // poll, go through sendPacket.
                    if(this.currentRequest != null && this.currentRequest.getCommand() == 999) {
                        responses = this.connection.requestImage(this.currentRequest);
                    } else {
                        responses = this.connection.sendPacket(this.currentRequest);
                    }

                    // 998 and 999 leave the idle timer as it is; null polls and every other
                    // command reset it.
                    if(this.currentRequest == null || this.currentRequest.getCommand() != 999 && this.currentRequest.getCommand() != 998) {
                        lastSent = System.currentTimeMillis();
                    }

                    // In Main.statusConnected mode, a null result means replies come later through
                    // handleResponses or wakeUp. In other modes the array is handled directly.
                    if(Main.connectionState == Main.statusConnected && responses == null) {
                        // Responses arrive asynchronously; wait for them before giving up.
                        try {
                            // The 400 request queued after sign-in gets 90 seconds, and every
                            // other command gets 60.
                            if(this.currentRequest.getCommand() == 400) {
                                this.wait(90000L);
                            } else {
                                this.wait(60000L);
                            }
                        } catch (Exception e) {
                            ;
                        }

                        // A missing reply is reported as a 301 whose text ends with the request
                        // command, for example "...reconnect.400". It tears the connection down
                        // only while signingIn.
                        if(!this.responseReceived) {
                            Packet lostPacket = new Packet((short) 301);
                            lostPacket.addAttribute(new Attribute((short) 1, new StringBuffer("Connection to server is lost. Please reconnect.")
                                                                  .append(this.currentRequest.getCommand())
                                                                  .toString()));

                            try {
                                this.handleResponses(new Packet[]{lostPacket});
                            } catch (Exception e) {
                                this.handleDisconnect(e.getMessage());
                            }
                        }
                    } else {
                        try {
                            this.handleResponses(responses);
                        } catch (Exception e) {
                            this.handleDisconnect(e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure here, including ensureConnected returning false, becomes a command-0
                // error with the message in attribute 2. handleResponses reports it according to
                // the pending request's command; for example, a failed 200 login drops the client.
                Packet errorPacket;
                (errorPacket = new Packet((short) 0)).addAttribute(new Attribute((short) 2, e.getMessage()));

                try {
                    this.handleResponses(new Packet[]{errorPacket});
                } catch (Exception e1) {
                    this.handleDisconnect(e.getMessage());
                }
            }

            // Advanced once per sent request, whatever its outcome, so the next request gets new
            // flags.
            ++sequence;
        }
    }
}
