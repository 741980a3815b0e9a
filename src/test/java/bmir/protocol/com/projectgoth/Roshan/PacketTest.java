package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static bmir.protocol.com.projectgoth.Roshan.SignInTest.*;

import bmir.gif.Attribute;
import bmir.gif.Packet;
import bmir.gif.ScrollMenu;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * The framing the socket reader rests on, through the client's connection test (Manual server and
 * port) against a server that answers with two packets in one stream, the first split across
 * writes inside its records: the alert and the test's success both reach the user.
 */
public class PacketTest {

    @Test
    public void readerTakesSeveralPacketsFromOneStreamAndJoinsASplitPacket() throws Exception {
        start();
        // Port 0 lets the system pick a free port; the client is pointed at it through the Manual
        // form below.
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try {
                    Socket s = server.accept();
                    Packet ping = new Packet();
                    // The client's first packet is read only to get its session id, which the
                    // second reply echoes.
                    ping.parse(s.getInputStream());
                    Packet alert = new Packet((short) 5);
                    alert.addRecord(new Attribute((short) 2, "two packets, one write"));
                    alert.addRecord(new Attribute((short) 3, (byte) 1));
                    ByteArrayOutputStream both = new ByteArrayOutputStream();
                    both.write(alert.toBytes());
                    both.write(new Packet((short) 3).setSessionId(ping.getSessionId()).toBytes());
                    byte[] b = both.toByteArray();
                    // The cut falls 4 bytes before the alert's end, inside its records. The reader
                    // must keep a partial packet and join it to the next write, which carries
                    // those 4 bytes and the whole second packet.
                    int cut = alert.toBytes().length - 4; // inside the alert's records
                    OutputStream out = s.getOutputStream();
                    out.write(b, 0, cut);
                    out.flush();
                    Thread.sleep(1500); // longer than the reader's 1 s wait for the connection
                    out.write(b, cut, b.length - cut);
                    out.flush();
                    // Keeps the connection open after the last write, so the client reads both
                    // packets before the stream ends.
                    Thread.sleep(5000);
                    s.close();
                } catch (Exception e) {
                    // An exception here only prints; the test itself sees only that a state or the
                    // alert never arrives.
                    e.printStackTrace();
                }
            }
        }.start();
        command("Continue");
        choose("Manual");
        waitForState(13);
        // Item 1 takes the server address and item 4 the port.
        canvas.currentForm.setItemValue(1, "127.0.0.1");
        canvas.currentForm.setItemValue(4, "" + server.getLocalPort());
        choose("Connect");
        // Reaching 43 needs the second packet, which came in the same write as the tail of the
        // alert.
        waitForState(43);
        waitFor("the alert", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                ScrollMenu shown = (ScrollMenu) field("announceDialog");
                // The alert's record 2 is the text the dialog must show, whole although it arrived
                // in two pieces.
                return shown != null && shown(shown).equals("two packets, one write");
            }
        });
    }
}
