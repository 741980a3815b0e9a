/*
 * Drives a sign-in in HTTP mode from the first screen, with two accounts registered through Peer
 * first. The client signs hana in, and the gateway's account record is then read by reflection.
 * Bob, a socket Peer, then sends messages, and the test checks that both reach the chat and that
 * hana's reply reaches bob. The steps run in order, each waiting for the screen state the previous
 * one leads to.
 */
package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static bmir.protocol.com.projectgoth.Roshan.SignInTest.*;
import static gateway.Gateway.pk;
import static org.junit.Assert.*;

import bmir.gif.ChatItem;
import bmir.gif.Packet;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * Sign-in in HTTP mode (Connection Type HTTP on the first screen): each packet is posted to the
 * fixed gateway URL through the JVM's proxy. A message pushed meanwhile reaches the client on its
 * next poll; one pushed while the client sends rides in the body of that send's reply.
 */
public class HttpSignInTest {

    @Test
    public void signsInOverHttpAndPushesArriveOnThePollAndInReplyBodies() throws Exception {
        start();
        Peer.register("hana", "secret1", "61400000002");
        Peer.register("bob", "secret2", "61400000003");
        command("Continue");
        choose("HTTP");
        waitForState(43);
        choose("Login");
        waitForState(15);
        fill("Username", "hana");
        fill("Password", "secret1");
        choose("Sign in as Invisible");
        choose("Login");
        waitForState(41);
        choose("Remind me later");
        waitForState(10);
        // accounts is keyed by username; the session and presence are read straight from the
        // gateway's own objects.
        Object hana = ((Map) get(gateway, "accounts")).get("hana");
        assertNull("an HTTP session has no socket", get(get(hana, "session"), "out"));
        // 99 is the presence the gateway records after Sign in as Invisible was chosen.
        assertEquals(99, get(hana, "presence"));

        Peer bob = new Peer("bob", "secret2");
        // ask returns once the gateway answers with a type 1 packet.
        bob.ask(message("hello over http"), 1);
        waitFor("bob's message", new Callable<Boolean>() {
            public Boolean call() throws Exception { return ((Vector) get(canvas.contactList, "items")).size() > 0; }
        });
        final ChatItem chat = canvas.contactList.getItem(0);
        assertEquals("bob", chat.getUsername());
        assertTrue(get(chat, "lines").toString().contains("hello over http"));

        press(Canvas.RIGHT);
        command("Write");
        // Sent while the message box is open, so it is still pending when the client posts "yes".
        bob.ask(message("are you there"), 1);
        waitFor("the message box", new Callable<Boolean>() {
            public Boolean call() { return current() instanceof TextBox; }
        });
        ((TextBox) current()).setString("yes");
        command("Send");
        // next skips packets until type 500; record 8 holds the text, as in message.
        assertEquals("yes", bob.next(500).getRecordString((short) 8));
        waitFor("bob's second message", new Callable<Boolean>() {
            public Boolean call() throws Exception { return get(chat, "lines").toString().contains("are you there"); }
        });
    }

    private static Packet message(String text) {
        // Record 8 carries the text that the reply check reads back.
        return pk(500, 1, (byte) 1, 2, "bob", 3, (byte) 1, 4, "hana", 6, (short) 1, 8, text);
    }
}
