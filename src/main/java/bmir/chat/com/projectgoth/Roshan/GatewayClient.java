/*
 * Sends protocol packets to a gateway server and fetches web pages and resources over HTTP.
 * sendPacket routes each call: code 998 goes to fetchPage, whose HTML tokens are stored on
 * HtmlPageView; offline state, or a 903 packet whose byte property 2 is 3, takes one blocking HTTP
 * exchange whose body is parsed into packets; otherwise, online, the packet is written to the
 * socket opened by connect. The thread started by the constructor reads that socket one packet at
 * a time and hands each to the listener. Every public method except the constructor and run is
 * synchronized, so an HTTP exchange holds up connect, disconnect and socket writes.
 */
package bmir.chat.com.projectgoth.Roshan;

import bmir.chat.GamePacket;
import bmir.chat.HtmlAttribute;
import bmir.chat.HtmlPageView;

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

public final class GatewayClient extends Thread
{
   private static String gatewayUrl = "http://gateway.messenger.example/";
   
   public static String gatewayHost = "gateway.messenger.example";
   public static String clientVersion = "25";
   
   /**
    * Appended to the gateway URL for HTTP packets whose code is not 200, 100, 2 or 904, and sent
    * as the sid header on every page fetch.
    */
   public static String sessionId;
   
   // socket variables
   private StreamConnection streamConnection;
   private InputStream socketInput = null;
   private OutputStream socketOutput = null;
   /**
    * Receives every packet that run reads from the socket, plus the disconnect text when handling
    * a packet throws.
    */
   private ProtocolThread listener;
   
   // packet request variables
   private ByteArrayOutputStream responseBuffer = null;
   /**
    * Reset at the start of each HTTP packet exchange and closed in its finally block; as fields
    * they can serve only one exchange at a time, which sendPacket's lock provides.
    */
   private HttpConnection requestConnection = null;
   private InputStream requestInput = null;
   private OutputStream requestOutput = null;
   
   // page request variables
   private ByteArrayOutputStream pageBuffer = null;
   private ByteArrayInputStream pageBytes = null;
   private HttpConnection pageConnection = null;
   private OutputStream pageOutput = null;
   private InputStream pageInput = null;
   
   // resource request variables
   private ByteArrayOutputStream resourceBuffer = null;
   private HttpConnection resourceConnection = null;
   private InputStream resourceInput = null;
      
   // additional variables
   private byte[] requestBody = null;
   private GamePacket responsePacket = null;
   private StringBuffer lineBuffer = null;
   private Vector tokens = null;
   private GamePacket incomingPacket = null;
   	
	/**
	 * The reader thread starts here, and run checks Main.state only once on entry, so the state
	 * must be set before construction; if it is not online, the thread ends at once and the socket
	 * is never read.
	 */
	public GatewayClient(ProtocolThread listener)
	{
		this.listener = listener;
		start();
	}
		
	/**
	 * True only while online and between a connect and the next disconnect.
	 */
	public final synchronized boolean isConnected()
	{
		if(Main.state == Main.STATE_ONLINE && streamConnection != null)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the packets the caller should process. For code 998 it is one code 1 packet, with
	 * the page tokens placed in HtmlPageView.fetchPage_RETURN_VALUE. On the HTTP route it is the
	 * parsed response, or one code 0 packet with the error text in property 2. On the socket route
	 * it is null on success, because replies arrive through run. In any other state it is null.
	 */
	public final synchronized GamePacket[] sendPacket(GamePacket packet)
	{		
		// see if this is a page fetch packet
		if(packet != null && packet.getCode() == 998)
		{
			// fetch the page
			HtmlPageView.fetchPage_RETURN_VALUE = fetchPage(packet.getPropertyString((short)1), packet.getPropertyString((short)2));
			
			// create the result packet
			GamePacket[] pageResult = new GamePacket[1];
			pageResult[0] = new GamePacket((short)1);
			
			return pageResult;
		}
		
		// send the packet over HTTP
		if((Main.state == Main.STATE_OFFLINE) || (packet.getCode() == 903 && packet.getPropertyByte((short)2).byteValue() == 3))
		{
			// initialize
			responseBuffer = null;
			requestConnection = null;
			requestInput = null;
			requestOutput = null;
			
			try
			{
				// create the HttpConnection
				if(packet != null && (packet.getCode() == 200 || packet.getCode() == 100 || packet.getCode() == 2 || packet.getCode() == 904))
				{
					requestConnection = (HttpConnection) Connector.open(GatewayClient.gatewayUrl, Connector.READ_WRITE);
				}
				else
				{
					// reset the sessionId for packet code 200
					if(packet != null && packet.code == 200)
					{
						GatewayClient.sessionId = null;
					}
					
					requestConnection = (HttpConnection) Connector.open(GatewayClient.gatewayUrl + GatewayClient.sessionId, Connector.READ_WRITE);
				}
				
				// are we doing a GET or a POST?
				if(packet == null)
				{
					// GET
					requestConnection.setRequestMethod(HttpConnection.GET);
					// A null packet sends a GET with no body; the output stream is still opened
					// and flushed before the response is read.
					requestOutput = requestConnection.openOutputStream();
					requestOutput.flush();
				}
				else
				{
					// POST
					requestConnection.setRequestProperty("Content-Type", "image/gif");
					requestConnection.setRequestMethod(HttpConnection.POST);
					// The packet is serialized once, so the Content-Length header matches exactly
					// the bytes written below.
					requestBody = packet.toBytes();
					requestConnection.setRequestProperty("Content-Length", Integer.toString(requestBody.length));
					requestOutput = requestConnection.openOutputStream();
					
					// write the packet array		
					requestOutput.write(requestBody);
				}
				
				// now read the response
				if (requestConnection.getResponseCode() != HttpConnection.HTTP_OK)
				{
					// A non-200 status falls into the generic catch below and comes back as a code
					// 0 packet whose text ends with this message.
					throw new Exception("Response Code: " + requestConnection.getResponseCode());
				}
				
				String getContentLength = requestConnection.getHeaderField("Content-Length");
				requestInput = requestConnection.openInputStream();
				
				// With no usable length the body is read byte by byte until end of stream;
				// otherwise readContent reads exactly the stated count, for example 512 bytes for
				// a header of "512". A non-numeric header makes parseInt throw, which yields the
				// error packet.
				if (getContentLength == null || getContentLength.equals("0"))
				{
					responseBuffer = new ByteArrayOutputStream();
					int readFromStream;
							
					while ((readFromStream = requestInput.read()) != -1)
					{
						responseBuffer.write(readFromStream);
					}
					
					return GamePacket.parseAll(responseBuffer.toByteArray());
				}
				else
				{
					int responseLength = Integer.parseInt(getContentLength);
					byte[] responseBytes = readContent(requestInput, responseLength);
					
					return GamePacket.parseAll(responseBytes);
				}
			}
			catch(ConnectionNotFoundException e)
			{
				// A connection that cannot be opened gets the bare help text; every other failure
				// below has its exception message appended.
				GamePacket packetX = new GamePacket((short)0);
				packetX.addProperty(new HtmlAttribute((short)2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
				return new GamePacket[] { packetX };
			}
			catch(Exception e)
			{
				GamePacket packetX = new GamePacket((short)0);
				packetX.addProperty(new HtmlAttribute((short)2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + e.getMessage()));
				return new GamePacket[] { packetX };
			}
			finally
			{
				// close
				try { if(requestConnection != null) requestConnection.close(); } catch(Exception e) { }
				// Each close has its own try, so one failing close does not skip the rest; this
				// runs after the return value has already been computed.
				try { if(requestInput != null) requestInput.close(); } catch(Exception e) { }
				try { if(responseBuffer != null) responseBuffer.close(); } catch(Exception e) { }
				try { if(requestOutput != null) requestOutput.close(); } catch(Exception e) { }
			}
		}
		else if(Main.state == Main.STATE_ONLINE)
		{
			try
			{
				// Only the write happens here; any reply is read later on the run thread and
				// delivered to the listener.
				packet.writeTo(socketOutput);
				return null;
			}
			catch(Exception e)
			{
				GamePacket packetX = new GamePacket((short)0);
				packetX.addProperty(new HtmlAttribute((short)2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
				return new GamePacket[] {packetX};
			}
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * The false argument asks for no timeout exceptions on this connection. Both streams must be
	 * open before notify, because run starts reading as soon as socketInput is not null.
	 */
	public final synchronized void connect(String url) throws IOException
	{
		// connect
		streamConnection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, false);
		socketOutput = streamConnection.openOutputStream();
		socketInput = streamConnection.openInputStream();
		
		// wake up the run thread
		this.notify();
	}
	
	/**
	 * After the fields are nulled, run goes back to its one-second polling until the next connect.
	 */
	public final synchronized void disconnect()
	{
		// disconnect
		try { if(socketInput != null) socketInput.close(); } catch(Exception e) { }
		try { if(socketOutput != null) socketOutput.close(); } catch(Exception e) { }
		try { if(streamConnection != null) streamConnection.close(); } catch(Exception e) { }
			
		// set everything to null
		socketInput = null;
		socketOutput = null;
		streamConnection = null;
	}
	
	/**
	 * Loops forever once started online. A read failure becomes a code 301 packet carrying the
	 * lost-connection text in property 1, delivered like any other packet; an exception from the
	 * listener is passed to handleDisconnect and the loop continues.
	 */
	public final void run()
	{
		// only the online mode reads from the socket
		if(Main.state == Main.STATE_ONLINE)
		{
			while(true)
			{
				// Read without the lock, while connect and disconnect assign this field under it.
				if(socketInput != null)
				{
					// read data
					GamePacket[] packets;
					
					incomingPacket = new GamePacket();
					
					try
					{ 
						incomingPacket.readFrom(socketInput);
					}
					catch(Exception e)
					{
						incomingPacket = new GamePacket((short)301);
						incomingPacket.addProperty(new HtmlAttribute((short)1, "Connection to server is lost. Please reconnect."));
					}
					
					// create the packets array
					packets = new GamePacket[1];
					packets[0] = incomingPacket;

					// pass them back
					try
					{
						listener.handlePackets(packets);
					}
					catch(Exception e)
					{
						listener.handleDisconnect(e.toString());
					}
				}
				else
				{
					try
					{
						synchronized(this)
						{
							// wait needs the monitor; it returns after one second or earlier when
							// connect calls notify.
							this.wait(1000);
						}
					}
					catch(Exception e) { }
				}
			}
		}
	}
	
	// ///////////////////////////////////////////////////////////////////
	
	private synchronized Vector fetchPage(String url, String postData)
	{
		// process the string
		url = UiUtils.encodeSpaces(url);
		
		// initialize
		pageBuffer = null;
		pageBytes = null;
		pageConnection = null;
		pageOutput = null;
		pageInput = null;
		
		// Never throws: any failure, a non-200 status included, is answered with a fixed error
		// page tokenized the same way, so the caller always gets a token vector.
		try
		{
			pageConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
			
			// add headers
			pageConnection.setRequestProperty("mig33", Main.version);
			// Every request sends the session id, the screen size in pixels from MessengerCanvas
			// and the version from Main, the version under two header names.
			pageConnection.setRequestProperty("sid", GatewayClient.sessionId);
			pageConnection.setRequestProperty("sw", "" + MessengerCanvas.screenWidth);
			pageConnection.setRequestProperty("sh", "" + MessengerCanvas.screenHeight);
			pageConnection.setRequestProperty("ver", "" + Main.version);
			
			// set the user agent
			if (MessengerCanvas.deviceModel != null)
			{
				pageConnection.setRequestProperty("User-Agent", MessengerCanvas.deviceModel);
			}
				
			// A null postData sends a GET with an empty body; any other value is sent as a
			// form-urlencoded POST.
			if(postData == null)
			{
				// GET
				pageConnection.setRequestMethod(HttpConnection.GET);
				pageOutput = pageConnection.openOutputStream();
				pageOutput.flush();
			}
			else
			{
				// POST
				pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				pageConnection.setRequestMethod(HttpConnection.POST);
				pageConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
				pageOutput = pageConnection.openOutputStream();
				pageOutput.write(postData.getBytes());
			}
			
			// now read the response
			if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				throw new Exception();
			}
			
			pageInput = pageConnection.openInputStream();
			
			String getContentLength;
			getContentLength = pageConnection.getHeaderField("Content-Length");
			
			// Same two read strategies as sendPacket: until end of stream when the length is
			// missing or "0", otherwise exactly the stated count.
			if (getContentLength == null || getContentLength.equals("0"))
			{
				pageBuffer = new ByteArrayOutputStream();
				int readFromStream;
				
				while ((readFromStream = pageInput.read()) != -1)
				{
					pageBuffer.write(readFromStream);
				}

				// initialize the page bytes
				pageBytes = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			}
			else
			{
				int responseLength = Integer.parseInt(getContentLength);
				byte[] responseBytes = readContent(pageInput, responseLength);
				
				pageBytes = new ByteArrayInputStream(responseBytes, 0, responseBytes.length);
			}
			
			// The reader decodes the bytes with the platform's default character encoding.
			Vector v = parseHtmlTokens(new InputStreamReader(pageBytes));

			return v;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			// then send it back...
			String errorPageContent = "<html><head><title>Error</title></head><body><p>There was an error loading the page.</p></body></html>";

			// The error page is built in memory and tokenized like a real response.
			pageBuffer = new ByteArrayOutputStream();
			try { pageBuffer.write(errorPageContent.getBytes()); } catch(Exception ex) { }
			
			// initialize the page bytes
			pageBytes = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			
			Vector v = parseHtmlTokens(new InputStreamReader(pageBytes));

			return v;
		}
		finally
		{
			// close
			try { if(pageConnection != null) pageConnection.close(); } catch(Exception e) { }
			try { if(pageInput != null) pageInput.close(); } catch(Exception e) { }
			try { if(pageBuffer != null) pageBuffer.close(); } catch(Exception e) { }
			try { if(pageBytes != null) pageBytes.close(); } catch(Exception e) { }
			try { if(pageOutput != null) pageOutput.close(); } catch(Exception e) { }
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public final synchronized GamePacket[] fetchResource(GamePacket packet)
	{
		// Built before the try, so a failure returns this code 1 packet with no properties, or
		// with only the data in property 2 if the failure comes after it is added.
		responsePacket = new GamePacket((short)1);
		
		// initialize
		resourceBuffer = null;
		resourceConnection = null;
		resourceInput = null;
		
		try
		{
			// open the connection
			String url = packet.getPropertyString((short)1).toLowerCase();
			resourceConnection = (HttpConnection) Connector.open(packet.getPropertyString((short)1));

			if (resourceConnection.getResponseCode() != HttpConnection.HTTP_OK)
			{
				// Closed and nulled here, so the finally block does not close it a second time.
				resourceConnection.close();
				resourceConnection = null;
				throw new Exception();
			}
			
			resourceInput = resourceConnection.openInputStream();
			
			String getContentLength;
			getContentLength = resourceConnection.getHeaderField("Content-Length");
			
			if (getContentLength == null || getContentLength.equals("0"))
			{
				resourceBuffer = new ByteArrayOutputStream();
				int readFromStream;
				
				while ((readFromStream = resourceInput.read()) != -1)
				{
					resourceBuffer.write(readFromStream);
				}

				responsePacket.addProperty(new HtmlAttribute((short)2, resourceBuffer.toByteArray()));
			}
			else
			{
				int responseLength = Integer.parseInt(getContentLength);
				byte[] responseBytes = readContent(resourceInput, responseLength);
				
				responsePacket.addProperty(new HtmlAttribute((short)2, responseBytes));
			}			

			// send a resource type with the packet (1 = gif, 2 = jpg, 3 = other)
			int resType = 1;
			if(url.endsWith(".jpg"))
				resType = 2;
			else if(url.endsWith(".gif"))
				resType = 1;
			else 
				resType = 3;

			// Property 1 holds the type code and property 2 the raw bytes.
			responsePacket.addProperty(new HtmlAttribute((short)1, resType));

			// return result
			return new GamePacket[] { responsePacket };
		}
		catch(Exception e)
		{
			return new GamePacket[] { responsePacket };
		}
		finally
		{
			// close
			try { if(resourceConnection != null) resourceConnection.close(); } catch(Exception e) { }
			try { if(resourceInput != null) resourceInput.close(); } catch(Exception e) { }
			try { if(resourceBuffer != null) resourceBuffer.close(); } catch(Exception e) { }
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////
	
	private static byte[] readContent(InputStream in, int length) throws IOException
	{
		// Reads exactly length bytes or throws; a negative length is rejected before anything is
		// read.
		if (length < 0)
		{
			throw new IOException("Content-Length: " + length);
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The chunk holds at most 1024 bytes, so 2500 bytes take at least three reads (1024, 1024,
		// 452); a length of 0 skips the loop and returns an empty array.
		byte[] chunk = new byte[Math.min(length, 1024)];
		int total = 0;
		while (total < length)
		{
			int n = in.read(chunk, 0, Math.min(chunk.length, length - total));
			// A stream that ends before length bytes arrive throws instead of returning a short
			// body.
			if (n == -1)
			{
				throw new IOException("Unexpected end of stream");
			}
			out.write(chunk, 0, n);
			total += n;
		}
		return out.toByteArray();
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////
	
	private String readLine(InputStreamReader reader)
	{
		// Reads characters up to a newline and drops every carriage return, so both CRLF and LF
		// end a line; read errors are swallowed and treated as end of input.
		lineBuffer = new StringBuffer();
		int nextChar = -1;
		
		try
		{
			while((nextChar = reader.read()) != -1)
			{
				char c = (char)nextChar;
				if(c == '\n')
				{
					break;
				}
				
				if(c != '\r')
				{
					lineBuffer.append(c);
				}
			}
		}
		catch(Exception e) { }
		// An empty buffer at end of input returns null to stop the caller; an empty buffer before
		// a newline returns "" for a blank line. A last line without a newline is returned as
		// text, and the next call returns null.
		if (lineBuffer.length() == 0)
		if (nextChar == -1)
			return null;
		else
			return "";
		else
		return lineBuffer.toString();
	}
	/**
	 * Splits HTML into tag tokens and text tokens. Lines are trimmed, blank lines skipped, and
	 * text or tags that span lines are joined with one space. For lines "<p>Hello" and "world</p>"
	 * the tokens are "<p>", "Hello world" and "</p>"; for "<a" and "href=x>" the single token is
	 * "<a href=x>".
	 */
	private Vector parseHtmlTokens(InputStreamReader reader)
	{
		tokens = new Vector();
		// Holds text, or a tag opened with "<", that has not yet been emitted; it carries over
		// from one line to the next.
		String nullToken = "";
		String line = null;
		
		while ((line = readLine(reader)) != null)
		{
			line = line.trim();
			
			if (line.length() == 0)
			{
				continue;
			}
			
			// A space stands in for the line break between carried text and the new line.
			if (nullToken.length() > 0)
			{
				nullToken += " ";
			}
			
			do 
			{
				int index1 = line.indexOf("<");
				if (index1 != -1)
				{
					String t2 = nullToken + line.substring(0, index1);
					if (t2.length() > 0)
					{
						tokens.addElement(t2);
					}
					
					nullToken = "<";
					line = line.substring(index1 + 1);
				}
				
				int index2 = line.indexOf(">");
				if (index2 != -1)
				{
					String t3 = nullToken + line.substring(0, index2 + 1);
					
					if (t3.length() > 0)
					{
						tokens.addElement(t3);
					}
					
					nullToken = "";
					line = line.substring(index2 + 1);
				}
			}
			while ((line.indexOf("<") != -1) || (line.indexOf(">") != -1));
			
			nullToken += line;
		}
			
		// Text left after the last line is emitted as the final token.
		if (nullToken.length() > 0)
		{
			tokens.addElement(nullToken);
		}
		return tokens;
	}
}
