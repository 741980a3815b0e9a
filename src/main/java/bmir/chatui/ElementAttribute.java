/*
 * Wraps one keyed value with a type tag and its encoded byte length. The value is a byte, a short,
 * an int or raw bytes, and strings are stored as their UTF-8 bytes. The typed getters return the
 * stored object when the tag matches, decode it big-endian when the attribute holds raw bytes, and
 * return null otherwise. toBytes writes the value in the same big-endian form, so it can be read
 * back through the byte-array constructor.
 */
package bmir.chatui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ElementAttribute {

  private static final byte ATTR_TYPE_BYTES = 1;
  private static final byte ATTR_TYPE_BYTE = 2;
  private static final byte ATTR_TYPE_INT = 3;
  private static final byte ATTR_TYPE_SHORT = 4;
  private static final byte ATTR_TYPE_LONG = 5;
  private static final byte ATTR_TYPE_STRING = 7;
  private byte type;
  private Object data;
  public short key;
  /**
   * Byte count of the encoded value: 1, 2 or 4 for the fixed types, or the array length; toBytes
   * uses it as the initial buffer size.
   */
  public int length;

  public ElementAttribute(short key, byte b) {
    this.key = key;
    type = ATTR_TYPE_BYTE;
    length = 1;
    data = new Byte(b);
  }

  public ElementAttribute(short key, int i) {
    this.key = key;
    type = ATTR_TYPE_INT;
    length = 4;
    data = new Integer(i);
  }

  public ElementAttribute(short key, short s) {
    this.key = key;
    type = ATTR_TYPE_SHORT;
    length = 2;
    data = new Short(s);
  }

  /**
   * The string is kept as UTF-8 bytes, falling back to the platform's default charset if that
   * encoding throws.
   */
  public ElementAttribute(short key, String data) {
    this.key = key;
    try {
      byte[] tmp = data.getBytes("UTF-8");
      setBytes(tmp);
    } catch (Exception e) {
      byte[] tmp = data.getBytes();
      setBytes(tmp);
    }
  }

  public ElementAttribute(short key, byte[] byteArray) {
    this.key = key;
    setBytes(byteArray);
  }

  /**
   * For raw bytes only the first byte is used, so the array must not be empty.
   */
  public final Byte getByte() {
    Byte b = null;
    if (type == ATTR_TYPE_BYTE) {
      b = (Byte) data;
    } else if (type == ATTR_TYPE_BYTES) {
      byte[] bytes = (byte[]) data;
      b = new Byte(bytes[0]);
    }

    return b;
  }

  /**
   * For raw bytes, reads the first four as a big-endian int, e.g. {0,0,1,0} gives 256; with fewer
   * than four the read fails and null is returned.
   */
  public final Integer getInt() {
    Integer i = null;
    if (type == ATTR_TYPE_INT) {
      i = (Integer) data;
    } else if (type == ATTR_TYPE_BYTES) {
      byte[] bytes = (byte[]) data;
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      try {
        i = new Integer(dis.readInt());
      } catch (IOException e) {
      }
    }

    return i;
  }

  private Long getLong() {
    Long i = null;
    if (type == ATTR_TYPE_LONG) {
      i = (Long) data;
    } else if (type == ATTR_TYPE_BYTES) {
      byte[] bytes = (byte[]) data;
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      try {
        i = new Long(dis.readLong());
      } catch (IOException e) {
      }
    }

    return i;
  }

  /**
   * Same as getInt with two bytes, e.g. {1,2} gives 258.
   */
  public final Short getShort() {
    Short s = null;

    if (type == ATTR_TYPE_SHORT) {
      s = (Short) data;
    } else if (type == ATTR_TYPE_BYTES) {
      byte[] bytes = (byte[]) data;
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
      try {
        s = new Short(dis.readShort());
      } catch (IOException e) {
      }
    }

    return s;
  }

  /**
   * Raw bytes are decoded as UTF-8, or with the default charset if that throws.
   */
  public final String getString() {

    String str = null;
    if (type == ATTR_TYPE_STRING) {
      str = (String) data;
    } else if (type == ATTR_TYPE_BYTES) {
      try {
        str = new String((byte[]) data, "UTF-8");
      } catch (Exception e) {
        str = new String((byte[]) data);
      }
    }
    return str;
  }

  /**
   * Writes the value big-endian through DataOutputStream, so int 256 becomes {0,0,1,0}; raw bytes
   * are written unchanged, and null is returned if writing throws.
   */
  public final byte[] toBytes() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream(length);
    DataOutputStream dos = new DataOutputStream(baos);

    byte[] bytes;
    try {
      switch (type) {
        case ATTR_TYPE_BYTE:
          dos.writeByte(getByte().byteValue());
          break;
        case ATTR_TYPE_INT:
          dos.writeInt(getInt().intValue());
          break;
        case ATTR_TYPE_SHORT:
          dos.writeShort(getShort().shortValue());
          break;
        case ATTR_TYPE_LONG:
          dos.writeLong(getLong().longValue());
          break;
        case ATTR_TYPE_STRING:
          bytes = getString().getBytes("UTF-8");
          dos.write(bytes, 0, bytes.length);
          break;
        case ATTR_TYPE_BYTES:
          bytes = (byte[]) data;
          dos.write(bytes, 0, bytes.length);
          break;
      }
    } catch (IOException e) {
      return null;
    }

    return baos.toByteArray();
  }

  /**
   * Copies the array, so later changes to the caller's array do not alter this attribute.
   */
  private void setBytes(byte[] data) {
    type = ATTR_TYPE_BYTES;
    byte[] temp = new byte[data.length];
    System.arraycopy(data, 0, temp, 0, data.length);
    length = temp.length;
    this.data = temp;
  }
}
