/*
 * Lets the user browse device storage through FileConnection and preview a chosen GIF or JPEG
 * image. Key handlers change fields while holding this object's monitor and then repaint;
 * selectItem sets state and calls notify to wake run. The run loop does the slow work for state 0
 * (list roots), 1 (list currentPath) or 2 (load the image), then sets state to -1 and waits. mode
 * chooses what paint draws: 0 the file list, 1 the preview.
 */
package bmir.gif2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.gif2.com.projectgoth.Roshan.ChatCanvas;
import bmir.gif2.com.projectgoth.Roshan.UiUtil;

public final class FileBrowser extends Thread {	
	private static String fileRoot = "file:///";
	
	private int selected = 0;

	/**
	 * mode 0 shows the list and 1 the image preview; state holds the pending job for run, with -1
	 * meaning idle.
	 */
	public int mode;
	public int state;

	/**
	 * lineHeight sizes ordinary list rows, and rowHeight sizes the taller framed row of the
	 * selected entry.
	 */
	private int lineHeight, rowHeight;
	private int textWidth;
	private int margin;
	private int scrollY;
	private ChatCanvas canvas;
	public String status = "Processing...";
	public byte[] imageData;
	private Image image;
	/**
	 * FilePath entries; fileType 32 is a folder, 33 an image, 34 MP3, 35 any other file and 36 a
	 * back entry, and paint uses the same code to pick the icon.
	 */
	private Vector files = new Vector();
	/**
	 * Full paths of the folders opened so far; the top one is the folder currently listed.
	 */
	private Vector pathStack = new Vector();
	private String currentPath;

	private int scrollX;

	
	// constructor
	public FileBrowser(ChatCanvas canvas) {
		this.canvas = canvas;
		lineHeight = ChatCanvas.measureGraphics.getFont().getHeight(); 
		rowHeight = ChatCanvas.largeFont.getHeight() + 4;
		// state is 0 by default, so the first pass of run lists the storage roots; textWidth
		// leaves lineHeight pixels on the right for the scroll arrows.
		textWidth = ChatCanvas.screenWidth - lineHeight;
		margin = 4;
		mode = 0;
	}
	
		
	// reads a file into a byte array; files over 150 KB are rejected
	private static byte[] readFile(String filePath) throws Exception {
		FileConnection fileConn = null;
		ByteArrayOutputStream output = null;
		try {
			// open a file
			fileConn = (FileConnection) Connector.open(fileRoot + filePath, Connector.READ);
			// if file too large, throw exception
			if ((int) fileConn.fileSize() > 150 * 1024) throw new Exception("File size too large.");
			// read the file into a byte array
			InputStream input = fileConn.openInputStream();
			output = new ByteArrayOutputStream();
			int ch;
			while ((ch = input.read()) != -1) output.write(ch);
			// return the byte array
			return output.toByteArray();
		} catch (Exception ex) {
			// Any failure is rethrown as a plain Exception carrying only the message, which run
			// then shows as status.
			throw new Exception(ex.getMessage());
		} finally {
			try {
				if(fileConn != null) fileConn.close();
			} catch(Exception _ex) { }
			try {
				if(output != null) output.close();
			} catch(Exception _ex) { }
		}
	}

	
	// draw the filebrowser window
	public final void paint(Graphics g) {
		UiUtil.clearScreen(g, ChatCanvas.screenWidth, ChatCanvas.screenHeight);

		// draw filelist
		if (mode == 0 && files.size() > 0) {
			// The selected entry sits in a framed row centered vertically, e.g. screenHeight 320
			// and rowHeight 20 give a row from 150 to 170; the other entries are stacked above and
			// below it.
			int top = ChatCanvas.screenHeight / 2 - rowHeight / 2;
			int bottom = top + rowHeight;
			UiUtil.drawFrame(g, margin - 2, textWidth + 2, top, bottom);			
			
			g.drawRGB(ChatCanvas.getEmoticonPixels(((FilePath)files.elementAt(selected)).fileType), 0, 12, margin,
					ChatCanvas.screenHeight / 2 - 6, 12, 12, true);
			g.setFont(ChatCanvas.largeFont);
			g.drawString(ChatCanvas.truncateText(((FilePath)files.elementAt(selected)).path,
					textWidth - 2 * margin - 12, g), 2 * margin + 12,
					ChatCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, 20);
			g.setFont(ChatCanvas.measureGraphics.getFont());
			
			// items above
			if (selected > 0) {
				for(int i = selected - 1, y = top; i >= 0; --i) {
					y -= lineHeight;
					// draw file icon
					g.drawRGB(ChatCanvas.getEmoticonPixels(((FilePath)files.elementAt(i)).fileType),
							0, 12, margin, y, 12, 12, true);

					String fileName = ChatCanvas.truncateText(((FilePath)files.elementAt(i)).path,
							textWidth - 2 * margin - 12, g);
					// draw file text
					g.drawString(fileName, 2 * margin + 12, y, 20);
					// Stops once a row reaches the top lineHeight pixels.
					if (y <= lineHeight) break;
				}
				ChatCanvas.drawArrowUp(g, ChatCanvas.screenWidth - lineHeight / 2 - margin, top - 4);
			}
			// items below
			if (selected < files.size() - 1) {
				for(int i = selected + 1, y = ChatCanvas.screenHeight / 2 + rowHeight / 2; i < files.size(); ++i) {
					// draw file icon
					g.drawRGB(ChatCanvas.getEmoticonPixels(((FilePath)files.elementAt(i)).fileType), 0, 12, margin, y, 12, 12, true);
					String fileName = ChatCanvas.truncateText(((FilePath)files.elementAt(i)).path,
							textWidth - 2 * margin - 12, g);
					// draw file text
					g.drawString(fileName, 2 * margin + 12, y, 20);
					
					if (y >= ChatCanvas.screenHeight - lineHeight) break;
					y += lineHeight;
				}
				ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - lineHeight / 2 - margin,
						ChatCanvas.screenHeight / 2 + rowHeight / 2 + 4);
			}
			UiUtil.drawTitleBar(g, "Select File", lineHeight, true);
			
		// draw picture preview
		} else if (mode == 1) {
			// if image is present
			if (imageData != null) {
				g.drawImage(image, -scrollX, lineHeight - scrollY,
						Graphics.LEFT | Graphics.TOP);
				
			// if image is not present
			} else {
				g.setColor(0x000000);
				g.drawString(status,
						ChatCanvas.screenWidth / 2,
						ChatCanvas.screenHeight/2 - (g.getFont().getHeight() + 4) / 2,
						Graphics.TOP | Graphics.HCENTER);
			}
			UiUtil.drawTitleBar(g, "Confirm", lineHeight, true);			
			
			// draw arrows
			if (imageData != null) {
				if (scrollY != 0)
				ChatCanvas.drawArrowUp(g, textWidth + lineHeight / 2, lineHeight + 4);
				// The visible image height is screenHeight minus 2 * lineHeight, the same band
				// that moveDown scrolls against.
				if (scrollY + ChatCanvas.screenHeight - 2 * lineHeight < image.getHeight())
				ChatCanvas.drawArrowDown(g, ChatCanvas.screenWidth - lineHeight / 2,
						ChatCanvas.screenHeight  - 2 * lineHeight);
				if (scrollX > 0)
				ChatCanvas.drawArrowLeft(g, 2, ChatCanvas.screenHeight  - 2 * lineHeight + 6);
				
				if (scrollX + textWidth < image.getWidth())
				ChatCanvas.drawArrowRight(g, textWidth, ChatCanvas.screenHeight  - 2 * lineHeight + 6);
			}
		}
	}

	
	// scroll down
	public final void moveDown() {
		synchronized (this) {
		  if (mode == 0) {
			// scroll down the list
			  if (selected < files.size() - 1) selected++;
		  } else if (mode == 1 && image != null) {
			// scroll down the image
			  int bottom = scrollY + ChatCanvas.screenHeight - 2 * lineHeight;
			  if (image.getHeight() > bottom) {
				  if (image.getHeight() - bottom < 20)
					  scrollY += (image.getHeight() - bottom);
				  else
					  scrollY += 20;
			  }
		  }
		}
		// repaint
		canvas.repaint();
	}
	

	// scroll up
	public final void moveUp() {
		synchronized (this) {
		  // In preview mode this scrolls up 20 px at a time and never below 0.
		  if (mode == 0) {
			// scroll up the list
			if (selected > 0) selected--;
		  } else if (mode == 1){
			// scroll up the image
			if (scrollY > 0)
				if (scrollY > 20) 
					scrollY -= 20; 
				else
					scrollY = 0;
		  }
		}
		// repaint
		canvas.repaint();
	}


	// scroll left
	public final boolean scrollLeft() {
		synchronized (this) {
			// Returns false when nothing moved: either not in preview, or already at the left
			// edge.
			if (mode == 1 && scrollX > 0)
				if (scrollX > 20)
					scrollX -= 20;
				else
					scrollX = 0;
			else
				return false;
		}	
		return true;
	}
	
	
	// scroll right
	public final boolean scrollRight() {
		synchronized (this) {
			if (mode == 1 && image != null && scrollX + textWidth < image.getWidth()) {
				// Moves 20 px or just the remainder, e.g. image width 300, textWidth 220 and
				// scrollX 70 move to 80, where the right edge is reached and the next call returns
				// false.
				if (image.getWidth() - scrollX - textWidth > 20)
					scrollX += 20;
				else
					scrollX += (image.getWidth() - scrollX - textWidth);
			} else
				return false;
		}	
		return true;
	}
	
	
	// invoked when an item is selected (OK pressed)
	public final void selectItem() {
		synchronized (this) {
		  // An empty list shows a message and returns without waking run.
		  if (files.size() == 0) {
			  canvas.showInfo(
			  	"Ooops. Unfortunately your Phone does not support taking pictures from the storage.",
			  	 43, "Info", 0, 
			  	 ChatCanvas.titleIcon, 20);

			  canvas.repaint();
			  return;
		  }
		  int fileType = ((FilePath)(files.elementAt(selected))).fileType;
		  if (fileType == 32) {
			  // open the folder
			  currentPath = ((FilePath)(files.elementAt(selected))).fullPath;
			  pathStack.addElement(currentPath);
			  state = 1;
			  
		  } else if (fileType == 36) {
			  // A back entry with no path, which run adds at the first folder level, returns to
			  // the root list; otherwise the current folder is popped and its parent, now on top,
			  // is listed again.
			  if (((FilePath)files.elementAt(selected)).fullPath == null)
				  state = 0;
			  else {
				  // remove the last element (the current dir)
				  pathStack.removeElementAt(pathStack.size() - 1);
				  // take the second from the last (the one which needs to be opened)
				  currentPath = pathStack.elementAt(pathStack.size() - 1).toString();
				  state = 1;
			  }
		  } else if (fileType == 33) {
			  // open an image
			  mode = 1;
			  // An image switches paint to preview and asks run to load it; other file types
			  // change nothing but still notify.
			  state = 2;
			  currentPath = ((FilePath)(files.elementAt(selected))).fullPath;
		  }
		  try {
			  // notify needs this monitor, which the synchronized block holds; it cuts short run's
			  // wait so the new state is handled at once.
			  notify();
		  } catch (Exception _ex) { }
		}
	}
	
	
	// thread excecution: thread runs and waits for other threads to wake it
	public final void run() {
		// endless loop
		Enumeration roots;
		while(true) {
			// Every branch ends with state -1, so each job runs once and the loop then waits.
			if (state == 0) {
				pathStack.removeAllElements();
				try {
				  // list the file system roots e.g. "SDCard", "c:\", "/root/"
				  roots = FileSystemRegistry.listRoots();
				  files.removeAllElements();
				  while (roots.hasMoreElements()) {
					  String root = (String)roots.nextElement();
					  // Only roots shorter than five characters are listed, e.g. "C:/" is kept and
					  // "SDCard/" is dropped; each becomes a folder entry whose path is the root
					  // name.
					  if (root.length() < 5) {
						  files.addElement(new FilePath(32, 0, root, root));
					  }
				  }
				} catch (SecurityException e) {
					  // signing required
					canvas.showInfo(
						    "MIDlet needs to be signed to be able to retrieve photos from the storage.",
					  ChatCanvas.pendingReturnState,
					  "Error", 0, ChatCanvas.titleIcon, 21);
				} catch (Exception e) {
					canvas.showInfo(
						    "Ooops. Unfortunately your Phone does not support taking pictures from the storage.",
					  ChatCanvas.pendingReturnState,
					  "Error", 0, ChatCanvas.titleIcon, 21);
				}
				
				state = -1;

			} else if (state == 1) {
				String aDirName = currentPath;
				String path_ = aDirName;

				// Selection is reset to the first row, which is the back entry when listing
				// succeeds.
				selected = 0;

				FileConnection fc = null;
				try {
					fc = (FileConnection) Connector.open(fileRoot + "" + aDirName, Connector.READ);
					Enumeration fileList_ = fc.list();
					String nextElement;
					
					files.removeAllElements();
					
					// add back key
					if (pathStack.size() == 1)
						files.addElement(new FilePath(36, 0, null, "..."));
					else
						files.addElement(new FilePath(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
					
					while (fileList_.hasMoreElements()) {
						nextElement = (String) fileList_.nextElement();
						String nextForThis = nextElement;
						// Matching uses a lower-case copy, so "PIC.JPG" counts as an image, while
						// the original name is kept for the path and label.
						nextElement = nextElement.toLowerCase();
						// folder
						if (nextElement.endsWith("/")) {
							files.addElement(new FilePath(32, 0, path_ + nextForThis, nextForThis));
							
						// music
						} else if (nextElement.endsWith(".mp3")) {
							files.addElement(new FilePath(34, 0, path_ + nextForThis, nextForThis));
							
						// image
						} else if (nextElement.endsWith(".gif") ||
								nextElement.endsWith(".jpeg") ||
								nextElement.endsWith(".jpg")) {
							files.addElement(new FilePath(33, 0, path_ + nextForThis,
									nextForThis));
							
						// back key
						} else if (nextElement.endsWith("...")) {
							// Names ending in "..." also become back entries, with a path, so
							// selecting one pops the stack.
							files.addElement(new FilePath(36, 0, path_ + nextForThis, nextForThis));
							
						// file
						} else {
							files.addElement(new FilePath(35, 0, path_ + nextForThis, nextForThis));
						}
					}
				} catch (Exception e) {
					canvas.showInfo(e.toString(),
							ChatCanvas.pendingReturnState,
							"Error", 0, ChatCanvas.titleIcon, 21);
				}
				finally {
					try {
						if(fc != null) fc.close();
					} catch(Exception _ex) { }
				}

				state = -1;
				
			} else if (state == 2) {
				try {
					// read the image
					imageData = readFile(currentPath + "");
					// If reading or decoding fails, both imageData and image are cleared below;
					// paint checks only imageData.
					image = Image.createImage(imageData, 0, imageData.length);
				} catch (Exception e) {
					// error reading the image
					imageData = null;
					image = null;
					// e.g. the "File size too large." message from readFile; toString is used when
					// the message is null.
					status = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				state = -1;
				
				// reset the scrollX and scrollY values
				scrollY = 0;
				scrollX = 0;
			} else {
				// Idle: waits for selectItem's notify or for 30 seconds, then loops and repaints
				// even if nothing changed.
				synchronized (this) {
					try {
						// wait for a notify or the timeout
						wait(30000);
					} catch (Exception _ex) { }
				}
			}
			// repaint
			canvas.repaint();
		}
	}	
}
