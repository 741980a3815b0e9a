/*
 * Holds an id and two strings; the constructor stores from in text and topic in name.
 */
package bmir.browser;

public final class FileEntry
{
	public int id;
	public String text;
	public String name;
	
	public FileEntry(int idnum, int mode, String from, String topic)
	{
		id = idnum;
		text = from;
		name = topic;
	}
}
