package bmir.gif;

/**
 * Plain holder of an icon's name, its aliases, a label and its pixels; fields are public and set
 * directly.
 */
public final class ContactData
{
    public String name;

    public String label;

    public int[] pixels;

    public String aliases;

    public ContactData()
    // constructor
    {
        
    }

    public ContactData(String name, String aliases, String label, int[] pixels)
    {
        this.name = name;
        this.aliases = aliases;
        this.label = label;
        this.pixels = pixels;
    }

}
