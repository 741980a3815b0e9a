package bmir.ui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.ui.com.projectgoth.Roshan.MainCanvas;
import bmir.ui.com.projectgoth.Roshan.UiUtils;

public final class ChatItem 
{
	private static int margin = 2;
    /**
     * Computed once when the class is initialised, from MainCanvas's sizes, so those must already
     * hold the screen metrics when ChatItem is first used.
     */
    private static int lineAreaHeight = MainCanvas.contentHeight - margin*2;
	private static int innerWidth  = MainCanvas.screenWidth - margin*2;
	private Vector lines;
	private int lineHeight;
	/**
	 * topIndex and bottomIndex bound the window of lines paint shows, inclusive at both ends.
	 */
	private int topIndex = 0;
	private int bottomIndex = 0;
	private boolean enabled = false;
	private int type;
	private String label = null;
	private int state = 0;
	private ItemData item = null;
	private static int MODE_NORMAL = 0;
	/**
	 * In MODE_NORMAL paint lays lines out from topIndex downward from the top of the area; in
	 * MODE_SCROLLED it lays them out from bottomIndex upward from the bottom slot, which keeps the
	 * newest line visible.
	 */
	private static int MODE_SCROLLED = 1;
	private int mode = MODE_NORMAL;
	
	/**
	 * Pixel width the text of one wrapped line may occupy; addMessage measures words against it.
	 */
	private static final int maxTextWidth = innerWidth-13;
	private static final int spaceWidth = MainCanvas.smallFont.stringWidth(" ");
    private MainCanvas listener;
    /**
     * Static, so each constructor call overwrites it for all instances; it is the number of whole
     * lines the area holds, e.g. a 100-pixel area with lineHeight 14 gives 7.
     */
    private static int visibleLines;
    
    public ChatItem(ItemData item, int type, String label, int initialState, MainCanvas listener)
    {
    	super();
    	this.item = item;
    	this.type = type;
        this.listener = listener;
    	this.label = label;
    	this.state = initialState;
    	
        lines = new Vector();
        
        lineHeight = MainCanvas.lineHeight;
        visibleLines = lineAreaHeight / lineHeight;
    }
    
    public final void paint(Graphics g)
    {
    	synchronized(this) {
            if (lines.size() > 0) {
                g.setFont(MainCanvas.smallFont);
                // The start line and y position depend on mode: the top line at the top edge, or
                // the bottom line in the last slot of the area.
                int lineIdx = (mode == MODE_NORMAL) ? topIndex : bottomIndex;
                int lineY = (mode == MODE_NORMAL) ? margin + MainCanvas.titleBarHeight : margin + MainCanvas.titleBarHeight + lineAreaHeight - lineHeight;
                boolean inhibiting = false;
                g.setColor(UiUtils.paletteColor(6));
                int color = g.getColor();
                
                while ((mode == MODE_NORMAL) ? (lineIdx <= bottomIndex) : (lineIdx >= topIndex)) {
                    String str = lines.elementAt(lineIdx).toString();
                    int lineX = margin+3;

                    // "\u00a4" encloses a color value or ends a colored run, "\u00b1" encloses an emoticon key
                    int startIdx = 0;
                    // Positions of the next color and emoticon markers; whichever comes first ends
                    // the plain segment drawn next, and tag records which one it was (0 color, 1
                    // emoticon, 2 none left).
                    int startColorIdx = str.indexOf("\u00a4", 0);
                    int startImageIdx = str.indexOf("\u00b1", 0);
                    while (startIdx < str.length()) {
                        int nextIdx = -1;
                        int tag = -1;
                        if (startColorIdx >= 0) {
                            if (startImageIdx >= 0) {
                                if (startColorIdx > startImageIdx) {
                                    nextIdx = startImageIdx;
                                    tag = 1;
                                } else if (startImageIdx > startColorIdx) {
                                    nextIdx = startColorIdx;
                                    tag = 0;
                                } else {
                                    nextIdx = str.length();
                                    tag = 2;
                                }
                            } else {
                                nextIdx = startColorIdx;
                                tag = 0;
                            }
                        } else  if (startImageIdx >= 0) {
                            nextIdx = startImageIdx;
                            tag = 1;
                        } else {
                            nextIdx = str.length();
                            tag = 2;
                        }
                        String tmpStr = str.substring(startIdx, nextIdx);
                        g.drawString(tmpStr, lineX, lineY, Graphics.TOP|Graphics.LEFT);
                        lineX += MainCanvas.smallFont.stringWidth(tmpStr);
                        startIdx = nextIdx;
                        if (tag == 0) {
                            int tmpIdx;
                            if (!inhibiting) {
                                tmpIdx = str.indexOf("\u00a4", startColorIdx+1);
                                color = Integer.parseInt(str.substring(startColorIdx+1, tmpIdx));
                                g.setColor(color);
                                inhibiting = true;
                            }
                            else {
                                // A closing marker is a single character, so the scan resumes just
                                // after it.
                                tmpIdx = startColorIdx;
                                color = UiUtils.paletteColor(6);
                                g.setColor(color);
                                inhibiting = false;
                            }
                            startIdx = tmpIdx+1;
                        }
                        else if (tag == 1) {
                            int tmpIdx = str.indexOf("\u00b1", startImageIdx+1);
                            String imgStr = str.substring(startImageIdx+1, tmpIdx);
                            // With emoticons on, a known key is drawn as its bitmap with alpha
                            // blending. An unknown key gets a dotted gray box of emoticon size and
                            // is passed to listener.sendChatText, and this happens on each repaint
                            // while the image stays unknown. The saved color and a solid stroke
                            // are then restored so the following text is unaffected.
                            if (MainCanvas.emoticonsOn == 1) {
                                TextBundle image;
                                if ((image = EmoticonPicker.getEmoticon(imgStr)) != null) {
                                    g.drawRGB(image.values, 0, MainCanvas.emoticonSize, lineX, lineY, MainCanvas.emoticonSize, MainCanvas.emoticonSize, true);
                                }
                                else {
                                    g.setColor(200, 200, 200);
                                    g.setStrokeStyle(Graphics.DOTTED);
                                    g.drawRect(lineX, lineY, MainCanvas.emoticonSize, MainCanvas.emoticonSize);
                                    g.setColor(color);
                                    g.setStrokeStyle(Graphics.SOLID);
                                    listener.sendChatText(imgStr);
                                }
                                lineX += MainCanvas.emoticonSize+1;
                            }
                            else {
                                // With emoticons off, the key itself is drawn as plain text.
                                g.drawString(imgStr, lineX, lineY, Graphics.TOP|Graphics.LEFT);
                                lineX += MainCanvas.smallFont.stringWidth(imgStr);
                            }
                            startIdx = tmpIdx+1;
                        }
                        if (startIdx >= str.length())
                            break;
                        // Both markers are searched again from the new position, since the segment
                        // just consumed may have passed the earlier hits.
                        startImageIdx = str.indexOf("\u00b1", startIdx);
                        startColorIdx = str.indexOf("\u00a4", startIdx);
                    }
                    if (mode == MODE_NORMAL) {
                        lineY += lineHeight;
                        lineIdx++;
                    } else {
                        lineY -= lineHeight;
                        lineIdx--;
                    }
                }
                // The up arrow shows when lines exist above the window, or in scrolled mode when
                // the upward layout ran above the top edge and the top line is only partly shown.
                if ((topIndex > 0) || ((topIndex == 0) && (mode != MODE_NORMAL) && (lineY < (MainCanvas.titleBarHeight + margin)))) {
                    MainCanvas.drawArrowUp(g, margin + innerWidth - 6, MainCanvas.titleBarHeight + margin + 4);
                }
                // The down arrow is the mirror case: lines exist below the window, or in normal
                // mode the downward layout overflowed the bottom of the area.
                if ((bottomIndex < lines.size()-1) || ((bottomIndex == lines.size()-1) && (mode != MODE_SCROLLED) 
                    && (lineY > MainCanvas.titleBarHeight + lineAreaHeight + margin))) {
                    MainCanvas.drawArrowDown(g, margin + innerWidth - 6, MainCanvas.titleBarHeight + margin + lineAreaHeight - 4);
                }
            }
    	}
    }
    
    /**
     * Returns item.title; like the other item getters, it gives null (or -1 for the int getters)
     * when no ItemData is attached.
     */
    public final String getText() 
    {
    	if (item != null) { return item.title; }
    	return null;
    }

    public final int getItemId() {
    	if (item != null) { return item.kind; }
    	return -1;
    }

    public final int getState() 
    {
    	return state;
    }
    
    public final void resetState(int state)
    {
    	this.state = 2;
    }
    
    public final int getCode()
    {
    	if (item != null) { return item.index; }
    	return -1;
    }
    
    public final String getTitle()
    {
    	if (item != null) { return item.url; }
    	return null;
    }
    
    public final String getBody()
    {
    	if (item != null) { return item.tag; }
    	return null;
    }
    
    public final String getSender()
    {
    	if (item != null) { return item.hintText; }
    	return null;
    }
    
    public final String getReceiver()
    {
    	if (item != null) { return item.label; }
    	return null;
    }
    
    
    public final String getFooter()
    {
    	if (item != null) { return item.extra; }
    	return null;
    }
    
    public final int getType()
    {
    	return type;
    }
    
    public final void setType(int type)
    {
    	this.type = type;
    }
    
    public final void setItem(ItemData item)
    {
    	this.item = item;
    }
    
    public final String getLabel()
    {
    	return label;
    }
    
    public final void setLabel(String label)
    {
    	this.label = label;
    }
    
    public final synchronized boolean isEnabled()
    {
    	return enabled;
    }
    
    public final synchronized void setEnabled(boolean enabled)
    {
    	this.enabled = enabled;
    }

    /**
     * Picks an item getter by type code: 1 url, 4 hintText, 5 tag, 6 label, 8 extra; any other
     * code gives null. For example, type 4 returns getSender, which is item.hintText.
     */
    public final String getTextForType() {
    	switch (type)
    	{
    	case 1:
    		return getTitle();
    	case 4:
    		return getSender();
    	case 5:
    		return getBody();
    	case 6:
    		return getReceiver();
    	case 8:
    		return getFooter();
    	}
    	return null;
    }
    
    /**
     * Returns how many leading characters of str fit in width pixels with g's current font: -1 for
     * null, and str.length() when the whole string fits.
     */
    private synchronized int fitLength(String str, int width, Graphics g)
    {
        if (str == null)
            return -1;
        int len = g.getFont().stringWidth(str);
        if (len <= width)
            return str.length();
        // This line is reached only when len exceeds width, so for a positive width the integer
        // division yields 0 and the loop below counts up from an empty prefix. E.g. width 40 and
        // len 100 give 40/100 = 0; n then rises until a prefix is wider than 40 and steps back to
        // the last length that fits. If even one character is too wide, the result is 0.
        int n = width/len * str.length();
        if (g.getFont().stringWidth(str.substring(0, n)) <= width) {
            do {
                n++;
            } while (g.getFont().stringWidth(str.substring(0, n)) <= width);
            n--;
        } else {
            do
                n--;
            while (g.getFont().stringWidth(str.substring(0, n)) <= width);
            n++;
        }
        return n;
    }
    
    /**
     * Appends one message as wrapped lines, then adjusts the scroll window and trims the
     * transcript to 50 lines. color goes through UiUtils.paletteColor for the sender prefix unless
     * colorAbove is not -1; colorBelow, when not -1, colors the body; tagCode 6 marks a message
     * without a prefix.
     */
    public final synchronized void addMessage(int color, String originIntro, String msg, String keywords, short tagCode, int colorAbove, int colorBelow) {
        synchronized (lines) {
            // With emoticons off no keyword is marked, so emoticon keys stay as plain text.
            if (MainCanvas.emoticonsOn == 0) 
                keywords = null;
            String msgBak = msg.trim();
            int oldSize = lines.size();
            int textWidth = 0;
            int blankLoc = 0;
            int idx = 0;
            Vector arraylist = new Vector();
            int colorIdx = colorBelow;
            // Marker characters already in the text become spaces, so message content cannot open
            // colors or emoticons in paint.
            msg = msgBak.replace('\u00a4', ' ');
            msg = msg.replace('\u00b1', ' ');
            // A tagCode 6 message has no sender prefix; its whole body is colored with colorBelow,
            // or with palette color 5 when that is -1.
            if (tagCode == 6) {
                if (colorBelow != -1)
                    colorIdx = colorBelow;
                else
                    colorIdx = UiUtils.paletteColor(5);
            } else {
                if (originIntro != null) {
                    String headString= UiUtils.truncateText(originIntro, maxTextWidth/2, MainCanvas.measureGraphics); 
                    headString = headString.replace('\u00a4', ' ').replace('\u00b1', ' ') + ": ";
                    int strLen = msg.length();
                    msg = "\u00a4" +(((colorAbove != -1)?colorAbove: UiUtils.paletteColor(color))) + "\u00a4" +headString + "\u00a4" +msg;
                    blankLoc = msg.length()-strLen;
                    textWidth = MainCanvas.smallFont.stringWidth(headString);
                }
            }
            if (keywords != null && keywords.length() > 0) {
                keywords = keywords.trim();
                int tmpIdx = 0;
                // Keywords are split on single spaces; the last word has no trailing space and is
                // added after the loop.
                while ((idx = keywords.indexOf(" ", tmpIdx)) > 0) {
                    arraylist.addElement((keywords.substring(tmpIdx, idx)));
                    tmpIdx=idx+1;
                }
                //Trying to find the last item
                arraylist.addElement((keywords.substring(tmpIdx, keywords.length())));
                for(int i=0; i< msg.length(); i++) {
                    for (int j=0; j<arraylist.size(); j++) {
                        String tmpWord = arraylist.elementAt(j).toString(); 
                        if (msg.startsWith(tmpWord, i)) {
                                String s1 = msg.substring(0, i);
                                String s2 = msg.substring(i+tmpWord.length(), msg.length());
                                msg = s1 + "\u00b1" + tmpWord + "\u00b1" + s2;
                                i += tmpWord.length();
                            break;
                        }
                    }
                }
            }
            // Word-wrap pass: startIdx is where the pending line begins, idx is the scan position,
            // colorStartIdx is where body coloring begins within the pending line, and textWidth
            // is the pixel width used so far.
            int startIdx = 0;
            int endIdx;
            idx = blankLoc;
            int colorStartIdx = idx;
            // endColorIdx holds the next space and endIdx the next emoticon marker; the nearer one
            // ends the current word, and type records which (0 space, 1 emoticon, 2 end of text).
            int endColorIdx = msg.indexOf(" ", idx);
            endIdx =msg.indexOf("\u00b1", idx);
            while (idx < msg.length()) {
                int endMatchIdx = -1;
                int type = -1;
                if (endColorIdx >= 0) {
                    if (endIdx >= 0) {
                        if (endColorIdx > endIdx) {
                            endMatchIdx = endIdx;
                            type = 1;
                        } else if (endIdx > endColorIdx) {
                            endMatchIdx = endColorIdx;
                            type = 0;
                        } else {
                            endMatchIdx = msg.length();
                            type = 2;
                        }
                    } else {
                        endMatchIdx = endColorIdx;
                        type = 0;
                    }
                } else  if (endIdx >= 0) {
                    endMatchIdx = endIdx;
                    type = 1;
                } else {
                    endMatchIdx = msg.length();
                    type = 2;
                }
                // A word that fits is added to the current line; one that fits only on a fresh
                // line flushes the pending line first; one wider than a whole line is split with
                // fitLength.
                if (idx < endMatchIdx) {
                    String tmpStr = msg.substring(idx, endMatchIdx);
                    int wTmp = MainCanvas.smallFont.stringWidth(tmpStr);
                    if(textWidth+wTmp <= maxTextWidth){
                        textWidth += wTmp;
                        idx = endMatchIdx;
                    } else if (wTmp <= maxTextWidth) {
                        if (colorIdx != -1) {
                            if (colorStartIdx == 0)
                                lines.addElement("\u00a4" + colorIdx + "\u00a4"+
                                                msg.substring(startIdx, idx)+ "\u00a4"); 
                            else
                                lines.addElement(msg.substring(startIdx, colorStartIdx) + "\u00a4" + colorIdx + "\u00a4"+
                                        msg.substring(colorStartIdx, idx) + "\u00a4");
                            startIdx = idx;
                            colorStartIdx = idx;
                            idx = endMatchIdx;
                            textWidth = wTmp;
                        } else {
                            lines.addElement(msg.substring(startIdx, idx));
                            startIdx=idx;
                            idx = endMatchIdx;
                            textWidth = wTmp;
                        }
                    } else {
                        do {
                            // The overlong word is cut at the last character that fits the
                            // remaining width and the line is emitted; this repeats with a full
                            // line width until the rest fits. With a 100-pixel line, a 250-pixel
                            // word yields two full lines and leaves roughly 50 pixels for the next
                            // line.
                            int breakIdx = idx + fitLength(msg.substring(idx, endMatchIdx), maxTextWidth-textWidth, MainCanvas.measureGraphics);
                            if (colorIdx != -1) {
                                if (colorStartIdx == 0)
                                    lines.addElement("\u00a4" + colorIdx + "\u00a4"+
                                                    msg.substring(startIdx, breakIdx)+ "\u00a4"); 
                                else
                                    lines.addElement(msg.substring(startIdx, colorStartIdx) + "\u00a4" + colorIdx + "\u00a4"+
                                            msg.substring(colorStartIdx, breakIdx) + "\u00a4");
                                startIdx = breakIdx;
                                colorStartIdx = breakIdx;
                                idx = breakIdx;
                            } else {
                                lines.addElement(msg.substring(startIdx, breakIdx));
                                startIdx = breakIdx;
                                idx = breakIdx;
                            }
                            textWidth = 0;
                        } while(MainCanvas.smallFont.stringWidth(msg.substring(idx, endMatchIdx)) > maxTextWidth);
                        textWidth = MainCanvas.smallFont.stringWidth(msg.substring(idx, endMatchIdx));
                        startIdx = idx;
                        idx = endMatchIdx;
                    }
                }
                // An emoticon counts as emoticonSize+1 pixels, the same advance paint uses; if it
                // does not fit, the pending line is flushed and the emoticon opens the next one.
                if (type == 1) {
                    if (textWidth + MainCanvas.emoticonSize+1 < maxTextWidth)
                        textWidth += MainCanvas.emoticonSize+1;
                    else {
                        //Flush
                        if (colorIdx != -1) {
                            if (colorStartIdx == 0)
                                lines.addElement("\u00a4" + colorIdx + "\u00a4"+
                                                msg.substring(startIdx, idx)+ "\u00a4"); 
                            else
                                lines.addElement(msg.substring(startIdx, colorStartIdx) + "\u00a4" + colorIdx + "\u00a4"+
                                        msg.substring(colorStartIdx, idx) + "\u00a4");
                            startIdx = idx;
                            colorStartIdx = idx;
                        } else {
                            lines.addElement(msg.substring(startIdx, idx));
                            startIdx = idx;
                        }
                        textWidth = MainCanvas.emoticonSize+1;
                    }
                    // Steps past the closing marker of the emoticon key.
                    idx = msg.indexOf("\u00b1", endMatchIdx+1)+1;
                }
                else if (type == 0) {
                    // Adds the space's width and steps over it; the space itself stays in the line
                    // text.
                    textWidth += spaceWidth;
                    idx++;
                }
                // While words remain, both delimiter positions are refreshed and the loop
                // continues; otherwise the text from startIdx on becomes the final line.
                if ((type != 2) && (idx < msg.length())) {
                    endColorIdx = msg.indexOf(" ",idx);
                    endIdx = msg.indexOf("\u00b1", idx);
                    continue;
                }
                if (colorIdx != -1) {
                    if (colorStartIdx == 0)
                        lines.addElement("\u00a4" + colorIdx + "\u00a4"+
                                        msg.substring(startIdx, msg.length())+ "\u00a4"); 
                    else
                        lines.addElement(msg.substring(startIdx, colorStartIdx) + "\u00a4" + colorIdx + "\u00a4"+
                                msg.substring(colorStartIdx, msg.length()) + "\u00a4");
                } else
                    lines.addElement(msg.substring(startIdx, msg.length()));
                break;
            }

            // Keep at most 50 lines; follow the newest line when the view was at the bottom
            if ((bottomIndex == oldSize - 1) || (oldSize == 0)) {
                while (lines.size() > 50)
                    lines.removeElementAt(0);
                bottomIndex = lines.size() - 1;
                topIndex = bottomIndex - visibleLines;
                if (topIndex < 0) {
                    topIndex = 0;
                    mode = MODE_NORMAL;
                    return;
                }
                mode = MODE_SCROLLED;
                return;
            }
            // Otherwise the user had scrolled away: the oldest lines are trimmed and the window
            // shifts by the same count so it keeps showing the same text, or it resets to the top
            // when that text was dropped.
            if (lines.size() > 50) {
                int dropCount = lines.size() - 50;
                do {
                    lines.removeElementAt(0);
                } while (lines.size() > 50);
                if ((topIndex - dropCount) < 0) {
                    topIndex = 0;
                    bottomIndex = visibleLines;
                    mode = MODE_NORMAL;
                } else {
                    bottomIndex -= dropCount;
                    topIndex -= dropCount;
                }
            }
        }	
    }
    
    /**
     * In normal mode the window moves up one line unless it is at the top; in scrolled mode the
     * method only switches to normal, so the first press re-anchors the same window at the top
     * edge. Returns true whenever there are lines.
     */
    public final boolean scrollUp() {
        synchronized(this) {
            boolean scrolled = false;
            if (lines.size() > 0) {
                if ((topIndex > 0) && (mode == MODE_NORMAL)) {
                    topIndex--;
                    bottomIndex--;
                }
                mode = MODE_NORMAL;
                scrolled = true;
            }
            return scrolled;
        }
    }

    public final boolean scrollDown() {
        synchronized(this) {
            boolean scrolled = false;
            int downIndex;
            if (lines.size() > 0) {
                // In scrolled mode the window moves down one line unless it already ends at the
                // last line.
                if (bottomIndex < lines.size()-1 && mode == MODE_SCROLLED) {
                    topIndex++;
                    bottomIndex++;
                }
                // Measures the window as (bottomIndex - topIndex + 1) times lineHeight; if that
                // fills the area, the window cannot be shown from the top, so scrolled mode
                // anchors it at the bottom.
                int yVis = 0;
                downIndex = topIndex;
                do {
                    yVis += lineHeight;
                    downIndex++;
                } while (downIndex <= bottomIndex);
                if (yVis >= lineAreaHeight) //In case all lines cannot be shown
                    mode = MODE_SCROLLED;
                scrolled = true;
            }
            return scrolled;
        }
    }
}
