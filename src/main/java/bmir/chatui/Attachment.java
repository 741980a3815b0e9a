/*
 * Holds the values of one attachment: the constructor stores each argument in a public, mutable
 * field, with no checks, defaults or derived values.
 */
package bmir.chatui;

/**
 * The Class Attachment.
 */
public final class Attachment
{

    public int mType;
    public String mName;

    public byte mNature;

    public String mPath;
    public int mSize;
    public String mData;

    /**
     * Instantiates a new attachment.
     */
    public Attachment(final int type, final String name, final byte nature,
            final String path, final int size, final String data)
    {
        super();
        mType = type;
        mName = name;
        mNature = nature;
        mPath = path;
        mSize = size;
        mData = data;
    }
}
