/*
 * Carries packets between the client and the gateway, and also fetches web pages and images over
 * HTTP. In socket mode the thread started by the constructor loops forever: it waits until connect
 * has opened the streams, then reads one packet at a time and hands each to the PacketSender's
 * handleResponses, while sendRequest writes outgoing packets straight to the socket. In HTTP mode,
 * and for one special socket-mode packet, each sendRequest opens its own HttpConnection, posts the
 * packet bytes (or sends a GET for a null packet) and parses the whole reply into packets. A type
 * 998 packet instead fetches a page whose text is split into tag and text tokens for HtmlRenderer.
 * The public methods that touch connection state are synchronized on the instance, and connect's
 * notify wakes the reader loop's wait.
 */
package bmir.protocol.com.projectgoth.Roshan;

import bmir.gif.Attribute;
import bmir.gif.HtmlRenderer;
import bmir.gif.Packet;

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
 * The NetworkThread handles communication with the server.
 * 
 * Packets are sent either by HTTP POST or over a socket connection, whose
 * incoming packets this thread reads. It also fetches pages and images.
 */
public final class NetworkThread extends Thread
{
	/**
	 * Session requests append sessionId directly to this URL, so a null sessionId becomes the text
	 * "null" in the path.
	 */
	private static String gatewayUrl = "http://gateway.messenger.example/";
	/**
	 * Main overwrites the host and version from stored settings 1 and 2 when a stored server
	 * exists.
	 */
	public static String gatewayHost = "gateway.messenger.example";
	public static String clientVersion = "25";
	/**
	 * Sent as the "sid" header on page fetches and appended to gatewayUrl for session requests.
	 */
	public static String sessionId;

	/**
	 * Set together by connect and cleared by disconnect; run reads packets only while input is
	 * non-null.
	 */
	private InputStream input = null;
	private OutputStream output = null;
	private StreamConnection connection;
	private PacketSender listener;
	/**
	 * Per-call scratch fields, reset at the start of each call so its finally block closes only
	 * what that call opened.
	 */
	private ByteArrayOutputStream responseBuffer = null;
	private HttpConnection httpConnection = null;
	private InputStream httpInput = null;
	private OutputStream httpOutput = null;
	private ByteArrayOutputStream pageBuffer = null;
	private ByteArrayInputStream pageStream = null;
	private HttpConnection pageConnection = null;
	private OutputStream pageOutput = null;
	private InputStream pageInput = null;
	private ByteArrayOutputStream imageBuffer = null;
	private HttpConnection imageConnection = null;
	private InputStream imageInput = null;
	private byte[] requestBody = null;
	private Packet imageResponse = null;
	private StringBuffer lineBuffer = null;
	private Vector lines = null;
	private Packet pendingMessage = null;	

	/**
	 * The thread starts here, so run sees Main.connectionMode as it stands at construction time.
	 */
	public NetworkThread(PacketSender listener)
	{		
		//set the interface as the sender 
		this.listener = listener;	
		
		//start the thread here
		start();
	}

	/**
	 * Only socket mode with an open connection counts; HTTP mode reports false even mid-request.
	 */
	public final synchronized boolean isConnected() 
	{
		if(Main.connectionMode == Main.SOCKET_MODE)
		{
			//check the connection is not null
			if(connection != null)
			{
				//return true
				return true; 
			}
		}
		
		return false;		
	}

	/**
	 * Returns the packets parsed from an HTTP reply; null after a socket write, since socket
	 * replies arrive through run; or one type 0 packet whose record 2 holds an error text.
	 */
	public final synchronized Packet[] sendRequest(Packet packet)
	{
		//check if the packet is a page request
		if (packet != null && packet.getType() == 998)
		{
			//fetch the page and hand its lines to the renderer
			HtmlRenderer.htmlLines = fetchPage(packet.getRecordString((short)1), packet.getRecordString((short)2));
			//return a blank packet
			return new Packet[] { new Packet((short)1)};
		}
		
		//in HTTP mode, or for a type 903 packet with 3 in record 2, send over HTTP
		if (Main.connectionMode == Main.HTTP_MODE || (packet.getType() == 903 && packet.getRecordByte((short)2).byteValue() == 3)) {
			// Cleared so that a failure before a field is opened leaves it null and the finally
			// block skips it.
			responseBuffer = null;
		  	httpConnection = null;
		  	httpInput = null;
		  	httpOutput = null;
		  	
		  	try 
		  	{
		  		// These packet types are posted to the root of the gateway,
		  		// everything else to the session specific path.
		  		if (packet != null && (packet.getType() == 200 ||
                                        packet.getType() == 100 ||
                                        packet.getType() == 2 ||
                                        packet.getType() == 904)) {
			    // Types 200, 100, 2 and 904 go to the gateway root, without a session id.
			    httpConnection = (HttpConnection)Connector.open(gatewayUrl,
				    Connector.READ_WRITE);
			} else {
			    if (packet != null && packet.type == 200) {
			      	sessionId = null;
			    }
		    	httpConnection = (HttpConnection)Connector.open(gatewayUrl +
				sessionId, Connector.READ_WRITE);
			}
			
			// A null packet is PacketSender's idle poll in HTTP mode (the mode check above comes
			// first), sent as a GET to the session path.
			if (packet == null) {
			    httpConnection.setRequestMethod("GET");

                            httpOutput = ((OutputConnection)httpConnection).openOutputStream();
                            httpOutput.flush();                     	
			} else {
			    // The body is the packet's binary encoding from toBytes, and Content-Length is its
			    // byte count.
			    httpConnection.setRequestProperty("Content-Type",
				    "image/gif");
			    httpConnection.setRequestMethod("POST");

			    requestBody = packet.toBytes();
			    httpConnection.setRequestProperty("Content-Length",
			            Integer.toString(requestBody.length));
			    httpOutput = ((OutputConnection)httpConnection).openOutputStream();
			    httpOutput.write(requestBody);
			}
		    	
		    	// Reading the response code completes the request; any status but 200 becomes an
		    	// exception, so the error packet ends with ":Response Code: N".
		    	int responseCode = httpConnection.getResponseCode();
		    	if (responseCode != HttpConnection.HTTP_OK) {
                                throw new Exception("Response Code: " + responseCode);
                    	}

		    	String contentLength = httpConnection.getHeaderField("Content-Length");
		    	httpInput = ((InputConnection)httpConnection).openInputStream();

		    	// A reply that declares a length of "0" is read to end of stream like one with no
		    	// length at all.
		    	if (contentLength == null || contentLength.equals("0")) {
		    		// No length given, so read until the stream ends.
		    		responseBuffer = new ByteArrayOutputStream(); 
		    		int currentByte;
		    		while ((currentByte = httpInput.read()) != -1) {
		    	    	responseBuffer.write(currentByte);
		    		}

		    		// One reply can hold several packets, so all of them are returned together.
		    		return Packet.parseAll(responseBuffer.toByteArray());
		    	} else {
		    		// We know precisely how long the response is going to be.
		    		int length = Integer.parseInt(contentLength);
                                // readFully throws on a negative length or an early end of stream,
                                // and a non-numeric header makes parseInt throw; both land in the
                                // generic catch below.
                                byte [] buffer = readFully(httpInput, length);
				
		    	        return Packet.parseAll(buffer);
		    	}
		  	}
		  	catch (ConnectionNotFoundException e) 
		  	{
		  		// Caught before the generic handler, so this error text carries no exception
		  		// message.
		  		Packet packet1 = new Packet((short)0);
		  		packet1.addRecord(new Attribute((short)2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
		  		return new Packet[] { packet1 };
		  	}
                    	catch (Exception e) 
		  	{
                            Packet packet1 = new Packet((short)0);
                            packet1.addRecord(new Attribute((short)2, "Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone. :" + e.getMessage()));
                            return new Packet[] { packet1 };
                    	} 
		  	finally 
		  	{
		  		// Each close has its own try so that one failing close does not skip the rest.
		  		try 
		  		{
		  			if (httpConnection != null) httpConnection.close();
		  		} 
		  		catch (Exception e) {}
		  			
		  		try 
		  		{
		  			if (httpInput != null) httpInput.close();
		  		} 
		  		catch (Exception e) {}
		  			
		  		try 
		  		{
		  			if (responseBuffer != null) responseBuffer.close();
		  		} 
		    	catch (Exception e) {}
		    	
		  		try 
		  		{
		  			if (httpOutput != null) httpOutput.close();
		  		} 
		    	catch (Exception e) {}
		  	}
		} 
		else 
		{
			//the line is up, send the request
			if (Main.connectionMode == Main.SOCKET_MODE)
			{
				try {
					// Returns null on success because the server's answer arrives later through
					// run and listener.handleResponses.
					packet.writeTo(output);		
					return null;
				}
				catch (Exception e) 
				{
					Packet errorMsg = new Packet((short)0);                        
					errorMsg.addRecord(new Attribute((short)2,	"Connection Error. Please go to HELP on http://wap.messenger.example for info on how to setup your mobile phone."));
					return new Packet[] { errorMsg };   
		    } 
			}
			else
			{
				return null;
			}	  		
		}
	}
	
	/**
	 * The false flag asks for no timeout exceptions; notify wakes run's one-second wait so reading
	 * starts at once.
	 */
	public final synchronized void connect(String url) throws IOException
	{
		//open the connection 
		connection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);
		output = connection.openOutputStream();
		input = connection.openInputStream();	
		notify();
	}
	
	/**
	 * Each stream is closed in its own try; nulling the fields afterwards makes isConnected false
	 * and sends run back to waiting.
	 */
	public final synchronized void disconnect()
	{
		try	{
			if(input != null)
			{
				input.close();
			}
		} 
		catch (Exception e) {}
		try	{
			if(output != null)
			{
				output.close();
			}
		}
		catch (Exception e) {}
		try	{
			if(connection != null)
			{
				connection.close();
			}
		}
		catch (Exception e) {}  	
		
		//reset the values
		input = null;
		output = null;
		connection = null;
	}
	
	public final void run() 
	{
		if(Main.connectionMode == Main.SOCKET_MODE)
		{
			// This loop never ends; it is started from the constructor, so Main.connectionMode must be
			// settled before construction, since run checks the mode only once.
			while (true)
		  	{	
		  		// While no connection is open, the loop sleeps in one-second waits instead of
		  		// spinning.
		  		if (input != null)
		  		{				  		
		  			//read the next packet from the input stream
		  			pendingMessage = new Packet();
		  			try 
		  			{
		  				// Blocks until a whole packet arrives or the stream fails.
		  				pendingMessage.parse(input);	
		  			} 
		  			catch (Exception e) 
		  			{
		  				// A read failure becomes a type 301 packet with the message in record 1,
		  				// delivered like any other packet so the listener learns of the lost
		  				// connection.
		  				pendingMessage = new Packet((short)301);
		  				pendingMessage.addRecord(new Attribute((short)1, "Connection to server is lost. Please reconnect."));
		  				// A dead stream is closed, so the loop waits instead of reading it again.
		  				disconnect();
		  			}
		  			
		  			//now send to handleResponses
		  			try 
		  			{			
		  				listener.handleResponses(new Packet[] { pendingMessage });
		  			} 
		  			catch (Exception e) 
		  			{
		  				// An exception from the listener does not end the loop; it is reported
		  				// through handleDisconnect with its text.
		  				listener.handleDisconnect(e.toString());
		  			}
		  		}
		  		else
		  		{
		  			//enter a waiting block
		  			synchronized(this)
		  			{
		  				try 
		  				{
		  				    // The timeout lets the loop recheck input even if connect's notify
		  				    // came before this wait began.
		  				    wait(1000L);
		  				} 
		  				catch (Exception e) {}
		  			}
		  		}
			}		
		}
		else
		{
			return;
		}
	}
	
	/**
	 * Always returns a token vector: on any failure it returns the tokens of a built-in error
	 * page, never null.
	 */
	private synchronized Vector fetchPage(String url, String postData) {
        // Only spaces are escaped, as %20; other characters pass through unchanged.
        url = Utils.encodeSpaces(url);
		            
		pageBuffer = null;
		pageStream = null;
		pageConnection = null;
		pageOutput = null;
		pageInput = null; 
	            
		try {
			pageConnection = (HttpConnection)Connector.open(url,
			        Connector.READ_WRITE);
			
			// Headers carry the client version, session id and screen size, plus the device model
			// as User-Agent when one is known.
			pageConnection.setRequestProperty("mig33", Main.version);
			pageConnection.setRequestProperty("sid", sessionId);
			pageConnection.setRequestProperty("sw",
			        (new StringBuffer()).append(ChatCanvas.screenWidth).toString());
			pageConnection.setRequestProperty("sh",
			        (new StringBuffer()).append(ChatCanvas.screenHeight).toString());
			pageConnection.setRequestProperty("ver", (new StringBuffer()).append(Main.version).toString()); 
		        if (ChatCanvas.deviceModel != null)
		            pageConnection.setRequestProperty("User-Agent", ChatCanvas.deviceModel);
	            
			if (postData == null) {
		                pageConnection.setRequestMethod("GET");
                                pageOutput = ((OutputConnection)pageConnection).openOutputStream();
                                pageOutput.flush();		
			} else {
		                pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		                pageConnection.setRequestMethod("POST");
		                pageConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));

		                pageOutput = ((OutputConnection)pageConnection).openOutputStream();
		                pageOutput.write(postData.getBytes());		
		       } 
		       
			int response = pageConnection.getResponseCode();            
			if (response == HttpConnection.HTTP_OK) {
				pageInput = ((InputConnection)pageConnection).openInputStream();
				
				String contentLength = pageConnection.getHeaderField("Content-Length");
				if (contentLength == null || contentLength.equals("0")) {
					    // No length given, so read until the stream ends.
					    pageBuffer = new ByteArrayOutputStream();
					    int currentByte;
					    
					    while ((currentByte = pageInput.read()) != -1) {
					            pageBuffer.write(currentByte);
					    }
					    
					    pageStream = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
				} else {
					    // We know precisely how long the response is going to be.
					    int length = Integer.parseInt(contentLength);
					    byte [] buffer = readFully(pageInput, length);
					    
					    pageStream = new ByteArrayInputStream(buffer, 0, buffer.length);
				}
				
				// The page bytes are decoded with the platform's default character encoding.
				return tokenizeHtml(new InputStreamReader(pageStream));
			} else {
				// A non-200 status is thrown so it takes the same error-page path as a network
				// failure.
				throw new Exception();
			}
		} catch (Exception e) {
			e.printStackTrace();
			
		    // This page tokenizes to "<html>", "<head>", "<title>", "Error", "</title>" and so on.
		    String error = "<html><head><title>Error</title></head>" +
				"<body><p>There was an error loading the page.</p></body></html>";
			
			pageBuffer = new ByteArrayOutputStream();
			try {
				pageBuffer.write(error.getBytes());
			} catch (Exception e2) {}
			
			pageStream = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
			return tokenizeHtml(new InputStreamReader(pageStream));
		} finally {
			try {
				if (pageConnection != null) pageConnection.close();
			} catch (Exception e) {}
			
			try {
			        if (pageInput != null) pageInput.close();
			} catch (Exception e) {}
			
			try {
			        if (pageBuffer != null) pageBuffer.close();
			} catch (Exception e) {}
			
			try {
			        if (pageStream != null) pageStream.close();
			} catch (Exception e) {}
			
			try {
			        if (pageOutput != null) pageOutput.close();
			} catch (Exception e) {}
		}		
	}
	
	/**
	 * Always returns a single type 1 packet; on success it holds the bytes in record 2 and a
	 * format code in record 1, and on any failure it holds no records.
	 */
	public final synchronized Packet [] fetchImage(Packet packet) {
		imageResponse = new Packet((short)1);
		            
		imageBuffer = null;
		imageConnection = null;
		imageInput = null;
		
		try {
			// The URL is opened as given and lowercased only to pick the image type from its extension.
			String rawUrl = packet.getRecordString((short)1);
			String url = rawUrl.toLowerCase();
			imageConnection = (HttpConnection)Connector.open(rawUrl);
			
			int response = imageConnection.getResponseCode();
           	if (response == HttpConnection.HTTP_OK) {
				imageInput = ((InputConnection)imageConnection).openInputStream();
				
				String contentLength = imageConnection.getHeaderField("Content-Length");
				if (contentLength == null || contentLength.equals("0")) {
					    // No length given, so read until the stream ends.
					    imageBuffer = new ByteArrayOutputStream();
					    int currentByte;
					    
					    while ((currentByte = imageInput.read()) != -1) {
					        imageBuffer.write(currentByte);
					    }
					    
					    imageResponse.addRecord(new Attribute((short)2, imageBuffer.toByteArray()));
				} else {
					    // We know precisely how long the response is going to be.
					    int length = Integer.parseInt(contentLength);
					    byte [] buffer = readFully(imageInput, length);
					    
					    imageResponse.addRecord(new Attribute((short)2, buffer));
				}
				
				// For example ".../a.GIF" lowercases to end in ".gif" and gives 1, ".jpg" gives 2,
				// and anything else, ".jpeg" and ".png" included, gives 3.
				imageResponse.addRecord(new Attribute(
				        (short)1,
				        url.endsWith(".gif") ? 1 : (url.endsWith(".jpg") ? 2 : 3)));
			} else {
				// Closed and nulled here so the finally block does not close it a second time.
				imageConnection.close();
				imageConnection = null;
				throw new Exception();
			}
			
			return new Packet [] { imageResponse };
		} catch (Exception e) {
			return new Packet [] { imageResponse };
		} finally {
			try {
			    if (imageConnection != null) imageConnection.close();
			} catch (Exception e) {}
			
			try {
			        if (imageInput != null) imageInput.close();
			} catch (Exception e) {}
			
			try {
			        if (imageBuffer != null) imageBuffer.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Reads exactly length bytes in chunks of at most 1024; for example, 2500 takes reads of up to
	 * 1024, 1024 and 452 bytes, and 0 returns an empty array without reading.
	 */
	private static byte[] readFully(InputStream in, int length) throws IOException {
		if (length < 0) {
			throw new IOException("Invalid Content-Length: " + length);
		}
		
		// Grow the buffer as data arrives rather than trusting the declared length.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte [] chunk = new byte [1024];
		int remaining = length;
		
		while (remaining > 0) {
			int read = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if (read == -1) {
				throw new IOException("Unexpected end of stream");
			}
			out.write(chunk, 0, read);
			remaining -= read;
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Returns null only when the stream has ended and nothing was read; a blank line, including
	 * "\r\n", gives "", and a last line with no newline gives its text, with null on the next
	 * call. A read error ends the line quietly.
	 */
	private String readLine(InputStreamReader stream) {
		lineBuffer = new StringBuffer();
			            
		int currentChar = -1;
		
		try {
			while ((currentChar = stream.read()) != -1) {
				char character = (char)currentChar;
				if (character == '\n') break;
				
				// Ignore carriage returns.
				if (character != '\r') lineBuffer.append(character);
			}
		} catch (Exception e) {}
		
		if (lineBuffer.length() == 0) {
			if (currentChar == -1) return null;
			return "";
		}
		
		return lineBuffer.toString();
	}
		    
	/**
	 * Splits text into tag tokens and text runs: "a<b>c" gives "a", "<b>", "c". Lines are trimmed
	 * and joined by one space, so a tag broken as "<a" and "href=x>" comes out whole as "<a
	 * href=x>".
	 */
	private Vector tokenizeHtml(InputStreamReader stream) {
		lines = new Vector();
		String line;
		
		String currentLine = "";
		
		while ((line = readLine(stream)) != null) {
			line = line.trim();
		                
			// Ignore empty lines.
			if (line.length() == 0) continue;
			
			// Add a space between consecutive line we read.
			if (currentLine.length() > 0) currentLine += " ";
			
			// Each pass splits off at most one "<" and one ">", repeating while either bracket
			// remains in the line.
			do {
				// Split off the text before an open bracket. 
				int tokenStart = line.indexOf("<");
					                
				if (tokenStart != -1) {
					currentLine += line.substring(0, tokenStart);
					
					if (currentLine.length() > 0) lines.addElement(currentLine);
					
					currentLine = "<";
					line = line.substring(tokenStart + 1);
				}
				
				// Split off the text up to and including a close bracket. 
				int tokenEnd = line.indexOf(">");
				
				if (tokenEnd != -1) {
				    currentLine += line.substring(0, tokenEnd + 1);
					
				    if (currentLine.length() > 0) lines.addElement(currentLine);
					
					currentLine = "";
					line = line.substring(tokenEnd + 1);
				}
			} while ((line.indexOf("<") != -1) || (line.indexOf(">") != -1));
			
			// Text after the last bracket is carried over and joined to the next line.
			currentLine += line;
		}
		
		// Flushes the text or unclosed tag left over when the stream ends.
		if (currentLine.length() > 0) lines.addElement(currentLine);
		return lines;
	}	
}
