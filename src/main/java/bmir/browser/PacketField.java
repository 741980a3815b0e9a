/*
 * Holds one keyed value for a binary packet and converts it to bytes. Each field has a short key,
 * a type tag and a size in bytes. The byte, int and short constructors store typed values, while
 * the string and byte-array constructors store a copied byte array under tag 1. The getters return
 * the value when the tag matches, decode it big-endian from raw bytes under tag 1, and otherwise
 * return null; toBytes writes the value out with DataOutputStream.
 */
package bmir.browser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketField
{
    public short key;
    /**
     * size is the length in bytes of the value toBytes writes, and it also sets that buffer's
     * starting capacity.
     */
    public int size;
    /**
     * Tags as used here: 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string; value holds the
     * matching wrapper object, or a byte[] for tag 1.
     */
    private byte typeTag;
    private Object value;

    public PacketField(short k, byte byteVal)
    {
        key = k;
        typeTag = 2;
        size = 1;
        value = new Byte(byteVal);
    }

    public PacketField(short k, int intVal)
    {
        key = k;
        typeTag = 3;
        size = 4;
        value = new Integer(intVal);
    }

    public PacketField(short k, short shortVal)
    {
        key = k;
        typeTag = 4;
        size = 2;
        value = new Short(shortVal);
    }

    /**
     * The string is stored as its UTF-8 bytes under tag 1; if that encoding throws, the platform
     * default encoding is used instead.
     */
    public PacketField(short k, String valString)
    {
        key = k;
        try
        {
            byte[] buf = null;
            buf = valString.getBytes("UTF-8");
            setBytes(buf);
        } catch (Exception e)
        {
            setBytes(valString.getBytes());
        }
    }

    public PacketField(short k, byte[] valBytes)
    {
        key = k;
        setBytes(valBytes);
    }

    public final Byte getByte()
    {
        if (typeTag == 2)
        {
            return (Byte)value;
        } else if (typeTag == 1)
        {
            byte val = ((byte[])value)[0];
            return new Byte(val);
        } else
        {
            return null;
        }
    }

    public final Integer getInt()
    {
        if (typeTag == 3)
        {
            return (Integer)value;
        } else if (typeTag == 1)
        {
            try
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
                int val = dis.readInt();
                return new Integer(val);
            } catch (IOException ioe)
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    private Long getLong()
    {
        if (typeTag == 5)
        {
            return (Long)value;
        } else if (typeTag == 1)
        {
            try
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
                long val = dis.readLong();
                return new Long(val);
            } catch (IOException ioe)
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    public final Short getShort()
    {
        if (typeTag == 4)
        {
            return (Short)value;
        } else if (typeTag == 1)
        {
            try
            {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte[])value));
                short val = dis.readShort();
                return new Short(val);
            } catch (IOException ioe)
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    public final String getString()
    {
        if (typeTag == 7)
        {
            return (String)value;
        } else if (typeTag == 1)
        {
            try
            {
                return new String((byte[])value, "UTF-8");
            } catch (Exception e)
            {
                return new String((byte[])value);
            }
        } else
        {
            return null;
        }
    }

    /**
     * Writes only the value, big-endian, with no key or length header, so an int field holding 258
     * yields {0, 0, 1, 2}. Raw and string fields are written as their bytes, a tag with no case
     * gives an empty array, and an IOException gives null.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(baos);

        try
        {
            switch (typeTag)
            {
                case 1:
                {
                    byte[] buf = (byte[])value;
                    dos.write(buf, 0, buf.length);
                    break;
                }
                case 2:
                {
                    dos.writeByte(getByte().byteValue());
                    break;
                }
                case 3:
                {
                    dos.writeInt(getInt().intValue());
                    break;
                }
                case 5:
                {
                    dos.writeLong(getLong().longValue());
                    break;
                }
                case 4:
                {
                    dos.writeShort(getShort().shortValue());
                    break;
                }
                case 7:
                {
                    byte[] buf = getString().getBytes("UTF-8");
                    dos.write(buf, 0, buf.length);
                    break;
                }
            }
        } catch (IOException ioe)
        {
            return null;
        }

        return baos.toByteArray();
    }

    /**
     * Copies the caller's array so later changes to it do not alter the field, and sets size to
     * its length.
     */
    private void setBytes(byte[] valBytes)
    {
        typeTag = 1;
        byte[] buf = new byte[valBytes.length];
        System.arraycopy(valBytes, 0, buf, 0, valBytes.length);
        size = buf.length;
        value = buf;
    }
}
