/*
 * Runs as a worker thread that lets the user browse file system roots and folders, then preview
 * one image before it is accepted. The key handlers (open, moveUp, moveDown, scrollLeft,
 * scrollRight) change state while holding this object's lock. open sets task and calls notify, and
 * run carries out that task: 0 lists the roots, 1 lists a folder, 2 loads an image. After that,
 * run resets task to -1, and when idle it waits up to 30 s. Mode 0 paints the entry list centred
 * on the selection, and mode 1 paints the loaded image with scroll offsets. pathStack records the
 * folders entered so that the parent entry can go back.
 */
package bmir.browser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.browser.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser.com.projectgoth.Roshan.Utils;

public final class ImagePicker extends Thread {
	private ChatCanvas canvas;
	/**
	 * FileEntry objects shown in list mode. run rebuilds this vector for each listing, and paint
	 * and open read it through selected.
	 */
	private Vector entries = new Vector();
	private static String rootPrefix = "file:///";
	/**
	 * Folder paths from the first level down. The top element is the folder now listed, and a size
	 * of 1 means a root is being shown.
	 */
	private Vector pathStack = new Vector();
	private int selected = 0;
	private int lineHeight;
	/**
	 * Height of the centred, framed row that holds the selected entry.
	 */
	private int rowHeight;
	/**
	 * Screen width less one line height, which leaves a column for the scroll arrows.
	 */
	private int viewWidth;
	private int margin;
	private int scrollY;
	private int scrollX;
	/**
	 * 0 shows the file list and 1 shows the image preview.
	 */
	public int mode;
	/**
	 * Work for run to pick up: -1 idle, 0 list roots, 1 list path, 2 load path as an image.
	 */
	public int task;
	private String path;
	/**
	 * Set only after decoding succeeds. paint uses it to choose between drawing the image and
	 * drawing status.
	 */
	public byte[] imageData;
	private Image image;
	public String status = "Processing...";

	public ImagePicker(ChatCanvas canvas) {
		this.canvas = canvas;
		lineHeight = ChatCanvas.measureGraphics.getFont().getHeight();
		rowHeight = ChatCanvas.largeFont.getHeight() + 4;
		viewWidth = ChatCanvas.screenWidth - lineHeight;
		margin = 4;
		mode = 0;
	}

	// Reads a whole file into memory; files above 150 KB are rejected.
	private static byte[] readFile(String src) throws Exception {
		FileConnection fc = null;
		ByteArrayOutputStream bytes = null;

		try {
			fc = (FileConnection) Connector.open(rootPrefix + src, Connector.READ);
			// The limit is 153600 bytes and is checked from fileSize before any byte is read.
			if ((int) fc.fileSize() > 150 * 1024)
				throw new Exception("File size too large.");

			InputStream in = fc.openInputStream();
			bytes = new ByteArrayOutputStream();

			for (;;) {
				int b;
				if ((b = in.read()) == -1) break;
				bytes.write(b);
			}

			byte[] d = bytes.toByteArray();
			return d;
		} catch (Exception e) {
			// The exception is rewrapped with only its message, which run then shows as the
			// preview status.
			throw new Exception(e.getMessage());
		} finally {
			if (fc != null)
				try { fc.close(); } catch (Exception e) {}
			if (bytes != null)
				try { bytes.close(); } catch (Exception e) {}
		}
	}

	public final void paint(Graphics g) {
		int inc;
		Utils.clearScreen(g, ChatCanvas.screenWidth, ChatCanvas.screenHeight);

		if (mode == 0 && entries.size() > 0) {
			// Top of the selected row, placed so that the row is centred vertically. For example,
			// screenHeight 320 and rowHeight 20 give 150, so the frame spans 150 to 170. x holds
			// the same value and serves as the frame's top.
			int y = ChatCanvas.screenHeight / 2 - rowHeight / 2;
			int x = ChatCanvas.screenHeight / 2 - rowHeight / 2;

			Utils.drawFrame(g, margin - 2, viewWidth + 2, x, x + rowHeight);
			// Draws the 12x12 icon for the entry's type code, centred vertically on the screen.
			g.drawRGB(ChatCanvas.getSpritePixels(((FileEntry) entries.elementAt(selected)).type), 0, 12, margin, ChatCanvas.screenHeight / 2 - 12 / 2, 12, 12, true);
			g.setFont(ChatCanvas.largeFont);
			g.drawString(ChatCanvas.truncateText(((FileEntry) entries.elementAt(selected)).label, viewWidth - 2 * margin - 12, g), 2 * margin + 12, ChatCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, 20);
			g.setFont(ChatCanvas.measureGraphics.getFont());

			if (selected > 0) {
				inc = y;
				// Earlier entries go upward one lineHeight at a time and stop once a row reaches
				// the title bar area.
				for (int n = selected - 1; n >= 0; n--) {
					inc -= lineHeight;
					g.drawRGB(ChatCanvas.getSpritePixels(((FileEntry) entries.elementAt(n)).type), 0, 12, margin, inc, 12, 12, true);
					g.drawString(ChatCanvas.truncateText(((FileEntry) entries.elementAt(n)).label, viewWidth - 2 * margin - 12, g), 2 * margin + 12, inc, 20);
					if (inc <= lineHeight)
						break;
				}

				ChatCanvas.drawUpArrow(g, ChatCanvas.screenWidth - lineHeight / 2 - margin, x - 4);
			}

			inc = ChatCanvas.screenHeight / 2 + rowHeight / 2;
			if (selected < entries.size() - 1) {
				// Later entries go downward from the bottom edge of the selected row and stop once
				// a row reaches the last line of the screen.
				for (int n = selected + 1; n < entries.size(); n++) {
					g.drawRGB(ChatCanvas.getSpritePixels(((FileEntry) entries.elementAt(n)).type), 0, 12, margin, inc, 12, 12, true);
					g.drawString(ChatCanvas.truncateText(((FileEntry) entries.elementAt(n)).label, viewWidth - 2 * margin - 12, g), 2 * margin + 12, inc, 20);
					if (inc >= ChatCanvas.screenHeight - lineHeight)
						break;
					inc += lineHeight;
				}

				ChatCanvas.drawDownArrow(g, ChatCanvas.screenWidth - lineHeight / 2 - margin, ChatCanvas.screenHeight / 2 + rowHeight / 2 + 4);
			}

			Utils.drawTitleBar(g, "Select File", lineHeight, true);
		} else if (this.mode == 1) {
			if (imageData != null) {
				// The image is shifted by the scroll offsets and starts just below the title bar.
				g.drawImage(image, -scrollX, lineHeight - scrollY, 20);
			} else {
				g.setColor(0, 0, 0);
				g.drawString(this.status, ChatCanvas.screenWidth / 2, ChatCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, 17);
			}

			Utils.drawTitleBar(g, "Confirm", lineHeight, true);
			if (imageData != null){
				if (scrollY != 0) {
					ChatCanvas.drawUpArrow(g, viewWidth + (lineHeight / 2), lineHeight + 4);
				}
				// The visible height is the screen less two line heights. The down arrow shows
				// while the image extends below that height.
				if (scrollY + ChatCanvas.screenHeight - 2 * lineHeight < image.getHeight()) {
					ChatCanvas.drawDownArrow(g, ChatCanvas.screenWidth - lineHeight / 2, ChatCanvas.screenHeight - 2 * lineHeight);
				}
				if (scrollX > 0)
					ChatCanvas.drawLeftArrow(g, 2, ChatCanvas.screenHeight - 2 * lineHeight + 6);

				if (scrollX + viewWidth < image.getWidth())
					ChatCanvas.drawRightArrow(g, viewWidth, ChatCanvas.screenHeight - 2 * lineHeight + 6);
			}
		}
	}

	public final void moveDown() {
		synchronized (this) {
			if (this.mode == 0) {
				if (selected < entries.size() - 1) {
					selected++;
				}
			} else if (this.mode == 1 && image != null) {
				// y is the image row at the bottom edge of the visible area.
				int y = scrollY + ChatCanvas.screenHeight - 2 * lineHeight;

				if (image.getHeight() > y) {
					// The last step is cut short so the image's bottom lines up with the view. For
					// example, image height 290, screen height 320 and lineHeight 20 give y = 280,
					// so the scroll moves 10 rather than 20.
					if (image.getHeight() - y < 20)
						scrollY += image.getHeight() - y;
					else
						scrollY += 20;
				}
			}
		}

		// The repaint is issued after the lock is released.
		canvas.repaint();
	}

	public final void moveUp() {
		synchronized (this) {
			if (mode == 0) {
				if (selected > 0) {
					selected--;
				}
			} else if (mode == 1) {
				if (scrollY > 0) {
					// Steps of 20 px, clamped at 0.
					if (scrollY > 20)
						scrollY -= 20;
					else
						scrollY = 0;
				}
			}
		}

		canvas.repaint();
	}

	public final boolean scrollLeft() {
		synchronized (this) {
			if ((mode == 1) && (scrollX > 0)) {
				if (scrollX > 20)
					scrollX -= 20;
				else
					scrollX = 0;

				// Returns true when the offset changed, telling the caller the key was handled.
				return true;
			}
		}

		return false;
	}

	public final boolean scrollRight() {
		synchronized (this) {
			if ((mode == 1) && (image != null) && (scrollX + viewWidth < image.getWidth())) {
				// The step is clamped so the view's right edge meets the image's right edge. For
				// example, width 250, viewWidth 220 and scrollX 20 move by 10, to 30.
				if (image.getWidth() - scrollX - viewWidth > 20)
					scrollX += 20;
				else
					scrollX += image.getWidth() - scrollX - viewWidth;

				return true;
			}
		}

		return false;
	}

	public final void open() {
		synchronized (this) {
			// With no entries listed (for instance, after listing the roots failed), an alert is
			// shown and no task is set.
			if (entries.size() == 0) {
				canvas.showAlert("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, ChatCanvas.screenMode, 20);
				canvas.repaint();
				return;
			}

			int type;
			// A folder is pushed onto the stack and listed.
			if ((type = ((FileEntry) entries.elementAt(selected)).type) == 32) {
				path = ((FileEntry)entries.elementAt(selected)).path;
				pathStack.addElement(path);
				task = 1;
			} else if (type == 36) {
				// A null path marks the parent entry at a root, so the roots are listed again.
				// Otherwise the current folder is popped and the folder below it is listed. The
				// entry's own path is not used here.
				if (((FileEntry) entries.elementAt(selected)).path == null) {
					task = 0;
				} else {
					pathStack.removeElementAt(pathStack.size() - 1);
					path = pathStack.elementAt(pathStack.size() - 1).toString();
					task = 1;
				}
			} else if (type == 33) {
				// An image switches to preview mode at once, so paint shows status while run loads
				// the file.
				mode = 1;
				task = 2;
				path = ((FileEntry) entries.elementAt(selected)).path;
			}

			try {
				// Wakes run from its wait. notify needs this lock, which the synchronized block
				// provides.
				notify();
			} catch (Exception e) {}
		}
	}

	public final void run() {
		String path;

		for (;;) {
			FileConnection fc;
			if (task == 0) {
				// Listing the roots starts navigation again from an empty stack.
				pathStack.removeAllElements();
				try {
					Enumeration e = FileSystemRegistry.listRoots();
					entries.removeAllElements();
					while (e.hasMoreElements()) {
						String root;
						// Only root names shorter than 5 characters are listed, each as a folder
						// entry whose path is its name.
						if ((root = (String) e.nextElement()).length() < 5) {
							entries.addElement(new FileEntry(32, 0, root, root));
						}
					}
				} catch (SecurityException e) {
					canvas.showAlert("MIDlet needs to be signed to be able to retrieve photos from the storage.", ChatCanvas.pendingAction, "Error", 0, ChatCanvas.screenMode, 21);
				} catch (Exception e) {
					canvas.showAlert("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", ChatCanvas.pendingAction, "Error", 0, ChatCanvas.screenMode, 21);
				}

				task = -1;
			} else if (task == 1) {
				path = this.path;
				fc = null;
				// Each new listing starts with its first entry selected, which is the parent
				// entry.
				this.selected = 0;

				try {
					fc = (FileConnection) Connector.open(rootPrefix + path, Connector.READ);
					Enumeration e = fc.list();
					String f;
					StringBuffer fullPath;
					entries.removeAllElements();
					// The parent entry is always first. Its path is null at a root and the current
					// folder otherwise, which is the only difference open checks.
					if (pathStack.size() == 1) {
						entries.addElement(new FileEntry(36, 0, null, "..."));
					} else {
						entries.addElement(new FileEntry(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
					}

					while (e.hasMoreElements()) {
						f = (String) e.nextElement();
						// Child paths are the folder path joined with the listed name. Folder
						// names from the listing end in "/", so they can be joined again when
						// entered.
						fullPath = new StringBuffer(path);
						fullPath.append(f);
						entries.addElement(new FileEntry(getFileType(f.toLowerCase()), 0, fullPath.toString(), f));
					}
				} catch (Exception e) {
					canvas.showAlert(e.toString(), ChatCanvas.pendingAction, "Error", 0, ChatCanvas.screenMode, 21);
				} finally {
					if (fc != null)
						try { fc.close(); } catch (Exception e) {}
				}

				task = -1;
			} else if (task == 2) {
				try {
					// Both fields are cleared first so paint shows status rather than the previous
					// image while loading.
					imageData = null;
					image = null;
					byte[] data = readFile(this.path);
					image = Image.createImage(data, 0, data.length);
					imageData = data;
				} catch (Exception e) {
					status = e.getMessage();
				}

				task = -1;
				// Each new image opens at its top-left corner.
				scrollY = 0;
				scrollX = 0;
			} else {
				synchronized (this) {
					try {
						// Waits until open calls notify or 30 s pass. The loop then checks task
						// again.
						wait(30000);
					} catch (Exception e) {}
				}
			}

			// A repaint follows every pass, including a wait that timed out.
			canvas.repaint();
		}
	}

	// Entry type codes: 32 folder, 33 image, 34 mp3, 35 other file, 36 parent link.
	private static int getFileType(String fileName) {
		int y;
		// The folder test comes first, so a name ending in "/" is never classed by extension.
		if (fileName.endsWith("/")) {
			y = 32;
		} else if (fileName.endsWith(".mp3")) {
			y = 34;
		} else if (fileName.endsWith(".gif") || fileName.endsWith(".jpeg") || 
				fileName.endsWith(".jpg")) {
			y = 33;
		} else if (fileName.endsWith("...")) {
			y = 36;
		} else {
			y = 35;
		}

		return y;
	}
}
