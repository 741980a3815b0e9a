/*
 * Runs as a background thread that browses the device file system and decodes a chosen image for
 * preview, while the UI thread drives it through select and the scroll methods. Those methods
 * change shared state (mIndex, mMode, mTask, mCurrentPath, mPathStack), and select wakes the
 * thread with notify. run then performs the requested task, sets mTask to -1 and repaints
 * mDisplay. paint reads the same state: mMode 0 draws mFiles around mIndex, and mMode 1 draws the
 * loaded image at its scroll offsets. Nothing is listed or loaded until the thread has been
 * started.
 */
package bmir.chatui;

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

import bmir.chatui.com.projectgoth.Roshan.MainCanvas;
import bmir.chatui.com.projectgoth.Roshan.UiUtil;

/**
 * Background thread that browses the device file system and previews images.
 */
public final class FilePicker extends Thread
{

 /**
  * Repainted after every run pass and every scroll step, and used to show error and info messages.
  */
 private MainCanvas mDisplay;
 /**
 * Entries of the directory currently shown.
 */
 private Vector mFiles = new Vector();
 /**
 * Prefix of every file URL.
 */
 private static String sRootUrl = "file:///";
/**
 * Directories entered so far, the current one last.
 */
private Vector mPathStack = new Vector();
 /**
  * Position in mFiles of the highlighted entry; run sets it back to 0 before each directory
  * listing.
  */
 private int mIndex = 0;
 private int mFontHeight;
 private int mRowHeight;
 /**
  * Width of the list, and of the visible part of a previewed image; it leaves a column mFontHeight
  * wide on the right for the scroll arrows.
  */
 private int mListWidth;
 private int mMargin;
 /**
  * Pixel scroll offsets of the previewed image; the scroll methods move them in steps of at most
  * 20, and run resets both to 0 after each load.
  */
 private int mImageOffsetY;
 private int mImageOffsetX;
 /**
 * mMode: 0 file list, 1 image preview.
 * mTask: 0 list roots, 1 list directory, 2 load image, -1 idle.
 */
 public int mMode,mTask;
	private String mCurrentPath;
	 /**
	  * Non-null only after the last load decoded into mImage; paint uses it to choose between the
	  * image and mStatus.
	  */
	 public byte[] mData;
	 private Image mImage;
	 /**
	  * Shown in the preview while mData is null; a failed load replaces it with the error text.
	  */
	 public String mStatus = "Processing...";

    /**
     * Instantiates a new file picker.
     * 
     * @param display
     *            The canvas to repaint and report errors on.
     */
    public FilePicker(final MainCanvas display)
    {
        super();
        mDisplay = display;
        mFontHeight = MainCanvas.mDefaultStyle.getFont().getHeight();
        mRowHeight = MainCanvas.mTitleFont.getHeight() + 4;
        mListWidth = MainCanvas.mScreenWidth - mFontHeight;
        mMargin = 4;
        mMode = 0;
    }

/**
 * Loads a file below the root URL; files larger than 150 KB are refused.
 * 
 * @param fpath
 *            The path below the root URL.
 * 
 * @return The file contents.
 */
	private static byte[] loadFile(final String fpath) throws Exception
	{
			FileConnection fc = null;
			InputStream is = null;
			ByteArrayOutputStream bos = null;
			try
			{
				fc = (FileConnection)Connector.open(sRootUrl + fpath,
						Connector.READ);
				// 153600 is 150 × 1024, so anything over 150 KB is refused before any byte is
				// read.
				if((int)fc.fileSize() > 153600)
					throw new Exception("File size too large.");
				is = fc.openInputStream();
				bos = new ByteArrayOutputStream();
				int b = 0;
				// Copies one byte per read call until read returns -1 at end of file.
				while((b = is.read()) != -1)
					bos.write(b);
				return bos.toByteArray();
			}
			catch(Exception ex)
			{
				// Any failure, including the size check, is rethrown as a plain Exception carrying
				// only the message, which run then shows as mStatus.
				throw new Exception(ex.getMessage());
			}
			finally
			{
				// Each resource is closed in its own try, so a failing close does not skip the
				// later ones.
				if(is != null)
					try
					{
						is.close();
					}
					catch(Exception ignored)
					{
					}
				if(fc != null)
					try
					{
						fc.close();
					}
					catch(Exception ignored)
					{
					}
				if(bos != null)
					try
					{
						bos.close();
					}
					catch(Exception ignored)
					{
					}
			}
		}

    /**
     * Paint.
     * 
     * @param g
     *            The graphics to draw on.
     */
    public final void paint(final Graphics g)
    {
        UiUtil.fillBackground(g, MainCanvas.mScreenWidth, MainCanvas.mScreenHeight);
        if(mMode == 0 && mFiles.size() > 0)
        {
            // The highlighted row is centred vertically: with a screen height of 320 and
            // mRowHeight 20, i is 150 and the box spans 150 to 170.
            int i = MainCanvas.mScreenHeight / 2 - mRowHeight / 2;
            int j = i;
            UiUtil.drawBox(g, mMargin - 2, mListWidth + 2, i, i + mRowHeight);
            g.drawRGB(MainCanvas.getIconPixels(((FileEntry)mFiles
                    .elementAt(mIndex)).mType), 0, 12, mMargin, MainCanvas.mScreenHeight / 2 - 6, 12, 12, true);
            g.setFont(MainCanvas.mTitleFont);
            g.drawString(MainCanvas.truncateText(((FileEntry)mFiles.elementAt(mIndex)).mLabel,
                    mListWidth - 2 * mMargin
                            - 12, g), 2 * mMargin + 12, MainCanvas.mScreenHeight / 2 - g
                    .getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.setFont(MainCanvas.mDefaultStyle.getFont());
            if(mIndex > 0)
            {
                // Earlier entries are drawn upward from the box, one mFontHeight apart, and
                // drawing stops once a row reaches the top band (i <= mFontHeight).
                for(int k = mIndex - 1; k >= 0; k--)
                {
                    i -= mFontHeight;
                    g.drawRGB(MainCanvas.getIconPixels(((FileEntry)mFiles
                            .elementAt(k)).mType), 0, 12, mMargin, i, 12, 12, true);
                    g.drawString(MainCanvas.truncateText(((FileEntry)mFiles.elementAt(k)).mLabel,
                            mListWidth - 2
                                    * mMargin - 12, g), 2 * mMargin + 12, i, Graphics.TOP
                            | Graphics.LEFT);
                    if(i <= mFontHeight)
                        break;
                }

                MainCanvas.drawUpArrow(g, MainCanvas.mScreenWidth - mFontHeight / 2 - mMargin, j - 4);
            }
            // Later entries start just below the box and go down until a row reaches the last
            // mFontHeight of the screen.
            i = MainCanvas.mScreenHeight / 2 + mRowHeight / 2;
            if(mIndex < mFiles.size() - 1)
            {
                for(int l = mIndex + 1; l < mFiles.size(); l++)
                {
                    g.drawRGB(MainCanvas.getIconPixels(((FileEntry)mFiles
                            .elementAt(l)).mType), 0, 12, mMargin, i, 12, 12, true);
                    g.drawString(MainCanvas.truncateText(((FileEntry)mFiles.elementAt(l)).mLabel,
                            mListWidth - 2 * mMargin
                                    - 12, g), 2 * mMargin + 12, i, Graphics.TOP | Graphics.LEFT);
                    if(i >= MainCanvas.mScreenHeight - mFontHeight)
                        break;
                    i += mFontHeight;
                }

                MainCanvas.drawDownArrow(g, MainCanvas.mScreenWidth - mFontHeight / 2 - mMargin,
                        (MainCanvas.mScreenHeight / 2 + mRowHeight / 2) + 4);
            }
            UiUtil.drawSoftKey(g, "Select File", mFontHeight,
                    true);
            return;
        }
        if(mMode == 1)
        {
            // A non-null mData means mImage decoded, so the image is drawn below the top band,
            // shifted by the scroll offsets.
            if(mData != null)
                g.drawImage(mImage, -mImageOffsetX, mFontHeight
                        - mImageOffsetY, Graphics.LEFT
                        | Graphics.TOP);
            else
            {
                g.setColor(0, 0, 0);
                g.drawString(mStatus, MainCanvas.mScreenWidth / 2,
                        MainCanvas.mScreenHeight / 2 - (g.getFont().getHeight() + 4) / 2, Graphics.HCENTER
                                | Graphics.TOP);
            }
            UiUtil.drawSoftKey(g, "Confirm", mFontHeight,
                    true);
            if(mData != null)
            {
            // Each arrow appears only when the image extends beyond the visible area in that
            // direction; the visible height is the screen minus two font heights.
            if(mImageOffsetY != 0)
            MainCanvas.drawUpArrow(g, mListWidth
                    + mFontHeight / 2, mFontHeight
                    + 4);
            if((mImageOffsetY + MainCanvas.mScreenHeight) - 2* mFontHeight < mImage.getHeight())
               MainCanvas.drawDownArrow(g, MainCanvas.mScreenWidth
               - mFontHeight / 2, MainCanvas.mScreenHeight - 2 * mFontHeight);
            if(mImageOffsetX > 0)
                MainCanvas.drawLeftArrow(g, 2, MainCanvas.mScreenHeight - 2 * mFontHeight
                        + 6);
            if(mImageOffsetX + mListWidth < mImage.getWidth())
                MainCanvas.drawRightArrow(g, mListWidth, MainCanvas.mScreenHeight
                        - 2 * mFontHeight + 6);
            }
        }
    }

 /**
 * Scroll down.
 */
 public final void scrollDown()
 {
 synchronized(this)
 {
     if(mMode == 0)
     {
         if(mIndex < mFiles.size() - 1)
             mIndex++;
     } else
 
         if(mMode == 1 && mImage != null)
         {
             // i is the image row at the bottom of the view. With height 500, screen 320 and
             // mFontHeight 16, it starts at 288, so the offset grows by 20. At offset 200, i is
             // 488 and only 12 rows are left, so the offset grows by 12 and the image bottom lines
             // up exactly.
             int i = (int)(mImageOffsetY + MainCanvas.mScreenHeight) - 2* mFontHeight;
             if(mImage.getHeight() > i)
                 if(mImage.getHeight() - i < 20)
                     mImageOffsetY += mImage.getHeight()
                             - i;
                 else
                     mImageOffsetY += 20;
         }
 }
     // The repaint is requested after the lock is released, so paint never waits on this monitor.
     mDisplay.repaint();
 }

 /**
 * Scroll up.
 */
 public final void scrollUp()
 {
 synchronized(this)
 {
     // In preview mode the offset drops by 20, or to 0 when 20 or less remains.
     if(mMode == 0)
     {
         if(mIndex > 0)
             mIndex--;
     } else

         if(mMode == 1)
             if(mImageOffsetY > 0)
                 if(mImageOffsetY > 20)
                     mImageOffsetY -= 20;
                 else
                     mImageOffsetY = 0;
 }
     mDisplay.repaint();
 }

 public final boolean scrollLeft()
 {
 synchronized(this)
 {
     if(mMode == 1)
         if(mImageOffsetX > 0)
         {
             // Returns true only when the view actually moved, so the caller can tell whether the
             // key was used.
             if(mImageOffsetX > 20)
                 mImageOffsetX -= 20;
             else
                 mImageOffsetX = 0;
             return true;
         }
     return false;
 }
 }
 
 public final boolean scrollRight()
 {
 synchronized(this)
 {
     if(mMode == 1 && mImage != null)
         if(mImageOffsetX + mListWidth < mImage.getWidth())
         {
             // With image width 300 and mListWidth 224, offset 0 leaves 76 pixels, so it grows by
             // 20. At offset 60 only 16 remain, so it grows by 16 to 76, and 76 + 224 reaches the
             // right edge.
             if(mImage.getWidth() - mImageOffsetX - mListWidth > 20)
                 mImageOffsetX += 20;
             else
                 mImageOffsetX += mImage.getWidth() - mImageOffsetX - mListWidth;
             return true;
         }
     return false;
 }
 }

 /**
 * Select.
 */
 public final void select()
	 {
	 // The lock is needed because notify below may only be called by the thread holding this
	 // object's monitor.
	 synchronized(this)
	 {
	     // An empty list means that listing the roots or a directory found nothing or failed.
	     if(mFiles.size() == 0)
	     {
	         mDisplay.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", 43, "Info", 0, MainCanvas.SCREEN_COMMENTS, 20);
	         mDisplay.repaint();
	         return;
	     }
	     int i;
	     // Entry types as run assigns them: 32 directory, 33 image, 34 mp3, 35 other file, 36 the
	     // up entry. Types 34 and 35 leave mTask unchanged.
	     if((i = ((FileEntry)mFiles.elementAt(mIndex)).mType) == 32)
	     {
	         mCurrentPath = ((FileEntry)mFiles.elementAt(mIndex)).mPath;
	         mPathStack.addElement(mCurrentPath);
	         mTask = 1;
	     } else
	
	         if(i == 36)
	         {
	             // A null path marks the up entry at the top directory, so the roots are listed
	             // again.
	             if(((FileEntry)mFiles.elementAt(mIndex)).mPath == null)
	                 mTask = 0;
	             else
	             {
	                 // Pops the current directory, and the parent, now on top of the stack, is
	                 // listed.
	                 mPathStack.removeElementAt(mPathStack.size() - 1);
	                 mCurrentPath = mPathStack.elementAt(mPathStack.size() - 1).toString();
	                 mTask = 1;
	             }
	         } else
	
	             if(i == 33)
	             {
	                 // Switches to preview right away, so paint shows mStatus until the load
	                 // finishes.
	                 mMode = 1;
	                 mTask = 2;
	                 mCurrentPath = ((FileEntry)mFiles.elementAt(mIndex)).mPath;
	             }
	     try
	     {
	         // Wakes run out of its wait so the new mTask is handled at once rather than after the
	         // timeout.
	         notify();
	     }
	     catch(Exception ignored)
	     {
	     }
	 }
	 }

/**
 * Run.
 */
 public final void run()
 {
 do
 {
     // Each pass performs at most one task, sets mTask to -1 and then repaints, so a task runs
     // only once per request.
     if(mTask == 0)
     {
         // Listing the roots starts navigation again, so the directory stack is emptied.
         mPathStack.removeAllElements();
         FilePicker filepicker = this;

         try
         {
             Enumeration roots = FileSystemRegistry.listRoots();
             filepicker.mFiles.removeAllElements();
             do
             {
                 if(!roots.hasMoreElements())
                     break;
                 String s;
                 // Only root names shorter than 5 characters are kept; a 3-character name such as
                 // "E:/" passes.
                 if((s = (String)roots.nextElement()).length() < 5)
                     filepicker.mFiles.addElement(new FileEntry(32, 0, s, s));
             } while(true);
         }
         catch(SecurityException sex)
         {
             // A SecurityException is reported separately from other failures; both leave mFiles
             // empty.
             filepicker.mDisplay.showMessage("MIDlet needs to be signed to be able to retrieve photos from the storage.", MainCanvas.ERROR_TYPE, "Error", 0, MainCanvas.SCREEN_COMMENTS, 21);
         }
         catch(Exception ex)
         {
             filepicker.mDisplay.showMessage("Ooops. Unfortunately your Phone does not support taking pictures from the storage.", MainCanvas.ERROR_TYPE, "Error", 0, MainCanvas.SCREEN_COMMENTS, 21);
         }
         mTask = -1;
     } else
 
     if(mTask == 1)
     {
         String s1 = mCurrentPath;
         FilePicker filepicker1 = this;
         // Resetting the highlight keeps mIndex inside the new list, which always has at least the
         // up entry.
         mIndex = 0;
         FileConnection fc = null;

         try
         {
             fc = (FileConnection)Connector.open(sRootUrl + s1, Connector.READ);
             Enumeration entries = fc.list();
             filepicker1.mFiles.removeAllElements();
             // At the first level below a root, the up entry has a null path so that select
             // returns to the roots; deeper down it carries the current directory.
             if(filepicker1.mPathStack.size() == 1)
                 filepicker1.mFiles.addElement(new FileEntry(36, 0, null, "..."));
             else
                 filepicker1.mFiles.addElement(new FileEntry(36, 0, filepicker1.mPathStack.elementAt(filepicker1.mPathStack.size() - 1).toString(), "..."));
             do
             {
                 if(!entries.hasMoreElements())
                     break;
                 String s2 = (String)entries.nextElement();
                 Vector vector = filepicker1.mFiles;
                 String s4 = s2;
                 String s3;
                 int j;
                 // The type is chosen by lower-case suffix: a trailing "/" means a directory, then
                 // ".mp3", then the gif/jpeg/jpg image endings, then "...", and anything else is
                 // type 35.
                 if((s3 = s2.toLowerCase()).endsWith("/"))
                     j = 32;
                 else

                     if(s3.endsWith(".mp3"))
                         j = 34;
                     else

                         if(s3.endsWith(".gif") || s3.endsWith(".jpeg") || s3.endsWith(".jpg"))
                             j = 33;
                         else

                             if(s3.endsWith("..."))
                                 j = 36;
                             else
                                 j = 35;
                 // The entry's path is the current directory path followed by the listed name, so
                 // entering a subdirectory extends the path.
                 vector.addElement(new FileEntry(j, 0, s1 + s2, s4));
             } while(true);
         }
         catch(Exception ex)
         {
             filepicker1.mDisplay.showMessage(ex.toString(), MainCanvas.ERROR_TYPE, "Error", 0, MainCanvas.SCREEN_COMMENTS, 21);
         }
         finally
         {
             try
             {
                 if(fc != null)
                     fc.close();
             }
             catch(Exception ignored)
             {
             }
         }
         // Set after the finally block, so a failed listing also ends the task.
         mTask = -1;
     } else
     if(mTask == 2)
     {
         try
         {
             byte[] data = loadFile(mCurrentPath);
             // mData is set only after the image is decoded; a failure clears it so paint shows
             // mStatus.
             mImage = Image.createImage(data, 0, data.length);
             mData = data;
         }
         catch(Exception ex)
         {
             mData = null;
             mStatus = ex.getMessage() != null ? ex.getMessage() : ex.toString();
         }
         mTask = -1;
         // A new image always starts at its top-left corner.
         mImageOffsetY = 0;
         mImageOffsetX = 0;
     } else
     {
         synchronized(this)
         {
             try
             {
                 // Idle: waits on this object's monitor for select's notify, or wakes after 30
                 // seconds and loops again.
                 wait(30000L);
             }
             catch(Exception ignored) { }
         }
     }
     // Also runs after each idle wake-up, so the screen is refreshed at least every 30 seconds.
     mDisplay.repaint();
 } while(true);
 }

}
