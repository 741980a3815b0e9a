/*
 * A plain holder that groups a title, a subtitle, a description and an int array of values, set
 * directly or through the constructor.
 */
package bmir.chat;

public final class ItemData {

    public String title;
    public String description;
    public int[] values;
    public String subtitle;

    public ItemData() {
    }

    public ItemData(String p_title, String p_subtitle, String p_description, int[] p_values) {
        title = p_title;
        subtitle = p_subtitle;
        description = p_description;
        values = p_values;
    }
}
