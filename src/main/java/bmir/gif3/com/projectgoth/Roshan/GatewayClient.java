/*
 * Carries the client's traffic over two transports. One is a stream socket: the thread started by
 * the constructor reads it packet by packet and hands each packet to the dispatcher. The other is
 * one-shot HTTP requests, which post a serialized packet to the gateway and parse the reply into
 * packets. sendPacket chooses the route from Main.connectionState and the packet: in the connected
 * state most packets are written to the socket and their replies arrive later through run, while
 * HTTP calls open, use and close their own connection. Command 998 instead fetches a web page and
 * splits it into tag and text lines, and requestImage downloads raw image bytes. The public
 * request methods and connect and disconnect are synchronized on the one instance, so they never
 * overlap.
 */
package bmir.gif3.com.projectgoth.Roshan;

import bmir.gif3.Attribute;
import bmir.gif3.HtmlPageView;
import bmir.gif3.Packet;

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

public final class GatewayClient extends java.lang.Thread
{
	/**
	 * Commands 200, 100, 2 and 904 post to this URL as it is; every other HTTP command appends
	 * sessionId to it.
	 */
	private static String gatewayUrl = "http://gateway.messenger.example/";
	public static String gatewayHost = "gateway.messenger.example";
	public static String gatewayPort = "25";

	/**
	 * Session token appended to gateway URLs and sent as the sid header when fetching pages.
	 */
	public static String sessionId = null;

	/**
	 * Receives each packet the reader thread reads from the socket, or a disconnect notice when
	 * handling one throws.
	 */
	private PacketDispatcher listener;
	/**
	 * Set together by connect and cleared together by disconnect; run polls serverInput to learn
	 * whether a socket is open.
	 */
	private InputStream serverInput = null;
	private OutputStream serverOutput = null;
	private StreamConnection serverConnection;

	/**
	 * Reset at the start of each sendPacket call and closed in its finally block, so only what
	 * this call opened is closed.
	 */
	private ByteArrayOutputStream responseBuffer = null;
	private HttpConnection httpConn = null;
	private InputStream httpInput = null;
	private OutputStream httpOutput = null;

	/**
	 * Page-fetch resources, reset and closed by fetchPage in the same way.
	 */
	private ByteArrayOutputStream pageBuffer = null;
	private ByteArrayInputStream pageInput = null;
	private HttpConnection pageConn = null;
	private OutputStream pageOutput = null;
	private InputStream pageStream = null;

	/**
	 * Image-download resources, reset and closed by requestImage in the same way.
	 */
	private ByteArrayOutputStream imageBuffer = null;
	private HttpConnection imageConn = null;
	private InputStream imageInput = null;

	private byte[] requestBytes = null;
	private Packet result = null;
	private StringBuffer lineBuffer = null;
	private Vector lines = null;

	private Packet incoming = null;

	/**
	 * The reader thread starts at once but only polls until connect supplies a socket.
	 */
	public GatewayClient (PacketDispatcher listener)
	{
		this.listener = listener;
		start();
	}

	public final synchronized boolean isConnected()
	{
		// False whenever the state is not statusConnected, even if a socket object is held.
		if (((Main.connectionState == Main.statusConnected) && (serverConnection != null)))
			return true;
		else
			return false;
	}

	public final synchronized Packet[] sendPacket (Packet packet)
	{
		// Attribute 1 is the page URL and attribute 2 the optional form body; the lines go to
		// HtmlPageView.pendingLines and the caller gets a lone packet of command 1.
		if ((packet != null) && (packet.getCommand() == 998))
		{
			HtmlPageView.pendingLines = fetchPage (packet.getStringAttribute ((short) 1), packet.getStringAttribute ((short) 2));

			return new Packet[] {new Packet ((short) 1)};
		}

		// The socket route is taken unless the state is statusOk or the packet is command 903 with
		// byte attribute 2 equal to 3, so such a 903 packet goes over HTTP even when connected.
		if ((Main.connectionState != Main.statusOk) && ((packet.getCommand() != 903) || (packet.getByteAttribute ((short) 2).byteValue() != 3)))
		{
			if (Main.connectionState == Main.statusConnected)
			{
				try
				{
					// A socket write has no direct reply: null is returned and responses come back
					// on the reader thread through listener.
					packet.write4 (serverOutput);

					return null;
				}
				catch (Exception e)
				{
					// Failures are reported as a single command 0 packet with the message in
					// attribute 2, the same shape the HTTP path uses.
					Packet errorPacket = new Packet ((short) 0);
					errorPacket.addAttribute (new Attribute ((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
					return new Packet[] {errorPacket};
				}
			}

			// A state that is neither ok nor connected sends nothing and returns null.
			return null;
		}

		// Cleared so the finally block cannot close resources left over from an earlier call.
		responseBuffer = null;
		httpConn = null;
		httpInput = null;
		httpOutput = null;

		try
		{
			if ((packet != null) && ((packet.getCommand() == 200) || (packet.getCommand() == 100) || (packet.getCommand() == 2) || (packet.getCommand() == 904)))
				httpConn = (HttpConnection)Connector.open (gatewayUrl, Connector.READ_WRITE);
			else
			{
				if ((packet != null) && (packet.command == 200))
					sessionId = null;

				httpConn = (HttpConnection)Connector.open (gatewayUrl + sessionId, Connector.READ_WRITE);
			}

			if (packet == null)
			{
				httpConn.setRequestMethod (HttpConnection.GET);
				httpOutput = httpConn.openOutputStream();
				httpOutput.flush();
			}
			else
			{
				// The serialized packet is posted as a binary body, with Content-Length taken from
				// its byte count.
				httpConn.setRequestProperty ("Content-Type", "image/gif");
				httpConn.setRequestMethod (HttpConnection.POST);

				requestBytes = packet.toBytes();
				httpConn.setRequestProperty ("Content-Length", Integer.toString (requestBytes.length));
				httpOutput = httpConn.openOutputStream();
				httpOutput.write (requestBytes);
			}

			// Any status other than 200 becomes an exception, caught below and turned into an
			// error packet that carries the code.
			if (httpConn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception ("Response Code: " + httpConn.getResponseCode());

			final String contentLength = httpConn.getHeaderField ("Content-Length");
			httpInput = httpConn.openInputStream();

			// With no usable length header (absent or "0") the body is read byte by byte to end of
			// stream; otherwise exactly that many bytes are read, and readFully throws if the body
			// is shorter.
			if ((contentLength == null) || contentLength.equals ("0"))
			{
				int temp = -1;

				responseBuffer = new ByteArrayOutputStream();

				while ((temp = httpInput.read()) != -1)
					responseBuffer.write (temp);

				return Packet.parse (responseBuffer.toByteArray());
			}
			else
			{
				byte[] bytes = readFully (httpInput, Integer.parseInt (contentLength));

				return Packet.parse (bytes);
			}
		}
		catch (ConnectionNotFoundException ex)
		{
			Packet errorPacket = new Packet ((short) 0);
			errorPacket.addAttribute (new Attribute ((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
			return new Packet[] {errorPacket};
		}
		catch (Exception ex)
		{
			// Unlike the connection-not-found case, this path appends the exception message to the
			// error text.
			Packet errorPacket = new Packet ((short) 0);
			errorPacket.addAttribute (new Attribute ((short) 2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + ex.getMessage()));
			return new Packet[] {errorPacket};
		}
		finally
		{
			// Each close has its own try, so one failing close does not skip the others.
			try
			{
				if (httpConn != null)
					httpConn.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (httpInput != null)
					httpInput.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (responseBuffer != null)
					responseBuffer.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (httpOutput != null)
					httpOutput.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * After the streams are open, notify wakes the reader thread from its wait, so reading starts
	 * without waiting out the one-second poll.
	 */
	public final synchronized void connect (String serverUrl) throws IOException
	{
		serverConnection = (StreamConnection)Connector.open (serverUrl, Connector.READ_WRITE, false);
		serverOutput = serverConnection.openOutputStream();
		serverInput = serverConnection.openInputStream();
		notify();
	}

	/**
	 * Errors on close are ignored; nulling all three fields afterwards makes isConnected false and
	 * sends run back to polling.
	 */
	public final synchronized void disconnect()
	{
		try
		{
			if (serverInput != null)
				serverInput.close();
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (serverOutput != null)
				serverOutput.close();
		}
		catch (Exception ex)
		{
		}

		try
		{
			if (serverConnection != null)
				serverConnection.close();
		}
		catch (Exception ex)
		{
		}

		serverInput = null;
		serverOutput = null;
		serverConnection = null;
	}

	public final void run()
	{
		// The reader loop runs only if the state is statusConnected when the thread starts;
		// otherwise run returns at once.
		if (Main.connectionState == Main.statusConnected)
			while (true)
			{
				if (serverInput != null)
				{
					incoming = new Packet();

					try
					{
						// Blocks until a whole packet is read; any failure is replaced by a
						// command 301 packet with a reconnect message in attribute 1, which is
						// delivered like a normal reply.
						incoming.read (serverInput);
					}
					catch (Exception ex)
					{
						incoming = new Packet ((short) 301);
						incoming.addAttribute (new Attribute ((short) 1, "Connection to server is lost. Please reconnect."));
					}

					try
					{
						// If handling throws, the exception text goes to handleDisconnect and the
						// loop goes on reading.
						listener.handleResponses (new Packet[] {incoming});
					}
					catch (Exception ex)
					{
						listener.handleDisconnect (ex.toString());
					}
				}
				else
					synchronized (this)
					{
						try
						{
							// No socket yet: wait up to a second, or until connect notifies, then
							// check again.
							wait (1000);
						}
						catch (Exception ex)
						{
						}
					}
		}
	}

	/**
	 * Downloads a page and returns its body split by readLines; on any failure it returns the
	 * lines of a small built-in error page instead, so callers always get a Vector.
	 */
	private synchronized Vector fetchPage (String urlString, String postData)
	{
		// Only spaces are escaped; the rest of the URL is used as given.
		final String url = UiHelper.encodeSpaces (urlString);

		pageBuffer = null;
		pageInput = null;
		pageConn = null;
		pageOutput = null;
		pageStream = null;

		try
		{
			pageConn = (HttpConnection)Connector.open (url, Connector.READ_WRITE);

			// Sends the app version, session id and screen size as request headers; User-Agent is
			// added only when one is known.
			pageConn.setRequestProperty ("mig33", Main.version);
			pageConn.setRequestProperty ("sid", sessionId);
			pageConn.setRequestProperty ("sw", "" + AppState.screenWidth);
			pageConn.setRequestProperty ("sh", "" + AppState.screenHeight);
			pageConn.setRequestProperty ("ver", "" + Main.version);

			if (AppState.userAgent != null)
				pageConn.setRequestProperty ("User-Agent", AppState.userAgent);

			if (postData == null)
			{
				pageConn.setRequestMethod (HttpConnection.GET);
				pageOutput = pageConn.openOutputStream();
				pageOutput.flush();
			}
			else
			{
				pageConn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
				pageConn.setRequestMethod (HttpConnection.POST);
				pageConn.setRequestProperty ("Content-Length", Integer.toString (postData.length()));
				pageOutput = pageConn.openOutputStream();
				pageOutput.write (postData.getBytes());
			}

			// A non-200 status throws so that the error page below is used.
			if (pageConn.getResponseCode() != HttpConnection.HTTP_OK)
				throw new Exception();

			pageStream = pageConn.openInputStream();
			final String contentLength = pageConn.getHeaderField ("Content-Length");

			// Same length rule as sendPacket; the whole body is buffered in memory before it is
			// split.
			if ((contentLength == null) || contentLength.equals ("0"))
			{
				int temp = -1;
				pageBuffer = new ByteArrayOutputStream();

				while ((temp = pageStream.read()) != -1)
					pageBuffer.write (temp);

				pageInput = new ByteArrayInputStream (pageBuffer.toByteArray(), 0, pageBuffer.size());
			}
			else
			{
				byte[] bytes = readFully (pageStream, Integer.parseInt (contentLength));

				pageInput = new ByteArrayInputStream (bytes, 0, bytes.length);
			}

			// InputStreamReader decodes the bytes with the platform default encoding.
			return readLines (new InputStreamReader (pageInput));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();

			// The fallback page goes through the same splitter, so it also comes back as separate
			// tag and text lines.
			String errorPage = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";
			pageBuffer = new ByteArrayOutputStream();

			try
			{
				pageBuffer.write (errorPage.getBytes());
			}
			catch (Exception _x)
			{
			}

			pageInput = new ByteArrayInputStream (pageBuffer.toByteArray(), 0, pageBuffer.size());

			return readLines (new InputStreamReader (pageInput));
		}
		finally
		{
			try
			{
				if (pageConn != null)
					pageConn.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (pageStream != null)
					pageStream.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (pageBuffer != null)
					pageBuffer.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (pageInput != null)
					pageInput.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (pageOutput != null)
					pageOutput.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Downloads the image named by attribute 1 and returns a command 1 packet with the raw bytes
	 * in attribute 2 and a type code in attribute 1; on failure the exception is dropped and the
	 * packet keeps only what was added before it.
	 */
	public final synchronized Packet[] requestImage (Packet packet)
	{
		result = new Packet ((short) 1);
		imageBuffer = null;
		imageConn = null;
		imageInput = null;

		try
		{
			final String imageUrl = packet.getStringAttribute ((short) 1);
			imageConn = (HttpConnection)Connector.open (imageUrl);

			// Closed and nulled here so the finally block does not close it a second time.
			if (imageConn.getResponseCode() != HttpConnection.HTTP_OK)
			{
				imageConn.close();
				imageConn = null;
				throw new Exception();
			}

			imageInput = imageConn.openInputStream();
			final String contentLength = imageConn.getHeaderField ("Content-Length");

			if ((contentLength == null) || contentLength.equals ("0"))
			{
				int temp = -1;
				imageBuffer = new ByteArrayOutputStream();

				while ((temp = imageInput.read()) != -1)
					imageBuffer.write (temp);

				result.addAttribute (new Attribute ((short) 2, imageBuffer.toByteArray()));
			}
			else
			{
				byte[] bytes = readFully (imageInput, Integer.parseInt (contentLength));

				result.addAttribute (new Attribute ((short) 2, bytes));
			}

			// The type code comes from the URL suffix, ignoring case: ".gif" gives 1, ".jpg" gives
			// 2, anything else 3; e.g. "a/B.JPG" gives 2 but "pic.gif?x=1" gives 3.
			result.addAttribute (new Attribute ((short) 1, imageUrl.toLowerCase().endsWith (".gif") ? 1 : (imageUrl.toLowerCase().endsWith (".jpg") ? 2 : 3)));

			return new Packet[] {result};
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				if (imageConn != null)
					imageConn.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (imageInput != null)
					imageInput.close();
			}
			catch (Exception ex)
			{
			}

			try
			{
				if (imageBuffer != null)
					imageBuffer.close();
			}
			catch (Exception ex)
			{
			}
		}

		// Reached only after a caught exception, since the success path returns inside try.
		return new Packet[] {result};
	}

	/**
	 * Reads exactly size bytes in chunks of at most 4096 and throws IOException on a negative size
	 * or an early end of stream; size 0 gives an empty array. For example, 10000 bytes take at
	 * least three reads: 4096, 4096 and 1808.
	 */
	private static byte[] readFully (InputStream in, int size) throws IOException
	{
		if (size < 0)
			throw new IOException ("Invalid Content-Length: " + size);

		// Initial capacity is capped so a large Content-Length allocates nothing up front; the
		// buffer grows as data arrives.
		ByteArrayOutputStream out = new ByteArrayOutputStream (Math.min (size, 4096));
		byte[] chunk = new byte[4096];
		int remaining = size;

		while (remaining > 0)
		{
			int n = in.read (chunk, 0, Math.min (chunk.length, remaining));

			if (n == -1)
				throw new IOException ("Unexpected end of stream");

			out.write (chunk, 0, n);
			remaining -= n;
		}

		return out.toByteArray();
	}

	/**
	 * Reads up to '\n', drops every '\r' and returns the text without the terminator; it returns
	 * null only at end of stream with nothing read, and "" for an empty line that has more input
	 * after it.
	 */
	private String readLine (InputStreamReader ir)
	{
		lineBuffer = new StringBuffer();
		int ich = -1;

		try
		{
			while (((ich = ir.read()) != -1) && ((char)ich != '\n'))
			{
				if ((char)ich != '\r')
					lineBuffer.append ((char)ich);
			}
		}
		catch (Exception e) {}

		if (lineBuffer.length() == 0)
		{
			if (ich == -1)
				return null;
			else
				return "";
		}
		else
			return lineBuffer.toString();
	}

	/**
	 * Turns HTML text into a Vector in which each tag, from '<' to '>', is one element and each
	 * run of text between tags is another; lines are trimmed and blank ones skipped. E.g. lines
	 * "a<b>c" and "d</p>" yield "a", "<b>", "c d", "</p>".
	 */
	private Vector readLines (InputStreamReader ir)
	{
		lines = new Vector();
		String inputLine = "";
		String curLine = null;

		while ((curLine = readLine (ir)) != null)
		{
			curLine = curLine.trim();

			if (curLine.length() == 0)
				continue;

			// Text or an open tag carried over from the previous line is joined with one space, so
			// a tag split across lines such as "<a" and "href=x>" becomes "<a href=x>".
			if (inputLine.length() > 0)
				inputLine = inputLine + " ";

			do
			{
				int firstLt = curLine.indexOf ("<");

				if (firstLt != -1)
				{
					final String node = inputLine + curLine.substring (0, firstLt);

					if (node.length() > 0)
						lines.addElement (node);

					// The '<' is removed from curLine and carried in inputLine, so the next '>'
					// closes this tag.
					inputLine = "<";
					curLine = curLine.substring (firstLt + 1);
				}

				int firstGt = curLine.indexOf (">");

				if (firstGt != -1)
				{
					final String node = inputLine + curLine.substring (0, firstGt + 1);

					if (node.length() > 0)
						lines.addElement (node);

					inputLine = "";
					curLine = curLine.substring (firstGt + 1);
				}
			}
			while ((curLine.indexOf ("<") != -1) || (curLine.indexOf (">") != -1));

			// Text left over, or a tag still open, waits in inputLine for the next line.
			inputLine = inputLine + curLine;
		}

		// Trailing text or an unclosed tag is kept as the last element.
		if (inputLine.length() > 0)
			lines.addElement (inputLine);

		return lines;
	}
}
