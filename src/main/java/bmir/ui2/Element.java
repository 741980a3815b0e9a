/*
 * Plain holder of position, size, spacing and margin values plus an icon and references to several
 * other UI objects, with no behavior of its own.
 */
package bmir.ui2;

import javax.microedition.lcdui.Image;

final class Element { 
    
    int x;
    
    int y;
    
    int width;
    
    int height;
    
    int spacing;
    
    int margin;
    
    public Image icon;

    public TextRun2 style;
    
    public TextField layout;
    
    public SoftKey        frame;
    
    public ListMenu        background;
    
    public TextBubble    border;

    public ListItem        shadow;
    
}
