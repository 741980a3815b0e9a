package bmir.gif3;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.gif3.com.projectgoth.Roshan.AppState;
import bmir.gif3.com.projectgoth.Roshan.UiHelper;

/**********************************
	Purpose: Single thread that handles filesystem access, which can be time consuming.
	Also has two screens: single item browser, and confirm screen for selected image.
	Runs indefinitely and pops into action, when commanded by methods.
*************************************/
public final class FilePicker extends Thread
{	private AppState canvas;
	/**
	 * Entries shown in the browser, rebuilt by the worker thread for each root or directory
	 * listing; read by paint() and select().
	 */
	private Vector items = new Vector(); // items to be iterated
	private static String rootUrl = "file:///"; // filesystem root to work from
	/**
	 * Directory paths entered so far, last one is the current directory; emptied when roots are
	 * listed again.
	 */
	private Vector pathStack = new Vector();
	private int selected = 0; // selected file index
	private int fontHeight,rowHeight,listWidth,margin;
	/**
	 * A negative or unknown state makes run() park in wait() until select() sets a new state and
	 * calls notify().
	 */
	public int state,mode; // 0=list roots, -1=wait, 1=list path, 2=read file
		// mode for when processed. 0=list items, 1=confirm selected file
	private int scrollY,scrollX;
	private String currentPath; // path to process
	private Image image;
	public byte[] imageData;
	public String status="Processing...";

	// contructor
	public FilePicker(AppState canvas)
	{	this.canvas=canvas;
		// Body font height sets the list row step and the title bar height.
		fontHeight = AppState.bodyText.getFont().getHeight();
		rowHeight = AppState.smallFont.getHeight() + 4;
		// Leaves a font-height strip on the right for the scroll arrows.
		listWidth = AppState.screenWidth-fontHeight;
		margin=4;
		mode = 0;
	}

	/**
	 * Reads a whole file into memory; files over 150*1024 = 153600 bytes are refused before any
	 * read.
	 */
	private static byte[] readFile(String url) throws Exception
	{	FileConnection fc=null;
		InputStream is;
		ByteArrayOutputStream bas=null;
		try
		{	// Open up a connection to the file using the full url
			// Access mode READ because we are just reading the file
			// not modifying it
			fc = (FileConnection)Connector.open(rootUrl+url, Connector.READ);

			// If the file is larger than we want then we throw an error
			if((int)fc.fileSize()>150*1024)
				throw new Exception("File size too large.");
			// Open input stream for reading in bytes
			is = fc.openInputStream();
			bas = new ByteArrayOutputStream();
			int data;
			// Reads one byte per call until read() returns -1 at end of stream.
			do {
				data =  is.read();
				// append to byte array as long as data has been read
				// data == -1 indicates there is nothing more to read
				if(data != -1)
					bas.write(data);
			} while(data != -1);
			// convert file data to byte array buffer
			return bas.toByteArray();
		} catch (Exception e) {
			// Rewrapped so only the message text travels on; run() puts it in status for the
			// confirm screen.
			throw new Exception(e.getMessage()); // message is shown as status
		} finally {
			// close the connection and the stream
			if(fc != null)
			try { fc.close(); } catch(Exception e) {}
			// bas may still be null if the open or size check failed; the empty catch absorbs
			// that.
			try { bas.close(); } catch(Exception e){}
		}
	} // readFile

	/**
	 * Mode 0 draws the selected row centred with neighbours above and below; mode 1 draws the
	 * loaded image or the status text.
	 */
	public final void paint(Graphics g)
	{	UiHelper.clearScreen(g, AppState.screenWidth, AppState.screenHeight);
		// If file selection mode
		if(mode==0 && items.size()>0)
		{	// draw shadow selection box for main item
			// Top of the centred selection row, e.g. height 320 and row 16 gives y = 152.
			int y = AppState.screenHeight/2-rowHeight/2;
			int y1=y;
			UiHelper.drawRaisedFrame(g, margin-2, listWidth+2, y,y+rowHeight);
			// Draw the icon associated with that file
			g.drawRGB(AppState.getIconPixels(((FileEntry)items.elementAt(selected)).type),0,12,margin,
						AppState.screenHeight/2-6,12,12,true);
			g.setFont(AppState.smallFont);
			g.drawString(AppState.truncateText( ((FileEntry)items.elementAt(selected)).label	
					,listWidth - (2*margin) - 12, g), ((2*margin)+12), (AppState.screenHeight/2-g.getFont().getHeight()/2) ,g.TOP|g.LEFT);

			g.setFont(AppState.bodyText.getFont());
			//how many items above
			if(selected>0)
			{	for(int i=selected-1;i>=0;i--)
				{	y-=fontHeight;
					// draw icon
					g.drawRGB(AppState.getIconPixels(((FileEntry)items.elementAt(i)).type),0,12,margin,
						y,12,12,true);
					// draw entry
					g.drawString(AppState.truncateText( ((FileEntry)items.elementAt(i)).label
					   ,listWidth - (2*margin) - 12, g), ((2*margin)+12), y,g.TOP|g.LEFT); 
			
					// Stops before rows would run under the title bar at the top.
					if(y<=fontHeight) break;
				}
				// draw up arrow
				AppState.drawUpArrow(g,AppState.screenWidth-fontHeight/2-margin,y1-4);
			}
			// check how many items below
			y = AppState.screenHeight/2+rowHeight/2;
			// Rows below the selection are drawn only when it is not the last entry.
			if(selected<items.size()-1)
			{	for(int j=selected+1;j<items.size();j++)
				{	// draw icon
					g.drawRGB(AppState.getIconPixels(((FileEntry)items.elementAt(j)).type),0,12,margin,
						y,12,12,true);
					g.drawString(AppState.truncateText( ((FileEntry)items.elementAt(j)).label
					    ,listWidth - (2*margin) - 12, g), ((2*margin)+12), y,g.TOP|g.LEFT); 
					// Stops once a row reaches the bottom font-height strip.
					if(y>=AppState.screenHeight-fontHeight)break;
					y+=fontHeight;
				}
				// draw down arrow
				AppState.drawDownArrow(g,AppState.screenWidth-fontHeight/2-margin,
							AppState.screenHeight/2+rowHeight/2+4);
			}
			UiHelper.drawTitleBar(g, "Select File",fontHeight, true);
		}
		else if(mode==1) // confirm mode
		{	// Paint the image
			if(imageData != null) // image loaded
			{
				// Image is shifted by the scroll offsets and starts below the title bar.
				g.drawImage(image,-scrollX,fontHeight-scrollY,g.TOP|g.LEFT);
			}
			else
			{	g.setColor(0,0,0);
				g.drawString(status,AppState.screenWidth/2,
					AppState.screenHeight/2-(g.getFont().getHeight()+4)/2,g.HCENTER|g.TOP);
			}
			UiHelper.drawTitleBar(g, "Confirm", fontHeight, true);
			// draw scroll arrows
			if(imageData != null)
			{
				if(scrollY!=0)
				{	AppState.drawUpArrow(g,listWidth+fontHeight/2, fontHeight+4);
				}
				// Down arrow shows while the image extends past the visible area between title bar
				// and bottom strip.
				if(scrollY+AppState.screenHeight-2*fontHeight<image.getHeight())
				{	AppState.drawDownArrow(g,AppState.screenWidth-fontHeight/2,
								AppState.screenHeight-2*fontHeight);
				}
				if(scrollX>0)
				{	AppState.drawLeftArrow(g,2,AppState.screenHeight-2*fontHeight+6);
				}
				// Right arrow shows while the image is wider than the list width from the current
				// offset.
				if(scrollX+listWidth<image.getWidth())
				{	AppState.drawRightArrow(g,listWidth,AppState.screenHeight-2*fontHeight+6);
				}
			}
		}
	}

	// Move the Selection box
	public final void moveDown()
	{	synchronized(this)
		{	if(mode==0) // File select mode
			{	if(selected<items.size()-1) ++selected;
			}
			else if(mode==1 && image!=null) // view mode
			{	int offset=scrollY+AppState.screenHeight-2*fontHeight;
				// Scrolls at most 20 pixels, less when that would pass the image bottom, so
				// scrollY never overshoots.
				if(image.getHeight()>offset)
				{	if(image.getHeight()-offset<20)
						scrollY+=image.getHeight()-offset;
					else scrollY+=20;
				}
			}
		}
		((Canvas) canvas).repaint();
	}

	// Move the Selection box
	public final void moveUp()
	{	synchronized(this)
		{	if(mode==0) // File select mode
			{	if(selected>0) --selected;
			}
			else if(mode==1) // view mode
			{	if(scrollY>0)
				{	if(scrollY>20) scrollY-=20;
					else scrollY=0;
				}
			}
		}
		((Canvas) canvas).repaint();
	}

	// scroll horizontally
	public final boolean scrollLeft(){
		// Caller repaints only when this returns true, unlike moveUp and moveDown which repaint
		// themselves.
		boolean repaint=false;
		synchronized(this)
		{ if(mode==1 && scrollX>0){
		  		if(scrollX>20) scrollX-=20;
					else scrollX=0;
					repaint=true;
				}
		}
		return repaint;
	}
	/**
	 * Steps right by up to 20 pixels, stopping where the image's right edge meets the list width.
	 */
	public final boolean scrollRight(){
		boolean repaint=false;
		synchronized(this)
		{	if(mode==1 && image!=null && scrollX+listWidth<image.getWidth())
				{ if(image.getWidth()-scrollX-listWidth>20)
						scrollX+=20;
					else scrollX+=image.getWidth()-scrollX-listWidth;
					repaint=true;
				}
		}
		return repaint;
	}

	// select pending data (mode sensitive)
	public final void select()
	{	synchronized(this)
		{	if(items.size()==0)
			{	canvas.showAlert("Ooops. Unfortunately your Phone does not support taking pictures from the storage.",
					43,"Info", 0, AppState.alertIcon, 20);
				((Canvas) canvas).repaint();
				// An empty list means the roots could not be listed, so there is nothing to
				// select.
				return;
			}
			int n=((FileEntry)items.elementAt(selected)).type;
			// Type codes: 32 directory, 33 image, 34 mp3, 35 other, 36 back entry.
			if(n==32) // directory
			{	// if currently shown selection is a directory, add this directory
				// to the path, and set state to query the path's contents
				currentPath = ((FileEntry)items.elementAt(selected)).path;
				// The entered directory becomes the top of pathStack, which case 1 of run() uses
				// for the back entry.
				pathStack.addElement(currentPath);
				state=1;
			}
			else if(n==36) // back entry
			{	// browse to ..
				if(((FileEntry)items.elementAt(selected)).path==null)
				{
					// A null back path marks the first level below a root, so going back lists the
					// roots again.
					state=0; // no ".." means from directory above system root
				}
				else
				{
					// Drops the current directory, then the new top becomes the path to list.
					pathStack.removeElementAt(pathStack.size()-1);
					currentPath=pathStack.elementAt(pathStack.size()-1).toString();
	   				state=1;
				}
			}
			else if(n==33) // image
			{	// image: view mode, for confirmation
				mode=1;
				// Sets mode before the read so paint shows status text until imageData arrives.
				state=2;
				currentPath = ((FileEntry)items.elementAt(selected)).path;
			}
			// notify() needs the monitor held, which the enclosing synchronized block provides.
			try
			{	notify(); // wake up and do something =)
			}
			catch(Exception e){}
		}
	}

	/**
	 * Worker loop: performs the job named by state, sets state to -1, repaints, and then waits for
	 * the next command.
	 */
	public final void run()
	{	Enumeration items;
		int n;
		String url=null;
		String entryName;
		FileConnection fc;
		while(true) // process forever, restart when commanded (see #state)
		{	switch(state)
			{	// get root list (items)
				case 0: // get available directories for display
					pathStack.removeAllElements();
					try{
						// capture all directories available
						items = FileSystemRegistry.listRoots();
						this.items.removeAllElements();
						while(items.hasMoreElements())
						{	entryName=(String)items.nextElement();
							n=entryName.length();
							// Only short root names are kept as drive entries; longer roots are
							// skipped.
							if(n<5)
							{	this.items.addElement(new FileEntry(32,0,
								entryName,entryName)); // file item representing a dorectory (e.g. e:, f:)
							}
						}
					}catch(SecurityException se) {
						canvas.showAlert("MIDlet needs to be signed to be able to retrieve photos from the storage."
							,AppState.errorType,"Error", 0, AppState.alertIcon, 21);
						}
					catch(Exception e){
						canvas.showAlert("Ooops. Unfortunately your Phone does not support taking pictures from the storage."
							,AppState.errorType,"Error", 0, AppState.alertIcon, 21);
					}
					// Set after any failure too, so a failed listing never loops.
					state=-1;
					break;
				case 1: // pooled enumeration of selected directory
					url=currentPath;
					fc=null;
					// Each new listing starts with the selection on the back entry at index 0.
					selected=0;
					try{
						// list the contents of the selected directory
						fc = (FileConnection)Connector.open(rootUrl+url, Connector.READ);
						items = fc.list();
						this.items.removeAllElements();
						// The back entry always comes first; at one level deep its path is null so
						// select() returns to the roots.
						if(pathStack.size()==1) // special case: go to ..., make null
							this.items.addElement(new FileEntry(36,0,null,"..."));
						else this.items.addElement(new FileEntry(36,0,
							pathStack.elementAt(pathStack.size()-1).toString(),"..."));
						while(items.hasMoreElements())
						{	entryName=(String)items.nextElement();
							// 32=directory, 34=mp3, 33=image, 36=back, 35=other
							this.items.addElement(new FileEntry(
									entryName.toLowerCase().endsWith("/")?32
									:entryName.toLowerCase().endsWith(".mp3")?34
									:entryName.toLowerCase().endsWith(".gif")
										|| entryName.toLowerCase().endsWith(".jpeg") || entryName.toLowerCase().endsWith(".jpg")  
										?33 // file type
									:entryName.toLowerCase().endsWith("...")?36:
									35,0, // icon no
									url+entryName,entryName));
						}
					}
					catch(Exception e){
						canvas.showAlert(e.toString()
							,AppState.errorType,"Error", 0, AppState.alertIcon, 21);
					}
					finally{
						try{
							if(fc!=null) fc.close();
						}catch(Exception e){}
					}
					state=-1;
					break;
				case 2: // read image into byte array
					// read this file into the images byte array buffer
					try {
						// get file data
						byte[] data = readFile(currentPath);
						// imageData is set only after the image is decoded; if decoding throws,
						// imageData is cleared so paint shows the status text.
						image=Image.createImage(data, 0, data.length);
						imageData = data;
					} catch(Exception e){
						imageData=null;
						status=e.getMessage();
					} 
					// Scroll offsets reset for each newly read image.
					state=-1;scrollY=0;scrollX=0;
					break;
				default: // wait
					synchronized(this)
					{	try{
							// Timed wait also lets the loop recheck state if a notify was missed.
							wait(30000); // wait up to 30 seconds for a command
						} catch(Exception e){}
					}
			}
			((Canvas) canvas).repaint();
		}
	}
}
