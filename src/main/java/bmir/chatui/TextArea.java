package bmir.chatui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Provides a representation of a multiline text field.
 */
final class TextArea {

    public String caption;
    public String tooltip;
    public String text;

    /**
     * The maximum number of lines of text to display.
     */
    public int maxLines = 1;
    /**
     * The width available for the text of one line.
     */
    public int lineWidth = 5;
    /**
     * The width of the main field body.
     */
    public int boxWidth = 320;

    /**
     * Draws the text field.
     * @param g Used to draw the text field
     * @param x The left edge of the text field
     * @param y The top edge of the text field
     * @param width The width of the text field
     * @param height The height of the text field
     * @param focused Whether the cursor is focused on its field
     */
    public final void draw(Graphics g, int x, int y, int width, int height,
                           boolean focused) {

        // draw basic box
        bmir.chatui.com.projectgoth.Roshan.UiUtil.drawRaisedFrame(g, x, width, y, height);

        if (focused == true) {
            // The focus frame spans lineWidth, not the width argument.
            bmir.chatui.com.projectgoth.Roshan.UiUtil.drawOrangeFrame(g, x, x + lineWidth, y, height);
        }

        // draw text
        if (text == null || text.length() <= 0) {
            return;
        }

        g.setColor(0, 0, 0);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                Font.SIZE_SMALL));

        int clipLeft = 0;
        Font font = g.getFont();
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int currentLine = 1;
        int currentY = y + 1;
        int currentX = x + 2;

        // Wrapping is per character, not per word. clipLeft is the pixel width already used on the
        // current line.
        for (int i = 0; i < chars.length; i++) {
            int w = font.charWidth(chars[i]);
            clipLeft += w;

            // if need to wrap to next line
            if (clipLeft > lineWidth) {
                if (currentLine >= maxLines) {
                    // Text beyond maxLines is cut off without any marker.
                    return;
                }
                currentLine++;
                currentY += font.getHeight() + 1;
                currentX = x + 2;
                // The character that caused the wrap starts the new line, so its width seeds the
                // count.
                clipLeft = w;
            }

            // draw char
            g.drawChar(chars[i], currentX, currentY, Graphics.TOP | Graphics.LEFT);
            // Example: widths 5 and 6 place the first two characters at x+2 and x+7, and the next
            // one at x+13.
            currentX = x + clipLeft + 2;
        }
    }
}
