// Stand-in for the chat gateway the phone client signs in to (a server that can't be had): one
// program, loopback only, state in memory. It speaks the client's packet form (bmir.gif.Packet)
// over a socket and over HTTP, and serves the service's web pages (Web.java). Sign-in, other-IM,
// SMS and call-through services are plain stand-ins: accepted, recorded (printed), answered.
// Start: java -cp target/classes gateway.Gateway [socketPort=9119] [httpPort=8080]
package gateway;

import bmir.gif.Attribute;
import bmir.gif.Packet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class Gateway {

    /** Where the service's pages live; the client reaches this host through its HTTP proxy. */
    static final String PAGES = "http://wap.messenger.example/";
    static final int ROOM_SIZE = 25, ROOMS_PER_PAGE = 5, EMOTICON_SIZE = 12;

    /** Other IMs: 206/302 code, first record of the 906/907 account details, 203 record, name. */
    static final int[][] IMS = { { 2, 15, 6 }, { 4, 18, 8 }, { 3, 21, 7 }, { 6, 24, 17 } };
    static final String[] IM_NAMES = { "MSN", "Yahoo!", "AIM", "Google Talk" };

    /** Emoticons: tag, aliases (space separated), label. */
    static final String[][] EMOTICONS = {
        { ":)", ":-)", "Smile" }, { ":(", ":-(", "Sad" }, { ":D", ":-D", "Laugh" },
        { ";)", ";-)", "Wink" }, { ":P", ":-P", "Tongue" }, { ":O", ":-O", "Surprise" },
        { ":'(", "", "Cry" }, { "<3", "", "Heart" }, { "(y)", "", "Yes" }, { "(n)", "", "No" } };

    /** Help topics: key, title, text (lines split by \n). Packet 7 codes map onto the first four. */
    static final String[][] HELP = {
        { "rooms", "Search Room", "Type part of a room name and choose Search.\nRooms whose name contains it are listed, five to a page; pick one to join it." },
        { "create", "Create Room", "Choose a name of 3 to 30 characters that no other room has.\nYou join the new room at once and you are its owner: you can kick and mute users in it." },
        { "call", "Make Call", "Enter the number to call and your own number, with country codes.\nCall now asks the gateway to call you back and connect you.\nWith Call-through ticked, your phone dials an access number instead.\nCompare Rates shows what each way costs." },
        { "register", "Registration", "Choose a username of 3 to 20 letters, digits, '.', '-' or '_', a password of at least 6 characters, and give your mobile number with country code.\nType the digits shown in the picture as the security code.\nAfter signing in, enter the activation code sent to your mobile." },
        { "start", "Getting started", "Sign in with your username and password.\nIf the phone cannot keep a connection open, choose Connection Type and HTTP.\nFor a direct connection choose Manual and enter the server and port." },
        { "contacts", "Contacts", "Add Contact asks the other user to accept you; until then they show as offline.\nBlocked users cannot message you or see you online." },
        { "photos", "Photos", "Send Photo sends a picture into a chat; it is also kept in your scrapbook.\nUpload Photo in My Scrapbook stores a picture there." } };

    final SecureRandom rnd = new SecureRandom();
    final Map<String, Account> accounts = new TreeMap<String, Account>();
    final Map<String, Session> sessions = new HashMap<String, Session>();
    final Map<String, Room> rooms = new TreeMap<String, Room>();
    final Map<String, Room> chats = new HashMap<String, Room>();
    final Map<String, String> captchas = new LinkedHashMap<String, String>();
    final List<Photo> photos = new ArrayList<Photo>();
    int nextId = 1, nextChat = 1, nextCall = 1;

    // The request being handled: its session, its id and the packets that answer it.
    private Session current;
    private short requestId;
    private List<Packet> answer;

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9119, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
    }

    /** Listens on both ports of the loopback address and serves each connection in a thread. */
    public static Gateway start(int port, int http) throws IOException {
        final Gateway g = new Gateway();
        new Web(g).start(http);
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        log("gateway listening on " + server.getLocalSocketAddress() + " (packets), HTTP on port " + http);
        Thread reaper = new Thread() {
            public void run() {
                while (true) {
                    try { Thread.sleep(10000); } catch (InterruptedException e) { return; }
                    g.expire();
                }
            }
        };
        reaper.setDaemon(true);
        reaper.start();
        new Thread() {
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        new Thread() { public void run() { g.serve(socket); } }.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }.start();
        return g;
    }

    // ---------------------------------------------------------------- model

    static final class Account {
        final String name;
        String password, mobile, code, about = "", gender = "", country = "";
        boolean activated, mailAlerts;
        int picture = -1, presence = 99;
        Session session;
        final List<Group> groups = new ArrayList<Group>();
        final List<Contact> contacts = new ArrayList<Contact>();
        /** Users I block; users allowed to see my presence; users I show my mobile to. */
        final Set<String> blocked = new TreeSet<String>(), allowed = new HashSet<String>(),
            shareMobile = new HashSet<String>(), requests = new LinkedHashSet<String>();
        final Map<Integer, String[]> im = new TreeMap<Integer, String[]>();
        final Set<Integer> imOn = new HashSet<Integer>();
        final List<Packet> offline = new ArrayList<Packet>();
        final List<String> sms = new ArrayList<String>(), history = new ArrayList<String>();
        final List<String[]> mail = new ArrayList<String[]>();
        final List<Integer> scrapbook = new ArrayList<Integer>();
        Account(String name) { this.name = name; }
    }

    static final class Group { int id; String name; }

    static final class Contact { int id, group; String name, user, mobile, msn, yahoo, aim, gtalk; }

    /** A chat room (chat == false) or a group chat (chat == true). */
    static final class Room {
        String name, owner;
        boolean chat;
        final Set<String> members = new LinkedHashSet<String>(), muted = new TreeSet<String>();
    }

    static final class Photo { int id, width, height; String owner, ext, caption; byte[] data; long time; }

    static final class Session {
        final String sid;
        final OutputStream out;          // socket sessions; null for HTTP
        final List<Packet> queue = new ArrayList<Packet>(); // pushes not yet written or handed out
        boolean closed;
        Account user;
        String pending, challenge;
        boolean invisible;
        long seen = System.currentTimeMillis();
        short lastId;
        Session(String sid, OutputStream out) { this.sid = sid; this.out = out; }
    }

    // ---------------------------------------------------------------- transport

    void serve(Socket socket) {
        Session s = null;
        try {
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            s = newSession(out);
            log("socket " + socket.getRemoteSocketAddress() + " opened session " + s.sid);
            final Session session = s;
            new Thread() { public void run() { pushWriter(session); } }.start();
            while (true) {
                Packet p = new Packet();
                p.parse(in);
                List<Packet> replies = handle(s, p, false);
                synchronized (out) {
                    for (Packet r : replies) r.writeTo(out);
                }
            }
        } catch (IOException e) {
            // end of stream or a broken socket: the session ends
        } finally {
            if (s != null) {
                close(s);
                synchronized (s.queue) { s.closed = true; s.queue.notify(); }
            }
            try { socket.close(); } catch (IOException e) { }
        }
    }

    /** Writes a socket session's pushes, so that no socket write happens under the state lock. */
    private void pushWriter(Session s) {
        while (true) {
            List<Packet> batch;
            synchronized (s.queue) {
                while (s.queue.isEmpty() && !s.closed) {
                    try { s.queue.wait(); } catch (InterruptedException e) { return; }
                }
                if (s.closed) return;
                batch = new ArrayList<Packet>(s.queue);
                s.queue.clear();
            }
            try {
                synchronized (s.out) { for (Packet p : batch) p.writeTo(s.out); }
            } catch (IOException e) {
                return;
            }
        }
    }

    synchronized Session newSession(OutputStream out) {
        String sid;
        do { sid = "s" + Long.toHexString(rnd.nextLong() & 0xFFFFFFFFFFFFL); } while (sessions.containsKey(sid));
        Session s = new Session(sid, out);
        sessions.put(sid, s);
        return s;
    }

    synchronized void close(Session s) {
        signOff(s);
        sessions.remove(s.sid);
    }

    /** Ends HTTP sessions whose client stopped polling, and old security codes. */
    synchronized void expire() {
        long now = System.currentTimeMillis();
        for (Session s : new ArrayList<Session>(sessions.values()))
            if (s.out == null && now - s.seen > (s.user != null ? 120000 : 600000)) {
                log("HTTP session " + s.sid + " timed out");
                close(s);
            }
        while (captchas.size() > 1000) captchas.remove(captchas.keySet().iterator().next());
    }

    /**
     * Handles one request; returns its answers followed by pushes meant for the same session. A
     * web page may run a request for its viewer (fromPage): then the viewer's pushes go the usual
     * way and the answers only tell the page how it went.
     */
    synchronized List<Packet> handle(Session s, Packet p, boolean fromPage) {
        List<Packet> out = new ArrayList<Packet>();
        if (!fromPage) {
            s.seen = System.currentTimeMillis();
            s.lastId = p.getSessionId();
        }
        current = fromPage ? null : s;
        requestId = p.getSessionId();
        answer = out;
        try {
            dispatch(s, p);
        } catch (RuntimeException e) {
            log("request " + p.getType() + " failed: " + e);
            error("The request could not be handled: " + e.getMessage());
        } finally {
            current = null;
            answer = null;
        }
        return out;
    }

    /** HTTP: pushes waiting for a session, taken out. */
    synchronized List<Packet> drain(Session s) {
        s.seen = System.currentTimeMillis();
        synchronized (s.queue) {
            List<Packet> out = new ArrayList<Packet>(s.queue);
            s.queue.clear();
            return out;
        }
    }

    synchronized Session session(String sid) {
        return sessions.get(sid);
    }

    private void reply(Packet p) {
        p.setSessionId(requestId);
        answer.add(p);
    }

    private void error(String text) {
        reply(pk(0, 2, text));
    }

    private void send(Session s, Packet p) {
        // A push carries an id the client is not waiting on, so no handler takes it for an answer.
        p.setSessionId((short) ((s.lastId + 16383) % 32767 + 1));
        if (s == current) {
            answer.add(p);
        } else {
            synchronized (s.queue) { s.queue.add(p); s.queue.notify(); }
        }
    }

    /** Sends to a signed-in user; nothing when the user is offline. */
    private void push(Account to, Packet p) {
        if (to != null && to.session != null) send(to.session, p);
    }

    /** Sends to a user, keeping it for the next sign-in when the user is offline. */
    private void deliver(Account to, Packet p) {
        if (to.session != null) send(to.session, p);
        else to.offline.add(p);
    }

    // ---------------------------------------------------------------- packets

    public static Packet pk(int type, Object... kv) {
        Packet p = new Packet((short) type);
        for (int i = 0; i + 1 < kv.length; i += 2) {
            short k = (short) ((Integer) kv[i]).intValue();
            Object v = kv[i + 1];
            if (v instanceof String) p.addRecord(new Attribute(k, (String) v));
            else if (v instanceof Byte) p.addRecord(new Attribute(k, ((Byte) v).byteValue()));
            else if (v instanceof Short) p.addRecord(new Attribute(k, ((Short) v).shortValue()));
            else if (v instanceof Integer) p.addRecord(new Attribute(k, ((Integer) v).intValue()));
            else if (v instanceof byte[]) p.addRecord(new Attribute(k, (byte[]) v));
        }
        return p;
    }

    static String str(Packet p, int k) {
        String v = p.getRecordString((short) k);
        return v == null ? null : v.trim();
    }

    static String lc(String s) {
        return s == null ? "" : s.trim().toLowerCase();
    }

    static int num(Packet p, int k, int dflt) {
        Integer v = p.getRecordInt((short) k);
        return v == null ? dflt : v.intValue();
    }

    static int small(Packet p, int k, int dflt) {
        byte[] b = p.getRecordBytes((short) k);
        return b == null || b.length == 0 ? dflt : b.length == 1 ? b[0] : p.getRecordShort((short) k).intValue();
    }

    static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    static String or(String a, String b) {
        return empty(a) ? b : a;
    }

    static String joined(Collection<String> names) {
        StringBuilder b = new StringBuilder();
        for (String n : names) b.append(n).append(';');
        return b.toString();
    }

    static void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text);
        System.out.flush();
    }

    private String random(int digits) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < digits; i++) b.append((char) ('0' + rnd.nextInt(10)));
        return b.toString();
    }

    static String help(String key) {
        for (String[] h : HELP) if (h[0].equals(key)) return h[2];
        return null;
    }

    // ---------------------------------------------------------------- requests

    private static final Set<Integer> OPEN = new HashSet<Integer>(java.util.Arrays.asList(2, 7, 101, 103, 200, 202, 300, 904));

    private void dispatch(Session s, Packet p) {
        int type = p.getType();
        Account a = s.user;
        if (a == null && !OPEN.contains(type)) {
            reply(pk(301, 1, "Your session has ended. Please sign in again."));
            return;
        }
        switch (type) {
            case 2: reply(pk(3)); break;
            case 7: helpFor(num(p, 1, 0)); break;
            case 101: registrationForm(102, null); break;
            case 103: register(p); break;
            case 200: signIn(s, p); break;
            case 202: checkHash(s, p); break;
            case 204: activate(a, str(p, 1)); break;
            case 205: resendCode(a, str(p, 1)); break;
            case 206: case 302: imSignIn(a, type == 206, small(p, 1, 0)); break;
            case 300: reply(pk(1)); signOff(s); break;
            case 400: contactList(a); break;
            case 405: addContact(a, p); break;
            case 406: deleteContact(a, num(p, 1, -1)); break;
            case 407: editContact(a, p); break;
            case 408: addGroup(a, str(p, 2)); break;
            case 409: deleteGroup(a, num(p, 1, -1)); break;
            case 410: renameGroup(a, num(p, 1, -1), str(p, 2)); break;
            case 411: moveContact(a, num(p, 1, -1), num(p, 2, -1)); break;
            case 413: accept(a, p); break;
            case 414: reject(a, lc(str(p, 1))); break;
            case 415: reply(pk(416, 2, joined(a.blocked))); break;
            case 417: block(a, lc(str(p, 1)), small(p, 2, 2) == 2); break;
            case 500: message(a, p); break;
            case 504: upload(a, p.getRecordBytes((short) 2), small(p, 4, 1)); break;
            case 600: presence(a, small(p, 1, 1)); break;
            case 700: roomList(str(p, 1), small(p, 2, 1), p.getRecordString((short) 3)); break;
            case 703: join(a, str(p, 1)); break;
            case 704: leave(a, rooms.get(lc(str(p, 1)))); reply(pk(1)); break;
            case 705: createRoom(a, str(p, 1)); break;
            case 706: kick(a, rooms.get(lc(str(p, 1))), lc(str(p, 2))); break;
            case 707: users(708, rooms.get(lc(str(p, 1)))); break;
            case 709: case 710: mute(a, rooms.get(lc(str(p, 1))), lc(str(p, 2)), type == 709); break;
            case 751: startGroupChat(a, lc(str(p, 1)), lc(str(p, 2))); break;
            case 752: invite(a, chats.get(str(p, 1)), lc(str(p, 2))); break;
            case 753: leave(a, chats.get(str(p, 1))); reply(pk(1)); break;
            case 754: users(755, chats.get(str(p, 1))); break;
            case 800: call(a, str(p, 1), str(p, 2), small(p, 4, 0), small(p, 5, 1)); break;
            case 805: rates(str(p, 1), str(p, 2)); break;
            case 900: inviteFriend(a, str(p, 1), str(p, 2)); break;
            case 904: forgotten(str(p, 2)); break;
            case 905: imDetails(a); break;
            case 907: imUpdate(a, p); break;
            case 910: reply(pk(1, 1, pageFor(a, small(p, 1, 0), lc(str(p, 2))))); break;
            case 913: emoticon(str(p, 1)); break;
            default:
                log("unknown request " + type);
                error("This request is not supported.");
        }
    }

    private void helpFor(int code) {
        String key = code == 1 ? "rooms" : code == 2 ? "create" : code == 4 || code == 34 ? "call" : code == 5 ? "register" : "start";
        String text = help(key);
        if (key.equals("rooms")) text += "\nThere are " + rooms.size() + " rooms right now.";
        if (code == 4) text = text.replace("\nWith Call-through ticked, your phone dials an access number instead.", "");
        reply(pk(6, 1, text));
    }

    // ---- registration and sign-in

    private void registrationForm(int type, String problem) {
        String token = Long.toHexString(rnd.nextLong());
        String code = random(4);
        captchas.put(token, code);
        log("registration form: security code " + code + " (token " + token + ")");
        reply(pk(type, 1, type == 102 ? "+" : problem, 2, token, 3, Pictures.code(code, rnd)));
    }

    private void register(Packet p) {
        String name = lc(str(p, 1)), password = str(p, 2), mobile = str(p, 3);
        String expected = captchas.remove(or(str(p, 4), ""));
        String problem = null;
        if (expected == null || !expected.equals(str(p, 5)))
            problem = "The security code is not correct. Please type the digits in the new picture.";
        else if (empty(name) || !name.matches("[a-z0-9._-]{3,20}"))
            problem = "A username has 3 to 20 letters, digits, '.', '-' or '_'.";
        else if (accounts.containsKey(name))
            problem = "The username " + name + " is taken. Please choose another.";
        else if (password == null || password.length() < 6)
            problem = "The password must have at least 6 characters.";
        else if (mobile == null || !mobile.matches("\\+?[0-9]{6,16}"))
            problem = "Please give your mobile number with its country code.";
        if (problem != null) {
            registrationForm(104, problem);
            return;
        }
        Account a = new Account(name);
        a.password = password;
        a.mobile = mobile;
        Group g = new Group();
        g.id = nextId++;
        g.name = "Friends";
        a.groups.add(g);
        accounts.put(name, a);
        log("registered " + name + " (mobile " + mobile + ")");
        newCode(a);
        reply(pk(1, 1, "Welcome, " + name + "! Your account is ready. Sign in, then enter the activation code sent to " + mobile + "."));
    }

    void newCode(Account a) {
        a.code = random(6);
        sms(a.mobile, "Activation code for " + a.name + ": " + a.code);
    }

    /** The SMS stand-in: recorded, and put in the inbox of every account with that number. */
    private void sms(String number, String text) {
        log("SMS to " + number + ": " + text);
        for (Account a : accounts.values())
            if (number != null && number.equals(a.mobile)) a.sms.add(stamp() + " " + text);
    }

    static String stamp() {
        return new SimpleDateFormat("dd MMM HH:mm").format(new Date());
    }

    private void signIn(Session s, Packet p) {
        String name = lc(str(p, 5));
        if (s.user != null) signOff(s);
        if (empty(name) || !accounts.containsKey(name)) {
            error("There is no user called " + name + ". Please check your username or register.");
            return;
        }
        s.pending = name;
        s.invisible = small(p, 9, 1) == 99;
        s.challenge = Long.toString(rnd.nextLong() & Long.MAX_VALUE, 36);
        reply(pk(201, 1, s.challenge, 2, s.sid));
    }

    private void checkHash(Session s, Packet p) {
        Account a = s.pending == null ? null : accounts.get(s.pending);
        if (a == null || s.challenge == null) {
            error("Please sign in again.");
            return;
        }
        int expected = (s.challenge + a.password.toLowerCase()).hashCode();
        s.challenge = null;
        if (num(p, 1, expected + 1) != expected) {
            log("wrong password for " + a.name);
            error("The password is not correct. Please try again.");
            return;
        }
        if (a.session != null && a.session != s) {
            Session old = a.session;
            send(old, pk(301, 1, "You have signed in from another place."));
            signOff(old);
        }
        s.user = a;
        s.pending = null;
        a.session = s;
        a.presence = s.invisible ? 99 : 1;
        a.imOn.clear();
        log(a.name + " signed in (session " + s.sid + (s.out == null ? ", HTTP" : ", socket") + ")");
        Packet r = pk(203, 1, or(a.mobile, ""), 2, (byte) (a.activated ? 1 : 0),
            13, PAGES + "mail", 14, unread(a), 16, EMOTICON_SIZE, 18, (byte) 1);
        for (int i = 0; i < IMS.length; i++)
            r.addRecord(new Attribute((short) IMS[i][2], (byte) (a.im.containsKey(IMS[i][0]) ? 1 : 0)));
        reply(r);
        send(s, pk(911, 1, 3, 2, 9, 3, "Help", 4, PAGES + "help")); // a Help page item, last in Settings
        watchers(a);
    }

    static int unread(Account a) {
        int n = 0;
        for (String[] m : a.mail) if (m[3] == null) n++;
        return n;
    }

    void signOff(Session s) {
        Account a = s.user;
        s.user = null;
        if (a == null || a.session != s) return;
        a.session = null;
        a.presence = 99;
        a.imOn.clear();
        for (Room r : new ArrayList<Room>(rooms.values())) if (r.members.contains(a.name)) leave(a, r);
        for (Room r : new ArrayList<Room>(chats.values())) if (r.members.contains(a.name)) leave(a, r);
        watchers(a);
        log(a.name + " signed out");
    }

    private void activate(Account a, String code) {
        if (a.activated) {
            reply(pk(1, 1, "Your account is already activated."));
        } else if (code != null && code.equals(a.code)) {
            a.activated = true;
            log(a.name + " activated the account");
            reply(pk(1, 1, "Thank you. Your account is now activated."));
        } else {
            error("That activation code is not correct.");
        }
    }

    private void resendCode(Account a, String mobile) {
        if (!empty(mobile)) a.mobile = mobile;
        newCode(a);
        reply(pk(1, 1, "A new activation code has been sent to " + a.mobile + "."));
    }

    private void forgotten(String mobile) {
        boolean found = false;
        for (Account a : accounts.values())
            if (mobile != null && mobile.equals(a.mobile)) {
                sms(mobile, "Your username is " + a.name + " and your password is " + a.password);
                found = true;
            }
        if (found) reply(pk(1));
        else error("No account has the mobile number " + mobile + ".");
    }

    // ---- contacts

    private Packet contactPacket(Account owner, Contact c) {
        Packet p = pk(402, 1, c.id, 2, c.group, 3, c.name);
        String mobile = c.mobile;
        if (c.user != null) {
            Account t = accounts.get(c.user);
            p.addRecord(new Attribute((short) 12, c.user));
            p.addRecord(new Attribute((short) 13, (byte) (t == null ? 99 : seen(t, owner))));
            if (empty(mobile) && t != null && t.shareMobile.contains(owner.name)) mobile = t.mobile;
        }
        if (!empty(mobile)) p.addRecord(new Attribute((short) 8, mobile));
        String[] ims = { c.msn, c.aim, c.yahoo, c.gtalk };
        int[] keys = { 14, 16, 18, 22 };
        for (int i = 0; i < ims.length; i++)
            if (ims[i] != null) {
                p.addRecord(new Attribute((short) keys[i], ims[i]));
                p.addRecord(new Attribute((short) (keys[i] + 1), (byte) 99));
            }
        return p;
    }

    /** The presence one user shows another: offline unless allowed, not blocked and online. */
    static int seen(Account target, Account viewer) {
        if (target.session == null || target.blocked.contains(viewer.name) || !target.allowed.contains(viewer.name))
            return 99;
        return target.presence;
    }

    /** Tells everyone signed in who has this user as a contact how the user now shows to them. */
    private void watchers(Account u) {
        for (Account w : accounts.values())
            if (w != u && w.session != null)
                for (Contact c : w.contacts)
                    if (u.name.equals(c.user)) push(w, pk(404, 1, c.id, 2, (byte) seen(u, w)));
    }

    static Contact contact(Account a, int id) {
        for (Contact c : a.contacts) if (c.id == id) return c;
        return null;
    }

    static Contact contactFor(Account a, String user) {
        for (Contact c : a.contacts) if (user != null && user.equals(c.user)) return c;
        return null;
    }

    static Group group(Account a, int id) {
        for (Group g : a.groups) if (g.id == id) return g;
        return null;
    }

    private void contactList(Account a) {
        StringBuilder names = new StringBuilder(), aliases = new StringBuilder();
        for (String[] e : EMOTICONS) {
            names.append(e[0]).append(' ');
            if (!e[1].isEmpty()) aliases.append(e[1]).append(' ');
        }
        reply(pk(916, 1, names.toString().trim(), 2, aliases.toString().trim()));
        for (Group g : a.groups) reply(pk(401, 1, g.id, 2, g.name));
        for (Contact c : a.contacts) reply(contactPacket(a, c));
        reply(pk(403));
        for (String from : a.requests) push(a, request(from));
        for (Packet m : a.offline) push(a, m);
        a.offline.clear();
    }

    private static Packet request(String from) {
        return pk(412, 1, from, 2, PAGES + "profile?u=" + from);
    }

    /** Asks the other user to let this one see them, unless that is settled already. */
    private void ask(Account a, Account t) {
        if (t.allowed.contains(a.name)) return;
        if (t.blocked.contains(a.name)) {
            log("contact request from " + a.name + " to " + t.name + " dropped (blocked)");
            return;
        }
        t.requests.add(a.name);
        log("contact request from " + a.name + " to " + t.name);
        push(t, request(a.name));
    }

    private void addContact(Account a, Packet p) {
        Group g = group(a, num(p, 2, -1));
        if (g == null) g = a.groups.get(0);
        Contact c = new Contact();
        c.group = g.id;
        String user = lc(str(p, 12));
        Account t = null;
        if (!empty(user)) {
            t = accounts.get(user);
            if (t == null) { error("There is no user called " + user + "."); return; }
            if (t == a) { error("You cannot add yourself."); return; }
            if (contactFor(a, user) != null) { error(user + " is already in your contact list."); return; }
            c.user = user;
            a.allowed.add(user);
            if (small(p, 24, 0) == 1) a.shareMobile.add(user);
        } else {
            c.mobile = str(p, 8);
            c.msn = str(p, 14);
            c.aim = str(p, 16);
            c.yahoo = str(p, 18);
            c.gtalk = str(p, 22);
        }
        c.name = or(str(p, 3), or(user, or(c.msn, or(c.yahoo, or(c.aim, or(c.gtalk, c.mobile))))));
        if (empty(c.name)) { error("Please say who to add."); return; }
        c.id = nextId++;
        a.contacts.add(c);
        log(a.name + " added contact " + c.name);
        reply(contactPacket(a, c));
        if (t != null) {
            ask(a, t);
            watchers(a);
        }
    }

    private void deleteContact(Account a, int id) {
        Contact c = contact(a, id);
        if (c == null) { error("That contact is not in your list."); return; }
        a.contacts.remove(c);
        if (c.user != null) {
            a.allowed.remove(c.user);
            a.shareMobile.remove(c.user);
            watchers(a);
        }
        reply(pk(1));
    }

    private void editContact(Account a, Packet p) {
        Contact c = contact(a, num(p, 1, -1));
        if (c == null) { error("That contact is not in your list."); return; }
        String user = lc(str(p, 12));
        if (!empty(user) && !user.equals(c.user)) {
            Account t = accounts.get(user);
            if (t == null || t == a) { error("There is no user called " + user + "."); return; }
            c.user = user;
            a.allowed.add(user);
            ask(a, t);
            watchers(a);
        }
        c.name = or(str(p, 3), c.name);
        c.mobile = str(p, 8);
        c.msn = str(p, 14);
        c.aim = str(p, 16);
        c.yahoo = str(p, 18);
        c.gtalk = str(p, 22);
        if (group(a, num(p, 2, -1)) != null) c.group = num(p, 2, -1);
        reply(contactPacket(a, c));
    }

    private void addGroup(Account a, String name) {
        if (empty(name)) { error("Please give the group a name."); return; }
        for (Group g : a.groups)
            if (g.name.equalsIgnoreCase(name)) { error("You already have a group called " + name + "."); return; }
        Group g = new Group();
        g.id = nextId++;
        g.name = name;
        a.groups.add(g);
        reply(pk(401, 1, g.id, 2, g.name));
    }

    private void deleteGroup(Account a, int id) {
        Group g = group(a, id);
        if (g == null) { error("That group does not exist."); return; }
        if (a.groups.size() == 1) { error("You must have at least one group."); return; }
        for (Contact c : a.contacts)
            if (c.group == id) { error("Group must be empty and must not contain hidden contacts."); return; }
        a.groups.remove(g);
        reply(pk(1));
    }

    private void renameGroup(Account a, int id, String name) {
        Group g = group(a, id);
        if (g == null || empty(name)) { error("That group does not exist."); return; }
        for (Group o : a.groups)
            if (o != g && o.name.equalsIgnoreCase(name)) { error("You already have a group called " + name + "."); return; }
        g.name = name;
        reply(pk(1));
    }

    private void moveContact(Account a, int id, int groupId) {
        Contact c = contact(a, id);
        if (c == null || group(a, groupId) == null) { error("That contact or group does not exist."); return; }
        c.group = groupId;
        reply(pk(1));
    }

    private void accept(Account a, Packet p) {
        String from = lc(str(p, 1));
        Account f = accounts.get(from);
        if (f == null) { error("There is no user called " + from + "."); return; }
        a.requests.remove(from);
        a.allowed.add(from);
        if (small(p, 4, 0) == 1) a.shareMobile.add(from);
        log(a.name + " accepted " + from);
        Contact mine = contactFor(a, from);
        if (small(p, 2, 0) == 1 && mine == null) {
            Group g = group(a, num(p, 3, -1));
            mine = new Contact();
            mine.id = nextId++;
            mine.group = (g == null ? a.groups.get(0) : g).id;
            mine.user = mine.name = from;
            a.contacts.add(mine);
            reply(contactPacket(a, mine));
            ask(a, f);
        } else {
            reply(pk(1));
        }
        Contact theirs = contactFor(f, a.name);
        if (theirs != null) push(f, contactPacket(f, theirs));
    }

    private void reject(Account a, String from) {
        a.requests.remove(from);
        log(a.name + " rejected " + from);
        reply(pk(1));
    }

    private void block(Account a, String user, boolean on) {
        Account t = accounts.get(or(user, ""));
        if (t == null || t == a) { error("There is no user called " + user + "."); return; }
        if (on) {
            a.blocked.add(user);
            a.requests.remove(user);
        } else {
            a.blocked.remove(user);
        }
        log(a.name + (on ? " blocked " : " unblocked ") + user);
        Contact c = contactFor(t, a.name);
        if (c != null) push(t, pk(404, 1, c.id, 2, (byte) seen(a, t)));
        reply(pk(1));
    }

    private void presence(Account a, int value) {
        if (value != 1 && value != 3 && value != 4 && value != 99) { error("Unknown presence."); return; }
        a.presence = value;
        watchers(a);
        reply(pk(1));
    }

    // ---- messages

    /** Emoticon tags found in a text, as the client's own matcher lists them. */
    static String emoticonsIn(String s) {
        String match = null;
        for (int i = 0; s != null && i < s.length(); i++)
            for (int pass = 0; pass < 2; pass++) {
                String hit = null;
                for (String[] e : EMOTICONS)
                    for (String key : (pass == 0 ? e[0] : e[1]).split(" "))
                        if (hit == null && key.length() > 0 && s.startsWith(key, i)) hit = key;
                if (hit != null) {
                    if (match == null) match = hit;
                    else if ((" " + match + " ").indexOf(" " + hit + " ") < 0) match += " " + hit;
                    i += hit.length() - 1;
                    break;
                }
            }
        return match;
    }

    private void message(Account a, Packet p) {
        int im = small(p, 1, 1), kind = small(p, 3, 1), content = small(p, 6, 1);
        String to = str(p, 4), text = p.getRecordString((short) 8);
        if (im == 2) { textMessage(a, to, text); return; }
        if (im == 9) { mail(a, lc(to), text); return; }
        List<Account> targets = new ArrayList<Account>();
        Room room = null;
        if (kind == 2 || kind == 3) {
            room = kind == 3 ? rooms.get(lc(to)) : chats.get(to);
            if (room == null || !room.members.contains(a.name)) { error("You are not in " + to + "."); return; }
            if (room.muted.contains(a.name)) { error("You have been muted in " + room.name + "."); return; }
            for (String m : room.members) if (!m.equals(a.name)) targets.add(accounts.get(m));
        } else if (im != 1) {
            log(a.name + " to " + imName(im) + " contact " + to + " (other-IM stand-in, not delivered): " + text);
            reply(pk(1));
            return;
        } else {
            Account t = accounts.get(lc(or(to, "")));
            if (t == null) { error("There is no user called " + to + "."); return; }
            if (t.blocked.contains(a.name)) { error(t.name + " is not accepting your messages."); return; }
            targets.add(t);
        }
        if (content == 2 || content == 5) {
            String link;
            if (content == 2) {
                Photo ph = store(a, p.getRecordBytes((short) 8), "Sent to " + (room != null ? room.name : to));
                link = PAGES + "file?id=" + ph.id;
            } else {
                link = text;
            }
            for (Account t : targets)
                deliver(t, pk(502, 4, a.name + " sent you a photo" + (room != null ? " in " + room.name : "") + ". Open it?", 5, link));
            log(a.name + " sent a photo to " + (room != null ? room.name : to));
        } else {
            for (Account t : targets) {
                Packet m = pk(500, 1, (byte) 1, 2, a.name, 3, (byte) kind, 4, room != null ? room.name : t.name,
                    6, (short) content, 8, text, 11, emoticonsIn(text));
                Contact c = contactFor(t, a.name);
                if (room == null && c != null) m.addRecord(new Attribute((short) 5, c.id));
                if (room == null) deliver(t, m);
                else push(t, m);
            }
        }
        reply(pk(1));
    }

    static String imName(int im) {
        return im == 4 ? "MSN" : im == 6 ? "Yahoo!" : im == 5 ? "AIM" : im == 8 ? "Google Talk" : "IM " + im;
    }

    private void textMessage(Account a, String number, String text) {
        if (!a.activated) { error("Please activate your account before sending SMS."); return; }
        if (empty(number)) { error("Please give a mobile number."); return; }
        a.history.add(stamp() + " SMS to " + number + ": " + text);
        sms(number, "From " + a.name + " (" + a.mobile + "): " + text);
        reply(pk(1));
    }

    private void mail(Account a, String to, String text) {
        Account t = accounts.get(or(to, ""));
        if (t == null) { error("There is no user called " + to + "."); return; }
        if (t.blocked.contains(a.name)) { error(t.name + " is not accepting your mail."); return; }
        if (empty(text)) { error("The mail is empty."); return; }
        t.mail.add(new String[] { a.name, text, stamp(), null });
        log("mail from " + a.name + " to " + t.name);
        push(t, pk(5, 2, "You have new mail from " + a.name + ". Open Mail to read it.", 3, (byte) 1));
        if (t.session == null && t.mailAlerts) sms(t.mobile, "New mail from " + a.name + ".");
        reply(pk(1, 1, "Your mail has been sent to " + t.name + "."));
    }

    Photo store(Account a, byte[] data, String caption) {
        Photo ph = new Photo();
        ph.id = photos.size() + 1;
        ph.owner = a.name;
        ph.data = data == null ? new byte[0] : data;
        ph.caption = caption;
        ph.time = System.currentTimeMillis();
        byte[] d = ph.data;
        ph.ext = d.length > 3 && d[0] == (byte) 0x89 && d[1] == 'P' ? "png"
            : d.length > 3 && d[0] == 'G' && d[1] == 'I' ? "gif" : "jpg";
        int[] size = Pictures.size(d);
        ph.width = size[0];
        ph.height = size[1];
        photos.add(ph);
        a.scrapbook.add(ph.id);
        return ph;
    }

    private void upload(Account a, byte[] data, int kind) {
        if (data == null || data.length == 0) { error("The photo is empty."); return; }
        Photo ph = store(a, data, kind == 5 ? "Profile picture" : "Uploaded " + stamp());
        if (kind == 5) a.picture = ph.id;
        log(a.name + " uploaded photo " + ph.id + " (" + data.length + " bytes)");
        reply(pk(1, 1, PAGES + (kind == 5 ? "profile?u=" + a.name : "scrapbook")));
    }

    private void emoticon(String tag) {
        for (String[] e : EMOTICONS)
            if (e[0].equals(tag) || (" " + e[1] + " ").contains(" " + tag + " ")) {
                reply(pk(914, 1, e[0], 2, e[1], 3, e[2], 4, Pictures.blank(EMOTICON_SIZE)));
                return;
            }
        error("No emoticon " + tag + ".");
    }

    // ---- rooms and group chats

    /** A line of a room or group chat, as the client shows it in that chat. */
    private static Packet line(Room r, String text) {
        return pk(500, 1, (byte) 1, 2, r.name, 3, (byte) (r.chat ? 2 : 3), 4, r.name, 6, (short) 1, 8, text);
    }

    private void info(Room r, String text, String except) {
        for (String m : r.members)
            if (!m.equals(except)) push(accounts.get(m), line(r, text));
    }

    private void roomList(String search, int page, String recent) {
        List<Room> list = new ArrayList<Room>();
        if (recent != null)
            for (String n : recent.split(";")) if (rooms.containsKey(lc(n)) && !list.contains(rooms.get(lc(n)))) list.add(rooms.get(lc(n)));
        if (recent != null && list.isEmpty()) {
            list.addAll(rooms.values());
            java.util.Collections.sort(list, new java.util.Comparator<Room>() {
                public int compare(Room x, Room y) { return y.members.size() - x.members.size(); }
            });
            if (list.size() > ROOMS_PER_PAGE) list = list.subList(0, ROOMS_PER_PAGE);
        }
        if (recent == null)
            for (Room r : rooms.values()) if (search == null || lc(r.name).contains(lc(search))) list.add(r);
        int pages = Math.max(1, (list.size() + ROOMS_PER_PAGE - 1) / ROOMS_PER_PAGE);
        page = Math.max(1, Math.min(page, pages));
        int from = recent != null ? 0 : (page - 1) * ROOMS_PER_PAGE;
        int to = recent != null ? list.size() : Math.min(list.size(), from + ROOMS_PER_PAGE);
        for (Room r : list.subList(from, to)) reply(pk(701, 1, r.name, 3, ROOM_SIZE, 4, r.members.size()));
        reply(pk(702, 1, (byte) pages));
    }

    private void createRoom(Account a, String name) {
        if (name == null || name.length() < 3 || name.length() > 30 || name.indexOf(';') >= 0) {
            error("A room name has 3 to 30 characters.");
            return;
        }
        if (rooms.containsKey(lc(name))) { error("There is already a room called " + name + "."); return; }
        Room r = new Room();
        r.name = name;
        r.owner = a.name;
        rooms.put(lc(name), r);
        log(a.name + " created room " + name);
        join(a, name);
    }

    private void join(Account a, String name) {
        Room r = rooms.get(lc(or(name, "")));
        if (r == null) { error("There is no room called " + name + "."); return; }
        if (!r.members.contains(a.name) && r.members.size() >= ROOM_SIZE) { error(r.name + " is full."); return; }
        boolean fresh = r.members.add(a.name);
        reply(pk(1));
        List<String> others = new ArrayList<String>(r.members);
        others.remove(a.name);
        push(a, line(r, "Welcome to " + r.name + ". " + (others.isEmpty() ? "Nobody else is here yet." : "Here: " + String.join(", ", others) + ".")));
        if (fresh) info(r, a.name + " has entered.", a.name);
    }

    private void leave(Account a, Room r) {
        if (r == null || !r.members.remove(a.name)) return;
        r.muted.remove(a.name);
        info(r, a.name + " has left.", null);
        if (r.chat && r.members.isEmpty()) chats.remove(r.name);
    }

    private void users(int type, Room r) {
        if (r == null) { error("That chat does not exist any more."); return; }
        reply(pk(type, 1, r.name, 2, joined(r.members), 3, r.owner == null ? "" : r.owner + ";", 4, joined(r.muted)));
    }

    private boolean owns(Account a, Room r, String user) {
        if (r == null || !r.members.contains(a.name)) { error("You are not in that room."); return false; }
        if (!a.name.equals(r.owner)) { error("Only the owner of " + r.name + " can do that."); return false; }
        if (user == null || !r.members.contains(user) || user.equals(a.name)) { error(user + " is not in " + r.name + "."); return false; }
        return true;
    }

    private void kick(Account a, Room r, String user) {
        if (!owns(a, r, user)) return;
        push(accounts.get(user), line(r, "You have been kicked out of " + r.name + " by " + a.name + "."));
        r.members.remove(user);
        r.muted.remove(user);
        info(r, user + " has been kicked out by " + a.name + ".", null);
        reply(pk(1));
    }

    private void mute(Account a, Room r, String user, boolean on) {
        if (!owns(a, r, user)) return;
        if (on) r.muted.add(user);
        else r.muted.remove(user);
        info(r, user + (on ? " has been muted by " : " may speak again, says ") + a.name + ".", null);
        reply(pk(1));
    }

    private boolean invitable(Account a, String user) {
        Account t = accounts.get(or(user, ""));
        if (t == null || t.session == null) { error(user + " is not online."); return false; }
        if (t.blocked.contains(a.name)) { error(user + " is not accepting your invitations."); return false; }
        return true;
    }

    private void startGroupChat(Account a, String partner, String user) {
        if (!invitable(a, user)) return;
        if (user.equals(partner) || user.equals(a.name)) { error(user + " is already in this chat."); return; }
        Room r = new Room();
        r.chat = true;
        r.name = "groupchat" + nextChat++;
        r.owner = a.name;
        chats.put(r.name, r);
        r.members.add(a.name);
        Account p = accounts.get(or(partner, ""));
        if (p != null && p.session != null) r.members.add(partner);
        r.members.add(user);
        log(a.name + " started " + r.name + " with " + r.members);
        reply(pk(750, 1, r.name));
        if (p != null && p.session != null) push(p, pk(750, 1, r.name, 2, a.name));
        info(r, a.name + " invited " + user + ". In this chat: " + String.join(", ", r.members) + ".", null);
    }

    private void invite(Account a, Room r, String user) {
        if (r == null || !r.members.contains(a.name)) { error("You are not in that chat."); return; }
        if (!invitable(a, user)) return;
        if (!r.members.add(user)) { error(user + " is already in this chat."); return; }
        reply(pk(1));
        info(r, a.name + " invited " + user + ". In this chat: " + String.join(", ", r.members) + ".", null);
    }

    // ---- other IM, calls, invitations, pages

    private void imSignIn(Account a, boolean on, int code) {
        int i = 0;
        while (i < IMS.length && IMS[i][0] != code) i++;
        if (i == IMS.length) { error("Unknown messenger."); return; }
        if (on && !a.im.containsKey(code)) { error("Please set up your " + IM_NAMES[i] + " account first."); return; }
        if (on) a.imOn.add(code);
        else a.imOn.remove(code);
        log(a.name + (on ? " signed in to " : " signed out of ") + IM_NAMES[i] + " (stand-in, no outside network)");
        reply(pk(1));
        // No IM network is reached, so each contact on it shows offline (404: MSN r3, Yahoo! r5,
        // AIM r4, Google Talk r7); the client keeps such contacts only when it shows offline ones.
        if (on) for (Contact c : a.contacts)
            if (new String[] { c.msn, c.yahoo, c.aim, c.gtalk }[i] != null) push(a, pk(404, 1, c.id, new int[] { 3, 5, 4, 7 }[i], (byte) 99));
    }

    private void imDetails(Account a) {
        Packet r = pk(906);
        for (int[] im : IMS) {
            String[] d = a.im.get(im[0]);
            if (d != null) {
                r.addRecord(new Attribute((short) im[1], d[0]));
                r.addRecord(new Attribute((short) (im[1] + 1), d[1]));
            }
        }
        reply(r);
    }

    private void imUpdate(Account a, Packet p) {
        for (int i = 0; i < IMS.length; i++) {
            String user = str(p, IMS[i][1]);
            if (user == null) continue;
            if (user.isEmpty()) {
                a.im.remove(IMS[i][0]);
                a.imOn.remove(IMS[i][0]);
                log(a.name + " removed " + IM_NAMES[i]);
            } else {
                a.im.put(IMS[i][0], new String[] { user, or(str(p, IMS[i][1] + 1), "") });
                log(a.name + " set up " + IM_NAMES[i] + " as " + user);
            }
        }
        reply(pk(1));
    }

    private void call(Account a, String origin, String destination, int confirm, int way) {
        if (!a.activated) { error("Please activate your account before making calls."); return; }
        if (empty(origin) || empty(destination)) { error("Please give both numbers."); return; }
        if (way == 2) {
            String access = "+800" + String.format("%07d", nextCall++);
            a.history.add(stamp() + " call-through to " + destination + " via " + access);
            log(a.name + " call-through to " + destination + " via " + access);
            reply(pk(804, 1, access, 2, "Your phone will dial " + access + ", which connects you to " + destination + ". Continue?"));
        } else if (confirm == 1) {
            reply(pk(1, 1, "Call " + destination + " from " + origin + "? We call you back at " + origin + " and connect you."));
        } else {
            a.history.add(stamp() + " call-back to " + origin + " for " + destination);
            log(a.name + " call-back to " + origin + " connecting " + destination);
            reply(pk(1, 1, "Your call is on its way: we are calling you back at " + origin + " to connect you to " + destination + "."));
        }
    }

    private void rates(String origin, String destination) {
        reply(pk(1, 1, "From " + origin + " to " + destination + ":\ncall-back 2 credits a minute, call-through 1 credit a minute (you also pay your own call to the access number)."));
    }

    private void inviteFriend(Account a, String mobile, String name) {
        if (empty(mobile)) { error("Please give a mobile number."); return; }
        a.history.add(stamp() + " invited " + or(name, mobile) + " (" + mobile + ")");
        sms(mobile, "Hi " + or(name, "") + ", " + a.name + " invites you to chat. Register with the username of your choice.");
        reply(pk(1, 1, "Your invitation has been sent to " + or(name, mobile) + "."));
    }

    static String pageFor(Account a, int kind, String user) {
        switch (kind) {
            case 1: return PAGES + "scrapbook";
            case 2: return PAGES + "profile?u=" + or(user, a.name);
            case 3: return PAGES + "profile?u=" + a.name;
            case 4: return PAGES + "account";
            case 5: return PAGES + "community";
            case 6: return PAGES + "photos";
            default: return PAGES + "help";
        }
    }
}
