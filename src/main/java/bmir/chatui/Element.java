/*
 * Holds the attributes of one element of a parsed page in public fields. They are filled either by
 * one of the constructors or by setAttribute, which maps a numeric attribute id to a field and
 * parses numeric values from text. mOrigin records which constructor was used (0, 1, 3 or 4).
 * mDepth is moved one step at a time by adjustDepth.
 */
package bmir.chatui;

public final class Element
{

    public byte mShiftWidth;

    public byte mShiftHeight;

    public byte mLayout;

    public byte mKind;

    public byte mType;

    public int mSize;

    public String mDestName;

    public String mAction;

    public String mText;

    public String mMethod;

    public String mStyleAttr;

    public String mTitle;

    public String mValue;

    public String mUrl;

    public byte mImgScale;

    public byte mAlign;

    public boolean mForm;

    /**
     * -1 means no id was given; only attribute 53 sets it.
     */
    public int mId = -1;

    /**
     * Set to 0 by the text constructor and otherwise changed only by adjustDepth, so it can go
     * negative if decremented first.
     */
    public int mDepth;

    /**
     * Tells which constructor created the element.
     */
    public int mOrigin;

    public Element(final String name, final int type, final int size,
            final int dnc)
    {
        // Origin codes: 1 for this name/type/size form, 0 for the text form, 4 for the single-byte
        // form, 3 for the no-argument form.
        mOrigin = 1;
        mDestName = name;
        mSize = size;
        mType = (byte)type;
        mKind = 0;
    }

    public Element(final String text, final int size, final boolean dnc,
            final int unused)
    {
        mOrigin = 0;
        mText = text;
        mForm = false;
        mSize = size;
        mDepth = 0;
    }

    public Element(final byte dnc)
    {
        mOrigin = 4;
    }

    /**
     * Instantiates a new element.
     */
    public Element()
    {
        mOrigin = 3;
    }

    /**
     * Sets the attribute with the given id; unknown ids are ignored.
     */
    public final void setAttribute(final int id, final String value)
    {
        // Each id writes exactly one field; a second call with the same id overwrites the earlier
        // value.
        switch(id)
        {
            case 1:
                mTitle = value;
                break;
            case 4:
                mDestName = value;
                break;
            case 53:
                // Integer.parseInt throws NumberFormatException on non-numeric text or null, and
                // that exception leaves this method; the same holds for every numeric case below.
                mId = Integer.parseInt(value);
                break;
            case 54:
                mSize = Integer.parseInt(value);
                break;
            case 55:
                mText = value;
                break;
            case 57:
                mUrl = value;
                break;
            case 58:
                // The byte cast keeps only the low 8 bits, so "300" is stored as 44 and "200" as
                // -56.
                mAlign = (byte)Integer.parseInt(value);
                break;
            case 59:
                mAction = value;
                break;
            case 60:
                mImgScale = (byte)Integer.parseInt(value);
                break;
            case 69:
                mType = (byte)Integer.parseInt(value);
                break;
            case 70:
                mKind = (byte)Integer.parseInt(value);
                break;
            case 75:
                mMethod = value;
                break;
            case 76:
                mShiftWidth = (byte)Integer.parseInt(value);
                break;
            case 77:
                mValue = value;
                break;
            case 78:
                mShiftHeight = (byte)Integer.parseInt(value);
                break;
            case 79:
                mStyleAttr = value;
                break;
            case 80:
                mLayout = (byte)Integer.parseInt(value);
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 56:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 71:
            case 72:
            case 73:
            case 74:
            // The listed ids and any unknown id change nothing and do not throw.
            default:
                return;
        }
    }

    /**
     * Adjust depth: one deeper when met is 0, else one shallower.
     */
    public final void adjustDepth(final int met, final int nBytes)
    {
        // Any nonzero met, positive or negative, counts as one level shallower.
        if(met == 0)
            mDepth++;
        else
            mDepth--;
    }
}
