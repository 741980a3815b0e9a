/*
 * Parses a GIF87a or GIF89a stream held in memory and paints its frames onto one mutable MIDP
 * image. On its first call, nextFrame reads the header and logical screen descriptor. It then
 * walks the blocks: graphic control extensions set the transparent index, other extensions are
 * skipped, and each image descriptor is LZW-decoded row by row into horizontal line draws.
 * readBytes is the only reader of the input and fills the shared buf, which readSubBlock, the
 * descriptor readers and the bit reader image_read_byte all take their bytes from. Each of them
 * must therefore use buf before the next read. The read position, color tables and transparent
 * index persist across calls.
 */
package bmir.gif;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes GIF frames one at a time from a byte array. nextFrame returns a frame only after
 * addFrame has raised the frame count past the current index, so each frame is handed out on
 * demand. Every frame is drawn at its left/top offset onto one image of the logical screen, over
 * the frames before it, and that image is what nextFrame returns.
 */
final class GifDecoder {
    /**
     * Bit reader state for image_read_byte: the bits buffered in bitBuffer (low bits first), how
     * many there are, and the bytes left in the current image data sub-block. All three are reset
     * before each frame's LZW data.
     */
    private int   bitCount;
    private int   blockRemaining;
    private long  bitBuffer;
    /**
     * Number of image descriptors decoded minus one. -1 means the header and screen descriptor
     * have not been read yet, and nextFrame uses this to read them exactly once.
     */
    private int n_FrameIndex = -1;
    private byte[] decodeData;
    /**
     * Start column and extra length of the current same-color run in a row; the run spans runStart
     * to runStart + runLength inclusive.
     */
    private int runStart;
    private int runLength;
    private int decodeDataLength;
    private int decodeNextPos;
    /**
     * Set once the zero-length terminator or the end of input is met in image data, so the
     * trailing sub-block skip is not done.
     */
    private boolean bEndOfData;
    private int lastColor;
    /**
     * Index in buf of the next image data byte; buf holds the sub-block that readSubBlock read
     * last.
     */
    private int bufPos;
    /**
     * Shared read buffer filled by readBytes; 280 entries cover the largest sub-block of 255
     * bytes.
     */
    private int[] buf = new int[280];
    /**
     * Palette index made transparent. It is set only by a graphic control extension and stays for
     * all later frames until another one changes it; -1 means none.
     */
    private int n_TransparentColorIndex = -1;
    private int globalColorTable_size = 0;
    private boolean b_hasGlobalColorTable = false;
    private int[] globalColorTable = null;
    private int frameWidth = 0;;
    private int frameHeight = 0;
    private int frameLeft = 0;
    private int frameTop = 0;
    private int screenWidth = 0;
    private int screenHeight = 0;
    /** The logical screen, created on the first frame and kept between frames. */
    private Image screen = null;
    private int localColorTable_size = 0;
    private boolean b_hasLocalColorTable = false;
    private boolean b_interlaced = false;
    private int[] localColorTable = null;
    /**
     * For each interlace pass, interlaceStart holds the row step and interlaceStep holds the first
     * row: pass 0 starts at 0 and steps by 8, pass 1 starts at 4 and steps by 8, pass 2 starts at
     * 2 and steps by 4, and pass 3 starts at 1 and steps by 2.
     */
    private static  final int[] interlaceStart = { 8, 8, 4, 2 };
    private static final int[] interlaceStep  = { 0, 4, 2, 1 };
    private int n_FrameCount = 0;

    /**
     * Constructor
     *
     * @param _data the chunk data
     */
    public GifDecoder(byte[] _data){
        // The array is read in place and its length is taken once.
        decodeData = _data;
        decodeDataLength = decodeData.length;
        decodeNextPos = 0;
    }

    public final boolean hasMoreData() {
        // True while at least 16 unread bytes remain.
        if(decodeDataLength - decodeNextPos < 16)
            return false;
        return true;
    }
    
    public final void addFrame(){
        // Each call lets nextFrame decode one more image descriptor. Before any call, a count of 0
        // is still above the index of -1, so the first nextFrame already returns frame 0; after
        // one addFrame, the next call returns frame 1.
        n_FrameCount++;
    }

    /**
     * Load the next frame. This method returns null if there are no more
     * frames the GIF file.
     *
     * @return the logical screen with the next frame drawn on it (or null)
     */
    public final Image nextFrame() {
        //all frames are read
        if(n_FrameCount <= n_FrameIndex)
            return null;
        if (n_FrameIndex < 0) {
            if (!readGifHeader() || !readScreenDescriptor())
                return null;
        }

        // If addFrame ran several times since the last frame, say count 3 with index 0, frames 1
        // and 2 are painted but not returned, and the loop goes on to frame 3, which is returned.
        while (readBytes(1)) {
            int b = buf[0];
            if (b == 0x3b)
                return null;

            if (b == 0x21){
                if (!readBytes(1))
                    return null;
                extension:
                {
                    switch (buf[0]) {
                        // Graphic control extension: its 4-byte sub-block leaves the packed flags
                        // in buf[0] and the transparent index in buf[3]; bit 0 of the flags turns
                        // transparency on.
                        case 0xF9:
                            // A negative result means the input ran out, so leaving the labeled
                            // block also skips the terminator loop.
                            if (readSubBlock() < 0)
                                break extension;
                            if ((buf[0] & 1) != 0)
                                n_TransparentColorIndex = buf[3];
                            else
                                n_TransparentColorIndex = -1;
                            break;
                        // Other extensions keep no data; the loop below skips all their sub-blocks
                        // up to the zero-length terminator.
                        default:
                            break;
                    }

                    while(  readSubBlock() > 0);
                }
                continue;

            }
            if (b == 0x2c){
                // Fills the frame offset and size, the interlace flag and any local color table,
                // which replaces the global table for this frame only.
                boolean flag1 = readImageDescriptor();
                if(!flag1) return null;
                int imgW = frameWidth;
                int imgH = frameHeight;
                Image img;
                int MaxStackSize = 4096;
                int NullCode = -1;
                int pass = 0;
                // prefix and suffix form the LZW dictionary of up to 4096 codes. stack collects a
                // decoded string's pixels last first, and its size holds any string plus the extra
                // pixel pushed when code == available.
                int[] prefix = new int[MaxStackSize];
                int[] suffix = new int[MaxStackSize];
                int[] stack = new int[MaxStackSize * 2];

                if(readBytes(1)) {
                    // bi1 is the LZW minimum code size; above 11 the code width could exceed 12
                    // bits, so the frame is rejected.
                    int bi1 = buf[0];

                    int[] iTable;

                    //读取颜色表
                    iTable = globalColorTable;
                    if (b_hasLocalColorTable)
                        iTable = localColorTable;
                    if (iTable == null || bi1 > 11 || imgW <= 0 || imgH <= 0)
                        return null;
                    // The transparent entry is overwritten with alpha 0 in a copy of the active
                    // table, so later frames that use the same table keep its real color.
                    if (n_TransparentColorIndex >= 0 && n_TransparentColorIndex < iTable.length) {
                        int[] frameTable = new int[iTable.length];
                        System.arraycopy(iTable, 0, frameTable, 0, iTable.length);
                        iTable = frameTable;
                        iTable[n_TransparentColorIndex] = 0x00FFFFFF;
                    }

                    // Sized to hold the first frame even where the logical screen is zero or smaller.
                    if (screen == null)
                        screen = Image.createImage(Math.max(screenWidth, frameLeft + imgW),
                                Math.max(screenHeight, frameTop + imgH));
                    img = screen;
                    Graphics g = img.getGraphics();
                    // Translating by the frame offset lets the drawing below use row and x
                    // relative to the frame.
                    g.translate(frameLeft, frameTop);

                    //LZW 解码
                    int clear = 1 << bi1;
                    int ending = clear + 1;
                    int curr_size = bi1 + 1;
                    int available = clear + 2;
                    int oc = NullCode;
                    int fc = NullCode;
                    for (int code = 0; code < clear; code++)
                    {
                        suffix[code] = code;
                    }

                    // bi counts the pixels waiting on stack; a new code is read only when the
                    // stack is empty.
                    int bi = 0;
                    bitCount = 0;
                    blockRemaining = 0;
                    bitBuffer = 0;
                    bEndOfData = false;
                    bufPos = -1;

                    int row = 0;
                    pixLoop:
                    for (int line = 0; line < imgH; line++) {
                        int x = 0;
                        rowLoop:
                        while (x < imgW) {
                            if (bi == 0) {
                                // A negative code means no more data. A code beyond the next free
                                // entry, or the end code, stops the frame and leaves the rows not
                                // yet reached undrawn.
                                int code = image_read_byte(curr_size);
                                if (code < 0)
                                    break pixLoop;
                                if (code > available || code == ending)
                                    break pixLoop;

                                // Clear resets the code width and the next free entry; continuing
                                // rowLoop reads another code without using up a pixel.
                                if (code == clear)
                                {
                                    curr_size = bi1 + 1;
                                    available = clear + 2;
                                    oc = NullCode;
                                    continue rowLoop;
                                }

                                // The first code after a clear is output directly and adds no
                                // entry, because there is no previous string to extend.
                                if (oc == NullCode)
                                {
                                    stack[bi++] = suffix[code];
                                    oc = code;
                                    fc = code;
                                    continue rowLoop;
                                }

                                int c = code;
                                // A code equal to the next free entry is not defined yet. Its
                                // string is the previous string plus that string's first pixel, so
                                // fc is pushed first (it is the last pixel) and then the previous
                                // code is expanded.
                                if (code == available)
                                {
                                    stack[bi++] = fc;
                                    code = oc;
                                }

                                // Follows the chain back to a root, pushing suffixes on the way;
                                // the root's pixel becomes fc, the first pixel of this string.
                                while (code > clear)
                                {
                                    stack[bi++] = suffix[code];
                                    code = prefix[code];
                                }

                                fc = suffix[code];
                                stack[bi++] = fc;
                                // Once the dictionary reaches 4096 entries, no more entries are
                                // added, but decoding goes on instead of writing past the arrays.
                                if (available < MaxStackSize)
                                {
                                    prefix[available] = oc;
                                    suffix[available] = fc;
                                    available++;
                                }
                                // The width grows when the next free entry no longer fits; for
                                // example, available reaching 512 with 9-bit codes gives 10 bits.
                                // It stops at 12 bits.
                                if (available >= 1 << curr_size && available < MaxStackSize)
                                {
                                    curr_size += 1;
                                }
                                oc = c;
                            }

                            //draw a pixel
                            bi--;
                            int p = stack[bi];
                            if(p<0 || p >= iTable.length){
                                break pixLoop;
                            }

                            int curColor = iTable[p];
                            // Rows are drawn as single-color horizontal runs. Example row A A B:
                            // run A starts at 0 and grows to length 1, then B at column 2 flushes
                            // 0–1 in A and, being the last column, draws itself.
                            if(x == 0){
                                runStart = 0;
                                runLength = 0;
                                lastColor = curColor;
                                // In a one-pixel-wide image the first column is also the last.
                                if (x == imgW - 1)
                                {
                                    g.setColor(curColor);
                                    g.drawLine(x, row, x, row);
                                }
                            }else if (lastColor != curColor)  //draw the line
                            {
                                g.setColor(lastColor);
                                lastColor = curColor;
                                g.drawLine(runStart, row, runStart + runLength, row);
                                runLength = 0;
                                runStart = x;
                                if (x == imgW - 1)
                                {
                                    g.setColor(curColor);
                                    g.drawLine(x, row, x, row);
                                }
                            }
                            else
                            {
                                runLength += 1;
                                if (x == imgW - 1) //最后在一一个点
                                {
                                    g.setColor(lastColor);
                                    g.drawLine(runStart, row, runStart + runLength, row);
                                }
                            }

                            x++;
                        }

                        // interlaced rows advance per pass and restart at the next pass's first row
                        if (b_interlaced) {
                            // Example with height 10: pass 0 draws rows 0 and 8, then 16 is out so
                            // pass 1 starts at row 4. Pass 2 draws rows 2 and 6, and pass 3 draws
                            // rows 1, 3, 5, 7 and 9; after pass 3 the loop ends.
                            row += interlaceStart[pass];
                            while (row >= imgH) {
                                if (++pass > 3)
                                    break pixLoop;
                                row = interlaceStep[pass];
                            }
                        } else {
                            row++;
                        }
                    }
                    // Skip any image data sub-blocks left unread, up to the zero-length terminator.
                    if (!bEndOfData)
                        while(  readSubBlock() > 0);
                } else {
                    // A missing code size byte still counts as a frame, with null as its image.
                    img = null;
                }

                // The same screen object is returned for every frame, so a frame the caller keeps
                // changes when the next one is decoded.
                n_FrameIndex++;
                if(n_FrameIndex>=n_FrameCount){
                    return img;
                }
            }
        }
        return null;
    }

    /**
     * Drops the input and the color tables; screen is kept.
     */
    public final void release(){
        decodeData = null;
        buf = null;        
        globalColorTable = null;
        localColorTable = null;
    }

    /**
     * True only when every bit of flag_bit is set in flags.
     */
    private final static boolean hasFlag(int flags, int flag_bit) {
        return (flags & flag_bit) == flag_bit;
    }

    private boolean readGifHeader()
    {
        if(readBytes(6))
        {
            return buf[0] == 'G'&& buf[1]== 'I'&& buf[2] == 'F'&&
                buf[3] == '8'&& (buf[4] == '7'|| buf[4]== '9')&& buf[5]== 'a';
        }
        return false;
    }

    private boolean readScreenDescriptor()
    {
        if (!readBytes(7)) return false;
        // Width and height are little-endian 16-bit values. The low three bits of the packed byte
        // give a table of 2 << n entries (7 gives 256), and bit 0x80 says whether the table is
        // present. The background and aspect bytes are not used.
        screenWidth = buf[0] | buf[1] << 8;
        screenHeight = buf[2] | buf[3] << 8;
        globalColorTable_size = 0x02 << (buf[4] & 0x07);
        b_hasGlobalColorTable = hasFlag(buf[4], 0x80);
        globalColorTable = null;
        if (b_hasGlobalColorTable) {
            return readColorTable(globalColorTable_size, true);
        }
        return true;
    }

    private boolean readImageDescriptor() {
        if (!readBytes(9)) return false;
        // Left, top, width and height are little-endian 16-bit values at offsets 0–7 of the
        // descriptor.
        frameLeft = buf[0] | buf[1] << 8;
        frameTop = buf[2] | buf[3] << 8;
        frameWidth = buf[4] | buf[5] << 8;
        frameHeight = buf[6] | buf[7] << 8;
        b_hasLocalColorTable = hasFlag(buf[8], 0x80);
        // Same packed layout as in the screen descriptor, plus bit 0x40 for interlacing.
        localColorTable_size = 0x02 << (buf[8] & 0x07);
        b_interlaced = hasFlag(buf[8], 0x40);
        // Cleared first, so a frame without its own table falls back to the global one.
        localColorTable = null;
        if (b_hasLocalColorTable) {
             return readColorTable(localColorTable_size, false);
        }
        return true;
    }

    private boolean readColorTable(int place_size, boolean global)
    {
        int [] table = new int[place_size];
        for (int i = 0; i < place_size; i++) {
                if(!readBytes(3)) return false;
                // Each entry is three bytes R, G, B packed as 0xFFRRGGBB, fully opaque. If the
                // input ends mid-table, false is returned and the table stays null.
                table[i] = (buf[0] << 16) |(buf[1] << 8) |buf[2];
                table[i] |= 0xFF000000;
        }
        if(global){
            globalColorTable = table;                
        }else {
            localColorTable = table;                        
        }
        return true;
    }

    // reads the next LZW code of codeSize bits from the image data sub-blocks
    private int image_read_byte(int codeSize) {
        // Whole bytes are added above the bits already buffered until codeSize bits are available.
        // For example, 3 bits left plus one byte make 11; the low 9 form a 9-bit code and 2
        // remain.
        while (bitCount < codeSize) {
            if (bEndOfData)
                return -1;
            if (blockRemaining == 0) {
                blockRemaining = readSubBlock();
                bufPos = 0;
                // At the terminator or a short read, the bits still buffered come back once as a
                // code with zero high bits; each later call returns -1.
                if (blockRemaining <= 0) {
                    bEndOfData = true;
                    break;
                }
            }
            bitBuffer += buf[bufPos] << bitCount;
            bufPos++;
            bitCount += 8;
            blockRemaining--;
        }
        int code = (int) bitBuffer & ((1 << codeSize) - 1);
        bitBuffer >>= codeSize;
        bitCount -= codeSize;
        return code;
    }

    private int readSubBlock() {
        if(!readBytes(1)) return -1;
        // Returns the block size, 0 for the terminator, or -1 on short input; the block's data
        // overwrite the size byte in buf[0].
        int blockSize = buf[0];
        if (blockSize != 0&&!readBytes(blockSize))
            return -1;
        return blockSize;
    }

    private boolean readBytes(int bytes){
        // On failure nothing is consumed; bytes are converted from signed to 0–255 so that shifts
        // and comparisons treat them as unsigned.
        if(decodeNextPos+bytes>=decodeDataLength)
            return false;
        for(int i=0;i<bytes;i++){
            int b = decodeData[decodeNextPos+i];
            if(b<0)
                b+=0x100;            
            buf[i] =b;
        }
       decodeNextPos +=bytes;
       return true;
    }
}
