package bmir.browser2.com.projectgoth.Roshan;

import bmir.browser2.HtmlPageView;
import bmir.browser2.Packet;
import bmir.browser2.PacketField;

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

/**
 * Provides gateway connectivity.
 */
public final class GatewayConnection extends Thread {

    /**
     * These three are set by connect() and cleared by disconnect(), both under the object lock;
     * run() polls inputStream to know when to start reading.
     */
    private StreamConnection streamConnection;
    private InputStream inputStream = null;
    private OutputStream outputStream = null;
    private MessageListener listener;
    /**
     * sessionId is appended to baseUrl for HTTP requests and sent as the "sid" header when
     * fetching pages.
     */
    public static String sessionId;

    // Gateway connection variables
    private static String baseUrl = "http://gateway.example/";
    public static String gatewayHost = "gateway.example";
    public static String protocolVersion = "25";

    // Packet request variables
    private ByteArrayOutputStream responseBuffer = null;
    /**
     * Per-call state is kept in fields rather than locals. sendRequest is synchronized, so two
     * calls never share these fields at the same time.
     */
    private HttpConnection httpConnection = null;
    private InputStream responseInput = null;
    private OutputStream requestOutput = null;

    // Page variables
    private ByteArrayOutputStream pageBuffer = null;
    private ByteArrayInputStream pageInput = null;
    private HttpConnection pageConnection = null;
    private OutputStream pageOutput = null;
    private InputStream pageInputStream = null;

    // Image variables
    private ByteArrayOutputStream imageBuffer = null;
    private HttpConnection imageConnection = null;
    private InputStream imageInput = null;

    // Other local variables
    private byte[] requestBytes = null;
    private Packet responsePacket = null;
    private StringBuffer lineBuffer = null;
    private Vector tokens = null;
    private Packet incomingPacket = null;

    /**
     * The thread starts here, and run() checks Main.state only once, so Main.state must be settled
     * before this constructor runs.
     */
    public GatewayConnection(MessageListener listener) {
    	this.listener = listener;
    	
    	// Make gateway connection thread active
    	start();
    }
    
    /**
     * Returns if we are currently connected to the gateway.
     * 
     * @return Are we connected to the gateway.
     */
    public synchronized final boolean isConnected() {
    	if (Main.state == Main.STATE_ONLINE && streamConnection != null)
    	    return true;
    	return false;
    }
    
    /**
    * Sends a packet request to the gateway.
    * 
    * @param request
    *            Packet to send
    * @return Any packets that contain a reply to the request
    */
    public synchronized final Packet[] sendRequest(Packet request) {
    	// If this is a fetch page packet
    	if (request != null
    	&& request.getOpcode() == 998) {
    	    // Opcode 998 fetches a page: field 1 holds the url and field 2 the form body, where
    	    // null means GET. The tokens go to HtmlPageView.htmlLines, and the caller only gets an
    	    // empty opcode 1 packet back.
    	    Vector returnTokens = fetchPage(request.getString((short) 1), request
    	    .getString((short) 2));
    	    HtmlPageView.htmlLines = returnTokens;
    	    return new Packet[] { new Packet((short) 1) };
    	    
    	}
    	// Otherwise if we aren't online, or this request always goes over HTTP
    	else if (Main.state == Main.STATE_IDLE
    	|| request.getOpcode() == 903
    	&& request.getByte((short) 2).byteValue() == 3) {
    		// Reset connection variables
    		responseBuffer = null;
    		// These are cleared so the finally block closes only what this call opened.
    		httpConnection = null;
    		responseInput = null;
    		requestOutput = null;
    		try {
    			// If this request goes to the root url
    			if (request != null
    					&& (request.getOpcode() == 200
    							|| request.getOpcode() == 100
    							|| request.getOpcode() == 2
    							|| request.getOpcode() == 904)) {
    				// Make http connection only to root url
    				httpConnection = (HttpConnection) Connector.open(baseUrl,
    						Connector.READ_WRITE);
    			}
    			else {
    				// Clear the session id for this request type
    				if (request != null
    						&& request.opcode == 200) {
    					sessionId = null;
    				}
    				// Make http connection to root url plus session id string
    				httpConnection = (HttpConnection) Connector.open(baseUrl
    						+ sessionId, Connector.READ_WRITE);
    			}
    			// If there is no request packet
    			if (request == null) {
    				// With no packet, an empty GET is sent to the session url.
    				httpConnection.setRequestMethod(HttpConnection.GET); // Set
                                                                            // request
    				// method to GET
    				requestOutput = httpConnection.openOutputStream(); // Open
                                                                        // output
                                                                        // stream
                                                                        // for
                                                                        // request
                                        requestOutput.flush(); // Flush empty request
                                                                        // to server
    			}
    			// Otherwise
    			else {
                                // And set the content-type property
    				httpConnection.setRequestProperty("Content-Type",
    						"image/gif");
    				// The packet is sent as a POST body whose Content-Length matches the exact
    				// length of toBytes().
    				httpConnection.setRequestMethod(HttpConnection.POST); // Set
    				// request method to POST
    				requestBytes = request.toBytes(); // Get request bytes from
    				// packet
    				httpConnection.setRequestProperty("Content-Length", Integer
    						.toString(requestBytes.length));// Set the content
                    // length header
    				requestOutput = httpConnection.openOutputStream(); // Open
    				// output stream
    				// for request
    				requestOutput.write(requestBytes); // Send request bytes to
    				// server
    			}
    			// If the response code is not OK
    			if (httpConnection.getResponseCode() != HttpConnection.HTTP_OK)
    				throw new Exception("Response Code: "
    						+ httpConnection.getResponseCode());
    			// Get the content length header
    			String contentLength = httpConnection
    					.getHeaderField("Content-Length");
    			// Open response stream
    			responseInput = httpConnection.openInputStream();
    			// If the response length is 0 or unknown
    			if (contentLength == null || contentLength.equals("0")) {
    				// With no usable length, the stream is read byte by byte until end of stream.
    				// The connection stays open until the whole response has arrived.
    				responseBuffer = new ByteArrayOutputStream(); // Create
    				// empty byte
    				// buffer
    				int value;
    				// While there is data in the stream
    				while ((value = responseInput.read()) != -1)
    					// Read byte from stream and store in buffer
    					responseBuffer.write(value);
    				// Parse all returning packets from the received bytes
    				return Packet.parseAll(responseBuffer.toByteArray());
    				// Otherwise the response length is known
    			} else {
    				// Get length
    				int length = Integer.parseInt(contentLength);
    				// Read up to length bytes from the stream
    				byte[] responseBytes = readFully(responseInput, length);
    				// Parse all returning packets from the received bytes
    				return Packet.parseAll(responseBytes);
    			}
    		}
    		// If the connection cannot be located
    		catch (ConnectionNotFoundException ex) {
    			// This catch must stay before catch (Exception), which would otherwise swallow it.
    			// Failures are never thrown: they come back as a single opcode 0 packet with the
    			// message in field 2.
    			Packet errorPacket = new Packet((short) 0); // Create
    			// error
    			// message
    			errorPacket
    					.addEntry(new PacketField(
    							(short) 2,
    							"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
    			return new Packet[] { errorPacket };
    		}
    		// Any other exception
    		catch (Exception ex) {
    			// This path is the same as above, except that the exception text is appended to
    			// the message.
    			Packet errorPacket = new Packet((short) 0); // Create error
    			// message
    			errorPacket
    					.addEntry(new PacketField(
    							(short) 2,
    							"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone. :"
    									+ ex.getMessage()));
    			return new Packet[] { errorPacket };
    		}
    		// Finally
    		finally {
    			// Try to close the connection
    			try {
    				// Each close has its own try, so one failing close does not skip the rest.
    				if (httpConnection != null)
    					httpConnection.close();
    			} catch (Exception ex2) {
    			}
    			// Try to close the response input stream
    			try {
    				if (responseInput != null)
    					responseInput.close();
    			} catch (Exception ex2) {
    			}
    			// Try to close the response buffer
    			try {
    				if (responseBuffer != null)
    					responseBuffer.close();
    			} catch (Exception ex2) {
    			}
    			// Try to close the request output stream
    			try {
    				if (requestOutput != null)
    					requestOutput.close();
    			} catch (Exception ex2) {
    			}
    		}
    	}
    	else if (Main.state == Main.STATE_ONLINE) {
    		// Otherwise send packet to gateway
    		try {
    			// Over the socket, no reply is returned here. Replies arrive later through run()
    			// and the listener.
    			request.writeTo(outputStream);
    		  return null;
    		} catch (Exception ex) {
    		  Packet errorPacket = new Packet((short) 0);
    		  errorPacket.addEntry(new PacketField((short)2,"Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));
    		  return new Packet[] { errorPacket };
    		}
    	}
    	// This is reached only when Main.state is neither idle nor online.
    	return null;
    }

    /**
     * Opens the gateway connection.
     * 
     * @param url URL
     */
    public synchronized final void connect(String url) throws IOException {
        // The false argument asks for no timeout exceptions, so reads on these streams may block
        // indefinitely.
        streamConnection = (StreamConnection) Connector.open(url,
                Connector.READ_WRITE, false);
        outputStream = streamConnection.openOutputStream();
        inputStream = streamConnection.openInputStream();
        
        // This wakes run() out of wait(1000), so reading starts at once instead of after up to a
        // second.
        notify();
    }

    /**
     * Closed all connections and streams.
     */
    public synchronized final void disconnect() {
        // Streams are closed before the connection. Nulling the fields afterwards makes
        // isConnected() false and sends run() back to polling.
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (Exception ex) {
        }

        try {
            if (outputStream != null)
                outputStream.close();
        } catch (Exception ex) {
        }

        try {
            if (streamConnection != null)
                streamConnection.close();
        } catch (Exception ex) {
        }

        inputStream = null;
        outputStream = null;
        streamConnection = null;
    }

    /**
     * Reads data from the gateway connection.
     */
    public final void run() {
    	// The state is only checked once when the thread starts
    	if (Main.state == Main.STATE_ONLINE) {
    	while (true) {
    		// inputStream is read here without the lock. A null value means no connection yet, so
    		// the loop sleeps and polls again.
    		if (inputStream != null) {

                incomingPacket = new Packet();

                try {
                    // readFrom blocks until a whole packet arrives. Any failure is turned into an
                    // opcode 301 packet with the message in field 1, and that packet is delivered
                    // like any other.
                    incomingPacket.readFrom(inputStream);
                } catch (Exception ex) {
                    incomingPacket = new Packet((short) 301);
                    incomingPacket.addEntry(new PacketField((short) 1,
                            "Connection to server is lost. Please reconnect."));
                }

                try {
                    // Listener exceptions are reported through handleError and never end the loop.
                    listener.processPackets(new Packet[] { incomingPacket });
                } catch (Exception t) {
                    listener.handleError(t.toString());
                }
            } else {
                synchronized (this) {
                    try {
                        // wait() must be called while holding the lock. The 1000 ms cap lets the
                        // loop recheck inputStream even without a notify().
                        this.wait(1000);
                            
                    } catch (Exception ex) {
                    }
                }
            }
        }
    	}
    }
    
    /**
     * Fetched a web page and convers the content into a vector of tags and text
     * 
     * @param scheme
     *            Web page url
     * @param body
     *            Form body to post, or null for a GET request
     * @return Vector of tags and text
     */
    private synchronized Vector fetchPage(String scheme, String body) {

        // Only spaces are escaped. Other characters in the url pass through unchanged.
        String url = RoshanUtils.encodeSpaces(scheme);

        pageBuffer = null;
        pageInput = null;
        pageConnection = null;
        pageOutput = null;
        pageInputStream = null;

        try {
            pageConnection = (HttpConnection) Connector.open(url,
                    Connector.READ_WRITE);
            
            pageConnection.setRequestProperty("mig33", Main.version);
            pageConnection.setRequestProperty("sid", sessionId);
            pageConnection.setRequestProperty("sw", ""+ChatCanvas.screenWidth);
            pageConnection.setRequestProperty("sh", ""+ChatCanvas.screenHeight);
            pageConnection.setRequestProperty("ver", ""+Main.version);
            // User-Agent is set only when a device model is known.
            if (ChatCanvas.deviceModel != null)
              pageConnection.setRequestProperty("User-Agent", ChatCanvas.deviceModel);

            if (body == null) {
                pageConnection.setRequestMethod(HttpConnection.GET); // Set
                                                                        // request
                // method to GET
                pageOutput = pageConnection.openOutputStream(); // Open
                                                                    // output
                // stream for
                // request
                pageOutput.flush(); // Flush empty request to server
            } else {
                pageConnection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                pageConnection.setRequestMethod(HttpConnection.POST); // Set
                // request
                // method
                // to POST
                pageConnection.setRequestProperty("Content-Length", Integer
                        .toString(body.length())); // Set the
                // content length
                // header
                pageOutput = pageConnection.openOutputStream(); // Open
                // output
                // stream for
                // request
                pageOutput.write(body.getBytes()); // Send request bytes to
                // server
            }

            // If the response code is not OK
            if (pageConnection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new Exception();

            // Open response stream
            pageInputStream = pageConnection.openInputStream();
            // Get the content length header
            String headerField = pageConnection.getHeaderField("Content-Length");

            // If the response length is 0 or unknown
            if (headerField == null || headerField.equals("0")) {
                // The body is buffered in full so the connection can be closed before tokenizing.
                // InputStreamReader decodes it with the platform default encoding.
                pageBuffer = new ByteArrayOutputStream(); // Create empty byte
                // buffer
                int value;

                // While there is data in the stream
                while ((value = pageInputStream.read()) != -1)
                    // Read byte from stream and store in buffer
                    pageBuffer.write(value);

                pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(),
                        0, pageBuffer.size());
            } else {
                // Get length
                int length = Integer.parseInt(headerField);
                // Read up to length bytes from the stream
                byte[] responseBytes = readFully(pageInputStream, length);

                // At most the announced length is used, and it may be shorter if the stream ends
                // early.
                pageInput = new ByteArrayInputStream(responseBytes, 0,
                        responseBytes.length);
            }

            // Tokenize returning data
            return tokenize(new InputStreamReader(pageInput));
        } catch (Exception ex) {
        	// On any failure a fixed error page is tokenized instead, so the caller always gets a
        	// Vector and never null.
        	ex.printStackTrace();
            // Insert error page
            String content = "<html><head><title>Error</title></head><body>"
                    + "<p>There was an error loading the page.</p></body></html>";
            pageBuffer = new ByteArrayOutputStream();

            try {
                pageBuffer.write(content.getBytes());
            } catch (Exception ex2) {
            }

            pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(), 0,
                    pageBuffer.size());

            // tokenize error page
            return tokenize(new InputStreamReader(pageInput));
        } finally {
            // This runs after tokenize() has already consumed pageInput, so closing the streams
            // here does not cut the result short.
            try {
                if (pageConnection != null)
                    pageConnection.close();
            } catch (Exception ex) {
            }

            try {
                if (pageInputStream != null)
                    pageInputStream.close();
            } catch (Exception ex) {
            }

            try {
                if (pageBuffer != null)
                    pageBuffer.close();
            } catch (Exception ex) {
            }

            try {
                if (pageInput != null)
                    pageInput.close();
            } catch (Exception ex) {
            }

            try {
                if (pageOutput != null)
                    pageOutput.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Fetch an image
     * 
     * @param request
     *            Packet holding the image url
     * @return Packet with the image data and image type
     */
    public synchronized final Packet[] fetchImage(Packet request) {
        // A new response packet is made on every call. If anything fails, it is returned with no
        // fields.
        responsePacket = new Packet((short) 1);
        imageBuffer = null;
        imageConnection = null;
        imageInput = null;

        try {
            String url = request.getString((short) 1);

            // Opened with the default mode and no request method set, so this is a plain GET.
            imageConnection = (HttpConnection) Connector.open(url);

            // The connection is closed and nulled here so the finally block does not close it a
            // second time.
            if (imageConnection.getResponseCode() != HttpConnection.HTTP_OK) {
                imageConnection.close();
                imageConnection = null;
                throw new Exception();
            }

            imageInput = imageConnection.openInputStream();

            String headerField = imageConnection
                    .getHeaderField("Content-Length");

            // If the response length is 0 or unknown
            if (headerField == null || headerField.equals("0")) {
                imageBuffer = new ByteArrayOutputStream(); // Create empty
                // byte buffer
                int value;
                
                // While there is data in the stream
                while ((value = imageInput.read()) != -1)
                    // Read byte from stream and store in buffer
                    imageBuffer.write(value);

                responsePacket.addEntry(new PacketField((short) 2,
                        imageBuffer.toByteArray()));
            } else {
                // Get length
                int length = Integer.parseInt(headerField);
                // Read up to length bytes from the stream
                byte[] responseBytes = readFully(imageInput, length);

                responsePacket.addEntry(new PacketField((short) 2,
                        responseBytes));
            }

            // The type is taken from the url only, ignoring case: ".gif" gives 1, ".jpg" gives 2,
            // anything else gives 3. It is added after the data, so a failed read leaves neither
            // field.
            responsePacket
                    .addEntry(new PacketField(
                            (short) 1,
                            url.toLowerCase().endsWith(".gif") ? 1 : (url.toLowerCase().endsWith(".jpg") ? 2
                                    : 3)));
        } catch (Exception ex) {
            // Do nothing
        } finally {
            try {
                if (imageConnection != null)
                    imageConnection.close();
            } catch (Exception ex2) {
            }

            try {
                if (imageInput != null)
                    imageInput.close();
            } catch (Exception ex2) {

            }

            try {
                if (imageBuffer != null)
                    imageBuffer.close();
            } catch (Exception ex2) {

            }
        }

        return new Packet[] { responsePacket };
    }

    /**
     * Reads up to length bytes from a stream, stopping early at the end of
     * the stream.
     * 
     * @param in
     *            Stream to read from
     * @param length
     *            Number of bytes announced for the stream
     * @return Bytes read
     */
    private static byte[] readFully(InputStream in, int length)
            throws IOException {
        // A negative header, for example "-1", is rejected, and fetchImage and the page fetch turn
        // that into their error results.
        if (length < 0)
            throw new IOException("Invalid Content-Length: " + length);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;
        int n;

        // At most length bytes are read, so extra bytes in the stream are left unread. For
        // example, 2500 takes at least three reads of up to 1024, 1024 and 452 bytes, and end of
        // stream returns whatever has arrived so far.
        while (remaining > 0
                && (n = in.read(chunk, 0, Math.min(chunk.length, remaining))) != -1) {
            out.write(chunk, 0, n);
            remaining -= n;
        }

        return out.toByteArray();
    }

    /**
     * Reads a line of text from a character reader
     * 
     * @param input
     *            Reader to read from
     * @return String line, or null at the end of the stream
     */
    private String readLine(InputStreamReader input) {
        // '\n' ends a line and '\r' is dropped, so CRLF and LF both work. A read error just ends
        // the line.
        int value = -1;
        lineBuffer = new StringBuffer();

        try {
            // While there is data in the stream
            while ((value = input.read()) != -1) {
                // Convert byte into char
                char c = (char) value;
                // If the chacter is newline
                if (c == '\n')
                    // Break out of loop
                    break;
                // Else if the character is carriage return
                else if (c != '\r')
                    // Add char to line buffer
                    lineBuffer.append(c);
            }
        } catch (Exception ex) {
        }

        // If the line buffer is empty
        if (lineBuffer.length() == 0) {
            // If nothing was read
            if (value == -1)
                return null;
            else
                return "";
        }

        // null is returned only at end of stream with nothing read. A blank line gives "", so
        // tokenize keeps going.
        return lineBuffer.toString();
    }

    /**
     * Converts a byte stream into an vector of tags and tokens
     * 
     * @param input
     *            Byte stream input
     * @return Vector of tags and tokens
     */
    private Vector tokenize(InputStreamReader input) {
        // Lines are trimmed and joined with single spaces, and tags are split out from the text.
        // For example, "Hi <b>there</b>" gives "Hi ", "<b>", "there", "</b>".
        tokens = new Vector();
        String current = "";

        String line;
        // While there is data in the input stream
        while ((line = readLine(input)) != null) {
            // Trim white space from the line
            line = line.trim();
            // If the line is not empty
            if (line.length() != 0) {
                // If we have a prev element add. a space to seperate last word
                if (current.length() > 0)
                    current = current + " ";

                int index;

                do {
                    // If there is parts of the tag inside the line
                    // then parse out the tags and put them into the array
                    if ((index = line.indexOf("<")) != -1) {
                        // Add any preceding text
                        String token = current
                                + line.substring(0, index);

                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }

                        // current holds an open tag until its '>' is found, possibly on a later
                        // line. For example, "<a" followed by "href=x>" yields "<a href=x>".
                        current = "<";
                        line = line.substring(index + 1);
                    }

                    if ((index = line.indexOf(">")) != -1) {
                        String token = current
                                + line.substring(0, index + 1);

                        if (token.length() > 0) {
                            tokens.addElement(token);
                        }

                        current = "";
                        line = line.substring(index + 1);
                    }

                } while (line.indexOf("<") != -1 || line.indexOf(">") != -1);

                // Text after the last tag is carried over, so it joins the next line's text with a
                // space.
                current += line;
            }
        }

        // Trailing text, or a tag that was never closed, is flushed as the final token.
        if (current.length() > 0) {
            tokens.addElement(current);
        }

        return tokens;
    }
}
