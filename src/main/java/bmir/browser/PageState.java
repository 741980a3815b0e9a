/*
 * Wraps a vector created with room for one element and a counter that starts at zero.
 */
package bmir.browser;

import java.util.Vector;

final class PageState
{
    private Vector items;
    private int count = 0;

    PageState()
    {
        items = new Vector(1);
    }
}
