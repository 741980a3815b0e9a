/*
 * Runs the client's single sender thread and its inbound dispatcher around a shared request queue.
 * Each send method builds a typed ChatPacket with numbered entries and appends it to
 * pendingPackets. run takes one packet at a time, tags it with a rolling room id, makes sure a
 * gateway connection exists and sends it. It then either handles the returned packets at once or,
 * in socket mode, waits on this object until processPackets or wake sets responseReceived and
 * notifies. processPackets switches on each reply's type and, for replies that match the request
 * in flight, on that request's type, updating ChatCanvas statics, the roster, conversations and
 * menus.
 */
package bmir.client.com.projectgoth.Roshan2;

import bmir.gif2.Attributes;
import bmir.gif2.ChatPacket;
import bmir.gif2.Choice;
import bmir.gif2.ConversationList;
import bmir.gif2.FormScreen;
import bmir.gif2.GridPager;
import bmir.gif2.PacketEntry;
import bmir.client.Roster;
import bmir.gif2.ScrollableMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// App core coordinating the gateway client, UI state, and local persistence.
public final class UserSettings extends Thread {

	// Cache of the two credential fields (username + password) loaded from RMS.
	public static String[] loginCredentials = new String[2];

	/**
	 * Created lazily by ensureConnected and set back to null after connect failures, failed logins
	 * and a finished server probe, so the next send builds a new client and reconnects.
	 */
	private GatewayClient connection;
	/**
	 * FIFO of outgoing requests. Every send method appends through enqueue and run removes the
	 * head. The Vector is also the lock and wait/notify object between those two sides.
	 */
	private Vector pendingPackets = new Vector();
	private ChatCanvas session;
	private Main midlet;
	private Roster listManager;
	private ConversationList chatManager;
	/**
	 * The request in flight. processPackets compares reply room ids with its room id and switches
	 * on its type to decide what a reply means. In polling mode a keep-alive leaves it null, so
	 * replies then match nothing.
	 */
	private ChatPacket currentPacket = null;
	/**
	 * Cleared by run before each send and set, together with notify, by processPackets or wake.
	 * After a socket-mode wait, false means no reply came and run synthesizes a type 301 failure.
	 */
	private boolean responseReceived = false;
	/**
	 * Becomes true only on a 403 reply and false on login failures. run sends idle keep-alives
	 * only while it is true.
	 */
	private boolean connected = false;
	/**
	 * Set when a 203 login reply arrives and cleared on 301 or a failed 200. It decides whether
	 * 301 and onDisconnect tear down the connection.
	 */
	private boolean loginPending = false;
	/**
	 * Sign-in store handles and streams shared by loadCredentials and saveCredentials. Each call
	 * reassigns them before use, so no value carries over between calls.
	 */
	private static RecordStore signInStore = null;
	private static RecordStore signInWriteStore = null;
	private static boolean loginValid = true;
	private static DataInputStream signInReader = null;
	private static ByteArrayOutputStream signInBuffer = null;
	private static DataOutputStream signInWriter = null;
	/**
	 * Contact record built from the most recent 402 reply before it is inserted into the roster.
	 */
	private static Attributes pendingMessage = null;
	/**
	 * Holds the selected contact while a 411 reply removes and reinserts it with its new attribute
	 * 54.
	 */
	private static Attributes lastMessage = null;

	/**
	 * Only stores the collaborators. No connection is opened until run first calls
	 * ensureConnected.
	 */
	public UserSettings(final ChatCanvas session, final Main midlet, final Roster listManager,
			final ConversationList chatManager) {
		this.session = session;
		this.midlet = midlet;
		this.chatManager = chatManager;
		this.listManager = listManager;
	}

	// Opens the socket when in socket mode. Without a stored server it tries the
	// bundled gateway on port 25, then 9119, and falls back to polling mode.
	private boolean ensureConnected() {
		// The client is created even in polling mode. The socket branch below runs only in socket
		// mode when the client is not yet connected.
		if (connection == null) {
			connection = new GatewayClient(this);
		}

		if (Main.connectionState == Main.MODE_SOCKET && !connection.isConnected()) {
			// Screen state 13 connects to whatever host and port are already in the GatewayClient
			// statics; the port is the value held in protocolVersion. Case 3 of processPackets
			// persists these same statics after a successful reply.
			if (ChatCanvas.screenState == 13) {
				try {
					connection.connect(new StringBuffer("socket://").append(GatewayClient.gatewayHost).append(":")
							.append(GatewayClient.protocolVersion).toString());
				} catch (Exception e) {
					connection.disconnect();
					connection = null;
					return false;
				}
			} else if (ChatCanvas.readServerSetting(1) == null) {
				try {
					connection.connect("socket://gateway.chatservice.example:25");
					// The statics are written only after connect returns, so they always name an
					// endpoint that accepted the connection. Case 3 later saves them as settings 1
					// and 2.
					GatewayClient.gatewayHost = "gateway.chatservice.example";
					GatewayClient.protocolVersion = "25";
				} catch (Exception e) {
					connection.disconnect();
					connection = null;
					// A fresh client is built for the second port because the first one was
					// disconnected.
					connection = new GatewayClient(this);
					try {
						connection.connect("socket://gateway.chatservice.example:9119");
						GatewayClient.gatewayHost = "gateway.chatservice.example";
						GatewayClient.protocolVersion = "9119";
					} catch (Exception ee) {
						connection.disconnect();
						// Both ports failed. The global mode switches to polling and a new client
						// is made, and the method still returns true, so run keeps sending in
						// polling mode instead of raising a connection error.
						Main.connectionState = Main.MODE_POLLING;
						connection = new GatewayClient(this);
					}
				}
			} else {
				// Connects to the host and port saved earlier as server settings 1 and 2. A
				// failure here returns false and run turns it into a type 0 error reply.
				try {
					connection.connect(new StringBuffer("socket://").append(ChatCanvas.readServerSetting(1))
							.append(":").append(ChatCanvas.readServerSetting(2)).toString());
				} catch (Exception e) {
					connection.disconnect();
					connection = null;
					return false;
				}
			}
		}

		// Also reached in polling mode or when the socket is already open; only the two explicit
		// socket failures above return false.
		return true;
	}

	private void enqueue(final ChatPacket packet) {

		// Appends under the queue lock and notifies, so a run thread waiting on an empty queue
		// wakes at once instead of at its one-second timeout.
		synchronized (pendingPackets) {
			pendingPackets.addElement(packet);
			pendingPackets.notify();
		}
	}

	// Read cached login credentials from local RMS. Returns true when both
	// fields decode successfully.
	public static boolean loadCredentials() {
		// Resets the cache first, so a failed read leaves no credentials from an earlier load in
		// place.
		signInStore = null;
		loginValid = true;
		loginCredentials = new String[2];
		signInReader = null;

		try {
			signInStore = RecordStoreHelper.openStore("SignIn", false, 57, 3);

			// Reads record id 1. saveCredentials deletes the whole store before adding, and RMS
			// numbers records in a new store from 1, so the single saved record has that id.
			signInReader = new DataInputStream(new ByteArrayInputStream(signInStore.getRecord(1)));
			loginCredentials[0] = signInReader.readUTF();
			loginCredentials[1] = signInReader.readUTF();
			signInReader.close();
		} catch (Exception e) {
			// Any failure, such as a missing store or record, marks the load invalid. The null
			// check below also catches the case where only the first field was read before the
			// error.
			loginValid = false;
		} finally {
			// The store is closed in finally on both paths, so a failed read does not leave it
			// open.
			ChatCanvas.closeStore(signInStore);
		}

		if (loginCredentials[0] == null || loginCredentials[1] == null) {
			loginValid = false;
		}

		return loginValid;
	}

	// Persist username/password to the SignIn RMS slot. Wipes any previous
	// record first to keep the store single-entry.
	private static void saveCredentials(String username, String password) {
		signInWriteStore = null;

		try {
			// A failure to delete is ignored, for example on the first sign-in when no store
			// exists yet.
			RecordStoreHelper.deleteStore("SignIn", 57, 3);
		} catch (RecordStoreException e) {
		}

		try {
			// Write errors are swallowed here. sendLogin reloads with loadCredentials straight
			// after, so it only sees what actually reached the store.
			signInWriteStore = RecordStoreHelper.openStore("SignIn", true, 57, 3);
			signInBuffer = new ByteArrayOutputStream();
			signInWriter = new DataOutputStream(signInBuffer);
			signInWriter.writeUTF(username);
			signInWriter.writeUTF(password);
			signInWriter.close();
			// Both UTF strings go into one record; loadCredentials reads them back in the same
			// order, username first.
			signInWriteStore.addRecord(signInBuffer.toByteArray(), 0, signInBuffer.size());
			signInBuffer.close();
		} catch (Exception e) {
		} finally {
			ChatCanvas.closeStore(signInWriteStore);
		}
	}

	public final void sendSignUp(String username, String password, String mobileNumber, String fullName, String referral) {
		// Type 103 carries keys 1 to 5. On a success reply, case 1/103 stores keys 1 and 2 as the
		// credentials. A 104 reply reads keys 1 to 3 back to refill the registration form.
		ChatPacket packet = new ChatPacket((short) 103);
		packet.addEntry(new PacketEntry((short) 1, username));
		packet.addEntry(new PacketEntry((short) 2, password));
		packet.addEntry(new PacketEntry((short) 3, mobileNumber));
		packet.addEntry(new PacketEntry((short) 4, fullName));
		packet.addEntry(new PacketEntry((short) 5, referral));
		enqueue(packet);
	}

	public final void sendTypedMessage(short type, String value) {
		// Generic request that carries one string under key 1 with the caller's type.
		final ChatPacket request = new ChatPacket(type);
		request.addEntry(new PacketEntry((short) 1, value));
		enqueue(request);
	}

	public final void sendNotice(short type, String first, String second) {
		// Always builds type 998, and key 2 is added only when second is non-null. A type 1 reply
		// to it sets userNotices, and run does not count 998 sends toward the idle timer.
		ChatPacket request = new ChatPacket((short) 998);
		request.addEntry(new PacketEntry((short) 1, first));
		if (second != null)
			request.addEntry(new PacketEntry((short) 2, second));
		enqueue(request);
	}

	public final void sendBinary(short type, byte[] data, short format) {
		// Type 504 with key 1 fixed at 1, the bytes under key 2 and the format under key 4. The
		// success reply in case 1/504 opens a chat session with the returned text.
		ChatPacket request = new ChatPacket((short) 504);
		request.addEntry(new PacketEntry((short) 1, (short) 1));
		request.addEntry(new PacketEntry((short) 2, data));
		request.addEntry(new PacketEntry((short) 4, format));
		enqueue(request);
	}

	public final void sendCode(byte code, String text) {
		// The code byte under key 1 decides, in case 1/910, where the reply text goes: 1 goes to
		// statusMessage, 3 to supportText, 4 to aboutText, 5 to termsText and 6 to privacyText.
		// Code 2 opens the session with mode 44 instead of 48.
		ChatPacket request = new ChatPacket((short) 910);
		request.addEntry(new PacketEntry((short) 1, code));
		if (text != null)
			request.addEntry(new PacketEntry((short) 2, text));
		enqueue(request);
	}

	public final void sendDisconnect() {
		// Builds type 101 with the screen width and then the screen height, both under key 1.
		ChatPacket request = new ChatPacket((short) 101);
		request.addEntry(new PacketEntry((short) 1, ChatCanvas.screenWidth));
		request.addEntry(new PacketEntry((short) 1, ChatCanvas.screenHeight));
		enqueue(request);
	}

	public final void sendNumbered(String url, int id) {
		// Type 999 is sent by run through fetchResource instead of sendPacket. The reply's bytes
		// and the id from key 2 are passed to handleDownload.
		ChatPacket request = new ChatPacket((short) 999);
		request.addEntry(new PacketEntry((short) 1, url));
		request.addEntry(new PacketEntry((short) 2, id));
		enqueue(request);
	}

	public final void sendQuery(String text) {
		// A success reply to 904 moves the screen state to 15.
		ChatPacket request = new ChatPacket((short) 904);
		request.addEntry(new PacketEntry((short) 2, text));
		enqueue(request);
	}

	public final void sendFlag(String name, boolean flag) {
		// The flag is encoded as byte 2 for true and 1 for false.
		ChatPacket request = new ChatPacket((short) 417);
		request.addEntry(new PacketEntry((short) 1, name));
		request.addEntry(new PacketEntry((short) 2, flag ? (byte) 2 : (byte) 1));
		enqueue(request);
	}

	public final void sendPair(short type, String second, String first) {
		// The argument order is reversed: the third parameter, first, goes under key 1 and second
		// goes under key 2.
		ChatPacket request = new ChatPacket(type);
		request.addEntry(new PacketEntry((short) 1, first));
		request.addEntry(new PacketEntry((short) 2, second));
		enqueue(request);
	}

	public final void sendChatInvite(String name, String text, String group) {
		ChatPacket request;
		// A non-null group selects type 752 keyed by the group; otherwise 751 is keyed by the
		// name. A 750 reply matched to a 751 appends its text without a sender.
		if (group != null) {
			request = new ChatPacket((short) 752);
			request.addEntry(new PacketEntry((short) 1, group));
		} else {
			request = new ChatPacket((short) 751);
			request.addEntry(new PacketEntry((short) 1, name));
		}
		request.addEntry(new PacketEntry((short) 2, text));
		enqueue(request);
	}

	// Starts the login: stores the credentials, then sends version, platform
	// and screen details.
	public final void sendLogin(String username, String password) {
		// Saves and then reloads, so loginCredentials[1] holds the password when the 201 challenge
		// arrives and sendLoginHash reads it from there.
		saveCredentials(username, password);
		loadCredentials();
		ChatPacket request = new ChatPacket((short) 200);
		request.addEntry(new PacketEntry((short) 1, (short) 1));
		request.addEntry(new PacketEntry((short) 2, (byte) 2));
		// Major times 100 plus minor. For example, version "3.12" gives 3 * 100 + 12 = 312, sent
		// as a short under key 3.
		short versionCode = (short) (Integer.parseInt(Main.midletVersion.substring(0, Main.midletVersion.indexOf(".")))
				* 100 + Integer.parseInt(Main.midletVersion.substring(Main.midletVersion.indexOf(".") + 1,
						Main.midletVersion.length())));
		request.addEntry(new PacketEntry((short) 3, versionCode));
		request.addEntry(new PacketEntry((short) 5, username));
		// The client string is "J2MEv", then the version, then ".165". For example, version 3.12
		// gives "J2MEv3.12.165".
		request.addEntry(new PacketEntry((short) 7, new StringBuffer("J2MEv").append(Main.midletVersion).append(".165")
				.toString()));
		// The platform property is read once and cached. An exception from getProperty leaves it
		// null, and key 8 then carries "Unknown".
		if (ChatCanvas.platformName == null) {
			try {
				ChatCanvas.platformName = System.getProperty("microedition.platform");
			} catch (Exception e) {
			}
			// A vendor marker in the platform string sets the static device flag to 1 for the rest
			// of the run.
			if (ChatCanvas.platformName != null && ChatCanvas.platformName.indexOf("Sony") != -1)
				ChatCanvas.sonyDevice = 1;
		}
		request.addEntry(new PacketEntry((short) 8, ChatCanvas.platformName != null ? ChatCanvas.platformName : "Unknown"));

		// Setting 13 equal to 1 sends 99 under key 9; any other value sends 1.
		if (ChatCanvas.readSetting(13) == 1) {
			request.addEntry(new PacketEntry((short) 9, (byte) 99));
		} else {
			request.addEntry(new PacketEntry((short) 9, (byte) 1));
		}

		request.addEntry(new PacketEntry((short) 11, ChatCanvas.platformCode));

		// Keys 12 and 13 report the usable area: the width less 6 and the height less the header
		// height.
		request.addEntry(new PacketEntry((short) 12, ChatCanvas.screenWidth - 6));

		request.addEntry(new PacketEntry((short) 13, ChatCanvas.screenHeight - ChatCanvas.headerHeight));

		// Setting 14 is the value that a 912 reply saves along with the background image.
		request.addEntry(new PacketEntry((short) 14, ChatCanvas.readSetting(14)));

		enqueue(request);
	}

	public final void sendMessage(String to, String text, int kind, int flag) {
		ChatPacket request;
		// A flag of 0 sends a plain 805 with only the target and text. Otherwise an 800 adds the
		// kind and flag bytes. An 800 reply with kind 1 keeps the target and text in pendingTarget
		// and pendingText for a Confirm menu.
		if (flag == 0) {
			request = new ChatPacket((short) 805);
		} else {
			request = new ChatPacket((short) 800);
			request.addEntry(new PacketEntry((short) 4, (byte) kind));
			request.addEntry(new PacketEntry((short) 5, (byte) flag));
		}
		request.addEntry(new PacketEntry((short) 1, to));
		request.addEntry(new PacketEntry((short) 2, text));
		enqueue(request);
	}

	// Resends the stored IM profile packet as a 907 request.
	public final void sendRoomUpdate() {
		// Uses the packet stored from the last 906 reply and changes its type in place, so
		// session.loginProfile itself becomes a 907 before it is queued. Case 1/907 reads its keys
		// 15, 18, 24 and 21.
		ChatPacket request = session.loginProfile;
		request.type = 907;
		enqueue(request);
	}

	public final void sendCommand(short type, int first, int second, boolean flag) {
		ChatPacket request = new ChatPacket(type);
		request.addEntry(new PacketEntry((short) 1, (byte) first));
		// Keys 2 and 3 are added only for type 206. Replies to 206 drive the step-by-step network
		// setup chain in processPackets, on success and on error.
		if (type == 206) {
			request.addEntry(new PacketEntry((short) 2, (byte) second));
			request.addEntry(new PacketEntry((short) 3, flag ? (byte) 1 : (byte) 0));
		}
		enqueue(request);
	}

	public final void sendGroupRequest(String name, int category, String query) {
		// Clears the current menu so that 701 replies build a new "Chat Rooms" menu instead of
		// adding to an old one.
		session.currentMenu = null;
		ChatPacket request = new ChatPacket((short) 700);
		// Each key is optional: a null name or query and a category of -1 are left out of the
		// packet.
		if (name != null) {
			request.addEntry(new PacketEntry((short) 1, name));
		}
		if (category != -1) {
			request.addEntry(new PacketEntry((short) 2, (byte) category));
		}
		if (query != null) {
			request.addEntry(new PacketEntry((short) 3, query));
		}
		enqueue(request);
	}

	public final void sendProfile(String name, boolean searchable, boolean addMe, int level) {
		ChatPacket request = new ChatPacket((short) 413);
		request.addEntry(new PacketEntry((short) 1, name));
		// Booleans go out as bytes 1 and 0. The level int sits under key 3, between the two flags.
		request.addEntry(new PacketEntry((short) 2, searchable ? (byte) 1 : (byte) 0));
		request.addEntry(new PacketEntry((short) 3, level));
		request.addEntry(new PacketEntry((short) 4, addMe ? (byte) 1 : (byte) 0));
		enqueue(request);
	}

	public final void sendId(int id) {
		ChatPacket request = new ChatPacket((short) 7);
		request.addEntry(new PacketEntry((short) 1, id));
		enqueue(request);
	}

	public final void sendEmpty(short type) {
		enqueue(new ChatPacket(type));
	}

	// Answers the login challenge with the hash of challenge + lowercased password.
	private void sendLoginHash(String password, String challenge) {

		// The proof is Java's String.hashCode of the challenge followed by the lowercased
		// password, sent as an int under key 1. For example, challenge "ab" with password "Pw"
		// hashes "abpw". String.valueOf turns a null challenge into "null".
		ChatPacket request = new ChatPacket((short) 202);
		request.addEntry(new PacketEntry((short) 1, (new StringBuffer(String.valueOf(challenge))
				.append(password.toLowerCase()).toString()).hashCode()));
		enqueue(request);
	}

	public final void sendSubscribe(final String str) {
		// A 401 reply matched to this 408 inserts the returned contact as selected and returns to
		// the contact screen.
		final ChatPacket request = new ChatPacket((short) 408);
		request.addEntry(new PacketEntry((short) 2, str));
		enqueue(request);
	}

	public final void sendPairRequest(String first, String second) {
		// A success reply shows the returned key 1 text in a Success dialog.
		ChatPacket request = new ChatPacket((short) 900);
		request.addEntry(new PacketEntry((short) 1, first));
		request.addEntry(new PacketEntry((short) 2, second));
		enqueue(request);
	}

	public final void sendMessageWithBody(short type, String recipient, int id, String text, byte[] data, short format) {
		ChatPacket request = new ChatPacket((short) 500);
		request.addEntry(new PacketEntry((short) 1, (byte) type));
		// The sender under key 2 is callerNumber for type 2 and the cached username otherwise.
		// This is why loginCredentials must be loaded before messaging.
		request.addEntry(new PacketEntry((short) 2, type == 2 ? ChatCanvas.callerNumber : loginCredentials[0]));
		request.addEntry(new PacketEntry((short) 3, (byte) 1));
		request.addEntry(new PacketEntry((short) 4, recipient));
		// Key 5 is sent only for ids other than -1. An error reply to a 500 uses its presence to
		// pick the conversation that receives the "Error" line.
		if (id != -1)
			request.addEntry(new PacketEntry((short) 5, id));
		request.addEntry(new PacketEntry((short) 6, format));
		// Key 8 carries the data bytes when they are given and the text otherwise, never both.
		if (data == null) {
			request.addEntry(new PacketEntry((short) 8, text));
		} else {
			request.addEntry(new PacketEntry((short) 8, data));
		}
		enqueue(request);
	}

	public final void sendMessageWithType(short type, String recipient, String text, int kind, byte[] data, short format) {
		// Same layout as sendMessageWithBody, except the sender is always the cached username, key
		// 3 carries the caller's kind and there is no key 5.
		ChatPacket request = new ChatPacket((short) 500);
		request.addEntry(new PacketEntry((short) 1, (byte) type));
		request.addEntry(new PacketEntry((short) 2, loginCredentials[0]));
		request.addEntry(new PacketEntry((short) 3, (byte) kind));
		request.addEntry(new PacketEntry((short) 4, recipient));
		request.addEntry(new PacketEntry((short) 6, format));
		if (data == null) {
			request.addEntry(new PacketEntry((short) 8, text));
		} else {
			request.addEntry(new PacketEntry((short) 8, data));
		}
		enqueue(request);
	}

	public final void sendShort(short type, int value) {
		// Despite the name, the value is sent as an int entry under key 1 with the caller's type.
		ChatPacket request = new ChatPacket(type);
		request.addEntry(new PacketEntry((short) 1, value));
		enqueue(request);
	}

	public final void sendCountRequest(String name, int id) {
		// A success reply to 410 removes the roster entry whose name equals key 2.
		ChatPacket request = new ChatPacket((short) 410);
		request.addEntry(new PacketEntry((short) 1, id));
		request.addEntry(new PacketEntry((short) 2, name));
		enqueue(request);
	}

	public final void sendPresence(int status) {
		// A success reply to 600 returns to screen 10 and sets the next state from the info menu's
		// kind.
		final ChatPacket request = new ChatPacket((short) 600);
		request.addEntry(new PacketEntry((short) 1, (byte) status));
		enqueue(request);
	}

	public final void sendIntPair(int contactId, int targetId) {
		// A success reply to 411 moves the selected contact, setting its attribute 54 to the
		// target id in key 2.
		ChatPacket request = new ChatPacket((short) 411);
		request.addEntry(new PacketEntry((short) 1, contactId));
		request.addEntry(new PacketEntry((short) 2, targetId));
		enqueue(request);
	}

	public final void sendStatus() {
		ChatPacket request = new ChatPacket((short) 415);
		request.addEntry(new PacketEntry((short) 1, (byte) 2));
		enqueue(request);
	}

	public final void sendSearch(String first, String second, String third, String fourth, String fifth, String sixth,
			String seventh, int id, boolean flag) {
		// Only non-null fields are sent, and key 24 goes out only together with the third field.
		// The key layout differs from sendSearchByCode: for example, fourth goes to key 16 here
		// but to key 14 there.
		ChatPacket request = new ChatPacket((short) 405);
		if (id != -1)
			request.addEntry(new PacketEntry((short) 2, id));
		if (first != null)
			request.addEntry(new PacketEntry((short) 3, first));
		if (third != null) {
			request.addEntry(new PacketEntry((short) 12, third));
			request.addEntry(new PacketEntry((short) 24, flag ? (byte) 1 : (byte) 0));
		}
		if (fifth != null)
			request.addEntry(new PacketEntry((short) 14, fifth));
		if (fourth != null)
			request.addEntry(new PacketEntry((short) 16, fourth));
		if (sixth != null)
			request.addEntry(new PacketEntry((short) 18, sixth));
		if (seventh != null)
			request.addEntry(new PacketEntry((short) 22, seventh));
		if (second != null)
			request.addEntry(new PacketEntry((short) 8, second));
		enqueue(request);
	}

	public final void sendSearchByCode(String first, String second, String third, String fourth, String fifth,
			String sixth, String seventh, int id, int code) {
		// Unlike sendSearch, the id under key 1 and the code under key 2 are always sent.
		ChatPacket request = new ChatPacket((short) 407);
		request.addEntry(new PacketEntry((short) 1, id));
		if (first != null)
			request.addEntry(new PacketEntry((short) 3, first));
		if (seventh != null)
			request.addEntry(new PacketEntry((short) 22, seventh));
		if (second != null)
			request.addEntry(new PacketEntry((short) 8, second));
		if (third != null)
			request.addEntry(new PacketEntry((short) 12, third));
		if (fourth != null)
			request.addEntry(new PacketEntry((short) 14, fourth));
		if (sixth != null)
			request.addEntry(new PacketEntry((short) 16, sixth));
		if (fifth != null)
			request.addEntry(new PacketEntry((short) 18, fifth));
		request.addEntry(new PacketEntry((short) 2, code));
		enqueue(request);
	}

	public final synchronized void wake() {

		// Ends run's wait early with the request counted as answered, so no type 301 failure is
		// synthesized for it.
		responseReceived = true;
		notify();
	}

	// Core dispatch switch. Routes inbound packets by type and applies
	// each one to UI state (chats, roster, balances, menus...).
	public final synchronized void processPackets(final ChatPacket[] packets) {
		// A local copy of currentPacket. The method is synchronized on this, the same monitor run
		// holds around its send and wait, and run's wait releases it so this can run and notify.
		ChatPacket current;
		// When the request in flight is a 300, the app exits at once, whatever the reply contains.
		if ((current = currentPacket) != null && current.getType() == 300) {
			midlet.exitApp();
			return;
		}

		if (packets != null) {
			// Packets in a batch are handled in order. Most request replies set responseReceived
			// and notify so run can stop waiting.
			for (int i = 0; i < packets.length; i++) {

				switch (packets[i].getType()) {

				// Error reply. It is only handled when a request is in flight, and its meaning
				// depends on that request's type.
				case 0:
					if (current != null) {
						session.infoMenu.stop();
						switch (current.getType()) {
						// Login failed: the connection is dropped and the mode is restored from
						// setting 10, so the next attempt starts from the saved mode.
						case 200:
							connected = false;
							if (connection != null) {
								connection.disconnect();
								connection = null;
								Main.connectionState = ChatCanvas.readSetting(10);
							}
							session.showInfo(packets[i].getStringValue((short) 2), ChatCanvas.pendingReturnState,
									"Error", session.infoMenu.getKind(), ChatCanvas.screenState, 21);
							loginPending = false;
							break;

						// An error on 206 still advances the network chain during connectStep 1.
						// For example, imType 86 sets its enabled flag, moves to 87 and calls
						// connectToServer again. 88 moves to 89, which no branch handles, so the
						// chain stops there.
						case 206:
							session.showInfo(packets[i].getStringValue((short) 2), ChatCanvas.pendingReturnState,
									"Error", session.infoMenu.getKind(), ChatCanvas.screenState, 21);
							if (session.connectStep == 1) {
								if (session.imType == 85) {
									ChatCanvas.msnEnabled = true;
									session.imType = 86;
									session.connectToServer();
								} else if (session.imType == 86) {
									ChatCanvas.yahooEnabled = true;
									session.imType = 87;
									session.connectToServer();
								} else if (session.imType == 87) {
									ChatCanvas.gtalkEnabled = true;
									session.imType = 88;
									session.connectToServer();
								} else if (session.imType == 88) {
									ChatCanvas.aimEnabled = true;
									session.imType = 89;
									session.connectToServer();
								}
							}
							break;

						case 300:
							midlet.exitApp();
							break;

						// Key 1 of the request is the message type. Types 1, 4, 5, 6 and 8 put an
						// "Error" line into a conversation chosen by the key 5 id, or by the
						// recipient in key 4 when the kind in key 3 is above 1. Types 2 and 9 show
						// a dialog instead.
						case 500:
							switch ((short) current.getByteValue((short) 1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 8:
								if (current.getIntValue((short) 5) != null) {
									chatManager.addMessage(2, current.getIntValue((short) 5).intValue(),
											packets[i].getStringValue((short) 2),
											current.getByteValue((short) 1).byteValue(),
											current.getStringValue((short) 4).toString(), "Error", 1, null, null,
											(short) 1, -1, -1);
								} else if (current.getByteValue((short) 3) != null
										&& current.getByteValue((short) 3).byteValue() > 1) {
									chatManager.addMessage(2, -1, packets[i].getStringValue((short) 2),
											current.getByteValue((short) 1).byteValue(), null, "Error",
											current.getByteValue((short) 3).byteValue(),
											current.getStringValue((short) 4), null, (short) 1, -1, -1);
								} else {
									chatManager.addMessage(2, -1, packets[i].getStringValue((short) 2),
											current.getByteValue((short) 1).byteValue(),
											current.getStringValue((short) 4).toString(), "Error", 1, null, null,
											(short) 1, -1, -1);
								}
								break;
							case 2:
							case 9:
								session.showInfo(packets[i].getStringValue((short) 2), ChatCanvas.pendingReturnState,
										"Error", session.infoMenu.getKind(), ChatCanvas.screenState, 21);
								break;
							default:
								break;
							}
							break;

						case 913:
							// A failed 913 lookup caches a placeholder for the requested key:
							// emoticon 41's pixels and the text "not found". This happens under
							// the GridPager.cache lock, the same lock the 914 case uses.
							synchronized (GridPager.cache) {
								GridPager.putCachedEntry(current.getStringValue((short) 1),
										ChatCanvas.getEmoticonPixels(41), null, "not found");
								session.clearInputText();
							}
							break;

						default:
							session.showInfo(packets[i].getStringValue((short) 2), ChatCanvas.pendingReturnState,
									"Error", session.infoMenu.getKind(), ChatCanvas.screenState, 21);
							break;
						}
						// Any error reply to a request releases run, whatever branch handled it.
						responseReceived = true;
						notify();
					}
					break;

				// Success reply. The 998 and 999 cases are checked before the room id test, so
				// their replies are matched by type alone.
				case 1:
					if (current != null && current.getType() == 998) {
						ChatCanvas.userNotices = 1;
						responseReceived = true;
						notify();
						break;
					}
					if (current != null && current.getType() == 999) {
						if (packets[i].getBytesValue((short) 2) != null) {
							session.handleDownload(packets[i].getBytesValue((short) 2),
									current.getIntValue((short) 2).intValue(),
									packets[i].getIntValue((short) 1).intValue());
						} else {
							session.handleDownload((byte[]) null, current.getIntValue((short) 2).intValue(), -1);
						}
						responseReceived = true;
						notify();
						break;
					}
					// A reply belongs to the request in flight when the room ids are equal or the
					// reply's id is 0 or less.
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						session.infoMenu.stop();
						switch (current.getType()) {
						case 103:
							// A successful sign-up stores the submitted username and password as
							// the cached credentials, so a later login can use them.
							saveCredentials(current.getStringValue((short) 1), current.getStringValue((short) 2));
							loadCredentials();
							session.showInfo(packets[i].getStringValue((short) 1), 12, "Success", 0, 15, 20);
							break;

						case 204:
							ChatCanvas.accountActivated = true;
							session.showInfo(packets[i].getStringValue((short) 1), 18, "Success", 0, 10, 20);
							break;

						case 205:
							session.setNextState(0);
							ChatCanvas.screenState = 41;
							// callerNumber is taken from key 1 of the request, not from the reply.
							ChatCanvas.callerNumber = current.getStringValue((short) 1);
							break;

						case 206:
							// During connectStep 1 the same chain as in the error case runs.
							// Otherwise the network for the current imType is marked enabled and
							// the screen returns to 10.
							if (session.connectStep == 1) {
								if (session.imType == 85) {
									ChatCanvas.msnEnabled = true;
									session.imType = 86;
									session.connectToServer();
								} else if (session.imType == 86) {
									ChatCanvas.yahooEnabled = true;
									session.imType = 87;
									session.connectToServer();
								} else if (session.imType == 87) {
									ChatCanvas.gtalkEnabled = true;
									session.imType = 88;
									session.connectToServer();
								} else if (session.imType == 88) {
									ChatCanvas.aimEnabled = true;
									session.imType = 89;
									session.connectToServer();
								}
								break;
							}
							ChatCanvas.screenState = 10;
							session.setNextState(0);
							if (session.imType == 85) {
								ChatCanvas.msnEnabled = true;
							} else if (session.imType == 86) {
								ChatCanvas.yahooEnabled = true;
							} else if (session.imType == 87) {
								ChatCanvas.gtalkEnabled = true;
							} else if (session.imType == 88) {
								ChatCanvas.aimEnabled = true;
							}
							break;

						case 302:
							ChatCanvas.screenState = 10;
							session.setNextState(24);
							session.showAccountMenu();
							break;

						case 405:
							session.setNextState(0);
							ChatCanvas.screenState = 10;
							break;

						case 406:
						case 409:
						case 410:
						case 413:
						case 414:
							// Shared cleanup for these five types. 413 and 414 drop the head of
							// pendingRequests, which is the queue that 412 fills, under its lock.
							if (current.getType() == 406) {
								listManager.removeItem(session.selectedContact);
							} else if (current.getType() == 409) {
								listManager.removeItem(session.highlightedContact);
							} else if (current.getType() == 410) {
								listManager.removeByName(current.getStringValue((short) 2));
							} else if (current.getType() == 413 || current.getType() == 414) {
								synchronized (session.pendingRequests) {
									session.pendingRequests.removeElementAt(0);
								}
							}
							ChatCanvas.screenState = 10;
							session.setNextState(0);
							break;

						case 411:
							lastMessage = session.selectedContact;
							// When the selected contact is removed, it is reinserted with
							// attribute 54 set to the target id. When it is not, the contact whose
							// id is in key 1 is selected instead.
							if (listManager.removeItem(session.selectedContact)) {
								lastMessage.setAttribute(54,
										(new StringBuffer()).append(current.getIntValue((short) 2).intValue())
												.toString());
								listManager.insertItem(lastMessage, true, false);
							} else {
								listManager.selectIndex(listManager
										.indexOfContact(current.getIntValue((short) 1).intValue()));
							}
							session.setNextState(0);
							break;

						case 417:
						case 703:
						case 705:
						case 706:
						case 709:
						case 710:
						case 752:
							session.setNextState(0);
							// All seven types reset the next state, but only 703 and 705 go on to
							// record the room name from key 1 in the frequent list.
							if (current.getType() != 703 && current.getType() != 705) {
								break;
							}
							if (ChatCanvas.screenState != 10 && ChatCanvas.screenState != 6) {
								ChatCanvas.screenState = 10;
							}
							ChatCanvas.addFrequentItem(current.getStringValue((short) 1));
							break;

						case 500:
							// Type 2 shows an SMS-sent dialog, type 9 shows the mail reply, and
							// formats 2 and 5 add a "Photo Sent!" line. Any other 500 notifies and
							// returns at once, which skips the rest of the batch and the final
							// repaint.
							if ((short) current.getByteValue((short) 1).byteValue() == 2) {
								session.showInfo("Your SMS has been sent.", 43, "Sending SMS...", 0,
										ChatCanvas.screenState, 20);
							} else if ((short) current.getByteValue((short) 1).byteValue() == 9) {
								session.showInfo(packets[i].getStringValue((short) 1), 43, "Send Mail", 0,
										ChatCanvas.screenState, 20);
							} else if (current.getShortValue((short) 6) != null
									&& (current.getShortValue((short) 6).shortValue() == 2
											|| current.getShortValue((short) 6).shortValue() == 5)) {
								chatManager.addMessage(
										2,
										(current.getIntValue((short) 5) != null) ? current.getIntValue((short) 5)
												.intValue() : -1,
										"Photo Sent!",
										current.getByteValue((short) 1).byteValue(),
										(current.getStringValue((short) 4) != null) ? current
												.getStringValue((short) 4).toString() : null,
										"Info",
										current.getByteValue((short) 3).byteValue(),
										current.getStringValue((short) 4), null,
										(short) 1, -1, -1);
							} else {
								responseReceived = true;
								notify();
								return;
							}
							break;

						case 504:
							if (packets[i].getStringValue((short) 1) != null) {
								session.openChatSession(packets[i].getStringValue((short) 1), null, 48);
							} else {
								session.openChatSession(ChatCanvas.statusMessage, null, 48);
							}
							break;

						case 600:
							ChatCanvas.screenState = 10;
							session.setNextState(session.infoMenu.getKind());
							break;

						case 704:
						case 753:
							session.setNextState(0);
							chatManager.removeSelected();
							break;

						case 800:
							// Kind 1 means the server wants confirmation. Return state 29 and the
							// stored target and text let the Confirm menu resend the message.
							if (current.getByteValue((short) 4).byteValue() == 1) {
								ChatCanvas.pendingTarget = current.getStringValue((short) 1);
								ChatCanvas.pendingText = current.getStringValue((short) 2);
								ChatCanvas.pendingReturnState = 29;
								session.confirmMenu = new ScrollableMenu(session, 22, "Confirm", 0);
								session.confirmMenu.wrapText(packets[i].getStringValue((short) 1));
								session.setNextState(22);
								break;
							}
							session.showInfo(packets[i].getStringValue((short) 1), 16, "Success", 0, 10, 20);
							break;

						case 805:
							session.showInfo(packets[i].getStringValue((short) 1), 43, "Info", 0,
									ChatCanvas.screenState, 20);
							break;

						case 900:
							session.showInfo(packets[i].getStringValue((short) 1), 16, "Success", 0, 10, 20);
							break;

						case 904:
							session.setNextState(0);
							ChatCanvas.screenState = 15;
							break;

						case 907:
							// During connectStep 3, the setup flag for the current imType is
							// cleared and the step moves to 4. Otherwise a setup flag is set for
							// each of keys 15, 18, 24 and 21 found in the profile. Step 0 then
							// calls connectMode(3); any other step moves to 4 and the account
							// menu.
							if (session.connectStep == 3) {
								if (session.imType == 85) {
									ChatCanvas.msnSetup = false;
								}
								if (session.imType == 86) {
									ChatCanvas.yahooSetup = false;
								}
								if (session.imType == 87) {
									ChatCanvas.gtalkSetup = false;
								}
								if (session.imType == 88) {
									ChatCanvas.aimSetup = false;
								}
								session.connectStep = 4;
								session.showAccountMenu();
								break;
							}
							if (current.getStringValue((short) 15) != null) {
								ChatCanvas.msnSetup = true;
							}
							if (current.getStringValue((short) 18) != null) {
								ChatCanvas.yahooSetup = true;
							}
							if (current.getStringValue((short) 24) != null) {
								ChatCanvas.gtalkSetup = true;
							}
							if (current.getStringValue((short) 21) != null) {
								ChatCanvas.aimSetup = true;
							}
							if (session.connectStep == 0) {
								session.connectMode(3);
								break;
							}
							session.connectStep = 4;
							ChatCanvas.screenState = 10;
							session.showAccountMenu();
							break;

						case 910:
							// Reads currentPacket, which is the same object as current while the
							// request is still in flight.
							switch (currentPacket.getEntry((short) 1).getByte().byteValue()) {
							case 1:
								ChatCanvas.statusMessage = packets[i].getStringValue((short) 1);
								break;
							case 3:
								ChatCanvas.supportText = packets[i].getStringValue((short) 1);
								break;
							case 4:
								ChatCanvas.aboutText = packets[i].getStringValue((short) 1);
								break;
							case 5:
								ChatCanvas.termsText = packets[i].getStringValue((short) 1);
								break;
							case 6:
								ChatCanvas.privacyText = packets[i].getStringValue((short) 1);
								break;
							default:
								break;
							}
							session.openChatSession(packets[i].getStringValue((short) 1), null,
									currentPacket.getEntry((short) 1).getByte().byteValue() == 2 ? 44 : 48);
							break;

						default:
							break;
						}
						responseReceived = true;
						notify();
					}
					break;

				case 3:
					// Probe success. On screens 42 and 13 the working mode, host and port are
					// saved, and the socket is closed, so the next request reconnects with the
					// saved settings. The next screen is 15 when reconnectFlag is set, otherwise
					// 43.
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						if (ChatCanvas.screenState == 42 || ChatCanvas.screenState == 13) {
							session.infoMenu.stop();
							session.setNextState(0);
							ChatCanvas.saveSetting(10, Main.connectionState);
							ChatCanvas.saveServerSetting(1, GatewayClient.gatewayHost);
							ChatCanvas.saveServerSetting(2, GatewayClient.protocolVersion);
							if (ChatCanvas.reconnectFlag) {
								ChatCanvas.screenState = 15;
							} else {
								ChatCanvas.screenState = 43;
							}
							connection.disconnect();
							connection = null;
						}
						responseReceived = true;
						notify();
					}
					break;

				case 5:
					// Unsolicited notice. It only stores the text and level and does not release
					// run.
					ChatCanvas.lastNotice = packets[i].getStringValue((short) 2);
					ChatCanvas.noticeLevel = packets[i].getByteValue((short) 3);
					break;

				case 6:
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						session.infoMenu.stop();
						// The form is chosen by the int in key 1 of the request: 1 gives the room
						// search form (35), 2 the room creation form (12), 4 or 34 the call form
						// (18) and 5 the help form (36). Other values build no form but still
						// notify.
						if (current.getIntValue((short) 1).intValue() == 1) {
							session.requestForm = new FormScreen("Search Room", 35, packets[i]
									.getStringValue((short) 1));
							ChatCanvas.screenState = 35;
						} else if (current.getIntValue((short) 1).intValue() == 2) {
							session.requestForm = new FormScreen("Create Room", 12, packets[i]
									.getStringValue((short) 1));
							ChatCanvas.screenState = 12;
						} else if (current.getIntValue((short) 1).intValue() == 4
								|| current.getIntValue((short) 1).intValue() == 34) {
							session.requestForm = new FormScreen("Make Call", 18, packets[i]
									.getStringValue((short) 1));
							ChatCanvas.screenState = 18;
						} else if (current.getIntValue((short) 1).intValue() == 5) {
							session.requestForm = new FormScreen("Registration Help?", 36,
									packets[i].getStringValue((short) 1));
							ChatCanvas.screenState = 36;
						}
						session.setNextState(0);
						responseReceived = true;
						notify();
					}
					break;

				case 102:
					// The whole packet is kept as the registration form's resources. A later 104
					// appends keys 2 and 3 to it, so 104 relies on a 102 having arrived first.
					ChatCanvas.screenState = 30;
					FormScreen.resources = packets[i];
					session.currentForm = new FormScreen("Registration", 30, null);
					session.setNextState(0);
					responseReceived = true;
					notify();
					break;

				case 104:
					// Registration error. The form is rebuilt with the extra resources, and the
					// fields are refilled from the request in flight, normally the 103 sign-up, or
					// with empty strings when there is none.
					session.infoMenu.stop();
					FormScreen.resources.addEntry(new PacketEntry((short) 2, packets[i].getStringValue((short) 2)));
					FormScreen.resources.addEntry(new PacketEntry((short) 3, packets[i].getBytesValue((short) 3)));
					session.currentForm = new FormScreen("Registration", 30, null);
					session.currentForm.setItemValue("Username", currentPacket == null ? ""
							: currentPacket.getStringValue((short) 1));
					session.currentForm.setItemValue("Password", currentPacket == null ? ""
							: currentPacket.getStringValue((short) 2));
					session.currentForm.setItemValue("Mobile Number", currentPacket == null ? ""
							: currentPacket.getStringValue((short) 3));
					session.showInfo(packets[i].getStringValue((short) 1), ChatCanvas.pendingReturnState, "Error",
							0, 30, 21);
					responseReceived = true;
					notify();
					break;

				case 201:
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						// The reply's key 2 becomes the gateway session id, and key 1 is the
						// challenge that is hashed with the cached password.
						GatewayClient.sessionId = packets[i].getStringValue((short) 2);
						session.infoMenu.setItems("Logging in...");
						sendLoginHash(loginCredentials[1], packets[i].getStringValue((short) 1));
						responseReceived = true;
						notify();
					}
					break;

				case 203:
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						// Login accepted. Each network byte means: non-zero is set up and 2 is
						// also enabled. For example, key 8 equal to 1 gives yahooSetup true and
						// yahooEnabled false.
						loginPending = true;
						ChatCanvas.callerNumber = packets[i].getStringValue((short) 1);
						ChatCanvas.accountActivated = packets[i].getByteValue((short) 2).byteValue() != 0;
						ChatCanvas.msnSetup = packets[i].getByteValue((short) 6).byteValue() != 0;
						ChatCanvas.msnEnabled = packets[i].getByteValue((short) 6).byteValue() == 2;
						ChatCanvas.gtalkSetup = packets[i].getByteValue((short) 17).byteValue() != 0;
						ChatCanvas.gtalkEnabled = packets[i].getByteValue((short) 17).byteValue() == 2;
						ChatCanvas.yahooSetup = packets[i].getByteValue((short) 8).byteValue() != 0;
						ChatCanvas.yahooEnabled = packets[i].getByteValue((short) 8).byteValue() == 2;
						ChatCanvas.aimSetup = packets[i].getByteValue((short) 7).byteValue() != 0;
						ChatCanvas.aimEnabled = packets[i].getByteValue((short) 7).byteValue() == 2;
						ChatCanvas.amount = packets[i].getStringValue((short) 11);
						packets[i].getStringValue((short) 12);
						if ((ChatCanvas.extraInfo = packets[i].getStringValue((short) 13)) != null)
							ChatCanvas.extraCode = packets[i].getIntValue((short) 14);

						// Key 18 is optional; extraFlag keeps its old value when it is absent.
						if (packets[i].getByteValue((short) 18) != null)
							ChatCanvas.extraFlag = packets[i].getByteValue((short) 18).byteValue() == 1;

						// Clears the roster and every server-fed menu vector, so the 911 items
						// that follow login refill them from scratch.
						Roster.reset();
						ChatCanvas.moderatorMenuItems.removeAllElements();
						ChatCanvas.customRoomItems.removeAllElements();
						ChatCanvas.optionItems10.removeAllElements();
						ChatCanvas.optionItems11.removeAllElements();
						ChatCanvas.optionItems12.removeAllElements();
						ChatCanvas.optionItems13.removeAllElements();
						ChatCanvas.optionItems14.removeAllElements();
						ChatCanvas.optionItems8.removeAllElements();

						new StringBuffer("Amount (").append(ChatCanvas.amount).append(")").toString();

						// When key 3 is present, key 4 must be too: a type of 1 stores key 3 as
						// amountValue, and any other type stores it as altAmount.
						if (packets[i].getStringValue((short) 3) != null) {
							if ((ChatCanvas.amountType = packets[i].getByteValue((short) 4).byteValue()) == 1) {
								ChatCanvas.amountValue = packets[i].getStringValue((short) 3);
							} else {
								ChatCanvas.altAmount = packets[i].getStringValue((short) 3);
							}
						}
						// The layout id is saved as setting 12 and the grid is relaid only when
						// the server's value differs from the current one.
						if (packets[i].getIntValue((short) 16) != null
								&& ChatCanvas.layoutId != packets[i].getIntValue((short) 16).intValue()) {
							ChatCanvas.layoutId = packets[i].getIntValue((short) 16);
							ChatCanvas.saveSetting(12, ChatCanvas.layoutId);
							GridPager.updateLayout();
							GridPager.pruneSettings();
						}
						session.infoMenu.setItems("Visit www.modsite.example");
						// Queues a 400 request. run waits up to 90 seconds for its reply instead
						// of the usual 60.
						sendEmpty((short) 400);
						responseReceived = true;
						notify();
					}
					break;

				case 207:
					// A key 2 equal to 1 enables the network named by code 2, 4, 6 or 3 in key 1.
					// Otherwise the matching enabled network is switched off, its contacts are
					// reinserted through codes 1, 2, 4 or 3, and key 3 is shown in an error menu.
					if (packets[i].getByteValue((short) 2).byteValue() == 1) {
						if (packets[i].getByteValue((short) 1).byteValue() == 2) {
							ChatCanvas.msnEnabled = true;
						} else if (packets[i].getByteValue((short) 1).byteValue() == 4) {
							ChatCanvas.yahooEnabled = true;
						} else if (packets[i].getByteValue((short) 1).byteValue() == 6) {
							ChatCanvas.gtalkEnabled = true;
						} else if (packets[i].getByteValue((short) 1).byteValue() == 3) {
							ChatCanvas.aimEnabled = true;
						}
						break;
					}
					if (ChatCanvas.msnEnabled && packets[i].getByteValue((short) 1).byteValue() == 2) {
						session.errorMenu = new ScrollableMenu(session, 21, "MSN", 0);
						listManager.reinsertByNetwork(1);
						ChatCanvas.msnEnabled = false;
					} else if (ChatCanvas.yahooEnabled && packets[i].getByteValue((short) 1).byteValue() == 4) {
						session.errorMenu = new ScrollableMenu(session, 21, "Yahoo!", 0);
						listManager.reinsertByNetwork(2);
						ChatCanvas.yahooEnabled = false;
					} else if (ChatCanvas.gtalkEnabled && packets[i].getByteValue((short) 1).byteValue() == 6) {
						session.errorMenu = new ScrollableMenu(session, 21, "Google Talk", 0);
						listManager.reinsertByNetwork(4);
						ChatCanvas.gtalkEnabled = false;
					} else if (ChatCanvas.aimEnabled && packets[i].getByteValue((short) 1).byteValue() == 3) {
						session.errorMenu = new ScrollableMenu(session, 21, "AIM", 0);
						listManager.reinsertByNetwork(3);
						ChatCanvas.aimEnabled = false;
					}

					session.errorMenu.setItems(packets[i].getStringValue((short) 3));
					session.setNextState(21);
					break;

				case 301:
					// Also produced by run when a socket wait times out. The connection is torn
					// down only while a login is pending, but run is released in every case.
					if (loginPending) {
						connected = false;
						session.infoMenu.stop();
						if (connection != null) {
							connection.disconnect();
							connection = null;
							Main.connectionState = ChatCanvas.readSetting(10);
						}
						loginPending = false;
						session.showInfo(packets[i].getStringValue((short) 1), ChatCanvas.pendingReturnState,
								"Error", -1, ChatCanvas.screenState, 21);

						// Puts the session canvas back on screen before rebuilding its menus.
						session.navigator.setCurrent(session);
						session.buildMenus();
					}
					responseReceived = true;
					notify();
					break;

				case 401: {
					// The name comes from key 2 and the id from key 1. A reply to 408 inserts it
					// selected. Other matched replies insert it only if no group with that count
					// exists yet, and unsolicited ones are always inserted.
					Attributes contact = new Attributes(packets[i].getStringValue((short) 2),
							packets[i].getIntValue((short) 1).intValue(), false, 0);

					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						if (current != null && current.getType() == 408) {
							ChatCanvas.screenState = 10;
							session.setNextState(0);
							session.infoMenu.stop();
							listManager.insertItem(contact, true, false);
							responseReceived = true;
							notify();
						} else {
							if (listManager.indexOfGroup(contact.count) == -1) {
								listManager.insertItem(contact, false, false);
							}
						}
					} else {
						listManager.insertItem(contact, true, false);
					}
				}
					break;

				case 402: {
					// Set once the preferred account type (attribute 69) has been chosen.
					int typeChosen = 0;
					// Builds the contact from the optional keys. Each status byte that is absent
					// becomes 99.
					pendingMessage = new Attributes(null, 99, -1, 0);
					pendingMessage.setAttribute(53, new StringBuffer().append(packets[i].getIntValue((short) 1))
							.toString());
					if (packets[i].getIntValue((short) 2) != null) {
						pendingMessage.setAttribute(54, new StringBuffer().append(packets[i].getIntValue((short) 2))
								.toString());
					}
					if (packets[i].getStringValue((short) 3) != null) {
						pendingMessage.setAttribute(4, packets[i].getStringValue((short) 3));
					}
					if (packets[i].getStringValue((short) 8) != null) {
						pendingMessage.setAttribute(1, packets[i].getStringValue((short) 8));
					}
					if (packets[i].getStringValue((short) 12) != null) {
						pendingMessage.setAttribute(57, packets[i].getStringValue((short) 12));
						pendingMessage.setAttribute(58, new StringBuffer().append(
								packets[i].getByteValue((short) 13).byteValue()).toString());
						// Attribute 69 comes from the first present key among 12, 14, 18, 22 and
						// 16, in that order. For example, a packet with only keys 18 and 16 takes
						// accountType75.
						pendingMessage.setAttribute(69, new StringBuffer().append(pendingMessage.accountType57)
								.toString());
						typeChosen = 1;
					}
					if (packets[i].getStringValue((short) 14) != null) {
						pendingMessage.setAttribute(59, packets[i].getStringValue((short) 14));
						pendingMessage.setAttribute(60, new StringBuffer().append(
								packets[i].getByteValue((short) 15) != null ? (int) packets[i].getByteValue((short) 15)
										.byteValue() : 99).toString());
						if (typeChosen == 0) {
							pendingMessage.setAttribute(69, new StringBuffer().append(pendingMessage.accountType59)
									.toString());
							typeChosen = 1;
						}
					}
					if (packets[i].getStringValue((short) 18) != null) {
						pendingMessage.setAttribute(75, packets[i].getStringValue((short) 18));
						pendingMessage.setAttribute(76, new StringBuffer().append(
								packets[i].getByteValue((short) 19) != null ? (int) packets[i].getByteValue((short) 19)
										.byteValue() : 99).toString());
						if (typeChosen == 0) {
							pendingMessage.setAttribute(69, new StringBuffer().append(pendingMessage.accountType75)
									.toString());
							typeChosen = 1;
						}
					}
					if (packets[i].getStringValue((short) 22) != null) {
						pendingMessage.setAttribute(79, packets[i].getStringValue((short) 22));
						pendingMessage.setAttribute(80, new StringBuffer().append(
								packets[i].getByteValue((short) 23) != null ? (int) packets[i].getByteValue((short) 23)
										.byteValue() : 99).toString());
						if (typeChosen == 0) {
							pendingMessage.setAttribute(69, new StringBuffer().append(pendingMessage.accountType79)
									.toString());
							typeChosen = 1;
						}
					}
					if (packets[i].getStringValue((short) 16) != null) {
						pendingMessage.setAttribute(77, packets[i].getStringValue((short) 16));
						pendingMessage.setAttribute(78, new StringBuffer().append(
								packets[i].getByteValue((short) 17) != null ? (int) packets[i].getByteValue((short) 17)
										.byteValue() : 99).toString());
						if (typeChosen == 0) {
							pendingMessage.setAttribute(69, new StringBuffer().append(pendingMessage.accountType77)
									.toString());
						}
					}
					// A reply to 405, 407 or 413 inserts the contact as selected. If a
					// conversation is active and its name equals the contact's, the conversation
					// gets the new details.
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)
							&& (current.getType() == 405 || current.getType() == 407 || current.getType() == 413)) {
						session.infoMenu.stop();
						session.setNextState(0);
						if (current.getType() == 407) {
							listManager.removeItem(session.selectedContact);
						}
						if (current.getType() == 413) {
							synchronized (session.pendingRequests) {
								session.pendingRequests.removeElementAt(0);
							}
						}
						listManager.insertItem(pendingMessage, true, false);
						if (chatManager.getActiveIndex() == -1) {
							ChatCanvas.screenState = 10;
						} else {
							ChatCanvas.screenState = 6;
							if (chatManager.getConversation(chatManager.getActiveIndex()).getContactName() != null
									&& chatManager.getConversation(chatManager.getActiveIndex()).getContactName()
											.equals(pendingMessage.name)) {
								chatManager.getConversation(chatManager.getActiveIndex()).updateContact(pendingMessage);
							}
						}
						// current is cleared so later packets in the same batch are no longer
						// treated as replies to this request.
						current = null;
						responseReceived = true;
						notify();
						break;
					}
					int index;
					// An unsolicited update replaces any roster entry with the same id from key 1
					// instead of adding a duplicate.
					if ((index = listManager.indexOfContact(packets[i].getIntValue((short) 1).intValue())) != -1) {
						listManager.removeItem(Roster.contactAt(index));
					}
					listManager.insertItem(pendingMessage, false, false);
				}
					break;

				case 403:
					// Login complete: the first contact is selected, the chat selection is cleared
					// and connectMode(0) runs. Setting 10 is written only while it is still -1.
					// connected becomes true, which enables keep-alives.
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						session.infoMenu.stop();
						session.setNextState(0);
						listManager.selectIndex(0);
						chatManager.setSelection(-1);
						session.connectMode(0);
						if (ChatCanvas.readSetting(10) == -1) {
							ChatCanvas.saveSetting(10, Main.connectionState);
						}
						connected = true;
						responseReceived = true;
						notify();
					}
					break;

				case 404:
					// Absent bytes become -1. The keys are passed in the order 2, 3, 5, 4, 7.
					listManager.updatePresence(packets[i].getIntValue((short) 1).intValue(),
							packets[i].getByteValue((short) 2) != null ? (int) packets[i].getByteValue((short) 2)
									.byteValue() : -1,
							packets[i].getByteValue((short) 3) != null ? (int) packets[i].getByteValue((short) 3)
									.byteValue() : -1,
							packets[i].getByteValue((short) 5) != null ? (int) packets[i].getByteValue((short) 5)
									.byteValue() : -1,
							packets[i].getByteValue((short) 4) != null ? (int) packets[i].getByteValue((short) 4)
									.byteValue() : -1,
							packets[i].getByteValue((short) 7) != null ? (int) packets[i].getByteValue((short) 7)
									.byteValue() : -1);
					break;

				case 412:
					// Queues a name pair under the list's lock. 413 and 414 replies later remove
					// the head.
					synchronized (session.pendingRequests) {
						String[] q = { packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2) };
						session.pendingRequests.addElement(q);
					}
					break;

				case 416: {
					session.infoMenu.stop();
					session.currentMenu = new ScrollableMenu(session, 34, "Blocked Users", 29);
					// Key 2 is a list in which each name runs up to the next ';'. For example,
					// "ann;bob;" gives ann and bob. An empty list shows an error dialog instead of
					// the menu.
					int startBlock = 0;
					int endBlock;
					while ((packets[i].getStringValue((short) 2) != null)
							&& (startBlock < packets[i].getStringValue((short) 2).length())) {
						endBlock = packets[i].getStringValue((short) 2).indexOf(";", startBlock);
						session.currentMenu.addItem(-1, packets[i].getStringValue((short) 2).substring(startBlock,
								endBlock), (byte) 1, null, -1);
						startBlock = endBlock + 1;
					}
					if (session.currentMenu.getCount() == 0) {
						session.showInfo("Your block list is empty.", ChatCanvas.pendingReturnState, "Error", 3,
								ChatCanvas.screenState, 21);
					} else {
						session.setNextState(34);
					}
				}
					responseReceived = true;
					notify();
					break;

				case 500:
					// A key 3 kind other than 2 or 3 goes to the conversation named by the sender
					// in key 2. Kinds 2 and 3 are routed by key 4 with no contact name, and type 4
					// is used when key 9 is present.
					if (packets[i].getByteValue((short) 3).byteValue() != 3
							&& packets[i].getByteValue((short) 3).byteValue() != 2) {
						chatManager.addMessage(1, (packets[i].getIntValue((short) 5) != null) ? packets[i]
								.getIntValue((short) 5).intValue() : -1, packets[i].getStringValue((short) 8),
								packets[i].getByteValue((short) 1).byteValue(), packets[i].getStringValue((short) 2),
								packets[i].getStringValue((short) 2), packets[i].getByteValue((short) 3).byteValue(),
								null, packets[i].getStringValue((short) 11),
								packets[i].getShortValue((short) 6).shortValue(),
								(packets[i].getIntValue((short) 12) != null) ? packets[i].getIntValue((short) 12)
										.intValue() : -1,
								(packets[i].getIntValue((short) 13) != null) ? packets[i].getIntValue((short) 13)
										.intValue() : -1);
						break;
					}
					chatManager.addMessage((packets[i].getByteValue((short) 9) != null) ? 4 : 1, -1,
							packets[i].getStringValue((short) 8), packets[i].getByteValue((short) 1).byteValue(), null,
							packets[i].getStringValue((short) 2), packets[i].getByteValue((short) 3).byteValue(),
							packets[i].getStringValue((short) 4), packets[i].getStringValue((short) 11),
							packets[i].getShortValue((short) 6).shortValue(),
							(packets[i].getIntValue((short) 12) != null) ? packets[i].getIntValue((short) 12)
									.intValue() : -1,
							(packets[i].getIntValue((short) 13) != null) ? packets[i].getIntValue((short) 13)
									.intValue() : -1);
					break;

				case 502:
					// The download is queued while holding contactPanel's lock.
					synchronized (session.contactPanel) {
						session.queueFileReceive(packets[i]);
					}
					break;

				case 503:
					ChatCanvas.extraCode = packets[i].getIntValue((short) 1);
					break;

				case 701:
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						// A request with a query in key 3 collects raw rows in roomList, which 702
						// then shows. Otherwise each row becomes a menu item, and a new menu is
						// made only when none in mode 7 exists.
						if (current.getType() == 700 && current.getStringValue((short) 3) != null) {
							session.roomList.addElement(packets[i]);
							break;
						}
						if (session.currentMenu == null || session.currentMenu.mode != 7) {
							session.currentMenu = new ScrollableMenu(session, 7, "Chat Rooms", 0);
						}
						// The hint is built from keys 4 and 3. For example, 5 and 20 give
						// "(5/20)".
						session.currentMenu.addItem(40, packets[i].getStringValue((short) 1), (byte) 1,
								new StringBuffer("(").append(packets[i].getIntValue((short) 4)).append("/")
										.append(packets[i].getIntValue((short) 3)).append(")").toString(), -1);
					}
					break;

				case 702:
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						session.infoMenu.stop();
						// End of a room listing. Key 1 is the page count.
						if (current.getType() == 700 && current.getStringValue((short) 3) != null) {
							session.showChatRooms();
						} else {
							// An empty listing shows an info dialog, repaints, releases run and
							// returns, which skips any later packets in the batch.
							if (session.currentMenu == null || session.currentMenu.getCount() == 0) {
								session.showInfo("No chat rooms found.", ChatCanvas.pendingReturnState, "Error", 7,
										ChatCanvas.screenState, 21);
								((Canvas) session).repaint();
								responseReceived = true;
								notify();
								return;
							}

							session.currentMenu.title = new StringBuffer("Chat Rooms (").append(ChatCanvas.roomPage)
									.append("/").append(packets[i].getByteValue((short) 1).byteValue()).append(")")
									.toString();
							// A separator is added whenever Next or Previous will follow. Page 1
							// of 3 gets a separator and Next, page 3 of 3 a separator and
							// Previous, and page 1 of 1 neither.
							if (ChatCanvas.roomPage < packets[i].getByteValue((short) 1).byteValue()
									|| ChatCanvas.roomPage > 1) {
								session.currentMenu.addItem(-1, null, (byte) 1, null, -1);
							}
							if (ChatCanvas.roomPage < packets[i].getByteValue((short) 1).byteValue()) {
								session.currentMenu.addItem(-1, "Next", (byte) 1, null, 4);
							}
							if (ChatCanvas.roomPage > 1) {
								session.currentMenu.addItem(-1, "Previous", ChatCanvas.roomPage == 1 ? (byte) 2
										: (byte) 1, null, 5);
							}
						}
						ChatCanvas.screenState = 10;
						session.setNextState(7);
						// Optional key 2 text is shown on top, returning to the next state just
						// set.
						if (packets[i].getStringValue((short) 2) != null) {
							session.showInfo(packets[i].getStringValue((short) 2), 43, "Info",
									session.getNextState(), ChatCanvas.screenState, 20);
						}
						responseReceived = true;
						notify();
					}
					break;

				case 708:
				case 755: {
					session.infoMenu.stop();
					// pendingReturnState selects the menu: 39 for kick, 105 for mute, 40 or 44 for
					// profile or emote, 41 for private chat and 42 for adding a contact.
					if (ChatCanvas.pendingReturnState == 39) {
						session.currentMenu = new ScrollableMenu(session, 30, "Kick User", 0);
						session.setNextState(30);
					} else if (ChatCanvas.pendingReturnState == 105) {
						session.currentMenu = new ScrollableMenu(session, 42, "Mute User", 0);
						session.setNextState(42);
					} else if (ChatCanvas.pendingReturnState == 40 || ChatCanvas.pendingReturnState == 44) {
						if (ChatCanvas.pendingReturnState == 44) {
							session.currentMenu = new ScrollableMenu(session, 33, "Emote Target", 0);
						} else {
							session.currentMenu = new ScrollableMenu(session, 33, "View User's Profile", 0);
						}
						session.setNextState(33);
					} else if (ChatCanvas.pendingReturnState == 41) {
						session.currentMenu = new ScrollableMenu(session, 31, "Private Chat", 0);
						session.setNextState(31);
					} else if (ChatCanvas.pendingReturnState == 42) {
						session.currentMenu = new ScrollableMenu(session, 35, "Add to Contact List", 0);
						session.setNextState(35);
					}

					// Admins come from key 3, muted users from key 4 and members from key 2. Each
					// is a list in which every name runs up to the next ';'.
					int startMod = 0;
					Vector adminList = new Vector();
					Vector mutedList = new Vector();
					int endMod;
					while ((packets[i].getStringValue((short) 3) != null)
							&& (startMod < packets[i].getStringValue((short) 3).length())) {
						endMod = packets[i].getStringValue((short) 3).indexOf(";", startMod);
						adminList.addElement(packets[i].getStringValue((short) 3).substring(startMod, endMod));
						startMod = endMod + 1;
					}

					startMod = 0;
					if (packets[i].getStringValue((short) 4) != null) {
						while (startMod < packets[i].getStringValue((short) 4).length()) {
							endMod = packets[i].getStringValue((short) 4).indexOf(";", startMod);
							mutedList.addElement(packets[i].getStringValue((short) 4).substring(startMod, endMod));
							startMod = endMod + 1;
						}
					}

					startMod = 0;
					if (packets[i].getStringValue((short) 2) != null) {
						while (startMod < packets[i].getStringValue((short) 2).length()) {
							endMod = packets[i].getStringValue((short) 2).indexOf(";", startMod);
							String nick = packets[i].getStringValue((short) 2).substring(startMod, endMod);
							session.currentMenu.addItem(73, nick, (byte) 1, null, 3);
							// A muted member is rewritten with kind 2, and the "(Un-mute)" hint is
							// added only in the mute menu. An admin gets the "(Admin)" hint on its
							// last added item.
							for (int j = 0; j < mutedList.size(); j++) {
								if (nick.equals(mutedList.elementAt(j).toString())) {
									session.currentMenu.replaceItem(session.currentMenu.getCount() - 1, 73, nick,
											(byte) 1, ChatCanvas.pendingReturnState == 105 ? "(Un-mute)" : null, 2,
											null);
									break;
								}
							}
							for (int j = 0; j < adminList.size(); j++) {
								if (nick.equals(adminList.elementAt(j).toString())) {
									session.currentMenu.setItemHint(session.currentMenu.getCount() - 1, "(Admin)");
									break;
								}
							}
							startMod = endMod + 1;
						}
					}

					// For the add-contact menu, one item or fewer is treated as an empty room.
					if (session.getNextState() == 35 && session.currentMenu.getCount() <= 1) {
						session.showInfo("The chat room is empty.", ChatCanvas.pendingReturnState, "Error", 0,
								ChatCanvas.screenState, 21);
					} else if (session.getNextState() == 31) {
						// The private chat menu gets an "Enter Username" item and a separator at
						// the top.
						session.currentMenu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
						session.currentMenu.insertItem(-1, 1, null, (byte) 1, null);
					}
					responseReceived = true;
					notify();
				}
					break;

				case 750:
					// A reply to a 751 is appended without a sender and releases run. Other 750
					// packets are appended with the key 2 sender. Both reset the next state.
					if (current != null && current.getType() == 751
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						session.infoMenu.stop();
						chatManager.appendMessage(packets[i].getStringValue((short) 1), null);
						responseReceived = true;
						notify();
					} else {
						chatManager.appendMessage(packets[i].getStringValue((short) 1),
								packets[i].getStringValue((short) 2));
					}
					session.setNextState(0);
					break;

				case 804:
					// Key 2 text asks for confirmation, using return state 28. Without it, the
					// call goes through at once to the key 1 target.
					ChatCanvas.pendingTarget = packets[i].getStringValue((short) 1);
					if (packets[i].getStringValue((short) 2) != null) {
						ChatCanvas.pendingReturnState = 28;
						session.confirmMenu = new ScrollableMenu(session, 22, "Confirm", 0);
						session.confirmMenu.wrapText(packets[i].getStringValue((short) 2));
						session.setNextState(22);
					} else {
						session.callThrough(ChatCanvas.pendingTarget);
					}
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						ChatCanvas.screenState = 10;
						session.infoMenu.stop();
						responseReceived = true;
						notify();
					}
					break;

				case 906:
					if (current != null
							&& (packets[i].getRoomId() == current.getRoomId() || packets[i].getRoomId() <= 0)) {
						// The profile is kept for sendRoomUpdate. The setup form is prefilled with
						// the account in key 15, 18, 21 or 24 for imType 85, 86, 88 or 87.
						session.loginProfile = packets[i];

						if (session.imType == 85) {
							session.currentForm = new FormScreen("MSN Setup", 22, "MSN");
							if (packets[i].getStringValue((short) 15) != null) {
								session.currentForm.setCredentials(packets[i].getStringValue((short) 15), null);
							}
						} else if (session.imType == 86) {
							session.currentForm = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
							if (packets[i].getStringValue((short) 18) != null) {
								session.currentForm.setCredentials(packets[i].getStringValue((short) 18), null);
							}
						} else if (session.imType == 88) {
							session.currentForm = new FormScreen("AIM Setup", 22, "AIM");
							if (packets[i].getStringValue((short) 21) != null) {
								session.currentForm.setCredentials(packets[i].getStringValue((short) 21), null);
							}
						} else if (session.imType == 87) {
							session.currentForm = new FormScreen("Gtalk Setup", 22, "Google Talk");
							if (packets[i].getStringValue((short) 24) != null) {
								session.currentForm.setCredentials(packets[i].getStringValue((short) 24), null);
							}
						}
						ChatCanvas.screenState = 22;
						session.setNextState(0);
						responseReceived = true;
						notify();
					}
					break;

				case 911: {
					// Key 1 picks the target. Ids 1 to 5 insert into the five fixed menus at the
					// index in key 2, under that menu's lock. Ids 6 and 8 to 14 add a Choice to
					// the ChatCanvas vectors that 203 clears.
					int menuItemID = packets[i].getIntValue((short) 1).intValue();

					switch (menuItemID) {
					case 1:
						synchronized (session.mainMenu) {
							session.mainMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(),
									packets[i].getStringValue((short) 3).toString(), (byte) 1,
									packets[i].getStringValue((short) 4).toString());
						}
						break;
					case 2:
						synchronized (session.groupMenu) {
							session.groupMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(),
									packets[i].getStringValue((short) 3).toString(), (byte) 1,
									packets[i].getStringValue((short) 4).toString());
						}
						break;
					case 3:
						synchronized (session.mailMenu) {
							session.mailMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(),
									packets[i].getStringValue((short) 3).toString(), (byte) 1,
									packets[i].getStringValue((short) 4).toString());
						}
						break;
					case 4:
						synchronized (session.settingsMenu) {
							session.settingsMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(),
									packets[i].getStringValue((short) 3).toString(), (byte) 1,
									packets[i].getStringValue((short) 4).toString());
						}
						break;
					case 5:
						synchronized (session.contactMenu) {
							session.contactMenu.insertItem(-1, packets[i].getIntValue((short) 2).intValue(),
									packets[i].getStringValue((short) 3).toString(), (byte) 1,
									packets[i].getStringValue((short) 4).toString());
						}
						break;
					default: {
						Choice choice = new Choice(-1, packets[i].getStringValue((short) 3).toString(), (byte) 1,
								null, packets[i].getIntValue((short) 2), packets[i].getStringValue((short) 4)
										.toString());
						if (menuItemID == 9) {
							synchronized (ChatCanvas.moderatorMenuItems) {
								ChatCanvas.moderatorMenuItems.addElement(choice);
							}
						} else if (menuItemID == 6) {
							synchronized (ChatCanvas.customRoomItems) {
								ChatCanvas.customRoomItems.addElement(choice);
							}
						} else if (menuItemID == 10) {
							synchronized (ChatCanvas.optionItems10) {
								ChatCanvas.optionItems10.addElement(choice);
							}
						} else if (menuItemID == 11) {
							synchronized (ChatCanvas.optionItems11) {
								ChatCanvas.optionItems11.addElement(choice);
							}
						} else if (menuItemID == 12) {
							synchronized (ChatCanvas.optionItems12) {
								ChatCanvas.optionItems12.addElement(choice);
							}
						} else if (menuItemID == 13) {
							synchronized (ChatCanvas.optionItems13) {
								ChatCanvas.optionItems13.addElement(choice);
							}
						} else if (menuItemID == 14) {
							synchronized (ChatCanvas.optionItems14) {
								ChatCanvas.optionItems14.addElement(choice);
							}
						} else if (menuItemID == 8) {
							synchronized (ChatCanvas.optionItems8) {
								ChatCanvas.optionItems8.addElement(choice);
							}
						}
					}
						break;
					}
				}
					break;

				case 912:
					// Setting 14 is saved, and it is sent back in the next login. Then the
					// background bytes are stored and reloaded.
					ChatCanvas.saveSetting(14, packets[i].getIntValue((short) 1).intValue());
					ChatCanvas.saveBackground(packets[i].getBytesValue((short) 2));
					ChatCanvas.loadBackground();
					break;

				case 914:
					// Adds the fetched entry and clears the input under the cache lock, then
					// releases a waiting 913 request.
					synchronized (GridPager.cache) {
						GridPager.addEntry(packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2),
								packets[i].getStringValue((short) 3), packets[i].getBytesValue((short) 4));
						session.clearInputText();
					}
					responseReceived = true;
					notify();
					break;

				case 915:
					GridPager.pruneSettings();
					break;

				case 916:
					// Both strings from keys 1 and 2 go to ChatCanvas.fillWordLists.
					ChatCanvas.fillWordLists(packets[i].getStringValue((short) 1), packets[i].getStringValue((short) 2));
					break;

				case 920:
					// Code 1 clears the contact panel's selection and code 3 prunes the grid
					// settings. The canvas is repainted for every code.
					switch (packets[i].getIntValue((short) 1).intValue()) {
					case 1:
						session.contactPanel.setSelection(-1);
						break;
					case 3:
						GridPager.pruneSettings();
						break;
					default:
						break;
					}
					((Canvas) session).repaint();
					break;

				default:
					break;
				}
			}
		} else if (current != null) {
			// A null batch while a request is in flight is shown as a generic connection error.
			// run is not notified here.
			session.infoMenu.stop();
			session.showInfo("Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone. Unexpected response.",
					ChatCanvas.pendingReturnState, "Error", session.infoMenu.getKind(), ChatCanvas.screenState, 21);
		}

		((Canvas) session).repaint();
	}

	public final void onDisconnect(final String cause) {

		// The cause is appended directly after the fixed message. The connection is dropped only
		// during a login, and the pending state and menus are always reset.
		session.infoMenu.stop();
		session.showInfo(new StringBuffer("Unexpected disconnection. Please reconnect.").append(cause).toString(),
				ChatCanvas.pendingReturnState, "Error", -1, ChatCanvas.screenState, 21);

		if (loginPending) {
			if (connection != null) {
				connection.disconnect();
				connection = null;
				Main.connectionState = ChatCanvas.readSetting(10);
			}

			loginPending = false;
		}

		session.resetPending();

		session.buildMenus();
		((Canvas) session).repaint();
	}

	// Sender thread. Pops packets from the queue (or builds a keep-alive),
	// ensures a connection, sends them and waits for the reply in socket mode.
	public final void run() {
		// Time of the last completed send, excluding 998 and 999. It drives the keep-alive timing.
		long lastCompletion = 0L;
		// Each sent packet gets (roomId % 32767) + 1. For example, 0 gives 1 and 41 gives 42.
		// Replies are matched against that value.
		short roomId = 0;

		while (true) {
			synchronized (pendingPackets) {
				if (pendingPackets.isEmpty()) {
					// While not connected, or while idle for no more than 5 seconds in polling
					// mode or 60 seconds in socket mode, the loop just waits up to one second and
					// checks again. After that a keep-alive is sent.
					if (!connected
							|| (System.currentTimeMillis() - lastCompletion)
									<= ((Main.connectionState == Main.MODE_POLLING) ? 5000 : 60000)) {
						try {
							pendingPackets.wait(1000L);
						} catch (Exception e) {
						}
						continue;
					}
					if (Main.connectionState == Main.MODE_POLLING) {
						// A polling keep-alive sends a null packet, so any replies are not matched
						// to a request.
						currentPacket = null;

					} else if (Main.connectionState == Main.MODE_SOCKET) {
						currentPacket = new ChatPacket((short) 2);
						currentPacket.setRoomId((short) ((roomId % 32767 + 1)));
					}

				} else {
					currentPacket = (ChatPacket) pendingPackets.firstElement();
					currentPacket.setRoomId((short) ((roomId % 32767 + 1)));

					// Removing under the queue lock keeps enqueue from racing with this take.
					pendingPackets.removeElementAt(0);
				}
			}

			// Cleared before sending so a reply from an earlier request cannot count for this one.
			responseReceived = false;

			try {
				// A false result jumps to the catch below, which delivers the message as a type 0
				// error reply.
				if (!ensureConnected()) {
					throw new Exception(
							"Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone.");
				}

				synchronized (this) {
					ChatPacket[] responses;
					if (currentPacket != null && currentPacket.getType() == 999) {
						responses = connection.fetchResource(currentPacket);
					} else {
						responses = connection.sendPacket(currentPacket);
					}

					// 998 and 999 requests leave the idle timer alone, so they do not delay the
					// next keep-alive.
					if (currentPacket == null
							|| (currentPacket.getType() != 999 && currentPacket.getType() != 998)) {
						lastCompletion = System.currentTimeMillis();
					}

					// In socket mode a null result means the reply will arrive through
					// processPackets on another thread. The wait releases this monitor so that can
					// happen.
					if (Main.connectionState == Main.MODE_SOCKET && responses == null) {
						try {
							if (currentPacket.getType() == 400) {
								wait(90000L);
							} else {
								wait(60000L);
							}
						} catch (Exception e) {
						}

						// Timeout: a 301 is synthesized whose text ends with the request type, for
						// example "...reconnect.500".
						if (!responseReceived) {
							ChatPacket failure = new ChatPacket((short) 301);
							failure.addEntry(new PacketEntry((short) 1,
									new StringBuffer("Connection to server is lost. Please reconnect.")
											.append(currentPacket.getType()).toString()));

							try {
								processPackets(new ChatPacket[] { failure });
							} catch (Exception e) {
								onDisconnect(e.getMessage());
							}
						}
					} else {
						try {
							// Polling replies, and socket replies returned directly, are
							// dispatched here. An exception during dispatch is reported through
							// onDisconnect.
							processPackets(responses);
						} catch (Exception e) {
							onDisconnect(e.getMessage());
						}
					}
				}
			} catch (Exception e) {
				// Any send or connect failure becomes a type 0 packet with the message in key 2,
				// so case 0 reports it according to the request in flight.
				ChatPacket failure = new ChatPacket((short) 0);
				failure.addEntry(new PacketEntry((short) 2, e.getMessage()));

				try {
					processPackets(new ChatPacket[] { failure });
				} catch (Exception e1) {
					onDisconnect(e.getMessage());
				}
			}

			// Advances after every iteration, keep-alives included, so each request gets a new
			// room id.
			roomId++;
		}
	}
}
