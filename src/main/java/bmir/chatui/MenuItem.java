package bmir.chatui;

/**
 * The Class MenuItem.
 */
public final class MenuItem
{

    public boolean mEnabled;
    public boolean mChecked;
    public String mLabel;
    public String mValue;
    public int mType;

    /**
     * Instantiates a new menu item.
     */
    public MenuItem(final boolean unused, final String label, final int type,
            final String value)
    {
        super();
        // Items made by this constructor start disabled; the boolean argument is ignored.
        mEnabled = false;
        mLabel = label;
        mType = type;
        mValue = value;
    }

    /**
     * Instantiates a new checkable menu item; its type is always 6.
     */
    public MenuItem(final boolean unused, final boolean checked,
            final String label, final int type, final String value)
    {
        super();
        mEnabled = true;
        mLabel = label;
        // The type argument is ignored and 6 is always stored.
        mType = 6;
        mValue = value;
        mChecked = checked;
    }
}
