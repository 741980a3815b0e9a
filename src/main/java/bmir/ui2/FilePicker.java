package bmir.ui2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;
import bmir.ui2.com.projectgoth.Roshan.Util;

// Browses the phone's storage and shows a selected image. A background
// thread does the file access, driven by the state field.
public final class FilePicker extends Thread {

	// A reference to the canvas, used for painting the listing
    private MainCanvas canvas;
    
    // List of files in the directory
    private Vector entries = new Vector(); // <FileEntry>
    
    // Prefix of every file URL
    private static String rootUrl = "file:///";
    
    // Paths of the directories visited
    private Vector history = new Vector(); // <String>
    
    // Index of the currently selected entry
    private int selected = 0;
    
    // Height of the menu font, used as the line height
    private int fontHeight;
    
    // Height of the highlighted row
    private int rowHeight;
    
    // Width available for the listing
    private int viewWidth;
    
    // Horizontal padding of icons and text
    private int margin;

    // The current vertical scroll position
    private int scrollY;

    // The current horizontal scroll position
    private int scrollX;

    // 0 while browsing the listing, 1 while showing the selected image
    public int mode;
    
    // Work for the thread: 0 list the roots, 1 list pendingPath,
    //  2 load the image at pendingPath, -1 idle
    public int state;
    
    // Path to list or load next, relative to rootUrl
    private String pendingPath;
    
    // Bytes of the loaded image
    public byte[] imageData;

    // The decoded image
    private Image image;

    // Text shown while the image loads, or the error if loading failed
    public String statusText;
    
    // Constructs a new FilePicker and initializes all the data.
    public FilePicker(MainCanvas canvas) {
        // Shown in place of the image until the worker thread has loaded it or stored an error
        // message here.
        this.statusText = "Processing...";
        this.canvas = canvas;
        this.fontHeight = MainCanvas.menu.getFont().getHeight();
        this.rowHeight = MainCanvas.font.getHeight() + 4;
        // The listing leaves one font height free at the right edge, where the scroll arrows are
        // drawn.
        this.viewWidth = canvas.screenWidth - this.fontHeight;
        this.margin = 4;
        this.mode = 0;
        
    }

    // Reads a file below rootUrl into memory; files over 150 KB are refused
    private static byte[] loadFile(String path) throws Exception {
        InputStream _fis1 = null;
        ByteArrayOutputStream baos = null;
        FileConnection fc = null;

        try {
            try {            	
				fc = (FileConnection)Connector.open(rootUrl + path, Connector.READ);
				
				// The size is checked before any byte is read, so a refused file costs no memory.
				// 150 * 1024 is 153600 bytes.
				if ((int)fc.fileSize() > 150 * 1024){
					throw new Exception("File size too large.");
					
				}

				_fis1 = fc.openInputStream();
				baos = new ByteArrayOutputStream();
                                
				// The file is read one byte at a time until read returns -1, and the whole content
				// is returned from inside the try.
				while (true) {
					int b = _fis1.read();
                                         if (b == -1) {
                                                         return baos.toByteArray();
                                         }
                                         baos.write(b);
                                 }
    		} catch (Exception ex) {
	    		// Any failure, including the size check, is rethrown with only its message; run
	    		// shows that message as statusText.
	    		throw new Exception(ex.getMessage());
		    }
                        	            
        } finally {
        	
            // Close any resources that were opened.
            
            if (_fis1 != null) {
            	try {
            		_fis1.close();
            	} catch (Exception e) {
            	}
            }
            if (fc != null) {
            	try {
        			fc.close();
        		} catch(Exception e){
        			
        		}
            }
            // baos is still null if opening the connection or the size check failed; the
            // NullPointerException is swallowed here.
            try{
            	baos.close();
            }catch (Exception e) {
			}
        }
    }

    // Paints the file listing, or the selected image with its scroll arrows
    public final void paint(Graphics g) {
        Util.clearBackground(g, this.canvas.screenWidth, this.canvas.screenHeight);
        if (this.mode == 0 && this.entries.size() > 0) {
            int top;
            // The selected row is centred vertically. Rows above and below it are drawn outward
            // from the centre, one font height apart.
            int y = top = this.canvas.screenHeight / 2 - this.rowHeight / 2;
            Util.drawBevelBox(g, this.margin - 2, this.viewWidth + 2, top, top + this.rowHeight);
            g.drawRGB(MainCanvas.getIconPixels(((FileEntry)this.entries.elementAt(this.selected)).type), 0, 12, this.margin,
            		this.canvas.screenHeight / 2 - 6, 12, 12, true);
            
            g.setFont(MainCanvas.font);
            g.drawString(this.canvas.fitText(((FileEntry)this.entries.elementAt(this.selected)).name, this.viewWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, this.canvas.screenHeight / 2 - g.getFont().getHeight() / 2, 20);
            g.setFont(MainCanvas.menu.getFont());
            if (this.selected > 0) {
                y -= this.fontHeight;
                // Entries above the selection are drawn upward and stop once y reaches the header
                // height.
                for (int i = this.selected - 1; i >= 0; i--) {
                    g.drawRGB(MainCanvas.getIconPixels(((FileEntry)this.entries.elementAt(i)).type), 0, 12, this.margin, y,
                    		12, 12, true);
                    g.drawString(this.canvas.fitText(((FileEntry)this.entries.elementAt(i)).name, this.viewWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, y, 20);
                    if (y <= this.fontHeight) {
                        break;
                    }
                    y -= this.fontHeight;
                }
                MainCanvas.drawArrowUp(g, this.canvas.screenWidth - this.fontHeight / 2 - this.margin, top - 4);
            }
            // y is reset to just below the highlighted row before the entries below the selection
            // are drawn.
            y = this.canvas.screenHeight / 2 + this.rowHeight / 2;
            if (this.selected < this.entries.size() - 1) {
                for (int i2 = this.selected + 1; i2 < this.entries.size(); i2++) {
                    g.drawRGB(MainCanvas.getIconPixels(((FileEntry)this.entries.elementAt(i2)).type), 0, 12, this.margin, y,
                    		12, 12, true);
                    g.drawString(this.canvas.fitText(((FileEntry)this.entries.elementAt(i2)).name, this.viewWidth - 2 * this.margin - 12, g), 2 * this.margin + 12, y, 20);
                    // Drawing stops at the last row that fits above the bottom edge, so at most
                    // about a screen of entries is painted.
                    if (y >= this.canvas.screenHeight - this.fontHeight) {
                        break;
                    }
                    y += this.fontHeight;
                }
                MainCanvas.drawArrowDown(g, this.canvas.screenWidth - this.fontHeight / 2 - this.margin, this.canvas.screenHeight / 2 + this.rowHeight / 2 + 4);
            }
            Util.drawHeader(g, "Select File", this.fontHeight, true);
        } else if (this.mode == 1) {
            // imageData stays null until loading succeeds and is reset to null on failure, so the
            // status text is shown instead.
            if (this.imageData != null) {
                g.drawImage(this.image, -this.scrollX, this.fontHeight - this.scrollY, 20);
            } else {
                g.setColor(0, 0, 0);
                g.drawString(this.statusText, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, 17);
            }
            
            Util.drawHeader(g, "Confirm", this.fontHeight, true);
            if (this.imageData == null) {
                return;
            }
            if (this.scrollY != 0) {
                MainCanvas.drawArrowUp(g, this.viewWidth + this.fontHeight / 2, this.fontHeight + 4);
            }
            // The visible image height is the screen height minus two font heights, the header and
            // the bottom bar. Past that the down arrow is shown.
            if (this.scrollY + this.canvas.screenHeight - this.fontHeight * 2 < this.image.getHeight()) {
                MainCanvas.drawArrowDown(g, this.canvas.screenWidth - this.fontHeight / 2, this.canvas.screenHeight - this.fontHeight * 2);
            }
            if (this.scrollX > 0) {
                MainCanvas.drawArrowLeft(g, 2, this.canvas.screenHeight - this.fontHeight * 2 + 6);
            }
            if (this.scrollX + this.viewWidth < this.image.getWidth()) {
                MainCanvas.drawArrowRight(g, this.viewWidth, this.canvas.screenHeight - this.fontHeight * 2 + 6);
            }
        }
    }

    // Moves the selection down, or scrolls the image down by up to 20 pixels
    public final void moveDown() {
        // The worker thread also waits on this monitor. Input changes are made under the same lock
        // that select uses.
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected < this.entries.size() - 1) {
                    this.selected++;
                }
            } else if (this.mode == 1 && this.image != null) {
                // y is the image row just below the visible area. For a 300-pixel image with
                // scrollY 270 and a 40-pixel view, y is 310, so nothing scrolls.
                int y = this.scrollY + this.canvas.screenHeight - this.fontHeight * 2;
                if (this.image.getHeight() > y) {
                    // The last step is shortened so the view stops exactly at the bottom edge of
                    // the image.
                    if (this.image.getHeight() - y < 20) {
                        this.scrollY += this.image.getHeight() - y;
                    } else {
                        this.scrollY += 20;
                    }
                }
            }
        }
        this.canvas.repaint();
    }

    // Moves the selection up, or scrolls the image up by up to 20 pixels
    public final void moveUp() {
        synchronized (this) {
            if (this.mode == 0) {
                if (this.selected > 0) {
                    this.selected--;
                }
            } else if (this.mode == 1 && this.scrollY > 0) {
                // Scrolling up stops at 0 and never goes negative.
                if (this.scrollY > 20) {
                    this.scrollY -= 20;
                } else {
                    this.scrollY = 0;
                }
            }
        }
        this.canvas.repaint();
    }

    // Scrolls the image left by up to 20 pixels; returns false if it cannot scroll
    // opposite of scrollRight()
    public final boolean scrollLeft() {
        synchronized (this) {
            if (this.mode != 1 || this.scrollX <= 0) {
                return false;
            }
            if (this.scrollX > 20) {
                this.scrollX -= 20;
            } else {
                this.scrollX = 0;
            }
            return true;
        }
    }

    // Scrolls the image right by up to 20 pixels; returns false if it cannot scroll
    // opposite of scrollLeft()
    public final boolean scrollRight() {
        synchronized (this) {
            // Scrolling stops when the right edge of the view reaches the image width.
            if (this.mode != 1 || this.image == null || this.scrollX + this.viewWidth >= this.image.getWidth()) {
                return false;
            }
            if (this.image.getWidth() - this.scrollX - this.viewWidth > 20) {
                this.scrollX += 20;
            } else {
                // The last step lands the view flush with the right edge: scrollX becomes image
                // width minus viewWidth.
                this.scrollX += (this.image.getWidth() - this.scrollX) - this.viewWidth;
            }
            return true;
        }
    }

    //  Handles selection of the current entry: opens a directory, goes back up,
    //  or starts loading an image, then wakes the worker thread
    public final void select() {
        synchronized (this) {
            // An empty listing means listing the roots found nothing or failed, so an alert is
            // shown instead.
            if (this.entries.size() == 0) {
                this.canvas.showAlert("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, MainCanvas.okCommand, 20);
                this.canvas.repaint();
                return;
            }
            int tagId = ((FileEntry)this.entries.elementAt(this.selected)).type;

            // Type 32 marks a directory. Its path is pushed onto history so the back entry can
            // return to it.
            if (tagId == 32) {
            	/* folder*/
                this.pendingPath = ((FileEntry)this.entries.elementAt(this.selected)).path;
                this.history.addElement(this.pendingPath);
                this.state = 1;
            } else if (tagId == 36) {
            	/* back*/
            	if (((FileEntry)this.entries.elementAt(this.selected)).path == null){
					// A back entry with a null path exists only in a root directory; it sends the
					// thread back to listing the roots.
					this.state = 0;
            	}else{
            		// The current directory is popped and the parent, now on top of history, is
            		// listed. history must hold at least two paths here.
            		this.history.removeElementAt(this.history.size() - 1);
            		this.pendingPath = this.history.elementAt(this.history.size() - 1).toString();
                	this.state = 1;
            	}
            	
            } else if (tagId == 33) {
                /* image */
                this.mode = 1;
                // The mode switches to image view at once, so paint shows statusText while the
                // thread loads the file.
                this.state = 2;
                this.pendingPath = ((FileEntry)this.entries.elementAt(this.selected)).path;
            }
            try {
                // This wakes the worker from its timed wait so the request is handled at once
                // rather than after up to 30 seconds.
                super.notify();
            } catch (Exception e) {
            }
        }
    }

    // Worker loop: lists the roots or a directory, or loads the selected image,
    // depending on state, then waits for the next request
    public final void run() {
  
        while (true) {
            if (this.state == 0) { // list the storage roots
                // Listing the roots starts navigation afresh, so the directory history is cleared.
                this.history.removeAllElements();
                FilePicker obj = this;
                try {
                    Enumeration dirs = FileSystemRegistry.listRoots();
                    obj.entries.removeAllElements();
                    while (dirs.hasMoreElements()) {
                        String path = (String)dirs.nextElement();
                        // Only root names shorter than five characters are listed.
                        if (path.length() < 5) {
                            obj.entries.addElement(new FileEntry(32, 0, path, path));
                        }
                    }
                    
                } catch (SecurityException se) {
                    // Reading storage through FileConnection throws SecurityException when
                    // permission is denied.
                    obj.canvas.showAlert("MIDlet needs to be signed to be able to retrieve photos from the storage.", MainCanvas.errorIcon, "Error", 0, MainCanvas.okCommand, 21);
                } catch (Exception e1) {
                	
                    obj.canvas.showAlert("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", MainCanvas.errorIcon, "Error", 0, MainCanvas.okCommand, 21);
                    
                }
                // Each branch ends by setting state to -1, so the next pass of the loop waits for
                // the next request.
                this.state = -1;
            } else if (this.state == 1) { // list the pending directory
                String path2 = this.pendingPath;
                FilePicker obj2 = this;
                // The selection is reset before listing because the old index may be out of range
                // in the new directory.
                this.selected = 0;
                
                FileConnection rfc = null;
                try {
                    rfc = (FileConnection) Connector.open(rootUrl + path2,Connector.READ);
                    
                    Enumeration dirs2 = rfc.list();
                    obj2.entries.removeAllElements();
                   
                    // The first entry goes back up; in a root it leads back to the list of roots
                    if (obj2.history.size() == 1){
                    	obj2.entries.addElement(new FileEntry(36, 0, null, "..."));
                    }
                    else{
                    	obj2.entries.addElement(new FileEntry(36, 0,obj2.history.elementAt(obj2.history.size() - 1).toString(), "..."));
                    }
                    
                    while (dirs2.hasMoreElements()) {
                        String fileName = (String)dirs2.nextElement();
                        Vector vector = obj2.entries;
                        String lowercase = fileName.toLowerCase();
                        String path3 = lowercase;
                        // Each entry is typed by its lowercase name: 32 for a directory (trailing
                        // "/"), 34 for mp3, 33 for gif, jpeg or jpg, 36 for a name ending in
                        // "...", and 35 for anything else.
                        vector.addElement(new FileEntry(lowercase.endsWith("/") ? 32 : 
                        	path3.endsWith(".mp3") ? 34 : 
                        	(path3.endsWith(".gif") || path3.endsWith(".jpeg") || path3.endsWith(".jpg")) ? 33 : 
                        	path3.endsWith("...") ? 36 : 35, 0, path2 + fileName, fileName));
                    }
                } catch (Exception e2) {
                    obj2.canvas.showAlert(e2.toString(), MainCanvas.errorIcon, "Error", 0, MainCanvas.okCommand, 21);
                }
                finally
                {
                    if (rfc != null) {
                       try {
                                         rfc.close();
                       } catch (Exception e) {
                       }
                    }                    
                }
                this.state = -1;
            } else if (this.state == 2) { // load the selected image
                try {
                	byte[] data = loadFile(this.pendingPath);
                	// A file that cannot be decoded also lands in the catch, with the decoder's
                	// message as statusText; imageData is set only once the image is decoded.
                	this.image = Image.createImage(data, 0, data.length);
                	this.imageData = data;
                	
                } catch (Exception e3) {
                	 this.imageData = null;
                	 this.statusText = e3.getMessage() != null ? e3.getMessage() : e3.toString();
                }
                this.state = -1;
                // Scroll offsets are reset after every load, so each image opens at its top left
                // corner.
                this.scrollY = 0;
                this.scrollX = 0;
            } else {
                synchronized (this) {
                    try {
                        // The timed wait also re-runs the loop every 30 seconds, so it repaints
                        // even when no request arrives.
                        super.wait(30000);
                    } catch (Exception e4) {
                    }
                }
            }
            // A repaint follows every pass, including after each wait times out.
            this.canvas.repaint();
        }

    }
}
