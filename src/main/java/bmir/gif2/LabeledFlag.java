package bmir.gif2;

/**
 * A label with a flag.
 */
final class LabeledFlag
{
    public String label = null;
    public boolean flag = false;

    LabeledFlag(String label, boolean flag)
    {
        this.label = label;
        this.flag = flag;
    }
}
