package bmir.ui;

/**
 * One popup option, whose value is the text sent in a request.
 */
public final class Choice
{
	public String key = null;
	public String value;

	Choice(String key, String value)
	{
		// The key argument is stored alongside the value.
		this.key = key;
		this.value = value;
	}
}
