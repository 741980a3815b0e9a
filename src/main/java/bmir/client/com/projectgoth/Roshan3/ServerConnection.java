/*
 * Moves packets between client and server over a socket stream or as HTTP requests to the gateway,
 * and fetches web pages and images over HTTP. The constructor starts the thread; run, if
 * Main.state is online at that moment, loops forever, waiting until connect opens the stream and
 * then reading one packet at a time for the listener. sendMessage picks the path per call: type
 * 998 fetches and tokenizes a page into HtmlRenderer.rawLines, local mode or a type 903 packet
 * whose field 2 is 3 is POSTed to the gateway with replies returned at once, and other online
 * packets are written to the stream with replies arriving through run. Failures come back as type
 * 0 packets whose field 2 holds a message, not as exceptions.
 */
package bmir.client.com.projectgoth.Roshan3;

import bmir.browser.HtmlRenderer;
import bmir.browser.Packet;
import bmir.browser.PacketField;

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

public final class ServerConnection extends Thread {

	private static String gatewayUrl = "http://gateway.chatnet.example/";
	
	public static String gatewayHost = "gateway.chatnet.example";	
	
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private StreamConnection streamConnection;
	private PacketDispatcher listener;
	/**
	 * Appended to the gateway URL for HTTP packets outside the no-session types, and sent as the
	 * sid header on page requests.
	 */
	public static String sessionId;
	public static String protocolVersion = "25";	
	
	private ByteArrayOutputStream responseBytes = null;
	private HttpConnection httpConnection = null;
	private InputStream responseInput = null;
	private OutputStream requestOutput = null;
	
	private ByteArrayOutputStream pageBytes = null;
	private ByteArrayInputStream pageInput = null;
	private HttpConnection pageConnection = null;
	private OutputStream pageOutput = null;
	private InputStream pageResponseInput = null;
	
	private ByteArrayOutputStream imageBytes = null;
	private HttpConnection imageConnection = null;
	private InputStream imageInput = null;

	private byte[] requestBody = null;
	private Packet imageMessage = null;
	
	private StringBuffer lineBuffer = null;
	private Vector lines = null;
	private Packet message = null;

	/**
	 * The thread starts before the constructor returns, so run reads Main.state as set by then; a
	 * later change of mode does not start or stop the loop.
	 */
	public ServerConnection(PacketDispatcher listener) {
		this.listener = listener;
		start();
	}
	
	/**
	 * HTTP mode never counts as connected: this is true only in online mode after connect has
	 * opened the stream and before disconnect clears it.
	 */
	public final synchronized boolean isConnected() {
		return (Main.state == Main.STATE_ONLINE && streamConnection != null);
	}

	public final synchronized Packet[] sendMessage(Packet packet) {

		Packet errorPacket = null;
		// page request: fetch and tokenize the page for the renderer
		if (packet != null && packet.getType() == 998) {
			// Field 1 is the page URL and field 2 the form data; a null field 2 makes fetchPage
			// send a GET.
			Vector tokenList = fetchPage(packet.getString((short) 1), packet.getString((short) 2));
			// The tokens reach the renderer through this static field; the returned type 1 packet
			// only signals that the page is ready.
			HtmlRenderer.rawLines = tokenList;
			return new Packet[] {new Packet((short) 1)};
		} else if (Main.state == Main.STATE_LOCAL || (packet.getType() == 903 && packet.getByte((short) 2).byteValue() == 3)) {
			// local mode, or a type 903 packet whose field 2 is 3, goes over HTTP

			responseBytes = null;
			// Cleared first so the finally block closes only what this call opens.
			httpConnection = null;
			responseInput = null;
			requestOutput = null;
			try {
				// these packet types go to the gateway without a session id
				if (packet != null && 
						(packet.getType() == 200 || packet.getType() == 100 || 
						 packet.getType() == 2 || packet.getType() == 904)) {
					// These types open the bare gateway URL, without the session id.
					httpConnection = (HttpConnection) Connector.open(gatewayUrl, Connector.READ_WRITE);
				} else {
					if (packet != null && packet.type == 200) {
						sessionId = null;						
					}
					httpConnection = (HttpConnection) Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE);
				}

				// A null packet reaches here only in local mode and becomes a GET with an empty,
				// flushed body.
				if (packet == null) {
					httpConnection.setRequestMethod(HttpConnection.GET);
					requestOutput = httpConnection.openOutputStream();
					requestOutput.flush();
				} else {
					httpConnection.setRequestProperty("Content-Type", "image/gif");
					httpConnection.setRequestMethod(HttpConnection.POST);
					// The serialized packet is the body and its byte count the Content-Length.
					requestBody = packet.toBytes();
					httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
					requestOutput = httpConnection.openOutputStream();
					requestOutput.write(requestBody);
				}

				// getResponseCode sends the request and waits for the reply status.
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpConnection.HTTP_OK) {
					String responseLength = httpConnection.getHeaderField("Content-Length");
					int read = 0;
					responseInput = httpConnection.openInputStream();
					// With no length, or a length of 0, the body is read byte by byte until end of
					// stream.
					if (responseLength == null || responseLength.equals("0")) {
						responseBytes = new ByteArrayOutputStream();
						int nextByte;
						while ((nextByte = responseInput.read()) != -1) {
							responseBytes.write(nextByte);
						}

						Packet[] packets = Packet.parseAll(responseBytes.toByteArray());
						return packets;
					} else {
						// A declared length is read exactly by readBody; a non-numeric header
						// throws NumberFormatException, which the generic catch turns into an
						// error packet.
						int length = Integer.parseInt(responseLength);
						byte bytes[] = readBody(responseInput, length);
						Packet[] packets = Packet.parseAll(bytes);
						return packets;
					}
				} else {
					// Any status but 200 becomes an error packet whose text ends with, for
					// example, " :Response Code: 404".
					throw new Exception("Response Code: " + httpConnection.getResponseCode());
				}
			} catch (ConnectionNotFoundException cnf) {

				// An unreachable host yields the same type 0 error packet without the exception
				// detail.
				errorPacket = new Packet((short) 0);
				errorPacket.addEntry(new PacketField((short) 2, 
						"Connection Error. Please go to HELP on http://wap.chatnet.example for info on how to setup your mobile phone."));
				return new Packet[] {errorPacket};
			} catch (Exception e) {
				errorPacket = new Packet((short) 0);
				errorPacket.addEntry(new PacketField((short) 2, 
						"Connection Error. Please go to HELP on http://wap.chatnet.example for info on how to setup your mobile phone." + " :" + e.getMessage()));
				return new Packet[] {errorPacket};
			} finally {
				// Each close has its own try so one failure does not skip the rest; this also runs
				// after the returns above.
				try {
					if (httpConnection != null)
						httpConnection.close();
				} catch (Exception e) {}
				try {
					if (responseInput != null)
						responseInput.close();
				} catch (Exception e) {}
				try {
					if (responseBytes != null)
						responseBytes.close();
				} catch (Exception e) {}
				try {
					if (requestOutput != null)
						requestOutput.close();
				} catch (Exception e) {}
			}
		} else if (Main.state == Main.STATE_ONLINE) {
			try {
				// Online mode writes to the socket and returns null on success; any replies arrive
				// later through run and the listener.
				packet.writeTo(outputStream);				
			} catch (Exception e) {
				errorPacket = new Packet((short) 0);
				errorPacket.addEntry(new PacketField((short) 2, 
														"Connection Error. Please go to HELP on http://wap.chatnet.example for info on how to setup your mobile phone."));
				return new Packet[] {errorPacket};
			}
		}



		return null;
	}

	public final synchronized void connect(String networkUrl) throws IOException {
		// The false argument turns off timeout exceptions for this connection.
		streamConnection = (StreamConnection) Connector.open(networkUrl, Connector.READ_WRITE, false);
		// Both streams are open before notify, so run finds inputStream ready when it wakes.
		outputStream = streamConnection.openOutputStream();
		inputStream = streamConnection.openInputStream();
		// wake up the connection thread
		notify();
	}

	/**
	 * Each close sits in its own try so one failure does not stop the others; the fields are then
	 * nulled so isConnected turns false and run goes back to waiting.
	 */
	public final synchronized void disconnect() {

		try {
			if (inputStream != null)
				inputStream.close();
		} catch (Exception e) { }
		try {
			if (outputStream != null)
				outputStream.close();
		} catch (Exception e) { }
		try {
			if (streamConnection != null)
				streamConnection.close();
		} catch (Exception e) { }
		inputStream = null;
		outputStream = null;
		streamConnection = null;
	}

	public final void run() {
		if (Main.state == Main.STATE_ONLINE) {
			while (true) {
				if (inputStream != null) {					
					// A fresh packet is read on each pass; readFrom blocks on the stream.
					message = new Packet();
					boolean disconnectError = false;
					try {
						message.readFrom(inputStream);
					} catch (Exception e) {
						disconnectError = true;
					}
					if (disconnectError) {
						// A read failure is reported as a type 301 packet with the lost-connection
						// text in field 1, delivered like a normal reply.
						message = new Packet((short) 301);
						message.addEntry(new PacketField((short) 1, "Connection to server is lost. Please reconnect."));
						try {
							// If the listener throws, its exception text goes to handleDisconnect
							// instead.
							listener.handleResponses((new Packet[] {message}));
						} catch (Exception e) {
							listener.handleDisconnect(e.toString());
						}
					} else {
						try {
							listener.handleResponses((new Packet[] {message}));
						} catch (Exception e) {
							listener.handleDisconnect(e.toString());
						} 
					}
				} else {
					// wait for this thread to be awakened
					synchronized (this) {
						try {
							// wait releases the monitor so connect can run; the one-second timeout
							// rechecks inputStream even without a notify.
							wait(1000);
						} catch (Exception e) {}
					}
				}
			}
		}
	}
	
	private synchronized Vector fetchPage(String location, String postData) {
		
		// Spaces become %20, so "a b" becomes "a%20b"; nothing else is escaped.
		String newurl = Utils.encodeSpaces(location);
		    	 
		pageBytes = null;
		pageInput = null;
		pageConnection = null;
		pageOutput = null;
		pageResponseInput = null;

		Vector lines;
		try {
			pageConnection = (HttpConnection) Connector.open(newurl, Connector.READ_WRITE);
			// The headers carry the version, the session id and the screen size in pixels.
			pageConnection.setRequestProperty("mig33",  Main.version);
			pageConnection.setRequestProperty("sid", sessionId);
			pageConnection.setRequestProperty("sw", "" + ChatCanvas.screenWidth);
			pageConnection.setRequestProperty("sh", "" + ChatCanvas.screenHeight);
			pageConnection.setRequestProperty("ver", "" + Main.version);
			if (ChatCanvas.userAgent != null) {
				pageConnection.setRequestProperty("User-Agent", ChatCanvas.userAgent);
			}
			// Without form data the request is a GET with an empty, flushed body.
			if (postData == null) {
				pageConnection.setRequestMethod(HttpConnection.GET);
				pageOutput = pageConnection.openOutputStream();
				pageOutput.flush();
			} else {
				pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				pageConnection.setRequestMethod(HttpConnection.POST);
				pageConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
				pageOutput = pageConnection.openOutputStream();
				pageOutput.write(postData.getBytes());
			}

			int responseCode = pageConnection.getResponseCode();
			if (responseCode == HttpConnection.HTTP_OK) {
				pageResponseInput = pageConnection.openInputStream();
				String responseLength = pageConnection.getHeaderField("Content-Length");
				// A missing or zero length means reading until end of stream; otherwise exactly
				// the declared count is read.
				if (responseLength == null || responseLength.equals("0")) {
					pageBytes = new ByteArrayOutputStream();
					int nextByte;
					while ((nextByte = pageResponseInput.read()) != -1) {
						pageBytes.write(nextByte);
					}
					pageInput = new ByteArrayInputStream(pageBytes.toByteArray(), 0, pageBytes.size());
					lines = tokenizeHtml(new InputStreamReader(pageInput));
				} else {
					int length = Integer.parseInt(responseLength);
					byte bytes[] = readBody(pageResponseInput, length);
					pageInput = new ByteArrayInputStream(bytes, 0, bytes.length);
					lines = tokenizeHtml(new InputStreamReader(pageInput));
				}
			} else {
				// Any status but 200 falls into the catch and shows the error page.
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A fixed error page is tokenized like a real one, so callers always get a token list:
			// "<html>", "<head>", "<title>", "Error" and so on.
			String message = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			pageBytes = new ByteArrayOutputStream();
			try {
				pageBytes.write(message.getBytes());
			} catch (Exception ex) {
			}
			pageInput = new ByteArrayInputStream(pageBytes.toByteArray(), 0, pageBytes.size());
			lines = tokenizeHtml(new InputStreamReader(pageInput));
		} finally {
			// The connection and every stream are closed, each in its own try, whether the fetch
			// worked or not.
			try {
				if (pageConnection != null)
					pageConnection.close();
			} catch (Exception e) {
			}
			try {
				if (pageResponseInput != null)
					pageResponseInput.close();
			} catch (Exception e) {
			}
			try {
				if (pageBytes != null)
					pageBytes.close();
			} catch (Exception e) {
			}
			try {
				if (pageInput != null)
					pageInput.close();
			} catch (Exception e) {
			}
			try {
				if (pageOutput != null)
					pageOutput.close();
			} catch (Exception e) {
			}
		}
		return lines;
	}
	
	public final synchronized Packet[] fetchImage(Packet packet) {

		// Created before the try so a failure still returns a type 1 packet, with no image field
		// when the read failed.
		imageMessage = new Packet((short) 1);
		imageBytes = null;
		imageConnection = null;
		imageInput = null;

		try {
			// The URL is opened as given; only the extension check below ignores case.
			String urlName = packet.getString((short) 1);
			// Opened in the default read-write mode with no request headers.
			imageConnection = (HttpConnection) Connector.open(urlName);
			if (imageConnection.getResponseCode() == HttpConnection.HTTP_OK) {
				imageInput = imageConnection.openInputStream();
				String responseLength = imageConnection.getHeaderField("Content-Length");
				// Same length rules as the other requests: missing or zero means read to end,
				// otherwise exactly the count.
				if (responseLength == null || responseLength.equals("0")) {
					imageBytes = new ByteArrayOutputStream();
					int nextByte = 0;
					while ((nextByte = imageInput.read()) != -1) {
						imageBytes.write(nextByte);
					}
					imageMessage.addEntry(new PacketField((short) 2, imageBytes.toByteArray()));
				} else {
					int length = Integer.parseInt(responseLength);
					byte bytes[] = readBody(imageInput, length);
					imageMessage.addEntry(new PacketField((short) 2, bytes));
				}

				// 1 = GIF, 2 = JPEG, 3 = any other extension
				int imageType;
				// The suffix test ignores case, so ".GIF" gives 1, while ".jpeg" gives 3.
				if (urlName.toLowerCase().endsWith(".gif"))
					imageType = 1;
				else if (urlName.toLowerCase().endsWith(".jpg"))
					imageType = 2;
				else
					imageType = 3;

				imageMessage.addEntry(new PacketField((short) 1, imageType));
				return new Packet[] {imageMessage};
			} else {
				// Closing and clearing here keeps the finally block from closing the connection
				// again.
				imageConnection.close();
				imageConnection = null;
				throw new Exception();
			}
		} catch (Exception e) {
			return new Packet[] {imageMessage};
		} finally {
			try {
				if (imageConnection != null)
					imageConnection.close();
			} catch (Exception e) {
			}
			try {
				if (imageInput != null)
					imageInput.close();
			} catch (Exception e) {
			}
			try {
				if (imageBytes != null)
					imageBytes.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 4096: for 10000 the reads ask for 4096, 4096
	 * and 1808 if each fills its chunk. A length of 0 returns an empty array; a negative length or
	 * an early end of stream throws IOException.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid Content-Length: " + length);
		}
		// Initial capacity is capped at 4096 so a large declared length does not allocate up
		// front.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 4096));
		byte[] chunk = new byte[4096];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (n == -1) {
				throw new IOException("Unexpected end of stream");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Reads characters up to '\n', dropping '\r'. It returns null only at end of stream with
	 * nothing read, and "" for an empty line: "a\r\n\n" yields "a", then "", then null. A read
	 * exception ends the line silently.
	 */
	private String readLine(InputStreamReader inputReader) {
		lineBuffer = new StringBuffer();
		int nextByte = -1;
		try {
			while ((nextByte = inputReader.read()) != -1) {
				char c = (char) nextByte;
				if (c == '\n') break;
				if (c == '\r') continue;
				lineBuffer.append(c);
			}
		} catch (Exception e) {
		}
		if (lineBuffer.length() == 0) {
			if (nextByte == -1) {
				return null;
			} else {
				return "";
			}
		}
		return lineBuffer.toString();
	}

	/**
	 * Splits text into tag tokens and text tokens. Lines are trimmed, blank ones skipped and
	 * consecutive lines joined by one space, so a tag or a text run may span lines. For "<p>Hi
	 * <b>x</b>" the tokens are "<p>", "Hi ", "<b>", "x", "</b>"; text before a tag keeps its
	 * trailing space.
	 */
	private Vector tokenizeHtml(InputStreamReader inputReader) {
		lines = new Vector();
		String line;
		int index;
		String buffer = "";
		while ((line = readLine(inputReader)) != null) {
			line = line.trim();
			if (line.length() == 0) continue;

			if (buffer.length() > 0)
				buffer += " ";

			while (true) {
				if ((index = line.indexOf("<")) != -1) {
					buffer += line.substring(0, index);
					if (buffer.length() > 0)
						lines.addElement(buffer);
					// An open tag starts the buffer, so the text after it up to '>' joins the same
					// token.
					buffer = "<";
					line = line.substring(index + 1);
				}
				if ((index = line.indexOf(">")) != -1) {
					buffer += line.substring(0, index + 1);
					if (buffer.length() > 0)
						lines.addElement(buffer);
					buffer = "";
					line = line.substring(index + 1);
				}
				if (line.indexOf("<") == -1 && line.indexOf(">") == -1)
					break;
			}
			// What remains has no '<' or '>' and stays in the buffer for the next line.
			buffer += line;
		}

		// Trailing text, or an unclosed tag at end of input, becomes the last token.
		if (buffer.length() > 0)
			lines.addElement(buffer);
		
		return lines;
	}
}
