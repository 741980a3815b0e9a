/*
 * Draws a centered dialog box with a colored title bar and a vertical list. The list either
 * scrolls wrapped text as a block, moves a highlighted selection, or (in mode 23) shows text with
 * an animated indicator. Callers fill items, with Choice entries through addItem and replaceItem
 * or wrapped String lines through setItems, then change the visible window with scrollUp and
 * scrollDown and call paint. Depending on scrolled, paint draws bottom-up from bottomIndex and
 * recomputes topIndex, or hands off to paintFallback, which draws top-down from topIndex and, in
 * selection modes, recomputes bottomIndex. Item changes and painting lock on items, while
 * updateScroll and reset lock on this. start launches a thread that requests a repaint once a
 * second until stop is called.
 */
package bmir.gif2;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.gif2.com.projectgoth.Roshan.ChatCanvas;

/** generic list with label plus additional lines
 */
public final class ScrollableMenu implements Runnable {
    /**
     * Index of the first visible item; the bottom-anchored path of paint overwrites it with the
     * topmost row that fit.
     */
    private int topIndex = 0;
    /**
     * Index of the last visible item; in selection modes paintFallback resets it to the last row
     * it drew.
     */
    private int bottomIndex = 0;
    private int selected = 0;
    /**
     * Holds String lines for the text modes and Choice entries for selection modes; the painters
     * cast by mode, so the contents must match the mode in use.
     */
    private Vector items;    
    /**
     * Modes 20, 21, 22, 37 and 40 scroll the whole text with no selection, and 21 also gets a
     * reddish title bar. Mode 23 shows text plus the animated indicator and ignores scrolling. Any
     * other value moves a highlighted selection.
     */
    public int mode;
    public String title;
    public int width;
    public int height;

    /**
     * Static, so all instances share it and each constructor call overwrites it from the current
     * measuring font.
     */
    private static int lineHeight;

    private int kind;
    /**
     * Boundary slot for the mode 23 indicator, counting from 1 up to the slot count;
     * blinkDirection decides which side of it gets the first pixel set.
     */
    private int blinkStep=1;
    private boolean blinkDirection=true;
    private static int padding = 4;
    /**
     * Volatile so the loop in run sees a stop or a newer start; the loop continues only while this
     * still equals the running thread.
     */
    private volatile Thread thread = null;
    private static int rowHeight;
    private static int gapHeight = 3;
    private ChatCanvas canvas;
    /**
     * 1 makes paint draw bottom-up from bottomIndex, 0 makes it draw top-down from topIndex
     * through paintFallback.
     */
    private int scrolled=0;

    public ScrollableMenu(ChatCanvas c, int m, String t, int k) {
        canvas = c;
        mode = m;
        title = t;
        kind = k;

        // Row height is the font height plus 2 px of spacing, e.g. a 14 px font gives 16 px rows.
        rowHeight = lineHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
        // Division happens before multiplication, so a 240 px screen gives 30*7 = 210, and a 300
        // px content height gives 18*15 = 270 on the next line.
        width = (ChatCanvas.screenWidth / 8 * 7);
        height = (ChatCanvas.contentHeight / 16 * 15);
        items = new Vector();
    }

    // reset
    public final void reset() {
        // With both bounds at 0 and newSelected 0, neither scroll branch in updateScroll fires, so
        // only selected is cleared.
        synchronized (this) {
            topIndex = 0;
            bottomIndex = 0;
            updateScroll(0);
        }
    }

    public final void addItem(int icon, String text, byte type, String imgUrl, int size) {
        synchronized (items) {
            items.addElement(new Choice(icon, text, type, imgUrl, size, null));
        }
    }

    public final void insertItem(int icon, int where, String text, byte type, String mimeType) {
        synchronized (items) {
            items.insertElementAt(new Choice( -1, text, (byte) 1, "", -1, mimeType), where);
        }
    }

    public final String getItemText(int index) {
        return ( (Choice) items.elementAt(index)).name;
    }

    public final boolean isHeading(int index) {
        // A flags value of 2 marks a heading, which both painters draw in gray.
        if ( ( (Choice) items.elementAt(index)).flags == 2) {
            return true;
        }
        return false;
    }

    public final int getItemKind(int index) {
        return ( (Choice) items.elementAt(index)).size;
    }

    public final String getItemHint(int index) {
        return ( (Choice) items.elementAt(index)).path;
    }

    public final void setItemHint(int index, String hint) {
        ( (Choice) items.elementAt(index)).path = hint;
    }

    public final int getSelected() {
        return selected;
    }

    public final String getItemNote(int index) {
        return ( (Choice) items.elementAt(index)).mimeType;
    }

    public final int getKind() {
        return kind;
    }

    // populate list
    public final void setItems(String itemsText) {
        synchronized (items) {
            items.removeAllElements();
            wrapText(itemsText);
        }
    }

    // scroll up/down
    //ScrollableMenu movement
    private void updateScroll(int newSelected) { //block two threads calling simultaneously
        synchronized (this) {
            // Moving below the window shifts it down one row and makes the new item the last
            // visible one. Moving above it makes the item the first visible one and pulls the
            // bottom back by one. Within the window only selected changes.
            if (newSelected > bottomIndex) {  // scroll down
                topIndex++;
                bottomIndex = newSelected;
            }
            else if (newSelected < topIndex) { // scroll up
                topIndex = newSelected;
                bottomIndex--;
            }
           selected = newSelected;
        }
    }

    public final void replaceItem(int index, int icon, String text, byte type, String imgUrl, int size, String mimeType) {
        synchronized (items) {
            items.setElementAt(new Choice(icon, text, type, imgUrl, size, mimeType), index);
        }
    }

    private int getItemIcon(int index) {
        return ( (Choice) items.elementAt(index)).code;
    }

    public final int getCount() {
        return items.size();
    }

    public final void scrollDown() {
        synchronized(items){
            // Mode 23 ignores scrolling and returns before the repaint at the end.
            if (mode == 23){
                return;
            }else if ( (mode == 21) || (mode == 20)
                    || (mode == 22) || (mode == 37)|| (mode == 40)) {
                // whole list moves, no selection
                if (bottomIndex <= items.size ( ) - 1) {
                    // Scrolls only when the items plus the title row exceed the box; with height
                    // 270 and 16 px rows that needs at least 16 items.
                    if ( (height - (lineHeight * (items.size() + 1))) <= 0) {
                        if (bottomIndex != (items.size ( ) - 1)) {
                            bottomIndex++;
                            topIndex++;
                        }
    
                        // Set even when already at the last line, so paint keeps the
                        // bottom-anchored layout.
                        scrolled = 1;
                    }
                }
            }else if (selected < (items.size() - 1) && (selected < bottomIndex) ){
                // Steps to the next item inside the window; a null text marks a separator row,
                // which is skipped with one more step.
                updateScroll(selected + 1);
                if(getItemText(selected) == null){
                    updateScroll(selected + 1);
                }
                if (selected <= items.size() - 1 && selected > bottomIndex) {
                    bottomIndex++;
                }
            }else {
                if (selected < (items.size() - 1) && (selected == bottomIndex) ){
                    // At the last visible row the bottom grows by one and that item is selected;
                    // topIndex is left for paint to recompute from what fits.
                    updateScroll(++bottomIndex);
                    if(getItemText(selected) == null){
                        updateScroll(++bottomIndex);
                    }
                }else{
                    // Past the last item the selection wraps to the first one, and paint rebuilds
                    // the window from topIndex 0.
                    topIndex = 0;
                    updateScroll(0);
                }
            }
        }
        ( (Canvas) canvas).repaint();
    }

    public final void scrollUp() {
        synchronized(items){
            if (mode == 23){
    
            }else{
                if ( (mode == 21) || (mode == 20)
                        || (mode == 22) || (mode == 37) || (mode == 40)) {
                    if (topIndex >= 0) {
                        // Same overflow test as scrollDown; scrolled 0 hands painting to the
                        // top-down path that starts at topIndex.
                        if ( (height - (lineHeight * (items.size() + 1))) <= 0) {
                            if (topIndex > 0) {
                                bottomIndex--;
                                topIndex--;
                            }
                            scrolled = 0;
                        }
                    }
                }else if (selected > 0 && (selected > topIndex) ){
                    // Steps up inside the window, skipping a separator row whose text is null.
                    updateScroll(selected - 1);
                    if(getItemText(selected) == null){
                        updateScroll(selected - 1);
                    }
                    if (selected >= 0 && selected < topIndex) {
                        topIndex--;
                    }
                }else{
                    if (selected > 0 && (selected == topIndex) ){
                        // At the first visible row the window moves up together with the
                        // selection.
                        updateScroll(selected - 1);
                        bottomIndex--;
                        if(getItemText(selected) == null){
                            updateScroll(selected - 1);
                            bottomIndex--;
                        }
                    }else{
                        // From the first item the selection wraps to the last one, and the window
                        // is anchored at the end.
                        updateScroll(items.size()-1);
                        bottomIndex = items.size()-1;
                    }
                }
            }
        }
    }

    // text of given width into list
    public final void wrapText(String text) {
        synchronized (items) {
            int start = 0;
            int i = 0;
            int wordCount = 0;
            String word = "";
            String line = "";
            // Counts words as spaces plus one. indexOf returns -1 once no spaces remain, so ++i
            // becomes 0 and the loop ends. "a b c" gives 3, an empty string gives 0 and adds no
            // lines, and consecutive spaces produce empty words.
            if ( (text.length() > 0)) {
                do {
                    wordCount++;
                    i = text.indexOf(" ", i);
                }
                while (++i > 0);
            }

            for (int f = 0; f < wordCount; f++) {

                if (f < wordCount - 1) {
                    // Every word but the last ends at the next space; the last one takes the rest
                    // of the text.
                    word = text.substring(start, text.indexOf(" ", start));
                    start = text.indexOf(" ", start) + 1;
                }
                else {
                    word = text.substring(start, text.length());
                }

                // A word joins the current line if the result stays within width - 4 px; otherwise
                // the line is pushed and the word starts a new one. Words wider than that are
                // never split, and an over-wide first word pushes an empty line before it.
                if (!(line.length() > 0 && (ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= width - 4)))
                {
                    if ( (line.length() == 0 && (ChatCanvas.measureGraphics.getFont().stringWidth(word) <= width - 4))) {
                        line = line.concat(word);
                    }
                    else {
                        items.addElement(line);
                        line = word;
                    }
                }
                else {
                    line = line.concat(" " + word);
                }

                // The final word always flushes the line being built.
                if (f + 1 == wordCount) {
                    items.addElement(line);
                }

            }

            // intial scroll
            topIndex = 0;
            // bottom item
            int yPos = height - lineHeight;
            // Counts the rows that fit below the title. With height 270 and 16 px rows, yPos
            // starts at 254 and 16 rows pass before it reaches zero, so bottomIndex becomes 15
            // when there are enough lines.
            int index = 0;
            while ( (yPos > 0) && (index < items.size())) {
                yPos = yPos - lineHeight;
                index++;
            }
            bottomIndex = index - 1;
        }
    }

    // draw dialog-box
    public final void paint(Graphics g) {
        synchronized (items) {
            
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Centers the box within the content area below the header; a 240 px screen with a 210
            // px box gives left 15.
            int top = (ChatCanvas.contentHeight - height) / 2;
            top += ChatCanvas.headerHeight;
            int left = (ChatCanvas.screenWidth - width) / 2;

            // Text modes keep the scrolled value set by scrollDown or scrollUp.
            if(mode == 21 || mode == 22 ||mode== 20 || mode == 37 || mode == 40){
                // keep the current scroll state
            }else if(mode == 23){
                scrolled = 0;
            }else if (selected == topIndex) {
                scrolled = 0;
                paintFallback(g,left,top);
            }else if(selected == bottomIndex){
                //need to recalculate scrolled or not
                int total = lineHeight;
                // Adds row heights from the last item upward, plus one row for the title, stopping
                // once the box is exceeded; separators count 3 px. With 270 px and 16 px rows, 16
                // text items reach 272, so the list is drawn bottom-anchored.
                for(int i = items.size() - 1; i >= 0 && total <= height ; --i){
                    total += (getItemText(i) == null) ? gapHeight : lineHeight ;
                }
                if(total > height){
                    scrolled = 1;
                }else if(topIndex > 0){
                    scrolled = 0;
                }else{
                    scrolled = 0;
                }
            }
            if(scrolled == 0){
                paintFallback(g,left,top);
                return;
                //Don't do more calcs
            }
            // From here text holds the box top and yPos first the box left; yPos is then reused as
            // the offset from the box top, counting upward from 2 px above the bottom.
            int text = top;
            int yPos = left;
            int fontHeight = ChatCanvas.fontHeight(g);
            g.setColor(255, 255, 255);
            g.fillRect(yPos, text, width, height);
            yPos = height - 2;
            int index = bottomIndex;
            g.setColor(0, 0, 0);

            if(mode == 21 || mode == 20||mode== 22 || mode == 37 || mode == 40)
            {
                // Text rows are centered horizontally (anchor 17 is TOP|HCENTER) and drawn from
                // bottomIndex upward until the top edge is reached.
                yPos = yPos - lineHeight;
                while(yPos > 0 && index >= 0){
                    g.drawString((String) items.elementAt(index), left + (width / 2) , text + yPos + (lineHeight / 2) - (fontHeight / 2) , 17);
                    index--;
                    yPos -= lineHeight;
                }
            }else if (mode == 23){
                // no list drawn in this mode
            }else{

                // Stops one row short of the top, leaving room for the title bar drawn afterwards.
                while ( (yPos > lineHeight) && (index >= 0)) {
                    // The highlight sits one row above yPos because yPos is lowered only when the
                    // row itself is drawn; it shifts 12 px right when the row has an icon.
                    if (index == selected) {
                        int padding_pos = (left + (padding << 1) - 3);
                        if (getItemIcon(index) != -1 && ChatCanvas.getEmoticonPixels(getItemIcon(index)) != null){
                            padding_pos += 12;
                        }
                        g.setColor(242, 245, 251);
                        g.fillRect(padding_pos + 1, text + yPos+2 - lineHeight, g.getFont().stringWidth(this.getItemText(index)) + 3, lineHeight-3);//item selectbackground
                        g.setColor(51, 85, 153);
                        g.drawRect(padding_pos, text + yPos + 1 - lineHeight, g.getFont().stringWidth(this.getItemText(index)) + 4, lineHeight - 2);//item selectborder
                    }
    
                    g.setColor(0, 0, 0);
                    if (getItemIcon(index) != -1 && ChatCanvas.getEmoticonPixels(getItemIcon(index)) != null){
                        // Icon rows draw a 12x12 pixel block at the left and shift the text by 12
                        // px; hints are right-aligned with anchor 24 (TOP|RIGHT).
                        yPos = yPos - lineHeight;
                        g.drawRGB(ChatCanvas.getEmoticonPixels(getItemIcon(index)), 0, 12,
                                                left + padding, 
                                                text + yPos + (lineHeight - 12) / 2, 12, 12, true);
                        g.drawString(getItemText(index),
                                        left + (padding << 1) + 12, text + yPos + (lineHeight / 2) - (fontHeight / 2), 20);
                        if (getItemHint(index) != null && getItemHint(index).length()>0){
                            g.drawString( getItemHint(index), left + width - 8, text + yPos + (lineHeight / 2) - (fontHeight / 2), 24);
                        }
                    }else if( getItemText(index) == null){
                        g.setColor(160, 160, 160);
                        
                        // A null text is a separator that takes only gapHeight pixels and is drawn
                        // as a gray rule.
                        yPos = yPos - gapHeight;
                        g.drawLine(left + 4, text + yPos + 1, left + width - 4, text + yPos + 1);
                    }else{
                        yPos = yPos - lineHeight;
                        if(isHeading(index)){
                            g.setColor(192, 192, 192);
                        }
                        g.drawString(getItemText(index),
                                     left + (padding << 1), text + yPos + (lineHeight / 2) - (fontHeight / 2), 20);
                        if (getItemHint(index) != null && getItemHint(index).length()>0){
                            g.drawString( getItemHint(index), left + width - 8, text + yPos + (lineHeight / 2) - (fontHeight / 2), 24);
                        }
                    }
    
                    index--;
                }// draw items
            }

            // The last row drawn becomes the first visible one, so later scrolling starts from
            // what actually fit.
            topIndex = index + 1;
            // draw header
            if (mode == 21) {
                g.setColor(255, 128, 128);
            }
            else {
                g.setColor(170, 204, 238);
            }
            g.fillRect(left + 2, text + 2, width - 3, lineHeight - 2);
            g.setColor(0, 0, 0);

            g.drawString(title, left + width / 2, text + lineHeight / 2 - (fontHeight / 2), 17);

            // draw nav-arrows
            if(mode != 23){
                if (topIndex >= 0) {
                    ChatCanvas.drawArrowUp(g, left + width - 8, text + 3 + lineHeight);
                }

                // The down arrow shows only while items remain after bottomIndex.
                if (bottomIndex < items.size()-1){
                    ChatCanvas.drawArrowDown(g, left + width - 8, text + height - 7);
                }
            }

            // draw border
            g.setColor(0, 0, 0);
            // Outer border plus a frame around the title row.
            g.drawRect(left, text, width - 1, height - 1);
            g.drawRect(left, text, width, lineHeight);
        }
    }
    /**
     * Draws the box top-down starting at topIndex; used whenever scrolled is 0, which includes
     * every paint in mode 23.
     */
    private void paintFallback(Graphics g, int left, int top){

        int fontHeight = ChatCanvas.fontHeight(g);

        
        //draw menu background
        g.setColor(255, 255, 255);
        g.fillRect(left, top, width, height);
        if (mode == 21){
            g.setColor(255, 128, 128);
        }else{
            g.setColor(170, 204, 238);
        }
        g.fillRect(left + 2, top + 2, width - 3, rowHeight - 2);
        g.setColor(0, 0, 0);
        
        g.drawString(title, left + width / 2, top + rowHeight / 2 - (fontHeight / 2), 17);

        // Rows start right under the title row.
        int yPos = rowHeight;
        int i = topIndex ;

        if( mode == 21 || mode == 20 ||mode== 22
                || mode == 40
                || (mode == 37) || (mode == 23)){
            // Text modes draw centered String lines until the box bottom; the last row may be
            // clipped, since only its top is checked.
            while ( (yPos < height) && (i <= items.size() -1 )) {
                g.drawString((String) items.elementAt(i), left + (width / 2) , top + yPos + (lineHeight / 2) - (fontHeight / 2) , 17);
                i++;
                yPos += lineHeight;
            }
            if(mode == 23){
                // Divides the width minus 10 px into 16 px slots (a 12 px icon plus a 4 px gap)
                // and centers them; a width of 210 gives 12 slots and a 9 px margin.
                int pad = (width - 10);
                int sluott=(pad)/(12+4);
                pad = (width - (sluott<<4))/2;
                // The indicator row sits 20 px above the box bottom.
                int headyMagic = height - 20;
                for(int k=0;k<sluott;k++){
                    // animated indicator, advanced once per paint
                    if( (blinkDirection && k < blinkStep)||
                        (!blinkDirection && k >= blinkStep)
                    ){
                        // While blinkDirection is true, the first blinkStep slots use pixel set 6;
                        // otherwise the slots from blinkStep onward do, so the bar fills and then
                        // empties.
                        g.drawRGB(ChatCanvas.getEmoticonPixels(6), 0, 12,
                                  left + pad + 16*k,
                                  top + headyMagic, 12, 12, true);
                    }else{
                        g.drawRGB(ChatCanvas.getEmoticonPixels(7), 0, 12,
                                  left + pad + 16*k,
                                  top + headyMagic, 12, 12, true);
                    }
                }
                // Each paint advances one step; after the last slot the direction flips and
                // counting restarts at 1.
                blinkStep++;
                if(blinkStep > sluott){
                    blinkDirection = !blinkDirection;
                    blinkStep = 1;
                }
            }
        }else{
            // Selection modes draw Choice rows and paint a highlight behind the selected one.
            while ( (yPos < height) && (i <= items.size() -1 )) {
                if (i == selected) {
                    int padding_pos = (left + (padding << 1) - 3);
                    if (getItemIcon(i) != -1 && ChatCanvas.getEmoticonPixels(getItemIcon(i)) != null){
                        padding_pos += 12;
                    }
                    g.setColor(242, 245, 251);
                    g.fillRect(padding_pos + 1, top + yPos+2, g.getFont().stringWidth(this.getItemText(i)) + 3, lineHeight-3);//item selectbackground
                    g.setColor(51, 85, 153);
                    g.drawRect(padding_pos, top + yPos + 1, g.getFont().stringWidth(this.getItemText(i)) + 4, lineHeight - 2);//item selectborder
                    
                }
                //paint items name
                g.setColor(0, 0, 0);
                if (ChatCanvas.getEmoticonPixels(getItemIcon(i)) != null){
                    g.drawRGB(ChatCanvas.getEmoticonPixels(getItemIcon(i)), 0, 12,
                                left + padding, 
                                top + yPos + (lineHeight - 12) / 2, 12, 12, true);
                    if (isHeading(i)){
                            g.setColor(192, 192, 192);
                    }
                    g.drawString(getItemText(i), left + (padding<<1) + 12, top + yPos + (lineHeight / 2) - (fontHeight / 2), 20);
                    if (getItemHint(i) != null && getItemHint(i).length()>0){
                        g.drawString( getItemHint(i), left + width - 8, top + yPos + (lineHeight / 2) - (fontHeight / 2), 24);
                    }
                    yPos += lineHeight;
                }else if( getItemText(i) == null){
                    g.setColor(160, 160, 160);
                    
                    g.drawLine(left + 4, top + yPos + 1, left + width - 4, top + yPos + 1);
                    yPos += gapHeight;
                }else{
                    if(isHeading(i)){
                            g.setColor(192, 192, 192);
                    }
                    
                    g.drawString(getItemText(i), left + (padding<<1), top + yPos + (lineHeight / 2) - (fontHeight / 2), 20);
                    if (getItemHint(i) != null && getItemHint(i).length()>0){
                        g.drawString( getItemHint(i), left + width - 8, top + yPos + (lineHeight / 2) - (fontHeight / 2), 24);
                    }
                    yPos += lineHeight;
                }

                i++;
            }
            // Records the last row drawn as the window bottom, which scrollDown compares against.
            bottomIndex = i - 1;
        }
        
        // draw nav-arrows
        if(mode != 23){
            if (topIndex > 0){
                ChatCanvas.drawArrowUp(g, left + width - 8, top + lineHeight + 3);
            }
            
            // yPos past height means the drawn rows overflowed the box, so more content lies
            // below.
            if ((yPos > height) && (bottomIndex <= (items.size()-1) )&& (bottomIndex != topIndex)){
                ChatCanvas.drawArrowDown(g, left + width - 11, top + height - 7);
            }
        }

        // draw border
        g.setColor(0, 0, 0);
        g.drawRect(left, top, width - 1, height - 1);
        g.drawRect(left, top, width, rowHeight);
    }

    public final synchronized void start() {
        // Each call replaces thread, so any earlier loop finds it is no longer current and ends
        // after its sleep.
        thread = new Thread(this);
        thread.start();
    }

    public final synchronized void stop() {
            // The loop in run notices this within one sleep period and exits.
            thread = null;       
    }

    public final void run() {

        Thread thisThread = Thread.currentThread();
        try {
            // Requests a canvas repaint once a second for as long as this thread is the current
            // one.
            while(thisThread == thread){
                ( (Canvas) canvas).repaint();
                Thread.sleep(1000);
            }
        }
        catch(Exception e){
            // Any exception, such as an interrupt during sleep, ends the loop silently.
            return;
        }
    }

}
