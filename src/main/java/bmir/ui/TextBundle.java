/*
 * Holds a title, subtitle, body text and an int array link; the empty constructor leaves every
 * field null.
 */
package bmir.ui;

public final class TextBundle {
    public String title;

    public String body;

    public int[] link;

    public String subtitle;

    public TextBundle() {
    }

    public TextBundle(String title, String subtitle, String body, int[] link) {
        this.title = title;
        this.subtitle = subtitle;
        this.body = body;
        this.link = link;
    }
}
