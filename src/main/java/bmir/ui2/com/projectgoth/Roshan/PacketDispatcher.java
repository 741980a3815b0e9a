/*
 * Runs a background thread that sends client requests to the gateway one at a time and routes each
 * reply into the UI and the contact store. Each public send method builds a Packet of numbered
 * Attribute records and appends it to pendingPackets. run takes the oldest packet, stamps it with
 * a sequence number, opens the connection if needed and hands it to GatewayClient. Replies reach
 * handlePackets, which switches on the reply's room id and often on the room id of currentRequest,
 * then sets responseReceived and notifies so run can go on to the next request. Sign-in
 * credentials live in a record store and are mirrored in the static loginInfo array.
 */
package bmir.ui2.com.projectgoth.Roshan;

import bmir.ui2.Attribute;
import bmir.ui2.ContactListPanel;
import bmir.ui2.ContactStore;
import bmir.ui2.EmoticonPicker;
import bmir.ui2.FormField;
import bmir.ui2.FormView;
import bmir.ui2.Header;
import bmir.ui2.Packet;
import bmir.ui2.ScrollMenu;
import storage.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Thread whose run loop must be started once. Callers on other threads only enqueue packets.
 * handlePackets and signalResponse synchronize on this object, the same monitor run waits on while
 * a reply is outstanding.
 */
public final class PacketDispatcher extends Thread
{
	/**
	 * Holds the username at index 0 and the second stored string at index 1, as read back by
	 * loadCredentials. Each load replaces the array, and an entry stays null when it could not be
	 * read.
	 */
	public static String[] loginInfo = new String[2];
	/**
	 * First-in, first-out queue of packets waiting to be sent. It is also the lock and the
	 * wait/notify object shared by enqueue and the idle wait in run.
	 */
	private Vector pendingPackets = new Vector();
	/**
	 * Created lazily by connect. It is set to null after every disconnect, so the next connect
	 * builds a new client.
	 */
	private GatewayClient connection;
	private MainCanvas canvas;
	private ContactListPanel chatManager;
	private Main midlet;
	private ContactStore rosterStore;
	/**
	 * The request run is working on. handlePackets matches reply sequence numbers against it and
	 * reads its records to interpret replies. It is null during an offline idle tick.
	 */
	private Packet currentRequest = null;
	/**
	 * Cleared by run before each send and set by handlePackets or signalResponse. run checks it
	 * after a timed wait to decide whether the reply was lost.
	 */
	private boolean responseReceived = false;
	/**
	 * Set true by the 403 reply and false by a login error or by a 301 during sign-in. run sends
	 * idle keep-alive packets only while it is true.
	 */
	private boolean loggedIn = false;
	/**
	 * Set by the 203 login reply. While true, a 301 reply or handleDisconnect drops the connection
	 * and restores Main.state from setting 10.
	 */
	private boolean signingIn = false;
	/**
	 * Record store handles and streams shared by loadCredentials and saveCredentials. Each call
	 * resets the ones it uses before working.
	 */
	private static RecordStore signInStore = null;
	private static RecordStore signInStoreWrite = null;
	/**
	 * Result of the most recent loadCredentials call.
	 */
	private static boolean credentialsValid = true;
	private static DataInputStream signInReader = null;
	private static ByteArrayOutputStream signInBuffer = null;
	private static DataOutputStream signInWriter = null;
	/**
	 * Group entry built from the latest 402 reply and then stored into the roster.
	 */
	private static FormField incomingMessage = null;
	/**
	 * Contact that the 411 success handler re-stores with a new property 54.
	 */
	private static FormField currentItem = null;

	/**
	 * Stores the collaborators only. No connection is opened until run first calls connect.
	 */
	public PacketDispatcher(MainCanvas canvas, Main midlet, ContactStore rosterStore, ContactListPanel chatManager)
	{
		this.canvas = canvas;
		this.midlet = midlet;
		this.chatManager = chatManager;
		this.rosterStore = rosterStore;
	}

	/**
	 * Does nothing beyond creating the client when Main.state is not online or the client already
	 * reports it is connected. Returns false only when an explicit host fails. The default-host
	 * path returns true even when both of its ports fail, and it leaves Main.state offline in that
	 * case.
	 */
	private boolean connect()
	{
		if (connection == null)
			connection = new GatewayClient(this);

		// Connection attempts happen only in the online state and only when not yet connected, so
		// run can call this before every request.
		if (Main.state == Main.STATE_ONLINE && !connection.isConnected())
		{
			// Screen 13 connects to the host and port held in GatewayClient's statics, with
			// clientVersion serving as the port.
			if (MainCanvas.screenId == 13)
			{
				try
				{
					connection.connect(new StringBuffer().append("socket://").append(GatewayClient.host).append(":").append(GatewayClient.clientVersion).toString());
				} catch (Exception e)
				{
					// A failed client is discarded so the next call starts from a new
					// GatewayClient.
					connection.disconnect();
					connection = null;
					return false;
				}
			} else
			{
				// With no saved host in setting 1, the default host is tried on port 25 first. On
				// success the host and port go into GatewayClient's statics, which the reply-3
				// handler later saves into settings 1 and 2.
				if (MainCanvas.getSetting(1) == null)
				{
					try
					{
						connection.connect("socket://gateway.service.example:25");
						GatewayClient.host = "gateway.service.example";
						GatewayClient.clientVersion = "25";
					} catch (Exception e)
					{
						connection.disconnect();
						connection = null;
						connection = new GatewayClient(this);
						// Fall back to the alternate port
						try
						{
							connection.connect("socket://gateway.service.example:9119");
							GatewayClient.host = "gateway.service.example";
							GatewayClient.clientVersion = "9119";
						} catch (Exception ee)
						{
							// Both default ports failed: the state becomes offline and a new
							// client is kept, but the method still returns true.
							connection.disconnect();
							Main.state = Main.STATE_OFFLINE;
							connection = new GatewayClient(this);
						}
					}
				} else
				{
					try
					{
						// The saved host and port come from settings 1 and 2.
						connection.connect(new StringBuffer().append("socket://").append(MainCanvas.getSetting(1)).append(":").append(MainCanvas.getSetting(2)).toString());
					} catch (Exception e)
					{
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
	 * Appends under the queue lock and notifies, which wakes run early from its one-second idle
	 * wait. Packets are sent in the order they were enqueued.
	 */
	private void enqueue(Packet packet)
	{
		synchronized (pendingPackets)
		{
			pendingPackets.addElement(packet);
			pendingPackets.notify();
		}
	}

	/**
	 * Reads two UTF strings from record 1 of the SignIn store into a new loginInfo array. Any
	 * exception marks the credentials invalid, and the store is closed in every case. Returns
	 * false if either string is still null, so a partial read counts as no credentials.
	 */
	public static boolean loadCredentials()
	{
		signInStore = null;
		credentialsValid = true;
		loginInfo = new String[2];
		signInReader = null;

		try {
			signInStore = RecordStoreHelper.openRecordStore("SignIn", false, 57, 4);
			signInReader = new DataInputStream(new ByteArrayInputStream(signInStore.getRecord(1)));
			loginInfo[0] = signInReader.readUTF();
			loginInfo[1] = signInReader.readUTF();
			signInReader.close();
		} catch (Exception e) {
			credentialsValid = false;
		} finally {
			// Also reached when openRecordStore threw, in which case signInStore is still null.
			MainCanvas.closeRecordStore(signInStore);
		}

		if (loginInfo[0] == null || loginInfo[1] == null)
			credentialsValid = false;

		return credentialsValid;
	}

	/**
	 * Replaces the whole SignIn store with one record holding both strings. Deleting the store
	 * first means it is recreated empty, so under MIDP record numbering the added record gets id
	 * 1, the record loadCredentials reads. Errors are swallowed; a failure shows only through a
	 * later loadCredentials.
	 */
	private static void saveCredentials(String username, String password)
	{
		signInStoreWrite = null;

		try
		{
			// Deleting fails when the store does not exist yet, and that case is ignored.
			RecordStoreHelper.deleteRecordStore("SignIn", 57, 4);
		} catch (RecordStoreException e) {
		}

		try {
			signInStoreWrite = RecordStoreHelper.openRecordStore("SignIn", true, 57, 4);
			signInBuffer = new ByteArrayOutputStream();
			signInWriter = new DataOutputStream(signInBuffer);
			signInWriter.writeUTF(username);
			signInWriter.writeUTF(password);
			signInWriter.close();
			// The writer is closed, and therefore flushed, before the bytes are taken, so size()
			// equals the length of the array added.
			signInStoreWrite.addRecord(signInBuffer.toByteArray(), 0, signInBuffer.size());
			signInBuffer.close();
		} catch (Exception e) {
		} finally {
			MainCanvas.closeRecordStore(signInStoreWrite);
		}
	}

	/**
	 * Registration request 103. The 104 reply reads records 1 to 3 back to refill the form, and
	 * the 103 success handler saves records 1 and 2 as the sign-in pair.
	 */
	public final void sendRegistration(String username, String password, String mobileNumber, String referrer, String msisdn)
	{
		Packet packet;
		packet = new Packet((short) 103);
		packet.addRecord(new Attribute((short) 1, username));
		packet.addRecord(new Attribute((short) 2, password));
		packet.addRecord(new Attribute((short) 3, mobileNumber));
		packet.addRecord(new Attribute((short) 4, referrer));
		packet.addRecord(new Attribute((short) 5, msisdn));
		enqueue(packet);
	}

	/**
	 * Sends any room id with a single string in record 1. The reply is handled by whichever branch
	 * matches that id.
	 */
	public final void sendCommand(short roomId, String extra)
	{
		Packet packet;
		packet = new Packet(roomId);
		packet.addRecord(new Attribute((short) 1, extra));
		enqueue(packet);
	}

	/**
	 * Action request 998, with the target in record 1 and optional content in record 2. Its
	 * success reply skips the sequence check and sets MainCanvas.lastResult to 1. run does not
	 * count it as activity for the keep-alive timer.
	 */
	public final void sendAction(short category, String target, String content)
	{
		Packet packet;
		packet = new Packet((short) 998);
		packet.addRecord(new Attribute((short) 1, target));
		if (content != null)
			packet.addRecord(new Attribute((short) 2, content));
		enqueue(packet);
	}

	/**
	 * File-data request 504: a fixed 1 in record 1, the header bytes in record 2 and the short
	 * length in record 4. On success, dialog 48 opens with the returned string, or with the
	 * profile name when the reply carries none.
	 */
	public final void sendFileData(short type, byte[] header, short dataLen)
	{
		Packet packet;
		packet = new Packet((short) 504);
		packet.addRecord(new Attribute((short) 1, (short) 1));
		packet.addRecord(new Attribute((short) 2, header));
		packet.addRecord(new Attribute((short) 4, dataLen));
		enqueue(packet);
	}

	/**
	 * Profile field request 910. The success handler reads fieldCode back from record 1 of the
	 * request to choose which MainCanvas profile field receives the reply; for example, code 3
	 * fills profileEmail.
	 */
	public final void sendProfileField(byte fieldCode, String value)
	{
		Packet packet;
		packet = new Packet((short) 910);
		packet.addRecord(new Attribute((short) 1, fieldCode));
		if (value != null)
			packet.addRecord(new Attribute((short) 2, value));
		enqueue(packet);
	}

	/**
	 * Sends the screen width and then the height, both under record key 1.
	 */
	public final void sendLogin()
	{
		Packet packet;
		packet = new Packet((short) 101);
		packet.addRecord(new Attribute((short) 1, MainCanvas.screenWidth));
		packet.addRecord(new Attribute((short) 1, MainCanvas.screenHeight));
		enqueue(packet);
	}

	/**
	 * Media query 999. run sends it through GatewayClient.fetchMedia instead of sendRequest, and
	 * the success handler passes language from record 2 to showImage with the returned bytes.
	 */
	public final void sendQuery(String command, int language)
	{
		Packet packet;
		packet = new Packet((short) 999);
		packet.addRecord(new Attribute((short) 1, command));
		packet.addRecord(new Attribute((short) 2, language));
		enqueue(packet);
	}

	/**
	 * Status request 904. On success the view moves to screen 15.
	 */
	public final void sendStatus(String statusText)
	{
		Packet packet;
		packet = new Packet((short) 904);
		packet.addRecord(new Attribute((short) 2, statusText));
		enqueue(packet);
	}

	/**
	 * Encodes enabled as byte 2 and disabled as byte 1.
	 */
	public final void sendBooleanOption(String optionId, boolean enabled)
	{
		Packet packet;
		packet = new Packet((short) 417);
		packet.addRecord(new Attribute((short) 1, optionId));
		packet.addRecord(new Attribute((short) 2, enabled ? (byte) 2 : (byte) 1));
		enqueue(packet);
	}

	/**
	 * Sends the target in record 1 and the content in record 2 under a room id the caller chooses.
	 */
	public final void sendTypedMessage(short messageType, String content, String target)
	{
		Packet packet;
		packet = new Packet(messageType);
		packet.addRecord(new Attribute((short) 1, target));
		packet.addRecord(new Attribute((short) 2, content));
		enqueue(packet);
	}

	/**
	 * With content present the packet is 752 and record 1 carries the content. Otherwise it is 751
	 * and record 1 carries the target. A matching 750 reply to a 751 request opens the chat and
	 * ends the wait.
	 */
	public final void sendContactRequest(String target, String fromList, String content)
	{
		Packet packet;
		if (content != null) {
			packet = new Packet((short) 752);
			packet.addRecord(new Attribute((short) 1, content));
		} else {
			packet = new Packet((short) 751);
			packet.addRecord(new Attribute((short) 1, target));
		}
		packet.addRecord(new Attribute((short) 2, fromList));
		enqueue(packet);
	}

	/**
	 * Starts sign-in. It saves the pair, then reloads it so loginInfo holds exactly what was
	 * stored, then sends request 200. The 201 reply triggers sendHashedLogin with loginInfo[1],
	 * and the 203 and 403 replies complete the sign-in.
	 */
	public final void sendLoginRequest(String clientId, String passwordHash)
	{
		saveCredentials(clientId, passwordHash);
		loadCredentials();
		Packet packet;
		packet = new Packet((short) 200);
		packet.addRecord(new Attribute((short) 1, (short) 1));
		packet.addRecord(new Attribute((short) 2, (byte) 2));
		// Version "major.minor" packed as major * 100 + minor
		int packed = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
		packet.addRecord(new Attribute((short) 3, (short) packed));
		packet.addRecord(new Attribute((short) 5, clientId));
		packet.addRecord(new Attribute((short) 7, new StringBuffer().append("J2MEv").append(Main.version).append(".165").toString()));
		// The platform property is read once and cached in MainCanvas.platform. When it contains
		// the checked substring, sonyMode is set to 1.
		if (MainCanvas.platform == null) {
			try {
				MainCanvas.platform = System.getProperty("microedition.platform");
			} catch (Exception e) {}
			if (MainCanvas.platform != null && MainCanvas.platform.indexOf("Sony") != -1) MainCanvas.sonyMode = 1;
		}
		packet.addRecord(new Attribute((short) 8, MainCanvas.platform != null ? MainCanvas.platform : "Unknown"));
		// Record 9 is 99 when int setting 13 is 1, and 1 otherwise.
		if (MainCanvas.getIntSetting(13) == 1)
			packet.addRecord(new Attribute((short) 9, (byte) 99));
		else
			packet.addRecord(new Attribute((short) 9, (byte) 1));
		packet.addRecord(new Attribute((short) 11, MainCanvas.deviceType));
		// Reports the usable area. A 240x320 screen with a 20-pixel title bar gives 234 and 300.
		packet.addRecord(new Attribute((short) 12, MainCanvas.screenWidth - 6));
		packet.addRecord(new Attribute((short) 13, MainCanvas.screenHeight - (MainCanvas.titleBarHeight)));
		// Setting 14 is the value saved by the 912 push.
		packet.addRecord(new Attribute((short) 14, MainCanvas.getIntSetting(14)));
		enqueue(packet);
	}

	/**
	 * Mode 0 sends a short 805 packet with no duration or mode. Any other mode sends 800 with both
	 * as bytes, and the 800 success handler reads the duration back from record 4, opening a
	 * confirm screen when it is 1.
	 */
	public final void sendTransferOffer(String text, String clientId, int duration, int mode)
	{
		Packet packet;
		if (mode == 0) {
			packet = new Packet((short) 805);
		} else {
			packet = new Packet((short) 800);
			packet.addRecord(new Attribute((short) 4, (byte) duration));
			packet.addRecord(new Attribute((short) 5, (byte) mode));
		}
		packet.addRecord(new Attribute((short) 1, text));
		packet.addRecord(new Attribute((short) 2, clientId));
		enqueue(packet);
	}

	// Re-sends the pending service setup packet as a 907 request
	public final void sendServiceSetup()
	{
		// Reuses the 906 reply held in canvas.pendingPacket and changes its room id to 907 in
		// place. The 907 success handler then reads that reply's records 15, 18, 21 and 24 as the
		// request's. A 906 reply must have arrived first.
		Packet packet;
		packet = canvas.pendingPacket;
		packet.roomId = 907;
		enqueue(packet);
	}

	/**
	 * Only type 206 carries codeLow and the flag; every other type sends codeHigh alone.
	 */
	public final void sendCodedStatus(short type, int codeHigh, int codeLow, boolean flag)
	{
		Packet packet;
		packet = new Packet(type);
		packet.addRecord(new Attribute((short) 1, (byte) codeHigh));
		if (type == 206) {
			packet.addRecord(new Attribute((short) 2, (byte) codeLow));
			packet.addRecord(new Attribute((short) 3, flag ? (byte) 1 : (byte) 0));
		}
		enqueue(packet);
	}

	/**
	 * Clears canvas.listMenu so that 701 replies build a new room menu. A pageNumber of -1 leaves
	 * out the page record. A non-null clientRevision makes 701 replies collect in
	 * canvas.roomPackets and the 702 reply call showChatRooms.
	 */
	public final void sendRoomListRequest(String keyword, int pageNumber, String clientRevision)
	{
		canvas.listMenu = null;
		Packet packet;
		packet = new Packet((short) 700);
		if (keyword != null)
			packet.addRecord(new Attribute((short) 1, keyword));
		if (pageNumber != -1)
			packet.addRecord(new Attribute((short) 2, (byte) pageNumber));
		if (clientRevision != null)
			packet.addRecord(new Attribute((short) 3, clientRevision));
		enqueue(packet);
	}

	/**
	 * The booleans go as bytes 1 and 0. A success reply, or a matching 402, removes the head of
	 * canvas.pendingItems.
	 */
	public final void sendRemoveEntry(String entry, boolean isMale, boolean flag, int id)
	{
		Packet packet;
		packet = new Packet((short) 413);
		packet.addRecord(new Attribute((short) 1, entry));
		packet.addRecord(new Attribute((short) 2, isMale ? (byte) 1 : (byte) 0));
		packet.addRecord(new Attribute((short) 3, id));
		packet.addRecord(new Attribute((short) 4, flag ? (byte) 1 : (byte) 0));
		enqueue(packet);
	}

	/**
	 * Request 7 with a single int in record 1.
	 */
	public final void sendRequestWithId(int id)
	{
		Packet packet;
		packet = new Packet((short) 7);
		packet.addRecord(new Attribute((short) 1, id));
		enqueue(packet);
	}

	public final void sendEmpty(short roomId)
	{
		enqueue(new Packet(roomId));
	}

	/**
	 * Sends request 202 holding String.hashCode of the salt followed by the lowercased clientId.
	 * For example, salt "x" with clientId "AB" hashes the string "xab". Only the int hash goes
	 * out.
	 */
	private void sendHashedLogin(String clientId, String salt)
	{
		Packet packet;
		packet = new Packet((short) 202);
		packet.addRecord(new Attribute((short) 1, new StringBuffer().append(salt).append(clientId.toLowerCase()).toString().hashCode()));
		enqueue(packet);
	}

	/**
	 * Key/value request 900. On success the reply's record 1 is shown in a success alert.
	 */
	public final void sendPair(String key, String value)
	{
		Packet packet;
		packet = new Packet((short) 900);
		packet.addRecord(new Attribute((short) 1, key));
		packet.addRecord(new Attribute((short) 2, value));
		enqueue(packet);
	}

	/**
	 * Chat message 500. Chat type 2 sends MainCanvas.loginName as the sender, and every other type
	 * sends loginInfo[0]. A kind of -1 leaves out record 5. When mediaData is given it replaces
	 * content in record 8. The success and error handlers read records 1, 3, 4, 5 and 6 back from
	 * this request.
	 */
	public final void sendMessageWithAttachment(short chatType, String target, int kind, String content, byte[] mediaData, short mediaType)
	{
		Packet packet;

		packet = new Packet((short) 500);
		packet.addRecord(new Attribute((short) 1, (byte) chatType));
		packet.addRecord(new Attribute((short) 2, chatType == 2 ? MainCanvas.loginName : loginInfo[0]));
		packet.addRecord(new Attribute((short) 3, (byte) 1));
		packet.addRecord(new Attribute((short) 4, target));
		if (kind != -1)
			packet.addRecord(new Attribute((short) 5, kind));
		packet.addRecord(new Attribute((short) 6, mediaType));
		if (mediaData == null)
			packet.addRecord(new Attribute((short) 8, content));
		else
			packet.addRecord(new Attribute((short) 8, mediaData));
		enqueue(packet);
	}

  /**
   * Always sends loginInfo[0] as the sender, puts the flag in record 3 and has no record 5. If the
   * send fails with a flag above 1, the error handler passes the target in a different argument
   * position.
   */
  public final void sendMessageWithFlag(short chatType, String target, String debug, int flag, byte[] media, short mediaType)
  {
    Packet packet;

    packet = new Packet((short) 500);
    packet.addRecord(new Attribute((short) 1, (byte) chatType));
    packet.addRecord(new Attribute((short) 2, loginInfo[0]));
    packet.addRecord(new Attribute((short) 3, (byte) flag));
    packet.addRecord(new Attribute((short) 4, target));
    packet.addRecord(new Attribute((short) 6, mediaType));
    if (media == null)
      packet.addRecord(new Attribute((short) 8, debug));
    else
      packet.addRecord(new Attribute((short) 8, media));
    enqueue(packet);
  }

	/**
	 * Sends a single int in record 1 under a room id the caller chooses.
	 */
	public final void sendIntRequest(short roomId, int value)
	{
		Packet packet;

		packet = new Packet(roomId);
		packet.addRecord(new Attribute((short) 1, value));
		enqueue(packet);
	}

	/**
	 * Request 408. A matching 401 reply stores the returned contact and closes the request.
	 */
	public final void sendStringRequest(String info)
	{
		Packet packet;

		packet = new Packet((short) 408);
		packet.addRecord(new Attribute((short) 2, info));
		enqueue(packet);
	}

	/**
	 * Request 410. On success the roster group named in record 2 is removed.
	 */
	public final void sendRequestWithValue(String info, int value)
	{
		Packet packet;

		packet = new Packet((short) 410);
		packet.addRecord(new Attribute((short) 1, value));
		packet.addRecord(new Attribute((short) 2, info));
		enqueue(packet);
	}

	/**
	 * Code request 600, sent as a single byte. On success the view shows screen 10 and the
	 * spinner's screen.
	 */
	public final void sendCodeRequest(int code)
	{
		Packet packet;

		packet = new Packet((short) 600);
		packet.addRecord(new Attribute((short) 1, (byte) code));
		enqueue(packet);
	}

	/**
	 * Request 411. On success the category in record 1 selects a group when the selected contact
	 * cannot be removed; otherwise the value in record 2 becomes that contact's property 54.
	 */
	public final void sendIntPair(int category, int value)
	{
		Packet packet;

		packet = new Packet((short) 411);
		packet.addRecord(new Attribute((short) 1, category));
		packet.addRecord(new Attribute((short) 2, value));
		enqueue(packet);
	}

	/**
	 * Acknowledgement 415 with a fixed byte 2.
	 */
	public final void sendAck()
	{
		Packet packet;

		packet = new Packet((short) 415);
		packet.addRecord(new Attribute((short) 1, (byte) 2));
		enqueue(packet);
	}

	/**
	 * Room info 405. Each string is sent only when non-null and the rank only when not -1;
	 * isContact travels with locale as record 24. A matching 402 reply stores the returned group
	 * and closes the request.
	 */
	public final void sendRoomInfo(String avatarName, String bio, String locale, String nativeLanguage, String spokenLanguages, String interest, String status, int rank, boolean isContact)
	{
		Packet packet;

		packet = new Packet((short) 405);
		if (rank != -1)
			packet.addRecord(new Attribute((short) 2, rank));
		if (avatarName != null)
			packet.addRecord(new Attribute((short) 3, avatarName));
		if (locale != null)
		{
			packet.addRecord(new Attribute((short) 12, locale));
			packet.addRecord(new Attribute((short) 24, isContact ? (byte) 1 : (byte) 0));
		}
		if (spokenLanguages != null)
			packet.addRecord(new Attribute((short) 14, spokenLanguages));
		if (nativeLanguage != null)
			packet.addRecord(new Attribute((short) 16, nativeLanguage));
		if (interest != null)
			packet.addRecord(new Attribute((short) 18, interest));
		if (status != null)
			packet.addRecord(new Attribute((short) 22, status));
		if (bio != null)
			packet.addRecord(new Attribute((short) 8, bio));
		enqueue(packet);
	}

	/**
	 * Room create 407. maxSize and category are always present. A matching 402 reply removes
	 * canvas.selectedContact before storing the returned entry.
	 */
	public final void sendRoomCreate(String name, String description, String type, String level, String topics, String matchTypes, String tags, int maxSize, int category)
	{
		Packet packet;

		packet = new Packet((short) 407);
		packet.addRecord(new Attribute((short) 1, maxSize));
		if (name != null)
			packet.addRecord(new Attribute((short) 3, name));
		if (tags != null)
			packet.addRecord(new Attribute((short) 22, tags));
		if (description != null)
			packet.addRecord(new Attribute((short) 8, description));
		if (type != null)
			packet.addRecord(new Attribute((short) 12, type));
		if (level != null)
			packet.addRecord(new Attribute((short) 14, level));
		if (matchTypes != null)
			packet.addRecord(new Attribute((short) 16, matchTypes));
		if (topics != null)
			packet.addRecord(new Attribute((short) 18, topics));
		packet.addRecord(new Attribute((short) 2, category));
		enqueue(packet);
	}

	/**
	 * Lets another thread end run's current wait without delivering packets. It needs this
	 * object's monitor, which run releases while waiting.
	 */
	public final synchronized void signalResponse()
	{
		responseReceived = true;
		notify();
	}

	/**
	 * Dispatches each reply by its room id. Replies tied to the outstanding request are recognised
	 * by an equal sequence number, or by a sequence of zero or less. Those replies set
	 * responseReceived and notify run, while unsolicited pushes such as presence, messages and
	 * lists only update state. A null array with a request pending shows a connection error. The
	 * method ends with a repaint unless a 300 request or an empty room list returns early.
	 */
	public final synchronized void handlePackets(Packet[] packets)
	{
		Packet request = null;

		// A local snapshot of currentRequest. The 402 branch later clears this local copy, not the
		// field.
		request = currentRequest;

		// A pending 300 request exits the application as soon as this is called, even with no
		// packets.
		if (request != null && request.getRoomId() == 300)
		{
			midlet.exitApp();
			return;
		}

		if (packets != null)
		{
			for (int i = 0; i < packets.length; i++)
			{
				switch (packets[i].getRoomId())
				{
					// Reply 0 is an error. run also builds one from any exception, with its
					// message in record 2, so send failures take this path too. What happens
					// depends on which request failed.
					case 0:
						if (request != null)
						{
							canvas.statusBar.hide();
							switch (request.getRoomId())
							{
								// A failed login drops the connection, restores Main.state from
								// setting 10 and leaves loggedIn false, so no keep-alives are
								// sent.
								case 200:
									loggedIn = false;
									if (connection != null)
									{
										connection.disconnect();
										connection = null;
										Main.state = MainCanvas.getIntSetting(10);
									}
									canvas.showAlert(packets[i].getRecordString((short) 2), MainCanvas.errorIcon, "Error", canvas.statusBar.spinnerId(), MainCanvas.screenId, 21);
									signingIn = false;
									break;
								case 206:
									canvas.showAlert(packets[i].getRecordString((short) 2), MainCanvas.errorIcon, "Error", canvas.statusBar.spinnerId(), MainCanvas.screenId, 21);
									// In setup stage 1 an error still moves steps 85 to 88 on by
									// one, marking the current step's service as pending, so setup
									// continues with the next service. For example, step 86 sets
									// yahooPending and moves to 87.
									if (canvas.stage == 1) {
										if (canvas.step == 85) {
											MainCanvas.msnPending = true;
											canvas.step = 86;
											canvas.nextStep();
										} else if (canvas.step == 86) {
											MainCanvas.yahooPending = true;
											canvas.step = 87;
											canvas.nextStep();
										} else if (canvas.step == 87) {
											MainCanvas.gtalkPending = true;
											canvas.step = 88;
											canvas.nextStep();
										} else if (canvas.step == 88) {
											MainCanvas.aimPending = true;
											canvas.step = 89;
											canvas.nextStep();
										}
									}
									break;
								case 300:
									midlet.exitApp();
									break;
								case 500:
									// Switches on the chat type sent in request record 1. Types 1,
									// 4, 5, 6 and 8 put the error text into the chat, and types 2
									// and 9 show an alert instead.
									switch ((short) request.getRecordByte((short) 1).byteValue())
									{
										case 1:
										case 4:
										case 5:
										case 6:
										case 8:
											// When record 5 is present its int is passed as the
											// second argument. Otherwise, a record 3 flag above 1
											// passes the target in a later position and no first
											// name.
											if (request.getRecordInt((short) 5) != null)
												chatManager.addMessage(2, request.getRecordInt((short) 5).intValue(), packets[i].getRecordString((short) 2), request.getRecordByte((short) 1).byteValue(), request.getRecordString((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
											else if (request.getRecordByte((short) 3) != null && request.getRecordByte((short) 3).byteValue() > 1)
												chatManager.addMessage(2, -1, packets[i].getRecordString((short) 2), request.getRecordByte((short) 1).byteValue(), null, "Error", request.getRecordByte((short) 3).byteValue(), request.getRecordString((short) 4), null, (short) 1, -1, -1);
											else
												chatManager.addMessage(2, -1, packets[i].getRecordString((short) 2), request.getRecordByte((short) 1).byteValue(), request.getRecordString((short) 4).toString(), "Error", 1, null, null, (short) 1, -1, -1);
											break;
										case 2:
										case 9:
											canvas.showAlert(packets[i].getRecordString((short) 2), MainCanvas.errorIcon, "Error", canvas.statusBar.spinnerId(), MainCanvas.screenId, 21);
											break;
									}
									break;
								case 913:
									// Records a not-found entry for the requested name in the
									// emoticon cache, under the cache lock, and then redraws.
									synchronized (EmoticonPicker.cache)
									{
										EmoticonPicker.putCached(request.getRecordString((short) 1), MainCanvas.getCodes(41), null, "not found");
										canvas.refreshView();
									}
									break;
								default:
									canvas.showAlert(packets[i].getRecordString((short) 2), MainCanvas.errorIcon, "Error", canvas.statusBar.spinnerId(), MainCanvas.screenId, 21);
									break;
							}
							// Every error reply to a pending request ends run's wait.
							responseReceived = true;
							notify();
						}
						break;
					case 1:
						// Success replies to 998 and 999 skip the sequence check.
						if (request != null && request.getRoomId() == 998)
						{
							MainCanvas.lastResult = 1;
							responseReceived = true;
							notify();
						} else if (request != null && request.getRoomId() == 999)
						{
							// A reply without image bytes still calls showImage, passing null
							// bytes and -1.
							if (packets[i].getRecordBytes((short) 2) != null)
								canvas.showImage(packets[i].getRecordBytes((short) 2), request.getRecordInt((short) 2).intValue(), packets[i].getRecordInt((short) 1).intValue());
							else
								canvas.showImage((byte[]) null, request.getRecordInt((short) 2).intValue(), -1);
							responseReceived = true;
							notify();
						} else if (request != null)
						{
							// Only answers to the pending request (or unsequenced ones) are handled
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{
								canvas.statusBar.hide();
								switch (request.getRoomId())
								{
									case 103:
									    // Registration succeeded, so the username and password
									    // from the request become the stored sign-in pair.
									    saveCredentials(request.getRecordString((short) 1), request.getRecordString((short) 2));
									    loadCredentials();
										canvas.showAlert(packets[i].getRecordString((short) 1), 12, "Success", 0, 15, 20);
										break;
									case 204:
										MainCanvas.premium = true;
										canvas.showAlert(packets[i].getRecordString((short) 1), 18, "Success", 0, 10, 20);
										break;
									case 205:
										canvas.setScreen(0);
										MainCanvas.screenId = 41;
										MainCanvas.loginName = request.getRecordString((short) 1);
										break;
									case 206:
										// Stage 1 follows the same step walk as the error case. In
										// any other stage the current step's pending flag is set
										// and the view returns to screen 10 without advancing.
										if (canvas.stage == 1) {
											if (canvas.step == 85) {
												MainCanvas.msnPending = true;
												canvas.step = 86;
												canvas.nextStep();
											} else if (canvas.step == 86) {
												MainCanvas.yahooPending = true;
												canvas.step = 87;
												canvas.nextStep();
											} else if (canvas.step == 87) {
												MainCanvas.gtalkPending = true;
												canvas.step = 88;
												canvas.nextStep();
											} else if (canvas.step == 88) {
												MainCanvas.aimPending = true;
												canvas.step = 89;
												canvas.nextStep();
											}
										} else {
											MainCanvas.screenId = 10;
											canvas.setScreen(0);
											if (canvas.step == 85)
												MainCanvas.msnPending = true;
											else if (canvas.step == 86)
												MainCanvas.yahooPending = true;
											else if (canvas.step == 87)
												MainCanvas.gtalkPending = true;
											else if (canvas.step == 88)
												MainCanvas.aimPending = true;
										}
										break;
									case 302:
									    MainCanvas.screenId = 10;
									    canvas.setScreen(24);
									    canvas.showPage();
										break;
									case 405:
										canvas.setScreen(0);
										MainCanvas.screenId = 10;
										break;
									case 410:
									case 413:
									case 409:
									case 414:
									case 406:
										// Each request id removes something different: 406 the
										// selected contact, 409 the pending contact, 410 the group
										// named in record 2, and 413 and 414 the oldest queued
										// pending item. All of them then return to screen 10.
										if (request.getRoomId() == 406)
											rosterStore.removeContact(canvas.selectedContact);
										else if (request.getRoomId() == 409)
											rosterStore.removeContact(canvas.pendingContact);
										else if (request.getRoomId() == 410)
											rosterStore.removeGroup(request.getRecordString((short) 2));
										else if (request.getRoomId() == 413 || request.getRoomId() == 414)
										{
											// pendingItems is filled by 412 pushes under the same
											// lock, and removing index 0 treats it as a first-in,
											// first-out queue.
											synchronized (canvas.pendingItems)
											{
												canvas.pendingItems.removeElementAt(0);
											}
										}
										MainCanvas.screenId = 10;
										canvas.setScreen(0);
										break;
									case 411:
										// If the selected contact could be removed, it is
										// re-stored with property 54 set to the request's value.
										// Otherwise the group found from the request's category is
										// selected.
										currentItem = canvas.selectedContact;
										if (!(rosterStore.removeContact(canvas.selectedContact))) {
											rosterStore.selectGroup(rosterStore.findGroup(request.getRecordInt((short) 1).intValue()));
										} else {
											currentItem.setProperty(54, new StringBuffer(). append(request.getRecordInt((short) 2).intValue()).toString());
											rosterStore.storeContact(currentItem, true, false);
										}
										canvas.setScreen(0);
										break;
									case 705:
									case 703:
									case 709:
									case 710:
									case 706:
									case 417:
									case 752:
										canvas.setScreen(0);
										// Requests 703 and 705 also show the request's record 1 as
										// a status, and they fall back to screen 10 unless the
										// current screen is 10 or 6.
										if (request.getRoomId() == 705 || request.getRoomId() == 703)
										{
											if (MainCanvas.screenId != 10 && MainCanvas.screenId != 6)
												MainCanvas.screenId = 10;
											MainCanvas.showStatus(request.getRecordString((short) 1));
										}
										break;
									case 500:
										switch ((short) request.getRecordByte((short) 1).byteValue())
										{
											case 9:
												canvas.showAlert(packets[i].getRecordString((short) 1), 43, "Send Mail", 0, MainCanvas.screenId, 20);
												break;
											case 2:
												canvas.showAlert("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas.screenId, 20);
												break;
											default:
												// Media type 2 or 5 adds a "Photo Sent!" note to the
												// chat. A plain text send ends the wait here and
												// adds nothing.
												if (request.getRecordShort((short) 6) != null && (request.getRecordShort((short) 6).shortValue() == 2 || request.getRecordShort((short) 6).shortValue() == 5))
													chatManager.addMessage(2, request.getRecordInt((short) 5) != null ? request.getRecordInt((short) 5).intValue() : -1, "Photo Sent!", request.getRecordByte((short) 1).byteValue(), request.getRecordString((short) 4) != null ? request.getRecordString((short) 4).toString() : null, "Info", request.getRecordByte((short) 3).byteValue(), request.getRecordString((short) 4), null, (short) 1, -1, -1);
												else
												{
													responseReceived = true;
													notify();
													break;
												}
												break;
										}
										break;
									case 504:
										if (packets[i].getRecordString((short) 1) != null) {
											canvas.showDialog(packets[i].getRecordString((short) 1), null, 48);
										} else {
											canvas.showDialog(MainCanvas.profileName, null, 48);
										}
										break;
									case 600:
										MainCanvas.screenId = 10;
										canvas.setScreen(canvas.statusBar.spinnerId());
										break;
									case 704:
									case 753:
										canvas.setScreen(0);
										chatManager.closeChat();
										break;
									case 800:
										// A duration byte of 1 opens a confirm screen built from
										// the reply text, keeps the offer's text and client id,
										// and sets MainCanvas.errorIcon to 29. Any other duration
										// just shows a success alert.
										if (request.getRecordByte((short) 4).byteValue() == 1)
										{
										    MainCanvas.confirmTitle = request.getRecordString((short) 1);
										    MainCanvas.confirmText = request.getRecordString((short) 2);
										    MainCanvas.errorIcon = 29;
											canvas.confirmMenu = new ScrollMenu(canvas, 22, "Confirm", 0);
											canvas.confirmMenu.wrapText(packets[i].getRecordString((short) 1));
											canvas.setScreen(22);
										} else
											canvas.showAlert(packets[i].getRecordString((short) 1), 16, "Success", 0, 10, 20);
										break;
									case 805:
										canvas.showAlert(packets[i].getRecordString((short) 1), 43, "Info", 0, MainCanvas.screenId, 20);
										break;
									case 900:
										canvas.showAlert(packets[i].getRecordString((short) 1), 16, "Success", 0, 10, 20);
										break;
									case 904:
										canvas.setScreen(0);
										MainCanvas.screenId = 15;
										break;
									case 907:
									    // Stage 3 clears the registered flag for the current
									    // step's service. Otherwise, each account string present
									    // in the reused 906 reply marks its service registered.
									    // Stage 0 then moves to page 3, and any other stage jumps
									    // to stage 4 on screen 10.
									    if (canvas.stage == 3) {
									        if (canvas.step == 85)
									            MainCanvas.msnRegistered = false;
									        if (canvas.step == 86)
									            MainCanvas.yahooRegistered = false;
									        if (canvas.step == 87)
									            MainCanvas.gtalkRegistered = false;
									        if (canvas.step == 88)
									            MainCanvas.aimRegistered = false;
									        canvas.stage = 4;
									        canvas.showPage();
									    } else {
									        if (request.getRecordString((short) 15) != null)
									            MainCanvas.msnRegistered = true;
									        if (request.getRecordString((short) 18) != null)
									            MainCanvas.yahooRegistered = true;
									        if (request.getRecordString((short) 24) != null)
									            MainCanvas.gtalkRegistered = true;
									        if (request.getRecordString((short) 21) != null)
									            MainCanvas.aimRegistered = true;
									        if (canvas.stage == 0) {
									            canvas.setPage(3);
									        } else {
									            canvas.stage = 4;
									            MainCanvas.screenId = 10;
									            canvas.showPage();
									        }
									    }
									    break;
									case 910:
									    // The field code from the request picks the target: 1
									    // name, 3 email, 4 phone, 5 address, 6 website. Code 2
									    // stores nothing but selects dialog 44 instead of 48.
									    switch (currentRequest.getRecord((short)1).getValue()) {
										    case 1:
										        MainCanvas.profileName = packets[i].getRecordString((short) 1);
										        break;
										    case 3:
										        MainCanvas.profileEmail = packets[i].getRecordString((short) 1);
										        break;
										    case 4:
										        MainCanvas.profilePhone = packets[i].getRecordString((short) 1);
										        break;
										    case 5:
										        MainCanvas.profileAddress = packets[i].getRecordString((short) 1);
										        break;
										    case 6:
										        MainCanvas.profileWebsite = packets[i].getRecordString((short) 1);
										        break;
									    }
									    canvas.showDialog(packets[i].getRecordString((short) 1), null, currentRequest.getRecord((short)1).getValue().byteValue() == 2 ? 44 : 48);
										break;
									default:
										break;
								}
								// Any success reply that passed the sequence check ends the wait,
								// including request ids with no case above.
								responseReceived = true;
								notify();
							}
						}
						break;
					case 3:
						if (request != null)
						{
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{
								// Only on screens 42 and 13 does reply 3 save the state, host and
								// port into settings 10, 1 and 2 and close the connection.
								// retryAllowed then chooses screen 15 or 43. On other screens it
								// just ends the wait.
								if (MainCanvas.screenId == 42 || MainCanvas.screenId == 13)
								{
									canvas.statusBar.hide();
									canvas.setScreen(0);
									MainCanvas.setSetting(10, Main.state);
									MainCanvas.setSetting(1, GatewayClient.host);
									MainCanvas.setSetting(2, GatewayClient.clientVersion);
									if (MainCanvas.retryAllowed)
										MainCanvas.screenId = 15;
									else
										MainCanvas.screenId = 43;
									connection.disconnect();
									connection = null;
								}
								responseReceived = true;
								notify();
							}
						}
						break;
					case 5:
						// Server message pushes are stored without ending any wait.
						MainCanvas.serverMessage = packets[i].getRecordString((short) 2);
						MainCanvas.serverMessageType = packets[i].getRecordByte((short) 3);
						break;
					case 6:
						if (request != null)
						{
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{

								canvas.statusBar.hide();
								// Request record 1 chooses the form: 1 search, 2 create, 4 or 34
								// call, 5 help. Any other value leaves canvas.roomForm as it was
								// but still returns to screen 0.
								if (request.getRecordInt((short) 1).intValue() == 1)
								{
									canvas.roomForm = new FormView("Search Room", 35, packets[i].getRecordString((short) 1));
									MainCanvas.screenId = 35;
								} else if (request.getRecordInt((short) 1).intValue() == 2)
								{
									canvas.roomForm = new FormView("Create Room", 12, packets[i].getRecordString((short) 1));
									MainCanvas.screenId = 12;
								} else if (request.getRecordInt((short) 1).intValue() == 4 || request.getRecordInt((short) 1).intValue() == 34)
								{
									canvas.roomForm = new FormView("Make Call", 18, packets[i].getRecordString((short) 1));
									MainCanvas.screenId = 18;
								} else if (request.getRecordInt((short) 1).intValue() == 5)
								{
									canvas.roomForm = new FormView("Registration Help?", 36, packets[i].getRecordString((short) 1));
									MainCanvas.screenId = 36;
								}
								canvas.setScreen(0);
								responseReceived = true;
								notify();
							}
						}
						break;
					case 102:
						MainCanvas.screenId = 30;
						// Keeps the whole packet as FormView.resources. The 104 reply later adds
						// to it, so a 104 needs an earlier 102.
						FormView.resources = packets[i];
						canvas.currentForm = new FormView("Registration", 30, (String) null);
						canvas.setScreen(0);
						responseReceived = true;
						notify();
						break;
					case 104:
						canvas.statusBar.hide();
						// Appends the reply's text and bytes to the saved resources and rebuilds
						// the form. Username, password and mobile number are refilled from the 103
						// request, or set to empty strings when no request is pending.
						FormView.resources.addRecord(new Attribute((short) 2, packets[i].getRecordString((short) 2)));
						FormView.resources.addRecord(new Attribute((short) 3, packets[i].getRecordBytes((short) 3)));
						canvas.currentForm = new FormView("Registration", 30, (String) null);
						canvas.currentForm.setValue("Username", request == null ? "" : request.getRecordString((short) 1));
						canvas.currentForm.setValue("Password", request == null ? "" : request.getRecordString((short) 2));
						canvas.currentForm.setValue("Mobile Number", request == null ? "" : request.getRecordString((short) 3));
						canvas.showAlert(packets[i].getRecordString((short) 1), MainCanvas.errorIcon, "Error", 0, 30, 21);
						responseReceived = true;
						notify();
						break;
					case 201:
						if (request != null)
						{
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{
								// The session id comes from record 2 and the salt for
								// sendHashedLogin from record 1. The hashed login is queued behind
								// any packets already pending.
								GatewayClient.sessionId = packets[i].getRecordString((short) 2);
								canvas.statusBar.showSpinner("Logging in...");
								sendHashedLogin(loginInfo[1], packets[i].getRecordString((short) 1));
								responseReceived = true;
								notify();
							}
						}
						break;
					case 203:
						if (request != null)
						{
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{
								signingIn = true;
								MainCanvas.loginName = packets[i].getRecordString((short) 1);
								// Service status bytes: 0 means not registered, any non-zero value
								// registered, and 2 also pending. For example, a 2 in record 6
								// sets both flags for that service.
								MainCanvas.premium = packets[i].getRecordByte((short) 2).byteValue() != 0;
								MainCanvas.msnRegistered = packets[i].getRecordByte((short) 6).byteValue() != 0;
								MainCanvas.msnPending = packets[i].getRecordByte((short) 6).byteValue() == 2;
								MainCanvas.gtalkRegistered = packets[i].getRecordByte((short) 17).byteValue() != 0;
								MainCanvas.gtalkPending = packets[i].getRecordByte((short) 17).byteValue() == 2;
								MainCanvas.yahooRegistered = packets[i].getRecordByte((short) 8).byteValue() != 0;
								MainCanvas.yahooPending = packets[i].getRecordByte((short) 8).byteValue() == 2;
								MainCanvas.aimRegistered = packets[i].getRecordByte((short) 7).byteValue() != 0;
								MainCanvas.aimPending = packets[i].getRecordByte((short) 7).byteValue() == 2;
								MainCanvas.amountLabel = packets[i].getRecordString((short) 11);
								packets[i].getRecordString((short) 12);
								MainCanvas.paymentUrl = packets[i].getRecordString((short) 13);
								if (MainCanvas.paymentUrl != null)
									MainCanvas.paymentAmount = packets[i].getRecordInt((short) 14);
								if (packets[i].getRecordByte((short) 18) != null)
									MainCanvas.paymentEnabled = packets[i].getRecordByte((short) 18).byteValue() == 1;
								ContactStore.refresh();

								// The notification lists are emptied so the 911 pushes that follow
								// login can refill them.
								MainCanvas.notifyList9.removeAllElements();
								MainCanvas.notifyList6.removeAllElements();
								MainCanvas.notifyList10.removeAllElements();
								MainCanvas.notifyList11.removeAllElements();
								MainCanvas.notifyList12.removeAllElements();
								MainCanvas.notifyList13.removeAllElements();
								MainCanvas.notifyList14.removeAllElements();
								MainCanvas.notifyList8.removeAllElements();
								new StringBuffer().append("Amount (").append(MainCanvas.amountLabel).append(")").toString();
								if (packets[i].getRecordString((short) 3) != null)
								{
									MainCanvas.paymentType = packets[i].getRecordByte((short) 4).byteValue();
									if (MainCanvas.paymentType == 1)
										MainCanvas.paymentName = packets[i].getRecordString((short) 3);
									else
										MainCanvas.paymentNote = packets[i].getRecordString((short) 3);
								}
								// A changed version in record 16 is cached and saved as setting
								// 12, and EmoticonPicker recomputes its layout and resets.
								if (packets[i].getRecordInt((short) 16) != null && MainCanvas.cachedVersion != packets[i].getRecordInt((short) 16).intValue())
								{
									MainCanvas.cachedVersion = packets[i].getRecordInt((short) 16);
									MainCanvas.setSetting(12, MainCanvas.cachedVersion);
									EmoticonPicker.recalcLayout();
									EmoticonPicker.resetSettings();
								}
								canvas.statusBar.showSpinner("Visit www.homepage.example");
								// Requests 400 next. run waits up to 90 seconds for that reply
								// instead of 60.
								sendEmpty((short) 400);
								responseReceived = true;
								notify();
							}
						}
						break;
					case 207:
						// A record 2 value of 1 only marks the service pending, using service
						// codes 2, 4, 6 and 3.
						if (packets[i].getRecordByte((short) 2).byteValue() == 1)
						{
							if (packets[i].getRecordByte((short) 1).byteValue() == 2)
								MainCanvas.msnPending = true;
							else if (packets[i].getRecordByte((short) 1).byteValue() == 4)
								MainCanvas.yahooPending = true;
							else if (packets[i].getRecordByte((short) 1).byteValue() == 6)
								MainCanvas.gtalkPending = true;
							else if (packets[i].getRecordByte((short) 1).byteValue() == 3)
								MainCanvas.aimPending = true;
							break;
						}
						// A new menu is made only while that service's pending flag is set, and
						// the flag is then cleared. So the first entry starts the menu and later
						// entries for the same service are appended to it. Codes 2, 4, 6 and 3 map
						// to roster filters 1, 2, 4 and 3.
						if (MainCanvas.msnPending && packets[i].getRecordByte((short) 1).byteValue() == 2)
						{
							canvas.serviceMenu = new ScrollMenu(canvas, 21, "MSN", 0);
							rosterStore.setServiceFilter(1);
							MainCanvas.msnPending = false;
						} else if (MainCanvas.yahooPending && packets[i].getRecordByte((short) 1).byteValue() == 4)
						{
							canvas.serviceMenu = new ScrollMenu(canvas, 21, "Yahoo!", 0);
							rosterStore.setServiceFilter(2);
							MainCanvas.yahooPending = false;
						} else if (MainCanvas.gtalkPending && packets[i].getRecordByte((short) 1).byteValue() == 6)
						{
							canvas.serviceMenu = new ScrollMenu(canvas, 21, "Google Talk", 0);
							rosterStore.setServiceFilter(4);
							MainCanvas.gtalkPending = false;
						} else if (MainCanvas.aimPending && packets[i].getRecordByte((short) 1).byteValue() == 3)
						{
							canvas.serviceMenu = new ScrollMenu(canvas, 21, "AIM", 0);
							rosterStore.setServiceFilter(3);
							MainCanvas.aimPending = false;
						}
						canvas.serviceMenu.addItem(packets[i].getRecordString((short) 3));
						canvas.setScreen(21);
						break;
					case 301:
						// A 301 tears down the session only while signing in, and it always ends
						// the wait. run builds one itself when a reply times out, carrying the
						// lost-connection text followed by the request id.
						if (signingIn)
						{
							loggedIn = false;
							canvas.statusBar.hide();
							if (connection != null)
							{
								connection.disconnect();
								connection = null;
								Main.state = MainCanvas.getIntSetting(10);
							}
							signingIn = false;
							canvas.showAlert(packets[i].getRecordString((short) 1), MainCanvas.errorIcon, "Error", -1, MainCanvas.screenId, 21);
							canvas.display.setCurrent(canvas);
							canvas.hideMenu();
						}
						responseReceived = true;
						notify();
						break;
					case 401:
						// The reply's int record 1 becomes the entry's width, which is used below
						// as its lookup key.
						FormField contact = new FormField(packets[i].getRecordString((short) 2), packets[i].getRecordInt((short) 1).intValue(), false, 0);
						if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0))
						{
							// A matching reply to 408 stores the contact and closes the request. A
							// matching reply to any other request stores it only if it is not
							// already known. Unsolicited contacts are always stored with the true
							// flag.
							if (request != null && request.getRoomId() == 408)
							{
								MainCanvas.screenId = 10;
								canvas.setScreen(0);
								canvas.statusBar.hide();
								rosterStore.storeContact(contact, true, false);
								responseReceived = true;
								notify();
							} else
							{
								if (rosterStore.indexOfContact(contact.width) == -1)
									rosterStore.storeContact(contact, false, false);
							}
						} else
						{
							rosterStore.storeContact(contact, true, false);
						}
						break;
					case 402:
						// The style properties come in pairs: a text value and a byte that becomes
						// 0x63 (99) when its record is absent.
						incomingMessage = new FormField(null, 99, -1, 0);
						incomingMessage.setProperty(53, new StringBuffer().append(packets[i].getRecordInt((short) 1)).toString());
						if (packets[i].getRecordInt((short) 2) != null)
							incomingMessage.setProperty(54, new StringBuffer().append(packets[i].getRecordInt((short) 2)).toString());
						if (packets[i].getRecordString((short) 3) != null)
							incomingMessage.setProperty(4, packets[i].getRecordString((short) 3));
						if (packets[i].getRecordString((short) 8) != null)
							incomingMessage.setProperty(1, packets[i].getRecordString((short) 8));
						// Property 69 is taken from the first present record among 12, 14, 18, 22
						// and 16, in that order, using align, style, weight, colorCode or sizeCode
						// respectively.
						boolean hasStyle = false;
						if (packets[i].getRecordString((short) 12) != null)
						{
							incomingMessage.setProperty(57, packets[i].getRecordString((short) 12));
							incomingMessage.setProperty(58, new StringBuffer().append(packets[i].getRecordByte((short) 13).byteValue()).toString());
							incomingMessage.setProperty(69, new StringBuffer().append(incomingMessage.align).toString());
							hasStyle = true;
						}
						if (packets[i].getRecordString((short) 14) != null)
						{
							incomingMessage.setProperty(59, packets[i].getRecordString((short) 14));
							incomingMessage.setProperty(60, new StringBuffer().append(packets[i].getRecordByte((short) 15) != null ? (int)packets[i].getRecordByte((short) 15).byteValue() : 0x63).toString());
							if (!hasStyle)
							{
								incomingMessage.setProperty(69, new StringBuffer().append(incomingMessage.style).toString());
								hasStyle = true;
							}
						}
						if (packets[i].getRecordString((short) 18) != null)
						{
							incomingMessage.setProperty(75, packets[i].getRecordString((short) 18));
							incomingMessage.setProperty(76, new StringBuffer().append(packets[i].getRecordByte((short) 19) != null ? (int)packets[i].getRecordByte((short) 19).byteValue() : 0x63).toString());
							if (!hasStyle) {
								incomingMessage.setProperty(69, new StringBuffer().append(incomingMessage.weight).toString());
								hasStyle = true;
							}
						}
						if (packets[i].getRecordString((short) 22) != null)
						{
							incomingMessage.setProperty(79, packets[i].getRecordString((short) 22));
							incomingMessage.setProperty(80, new StringBuffer().append(packets[i].getRecordByte((short) 23) != null ? (int)packets[i].getRecordByte((short) 23).byteValue() : 0x63).toString());
							if (! hasStyle) {
								incomingMessage.setProperty(69, new StringBuffer().append(incomingMessage.colorCode).toString());
								hasStyle = true;
							}
						}
						if (packets[i].getRecordString((short) 16) != null)
						{
							incomingMessage.setProperty(77, packets[i].getRecordString((short) 16));
							incomingMessage.setProperty(78, new StringBuffer().append(packets[i].getRecordByte((short) 17) != null ? (int)packets[i].getRecordByte((short) 17).byteValue() : 0x63).toString());
							if (! hasStyle) {
								incomingMessage.setProperty(69, new StringBuffer().append(incomingMessage.sizeCode).toString());
							}
						}
						// A matching reply to 405, 407 or 413 finishes that request. For 407 the
						// selected contact is removed first, and for 413 the oldest pending item
						// is removed. If a chat is selected whose name equals the entry's caption,
						// that chat is refreshed from the entry.
						if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
								&& (request.getRoomId() == 405 || request.getRoomId() == 407 || request.getRoomId() == 413))
						{
							canvas.statusBar.hide();
							canvas.setScreen(0);
							if (request.getRoomId() == 407)
								rosterStore.removeContact(canvas.selectedContact);
							if (request.getRoomId() == 413)
							{
								synchronized (canvas.pendingItems)
								{
									canvas.pendingItems.removeElementAt(0);
								}
							}
							rosterStore.storeContact(incomingMessage, true, false);
							if (chatManager.getSelectedIndex() == -1)
								MainCanvas.screenId = 10;
							else
							{
								MainCanvas.screenId = 6;
								if (chatManager.getItem(chatManager.getSelectedIndex()).getName() != null && chatManager.getItem(chatManager.getSelectedIndex()).getName().equals(incomingMessage.caption))
									chatManager.getItem(chatManager.getSelectedIndex()).updateFrom(incomingMessage);
							}
							// Clears only the local copy; currentRequest itself keeps its value
							// until run replaces it.
							request = null;
							responseReceived = true;
							notify();
						} else
						{
							// Replace an existing entry with the same id
							int index = rosterStore.findGroup(packets[i].getRecordInt((short) 1).intValue());
							if (index != -1)
								rosterStore.removeContact(ContactStore.getContact(index));
							rosterStore.storeContact(incomingMessage, false, false);
						}
						break;
					case 403:
						if (request != null)
						{
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{
								// Final sign-in step. It resets the roster and chat selection,
								// saves the state as setting 10 only when that setting is still
								// -1, and sets loggedIn, which starts keep-alive polling in run.
								canvas.statusBar.hide();
								canvas.setScreen(0);
								rosterStore.selectGroup(0);
								chatManager.setSelectedIndex(-1);
								canvas.setPage(0);
								if (MainCanvas.getIntSetting(10) == -1)
									MainCanvas.setSetting(10, Main.state);
								loggedIn = true;
								responseReceived = true;
								notify();
							}
						}
						break;
					case 404:
						// Absent byte records become -1 before the presence update.
						rosterStore.updatePresence(packets[i].getRecordInt((short) 1).intValue(), packets[i].getRecordByte((short) 2) != null ? (int)packets[i].getRecordByte((short) 2).byteValue() : -1, packets[i].getRecordByte((short) 3) != null ? (int)packets[i].getRecordByte((short) 3).byteValue() : -1, packets[i].getRecordByte((short) 5) != null ? (int)packets[i].getRecordByte((short) 5).byteValue() : -1, packets[i].getRecordByte((short) 4) != null ? (int)packets[i].getRecordByte((short) 4).byteValue() : -1, packets[i].getRecordByte((short) 7) != null ? (int)packets[i].getRecordByte((short) 7).byteValue() : -1);
						break;
					case 412:
						synchronized (canvas.pendingItems)
						{
							// Queued as a two-string array. Success replies to 413 and 414 later
							// remove entries from the front.
							String[] pendingItem = {packets[i].getRecordString((short) 1), packets[i].getRecordString((short) 2)};
							canvas.pendingItems.addElement(pendingItem);
						}
						break;
					case 416:
						canvas.statusBar.hide();
						canvas.listMenu = new ScrollMenu(canvas, 34, "Blocked Users", 29);
						int start = 0;
						// Entries are separated by ';'
						while (packets[i].getRecordString((short) 2) != null && start < packets[i].getRecordString((short) 2).length())
						{
							int end = packets[i].getRecordString((short) 2).indexOf(";", start);
							canvas.listMenu.addItem(-1, packets[i].getRecordString((short) 2).substring(start, end), (byte) 1, null, -1);
							start = end + 1;
						}
						// An empty list shows an alert instead of screen 34.
						if (canvas.listMenu.getItemCount() == 0)
							canvas.showAlert("Your block list is empty.", MainCanvas.errorIcon, "Error", 3, MainCanvas.screenId, 21);
						else
							canvas.setScreen(34);
						responseReceived = true;
						notify();
						break;
					case 500:
						// Message flags other than 2 and 3 pass record 2 as both sender arguments,
						// along with record 5's int. Flags 2 and 3 also pass record 4, and they
						// use type 4 instead of 1 when record 9 is present.
						if (packets[i].getRecordByte((short) 3).byteValue() != 3 && packets[i].getRecordByte((short) 3).byteValue() != 2)
							chatManager.addMessage(1, packets[i].getRecordInt((short) 5) != null ? packets[i].getRecordInt((short) 5).intValue() : -1, packets[i].getRecordString((short) 8), packets[i].getRecordByte((short) 1).byteValue(), packets[i].getRecordString((short) 2), packets[i].getRecordString((short) 2), packets[i].getRecordByte((short) 3).byteValue(), null, packets[i].getRecordString((short) 11), packets[i].getRecordShort((short) 6).shortValue(), packets[i].getRecordInt((short) 12) != null ? packets[i].getRecordInt((short) 12).intValue() : -1, packets[i].getRecordInt((short) 13) != null ? packets[i].getRecordInt((short) 13).intValue() : -1);
						else
							chatManager.addMessage(packets[i].getRecordByte((short) 9) != null ? 4 : 1, -1, packets[i].getRecordString((short) 8), packets[i].getRecordByte((short) 1).byteValue(), null, packets[i].getRecordString((short) 2), packets[i].getRecordByte((short) 3).byteValue(), packets[i].getRecordString((short) 4), packets[i].getRecordString((short) 11), packets[i].getRecordShort((short) 6).shortValue(), packets[i].getRecordInt((short) 12) != null ? packets[i].getRecordInt((short) 12).intValue() : -1, packets[i].getRecordInt((short) 13) != null ? packets[i].getRecordInt((short) 13).intValue() : -1);
						break;
					case 502:
						synchronized (canvas.contactPanel)
						{
							// Handled by the canvas while holding the contact panel's lock.
							canvas.handlePacket(packets[i]);
						}
						break;
					case 503:
						MainCanvas.paymentAmount = packets[i].getRecordInt((short) 1);
						break;
					case 701:
						if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0))
						{
							// For a 700 request that carries a revision, the raw packets are kept
							// for showChatRooms. Otherwise each room is added with a "(record
							// 4/record 3)" count.
							if (request.getRoomId() == 700 && request.getRecordString((short) 3) != null)
								canvas.roomPackets.addElement(packets[i]);
							else {
								if (canvas.listMenu == null || canvas.listMenu.kind != 7)
									canvas.listMenu = new ScrollMenu(canvas, 7, "Chat Rooms", 0);
								canvas.listMenu.addItem(40, packets[i].getRecordString((short) 1), (byte) 1, new StringBuffer("(").append(packets[i].getRecordInt((short) 4)).append("/").append(packets[i].getRecordInt((short) 3)).append(")").toString(), -1);
							}
						}
						break;
					case 702:
						if (request != null)
						{
							if (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0)
							{
								canvas.statusBar.hide();
								if (request.getRoomId() == 700 && request.getRecordString((short) 3) != null)
									canvas.showChatRooms();
								else {
									// With no rooms, shows an alert, repaints and returns at once,
									// skipping any remaining packets in this batch.
									if (canvas.listMenu == null || canvas.listMenu.getItemCount() == 0) {
										canvas.showAlert("No chat rooms found.", MainCanvas.errorIcon, "Error", 7, MainCanvas.screenId, 21);
										canvas.repaint();
										responseReceived = true;
										notify();
										return;
									} else {
										// For example, page 2 of 3 gives the title "Chat Rooms
										// (2/3)", a blank separator, Next and Previous. Page 1 of
										// 1 adds none of these.
										canvas.listMenu.title = new StringBuffer().append("Chat Rooms (").append(MainCanvas.roomPage).append("/").append(packets[i].getRecordByte((short) 1).byteValue()).append(")").toString();
										if (MainCanvas.roomPage < packets[i].getRecordByte((short) 1).byteValue() ||
										    MainCanvas.roomPage > 1)
										    canvas.listMenu.addItem(-1, null, (byte) 1, null, -1);
										if (MainCanvas.roomPage < packets[i].getRecordByte((short) 1).byteValue())
											canvas.listMenu.addItem(-1, "Next", (byte) 1, null, 4);
										if (MainCanvas.roomPage > 1) {
											canvas.listMenu.addItem(-1, "Previous", MainCanvas.roomPage == 1 ? (byte) 2 : (byte) 1, null, 5);
										}
									}
								}
								MainCanvas.screenId = 10;
								canvas.setScreen(7);
								// An optional notice in record 2 is shown over the room list.
								if (packets[i].getRecordString((short) 2) != null)
									canvas.showAlert(packets[i].getRecordString((short) 2), 43, "Info", canvas.getCurrentScreen(), MainCanvas.screenId, 20);
								responseReceived = true;
								notify();
							}
						}
						break;
					case 755:
					case 708:
						canvas.statusBar.hide();

						start = 0;
						// MainCanvas.errorIcon selects which user-list screen is built: 39 kick,
						// 105 mute, 40 or 44 profile or emote, 41 private chat, 42 add contact.
						// Any other value keeps the previous listMenu.
						if (MainCanvas.errorIcon == 39)
						{
							canvas.listMenu = new ScrollMenu(canvas, 30, "Kick User", 0);
							canvas.setScreen(30);
						} else if (MainCanvas.errorIcon == 105)
						{
							canvas.listMenu = new ScrollMenu(canvas, 42, "Mute User", 0);
							canvas.setScreen(42);
						} else if (MainCanvas.errorIcon == 40 || MainCanvas.errorIcon == 44)
						{
							if (MainCanvas.errorIcon == 44)
								canvas.listMenu = new ScrollMenu(canvas, 33, "Emote Target", 0);
							else
								canvas.listMenu = new ScrollMenu(canvas, 33, "View User's Profile", 0);
							canvas.setScreen(33);
						} else if (MainCanvas.errorIcon == 41)
						{
							canvas.listMenu = new ScrollMenu(canvas, 31, "Private Chat", 0);
							canvas.setScreen(31);
						} else if (MainCanvas.errorIcon == 42)
						{
							canvas.listMenu = new ScrollMenu(canvas, 35, "Add to Contact List", 0);
							canvas.setScreen(35);
						}

						Vector admins = new Vector();
						Vector muted = new Vector();

						// Admins come from record 3 and muted users from record 4. Both are
						// ';'-terminated lists, like the user list in record 2.
						while (packets[i].getRecordString((short) 3) != null && start < packets[i].getRecordString((short) 3).length())
						{
							int end = packets[i].getRecordString((short) 3).indexOf(";", start);
							admins.addElement(packets[i].getRecordString((short) 3).substring(start, end));
							start = end + 1;
						}

						start = 0;
						if (packets[i].getRecordString((short) 4) != null)
						{
							while (start < packets[i].getRecordString((short) 4).length())
							{
								int end = packets[i].getRecordString((short) 4).indexOf(";", start);
								muted.addElement(packets[i].getRecordString((short) 4).substring(start, end));
								start = end + 1;
							}
						}

						start = 0;
						if (packets[i].getRecordString((short) 2) != null)
						{
							while (start < packets[i].getRecordString((short) 2).length())
							{
								int end = packets[i].getRecordString((short) 2).indexOf(";", start);
								String user = packets[i].getRecordString((short) 2).substring(start, end);
								canvas.listMenu.addItem(73, user, (byte) 1, null, 3);

								// A muted user gets a second entry inserted just before its own
								// item, labelled "(Un-mute)" on the mute screen.
								for (int n = 0; n < muted.size(); n++)
								{
									if (user.equals(muted.elementAt(n).toString()))
									{
										canvas.listMenu.insertItem(canvas.listMenu.getItemCount() - 1, 73, user, (byte) 1, MainCanvas.errorIcon == 105 ? "(Un-mute)" : null, 2, null);
										break;
									}
								}

								for (int n = 0; n < admins.size(); n++)
								{
									if (user.equals(admins.elementAt(n).toString()))
									{
										// The admin label goes on the last item, which is still
										// the user's own entry because a muted insert lands before
										// it.
										canvas.listMenu.setSubtitle(canvas.listMenu.getItemCount() - 1, "(Admin)");
										break;
									}
								}
								start = end + 1;
							}
						}

						// On screen 35, a list with at most one item counts as empty. On screen
						// 31, an "Enter Username" item and a blank line are put at the top.
						if (canvas.getCurrentScreen() == 35 && canvas.listMenu.getItemCount() <= 1)
							canvas.showAlert("The chat room is empty.", MainCanvas.errorIcon, "Error", 0, MainCanvas.screenId, 21);
						else if (canvas.getCurrentScreen() == 31)
						{
							canvas.listMenu.insertItem(-1, 0, "Enter Username", (byte) 1, null);
							canvas.listMenu.insertItem(-1, 1, null, (byte) 1, null);
						}
						responseReceived = true;
						notify();
						break;
					case 750:
						// Only a matching reply to 751 ends the wait. Other 750 pushes open the
						// chat with the second record as well.
						if (request != null && request.getRoomId() == 751 && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0))
						{
							canvas.statusBar.hide();
							chatManager.openChat(packets[i].getRecordString((short) 1), null);
							responseReceived = true;
							notify();
						} else
						{
							chatManager.openChat(packets[i].getRecordString((short) 1), packets[i].getRecordString((short) 2));
						}
						canvas.setScreen(0);
						break;
					case 804:
						MainCanvas.confirmTitle = packets[i].getRecordString((short) 1);
						// With detail text in record 2, a confirm screen is built and errorIcon is
						// set to 28. Otherwise the title is shown as plain text. Only a matching
						// reply closes the request.
						if (packets[i].getRecordString((short) 2) != null)
						{
							MainCanvas.errorIcon = 28;
							canvas.confirmMenu = new ScrollMenu(canvas, 22, "Confirm", 0);
							canvas.confirmMenu.wrapText(packets[i].getRecordString((short) 2));
							canvas.setScreen(22);
						} else
							canvas.showText(MainCanvas.confirmTitle);
						if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0))
						{
							MainCanvas.screenId = 10;
							canvas.statusBar.hide();
							responseReceived = true;
							notify();
						}
						break;
					case 906:
						if (request != null && (packets[i].getSequence() == request.getSequence() || packets[i].getSequence() <= 0))
						{
						    // The reply is kept on the canvas so sendServiceSetup can resend it as
						    // 907. The current step, 85 to 88, picks which setup form to build and
						    // which record pre-fills its account.
						    canvas.pendingPacket = packets[i];
						    if (canvas.step == 85) {
						        canvas.currentForm = new FormView("MSN Setup", 22, "MSN");
						        if (packets[i].getRecordString((short) 15) != null)
						            canvas.currentForm.setCredentials(packets[i].getRecordString((short) 15), null);
						    } else if (canvas.step == 86) {
						        canvas.currentForm = new FormView("Yahoo! Setup", 22, "Yahoo!");
						        if (packets[i].getRecordString((short) 18) != null)
						            canvas.currentForm.setCredentials(packets[i].getRecordString((short) 18), null);
						    } else if (canvas.step == 88) {
						        canvas.currentForm = new FormView("AIM Setup", 22, "AIM");
						        if (packets[i].getRecordString((short) 21) != null)
						            canvas.currentForm.setCredentials(packets[i].getRecordString((short) 21), null);
						    } else if (canvas.step == 87) {
						        canvas.currentForm = new FormView("Gtalk Setup", 22, "Google Talk");
						        if (packets[i].getRecordString((short) 24) != null)
						            canvas.currentForm.setCredentials(packets[i].getRecordString((short) 24), null);
						    }
						    MainCanvas.screenId = 22;
							canvas.setScreen(0);
							responseReceived = true;
							notify();
						}
						break;
					case 911:
					    int type;
					    // Types 1 to 5 insert into the five canvas list menus, each under its own
					    // menu's lock. Types 6 and 8 to 14 append a Header to the matching
					    // notification list. Any other type builds a Header and drops it.
					    switch (type = packets[i].getRecordInt((short) 1))
					    {
					        case 1:
					            synchronized (canvas.friendsMenu)
					            {
									canvas.friendsMenu.insertItem(-1, packets[i].getRecordInt((short) 2).intValue(), packets[i].getRecordString((short) 3).toString(), (byte) 1, packets[i].getRecordString((short) 4).toString());
								}
					            break;
						    case 2:
								synchronized (canvas.groupsMenu)
					            {
									canvas.groupsMenu.insertItem(-1, packets[i].getRecordInt((short) 2).intValue(), packets[i].getRecordString((short) 3).toString(), (byte) 1, packets[i].getRecordString((short) 4).toString());
								}
								break;
						    case 3:
								synchronized (canvas.onlineMenu)
					            {
									canvas.onlineMenu.insertItem(-1, packets[i].getRecordInt((short) 2).intValue(), packets[i].getRecordString((short) 3).toString(), (byte) 1, packets[i].getRecordString((short) 4).toString());
								}
								break;
						    case 4:
								synchronized (canvas.awayMenu)
					            {
									canvas.awayMenu.insertItem(-1, packets[i].getRecordInt((short) 2).intValue(), packets[i].getRecordString((short) 3).toString(), (byte) 1, packets[i].getRecordString((short) 4).toString());
								}
								break;
						    case 5:
								synchronized (canvas.offlineMenu)
					            {
									canvas.offlineMenu.insertItem(-1, packets[i].getRecordInt((short) 2).intValue(), packets[i].getRecordString((short) 3).toString(), (byte) 1, packets[i].getRecordString((short) 4).toString());
								}
								break;
						    default:
						        Header notifyItem = new Header(-1, packets[i].getRecordString((short) 3).toString(), (byte) 1, null, packets[i].getRecordInt((short) 2), packets[i].getRecordString((short) 4).toString());
								if (type == 9)
								{
									synchronized (MainCanvas.notifyList9)
					                {
										MainCanvas.notifyList9.addElement(notifyItem);
									}
								} else if (type == 6)
								{
									synchronized (MainCanvas.notifyList6)
					                {
										MainCanvas.notifyList6.addElement(notifyItem);
									}
								} else if (type == 10)
								{
									synchronized (MainCanvas.notifyList10)
					                {
										MainCanvas.notifyList10.addElement(notifyItem);
									}
								} else if (type == 11)
								{
									synchronized (MainCanvas.notifyList11)
					                {
										MainCanvas.notifyList11.addElement(notifyItem);
									}
								} else if (type == 12)
								{
									synchronized (MainCanvas.notifyList12)
					                {
										MainCanvas.notifyList12.addElement(notifyItem);
									}
								} else if (type == 13)
								{
									synchronized (MainCanvas.notifyList13)
					                {
										MainCanvas.notifyList13.addElement(notifyItem);
									}
								} else if (type == 14)
								{
									synchronized (MainCanvas.notifyList14)
					                {
										MainCanvas.notifyList14.addElement(notifyItem);
									}
								} else if (type == 8)
								{
									synchronized (MainCanvas.notifyList8)
					                {
										MainCanvas.notifyList8.addElement(notifyItem);
									}
								}
								break;
						}
						break;
					case 912:
					    // Saves the value as setting 14, stores the bytes and persists the
					    // settings. Setting 14 is sent later as record 14 of the login request.
					    MainCanvas.setSetting(14, packets[i].getRecordInt((short) 1).intValue());
						MainCanvas.storeBytes(packets[i].getRecordBytes((short) 2));
						MainCanvas.saveSettings();
						break;
					case 914:
						synchronized (EmoticonPicker.cache)
						{
							// Registers the emoticon under the cache lock and ends any wait,
							// without checking the sequence.
							EmoticonPicker.register(packets[i].getRecordString((short) 1), packets[i].getRecordString((short) 2), packets[i].getRecordString((short) 3), packets[i].getRecordBytes((short) 4));
							canvas.refreshView();
						}
						responseReceived = true;
						notify();
						break;
					case 915:
						EmoticonPicker.resetSettings();
						break;
					case 916:
						MainCanvas.showMessage(packets[i].getRecordString((short) 1), packets[i].getRecordString((short) 2));
						break;
					case 920:
						// Value 1 clears the contact panel selection, and 3 resets the emoticon
						// settings. A repaint follows in every case.
						switch (packets[i].getRecordInt((short) 1))
						{
							case 1:
								canvas.contactPanel.setSelectedIndex(-1);
								break;
							case 3:
								EmoticonPicker.resetSettings();
								break;
							default:
								break;
						}
						canvas.repaint();
						break;
					default:
						break;
				}
			}
		} else if (request != null)
		{
			// No packets at all for a pending request are treated as a failed request and shown as
			// a connection alert.
			canvas.statusBar.hide();
			canvas.showAlert("Connection Error. Please go to HELP on http://wap.service.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.errorIcon, "Error", canvas.statusBar.spinnerId(), MainCanvas.screenId, 21);
		}
		canvas.repaint();
	}

	/**
	 * Reports a lost connection with the given text appended. During sign-in it also drops the
	 * connection and restores Main.state from setting 10. run calls it when handling a reply
	 * throws.
	 */
	public final void handleDisconnect(String debug)
	{
		canvas.statusBar.hide();
		canvas.showAlert(new StringBuffer().append("Unexpected disconnection. Please reconnect.").append(debug).toString(), MainCanvas.errorIcon, "Error", -1, MainCanvas.screenId, 21);
		if (signingIn)
		{
			if (connection != null)
			{
				connection.disconnect();
				connection = null;
				Main.state = MainCanvas.getIntSetting(10);
			}
			signingIn = false;
		}

		canvas.clearInput();
		canvas.hideMenu();
		canvas.repaint();
	}

	/**
	 * Loops forever. Each pass takes one request, sends it, and either handles the returned
	 * packets directly or waits on this object until another thread delivers them. seq grows by
	 * one on each pass that reaches a send.
	 */
	public final void run()
	{
		long lastActiveTime = 0;
		Packet packet;
		short seq = 0;
		while (true)
		{
			synchronized (pendingPackets)
			{
				if (pendingPackets.isEmpty())
				{
					// Idle while logged in: poll the server after the timeout
					if (loggedIn && System.currentTimeMillis() - lastActiveTime > (Main.state == Main.STATE_OFFLINE ? 5000 : 60000))
					{
						// When offline, a tick runs with no request every 5 seconds. When online,
						// a type-2 packet goes out after 60 seconds without counted activity.
						if (Main.state == Main.STATE_OFFLINE)
						{
							currentRequest = null;
						} else if (Main.state == Main.STATE_ONLINE)
						{
							packet = new Packet((short) 2);
							currentRequest = packet;
							currentRequest.setSequence((short) (seq % 32767 + 1));
						}
					} else
					{
						try
						{
							// Times out after one second so the idle check runs again even when
							// nothing is enqueued.
							pendingPackets.wait(1000);
						} catch (Exception e) {}
						continue;
					}
				} else
				{
					currentRequest = (Packet) pendingPackets.firstElement();
					// Sequences run from 1 to 32767 while seq counts up from 0: seq 0 gives 1, seq
					// 32766 gives 32767, and seq 32767 gives 1 again.
					currentRequest.setSequence((short) (seq % 32767 + 1));
					pendingPackets.removeElementAt(0);
				}
			}
			// Cleared before sending, so a reply handled while sendRequest runs still counts.
			responseReceived = false;
			Packet packets[];
			try
			{
				if (connect())
				{
					synchronized (this)
					{
						// Media queries (999) use fetchMedia, and every other request goes through
						// sendRequest.
						if (currentRequest != null && currentRequest.getRoomId() == 999)
						{
							packets = connection.fetchMedia(currentRequest);
						}
						else
							packets = connection.sendRequest(currentRequest);
						// Traffic for 998 and 999 does not reset the idle timer, so on its own it
						// does not delay keep-alives.
						if (currentRequest == null || (currentRequest.getRoomId() != 999 && currentRequest.getRoomId() != 998)) {
							lastActiveTime = System.currentTimeMillis();
						}
						// Null packets while online mean the reply arrives later. wait releases
						// this monitor, so handlePackets or signalResponse can run on another
						// thread and end the wait early.
						if (Main.state == Main.STATE_ONLINE && packets == null)
						{
							try
							{
								// Awaiting response
								if (currentRequest.getRoomId() == 400) {
									wait(90000);
								} else {
									wait(60000);
								}
							} catch (Exception e) {
							}
							// With no reply in time, a built 301 carrying the request id is
							// handled. It ends the session only during sign-in.
							if (!responseReceived)
							{
								Packet reconnMsg;
								reconnMsg = new Packet((short) 301);
								reconnMsg.addRecord(new Attribute((short) 1, new StringBuffer().append("Connection to server is lost. Please reconnect.").append(currentRequest.getRoomId()).toString()));
								try {
									handlePackets(new Packet[] {reconnMsg});
								} catch (Exception e) {
									handleDisconnect(e.getMessage());
								}
							}
						}
						else
						{
							try
							{
							    handlePackets(packets);
							} catch (Exception e) {
								handleDisconnect(e.getMessage());
							}
						}
					}
				} else
				{
					// A false result from connect is sent down the error path below.
					throw new Exception("Connection Error. Please go to HELP on http://wap.service.example for info on how to setup your mobile phone.");
				}
			} catch (Exception e)
			{
				// Any failure becomes a reply 0 with the message in record 2, so handlePackets
				// shows it through its error handling for the current request.
				Packet handlePackets;
				handlePackets = new Packet((short) 0);
				handlePackets.addRecord(new Attribute((short) 2, e.getMessage()));
				try {
					handlePackets(new Packet[] {handlePackets});
				} catch (Exception f) {
					handleDisconnect(e.getMessage());
				}
			}
			// Counts every pass that reached a send, failed ones included.
			seq++;
		}
	}
}
