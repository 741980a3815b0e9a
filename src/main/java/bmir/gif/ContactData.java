package bmir.gif;

/**
 * Plain holder of a display text, a hint, a value and an index array; fields are public and set
 * directly.
 */
public final class ContactData
{
    public String text;

    public String value;

    public int[] indices;

    public String hint;

    public ContactData()
    // constructor
    {
        
    }

    public ContactData(String text, String hint, String value, int[] indices)
    {
        this.text = text;
        this.hint = hint;
        this.value = value;
        this.indices = indices;
    }

}
