package bmir.gif3;

/**Class for involves parameters for icon*/
public final class IconEntry {

    /**Label*/
    public String label;

    /**Text*/
    public String text;

    /**Hint for icon*/
    public String hint;

    /**Offsets*/
    public int[] offsets;

    /**Default Constructor*/
    public IconEntry() {}

    /**Constructor with initial data
     * @param label label of the icon entry
     * @param text text of the icon entry
     * @param hint hint of the icon entry
     * @param offsets offsets of the icon entry*/
    public IconEntry(String label, String text, String hint, int[] offsets) {
        /*Assign initial data*/
        this.label = label;
        this.text = text;
        this.hint = hint;
        // offsets is stored by reference, not copied, so later changes to the caller's array show
        // through this entry.
        this.offsets = offsets;
    }

}
