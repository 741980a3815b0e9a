/*
 * Runs a request/response packet protocol on its own thread. UI code calls the send methods, which
 * build a GamePacket (or reuse one) with numbered properties and append it to packetQueue. run()
 * takes one packet at a time, opens the gateway connection if needed, sends it, and passes the
 * replies to handlePackets. Many reply handlers treat a reply as the answer to the current request
 * only when its room id equals the request's or is 0 or less; they then set responseReady and
 * notify so run() stops waiting. Login runs in stages: sendClientHello, then a 201 reply that
 * queues a hashed password, then a 203 reply that queues an empty 400 request, then a 403 reply
 * that sets loggedIn and turns on idle keep-alives.
 */
package bmir.chat.com.projectgoth.Roshan;

import storage.RecordStoreHelper;
import bmir.chat.BuddyRegistry;
import bmir.chat.Command2;
import bmir.chat.ContactList;
import bmir.chat.EmoticonPicker;
import bmir.chat.FormScreen;
import bmir.chat.GamePacket;
import bmir.chat.HtmlAttribute;
import bmir.chat.Resource;
import bmir.chat.ScrollList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Thread so the owner can start run(), which loops with no exit of its own. All sending
 * happens on this thread, while any thread may queue requests.
 */
public final class ProtocolThread extends Thread {
	
	/**
	 * Index 0 holds the saved user name and index 1 the password, in the order saveCredentials
	 * writes them. sendMail and sendMailWithFile send index 0 as sender, and the 201 reply hashes
	 * index 1. loadCredentials replaces the array, so both entries stay null when the store is
	 * missing or unreadable.
	 */
	public static String[] loginCredentials = new String[2];
    private MessengerCanvas appState;
    /**
     * Created lazily by openConnection. It is set to null after each deliberate disconnect so the
     * next request builds and connects a fresh client. Both run() and several reply branches of
     * handlePackets change it.
     */
    private GatewayClient connection;

    /**
     * Requests waiting to be sent. enqueue fills it from any thread and run() drains it from the
     * front, so requests go out in call order. Its own monitor guards it and lets enqueue wake
     * run() before the one-second poll ends.
     */
    private Vector packetQueue = new Vector();
    /**
     * The request run() is sending now. handlePackets copies it to decide what each reply answers,
     * and the 104 and 910 branches read it directly. It is null during an offline idle cycle.
     */
    private GamePacket currentPacket = null;

    /**
     * Cleared before each send and set by handlePackets or signalResponse once the current request
     * is answered. After its timed wait, run() checks this flag to decide whether to report a lost
     * connection.
     */
    private boolean responseReady = false;
    /**
     * Set only by the 403 reply. While false, run() keeps polling the queue and never sends idle
     * keep-alives.
     */
    private boolean loggedIn = false;
    /**
     * Set by the 203 reply. Cleared by an error reply to 200, by a 301 reply, or by
     * handleDisconnect. While it is set, those failure paths drop the connection and restore
     * Main.state from saved setting 10.
     */
    private boolean loginPending = false;
    private ContactList notifications;
    private Main midlet;
    private BuddyRegistry contactList;

    // credentials saved/loaded

    private static RecordStore signInStore = null;
    private static RecordStore signInWriteStore = null;
    /**
     * Result of the last loadCredentials call. It is false when reading threw or when either
     * string came back null.
     */
    private static boolean credentialsValid = true;
    /**
     * The reader, the byte buffer and the writer sit in static fields instead of locals. Each load
     * or save call replaces them.
     */
    private static DataInputStream signInReader = null;
    private static ByteArrayOutputStream signInBytes = null;
    private static DataOutputStream signInWriter = null;

    /**
     * Scratch Resource that the 402 handler fills from the reply properties and then adds to the
     * contact list.
     */
    private static Resource outgoingMessage = null;
    /**
     * Scratch reference that the 411 handler uses to re-add the selected contact with a changed
     * property 54.
     */
    private static Resource pendingMessage = null;


    /**
     * Only stores references; nothing connects until run() sends its first request. The registry
     * and notification list given here are the ones the reply handlers update.
     */
    public ProtocolThread(MessengerCanvas appState, Main midlet,
			BuddyRegistry contactList, ContactList notifications) {
		this.appState = appState;
		this.midlet = midlet;
		this.notifications = notifications;
		this.contactList = contactList;
	}

	/**
	 * Returns false when a connection was needed and the connect threw; run() turns that into an
	 * error reply. Returns true when already connected, when Main.state is not STATE_ONLINE, or
	 * after the built-in fallback has run, even if that fallback ended offline. Screen 13 connects
	 * to the host and port held in GatewayClient. Otherwise a saved server setting 1 is used with
	 * setting 2 as the port, and without one the built-in host is tried on two ports.
	 */
	private boolean openConnection() {
        // Created even outside online mode, so later code always has a client object to call.
        if (connection == null) {
            connection = new GatewayClient(this);
        }

        // Outside STATE_ONLINE nothing is opened, and requests go to a client that is not
        // connected.
        if (Main.state == Main.STATE_ONLINE && !connection.isConnected()) {
            if (MessengerCanvas.currentScreen == 13) {
                try {
                    connection.connect(new StringBuffer("socket://").append(GatewayClient.gatewayHost).append(":").append(GatewayClient.clientVersion)
                            .toString());
                } catch (Exception e) {
                    // The half-open client is discarded, so the next call starts again with a new
                    // one.
                    connection.disconnect();
                    connection = null;

                    return false;
                }
            } else {
                // With no saved server, the built-in host is tried on port 25 first and then on
                // port 9119. Each success records host and port in GatewayClient, where a later 3
                // reply can persist them.
                if (MessengerCanvas.readServerSetting(1) == null) {
                    try {
                        connection.connect("socket://gateway.messenger.example:25");
                        GatewayClient.gatewayHost = "gateway.messenger.example";
                        GatewayClient.clientVersion = "25";

                    } catch (Exception e) {
                        // fall back to the second port
                        connection.disconnect();
                        // A new client replaces the failed one before the second port is tried.
                        connection = null;
                        connection = new GatewayClient(this);

                        try {
                            connection.connect("socket://" + "gateway.messenger.example:" + 9119);
                            GatewayClient.gatewayHost = "gateway.messenger.example";
                            GatewayClient.clientVersion = "9119";
                        } catch (Exception e2) {
                            connection.disconnect();
                            // When both ports fail, the client switches to offline mode and the
                            // method still returns true. run() then carries on offline instead of
                            // raising the connection error.
                            Main.state = Main.STATE_OFFLINE;
                            connection = new GatewayClient(this);
                        }

                    }
                } else {
                    try {
                        // Settings 1 and 2 are the host and port that the 3 reply handler saved
                        // from GatewayClient.
                        connection.connect("socket://"
                                + MessengerCanvas.readServerSetting(1) + ":"
                                + MessengerCanvas.readServerSetting(2));
                    } catch (Exception e) {
                        connection.disconnect();
                        connection = null;
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * The notify wakes run() if it is waiting on the queue, so a new request goes out at once
     * instead of after the one-second poll.
     */
    private void enqueue(GamePacket packet) {
        synchronized (this.packetQueue) {
            this.packetQueue.addElement(packet);
            this.packetQueue.notify();
        }
    }

    /**
     * Reads record 1 of the SignIn store. saveCredentials deletes and recreates the store before
     * adding, and RMS gives the first record of a new store id 1, so that is the record read here.
     * Any exception, including a missing store, sets the result to false. closeStore runs in
     * finally on every path.
     */
    public static boolean loadCredentials() {
        signInStore = null;
        credentialsValid = true;
        // A fresh array means values from an earlier successful load never survive a failed one.
        loginCredentials = new String[2];
        signInReader = null;
        try {
            signInStore = RecordStoreHelper.openStore("SignIn", false, 57, 0);
            signInReader = new DataInputStream(new ByteArrayInputStream(signInStore.getRecord(1)));
            loginCredentials[0] = signInReader.readUTF();
            loginCredentials[1] = signInReader.readUTF();
            signInReader.close();
        } catch (Exception e) {
            credentialsValid = false;
        } finally {
            MessengerCanvas.closeStore(signInStore);
        }

        // Also covers a record that decoded without error but still left an entry null.
        if (loginCredentials[0] == null || loginCredentials[1] == null) {
            credentialsValid = false;
        }
        return credentialsValid;
    }

    /**
     * Deletes and recreates the SignIn store so it holds a single record: two UTF strings in name,
     * password order. A failed delete, such as when the store does not exist yet, is ignored.
     * Write errors are swallowed too, so callers see a failure only through the loadCredentials
     * that follows.
     */
    private static void saveCredentials(String name, String password) {
        signInWriteStore = null;
        try {
            RecordStoreHelper.deleteStore("SignIn", 57, 0);
        } catch (RecordStoreException e) {
        }
        try {
            signInWriteStore = RecordStoreHelper.openStore("SignIn", true, 57, 0);
            signInBytes = new ByteArrayOutputStream();
            signInWriter = new DataOutputStream(signInBytes);
            signInWriter.writeUTF(name);
            signInWriter.writeUTF(password);
            // Closing the writer first flushes it, so toByteArray and size cover every written
            // byte.
            signInWriter.close();
            signInWriteStore.addRecord(signInBytes.toByteArray(), 0, signInBytes.size());
            signInBytes.close();
        } catch (Exception e) {
        } finally {
            MessengerCanvas.closeStore(signInWriteStore);
        }
    }

    /**
     * Builds code 103 with the five values in properties 1 to 5, in parameter order. On a matching
     * 1 reply the handler saves properties 1 and 2 as the new credentials and reloads them.
     */
    public final void sendSignUp(String username, String password, String email, String firstName, String lastName) {
        GamePacket packet = new GamePacket((short) 103);
        packet.addProperty(new HtmlAttribute((short) 1, username));
        packet.addProperty(new HtmlAttribute((short) 2, password));
        packet.addProperty(new HtmlAttribute((short) 3, email));
        packet.addProperty(new HtmlAttribute((short) 4, firstName));
        packet.addProperty(new HtmlAttribute((short) 5, lastName));
        enqueue(packet);
    }

    /**
     * A one-string request: the caller picks the code and the text goes in property 1.
     */
    public final void sendTextPacket(short protocolConstant, String text) {
        GamePacket packet = new GamePacket(protocolConstant);
        packet.addProperty(new HtmlAttribute((short) 1, text));
        enqueue(packet);
    }

    /**
     * Property 2 is left out when value is null. A 1 reply to 998 sets MessengerCanvas.tokenStatus
     * without a room id check. run() does not count a 998 as activity, so it does not delay
     * keep-alives.
     */
    public final void sendAuthToken(short protocolConstant, String token, String value) {
        // the given code is not used, the packet is always 998
        GamePacket packet = new GamePacket((short) 998);
        packet.addProperty(new HtmlAttribute((short) 1, token));
        if (value != null) {
            packet.addProperty(new HtmlAttribute((short) 2, value));
        }

        enqueue(packet);
    }

    /**
     * Sends code 504 with a fixed short 1 in property 1, the bytes in property 2 and the length in
     * property 4. A 1 reply opens the URL from its property 1, or scrapbookUrl when that is
     * absent.
     */
    public final void sendBinary(short category, byte[] properties, short length) {
        GamePacket packet = new GamePacket((short) 504);
        packet.addProperty(new HtmlAttribute((short) 1, (short) 1));
        packet.addProperty(new HtmlAttribute((short) 2, properties));
        packet.addProperty(new HtmlAttribute((short) 4, length));
        enqueue(packet);
    }

    /**
     * Code 910 with the byte in property 1 and an optional string in property 2. The 1 reply reads
     * that byte back from currentPacket to choose where the returned URL goes: 1 is scrapbookUrl
     * and 3 to 6 are the type URLs. Type 2 is not stored but opens with mode 44 instead of 48.
     */
    public final void sendStatus(byte code, String localString) {
        GamePacket packet = new GamePacket((short) 910);
        packet.addProperty(new HtmlAttribute((short) 1, code));
        if (localString != null) {
            packet.addProperty(new HtmlAttribute((short) 2, localString));
		} 
        enqueue(packet);
    }

    /**
     * Code 101 carries the canvas width and height taken from MessengerCanvas.
     */
    public final void sendClientInfo() {
        GamePacket packet = new GamePacket((short) 101);
        packet.addProperty(new HtmlAttribute((short) 1, MessengerCanvas.screenWidth));
        packet.addProperty(new HtmlAttribute((short) 1, MessengerCanvas.screenHeight));
        enqueue(packet);
    }

    /**
     * run() sends code 999 through connection.fetchResource instead of sendPacket. The 1 reply,
     * matched on code alone, passes the returned bytes and this value (property 2) to
     * appState.handleDownload. A 999 does not reset the idle timer.
     */
    public final void sendIntValue(String protocolConstant, int value) {
        GamePacket packet = new GamePacket((short) 999);
        packet.addProperty(new HtmlAttribute((short) 1, protocolConstant));
        packet.addProperty(new HtmlAttribute((short) 2, value));
        enqueue(packet);
    }

    /**
     * Code 904 with the text in property 2 only. A matching 1 reply resets the state and switches
     * to screen 15.
     */
    public final void sendPresence(String message) {
        GamePacket packet = new GamePacket((short) 904);
        packet.addProperty(new HtmlAttribute((short) 2, message));
        enqueue(packet);
    }

    /**
     * Enabled goes out as byte 2 and disabled as byte 1, not as 1 and 0.
     */
    public final void sendSetting(String property, boolean isEnable) {
        GamePacket packet = new GamePacket((short) 417);
        packet.addProperty(new HtmlAttribute((short) 1, property));
        packet.addProperty(new HtmlAttribute((short) 2, (isEnable) ? (byte) 2 : 1));
        enqueue(packet);
    }

    /**
     * fourthProperty becomes property 1 and thirdProperty becomes property 2.
     */
    public final void sendPacketPair(short operation, String thirdProperty, String fourthProperty) {
        GamePacket packet = new GamePacket(operation);
        packet.addProperty(new HtmlAttribute((short) 1, fourthProperty));
        packet.addProperty(new HtmlAttribute((short) 2, thirdProperty));
        enqueue(packet);
    }

    /**
     * A non-null thirdProperty selects code 752 addressed by that value, and targetUser is not
     * sent. Otherwise code 751 is addressed to targetUser. A 750 reply to a 751 opens the
     * conversation, while a 1 reply to 752 only resets the state.
     */
    public final void sendMessage(String targetUser, String message, String thirdProperty) {
        GamePacket packet;
        if (thirdProperty != null) {
            packet = new GamePacket((short) 752);
            packet.addProperty(new HtmlAttribute((short) 1, thirdProperty));
        } else {
            packet = new GamePacket((short) 751);
            packet.addProperty(new HtmlAttribute((short) 1, targetUser));
        }
        packet.addProperty(new HtmlAttribute((short) 2, message));
        enqueue(packet);
    }

    /**
     * Saves and reloads the credentials first, so loginCredentials[1] holds this password when the
     * 201 reply asks for the hashed login, and loginCredentials[0] is the sender for later mail
     * requests.
     */
    public final void sendClientHello(String username, String password) {
        saveCredentials(username, password);
        loadCredentials();

        GamePacket packet = new GamePacket((short) 200);
        packet.addProperty(new HtmlAttribute((short) 1, (short) 1));
        packet.addProperty(new HtmlAttribute((short) 2, (byte) 2));
        // Main.version must be "major.minor" with integer parts. For example, "4.10" gives
        // 4*100+10 = 410 and "4.5" gives 405. Without a dot, indexOf returns -1 and substring
        // throws before anything is queued.
        int versionNumber = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100
                + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));

        // The short cast keeps the low 16 bits, so results up to 32767 (version 327.67) stay
        // positive.
        packet.addProperty(new HtmlAttribute((short) 3, (short) versionNumber));
        packet.addProperty(new HtmlAttribute((short) 5, username));
        // Property 7 is "J2MEv", then the version string, then ".165". For example, "4.10" gives
        // "J2MEv4.10.165".
        packet.addProperty(new HtmlAttribute((short) 7, new StringBuffer("J2MEv").append(Main.version).append(".165").toString()));
        // The platform name is read once and cached in MessengerCanvas.deviceModel. If the read
        // fails it stays null and "Unknown" is sent instead.
        if (MessengerCanvas.deviceModel == null) {
            try {
                MessengerCanvas.deviceModel = System.getProperty("microedition.platform");
            } catch (Exception e) {
            }

			// A particular vendor substring in the platform name sets cameraSizeFlag to 1. This
			// check runs only on the first hello, when the name is first read.
			if (MessengerCanvas.deviceModel != null && MessengerCanvas.deviceModel.indexOf("Sony") != -1) {
				MessengerCanvas.cameraSizeFlag = 1;
			}
        }
        packet.addProperty(new HtmlAttribute((short) 8, MessengerCanvas.deviceModel != null ? MessengerCanvas.deviceModel : "Unknown"));
        // Property 9 is 99 when setting 13 is 1, and 1 for any other value.
        if (MessengerCanvas.readSetting(13) == 1) {
            packet.addProperty(new HtmlAttribute((short) 9, (byte) 99));
        } else {
            packet.addProperty(new HtmlAttribute((short) 9, (byte) 1));
        }
        // Sends layout figures: line height, screen width minus 6, and the height below
        // contentTop. For example, a 240x320 screen with contentTop 40 sends 234 and 280.
        packet.addProperty(new HtmlAttribute((short) 11, MessengerCanvas.lineHeight));
        packet.addProperty(new HtmlAttribute((short) 12, MessengerCanvas.screenWidth - 6));
        packet.addProperty(new HtmlAttribute((short) 13, MessengerCanvas.screenHeight - MessengerCanvas.contentTop));
        // Setting 14 is the int that a 912 reply saves together with a background image.
        packet.addProperty(new HtmlAttribute((short) 14, MessengerCanvas.readSetting(14)));

        enqueue(packet);
    }

    /**
     * commandCode 0 sends code 805 with only token and value. Any other value sends 800 with
     * operation and commandCode as bytes in properties 4 and 5. A matching 1 reply to 800 whose
     * operation byte is 1 opens a confirm dialog and keeps token and value in pendingTarget and
     * pendingValue.
     */
    public final void sendContactAction(String token, String value, int operation, int commandCode) {
        GamePacket packet;
        if (commandCode == 0) {
            packet = new GamePacket((short) 805);
        } else {
            packet = new GamePacket((short) 800);
            packet.addProperty(new HtmlAttribute((short) 4, (byte) operation));
            packet.addProperty(new HtmlAttribute((short) 5, (byte) commandCode));
        }
        packet.addProperty(new HtmlAttribute((short) 1, token));
        packet.addProperty(new HtmlAttribute((short) 2, value));
        enqueue(packet);
    }

    /**
     * Reuses the packet stored by the last 906 reply and changes its code to 907, so it relies on
     * a 906 reply having set appState.profileData and sends every property that reply held. The 1
     * reply reads properties 15, 18, 21 and 24 back from it to set the signed-in flags.
     */
    public final void sendProfileSave() {
        GamePacket packet = appState.profileData;
        packet.code = 907;
        enqueue(packet);
    }

    /**
     * Only code 206 also carries properties 2 and 3, with the boolean sent as byte 1 or 0. Every
     * other op sends just the operation byte.
     */
    public final void sendTypedValue(short op, int operation, int targetPlatform, boolean commandCode) {
        GamePacket packet = new GamePacket(op);
        packet.addProperty(new HtmlAttribute((short) 1, (byte) operation));
        if (op == 206) {
            packet.addProperty(new HtmlAttribute((short) 2, (byte) targetPlatform));
            packet.addProperty(new HtmlAttribute((short) 3, commandCode ? (byte) 1 : (byte) 0));
        }
        enqueue(packet);
    }

    /**
     * Clears currentMenu so the 701 replies that follow start a new room list. A -1 or null
     * argument leaves that property out. A non-null propertyThree routes 701 rows into
     * appState.chatRooms and makes the 702 reply call showChatRooms.
     */
    public final void sendRoomRequest(String propertyOne, int propertyTwo, String propertyThree) {
        appState.currentMenu = null;
        GamePacket packet = new GamePacket((short) 700);
        if (propertyOne != null) {
            packet.addProperty(new HtmlAttribute((short) 1, propertyOne));
        }
        if (propertyTwo != -1) {
            packet.addProperty(new HtmlAttribute((short) 2, (byte) propertyTwo));
        }
        if (propertyThree != null) {
            packet.addProperty(new HtmlAttribute((short) 3, propertyThree));
        }
        enqueue(packet);
    }

    /**
     * Booleans go out as bytes 1 and 0, in property order token, block, category, user. A 1 or 402
     * reply answering 413 removes the oldest entry of pendingRequests.
     */
    public final void sendBlockUser(String token, boolean block, boolean user, int category) {
        GamePacket packet = new GamePacket((short) 413);
        packet.addProperty(new HtmlAttribute((short) 1, token));
        packet.addProperty(new HtmlAttribute((short) 2, (block) ? (byte) 1 : 0));
        packet.addProperty(new HtmlAttribute((short) 3, category));
        packet.addProperty(new HtmlAttribute((short) 4, (user) ? (byte) 1 : 0));

        enqueue(packet);
    }

    /**
     * Code 7 with the int in property 1.
     */
    public final void sendPing(int pingType) {
        GamePacket packet = new GamePacket((short) 7);
        packet.addProperty(new HtmlAttribute((short) 1, pingType));
        enqueue(packet);
    }

    /**
     * After the 203 reply it queues code 400. If a 400 gets no direct reply, run() waits 90
     * seconds instead of 60.
     */
    public final void sendEmptyPacket(short operation) {
        enqueue(new GamePacket(operation));
    }

    /**
     * Code 202 carries String.hashCode of the 201 string followed by the lower-cased password. For
     * example, "ab" and "Pw" hash the string "abpw". String.valueOf turns a null first argument
     * into the text "null".
     */
    private void sendHashedLogin(String localString, String className) {
        GamePacket packet = new GamePacket((short) 202);
        packet.addProperty(new HtmlAttribute((short) 1, new StringBuffer(String.valueOf(className)).append(localString.toLowerCase()).toString().hashCode()));
        enqueue(packet);
    }

    /**
     * Code 900. A matching 1 reply shows its property 1 as a success message on screen 10.
     */
    public final void sendAddContact(String targetUser, String reason) {
        GamePacket packet = new GamePacket((short) 900);
        packet.addProperty(new HtmlAttribute((short) 1, targetUser));
        packet.addProperty(new HtmlAttribute((short) 2, reason));
        enqueue(packet);
    }

    /**
     * Code 500 with op as the byte in property 1. Op 2 sends callOriginNumber as property 2, and
     * every other op sends the saved user name. A commandCode of -1 leaves property 5 out.
     * Property 8 carries the message bytes when given, and targetUser otherwise. The 0 and 1 reply
     * branches read properties 1, 3, 4, 5 and 6 back from this request.
     */
    public final void sendMail(short op, String token, int commandCode, String targetUser, byte[] message, short fourthProperty) {
        GamePacket packet = new GamePacket((short) 500);
        packet.addProperty(new HtmlAttribute((short) 1, (byte) op));
        packet.addProperty(new HtmlAttribute((short) 2, (op == 2) ? MessengerCanvas.callOriginNumber : loginCredentials[0]));
        packet.addProperty(new HtmlAttribute((short) 3, (byte) 1));
        packet.addProperty(new HtmlAttribute((short) 4, token));
        if (commandCode != -1) {
            packet.addProperty(new HtmlAttribute((short) 5, commandCode));
		} 
        packet.addProperty(new HtmlAttribute((short) 6, fourthProperty));
        if (message == null) {
            packet.addProperty(new HtmlAttribute((short) 8, targetUser));
        } else {
            packet.addProperty(new HtmlAttribute((short) 8, message));
        }
        enqueue(packet);
    }

    /**
     * Same layout as sendMail, except that commandCode becomes the byte in property 3, property 5
     * is never sent, and the sender is always the saved user name. In the 0 reply, a property 3
     * above 1 selects a different notification shape.
     */
    public final void sendMailWithFile(short op, String token, String targetUser, int commandCode, byte[] message, short fourthProperty) {
        GamePacket packet = new GamePacket((short) 500);
        packet.addProperty(new HtmlAttribute((short) 1, (byte) op));
        packet.addProperty(new HtmlAttribute((short) 2, loginCredentials[0]));
		packet.addProperty(new HtmlAttribute((short) 3, (byte) commandCode));
        packet.addProperty(new HtmlAttribute((short) 4, token));
        packet.addProperty(new HtmlAttribute((short) 6, fourthProperty));
        if (message == null) {
            packet.addProperty(new HtmlAttribute((short) 8, targetUser));
        } else {
            packet.addProperty(new HtmlAttribute((short) 8, message));
		}
        enqueue(packet);
    }

    /**
     * Code chosen by the caller with the int in property 1. The 1 reply to 411 reads its
     * properties back as ints.
     */
    public final void sendIntPacket(short operation, int value) {
        GamePacket packet = new GamePacket(operation);
        packet.addProperty(new HtmlAttribute((short) 1, value));
        enqueue(packet);
    }

    /**
     * Code 408 with the name in property 2. A matching 401 reply adds the returned contact and
     * returns to the list screen.
     */
    public final void sendRemoveContact(String targetUser) {
        GamePacket packet = new GamePacket((short) 408);
        packet.addProperty(new HtmlAttribute((short) 2, targetUser));
        enqueue(packet);
    }

    /**
     * Code 410. On a matching 1 reply, the contact named in property 2 is removed from the list.
     */
    public final void sendGroupMove(String targetUser, int status) {
        GamePacket packet = new GamePacket((short) 410);
        packet.addProperty(new HtmlAttribute((short) 1, status));
        packet.addProperty(new HtmlAttribute((short) 2, targetUser));
        enqueue(packet);
    }

    /**
     * Code 600. The matching 1 reply switches to screen 10 and sets the state to the status
     * dialog's group.
     */
    public final void sendSelectRoom(int roomType) {
        GamePacket packet = new GamePacket((short) 600);
        packet.addProperty(new HtmlAttribute((short) 1, (byte) roomType));
        enqueue(packet);
    }

    /**
     * Code 411. The 1 reply re-adds the selected contact with property 54 set from the second
     * value, or selects by the first value when the contact was not in the list.
     */
    public final void sendUserStatus(int pxCase, int operation) {
        GamePacket packet = new GamePacket((short) 411);
        packet.addProperty(new HtmlAttribute((short) 1, pxCase));
        packet.addProperty(new HtmlAttribute((short) 2, operation));
        enqueue(packet);
    }

    /**
     * Code 415 with a fixed byte 2 in property 1.
     */
    public final void sendDisconnectNotice() {
        GamePacket packet = new GamePacket((short) 415);
        packet.addProperty(new HtmlAttribute((short) 1, (byte) 2));
        enqueue(packet);
    }

    /**
     * Every argument is optional: null strings and an eighthProperty of -1 are left out. Property
     * 24 (1 or 0 from ninthProperty) is sent only together with property 12. A matching 1 reply
     * resets the state, and a 402 reply answering 405 adds the returned contact.
     */
    public final void sendProfileUpdate(String targetUser, String message, String thirdProperty, String fourthProperty, String fifthProperty, String sixthProperty, String seventhProperty, int eighthProperty,
			boolean ninthProperty) {
        GamePacket packet = new GamePacket((short) 405);
        if (eighthProperty != -1) {
            packet.addProperty(new HtmlAttribute((short) 2, eighthProperty));
        }
        if (targetUser != null) {
            packet.addProperty(new HtmlAttribute((short) 3, targetUser));
        }
        if (thirdProperty != null) {
            packet.addProperty(new HtmlAttribute((short) 12, thirdProperty));
            packet.addProperty(new HtmlAttribute((short) 24, ninthProperty ? (byte) 1 : (byte) 0));
        }
        if (fifthProperty != null) {
            packet.addProperty(new HtmlAttribute((short) 14, fifthProperty));
        }
        if (fourthProperty != null) {
            packet.addProperty(new HtmlAttribute((short) 16, fourthProperty));
        }
        if (sixthProperty != null) {
            packet.addProperty(new HtmlAttribute((short) 18, sixthProperty));
        }
        if (seventhProperty != null) {
            packet.addProperty(new HtmlAttribute((short) 22, seventhProperty));
        }
        if (message != null) {
            packet.addProperty(new HtmlAttribute((short) 8, message));
        }
        enqueue(packet);
    }

    /**
     * Properties 1 and 2 always come from propertyEight and propertyNine. The seven strings are
     * added only when non-null. A 402 reply answering 407 removes the selected contact before
     * adding the returned one.
     */
    public final void sendRoomUpdate(String propertyOne, String propertyTwo, String propertyThree, String propertyFour, String propertyFive, String propertySix, String propertySeven, int propertyEight,
			int propertyNine) {
        GamePacket packet = new GamePacket((short) 407);
        packet.addProperty(new HtmlAttribute((short) 1, propertyEight));
        if (propertyOne != null) {
            packet.addProperty(new HtmlAttribute((short) 3, propertyOne));
        }
        if (propertySeven != null) {
            packet.addProperty(new HtmlAttribute((short) 22, propertySeven));
        }
        if (propertyTwo != null) {
            packet.addProperty(new HtmlAttribute((short) 8, propertyTwo));
        }
        if (propertyThree != null) {
            packet.addProperty(new HtmlAttribute((short) 12, propertyThree));
        }
        if (propertyFour != null) {
            packet.addProperty(new HtmlAttribute((short) 14, propertyFour));
        }
        if (propertySix != null) {
            packet.addProperty(new HtmlAttribute((short) 16, propertySix));
        }
        if (propertyFive != null) {
            packet.addProperty(new HtmlAttribute((short) 18, propertyFive));
        }
        packet.addProperty(new HtmlAttribute((short) 2, propertyNine));
        enqueue(packet);
    }

    /**
     * Lets another thread mark the current request as answered. run() wakes from its wait with
     * responseReady true and does not report a lost connection.
     */
    public synchronized final void signalResponse() {
        responseReady = true;
        notify();
    }

    /**
     * Handles each reply in array order, switching on its code and using currentPacket as the
     * request being answered. Synchronized on this, like run()'s send block, so a call from
     * another thread waits until run() is inside wait(). Request-bound branches set responseReady
     * and notify, which ends run()'s wait. The 500-request, 702 and 300 paths return early,
     * skipping later replies in the batch and, except for 702, the final repaint.
     */
    public synchronized final void handlePackets(GamePacket[] response) {
        GamePacket request;
        // Read once per batch. The 402 branch clears this local, so later replies in the same
        // batch count as unsolicited.
        request = currentPacket;

        // A request of code 300 ends the program whatever came back, including null.
        if (request != null && request.getCode() == 300) {
            midlet.exit();
            return;
        }
        // no response at all
        if (response == null) {
            if (request != null) {
                appState.statusDialog.stop();
                appState.showMessage("Connection Error. Please go to HELP on http://wap.messenger.example" + " for info on how to setup your mobile phone" + ". " + "Unexpected response.", MessengerCanvas.returnState,
                        "Error", appState.statusDialog.getGroup(), MessengerCanvas.currentScreen, 21);
            }
            ((Canvas) appState).repaint();
            return;
        }
        for (int i = 0; i < response.length; i++) {
            switch (response[i].getCode()) {
                // Code 0 is an error reply. It acts only when a request is pending, and the
                // request's code decides how the text in property 2 is shown.
                case 0:
                    if (request != null) {
                        appState.statusDialog.stop();
                        switch (request.getCode()) {
                            case 200:
                                // A failed 200 drops the connection and restores Main.state from
                                // saved setting 10, so the next attempt reconnects from scratch.
                                loggedIn = false;

                                if (connection != null) {
                                    connection.disconnect();
                                    connection = null;
                                    Main.state = MessengerCanvas.readSetting(10);
                                }

                                appState.showMessage(response[i].getPropertyString((short) 2), MessengerCanvas.returnState, "Error", appState.statusDialog.getGroup(),
                                        MessengerCanvas.currentScreen, 21);
                                loginPending = false;
                                break;

                            case 206:
                                appState.showMessage(response[i].getPropertyString((short) 2), MessengerCanvas.returnState, "Error", appState.statusDialog.getGroup(),
                                        MessengerCanvas.currentScreen, 21);

                                // While connectStage is 1, the chain moves on even after an error:
                                // imType goes 85 to 86, 86 to 87, 87 to 88 and 88 to 89. Each step
                                // sets one network's enabled flag and calls connectToNextIm. At 89
                                // no branch matches, which ends the chain.
                                if (appState.connectStage == 1) {
                                    if (appState.imType == 85) {
                                        MessengerCanvas.msnEnabled = true;
                                        appState.imType = 86;
                                        appState.connectToNextIm();
                                    } else if (appState.imType == 86) {
                                        MessengerCanvas.yahooEnabled = true;
                                        appState.imType = 87;
                                        appState.connectToNextIm();
                                    } else if (appState.imType == 87) {
                                        MessengerCanvas.gtalkEnabled = true;
                                        appState.imType = 88;
                                        appState.connectToNextIm();
                                    } else if (appState.imType == 88) {
                                        MessengerCanvas.aimEnabled = true;
                                        appState.imType = 89;
                                        appState.connectToNextIm();
                                    }
                                }
                                break;

                            case 300:
                                midlet.exit();
                                break;

                            case 500:

                                // The op byte that sendMail put in property 1 picks the handling.
                                // Ops 1, 4, 5, 6 and 8 add an error entry to the notification
                                // list, ops 2 and 9 show a message box, and other ops do nothing.
                                switch ((short) request.getPropertyByte((short) 1).byteValue()) {
                                    case 1:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 8:
                                        // There are three argument shapes. With property 5
                                        // present, its int goes in the id slot. With property 3
                                        // above 1, that byte and property 4 fill later slots.
                                        // Otherwise property 4 is passed as a string with byte 1.
                                        if (request.getPropertyInt((short) 5) != null) {
                                            notifications.addMessage(2, request.getPropertyInt((short) 5).intValue(), response[i].getPropertyString((short) 2),
                                                    request.getPropertyByte((short) 1).byteValue(), request.getPropertyString((short) 4).toString(),
                                                    "Error", 1, null, null, (short) 1, -1, -1);
                                        } else if (request.getPropertyByte((short) 3) != null && request.getPropertyByte((short) 3).byteValue() > 1) {
                                            notifications.addMessage(2, -1, response[i].getPropertyString((short) 2), request.getPropertyByte((short) 1)
                                                    .byteValue(), null, "Error", request.getPropertyByte((short) 3).byteValue(),
                                                    request.getPropertyString((short) 4), null, (short) 1, -1, -1);
                                        } else {
                                            notifications.addMessage(2, -1, response[i].getPropertyString((short) 2), request.getPropertyByte((short) 1)
                                                    .byteValue(), request.getPropertyString((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                        }
                                        break;
                                    case 2:
                                    case 9:
                                        appState.showMessage(response[i].getPropertyString((short) 2), MessengerCanvas.returnState, "Error", appState.statusDialog.getGroup(),
                                                MessengerCanvas.currentScreen, 21);
                                        break;
                                    default:
                                        break;
                                }
                                break;

                            case 913:
                                // Registration runs under the entriesByName lock, as the 914
                                // branch does.
                                synchronized (EmoticonPicker.entriesByName) {
                                    EmoticonPicker.registerMissing(request.getPropertyString((short) 1), MessengerCanvas.getLabel(41), null, "not found");
                                    appState.clearChatInput();
                                }
                                break;

                            default:
                                appState.showMessage(response[i].getPropertyString((short) 2), MessengerCanvas.returnState, "Error", appState.statusDialog.getGroup(),
                                        MessengerCanvas.currentScreen, 21);
                                break;
                        }
                        // Reached only with a pending request, so an unsolicited 0 reply leaves
                        // run() waiting.
                        responseReady = true;
                        notify();
                    }
                    break;

                case 1:
                    // Replies to 998 and 999 are matched by request code alone, without the room
                    // id check.
                    if (request != null && request.getCode() == 998) {
                        MessengerCanvas.tokenStatus = 1;
                        responseReady = true;
                        notify();
                        break;
                    }
                    if (request != null && request.getCode() == 999) {
                        // When the reply carries no bytes, handleDownload gets null and -1 instead
                        // of the reply's property 1.
                        if (response[i].getPropertyBytes((short) 2) != null) {
                            appState.handleDownload(response[i].getPropertyBytes((short) 2), request.getPropertyInt((short) 2).intValue(),
                                    response[i].getPropertyInt((short) 1).intValue());
                        } else {
                            appState.handleDownload((byte[]) null, request.getPropertyInt((short) 2).intValue(), -1);
                        }
                        responseReady = true;
                        notify();
                        break;
                    }
                    // The remaining 1 replies count only when their room id equals the request's
                    // or is 0 or less.
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        appState.statusDialog.stop();
                        switch (request.getCode()) {
                            case 103:
                                // A successful 103 stores the submitted name and password as the
                                // saved credentials.
                                saveCredentials(request.getPropertyString((short) 1), request.getPropertyString((short) 2));
                                loadCredentials();
                                appState.showMessage(response[i].getPropertyString((short) 1), 12, "Success", 0, 15, 20);
                                break;
                            case 204:
                                MessengerCanvas.accountActivated = true;
                                appState.showMessage(response[i].getPropertyString((short) 1), 18, "Success", 0, 10, 20);
                                break;
                            case 205:
                                appState.setState(0);
                                MessengerCanvas.currentScreen = 41;
                                // Screen 41 follows, with callOriginNumber taken from the
                                // request's property 1.
                                MessengerCanvas.callOriginNumber = request.getPropertyString((short) 1);
                                break;
                            case 206:
                                // While connectStage is 1, the same chain as the error path runs.
                                // Otherwise the list screen (10) returns and the flag for the
                                // current imType is set.
                                if (appState.connectStage == 1) {
                                    if (appState.imType == 85) {
                                        MessengerCanvas.msnEnabled = true;
                                        appState.imType = 86;
                                        appState.connectToNextIm();
                                    } else if (appState.imType == 86) {
                                        MessengerCanvas.yahooEnabled = true;
                                        appState.imType = 87;
                                        appState.connectToNextIm();
                                    } else if (appState.imType == 87) {
                                        MessengerCanvas.gtalkEnabled = true;
                                        appState.imType = 88;
                                        appState.connectToNextIm();
                                    } else if (appState.imType == 88) {
                                        MessengerCanvas.aimEnabled = true;
                                        appState.imType = 89;
                                        appState.connectToNextIm();
                                    }
                                    break;
                                }
                                MessengerCanvas.currentScreen = 10;
                                appState.setState(0);
                                if (appState.imType == 85) {
                                    MessengerCanvas.msnEnabled = true;
                                } else if (appState.imType == 86) {
                                    MessengerCanvas.yahooEnabled = true;
                                } else if (appState.imType == 87) {
                                    MessengerCanvas.gtalkEnabled = true;
                                } else if (appState.imType == 88) {
                                    MessengerCanvas.aimEnabled = true;
                                }
                                break;
                            case 302:
                                MessengerCanvas.currentScreen = 10;
                                appState.setState(24);
                                appState.showImSignInMenu();
                                break;
                            case 405:
                                appState.setState(0);
                                MessengerCanvas.currentScreen = 10;
                                break;
                            case 406:
                            case 409:
                            case 410:
                            case 413:
                            case 414:
                                // 406 removes the selected contact, 409 the target contact, and
                                // 410 the contact named in the request. 413 and 414 remove the
                                // oldest entry of pendingRequests, which 412 replies append to.
                                if (request.getCode() == 406) {
                                    contactList.removeBuddy(appState.selectedContact);
                                } else if (request.getCode() == 409) {
                                    contactList.removeBuddy(appState.targetContact);
                                } else if (request.getCode() == 410) {
                                    contactList.removeByName(request.getPropertyString((short) 2));
                                } else if (request.getCode() == 413 || request.getCode() == 414) {
                                    synchronized (appState.pendingRequests) {
                                        appState.pendingRequests.removeElementAt(0);
                                    }
                                }
                                MessengerCanvas.currentScreen = 10;
                                appState.setState(0);
                                break;
                            case 411:
                                // Removes the selected contact and re-adds it with property 54 set
                                // to the request's property 2 as text. For example, int 3 gives
                                // "3". If the contact was not in the list, the entry whose id is
                                // the request's property 1 is selected instead.
                                pendingMessage = appState.selectedContact;
                                if (contactList.removeBuddy(appState.selectedContact)) {
                                    pendingMessage.setProperty(54,
                                            new StringBuffer().append(request.getPropertyInt((short) 2).intValue()).toString());
                                    contactList.addBuddy(pendingMessage, true, false);
                                } else {
                                    contactList.selectIndex(contactList.indexOfId(request.getPropertyInt((short) 1).intValue()));
                                }
                                appState.setState(0);
                                break;
                            case 417:
                            case 703:
                            case 705:
                            case 706:
                            case 709:
                            case 710:
                            case 752:
                                appState.setState(0);
                                // Of these codes, only 703 and 705 also close the chat named in
                                // the request. They force screen 10 unless screen 6 or 10 is
                                // already showing.
                                if (request.getCode() != 703 && request.getCode() != 705) {
                                    break;
                                }
                                if (MessengerCanvas.currentScreen != 10 && MessengerCanvas.currentScreen != 6) {
                                    MessengerCanvas.currentScreen = 10;
                                }
                                MessengerCanvas.closeChat(request.getPropertyString((short) 1));
                                break;
                            case 500:
                                // For a 500 request the op byte decides. Op 2 and op 9 show a
                                // message. A property 6 of 2 or 5 adds a "Photo Sent!" entry. Any
                                // other case releases run() and returns at once, skipping later
                                // replies and the final repaint.
                                if ((short) request.getPropertyByte((short) 1).byteValue() == 2) {
                                    appState.showMessage("Your SMS has been sent.", 43, "Sending SMS...", 0, MessengerCanvas.currentScreen, 20);
                                    break;
                                }
                                if ((short) request.getPropertyByte((short) 1).byteValue() == 9) {
                                    appState.showMessage(response[i].getPropertyString((short) 1), 43, "Send Mail", 0, MessengerCanvas.currentScreen, 20);
                                    break;
                                }
                                if (request.getPropertyShort((short) 6) != null && (request.getPropertyShort((short) 6).shortValue() == 2
                                        || request.getPropertyShort((short) 6).shortValue() == 5)) {
                                    notifications.addMessage(2, request.getPropertyInt((short) 5) != null ? request.getPropertyInt((short) 5).intValue() : -1,
                                            "Photo Sent!", request.getPropertyByte((short) 1).byteValue(),
                                            request.getPropertyString((short) 4) != null ? request.getPropertyString((short) 4).toString() : null,
                                            "Info", request.getPropertyByte((short) 3).byteValue(), request.getPropertyString((short) 4), null,
                                            (short) 1, -1, -1);
                                    break;
                                }
                                responseReady = true;
                                notify();
                                return;
                            case 504:
                                // The URL in the reply takes priority. scrapbookUrl, set by a 910
                                // reply of type 1, is the fallback.
                                if (response[i].getPropertyString((short) 1) != null) {
                                    appState.openLoadingScreen(response[i].getPropertyString((short) 1), null, 48);
                                    break;
                                }
                                appState.openLoadingScreen(MessengerCanvas.scrapbookUrl, null, 48);
                                break;
                            case 600:
                                MessengerCanvas.currentScreen = 10;
                                appState.setState(appState.statusDialog.getGroup());
                                break;
                            case 704:
                            case 753:
                                appState.setState(0);
                                notifications.refreshList();
                                break;
                            case 800:
                                // Operation byte 1 asks for confirmation. Token and value wait in
                                // pendingTarget and pendingValue, returnState becomes 29, and a
                                // confirm dialog (state 22) shows the reply text. Any other
                                // operation shows a success message.
                                if (request.getPropertyByte((short) 4).byteValue() == 1) {
                                    MessengerCanvas.pendingTarget = request.getPropertyString((short) 1);
                                    MessengerCanvas.pendingValue = request.getPropertyString((short) 2);
                                    MessengerCanvas.returnState = 29;
                                    appState.confirmDialog = new ScrollList(appState, 22, "Confirm", 0);
                                    appState.confirmDialog.setMessage(response[i].getPropertyString((short) 1));
                                    appState.setState(22);
                                    break;
                                }
                                appState.showMessage(response[i].getPropertyString((short) 1), 16, "Success", 0, 10, 20);
                                break;
                            case 805:
                                appState.showMessage(response[i].getPropertyString((short) 1), 43, "Info", 0, MessengerCanvas.currentScreen, 20);
                                break;
                            case 900:
                                appState.showMessage(response[i].getPropertyString((short) 1), 16, "Success", 0, 10, 20);
                                break;
                            case 904:
                                appState.setState(0);
                                MessengerCanvas.currentScreen = 15;
                                break;
                            case 907:
                                // With connectStage 3, a 907 success clears the signed-in flag of
                                // the current imType and moves to stage 4. Otherwise the request's
                                // properties 15, 18, 24 and 21 mark which networks are signed in,
                                // and stage 0 continues the login with advanceLogin(3).
                                if (appState.connectStage == 3) {
                                    if (appState.imType == 85) {
                                        MessengerCanvas.msnSignedIn = false;
                                    }
                                    if (appState.imType == 86) {
                                        MessengerCanvas.yahooSignedIn = false;
                                    }
                                    if (appState.imType == 87) {
                                        MessengerCanvas.gtalkSignedIn = false;
                                    }
                                    if (appState.imType == 88) {
                                        MessengerCanvas.aimSignedIn = false;
                                    }
                                    appState.connectStage = 4;
                                    appState.showImSignInMenu();
                                    break;
                                }
                                if (request.getPropertyString((short) 15) != null) {
                                    MessengerCanvas.msnSignedIn = true;
                                }
                                if (request.getPropertyString((short) 18) != null) {
                                    MessengerCanvas.yahooSignedIn = true;
                                }
                                if (request.getPropertyString((short) 24) != null) {
                                    MessengerCanvas.gtalkSignedIn = true;
                                }
                                if (request.getPropertyString((short) 21) != null) {
                                    MessengerCanvas.aimSignedIn = true;
                                }

                                if (appState.connectStage == 0) {
                                    appState.advanceLogin(3);
                                    break;
                                }
                                appState.connectStage = 4;
                                MessengerCanvas.currentScreen = 10;
                                appState.showImSignInMenu();
                                break;
                            case 910:
                                // The type comes from currentPacket, the 910 request built by
                                // sendStatus, not from the reply.
                                switch (currentPacket.getProperty((short) 1).getByteValue()) {
                                    case 1:
                                        MessengerCanvas.scrapbookUrl = response[i].getPropertyString((short) 1);
                                        break;
                                    case 3:
                                        MessengerCanvas.typeThreeUrl = response[i].getPropertyString((short) 1);
                                        break;
                                    case 4:
                                        MessengerCanvas.typeFourUrl = response[i].getPropertyString((short) 1);
                                        break;
                                    case 5:
                                        MessengerCanvas.typeFiveUrl = response[i].getPropertyString((short) 1);
                                        break;
                                    case 6:
                                        MessengerCanvas.typeSixUrl = response[i].getPropertyString((short) 1);
                                        break;
                                    default:
                                        break;
                                }
                                // Type 2 opens with mode 44 and every other type with 48, whether
                                // or not the URL was stored.
                                appState.openLoadingScreen(response[i].getPropertyString((short) 1), null,
                                        currentPacket.getProperty((short) 1).getByteValue().byteValue() == 2 ? 44 : 48);
                                break;
                            default:
                                break;
                        }
                        responseReady = true;
                        notify();
                    }
                    break;

                case 3:
                    // On screens 42 and 13, a matching 3 reply saves Main.state, the gateway host
                    // and the port as setting 10 and server settings 1 and 2, which openConnection
                    // reads later. It then drops this connection so the next request reconnects
                    // with the saved values.
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        if (MessengerCanvas.currentScreen == 42 || MessengerCanvas.currentScreen == 13) {
                            appState.statusDialog.stop();
                            appState.setState(0);
                            MessengerCanvas.saveSetting(10, Main.state);
                            MessengerCanvas.saveServerSetting(1, GatewayClient.gatewayHost);
                            MessengerCanvas.saveServerSetting(2, GatewayClient.clientVersion);
                            // connectFromLogin chooses screen 15 over screen 43 afterwards.
                            if (MessengerCanvas.connectFromLogin) {
                                MessengerCanvas.currentScreen = 15;
                            } else {
                                MessengerCanvas.currentScreen = 43;
                            }
                            connection.disconnect();
                            connection = null;
                        }
                        responseReady = true;
                        notify();
                    }
                    break;

                case 5:
                    // Stored as sent, whatever request is pending. This branch does not release
                    // run().
                    MessengerCanvas.dynamicText = response[i].getPropertyString((short) 2);
                    MessengerCanvas.dynamicTextType = response[i].getPropertyByte((short) 3);
                    break;

                case 6:

                    // The request's property 1 picks the form: 1 gives screen 35, 2 screen 12, 4
                    // or 34 screen 18, and 5 screen 36. Any other value keeps the old alertForm
                    // but still releases run().
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        appState.statusDialog.stop();
                        if (request.getPropertyInt((short) 1).intValue() == 1) {
                            appState.alertForm = new FormScreen("Search Room", 35, response[i].getPropertyString((short) 1));
                            MessengerCanvas.currentScreen = 35;
                        } else if (request.getPropertyInt((short) 1).intValue() == 2) {
                            appState.alertForm = new FormScreen("Create Room", 12, response[i].getPropertyString((short) 1));
                            MessengerCanvas.currentScreen = 12;
                        } else if (request.getPropertyInt((short) 1).intValue() == 4 || request.getPropertyInt((short) 1).intValue() == 34) {
                            appState.alertForm = new FormScreen("Make Call", 18, response[i].getPropertyString((short) 1));
                            MessengerCanvas.currentScreen = 18;
                        } else if (request.getPropertyInt((short) 1).intValue() == 5) {
                            appState.alertForm = new FormScreen("Registration Help?", 36, response[i].getPropertyString((short) 1));
                            MessengerCanvas.currentScreen = 36;
                        }
                        appState.setState(0);
                        responseReady = true;
                        notify();
                    }
                    break;

                case 102:
                    // The whole reply is kept in FormScreen.registrationPacket, which a later 104
                    // reply extends with properties 2 and 3.
                    MessengerCanvas.currentScreen = 30;
                    FormScreen.registrationPacket = response[i];
                    appState.setupForm = new FormScreen("Registration", 30, null);
                    appState.setState(0);
                    responseReady = true;
                    notify();
                    break;

                case 104:
                    appState.statusDialog.stop();
                    // Relies on an earlier 102 reply having set registrationPacket. Properties 2
                    // and 3 are appended to it.
                    FormScreen.registrationPacket.addProperty(new HtmlAttribute((short) 2, response[i].getPropertyString((short) 2)));
                    FormScreen.registrationPacket.addProperty(new HtmlAttribute((short) 3, response[i].getPropertyBytes((short) 3)));
                    appState.setupForm = new FormScreen("Registration", 30, null);
                    // The form is rebuilt and refilled from the request's properties 1 to 3, or
                    // with empty strings when no request is pending.
                    appState.setupForm.setField("Username", currentPacket == null ? "" : currentPacket.getPropertyString((short) 1));
                    appState.setupForm.setField("Password", currentPacket == null ? "" : currentPacket.getPropertyString((short) 2));
                    appState.setupForm.setField("Mobile Number", currentPacket == null ? "" : currentPacket.getPropertyString((short) 3));
                    appState.showMessage(response[i].getPropertyString((short) 1), MessengerCanvas.returnState, "Error", 0, 30, 21);
                    responseReady = true;
                    notify();
                    break;

                case 201:

                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        // Stores the session id from property 2 and queues the 202 hashed login,
                        // built from property 1 and loginCredentials[1]. The 202 goes out on
                        // run()'s next pass.
                        GatewayClient.sessionId = response[i].getPropertyString((short) 2);
                        appState.statusDialog.setText("Logging in...");
                        sendHashedLogin(loginCredentials[1], response[i].getPropertyString((short) 1));
                        responseReady = true;
                        notify();
                    }
                    break;

                case 203:
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        // Marks a pending login until a failure clears it. Meanwhile, 301 replies
                        // and handleDisconnect tear the connection down.
                        loginPending = true;
                        MessengerCanvas.callOriginNumber = response[i].getPropertyString((short) 1);
                        MessengerCanvas.accountActivated = (response[i].getPropertyByte((short) 2).byteValue()) != 0;
                        // Each network byte (6, 17, 8, 7) sets two flags: nonzero means signed in,
                        // and exactly 2 also means enabled. For example, 1 sets signed-in only and
                        // 0 clears both. These bytes must be present.
                        MessengerCanvas.msnSignedIn = (response[i].getPropertyByte((short) 6).byteValue()) != 0;
                        MessengerCanvas.msnEnabled
                                = (response[i].getPropertyByte((short) 6).byteValue()) == 2;
                        MessengerCanvas.gtalkSignedIn
                                = (response[i].getPropertyByte((short) 17).byteValue()) != 0;
                        MessengerCanvas.gtalkEnabled
                                = (response[i].getPropertyByte((short) 17).byteValue()) == 2;
                        MessengerCanvas.yahooSignedIn
                                = (response[i].getPropertyByte((short) 8).byteValue()) != 0;
                        MessengerCanvas.yahooEnabled
                                = (response[i].getPropertyByte((short) 8).byteValue()) == 2;
                        MessengerCanvas.aimSignedIn
                                = (response[i].getPropertyByte((short) 7).byteValue()) != 0;
                        MessengerCanvas.aimEnabled
                                = (response[i].getPropertyByte((short) 7).byteValue()) == 2;
                        MessengerCanvas.queuedAlert
                                = response[i].getPropertyString((short) 11);
                        response[i].getPropertyString((short) 12);

                        MessengerCanvas.mailUrl = response[i].getPropertyString((short) 13);
                        // mailCount is taken only when a mail URL came with the reply.
                        if (MessengerCanvas.mailUrl != null) {
                            MessengerCanvas.mailCount = response[i].getPropertyInt((short) 14);
                        }
                        if (response[i].getPropertyByte((short) 18) != null) {
                            MessengerCanvas.supportsCallThrough = (response[i].getPropertyByte((short) 18).byteValue()) == 1;
                        }
                        // The registry and the menu item vectors are emptied, so the 911 and
                        // contact replies that follow rebuild them without duplicates.
                        BuddyRegistry.clearAll();
                        MessengerCanvas.roomModeratorItems.removeAllElements();
                        MessengerCanvas.extraRoomItems.removeAllElements();
                        MessengerCanvas.typeOneItems.removeAllElements();
                        MessengerCanvas.typeFourItems.removeAllElements();
                        MessengerCanvas.typeSixItems.removeAllElements();
                        MessengerCanvas.typeFiveItems.removeAllElements();
                        MessengerCanvas.typeEightItems.removeAllElements();
                        MessengerCanvas.pendingItems.removeAllElements();
                        new StringBuffer("Amount (").append(MessengerCanvas.queuedAlert).append(")").toString();

                        // Announcement type 1 keeps property 3 as text, and any other type keeps
                        // it as a URL. Property 4 must be present whenever property 3 is.
                        if (response[i].getPropertyString((short) 3) != null) {
                            MessengerCanvas.announcementType = response[i].getPropertyByte((short) 4).byteValue();
                            if (MessengerCanvas.announcementType == 1) {
                                MessengerCanvas.announcementText = response[i].getPropertyString((short) 3);
                            } else {
                                MessengerCanvas.announcementUrl = response[i].getPropertyString((short) 3);
                            }
                        }

                        // A changed item height in property 16 is saved as setting 12 and the
                        // emoticon layout is recomputed. A missing or equal value changes nothing.
                        if (response[i].getPropertyInt((short) 16) != null && MessengerCanvas.itemHeight != response[i].getPropertyInt((short) 16).intValue()) {
                            MessengerCanvas.itemHeight = response[i].getPropertyInt((short) 16);
                            MessengerCanvas.saveSetting(12, MessengerCanvas.itemHeight);

                            EmoticonPicker.recomputeLayout();
                            EmoticonPicker.pruneSettings();

                        }

                        appState.statusDialog.setText("Visit www.chatportal.example");
                        // Queues code 400 as the next login step. A later 403 reply sets loggedIn.
                        sendEmptyPacket((short) 400);
                        responseReady = true;
                        notify();
                    }
                    break;

                case 207:
                    // A property 2 of 1 enables the network whose code (2, 4, 6 or 3) is in
                    // property 1. Any other value disables that network if it is enabled, calls
                    // setNetwork with 1, 2, 4 or 3, and shows property 3 in a new error dialog.
                    // This branch never releases run().
                    if (response[i].getPropertyByte((short) 2).byteValue() == 1) {
                        if (response[i].getPropertyByte((short) 1).byteValue() == 2) {
                            MessengerCanvas.msnEnabled = true;
                        } else if (response[i].getPropertyByte((short) 1).byteValue() == 4) {
                            MessengerCanvas.yahooEnabled = true;
                        } else if (response[i].getPropertyByte((short) 1).byteValue() == 6) {
                            MessengerCanvas.gtalkEnabled = true;
                        } else if (response[i].getPropertyByte((short) 1).byteValue() == 3) {
                            MessengerCanvas.aimEnabled = true;
                        }
                    } else {
                        if (MessengerCanvas.msnEnabled && response[i].getPropertyByte((short) 1).byteValue() == 2) {
                            appState.errorDialog = new ScrollList(appState, 21, "MSN", 0);
                            contactList.setNetwork(1);
                            MessengerCanvas.msnEnabled = false;
                        } else if (MessengerCanvas.yahooEnabled && response[i].getPropertyByte((short) 1).byteValue() == 4) {
                            appState.errorDialog = new ScrollList(appState, 21, "Yahoo!", 0);
                            contactList.setNetwork(2);
                            MessengerCanvas.yahooEnabled = false;
                        } else if (MessengerCanvas.gtalkEnabled && response[i].getPropertyByte((short) 1).byteValue() == 6) {
                            appState.errorDialog = new ScrollList(appState, 21, "Google Talk", 0);
                            contactList.setNetwork(4);
                            MessengerCanvas.gtalkEnabled = false;
                        } else if (MessengerCanvas.aimEnabled && response[i].getPropertyByte((short) 1).byteValue() == 3) {
                            appState.errorDialog = new ScrollList(appState, 21, "AIM", 0);
                            contactList.setNetwork(3);
                            MessengerCanvas.aimEnabled = false;
                        }
                        appState.errorDialog.setText(response[i].getPropertyString((short) 3));
                        appState.setState(21);
                    }
                    break;

                case 301:

                    // Outside a pending login, a 301 only releases run(). During one it also drops
                    // the connection, restores Main.state from setting 10 and shows property 1.
                    // run() builds a 301 itself when a request times out.
                    if (loginPending) {
                        loggedIn = false;
                        appState.statusDialog.stop();
                        if (connection != null) {
                            connection.disconnect();
                            connection = null;
                            Main.state = MessengerCanvas.readSetting(10);
                        }
                        loginPending = false;
                        appState.showMessage(response[i].getPropertyString((short) 1), MessengerCanvas.returnState, "Error", -1, MessengerCanvas.currentScreen, 21);
                        appState.displayManager.setCurrent(appState);
                        appState.resetBusy();
                    }

                    responseReady = true;
                    notify();
                    break;

                case 401:
                    {
                        // The contact is built before matching so that every branch can add it.
                        Resource newResource = new Resource(response[i].getPropertyString((short) 2),
                                response[i].getPropertyInt((short) 1).intValue(), false, 0);
                        if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                            // When answering 408, it is added with true and the list screen
                            // returns. When matching another request, it is added with false only
                            // if indexOfBuddy finds no entry. When unsolicited, it is always added
                            // with true.
                            if (request != null && request.getCode() == 408) {
                                MessengerCanvas.currentScreen = 10;
                                appState.setState(0);
                                appState.statusDialog.stop();
                                contactList.addBuddy(newResource, true, false);
                                responseReady = true;
                                notify();
                                break;
                            }
                            if (contactList.indexOfBuddy(newResource.width) == -1) {
                                contactList.addBuddy(newResource, false, false);
                            }
                            break;
                        }
                        contactList.addBuddy(newResource, true, false);
                        break;
                    }

                case 402:
                    {
                        // specialFormat makes property 69 come from the first present pair,
                        // checked in the order 12, 14, 18, 22, 16.
                        boolean specialFormat = false;
                        // Maps reply properties onto Resource keys: 1 to 53, 2 to 54, 3 to 4 and 8
                        // to 1. Each string and byte pair (12/13, 14/15, 18/19, 22/23, 16/17) goes
                        // to a key pair, with a missing byte written as 99. Byte 13 has no default
                        // and must be present.
                        outgoingMessage = new Resource(null, 99, -1, 0);
                        outgoingMessage.setProperty(53, new StringBuffer().append(response[i].getPropertyInt((short) 1)).toString());
                        if (response[i].getPropertyInt((short) 2) != null) {
                            outgoingMessage.setProperty(54, new StringBuffer()
                                    .append(response[i].getPropertyInt((short) 2)).toString());
                        }
                        if (response[i].getPropertyString((short) 3) != null) {
                            outgoingMessage.setProperty(4, response[i].getPropertyString((short) 3));
                        }
                        if (response[i].getPropertyString((short) 8) != null) {
                            outgoingMessage.setProperty(1, response[i].getPropertyString((short) 8));
                        }
                        if (response[i].getPropertyString((short) 12) != null) {
                            outgoingMessage.setProperty(57, response[i].getPropertyString((short) 12));
                            outgoingMessage.setProperty(58, new StringBuffer().append(response[i].getPropertyByte((short) 13).byteValue()).toString());
                            outgoingMessage.setProperty(69, new StringBuffer().append(outgoingMessage.align).toString());
                            specialFormat = true;
                        }
                        if (response[i].getPropertyString((short) 14) != null) {
                            outgoingMessage.setProperty(59, response[i].getPropertyString((short) 14));
                            outgoingMessage.setProperty(60, new StringBuffer()
                                    .append(response[i].getPropertyByte((short) 15) != null
                                            ? (int) response[i].getPropertyByte((short) 15).byteValue() : 99).toString());
                            if (!specialFormat) {
                                outgoingMessage.setProperty(69, new StringBuffer().append(outgoingMessage.style).toString());
                                specialFormat = true;
                            }
                        }
                        if (response[i].getPropertyString((short) 18) != null) {
                            outgoingMessage.setProperty(75, response[i].getPropertyString((short) 18));
                            outgoingMessage.setProperty(76,
                                    new StringBuffer().append(response[i].getPropertyByte((short) 19) != null ? (int) response[i].getPropertyByte((short) 19)
                                            .byteValue() : 99).toString());
                            if (!specialFormat) {
                                outgoingMessage.setProperty(69, new StringBuffer().append(outgoingMessage.weight).toString());
                                specialFormat = true;
                            }
                        }
                        if (response[i].getPropertyString((short) 22) != null) {
                            outgoingMessage.setProperty(79, response[i].getPropertyString((short) 22));
                            outgoingMessage.setProperty(80, new StringBuffer()
                                    .append(response[i].getPropertyByte((short) 23) != null ? (int) response[i].getPropertyByte((short) 23)
                                            .byteValue() : 99).toString());
                            if (!specialFormat) {
                                outgoingMessage.setProperty(69, new StringBuffer().append(outgoingMessage.border).toString());
                                specialFormat = true;
                            }
                        }
                        if (response[i].getPropertyString((short) 16) != null) {
                            outgoingMessage.setProperty(77, response[i].getPropertyString((short) 16));
                            outgoingMessage.setProperty(78,
                                    new StringBuffer().append(response[i].getPropertyByte((short) 17) != null ? (int) response[i].getPropertyByte((short) 17)
                                            .byteValue() : 99).toString());
                            if (!specialFormat) {
                                outgoingMessage.setProperty(69, new StringBuffer().append(outgoingMessage.spacing).toString());
                            }
                        }

                        // When answering 405, 407 or 413, the new entry replaces the selected
                        // contact (407) or the oldest pending request (413). An open conversation
                        // on screen 6 whose hint matches is updated with it.
                        if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)
                                && (request.getCode() == 405 || request.getCode() == 407 || request.getCode() == 413)) {
                            appState.statusDialog.stop();
                            appState.setState(0);
                            if (request.getCode() == 407) {
                                contactList.removeBuddy(appState.selectedContact);
                            }
                            if (request.getCode() == 413) {
                                synchronized (appState.pendingRequests) {
                                    appState.pendingRequests.removeElementAt(0);
                                }
                            }

                            contactList.addBuddy(outgoingMessage, true, false);
                            if (notifications.getSelected() == -1) {
                                MessengerCanvas.currentScreen = 10;
                            } else {
                                MessengerCanvas.currentScreen = 6;
                                if (notifications.getEntry(notifications.getSelected()).getHint() != null
                                        && notifications.getEntry(notifications.getSelected()).getHint().equals(outgoingMessage.hint)) {
                                    notifications.getEntry(notifications.getSelected()).update(outgoingMessage);
                                }
                            }
                            // Clearing the local request makes later replies in this batch count
                            // as unsolicited.
                            request = null;
                            responseReady = true;
                            notify();
                            break;
                        }
                        int indexOfGroup;
                        // Unsolicited updates remove any entry with the same id before adding, so
                        // an id appears once.
                        if ((indexOfGroup = contactList.indexOfId(response[i].getPropertyInt((short) 1).intValue())) != -1) {
                            contactList.removeBuddy(BuddyRegistry.getResource(indexOfGroup));
                        }
                        contactList.addBuddy(outgoingMessage, false, false);
                        break;
                    }

                case 403:
                    // Ends the login. The list and notification selections reset, advanceLogin(0)
                    // runs, setting 10 is saved if it is still -1, and loggedIn lets run() send
                    // keep-alives.
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        appState.statusDialog.stop();
                        appState.setState(0);
                        contactList.selectIndex(0);

                        notifications.setSelectedIndex(-1);

                        appState.advanceLogin(0);
                        if (MessengerCanvas.readSetting(10) == -1) {
                            MessengerCanvas.saveSetting(10, Main.state);
                        }
                        loggedIn = true;
                        responseReady = true;
                        notify();
                    }
                    break;

                case 404:

                    // Arguments follow the order id, then bytes 2, 3, 5, 4 and 7, each -1 when
                    // absent.
                    contactList.updateResource(response[i].getPropertyInt((short) 1).intValue(),
                            response[i].getPropertyByte((short) 2) != null ? (int) response[i].getPropertyByte((short) 2).byteValue() : -1,
                            response[i].getPropertyByte((short) 3) != null ? (int) response[i].getPropertyByte((short) 3).byteValue() : -1,
                            response[i].getPropertyByte((short) 5) != null ? (int) response[i].getPropertyByte((short) 5).byteValue() : -1,
                            response[i].getPropertyByte((short) 4) != null ? (int) response[i].getPropertyByte((short) 4).byteValue() : -1,
                            response[i].getPropertyByte((short) 7) != null ? (int) response[i].getPropertyByte((short) 7).byteValue() : -1);
                    break;

                case 412:

                    // Appends a {property 1, property 2} pair. Success replies to 413 and 414
                    // remove from the front, so the vector works as a queue.
                    synchronized (appState.pendingRequests) {
                        String[] params = new String[]{response[i].getPropertyString((short) 1),
                            response[i].getPropertyString((short) 2)};
                        appState.pendingRequests.addElement(params);
                    }
                    break;

                case 416:
                    {
                        appState.statusDialog.stop();
                        appState.currentMenu = new ScrollList(appState, 34, "Blocked Users", 29);
                        int startIndex = 0;
                        int lastMatch;
                        // Splits property 2 on ';', with each name ending in one. For example,
                        // "a;b;" gives "a" and "b".
                        for (; response[i].getPropertyString((short) 2) != null && startIndex < response[i].getPropertyString((short) 2).length(); startIndex = lastMatch + 1) {
                            lastMatch = response[i].getPropertyString((short) 2).indexOf(";", startIndex);
                            appState.currentMenu.addItem(-1, response[i].getPropertyString((short) 2).substring(startIndex, lastMatch), (byte) 1, null, -1);
                        }

                        // An empty list shows a message instead of the menu. Either way, run() is
                        // released.
                        if (appState.currentMenu.getCount() == 0) {
                            appState.showMessage("Your block list is empty.", MessengerCanvas.returnState, "Error", 3, MessengerCanvas.currentScreen, 21);
                        } else {
                            appState.setState(34);
                        }
                        responseReady = true;
                        notify();
                        break;
                    }

                case 500:
                    // A property 3 other than 2 or 3 adds a type 1 entry with property 5 as id.
                    // For 2 or 3, the type is 4 when property 9 is present and 1 otherwise, and
                    // property 4 is passed as well. Property 6 must be present on both paths.
                    if (response[i].getPropertyByte((short) 3).byteValue() != 3 && response[i].getPropertyByte((short) 3).byteValue() != 2) {
                        notifications.addMessage(1, response[i].getPropertyInt((short) 5) != null ? response[i].getPropertyInt((short) 5).intValue() : -1,
                                response[i].getPropertyString((short) 8), response[i].getPropertyByte((short) 1).byteValue(), response[i].getPropertyString((short) 2),
                                response[i].getPropertyString((short) 2), response[i].getPropertyByte((short) 3).byteValue(), null, response[i].getPropertyString((short) 11),
                                response[i].getPropertyShort((short) 6).shortValue(),
                                response[i].getPropertyInt((short) 12) != null ? response[i].getPropertyInt((short) 12).intValue() : -1,
                                response[i].getPropertyInt((short) 13) != null ? response[i].getPropertyInt((short) 13).intValue() : -1);
                        break;
                    }
                    notifications.addMessage(response[i].getPropertyByte((short) 9) != null ? 4 : 1, -1, response[i].getPropertyString((short) 8),
                            response[i].getPropertyByte((short) 1).byteValue(), null, response[i].getPropertyString((short) 2),
                            response[i].getPropertyByte((short) 3).byteValue(), response[i].getPropertyString((short) 4), response[i].getPropertyString((short) 11),
                            response[i].getPropertyShort((short) 6).shortValue(),
                            response[i].getPropertyInt((short) 12) != null ? response[i].getPropertyInt((short) 12).intValue() : -1,
                            response[i].getPropertyInt((short) 13) != null ? response[i].getPropertyInt((short) 13).intValue() : -1);
                    break;

                case 502:
                    // Chat packets are handled while holding contactView's monitor.
                    synchronized (appState.contactView) {
                        appState.handleChatPacket(response[i]);
                    }
                    break;

                case 503:
                    MessengerCanvas.mailCount = response[i].getPropertyInt((short) 1);
                    break;

                case 701:
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        // Results of a 700 with property 3 are collected in chatRooms. Otherwise
                        // each becomes a row of a kind-7 menu, created when the current menu is
                        // missing or of another kind. The row suffix is property 4 over property
                        // 3; for example, 5 and 40 give "(5/40)".
                        if (request.getCode() == 700 && request.getPropertyString((short) 3) != null) {
                            appState.chatRooms.addElement(response[i]);
                        } else {
                            if (appState.currentMenu == null || appState.currentMenu.kind != 7) {
                                appState.currentMenu = new ScrollList(appState, 7, "Chat Rooms", 0);
                            }
                            appState.currentMenu.addItem(40, response[i].getPropertyString((short) 1), (byte) 1,
                                    new StringBuffer("(").append(response[i].getPropertyInt((short) 4))
                                    .append("/").append(response[i].getPropertyInt((short) 3)).append(")")
                                    .toString(), -1);
                        }
                    }
                    break;

                case 702:
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        appState.statusDialog.stop();
                        if (request.getCode() == 700 && request.getPropertyString((short) 3) != null) {
                            appState.showChatRooms();

                        } else {

                            // No rows means no rooms. This path shows a message, releases run()
                            // and returns, skipping later replies.
                            if (appState.currentMenu == null || appState.currentMenu.getCount() == 0) {
                                appState.showMessage("No chat rooms found.", MessengerCanvas.returnState, "Error", 7, MessengerCanvas.currentScreen, 21);
                                ((Canvas) appState).repaint();
                                responseReady = true;
                                notify();
                                return;
                            }

                            // Property 1 is the page count. For example, roomPage 2 with count 3
                            // gives the title "Chat Rooms (2/3)", then a blank separator, "Next"
                            // and "Previous". Page 1 of 1 adds none of these.
                            appState.currentMenu.title = new StringBuffer("Chat Rooms (").append(MessengerCanvas.roomPage).append("/").append(response[i].getPropertyByte((short) 1).byteValue()).append(")").toString();
                            if (MessengerCanvas.roomPage < response[i].getPropertyByte((short) 1).byteValue() || MessengerCanvas.roomPage > 1) {
                                appState.currentMenu.addItem(-1, null, (byte) 1, null, -1);
                            }
                            if (MessengerCanvas.roomPage < response[i].getPropertyByte((short) 1).byteValue()) {
                                appState.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
                            }
                            if (MessengerCanvas.roomPage > 1) {
                                appState.currentMenu.addItem(-1, "Previous", MessengerCanvas.roomPage == 1 ? (byte) 2 : 1, null, 5);
                            }
                        }
                        MessengerCanvas.currentScreen = 10;
                        appState.setState(7);
                        // An optional notice in property 2 is shown over the list.
                        if (response[i].getPropertyString((short) 2) != null) {
                            appState.showMessage(response[i].getPropertyString((short) 2), 43, "Info", appState.getState(),
                                    MessengerCanvas.currentScreen, 20);
                        }
                        responseReady = true;
                        notify();
                    }
                    break;

                case 708:
                case 755:
                    {
                        appState.statusDialog.stop();
                        int startIndex = 0;
                        // returnState picks the member menu: 39 kick (state 30), 105 mute (42), 40
                        // or 44 state 33, 41 private chat (31), 42 add contact (35). Any other
                        // value keeps the current menu and state.
                        if (MessengerCanvas.returnState == 39) {
                            appState.currentMenu = new ScrollList(appState, 30, "Kick User", 0);
                            appState.setState(30);
                        } else if (MessengerCanvas.returnState == 105) {
                            appState.currentMenu = new ScrollList(appState, 42, "Mute User", 0);
                            appState.setState(42);
                        } else if (MessengerCanvas.returnState != 40 && MessengerCanvas.returnState != 44) {
                            if (MessengerCanvas.returnState == 41) {
                                appState.currentMenu = new ScrollList(appState, 31, "Private Chat", 0);
                                appState.setState(31);
                            } else if (MessengerCanvas.returnState == 42) {
                                appState.currentMenu = new ScrollList(appState, 35, "Add to Contact List", 0);
                                appState.setState(35);
                            }
                        } else {
                            if (MessengerCanvas.returnState == 44) {
                                appState.currentMenu = new ScrollList(appState, 33, "Emote Target", 0);
                            } else {
                                appState.currentMenu = new ScrollList(appState, 33, "View User's Profile", 0);
                            }
                            appState.setState(33);
                        }
                        Vector admins = new Vector();
                        Vector mutedUsers = new Vector();
                        int lastMatch;
                        // Property 3 lists admins and property 4 muted users, each name ending in
                        // ';', as in the block list.
                        for (; response[i].getPropertyString((short) 3) != null && startIndex < response[i].getPropertyString((short) 3).length(); startIndex = lastMatch + 1) {
                            lastMatch = response[i].getPropertyString((short) 3).indexOf(";", startIndex);
                            admins.addElement(response[i].getPropertyString((short) 3).substring(startIndex, lastMatch));
                        }
                        int mutedIndex = 0;
                        if (response[i].getPropertyString((short) 4) != null) {
                            int nextMatch;
                            for (; mutedIndex < response[i].getPropertyString((short) 4).length(); mutedIndex = nextMatch + 1) {
                                nextMatch = response[i].getPropertyString((short) 4).indexOf(";", mutedIndex);
                                mutedUsers.addElement(response[i].getPropertyString((short) 4).substring(mutedIndex, nextMatch));
                            }
                        }
                        int userIndex = 0;
                        if (response[i].getPropertyString((short) 2) != null) {
                            int nextMatch;
                            for (; userIndex < response[i].getPropertyString((short) 2).length(); userIndex = nextMatch + 1) {
                                nextMatch = response[i].getPropertyString((short) 2).indexOf(";", userIndex);
                                String userName = response[i].getPropertyString((short) 2).substring(userIndex, nextMatch);
                                // Each user becomes a row. A muted user's row is rewritten, with
                                // "(Un-mute)" only in the mute menu. Admin rows get the "(Admin)"
                                // suffix.
                                appState.currentMenu.addItem(73, userName, (byte) 1, null, 3);
                                for (int k = 0; k < mutedUsers.size(); k++) {
                                    if (userName.equals(mutedUsers.elementAt(k).toString())) {
                                        appState.currentMenu.setItem(appState.currentMenu.getCount() - 1, 73, userName, (byte) 1,
                                                MessengerCanvas.returnState == 105 ? "(Un-mute)" : null, 2, null);
                                        break;
                                    }
                                }
                                for (int k = 0; k < admins.size(); k++) {
                                    if (userName.equals(admins.elementAt(k).toString())) {
                                        appState.currentMenu.setItemSuffix(appState.currentMenu.getCount() - 1, "(Admin)");
                                        break;
                                    }
                                }
                            }
                        }
                        // An add-contact menu with at most one row counts as empty. The private
                        // chat menu gets an "Enter Username" row and a blank row at the top.
                        if (appState.getState() == 35 && appState.currentMenu.getCount() <= 1) {
                            appState.showMessage("The chat room is empty.", MessengerCanvas.returnState, "Error", 0, MessengerCanvas.currentScreen, 21);
                        } else if (appState.getState() == 31) {
                            appState.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
                            appState.currentMenu.insertItem(-1, 1, null, (byte) 1, null);
                        }
                        responseReady = true;
                        notify();
                        break;
                    }

                case 750:
                    // When answering a 751, the conversation opens with null and run() is
                    // released. Otherwise it opens with property 2. The state resets in both
                    // cases.
                    if (request != null && request.getCode() == 751 && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        appState.statusDialog.stop();
                        notifications.openConversation(response[i].getPropertyString((short) 1), null);
                        responseReady = true;
                        notify();
                    } else {
                        notifications.openConversation(response[i].getPropertyString((short) 1), response[i].getPropertyString((short) 2));
                    }
                    appState.setState(0);
                    break;

                case 804:
                    // With a prompt in property 2, the target waits in pendingTarget behind a
                    // confirm dialog (returnState 28). Without one it opens at once. run() is
                    // released only for a matching reply.
                    MessengerCanvas.pendingTarget = response[i].getPropertyString((short) 1);
                    if (response[i].getPropertyString((short) 2) != null) {
                        MessengerCanvas.returnState = 28;
                        appState.confirmDialog = new ScrollList(appState, 22, "Confirm", 0);
                        appState.confirmDialog.setMessage(response[i].getPropertyString((short) 2));
                        appState.setState(22);
                    } else {
                        appState.openTarget(MessengerCanvas.pendingTarget);
                    }
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        MessengerCanvas.currentScreen = 10;
                        appState.statusDialog.stop();
                        responseReady = true;
                        notify();
                    }
                    break;

                case 906:
                    if (request != null && (response[i].getRoomId() == request.getRoomId() || response[i].getRoomId() <= 0)) {
                        // Saved for sendProfileSave, which sends it back as code 907. imType picks
                        // the setup form, prefilled from property 15, 18, 21 or 24 when present.
                        appState.profileData = response[i];
                        if (appState.imType == 85) {
                            appState.setupForm = new FormScreen("MSN Setup", 22, "MSN");
                            if (response[i].getPropertyString((short) 15) != null) {
                                appState.setupForm.setInitialValue(response[i].getPropertyString((short) 15), null);
                            }
                        } else if (appState.imType == 86) {
                            appState.setupForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                            if (response[i].getPropertyString((short) 18) != null) {
                                appState.setupForm.setInitialValue(response[i].getPropertyString((short) 18), null);
                            }
                        } else if (appState.imType == 88) {
                            appState.setupForm = new FormScreen("AIM Setup", 22, "AIM");
                            if (response[i].getPropertyString((short) 21) != null) {
                                appState.setupForm.setInitialValue(response[i].getPropertyString((short) 21), null);
                            }
                        } else if (appState.imType == 87) {
                            appState.setupForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
                            if (response[i].getPropertyString((short) 24) != null) {
                                appState.setupForm.setInitialValue(response[i].getPropertyString((short) 24), null);
                            }
                        }
                        MessengerCanvas.currentScreen = 22;
                        appState.setState(0);
                        responseReady = true;
                        notify();
                    }
                    break;

                case 911:
                    // Types 1 to 5 insert a row into one of five appState menus under that menu's
                    // lock. Other types become a Command2 appended to the MessengerCanvas vector
                    // chosen by 9, 6, 10, 11, 12, 13, 14 or 8, and any other type is dropped. The
                    // 203 reply empties these vectors.
                    switch (response[i].getPropertyInt((short) 1)) {
                        case 1:
                            synchronized (appState.mainMenu) {
                                appState.mainMenu.insertItem(-1, response[i].getPropertyInt((short) 2).intValue(),
                                        response[i].getPropertyString((short) 3).toString(), (byte) 1,
                                        response[i].getPropertyString((short) 4).toString());
                            }
                            break;

                        case 2:
                            synchronized (appState.groupMenu) {
                                appState.groupMenu.insertItem(-1, response[i].getPropertyInt((short) 2).intValue(),
                                        response[i].getPropertyString((short) 3).toString(), (byte) 1,
                                        response[i].getPropertyString((short) 4).toString());
                            }
                            break;

                        case 3:
                            synchronized (appState.settingsMenu) {
                                appState.settingsMenu.insertItem(-1, response[i].getPropertyInt((short) 2).intValue(),
                                        response[i].getPropertyString((short) 3).toString(), (byte) 1,
                                        response[i].getPropertyString((short) 4).toString());
                            }
                            break;

                        case 4:
                            synchronized (appState.chatRoomsMenu) {
                                appState.chatRoomsMenu.insertItem(-1, response[i].getPropertyInt((short) 2).intValue(),
                                        response[i].getPropertyString((short) 3).toString(), (byte) 1,
                                        response[i].getPropertyString((short) 4).toString());
                            }
                            break;

                        case 5:
                            synchronized (appState.mailMenu) {
                                appState.mailMenu.insertItem(-1, response[i].getPropertyInt((short) 2).intValue(),
                                        response[i].getPropertyString((short) 3).toString(), (byte) 1,
                                        response[i].getPropertyString((short) 4).toString());
                            }
                            break;

                        default:

                            Command2 contextCommand = new Command2(-1, response[i].getPropertyString((short) 3).toString(), (byte) 1, null,
                                    response[i].getPropertyInt((short) 2), response[i].getPropertyString((short) 4).toString());
                            if (response[i].getPropertyInt((short) 1).intValue() == 9) {
                                synchronized (MessengerCanvas.roomModeratorItems) {
                                    MessengerCanvas.roomModeratorItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 6) {
                                synchronized (MessengerCanvas.extraRoomItems) {
                                    MessengerCanvas.extraRoomItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 10) {
                                synchronized (MessengerCanvas.typeOneItems) {
                                    MessengerCanvas.typeOneItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 11) {
                                synchronized (MessengerCanvas.typeFourItems) {
                                    MessengerCanvas.typeFourItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 12) {
                                synchronized (MessengerCanvas.typeSixItems) {
                                    MessengerCanvas.typeSixItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 13) {
                                synchronized (MessengerCanvas.typeFiveItems) {
                                    MessengerCanvas.typeFiveItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 14) {
                                synchronized (MessengerCanvas.typeEightItems) {
                                    MessengerCanvas.typeEightItems.addElement(contextCommand);
                                }
                            } else if (response[i].getPropertyInt((short) 1).intValue() == 8) {
                                synchronized (MessengerCanvas.pendingItems) {
                                    MessengerCanvas.pendingItems.addElement(contextCommand);
                                }
                            }
                            break;

                    }
                    break;

                case 912:
                    // Saves the int as setting 14 and the bytes as the background, then reloads
                    // it. sendClientHello reports setting 14 in the next hello.
                    MessengerCanvas.saveSetting(14,
                            response[i].getPropertyInt((short) 1).intValue());
                    MessengerCanvas.saveBackground(response[i].getPropertyBytes((short) 2));
                    MessengerCanvas.loadBackground();
                    break;

                case 914:
                    // Registration and input clearing happen under entriesByName's lock. This
                    // reply releases run().
                    synchronized (EmoticonPicker.entriesByName) {
                        EmoticonPicker.register(response[i].getPropertyString((short) 1), response[i].getPropertyString((short) 2),
                                response[i].getPropertyString((short) 3), response[i].getPropertyBytes((short) 4));

                        appState.clearChatInput();
                    }

                    responseReady = true;
                    notify();
                    break;

                case 915:

                    EmoticonPicker.pruneSettings();
                    break;

                case 916:

                    MessengerCanvas.setWordLists(response[i].getPropertyString((short) 1),
                            response[i].getPropertyString((short) 2));
                    break;

                case 920:
                    // A value of 1 clears the contact view selection and 3 prunes emoticon
                    // settings. Any other value only repaints.
                    switch (response[i].getPropertyInt((short) 1)) {
                        case 1:
                            appState.contactView.setSelectedIndex(-1);
                            break;
                        case 3:
                            EmoticonPicker.pruneSettings();
                            break;
                        default:
                            break;
                    }
                    ((Canvas) appState).repaint();
                    break;

                default:
                    break;
            }
        }
        ((Canvas) appState).repaint();
    }

    /**
     * Called by run() when handlePackets throws. Shows a fixed text with the message appended; for
     * example, "x" gives "...Please reconnect.x". During a pending login it also drops the
     * connection and restores Main.state from setting 10, then rebuilds the menus and clears the
     * busy state.
     */
    public final void handleDisconnect(String message) {
        appState.statusDialog.stop();
        appState.showMessage(new StringBuffer("Unexpected disconnection. Please reconnect.").append(message).toString(), MessengerCanvas.returnState, "Error", -1, MessengerCanvas.currentScreen, 21);
        if (loginPending) {
            if (connection != null) {
                connection.disconnect();
                connection = null;
                Main.state = MessengerCanvas.readSetting(10);
            }
            loginPending = false;
        }
        appState.buildMenus();
        appState.resetBusy();
        ((Canvas) appState).repaint();
    }

    /**
     * Loops forever. It takes a queued request or builds a keep-alive when idle, sends it, waits
     * for the answer, and hands replies to handlePackets. A failed connect or send becomes a
     * synthetic code 0 reply, and a request left unanswered past its timeout becomes a synthetic
     * 301.
     */
    public final void run() {
        // Sequence counter. Each request gets (messageId % 32767) + 1 as its room id, so 0 gives 1
        // and 32766 gives 32767. Replies are matched on this id.
        short messageId = 0;
        GamePacket keepAlive;
        long lastActivityTime = 0L;
        GamePacket[] responsePackets;
        while (true) {
            synchronized (packetQueue) {
                if (packetQueue.isEmpty()) {
                    // Waits in one-second steps while the queue is empty, unless logged in and
                    // idle beyond 5 s offline or 60 s online. For example, online after 61 s of
                    // idle time a code 2 keep-alive is sent, and offline a null request is sent.
                    if (!loggedIn || (System.currentTimeMillis() - lastActivityTime) <= (Main.state == Main.STATE_OFFLINE ? 5000 : 60000)) {
                        try {
                            packetQueue.wait(1000L);
                        } catch (Exception e) {
                        }
                        continue;
                    } else {
                        if (Main.state == Main.STATE_OFFLINE) {
                            // Offline, the keep-alive is a null request, which handlePackets
                            // treats as having no request.
                            currentPacket = null;
                        } else if (Main.state == Main.STATE_ONLINE) {
                            currentPacket = new GamePacket((short) 2);
                            currentPacket.setRoomId((short) (messageId % 32767 + 1));
                        }
                    }
                } else {
                    currentPacket = (GamePacket) packetQueue.firstElement();
                    // The room id is set before the packet leaves the queue, all under the queue
                    // lock.
                    currentPacket.setRoomId((short) ((messageId % 32767) + 1));
                    packetQueue.removeElementAt(0);
                }
            }
            // Cleared before sending, so a true left over from the previous request cannot cut
            // this wait short.
            responseReady = false;

            try {
                if (!openConnection()) {
                    // This failure becomes the synthetic code 0 reply built in the catch below.
                    throw new Exception("Connection Error. Please go to HELP on http://wap.messenger.example" + " for info on how to setup your mobile phone" + ".");
                }

                // Holding this monitor from the send until wait() means a reply delivered by
                // another thread through handlePackets or signalResponse blocks until wait()
                // releases the lock, so its notify cannot be lost.
                synchronized (this) {
                    if (currentPacket != null && currentPacket.getCode() == 999) {
                        // Code 999 uses fetchResource. Everything else, including a null request,
                        // uses sendPacket.
                        responsePackets = connection.fetchResource(currentPacket);
                    } else {
                        responsePackets = connection.sendPacket(currentPacket);
                    }
                    // 998 and 999 requests do not count as activity, so they do not postpone
                    // keep-alives.
                    if (currentPacket == null
                            || (currentPacket.getCode() != 999 && currentPacket.getCode() != 998)) {
                        lastActivityTime = System.currentTimeMillis();
                    }

                    // Online with no direct replies, the answer must come through handlePackets or
                    // signalResponse from another thread. The wait is 90 s for a 400 and 60 s for
                    // other requests.
                    if (Main.state == Main.STATE_ONLINE && responsePackets == null) {
                        try {
                            if (currentPacket.getCode() == 400) {
                                wait(90000L);
                            } else {
                                wait(60000L);
                            }
                        } catch (Exception e) {
                        }
                        // Still unanswered, so a synthetic 301 reports the lost connection with
                        // the request code appended to the text. It has an effect only during a
                        // pending login, and responseReady ends up true.
                        if (!responseReady) {
                            keepAlive = new GamePacket((short) 301);
                            keepAlive.addProperty(new HtmlAttribute((short) 1,
									"Connection to server is lost. Please reconnect." + currentPacket.getCode()));
                            try {
                                handlePackets(new GamePacket[]{keepAlive});
                            } catch (Exception e) {
                                handleDisconnect(e.getMessage());
                            }
                        }
                    } else {
                        try {
                            // Replies returned directly, or any result in offline mode, are
                            // handled at once.
                            handlePackets(responsePackets);
                        } catch (Exception e) {
                            handleDisconnect(e.getMessage());
                        }
                    }
                }
            } catch (Exception e) {
                // Connect and send failures become a code 0 reply carrying the exception text. The
                // error branch shows it only when a request is pending.
                keepAlive = new GamePacket((short) 0);
                keepAlive.addProperty(new HtmlAttribute((short) 2, e.getMessage()));
                try {
                    handlePackets(new GamePacket[]{keepAlive});
                } catch (Exception e3) {
                    handleDisconnect(e.getMessage());
                }
            }
            // Counts every pass, including keep-alives and failed sends, so each request gets a
            // new room id.
            messageId++;
        }
    }
}
