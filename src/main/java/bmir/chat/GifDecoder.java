/*
 * Decodes a GIF held in a byte array, one frame at a time, drawing each frame onto a single shared
 * MIDP Image. The first call to nextFrame parses the header and the global colour table. Each call
 * then walks the block stream: graphic control extensions set the transparent index, other
 * extensions are skipped, and image descriptors are LZW-decoded and drawn as horizontal lines of
 * equal colour. countFrame raises the target frame count, and nextFrame only returns an image once
 * frameIndex catches up with it. All reads go through readBytes, which advances the shared
 * position cursor and fills the shared buffer.
 */
package bmir.chat;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GifDecoder {
    
    // Constants: 
    private static final int[] interlaceIncrements = new int[] { 8, 8, 4, 2 };
    
    private static final int[] interlaceOffsets = new int[] { 0, 4, 2, 1 };
    
    // Variables: 
    private byte[] data = null;
    
    private int dataLength;
    
    /**
     * Number of frames asked for through countFrame; nextFrame keeps decoding images until
     * frameIndex reaches it.
     */
    private int frameCount = 0;
    
    /**
     * Index of the last decoded image; -1 means the header has not yet been parsed.
     */
    private int frameIndex = -1;

    private int position;

    /**
     * Scratch array filled by readBytes with unsigned values 0..255; it is large enough for a
     * 255-byte sub-block or the 9-byte image descriptor.
     */
    private int[] buffer = new int[280];

    /**
     * Transparent colour index from the latest graphic control extension, or -1 when none is set.
     */
    private int transparentIndex = -1;

    private int colorTableSize = 0;

    private boolean hasGlobalColorTable = false;

    private int[] globalColorTable = null;

    private int width = 0;

    private int height = 0;

    private int left = 0;

    private int top = 0;

    private int screenWidth = 0;

    private int screenHeight = 0;

    /**
     * Created on the first image and reused for every later frame, so each frame is drawn over the
     * previous ones.
     */
    private Image screenImage = null;

    private int localColorTableSize = 0;

    private boolean hasLocalColorTable = false;
    
    private boolean interlaced = false;
    
    private int[] localColorTable = null;
    
    /**
     * Bytes of the current image data sub-block still unread in buffer; bufferIndex is the next
     * one to take.
     */
    private int blockRemaining = 0;
    
    private boolean endOfData;
    
    private int bufferIndex;
    
    /**
     * Bit accumulator filled least significant bit first; bitCount is how many of its bits are
     * valid.
     */
    private long bitBuffer;
    
    private int bitCount = 0;
    
    /**
     * Current run of same-colour pixels in a row: it covers columns runStart to runStart +
     * runLength inclusive.
     */
    private int runStart;
    
    private int runLength;
    
    private int runColor;
    
    // *****************************************************************
    
    public GifDecoder(byte[] pRawData) {
        data = pRawData;
        dataLength = data.length;
        position = 0;
    }
    
    public final boolean hasEnoughData() {
        // For example, with 100 bytes and position 90, only 10 remain, so this gives false.
        if (dataLength - position >= 16) {
            return true;
        }
        return false;
    }
    
    public final void countFrame() {
        frameCount++;
    } 
    
    public final Image nextFrame() {
        // Returns null once the requested frame has already been produced; countFrame must be
        // called again to get more.
        if (frameCount <= frameIndex) {
            return null;
        }
        if (frameIndex < 0) {
            // "GIF87a" or "GIF89a" signature
            boolean valid = readBytes(6) && buffer[0] == 71 && buffer[1] == 73 && buffer[2] == 70 && buffer[3] == 56 && (buffer[4] == 55 || buffer[4] == 57) && buffer[5] == 97;
            if (!valid) {
                return null;
            }
            valid = readBytes(7);
            if (valid) {
                // Little-endian 16-bit values: bytes 0x40, 0x01 give 320.
                screenWidth = (buffer[0] | buffer[1] << 8);
                screenHeight = (buffer[2] | buffer[3] << 8);
                // The low three bits N give 2^(N+1) entries, so N = 7 gives 256 and N = 0 gives 2.
                colorTableSize = 2 << (buffer[4] & 7);
                hasGlobalColorTable = hasFlag(buffer[4], 128);
                globalColorTable = null;
                if (hasGlobalColorTable) {
                    valid = readColorTable(colorTableSize, true);
                }
            }
            if (!valid) {
                return null;
            }
        }
        
        int blockId;
        
        while (true) {
            boolean bytesRead = readBytes(1);
            
            if (!bytesRead) {
                break;
            }
            
            blockId = buffer[0];
            
            // 59, 33 and 44 are the ASCII codes for ';' (trailer), '!' (extension) and ',' (image
            // descriptor).
            if (blockId == 59) {
                return null;
            } else if (blockId == 33) {
                bytesRead = readBytes(1);
                if (!bytesRead) {
                    return null;
                }
                
                int type = buffer[0];
                // For an unknown extension type, every sub-block is skipped; for type 249, only
                // the sub-blocks after the first one are skipped.
                boolean skipSubBlocks = true;
                
                switch (type) {
                case 249: {
                    // graphic control extension: transparency flag and index
                    int size = readBlock();
                    if (size < 0) {
                        skipSubBlocks = false;
                        break;
                    }
                    
                    if ((buffer[0] & 1) != 0) {
                        transparentIndex = buffer[3];
                    } else {
                        transparentIndex = -1;
                    }
                    break;
                 }
                }
                
                if (skipSubBlocks) {
                    // readBlock returns 0 at the terminator and -1 when data runs out, and both
                    // end the loop.
                    while (readBlock() > 0) {
                        continue;
                    }
                }
                continue;
            } else if (blockId == 44) {
                bytesRead = readBytes(9);
                if (!bytesRead) {
                    return null;
                } else {
                    // Descriptor layout: left, top, width and height as 16-bit values, then the
                    // packed byte (bit 7 local table, bit 6 interlace, low three bits table size).
                    width = (buffer[4] | buffer[5] << 8);
                    height = (buffer[6] | buffer[7] << 8);
                    left = (buffer[0] | buffer[1] << 8);
                    top = (buffer[2] | buffer[3] << 8);
                    
                    hasLocalColorTable = hasFlag(buffer[8], 128);
                    localColorTableSize = 2 << (buffer[8] & 7);
                    interlaced = hasFlag(buffer[8], 64);
                    localColorTable = null;
                    if (hasLocalColorTable) {
                        bytesRead = readColorTable(localColorTableSize, false);
                    } else {
                        bytesRead = true;
                    }
                    if (!bytesRead) {
                        return null;
                    }
                }
                
                int imageWidth = width;
                
                int imageHeight = height;
                
                if (imageWidth <= 0 || imageHeight <= 0) {
                    return null;
                }
                
                // over is the frame row being written; with interlacing, it follows the pass order
                // rather than counting up.
                int over = 0;
                int width32 = 0;
                int pass = 0;
                
                // prefix and suffix form the LZW dictionary of up to 4096 codes; pixelStack
                // receives a code's indices in reverse, and one is popped per pixel.
                int[] prefix = new int[4096];
                int[] suffix = new int[4096];
                int[] pixelStack = new int[8192];
                
                int topStackPosition = 0;
                
                int lastPixel = 0;
                
                Image imageFrame = null;
                
                bytesRead = readBytes(1);
                
                // LZW codes are at most 12 bits wide
                if (bytesRead && buffer[0] < 12) {
                    int dataSize = buffer[0];

                    if (screenImage == null) {
                        // Sized to cover both the logical screen and this frame's extent.
                        screenImage = Image.createImage(Math.max(screenWidth, left + imageWidth), Math.max(screenHeight, top + imageHeight));
                    }
                    imageFrame = screenImage;
                    Graphics g = imageFrame.getGraphics();
                    // Translating makes all later drawLine coordinates relative to the frame's
                    // top-left corner.
                    g.translate(left, top);

                    int[] colorMap = globalColorTable;

                    if (hasLocalColorTable) {
                        colorMap = localColorTable;
                    }
                    
                    // The transparent entry is overwritten in the colour table array itself, so
                    // later frames using that same table also see white for that index.
                    if (colorMap != null && transparentIndex >= 0 && transparentIndex < colorMap.length) {
                        colorMap[transparentIndex] = 0xFFFFFF;
                    }
                    
                    // Clear code is 2^dataSize and end code one more; for dataSize 8, clear is
                    // 256, end is 257, the first free code is 258, and codes start 9 bits wide.
                    int ci = 1 << dataSize;
                    
                    int ei = ci + 1;
                    
                    int nci = dataSize + 1;
                    
                    int firstCode = ci + 2;
                    
                    int oi = -1;
                    
                    over = 0;
                    
                    lastPixel = oi;
                    
                    for (int i = 0; i < ci; i++) {
                        suffix[i] = i;
                    }
                    
                    width32 = nci;
                    
                    topStackPosition = 0;
                    
                    pass = 0;
                    
                    endOfData = false;
                    
                    bitCount = 0;
                    
                    blockRemaining = 0;
                    
                    bitBuffer = 0L;
                    
                    
                    bufferIndex = -1;
                    // LZW decoding, drawn as horizontal runs of equal colour
                    decode:
                    for (int j = 0; j < imageHeight; j++) {
                        
                        for (int k = 0; k < imageWidth; k++) {
                            // read codes until the pixel stack holds at least one index
                            while (topStackPosition == 0) {
                                int bits32;
                                boolean codeMissing = false;
                                
                                // Whole bytes are pulled from the sub-blocks until enough bits for
                                // one code are held; a new sub-block is read when the current one
                                // is used up.
                                while (bitCount < width32) {
                                    if (endOfData) {
                                        codeMissing = true;
                                        break;
                                    }
                                    if (blockRemaining == 0) {
                                        blockRemaining = readBlock();
                                        bufferIndex = 0;
                                        if (blockRemaining <= 0) {
                                            endOfData = true;
                                            break;
                                        }
                                        
                                    }
                                    
                                    // Each byte lands above the bits already held: with bitCount
                                    // 3, byte 0xA5 fills bits 3 to 10.
                                    bitBuffer += (long)(buffer[bufferIndex] << bitCount);
                                    
                                    ++bufferIndex;
                                    bitCount += 8;
                                    --blockRemaining;
                                }
                                
                                if (codeMissing) {
                                    bits32 = -1;
                                } else {
                                    // Masks the low width32 bits, for example 0x1FF for a 9-bit
                                    // code, and then drops them from the accumulator.
                                    bits32 = ((1 << width32) - 1) & (int)bitBuffer;
                                    bitBuffer >>=  (long)width32;
                                    bitCount -= width32;
                                }
                                
                                if (bits32 < 0) {
                                    break decode;
                                }
                                
                                // A code beyond the next free entry, or the end code, stops
                                // decoding of this frame.
                                if (bits32 > firstCode || bits32 == ei) {
                                    break decode;
                                }
                                
                                // The clear code resets the code width and the next free code, and
                                // marks that no previous code exists.
                                if (bits32 == ci) {
                                    width32 = nci;
                                    firstCode = ci + 2;
                                    oi = -1;
                                } else {
                                    if (oi == -1) {
                                        // The first code after a clear is a root index and is
                                        // output as is.
                                        pixelStack[topStackPosition++] = suffix[bits32];
                                        oi = bits32;
                                        
                                        lastPixel = bits32;
                                    } else {
                                      
                                        int incode = bits32;
                                        
                                        // A code equal to the next free one is not yet defined: it
                                        // expands to the previous code's string followed by that
                                        // string's first index, which is pushed first because the
                                        // stack is reversed.
                                        if (bits32 == firstCode) {
                                            pixelStack[topStackPosition++] = lastPixel;
                                            bits32 = oi;
                                        }
                                        
                                        // Follows the prefix chain down to a root, pushing
                                        // suffixes so that popping gives the pixels in order.
                                        while (bits32 > ci) {
                                            pixelStack[topStackPosition++] = suffix[bits32];
                                            bits32 = prefix[bits32];
                                        }
                                        
                                        lastPixel = suffix[bits32];
                                        
                                        if (firstCode >= 4096) {
                                            break decode;
                                        }
                                        
                                         pixelStack[topStackPosition++] = lastPixel;
                                         prefix[firstCode] = oi;
                                         suffix[firstCode] = lastPixel;
                                         ++firstCode;
                                         // The width grows when the next free code reaches
                                         // 2^width, for example 512 at width 9, up to a maximum of
                                         // 12 bits.
                                         if (firstCode >= (1 << width32)) {
                                             if (firstCode < 4096) {
                                               ++width32;
                                             }
                                         }
                                         
                                         oi = incode;
                                     }
                                }
                            }
                            
                            --topStackPosition;
                            
                            int pixel = pixelStack[topStackPosition];
                            
                            if (pixel < 0 || colorMap == null || pixel >= colorMap.length) {
                                break decode;
                            }
                            
                            // Runs are drawn only when the colour changes or at the last column,
                            // so each row costs one drawLine per run.
                            if (k == 0) {
                                runLength = 0;
                                runColor = colorMap[pixel];
                                runStart = 0;
                            } else if (runColor != colorMap[pixel]) {
                                g.setColor(runColor);
                                
                                g.drawLine(runStart, over, runStart + runLength, over);
                                runLength = 0;
                                
                                runColor = colorMap[pixel];
                                
                                runStart = k;
                                
                                // A colour change on the last column starts a one-pixel run that
                                // no later pixel would flush, so it is drawn here.
                                if (k == imageWidth - 1) {
                                    g.setColor(colorMap[pixel]);
                                    g.drawLine(k, over, k, over);
                                }
                            } else {
                                runLength++;
                                
                                if (k == imageWidth - 1) {
                                    g.setColor(runColor);
                                    g.drawLine(runStart, over, runStart + runLength, over);
                                }
                            }
                        }
                        
                        // For height 10: rows 0 and 8, then 16 is out of range so pass 1 starts at
                        // 4; 12 leads to pass 2 with rows 2 and 6; 10 leads to pass 3 with rows 1,
                        // 3, 5, 7, 9; then pass 4 ends the frame.
                        if (interlaced) {
                            over += interlaceIncrements[pass];
                            while (over >= imageHeight) {
                                pass++;
                                if (pass > 3) {
                                    break decode;
                                }
                                over = interlaceOffsets[pass];
                            }
                        } else {
                            over++;
                        }
                    }
                }
                
                // The frame counts even if decoding stopped early; if it is not yet the requested
                // one, the block loop moves on to the next image. imageFrame stays null when the
                // code size byte is 12 or more.
                ++frameIndex;
                
                if (frameIndex >= frameCount) {
                    return imageFrame;
                } 
            } 
        }
        
        // Reached when no further block id can be read.
        return null;
    }
    
    public final void release() {
        data = null;
        buffer = null;
        globalColorTable = null;
        localColorTable = null;
    }
    
    // *****************************************************************
    
    private static final boolean hasFlag(int src, int flag) {
        if ((src & flag) == flag) {
            return true;
        }
        return false;
    }
    
    /**
     * Reads size RGB triplets into opaque 0xAARRGGBB values: bytes 255, 0, 0 give 0xFFFF0000.
     */
    private boolean readColorTable(int size, boolean isGlobal) {
        int[] colorTable = new int[size];
        for (int i = 0; i < size; i++) {
            if (!readBytes(3)) {
                return false;
            }
            colorTable[i] = buffer[0] << 16 | buffer[1] << 8 | buffer[2] | 255 << 24;
        }
        
        if (isGlobal) {
            globalColorTable = colorTable;
        } else {
            localColorTable = colorTable;
        }
        
        return true;
    }
    
    
    /**
     * Reads a length byte and then that many bytes into buffer; returns the length, which is 0 for
     * a terminator, or -1 if the data falls short.
     */
    private int readBlock() {
        boolean retVal = readBytes(1);
        if (!retVal) {
            return -1;
        }
        int size = buffer[0];
        if (size != 0) {
            retVal = readBytes(size);
            if (!retVal) {
                return -1;
            }
        }
        return size;
    }
    
    private boolean readBytes(int size) {
        // The check fails without moving position whenever position + size reaches dataLength:
        // with 10 bytes, position 4 and size 6, it returns false.
        if (position + size >= dataLength) {
            return false;
        }
        
        for (int i = 0; i < size; i++) {
            int retVal = data[position + i];
            // Java bytes are signed, so adding 256 maps, for example, -1 to 255.
            if (retVal < 0) {
                 retVal += 256;
            }
            buffer[i] = retVal;
        }
        position += size;
        return true;
    }
    
}
