/*
 * Runs the client side of a request and reply protocol on its own thread. The send methods build
 * Packet requests and only append them to a queue; run takes one packet per pass, gives it a
 * sequence number, sends it through a GatewayConnection and hands the replies to processPackets.
 * processPackets switches on each reply's opcode, reads the in-flight request from currentPacket,
 * and updates ChatCanvas state, the roster and the message tabs. Sign-in is a chain: 200, then
 * challenge 201 answered with 202, then acceptance 203 followed by 400, then contact entries
 * ending with 403, which turns on keep-alives. Credentials are kept in a record store between
 * runs.
 */
package bmir.browser2.com.projectgoth.Roshan;

import storage.RecordStoreHelper;
import bmir.browser2.Buddy;
import bmir.browser2.ContactTabs;
import bmir.browser2.FormPage;
import bmir.browser2.ImageCanvas;
import bmir.browser2.Notice;
import bmir.browser2.Packet;
import bmir.browser2.PacketField;
import bmir.browser2.Roster;
import bmir.browser2.ScrollMenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Only run sends over the connection. processPackets, wake and the send block of run all lock this
 * object's monitor, so reply handling runs only while run is outside that block or inside its
 * wait, which releases the monitor.
 */
public final class MessageListener extends Thread {
	/**
	 * Index 0 holds the username and index 1 the password, filled by loadSignIn from the stored
	 * record. Index 0 becomes the sender field of outgoing 500 messages, and index 1 feeds the
	 * hashed answer to challenge 201.
	 */
	public static String[] loginCredentials = new String[2];
	/**
	 * First-in first-out queue of requests waiting to be sent. enqueue appends and notifies, and
	 * run removes the first element. The queue's own monitor guards it, separately from this
	 * object's monitor.
	 */
	private Vector pendingPackets = new Vector();
	/**
	 * Created lazily by ensureConnected. It is set to null after failed connects, after sign-in
	 * failure, after connection loss and after the connection test on screens 13 and 42, so the
	 * next request builds a fresh instance.
	 */
	private GatewayConnection connection;
	private ChatCanvas appState;
	private ContactTabs notifier;
	private Main main;
	private Roster contacts;
	/**
	 * The request currently in flight, set by run before sending. processPackets treats every
	 * reply as an answer to it, and null means a keep-alive round with no request.
	 */
	private Packet currentPacket = null;
	/**
	 * Set by any handler that has dealt with the in-flight request. run checks it after its timed
	 * wait and, if it is still false, feeds itself a synthetic 301 connection-lost reply.
	 */
	private boolean responseReady = false;
	/**
	 * Enables the periodic keep-alive in run. It is turned on when the contact list completes
	 * (403) and turned off on failed sign-in or connection loss.
	 */
	private boolean keepAlive = false;
	/**
	 * True from the 203 login acceptance until a disconnect. The 301 handler and handleDisconnect
	 * tear down the connection only while it is set.
	 */
	private boolean authenticated = false;
	/**
	 * Scratch handles for reading and writing the sign-in record. Each is reassigned on every load
	 * or save, so none of them carries state between calls.
	 */
	private static RecordStore signInStore = null;
	private static RecordStore signInWriteStore = null;
	private static boolean signInLoaded = true;
	private static DataInputStream signInReader = null;
	private static ByteArrayOutputStream signInBuffer = null;
	private static DataOutputStream signInWriter = null;
	
	/**
	 * The last contact built from a 402 details reply; the next 402 replaces it.
	 */
	private static Buddy pendingChatMessage = null;
	
	/**
	 * Holds the selected contact while a 411 reply re-inserts it into the roster with a new
	 * attribute 54.
	 */
	private static Buddy activeMessage = null;

	/**
	 * Only stores the collaborators. Nothing is sent until the thread is started and run begins
	 * its loop.
	 */
	public MessageListener(ChatCanvas c, Main m, Roster contacts,
			ContactTabs notifier) {
		this.appState = c;
		this.main = m;
		this.notifier = notifier;
		this.contacts = contacts;
	}

	/**
	 * Returns false only when a connect throws in the screen-13 branch or the stored-server
	 * branch. When Main.state is not online, or the link is already up, it returns true without
	 * connecting, and run then sends over the existing instance.
	 */
	private boolean ensureConnected() {
		// Create a new connection instance only if one does not already exist
		if (connection == null) {
			connection = new GatewayConnection(MessageListener.this);
		}

		// Attempt connecting if in online state
		if (Main.state == Main.STATE_ONLINE) {
			if (!connection.isConnected()) {
				if (ChatCanvas.currentScreen == 13) {
					try {
						connection.connect(new StringBuffer("socket://")
								.append(GatewayConnection.gatewayHost)
								.append(":").append(
										GatewayConnection.protocolVersion)
								.toString());
					} catch (Exception e) {
						// Dropping the instance makes the next call create a new one. run turns
						// the false result into an exception and then into a synthetic failure
						// reply.
						connection.disconnect();
						connection = null;
						return false;
					}
				} else if (ChatCanvas.readServerInfo(1) == null) {
					// No stored server: try the default gateway ports in turn
					try { 
						// The static host fields are written only after this connect succeeds, so
						// they name the address that actually connected. A 3 reply on screen 13 or
						// 42 later saves them with saveServerInfo.
						connection.connect(new StringBuffer("socket://gateway.example:25")
								.toString());
						GatewayConnection.gatewayHost = "gateway.example";
						GatewayConnection.protocolVersion = "25";
					} catch (Exception e) {
						// The second attempt uses a new instance on the other port. If it also
						// fails, the state falls back to idle, a fresh unconnected instance is
						// kept, and execution still reaches the final return true.
						connection.disconnect();
						connection = null;
						connection = new GatewayConnection(
								MessageListener.this);
						try{
						connection.connect(new StringBuffer("socket://gateway.example:9119")
								.toString());
						GatewayConnection.gatewayHost = "gateway.example";
						GatewayConnection.protocolVersion = "9119";
						}
						catch(Exception ex){
							connection.disconnect();
							Main.state = Main.STATE_IDLE;
							connection = new GatewayConnection(
									MessageListener.this);
						}
					}
				} else {
					// For a stored server, readServerInfo(1) gives the host and readServerInfo(2)
					// the port; these are the same slots the 3 reply writes.
					try {
						connection.connect(new StringBuffer(
								"socket://")
								.append(
										ChatCanvas
												.readServerInfo(1))
								.append(":")
								.append(
										ChatCanvas
												.readServerInfo(2))
								.toString());
					} catch (Exception ex) {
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
	 * Every send method ends here. notify wakes run if it is waiting on the empty queue; otherwise
	 * run finds the packet on its next pass.
	 */
	private void enqueue(Packet request) {
		synchronized (pendingPackets) {
			pendingPackets.addElement(request);
			pendingPackets.notify();
		}
	}

	/**
	 * Resets the credential array first, so a failed read leaves both entries null. Returns true
	 * only when record 1 of the SignIn store yields two UTF strings. The store is closed in
	 * finally whether or not the read worked.
	 */
	static public boolean loadSignIn() {
		// Opens the record store and attempts to read contents
		signInStore = null;
		signInLoaded = true;
		loginCredentials = new String[2];
		MessageListener.signInReader = null;

		try {
			signInStore = RecordStoreHelper.openStore("SignIn", false,
					57, 9);
			MessageListener.signInReader = new DataInputStream(
					new ByteArrayInputStream(signInStore.getRecord(1)));
			loginCredentials[0] = MessageListener.signInReader.readUTF();
			loginCredentials[1] = MessageListener.signInReader.readUTF();
			MessageListener.signInReader.close();
		} catch (Exception e) {
			signInLoaded = false;
		} finally {
			ChatCanvas.closeStore(MessageListener.signInStore);
		}

		// In case record store did not contain required values
		if (loginCredentials[0] == null || loginCredentials[1] == null)
			signInLoaded = false;

		return signInLoaded;
	}

	/**
	 * Deletes the SignIn store and creates it again so the new record is the only one: the first
	 * record of a fresh MIDP store gets id 1, which loadSignIn reads. A missing store makes the
	 * delete throw, which is ignored. A write failure returns quietly, and the store is still
	 * closed in finally.
	 */
	static private void saveSignIn(String username, String password) {
		signInWriteStore = null;

		// Delete any previous record store
		try {
			RecordStoreHelper.deleteStore("SignIn",
					57, 9);
		} catch (RecordStoreException e) {
		}

		// Opens the record store and writes data to it
		try {
			signInWriteStore = RecordStoreHelper.openStore("SignIn", true,
					57, 9);
			// The record layout is writeUTF(username) then writeUTF(password), the order in which
			// loadSignIn reads them back.
			signInBuffer = new ByteArrayOutputStream();
			MessageListener.signInWriter = new DataOutputStream(signInBuffer);
			MessageListener.signInWriter.writeUTF(username);
			MessageListener.signInWriter.writeUTF(password);
			MessageListener.signInWriter.close();
			signInWriteStore.addRecord(signInBuffer.toByteArray(), 0,
					signInBuffer.size());
			signInBuffer.close();
		} catch (Exception e) {
			return;
		} finally {
			ChatCanvas.closeStore(MessageListener.signInWriteStore);
		}
	}

	/**
	 * Registration request 103. On success its fields 1 and 2 are saved as the sign-in; on a 104
	 * rejection its fields 1 to 3 refill the form.
	 */
	public final void sendRegister(String handle, String pass, String tel,
			String email, String email2) {
		Packet request;

		request = new Packet((short) 103);
		request.addEntry(new PacketField((short) 1, handle));
		request.addEntry(new PacketField((short) 2, pass));
		request.addEntry(new PacketField((short) 3, tel));
		request.addEntry(new PacketField((short) 4, email));
		request.addEntry(new PacketField((short) 5, email2));
		enqueue(request);
	}

	public final void sendTypedText(short type, String text) {
		Packet request;

		request = new Packet(type);
		request.addEntry(new PacketField((short) 1, text));
		enqueue(request);
	}

	/**
	 * The type argument is not used; the packet is always 998. Its success reply sets
	 * ChatCanvas.imageLoadState and is accepted without the sequence check.
	 */
	public final void sendSessionToken(short type, String token,
			String sessionId) {
		Packet request;

		request = new Packet((short) 998);
		request.addEntry(new PacketField((short) 1, token));
		if (sessionId != null)
			request.addEntry(new PacketField((short) 2, sessionId));
		enqueue(request);
	}

	/**
	 * Opcode 504 with field 1 fixed to 1; the type argument is not used. On success processPackets
	 * opens a prompt with the returned string, or with scrapbookUrl when the reply has none.
	 */
	public final void sendBinaryData(short type, byte[] data, short width) {
		Packet request;

		request = new Packet((short) 504);
		request.addEntry(new PacketField((short) 1,
				(short) 1));
		request.addEntry(new PacketField((short) 2, data));
		request.addEntry(new PacketField((short) 4, width));
		enqueue(request);
	}

	/**
	 * Opcode 910. The type byte in field 1 chooses which ChatCanvas URL field the reply fills (1
	 * scrapbook, 3 profile, 4 account, 5 community, 6 send-photo). Type 2 fills no field but opens
	 * the prompt in mode 44 instead of 48.
	 */
	public final void sendSetting(byte type, String folder) {
		Packet request;

		request = new Packet((short) 910);
		request.addEntry(new PacketField((short) 1, type));
		if (folder != null) {
			request.addEntry(new PacketField((short) 2, folder));
		}
		enqueue(request);
	}

	public final void sendClientInfo() {
		Packet request;

		request = new Packet((short) 101);
		request.addEntry(new PacketField((short) 1, ChatCanvas.screenWidth));
		request.addEntry(new PacketField((short) 1, ChatCanvas.screenHeight));
		enqueue(request);
	}

	/**
	 * Opcode 999 goes out through fetchImage rather than sendRequest. Its success reply passes txn
	 * (field 2) to feedImageData, and it does not reset the keep-alive timer.
	 */
	public final void sendAck(String sessionId, int txn) {
		Packet request;

		request = new Packet((short) 999);
		request.addEntry(new PacketField((short) 1, sessionId));
		request.addEntry(new PacketField((short) 2, txn));
		enqueue(request);
	}

	/**
	 * The 904 success handler clears the sub-state and switches to screen 15.
	 */
	public final void sendPresence(String text) {
		Packet request;

		request = new Packet((short) 904);
		request.addEntry(new PacketField((short) 2, text));
		enqueue(request);
	}

	/**
	 * Booleans go out as byte 2 for true and byte 1 for false, not as 1 and 0.
	 */
	public final void sendBoolSetting(String prefId, boolean setting) {
		Packet request;

		request = new Packet((short) 417);
		request.addEntry(new PacketField((short) 1, prefId));
		request.addEntry(new PacketField((short) 2,
				setting ? (byte) 2 : (byte) 1));
		enqueue(request);
	}

	public final void sendTextTo(short type, String text, String destination) {
		Packet request;

		request = new Packet(type);
		request.addEntry(new PacketField((short) 1, destination));
		request.addEntry(new PacketField((short) 2, text));
		enqueue(request);
	}

	/**
	 * Without a number the request is 751, keyed by username; with one it is 752, keyed by number.
	 * Only a 750 reply to a 751 request is treated as the answer that ends the request.
	 */
	public final void sendPasswordRequest(String username, String email,
			String number) {
		Packet request;

		if (number == null) {
			request = new Packet((short) 751);
			request.addEntry(new PacketField((short) 1, username));
		} else {
			request = new Packet((short) 752);
			request.addEntry(new PacketField((short) 1, number));
		}
		request.addEntry(new PacketField((short) 2, email));
		enqueue(request);
	}

	/**
	 * Persists the credentials and reloads them, so loginCredentials[1] holds the password when
	 * the 201 challenge arrives and sendHashedLogin needs it.
	 */
	public final void sendSignIn(String baseUser, String basePass) {
		Packet request;
		int buildNumber;

		saveSignIn(baseUser, basePass);
		loadSignIn();

		request = new Packet((short) 200);
		request.addEntry(new PacketField((short) 1,
				(short) 1));
		request
				.addEntry(new PacketField((short) 2,
						(byte) 2));
		// The build number is major*100 plus minor, taken from a version of the form major.minor.
		// For version 2.5 it is 2*100+5 = 205; for 1.12 it is 112. A version without a dot makes
		// indexOf return -1, and substring then throws.
		buildNumber = (Integer.parseInt(Main.version
				.substring(0, Main.version.indexOf("."))) * 100)
				+ Integer.parseInt(Main.version.substring(Main.version
						.indexOf(".") + 1, Main.version.length()));
		request.addEntry(new PacketField((short) 3, (short) buildNumber));
		request.addEntry(new PacketField((short) 5, baseUser));
		request.addEntry(new PacketField((short) 7, new StringBuffer(
				"J2MEv").append(Main.version).append(".165").toString()));

		// The platform property is read only while deviceModel is unset, so later sign-ins reuse
		// the cached value. A platform string containing one particular vendor substring also sets
		// cameraFixedSize to 1.
		if (ChatCanvas.deviceModel == null) {
			try {
				ChatCanvas.deviceModel = System
						.getProperty("microedition.platform");
			} catch (Exception err) {
			}
			if (ChatCanvas.deviceModel != null
					&& ChatCanvas.deviceModel.indexOf("Sony") != -1)
				ChatCanvas.cameraFixedSize = 1;
		}
		request.addEntry(new PacketField((short) 8,
				ChatCanvas.deviceModel != null ? ChatCanvas.deviceModel
						: "Unknown"));

		// Field 9 is 99 when setting 13 equals 1 and 1 otherwise.
		if (ChatCanvas.readSetting(13) == 1) {
			request.addEntry(new PacketField((short) 9, (byte) 99));
		} else {
			request.addEntry(new PacketField((short) 9, (byte) 1));
		}

		// Fields 11 to 13 describe the usable text area: line height, width minus 6, and height
		// minus the title bar. On a 240x320 screen with a 20-pixel title bar that gives 234 and
		// 300.
		request.addEntry(new PacketField((short) 11,
				ChatCanvas.lineHeight));
		request.addEntry(new PacketField((short) 12,
				ChatCanvas.screenWidth - 6));
		request.addEntry(new PacketField((short) 13,
			ChatCanvas.screenHeight - ChatCanvas.titleBarHeight));
		
		// Field 14 echoes the background folder that the 912 handler saves as setting 14.
		request.addEntry(new PacketField((short) 14, ChatCanvas
				.readSetting(14)));
		enqueue(request);
	}

	/**
	 * oper 0 sends 805 with only fields 1 and 2. Any other value sends 800 and adds confCode and
	 * oper as bytes. The 800 reply opens a confirm dialog when confCode is 1 and a success dialog
	 * otherwise.
	 */
	public final void sendConfirmation(String request0, String request1,
			int confCode, int oper) {
		Packet request;

		if (oper == 0)
			request = new Packet((short) 805);
		else {
			request = new Packet((short) 800);
			request.addEntry(new PacketField((short) 4,
					(byte) confCode));
			request
					.addEntry(new PacketField((short) 5,
							(byte) oper));
		}

		request.addEntry(new PacketField((short) 1, request0));
		request.addEntry(new PacketField((short) 2, request1));
		enqueue(request);
	}

	/**
	 * Builds no new packet. It reuses the profileRecord stored from the 906 setup reply, changes
	 * its opcode to 907 and queues that same object. The 907 handler then reads fields 15, 18, 21
	 * and 24 from it.
	 */
	public final void sendProfileQuery() {
		Packet profileQuery;
		profileQuery = appState.profileRecord;
		profileQuery.opcode = 907;
		enqueue(profileQuery);
	}

	/**
	 * Field 1 is always sent. Fields 2 and 3 are added only for type 206, where pos becomes byte 1
	 * or 0.
	 */
	public final void sendPacketWithFlags(short type, int flag1, int flag2,
			boolean pos) {
		Packet request;

		request = new Packet(type);
		request.addEntry(new PacketField((short) 1, (byte) flag1));
		if (type == 206) {
			request.addEntry(new PacketField((short) 2, (byte) flag2));
			request.addEntry(new PacketField((short) 3, pos ? (byte) 1
					: (byte) 0));
		}
		enqueue(request);
	}

	/**
	 * Clearing currentMenu makes the 701 handler create a fresh Chat Rooms menu. When keywords are
	 * given, the replies are collected into chatRooms instead and built into a menu on 702.
	 */
	public final void sendRoomSearch(String room, int category, String keywords) {
		appState.currentMenu = null;
		Packet request = new Packet((short) 700);
		if (room != null)
			request.addEntry(new PacketField((short) 1, room));
		if (category != -1)
			request.addEntry(new PacketField((short) 2,
					(byte) category));
		if (keywords != null)
			request.addEntry(new PacketField((short) 3, keywords));
		enqueue(request);
	}

	/**
	 * Opcode 413. Booleans go out as bytes 1 and 0, and group as an int. On success the head of
	 * appState.pendingRequests is removed, so entries are consumed first in, first out.
	 */
	public final void sendContactUpdate(String contact, boolean status0,
			boolean status1, int group) {
		Packet reply;

		reply = new Packet((short) 413);
		reply.addEntry(new PacketField((short) 1, contact));
		reply.addEntry(new PacketField((short) 2,
				status0 ? (byte) 1 : (byte) 0));
		reply.addEntry(new PacketField((short) 3, group));
		reply
				.addEntry(new PacketField((short) 4,
						status1 ? (byte) 1 : (byte) 0));
		enqueue(reply);
	}

	public final void sendStatus(int status) {
		Packet reply;

		reply = new Packet((short) 7);
		reply.addEntry(new PacketField((short) 1, status));
		enqueue(reply);
	}

	public final void sendEmpty(short type) {
		enqueue(new Packet(type));
	}

	/**
	 * Answers the 201 challenge. Field 1 is String.hashCode of the cookie followed by the
	 * lowercased password; for cookie ab and password Pw the hashed text is abpw.
	 */
	private void sendHashedLogin(String password, String cookie) {
		Packet loginRequest;

		loginRequest = new Packet((short) 202);
		loginRequest.addEntry(new PacketField((short) 1,
				new StringBuffer(String.valueOf(cookie)).append(password.toLowerCase())
						.toString().hashCode()));
		enqueue(loginRequest);
	}

	public final void sendChatMessage(String room, String text) {
		Packet request;

		request = new Packet((short) 900);
		request.addEntry(new PacketField((short) 1, room));
		request.addEntry(new PacketField((short) 2, text));
		enqueue(request);
	}

	/**
	 * Field 2 is the sender: originNumber for type 2, the stored username otherwise. Field 8
	 * carries the image bytes when present, else the location text. Field 5 is left out when txnId
	 * is -1, and the failure handler checks for it to decide how the error is reported.
	 */
	public final void sendInstantMessage(short type, String text, int txnId,
			String location, byte[] image, short gps) {
		Packet request;

		request = new Packet((short) 500);
		request.addEntry(new PacketField((short) 1,
				(byte) type));
		request
				.addEntry(new PacketField((short) 2, type == 2 ? ChatCanvas.originNumber
						: MessageListener.loginCredentials[0]));
		request.addEntry(new PacketField((short) 3,
				(byte) 1));

		request.addEntry(new PacketField((short) 4, text));
		if (txnId != -1)
			request.addEntry(new PacketField((short) 5, txnId));

		request.addEntry(new PacketField((short) 6, gps));
		if (image == null)
			request.addEntry(new PacketField((short) 8,
					location));
		else
			request.addEntry(new PacketField((short) 8, image));

		enqueue(request);
	}

	/**
	 * Like sendInstantMessage, except that field 2 is always the username, field 3 is the network
	 * byte, and no transaction id is sent. Failures are therefore reported with id -1.
	 */
	public final void sendMediaMessage(short mode, String msg, String caller,
			int network, byte[] item, short width) {
		Packet request;

		request = new Packet((short) 500);
		request.addEntry(new PacketField((short) 1,
				(byte) mode));
		request.addEntry(new PacketField((short) 2,
				MessageListener.loginCredentials[0]));
		request.addEntry(new PacketField((short) 3,
				(byte) network));
		request.addEntry(new PacketField((short) 4, msg));
		request.addEntry(new PacketField((short) 6, width));
		if (item == null)
			request.addEntry(new PacketField((short) 8, caller));
		else
			request.addEntry(new PacketField((short) 8, item));
		enqueue(request);
	}

	public final void sendTypedInt(short type, int text) {
		Packet request;

		request = new Packet(type);
		request.addEntry(new PacketField((short) 1, text));
		enqueue(request);
	}

	/**
	 * On success a 401 reply to this 408 request inserts its contact, returns to screen 10 and
	 * ends the request.
	 */
	public final void sendDeleteContact(String buddy) {
		Packet request = new Packet((short) 408);
		request.addEntry(new PacketField((short) 2, buddy));
		enqueue(request);
	}

	/**
	 * On success the roster entry named by field 2 is updated, and the screen returns to 10.
	 */
	public final void sendContactGroup(String buddy, int groupId) {
		Packet request = new Packet((short) 410);
		request.addEntry(new PacketField((short) 1, groupId));
		request.addEntry(new PacketField((short) 2, buddy));
		enqueue(request);
	}

	public final void sendCommand(int mode) {
		Packet request = new Packet((short) 600);
		request.addEntry(new PacketField((short) 1, (byte) mode));
		enqueue(request);
	}

	/**
	 * The 411 success handler reads field 2 as the contact's new attribute 54 and field 1 as a
	 * chat index.
	 */
	public final void sendContactAction(int code, int item) {
		Packet request = new Packet((short) 411);
		request.addEntry(new PacketField((short) 1, code));
		request.addEntry(new PacketField((short) 2, item));
		enqueue(request);
	}

	public final void sendNotification() {
		Packet request = new Packet((short) 415);
		request.addEntry(new PacketField((short) 1, (byte) 2));
		enqueue(request);
	}

	/**
	 * Opcode 405 carries only the fields whose arguments are non-null, and pictureId -1 leaves the
	 * picture out. The mood byte (field 24) is sent only together with status in field 12.
	 */
	public final void sendProfileUpdate(String displayPic, String about,
			String status, String dob, String gender, String location,
			String statusMessage, int pictureId, boolean moodType) {
		Packet request;

		request = new Packet((short) 405);
		// if the picture index changed
		if (pictureId != -1)
			request.addEntry(new PacketField((short) 2, pictureId));
		if (displayPic != null)
			request.addEntry(new PacketField((short) 3, displayPic));
		if (status != null) {
			request.addEntry(new PacketField((short) 12, status));
			request.addEntry(new PacketField((short) 24,
					moodType ? (byte) 1 : (byte) 0));
		}
		if (gender != null)
			request.addEntry(new PacketField((short) 14, gender));
		if (dob != null)
			request.addEntry(new PacketField((short) 16, dob));
		if (location != null)
			request.addEntry(new PacketField((short) 18, location));
		if (statusMessage != null)
			request.addEntry(new PacketField((short) 22, statusMessage));
		if (about != null)
			request.addEntry(new PacketField((short) 8, about));

		enqueue(request);
	}

	/**
	 * Opcode 407 always carries chatStatus in field 1 and group in field 2; the text fields are
	 * optional. status0 goes in field 8 and status1 in field 12.
	 */
	public final void sendUserInfo(String about, String status0, String status1,
			String gender, String location, String dob,
			String statusMessage, int chatStatus, int group) {
		Packet reply;

		reply = new Packet((short) 407);
		reply.addEntry(new PacketField((short) 1, chatStatus));

		if (about != null)
			reply.addEntry(new PacketField((short) 3, about));

		if (statusMessage != null)
			reply.addEntry(new PacketField((short) 22, statusMessage));

		if (status0 != null)
			reply.addEntry(new PacketField((short) 8, status0));

		if (status1 != null)
			reply.addEntry(new PacketField((short) 12, status1));

		if (gender != null)
			reply.addEntry(new PacketField((short) 14, gender));

		if (dob != null)
			reply.addEntry(new PacketField((short) 16, dob));

		if (location != null)
			reply.addEntry(new PacketField((short) 18, location));

		reply.addEntry(new PacketField((short) 2, group));
		enqueue(reply);
	}

	// Wakes this thread
	public final synchronized void wake() {
		// Marking the request answered before notify lets run leave its timed wait without
		// producing the synthetic 301 reply.
		responseReady = true;
		notify();
	}

	// Processes packets sent by the network
	public final synchronized void processPackets(final Packet[] responses) {
		// Every reply is read against the request run sent last. Handlers that finish that request
		// set responseReady and notify so run stops waiting. Most handlers act on the request only
		// when the reply's sequence equals the request's or is zero or below. Any other reply
		// either is ignored or updates state without ending the request.
		Packet request = currentPacket;

		// A pending logout request ends the application
		if (request != null
				&& request.getOpcode() == 300) {
			// A pending logout ends the application before any reply in the array is looked at.
			main.exit();
			return;
		}

		// Several replies can arrive together. They are handled in array order, all against the
		// same request.
		if (responses != null) {
			for (int z = 0; z < responses.length; z++) {
				Packet respondent;

				respondent = responses[z];
				switch (respondent.getOpcode()) {
				// A failure reply carries its message in field 2, and the handling depends on
				// which request failed. run also builds such a reply itself when connecting or
				// sending throws.
				case 0: // request failed
					if (request != null) {
						appState.progressDialog.stop();
						switch (request.getOpcode()) {
						// A failed sign-in stops keep-alives, drops the connection and restores
						// Main.state from setting 10, the state saved after a successful
						// connection test.
						case 200:
							keepAlive = false;
							if (connection != null) {
								connection.disconnect();
								connection = null;
								Main.state = ChatCanvas
										.readSetting(10);
							}
							appState.showDialog(respondent
									.getString((short) 2),
									ChatCanvas.returnAction,
									"Error",
									appState.progressDialog.getCode(),
									ChatCanvas.currentScreen,
									21);
							authenticated = false;
							break;
						case 206:
							appState.showDialog(respondent
									.getString((short) 2),
									ChatCanvas.returnAction,
									"Error",
									appState.progressDialog.getCode(),
									ChatCanvas.currentScreen,
									21);
							// While loginStage is 1, every 206 outcome, success or failure, marks
							// the network named by activeIm available, moves activeIm to the next
							// code and calls connectIm again. The codes step 85, 86, 87, 88 and
							// then 89, which no branch here handles.
							if (appState.loginStage == 1) {
								if (appState.activeIm == 85) { // MSN
									ChatCanvas.msnChatAvailable = true;
									appState.activeIm = 86;
									appState.connectIm();
								} else if (appState.activeIm == 86) { // Yahoo!
									ChatCanvas.yahooChatAvailable = true;
									appState.activeIm = 87;
									appState.connectIm();
								} else if (appState.activeIm == 87) { // Google Talk
									ChatCanvas.gtalkChatAvailable = true;
									appState.activeIm = 88;
									appState.connectIm();
								} else if (appState.activeIm == 88) { // AIM
									ChatCanvas.aimChatAvailable = true;
									appState.activeIm = 89;
									appState.connectIm();
								}
							}
							break;
						case 300:
							main.exit();
							break;
						case 500:
							// The failed request's subtype byte (field 1) chooses the report:
							// subtypes 1, 4, 5, 6 and 8 go to the message tabs, 2 and 9 get a
							// dialog, and any other subtype is ignored.
							switch ((short) request.getByte(
									(short) 1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 8:
								// With a transaction id (field 5), the error goes to the tabs
								// under that id. Without one, a field-3 byte above 1 passes field
								// 4 and that byte in separate slots; any other case passes field 4
								// as text with count 1.
								if (request.getInt((short) 5) != null)
									notifier.addMessage(
											2,
											request.getInt((short) 5)
													.intValue(), respondent
													.getString((short) 2),
											request.getByte(
													(short) 1)
													.byteValue(), request
													.getString((short) 4)
													.toString(), "Error", 1,
											null, null, (short) 1, -1, -1);
								else if (request
										.getByte((short) 3) != null
										&& request
												.getByte((short) 3)
												.byteValue() > 1)
									notifier.addMessage(
											2,
											-1, respondent
													.getString((short) 2),
											request.getByte(
													(short) 1)
													.byteValue(), null,
											"Error", request.getByte(
													(short) 3)
													.byteValue(),
											request
													.getString((short) 4),
											null, (short) 1, -1, -1);
								else
									notifier.addMessage(
											2,
											-1, respondent
													.getString((short) 2),
											request.getByte(
													(short) 1)
													.byteValue(), request
													.getString((short) 4)
													.toString(), "Error", 1,
											null, null, (short) 1, -1, -1);
								break;
							case 2:
							case 9:
								appState.showDialog(respondent
										.getString((short) 2),
										ChatCanvas.returnAction,
										"Error",
										appState.progressDialog.getCode(),
										ChatCanvas.currentScreen,
										21);
								break;
							default:
								break;
							}
							break;
						case 913:
							// Under the image cache lock, emoticon pixels 41 are cached with the
							// label not found under the requested key (field 1).
							synchronized (ImageCanvas.imageCache) {
								ImageCanvas.cacheBitmap(request
										.getString((short) 1), ChatCanvas
										.getEmoticonPixels(41), null,
										"not found");
								appState.clearChatInput();
							}
							break;

						// Standard Response
						default:
							appState.showDialog(respondent
									.getString((short) 2),
									ChatCanvas.returnAction,
									"Error",
									appState.progressDialog.getCode(),
									ChatCanvas.currentScreen,
									21);
							break;
						}

						// Any failure reply that arrives while a request is pending ends that
						// request, so run stops waiting.
						responseReady = true;
						notify();
					}
					break;

				case 1: // request succeeded
					// Successes for 998 and 999 are handled before the sequence check. They
					// continue to the next reply, skipping the shared notify at the end of this
					// case.
					if (request != null
							&& request.getOpcode() == 998) {
						ChatCanvas.imageLoadState = 1;
						responseReady = true;
						notify();
						continue;
					} else if (request != null
							&& request.getOpcode() == 999) {
						// With image bytes in field 2, the request's txn and the reply's field 1
						// are passed on; without bytes, null and -1 are passed.
						if (respondent.getBytes((short) 2) != null) {
							appState.feedImageData(respondent
									.getBytes((short) 2), request
									.getInt((short) 2).intValue(),
									respondent.getInt((short) 1)
											.intValue());
						} else {
							appState.feedImageData((byte[]) null, request
									.getInt((short) 2).intValue(), -1);
						}
						responseReady = true;
						notify();
						continue;
					}

					// The reply must echo the request's sequence or carry zero or below. A success
					// with any other sequence is dropped without notifying run.
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						appState.progressDialog.stop();
						switch (request.getOpcode()) {
						// Saves the registered handle and password (request fields 1 and 2), so
						// the next sign-in uses them.
						case 103: // registration
							saveSignIn(request
									.getString((short) 1),
									request.getString((short) 2));
							loadSignIn();
							appState.showDialog(respondent
									.getString((short) 1),
									12,
									"Success", 0,
									15,
									20);
							break;

						case 204:
							ChatCanvas.accountActivated = true;
							appState.showDialog(respondent
									.getString((short) 1),
									18,
									"Success", 0,
									10,
									20);
							break;

						case 205:
							appState.setSubState(0);
							ChatCanvas.currentScreen = 41;
							// The number from request field 1 is kept as the sender of type-2
							// instant messages.
							ChatCanvas.originNumber = request
									.getString((short) 1);
							break;

						case 206:
							if (appState.loginStage == 1) {
								if (appState.activeIm == 85) { // MSN
									ChatCanvas.msnChatAvailable = true;
									appState.activeIm = 86;
									appState.connectIm();
								} else if (appState.activeIm == 86) { // Yahoo!
									ChatCanvas.yahooChatAvailable = true;
									appState.activeIm = 87;
									appState.connectIm();
								} else if (appState.activeIm == 87) { // Google Talk
									ChatCanvas.gtalkChatAvailable = true;
									appState.activeIm = 88;
									appState.connectIm();
								} else if (appState.activeIm == 88) { // AIM
									ChatCanvas.aimChatAvailable = true;
									appState.activeIm = 89;
									appState.connectIm();
								}
								break;
							}
							// Outside stage 1, a 206 success returns to screen 10 and marks only
							// the network named by activeIm available.
							ChatCanvas.currentScreen = 10;
							appState.setSubState(0);

							if (appState.activeIm == 85)
								ChatCanvas.msnChatAvailable = true;
							else if (appState.activeIm == 86)
								ChatCanvas.yahooChatAvailable = true;
							else if (appState.activeIm == 87)
								ChatCanvas.gtalkChatAvailable = true;
							else if (appState.activeIm == 88)
								ChatCanvas.aimChatAvailable = true;
							break;

						case 302: // Display menu
							ChatCanvas.currentScreen = 10;
							appState.setSubState(24);
							appState.buildImAccountMenu();
							break;

						case 405:
							appState.setSubState(0);
							ChatCanvas.currentScreen = 10;
							break;

						// All five requests end on screen 10. 413 and 414 also remove the oldest
						// entry queued by a 412 notice.
						case 406:
						case 409:
						case 410:
						case 413:
						case 414:
							if (request.getOpcode() == 406)
								contacts.removeItem(appState.selectedContact);
							else if (request.getOpcode() == 409)
								contacts.removeItem(appState.selectedGroup);
							else if (request.getOpcode() == 410)
								contacts.updateEntry(request
										.getString((short) 2));
							else if (request.getOpcode() == 413
									|| request.getOpcode() == 414)
								synchronized (appState.pendingRequests) {
									appState.pendingRequests
											.removeElementAt(0);
								}
							ChatCanvas.currentScreen = 10;
							appState.setSubState(0);
							break;

						case 411:
							// The selected contact is removed and re-inserted with attribute 54
							// set to the request's field 2 as text, so 7 becomes "7". If the
							// contact was not in the roster, the selection moves to the entry
							// found by field 1 instead.
							activeMessage = appState.selectedContact;
							if (contacts.removeItem(appState.selectedContact)) {
								activeMessage.setAttribute(
										54, new StringBuffer()
												.append(
														request
																.getInt((short) 2)
																.intValue())
												.toString());
								contacts.insertItem(activeMessage, true, false);
							} else
								contacts
										.setSelected(contacts.findChatIndex(request
												.getInt((short) 1)
												.intValue()));
							appState.setSubState(0);
							break;

						case 417:
						case 703:
						case 705:
						case 706:
						case 709:
						case 710:
						case 752:
							appState.setSubState(0);
							// Only room searches (703 and 705) change the screen: to 10, unless it
							// is already 10 or 6. They also record field 1 as a recent search.
							if (request.getOpcode() == 703
									|| request.getOpcode() == 705) {
								if (ChatCanvas.currentScreen != 10
										&& ChatCanvas.currentScreen != 6)
									ChatCanvas.currentScreen = 10;
								ChatCanvas.addRecentSearch(request
										.getString((short) 1));
							}
							break;

						case 500:
							// Subtype 2 confirms an SMS, subtype 9 shows field 1 of the reply, and
							// photo messages (field 6 equal to 2 or 5) are reported in the tabs.
							// Any other 500 success notifies run and returns at once, so later
							// replies in the same array are not handled and the final repaint is
							// skipped.
							if ((short) request
									.getByte((short) 1)
									.byteValue() == 2)
								appState
										.showDialog(
												"Your SMS has been sent.",
												43,
												"Sending SMS...",
												0,
												ChatCanvas.currentScreen,
												20);
							else if ((short) request
									.getByte((short) 1)
									.byteValue() == 9)
								appState
										.showDialog(
												respondent
														.getString((short) 1),
												43,
												"Send Mail",
												0,
												ChatCanvas.currentScreen,
												20);
							else if (request.getShort((short) 6) != null
									&& (request.getShort((short) 6)
											.shortValue() == 2 || request
											.getShort((short) 6)
											.shortValue() == 5))
								notifier
										.addMessage(
												2,
												request
														.getInt((short) 5) != null ? request
														.getInt(
																(short) 5)
														.intValue()
														: -1,
												"Photo Sent!",
												request
														.getByte(
																(short) 1)
														.byteValue(),
												request
														.getString((short) 4) != null ? request
														.getString(
																(short) 4)
														.toString()
														: null,
												"Info",
												request
														.getByte(
																(short) 3)
														.byteValue(),
												request
														.getString((short) 4),
												null, (short) 1, -1, -1);
							else {
								responseReady = true;
								notify();
								return;
							}
							break;

						case 504:
							if (respondent.getString((short) 1) != null)
								appState.showPrompt(respondent
										.getString((short) 1), null, 48);
							else
								appState.showPrompt(ChatCanvas.scrapbookUrl,
										null, 48);
							break;

						// Restores the sub-state held in the progress dialog's code.
						case 600:
							ChatCanvas.currentScreen = 10;
							appState.setSubState(appState.progressDialog
									.getCode());
							break;

						case 704:
						case 753:
							appState.setSubState(0);
							notifier.removeSelected();
							break;

						case 800:
							if (request
									.getByte((short) 4)
									.byteValue() == 1) {
								ChatCanvas.smsText = request
										.getString((short) 1);
								ChatCanvas.callerLabel = request
										.getString((short) 2);
								ChatCanvas.returnAction = 29;
								appState.confirmDialog = new ScrollMenu(
										appState, 22, "Confirm", 0);
								appState.confirmDialog
										.wrapText(respondent
												.getString((short) 1));
								appState.setSubState(22);
							} else {
								appState.showDialog(respondent
										.getString((short) 1),
										16,
										"Success", 0,
										10,
										20);
							}
							break;

						case 805:
							appState.showDialog(respondent
									.getString((short) 1),
									43, "Info", 0,
									ChatCanvas.currentScreen, 20);
							break;

						case 900:
							appState.showDialog(respondent
									.getString((short) 1),
									16, "Success", 0,
									10, 20);
							break;

						case 904:
							appState.setSubState(0);
							ChatCanvas.currentScreen = 15;
							break;

						case 907:
							// In loginStage 3 the success marks the network named by activeIm
							// signed out and moves to stage 4. Otherwise each credential field
							// present in the sent profile (15, 18, 24, 21) marks its network
							// signed in.
							if (appState.loginStage == 3) {
								if (appState.activeIm == 85) // MSN
									ChatCanvas.msnSignedIn = false;
								if (appState.activeIm == 86) // Yahoo!
									ChatCanvas.yahooSignedIn = false;
								if (appState.activeIm == 87) // Google Talk
									ChatCanvas.gtalkSignedIn = false;
								if (appState.activeIm == 88) // AIM
									ChatCanvas.aimSignedIn = false;
								appState.loginStage = 4;
								appState.buildImAccountMenu();
								break;
							}

							if (request.getString((short) 15) != null)
								ChatCanvas.msnSignedIn = true;

							if (request.getString((short) 18) != null)
								ChatCanvas.yahooSignedIn = true;

							if (request.getString((short) 24) != null)
								ChatCanvas.gtalkSignedIn = true;

							if (request.getString((short) 21) != null)
								ChatCanvas.aimSignedIn = true;

							// At stage 0 the startup continues through startConnect(3); any later
							// stage goes to stage 4 and rebuilds the account menu.
							if (appState.loginStage == 0) {
								appState
										.startConnect(3);
							} else {
								appState.loginStage = 4;
								ChatCanvas.currentScreen = 10;
								appState.buildImAccountMenu();
							}
							break;

						case 910:
							// Reads field 1 from currentPacket, which here is the same object as
							// request.
							switch (this.currentPacket.getEntry(
									(short) 1).getByte().byteValue()) {
							case (byte) 1:
								ChatCanvas.scrapbookUrl = respondent
										.getString((short) 1);
								break;
							case (byte) 3:
								ChatCanvas.profileUrl = respondent
										.getString((short) 1);
								break;
							case (byte) 4:
								ChatCanvas.accountUrl = respondent
										.getString((short) 1);
								break;
							case (byte) 5:
								ChatCanvas.communityUrl = respondent
										.getString((short) 1);
								break;
							case (byte) 6:
								ChatCanvas.sendPhotoUrl = respondent
										.getString((short) 1);
								break;
							default:
								break;
							}

							// Type 2 opens the prompt in mode 44; every other type uses mode 48.
							appState.showPrompt(respondent
									.getString((short) 1),
									null,
									this.currentPacket.getEntry(
											(short) 1).getByte()
											.byteValue() == (byte) 2 ? 44
											: 48);
							break;

						default:
							break;
						}

						responseReady = true;
						notify();
					}
					break;

				// On screen 42 or 13, the reply saves Main.state and the working host and port,
				// then chooses the next screen from showSignIn. It then drops the connection, so
				// later requests reconnect through ensureConnected using the saved values.
				case 3: // connection established
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						if (ChatCanvas.currentScreen == 42
								|| ChatCanvas.currentScreen == 13) {
							appState.progressDialog.stop();
							appState.setSubState(0);
							ChatCanvas.saveSetting(10, Main.state);
							ChatCanvas.saveServerInfo(1,
									GatewayConnection.gatewayHost);
							ChatCanvas.saveServerInfo(2,
									GatewayConnection.protocolVersion);
							if (ChatCanvas.showSignIn)
								ChatCanvas.currentScreen = 15;
							else
								ChatCanvas.currentScreen = 43;
							connection.disconnect();
							connection = null;
						}
						responseReady = true;
						notify();
					}
					break;

				// Alert text and type are stored for the UI without ending the request.
				case 5:
					ChatCanvas.alertText = respondent.getString((short) 2);
					ChatCanvas.alertType = respondent.getByte((short) 3);
					break;

				case 6:
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						appState.progressDialog.stop();
						// The request's int field 1 chooses the form: 1 room search, 2 room
						// creation, 4 or 34 calls, 5 registration help. Any other value only
						// clears the sub-state.
						if (request.getInt((short) 1).intValue() == 1) {
							appState.alertForm = new FormPage(
									"Search Room",
									35,
									respondent
											.getString((short) 1));
							ChatCanvas.currentScreen = 35;
						} else if (request.getInt((short) 1)
								.intValue() == 2) {
							appState.alertForm = new FormPage(
									"Create Room",
									12,
									respondent
											.getString((short) 1));
							ChatCanvas.currentScreen = 12;
						} else if (request.getInt((short) 1)
								.intValue() == 4
								|| request.getInt((short) 1)
										.intValue() == 34) {
							appState.alertForm = new FormPage(
									"Make Call",
									18,
									respondent
											.getString((short) 1));
							ChatCanvas.currentScreen = 18;
						} else if (request.getInt((short) 1)
								.intValue() == 5) {
							appState.alertForm = new FormPage(
									"Registration Help?",
									36,
									respondent
											.getString((short) 1));
							ChatCanvas.currentScreen = 36;
						}

						appState.setSubState(0);
						responseReady = true;
						notify();
					}
					break;

				// Stores the whole reply as the field source for the registration form; the 104
				// handler later appends to this same packet.
				case 102: // registration form
					ChatCanvas.currentScreen = 30;
					FormPage.directories = respondent;
					appState.mainForm = new FormPage("Registration",
							30, null);
					appState.setSubState(0);
					responseReady = true;
					notify();
					break;

				// Expects FormPage.directories to hold the packet from 102. The server's fields 2
				// and 3 are appended to it and the form is rebuilt. Username, Password and Mobile
				// Number are refilled from fields 1 to 3 of the in-flight 103 request, or left
				// blank when currentPacket is null.
				case 104: // registration rejected
					appState.progressDialog.stop();
					FormPage.directories.addEntry(new PacketField(
							(short) 2, respondent
									.getString((short) 2)));
					FormPage.directories.addEntry(new PacketField(
							(short) 3, respondent
									.getBytes((short) 3)));
					appState.mainForm = new FormPage("Registration",
							30, null);
					appState.mainForm.setValueByLabel("Username",
							(this.currentPacket == null ? "" : this.currentPacket.getString((short) 1)));
					appState.mainForm.setValueByLabel("Password",
							(this.currentPacket == null ? "" : this.currentPacket.getString((short) 2)));
					appState
							.mainForm
							.setValueByLabel(
									"Mobile Number",
									(this.currentPacket == null ? ""
											: (this.currentPacket.getString((short) 3))));
					appState.showDialog(respondent
							.getString((short) 1),
							ChatCanvas.returnAction,
							"Error", 0,
							30,
							21);
					responseReady = true;
					notify();
					break;

				// Keeps field 2 as the session key and answers with field 1 as the cookie. The 202
				// request is queued behind anything already waiting.
				case 201: // login challenge
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						GatewayConnection.sessionKey = respondent
								.getString((short) 2);
						appState.progressDialog.setMessage("Logging in...");
						sendHashedLogin(loginCredentials[1], respondent
								.getString((short) 1));
						responseReady = true;
						notify();
					}
					break;

				case 203: // login accepted
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						authenticated = true;
						ChatCanvas.originNumber = respondent.getString((short) 1);
						ChatCanvas.accountActivated = respondent.getByte((short) 2).byteValue() != 0;
						// Network bytes 6, 17, 8 and 7 each encode two flags: non-zero means
						// signed in, and 2 means chat available. So 2 sets both, 1 sets only the
						// first, and 0 sets neither.
						ChatCanvas.msnSignedIn = respondent.getByte((short) 6).byteValue() != 0;
						ChatCanvas.msnChatAvailable = respondent.getByte((short) 6).byteValue() == 2;
						ChatCanvas.gtalkSignedIn = respondent.getByte((short) 17).byteValue() != 0;
						ChatCanvas.gtalkChatAvailable = respondent.getByte((short) 17).byteValue() == 2;
						ChatCanvas.yahooSignedIn = respondent.getByte((short) 8).byteValue() != 0;
						ChatCanvas.yahooChatAvailable = respondent.getByte((short) 8).byteValue() == 2;
						ChatCanvas.aimSignedIn = respondent.getByte((short) 7).byteValue() != 0;
						ChatCanvas.aimChatAvailable = respondent.getByte((short) 7).byteValue() == 2;
						ChatCanvas.currency = respondent.getString((short) 11);
						respondent.getString((short) 12);
						if ((ChatCanvas.noticeText = respondent.getString((short) 13)) != null) {
							ChatCanvas.noticeCount = respondent.getInt((short) 14);
						}
						if (respondent.getByte((short) 18) != null) {
							ChatCanvas.extendedMode = respondent.getByte((short) 18).byteValue() == 1;
						}
						// The roster and the room item lists are cleared here because the 401, 402
						// and 911 replies that follow login refill them.
						Roster.clearAll();
						ChatCanvas.roomAdminItems.removeAllElements();
						ChatCanvas.customRoomItems.removeAllElements();
						ChatCanvas.roomItemsType1.removeAllElements();
						ChatCanvas.roomItemsType4.removeAllElements();
						ChatCanvas.roomItemsType6.removeAllElements();
						ChatCanvas.roomItemsType5.removeAllElements();
						ChatCanvas.roomItemsType8.removeAllElements();
						ChatCanvas.extraRoomItems.removeAllElements();
						new StringBuffer("Amount (").append(ChatCanvas.currency).append(")").toString();
						// Field 3 is stored as a message when byte 4 is 1 and as a link otherwise.
						if (respondent.getString((short) 3) != null) {
							if ((ChatCanvas.loginMessageType = respondent.getByte((short) 4).byteValue()) == 1) {
								ChatCanvas.loginMessage = respondent.getString((short) 3);
							} else {
								ChatCanvas.loginLink = respondent.getString((short) 3);
							}
						}
						// A changed image version is saved as setting 12, and both image caches
						// are reset.
						if (respondent.getInt((short) 16) != null
								&& ChatCanvas.imageVersion != respondent.getInt((short) 16).intValue()) {
							ChatCanvas.imageVersion = respondent.getInt((short) 16);
							ChatCanvas.saveSetting(12, ChatCanvas.imageVersion);
							ImageCanvas.reset();
							ImageCanvas.cleanCache();
						}
						appState.progressDialog.setMessage("Visit www.fan-site.example");
						// Requests the contact list, which ends with a 403 reply. run waits up to
						// 90 seconds for a 400 request, instead of the usual 60.
						sendEmpty((short) 400);
						responseReady = true;
						notify();
					}
					break;

				case 207: // IM network status
					// Byte 2 equal to 1 reports a network as available, keyed by byte 1: codes 2,
					// 4, 6 and 3 map to the four availability flags.
					if (respondent.getByte((short) 2).byteValue() == 1) {
						if (respondent.getByte((short) 1).byteValue() == 2)
							ChatCanvas.msnChatAvailable = true;
						else if (respondent.getByte((short) 1).byteValue() == 4)
							ChatCanvas.yahooChatAvailable = true;
						else if (respondent.getByte((short) 1).byteValue() == 6)
							ChatCanvas.gtalkChatAvailable = true;
						else if (respondent.getByte((short) 1).byteValue() == 3)
							ChatCanvas.aimChatAvailable = true;
						break;
					}
					// Otherwise, the first available network that matches byte 1 gets a notice
					// menu, loses its roster entries and has its flag cleared. clearNetwork
					// receives 1, 2, 4 and 3 for those same networks.
					if (ChatCanvas.msnChatAvailable
							&& respondent.getByte((short) 1).byteValue() == 2) {
						appState.imNoticeMenu = new ScrollMenu(appState, 21, "MSN", 0);
						contacts.clearNetwork(1);
						ChatCanvas.msnChatAvailable = false;
					} else if (ChatCanvas.yahooChatAvailable
							&& respondent.getByte((short) 1).byteValue() == 4) {
						appState.imNoticeMenu = new ScrollMenu(appState, 21, "Yahoo!", 0);
						contacts.clearNetwork(2);
						ChatCanvas.yahooChatAvailable = false;
					} else if (ChatCanvas.gtalkChatAvailable
							&& respondent.getByte((short) 1).byteValue() == 6) {
						appState.imNoticeMenu = new ScrollMenu(appState, 21, "Google Talk", 0);
						contacts.clearNetwork(4);
						ChatCanvas.gtalkChatAvailable = false;
					} else if (ChatCanvas.aimChatAvailable
							&& respondent.getByte((short) 1).byteValue() == 3) {
						appState.imNoticeMenu = new ScrollMenu(appState, 21, "AIM", 0);
						contacts.clearNetwork(3);
						ChatCanvas.aimChatAvailable = false;
					}
					appState.imNoticeMenu.setMessage(respondent.getString((short) 3));
					appState.setSubState(21);
					break;

				// Only an authenticated session is torn down, but the request ends either way,
				// including for the synthetic 301 from run's timeout.
				case 301: // connection lost
					if (authenticated) {
						keepAlive = false;
						appState.progressDialog.stop();
						if (connection != null) {
							connection.disconnect();
							connection = null;
							Main.state = ChatCanvas.readSetting(10);
						}
						authenticated = false;
						appState.showDialog(respondent.getString((short) 1),
								ChatCanvas.returnAction, "Error", -1,
								ChatCanvas.currentScreen, 21);
						appState.display.setCurrent(appState);
						appState.buildMenus();
					}
					responseReady = true;
					notify();
					break;

				case 401: {
					// Builds a contact from name (field 2) and id (field 1). An unsolicited entry
					// is always inserted. One that answers the request is inserted only if the
					// name is new, except that a reply to 408 is always inserted, returns to the
					// list and ends the request.
					Buddy buddy = new Buddy(respondent.getString((short) 2),
							respondent.getInt((short) 1).intValue(), false, 0);
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						if (request != null && request.getOpcode() == 408) {
							ChatCanvas.currentScreen = 10;
							appState.setSubState(0);
							appState.progressDialog.stop();
							contacts.insertItem(buddy, true, false);
							responseReady = true;
							notify();
							break;
						}
						if (contacts.findIndex(buddy.name) == -1)
							contacts.insertItem(buddy, false, false);
						break;
					}
					contacts.insertItem(buddy, true, false);
					break;
				}

				case 402: { // contact details
					// statusSet makes attribute 69 take the display value of the first optional
					// field present, in the order 12, 14, 18, 22, 16. With only 14 and 22 present
					// it becomes displayGender. Missing visibility bytes are written as 99.
					int statusSet = 0;
					pendingChatMessage = new Buddy(null, 99, -1, 0);
					pendingChatMessage.setAttribute(53,
							new StringBuffer().append(respondent.getInt((short) 1)).toString());
					if (respondent.getInt((short) 2) != null) {
						pendingChatMessage.setAttribute(54,
								new StringBuffer().append(respondent.getInt((short) 2)).toString());
					}
					if (respondent.getString((short) 3) != null) {
						pendingChatMessage.setAttribute(4, respondent.getString((short) 3));
					}
					if (respondent.getString((short) 8) != null) {
						pendingChatMessage.setAttribute(1, respondent.getString((short) 8));
					}
					if (respondent.getString((short) 12) != null) {
						pendingChatMessage.setAttribute(57, respondent.getString((short) 12));
						pendingChatMessage.setAttribute(58,
								new StringBuffer().append(respondent.getByte((short) 13).byteValue()).toString());
						pendingChatMessage.setAttribute(69,
								new StringBuffer().append(pendingChatMessage.displayStatus).toString());
						statusSet = 1;
					}
					if (respondent.getString((short) 14) != null) {
						pendingChatMessage.setAttribute(59, respondent.getString((short) 14));
						pendingChatMessage.setAttribute(60,
								new StringBuffer()
										.append(respondent.getByte((short) 15) != null
												? (int) respondent.getByte((short) 15).byteValue()
												: 99).toString());
						if (statusSet == 0) {
							pendingChatMessage.setAttribute(69,
									new StringBuffer().append(pendingChatMessage.displayGender).toString());
							statusSet = 1;
						}
					}
					if (respondent.getString((short) 18) != null) {
						pendingChatMessage.setAttribute(75, respondent.getString((short) 18));
						pendingChatMessage.setAttribute(76,
								new StringBuffer()
										.append(respondent.getByte((short) 19) != null
												? (int) respondent.getByte((short) 19).byteValue()
												: 99).toString());
						if (statusSet == 0) {
							pendingChatMessage.setAttribute(69,
									new StringBuffer().append(pendingChatMessage.displayLocation).toString());
							statusSet = 1;
						}
					}
					if (respondent.getString((short) 22) != null) {
						pendingChatMessage.setAttribute(79, respondent.getString((short) 22));
						pendingChatMessage.setAttribute(80,
								new StringBuffer()
										.append(respondent.getByte((short) 23) != null
												? (int) respondent.getByte((short) 23).byteValue()
												: 99).toString());
						if (statusSet == 0) {
							pendingChatMessage.setAttribute(69,
									new StringBuffer().append(pendingChatMessage.displayStatusMessage).toString());
							statusSet = 1;
						}
					}
					if (respondent.getString((short) 16) != null) {
						pendingChatMessage.setAttribute(77, respondent.getString((short) 16));
						pendingChatMessage.setAttribute(78,
								new StringBuffer()
										.append(respondent.getByte((short) 17) != null
												? (int) respondent.getByte((short) 17).byteValue()
												: 99).toString());
						if (statusSet == 0) {
							pendingChatMessage.setAttribute(69,
									new StringBuffer().append(pendingChatMessage.displayDob).toString());
						}
					}
					// Only a matching reply to 405, 407 or 413 ends the request. It also refreshes
					// the open conversation when that tab's contact name equals the new entry's
					// userId. Any other 402 replaces the roster entry with the same id (field 1).
					if (request != null
							&& (respondent.getSequence() == request.getSequence() || respondent.getSequence() <= 0)
							&& (request.getOpcode() == 405 || request.getOpcode() == 407
									|| request.getOpcode() == 413)) {
						appState.progressDialog.stop();
						appState.setSubState(0);
						if (request.getOpcode() == 407) {
							contacts.removeItem(appState.selectedContact);
						}
						if (request.getOpcode() == 413) {
							synchronized (appState.pendingRequests) {
								appState.pendingRequests.removeElementAt(0);
							}
						}
						contacts.insertItem(pendingChatMessage, true, false);
						if (notifier.getActiveIndex() == -1) {
							ChatCanvas.currentScreen = 10;
						} else {
							ChatCanvas.currentScreen = 6;
							// Refresh the open conversation with this contact
							if (notifier.getTab(notifier.getActiveIndex()).getContactName() != null
									&& notifier.getTab(notifier.getActiveIndex()).getContactName()
											.equals(pendingChatMessage.userId)) {
								notifier.getTab(notifier.getActiveIndex()).updateContact(pendingChatMessage);
							}
						}
						// Clearing the local request keeps later replies in the same array from
						// being matched to it.
						request = null;
						responseReady = true;
						notify();
						break;
					}
					int index;
					if ((index = contacts.findChatIndex(respondent.getInt((short) 1).intValue())) != -1) {
						contacts.removeItem(Roster.getItem(index));
					}
					contacts.insertItem(pendingChatMessage, false, false);
					break;
				}

				// Final step of login: the roster selection and tabs are reset and startConnect(0)
				// runs. Main.state is saved as setting 10 if none was stored, and keep-alives
				// start.
				case 403: // contact list complete
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						appState.progressDialog.stop();
						appState.setSubState(0);
						contacts.setSelected(0);
						notifier.setActive(-1);
						appState.startConnect(0);
						if (ChatCanvas.readSetting(10) == -1) {
							ChatCanvas.saveSetting(10, Main.state);
						}
						keepAlive = true;
						responseReady = true;
						notify();
					}
					break;

				// Missing status bytes are passed as -1. The arguments follow fields 2, 3, 5, 4
				// and 7, in that order.
				case 404:
					contacts.updateStatus(respondent.getInt((short) 1).intValue(),
							respondent.getByte((short) 2) != null ? (int) respondent.getByte((short) 2).byteValue() : -1,
							respondent.getByte((short) 3) != null ? (int) respondent.getByte((short) 3).byteValue() : -1,
							respondent.getByte((short) 5) != null ? (int) respondent.getByte((short) 5).byteValue() : -1,
							respondent.getByte((short) 4) != null ? (int) respondent.getByte((short) 4).byteValue() : -1,
							respondent.getByte((short) 7) != null ? (int) respondent.getByte((short) 7).byteValue() : -1);
					break;

				// Each notice appends a pair of field 1 and field 2; the 402, 413 and 414 handlers
				// remove pairs from the front.
				case 412:
					synchronized (appState.pendingRequests) {
						String[] pendingRequest = { respondent.getString((short) 1),
								respondent.getString((short) 2) };
						appState.pendingRequests.addElement(pendingRequest);
					}
					break;

				case 416: { // block list
					appState.progressDialog.stop();
					appState.currentMenu = new ScrollMenu(appState,
							34, "Blocked Users",
							29);
					// The list is semicolon-terminated, so a;b; yields the items a and b.
					String blockedList = respondent
							.getString((short) 2);
					int blockStart = 0;

					while (blockedList != null
							&& blockStart < blockedList.length()) {
						int blockEnd = blockedList.indexOf(";",
								blockStart);
						appState.currentMenu.addItem(-1, blockedList
								.substring(blockStart, blockEnd),
								(byte) 1, null, -1);
						blockStart = blockEnd + 1;
					}

					// An empty list shows a dialog instead of the menu, and the request ends
					// either way.
					if (appState.currentMenu.getCount() == 0)
						appState
								.showDialog(
										"Your block list is empty.",
										ChatCanvas.returnAction,
										"Error",
										3,
										ChatCanvas.currentScreen,
										21);
					else
						appState.setSubState(34);
					responseReady = true;
					notify();
					break;
				}

				case 500: // incoming message
					// Byte 3 values other than 2 or 3 pass the transaction id and put field 2 in
					// two text slots. Bytes 2 and 3 pass id -1, null in the first slot and field 4
					// later, and use kind 4 instead of 1 when field 9 is present.
					if (respondent.getByte((short) 3).byteValue() != 3
							&& respondent.getByte((short) 3).byteValue() != 2) {
						notifier.addMessage(1,
								respondent.getInt((short) 5) != null ? respondent.getInt((short) 5).intValue() : -1,
								respondent.getString((short) 8), respondent.getByte((short) 1).byteValue(),
								respondent.getString((short) 2), respondent.getString((short) 2),
								respondent.getByte((short) 3).byteValue(), null, respondent.getString((short) 11),
								respondent.getShort((short) 6).shortValue(),
								respondent.getInt((short) 12) != null ? respondent.getInt((short) 12).intValue() : -1,
								respondent.getInt((short) 13) != null ? respondent.getInt((short) 13).intValue() : -1);
						break;
					}
					notifier.addMessage(respondent.getByte((short) 9) != null ? 4 : 1, -1,
							respondent.getString((short) 8), respondent.getByte((short) 1).byteValue(), null,
							respondent.getString((short) 2), respondent.getByte((short) 3).byteValue(),
							respondent.getString((short) 4), respondent.getString((short) 11),
							respondent.getShort((short) 6).shortValue(),
							respondent.getInt((short) 12) != null ? respondent.getInt((short) 12).intValue() : -1,
							respondent.getInt((short) 13) != null ? respondent.getInt((short) 13).intValue() : -1);
					break;

				case 502:
					synchronized (appState.contactListView) {
						appState.processChatPacket(respondent);
					}
					break;

				case 503:
					ChatCanvas.noticeCount = respondent.getInt((short) 1);
					break;

				case 701: // chat room entry
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						// A keyword search collects whole reply packets in chatRooms, and
						// buildChatRoomsMenu builds them into a menu at 702.
						if (request.getOpcode() == 700
								&& request.getString((short) 3) != null) {
							appState.chatRooms
									.addElement(respondent);
							break;
						}

						// Otherwise each room joins the mode-7 menu, which is kept across replies.
						// Its subtext is field 4 over field 3, for example (12/50).
						if (appState.currentMenu == null
								|| appState.currentMenu.mode != 7)
							appState.currentMenu = new ScrollMenu(appState,
									7, "Chat Rooms", 0);
						appState.currentMenu
								.addItem(
										40,
										respondent
												.getString((short) 1),
										(byte) 1,
										new StringBuffer("(").append(
												respondent
														.getInt((short) 4))
												.append("/")
												.append(
														respondent
																.getInt((short) 3))
												.append(")")
												.toString(), -1);
					}
					break;

				case 702: // end of chat room list
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						// Here a menu left empty by 701 replies ends the request with a dialog and
						// returns, skipping the remaining replies.
						appState.progressDialog.stop();
						if (request.getOpcode() == 700
								&& request
										.getString((short) 3) != null) {
							appState.buildChatRoomsMenu();
						} else {
							if (appState.currentMenu == null
									|| appState.currentMenu.getCount() == 0) {
								appState
										.showDialog(
												"No chat rooms found.",
												ChatCanvas.returnAction,
												"Error",
												7,
												ChatCanvas.currentScreen,
												21);
								((Canvas) appState).repaint();
								responseReady = true;
								notify();
								return;
							}

							// Byte 1 is the page count; on page 2 of 5 the title is Chat Rooms
							// (2/5). A separator is added whenever a Next or Previous item
							// follows, so page 1 of 3 gets the separator and Next only.
							appState.currentMenu.title = new StringBuffer(
									"Chat Rooms (").append(
									ChatCanvas.roomPage).append("/")
									.append(
											respondent
													.getByte((short) 1)
													.byteValue()).append(
											")").toString();
							if (ChatCanvas.roomPage < respondent.getByte(
									(short) 1).byteValue()
									|| ChatCanvas.roomPage > 1)
								appState.currentMenu.addItem(
										-1,
										null,
										(byte) 1,
										null,
										-1);
							if (ChatCanvas.roomPage < respondent.getByte(
									(short) 1).byteValue())
								appState.currentMenu
										.addItem(
												-1,
												"Next",
												(byte) 1,
												null,
												4);
							if (ChatCanvas.roomPage > 1)
								appState.currentMenu
										.addItem(
												-1,
												"Previous",
												ChatCanvas.roomPage == 1 ? (byte) 2
														: (byte) 1,
												null,
												5);
						}
						ChatCanvas.currentScreen = 10;
						appState
								.setSubState(7);

						// Field 2, when present, is shown as an information dialog over the room
						// list.
						if (respondent
								.getString((short) 2) != null)
							appState
									.showDialog(
											respondent
													.getString((short) 2),
											43,
											"Info",
											appState.getSubState(),
											ChatCanvas.currentScreen,
											20);
						responseReady = true;
						notify();
					}
					break;

				case 708:
				case 755: { // chat room participants
					appState.progressDialog.stop();
					// returnAction chooses the menu: 39 kick, 105 mute, 40 profile, 44 emote, 41
					// private chat, 42 add contact. For any other value the previous currentMenu
					// is reused.
					if (ChatCanvas.returnAction == 39) {
						appState.currentMenu = new ScrollMenu(
								appState,
								30, "Kick User",
								0);
						appState
								.setSubState(30);
					} else if (ChatCanvas.returnAction == 105) {
						appState.currentMenu = new ScrollMenu(
								appState,
								42,
								"Mute User", 0);
						appState
								.setSubState(42);
					} else if (ChatCanvas.returnAction == 40
							|| ChatCanvas.returnAction == 44) {
						if (ChatCanvas.returnAction == 44)
							appState.currentMenu = new ScrollMenu(
									appState,
									33,
									"Emote Target", 0);
						else
							appState.currentMenu = new ScrollMenu(
									appState,
									33,
									"View User's Profile", 0);
						appState
								.setSubState(33);
					} else if (ChatCanvas.returnAction == 41) {
						appState.currentMenu = new ScrollMenu(
								appState, 31,
								"Private Chat", 0);
						appState
								.setSubState(31);
					} else if (ChatCanvas.returnAction == 42) {
						appState.currentMenu = new ScrollMenu(
								appState,
								35,
								"Add to Contact List", 0);
						appState
								.setSubState(35);
					}

					// Fields 3 (admins), 4 (muted) and 2 (people in the room) are
					// semicolon-terminated lists. Each person becomes an item; muted people are
					// rewritten with the text (Un-mute) only in mute mode, and admins get (Admin)
					// as subtext.
					Vector moderators = new Vector();
					Vector mutedList = new Vector();

					int moderatorStart = 0;
					while (respondent.getString((short) 3) != null
							&& moderatorStart < respondent.getString(
									(short) 3).length()) {
						int moderatorEnd = respondent.getString(
								(short) 3).indexOf(";",
								moderatorStart);
						moderators
								.addElement(respondent
										.getString((short) 3)
										.substring(moderatorStart,
												moderatorEnd));
						moderatorStart = moderatorEnd + 1;
					}
					moderatorStart = 0;

					if (respondent.getString((short) 4) != null) {
						while (moderatorStart < respondent.getString(
								(short) 4).length()) {
							int moderatorEnd = respondent.getString(
									(short) 4).indexOf(";",
									moderatorStart);
							mutedList
									.addElement(respondent
											.getString(
													(short) 4)
											.substring(moderatorStart,
													moderatorEnd));
							moderatorStart = moderatorEnd + 1;
						}
					}

					moderatorStart = 0;
					if (respondent.getString((short) 2) != null)
						while (moderatorStart < respondent.getString(
								(short) 2).length()) {
							int moderatorEnd = respondent.getString(
									(short) 2).indexOf(";",
									moderatorStart);

							String peopleInRoom = respondent
									.getString((short) 2)
									.substring(moderatorStart,
											moderatorEnd);
							appState.currentMenu.addItem(
									73,
									peopleInRoom, (byte) 1,
									null, 3);
							for (int i = 0; i < mutedList.size(); i++) {
								if (peopleInRoom.equals(mutedList
										.elementAt(i).toString())) {
									appState.currentMenu
											.setItem(
													appState.currentMenu
															.getCount() - 1,
													73,
													peopleInRoom,
													(byte) 1,
													ChatCanvas.returnAction == 105 ? "(Un-mute)"
															: null,
													2,
													null);
									break;
								}
							}

							for (int i = 0; i < moderators.size(); i++) {
								if (peopleInRoom.equals(moderators
										.elementAt(i).toString())) {
									appState.currentMenu.setSubText(
											appState.currentMenu
													.getCount() - 1,
											"(Admin)");
									break;
								}
							}
							moderatorStart = moderatorEnd + 1;
						}

					// In add-to-contacts mode, a menu with at most one item shows an empty-room
					// dialog. In private chat mode, an Enter Username entry and a blank item are
					// inserted at the top.
					if (appState.getSubState() == 35
							&& appState.currentMenu.getCount() <= 1)
						appState.showDialog(
								"The chat room is empty.",
								ChatCanvas.returnAction,
								"Error",
								0,
								ChatCanvas.currentScreen,
								21);
					else if (appState.getSubState() == 31) {
						appState.currentMenu.insertItem(-1, 0,
								"Enter Username", (byte) 1,
								null);
						appState.currentMenu.insertItem(-1, 1, null,
								(byte) 1, null);
					}
					responseReady = true;
					notify();
					break;
				}

				case 750:
					// Only the reply to a 751 request ends it, setting the item's second text to
					// null. Any other 750 reply sets both texts from fields 1 and 2.
					if (request != null && request.getOpcode() == 751
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						appState.progressDialog.stop();
						notifier.setItemText(respondent
								.getString((short) 1), null);
						responseReady = true;
						notify();
					} else {
						notifier
								.setItemText(respondent
										.getString((short) 1),
										respondent
												.getString((short) 2));
					}
					appState.setSubState(0);
					break;

				case 804:
					// Field 1 is the SMS text. With a prompt in field 2, a confirm dialog opens
					// with returnAction 28; otherwise the call-through starts at once. The request
					// ends only when the sequence matches.
					ChatCanvas.smsText = respondent
							.getString((short) 1);
					if (respondent
							.getString((short) 2) != null) {
						ChatCanvas.returnAction = 28;
						appState.confirmDialog = new ScrollMenu(
								appState, 22,
								"Confirm", 0);
						appState.confirmDialog
								.wrapText(respondent
										.getString((short) 2));
						appState
								.setSubState(22);
					} else {
						appState.callThrough(ChatCanvas.smsText);
					}

					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						ChatCanvas.currentScreen = 10;
						appState.progressDialog.stop();
						responseReady = true;
						notify();
					}
					break;

				case 906: // IM account setup
					if (request != null
							&& (respondent.getSequence() == request
									.getSequence() || respondent.getSequence() <= 0)) {
						// The reply is kept as profileRecord so sendProfileQuery can send it back
						// as 907. The network named by activeIm chooses the form, and its account
						// is prefilled from field 15, 18, 21 or 24.
						appState.profileRecord = respondent;
						if (appState.activeIm == 85) { // MSN
							appState.mainForm = new FormPage(
									"MSN Setup",
									22,
									"MSN");
							if (respondent
									.getString((short) 15) != null)
								appState.mainForm
										.setCredentials(
												respondent
														.getString((short) 15),
												null);
						} else if (appState.activeIm == 86) { // Yahoo!
							appState.mainForm = new FormPage(
									"Yahoo! Setup",
									22,
									"Yahoo!");
							if (respondent
									.getString((short) 18) != null)
								appState.mainForm
										.setCredentials(
												respondent
														.getString((short) 18),
												null);
						} else if (appState.activeIm == 88) { // AIM
							appState.mainForm = new FormPage(
									"AIM Setup",
									22,
									"AIM");
							if (respondent
									.getString((short) 21) != null)
								appState.mainForm
										.setCredentials(
												respondent
														.getString((short) 21),
												null);
						} else if (appState.activeIm == 87) { // Google Talk
							appState.mainForm = new FormPage(
									"Gtalk Setup",
									22,
									"Google Talk");
							if (respondent
									.getString((short) 24) != null)
								appState.mainForm
										.setCredentials(
												respondent
														.getString((short) 24),
												null);
						}
						ChatCanvas.currentScreen = 22;
						appState
								.setSubState(0);
						responseReady = true;
						notify();
					}
					break;

				case 911: { // menu item
					int itemIndex;

					// Field 1 chooses the destination: 1 to 5 are menus, while 9, 6, 10 to 14 and
					// 8 are lists cleared at each login. Each item uses field 2 as its index and
					// fields 3 and 4 as texts. Any other value builds a Notice that is dropped.
					switch (itemIndex = respondent.getInt((short) 1).intValue()) {
					case 1:
						synchronized (appState.contactMenu) {
							appState.contactMenu.insertItem(-1,
									respondent.getInt((short) 2).intValue(),
									respondent.getString((short) 3).toString(), (byte) 1,
									respondent.getString((short) 4).toString());
						}
						break;
					case 2:
						synchronized (appState.groupMenu) {
							appState.groupMenu.insertItem(-1,
									respondent.getInt((short) 2).intValue(),
									respondent.getString((short) 3).toString(), (byte) 1,
									respondent.getString((short) 4).toString());
						}
						break;
					case 3:
						synchronized (appState.settingsMenu) {
							appState.settingsMenu.insertItem(-1,
									respondent.getInt((short) 2).intValue(),
									respondent.getString((short) 3).toString(), (byte) 1,
									respondent.getString((short) 4).toString());
						}
						break;
					case 4:
						synchronized (appState.chatRoomsMenu) {
							appState.chatRoomsMenu.insertItem(-1,
									respondent.getInt((short) 2).intValue(),
									respondent.getString((short) 3).toString(), (byte) 1,
									respondent.getString((short) 4).toString());
						}
						break;
					case 5:
						synchronized (appState.mailMenu) {
							appState.mailMenu.insertItem(-1,
									respondent.getInt((short) 2).intValue(),
									respondent.getString((short) 3).toString(), (byte) 1,
									respondent.getString((short) 4).toString());
						}
						break;
					default:
						Notice note;

						note = new Notice(-1,
								respondent.getString((short) 3).toString(),
								(byte) 1, null,
								respondent.getInt((short) 2),
								respondent.getString((short) 4).toString());

						if (itemIndex == 9)
							synchronized (ChatCanvas.roomAdminItems) {
								ChatCanvas.roomAdminItems.addElement(note);
							}
						else if (itemIndex == 6)
							synchronized (ChatCanvas.customRoomItems) {
								ChatCanvas.customRoomItems.addElement(note);
							}
						else if (itemIndex == 10)
							synchronized (ChatCanvas.roomItemsType1) {
								ChatCanvas.roomItemsType1.addElement(note);
							}
						else if (itemIndex == 11)
							synchronized (ChatCanvas.roomItemsType4) {
								ChatCanvas.roomItemsType4.addElement(note);
							}
						else if (itemIndex == 12)
							synchronized (ChatCanvas.roomItemsType6) {
								ChatCanvas.roomItemsType6.addElement(note);
							}
						else if (itemIndex == 13)
							synchronized (ChatCanvas.roomItemsType5) {
								ChatCanvas.roomItemsType5.addElement(note);
							}
						else if (itemIndex == 14)
							synchronized (ChatCanvas.roomItemsType8) {
								ChatCanvas.roomItemsType8.addElement(note);
							}
						else if (itemIndex == 8)
							synchronized (ChatCanvas.extraRoomItems) {
								ChatCanvas.extraRoomItems.addElement(note);
							}
						break;
					}
					break;
				}

				case 912: // background update
					// The folder is stored as setting 14, which the next sign-in sends as field
					// 14.
					int folder = respondent.getInt((short) 1).intValue();
					ChatCanvas.saveSetting(14, folder);
					ChatCanvas.saveBackground(
							respondent.getBytes((short) 2));
					ChatCanvas.loadBackground();
					break;

				case 914: // image received
					// Under the image cache lock, fields 1 to 3 and the bytes of field 4 are
					// cached, and then the request ends.
					synchronized (ImageCanvas.imageCache) {
						ImageCanvas.cacheImage(respondent
								.getString((short) 1),
								respondent
										.getString((short) 2),
								respondent
										.getString((short) 3),
								respondent
										.getBytes((short) 4));
						appState.clearChatInput();
					}
					responseReady = true;
					notify();
					break;

				case 915:
					ImageCanvas.cleanCache();
					break;

				case 916:
					ChatCanvas.fillChatWords(
							respondent.getString((short) 1),
							respondent.getString((short) 2));
					break;

				case 920: // reset selection or cache
					// Value 1 clears the contact list selection and value 3 empties the image
					// cache; any other value only repaints.
					switch (respondent
							.getInt((short) 1).intValue()) {
					case 1:
						appState.contactListView
								.setSelected(-1);
						break;
					case 3:
						ImageCanvas.cleanCache();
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
		} else if (request != null) {
			// A null reply array while a request is pending is reported as a connection error.
			appState.progressDialog.stop();
			appState.showDialog(
					"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."
							+ " Unexpected response.",
					ChatCanvas.returnAction, "Error",
					appState.progressDialog.getCode(),
					ChatCanvas.currentScreen, 21);
		}
		((Canvas) appState).repaint();
	}

	/**
	 * Called when a handler throws. It shows the error appended to the disconnect text and, if
	 * signed in, drops the connection and restores Main.state from setting 10. It then cancels
	 * tasks and rebuilds the menus.
	 */
	public final void handleDisconnect(final String error) {
		appState.progressDialog.stop();
		appState.showDialog(new StringBuffer(
				"Unexpected disconnection. Please reconnect.").append(error)
				.toString(), ChatCanvas.returnAction,
				"Error", -1, ChatCanvas.currentScreen,
				21);
		if (authenticated) {
			if (connection != null) {
				connection.disconnect();
				connection = null;
				Main.state = ChatCanvas
						.readSetting(10);
			}
			authenticated = false;
		}
		appState.cancelTasks();
		appState.buildMenus();
		((Canvas) appState).repaint();
	}

	/**
	 * Endless loop that handles one request per pass: dequeue a packet or build a keep-alive,
	 * connect, send, then handle the replies or wait for them. packetSequence counts completed
	 * passes and gives each packet the sequence (n % 32767) + 1, so pass 0 sends 1 and pass 32767
	 * goes back to 1.
	 */
	public final void run() {
		long lastWaitTic = 0;
		short packetSequence = 0;

		while (true) {

			// Fetch the packet from the outgoing queue, or send a keep-alive when idle
			synchronized (pendingPackets) {
				if (pendingPackets.isEmpty()) {
					// Keep-alives start only after login completes. The idle state sends with no
					// packet after 5 seconds without traffic; the online state sends opcode 2
					// after 60 seconds.
					if (keepAlive
							&& (System.currentTimeMillis() - lastWaitTic) > (Main.state == Main.STATE_IDLE ? 5000
									: (60 * 1000))) {
						if (Main.state == Main.STATE_IDLE)
							currentPacket = null;
						else if (Main.state == Main.STATE_ONLINE) {
							currentPacket = new Packet((short) 2);
							currentPacket
									.setSequence((short) ((packetSequence % Short.MAX_VALUE) + 1));
						}
					} else {

						// Otherwise wait for something to be enqueued
						try {
							// The timed wait makes the keep-alive check run again within a second
							// even when nothing is queued.
							pendingPackets.wait(1000); // wake up every second
						} catch (Exception e) {
						}

						continue;
					}
				} else {
					// The sequence is stamped when the packet leaves the queue, and processPackets
					// matches replies against it.
					currentPacket = (Packet) pendingPackets.firstElement();
					currentPacket
							.setSequence((short) ((packetSequence % Short.MAX_VALUE) + 1));
					pendingPackets.removeElementAt(0);
				}
			}

			// Cleared before sending so that only a handler for this request can set it.
			responseReady = false;
			Packet[] responses = null;

			try {

				// Fail the request if no connection could be made
				if (!ensureConnected()) {
					// The exception message reaches the user through the synthetic opcode 0 reply
					// built in the catch below.
					throw new Exception(
							"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone.");
				}

				// Holding this monitor keeps processPackets from running during the send, except
				// while wait has released it.
				synchronized (this) {

					// Image acknowledgements are fetched separately
					if (currentPacket != null
							&& (currentPacket.getOpcode() == 999)) {
						// Image acknowledgements (999) go through fetchImage; everything else,
						// including a null keep-alive, goes through sendRequest.
						responses = connection.fetchImage(currentPacket);
					} else {
						responses = connection.sendRequest(currentPacket);
					}

					// Image traffic (998 and 999) does not reset the keep-alive timer; every other
					// send does.
					if (currentPacket == null
							|| (currentPacket.getOpcode() != 999 && currentPacket
									.getOpcode() != 998))
						lastWaitTic = System.currentTimeMillis();

					// A null result while online means the replies come later. wait releases the
					// monitor so processPackets or wake can run and set responseReady. It waits 90
					// seconds for a 400 request and 60 seconds for others.
					if (Main.state == Main.STATE_ONLINE && responses == null) {
						try {
							wait(currentPacket.getOpcode() == 400 ? 30000 * 3
									: 60 * 1000);
						} catch (Exception e) {
						}

						// A timeout with no answer is handled as connection lost, with the opcode
						// appended to the message, for example ending in reconnect.400.
						if (!responseReady) {
							Packet disconnect;

							disconnect = new Packet((short) 301);
							disconnect
									.addEntry(new PacketField(
											(short) 1,
											new StringBuffer(
													"Connection to server is lost. Please reconnect.")
													.append(
															currentPacket
																	.getOpcode())
													.toString()));
							try {
								processPackets(new Packet[] { disconnect });
							} catch (Exception ex) {
								handleDisconnect(ex.getMessage());
							}
						}
					} else {
						try {
							processPackets(responses);
						} catch (Exception ex) {
							handleDisconnect(ex.getMessage());
						}
					}
				}
			} catch (Exception e) {
				// Any exception from connecting or sending becomes a failure reply (opcode 0,
				// message in field 2), so the user sees it against the current request.
				Packet reply;
				reply = new Packet((short) 0);
				reply.addEntry(new PacketField((short) 2, e
						.getMessage()));
				try {
					processPackets(new Packet[] { reply });
				} catch (Exception ex) {
					handleDisconnect(e.getMessage());
				}
			}

			packetSequence++;
		}
	}
}
