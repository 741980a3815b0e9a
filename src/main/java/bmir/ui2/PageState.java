/*
 * Holds a private item list, created with room for one element, and a cursor starting at zero.
 */
package bmir.ui2;

import java.util.Vector;

final class PageState {
    
    private Vector items = new Vector(1);
    
    private int cursor   = 0;
    
}
