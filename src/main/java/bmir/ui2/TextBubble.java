package bmir.ui2;

import bmir.ui2.com.projectgoth.Roshan.Util;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextBubble
{
    public String caption;
    public String title;
    public String body;
    public int width = 320;
    public int padding = 5;
    public int maxLines = 1;        // displays one line of body by default

    public void paint( Graphics g, int x, int y, int w, int h, boolean highlight)
    {
        // The bevel box and highlight frame take their coordinates in the order given here.
        Util.drawBevelBox( g, x, w, y, h);
        if( highlight)
            Util.drawHighlightFrame( g, x, w, y, h);

        // An empty or null body still draws the box and highlight.
        if( body == null || body.length() == 0)     // no text to display
            return;

        g.setColor( 0, 0, 0);                 // black text
        // Font is fixed here, so charWidth below matches what drawChar draws.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        Font f = g.getFont();

        // convert string to character array for easier indexing
        char[] chars = new char[body.length()];
        body.getChars( 0, body.length(), chars, 0);

        // display text
        int lines = 1;
        int line_y = y+1;
        int line_x = x+2;
        int line_width = 0;
        for( int i=0; i<chars.length; i++)
        {
            char c = chars[ i];                   // current char
            int cw = f.charWidth( c);             // current char width
            // Wraps once the running width passes padding, the box width set from cols (width
            // is the input's size in characters); the char that overflows starts the next line.
            if( (line_width += cw) > padding)     // if need to wrap...
            {
                // Text past maxLines lines is cut without any marker.
                if( lines >= maxLines)            // if max lines are reached, break here
                    break;

                // wrap into new line
                lines++;                            // increase line count
                line_x = x+2;
                // Lines are spaced one pixel more than the font height.
                line_y += f.getHeight()+1;
                line_width  = cw;                   // begin with current char
            }
            g.drawChar( c, line_x, line_y, Graphics.LEFT | Graphics.TOP);
            line_x += cw;
        }
    }
}
