/*
 * Stores one keyed value either as a boxed byte, short or int or as a private byte array, and
 * converts between those forms. Strings and raw arrays go through setBytes, so they are kept as
 * byte arrays typed TYPE_BYTE_ARRAY, and the getters decode that array on demand with big-endian
 * DataInputStream reads. toBytes is the reverse path and writes the stored value in the same
 * big-endian layout. So a field built from the int 5 serializes to {0,0,0,5}, and a field built
 * from those bytes gives 5 from getInt.
 */
package bmir.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class AccountField {
    // Flags for types
    private static final byte TYPE_BYTE_ARRAY = (byte) 1;
    private static final byte TYPE_BYTE = (byte) 2;
    private static final byte TYPE_INT = (byte) 3;
    private static final byte TYPE_SHORT = (byte) 4;
    private static final byte TYPE_LONG = (byte) 5;
    private static final byte TYPE_STRING = (byte) 7;
    /**
     * Tag that decides how data is cast; the getters and toBytes switch on it.
     */
    private byte type;
    private Object data;
    public short key;
    /**
     * Byte count for the value: 1, 2 or 4 for the boxed types and the array length otherwise;
     * toBytes also uses it as the initial capacity of its buffer.
     */
    public int length;

    public AccountField(short key, byte data) {
        this.key = key;
        this.type = TYPE_BYTE;
        this.length = 1;
        this.data = new Byte(data);
    }

    public AccountField(short key, int data) {
        this.key = key;
        this.type = TYPE_INT;
        this.length = 4;
        this.data = new Integer(data);
    }

    public AccountField(short key, short data) {
        this.key = key;
        this.type = TYPE_SHORT;
        this.length = 2;
        this.data = new Short(data);
    }

    public AccountField(short key, String data) {
        this.key = key;
        // Encodes as UTF-8, or with the platform default encoding if the runtime rejects the
        // charset name; either way the text is stored as bytes, not as TYPE_STRING.
        try {
            setBytes(data.getBytes("UTF-8"));
        } catch (Exception e) {
            setBytes(data.getBytes());
        }
    }

    public AccountField(short key, byte[] data) {
        this.key = key;
        setBytes(data);
    }

    public final Byte getByte() {
        if (this.type == TYPE_BYTE) {
            return (Byte) this.data;
        }

        // A stored array yields its first byte; an empty array throws
        // ArrayIndexOutOfBoundsException here, since nothing catches it.
        if (this.type == TYPE_BYTE_ARRAY) {
            byte[] bytes = (byte[]) this.data;
            return new Byte(bytes[0]);
        }
        return null;

    }

    public final Integer getInt() {
        if (this.type == TYPE_INT) {
            return (Integer) this.data;
        }

        // Reads the first four bytes as a big-endian int and ignores any extra bytes, so {0,0,1,0}
        // gives 256; fewer than four bytes raise EOFException, which is reported as null.
        if (this.type == TYPE_BYTE_ARRAY) {
            try {
                DataInputStream dataStream = new DataInputStream(
                        new ByteArrayInputStream((byte[]) this.data));
                return new Integer(dataStream.readInt());
            } catch (IOException e) {
                return null;
            }
        }
        return null;

    }

    private Long getLong() {
        if (type == TYPE_LONG) {
            return (Long) this.data;
        }

        // Same decoding over eight bytes; a shorter array returns null.
        if (type == TYPE_BYTE_ARRAY) {
            try {
                DataInputStream dataInputStream = new DataInputStream(
                        new ByteArrayInputStream((byte[]) this.data));
                return new Long(dataInputStream.readLong());
            } catch (IOException e) {
                return null;
            }
        }
        return null;

    }

    public final Short getShort() {
        if (type == TYPE_SHORT) {
            return (Short) this.data;
        }

        // Two-byte big-endian read: {1,2} gives 258, and a shorter array returns null.
        if (type == TYPE_BYTE_ARRAY) {
            try {
                DataInputStream dataInputStream = new DataInputStream(
                        new ByteArrayInputStream((byte[]) this.data));
                return new Short(dataInputStream.readShort());
            } catch (IOException e) {
                return null;
            }
        }
        return null;

    }

    public final String getString() {
        if (this.type == TYPE_STRING) {
            return (String) this.data;
        }

        // Decodes as UTF-8, falling back to the default charset when the UTF-8 name is rejected.
        if (this.type == TYPE_BYTE_ARRAY) {
            try {
                return new String((byte[]) this.data, "UTF-8");
            } catch (Exception e) {
                return new String((byte[]) this.data);
            }
        }
        return null;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream(
                this.length);
        DataOutputStream dataOutputStream = new DataOutputStream(
                byteOutputStream);
        try {
            byte[] rawBytes;
            // Each case writes its value big-endian, so a short 258 becomes {1,2} and raw arrays
            // are copied verbatim; a type with no case leaves the output empty.
            switch (this.type) {
                case TYPE_BYTE_ARRAY:
                    rawBytes = (byte[]) this.data;
                    dataOutputStream.write(rawBytes, 0, rawBytes.length);
                    break;
                case TYPE_BYTE:
                    dataOutputStream.writeByte(getByte().byteValue());
                    break;
                case TYPE_INT:
                    dataOutputStream.writeInt(getInt().intValue());
                    break;
                case TYPE_SHORT:
                    dataOutputStream.writeShort(getShort().shortValue());
                    break;
                case TYPE_LONG:
                    dataOutputStream.writeLong(getLong().longValue());
                    break;
                case TYPE_STRING:
                    rawBytes = getString().getBytes("UTF-8");
                    dataOutputStream.write(rawBytes, 0, rawBytes.length);
                    break;
            }
        } catch (IOException e) {
            // Any write or encoding failure is reported as null rather than as a partial array.
            return null;
        }
        return byteOutputStream.toByteArray();
    }

    private void setBytes(byte[] bytes) {
        this.type = TYPE_BYTE_ARRAY;
        // Copies the caller's array so later changes to it do not alter this field; a null
        // argument throws NullPointerException at bytes.length.
        byte[] aLocal = new byte[bytes.length];
        System.arraycopy(bytes, 0, aLocal, 0, bytes.length);
        this.length = aLocal.length;
        this.data = aLocal;
    }
}
