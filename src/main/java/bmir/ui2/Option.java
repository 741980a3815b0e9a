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
	 * Creates an option with the given key and value.
	 */
	Option(String key, String value) {
		// The key is the label shown to the end user.
		this.key = key;
		this.value = value;
	}
}
