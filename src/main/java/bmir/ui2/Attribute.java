/*
 * Wraps a value under a short tag as a typed payload with a byte size, and converts it back to
 * typed views or to a big-endian byte array. The byte, int and short constructors store a boxed
 * value with matching kind and size. The String and byte[] constructors go through storeBytes,
 * which keeps a private copy and marks the payload as raw. The as* accessors return the boxed
 * value when the kind matches, decode raw bytes with DataInputStream for kind 1, and return null
 * otherwise. toBytes serializes by kind.
 */
package bmir.ui2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Attribute {
    
    // 1: raw bytes, 2: byte, 3: int, 4: short, 5: long, 7: string.
    private byte kind;
    
    public short tag;
    
    /**
     * Payload length in bytes: 1, 4 or 2 for the boxed constructors, or the copied array length
     * for raw data; toBytes uses it as the output buffer's starting capacity.
     */
    public int size;
    
    /**
     * Holds a Byte, Integer or Short for kinds 2, 4 and 3, or a private byte array for kind 1.
     */
    private Object payload;
    
    public Attribute(short tag, byte value) {
        
        this.tag = tag;
        kind = 2;
        size = 1;
        payload = new Byte(value);
    }
    
    public Attribute(short tag, int value) {
        
        this.tag = tag;
        kind = 3;
        size = 4;
        payload = new Integer(value);
    }    
    
    public Attribute(short tag, short value) {
        
        this.tag = tag;
        kind = 4;
        size = 2;
        payload = new Short(value);
    }
    
    public Attribute(short tag, String value) {
        
        this.tag = tag;
        
        // Strings are kept as raw UTF-8 bytes, so asString decodes them back; if UTF-8 encoding
        // throws, the platform default charset is used instead.
        try {
            storeBytes(value.getBytes("UTF-8"));
        } catch (Exception e) {
            storeBytes(value.getBytes());
        }
    }
    
    public Attribute(short tag, byte[] value) {
        
        this.tag = tag;
        storeBytes(value);
    }
    
    public final Byte asByte() {
        if (kind == 2) return (Byte)payload;
        else if (kind == 1) { 
            byte[] buffer = (byte[])payload; 
            // For raw data only the first byte is returned.
            return new Byte(buffer[0]);
        }
        return null;
    }
    
    public final Integer asInt() {
        if (kind == 3) return (Integer)payload;
        else if (kind == 1) {
            try {
                DataInputStream dis = 
                    new DataInputStream(new ByteArrayInputStream((byte[])payload));
                // Reads the first four raw bytes big-endian, so {0,0,1,0} gives 256; fewer than
                // four bytes raises EOFException, an IOException, and the result is null.
                return new Integer(dis.readInt());
                
            } catch (IOException ioe) {
                return null;
            }
        }
        
        return null;
    }
    
    private Long asLong() {
        if (kind == 5) return (Long)payload;
        else if (kind == 1) {
            try {
                DataInputStream dis = 
                    new DataInputStream(new ByteArrayInputStream((byte[])payload));
                // Needs at least eight raw bytes; fewer gives null.
                return new Long(dis.readLong());
                
            } catch (IOException ioe) {
                return null;
            }
        }
        return null;
    }
    
    public final Short asShort() {
        if (kind == 4) return (Short)payload;
        else if (kind == 1) {
            try {
                DataInputStream dis = 
                    new DataInputStream(new ByteArrayInputStream((byte[])payload));
                // Reads the first two raw bytes big-endian; fewer than two gives null.
                return new Short(dis.readShort());
                
            } catch (IOException ioe) {
                return null;
            }
        }
        
        return null;
    }

    public final String asString() {
        if (kind == 7) return (String)payload;
        else if (kind == 1) {
            
            try {
                // Raw bytes are decoded as UTF-8, falling back to the platform charset.
                return new String((byte[])payload, "UTF-8");
            } catch (Exception e) {
                return new String((byte[])payload);
            }
        }
        
        return null;
    }
        
    /**
     * Writes only the payload, not the tag, in DataOutputStream's big-endian form: an int takes 4
     * bytes and a short 2, so Attribute(t, (short)258) yields {1, 2}. Raw bytes are copied out
     * unchanged. Any IOException makes the result null.
     */
    public final byte[] toBytes() {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream(size);
        DataOutputStream dos = new DataOutputStream(baos);
        
        try {
        
        switch (kind) {
            case 2:
                dos.writeByte(asByte().byteValue());
                break;
            case 1:
                byte[] buffer = (byte[])payload;
                dos.write(buffer, 0, buffer.length);
                break;
            case 3:
                dos.writeInt(asInt().intValue());
                break;
            case 5:
                dos.writeLong(asLong().longValue());
                break;
            case 4:
                dos.writeShort(asShort().shortValue());
                break;
            case 7:
                byte[] array = asString().getBytes("UTF-8");
                dos.write(array, 0, array.length);
                break;
        }
        
        } catch (IOException ioe) {
            return null;
        }

        return baos.toByteArray();
    }
    
    /**
     * Copying means later changes to the caller's array don't alter this payload; a null buffer
     * throws NullPointerException on buffer.length.
     */
    private void storeBytes(byte[] buffer) {
        
        kind = 1;
        byte[] data = new byte[buffer.length];
        System.arraycopy(buffer, 0, data, 0, buffer.length);
        size = data.length;
        payload = data;
    }
    
}
