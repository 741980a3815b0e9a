/*
 * Carries client packets to a server over one of two paths, chosen by Main.connectionState and the
 * packet itself. On the HTTP path each exchange is a separate POST to the gateway URL, and the
 * reply body is parsed into packets. On the stream path a packet is written to a persistent
 * connection, and this thread reads incoming packets from it and hands each one to the
 * ProtocolThread listener. connect must open the stream before run has anything to read; until
 * then run polls once a second. The same object also fetches HTML pages, splitting them into tag
 * and text lines for HtmlView, and downloads images into a result packet.
 */
package bmir.h.com.projectgoth.Roshan;

import bmir.chatui.ElementAttribute;
import bmir.chatui.HtmlView;
import bmir.chatui.Packet;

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
import javax.microedition.io.StreamConnection;

public final class GatewayConnection extends Thread {
	/**
	 * Base URL for HTTP exchanges; packet types other than 200, 100, 2 and 904 get sessionId
	 * appended to it.
	 */
	private static String gatewayUrl = "http://gateway.chat.example/";
	public static String host = "gateway.chat.example";
	public static String protocolVersion = "25";

	private StreamConnection streamConnection;
	private InputStream socketInput = null;
	private OutputStream socketOutput = null;
	private ProtocolThread listener;

	/**
	 * Appended to the gateway URL for most exchanges and sent as the sid header on page fetches.
	 */
	public static String sessionId;
	/**
	 * Per-call streams are kept in fields so a finally block can close whatever the call opened.
	 * Each call first resets them to null, which only holds up because the methods using them are
	 * synchronized.
	 */
	private HttpConnection httpConnection = null;
	private InputStream httpInput = null;
	private OutputStream httpOutput = null;
	private ByteArrayOutputStream responseBuffer = null;

	private byte[] requestBody = null;
	private Packet resultMessage = null;
	private Packet incomingMessage = null;
	/**
	 * Stream state for fetchPage.
	 */
	private ByteArrayInputStream pageInput = null;
	private ByteArrayOutputStream pageBuffer = null;
	private HttpConnection pageConnection = null;
	private OutputStream pageOutput = null;
	private InputStream pageSource = null;

	/**
	 * Stream state for fetchImage.
	 */
	private ByteArrayOutputStream dataBuffer = null;
	private HttpConnection dataConnection = null;
	private InputStream dataInput = null;

	/**
	 * Scratch state for readLine and tokenize.
	 */
	private StringBuffer lineBuffer = null;
	private Vector lines = null;

	/**
	 * Starts the reader thread at once, so run sees the connection state in effect at
	 * construction. The listener must already be usable, because incoming packets go straight to
	 * it.
	 */
	public GatewayConnection(ProtocolThread l) {
		listener = l;
		start();
	}

	/**
	 * True only in online mode while a stream opened by connect has not been cleared by
	 * disconnect.
	 */
	public synchronized boolean isConnected() {
		if (Main.connectionState == Main.STATE_ONLINE && streamConnection != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends one packet and returns the reply packets. On the HTTP path it returns the parsed
	 * response body, or a single type 0 error packet with its text in entry 2. The stream path
	 * returns null, because replies arrive later through run.
	 */
	public synchronized Packet[] exchange(Packet query) {
		// Type 998 carries a page URL in entry 1 and optional form data in entry 2. The page lines
		// go to HtmlView.pendingLines, and only a placeholder type 1 packet is returned.
		if (query != null && query.getType() == 998) {
			String url = query.getString((short) 1);
			String form = query.getString((short) 2);
			HtmlView.pendingLines = fetchPage(url, form);
			return new Packet[] { new Packet((short) 1) };
		}

		// The HTTP path is taken in offline mode, or for a type 903 packet whose byte entry 2 is 3
		// even when online.
		if (Main.connectionState == Main.STATE_OFFLINE || (query.getType() == 903 && query.getByte((short) 2).byteValue() == 3)) {
			// Clears leftovers from an earlier call so the finally block closes only what this
			// call opens.
			responseBuffer = null;
			httpConnection = null;
			httpInput = null;
			httpOutput = null;

			try {
				// These four types are posted to the bare gateway URL; every other packet goes to
				// the URL with the session id appended.
				if (query != null && (query.getType() == 200 || query.getType() == 100 || query.getType() == 2
						|| query.getType() == 904)) {
					httpConnection = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
				} else {
					if (query != null && query.type == 200) {
						sessionId = null;
					}
					httpConnection = (HttpConnection) Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
				}

				// A null query polls with a GET that has no body.
				if (query == null) {
					httpConnection.setRequestMethod(HttpConnection.GET);
					httpOutput = httpConnection.openOutputStream();
					httpOutput.flush();
				} else {
					// The packet is posted as raw serialized bytes, with Content-Length set from
					// their count.
					httpConnection.setRequestProperty("Content-Type", "image/gif");
					httpConnection.setRequestMethod(HttpConnection.POST);
					requestBody = query.toBytes();
					httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
					httpOutput = httpConnection.openOutputStream();
					httpOutput.write(requestBody);
				}

				// Any status other than 200 is turned into an exception, so the caller gets an
				// error packet ending with the status code.
				if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK) {
					throw new Exception("Response Code: " + httpConnection.getResponseCode());
				}

				String len = httpConnection.getHeaderField("Content-Length");
				httpInput = httpConnection.openInputStream();
				// Without a usable Content-Length the body is read byte by byte to end of stream.
				// Otherwise exactly that many bytes are read; a shorter stream or a non-numeric
				// length ends in the error packet.
				if (len == null || len.equals("0")) {
					responseBuffer = new ByteArrayOutputStream();
					int ch;

					while ((ch = httpInput.read()) != -1) {
						responseBuffer.write(ch);
					}

					return Packet.parseAll(responseBuffer.toByteArray());
				} else {
					byte[] b = readBody(httpInput, Integer.parseInt(len));
					return Packet.parseAll(b);
				}
			} catch (ConnectionNotFoundException e) {
				Packet err = new Packet((short) 0);
				err.addEntry(new ElementAttribute((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
				return new Packet[] { err };
			} catch (Exception e) {
				Packet err = new Packet((short) 0);
				err.addEntry(new ElementAttribute((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone. :" + e.getMessage()));
				return new Packet[] { err };
			} finally {
				try {
					if (httpConnection != null) {
						httpConnection.close();
					}
				} catch (Exception e) {
				}
				try {
					if (httpInput != null) {
						httpInput.close();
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
					if (httpOutput != null) {
						httpOutput.close();
					}
				} catch (Exception e) {
				}
			}
		} else {
			// Nothing is sent unless the state is online. A failed write gives the same error
			// packet as the HTTP path.
			if (Main.connectionState == Main.STATE_ONLINE) {
				try {
					query.writeTo(socketOutput);
				} catch (Exception e) {
					Packet err = new Packet((short) 0);
					err.addEntry(new ElementAttribute((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
					return new Packet[] { err };
				}
			}
			return null;
		}
	}

	// Opens the streaming connection and wakes up the reader thread
	public synchronized void connect(String url) throws IOException {
		// The third argument false asks for no timeout exceptions. notify wakes run if it is
		// inside wait(1000), so reading starts without waiting out the full second.
		streamConnection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
		socketOutput = streamConnection.openOutputStream();
		socketInput = streamConnection.openInputStream();
		notify();
	}

	/**
	 * Closes input, output and connection, ignoring errors, then nulls them so isConnected turns
	 * false and run falls back to polling.
	 */
	public synchronized void disconnect() {
		try {
			if (socketInput != null) {
				socketInput.close();
			}
		} catch (Exception e) {
		}
		try {
			if (socketOutput != null) {
				socketOutput.close();
			}
		} catch (Exception e) {
		}
		try {
			if (streamConnection != null) {
				streamConnection.close();
			}
		} catch (Exception e) {
		}
		socketInput = null;
		socketOutput = null;
		streamConnection = null;
	}

	/**
	 * Runs only if the state was online when the thread started, and then loops without end. It
	 * reads one packet at a time from the stream and passes it to the listener, or waits up to a
	 * second while no stream is open.
	 */
	public void run() {
		if (Main.connectionState == Main.STATE_ONLINE) {
			while (true) {
				if (socketInput != null) {
					incomingMessage = new Packet();
					try {
						incomingMessage.readFrom(socketInput);
					} catch (Exception e) {
						// A failed read becomes a type 301 packet with a lost-connection text in
						// entry 1, delivered like any other packet.
						incomingMessage = new Packet((short) 301);
						incomingMessage.addEntry(new ElementAttribute((short) 1, "Connection to server is lost. Please reconnect."));
					}
					try {
						listener.handleResponses(new Packet[] { incomingMessage });
					} catch (Exception ex) {
						// If the listener throws while handling the packet, its disconnect handler
						// receives the exception text.
						listener.handleDisconnect(ex.toString());
					}
				} else {
					// wait needs this object's monitor. It releases the monitor while waiting, so
					// connect can run and its notify can end the wait early.
					synchronized (this) {
						try {
							wait(1000);
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Downloads a page by GET, or by form POST when data is non-null, and returns its tokenized
	 * lines. Any failure, including a non-200 status, yields the lines of a fixed error page
	 * instead, so the result is never null.
	 */
	private synchronized Vector fetchPage(String url, String data) {
		// Spaces are escaped before the URL is handed to Connector.open.
		url = UiUtil.encodeSpaces(url);

		pageBuffer = null;
		pageInput = null;
		pageConnection = null;
		pageOutput = null;
		pageSource = null;

		try {
			pageConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

			// Headers identifying the client, its session and its screen size
			pageConnection.setRequestProperty("mig33", Main.appVersion);
			// The screen size and version are sent as decimal strings.
			pageConnection.setRequestProperty("sid", sessionId);
			pageConnection.setRequestProperty("sw", MainCanvas.screenWidth + "");
			pageConnection.setRequestProperty("sh", MainCanvas.screenHeight + "");
			pageConnection.setRequestProperty("ver", Main.appVersion + "");

			if (MainCanvas.userAgent != null) {
				pageConnection.setRequestProperty("User-Agent", MainCanvas.userAgent);
			}

			if (data == null) {
				pageConnection.setRequestMethod(HttpConnection.GET);
				pageOutput = pageConnection.openOutputStream();
				pageOutput.flush();
			} else {
				pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				pageConnection.setRequestMethod(HttpConnection.POST);
				pageConnection.setRequestProperty("Content-Length", Integer.toString(data.length()));
				pageOutput = pageConnection.openOutputStream();
				pageOutput.write(data.getBytes());
			}

			if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new Exception();
			}

			pageSource = pageConnection.openInputStream();

			// We must read the data from the server before we close the connection
			String len = pageConnection.getHeaderField("Content-Length");
			// A missing or zero Content-Length means the body is read to end of stream; otherwise
			// exactly that many bytes are read.
			if (len == null || len.equals("0")) {
				// Seek for the end of stream
				pageBuffer = new ByteArrayOutputStream();
				int ch;

				while ((ch = pageSource.read()) != -1) {
					pageBuffer.write(ch);
				}

				pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			} else {
				// Read the known length at once
				byte[] b = readBody(pageSource, Integer.parseInt(len));
				pageInput = new ByteArrayInputStream(b, 0, b.length);
			}

			// Create Vector of lines to display
			return tokenize(new InputStreamReader(pageInput));
		} catch (Exception e) {
			e.printStackTrace();
			// The error page goes through the same tokenizer, so callers always get the same shape
			// of result.
			String page = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			pageBuffer = new ByteArrayOutputStream();
			try {
				pageBuffer.write(page.getBytes());
			} catch (Exception e2) {
			}

			pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());

			return tokenize(new InputStreamReader(pageInput));
		} finally {
			try {
				if (pageConnection != null) {
					pageConnection.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pageSource != null) {
					pageSource.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pageBuffer != null) {
					pageBuffer.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pageInput != null) {
					pageInput.close();
				}
			} catch (Exception e) {
			}
			try {
				if (pageOutput != null) {
					pageOutput.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Downloads the image at the URL in entry 1 and returns one type 1 packet. It holds the bytes
	 * in entry 2 and a format code in entry 1. A failure before the bytes are stored returns the
	 * packet with no entries.
	 */
	public synchronized Packet[] fetchImage(Packet imageFetcher) {
		resultMessage = new Packet((short) 1);

		dataBuffer = null;
		dataConnection = null;
		dataInput = null;

		try {
			String url = imageFetcher.getString((short) 1);

			dataConnection = (HttpConnection) Connector.open(url);

			if (dataConnection.getResponseCode() != HttpConnection.HTTP_OK) {
				// Closed and nulled here so the finally block does not close it a second time.
				dataConnection.close();
				dataConnection = null;
				throw new Exception();
			}
			dataInput = dataConnection.openInputStream();

			String len = dataConnection.getHeaderField("Content-Length");
			if (len == null || len.equals("0")) {
				// If no length was returned, read until EOF
				dataBuffer = new ByteArrayOutputStream();

				int ch;
				while ((ch = dataInput.read()) != -1) {
					dataBuffer.write(ch);
				}

				resultMessage.addEntry(new ElementAttribute((short) 2, dataBuffer.toByteArray()));
			} else {
				// If a length was provided, read only that many bytes
				byte[] b = readBody(dataInput, Integer.parseInt(len));
				resultMessage.addEntry(new ElementAttribute((short) 2, b));
			}
			// The format code comes from the URL ending, ignoring case: .gif gives 1, .jpg gives
			// 2, anything else 3. For example photo.JPG gives 2.
			resultMessage.addEntry(new ElementAttribute((short) 1, url.toLowerCase().endsWith(".gif") ? 1 : (url.toLowerCase().endsWith(".jpg") ? 2 : 3)));
			return new Packet[] { resultMessage };
		} catch (Exception e) {
			return new Packet[] { resultMessage };
		} finally {
			try {
				if (dataConnection != null) {
					dataConnection.close();
				}
			} catch (Exception e) {
			}

			try {
				if (dataInput != null) {
					dataInput.close();
				}
			} catch (Exception e) {
			}

			try {
				if (dataBuffer != null) {
					dataBuffer.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loops because a single read may return fewer bytes than asked for. For example 2500 bytes
	 * takes reads of at most 1024, 1024 and 452. A length of 0 returns an empty array; a negative
	 * length or an early end of stream throws IOException.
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
				throw new IOException("Unexpected end of stream");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Returns the next line without its newline and with every carriage return dropped, or an
	 * empty string for a blank line. It returns null only at end of stream with nothing read. A
	 * read error ends the line as end of stream would.
	 */
	private String readLine(InputStreamReader pageInput) {
		lineBuffer = new StringBuffer();
		int c = -1;

		// Read characters up to the end of the line
		try {
			// The -1 test runs first, so end of stream is never cast to a character.
			while (((c = pageInput.read()) != -1) && ((c = (char) c) != '\n')) {
				if (c != '\r') {
					lineBuffer.append((char) c);
				}
			}
		} catch (Exception e) {
		}

		// Check if end of file marker has been reached or line ends in a -1
		// and nothing else. This means its the end of the file
		if (lineBuffer.length() == 0) {
			if (c == -1) {
				return null;
			} else {
				return "";
			}
		} else {
			return lineBuffer.toString();
		}
	}

	/**
	 * Splits page text so each tag becomes its own element and each run of text between tags
	 * another. Lines are trimmed, blank lines are skipped, and pieces spanning lines are joined
	 * with one space. For example the lines "<p>Hi" and "there</p>" give "<p>", "Hi there" and
	 * "</p>".
	 */
	private Vector tokenize(InputStreamReader pageInput) {
		lines = new Vector();

		String str;
		String buffer = "";

		while ((str = readLine(pageInput)) != null) {
			str = str.trim();

			if (str.length() == 0) {
				continue;
			}

			// A space stands in for the line break when text or an unfinished tag carries over
			// from the previous line.
			if (buffer.length() > 0) {
				buffer = buffer + " ";
			}

			do {
				int pos1;
				// Text before a '<' is emitted together with any carried text, and the buffer
				// restarts holding the '<'.
				if ((pos1 = str.indexOf("<")) != -1) {
					String prefix = buffer + str.substring(0, pos1);
					if (prefix.length() > 0) {
						lines.addElement(prefix);
					}
					buffer = "<";
					str = str.substring(pos1 + 1);
				}

				int pos2;
				// Everything up to and including the first '>' closes the current element. A tag
				// broken across lines, such as "<a" then "href=x>", comes out as "<a href=x>".
				if ((pos2 = str.indexOf(">")) != -1) {
					String prefix = buffer + str.substring(0, pos2 + 1);
					if (prefix.length() > 0) {
						lines.addElement(prefix);
					}
					buffer = "";
					str = str.substring(pos2 + 1);
				}
			} while (str.indexOf("<") != -1 || str.indexOf(">") != -1);
			buffer = buffer + str;
		}

		// Text after the last tag is kept as the final element.
		if (buffer.length() > 0) {
			lines.addElement(buffer);
		}
		return lines;
	}
}
