package bmir.gif;

/**
 * Plain holder for a link's type, target and file details.
 */
public final class Link {

    public int type;

    public String value;

    public byte flags;

    public String path;

    public int size;

    public String name;

    public Link(int caret, String url, byte jumpType, String text, int len, String filename) {
        Link link = this;
        this.type = caret;
        link.value = url;
        link.flags = jumpType;
        link.name = text;
        link.size = len;
        link.path = filename;
    }
}
