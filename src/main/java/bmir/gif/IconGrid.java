/*
 * Shows emoticons as a pageable grid on a ChatCanvas and keeps their pixels in a shared cache,
 * backed by one record store per icon or alias. addIcon decodes image bytes, caches them, maps
 * each alias to the icon name, and persists both kinds of record through storeRecord and
 * serialize. getEntry reads the cache first and falls back to loadRecord and deserialize, then
 * refills the cache with the entry and its aliases. paintGrid draws the rows starting at the
 * current scroll position and asks the owner for missing icons. The move and page methods keep the
 * 1-based selection and scroll row in step. findMatches scans text for known emoticon keys.
 */
package bmir.gif;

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
import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import bmir.protocol.com.projectgoth.Roshan.Utils;

public final class IconGrid {
    /**
     * Visible grid size in cells, with two cells of margin taken off each screen dimension; for
     * example, a width of 176 and a cell of 19 gives 176/19 - 2 = 7 columns.
     */
    private static int cols, rows;

    /**
     * 1-based index into names of the highlighted icon.
     */
    private int selected = 1;
    /**
     * Despite its name, this counts rows: it is the 1-based number of the first visible row, so
     * the top-left cell shows item (page - 1) * cols + 1.
     */
    private int page = 1;
    /**
     * Maps an icon name to its ContactData, or an alias to the icon name as a String; getEntry
     * follows that one step of indirection.
     */
    public static Hashtable cache = new Hashtable();
    private ChatCanvas owner;

    /**
     * Emoticon keys in grid order; these are also the keys findMatches tries first at each
     * position.
     */
    public static Vector names = new Vector();
    /**
     * Further keys that findMatches recognises only when no key from names starts at that
     * position; the grid never draws them.
     */
    public static Vector extraNames = new Vector();

    public String pendingEmoticon = null;

    /**
     * Each cell is the icon size plus 3 pixels of spacing and border.
     */
    private static int cellSize = ChatCanvas.emoticonSize + 3;

    /**
     * Scratch streams are shared by every call, so serialize and deserialize are synchronized on
     * the class to keep two callers from overwriting them.
     */
    private static ByteArrayInputStream byteIn = null;
    private static DataInputStream dataIn = null;
    private static ByteArrayOutputStream byteOut = null;
    private static DataOutputStream dataOut = null;
    private static RecordStore recordStore = null;
    /**
     * Serialises every open, read and write of recordStore, which is a single static field shared
     * by storeRecord and loadRecord.
     */
    private static final Object storeLock = new Object();
    private static ContactData tmpEntry = null;
    /**
     * Per-cell paint state: drawIndex is the 1-based item index of the cell being drawn, and
     * emptyCell stays true until an icon is drawn there.
     */
    private static int drawIndex = 0;
    private static boolean emptyCell = true;

    /**
     * Must be called after ChatCanvas.emoticonSize changes, because the constructor reuses the
     * current cellSize and only recomputes cols and rows.
     */
    public static void recalcLayout() {
        cellSize = ChatCanvas.emoticonSize + 3;
        cols = ChatCanvas.screenWidth / cellSize - 2;
        rows = ChatCanvas.screenHeight / cellSize - 2;
    }

    public IconGrid(ChatCanvas owner) {
        this.owner = owner;
        cols = ChatCanvas.screenWidth / cellSize - 2;
        rows = ChatCanvas.screenHeight / cellSize - 2;
    }

    /**
     * Returns the distinct keys found in s as one space-separated string in order of first
     * appearance, or null if there are none. For example, with names holding ":)", the text "a:)
     * :)" yields ":)".
     */
    public static String findMatches(String s) {
        synchronized (names) {
            synchronized (extraNames) {
                String match = null;
                // At each position the first listed key that starts there wins, so when one key is
                // a prefix of another, list order decides which is matched.
                for (int i = 0; i < s.length(); i++) {
                    boolean found = false;
                    for (int j = 0; j < names.size(); j++) {
                        String key = names.elementAt(j).toString();
                        // The length check matters: an empty key would match everywhere and move i
                        // back by one, so the scan would never advance.
                        if ((key.length() > 0) && s.startsWith(key, i)) {
                            // Padding with spaces makes the duplicate test compare whole keys, so
                            // ":)" is not treated as already present inside ":)))".
                            if (match == null) {
                                match = key;
                            }
                            else
                            if ((" " + match + " ").indexOf(" " + key + " ") < 0) {
                                match += (" " + key);
                            }
                            i += (key.length() - 1); // i will be incremented in regular loop so -1
                            found = true;
                            break;
                        }
                    }
                    // This falls back to extraNames only when no key from names matched at i.
                    if (!found) {
                        for (int j = 0; j < extraNames.size(); j++) {
                            String key = extraNames.elementAt(j).toString();
                            if ((key.length() > 0) && s.startsWith(key, i)) {
                                if (match == null) {
                                    match = key;
                                }
                                else
                                if ((" " + match + " ").indexOf(" " + key + " ") < 0) {
                                    match += (" " + key);
                                }
                                i += (key.length() - 1); // i will be incremented in regular loop so -1
                                break;
                            }
                        }
                    }
                }
                return match;
            }
        }
    }

    public final synchronized String getSelectedName() {
        // This handles a selection past the end of names, including an empty list, where selected
        // 1 gives 0 > -1, by returning an empty string.
        if (selected - 1 > names.size()-1) {
            return "";
        }
        return names.elementAt(selected - 1).toString();
    }

    /**
     * Deletes every record store whose name is not on the allowed list of settings stores. Because
     * icons and aliases are stored under their own names, this clears all persisted icons. It is
     * called when storage is full.
     */
    public static boolean pruneSettings() {
        try {
            Vector allowed = new Vector();
            Vector existing = new Vector();

            allowed.addElement("Save Password");
            allowed.addElement("Sound");
            allowed.addElement("Google Talk");
            allowed.addElement("MSN");
            allowed.addElement("Yahoo!");
            allowed.addElement("Show offline contacts");
            allowed.addElement("AIM");
            allowed.addElement("Camera Settings");
            allowed.addElement("Camera Calibration");
            allowed.addElement("TCP");
            allowed.addElement("Emoticons");
            allowed.addElement("Emoticon Size");
            allowed.addElement("Sign in as Invisible");
            allowed.addElement("Background");
            allowed.addElement("Wallpaper");
            allowed.addElement("&width=120&height=160");
            allowed.addElement("&width=240&height=320");
            allowed.addElement("&width=288&height=352");
            allowed.addElement("&width=480&height=640");
            allowed.addElement("&width=160&height=120");
            allowed.addElement("&width=320&height=240");
            allowed.addElement("&width=352&height=288");
            allowed.addElement("&width=640&height=480");
            allowed.addElement("Server");
            allowed.addElement("Port");
            allowed.addElement("SignIn");

            // The same store arguments used here are passed to deleteStore, openStore and the
            // other store calls in this class.
            String[] aStore = RecordStoreHelper.listStores( 3 * 16 + 9, 1);

            for (int i=0; i<aStore.length; i++){
                existing.addElement(aStore[i]);            
            }
            for (int i=0; i<existing.size(); i++){
                if (allowed.contains(existing.elementAt(i).toString()))
                    continue;
                // A failed deletion is ignored so the remaining stores are still tried; only a
                // failure outside this loop makes the method return false.
                try {
                    RecordStoreHelper.deleteStore(existing.elementAt(i).toString(), 3 * 16 + 9, 1);
                }
                catch (Exception e) {
                }
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes a flag of 1 followed by name, aliases, label, the pixel count and each pixel as an
     * int when pixels exist. Otherwise it writes a flag of 0 followed by name and aliases, which
     * is the alias-record form. Any exception returns null.
     */
    private static synchronized byte[] serialize(ContactData entry) {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            if (entry.pixels != null) {
                dataOut.writeInt(1);
                dataOut.writeUTF(entry.name);
                dataOut.writeUTF(entry.aliases);
                dataOut.writeUTF(entry.label);

                int max = entry.pixels.length;
                dataOut.writeInt(max);
                for (int i = 0; i < max; i++) {
                    dataOut.writeInt(entry.pixels[i]);
                }
            }
            else {
                // The alias form has no label or pixels, so deserialize leaves those fields null
                // and getEntry treats the result as a pointer to the icon.
                dataOut.writeInt(0);
                dataOut.writeUTF(entry.name);
                dataOut.writeUTF(entry.aliases);
            }
            dataOut.flush();
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try { if (byteOut != null) byteOut.close(); } catch (IOException e) {}
            try { if (dataOut != null) dataOut.close(); } catch (IOException e) {}
        }
        return byteOut.toByteArray();
    }

    /**
     * Reverses serialize. Any nonzero flag selects the full layout, and a truncated or malformed
     * buffer returns null rather than a partial entry.
     */
    private static synchronized ContactData deserialize(byte[] buf) {
        tmpEntry = null;
        try {
            int max = 0;
            byteIn = new ByteArrayInputStream(buf);
            dataIn = new DataInputStream(byteIn);
            tmpEntry = new ContactData();
            if (dataIn.readInt() != 0) {
                tmpEntry.name = dataIn.readUTF();
                tmpEntry.aliases = dataIn.readUTF();
                tmpEntry.label = dataIn.readUTF();
                max = dataIn.readInt();
                tmpEntry.pixels = new int[max];
                for (int i = 0; i < max; i++) {
                    tmpEntry.pixels[i] = dataIn.readInt();
                }
            }
            else {
                tmpEntry.name = dataIn.readUTF();
                tmpEntry.aliases = dataIn.readUTF();
            }
        }
        catch (Exception e) {
            return null;
        }
        finally {
            try { if (byteIn != null) byteIn.close(); } catch (IOException e) {}
            try { if (dataIn != null) dataIn.close(); } catch (IOException e) {}
        }
        return tmpEntry;
    }

    /**
     * Each store holds one record, record 1. Icon records go in a store named after the icon, and
     * alias records go in a store named after the alias. The method returns false only when the
     * store is full, after pruning.
     */
    private static boolean storeRecord(String name, String aliases, String label, int[] buf) {
        synchronized (storeLock) {
            recordStore = null;
            try {
                ContactData entry = new ContactData(name, aliases, label, buf);
                byte[] b = IconGrid.serialize(entry);
                // When buf is null, the aliases argument is a single alias and becomes the store
                // name; addIcon relies on this.
                recordStore = RecordStoreHelper.openStore((buf != null) ? name : aliases, true, 3 * 16 + 9, 1);
                int max = recordStore.getNumRecords(); // RecordStore starts with record 1
                // A new store is empty, so the record is added and becomes record 1; otherwise
                // record 1 is overwritten in place.
                if (max == 0) {
                    recordStore.addRecord(b, 0, b.length);
                }
                else {
                    recordStore.setRecord(1, b, 0, b.length);
                }
            }
            catch (RecordStoreFullException e1) {
                // Returning false here makes addIcon stop adding any further aliases and skip
                // storing the icon.
                IconGrid.pruneSettings();
                return false;
            }
            catch (Exception e) {
                RecordStoreHelper.out.println("ex:" + e);
                // other failures are only logged and still reported as stored
                return true;
            }
            finally {
                ChatCanvas.closeStore(recordStore);
            }
        }
        return true;
    }

    /**
     * Ignores an icon already found by getEntry, in the cache or in storage. Otherwise it
     * registers and persists each alias before decoding buf into an emoticonSize-square pixel
     * array, then caches and stores the full entry.
     */
    public static void addIcon(String name, String aliases, String label, byte[] buf) {
        synchronized (cache) {
            if (aliases != null) {
                aliases = aliases.trim();
            }
            if (getEntry(name) != null) {
                return;
            }
            // Aliases are split on single spaces, so "a b" yields the two aliases "a" and "b".
            // Each one is cached as name and saved as its own alias record.
            if (aliases != null) {
                int startIdx = 0;
                while (startIdx < aliases.length()) {
                    int endIdx = aliases.indexOf(" ", startIdx);
                    if (endIdx == -1) {
                        endIdx = aliases.length();
                    }
                    String alias = aliases.substring(startIdx, endIdx);
                    cache.put(alias, name);
                    if (!storeRecord(name, alias, null, null)) {
                        RecordStoreHelper.out.println( ">>>>>>>>>>>>>>>>>>>>>>Problem");
                        return;
                    }
                    startIdx = endIdx + 1;
                }
            }
            // getRGB reads exactly emoticonSize by emoticonSize pixels from the top-left of the
            // decoded image, whatever the image's own size.
            Image image = Image.createImage(buf, 0, buf.length);
            int[] pixels = new int[ChatCanvas.emoticonSize * ChatCanvas.emoticonSize];
            image.getRGB(pixels, 0, ChatCanvas.emoticonSize, 0, 0, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize);
            cache.put(name, new ContactData(name, aliases, label, pixels));
            if (!storeRecord(name, aliases, label, pixels)) {
                return;
            }
        }
    }

    /**
     * Only updates the cache and writes nothing to storage, so the icon is lost after restart. The
     * cached entry carries no aliases.
     */
    public static void putIcon(String name, int[] buf, String aliases, String label) {
        synchronized (cache) {
            cache.put(name, new ContactData(name, null, label, buf));
        }
    }

    // Searches in recordstore (persistant storage) for cache data
    private static ContactData loadRecord(String key) {
        // The store is opened without creation, so a key with no store throws and the method
        // returns null.
        synchronized (storeLock) {
            recordStore = null;
            try {
                recordStore = RecordStoreHelper.openStore(key, false, 3 * 16 + 9, 1);
                byte[] b = recordStore.getRecord(1);
                return IconGrid.deserialize(b);
            }
            catch (Exception e) {
                return null;
            }
            finally {
                ChatCanvas.closeStore(recordStore);
            }
        }
    }

    // Searches pixel data from cache, falling back to the record store
    public static ContactData getEntry(String key) {
        synchronized (cache) {
            ContactData e = null;
            // Cache values are either a ContactData or a String naming the icon an alias points to,
            // so one indirection is followed.
            if (cache.containsKey(key)) {
                Object obj = cache.get(key);
                if (obj instanceof String)      // if the entry is an ICON-NAME
                    key = cache.get(key).toString();    // then picks this name's ContactData accordingly.
                e = (ContactData)cache.get(key);
                return e;
            }
            else
            {
                // On a cache miss, the entry is loaded from storage and the cache is rebuilt from
                // what was found.
                e = loadRecord(key);
                if (e != null) {
                    if (e.pixels != null) {
                        cache.put(key, e);
                        // An icon with no aliases is returned at once; otherwise control falls
                        // through so that each of its aliases is mapped to the name.
                        if (e.aliases == null || e.aliases.length() == 0) {
                            return e;
                        }
                    }
                    else {
                        // An alias record holds only the target name, so the full entry is loaded
                        // by that name; if it is missing, the lookup finds nothing.
                        e = loadRecord(e.name);
                        if (e == null) {
                            return null;
                        }
                        cache.put(e.name, e);
                    }
                    // for each alias separated by a space
                    // create a cache entry
                    int startIdx = 0;
                    // This runs on the full entry in both branches, so loading either the icon or
                    // any one alias restores every alias mapping of that icon.
                    while (startIdx < e.aliases.length()) {
                        int endIdx = e.aliases.indexOf(" ", startIdx);
                        if (endIdx == -1) {
                            endIdx = e.aliases.length();
                        }
                        cache.put(e.aliases.substring(startIdx, endIdx), e.name);
                        startIdx = endIdx + 1;
                    }
                    // The result is read back from the cache by the icon's name, which the
                    // branches above have just filled.
                    return (ContactData)cache.get(e.name);
                }
            }
            return null;
        }
    }

    /**
     * Clears the screen and draws rows cells across the content area. The selected cell gets a
     * double border, a copy of its icon at the lower left and a label. Up and down arrows appear
     * when rows exist above or below the view.
     */
    public final void paintGrid(Graphics g) {
        synchronized (names) {
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            ContactData curEntry = null;
            // page2 advances by one per drawn row, so row r shows items (page + r - 2) * cols + 1
            // through (page + r - 1) * cols.
            int page2 = page;
            // These offsets centre the grid horizontally on the screen and vertically in the
            // content height.
            int x = (ChatCanvas.screenWidth - IconGrid.cols*IconGrid.cellSize) / 2;
            int x0 = x;
            int y0 = (ChatCanvas.contentHeight - IconGrid.rows*IconGrid.cellSize) / 2;
            int y = y0;
            g.setColor(255, 255, 255); // white
            g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
            g.setColor(0, 0, 0);
            String label = null;
            IconGrid.drawIndex = 0;
            IconGrid.emptyCell = true;
            int[] buf = null;
            for (int row = 1; row <= IconGrid.rows; row++) {
                for (int col = 1; col <= IconGrid.cols; col++) {
                    // For example, with cols 4, page 2, row 1 and col 3, the index is (2 - 1) * 4
                    // + 3 = 7, which is names element 6.
                    IconGrid.drawIndex = (page2 - 1) * IconGrid.cols + col;
                    if (IconGrid.drawIndex <= IconGrid.names.size()) {
                        curEntry = IconGrid.getEntry(IconGrid.names.elementAt(IconGrid.drawIndex - 1).toString());

                        if (curEntry != null) {
                            buf = curEntry.pixels;
                        }
                        // A 144-int buffer is drawn as 12 by 12; any other buffer is drawn with
                        // the current emoticonSize as its width.
                        if (buf != null) {
                            if (buf.length == 12*12)
                                g.drawRGB(buf, 0, 12, x, y, 12, 12, true);
                            else
                                g.drawRGB(buf, 0, ChatCanvas.emoticonSize, x, y, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize, true);
                            IconGrid.emptyCell = false;
                        }
                        else {
                            // When an icon has no pixels yet, the owner is asked to fetch it. The
                            // cell then stays empty and is redrawn on a later paint.
                            owner.requestEmoticon(IconGrid.names.elementAt(IconGrid.drawIndex - 1).toString());
                        }
                    }
                    else {
                        curEntry = null;
                    }
                    // Cells past the end of names, and cells whose icon is not loaded, get a grey
                    // dotted outline.
                    if (IconGrid.emptyCell) {
                        g.setColor(204, 204, 204);
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(x, y, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize);
                        g.setStrokeStyle(Graphics.SOLID);
                        g.setColor(0, 0, 0);
                    }
                    IconGrid.emptyCell = true;
                    // selected is compared with the same 1-based index, so the highlight appears
                    // only when the selection lies in a visible row.
                    if (selected == IconGrid.drawIndex) {
                        // The two nested rectangles frame the cell 2 and 3 pixels outside the
                        // icon.
                        g.drawRect(x - 2, y - 2, IconGrid.cellSize, IconGrid.cellSize);
                        g.drawRect(x - 3, y - 3, IconGrid.cellSize + 2, IconGrid.cellSize + 2);
                        if (buf != null) {
                            if (buf.length == 12*12)
                                g.drawRGB(buf, 0, 12, x0, ChatCanvas.screenHeight - y0 - IconGrid.cellSize, 12, 12, true);
                            else
                                g.drawRGB(buf, 0, ChatCanvas.emoticonSize, x0, ChatCanvas.screenHeight - y0 - IconGrid.cellSize, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize, true);
                        }
                        // The label is built only for a loaded entry, truncated to half the screen
                        // width, and drawn after the loop just below the last row.
                        if (curEntry != null)
                            label = '[' + ChatCanvas.truncateText(curEntry.label, ChatCanvas.screenWidth/2, g) + "] " + curEntry.name;
                    }
                    buf = null;
                    x += IconGrid.cellSize;
                }
                page2++;
                y += IconGrid.cellSize;
                x = x0;
            }
            if (label != null) {
                g.drawString(label, x0 + IconGrid.cellSize, y, Graphics.TOP | Graphics.LEFT);
            }
            if (page > 1) {
                ChatCanvas.drawArrowUp(g, x0 + (IconGrid.cols << 4), y0);
            }
            // The down arrow appears when items remain after the last visible cell, which is index
            // (page - 1 + rows) * cols.
            if ((page - 1) * IconGrid.cols + IconGrid.rows * IconGrid.cols < IconGrid.names.size()) {
                ChatCanvas.drawArrowDown(g, x0 + (IconGrid.cols << 4), y0 + ((IconGrid.rows - 1) << 4) + 6);
            }
        }
    }

    /**
     * Moves up one row. When the selection is in the top visible row, the view scrolls up first,
     * and the move fails if that row is already the first.
     */
    public final synchronized boolean moveUp() {
        // page * cols is the last index of the top visible row; for example, with cols 4 and page
        // 2, selections 5 to 8 are in that row.
        if (page * IconGrid.cols >= selected) {
            if (page == 1) {
                return false;
            }
            page--;
        }
        selected -= IconGrid.cols;
        return true;
    }

    /**
     * Moves down one row, and scrolls by one row when the selection is already in the bottom
     * visible row.
     */
    public final synchronized boolean moveDown() {
        // (page + rows - 2) * cols is the last index of the row above the bottom visible row, so a
        // selection at or before it can move down without scrolling.
        if ((page + IconGrid.rows - 2) * IconGrid.cols >= selected) {
            selected += IconGrid.cols;
        }
        else {
            // Scrolling is refused when the bottom visible row already reaches or passes the end
            // of names.
            if ((page + IconGrid.rows - 1) * IconGrid.cols >= IconGrid.names.size()) {
                return false;
            }
            page++;
            selected += IconGrid.cols;
        }
        return true;
    }

    /**
     * Moves right. From the last column it wraps to the first cell of the next row, scrolling one
     * row if that row was below the view, and fails at the end of names.
     */
    public final synchronized boolean moveRight() {
        // With 1-based indices, a multiple of cols means the selection is in the last column.
        if (selected % IconGrid.cols == 0) {
            if (selected >= IconGrid.names.size()) {
                return false;
            }
            selected++;
            if ((page + IconGrid.rows - 1) * IconGrid.cols < selected) {
                page++;
            }
        }
        else {
            selected++;
        }
        return true;
    }

    /**
     * Moves left. From the first column it wraps to the last cell of the previous row, scrolling
     * up one row if that row was above the view, and fails at item 1.
     */
    public final synchronized boolean moveLeft() {
        // A remainder of 1 means the selection is in the first column.
        if (selected % IconGrid.cols == 1) {
            if (selected <= 1) {
                return false;
            }
            selected--;
            if ((page - 1) * IconGrid.cols >= selected) {
                page--;
            }
        }
        else {
            selected--;
        }
        return true;
    }

    /**
     * Scrolls forward by rows - 1 rows so that one row stays visible, and selects the first cell
     * of the new top row.
     */
    public final synchronized boolean pageDown() {
        // The move fails once the bottom visible row ends after the last item.
        if ((page + IconGrid.rows - 1) * IconGrid.cols > IconGrid.names.size()) {
            return false;
        }
        // If a full screen's worth of items exists beyond the jump, the jump is taken as is. For
        // example, with cols 4, rows 3, page 1 and 30 items, 24 < 30, so page becomes 3 and
        // selected becomes 9.
        if ((page + 2 * IconGrid.rows - 1) * IconGrid.cols < IconGrid.names.size()) {
            page = page + IconGrid.rows - 1;
            selected = (page - 1) * IconGrid.cols + 1;
        }
        else {
            // Near the end, the view is instead anchored so that the last row of items, as counted
            // by Utils.divideRoundUp, is the bottom visible row.
            page = Utils.divideRoundUp(IconGrid.names.size(), IconGrid.cols) - IconGrid.rows + 1;
            selected = (page - 1) * IconGrid.cols + 1;
        }
        return true;
    }

    /**
     * Scrolls back by rows - 1 rows, clamping to the first row. It selects the first cell of the
     * new top row and fails when already at the top.
     */
    public final synchronized boolean pageUp() {
        if (page == 1) {
            return false;
        }
        if (page - IconGrid.rows + 1 <= 1) {
            page = 1;
            selected = 1;
        }
        else {
            page = page - IconGrid.rows + 1;
            selected = (page - 1) * IconGrid.cols + 1;
        }
        return true;
    }
}
