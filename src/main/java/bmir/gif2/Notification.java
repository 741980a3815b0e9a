/*
 * Carries an id, name and value; the constructor's type argument is not stored.
 */
package bmir.gif2;

public final class Notification
{
	public int id;
	public String value;
	public String name;
		
	public Notification(int id, int type, String name, String value)
	{
		this.id = id;
		this.name = name;
		this.value = value;	
	}
}
