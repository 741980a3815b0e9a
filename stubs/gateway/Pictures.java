// Part of the stand-in for the chat gateway (see Gateway.java): the small images it hands out,
// made here as palette pixels and written as PNG or GIF.
package gateway;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Pictures {

    private static final String[] DIGITS = {
        "111101101101111", "010110010010111", "111001111100111", "111001111001111",
        "101101111001001", "111100111001111", "111100111101111", "111001010010010",
        "111101111101111", "111101111001111" };

    /** The registration security code as a PNG: digits in a 3x5 font, scaled 4x, some noise. */
    static byte[] code(String digits, Random rnd) {
        int s = 4, w = 4 + digits.length() * 16, h = 28;
        byte[] px = new byte[w * h];
        for (int i = 0; i < px.length / 9; i++) px[rnd.nextInt(px.length)] = 2;
        for (int d = 0; d < digits.length(); d++) {
            String glyph = DIGITS[digits.charAt(d) - '0'];
            int x0 = 4 + d * 16, y0 = 4 + rnd.nextInt(3);
            for (int i = 0; i < 15; i++)
                if (glyph.charAt(i) == '1')
                    fill(px, w, x0 + (i % 3) * s, y0 + (i / 3) * s, s, s, (byte) 1);
        }
        return png(w, h, px, new int[] { 0xFFFFFF, 0x203080, 0xB0B0C0 });
    }

    /** A blank placeholder emoticon of the given size (PNG). */
    static byte[] blank(int size) {
        byte[] px = new byte[size * size];
        fill(px, size, 1, 1, size - 2, size - 2, (byte) 1);
        return png(size, size, px, new int[] { 0x808080, 0xFFF4B0 });
    }

    /** A 40x40 GIF picture of a name: a mirrored 5x5 pattern in a colour taken from the name. */
    static byte[] avatar(String name) {
        int hash = name.hashCode(), w = 40;
        byte[] px = new byte[w * w];
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 3; x++)
                if (((hash >>> (y * 3 + x)) & 1) != 0) {
                    fill(px, w, x * 8, y * 8, 8, 8, (byte) 1);
                    fill(px, w, (4 - x) * 8, y * 8, 8, 8, (byte) 1);
                }
        int colour = 0x404040 | ((hash >>> 8) & 0xBFBFBF);
        return gif(w, w, px, new int[] { 0xFFFFFF, colour });
    }

    private static void fill(byte[] px, int w, int x, int y, int fw, int fh, byte v) {
        for (int j = y; j < y + fh; j++)
            for (int i = x; i < x + fw; i++)
                if (i >= 0 && i < w && j >= 0 && j * w + i < px.length) px[j * w + i] = v;
    }

    /** Indexed 8-bit PNG. */
    static byte[] png(int w, int h, byte[] px, int[] palette) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            d.writeInt(w); d.writeInt(h); d.write(new byte[] { 8, 3, 0, 0, 0 });
            chunk(out, "IHDR", b.toByteArray());
            b.reset();
            for (int c : palette) { b.write(c >> 16); b.write(c >> 8); b.write(c); }
            chunk(out, "PLTE", b.toByteArray());
            b.reset();
            for (int y = 0; y < h; y++) { b.write(0); b.write(px, y * w, w); }
            Deflater z = new Deflater();
            z.setInput(b.toByteArray());
            z.finish();
            ByteArrayOutputStream zb = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            while (!z.finished()) zb.write(buf, 0, z.deflate(buf));
            chunk(out, "IDAT", zb.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes("US-ASCII"));
        crc.update(data);
        out.writeInt(data.length);
        out.writeBytes(type);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    /**
     * GIF with a 16-colour table. The LZW data is written uncompressed: 5-bit literal codes with a
     * clear code often enough that the code width never grows.
     */
    static byte[] gif(int w, int h, byte[] px, int[] palette) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('G'); out.write('I'); out.write('F'); out.write('8'); out.write('7'); out.write('a');
        le(out, w); le(out, h);
        out.write(0xF3); out.write(0); out.write(0);
        for (int i = 0; i < 16; i++) {
            int c = i < palette.length ? palette[i] : 0;
            out.write(c >> 16); out.write(c >> 8); out.write(c);
        }
        out.write(','); le(out, 0); le(out, 0); le(out, w); le(out, h); out.write(0);
        final int min = 4, clear = 1 << min, width = min + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int acc = 0, bits = 0, run = 0;
        int[] codes = new int[px.length * 2 + 2];
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if (run == 0) codes[n++] = clear;
            codes[n++] = px[i] & 0x0F;
            run = (run + 1) % (clear - 3);
        }
        codes[n++] = clear + 1;
        for (int i = 0; i < n; i++) {
            acc |= codes[i] << bits;
            bits += width;
            while (bits >= 8) { data.write(acc & 0xFF); acc >>>= 8; bits -= 8; }
        }
        if (bits > 0) data.write(acc & 0xFF);
        out.write(min);
        byte[] d = data.toByteArray();
        for (int off = 0; off < d.length; off += 255) {
            int len = Math.min(255, d.length - off);
            out.write(len);
            out.write(d, off, len);
        }
        out.write(0);
        out.write(';');
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int v) {
        out.write(v & 0xFF);
        out.write((v >> 8) & 0xFF);
    }
    /** Width and height of a PNG, GIF or JPEG picture; 120x90 when they cannot be read. */
    static int[] size(byte[] d) {
        try {
            if (d.length > 24 && d[0] == (byte) 0x89 && d[1] == 'P')
                return new int[] { be(d, 16, 4), be(d, 20, 4) };
            if (d.length > 10 && d[0] == 'G' && d[1] == 'I')
                return new int[] { (d[6] & 0xFF) | (d[7] & 0xFF) << 8, (d[8] & 0xFF) | (d[9] & 0xFF) << 8 };
            for (int i = 2; i + 9 < d.length; ) {
                if (d[i] != (byte) 0xFF) break;
                int marker = d[i + 1] & 0xFF;
                if (marker >= 0xC0 && marker <= 0xC3) return new int[] { be(d, i + 7, 2), be(d, i + 5, 2) };
                i += 2 + be(d, i + 2, 2);
            }
        } catch (RuntimeException e) {
            // unreadable: fall through
        }
        return new int[] { 120, 90 };
    }

    private static int be(byte[] d, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v = v << 8 | (d[off + i] & 0xFF);
        return v;
    }
}
