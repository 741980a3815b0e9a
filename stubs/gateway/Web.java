// Part of the stand-in for the chat gateway (see Gateway.java): its HTTP side. Packets posted in
// HTTP mode (to "/" and to "/<session id>", plain or absolute-form request lines, as a proxy
// receives them) and the service's web pages, generated from the gateway's state.
package gateway;

import static gateway.Gateway.or;

import bmir.gif.Packet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

final class Web implements HttpHandler {

    private static final Set<String> PAGE_NAMES = new HashSet<String>(Arrays.asList("help", "account",
        "profile", "community", "mail", "scrapbook", "photos", "file", "invite", "img", "photo"));
    private static final String[] COUNTRIES = { "", "Australia", "India", "Indonesia", "Malaysia",
        "Philippines", "Singapore", "South Africa", "United Kingdom", "United States" };

    private final Gateway g;

    Web(Gateway g) {
        this.g = g;
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path == null || path.length() == 0) path = "/";
            String first = path.substring(1), rest = "";
            if (first.indexOf('/') >= 0) {
                rest = first.substring(first.indexOf('/') + 1);
                first = first.substring(0, first.indexOf('/'));
            }
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            // The client's page GETs arrive as POSTs with no body (its HttpConnection always sets
            // doOutput), so only a form body with fields counts as a submission.
            boolean form = body.length > 0 && type != null && type.startsWith("application/x-www-form-urlencoded");
            if (PAGE_NAMES.contains(first) || (first.length() == 0 && !"POST".equals(ex.getRequestMethod())))
                page(ex, first.length() == 0 ? "help" : first, rest, body, form);
            else
                packets(ex, first, body);
        } catch (Exception e) {
            Gateway.log("HTTP " + ex.getRequestURI() + " failed: " + e);
            send(ex, 500, "text/plain", "error".getBytes("US-ASCII"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    // ---------------------------------------------------------------- packets in HTTP mode

    private void packets(HttpExchange ex, String sid, byte[] body) throws IOException {
        Packet[] in = Packet.parseAll(body);
        Gateway.Session s = sid.length() == 0 ? null : g.session(sid);
        List<Packet> out = new ArrayList<Packet>();
        for (Packet p : in) {
            // The root takes sign-in and pre-sign-in requests; a sign-in opens an HTTP session.
            Gateway.Session use = s != null ? s : p.getType() == 200 ? g.newSession(null) : new Gateway.Session("", null);
            out.addAll(g.handle(use, p, false));
        }
        if (s != null) out.addAll(g.drain(s));
        else if (in.length == 0 && sid.length() > 0)
            out.add(Gateway.pk(301, 1, "Your session has ended. Please sign in again."));
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Packet p : out) b.write(p.toBytes());
        send(ex, 200, "application/octet-stream", b.toByteArray());
    }

    // ---------------------------------------------------------------- pages

    /** Query and form fields, %XX decoded. The client never writes '+' for a space, so '+' stays a plus. */
    private static Map<String, String> fields(String query, byte[] body, boolean form) throws IOException {
        Map<String, String> f = new HashMap<String, String>();
        List<String> parts = new ArrayList<String>();
        if (query != null) parts.addAll(Arrays.asList(query.split("&")));
        if (form) parts.addAll(Arrays.asList(new String(body, "ISO-8859-1").split("&")));
        for (String part : parts) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)).trim());
        }
        return f;
    }

    private static String decode(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                b.append((char) (hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2))));
                i += 2;
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '&') b.append("&amp;");
            else if (c == '<') b.append("&lt;");
            else if (c == '>') b.append("&gt;");
            else if (c == '"') b.append('\'');
            else if (c == '\n') b.append("<br>\n");
            else b.append(c < 127 && c >= 32 ? c : '?');
        }
        return b.toString();
    }

    /** A link to a page of the service, root-relative as a real site writes it. */
    private static String link(String page, String text) {
        return "<a href=\"/" + page + "\">" + esc(text) + "</a>";
    }

    private static String html(String title, StringBuilder body) {
        return "<html>\n<head>\n<title>" + esc(title) + "</title>\n</head>\n<body bgcolor=\"#ffffff\">\n"
            + "<p style=\"color:#203080\"><b>" + esc(title) + "</b></p>\n" + body
            + "<p>" + link("account", "Account") + " | " + link("profile", "Profile") + " | "
            + link("community", "Community") + " | " + link("scrapbook", "Scrapbook") + " | "
            + link("mail", "Mail") + " | " + link("invite", "Invite") + " | " + link("help", "Help") + "</p>\n"
            + "</body>\n</html>\n";
    }

    private void page(HttpExchange ex, String name, String rest, byte[] body, boolean form) throws IOException {
        if (name.equals("img") || name.equals("photo")) {
            image(ex, name, rest);
            return;
        }
        Map<String, String> f = fields(ex.getRequestURI().getRawQuery(), body, form);
        String sid = ex.getRequestHeaders().getFirst("sid");
        String html;
        synchronized (g) {
            Gateway.Session s = sid == null ? null : g.session(sid);
            Gateway.Account viewer = s == null ? null : s.user;
            StringBuilder b = new StringBuilder();
            String title;
            if (name.equals("help")) title = help(b, or(f.get("t"), rest)); // help?t=topic or help/topic
            else if (name.equals("profile")) title = profile(b, viewer, s, or(f.get("u"), viewer == null ? null : viewer.name), f, form);
            else if (name.equals("community")) title = community(b, viewer, f.get("q"));
            else if (name.equals("scrapbook")) title = scrapbook(b, viewer, or(f.get("u"), viewer == null ? null : viewer.name));
            else if (name.equals("file")) title = file(b, f.get("id"));
            else if (viewer == null) title = signInFirst(b);
            else if (name.equals("account")) title = account(b, viewer, f, form);
            else if (name.equals("mail")) title = mail(b, viewer, s, f, form);
            else if (name.equals("photos")) title = photos(b, viewer);
            else title = invite(b, viewer, s, f, form);
            html = html(title, b);
        }
        send(ex, 200, "text/html; charset=iso-8859-1", html.getBytes("ISO-8859-1"));
    }

    private static String signInFirst(StringBuilder b) {
        b.append("<p>Please sign in with the phone client first; this page belongs to your account.</p>\n");
        return "Sign in";
    }

    /** Runs one client request on behalf of a page; the text it answered with. */
    private String run(Gateway.Session s, Packet p) {
        List<Packet> out = g.handle(s, p, true);
        if (out.isEmpty()) return "";
        Packet r = out.get(0);
        return r.getType() == 0 ? r.getRecordString((short) 2) : or(r.getRecordString((short) 1), "Done.");
    }

    private void image(HttpExchange ex, String kind, String file) throws IOException {
        byte[] data = null;
        String type = "image/gif";
        synchronized (g) {
            if (kind.equals("img") && file.endsWith(".gif")) {
                String user = file.substring(0, file.length() - 4);
                if (g.accounts.containsKey(user)) data = Pictures.avatar(user);
            } else if (file.indexOf('.') > 0) {
                try {
                    int id = Integer.parseInt(file.substring(0, file.indexOf('.')));
                    Gateway.Photo ph = id >= 1 && id <= g.photos.size() ? g.photos.get(id - 1) : null;
                    if (ph != null) {
                        data = ph.data;
                        type = ph.ext.equals("png") ? "image/png" : ph.ext.equals("gif") ? "image/gif" : "image/jpeg";
                    }
                } catch (NumberFormatException e) {
                    // not a photo
                }
            }
        }
        if (data == null) send(ex, 404, "text/plain", "not found".getBytes("US-ASCII"));
        else send(ex, 200, type, data);
    }

    private static String help(StringBuilder b, String topic) {
        for (String[] h : Gateway.HELP)
            if (h[0].equals(topic)) {
                b.append("<p>").append(esc(h[2])).append("</p>\n<p>").append(link("help", "All help topics")).append("</p>\n");
                return "Help: " + h[1];
            }
        b.append("<p>Choose a topic:</p>\n<p>");
        for (String[] h : Gateway.HELP) b.append(link("help/" + h[0], h[1])).append("<br>\n");
        b.append("</p>\n<p><img src=\"" + Gateway.PAGES + "img/rule.gif\" width=\"100%\" height=\"2\"></p>\n"); // a page-wide rule
        return "Help";
    }

    private static String picture(Gateway g, Gateway.Account a) {
        if (a.picture > 0) {
            Gateway.Photo ph = g.photos.get(a.picture - 1);
            return "<img src=\"" + Gateway.PAGES + "photo/" + ph.id + "." + ph.ext + "\" width=\"" + ph.width + "\" height=\"" + ph.height + "\">";
        }
        return "<img src=\"" + Gateway.PAGES + "img/" + a.name + ".gif\" width=\"40\" height=\"40\">";
    }

    private static String state(Gateway.Account a, Gateway.Account viewer) {
        int p = viewer == null ? 99 : viewer == a ? (a.session == null ? 99 : a.presence) : Gateway.seen(a, viewer);
        return p == 1 ? "online" : p == 3 ? "busy" : p == 4 ? "away" : "offline";
    }

    private String profile(StringBuilder b, Gateway.Account viewer, Gateway.Session s, String user,
                           Map<String, String> f, boolean form) {
        Gateway.Account a = user == null ? null : g.accounts.get(user.toLowerCase());
        if (a == null) {
            b.append("<p>There is no user called ").append(esc(user)).append(".</p>\n");
            return "Profile";
        }
        if (form && viewer == a) {
            a.about = or(f.get("about"), "");
            a.gender = or(f.get("gender"), "");
            a.country = or(f.get("country"), "");
            b.append("<p style=\"color:#008000\">Your profile is saved.</p>\n");
        }
        b.append("<p>").append(picture(g, a)).append("<br>\n").append(esc(a.name)).append(" is ").append(state(a, viewer)).append(".</p>\n<p>");
        if (a.gender.length() > 0) b.append("Gender: ").append(esc(a.gender)).append("<br>\n");
        if (a.country.length() > 0) b.append("Country: ").append(esc(a.country)).append("<br>\n");
        b.append("About: ").append(esc(or(a.about, "(nothing yet)"))).append("<br>\n");
        b.append(a.scrapbook.size()).append(" photos, ").append(a.contacts.size()).append(" contacts.</p>\n<p>");
        b.append(link("scrapbook?u=" + a.name, "Scrapbook of " + a.name)).append("<br>\n");
        if (viewer != null && viewer != a) b.append(link("mail?to=" + a.name, "Send mail to " + a.name)).append("<br>\n");
        b.append("</p>\n");
        if (viewer == a) {
            b.append("<p><tag type=\"5\">Change my picture</tag></p>\n");
            b.append("<form action=\"").append(Gateway.PAGES).append("profile\" method=\"post\">\n");
            b.append("<input type=\"hidden\" name=\"u\" value=\"").append(a.name).append("\">\n");
            b.append("About me:<br>\n<input type=\"text\" name=\"about\" value=\"").append(esc(a.about)).append("\" alt=\"About me\">\n");
            b.append("Gender:<br>\n").append(select("gender", new String[] { "", "female", "male" }, a.gender));
            b.append("Country:<br>\n").append(select("country", COUNTRIES, a.country));
            b.append("<input type=\"submit\" name=\"do\" value=\"Save profile\">\n</form>\n");
        }
        return "Profile of " + a.name;
    }

    private static String select(String name, String[] options, String chosen) {
        StringBuilder b = new StringBuilder("<select name=\"" + name + "\" size=\"7\">\n");
        for (String o : options)
            b.append("<option value=\"").append(esc(o)).append(o.equals(chosen) ? "\" selected>" : "\">")
             .append(esc(o.length() == 0 ? "(not given)" : o)).append("</option>\n");
        return b.append("</select>\n").toString();
    }

    private String community(StringBuilder b, Gateway.Account viewer, String q) {
        b.append("<form action=\"").append(Gateway.PAGES).append("community\" method=\"get\">\n");
        b.append("<input type=\"text\" name=\"q\" value=\"").append(esc(q)).append("\" alt=\"Find people\" size=\"7\">\n");
        b.append("<input type=\"submit\" value=\"Find\">\n</form>\n<p>");
        int n = 0;
        for (Gateway.Account a : g.accounts.values())
            if (q == null || a.name.contains(q.toLowerCase())) {
                b.append(link("profile?u=" + a.name, a.name)).append(" (").append(state(a, viewer)).append(")<br>\n");
                n++;
            }
        if (n == 0) b.append("Nobody matches ").append(esc(q)).append(".<br>\n");
        b.append("</p>\n<p><b>Chat rooms</b><br>\n");
        for (Gateway.Room r : g.rooms.values())
            b.append(esc(r.name)).append(" (").append(r.members.size()).append("/").append(Gateway.ROOM_SIZE).append(")<br>\n");
        if (g.rooms.isEmpty()) b.append("No rooms yet: create one from Open Chat Rooms.<br>\n");
        b.append("</p>\n<p>").append(link("invite", "Invite a friend")).append("</p>\n");
        return "Community (" + g.accounts.size() + " members)";
    }

    private String scrapbook(StringBuilder b, Gateway.Account viewer, String user) {
        Gateway.Account a = user == null ? null : g.accounts.get(user.toLowerCase());
        if (a == null) return viewer == null ? signInFirst(b) : "Scrapbook";
        if (viewer == a) b.append("<p><tag type=\"3\">Upload a photo</tag></p>\n");
        if (a.scrapbook.isEmpty()) b.append("<p>No photos yet.</p>\n");
        for (int id : a.scrapbook) {
            Gateway.Photo ph = g.photos.get(id - 1);
            b.append("<p><a href=\"").append(Gateway.PAGES).append("file?id=").append(id).append("\">")
             .append(esc(ph.caption)).append("</a><br>\n<img src=\"").append(Gateway.PAGES).append("photo/")
             .append(id).append(".").append(ph.ext).append("\" width=\"").append(ph.width)
             .append("\" height=\"").append(ph.height).append("\"></p>\n");
        }
        return "Scrapbook of " + a.name;
    }

    private String file(StringBuilder b, String id) {
        Gateway.Photo ph = null;
        try {
            int n = Integer.parseInt(id);
            if (n >= 1 && n <= g.photos.size()) ph = g.photos.get(n - 1);
        } catch (NumberFormatException e) {
            // no such photo
        }
        if (ph == null) {
            b.append("<p>That photo does not exist.</p>\n");
            return "Photo";
        }
        b.append("<p><img src=\"").append(Gateway.PAGES).append("photo/").append(ph.id).append(".").append(ph.ext)
         .append("\" width=\"").append(ph.width).append("\" height=\"").append(ph.height).append("\"><br>\n")
         .append(esc(ph.caption)).append(", from ").append(link("profile?u=" + ph.owner, ph.owner)).append("<br>\n")
         .append(ph.data.length).append(" bytes, ").append(new java.text.SimpleDateFormat("dd MMM HH:mm").format(new java.util.Date(ph.time)))
         .append("</p>\n<p>")
         .append(link("scrapbook?u=" + ph.owner, "Scrapbook of " + ph.owner)).append("</p>\n");
        return "Photo " + ph.id;
    }

    private String account(StringBuilder b, Gateway.Account a, Map<String, String> f, boolean form) {
        if (form && "save".equals(f.get("do"))) {
            String mobile = f.get("mobile"), password = f.get("password");
            if (mobile != null && !mobile.matches("\\+?[0-9]{6,16}")) {
                b.append("<p style=\"color:#c00000\">A mobile number has 6 to 16 digits.</p>\n");
            } else if (password != null && password.length() < 6) {
                b.append("<p style=\"color:#c00000\">The password must have at least 6 characters.</p>\n");
            } else {
                if (mobile != null && !mobile.equals(a.mobile)) {
                    a.mobile = mobile;
                    a.activated = false;
                    g.newCode(a);
                }
                if (password != null) a.password = password;
                a.country = or(f.get("country"), a.country);
                a.mailAlerts = "on".equals(f.get("alerts"));
                Gateway.log(a.name + " saved account details");
                b.append("<p style=\"color:#008000\">Your details are saved.</p>\n");
            }
        }
        b.append("<p>Username: ").append(a.name).append("<br>\nMobile: ").append(esc(a.mobile)).append("<br>\n")
         .append(a.activated ? "Your account is activated." : "Not activated yet: enter the code sent to your mobile (Authenticate Account).")
         .append("<br>\nUnread mail: ").append(Gateway.unread(a)).append("</p>\n");
        b.append("<form action=\"").append(Gateway.PAGES).append("account\" method=\"post\">\n");
        b.append("<input type=\"hidden\" name=\"do\" value=\"save\">\n");
        b.append("Mobile number:<br>\n<input type=\"text\" name=\"mobile\" value=\"").append(esc(a.mobile)).append("\" alt=\"Mobile number\">\n");
        b.append("New password:<br>\n<input type=\"password\" name=\"password\" alt=\"New password\">\n");
        b.append("Country:<br>\n").append(select("country", COUNTRIES, a.country));
        b.append("<input type=\"checkbox\" name=\"alerts\"").append(a.mailAlerts ? " checked" : "").append(">SMS me about new mail<br>\n");
        b.append("<input type=\"submit\" value=\"Save\">\n</form>\n");
        b.append("<p><b>Text messages to your phone</b><br>\n");
        for (String m : a.sms) b.append(esc(m)).append("<br>\n");
        if (a.sms.isEmpty()) b.append("None.<br>\n");
        b.append("</p>\n<p><b>Your SMS, calls and invitations</b><br>\n");
        for (String m : a.history) b.append(esc(m)).append("<br>\n");
        if (a.history.isEmpty()) b.append("None.<br>\n");
        b.append("</p>\n");
        return "My Account";
    }

    private String mail(StringBuilder b, Gateway.Account a, Gateway.Session s, Map<String, String> f, boolean form) {
        if (form) {
            Packet p = Gateway.pk(500, 1, (byte) 9, 2, a.name, 3, (byte) 1, 4, or(f.get("to"), ""), 6, (short) 1, 8, f.get("text"));
            b.append("<p style=\"color:#203080\">").append(esc(run(s, p))).append("</p>\n");
        }
        b.append("<form action=\"").append(Gateway.PAGES).append("mail\" method=\"post\">\n");
        b.append("To:<br>\n<input type=\"text\" name=\"to\" value=\"").append(esc(f.get("to"))).append("\" alt=\"Username\">\n");
        b.append("Message:<br>\n<textarea name=\"text\" rows=\"3\" cols=\"10\" alt=\"Message\" size=\"300\"></textarea>\n");
        b.append("<input type=\"submit\" value=\"Send mail\">\n</form>\n<p><b>Inbox</b><br>\n");
        for (int i = a.mail.size() - 1; i >= 0; i--) {
            String[] m = a.mail.get(i);
            b.append(m[3] == null ? "<b>" : "").append(esc(m[2])).append(" from ").append(link("profile?u=" + m[0], m[0]))
             .append(m[3] == null ? "</b>" : "").append(":<br>\n").append(esc(m[1])).append("<br>\n")
             .append(link("mail?to=" + m[0], "Reply")).append("<br>\n");
            m[3] = "read";
        }
        if (a.mail.isEmpty()) b.append("No mail.<br>\n");
        b.append("</p>\n");
        return "Mail";
    }

    private String photos(StringBuilder b, Gateway.Account a) {
        b.append("<p>Choose a photo to send into the chat:</p>\n<p>");
        for (int id : a.scrapbook) {
            Gateway.Photo ph = g.photos.get(id - 1);
            b.append("<tag id=\"").append(Gateway.PAGES).append("file?id=").append(id).append("\" type=\"2\">")
             .append(esc(ph.caption)).append("</tag><br>\n");
        }
        if (a.scrapbook.isEmpty()) b.append("Your scrapbook is empty.<br>\n");
        b.append("</p>\n<p><tag type=\"3\">Upload a photo</tag></p>\n");
        return "Send a photo";
    }

    private String invite(StringBuilder b, Gateway.Account a, Gateway.Session s, Map<String, String> f, boolean form) {
        if (form) {
            Packet p = Gateway.pk(900, 1, or(f.get("mobile"), ""), 2, or(f.get("name"), ""));
            b.append("<p style=\"color:#203080\">").append(esc(run(s, p))).append("</p>\n");
        }
        b.append("<p>Invite a friend by SMS.</p>\n");
        b.append("<form action=\"").append(Gateway.PAGES).append("invite\" method=\"post\">\n");
        b.append("Friend's name:<br>\n<input type=\"text\" name=\"name\" alt=\"Friend's name\">\n");
        b.append("Mobile number:<br>\n<input type=\"text\" name=\"mobile\" alt=\"Mobile number\">\n");
        b.append("<input type=\"submit\" value=\"Invite\">\n</form>\n<p>");
        for (String h : a.history) if (h.contains(" invited ")) b.append(esc(h)).append("<br>\n");
        b.append("</p>\n");
        return "Invite Friend";
    }
}
