package bmir.gif3;

// key/value pair; the key is left unset
public final class KeyValue
{	public String key=null, value;
	KeyValue(String key, String value)
	{	this.value=value;
	}
}
