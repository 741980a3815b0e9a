package bmir.protocol.com.projectgoth.Roshan;

import bmir.gif.FormScreen;
import bmir.gif.Packet;

import gateway.Gateway;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Test harness: the gateway replacement and the MIDlet in MicroEmulator (headless), both in this
 * JVM, the MIDlet's socket settings and the JVM's HTTP proxy pointed at the replacement. One
 * emulator per JVM: Surefire gives each test class a JVM of its own.
 */
final class Emulator {
    /**
     * Both ports are picked when start() first runs.
     */
    static int socketPort, httpPort;
    static ChatCanvas canvas;
    /** The service's own name, as the first screen's title gives it; some labels begin with it. */
    static String service;
    static Gateway gateway;
    /** Set before start: record stores kept in files under user.home, so a restart finds them; its first screen. */
    static boolean fileRms;
    /**
     * Only 49 takes the service title from the alert form; any other first state takes it from the
     * current form.
     */
    static int firstState = 49;

    /**
     * Runs once per JVM: later calls return the same canvas without restarting anything.
     */
    static synchronized ChatCanvas start() throws Exception {
        if (canvas != null) return canvas;
        socketPort = freePort();
        httpPort = freePort();
        gateway = Gateway.start(socketPort, httpPort);
        // The MIDlet's HTTP requests go through this proxy, which is the replacement's HTTP port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + httpPort);
        System.setProperty("microedition.media.version", "1.1");
        System.setProperty("supports.video.capture", "true");
        // Record stores are in memory unless fileRms is set, so by default each JVM starts with no
        // saved settings.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "bmir.jad",
                "--impl", "org.microemu.cldc.file.FileSystem", "--rms", fileRms ? "file" : "memory", Main.class.getName() });
        waitFor("the first screen", new Callable<Boolean>() {
            public Boolean call() {
                return current() instanceof ChatCanvas && ChatCanvas.screenState == firstState;
            }
        });
        canvas = (ChatCanvas) current();
        // Waits again, so the first screen is painted and its form and title exist before they are
        // read.
        waitForState(firstState);
        service = (firstState == 49 ? canvas.alertForm : canvas.currentForm).title;
        if (fileRms) return canvas; // the server and port are the stored ones
        // Setting 1 holds the host and setting 2 the port; both point the MIDlet at the
        // replacement.
        ChatCanvas.saveServerSetting(1, "127.0.0.1");
        ChatCanvas.saveServerSetting(2, "" + socketPort);
        return canvas;
    }

    static Displayable current() {
        javax.microedition.midlet.MIDlet midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 20 s; an exception thrown by the condition ends the wait.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Waits for the screen state, then for the screen to be painted (paint builds its form and soft keys). */
    static void waitForState(final int state) throws Exception {
        waitFor("screen state " + state, new Callable<Boolean>() {
            public Boolean call() {
                return ChatCanvas.screenState == state;
            }
        });
        // The empty call only waits for the event thread; onEventThread then serves the repaint,
        // so the paint is done on return.
        canvas.repaint();
        onEventThread(new Callable<Boolean>() {
            public Boolean call() {
                return Boolean.TRUE;
            }
        });
    }

    /** Presses a key by its game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE), on the event thread. */
    static void press(final int gameAction) {
        try {
            onEventThread(new Callable<Boolean>() {
                public Boolean call() {
                    canvas.handleKeyPress(canvas.getKeyCode(gameAction));
                    return Boolean.TRUE;
                }
            });
        } catch (RuntimeException e) {
            // Unchecked exceptions pass through as they are; checked ones are wrapped, since press
            // declares none.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the command labelled so on the screen shown now, as its soft key would, on the event
     * thread. The canvas puts its soft keys anew on each repaint, so the label is looked for again
     * until it is there.
     */
    static void command(final String label) throws Exception {
        waitFor("command " + label, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A FALSE result means the label is not on the screen yet, and waitFor asks again.
                return onEventThread(new Callable<Boolean>() {
                    public Boolean call() throws Exception {
                        Displayable screen = current();
                        // getCommands and listener are private in the emulator's Displayable, so
                        // they are reached by reflection.
                        Method commands = Displayable.class.getDeclaredMethod("getCommands");
                        commands.setAccessible(true);
                        Vector list = (Vector) commands.invoke(screen);
                        for (int i = 0; i < list.size(); i++) {
                            Command c = (Command) list.elementAt(i);
                            if (c.getLabel().equals(label)) {
                                Field listener = Displayable.class.getDeclaredField("listener");
                                listener.setAccessible(true);
                                ((CommandListener) listener.get(screen)).commandAction(c, screen);
                                return Boolean.TRUE;
                            }
                        }
                        return Boolean.FALSE;
                    }
                });
            }
        });
    }

    /** Runs the call on the emulator's event thread, as a key or soft key is, and then repaints. */
    static Boolean onEventThread(final Callable<Boolean> call) throws Exception {
        // Null means the call has not run yet; otherwise it holds the Boolean result or the
        // Throwable. A call that returns null therefore ends in the "did not run" error after 20
        // s.
        final Object[] result = new Object[1];
        Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    result[0] = call.call();
                } catch (Throwable e) {
                    result[0] = e;
                }
                // Notified under the lock; the waiter also polls every 100 ms, so a notify sent
                // before it waits is not lost.
                synchronized (result) {
                    result.notifyAll();
                }
            }
        });
        synchronized (result) {
            long end = System.currentTimeMillis() + 20000;
            while (result[0] == null && System.currentTimeMillis() < end) result.wait(100);
        }
        if (result[0] instanceof Exception) throw (Exception) result[0];
        if (result[0] instanceof Error) throw (Error) result[0];
        if (result[0] == null) throw new AssertionError("the event thread did not run the call");
        if (org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Main) { // not once it quit; it may quit meanwhile,
            Thread paint = new Thread(canvas::serviceRepaints);             // and then a pending paint never ends
            paint.setDaemon(true);
            paint.start();
            // Waits at most 20 s; the thread is a daemon, so a paint that never ends cannot keep
            // the JVM alive.
            paint.join(20000);
        }
        return (Boolean) result[0];
    }

    /** Types a value into the form's text or password field of that label. */
    static void fill(String label, String value) {
        FormScreen form = canvas.currentForm;
        for (int i = 0; i < form.getItemCount(); i++) {
            if (label.equals(form.getItemLabel(i)) && (form.getItemType(i) == FormScreen.TYPE_INPUT
                    || form.getItemType(i) == FormScreen.TYPE_PASSWORD)) {
                form.setItemValue(i, value);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    /** Moves the focus of the form to the item of that label and presses FIRE on it. */
    static void choose(String label) {
        FormScreen form = canvas.currentForm;
        for (int i = 0; i < form.getItemCount(); i++) {
            if (label.equals(form.getItemLabel(i)) && form.getItemType(i) != FormScreen.TYPE_LABEL) {
                // The direction is chosen from where the focus is now; at most 40 presses.
                int key = form.getSelectedIndex() < i ? Canvas.DOWN : Canvas.UP;
                for (int n = 0; n < 40 && form.getSelectedIndex() != i; n++) press(key);
                press(Canvas.FIRE);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** From the first screen: Continue, Manual connection to the gateway replacement, Connect. */
    static void connect() throws Exception {
        command("Continue");
        choose("Manual");
        waitForState(13);
        // Item 1 is the host field and item 4 the port field of the manual connection form.
        canvas.currentForm.setItemValue(1, "127.0.0.1");
        canvas.currentForm.setItemValue(4, "" + socketPort);
        choose("Connect");
        waitForState(43);
    }

    /** From the first screen: connects, then signs in on the login form. */
    static void signIn(String username, String password) throws Exception {
        connect();
        choose("Login");
        waitForState(15);
        fill("Username", username);
        fill("Password", password);
        choose("Login");
    }

    static String commands() throws Exception {
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector list = (Vector) commands.invoke(current());
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < list.size(); i++) b.append(((Command) list.elementAt(i)).getLabel()).append('|');
        return b.toString();
    }

    /** Reads a private field of an object, or a static one of a class. */
    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the exact class, not its superclasses; a missing field
        // throws NoSuchFieldException.
        Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o instanceof Class ? null : o);
    }

    /** Reads a private field of the canvas. */
    static Object field(String name) throws Exception {
        return get(canvas, name);
    }

    /** The security code the gateway drew for a registration token. */
    static String securityCode(String token) throws Exception {
        Field captchas = Gateway.class.getDeclaredField("captchas");
        captchas.setAccessible(true);
        return (String) ((java.util.Map) captchas.get(gateway)).get(token);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port, which is released again for the gateway to
        // bind.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    /** A second user: signs in to the gateway over the socket with the project's own Packet. */
    static final class Peer {
        final Socket socket;
        final InputStream in;
        final OutputStream out;

        Peer() throws Exception {
            socket = new Socket("127.0.0.1", socketPort);
            // A 20 s read timeout makes next() fail instead of blocking forever when the packet
            // never comes.
            socket.setSoTimeout(20000);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        }

        /** Registers a new account, reading the security code from the gateway's own state. */
        static void register(String username, String password, String mobile) throws Exception {
            Peer peer = new Peer();
            // The registration token is in record 2 of the reply.
            String token = peer.ask(Gateway.pk(101, 1, 176, 2, 208), 102).getRecordString((short) 2);
            peer.ask(Gateway.pk(103, 1, username, 2, password, 3, mobile, 4, token, 5, securityCode(token)), 1);
            peer.socket.close();
        }

        Peer(String username, String password) throws Exception {
            this();
            Packet challenge = ask(Gateway.pk(200, 5, username, 9, (byte) 1), 201);
            // The answer is the hashCode of the challenge followed by the lowercased password:
            // challenge "abc" and password "Secret1" give "abcsecret1".hashCode().
            ask(Gateway.pk(202, 1, (challenge.getRecordString((short) 1) + password.toLowerCase()).hashCode()), 203);
        }

        void send(Packet p) throws Exception {
            p.writeTo(out);
            out.flush();
        }

        /** Sends p and reads until a packet of the given type comes. */
        Packet ask(Packet p, int type) throws Exception {
            send(p);
            return next(type);
        }

        /**
         * Packets of other types are read and dropped; returns the first packet of the wanted
         * type.
         */
        Packet next(int type) throws Exception {
            while (true) {
                Packet r = new Packet();
                r.parse(in);
                if (r.getType() == type) return r;
            }
        }
    }
}
