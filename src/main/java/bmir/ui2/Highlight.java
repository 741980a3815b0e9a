/*
 * Holds an id and a rectangle; the constructor sets only the id and position, so width and height
 * stay at zero.
 */
package bmir.ui2;

public final class Highlight {
    
    public int x;
    
    public int y;
    
    public int width;
    
    public int height;
    
    public int id = -1;
    
    Highlight(int id, int x, int y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }
    
}
