package bmir.client.com.projectgoth.Roshan2;

import bmir.gif2.ChatPacket;
import bmir.gif2.PacketEntry;
import bmir.gif2.PageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.StreamConnection;

/**
 * Background thread that, in socket mode, reads packets from the socket and hands them to the
 * listener. It also sends packets, over HTTP or the socket depending on Main.connectionState, and
 * fetches HTML pages and binary resources.
 */
public final class GatewayClient extends Thread {
	/* Gateway address. */
	private static String gatewayUrl = "http://gateway.chat.example/";
	public static String gatewayHost = "gateway.chat.example";
	public static String protocolVersion = "25";

	/* Session Id. */
	public static String sessionId;

	/* Socket related stuff. */
	private StreamConnection socket;
	private InputStream socketIn = null;
	private OutputStream socketOut = null;

	/* Listener */
	private UserSettings listener;

	/* HTTP Gateway related stuff. */
	private ByteArrayOutputStream responseBuffer = null;
	private HttpConnection httpConn = null;
	private InputStream httpIn = null;
	private OutputStream httpOut = null;

	// PageView
	private ByteArrayOutputStream pageBuffer = null;
	private ByteArrayInputStream pageStream = null;
	private HttpConnection pageConn = null;
	private OutputStream pageOut = null;
	private InputStream pageIn = null;

	// Resource
	private ByteArrayOutputStream resourceBuffer = null;
	private HttpConnection resourceConn = null;
	private InputStream resourceIn = null;

	private byte[] requestBody = null;
	private ChatPacket resultPacket = null;

	// Buffers used by readLine() and tokenizeHtml().
	private StringBuffer lineBuffer = null;
	private Vector tokens = null;

	// Packet most recently read by run().
	private ChatPacket incomingPacket = null;

	/* ==== Constructors ==== */
	public GatewayClient(final UserSettings listener) {
		this.listener = listener;
		// The thread starts here, and run() checks Main.connectionState only once. The state must
		// be set before this object is built; a later change never starts the reader loop.
		start();
	}

	/* ==== Methods ==== */
	public synchronized boolean isConnected() {
		// True only in socket mode and only after connect() has opened the socket.
		if ((Main.connectionState == Main.TWO) && socket != null) {
			return true;
		}

		return false;
	}

	public synchronized ChatPacket[] sendPacket(final ChatPacket mpToBeSent) {
		// Type 998 never reaches the gateway. It fetches the page at entry 1, posting entry 2 when
		// that is non-null. The tokenized lines go into PageView.htmlLines, and the caller gets a
		// placeholder type 1 packet.
		if ((mpToBeSent != null) && (mpToBeSent.getType() == 998)) {
			// Fetch a URL.

			// Fetch and parse the HTML.
			final String url = mpToBeSent.getStringValue((short) 1);
			final String postData = mpToBeSent.getStringValue((short) 2);
			PageView.htmlLines = fetchPage(url, postData);

			// Return dummy packet.
			return new ChatPacket[] {new ChatPacket((short) 1)};
		}
		
		// HTTP is used in state ONE, and in any state for a type 903 packet whose entry 2 byte is
		// 3. Everything else goes to the socket branch below.
		if ((Main.connectionState == Main.ONE) || ((mpToBeSent.getType() == 903) && (mpToBeSent.getByteValue((short) 2).byteValue() == 3))) {
			// Clear the per-call fields so the finally block closes only what this call opened.
			responseBuffer = null;
			httpConn = null;
			httpIn = null;
			httpOut = null;

			try {
				// Types 200, 100, 2 and 904 post to the bare gateway URL. A null packet and every
				// other type get sessionId appended to the URL.
				if ((mpToBeSent == null) || ((mpToBeSent.getType() != 200) && (mpToBeSent.getType() != 100) && (mpToBeSent.getType() != 2) && (mpToBeSent.getType() != 904))) {
					// If 200 Hello packet, unset the sessionId
					if ((mpToBeSent != null) && (mpToBeSent.type == 200)) {
						sessionId = null;
					}

					httpConn = (HttpConnection) Connector.open(new StringBuffer(String.valueOf(gatewayUrl)).append(sessionId).toString(), Connector.READ_WRITE);
				} else {
					httpConn = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
				}
				if (mpToBeSent == null) {
					// A null packet is sent as a GET with an empty body.
					httpConn.setRequestMethod(HttpConnection.GET);
					httpOut = ((OutputConnection) httpConn).openOutputStream();
					httpOut.flush();
				} else {
					// Headers are set before the body stream is opened and written. The body is
					// the packet's own byte form, not an actual GIF.
					httpConn.setRequestProperty("Content-Type", "image/gif");
					httpConn.setRequestMethod(HttpConnection.POST);
					// Convert the request body into bytes.
					requestBody = mpToBeSent.toBytes();
					// Set the content-length
					httpConn.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
					// Send the request body to the server
					httpOut = ((OutputConnection) httpConn).openOutputStream();
					httpOut.write(requestBody);
				}

				// Asking for the response code sends the request. Any status other than 200
				// becomes an exception, and the catch below turns it into an error packet.
				int responseCode = httpConn.getResponseCode();
				if (responseCode != HttpConnection.HTTP_OK) {
					throw new Exception(new StringBuffer("Response Code: ").append(responseCode).toString());
				}
				final String contentLength = httpConn.getHeaderField("Content-Length");
				httpIn = ((InputConnection) httpConn).openInputStream();

				// Read as byte
				if ((contentLength == null) || contentLength.equals("0")) {
					responseBuffer = new ByteArrayOutputStream();

					while (true) {
						final int b = httpIn.read();

						if (b == -1) {
							break;
						}

						responseBuffer.write(b);
					}

					return ChatPacket.parse(responseBuffer.toByteArray());
				}

				// A malformed or negative length throws here or in readBytes, and the generic
				// catch below reports it.
				final int length = Integer.parseInt(contentLength);
				final byte[] byteBuffer = readBytes(httpIn, length);

				final ChatPacket[] mp = ChatPacket.parse(byteBuffer);

				return mp;
			} catch (ConnectionNotFoundException cnex) {
				// Failures are reported as a type 0 packet with the message in entry 2, rather
				// than as an exception.
				ChatPacket mp = new ChatPacket((short) 0);
				mp.addEntry(new PacketEntry((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
				return new ChatPacket[] {mp};
			} catch (Exception e) {
				ChatPacket mp = new ChatPacket((short) 0);
				mp.addEntry(new PacketEntry((short) 2, new StringBuffer("Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone. :").append(e.getMessage()).toString()));
				return new ChatPacket[] {mp};
			} finally {
				// Each close is guarded on its own, so one failure does not stop the rest. This
				// runs after the return value has been computed.
				try {
					if (httpConn != null) {
						httpConn.close();
					}
				} catch (Exception e) {}

				try {
					if (httpIn != null) {
						httpIn.close();
					}
				} catch (Exception e) {}

				try {
					if (responseBuffer != null) {
						responseBuffer.close();
					}
				} catch (Exception e) {}

				try {
					if (httpOut != null) {
						httpOut.close();
					}
				} catch (Exception e) {}
			}
		} else {
			// In socket mode the packet is only written and null is returned; replies arrive
			// through run(). A write failure returns the same type 0 error packet as the HTTP
			// path.
			if (Main.connectionState == Main.TWO) {
				// Send the request body to the server
				try {
					mpToBeSent.write3(socketOut);
				} catch (Exception e) {
					ChatPacket mp = new ChatPacket((short) 0);
					mp.addEntry(new PacketEntry((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
					return new ChatPacket[] {mp};
				}
			}
		}

		return null;
	}

	/**
	 * Synchronized like run()'s wait, so notify() can cut short the one-second poll and reading
	 * starts right away.
	 */
	public synchronized void connect(final String socketUrl) throws IOException {
		socket = (StreamConnection) Connector.open(socketUrl, Connector.READ_WRITE, false);
		socketOut = ((OutputConnection) socket).openOutputStream();
		socketIn = ((InputConnection) socket).openInputStream();
		notify();
	}

	/**
	 * Streams are closed before the connection. Clearing socketIn sends run() back to its polling
	 * wait.
	 */
	public synchronized void disconnect() {
		try {if (socketIn != null) {socketIn.close();}} catch (Exception e) {}
		try {if (socketOut != null) {socketOut.close();}} catch (Exception e) {}
		try {if (socket != null) {socket.close();}} catch (Exception e) {}
		socketIn = null;
		socketOut = null;
		socket = null;
	}

	/**
	 * The loop runs only in socket mode and never exits. Read failures and listener exceptions are
	 * both reported, and the loop keeps going.
	 */
	public final void run() {
		if (Main.connectionState == Main.TWO) {
			while (true) {
				if (socketIn != null) {
					incomingPacket = new ChatPacket();

					// Read the next packet from the socket.
					try {
						incomingPacket.read(socketIn);
					} catch (Exception e) {
						// A read failure is still delivered to the listener, as a type 301 packet
						// with the message in entry 1.
						incomingPacket = new ChatPacket((short) 301);
						incomingPacket.addEntry(new PacketEntry((short) 1, "Connection to server is lost. Please reconnect."));
					}
				} else {
					// No socket yet: wait a second before checking again
					// instead of spinning in a tight loop.
					synchronized (this) {
						try {
							// wait() releases the monitor, so connect() and disconnect() can run
							// meanwhile.
							wait(1000);
						} catch (Exception e) {
						}
					}
					continue;
				}

				// Broadcast the message to listeners.
				try {
					listener.onPackets(new ChatPacket[] {incomingPacket});
				} catch (Exception e) {
					listener.onError(e.toString());
				}
			}
		}
	}

	/**
	 * Always returns a token Vector. Any failure, including a non-200 status, yields the tokens of
	 * a built-in error page instead.
	 */
	private synchronized Vector fetchPage(final String url, final String post) {
		/*
		Sends the client version, session id, app version and screen size
		as request headers, plus User-Agent when one is known. A non-null
		post is sent as x-www-form-urlencoded POST data.
		*/

		String encodedUrl = UiUtil.encodeSpaces(url);
		pageBuffer = null;
		pageStream = null;
		pageConn = null;
		pageOut = null;
		pageIn = null;

		try {
			pageConn = (HttpConnection) Connector.open(encodedUrl, Connector.READ_WRITE);
			pageConn.setRequestProperty("mig33", Main.midletVersion);
			pageConn.setRequestProperty("sid", GatewayClient.sessionId);
			pageConn.setRequestProperty("sw", new StringBuffer().append(ChatCanvas.screenWidth).toString());
			pageConn.setRequestProperty("sh", new StringBuffer().append(ChatCanvas.screenHeight).toString());
			pageConn.setRequestProperty("ver", new StringBuffer().append(Main.midletVersion).toString());
			if (ChatCanvas.userAgent != null) {
				pageConn.setRequestProperty("User-Agent", ChatCanvas.userAgent);
			}

			if (post == null) {
				pageConn.setRequestMethod(HttpConnection.GET);
				pageOut = ((OutputConnection) pageConn).openOutputStream();
				pageOut.flush();
			} else {
				pageConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				pageConn.setRequestMethod(HttpConnection.POST);
				pageConn.setRequestProperty("Content-Length", Integer.toString(post.length()));
				pageOut = ((OutputConnection) pageConn).openOutputStream();
				pageOut.write(post.getBytes());
			}

			if (pageConn.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception();
			}

			pageIn = ((InputConnection) pageConn).openInputStream();
			final String contentLength = pageConn.getHeaderField("Content-Length");
			int bytesRead = 0;

			// Check if the content length header is there.
			// If it isn't, then we can simply copy the input stream
			// to the output stream. Otherwise we read "length" number
			// of entries from the input stream.
			if ((contentLength == null) || contentLength.equals("0")) {
				pageBuffer = new ByteArrayOutputStream();
				while (true) {
					final int b = pageIn.read();
					if (b == -1) {
						break;
					}
					pageBuffer.write(b);
				}
				pageStream = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			} else {
				// Read as byte
				final int length = Integer.parseInt(contentLength);
				// Reads exactly the advertised length; a short body throws and falls through to
				// the error page.
				final byte[] byteBuffer = readBytes(pageIn, length);

				pageStream = new ByteArrayInputStream(byteBuffer, 0, byteBuffer.length);
			}

			// Load and parse the fetched page.
			final InputStreamReader reader = new InputStreamReader(pageStream);
			final Vector pageLines = tokenizeHtml(reader);
			return pageLines;
		} catch (Exception e) {
			e.printStackTrace();
			// Fall back to a built-in error page.
			final String badPageHtml = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			pageBuffer = new ByteArrayOutputStream();
			try {
				pageBuffer.write(badPageHtml.getBytes());
			} catch (Exception ex) {}

			final InputStreamReader reader = new InputStreamReader(pageStream = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size()));

			// Load and parse the fetched page.
			final Vector pageLines = tokenizeHtml(reader);
			return pageLines;
		} finally {
			try {
				if (pageConn != null) {
					pageConn.close();
				}
			} catch (Exception e) {}

			try {
				if (pageIn != null) {
					pageIn.close();
				}
			} catch (Exception e) {}

			try {
				if (pageBuffer != null) {
					pageBuffer.close();
				}
			} catch (Exception e) {}

			try {
				if (pageStream != null) {
					pageStream.close();
				}
			} catch (Exception e) {}

			try {
				if (pageOut != null) {
					pageOut.close();
				}
			} catch (Exception e) {}
		}
	}

	/**
	 * Always returns one type 1 packet. On success, entry 2 holds the body bytes and entry 1 the
	 * image type; on failure it holds only the entries added before the failure.
	 */
	public synchronized ChatPacket[] fetchResource(final ChatPacket requestPacket) {
		// If the fetch fails, the packet is returned without data entries.
		resultPacket = new ChatPacket((short) 1);
		resourceBuffer = null;
		resourceConn = null;
		resourceIn = null;

		try {
			final String urlStr = requestPacket.getStringValue((short) 1);
			resourceConn = (HttpConnection) Connector.open(urlStr);

			if (resourceConn.getResponseCode() != HttpConnection.HTTP_OK) {
				// The connection is closed and cleared here so the finally block does not close it
				// a second time.
				resourceConn.close();
				resourceConn = null;
				throw new Exception();
			}

			resourceIn = ((InputConnection) resourceConn).openInputStream();
			final String contentLength = resourceConn.getHeaderField("Content-Length");
			int bytesRead = 0;

			// Check if the content length header is there.
			// If it isn't, then we can simply copy the input stream
			// to the output stream. Otherwise we read "length" number
			// of entries from the input stream.
			if ((contentLength == null) || contentLength.equals("0")) {
				resourceBuffer = new ByteArrayOutputStream();

				while (true) {
					final int b = resourceIn.read();
					if (b == -1) {
						break;
					}
					resourceBuffer.write(b);
				}
				resultPacket.addEntry(new PacketEntry((short) 2, resourceBuffer.toByteArray()));
			} else {
				// Read as byte
				final int length = Integer.parseInt(contentLength);
				final byte[] byteBuffer = readBytes(resourceIn, length);

				resultPacket.addEntry(new PacketEntry((short) 2, byteBuffer));
			}

			// Image type: 1 = gif, 2 = jpg, 3 = other.
			resultPacket.addEntry(new PacketEntry((short) 1, urlStr.toLowerCase().endsWith(".gif")? 1: urlStr.toLowerCase().endsWith(".jpg")? 2: 3));

			return new ChatPacket[] {resultPacket};
		} catch (Exception e) {
			// The request failed; still return the packet without data.
			return new ChatPacket[] {resultPacket};
		} finally {
			try {
				if (resourceConn != null) {
					resourceConn.close();
				}
			} catch (Exception e) {}

			try {
				if (resourceIn != null) {
					resourceIn.close();
				}
			} catch (Exception e) {}

			try {
				if (resourceBuffer != null) {
					resourceBuffer.close();
				}
			} catch (Exception e) {}
		}
	}

	// Reads the given number of bytes, growing the buffer as data arrives.
	private static byte[] readBytes(final InputStream in, final int length) throws IOException {
		// Reads exactly length bytes, at most 1024 per call. For example, 2500 gives reads of
		// 1024, 1024 and 452. Zero returns an empty array, and a stream that ends early throws.
		if (length < 0) {
			throw new IOException("Invalid Content-Length");
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] chunk = new byte[1024];
		int remaining = length;
		while (remaining > 0) {
			final int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (n == -1) {
				throw new IOException("Unexpected end of stream");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Returns one line with '\r' dropped and '\n' as the terminator. Null means end of stream with
	 * nothing read; a last line without '\n' is still returned. A read error simply ends the line.
	 */
	private String readLine(final InputStreamReader reader) {
		lineBuffer = new StringBuffer();
		int value = -1;

		try {
			// Read one line at a time.
			while (((value = reader.read()) != -1) && ((char) value != '\n')) {
				if ((char) value != '\r') {
					lineBuffer.append((char) value);
				}
			}
		} catch (Exception e) {
		}

		if (lineBuffer.length() == 0) {
			if (value == -1) {
				return null; // End of the stream
			} else {
				return ""; // Empty line
			}
		}

		return lineBuffer.toString();
	}

	/**
	 * Splits HTML into text runs and whole tags. "Hi <b>there</b>" gives "Hi ", "<b>", "there",
	 * "</b>". Lines are trimmed and blank lines skipped. A tag split across lines is joined with
	 * one space, so "<a" then "href>" gives "<a href>".
	 */
	private Vector tokenizeHtml(final InputStreamReader reader) {
		tokens = new Vector();
		String rawLine = null;
		String token = "";

		// For every line:
		while ((rawLine = readLine(reader)) != null) {
			// Ignore a line that is completely empty.
			if ((rawLine = rawLine.trim()).length() == 0) {
				continue;
			}

			// Unfinished text or tag from the previous line gets a space where the line break was.
			if (token.length() > 0) {
				token = new StringBuffer(String.valueOf(token)).append(" ").toString();
			}

			// Note: Never try to add the line to the tokens Vector
			// if 'token' is the empty String.

			// For every token in every line:
			boolean doesMoreTagsExist = false;
			do {
				// Check if the line contains an opening bracket '<'.
				int beginTagMark = rawLine.indexOf("<");

				// Given "A text string <" we want to be left with just "A text string".
				if (beginTagMark != -1) {
					// First, add any text before the opening bracket '<'.
					final String morePlainText = new StringBuffer(String.valueOf(token)).append(rawLine.substring(0, beginTagMark)).toString();
					// Make sure that we don't add an empty string to the tokens Vector.
					if (morePlainText.length() > 0) {
						tokens.addElement(morePlainText);
					}
					token = "<"; // The next token starts at the opening bracket '<'.
					rawLine = rawLine.substring(beginTagMark + 1);
				}

				// Check if the line contains a closing bracket '>'.
				beginTagMark = rawLine.indexOf(">");

				// Check if there are any more brackets (opening or
				// closing) in the line.
				// We use this later to decide whether we have any more
				// looping to do the line or we can move to the next line.
				doesMoreTagsExist = false;
				if (rawLine.indexOf("<") != -1) {
					doesMoreTagsExist = true;
				} else if (rawLine.indexOf(">") != -1) {
					doesMoreTagsExist = true;
				} else {
					doesMoreTagsExist = false;
				}

				// Given "> A text string.",
				// We want the end result to be 'token = "> A text string."'
				if (beginTagMark != -1) {
					// First, add the tag up to and including the closing bracket '>'.
					final String moreTags = new StringBuffer(String.valueOf(token)).append(rawLine.substring(0, beginTagMark + 1)).toString();
					// Make sure that we don't add an empty string to the tokens Vector.
					if (moreTags.length() > 0) {
						tokens.addElement(moreTags);
					}
					token = "";
					rawLine = rawLine.substring(beginTagMark + 1);
				}
			} while (doesMoreTagsExist);

			token = new StringBuffer(String.valueOf(token)).append(rawLine).toString();
		}

		// Text after the last tag is still emitted.
		if (token.length() > 0) {
			tokens.addElement(token);
		}

		return tokens;
	}
}
