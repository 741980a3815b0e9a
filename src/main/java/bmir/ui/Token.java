/*
 * Holds a public id, name and value, all assigned in the constructor.
 */
package bmir.ui;

public final class Token {
    public int id;
    public String name;
    public String value;

    public Token(int id, int type, String name, String value) {
        this.id = id;
        this.name = name;
        this.value = value;
    }
}
