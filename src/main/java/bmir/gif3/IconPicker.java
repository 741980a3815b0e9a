/*
 * Shows a paged grid of emoticon icons whose names come from the static names vector, and keeps
 * the icons in a static cache backed by one record store per key. Icon names map to full entries
 * in the cache, and alias words map to the icon name they stand for. getEntry fills the cache on
 * demand from the stores that saveEntry writes. paint draws the grid from the row held in page,
 * asks the host for icons it cannot find, and relies on the move and page methods to keep selected
 * and page consistent. matchNames separately scans text for known names and aliases.
 */
package bmir.gif3;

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
import bmir.gif3.com.projectgoth.Roshan.AppState;
import bmir.gif3.com.projectgoth.Roshan.UiHelper;

public final class IconPicker {
   /**
    * Grid size in cells, shared by every instance because it is static; it is set to two fewer
    * cells than fit across or down the screen.
    */
   private static int columns;
   private static int rows;
   /**
    * selected is the 1-based index in names of the highlighted cell; page is the 1-based grid row
    * shown at the top, since paint advances it once per row rather than once per screen.
    */
   private int selected = 1;
   private int page = 1;
   
   /**
    * Values are either an IconEntry, keyed by icon name, or a String icon name, keyed by alias
    * word; getEntry tells the two apart with instanceof.
    */
   public static Hashtable cache = new Hashtable();
   private AppState host;
   /**
    * Besides holding data, names and aliases serve as the locks for matchNames and paint.
    */
   public static Vector names = new Vector();
   public static Vector aliases = new Vector();
   public String query = null;

   /**
    * Icon size plus 3 pixels of spacing, so an iconSize of 12 gives 15-pixel cells.
    */
   private static int cellSize = AppState.iconSize + 3;
   /**
    * Scratch streams, store and entry shared by all static helpers; they keep state between calls,
    * so the helpers that use them are synchronized or run under storeLock.
    */
   private static ByteArrayInputStream inputBuffer = null;
   private static DataInputStream input = null;
   private static ByteArrayOutputStream outputBuffer = null;
   private static DataOutputStream output = null;
   private static RecordStore store = null;
   private static final Object storeLock = new Object();
   private static IconEntry loaded = null;
   /**
    * Reset at the start of every paint call, so values left from an earlier frame have no effect.
    */
   private static int cellIndex = 0;
   private static boolean blankCell = true;
   
   public IconPicker(AppState host) {
      this.host = host;
      // Example: screenWidth 176 and cellSize 15 give 176/15 = 11, minus 2, so 9 columns.
      columns = AppState.screenWidth / cellSize - 2;
      rows = AppState.screenHeight / cellSize - 2;
   }
   
   /**
    * Recomputes the shared grid after iconSize or the screen size changes; the constructor does
    * the same sum only once.
    */
   public static void recalcGrid() {
      cellSize = AppState.iconSize + 3;
      columns = AppState.screenWidth / cellSize - 2;
      rows = AppState.screenHeight / cellSize - 2;
   }
   
   /**
    * Walks query from left to right; at each position the first matching name wins, and aliases
    * are tried only when no name matches there. Each token is added once, space-separated, and
    * null is returned when nothing matches. Example: with name ":)" and query "hi :):)", the match
    * at 3 gives ":)", and the match at 5 is skipped because the result already contains it. A null
    * query throws NullPointerException.
    */
   public static String matchNames(String query) {
      synchronized (names) {
         synchronized (aliases) {
            String result = null;
            for (int x = 0; x < query.length(); x++) {
               boolean done = false;
               String name;
               for (int i = 0; i < names.size(); i++) {
                  name = names.elementAt(i).toString();
                  if (query.startsWith(name, x)) {
                     if (result == null) {
                        result = name;
                     } else if (result.indexOf(name) < 0) {
                        result = result.concat(" " + name);
                     }
                     // Minus one because the loop's x++ adds it back, so scanning resumes just
                     // past the match.
                     x += name.length() - 1;
                     done = true;
                     break;
                  }
               }
   
               if (!done) {
                  for (int i = 0; i < aliases.size(); i++) {
                     name = aliases.elementAt(i).toString();
                     if (query.startsWith(name, x)) {
                        if (result == null) {
                           result = name;
                        } else if (result.indexOf(name) < 0) {
                           result = result.concat(" " + name);
                        }
                        x += name.length() - 1;
                        break;
                     }
                  }
               }
            }   
            return result;
         }
      }
   }
   
   /**
    * Returns "" when selected points past the end of names instead of throwing.
    */
   public final synchronized String currentName() {
      if (selected - 1 > names.size() - 1) return "";
      return names.elementAt(selected - 1).toString();
   }
   
   // Deletes every record store whose name is not in the list of settings stores.
   public static boolean pruneSettings() {
      try {
         Vector safe = new Vector();
         Vector present = new Vector();
         safe.addElement("Save Password");
         safe.addElement("Sound");
         safe.addElement("Google Talk");
         safe.addElement("MSN");
         safe.addElement("Yahoo!");
         safe.addElement("Show offline contacts");
         safe.addElement("AIM");
         safe.addElement("Camera Settings");
         safe.addElement("Camera Calibration");
         safe.addElement("TCP");
         safe.addElement("Emoticons");
         safe.addElement("Emoticon Size");
         safe.addElement("Sign in as Invisible");
         safe.addElement("Background");
         safe.addElement("Wallpaper");
         safe.addElement("&width=120&height=160");
         safe.addElement("&width=240&height=320");
         safe.addElement("&width=288&height=352");
         safe.addElement("&width=480&height=640");
         safe.addElement("&width=160&height=120");
         safe.addElement("&width=320&height=240");
         safe.addElement("&width=352&height=288");
         safe.addElement("&width=640&height=480");
         safe.addElement("Server");
         safe.addElement("Port");
         safe.addElement("SignIn");
         
         // Any failure to list the stores falls through to the outer catch and makes the method
         // return false.
         String[] stores = RecordStoreHelper.listStores(57, 5);
         for (int i = 0; i < stores.length; i++) {
            present.addElement(stores[i]);
         }
         
         for (int i = 0; i < present.size(); i++) {
            // Matching uses equals on the exact store name, so a store kept here must be spelled
            // exactly as listed.
            if (!safe.contains(present.elementAt(i).toString())) {
               try {
                  // A failed delete is ignored, so the method can still return true after some
                  // stores survive.
                  RecordStoreHelper.deleteStore(present.elementAt(i).toString(), 57, 5);
               } catch (Exception e0) {}
            }
         }
         return true;
      } catch (Exception e) {
         return false;
      }
   }
   
   // Record layout: 1 = icon with label and pixels, 0 = alias entry pointing at its icon name.
   private static synchronized byte[] encodeEntry(IconEntry entry) throws IOException {
      try {
         try {
            outputBuffer = new ByteArrayOutputStream();
            output = new DataOutputStream(outputBuffer);
            // Whether pixels is present decides the layout; decodeEntry treats any nonzero leading
            // int as a full entry.
            if (entry.pixels != null) {
               output.writeInt(1);
               output.writeUTF(entry.name);
               output.writeUTF(entry.aliases);
               output.writeUTF(entry.label);
               int length = entry.pixels.length;
               output.writeInt(length);
               for (int i = 0; i < length; i++) {
                  output.writeInt(entry.pixels[i]);
               }
            } else {
               output.writeInt(0);
               output.writeUTF(entry.name);
               output.writeUTF(entry.aliases);
            }
            output.flush();
         } catch (Exception e) {
            // Any write failure, such as writeUTF given a null string, yields null rather than a
            // partial array.
            return null;
         } finally {
            if (outputBuffer != null) outputBuffer.close();
            if (output != null) output.close();
         }
         // Closing a ByteArrayOutputStream leaves its bytes readable, so toByteArray still works
         // after the finally block.
         return outputBuffer.toByteArray();
      } finally {}
   }
   
   /**
    * Reads the layout written by encodeEntry and returns null when the data is short or malformed.
    * The result goes through the shared static loaded, which the class-level lock protects.
    */
   private static synchronized IconEntry decodeEntry(byte[] data) throws IOException {
      try {
         loaded = null;
         try {
            inputBuffer = new ByteArrayInputStream(data);
            input = new DataInputStream(inputBuffer);
            loaded = new IconEntry();
            if (input.readInt() != 0) {
               loaded.name = input.readUTF();
               loaded.aliases = input.readUTF();
               loaded.label = input.readUTF();
               int length = input.readInt();
               loaded.pixels = new int[length];
               for (int i = 0; i < length; i++) {
                  loaded.pixels[i] = input.readInt();
               }
            } else {
               loaded.name = input.readUTF();
               loaded.aliases = input.readUTF();
            }
            
         } catch (Exception e) {
            return null;
         } finally {
            if (inputBuffer != null) inputBuffer.close();
            if (input != null) input.close();
         }
         return loaded;
      } finally {}
   }
   
   /**
    * Each store holds a single record at index 1. A full entry is stored under the icon name and
    * an alias entry under its alias word, so either key opens its store directly. The method
    * returns false only when storage is full, after pruning stores; other errors are logged and
    * reported as true. The store is closed in every case.
    */
   private static boolean saveEntry(String key, String alias, String label, int[] pixels) {
      synchronized (storeLock) {
         store = null;
         try {
            IconEntry entry = new IconEntry(key, alias, label, pixels);
            byte[] data = encodeEntry(entry);
            store = RecordStoreHelper.openStore(pixels != null ? key : alias, true, 57, 5);
            // The first save adds record 1, and later saves overwrite it.
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         } catch (RecordStoreFullException ef){
        	 pruneSettings();
        	 return false;
        	 
         }catch (Exception e) {
            RecordStoreHelper.out.println("ex:" + e);
            return true;
         } finally {
            AppState.closeStore(store);
         }
         return true;
      }
   }
   
   /**
    * Does nothing when getEntry already finds the name in the cache or in storage. Each alias word
    * is mapped to the name in the cache and saved as its own alias store, and the loop stops early
    * if a save reports full storage. The image is then decoded, and its top-left iconSize square
    * is copied into a full entry that is cached and saved.
    */
   public static void addIcon(String name, String alias, String label, byte[] buffer) {
      synchronized (cache) {
         if (alias != null) alias = alias.trim();
         
         IconEntry es;
         if ((es = getEntry(name)) != null) {
            return;
         }
         
         if (alias != null) {
            int startIndex = 0;
            int index = 0;
            
            // Example: alias ":) :-)" yields ":)" from 0 to 2, then ":-)" from 3 to the end; two
            // spaces in a row yield an empty word.
            while (startIndex < alias.length()) {
               index = alias.indexOf(" ", startIndex);
               if (index == -1) index = alias.length();
               String word = alias.substring(startIndex, index);
               cache.put(word, name);
               if (!saveEntry(name, word, null, null)) {
            	   RecordStoreHelper.out.println(">>>>>>>>>>>>>>>>>>>>>>Problem");
            	   return;
               }
               startIndex = index + 1;
            }
         }
         
         Image image = ImageUtil.decodeImage(buffer);
         // The array is sized from the current iconSize, so a size of 12 gives the 144-element
         // arrays that paint draws at 12 by 12.
         int[] pixels = new int[AppState.iconSize * AppState.iconSize];
         image.getRGB(pixels, 0, AppState.iconSize, 0, 0, AppState.iconSize, AppState.iconSize);
         cache.put(name, new IconEntry(name, alias, label, pixels));
         if (!saveEntry(name, alias, label, pixels)) {
            return;
         }
      }
   }
   
   /**
    * Updates memory only; the alias argument is ignored, the entry's aliases are stored as null,
    * and nothing is saved.
    */
   public static void cacheIcon(String name, int[] pixels, String alias, String label) {
      synchronized (cache) {
         cache.put(name, new IconEntry(name, null, label, pixels));
      }
   }
   
   /**
    * Opens the store without creating it, so a missing key throws and comes back as null.
    */
   private static IconEntry loadEntry(String key) {
      synchronized (storeLock) {
         store = null;
         try {
            store = RecordStoreHelper.openStore(key, false, 57, 5);
            byte[] data = store.getRecord(1);
            return decodeEntry(data);
            
         } catch (Exception e) {
            return null;
         } finally {
            AppState.closeStore(store);
         }
      }
   }
   
   // Alias keys in the cache map to the icon name; icon names map to the entry itself.
   public static IconEntry getEntry(String key) {
      synchronized (cache) {
         IconEntry entry = null;
         // On a miss, loads the record saved under key. An alias record is followed to its icon's
         // record, which is then cached under the icon name.
         if (!cache.containsKey(key)) {
            if ((entry = loadEntry(key)) == null) {
               return null;
            }
            if (entry.pixels != null) {
               cache.put(key, entry);
               // An icon with no aliases returns here, because there are no alias words to
               // register.
               if (entry.aliases == null || entry.aliases.length() == 0) return entry;
            } else {
               entry = loadEntry(entry.name);
               if (entry == null) return null;
               cache.put(entry.name, entry);
            }
            
            int startIndex = 0;
            int index = 0;
            // Registers each space-separated alias word of the icon so later lookups by alias hit
            // the cache.
            while (startIndex < entry.aliases.length()) {
               index = entry.aliases.indexOf(" ", startIndex);
               if (index == -1) index = entry.aliases.length();
               cache.put(entry.aliases.substring(startIndex, index), entry.name);
               startIndex = index + 1;
            }
            entry = (IconEntry) cache.get(entry.name);
         } else {
            // An alias hit resolves one step to the icon name; the result is null if that name is
            // not cached itself.
            if (cache.get(key) instanceof String) key = cache.get(key).toString();
            entry = (IconEntry) cache.get(key);
            return entry;
         }
         return entry;
      }
   }
   
   /**
    * Centers the grid, clears the screen to white, and fills each cell from names starting at row
    * page. A cell whose icon cannot be found triggers host.requestIcon, and any cell left without
    * pixels gets a dotted grey outline. The selected cell gets a double black frame, a preview
    * copy near the bottom left, and a caption.
    */
   public final void paint(Graphics g)  {
      synchronized (names) {
         g.setFont(Font.getFont(64, 0, 8));
         // Example: width 176, 9 columns and 15-pixel cells give a left margin of (176 - 135) / 2
         // = 20.
         int originalX = (AppState.screenWidth - (IconPicker.columns * cellSize)) / 2;
         int startY = (AppState.viewHeight - (IconPicker.rows * cellSize)) / 2;
         int startX = originalX;
         int y = startY;
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, AppState.screenWidth, AppState.screenHeight);
         g.setColor(0, 0, 0);
         int[] pixels = null;
         String label = null;
         cellIndex = 0;
         blankCell = true;
         IconEntry ice = null;
         int cp = this.page;
         
               for (int rowNum = 1; rowNum <= IconPicker.rows; rowNum++) {
                  for (int colNum = 1; colNum <= IconPicker.columns; colNum++) {
                     // Example: with 9 columns, row number cp 4 and column 2 give cell (4 - 1) * 9
                     // + 2 = 29.
                     cellIndex = (cp - 1) * IconPicker.columns + colNum;
                     if (cellIndex <= IconPicker.names.size()) {
                        ice = getEntry(names.elementAt(cellIndex - 1).toString());
                        if (ice != null) pixels = ice.pixels;
                        if (pixels != null) {
                        	// Arrays of 144 ints are drawn as 12 by 12 whatever the current
                        	// iconSize is.
                        	if (pixels.length == 144){
                        		g.drawRGB(pixels, 0, 12, startX, y, 12, 12, true);
                        	}else{
                        		g.drawRGB(pixels, 0, AppState.iconSize, startX, y, AppState.iconSize, AppState.iconSize, true);	
                        	}
                           
                           blankCell = false;
                        } else {
                           host.requestIcon(names.elementAt(cellIndex - 1).toString());
                        }
                     } else {
                        ice = null;
                     }
            
                     // blankCell stays true for any cell that drew no pixels, including cells past
                     // the end of names.
                     if (blankCell) {
                        g.setColor(0xcc, 0xcc, 0xcc);
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(startX, y, AppState.iconSize, AppState.iconSize);
                        g.setStrokeStyle(Graphics.SOLID);
                        g.setColor(0, 0, 0);
                     }
                     blankCell = true;
            
                     if (selected == cellIndex) {
                        //Draw selection
                        g.drawRect(startX - 2, y - 2, IconPicker.cellSize, IconPicker.cellSize);
                        g.drawRect(startX - 3, y - 3, IconPicker.cellSize + 2, IconPicker.cellSize + 2);
                        if (pixels != null) {
                           if (pixels.length == 144) {
                              // The preview's y is the grid top mirrored to the bottom,
                              // screenHeight - startY - cellSize.
                              g.drawRGB(pixels, 0, 12, originalX, AppState.screenHeight - startY - IconPicker.cellSize, 12, 12, true);
                           } else {
                              g.drawRGB(pixels, 0, AppState.iconSize, originalX, AppState.screenHeight - startY - IconPicker.cellSize, AppState.iconSize, AppState.iconSize, true);
                           }
                        }
                        // Only the selected cell sets label, and it is drawn once after the loop,
                        // below the last row.
                        if (ice != null) label = "[" + AppState.truncateText(ice.label, (AppState.screenWidth / 2), g) + "] " + ice.name; 
                     }
            
                     // pixels is cleared for every cell so an icon cannot carry over into the next
                     // cell.
                     pixels = null;
                     startX += IconPicker.cellSize;
                  }
                  cp++;
                  y += IconPicker.cellSize;
                  startX = originalX;
               }
         
         if (label != null) g.drawString(label, originalX + IconPicker.cellSize, y, Graphics.TOP | Graphics.LEFT);
         if (page > 1) AppState.drawLeftArrow(g, originalX + (IconPicker.columns * 16), startY);
         // The right arrow shows while names extend past the last visible row; for example, page 1
         // with 8 rows of 9 shows it when there are more than 72 names.
         if (((page - 1) * IconPicker.columns) + (IconPicker.rows * IconPicker.columns) < IconPicker.names.size()) {
            AppState.drawRightArrow(g, originalX + (IconPicker.columns * 16), startY + ((IconPicker.rows - 1) * 16) + 6);
         }
      }
   }
   
   public final boolean moveUp()  {
      synchronized (this) {
         // When the selection is in the top visible row, the view scrolls up one row, unless it is
         // already at the first row. Example: with 9 columns and page 2, selection 15 sets page to
         // 1 and selection to 6.
         if (page * IconPicker.columns >= selected) {
            if (page == 1) return false;
            page--;
         }
         selected -= IconPicker.columns;
      }  
      return true;
   }
   
   public final boolean moveDown()  {
      synchronized (this) {
         // page + rows - 1 is the last visible row. The selection moves down within the view, and
         // scrolls only when names fill at least that last row. Example: with page 1, 8 rows and 9
         // columns, selections up to 63 just move, and 64 to 72 scroll only if there are 72 or
         // more names.
         if ((page + IconPicker.rows - 2) * IconPicker.columns >= selected) {
            selected += IconPicker.columns;
         } else if ((page + IconPicker.rows - 1) * IconPicker.columns <= names.size()) {
            page++;
            selected += IconPicker.columns;
         } else return false;
      }  
      return true;
   }
   
   public final boolean moveNext()  {
      synchronized (this) {
         // A multiple of columns means the right edge. From there the selection wraps to the next
         // row only while items remain, and scrolls once it passes the last visible row.
         if (selected % IconPicker.columns == 0) {
            if (selected < names.size()) {
               selected++;
               if ((page + IconPicker.rows - 1) * IconPicker.columns < selected) page++;
            } else return false;
         } else {
            selected++;
         }
      }  
      return true;
   }
   
   public final boolean movePrevious()  {
      synchronized (this) {
         // A remainder of 1 means the left edge. From there the selection wraps to the end of the
         // previous row, and scrolls up when it passes above the top row.
         if (selected % IconPicker.columns == 1) {
            if (selected > 1) {
               selected--;
               if ((page - 1) * IconPicker.columns >= selected) page--;
            } else return false;
         } else {
            selected--;
         }
      }  
      return true;
   }
   
   public final boolean pageDown() {
      synchronized (this) {
         // Fails when names do not reach past the last visible row.
         if ((page + IconPicker.rows - 1) * IconPicker.columns > names.size()) return false;
         // Advances rows - 1 rows, so the old bottom row becomes the top. If that would leave less
         // than a full screen, the view is aligned instead so the last row of names sits at the
         // bottom. Example: if divideRoundUp gives 12 for 100 names in 9 columns and there are 8
         // rows, page becomes 12 - 8 + 1 = 5.
         if ((page + 2 * IconPicker.rows - 1) * IconPicker.columns < names.size()) {
             page = page + IconPicker.rows - 1;
             selected = (page - 1) * IconPicker.columns + 1;
         } else {
             page = (UiHelper.divideRoundUp(names.size(), IconPicker.columns)) - IconPicker.rows + 1;
             selected = (page - 1) * IconPicker.columns + 1;
         }
         return true;
      }
   }
   
   public final boolean pageUp()  {
      synchronized (this) {
         if (page == 1) return false;
         // Moves up rows - 1 rows, clamping at row 1, and puts the selection on the first cell of
         // the new top row.
         if (page - IconPicker.rows + 1 <= 1) {
            page = 1;
            selected = 1;
         } else {
            page =  page - IconPicker.rows + 1;
            selected = (page - 1) * IconPicker.columns + 1;
         }
      }
      return true;
   }
}
