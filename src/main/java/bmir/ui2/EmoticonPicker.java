/*
 * Keeps a cache of emoticon pictures keyed by code, with alias texts mapping to codes, stores each
 * entry and each alias in a record store of its own, and draws a scrollable grid for picking one
 * of the codes in codes. register decodes an image into pixels, caches it and writes records
 * through saveRecord and serialize. getEntry reads the cache first and otherwise rebuilds the
 * entry and its aliases from storage through loadRecord and decode. paint walks the visible rows
 * starting at page, and the navigation methods move the 1-based selected index and page. Layout
 * sizes, the cache and the code lists are static, so all instances share them.
 */
package bmir.ui2;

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

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;
import bmir.ui2.com.projectgoth.Roshan.Util;
import storage.RecordStoreHelper;

public final class EmoticonPicker {

    /**
     * Grid size in cells, set to the screen size divided by cellSize minus two cells by the
     * constructor and by recalcLayout.
     */
    private static int cols;
    private static int rows;
    /**
     * 1-based index into codes of the highlighted cell; moving down into a partial row can push it
     * past codes.size(), where getSelectedCode returns "".
     */
    private int selected = 1;
    /**
     * 1-based number of the row of codes shown at the top of the grid; paint gives the cell in row
     * n, column c the index (n - 1) * cols + c.
     */
    private int page = 1;
    /**
     * Maps a code to its TextRun and an alias to its code as a String; getEntry tells the two
     * apart with instanceof.
     */
    public static Hashtable cache = new Hashtable();
    private MainCanvas canvas;
    public static Vector codes = new Vector();
    /**
     * Consulted only by matchCodes, and only at positions where no entry of codes matches.
     */
    public static Vector customCodes = new Vector();
    public String selectedText = null;
    /**
     * Emoticon size plus 3 pixels of spacing; set at class load and changed only by recalcLayout.
     */
    private static int cellSize = MainCanvas.emoticonSize + 3;
    /**
     * Scratch streams reused by serialize and decode, which are static synchronized so their calls
     * do not interleave on these fields.
     */
    private static ByteArrayInputStream inputBuffer = null;
    private static DataInputStream dataInput = null;
    private static ByteArrayOutputStream outputBuffer = null;
    private static DataOutputStream dataOutput = null;
    /**
     * Shared by saveRecord and loadRecord, which both hold storeLock while using it.
     */
    private static RecordStore recordStore = null;
    private static final Object storeLock = new Object();
    private static TextRun decodedEntry = null;
    /**
     * Scratch state for paint: the index of the cell being drawn and whether it is still without a
     * picture.
     */
    private static int cellIndex = 0;
    private static boolean cellBlank = true;

    /**
     * Uses the cellSize already computed; with a 176-pixel width and 16-pixel emoticons, cellSize
     * is 19 and cols is 176 / 19 - 2 = 7.
     */
    public EmoticonPicker(MainCanvas paramMainCanvas) {
        this.canvas = paramMainCanvas;
        cols = MainCanvas.screenWidth / cellSize - 2;
        rows = MainCanvas.screenHeight / cellSize - 2;
    }

    /**
     * Must run after MainCanvas.emoticonSize or the screen size changes, because the constructor
     * does not recompute cellSize.
     */
    public static void recalcLayout() {
        cellSize = MainCanvas.emoticonSize + 3;
        cols = MainCanvas.screenWidth / cellSize - 2;
        rows = MainCanvas.screenHeight / cellSize - 2;
    }

    /**
     * Returns the distinct emoticon codes found in the text, separated by spaces,
     * or null when the text contains none.
     */
    public static String matchCodes(String paramString) {
        // Both lists stay locked for the whole scan so neither can change while positions are
        // being matched.
        synchronized (codes) {
            synchronized (customCodes) {
                int i = 0;
                int j = 0;
                String str1 = null;
                // At each position the first code in codes order that starts there wins; with
                // codes ":)" and ":D", "a :) :) :D" yields ":) :D".
                while (i < paramString.length()) {
                    j = 0;
                    int k = 0;
                    while (k < codes.size()) {
                        String str2 = codes.elementAt(k).toString();
                        if (paramString.startsWith(str2, i)) {
                            if (str1 == null) {
                                str1 = str2;
                            } else {
                                // A code is skipped when it already occurs anywhere in the result
                                // string, including inside a longer code added earlier.
                                if (str1.indexOf(str2) < 0) {
                                    str1 = str1.concat(new StringBuffer(" ").append(str2).toString());
                                }
                            }
                            // Moves i to the last character of the match; the i++ at the end of
                            // the loop then steps past it.
                            i += str2.length() - 1;
                            j = 1;
                            break;
                        }
                        k++;
                    }
                    // Custom codes are tried only when no code from codes matched at this
                    // position.
                    if (j == 0) {
                        for (k = 0; k < customCodes.size(); k++) {
                            String str3 = customCodes.elementAt(k).toString();
                            if (paramString.startsWith(str3, i)) {
                                if (str1 == null) {
                                    str1 = str3;
                                } else {
                                    if (str1.indexOf(str3) < 0) {
                                        str1 = str1.concat(new StringBuffer(" ").append(str3).toString());
                                    }
                                }
                                i += str3.length() - 1;
                                break;
                            }
                        }
                    }
                    i++;
                }
                // Stays null when no position matched any code.
                String str4 = str1;
                return str4;
            }
        }
    }

    public final synchronized String getSelectedCode() {
        // Returns "" when the selection points past the last code.
        if (this.selected - 1 > codes.size() - 1) {
            return "";
        }
        return codes.elementAt(this.selected - 1).toString();
    }

    /**
     * Deletes every record store whose name is not one of the known settings stores.
     */
    public static boolean resetSettings() {
        try {
            // localVector1 holds the store names to keep; localVector2 receives every store name
            // reported by RecordStoreHelper.
            Vector localVector1 = new Vector();
            Vector localVector2 = new Vector();
            localVector1.addElement("Save Password");
            localVector1.addElement("Sound");
            localVector1.addElement("Google Talk");
            localVector1.addElement("MSN");
            localVector1.addElement("Yahoo!");
            localVector1.addElement("Show offline contacts");
            localVector1.addElement("AIM");
            localVector1.addElement("Camera Settings");
            localVector1.addElement("Camera Calibration");
            localVector1.addElement("TCP");
            localVector1.addElement("Emoticons");
            localVector1.addElement("Emoticon Size");
            localVector1.addElement("Sign in as Invisible");
            localVector1.addElement("Background");
            localVector1.addElement("Wallpaper");
            localVector1.addElement("&width=120&height=160");
            localVector1.addElement("&width=240&height=320");
            localVector1.addElement("&width=288&height=352");
            localVector1.addElement("&width=480&height=640");
            localVector1.addElement("&width=160&height=120");
            localVector1.addElement("&width=320&height=240");
            localVector1.addElement("&width=352&height=288");
            localVector1.addElement("&width=640&height=480");
            localVector1.addElement("Server");
            localVector1.addElement("Port");
            localVector1.addElement("SignIn");
            String[] arrayOfString = RecordStoreHelper.listRecordStores(57, 4);
            for (int i = 0; i < arrayOfString.length; i++) {
                localVector2.addElement(arrayOfString[i]);
            }
            // Emoticon records live in stores named after codes and aliases, which are not in the
            // keep list, so this loop deletes them along with any other unknown store; a failed
            // delete is ignored and the loop continues.
            for (int i = 0; i < localVector2.size(); i++) {
                if (!localVector1.contains(localVector2.elementAt(i).toString())) {
                    try {
                        RecordStoreHelper.deleteRecordStore(localVector2.elementAt(i).toString(), 57, 4);
                    } catch (Exception localException1) {
                    }
                }
            }
            // Returns false only if building the lists or listing the stores throws.
            return true;
        } catch (Exception localException2) {
        }
        return false;
    }

    /**
     * Writes a flag (1 with pixels, 0 for an alias entry), the text and label,
     * and for full entries the hint followed by the pixel count and pixels.
     */
    private static synchronized byte[] serialize(TextRun paramTextRun) throws IOException {
        try {
            int i;
            // Fresh streams on each call, so no bytes from an earlier entry carry over.
            outputBuffer = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(outputBuffer);
            // An entry with pixels is written in full form; an alias entry drops hint and pixels,
            // and decode reads the same layout back.
            if (paramTextRun.offsets != null) {
                dataOutput.writeInt(1);
                dataOutput.writeUTF(paramTextRun.text);
                dataOutput.writeUTF(paramTextRun.label);
                dataOutput.writeUTF(paramTextRun.hint);
                int length = paramTextRun.offsets.length;
                dataOutput.writeInt(length);
                for (i = 0; i < length; i++) {
                    dataOutput.writeInt(paramTextRun.offsets[i]);
                }
            } else {
                dataOutput.writeInt(0);
                dataOutput.writeUTF(paramTextRun.text);
                dataOutput.writeUTF(paramTextRun.label);
            }
            dataOutput.flush();
            byte[] arrayOfByte = outputBuffer.toByteArray();
            return arrayOfByte;
        } catch (Exception localException) {
        } finally {
            // Any exception while writing is swallowed, and the method then returns null after the
            // streams are closed.
            if (outputBuffer != null) {
                outputBuffer.close();
            }
            if (dataOutput != null) {
                dataOutput.close();
            }
        }
        return null;
    }

    private static synchronized TextRun decode(byte[] paramArrayOfByte) throws IOException {
        decodedEntry = null;
        try {
            inputBuffer = new ByteArrayInputStream(paramArrayOfByte);
            dataInput = new DataInputStream(inputBuffer);
            decodedEntry = new TextRun();
            // Any nonzero flag selects the full form; fields must be read in exactly the order
            // serialize writes them.
            if (dataInput.readInt() != 0) {
                decodedEntry.text = dataInput.readUTF();
                decodedEntry.label = dataInput.readUTF();
                decodedEntry.hint = dataInput.readUTF();
                int i = dataInput.readInt();
                decodedEntry.offsets = new int[i];
                for (int j = 0; j < i; j++) {
                    decodedEntry.offsets[j] = dataInput.readInt();
                }
            } else {
                decodedEntry.text = dataInput.readUTF();
                decodedEntry.label = dataInput.readUTF();
            }
            return decodedEntry;
        } catch (Exception localException) {
        } finally {
            if (inputBuffer != null) {
                inputBuffer.close();
            }
            if (dataInput != null) {
                dataInput.close();
            }
        }
        // A truncated or malformed record ends up here and yields null rather than an exception.
        return null;
    }

    private static boolean saveRecord(String paramString1, String paramString2, String paramString3, int[] paramArrayOfInt) {
        synchronized (storeLock) {
            recordStore = null;
            try {
                TextRun localTextRun = new TextRun(paramString1, paramString2, paramString3, paramArrayOfInt);
                byte[] arrayOfByte = serialize(localTextRun);
                // Full entries are stored under their code, aliases under the alias text
                if (paramArrayOfInt != null) {
                    // A full entry goes to the store named by its code, while an alias entry
                    // passing null pixels goes to the store named by the alias.
                    recordStore = RecordStoreHelper.openRecordStore(paramString1, true, 57, 4);
                } else {
                    recordStore = RecordStoreHelper.openRecordStore(paramString2, true, 57, 4);
                }
                // Each store holds one record; the first record added to a fresh store gets id 1,
                // so later saves overwrite id 1 and loadRecord reads id 1.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
                } else {
                    recordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
                }
                boolean bool = true;
                return bool;
            } catch (RecordStoreFullException localRecordStoreFullException) {
                // A full store triggers resetSettings and returns false, which makes register
                // stop.
                resetSettings();
                return false;
            } catch (Exception localException) {
                RecordStoreHelper.out.println(new StringBuffer("ex:").append(localException).toString());
                // Other failures are only logged and still return true, so register carries on.
                return true;
            } finally {
                // Runs on every path, including both catch branches.
                MainCanvas.closeRecordStore(recordStore);
            }
        }
    }

    public static void register(String paramString1, String paramString2, String paramString3, byte[] paramArrayOfByte) {
        synchronized (cache) {
            int i;
            if (paramString2 != null) {
                // Trimming keeps leading or trailing spaces from producing empty alias names.
                paramString2 = paramString2.trim();
            }
            // An existing entry, whether cached or stored, makes this a no-op, so registering
            // again does not replace the picture.
            if (getEntry(paramString1) != null) {
                return;
            }
            if (paramString2 != null) {
                // Splits on single spaces: for "smile happy", j = 5 gives "smile", i becomes 5 and
                // then 6 after ++i, then j = -1 becomes 11 and gives "happy".
                for (i = 0; i < paramString2.length(); ++i) {
                    int j = paramString2.indexOf(" ", i);
                    if (j == -1) {
                        j = paramString2.length();
                    }
                    String str = paramString2.substring(i, j);
                    // Each alias maps to the code string, so getEntry can follow it to the code's
                    // TextRun.
                    cache.put(str, paramString1);
                    i = j;
                    // A failed alias save ends registration before the image is decoded or stored.
                    if (!saveRecord(paramString1, str, null, null)) {
                        RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
                        return;
                    }
                }
            }
            // Copies the top-left emoticonSize square; getRGB throws if the decoded image is
            // smaller than that.
            Image localImage = ImageUtil.decodeImage(paramArrayOfByte);
            int[] arrayOfInt = new int[MainCanvas.emoticonSize * MainCanvas.emoticonSize];
            localImage.getRGB(arrayOfInt, 0, MainCanvas.emoticonSize, 0, 0, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
            // Cached before saving, so the picture is usable this session even if writing it
            // fails.
            cache.put(paramString1, new TextRun(paramString1, paramString2, paramString3, arrayOfInt));
            if (!saveRecord(paramString1, paramString2, paramString3, arrayOfInt)) {
                return;
            }
        }
    }

    public static void putCached(String paramString1, int[] paramArrayOfInt, String paramString2, String paramString3) {
        synchronized (cache) {
            // Memory only: nothing is written to storage and no aliases are registered, so the
            // entry is known only while it stays in the cache.
            cache.put(paramString1, new TextRun(paramString1, null, paramString3, paramArrayOfInt));
        }
    }

    private static TextRun loadRecord(String paramString) {
        synchronized (storeLock) {
            recordStore = null;
            try {
                // Opens without creating, so a missing store throws and the method returns null.
                recordStore = RecordStoreHelper.openRecordStore(paramString, false, 57, 4);
                byte[] arrayOfByte1 = recordStore.getRecord(1);
                return decode(arrayOfByte1);
            } catch (Exception localException) {
                TextRun localTextRun = null;
                return localTextRun;
            } finally {
                MainCanvas.closeRecordStore(recordStore);
            }
        }
    }

    /**
     * Looks up an emoticon by code or alias, loading it from storage and caching
     * its aliases when it is not cached yet.
     */
    public static TextRun getEntry(String paramString) {
        synchronized (cache) {
            if (cache.containsKey(paramString)) {
                // An alias value is followed to its code before the lookup.
                if (cache.get(paramString) instanceof String) {
                    paramString = cache.get(paramString).toString();
                }
                // Can return null if an alias is cached but its code's entry is not.
                return (TextRun) cache.get(paramString);
            }
            TextRun localTextRun = loadRecord(paramString);
            if (localTextRun != null) {
                // A full entry is cached under the key it was loaded by; without aliases it is
                // returned at once.
                if (localTextRun.offsets != null) {
                    cache.put(paramString, localTextRun);
                    if ((localTextRun.label == null) || (localTextRun.label.length() == 0)) {
                        return localTextRun;
                    }
                } else {
                    // An alias record carries the code in text, so the code's own store is loaded
                    // and cached under that code.
                    localTextRun = loadRecord(localTextRun.text);
                    if (localTextRun == null) {
                        return null;
                    }
                    cache.put(localTextRun.text, localTextRun);
               }
                // Splits the stored alias list on spaces and caches each alias to the code, so
                // later alias lookups hit the cache; an empty list caches nothing.
                int i = 0;
                while (i < localTextRun.label.length()) {
                    int j = localTextRun.label.indexOf(" ", i);
                    if (j == -1) {
                        j = localTextRun.label.length();
                    }
                    String str = localTextRun.label.substring(i, j);
                    cache.put(str, localTextRun.text);
                    i = j + 1;
                }
                // Returns the entry through the code, which works both when the key was the code
                // and when it was an alias.
                return (TextRun) cache.get(localTextRun.text);
            }
            return null;
        }
    }

    public final void paint(Graphics paramGraphics) {
        synchronized (codes) {
            // MIDP constants for a proportional face, plain style and small size.
            paramGraphics.setFont(Font.getFont(64, 0, 8));
            // Offsets that center the grid, horizontally on the screen width and vertically on the
            // content height; with width 176, 7 columns of 19 pixels give i = (176 - 133) / 2 =
            // 21.
            int i = (MainCanvas.screenWidth - cols * cellSize) / 2;
            int j = (MainCanvas.contentHeight - rows * cellSize) / 2;
            paramGraphics.setColor(255, 255, 255);
            // Clears the whole screen to white before drawing cells.
            paramGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            paramGraphics.setColor(0, 0, 0);
            int k = i;
            int m = j;
            cellIndex = 0;
            cellBlank = true;
            String str = null;
            int[] arrayOfInt = null;
            TextRun localTextRun = null;
            int n = this.page;
            int i1 = 1;
            while (i1 <= rows) {
                int i2 = 1;
                while (i2 <= cols) {
                    // Each row advances n by one, so the grid shows rows page through page + rows
                    // - 1 of codes.
                    cellIndex = (n - 1) * cols + i2;
                    if (cellIndex <= codes.size()) {
                        localTextRun = getEntry(codes.elementAt(cellIndex - 1).toString());
                        if (localTextRun != null) {
                            arrayOfInt = localTextRun.offsets;
                        }
                        if (arrayOfInt != null) {
                            // A 144-entry array is a 12 by 12 picture and is drawn at that size;
                            // anything else is drawn as an emoticonSize square.
                            if (arrayOfInt.length == 144) {
                                paramGraphics.drawRGB(arrayOfInt, 0, 12, k, m, 12, 12, true);
                            } else {
                                paramGraphics.drawRGB(arrayOfInt, 0, MainCanvas.emoticonSize, k, m, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                            }
                            cellBlank = false;
                        } else {
                            // A code with no pixels is requested from the canvas each time it is
                            // painted, until its picture arrives.
                            this.canvas.requestEmoticon(codes.elementAt(cellIndex - 1).toString());
                        }
                    }
                    // Cells with no picture, including cells past the end of codes, get a light
                    // gray outline.
                    if (cellBlank) {
                        paramGraphics.setColor(204, 204, 204);
                        paramGraphics.setStrokeStyle(1);
                        paramGraphics.drawRect(k, m, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
                        paramGraphics.setStrokeStyle(0);
                        paramGraphics.setColor(0, 0, 0);
                    }
                    cellBlank = true;
                    // The selected cell gets a double border, a preview of its picture below the
                    // grid, and a caption built from its hint and code.
                    if (this.selected == cellIndex) {
                        paramGraphics.drawRect(k - 2, m - 2, cellSize, cellSize);
                        paramGraphics.drawRect(k - 3, m - 3, cellSize + 2, cellSize + 2);
                        if (arrayOfInt != null) {
                            if (arrayOfInt.length == 144) {
                                paramGraphics.drawRGB(arrayOfInt, 0, 12, i, MainCanvas.screenHeight - j - cellSize, 12, 12, true);
                            } else {
                                paramGraphics.drawRGB(arrayOfInt, 0, MainCanvas.emoticonSize, i, MainCanvas.screenHeight - j - cellSize, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                            }
                        }
                        if (localTextRun != null) {
                            // The hint is cut to half the screen width and shown in brackets
                            // before the code, for example "[hint] :)".
                            str = new StringBuffer("[").append(MainCanvas.fitText(localTextRun.hint, MainCanvas.screenWidth / 2, paramGraphics)).append("] ").append(localTextRun.text).toString();
                        }
                    }
                    // Cleared so the next cell does not reuse this cell's picture or entry.
                    arrayOfInt = null;
                    localTextRun = null;
                    k += cellSize;
                    i2++;
                }
                n++;
                m += cellSize;
                k = i;
                i1++;
            }
            // After the loop m is one row below the grid, so the caption sits under the grid;
            // anchor 20 is TOP | LEFT.
            if (str != null) {
                paramGraphics.drawString(str, i + cellSize, m, 20);
            }
            if (this.page > 1) {
                // The x position assumes 16 pixels per column, not cellSize.
                MainCanvas.drawUpArrow(paramGraphics, i + (cols << 4), j);
            }
            // (page - 1) * cols + rows * cols is the index of the last visible cell; with page 1,
            // 5 rows and 7 columns, the down arrow shows once codes holds more than 35 codes.
            if ((this.page - 1) * cols + rows * cols < codes.size()) {
                // Shift binds looser than minus, so this is (rows - 1) * 16.
                MainCanvas.drawDownArrow(paramGraphics, i + (cols << 4), j + (rows - 1 << 4) + 6);
            }
        }
    }

    public final boolean pageUp() {
        synchronized (this) {
            // The top visible row ends at page * cols, so a selection at or below that value is in
            // the top row and moving up scrolls; with 7 columns, page 3 and selected 16 become
            // page 2 and selected 9.
            if (this.page * cols >= this.selected) {
                if (this.page == 1) {
                    return false;
                }
                this.page -= 1;
            }
            this.selected -= cols;
            return true;
        }
    }

    public final boolean pageDown() {
        synchronized (this) {
            // Rows above the bottom visible row end at (page + rows - 2) * cols; a selection there
            // just moves down without scrolling.
            if ((this.page + rows - 2) * cols >= this.selected) {
                this.selected += cols;
            } else if ((this.page + rows - 1) * cols > codes.size()) {
                return false;
            } else {
                this.page += 1;
                this.selected += cols;
            }
            return true;
        }
    }

    public final boolean selectNext() {
        synchronized (this) {
            // A multiple of cols is the rightmost column, so the move wraps to the first cell of
            // the next row and scrolls if that cell is below the last visible row.
            if (this.selected % cols == 0) {
                if (this.selected >= codes.size()) {
                    return false;
                }
                this.selected += 1;
                if ((this.page + rows - 1) * cols < this.selected) {
                    this.page += 1;
                }
            } else {
                this.selected += 1;
            }
            return true;
        }
    }

    public final boolean selectPrevious() {
        synchronized (this) {
            // A remainder of 1 is the leftmost column, so the move wraps to the previous row's
            // last cell and scrolls up if it falls above the top row.
            if (this.selected % cols == 1) {
                if (this.selected <= 1) {
                    return false;
                }
                this.selected -= 1;
                if ((this.page - 1) * cols >= this.selected) {
                    this.page -= 1;
                }
            } else {
                this.selected -= 1;
            }
            return true;
        }
    }

    public final boolean jumpPageForward() {
        synchronized (this) {
            // Fails when the bottom visible row already ends past the code count.
            if ((this.page + rows - 1) * cols > codes.size()) {
                return false;
            }
            // Scrolls by rows - 1, keeping the old bottom row as the new top row, while codes
            // extend past (page + 2 * rows - 1) * cols.
            if ((this.page + 2 * rows - 1) * cols < codes.size()) {
                this.page = (this.page + rows - 1);
                this.selected = ((this.page - 1) * cols + 1);
            } else {
                // Otherwise sets the top row to Util.divideRoundUp(codes.size(), cols) - rows + 1;
                // with 50 codes, 7 columns and 5 rows this gives 4 if that call returns 8, and the
                // selection goes to cell 22.
                this.page = (Util.divideRoundUp(codes.size(), cols) - rows + 1);
                this.selected = ((this.page - 1) * cols + 1);
            }
            return true;
        }
    }

    public final boolean jumpPageBack() {
        synchronized (this) {
            if (this.page == 1) {
                return false;
            }
            // Moves back by rows - 1 rows and stops at row 1; with 5 rows, page 3 would become -1,
            // so it goes to page 1 and selected 1.
            if (this.page - rows + 1 <= 1) {
                this.page = 1;
                this.selected = 1;
            } else {
                this.page = (this.page - rows + 1);
                this.selected = ((this.page - 1) * cols + 1);
            }
            return true;
        }
    }

}
