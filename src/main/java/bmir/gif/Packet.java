package bmir.gif;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A protocol packet: a type and a list of Attribute records.
 *
 * Byte form (big-endian): short type, short session id, int byte count of the record section,
 * then each record as short key, int value length, value bytes.
 */
public final class Packet {

    public short type;
    private short sessionId;
    private Vector records = new Vector();

    public Packet() {
    }

    public Packet(short type) {
        this.type = type;
    }

    public final short getType() {
        return type;
    }

    public final short getSessionId() {
        return sessionId;
    }

    public final Packet setSessionId(short sessionId) {
        this.sessionId = sessionId;
        return this;
    }

    /**
     * Adds a record, or replaces the one with the same key (ChatCanvas re-sets fields this way).
     */
    public final void addRecord(Attribute record) {
        // Keys stay unique here: a record with a known key takes the old one's place and position,
        // so order is kept.
        for (int i = 0; i < records.size(); i++) {
            if (((Attribute) records.elementAt(i)).tag == record.tag) {
                records.setElementAt(record, i);
                return;
            }
        }
        records.addElement(record);
    }

    /**
     * The record with the given key, or null.
     */
    public final Attribute getRecord(short key) {
        for (int i = 0; i < records.size(); i++) {
            Attribute record = (Attribute) records.elementAt(i);
            if (record.tag == key) {
                return record;
            }
        }
        return null;
    }

    public final String getRecordString(short key) {
        Attribute record = getRecord(key);
        return record == null ? null : record.getString();
    }

    public final Integer getRecordInt(short key) {
        Attribute record = getRecord(key);
        return record == null ? null : record.getInt();
    }

    public final Short getRecordShort(short key) {
        Attribute record = getRecord(key);
        return record == null ? null : record.getShort();
    }

    public final Byte getRecordByte(short key) {
        Attribute record = getRecord(key);
        return record == null ? null : record.getByte();
    }

    public final byte[] getRecordBytes(short key) {
        Attribute record = getRecord(key);
        return record == null ? null : record.toBytes();
    }

    /**
     * The record section is built first because its byte count goes before it. One record with a
     * 3-byte value makes a 9-byte section (2 + 4 + 3) and a 17-byte packet.
     */
    public final byte[] toBytes() {
        try {
            ByteArrayOutputStream section = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(section);
            for (int i = 0; i < records.size(); i++) {
                Attribute record = (Attribute) records.elementAt(i);
                byte[] value = record.toBytes();
                out.writeShort(record.tag);
                out.writeInt(value.length);
                out.write(value, 0, value.length);
            }
            out.flush();

            // Eight bytes of header: two shorts and an int.
            ByteArrayOutputStream whole = new ByteArrayOutputStream(section.size() + 8);
            out = new DataOutputStream(whole);
            out.writeShort(type);
            out.writeShort(sessionId);
            out.writeInt(section.size());
            out.write(section.toByteArray());
            out.flush();
            return whole.toByteArray();
        } catch (IOException e) {
            // Writes to in-memory streams do not fail in practice; if one did, the result is null.
            return null;
        }
    }

    public final void writeTo(OutputStream out) throws IOException {
        out.write(toBytes());
        out.flush();
    }

    /**
     * Reads one packet into this one; blocks until it is whole and throws on end of stream.
     */
    public final void parse(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        type = din.readShort();
        sessionId = din.readShort();
        // The whole section is read before any record; readFully throws EOFException if the stream
        // ends first.
        byte[] section = new byte[din.readInt()];
        din.readFully(section);

        // Old records are dropped only after the section is read whole, though type and session id
        // are overwritten already.
        records = new Vector();
        DataInputStream recordIn = new DataInputStream(new ByteArrayInputStream(section));
        // available() on a byte array stream is exactly what is left; a record cut short throws
        // EOFException.
        while (recordIn.available() > 0) {
            short key = recordIn.readShort();
            byte[] value = new byte[recordIn.readInt()];
            recordIn.readFully(value);
            // Unlike addRecord, parsing keeps repeated keys; getRecord then finds the first.
            records.addElement(new Attribute(key, value));
        }
    }

    /**
     * All packets in a buffer, such as an HTTP response body; an empty buffer gives none.
     */
    public static Packet[] parseAll(byte[] data) throws IOException {
        Vector packets = new Vector();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        // A trailing partial packet throws, and no packet of the buffer is returned.
        while (in.available() > 0) {
            Packet packet = new Packet();
            packet.parse(in);
            packets.addElement(packet);
        }
        Packet[] result = new Packet[packets.size()];
        packets.copyInto(result);
        return result;
    }
}
