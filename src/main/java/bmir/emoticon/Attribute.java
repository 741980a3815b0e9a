/*
 * Wraps a short tag together with one value, held either as a boxed number or as a raw byte array.
 * The `kind` field records which form is held. The typed getters return the boxed value directly
 * when `kind` matches. For raw bytes they decode in DataInputStream big-endian order, and they
 * return null for any other kind. `toBytes` serializes the held value with DataOutputStream in the
 * same order.
 */
package bmir.emoticon;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Attribute {
	public short tag;
	/**
	 * Kind codes used by the getters and toBytes: 1 raw bytes, 2 Byte, 3 Integer, 4 Short, 5 Long,
	 * 7 String; 0 and 6 serialize to nothing.
	 */
	private byte kind;
	/**
	 * Encoded length in bytes: 1, 4 or 2 for the numeric constructors, the array length for bytes
	 * and strings.
	 */
	public int size;
	private Object data;

	public Attribute(short tag, byte val) {
		this.tag = tag;
		kind = 2;
		size = 1;
		data = new Byte(val);
	}

	public Attribute(short tag, int val) {
		this.tag = tag;
		kind = 3;
		size = 4;
		data = new Integer(val);
	}

	public Attribute(short tag, short val) {
		this.tag = tag;
		kind = 4;
		size = 2;
		data = new Short(val);
	}

	/**
	 * Strings are kept as raw bytes (kind 1), UTF-8 encoded; if that encoding throws, the platform
	 * default charset is used instead.
	 */
	public Attribute(short tag, String val) {
		this.tag = tag;
		try {
			byte a[]=val.getBytes("UTF-8");
			storeBytes(a);
	 		} catch (Exception e) {
            byte a[]=val.getBytes();
			storeBytes(a);
        }
	}

	public Attribute(short tag, byte val[]) {
		this.tag = tag;
		storeBytes(val);
	}

	public final Byte getByte() {
		if (kind == 2) return (Byte)data;
		// Raw bytes yield their first byte; an empty array makes ba[0] throw.
		if (kind == 1) {
			byte ba[] = (byte[])data;
			Byte b = new Byte(ba[0]);
			return b;
		}
		return null;
	}

	public final Integer getInt() {
		if (kind == 3) return (Integer) data;
		if (kind == 1) {
			// Reads the first four bytes as a big-endian int, e.g. {0,0,1,2} gives 258; extra
			// bytes are ignored, and fewer than four raise EOFException, returned as null.
			try {
				DataInputStream instream = new DataInputStream(new ByteArrayInputStream((byte[]) data));
				Integer i = new Integer(instream.readInt());
				return i;
			} catch (IOException ioex) {
				return null;
			}
		}
		return null;
	}

	private Long getLong() {
		if (kind == 5) return (Long)data;
		if (kind == 1) {
			try {
				DataInputStream instream=new DataInputStream(new ByteArrayInputStream((byte[])data));
				Long l=new Long(instream.readLong());
				return l;
			} catch (IOException ioex) {
				return null;
			}
		}
		return null;
	}

	public final Short getShort() {
		if (kind == 4) return (Short)data;
		if (kind == 1) {
			try {
				// Same as getInt but reads two bytes, e.g. {1,0} gives 256.
				DataInputStream instream=new DataInputStream(new ByteArrayInputStream((byte[])data));
				Short s=new Short(instream.readShort());
				return s;
			} catch (IOException ioex) {
				return null;
			}
		}
		return null;
	}

	public final String getString() {
		if (kind == 7) return (String)data;
		if (kind == 1) {
			try {
				// Raw bytes are decoded as UTF-8, with a fallback to the platform charset if
				// decoding throws.
				String s = new String((byte[])data,"UTF-8");
				return s;
			} catch (Exception ioex) {
				String a = new String((byte[])data);
				return a;
			}
		}
		return null;
	}

	public final byte[] toBytes() {
		// size is only the starting capacity; the stream grows if more is written.
		ByteArrayOutputStream baos=new ByteArrayOutputStream(size);
		DataOutputStream dos=new DataOutputStream(baos);

		try {
			switch(kind) {
				case 1:
                    byte dataBytes[] = (byte[])data;
                    dos.write(dataBytes,0,dataBytes.length);
                    break;
                case 2:
                    // Numbers are written big-endian, so an int 258 becomes {0,0,1,2}.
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
                    String str=getString();
                    byte sByte[];
                    byte a[]=str.getBytes("UTF-8");
                    sByte=a;
                    dos.write(sByte,0,sByte.length);
                    break;
                case 0:
                case 6:
			}
		} catch(IOException ioex) {
			return null;
		}

		// Kinds 0 and 6 fall through the switch without writing, giving an empty array.
		return baos.toByteArray();
	}

	/**
	 * Copies the input so later changes to the caller's array do not alter the stored value.
	 */
	private void storeBytes(byte val[]) {
        kind = 1;
        byte ba[] = new byte[val.length];
        for (int i = 0; i < val.length; i++) ba[i] = val[i];
        size = ba.length;
        data = ba;
	}
}
