package bmir.gif2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes a GIF from a byte array one frame at a time; frames are only decoded forward, so asking
 * for an earlier frame than the last one decoded returns null.
 */
final class GifDecoder
{
    // Fields
    private int frameIndex = -1;
    /**
     * Holds the last bytes read as unsigned values; 280 covers the largest sub block (255 bytes)
     * as well as the 9 byte image descriptor.
     */
    private int[] buffer = new int[280];
    private int transparentIndex = -1;
    private int colorTableSize = 0;
    private boolean hasGlobalColorTable = false;
    private int[] globalColorTable = null;
    private int frameWidth = 0;
    private int frameHeight = 0;
    private int frameLeft = 0;
    private int frameTop = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private Image screenImage = null;
    private int localColorTableSize = 0;
    private boolean hasLocalColorTable = false;
    private boolean interlaced = false;
    private int[] localColorTable = null;
    private int blockSize = 0;
    private boolean endOfData;
    private int bufferPos;
    private long bitBuffer;
    private int bitCount = 0;
    /**
     * Row steps for the four interlace passes, paired by index with interlaceOffsets: pass 0
     * starts at row 0 and steps 8, pass 3 starts at row 1 and steps 2.
     */
    private static final int[] interlaceIncrements;
    private static final int[] interlaceOffsets = { 0, 4, 2, 1 };
    private int targetFrame = 0;
    private int dataLength;
    private int readPos;
    private byte[] data;
    private int runColor;
    private int runLength;
    private int runStart;

    // Static Initializer
    static
    {
        int[] aintDecoderInitializer = new int[4];
        aintDecoderInitializer[0] = 8;
        aintDecoderInitializer[1] = 8;
        aintDecoderInitializer[2] = 4;
        aintDecoderInitializer[3] = 2;

        interlaceIncrements = aintDecoderInitializer;
    }

    // Constructors
    public GifDecoder(byte[] p_data)
    {
        this.data = p_data;
        this.dataLength = this.data.length;
        this.readPos = 0;
    }

    // Instance Methods
    public final boolean hasMinimumBytes()
    {
        // If there are at least 16 bytes remaining.
        if (((this.dataLength - this.readPos) >= 16))
        {
            return true;
        }

        return false;
    }

    /**
     * Each call moves the target one frame further; getFrame decodes up to that target.
     */
    public final void requestFrame()
    {
        this.targetFrame++;
    }

    // Decodes frames up to the requested one and returns it, or null if
    // it cannot be read.
    public final Image getFrame()
    {
        // Already at or past the target, so no further frame is decoded until requestFrame is
        // called.
        if (this.targetFrame <= this.frameIndex)
        {
            return null;
        }

        // If no frame has been decoded yet, check for the file type.
        if (this.frameIndex < 0)
        {
            boolean ok = readBytes(6) && buffer[0] == 'G' && buffer[1] == 'I'
                    && buffer[2] == 'F' && buffer[3] == '8'
                    && (buffer[4] == '7' || buffer[4] == '9')
                    && buffer[5] == 'a';

            if (!ok)
            {
                return null;
            }
            else
            {
                // Read the logical screen descriptor
                ok = readBytes(7);
                if (!ok)
                {
                    return null;
                }
                screenWidth = buffer[0] | (buffer[1] << 8);
                screenHeight = buffer[2] | (buffer[3] << 8);
                int screenInfo = buffer[4];
                // The low three bits give the table size as 2 to the power (n+1): a value of 7
                // gives 256 entries, 0 gives 2.
                colorTableSize = 2 << (screenInfo & 7);
                // Color Table Flag
                hasGlobalColorTable = hasFlag(screenInfo, 128);
                globalColorTable = null;
                // If there is a global color table
                if (hasGlobalColorTable)
                {
                    // Read the global color table.
                    ok = readColorTable(colorTableSize, true);
                    if (!ok)
                    {
                        return null;
                    }
                }
            }
        }

        // Reads blocks until an image is decoded at the target index; skipped frames are still
        // fully decoded to keep the read position on block boundaries.
        while (true)
        {
            // If we have no more data.
            if (!readBytes(1))
            {
                return null;
            }

            // Check for the trailer. If present then return.
            int snapviewer = buffer[0];
            if (snapviewer == 0x3B)
            {
                return null;
            }

            // Check for an extension.
            if (snapviewer == 0x21)
            {
                if (!readBytes(1))
                {
                    return null;
                }
                int novel_length = 0;

                // label defines the type of extension
                int label = buffer[0];

                switch (label)
                {
                    case 0xF9:
                        // Graphic Control Extension
                        novel_length = readBlock();
                        // A truncated control extension leaves the transparent index as it was and
                        // starts again at the next block byte.
                        if (novel_length < 0)
                        {
                            // Truncated extension; go on with the next block.
                            continue;
                        }
                        // packed byte: reserved, disposal method, user input flag, transparent color flag
                        int packed = buffer[0];
                        // transparent color flag
                        if ((packed & 1) != 0)
                        {
                            // Transparent Color Index
                            transparentIndex = buffer[3];
                        }
                        else
                        {
                            transparentIndex = -1;
                        }
                        break;
                }

                // Skip sub blocks
                while ((novel_length = readBlock()) > 0)
                {
                }
            }
            else if (snapviewer == 0x2C)
            {
                // read image descriptor
                if (readBytes(9))
                {
                    int packed;
                    // Width and height are little endian 16 bit values at bytes 4..7 of the
                    // descriptor.
                    frameWidth = buffer[4] | (buffer[5] << 8);
                    frameHeight = buffer[6] | (buffer[7] << 8);
                    frameLeft = buffer[0] | (buffer[1] << 8);
                    frameTop = buffer[2] | (buffer[3] << 8);
                    // packed byte: flags for local color table, interlacing, sorting and local
                    // color table size (2^val[LCTS]-1)
                    packed = buffer[8];
                    hasLocalColorTable = hasFlag(packed, 128);
                    localColorTableSize = 2 << (packed & 7);
                    // interlacing
                    interlaced = hasFlag(packed, 64);
                    localColorTable = null;
                    // If there is a local color table process that next.
                    if (hasLocalColorTable && !readColorTable(localColorTableSize, false))
                    {
                        return null;
                    }
                }
                else
                {
                    return null;
                }

                // Decode the LZW compressed image data.
                int width = frameWidth;
                int height = frameHeight;
                int pass = 0;
                int[] prefix = new int[4096];
                int[] suffix = new int[4096];
                int[] pixelStack = new int[8192];
                Image image = null;
                // If the code size byte cannot be read, image stays null and a null frame is
                // counted and may be returned.
                if (readBytes(1))
                {
                    int dataSize = buffer[0];
                    int[] colorTable = globalColorTable;
                    if (hasLocalColorTable)
                    {
                        colorTable = localColorTable;
                    }
                    // A frame needs a color table and a code size that fits the
                    // 4096 entry LZW tables.
                    if (colorTable == null || dataSize > 11)
                    {
                        return null;
                    }
                    if (screenImage == null)
                    {
                        screenImage = Image.createImage(Math.max(screenWidth, frameLeft + width), Math.max(screenHeight, frameTop + height));
                    }
                    image = screenImage;
                    Graphics graphics = image.getGraphics();
                    graphics.translate(frameLeft, frameTop);
                    // The transparent color is drawn as white.
                    if (transparentIndex >= 0 && transparentIndex < colorTable.length)
                    {
                        // This writes into the shared table itself, so the color stays white for
                        // later frames that use the same table.
                        colorTable[transparentIndex] = 0xFFFFFF;
                    }
                    // With dataSize 8: clear code 256, end code 257, first free entry 258, first
                    // code width 9 bits.
                    int clearCode = 1 << dataSize;
                    int endCode = clearCode + 1;
                    int codeSize = dataSize + 1;
                    int available = clearCode + 2;
                    int oldCode = -1;
                    int first = -1;
                    for (int i = 0; i < clearCode; i++)
                    {
                        suffix[i] = i;
                    }
                    int top = 0;
                    bitCount = 0;
                    blockSize = 0;
                    bitBuffer = 0L;
                    endOfData = false;
                    bufferPos = -1;
                    int y = 0;
                    decode:
                    for (int row = 0; row < height; row++)
                    {
                        int x = 0;
                        while (x < width)
                        {
                            if (top == 0)
                            {
                                // Read codes until there are pixels on the stack.
                                while (true)
                                {
                                    // Fill the bit buffer from the data sub blocks.
                                    boolean hasCode = true;
                                    while (bitCount < codeSize)
                                    {
                                        if (endOfData)
                                        {
                                            hasCode = false;
                                            break;
                                        }
                                        if (blockSize == 0)
                                        {
                                            blockSize = readBlock();
                                            bufferPos = 0;
                                            if (blockSize <= 0)
                                            {
                                                endOfData = true;
                                                break;
                                            }
                                        }
                                        // Appends the next byte above the bits already buffered;
                                        // codes are packed from the least significant bit.
                                        bitBuffer += (long) (buffer[bufferPos] << bitCount);
                                        bufferPos++;
                                        bitCount += 8;
                                        blockSize--;
                                    }
                                    if (!hasCode)
                                    {
                                        break decode;
                                    }
                                    int code = (int) bitBuffer & ((1 << codeSize) - 1);
                                    bitBuffer >>= codeSize;
                                    bitCount -= codeSize;

                                    // A code beyond the next free entry cannot be valid, so
                                    // decoding of the frame stops there.
                                    if (code > available || code == endCode)
                                    {
                                        break decode;
                                    }
                                    if (code == clearCode)
                                    {
                                        codeSize = dataSize + 1;
                                        available = clearCode + 2;
                                        oldCode = -1;
                                        continue;
                                    }
                                    // The first code after a clear is a single pixel and adds no
                                    // table entry.
                                    if (oldCode == -1)
                                    {
                                        pixelStack[top++] = suffix[code];
                                        oldCode = code;
                                        first = code;
                                        break;
                                    }
                                    int inCode = code;
                                    // A code not yet in the table stands for the previous string
                                    // plus its own first pixel.
                                    if (code == available)
                                    {
                                        pixelStack[top++] = first;
                                        code = oldCode;
                                    }
                                    // Walks the prefix chain onto the stack in reverse; popping
                                    // yields pixels in order.
                                    while (code > clearCode)
                                    {
                                        pixelStack[top++] = suffix[code];
                                        code = prefix[code];
                                    }
                                    first = suffix[code];
                                    // The table is full; decoding stops here instead of writing
                                    // past 4096 entries.
                                    if (available >= 4096)
                                    {
                                        break decode;
                                    }
                                    pixelStack[top++] = first;
                                    prefix[available] = oldCode;
                                    suffix[available] = first;
                                    available++;
                                    // The code width grows when the next entry would not fit, but
                                    // never past 12 bits.
                                    if (available >= (1 << codeSize) && available < 4096)
                                    {
                                        codeSize++;
                                    }
                                    oldCode = inCode;
                                    break;
                                }
                            }

                            // Pops one pixel; any pixels still stacked carry over to the next x or
                            // the next row.
                            top--;
                            int index = pixelStack[top];
                            if (index < 0 || index >= colorTable.length)
                            {
                                break decode;
                            }

                            // Draw the row as horizontal runs of one color.
                            if (x == 0)
                            {
                                runLength = 0;
                                runColor = colorTable[index];
                                runStart = 0;
                            }
                            else if (runColor != colorTable[index])
                            {
                                graphics.setColor(runColor);
                                graphics.drawLine(runStart, y, runStart + runLength, y);
                                runLength = 0;
                                runColor = colorTable[index];
                                runStart = x;
                                // Lines are drawn inclusive, so a run from runStart with length n
                                // covers n+1 pixels.
                                if (x == width - 1)
                                {
                                    graphics.setColor(colorTable[index]);
                                    graphics.drawLine(x, y, x, y);
                                }
                            }
                            else
                            {
                                runLength++;
                                if (x == width - 1)
                                {
                                    graphics.setColor(runColor);
                                    graphics.drawLine(runStart, y, runStart + runLength, y);
                                }
                            }
                            x++;
                        }

                        // Move to the next row, following the interlace passes.
                        if (interlaced)
                        {
                            y += interlaceIncrements[pass];
                            // When a pass runs past the bottom, move to the next pass's start row;
                            // after pass 3 the frame is done.
                            while (y >= height)
                            {
                                if (++pass > 3)
                                {
                                    break decode;
                                }
                                y = interlaceOffsets[pass];
                            }
                        }
                        else
                        {
                            y++;
                        }
                    }
                    // Skip the rest of the image data up to its block terminator.
                    if (!endOfData)
                    {
                        while (readBlock() > 0)
                        {
                        }
                    }
                }

                // A frame cut short by bad or missing data is still counted and returned in its
                // part drawn state.
                frameIndex++;
                if (frameIndex >= targetFrame)
                {
                    return image;
                }
            }
        }
    }

    public final void release()
    {
        this.data = null;
        this.buffer = null;
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * Checks whether all bits of the flag are set in the value.
     */
    private static final boolean hasFlag(int value, int flag)
    {
        if ((value & flag) == flag)
        {
            return true;
        }
        return false;
    }

    /**
     * Reads numSnapshots RGB triples into an opaque ARGB table and stores it as the global or
     * local table.
     */
    private boolean readColorTable(int numSnapshots, boolean global)
    {
        // Create the color table of the right size
        int[] colorTable = new int[numSnapshots];

        // Loop and parse the color table.
        for (int i = 0; i < colorTable.length; i++)
        {
            // Read some color bytes
            if (!readBytes(3))
            {
                return false;
            }
            // Get the values and make an 'ARGB' color.
            colorTable[i] = buffer[0] << 16
                    | buffer[1] << 8
                    | buffer[2]
                    | 0xff000000;
        }

        // If this is the global color table, use it as our global color table;
        // otherwise, use it as our local color table.

        if (global)
        {
            this.globalColorTable = colorTable;
        }
        else
        {
            this.localColorTable = colorTable;
        }

        return true;
    }

    /**
     * Parses a sub block and returns its size, or -1 if it cannot be read.
     */
    private int readBlock()
    {
        // If we are unable to read a byte for the block size.
        if (!readBytes(1))
        {
            return -1;
        }

        int blockSize = buffer[0];

        // If this is an ordinary block
        if (blockSize != 0 && !readBytes(blockSize))
        {
            return -1;
        }

        return blockSize;
    }

    /**
     * Reads an amount of bytes from the data into the buffer.
     * @return true if the read was successful, false otherwise.
     */
    private boolean readBytes(int p_count)
    {
        // Check if we can read from the data.
        if (this.readPos + p_count >= this.dataLength)
        {
            return false;
        }

        // Copy the bytes into the buffer as unsigned values.
        for (int i = 0; i < p_count; i++)
        {
            int byteValue = this.data[this.readPos + i];
            if (byteValue < 0)
            {
                byteValue += 256;
            }

            this.buffer[i] = byteValue;
        }

        // Update the reader.
        readPos += p_count;
        return true;
    }
}
