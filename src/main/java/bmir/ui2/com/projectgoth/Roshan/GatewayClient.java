/*
 * Carries packets between the client and its server over two routes: a persistent stream
 * connection, whose incoming packets the background loop in run reads and hands to the
 * PacketDispatcher, and one-off HTTP requests to baseUrl, whose response bodies are parsed into
 * packets and returned to the caller. sendRequest picks the route from Main.state and the packet's
 * room id. It also serves HTML page fetches, storing the tokens in HtmlPageView.htmlLines, while
 * fetchMedia downloads images. connect must run before the stream route works, and after
 * disconnect run waits for a new connect. Network failures come back as error packets rather than
 * exceptions.
 */
package bmir.ui2.com.projectgoth.Roshan;

import bmir.ui2.HtmlPageView;
import bmir.ui2.Packet;
import bmir.ui2.Attribute;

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

// Thread to communicate with gateway
public final class GatewayClient extends Thread {

	private static String baseUrl = "http://gateway.example/"; // Default gateway URL
	public static String host = "gateway.example"; // Default gateway hostname
	public static String clientVersion = "25";
	/**
	 * Session token appended to baseUrl for most HTTP packets and sent as a request header on page
	 * fetches; sendRequest clears it for a packet whose id field is 200.
	 */
	public static String sessionId;
	
	private InputStream socketIn = null;
	private OutputStream socketOut = null;
	private StreamConnection socket;
	private PacketDispatcher listener;		
	
	/**
	 * Per-call buffers and connections live in fields and are reset at the start of each call;
	 * sendRequest, fetchPage and fetchMedia are synchronized, so two of them never use these at
	 * once.
	 */
	private ByteArrayOutputStream responseBuffer = null;
	private HttpConnection httpConn = null;
	private InputStream httpIn = null;
	private OutputStream httpOut = null;
	private ByteArrayOutputStream pageBuffer = null;
	private HttpConnection pageConn = null;
	private OutputStream pageOut = null;
	private InputStream pageIn = null;
	private ByteArrayOutputStream mediaBuffer = null;
	private HttpConnection mediaConn = null;
	private InputStream mediaIn = null;
	private byte[] requestBody = null;
	private ByteArrayInputStream pageInput = null;
	private Packet imageResult = null;
	private StringBuffer lineBuffer = null;
	private Vector tokens= null;
	private Packet incoming = null;

	// Constructor
	public GatewayClient(PacketDispatcher listener) {
		this.listener = listener;
		// The reader thread starts as soon as the object exists, and it only loops if Main.state
		// is online when run begins.
		start();
	}

	public final synchronized boolean isConnected() {
		// Online means both the global state and an open stream from connect; disconnect nulls
		// socket, so this then returns false.
		if (Main.state == Main.STATE_ONLINE && socket != null) {
			return true;
		} else {
			return false;
		}
	}

	public final synchronized Packet[] sendRequest(Packet data) {
    Packet[] packets = null;

    // If this is an html request, fetch the page directly
    if (data != null && data.getRoomId() == 998 ) {
		HtmlPageView.htmlLines = fetchPage(data.getRecordString((short) 1), data.getRecordString((short) 2)); 					
		packets = new Packet[1];
		Packet packet = new Packet((short) 1);    		
		packets[0] = packet; 
		return packets;
    }
	
    // Packets take the stream route unless the client is offline or the packet is room 903 with
    // byte 3 in record 2; those go over HTTP below.
    if (Main.state != Main.STATE_OFFLINE && (data.getRoomId() != 903 || data.getRecordByte((short) 2).byteValue() != 3)) {
        if (Main.state == Main.STATE_ONLINE) {
            try {
                // On success packets stays null: replies to stream writes arrive later through run
                // and the listener, not as this method's result.
                data.writeTo(socketOut);
            } catch (Exception e) {
                // A failed write yields one type-0 packet whose record 2 holds the error text, the
                // same shape as the HTTP errors below.
                packets = new Packet[1];
				Packet packet = new Packet((short) 0);				

				packet.addRecord(new Attribute((short) 2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));    		

				packets[0] = packet;
            }
        } 
	} else {
		// Reset so the finally block only closes what this call opened.
		responseBuffer = null;
		httpConn = null;
		httpIn = null;
		httpOut = null;
		try {
			// These room ids open the bare baseUrl; every other packet appends sessionId to the
			// URL.
			if (data != null && (data.getRoomId() == 200 
					|| data.getRoomId() == 100 || data.getRoomId() == 2 || data.getRoomId() == 904)) {
                httpConn = (HttpConnection) Connector.open(baseUrl,Connector.READ_WRITE);
			} else {
				if (data != null && data.id == 200) sessionId = null;
				httpConn = (HttpConnection) Connector.open(baseUrl + sessionId, Connector.READ_WRITE);
			}
			// A null packet sends a bare GET; otherwise the packet's bytes are POSTed with an
			// explicit Content-Length.
			if (data == null) {
				httpConn.setRequestMethod(HttpConnection.GET);
				httpOut = httpConn.openOutputStream();		
				httpOut.flush();
				
			} else {					
				httpConn.setRequestProperty("Content-Type","image/gif" );
				httpConn.setRequestMethod(HttpConnection.POST);
				requestBody = data.toBytes();
				httpConn.setRequestProperty("Content-Length",Integer.toString(requestBody.length));
				httpOut = httpConn.openOutputStream();				
				httpOut.write(requestBody);
			}
            
			// Only HTTP 200 is read; any other status is turned into an exception, so the catch
			// below builds an error packet carrying the code.
			if (httpConn.getResponseCode() == HttpConnection.HTTP_OK) {
			    String responseLength = httpConn.getHeaderField("Content-Length");                
			    httpIn = ((InputConnection) httpConn).openInputStream();
			    // Without a usable Content-Length the body is read byte by byte to end of stream;
			    // with one, readBody reads exactly that many bytes, such as 2500 arriving as reads
			    // of 1024, 1024 and 452.
			    if (responseLength == null || responseLength.equals("0")) {
			        responseBuffer = new ByteArrayOutputStream();
			        int ch = -1;
			        while ((ch = httpIn.read()) != -1) {
			            responseBuffer.write(ch);
			        }
			        packets = Packet.parseAll(responseBuffer.toByteArray());
			    } else {
			        byte[] responseBytes = readBody(httpIn, Integer.parseInt(responseLength));
			        packets = Packet.parseAll(responseBytes);
			    }
			} else {
				throw new Exception("Response Code: "+ httpConn.getResponseCode());
			} 	
		} catch (ConnectionNotFoundException e) {
			packets = new Packet[1];
			Packet packet = new Packet((short) 0);				

			packet.addRecord(new Attribute((short) 2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone."));    		
			packets[0] = packet;
			
		} catch (Exception e) {
			packets = new Packet[1];
			Packet packet = new Packet((short) 0);				

			packet.addRecord(new Attribute((short) 2, "Connection Error. Please go to HELP on http://wap.example for info on how to setup your mobile phone." + " :" + e.getMessage()));    		
			packets[0] = packet;
		}finally {
			// Each close sits in its own try, so one failure does not skip the rest.
			try {
				if (httpConn != null) {
					httpConn.close();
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
    }	
    return packets;
	}

	/**
	 * Opens the persistent stream without timeout exceptions, then notify wakes the reader thread
	 * from its wait so it starts reading at once.
	 */
	public final synchronized void connect(String url) throws IOException {
		socket = (StreamConnection)Connector.open(url, Connector.READ_WRITE, false);
		socketOut = socket.openOutputStream();
		socketIn = socket.openInputStream();
		notify();
	}

	/**
	 * Closes the streams before the connection and nulls all three, so isConnected returns false
	 * and run falls back to waiting.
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

	/**
	 * If the state is not online when the thread starts, run returns at once and this object never
	 * reads stream packets.
	 */
	public final void run() {
	    if (Main.state == Main.STATE_ONLINE) {
	        while (true) {
	            if (socketIn != null) {
	                incoming = new Packet();
	                try {
	                    // Blocks until a whole packet arrives. A read failure becomes a type-301
	                    // packet with a lost-connection message in record 1, which is delivered
	                    // like any other packet.
	                    incoming.readFrom(socketIn);
	                } catch (Exception e) {
	                    incoming = new Packet((short) 301);
	                    incoming.addRecord(new Attribute((short) 1, 
	                            "Connection to server is lost. Please reconnect."));
	                }
	                try {
	                    // Each packet is handed over on its own, and the loop keeps going after a
	                    // listener exception.
	                    listener.handlePackets(new Packet[] {incoming});
	                } catch (Exception e) {
	                    // Report the failure to the listener
	                    listener.handleDisconnect(e.toString());
	                }
	            } else {
	                // Wait until reconnect
	                try {
	                    synchronized (this) {
	                        // wait releases the lock so connect can run. Its notify ends the wait
	                        // early; otherwise the loop checks again each second.
	                        wait(1000);
	                    }
	                } catch (Exception e) {
	                }
	            }
            
	        }
	    }
	}
		
	// Web connection functions	
	//
	// Fetch an html page and split it into tokens
	private synchronized Vector fetchPage (String url, String postData) {
		// Only spaces are escaped, as %20; every other character passes through as given.
		url = Util.urlEncodeSpaces(url);
		pageBuffer = null;
		pageInput = null;
		pageConn = null;
		pageOut = null;
	    pageIn = null;
	    byte[] bytes;	
	    try {
	    	pageConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
	    	
	    	// Send client details as request headers
            pageConn.setRequestProperty("mig33",Main.version);
            // Headers carry the session id, screen size and version to the server with every page
            // request.
            pageConn.setRequestProperty("sid",sessionId);
            pageConn.setRequestProperty("sw",""+MainCanvas.screenWidth);
            pageConn.setRequestProperty("sh",""+MainCanvas.screenHeight);                
            pageConn.setRequestProperty("ver",""+Main.version);	            
            
            if(MainCanvas.userAgent != null){
                pageConn.setRequestProperty("User-Agent",MainCanvas.userAgent);
            }
	    	
            // A null postData means GET; otherwise the form data is POSTed URL-encoded.
            if(postData == null){
                pageConn.setRequestMethod(HttpConnection.GET);      
                pageOut = pageConn.openOutputStream();      
    			pageOut.flush();
            } else {    				
    			pageConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded" );
                pageConn.setRequestMethod(HttpConnection.POST);
                pageConn.setRequestProperty("Content-Length",Integer.toString(postData.length()));
                pageOut = ((OutputConnection) pageConn).openOutputStream();           
                pageOut.write(postData.getBytes());
            }
	    	
			if (pageConn.getResponseCode() == HttpConnection.HTTP_OK) {
			    pageIn = ((InputConnection) pageConn).openInputStream();
			    String responseLength = pageConn.getHeaderField("Content-Length");	
			    
			    if (responseLength == null || responseLength.equals("0")) {
			        pageBuffer = new ByteArrayOutputStream();
			        int ch = -1;
			        while ((ch = pageIn.read()) != -1) {
			            pageBuffer.write(ch);
			        }
			        pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(),0,pageBuffer.size());
			    } else {
			        byte[] responseBytes = readBody(pageIn, Integer.parseInt(responseLength));
			        if (responseBytes == null) {
			        }			    	
		            pageInput = new ByteArrayInputStream(responseBytes,0,responseBytes.length);	    
			    }
			} else {
			    // Any non-200 status falls into the catch and yields the error page.
			    throw new Exception();				    
			} 
			// The return value is computed before the finally block runs, so tokenizing reads
			// pageInput completely before it is closed.
			return tokenizeHtml(new InputStreamReader(pageInput));
		} catch (Exception e) {
			
			e.printStackTrace();
						
			// Handle error getting page and provide a minimal standard html page				
			
			bytes = ("<html><head><title>Error</title></head><body>" +				
				"<p>There was an error loading the page.</p></body></html>").getBytes();
			
			// On any failure a fixed error page is tokenized instead, so callers always get a
			// token Vector and never an exception.
			pageBuffer = new ByteArrayOutputStream();
			try {
				pageBuffer.write(bytes);
			} catch (Exception e1) {
										
			}
			pageInput = new ByteArrayInputStream(pageBuffer.toByteArray(),0,pageBuffer.size());
			return tokenizeHtml(new InputStreamReader(pageInput));
	
		} finally {
		    try {
                if (pageConn != null) {
                    pageConn.close();
                }
            } catch (Exception e) {
            }	
		    try {
                if (pageIn != null) {
                    pageIn.close();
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
				if(pageInput != null){
			        pageInput.close();
				}
			} catch (Exception e) {
			}
			try {
                if (pageOut != null) {
                    pageOut.close();
                }
            } catch (Exception e) {
            }			
		}						
	}	

	// Fetch an image from a url and return it in a packet
	public final synchronized Packet[] fetchMedia (Packet request) {
		// Created first so a packet is returned even when the download fails; a non-200 status
		// leaves it with no records.
		imageResult = new Packet((short) 1);
		mediaBuffer = null;
		mediaConn = null;
		mediaIn = null;
		try {
			// Treat all urls as lower case when making this request.			
			String url = request.getRecordString((short) 1).toLowerCase();
			// The URL is lower-cased before opening, so the extension checks below also match .GIF
			// or .JPG.
			mediaConn = (HttpConnection) Connector.open(url);
			int responseCode = mediaConn.getResponseCode(); 
			if (responseCode == HttpConnection.HTTP_OK) {
				mediaIn = ((InputConnection) mediaConn).openInputStream();
				// Create buffer for response bytes
				String responseLength = mediaConn.getHeaderField("Content-Length");				
				if (responseLength == null || responseLength.equals("0")) {
				    mediaBuffer = new ByteArrayOutputStream();
				    int ch = -1;
				    while ((ch = mediaIn.read()) != -1) {
				        mediaBuffer.write(ch);
				    }
				    imageResult.addRecord(new Attribute((short) 2, mediaBuffer.toByteArray()));
				} else {
				    byte[] responseBytes = readBody(mediaIn, Integer.parseInt(responseLength));
				    imageResult.addRecord(new Attribute((short) 2,responseBytes));
				}
				// Identify and add image type to data
				int imageType;
				// Record 1 gets 1 for .gif, 2 for .jpg and 3 for anything else, such as .png or a
				// URL with no extension.
				if ( url.endsWith(".gif") ) {
					imageType = 1;
				}
				else if ( url.endsWith(".jpg") ) {
					imageType = 2;
				}
				else {
					imageType = 3;
				}
				imageResult.addRecord(new Attribute((short) 1, imageType));					
			} else {
				// Closed and nulled here so the finally block does not close it a second time.
				mediaConn.close();
				mediaConn = null;
				throw new Exception();
			} 
		} catch (Exception e) {
		}
		finally {
			try {
                if (mediaConn != null) {
                    mediaConn.close();
                }
            } catch (Exception e) {
            }	
			try {
                if (mediaIn != null) {
                    mediaIn.close();
                }
            } catch (Exception e) {
            }			
			try {
                if (mediaBuffer != null) {
                    mediaBuffer.close();
                }
            } catch (Exception e) {
            }
		}					
		Packet[] result = new Packet[1];
		result[0] = imageResult;
		return result;
	}

	// Read the given number of body bytes, growing the buffer only as data arrives
	private static byte[] readBody(InputStream in, int numBytes) throws IOException {
		// A negative length is rejected; zero never reaches here, because callers treat "0" as an
		// unknown length.
		if (numBytes < 0) {
			throw new IOException("Invalid Content-Length: " + numBytes);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int remaining = numBytes;
		while (remaining > 0) {
			// Each read asks for at most the smaller of 1024 and what remains, so no byte past
			// numBytes is consumed and the output grows only with bytes actually received.
			int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
			// A stream that ends early fails the whole read instead of returning a short body.
			if (n == -1) {
				throw new IOException("Unexpected end of stream");
			}
			out.write(chunk, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	// Read a line of text from the input stream
	// Discard carriage return characters
	private String readLine(InputStreamReader in) {
		int ch = -1;
		lineBuffer = new StringBuffer();
		char c;
		
		try {
			while ((ch = in.read()) != -1) {
				c = (char) ch;
				if (c == '\n') break;
				if (c == '\r') continue;
				lineBuffer.append(c); 
			}
		} catch (Exception e) { 
			// Ran out of data
		}
		// Returns null only at end of stream with nothing read, and "" for an empty line; "ab\r\n"
		// gives "ab". A last line without a newline is returned first, then null on the next call.
		if (lineBuffer.length() == 0) {
			if (ch == -1) {
				return null;
			}
			return "";
		}
		return lineBuffer.toString();
	}	
	
	/**
	 * Splits HTML into tag and text tokens, so "<p>Hi <b>x</b>" gives "<p>", "Hi ", "<b>", "x" and
	 * "</b>". Lines are trimmed and blank ones skipped.
	 */
	private Vector tokenizeHtml(InputStreamReader input) {
		String line, chunk, token = "";
		int index;
		tokens = new Vector();
	
		while ( (line = readLine(input)) != null) { 
			// Strip leading/trailng whitespace
			line = line.trim();			
			// Ignore blank lines
			if (line.length() == 0) continue;				
			// If token is non empty, put back whitespace ommitted when line was read
			if (token.length() > 0) {
				// Text or a tag left open at the end of the previous line continues here, joined
				// by one space: "<a" followed by "href=x>" gives "<a href=x>".
				token += " ";
			}
			
			// Each pass emits any text before the next "<", then the tag up to the next ">"; the
			// loop repeats while either character remains in the line.
			do {
				index = line.indexOf("<");					
				if (index != -1) {
					// Get index of tail end of token	
					chunk = token + line.substring(0, index);    						
					if (chunk.length() > 0) {
						tokens.addElement(chunk); 
					}
					token = "<";
					line = line.substring(index + 1);
				}
				index = line.indexOf(">");
				if (index != -1) {    					
					// Get index of tail end of token
					chunk = token + line.substring(0, index + 1);
					if (chunk.length() > 0) {
						tokens.addElement(chunk); 
					}
					token = "";
					line = line.substring(index + 1);
				}
			} while (line.indexOf("<") != -1 || line.indexOf(">") != -1);
			// Add continuing token	
			token += line;
		}

		// Add last unterminated element (shouldn't happen with proper HTML)
		if (token.length() > 0) {
			// A tag or text still pending at the end of input is kept as the last token.
			tokens.addElement(token); 
		}

		return tokens;
	}		
}
