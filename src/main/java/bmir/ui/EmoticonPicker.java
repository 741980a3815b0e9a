/*
 * Shows emoticons as a scrollable grid, keeps a static cache of their pixel data, and stores each
 * emoticon in its own record store. Emoticons arrive through addEmoticon or putEmoticon, or are
 * loaded on demand by getEmoticon, which fills the cache from records that saveRecord writes
 * through encode and loadRecord reads through decode. paint walks the visible rows, asks
 * getEmoticon for each code, and asks the canvas to fetch any code that has no pixels, while the
 * move and page methods shift the selected index and the top visible row. Where locks nest, codes
 * is taken before cache, cache before storeLock, and storeLock before the class monitor that
 * encode and decode use.
 */
package bmir.ui;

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

import storage.RecordStoreHelper;
import bmir.ui.com.projectgoth.Roshan.MainCanvas;
import bmir.ui.com.projectgoth.Roshan.UiUtils;

public final class EmoticonPicker {

    /**
     * Number of grid columns. It is static, so every picker shares it, and updateLayout or any
     * constructor call changes it for all of them.
     */
    private static int cols = 0;
    /**
     * 1-based position in codes of the highlighted cell. It can point past the last code, for
     * example after moving into a partly filled last row.
     */
    private int selected;
    /**
     * 1-based number of the grid row shown at the top of the screen, not a count of whole screens:
     * paint computes cell indexes from it one row at a time.
     */
    private int page;
    // Maps a code to its TextBundle, or an equivalent code to the main code
    public static Hashtable cache = new Hashtable();
    private MainCanvas canvas;
    /**
     * Codes shown in the grid, in display order; matchEmoticons tries them before extraCodes.
     */
    public static Vector codes = new Vector();
    public static Vector extraCodes = new Vector();
    public String lastCode;
    /**
     * Each cell is the emoticon plus 3 pixels of spacing, so a 16-pixel emoticon gives a 19-pixel
     * cell.
     */
    private static int cellSize = MainCanvas.emoticonSize + 3;
    private static ByteArrayInputStream readBuffer = null;
    private static DataInputStream reader = null;
    private static ByteArrayOutputStream writeBuffer = null;
    private static DataOutputStream writer = null;
    /**
     * Shared by saveRecord and loadRecord, and only touched while storeLock is held.
     */
    private static RecordStore store = null;
    private static final Object storeLock = new Object();
    private static TextBundle loaded = null;
    /**
     * Scratch state for paint, kept static and used only under the codes lock.
     */
    private static int index = 0;
    private static boolean cellDrawn = true;
    private static int rows = 0;

    public EmoticonPicker(MainCanvas mainCanvas) {
    	lastCode = null;
    	selected = 1;
        page = 1;
        canvas = mainCanvas;
        // Two cells are taken off each axis as a margin; a 240-pixel width with 19-pixel cells
        // gives 240 / 19 - 2 = 10 columns.
        cols = MainCanvas.screenWidth / cellSize - 2;
        rows = MainCanvas.screenHeight / cellSize - 2;
    }
    /**
     * Call this after the emoticon size or screen size changes, because the cell size and grid
     * dimensions are cached in static fields.
     */
    public static void updateLayout() {
   		cellSize = MainCanvas.emoticonSize + 3;
       	cols = MainCanvas.screenWidth / cellSize - 2;
        rows = MainCanvas.screenHeight / cellSize - 2;
    }

    /**
     * Scans s left to right and returns the distinct codes found, joined by single spaces, or null
     * if none match. At each position the first matching entry in codes wins, and extraCodes is
     * tried only when nothing in codes matches. A code is left out when it already occurs as a
     * substring of the collected text, so ":)" is skipped after ":))" has been collected.
     */
    public static String matchEmoticons(String s) {

        synchronized (codes) {

            String s1 = null;
            synchronized (extraCodes) {
                for (int i = 0; i < s.length(); i++) {

                    boolean flag = false;
                    for (int j = 0; j < codes.size(); j++) {
                        String s2 = codes.elementAt(j).toString();
                        if (!s.startsWith(s2, i)) {
                        	continue;
                        }
                        if (s1 == null) {
                        	s1 = s2;
                        } else if (s1.indexOf(s2) < 0) {
                        	s1 = s1.concat((new StringBuffer(" ")).append(s2).toString());
                        }
                        flag = true;
                        // Jumps past the matched code so its characters are not matched again; the
                        // loop's own i++ supplies the final step.
                        i += s2.length() - 1;
                        break;
                    }

                    if (flag) {
                    	continue;
                    }
                    for (int k = 0; k < extraCodes.size(); k++) {
                        String s3 = extraCodes.elementAt(k).toString();
                        if (!s.startsWith(s3, i)) {
                        	continue;
                        }
                        if (s1 == null) {
                        	s1 = s3;
                        } else if (s1.indexOf(s3) < 0) {
                        	s1 = s1.concat((new StringBuffer(" ")).append(s3).toString());
                        }
                        i += s3.length() - 1;
                        break;
                    }

                }

            }
            return s1;
        }
    }

    public final synchronized String getSelectedCode() {
        // selected is 1-based, so a value past codes.size() (an empty cell in the last row)
        // returns an empty string instead of throwing.
        if (selected - 1 > codes.size() - 1) {
        	return "";
        }
        else {
        	return codes.elementAt(selected - 1).toString();
        }
    }

    /**
     * Deletes every record store whose name is not in the keep list below, which removes the
     * per-emoticon stores. saveRecord calls it when the store is full. Failures on single deletes
     * are ignored, and false is returned only when the listing or setup throws.
     */
    public static boolean cleanSettingsStore() {
        try {
            Vector vector = new Vector();
            Vector vector1 = new Vector();

            vector.addElement("Save Password");
            vector.addElement("Sound");
            vector.addElement("Google Talk");
            vector.addElement("MSN");
            vector.addElement("Yahoo!");
            vector.addElement("Show offline contacts");
            vector.addElement("AIM");
            vector.addElement("Camera Settings");
            vector.addElement("Camera Calibration");
            vector.addElement("TCP");
            vector.addElement("Emoticons");
            vector.addElement("Emoticon Size");
            vector.addElement("Sign in as Invisible");
            vector.addElement("Background");
            vector.addElement("Wallpaper");
            vector.addElement("&width=120&height=160");
            vector.addElement("&width=240&height=320");
            vector.addElement("&width=288&height=352");
            vector.addElement("&width=480&height=640");
            vector.addElement("&width=160&height=120");
            vector.addElement("&width=320&height=240");
            vector.addElement("&width=352&height=288");
            vector.addElement("&width=640&height=480");
            vector.addElement("Server");
            vector.addElement("Port");
            vector.addElement("SignIn");
            String as[] = RecordStoreHelper.listRecordStores(57, 2);

            for (int i = 0; i < as.length; i++) {
            	vector1.addElement(as[i]);
            }

            for (int j = 0; j < vector1.size(); j++) {
                if (!vector.contains(vector1.elementAt(j).toString())) {
                	try {
                    	RecordStoreHelper.deleteRecordStore(vector1.elementAt(j).toString(), 57, 2);
                    }
                    catch (Exception exception) {
                    }
                }
            }

            return true;
        }
        catch (Exception exception1) {
        	return false;
        }
    }

    /**
     * Record format: an int flag, then the title and subtitle as UTF strings. Flag 1 means the
     * body and an int-counted array of values follow. Flag 0 marks a bundle without values, which
     * getEmoticon treats as an alias pointing to a main code. Any failure while writing returns
     * null.
     */
    private static synchronized byte[] encode(TextBundle textBundle) throws IOException {
        try {
            // The static buffer and stream are rebuilt on every call, and the class-level lock
            // keeps concurrent encodes from sharing them.
            writeBuffer = new ByteArrayOutputStream();
            writer = new DataOutputStream(writeBuffer);

            if (textBundle.values != null) {
                writer.writeInt(1);
                writer.writeUTF(textBundle.title);
                writer.writeUTF(textBundle.subtitle);
                writer.writeUTF(textBundle.body);
                int i = textBundle.values.length;
                writer.writeInt(i);
                for (int j = 0; j < i; j++) {
                	writer.writeInt(textBundle.values[j]);
                }

            }
            else {
                writer.writeInt(0);
                writer.writeUTF(textBundle.title);
                writer.writeUTF(textBundle.subtitle);
            }

            writer.flush();
            return writeBuffer.toByteArray();
        }
        catch (Exception exception) {
        	return null;
        } finally {
            if (writeBuffer != null) {
            	writeBuffer.close();
            }
            if (writer != null) {
            	writer.close();
            }
        }
    }

    /**
     * Reverses encode. A non-zero flag reads the full bundle, and a zero flag reads only the title
     * and subtitle, leaving values unassigned here. Any read error, such as truncated data,
     * returns null.
     */
    private static synchronized TextBundle decode(byte abyte0[]) throws IOException {
        loaded = null;
        try {
            readBuffer = new ByteArrayInputStream(abyte0);
            reader = new DataInputStream(readBuffer);
            loaded = new TextBundle();

            if (reader.readInt() != 0) {
                loaded.title = reader.readUTF();
                loaded.subtitle = reader.readUTF();
                loaded.body = reader.readUTF();
                int i = reader.readInt();
                loaded.values = new int[i];

                for (int j = 0; j < i; j++) {
                	loaded.values[j] = reader.readInt();
                }

            } else {
                loaded.title = reader.readUTF();
                loaded.subtitle = reader.readUTF();
            }

        } catch (Exception exception) {
        	return null;
        } finally {

            if (readBuffer != null) {
            	readBuffer.close();
            }
            if (reader != null) {
            	reader.close();
            }
        }
        return loaded;
    }

    /**
     * Writes one bundle to record 1 of a store named after the code when ai is present, or after
     * the equivalent code s1 when it is not. So addEmoticon's alias records live in stores named
     * by the alias, with the main code inside. Returns false only when the device store is full,
     * after clearing non-setting stores. Other errors are logged and still return true.
     */
    private static boolean saveRecord(String s, String s1, String s2, int ai[]) {

        synchronized (storeLock) {
            store = null;
            try {

                TextBundle textBundle = new TextBundle(s, s1, s2, ai);
                byte abyte0[] = encode(textBundle);
                int i = 0;
                store = RecordStoreHelper.openRecordStore(ai != null ? s : s1, true, 57, 2);
                i = store.getNumRecords();

                // A new store gets its first record, which takes id 1; later saves overwrite that
                // record, so each store only ever holds one entry.
                if (i == 0) {
                	store.addRecord(abyte0, 0, abyte0.length);
                }
                else {
                	store.setRecord(1, abyte0, 0, abyte0.length);
                }

            } catch (RecordStoreFullException ex) {
            	cleanSettingsStore();
            	return false;
            } catch (Exception exception) {
            	RecordStoreHelper.out.println((new StringBuffer("ex:")).append(exception).toString());
            	return true;
            } finally {
            	// Runs on every path, including failures, and may receive null if opening the
            	// store failed.
            	MainCanvas.closeStore(store);
            }

            return true;
        }
    }

    /**
     * Registers an emoticon in memory and persistently. A code that getEmoticon already knows,
     * from the cache or storage, is ignored. equivalentCodes is a space-separated list: each entry
     * is cached as a String pointing to value and saved as its own alias record before the image
     * is stored. If an alias save fails because storage is full, the method stops before decoding
     * or saving the image.
     */
    public static void addEmoticon(String value, String equivalentCodes, String category, byte imageData[]) {

        synchronized (cache) {

            int i;
            int k;
            if (equivalentCodes != null) {
            	equivalentCodes = equivalentCodes.trim();
            }
            if (getEmoticon(value) != null) {
            	return;
            }

            if (equivalentCodes != null) {
                // Splits on single spaces; with "=) :-)" the first pass takes "=)" (k = 2), and
                // the next starts at 3 and runs to the end.
                for (i = 0; i < equivalentCodes.length(); i = k + 1) {
                    if ((k=equivalentCodes.indexOf(" ", i)) == -1) {
                    	k = equivalentCodes.length();
                    }
                    String temp = equivalentCodes.substring(i, k);
                    cache.put(temp, value);
                    if (!saveRecord(value, temp, null, null)) {
                    	RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                    	return;
                    }
                }
            }

            Image image = ImageUtil.createImage(imageData);
            int buffer[] = new int[MainCanvas.emoticonSize * MainCanvas.emoticonSize];
            // Copies only the top-left emoticonSize square of the decoded image as ARGB pixels, so
            // the stored array always has emoticonSize squared entries.
            image.getRGB(buffer, 0, MainCanvas.emoticonSize, 0, 0, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
            cache.put(value, new TextBundle(value, equivalentCodes, category, buffer));

            if (!saveRecord(value, equivalentCodes, category, buffer)) {
            	return;
            }
		}
    }

    /**
     * Adds a bundle to the cache only: nothing is written to a record store and no alias entries
     * are created.
     */
    public static void putEmoticon(String code, int values[], String equivalentCodes, String category) {
        synchronized (cache) {
        	cache.put(code, new TextBundle(code, null, category, values));
        }
    }

    /**
     * Opens an existing store without creating it, so an unknown code gives null here instead of
     * an empty store.
     */
    private static TextBundle loadRecord(String s) {
        synchronized (storeLock) {
            store = null;
            try {
                store = RecordStoreHelper.openRecordStore(s, false, 57, 2);
                return decode(store.getRecord(1));
            } catch (Exception exception) {
                return null;
            }  finally {
                MainCanvas.closeStore(store);
            }
        }
    }

    /**
     * Cache hits resolve an alias String one level to its main code's bundle. On a miss, the store
     * named by code is read. A record with values is a main emoticon, and its space-separated
     * equivalent list is registered as aliases. A record without values is an alias whose title
     * names the main store, which is then loaded and cached under that title. Returns null when
     * nothing can be loaded.
     */
    public static TextBundle getEmoticon(String code) {
        synchronized (cache) {
            if (cache.containsKey(code)) {

                // An equivalent code maps to the main code
                if (cache.get(code) instanceof String) {
                	code = cache.get(code).toString();
                }

                return (TextBundle) cache.get(code);
            }

            TextBundle textBundle = loadRecord(code);
            if (textBundle != null) {

                if (textBundle.values != null) {
                    cache.put(code, textBundle);
                    // With no equivalent list there are no aliases to register, so the bundle is
                    // returned right away.
                    if (textBundle.subtitle == null ||
                            textBundle.subtitle.length() == 0) {
                        return textBundle;
                    }
                }
                else {
	                textBundle = loadRecord(textBundle.title);
	                if (textBundle == null) {
	                	return null;
	                }
	                cache.put(textBundle.title, textBundle);
                }
                int k;
                // Registers each space-separated equivalent as a String pointing to the main
                // title, so later lookups of those codes hit the cache.
                for (int i = 0; i < textBundle.subtitle.length(); i = k + 1) {
                	if ((k=textBundle.subtitle.indexOf(" ", i)) == -1) {
                        k = textBundle.subtitle.length();
                    }
                	String temp = textBundle.subtitle.substring(i, k);
                	cache.put(temp, textBundle.title);
                }

                return (TextBundle) cache.get(textBundle.title);
            }
            return null;
        }
    }

    public final void paint(Graphics g) {

        synchronized (codes) {

            // Proportional face, plain style, small size, using the MIDP Font constants.
            Font font = Font.getFont(64, 0, 8);
            g.setFont(font);
            // Centres the grid; a 240-pixel width with 10 columns of 19 pixels leaves (240 - 190)
            // / 2 = 25 pixels on the left.
            int dx = (MainCanvas.screenWidth - (cols * cellSize)) / 2;
            int dy = (MainCanvas.contentHeight - (rows * cellSize)) / 2;

            g.setColor(0xffffff);
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(0);

            int x = dx;
            int y = dy;
            index = 0;
            cellDrawn = true;

            String text = null;
            int emoticon[] = null;
            int tmp = page;

            for (int i = 1; i <= rows; i++) {
                for (int j = 1; j <= cols; j++) {
                	// tmp is the row number being drawn, so with 10 columns row 3 column 4 maps to
                	// index 24, which is codes element 23.
                	index = ((tmp - 1) * cols) + j;

                    TextBundle textBundle = null;
                    if (index <= codes.size()) {

                        textBundle = getEmoticon(codes.elementAt(index - 1).toString());
                        if (textBundle != null) {
                        	emoticon = textBundle.values;
                        }
                        if (emoticon != null) {

                        	// Pixel arrays of 144 entries are drawn as 12 by 12 squares, and any
                        	// other array is drawn at the current emoticonSize.
                        	if (emoticon.length == (12 * 12)) {
                                g.drawRGB(emoticon, 0, 12, x, y, 12, 12, true);
                            }
                            else {
                            	g.drawRGB(emoticon, 0, MainCanvas.emoticonSize, x, y, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                            }
                            cellDrawn = false;
                        }
                        else {
                        	// A missing emoticon is requested from the canvas, and its cell shows
                        	// only the grey outline until it arrives.
                        	canvas.requestEmoticon(codes.elementAt(index - 1).toString());
                        }
                    }

                    // cellDrawn is cleared only when an image was painted, so empty or
                    // still-loading cells get the grey placeholder box.
                    if (cellDrawn) {
                        g.setColor(0xcccccc);
                        g.setStrokeStyle(1);
                        g.drawRect(x, y, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
                        g.setStrokeStyle(0);
                        g.setColor(0);
                    }
                    cellDrawn = true;
                    // The selected cell gets two nested black frames, and its image and label are
                    // repeated as a preview at the bottom left.
                    if (selected == index) {
                    	g.drawRect(x - 2, y - 2, cellSize, cellSize);
                        g.drawRect(x - 3, y - 3, cellSize + 2, cellSize + 2);
                        if (emoticon != null) {
                        	if (emoticon.length == (12 * 12)) {
                                g.drawRGB(emoticon, 0, 12, dx, MainCanvas.screenHeight - dy - cellSize, 12, 12, true);
                            }
                            else {
                            	g.drawRGB(emoticon, 0, MainCanvas.emoticonSize, dx, MainCanvas.screenHeight - dy - cellSize, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                            }
                        }
                        if (textBundle != null) {
                        	// Builds the label as "[body] title", with the body cut to half the
                        	// screen width; it is drawn once after the loop.
                        	text = (new StringBuffer("[")).append(MainCanvas.truncateText(textBundle.body, MainCanvas.screenWidth / 2, g)).append("] ").append(textBundle.title).toString();
                        }
                    }
                    // Cleared after each cell so a cell without data does not reuse the previous
                    // cell's pixels.
                    emoticon = null;
                    x += cellSize;
                }

                tmp++;
                y += cellSize;
                x = dx;
            }

            if (text != null) {
            	// Anchor 20 is Graphics.TOP | LEFT; y now lies just below the last grid row.
            	g.drawString(text, dx + cellSize, y, 20);
            }
            if (page > 1) {
            	MainCanvas.drawArrowUp(g, dx + (cols << 4), dy);
            }
            // Shows the down arrow only while codes remain below the last visible row.
            if (((page - 1) * cols) + (rows * cols) < codes.size()) {
            	MainCanvas.drawArrowDown(g, dx + (cols << 4), dy + ((rows - 1) << 4) + 6);
            }
        }
    }

    public final boolean moveUp() {
        synchronized (this) {
            // A selection in the top visible row scrolls the grid up one row, unless that row is
            // row 1, in which case the move is refused.
            if (page * cols >= selected) {

                if (page == 1) {
                	return false;
                }
                else {
                	page--;
                }

            }
            selected -= cols;
            return true;
        }
    }

    public final boolean moveDown() {
        synchronized (this) {
            // Moves freely while the selection is above the last visible row. From the last row it
            // scrolls one row only when that row is full, so the new selection can land past the
            // last code.
            if ((page + rows - 2) * cols >= selected) {
            	selected += cols;
            }
            else if ((page + rows - 1) * cols <= codes.size()) {
                page++;
                selected += cols;
            }
            else {
            	return false;
            }

            return true;
        }
    }

    public final boolean moveNext() {
        synchronized (this) {
            // At the end of a row the selection wraps to the next row's first cell, scrolling down
            // when that cell falls below the visible rows. Inside a row it always advances, even
            // past the last code.
            if (selected % cols == 0) {

                if (selected >= codes.size()) {
                	return false;
                }
                selected++;

                if ((page + rows - 1) * cols < selected) {
                	page++;
                }
            }
            else {
                selected++;
            }

            return true;
        }
    }

    public final boolean movePrevious() {
        synchronized (this) {
            // At the start of a row the selection wraps to the previous row's last cell, scrolling
            // up when it moves above the top row. Index 1 cannot move back.
            if (selected % cols == 1) {

                if (selected <= 1) {
                	return false;
                }
                selected--;

                if ((page - 1) * cols >= selected) {
                	page--;
                }
            }
            else {
                selected--;
            }

            return true;
        }
    }

    /**
     * Scrolls forward by rows - 1 rows so one row stays visible, and selects the first cell of the
     * new top row. Near the end it jumps to the last full screen instead. With 95 codes, 10
     * columns and 5 rows, that gives page = 10 - 5 + 1 = 6. It is refused when the last visible
     * row is not full.
     */
    public final boolean nextPage() {
        synchronized (this) {
            if ((page + rows - 1) * cols > codes.size()) {
            	return false;
            }
            if ((page + rows + rows - 1) * cols < codes.size()) {
                page = page + rows - 1;
                selected = (page - 1) * cols + 1;
            }
            else {
                page = UiUtils.divideCeil(codes.size(), cols) - rows + 1;
                selected = (page - 1) * cols + 1;
            }

            return true;
        }
    }

    /**
     * Scrolls back by rows - 1 rows, clamping at row 1, and selects the first cell of the new top
     * row.
     */
    public final boolean previousPage() {
        synchronized (this) {

            if (page == 1) {
            	return false;
            }

        	if (page - rows + 1 <= 1) {
                page = 1;
                selected = 1;
            }
            else {
                page = page - rows + 1;
                selected = (page - 1) * cols + 1;
            }

            return true;
        }
    }

}
