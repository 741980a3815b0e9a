package bmir.ui2;

/*
 * Represents a select menu option. Options in the select menu contain both a label and value.
 * The value is often hidden while the key displayed.The value is submitted with the form.
 */
public final class Option {
	
	/* Describes the item to the end user */
	public String key;
	
	/* The value submitted for the option */
	public String value;
        
	/* 
	 * Creates an option with the given value; the key argument is not used
	 * and the key stays null.
	 */
	Option(String key, String value) {
		// The key stays null, so code that reads the key must cope with null.
		this.key = null;
		this.value = value;
	}
}
