/*
 * Runs one worker thread that sends every request to the chat server in turn and acts on what
 * comes back. The public send methods each put a typed Packet of numbered attributes on the
 * pendingPackets queue. run takes packets one at a time, stamps a session id, opens the link
 * through ensureConnected, and passes the reply array to handleResponses. handleResponses matches
 * each incoming packet against currentRequest by type and session id, updates ChatCanvas, Roster
 * and ContactList, and sets responseReady with notify so the worker moves on. Sign-in credentials
 * are kept in a record store by saveSignIn and loadSignIn and shared statically with the login and
 * message builders, so a sign-in must come before messages.
 */
package bmir.protocol.com.projectgoth.Roshan;

import platform.RecordStoreHelper;
import bmir.gif.Attribute;
import bmir.gif.ContactList;
import bmir.gif.Roster;
import bmir.gif.FormScreen;
import bmir.gif.IconGrid;
import bmir.gif.Link;
import bmir.gif.Packet;
import bmir.gif.ScrollMenu;
import bmir.gif.TagData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Thread so that run can block on the queue and on socket replies without holding up the
 * caller. The send methods may be called from any thread, because they only touch pendingPackets
 * under its own monitor.
 */
public final class PacketSender extends Thread
{
    /**
     * Index 0 is the username and index 1 the password, as read back by loadSignIn. sendMessage,
     * sendMessageAlt and the 201 challenge handler read these entries. loadSignIn replaces the
     * array before reading, so after a failed load both entries are null.
     */
    public static String[] signInCredentials;
    /**
     * FIFO of packets built by the send methods. Every access synchronizes on the vector itself,
     * and enqueue's notify wakes run from its one-second wait.
     */
    private Vector pendingPackets;
    /**
     * Created lazily by ensureConnected. It is set to null when a connect fails, on a sign-in
     * error, on a 301 while logged in, in handleDisconnect and after a type-3 save, so the next
     * request builds a fresh NetworkThread.
     */
    private NetworkThread connection;
    private ChatCanvas canvas;
    private ContactList contactList;
    private Main midlet;
    private Roster roster;
    /**
     * The packet run is sending or waiting on; it is null during an HTTP poll. handleResponses
     * reads it to decide what each reply means, and compares its session id with each response's
     * id.
     */
    private Packet currentRequest;
    /**
     * run clears it before each send, and handleResponses or signalResponse sets it. In socket
     * mode run checks it after its timed wait to decide whether an answer came.
     */
    private boolean responseReady;
    /**
     * Set only by the 403 handler, once the contact list load that ends login is done. While it is
     * false, run sends no keep-alives. It is cleared on a sign-in error and on a 301 while logged
     * in.
     */
    private boolean connected;
    /**
     * True from the 203 login reply until a 301, a sign-in error or handleDisconnect. The 301
     * handler and handleDisconnect tear the connection down only while it is set.
     */
    private boolean loggedIn;
    /**
     * Scratch handles for loadSignIn and saveSignIn. Each method resets its handle at the start
     * and closes the store in its finally block.
     */
    private static RecordStore signInRecord;
    private static RecordStore signInRecordWrite;
    private static boolean signInValid;
    private static DataInputStream signInInput;
    private static ByteArrayOutputStream signInBytes;
    private static DataOutputStream signInOutput;
    /**
     * Contact built by the 402 handler, field by field, before it is added to the roster.
     */
    private static TagData receivedContact;
    /**
     * Holds the selected contact during a 411 move, while it is removed from the roster and added
     * again.
     */
    private static TagData movedContact;
    
    /**
     * Only stores references and clears flags. No connection is made until run takes the first
     * packet and calls ensureConnected.
     */
    public PacketSender(final ChatCanvas canvas, final Main midlet, final Roster roster, final ContactList contactList) {
        this.pendingPackets = new Vector();
        this.currentRequest = null;
        this.responseReady = false;
        this.connected = false;
        this.loggedIn = false;
        this.canvas = canvas;
        this.midlet = midlet;
        this.contactList = contactList;
        this.roster = roster;
    }
    
    // Opens the gateway socket; without a stored server it tries the primary port, then the secondary one,
    // and finally switches to the other transport mode.
    private boolean ensureConnected() {
        // The NetworkThread object is created even in HTTP mode; only socket mode needs the
        // explicit connect below.
        if (this.connection == null) {
            this.connection = new NetworkThread(this);
        }
        // The connect is skipped when the socket is already open or the mode is HTTP, and true is
        // returned at once.
        if (Main.connectionMode == Main.SOCKET_MODE && !this.connection.isConnected()) {
            // On screen 13 the host and port already held in NetworkThread's static fields are
            // used instead of the stored settings. A type-3 reply on this screen then saves them
            // as server settings.
            if (ChatCanvas.screenState == 13) {
                try {
                    this.connection.connect("socket://" + NetworkThread.gatewayHost + ":" + NetworkThread.clientVersion);
                }
                catch (Exception ex3) {
                    this.connection.disconnect();
                    this.connection = null;
                    return false;
                }
            }
            else if (ChatCanvas.getServerSetting(1) == null) {
                try {
                    this.connection.connect("socket://gateway.chatnet.example:25");
                    NetworkThread.gatewayHost = "gateway.chatnet.example";
                    NetworkThread.clientVersion = "25";
                }
                catch (Exception ex) {
                    // The failed thread is thrown away and a new one is made for the second
                    // attempt, on port 9119.
                    this.connection.disconnect();
                    this.connection = null;
                    this.connection = new NetworkThread(this);
                    try {
                        this.connection.connect("socket://gateway.chatnet.example:9119");
                        NetworkThread.gatewayHost = "gateway.chatnet.example";
                        NetworkThread.clientVersion = "9119";
                    }
                    catch (Exception ex2) {
                        // When both ports fail, the mode flips to HTTP and true is still returned,
                        // so the request goes out over HTTP. Sign-in errors, 301 and
                        // handleDisconnect later reset the mode from setting 10.
                        this.connection.disconnect();
                        Main.connectionMode = Main.HTTP_MODE;
                        this.connection = new NetworkThread(this);
                    }
                }
            }
            else {
                // Host and port come from stored server settings 1 and 2; the type-3 handler
                // writes these.
                try {
                    this.connection.connect("socket://" + ChatCanvas.getServerSetting(1) + ":" + ChatCanvas.getServerSetting(2));
                }
                catch (Exception ex4) {
                    // Returning false makes run throw an exception whose message becomes a type-0
                    // error for the current request.
                    this.connection.disconnect();
                    this.connection = null;
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Appends under the vector's monitor and notifies, which wakes run if it is in its timed wait.
     * Packets leave strictly in the order the calls were made.
     */
    private void enqueue(final Packet packet) {
        synchronized (this.pendingPackets) {
            this.pendingPackets.addElement(packet);
            this.pendingPackets.notify();
        }
    }
    
    /**
     * Reads record 1 of the SignIn store as two UTF strings, username then password. A missing
     * store, a missing record or truncated data all end in the catch and make validity false. It
     * returns true only when both strings were read.
     */
    public static boolean loadSignIn() {
        PacketSender.signInRecord = null;
        PacketSender.signInValid = true;
        PacketSender.signInCredentials = new String[2];
        PacketSender.signInInput = null;
        try {
            // The false argument means the store is not created when absent; that case lands in
            // the catch and marks the sign-in invalid.
            PacketSender.signInRecord = RecordStoreHelper.openStore("SignIn", false, 57, 1);
            PacketSender.signInInput = new DataInputStream(new ByteArrayInputStream(PacketSender.signInRecord.getRecord(1)));
            PacketSender.signInCredentials[0] = PacketSender.signInInput.readUTF();
            PacketSender.signInCredentials[1] = PacketSender.signInInput.readUTF();
            PacketSender.signInInput.close();
        }
        catch (Exception ex) {
            PacketSender.signInValid = false;
        }
        finally {
            ChatCanvas.closeStore(PacketSender.signInRecord);
        }
        // This also catches the case where reading stopped after the first string, leaving one
        // entry null.
        if (PacketSender.signInCredentials[0] == null || PacketSender.signInCredentials[1] == null) {
            PacketSender.signInValid = false;
        }
        return PacketSender.signInValid;
    }
    
    /**
     * Deletes and recreates the store, so the single record added gets ID 1, the first ID RMS
     * assigns in a new store. That is the ID loadSignIn reads. Errors are ignored; if the delete
     * worked but the write failed, the store is missing and the next loadSignIn returns false.
     */
    private static void saveSignIn(final String username, final String password) {
        PacketSender.signInRecordWrite = null;
        try {
            // Deleting a store that does not exist throws RecordStoreException, which is ignored
            // because a first save has nothing to delete.
            RecordStoreHelper.deleteStore("SignIn", 57, 1);
        }
        catch (RecordStoreException ex2) {}
        try {
            PacketSender.signInRecordWrite = RecordStoreHelper.openStore("SignIn", true, 57, 1);
            // The bytes are written in the layout loadSignIn expects: writeUTF username, then
            // writeUTF password.
            PacketSender.signInBytes = new ByteArrayOutputStream();
            (PacketSender.signInOutput = new DataOutputStream(PacketSender.signInBytes)).writeUTF(username);
            PacketSender.signInOutput.writeUTF(password);
            PacketSender.signInOutput.close();
            PacketSender.signInRecordWrite.addRecord(PacketSender.signInBytes.toByteArray(), 0, PacketSender.signInBytes.size());
            PacketSender.signInBytes.close();
        }
        catch (Exception ex) {}
        finally {
            ChatCanvas.closeStore(PacketSender.signInRecordWrite);
        }
    }
    
    /**
     * Packet 103 carries records 1 to 5 in argument order. The 104 error handler reads records 1
     * to 3 back from this request to refill the registration form. A type-1 success saves records
     * 1 and 2 as the stored sign-in.
     */
    public final void sendRegister(final String username, final String password, final String mobileNumber, final String securityToken, final String securityCode) {
        final Packet packet = new Packet((short)103);
        packet.addRecord(new Attribute((short)1, username));
        packet.addRecord(new Attribute((short)2, password));
        packet.addRecord(new Attribute((short)3, mobileNumber));
        packet.addRecord(new Attribute((short)4, securityToken));
        packet.addRecord(new Attribute((short)5, securityCode));
        this.enqueue(packet);
    }
    
    /**
     * One-string packet of the caller's type, with the argument as record 1. How a reply is
     * handled depends on that type's case in handleResponses.
     */
    public final void sendCommand(final short packetType, final String argument) {
        final Packet packet = new Packet(packetType);
        packet.addRecord(new Attribute((short)1, argument));
        this.enqueue(packet);
    }
    
    /**
     * Sends type 998 with url as record 1 and query as record 2 only when query is non-null. A
     * type-1 reply sets ChatCanvas.loadState to 1 before any session check. run does not count 998
     * as activity for the keep-alive timer.
     */
    public final void sendSessionRequest(final short packetType, final String url, final String query) {
        final Packet packet = new Packet((short)998);
        packet.addRecord(new Attribute((short)1, url));
        if (query != null) {
            packet.addRecord(new Attribute((short)2, query));
        }
        this.enqueue(packet);
    }
    
    /**
     * Upload packet 504: record 1 is a fixed short 1, record 2 the raw bytes and record 4
     * uploadType. A success reply opens the URL from reply record 1, or ChatCanvas.scrapbookUrl
     * when the reply has none.
     */
    public final void sendBinary(final short n, final byte[] imageData, final short uploadType) {
        final Packet packet = new Packet((short)504);
        packet.addRecord(new Attribute((short)1, (short)1));
        packet.addRecord(new Attribute((short)2, imageData));
        packet.addRecord(new Attribute((short)4, uploadType));
        this.enqueue(packet);
    }
    
    /**
     * Packet 910 asks for a page URL. On success, pageType picks which ChatCanvas field caches the
     * URL: 1 scrapbook, 3 profile, 4 account, 5 community, 6 photo. Page type 2 opens in mode 44
     * and all others in mode 48.
     */
    public final void sendStatusText(final byte pageType, final String username) {
        final Packet packet = new Packet((short)910);
        packet.addRecord(new Attribute((short)1, pageType));
        if (username != null) {
            packet.addRecord(new Attribute((short)2, username));
        }
        this.enqueue(packet);
    }
    
    /**
     * Packet 101 carries the screen width and then the height, both under record key 1, in that
     * order.
     */
    public final void sendDeviceInfo() {
        final Packet packet = new Packet((short)101);
        packet.addRecord(new Attribute((short)1, ChatCanvas.screenWidth));
        packet.addRecord(new Attribute((short)1, ChatCanvas.screenHeight));
        this.enqueue(packet);
    }
    
    /**
     * Packet 999 is sent through connection.fetchImage instead of sendRequest. The itemIndex in
     * record 2 is handed back to canvas.feedLoader, so the fetched bytes reach the item that asked
     * for them. It never resets the keep-alive timer.
     */
    public final void sendNumberedText(final String imageUrl, final int itemIndex) {
        final Packet packet = new Packet((short)999);
        packet.addRecord(new Attribute((short)1, imageUrl));
        packet.addRecord(new Attribute((short)2, itemIndex));
        this.enqueue(packet);
    }
    
    /**
     * Packet 904 puts mobileNumber in record 2. Success returns to mode 0 and screen state 15.
     */
    public final void sendTextRequest(final String mobileNumber) {
        final Packet packet = new Packet((short)904);
        packet.addRecord(new Attribute((short)2, mobileNumber));
        this.enqueue(packet);
    }
    
    /**
     * Packet 417: block true is sent as byte 2 and false as byte 1. A type-1 reply only returns
     * the canvas to mode 0.
     */
    public final void sendBooleanSetting(final String username, final boolean block) {
        final Packet packet = new Packet((short)417);
        packet.addRecord(new Attribute((short)1, username));
        packet.addRecord(new Attribute((short)2, block ? ((byte)2) : ((byte)1)));
        this.enqueue(packet);
    }
    
    /**
     * roomId is record 1 and username record 2, the reverse of the parameter order. For types 703
     * and 705, the success handler passes record 1 to ChatCanvas.addRecentNumber.
     */
    public final void sendRequestWithTwo(final short packetType, final String username, final String roomId) {
        final Packet packet = new Packet(packetType);
        packet.addRecord(new Attribute((short)1, roomId));
        packet.addRecord(new Attribute((short)2, username));
        this.enqueue(packet);
    }
    
    /**
     * With a roomId the packet is type 752, keyed by room; otherwise it is type 751, keyed by
     * username. In both cases invitee is record 2. Only a 751 request is treated as answered by a
     * 750 reply; a 752 success just returns to mode 0.
     */
    public final void sendNamedRequest(final String username, final String invitee, final String roomId) {
        Packet packet;
        if (roomId != null) {
            packet = new Packet((short)752);
            packet.addRecord(new Attribute((short)1, roomId));
        }
        else {
            packet = new Packet((short)751);
            packet.addRecord(new Attribute((short)1, username));
        }
        packet.addRecord(new Attribute((short)2, invitee));
        this.enqueue(packet);
    }
    
    /**
     * Stores the credentials and reads them back before building packet 200. This makes
     * signInCredentials[1] ready when the 201 challenge arrives and sendLoginHash needs the
     * password. Only the username goes into this packet.
     */
    public final void sendSignIn(final String username, final String password) {
        saveSignIn(username, password);
        loadSignIn();
        final Packet packet = new Packet((short)200);
        packet.addRecord(new Attribute((short)1, (short)1));
        packet.addRecord(new Attribute((short)2, (byte)2));
        // Requires Main.version to be "major.minor" with an integer on each side. The value sent
        // is major * 100 + minor, so major 2 and minor 7 give 207. Without a dot the substring
        // call throws on the caller's thread.
        packet.addRecord(new Attribute((short)3, (short)(Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length())))));
        packet.addRecord(new Attribute((short)5, username));
        // Record 7 joins a literal prefix, the version string and a fixed suffix.
        packet.addRecord(new Attribute((short)7, "J2MEv" + Main.version + ".165"));
        // The platform property is read once and cached in ChatCanvas.deviceModel. When it
        // contains the literal substring tested below, cameraMode is set to 1.
        if (ChatCanvas.deviceModel == null) {
            try {
                ChatCanvas.deviceModel = System.getProperty("microedition.platform");
            }
            catch (Exception ex) {}
            if (ChatCanvas.deviceModel != null && ChatCanvas.deviceModel.indexOf("Sony") != -1) {
                ChatCanvas.cameraMode = 1;
            }
        }
        // "Unknown" is sent when the property is missing or could not be read.
        packet.addRecord(new Attribute((short)8, (ChatCanvas.deviceModel != null) ? ChatCanvas.deviceModel : "Unknown"));
        // Record 9 is 99 when setting 13 equals 1, and 1 otherwise.
        if (ChatCanvas.getSetting(13) == 1) {
            packet.addRecord(new Attribute((short)9, (byte)99));
        }
        else {
            packet.addRecord(new Attribute((short)9, (byte)1));
        }
        packet.addRecord(new Attribute((short)11, ChatCanvas.textLineHeight));
        // Records 12 and 13 give the usable area: the screen width less 6, and the screen height
        // less contentTop.
        packet.addRecord(new Attribute((short)12, ChatCanvas.screenWidth - 6));
        packet.addRecord(new Attribute((short)13, ChatCanvas.screenHeight - ChatCanvas.contentTop));
        packet.addRecord(new Attribute((short)14, ChatCanvas.getSetting(14)));
        this.enqueue(packet);
    }
    
    /**
     * callMode 0 sends type 805 with only origin and destination. Any other callMode sends type
     * 800 with needsConfirm and callMode as bytes in records 4 and 5; the casts keep only the low
     * 8 bits. The 800 success handler opens a confirmation when record 4 is 1.
     */
    public final void sendChatText(final String origin, final String destination, final int needsConfirm, final int callMode) {
        Packet packet;
        if (callMode == 0) {
            packet = new Packet((short)805);
        }
        else {
            packet = new Packet((short)800);
            packet.addRecord(new Attribute((short)4, (byte)needsConfirm));
            packet.addRecord(new Attribute((short)5, (byte)callMode));
        }
        packet.addRecord(new Attribute((short)1, origin));
        packet.addRecord(new Attribute((short)2, destination));
        this.enqueue(packet);
    }
    
    /**
     * Re-sends the packet the 906 handler stored instead of building a new one, so a 906 reply
     * must have arrived first. Setting its type to 907 changes that same stored object, and run
     * later overwrites its session id. The 907 success handler reads records 15, 18, 24 and 21
     * from it.
     */
    public final void sendProfileUpdate() {
        final Packet profilePacket = this.canvas.accountPacket;
        profilePacket.type = 907;
        this.enqueue(profilePacket);
    }
    
    /**
     * Record 1 is imService as a byte for every type. Only type 206 adds presence and the
     * showOffline flag, sent as 1 or 0.
     */
    public final void sendSetting(final short packetType, final int imService, final int presence, final boolean showOffline) {
        final Packet packet = new Packet(packetType);
        packet.addRecord(new Attribute((short)1, (byte)imService));
        if (packetType == 206) {
            packet.addRecord(new Attribute((short)2, (byte)presence));
            packet.addRecord(new Attribute((short)3, showOffline ? ((byte)1) : ((byte)0)));
        }
        this.enqueue(packet);
    }
    
    /**
     * Clears canvas.currentMenu first, so the 701 handler starts a new Chat Rooms menu instead of
     * adding to an old one. Each argument is optional: a null search, a null recentRooms or a page
     * of -1 is left out. With recentRooms present, 701 replies are collected into canvas.chatRooms
     * and the 702 reply calls showChatRooms.
     */
    public final void sendChatRequest(final String search, final int page, final String recentRooms) {
        this.canvas.currentMenu = null;
        final Packet packet = new Packet((short)700);
        if (search != null) {
            packet.addRecord(new Attribute((short)1, search));
        }
        if (page != -1) {
            packet.addRecord(new Attribute((short)2, (byte)page));
        }
        if (recentRooms != null) {
            packet.addRecord(new Attribute((short)3, recentRooms));
        }
        this.enqueue(packet);
    }
    
    /**
     * Packet 413: record 3 is groupId and record 4 is shareMobile, not the parameter order.
     * Success, either as type 1 or as a 402 contact reply, removes the oldest entry from
     * canvas.pendingRequests.
     */
    public final void sendVisibility(final String username, final boolean addToContacts, final boolean shareMobile, final int groupId) {
        final Packet packet = new Packet((short)413);
        packet.addRecord(new Attribute((short)1, username));
        packet.addRecord(new Attribute((short)2, addToContacts ? ((byte)1) : ((byte)0)));
        packet.addRecord(new Attribute((short)3, groupId));
        packet.addRecord(new Attribute((short)4, shareMobile ? ((byte)1) : ((byte)0)));
        this.enqueue(packet);
    }
    
    /**
     * Packet 7 carries an int in record 1. A type-6 reply uses that same value to choose which
     * form to open.
     */
    public final void sendCode(final int helpTopic) {
        final Packet packet = new Packet((short)7);
        packet.addRecord(new Attribute((short)1, helpTopic));
        this.enqueue(packet);
    }
    
    /**
     * Header-only packet; the 203 handler uses it to queue type 400 after login.
     */
    public final void sendEmpty(final short packetType) {
        this.enqueue(new Packet(packetType));
    }
    
    // Answers the login challenge with the hash of the challenge followed by the lower-cased password.
    private void sendLoginHash(final String password, final String challenge) {
        final Packet packet = new Packet((short)202);
        // String.hashCode gives a 32-bit int, which is sent as record 1. The 201 handler calls
        // this with signInCredentials[1], so loadSignIn must have filled that entry.
        packet.addRecord(new Attribute((short)1, (challenge + password.toLowerCase()).hashCode()));
        this.enqueue(packet);
    }
    
    public final void sendInvite(final String mobileNumber, final String displayName) {
        final Packet packet = new Packet((short)900);
        packet.addRecord(new Attribute((short)1, mobileNumber));
        packet.addRecord(new Attribute((short)2, displayName));
        this.enqueue(packet);
    }
    
    public final void sendMessage(final short imType, final String recipient, final int contactId, final String text, final byte[] imageData, final short contentType) {
        // Packet 500 for a one-to-one message. The sender in record 2 is originNumber when imType
        // is 2 and the signed-in username otherwise; record 3 is fixed at 1. A contactId of -1
        // leaves out record 5, which changes where an error is routed.
        final Packet packet = new Packet((short)500);
        packet.addRecord(new Attribute((short)1, (byte)imType));
        packet.addRecord(new Attribute((short)2, (imType == 2) ? ChatCanvas.originNumber : PacketSender.signInCredentials[0]));
        packet.addRecord(new Attribute((short)3, (byte)1));
        packet.addRecord(new Attribute((short)4, recipient));
        if (contactId != -1) {
            packet.addRecord(new Attribute((short)5, contactId));
        }
        packet.addRecord(new Attribute((short)6, contentType));
        // Record 8 holds the text, or the image bytes when imageData is non-null; in that case the
        // text is not sent.
        if (imageData == null) {
            packet.addRecord(new Attribute((short)8, text));
        }
        else {
            packet.addRecord(new Attribute((short)8, imageData));
        }
        this.enqueue(packet);
    }
    
    /**
     * Room variant of packet 500: record 3 carries roomType, record 4 the roomId, and no contact
     * id is sent. In the type-0 handler, a roomType above 1 sends the error to that room's
     * conversation.
     */
    public final void sendMessageAlt(final short imType, final String roomId, final String text, final int roomType, final byte[] imageData, final short contentType) {
        final Packet packet = new Packet((short)500);
        packet.addRecord(new Attribute((short)1, (byte)imType));
        packet.addRecord(new Attribute((short)2, PacketSender.signInCredentials[0]));
        packet.addRecord(new Attribute((short)3, (byte)roomType));
        packet.addRecord(new Attribute((short)4, roomId));
        packet.addRecord(new Attribute((short)6, contentType));
        if (imageData == null) {
            packet.addRecord(new Attribute((short)8, text));
        }
        else {
            packet.addRecord(new Attribute((short)8, imageData));
        }
        this.enqueue(packet);
    }
    
    /**
     * Packet of the caller's type with entryId as int record 1; the reply is handled by whichever
     * case matches that type.
     */
    public final void sendIdCommand(final short packetType, final int entryId) {
        final Packet packet = new Packet(packetType);
        packet.addRecord(new Attribute((short)1, entryId));
        this.enqueue(packet);
    }
    
    /**
     * Packet 408 carries groupName in record 2. A 401 reply matched to this request adds the group
     * and ends the wait.
     */
    public final void sendSingleTag(final String groupName) {
        final Packet packet = new Packet((short)408);
        packet.addRecord(new Attribute((short)2, groupName));
        this.enqueue(packet);
    }
    
    /**
     * Packet 410. On success, Roster.renameSelectedGroup receives record 2 of this request, the
     * new name.
     */
    public final void sendKeyedInt(final String groupName, final int groupId) {
        final Packet packet = new Packet((short)410);
        packet.addRecord(new Attribute((short)1, groupId));
        packet.addRecord(new Attribute((short)2, groupName));
        this.enqueue(packet);
    }
    
    /**
     * Packet 600 sends presence as a byte. Success goes to screen state 10 and the mode infoDialog
     * recorded.
     */
    public final void sendByteCode(final int presence) {
        final Packet packet = new Packet((short)600);
        packet.addRecord(new Attribute((short)1, (byte)presence));
        this.enqueue(packet);
    }
    
    /**
     * Packet 411. On success the selected contact is removed and added again with field 54 set to
     * groupId from record 2. If the removal fails, the roster selects the contact whose id is in
     * record 1.
     */
    public final void sendMoveContact(final int contactId, final int groupId) {
        final Packet packet = new Packet((short)411);
        packet.addRecord(new Attribute((short)1, contactId));
        packet.addRecord(new Attribute((short)2, groupId));
        this.enqueue(packet);
    }
    
    /**
     * Packet 415 with a fixed byte 2 in record 1.
     */
    public final void sendBooleanSetting2() {
        final Packet packet = new Packet((short)415);
        packet.addRecord(new Attribute((short)1, (byte)2));
        this.enqueue(packet);
    }
    
    /**
     * Packet 405 sends each piece only when given; a groupId of -1 and null strings are left out.
     * Record 24, shareMobile, is sent only together with username in record 12. A matching 402
     * reply adds the contact and shows state 10 or 6; a plain type-1 success shows state 10.
     */
    public final void sendProfileData(final String displayName, final String mobileNumber, final String username, final String aimUsername, final String msnUsername, final String yahooId, final String gtalkUsername, final int groupId, final boolean shareMobile) {
        final Packet packet = new Packet((short)405);
        if (groupId != -1) {
            packet.addRecord(new Attribute((short)2, groupId));
        }
        if (displayName != null) {
            packet.addRecord(new Attribute((short)3, displayName));
        }
        if (username != null) {
            packet.addRecord(new Attribute((short)12, username));
            packet.addRecord(new Attribute((short)24, shareMobile ? ((byte)1) : ((byte)0)));
        }
        if (msnUsername != null) {
            packet.addRecord(new Attribute((short)14, msnUsername));
        }
        if (aimUsername != null) {
            packet.addRecord(new Attribute((short)16, aimUsername));
        }
        if (yahooId != null) {
            packet.addRecord(new Attribute((short)18, yahooId));
        }
        if (gtalkUsername != null) {
            packet.addRecord(new Attribute((short)22, gtalkUsername));
        }
        if (mobileNumber != null) {
            packet.addRecord(new Attribute((short)8, mobileNumber));
        }
        this.enqueue(packet);
    }
    
    /**
     * Packet 407 always carries contactId in record 1 and groupId in record 2, plus the other
     * fields that are non-null. A matching 402 reply removes canvas.selectedContact before adding
     * the returned contact, so the edited entry replaces it.
     */
    public final void sendStatusData(final String displayName, final String mobileNumber, final String username, final String msnUsername, final String yahooId, final String aimUsername, final String gtalkUsername, final int contactId, final int groupId) {
        final Packet packet = new Packet((short)407);
        packet.addRecord(new Attribute((short)1, contactId));
        if (displayName != null) {
            packet.addRecord(new Attribute((short)3, displayName));
        }
        if (gtalkUsername != null) {
            packet.addRecord(new Attribute((short)22, gtalkUsername));
        }
        if (mobileNumber != null) {
            packet.addRecord(new Attribute((short)8, mobileNumber));
        }
        if (username != null) {
            packet.addRecord(new Attribute((short)12, username));
        }
        if (msnUsername != null) {
            packet.addRecord(new Attribute((short)14, msnUsername));
        }
        if (aimUsername != null) {
            packet.addRecord(new Attribute((short)16, aimUsername));
        }
        if (yahooId != null) {
            packet.addRecord(new Attribute((short)18, yahooId));
        }
        packet.addRecord(new Attribute((short)2, groupId));
        this.enqueue(packet);
    }
    
    /**
     * Lets another thread end run's socket wait without delivering packets. Setting responseReady
     * keeps run from building the lost-connection 301. It is synchronized because notify needs
     * this object's monitor.
     */
    public final synchronized void signalResponse() {
        this.responseReady = true;
        this.notify();
    }
    
    // Dispatches the server's packets against the request that is waiting for its reply.
    public final synchronized void handleResponses(final Packet[] responses) {
        // Local snapshot of the field. The 402 branch sets this copy to null after it completes a
        // request.
        Packet currentRequest = this.currentRequest;
        // A pending 300 request ends the application, whatever the reply contains.
        if (currentRequest != null && currentRequest.getType() == 300) {
            this.midlet.quit();
            return;
        }
        // Packets are handled in array order. Replies that answer the request set responseReady
        // and notify; pushes such as presence, alerts and menu items do not.
        if (responses != null) {
            for (int i = 0; i < responses.length; ++i) {
                switch (responses[i].getType()) {
                    // Type 0 is an error reply with its text in record 2. It is ignored when no
                    // request is pending. run also builds one itself when connecting or sending
                    // throws.
                    case 0: {
                        if (currentRequest != null) {
                            this.canvas.infoDialog.dismiss();
                            switch (currentRequest.getType()) {
                                case 200: {
                                    // A failed sign-in drops the link and restores the mode from
                                    // setting 10. This undoes the switch to HTTP that
                                    // ensureConnected may have made.
                                    this.connected = false;
                                    if (this.connection != null) {
                                        this.connection.disconnect();
                                        this.connection = null;
                                        Main.connectionMode = (ChatCanvas.getSetting(10) == Main.HTTP_MODE) ? Main.HTTP_MODE : Main.SOCKET_MODE;
                                    }
                                    this.canvas.showMessage(responses[i].getRecordString((short)2), ChatCanvas.pendingState, "Error", this.canvas.infoDialog.getReturnMode(), ChatCanvas.screenState, 21);
                                    this.loggedIn = false;
                                    break;
                                }
                                case 206: {
                                    this.canvas.showMessage(responses[i].getRecordString((short)2), ChatCanvas.pendingState, "Error", this.canvas.infoDialog.getReturnMode(), ChatCanvas.screenState, 21);
                                    // During login stage 1, a failed service setup still moves
                                    // selectedIm from 85 to 86, 87, 88 and 89 in turn and calls
                                    // connectSelectedIm. One failure therefore does not stop the
                                    // sequence.
                                    if (this.canvas.loginStage == 1) {
                                        if (this.canvas.selectedIm == 85) {
                                            ChatCanvas.msnEnabled = true;
                                            this.canvas.selectedIm = 86;
                                            this.canvas.connectSelectedIm();
                                            break;
                                        }
                                        if (this.canvas.selectedIm == 86) {
                                            ChatCanvas.yahooEnabled = true;
                                            this.canvas.selectedIm = 87;
                                            this.canvas.connectSelectedIm();
                                            break;
                                        }
                                        if (this.canvas.selectedIm == 87) {
                                            ChatCanvas.gtalkEnabled = true;
                                            this.canvas.selectedIm = 88;
                                            this.canvas.connectSelectedIm();
                                            break;
                                        }
                                        if (this.canvas.selectedIm == 88) {
                                            ChatCanvas.aimEnabled = true;
                                            this.canvas.selectedIm = 89;
                                            this.canvas.connectSelectedIm();
                                        }
                                    }
                                    break;
                                }
                                case 300: {
                                    this.midlet.quit();
                                    break;
                                }
                                case 500: {
                                    // Routes by the message's imType in record 1. For 1, 4, 5, 6
                                    // and 8 the error becomes a line in a conversation; for 2 and
                                    // 9 it is shown as a dialog; any other value shows nothing.
                                    switch (currentRequest.getRecordByte((short)1)) {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 8: {
                                            // A contact id is used first. Otherwise a roomType
                                            // above 1 sends the error to the room named in record
                                            // 4. Otherwise it goes to the recipient in record 4.
                                            if (currentRequest.getRecordInt((short)5) != null) {
                                                this.contactList.addMessage(2, currentRequest.getRecordInt((short)5), responses[i].getRecordString((short)2), currentRequest.getRecordByte((short)1), currentRequest.getRecordString((short)4).toString(), "Error", 1, null, null, (short)1, -1, -1);
                                                break;
                                            }
                                            if (currentRequest.getRecordByte((short)3) != null && currentRequest.getRecordByte((short)3) > 1) {
                                                this.contactList.addMessage(2, -1, responses[i].getRecordString((short)2), currentRequest.getRecordByte((short)1), null, "Error", currentRequest.getRecordByte((short)3), currentRequest.getRecordString((short)4), null, (short)1, -1, -1);
                                                break;
                                            }
                                            this.contactList.addMessage(2, -1, responses[i].getRecordString((short)2), currentRequest.getRecordByte((short)1), currentRequest.getRecordString((short)4).toString(), "Error", 1, null, null, (short)1, -1, -1);
                                            break;
                                        }
                                        case 2:
                                        case 9: {
                                            this.canvas.showMessage(responses[i].getRecordString((short)2), ChatCanvas.pendingState, "Error", this.canvas.infoDialog.getReturnMode(), ChatCanvas.screenState, 21);
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 913: {
                                    // A failed emoticon request stores placeholder pixels under
                                    // the key from request record 1, while holding the cache lock,
                                    // and clears the canvas's pending emoticon.
                                    synchronized (IconGrid.cache) {
                                        IconGrid.putIcon(currentRequest.getRecordString((short)1), ChatCanvas.getEmoticonPixels(41), null, "not found");
                                        this.canvas.clearPendingEmoticon();
                                        break;
                                    }
                                }
                                default: {
                                    this.canvas.showMessage(responses[i].getRecordString((short)2), ChatCanvas.pendingState, "Error", this.canvas.infoDialog.getReturnMode(), ChatCanvas.screenState, 21);
                                    break;
                                }
                            }
                            // Runs for every error that has a current request, so run never waits
                            // out its timeout after an error.
                            this.responseReady = true;
                            this.notify();
                        }
                        continue;
                    }
                    // Type 1 is a success reply. The 998 and 999 requests are finished before the
                    // session check because their replies are taken as they come.
                    case 1: {
                        if (currentRequest != null && currentRequest.getType() == 998) {
                            ChatCanvas.loadState = 1;
                            this.responseReady = true;
                            this.notify();
                            continue;
                        }
                        if (currentRequest != null && currentRequest.getType() == 999) {
                            if (responses[i].getRecordBytes((short)2) != null) {
                                // The fetched bytes go to feedLoader with the item index from
                                // request record 2 and reply record 1. A reply with no data passes
                                // null and -1 instead.
                                this.canvas.feedLoader(responses[i].getRecordBytes((short)2), currentRequest.getRecordInt((short)2), responses[i].getRecordInt((short)1));
                            }
                            else {
                                this.canvas.feedLoader(null, currentRequest.getRecordInt((short)2), -1);
                            }
                            this.responseReady = true;
                            this.notify();
                            continue;
                        }
                        if (currentRequest == null) {
                            continue;
                        }
                        // Session rule used throughout: a reply stamped with a positive id that
                        // differs from the request's belongs to another request and is skipped.
                        // Ids of 0 or below are accepted as answers.
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        this.canvas.infoDialog.dismiss();
                        switch (currentRequest.getType()) {
                            case 103: {
                                // Registration succeeded, so the new username and password become
                                // the stored sign-in.
                                saveSignIn(currentRequest.getRecordString((short)1), currentRequest.getRecordString((short)2));
                                loadSignIn();
                                this.canvas.showMessage(responses[i].getRecordString((short)1), 12, "Success", 0, 15, 20);
                                break;
                            }
                            case 204: {
                                ChatCanvas.accountActivated = true;
                                this.canvas.showMessage(responses[i].getRecordString((short)1), 18, "Success", 0, 10, 20);
                                break;
                            }
                            case 205: {
                                this.canvas.setCurrentMode(0);
                                ChatCanvas.screenState = 41;
                                // Record 1 of the 205 request becomes originNumber, the sender
                                // sendMessage uses for imType 2.
                                ChatCanvas.originNumber = currentRequest.getRecordString((short)1);
                                break;
                            }
                            case 206: {
                                // Same stage-1 chain as the error path: flag the current service,
                                // move selectedIm to the next code and call connectSelectedIm.
                                if (this.canvas.loginStage == 1) {
                                    if (this.canvas.selectedIm == 85) {
                                        ChatCanvas.msnEnabled = true;
                                        this.canvas.selectedIm = 86;
                                        this.canvas.connectSelectedIm();
                                        break;
                                    }
                                    if (this.canvas.selectedIm == 86) {
                                        ChatCanvas.yahooEnabled = true;
                                        this.canvas.selectedIm = 87;
                                        this.canvas.connectSelectedIm();
                                        break;
                                    }
                                    if (this.canvas.selectedIm == 87) {
                                        ChatCanvas.gtalkEnabled = true;
                                        this.canvas.selectedIm = 88;
                                        this.canvas.connectSelectedIm();
                                        break;
                                    }
                                    if (this.canvas.selectedIm == 88) {
                                        ChatCanvas.aimEnabled = true;
                                        this.canvas.selectedIm = 89;
                                        this.canvas.connectSelectedIm();
                                    }
                                    break;
                                }
                                // Outside stage 1, the flag for selectedIm is set and the contact
                                // view (state 10) is shown.
                                ChatCanvas.screenState = 10;
                                this.canvas.setCurrentMode(0);
                                if (this.canvas.selectedIm == 85) {
                                    ChatCanvas.msnEnabled = true;
                                    break;
                                }
                                if (this.canvas.selectedIm == 86) {
                                    ChatCanvas.yahooEnabled = true;
                                    break;
                                }
                                if (this.canvas.selectedIm == 87) {
                                    ChatCanvas.gtalkEnabled = true;
                                    break;
                                }
                                if (this.canvas.selectedIm == 88) {
                                    ChatCanvas.aimEnabled = true;
                                }
                                break;
                            }
                            case 302: {
                                ChatCanvas.screenState = 10;
                                this.canvas.setCurrentMode(24);
                                this.canvas.showSignInMenu();
                                break;
                            }
                            case 405: {
                                this.canvas.setCurrentMode(0);
                                ChatCanvas.screenState = 10;
                                break;
                            }
                            case 406:
                            case 409:
                            case 410:
                            case 413:
                            case 414: {
                                // 406 and 409 remove the selected contact or group, and 410
                                // renames the selected group from request record 2.
                                if (currentRequest.getType() == 406) {
                                    this.roster.removeEntry(this.canvas.selectedContact);
                                }
                                else if (currentRequest.getType() == 409) {
                                    this.roster.removeEntry(this.canvas.selectedGroup);
                                }
                                else if (currentRequest.getType() == 410) {
                                    this.roster.renameSelectedGroup(currentRequest.getRecordString((short)2));
                                }
                                else if (currentRequest.getType() == 413 || currentRequest.getType() == 414) {
                                    // 413 and 414 remove the oldest entry of
                                    // canvas.pendingRequests, the queue the 412 handler adds to.
                                    synchronized (this.canvas.pendingRequests) {
                                        this.canvas.pendingRequests.removeElementAt(0);
                                    }
                                }
                                ChatCanvas.screenState = 10;
                                this.canvas.setCurrentMode(0);
                                break;
                            }
                            case 411: {
                                // The selected contact is kept in movedContact because removeEntry
                                // drops it from the roster. If removal returns true, it is added
                                // back with field 54 set to the new group id.
                                PacketSender.movedContact = this.canvas.selectedContact;
                                if (this.roster.removeEntry(this.canvas.selectedContact)) {
                                    PacketSender.movedContact.setField(54, new StringBuffer().append(currentRequest.getRecordInt((short)2).intValue()).toString());
                                    this.roster.addContact(PacketSender.movedContact, true, false);
                                }
                                else {
                                    this.roster.selectIndex(this.roster.indexOfContact(currentRequest.getRecordInt((short)1)));
                                }
                                this.canvas.setCurrentMode(0);
                                break;
                            }
                            case 705:
                            case 703:
                            case 706:
                            case 710:
                            case 709:
                            case 417:
                            case 752: {
                                this.canvas.setCurrentMode(0);
                                // For 703 and 705, record 1 is added to the recent numbers, and
                                // the screen becomes 10 unless it is already 10 or 6.
                                if (currentRequest.getType() == 703 || currentRequest.getType() == 705) {
                                    if (ChatCanvas.screenState != 10 && ChatCanvas.screenState != 6) {
                                        ChatCanvas.screenState = 10;
                                    }
                                    ChatCanvas.addRecentNumber(currentRequest.getRecordString((short)1));
                                    break;
                                }
                                break;
                            }
                            case 500: {
                                // Confirmations for imType 2 and imType 9 are shown as dialogs;
                                // the 9 dialog shows the server's text from reply record 1.
                                if (currentRequest.getRecordByte((short)1) == 2) {
                                    this.canvas.showMessage("Your SMS has been sent.", 43, "Sending SMS...", 0, ChatCanvas.screenState, 20);
                                    break;
                                }
                                if (currentRequest.getRecordByte((short)1) == 9) {
                                    this.canvas.showMessage(responses[i].getRecordString((short)1), 43, "Send Mail", 0, ChatCanvas.screenState, 20);
                                    break;
                                }
                                // Only content types 2 and 5 add a "Photo Sent!" line. A missing
                                // record 6 or any other type just ends the wait.
                                if (currentRequest.getRecordShort((short)6) == null || ((currentRequest.getRecordShort((short)6) != 2) && (currentRequest.getRecordShort((short)6) != 5))) {
                                    this.responseReady = true;
                                    this.notify();
                                    // continue, not return: an HTTP body may hold pushes after this reply.
                                    continue;
                                }
                                // Uses the same routing fields as the error path: the contact id
                                // or -1, roomType from record 3 and the target from record 4.
                                this.contactList.addMessage(2, (currentRequest.getRecordInt((short)5) != null) ? currentRequest.getRecordInt((short)5) : -1, "Photo Sent!", currentRequest.getRecordByte((short)1), (currentRequest.getRecordString((short)4) != null) ? currentRequest.getRecordString((short)4).toString() : null, "Info", currentRequest.getRecordByte((short)3), currentRequest.getRecordString((short)4), null, (short)1, -1, -1);
                                break;
                            }
                            case 504: {
                                // Opens the URL returned in reply record 1, or scrapbookUrl when
                                // the reply has none.
                                if (responses[i].getRecordString((short)1) != null) {
                                    this.canvas.openChat(responses[i].getRecordString((short)1), null, 48);
                                    break;
                                }
                                this.canvas.openChat(ChatCanvas.scrapbookUrl, null, 48);
                                break;
                            }
                            case 600: {
                                ChatCanvas.screenState = 10;
                                // Returns to the mode infoDialog recorded when the request was
                                // started.
                                this.canvas.setCurrentMode(this.canvas.infoDialog.getReturnMode());
                                break;
                            }
                            case 704:
                            case 753: {
                                this.canvas.setCurrentMode(0);
                                // 704 and 753 both remove the selected item from the contact list
                                // and return to mode 0.
                                this.contactList.removeSelected();
                                break;
                            }
                            case 800: {
                                // When the 800 request asked for confirmation (record 4 is 1),
                                // origin and destination are saved, pendingState is set to 29, and
                                // a Confirm dialog in mode 22 shows the server's text.
                                if (currentRequest.getRecordByte((short)4) == 1) {
                                    ChatCanvas.messageText = currentRequest.getRecordString((short)1);
                                    ChatCanvas.callbackNumber = currentRequest.getRecordString((short)2);
                                    ChatCanvas.pendingState = 29;
                                    (this.canvas.blockDialog = new ScrollMenu(this.canvas, 22, "Confirm", 0)).setMessage(responses[i].getRecordString((short)1));
                                    this.canvas.setCurrentMode(22);
                                    break;
                                }
                                this.canvas.showMessage(responses[i].getRecordString((short)1), 16, "Success", 0, 10, 20);
                                break;
                            }
                            case 805: {
                                this.canvas.showMessage(responses[i].getRecordString((short)1), 43, "Info", 0, ChatCanvas.screenState, 20);
                                break;
                            }
                            case 900: {
                                this.canvas.showMessage(responses[i].getRecordString((short)1), 16, "Success", 0, 10, 20);
                                break;
                            }
                            case 904: {
                                this.canvas.setCurrentMode(0);
                                ChatCanvas.screenState = 15;
                                break;
                            }
                            case 907: {
                                // At login stage 3, the logged-in flag for selectedIm is cleared,
                                // the stage becomes 4 and the sign-in menu is shown.
                                if (this.canvas.loginStage == 3) {
                                    if (this.canvas.selectedIm == 85) {
                                        ChatCanvas.msnLoggedIn = false;
                                    }
                                    if (this.canvas.selectedIm == 86) {
                                        ChatCanvas.yahooLoggedIn = false;
                                    }
                                    if (this.canvas.selectedIm == 87) {
                                        ChatCanvas.gtalkLoggedIn = false;
                                    }
                                    if (this.canvas.selectedIm == 88) {
                                        ChatCanvas.aimLoggedIn = false;
                                    }
                                    this.canvas.loginStage = 4;
                                    this.canvas.showSignInMenu();
                                    break;
                                }
                                // Otherwise each service whose username record is present in the
                                // sent 907 packet is marked logged in. Keys 15, 18, 24 and 21 are
                                // the same ones the 906 handler reads for the setup forms.
                                if (currentRequest.getRecordString((short)15) != null) {
                                    ChatCanvas.msnLoggedIn = true;
                                }
                                if (currentRequest.getRecordString((short)18) != null) {
                                    ChatCanvas.yahooLoggedIn = true;
                                }
                                if (currentRequest.getRecordString((short)24) != null) {
                                    ChatCanvas.gtalkLoggedIn = true;
                                }
                                if (currentRequest.getRecordString((short)21) != null) {
                                    ChatCanvas.aimLoggedIn = true;
                                }
                                // At stage 0 login goes on with advanceLogin(3); at any other
                                // stage it moves to stage 4 and the sign-in menu.
                                if (this.canvas.loginStage == 0) {
                                    this.canvas.advanceLogin(3);
                                    break;
                                }
                                this.canvas.loginStage = 4;
                                ChatCanvas.screenState = 10;
                                this.canvas.showSignInMenu();
                                break;
                            }
                            case 910: {
                                // Page types 1, 3, 4, 5 and 6 cache the returned URL in the
                                // matching ChatCanvas field; other page types are opened without
                                // being cached.
                                switch (this.currentRequest.getRecord((short)1).getByte()) {
                                    case 1: {
                                        ChatCanvas.scrapbookUrl = responses[i].getRecordString((short)1);
                                        break;
                                    }
                                    case 3: {
                                        ChatCanvas.profileUrl = responses[i].getRecordString((short)1);
                                        break;
                                    }
                                    case 4: {
                                        ChatCanvas.accountUrl = responses[i].getRecordString((short)1);
                                        break;
                                    }
                                    case 5: {
                                        ChatCanvas.communityUrl = responses[i].getRecordString((short)1);
                                        break;
                                    }
                                    case 6: {
                                        ChatCanvas.photoUrl = responses[i].getRecordString((short)1);
                                        break;
                                    }
                                }
                                this.canvas.openChat(responses[i].getRecordString((short)1), null, (this.currentRequest.getRecord((short)1).getByte() == 2) ? 44 : 48);
                                break;
                            }
                        }
                        // Every type-1 reply that passes the session check ends the wait,
                        // including request types with no case above.
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    // Type 3 ends the wait. On screen 42 or 13 it first saves the current mode as
                    // setting 10, and the host and port as server settings 1 and 2, which
                    // ensureConnected reads next time.
                    case 3: {
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        if (ChatCanvas.screenState == 42 || ChatCanvas.screenState == 13) {
                            this.canvas.infoDialog.dismiss();
                            this.canvas.setCurrentMode(0);
                            ChatCanvas.saveSetting(10, Main.connectionMode);
                            ChatCanvas.saveServerSetting(1, NetworkThread.gatewayHost);
                            ChatCanvas.saveServerSetting(2, NetworkThread.clientVersion);
                            // connectionTypeForm picks the next screen: 15 when set, 43 otherwise.
                            if (ChatCanvas.connectionTypeForm) {
                                ChatCanvas.screenState = 15;
                            }
                            else {
                                ChatCanvas.screenState = 43;
                            }
                            // The link is closed and dropped after saving, so the next request
                            // connects again with the saved values.
                            this.connection.disconnect();
                            this.connection = null;
                        }
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 5: {
                        // Type 5 stores an alert text and its type byte in ChatCanvas; it does not
                        // end the wait.
                        ChatCanvas.pendingAlert = responses[i].getRecordString((short)2);
                        ChatCanvas.alertType = responses[i].getRecordByte((short)3);
                        continue;
                    }
                    case 6: {
                        // Type 6 opens a form chosen by int record 1 of the request: 1 Search
                        // Room, 2 Create Room, 4 or 34 Make Call, 5 Registration Help. Other
                        // values open nothing but still return to mode 0 and end the wait.
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        this.canvas.infoDialog.dismiss();
                        if (currentRequest.getRecordInt((short)1) == 1) {
                            this.canvas.alertForm = new FormScreen("Search Room", 35, responses[i].getRecordString((short)1));
                            ChatCanvas.screenState = 35;
                        }
                        else if (currentRequest.getRecordInt((short)1) == 2) {
                            this.canvas.alertForm = new FormScreen("Create Room", 12, responses[i].getRecordString((short)1));
                            ChatCanvas.screenState = 12;
                        }
                        else if (currentRequest.getRecordInt((short)1) != 4 && currentRequest.getRecordInt((short)1) != 34) {
                            if (currentRequest.getRecordInt((short)1) == 5) {
                                this.canvas.alertForm = new FormScreen("Registration Help?", 36, responses[i].getRecordString((short)1));
                                ChatCanvas.screenState = 36;
                            }
                        }
                        else {
                            this.canvas.alertForm = new FormScreen("Make Call", 18, responses[i].getRecordString((short)1));
                            ChatCanvas.screenState = 18;
                        }
                        this.canvas.setCurrentMode(0);
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 102: {
                        // Type 102 puts the registration resources in the static
                        // FormScreen.resources before the form is built.
                        ChatCanvas.screenState = 30;
                        FormScreen.resources = responses[i];
                        this.canvas.currentForm = new FormScreen("Registration", 30, null);
                        this.canvas.setCurrentMode(0);
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 104: {
                        // Type 104 reports a registration error. Records 2 and 3 are added to the
                        // resources stored by an earlier 102, which must already be set. The new
                        // form is refilled from the 103 request's records 1 to 3, or with empty
                        // strings when no request is pending.
                        this.canvas.infoDialog.dismiss();
                        FormScreen.resources.addRecord(new Attribute((short)2, responses[i].getRecordString((short)2)));
                        FormScreen.resources.addRecord(new Attribute((short)3, responses[i].getRecordBytes((short)3)));
                        this.canvas.currentForm = new FormScreen("Registration", 30, null);
                        this.canvas.currentForm.setValueForLabel("Username", (this.currentRequest == null) ? "" : this.currentRequest.getRecordString((short)1));
                        this.canvas.currentForm.setValueForLabel("Password", (this.currentRequest == null) ? "" : this.currentRequest.getRecordString((short)2));
                        this.canvas.currentForm.setValueForLabel("Mobile Number", (this.currentRequest == null) ? "" : this.currentRequest.getRecordString((short)3));
                        this.canvas.showMessage(responses[i].getRecordString((short)1), ChatCanvas.pendingState, "Error", 0, 30, 21);
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 201: {
                        // Type 201 is the login challenge. Record 2 becomes
                        // NetworkThread.sessionId, and record 1 is hashed with the stored
                        // password. The 202 answer is queued behind whatever is already pending.
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        NetworkThread.sessionId = responses[i].getRecordString((short)2);
                        this.canvas.infoDialog.updateMessage("Logging in...");
                        this.sendLoginHash(PacketSender.signInCredentials[1], responses[i].getRecordString((short)1));
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 203: {
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        // Type 203 ends authentication; loggedIn from here on lets a 301 or a
                        // disconnect tear the session down.
                        this.loggedIn = true;
                        ChatCanvas.originNumber = responses[i].getRecordString((short)1);
                        ChatCanvas.accountActivated = (responses[i].getRecordByte((short)2) != 0);
                        // For each service byte, a nonzero value sets the LoggedIn flag and
                        // exactly 2 also sets Enabled. For example, 2 in record 6 sets both
                        // msnLoggedIn and msnEnabled, while 1 sets only msnLoggedIn. Records 2, 6,
                        // 7, 8 and 17 are compared unboxed, so a reply missing one throws, and run
                        // hands that to handleDisconnect.
                        ChatCanvas.msnLoggedIn = (responses[i].getRecordByte((short)6) != 0);
                        ChatCanvas.msnEnabled = (responses[i].getRecordByte((short)6) == 2);
                        ChatCanvas.gtalkLoggedIn = (responses[i].getRecordByte((short)17) != 0);
                        ChatCanvas.gtalkEnabled = (responses[i].getRecordByte((short)17) == 2);
                        ChatCanvas.yahooLoggedIn = (responses[i].getRecordByte((short)8) != 0);
                        ChatCanvas.yahooEnabled = (responses[i].getRecordByte((short)8) == 2);
                        ChatCanvas.aimLoggedIn = (responses[i].getRecordByte((short)7) != 0);
                        ChatCanvas.aimEnabled = (responses[i].getRecordByte((short)7) == 2);
                        ChatCanvas.amount = responses[i].getRecordString((short)11);
                        responses[i].getRecordString((short)12);
                        // unreadMailCount is taken from record 14 only when a mail URL is present
                        // in record 13.
                        if ((ChatCanvas.mailUrl = responses[i].getRecordString((short)13)) != null) {
                            ChatCanvas.unreadMailCount = responses[i].getRecordInt((short)14);
                        }
                        if (responses[i].getRecordByte((short)18) != null) {
                            ChatCanvas.callThroughAvailable = (responses[i].getRecordByte((short)18) == 1);
                        }
                        // The roster and every list filled by 911 pushes are emptied, so the
                        // pushes that follow login fill them again without duplicates.
                        Roster.reset();
                        ChatCanvas.publicRoomItems.removeAllElements();
                        ChatCanvas.roomUserMenuItems.removeAllElements();
                        ChatCanvas.msnMenuItems.removeAllElements();
                        ChatCanvas.yahooMenuItems.removeAllElements();
                        ChatCanvas.gtalkMenuItems.removeAllElements();
                        ChatCanvas.aimMenuItems.removeAllElements();
                        ChatCanvas.icqMenuItems.removeAllElements();
                        ChatCanvas.groupMenuItems.removeAllElements();
                        new StringBuffer("Amount (").append(ChatCanvas.amount).append(")").toString();
                        if (responses[i].getRecordString((short)3) != null) {
                            // Record 3 is either announcement text, when record 4 is 1, or a URL,
                            // for any other value.
                            if ((ChatCanvas.announcementType = responses[i].getRecordByte((short)4)) == 1) {
                                ChatCanvas.announcement = responses[i].getRecordString((short)3);
                            }
                            else {
                                ChatCanvas.announcementUrl = responses[i].getRecordString((short)3);
                            }
                        }
                        // A new emoticon size from the server is saved as setting 12, and the icon
                        // grid is laid out again and pruned.
                        if (responses[i].getRecordInt((short)16) != null && ChatCanvas.emoticonSize != responses[i].getRecordInt((short)16)) {
                            ChatCanvas.emoticonSize = responses[i].getRecordInt((short)16);
                            ChatCanvas.saveSetting(12, ChatCanvas.emoticonSize);
                            IconGrid.recalcLayout();
                            IconGrid.pruneSettings();
                        }
                        this.canvas.infoDialog.updateMessage("Visit www.modsite.example");
                        // Login then requests type 400. Its completion is the 403 reply, and in
                        // socket mode run waits up to 90 seconds for it.
                        this.sendEmpty((short)400);
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 207: {
                        // Type 207 reports a service's status. When record 2 is 1, the service
                        // given by record 1 (2, 4, 6 or 3) is enabled. These codes differ from the
                        // selectedIm codes 85 to 88 and from the numbers passed to
                        // markImDisconnected.
                        if (responses[i].getRecordByte((short)2) == 1) {
                            if (responses[i].getRecordByte((short)1) == 2) {
                                ChatCanvas.msnEnabled = true;
                                continue;
                            }
                            if (responses[i].getRecordByte((short)1) == 4) {
                                ChatCanvas.yahooEnabled = true;
                                continue;
                            }
                            if (responses[i].getRecordByte((short)1) == 6) {
                                ChatCanvas.gtalkEnabled = true;
                                continue;
                            }
                            if (responses[i].getRecordByte((short)1) == 3) {
                                ChatCanvas.aimEnabled = true;
                            }
                            continue;
                        }
                        // Otherwise the service that is enabled and matches record 1 is disabled,
                        // its roster entries are marked, and an error dialog with the text from
                        // record 3 is shown in mode 21.
                        if (ChatCanvas.msnEnabled && responses[i].getRecordByte((short)1) == 2) {
                            this.canvas.errorDialog = new ScrollMenu(this.canvas, 21, "MSN", 0);
                            this.roster.markImDisconnected(1);
                            ChatCanvas.msnEnabled = false;
                        }
                        else if (ChatCanvas.yahooEnabled && responses[i].getRecordByte((short)1) == 4) {
                            this.canvas.errorDialog = new ScrollMenu(this.canvas, 21, "Yahoo!", 0);
                            this.roster.markImDisconnected(2);
                            ChatCanvas.yahooEnabled = false;
                        }
                        else if (ChatCanvas.gtalkEnabled && responses[i].getRecordByte((short)1) == 6) {
                            this.canvas.errorDialog = new ScrollMenu(this.canvas, 21, "Google Talk", 0);
                            this.roster.markImDisconnected(4);
                            ChatCanvas.gtalkEnabled = false;
                        }
                        else if (ChatCanvas.aimEnabled && responses[i].getRecordByte((short)1) == 3) {
                            this.canvas.errorDialog = new ScrollMenu(this.canvas, 21, "AIM", 0);
                            this.roster.markImDisconnected(3);
                            ChatCanvas.aimEnabled = false;
                        }
                        this.canvas.errorDialog.updateMessage(responses[i].getRecordString((short)3));
                        this.canvas.setCurrentMode(21);
                        continue;
                    }
                    case 301: {
                        // Type 301 is a forced logout; run also builds one when a socket reply
                        // never arrives. It tears down only while logged in, but it always ends
                        // the wait.
                        if (this.loggedIn) {
                            this.connected = false;
                            this.canvas.infoDialog.dismiss();
                            if (this.connection != null) {
                                this.connection.disconnect();
                                this.connection = null;
                                Main.connectionMode = (ChatCanvas.getSetting(10) == Main.HTTP_MODE) ? Main.HTTP_MODE : Main.SOCKET_MODE;
                            }
                            this.loggedIn = false;
                            this.canvas.showMessage(responses[i].getRecordString((short)1), ChatCanvas.pendingState, "Error", -1, ChatCanvas.screenState, 21);
                            // Makes the canvas the current display again and rebuilds the menus
                            // for the logged-out state.
                            this.canvas.display.setCurrent(this.canvas);
                            this.canvas.buildMenus();
                        }
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 401: {
                        // Type 401 describes a group, with its name in record 2 and its id in
                        // record 1.
                        final TagData tagData = new TagData(responses[i].getRecordString((short)2), responses[i].getRecordInt((short)1), false, 0);
                        // When unsolicited (no request pending, or a positive id from another
                        // request), the group is added with the second flag true.
                        if (currentRequest == null || (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0)) {
                            this.roster.addContact(tagData, true, false);
                        }
                        else {
                            // The reply to an add-group request (408) adds the group, returns to
                            // the contact view and ends the wait.
                            if (currentRequest != null && currentRequest.getType() == 408) {
                                ChatCanvas.screenState = 10;
                                this.canvas.setCurrentMode(0);
                                this.canvas.infoDialog.dismiss();
                                this.roster.addContact(tagData, true, false);
                                this.responseReady = true;
                                this.notify();
                                continue;
                            }
                            // During any other request, the group is added only if its id is not
                            // already in the roster, and the wait goes on.
                            if (this.roster.indexOfGroup(tagData.groupId) != -1) {
                                continue;
                            }
                            this.roster.addContact(tagData, false, false);
                            continue;
                        }
                        continue;
                    }
                    case 402: {
                        // Type 402 describes a contact. Record 1, the id later given to
                        // indexOfContact, becomes field 53; record 2 becomes field 54, the field
                        // the 411 move sets to the group id; record 3 becomes field 4 and record 8
                        // field 1.
                        final TagData contact = PacketSender.receivedContact = new TagData(null, 99, -1, 0);
                        contact.setField(53, new StringBuffer().append(responses[i].getRecordInt((short)1)).toString());
                        if (responses[i].getRecordInt((short)2) != null) {
                            PacketSender.receivedContact.setField(54, new StringBuffer().append(responses[i].getRecordInt((short)2)).toString());
                        }
                        if (responses[i].getRecordString((short)3) != null) {
                            PacketSender.receivedContact.setField(4, responses[i].getRecordString((short)3));
                        }
                        if (responses[i].getRecordString((short)8) != null) {
                            PacketSender.receivedContact.setField(1, responses[i].getRecordString((short)8));
                        }
                        // Each service adds a name field and a presence field; a missing presence
                        // byte is stored as 99, but record 13 must be present whenever record 12
                        // is. Field 69 takes the presence of the first service found in the order
                        // 12, 14, 18, 22, 16.
                        boolean presenceSet = false;
                        if (responses[i].getRecordString((short)12) != null) {
                            PacketSender.receivedContact.setField(57, responses[i].getRecordString((short)12));
                            PacketSender.receivedContact.setField(58, new StringBuffer().append(responses[i].getRecordByte((short)13).byteValue()).toString());
                            PacketSender.receivedContact.setField(69, String.valueOf(PacketSender.receivedContact.servicePresence));
                            presenceSet = true;
                        }
                        if (responses[i].getRecordString((short)14) != null) {
                            PacketSender.receivedContact.setField(59, responses[i].getRecordString((short)14));
                            PacketSender.receivedContact.setField(60, new StringBuffer().append((responses[i].getRecordByte((short)15) != null) ? responses[i].getRecordByte((short)15) : 99).toString());
                            if (!presenceSet) {
                                PacketSender.receivedContact.setField(69, String.valueOf(PacketSender.receivedContact.msnPresence));
                                presenceSet = true;
                            }
                        }
                        if (responses[i].getRecordString((short)18) != null) {
                            PacketSender.receivedContact.setField(75, responses[i].getRecordString((short)18));
                            PacketSender.receivedContact.setField(76, new StringBuffer().append((responses[i].getRecordByte((short)19) != null) ? responses[i].getRecordByte((short)19) : 99).toString());
                            if (!presenceSet) {
                                PacketSender.receivedContact.setField(69, String.valueOf(PacketSender.receivedContact.yahooPresence));
                                presenceSet = true;
                            }
                        }
                        if (responses[i].getRecordString((short)22) != null) {
                            PacketSender.receivedContact.setField(79, responses[i].getRecordString((short)22));
                            PacketSender.receivedContact.setField(80, new StringBuffer().append((responses[i].getRecordByte((short)23) != null) ? responses[i].getRecordByte((short)23) : 99).toString());
                            if (!presenceSet) {
                                PacketSender.receivedContact.setField(69, String.valueOf(PacketSender.receivedContact.gtalkPresence));
                                presenceSet = true;
                            }
                        }
                        if (responses[i].getRecordString((short)16) != null) {
                            PacketSender.receivedContact.setField(77, responses[i].getRecordString((short)16));
                            PacketSender.receivedContact.setField(78, new StringBuffer().append((responses[i].getRecordByte((short)17) != null) ? responses[i].getRecordByte((short)17) : 99).toString());
                            if (!presenceSet) {
                                PacketSender.receivedContact.setField(69, String.valueOf(PacketSender.receivedContact.aimPresence));
                            }
                        }
                        // The contact answers the current request when the ids match or the reply
                        // id is 0 or below, and the request was 405, 407 or 413.
                        if (currentRequest != null && (responses[i].getSessionId() == currentRequest.getSessionId() || responses[i].getSessionId() <= 0) && (currentRequest.getType() == 405 || currentRequest.getType() == 407 || currentRequest.getType() == 413)) {
                            this.canvas.infoDialog.dismiss();
                            this.canvas.setCurrentMode(0);
                            // For an edit (407), the old selected entry is removed first so that
                            // the added contact replaces it.
                            if (currentRequest.getType() == 407) {
                                this.roster.removeEntry(this.canvas.selectedContact);
                            }
                            if (currentRequest.getType() == 413) {
                                synchronized (this.canvas.pendingRequests) {
                                    this.canvas.pendingRequests.removeElementAt(0);
                                }
                            }
                            this.roster.addContact(PacketSender.receivedContact, true, false);
                            // With no conversation selected, the contact view (10) is shown.
                            // Otherwise state 6 is shown, and if that conversation's username
                            // equals the contact's, its buddy record is updated.
                            if (this.contactList.getSelectedIndex() == -1) {
                                ChatCanvas.screenState = 10;
                            }
                            else {
                                ChatCanvas.screenState = 6;
                                if (this.contactList.getItem(this.contactList.getSelectedIndex()).getUsername() != null && this.contactList.getItem(this.contactList.getSelectedIndex()).getUsername().equals(PacketSender.receivedContact.username)) {
                                    this.contactList.getItem(this.contactList.getSelectedIndex()).setBuddy(PacketSender.receivedContact);
                                }
                            }
                            // Clearing the local copy makes any later 402 in the same array take
                            // the unsolicited path below.
                            currentRequest = null;
                            this.responseReady = true;
                            this.notify();
                            continue;
                        }
                        // Unsolicited contacts, and contacts sent during other requests, replace
                        // any entry with the same id before being added.
                        final int index = this.roster.indexOfContact(responses[i].getRecordInt((short)1));
                        if (index != -1) {
                            this.roster.removeEntry(Roster.getEntry(index));
                        }
                        this.roster.addContact(PacketSender.receivedContact, false, false);
                        continue;
                    }
                    // Type 403 ends the contact list load. Selections are reset, login advances,
                    // and connected is set so that run starts sending keep-alives.
                    case 403: {
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        this.canvas.infoDialog.dismiss();
                        this.canvas.setCurrentMode(0);
                        this.roster.selectIndex(0);
                        this.contactList.select(-1);
                        this.canvas.advanceLogin(0);
                        // The connection mode is saved as setting 10 only while that setting still
                        // reads -1.
                        if (ChatCanvas.getSetting(10) == -1) {
                            ChatCanvas.saveSetting(10, Main.connectionMode);
                        }
                        this.connected = true;
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 404: {
                        // Type 404 is a presence push for the contact id in record 1, with -1 for
                        // each missing byte. The arguments are records 2, 3, 5, 4 and 7, in that
                        // order.
                        this.roster.updatePresence(responses[i].getRecordInt((short)1), (responses[i].getRecordByte((short)2) != null) ? responses[i].getRecordByte((short)2) : -1, (responses[i].getRecordByte((short)3) != null) ? responses[i].getRecordByte((short)3) : -1, (responses[i].getRecordByte((short)5) != null) ? responses[i].getRecordByte((short)5) : -1, (responses[i].getRecordByte((short)4) != null) ? responses[i].getRecordByte((short)4) : -1, (responses[i].getRecordByte((short)7) != null) ? responses[i].getRecordByte((short)7) : -1);
                        continue;
                    }
                    case 412: {
                        // Type 412 queues a two-string request under the vector's lock; later 413
                        // or 414 replies remove entries from the front.
                        synchronized (this.canvas.pendingRequests) {
                            final String[] request = { responses[i].getRecordString((short)1), responses[i].getRecordString((short)2) };
                            this.canvas.pendingRequests.addElement(request);
                            continue;
                        }
                    }
                    case 416: {
                        // Type 416 lists blocked users as names each ending in ';'. For example
                        // "ann;bob;" gives two items. A final name without its ';' makes indexOf
                        // return -1 and substring throw.
                        this.canvas.infoDialog.dismiss();
                        this.canvas.currentMenu = new ScrollMenu(this.canvas, 34, "Blocked Users", 29);
                        String blockedUser;
                        int end;
                        for (int j = 0; responses[i].getRecordString((short)2) != null && j < responses[i].getRecordString((short)2).length(); j = end + 1) {
                            end = responses[i].getRecordString((short)2).indexOf(";", j);
                            blockedUser = responses[i].getRecordString((short)2).substring(j, end);
                            this.canvas.currentMenu.addItem(-1, blockedUser, (byte)1, null, -1);
                        }
                        // An empty list shows a message that returns to mode 3, instead of opening
                        // the menu in mode 34.
                        if (this.canvas.currentMenu.getItemCount() == 0) {
                            this.canvas.showMessage("Your block list is empty.", ChatCanvas.pendingState, "Error", 3, ChatCanvas.screenState, 21);
                        }
                        else {
                            this.canvas.setCurrentMode(34);
                        }
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 503: {
                        // Type 503 sets the unread mail count and does not end the wait.
                        ChatCanvas.unreadMailCount = responses[i].getRecordInt((short)1);
                        continue;
                    }
                    case 502: {
                        // Type 502 is passed to queueMessage while holding canvas.contactList's
                        // monitor.
                        synchronized (this.canvas.contactList) {
                            this.canvas.queueMessage(responses[i]);
                            continue;
                        }
                    }
                    case 500: {
                        // Type 500 is an incoming message. A roomType of 2 or 3 in record 3 sends
                        // it to the room conversation named in record 4, as kind 4 when record 9
                        // is present and kind 1 otherwise. Any other roomType goes to a private
                        // conversation keyed by record 5, or -1, with record 2 as sender. Records
                        // 12 and 13 default to -1.
                        if (responses[i].getRecordByte((short)3) == 3 || responses[i].getRecordByte((short)3) == 2) {
                            this.contactList.addMessage((responses[i].getRecordByte((short)9) != null) ? 4 : 1, -1, responses[i].getRecordString((short)8), responses[i].getRecordByte((short)1), null, responses[i].getRecordString((short)2), responses[i].getRecordByte((short)3), responses[i].getRecordString((short)4), responses[i].getRecordString((short)11), responses[i].getRecordShort((short)6), (responses[i].getRecordInt((short)12) != null) ? responses[i].getRecordInt((short)12) : -1, (responses[i].getRecordInt((short)13) != null) ? responses[i].getRecordInt((short)13) : -1);
                            continue;
                        }
                        this.contactList.addMessage(1, (responses[i].getRecordInt((short)5) != null) ? responses[i].getRecordInt((short)5) : -1, responses[i].getRecordString((short)8), responses[i].getRecordByte((short)1), responses[i].getRecordString((short)2), responses[i].getRecordString((short)2), responses[i].getRecordByte((short)3), null, responses[i].getRecordString((short)11), responses[i].getRecordShort((short)6), (responses[i].getRecordInt((short)12) != null) ? responses[i].getRecordInt((short)12) : -1, (responses[i].getRecordInt((short)13) != null) ? responses[i].getRecordInt((short)13) : -1);
                        continue;
                    }
                    case 750: {
                        // Type 750 starts a group chat. As the answer to this client's 751 request
                        // it passes null as the second argument and ends the wait; otherwise
                        // record 2 is passed and the wait goes on.
                        if (currentRequest != null && currentRequest.getType() == 751 && (responses[i].getSessionId() == currentRequest.getSessionId() || responses[i].getSessionId() <= 0)) {
                            this.canvas.infoDialog.dismiss();
                            this.contactList.startGroupChat(responses[i].getRecordString((short)1), null);
                            this.responseReady = true;
                            this.notify();
                        }
                        else {
                            this.contactList.startGroupChat(responses[i].getRecordString((short)1), responses[i].getRecordString((short)2));
                        }
                        this.canvas.setCurrentMode(0);
                        continue;
                    }
                    case 701: {
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        // Type 701 is one room entry. For a recent-rooms request it is stored as
                        // is in canvas.chatRooms. Otherwise it is added to the Chat Rooms menu
                        // with detail "(record 4/record 3)", so 12 and 25 give "(12/25)".
                        if (currentRequest.getType() == 700 && currentRequest.getRecordString((short)3) != null) {
                            this.canvas.chatRooms.addElement(responses[i]);
                            continue;
                        }
                        // A new menu is started when there is none or the current one is not mode
                        // 7.
                        if (this.canvas.currentMenu == null || this.canvas.currentMenu.mode != 7) {
                            this.canvas.currentMenu = new ScrollMenu(this.canvas, 7, "Chat Rooms", 0);
                        }
                        this.canvas.currentMenu.addItem(40, responses[i].getRecordString((short)1), (byte)1, new StringBuffer("(").append(responses[i].getRecordInt((short)4)).append("/").append(responses[i].getRecordInt((short)3)).append(")").toString(), -1);
                        continue;
                    }
                    case 702: {
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        // Type 702 closes a listing, with the page count in record 1.
                        this.canvas.infoDialog.dismiss();
                        if (currentRequest.getType() == 700 && currentRequest.getRecordString((short)3) != null) {
                            this.canvas.showChatRooms();
                        }
                        else {
                            // With no items, an error is shown, the canvas repaints and the wait
                            // ends; the menu is not shown.
                            if (this.canvas.currentMenu == null || this.canvas.currentMenu.getItemCount() == 0) {
                                this.canvas.showMessage("No chat rooms found.", ChatCanvas.pendingState, "Error", 7, ChatCanvas.screenState, 21);
                                ((Canvas)this.canvas).repaint();
                                this.responseReady = true;
                                this.notify();
                                continue;
                            }
                            // The title shows the current page over the page count. A separator is
                            // added when Next or Previous will follow; Next appears below the last
                            // page and Previous after the first. Page 2 of 5 gets "Chat Rooms
                            // (2/5)" and both entries; page 1 of 1 gets neither.
                            this.canvas.currentMenu.title = new StringBuffer("Chat Rooms (").append(ChatCanvas.roomPage).append("/").append(responses[i].getRecordByte((short)1).byteValue()).append(")").toString();
                            if (ChatCanvas.roomPage < responses[i].getRecordByte((short)1) || ChatCanvas.roomPage > 1) {
                                this.canvas.currentMenu.addItem(-1, null, (byte)1, null, -1);
                            }
                            if (ChatCanvas.roomPage < responses[i].getRecordByte((short)1)) {
                                this.canvas.currentMenu.addItem(-1, "Next", (byte)1, null, 4);
                            }
                            if (ChatCanvas.roomPage > 1) {
                                this.canvas.currentMenu.addItem(-1, "Previous", (ChatCanvas.roomPage == 1) ? ((byte)2) : ((byte)1), null, 5);
                            }
                        }
                        ChatCanvas.screenState = 10;
                        this.canvas.setCurrentMode(7);
                        // An optional note in record 2 is shown over the menu and returns to the
                        // menu's mode.
                        if (responses[i].getRecordString((short)2) != null) {
                            this.canvas.showMessage(responses[i].getRecordString((short)2), 43, "Info", this.canvas.getCurrentMode(), ChatCanvas.screenState, 20);
                        }
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 755:
                    case 708: {
                        // Types 708 and 755 deliver a room's users, and pendingState picks the
                        // menu. 39 builds Kick User, 105 Mute User, 44 Emote Target, 40 View
                        // User's Profile, 41 Private Chat and 42 Add to Contact List; any other
                        // state keeps the current menu.
                        this.canvas.infoDialog.dismiss();
                        Vector<String> admins = new Vector<String>();
                        Vector<String> mutedUsers = new Vector<String>();
                        if (ChatCanvas.pendingState == 39) {
                            this.canvas.currentMenu = new ScrollMenu(this.canvas, 30, "Kick User", 0);
                            this.canvas.setCurrentMode(30);
                        }
                        else if (ChatCanvas.pendingState == 105) {
                            this.canvas.currentMenu = new ScrollMenu(this.canvas, 42, "Mute User", 0);
                            this.canvas.setCurrentMode(42);
                        }
                        else if (ChatCanvas.pendingState == 40 || ChatCanvas.pendingState == 44) {
                            if (ChatCanvas.pendingState == 44) {
                                this.canvas.currentMenu = new ScrollMenu(this.canvas, 33, "Emote Target", 0);
                            }
                            else {
                                this.canvas.currentMenu = new ScrollMenu(this.canvas, 33, "View User's Profile", 0);
                            }
                            this.canvas.setCurrentMode(33);
                        }
                        else if (ChatCanvas.pendingState == 41) {
                            this.canvas.currentMenu = new ScrollMenu(this.canvas, 31, "Private Chat", 0);
                            this.canvas.setCurrentMode(31);
                        }
                        else if (ChatCanvas.pendingState == 42) {
                            this.canvas.currentMenu = new ScrollMenu(this.canvas, 35, "Add to Contact List", 0);
                            this.canvas.setCurrentMode(35);
                        }
                        int end;
                        // Records 3 (admins), 4 (muted) and 2 (users) are lists of names, each
                        // ending in ';'. A name without its ';' makes indexOf return -1 and
                        // substring throw.
                        for (int k = 0; responses[i].getRecordString((short)3) != null && k < responses[i].getRecordString((short)3).length(); k = end + 1) {
                            end = responses[i].getRecordString((short)3).indexOf(";", k);
                            admins.addElement(responses[i].getRecordString((short)3).substring(k, end));
                        }
                        int start = 0;
                        if (responses[i].getRecordString((short)4) != null) {
                            while (start < responses[i].getRecordString((short)4).length()) {
                                final int mutedEnd = responses[i].getRecordString((short)4).indexOf(";", start);
                                mutedUsers.addElement(responses[i].getRecordString((short)4).substring(start, mutedEnd));
                                start = mutedEnd + 1;
                            }
                        }
                        int k = 0;
                        if (responses[i].getRecordString((short)2) != null) {
                            while (k < responses[i].getRecordString((short)2).length()) {
                                final int userEnd = responses[i].getRecordString((short)2).indexOf(";", k);
                                final String roomUser = responses[i].getRecordString((short)2).substring(k, userEnd);
                                // Each user is added with action 3. A muted user is replaced by an
                                // action-2 item, with "(Un-mute)" detail only in the mute menu,
                                // and an admin gets "(Admin)" detail.
                                this.canvas.currentMenu.addItem(73, roomUser, (byte)1, null, 3);
                                for (int l = 0; l < mutedUsers.size(); ++l) {
                                    if (roomUser.equals(mutedUsers.elementAt(l).toString())) {
                                        this.canvas.currentMenu.replaceItem(this.canvas.currentMenu.getItemCount() - 1, 73, roomUser, (byte)1, (ChatCanvas.pendingState == 105) ? "(Un-mute)" : null, 2, null);
                                        break;
                                    }
                                }
                                for (int l = 0; l < admins.size(); ++l) {
                                    if (roomUser.equals(admins.elementAt(l).toString())) {
                                        this.canvas.currentMenu.setItemDetail(this.canvas.currentMenu.getItemCount() - 1, "(Admin)");
                                        break;
                                    }
                                }
                                k = userEnd + 1;
                            }
                        }
                        // The add-contact menu with one item or fewer shows the empty-room
                        // message. The private-chat menu gets an Enter Username entry and a
                        // separator put at the top.
                        if (this.canvas.getCurrentMode() == 35 && this.canvas.currentMenu.getItemCount() <= 1) {
                            this.canvas.showMessage("The chat room is empty.", ChatCanvas.pendingState, "Error", 0, ChatCanvas.screenState, 21);
                        }
                        else if (this.canvas.getCurrentMode() == 31) {
                            this.canvas.currentMenu.insertItem(-1, 0, "Enter Username", (byte)1, null);
                            this.canvas.currentMenu.insertItem(-1, 1, null, (byte)1, null);
                        }
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 804: {
                        // In type 804, record 1 is kept as messageText. A confirmation text in
                        // record 2 opens a Confirm dialog with pendingState 28; without one,
                        // callThrough runs at once. This happens even for unsolicited 804s; only
                        // ending the wait depends on the session check.
                        ChatCanvas.messageText = responses[i].getRecordString((short)1);
                        if (responses[i].getRecordString((short)2) != null) {
                            ChatCanvas.pendingState = 28;
                            (this.canvas.blockDialog = new ScrollMenu(this.canvas, 22, "Confirm", 0)).setMessage(responses[i].getRecordString((short)2));
                            this.canvas.setCurrentMode(22);
                        }
                        else {
                            this.canvas.callThrough(ChatCanvas.messageText);
                        }
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        ChatCanvas.screenState = 10;
                        this.canvas.infoDialog.dismiss();
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 906: {
                        if (currentRequest == null) {
                            continue;
                        }
                        if (responses[i].getSessionId() != currentRequest.getSessionId() && responses[i].getSessionId() > 0) {
                            continue;
                        }
                        // Type 906 returns account data. The packet is kept as
                        // canvas.accountPacket, which sendProfileUpdate later re-sends as 907. A
                        // setup form for selectedIm (85 to 88) is filled from that service's
                        // username record.
                        this.canvas.accountPacket = responses[i];
                        if (this.canvas.selectedIm == 85) {
                            this.canvas.currentForm = new FormScreen("MSN Setup", 22, "MSN");
                            if (responses[i].getRecordString((short)15) != null) {
                                this.canvas.currentForm.setLoginFields(responses[i].getRecordString((short)15), null);
                            }
                        }
                        else if (this.canvas.selectedIm == 86) {
                            this.canvas.currentForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                            if (responses[i].getRecordString((short)18) != null) {
                                this.canvas.currentForm.setLoginFields(responses[i].getRecordString((short)18), null);
                            }
                        }
                        else if (this.canvas.selectedIm == 88) {
                            this.canvas.currentForm = new FormScreen("AIM Setup", 22, "AIM");
                            if (responses[i].getRecordString((short)21) != null) {
                                this.canvas.currentForm.setLoginFields(responses[i].getRecordString((short)21), null);
                            }
                        }
                        else if (this.canvas.selectedIm == 87) {
                            this.canvas.currentForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
                            if (responses[i].getRecordString((short)24) != null) {
                                this.canvas.currentForm.setLoginFields(responses[i].getRecordString((short)24), null);
                            }
                        }
                        // Screen state 22 shows the setup form, and the wait ends.
                        ChatCanvas.screenState = 22;
                        this.canvas.setCurrentMode(0);
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 911: {
                        // Type 911 pushes a menu entry: an int in record 2, a label in record 3
                        // and a string in record 4; records 3 and 4 must be present. Targets 1 to
                        // 5 insert into a canvas menu under its lock; targets 9, 6, 10 to 14 and 8
                        // add a Link to a static list; any other target adds nothing.
                        final int targetMenu = responses[i].getRecordInt((short)1);
                        switch (targetMenu) {
                            case 1: {
                                synchronized (this.canvas.mainMenu) {
                                    this.canvas.mainMenu.insertItem(-1, responses[i].getRecordInt((short)2), responses[i].getRecordString((short)3).toString(), (byte)1, responses[i].getRecordString((short)4).toString());
                                    break;
                                }
                            }
                            case 2: {
                                synchronized (this.canvas.collapseMenu) {
                                    this.canvas.collapseMenu.insertItem(-1, responses[i].getRecordInt((short)2), responses[i].getRecordString((short)3).toString(), (byte)1, responses[i].getRecordString((short)4).toString());
                                    break;
                                }
                            }
                            case 3: {
                                synchronized (this.canvas.settingsMenu) {
                                    this.canvas.settingsMenu.insertItem(-1, responses[i].getRecordInt((short)2), responses[i].getRecordString((short)3).toString(), (byte)1, responses[i].getRecordString((short)4).toString());
                                    break;
                                }
                            }
                            case 4: {
                                synchronized (this.canvas.roomMenu) {
                                    this.canvas.roomMenu.insertItem(-1, responses[i].getRecordInt((short)2), responses[i].getRecordString((short)3).toString(), (byte)1, responses[i].getRecordString((short)4).toString());
                                    break;
                                }
                            }
                            case 5: {
                                synchronized (this.canvas.mailMenu) {
                                    this.canvas.mailMenu.insertItem(-1, responses[i].getRecordInt((short)2), responses[i].getRecordString((short)3).toString(), (byte)1, responses[i].getRecordString((short)4).toString());
                                    break;
                                }
                            }
                            default: {
                                final Link link = new Link(-1, responses[i].getRecordString((short)3).toString(), (byte)1, null, responses[i].getRecordInt((short)2), responses[i].getRecordString((short)4).toString());
                                if (targetMenu == 9) {
                                    synchronized (ChatCanvas.publicRoomItems) {
                                        ChatCanvas.publicRoomItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 6) {
                                    synchronized (ChatCanvas.roomUserMenuItems) {
                                        ChatCanvas.roomUserMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 10) {
                                    synchronized (ChatCanvas.msnMenuItems) {
                                        ChatCanvas.msnMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 11) {
                                    synchronized (ChatCanvas.yahooMenuItems) {
                                        ChatCanvas.yahooMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 12) {
                                    synchronized (ChatCanvas.gtalkMenuItems) {
                                        ChatCanvas.gtalkMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 13) {
                                    synchronized (ChatCanvas.aimMenuItems) {
                                        ChatCanvas.aimMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 14) {
                                    synchronized (ChatCanvas.icqMenuItems) {
                                        ChatCanvas.icqMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                if (targetMenu == 8) {
                                    synchronized (ChatCanvas.groupMenuItems) {
                                        ChatCanvas.groupMenuItems.addElement(link);
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        continue;
                    }
                    case 912: {
                        // Type 912 saves setting 14 and the background bytes, then reloads the
                        // background. Setting 14 is also sent at sign-in as record 14.
                        ChatCanvas.saveSetting(14, responses[i].getRecordInt((short)1));
                        ChatCanvas.saveBackground(responses[i].getRecordBytes((short)2));
                        ChatCanvas.loadBackground();
                        continue;
                    }
                    case 914: {
                        synchronized (IconGrid.cache) {
                            // Type 914 adds a downloaded emoticon under the cache lock, clears the
                            // pending emoticon and ends the wait.
                            IconGrid.addIcon(responses[i].getRecordString((short)1), responses[i].getRecordString((short)2), responses[i].getRecordString((short)3), responses[i].getRecordBytes((short)4));
                            this.canvas.clearPendingEmoticon();
                        }
                        this.responseReady = true;
                        this.notify();
                        continue;
                    }
                    case 915: {
                        // Type 915 prunes the icon settings and type 916 passes two strings to
                        // parseWordLists; neither ends the wait.
                        IconGrid.pruneSettings();
                        continue;
                    }
                    case 916: {
                        ChatCanvas.parseWordLists(responses[i].getRecordString((short)1), responses[i].getRecordString((short)2));
                        continue;
                    }
                    case 920: {
                        // Type 920 is a control push: 1 clears the contact list selection, 3
                        // prunes the icon settings, and any other value only repaints.
                        switch (responses[i].getRecordInt((short)1)) {
                            case 1: {
                                this.canvas.contactList.select(-1);
                                break;
                            }
                            case 3: {
                                IconGrid.pruneSettings();
                                break;
                            }
                        }
                        ((Canvas)this.canvas).repaint();
                        continue;
                    }
                }
            }
        }
        else if (currentRequest != null) {
            // run passes null here only in HTTP mode, because in socket mode it waits instead.
            // With a request pending this shows a connection error; a null result for a plain poll
            // is silent.
            this.canvas.infoDialog.dismiss();
            this.canvas.showMessage("Connection Error. Please go to HELP on http://wap.chatnet.example for info on how to setup your mobile phone. Unexpected response.", ChatCanvas.pendingState, "Error", this.canvas.infoDialog.getReturnMode(), ChatCanvas.screenState, 21);
        }
        ((Canvas)this.canvas).repaint();
    }
    
    /**
     * run calls this when handleResponses throws, adding the exception message to the notice. The
     * link is torn down and the mode restored from setting 10 only while logged in. In every case
     * the canvas's busy state is reset and the menus rebuilt.
     */
    public final void handleDisconnect(final String reason) {
        this.canvas.infoDialog.dismiss();
        this.canvas.showMessage(new StringBuffer("Unexpected disconnection. Please reconnect.").append(reason).toString(), ChatCanvas.pendingState, "Error", -1, ChatCanvas.screenState, 21);
        if (this.loggedIn) {
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
                Main.connectionMode = (ChatCanvas.getSetting(10) == Main.HTTP_MODE) ? Main.HTTP_MODE : Main.SOCKET_MODE;
            }
            this.loggedIn = false;
        }
        this.canvas.resetBusy();
        this.canvas.buildMenus();
        ((Canvas)this.canvas).repaint();
    }
    
    /**
     * Loops with no exit: each pass takes one queued request or a keep-alive, sends it and handles
     * the reply. requestCount advances on every pass that sends, including keep-alives and
     * failures.
     */
    public void run() {
        // Time of the last send counted as activity; sends of type 998 and 999 do not update it.
        long lastSendTime = 0L;
        // Source of session ids. While the counter is non-negative, id = count % 32767 + 1, which
        // runs from 1 to 32767: a count of 0 gives 1 and 32766 gives 32767.
        short requestCount = 0;
        while (true) {
            synchronized (this.pendingPackets) {
                if (this.pendingPackets.isEmpty()) {
                    // With an empty queue a keep-alive is sent once the idle interval has passed.
                    if (this.connected && System.currentTimeMillis() - lastSendTime > ((Main.connectionMode == Main.HTTP_MODE) ? 5000 : 60000)) {
                        // An HTTP keep-alive is a poll with no request, so currentRequest is null.
                        // A socket keep-alive is a type-2 packet with a fresh session id.
                        if (Main.connectionMode == Main.HTTP_MODE) {
                            this.currentRequest = null;
                        }
                        else if (Main.connectionMode == Main.SOCKET_MODE) {
                            (this.currentRequest = new Packet((short)2)).setSessionId((short)(requestCount % 32767 + 1));
                        }
                    }
                    else {
                        try {
                            // Waits at most one second, so the keep-alive deadline is checked
                            // again even when no enqueue calls notify.
                            this.pendingPackets.wait(1000L);
                        }
                        catch (Exception ex2) {}
                        continue;
                    }
                }
                else {
                    (this.currentRequest = (Packet)this.pendingPackets.firstElement()).setSessionId((short)(requestCount % 32767 + 1));
                    // The head of the queue was stamped with the next session id as it was taken,
                    // and replies are matched against it.
                    this.pendingPackets.removeElementAt(0);
                }
            }
            // Cleared before sending so that a flag left over from the previous request cannot end
            // this request's wait.
            this.responseReady = false;
            try {
                // A failed connect becomes an exception, whose message the catch below delivers as
                // a type-0 error for the current request.
                if (!this.ensureConnected()) {
                    throw new Exception("Connection Error. Please go to HELP on http://wap.chatnet.example for info on how to setup your mobile phone.");
                }
                // Holding this monitor keeps sending and handleResponses from overlapping. wait
                // releases it, so other threads can call handleResponses or signalResponse to end
                // the wait.
                synchronized (this) {
                    Packet[] responses;
                    // Image requests (999) go through fetchImage; everything else, including a
                    // null HTTP poll, goes through sendRequest.
                    if (this.currentRequest != null && this.currentRequest.getType() == 999) {
                        responses = this.connection.fetchImage(this.currentRequest);
                    }
                    else {
                        responses = this.connection.sendRequest(this.currentRequest);
                    }
                    if (this.currentRequest == null || (this.currentRequest.getType() != 999 && this.currentRequest.getType() != 998)) {
                        lastSendTime = System.currentTimeMillis();
                    }
                    // In socket mode a null result means the reply comes later. run waits 90
                    // seconds for a type 400 request and 60 seconds for anything else.
                    if (Main.connectionMode == Main.SOCKET_MODE && responses == null) {
                        try {
                            if (this.currentRequest.getType() == 400) {
                                this.wait(90000L);
                            }
                            else {
                                this.wait(60000L);
                            }
                        }
                        catch (Exception ex3) {}
                        // If no handler set responseReady in time, a 301 is built carrying the
                        // lost-connection text with the request type added, and dispatched. This
                        // tears down a logged-in session.
                        if (!this.responseReady) {
                            final Packet packet = new Packet((short)301);
                            packet.addRecord(new Attribute((short)1, new StringBuffer("Connection to server is lost. Please reconnect.").append(this.currentRequest.getType()).toString()));
                            try {
                                this.handleResponses(new Packet[] { packet });
                            }
                            catch (Exception ex) {
                                this.handleDisconnect(ex.getMessage());
                            }
                        }
                    }
                    else {
                        // Replies returned directly are handled on this thread; an exception from
                        // any handler is passed to handleDisconnect.
                        try {
                            this.handleResponses(responses);
                        }
                        catch (Exception ex4) {
                            this.handleDisconnect(ex4.getMessage());
                        }
                    }
                }
            }
            catch (Exception ex5) {
                // A connect or send failure becomes a type-0 packet with its message in record 2,
                // so handleResponses reports it against the current request. If that also throws,
                // handleDisconnect takes over.
                final Packet packet2 = new Packet((short)0);
                packet2.addRecord(new Attribute((short)2, ex5.getMessage()));
                try {
                    this.handleResponses(new Packet[] { packet2 });
                }
                catch (Exception ex6) {
                    this.handleDisconnect(ex5.getMessage());
                }
            }
            // Counts every pass that sent, so consecutive requests and keep-alives get different
            // ids.
            ++requestCount;
        }
    }
    
    static {
        // Class initialization sets the shared sign-in and scratch fields to empty; signInValid
        // starts as true until loadSignIn runs.
        PacketSender.signInCredentials = new String[2];
        PacketSender.signInRecord = null;
        PacketSender.signInRecordWrite = null;
        PacketSender.signInValid = true;
        PacketSender.signInInput = null;
        PacketSender.signInBytes = null;
        PacketSender.signInOutput = null;
        PacketSender.receivedContact = null;
        PacketSender.movedContact = null;
    }
}
