package bmir.gif;

/**
 * A form's text or password input: its name, value and hint; a password value is drawn masked.
 */
final class TextField {

    /**
     * Name, value and hint may be null; nothing here checks them.
     */
    public String name;
    public String value;
    public String hint;
    public boolean password;

    TextField(String name, String value, String hint, boolean password) {
        this.name = name;
        this.value = value;
        this.hint = hint;
        this.password = password;
    }
}
