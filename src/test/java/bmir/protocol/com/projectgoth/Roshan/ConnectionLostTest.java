package bmir.protocol.com.projectgoth.Roshan;

import static bmir.protocol.com.projectgoth.Roshan.Emulator.*;
import static bmir.protocol.com.projectgoth.Roshan.SignInTest.*;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.util.Map;

import org.junit.Test;

/**
 * The socket reader: the gateway closing the socket turns into the client's own 301 packet and
 * its message; signing in again opens a new socket.
 */
public class ConnectionLostTest {

    @Test
    public void gatewayClosingTheSocketShowsConnectionLost() throws Exception {
        start();
        Peer.register("carol", "secret1", "61400000004");
        connect();
        waitForState(43);
        choose("Login");
        login("carol", "secret1");
        waitForState(41);
        choose("Remind me later");
        waitForState(10);
        Object account = ((Map) get(gateway, "accounts")).get("carol");
        ((OutputStream) get(get(account, "session"), "out")).close();
        assertEquals("Connection to server is lost. Please reconnect.", error());
        // The account object is the same one as before, so a non-null session afterwards shows the
        // gateway accepted this new sign-in.
        login("carol", "secret1");
        waitForState(41);
        assertNotNull("signed in again on a new socket", get(account, "session"));
    }
}
