/*
 * Browses the device file system on a background thread and previews a chosen image. The key
 * handlers (scrollUp, scrollDown, scrollLeft, scrollRight, openEntry) run under this object's lock
 * and change the selection or the scroll offsets. openEntry also sets pendingPath and a task code,
 * then notifies the thread. run loops forever: task 0 lists the file system roots, task 1 lists a
 * folder into items, and task 2 reads and decodes an image. Each task then sets task to -1, and
 * the loop waits until the next notify, repainting the canvas after every pass. paint draws the
 * list in mode 0 and the preview in mode 1.
 */
package bmir.ui;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.ui.com.projectgoth.Roshan.MainCanvas;
import bmir.ui.com.projectgoth.Roshan.UiUtils;

public final class FileBrowser extends Thread
{
	private MainCanvas canvas;
	/**
	 * FileEntry objects for the current listing, replaced by each listing task; in a folder
	 * listing, index 0 is the back entry.
	 */
	private Vector items = new Vector();
	private static String rootUrl = "file:///";
	/**
	 * Paths of the folders entered, innermost last. openEntry pushes a folder and pops on back,
	 * and the root listing clears the stack.
	 */
	private Vector pathStack = new Vector();
	private int selectedIndex = 0;
	/**
	 * lineHeight is the small font height used for list rows and the title bar; rowHeight is the
	 * taller selected row, drawn in the large font with 4 extra pixels.
	 */
	private int lineHeight, rowHeight;
	private int listWidth, leftMargin;
	/**
	 * Pixel offsets of the image preview, stepped by 20 and clamped between 0 and how far the
	 * image overflows the view; task 2 resets both to 0.
	 */
	private int scrollY, scrollX;
	public int mode = 0;
	/**
	 * Work for the run loop: 0 lists the roots, 1 lists pendingPath, 2 loads pendingPath as an
	 * image, and -1 means idle. An int field starts at 0, so the first pass lists the roots.
	 */
	public int task;
	/**
	 * Path handed from openEntry to the loader thread, relative to rootUrl.
	 */
	private String pendingPath;
	
	/**
	 * Set only after the image decodes; paint draws the image when this is non-null and statusText
	 * otherwise.
	 */
	public byte[] imageBytes;
	private Image image;
	public String statusText = "Processing...";
	
	public FileBrowser(MainCanvas canvas)
	{
		this.canvas = canvas;
		this.lineHeight = MainCanvas.measureGraphics.getFont().getHeight();
		this.rowHeight = MainCanvas.largeFont.getHeight() + 4;
		// Leaves a column of lineHeight at the right edge for the scroll arrows.
		this.listWidth = MainCanvas.screenWidth - lineHeight;
		leftMargin = 4;
		mode = 0;
	}
	
	// reads a file below the file system root, refusing files larger than 150 KB
	private static byte[] readFile(String fileName) throws Exception
	{
		byte[] imageBytes;
		FileConnection connection = null;
		ByteArrayOutputStream victim = null;
		try
		{
			connection = (FileConnection)Connector.open(rootUrl + fileName, Connector.READ);
			if ((int)connection.fileSize() > 153600) throw new Exception("File size too large.");
			InputStream inputStream = connection.openInputStream(); 
			victim = new ByteArrayOutputStream();
			// Copies one byte at a time until read returns -1 at the end of the stream.
			for (int thisByte = inputStream.read(); thisByte != -1; thisByte = inputStream.read())
				victim.write(thisByte);
			imageBytes = victim.toByteArray();
		}
		catch (Exception e)
		{
			// Rethrows with only the message, which task 2 then shows as statusText.
			throw new Exception(e.getMessage());
		}
		finally
		{
			try { if (connection != null) connection.close(); }	catch (Exception e) { }
			try { victim.close();} catch (Exception e) { }
		}
		
		return imageBytes;
	}
	
	public final void paint(Graphics g)
	{
		UiUtils.clearScreen(g, MainCanvas.screenWidth, MainCanvas.screenHeight);
		
		if (mode == 0 && items.size() > 0)
		{
			// The selected entry is centred vertically in a taller inset row; earlier entries
			// stack upward from it and later entries downward.
			int yTop = MainCanvas.screenHeight / 2 - rowHeight / 2;
			int y = yTop;
			UiUtils.drawInsetPanel(g, leftMargin - 2, listWidth + 2, y, y + rowHeight);
			// Draws the 12 by 12 pixel icon for the entry kind, with alpha.
			g.drawRGB(MainCanvas.loadEmoticon(((FileEntry)items.elementAt(selectedIndex)).kind), 0, 12, leftMargin, MainCanvas.screenHeight / 2 - 6, 12, 12, true);
			g.setFont(MainCanvas.largeFont);
			// The name is cut to the row width minus both margins and the 12-pixel icon.
			g.drawString(MainCanvas.truncateText(((FileEntry)items.elementAt(selectedIndex)).name, listWidth - 2 * leftMargin - 12, g), 2 * leftMargin + 12, MainCanvas.screenHeight / 2 - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			g.setFont(MainCanvas.measureGraphics.getFont());
			
			// prev items
			if (selectedIndex > 0)
			{
				// Each earlier row sits lineHeight above the one before it, and the loop stops
				// once a row reaches the title bar area at y lineHeight or above.
				for (int i = selectedIndex - 1; i >= 0; --i)
				{
					y -= lineHeight;
					g.drawRGB(MainCanvas.loadEmoticon(((FileEntry)items.elementAt(i)).kind), 0, 12, leftMargin, y, 12, 12, true);
					g.drawString(MainCanvas.truncateText(((FileEntry)items.elementAt(i)).name, listWidth - 2 * leftMargin - 12, g), 2 * leftMargin + 12, y, Graphics.TOP | Graphics.LEFT);
					if (y <= lineHeight)
						break;
				}
				MainCanvas.drawArrowUp(g, MainCanvas.screenWidth - lineHeight / 2 - leftMargin, yTop - 4);
			}
			
			// next items
			y = MainCanvas.screenHeight / 2 + rowHeight / 2;
			if (selectedIndex < items.size() - 1)
			{
				// Stops after drawing the row that reaches the last lineHeight of the screen.
				for (int i = selectedIndex + 1; i < items.size(); ++i)
				{
					g.drawRGB(MainCanvas.loadEmoticon(((FileEntry)items.elementAt(i)).kind), 0, 12, leftMargin, y, 12, 12, true);
					g.drawString(MainCanvas.truncateText(((FileEntry)items.elementAt(i)).name, listWidth - 2 * leftMargin - 12, g), 2 * leftMargin + 12, y, Graphics.TOP | Graphics.LEFT);
					if (y >= MainCanvas.screenHeight - lineHeight)
						break;
					y += lineHeight;
				}
				MainCanvas.drawArrowDown(g, MainCanvas.screenWidth - lineHeight / 2 - leftMargin, MainCanvas.screenHeight / 2 + rowHeight / 2 + 4);
			}
			UiUtils.drawTitleBar(g, "Select File", lineHeight, true);
		}
		else if (mode == 1)
		{
			// The image is drawn below the title bar and shifted by the scroll offsets. Until it
			// loads, statusText is centred instead.
			if (imageBytes != null)
				g.drawImage(image, -scrollX, lineHeight - scrollY, Graphics.TOP | Graphics.LEFT);
			else
			{
				g.setColor(0, 0, 0);
				g.drawString(statusText, (MainCanvas.screenWidth / 2), MainCanvas.screenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.HCENTER | Graphics.TOP);
			}
			
			UiUtils.drawTitleBar(g, "Confirm", lineHeight, true);
			if (imageBytes != null)
			{
				if (scrollY != 0)
					MainCanvas.drawArrowUp(g, listWidth + lineHeight / 2, lineHeight + 4);
				// The visible image height is the screen minus two lineHeights, so the down arrow
				// shows while part of the image lies below the view.
				if (scrollY + MainCanvas.screenHeight - 2 * lineHeight < image.getHeight())
					MainCanvas.drawArrowDown(g, MainCanvas.screenWidth - lineHeight / 2, MainCanvas.screenHeight - 2 * lineHeight);
				if (scrollX > 0)
					MainCanvas.drawArrowLeft(g, 2, MainCanvas.screenHeight - 2 * lineHeight + 6);
				if (scrollX + listWidth < image.getWidth())
					MainCanvas.drawArrowRight(g, listWidth, MainCanvas.screenHeight - 2 * lineHeight + 6);
					
			}
		}
	}
	
	public final void scrollDown()
	{
		// state is shared with the loader thread
		synchronized (this)
		{
			if (mode == 0)
			{
				if (selectedIndex < items.size() - 1)
					++selectedIndex;
			}
			else if (mode == 1 && image != null)
			{
				// The image row at the bottom edge of the view.
				int viewHeight = (scrollY + MainCanvas.screenHeight - 2 * lineHeight);
				if (image.getHeight() > viewHeight)
				{
					// Steps 20 pixels, or less so the view lands exactly on the bottom. For
					// example, with 200 visible pixels, scrollY 90 and an image 300 tall,
					// viewHeight is 290, so scrollY grows by 10 to 100.
					if (image.getHeight() - viewHeight < 20)
						scrollY += image.getHeight() - viewHeight;
					else
						scrollY += 20;
				}
			}
		}
		// Repaints after leaving the lock.
		canvas.repaint();
	}
	
	public final void scrollUp()
	{
		synchronized (this)
		{
			if (mode == 0)
			{
				if (selectedIndex > 0)
					--selectedIndex;
			}
			else if (mode == 1 && scrollY > 0)
			{
				// Steps up 20 pixels, stopping at 0.
				if (scrollY > 20)
					scrollY -= 20;
				else
					scrollY = 0;
			}
		}
		canvas.repaint();
	}
	
	public final boolean scrollLeft()
	{
		synchronized (this)
		{
			// Returns whether the offset changed; unlike the vertical scrolls, it does not
			// repaint.
			if (mode == 1 && scrollX > 0)
			{
				if (scrollX > 20)
					scrollX -= 20;
				else
					scrollX = 0;
				return true;
			}
			return false;
		}
	}
	
	public final boolean scrollRight()
	{
		synchronized (this)
		{
			if (mode == 1 && image != null && scrollX + listWidth < image.getWidth())
			{
				// Moves right by 20 or by the remaining overflow. For an image 250 wide with
				// listWidth 200 and scrollX 40, 10 pixels remain, so scrollX ends at 50.
				if (image.getWidth() - scrollX - listWidth > 20)
					scrollX += 20;
				else
					scrollX += image.getWidth() - scrollX - listWidth;
				return true;
			}
			return false;
		}
	}
	
	public final void openEntry()
	{
		synchronized (this)
		{
			// An empty list means no roots were listed, so an info dialog is shown and no task is
			// queued.
			if (items.size() == 0)
			{
				canvas.showDialog("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, MainCanvas.currentScreen, 20);
				canvas.repaint();
				return;
			}
			
			int type = ((FileEntry)items.elementAt(selectedIndex)).kind;
			if (type == 32) // select folder
			{
				pendingPath = ((FileEntry)items.elementAt(selectedIndex)).path;
				// Pushing before the listing runs leaves pathStack.size() at 1 for a root folder,
				// which task 1 checks to give its back entry a null path.
				pathStack.addElement(pendingPath);
				task = 1;
			}
			else if (type == 36) // go back
			{
				// A null path marks the back entry of a root folder, so the loader returns to the
				// root list.
				if (((FileEntry)items.elementAt(selectedIndex)).path == null)
				{
					task = 0;
				}
				else
				{
					// Pops the current folder and reloads the folder now on top. For example,
					// stack [a/, a/b/] becomes [a/] and a/ is listed.
					pathStack.removeElementAt(pathStack.size() - 1);
					pendingPath = pathStack.elementAt(pathStack.size() - 1).toString();
					task = 1;
				}
			}
			else if (type == 33) // select image
			{
				// Switches to the preview before loading, so paint shows statusText until the
				// loader finishes.
				mode = 1;
				task = 2;
				pendingPath = ((FileEntry)items.elementAt(selectedIndex)).path;
				
			}
			// Wakes the run loop. For kinds that set no task, the woken loop finds task -1,
			// repaints and waits again.
			try { notify(); }
			catch (Exception e) { }
		}
	}
	
	public final void run()
	{
		while(true)
		{
			if (task == 0)
			{
				// The root list has no enclosing folder, so the folder stack starts empty.
				pathStack.removeAllElements();
				try 
				{ 
					Enumeration fsRoots = FileSystemRegistry.listRoots();
					// remove previous content
					items.removeAllElements();
					
					for (;fsRoots.hasMoreElements();)
					{
						String root = (String)fsRoots.nextElement();
						// only allow root names of up to 4 chars
						if (root.length() < 5)
							items.addElement(new FileEntry(32, 0, root, root));
					}
				}
				catch (SecurityException sex) 
				{
					// Thrown when the platform denies file access to an unsigned MIDlet.
					canvas.showDialog("MIDlet needs to be signed to be able to retrieve photos from the storage.", MainCanvas.pendingMode, "Error", 0, MainCanvas.currentScreen, 21);
				}
				catch (Exception ex) 
				{
					canvas.showDialog("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", MainCanvas.pendingMode, "Error", 0, MainCanvas.currentScreen, 21);
				}
				
				// Marked done whatever the outcome, so the next pass waits.
				task = -1;
			}
			else if (task == 1)
			{
				String path = pendingPath;
				// Selection resets to the first row, which is the back entry.
				selectedIndex = 0;
				FileConnection connection = null;
				try
				{ 
					connection = (FileConnection)Connector.open(rootUrl + path, Connector.READ);
					Enumeration files = connection.list();
					// remove previous content
					items.removeAllElements();
					
					if (pathStack.size() == 1) // back leads to the root list
						items.addElement(new FileEntry(36, 0, null, "..."));
					else
						items.addElement(new FileEntry(36, 0, pathStack.elementAt(pathStack.size() - 1).toString(), "..."));
						
					// kinds: 32 folder, 33 image, 34 audio, 35 other, 36 back
					for (; files.hasMoreElements();)
					{
						String name = (String)files.nextElement();
						String lcName = name.toLowerCase();
						// The first matching lowercase suffix wins: "photos/" gives 32, "song.MP3"
						// gives 34, "pic.JPG" gives 33, and anything else gives 35. The path is
						// the folder path plus the entry name, so folder paths keep their trailing
						// slash.
						items.addElement(new FileEntry(lcName.endsWith("/") ? 32 : (lcName.endsWith(".mp3") ? 34 : (((lcName.endsWith(".gif") || lcName.endsWith(".jpeg") || lcName.endsWith(".jpg")) ? 33 : (lcName.endsWith("...") ? 36 : 35)))), 0, path + name, name));
					}
				}
				catch (Exception err) 
				{
					canvas.showDialog(err.toString(), MainCanvas.pendingMode, "Error", 0, MainCanvas.currentScreen, 21);
				}
				finally
				{
					try { if (connection != null) connection.close(); }	catch (Exception e) { }
				}
				task = -1;
			}
			else if (task == 2)
			{
				try
				{
					byte[] data = FileBrowser.readFile(pendingPath);
					// Any decode error is caught below, so the preview shows the message in place
					// of an image; imageBytes is set only once the image is decoded.
					image = Image.createImage(data, 0, data.length);
					imageBytes = data;
				}
				catch (Exception e)
				{
					imageBytes = null;
					statusText = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				task = -1;
				// Scroll offsets reset so each new preview starts at its top-left corner.
				scrollY = 0;
				scrollX = 0;
			}
			else
			{
				// wait needs the lock. openEntry's notify ends the wait early; otherwise it times
				// out after 30 seconds and the loop checks task again.
				synchronized (this)
				{
					try					{						wait(30000);					}
					catch (Exception e)					{					}
				}
			}
			
			canvas.repaint();
		}
	}
}
