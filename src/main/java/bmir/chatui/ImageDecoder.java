package bmir.chatui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Utility class to decode GIF images.
 */
final class ImageDecoder {

    private byte[] data;
    private int dataLength;
    private int dataPosition;

    /**
     * Sized to hold the largest single read: a sub-block carries at most 255 bytes after its count
     * byte.
     */
    private int[] readBuffer = new int[280];

    /**
     * Starts at -1 so the first call to nextFrame reads the header, screen descriptor and global
     * color table.
     */
    private int currentFrame = -1;
    private int framesRequested = 0;
    private int transparentIndex = -1;

    private int colorCount = 0;
    private boolean hasGlobalColors = false;
    private int[] globalColors = null;

    private int frameWidth = 0;
    private int frameHeight = 0;
    private int localColorCount = 0;
    private boolean hasLocalColors = false;
    private boolean interlaced = false;
    private int[] localColors = null;

    private int blockRemaining = 0;
    private boolean endOfData;
    private int bufferIndex;
    private long bitBuffer;
    private int bitCount = 0;

    private static final int[] INTERLACE_INCREMENTS = { 8, 8, 4, 2 };
    private static final int[] INTERLACE_OFFSETS = { 0, 4, 2, 1 };

    // used for faster drawing
    private int runColor;
    private int runLength;
    private int runStart;

    /**
     * Constructor
     *
     * @param data - byte data for a GIF image
     */
    public ImageDecoder(byte[] data) {
        this.data = data;
        dataLength = this.data.length;
        dataPosition = 0;
    }

    /**
     * Determines whether there is enough data loaded to decode the next frame, if any.
     * @return Whether at least 16 bytes of data remain unread.
     */
    public final boolean hasEnoughData() {
        return dataLength - dataPosition >= 16;
    }

    /**
     * Notifies the <code>ImageDecoder</code> instance that we want to request more frames.
     */
    public final void requestFrame() {
        framesRequested++;
    }

    /**
     * @return The next <code>Image</code> in the GIF file, <code>null</code> if nothing else can be
     * decoded.
     */
    public final Image nextFrame() {
        // do nothing until we want at least one more frame
        if (framesRequested <= currentFrame) {
            // Calls are gated by requestFrame, except the first call, which may decode frame 0
            // with nothing requested.
            return null;
        }

        // first time that we've been called, check for header and
        // screen descriptor and color table
        if (currentFrame < 0) {
            // magic signature starts with 'GIF' and then 87a or 89a
            if (!(readBytes(6) && readBuffer[0] == 'G' && readBuffer[1] == 'I' && readBuffer[2] == 'F'
                  && readBuffer[3] == '8' && (readBuffer[4] == '7' || readBuffer[4] == '9')
                  && readBuffer[5] == 'a')) {
                return null;
            }

            boolean ok;

            // logical screen width
            // logical screen height
            if (!readBytes(7)) {
                ok = false;
            } else {
                // Byte 4 of the 7-byte screen descriptor holds the packed fields; the screen width
                // and height are read but never used.
                int flags = readBuffer[4];
                // The low 3 bits give the table size as a power of two: 0 gives 2 colors, 7 gives
                // 256.
                colorCount = 2 << (flags & 7);
                // global color table flag
                hasGlobalColors = hasFlag(flags, 128);
                globalColors = null;

                // global color table
                ok = !hasGlobalColors || readColorTable(colorCount, true);
            }

            if (!ok) {
                return null;
            }
        }

        // process frames or GIF trailer
        while (readBytes(1)) {
            int b = readBuffer[0];

            // GIF trailer
            if (b == 59) {
                return null;
            }

            // extension header
            if (b == 33) {
                if (!readBytes(1)) {
                    return null;
                }
                int extensionLabel = readBuffer[0];

                switch (extensionLabel) {
                    // graphic control extension
                    case 249:
                        // read the control block
                        int blockSize = readSubBlock();
                        // A continue inside this switch restarts the outer block loop and skips
                        // draining the remaining sub-blocks.
                        if (blockSize < 0) {
                            // unreadable block, go on with the next one
                            continue;
                        }

                        // transparent color flag
                        if (hasFlag(readBuffer[0], 1)) {
                            // Byte 3 of the control block is the transparent index. It stays set
                            // for later frames until another control extension changes it.
                            transparentIndex = readBuffer[3];
                        } else {
                            transparentIndex = -1;
                        }
                    break;

                }

                // read sub blocks until we reach size of zero
                while (readSubBlock() > 0)
                    ; // do nothing

                continue;
            }

            // frame header
            if (b == 44) {
                boolean ok;

                // read frame header
                if (!readBytes(9)) {
                    ok = false;
                } else {
                    // image width
                    frameWidth = readBuffer[4] | (readBuffer[5] << 8);
                    // image height
                    frameHeight = readBuffer[6] | (readBuffer[7] << 8);

                    // image packed settings
                    int packed = readBuffer[8];

                    // local color table flag
                    hasLocalColors = hasFlag(packed, 128);
                    // size of local color table
                    localColorCount = 2 << (packed & 7);
                    interlaced = hasFlag(packed, 64);
                    localColors = null;

                    ok = !hasLocalColors || readColorTable(localColorCount, false);
                }

                if (!ok) {
                    return null;
                }
            } else {
                // unknown block
                continue;
            }

            // frame data
            int interlacePass = 0;
            // LZW codes are at most 12 bits, so the tables hold 4096 entries. The stack can take
            // one full chain plus the extra pixels pushed for a code.
            int[] prefix = new int[4096];
            int[] suffix = new int[4096];
            int[] pixelStack = new int[8192];

            // Stays null when the code size byte is missing or out of range, yet the frame is
            // still counted below.
            Image frame = null;

            /*
             * GIF has a variable LZW minimum code size which can range from 2 to 8 bits per entry.
             * This is the minimum number of bits needed to represent the color table, a GIF only
             * has colors of powers of 2 (2, 4, ... 256).
             */
            if (readBytes(1) && readBuffer[0] < 12) {
                // image is initialised once we know that there is frame data
                int minCodeSize = readBuffer[0];

                // A new mutable image starts filled with white.
                frame = Image.createImage(frameWidth, frameHeight);
                Graphics g = frame.getGraphics();

                int[] imageColors = globalColors;
                if (hasLocalColors) {
                    imageColors = localColors;
                }
                // The table is copied so the transparent entry does not leak into the shared
                // global table used by later frames.
                if (transparentIndex >= 0 && imageColors != null && transparentIndex < imageColors.length) {
                    int[] frameColors = new int[imageColors.length];
                    System.arraycopy(imageColors, 0, frameColors, 0, frameColors.length);
                    imageColors = frameColors;
                    // setColor ignores the top byte, so transparent pixels are painted white, the
                    // same as the image fill.
                    imageColors[transparentIndex] = 0x00FFFFFF;
                }

                // Example: a minimum code size of 8 gives clear code 256, end code 257, first free
                // entry 258 and 9-bit codes.
                int clearCode = 1 << minCodeSize;
                int endCode = clearCode + 1;
                int nextCode = clearCode + 2;
                int bits = minCodeSize + 1;
                int currentSize = 0;
                int oldPrefix = -1;
                int oldSuffix;
                int readCode;
                int firstCode = -1;

                // creating code suffix
                for (int i = 0; i < clearCode; i++) {
                    suffix[i] = i;
                }

                // reset Bit Reading Vars
                bitCount = 0;
                blockRemaining = 0;
                bitBuffer = 0;
                endOfData = false;
                bufferIndex = -1;

                // row currently drawn, differs from the row count when interlaced
                int frameYPos = 0;

                // start LZW decoder
                decode:
                for (int drawY = 0; drawY < frameHeight; drawY++) {

                    int drawX = 0;
                    while (drawX < frameWidth) {

                        // only do decode when we have exhausted the code stack
                        if (currentSize == 0) {

                            //readCode() function
                            boolean noData = false;
                            // need more bits to read
                            while (bitCount < bits) {
                                if (endOfData) {
                                    noData = true;
                                    break;
                                }

                                // end of block
                                if (blockRemaining == 0) {
                                    blockRemaining = readSubBlock();
                                    bufferIndex = 0;

                                    // A zero-length terminator or a truncated sub-block ends the
                                    // code stream for this frame.
                                    if (blockRemaining <= 0) {
                                        endOfData = true;
                                        break;
                                    }
                                }

                                // reading next byte
                                bitBuffer += readBuffer[bufferIndex] << bitCount;
                                bufferIndex++;
                                bitCount += 8;
                                blockRemaining--;
                            }

                            int result;
                            if (noData) {
                                result = -1;
                            } else {
                                // Takes the low bits as the code. Example: with 9 bits the mask is
                                // 0x1FF.
                                result = (int) bitBuffer & ((1 << bits) - 1);
                                bitBuffer >>= bits;
                                bitCount -= bits;
                            }

                            readCode = result;
                            // no more data
                            if (readCode < 0) {
                                // finished
                                break decode;
                            }

                            // invalid code or EOI, might be Clear Code
                            if (readCode > nextCode || readCode == endCode) {
                                // finished
                                break decode;
                            } else if (readCode == clearCode) {
                                // resetting table in case of clear code
                                // number of bits per code
                                bits = minCodeSize + 1;
                                // next available table position
                                nextCode = clearCode + 2;
                                oldPrefix = -1;
                                // The stack is still empty, so the loop reads the next code
                                // without drawing.
                                continue;

                            } else if (oldPrefix == -1) {
                                // first code after a reset is one of the entries
                                // that was originally in the table
                                pixelStack[currentSize++] = suffix[readCode];
                                oldPrefix = readCode;
                                firstCode = readCode;
                                continue;
                            }

                            // LZW-magic: increase current prefix, suffix
                            oldSuffix = readCode;
                            // The code is not in the table yet: its string is the previous string
                            // plus that string's first pixel.
                            if (oldSuffix == nextCode) {
                                // adding missing entry
                                pixelStack[currentSize++] = firstCode;
                                oldSuffix = oldPrefix;
                            }

                            // traverse to next lower level
                            while (oldSuffix > clearCode) {
                                pixelStack[currentSize++] = suffix[oldSuffix];
                                oldSuffix = prefix[oldSuffix];
                            }

                            // finally use the last pixel
                            // lowest-level descendant remaining
                            firstCode = suffix[oldSuffix];
                            // Once the table holds 4096 entries, decoding of this frame stops.
                            if (nextCode >= 4096) {
                                // finished
                                break decode;
                            }

                            // push it on the stack
                            pixelStack[currentSize++] = firstCode;

                            // adding new entry to table
                            prefix[nextCode] = oldPrefix;
                            suffix[nextCode] = firstCode;
                            nextCode++;

                            // variable code size
                            if (nextCode >= (1 << bits)) {
                                if (nextCode < 4096) {
                                    bits++;
                                }
                            }

                            // this prefix/suffix was read
                            oldPrefix = readCode;
                        }

                        // keep writing pixels
                        if ((readCode = pixelStack[--currentSize]) < 0
                                || imageColors == null || readCode >= imageColors.length) {
                            // finished
                            break decode;
                        }

                        // Same-colored neighbors in a row are merged into one drawLine call. Each
                        // row starts a new run.
                        if (drawX == 0) {
                            runLength = 0;
                            runColor = imageColors[readCode];
                            runStart = 0;
                        } else if (runColor != imageColors[readCode]) {
                            g.setColor(runColor);
                            // drawLine includes both end points, so this covers runLength + 1
                            // pixels.
                            g.drawLine(runStart, frameYPos, runStart + runLength, frameYPos);
                            runLength = 0;
                            runColor = imageColors[readCode];
                            runStart = drawX;

                            // A new color on the last column cannot be flushed by a later pixel,
                            // so it is drawn at once.
                            if (drawX == frameWidth - 1) {
                                g.setColor(imageColors[readCode]);
                                g.drawLine(drawX, frameYPos, drawX, frameYPos);
                            }
                        } else {
                            runLength++;
                            if (drawX == frameWidth - 1) {
                                g.setColor(runColor);
                                g.drawLine(runStart, frameYPos, runStart + runLength, frameYPos);
                            }
                        }
                        drawX++;
                    }

                    if (interlaced) {

                        // need a scale up if interlaced
                        frameYPos += INTERLACE_INCREMENTS[interlacePass];
                        // A loop, because on short frames a whole pass can have no rows: its
                        // offset is already at or past the height.
                        while (frameYPos >= frameHeight) {
                            interlacePass++;
                            if (interlacePass > 3) {
                                // finished
                                break decode;
                            }
                            frameYPos = INTERLACE_OFFSETS[interlacePass];
                        }

                    } else {
                        frameYPos++;
                    }
                }
            }

            // count the decoded frame
            currentFrame++;
            if (currentFrame >= framesRequested) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Releases the data collected by this object.
     */
    public final void release() {
        // After this, nextFrame must not be called: reads dereference data and readBuffer.
        data = null;
        readBuffer = null;
        globalColors = null;
        localColors = null;
    }

    /**
     * Determines whether a flag is set, assuming 0 is the LSB.
     * @param flags An integer that contains flags.
     * @param flagToCheck A flag to check for in <code>flags</code>.
     * @return Whether <code>flagToCheck</code> is a set flag in <code>flags</code>.
     */
    private static final boolean hasFlag(int flags, int flagToCheck) {
        return (flags & flagToCheck) == flagToCheck;
    }

    /**
     * Reads the next <code>numColors</code> colors in the GIF as RGB triplets as a color table.
     * @param numColors The number of colors to decode.
     * @param isGlobalTable Whether to store this as the global color table.
     * @return Whether the GIF data is still usable.
     */
    private boolean readColorTable(int numColors, boolean isGlobalTable) {
        int[] colors = new int[numColors];
        boolean usable = true;
        for (int i = 0; usable && i < numColors; i++) {
            if (!readBytes(3)) {
                usable = false;
            } else {
                // Builds an opaque ARGB value from the R, G and B bytes.
                colors[i] = 0xFF000000 | (readBuffer[0] << 16) | (readBuffer[1] << 8) | readBuffer[2];
            }
        }
        if (usable) {
            if (isGlobalTable) {
                globalColors = colors;
            } else {
                localColors = colors;
            }
        }
        return usable;
    }

    /**
     * Reads a singular sub-block of the GIF into <code>readBuffer</code>.
     * @return The size of the sub-block read, -1 if it could not be read.
     */
    private int readSubBlock() {
        if (!readBytes(1)) {
            return -1;
        }
        int count = readBuffer[0];
        // A count of 0 returns 0 without reading more. A truncated block returns -1.
        return count == 0 || readBytes(count) ? count : -1;
    }

    /**
     * Reads the next <code>byteCount</code> bytes from data into <code>readBuffer</code>.
     * @param byteCount The number of bytes to read into <code>readBuffer</code>.
     * @return Whether <code>byteCount</code> bytes were read.
     */
    private boolean readBytes(int byteCount) {
        // Nothing is read unless the whole request fits. On failure dataPosition stays unchanged.
        if (dataPosition + byteCount >= dataLength) {
            return false;
        }
        for (int i = 0; i < byteCount; i++) {
            int j;
            // Converts a signed Java byte to 0..255, for example -1 becomes 255.
            if ((j = data[dataPosition + i]) >= 0) {
                readBuffer[i] = j;
            } else {
                readBuffer[i] = 256 + j;
            }
        }
        dataPosition += byteCount;
        return true;
    }
}
