/*
 * Carries client packets to the server either over a persistent socket or over one HTTP request
 * per call, and also fetches web pages and images over HTTP. In online mode, connect opens the
 * socket streams and wakes the background thread, whose run loop reads packets and hands each one
 * to the ProtocolThread listener; sendRequest then only writes to the socket and returns null.
 * Otherwise sendRequest posts the packet bytes to the gateway URL, appending the static session id
 * for most request types, and parses the whole reply into packets. Failures come back as a type-0
 * packet carrying a message rather than as exceptions. Pages are split into tag and text lines for
 * HtmlPageView.
 */
package bmir.client.com.projectgoth.Roshan;

import bmir.ui.AccountField;
import bmir.ui.HtmlPageView;
import bmir.ui.Packet;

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

public final class ServerConnection extends java.lang.Thread {
  // logic
  private ProtocolThread listener;
  // connection objects
  private StreamConnection streamConnection;
  /**
   * Socket streams opened by connect and nulled by disconnect; run polls inputStream to decide
   * between reading and waiting.
   */
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  
  /**
   * Per-request HTTP objects for sendRequest, reset at its start and closed in its finally block.
   */
  private ByteArrayOutputStream responseBuffer = null;
  private HttpConnection httpConnection = null;
  private InputStream httpInput = null;
  private OutputStream httpOutput = null;
  
  /**
   * Objects for fetchPage, handled the same way as the sendRequest fields.
   */
  private ByteArrayOutputStream pageBuffer = null;
  private ByteArrayInputStream pageInput = null;
	private HttpConnection pageConnection = null;
	private OutputStream pageOutput = null;
	private InputStream pageStream = null;
	
	/**
	 * Objects for fetchImage, reset on entry and closed in its finally block.
	 */
	private ByteArrayOutputStream imageBuffer = null;
	private HttpConnection imageConnection = null;
	private InputStream imageInput = null;
	
  private byte[] requestBytes = null;
  private Packet responseMessage = null;
  private StringBuffer lineBuffer = null;
	private Vector lines = null;
	private Packet incoming = null;
  /**
   * Base URL for HTTP mode; most requests append sessionId to it, and string concatenation turns a
   * null id into the text null.
   */
  private static String gatewayUrl = "http://gateway.chat.example/";
  public static String gatewayHost = "gateway.chat.example";
  public static String sessionId = null;
  public static String protocolVersion = "25";
  
  /**
   * Starts the reader thread at once; run checks Main.mode only on entry, so the mode must already
   * be set when this object is built.
   */
  public ServerConnection(ProtocolThread listener) {
    this.listener = listener;
    this.start();
  }
  
  /**
   * True only in online mode with an open socket, so in HTTP mode it is always false.
   */
  public synchronized boolean isConnected(){
  	if(bmir.client.com.projectgoth.Roshan.Main.mode == bmir.client.com.projectgoth.Roshan.Main.modeOnline)
  			if(streamConnection != null) return true;
  	return false;
  }
  
  /**
   * The public methods here synchronize on this object, so sendRequest, connect, disconnect and
   * fetchImage never overlap. Type 998 fetches the page URL in field 1 with optional post data in
   * field 2, stores the parsed lines in HtmlPageView.htmlLines and answers with a bare type-1
   * packet.
   */
  public synchronized Packet[] sendRequest(Packet request) {
  	if(request != null && request.getType() == 998 ){
  		HtmlPageView.htmlLines = fetchPage(request.getStringValue((short) 1), request.getStringValue((short) 2));
  		return new Packet[]{ new Packet((short) 1)};
  	}
  	// outside mode 1 only the type 903 request with status 3 goes over http
  	if(bmir.client.com.projectgoth.Roshan.Main.mode != bmir.client.com.projectgoth.Roshan.Main.modeIdle
  			&& !(request.getType() == 903 && request.getByteValue((short) 2).byteValue() == 3)){
  	// Online mode only writes to the socket and returns null, because replies reach the listener
  	// through run; a mode that is neither idle nor online returns null without sending.
  	if(bmir.client.com.projectgoth.Roshan.Main.mode == bmir.client.com.projectgoth.Roshan.Main.modeOnline){
   	try {
   		request.write2(outputStream);
   		return null;
    } catch(Exception ex) {
      Packet packet = new Packet((short) 0);
      packet.addField(new AccountField((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
      return new Packet[] { packet };
    }
   }
  	return null;
  	}
   
    // for http need to open/close connection with each request
   responseBuffer = null;
   httpConnection = null;
   httpInput = null;
   httpOutput = null;
 	
		try {
		// These request types go to the bare gateway URL; all others append the current sessionId.
		if(request != null &&
 				(request.getType() == 200 ||
 				request.getType() == 100 ||
 				request.getType() == 2 ||
 				request.getType() == 904)	 
 					){
 				httpConnection = (HttpConnection)Connector.open(gatewayUrl, Connector.READ_WRITE); 
 			} else {
 			if((request != null)){
 				if(request.type == 200){ sessionId = null; } // prevent use of old sid
 		  }
 		  httpConnection = (HttpConnection)Connector.open(gatewayUrl + sessionId, Connector.READ_WRITE); 	  
 			}
       
      // A null request, which gets this far only in idle mode, becomes a GET with an empty body.
      if(request == null){
      httpConnection.setRequestMethod(HttpConnection.GET); 
      httpOutput = ((OutputConnection)httpConnection).openOutputStream();
      httpOutput.flush();
      } else {
    	  // Otherwise the packet bytes are posted with an explicit Content-Length, so the gateway
    	  // reads exactly that many bytes.
    	  httpConnection.setRequestProperty("Content-Type", "image/gif");
        httpConnection.setRequestMethod(HttpConnection.POST);
    	  requestBytes = request.toBytes();
    	  httpConnection.setRequestProperty("Content-Length", Integer.toString(requestBytes.length));
    	  httpOutput = ((OutputConnection)httpConnection).openOutputStream();
    	  httpOutput.write(requestBytes);
      }

			// Reading the response code completes the exchange; any status other than 200 is
			// thrown, so the generic catch turns it into an error packet that names the code.
			int response = httpConnection.getResponseCode();
			if(response != HttpConnection.HTTP_OK){ 
				throw new  Exception("Response Code: " + httpConnection.getResponseCode());
				} // to the catch block
			else {	
				String lengthValue = httpConnection.getHeaderField("Content-Length");
				httpInput = ((InputConnection)httpConnection).openInputStream();
                     
				// Without a usable length, the body is read byte by byte to the end of the stream;
				// with one, readBody reads exactly that many bytes. Either way, Packet.parseAll
				// splits the body into packets.
				if(lengthValue == null || lengthValue.equals("0")){
					responseBuffer = new ByteArrayOutputStream();
					while( (response = (int)httpInput.read()) != -1)
		           responseBuffer.write(response);
		        return Packet.parseAll(responseBuffer.toByteArray());	
				} else {
					int length = Integer.parseInt(lengthValue);
					byte[] responseBytes = readBody(httpInput, length);
          return Packet.parseAll(responseBytes);
				}

				}
	  	} catch( ConnectionNotFoundException connEx){
	  		Packet packet = new Packet((short) 0);
	      packet.addField(new AccountField((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone."));
	      
	      return new Packet[] { packet };
	  	} catch( Exception ex){
	  		Packet packet = new Packet((short) 0);
	      packet.addField(new AccountField((short) 2, "Connection Error. Please go to HELP on http://wap.chat.example for info on how to setup your mobile phone." + " :" + ex.getMessage()));
	      
	      return new Packet[] { packet };
	  	} finally {
        try{
        	if(httpConnection != null) httpConnection.close(); 
         } catch(Exception e){}
        try{
           if(httpInput != null) httpInput.close();
         } catch(Exception e){}
        try{
          if(responseBuffer != null) responseBuffer.close();
        } catch(Exception e){}
        try{
          if(httpOutput != null) httpOutput.close();
         } catch(Exception e){}
      }
  }
  /**
   * Opens the socket with timeouts off, then its output and input streams. notify wakes run if it
   * is waiting on this object, though its one-second wait would also notice the new stream.
   */
  public synchronized void connect(String url) throws IOException {
    streamConnection = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);
    outputStream = streamConnection.openOutputStream();
    inputStream = streamConnection.openInputStream();
    notify();
  }

  /**
   * Closes each stream and the socket independently, then nulls them so isConnected turns false
   * and run falls back to waiting.
   */
  public synchronized void disconnect() {
    try {
    	if (inputStream != null) inputStream.close();
    } catch (Exception ex) {
    }
    try {
    	if (outputStream != null) outputStream.close();
    } catch (Exception ex) {
    }
    try {
    	if (streamConnection != null) streamConnection.close();
    } catch (Exception ex) {
      // Nothing we can do
    }
    inputStream = null;
    outputStream = null;
    streamConnection = null;
  }
  
  /**
   * Serves only online mode, as read on entry; in any other mode the thread ends at once. Each
   * pass blocks reading one packet and hands it to the listener on its own.
   */
  public void run() {
  	if(bmir.client.com.projectgoth.Roshan.Main.mode == bmir.client.com.projectgoth.Roshan.Main.modeOnline){
    for (;;) {
      if (inputStream != null) {
      	incoming = new Packet();
          try {  
              incoming.read(inputStream);
          } catch(Exception e){  
          	 // A failed read is reported to the listener as a type-301 packet asking the user to
          	 // reconnect, rather than ending the loop.
          	 incoming = new Packet((short) 301);
          	 incoming.addField(new AccountField((short) 1, "Connection to server is lost. Please reconnect."));
          }
          try{
          // An exception from the listener is passed to onDisconnect, and the loop keeps reading.
          listener.processPackets(new Packet[]{incoming});
          }catch(Exception ex){listener.onDisconnect(ex.toString());}
      } else {
        synchronized(this) {
          try {
            // Waiting at most one second means a socket opened without a notify is still picked
            // up.
            this.wait(1000);
          } catch (Exception ex) {
          }
        }
      }
    }
   }
  }

  /**
   * Returns the page as tag and text lines; on any failure it returns the lines of a fixed error
   * page instead, so the caller always gets a Vector. Spaces in the URL are encoded first. The
   * request carries the version, session id and screen size, plus the device model as User-Agent
   * when it is known.
   */
  private synchronized Vector fetchPage(String remoteUrl, String postData){
		String encodedUrl = UiUtils.encodeSpaces(remoteUrl);
		pageBuffer = null;
		pageInput = null;
		pageConnection = null;
		pageOutput = null;
		pageStream = null;
		
		try{
		pageConnection = (HttpConnection)Connector.open(encodedUrl, Connector.READ_WRITE); 
		pageConnection.setRequestProperty("mig33", bmir.client.com.projectgoth.Roshan.Main.version);
		pageConnection.setRequestProperty("sid", sessionId);
		pageConnection.setRequestProperty("sw", bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth + "");
		pageConnection.setRequestProperty("sh", bmir.client.com.projectgoth.Roshan.MainCanvas.screenHeight + "");
		pageConnection.setRequestProperty("ver", bmir.client.com.projectgoth.Roshan.Main.version + "");
		if(bmir.client.com.projectgoth.Roshan.MainCanvas.deviceModel != null)
		  pageConnection.setRequestProperty("User-Agent", bmir.client.com.projectgoth.Roshan.MainCanvas.deviceModel);
		// No post data means a GET; otherwise the data is sent as a form-encoded POST.
		if(postData == null){
		  	pageConnection.setRequestMethod(HttpConnection.GET); 
		    pageOutput = ((OutputConnection)pageConnection).openOutputStream();
		    pageOutput.flush();
	   } else {
		   pageConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		   pageConnection.setRequestMethod(HttpConnection.POST);
		   pageConnection.setRequestProperty("Content-Length", Integer.toString(postData.length()));
		   pageOutput = ((OutputConnection)pageConnection).openOutputStream();
		   pageOutput.write(postData.getBytes());
		 }
		
		// A status other than 200 is thrown, so the catch block supplies the error page.
		if(pageConnection.getResponseCode() != HttpConnection.HTTP_OK){ throw new  Exception(); } // to the catch block

		pageStream = ((InputConnection)pageConnection).openInputStream();
		String length = pageConnection.getHeaderField("Content-Length");
		
		int response;
		// Probably unknown length
		if(length == null || length.equals("0")){
			pageBuffer = new ByteArrayOutputStream();
			while((response = pageStream.read()) != -1)
		  pageBuffer.write(response);
		  pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
		  
		} else {
			// Message body is of known length
			int fileLength = Integer.parseInt(length);
			byte[] fileData = readBody(pageStream, fileLength);
			pageInput = new ByteArrayInputStream(fileData, 0, fileData.length);
		}
		// The buffered body is decoded with the platform default encoding and split by parseTags.
		return parseTags(new InputStreamReader(pageInput));
	}
	catch(Exception e){
		e.printStackTrace(); 
		String errorHtml =  "<html><head><title>Error</title></head>" +
				"<body><p>There was an error loading the page.</p></body></html>";
		
		pageBuffer = new ByteArrayOutputStream();
	  try{ pageBuffer.write(errorHtml.getBytes()); } catch( Exception ex){}
	  pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0, pageBuffer.size());
		return parseTags(new InputStreamReader(pageInput));
	} finally {
	  try{
		if(pageConnection != null) pageConnection.close(); 
		} catch(Exception e){}
	  try{
		  if(pageStream != null) pageStream.close();
		} catch(Exception e){}
	  try{
		  if(pageBuffer != null) pageBuffer.close();
		} catch(Exception e){}
	  try{
		  if(pageInput != null) pageInput.close();
		} catch(Exception e){}
	  try{
		  if(pageOutput != null) pageOutput.close();
		} catch(Exception e){}
	}
  }
  
  /**
   * Always returns one type-1 packet. On success, field 2 holds the image bytes and field 1 a type
   * code taken from the lowercased URL suffix, so a URL ending .GIF gives 1, .jpg gives 2 and .png
   * gives 3. A failure while connecting or reading leaves the packet without fields.
   */
  public synchronized Packet[] fetchImage( Packet req){
  	responseMessage = new Packet((short) 1); 
  	imageBuffer = null;
  	imageConnection = null;
  	imageInput = null;
  	try{
  	String imgSrc = req.getStringValue((short) 1).toLowerCase();
  	imageConnection = (HttpConnection)Connector.open(req.getStringValue((short) 1));
  	
  	if(imageConnection.getResponseCode() != HttpConnection.HTTP_OK){
  		imageConnection.close(); 
  		imageConnection = null;
  		throw new Exception();
  	}	else{ 
  		imageInput = ((InputConnection)imageConnection).openInputStream();
  		String length = imageConnection.getHeaderField("Content-Length");	
  		int response;
  		// Probably unknown length
  		if(length == null || length.equals("0")){
  			imageBuffer = new ByteArrayOutputStream();
  			while((response = imageInput.read()) != -1)
  		    	imageBuffer.write(response);
  			responseMessage.addField(new AccountField((short) 2, imageBuffer.toByteArray()));
		} else {
			// Message body is of known length
			int fileLength = Integer.parseInt(length);
			byte[] fileData = readBody(imageInput, fileLength);
			responseMessage.addField(new AccountField((short) 2, fileData));
			}
  		// image type: 1 gif, 2 jpg, 3 anything else
  		responseMessage.addField(new AccountField((short) 1, imgSrc.endsWith(".gif") ? 
  				1 : imgSrc.endsWith(".jpg") ? 2 : 
  					3));
  		return new Packet[] { responseMessage };
  		}
  	} catch(Exception e){
  	 return new Packet[] { responseMessage };
  	} finally {
		    try{
		    if(imageConnection != null) imageConnection.close(); 
		    } catch(Exception e){}
		    try{
		    if(imageInput != null) imageInput.close();
		    } catch(Exception e){}
		    try{
		    if(imageBuffer != null) imageBuffer.close();
		    } catch(Exception e){}
	    }
	}
	
	/**
	 * Reads characters up to a newline and drops carriage returns, so ab followed by CR LF yields
	 * ab. It returns null only when the stream ends before any character is read, and the shared
	 * empty string for a blank line; a read error ends the line silently.
	 */
	private String readLine(InputStreamReader in){
		lineBuffer = new StringBuffer();  int nextByte = -1; char nextChar;
		try{
		while((nextByte = in.read()) != -1){
			if((nextChar = (char)nextByte) == '\n') break;
			if(nextChar == '\r') continue; lineBuffer.append( nextChar );
		}
	} catch(Exception e){} 
	 if(lineBuffer.length() == 0) return nextByte == -1 ? null : STRING_E; 
	 return lineBuffer.toString();
  }
  private final static String STRING_E = "";

	/**
	 * Reads exactly length bytes in chunks of at most 1024, so 2500 bytes need at least three
	 * reads, requesting 1024, 1024 and then the rest. A negative length or an early end of stream
	 * throws, which sends the callers to their error path.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		if(length < 0) throw new IOException("Invalid Content-Length: " + length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = length;
		while(remaining > 0){
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			if(n == -1) throw new IOException("Unexpected end of stream");
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}
	/**
	 * Splits the text into elements that are each either a whole tag or a run of text between
	 * tags. Lines are trimmed, blank lines are skipped, and text continuing onto a new line is
	 * joined with one space. So Hi <b>there</b> gives Hi , <b>, there and </b>, and a tag split
	 * across lines as <a then href=x> gives <a href=x>.
	 */
	private Vector parseTags(InputStreamReader in){
		lines = new Vector();
	  String currentLine = null;
    String workingString = STRING_E;
    while((currentLine = readLine(in)) != null){
    	currentLine = currentLine.trim();
    
		if(currentLine.length() != 0){
    	// A space stands in for the line break when text or an open tag carries over from the
    	// previous line.
    	workingString = workingString.length() > 0 ? workingString + " " : workingString;
    	do{
    		int w; 
    	  // Text before a < closes the current element, and a new element starts with the <.
    	  if((w = currentLine.indexOf("<")) != -1){
    		  workingString = workingString + currentLine.substring(0, w);
    			if(workingString.length() > 0 ) lines.addElement(workingString);
    			workingString = "<";
    			currentLine = currentLine.substring(w + 1);
    		}
    	  // A > ends the current tag element, including the > itself.
    	  if((w = currentLine.indexOf(">")) != -1){
    			workingString = workingString + currentLine.substring(0, w + 1);
    			if(workingString.length() > 0 ) lines.addElement(workingString);
    			workingString = STRING_E;
    			currentLine = currentLine.substring(w + 1);
    		}
    		// When no bracket remains, the rest is kept as pending text for the next line or for
    		// the final flush.
    		if(!(currentLine.indexOf("<") != -1 || currentLine.indexOf(">") != -1)){
    			workingString = workingString + currentLine;
    			break;
    		}
    	} while(true);
   } 
    }
    // Text left after the last line becomes the final element.
    if(workingString.length() > 0) lines.addElement(workingString);
	  return lines;
	}
					
	
}
