/*
 * Carries the client's traffic to the chat gateway in one of two modes chosen by Main.state. In
 * HTTP mode (ONE), send posts each packet and parses the reply packets from the response. In TCP
 * mode (TWO), send writes to a socket opened by connect, and the thread's run loop reads incoming
 * packets and passes them to the ServerThread listener. Packets on channel 998 skip both modes:
 * they fetch a web page whose text is split into tag and text tokens for HtmlView, and fetchImage
 * downloads an image into a packet. The public entry points are synchronized on the instance, and
 * connect wakes the waiting run loop through notify.
 */
package bmir.emoticon.com.projectgoth.Roshan;

import bmir.emoticon.Attribute;
import bmir.emoticon.HtmlView;
import bmir.emoticon.Packet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

public final class NetworkThread extends Thread {
    /**
     * Base URL for HTTP-mode requests; packets outside channels 200, 100, 2 and 904 get sessionId
     * appended directly to it.
     */
    private static String gatewayUrl = "http://gateway.chatservice.example/";
    /** String to hold the gateway host*/
    public static String gatewayHost = "gateway.chatservice.example";
    /** String to hold the version of the protocol used*/
    public static String protocolVersion = "25";
    /**
     * Shared session id, appended to gatewayUrl for most HTTP-mode packets and sent as the sid
     * header by fetchPage.
     */
    public static String sessionId;

    /**
     * Socket and its streams for TCP mode; connect sets them together and disconnect clears them
     * together, and run treats a null socketIn as not connected.
     */
    private InputStream socketIn = null;
    private OutputStream socketOut = null;
    private StreamConnection socket;

    private ServerThread listener;

    /**
     * Per-request scratch fields for send, fetchPage and fetchImage; each method resets its own
     * group to null before opening anything, so its finally block closes only what that call
     * opened.
     */
    private ByteArrayOutputStream responseBuffer = null;
    private HttpConnection httpConnection = null;
    private InputStream httpIn = null;
    private OutputStream httpOut = null;
    private ByteArrayOutputStream pageBuffer = null;
	private ByteArrayInputStream pageStream = null;
    private HttpConnection pageConnection = null;
    private OutputStream pageOut = null;
    private InputStream pageIn = null;
    private ByteArrayOutputStream imageBuffer = null;
    private HttpConnection imageConnection = null;
    private InputStream imageIn = null;
    private byte[] requestBody = null;
    private Packet imageResponse = null;
    /**
     * Working state for readLine, readTokens and run; each call replaces the object rather than
     * reusing it.
     */
    private StringBuffer lineBuffer = null;
    private Vector lines = null;
    private Packet incomingPacket = null;
    /**
     * Starts the thread at once, so run sees Main.state as it is at construction; with state ONE,
     * run returns immediately and the thread ends.
     */
    public NetworkThread(ServerThread listener) {
        this.listener = listener;
        start();
    }

    /**
     * True only in TCP mode with an open socket; HTTP mode keeps no connection between requests,
     * so it reports false here.
     */
    public final synchronized boolean isConnected() {
        return Main.state == Main.TWO &&
               socket != null;
    }

    /**
     * Returns the reply packets for HTTP-mode sends and page fetches; in TCP mode it returns null
     * after writing, because replies arrive later through run and the listener. Failures come back
     * as a single Packet(0) whose attribute 2 holds the error text, not as exceptions.
     */
    public final synchronized Packet[] send(Packet p) {
        // Web pages are fetched directly over HTTP
        if (p != null && p.getChannelId() == 998) {
            // Attribute 1 is the page URL and attribute 2 the form body; a null body makes
            // fetchPage use GET. The tokens reach HtmlView through a static field, and the caller
            // gets only an empty Packet(1).
            Vector tokens = fetchPage(p.getStringValue((short) 1), p.getStringValue((short) 2));
            HtmlView.sourceLines = tokens;
            return new Packet[]{new Packet((short) 1)};
        } else if (Main.state == Main.ONE ||
                   (p.getChannelId() == 903 && p.getByteValue((short) 2).byteValue() == 3)
                  ) {
            // HTTP mode, and event type 3 on channel 903 in any mode
            responseBuffer = null;
            // Cleared before the try so the finally block never closes streams left over from a
            // previous call.
            httpConnection = null;
            httpIn = null;
            httpOut = null;
            try {
                if (p != null && (p.getChannelId() == 200 ||
                                  p.getChannelId() == 100 ||
                                  p.getChannelId() == 2 ||
                                  p.getChannelId() == 904)
                   ) {
                    // These four channels post to the bare gateway URL, without a session id.
                    httpConnection = (HttpConnection)Connector.open(gatewayUrl, Connector.READ_WRITE);
                } else {
                    // other packets carry the session id in the url
                    if (p != null && p.channelId == 200) {
                        sessionId = null;
                    }
                    httpConnection = (HttpConnection)Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
                }
                // In HTTP mode a null packet arrives here with the session URL, because every
                // channel test above checks p first, and goes out as an empty GET.
                if (p == null) {
                    httpConnection.setRequestMethod(HttpConnection.GET);
                    httpOut = ((OutputConnection)httpConnection).openOutputStream();
                    httpOut.flush();
                } else {
                    // The packet is posted as raw bytes, with Content-Length taken from the exact
                    // array that toBytes produced.
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod(HttpConnection.POST);
                    requestBody = p.toBytes();
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
                    httpOut = ((OutputConnection)httpConnection).openOutputStream();
                    httpOut.write(requestBody);
                }
                // getResponseCode sends the request and waits for the status; any status other
                // than 200 becomes an exception, which the catch below turns into an error packet.
                if (httpConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                    String responseLength = httpConnection.getHeaderField("Content-Length");
                    httpIn = ((InputConnection)httpConnection).openInputStream();
                    // Parse the response; without a length, read until the end of the stream

                    if (responseLength == null || (responseLength.equals("0"))) {
                        responseBuffer = new ByteArrayOutputStream();
                        int nextByte = -1;
                        while ((nextByte = httpIn.read()) != -1) {

							responseBuffer.write(nextByte);
                        }
                        return Packet.parseAll(responseBuffer.toByteArray());
                    } else {
                        // A header that is not a number makes parseInt throw, and the generic
                        // catch turns that into an error packet; readBody then insists on exactly
                        // that many bytes.
                        int length = Integer.parseInt(responseLength);
                        byte[] responseBytes = readBody(httpIn, length);
                        return Packet.parseAll(responseBytes);
                    }
                } else {
                    throw new Exception("Response Code: " + httpConnection.getResponseCode());
                }
            } catch (ConnectionNotFoundException e) {
                // Kept apart from the generic catch so a missing connection gets the message
                // without an exception detail appended.
                Packet errPacket = new Packet((short) 0);
                errPacket.addEntry(new Attribute((short) 2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
                return new Packet[]{errPacket};
            } catch (Exception e) {
                Packet errPacket = new Packet((short) 0);
                errPacket.addEntry(new Attribute((short) 2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone." + " :" + e.getMessage()));
                return new Packet[]{errPacket};
            } finally {
                // Runs after the return value is built, so the parsed packets are already in
                // memory when the connection and streams close; each close has its own try, so one
                // failure does not skip the rest.
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (httpIn != null) {
                        httpIn.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (responseBuffer != null) {
                        responseBuffer.close();
                    }
                } catch (Exception e) {
                }
                try {
                    if (httpOut != null) {
                        httpOut.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // TCP mode: the packet is written to the socket
            if (Main.state == Main.TWO) {
                // Any exception from the write yields the same error packet as HTTP mode; on
                // success the reply comes later through run.
                try {
                    p.writeTo(socketOut);
                } catch (Exception e) {
                    Packet errPacket = new Packet((short) 0);
                    errPacket.addEntry(new Attribute((short) 2, "Connection Error. Please go to HELP on http://wap.chatservice.example for info on how to setup your mobile phone."));
                    return new Packet[]{errPacket};
                }
            }
        }
        // Reached after a successful socket write, or without sending anything when Main.state is
        // neither ONE nor TWO.
        return null;
    }

    /**
     * Opens the socket and both streams while holding the lock, then notify wakes run from its
     * one-second wait so reading starts at once. The false argument tells Connector that no
     * timeout exceptions are wanted.
     */
    public final synchronized void connect(String url) throws IOException {
        socket = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);
        socketOut = ((OutputConnection)socket).openOutputStream();
        socketIn = ((InputConnection)socket).openInputStream();
        notify();
    }

    /**
     * Each stream and the socket are closed in their own try, so a failing close does not stop the
     * others; nulling the fields sends run back to waiting and makes isConnected false.
     */
    public final synchronized void disconnect() {
        try {
            if (socketIn != null) {
                socketIn.close();
            }
        } catch (Exception e) {
        }
        try {
            if (socketOut != null) {
                socketOut.close();
            }
        } catch (Exception e) {
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
        }
        socketIn = null;
        socketOut = null;
        socket = null;
    }

    public final void run() {
        /*
         * In TCP mode, reads packets from the socket and hands them to the
         * listener; while no socket is open, waits a second and checks again.
         */
        if (Main.state == Main.TWO) {
        	// The mode is checked only once, when the thread starts, and this loop never exits; a
        	// later change of Main.state neither starts nor stops it.
        	while (true) {
				// socketIn is read outside the lock, so a blocking read here does not hold up
				// send, connect or disconnect, which are synchronized.
				if(socketIn!=null) {
					incomingPacket = new Packet();
					try {
						incomingPacket.readFrom(socketIn);
					} catch (Exception e) {
						// A read failure reaches the listener as a Packet(301) carrying a message
						// in attribute 1, through the same path as real packets.
						incomingPacket = new Packet((short) 301);
						incomingPacket.addEntry(new Attribute((short) 1, "Connection to server is lost. Please reconnect."));
					}
					try {
						listener.handlePackets(new Packet[]{incomingPacket});
					} catch (Exception e) {
						// If the listener throws while handling, it is told of a disconnect with
						// the exception text, and the loop keeps reading.
						listener.handleDisconnect(e.toString());
					}
				} else {
					synchronized(this) {
						try {
							// wait releases the monitor, so connect can take it and call notify;
							// while no socket is open, this re-checks once a second instead of
							// spinning.
							wait(1000l);
						} catch (Exception e) {

						}
					}
            	}
			}
		}
    }

    /**
     *- Fetches the page at the url and returns its text split into tag and text tokens
     */
    private synchronized Vector fetchPage(String url, String pageType) {
        // Only spaces are escaped before opening; every other character of the URL is used as
        // given.
        String absoluteUrl = UiUtil.encodeSpaces(url);
        pageBuffer = null; pageStream = null; pageConnection = null; pageOut = null; pageIn = null;
        try {
            pageConnection = (HttpConnection)Connector.open(absoluteUrl, Connector.READ_WRITE);
            pageConnection.setRequestProperty("mig33", Main.version);
            pageConnection.setRequestProperty("sid", sessionId);
            pageConnection.setRequestProperty("sw", "" + MainCanvas.canvasWidth);
            pageConnection.setRequestProperty("sh", "" + MainCanvas.canvasHeight);
            pageConnection.setRequestProperty("ver", "" + Main.version);
            if (MainCanvas.userAgent != null) {
                pageConnection.setRequestProperty("User-Agent", MainCanvas.userAgent);
            }	
            // A null pageType means GET; otherwise its bytes are posted as form-urlencoded data.
            if (pageType == null) {
                pageConnection.setRequestMethod(HttpConnection.GET);
                pageOut = ((OutputConnection)pageConnection).openOutputStream();
                pageOut.flush();
            } else {
                pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                pageConnection.setRequestMethod(HttpConnection.POST);
				pageConnection.setRequestProperty("Content-Length", Integer.toString(pageType.length()));					 
                pageOut = ((OutputConnection)pageConnection).openOutputStream();
                pageOut.write(pageType.getBytes());
            }
            if (pageConnection.getResponseCode() == HttpConnection.HTTP_OK) {
                pageIn = ((InputConnection)pageConnection).openInputStream();
                String responseLength = pageConnection.getHeaderField("Content-Length");
                // Parse the response; without a length, read until the end of the stream
                if (responseLength == null || (responseLength.equals("0"))) {
                    pageBuffer = new ByteArrayOutputStream();
                    int nextByte = -1;
                    while ((nextByte = pageIn.read()) != -1) {
                        pageBuffer.write(nextByte);
                    }
					pageStream = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
                } else {
                    int length = Integer.parseInt(responseLength);
                    byte[] responseBytes = readBody(pageIn, length);
					pageStream = new ByteArrayInputStream(responseBytes, 0, responseBytes.length);
                }
			} else {
                throw new Exception();
            }
			// The tokens are produced before the finally block closes the streams, because the
			// return expression is evaluated first; the whole body is already in memory as
			// pageStream.
			return readTokens(new InputStreamReader(pageStream));
        } catch (Exception e) {
			e.printStackTrace();
            // Any failure, including a non-200 status, yields the tokens of this fixed error page
            // instead of an exception, so the caller always gets a Vector.
            String str = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";						
            pageBuffer = new ByteArrayOutputStream();
			try {
				pageBuffer.write(str.getBytes());
			} catch (Exception ex) { }
			pageStream = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			return readTokens(new InputStreamReader(pageStream));
        } finally {
            try { if (pageConnection != null)
                    pageConnection.close(); } catch (Exception e) {}
            try { if (pageIn != null)
                    pageIn.close(); } catch (Exception e) {}
            try { if (pageBuffer != null)
                    pageBuffer.close(); } catch (Exception e) {}
			try { if (pageStream != null)
					pageStream.close(); } catch (Exception e) {}					
            try { if (pageOut != null)
                    pageOut.close(); } catch (Exception e) {}
        }
    }

    /**
     * Always returns one Packet(1). On success it holds the image bytes as attribute 2 and a
     * format code as attribute 1; on any failure the exception is swallowed and the packet is
     * returned with no entries, because the bytes are added first.
     */
    public final synchronized Packet[] fetchImage(Packet param) {
        imageResponse = new Packet((short) 1);
        imageBuffer = null; imageConnection = null; imageIn = null;
        try {
            // The URL is opened as given, keeping case-sensitive paths intact.
            String absoluteUrl = param.getStringValue((short) 1);
            imageConnection = (HttpConnection)Connector.open(absoluteUrl);
            if (imageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                // Closed and nulled here so the finally block does not close it a second time.
                imageConnection.close();
                imageConnection = null;
                throw new Exception();
            }
            imageIn = ((InputConnection)imageConnection).openInputStream();
            String responseLength = imageConnection.getHeaderField("Content-Length");
            // Parse the response; without a length, read until the end of the stream
            if (responseLength == null || responseLength.equals("0")) {
                imageBuffer = new ByteArrayOutputStream();
                int nextByte = -1;
                while ((nextByte = imageIn.read()) != -1) {
                    imageBuffer.write(nextByte);
                }
                imageResponse.addEntry(new Attribute((short) 2, imageBuffer.toByteArray()));
            } else {
                int length = Integer.parseInt(responseLength);
                byte[] responseBytes = readBody(imageIn, length);
                imageResponse.addEntry(new Attribute((short) 2, responseBytes));
            }
            // The format code comes from the lowercased ending: .gif gives 1, .jpg gives 2 and
            // anything else 3, so pic.JPG gives 2 and pic.jpeg gives 3.
            imageResponse.addEntry(new Attribute((short) 1, absoluteUrl.toLowerCase().endsWith(".gif") ? 1 : (absoluteUrl.toLowerCase().endsWith(".jpg") ? 2 : 3)));
        } catch (Exception e) {
        } finally {
            try { if (imageConnection != null)
                    imageConnection.close(); } catch (Exception e) {}
            try { if (imageIn != null)
                    imageIn.close(); } catch (Exception e) {}
            try { if (imageBuffer != null)
                    imageBuffer.close(); } catch (Exception e) {}
        }
        return new Packet[]{imageResponse};
    }

    /**
     * Reads exactly length bytes in chunks of up to 1024, looping because read may return fewer
     * bytes than asked; a stream that ends early raises IOException rather than returning a short
     * body. For length 2500, full reads ask for 1024, 1024 and then 452 bytes, and length 0
     * returns an empty array without reading.
     */
    private static byte[] readBody(InputStream in, int length) throws IOException {
        if (length < 0) {
            throw new IOException("Invalid Content-Length: " + length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
            if (n == -1) {
                throw new IOException("Unexpected end of response");
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Returns the next line without its LF and with every CR removed, an empty string for a blank
     * line, and null only at end of stream with nothing collected. For "a\r\nb" successive calls
     * give "a", "b" and then null; a read exception ends the line at that point.
     */
    private String readLine(InputStreamReader in) {
        lineBuffer = new StringBuffer();
        int x = -1;
        char ch;
        try {
            while ((x = in.read()) != -1) {
                ch = (char)x;
                // lines end at LF; CR characters are dropped
                if (ch == '\n') {
                    break;
                }
                if (ch != '\r') {
                    lineBuffer.append(ch);
                }
            }
        } catch (Exception e1) {
        }
        if (lineBuffer.length() == 0) {
            if (x == -1) {
                return null;
            }
            return "";
        } else {
            return lineBuffer.toString();
        }
    }

    /**
     * Joins the trimmed, non-empty lines with single spaces and cuts before each '<' and after
     * each '>', so each tag becomes one element and the text between tags another, even when a tag
     * spans lines. "Hello <b>bold</b>" gives "Hello ", "<b>", "bold", "</b>", and the lines "<a
     * href" and "x>link" give "<a href x>" and "link".
     */
    private Vector readTokens(InputStreamReader in) {
        lines = new Vector();
        String line, token = "";
        int index;
        while ((line = readLine(in)) != null) {
            line = line.trim();
            if (line.length() == 0) {
                //skip empty lines
                continue;
            }
            if (token.length() > 0) {
                // A token still pending from the previous line is joined to this one with one
                // space, because the line break and the trim removed the original whitespace.
                token += " ";
            }
            do {
                index = line.indexOf("<");
                if (index != -1) {
                    // Empty pieces are skipped, for example when a line starts with '<' and
                    // nothing is pending.
                    if ((token + line.substring(0, index)).length() > 0) {
                        lines.addElement(token + line.substring(0, index));
                    }
                    token = "<";
                    line = line.substring(index + 1);
                }
                index = line.indexOf(">");
                if (index != -1) {
                    if ((token + line.substring(0, index + 1)).length() > 0) {
                        lines.addElement(token + line.substring(0, index + 1));
                    }
                    token = "";
                    line = line.substring(index + 1);
                }
            } while (line.indexOf("<") != -1 || line.indexOf(">") != -1);
            // Text after the last bracket stays pending, to be joined with the next line or
            // flushed after the loop.
            token += line;
        }
        if (token.length() > 0) {
            lines.addElement(token);
        }
        return lines;
    }

}
