/*
 * Holds one conversation's text as wrapped display lines with inline markup, draws a window of
 * them, and scrolls that window. appendMessage prefixes a colored sender name, wraps emoticon
 * words in plus-minus markers, breaks the text into lines no wider than lineWidth, keeps at most
 * 50 lines and repositions the window. paint parses the currency-sign color markers and the
 * emoticon markers to draw each line. topIndex, bottomIndex and scrollMode are shared by paint,
 * appendMessage, scrollUp and scrollDown, which all lock this object. The remaining accessors read
 * fields of the attached Buddy.
 */
package bmir.ui2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.ui2.com.projectgoth.Roshan.MainCanvas;
import bmir.ui2.com.projectgoth.Roshan.Util;

public final class ChatItem {
    
    /**
     * Pixel gap on each side of the content area; the content sizes subtract it twice.
     */
    private static int PADDING        = 2;

    /**
     * These statics read MainCanvas values once, at class initialization, so MainCanvas must
     * already hold its screen sizes by then.
     */
    private static int CONTENT_HEIGHT = MainCanvas.contentHeight - (2 * ChatItem.PADDING);
    private static int CONTENT_WIDTH  = MainCanvas.screenWidth - (2 * ChatItem.PADDING);
            
    // The wrapped lines of text, with color and emoticon markup.
    private Vector lines;
    
    // The variables that define the scope of strings from the lines collection to be drawn.
    private int topIndex = 0;
    /**
     * Inclusive last index of the visible window; topIndex is its inclusive first index.
     */
    private int bottomIndex = 0;
    
    /**
     * Copied from MainCanvas.lineHeight in the constructor and used as the vertical step between
     * drawn lines.
     */
    private int lineHeight;
    /**
     * Read and written only through the synchronized getActive and setActive.
     */
    private boolean active = false;
    
    /**
     * Selects which Buddy field getContentByType returns.
     */
    private int type;
    
    private String text = null;
    private int status = 0;
    private Buddy source = null;

    private static int frameCount = 0;

    // The modes in which this row scrolls.
    private static int MODE_SCROLL_UP = 0x1;
    /**
     * 0 paints downward from topIndex at the top of the content area; MODE_SCROLL_UP paints upward
     * from bottomIndex at its bottom, so the newest line stays at the bottom edge.
     */
    private int scrollMode = 0;

    // The width available for a line of text on a screen.
    private static final int lineWidth = CONTENT_WIDTH - 13;
    
    // The width of a single space.
    private static final int spaceWidth = MainCanvas.smallFont.stringWidth(" ");
    
    /**
     * Receives sendSearchText with the name of each emoticon whose image is not yet available.
     */
    private bmir.ui2.com.projectgoth
          .Roshan.MainCanvas listener;
    /**
     * Shared by all instances and recomputed by each constructor as CONTENT_HEIGHT / lineHeight,
     * e.g. 200 / 20 = 10.
     */
    private static int linesPerPage;
    
    /**
     * Starts with no lines, so paint draws nothing until appendMessage runs.
     */
    public ChatItem(Buddy source, int type, String text, int status, bmir.ui2.com.projectgoth
          .Roshan.MainCanvas listener) {
        this.source = source;
        this.type = type;
        this.listener = listener;
        this.text = text;
        this.status = status;
        lines = new Vector();
        lineHeight = MainCanvas.lineHeight;
        linesPerPage = CONTENT_HEIGHT / lineHeight;
    }
    
    public final void paint(Graphics g) {
        
        synchronized (this) {
        
        if (lines.size() > 0) {
            
            g.setFont(MainCanvas.smallFont);

            // The starting index and y depend on the direction: topIndex at the content top, or
            // bottomIndex at the last line slot (content bottom minus one line height).
            int index = (scrollMode == 0) ? topIndex : bottomIndex;            
            int startY = (scrollMode == 0) ?
                        MainCanvas.headerHeight + PADDING :
                            MainCanvas.headerHeight + PADDING + CONTENT_HEIGHT - lineHeight;
            boolean found = false;
            g.setColor(Util.getPaletteColor(6));
            // Remembered so the color can be restored after the gray emoticon placeholder is
            // drawn.
            int lastColor = g.getColor();
            
            // Walks the window top-down or bottom-up, moving startY one line per index.
            while ((scrollMode == 0) ? index <= bottomIndex : index >= topIndex) {
                String str = lines.elementAt(index).toString();
                int offsetX = PADDING + 3;
                                
                // Color markup is enclosed in currency signs and emoticons in plus-minus signs.
                // Find the next color or emoticon marker.
                int hash = str.indexOf("\u00A4", 0);
                int emoticon = str.indexOf("\u00B1", 0);
                
                int markerIdx = 0;
                int start = 0;
                
                // Each pass draws the plain text up to the nearest marker and then handles that
                // marker; markerIdx 0 means a color marker, 1 an emoticon, 2 no marker left.
                while (start < str.length()) {
                    // Choose the closest non-negative index between hash and emoticon.
                    if (hash < 0) {
                        markerIdx = (emoticon >= 0) ? 1 : 2;
                    } else if (emoticon < 0) {
                        markerIdx = 0;
                    } else if (hash > emoticon) {
                        markerIdx = 1;
                    } else if (emoticon > hash) {
                        markerIdx = 0;
                    } else {
                        markerIdx = 2;
                    }
                    
                    int end;
                    switch (markerIdx) {
                        case 0:
                            end = hash;
                            break;
                        case 1:
                            end = emoticon;
                            break;
                        default:
                            end = str.length();
                    }
                    
                    // The text before the marker is drawn and offsetX is moved past its width, so
                    // the following segment or emoticon starts right after it.
                    String segment = str.substring(start, end);
                    g.drawString(segment, offsetX, startY, Graphics.TOP | Graphics.LEFT);
                    offsetX += MainCanvas.smallFont.stringWidth(segment);
                    start = end;
                    
                    switch (markerIdx) {
                        // Color marker.
                        case 0:
                            // Color markers come in pairs: an opening "¤N¤" sets integer color N,
                            // and the next single ¤ returns to palette color 6. For "¤255¤abc¤":
                            // the empty segment is drawn, color 255 is set, start becomes 5, "abc"
                            // is drawn, then the marker at 8 resets the color and start becomes 9.
                            if (found) {
                                g.setColor(Util.getPaletteColor(6));
                                lastColor = g.getColor();
                                found = false;
                            } else {
                                int endIdx = str.indexOf("\u00A4", hash + 1);
                                // The text between the opening markers must be a decimal integer,
                                // or Integer.parseInt throws.
                                int colorIdx = Integer.parseInt(str.substring(hash + 1, endIdx));
                                g.setColor(colorIdx);
                                lastColor = colorIdx;
                                found = true;
                                start = endIdx;
                            }
                             
                            start = start + 1;
                            break;

                        // Emoticon.
                        case 1:
                            // alt is the emoticon name between this marker and the next plus-minus
                            // sign; start is moved past the closing marker below.
                            int markerEnd = str.indexOf("\u00B1", start + 1);
                            String alt = str.substring(start + 1, markerEnd);
                            // With emoticons enabled each emoticon takes emoticonSize + 1 pixels
                            // whether drawn as an image or as a placeholder; otherwise the name is
                            // drawn as text.
                            if (MainCanvas.emoticonsEnabled == 1) {
                                TextRun emoticon2;
                                if ((emoticon2 = EmoticonPicker.getEntry(alt)) == null) {
                                    // We don't have the image for this emoticon yet:
                                    // draw a gray box and notify the listener.
                                    g.setColor(200, 200, 200);
                                    g.setStrokeStyle(Graphics.DOTTED);
                                    g.drawRect(offsetX, startY, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
                                    g.setColor(lastColor);
                                    g.setStrokeStyle(Graphics.SOLID);
                                    // This runs on every paint in which the image is still
                                    // missing.
                                    listener.sendSearchText(alt);
                                } else {
                                    // The entry's offsets array supplies ARGB pixels with scan
                                    // length emoticonSize, blended because processAlpha is true.
                                    g.drawRGB(emoticon2.offsets, 0, MainCanvas.emoticonSize,
                                            offsetX, startY, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                                }
                                
                                offsetX += MainCanvas.emoticonSize + 1;
                            } else {
                                g.drawString(alt, offsetX, startY, Graphics.TOP | Graphics.LEFT);
                                offsetX += MainCanvas.smallFont.stringWidth(alt);
                            }
                            
                            start = markerEnd + 1;
                            
                            break;
                    }
                    
                    // Only attempt to find the next markup segment if there's any text left unparsed.
                    if (start < str.length()) {
                        // Both markers are searched again from the new position, since the
                        // positions found earlier now lie behind it.
                        emoticon = str.indexOf("\u00B1", start);
                        hash = str.indexOf("\u00A4", start);
                    } else {
                        break;
                    }
                }
                
                if (scrollMode == 0) {
                    startY += lineHeight;
                    ++index;
                } else {
                    startY -= lineHeight;
                    --index;
                }
            }
            
            // The top-corner indicator shows when lines exist above the window, or when bottom-up
            // painting from index 0 left startY, one slot above the last line drawn, above the
            // content top.
            if ((topIndex > 0) ||
                (topIndex == 0 && scrollMode != 0 && startY < MainCanvas.headerHeight + PADDING)) {
                MainCanvas.drawCornerTopLeft(g, PADDING + CONTENT_WIDTH - 6, MainCanvas.headerHeight + PADDING + 4);
            }
            
            // The bottom-corner indicator shows when lines exist below the window, or when
            // top-down painting through the last line left startY below the content bottom.
            if (bottomIndex < lines.size() - 1 ||
                (bottomIndex == lines.size() - 1 && scrollMode != ChatItem.MODE_SCROLL_UP &&
                 startY > MainCanvas.headerHeight + CONTENT_HEIGHT + PADDING)) {
                MainCanvas.drawCornerBottomLeft(g, PADDING + CONTENT_WIDTH - 6,
                        MainCanvas.headerHeight + PADDING + CONTENT_HEIGHT - 4);
            }
        }
        
        }
    }
    
    /**
     * These accessors read the attached Buddy and give null, or -1 for the int getters, when none
     * is set.
     */
    public final String getTitle() {
        return (source != null) ? source.name : null;
    }
    
    public final int getId() {
        return (source != null) ? source.type : -1;
    }
    
    public final int getStatus() {
        return status;
    }
    
    public final void setStatus(int status) {
        this.status = status;
    }
    
    public final int getCode() {
        return (source != null) ? source.index : -1;
    }
    
    public final String getBody() {
        return (source != null) ? source.caption : null;
    }
    
    public final String getFooter() {
        return (source != null) ? source.link : null;
    }
    
    public final String getSubtitle() {
        return (source != null) ? source.hintText : null;
    }
    
    public final String getNote() {
        return (source != null) ? source.extra : null;
    }
    
    public final String getLabel() {
        return (source != null) ? source.title : null;
    }
    
    public final int getType() {
        return type;
    }
    
    public final void setType(int type) {
        this.type = type;
    }
    
    public final void setSource(Buddy source) {
        this.source = source;
    }
    
    public final String getText() {
        return text;
    }
    
    public final void setText(String text) {
        this.text = text;
    }

    public synchronized final boolean getActive() {
        return active;
    }
    
    public synchronized final void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Maps type 1 to the caption, 4 to hintText, 5 to link, 6 to extra and 8 to title; any other
     * type gives null.
     */
    public final String getContentByType() {
        int tt = type;
        switch (tt) {
            case 1:
                String desc = getBody();
                return desc;
            case 4:
                return getSubtitle();
            case 5:
                return getFooter();
            case 6:
                return getNote();
            case 8:
                return getLabel();
            default:
                return null;
        }
    }
    
    /**
     * Returns how many leading characters of text fit within pixels, or -1 for null text. When the
     * whole string is too wide, pixels / strWidth is integer division and gives 0, so the count
     * climbs from 0 until a prefix is too wide. Example: pixels 20 and 6-pixel characters;
     * prefixes of 0 to 3 characters fit, 4 does not, so fit is 3.
     */
    private synchronized int measureFit(String text, int pixels, Graphics g) {
        int fit = -1;
        
        if (text != null) {
            int strWidth = g.getFont().stringWidth(text);
            
            if (strWidth <= pixels) {
                fit = text.length();
            } else {
                int test = (pixels / strWidth) * text.length();          
                int testWidth = g.getFont().stringWidth(text.substring(0, test));
                
                if (testWidth <= pixels) {
                    while (g.getFont().stringWidth(text.substring(0, test)) <= pixels) {
                        ++test;
                    }
                    fit = test - 1;
                } else {                
                    do {
                        --test;
                    } while (g.getFont().stringWidth(text.substring(0, test)) <= pixels);
                    fit = test + 1;
                }
            }
        }
                
        return fit;
    }
    
    /**
     * Builds display lines from one message and appends them. When lastColor is not -1, each
     * emitted line has its message part enclosed as "¤C¤…¤" so paint colors it and then resets.
     * The window is then moved to follow the end or kept in place, as explained below.
     */
    public final synchronized void appendMessage(int colIndex, String name, String msg, String hl, short markup,
                                                 int markupCol, int presenceCol) {
      
        synchronized (lines) {
            // Turning emoticons off also drops the word highlighting below.
            if (MainCanvas.emoticonsEnabled == 0) { hl = null; }
            
            msg = msg.trim();
            // The line count before appending, used to decide whether the window was showing the
            // last line.
            int count = lines.size();
            String str = msg;
        
            int lastColor = presenceCol;
            int lastEmoticon = 0;                     // where the colored text of the current line begins.
            int width = 0;                        // the width of the line added so far.
            int lineBreak = 0;                        // where the message text begins.
            int last = 0;                            // where the previous line ended.
            Vector vhl = new Vector();        // the words to be marked as emoticons.
            
            // Replace all markup characters with spaces, so they can't disturb the parsing.
            str = str.replace('\u00A4', ' ');
            str = str.replace('\u00B1', ' ');
            
            // Markup 6 adds no name prefix; its text takes the presence color, or palette color 5
            // when that is -1. Otherwise lastColor stays presenceCol, and -1 leaves the lines
            // without wrapping color markers.
            if (markup == 6) {
                if (presenceCol != -1) {
                    lastColor = presenceCol;
                } else {
                    lastColor = Util.getPaletteColor(5);
                }
            } else if (name != null) {
                // The name is cut to half a line's width, cleared of markup characters, and given
                // a ": " suffix.
                name = new StringBuffer().append(Util.truncateToWidth(name.replace('\u00A4', ' ').replace('\u00B1', ' '), lineWidth / 2,
                        MainCanvas.measureGraphics)).append(": ").toString();
                int tempWidth = str.length();
                // The text becomes "¤C¤name: ¤message", so the name draws in color C and the next
                // marker resets it. For name "Al" and message "hi" that is 10 characters, and
                // lineBreak = 10 - 2 = 8 points at 'h', so wrapping starts at the message while
                // width already counts the name.
                str = new StringBuffer("\u00A4").append(markupCol != -1 ? markupCol : Util.getPaletteColor(colIndex))
                        .append("\u00A4").append(name).append("\u00A4").append(str).toString();
                lineBreak = str.length() - tempWidth;
                width = MainCanvas.smallFont.stringWidth(name);
            }
            
            // Enclose every occurrence of the given words in emoticon markers.
            if (hl != null && hl.length() > 0) {
                hl = hl.trim();
                int spaceIdx = 0;
                int lastIdx = 0;
                
                // First break the hl string into its space separated words,
                // each representing a substring to look for.
                do {
                    int tempIdx;
                    // hl has been trimmed, so any space found here is past index 0; repeated
                    // spaces give empty words, which the length check below skips.
                    if ((tempIdx = hl.indexOf(" ", lastIdx)) > 0) {
                        vhl.addElement(hl.substring(lastIdx, tempIdx));
                        lastIdx = tempIdx + 1;
                        spaceIdx = tempIdx;
                    } else {
                        vhl.addElement(hl.substring(lastIdx, hl.length()));
                        break;
                    }
                } while (spaceIdx > 0);
                
                // The scan runs over the whole string, name prefix included. At each position the
                // first matching word in list order is enclosed in plus-minus markers, and
                // scanning resumes at the closing marker.
                for (int i = 0; i < str.length(); i++) {
                    
                    // Loop through all the words to look for.
                    for (int j = 0; j < vhl.size(); j++) {
                        String strhl = vhl.elementAt(j).toString();
                        if (strhl.length() > 0 && str.startsWith(strhl, i)) {
                            str = new StringBuffer().append(str.substring(0, i)).append("\u00B1").append(strhl).append("\u00B1").append(str.substring(i + strhl.length(), str.length())).toString();
                            i += strhl.length();
                            break;
                        }
                    }
                }
            }
        
            int len = str.length();
            // original is the read cursor, starting at the message text; last is where the line
            // being built starts, which is 0 so the name prefix stays on the first line.
            int original = lineBreak;
            last = 0;
            
            lineBreak = str.indexOf(" ", original);
            int nextMorse = str.indexOf("\u00B1", original);
            lastEmoticon = original;
            
            while (original < len) {
            
                // 0: a space comes next, 1: an emoticon marker comes next, 2: neither.
                int marker;
                if (lineBreak < 0) {
                    if (nextMorse >= 0) {
                        marker = 1;
                    } else {
                        marker = 2;
                    }
                } else if (nextMorse < 0) {
                    marker = 0;
                } else if (lineBreak > nextMorse) {
                    marker = 1;
                } else if (nextMorse > lineBreak) {
                    marker = 0;
                } else {
                    marker = 2;
                }
            
                // end is the next space, the next emoticon marker, or the end of the text,
                // according to marker.
                int end = (marker == 0) ? lineBreak : (marker == 1) ? nextMorse : len;
                
                // An empty word, when a marker sits right at original, adds no width.
                if (original < end) {
                    // The word that is to be added to the line:
                    String snippet = str.substring(original, end);
                    int sWidth = MainCanvas.smallFont.stringWidth(snippet);
                
                    // If the string width doesn't exceed the limit, just increment the width 
                    // and move past the word.
                    if (width + sWidth <= ChatItem.lineWidth) {
                        width += sWidth;
                        original = end;
                    } else if (sWidth <= ChatItem.lineWidth) {
                        
                        // The word fits on a line of its own: close the current line before it.
                        if (lastColor != -1) {
                            if (lastEmoticon == 0) {
                                lines.addElement(new StringBuffer("\u00A4").append(lastColor).append("\u00A4").append(str.substring(last, original)).append("\u00A4").toString());
                            } else {
                                lines.addElement(new StringBuffer(str.substring(last, lastEmoticon)).append("\u00A4").append(lastColor).append("\u00A4").append(str.substring(lastEmoticon, original)).append("\u00A4").toString());
                            }
                            
                            lastEmoticon = original;
                        } else {
                            lines.addElement(str.substring(last, original));
                        }
                        
                        last = original;
                        original = end;
                        // The word that did not fit becomes the start of the new line, so the
                        // width restarts at its width.
                        width = sWidth;
                    } else {
                        
                        // If the word is wider than a line, chop it till the rest fits in a line.
                        do {
                            int leewayWidth = (ChatItem.lineWidth - width);
                            // Example: lineWidth 100, width 0, 6-pixel characters and a
                            // 40-character word: 16 characters (96 px) go on one line and 16 on
                            // the next, and the last 8 (48 px) start the following line with width
                            // 48.
                            int lnBreak = measureFit(str.substring(original, end), leewayWidth,
                                                     MainCanvas.measureGraphics) + original;
                            
                            if (lastColor != -1) {
                                if (lastEmoticon == 0) {
                                    lines.addElement(new StringBuffer("\u00A4").append(lastColor).append("\u00A4").append(str.substring(last, lnBreak)).append("\u00A4").toString());
                                } else {
                                    lines.addElement(new StringBuffer(str.substring(last, lastEmoticon)).append("\u00A4").append(lastColor).append("\u00A4").append(str.substring(lastEmoticon, lnBreak)).append("\u00A4").toString());
                                }
                                
                                lastEmoticon = lnBreak;
                            } else {
                                lines.addElement(str.substring(last, lnBreak));
                            }
                            
                            last = lnBreak;
                            original = lnBreak;
                            // Later chops get the full line width, since the word now starts a
                            // fresh line.
                            width = 0;
                        } while (MainCanvas.smallFont.stringWidth(str.substring(original, end)) > ChatItem.lineWidth);
                        
                        width = MainCanvas.smallFont.stringWidth(str.substring(original, end));
                        last = original;
                        original = end;
                    }
                }
                
                // An emoticon takes emoticonSize + 1 pixels; if the line cannot take it (the test
                // is strict), the line is closed first and the new line starts with just the
                // emoticon's width.
                if (marker == 1) {
                    if (width + MainCanvas.emoticonSize + 1 < ChatItem.lineWidth) {
                        width += MainCanvas.emoticonSize + 1;
                    } else {                    
                        
                        if (lastColor != -1) {
                            if (lastEmoticon == 0) {
                                lines.addElement(new StringBuffer("\u00A4").append(lastColor).append("\u00A4").append(str.substring(last, original)).append("\u00A4").toString());
                            } else {
                                lines.addElement(new StringBuffer(str.substring(last, lastEmoticon)).append("\u00A4").append(lastColor).append("\u00A4").append(str.substring(lastEmoticon, original)).append("\u00A4").toString());
                            }
                            
                            lastEmoticon = original;
                        } else {
                            lines.addElement(str.substring(last, original));
                        }
                        
                        last = original;
                        width = MainCanvas.emoticonSize + 1;
                    }
                    
                    // Jumps past the closing marker, so an emoticon name is never split across
                    // lines.
                    original = str.indexOf("\u00B1", end + 1) + 1;
                    
                } else if (marker == 0) {
                    // Spaces stay in the line text; only their width is counted here.
                    width += spaceWidth;
                    original++;
                }
                
                // When no space or marker remains, or the text is used up, the rest from last to
                // the end is emitted as the final line.
                if (marker != 2 && original < len) {
                    lineBreak = str.indexOf(" ", original);
                    nextMorse = str.indexOf("\u00B1", original);
                } else {
                    if (lastColor != -1) {
                        if (lastEmoticon == 0) {
                            lines.addElement(new StringBuffer("\u00A4").append(lastColor).append("\u00A4").append(str.substring(last, len)).append("\u00A4").toString());
                        } else {
                            lines.addElement(new StringBuffer(str.substring(last, lastEmoticon)).append("\u00A4").append(lastColor).append("\u00A4").append(str.substring(lastEmoticon, len)).append("\u00A4").toString());
                        }
                    } else {
                        lines.addElement(str.substring(last, len));
                    }
                    
                    break;
                }
            }
            
            // If this ChatItem showed its last line before adding, keep showing the last lines.
            // Otherwise only shift the scope by the lines dropped from the collection.
            if (bottomIndex == count - 1 || count == 0) {
                while (lines.size() > 50) lines.removeElementAt(0);
                // Following the end keeps linesPerPage + 1 lines in the window: with 30 lines and
                // linesPerPage 10, bottomIndex is 29 and topIndex 19. Whenever this full window
                // fits, mode switches to bottom-up; with 5 lines topIndex would be -6, so it is
                // clamped to 0 and painting goes top-down.
                bottomIndex = lines.size() - 1;
                topIndex = bottomIndex - linesPerPage;
                
                
                if (topIndex < 0) {
                    topIndex = 0;
                    scrollMode = 0;
                } else {
                    scrollMode = MODE_SCROLL_UP;   
                }
                
           } else {
                
                // The window keeps its place in the text, so both indices drop by the number of
                // lines removed. If topIndex would go below 0, e.g. 55 lines with topIndex 3, it
                // resets to the first page drawn top-down.
                if (lines.size() > 50) {
                    
                    // Get the number of lines disposed from the collection.
                    int disposed = lines.size() - 50;
                    
                    do {
                        lines.removeElementAt(0);
                        
                    } while (lines.size() > 50);
                
                    if (topIndex - disposed < 0) {
                        topIndex = 0;
                        bottomIndex = linesPerPage;
                        scrollMode = 0;
                    } else {
                        bottomIndex -= disposed;
                        topIndex -= disposed;
                    }
                }
                
            }
      }            
      
    }
    
    /**
     * Top-down mode moves the window up one line unless it is already at index 0. From bottom-up
     * mode the first press only switches to top-down, re-anchoring the same window at the top
     * without moving the indices. Returns false only when there are no lines.
     */
    public final boolean scrollUp() {
        
        synchronized (this) {
        
        if (lines.size() > 0) {
            if (topIndex > 0 && scrollMode == 0) {
                --topIndex;
                --bottomIndex;
            }
            
            scrollMode = 0;
            return true;
        }
        
        return false;
        
        }
    }
        
    public final boolean scrollDown() {
        
        synchronized (this) {
        
        if (lines.size() > 0) {
            // The window moves down only in bottom-up mode and only while lines remain below it.
            if (bottomIndex < lines.size() - 1 && scrollMode == MODE_SCROLL_UP) {
                ++topIndex;
                ++bottomIndex;
            }
            
            int space = 0;
            int i = topIndex;
             
            // space is the window's height, (bottomIndex - topIndex + 1) × lineHeight, and counts
            // at least one line because of the do-while.
            do {
                space += lineHeight;
                i++;
            } while (i <= bottomIndex);
            
            // A window that fills the content area, e.g. 11 lines × 20 px = 220 ≥ 200, switches to
            // bottom-up so the last line sits at the bottom edge.
            if (space < CONTENT_HEIGHT) {
                // Nothing to do. The screen is empty below the scope.
            } else {
                scrollMode = MODE_SCROLL_UP;
            }
            
            return true;
        }
        
        return false;
        
        }
    }
}
