/*
 * Holds one keyed value as a tagged object and converts it to and from big-endian bytes. The
 * constructors store a Byte, Integer or Short, or else a copied byte array, and strings are stored
 * as UTF-8 bytes. Each getter returns its own type directly or decodes it from stored bytes, and
 * returns null for any other type. toBytes writes the value out according to the same tag.
 */
package bmir.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HtmlAttribute {
	/**
	 * Tag values: 1 raw bytes, 2 Byte, 3 Integer, 4 Short, 5 Long, 7 String; size is the byte
	 * length toBytes produces.
	 */
	private byte type;

	public int size;
	public short key;
	
	private Object data;

	public HtmlAttribute(short k, byte x) {
		key = k;
		type = 2;
		size = 1;
		data = new Byte(x);
	}

	public HtmlAttribute(short k, int x) {
		key = k;
		type = 3;
		size = 4;
		data = new Integer(x);
	}

	public HtmlAttribute(short k, short x) {
		key = k;
		type = 4;
		size = 2;
		data = new Short(x);
	}

	/**
	 * Stored as UTF-8 bytes, falling back to the platform default encoding if UTF-8 is not
	 * supported, so getString decodes it back.
	 */
	public HtmlAttribute(short k, String x) {		
		key = k;
		try {
			setBytes(x.getBytes("UTF-8"));
		} catch (Exception ei) {
			setBytes(x.getBytes());
		}
	}

	public HtmlAttribute(short k, byte[] x) {
		key = k;
		setBytes(x);
	}

	public final Byte getByte() {
		if (type == 2) {
			return (Byte)data;
		} else if (type == 1) {
			byte[] d = (byte[])data;
			return new Byte(d[0]);
		} else {
			return null;
		}
	}

	/**
	 * Raw bytes are read as a big-endian int from their first four bytes; fewer than four bytes
	 * end the stream early, and the result is null.
	 */
	public final Integer getInt() {
		if (type == 3) {
			return (Integer)data;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])data));
				return new Integer(dis.readInt());
			} catch (IOException eio) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	private Long getLong() {
		if (type == 5) {
			return (Long)data;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])data));
				return new Long(dis.readLong());
			} catch (IOException eio) {
				return null;
			}
		} else {
			return null;
		}
	}

	public final Short getShort() {
		if (type == 4) {
			return (Short)data;
		} else if (type == 1) {
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])data));
				return new Short(dis.readShort());
			} catch (IOException eio) {
				return null;
			}
		} else {
			return null;
		}
	}

	public final String getString() {
		if (type == 7) {
			return (String)data;
		} else if (type == 1) {
			try {
				return new String((byte[])data, "UTF-8");
			} catch (Exception ei) {
				return new String((byte[])data);
			}
		} else {
			return null;
		}
	}
	
	/**
	 * A tag with no case yields an empty array; raw bytes are copied as they are.
	 */
	public final byte[] toBytes() {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream(size);
		final DataOutputStream dos = new DataOutputStream(bos);
		try {
			switch (type) {
			case 1:
				dos.write((byte[])data, 0, ((byte[])data).length);
				break;
			case 2:
				dos.writeByte(getByte().byteValue());
				break;
			case 3:
				dos.writeInt(getInt().intValue());
				break;
			case 4:
				dos.writeShort(getShort().shortValue());
				break;
			case 5:
				dos.writeLong(getLong().longValue());
				break;
			case 7:
				final byte[] b = (getString()).getBytes("UTF-8");
				dos.write(b, 0, b.length);
				break;
			}
		} catch (IOException eio) {
			return null;
		}
		
		return bos.toByteArray();
	}

	/**
	 * Copies the input, so later changes to the caller's array do not reach this attribute.
	 */
	private void setBytes(final byte[] x) {
		type = 1;
		final byte[] temp = new byte[x.length];
		System.arraycopy(x, 0, temp, 0, x.length);
		size = temp.length;
		data = temp;
	}
}
