/*
 * Holds one keyed field of a binary packet as a typed value and converts it to bytes. The byte,
 * int and short constructors store a boxed value with a type tag and byte length. String and
 * byte[] values are stored as a private copy of raw bytes tagged BYTE_ARRAY. Each getter returns
 * the value when its tag matches, or decodes it big-endian from those bytes, so raw bytes can be
 * read as whichever type the caller asks for. toBytes writes the value back in the same layout.
 */
package bmir.gif2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketEntry
{
	private static final byte BYTE = 2;
	private static final byte INT = 3;
	private static final byte SHORT = 4;
	private static final byte LONG = 5;
	private static final byte STRING = 7;
	private static final byte BYTE_ARRAY = 1;
	
	public short key;
	private byte type;
	/**
	 * Size in bytes: 1, 2 or 4 for numbers, the array length for raw bytes.
	 */
	public int length;
	private Object data;
	

	public PacketEntry(short key, byte data)
	{
		this.key = key;
		type = BYTE;
		length = 1;
		this.data = new Byte(data);	
	}
	
	public PacketEntry(short key, int data)
	{
		this.key = key;
		type = INT;
		length = 4;
		this.data = new Integer(data);		
	}
	
	public PacketEntry(short key, short data)
	{
		this.key = key;
		type = SHORT;
		length = 2;
		this.data = new Short(data);							
	}
	
	/**
	 * Text is stored as UTF-8 bytes; if that encoding throws, the platform default encoding is
	 * used.
	 */
	public PacketEntry(short key, String data)
	{
		this.key = key;				
		try
		{
			setBytes(data.getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			setBytes(data.getBytes());
		}
	}	
	
	public PacketEntry(short key, byte[] data)
	{
		this.key = key;
		setBytes(data);
	}
	
	public final Byte getByte()
	{
		if (type == BYTE)
		{		
			return (Byte) data;
		}
		else if (type == BYTE_ARRAY)
		{
			byte[] bytes = (byte[]) data;
			return new Byte(bytes[0]);
		}	
		return null;	
	}	
	
	/**
	 * Raw bytes are read as a big-endian int from the first four; with fewer, readInt throws and
	 * null is returned. Tags other than INT and BYTE_ARRAY also give null.
	 */
	public final Integer getInt()
	{
		if (type == INT)
		{		
			return (Integer) data;
		}
		else if (type == BYTE_ARRAY)
		{
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) data));
				return new Integer(dis.readInt());
			}
			catch(IOException e)
			{
				return null;
			}				
		}	
		return null;	
	}	
	
	private Long getLong()
	{
		if (type == LONG)
		{		
			return (Long) data;
		}
		else if (type == BYTE_ARRAY)
		{
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) data));
				return new Long(dis.readLong());
			}
			catch(IOException e)
			{
				return null;
			}			
		}	
		return null;	
	}	
	
	public final Short getShort()
	{
		if (type == SHORT)
		{		
			return (Short) data;
		}
		else if (type == BYTE_ARRAY)
		{
			try
			{
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[]) data));
				return new Short(dis.readShort());
			}
			catch(IOException e)
			{
				return null;
			}	
		}	
		return null;	
	}	
	
	/**
	 * Raw bytes are decoded as UTF-8, or with the platform default charset if that throws.
	 */
	public final String getString()
	{
		if (type == STRING)
		{		
			return (String) data;
		}
		else if (type == BYTE_ARRAY)
		{
			try
			{
				return new String((byte[]) data, "UTF-8");
			}
			catch(Exception e)
			{
				return new String((byte[]) data);
			}			
		}	
		return null;	
	}		
	
	/**
	 * Writes the value in the layout its tag implies; length is only the buffer's starting
	 * capacity. Returns null if writing fails.
	 */
	public final byte[] toBytes()
	{		
		byte[] out;
		ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
		DataOutputStream dos = new DataOutputStream(baos);
					
		try
		{		
			switch (this.type)
			{
				case BYTE :
				{	
					dos.writeByte(getByte().byteValue());			
					break;
				}	
				case BYTE_ARRAY :
				{
					byte[] data = (byte[]) this.data;
					dos.write(data, 0, data.length);
					break;
				}					
				case STRING :
				{				
					byte[] data = getString().getBytes("UTF-8");
					dos.write(data, 0, data.length);
					break;
				}				
				case INT:
				{
					dos.writeInt(getInt());
					break;
				}				
				case LONG:
				{
					dos.writeLong(getLong());
					break;
				}	
				case SHORT:
				{				
					dos.writeShort(getShort().shortValue());
					break;
				}		
			}
		}
		catch (IOException e)
		{
			return null;
		}
	
		out = baos.toByteArray();
		return out;
	}
	
	/**
	 * Copies the array, so later changes to the caller's array leave the stored value unchanged.
	 */
	private void setBytes(byte[] data)
	{
		type = BYTE_ARRAY;
		byte[] buf = new byte[data.length];
		System.arraycopy(data, 0, buf, 0, data.length);
		length = buf.length;
		this.data = buf;	
	}	
}
