/*
 * Plain holder of a code, level, flags, label and tip; construction zeroes flags.
 */
package bmir.chatui;

public final class MenuInfo
{
	public int code;
	public int level;
	public int flags;
	public String label;
	public String tip;
	
	MenuInfo(int code, int level)
	{
		flags = 0;
		
		this.code = code;
		this.level = level;
	}
}
