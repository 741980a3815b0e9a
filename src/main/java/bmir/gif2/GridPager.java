/*
 * Lays out a list of names as a scrolling grid of icons, keeps a 1-based cursor into that list,
 * and loads each name's icon pixels through a two-level cache. getEntry looks in the Hashtable
 * first and falls back to one record store per name, while addEntry decodes an image, caches its
 * pixels and writes the entry plus one alias store per word of its screen name. Aliases are cached
 * as name Strings and stored as records without pixel data, so lookups follow them one step to the
 * full entry. paint and the navigation methods share selected and page, where page is the list row
 * shown in the top grid row, not a screen number. Where both cache and storeLock are held, cache
 * is locked first.
 */
package bmir.gif2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import platform.RecordStoreHelper;
import bmir.client.com.projectgoth.Roshan.ChatCanvas;
import bmir.client.com.projectgoth.Roshan.UiUtil;

//paged grid of icons with a selection cursor; entries are cached in memory and in record stores
public final class GridPager
{
    /**
     * Shared by every instance; each constructor call and updateLayout overwrite them. The grid
     * leaves two cells of margin, e.g. screenWidth 240 with iconSize 16 gives cellSize 19 and
     * 240/19 - 2 = 10 columns.
     */
    private static int columns;
    private static int rows;
    /**
     * 1-based index into names of the highlighted cell; it can point past the last name, which
     * getSelectedName guards against.
     */
    private int selected = 1;
    /**
     * 1-based row of names shown in the top grid row, so the first visible index is
     * (page-1)*columns+1; navigation moves it by single rows or by rows-1.
     */
    private int page = 1;

    //maps a name to its ContactRecord, and each alias to the name it belongs to
    public static Hashtable cache = new Hashtable();

    private ChatCanvas owner;

    public static Vector names = new Vector();
    /**
     * Second keyword list, tried by matchKeywords only when no entry of names matches at a
     * position.
     */
    public static Vector extraNames = new Vector();
    public String title = null;

    /**
     * Read from ChatCanvas.iconSize once at class load; only updateLayout refreshes it, the
     * constructor does not.
     */
    private static int cellSize = ChatCanvas.iconSize + 3;

    /**
     * Scratch streams and store reused by serialize, deserialize, saveEntry and loadEntry; being
     * static, each use sits under the class lock or storeLock.
     */
    private static ByteArrayInputStream inBuffer = null;
    private static DataInputStream dataIn = null;
    private static ByteArrayOutputStream outBuffer = null;
    private static DataOutputStream dataOut = null;
    private static RecordStore store = null;
    private static final Object storeLock = new Object();
    private static ContactRecord entry = null;
    /**
     * Per-cell working state of paint, reset at the start of each paint.
     */
    private static int index = 0;
    private static boolean needsPlaceholder = true;
    /**
     * Keeps owner for the setInputText calls made by paint and recomputes the shared grid size
     * from the current screen.
     */
    public GridPager(ChatCanvas owner)
    {
        this.owner = owner;
        columns = ChatCanvas.screenWidth / (cellSize ) - 2;
        rows = ChatCanvas.screenHeight / (cellSize ) - 2;

    }
    
    public static void updateLayout()
    {
        // Call after ChatCanvas.iconSize or the screen size changes, since cellSize is otherwise
        // fixed at class load.
        cellSize = ChatCanvas.iconSize + 3;
        columns = ChatCanvas.screenWidth / (cellSize ) - 2;
        rows = ChatCanvas.screenHeight / (cellSize ) - 2;
    }
    
    /**
     * Scans text left to right and at each position takes the first keyword from names, or failing
     * that from extraNames, that starts there, then skips past it. Matches are joined with single
     * spaces and one already contained in the result is not added again; null means nothing
     * matched. Example: names {"hi","bob"}, text "hi bob hi" gives "hi bob".
     */
    public static String matchKeywords(String text)
	{
    	synchronized (names)
    	{
			synchronized(extraNames)
			{

            	String found = null;

			for(int i=0; i<text.length(); i++)
			{
				boolean matched = false;

				for(int c=0; c<names.size(); c++)
				{
					String n = names.elementAt(c).toString();
					if(!text.startsWith(n, i))
					continue;
					if(found == null)
						found = n;
					else if(found.indexOf(n) < 0)
						found = found + " " + n;
					
					// Leaves i on the match's last character so the loop's i++ resumes just after
					// it; keywords overlapping a match are not reported.
					i = i + n.length() - 1;
					matched = true;
					break;
				}
				
				// At the same position a keyword from names wins over extraNames.
				if(matched)
				{
					continue;
				}

				for(int l=0; l<extraNames.size(); l++)
				{
					String n = extraNames.elementAt(l).toString();
					if(!text.startsWith(n, i))
					continue;
					if(found == null)
						found = n;
					else if(found.indexOf(n) < 0)
						found = found + " " + n;
					i = i + n.length() - 1;
					break;
				}
			
			}
			return found;
			}
    	}
  }   
    
    public synchronized final String getSelectedName()
    {
        // Returns "" instead of throwing when the cursor is past the end, e.g. 7 names, 5 columns,
        // selected 3, then nextRow gives 8.
        return (selected - 1 > names.size() - 1) ? "" : names.elementAt(selected-1).toString();
    }
    
  	/**
  	 * Deletes every record store listed by RecordStoreHelper.listStores(57, 3) whose name is not
  	 * one of the fixed names below; a store that fails to delete is skipped. Returns false only if
  	 * building the list or the loop throws. saveEntry calls it to free space when a store is full.
  	 */
  	public static boolean pruneSettings()
    {
		try
		{
			Vector valid = new Vector();
			Vector curr = new Vector();
	
			valid.addElement("Save Password");
			valid.addElement("Sound");
			valid.addElement("Google Talk");
			valid.addElement("MSN");
			valid.addElement("Yahoo!");
			valid.addElement("Show offline contacts");
			valid.addElement("AIM");
			valid.addElement("Camera Settings");
			valid.addElement("Camera Calibration");
			valid.addElement("TCP");
			valid.addElement("Emoticons");
			valid.addElement("Emoticon Size");
			valid.addElement("Sign in as Invisible");
			valid.addElement("Background");
			valid.addElement("Wallpaper");
			valid.addElement("&width=120&height=160");
			valid.addElement("&width=240&height=320");
			valid.addElement("&width=288&height=352");
			valid.addElement("&width=480&height=640");
			valid.addElement("&width=160&height=120");
			valid.addElement("&width=320&height=240");
			valid.addElement("&width=352&height=288");
			valid.addElement("&width=640&height=480");
			valid.addElement("Server");
			valid.addElement("Port");
			valid.addElement("SignIn");
			String[] records = RecordStoreHelper.listStores(57, 3);
			for(int i=0; i<records.length; i++)
			{
				curr.addElement(records[i]);
			}
			
			for(int i=0; i<curr.size(); i++)
			{
				if(!valid.contains(curr.elementAt(i).toString()))
				{
					try
					{
						RecordStoreHelper.deleteStore(curr.elementAt(i).toString(), 57, 3);
					} catch (Exception e2)
					{
					}
				}
			}
		} catch (Exception e)
        {
            return false;
        }

        return true;
    }
    
    /**
     * Record layout: an int flag, then name and label as UTF; flag 1 adds address, a pixel count
     * and that many ints, while flag 0, used when values is null as for aliases, stops after
     * label. Returns null if any write throws.
     */
    private static synchronized byte[] serialize(ContactRecord entry)
    {
        try
        {
            outBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(outBuffer);

            // write out bytes to data stream
            
            if(entry.values != null)
            {
                dataOut.writeInt(1);
                dataOut.writeUTF(entry.name);
                dataOut.writeUTF(entry.label);
                dataOut.writeUTF(entry.address);
                int len = entry.values.length;
                dataOut.writeInt(len);
                for(int i=0; i<len; i++)
                	dataOut.writeInt(entry.values[i]);
            } else
            {
                dataOut.writeInt(0);
                dataOut.writeUTF(entry.name);
                dataOut.writeUTF(entry.label);

            }
            
            dataOut.flush();
            // Taken before the finally closes the streams; closing a ByteArrayOutputStream does
            // not affect its bytes.
            return outBuffer.toByteArray();
        } catch (Exception e) {
            return null;
        }
        finally {
            // close the streams
            try {
                if (outBuffer != null) {
                    outBuffer.close();
                }

                if (dataOut != null) {
                    dataOut.close();
                }
            }
            catch (Exception e) {
            }
        }

    }
    /**
     * Reverses serialize, treating any non-zero flag as the full layout. Truncated or malformed
     * data makes a read throw, and null is returned.
     */
    private static synchronized ContactRecord deserialize(byte[] data)
    {
        try
        {
            entry = null;
            inBuffer = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(inBuffer);
            entry = new ContactRecord();

            int cellVersion=dataIn.readInt();
            if((cellVersion)!=0)
            {
                entry.name = dataIn.readUTF();
                entry.label = dataIn.readUTF();
                entry.address = dataIn.readUTF();
                int len = dataIn.readInt();
                entry.values = new int[len];
                for(int i=0; i<len; i++)
                	entry.values[i] = dataIn.readInt();
            }
            else
            {
                entry.name = dataIn.readUTF();
                entry.label = dataIn.readUTF();
            }
        } catch(Exception e) {
            return null;
        }
        finally
        {
             try {
                if (inBuffer != null) {
                    inBuffer.close();
                }

                if (dataIn != null) {
                    dataIn.close();
                }
            }
            catch (Exception e) {
            }


        }
        return(entry);
    }
    /**
     * Writes one record into a store of its own: entries with pixels go to a store named by name,
     * aliases (r null) to a store named by scrName. Returns false only when the store is full,
     * after pruneSettings ran; other failures are printed and still return true.
     */
    private static boolean saveEntry(String name, String scrName, String label, int[] r)
    {
        synchronized(storeLock)
        {
            store = null;

            try {
                ContactRecord contact = new ContactRecord(name, scrName, label, r);
                byte[] data = serialize(contact);
                //entries with image data are stored under their name, aliases under the alias
                store = RecordStoreHelper.openStore((r!=null)?name:scrName, true, 57, 3);
                // Each store holds just record 1, added on the first save and overwritten
                // afterwards, which is the record loadEntry reads.
                if(store.getNumRecords() == 0)
                {
                    store.addRecord(data, 0, data.length);
                }
                else
                    store.setRecord(1, data, 0, data.length);
                

            } catch (RecordStoreFullException e)
            {
                // Frees space by deleting unlisted stores; the failed save is not retried.
                pruneSettings();
                return false;
            } catch (Exception e)
            {
                RecordStoreHelper.out.println("ex:" + e);
                return true;
            }
            finally
            {
                // Runs on every path, including the early returns above.
                ChatCanvas.closeStore(store);
            }
            return true;
        }
    }
    /**
     * Does nothing if url is already cached or stored. Otherwise each space-separated word of
     * scrName is cached as an alias pointing to url and saved as its own store, then the image is
     * decoded, its top-left iconSize x iconSize ARGB pixels are kept, and the full entry is cached
     * and saved. A failed alias save stops the method before the image is handled.
     */
    public static void addEntry(String url, String scrName, String label, byte[] imageData)
	{
    	synchronized(cache)
        {
    		    		
    		if(scrName != null)
    			scrName = scrName.trim();
    		
            if(getEntry(url) == null)
            {    
            	if(scrName != null)
            	{
		            //split on spaces
		            for(int i=0, j=0; i<scrName.length(); j++)
		            {
		            	// Example: "Ann Lee" gives j=3, word "Ann", i=4; then indexOf returns -1,
		            	// j=7, word "Lee", and i=8 ends the loop.
		            	j = scrName.indexOf(" ", i);
		            	if(j == -1)
		            		j = scrName.length();
		            	String s = scrName.substring(i,j);
		            	cache.put(s, url);
		                if(!saveEntry(url, s, null, null))
		                {
		                	RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
		                	return;
		                }		            		
		            	i=j+1;
		            }				
            	}
            	Image image = ImageUtil.createImage(imageData);				
                int[] r = new int[ChatCanvas.iconSize * ChatCanvas.iconSize];
                image.getRGB(r, 0, ChatCanvas.iconSize, 0, 0, ChatCanvas.iconSize, ChatCanvas.iconSize);
                // Cached before saving, so the entry stays in memory even when the save fails.
                cache.put(url, new ContactRecord(url, scrName, label, r));
                if(!saveEntry(url, scrName, label, r))
                	return;
            }				

        }
    }	
    /**
     * Puts a record into the memory cache only: nothing is written to a record store and no alias
     * keys are added. displayName fills the label position used by the constructor call in
     * saveEntry.
     */
    public static void putCachedEntry(String name, int[] values, String label, String displayName)
    {
        synchronized(cache)
        {
            cache.put(name,new ContactRecord(name, null, displayName, values));
        }

    }
    /**
     * Opens an existing store (create flag false) and decodes record 1; a missing store, missing
     * record or bad data all yield null.
     */
    private static ContactRecord loadEntry(String name)
    {
        synchronized(storeLock)
        {
            ContactRecord contact = null;
            store = null;

            try {
                store = RecordStoreHelper.openStore(name, false, 57, 3);
                byte[] data = store.getRecord(1);
                contact = deserialize(data);

            } catch (Exception e) {
                return null;
            } finally
            {
                ChatCanvas.closeStore(store);
            }
            return contact;
        }
    }
    
    /**
     * A cached String is an alias, followed once to its name, and that name's cached record is
     * returned, null if the target isn't cached. On a miss the store named name is loaded; a
     * record with pixels is cached, and one without pixels is an alias whose name field points at
     * the full entry's store, which is then loaded and cached under its own name. Each word of the
     * entry's label is then registered as an alias.
     */
    public static ContactRecord getEntry(String name)
    {
        synchronized (cache) {
            //<name, contactrecord>
            ContactRecord entry;
            if (cache.containsKey(name)) {
            	if(cache.get(name) instanceof String)
            		name = cache.get(name).toString();
                return (ContactRecord) cache.get(name);
            }
            if ((entry = loadEntry(name)) == null) {
                return null;
            }
            if(entry.values != null)
            {
                cache.put(name, entry);
                // A full entry with no label has no alias words to index, so it is returned here.
                if(entry.label == null || (entry.label!=null&&entry.label.length()==0))
                    return entry;
            } else
            {
                entry = loadEntry(entry.name);
                if (entry == null) {
                    return null;
                }
                cache.put(entry.name, entry);
            }
            

            // Same single-space split as addEntry: label "Ann Lee" maps keys "Ann" and "Lee" to
            // entry.name.
            for(int i=0,j=0; i<entry.label.length(); j++)
            {
            	j = entry.label.indexOf(" ", i);
            	if(j == -1)
            		j = entry.label.length();
            	String s = entry.label.substring(i,j);
            	cache.put(s, entry.name);
            	i=j+1;
            }

            
            return (ContactRecord)cache.get(entry.name);
        }
    }
    /**
     * Clears the screen and walks rows x columns cells, cell (r,c) showing the name at 1-based
     * index (page+r-2)*columns+c; with 5 columns and page 3 the top row shows 11 to 15. Each cell
     * draws its entry's pixels, or a dotted placeholder when none were drawn. The selected cell
     * gets a double frame, its icon is repeated near the bottom-left, and "[address] name" is
     * written below the grid; arrows show when rows exist above or below.
     */
    public final void paint(Graphics g)
    {
        synchronized(names)
        {
        	
        	
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);

        // Centres the grid horizontally on the screen and vertically within
        // ChatCanvas.contentHeight.
        int xo = (ChatCanvas.screenWidth - columns * cellSize) / 2;
        int yo = (ChatCanvas.contentHeight - rows * cellSize) / 2;
        g.setColor(0xffffff);
        g.fillRect(0,0,ChatCanvas.screenWidth,ChatCanvas.screenHeight);
        g.setColor(0x000000);
        int x = xo;
        int y = yo;
        index = 0;
        needsPlaceholder = true;
        
		String selectedName = null;
		int[] imgData = null;
        int currPage = page;
        
        for(int r = 1; r <= rows; r++)
		{
            for(int c = 1; c <= columns; c++)
			{
				String value;
				ContactRecord contact=null;
				
                index = ((currPage-1) * columns) + (c);
                if(index <= names.size())
                {
				    value=names.elementAt(index - 1).toString();
				    //retrieve the image from the cache
                    String id = value;
                    contact = getEntry(id);

                    if(contact != null)
                    	imgData = contact.values;
				
                    if(imgData != null)
                    {
                        // A 144-value array is drawn as 12 x 12 pixels; any other length is drawn
                        // as iconSize x iconSize.
                        if(imgData.length == 12 * 12)
                            g.drawRGB(imgData, 0, 12, x, y, 12, 12, true);
                        else
                            g.drawRGB(imgData, 0, ChatCanvas.iconSize, x, y, ChatCanvas.iconSize, ChatCanvas.iconSize, true);

                        needsPlaceholder = false;
                    } else {
                        // A name with no pixel data is handed to owner.setInputText instead of
                        // being drawn.
                        owner.setInputText(names.elementAt(index-1).toString());
                    }
                } else {
                	contact = null;
                }

                if(needsPlaceholder)
				{
					g.setColor( 0xcccccc );
					g.setStrokeStyle(Graphics.DOTTED);
					g.drawRect(x, y, ChatCanvas.iconSize, ChatCanvas.iconSize);
					g.setStrokeStyle(Graphics.SOLID);
                    g.setColor( 0x000000 );
                }
                // Reset for the next cell, since only a drawn image clears it.
                needsPlaceholder = true;
                if(selected == index)
				{
					//draw bounding box around the selected cell and remember its name
					g.drawRect(x-2, y-2, cellSize, cellSize);
                    g.drawRect(x-3, y-3, cellSize + 2, cellSize + 2);
					if(imgData != null)
					{
					if(imgData.length == 12 * 12)
						g.drawRGB(imgData, 0, 12, xo, ChatCanvas.screenHeight - yo - cellSize, 12, 12, true);
					else
						g.drawRGB(imgData, 0, ChatCanvas.iconSize, xo, ChatCanvas.screenHeight - yo - cellSize, ChatCanvas.iconSize, ChatCanvas.iconSize, true);
					}					
					
					if(contact != null)
					selectedName = '['+ChatCanvas.truncateText(contact.address, ChatCanvas.screenWidth/2, g)+"] "+contact.name;

				}
				// imgData outlives the cell, so it is cleared here; otherwise a name without a
				// record would reuse the previous cell's pixels and selection preview.
				imgData = null;
                x+= cellSize;
            }
            // Advances the list row together with the grid row.
            currPage++;
            y+= cellSize;
            x = xo;
        }
        
        
        if(selectedName != null)
		g.drawString(selectedName, xo + cellSize, y, Graphics.TOP | Graphics.LEFT);
        if(page > 1)
        {
        ChatCanvas.drawArrowUp(g, xo + (columns<<4), yo);
        }
        // True when names extend past the last visible index, (page-1)*columns + rows*columns.
        if((page-1) * columns + (rows * columns) < names.size())
        {
		  ChatCanvas.drawArrowDown(g, xo + (columns<<4), (yo + ((rows-1)<<4))+6);
        }
        }
    }

    /**
     * Moves the cursor up one row. If it is in the top visible row (index at most page*columns)
     * the view first scrolls up one row, or the move is refused on page 1. Example: columns 5,
     * page 3, selected 12: 15 >= 12, so page becomes 2 and selected 7.
     */
    public final boolean previousRow()
    {
        synchronized(this)
        {
            if(page * columns >= selected )
            {
                if(page == 1)
                    return(false);

                page--;

            }
            selected -= columns;
            return(true);
        }
    }
    /**
     * Moves down one row without scrolling while the cursor is above the last visible row, i.e. at
     * most (page+rows-2)*columns. From the last row it scrolls one row, unless that row already
     * ends past names.size(), which returns false. Example: columns 5, rows 3, page 1, selected 7:
     * 10 >= 7, so selected becomes 12.
     */
    public final boolean nextRow()
    {
        synchronized(this)
        {
            if((page + rows-2) * columns >= selected)
            {
                selected += columns;
            }
            else
            {
                if(((page + rows-1) * columns) > names.size())
                  return(false);

                page++;
                selected += columns;
            }
            return(true);
        }
    }
    /**
     * At the end of a grid row (selected a multiple of columns) the cursor wraps to the next row's
     * first cell, refused when selected >= names.size(), and scrolls one row when the new index
     * passes the last visible one. Example: columns 5, rows 3, page 1, selected 15 becomes 16 >
     * 15, so page becomes 2.
     */
    public final boolean nextCell()
    {
        synchronized(this)
        {
            if((selected % columns) == 0 )
            {
                if(selected >= names.size())
                {
                    return(false);
                }

                selected += 1;
                if((page + rows-1) * columns < selected)
                {
                    page++;
                }
            }
            else
                selected += 1;

            return(true);
        }
    }
    /**
     * At the first cell of a grid row (selected % columns == 1) the cursor wraps to the end of the
     * previous row, refused at index 1, and page drops by one when (page-1)*columns exceeds the
     * new index.
     */
    public final boolean previousCell()
    {
        synchronized(this)
        {
            if((selected % columns) == 1 )
            {
                if(selected <= 1)
                {
                    return(false);
                }

                selected -= 1;
                if((page-1) * columns > selected)
                {
                    page--;
                }
            }
            else
                selected -= 1;

            return(true);
        }
    }
    /**
     * Scrolls forward by rows-1 rows so the old bottom row becomes the new top row, and puts the
     * cursor on its first cell; refused when the last visible row already ends past names.size().
     * When less than a further full screen remains, page comes from UiUtil.ceilDiv(names.size(),
     * columns) instead. Example: columns 5, rows 3, 40 names, page 1: 30 < 40, so page 3 and
     * selected 11.
     */
    public final boolean nextPage()
    {
        synchronized(this)
        {
            if((page + rows -1) * columns  > names.size())
                return(false);

			if((page + 2*rows -1) * columns  < names.size())
            {
                page = page + rows -1;
                selected = ((page -1) * columns) + 1;
            }
            else
            {
				page = ((UiUtil.ceilDiv(names.size(), columns)))- rows + 1;
                selected = ((page -1) * columns) + 1;
            }

            return(true);
        }
    }
    /**
     * Scrolls back by rows-1 rows, clamping to page 1 and selected 1 when that would reach row 1
     * or above; otherwise the cursor goes to the first cell of the new top row. Example: rows 3,
     * columns 5, page 6: 4 > 1, so page 4 and selected 16.
     */
    public final boolean previousPage()
    {
        synchronized(this)
        {
            if(page == 1)
                return(false);
            if((page - rows + 1) <= 1)
            {
                page = 1;
                selected = 1;
            }
            else
            {
                page = page - rows +1;
                selected = ((page -1) * columns) + 1;
            }

            return(true);
        }
    }

}
