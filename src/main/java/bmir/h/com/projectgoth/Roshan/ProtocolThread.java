/*
 * Runs one worker thread that sends client requests to a socket server one at a time and
 * dispatches each batch of reply packets to the canvas, roster and message list. The send methods
 * only build a Packet of numbered attributes and append it to a shared queue. run takes packets in
 * order, stamps each with a rising version, opens the connection in online mode when needed and
 * exchanges the packet, and sends idle packets when logged in and quiet. handleResponses matches
 * most replies to the in-flight request by version, then sets responseReceived and notifies so
 * run's timed wait ends; an unanswered wait becomes a synthetic type-301 packet and any exception
 * a synthetic type-0 error. Login is a chain: type 200 from sendLogin, a type-201 reply that
 * queues hashed type 202, a type-203 reply that resets session state and queues type 400, and a
 * type-403 reply that sets loggedIn.
 */
package bmir.h.com.projectgoth.Roshan;

import a.RecordStoreHelper;
import bmir.chatui.BuddyList;
import bmir.chatui.Attachment;
import bmir.chatui.Element;
import bmir.chatui.EmoticonPicker;
import bmir.chatui.ElementAttribute;
import bmir.chatui.FormScreen;
import bmir.chatui.Packet;
import bmir.chatui.Roster;
import bmir.chatui.ScrollMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Two locks are in play: pendingPackets guards the queue and carries the wake-ups between enqueue
 * and the idle loop, while this object's own monitor guards the exchange section of run and is the
 * lock that handleResponses and wakeUp synchronize on.
 */
public final class ProtocolThread extends Thread {

    /**
     * Index 0 and index 1 hold the two strings read from record 1 of the SignIn store; index 0 is
     * sent as the sender of messages and index 1 is hashed for the type-202 request.
     * loadCredentials replaces the whole array instead of filling the old one.
     */
    public static String[] credentials = new String[2];
    /**
     * FIFO of requests waiting to be sent; it is also the monitor that enqueue notifies and run
     * waits on, so every access holds its lock.
     */
    private Vector pendingPackets = new Vector();
    /**
     * Created lazily by connect and set to null after a failed open or a teardown, so the next
     * connect builds a fresh one.
     */
    private Connection connection;
    /**
     * Canvas that reply handling drives: alerts, screens, menus, forms and the status bar all go
     * through this reference.
     */
    private MainCanvas ui;
    private Main midlet;
    /**
     * Roster that type-401, 402, 406, 409, 410 and 411 handling adds to, removes from and selects
     * in.
     */
    private Roster listStore;
    /**
     * Message list that receives incoming and error messages from type-500 traffic and label
     * changes from type-750 replies.
     */
    private BuddyList messageHandler;
    /**
     * The packet currently being exchanged, or null for an offline idle pass; run writes it and
     * handleResponses reads it to decide which reply belongs to which request.
     */
    private Packet request = null;
    /**
     * Cleared before each exchange and set by any handler that treats the current request as
     * answered; run checks it after its timed wait to decide whether to inject a timeout packet.
     */
    private boolean responseReceived = false;
    /**
     * Set only by a matching type-403 reply and cleared on a type-200 error or a type-301 during
     * login; while true, an empty queue makes run send idle packets instead of only sleeping.
     */
    private boolean loggedIn = false;
    /**
     * True from a matching type-203 reply until a failure; handleDisconnect and type-301 replies
     * tear down the connection only while it is set.
     */
    private boolean loginInProgress = false;
    /**
     * Record store and stream handles used by loadCredentials and saveCredentials; they are static
     * and reset at the start of each call rather than kept as locals.
     */
    private static RecordStore credentialsReadStore = null;
    private static RecordStore credentialsWriteStore = null;
    /**
     * Result of the last loadCredentials; each call starts it at true, and any read failure or a
     * missing string clears it.
     */
    private static boolean credentialsValid = true;
    private static DataInputStream credentialsInput = null;
    private static ByteArrayOutputStream credentialsBuffer = null;
    private static DataOutputStream credentialsOutput = null;
    /**
     * Element built from the latest type-402 reply; every such reply replaces it with a new one.
     */
    private static Element pendingMessage = null;
    /**
     * Roster element that a successful type-411 reply re-stores with a new attribute 54.
     */
    private static Element currentMessage = null;

    /**
     * Keeps references to the canvas, midlet, roster and message list that reply handling updates;
     * no connection is opened here, since connect creates it on first use.
     */
    public ProtocolThread(MainCanvas canvas, Main threadMidlet, Roster list, BuddyList messages) {
        ui = canvas;
        midlet = threadMidlet;
        messageHandler = messages;
        listStore = list;
    }

    /**
     * Returns false only when an open fails on the screen-13 path or the saved-setting path. It
     * returns true in every other case, including a mode other than online, an already open
     * connection, and the default path where both ports failed and the mode was switched to
     * offline.
     */
    private boolean connect() {
        if (connection == null) {
            connection = new Connection(this);
        }
        // Nothing is opened unless the mode is online and the current connection is down; run
        // calls this before every exchange, so an open connection is reused across requests.
        if (Main.connectionMode == Main.MODE_ONLINE && !connection.isConnected()) {
            // On screen state 13 the endpoint comes from Connection.host and Connection.port as
            // they stand; a type-3 reply on that screen later saves them as settings 1 and 2.
            if (MainCanvas.screenState == 13) {
                try {
                    connection.open("socket://" + Connection.host + ":" + Connection.port);
                } catch (Exception e2) {
                    // Closing and dropping the object makes the next call start from a new
                    // Connection instead of reusing a half-opened one.
                    connection.close();
                    connection = null;
                    return false;
                }
            } else {
                // With no saved host in setting 1 the built-in gateway is tried on port 25 and
                // then on port 9119; the host and port that opened are copied into Connection so a
                // later type-3 reply can persist them.
                if (MainCanvas.getSetting(1) == null) {
                    try {
                        connection.open("socket://gateway.example:25");
                        Connection.host = "gateway.example";
                        Connection.port = "25";
                    } catch (Exception e) {
                        connection.close();
                        connection = null;
                        // A new Connection is needed for the second attempt because the first one
                        // was just closed.
                        connection = new Connection(this);
                        try {
                            connection.open("socket://gateway.example:9119");
                            Connection.host = "gateway.example";
                            Connection.port = "9119";
                        } catch (Exception e2) {
                            connection.close();
                            // When both ports fail the client switches to offline mode with an
                            // unopened Connection, so later calls skip opening and run no longer
                            // takes its online wait path.
                            Main.connectionMode = Main.MODE_OFFLINE;
                            connection = new Connection(this);
                        }
                    }
                } else {
                    try {
                        // Setting 1 is used as the host and setting 2 as the port, joined into a
                        // socket URL the same way as the built-in endpoints; a type-3 reply writes
                        // these two settings.
                        connection.open("socket://" + MainCanvas.getSetting(1) + ":" + MainCanvas.getSetting(2));
                    } catch (Exception e2) {
                        connection.close();
                        connection = null;
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Appends under the queue lock and notifies so run's one-second idle wait ends early; every
     * send method funnels through here, and run takes the head each time, so requests go out in
     * call order.
     */
    private void enqueue(Packet packet) {
        synchronized (pendingPackets) {
            pendingPackets.addElement(packet); // add the request packet to the queue
            pendingPackets.notify(); // notify the thread that a new request has
            // been added
        }
    }

    /**
     * Reads two UTF strings from record 1 of the SignIn store into a fresh credentials array and
     * reports whether both were read. Any exception, such as a missing store or record, leaves one
     * or both slots null and yields false; the store is closed in every case by the finally block.
     */
    public static boolean loadCredentials() {
        credentialsReadStore = null;
        credentialsValid = true;
        credentials = new String[2];
        credentialsInput = null;
        try {
            credentialsReadStore = RecordStoreHelper.openStore("SignIn", false, 57, 7);
            credentialsInput = new DataInputStream(new ByteArrayInputStream(credentialsReadStore.getRecord(1)));
            credentials[0] = credentialsInput.readUTF();
            credentials[1] = credentialsInput.readUTF();
            credentialsInput.close();
        } catch (Exception recordStoreNotOpenException) {
            credentialsValid = false;
        } finally {
            MainCanvas.closeStore(credentialsReadStore);
        }
        // Also catches a partial read, where the first string was read before an exception stopped
        // the second.
        if (credentials[0] == null || credentials[1] == null) {
            credentialsValid = false;
        }
        return credentialsValid;
    }

    /**
     * Replaces the stored pair: the old store is deleted, with a delete failure such as no store
     * yet ignored, a new one is opened with the create argument true, and both strings are written
     * as one record in writeUTF form that loadCredentials reads back with readUTF. Write failures
     * are caught without any report, so callers only notice them through a later loadCredentials.
     */
    private static void saveCredentials(String username, String password) {
        credentialsWriteStore = null;
        try {
            RecordStoreHelper.deleteStore("SignIn", 57, 7);
        } catch (RecordStoreException e) {
        }
        try {
            credentialsWriteStore = RecordStoreHelper.openStore("SignIn", true, 57, 7);
            credentialsBuffer = new ByteArrayOutputStream();
            credentialsOutput = new DataOutputStream(credentialsBuffer);
            // Order matters: loadCredentials reads the first string into credentials[0] and the
            // second into credentials[1].
            credentialsOutput.writeUTF(username);
            credentialsOutput.writeUTF(password);
            credentialsOutput.close();
            // When the store was just recreated this is its first record, and a new MIDP record
            // store numbers its first record 1, the ID that loadCredentials reads.
            credentialsWriteStore.addRecord(credentialsBuffer.toByteArray(), 0, credentialsBuffer.size());
            credentialsBuffer.close();
        } catch (Exception ex) {
        } finally {
            MainCanvas.closeStore(credentialsWriteStore);
        }
    }

    /**
     * Builds type 103 with keys 1 to 5 in parameter order; a success reply saves keys 1 and 2 as
     * the stored pair, and a type-104 reply refills the registration form from keys 1 to 3.
     */
    public final void sendRegisterUser(String username, String password, String mobileNumber, String firstName, String lastName) {
        Packet request = new Packet((short) 103);
        request.addEntry(new ElementAttribute((short) 1, username));
        request.addEntry(new ElementAttribute((short) 2, password));
        request.addEntry(new ElementAttribute((short) 3, mobileNumber));
        request.addEntry(new ElementAttribute((short) 4, firstName));
        request.addEntry(new ElementAttribute((short) 5, lastName));
        enqueue(request);
    }

    /**
     * Only key 1 is set and the caller chooses the packet type, so what happens on the reply
     * depends entirely on that type's case in handleResponses.
     */
    public final void sendTypedMessage(short messageType, String text) {
        Packet request = new Packet(messageType);
        request.addEntry(new ElementAttribute((short) 1, text));
        enqueue(request);
    }

    /**
     * Builds type 998 with key 1 always and key 2 only for a non-null message; a type-1 reply to
     * it sets MainCanvas.sessionFlag without a version check, and run does not count 998 exchanges
     * as activity for the idle timer.
     */
    public final void sendAck(short messageType, String to, String message) {
        Packet request = new Packet((short) 998);
        request.addEntry(new ElementAttribute((short) 1, to));
        if (message != null) {
            request.addEntry(new ElementAttribute((short) 2, message));
        }
        enqueue(request);
    }

    /**
     * Builds type 504 with the constant short 1 at key 1, the bytes at key 2 and the short id at
     * key 4; its success reply shows the reply's key-1 text, or MainCanvas.notice when the reply
     * has none.
     */
    public final void sendBinaryPayload(short mimeType, byte[] pictureBytes, short mxitId) {
        Packet request = new Packet((short) 504);
        request.addEntry(new ElementAttribute((short) 1, (short) 1));
        request.addEntry(new ElementAttribute((short) 2, pictureBytes));
        request.addEntry(new ElementAttribute((short) 4, mxitId));
        enqueue(request);
    }

    /**
     * Builds type 910; the byte at key 1 tells the success handler which MainCanvas string to fill
     * from the reply's key-1 text (1 notice, 3 nick, 4 status, 5 away, 6 greeting), and a value of
     * 2 selects message style 44 instead of 48.
     */
    public final void sendProfileItem(byte return_type, String item) {
        Packet request = new Packet((short) 910);
        request.addEntry(new ElementAttribute((short) 1, return_type));
        if (item != null) {
            request.addEntry(new ElementAttribute((short) 2, item));
        }
        enqueue(request);
    }

    /**
     * Builds type 101 carrying the canvas width and then the canvas height, both under key 1.
     */
    public final void sendLogout() {
        Packet request = new Packet((short) 101);
        request.addEntry(new ElementAttribute((short) 1, MainCanvas.canvasWidth));
        request.addEntry(new ElementAttribute((short) 1, MainCanvas.canvasHeight));
        enqueue(request);
    }

    /**
     * Builds type 999, which run sends through exchangeRaw instead of exchange; the id at key 2 is
     * handed back to ui.showImage along with the reply's bytes, and the exchange does not reset
     * the idle timer.
     */
    public final void sendIntRequest(String type, int id) {
        Packet request = new Packet((short) 999);
        request.addEntry(new ElementAttribute((short) 1, type));
        request.addEntry(new ElementAttribute((short) 2, id));
        enqueue(request);
    }

    /**
     * The text goes under key 2 only; a success reply to type 904 returns to screen 0 and sets
     * screen state 15.
     */
    public final void sendStatusText(String text) {
        Packet request = new Packet((short) 904);
        request.addEntry(new ElementAttribute((short) 2, text));
        enqueue(request);
    }

    /**
     * Encodes the flag as byte 2 for true and byte 1 for false, not as 1 and 0.
     */
    public final void sendBooleanSetting(String key, boolean value) {
        Packet request = new Packet((short) 417);
        request.addEntry(new ElementAttribute((short) 1, key));
        request.addEntry(new ElementAttribute((short) 2, value
                ? (byte) 2 : (byte) 1));
        enqueue(request);
    }

    /**
     * The alias goes at key 1 and the text at key 2, the reverse of the parameter order.
     */
    public final void sendRequestWithType(short type, String text, String alias) {
        Packet request = new Packet(type);
        request.addEntry(new ElementAttribute((short) 1, alias));
        request.addEntry(new ElementAttribute((short) 2, text));
        enqueue(request);
    }

    /**
     * A non-null gateway selects type 752 with the gateway at key 1, otherwise type 751 with the
     * display name there; either way the invitee is key 2. A matching type-750 reply clears the
     * label only when the request was 751.
     */
    public final void sendContactRequest(String displayName, String invitee,
                                         String gateway) {
        Packet request;
        if (gateway != null) {
            request = new Packet((short) 752);
            request.addEntry(new ElementAttribute((short) 1, gateway));
        } else {
            request = new Packet((short) 751);
            request.addEntry(new ElementAttribute((short) 1, displayName));
        }
        request.addEntry(new ElementAttribute((short) 2, invitee));
        enqueue(request);
    }

    /**
     * Starts the login chain with type 200. Saving and then reloading the pair makes credentials
     * hold what was stored, which matters because a type-201 reply later hashes credentials[1] for
     * the type-202 request. Besides the username the packet carries a numeric client version, a
     * client string, the device platform, a byte chosen by setting 13, the locale, the usable
     * screen size and setting 14.
     */
    public final void sendLogin(String username, String password) {
        saveCredentials(username, password);
        Packet request;
        loadCredentials();
        request = new Packet((short) 200);
        // Keys 1 and 2 are constants: the short 1 and the byte 2.
        request.addEntry(new ElementAttribute((short) 1, (short) 1));
        request.addEntry(new ElementAttribute((short) 2, (byte) 2));
        // Main.version must hold exactly one dot with whole numbers on both sides; the value is
        // major times 100 plus the part after the dot, so 5.2 gives 502 and 5.12 gives 512.
        // Without a dot substring throws, after the pair has already been saved and before
        // anything is queued.
        int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100
                + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
        request.addEntry(new ElementAttribute((short) 3, (short) version));
        request.addEntry(new ElementAttribute((short) 5, username));
        request.addEntry(new ElementAttribute((short) 7, "J2MEv" + Main.version + ".165"));
        // The platform property is read once and cached in MainCanvas.platform, and a device flag
        // is set when the string contains the checked substring; later logins reuse the cached
        // value without rereading.
        if (MainCanvas.platform == null) {
            try {
                MainCanvas.platform = System.getProperty("microedition.platform");
            } catch (Exception e) {
            }
            if (MainCanvas.platform != null && MainCanvas.platform.indexOf("Sony") != -1) {
                MainCanvas.sonyDevice = 1;
            }
        }
        // A platform that could not be read is sent as the literal Unknown so key 8 is always
        // present.
        request.addEntry(
                new ElementAttribute((short) 8, MainCanvas.platform != null ? MainCanvas.platform : "Unknown"));
        if (MainCanvas.getSettingInt(13) == 1) {
            request.addEntry(new ElementAttribute((short) 9, (byte) 99));
        } else {
            request.addEntry(new ElementAttribute((short) 9, (byte) 1));
        }
        request.addEntry(new ElementAttribute((short) 11, MainCanvas.locale));
        // Reports the usable area rather than the full canvas: a 240 by 320 canvas with a 16-pixel
        // font sends 234 at key 12 and 304 at key 13.
        request.addEntry(new ElementAttribute((short) 12, MainCanvas.canvasWidth - 6));
        request.addEntry(new ElementAttribute((short) 13, MainCanvas.canvasHeight - MainCanvas.fontHeight));
        // Setting 14 is the value a type-912 reply stores, so the server is told what it last
        // sent.
        request.addEntry(new ElementAttribute((short) 14, MainCanvas.getSettingInt(14)));
        enqueue(request);
    }

    /**
     * copy 0 selects type 805 without keys 4 and 5; otherwise type 800 also carries click and copy
     * as bytes, and its success reply shows a confirmation menu when click was 1. Both carry the
     * item at key 1 and the path at key 2.
     */
    public final void sendMediaRequest(String item, String path, int click, int copy) {
        Packet request;
        if (copy == 0) {
            request = new Packet((short) 805);
        } else {
            request = new Packet((short) 800);
            request.addEntry(new ElementAttribute((short) 4, (byte) click));
            request.addEntry(new ElementAttribute((short) 5, (byte) copy));
        }
        request.addEntry(new ElementAttribute((short) 1, item));
        request.addEntry(new ElementAttribute((short) 2, path));
        enqueue(request);
    }

    /**
     * Reuses the packet kept from the last type-906 reply and changes its type to 907 in place, so
     * the fields that reply carried are sent back; the 907 success handler reads keys 15, 18, 21
     * and 24 from this same packet.
     */
    public final void sendProfileSetup() {
        Packet request = ui.setupPacket;
        request.type = 907;
        enqueue(request);
    }

    /**
     * Only type 206 adds keys 2 and 3; any other type carries just the availability byte. Success
     * and error replies to 206 drive the setup steps in handleResponses.
     */
    public final void sendStatusUpdate(short type, int availability, int status, boolean invisible) {
        Packet request;
        request = new Packet(type);
        request.addEntry(new ElementAttribute((short) 1, (byte) availability));
        // The invisible flag is sent as byte 1 for true and 0 for false.
        if (type == 206) {
            request.addEntry(new ElementAttribute((short) 2, (byte) status));
            request.addEntry(new ElementAttribute((short) 3, invisible ? (byte) 1 : (byte) 0));
        }
        enqueue(request);
    }

    /**
     * Clears ui.listMenu first so the first type-701 reply builds a fresh room menu instead of
     * appending to an old one. A non-null message at key 3 turns the replies into search results
     * collected in ui.roomResults.
     */
    public final void sendRoomListRequest(String parentRoom, int priority, String message) {
        ui.listMenu = null;
        Packet request = new Packet((short) 700);
        // A null parent room, a priority of -1 and a null message each leave their key out of the
        // packet.
        if (parentRoom != null) {
            request.addEntry(new ElementAttribute((short) 1, parentRoom));
        }
        if (priority != -1) {
            request.addEntry(new ElementAttribute((short) 2, (byte) priority));
        }
        if (message != null) {
            request.addEntry(new ElementAttribute((short) 3, message));
        }
        enqueue(request);
    }

    /**
     * Builds type 413 with the booleans as bytes 1 or 0; its success reply removes the head of
     * ui.messageQueue, the pair a type-412 reply queued.
     */
    public final void sendContactAction(String name, boolean hide, boolean allow, int intent) {
        Packet request = new Packet((short) 413);
        request.addEntry(new ElementAttribute((short) 1, name));
        request.addEntry(new ElementAttribute((short) 2, hide
                ? (byte) 1 : (byte) 0));
        request.addEntry(new ElementAttribute((short) 3, intent));
        request.addEntry(new ElementAttribute((short) 4, allow
                ? (byte) 1 : (byte) 0));
        enqueue(request);
    }

    public final void sendPresence(int id) {
        Packet request = new Packet((short) 7);
        request.addEntry(new ElementAttribute((short) 1, id));
        enqueue(request);
    }

    /**
     * Builds a packet with no entries; a type-203 reply uses it to queue type 400.
     */
    public final void sendEmpty(short type) {
        Packet request = new Packet(type);
        enqueue(request);
    }

    /**
     * Sends type 202 with the String.hashCode of the prefix followed by the lower-cased first
     * argument. Its one caller passes credentials[1] and the key-1 string of a type-201 reply, so
     * prefix ab and credential XY hash the text abxy; a null prefix is hashed as the text null
     * because of String.valueOf.
     */
    private void sendHashedCredential(String username, String prefix) {
        Packet request = new Packet((short) 202);
        request.addEntry(new ElementAttribute((short) 1, (new StringBuffer(String.valueOf(prefix)).append(username.toLowerCase())).toString().hashCode()));
        enqueue(request);
    }

    /**
     * Message at key 1 and name at key 2; a success reply shows its key-1 text and moves to screen
     * state 10.
     */
    public final void sendChatMessage(String message, String name) {
        Packet request = new Packet((short) 900);
        request.addEntry(new ElementAttribute((short) 1, message));
        request.addEntry(new ElementAttribute((short) 2, name));
        enqueue(request);
    }

    /**
     * Builds type 500 whose kind byte at key 1 drives the reply handling: kind 2 sends
     * MainCanvas.ownUser as key 2, every other kind sends credentials[0]. The short kind is cast
     * to a byte, so only values from -128 to 127 survive unchanged.
     */
    public final void sendMessage(short type, String text, int imageId, String sender, byte[] data, short contactId) {
        Packet request;
        request = new Packet((short) 500);
        request.addEntry(new ElementAttribute((short) 1, (byte) type));
        request.addEntry(new ElementAttribute((short) 2, type == 2
                ? MainCanvas.ownUser : credentials[0]));
        // Key 3 is always 1 here, so the error branch that needs a key-3 value above 1 never
        // applies to packets from this method.
        request.addEntry(new ElementAttribute((short) 3, (byte) 1));
        request.addEntry(new ElementAttribute((short) 4, text));
        // An imageId of -1 leaves key 5 out; with key 5 present an error reply is attached to that
        // id in the message list.
        if (imageId != -1) {
            request.addEntry(new ElementAttribute((short) 5, imageId));
        }
        request.addEntry(new ElementAttribute((short) 6, contactId));
        // Key 8 holds the byte data when given, otherwise the sender string; never both.
        if (data == null) {
            request.addEntry(new ElementAttribute((short) 8, sender));
        } else {
            request.addEntry(new ElementAttribute((short) 8, data));
        }
        enqueue(request);
    }

    /**
     * Same layout as sendMessage except key 2 is always credentials[0], key 3 carries the priority
     * and key 5 is never sent. On an error reply a key-3 value above 1 selects the branch that
     * passes the message text as a separate argument.
     */
    public final void sendMessageVariant(short type, String text, String message, int priority, byte[] media, short id) {
        Packet request;
        request = new Packet((short) 500);
        request.addEntry(new ElementAttribute((short) 1, (byte) type));
        request.addEntry(new ElementAttribute((short) 2, credentials[0]));
        request.addEntry(new ElementAttribute((short) 3, (byte) priority));
        request.addEntry(new ElementAttribute((short) 4, text));
        request.addEntry(new ElementAttribute((short) 6, id));
        if (media == null) {
            request.addEntry(new ElementAttribute((short) 8, message));
        } else {
            request.addEntry(new ElementAttribute((short) 8, media));
        }
        enqueue(request);
    }

    public final void sendTypedInt(short type, int code) {
        Packet request = new Packet(type);
        request.addEntry(new ElementAttribute((short) 1, code));
        enqueue(request);
    }

    /**
     * Builds type 408 with the name at key 2; a matching type-401 reply stores the returned
     * element selected and ends the wait.
     */
    public final void sendRemoveContact(String name) {
        Packet request = new Packet((short) 408);
        request.addEntry(new ElementAttribute((short) 2, name));
        enqueue(request);
    }

    /**
     * Code at key 1 and name at key 2; a success reply removes the group named by key 2 from the
     * roster.
     */
    public final void sendRequestWithCode(String name, int code) {
        Packet request = new Packet((short) 410);
        request.addEntry(new ElementAttribute((short) 1, code));
        request.addEntry(new ElementAttribute((short) 2, name));
        enqueue(request);
    }

    /**
     * Builds type 600; a success reply sets screen state 10 and shows the screen with the status
     * bar's timeout.
     */
    public final void sendStatus(int code) {
        Packet request = new Packet((short) 600);
        request.addEntry(new ElementAttribute((short) 1, (byte) code));
        enqueue(request);
    }

    /**
     * Builds type 411; the success handler uses key 2 as the new attribute 54 value and key 1 as
     * the fallback id to select.
     */
    public final void sendSetMessageRecord(int pos, int msgid) {
        Packet request = new Packet((short) 411);
        request.addEntry(new ElementAttribute((short) 1, pos));
        request.addEntry(new ElementAttribute((short) 2, msgid));
        enqueue(request);
    }

    public final void sendCancel() {
        Packet request = new Packet((short) 415);
        request.addEntry(new ElementAttribute((short) 1, (byte) 2));
        enqueue(request);
    }

    /**
     * Builds type 405 with only the non-null fields, and the id only when it is not -1; a matching
     * success or type-402 reply returns to the main list.
     */
    public final void sendRoomCreate(String name, String topic, String identifier, String message, String mobile, String phone, String audio, int id, boolean listed) {
        Packet request = new Packet((short) 405);
        if (id != -1) {
            request.addEntry(new ElementAttribute((short) 2, id));
        }
        if (name != null) {
            request.addEntry(new ElementAttribute((short) 3, name));
        }

        // The listed flag at key 24 is sent only together with an identifier at key 12, as byte 1
        // or 0.
        if (identifier != null) {
            request.addEntry(new ElementAttribute((short) 12, identifier));
            request.addEntry(new ElementAttribute((short) 24, listed ? (byte) 1 : (byte) 0));
        }
        if (mobile != null) {
            request.addEntry(new ElementAttribute((short) 14, mobile));
        }
        if (message != null) {
            request.addEntry(new ElementAttribute((short) 16, message));
        }
        if (phone != null) {
            request.addEntry(new ElementAttribute((short) 18, phone));
        }
        if (audio != null) {
            request.addEntry(new ElementAttribute((short) 22, audio));
        }
        if (topic != null) {
            request.addEntry(new ElementAttribute((short) 8, topic));
        }
        enqueue(request);
    }

    /**
     * Builds type 407 that always carries the score at key 1 and the id at key 2, with the rest
     * only when non-null; a matching type-402 reply removes the selected roster element before
     * storing the new one.
     */
    public final void sendRoomJoin(String item, String description, String classification, String location, String phone, String mobile, String message, int score, int id) {
        Packet request = new Packet((short) 407);
        request.addEntry(new ElementAttribute((short) 1, score));
        if (item != null) {
            request.addEntry(new ElementAttribute((short) 3, item));
        }
        if (message != null) {
            request.addEntry(new ElementAttribute((short) 22, message));
        }
        if (description != null) {
            request.addEntry(new ElementAttribute((short) 8, description));
        }
        if (classification != null) {
            request.addEntry(new ElementAttribute((short) 12, classification));
        }
        if (location != null) {
            request.addEntry(new ElementAttribute((short) 14, location));
        }
        if (mobile != null) {
            request.addEntry(new ElementAttribute((short) 16, mobile));
        }
        if (phone != null) {
            request.addEntry(new ElementAttribute((short) 18, phone));
        }
        request.addEntry(new ElementAttribute((short) 2, id));
        enqueue(request);
    }

    /**
     * Marks the current request answered and wakes run from its timed wait without handling any
     * packet, so run does not inject a timeout packet for it.
     */
    public final synchronized void wakeUp() {
        responseReceived = true; // registers the fact that a response was
        // received from the servers
        notify(); // interrupt the thread - the thread is waiting and not
        // polling
    }

    /**
     * Runs each reply in the array through one switch on its type while holding this object's
     * lock, so it cannot overlap run's exchange section except while run is inside wait. Most
     * reply types act only when their version equals the current request's or is 0 or below, and
     * those then set responseReceived and notify. Types 5, 404, 412 and 500 are updates that never
     * end the wait.
     */
    public final synchronized void handleResponses(Packet[] responses) {
        // local copy of the current request; clearing it below does not touch the field
        Packet request = this.request;
        // A type-300 request ends the session before any reply is examined, whatever the replies
        // contain.
        if (request != null && request.getType() == 300) {
            midlet.handleSessionExpired();
            return;
        }
        if (responses != null) {
            for (int i = 0; i < responses.length; i++) {
                switch (responses[i].getType()) {
                    // Type 0 is the error reply, also built by run from an exception's message at
                    // key 2; the action depends on which request failed, and nothing happens when
                    // no request is current.
                    case 0:
                        if (request != null) {
                            ui.statusBar.hide();
                            switch (request.getType()) {
                                // A failed type-200 login closes the connection and restores the
                                // mode saved in setting 10, so the next attempt reconnects from
                                // scratch.
                                case 200:
                                    loggedIn = false;
                                    if (connection != null) {
                                        connection.close();
                                        connection = null;
                                        Main.connectionMode = MainCanvas.getSettingInt(10);
                                    }

                                    ui.showMessage(responses[i].getString((short) 2), MainCanvas.alertType, "Error", ui.statusBar.getTimeout(), MainCanvas.screenState, 21);
                                    loginInProgress = false;
                                    break;
                                case 206:
                                    ui.showMessage(responses[i].getString((short) 2), MainCanvas.alertType, "Error", ui.statusBar.getTimeout(), MainCanvas.screenState, 21);
                                    // During login stage 1 an error still moves the setup chain
                                    // forward: each pendingAction from 85 to 88 sets its own setup
                                    // flag, steps to the next value and calls ui.advance, so 85
                                    // leads to 86 and 88 to 89.
                                    if (ui.loginStage == 1) {
                                        if (ui.pendingAction == 85) {
                                            MainCanvas.msnSetup = true;
                                            ui.pendingAction = 86;
                                            ui.advance();
                                        } else if (ui.pendingAction == 86) {
                                            MainCanvas.yahooSetup = true;
                                            ui.pendingAction = 87;
                                            ui.advance();
                                        } else if (ui.pendingAction == 87) {
                                            MainCanvas.gtalkSetup = true;
                                            ui.pendingAction = 88;
                                            ui.advance();
                                        } else if (ui.pendingAction == 88) {
                                            MainCanvas.aimSetup = true;
                                            ui.pendingAction = 89;
                                            ui.advance();
                                        }
                                    }
                                    break;
                                case 300:
                                    // Reached for a type-300 request only if the check at the top
                                    // had not already returned, which it always does for that
                                    // type.
                                    midlet.handleSessionExpired();
                                    break;
                                case 500:
                                    // Error for a type-500 request: the kind byte at key 1 decides
                                    // whether it is reported into the message list (1, 4, 5, 6, 8)
                                    // or as an alert (2, 9); any other kind is ignored.
                                    switch ((short) request.getByte((short) 1).byteValue()) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 8:
                                            // With an image id at key 5 the error is attached to
                                            // that id; without one, a key-3 value above 1 passes
                                            // the original text as a separate argument instead of
                                            // as the label text.
                                            if (request.getInt((short) 5) != null) {
                                                messageHandler.receiveMessage(2,
                                                        request.getInt((short) 5).intValue(), responses[i].getString((short) 2),
                                                        request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(),
                                                        "Error", 1, null, null, (short) 1, -1, -1);
                                            } else {
                                                if (request.getByte((short) 3) != null && request.getByte((short) 3).byteValue() > 1) {
                                                    messageHandler.receiveMessage(2,
                                                            -1, responses[i].getString((short) 2),
                                                            request.getByte((short) 1).byteValue(), null,
                                                            "Error", request.getByte((short) 3).byteValue(), request.getString((short) 4), null, (short) 1, -1, -1);
                                                } else {
                                                    messageHandler.receiveMessage(2,
                                                            -1, responses[i].getString((short) 2),
                                                            request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(),
                                                            "Error", 1, null, null, (short) 1, -1, -1);
                                                }
                                            }
                                            break;
                                        case 2:
                                        case 9:
                                            ui.showMessage(responses[i].getString((short) 2), MainCanvas.alertType, "Error", ui.statusBar.getTimeout(), MainCanvas.screenState, 21);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 913:
                                    // A failed type-913 request caches a placeholder entry marked
                                    // not found for the requested name, then reloads the canvas
                                    // while still holding the cache lock.
                                    synchronized (EmoticonPicker.cache) {
                                        EmoticonPicker.addEntry(request.getString((short) 1), MainCanvas.getSettingText(41), null, "not found");
                                        ui.reload();
                                    }
                                    break;
                                default:
                                    // Any other failed request type gets a plain error alert with
                                    // the reply's key-2 text.
                                    ui.showMessage(responses[i].getString((short) 2), MainCanvas.alertType, "Error", ui.statusBar.getTimeout(), MainCanvas.screenState, 21);
                                    break;
                            }
                            // Every error reply to a current request ends run's wait, even for
                            // request types the inner switch does not name.
                            responseReceived = true;
                            notify();
                        }
                        break;
                    // Type 1 is the success reply. Requests 998 and 999 are handled before the
                    // version check, so their replies count whatever version they carry.
                    case 1:
                        if (request != null && request.getType() == 998) {
                            MainCanvas.sessionFlag = 1;
                            responseReceived = true;
                            notify();
                        } else if (request != null && request.getType() == 999) {
                            // Key-2 bytes go with the request's key-2 id and the reply's key-1
                            // int, so a reply with bytes must also carry key 1; without bytes the
                            // image is shown as null with -1.
                            if (responses[i].getBytes((short) 2) != null) {
                                ui.showImage(responses[i].getBytes((short) 2), request.getInt((short) 2).intValue(), responses[i].getInt((short) 1).intValue());
                            } else {
                                ui.showImage((byte[]) null, request.getInt((short) 2).intValue(), -1);
                            }
                            responseReceived = true;
                            notify();
                        } else {
                            // The version rule used throughout: a reply counts when its version
                            // equals the request's or is 0 or below. With any other version
                            // nothing happens here and run keeps waiting.
                            if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                                ui.statusBar.hide();
                                switch (request.getType()) {
                                    case 103:
                                        // Keys 1 and 2 of a type-103 request are the username and
                                        // password that sendRegisterUser put there, so a
                                        // successful registration becomes the stored pair.
                                        saveCredentials(request.getString((short) 1), request.getString((short) 2));
                                        loadCredentials();
                                        ui.showMessage(responses[i].getString((short) 1), 12, "Success", 0, 15, 20);
                                        break;
                                    case 204:
                                        MainCanvas.registered = true;
                                        ui.showMessage(responses[i].getString((short) 1), 18, "Success", 0, 10, 20);
                                        break;
                                    case 205:
                                    {
                                        ui.showScreen(0);
                                        MainCanvas.screenState = 41;
                                        // The own user name comes from the request's key 1, not
                                        // from the reply.
                                        MainCanvas.ownUser = request.getString((short) 1);
                                        break;
                                    }
                                    case 206:
                                        // In login stage 1 the setup chain advances exactly as in
                                        // the error branch and the main screen is left alone;
                                        // outside it only the flag is set and the main screen
                                        // returns in state 10.
                                        if (ui.loginStage == 1) {
                                            if (ui.pendingAction == 85) {
                                                MainCanvas.msnSetup = true;
                                                ui.pendingAction = 86;
                                                ui.advance();
                                            } else if (ui.pendingAction == 86) {
                                                MainCanvas.yahooSetup = true;
                                                ui.pendingAction = 87;
                                                ui.advance();
                                            } else if (ui.pendingAction == 87) {
                                                MainCanvas.gtalkSetup = true;
                                                ui.pendingAction = 88;
                                                ui.advance();
                                            } else if (ui.pendingAction == 88) {
                                                MainCanvas.aimSetup = true;
                                                ui.pendingAction = 89;
                                                ui.advance();
                                            }
                                            break;
                                        }
                                        MainCanvas.screenState = 10;
                                        ui.showScreen(0);
                                        if (ui.pendingAction == 85) {
                                            MainCanvas.msnSetup = true;
                                        } else if (ui.pendingAction == 86) {
                                            MainCanvas.yahooSetup = true;
                                        } else if (ui.pendingAction == 87) {
                                            MainCanvas.gtalkSetup = true;
                                        } else if (ui.pendingAction == 88) {
                                            MainCanvas.aimSetup = true;
                                        }
                                        break;
                                    case 302:
                                        MainCanvas.screenState = 10;
                                        ui.showScreen(24);
                                        ui.updateView();
                                        break;
                                    case 405:
                                        ui.showScreen(0);
                                        MainCanvas.screenState = 10;
                                        break;
                                    case 406:
                                    case 409:
                                    case 410:
                                    case 413:
                                    case 414:
                                    {
                                        // Each request type removes a different item: 406 the
                                        // selected roster element, 409 the alternate one, 410 the
                                        // group named at key 2, and 413 or 414 the oldest pair in
                                        // ui.messageQueue.
                                        if (request.getType() == 406) {
                                            listStore.remove(ui.selectedElement);
                                        } else if (request.getType() == 409) {
                                            listStore.remove(ui.alternateElement);
                                        } else if (request.getType() == 410) {
                                            listStore.removeGroup(request.getString((short) 2));
                                        } else if (request.getType() == 413 || request.getType() == 414) {
                                            synchronized (ui.messageQueue) {
                                                ui.messageQueue.removeElementAt(0);
                                            }
                                        }
                                        MainCanvas.screenState = 10;
                                        ui.showScreen(0);
                                        break;
                                    }
                                    case 411:
                                    {
                                        // The selected element is re-stored with attribute 54 set
                                        // to the request's key-2 id; if removing it fails, the
                                        // roster instead selects the element whose id was sent at
                                        // key 1.
                                        currentMessage = ui.selectedElement;
                                        boolean ret;
                                        if (ret = listStore.remove(ui.selectedElement)) {
                                            currentMessage.setAttribute(54, "" + request.getInt((short) 2).intValue());
                                            listStore.store(currentMessage, true, false);
                                        } else {
                                            listStore.select(listStore.indexOf(request.getInt((short) 1).intValue()));
                                        }
                                        ui.showScreen(0);
                                        break;
                                    }
                                    case 417:
                                    case 703:
                                    case 705:
                                    case 706:
                                    case 709:
                                    case 710:
                                    case 752:
                                        ui.showScreen(0);
                                        // Only 703 and 705 open a room, named by the request's key
                                        // 1; screen state 10 or 6 is kept and any other state
                                        // becomes 10 first. The other listed types only return to
                                        // screen 0.
                                        if (request.getType() == 703 || request.getType() == 705) {
                                            if (MainCanvas.screenState == 10 || MainCanvas.screenState == 6) {
                                            } else {
                                                MainCanvas.screenState = 10;
                                            }
                                            MainCanvas.openRoom(request.getString((short) 1));
                                        }
                                        break;
                                    case 500:
                                        // The kind byte sent at key 1 selects the confirmation: 2
                                        // and 9 show alerts, a key-6 value of 2 or 5 posts a
                                        // notice into the message list, and anything else ends the
                                        // wait and returns at once.
                                        if ((short) request.getByte((short) 1).byteValue() == 2) {
                                            ui.showMessage("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas.screenState, 20);
                                        } else if ((short) request.getByte((short) 1).byteValue() == 9) {
                                            ui.showMessage(responses[i].getString((short) 1), 43, "Send Mail", 0, MainCanvas.screenState, 20);
                                        } else if (request.getShort((short) 6) != null && (request.getShort((short) 6).shortValue() == 2 || request.getShort((short) 6).shortValue() == 5)) {
                                            // Reads the request's key 3 without a null check; both
                                            // message builders always set it.
                                            messageHandler.receiveMessage(2, request.getInt((short) 5) != null ? request.getInt((short) 5).intValue() : -1, "Photo Sent!",
                                                    request.getByte((short) 1).byteValue(), request.getString((short) 4) != null ? request.getString((short) 4).toString() : null,
                                                    "Info", request.getByte((short) 3).byteValue(), request.getString((short) 4), null, (short) 1, -1, -1);
                                        } else {
                                            // Returning here skips any remaining replies in the
                                            // array and the final repaint.
                                            responseReceived = true;
                                            notify();
                                            return;
                                        }
                                        break;
                                    case 504:
                                        // The reply's own key-1 text wins; MainCanvas.notice,
                                        // which a type-910 reply with key-1 byte 1 fills, is the
                                        // fallback.
                                        if (responses[i].getString((short) 1) != null) {
                                            ui.showMessage(responses[i].getString((short) 1), null, 48);
                                        } else {
                                            ui.showMessage(MainCanvas.notice, null, 48);
                                        }
                                        break;
                                    case 600:
                                        MainCanvas.screenState = 10;
                                        ui.showScreen(ui.statusBar.getTimeout());
                                        break;
                                    case 704:
                                    case 753:
                                        ui.showScreen(0);
                                        messageHandler.removeSelected();
                                        break;
                                    case 800:
                                        // Click byte 1 from sendMediaRequest turns the reply into
                                        // a confirmation menu that remembers the request's item
                                        // and path; any other click value shows a plain success
                                        // message.
                                        if (request.getByte((short) 4).byteValue() == 1) {
                                            MainCanvas.confirmTitle = request.getString((short) 1);
                                            MainCanvas.confirmBody = request.getString((short) 2);
                                            MainCanvas.alertType = 29;
                                            ui.confirmMenu = new ScrollMenu(ui, 22, "Confirm", 0);
                                            ui.confirmMenu.wrapText(responses[i].getString((short) 1));
                                            ui.showScreen(22);
                                        } else {
                                            ui.showMessage(responses[i].getString((short) 1), 16, "Success", 0, 10, 20);
                                        }
                                        break;
                                    case 805:
                                        ui.showMessage(responses[i].getString((short) 1), 43, "Info", 0, MainCanvas.screenState, 20);
                                        break;
                                    case 900:
                                        ui.showMessage(responses[i].getString((short) 1), 16, "Success", 0, 10, 20);
                                        break;
                                    case 904:
                                        ui.showScreen(0);
                                        MainCanvas.screenState = 15;
                                        break;
                                    case 907:
                                        // At login stage 3 a success turns off the service
                                        // selected by pendingAction, moves to stage 4 and redraws.
                                        // Otherwise the keys still present in the resent setup
                                        // packet turn services on, using the same key per service
                                        // as the type-906 handler: 15, 18, 24 and 21.
                                        if (ui.loginStage == 3) {
                                            if (ui.pendingAction == 85) {
                                                MainCanvas.msnEnabled = false;
                                            }
                                            if (ui.pendingAction == 86) {
                                                MainCanvas.yahooEnabled = false;
                                            }
                                            if (ui.pendingAction == 87) {
                                                MainCanvas.gtalkEnabled = false;
                                            }
                                            if (ui.pendingAction == 88) {
                                                MainCanvas.aimEnabled = false;
                                            }
                                            ui.loginStage = 4;
                                            ui.updateView();
                                            break;
                                        }
                                        if (request.getString((short) 15) != null) {
                                            MainCanvas.msnEnabled = true;
                                        }
                                        if (request.getString((short) 18) != null) {
                                            MainCanvas.yahooEnabled = true;
                                        }
                                        if (request.getString((short) 24) != null) {
                                            MainCanvas.gtalkEnabled = true;
                                        }
                                        if (request.getString((short) 21) != null) {
                                            MainCanvas.aimEnabled = true;
                                        }
                                        // Stage 0 switches to view 3 and leaves the stage as it
                                        // is; any other stage jumps to stage 4 in screen state 10.
                                        if (ui.loginStage == 0) {
                                            ui.switchTo(3);
                                            break;
                                        }
                                        ui.loginStage = 4;
                                        MainCanvas.screenState = 10;
                                        ui.updateView();
                                        break;
                                    case 910:
                                        // The request's key-1 byte chooses the target field;
                                        // values outside 1 and 3 to 6 only show the text.
                                        switch (this.request.getEntry((short) 1).getValue()) {
                                            case 1:
                                                MainCanvas.notice = responses[i].getString((short) 1);
                                                break;
                                            case 3:
                                                MainCanvas.nick = responses[i].getString((short) 1);
                                                break;
                                            case 4:
                                                MainCanvas.status = responses[i].getString((short) 1);
                                                break;
                                            case 5:
                                                MainCanvas.away = responses[i].getString((short) 1);
                                                break;
                                            case 6:
                                                MainCanvas.greeting = responses[i].getString((short) 1);
                                                break;
                                            default:
                                                break;
                                        }
                                        ui.showMessage(responses[i].getString((short) 1), null, (this.request.getEntry((short) 1).getValue().byteValue() == 2)
                                                ? 44 : 48);
                                        break;
                                    default:
                                        break;
                                }
                                responseReceived = true;
                                notify();
                            }
                        }
                        break;
                    // Type 3 matters on screen states 42 and 13 only: it saves the mode, host and
                    // port as settings 10, 1 and 2, which connect reads later, then closes the
                    // connection and moves to state 15 or 43 depending on MainCanvas.stayOnline.
                    case 3:
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            if (MainCanvas.screenState == 42 || MainCanvas.screenState == 13) {
                                ui.statusBar.hide();
                                ui.showScreen(0);
                                MainCanvas.setSetting(10, Main.connectionMode);
                                MainCanvas.setSetting(1, Connection.host);
                                MainCanvas.setSetting(2, Connection.port);
                                if (MainCanvas.stayOnline) {
                                    MainCanvas.screenState = 15;
                                } else {
                                    MainCanvas.screenState = 43;
                                }
                                connection.close();
                                connection = null;
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;
                    // An update outside the request cycle: records the key-2 sender and the key-3
                    // byte and leaves the wait running.
                    case 5:
                        MainCanvas.lastSender = responses[i].getString((short) 2);
                        MainCanvas.lastValue = responses[i].getByte((short) 3);
                        break;
                    case 6:
                        // The request's key-1 int chooses which form the reply's key-1 text
                        // builds: 1 room search, 2 room create, 4 or 34 call, 5 registration help;
                        // other values keep the old form but still show screen 0 and end the wait.
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            ui.statusBar.hide();
                            if (request.getInt((short) 1).intValue() == 1) {
                                ui.searchForm = new FormScreen("Search Room", 35, responses[i].getString((short) 1));
                                MainCanvas.screenState = 35;
                            } else if (request.getInt((short) 1).intValue() == 2) {
                                ui.searchForm = new FormScreen("Create Room", 12, responses[i].getString((short) 1));
                                MainCanvas.screenState = 12;
                            } else if (request.getInt((short) 1).intValue() == 4 || request.getInt((short) 1).intValue() == 34) {
                                ui.searchForm = new FormScreen("Make Call", 18, responses[i].getString((short) 1));
                                MainCanvas.screenState = 18;
                            } else if (request.getInt((short) 1).intValue() == 5) {
                                ui.searchForm = new FormScreen("Registration Help?", 36, responses[i].getString((short) 1));
                                MainCanvas.screenState = 36;
                            }
                            ui.showScreen(0);
                            responseReceived = true;
                            notify();
                        }
                        break;
                    // Keeps the whole reply as the shared FormScreen.assets before building the
                    // registration form; type-104 replies later add entries to this same packet.
                    case 102:
                        MainCanvas.screenState = 30;
                        FormScreen.assets = responses[i];

                        ui.setupForm = new FormScreen("Registration", 30, null);
                        ui.showScreen(0);
                        responseReceived = true;
                        notify();
                        break;
                    // Assumes FormScreen.assets was set, as a type-102 reply does. Adds keys 2 and
                    // 3, rebuilds the form and refills the username, password and mobile fields
                    // from the current request's keys 1 to 3, or empty strings when none is
                    // current.
                    case 104:
                        ui.statusBar.hide();
                        FormScreen.assets.addEntry(new ElementAttribute((short) 2, responses[i].getString((short) 2)));
                        FormScreen.assets.addEntry(new ElementAttribute((short) 3, responses[i].getBytes((short) 3)));
                        ui.setupForm = new FormScreen("Registration", 30, null);
                        ui.setupForm.setFieldValue("Username", this.request == null ? "" : this.request.getString((short) 1));
                        ui.setupForm.setFieldValue("Password", this.request == null ? "" : this.request.getString((short) 2));
                        ui.setupForm.setFieldValue("Mobile Number", this.request == null ? "" : this.request.getString((short) 3));
                        ui.showMessage(responses[i].getString((short) 1), MainCanvas.alertType, "Error", 0, 30, 21);
                        responseReceived = true;
                        notify();
                        break;
                    // Second login step: stores the key-2 token in Connection and queues type 202
                    // with the hash of the key-1 string and credentials[1]; the 202 goes out on a
                    // later pass of run.
                    case 201:
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            Connection.token = responses[i].getString((short) 2);
                            ui.statusBar.showText("Logging in...");
                            sendHashedCredential(credentials[1], responses[i].getString((short) 1));
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 203:
                        // Third login step: copies the account state into MainCanvas and clears
                        // the roster and the eight entry lists from any earlier session before
                        // queueing type 400.
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            loginInProgress = true;

                            MainCanvas.ownUser = responses[i].getString((short) 1);
                            MainCanvas.registered = responses[i].getByte((short) 2).byteValue() != 0;
                            // Each service byte encodes two flags: 0 neither, 1 enabled only, 2
                            // enabled and still in setup. Keys 2, 6, 7, 8 and 17 must be present,
                            // or byteValue throws and run reports it through handleDisconnect.
                            MainCanvas.msnEnabled = responses[i].getByte((short) 6).byteValue() != 0;
                            MainCanvas.msnSetup = responses[i].getByte((short) 6).byteValue() == 2;
                            MainCanvas.gtalkEnabled = responses[i].getByte((short) 17).byteValue() != 0;
                            MainCanvas.gtalkSetup = responses[i].getByte((short) 17).byteValue() == 2;
                            MainCanvas.yahooEnabled = responses[i].getByte((short) 8).byteValue() != 0;
                            MainCanvas.yahooSetup = responses[i].getByte((short) 8).byteValue() == 2;
                            MainCanvas.aimEnabled = responses[i].getByte((short) 7).byteValue() != 0;
                            MainCanvas.aimSetup = responses[i].getByte((short) 7).byteValue() == 2;
                            MainCanvas.amountLabel = responses[i].getString((short) 11);
                            responses[i].getString((short) 12);
                            // The avatar id at key 14 is taken only when a key-13 value is
                            // present.
                            if ((MainCanvas.avatarUrl = responses[i].getString((short) 13)) != null) {
                                MainCanvas.avatarId = responses[i].getInt((short) 14);
                            }
                            // Key 18 is optional; when absent serverFlag keeps its previous value.
                            if (responses[i].getByte((short) 18) != null) {
                                MainCanvas.serverFlag = responses[i].getByte((short) 18).byteValue() == 1;
                            }

                            // Cleared here so type-911 replies later in the session refill these
                            // lists from empty rather than appending to the last session's items.
                            Roster.clearAll();

                            MainCanvas.entries9.removeAllElements();
                            MainCanvas.entries6.removeAllElements();
                            MainCanvas.entries10.removeAllElements();
                            MainCanvas.entries11.removeAllElements();
                            MainCanvas.entries12.removeAllElements();
                            MainCanvas.entries13.removeAllElements();
                            MainCanvas.entries14.removeAllElements();
                            MainCanvas.entries8.removeAllElements();
                            new StringBuffer("Amount (").append(MainCanvas.amountLabel).append(")").toString();

                            // Key 4 decides where the key-3 number goes: 1 primary, anything else
                            // secondary; key 4 is read only when key 3 exists.
                            if (responses[i].getString((short) 3) != null) {
                                if ((MainCanvas.numberType = responses[i].getByte((short) 4).byteValue()) == 1) {
                                    MainCanvas.primaryNumber = responses[i].getString((short) 3);
                                } else {
                                    MainCanvas.secondaryNumber = responses[i].getString((short) 3);
                                }
                            }
                            // A changed key-16 value is saved as setting 12 and the picker layout
                            // is rebuilt; an unchanged or missing value leaves the picker alone.
                            if (responses[i].getInt((short) 16) != null && MainCanvas.chatRoomId != responses[i].getInt((short) 16).intValue()) {
                                MainCanvas.chatRoomId = responses[i].getInt((short) 16);
                                MainCanvas.setSetting(12, MainCanvas.chatRoomId);
                                EmoticonPicker.recalculateLayout();
                                EmoticonPicker.cleanupSettings();
                            }
                            ui.statusBar.showText("Visit www.modsite.example");
                            // Queued rather than sent directly; run picks it up on a later pass
                            // and gives it a 90-second reply window instead of the usual 60.
                            sendEmpty((short) 400);
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 207:
                        // Key-2 byte 1 only marks the service coded at key 1 as in setup (2, 4, 6
                        // and 3 map to the four setup flags) and shows nothing. Any other key-2
                        // value builds a dialog for the first service whose setup flag is set and
                        // whose code matches, enables it in the roster and clears the flag.
                        if (responses[i].getByte((short) 2).byteValue() == 1) {
                            if (responses[i].getByte((short) 1).byteValue() == 2) {
                                MainCanvas.msnSetup = true;
                            } else if (responses[i].getByte((short) 1).byteValue() == 4) {
                                MainCanvas.yahooSetup = true;
                            } else if (responses[i].getByte((short) 1).byteValue() == 6) {
                                MainCanvas.gtalkSetup = true;
                            } else if (responses[i].getByte((short) 1).byteValue() == 3) {
                                MainCanvas.aimSetup = true;
                            }
                            break;
                        } else {
                            if (MainCanvas.msnSetup && responses[i].getByte((short) 1).byteValue() == 2) {
                                ui.dialogMenu = new ScrollMenu(ui, 21, "MSN", 0);
                                listStore.enableService(1);
                                MainCanvas.msnSetup = false;
                            } else if (MainCanvas.yahooSetup && responses[i].getByte((short) 1).byteValue() == 4) {
                                ui.dialogMenu = new ScrollMenu(ui, 21, "Yahoo!", 0);
                                listStore.enableService(2);
                                MainCanvas.yahooSetup = false;
                            } else if (MainCanvas.gtalkSetup && responses[i].getByte((short) 1).byteValue() == 6) {
                                ui.dialogMenu = new ScrollMenu(ui, 21, "Google Talk", 0);
                                listStore.enableService(4);
                                MainCanvas.gtalkSetup = false;
                            } else if (MainCanvas.aimSetup && responses[i].getByte((short) 1).byteValue() == 3) {
                                ui.dialogMenu = new ScrollMenu(ui, 21, "AIM", 0);
                                listStore.enableService(3);
                                MainCanvas.aimSetup = false;
                            }
                        }
                        // Reached only when key 2 is not 1; the key-3 text goes into ui.dialogMenu
                        // as it stands after the checks above.
                        ui.dialogMenu.setText(responses[i].getString((short) 3));
                        ui.showScreen(21);
                        break;
                    case 301:
                        // Also the type run injects after an unanswered wait. Outside a login it
                        // only ends the wait; during one it closes the connection, restores the
                        // saved mode and shows the key-1 text.
                        if (loginInProgress) {
                            loggedIn = false;
                            ui.statusBar.hide();
                            if (connection != null) {
                                connection.close();
                                connection = null;
                                Main.connectionMode = MainCanvas.getSettingInt(10);
                            }
                            loginInProgress = false;
                            ui.showMessage(responses[i].getString((short) 1), MainCanvas.alertType, "Error", -1, MainCanvas.screenState, 21);
                            // Puts the canvas itself back as the current displayable before
                            // refreshing it.
                            ui.display.setCurrent(ui);
                            ui.refresh();
                        }
                        responseReceived = true;
                        notify();
                        break;
                    case 401:
                    {
                        // Built from the key-2 name and key-1 id before the version check, since
                        // every path below stores it.
                        Element newItem = new Element(responses[i].getString((short) 2), responses[i].getInt((short) 1).intValue(), false, 0);
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            // After a type-408 request the new element is stored selected and ends
                            // the wait. A matching reply to any other request adds the element
                            // only when no entry has that name and does not end the wait; an
                            // unmatched reply stores it selected.
                            if (request != null && request.getType() == 408) {
                                MainCanvas.screenState = 10;
                                ui.showScreen(0);
                                ui.statusBar.hide();
                                listStore.store(newItem, true, false);
                                responseReceived = true;
                                notify();
                                break;
                            }
                            if (listStore.indexOfName(newItem.name) == -1) {
                                listStore.store(newItem, false, false);
                            }
                            break;
                        }
                        listStore.store(newItem, true, false);
                        break;
                    }
                    case 402:
                    {
                        // Every type-402 reply rebuilds the shared pendingMessage; optional keys
                        // that are missing simply leave their attributes unset.
                        pendingMessage = new Element(null, 99, -1, 0);
                        pendingMessage.setAttribute(53, "" + responses[i].getInt((short) 1));

                        if (responses[i].getInt((short) 2) != null) {
                            pendingMessage.setAttribute(54, "" + responses[i].getInt((short) 2));
                        }

                        if (responses[i].getString((short) 3) != null) {
                            pendingMessage.setAttribute(4, responses[i].getString((short) 3));
                        }

                        if (responses[i].getString((short) 8) != null) {
                            pendingMessage.setAttribute(1, responses[i].getString((short) 8));
                        }

                        // Attribute 69 is filled once, from the first present key among 12, 14,
                        // 18, 22 and 16 in that order, using the element's align, style, width,
                        // layout or height value respectively. Missing companion bytes default to
                        // 99, except key 13, which has no default and must come with key 12.
                        boolean decorated = false;

                        if (responses[i].getString((short) 12) != null) {
                            pendingMessage.setAttribute(57, responses[i].getString((short) 12));
                            pendingMessage.setAttribute(58, "" + responses[i].getByte((short) 13).byteValue());
                            pendingMessage.setAttribute(69, "" + pendingMessage.align);
                            decorated = true;
                        }

                        if (responses[i].getString((short) 14) != null) {
                            pendingMessage.setAttribute(59, responses[i].getString((short) 14));
                            pendingMessage.setAttribute(60, "" + (responses[i].getByte((short) 15) != null ? (int) responses[i].getByte((short) 15).byteValue() : 99));
                            if (!decorated) {
                                pendingMessage.setAttribute(69, "" + pendingMessage.style);
                                decorated = true;
                            }
                        }
                        if (responses[i].getString((short) 18) != null) {
                            pendingMessage.setAttribute(75, responses[i].getString((short) 18));
                            pendingMessage.setAttribute(76, "" + (responses[i].getByte((short) 19) != null ? (int) responses[i].getByte((short) 19).byteValue() : 99));
                            if (!decorated) {
                                pendingMessage.setAttribute(69, "" + pendingMessage.width);
                                decorated = true;
                            }
                        }
                        if (responses[i].getString((short) 22) != null) {
                            pendingMessage.setAttribute(79, responses[i].getString((short) 22));
                            pendingMessage.setAttribute(80, "" + (responses[i].getByte((short) 23) != null ? (int) responses[i].getByte((short) 23).byteValue() : 99));
                            if (!decorated) {
                                pendingMessage.setAttribute(69, "" + pendingMessage.layout);
                                decorated = true;
                            }
                        }
                        if (responses[i].getString((short) 16) != null) {
                            pendingMessage.setAttribute(77, responses[i].getString((short) 16));
                            pendingMessage.setAttribute(78, "" + (responses[i].getByte((short) 17) != null ? (int) responses[i].getByte((short) 17).byteValue() : 99));
                            if (!decorated) {
                                pendingMessage.setAttribute(69, "" + pendingMessage.height);
                            }
                        }
                        // A matching reply to 405, 407 or 413 stores the element selected and ends
                        // the wait. Any other reply replaces the roster entry with the key-1 id
                        // and is stored unselected without ending the wait.
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)
                                && (request.getType() == 405 || request.getType() == 407 || request.getType() == 413)) {
                            ui.statusBar.hide();
                            ui.showScreen(0);
                            if (request.getType() == 407) {
                                listStore.remove(ui.selectedElement);
                            }
                            if (request.getType() == 413) {
                                synchronized (ui.messageQueue) {
                                    ui.messageQueue.removeElementAt(0);
                                }
                            }
                            listStore.store(pendingMessage, true, false);

                            // With no message-list selection the state returns to 10; with one,
                            // state 6 is used and the selected item is updated when its hint
                            // equals the new element's hint.
                            if (messageHandler.getSelectedIndex() == -1) {
                                MainCanvas.screenState = 10;
                            } else {
                                MainCanvas.screenState = 6;
                                if (messageHandler.getItem(messageHandler.getSelectedIndex()).getHint() != null && messageHandler.getItem(messageHandler.getSelectedIndex()).getHint().equals(pendingMessage.hint)) {
                                    messageHandler.getItem(messageHandler.getSelectedIndex()).update(pendingMessage);
                                }
                            }

                            // Later replies in the same array then see no current request, so
                            // their version-gated branches are skipped.
                            request = null;

                            responseReceived = true;
                            notify();
                            break;
                        }
                        int pos;
                        // Removing the entry with the same id first keeps one roster element per
                        // id.
                        if ((pos = listStore.indexOf(responses[i].getInt((short) 1).intValue())) != -1) {
                            listStore.remove(Roster.getElementAt(pos));
                        }
                        listStore.store(pendingMessage, false, false);
                        break;
                    }
                    case 403:
                        // Final login step: resets both selections, saves the current mode as
                        // setting 10 if none was saved, and sets loggedIn so run starts sending
                        // idle packets.
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            ui.statusBar.hide();
                            ui.showScreen(0);
                            listStore.select(0);
                            messageHandler.setSelectedIndex(-1);
                            ui.switchTo(0);

                            if (MainCanvas.getSettingInt(10) == -1) {
                                MainCanvas.setSetting(10, Main.connectionMode);
                            }
                            loggedIn = true;
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 404:
                        // Optional bytes are passed as -1 when absent; note the argument order is
                        // keys 2, 3, 5, 4 and 7.
                        listStore.updateStatus(responses[i].getInt((short) 1).intValue(),
                                responses[i].getByte((short) 2) != null ? (int) responses[i].getByte((short) 2).byteValue() : -1,
                                responses[i].getByte((short) 3) != null ? (int) responses[i].getByte((short) 3).byteValue() : -1,
                                responses[i].getByte((short) 5) != null ? (int) responses[i].getByte((short) 5).byteValue() : -1,
                                responses[i].getByte((short) 4) != null ? (int) responses[i].getByte((short) 4).byteValue() : -1,
                                responses[i].getByte((short) 7) != null ? (int) responses[i].getByte((short) 7).byteValue() : -1);
                        break;
                    // Each pair of key-1 and key-2 strings waits in ui.messageQueue until a
                    // type-413 or 414 success removes the oldest pair.
                    case 412:
                        synchronized (ui.messageQueue) {
                            String[] request1 = new String[]{responses[i].getString((short) 1),
                                    responses[i].getString((short) 2)};
                            ui.messageQueue.addElement(request1);
                        }
                        break;
                    case 416:
                    {
                        ui.statusBar.hide();
                        ui.listMenu = new ScrollMenu(ui, 34, "Blocked Users", 29);
                        int end;
                        // the blocked users arrive as one ";"-terminated list
                        for (int start = 0; responses[i].getString((short) 2) != null && start < responses[i].getString((short) 2).length(); start = end + 1) {
                            end = responses[i].getString((short) 2).indexOf(";", start);
                            ui.listMenu.addItem(-1, responses[i].getString((short) 2).substring(start, end), (byte) 1, null, -1);
                        }
                        // A missing or empty list gives no items, so an alert is shown instead of
                        // the menu.
                        if (ui.listMenu.getItemCount() == 0) {
                            ui.showMessage("Your block list is empty.", MainCanvas.alertType, "Error", 3, MainCanvas.screenState, 21);
                        } else {
                            ui.showScreen(34);
                        }
                        responseReceived = true;
                        notify();
                        break;
                    }
                    case 500:
                        // Key 3 selects the incoming form: values other than 2 and 3 pass the id
                        // at key 5 and the key-2 string twice; 2 and 3 pass the key-4 text
                        // instead, and a key-9 byte raises the mode from 1 to 4. Both forms
                        // require key 6.
                        if (responses[i].getByte((short) 3).byteValue() != 3 && responses[i].getByte((short) 3).byteValue() != 2) {
                            messageHandler.receiveMessage(1, responses[i].getInt((short) 5) != null ? responses[i].getInt((short) 5).intValue() : -1,
                                    responses[i].getString((short) 8), responses[i].getByte((short) 1).byteValue(), responses[i].getString((short) 2),
                                    responses[i].getString((short) 2), responses[i].getByte((short) 3).byteValue(), null, responses[i].getString((short) 11),
                                    responses[i].getShort((short) 6).shortValue(),
                                    responses[i].getInt((short) 12) != null ? responses[i].getInt((short) 12).intValue() : -1,
                                    responses[i].getInt((short) 13) != null ? responses[i].getInt((short) 13).intValue() : -1);
                            break;
                        }
                        messageHandler.receiveMessage(responses[i].getByte((short) 9) != null ? 4 : 1, -1, responses[i].getString((short) 8),
                                responses[i].getByte((short) 1).byteValue(), null, responses[i].getString((short) 2),
                                responses[i].getByte((short) 3).byteValue(), responses[i].getString((short) 4), responses[i].getString((short) 11),
                                responses[i].getShort((short) 6).shortValue(),
                                responses[i].getInt((short) 12) != null ? responses[i].getInt((short) 12).intValue() : -1,
                                responses[i].getInt((short) 13) != null ? responses[i].getInt((short) 13).intValue() : -1);
                        break;
                    case 502:
                        // Holds ui.buddyList's lock while the canvas handles the packet.
                        synchronized (ui.buddyList) {
                            ui.handlePacket(responses[i]);
                        }
                        break;
                    case 503:
                        MainCanvas.avatarId = responses[i].getInt((short) 1);
                        break;
                    case 701:
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            // A request with search text at key 3 collects the raw replies for
                            // ui.showRoomResults. A browse request appends a menu row showing the
                            // key-4 and key-3 counts, such as (5/20), reusing the menu only when
                            // it is the room list with id 7.
                            if (request.getType() == 700 && request.getString((short) 3) != null) {
                                ui.roomResults.addElement(responses[i]);
                                break;
                            }
                            if (ui.listMenu == null || ui.listMenu.menuId != 7) {
                                ui.listMenu = new ScrollMenu(ui, 7, "Chat Rooms", 0);
                            }
                            ui.listMenu.addItem(40, responses[i].getString((short) 1), (byte) 1,
                                    "(" + responses[i].getInt((short) 4) + "/" + responses[i].getInt((short) 3) + ")", -1);
                        }
                        break;
                    case 702:
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            ui.statusBar.hide();
                            // Type 702 closes a listing: search results are shown, an empty browse
                            // shows an alert and returns early, and otherwise the title and paging
                            // rows are added.
                            if (request.getType() == 700 && request.getString((short) 3) != null) {
                                ui.showRoomResults();
                            } else {
                                if (ui.listMenu == null || ui.listMenu.getItemCount() == 0) {
                                    ui.showMessage("No chat rooms found.", MainCanvas.alertType, "Error", 7, MainCanvas.screenState, 21);
                                    ui.repaint();
                                    responseReceived = true;
                                    notify();
                                    return;
                                }
                                // The title shows the current page over the key-1 page count, for
                                // example Chat Rooms (2/3).
                                ui.listMenu.title = "Chat Rooms (" + MainCanvas.roomPage + "/"
                                        + responses[i].getByte((short) 1).byteValue() + ")";
                                // Paging rows depend on MainCanvas.roomPage and the page count:
                                // page 1 of 3 adds a blank row and Next, 3 of 3 a blank row and
                                // Previous, 2 of 3 all three, and 1 of 1 none.
                                if (MainCanvas.roomPage < responses[i].getByte((short) 1).byteValue() || MainCanvas.roomPage > 1) {
                                    ui.listMenu.addItem(-1, null, (byte) 1, null, -1);
                                }
                                if (MainCanvas.roomPage < responses[i].getByte((short) 1).byteValue()) {
                                    ui.listMenu.addItem(-1, "Next", (byte) 1, null, 4);
                                }
                                if (MainCanvas.roomPage > 1) {
                                    ui.listMenu.addItem(-1, "Previous", MainCanvas.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
                                }
                            }
                            MainCanvas.screenState = 10;
                            ui.showScreen(7);
                            // An optional key-2 note is shown over the room list after it appears.
                            if (responses[i].getString((short) 2) != null) {
                                ui.showMessage(responses[i].getString((short) 2), 43, "Info", ui.getCurrentScreen(), MainCanvas.screenState, 20);
                            }
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 708:
                    case 755:
                    {
                        ui.statusBar.hide();
                        int adminStart = 0;
                        // MainCanvas.alertType, set before the request, picks the menu: 39 kick,
                        // 105 mute, 41 private chat, 42 add contact, and 40 or 44 screen 33. Any
                        // other value keeps the existing ui.listMenu.
                        if (MainCanvas.alertType == 39) {
                            ui.listMenu = new ScrollMenu(ui, 30, "Kick User", 0);
                            ui.showScreen(30);
                        } else if (MainCanvas.alertType == 105) {
                            ui.listMenu = new ScrollMenu(ui, 42, "Mute User", 0);
                            ui.showScreen(42);
                        } else if (MainCanvas.alertType != 40 && MainCanvas.alertType != 44) {
                            if (MainCanvas.alertType == 41) {
                                ui.listMenu = new ScrollMenu(ui, 31, "Private Chat", 0);
                                ui.showScreen(31);
                            } else if (MainCanvas.alertType == 42) {
                                ui.listMenu = new ScrollMenu(ui, 35, "Add to Contact List", 0);
                                ui.showScreen(35);
                            }
                        } else {
                            if (MainCanvas.alertType == 44) {
                                ui.listMenu = new ScrollMenu(ui, 33, "Emote Target", 0);
                            } else {
                                ui.listMenu = new ScrollMenu(ui, 33, "View User's Profile", 0);
                            }
                            ui.showScreen(33);
                        }
                        // Keys 3 and 4 list admins and muted users and key 2 the users shown, all
                        // semicolon-terminated. With users a;b;, admins a; and muted b;, a gets an
                        // Admin suffix and b is rewritten, with the Un-mute note only when
                        // alertType is 105.
                        Vector admins = new Vector();
                        Vector muted = new Vector();
                        // user, admin and muted lists arrive as ";"-terminated strings
                        int end;
                        for (; responses[i].getString((short) 3) != null && adminStart < responses[i].getString((short) 3).length(); adminStart = end + 1) {
                            end = responses[i].getString((short) 3).indexOf(";", adminStart);
                            admins.addElement(responses[i].getString((short) 3).substring(adminStart, end));
                        }
                        int mutedStart = 0;
                        if (responses[i].getString((short) 4) != null) {
                            int mutedEnd;
                            for (; mutedStart < responses[i].getString((short) 4).length(); mutedStart = mutedEnd + 1) {
                                mutedEnd = responses[i].getString((short) 4).indexOf(";", mutedStart);
                                muted.addElement(responses[i].getString((short) 4).substring(mutedStart, mutedEnd));
                            }
                        }
                        int userStart = 0;
                        if (responses[i].getString((short) 2) != null) {
                            int userEnd;
                            for (; userStart < responses[i].getString((short) 2).length(); userStart = userEnd + 1) {
                                userEnd = responses[i].getString((short) 2).indexOf(";", userStart);
                                String user = responses[i].getString((short) 2).substring(userStart, userEnd);
                                ui.listMenu.addItem(73, user, (byte) 1, null, 3);
                                for (int k = 0; k < muted.size(); k++) {
                                    if (user.equals(muted.elementAt(k).toString())) {
                                        ui.listMenu.setItem(ui.listMenu.getItemCount() - 1, 73, user, (byte) 1,
                                                MainCanvas.alertType == 105 ? "(Un-mute)" : null, 2, null);
                                        break;
                                    }
                                }
                                for (int k = 0; k < admins.size(); k++) {
                                    if (user.equals(admins.elementAt(k).toString())) {
                                        ui.listMenu.setItemSuffix(ui.listMenu.getItemCount() - 1, "(Admin)");
                                        break;
                                    }
                                }
                            }
                        }
                        // The add-contact screen counts one item or fewer as empty; the private
                        // chat screen gets a typed-username row and a blank row placed on top.
                        if (ui.getCurrentScreen() == 35 && ui.listMenu.getItemCount() <= 1) {
                            ui.showMessage("The chat room is empty.", MainCanvas.alertType, "Error", 0, MainCanvas.screenState, 21);
                        } else if (ui.getCurrentScreen() == 31) {
                            ui.listMenu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
                            ui.listMenu.insertItem(-1, 1, null, (byte) 1, null);
                        }
                        responseReceived = true;
                        notify();
                        break;
                    }
                    case 750:
                        // A matching reply to type 751 clears the key-1 label and ends the wait;
                        // any other reply sets the label to the key-2 text without ending it. Both
                        // return to screen 0.
                        if (request != null && request.getType() == 751 && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            ui.statusBar.hide();
                            messageHandler.updateLabel(responses[i].getString((short) 1), null);
                            responseReceived = true;
                            notify();
                        } else {
                            messageHandler.updateLabel(responses[i].getString((short) 1), responses[i].getString((short) 2));
                        }
                        ui.showScreen(0);
                        break;
                    case 804:
                        // A key-2 body asks for confirmation first; without one the key-1 title is
                        // acted on at once. Only a matching reply also ends the wait.
                        MainCanvas.confirmTitle = responses[i].getString((short) 1);
                        if (responses[i].getString((short) 2) != null) {
                            MainCanvas.alertType = 28;
                            ui.confirmMenu = new ScrollMenu(ui, 22, "Confirm", 0);
                            ui.confirmMenu.wrapText(responses[i].getString((short) 2));
                            ui.showScreen(22);
                        } else {
                            ui.executeConfirmed(MainCanvas.confirmTitle);
                        }
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            MainCanvas.screenState = 10;
                            ui.statusBar.hide();
                            responseReceived = true;
                            notify();
                        }
                        break;
                    case 906:
                        if (request != null && (responses[i].getVersion() == request.getVersion() || responses[i].getVersion() <= 0)) {
                            // The reply is kept whole, since sendProfileSetup later resends this
                            // same packet as type 907. pendingAction picks the form and the key
                            // holding an existing account name to prefill.
                            ui.setupPacket = responses[i];
                            if (ui.pendingAction == 85) {
                                ui.setupForm = new FormScreen("MSN Setup", 22, "MSN");
                                if (responses[i].getString((short) 15) != null) {
                                    ui.setupForm.updateCredentials(responses[i].getString((short) 15), null);
                                }
                            } else if (ui.pendingAction == 86) {
                                ui.setupForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                                if (responses[i].getString((short) 18) != null) {
                                    ui.setupForm.updateCredentials(responses[i].getString((short) 18), null);
                                }
                            } else if (ui.pendingAction == 88) {
                                ui.setupForm = new FormScreen("AIM Setup", 22, "AIM");
                                if (responses[i].getString((short) 21) != null) {
                                    ui.setupForm.updateCredentials(responses[i].getString((short) 21), null);
                                }
                            } else if (ui.pendingAction == 87) {
                                ui.setupForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
                                if (responses[i].getString((short) 24) != null) {
                                    ui.setupForm.updateCredentials(responses[i].getString((short) 24), null);
                                }
                            }
                            MainCanvas.screenState = 22;
                            ui.showScreen(0);

                            responseReceived = true;
                            notify();
                        }
                        break;

                    case 911:
                        // Key 1 picks the destination: 1 to 5 insert into the five canvas menus
                        // under each menu's lock, 6 and 8 to 14 append to the MainCanvas lists
                        // cleared at login, and any other value builds an item that is stored
                        // nowhere.
                        switch (responses[i].getInt((short) 1).intValue()) {
                            case 1:
                                synchronized (ui.friendMenu) {
                                    ui.friendMenu.insertItem(-1, responses[i].getInt((short) 2).intValue(), responses[i].getString((short) 3).toString(), (byte) 1, responses[i].getString((short) 4).toString());
                                }
                                break;
                            case 2:
                                synchronized (ui.onlineMenu) {
                                    ui.onlineMenu.insertItem(-1, responses[i].getInt((short) 2).intValue(), responses[i].getString((short) 3).toString(), (byte) 1, responses[i].getString((short) 4).toString());
                                }
                                break;
                            case 3:
                                synchronized (ui.awayMenu) {
                                    ui.awayMenu.insertItem(-1, responses[i].getInt((short) 2).intValue(), responses[i].getString((short) 3).toString(), (byte) 1, responses[i].getString((short) 4).toString());
                                }
                                break;
                            case 4:
                                synchronized (ui.busyMenu) {
                                    ui.busyMenu.insertItem(-1, responses[i].getInt((short) 2).intValue(), responses[i].getString((short) 3).toString(), (byte) 1, responses[i].getString((short) 4).toString());
                                }
                                break;
                            case 5:
                                synchronized (ui.offlineMenu) {
                                    ui.offlineMenu.insertItem(-1, responses[i].getInt((short) 2).intValue(), responses[i].getString((short) 3).toString(), (byte) 1, responses[i].getString((short) 4).toString());
                                }
                                break;
                            default:
                                Attachment item = new Attachment(-1, responses[i].getString((short) 3).toString(), (byte) 1, null, responses[i].getInt((short) 2), responses[i].getString((short) 4).toString());
                                if (responses[i].getInt((short) 1).intValue() == 9) {
                                    synchronized (MainCanvas.entries9) {
                                        MainCanvas.entries9.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 6) {
                                    synchronized (MainCanvas.entries6) {
                                        MainCanvas.entries6.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 10) {
                                    synchronized (MainCanvas.entries10) {
                                        MainCanvas.entries10.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 11) {
                                    synchronized (MainCanvas.entries11) {
                                        MainCanvas.entries11.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 12) {
                                    synchronized (MainCanvas.entries12) {
                                        MainCanvas.entries12.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 13) {
                                    synchronized (MainCanvas.entries13) {
                                        MainCanvas.entries13.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 14) {
                                    synchronized (MainCanvas.entries14) {
                                        MainCanvas.entries14.addElement(item);
                                    }
                                } else if (responses[i].getInt((short) 1).intValue() == 8) {
                                    synchronized (MainCanvas.entries8) {
                                        MainCanvas.entries8.addElement(item);
                                    }
                                }
                                break;
                        }
                        break;
                    case 912:
                        // Saves key 1 as setting 14, which sendLogin reports back, then applies
                        // the key-2 bytes and refreshes everything.
                        MainCanvas.setSetting(14, responses[i].getInt((short) 1).intValue());
                        MainCanvas.applyData(responses[i].getBytes((short) 2));
                        MainCanvas.refreshAll();
                        break;
                    case 914:
                        synchronized (EmoticonPicker.cache) {
                            // Adds the picker entry under the cache lock and ends the wait; a
                            // type-0 error to request 913 stores a placeholder in the same cache
                            // instead.
                            EmoticonPicker.addEntry(responses[i].getString((short) 1), responses[i].getString((short) 2), responses[i].getString((short) 3), responses[i].getBytes((short) 4));
                            ui.reload();
                        }
                        responseReceived = true;
                        notify();
                        break;
                    case 915:
                        EmoticonPicker.cleanupSettings();
                        break;
                    case 916:
                        MainCanvas.handleNotification(responses[i].getString((short) 1), responses[i].getString((short) 2));
                        break;
                    case 920:
                        switch (responses[i].getInt((short) 1).intValue()) {
                            case 1:
                                // Value 1 clears the buddy list selection and 3 repeats the picker
                                // cleanup; every value ends in a repaint.
                                ui.buddyList.setSelectedIndex(-1);
                                break;

                            case 3:
                                EmoticonPicker.cleanupSettings();
                                break;
                            default:
                                break;
                        }
                        ui.repaint();
                        break;
                    default:
                        break;
                }
            }
        } else {
            // Reached with a null array, which run passes only when the mode is not online; an
            // alert is shown only when a request was pending.
            if (request != null) {
                ui.statusBar.hide();
                ui.showMessage("Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.alertType, "Error", ui.statusBar.getTimeout(), MainCanvas.screenState, 21);
            }
        }
        // Every batch ends in a repaint except the two early returns above.
        ui.repaint();
    }

    /**
     * Called by run when handleResponses throws. Shows the message with the detail appended
     * directly, closes the connection and restores the saved mode only during a login, then resets
     * and redraws the canvas.
     */
    public final void handleDisconnect(String detail) {
        ui.statusBar.hide();
        ui.showMessage(new StringBuffer("Unexpected disconnection. Please reconnect.").append(detail).toString(), MainCanvas.alertType, "Error", -1, MainCanvas.screenState, 21);
        if (loginInProgress) {
            if (connection != null) {
                connection.close();
                connection = null;
                Main.connectionMode = MainCanvas.getSettingInt(10);
            }
            loginInProgress = false;
        }
        // The canvas reset runs whether or not a login was in progress.
        ui.resetState();
        ui.refresh();
        ui.repaint();
    }

    /**
     * Loops forever, one request per pass. An empty queue either waits up to a second and retries,
     * or, when logged in and quiet past 5 seconds offline or 60 seconds online, makes an idle
     * pass. Each sent request gets a version from seqno, which grows once per pass that reaches an
     * exchange.
     */
    public final void run() {
        long lastpacket = 0;
        short seqno = 0;
        while (true) {
            synchronized (pendingPackets) {
                if (pendingPackets.isEmpty()) { // no requests are pending handling
                    // The idle timer counts from the last exchange that was not type 998 or 999.
                    // Offline an idle pass runs with no request at all; online it sends an empty
                    // type-2 packet.
                    if (loggedIn && (System.currentTimeMillis() - lastpacket > (Main.connectionMode == Main.MODE_OFFLINE ? 5000 : 60000))) {
                        if (Main.connectionMode == Main.MODE_OFFLINE) {
                            request = null;
                        } else if (Main.connectionMode == Main.MODE_ONLINE) {
                            request = new Packet((short) 2);
                            // Versions run from 1 to 32767: seqno 0 gives 1, 32766 gives 32767,
                            // and 32767 gives 1 again.
                            request.setVersion((short) ((seqno % Short.MAX_VALUE) + 1));
                        }
                    } else {
                        try {
                            // wait releases the queue lock, so enqueue can add and notify while
                            // this thread sleeps.
                            pendingPackets.wait(1000); // sleeps until something
                            // else in the request
                        } catch (Exception ie) {
                        }
                        // continue skips seqno++, so idle waits use no sequence numbers.
                        continue;
                    }
                } else {
                    // get the first request in the list and remove it from the
                    // queue
                    request = (Packet) pendingPackets.firstElement();
                    // The head is stamped and removed while the queue lock is still held.
                    request.setVersion((short) ((seqno % Short.MAX_VALUE) + 1));
                    pendingPackets.removeElementAt(0);
                }
            }

            // Reset before each exchange; from here on only handling of replies can set it again.
            responseReceived = false; // set the response received to false, this
            // is reset once a response is handled
            try {
                // A failed open throws into the outer catch, which reports it as a type-0 error
                // against this request.
                if (!connect()) {
                    throw new Exception("Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone.");
                }
                Packet[] responses;
                // The exchange and the wait run under this object's lock; wait releases it, so
                // handleResponses or wakeUp, both synchronized on this, can run on another thread
                // and notify.
                synchronized (this) {
                    if (request != null && request.getType() == 999) {
                        responses = connection.exchangeRaw(request);
                    } else {
                        responses = connection.exchange(request); // exchange the data with the server
                    }
                    // Activity time is taken before the replies are handled, including for offline
                    // idle passes with a null request.
                    if (request == null || (request.getType() != 999 && request.getType() != 998)) {
                        lastpacket = System.currentTimeMillis();
                    }
                    // An online exchange with no immediate replies waits for them: 90 seconds for
                    // type 400, which a type-203 reply queues, and 60 seconds otherwise.
                    if (Main.connectionMode == Main.MODE_ONLINE && responses == null) {
                        try {
                            if (request.getType() == 400) {
                                wait(1 * 90 * 1000);
                            } else {
                                wait(1 * 60 * 1000); // wait until the response is received
                            }
                        } catch
                        (Exception ie) {
                        }
                        // Still unanswered after the wait: a type-301 packet with the
                        // lost-connection text and the request type appended directly, such as a
                        // text ending in 400, is handled as if the server had sent it.
                        if (!responseReceived) {
                            Packet response = new Packet((short) 301);
                            response.addEntry(new ElementAttribute((short) 1, new StringBuffer("Connection to server is lost. Please reconnect.").append(request.getType()).toString()));
                            try {
                                handleResponses(new Packet[]{response});
                            } catch (Exception e) {
                                handleDisconnect(e.getMessage());
                            }
                        }
                    } else {
                        try {
                            // Replies already in hand, or a null array in a mode other than
                            // online, are handled at once; a throw during handling becomes
                            // handleDisconnect.
                            handleResponses(responses);
                        } catch (Exception e) {
                            handleDisconnect(e.getMessage());
                        }
                    }
                }

            } catch (Exception e) {
                // Any failure in connecting or exchanging becomes a type-0 error reply with the
                // exception message at key 2, so it is reported against the current request like a
                // server error.
                Packet response = new Packet((short) 0);
                response.addEntry(new ElementAttribute((short) 2, e.getMessage()));
                try {
                    handleResponses(new Packet[]{response});
                } catch (Exception e2) {
                    handleDisconnect(e.getMessage());
                }
            }
            // Counts every pass that attempted an exchange, including idle passes and failed ones.
            seqno++;
        }
    }
}
