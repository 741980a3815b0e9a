/*
 * Holds one keyed value tagged with a type code: 2 is a byte, 3 an int, 4 a short, and 1 a raw
 * byte array. Strings are also stored under tag 1 as their encoded bytes. Each typed getter
 * returns the stored object when the tag matches. Under tag 1 it decodes the value big-endian from
 * the array instead, and otherwise it returns null. toBytes writes the value back out according to
 * the tag, and byteSize tracks the encoded length.
 */
package bmir.gif3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Attribute {
	public short key;
	/**
	 * Type code that picks both the getter that succeeds and the branch toBytes takes.
	 */
	private byte type;

    private Object value;

	/**
	 * Encoded length in bytes: 1, 4 or 2 for the numeric constructors, or the array length for tag
	 * 1; toBytes uses it as the initial buffer capacity.
	 */
	public int byteSize;

	public Attribute(short key, byte value) {
		this.key = key;
		this.type = 2;
		this.byteSize = 1;
		this.value = new Byte(value);
	}

	public Attribute(short key, int value) {
		this.key = key;
		this.type = 3;
		this.byteSize = 4;
		this.value = new Integer(value);
	}

	public Attribute(short key, short value) {
		this.key = key;
		this.type = 4;
		this.byteSize = 2;
		this.value = new Short(value);
	}

    public Attribute(short key, String value) {
        this.key = key;
        try {
            // Stores the text as UTF-8 bytes under tag 1; if that encoding throws, the platform
            // default charset is used instead.
            setBytes(value.getBytes("UTF-8"));
        } catch(Exception e) {
            setBytes(value.getBytes());
        }
    }

	public Attribute(short key, byte[] value) {
		this.key = key;
		setBytes(value);
	}

	public final Byte getByte() {
        if (this.type == 2) {
			return (Byte) value;
		} else if (this.type == 1) {
			// A tag-1 value yields its first byte; an empty array makes the index throw instead of
			// returning null.
			byte[] value = (byte[]) this.value;
			return new Byte(value[0]);
		}
		return null;
	}

	public final Integer getInt() {
        if (this.type == 3) {
			return (Integer) value;
		} else if (this.type == 1) {
			byte[] value = (byte[])this.value;
			DataInputStream dis = null;
			try {
				// Reads the first four bytes big-endian, so 00 00 01 00 gives 256; fewer than four
				// bytes raises EOFException, which is an IOException, so the method returns null.
				dis = new DataInputStream(new ByteArrayInputStream(value));
				return new Integer(dis.readInt());
			} catch(IOException e) {
				return null;
			}
		}
		return null;
	}

 	private Long getLong() {
        if (this.type == 5) {
			return (Long) value;
		} else if (this.type == 1) {
			byte[] value = (byte[]) this.value;
			DataInputStream dis = null;
			try {
				// Same decoding as getInt but over eight bytes; a shorter array ends in null.
				dis = new DataInputStream(new ByteArrayInputStream(value));
				return new Long(dis.readLong());
			} catch(IOException e) {
				return null;
			}
		}
		return null;
	}

	public final Short getShort() {
        if (this.type == 4) {
			return (Short) value;
		} else if (this.type == 1) {
			byte[] value = (byte[]) this.value;
			DataInputStream dis = null;
			try {
				dis = new DataInputStream(new ByteArrayInputStream(value));
				// Reads the first two bytes big-endian, so 01 02 gives 258; a shorter array gives
				// null.
				return new Short(dis.readShort());
			} catch(IOException e) {
				return null;
			}
		}
		return null;
	}

    public final String getString() {
        if (this.type == 7) {
			return (String) value;
		} else if (this.type == 1) {
            try {
                // A tag-1 value is decoded as UTF-8, with the default charset as fallback,
                // mirroring the String constructor.
                return new String((byte[]) this.value, "UTF-8");
            } catch(Exception e) {
                return new String((byte[]) this.value);
            }
		}
		return null;
	}

	public final byte[] toBytes() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(this.byteSize);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// Each numeric tag is written big-endian through DataOutputStream; tag 1 copies the
			// stored bytes unchanged, and a tag matching no case leaves the buffer empty.
			switch(type) {
			case 7:
                byte[] value = getString().getBytes("UTF-8");
				dos.write(value, 0, value.length);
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
			case 1:
                byte[] value2 = (byte[]) this.value;
				dos.write(value2, 0, value2.length);
				break;
			}
		} catch (IOException e) {
			return null;
		}
		return baos.toByteArray();
	}

	private void setBytes(byte[] value) {
		this.type = 1;
		// Works on a private copy, so later edits to the caller's array do not change this
		// attribute.
		byte[] copy = new byte[value.length];
		System.arraycopy(value, 0, copy, 0, value.length);
        this.byteSize = copy.length;
		this.value = copy;
	}
}
