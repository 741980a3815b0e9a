/*
 * Keeps a registry of emoticons and draws a paged grid of them for selection. register saves each
 * emoticon to its own record store and maps each alias in entriesByName to the emoticon's name,
 * while findEntry serves lookups from that cache and falls back to the record stores. Records go
 * through encode and decode, which share static stream fields under the class lock. saveEntry and
 * loadEntry share the store field under storeLock. The grid state (selected, page) is changed by
 * the navigation methods and read by paint and currentName.
 */
package bmir.chat;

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

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;
import bmir.chat.com.projectgoth.Roshan.UiUtils;
import platform.RecordStoreHelper;

/**
 * Handles the encoding and decoding of emoticons for storage in the record store, and caches the
 * loaded emoticon information in entriesByName for quick retrieval. The names and extraNames Vectors
 * hold the known emoticon names.
 */
public final class EmoticonPicker {
    /**
     * Number of cells per grid row. It is static, so the last constructor call or recomputeLayout
     * sets it for every picker.
     */
    private static int columns;

    /**
     * Number of visible grid rows, shared across instances like columns.
     */
    private static int rows;

    /**
     * 1-based index into names of the highlighted cell. Slot n shows names.elementAt(n - 1).
     */
    private int selected = 1;

    /**
     * 1-based number of the grid row drawn at the top. The navigation methods move it one row or
     * rows - 1 rows at a time.
     */
    private int page = 1;

    /**
     * Maps an emoticon name to its ItemData, and an alias to a String holding the emoticon name.
     * findEntry follows that String one step.
     */
    public static Hashtable entriesByName = new Hashtable();

    private MessengerCanvas owner;

    /**
     * Names laid out in the grid, in order. matchNames also tries these before extraNames.
     */
    public static Vector   names      = new Vector();

    /**
     * Extra names that only matchNames tries, and only at positions where no entry of names
     * matched.
     */
    public static Vector   extraNames = new Vector();

    public String text = null;

    /**
     * Each cell is the item height plus 3 pixels of spacing between icons.
     */
    private static int     cellSize          = MessengerCanvas.itemHeight + 3;
    /**
     * Scratch streams for encode and decode. Both methods are static synchronized, so the class
     * lock keeps concurrent calls from sharing them.
     */
    private static ByteArrayInputStream inputBuffer = null;
    private static DataInputStream input = null;
    private static ByteArrayOutputStream outputBuffer = null;
    private static DataOutputStream output = null;
    /**
     * Store opened by saveEntry or loadEntry. It is only touched while holding storeLock and is
     * closed in their finally blocks.
     */
    private static RecordStore store = null;
    private static final Object storeLock = new Object();
    /**
     * Result slot of decode, reset to null at the start of each call.
     */
    private static ItemData decoded = null;
    /**
     * Per-cell scratch for paint: slot is the 1-based index of the cell being drawn, and emptyCell
     * says whether it still needs an outline.
     */
    private static int slot = 0;
    private static boolean emptyCell = true;

    /**
     * Creates the picker. owner-MessengerCanvas that is creating this EmoticonPicker
     *
     */
    public EmoticonPicker(MessengerCanvas owner)
    {
        this.owner = owner;
        // One cell of margin on each side is kept free. For example, a 176 pixel wide screen with
        // itemHeight 13 gives cellSize 16, so 176 / 16 - 2 = 9 columns.
        columns = (MessengerCanvas.screenWidth / cellSize) - 2;
        rows = (MessengerCanvas.screenHeight / cellSize) - 2;
    }

    /**
     * Recalculates the cell size and the grid dimensions from the current screen size.
     */
    public static void recomputeLayout() {
        // cellSize is refreshed before the divisions, so a changed itemHeight is taken into
        // account.
        cellSize = MessengerCanvas.itemHeight + 3;
        columns = (MessengerCanvas.screenWidth / cellSize) - 2;
        rows = (MessengerCanvas.screenHeight / cellSize) - 2;
    }

    /**
     * Given a string, returns all the recognized emoticon names in that string as a space separated string
     * @param s-string to check for emoticons, e.g "smiley :) " would return ":)" as the string
     *
     * @return the recognized names, separated by spaces, or null
     * if nothing was recognized in the input string.
     */
    public static String matchNames(final String s)
    {
        // Both name lists are locked for the whole scan, so they cannot change between size() and
        // elementAt().
        synchronized (names)
        {
            synchronized (extraNames)
            {
                String emoticons = null;

                // Scans the input left to right. At each position the first list entry that starts
                // there wins, which makes list order decide between overlapping names.
                for (int i = 0; i < s.length(); ++i)
                {
                    boolean found = false;
                    for (int j = 0; j < names.size(); ++j)
                    {
                        String name = names.elementAt(j).toString();
                        // Example: for "hi :) :)" the first ":)" sets emoticons to ":)". The
                        // second one is skipped by the indexOf check, so the result stays ":)".
                        if(s.startsWith(name,i))
                        {
                            found = true;
                            if (emoticons == null)
                            {
                                emoticons = name;
                            }
                            else if (emoticons.indexOf(name) < 0)
                            {
                                // The duplicate check uses indexOf on the joined string, so a name
                                // that appears as text inside an already collected name is not
                                // added again.
                                emoticons = emoticons.concat(new StringBuffer(" ").append(name).toString());
                            }
                            // Jumps past the matched name. The loop's ++i then lands on the first
                            // character after it, so a match's characters are never rescanned.
                            i = i + name.length() - 1;
                            break;
                        }
                    }
                    // extraNames is tried only at positions where nothing in names matched.
                    if (!found)
                    {
                        for (int j = 0; j < extraNames.size(); ++j)
                        {
                            String name = extraNames.elementAt(j).toString();
                            if (s.startsWith(name,i))
                            {
                                if (emoticons == null)
                                {
                                    emoticons = name;
                                }
                                else if (emoticons.indexOf(name) < 0)
                                {
                                    emoticons = emoticons.concat(new StringBuffer(" ").append(name).toString());
                                }
                                i = i + name.length() - 1;
                                break;
                            }

                        }
                    }
                }

                // Stays null when the input is empty or contains no name from either list.
                return emoticons;
            }
        }
    }

    /**
     *  Returns the name of the emoticon that is currently selected in the emoticon picker
     * @return the selected emoticon name
     */
    public final synchronized String currentName()
    {
        // selected is 1-based, so this is true once selected exceeds names.size(). That happens,
        // for example, when navigation moves past the last name.
        if ((selected - 1) > names.size() - 1)
        {
            return "";
        }
        else
        {
            return names.elementAt(selected - 1).toString();
        }
    }

    /**
     * Deletes every record store except the ones holding the listed settings.
     * @return true if the cleanup ran through, false otherwise.
     */
    public static boolean pruneSettings()
    {
        try
        {
            // Store names kept by the cleanup. Anything else, including the per-emoticon stores
            // that saveEntry creates, is deleted.
            Vector used = new Vector();
            Vector all = new Vector();
            used.addElement("Save Password");
            used.addElement("Sound");
            used.addElement("Google Talk");
            used.addElement("MSN");
            used.addElement("Yahoo!");
            used.addElement("Show offline contacts");
            used.addElement("AIM");
            used.addElement("Camera Settings");
            used.addElement("Camera Calibration");
            used.addElement("TCP");
            used.addElement("Emoticons");
            used.addElement("Emoticon Size");
            used.addElement("Sign in as Invisible");
            used.addElement("Background");
            used.addElement("Wallpaper");
            used.addElement("&width=120&height=160");
            used.addElement("&width=240&height=320");
            used.addElement("&width=288&height=352");
            used.addElement("&width=480&height=640");
            used.addElement("&width=160&height=120");
            used.addElement("&width=320&height=240");
            used.addElement("&width=352&height=288");
            used.addElement("&width=640&height=480");
            used.addElement("Server");
            used.addElement("Port");
            used.addElement("SignIn");


            // The returned names are copied into a Vector so that contains() can be checked
            // against the keep list.
            String[] x = RecordStoreHelper.listRecordStores(57, 0);

            for (int i = 0; i < x.length; ++i)
            {
                all.addElement(x[i]);
            }

            for (int i = 0; i < all.size(); ++i)
            {

                // Vector.contains compares with equals, so names must match the keep list exactly,
                // including case.
                if (!used.contains(all.elementAt(i).toString()))
                {
                // A failed delete of one store is ignored, and the loop continues with the next
                // name.
                try
                {
                    RecordStoreHelper.deleteRecordStore(all.elementAt(i).toString(), 57, 0);
                }
                catch (Exception e)
                {

                }
                }
            }

            // false is returned only when something outside the per-store delete fails, such as
            // the listing.
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Serializes an entry as an int flag, then UTF strings and, for image entries, the pixel count
     * followed by each ARGB int. decode reads the same layout back. Any exception, such as
     * writeUTF on a null string, makes it return null.
     */
    private static synchronized byte[] encode(ItemData item)
    {
        try
        {
            outputBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(outputBuffer);

            // Flag 1 marks a full emoticon record with name, aliases, label and pixels.
            if (item.pixels != null)
            {
                output.writeInt(1);
                output.writeUTF(item.name);
                output.writeUTF(item.aliases);
                output.writeUTF(item.label);
                int L = item.pixels.length;
                output.writeInt(L);
                for (int i = 0; i < L; i++)
                    output.writeInt(item.pixels[i]);
            }
            else
            {
                // Flag 0 marks an alias record. Only two strings are written, so the label is
                // dropped.
                output.writeInt(0);
                output.writeUTF(item.name);
                output.writeUTF(item.aliases);
            }
            output.flush();
        }
        catch (Exception e)
        {
            // The finally block still runs before this null is returned.
            return null;
        }
        finally
        {
            if (outputBuffer != null)
                try
                {
                    outputBuffer.close();
                }
                catch (Exception localException4)
                {
                }
            if (output != null)
                try
                {
                    output.close();
                }
                catch (Exception localException5)
                {
                }
        }
        // Closing a ByteArrayOutputStream has no effect, so the bytes written above are still
        // returned after the finally block.
        return outputBuffer.toByteArray();
    }

    /**
     * Reverses encode. It reads the flag first and then either the full or the short field list. A
     * truncated or malformed record causes an exception, and null is returned.
     */
    private static synchronized ItemData decode(byte[] data)
    {
        EmoticonPicker.decoded = null;

        try
        {
            inputBuffer = new ByteArrayInputStream(data);
            input = new DataInputStream(inputBuffer);
            EmoticonPicker.decoded = new ItemData();
            // Any nonzero flag is read as a full record with label and pixels.
            int b = input.readInt();
            if (b != 0)
            {
                EmoticonPicker.decoded.name = input.readUTF();
                EmoticonPicker.decoded.aliases = input.readUTF();
                EmoticonPicker.decoded.label = input.readUTF();
                int L = input.readInt();
                EmoticonPicker.decoded.pixels = new int[L];
                for (int i = 0; i < L; i++)
                    EmoticonPicker.decoded.pixels[i] = input.readInt();
            }
            else
            {
                EmoticonPicker.decoded.name = input.readUTF();
                EmoticonPicker.decoded.aliases = input.readUTF();
            }
        }
        catch (Exception e)
        {
            // The partly filled decoded object is left in the static field, but null is returned
            // to the caller.
            return null;
        }
        finally
        {
            try
            {
                if (inputBuffer != null) {
                    inputBuffer.close();
                }
                if (input != null) {
                    input.close();
                }
            }
            catch (Exception localException5)
            {

            }
        }

        return EmoticonPicker.decoded;
    }

    /**
     * Writes one encoded entry as the only record of a store named after the emoticon (when
     * imageData is present) or after the alias. It returns false only when the device storage is
     * full.
     */
    private static boolean saveEntry(String cat, String artistAlbum, String label, int[] imageData)
    {
        synchronized (storeLock)
        {
            // Reset first, so the finally block never closes a store left over from an earlier
            // call.
            store = null;

            try
            {
                ItemData item = new ItemData(cat, artistAlbum, label, imageData);
                byte[] encoded = encode(item);
                // Entries with image data are stored under their name, alias entries under the alias
                store = RecordStoreHelper.openRecordStore(imageData != null ? cat
                        : artistAlbum, true, 57, 0);

                // Record IDs start at 1. A new store gets its first record added, and an existing
                // one has record 1 overwritten, so each store holds one entry.
                if (store.getNumRecords() == 0) {
                    store.addRecord(encoded, 0, encoded.length);
                }
                else {
                    store.setRecord(1, encoded, 0, encoded.length);
                }
            }
            catch (RecordStoreFullException e)
            {
                // When storage is full, the unlisted stores are deleted. That includes earlier
                // emoticon stores, since their names are not on the keep list. The write is not
                // retried.
                pruneSettings();
                return false;
            }
            catch (Exception e)
            {
                // Any other failure is only printed, and true is returned, so register keeps
                // going.
                RecordStoreHelper.out.println(new StringBuffer("ex:").append(e).toString());
                return true;
            }
            finally
            {
                MessengerCanvas.closeStore(store);
            }

            return true;
        }
    }

    /**
     * Registers an emoticon under its name, its space-separated aliases and its image bytes. Each
     * alias is cached and saved before the image entry itself. Nothing is done when findEntry
     * already finds the name in the cache or in a store.
     */
    static public void register(String cat, String artistAlbum, String label, byte[] imgData)
    {
        synchronized (entriesByName)
        {
            if (artistAlbum != null)
            {
                // Trimming stops leading or trailing spaces from producing empty alias entries
                // during the split below.
                artistAlbum = artistAlbum.trim();
            }

            // findEntry may load from the record store. A name saved in an earlier session is
            // therefore not saved again.
            if (findEntry(cat) != null) {
                return;
            }

            // Only save the names information if the emoticon is not already found
            if (artistAlbum != null)
            {
                int idx = 0;
                String name = null;
                // Splits on single spaces. For example, ":) :-)" yields ":)" (idx 0 to 2) and then
                // ":-)" (idx 3 to 6). Each alias is cached as pointing to cat and saved to its own
                // store.
                while(idx < artistAlbum.length())
                {
                    int idx2 = artistAlbum.indexOf(" ",idx);
                    if(idx2 == -1)
                    {
                        idx2 = artistAlbum.length();
                    }
                    name = artistAlbum.substring(idx,idx2);
                    entriesByName.put(name,cat);
                    // Stops at the first failed save, before the image is decoded or cached.
                    // Aliases already processed stay cached and stored.
                    if(!saveEntry(cat, name, null, null))
                    {
                        RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                        return;
                    }
                    idx = idx2 + 1;
                }
            }

            Image image = ImageUtil.createImage(imgData);
            // The image is read as an itemHeight by itemHeight square of ARGB ints, with
            // scanlength itemHeight. A smaller decoded image would make getRGB throw.
            int[] aData = new int[MessengerCanvas.itemHeight * MessengerCanvas.itemHeight];

            image.getRGB(aData, 0, MessengerCanvas.itemHeight, 0, 0, MessengerCanvas.itemHeight,
                    MessengerCanvas.itemHeight);

            // The full entry is cached before it is saved, so it is available in this session even
            // if the save fails.
            entriesByName.put(cat, new ItemData(cat, artistAlbum, label, aData));

            if (!saveEntry(cat, artistAlbum, label, aData))
            {
                return;
            }
        }
    }

    /**
     * Caches a ready-made pixel array under cat in memory only. No aliases are recorded and
     * nothing is written to a record store.
     */
    static public void registerRgb(String cat, int[] imageData, String artistAlbum, String label)
    {
        synchronized (entriesByName)
        {
            entriesByName.put(cat, new ItemData(cat, null, label, imageData));
        }
    }

    /**
     * Opens an existing store named recordName (create is false) and decodes record 1. Any
     * failure, including a missing store, gives null.
     */
    private static ItemData loadEntry(String recordName)
    {
        synchronized (storeLock)
        {
            store = null;

            try
            {
                // The store stays open only for this read and is closed in the finally block.
                store = RecordStoreHelper.openRecordStore(recordName, false, 57, 0);
                byte[] data = store.getRecord(1);
                return decode(data);
            }
            catch (Exception e)
            {
                return null;
            }
            finally
            {
                MessengerCanvas.closeStore(store);
            }
        }
    }

    /**
     * Looks up an entry by name or alias. It checks the cache first. It then reads the record
     * store, and when the key is an alias record it loads the real entry named in it. Every alias
     * of a loaded entry is cached so later lookups hit the cache.
     */
    public static ItemData findEntry(String cat)
    {
        synchronized (entriesByName)
        {
            if (entriesByName.containsKey(cat))
            {
                // Aliases map to the name under which the emoticon itself is cached
                if (entriesByName.get(cat) instanceof String)
                {
                  // Only one level of indirection is followed. If the target name is not cached,
                  // the get below returns null.
                  cat = entriesByName.get(cat).toString();
                }

                return (ItemData) entriesByName.get(cat);
            }

            // Not cached: cat is read as the name of its own record store, which saveEntry created
            // for both names and aliases.
            ItemData data = loadEntry(cat);

            if (data != null)
            {
                // Pixels mean a full emoticon record. Its aliases are cached below unless the list
                // is empty.
                if (data.pixels != null)
                {
                    entriesByName.put(cat, data);
                    // An alias-less entry needs no alias mapping and is returned straight away.
                    if (data.aliases == null || data.aliases.length() == 0) {
                        return data;
                    }
                }
                else
                {
                    // An alias record stores the emoticon's name, so the full record is loaded
                    // from that name's store and cached under the name.
                    data = loadEntry(data.name);
                    if (data == null)
                    {
                        return null;
                    }
                    entriesByName.put(data.name, data);
                }

                // Example: findEntry(":-)") loads an alias record naming "smile". It then loads
                // "smile" with aliases ":) :-)", caches ":)" and ":-)" as pointing to "smile", and
                // returns the smile entry.
                int idx = 0;
                while(idx < data.aliases.length())
                {
                    int idx2 = data.aliases.indexOf(" ",idx);
                    if(idx2 == -1)
                    {
                        idx2 = data.aliases.length();
                    }
                    entriesByName.put(data.aliases.substring(idx,idx2), data.name);
                    idx = idx2 + 1;
                }

                // Fetched back from the cache by data.name. For a full record, this matches the
                // key cached above only when its name equals cat.
                return (ItemData) entriesByName.get(data.name);
            }

            return null;
        }
    }

    /**
     * Paints the emoticon picker grid.
     * @param grf-Graphic object to paint to.
     *
     */
    public final void paint(Graphics grf)
    {
        // Holding the names lock keeps the list stable while slots are mapped to names. findEntry
        // may still load from storage here.
        synchronized (names)
        {
            grf.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            String label = null;
            // Margins that center the grid of cells
            int x = (MessengerCanvas.screenWidth - columns * cellSize) / 2;
            // The vertical margin uses contentHeight, not screenHeight, so the grid is centered in
            // the content area.
            int y = (MessengerCanvas.contentHeight - rows * cellSize) / 2;

            grf.setColor(255, 255, 255);
            grf.fillRect(0, 0, MessengerCanvas.screenWidth, MessengerCanvas.screenHeight);
            grf.setColor(0, 0, 0);
            // y2 is the x coordinate of the current column, and r is the y coordinate of the
            // current row.
            int y2 = x;

            int r = y;
            slot = 0;
            emptyCell = true;
            ItemData data = null;
            int[] imgData = null;

            // p counts grid rows starting at the top visible row. The slot of row p, column idx2
            // is therefore (p - 1) * columns + idx2.
            int p = page;
            for (int idx = 1; idx <= rows; ++idx)
            {
                for (int idx2 = 1; idx2 <= columns; ++idx2)
                {
                    // Example: with 4 columns and page 2, the first visible cell is slot 5, which
                    // shows names.elementAt(4).
                    slot = (p - 1) * columns + idx2;
                    if(slot <= names.size())
                    {
                        data = findEntry(names.elementAt(slot - 1).toString());

                        if(data != null)
                        {
                            imgData = data.pixels;
                        }

                        if(imgData != null)
                        {
                            // A 144-pixel array is drawn as a 12 by 12 image. Any other array is
                            // drawn at itemHeight square.
                            if (imgData.length == 144)
                            {
                                grf.drawRGB(imgData, 0, 12, y2, r, 12,
                                        12, true);
                            }
                            else
                            {
                                grf.drawRGB(imgData, 0, MessengerCanvas.itemHeight, y2, r, MessengerCanvas.itemHeight,
                                        MessengerCanvas.itemHeight, true);
                            }
                            emptyCell = false;
                        }
                        else
                        {
                            owner.sendChatText(names.elementAt(slot - 1)
                            .toString());
                        }
                    }
                    else
                    {
                        data = null;
                    }

                    // Cells with no image, including those past the end of names, get a light grey
                    // outline.
                    if (emptyCell)
                    {
                        grf.setColor(204, 204, 204);
                        grf.setStrokeStyle(1);
                        grf.drawRect(y2, r, MessengerCanvas.itemHeight, MessengerCanvas.itemHeight);
                        grf.setStrokeStyle(0);
                        grf.setColor(0, 0, 0);
                    }

                    // Reset for the next cell, since emptyCell is only cleared when an image was
                    // drawn.
                    emptyCell = true;
                    // The selected cell gets a double frame. Its icon is also previewed in the
                    // bottom-left corner, and its label and name form the caption.
                    if(selected == slot)
                    {
                        grf.drawRect(y2 - 2, r - 2, cellSize, cellSize);
                        grf.drawRect(y2 - 3, r - 3, cellSize + 2, cellSize + 2);
                        if (imgData != null)
                        {
                            if (imgData.length == 144)
                            {
                                // The preview is placed cellSize above the bottom margin, at the
                                // grid's left edge.
                                grf.drawRGB(imgData, 0, 12, x, MessengerCanvas.screenHeight - y - cellSize, 12, 12, true);
                            }
                            else
                            {
                                grf.drawRGB(imgData, 0, MessengerCanvas.itemHeight, x, MessengerCanvas.screenHeight - y - cellSize, MessengerCanvas.itemHeight, MessengerCanvas.itemHeight, true);
                            }
                        }

                        // The label is truncated to half the screen width before the name is
                        // appended, giving "[label] name".
                        if (data != null)
                        {
                            label = new StringBuffer("[").append(MessengerCanvas.truncateText(data.label,
                                    MessengerCanvas.screenWidth / 2, grf)).append("] ").append(data.name).toString();
                        }
                    }
                    imgData = null;
                    y2 += cellSize;
                }
                ++p;

                r += cellSize;
                y2 = x;
            }

            // After the loops, r is the y coordinate just below the last row, so the caption sits
            // under the grid, indented by one cell.
            if (label != null)
            {
                grf.drawString(label, x + cellSize, r, Graphics.TOP | Graphics.LEFT);
            }

            if (page > 1)
            {
                MessengerCanvas.drawArrowUp(grf, x + (columns << 4), y);
            }

            // The down arrow is shown while names remain beyond the last visible row.
            if (((page - 1) * columns) + (rows * columns) < names.size())
            {
                MessengerCanvas.drawArrowDown(grf, x + (columns << 4), y + (rows - 1 << 4) + 6);
            }
        }
    }

    /**
     * Moves the selection up one row. When it is in the top visible row, the view scrolls up one
     * row first. It returns false only when it is already in the top row of page 1.
     */
    public final boolean scrollUp()
    {
        synchronized (this)
        {
            // Example: with 4 columns, page 2 and selected 6, 2 * 4 >= 6 holds. page becomes 1 and
            // selected becomes 2.
            if ((page * columns) >= selected)
            {
                if(page == 1)
                {
                    return false;
                }
                else
                {
                    --page;
                }
            }
            selected = selected - columns;
        }
        return true;
    }

    /**
     * Moves the selection down one row. It scrolls only when the selection is in the last visible
     * row, and it refuses when that row already reaches past the last name.
     */
    public final boolean scrollDown()
    {
        synchronized (this)
        {
            //Decide whether you need to scrollDown a page or not.
            if ((page + rows - 2) * columns >= selected)
            {
                selected = selected + columns;
            }
            else if((page + rows - 1) * columns > names.size())
            {
                return false;
            }
            else
            {
                // Example: with 4 columns, 3 rows, page 1, selected 9 and 20 names, (1 + 1) * 4 <
                // 9 and 12 <= 20. page becomes 2 and selected becomes 13.
                ++page;
                selected = selected + columns;
            }
        }
        return true;
    }

    /**
     * Moves the selection right. From the last column it wraps to the first cell of the next row
     * and scrolls when that row is off screen. It returns false at the last column once no later
     * name remains.
     */
    public final boolean selectNext()
    {
        synchronized (this)
        {
            //This is used for the left and right arrow movements
            if(selected % columns == 0)
            {
                // Only checked when wrapping, so inside a row the selection can move onto empty
                // cells past the last name.
                if(selected >= names.size())
                {
                    return false;
                }

                //Wrap to the first box of the next row
                ++selected;

                //If the selected box is not a part of the current pages boxes, it's because we need to scroll to the
                //next page.
                if((page + rows - 1) * columns < selected)
                {
                    // Example: with 4 columns, 3 rows and page 1, selected 12 becomes 13. Since 3
                    // * 4 < 13, page becomes 2.
                    ++page;
                }
            }
            else
            {
                //Go to next box
                ++selected;
            }
        }
        return true;
    }

    /**
     * Moves the selection left. From the first column it wraps to the last cell of the previous
     * row and scrolls back when that row is off screen. It returns false at slot 1.
     */
    public final boolean selectPrevious()
    {
        synchronized (this)
        {
            //This is used for the left and right arrow movements
            if(selected % columns == 1)
            {
                if(selected <= 1)
                {
                    return false;
                }

                //Wrap to the last box of the previous row
                --selected;

                //If the selected box is not a part of the current pages boxes, it's because we need to scroll back to
                //the previous page.
                if((page - 1) * columns >= selected)
                {
                    // Example: with 4 columns, page 2 and selected 5, selected becomes 4. Since (2
                    // - 1) * 4 >= 4, page becomes 1.
                    --page;
                }
            }
            else
            {
                //Go to previous box
                --selected;
            }
        }
        return true;
    }

    /**
     * Advances the view by rows - 1 rows, so the old bottom row stays visible at the top. The
     * selection moves to the new top-left cell. It returns false when the visible rows already
     * reach past the last name.
     */
    public final boolean pageForward()
    {
        synchronized (this)
        {
            // r is the number of the bottom visible row.
            int r = page + rows - 1;

            //return true on success and false on failure (if nothing is done)
            if(r * columns > names.size())
            {
                // Example: with 4 columns, 3 rows, page 1 and 30 names, 3 * 4 = 12 is not above
                // 30, so paging goes ahead. Since (1 + 6 - 1) * 4 = 24 < 30, page becomes 3 and
                // selected becomes 9.
                return false;
            }

            //Update the page and selected emoticon if not at the last page.
            if((page + 2 * rows - 1) * columns < names.size())
            {
                //The last row of the current page becomes the first row of the new page
                page = page + rows - 1;
                //selected is the first emoticon displayed in the new page.
                selected = ((page - 1) * columns) + 1;
            }
            else
            {
                //Show the last page with any blank row/s at the end if needed.
                page = UiUtils.ceilDiv(names.size(), columns) - rows + 1;
                // In the last-page branch, page comes from UiUtils.ceilDiv(names.size(), columns)
                // - rows + 1. The selection again goes to the first cell of the top row.
                selected = ((page - 1) * columns) + 1;
            }
        }
        return true;
    }

    /**
     * Moves the view back by rows - 1 rows, clamped at page 1, and selects the first cell of the
     * new top row. It returns false only when page is already 1.
     */
    public final boolean pageBackward()
    {
        synchronized (this)
        {
            if(page == 1)
            {
                return false;
            }
            //Go to the 1st page if going back would get you to a page before the 1st page
            if ((page - (rows - 1)) <= 1)
            {
                // Example: with 3 rows and page 3, 3 - 2 <= 1 holds, so the view returns to the
                // first row with slot 1 selected.
                page = 1;
                selected = 1;
            }
            else
            {
                //Otherwise, move page indexes back rows - 1. Update selected as well.
                page = page - rows + 1;
                // Example: with 4 columns, 3 rows and page 5, page becomes 3 and selected becomes
                // (3 - 1) * 4 + 1 = 9.
                selected = ((page - 1) * columns) + 1;
            }
        }
        return true;
    }
}
