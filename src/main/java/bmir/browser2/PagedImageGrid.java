/*
 * Shows cached emoticon images in a scrollable grid with a movable cursor, and keeps those images
 * in memory and in per-image record stores. Images enter through cacheImage, which maps each alias
 * to the image key in imageCache and writes alias and pixel records. getEntry reads them back,
 * loading from storage on a cache miss. matchKeys finds known keys inside a message, and paint
 * draws the visible rows of keys. The move and page methods change only cursor and page, so paint
 * must be called afterwards to show the result. Grid size, buffers and the store handle are static
 * and shared by all instances.
 */
package bmir.browser2;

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

import compat.RecordStoreHelper;
import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser2.com.projectgoth.Roshan.RoshanUtils;

public final class PagedImageGrid {
    /**
     * Static, so every grid instance uses the dimensions from the last constructor call or
     * refreshMetrics.
     */
    private static int columns;
    private static int rows;
    /**
     * 1-based index into keys of the selected cell; slot 1 is the top-left cell of row 1.
     */
    private int cursor = 1;
    /**
     * 1-based number of the topmost visible row, not of a screen of rows; arrow moves change it by
     * one row, page moves by rows - 1.
     */
    private int page = 1;
    /**
     * Values are either a MessageData or, for an alias, the String key of the entry it stands for.
     */
    public static Hashtable imageCache = new Hashtable();
    private ChatCanvas owner;
    /**
     * Order of this vector is the order of cells in the grid; paint and matchKeys lock it while
     * reading.
     */
    public static Vector keys = new Vector();
    public static Vector extraKeys = new Vector();
    public String label = null;
    private static int cellSize;
    private static ByteArrayInputStream inputBuffer;
    private static DataInputStream input;
    private static ByteArrayOutputStream outputBuffer;
    private static DataOutputStream output;
    /**
     * Shared handle used by saveRecord and loadRecord; only touched while holding storeLock.
     */
    private static RecordStore store;
    private static final Object storeLock;
    private static MessageData scratchEntry;
    private static int slot;
    private static boolean placeholderNeeded;

    public PagedImageGrid(ChatCanvas owner) {
        this.owner = owner;

        // Two cells are kept free on each axis, e.g. screenWidth 240 and cellSize 19 give 240 / 19
        // - 2 = 10 columns.
        columns = ChatCanvas.screenWidth / cellSize - 2;
        rows = ChatCanvas.screenHeight / cellSize - 2;
    }

    public static void refreshMetrics() {
        // Must be rerun after emoticonSize or the screen size changes, since cellSize is otherwise
        // only set at class load.
        cellSize = ChatCanvas.emoticonSize + 3;

        columns = ChatCanvas.screenWidth / cellSize - 2;
        rows = ChatCanvas.screenHeight / cellSize - 2;
    }

    // Collects the distinct keys occurring in the message, separated by spaces; null if none.
    public static String matchKeys(String message) {
        // Both lists are locked for the whole scan so neither can change between the size check
        // and elementAt.
        synchronized (keys) {
            synchronized (extraKeys) {
                String result = null;
                String alias;
                boolean matched;

                for (int i = 0; i < message.length(); i++) {
                    matched = false;

                    // keys are tried before extraKeys and in list order, so at each position the
                    // first listed alias that matches wins even if a longer one also would.
                    for (int j = 0; j < keys.size(); j++) {
                        alias = keys.elementAt(j).toString();

                        if (message.startsWith(alias, i)) {
                            if (result == null) {
                                result = alias;
                            } else if ((" " + result + " ").indexOf(" " + alias + " ") < 0) {
                                result = result.concat(new StringBuffer(" ").append(alias).toString());
                            }

                            // Jumps past the matched alias, minus one for the loop increment, so
                            // matches never overlap.
                            i += alias.length() - 1;
                            matched = true;
                            break;
                        }
                    }

                    if (!matched) {
                        for (int j = 0; j < extraKeys.size(); j++) {
                            alias = extraKeys.elementAt(j).toString();

                            if (message.startsWith(alias, i)) {
                                if (result == null) {
                                    result = alias;
                                } else if ((" " + result + " ").indexOf(" " + alias + " ") < 0) {
                                    result = result.concat(new StringBuffer(" ").append(alias).toString());
                                }

                                i += alias.length() - 1;
                                break;
                            }
                        }
                    }
                }

                // null when no alias occurs, including for an empty message.
                return result;
            }
        }
    }

    public final synchronized String getCurrentKey() {
        // Returns an empty string when the cursor sits on a cell past the last key.
        if (cursor - 1 > keys.size() - 1) {
            return "";
        }

        return keys.elementAt(cursor - 1).toString();
    }

    // Deletes every record store whose name is not one of the known settings.
    public static boolean pruneSettings() {
        try {
            Vector currentKeys = new Vector();
            Vector storeNames = new Vector();

            currentKeys.addElement("Save Password");
            currentKeys.addElement("Sound");
            currentKeys.addElement("Google Talk");
            currentKeys.addElement("MSN");
            currentKeys.addElement("Yahoo!");
            currentKeys.addElement("Show offline contacts");
            currentKeys.addElement("AIM");
            currentKeys.addElement("Camera Settings");
            currentKeys.addElement("Camera Calibration");
            currentKeys.addElement("TCP");
            currentKeys.addElement("Emoticons");
            currentKeys.addElement("Emoticon Size");
            currentKeys.addElement("Sign in as Invisible");
            currentKeys.addElement("Background");
            currentKeys.addElement("Wallpaper");
            currentKeys.addElement("&width=120&height=160");
            currentKeys.addElement("&width=240&height=320");
            currentKeys.addElement("&width=288&height=352");
            currentKeys.addElement("&width=480&height=640");

            currentKeys.addElement("&width=160&height=120");
            currentKeys.addElement("&width=320&height=240");
            currentKeys.addElement("&width=352&height=288");
            currentKeys.addElement("&width=640&height=480");

            currentKeys.addElement("Server");
            currentKeys.addElement("Port");
            currentKeys.addElement("SignIn");

            // Every store not named below is deleted, which includes the per-image stores that
            // saveRecord names after ids and aliases.
            String[] existingStores = RecordStoreHelper.listStores(57, 9);

            for (int i = 0; i < existingStores.length; i++) {
                storeNames.addElement(existingStores[i]);
            }

            for (int i = 0; i < storeNames.size(); i++) {
                if (!currentKeys.contains(storeNames.elementAt(i).toString())) {
                    // A failed delete is ignored so the remaining stores are still tried.
                    try {
                        RecordStoreHelper.deleteStore(storeNames.elementAt(i).toString(), 57, 9);
                    } catch (Exception e) {
                    }
                }
            }

            // true even if some deletions failed; false only when building or listing the stores
            // throws.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Flag 1 marks an entry with pixel data, flag 0 an alias entry.
    private static synchronized byte[] encodeEntry(MessageData entry) throws IOException {
        try {
            outputBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(outputBuffer);

            // Record layout: int flag, UTF sender, UTF text, then for flag 1 also UTF target, int
            // count and count ints.
            if (entry.colors != null) {
                output.writeInt(1);
                output.writeUTF(entry.sender);
                output.writeUTF(entry.text);
                output.writeUTF(entry.target);

                int size = entry.colors.length;
                output.writeInt(size);

                for (int i = 0; i < size; i++) {
                    output.writeInt(entry.colors[i]);
                }
            } else {
                output.writeInt(0);
                output.writeUTF(entry.sender);
                output.writeUTF(entry.text);
            }

            output.flush();
        } catch (Exception e) {
            // Any write failure, such as a null string passed to writeUTF, makes the whole
            // encoding null.
            return null;
        } finally {
            if (outputBuffer != null) {
                outputBuffer.close();
            }

            if (output != null) {
                output.close();
            }
        }

        // Closing a ByteArrayOutputStream has no effect, so the written bytes are still available
        // here.
        return outputBuffer.toByteArray();
    }

    private static synchronized MessageData decodeEntry(byte[] data) throws IOException {
        try {
            scratchEntry = null;
            inputBuffer = new ByteArrayInputStream(data);
            input = new DataInputStream(inputBuffer);

            scratchEntry = new MessageData();

            // Any nonzero flag is read as a full entry with pixels, matching the 1 that
            // encodeEntry writes.
            if (input.readInt() != 0) {
                scratchEntry.sender = input.readUTF();
                scratchEntry.text = input.readUTF();
                scratchEntry.target = input.readUTF();

                int size = input.readInt();
                scratchEntry.colors = new int[size];

                for (int i = 0; i < size; i++) {
                    scratchEntry.colors[i] = input.readInt();
                }
            } else {
                scratchEntry.sender = input.readUTF();
                scratchEntry.text = input.readUTF();
            }
        } catch (Exception e) {
            // Truncated or malformed data ends in an exception here, so the caller gets null
            // rather than a partial entry.
            return null;
        } finally {
            if (inputBuffer != null) {
                inputBuffer.close();
            }

            if (input != null) {
                input.close();
            }
        }

        return scratchEntry;
    }

    // Entries with pixels are stored under their id, alias entries under the alias.
    private static boolean saveRecord(String id, String text, String sender, int[] colors) {
        boolean ok = false;

        synchronized (storeLock) {
            store = null;

            try {
                MessageData cached = new MessageData(id, text, sender, colors);
                byte[] payload = encodeEntry(cached);

                // An entry with pixels gets a store named by its id, an alias entry one named by
                // the alias text; the store is created if missing.
                store = RecordStoreHelper.openStore((colors != null ? id : text), true, 57, 9);
                ok = true;

                // Each store holds exactly one record, so record 1 is overwritten on later saves.
                if (store.getNumRecords() == 0) {
                    store.addRecord(payload, 0, payload.length);
                } else {
                    store.setRecord(1, payload, 0, payload.length);
                }
            } catch (RecordStoreFullException e) {
                // Full storage deletes unknown stores and reports failure, which makes cacheImage
                // stop.
                pruneSettings();
                ok = false;
            } catch (Exception e) {
                RecordStoreHelper.out.println(new StringBuffer("ex:").append(e).toString());
                // Other failures are only logged and still count as success, so the caller carries
                // on.
                ok = true;
            } finally {
                ChatCanvas.closeStore(store);
            }
        }

        return ok;
    }

    public static void cacheImage(String key, String aliases, String sender, byte[] data) {
        synchronized (imageCache) {
            if (aliases != null) {
                aliases = aliases.trim();
            }

            // Does nothing when the key is already known in memory or in storage.
            MessageData existing = getEntry(key);

            if (existing == null) {
                int start;
                int end = 0;
                String alias;

                if (aliases != null) {
                    // Splits on single spaces, e.g. ":) :-)" gives ":)" then ":-)"; an empty
                    // string runs no iteration.
                    for (start = 0; end < aliases.length(); start = end + 1) {
                        end = aliases.indexOf(" ", start);

                        if (end == -1) {
                            end = aliases.length();
                        }

                        alias = aliases.substring(start, end);
                        imageCache.put(alias, key);

                        // Alias records are saved before the image, and a full store aborts before
                        // the image is decoded or saved.
                        if (!saveRecord(key, alias, null, null)) {
                            RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                            return;
                        }
                    }
                }

                Image decoded = ImageUtil.decodeImage(data);
                // The image is read as emoticonSize by emoticonSize ARGB values from its top-left
                // corner.
                int[] pixels = new int[ChatCanvas.emoticonSize * ChatCanvas.emoticonSize];

                decoded.getRGB(pixels, 0, ChatCanvas.emoticonSize, 0, 0, ChatCanvas.emoticonSize,
                        ChatCanvas.emoticonSize);
                imageCache.put(key, new MessageData(key, aliases, sender, pixels));

                // The return value is ignored, so the in-memory entry stays even if this save
                // fails.
                saveRecord(key, aliases, sender, pixels);
            }
        }
    }

    public static void cacheBitmap(String bitmapKey, int[] pixels, String aliases, String sender) {
        synchronized (imageCache) {
            // Only kept in memory; nothing is written to a record store, so it is gone after a
            // restart.
            imageCache.put(bitmapKey, new MessageData(bitmapKey, null, sender, pixels));
        }
    }

    private static MessageData loadRecord(String id) {
        MessageData found = null;

        synchronized (storeLock) {
            store = null;

            try {
                // false means a missing store is not created; the resulting exception yields null.
                store = RecordStoreHelper.openStore(id, false, 57, 9);

                byte[] payload = store.getRecord(1);
                found = decodeEntry(payload);
            } catch (Exception e) {
                found = null;
            } finally {
                ChatCanvas.closeStore(store);
            }
        }

        return found;
    }

    // Cache values are either entries or, for aliases, the key of the entry they point to.
    public static MessageData getEntry(String key) {
        synchronized (imageCache) {
            MessageData entry = null;

            // An alias value is followed one step to its key; the result is cast to MessageData.
            if (imageCache.containsKey(key)) {
                if (imageCache.get(key) instanceof String) {
                    key = imageCache.get(key).toString();
                }

                return (MessageData) imageCache.get(key);
            } else {
                // On a miss the key is used as a record store name, which may hold an image entry
                // or an alias entry.
                entry = loadRecord(key);

                if (entry != null) {
                    // An image entry is cached under the requested key and returned at once when
                    // it has no aliases.
                    if (entry.colors != null) {
                        imageCache.put(key, entry);

                        if (entry.text == null || entry.text.length() == 0) {
                            return entry;
                        }
                    } else {
                        // An alias record's sender field names the image store, so that store is
                        // loaded in its place.
                        entry = loadRecord(entry.sender);

                        if (entry == null) {
                            return null;
                        }

                        imageCache.put(entry.sender, entry);
                    }

                    int start;
                    int end;

                    // Each space-separated alias in the entry's text is mapped to the entry's
                    // sender field, so later lookups of any alias are answered from memory.
                    for (start = 0; start < entry.text.length(); start = end + 1) {
                        end = entry.text.indexOf(" ", start);

                        if (end == -1) {
                            end = entry.text.length();
                        }

                        imageCache.put(entry.text.substring(start, end), entry.sender);
                    }

                    // Returns the cache value under the entry's sender field, not necessarily the
                    // object stored under the requested key.
                    return (MessageData) imageCache.get(entry.sender);
                }

                return null;
            }
        }
    }

    public final void paint(Graphics g) {
        synchronized (keys) {
            // Proportional face, plain style, small size, as the MIDP Font constants 64, 0 and 8.
            g.setFont(Font.getFont(64, 0, 8));

            // Centres the grid horizontally on the screen and vertically in the content area.
            int startX = (ChatCanvas.screenWidth - columns * cellSize) / 2;
            int startY = (ChatCanvas.contentHeight - rows * cellSize) / 2;
            int x = startX;
            int y = startY;

            String tooltip = null;

            slot = 0;
            // Reset per cell so empty or still-loading cells get a grey outline.
            placeholderNeeded = true;

            int[] pixels = null;
            int currentPage = this.page;

            g.setColor(255, 255, 255);
            g.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
            g.setColor(0, 0, 0);

            for (int r = 1; r <= rows; r++) {
                for (int c = 1; c <= columns; c++) {
                    // currentPage is the row being drawn, e.g. row 3 with 10 columns gives slots
                    // 21 to 30.
                    slot = (currentPage - 1) * columns + c;

                    MessageData entry = null;

                    if (slot <= keys.size()) {
                        entry = getEntry(keys.elementAt(slot - 1).toString());

                        if (entry != null) {
                            pixels = entry.colors;
                        }

                        if (pixels != null) {
                            // 144 values are drawn as a 12x12 image; any other length is drawn at
                            // emoticonSize.
                            if (pixels.length == 144) {
                                g.drawRGB(pixels, 0, 12, x, y, 12, 12, true);
                            } else {
                                g.drawRGB(pixels, 0, ChatCanvas.emoticonSize, x, y, ChatCanvas.emoticonSize,
                                        ChatCanvas.emoticonSize, true);
                            }

                            placeholderNeeded = false;
                        } else {
                            // A key without loaded pixels asks the owner to fetch it; the cell
                            // keeps its placeholder until a later repaint.
                            owner.requestEmoticon(keys.elementAt(slot - 1).toString());
                        }
                    }

                    if (placeholderNeeded) {
                        g.setColor(204, 204, 204);
                        g.setStrokeStyle(1);
                        g.drawRect(x, y, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize);
                        g.setStrokeStyle(0);
                        g.setColor(0, 0, 0);
                    }

                    placeholderNeeded = true;

                    // The selected cell gets a double frame, and its image is also drawn
                    // bottom-left with a tooltip beside it.
                    if (cursor == slot) {
                        g.drawRect(x - 2, y - 2, cellSize, cellSize);
                        g.drawRect(x - 3, y - 3, cellSize + 2, cellSize + 2);

                        if (pixels != null) {
                            if (pixels.length == 144) {
                                g.drawRGB(pixels, 0, 12, startX, ChatCanvas.screenHeight - startY - cellSize, 12, 12,
                                        true);
                            } else {
                                g.drawRGB(pixels, 0, ChatCanvas.emoticonSize, startX, ChatCanvas.screenHeight - startY
                                        - cellSize, ChatCanvas.emoticonSize, ChatCanvas.emoticonSize, true);
                            }
                        }

                        if (entry != null) {
                            // Tooltip reads "[target] sender", with target shortened to half the
                            // screen width.
                            tooltip = new StringBuffer("[").append(
                                    ChatCanvas.truncateText(entry.target, ChatCanvas.screenWidth / 2, g)).append("] ")
                                    .append(entry.sender).toString();
                        }
                    }

                    // Cleared so a cell without pixels never reuses the previous cell's image.
                    pixels = null;
                    x += cellSize;
                }

                // Moves to the next row number; page itself stays unchanged.
                currentPage++;
                y += cellSize;
                x = startX;
            }

            if (tooltip != null) {
                // Anchor 20 is TOP | LEFT; y is now just below the last row.
                g.drawString(tooltip, startX + cellSize, y, 20);
            }

            if (this.page > 1) {
                // Up arrow when rows above the first visible one exist; columns << 4 is columns *
                // 16 pixels.
                ChatCanvas.drawArrowUp(g, startX + (columns << 4), startY);
            }

            // Down arrow when keys remain beyond the last visible row, e.g. page 1, 4 rows, 5
            // columns and 21 keys.
            if (((this.page - 1) * columns) + rows * columns < keys.size()) {
                ChatCanvas.drawArrowDown(g, startX + (columns << 4), startY + ((rows - 1) << 4) + 6);
            }
        }
    }

    public final boolean moveUp() {
        synchronized (this) {
            // True when the cursor is on the top visible row, which then scrolls up by one row
            // unless it is row 1.
            if (this.page * columns >= this.cursor) {
                if (this.page == 1) {
                    return false;
                }

                this.page--;
            }

            this.cursor -= columns;

            return true;
        }
    }

    public final boolean moveDown() {
        synchronized (this) {
            // True when the cursor is above the last visible row, so it can move down without
            // scrolling.
            if ((this.page + rows - 2) * columns >= this.cursor) {
                this.cursor += columns;
            } else {
                // No key beyond the visible rows, so nothing is scrolled into view.
                if ((this.page + rows - 1) * columns > keys.size()) {
                    return false;
                }

                this.page++;
                this.cursor += columns;
            }

            return true;
        }
    }

    public final boolean moveRight() {
        synchronized (this) {
            // Cursor in the last column wraps to the first column of the next row, scrolling if
            // that row is hidden.
            if (this.cursor % columns == 0) {
                if (this.cursor >= keys.size()) {
                    return false;
                }

                this.cursor++;

                if ((this.page + rows - 1) * columns < this.cursor) {
                    this.page++;
                }
            } else {
                this.cursor++;
            }

            return true;
        }
    }

    public final boolean moveLeft() {
        synchronized (this) {
            // Cursor in the first column wraps to the end of the previous row, scrolling up if
            // that row is above the top.
            if (this.cursor % columns == 1) {
                if (this.cursor <= 1) {
                    return false;
                }

                this.cursor--;

                if ((this.page - 1) * columns >= this.cursor) {
                    this.page--;
                }
            } else {
                this.cursor--;
            }

            return true;
        }
    }

    public final boolean nextPage() {
        synchronized (this) {
            // Refused when the last visible row already reaches or passes the last key.
            if ((this.page + rows - 1) * columns > keys.size()) {
                return false;
            }

            // If a full screen fits further down, advance rows - 1 rows so the old bottom row
            // becomes the new top row.
            if ((this.page + 2 * rows - 1) * columns < keys.size()) {
                this.page += rows - 1;
                this.cursor = (this.page - 1) * columns + 1;
            } else {
                // Otherwise the last row of keys becomes the bottom row, e.g. 37 keys, 5 columns,
                // 4 rows give page 8 - 4 + 1 = 5 and cursor 21.
                this.page = RoshanUtils.ceilDivide(keys.size(), columns) - rows + 1;
                this.cursor = (this.page - 1) * columns + 1;
            }
        }

        return true;
    }

    public final boolean previousPage() {
        synchronized (this) {
            if (this.page == 1) {
                return false;
            }

            // Backing up rows - 1 rows would pass row 1, so jump to the top instead.
            if (this.page - rows + 1 <= 1) {
                this.page = 1;
                this.cursor = 1;
            } else {
                this.page = this.page - rows + 1;
                this.cursor = (this.page - 1) * columns + 1;
            }

            return true;
        }
    }

    static {
        // Initial cell size from the emoticon size at class load; storeLock guards every record
        // store access.
        cellSize = ChatCanvas.emoticonSize + 3;
        inputBuffer = null;
        input = null;
        outputBuffer = null;
        output = null;
        store = null;
        storeLock = new Object();
        scratchEntry = null;
        slot = 0;
        placeholderNeeded = true;
    }

}
