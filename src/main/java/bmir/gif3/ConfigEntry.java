/*
 * Holds an id, name, kind code, value, size and path as public fields, each set once by the
 * constructor.
 */
package bmir.gif3;

public final class ConfigEntry
{	public int id;
	public String name;
	public byte kind;
	public String value;
	public int size;
	public String path;
	public ConfigEntry(int id,String name, byte kind, String value, int size, String path)
	{	this.id=id;
		this.name=name;
		this.kind=kind;
		this.value=value;
		this.size=size;
		this.path=path;
	}
}
