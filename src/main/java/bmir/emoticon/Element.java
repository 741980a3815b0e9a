/*
 * Mutable record for a parsed layout element whose mode records which constructor built it: 0 for
 * content, 1 for a titled entry, 3 for the no-argument form and 4 for the byte form. Further
 * attributes arrive through setAttribute as numeric keys with string values; numeric ones are
 * parsed and, for the byte fields, narrowed to a byte. adjustDepth moves a nesting counter one
 * step up or down.
 */
package bmir.emoticon;

public final class Element {
    public String name;
    public String link;
    public String source;
    public String text;
    public String content;
    public String target;
    public String title;
    public String caption;
    public int size;
    public byte kind;
    public byte weight;
    public byte align;
    public byte border;
    public byte spacing;
    public byte padding;
    public byte wrap;
    /**
     * Stays -1 until key 53 sets it.
     */
    public int index = -1;
    public int depth;
    public boolean open;
    public int mode;

    /**
     * The flag and extra parameters are not used; depth starts at 0 and open at false.
     */
    public Element(String content, int size, boolean flag, int extra) {
        this.mode = 0;
        this.content = content;
        this.open = false;
        this.size = size;
        this.depth = 0;
    }

    /**
     * kind is narrowed to a byte, so values above 127 wrap, e.g. 200 is stored as -56.
     */
    public Element(String title, int kind, int size, int extra) {
        this.mode = 1;
        this.title = title;
        this.size = size;
        this.kind = (byte)kind;
        this.wrap = 0;
    }

    public Element() {
        this.mode = 3;
    }

    public Element(byte marker) {
        this.mode = 4;
    }

    /**
     * Unknown keys are ignored. A numeric key with non-numeric text, e.g. key 54 with "abc",
     * throws NumberFormatException and leaves the field unchanged.
     */
    public final void setAttribute(int key, String value) {
        switch (key) {
            case 4: {
                this.title = value;
                break;
            }
            case 54: {
                this.size = Integer.parseInt(value);
                break;
            }
            case 55: {
                this.content = value;
                break;
            }
            case 53: {
                this.index = Integer.parseInt(value);
                break;
            }
            case 75: {
                this.link = value;
                break;
            }
            case 77: {
                this.source = value;
                break;
            }
            case 80: {
                // The cast keeps only the low 8 bits, so "300" is stored as 44.
                this.border = (byte)Integer.parseInt(value);
                break;
            }
            case 58: {
                this.align = (byte)Integer.parseInt(value);
                break;
            }
            case 78: {
                this.padding = (byte)Integer.parseInt(value);
                break;
            }
            case 76: {
                this.spacing = (byte)Integer.parseInt(value);
                break;
            }
            case 1: {
                this.text = value;
                break;
            }
            case 60: {
                this.weight = (byte)Integer.parseInt(value);
                break;
            }
            case 59: {
                this.caption = value;
                break;
            }
            case 57: {
                this.name = value;
                break;
            }
            case 69: {
                this.kind = (byte)Integer.parseInt(value);
                break;
            }
            case 70: {
                this.wrap = (byte)Integer.parseInt(value);
                break;
            }
            case 79: {
                this.target = value;
            }
        }
    }

    /**
     * Direction 0 increments depth and any other value decrements it, with no lower bound, so
     * depth can go negative; extra is unused.
     */
    public final void adjustDepth(int direction, int extra) {
        if (direction == 0) {
            ++this.depth;
        } else {
            --this.depth;
        }
    }
}
