/*
 * Pairs a name string with a value string in two public fields.
 */
package bmir.gif2;

final class NamePair
{
	public String name;
	public String value;
	
	NamePair(String name, String value)
	{
		this.name = name;
		this.value = value;	
	}
}
