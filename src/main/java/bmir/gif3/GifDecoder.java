/*
 * Decodes GIF data held in a byte array into one mutable MIDP Image and draws each decoded frame
 * over the previous one. On its first call, nextFrame checks the header and reads the logical
 * screen descriptor. It then walks the blocks: a graphic control extension sets the transparent
 * index, other extensions are skipped, and each image descriptor is LZW-decoded and drawn as
 * horizontal runs of one colour. requestFrame raises frameLimit, and nextFrame keeps decoding
 * frames until frameIndex reaches that limit. All readers share the dataPosition cursor and
 * readBuffer.
 */
package bmir.gif3;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GifDecoder {
    
    /**
     * Index of the last decoded frame; -1 means the header has not been accepted yet, so nextFrame
     * must read it first.
     */
    private int frameIndex = -1;
    /**
     * Scratch buffer that readBytes fills with unsigned values 0..255; it is large enough for the
     * largest sub-block of 255 bytes.
     */
    private int[] readBuffer = new int[140 * 2];
    /**
     * Palette index that a graphic control extension marked as transparent, or -1 for none; it
     * applies to every later image until another such extension changes it.
     */
    private int transparentIndex = -1;
    private int globalColorTableSize = 0;
    private boolean hasGlobalColorTable = false;
    private int[] globalColorTable = null;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private int imageLeft = 0;
    private int imageTop = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private Image screenImage = null;
    private int localColorTableSize = 0;
    private boolean hasLocalColorTable = false;
    private boolean interlaced = false;
    private int[] localColorTable = null;
    /**
     * The next five fields are the LZW bit reader's state. They are reset before each image, and
     * their sub-block bytes sit in readBuffer starting at blockPosition.
     */
    private int blockRemaining = 0;
    private boolean endOfData = false;
    private int blockPosition;
    private long bitBuffer;
    private int bitCount = 0;
    private static final int[] INTERLACE_INC = new int[]{8, 8, 4, 2};
    private static final int[] INTERLACE_START;
    /**
     * Number of frames nextFrame may advance to; each requestFrame lets it decode one more frame.
     */
    private int frameLimit = 0;
    
    private int dataLength;
    private int dataPosition;
    private byte[] data;
    
    /**
     * Pending horizontal run on the current row: its colour, its start column and its length minus
     * one (the drawLine end offset).
     */
    private int runColor;
    private int runLength;
    private int runStart;
    
    public GifDecoder(byte[] d) {
        this.data = d;
        this.dataLength = this.data.length;
        this.dataPosition = 0;
    }
    
    /**
     * True while at least 16 unread bytes remain after the cursor.
     */
    public final boolean hasMinimumData() {
        return this.dataLength - this.dataPosition >= 16;
    }
    
    public final void requestFrame() {
        ++this.frameLimit;
    }
    
    /**
     * Decodes frames until frameIndex reaches frameLimit and returns the shared screen image. It
     * returns null when the limit is already reached, when the data is malformed or runs out, or
     * at the trailer. Example: with frameLimit 0, the first call decodes frame 0 and returns it;
     * later calls return null until requestFrame raises the limit to 1.
     */
    public final Image nextFrame() {
        int iFrameLimit = this.frameLimit;
        if(iFrameLimit <= this.frameIndex) {
            return null;
        } else {
            if(this.frameIndex < 0) {

                // read header
                boolean bHeader;

                // Accepts only the six-byte signatures GIF87a and GIF89a.
                if(!this.readBytes(6)) {
                    bHeader = false;
                } else if(this.readBuffer[0] == 'G'
                        && this.readBuffer[1]== 'I'
                        && this.readBuffer[2] == 'F'
                        && this.readBuffer[3] == '8'
                        && (this.readBuffer[4] == '7' || this.readBuffer[4] == '9')
                        && this.readBuffer[5] == 'a') {
                    bHeader = true;
                } else {
                    bHeader = false;
                }

                if(!bHeader) {
                    return null;
                }

                // read logical screen desc
                if(!this.readBytes(7)) {
                    bHeader = false;
                } else {
                    // Little-endian 16-bit value: bytes 0x40, 0x01 give 0x40 | 0x100 = 320.
                    this.screenWidth = this.readBuffer[0] | this.readBuffer[1] << 8 & '\uff00';
                    this.screenHeight = this.readBuffer[2] | this.readBuffer[3] << 8 & '\uff00';
                    // The low three bits n give 2 << n entries; for example, n = 7 gives 256.
                    this.globalColorTableSize = 2 << (this.readBuffer[4] & 7);
                    this.hasGlobalColorTable = hasFlag(this.readBuffer[4], 128);
                    this.globalColorTable = null;
                    // Without the global flag, the table stays null, and an image that also lacks
                    // a local table makes nextFrame return null.
                    bHeader = !this.hasGlobalColorTable || this.readColorTable(this.globalColorTableSize, true);
                }

                if(!bHeader) {
                    return null;
                }
            }

            // Reads one block-introducer byte at a time. Bytes that are not 0x3B, 0x21 or 0x2C are
            // ignored, and running out of data ends the loop with null.
            while(this.readBytes(1)) {
                if(this.readBuffer[0] == 59) {
                    return null;
                }

                // 0x21 introduces an extension; the next byte is its label.
                if(this.readBuffer[0] == 33) {
                    if(!this.readBytes(1)) {
                        return null;
                    }

                    // 0xF9 is the graphic control extension. Its first sub-block holds the packed
                    // flags in byte 0 and the transparent index in byte 3.
                    if(this.readBuffer[0] == 249) {
                        // graphic control extension
                        if(this.readBlock() < 0) {
                            continue;
                        }

                        if((this.readBuffer[0] & 1) != 0) {
                            this.transparentIndex = this.readBuffer[3];
                        } else {
                            this.transparentIndex = -1;
                        }
                    }

                    // skip the remaining sub-blocks
                    while(this.readBlock() > 0) {
                        ;
                    }
                } else if(this.readBuffer[0] == 44) {
                    // Image descriptor: left, top, width, height (little-endian) and a packed
                    // byte. In that byte, 0x80 marks a local table, 0x40 marks interlacing and the
                    // low three bits give the table size.
                    boolean bContinue = this.readBytes(9);
                    if(bContinue) {
                        this.imageLeft = this.readBuffer[0] | this.readBuffer[1] << 8 & '\uff00';
                        this.imageTop = this.readBuffer[2] | this.readBuffer[3] << 8 & '\uff00';
                        this.imageWidth = this.readBuffer[4] | this.readBuffer[5] << 8 & '\uff00';
                        this.imageHeight = this.readBuffer[6] | this.readBuffer[7] << 8 & '\uff00';
                        this.hasLocalColorTable = hasFlag(this.readBuffer[8], 128);
                        this.localColorTableSize = 2 << (this.readBuffer[8] & 7);
                        this.interlaced = hasFlag(this.readBuffer[8], 64);
                        this.localColorTable = null;
                        bContinue = !this.hasLocalColorTable || this.readColorTable(this.localColorTableSize, false);
                    }

                    if(!bContinue) {
                        return null;
                    }

                    int iWidth = this.imageWidth;
                    int iHeight = this.imageHeight;
                    int iPass = 0;
                    // LZW string table of up to 4096 codes. Each code stores the code of its
                    // prefix string and its last index. indexBuffer is a stack of pending palette
                    // indices.
                    int[] prefixArray = new int[4096];
                    int[] suffixArray = new int[4096];
                    int[] indexBuffer = new int[8192];
                    Image image;
                    if(this.readBytes(1)) {
                        int iDataSize = this.readBuffer[0];
                        int[] colorTable = this.globalColorTable;
                        if(this.hasLocalColorTable) {
                            colorTable = this.localColorTable;
                        }

                        // A minimum code size of 12 or more would put the clear code beyond the
                        // 4096-entry table.
                        if(colorTable == null || iDataSize >= 12) {
                            return null;
                        }

                        // Created once, and sized so that both the logical screen and this frame
                        // fit. Later frames draw onto the same image, so pixels they do not cover
                        // keep earlier content.
                        if(this.screenImage == null) {
                            this.screenImage = Image.createImage(Math.max(this.screenWidth, this.imageLeft + iWidth), Math.max(this.screenHeight, this.imageTop + iHeight));
                        }

                        image = this.screenImage;
                        Graphics canvas = image.getGraphics();
                        canvas.translate(this.imageLeft, this.imageTop);

                        // Writes into the shared table itself, so the change lasts for later
                        // frames. setColor ignores the high byte, so this entry is drawn as white.
                        if(this.transparentIndex >= 0 && this.transparentIndex < colorTable.length) {
                            colorTable[this.transparentIndex] = 16777215;
                        }

                        // Example: minimum size 8 gives clear code 256, end code 257, first free
                        // code 258 and 9-bit codes.
                        int iClearCode = 1 << iDataSize;
                        int iEndCode = iClearCode + 1;
                        int iBitSize = iDataSize + 1;
                        int iAvailable = iClearCode + 2;
                        int iLastCode = -1;
                        int iFirstCode = -1;

                        // Roots map to themselves. The chain walk stops at codes not above the
                        // clear code, so the prefix of a root is never read.
                        for(int i = 0; i < iClearCode; ++i) {
                            suffixArray[i] = i;
                        }

                        int iBufferPos = 0;
                        this.bitCount = 0;
                        this.blockRemaining = 0;
                        this.bitBuffer = 0L;
                        this.endOfData = false;
                        this.blockPosition = -1;

                        int y = 0;
                        decode:
                        for(int row = 0; row < iHeight; ++row) {
                            int x = 0;

                            while(x < iWidth) {
                                int iCode;
                                if(iBufferPos == 0) {
                                    int iBits = iBitSize;
                                    int code;

                                    readCode:
                                    {
                                        // Pulls whole bytes from the current sub-block into
                                        // bitBuffer, least significant first, until a code's worth
                                        // of bits is present. Fetching a new sub-block overwrites
                                        // readBuffer, which is why the descriptor fields were
                                        // copied out earlier.
                                        while(this.bitCount < iBits) {
                                            if(this.endOfData) {
                                                code = -1;
                                                break readCode;
                                            }

                                            if(this.blockRemaining == 0) {
                                                this.blockRemaining = this.readBlock();
                                                this.blockPosition = 0;
                                                // A zero-length terminator or a read failure ends
                                                // the data. The code is then cut from the bits
                                                // already held, and the next read returns -1.
                                                if(this.blockRemaining <= 0) {
                                                    // no more blocks: use the bits left over
                                                    this.endOfData = true;
                                                    break;
                                                }
                                            }

                                            this.bitBuffer += (long)(this.readBuffer[this.blockPosition] << this.bitCount);
                                            ++this.blockPosition;
                                            this.bitCount += 8;
                                            --this.blockRemaining;
                                        }

                                        // Takes the low iBits bits; for example, 9 bits use mask
                                        // 511.
                                        code = (int)this.bitBuffer & (1 << iBits) - 1;
                                        this.bitBuffer >>= iBits;
                                        this.bitCount -= iBits;
                                    }

                                    if(code < 0) {
                                        break decode;
                                    }

                                    // Code iAvailable is allowed, because it is the one about to
                                    // be defined; anything beyond it, or the end code, stops the
                                    // image.
                                    if(code > iAvailable || code == iEndCode) {
                                        break decode;
                                    }

                                    if(code == iClearCode) {
                                        iBitSize = iDataSize + 1;
                                        iAvailable = iClearCode + 2;
                                        iLastCode = -1;
                                        continue;
                                    }

                                    // The first code after a clear is a root: its index is output
                                    // directly and no table entry is added.
                                    if(iLastCode == -1) {
                                        indexBuffer[iBufferPos++] = suffixArray[code];
                                        iFirstCode = code;
                                        iLastCode = code;
                                        continue;
                                    }

                                    iCode = code;
                                    int iInCode;
                                    // This handles a code that is not yet defined: its string is
                                    // the previous string plus that string's own first index. So
                                    // the first index is pushed first, and the chain is walked
                                    // from the previous code.
                                    if(code == iAvailable) {
                                        indexBuffer[iBufferPos++] = iFirstCode;
                                        iInCode = iLastCode;
                                    } else {
                                        iInCode = code;
                                    }

                                    // Pushes the indices from last to first, so popping the stack
                                    // yields them in order.
                                    while(iInCode > iClearCode) {
                                        indexBuffer[iBufferPos++] = suffixArray[iInCode];
                                        iInCode = prefixArray[iInCode];
                                    }

                                    iFirstCode = suffixArray[iInCode];
                                    // Once 4096 codes are defined, no further entry can be added,
                                    // and the image ends.
                                    if(iAvailable >= 4096) {
                                        break decode;
                                    }

                                    indexBuffer[iBufferPos++] = iFirstCode;
                                    prefixArray[iAvailable] = iLastCode;
                                    suffixArray[iAvailable] = iFirstCode;
                                    ++iAvailable;
                                    // The code width grows when the next free code needs another
                                    // bit; for example, reaching 512 with 9 bits moves to 10. It
                                    // is capped at 12.
                                    if(iAvailable >= 1 << iBitSize && iAvailable < 4096) {
                                        ++iBitSize;
                                    }

                                    iLastCode = iCode;
                                }

                                // Pops one palette index per pixel. A new code is read only once
                                // the stack is empty.
                                --iBufferPos;
                                iCode = indexBuffer[iBufferPos];
                                if(iCode < 0 || iCode >= colorTable.length) {
                                    break decode;
                                }

                                // Pixels of one colour are merged and drawn as one line. A run is
                                // flushed when the colour changes, or at the last column in the
                                // two branches below. Example: row A A B draws A over columns 0 to
                                // 1, then a point at 2.
                                if(x == 0) {
                                    // start new line
                                    this.runLength = 0;
                                    this.runColor = colorTable[iCode];
                                    this.runStart = 0;
                                } else if(this.runColor != colorTable[iCode]) {
                                    // color changed
                                    canvas.setColor(this.runColor);
                                    canvas.drawLine(this.runStart, y, this.runStart + this.runLength, y);

                                    this.runLength = 0;
                                    this.runColor = colorTable[iCode];
                                    this.runStart = x;

                                    if (x == iWidth - 1) {
                                        canvas.setColor(colorTable[iCode]);
                                        canvas.drawLine(x, y, x, y);
                                    }
                                } else {
                                    ++this.runLength;
                                    if (x == iWidth - 1) {
                                        // naechste Zeile
                                        canvas.setColor(this.runColor);
                                        canvas.drawLine(this.runStart, y, this.runStart + this.runLength, y);
                                    }
                                }

                                ++x;
                            }

                            // Interlaced rows go in four passes, starting at rows 0, 4, 2 and 1
                            // with steps of 8, 8, 4 and 2. The while loop also skips any pass
                            // whose start row is beyond a short image; for example, height 3 jumps
                            // from pass 1 to pass 2 at row 2.
                            if(this.interlaced) {
                                y += INTERLACE_INC[iPass];
                                while(y >= iHeight) {
                                    ++iPass;
                                    if(iPass > 3) {
                                        break decode;
                                    }

                                    y = INTERLACE_START[iPass];
                                }
                            } else {
                                ++y;
                            }
                        }

                        // If the terminator has not been consumed yet, the remaining sub-blocks
                        // are skipped so the cursor lands on the next block introducer.
                        if(!this.endOfData) {
                            // skip the remaining data sub-blocks
                            while(this.readBlock() > 0) {
                                ;
                            }
                        }
                    } else {
                        image = null;
                    }

                    // Frames decoded before the limit are drawn but not returned, so several
                    // requestFrame calls between two nextFrame calls skip to the last requested
                    // frame.
                    ++this.frameIndex;
                    if(this.frameIndex >= iFrameLimit) {
                        return image;
                    }
                }
            }

            return null;
        }
    }
    
    /**
     * nextFrame reads through these references, so call this only once decoding is done.
     */
    public final void release() {
        this.data = null;
        this.readBuffer = null;
        this.globalColorTable = null;
        this.localColorTable = null;
    }

    /**
     * True only when every bit of iFlag is set in iData.
     */
    private static final boolean hasFlag(int iData, int iFlag) {
        return (iData & iFlag) == iFlag;
    }

    /**
     * Reads iTableSize RGB triples and packs each as opaque 0xFFRRGGBB. If the data runs out, it
     * returns false and leaves the target field unchanged.
     */
    private boolean readColorTable(int iTableSize, boolean bGlobal) {
        int[] colors = new int[iTableSize];

        for(int i = 0; i < iTableSize; ++i) {
            if(!this.readBytes(3)) {
                return false;
            }

            colors[i] = this.readBuffer[0] << 16 & 16711680 | this.readBuffer[1] << 8 & '\uff00' | this.readBuffer[2] & 255 | -16777216;
        }

        if(bGlobal) {
            this.globalColorTable = colors;
        } else {
            this.localColorTable = colors;
        }

        return true;
    }

    /**
     * Reads a size byte and then that many bytes into readBuffer. It returns the size, so 0 means
     * a block terminator, or -1 if either read fails.
     */
    private int readBlock() {
        if(!this.readBytes(1)) {
            return -1;
        } else {
            int result = this.readBuffer[0];
            if(result != 0 && !this.readBytes(result)) {
                result = -1;
            }

            return result;
        }
    }

    /**
     * Copies iSize bytes as unsigned values and advances the cursor. It succeeds only if at least
     * one byte stays unread afterwards.
     */
    private boolean readBytes(int iSize) {
        boolean result;
        if(this.dataPosition + iSize >= this.dataLength) {
            result = false;
        } else {
            for(int i = 0; i < iSize; ++i) {
                int iByte;
                iByte = this.data[this.dataPosition + i];

                if(iByte < 0) {
                    iByte += 256;
                }

                this.readBuffer[i] = iByte;
            }

            this.dataPosition += iSize;
            result = true;
        }

        return result;
    }

    static {
        INTERLACE_START = new int[]{0, 4, 2, 1};
    }
}
