package bmir.gif;

/**
 * Holds a parsed tag's attributes. variant records which constructor built it: 1 titled, 0 named,
 * 4 byte form, 3 empty.
 */
public final class TagData {

    public byte colorIndex;

    public byte alignment;

    public int depth;

    public String text;

    public byte weight;

    public String author;

    public String title;

    public String description;

    public String language;

    public byte flags;

    public int variant;

    public byte level;

    public String mimeType;

    public byte fontStyle;

    public byte fontSize;

    public String url;

    public String name;

    public boolean flagged;

    public int width;

    public int index = -1;

    public TagData(String s, int initLevel, int initFlags, int startPos) {
        this.variant = 1;
        this.title = s;
        this.width = initFlags;
        this.level = (byte)initLevel;
        this.flags = 0;
    }

    public TagData(String name, int width, boolean initAlignment, int startPos) {
        this.variant = 0;
        this.name = name;
        this.flagged = false;
        this.width = width;
        this.depth = 0;
    }

    public TagData(byte b) {
        this.variant = 4;
    }

    public TagData() {
        this.variant = 3;
    }

    /**
     * Stores content under a numeric field id; unknown ids are ignored. Numeric ids go through
     * Integer.parseInt, so non-numeric content throws NumberFormatException.
     */
    public final void setField(int field, String content) {
        switch (field) {
            case 53: {
                this.index = Integer.parseInt(content);
                break;
            }
            case 55: {
                this.name = content;
                break;
            }
            case 1: {
                this.text = content;
                break;
            }
            case 60: {
                // Byte fields keep only the low 8 bits of the parsed number.
                this.fontStyle = (byte)Integer.parseInt(content);
                break;
            }
            case 58: {
                this.alignment = (byte)Integer.parseInt(content);
                break;
            }
            case 80: {
                this.weight = (byte)Integer.parseInt(content);
                break;
            }
            case 54: {
                this.width = Integer.parseInt(content);
                break;
            }
            case 76: {
                this.fontSize = (byte)Integer.parseInt(content);
                break;
            }
            case 4: {
                this.title = content;
                break;
            }
            case 69: {
                this.level = (byte)Integer.parseInt(content);
                break;
            }
            case 75: {
                this.author = content;
                break;
            }
            case 79: {
                this.language = content;
                break;
            }
            case 78: {
                this.colorIndex = (byte)Integer.parseInt(content);
                break;
            }
            case 77: {
                this.description = content;
                break;
            }
            case 59: {
                this.mimeType = content;
                break;
            }
            case 70: {
                this.flags = (byte)Integer.parseInt(content);
                break;
            }
            case 57: {
                this.url = content;
                break;
            }
            default: {
                return;
            }
        }
    }

    /**
     * 0 increases depth and any other value decreases it; nothing stops depth going below zero.
     */
    public final void adjustDepth(int initDepth, int startPos) {
        if (initDepth == 0) {
            ++this.depth;
        } else {
            --this.depth;
        }
    }
}
