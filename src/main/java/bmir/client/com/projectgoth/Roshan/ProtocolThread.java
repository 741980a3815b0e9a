/*
 * Runs the client's request/response exchange with the messaging server on its own thread. The
 * send methods build typed packets of numbered fields and append them to pendingQueue. run() takes
 * them in order, stamps each with a version from its sequence counter, connects on demand and
 * sends it, and sends keep-alive polls when the queue is empty and the session is connected.
 * Server replies, plus error packets that run() builds from exceptions and timeouts, go to
 * processPackets, which matches them to currentPacket by version and updates MainCanvas, the
 * contact list and the room manager. run() waits on this object, and processPackets and wakeUp set
 * responseReceived and notify to end that wait.
 */
package bmir.client.com.projectgoth.Roshan;

import bmir.ui.AccountField;
import bmir.ui.ContactList;
import bmir.ui.ContactList2;
import bmir.ui.EmoticonPicker;
import bmir.ui.FormScreen;
import bmir.ui.ItemData;
import bmir.ui.MenuList;
import bmir.ui.Packet;
import bmir.ui.Record;
import storage.RecordStoreHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A Thread subclass: nothing is sent until start() runs run(), and the constructor only stores
 * collaborators, so packets queued before start() simply wait in pendingQueue.
 */
public final class ProtocolThread extends Thread {
  /**
   * Index 0 is the username and index 1 the password, as filled by loadCredentials. sendMessage
   * uses index 0 as the sender and the 201 challenge handler hashes index 1. loadCredentials
   * replaces the whole array, so either element can be null after a failed load.
   */
  public static String[] credentials = new String[2];
  /**
   * FIFO of packets built by the send methods on caller threads and taken from the front by run().
   * It is also the monitor run() waits on while idle, which is why enqueue notifies it.
   */
  private Vector pendingQueue = new Vector();
  /**
   * Created lazily by connect() and set back to null after a failed connect, a rejected login, a
   * 301 during login or a finished connection test, so the next connect() builds a fresh one.
   */
  private ServerConnection connection;
  /**
   * The canvas whose fields, menus and dialogs processPackets changes directly; most UI reactions
   * to replies go through it.
   */
  private MainCanvas appState;
  private ContactList roomManager;
  private Main midlet;
  private ContactList2 contactList;

  /**
   * The request run() last sent, or null for an idle-mode poll; processPackets reads it as the
   * request that incoming replies answer.
   */
  private Packet currentPacket = null;
  /**
   * Cleared by run() before each send and set under this object's monitor by processPackets or
   * wakeUp; run() checks it after a timed wait to decide whether the server answered at all.
   */
  private boolean responseReceived = false;
  /**
   * Becomes true only when a 403 reply arrives, and false on a rejected login or a 301 during
   * login; run() sends keep-alive polls only while it is true.
   */
  private boolean connected = false;
  /**
   * True from the 203 login reply until a login error, a 301 or a disconnect; while it is set,
   * those events also drop the connection and restore Main.mode from setting 10.
   */
  private boolean loggingIn = false;

  /**
   * Static scratch handles for loadCredentials and saveCredentials; each call reassigns the ones
   * it uses, and neither method reads back a value left by an earlier call.
   */
  private static RecordStore signInStore = null;
  private static RecordStore saveStore = null;
  private static boolean loginOk = true;
  private static DataInputStream signInReader = null;

  private static ByteArrayOutputStream signInBuffer = null;
  private static DataOutputStream signInWriter = null;
  /**
   * pushMessage is the contact built by the latest 402 packet; lastMessage is the contact being
   * moved by a 411 reply.
   */
  private static ItemData pushMessage = null;
  private static ItemData lastMessage = null;

  /**
   * Only stores the collaborators; no connection is opened until run() sends the first packet.
   */
  public ProtocolThread(MainCanvas canvas, Main midlet, ContactList2 contactList, ContactList roomManager) {
    this.appState = canvas;
    this.midlet = midlet;
    this.roomManager = roomManager;
    this.contactList = contactList;
  }

  /**
   * Returns false only when connecting to the gateway chosen on screen 13, or to the saved server
   * setting, throws; that path leaves connection null and run() turns the false into a connection
   * error. Outside online mode, or when already connected, it only makes sure a ServerConnection
   * object exists and returns true.
   */
  private boolean connect() {
    if (this.connection == null) {
      this.connection = new ServerConnection(this);
    }

    if (Main.mode == Main.modeOnline && !this.connection.isConnected()) {
      // Screen 13 connects to the host and port held in ServerConnection.gatewayHost and
      // protocolVersion; a 3 reply to that test later saves this pair as server settings 1 and 2.
      if (MainCanvas.currentScreen == 13) {
        try {
          this.connection.connect(new StringBuffer("socket://").append(ServerConnection.gatewayHost).append(":").append(ServerConnection.protocolVersion).toString());
        } catch (Exception e) {
          this.connection.disconnect();
          this.connection = null;
          return false;
        }
      } else if (MainCanvas.getServerSetting(1) == null) {
        try {
          this.connection.connect("socket://gateway.messenger.example:25");
          ServerConnection.gatewayHost = "gateway.messenger.example";
          ServerConnection.protocolVersion = "25";
        } catch (Exception e) {
          this.connection.disconnect();
          this.connection = null;
          this.connection = new ServerConnection(this);

          try {
            this.connection.connect("socket://gateway.messenger.example:9119");
            ServerConnection.gatewayHost = "gateway.messenger.example";
            ServerConnection.protocolVersion = "9119";
          } catch (Exception e1) {
            // If both ports fail, the mode drops to idle and a fresh, unconnected ServerConnection
            // is left in place, and the method still returns true.
            this.connection.disconnect();
            Main.mode = Main.modeIdle;
            this.connection = new ServerConnection(this);
          }
        }
      } else {
        try {
          this.connection.connect(new StringBuffer("socket://").append(MainCanvas.getServerSetting(1)).append(":").append(MainCanvas.getServerSetting(2)).toString());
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
   * Appends under the queue's monitor and notifies it, which cuts short the one-second idle wait
   * in run() so the packet goes out without waiting for the poll interval.
   */
  private void enqueue(Packet packet) {
    synchronized(this.pendingQueue) {
      this.pendingQueue.addElement(packet);
      this.pendingQueue.notify();
    }
  }

  /**
   * Reads record 1 of the SignIn store as two UTF strings, username then password, the order
   * saveCredentials writes them. Returns false if the store or record is missing, reading throws,
   * or either string is null; credentials is replaced first, so a failure leaves nulls rather than
   * the old values.
   */
  public static boolean loadCredentials() {
    signInStore = null;
    loginOk = true;
    credentials = new String[2];
    signInReader = null;

    try {
      signInStore = RecordStoreHelper.openStore("SignIn", false, 57, 2);
      signInReader = new DataInputStream(new ByteArrayInputStream(signInStore.getRecord(1)));
      credentials[0] = signInReader.readUTF();
      credentials[1] = signInReader.readUTF();
      signInReader.close();
    } catch (Exception e) {
      loginOk = false;
    } finally {
      // closeStore is called on every path, including when opening failed and signInStore is still
      // null.
      MainCanvas.closeStore(signInStore);
    }

    if (credentials[0] == null || credentials[1] == null) {
      loginOk = false;
    }

    return loginOk;
  }

  /**
   * Deletes and recreates the SignIn store so the one record added here becomes record 1, the
   * record loadCredentials reads. All failures are swallowed, so callers reload the credentials to
   * learn what was stored.
   */
  private static void saveCredentials(String username, String password) {
    saveStore = null;

    try {
      // Deleting a store that does not exist throws; that is ignored because only an empty store
      // is needed before the add.
      RecordStoreHelper.deleteStore("SignIn", 57, 2);
    } catch (RecordStoreException e) {
    }

    try {
      saveStore = RecordStoreHelper.openStore("SignIn", true, 57, 2);
      signInBuffer = new ByteArrayOutputStream();
      signInWriter = new DataOutputStream(signInBuffer);
      signInWriter.writeUTF(username);
      signInWriter.writeUTF(password);
      signInWriter.close();
      // Record layout is writeUTF(username) then writeUTF(password), each a two-byte length
      // followed by modified UTF-8 bytes.
      saveStore.addRecord(signInBuffer.toByteArray(), 0, signInBuffer.size());
      signInBuffer.close();
    } catch (Exception e) {
    } finally {
      MainCanvas.closeStore(saveStore);
    }

  }

  /**
   * Type 103 with the five values in fields 1 to 5 in argument order. On a type 1 reply fields 1
   * and 2 become the stored credentials; on a 104 reply fields 1 to 3 refill the registration
   * form.
   */
  public final void sendRegistration(String username, String password, String mobileNumber, String field4, String field5) {
    Packet packet;
    (packet = new Packet((short)103)).addField(new AccountField((short)1, username));
    packet.addField(new AccountField((short)2, password));
    packet.addField(new AccountField((short)3, mobileNumber));
    packet.addField(new AccountField((short)4, field4));
    packet.addField(new AccountField((short)5, field5));
    this.enqueue(packet);
  }

  /**
   * Generic packet of the given type with one string in field 1; processPackets matches the reply
   * by type, for example a 205 success reads field 1 back as the caller number.
   */
  public final void sendRequest(short type, String value) {
    Packet packet;
    (packet = new Packet(type)).addField(new AccountField((short)1, value));
    this.enqueue(packet);
  }

  /**
   * Sends type 998 with the text in field 1 and extra in field 2 only when non-null. run() does
   * not restart the keep-alive timer after a 998, and a type 1 reply to it only sets
   * MainCanvas.loadingPhase to 1, without the version check.
   */
  public final void sendTextRequest(short type, String text, String extra) {
    Packet packet;
    (packet = new Packet((short)998)).addField(new AccountField((short)1, text));
    if (extra != null) {
      packet.addField(new AccountField((short)2, extra));
    }

    this.enqueue(packet);
  }

  /**
   * Type 504 with field 1 fixed at 1, the bytes in field 2 and the format in field 4; a type 1
   * reply opens the page named in its field 1, or MainCanvas.homeUrl when that field is absent.
   */
  public final void sendBinary(short type, byte[] data, short format) {
    Packet packet;
    (packet = new Packet((short)504)).addField(new AccountField((short)1, (short)1));
    packet.addField(new AccountField((short)2, data));
    packet.addField(new AccountField((short)4, format));
    this.enqueue(packet);
  }

  /**
   * Type 910 with the kind byte in field 1. The reply handler reads that byte back from
   * currentPacket to choose which MainCanvas URL to store: 1 home, 3 profile, 4 account, 5
   * community, 6 photo; kind 2 stores nothing and opens the page with mode 44 instead of 48.
   */
  public final void sendProfileField(byte kind, String value) {
    Packet packet;
    (packet = new Packet((short)910)).addField(new AccountField((short)1, kind));
    if (value != null) {
      packet.addField(new AccountField((short)2, value));
    }

    this.enqueue(packet);
  }

  /**
   * Type 101 carrying screen width and then screen height; both values are added with field id 1,
   * in that order.
   */
  public final void sendSignOff() {
    Packet packet;
    (packet = new Packet((short)101)).addField(new AccountField((short)1, MainCanvas.screenWidth));
    packet.addField(new AccountField((short)1, MainCanvas.screenHeight));
    this.enqueue(packet);
  }

  /**
   * Type 999 is sent with connection.fetchImage instead of sendRequest and does not restart the
   * keep-alive timer. requestId returns to appState.onData with the reply: sending id 7 yields
   * onData(bytes, 7, field 1 of the reply), or onData(null, 7, -1) when the reply has no field 2.
   */
  public final void sendCounterRequest(String url, int requestId) {
    Packet packet;
    (packet = new Packet((short)999)).addField(new AccountField((short)1, url));
    packet.addField(new AccountField((short)2, requestId));
    this.enqueue(packet);
  }

  /**
   * Type 904 with the query in field 2 only; a success reply switches to screen 15.
   */
  public final void sendSearch(String query) {
    Packet packet;
    (packet = new Packet((short)904)).addField(new AccountField((short)2, query));
    this.enqueue(packet);
  }

  /**
   * Type 417 with the name in field 1 and a state byte in field 2: 2 when on, 1 when off.
   */
  public final void sendToggle(String name, boolean on) {
    Packet packet;
    (packet = new Packet((short)417)).addField(new AccountField((short)1, name));
    packet.addField(new AccountField((short)2, on ? (byte)2 : (byte)1));
    this.enqueue(packet);
  }

  /**
   * The key goes in field 1 and the value in field 2, the reverse of the argument order.
   */
  public final void sendWithType(short type, String value, String key) {
    Packet packet;
    (packet = new Packet(type)).addField(new AccountField((short)1, key));
    packet.addField(new AccountField((short)2, value));
    this.enqueue(packet);
  }

  /**
   * With a roomId the packet is type 752 keyed by id, otherwise type 751 keyed by name; the
   * password goes in field 2 either way. Only a 750 reply to a 751 request is treated as the
   * awaited answer.
   */
  public final void sendJoin(String name, String password, String roomId) {
    Packet packet;
    if (roomId != null) {
      (packet = new Packet((short)752)).addField(new AccountField((short)1, roomId));
    } else {
      (packet = new Packet((short)751)).addField(new AccountField((short)1, name));
    }

    packet.addField(new AccountField((short)2, password));
    this.enqueue(packet);
  }

  /**
   * Persists and reloads the credentials first so credentials[1] holds the password the 201
   * challenge handler later hashes, then builds the type 200 login packet describing the client
   * version, the device and the screen.
   */
  public final void sendLogin(String username, String password) {
    saveCredentials(username, password);
    loadCredentials();
    Packet packet;
    (packet = new Packet((short)200)).addField(new AccountField((short)1, (short)1));
    packet.addField(new AccountField((short)2, (byte)2));
    // Main.version must have the form major.minor with a dot, or substring and parseInt throw; the
    // packed value is major*100+minor, so "4.12" gives 400+12 = 412 and "2.5" gives 205.
    int major = Integer.parseInt(Main.version.substring(0, Main.version.indexOf(".")));
    int minor = Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
    major *= 100;
    packet.addField(new AccountField((short)3, (short)(major + minor)));
    packet.addField(new AccountField((short)5, username));
    // Field 7 is the client id text, e.g. version 4.12 gives J2MEv4.12.165.
    packet.addField(new AccountField((short)7, new StringBuffer("J2MEv").append(Main.version).append(".165").toString()));
    // The platform property is read only while deviceModel is still null and then kept; a platform
    // name containing Sony also sets cameraResize to 1.
    if (MainCanvas.deviceModel == null) {
      try {
        MainCanvas.deviceModel = System.getProperty("microedition.platform");
      } catch (Exception e) {
      }

      if (MainCanvas.deviceModel != null && MainCanvas.deviceModel.indexOf("Sony") != -1) {
        MainCanvas.cameraResize = 1;
      }
    }

    packet.addField(new AccountField((short)8, MainCanvas.deviceModel != null ? MainCanvas.deviceModel : "Unknown"));
    // Field 9 is 99 when setting 13 equals 1 and 1 for any other value.
    if (MainCanvas.getSetting(13) == 1) {
      packet.addField(new AccountField((short)9, (byte)99));
    } else {
      packet.addField(new AccountField((short)9, (byte)1));
    }

    packet.addField(new AccountField((short)11, MainCanvas.lineHeight));
    // Fields 12 and 13 report the usable area: width minus 6 and height minus the title bar, so a
    // 176x208 screen with a 20-pixel title bar sends 170 and 188.
    packet.addField(new AccountField((short)12, MainCanvas.screenWidth - 6));
    packet.addField(new AccountField((short)13, MainCanvas.screenHeight - MainCanvas.titleBarHeight));
    packet.addField(new AccountField((short)14, MainCanvas.getSetting(14)));
    this.enqueue(packet);
  }

  /**
   * option 0 selects type 805, which carries only from and to; any other option selects type 800
   * with callType in field 4 and option in field 5. The 800 success handler reads field 4 again:
   * callType 1 stores both numbers and asks for confirmation.
   */
  public final void sendOffer(String from, String to, int callType, int option) {
    Packet packet;
    if (option == 0) {
      packet = new Packet((short)805);
    } else {
      (packet = new Packet((short)800)).addField(new AccountField((short)4, (byte)callType));
      packet.addField(new AccountField((short)5, (byte)option));
    }

    packet.addField(new AccountField((short)1, from));
    packet.addField(new AccountField((short)2, to));
    this.enqueue(packet);
  }

  /**
   * Resends the packet the 906 handler stored in accountInfo after changing its type to 907 in
   * place, so the stored object itself becomes type 907. The 907 reply handler reads fields 15,
   * 18, 24 and 21 from this same request.
   */
  public final void sendSetupAck() {
    Packet setup;
    (setup = this.appState.accountInfo).type = 907;
    this.enqueue(setup);
  }

  /**
   * Field 1 is the network byte; status and the 1/0 enabled byte are added only for type 206,
   * whose replies drive the account connect chain in processPackets.
   */
  public final void sendImCommand(short type, int network, int status, boolean enabled) {
    Packet packet;
    (packet = new Packet(type)).addField(new AccountField((short)1, (byte)network));
    if (type == 206) {
      packet.addField(new AccountField((short)2, (byte)status));
      packet.addField(new AccountField((short)3, enabled ? (byte)1 : (byte)0));
    }

    this.enqueue(packet);
  }

  /**
   * Clears currentMenu so the 701 replies start a new Chat Rooms menu. A filter routes the replies
   * into appState.chatRooms and ends with buildChatRooms; page -1 leaves out field 2.
   */
  public final void sendRoomSearch(String name, int page, String filter) {
    this.appState.currentMenu = null;
    Packet packet = new Packet((short)700);
    if (name != null) {
      packet.addField(new AccountField((short)1, name));
    }

    if (page != -1) {
      packet.addField(new AccountField((short)2, (byte)page));
    }

    if (filter != null) {
      packet.addField(new AccountField((short)3, filter));
    }

    this.enqueue(packet);
  }

  /**
   * Type 413 with the flags as 1/0 bytes in fields 2 and 4 and the group id in field 3. Its
   * success reply, type 1 or 402, removes element 0 of appState.pendingRequests, the oldest entry
   * the 412 handler queued.
   */
  public final void sendContactRequest(String name, boolean first, boolean second, int groupId) {
    Packet packet;
    (packet = new Packet((short)413)).addField(new AccountField((short)1, name));
    packet.addField(new AccountField((short)2, first ? (byte)1 : (byte)0));
    packet.addField(new AccountField((short)3, groupId));
    packet.addField(new AccountField((short)4, second ? (byte)1 : (byte)0));
    this.enqueue(packet);
  }

  public final void sendTick(int value) {
    Packet packet;
    (packet = new Packet((short)7)).addField(new AccountField((short)1, value));
    this.enqueue(packet);
  }

  /**
   * A packet with only a type; the 203 handler uses it to send type 400, which run() waits on for
   * 90 seconds instead of 60.
   */
  public final void sendEmpty(short type) {
    this.enqueue(new Packet(type));
  }

  /**
   * Sends String.hashCode of the challenge followed by the lowercased password, not the password
   * itself; for challenge "ab" and password "X" the hashed text is "abx". A null challenge becomes
   * the text "null" through String.valueOf.
   */
  private void sendHashedLogin(String password, String challenge) {
    Packet packet;
    (packet = new Packet((short)202)).addField(new AccountField((short)1, (new StringBuffer(String.valueOf(challenge))).append(password.toLowerCase()).toString().hashCode()));
    this.enqueue(packet);
  }

  /**
   * Type 900 with key then value; a success reply shows its field 1 in a Success dialog.
   */
  public final void sendPair(String key, String value) {
    Packet packet;
    (packet = new Packet((short)900)).addField(new AccountField((short)1, key));
    packet.addField(new AccountField((short)2, value));
    this.enqueue(packet);
  }

  /**
   * Type 500 message. Field 2, the sender, is MainCanvas.callerNumber for kind 2 and
   * credentials[0] otherwise; field 3 is fixed at 1 and field 5 is left out when contactId is -1.
   * Field 8 carries data when given, else text. On success kinds 2 and 9 get dialogs and content
   * types 2 and 5 get a Photo Sent! line.
   */
  public final void sendMessage(short kind, String recipient, int contactId, String text, byte[] data, short contentType) {
    Packet packet;
    (packet = new Packet((short)500)).addField(new AccountField((short)1, (byte)kind));
    packet.addField(new AccountField((short)2, kind == 2 ? MainCanvas.callerNumber : credentials[0]));
    packet.addField(new AccountField((short)3, (byte)1));
    packet.addField(new AccountField((short)4, recipient));
    if (contactId != -1) {
      packet.addField(new AccountField((short)5, contactId));
    }

    packet.addField(new AccountField((short)6, contentType));
    if (data == null) {
      packet.addField(new AccountField((short)8, text));
    } else {
      packet.addField(new AccountField((short)8, data));
    }

    this.enqueue(packet);
  }

  /**
   * Like sendMessage, but the sender is always credentials[0], field 3 comes from destinationType
   * and field 5 is never sent; a failure with destinationType above 1 is logged against that
   * destination and recipient.
   */
  public final void sendMessageAlt(short kind, String recipient, String text, int destinationType, byte[] data, short contentType) {
    Packet packet;
    (packet = new Packet((short)500)).addField(new AccountField((short)1, (byte)kind));
    packet.addField(new AccountField((short)2, credentials[0]));
    packet.addField(new AccountField((short)3, (byte)destinationType));
    packet.addField(new AccountField((short)4, recipient));
    packet.addField(new AccountField((short)6, contentType));
    if (data == null) {
      packet.addField(new AccountField((short)8, text));
    } else {
      packet.addField(new AccountField((short)8, data));
    }

    this.enqueue(packet);
  }

  /**
   * Generic packet with one int in field 1; the type 6 reply handler reads this int to pick a
   * form: 1 search room, 2 create room, 4 or 34 make call, 5 registration help.
   */
  public final void sendIntRequest(short type, int value) {
    Packet packet;
    (packet = new Packet(type)).addField(new AccountField((short)1, value));
    this.enqueue(packet);
  }

  /**
   * Type 408 with the name in field 2; a 401 reply to it adds the contact and returns to screen
   * 10.
   */
  public final void sendNotice(String name) {
    Packet packet;
    (packet = new Packet((short)408)).addField(new AccountField((short)2, name));
    this.enqueue(packet);
  }

  /**
   * Type 410 with the id in field 1; on success the entry named in field 2 is removed from the
   * contact list.
   */
  public final void sendNamedInt(String name, int id) {
    Packet packet;
    (packet = new Packet((short)410)).addField(new AccountField((short)1, id));
    packet.addField(new AccountField((short)2, name));
    this.enqueue(packet);
  }

  /**
   * Type 600 with the status byte; a success reply returns to screen 10 and the popup recorded by
   * popupDialog.
   */
  public final void sendStatus(int status) {
    Packet packet;
    (packet = new Packet((short)600)).addField(new AccountField((short)1, (byte)status));
    this.enqueue(packet);
  }

  /**
   * Type 411 moves a contact: on success the selected contact gets attribute 54 set to groupId and
   * is added back, or, if it was not in the list, the entry with contactId is refreshed.
   */
  public final void sendContactAdd(int contactId, int groupId) {
    Packet packet;
    (packet = new Packet((short)411)).addField(new AccountField((short)1, contactId));
    packet.addField(new AccountField((short)2, groupId));
    this.enqueue(packet);
  }

  public final void sendAck() {
    Packet packet;
    (packet = new Packet((short)415)).addField(new AccountField((short)1, (byte)2));
    this.enqueue(packet);
  }

  /**
   * Type 405; each string goes out only when non-null, and field 24 holds the flag as 1/0 only
   * alongside field 12. contactId -1 leaves out field 2. A matching 402 reply adds the returned
   * contact; a type 1 reply returns to screen 10.
   */
  public final void sendContactInfo(String field3, String field8, String field12, String field16, String field14, String field18, String field22, int contactId, boolean flag) {
    Packet packet = new Packet((short)405);
    if (contactId != -1) {
      packet.addField(new AccountField((short)2, contactId));
    }

    if (field3 != null) {
      packet.addField(new AccountField((short)3, field3));
    }

    if (field12 != null) {
      packet.addField(new AccountField((short)12, field12));
      packet.addField(new AccountField((short)24, flag ? (byte)1 : (byte)0));
    }

    if (field14 != null) {
      packet.addField(new AccountField((short)14, field14));
    }

    if (field16 != null) {
      packet.addField(new AccountField((short)16, field16));
    }

    if (field18 != null) {
      packet.addField(new AccountField((short)18, field18));
    }

    if (field22 != null) {
      packet.addField(new AccountField((short)22, field22));
    }

    if (field8 != null) {
      packet.addField(new AccountField((short)8, field8));
    }

    this.enqueue(packet);
  }

  /**
   * Type 407 with contactId always in field 1 and groupId always in field 2, added last; the
   * string fields are optional. A matching 402 reply removes appState.selectedContact and adds the
   * returned contact.
   */
  public final void sendGroupInfo(String field3, String field8, String field12, String field14, String field18, String field16, String field22, int contactId, int groupId) {
    Packet packet;
    (packet = new Packet((short)407)).addField(new AccountField((short)1, contactId));
    if (field3 != null) {
      packet.addField(new AccountField((short)3, field3));
    }

    if (field22 != null) {
      packet.addField(new AccountField((short)22, field22));
    }

    if (field8 != null) {
      packet.addField(new AccountField((short)8, field8));
    }

    if (field12 != null) {
      packet.addField(new AccountField((short)12, field12));
    }

    if (field14 != null) {
      packet.addField(new AccountField((short)14, field14));
    }

    if (field16 != null) {
      packet.addField(new AccountField((short)16, field16));
    }

    if (field18 != null) {
      packet.addField(new AccountField((short)18, field18));
    }

    packet.addField(new AccountField((short)2, groupId));
    this.enqueue(packet);
  }

  /**
   * Ends run()'s reply wait without a reply packet; being synchronized on this object, it can only
   * enter while run() has released the monitor by waiting or is outside its send block.
   */
  public final synchronized void wakeUp() {
    this.responseReceived = true;
    this.notify();
  }

  /**
   * Handles one batch of server packets in order against currentPacket, the request in flight. A
   * reply counts as the answer when its version equals the request's or is zero or below; answers
   * set responseReceived and notify so run() stops waiting, while pushes such as 404 presence only
   * update state. It normally ends by repainting the canvas.
   */
  public final synchronized void processPackets(Packet[] packets) {
    Packet request;
    // After a type 300 request any batch, even a null one, exits the application before any reply
    // is examined.
    if ((request = this.currentPacket) != null && request.getType() == 300) {
      this.midlet.exit();
      return;
    }

    if (packets != null) {
      for(int i = 0; i < packets.length; ++i) {
        switch(packets[i].getType()) {
          // Type 0 is an error reply with the message in field 2; run() also builds type 0 packets
          // from exceptions. Without a pending request it is ignored.
          case 0:
            if (request != null) {
              this.appState.popupDialog.hide();
              switch(request.getType()) {
                case 200:
                  // A rejected login closes the connection and restores Main.mode from setting 10,
                  // so the next attempt reconnects from scratch.
                  this.connected = false;
                  if (this.connection != null) {
                    this.connection.disconnect();
                    this.connection = null;
                    Main.mode = MainCanvas.getSetting(10);
                  }

                  this.appState.showDialog(packets[i].getStringValue((short)2), MainCanvas.pendingMode, "Error", this.appState.popupDialog.getReturnPopup(), MainCanvas.currentScreen, 21);
                  this.loggingIn = false;
                  break;
                case 206:
                  this.appState.showDialog(packets[i].getStringValue((short)2), MainCanvas.pendingMode, "Error", this.appState.popupDialog.getReturnPopup(), MainCanvas.currentScreen, 21);
                  // During connect stage 1 a failure still advances to the next account type and
                  // reconnects, the same chain as on success: 85, 86, 87, 88, then 89, which
                  // starts nothing. A failure at 86, for instance, sets yahooEnabled, switches to
                  // 87 and calls startConnect.
                  if (this.appState.connectStage == 1) {
                    if (this.appState.accountType == 85) {
                      MainCanvas.msnEnabled = true;
                      this.appState.accountType = 86;
                      this.appState.startConnect();
                    } else if (this.appState.accountType == 86) {
                      MainCanvas.yahooEnabled = true;
                      this.appState.accountType = 87;
                      this.appState.startConnect();
                    } else if (this.appState.accountType == 87) {
                      MainCanvas.gtalkEnabled = true;
                      this.appState.accountType = 88;
                      this.appState.startConnect();
                    } else if (this.appState.accountType == 88) {
                      MainCanvas.aimEnabled = true;
                      this.appState.accountType = 89;
                      this.appState.startConnect();
                    }
                  }
                  break;
                case 300:
                  this.midlet.exit();
                  break;
                case 500:
                  // For a failed message, kinds 1, 4, 5, 6 and 8 add an Error line to the room
                  // manager, keyed by contact id when field 5 exists, else by destination type and
                  // recipient when field 3 is above 1, else by recipient alone; kinds 2 and 9 show
                  // a dialog.
                  switch((short)request.getByteValue((short)1).byteValue()) {
                    case 1:
                    case 4:
                    case 5:
                    case 6:
                    case 8:
                      if (request.getIntValue((short)5) != null) {
                        this.roomManager.addMessage(2, request.getIntValue((short)5).intValue(), packets[i].getStringValue((short)2), request.getByteValue((short)1).byteValue(), request.getStringValue((short)4).toString(), "Error", 1, null, null, (short)1, -1, -1);
                      } else if (request.getByteValue((short)3) != null && request.getByteValue((short)3).byteValue() > 1) {
                        this.roomManager.addMessage(2, -1, packets[i].getStringValue((short)2), request.getByteValue((short)1).byteValue(), null, "Error", request.getByteValue((short)3).byteValue(), request.getStringValue((short)4), null, (short)1, -1, -1);
                      } else {
                        this.roomManager.addMessage(2, -1, packets[i].getStringValue((short)2), request.getByteValue((short)1).byteValue(), request.getStringValue((short)4).toString(), "Error", 1, null, null, (short)1, -1, -1);
                      }
                      break;
                    case 2:
                    case 9:
                      this.appState.showDialog(packets[i].getStringValue((short)2), MainCanvas.pendingMode, "Error", this.appState.popupDialog.getReturnPopup(), MainCanvas.currentScreen, 21);
                      break;
                    default:
                      break;
                  }
                  break;
                case 913:
                  synchronized(EmoticonPicker.cache) {
                    // The missing emoticon is recorded with the fallback image from
                    // loadEmoticon(41), under the same EmoticonPicker.cache lock the 914 handler
                    // uses when adding one.
                    EmoticonPicker.markMissing(request.getStringValue((short)1), MainCanvas.loadEmoticon(41), null, "not found");
                    this.appState.clearInputText();
                  }
                  break;
                default:
                  this.appState.showDialog(packets[i].getStringValue((short)2), MainCanvas.pendingMode, "Error", this.appState.popupDialog.getReturnPopup(), MainCanvas.currentScreen, 21);
                  break;
              }

              // Any error answer to a pending request releases run()'s wait, whatever the request
              // type.
              this.responseReceived = true;
              this.notify();
            }
            break;
          // Type 1 is a success reply; 998 and 999 requests accept it without the version check,
          // while every other request needs a matching version.
          case 1:
            if (request != null && request.getType() == 998) {
              MainCanvas.loadingPhase = 1;
              this.responseReceived = true;
              this.notify();
            } else if (request != null && request.getType() == 999) {
              if (packets[i].getBytesValue((short)2) != null) {
                this.appState.onData(packets[i].getBytesValue((short)2), request.getIntValue((short)2).intValue(), packets[i].getIntValue((short)1).intValue());
              } else {
                this.appState.onData((byte[])null, request.getIntValue((short)2).intValue(), -1);
              }

              this.responseReceived = true;
              this.notify();
            } else if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              this.appState.popupDialog.hide();
              switch(request.getType()) {
                case 103:
                  // Registration succeeded, so the username and password the request carried
                  // become the stored credentials.
                  saveCredentials(request.getStringValue((short)1), request.getStringValue((short)2));
                  loadCredentials();
                  this.appState.showDialog(packets[i].getStringValue((short)1), 12, "Success", 0, 15, 20);
                  break;
                case 204:
                  MainCanvas.accountActivated = true;
                  this.appState.showDialog(packets[i].getStringValue((short)1), 18, "Success", 0, 10, 20);
                  break;
                case 205:
                  this.appState.setActivePopup(0);
                  MainCanvas.currentScreen = 41;
                  MainCanvas.callerNumber = request.getStringValue((short)1);
                  break;
                case 206:
                  // In connect stage 1 accounts are set up as a chain, each success enabling the
                  // current network flag and starting the next account type; outside that stage
                  // only the current flag is set and screen 10 is shown.
                  if (this.appState.connectStage == 1) {
                    if (this.appState.accountType == 85) {
                      MainCanvas.msnEnabled = true;
                      this.appState.accountType = 86;
                      this.appState.startConnect();
                    } else if (this.appState.accountType == 86) {
                      MainCanvas.yahooEnabled = true;
                      this.appState.accountType = 87;
                      this.appState.startConnect();
                    } else if (this.appState.accountType == 87) {
                      MainCanvas.gtalkEnabled = true;
                      this.appState.accountType = 88;
                      this.appState.startConnect();
                    } else if (this.appState.accountType == 88) {
                      MainCanvas.aimEnabled = true;
                      this.appState.accountType = 89;
                      this.appState.startConnect();
                    }
                  } else {
                    MainCanvas.currentScreen = 10;
                    this.appState.setActivePopup(0);
                    if (this.appState.accountType == 85) {
                      MainCanvas.msnEnabled = true;
                    } else if (this.appState.accountType == 86) {
                      MainCanvas.yahooEnabled = true;
                    } else if (this.appState.accountType == 87) {
                      MainCanvas.gtalkEnabled = true;
                    } else if (this.appState.accountType == 88) {
                      MainCanvas.aimEnabled = true;
                    }
                  }
                  break;
                case 302:
                  MainCanvas.currentScreen = 10;
                  this.appState.setActivePopup(24);
                  this.appState.buildMenus();
                  break;
                case 405:
                  this.appState.setActivePopup(0);
                  MainCanvas.currentScreen = 10;
                  break;
                case 406:
                case 409:
                case 410:
                case 413:
                case 414:
                  // 406 and 409 remove the selected or the group contact, 410 removes the entry
                  // named in field 2, and 413 or 414 consume the oldest request queued by the 412
                  // handler.
                  if (request.getType() == 406) {
                    this.contactList.removeContact(this.appState.selectedContact);
                  } else if (request.getType() == 409) {
                    this.contactList.removeContact(this.appState.groupContact);
                  } else if (request.getType() == 410) {
                    this.contactList.removeEntry(request.getStringValue((short)2));
                  } else if (request.getType() == 413 || request.getType() == 414) {
                    synchronized(this.appState.pendingRequests) {
                      this.appState.pendingRequests.removeElementAt(0);
                    }
                  }

                  MainCanvas.currentScreen = 10;
                  this.appState.setActivePopup(0);
                  break;
                case 411:
                  // The selected contact is removed and re-added with attribute 54 set to the
                  // group id from request field 2, so moving to group 3 stores "3"; if removal
                  // fails, the entry with the contact id is refreshed instead.
                  lastMessage = this.appState.selectedContact;
                  if (this.contactList.removeContact(this.appState.selectedContact)) {
                    lastMessage.setAttribute(54, (new StringBuffer()).append(request.getIntValue((short)2).intValue()).toString());
                    this.contactList.addContact(lastMessage, true, false);
                  } else {
                    this.contactList.refresh(this.contactList.indexOfContact(request.getIntValue((short)1).intValue()));
                  }

                  this.appState.setActivePopup(0);
                  break;
                case 417:
                case 703:
                case 705:
                case 706:
                case 709:
                case 710:
                case 752:
                  this.appState.setActivePopup(0);
                  // Replies to 703 and 705 also open a chat for request field 1, staying on screen
                  // 6 or 10 and otherwise switching to 10.
                  if (request.getType() == 703 || request.getType() == 705) {
                    if (MainCanvas.currentScreen != 10 && MainCanvas.currentScreen != 6) {
                      MainCanvas.currentScreen = 10;
                    }

                    MainCanvas.openChat(request.getStringValue((short)1));
                  }
                  break;
                case 500:
                  // SMS (kind 2) and mail (kind 9) show dialogs, and content types 2 and 5 post
                  // Photo Sent!; any other message returns from processPackets at once after
                  // waking run(), so later packets in the batch and the final repaint are skipped.
                  if ((short)request.getByteValue((short)1).byteValue() == 2) {
                    this.appState.showDialog("Your SMS has been sent.", 43, "Sending SMS...", 0, MainCanvas.currentScreen, 20);
                  } else if ((short)request.getByteValue((short)1).byteValue() == 9) {
                    this.appState.showDialog(packets[i].getStringValue((short)1), 43, "Send Mail", 0, MainCanvas.currentScreen, 20);
                  } else if (request.getShortValue((short)6) != null && (request.getShortValue((short)6).shortValue() == 2 || request.getShortValue((short)6).shortValue() == 5)) {
                    this.roomManager.addMessage(2, request.getIntValue((short)5) != null ? request.getIntValue((short)5).intValue() : -1, "Photo Sent!", request.getByteValue((short)1).byteValue(), request.getStringValue((short)4) != null ? request.getStringValue((short)4).toString() : null, "Info", request.getByteValue((short)3).byteValue(), request.getStringValue((short)4), null, (short)1, -1, -1);
                  } else {
                    this.responseReceived = true;
                    this.notify();
                    return;
                  }
                  break;
                case 504:
                  if (packets[i].getStringValue((short)1) != null) {
                    this.appState.openPage(packets[i].getStringValue((short)1), null, 48);
                  } else {
                    this.appState.openPage(MainCanvas.homeUrl, null, 48);
                  }
                  break;
                case 600:
                  MainCanvas.currentScreen = 10;
                  this.appState.setActivePopup(this.appState.popupDialog.getReturnPopup());
                  break;
                case 704:
                case 753:
                  this.appState.setActivePopup(0);
                  this.roomManager.closeRoom();
                  break;
                case 800:
                  // Call type 1 stores the from and to numbers and asks for confirmation with
                  // pendingMode 29; other call types just report success.
                  if (request.getByteValue((short)4).byteValue() == 1) {
                    MainCanvas.phoneNumber = request.getStringValue((short)1);
                    MainCanvas.callbackNumber = request.getStringValue((short)2);
                    MainCanvas.pendingMode = 29;
                    this.appState.confirmDialog = new MenuList(this.appState, 22, "Confirm", 0);
                    this.appState.confirmDialog.wrapText(packets[i].getStringValue((short)1));
                    this.appState.setActivePopup(22);
                  } else {
                    this.appState.showDialog(packets[i].getStringValue((short)1), 16, "Success", 0, 10, 20);
                  }
                  break;
                case 805:
                  this.appState.showDialog(packets[i].getStringValue((short)1), 43, "Info", 0, MainCanvas.currentScreen, 20);
                  break;
                case 900:
                  this.appState.showDialog(packets[i].getStringValue((short)1), 16, "Success", 0, 10, 20);
                  break;
                case 904:
                  this.appState.setActivePopup(0);
                  MainCanvas.currentScreen = 15;
                  break;
                case 907:
                  // Stage 3 clears the signed-in flag for the current account type and moves to
                  // stage 4. Otherwise each field present in the resent setup packet sets a flag:
                  // 15 msnSignedIn, 18 yahooSignedIn, 24 gtalkSignedIn, 21 aimSignedIn.
                  if (this.appState.connectStage == 3) {
                    if (this.appState.accountType == 85) {
                      MainCanvas.msnSignedIn = false;
                    }

                    if (this.appState.accountType == 86) {
                      MainCanvas.yahooSignedIn = false;
                    }

                    if (this.appState.accountType == 87) {
                      MainCanvas.gtalkSignedIn = false;
                    }

                    if (this.appState.accountType == 88) {
                      MainCanvas.aimSignedIn = false;
                    }

                    this.appState.connectStage = 4;
                    this.appState.buildMenus();
                  } else {
                    if (request.getStringValue((short)15) != null) {
                      MainCanvas.msnSignedIn = true;
                    }

                    if (request.getStringValue((short)18) != null) {
                      MainCanvas.yahooSignedIn = true;
                    }

                    if (request.getStringValue((short)24) != null) {
                      MainCanvas.gtalkSignedIn = true;
                    }

                    if (request.getStringValue((short)21) != null) {
                      MainCanvas.aimSignedIn = true;
                    }

                    if (this.appState.connectStage == 0) {
                      this.appState.handleConnectStep(3);
                    } else {
                      this.appState.connectStage = 4;
                      MainCanvas.currentScreen = 10;
                      this.appState.buildMenus();
                    }
                  }
                  break;
                case 910:
                  // this.currentPacket is the same object as request here; field 1 is the kind
                  // byte sendProfileField wrote.
                  switch(this.currentPacket.getField((short)1).getValue()) {
                    case 1:
                      MainCanvas.homeUrl = packets[i].getStringValue((short)1);
                      break;
                    case 3:
                      MainCanvas.myProfileUrl = packets[i].getStringValue((short)1);
                      break;
                    case 4:
                      MainCanvas.myAccountUrl = packets[i].getStringValue((short)1);
                      break;
                    case 5:
                      MainCanvas.communityUrl = packets[i].getStringValue((short)1);
                      break;
                    case 6:
                      MainCanvas.photoUrl = packets[i].getStringValue((short)1);
                      break;
                    default:
                      break;
                  }

                  this.appState.openPage(packets[i].getStringValue((short)1), null, this.currentPacket.getField((short)1).getValue().byteValue() == 2 ? 44 : 48);
                  break;
                default:
                  break;
              }

              this.responseReceived = true;
              this.notify();
            }
            break;
          case 3:
            // Type 3 confirms a connection test: on screen 42 or 13 the mode and the working host
            // and port are saved, the next screen is 15 or 43 depending on connectionTypeChosen,
            // and the test connection is dropped so the next request reconnects.
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              if (MainCanvas.currentScreen == 42 || MainCanvas.currentScreen == 13) {
                this.appState.popupDialog.hide();
                this.appState.setActivePopup(0);
                MainCanvas.saveSetting(10, Main.mode);
                MainCanvas.saveServerSetting(1, ServerConnection.gatewayHost);
                MainCanvas.saveServerSetting(2, ServerConnection.protocolVersion);
                if (MainCanvas.connectionTypeChosen) {
                  MainCanvas.currentScreen = 15;
                } else {
                  MainCanvas.currentScreen = 43;
                }

                this.connection.disconnect();
                this.connection = null;
              }

              this.responseReceived = true;
              this.notify();
            }
            break;
          case 5:
            // Type 5 is an info push; it only stores the text and type and does not release run().
            MainCanvas.infoMessage = packets[i].getStringValue((short)2);
            MainCanvas.infoType = packets[i].getByteValue((short)3);
            break;
          case 6:
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              this.appState.popupDialog.hide();
              // Request field 1 picks the form built from the reply's field 1 text: 1 search room
              // (35), 2 create room (12), 4 or 34 make call (18), 5 registration help (36); other
              // values only close the popup.
              if (request.getIntValue((short)1).intValue() == 1) {
                this.appState.popupForm = new FormScreen("Search Room", 35, packets[i].getStringValue((short)1));
                MainCanvas.currentScreen = 35;
              } else if (request.getIntValue((short)1).intValue() == 2) {
                this.appState.popupForm = new FormScreen("Create Room", 12, packets[i].getStringValue((short)1));
                MainCanvas.currentScreen = 12;
              } else if (request.getIntValue((short)1).intValue() == 4 || request.getIntValue((short)1).intValue() == 34) {
                this.appState.popupForm = new FormScreen("Make Call", 18, packets[i].getStringValue((short)1));
                MainCanvas.currentScreen = 18;
              } else if (request.getIntValue((short)1).intValue() == 5) {
                this.appState.popupForm = new FormScreen("Registration Help?", 36, packets[i].getStringValue((short)1));
                MainCanvas.currentScreen = 36;
              }

              this.appState.setActivePopup(0);
              this.responseReceived = true;
              this.notify();
            }
            break;
          case 102:
            MainCanvas.currentScreen = 30;
            // The form packet is kept in FormScreen.registrationPacket; a later 104 reply appends
            // to it, so a 104 depends on an earlier 102.
            FormScreen.registrationPacket = packets[i];
            this.appState.formScreen = new FormScreen("Registration", 30, null);
            this.appState.setActivePopup(0);
            this.responseReceived = true;
            this.notify();
            break;
          case 104:
            this.appState.popupDialog.hide();
            // A registration error adds the reply's fields 2 and 3 to the stored form packet, then
            // rebuilds the form and refills username, password and mobile number from fields 1 to
            // 3 of currentPacket, or empty strings when no request is in flight.
            FormScreen.registrationPacket.addField(new AccountField((short)2, packets[i].getStringValue((short)2)));
            FormScreen.registrationPacket.addField(new AccountField((short)3, packets[i].getBytesValue((short)3)));
            this.appState.formScreen = new FormScreen("Registration", 30, null);
            this.appState.formScreen.setField("Username", this.currentPacket == null ? "" : this.currentPacket.getStringValue((short)1));
            this.appState.formScreen.setField("Password", this.currentPacket == null ? "" : this.currentPacket.getStringValue((short)2));
            this.appState.formScreen.setField("Mobile Number", this.currentPacket == null ? "" : this.currentPacket.getStringValue((short)3));
            this.appState.showDialog(packets[i].getStringValue((short)1), MainCanvas.pendingMode, "Error", 0, 30, 21);
            this.responseReceived = true;
            this.notify();
            break;
          case 201:
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              // Type 201 is the login challenge: the session id from field 2 is kept, and the
              // password is answered only as a hash by sendHashedLogin, which queues type 202.
              ServerConnection.sessionId = packets[i].getStringValue((short)2);
              this.appState.popupDialog.setMessage("Logging in...");
              this.sendHashedLogin(credentials[1], packets[i].getStringValue((short)1));
              this.responseReceived = true;
              this.notify();
            }
            break;
          case 203:
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              this.loggingIn = true;
              MainCanvas.callerNumber = packets[i].getStringValue((short)1);
              // Each network byte encodes two flags: nonzero means signed in and 2 also means
              // enabled, so field 6 = 1 sets msnSignedIn only, 2 sets msnSignedIn and msnEnabled,
              // and 0 clears both; fields 17, 8 and 7 work the same way.
              MainCanvas.accountActivated = packets[i].getByteValue((short)2).byteValue() != 0;
              MainCanvas.msnSignedIn = packets[i].getByteValue((short)6).byteValue() != 0;
              MainCanvas.msnEnabled = packets[i].getByteValue((short)6).byteValue() == 2;
              MainCanvas.gtalkSignedIn = packets[i].getByteValue((short)17).byteValue() != 0;
              MainCanvas.gtalkEnabled = packets[i].getByteValue((short)17).byteValue() == 2;
              MainCanvas.yahooSignedIn = packets[i].getByteValue((short)8).byteValue() != 0;
              MainCanvas.yahooEnabled = packets[i].getByteValue((short)8).byteValue() == 2;
              MainCanvas.aimSignedIn = packets[i].getByteValue((short)7).byteValue() != 0;
              MainCanvas.aimEnabled = packets[i].getByteValue((short)7).byteValue() == 2;
              MainCanvas.pendingNotice = packets[i].getStringValue((short)11);
              packets[i].getStringValue((short)12);
              MainCanvas.mailUrl = packets[i].getStringValue((short)13);
              if (MainCanvas.mailUrl != null) {
                // loginAttempts is read from field 14 only when a mail URL arrived in field 13.
                MainCanvas.loginAttempts = packets[i].getIntValue((short)14);
              }

              if (packets[i].getByteValue((short)18) != null) {
                MainCanvas.callThroughEnabled = packets[i].getByteValue((short)18).byteValue() == 1;
              }

              // Contact and room item lists are emptied before the session starts, because later
              // 401, 402 and 911 packets refill them by appending.
              ContactList2.clearAll();
              MainCanvas.roomOwnerItems.removeAllElements();
              MainCanvas.customRoomItems.removeAllElements();
              MainCanvas.msnRoomItems.removeAllElements();
              MainCanvas.yahooRoomItems.removeAllElements();
              MainCanvas.gtalkRoomItems.removeAllElements();
              MainCanvas.aimRoomItems.removeAllElements();
              MainCanvas.otherRoomItems.removeAllElements();
              MainCanvas.unusedRoomItems.removeAllElements();
              new StringBuffer("Amount (").append(MainCanvas.pendingNotice).append(")").toString();
              if (packets[i].getStringValue((short)3) != null) {
                // Field 4 decides how field 3 is kept: 1 stores it as announcement text, any other
                // value as an announcement URL.
                if ((MainCanvas.announcementType = packets[i].getByteValue((short)4).byteValue()) == 1) {
                  MainCanvas.announcementText = packets[i].getStringValue((short)3);
                } else {
                  MainCanvas.announcementUrl = packets[i].getStringValue((short)3);
                }
              }

              // A changed emoticon size from field 16 is saved as setting 12 and the emoticon set
              // is cleared and reloaded; an equal size changes nothing.
              if (packets[i].getIntValue((short)16) != null && MainCanvas.emoticonSize != packets[i].getIntValue((short)16).intValue()) {
                MainCanvas.emoticonSize = packets[i].getIntValue((short)16);
                MainCanvas.saveSetting(12, MainCanvas.emoticonSize);
                EmoticonPicker.clear();
                EmoticonPicker.reload();
              }

              this.appState.popupDialog.setMessage("Visit www.chat-portal.example");
              // Type 400 is queued next; run() gives it the 90-second reply wait, and a 403 reply
              // ends the login by marking the session connected.
              this.sendEmpty((short)400);
              this.responseReceived = true;
              this.notify();
            }
            break;
          case 207:
            // Type 207 reports a network by code in field 1: 2 msn, 4 yahoo, 6 gtalk, 3 aim. With
            // field 2 equal to 1 that network's enabled flag is set and nothing is shown;
            // otherwise an enabled network is disabled, its contacts are removed by network number
            // (1, 2, 4, 3) and field 3 is shown in popup 21.
            if (packets[i].getByteValue((short)2).byteValue() == 1) {
              if (packets[i].getByteValue((short)1).byteValue() == 2) {
                MainCanvas.msnEnabled = true;
              } else if (packets[i].getByteValue((short)1).byteValue() == 4) {
                MainCanvas.yahooEnabled = true;
              } else if (packets[i].getByteValue((short)1).byteValue() == 6) {
                MainCanvas.gtalkEnabled = true;
              } else if (packets[i].getByteValue((short)1).byteValue() == 3) {
                MainCanvas.aimEnabled = true;
              }
              break;
            }

            if (MainCanvas.msnEnabled && packets[i].getByteValue((short)1).byteValue() == 2) {
              this.appState.errorDialog = new MenuList(this.appState, 21, "MSN", 0);
              this.contactList.removeNetworkContacts(1);
              MainCanvas.msnEnabled = false;
            } else if (MainCanvas.yahooEnabled && packets[i].getByteValue((short)1).byteValue() == 4) {
              this.appState.errorDialog = new MenuList(this.appState, 21, "Yahoo!", 0);
              this.contactList.removeNetworkContacts(2);
              MainCanvas.yahooEnabled = false;
            } else if (MainCanvas.gtalkEnabled && packets[i].getByteValue((short)1).byteValue() == 6) {
              this.appState.errorDialog = new MenuList(this.appState, 21, "Google Talk", 0);
              this.contactList.removeNetworkContacts(4);
              MainCanvas.gtalkEnabled = false;
            } else if (MainCanvas.aimEnabled && packets[i].getByteValue((short)1).byteValue() == 3) {
              this.appState.errorDialog = new MenuList(this.appState, 21, "AIM", 0);
              this.contactList.removeNetworkContacts(3);
              MainCanvas.aimEnabled = false;
            }

            this.appState.errorDialog.setText(packets[i].getStringValue((short)3));
            this.appState.setActivePopup(21);
            break;
          case 301:
            // Type 301 comes from the server or from run() after a reply timeout. Only during
            // login does it drop the connection, restore Main.mode and reset the screen; it always
            // releases run().
            if (this.loggingIn) {
              this.connected = false;
              this.appState.popupDialog.hide();
              if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
                Main.mode = MainCanvas.getSetting(10);
              }

              this.loggingIn = false;
              this.appState.showDialog(packets[i].getStringValue((short)1), MainCanvas.pendingMode, "Error", -1, MainCanvas.currentScreen, 21);
              this.appState.display.setCurrent(this.appState);
              this.appState.resetScreen();
            }

            this.responseReceived = true;
            this.notify();
            break;
          case 401: {
            // The contact is built before the version check because every branch below adds it.
            ItemData contact = new ItemData(packets[i].getStringValue((short)2), packets[i].getIntValue((short)1).intValue(), false, 0);
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              // An answer to a 408 request adds the contact with the second flag true and closes
              // the popup; other matched replies add it only when indexOfName finds no entry for
              // contact.height, and unmatched 401 pushes are added directly.
              if (request != null && request.getType() == 408) {
                MainCanvas.currentScreen = 10;
                this.appState.setActivePopup(0);
                this.appState.popupDialog.hide();
                this.contactList.addContact(contact, true, false);
                this.responseReceived = true;
                this.notify();
              } else if (this.contactList.indexOfName(contact.height) == -1) {
                this.contactList.addContact(contact, false, false);
              }
            } else {
              this.contactList.addContact(contact, true, false);
            }
            break;
          }
          case 402: {
            boolean statusSet = false;
            // Field 1 becomes attribute 53 and field 2 attribute 54; the string fields 12, 14, 18,
            // 22 and 16 each come with a byte in the next field, stored as 99 when missing.
            // Attribute 69 takes align, style, flags, colorIndex or fontSize from the first of
            // those string fields present, in that order.
            pushMessage = new ItemData(null, 99, -1, 0);
            pushMessage.setAttribute(53, (new StringBuffer()).append(packets[i].getIntValue((short)1)).toString());
            if (packets[i].getIntValue((short)2) != null) {
              pushMessage.setAttribute(54, (new StringBuffer()).append(packets[i].getIntValue((short)2)).toString());
            }

            if (packets[i].getStringValue((short)3) != null) {
              pushMessage.setAttribute(4, packets[i].getStringValue((short)3));
            }

            if (packets[i].getStringValue((short)8) != null) {
              pushMessage.setAttribute(1, packets[i].getStringValue((short)8));
            }

            if (packets[i].getStringValue((short)12) != null) {
              pushMessage.setAttribute(57, packets[i].getStringValue((short)12));
              pushMessage.setAttribute(58, (new StringBuffer()).append(packets[i].getByteValue((short)13).byteValue()).toString());
              pushMessage.setAttribute(69, (new StringBuffer()).append(pushMessage.align).toString());
              statusSet = true;
            }

            if (packets[i].getStringValue((short)14) != null) {
              pushMessage.setAttribute(59, packets[i].getStringValue((short)14));
              pushMessage.setAttribute(60, (new StringBuffer()).append(packets[i].getByteValue((short)15) != null ? (int)packets[i].getByteValue((short)15).byteValue() : 99).toString());
              if (!statusSet) {
                pushMessage.setAttribute(69, (new StringBuffer()).append(pushMessage.style).toString());
                statusSet = true;
              }
            }

            if (packets[i].getStringValue((short)18) != null) {
              pushMessage.setAttribute(75, packets[i].getStringValue((short)18));
              pushMessage.setAttribute(76, (new StringBuffer()).append(packets[i].getByteValue((short)19) != null ? (int)packets[i].getByteValue((short)19).byteValue() : 99).toString());
              if (!statusSet) {
                pushMessage.setAttribute(69, (new StringBuffer()).append(pushMessage.flags).toString());
                statusSet = true;
              }
            }

            if (packets[i].getStringValue((short)22) != null) {
              pushMessage.setAttribute(79, packets[i].getStringValue((short)22));
              pushMessage.setAttribute(80, (new StringBuffer()).append(packets[i].getByteValue((short)23) != null ? (int)packets[i].getByteValue((short)23).byteValue() : 99).toString());
              if (!statusSet) {
                pushMessage.setAttribute(69, (new StringBuffer()).append(pushMessage.colorIndex).toString());
                statusSet = true;
              }
            }

            if (packets[i].getStringValue((short)16) != null) {
              pushMessage.setAttribute(77, packets[i].getStringValue((short)16));
              pushMessage.setAttribute(78, (new StringBuffer()).append(packets[i].getByteValue((short)17) != null ? (int)packets[i].getByteValue((short)17).byteValue() : 99).toString());
              if (!statusSet) {
                pushMessage.setAttribute(69, (new StringBuffer()).append(pushMessage.fontSize).toString());
              }
            }

            // When this answers a 405, 407 or 413 request, the contact is added with the second
            // flag true; a 407 also removes the selected contact and a 413 consumes the oldest
            // pending request. With a room selected, screen 6 is used and the room entry's contact
            // is replaced when its URL matches.
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0) && (request.getType() == 405 || request.getType() == 407 || request.getType() == 413)) {
              this.appState.popupDialog.hide();
              this.appState.setActivePopup(0);
              if (request.getType() == 407) {
                this.contactList.removeContact(this.appState.selectedContact);
              }

              if (request.getType() == 413) {
                synchronized(this.appState.pendingRequests) {
                  this.appState.pendingRequests.removeElementAt(0);
                }
              }

              this.contactList.addContact(pushMessage, true, false);
              if (this.roomManager.getSelectedIndex() == -1) {
                MainCanvas.currentScreen = 10;
              } else {
                MainCanvas.currentScreen = 6;
                if (this.roomManager.getEntry(this.roomManager.getSelectedIndex()).getUrl() != null && this.roomManager.getEntry(this.roomManager.getSelectedIndex()).getUrl().equals(pushMessage.url)) {
                  this.roomManager.getEntry(this.roomManager.getSelectedIndex()).setContact(pushMessage);
                }
              }

              // Clearing the local request makes later packets in this batch behave as unsolicited
              // pushes.
              request = null;
              this.responseReceived = true;
              this.notify();
              break;
            }

            int index;
            // Unsolicited updates first remove any entry with the id in field 1, so a repeated
            // push replaces the contact instead of duplicating it.
            if ((index = this.contactList.indexOfContact(packets[i].getIntValue((short)1).intValue())) != -1) {
              this.contactList.removeContact(ContactList2.contactAt(index));
            }

            this.contactList.addContact(pushMessage, false, false);
            break;
          }
          case 403:
            // Type 403 ends the login: the contact list is refreshed, connect step 0 runs, the
            // mode is saved as setting 10 only when it is still -1, and connected becomes true,
            // which enables keep-alive polls in run().
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              this.appState.popupDialog.hide();
              this.appState.setActivePopup(0);
              this.contactList.refresh(0);
              this.roomManager.setSelectedIndex(-1);
              this.appState.handleConnectStep(0);
              if (MainCanvas.getSetting(10) == -1) {
                MainCanvas.saveSetting(10, Main.mode);
              }

              this.connected = true;
              this.responseReceived = true;
              this.notify();
            }
            break;
          case 404:
            // Presence push; each missing byte is passed as -1, and the arguments come from fields
            // 2, 3, 5, 4 and 7 in that order.
            this.contactList.updatePresence(packets[i].getIntValue((short)1).intValue(), packets[i].getByteValue((short)2) != null ? (int)packets[i].getByteValue((short)2).byteValue() : -1, packets[i].getByteValue((short)3) != null ? (int)packets[i].getByteValue((short)3).byteValue() : -1, packets[i].getByteValue((short)5) != null ? (int)packets[i].getByteValue((short)5).byteValue() : -1, packets[i].getByteValue((short)4) != null ? (int)packets[i].getByteValue((short)4).byteValue() : -1, packets[i].getByteValue((short)7) != null ? (int)packets[i].getByteValue((short)7).byteValue() : -1);
            break;
          case 412:
            synchronized(this.appState.pendingRequests) {
              // Each pending request is a two-string array of fields 1 and 2, appended under the
              // vector's lock; replies to 413 and 414 remove entries from the front.
              String[] entry = new String[]{packets[i].getStringValue((short)1), packets[i].getStringValue((short)2)};
              this.appState.pendingRequests.addElement(entry);
            }
            break;
          case 416: {
            this.appState.popupDialog.hide();
            this.appState.currentMenu = new MenuList(this.appState, 34, "Blocked Users", 29);
            // Field 2 holds the blocked names, each terminated by ';'
            int end;
            // For "ann;bob;" the first pass finds end 3 and adds "ann", the next starts at 4,
            // finds 7 and adds "bob", then start 8 equals the length and the loop stops; a last
            // name without ';' makes indexOf return -1 and substring throw.
            for(int start = 0; packets[i].getStringValue((short)2) != null && start < packets[i].getStringValue((short)2).length(); start = end + 1) {
              end = packets[i].getStringValue((short)2).indexOf(";", start);
              this.appState.currentMenu.addItem(-1, packets[i].getStringValue((short)2).substring(start, end), (byte)1, null, -1);
            }

            // An empty or missing list shows a dialog instead of the menu.
            if (this.appState.currentMenu.getCount() == 0) {
              this.appState.showDialog("Your block list is empty.", MainCanvas.pendingMode, "Error", 3, MainCanvas.currentScreen, 21);
            } else {
              this.appState.setActivePopup(34);
            }

            this.responseReceived = true;
            this.notify();
            break;
          }
          case 500:
            // Destination types other than 2 and 3 are added with the contact id from field 5, or
            // -1; types 2 and 3 pass field 4 instead and use mode 4 when field 9 is present.
            // Fields 12 and 13 default to -1.
            if (packets[i].getByteValue((short)3).byteValue() != 3 && packets[i].getByteValue((short)3).byteValue() != 2) {
              this.roomManager.addMessage(1, packets[i].getIntValue((short)5) != null ? packets[i].getIntValue((short)5).intValue() : -1, packets[i].getStringValue((short)8), packets[i].getByteValue((short)1).byteValue(), packets[i].getStringValue((short)2), packets[i].getStringValue((short)2), packets[i].getByteValue((short)3).byteValue(), null, packets[i].getStringValue((short)11), packets[i].getShortValue((short)6).shortValue(), packets[i].getIntValue((short)12) != null ? packets[i].getIntValue((short)12).intValue() : -1, packets[i].getIntValue((short)13) != null ? packets[i].getIntValue((short)13).intValue() : -1);
            } else {
              this.roomManager.addMessage(packets[i].getByteValue((short)9) != null ? 4 : 1, -1, packets[i].getStringValue((short)8), packets[i].getByteValue((short)1).byteValue(), null, packets[i].getStringValue((short)2), packets[i].getByteValue((short)3).byteValue(), packets[i].getStringValue((short)4), packets[i].getStringValue((short)11), packets[i].getShortValue((short)6).shortValue(), packets[i].getIntValue((short)12) != null ? packets[i].getIntValue((short)12).intValue() : -1, packets[i].getIntValue((short)13) != null ? packets[i].getIntValue((short)13).intValue() : -1);
            }
            break;
          case 502:
            // The packet is handed to the canvas under chatList's lock.
            synchronized(this.appState.chatList) {
              this.appState.addIncomingPacket(packets[i]);
            }
            break;
          case 503:
            MainCanvas.loginAttempts = packets[i].getIntValue((short)1);
            break;
          case 701:
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              // With a filter in the search the entries are collected for buildChatRooms;
              // otherwise each becomes a menu item hinted "(field 4/field 3)", so 12 and 40 give
              // "(12/40)", and a menu in a state other than 7 is replaced by a new Chat Rooms
              // menu.
              if (request.getType() == 700 && request.getStringValue((short)3) != null) {
                this.appState.chatRooms.addElement(packets[i]);
              } else {
                if (this.appState.currentMenu == null || this.appState.currentMenu.state != 7) {
                  this.appState.currentMenu = new MenuList(this.appState, 7, "Chat Rooms", 0);
                }

                this.appState.currentMenu.addItem(40, packets[i].getStringValue((short)1), (byte)1, (new StringBuffer("(")).append(packets[i].getIntValue((short)4)).append("/").append(packets[i].getIntValue((short)3)).append(")").toString(), -1);
              }
            }
            break;
          case 702:
            // Type 702 ends a room listing, with the page count in field 1: on page 2 of 3 the
            // title becomes Chat Rooms (2/3) and a separator, Next and Previous are appended,
            // while page 1 of 1 gets none of them.
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              this.appState.popupDialog.hide();
              if (request.getType() == 700 && request.getStringValue((short)3) != null) {
                this.appState.buildChatRooms();
              } else {
                // An empty listing shows a dialog, repaints and returns from processPackets,
                // skipping the rest of the batch.
                if (this.appState.currentMenu == null || this.appState.currentMenu.getCount() == 0) {
                  this.appState.showDialog("No chat rooms found.", MainCanvas.pendingMode, "Error", 7, MainCanvas.currentScreen, 21);
                  ((Canvas)this.appState).repaint();
                  this.responseReceived = true;
                  this.notify();
                  return;
                }

                this.appState.currentMenu.title = (new StringBuffer("Chat Rooms (")).append(MainCanvas.chatRoomPage).append("/").append(packets[i].getByteValue((short)1).byteValue()).append(")").toString();
                if (MainCanvas.chatRoomPage < packets[i].getByteValue((short)1).byteValue() || MainCanvas.chatRoomPage > 1) {
                  this.appState.currentMenu.addItem(-1, null, (byte)1, null, -1);
                }

                if (MainCanvas.chatRoomPage < packets[i].getByteValue((short)1).byteValue()) {
                  this.appState.currentMenu.addItem(-1, "Next", (byte)1, null, 4);
                }

                if (MainCanvas.chatRoomPage > 1) {
                  this.appState.currentMenu.addItem(-1, "Previous", MainCanvas.chatRoomPage == 1 ? (byte)2 : (byte)1, null, 5);
                }
              }

              MainCanvas.currentScreen = 10;
              this.appState.setActivePopup(7);
              // Field 2, when present, is shown over the room menu as an Info dialog.
              if (packets[i].getStringValue((short)2) != null) {
                this.appState.showDialog(packets[i].getStringValue((short)2), 43, "Info", this.appState.getActivePopup(), MainCanvas.currentScreen, 20);
              }

              this.responseReceived = true;
              this.notify();
            }
            break;
          case 708:
          case 755: {
            this.appState.popupDialog.hide();
            int adminStart = 0;
            // pendingMode picks the participant menu: 39 kick, 105 mute, 40 profile, 44 emote
            // target, 41 private chat, 42 add to contacts; any other value keeps the previous
            // currentMenu.
            if (MainCanvas.pendingMode == 39) {
              this.appState.currentMenu = new MenuList(this.appState, 30, "Kick User", 0);
              this.appState.setActivePopup(30);
            } else if (MainCanvas.pendingMode == 105) {
              this.appState.currentMenu = new MenuList(this.appState, 42, "Mute User", 0);
              this.appState.setActivePopup(42);
            } else if (MainCanvas.pendingMode == 40 || MainCanvas.pendingMode == 44) {
              if (MainCanvas.pendingMode == 44) {
                this.appState.currentMenu = new MenuList(this.appState, 33, "Emote Target", 0);
              } else {
                this.appState.currentMenu = new MenuList(this.appState, 33, "View User's Profile", 0);
              }

              this.appState.setActivePopup(33);
            } else if (MainCanvas.pendingMode == 41) {
              this.appState.currentMenu = new MenuList(this.appState, 31, "Private Chat", 0);
              this.appState.setActivePopup(31);
            } else if (MainCanvas.pendingMode == 42) {
              this.appState.currentMenu = new MenuList(this.appState, 35, "Add to Contact List", 0);
              this.appState.setActivePopup(35);
            }

            // Fields 3, 4 and 2 carry ';'-terminated lists of admins, muted users and participants
            Vector admins = new Vector();
            Vector muted = new Vector();

            int adminEnd;
            // Parsed like the block list, so each entry needs its own terminating ';'.
            for(; packets[i].getStringValue((short)3) != null && adminStart < packets[i].getStringValue((short)3).length(); adminStart = adminEnd + 1) {
              adminEnd = packets[i].getStringValue((short)3).indexOf(";", adminStart);
              admins.addElement(packets[i].getStringValue((short)3).substring(adminStart, adminEnd));
            }

            int mutedStart = 0;
            if (packets[i].getStringValue((short)4) != null) {
              int mutedEnd;
              for(; mutedStart < packets[i].getStringValue((short)4).length(); mutedStart = mutedEnd + 1) {
                mutedEnd = packets[i].getStringValue((short)4).indexOf(";", mutedStart);
                muted.addElement(packets[i].getStringValue((short)4).substring(mutedStart, mutedEnd));
              }
            }

            int userStart = 0;
            if (packets[i].getStringValue((short)2) != null) {
              int userEnd;
              for(; userStart < packets[i].getStringValue((short)2).length(); userStart = userEnd + 1) {
                userEnd = packets[i].getStringValue((short)2).indexOf(";", userStart);
                String user = packets[i].getStringValue((short)2).substring(userStart, userEnd);
                // Each participant becomes an item; a muted one is replaced with the hint
                // (Un-mute) in mute mode, then an admin gets the hint (Admin), so a muted admin
                // ends up showing (Admin).
                this.appState.currentMenu.addItem(73, user, (byte)1, null, 3);

                for(int k = 0; k < muted.size(); ++k) {
                  if (user.equals(muted.elementAt(k).toString())) {
                    this.appState.currentMenu.replaceItem(this.appState.currentMenu.getCount() - 1, 73, user, (byte)1, MainCanvas.pendingMode == 105 ? "(Un-mute)" : null, 2, null);
                    break;
                  }
                }

                for(int k = 0; k < admins.size(); ++k) {
                  if (user.equals(admins.elementAt(k).toString())) {
                    this.appState.currentMenu.setHint(this.appState.currentMenu.getCount() - 1, "(Admin)");
                    break;
                  }
                }
              }
            }

            // For add-to-contacts a menu with at most one item counts as an empty room; private
            // chat gets an Enter Username item and a blank item at the top.
            if (this.appState.getActivePopup() == 35 && this.appState.currentMenu.getCount() <= 1) {
              this.appState.showDialog("The chat room is empty.", MainCanvas.pendingMode, "Error", 0, MainCanvas.currentScreen, 21);
            } else if (this.appState.getActivePopup() == 31) {
              this.appState.currentMenu.insertItem(-1, 0, "Enter Username", (byte)1, null);
              this.appState.currentMenu.insertItem(-1, 1, null, (byte)1, null);
            }

            this.responseReceived = true;
            this.notify();
            break;
          }
          case 750:
            // Only a reply to a 751 join-by-name request releases run(); other 750 packets update
            // the room's last message with field 2 as well.
            if (request != null && request.getType() == 751 && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              this.appState.popupDialog.hide();
              this.roomManager.setLastMessage(packets[i].getStringValue((short)1), null);
              this.responseReceived = true;
              this.notify();
            } else {
              this.roomManager.setLastMessage(packets[i].getStringValue((short)1), packets[i].getStringValue((short)2));
            }

            this.appState.setActivePopup(0);
            break;
          case 804:
            // A field 2 means confirm before calling, with pendingMode 28; otherwise the number in
            // field 1 is dialed at once.
            MainCanvas.phoneNumber = packets[i].getStringValue((short)1);
            if (packets[i].getStringValue((short)2) != null) {
              MainCanvas.pendingMode = 28;
              this.appState.confirmDialog = new MenuList(this.appState, 22, "Confirm", 0);
              this.appState.confirmDialog.wrapText(packets[i].getStringValue((short)2));
              this.appState.setActivePopup(22);
            } else {
              this.appState.makeCall(MainCanvas.phoneNumber);
            }

            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              MainCanvas.currentScreen = 10;
              this.appState.popupDialog.hide();
              this.responseReceived = true;
              this.notify();
            }
            break;
          case 906:
            if (request != null && (packets[i].getVersion() == request.getVersion() || packets[i].getVersion() <= 0)) {
              // The reply is kept as accountInfo, which sendSetupAck later resends as type 907.
              // The setup form for the current account type shows the text from its field: 15 for
              // 85, 18 for 86, 21 for 88, 24 for 87.
              this.appState.accountInfo = packets[i];
              if (this.appState.accountType == 85) {
                this.appState.formScreen = new FormScreen("MSN Setup", 22, "MSN");
                if (packets[i].getStringValue((short)15) != null) {
                  this.appState.formScreen.addText(packets[i].getStringValue((short)15), null);
                }
              } else if (this.appState.accountType == 86) {
                this.appState.formScreen = new FormScreen("Yahoo! Setup", 22, "Yahoo!");
                if (packets[i].getStringValue((short)18) != null) {
                  this.appState.formScreen.addText(packets[i].getStringValue((short)18), null);
                }
              } else if (this.appState.accountType == 88) {
                this.appState.formScreen = new FormScreen("AIM Setup", 22, "AIM");
                if (packets[i].getStringValue((short)21) != null) {
                  this.appState.formScreen.addText(packets[i].getStringValue((short)21), null);
                }
              } else if (this.appState.accountType == 87) {
                this.appState.formScreen = new FormScreen("Gtalk Setup", 22, "Google Talk");
                if (packets[i].getStringValue((short)24) != null) {
                  this.appState.formScreen.addText(packets[i].getStringValue((short)24), null);
                }
              }

              MainCanvas.currentScreen = 22;
              this.appState.setActivePopup(0);
              this.responseReceived = true;
              this.notify();
            }
            break;
          case 911: {
            int listType;
            // Field 1 names the target list: 1 to 5 insert into canvas menus at position field 2,
            // while other values build a Record appended to the static room item vector for that
            // type (9, 6, 10, 11, 12, 13, 14, 8); type 7 and unknown types add nothing.
            if ((listType = packets[i].getIntValue((short)1).intValue()) == 1) {
              synchronized(this.appState.chatMenu) {
                this.appState.chatMenu.insertItem(-1, packets[i].getIntValue((short)2).intValue(), packets[i].getStringValue((short)3).toString(), (byte)1, packets[i].getStringValue((short)4).toString());
              }
            } else if (listType == 2) {
              synchronized(this.appState.groupMenu) {
                this.appState.groupMenu.insertItem(-1, packets[i].getIntValue((short)2).intValue(), packets[i].getStringValue((short)3).toString(), (byte)1, packets[i].getStringValue((short)4).toString());
              }
            } else if (listType == 3) {
              synchronized(this.appState.settingsMenu) {
                this.appState.settingsMenu.insertItem(-1, packets[i].getIntValue((short)2).intValue(), packets[i].getStringValue((short)3).toString(), (byte)1, packets[i].getStringValue((short)4).toString());
              }
            } else if (listType == 4) {
              synchronized(this.appState.roomMenu) {
                this.appState.roomMenu.insertItem(-1, packets[i].getIntValue((short)2).intValue(), packets[i].getStringValue((short)3).toString(), (byte)1, packets[i].getStringValue((short)4).toString());
              }
            } else if (listType == 5) {
              synchronized(this.appState.mailMenu) {
                this.appState.mailMenu.insertItem(-1, packets[i].getIntValue((short)2).intValue(), packets[i].getStringValue((short)3).toString(), (byte)1, packets[i].getStringValue((short)4).toString());
              }
            } else {
              Record item = new Record(-1, packets[i].getStringValue((short)3).toString(), (byte)1, null, packets[i].getIntValue((short)2), packets[i].getStringValue((short)4).toString());
              if (listType == 9) {
                synchronized(MainCanvas.roomOwnerItems) {
                  MainCanvas.roomOwnerItems.addElement(item);
                }
              } else if (listType == 6) {
                synchronized(MainCanvas.customRoomItems) {
                  MainCanvas.customRoomItems.addElement(item);
                }
              } else if (listType == 10) {
                synchronized(MainCanvas.msnRoomItems) {
                  MainCanvas.msnRoomItems.addElement(item);
                }
              } else if (listType == 11) {
                synchronized(MainCanvas.yahooRoomItems) {
                  MainCanvas.yahooRoomItems.addElement(item);
                }
              } else if (listType == 12) {
                synchronized(MainCanvas.gtalkRoomItems) {
                  MainCanvas.gtalkRoomItems.addElement(item);
                }
              } else if (listType == 13) {
                synchronized(MainCanvas.aimRoomItems) {
                  MainCanvas.aimRoomItems.addElement(item);
                }
              } else if (listType == 14) {
                synchronized(MainCanvas.otherRoomItems) {
                  MainCanvas.otherRoomItems.addElement(item);
                }
              } else if (listType == 8) {
                synchronized(MainCanvas.unusedRoomItems) {
                  MainCanvas.unusedRoomItems.addElement(item);
                }
              }
            }
            break;
          }
          case 912:
            // Field 1 is saved as setting 14, the value sendLogin reports in field 14, and the
            // image bytes from field 2 are stored and then loaded.
            MainCanvas.saveSetting(14, packets[i].getIntValue((short)1).intValue());
            MainCanvas.saveBackground(packets[i].getBytesValue((short)2));
            MainCanvas.loadBackground();
            break;
          case 914:
            synchronized(EmoticonPicker.cache) {
              // The new emoticon is added under the cache lock, and this packet also releases
              // run().
              EmoticonPicker.addEmoticon(packets[i].getStringValue((short)1), packets[i].getStringValue((short)2), packets[i].getStringValue((short)3), packets[i].getBytesValue((short)4));
              this.appState.clearInputText();
            }

            this.responseReceived = true;
            this.notify();
            break;
          case 915:
            EmoticonPicker.reload();
            break;
          case 916:
            MainCanvas.splitWords(packets[i].getStringValue((short)1), packets[i].getStringValue((short)2));
            break;
          case 920:
            // Command push: 1 clears the chat list selection and 3 reloads emoticons; every value
            // repaints.
            switch(packets[i].getIntValue((short)1).intValue()) {
              case 1:
                this.appState.chatList.setSelectedIndex(-1);
                break;
              case 3:
                EmoticonPicker.reload();
                break;
              default:
                break;
            }

            ((Canvas)this.appState).repaint();
            break;
          default:
            break;
        }
      }
    } else if (request != null) {
      // A null batch with a request pending counts as an unexpected response; this path does not
      // set responseReceived.
      this.appState.popupDialog.hide();
      this.appState.showDialog("Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. Unexpected response.", MainCanvas.pendingMode, "Error", this.appState.popupDialog.getReturnPopup(), MainCanvas.currentScreen, 21);
    }

    ((Canvas)this.appState).repaint();
  }

  /**
   * Called when processPackets throws; the reason is appended to the disconnect text. Only during
   * login does it drop the connection and restore the mode, while the canvas is told of the lost
   * connection every time.
   */
  public final void onDisconnect(String reason) {
    this.appState.popupDialog.hide();
    this.appState.showDialog((new StringBuffer("Unexpected disconnection. Please reconnect.")).append(reason).toString(), MainCanvas.pendingMode, "Error", -1, MainCanvas.currentScreen, 21);
    if (this.loggingIn) {
      if (this.connection != null) {
        this.connection.disconnect();
        this.connection = null;
        Main.mode = MainCanvas.getSetting(10);
      }

      this.loggingIn = false;
    }

    this.appState.onConnectionLost();
    this.appState.resetScreen();
    ((Canvas)this.appState).repaint();
  }

  /**
   * Endless loop: pick a packet, send it, wait for the reply, dispatch it and advance the
   * sequence. Each pass continues after failures, because every exception ends in processPackets
   * or onDisconnect.
   */
  public final void run() {
    long lastSent = 0L;
    short sequence = 0;

    while(true) {
      synchronized(this.pendingQueue) {
        if (this.pendingQueue.isEmpty()) {
          // With nothing queued, poll only once the keep-alive interval has passed
          if (!this.connected || System.currentTimeMillis() - lastSent <= (Main.mode == Main.modeIdle ? 5000 : 60000)) {
            // Online and connected, a lastSent exactly 60,000 ms ago still waits, and after that a
            // poll is built; the one-second wait also lets enqueue's notify wake the loop early.
            try {
              this.pendingQueue.wait(1000L);
            } catch (Exception e) {
            }
            continue;
          }

          // An idle-mode poll is null and goes to sendRequest(null); an online poll is type 2.
          if (Main.mode == Main.modeIdle) {
            this.currentPacket = null;
          } else if (Main.mode == Main.modeOnline) {
            this.currentPacket = new Packet((short)2);
            this.currentPacket.setVersion((short)(sequence % Short.MAX_VALUE + 1));
          }
        } else {
          this.currentPacket = (Packet)this.pendingQueue.firstElement();
          // The packet is stamped and removed under the queue lock, so enqueue on another thread
          // cannot interleave with the removal.
          this.currentPacket.setVersion((short)(sequence % Short.MAX_VALUE + 1));
          this.pendingQueue.removeElementAt(0);
        }
      }

      // Cleared before sending so a wakeUp from an earlier exchange is not taken as this reply.
      this.responseReceived = false;

      try {
        // A failed connect becomes an exception whose message reaches the user through the type 0
        // packet built below.
        if (!this.connect()) {
          throw new Exception("Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone.");
        }

        // The send and the wait hold this object's monitor; wait releases it, so processPackets or
        // wakeUp can run on another thread and end the wait early.
        synchronized(this) {
          Packet[] response;
          if (this.currentPacket != null && this.currentPacket.getType() == 999) {
            response = this.connection.fetchImage(this.currentPacket);
          } else {
            response = this.connection.sendRequest(this.currentPacket);
          }

          // 998 and 999 do not restart the keep-alive timer; null idle polls and every other type
          // do.
          if (this.currentPacket == null || this.currentPacket.getType() != 999 && this.currentPacket.getType() != 998) {
            lastSent = System.currentTimeMillis();
          }

          // In online mode a null response means the reply arrives separately, so run() waits 90 s
          // for type 400 and 60 s for anything else.
          if (Main.mode == Main.modeOnline && response == null) {
            try {
              if (this.currentPacket.getType() == 400) {
                this.wait(90000L);
              } else {
                this.wait(60000L);
              }
            } catch (Exception e) {
            }

            // No reply in time: a synthetic 301 carries the lost-connection text with the request
            // type appended, so a lost 400 yields "...Please reconnect.400".
            if (!this.responseReceived) {
              Packet lostPacket;
              (lostPacket = new Packet((short)301)).addField(new AccountField((short)1, (new StringBuffer("Connection to server is lost. Please reconnect.")).append(this.currentPacket.getType()).toString()));

              try {
                this.processPackets(new Packet[]{lostPacket});
              } catch (Exception ex) {
                this.onDisconnect(ex.getMessage());
              }
            }
          } else {
            try {
              this.processPackets(response);
            } catch (Exception ex) {
              this.onDisconnect(ex.getMessage());
            }
          }
        }
      } catch (Exception e) {
        // Any exception while connecting or sending becomes a type 0 error packet with the
        // exception message in field 2, reported against currentPacket.
        Packet errorPacket;
        (errorPacket = new Packet((short)0)).addField(new AccountField((short)2, e.getMessage()));

        try {
          this.processPackets(new Packet[]{errorPacket});
        } catch (Exception ex) {
          this.onDisconnect(e.getMessage());
        }
      }

      // The incremented sequence sets the version of the next packet, whether this pass succeeded
      // or failed.
      ++sequence;
    }
  }
}
