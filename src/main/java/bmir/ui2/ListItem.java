/*
 * Pairs a text string with a selected flag, both set by the constructor.
 */
package bmir.ui2;

final class ListItem
{
    public boolean selected = false;
    public String text;

    
    ListItem( String t, boolean s)
    {
        text = t;
        selected = s;
    }

}
