/*
 * Keeps the display lines of one conversation and draws a window of them. addMessage wraps each
 * message to wrapWidth and embeds markup in the stored strings: "¤number¤" switches the colour on
 * and a lone "¤" switches it back, while "±symbol±" wraps an emoticon code. It keeps at most 50
 * lines and moves firstVisible, lastVisible and direction. paint reads that markup back, drawing
 * coloured text, emoticon pixels, or a placeholder box while it asks the canvas for the icon. With
 * direction 0 lines are laid downward from firstVisible, with directionUp upward from lastVisible
 * so the newest line sits at the bottom; scrollUp and scrollDown move the window and switch
 * between the two layouts.
 */
package bmir.gif;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import bmir.protocol.com.projectgoth.Roshan.ChatCanvas;
import bmir.protocol.com.projectgoth.Roshan.Utils;

public final class ChatItem {

    /**
     * Pixel gap kept between the screen content area and the message box on every side.
     */
    private static int margin = 2;
    /**
     * Box size is read once from ChatCanvas statics when the class loads, so later changes there
     * are not seen.
     */
    private static int boxHeight = ChatCanvas.contentHeight
            - (2 * margin);
    private static int boxWidth = ChatCanvas.screenWidth
            - (2 * margin);
    /**
     * Wrapped lines as Strings with colour and emoticon markup, oldest first; firstVisible and
     * lastVisible index into it.
     */
    private Vector lines;
    private int lineHeight;
    /**
     * Inclusive range of line indices paint draws; addMessage and the scroll methods keep it
     * inside lines.
     */
    private int firstVisible = 0;
    private int lastVisible = 0;
    private boolean unread = false;
    private int type;
    private String title = null;
    private int state = 0;
    private TagData entry = null;
    private static int counter = 0;
    /**
     * Direction value meaning bottom-anchored layout: paint starts at lastVisible on the box's
     * bottom line and works upward.
     */
    private static int directionUp = 1;
    /**
     * 0 means top-anchored layout starting at firstVisible; any other value is treated as
     * bottom-anchored by paint.
     */
    private int direction = 0;
    /**
     * Text wraps 13 pixels short of the box width.
     */
    private static final int wrapWidth = boxWidth - 13;
    private static final int spaceWidth = ChatCanvas.smallFont
            .stringWidth(" ");
    private ChatCanvas canvas;
    /**
     * Static and recomputed by every constructor, so all items share the value from the latest
     * one; boxHeight 100 with lineHeight 12 gives 8 by integer division.
     */
    private static int linesPerPage;

    public ChatItem(TagData e, int inType, String inTitle,
            int inState, ChatCanvas l) {
        entry = e;
        type = inType;
        canvas = l;
        title = inTitle;
        state = inState;
        lines = new Vector();
        lineHeight = ChatCanvas.textLineHeight;
        linesPerPage = boxHeight / lineHeight;
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            // Nothing to draw before the first message.
            if (lines.size() <= 0) {
                return;
            }
            boolean colored;
            String text;
            int chatIndex;
            int xPos;
            int yPos;
            int startIndex;
            int currentColor;
            int index;
            int nextColorMarker;
            int nextIconMarker;
            int nextMarker;
            int markerType;
            int markerPos;
            g.setFont(ChatCanvas.smallFont);
            // Start line and first baseline depend on layout; bottom-anchored with contentTop 20,
            // margin 2, boxHeight 100 and lineHeight 12 puts lastVisible at y 110, the next line
            // up at 98, and so on.
            startIndex = ((direction == 0) ? firstVisible
                    : lastVisible);
            yPos = ((direction == 0) ? (ChatCanvas.contentTop + margin)
                    : (ChatCanvas.contentTop + margin + boxHeight)
                            - lineHeight);
            colored = false;
            // Text starts in colour 6 from Utils; currentColor remembers the active colour so the
            // placeholder box can restore it.
            g.setColor(Utils.getColor(6));
            currentColor = g.getColor();
            // Walks the visible range forward in top-anchored layout and backward in
            // bottom-anchored layout.
            for (chatIndex = startIndex; ((direction == 0) ? (chatIndex <= lastVisible)
                    : (chatIndex >= firstVisible)); chatIndex += (direction == 0) ? 1
                    : -1) {
                text = lines.elementAt(chatIndex).toString();
                xPos = margin + 3;
                index = 0;
                // Marker choice: 0 means a colour marker comes first, 1 an emoticon marker, 2 no
                // marker left, so the rest of the line is plain text.
                nextColorMarker = text.indexOf("¤", 0);
                nextIconMarker = text.indexOf("±", 0);
                while (index < text.length()) {
                    if (nextColorMarker < 0) {
                        if (nextIconMarker >= 0) {
                            nextMarker = 1;
                        } else {
                            nextMarker = 2;
                        }
                    } else if (nextIconMarker < 0) {
                        nextMarker = 0;
                    } else {
                        if (nextColorMarker > nextIconMarker) {
                            nextMarker = 1;
                        } else if (nextIconMarker > nextColorMarker) {
                            nextMarker = 0;
                        } else {
                            nextMarker = 2;
                        }
                    }
                    // markerType here is the end of the plain run before the next marker, or the
                    // line's end.
                    markerType = ((nextMarker == 0) ? nextColorMarker
                            : ((nextMarker == 1) ? nextIconMarker
                                    : text.length()));
                    // The plain run is drawn and xPos advances by its measured width, so markers
                    // themselves take no space.
                    g.drawString(text.substring(index, markerType), xPos,
                            yPos, Graphics.TOP | Graphics.LEFT);
                    xPos += ChatCanvas.smallFont.stringWidth(
                            text.substring(index, markerType));
                    index = markerType;
                    // if we have color marker, handle it
                    if (nextMarker == 0) {
                        // Colour markers toggle: "¤255¤hi¤ there" reads 255 between the first two
                        // signs, draws "hi" in it, then the third sign restores colour 6 for "
                        // there".
                        if (colored) {
                            currentColor = Utils.getColor(6);
                            g.setColor(currentColor);
                            colored = false;
                        } else {
                            // Opening a colour reads the decimal number up to the next "¤" and
                            // resumes after it.
                            markerType = text.indexOf("¤",
                                    nextColorMarker + 1);
                            currentColor = Integer
                                    .parseInt(text.substring(nextColorMarker + 1,
                                            markerType));
                            g.setColor(currentColor);
                            colored = true;
                        }
                        index = markerType + 1;
                    } else if (nextMarker == 1) {
                        // The emoticon code lies between this "±" and the next one; drawing
                        // resumes after the closing sign.
                        markerPos = text.indexOf("±", markerType + 1);
                        String startTag = text.substring(markerType + 1, markerPos);
                        // When emoticons are on, a loaded icon is drawn from its pixels. An
                        // unknown one gets a dotted grey box and a request to the canvas, made on
                        // every paint until IconGrid has it; colour and stroke are restored so the
                        // following text is unaffected.
                        if (ChatCanvas.emoticonsEnabled == 1) {
                            ContactData e;
                            if ((e = IconGrid.getEntry(startTag)) != null) {
                                g.drawRGB(e.pixels, 0, ChatCanvas.emoticonSize,
                                        xPos, yPos,
                                        ChatCanvas.emoticonSize,
                                        ChatCanvas.emoticonSize, true);
                            } else {
                                g.setColor(200, 200, 200);
                                g.setStrokeStyle(Graphics.DOTTED);
                                g.drawRect(xPos, yPos,
                                        ChatCanvas.emoticonSize,
                                        ChatCanvas.emoticonSize);
                                g.setColor(currentColor);
                                g.setStrokeStyle(Graphics.SOLID);
                                canvas.requestEmoticon(startTag);
                            }
                            // Each emoticon slot advances by its size plus a one-pixel gap,
                            // matching the width addMessage reserved.
                            xPos += ChatCanvas.emoticonSize + 1;
                        } else {
                            // With emoticons off, the code is drawn as ordinary text.
                            g.drawString(startTag, xPos, yPos,
                                    Graphics.TOP | Graphics.LEFT);
                            xPos += ChatCanvas.smallFont.stringWidth(startTag);
                        }
                        index = markerPos + 1;
                    }
                    // check for the next icon and color markers
                    if (index >= text.length()) {
                        break;
                    }
                    // Both markers are searched again from the new position, because the previous
                    // ones have been consumed.
                    nextIconMarker = text.indexOf("±", index);
                    nextColorMarker = text.indexOf("¤", index);
                }
                // After the loop yPos sits one line past the last line drawn, which the arrow
                // checks rely on.
                if (direction == 0) {
                    yPos += lineHeight;
                } else {
                    yPos -= lineHeight;
                }
            }
            if ((firstVisible > 0)
                    || ((firstVisible == 0) && (direction != 0)
                            && (yPos < ChatCanvas.contentTop + margin))) {
                ChatCanvas.drawArrowUp(g, margin + boxWidth - 6,
                        ChatCanvas.contentTop + margin + 4);
            }

            // Down arrow when lines lie below the window, or when top-anchored at the last line
            // and the drawn lines run past the box bottom.
            if ((lastVisible < (lines.size() - 1))
                    || ((lastVisible == (lines.size() - 1)) && (direction != directionUp)
                            && (yPos > ((ChatCanvas.contentTop + boxHeight)
                                    + margin)))) {
                ChatCanvas.drawArrowDown(g,
                        margin + boxWidth - 6,
                        (ChatCanvas.contentTop + margin + boxHeight) - 4);
            }
        }
    }

    /**
     * Each contact getter gives null, or -1 for numbers, when no TagData is attached.
     */
    public final String getName() {
        if (entry != null) {
            return entry.displayName;
        }
        return null;
    }

    public final int getPresence() {
        if (entry != null) {
            return entry.presence;
        }
        return -1;
    }

    public final int getRoomType() {
        return state;
    }

    public final void setState(int inState) {
        state = 2;
    }

    public final int getContactId() {
        if (entry != null) {
            return entry.contactId;
        }
        return -1;
    }

    public final String getUsername() {
        if (entry != null) {
            return entry.username;
        }
        return null;
    }

    public final String getAimUsername() {
        if (entry != null) {
            return entry.aimUsername;
        }
        return null;
    }

    public final String getMsnUsername() {
        if (entry != null) {
            return entry.msnUsername;
        }
        return null;
    }

    public final String getYahooUsername() {
        if (entry != null) {
            return entry.yahooUsername;
        }
        return null;
    }

    public final String getGtalkUsername() {
        if (entry != null) {
            return entry.gtalkUsername;
        }
        return null;
    }

    public final int getImType() {
        return type;
    }

    public final void setType(int inType) {
        type = inType;
    }

    public final void setBuddy(TagData e) {
        entry = e;
    }

    public final String getRoomId() {
        return title;
    }

    public final void setTitle(String inTitle) {
        title = inTitle;
    }

    public final synchronized boolean isUnread() {
        return unread;
    }

    public final synchronized void setUnread(boolean inUnread) {
        unread = inUnread;
    }

    /**
     * Type codes pick the handle: 1 username, 4 MSN, 5 AIM, 6 Yahoo, 8 Gtalk; any other code gives
     * null.
     */
    public final String getHandle() {
        switch (type) {
        case 1:
            return getUsername();
        case 4:
            return getMsnUsername();
        case 5:
            return getAimUsername();
        case 6:
            return getYahooUsername();
        case 8:
            return getGtalkUsername();
        default:
            return null;
        }
    }

    // returns the length that the string will fit in the available space
    private synchronized int fitLength(String text, int width,
            Graphics g) {
        // Null text gives -1.
        if (text == null) {
            return -1;
        }
        int pWidth = 0;
        pWidth = g.getFont().stringWidth(text);
        // Whole string fits, so its full length is returned without searching.
        if (pWidth <= width) {
            return text.length();
        }
        // get average character width
        int avg = text.length();
        // Starting prefix length for the search; with width 30, pWidth 90 and 12 characters, 30 /
        // 90 is 0 in integer arithmetic, so the search starts from the empty prefix.
        int aWidth = width / pWidth * avg;
        // attempt to fit string in available space by adding characters
        if (g.getFont().stringWidth(text.substring(0, aWidth)) <= width) {
            // Grows the prefix one character at a time while it still fits; the loop stops one
            // past the last fit, so the decrement returns the longest fitting length.
            while (g.getFont()
                    .stringWidth(text.substring(0, ++aWidth)) <= width) {
                ;
            }
            return --aWidth;
        } else {
            // attemp to fit string in available space by removing chars
            while (g.getFont()
                    .stringWidth(text.substring(0, --aWidth)) <= width) {
                ;
            }
            // Shrinks until a prefix fits, then steps back up by one.
            return ++aWidth;
        }
    }

    /**
     * The message is stored as wrapped lines. msgColor picks a title colour through Utils when
     * fontColor is -1, effect 6 drops the title, textColor -1 leaves the body without colour
     * markup, and emoticons is a space-separated list of codes to mark.
     */
    public final synchronized void addMessage(int msgColor, String itemTitle,
            String text, String emoticons, short effect, int fontColor,
            int textColor) {
        int indexColor;
        int indexSplit;
        int indexIcon;
        int currentColor;
        String tmp;
        String icon;
        // Also locks the Vector itself, on top of the method's lock on this.
        synchronized (lines) {
            // Size before adding decides at the end whether the view follows the new message.
            int previous = lines.size();
            // With emoticons off no code is wrapped, so paint shows them as text.
            if (ChatCanvas.emoticonsEnabled == 0) {
                emoticons = null;
            }
            String previousLine = text.trim();
            // get width for title. Truncate text if it is too long.
            int availableWidth = wrapWidth;
            int wrapPosition;
            int lineWidth = 0;
            indexColor = 0;
            indexSplit = 0;
            indexIcon = 0;
            Vector symbols = new Vector();
            // Any "¤" or "±" in the user's text becomes a space so it can't be read as markup here
            // or in paint.
            tmp = previousLine.replace('¤', ' ');
            icon = tmp.replace('±', ' ');
            currentColor = textColor;
            // Effect 6 shows no title and colours the body with textColor, or colour 5 from Utils
            // when that is -1.
            if (effect == 6) {
                if (textColor != -1) {
                    currentColor = textColor;
                } else {
                    currentColor = Utils.getColor(5);
                }
            } else {
                // The title is cut to half the wrap width and stripped of marker characters, then
                // placed in its own colour span before the body; with colour 255 and title "Bob",
                // body "hello" becomes "¤255¤Bob: ¤hello", length 16, and indexColor is 16 - 5 =
                // 11, the body's start.
                if (itemTitle != null) {
                    itemTitle = Utils.truncateText(itemTitle.replace('¤', ' ').replace('±', ' '),
                            availableWidth / 2, ChatCanvas.measureGraphics)
                            + ": ";
                    indexColor = icon.length();
                    tmp = new StringBuffer(
                            "¤").append((fontColor != -1) ? fontColor
                                    : Utils.getColor(msgColor))
                                    .append("¤").append(itemTitle).append("¤")
                                    .append(icon).toString();
                    indexColor = tmp.length() - indexColor;
                    icon = tmp;
                    // The first line already holds the title, so body wrapping starts from its
                    // width.
                    lineWidth = ChatCanvas.smallFont
                            .stringWidth(itemTitle);
                }
            }
            // split the smiley list at spaces
            if ((emoticons != null) && (emoticons.length() > 0)) {
                // Splits the list at single spaces: ":) :(" gives ":)" and ":(".
                emoticons = emoticons.trim();
                indexSplit = 0;
                do {
                    indexIcon = emoticons.indexOf(" ", indexSplit);
                    if (indexIcon <= 0) {
                        symbols.addElement(emoticons.substring(indexSplit,
                                emoticons.length()));
                        break;
                    } else {
                        symbols.addElement(
                                emoticons.substring(indexSplit, indexIcon));
                        indexSplit = indexIcon + 1;
                    }
                } while (indexIcon > 0);

                // mark smiley locations
                String symbol;
                // At each position the first matching symbol in list order is wrapped as
                // "±symbol±". The scan then skips past it so its text is not matched again. It starts
                // at the body, so no marker lands in the title prefix and indexColor stays right.
                for (int i = indexColor; i < icon.length(); i++) {
                    for (int j = 0; j < symbols.size(); j++) {
                        symbol = symbols.elementAt(j).toString();
                        if ((symbol.length() > 0) && icon.startsWith(symbol, i)) {
                            icon = new StringBuffer(icon.substring(0, i))
                                    .append("±").append(symbol)
                                    .append("±")
                                    .append(icon.substring(i +
                                            symbol.length(), icon.length()))
                                    .toString();
                            i += symbol.length();
                            break;
                        }
                    }
                }
            }
            // break string into display lines
            int tokenEnd = 0;
            // Wrapping state: indexColor is the cursor, wrapPosition the start of the pending
            // line, and alternateStart where body colour starts in it. With a title that is the
            // body start, so the title keeps its own span; 0 means the whole line gets wrapped in
            // colour.
            int alternateStart = indexColor;
            wrapPosition = 0;
            // Next space and next emoticon marker after the cursor; these two variables are reused
            // for marker positions from here on.
            indexIcon = icon.indexOf(" ", indexColor);
            indexSplit = icon
                    .indexOf("±", indexColor);
            int nextMarker;
            // Same marker choice as paint, with a space in place of a colour sign: 0 space, 1
            // emoticon, 2 neither; tokenEnd is where the current word stops.
            while (indexColor < icon.length()) {
                if (indexIcon < 0) {
                    if (indexSplit >= 0) {
                        nextMarker = 1;
                    } else {
                        nextMarker = 2;
                    }
                } else if (indexSplit < 0) {
                    nextMarker = 0;
                } else {
                    if (indexIcon > indexSplit) {
                        nextMarker = 1;
                    } else if (indexSplit > indexIcon) {
                        nextMarker = 0;
                    } else {
                        nextMarker = 2;
                    }
                }
                if (nextMarker == 0) {
                    tokenEnd = indexIcon;
                } else if (nextMarker == 1) {
                    tokenEnd = indexSplit;
                } else {
                    tokenEnd = icon.length();
                }
                // check for a word that spans a line
                if (indexColor < tokenEnd) {
                    // The word is empty when the cursor already sits on the marker.
                    String token = icon.substring(indexColor, tokenEnd);
                    int tokenLen = ChatCanvas.smallFont.stringWidth(token);
                    // The word fits after the current text, so it joins the line.
                    if (lineWidth + tokenLen <= availableWidth) {
                        indexColor = tokenEnd;
                        lineWidth += tokenLen;
                    } else if (tokenLen <= availableWidth) {
                        // the word does not span a line
                        if (currentColor != -1) {
                            // Emits the pending line up to the word. On the title line only the
                            // body part is wrapped, e.g. "¤255¤Bob: ¤" + "¤0¤hi¤"; later lines are
                            // wholly wrapped, because alternateStart then equals wrapPosition.
                            if (alternateStart == 0) {
                                tmp = icon.substring(wrapPosition, indexColor);
                                tmp = new StringBuffer(
                                        "¤").append(currentColor)
                                        .append("¤").append(tmp).append("¤")
                                        .toString();
                            } else {
                                tmp = icon.substring(wrapPosition, alternateStart);
                                tmp = new StringBuffer(tmp)
                                        .append("¤").append(currentColor).append("¤")
                                        .append(icon.substring(alternateStart,
                                                indexColor)).append("¤").toString();
                            }
                            lines.addElement(tmp);
                            alternateStart = indexColor;
                        } else {
                            tmp = icon.substring(wrapPosition, indexColor);
                            lines.addElement(tmp);
                        }

                        // The word opens the next line and sets its width.
                        wrapPosition = indexColor;
                        indexColor = tokenEnd;
                        lineWidth = tokenLen;
                    } else {
                        // break the word at character boundaries to fit line
                        while (true) {
                            // A word wider than a whole line is cut into pieces. The first piece
                            // fills the room left on the current line, and each later piece fills
                            // a full line until the remainder fits on its own.
                            int wrapLength = fitLength(
                                    icon.substring(indexColor, tokenEnd),
                                    Math.max(0, availableWidth - lineWidth),
                                    ChatCanvas.measureGraphics);
                            indexColor += wrapLength;
                            if (currentColor != -1) {
                                if (alternateStart == 0) {
                                    tmp = icon.substring(wrapPosition, indexColor);
                                    tmp = new StringBuffer(
                                            "¤").append(currentColor)
                                            .append("¤").append(tmp).append("¤")
                                            .toString();
                                } else {
                                    tmp = icon.substring(wrapPosition, alternateStart);
                                    tmp = new StringBuffer(tmp)
                                            .append("¤").append(currentColor).append("¤")
                                            .append(icon.substring(alternateStart,
                                                    indexColor)).append("¤").toString();
                                }
                                lines.addElement(tmp);
                                alternateStart = indexColor;
                            } else {
                                tmp = icon.substring(wrapPosition, indexColor);
                                lines.addElement(tmp);
                            }

                            wrapPosition = indexColor;
                            lineWidth = 0;

                            // check if the remaining word can fit on its own
                            // line
                            if (ChatCanvas.smallFont.stringWidth(
                                    icon.substring(indexColor, tokenEnd)) <= availableWidth) {
                                lineWidth = ChatCanvas.smallFont
                                        .stringWidth(icon.substring(indexColor, tokenEnd));
                                indexColor = tokenEnd;
                                break;
                            }
                        }
                    }
                }

                if (nextMarker == 1) {
                    // An emoticon needs its size plus one pixel; if that would reach the wrap
                    // width, the pending line is emitted and the emoticon opens the next one.
                    if (lineWidth + ChatCanvas.emoticonSize + 1 < availableWidth) {
                        lineWidth += (ChatCanvas.emoticonSize + 1);
                    } else {
                        if (currentColor != -1) {
                            if (alternateStart == 0) {
                                tmp = icon.substring(wrapPosition, indexColor);
                                tmp = new StringBuffer(
                                        "¤").append(currentColor)
                                        .append("¤").append(tmp).append("¤")
                                        .toString();
                            } else {
                                tmp = icon.substring(wrapPosition, alternateStart);
                                tmp = new StringBuffer(tmp)
                                        .append("¤").append(currentColor).append("¤")
                                        .append(icon.substring(alternateStart,
                                                indexColor)).append("¤").toString();
                            }
                            lines.addElement(tmp);
                            alternateStart = indexColor;
                        } else {
                            tmp = icon.substring(wrapPosition, indexColor);
                            lines.addElement(tmp);
                        }

                        wrapPosition = indexColor;
                        lineWidth = (ChatCanvas.emoticonSize + 1);
                    }
                    // get the end index of the end of this smiley marker
                    indexColor = icon.indexOf("±",
                            tokenEnd + 1) + 1;
                } else if (nextMarker == 0) {
                    // The space stays in the line text and is counted at its font width.
                    lineWidth += spaceWidth;
                    indexColor++;
                }
                // The last word or the end of the text flushes the rest as the final line and ends
                // wrapping.
                if ((nextMarker == 2) || (indexColor >= icon.length())) {
                    if (currentColor != -1) {
                        if (alternateStart == 0) {
                            tmp = icon.substring(wrapPosition, icon.length());
                            tmp = new StringBuffer(
                                    "¤").append(currentColor)
                                    .append("¤").append(tmp).append("¤")
                                    .toString();
                        } else {
                            tmp = icon.substring(wrapPosition, alternateStart);
                            tmp = new StringBuffer(tmp)
                                    .append("¤").append(currentColor).append("¤")
                                    .append(icon.substring(alternateStart,
                                            icon.length())).append("¤").toString();
                        }
                        lines.addElement(tmp);
                    } else {
                        tmp = icon.substring(wrapPosition, icon.length());
                        lines.addElement(tmp);
                    }
                    break;
                } else {
                    // Next space and emoticon marker from the cursor.
                    indexIcon = icon.indexOf(" ", indexColor);
                    indexSplit = icon
                            .indexOf("±", indexColor);
                }
            }
            // keep the visible lines unless the view was at the bottom or the
            // list was empty
            if ((lastVisible != (previous - 1)) && (previous != 0)) {
                // shift the view only when lines get bumped off the top
                if (lines.size() > 50) {
                    // Lines trimmed from the front shift the window up by the same count: 53 lines
                    // trim 3, so firstVisible 10 becomes 7; if that would go below 0 the view
                    // jumps to the top in top-anchored layout.
                    int count = lines.size() - 50;
                    while (lines.size() > 50) {
                        lines.removeElementAt(0);
                    }
                    if ((firstVisible - count) < 0) {
                        firstVisible = 0;
                        lastVisible = linesPerPage;
                        direction = 0;
                    } else {
                        firstVisible -= count;
                        lastVisible -= count;
                    }
                }
            } else {
                // show the added message at the bottom of the visible area
                while (lines.size() > 50) {
                    lines.removeElementAt(0);
                }
                // With 50 lines and 8 per page the window becomes 41 to 49, bottom-anchored; with
                // fewer lines than a page it starts at 0 and is laid out from the top.
                lastVisible = lines.size() - 1;
                firstVisible = lastVisible - linesPerPage;
                direction = directionUp;
                if (firstVisible < 0) {
                    firstVisible = 0;
                    direction = 0;
                }
                return;
            }
        }
    }

    public final boolean scrollUp() {
        // Returns true whenever there are lines, even if the window did not move.
        boolean scrolledUp = false;
        synchronized (this) {
            int phase = direction;
            if (lines.size() > 0) {
                // Only top-anchored layout moves up. From bottom-anchored layout the first press
                // just re-lays the same range from the top.
                if ((firstVisible > 0) && (phase == 0)) {
                    firstVisible--;
                    lastVisible--;
                }
                direction = 0;
                scrolledUp = true;
            }
        }
        return scrolledUp;
    }

    public final boolean scrollDown() {
        boolean scrolledDown = false;
        synchronized (this) {
            int phase = direction;
            int y;
            if (lines.size() > 0) {
                // Only bottom-anchored layout moves down a line, and only while lines remain
                // below.
                if ((lastVisible < (lines.size() - 1))
                        && (phase == directionUp)) {
                    firstVisible++;
                    lastVisible++;
                }
                // Adds up the height of the window's lines, counting at least one; 9 lines of 12
                // pixels give 108, which is at least boxHeight 100, so the layout switches to
                // bottom-anchored.
                int i = firstVisible;
                y = 0;
                do {
                    y += lineHeight;
                    i++;
                } while (i <= lastVisible);
                if (y >= boxHeight) {
                    direction = directionUp;
                }
                scrolledDown = true;
            }
        }
        return scrolledDown;
    }

} // end class ChatItem
