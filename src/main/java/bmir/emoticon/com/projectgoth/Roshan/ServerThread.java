/*
 * Runs the client's single request loop to a chat server. Each send method builds a Packet of
 * numbered Attributes and queues it, and run() takes one queued packet at a time, stamps a
 * sequence number on it, makes sure a socket exists through connect(), sends it through
 * NetworkThread and passes the replies to handlePackets. handlePackets matches each reply to
 * currentRequest by channel and sequence, updates MainCanvas statics, the Roster and the
 * ChatListView, then sets responseReceived and notifies to end run()'s wait. The sign-in name and
 * password are kept in the "SignIn" record store and mirrored in loginCredentials. Login runs as
 * packet 200, a 201 challenge answered with 202, a 203 acceptance that queues 400, and a 403 that
 * sets loginComplete, which turns on idle polling in run().
 */
package bmir.emoticon.com.projectgoth.Roshan;

import bmir.emoticon.Attribute;
import bmir.emoticon.ChatListView;
import bmir.emoticon.Element;
import bmir.emoticon.EmoticonGrid;
import bmir.emoticon.FormItem;
import bmir.emoticon.FormScreen;
import bmir.emoticon.MenuList;
import bmir.emoticon.Packet;
import bmir.emoticon.Roster;
import storage.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One instance owns the request queue, the request in flight and the socket wrapper. The
 * credentials, the record stores and the stream scratch objects are static, so they are shared by
 * every instance and by the static load and save helpers.
 */
public final class ServerThread extends Thread {

    /**
     * Index 0 holds the sign-in name and index 1 the password. loadSignIn replaces the array and
     * fills it from record 1 of the store. sendMessage reads index 0 as the sender, and case 201
     * answers the challenge with index 1.
     */
    public static String[] loginCredentials = new String[2];
    /**
     * The packet that run() last sent, or null for a state-ONE idle poll. handlePackets compares
     * reply sequence numbers against it and reads its fields to decide how to finish the request.
     */
    private Packet currentRequest;
    /**
     * Cleared by run() before each send and set by handlePackets or signalResponse. After a timed
     * wait, run() reads it to tell a real reply from a timeout.
     */
    private boolean responseReceived;
    /**
     * Created lazily by connect() and set to null whenever a connection attempt fails or a reply
     * handler drops the link, so the next connect() starts fresh.
     */
    private NetworkThread socketThread;
    private MainCanvas clientCanvas;
    private Main mainMidlet;
    private ChatListView chatList;
    private Roster roster;
    /**
     * FIFO of packets waiting to be sent. It is guarded by its own monitor, not by this, so send
     * methods can queue work while run() holds this during a send.
     */
    private Vector pendingRequests;
    /**
     * Set only by a matching 403 reply and cleared on login failure. While it is true, an empty
     * queue makes run() send idle polls.
     */
    private boolean loginComplete;
    /**
     * Set when a 203 login acceptance arrives. Case 301, a failed 200 and handleDisconnect use it
     * to decide whether to tear down the socket and restore Main.state.
     */
    private boolean loginPending;
    private static RecordStore loginStore;
    private static RecordStore saveStore;
    /**
     * Result of the last loadSignIn. It starts true and is set false when reading fails or either
     * credential is null.
     */
    private static boolean loginValid = true;
    /**
     * Scratch streams reused by loadSignIn and saveSignIn. Each call replaces them, so they carry
     * no state between calls.
     */
    private static DataInputStream loadStream;
    private static ByteArrayOutputStream streamCache;
    private static DataOutputStream saveStream;
    /**
     * Scratch elements used while handling cases 411 and 402. Each use overwrites them before
     * reading.
     */
    private static Element presenceElement;
    private static Element tempElement;

    /**
     * Only stores references and starts with an empty queue. No socket is made until run() calls
     * connect() for the first request.
     */
    public ServerThread(MainCanvas clientCanvas, Main mainMidlet, Roster roster, ChatListView chatList) {
        this.currentRequest = null;
        this.pendingRequests = new Vector();
        this.responseReceived = false;
        this.loginComplete = false;
        this.loginPending = false;
        this.clientCanvas = clientCanvas;
        this.mainMidlet = mainMidlet;
        this.chatList = chatList;
        this.roster = roster;
    }

    /**
     * Returns false only when an explicit connection attempt throws. It returns true when no
     * attempt was needed, when one succeeded, and also when both default ports failed and the mode
     * dropped to Main.ONE.
     */
    private boolean connect() {
        // The NetworkThread is made once and kept until a failure or reply handler sets it back to
        // null.
        if (this.socketThread == null) {
            this.socketThread = new NetworkThread(this);
        }
        // Only state TWO uses a persistent socket. In other states the wrapper exists, but nothing
        // is opened here.
        if (Main.state == Main.TWO && !this.socketThread.isConnected()) {
            // On screen state 13 the host and port come from the NetworkThread statics as they
            // stand, not from saved settings.
            if (MainCanvas.screenState == 13) {
                try {
                    // protocolVersion is placed after the colon, so it acts as the port in the
                    // socket address.
                    this.socketThread.connect(new StringBuffer().append("socket://").append(NetworkThread.gatewayHost).append(":").append(NetworkThread.protocolVersion).toString());
                } catch (Exception e) {
                    this.socketThread.disconnect();
                    this.socketThread = null;
                    return false;
                }
            } else if (MainCanvas.readServerSetting(1) == null) {
                // no saved server: try the default port, then the alternate one, then switch connection mode
                try {
                    // Tries the first default port. On success the host and port are recorded in
                    // the NetworkThread statics, so a later case 3 reply can save them as server
                    // settings.
                    this.socketThread.connect("socket://gateway.chat.example:25");
                    NetworkThread.gatewayHost = "gateway.chat.example";
                    NetworkThread.protocolVersion = "25";
                } catch (Exception e) {
                    this.socketThread.disconnect();
                    this.socketThread = null;
                    // A fresh NetworkThread is made for the second attempt, so the failed one is
                    // not reused.
                    this.socketThread = new NetworkThread(this);
                    try {
                        this.socketThread.connect("socket://gateway.chat.example:9119");
                        NetworkThread.gatewayHost = "gateway.chat.example";
                        NetworkThread.protocolVersion = "9119";
                    } catch (Exception e2) {
                        this.socketThread.disconnect();
                        // When both ports fail, the client switches to Main.ONE and keeps a fresh
                        // wrapper. The method still returns true, and the request goes out through
                        // that mode.
                        Main.state = Main.ONE;
                        this.socketThread = new NetworkThread(this);
                    }
                }
            } else {
                try {
                    // A saved server is set: setting 1 is the host and setting 2 the port. Both
                    // are written by case 3 after a successful connection test.
                    this.socketThread.connect(new StringBuffer().append("socket://").append(MainCanvas.readServerSetting(1)).append(":").append(MainCanvas.readServerSetting(2)).toString());
                } catch (Exception e) {
                    this.socketThread.disconnect();
                    this.socketThread = null;
                    // A false result makes run() throw. That becomes a channel 0 error packet and
                    // an error dialog for the current request.
                    return false;
                }
            }
        }
        // Reached when already connected, when not in state TWO, or after a successful or
        // fallen-back attempt.
        return true;
    }

    /**
     * All send methods end here. The packet is only queued, and its sequence number is set later
     * by run() when it is taken off the queue.
     */
    private void enqueue(Packet packet) {
        synchronized(this.pendingRequests) {
            this.pendingRequests.addElement(packet);
            // Wakes run() if it is sleeping in pendingRequests.wait(1000), so the packet goes out
            // without waiting for the one-second poll.
            this.pendingRequests.notify();
            return;
        }
    }

    /**
     * Reads two UTF strings, name then password, from record 1 of "SignIn" into a fresh
     * loginCredentials array. It returns false if the store is missing, the read fails or either
     * value is null.
     */
    public static boolean loadSignIn() {
        loginStore = null;
        loginValid = true;
        loginCredentials = new String[2];
        loadStream = null;
        try {
            loginStore = RecordStoreHelper.openStore("SignIn", false, 57, 8);
            // Record 1 is used because saveSignIn always recreates the store before adding its
            // single record.
            loadStream = new DataInputStream(new ByteArrayInputStream(loginStore.getRecord(1)));
            loginCredentials[0] = loadStream.readUTF();
            loginCredentials[1] = loadStream.readUTF();
            loadStream.close();
        } catch (Exception e) {
            // Any failure, including a missing store or record, marks the credentials invalid.
            // Whatever was read before the failure stays in the array.
            loginValid = false;
        } finally {
            // The store is closed in finally, so an open handle is released on both paths.
            // closeStore must therefore accept a null store.
            MainCanvas.closeStore(loginStore);
        }
        // Covers the case where the exception happened before either string was read, which leaves
        // nulls in the new array.
        if (loginCredentials[0] == null || loginCredentials[1] == null) {
            loginValid = false;
        }
        return loginValid;
    }

    /**
     * Replaces the stored credentials with the given pair. Failures are swallowed, so a caller
     * cannot tell whether the save worked; a following loadSignIn shows it.
     */
    private static void saveSignIn(String loginName, String password) {
        saveStore = null;
        try {
            // Deleting first gives a new, empty store, so the added record gets id 1, which is the
            // id loadSignIn reads. A missing store is not an error here.
            RecordStoreHelper.deleteStore("SignIn", 57, 8);
        } catch (RecordStoreException ignore) {
        }
        try {
            saveStore = RecordStoreHelper.openStore("SignIn", true, 57, 8);
            streamCache = new ByteArrayOutputStream();
            saveStream = new DataOutputStream(streamCache);
            saveStream.writeUTF(loginName);
            saveStream.writeUTF(password);
            saveStream.close();
            // The name and password are written as two writeUTF entries, the same order loadSignIn
            // reads them back.
            saveStore.addRecord(streamCache.toByteArray(), 0, streamCache.size());
            streamCache.close();
        } catch (Exception e) {
        } finally {
            MainCanvas.closeStore(saveStore);
        }
    }

    /**
     * Packet 103 carries username, password, email, mobile number and invite string as fields 1 to
     * 5. A success reply saves fields 1 and 2 as the sign-in; an error reply of channel 104
     * rebuilds the registration form from fields 1 to 3.
     */
    public final void sendRegistration(String username, String password, String email, String mobileNumber, String inviteString) {
        Packet packet = new Packet((short) 103);
        packet.addEntry(new Attribute((short) 1, username));
        packet.addEntry(new Attribute((short) 2, password));
        packet.addEntry(new Attribute((short) 3, email));
        packet.addEntry(new Attribute((short) 4, mobileNumber));
        packet.addEntry(new Attribute((short) 5, inviteString));
        enqueue(packet);
    }

    /**
     * Builds a packet on the caller's channel with the text as field 1. How the reply is handled
     * depends on that channel in handlePackets.
     */
    public final void sendRequestWithText(short id, String text) {
        Packet packet = new Packet(id);
        packet.addEntry(new Attribute((short) 1, text));
        enqueue(packet);
    }

    /**
     * Always builds channel 998. A success reply to 998 sets MainCanvas.authState to 1 without a
     * sequence check, and run() does not count 998 as activity for the idle timer.
     */
    public final void sendRequestWithOptionalText(short id, String fileUrl, String mobileNumber) {
        Packet packet = new Packet((short) 998);
        packet.addEntry(new Attribute((short) 1, fileUrl));
        if (mobileNumber != null) {
            packet.addEntry(new Attribute((short) 2, mobileNumber));
        }
        this.enqueue(packet);
    }

    /**
     * Channel 504 with fixed field 1, the data bytes as field 2 and the chunk index as field 4. A
     * success reply starts loading with the reply text, or with the status line when there is
     * none.
     */
    public final void sendFileChunk(short id, byte[] data, short index) {
        Packet packet = new Packet((short) 504);
        packet.addEntry(new Attribute((short) 1, (short) 1));
        packet.addEntry(new Attribute((short) 2, data));
        packet.addEntry(new Attribute((short) 4, index));
        this.enqueue(packet);
    }

    /**
     * Channel 910 with the field code as field 1 and the text as optional field 2. The reply
     * handler uses entry 1 of this request to pick which cached profile string takes the reply
     * text.
     */
    public final void sendProfileField(byte field, String text) {
        Packet packet = new Packet((short) 910);
        packet.addEntry(new Attribute((short) 1, field));
        if (text != null) {
            packet.addEntry(new Attribute((short) 2, text));
        }
        enqueue(packet);
    }

    /**
     * Channel 101 carries the canvas width and height, both added under key 1, in that order.
     */
    public final void sendDisconnect() {
        Packet packet = new Packet((short) 101);
        packet.addEntry(new Attribute((short) 1, MainCanvas.canvasWidth));
        packet.addEntry(new Attribute((short) 1, MainCanvas.canvasHeight));
        this.enqueue(packet);
    }

    /**
     * Channel 999 goes through socketThread.fetchImage instead of send. Its success reply passes
     * the bytes and this index (field 2) to onImageData, without checking the sequence.
     */
    public final void sendNumberedRequest(String id, int index) {
        Packet packet = new Packet((short) 999);
        packet.addEntry(new Attribute((short) 1, id));
        packet.addEntry(new Attribute((short) 2, index));
        this.enqueue(packet);
    }

    /**
     * Channel 904 with the status text as field 2 only. A success reply returns the panel to state
     * 0 and the screen to 15.
     */
    public final void sendStatusRequest(String status) {
        Packet packet = new Packet((short) 904);
        packet.addEntry(new Attribute((short) 2, status));
        enqueue(packet);
    }

    /**
     * Channel 417 with the name and a byte of 2 when blocked, or 1 otherwise.
     */
    public final void sendFlagRequest(String username, boolean blocked) {
        Packet packet = new Packet((short) 417);
        packet.addEntry(new Attribute((short) 1, username));
        packet.addEntry(new Attribute((short) 2, (blocked ? (byte) 2 : (byte) 1)));
        enqueue(packet);
    }

    /**
     * The parameters are reversed on the wire: field1 is written as key 1 and field2 as key 2,
     * whatever order they are passed in.
     */
    public final void sendTwoFieldRequest(short id, String field2, String field1) {
        Packet packet = new Packet(id);
        packet.addEntry(new Attribute((short) 1, field1));
        packet.addEntry(new Attribute((short) 2, field2));
        enqueue(packet);
    }

    /**
     * A non-null recipient selects channel 752 with the recipient as field 1; otherwise channel
     * 751 uses the room name. Only 751 is finished by a matching 750 reply; 752 is finished by a
     * plain success reply.
     */
    public final void sendMailOrRoomRequest(String roomName, String message, String recipient) {
        Packet packet;
        if (recipient != null) {
            packet = new Packet((short) 752);
            packet.addEntry(new Attribute((short) 1, recipient));
        } else {
            packet = new Packet((short) 751);
            packet.addEntry(new Attribute((short) 1, roomName));
        }
        packet.addEntry(new Attribute((short) 2, message));
        enqueue(packet);
    }

    /**
     * Saves and reloads the credentials first, so loginCredentials[1] holds the password when the
     * 201 challenge is answered. Then it queues login packet 200 with client version, platform and
     * screen metrics.
     */
    public final void sendLogin(String userName, String password) {
        saveSignIn(userName, password);
        loadSignIn();
        Packet packet = new Packet((short) 200);
        packet.addEntry(new Attribute((short) 1, (short) 1));
        packet.addEntry(new Attribute((short) 2, (byte) 2));
        // Main.version must have the form major.minor with numeric parts, or parseInt throws. The
        // code is major*100+minor, so "4.5" gives 4*100+5 = 405, sent as a short.
        packet.addEntry(new Attribute((short) 3, (short) (Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length())))));
        packet.addEntry(new Attribute((short) 5, userName));
        packet.addEntry(new Attribute((short) 7, new StringBuffer().append("J2MEv").append(Main.version).append(".165").toString()));
        // The platform property is read once and cached in MainCanvas.platform. A vendor marker in
        // it sets a device flag, and "Unknown" is sent when no value was found.
        if (MainCanvas.platform == null) {
            try {
                MainCanvas.platform = System.getProperty("microedition.platform");
            } catch (Exception e) {
            }
            if (MainCanvas.platform != null && MainCanvas.platform.indexOf("Sony") != -1) {
                MainCanvas.sonyDevice = (byte) 1;
            }
        }
        packet.addEntry(new Attribute((short) 8, MainCanvas.platform != null ? MainCanvas.platform : "Unknown"));
        // Setting 13 equal to 1 sends 99 as field 9; any other value sends 1.
        if (MainCanvas.readSetting(13) == 1) {
            packet.addEntry(new Attribute((short) 9, (byte) 99));
        } else {
            packet.addEntry(new Attribute((short) 9, (byte) 1));
        }
        packet.addEntry(new Attribute((short) 11, MainCanvas.lineHeight));
        // Sends the drawable width less 6 and the height less the bar height, so the server gets
        // the usable content area.
        packet.addEntry(new Attribute((short) 12, MainCanvas.canvasWidth - 6));
        packet.addEntry(new Attribute((short) 13, MainCanvas.canvasHeight - MainCanvas.barHeight));
        packet.addEntry(new Attribute((short) 14, MainCanvas.readSetting(14)));
        enqueue(packet);
    }

    /**
     * loginFlag 0 selects channel 805 with only name and message. Any other value selects 800 and
     * adds both flags as bytes. A success reply to 800 with field 4 equal to 1 opens a confirm
     * dialog built from this request's fields 1 and 2.
     */
    public final void sendMessageRequest(String userName, String message, int statusFlag, int loginFlag) {
        Packet packet;
        if (loginFlag == 0) {
            packet = new Packet((short) 805);
        } else {
            packet = new Packet((short) 800);
            packet.addEntry(new Attribute((short) 4, (byte) statusFlag));
            packet.addEntry(new Attribute((short) 5, (byte) loginFlag));
        }
        packet.addEntry(new Attribute((short) 1, userName));
        packet.addEntry(new Attribute((short) 2, message));
        enqueue(packet);
    }

    /**
     * Reuses the packet stored from the last 906 reply, changing only its channel to 907, so the
     * account fields it carried (15, 18, 21, 24) go back to the server. This changes that stored
     * object in place, and it must be non-null.
     */
    public final void sendSetupComplete() {
        Packet packet = this.clientCanvas.imAccount;
        packet.channelId = (short) 907;
        enqueue(packet);
    }

    /**
     * Field 1 is always the status id. Only channel 206 adds the detail and flag bytes. Replies to
     * 206 drive the account connection chain in handlePackets.
     */
    public final void sendStatusChange(short id, int statusId, int statusDetail, boolean flag) {
        Packet packet = new Packet(id);
        packet.addEntry(new Attribute((short) 1, (byte) statusId));
        if (id == 206) {
            packet.addEntry(new Attribute((short) 2, (byte) statusDetail));
            packet.addEntry(new Attribute((short) 3, (flag ? (byte) 1 : (byte) 0)));
        }
        this.enqueue(packet);
    }

    /**
     * Clears the active menu so that 701 replies start a new room menu. Each argument is added
     * only when it is present: a non-null name, a flag other than -1, a non-null extra. A non-null
     * extra makes the 701 replies go into roomList instead of a menu.
     */
    public final void sendDialogRequest(String username, int flag, String extra) {
        this.clientCanvas.activeMenu = null;
        Packet packet = new Packet((short) 700);
        if (username != null) {
            packet.addEntry(new Attribute((short) 1, username));
        }
        if (flag != -1) {
            packet.addEntry(new Attribute((short) 2, (byte) flag));
        }
        if (extra != null) {
            packet.addEntry(new Attribute((short) 3, extra));
        }
        enqueue(packet);
    }

    /**
     * Channel 413 with name, public byte, max users and persistent byte as fields 1 to 4. A
     * success or 402 reply pops the oldest entry of the canvas pendingRequests.
     */
    public final void sendRoomRequest(String roomName, boolean isPublic, boolean isPersistent, int maxUsers) {
        Packet packet = new Packet((short) 413);
        packet.addEntry(new Attribute((short) 1, roomName));
        packet.addEntry(new Attribute((short) 2, isPublic ? (byte) 1 : (byte) 0));
        packet.addEntry(new Attribute((short) 3, maxUsers));
        packet.addEntry(new Attribute((short) 4, isPersistent ? (byte) 1 : (byte) 0));
        this.enqueue(packet);
    }

    /**
     * Channel 7 with the type as field 1.
     */
    public final void sendTypeRequest(int type) {
        Packet packet = new Packet((short) 7);
        packet.addEntry(new Attribute((short) 1, type));
        this.enqueue(packet);
    }

    /**
     * Packet with a channel and no fields. Case 203 uses it to queue 400 after a login is
     * accepted.
     */
    public final void sendEmptyRequest(short id) {
        this.enqueue(new Packet(id));
    }

    // answers the login challenge with the hash of the challenge followed by the lower-cased password
    private void sendHashedCredentials(String password, String sessionId) {
        // Channel 202 carries String.hashCode of the challenge text followed by the lower-cased
        // password. For challenge "ab" and password "Pw", the hashed string is "abpw".
        Packet packet = new Packet((short) 202);
        packet.addEntry(new Attribute((short) 1, new StringBuffer().append(sessionId).append(password.toLowerCase()).toString().hashCode()));
        this.enqueue(packet);
    }

    /**
     * Channel 900 with name and password as fields 1 and 2. A success reply shows its text and
     * moves the screen to state 10.
     */
    public final void sendPairRequest(String username, String password) {
        Packet packet = new Packet((short) 900);
        packet.addEntry(new Attribute((short) 1, username));
        packet.addEntry(new Attribute((short) 2, password));
        enqueue(packet);
    }

    /**
     * Channel 500. Type 2 sends pendingName as the sender, other types send the signed-in name.
     * Field 3 is fixed at 1, and a group index of -1 leaves out field 5. Error replies to 500 use
     * these same fields to route the error into the chat list or a dialog.
     */
    public final void sendMessage(short messageType, String target, int groupIndex, String message, byte[] attachment, short attachmentSize) {
        Packet packet = new Packet((short) 500);
        packet.addEntry(new Attribute((short) 1, (byte) messageType));
        packet.addEntry(new Attribute((short) 2, (messageType == 2) ? MainCanvas.pendingName : loginCredentials[0]));
        packet.addEntry(new Attribute((short) 3, (byte) 1));
        packet.addEntry(new Attribute((short) 4, target));
        if (groupIndex != -1) {
            packet.addEntry(new Attribute((short) 5, groupIndex));
        }
        packet.addEntry(new Attribute((short) 6, attachmentSize));
        // Field 8 is either the text or the attachment bytes, never both. When both are given the
        // attachment wins, and the size field 6 is sent either way.
        if (attachment == null) {
            packet.addEntry(new Attribute((short) 8, message));
        } else {
            packet.addEntry(new Attribute((short) 8, attachment));
        }
        enqueue(packet);
    }

    /**
     * Like sendMessage, but it always sends the signed-in name as sender, uses the caller's status
     * flag as field 3 and never adds group field 5.
     */
    public final void sendMessageWithSender(short messageType, String sender, String message, int statusFlag, byte[] attachment, short attachmentSize) {
        Packet packet = new Packet((short) 500);
        packet.addEntry(new Attribute((short) 1, (byte) messageType));
        packet.addEntry(new Attribute((short) 2, loginCredentials[0]));
        packet.addEntry(new Attribute((short) 3, (byte) statusFlag));
        packet.addEntry(new Attribute((short) 4, sender));
        packet.addEntry(new Attribute((short) 6, attachmentSize));
        if (attachment == null) {
            packet.addEntry(new Attribute((short) 8, message));
        } else {
            packet.addEntry(new Attribute((short) 8, attachment));
        }
        this.enqueue(packet);
    }

    /**
     * Channel from the caller with a single int as field 1.
     */
    public final void sendTypedInt(short id, int value) {
        Packet packet = new Packet(id);
        packet.addEntry(new Attribute((short) 1, value));
        enqueue(packet);
    }

    /**
     * Channel 408 with the name as field 2. A matching 401 reply is stored in the roster, returns
     * the screen to 10 and ends the request.
     */
    public final void sendNameRequest(String userName) {
        Packet packet = new Packet((short) 408);
        packet.addEntry(new Attribute((short) 2, userName));
        enqueue(packet);
    }

    /**
     * Channel 410 with the id as field 1 and the name as field 2. A success reply removes that
     * name from the roster.
     */
    public final void sendIndexedRequest(String userName, int statusId) {
        Packet packet = new Packet((short) 410);
        packet.addEntry(new Attribute((short) 1, statusId));
        packet.addEntry(new Attribute((short) 2, userName));
        enqueue(packet);
    }

    /**
     * Channel 600 with the account type as a byte. A success reply sets screen 10 and restores the
     * panel from the info menu's tag.
     */
    public final void sendSelectRequest(int accountType) {
        Packet packet = new Packet((short) 600);
        packet.addEntry(new Attribute((short) 1, (byte) accountType));
        enqueue(packet);
    }

    /**
     * Channel 411. A success reply moves the selected contact: field 2 is written into its
     * attribute 54, or field 1 is used to set the roster filter when the contact is not found.
     */
    public final void sendCountRequest(int index, int count) {
        Packet packet = new Packet((short) 411);
        packet.addEntry(new Attribute((short) 1, index));
        packet.addEntry(new Attribute((short) 2, count));
        enqueue(packet);
    }

    /**
     * Channel 415 with a fixed byte 2 as field 1.
     */
    public final void sendPresenceRequest() {
        Packet packet = new Packet((short) 415);
        packet.addEntry(new Attribute((short) 1, (byte) 2));
        enqueue(packet);
    }

    /**
     * Channel 405. Each optional argument adds its own field. A theme also adds the public flag as
     * field 24, so that flag is sent only together with a theme. The description argument is not
     * used.
     */
    public final void sendRoomCreate(String name, String description, String theme, String language, String creator, String status, String category, int privacy, boolean publicFlag) {
        Packet packet = new Packet((short) 405);
        if (privacy != -1) {
            packet.addEntry(new Attribute((short) 2, privacy));
        }
        if (name != null) {
            packet.addEntry(new Attribute((short) 3, name));
        }
        if (theme != null) {
            packet.addEntry(new Attribute((short) 12, theme));
            packet.addEntry(new Attribute((short) 24, publicFlag ? (byte) 1 : (byte) 0));
        }
        if (creator != null) {
            packet.addEntry(new Attribute((short) 14, creator));
        }
        if (language != null) {
            packet.addEntry(new Attribute((short) 16, language));
        }
        if (status != null) {
            packet.addEntry(new Attribute((short) 18, status));
        }
        if (category != null) {
            packet.addEntry(new Attribute((short) 22, category));
        }
        if (description != null) {
            packet.addEntry(new Attribute((short) 8, description));
        }
        this.enqueue(packet);
    }

    /**
     * Channel 407. The mode is always field 1 and the flags always field 2, added last. A matching
     * 402 reply removes the selected contact and stores the new element. The creator-style
     * argument is absent here.
     */
    public final void sendRoomJoin(String name, String description, String theme, String language, String status, String filter, String search, int mode, int flags) {
        Packet packet = new Packet((short) 407);
        packet.addEntry(new Attribute((short) 1, mode));
        if (name != null) {
            packet.addEntry(new Attribute((short) 3, name));
        }
        if (search != null) {
            packet.addEntry(new Attribute((short) 22, search));
        }
        if (description != null) {
            packet.addEntry(new Attribute((short) 8, description));
        }
        if (theme != null) {
            packet.addEntry(new Attribute((short) 12, theme));
        }
        if (language != null) {
            packet.addEntry(new Attribute((short) 14, language));
        }
        if (filter != null) {
            packet.addEntry(new Attribute((short) 16, filter));
        }
        if (status != null) {
            packet.addEntry(new Attribute((short) 18, status));
        }
        packet.addEntry(new Attribute((short) 2, flags));
        this.enqueue(packet);
    }

    /**
     * Lets other code end run()'s timed wait without going through handlePackets. It is
     * synchronized because notify needs this object's monitor.
     */
    public final synchronized void signalResponse() {
        this.responseReceived = true;
        notify();
    }

    /**
     * Handles one batch of replies for the current request. Most replies count only when their
     * sequence equals the request's sequence or is 0 or less, so unnumbered server pushes are
     * treated as replies. Each finishing case sets responseReceived and notifies. Some cases
     * return early, which skips the rest of the batch and the final repaint.
     */
    public final synchronized void handlePackets(Packet[] packets) {
        // The local copy can be set to null inside the loop (case 402), so later packets in the
        // same batch no longer match the request.
        Packet request = this.currentRequest;
        // While the request on channel 300 is current, any arrival, even an empty batch, exits the
        // application.
        if (request != null && request.getChannelId() == (short) 300) {
            this.mainMidlet.exit();
            return;
        }
        // A null batch with a request in flight is treated as a broken reply and shown as a
        // connection error.
        if (packets != null) {
            int i = 0;
            while (i < packets.length) {
                // Dispatch goes by each packet's channel id. Channels not listed are ignored.
                switch (packets[i].getChannelId()) {
                    // Channel 0 is an error reply. Its text is field 2, and what happens next
                    // depends on the current request's channel. With no request in flight the
                    // packet is dropped.
                    case 0:
                        if (request != null) {
                            this.clientCanvas.infoMenu.stop();
                            switch (request.getChannelId()) {
                                // A rejected login drops the socket, restores Main.state from
                                // setting 10 (the mode saved after the last good login) and clears
                                // loginPending before the error is shown.
                                case 200:
                                    this.loginComplete = false;
                                    if (this.socketThread != null) {
                                        this.socketThread.disconnect();
                                        this.socketThread = null;
                                        Main.state = MainCanvas.readSetting(10);
                                    }
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 2), MainCanvas.pendingAction, "Error", this.clientCanvas.infoMenu.getTag(), MainCanvas.screenState, 21);
                                    this.loginPending = false;
                                    break;
                                // A failed account connection on stage 1 still moves the chain
                                // forward. The pending flag for the current account is set and the
                                // next code connects, so 85 goes to 86, then 87, 88 and 89. The
                                // same chain runs on success.
                                case 206:
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 2), MainCanvas.pendingAction, "Error", this.clientCanvas.infoMenu.getTag(), MainCanvas.screenState, 21);
                                    if (this.clientCanvas.loginStage == 1) {
                                        if (this.clientCanvas.currentIm == 85) {
                                            MainCanvas.msnPending = true;
                                            this.clientCanvas.currentIm = 86;
                                            this.clientCanvas.connect();
                                            break;
                                        } else if (this.clientCanvas.currentIm == 86) {
                                            MainCanvas.yahooPending = true;
                                            this.clientCanvas.currentIm = 87;
                                            this.clientCanvas.connect();
                                            break;
                                        } else if (this.clientCanvas.currentIm == 87) {
                                            MainCanvas.gtalkPending = true;
                                            this.clientCanvas.currentIm = 88;
                                            this.clientCanvas.connect();
                                            break;
                                        } else if (this.clientCanvas.currentIm == 88) {
                                            MainCanvas.aimPending = true;
                                            this.clientCanvas.currentIm = 89;
                                            this.clientCanvas.connect();
                                            break;
                                        }
                                    }
                                    break;
                                case 300:
                                    this.mainMidlet.exit();
                                    break;
                                // The request's field 1 type byte chooses the target. Types 1, 4,
                                // 5, 6 and 8 put an "Error" line into the chat list; types 2 and 9
                                // show a dialog; other types show nothing.
                                case 500:
                                    switch (request.getByteValue((short) 1).byteValue()) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 8:
                                            // A group index (field 5) routes the error to that
                                            // group. Otherwise a status byte above 1 uses field 4
                                            // as the conversation name. In all other cases field 4
                                            // is used as plain text.
                                            if (request.getIntValue((short) 5) != null) {
                                                this.chatList.receiveMessage(2, request.getIntValue((short) 5).intValue(), packets[i].getStringValue((short) 2), request.getByteValue((short) 1).byteValue(), request.getStringValue((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                                break;
                                            } else if (request.getByteValue((short) 3) != null && request.getByteValue((short) 3).byteValue() > 1) {
                                                this.chatList.receiveMessage(2, -1, packets[i].getStringValue((short) 2), request.getByteValue((short) 1).byteValue(), null, "Error", request.getByteValue((short) 3).byteValue(), request.getStringValue((short) 4), null, (short) 1, -1, -1);
                                                break;
                                            } else {
                                                this.chatList.receiveMessage(2, -1, packets[i].getStringValue((short) 2), request.getByteValue((short) 1).byteValue(), request.getStringValue((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
                                                break;
                                            }
                                        case 2:
                                        case 9:
                                            this.clientCanvas.showInfo(packets[i].getStringValue((short) 2), MainCanvas.pendingAction, "Error", this.clientCanvas.infoMenu.getTag(), MainCanvas.screenState, 21);
                                            break;
                                    }
                                    break;
                                // A failed lookup stores a stock 41 image under the requested
                                // name, marked "not found", so the grid stops asking for it. The
                                // icon cache lock is held while it is stored and the grid is
                                // refreshed.
                                case 913:
                                    synchronized(bmir.emoticon.EmoticonGrid.iconCache) {
                                        bmir.emoticon.EmoticonGrid.putIcon(request.getStringValue((short) 1), MainCanvas.getEmoticonPixels(41), null, "not found");
                                        this.clientCanvas.refreshEmoticons();
                                    }
                                    break;
                                // Any other failed request just shows the server's error text and
                                // returns to the current screen.
                                default:
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 2), MainCanvas.pendingAction, "Error", this.clientCanvas.infoMenu.getTag(), MainCanvas.screenState, 21);
                                    break;
                            }
                            // Every channel 0 error for a request in flight ends run()'s wait
                            // here.
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Channel 1 is a success reply. Requests 998 and 999 are matched by channel
                    // alone; all others need the sequence rule.
                    case 1:
                        if (request != null && request.getChannelId() == (short) 998) {
                            MainCanvas.authState = 1;
                            this.responseReceived = true;
                            notify();
                        } else if (request != null && request.getChannelId() == (short) 999) {
                            if (packets[i].getBytes((short) 2) != null) {
                                this.clientCanvas.onImageData(packets[i].getBytes((short) 2), request.getIntValue((short) 2).intValue(), packets[i].getIntValue((short) 1).intValue());
                            } else {
                                this.clientCanvas.onImageData((byte[]) null, request.getIntValue((short) 2).intValue(), -1);
                            }
                            this.responseReceived = true;
                            notify();
                        } else if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            this.clientCanvas.infoMenu.stop();
                            switch (request.getChannelId()) {
                                // A completed registration saves the submitted name and password
                                // as the sign-in, then reloads so loginCredentials matches at
                                // once.
                                case 103:
                                    saveSignIn(request.getStringValue((short) 1), request.getStringValue((short) 2));
                                    loadSignIn();
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), 12, "Success", 0, 15, 20);
                                    break;
                                case 204:
                                    MainCanvas.accountActivated = true;
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), 18, "Success", 0, 10, 20);
                                    break;
                                // Stores the name from the request in pendingName and moves to
                                // screen 41.
                                case 205:
                                    this.clientCanvas.setPanelState(0);
                                    MainCanvas.screenState = 41;
                                    MainCanvas.pendingName = request.getStringValue((short) 1);
                                    break;
                                // On stage 1 the success moves the chain to the next account code
                                // exactly as the error path does. On other stages it returns to
                                // screen 10 and only marks the current account pending.
                                case 206:
                                    if (this.clientCanvas.loginStage == 1) {
                                        if (this.clientCanvas.currentIm == 85) {
                                            MainCanvas.msnPending = true;
                                            this.clientCanvas.currentIm = 86;
                                            this.clientCanvas.connect();
                                            break;
                                        } else if (this.clientCanvas.currentIm == 86) {
                                            MainCanvas.yahooPending = true;
                                            this.clientCanvas.currentIm = 87;
                                            this.clientCanvas.connect();
                                            break;
                                        } else if (this.clientCanvas.currentIm == 87) {
                                            MainCanvas.gtalkPending = true;
                                            this.clientCanvas.currentIm = 88;
                                            this.clientCanvas.connect();
                                            break;
                                        } else if (this.clientCanvas.currentIm == 88) {
                                            MainCanvas.aimPending = true;
                                            this.clientCanvas.currentIm = 89;
                                            this.clientCanvas.connect();
                                            break;
                                        }
                                        break;
                                    }
                                    MainCanvas.screenState = 10;
                                    this.clientCanvas.setPanelState(0);
                                    if (this.clientCanvas.currentIm == 85) {
                                        MainCanvas.msnPending = true;
                                    } else if (this.clientCanvas.currentIm == 86) {
                                        MainCanvas.yahooPending = true;
                                    } else if (this.clientCanvas.currentIm == 87) {
                                        MainCanvas.gtalkPending = true;
                                    } else if (this.clientCanvas.currentIm == 88) {
                                        MainCanvas.aimPending = true;
                                    }
                                    break;
                                // Moves to screen 10, sets panel 24 and rebuilds the account menu.
                                case 302:
                                    MainCanvas.screenState = 10;
                                    this.clientCanvas.setPanelState(24);
                                    this.clientCanvas.buildImMenu();
                                    break;
                                case 405:
                                    this.clientCanvas.setPanelState(0);
                                    MainCanvas.screenState = 10;
                                    break;
                                // Each of these deletions or answers removes its local copy, then
                                // returns to screen 10. 406 removes the selected contact, 409 the
                                // selected group, 410 the name in request field 2.
                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                    if (request.getChannelId() == (short) 406) {
                                        this.roster.removeElement(this.clientCanvas.selectedContact);
                                    } else if (request.getChannelId() == (short) 409) {
                                        this.roster.removeElement(this.clientCanvas.selectedGroup);
                                    } else if (request.getChannelId() == (short) 410) {
                                        this.roster.removeName(request.getStringValue((short) 2));
                                    } else if (request.getChannelId() == (short) 413 || request.getChannelId() == (short) 414) {
                                        // 413 and 414 answer the oldest entry queued by a 412
                                        // push, so the front of the canvas pendingRequests is
                                        // removed under its lock.
                                        synchronized(this.clientCanvas.pendingRequests) {
                                            this.clientCanvas.pendingRequests.removeElementAt(0);
                                        }
                                    }
                                    MainCanvas.screenState = 10;
                                    this.clientCanvas.setPanelState(0);
                                    break;
                                case 411:
                                    presenceElement = this.clientCanvas.selectedContact;
                                    // removeElement reports whether the contact was present. If it
                                    // was, the same element gets request field 2 as attribute 54
                                    // and is stored again; if not, the roster filter moves to the
                                    // index for request field 1.
                                    boolean isAvailable = this.roster.removeElement(this.clientCanvas.selectedContact);
                                    if (isAvailable) {
                                        presenceElement.setAttribute(54, new StringBuffer().append(request.getIntValue((short) 2).intValue()).toString());
                                        this.roster.storeElement(presenceElement, true, false);
                                    } else {
                                        this.roster.setFilter(this.roster.findIndex(request.getIntValue((short) 1).intValue()));
                                    }
                                    this.clientCanvas.setPanelState(0);
                                    break;
                                // These channels only close the panel. 703 and 705 also add
                                // request field 1 to the recent list and switch to screen 10
                                // unless the screen is already 10 or 6.
                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 709:
                                case 710:
                                case 752:
                                    this.clientCanvas.setPanelState(0);
                                    if (request.getChannelId() == (short) 703 || request.getChannelId() == (short) 705) {
                                        if (MainCanvas.screenState != 10 && MainCanvas.screenState != 6) {
                                            MainCanvas.screenState = 10;
                                        }
                                        MainCanvas.addRecent(request.getStringValue((short) 1));
                                    }
                                    break;
                                // The request's type byte chooses the confirmation. 2 shows an SMS
                                // notice, 9 shows the mail reply text. Other types show "Photo
                                // Sent!" only when size field 6 is 2 or 5.
                                case 500:
                                    if (request.getByteValue((short) 1).byteValue() == 2) {
                                        this.clientCanvas.showInfo("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas.screenState, 20);
                                    } else if (request.getByteValue((short) 1).byteValue() == 9) {
                                        this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), 43, "Send Mail", 0, MainCanvas.screenState, 20);
                                    } else if (request.getShortValue((short) 6) == null || !(request.getShortValue((short) 6).shortValue() == (short) 2 || request.getShortValue((short) 6).shortValue() == (short) 5)) {
                                        this.responseReceived = true;
                                        notify();
                                        return;
                                    } else {
                                        this.chatList.receiveMessage(2, request.getIntValue((short) 5) != null ? request.getIntValue((short) 5).intValue() : -1, "Photo Sent!", request.getByteValue((short) 1).byteValue(), request.getStringValue((short) 4) != null ? request.getStringValue((short) 4).toString() : null, "Info", request.getByteValue((short) 3).byteValue(), request.getStringValue((short) 4), null, (short) 1, -1, -1);
                                    }
                                    break;
                                // Shows the loading screen 48 with the reply text, or with the
                                // current status line when the reply has none.
                                case 504:
                                    if (packets[i].getStringValue((short) 1) != null) {
                                        this.clientCanvas.startLoading(packets[i].getStringValue((short) 1), null, 48);
                                        break;
                                    } else {
                                        this.clientCanvas.startLoading(MainCanvas.statusLine, null, 48);
                                        break;
                                    }
                                // Returns to screen 10 with the panel saved in the info menu's
                                // tag.
                                case 600:
                                    MainCanvas.screenState = 10;
                                    this.clientCanvas.setPanelState(this.clientCanvas.infoMenu.getTag());
                                    break;
                                // Closes the panel and removes the selected chat entry.
                                case 704:
                                case 753:
                                    this.clientCanvas.setPanelState(0);
                                    this.chatList.removeSelected();
                                    break;
                                // A request with field 4 equal to 1 asks for confirmation. Its own
                                // fields 1 and 2 are kept as confirm title and body, pendingAction
                                // is set to 29 and the reply text is shown in a confirm menu on
                                // panel 22.
                                case 800:
                                    if (request.getByteValue((short) 4).byteValue() == 1) {
                                        MainCanvas.confirmTitle = request.getStringValue((short) 1);
                                        MainCanvas.confirmBody = request.getStringValue((short) 2);
                                        MainCanvas.pendingAction = 29;
                                        this.clientCanvas.confirmMenu = new MenuList(this.clientCanvas, 22, "Confirm", 0);
                                        this.clientCanvas.confirmMenu.wrapText(packets[i].getStringValue((short) 1));
                                        this.clientCanvas.setPanelState(22);
                                        break;
                                    }
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), 16, "Success", 0, 10, 20);
                                    break;
                                // Shows the reply text as info and stays on the current screen.
                                case 805:
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), 43, "Info", 0, MainCanvas.screenState, 20);
                                    break;
                                case 900:
                                    this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), 16, "Success", 0, 10, 20);
                                    break;
                                case 904:
                                    this.clientCanvas.setPanelState(0);
                                    MainCanvas.screenState = 15;
                                    break;
                                // Stage 3 means the current account is being removed, so its
                                // enabled flag is cleared and the stage moves to 4. Otherwise each
                                // account field present in the echoed setup packet turns that
                                // account on.
                                case 907:
                                    if (this.clientCanvas.loginStage == 3) {
                                        if (this.clientCanvas.currentIm == 85) {
                                            MainCanvas.msnEnabled = false;
                                        }
                                        if (this.clientCanvas.currentIm == 86) {
                                            MainCanvas.yahooEnabled = false;
                                        }
                                        if (this.clientCanvas.currentIm == 87) {
                                            MainCanvas.gtalkEnabled = false;
                                        }
                                        if (this.clientCanvas.currentIm == 88) {
                                            MainCanvas.aimEnabled = false;
                                        }
                                        this.clientCanvas.loginStage = (byte) 4;
                                        this.clientCanvas.buildImMenu();
                                    } else {
                                        // The request here is the stored 906 packet sent back by
                                        // sendSetupComplete. Fields 15, 18, 24 and 21 are the
                                        // per-account values that case 906 also reads.
                                        if (request.getStringValue((short) 15) != null) {
                                            MainCanvas.msnEnabled = true;
                                        }
                                        if (request.getStringValue((short) 18) != null) {
                                            MainCanvas.yahooEnabled = true;
                                        }
                                        if (request.getStringValue((short) 24) != null) {
                                            MainCanvas.gtalkEnabled = true;
                                        }
                                        if (request.getStringValue((short) 21) != null) {
                                            MainCanvas.aimEnabled = true;
                                        }
                                        // Stage 0 continues the connection steps at step 3. Any
                                        // other stage is treated as finished: stage 4, screen 10
                                        // and a rebuilt account menu.
                                        if (this.clientCanvas.loginStage == 0) {
                                            this.clientCanvas.connectStep(3);
                                        } else {
                                            this.clientCanvas.loginStage = (byte) 4;
                                            MainCanvas.screenState = 10;
                                            this.clientCanvas.buildImMenu();
                                        }
                                    }
                                    break;
                                case 910:
                                    // Entry 1 of the request, written by sendProfileField, selects
                                    // which cached profile string takes the reply text. Codes
                                    // outside 1 and 3 to 6 update nothing.
                                    switch (this.currentRequest.getEntry((short) 1).getKind().byteValue()) {
                                        case 1:
                                            MainCanvas.statusLine = packets[i].getStringValue((short) 1);
                                            break;
                                        case 3:
                                            MainCanvas.profileAlias = packets[i].getStringValue((short) 1);
                                            break;
                                        case 4:
                                            MainCanvas.profileCity = packets[i].getStringValue((short) 1);
                                            break;
                                        case 5:
                                            MainCanvas.profileRegion = packets[i].getStringValue((short) 1);
                                            break;
                                        case 6:
                                            MainCanvas.profileWebsite = packets[i].getStringValue((short) 1);
                                            break;
                                    }
                                    // Code 2 shows the loading screen as 44, every other code as
                                    // 48.
                                    this.clientCanvas.startLoading(packets[i].getStringValue((short) 1), null, this.currentRequest.getEntry((short) 1).getKind().byteValue() == 2 ? 44 : 48);
                                    break;
                            }
                            // Every matched success reply, except 998, 999 and the early-return
                            // 500 path, ends run()'s wait here.
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Channel 3 confirms a connection test. On screen 42 or 13 the mode and the
                    // host and port that worked are saved, so a later connect() uses the
                    // saved-server branch, and the test socket is closed.
                    case 3:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            if (MainCanvas.screenState == 42 || MainCanvas.screenState == 13) {
                                this.clientCanvas.infoMenu.stop();
                                this.clientCanvas.setPanelState(0);
                                MainCanvas.saveSetting(10, Main.state);
                                MainCanvas.saveServerSetting(1, NetworkThread.gatewayHost);
                                MainCanvas.saveServerSetting(2, NetworkThread.protocolVersion);
                                // returnToLogin chooses between screen 15 and screen 43 after the
                                // settings are saved.
                                if (MainCanvas.returnToLogin) {
                                    MainCanvas.screenState = 15;
                                } else {
                                    MainCanvas.screenState = 43;
                                }
                                this.socketThread.disconnect();
                                this.socketThread = null;
                            }
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // A notice is stored for the canvas to show. It does not end a request.
                    case 5:
                        MainCanvas.noticeText = packets[i].getStringValue((short) 2);
                        MainCanvas.noticeLevel = packets[i].getByteValue((short) 3);
                        break;
                    // The request's int field 1 picks which form to open from the reply text: 1
                    // opens a search form, 2 a create form, 4 and 34 a call form, 5 a help form.
                    // Other values open nothing but still finish the request.
                    case 6:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            this.clientCanvas.infoMenu.stop();
                            if (request.getIntValue((short) 1).intValue() == 1) {
                                this.clientCanvas.contactRequestDialog = new FormScreen("Search Room", 35, packets[i].getStringValue((short) 1));
                                MainCanvas.screenState = 35;
                            } else if (request.getIntValue((short) 1).intValue() == 2) {
                                this.clientCanvas.contactRequestDialog = new FormScreen("Create Room", 12, packets[i].getStringValue((short) 1));
                                MainCanvas.screenState = 12;
                            } else if (request.getIntValue((short) 1).intValue() == 4 || request.getIntValue((short) 1).intValue() == 34) {
                                this.clientCanvas.contactRequestDialog = new FormScreen("Make Call", 18, packets[i].getStringValue((short) 1));
                                MainCanvas.screenState = 18;
                            } else if (request.getIntValue((short) 1).intValue() == 5) {
                                this.clientCanvas.contactRequestDialog = new FormScreen("Registration Help?", 36, packets[i].getStringValue((short) 1));
                                MainCanvas.screenState = 36;
                            }
                            this.clientCanvas.setPanelState(0);
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // The packet itself becomes FormScreen.resources, which later 104 replies add
                    // to. The registration form opens without a sequence check.
                    case 102:
                        MainCanvas.screenState = 30;
                        FormScreen.resources = packets[i];
                        this.clientCanvas.currentDialog = new FormScreen("Registration", 30, null);
                        this.clientCanvas.setPanelState(0);
                        this.responseReceived = true;
                        notify();
                        break;
                    // Channel 104 adds fields 2 and 3 to the resources set by an earlier 102,
                    // rebuilds the form and refills it from the current request's fields 1 to 3,
                    // or with empty strings when none is in flight.
                    case 104:
                        this.clientCanvas.infoMenu.stop();
                        FormScreen.resources.addEntry(new Attribute((short) 2, packets[i].getStringValue((short) 2)));
                        FormScreen.resources.addEntry(new Attribute((short) 3, packets[i].getBytes((short) 3)));
                        this.clientCanvas.currentDialog = new FormScreen("Registration", 30, null);
                        this.clientCanvas.currentDialog.updateValue("Username", this.currentRequest == null ? "" : this.currentRequest.getStringValue((short) 1));
                        this.clientCanvas.currentDialog.updateValue("Password", this.currentRequest == null ? "" : this.currentRequest.getStringValue((short) 2));
                        this.clientCanvas.currentDialog.updateValue("Mobile Number", this.currentRequest == null ? "" : this.currentRequest.getStringValue((short) 3));
                        this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), MainCanvas.pendingAction, "Error", 0, 30, 21);
                        this.responseReceived = true;
                        notify();
                        break;
                    // Login challenge. Field 2 becomes the session id. Field 1 and the stored
                    // password are hashed into a 202 answer, which is queued behind anything
                    // already waiting.
                    case 201:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            NetworkThread.sessionId = packets[i].getStringValue((short) 2);
                            this.clientCanvas.infoMenu.setText("Logging in...");
                            this.sendHashedCredentials(loginCredentials[1], packets[i].getStringValue((short) 1));
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Login accepted. The reply gives the pending name, the activation flag and
                    // one byte for each account, then all cached rosters and menu item lists are
                    // cleared before 400 is queued.
                    case 203:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            this.loginPending = true;
                            MainCanvas.pendingName = packets[i].getStringValue((short) 1);
                            MainCanvas.accountActivated = packets[i].getByteValue((short) 2).byteValue() != 0;
                            // For each account byte, any nonzero value means enabled and 2 also
                            // means pending. So 2 gives enabled and pending, 1 gives enabled only,
                            // and 0 gives neither.
                            MainCanvas.msnEnabled = packets[i].getByteValue((short) 6).byteValue() != 0;
                            MainCanvas.msnPending = packets[i].getByteValue((short) 6).byteValue() == 2;
                            MainCanvas.gtalkEnabled = packets[i].getByteValue((short) 17).byteValue() != 0;
                            MainCanvas.gtalkPending = packets[i].getByteValue((short) 17).byteValue() == 2;
                            MainCanvas.yahooEnabled = packets[i].getByteValue((short) 8).byteValue() != 0;
                            MainCanvas.yahooPending = packets[i].getByteValue((short) 8).byteValue() == 2;
                            MainCanvas.aimEnabled = packets[i].getByteValue((short) 7).byteValue() != 0;
                            MainCanvas.aimPending = packets[i].getByteValue((short) 7).byteValue() == 2;
                            MainCanvas.amount = packets[i].getStringValue((short) 11);
                            packets[i].getStringValue((short) 12);
                            MainCanvas.pendingNote = packets[i].getStringValue((short) 13);
                            // The count in field 14 is read only when the note in field 13 is
                            // present.
                            if (MainCanvas.pendingNote != null) {
                                MainCanvas.extraCount = packets[i].getIntValue((short) 14);
                            }
                            if (packets[i].getByteValue((short) 18) != null) {
                                MainCanvas.enableFlag = packets[i].getByteValue((short) 18).byteValue() == 1;
                            }
                            Roster.clearRoster();
                            MainCanvas.contactItems.removeAllElements();
                            MainCanvas.groupItems.removeAllElements();
                            MainCanvas.inviteItems.removeAllElements();
                            MainCanvas.banItems.removeAllElements();
                            MainCanvas.muteItems.removeAllElements();
                            MainCanvas.adminItems.removeAllElements();
                            MainCanvas.kickItems.removeAllElements();
                            MainCanvas.profileItems.removeAllElements();
                            new StringBuffer().append("Amount (").append(MainCanvas.amount).append(")").toString();
                            // When field 3 is present, the kind byte in field 4 picks its slot:
                            // kind 1 stores it as the label, and any other kind stores it as the
                            // value.
                            if (packets[i].getStringValue((short) 3) != null) {
                                MainCanvas.amountKind = packets[i].getByteValue((short) 4).byteValue();
                                if (MainCanvas.amountKind == 1) {
                                    MainCanvas.amountLabel = packets[i].getStringValue((short) 3);
                                } else {
                                    MainCanvas.amountValue = packets[i].getStringValue((short) 3);
                                }
                            }
                            // A new line spacing from the server is saved as setting 12 and the
                            // emoticon grid is laid out again. An equal value leaves everything
                            // alone.
                            if (packets[i].getIntValue((short) 16) != null && MainCanvas.lineSpacing != packets[i].getIntValue((short) 16).intValue()) {
                                MainCanvas.lineSpacing = packets[i].getIntValue((short) 16);
                                MainCanvas.saveSetting(12, MainCanvas.lineSpacing);
                                bmir.emoticon.EmoticonGrid.recalcLayout();
                                bmir.emoticon.EmoticonGrid.resetSettings();
                            }
                            this.clientCanvas.infoMenu.setText("Visit www.chatmod.example");
                            // Queues channel 400 as the next request. run() gives 400 a 90-second
                            // wait instead of 60.
                            this.sendEmptyRequest((short) 400);
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Channel 207 reports account status by code: 2, 4, 6 and 3 are the four
                    // account codes. A field 2 of 1 marks that account pending; any other value
                    // reports a problem for it.
                    case 207:
                        if (packets[i].getByteValue((short) 2).byteValue() == 1) {
                            if (packets[i].getByteValue((short) 1).byteValue() == 2) {
                                MainCanvas.msnPending = true;
                            } else if (packets[i].getByteValue((short) 1).byteValue() == 4) {
                                MainCanvas.yahooPending = true;
                            } else if (packets[i].getByteValue((short) 1).byteValue() == 6) {
                                MainCanvas.gtalkPending = true;
                            } else if (packets[i].getByteValue((short) 1).byteValue() == 3) {
                                MainCanvas.aimPending = true;
                            }
                        } else {
                            // The error is shown only for an account that was pending. Its pending
                            // flag is cleared and the roster account type is set for that account.
                            if (MainCanvas.msnPending && packets[i].getByteValue((short) 1).byteValue() == 2) {
                                this.clientCanvas.errorMenu = new MenuList(this.clientCanvas, 21, "MSN", 0);
                                this.roster.setAccountType(1);
                                MainCanvas.msnPending = false;
                            } else if (MainCanvas.yahooPending && packets[i].getByteValue((short) 1).byteValue() == 4) {
                                this.clientCanvas.errorMenu = new MenuList(this.clientCanvas, 21, "Yahoo!", 0);
                                this.roster.setAccountType(2);
                                MainCanvas.yahooPending = false;
                            } else if (MainCanvas.gtalkPending && packets[i].getByteValue((short) 1).byteValue() == 6) {
                                this.clientCanvas.errorMenu = new MenuList(this.clientCanvas, 21, "Google Talk", 0);
                                this.roster.setAccountType(4);
                                MainCanvas.gtalkPending = false;
                            } else if (MainCanvas.aimPending && packets[i].getByteValue((short) 1).byteValue() == 3) {
                                this.clientCanvas.errorMenu = new MenuList(this.clientCanvas, 21, "AIM", 0);
                                this.roster.setAccountType(3);
                                MainCanvas.aimPending = false;
                            }
                            // The text goes to whatever errorMenu holds, which is the menu just
                            // built when one of the branches matched.
                            this.clientCanvas.errorMenu.setText(packets[i].getStringValue((short) 3));
                            this.clientCanvas.setPanelState(21);
                        }
                        break;
                    // Also produced by run() when a state-TWO wait times out. The link is torn
                    // down only during a pending login, but the request always ends.
                    case 301:
                        if (this.loginPending) {
                            this.loginComplete = false;
                            this.clientCanvas.infoMenu.stop();
                            if (this.socketThread != null) {
                                this.socketThread.disconnect();
                                this.socketThread = null;
                                Main.state = MainCanvas.readSetting(10);
                            }
                            this.loginPending = false;
                            this.clientCanvas.showInfo(packets[i].getStringValue((short) 1), MainCanvas.pendingAction, "Error", -1, MainCanvas.screenState, 21);
                            // The canvas is made the current display again and its menus are
                            // rebuilt after a failed login.
                            this.clientCanvas.display.setCurrent(this.clientCanvas);
                            this.clientCanvas.buildMenus();
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    // Channel 401 is a contact entry built from field 2 (name) and field 1 (id).
                    case 401: {
                        Element rosterEntry = new Element(packets[i].getStringValue((short) 2), packets[i].getIntValue((short) 1).intValue(), false, 0);
                        // Unsolicited entries, with no request or a positive non-matching
                        // sequence, are stored with the true flag.
                        if (request == null || (packets[i].getSequence() != request.getSequence() && packets[i].getSequence() > 0)) {
                            this.roster.storeElement(rosterEntry, true, false);
                        } else if (request == null || request.getChannelId() != (short) 408) {
                            if (this.roster.indexOf(rosterEntry.size) == -1) {
                                this.roster.storeElement(rosterEntry, false, false);
                            }
                        } else {
                            // A 408 lookup ends with the entry stored, screen 10 and the request
                            // finished.
                            MainCanvas.screenState = 10;
                            this.clientCanvas.setPanelState(0);
                            this.clientCanvas.infoMenu.stop();
                            this.roster.storeElement(rosterEntry, true, false);
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    }
                    // Channel 402 builds a group element with id 99 and fills attributes from each
                    // optional field. A byte field that is missing defaults to 99.
                    case 402: {
                        boolean formatApplied = false;
                        tempElement = new Element(null, 99, -1, 0);
                        tempElement.setAttribute(53, new StringBuffer().append(packets[i].getIntValue((short) 1)).toString());
                        if (packets[i].getIntValue((short) 2) != null) {
                            tempElement.setAttribute(54, new StringBuffer().append(packets[i].getIntValue((short) 2)).toString());
                        }
                        if (packets[i].getStringValue((short) 3) != null) {
                            tempElement.setAttribute(4, packets[i].getStringValue((short) 3));
                        }
                        if (packets[i].getStringValue((short) 8) != null) {
                            tempElement.setAttribute(1, packets[i].getStringValue((short) 8));
                        }
                        // Attribute 69 takes one value, from the first section present in this
                        // order: field 12 (align), 14 (weight), 18 (spacing), 22 (border), 16
                        // (padding). If only 14 and 22 are present, 69 gets weight.
                        if (packets[i].getStringValue((short) 12) != null) {
                            tempElement.setAttribute(57, packets[i].getStringValue((short) 12));
                            tempElement.setAttribute(58, new StringBuffer().append(packets[i].getByteValue((short) 13).byteValue()).toString());
                            tempElement.setAttribute(69, new StringBuffer().append(tempElement.align).toString());
                            formatApplied = true;
                        }
                        if (packets[i].getStringValue((short) 14) != null) {
                            tempElement.setAttribute(59, packets[i].getStringValue((short) 14));
                            tempElement.setAttribute(60, new StringBuffer().append(packets[i].getByteValue((short) 15) != null ? (int) packets[i].getByteValue((short) 15).byteValue() : 99).toString());
                            if (!formatApplied) {
                                tempElement.setAttribute(69, new StringBuffer().append(tempElement.weight).toString());
                                formatApplied = true;
                            }
                        }
                        if (packets[i].getStringValue((short) 18) != null) {
                            tempElement.setAttribute(75, packets[i].getStringValue((short) 18));
                            tempElement.setAttribute(76, new StringBuffer().append(packets[i].getByteValue((short) 19) != null ? (int) packets[i].getByteValue((short) 19).byteValue() : 99).toString());
                            if (!formatApplied) {
                                tempElement.setAttribute(69, new StringBuffer().append(tempElement.spacing).toString());
                                formatApplied = true;
                            }
                        }
                        if (packets[i].getStringValue((short) 22) != null) {
                            tempElement.setAttribute(79, packets[i].getStringValue((short) 22));
                            tempElement.setAttribute(80, new StringBuffer().append(packets[i].getByteValue((short) 23) != null ? (int) packets[i].getByteValue((short) 23).byteValue() : 99).toString());
                            if (!formatApplied) {
                                tempElement.setAttribute(69, new StringBuffer().append(tempElement.border).toString());
                                formatApplied = true;
                            }
                        }
                        if (packets[i].getStringValue((short) 16) != null) {
                            tempElement.setAttribute(77, packets[i].getStringValue((short) 16));
                            tempElement.setAttribute(78, new StringBuffer().append(packets[i].getByteValue((short) 17) != null ? (int) packets[i].getByteValue((short) 17).byteValue() : 99).toString());
                            if (!formatApplied) {
                                tempElement.setAttribute(69, new StringBuffer().append(tempElement.padding).toString());
                            }
                        }
                        // Only replies to 405, 407 or 413 finish the request. Any other 402 is
                        // treated as a push that replaces an existing entry.
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0) && (request.getChannelId() == (short) 405 || request.getChannelId() == (short) 407 || request.getChannelId() == (short) 413)) {
                            this.clientCanvas.infoMenu.stop();
                            this.clientCanvas.setPanelState(0);
                            if (request.getChannelId() == (short) 407) {
                                this.roster.removeElement(this.clientCanvas.selectedContact);
                            }
                            // As with the 413 success reply, the oldest canvas pendingRequests
                            // entry is the one being answered.
                            if (request.getChannelId() == (short) 413) {
                                synchronized(this.clientCanvas.pendingRequests) {
                                    this.clientCanvas.pendingRequests.removeElementAt(0);
                                }
                            }
                            this.roster.storeElement(tempElement, true, false);
                            // With no chat selected, the screen returns to the list (10).
                            // Otherwise it goes to chat (6), and the selected entry is rebound
                            // when its body names this element.
                            if (this.chatList.getSelectedIndex() == -1) {
                                MainCanvas.screenState = 10;
                            } else {
                                MainCanvas.screenState = 6;
                                if (this.chatList.getEntry(this.chatList.getSelectedIndex()).getBody() != null && this.chatList.getEntry(this.chatList.getSelectedIndex()).getBody().equals(tempElement.name)) {
                                    this.chatList.getEntry(this.chatList.getSelectedIndex()).setElement(tempElement);
                                }
                            }
                            // Setting the local to null stops later packets in this batch from
                            // matching the same request.
                            request = null;
                            this.responseReceived = true;
                            notify();
                        } else {
                            // A pushed group replaces any roster entry with the same id from field
                            // 1 before the new element is stored.
                            int elementIndex = this.roster.findIndex(packets[i].getIntValue((short) 1).intValue());
                            if (elementIndex != -1) {
                                this.roster.removeElement(Roster.getElement(elementIndex));
                            }
                            this.roster.storeElement(tempElement, false, false);
                        }
                        break;
                    }
                    // Channel 403 ends the login. It resets the roster filter and chat selection,
                    // starts connection step 0 and sets loginComplete, which turns on idle
                    // polling.
                    case 403:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            this.clientCanvas.infoMenu.stop();
                            this.clientCanvas.setPanelState(0);
                            this.roster.setFilter(0);
                            this.chatList.setSelectedIndex(-1);
                            this.clientCanvas.connectStep(0);
                            // Setting 10 stays at -1 until the first good login, which records the
                            // mode that worked. Failed logins later restore Main.state from it.
                            if (MainCanvas.readSetting(10) == -1) {
                                MainCanvas.saveSetting(10, Main.state);
                            }
                            this.loginComplete = true;
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Status push for contact field 1. Each missing byte field is passed as -1.
                    case 404:
                        this.roster.updateStatus(packets[i].getIntValue((short) 1).intValue(), packets[i].getByteValue((short) 2) != null ? packets[i].getByteValue((short) 2).byteValue() : -1, packets[i].getByteValue((short) 3) != null ? packets[i].getByteValue((short) 3).byteValue() : -1, packets[i].getByteValue((short) 5) != null ? packets[i].getByteValue((short) 5).byteValue() : -1, packets[i].getByteValue((short) 4) != null ? packets[i].getByteValue((short) 4).byteValue() : -1, packets[i].getByteValue((short) 7) != null ? packets[i].getByteValue((short) 7).byteValue() : -1);
                        break;
                    // Pushes a name pair onto the canvas pendingRequests. A later 413 or 414
                    // success, or a 402 for 413, removes the oldest entry.
                    case 412:
                        synchronized(this.clientCanvas.pendingRequests) {
                            String[] requestEntry = new String[] {packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2)};
                            this.clientCanvas.pendingRequests.addElement(requestEntry);
                        }
                        break;
                    // Field 2 is a list of names, each followed by ";". For "a;b;" the loop adds
                    // items a and b, then start equals the length and the loop stops.
                    case 416: {
                        this.clientCanvas.infoMenu.stop();
                        this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 34, "Blocked Users", 29);
                        int start = 0;
                        while (packets[i].getStringValue((short) 2) != null && start < packets[i].getStringValue((short) 2).length()) {
                            int end = packets[i].getStringValue((short) 2).indexOf(";", start);
                            this.clientCanvas.activeMenu.addItem(-1, packets[i].getStringValue((short) 2).substring(start, end), (byte) 1, null, -1);
                            start = end + 1;
                        }
                        // An empty list shows a notice instead of opening panel 34.
                        if (this.clientCanvas.activeMenu.getItemCount() == 0) {
                            this.clientCanvas.showInfo("Your block list is empty.", MainCanvas.pendingAction, "Error", 3, MainCanvas.screenState, 21);
                        } else {
                            this.clientCanvas.setPanelState(34);
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    }
                    // Incoming chat message. Status byte 3 or 2 goes in as a conversation message
                    // with field 4 as its name. Other status bytes go in as a direct message from
                    // the sender in field 2, with optional group field 5.
                    case 500:
                        if (packets[i].getByteValue((short) 3).byteValue() == 3 || packets[i].getByteValue((short) 3).byteValue() == 2) {
                            // The first argument is 4 when field 9 is present and 1 otherwise.
                            // Fields 12 and 13 default to -1, and field 6 must be present.
                            this.chatList.receiveMessage(packets[i].getByteValue((short) 9) != null ? 4 : 1, -1, packets[i].getStringValue((short) 8), packets[i].getByteValue((short) 1).byteValue(), null, packets[i].getStringValue((short) 2), packets[i].getByteValue((short) 3).byteValue(), packets[i].getStringValue((short) 4), packets[i].getStringValue((short) 11), packets[i].getShortValue((short) 6).shortValue(), packets[i].getIntValue((short) 12) != null ? packets[i].getIntValue((short) 12).intValue() : -1, packets[i].getIntValue((short) 13) != null ? packets[i].getIntValue((short) 13).intValue() : -1);
                        } else {
                            this.chatList.receiveMessage(1, packets[i].getIntValue((short) 5) != null ? packets[i].getIntValue((short) 5).intValue() : -1, packets[i].getStringValue((short) 8), packets[i].getByteValue((short) 1).byteValue(), packets[i].getStringValue((short) 2), packets[i].getStringValue((short) 2), packets[i].getByteValue((short) 3).byteValue(), null, packets[i].getStringValue((short) 11), packets[i].getShortValue((short) 6).shortValue(), packets[i].getIntValue((short) 12) != null ? packets[i].getIntValue((short) 12).intValue() : -1, packets[i].getIntValue((short) 13) != null ? packets[i].getIntValue((short) 13).intValue() : -1);
                        }
                        break;
                    // Adds the packet to the canvas pending list under the contact list lock.
                    case 502:
                        synchronized(this.clientCanvas.contactList) {
                            this.clientCanvas.addPending(packets[i]);
                        }
                        break;
                    case 503:
                        MainCanvas.extraCount = packets[i].getIntValue((short) 1);
                        break;
                    // A room list entry. It is shown with a "(field 4/field 3)" count, or
                    // collected in roomList when the request was a 700 carrying an extra string.
                    case 701:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            // A new room menu (type 7) is made only when the current menu is
                            // missing or of another type, so entries from one batch build up in
                            // one menu.
                            if (request.getChannelId() != (short) 700 || request.getStringValue((short) 3) == null) {
                                if (this.clientCanvas.activeMenu == null || this.clientCanvas.activeMenu.type != 7) {
                                    this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 7, "Chat Rooms", 0);
                                }
                                this.clientCanvas.activeMenu.addItem(40, packets[i].getStringValue((short) 1), (byte) 1, new StringBuffer().append("(").append(packets[i].getIntValue((short) 4)).append("/").append(packets[i].getIntValue((short) 3)).append(")").toString(), -1);
                            } else {
                                this.clientCanvas.roomList.addElement(packets[i]);
                            }
                        }
                        break;
                    // Channel 702 ends a room listing. A 700 with an extra string shows the
                    // collected rooms; otherwise it finishes the menu with a title and paging
                    // items.
                    case 702:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            this.clientCanvas.infoMenu.stop();
                            if (request.getChannelId() == (short) 700 && request.getStringValue((short) 3) != null) {
                                this.clientCanvas.showChatRooms();
                            } else {
                                // With no entries, a notice is shown and the method returns, which
                                // skips the rest of the batch.
                                if (this.clientCanvas.activeMenu == null || this.clientCanvas.activeMenu.getItemCount() == 0) {
                                    this.clientCanvas.showInfo("No chat rooms found.", MainCanvas.pendingAction, "Error", 7, MainCanvas.screenState, 21);
                                    this.clientCanvas.repaint();
                                    this.responseReceived = true;
                                    notify();
                                    return;
                                }
                                // Field 1 is the page total. On page 2 of 3 the title reads "Chat
                                // Rooms (2/3)".
                                this.clientCanvas.activeMenu.title = new StringBuffer().append("Chat Rooms (").append(MainCanvas.roomPage).append("/").append(packets[i].getByteValue((short) 1).byteValue()).append(")").toString();
                                // A blank separator goes in when any paging item follows. Page 1
                                // of 3 gets the separator and "Next"; page 3 of 3 gets the
                                // separator and "Previous".
                                if (MainCanvas.roomPage < packets[i].getByteValue((short) 1).byteValue() || MainCanvas.roomPage > 1) {
                                    this.clientCanvas.activeMenu.addItem(-1, null, (byte) 1, null, -1);
                                }
                                if (MainCanvas.roomPage < packets[i].getByteValue((short) 1).byteValue()) {
                                    this.clientCanvas.activeMenu.addItem(-1, "Next", (byte) 1, null, 4);
                                }
                                if (MainCanvas.roomPage > 1) {
                                    this.clientCanvas.activeMenu.addItem(-1, "Previous", (MainCanvas.roomPage == 1 ? (byte) 2 : (byte) 1), null, 5);
                                }
                            }
                            MainCanvas.screenState = 10;
                            this.clientCanvas.setPanelState(7);
                            // An optional server note in field 2 is shown over the room menu, and
                            // the menu's panel is kept as the return target.
                            if (packets[i].getStringValue((short) 2) != null) {
                                this.clientCanvas.showInfo(packets[i].getStringValue((short) 2), 43, "Info", this.clientCanvas.getPanelState(), MainCanvas.screenState, 20);
                            }
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Room user list. pendingAction chooses the menu and panel: 39 kick, 105 mute,
                    // 40 or 44 profile or emote, 41 private chat, 42 add contact.
                    case 708:
                    case 755: {
                        this.clientCanvas.infoMenu.stop();
                        int start = 0;
                        if (MainCanvas.pendingAction == 39) {
                            this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 30, "Kick User", 0);
                            this.clientCanvas.setPanelState(30);
                        } else if (MainCanvas.pendingAction == 105) {
                            this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 42, "Mute User", 0);
                            this.clientCanvas.setPanelState(42);
                        } else if (MainCanvas.pendingAction == 40 || MainCanvas.pendingAction == 44) {
                            if (MainCanvas.pendingAction == 44) {
                                this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 33, "Emote Target", 0);
                            } else {
                                this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 33, "View User's Profile", 0);
                            }
                            this.clientCanvas.setPanelState(33);
                        } else if (MainCanvas.pendingAction == 41) {
                            this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 31, "Private Chat", 0);
                            this.clientCanvas.setPanelState(31);
                        } else if (MainCanvas.pendingAction == 42) {
                            this.clientCanvas.activeMenu = new MenuList(this.clientCanvas, 35, "Add to Contact List", 0);
                            this.clientCanvas.setPanelState(35);
                        }
                        // Admins come from field 3 and muted users from field 4. Both use the same
                        // ";"-ended list format as the user list in field 2.
                        Vector admins = new Vector();
                        Vector muted = new Vector();
                        while (packets[i].getStringValue((short) 3) != null && start < packets[i].getStringValue((short) 3).length()) {
                            int end = packets[i].getStringValue((short) 3).indexOf(";", start);
                            admins.addElement(packets[i].getStringValue((short) 3).substring(start, end));
                            start = end + 1;
                        }
                        start = 0;
                        if (packets[i].getStringValue((short) 4) != null) {
                            while (start < packets[i].getStringValue((short) 4).length()) {
                                int end = packets[i].getStringValue((short) 4).indexOf(";", start);
                                muted.addElement(packets[i].getStringValue((short) 4).substring(start, end));
                                start = end + 1;
                            }
                        }
                        start = 0;
                        if (packets[i].getStringValue((short) 2) != null) {
                            while (start < packets[i].getStringValue((short) 2).length()) {
                                int end = packets[i].getStringValue((short) 2).indexOf(";", start);
                                String userName = packets[i].getStringValue((short) 2).substring(start, end);
                                this.clientCanvas.activeMenu.addItem(73, userName, (byte) 1, null, 3);
                                // A muted user's item is replaced. In mute mode (105) it gets the
                                // "(Un-mute)" hint; in other modes it has no hint.
                                for (int k = 0; k < muted.size(); k++) {
                                    if (userName.equals(muted.elementAt(k).toString())) {
                                        this.clientCanvas.activeMenu.replaceItem(this.clientCanvas.activeMenu.getItemCount() - 1, 73, userName, (byte) 1, MainCanvas.pendingAction == 105 ? "(Un-mute)" : null, 2, null);
                                        break;
                                    }
                                }
                                // Admin names get an "(Admin)" hint on the item just added.
                                for (int k = 0; k < admins.size(); k++) {
                                    if (userName.equals(admins.elementAt(k).toString())) {
                                        this.clientCanvas.activeMenu.setItemHint(this.clientCanvas.activeMenu.getItemCount() - 1, "(Admin)");
                                        break;
                                    }
                                }
                                start = end + 1;
                            }
                        }
                        // In add-contact mode, at most one item is treated as an empty room. The
                        // private chat menu gets an "Enter Username" item and a separator at the
                        // top.
                        if (this.clientCanvas.getPanelState() == 35 && this.clientCanvas.activeMenu.getItemCount() <= 1) {
                            this.clientCanvas.showInfo("The chat room is empty.", MainCanvas.pendingAction, "Error", 0, MainCanvas.screenState, 21);
                        } else if (this.clientCanvas.getPanelState() == 31) {
                            this.clientCanvas.activeMenu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
                            this.clientCanvas.activeMenu.insertItem(-1, 1, null, (byte) 1, null);
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    }
                    // Text for the chat list. As a reply to 751 it finishes the request with field
                    // 2 dropped; otherwise fields 1 and 2 are passed through as a push.
                    case 750:
                        if (request != null && request.getChannelId() == (short) 751 && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            this.clientCanvas.infoMenu.stop();
                            this.chatList.setMessage(packets[i].getStringValue((short) 1), null);
                            this.responseReceived = true;
                            notify();
                        } else {
                            this.chatList.setMessage(packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2));
                        }
                        // The panel is closed for both reply and push.
                        this.clientCanvas.setPanelState(0);
                        break;
                    // Field 1 is kept as the confirm title. A field 2 body opens a confirm menu
                    // with pendingAction 28; without one, callThrough runs on the title at once.
                    case 804:
                        MainCanvas.confirmTitle = packets[i].getStringValue((short) 1);
                        if (packets[i].getStringValue((short) 2) != null) {
                            MainCanvas.pendingAction = 28;
                            this.clientCanvas.confirmMenu = new MenuList(this.clientCanvas, 22, "Confirm", 0);
                            this.clientCanvas.confirmMenu.wrapText(packets[i].getStringValue((short) 2));
                            this.clientCanvas.setPanelState(22);
                        } else {
                            this.clientCanvas.callThrough(MainCanvas.confirmTitle);
                        }
                        // As a reply it also returns to screen 10 and ends the request. As a push
                        // it only shows the dialog or starts the call.
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            MainCanvas.screenState = 10;
                            this.clientCanvas.infoMenu.stop();
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Account setup form for the current account code. Each code has its own form,
                    // and the stored name is filled in from its own field: 85 uses 15, 86 uses 18,
                    // 88 uses 21, 87 uses 24.
                    case 906:
                        if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)) {
                            // The reply is kept in imAccount so that sendSetupComplete can send
                            // the same fields back as channel 907.
                            this.clientCanvas.imAccount = packets[i];
                            if (this.clientCanvas.currentIm == 85) {
                                this.clientCanvas.currentDialog = new FormScreen("MSN Setup", 22, "MSN");
                                if (packets[i].getStringValue((short) 15) != null) {
                                    this.clientCanvas.currentDialog.setCredentials(packets[i].getStringValue((short) 15), null);
                                }
                            } else if (this.clientCanvas.currentIm == 86) {
                                this.clientCanvas.currentDialog = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                                if (packets[i].getStringValue((short) 18) != null) {
                                    this.clientCanvas.currentDialog.setCredentials(packets[i].getStringValue((short) 18), null);
                                }
                            } else if (this.clientCanvas.currentIm == 88) {
                                this.clientCanvas.currentDialog = new FormScreen("AIM Setup", 22, "AIM");
                                if (packets[i].getStringValue((short) 21) != null) {
                                    this.clientCanvas.currentDialog.setCredentials(packets[i].getStringValue((short) 21), null);
                                }
                            } else if (this.clientCanvas.currentIm == 87) {
                                this.clientCanvas.currentDialog = new FormScreen("Gtalk Setup", 22, "Google Talk");
                                if (packets[i].getStringValue((short) 24) != null) {
                                    this.clientCanvas.currentDialog.setCredentials(packets[i].getStringValue((short) 24), null);
                                }
                            }
                            MainCanvas.screenState = 22;
                            this.clientCanvas.setPanelState(0);
                            this.responseReceived = true;
                            notify();
                        }
                        break;
                    // Adds a server-defined item. Field 1 picks the target: 1 to 5 go into the
                    // five canvas menus at position field 2; other codes build a FormItem for one
                    // of the item lists.
                    case 911:
                        switch (packets[i].getIntValue((short) 1)) {
                            case 1:
                                synchronized(this.clientCanvas.mainMenu) {
                                    this.clientCanvas.mainMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(), packets[i].getStringValue((short) 3).toString(), (byte) 1, packets[i].getStringValue((short) 4).toString());
                                }
                                break;
                            case 2:
                                synchronized(this.clientCanvas.groupMenu) {
                                    this.clientCanvas.groupMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(), packets[i].getStringValue((short) 3).toString(), (byte) 1, packets[i].getStringValue((short) 4).toString());
                                }
                                break;
                            case 3:
                                synchronized(this.clientCanvas.settingsMenu) {
                                    this.clientCanvas.settingsMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(), packets[i].getStringValue((short) 3).toString(), (byte) 1, packets[i].getStringValue((short) 4).toString());
                                }
                                break;
                            case 4:
                                synchronized(this.clientCanvas.chatMenu) {
                                    this.clientCanvas.chatMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(), packets[i].getStringValue((short) 3).toString(), (byte) 1, packets[i].getStringValue((short) 4).toString());
                                }
                                break;
                            case 5:
                                synchronized(this.clientCanvas.mailMenu) {
                                    this.clientCanvas.mailMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(), packets[i].getStringValue((short) 3).toString(), (byte) 1, packets[i].getStringValue((short) 4).toString());
                                }
                                break;
                            default:
                                FormItem item = new FormItem(-1, packets[i].getStringValue((short) 3).toString(), (byte) 1, null, packets[i].getIntValue((short) 2), packets[i].getStringValue((short) 4).toString());
                                // Codes 9, 6, 10, 11, 12, 13, 14 and 8 each pick an item list, and
                                // every list is locked while it is appended. Other codes are built
                                // and then dropped.
                                if (packets[i].getIntValue((short) 1) == 9) {
                                    synchronized(MainCanvas.contactItems) {
                                        MainCanvas.contactItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 6) {
                                    synchronized(MainCanvas.groupItems) {
                                        MainCanvas.groupItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 10) {
                                    synchronized(MainCanvas.inviteItems) {
                                        MainCanvas.inviteItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 11) {
                                    synchronized(MainCanvas.banItems) {
                                        MainCanvas.banItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 12) {
                                    synchronized(MainCanvas.muteItems) {
                                        MainCanvas.muteItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 13) {
                                    synchronized(MainCanvas.adminItems) {
                                        MainCanvas.adminItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 14) {
                                    synchronized(MainCanvas.kickItems) {
                                        MainCanvas.kickItems.addElement(item);
                                    }
                                } else if (packets[i].getIntValue((short) 1) == 8) {
                                    synchronized(MainCanvas.profileItems) {
                                        MainCanvas.profileItems.addElement(item);
                                    }
                                }
                                break;
                        }
                        break;
                    // Saves field 1 as setting 14, which sendLogin sends as field 14, then stores
                    // and loads the background image from field 2.
                    case 912:
                        MainCanvas.saveSetting(14, packets[i].getIntValue((short) 1).intValue());
                        MainCanvas.saveBackground(packets[i].getBytes((short) 2));
                        MainCanvas.loadBackgroundImage();
                        break;
                    // Caches the icon from fields 1 to 4 under the cache lock. It also ends the
                    // wait of the request for that icon.
                    case 914:
                        synchronized(bmir.emoticon.EmoticonGrid.iconCache) {
                            bmir.emoticon.EmoticonGrid.cacheIcon(packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2), packets[i].getStringValue((short) 3), packets[i].getBytes((short) 4));
                            this.clientCanvas.refreshEmoticons();
                        }
                        this.responseReceived = true;
                        notify();
                        break;
                    // Resets the emoticon grid settings.
                    case 915:
                        bmir.emoticon.EmoticonGrid.resetSettings();
                        break;
                    // Passes both token strings to MainCanvas.setSearchTokens.
                    case 916:
                        MainCanvas.setSearchTokens(packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2));
                        break;
                    // Command push: code 1 clears the contact list selection and code 3 resets the
                    // emoticon grid. Every code repaints the canvas.
                    case 920:
                        switch (packets[i].getIntValue((short) 1)) {
                            case 1:
                                this.clientCanvas.contactList.setSelectedIndex(-1);
                                break;
                            case 3:
                                bmir.emoticon.EmoticonGrid.resetSettings();
                                break;
                        }
                        this.clientCanvas.repaint();
                        break;
                }
                i++;
            }
        } else if (request != null) {
            // No reply at all while a request was in flight is shown as an unexpected-response
            // error.
            this.clientCanvas.infoMenu.stop();
            this.clientCanvas.showInfo("Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.pendingAction, "Error", this.clientCanvas.infoMenu.getTag(), MainCanvas.screenState, 21);
        }
        this.clientCanvas.repaint();
    }

    /**
     * Called by run() when handlePackets throws. StringBuffer appends the message as given, so a
     * null message adds "null" to the text.
     */
    public final void handleDisconnect(String message) {
        this.clientCanvas.infoMenu.stop();
        this.clientCanvas.showInfo(new StringBuffer().append("Unexpected disconnection. Please reconnect.").append(message).toString(), MainCanvas.pendingAction, "Error", -1, MainCanvas.screenState, 21);
        // The socket is dropped and the mode restored only during a pending login, matching the
        // failed-login path in case 301.
        if (this.loginPending) {
            if (this.socketThread != null) {
                this.socketThread.disconnect();
                this.socketThread = null;
                Main.state = MainCanvas.readSetting(10);
            }
            this.loginPending = false;
        }
        // The paint state is reset and the menus rebuilt before repainting, so the screen does not
        // stay in the state the failed handler left.
        this.clientCanvas.resetPaintLock();
        this.clientCanvas.buildMenus();
        this.clientCanvas.repaint();
    }

    /**
     * Runs forever, one request per loop. It takes a queued packet or makes an idle poll,
     * connects, sends, waits for or handles the replies, then increments the sequence counter.
     */
    public final void run() {
        // Starting at 0 makes the first idle check after login fire at once, because the elapsed
        // time is the full clock value.
        long lastActivity = 0L;
        // The counter is a short that goes up once per loop, including failed sends, so each new
        // request gets a different number.
        short sequence = 0;
        while (true) {
            synchronized(this.pendingRequests) {
                if (this.pendingRequests.isEmpty()) {
                    // when idle after login, poll (or send a keep-alive) once the interval has passed
                    if (this.loginComplete && System.currentTimeMillis() - lastActivity > (Main.state == Main.ONE ? 5000 : 60000)) {
                        // State ONE sends a null request every 5 s. State TWO sends an empty
                        // channel 2 packet every 60 s with its own sequence.
                        if (Main.state == Main.ONE) {
                            this.currentRequest = null;
                        } else if (Main.state == Main.TWO) {
                            this.currentRequest = new Packet((short) 2);
                            // The same numbering as queued packets: a counter of 41 gives sequence
                            // 42.
                            this.currentRequest.setSequence((short) ((sequence % 32767) + 1));
                        }
                    } else {
                        try {
                            // The one-second timeout rechecks the idle timer even when no send
                            // method notifies. continue goes back to the top without sending.
                            this.pendingRequests.wait(1000);
                        } catch (Exception ignore) {
                        }
                        continue;
                    }
                } else {
                    // First-in, first-out: the oldest queued packet is taken and removed while the
                    // queue lock is held.
                    this.currentRequest = (Packet) this.pendingRequests.firstElement();
                    // The sequence is counter % 32767 + 1. A counter of 32766 gives 32767, and 0
                    // gives 1, so numbers never start at 0.
                    this.currentRequest.setSequence((short) ((sequence % 32767) + 1));
                    this.pendingRequests.removeElementAt(0);
                }
            }
            // Cleared before sending, so a flag left from the last request cannot hide a timeout
            // for this one.
            this.responseReceived = false;
            try {
                // A failed connection is turned into the same channel 0 error path as a server
                // error.
                if (!this.connect()) {
                    throw new Exception("Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone.");
                }
                // this is held during the send and reply handling, so a handlePackets call from
                // another thread runs only while this thread is in wait().
                synchronized(this) {
                    Packet[] responses;
                    // Channel 999 goes through fetchImage; every other request, and the null poll,
                    // goes through send.
                    if (this.currentRequest != null && this.currentRequest.getChannelId() == (short) 999) {
                        responses = this.socketThread.fetchImage(this.currentRequest);
                    } else {
                        responses = this.socketThread.send(this.currentRequest);
                    }
                    // && binds tighter than ||, so the clock is updated for the null poll and for
                    // any channel other than 999 and 998. Image fetches and 998 therefore do not
                    // push back the next poll.
                    if (this.currentRequest == null || this.currentRequest.getChannelId() != (short) 999 && this.currentRequest.getChannelId() != (short) 998) {
                        lastActivity = System.currentTimeMillis();
                    }
                    // In state TWO a null result means replies come later through handlePackets or
                    // signalResponse. wait() releases this so they can run and notify.
                    if (Main.state == Main.TWO && responses == null) {
                        try {
                            // Channel 400, queued after a login acceptance, gets 90 s; every other
                            // request gets 60 s.
                            if (this.currentRequest.getChannelId() == (short) 400) {
                                this.wait(90000);
                            } else {
                                this.wait(60000);
                            }
                        } catch (Exception ignore) {
                        }
                        // No reply within the wait makes a channel 301 packet whose text ends with
                        // the request's channel, such as "...reconnect.400".
                        if (!this.responseReceived) {
                            Packet errorPacket = new Packet((short) 301);
                            errorPacket.addEntry(new Attribute((short) 1, new StringBuffer().append("Connection to server is lost. Please reconnect.").append(this.currentRequest.getChannelId()).toString()));
                            try {
                                this.handlePackets(new Packet[]{errorPacket});
                            } catch (Exception inner) {
                                this.handleDisconnect(inner.getMessage());
                            }
                        }
                    } else {
                        try {
                            // Replies returned directly are handled in this thread. A runtime
                            // failure while handling them ends in handleDisconnect with its
                            // message.
                            this.handlePackets(responses);
                        } catch (Exception inner) {
                            this.handleDisconnect(inner.getMessage());
                        }
                    }
                }
            } catch (Exception exception) {
                // The exception message goes in field 2, the same layout as a server error reply,
                // so case 0 picks the dialog by currentRequest's channel.
                Packet errorPacket = new Packet((short) 0);
                errorPacket.addEntry(new Attribute((short) 2, exception.getMessage()));
                try {
                    this.handlePackets(new Packet[]{errorPacket});
                } catch (Exception inner) {
                    this.handleDisconnect(exception.getMessage());
                }
            }
            // Incremented after every loop, whether it sent, failed or timed out.
            sequence++;
        }
    }
}
