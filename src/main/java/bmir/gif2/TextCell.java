package bmir.gif2;

import bmir.gif2.com.projectgoth.Roshan;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A framed cell that draws its subtitle as wrapped text of up to maxLines lines.
 */
final class TextCell
{
    // Instance Variables
    public String title = null;
    public String subtitle = null;
    public String text = null;
    public int maxLines = 1;
    public int accentSize = 5;
    public int maxWidth = 320;

    // Instance Methods

    public final void drawLabel(Graphics p_graphics, int x,
            int y, int width, int height, boolean hasAccent)
    {
        // Draw the frame.
        Roshan.UiUtil.drawFrame(p_graphics, x, width, y, height);
        // If there is an accent
        if (hasAccent)
        {
            // Draw the highlight
            Roshan.UiUtil.drawHighlight(p_graphics, x, x + this.accentSize, y, height);
        }

        // If we have no text then exit.
        if (this.subtitle == null || this.subtitle.length() <= 0)
        {
            return;
        }

        // Set the color.
        p_graphics.setColor(0, 0, 0);
        // Set the font.
        p_graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));

        Font fontVersion = p_graphics.getFont();
        // Draw the text char by char, wrapping lines
        char[] charVersion = new char[this.subtitle.length()];
        this.subtitle.getChars(0, this.subtitle.length(), charVersion, 0);
        // Initialize positions
        int positionX = x + 2;
        int positionY = y + 1;
        int defaultVal = 0;
        int numLines = 1;


        for (int i = 0; i < charVersion.length; i++)
        {
            char version = charVersion[i];
            // Accumulate the line width
            defaultVal += fontVersion.charWidth(version);
            // Check if current position is outside the frame
            if (defaultVal > this.accentSize)
            {
                // Text beyond maxLines is dropped without any marker.
                if (numLines >= this.maxLines)
                {
                    break;
                }

                // Go to the next line
                numLines++;
                positionX = x + 2;
                positionY += fontVersion.getHeight() + 1;
                // The char that overflowed starts the new line, so its width begins the count.
                defaultVal = fontVersion.charWidth(version);
            }

            // Draw the char
            p_graphics.drawChar(version, positionX, positionY, Graphics.TOP | Graphics.LEFT);
            // Increments the start position.
            positionX = x + 2 + defaultVal;
        }
    }
}
