/*
 * Keeps emoticon images in a static Hashtable and in record stores, and shows them as a scrollable
 * grid from which one is chosen. An entry with pixels is stored under its key, and each of its
 * names gets its own record whose label is that key. getEntry checks the cache first, then loads
 * from record stores and maps every name of the loaded entry back to its key. Each picker tracks a
 * 1-based cursor into names and a 1-based page that is the grid row shown at the top. The move and
 * page methods change these two values, and paint draws from them.
 */
package bmir.chatui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import platform.RecordStoreHelper;
import bmir.chatui.com.projectgoth.Roshan.MainCanvas;
import bmir.chatui.com.projectgoth.Roshan.UiUtil;

public final class EmoticonPicker {
    /**
     * Static layout is shared by all pickers and set by the constructor or recalculateLayout, so a
     * new picker overwrites it for existing ones.
     */
    private static int columns;
    private static int rows;
    private static int cellSize;

    /**
     * 1-based index into names: cursor 1 is names.elementAt(0), which getCurrentName reads as
     * cursor-1.
     */
    private int cursor;
    /**
     * 1-based number of the grid row drawn at the top; with 10 columns, page 3 starts the view at
     * item 21.
     */
    private int page;

    
    /**
     * Maps emoticon keys to their entries and alternative names
     * to the key of their entry.
     */
    public static Hashtable cache;
    /**
     * Asked by paint, through requestEmoticon, for any shown emoticon whose pixels are not
     * available yet.
     */
    private MainCanvas owner;
    //names of all emoticons
    public static Vector names;
    /**
     * Searched by findKeywords only at positions where no entry of names matches.
     */
    public static Vector altNames;
    public String selectedName; 
    
    /**
     * Shared by serialize and deserialize, which are both static synchronized and so never run at
     * the same time.
     */
    private static ByteArrayInputStream inputBuffer;
    private static DataInputStream dataIn;
    private static ByteArrayOutputStream outBuffer;
    private static DataOutputStream dataOut;

    /**
     * Shared by saveEntry and loadEntry and only touched while holding storeLock.
     */
    private static RecordStore recordStore;
    private static final Object storeLock;
    
    static {
    	names = new Vector();
    	altNames = new Vector();
        cache = new Hashtable();
        inputBuffer = null;
        dataIn = null;        
        outBuffer = null;
        dataOut = null;
        recordStore = null;
        storeLock = new Object();

        // The 3 extra pixels leave room for the two cursor frames that paint draws 2 and 3 pixels
        // outside the image; an emoticonSize of 16 gives a 19-pixel cell.
        cellSize = (MainCanvas.emoticonSize + 3); //column width and row height
    }

    
    public EmoticonPicker(MainCanvas owner) {
        // Both start at 1, so the first item is selected and the first row is on top.
        cursor = 1;
        page = 1;
        selectedName = null;

        this.owner = owner;
        // Two cells of margin are taken off each direction; with a 19-pixel cell and a
        // 240-pixel-wide screen this gives 240/19 - 2 = 10 columns.
        columns = MainCanvas.screenWidth/cellSize - 2;
        rows = MainCanvas.screenHeight/cellSize - 2;
    }
    
    /**
     * Uses the same formulas as the constructor, for after emoticonSize or the screen size
     * changes; cursor and page are left as they are.
     */
    public static void recalculateLayout() {
        cellSize = (MainCanvas.emoticonSize + 3);
        columns = MainCanvas.screenWidth/cellSize - 2;
        rows = MainCanvas.screenHeight/cellSize - 2;
    }

    
    //space-separated emoticon names found in the message string
    public static String findKeywords(String msg) {
        // Stays null when no name is found, including for an empty message, so callers get null
        // rather than an empty string.
        String foundNames = null;
        // Both vectors are locked so they cannot change during the scan.
        synchronized(names) {
            synchronized(altNames) {
                for (int i = 0; i < msg.length(); i++) {
                    boolean found = false;
                    // Names are tried in vector order and the first one that starts at position i
                    // wins, so a shorter name listed earlier hides a longer one sharing its start.
                    for (int j=0; j<names.size(); j++) {
                        String name = names.elementAt(j).toString();
                        if (msg.startsWith(name, i)) {
                            if (foundNames == null)
                                foundNames = name;
                            else if (foundNames.indexOf(name) < 0) {
                                foundNames += " " + name;
                            }
    
                            found = true;
                    
                            //advance the index past the matched name
                            i += (name.length()-1);
                            break;
                        }
                    }
    
                    //if emoticon has been identified, no further iteration needed.
                    if (found) 
                        continue;
                    else {  //check alternative names for the emoticon
                        // Alternative names are tried only when no primary name matched at this
                        // position.
                        for (int j=0; j<altNames.size(); j++) {
                            String name = altNames.elementAt(j).toString();
                            if (msg.startsWith(name, i)) {
                                if (foundNames == null)
                                    foundNames = name;
                                else if (foundNames.indexOf(name) < 0) {
                                    foundNames += " " + name;
                                }
        
                                //advance the index past the matched name
                                i += (name.length()-1);
                                break;
                            } 
                        }
                    }
                }
            }
        }
        
        return foundNames;
    }

    
    
    /**
     * Uses the instance lock shared with the move methods, and returns "" when cursor lies past
     * the last name, which moveRight and moveDown allow.
     */
    public final synchronized String getCurrentName() {
        if ((cursor-1) > (names.size()-1))
            return "";
        else
            return names.elementAt(cursor-1).toString();
    }
    
    /**
     * Deletes every record store listed by the helper whose name is not in requiredNames. This
     * includes the emoticon stores made by saveEntry, unless one happens to share a listed name.
     * It returns false only when building or listing fails; a failed delete of one store is
     * ignored and the loop goes on.
     */
    public static boolean cleanupSettings() {
        boolean ret = true;
        try {
            ////////CLEANUP OPERATION///////////
            Vector requiredNames = new Vector();
            Vector storedNames = new Vector();
            requiredNames.addElement("Save Password");
            requiredNames.addElement("Sound");
            requiredNames.addElement("Google Talk");
            requiredNames.addElement("MSN");
            requiredNames.addElement("Yahoo!");
            requiredNames.addElement("Show offline contacts");
            requiredNames.addElement("AIM");
            requiredNames.addElement("Camera Settings");
            requiredNames.addElement("Camera Calibration");
            requiredNames.addElement("TCP");
            requiredNames.addElement("Emoticons");
            requiredNames.addElement("Emoticon Size");
            requiredNames.addElement("Sign in as Invisible");
            requiredNames.addElement("Background");
            requiredNames.addElement("Wallpaper");
            requiredNames.addElement("&width=120&height=160");
            requiredNames.addElement("&width=240&height=320");
            requiredNames.addElement("&width=288&height=352");
            requiredNames.addElement("&width=480&height=640");
            requiredNames.addElement("&width=160&height=120");
            requiredNames.addElement("&width=320&height=240");
            requiredNames.addElement("&width=352&height=288");
            requiredNames.addElement("&width=640&height=480");
            requiredNames.addElement("Server");
            requiredNames.addElement("Port");
            requiredNames.addElement("SignIn");
    
            // Uses the same two numbers that saveEntry and loadEntry pass when opening stores.
            String[] strs = RecordStoreHelper.listRecordStores(57, 7);
            for (int i = 0; i < strs.length; i++) {
                storedNames.addElement(strs[i]);
            }
            

            for (int j=0; j<storedNames.size(); j++) {
                if (requiredNames.contains(storedNames.elementAt(j).toString())) {
                    //do nothing
                } else {
                    try {
                        RecordStoreHelper.deleteRecordStore(
                                storedNames.elementAt(j).toString(),
                                57, 
                                7);
                    }catch (Exception exx) {
                        //nothing to do here
                    } 
                }
            }
        } catch (Exception ex) {
            ret = false;
        } 
        return ret;
    }
    
    /**
     * Writes a leading int flag. A flag of 1 is followed by label, value and key as UTF, then the
     * pixel count and each pixel. A flag of 0 is followed by label and value only. Any exception
     * yields null; DataOutputStream.writeUTF throws on a null string.
     */
    private static synchronized byte[] serialize(ValueBundle obj) {
        try {
            outBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(outBuffer);

            if (obj.data != null) {
                dataOut.writeInt(1);

                dataOut.writeUTF(obj.label);
                dataOut.writeUTF(obj.value);
                dataOut.writeUTF(obj.key);

                int dataLen = obj.data.length;
                dataOut.writeInt(dataLen);

                for (int i=0; i < dataLen; i++)
                    dataOut.writeInt(obj.data[i]);
            } else {
                //no image data
                dataOut.writeInt(0);
                dataOut.writeUTF(obj.label);
                dataOut.writeUTF(obj.value);
            }
            // Pushes buffered bytes into outBuffer before its contents are read.
            dataOut.flush();			

        } catch (Exception e) {
            return null; 
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so toByteArray after this block
                // still returns all written bytes.
                if (outBuffer != null)
                    outBuffer.close();
                if (dataOut != null)
                    dataOut.close();
            } catch (IOException ioex) {
                //in-memory streams, nothing to release
            }
        }
        
        return outBuffer.toByteArray();
    }

    /**
     * Reads the layout written by serialize. For a flag of 0 only label and value are set, so key
     * and data stay unset. Any read failure, such as a truncated record or a negative pixel count,
     * returns null.
     */
    private static synchronized ValueBundle deserialize(byte[] data) {
        ValueBundle newObj = null;
        try {
            inputBuffer = new ByteArrayInputStream(data);
            dataIn = new DataInputStream(inputBuffer);
            newObj = new ValueBundle();
            int hasData = dataIn.readInt();

            if (hasData != 0) {
                newObj.label = dataIn.readUTF();
                newObj.value = dataIn.readUTF();
                newObj.key = dataIn.readUTF();

                int dataLen = dataIn.readInt();
                newObj.data = new int[dataLen];
                for (int i=0; i < dataLen; i++) {
                    newObj.data[i] = (int) dataIn.readInt();
                }
            } else {
                //no image data
                newObj.label = dataIn.readUTF();
                newObj.value = dataIn.readUTF();
            }
            
            
        } catch (Exception e) {
            newObj = null;
        } finally {
            try {
                if (inputBuffer != null)
                    inputBuffer.close();
                if (dataIn != null)
                    dataIn.close();
            } catch (IOException ioex) {
                //in-memory streams, nothing to release
            }
        }            
        
        return newObj;
    }

    /**
     * Each store holds one record. A bundle with pixels goes to the store named fileName, and a
     * name record goes to the store named nameList. The store is created if absent and its first
     * record is overwritten on later saves. Only a full store makes it return false, after first
     * running cleanupSettings.
     */
    private static boolean saveEntry(String fileName, String nameList, String clientKey, int[] imageData) {
        synchronized (storeLock) {
            // Cleared so the finally block closes only a store opened in this call, not one left
            // over from an earlier call.
            recordStore = null;
            try {
                ValueBundle newEntry = new ValueBundle(fileName, nameList, clientKey, imageData);
                byte[] data = serialize(newEntry);                
                recordStore = RecordStoreHelper.openRecordStore(
                                    imageData != null ? fileName : nameList, 
                                    true, 
                                    57,
                                    7);
                // In a new store the first added record gets id 1, which is the id setRecord and
                // loadEntry use.
                if (recordStore.getNumRecords() == 0) {
                    //empty store
                    recordStore.addRecord(data, 0, data.length);
                } else {
                    //overwrite
                    recordStore.setRecord(1, data, 0, data.length);
                }
            } catch (RecordStoreFullException ex) {
                // Space is freed, but this entry is not written again; the caller sees false.
                cleanupSettings();
                return false;
                
            } catch (Exception ex) {
                RecordStoreHelper.out.println("ex:" + ex);  
            } finally {
                // Runs on every path, including when opening failed and recordStore is still null.
                MainCanvas.closeRecordStore(recordStore);
            }
            
            return true;
        }
    }
    
     
    /**
     * Does nothing when getEntry already finds clientKey in the cache or in storage. Otherwise it
     * splits nameList on spaces, maps each name to clientKey and saves one name record per name.
     * It then turns imageData into an emoticonSize-square ARGB array, caches that bundle under
     * clientKey and saves it. For ":) :-)" the names are ":)" and ":-)", and the loop stops at the
     * first failed save.
     */
    public static void addEntry(String clientKey, String nameList, String imageUrl, byte[] imageData) {
        synchronized (cache) { 
            if (nameList != null) {
                // Trimming keeps leading or trailing spaces from producing empty names.
                nameList = nameList.trim();
            }
            
            // This may load the entry from storage and fill the cache as a side effect.
            ValueBundle tmpEntry = getEntry(clientKey);
            if (tmpEntry == null) {
                if (nameList != null) {
                    int pos = 0;
                    int len = nameList.length();                        
    
                    while (pos < len) {
                        int tmpPos = nameList.indexOf(" ", pos);
                        if (tmpPos == -1) {
                            tmpPos = len;
                        }
                        String tmpName = nameList.substring(pos, tmpPos);                        
    
                        // The cache mapping is made before saving, so it stays even if that save
                        // fails.
                        cache.put(tmpName, clientKey);
                        if (!saveEntry(clientKey, tmpName, null, null)) {
                            RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                            return;
                        }
                        // Skips the separating space; when no space was found, this ends the loop
                        // because pos goes past len.
                        pos = (tmpPos + 1);
                    }
                }                            
                Image img = ImageUtil.createImage(imageData);
                int rgb[] = new int[MainCanvas.emoticonSize * MainCanvas.emoticonSize];
                
                // Scan length equals the width, so the pixels of the top-left emoticonSize square
                // are packed row after row into rgb.
                img.getRGB(rgb, 0, MainCanvas.emoticonSize,
                            0, 0,
                            MainCanvas.emoticonSize, MainCanvas.emoticonSize);
                // The entry is cached before it is saved and stays cached when the save fails.
                cache.put(clientKey, new ValueBundle(clientKey, nameList, imageUrl, rgb));
                
                if (!saveEntry(clientKey, nameList, imageUrl, rgb)) 
                    return;
            }
        }            
    }
    
    /**
     * Only replaces the cache entry for key, with no names mapped and nothing written to storage;
     * imgUrl is not read.
     */
    public static void putEntry(String key, int[] imgData, String imgUrl, String imageUrl) {
        synchronized (cache) {
            cache.put(key, new ValueBundle(key, null, imageUrl, imgData));
        }
    }
    
    
    /**
     * Opens without creating, so a missing store throws and null is returned; the entry is always
     * read from record id 1.
     */
    private static ValueBundle loadEntry(String key) {
        synchronized (storeLock) {

            ValueBundle entry = null;
            recordStore = null;
            try {
                recordStore = RecordStoreHelper.openRecordStore(
                                    key,
                                    false,
                                    57,
                                    7);
                
                return deserialize(
                        recordStore.getRecord(1));
            } catch (Exception ex) {
                //do nothing.  no record.
            } finally {
                MainCanvas.closeRecordStore(recordStore);
            }            
            // Reached only after an exception, and then entry is still null.
            return entry;
        }
            
    }
    
    /**
     * A cache value is either a ValueBundle for a key or a String mapping a name to its key, and
     * one such step is followed. On a miss the store named key is loaded: a record with pixels is
     * the entry itself, and a record without pixels is a name record whose label is loaded as the
     * entry. Each space-separated name in the entry's value is then mapped to its label.
     */
    public static ValueBundle getEntry(String key) {
        synchronized (cache) {
            ValueBundle value;
            if (cache.containsKey(key)) {
                Object tempObj;
            
                //alternative names point to the key of the entry
                if (cache.get(key) instanceof String) {
                    // If the key a name points to is no longer cached, Hashtable.get gives null
                    // and the method returns null.
                    String keyName = cache.get(key).toString();
                    
                    key = keyName;                    
                } 
                
                tempObj = cache.get(key);
                value = (ValueBundle) tempObj;
                            
                return (ValueBundle) value;
            } else {
                value = loadEntry(key);

                if (value == null) {
                    return null;
                } else {
                    //entry with image data
                    if (value.data != null) {
                        // Cached under the key it was found by, so later lookups skip storage.
                        cache.put(key, value);
                        
                        //no names to map
                        if ((value.value == null) || (value.value.length() == 0)) {                  
                            // An entry without names returns here, before the name-splitting loop
                            // below reads value.value.
                            return value;
                        }
                    //name record: load the entry it points to
                    } else {
                        // A name record's label is the owning key. If that key's record is
                        // missing, null is returned.
                        value = loadEntry(value.label); 
                        if (value == null) {
                            return null;
                        }
                        // The owning entry is cached under its own label, and the name loop below
                        // then uses that label as the target.
                        cache.put(value.label, value);
                    }
                    
                    int pos = 0;
                    while (pos < value.value.length()) {
                        int tmpPos = value.value.indexOf(" ", pos);
                        if (tmpPos == -1) {
                            tmpPos = value.value.length();
                        }
                        String tmpName = value.value.substring(pos, tmpPos);
                        cache.put(tmpName, value.label);
                        pos = (tmpPos + 1);
                    }
                    // Fetched again from the cache by label, the key under which the entry and its
                    // names were registered above.
                    return (ValueBundle) cache.get(value.label);
                }
            }
        }
    }
    
    
    /**
     * Clears the screen and draws a grid of rows by columns starting at row page, centered on the
     * screen. Cells with pixels show their image, and cells without pixels get a dotted frame. A
     * visible name whose entry lacks pixels is also requested from owner. The cursor cell gets a
     * double frame, and its image and a "[key] label" text are drawn below the grid. Arrows mark
     * rows above or below the view.
     */
    public final void paint(Graphics g) {
        synchronized (names) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, 
                                    Font.STYLE_PLAIN, 
                                    Font.SIZE_SMALL));
            // The grid is centered horizontally on screenWidth but vertically on viewHeight.
            int baseX = (MainCanvas.screenWidth - (columns * cellSize))/2; // anchor x
            int baseY = (MainCanvas.viewHeight - (rows * cellSize))/2; // anchor y
    
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0, 0, 0);

            // starting coordinates for drawing 
            int startX = baseX; 
            int startY = baseY;
            
            int itemIndex = 0;
            boolean imageValid = true;            
            int[] dataBuffer = null;
            ValueBundle imageCache = null;
            String currentName = null;
            
            //first row of the grid currently shown
            int current_canvas_page = page;
    
            //These loops to paint all elements in the gui
            for (int i = 1; i <= rows; i++) {
                for (int j = 1; j <= columns; j++) {
                    // With page 2 and 10 columns, the third cell of the first drawn row is item
                    // (2-1)*10+3 = 13.
                    itemIndex = ((current_canvas_page - 1) * columns) + j;
                    if (itemIndex <= names.size()) {
                        imageCache = getEntry(names.elementAt(itemIndex - 1).toString());

                        if (imageCache != null) {
                            dataBuffer = imageCache.data;
                        }
                        
                        if (dataBuffer != null) {
                            // A 144-pixel buffer is drawn as a 12 by 12 block whatever
                            // emoticonSize is; any other length is drawn as an emoticonSize
                            // square.
                            if (dataBuffer.length == 144) {
                                g.drawRGB(dataBuffer, 0, 
                                        12,
                                        startX, startY, 
                                        12,
                                        12, true);
                            } else {
                                g.drawRGB(dataBuffer, 0, 
                                        MainCanvas.emoticonSize, 
                                        startX, startY,
                                        MainCanvas.emoticonSize, 
                                        MainCanvas.emoticonSize, true);
                            }
                            // Marks the cell as drawn so the dotted placeholder below is skipped;
                            // the flag is reset after each cell.
                            imageValid = false;
                        } else {
                            // Pixels are not available yet, so owner is asked for them and the
                            // cell keeps its placeholder.
                            owner.requestEmoticon(
                                   names.elementAt(itemIndex - 1).toString());
                        }
                    } else {
                        // Cells past the last name get no label, but they still get the dotted
                        // frame because imageValid stays true.
                        imageCache = null;
                    }
                    
                    
                    if (imageValid) {
                        g.setColor(204, 204, 204);
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(startX, startY, 
                                MainCanvas.emoticonSize, 
                                MainCanvas.emoticonSize);
                        g.setStrokeStyle(Graphics.SOLID);
                        g.setColor(0, 0, 0);
                    }
                    imageValid = true;
    
                    // The cursor is compared with the absolute item index, so only a cursor inside
                    // the visible rows is framed.
                    if (cursor == itemIndex) {
                        g.drawRect(startX - 2, startY - 2, cellSize, cellSize);
                        g.drawRect(startX - 3, startY - 3, cellSize + 2, cellSize + 2);
                        // current data buffer from above, drawn near the bottom of the canvas
                        if (dataBuffer != null) {
                            if (dataBuffer.length == 144) {
                                g.drawRGB(dataBuffer, 0, 
                                        12, 
                                        baseX,
                                        MainCanvas.screenHeight - baseY - cellSize, 
                                        12,
                                        12, true);
                            } else {
                                
                                g.drawRGB(dataBuffer, 
                                        0, MainCanvas.emoticonSize, 
                                        baseX,
                                        MainCanvas.screenHeight - baseY - cellSize, 
                                        MainCanvas.emoticonSize,
                                        MainCanvas.emoticonSize, true);
                            }
            
                        }
                    
                        if (imageCache != null) {
                            // Built only for the cursor cell; the key is clipped to half the
                            // screen width before the label is appended.
                            currentName = "[" + 
                                            MainCanvas.clipText(imageCache.key, MainCanvas.screenWidth/2, g) +
                                            "] " + imageCache.label;
                        }
                    }
                
                    // Cleared so a following cell whose entry is null does not redraw these
                    // pixels.
                    dataBuffer = null;
                    startX += cellSize;
                }
                current_canvas_page++;
                startY += cellSize;
                startX = baseX;
            }
        
        
            //paint name of currently selected emoticon.
            if (currentName != null) {
                // startY now points just below the last drawn row.
                g.drawString(
                        currentName, 
                        baseX + cellSize, 
                        startY, 
                        Graphics.TOP | Graphics.LEFT);
            }
            
            // columns << 4 is 16 times columns, so the arrow's x does not follow cellSize.
            if (page > 1) {
                //up arrow
                MainCanvas.drawUpArrow(g,
                            baseX + (columns << 4),
                            baseY);
            }
            // With page 1, 10 columns, 5 rows and 60 names, 50 < 60, so the down arrow is shown.
            if ((page - 1 ) * columns + (rows * columns) < names.size()) {
                //down arrow
                MainCanvas.drawDownArrow(g, 
                            baseX + (columns << 4), 
                            baseY + (((rows-1)<<4)+6));
            }
        }
    }
    
    
    /**
     * When the cursor is in the top visible row, the view scrolls up one row, or the method
     * returns false on page 1. The cursor then moves up one row; with 10 columns, page 3 and
     * cursor 25, page becomes 2 and cursor becomes 15.
     */
    public final boolean moveUp() {
        synchronized (this) {
            if ((page * columns) >= cursor) {
                if (page == 1) {
                    return false;
                }
                page--;
            }
            cursor -= columns;
            return true;
        }
    }
    
    public final boolean moveDown() {
        synchronized (this) {
            // If the cursor is above the last visible row, only the cursor moves. Otherwise the
            // view scrolls one row, provided names.size() reaches past the last visible row.
            if ((page + rows - 2) * columns >= cursor) {
                // With page 1, 5 rows and 10 columns, the last visible row holds items 41 to 50,
                // so cursor 35 simply becomes 45.
                cursor += columns;
            } else if ((page + rows - 1) * columns < names.size()) {
                // Continuing that example with 60 names, cursor 45 moves the view to page 2 and
                // the cursor to 55.
                page++;
                cursor += columns;
            } else {
                return false;
            }
            return true;
        }
    }
    
    /**
     * At the last column (cursor a multiple of columns), the cursor wraps to the first cell of the
     * next row only when more names follow. It scrolls when that cell is below the view: with 10
     * columns, 5 rows and page 1, cursor 50 becomes 51 and page becomes 2. Elsewhere the cursor
     * moves one cell right.
     */
    public final boolean moveRight() {
        synchronized (this) {
            if (cursor % columns == 0) {
                if (cursor < names.size()) {
                    cursor++;
                    // advance page
                    if ((page + rows - 1) * columns < cursor) {
                        page++;
                    }
                } else {
                    return false;
                }
            } else {
                cursor++;
            }
            return true;
        }
    }
    
    /**
     * In the first column (cursor % columns == 1), the cursor wraps to the last cell of the
     * previous row unless it is item 1, and the view scrolls when that cell is above the top row.
     * With page 2 and 10 columns, cursor 11 becomes 10 and page becomes 1.
     */
    public final boolean moveLeft() {
        synchronized (this) {
            if (cursor % columns == 1) {
                if (cursor > 1) {
                    cursor--;
                    // go back one page
                    if ((page - 1) * columns >= cursor) {
                        page--;
                    }
                } else {
                    return false;
                }
            } else {
                cursor--;
            }
            return true;
        }
    }
    
    /**
     * Returns false when the last visible row already reaches past the last name. Otherwise the
     * old bottom row becomes the new top row, or, when fewer than a full screen would remain, page
     * is set from UiUtil.rowCount so that page plus rows minus 1 equals that count. The cursor
     * goes to the first cell of the new top row; with 10 columns, 5 rows and 120 names, page 1
     * becomes page 5 with cursor 41.
     */
    public final boolean pageDown() {
        synchronized (this) {
            if ((page + rows - 1) * columns > names.size()) {
                return false;
            }
            
            if ((page + 2 * rows - 1) * columns < names.size()) {
                page = page + rows - 1;
                cursor = (page - 1) * columns + 1;
            } else {
                page = UiUtil.rowCount(names.size(), columns) - rows + 1;
                cursor = (page - 1) * columns + 1;
            }
            return true;
        }
    }
    
    /**
     * Moves back rows-1 rows, limited to page 1, and puts the cursor on the first cell of the new
     * top row. With 5 rows and 10 columns, page 7 becomes page 3 with cursor 21, and page 5
     * becomes page 1 with cursor 1.
     */
    public final boolean pageUp() {
        synchronized (this) {
            if (page == 1) {
                return false;
            }
            
            if (page - rows + 1 <= 1) {
                page = 1;
                cursor = 1;
            } else {
                page = page - rows + 1;
                cursor = (page - 1) * columns + 1;
            }
            
            return true;
        }
    }
}
