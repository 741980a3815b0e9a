/*
 * Records a text string along with the font style, font size and color that are current on a
 * Graphics context when it is constructed.
 */
package bmir.ui2;

import javax.microedition.lcdui.Graphics;

final class TextRun2 {

    public int style = 0;
    
    public String        text;
    
    public int        color;
    
    public int        fontSize;
    
    TextRun2(Graphics g, String text) {
        this.style = g.getFont().getStyle();        
        this.text = text; 
        this.color = g.getColor();
        this.fontSize = g.getFont().getSize();
    }
}
