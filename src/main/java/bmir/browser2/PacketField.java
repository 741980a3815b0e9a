/*
 * Holds one keyed field of a binary packet and encodes it with DataOutputStream's big-endian
 * formats. The byte, int and short constructors store a boxed value with type codes 2, 3 and 4 and
 * fixed lengths of 1, 4 and 2. The String and byte[] constructors store a copy of raw bytes as
 * type 1, with strings encoded in UTF-8. Getters return the stored object when the type matches,
 * decode type 1 bytes from their start, and otherwise return null. toBytes chooses its writer from
 * the type code.
 */
package bmir.browser2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketField {

  /**
   * key identifies the field; length is the byte count of the encoded value, which is the array
   * length for type 1.
   */
  public short key;
  public int length;
  private Object data;
  private byte type; //1-bytes, 2-byte, 3-int, 4-short, 5-long, 7-string

  public PacketField(short id, byte field) {
    key = id;
    type = 2;
    length = 1;
    data = new Byte(field);
  }

  public PacketField(short id, int field) {
    key = id;
    type = 3;
    length = 4;
    data = new Integer(field);
  }

  public PacketField(short id, short field) {
    key = id;
    type = 4;
    length = 2;
    data = new Short(field);
  }

  public PacketField(short id, String field) {
    key = id;

    try {
      // If UTF-8 encoding throws, the platform default encoding is used instead.
      byte[] utf8Bytes = field.getBytes("UTF-8");
      setBytes(utf8Bytes);
    }
    catch (Exception e) {
      setBytes(field.getBytes());
    }
  }

  public PacketField(short id, byte[] field) {
    key = id;
    setBytes(field);
  }

  /**
   * For raw bytes only the first byte is returned; an empty array throws
   * ArrayIndexOutOfBoundsException.
   */
  public final Byte getByte() {
    if (type == 2) {
      return ((Byte) data);
    }
    else if (type == 1) {
      return new Byte(((byte[]) data)[0]);
    }
    else {
      return null;
    }
  }

  /**
   * Raw bytes are read as a big-endian int from the first four, e.g. 00 00 01 02 gives 258; fewer
   * than four bytes end in an IOException and a null result.
   */
  public final Integer getInt() {
    if (type == 3) {
      return ((Integer) data);
    }
    else if (type == 1) {
      try {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(((byte[]) data)));
        return new Integer(stream.readInt());
      }
      catch (IOException ex1) {
        return null;
      }
    }
    return null;
  }

  private Long getLong() {
    if (type == 5) {
      return ((Long) data);
    }
    else if (type == 1) {
      try {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(((byte[]) data)));
        return new Long(stream.readLong());
      }
      catch (IOException ex1) {
        return null;
      }
    }
    return null;
  }

  /**
   * Raw bytes give a big-endian short from the first two, or null when fewer exist.
   */
  public final Short getShort() {
    if (type == 4) {
      return ((Short) data);
    }
    else if (type == 1) {
      try {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(((byte[]) data)));
        return new Short(stream.readShort());
      }
      catch (IOException ex1) {
        return null;
      }
    }
    return null;
  }

  /**
   * Raw bytes are decoded as UTF-8, falling back to the platform default encoding.
   */
  public final String getString() {
    if (type == 7) {
      return (String) data;
    }
    else if (type == 1) {
      try {
        return new String(((byte[]) data), "UTF-8");
      }
      catch (Exception ex) {
        return new String(((byte[]) data));
      }
    }
    else {
      return null;
    }
  }

  /**
   * The buffer is presized to length; any IOException makes the result null, and an unknown type
   * code yields an empty array.
   */
  public final byte[] toBytes() {
    ByteArrayOutputStream temp = new ByteArrayOutputStream(length);
    DataOutputStream dos = new DataOutputStream(temp);

    try {
      switch (type) {
        case 1: {
          byte[] dataArr = ((byte[]) data);
          dos.write(dataArr, 0, dataArr.length);
          break;
        }
        case 2: {
          // The typed cases unbox through the getters, which return the stored object when the
          // type matches.
          dos.writeByte(getByte().byteValue());
          break;
        }
        case 3: {
          dos.writeInt(getInt().intValue());
          break;
        }
        case 4: {
          dos.writeShort(getShort().shortValue());
          break;
        }
        case 5: //long
        {
          dos.writeLong(getLong().longValue());
          break;
        }
        case 7: {
          byte[] dataArr = getString().getBytes("UTF-8");
          dos.write(dataArr, 0, dataArr.length);
          break;
        }
      }
    }
    catch (IOException ioe) {
      return null;
    }
    return temp.toByteArray();
  }

  /**
   * The input is copied into a new array, so the caller's later changes to it do not reach this
   * field; a null array throws NullPointerException.
   */
  private void setBytes(byte[] fieldData) {
    type = 1;
    byte[] fieldVal = new byte[fieldData.length];
    System.arraycopy(fieldData, 0, fieldVal, 0, fieldData.length);
    length = fieldVal.length;
    data = fieldVal;
  }
}
