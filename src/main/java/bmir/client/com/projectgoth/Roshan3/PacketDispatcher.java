/*
 * Runs a background thread that sends the client's requests to the chat server one at a time and
 * applies the server's replies to the UI and the contact stores. Each public send method builds a
 * Packet of numbered fields and appends it to sendQueue. run takes the oldest packet, stamps it
 * with a sequence number as its version, makes sure a connection exists and hands the packet to
 * that connection. Replies go through handlePackets, which matches them to the in-flight request
 * in currentPacket by version and type and wakes run through responseReceived and notify. Sign-in
 * is a chain of requests started by login, and the username and password are kept in the SignIn
 * record store.
 */
package bmir.client.com.projectgoth.Roshan3;

import bmir.browser.BuddyList;
import bmir.browser.FormScreen;
import bmir.browser.IconGrid;
import bmir.browser.MenuList;
import bmir.browser.MessageStore;
import bmir.browser.Packet;
import bmir.browser.PacketField;
import bmir.browser.Record;
import bmir.browser.Token;
import storage.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends Thread so that run can block on the queue and on server replies without holding up the
 * caller. The object's own monitor is shared by run, handlePackets and signalResponse to hand a
 * reply back to the waiting loop.
 */
public final class PacketDispatcher extends Thread {
	/**
	 * Created lazily by ensureConnected and set to null after a disconnect, so the next request
	 * builds a fresh one.
	 */
	private ServerConnection connection;
	/**
	 * Holds pending requests in send order. All access is under the vector's own lock. enqueue
	 * notifies run, which otherwise waits on the vector in one-second steps.
	 */
	private Vector sendQueue = new Vector();
	/**
	 * The request run is currently sending. handlePackets reads it as the request that a reply
	 * answers. It is null for the keep-alive sent in local state.
	 */
	private Packet currentPacket = null;
	private ChatCanvas chatCanvas;
	private Main main;
	private BuddyList buddyList;
	private MessageStore messageStore;
	/**
	 * Cleared by run before each send and set when a reply answers the in-flight request. After a
	 * wait, a value that is still false means no answer came in time.
	 */
	private boolean responseReceived = false;
	/**
	 * Set only when the contact list ends (reply 403). While it is false, run sends no keep-alive.
	 */
	private boolean loggedIn = false;
	/**
	 * True from an accepted sign-in (reply 203) until a sign-in error, a 301 or a disconnect. 301
	 * and onDisconnect tear the connection down only while it is true.
	 */
	private boolean sessionActive = false;
	/**
	 * Scratch store handles for loadCredentials and saveCredentials. Both methods close them in
	 * finally.
	 */
	private static RecordStore readStore = null;
	private static RecordStore writeStore = null;
	/**
	 * Index 0 holds the username and index 1 the password, as read back from the SignIn store. The
	 * username is sent as the sender of messages, and the password is hashed when reply 201
	 * arrives.
	 */
	public static String[] loginCredentials = new String[2];
	/**
	 * Starts true, but loadCredentials resets it before every read, so only that method's return
	 * value matters.
	 */
	private static boolean credentialsLoaded = true;
	/**
	 * Scratch streams for the credential record, which is two UTF strings: username, then
	 * password.
	 */
	private static DataInputStream dataIn = null;
	private static ByteArrayOutputStream byteOut = null;
	private static DataOutputStream dataOut = null;
	/**
	 * Holds the contact built from the latest 402 packet while that case stores it.
	 */
	private static Record contactRecord = null;
	/**
	 * Holds the selected contact while case 411 stores it again under its new group.
	 */
	private static Record editedRecord = null;

	/**
	 * Only stores the collaborators. No connection is attempted until run sends its first request.
	 */
	public PacketDispatcher(ChatCanvas chatCanvas, Main main, MessageStore messageStore, BuddyList buddyList) {
		this.chatCanvas = chatCanvas;
		this.main = main;
		this.buddyList = buddyList;
		this.messageStore = messageStore;
	}

	/**
	 * Makes sure a connection exists before run sends. A connect is tried only in STATE_ONLINE
	 * with no live connection. Returns false when a connect to the test address (screen mode 13)
	 * or to a saved server fails. Returns true in every other case, including after both built-in
	 * ports fail and the state drops to STATE_LOCAL.
	 */
	private boolean ensureConnected() {
		if (this.connection == null) {
			this.connection = new ServerConnection(this);
		}
		// Outside the online state, or with a live connection, no connect is tried and the call
		// succeeds.
		if (Main.state != Main.STATE_ONLINE || this.connection.isConnected()) {
			return true;
		}
		if (ChatCanvas.screenMode == 13) {
			try {
				ServerConnection serverConnection = this.connection;
				StringBuffer stringBuffer = new StringBuffer("socket://");
				stringBuffer.append(ServerConnection.gatewayHost).append(":").append(ServerConnection.protocolVersion);
				serverConnection.connect(stringBuffer.toString());
			} catch (Exception e) {
				// A failed connect discards the connection, so the next attempt starts from a new
				// one.
				this.connection.disconnect();
				this.connection = null;
				return false;
			}
		} else if (ChatCanvas.loadServerSetting(1) == null) {
			try {
				this.connection.connect("socket://gateway.mig33.com:" + 25);
				ServerConnection.gatewayHost = "gateway.mig33.com";
				ServerConnection.protocolVersion = "25";
			} catch (Exception e) {
				this.connection.disconnect();
				this.connection = null;
				// A fresh connection object is made for the second port rather than reusing the
				// failed one.
				this.connection = new ServerConnection(this);
				try {
					this.connection.connect("socket://gateway.mig33.com:9119");
					ServerConnection.gatewayHost = "gateway.mig33.com";
					ServerConnection.protocolVersion = "9119";
				} catch (Exception fallbackError) {
					this.connection.disconnect();
					// When both ports fail, the client falls back to STATE_LOCAL with a fresh
					// connection object, and the method still returns true.
					Main.state = Main.STATE_LOCAL;
					this.connection = new ServerConnection(this);
				}
			}
		} else {
			// Otherwise connects to the saved server, with setting 1 as the host and setting 2 as
			// the port.
			try {
				ServerConnection serverConnection = this.connection;
				StringBuffer stringBuffer = new StringBuffer("socket://");
				stringBuffer.append(ChatCanvas.loadServerSetting(1)).append(":").append(ChatCanvas.loadServerSetting(2));
				serverConnection.connect(stringBuffer.toString());
			} catch (Exception e) {
				this.connection.disconnect();
				this.connection = null;
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends under the queue lock and wakes run if it is waiting on the empty queue. Requests
	 * therefore go out in the order they were enqueued.
	 */
	private void enqueue(Packet packet) {
		synchronized (this.sendQueue) {
			this.sendQueue.addElement(packet);
			this.sendQueue.notify();
		}
	}

	/**
	 * Reads record 1 of the SignIn store into loginCredentials. Returns false when the store is
	 * missing, the read throws or either slot is null. On failure loginCredentials keeps whatever
	 * was read before the error, possibly nothing. The store is closed in finally on every path.
	 */
	public static boolean loadCredentials() {
		PacketDispatcher.readStore = null;
		PacketDispatcher.credentialsLoaded = true;
		PacketDispatcher.loginCredentials = new String[2];
		PacketDispatcher.dataIn = null;
		try {
			// The false flag opens the store without creating it, so a first run with no saved
			// sign-in lands in the catch.
			PacketDispatcher.readStore = RecordStoreHelper.openStore("SignIn", false, 57, 6);
			PacketDispatcher.dataIn = new DataInputStream(new ByteArrayInputStream(PacketDispatcher.readStore.getRecord(1)));
			PacketDispatcher.loginCredentials[0] = PacketDispatcher.dataIn.readUTF();
			PacketDispatcher.loginCredentials[1] = PacketDispatcher.dataIn.readUTF();
			PacketDispatcher.dataIn.close();
		} catch (Exception e) {
			PacketDispatcher.credentialsLoaded = false;
		} finally {
			ChatCanvas.closeStore(PacketDispatcher.readStore);
		}
		if (PacketDispatcher.loginCredentials[0] == null || PacketDispatcher.loginCredentials[1] == null) {
			PacketDispatcher.credentialsLoaded = false;
		}
		return PacketDispatcher.credentialsLoaded;
	}

	/**
	 * Replaces the SignIn store with a single record holding the username, then the password, as
	 * UTF strings. Deleting the store first makes the new record the first one added, which RMS
	 * numbers 1, the ID that loadCredentials reads. A failed delete is ignored and the save goes
	 * ahead. Write failures are swallowed too, and loadCredentials then reports false.
	 */
	private static void saveCredentials(String username, String password) {
		PacketDispatcher.writeStore = null;
		try {
			RecordStoreHelper.deleteStore("SignIn", 57, 6);
		} catch (RecordStoreException e) {
		}
		try {
			PacketDispatcher.writeStore = RecordStoreHelper.openStore("SignIn", true, 57, 6);
			PacketDispatcher.byteOut = new ByteArrayOutputStream();
			PacketDispatcher.dataOut = new DataOutputStream(PacketDispatcher.byteOut);
			PacketDispatcher.dataOut.writeUTF(username);
			PacketDispatcher.dataOut.writeUTF(password);
			PacketDispatcher.dataOut.close();
			// size() is taken after dataOut.close(), so the byte count includes both flushed
			// strings.
			PacketDispatcher.writeStore.addRecord(PacketDispatcher.byteOut.toByteArray(), 0, PacketDispatcher.byteOut.size());
			PacketDispatcher.byteOut.close();
		} catch (Exception e) {
		} finally {
			ChatCanvas.closeStore(PacketDispatcher.writeStore);
		}
	}

	/**
	 * Request 103. A success reply saves fields 1 and 2 as the stored credentials. A 104 rejection
	 * rebuilds the registration form and refills it from fields 1 to 3 of the in-flight packet.
	 */
	public final void sendRegistration(String username, String password, String mobileNumber, String fourthField, String fifthField) {
		Packet packet = new Packet((short) 103);
		packet.addEntry(new PacketField((short) 1, username));
		packet.addEntry(new PacketField((short) 2, password));
		packet.addEntry(new PacketField((short) 3, mobileNumber));
		packet.addEntry(new PacketField((short) 4, fourthField));
		packet.addEntry(new PacketField((short) 5, fifthField));
		enqueue(packet);
	}

	/**
	 * Generic request carrying one string as field 1.
	 */
	public final void sendStringPacket(short type, String value) {
		Packet packet = new Packet(type);
		packet.addEntry(new PacketField((short) 1, value));
		enqueue(packet);
	}

	/**
	 * Request 998. Field 2 is left out when detail is null, and the type argument is not used. Any
	 * type 1 reply sets ChatCanvas.reportStatus to 1. run does not count this packet as activity
	 * for the keep-alive timer.
	 */
	public final void sendClientReport(short type, String message, String detail) {
		Packet packet = new Packet((short) 998);
		packet.addEntry(new PacketField((short) 1, message));
		if (detail != null) {
			packet.addEntry(new PacketField((short) 2, detail));
		}
		enqueue(packet);
	}

	/**
	 * Request 504, with field 1 fixed at 1, the bytes in field 2 and the format in field 4; the
	 * type argument is not used. A success reply shows its text, or the cached profileField1 when
	 * the reply has none.
	 */
	public final void sendImageData(short type, byte[] data, short format) {
		Packet packet = new Packet((short) 504);
		packet.addEntry(new PacketField((short) 1, (short) 1));
		packet.addEntry(new PacketField((short) 2, data));
		packet.addEntry(new PacketField((short) 4, format));
		enqueue(packet);
	}

	/**
	 * Request 910 asks for one profile field by number. For numbers 1, 3, 4, 5 and 6 the reply
	 * text is cached in the matching ChatCanvas.profileField slot. Number 2 is shown with display
	 * mode 44 instead of 48.
	 */
	public final void requestProfileField(byte field, String value) {
		Packet packet = new Packet((short) 910);
		packet.addEntry(new PacketField((short) 1, field));
		if (value != null) {
			packet.addEntry(new PacketField((short) 2, value));
		}
		enqueue(packet);
	}

	/**
	 * Request 101 carries the screen width and then the height, added in that order.
	 */
	public final void sendScreenSize() {
		Packet packet = new Packet((short) 101);
		packet.addEntry(new PacketField((short) 1, ChatCanvas.screenWidth));
		packet.addEntry(new PacketField((short) 1, ChatCanvas.screenHeight));
		enqueue(packet);
	}

	/**
	 * Request 999 goes through the connection's fetchImage rather than sendMessage. The reply
	 * bytes reach onImageReceived together with requestId, which this packet carries in field 2.
	 */
	public final void requestImage(String name, int requestId) {
		Packet packet = new Packet((short) 999);
		packet.addEntry(new PacketField((short) 1, name));
		packet.addEntry(new PacketField((short) 2, requestId));
		enqueue(packet);
	}

	/**
	 * Request 904 with the value in field 2. Success resets the screen state and moves to screen
	 * mode 15.
	 */
	public final void sendAccountRequest(String value) {
		Packet packet = new Packet((short) 904);
		packet.addEntry(new PacketField((short) 2, value));
		enqueue(packet);
	}

	/**
	 * Request 417. Field 2 is 2 to block and 1 to unblock.
	 */
	public final void setUserBlocked(String username, boolean blocked) {
		Packet packet = new Packet((short) 417);
		packet.addEntry(new PacketField((short) 1, username));
		packet.addEntry(new PacketField((short) 2, blocked ? (byte) 2 : (byte) 1));
		enqueue(packet);
	}

	/**
	 * Mind the argument order: firstValue goes in field 1 and secondValue in field 2.
	 */
	public final void sendPairPacket(short type, String secondValue, String firstValue) {
		Packet packet = new Packet(type);
		packet.addEntry(new PacketField((short) 1, firstValue));
		packet.addEntry(new PacketField((short) 2, secondValue));
		enqueue(packet);
	}

	/**
	 * With alternateRecipient set, the request is a 752 addressed to it and recipient is ignored.
	 * Otherwise it is a 751 to recipient. Only a 751 is completed by a matched 750 reply, which
	 * sets the last message of the conversation in field 1 to null.
	 */
	public final void sendChatText(String recipient, String text, String alternateRecipient) {
		Packet packet;
		if (alternateRecipient != null) {
			packet = new Packet((short) 752);
			packet.addEntry(new PacketField((short) 1, alternateRecipient));
		} else {
			packet = new Packet((short) 751);
			packet.addEntry(new PacketField((short) 1, recipient));
		}
		packet.addEntry(new PacketField((short) 2, text));
		enqueue(packet);
	}

	/**
	 * Starts sign-in. The credentials are saved and read back first, so loginCredentials holds
	 * them when reply 201 asks for the password hash. The chain then runs in handlePackets: 201
	 * sends request 202, 203 records the account and sends 400, and 403 at the end of the contact
	 * list sets loggedIn, which enables keep-alives.
	 */
	public final void login(String username, String password) {
		saveCredentials(username, password);
		loadCredentials();
		Packet packet = new Packet((short) 200);
		packet.addEntry(new PacketField((short) 1, (short) 1));
		packet.addEntry(new PacketField((short) 2, (byte) 2));
		// Main.version must contain a dot. The parts are packed as major*100 + minor, so 4.5
		// becomes 405 and 3.12 becomes 312.
		int indexOf = Main.version.indexOf(".");
		int clientVersion = Integer.parseInt(Main.version.substring(0, indexOf)) * 100
				+ Integer.parseInt(Main.version.substring(indexOf + 1, Main.version.length()));
		packet.addEntry(new PacketField((short) 3, (short) clientVersion));
		packet.addEntry(new PacketField((short) 5, username));
		// Field 7 is the version string with a fixed suffix, for example J2MEv4.5.165 for version
		// 4.5.
		StringBuffer stringBuffer = new StringBuffer("J2MEv");
		stringBuffer.append(Main.version).append(".165");
		packet.addEntry(new PacketField((short) 7, stringBuffer.toString()));
		// The platform property is read only while ChatCanvas.platformName is null. If the read
		// fails, the name stays null and Unknown is sent in field 8.
		if (ChatCanvas.platformName == null) {
			try {
				ChatCanvas.platformName = System.getProperty("microedition.platform");
			} catch (Exception e) {
			}
			// A platform name containing the checked substring sets sonyPlatform to 1, tested only
			// when the name is first read.
			if (ChatCanvas.platformName != null && ChatCanvas.platformName.indexOf("Sony") != -1) {
				ChatCanvas.sonyPlatform = 1;
			}
		}
		packet.addEntry(new PacketField((short) 8, ChatCanvas.platformName != null ? ChatCanvas.platformName : "Unknown"));
		if (ChatCanvas.loadSetting(13) == 1) {
			packet.addEntry(new PacketField((short) 9, (byte) 99));
		} else {
			packet.addEntry(new PacketField((short) 9, (byte) 1));
		}
		// Fields 11 to 13 describe the drawable area: the line height, the width less 6, and the
		// height less the top bar. For example, a 240x320 screen with a 20-pixel bar sends 234 and
		// 300.
		packet.addEntry(new PacketField((short) 11, ChatCanvas.textLineHeight));
		packet.addEntry(new PacketField((short) 12, ChatCanvas.screenWidth - 6));
		packet.addEntry(new PacketField((short) 13, ChatCanvas.screenHeight - ChatCanvas.topBarHeight));
		// Field 14 sends stored setting 14, which a 912 packet overwrites when it delivers new
		// resource data.
		packet.addEntry(new PacketField((short) 14, ChatCanvas.loadSetting(14)));
		enqueue(packet);
	}

	/**
	 * A confirmation of 0 sends request 805 with only recipient and amount. Any other value sends
	 * 800, with kind and confirmation as bytes. For an 800 of kind 1, the success reply opens a
	 * confirm screen and keeps recipient and amount in confirmTitle and confirmDetail. Other kinds
	 * just show the reply text.
	 */
	public final void sendCreditTransfer(String recipient, String amount, int kind, int confirmation) {
		Packet packet;
		if (confirmation == 0) {
			packet = new Packet((short) 805);
		} else {
			packet = new Packet((short) 800);
			packet.addEntry(new PacketField((short) 4, (byte) kind));
			packet.addEntry(new PacketField((short) 5, (byte) confirmation));
		}
		packet.addEntry(new PacketField((short) 1, recipient));
		packet.addEntry(new PacketField((short) 2, amount));
		enqueue(packet);
	}

	/**
	 * Re-sends the settings packet stored from the last 906 reply, retyped in place to 907, so
	 * imSettingsPacket must already be set. The 907 success handler reads fields 15, 18, 21 and 24
	 * of this same packet to decide which services to enable.
	 */
	public final void resendImSettings() {
		Packet packet = this.chatCanvas.imSettingsPacket;
		packet.type = 907;
		enqueue(packet);
	}

	/**
	 * Only type 206 carries status and flag. Every other type sends just the service byte.
	 */
	public final void sendImPacket(short type, int service, int status, boolean flag) {
		Packet packet = new Packet(type);
		packet.addEntry(new PacketField((short) 1, (byte) service));
		if (type == 206) {
			packet.addEntry(new PacketField((short) 2, (byte) status));
			packet.addEntry(new PacketField((short) 3, flag ? (byte) 1 : (byte) 0));
		}
		enqueue(packet);
	}

	/**
	 * Clears currentMenu so the 701 replies that follow start a new Chat Rooms menu. A page of -1
	 * and null strings are left out. When category is set, results collect in roomResults, and the
	 * closing 702 shows them with showRoomResults.
	 */
	public final void searchChatRooms(String name, int page, String category) {
		this.chatCanvas.currentMenu = null;
		Packet packet = new Packet((short) 700);
		if (name != null) {
			packet.addEntry(new PacketField((short) 1, name));
		}
		if (page != -1) {
			packet.addEntry(new PacketField((short) 2, (byte) page));
		}
		if (category != null) {
			packet.addEntry(new PacketField((short) 3, category));
		}
		enqueue(packet);
	}

	/**
	 * Request 413. Its success reply, either a plain type 1 or a 402 contact packet, removes
	 * element 0 of pendingRequests. This relies on the answered request being the oldest one
	 * queued by a 412 packet.
	 */
	public final void respondToContactRequest(String username, boolean accept, boolean addToList, int groupId) {
		Packet packet = new Packet((short) 413);
		packet.addEntry(new PacketField((short) 1, username));
		packet.addEntry(new PacketField((short) 2, accept ? (byte) 1 : (byte) 0));
		packet.addEntry(new PacketField((short) 3, groupId));
		packet.addEntry(new PacketField((short) 4, addToList ? (byte) 1 : (byte) 0));
		enqueue(packet);
	}

	/**
	 * Request 7. The type 6 reply builds a server form chosen by this formId: 1 for room search, 2
	 * for room creation, 4 or 34 for a call, and 5 for registration help.
	 */
	public final void requestForm(int formId) {
		Packet packet = new Packet((short) 7);
		packet.addEntry(new PacketField((short) 1, formId));
		enqueue(packet);
	}

	/**
	 * handlePackets uses this to send request 400 once sign-in reply 203 is handled.
	 */
	public final void sendEmptyPacket(short type) {
		enqueue(new Packet(type));
	}

	/**
	 * Sends request 202 with the String.hashCode of the salt from reply 201 followed by the
	 * lower-cased password, so the password's letter case does not change the value. For example,
	 * salt ab with password X hashes the string abx to 96375. A null salt is written as the text
	 * null by String.valueOf.
	 */
	private void sendPasswordHash(String password, String salt) {
		Packet packet = new Packet((short) 202);
		StringBuffer stringBuffer = new StringBuffer(String.valueOf(salt));
		stringBuffer.append(password.toLowerCase());
		packet.addEntry(new PacketField((short) 1, stringBuffer.toString().hashCode()));
		enqueue(packet);
	}

	/**
	 * Request 900. Success shows the reply text in a Success alert.
	 */
	public final void sendInvite(String recipient, String text) {
		Packet packet = new Packet((short) 900);
		packet.addEntry(new PacketField((short) 1, recipient));
		packet.addEntry(new PacketField((short) 2, text));
		enqueue(packet);
	}

	/**
	 * Request 500. The sender in field 2 is accountName for messageType 2 and the stored username
	 * otherwise. The destination type in field 3 is always 1, and a chatId of -1 is left out. The
	 * error handler uses field 5 to post a failure into that chat, and the success handler uses
	 * messageType and contentType to choose the confirmation.
	 */
	public final void sendMessage(short messageType, String destination, int chatId, String text, byte[] data, short contentType) {
		Packet packet = new Packet((short) 500);
		packet.addEntry(new PacketField((short) 1, (byte) messageType));
		packet.addEntry(new PacketField((short) 2, messageType == 2 ? ChatCanvas.accountName : PacketDispatcher.loginCredentials[0]));
		packet.addEntry(new PacketField((short) 3, (byte) 1));
		packet.addEntry(new PacketField((short) 4, destination));
		if (chatId != -1) {
			packet.addEntry(new PacketField((short) 5, chatId));
		}
		packet.addEntry(new PacketField((short) 6, contentType));
		// The body goes in field 8 as text, or as bytes when data is given, in which case text is
		// ignored.
		if (data == null) {
			packet.addEntry(new PacketField((short) 8, text));
		} else {
			packet.addEntry(new PacketField((short) 8, data));
		}
		enqueue(packet);
	}

	/**
	 * Same request as sendMessage, but with the caller's destinationType in field 3 and no chat
	 * id. An error reply with field 3 above 1 is posted with that destination type and field 4.
	 */
	public final void sendGroupMessage(short messageType, String destination, String text, int destinationType, byte[] data, short contentType) {
		Packet packet = new Packet((short) 500);
		packet.addEntry(new PacketField((short) 1, (byte) messageType));
		packet.addEntry(new PacketField((short) 2, PacketDispatcher.loginCredentials[0]));
		packet.addEntry(new PacketField((short) 3, (byte) destinationType));
		packet.addEntry(new PacketField((short) 4, destination));
		packet.addEntry(new PacketField((short) 6, contentType));
		if (data == null) {
			packet.addEntry(new PacketField((short) 8, text));
		} else {
			packet.addEntry(new PacketField((short) 8, data));
		}
		enqueue(packet);
	}

	/**
	 * Generic request carrying one int in field 1.
	 */
	public final void sendIntPacket(short type, int value) {
		Packet packet = new Packet(type);
		packet.addEntry(new PacketField((short) 1, value));
		enqueue(packet);
	}

	/**
	 * Request 408. The matching 401 reply stores the new group and returns to screen mode 10.
	 */
	public final void addGroup(String name) {
		Packet packet = new Packet((short) 408);
		packet.addEntry(new PacketField((short) 2, name));
		enqueue(packet);
	}

	public final void renameGroup(String name, int groupId) {
		Packet packet = new Packet((short) 410);
		packet.addEntry(new PacketField((short) 1, groupId));
		packet.addEntry(new PacketField((short) 2, name));
		enqueue(packet);
	}

	/**
	 * Request 600 with the status as a byte. Success sets screen mode 10 and the screen state to
	 * the progress screen's menu id.
	 */
	public final void setPresence(int status) {
		Packet packet = new Packet((short) 600);
		packet.addEntry(new PacketField((short) 1, (byte) status));
		enqueue(packet);
	}

	/**
	 * Request 411. On success, the selected contact is taken out of the store, its attribute 54 is
	 * set to groupId, and the record is stored again. Attribute 54 is the one 402 packets fill
	 * from their field 2.
	 */
	public final void moveContact(int contactId, int groupId) {
		Packet packet = new Packet((short) 411);
		packet.addEntry(new PacketField((short) 1, contactId));
		packet.addEntry(new PacketField((short) 2, groupId));
		enqueue(packet);
	}

	/**
	 * Request 415 with field 1 fixed at 2. The 416 reply carries the names.
	 */
	public final void requestBlockList() {
		Packet packet = new Packet((short) 415);
		packet.addEntry(new PacketField((short) 1, (byte) 2));
		enqueue(packet);
	}

	/**
	 * Request 405 with only the non-null values. A groupId of -1 leaves out field 2, and the share
	 * flag in field 24 goes only with mainId. A plain success reply returns to screen mode 10,
	 * while a 402 reply is stored as the new contact.
	 */
	public final void addContact(String name, String mobileNumber, String mainId, String imId16, String imId14, String imId18, String imId22, int groupId, boolean shareMainId) {
		Packet packet = new Packet((short) 405);
		if (groupId != -1) {
			packet.addEntry(new PacketField((short) 2, groupId));
		}
		if (name != null) {
			packet.addEntry(new PacketField((short) 3, name));
		}
		if (mainId != null) {
			packet.addEntry(new PacketField((short) 12, mainId));
			packet.addEntry(new PacketField((short) 24, shareMainId ? (byte) 1 : (byte) 0));
		}
		if (imId14 != null) {
			packet.addEntry(new PacketField((short) 14, imId14));
		}
		if (imId16 != null) {
			packet.addEntry(new PacketField((short) 16, imId16));
		}
		if (imId18 != null) {
			packet.addEntry(new PacketField((short) 18, imId18));
		}
		if (imId22 != null) {
			packet.addEntry(new PacketField((short) 22, imId22));
		}
		if (mobileNumber != null) {
			packet.addEntry(new PacketField((short) 8, mobileNumber));
		}
		enqueue(packet);
	}

	/**
	 * Request 407, keyed by contactId in field 1, with groupId always sent. A 402 reply to it
	 * removes the selected record before storing the new one.
	 */
	public final void updateContact(String name, String mobileNumber, String mainId, String imId14, String imId18, String imId16, String imId22, int contactId, int groupId) {
		Packet packet = new Packet((short) 407);
		packet.addEntry(new PacketField((short) 1, contactId));
		if (name != null) {
			packet.addEntry(new PacketField((short) 3, name));
		}
		if (imId22 != null) {
			packet.addEntry(new PacketField((short) 22, imId22));
		}
		if (mobileNumber != null) {
			packet.addEntry(new PacketField((short) 8, mobileNumber));
		}
		if (mainId != null) {
			packet.addEntry(new PacketField((short) 12, mainId));
		}
		if (imId14 != null) {
			packet.addEntry(new PacketField((short) 14, imId14));
		}
		if (imId16 != null) {
			packet.addEntry(new PacketField((short) 16, imId16));
		}
		if (imId18 != null) {
			packet.addEntry(new PacketField((short) 18, imId18));
		}
		packet.addEntry(new PacketField((short) 2, groupId));
		enqueue(packet);
	}

	/**
	 * Marks the in-flight request as answered and wakes run if it is waiting. notify needs the
	 * monitor, hence synchronized.
	 */
	public final synchronized void signalResponse() {
		this.responseReceived = true;
		notify();
	}

	/**
	 * Applies a batch of server packets in order. Most reply types count as an answer only when a
	 * request is in flight and the packet's version equals the request's or is 0 or less. Those
	 * cases stop the progress screen, set responseReceived and notify run. Presence, messages,
	 * notices, catalog items and some other types are applied whenever they arrive. The canvas is
	 * repainted at the end unless a case returns early.
	 */
	public final synchronized void handlePackets(Packet[] packets) {
		Packet request;
		// While a 300 request is in flight, any call, even with a null batch, stops the app
		// without reading the packets.
		if ((request = this.currentPacket) != null && request.getType() == 300) {
			this.main.stop();
			return;
		}
		if (packets != null) {
			for (int i = 0; i < packets.length; i++) {
				switch (packets[i].getType()) {
					// Type 0 is an error reply whose text is in field 2, and the handling depends
					// on the request it answers. run also builds one when sending fails.
					case 0:
						if (request != null) {
							this.chatCanvas.progressScreen.stop();
							switch (request.getType()) {
								// A failed sign-in drops the connection and restores Main.state
								// from setting 10 before showing the error.
								case 200:
									this.loggedIn = false;
									if (this.connection != null) {
										this.connection.disconnect();
										this.connection = null;
										Main.state = ChatCanvas.loadSetting(10);
									}
									this.chatCanvas.showAlert(packets[i].getString((short) 2), ChatCanvas.pendingAction, "Error", this.chatCanvas.progressScreen.getMenuId(), ChatCanvas.screenMode, 21);
									this.sessionActive = false;
									break;
								// During setup state 1, a failed IM step marks the current service
								// pending and moves on: 85 to 86, 86 to 87, 87 to 88, and 88 to
								// 89.
								case 206:
									this.chatCanvas.showAlert(packets[i].getString((short) 2), ChatCanvas.pendingAction, "Error", this.chatCanvas.progressScreen.getMenuId(), ChatCanvas.screenMode, 21);
									if (this.chatCanvas.imSetupState == 1) {
										if (this.chatCanvas.imService == 85) {
											ChatCanvas.msnPending = true;
											this.chatCanvas.imService = 86;
											this.chatCanvas.continueImSetup();
											break;
										}
										if (this.chatCanvas.imService == 86) {
											ChatCanvas.yahooPending = true;
											this.chatCanvas.imService = 87;
											this.chatCanvas.continueImSetup();
											break;
										}
										if (this.chatCanvas.imService == 87) {
											ChatCanvas.gtalkPending = true;
											this.chatCanvas.imService = 88;
											this.chatCanvas.continueImSetup();
											break;
										}
										if (this.chatCanvas.imService == 88) {
											ChatCanvas.aimPending = true;
											this.chatCanvas.imService = 89;
											this.chatCanvas.continueImSetup();
										}
									}
									break;
								case 300:
									this.main.stop();
									break;
								// A failed message is posted as an error line: into the chat in
								// field 5 when present, otherwise to the destination in field 4.
								// The destination type comes from field 3 when it is above 1 and
								// is 1 otherwise. Message types 2 and 9 show an alert instead, and
								// other types are dropped.
								case 500:
									switch ((short) request.getByte((short) 1).byteValue()) {
										case 1:
										case 4:
										case 5:
										case 6:
										case 8:
											if (request.getInteger((short) 5) != null) {
												this.buddyList.addMessage(2, request.getInteger((short) 5).intValue(), packets[i].getString((short) 2),
														request.getByte((short) 1).byteValue(), request.getString((short) 4).toString(),
														"Error", 1, null, null, (short) 1, -1, -1);
												break;
											}
											if (request.getByte((short) 3) != null && request.getByte((short) 3).byteValue() > 1) {
												this.buddyList.addMessage(2, -1, packets[i].getString((short) 2), request.getByte((short) 1).byteValue(),
														null, "Error", request.getByte((short) 3).byteValue(),
														request.getString((short) 4), null, (short) 1, -1, -1);
												break;
											}
											this.buddyList.addMessage(2, -1, packets[i].getString((short) 2), request.getByte((short) 1).byteValue(),
													request.getString((short) 4).toString(), "Error", 1, null, null, (short) 1,
													-1, -1);
											break;
										case 2:
										case 9:
											this.chatCanvas.showAlert(packets[i].getString((short) 2), ChatCanvas.pendingAction, "Error", this.chatCanvas.progressScreen.getMenuId(), ChatCanvas.screenMode, 21);
											break;
										default:
											break;
									}
									break;
								// A failed icon request caches sprite 41, marked not found, under
								// the requested name.
								case 913:
									synchronized (IconGrid.cache) {
										IconGrid.addEntryWithPixels(request.getString((short) 1), ChatCanvas.getSpritePixels(41), null, "not found");
										this.chatCanvas.clearDraft();
										break;
									}
								default:
									this.chatCanvas.showAlert(packets[i].getString((short) 2), ChatCanvas.pendingAction, "Error", this.chatCanvas.progressScreen.getMenuId(), ChatCanvas.screenMode, 21);
									break;
							}
							// Any error reply to a pending request releases run.
							this.responseReceived = true;
							notify();
						}
						break;
					case 1:
						// A client report (998) or an image fetch (999) is answered by any type 1
						// packet, without the version check below.
						if (request != null && request.getType() == 998) {
							ChatCanvas.reportStatus = 1;
							this.responseReceived = true;
							notify();
							break;
						}
						if (request != null && request.getType() == 999) {
							// Image bytes go to onImageReceived with the requestId from the
							// request's field 2 and the reply's field 1. With no bytes, null and
							// -1 are passed.
							if (packets[i].getBytes((short) 2) != null) {
								this.chatCanvas.onImageReceived(packets[i].getBytes((short) 2), request.getInteger((short) 2).intValue(),
										packets[i].getInteger((short) 1).intValue());
							} else {
								this.chatCanvas.onImageReceived((byte[]) null, request.getInteger((short) 2).intValue(), -1);
							}
							this.responseReceived = true;
							notify();
							break;
						}
						// Only replies to the pending request (or unversioned ones) are handled here.
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.chatCanvas.progressScreen.stop();
							switch (request.getType()) {
								// Registration succeeded, so the chosen username and password are
								// stored the same way login stores them.
								case 103:
									saveCredentials(request.getString((short) 1), request.getString((short) 2));
									loadCredentials();
									this.chatCanvas.showAlert(packets[i].getString((short) 1), 12, "Success", 0, 15, 20);
									break;
								case 204:
									ChatCanvas.ready = true;
									this.chatCanvas.showAlert(packets[i].getString((short) 1), 18, "Success", 0, 10, 20);
									break;
								// The name sent in field 1 of request 205 becomes accountName.
								case 205:
									this.chatCanvas.setScreenState(0);
									ChatCanvas.screenMode = 41;
									ChatCanvas.accountName = request.getString((short) 1);
									break;
								// During setup state 1, success also moves to the next service, as
								// the 206 error path does. Outside setup, the current service is
								// only marked pending.
								case 206:
									if (this.chatCanvas.imSetupState == 1) {
										if (this.chatCanvas.imService == 85) {
											ChatCanvas.msnPending = true;
											this.chatCanvas.imService = 86;
											this.chatCanvas.continueImSetup();
											break;
										}
										if (this.chatCanvas.imService == 86) {
											ChatCanvas.yahooPending = true;
											this.chatCanvas.imService = 87;
											this.chatCanvas.continueImSetup();
											break;
										}
										if (this.chatCanvas.imService == 87) {
											ChatCanvas.gtalkPending = true;
											this.chatCanvas.imService = 88;
											this.chatCanvas.continueImSetup();
											break;
										}
										if (this.chatCanvas.imService == 88) {
											ChatCanvas.aimPending = true;
											this.chatCanvas.imService = 89;
											this.chatCanvas.continueImSetup();
										}
										break;
									}
									ChatCanvas.screenMode = 10;
									this.chatCanvas.setScreenState(0);
									if (this.chatCanvas.imService == 85) {
										ChatCanvas.msnPending = true;
										break;
									}
									if (this.chatCanvas.imService == 86) {
										ChatCanvas.yahooPending = true;
										break;
									}
									if (this.chatCanvas.imService == 87) {
										ChatCanvas.gtalkPending = true;
										break;
									}
									if (this.chatCanvas.imService == 88) {
										ChatCanvas.aimPending = true;
									}
									break;
								case 302:
									ChatCanvas.screenMode = 10;
									this.chatCanvas.setScreenState(24);
									this.chatCanvas.rebuildMenu();
									break;
								case 405:
									this.chatCanvas.setScreenState(0);
									ChatCanvas.screenMode = 10;
									break;
								// Deletions (406 contact, 409 group, 410 by name) and answers to
								// contact requests (413, 414) all end in screen mode 10. 413 and
								// 414 remove the oldest queued request.
								case 406:
								case 409:
								case 410:
								case 413:
								case 414:
									if (request.getType() == 406) {
										this.messageStore.removeRecord(this.chatCanvas.selectedContact);
									} else if (request.getType() == 409) {
										this.messageStore.removeRecord(this.chatCanvas.selectedGroup);
									} else if (request.getType() == 410) {
										this.messageStore.removeByName(request.getString((short) 2));
									} else if (request.getType() == 413 || request.getType() == 414) {
										synchronized (this.chatCanvas.pendingRequests) {
											this.chatCanvas.pendingRequests.removeElementAt(0);
										}
									}
									ChatCanvas.screenMode = 10;
									this.chatCanvas.setScreenState(0);
									break;
								// Move contact: if the selected contact can be removed, it is
								// stored again with attribute 54 set to the new group from the
								// request. Otherwise the record with the request's contact id is
								// selected.
								case 411: {
									PacketDispatcher.editedRecord = this.chatCanvas.selectedContact;
									boolean removed = this.messageStore.removeRecord(this.chatCanvas.selectedContact);
									if (removed) {
										PacketDispatcher.editedRecord.setAttribute(54,
												new StringBuffer().append(request.getInteger((short) 2).intValue()).toString());
										this.messageStore.storeRecord(PacketDispatcher.editedRecord, true, false);
									} else {
										this.messageStore.selectRecord(this.messageStore.findIndex(request.getInteger((short) 1).intValue()));
									}
									this.chatCanvas.setScreenState(0);
									break;
								}
								// Only 703 and 705 go on to open the room named in the request.
								// The other types just reset the screen state.
								case 417:
								case 703:
								case 705:
								case 706:
								case 709:
								case 710:
								case 752:
									this.chatCanvas.setScreenState(0);
									if (request.getType() != 703 && request.getType() != 705) {
										break;
									}
									// Screen modes 10 and 6 are kept; any other mode becomes 10
									// before the room opens.
									if (ChatCanvas.screenMode != 10 && ChatCanvas.screenMode != 6) {
										ChatCanvas.screenMode = 10;
									}
									ChatCanvas.openChatRoom(request.getString((short) 1));
									break;
								// Message sent. Types 2 and 9 show alerts, and photo content (2 or
								// 5 in field 6) posts a Photo Sent line. Anything else signals run
								// and returns at once, which skips the later packets in the batch
								// and the final repaint.
								case 500:
									if ((short) request.getByte((short) 1).byteValue() == 2) {
										this.chatCanvas.showAlert("Your SMS has been sent.", 43, "Sending SMS...", 0, ChatCanvas.screenMode, 20);
										break;
									}
									if ((short) request.getByte((short) 1).byteValue() == 9) {
										this.chatCanvas.showAlert(packets[i].getString((short) 1), 43, "Send Mail", 0, ChatCanvas.screenMode, 20);
										break;
									}
									if (request.getShort((short) 6) != null && (request.getShort((short) 6).shortValue() == 2
											|| request.getShort((short) 6).shortValue() == 5)) {
										this.buddyList.addMessage(2, request.getInteger((short) 5) != null ? request.getInteger((short) 5).intValue() : -1,
												"Photo Sent!", request.getByte((short) 1).byteValue(),
												request.getString((short) 4) != null ? request.getString((short) 4).toString() : null,
												"Info", request.getByte((short) 3).byteValue(), request.getString((short) 4), null,
												(short) 1, -1, -1);
										break;
									}
									this.responseReceived = true;
									notify();
									return;
								// Shows the reply text from field 1, or the cached profileField1
								// when the reply has none.
								case 504:
									if (packets[i].getString((short) 1) != null) {
										this.chatCanvas.showProfileText(packets[i].getString((short) 1), null, 48);
										break;
									}
									this.chatCanvas.showProfileText(ChatCanvas.profileField1, null, 48);
									break;
								case 600:
									ChatCanvas.screenMode = 10;
									this.chatCanvas.setScreenState(this.chatCanvas.progressScreen.getMenuId());
									break;
								case 704:
								case 753:
									this.chatCanvas.setScreenState(0);
									this.buddyList.closeChat();
									break;
								// For kind 1, the server's text is shown on a confirm screen, and
								// recipient and amount are kept for follow-up action 29. Other
								// kinds just report success.
								case 800:
									if (request.getByte((short) 4).byteValue() == 1) {
										ChatCanvas.confirmTitle = request.getString((short) 1);
										ChatCanvas.confirmDetail = request.getString((short) 2);
										ChatCanvas.pendingAction = 29;
										this.chatCanvas.confirmMenu = new MenuList(this.chatCanvas, 22, "Confirm", 0);
										this.chatCanvas.confirmMenu.setText(packets[i].getString((short) 1));
										this.chatCanvas.setScreenState(22);
										break;
									}
									this.chatCanvas.showAlert(packets[i].getString((short) 1), 16, "Success", 0, 10, 20);
									break;
								case 805:
									this.chatCanvas.showAlert(packets[i].getString((short) 1), 43, "Info", 0, ChatCanvas.screenMode, 20);
									break;
								case 900:
									this.chatCanvas.showAlert(packets[i].getString((short) 1), 16, "Success", 0, 10, 20);
									break;
								case 904:
									this.chatCanvas.setScreenState(0);
									ChatCanvas.screenMode = 15;
									break;
								// In setup state 3, the current service is switched off.
								// Otherwise, the services whose IDs were sent in fields 15, 18, 24
								// and 21 of the request are switched on. State 0 then starts setup
								// step 3, and any other state finishes with state 4.
								case 907:
									if (this.chatCanvas.imSetupState == 3) {
										if (this.chatCanvas.imService == 85) {
											ChatCanvas.msnEnabled = false;
										}
										if (this.chatCanvas.imService == 86) {
											ChatCanvas.yahooEnabled = false;
										}
										if (this.chatCanvas.imService == 87) {
											ChatCanvas.gtalkEnabled = false;
										}
										if (this.chatCanvas.imService == 88) {
											ChatCanvas.aimEnabled = false;
										}
										this.chatCanvas.imSetupState = 4;
										this.chatCanvas.rebuildMenu();
										break;
									}
									if (request.getString((short) 15) != null) {
										ChatCanvas.msnEnabled = true;
									}
									if (request.getString((short) 18) != null) {
										ChatCanvas.yahooEnabled = true;
									}
									if (request.getString((short) 24) != null) {
										ChatCanvas.gtalkEnabled = true;
									}
									if (request.getString((short) 21) != null) {
										ChatCanvas.aimEnabled = true;
									}
									if (this.chatCanvas.imSetupState == 0) {
										this.chatCanvas.startImSetup(3);
										break;
									}
									this.chatCanvas.imSetupState = 4;
									ChatCanvas.screenMode = 10;
									this.chatCanvas.rebuildMenu();
									break;
								// The cache slot follows the field number sent in the request.
								// Number 2 is not cached but is shown with mode 44 instead of 48.
								case 910:
									switch (this.currentPacket.getEntry((short) 1).getValue()) {
										case 1:
											ChatCanvas.profileField1 = packets[i].getString((short) 1);
											break;
										case 3:
											ChatCanvas.profileField3 = packets[i].getString((short) 1);
											break;
										case 4:
											ChatCanvas.profileField4 = packets[i].getString((short) 1);
											break;
										case 5:
											ChatCanvas.profileField5 = packets[i].getString((short) 1);
											break;
										case 6:
											ChatCanvas.profileField6 = packets[i].getString((short) 1);
											break;
										default:
											break;
									}
									this.chatCanvas.showProfileText(packets[i].getString((short) 1), null,
											this.currentPacket.getEntry((short) 1).getValue().byteValue() == 2 ? 44 : 48);
									break;
								default:
									break;
							}
							this.responseReceived = true;
							notify();
						}
						break;
					// Type 3 answers a connection test. On screen modes 42 and 13, the state, host
					// and port are saved as setting 10 and server settings 1 and 2, and the test
					// connection is closed. signInOnConnect then chooses screen mode 15 or 43.
					case 3:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							if (ChatCanvas.screenMode == 42 || ChatCanvas.screenMode == 13) {
								this.chatCanvas.progressScreen.stop();
								this.chatCanvas.setScreenState(0);
								ChatCanvas.saveSetting(10, Main.state);
								ChatCanvas.saveServerSetting(1, ServerConnection.gatewayHost);
								ChatCanvas.saveServerSetting(2, ServerConnection.protocolVersion);
								if (ChatCanvas.signInOnConnect) {
									ChatCanvas.screenMode = 15;
								} else {
									ChatCanvas.screenMode = 43;
								}
								this.connection.disconnect();
								this.connection = null;
							}
							this.responseReceived = true;
							notify();
						}
						break;
					// Notices are stored whenever they arrive, with no matching request needed.
					case 5:
						ChatCanvas.noticeText = packets[i].getString((short) 2);
						ChatCanvas.noticeType = packets[i].getByte((short) 3);
						break;
					// Form reply to requestForm, where the request's field 1 chooses the form. IDs
					// 4 and 34 share the call form. Other IDs build no form but still reset the
					// screen state.
					case 6:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.chatCanvas.progressScreen.stop();
							if (request.getInteger((short) 1).intValue() == 1) {
								this.chatCanvas.serverForm = new FormScreen("Search Room", 35, packets[i].getString((short) 1));
								ChatCanvas.screenMode = 35;
							} else if (request.getInteger((short) 1).intValue() == 2) {
								this.chatCanvas.serverForm = new FormScreen("Create Room", 12, packets[i].getString((short) 1));
								ChatCanvas.screenMode = 12;
							} else if (request.getInteger((short) 1).intValue() != 4 && request.getInteger((short) 1).intValue() != 34) {
								if (request.getInteger((short) 1).intValue() == 5) {
									this.chatCanvas.serverForm = new FormScreen("Registration Help?", 36, packets[i].getString((short) 1));
									ChatCanvas.screenMode = 36;
								}
							} else {
								this.chatCanvas.serverForm = new FormScreen("Make Call", 18, packets[i].getString((short) 1));
								ChatCanvas.screenMode = 18;
							}
							this.chatCanvas.setScreenState(0);
							this.responseReceived = true;
							notify();
						}
						break;
					// The registration resources are stored in the static FormScreen.resources
					// before the form is built.
					case 102:
						ChatCanvas.screenMode = 30;
						FormScreen.resources = packets[i];
						this.chatCanvas.activeForm = new FormScreen("Registration", 30, null);
						this.chatCanvas.setScreenState(0);
						this.responseReceived = true;
						notify();
						break;
					// Registration rejected. Fields 2 and 3 of the reply are appended to the
					// stored resources, and the form is rebuilt. It is refilled from fields 1 to 3
					// of currentPacket, or empty strings when none is in flight, and then the
					// reason is shown. No version check is made.
					case 104:
						this.chatCanvas.progressScreen.stop();
						FormScreen.resources.addEntry(new PacketField((short) 2, packets[i].getString((short) 2)));
						FormScreen.resources.addEntry(new PacketField((short) 3, packets[i].getBytes((short) 3)));
						this.chatCanvas.activeForm = new FormScreen("Registration", 30, null);
						this.chatCanvas.activeForm.setField("Username", this.currentPacket == null ? "" : this.currentPacket.getString((short) 1));
						this.chatCanvas.activeForm.setField("Password", this.currentPacket == null ? "" : this.currentPacket.getString((short) 2));
						this.chatCanvas.activeForm.setField("Mobile Number", this.currentPacket == null ? "" : this.currentPacket.getString((short) 3));
						this.chatCanvas.showAlert(packets[i].getString((short) 1), ChatCanvas.pendingAction, "Error", 0, 30, 21);
						this.responseReceived = true;
						notify();
						break;
					// Login challenge: field 2 becomes the session id, and field 1 is the salt for
					// the password hash sent as request 202.
					case 201:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							ServerConnection.sessionId = packets[i].getString((short) 2);
							this.chatCanvas.progressScreen.setItems("Logging in...");
							sendPasswordHash(PacketDispatcher.loginCredentials[1], packets[i].getString((short) 1));
							this.responseReceived = true;
							notify();
						}
						break;
					// Sign-in accepted. Each IM byte (6, 17, 8, 7) means enabled when nonzero and
					// pending when it is 2, so a 2 sets both flags. Stored records and the catalog
					// vectors are cleared before request 400 is sent.
					case 203:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.sessionActive = true;
							ChatCanvas.accountName = packets[i].getString((short) 1);
							ChatCanvas.ready = packets[i].getByte((short) 2).byteValue() != 0;
							ChatCanvas.msnEnabled = packets[i].getByte((short) 6).byteValue() != 0;
							ChatCanvas.msnPending = packets[i].getByte((short) 6).byteValue() == 2;
							ChatCanvas.gtalkEnabled = packets[i].getByte((short) 17).byteValue() != 0;
							ChatCanvas.gtalkPending = packets[i].getByte((short) 17).byteValue() == 2;
							ChatCanvas.yahooEnabled = packets[i].getByte((short) 8).byteValue() != 0;
							ChatCanvas.yahooPending = packets[i].getByte((short) 8).byteValue() == 2;
							ChatCanvas.aimEnabled = packets[i].getByte((short) 7).byteValue() != 0;
							ChatCanvas.aimPending = packets[i].getByte((short) 7).byteValue() == 2;
							ChatCanvas.amountLabel = packets[i].getString((short) 11);
							packets[i].getString((short) 12);
							ChatCanvas.extraText = packets[i].getString((short) 13);
							if (ChatCanvas.extraText != null) {
								ChatCanvas.extraCode = packets[i].getInteger((short) 14);
							}
							if (packets[i].getByte((short) 18) != null) {
								ChatCanvas.extraFlag = packets[i].getByte((short) 18).byteValue() == 1;
							}
							MessageStore.clearAll();
							ChatCanvas.catalogItems9.removeAllElements();
							ChatCanvas.catalogItems6.removeAllElements();
							ChatCanvas.catalogItems10.removeAllElements();
							ChatCanvas.catalogItems11.removeAllElements();
							ChatCanvas.catalogItems12.removeAllElements();
							ChatCanvas.catalogItems13.removeAllElements();
							ChatCanvas.catalogItems14.removeAllElements();
							ChatCanvas.catalogItems8.removeAllElements();
							StringBuffer stringBuffer = new StringBuffer("Amount (");
							stringBuffer = stringBuffer.append(ChatCanvas.amountLabel);
							stringBuffer = stringBuffer.append(")");
							stringBuffer.toString();
							// A label in field 3 goes to primaryLabel when field 4 is 1, and to
							// secondaryLabel otherwise. Field 4 must be present whenever field 3
							// is.
							if (packets[i].getString((short) 3) != null) {
								ChatCanvas.labelKind = packets[i].getByte((short) 4).byteValue();
								if (ChatCanvas.labelKind == 1) {
									ChatCanvas.primaryLabel = packets[i].getString((short) 3);
								} else {
									ChatCanvas.secondaryLabel = packets[i].getString((short) 3);
								}
							}
							// A changed list padding in field 16 is saved as setting 12 and the
							// icon metrics are refreshed. An equal value changes nothing.
							if (packets[i].getInteger((short) 16) != null && ChatCanvas.listItemPadding != packets[i].getInteger((short) 16).intValue()) {
								ChatCanvas.listItemPadding = packets[i].getInteger((short) 16).intValue();
								ChatCanvas.saveSetting(12, ChatCanvas.listItemPadding);
								IconGrid.updateMetrics();
								IconGrid.pruneSettings();
							}
							this.chatCanvas.progressScreen.setItems("Visit www.chat-corner.example");
							sendEmptyPacket((short) 400);
							this.responseReceived = true;
							notify();
						}
						break;
					// IM status. When field 2 is 1, the service named by field 1 (2, 4, 6 or 3,
					// matching msnPending, yahooPending, gtalkPending and aimPending) is only
					// marked pending. Otherwise, a matching pending service gets a fresh imMenu
					// and its contacts cleared, and field 3 is appended to imMenu and shown.
					case 207:
						if (packets[i].getByte((short) 2).byteValue() == 1) {
							if (packets[i].getByte((short) 1).byteValue() == 2) {
								ChatCanvas.msnPending = true;
								break;
							}
							if (packets[i].getByte((short) 1).byteValue() == 4) {
								ChatCanvas.yahooPending = true;
								break;
							}
							if (packets[i].getByte((short) 1).byteValue() == 6) {
								ChatCanvas.gtalkPending = true;
								break;
							}
							if (packets[i].getByte((short) 1).byteValue() == 3) {
								ChatCanvas.aimPending = true;
							}
							break;
						}
						if (ChatCanvas.msnPending && packets[i].getByte((short) 1).byteValue() == 2) {
							this.chatCanvas.imMenu = new MenuList(this.chatCanvas, 21, "MSN", 0);
							this.messageStore.clearImContacts(1);
							ChatCanvas.msnPending = false;
						} else if (ChatCanvas.yahooPending && packets[i].getByte((short) 1).byteValue() == 4) {
							this.chatCanvas.imMenu = new MenuList(this.chatCanvas, 21, "Yahoo!", 0);
							this.messageStore.clearImContacts(2);
							ChatCanvas.yahooPending = false;
						} else if (ChatCanvas.gtalkPending && packets[i].getByte((short) 1).byteValue() == 6) {
							this.chatCanvas.imMenu = new MenuList(this.chatCanvas, 21, "Google Talk", 0);
							this.messageStore.clearImContacts(4);
							ChatCanvas.gtalkPending = false;
						} else if (ChatCanvas.aimPending && packets[i].getByte((short) 1).byteValue() == 3) {
							this.chatCanvas.imMenu = new MenuList(this.chatCanvas, 21, "AIM", 0);
							this.messageStore.clearImContacts(3);
							ChatCanvas.aimPending = false;
						}
						this.chatCanvas.imMenu.appendText(packets[i].getString((short) 3));
						this.chatCanvas.setScreenState(21);
						break;
					// The server ended the session, or run reported a lost connection. Only an
					// active session is torn down and sent back to login, but run is released in
					// either case.
					case 301:
						if (this.sessionActive) {
							this.loggedIn = false;
							this.chatCanvas.progressScreen.stop();
							if (this.connection != null) {
								this.connection.disconnect();
								this.connection = null;
								Main.state = ChatCanvas.loadSetting(10);
							}
							this.sessionActive = false;
							this.chatCanvas.showAlert(packets[i].getString((short) 1), ChatCanvas.pendingAction, "Error", -1, ChatCanvas.screenMode, 21);
							this.chatCanvas.display.setCurrent(this.chatCanvas);
							this.chatCanvas.returnToLogin();
						}
						this.responseReceived = true;
						notify();
						break;
					// Group entry, with the id in field 1 and the name in field 2. As the answer
					// to a 408, it is stored and ends the request. As another matched reply, it is
					// stored only if no record has that name. Unmatched entries are always stored.
					case 401: {
						Record group = new Record(packets[i].getString((short) 2), packets[i].getInteger((short) 1).intValue(), false, 0);
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							if (request != null && request.getType() == 408) {
								ChatCanvas.screenMode = 10;
								this.chatCanvas.setScreenState(0);
								this.chatCanvas.progressScreen.stop();
								this.messageStore.storeRecord(group, true, false);
								this.responseReceived = true;
								notify();
								break;
							}
							if (this.messageStore.findByName(group.name) == -1) {
								this.messageStore.storeRecord(group, false, false);
							}
							break;
						}
						this.messageStore.storeRecord(group, true, false);
						break;
					}
					// Contact entry. Field 1 (contact id) becomes attribute 53 and field 2 (group
					// id) attribute 54, and each optional IM id comes with a status byte that
					// defaults to 99. Attribute 69 takes align, style, layout, spacing or weight
					// from the first id present, checked in the order 12, 14, 18, 22, 16.
					case 402: {
						int styleSet = 0;
						PacketDispatcher.contactRecord = new Record(null, 99, -1, 0);
						PacketDispatcher.contactRecord.setAttribute(53, new StringBuffer().append(packets[i].getInteger((short) 1)).toString());
						if (packets[i].getInteger((short) 2) != null) {
							PacketDispatcher.contactRecord.setAttribute(54, new StringBuffer().append(packets[i].getInteger((short) 2)).toString());
						}
						if (packets[i].getString((short) 3) != null) {
							PacketDispatcher.contactRecord.setAttribute(4, packets[i].getString((short) 3));
						}
						if (packets[i].getString((short) 8) != null) {
							PacketDispatcher.contactRecord.setAttribute(1, packets[i].getString((short) 8));
						}
						if (packets[i].getString((short) 12) != null) {
							PacketDispatcher.contactRecord.setAttribute(57, packets[i].getString((short) 12));
							// Field 13 has no default, so a packet with field 12 must also carry
							// field 13.
							PacketDispatcher.contactRecord.setAttribute(58, new StringBuffer().append(packets[i].getByte((short) 13).byteValue()).toString());
							PacketDispatcher.contactRecord.setAttribute(69, new StringBuffer().append(PacketDispatcher.contactRecord.align).toString());
							styleSet = 1;
						}
						if (packets[i].getString((short) 14) != null) {
							PacketDispatcher.contactRecord.setAttribute(59, packets[i].getString((short) 14));
							PacketDispatcher.contactRecord.setAttribute(60,
									new StringBuffer()
									.append(packets[i].getByte((short) 15) != null ? (int) packets[i].getByte((short) 15).byteValue()
									: 99).toString());
							if (styleSet == 0) {
								PacketDispatcher.contactRecord.setAttribute(69, new StringBuffer().append(PacketDispatcher.contactRecord.style).toString());
								styleSet = 1;
							}
						}
						if (packets[i].getString((short) 18) != null) {
							PacketDispatcher.contactRecord.setAttribute(75, packets[i].getString((short) 18));
							PacketDispatcher.contactRecord.setAttribute(76,
									new StringBuffer()
									.append(packets[i].getByte((short) 19) != null ? (int) packets[i].getByte((short) 19).byteValue()
									: 99).toString());
							if (styleSet == 0) {
								PacketDispatcher.contactRecord.setAttribute(69, new StringBuffer().append(PacketDispatcher.contactRecord.layout).toString());
								styleSet = 1;
							}
						}
						if (packets[i].getString((short) 22) != null) {
							PacketDispatcher.contactRecord.setAttribute(79, packets[i].getString((short) 22));
							PacketDispatcher.contactRecord.setAttribute(80,
									new StringBuffer()
									.append(packets[i].getByte((short) 23) != null ? (int) packets[i].getByte((short) 23).byteValue()
									: 99).toString());
							if (styleSet == 0) {
								PacketDispatcher.contactRecord.setAttribute(69, new StringBuffer().append(PacketDispatcher.contactRecord.spacing).toString());
								styleSet = 1;
							}
						}
						if (packets[i].getString((short) 16) != null) {
							PacketDispatcher.contactRecord.setAttribute(77, packets[i].getString((short) 16));
							PacketDispatcher.contactRecord.setAttribute(78,
									new StringBuffer()
									.append(packets[i].getByte((short) 17) != null ? (int) packets[i].getByte((short) 17).byteValue()
									: 99).toString());
							if (styleSet == 0) {
								PacketDispatcher.contactRecord.setAttribute(69, new StringBuffer().append(PacketDispatcher.contactRecord.weight).toString());
							}
						}
						// Answers to add (405), update (407) and contact-request (413) requests
						// finish here. 407 first removes the old selected record, and 413 drops
						// the oldest pending request. The open contact view is refreshed when its
						// title matches.
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)
								&& (request.getType() == 405 || request.getType() == 407 || request.getType() == 413)) {
							this.chatCanvas.progressScreen.stop();
							this.chatCanvas.setScreenState(0);
							if (request.getType() == 407) {
								this.messageStore.removeRecord(this.chatCanvas.selectedContact);
							}
							if (request.getType() == 413) {
								synchronized (this.chatCanvas.pendingRequests) {
									this.chatCanvas.pendingRequests.removeElementAt(0);
								}
							}
							this.messageStore.storeRecord(PacketDispatcher.contactRecord, true, false);
							if (this.buddyList.getSelected() == -1) {
								ChatCanvas.screenMode = 10;
							} else {
								ChatCanvas.screenMode = 6;
								if (this.buddyList.getEntry(this.buddyList.getSelected()).getTitle() != null
										&& this.buddyList.getEntry(this.buddyList.getSelected()).getTitle().equals(PacketDispatcher.contactRecord.title)) {
									this.buddyList.getEntry(this.buddyList.getSelected()).update(PacketDispatcher.contactRecord);
								}
							}
							// Clearing request stops later packets in the same batch from being
							// taken as answers to it.
							request = null;
							this.responseReceived = true;
							notify();
							break;
						}
						// Other contacts replace any stored record with the same contact id.
						int index;
						if ((index = this.messageStore.findIndex(packets[i].getInteger((short) 1).intValue())) != -1) {
							this.messageStore.removeRecord(MessageStore.recordAt(index));
						}
						this.messageStore.storeRecord(PacketDispatcher.contactRecord, false, false);
						break;
					}
					// End of the contact list after sign-in. This selects the first record, starts
					// IM setup, and saves the state into setting 10 while that setting is still
					// -1. It then sets loggedIn, which enables keep-alives.
					case 403:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.chatCanvas.progressScreen.stop();
							this.chatCanvas.setScreenState(0);
							this.messageStore.selectRecord(0);
							this.buddyList.selectIndex(-1);
							this.chatCanvas.startImSetup(0);
							if (ChatCanvas.loadSetting(10) == -1) {
								ChatCanvas.saveSetting(10, Main.state);
							}
							this.loggedIn = true;
							this.responseReceived = true;
							notify();
						}
						break;
					// Presence update for the contact id in field 1. Absent bytes are passed as
					// -1, in the field order 2, 3, 5, 4, 7.
					case 404:
						this.messageStore.updatePresence(packets[i].getInteger((short) 1).intValue(),
								packets[i].getByte((short) 2) != null ? (int) packets[i].getByte((short) 2).byteValue() : -1,
								packets[i].getByte((short) 3) != null ? (int) packets[i].getByte((short) 3).byteValue() : -1,
								packets[i].getByte((short) 5) != null ? (int) packets[i].getByte((short) 5).byteValue() : -1,
								packets[i].getByte((short) 4) != null ? (int) packets[i].getByte((short) 4).byteValue() : -1,
								packets[i].getByte((short) 7) != null ? (int) packets[i].getByte((short) 7).byteValue() : -1);
						break;
					// Incoming contact request, queued as a pair of strings. Replies to 413 and
					// 414 later remove them from the front.
					case 412:
						synchronized (this.chatCanvas.pendingRequests) {
							String[] entry = {packets[i].getString((short) 1), packets[i].getString((short) 2)};
							this.chatCanvas.pendingRequests.addElement(entry);
							break;
						}
					// Block list as one string of names, each ending in a semicolon; for example,
					// a;b; gives the items a and b. A last name with no semicolon makes indexOf
					// return -1 and substring throw.
					case 416: {
						this.chatCanvas.progressScreen.stop();
						this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 34, "Blocked Users", 29);
						int end;
						for (int start = 0; packets[i].getString((short) 2) != null && start < packets[i].getString((short) 2).length(); start = end + 1) {
							end = packets[i].getString((short) 2).indexOf(";", start);
							this.chatCanvas.currentMenu.addItem(-1, packets[i].getString((short) 2).substring(start, end), (byte) 1, null, -1);
						}
						if (this.chatCanvas.currentMenu.getItemCount() == 0) {
							this.chatCanvas.showAlert("Your block list is empty.", ChatCanvas.pendingAction, "Error", 3, ChatCanvas.screenMode, 21);
						} else {
							this.chatCanvas.setScreenState(34);
						}
						this.responseReceived = true;
						notify();
						break;
					}
					// Incoming message. When field 3 is neither 2 nor 3, it is posted as kind 1
					// into the chat in field 5. For 2 and 3, it goes to the destination in field
					// 4, as kind 4 when field 9 is present.
					case 500:
						if (packets[i].getByte((short) 3).byteValue() != 3 && packets[i].getByte((short) 3).byteValue() != 2) {
							this.buddyList.addMessage(1, packets[i].getInteger((short) 5) != null ? packets[i].getInteger((short) 5).intValue() : -1,
									packets[i].getString((short) 8), packets[i].getByte((short) 1).byteValue(), packets[i].getString((short) 2),
									packets[i].getString((short) 2), packets[i].getByte((short) 3).byteValue(), null, packets[i].getString((short) 11),
									packets[i].getShort((short) 6).shortValue(),
									packets[i].getInteger((short) 12) != null ? packets[i].getInteger((short) 12).intValue() : -1,
									packets[i].getInteger((short) 13) != null ? packets[i].getInteger((short) 13).intValue() : -1);
							break;
						}
						this.buddyList.addMessage(packets[i].getByte((short) 9) != null ? 4 : 1, -1, packets[i].getString((short) 8),
								packets[i].getByte((short) 1).byteValue(), null, packets[i].getString((short) 2),
								packets[i].getByte((short) 3).byteValue(), packets[i].getString((short) 4), packets[i].getString((short) 11),
								packets[i].getShort((short) 6).shortValue(),
								packets[i].getInteger((short) 12) != null ? packets[i].getInteger((short) 12).intValue() : -1,
								packets[i].getInteger((short) 13) != null ? packets[i].getInteger((short) 13).intValue() : -1);
						break;
					case 502:
						synchronized (this.chatCanvas.chatView) {
							this.chatCanvas.handleRoomPacket(packets[i]);
							break;
						}
					case 503:
						ChatCanvas.extraCode = packets[i].getInteger((short) 1);
						break;
					// Room list entry. A search by category collects the raw packets in
					// roomResults. Otherwise each room is added to the Chat Rooms menu, reused
					// when menu id 7 is current, with a field 4/field 3 suffix such as (12/40).
					case 701:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							if (request.getType() == 700 && request.getString((short) 3) != null) {
								this.chatCanvas.roomResults.addElement(packets[i]);
								break;
							}
							if (this.chatCanvas.currentMenu == null || this.chatCanvas.currentMenu.menuId != 7) {
								this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 7, "Chat Rooms", 0);
							}
							this.chatCanvas.currentMenu.addItem(40, packets[i].getString((short) 1), (byte) 1,
									new StringBuffer("(").append(packets[i].getInteger((short) 4)).append("/")
									.append(packets[i].getInteger((short) 3)).append(")").toString(), -1);
						}
						break;
					// End of the room list, with the page count in field 1. With no entries, an
					// alert is shown and the method returns early. Otherwise a blank separator is
					// added when another page exists, then Next below the count and Previous above
					// page 1; for example, page 2 of 3 gets both.
					case 702:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.chatCanvas.progressScreen.stop();
							if (request.getType() == 700 && request.getString((short) 3) != null) {
								this.chatCanvas.showRoomResults();
							} else {
								if (this.chatCanvas.currentMenu == null || this.chatCanvas.currentMenu.getItemCount() == 0) {
									this.chatCanvas.showAlert("No chat rooms found.", ChatCanvas.pendingAction, "Error", 7, ChatCanvas.screenMode, 21);
									this.chatCanvas.repaint();
									this.responseReceived = true;
									notify();
									return;
								}
								this.chatCanvas.currentMenu.title = new StringBuffer("Chat Rooms (").append(ChatCanvas.roomPage).append("/")
										.append(packets[i].getByte((short) 1).byteValue()).append(")").toString();
								if (ChatCanvas.roomPage < packets[i].getByte((short) 1).byteValue() || ChatCanvas.roomPage > 1) {
									this.chatCanvas.currentMenu.addItem(-1, null, (byte) 1, null, -1);
								}
								if (ChatCanvas.roomPage < packets[i].getByte((short) 1).byteValue()) {
									this.chatCanvas.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
								}
								if (ChatCanvas.roomPage > 1) {
									this.chatCanvas.currentMenu.addItem(-1, "Previous", ChatCanvas.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
								}
							}
							ChatCanvas.screenMode = 10;
							this.chatCanvas.setScreenState(7);
							// An optional server note in field 2 is shown over the room list.
							if (packets[i].getString((short) 2) != null) {
								this.chatCanvas.showAlert(packets[i].getString((short) 2), 43, "Info", this.chatCanvas.getScreenState(), ChatCanvas.screenMode, 20);
							}
							this.responseReceived = true;
							notify();
						}
						break;
					// Room user list for the action in pendingAction: 39 kick, 105 mute, 40
					// profile, 44 emote target, 41 private chat, 42 add contact. Fields 2, 3 and 4
					// hold users, admins and muted users, each name ending in a semicolon.
					case 708:
					case 755: {
						this.chatCanvas.progressScreen.stop();
						int adminStart = 0;
						if (ChatCanvas.pendingAction == 39) {
							this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 30, "Kick User", 0);
							this.chatCanvas.setScreenState(30);
						} else if (ChatCanvas.pendingAction == 105) {
							this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 42, "Mute User", 0);
							this.chatCanvas.setScreenState(42);
						} else if (ChatCanvas.pendingAction != 40 && ChatCanvas.pendingAction != 44) {
							if (ChatCanvas.pendingAction == 41) {
								this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 31, "Private Chat", 0);
								this.chatCanvas.setScreenState(31);
							} else if (ChatCanvas.pendingAction == 42) {
								this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 35, "Add to Contact List", 0);
								this.chatCanvas.setScreenState(35);
							}
						} else {
							if (ChatCanvas.pendingAction == 44) {
								this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 33, "Emote Target", 0);
							} else {
								this.chatCanvas.currentMenu = new MenuList(this.chatCanvas, 33, "View User's Profile", 0);
							}
							this.chatCanvas.setScreenState(33);
						}
						Vector admins = new Vector();
						Vector mutedUsers = new Vector();
						int adminEnd;
						for (; packets[i].getString((short) 3) != null && adminStart < packets[i].getString((short) 3).length(); adminStart = adminEnd + 1) {
							adminEnd = packets[i].getString((short) 3).indexOf(";", adminStart);
							admins.addElement(packets[i].getString((short) 3).substring(adminStart, adminEnd));
						}
						int mutedStart = 0;
						if (packets[i].getString((short) 4) != null) {
							int mutedEnd;
							for (; mutedStart < packets[i].getString((short) 4).length(); mutedStart = mutedEnd + 1) {
								mutedEnd = packets[i].getString((short) 4).indexOf(";", mutedStart);
								mutedUsers.addElement(packets[i].getString((short) 4).substring(mutedStart, mutedEnd));
							}
						}
						int userStart = 0;
						if (packets[i].getString((short) 2) != null) {
							int userEnd;
							for (; userStart < packets[i].getString((short) 2).length(); userStart = userEnd + 1) {
								userEnd = packets[i].getString((short) 2).indexOf(";", userStart);
								String username = packets[i].getString((short) 2).substring(userStart, userEnd);
								this.chatCanvas.currentMenu.addItem(73, username, (byte) 1, null, 3);
								// A muted user's item is rewritten, and only the mute action adds
								// an (Un-mute) suffix.
								for (int k = 0; k < mutedUsers.size(); k++) {
									if (username.equals(mutedUsers.elementAt(k).toString())) {
										this.chatCanvas.currentMenu.setItem(this.chatCanvas.currentMenu.getItemCount() - 1, 73, username, (byte) 1,
												ChatCanvas.pendingAction == 105 ? "(Un-mute)" : null, 2, null);
										break;
									}
								}
								// Admins get an (Admin) suffix on their item.
								for (int k = 0; k < admins.size(); k++) {
									if (username.equals(admins.elementAt(k).toString())) {
										this.chatCanvas.currentMenu.setItemSuffix(this.chatCanvas.currentMenu.getItemCount() - 1, "(Admin)");
										break;
									}
								}
							}
						}
						// For add-to-contacts, one item or fewer counts as an empty room. Private
						// chat gets an Enter Username entry and a blank line at the top.
						if (this.chatCanvas.getScreenState() == 35 && this.chatCanvas.currentMenu.getItemCount() <= 1) {
							this.chatCanvas.showAlert("The chat room is empty.", ChatCanvas.pendingAction, "Error", 0, ChatCanvas.screenMode, 21);
						} else if (this.chatCanvas.getScreenState() == 31) {
							this.chatCanvas.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
							this.chatCanvas.currentMenu.insertItem(-1, 1, null, (byte) 1, null);
						}
						this.responseReceived = true;
						notify();
						break;
					}
					// Only a reply matched to a 751 request completes it and clears that
					// conversation's last message. Any other 750 stores field 2 as the last
					// message of the conversation in field 1.
					case 750:
						if (request != null && request.getType() == 751 && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.chatCanvas.progressScreen.stop();
							this.buddyList.setLastMessage(packets[i].getString((short) 1), null);
							this.responseReceived = true;
							notify();
						} else {
							this.buddyList.setLastMessage(packets[i].getString((short) 1), packets[i].getString((short) 2));
						}
						this.chatCanvas.setScreenState(0);
						break;
					// A prompt in field 2 opens a confirm screen with follow-up action 28. Without
					// one, confirmAction runs at once with field 1. A matched reply also ends the
					// pending request.
					case 804:
						ChatCanvas.confirmTitle = packets[i].getString((short) 1);
						if (packets[i].getString((short) 2) != null) {
							ChatCanvas.pendingAction = 28;
							this.chatCanvas.confirmMenu = new MenuList(this.chatCanvas, 22, "Confirm", 0);
							this.chatCanvas.confirmMenu.setText(packets[i].getString((short) 2));
							this.chatCanvas.setScreenState(22);
						} else {
							this.chatCanvas.confirmAction(ChatCanvas.confirmTitle);
						}
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							ChatCanvas.screenMode = 10;
							this.chatCanvas.progressScreen.stop();
							this.responseReceived = true;
							notify();
						}
						break;
					// IM settings for the service being set up (imService 85 to 88). The packet is
					// kept in imSettingsPacket for resendImSettings, and the form is prefilled
					// from the same field that the 907 handler later checks.
					case 906:
						if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
							this.chatCanvas.imSettingsPacket = packets[i];
							if (this.chatCanvas.imService == 85) {
								this.chatCanvas.activeForm = new FormScreen("MSN Setup", 22, "MSN");
								if (packets[i].getString((short) 15) != null) {
									this.chatCanvas.activeForm.setValue(packets[i].getString((short) 15), null);
								}
							} else if (this.chatCanvas.imService == 86) {
								this.chatCanvas.activeForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
								if (packets[i].getString((short) 18) != null) {
									this.chatCanvas.activeForm.setValue(packets[i].getString((short) 18), null);
								}
							} else if (this.chatCanvas.imService == 88) {
								this.chatCanvas.activeForm = new FormScreen("AIM Setup", 22, "AIM");
								if (packets[i].getString((short) 21) != null) {
									this.chatCanvas.activeForm.setValue(packets[i].getString((short) 21), null);
								}
							} else if (this.chatCanvas.imService == 87) {
								this.chatCanvas.activeForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
								if (packets[i].getString((short) 24) != null) {
									this.chatCanvas.activeForm.setValue(packets[i].getString((short) 24), null);
								}
							}
							ChatCanvas.screenMode = 22;
							this.chatCanvas.setScreenState(0);
							this.responseReceived = true;
							notify();
						}
						break;
					// Catalog item: field 1 picks the list, field 2 is an id, and fields 3 and 4
					// are two strings. Lists 1 to 5 are menus, and categories 6 and 8 to 14 are
					// Token vectors; any other category builds a Token and drops it. Every path
					// ends in continue, which moves to the next packet instead of falling into
					// case 912.
					case 911: {
						int category;
						switch (category = packets[i].getInteger((short) 1)) {
							case 1:
								synchronized (this.chatCanvas.catalogList1) {
									this.chatCanvas.catalogList1.insertItem(-1, packets[i].getInteger((short) 2).intValue(),
											packets[i].getString((short) 3).toString(), (byte) 1,
											packets[i].getString((short) 4).toString());
									continue;
								}
							case 2:
								synchronized (this.chatCanvas.catalogList2) {
									this.chatCanvas.catalogList2.insertItem(-1, packets[i].getInteger((short) 2).intValue(),
											packets[i].getString((short) 3).toString(), (byte) 1,
											packets[i].getString((short) 4).toString());
									continue;
								}
							case 3:
								synchronized (this.chatCanvas.catalogList3) {
									this.chatCanvas.catalogList3.insertItem(-1, packets[i].getInteger((short) 2).intValue(),
											packets[i].getString((short) 3).toString(), (byte) 1,
											packets[i].getString((short) 4).toString());
									continue;
								}
							case 4:
								synchronized (this.chatCanvas.catalogList4) {
									this.chatCanvas.catalogList4.insertItem(-1, packets[i].getInteger((short) 2).intValue(),
											packets[i].getString((short) 3).toString(), (byte) 1,
											packets[i].getString((short) 4).toString());
									continue;
								}
							case 5:
								synchronized (this.chatCanvas.catalogList5) {
									this.chatCanvas.catalogList5.insertItem(-1, packets[i].getInteger((short) 2).intValue(),
											packets[i].getString((short) 3).toString(), (byte) 1,
											packets[i].getString((short) 4).toString());
									continue;
								}
							default: {
								Token token = new Token(-1, packets[i].getString((short) 3).toString(), (byte) 1, null,
										packets[i].getInteger((short) 2), packets[i].getString((short) 4).toString());
								if (category == 9) {
									synchronized (ChatCanvas.catalogItems9) {
										ChatCanvas.catalogItems9.addElement(token);
										continue;
									}
								}
								if (category == 6) {
									synchronized (ChatCanvas.catalogItems6) {
										ChatCanvas.catalogItems6.addElement(token);
										continue;
									}
								}
								if (category == 10) {
									synchronized (ChatCanvas.catalogItems10) {
										ChatCanvas.catalogItems10.addElement(token);
										continue;
									}
								}
								if (category == 11) {
									synchronized (ChatCanvas.catalogItems11) {
										ChatCanvas.catalogItems11.addElement(token);
										continue;
									}
								}
								if (category == 12) {
									synchronized (ChatCanvas.catalogItems12) {
										ChatCanvas.catalogItems12.addElement(token);
										continue;
									}
								}
								if (category == 13) {
									synchronized (ChatCanvas.catalogItems13) {
										ChatCanvas.catalogItems13.addElement(token);
										continue;
									}
								}
								if (category == 14) {
									synchronized (ChatCanvas.catalogItems14) {
										ChatCanvas.catalogItems14.addElement(token);
										continue;
									}
								}
								if (category == 8) {
									synchronized (ChatCanvas.catalogItems8) {
										ChatCanvas.catalogItems8.addElement(token);
									}
								}
								continue;
							}
						}
					}
					// New resource data. Field 1 goes into setting 14, which login sends as its
					// field 14, and the bytes are saved and reloaded.
					case 912:
						ChatCanvas.saveSetting(14, packets[i].getInteger((short) 1).intValue());
						ChatCanvas.saveResourceData(packets[i].getBytes((short) 2));
						ChatCanvas.reloadResources();
						break;
					// Icon data is cached under the same lock as the 913 error path, and it also
					// ends the pending request.
					case 914:
						synchronized (IconGrid.cache) {
							IconGrid.addEntry(packets[i].getString((short) 1), packets[i].getString((short) 2), packets[i].getString((short) 3), packets[i].getBytes((short) 4));
							this.chatCanvas.clearDraft();
						}
						this.responseReceived = true;
						notify();
						break;
					case 915:
						IconGrid.pruneSettings();
						break;
					case 916:
						ChatCanvas.applyServerSetting(packets[i].getString((short) 1), packets[i].getString((short) 2));
						break;
					// Server command: 1 clears the chat view selection and 3 prunes the icon
					// settings. Any value only repaints.
					case 920:
						switch (packets[i].getInteger((short) 1)) {
							case 1:
								this.chatCanvas.chatView.setSelection(-1);
								break;
							case 3:
								IconGrid.pruneSettings();
								break;
							default:
								break;
						}
						this.chatCanvas.repaint();
						break;
					default:
						break;
				}
			}
		} else if (request != null) {
			this.chatCanvas.progressScreen.stop();
			this.chatCanvas.showAlert("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone. Unexpected response.",
					ChatCanvas.pendingAction, "Error", this.chatCanvas.progressScreen.getMenuId(), ChatCanvas.screenMode, 21);
		}
		this.chatCanvas.repaint();
	}

	/**
	 * run calls this when handling a reply throws. It shows the reason after a fixed message and
	 * drops the connection only while a session is active. It then resets the canvas and returns
	 * to the login screen.
	 */
	public final void onDisconnect(String reason) {
		this.chatCanvas.progressScreen.stop();
		StringBuffer stringBuffer = new StringBuffer("Unexpected disconnection. Please reconnect.");
		// The reason is appended with no separator, so timeout gives ...reconnect.timeout.
		this.chatCanvas.showAlert(stringBuffer.append(reason).toString(), ChatCanvas.pendingAction, "Error", -1, ChatCanvas.screenMode, 21);
		if (this.sessionActive) {
			if (this.connection != null) {
				this.connection.disconnect();
				this.connection = null;
				Main.state = ChatCanvas.loadSetting(10);
			}
			this.sessionActive = false;
		}
		this.chatCanvas.resetState();
		this.chatCanvas.returnToLogin();
		this.chatCanvas.repaint();
	}

	/**
	 * Send loop that never exits. It takes one request, or a keep-alive when idle, sends it, and
	 * deals with the answer before taking the next. sequence gives each packet its version so
	 * replies can be matched. Failures become type 0 error packets for handlePackets.
	 */
	public final void run() {
		long lastSent = 0L;
		short sequence = 0;
		while (true) {
			synchronized (this.sendQueue) {
				if (this.sendQueue.isEmpty()) {
					// With nothing queued, a keep-alive is only sent once the idle interval has passed.
					if (!this.loggedIn || System.currentTimeMillis() - lastSent <= (Main.state == Main.STATE_LOCAL ? 5000 : 60000)) {
						try {
							this.sendQueue.wait(1000L);
						} catch (Exception e) {
						}
						continue;
					}
					if (Main.state == Main.STATE_LOCAL) {
						// In STATE_LOCAL the keep-alive is a null packet. In STATE_ONLINE it is a
						// type 2 packet.
						this.currentPacket = null;
					} else if (Main.state == Main.STATE_ONLINE) {
						this.currentPacket = new Packet((short) 2);
						// While sequence counts up from 0, versions run from 1 to 32767: sequence
						// 0 gives 1, 32766 gives 32767, and 32767 gives 1 again.
						this.currentPacket.setVersion((short) (sequence % 32767 + 1));
					}
				} else {
					this.currentPacket = (Packet) this.sendQueue.firstElement();
					this.currentPacket.setVersion((short) (sequence % 32767 + 1));
					// The request leaves the queue before it is sent, so a failed send does not
					// repeat it.
					this.sendQueue.removeElementAt(0);
				}
			}
			// Cleared before sending, so an answer that arrives during the send still counts.
			this.responseReceived = false;
			try {
				// A connect failure is raised so that the catch below reports it as an error reply
				// to this request.
				if (!ensureConnected()) {
					throw new Exception("Connection Error. Please go to HELP on http://wap.mig33.com for info on how to setup your mobile phone.");
				}
				// Holding this monitor keeps handlePackets and signalResponse calls from other
				// threads out until wait releases it.
				synchronized (this) {
					Packet[] responses;
					if (this.currentPacket != null && this.currentPacket.getType() == 999) {
						responses = this.connection.fetchImage(this.currentPacket);
					} else {
						responses = this.connection.sendMessage(this.currentPacket);
					}
					// Image fetches (999) and client reports (998) do not reset the keep-alive
					// timer; a null keep-alive does.
					if (this.currentPacket == null || this.currentPacket.getType() != 999 && this.currentPacket.getType() != 998) {
						lastSent = System.currentTimeMillis();
					}
					// When the connection returns nothing while online, the answer must come
					// through handlePackets or signalResponse on another thread. The wait is up to
					// 90 s for a 400 and 60 s for anything else.
					if (Main.state == Main.STATE_ONLINE && responses == null) {
						try {
							if (this.currentPacket.getType() == 400) {
								wait(90000L);
							} else {
								wait(60000L);
							}
						} catch (Exception e) {
						}
						// No answer in time is handled as a 301 whose text ends with the request
						// type, for example ...reconnect.400.
						if (!this.responseReceived) {
							Packet packet = new Packet((short) 301);
							StringBuffer stringBuffer = new StringBuffer("Connection to server is lost. Please reconnect.");
							packet.addEntry(new PacketField((short) 1, stringBuffer.append(this.currentPacket.getType()).toString()));
							try {
								handlePackets(new Packet[]{packet});
							} catch (Exception e) {
								onDisconnect(e.getMessage());
							}
						}
					} else {
						try {
							handlePackets(responses);
						} catch (Exception e) {
							onDisconnect(e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				// The exception text becomes field 2 of a type 0 packet, the field the error
				// handler shows.
				Packet failure = new Packet((short) 0);
				failure.addEntry(new PacketField((short) 2, e.getMessage()));
				try {
					handlePackets(new Packet[]{failure});
				} catch (Exception handlingError) {
					onDisconnect(e.getMessage());
				}
			}
			// Incremented once per loop, including after failed sends.
			sequence++;
		}
	}
}
