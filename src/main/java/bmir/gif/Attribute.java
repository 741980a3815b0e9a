/*
 * Holds a short tag with one typed value, stored as a Byte, Integer or Short or as a private copy
 * of a byte array; strings are kept as their UTF-8 bytes. A typed getter returns the payload
 * directly when its kind matches. For a byte array it decodes the payload as big-endian data
 * through DataInputStream, and any other kind gives null. toBytes turns the payload back into
 * bytes, and size is the encoded length it uses as its buffer's starting capacity.
 */
package bmir.gif;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An attribute consists of a key value pair contained in a byte array
 * 
 */

public final class Attribute {

    /**
     * Kind code that decides how payload is cast: 1 byte array, 2 Byte, 3 Integer, 4 Short, 5
     * Long, 7 String; toBytes writes nothing for 6.
     */
    private byte kind;
    public short tag;
    public int size;
    private Object payload;

    public Attribute(short k, byte v) {

        tag = k;
        kind = 2;
        size = 1;

        payload = new Byte(v);

    }

    public Attribute(short k, int v) {

        tag = k;
        kind = 3;

        size = 4;

        payload = new Integer(v);

    }

    public Attribute(short k, short v) {

        tag = k;
        kind = 4;
        size = 2;

        payload = new Short(v);

    }

    /**
     * The text is encoded as UTF-8, with the platform default charset used if that throws, and is
     * then held as a kind 1 byte array that getString decodes again.
     */
    public Attribute(short k, String v) {

        tag = k;

        try {
            setBytes(v.getBytes("UTF-8"));
        } catch (Exception e) {
            setBytes(v.getBytes());
        }

    }

    public Attribute(short k, byte[] v) {

        tag = k;

        setBytes(v);

    }

    public final Byte getByte() {
        if (kind == 2) {
            return ((Byte) payload);
        } else if (kind == 1) {
            // A byte array gives its first element; an empty array throws
            // ArrayIndexOutOfBoundsException here.
            byte[] value = (byte[]) payload;
            return new Byte(value[0]);
        }
        return null;
    }

    public final Integer getInt() {
        if (kind == 3) {
            return (Integer) payload;
        } else if (kind == 1) {
            try {
                // Reads the first four bytes big-endian, so {0, 0, 1, 0} gives 256; fewer than
                // four bytes raise EOFException and the result is null; extra bytes are ignored.
                DataInputStream dos = new DataInputStream(
                        new ByteArrayInputStream((byte[]) payload));
                return new Integer(dos.readInt());
            } catch (IOException ioe) {
                return null;
            }
        }
        return null;
    }

    private Long getLong() {
        if (kind == 5) {
            return (Long) payload;
        } else if (kind == 1) {
            try {
                DataInputStream dos = new DataInputStream(
                        new ByteArrayInputStream((byte[]) payload));
                return new Long(dos.readLong());
            } catch (IOException ioe) {
                return null;
            }
        }
        return null;
    }

    public final Short getShort() {
        if (kind == 4) {
            return (Short) payload;
        } else if (kind == 1) {
            try {
                DataInputStream dos = new DataInputStream(
                        new ByteArrayInputStream((byte[]) payload));
                return new Short(dos.readShort());
            } catch (IOException ioe) {
                return null;
            }
        }
        return null;
    }

    public final String getString() {
        if (kind == 7) {
            return (String) payload;
        } else if (kind == 1) {
            try {
                return new String((byte[]) payload, "UTF-8");
            } catch (Exception e) {
                return new String((byte[]) payload);
            }
        }
        return null;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream daos = new DataOutputStream(baos);

        try {
            // Each kind is written in the big-endian layout the getters read, so new Attribute(t,
            // 256).toBytes() gives {0, 0, 1, 0}.
            switch (kind) {
                case 1:
                    byte[] b = (byte[]) payload;
                    daos.write(b, 0, b.length);
                    break;
                case 2:
                    daos.writeByte(getByte().byteValue());
                    break;
                case 3:
                    daos.writeInt(getInt().intValue());
                    break;
                case 4:
                    daos.writeShort(getShort().shortValue());
                    break;
                case 5:
                    daos.writeLong(getLong().longValue());
                    break;
                case 6:
                    break;
                case 7:
                    b = (getString().getBytes("UTF-8"));
                    daos.write(b, 0, b.length);
                    break;
            }
        } catch (IOException ioe) {
            // Any IOException yields null rather than partly written bytes.
            return null;
        }
        return baos.toByteArray();
    }

    private void setBytes(byte[] v) {
        kind = 1;
        // The copy means later changes to the caller's array don't reach the payload; a null array
        // throws NullPointerException.
        byte[] tmp = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            tmp[i] = v[i];
        }
        size = tmp.length;
        payload = tmp;
    }

}
