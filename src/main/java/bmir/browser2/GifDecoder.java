/*
 * Decodes a GIF held in a byte array one image at a time: each decodeFrame call carries on through
 * the block stream from where the last call stopped and draws the next image onto a single shared
 * mutable Image. The header and logical screen descriptor are parsed only on the first call. After
 * that, extension blocks update the transparent index and image descriptors start LZW decoding.
 * readBytes is the only method that reads data, and it fills the shared buffer that readSubBlock,
 * readColorTable and the bit reader then consume, so each caller must use buffer before the next
 * read.
 */
package bmir.browser2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Decodes GIF87a/GIF89a frames one at a time from an in-memory byte array, drawing each frame at
 * its offset into one mutable Image of the logical screen, kept between frames.
 */
final class GifDecoder{

	/**
	 * Count of images decoded so far minus one; -1 means the header has not been read yet, and
	 * decodeFrame uses that to decide whether to parse it.
	 */
	private int frameIndex = -1;
	/**
	 * Scratch space for every read; 280 entries hold the largest possible sub-block of 255 bytes.
	 */
	private int [] buffer = new int[280];
	/**
	 * Set by a graphic control block and kept for every later image until another such block
	 * changes it; -1 means no transparency.
	 */
	private int transparentIndex=-1;
	private int colorTableSize=0;
	private boolean hasGlobalColorTable=false;
	private int [] globalColorTable=null;
	private int frameWidth=0;
	private int frameHeight=0;
	private int frameLeft=0;
	private int frameTop=0;
	private int screenWidth=0;
	private int screenHeight=0;
	private Image screenImage=null;
	private int localColorTableSize=0;
	private boolean hasLocalColorTable=false;
	private boolean interlaced=false;
	private int [] localColorTable=null;
	/**
	 * Bit-reader state for the LZW stream: bytes left in the current sub-block, whether the data
	 * has run out, the read position in buffer, and pending bits with their count.
	 */
	private int blockRemaining =0;
	private boolean endOfData;
	private int bufferPos;
	private long bitBuffer;
	private int bitCount = 0;
	/**
	 * Interlaced rows are visited in four passes: rows 0, 8, 16… then 4, 12… then 2, 6… then 1, 3,
	 * 5…
	 */
	private static final int[] passIncrements = new int[]{8,8,4,2};
	private static final int[] passOffsets = new int[]{0,4,2,1};
	/**
	 * Index of the image the caller wants next; decodeFrame returns once frameIndex reaches it.
	 */
	private int targetFrame = 0;
	private int dataLength;
	private int dataPos;
	private byte[] data;
	// Current horizontal run of equal colour, drawn as one line
	private int runColor;
	/**
	 * Number of pixels in the run after runStart, so the run covers runStart through
	 * runStart+runLength inclusive.
	 */
	private int runLength;
	private int runStart;
    /**
     * Keeps a reference to the array and fixes its length here; decoding starts at offset 0.
     */
    public GifDecoder(byte[] data)
    {
    	this.data = data;
    	dataLength = this.data.length;
    	dataPos = 0;
    }
    /**
     * True when at least 16 unread bytes remain after the current position.
     */
    public final boolean hasMinimumData()
    {
    	return (dataLength - dataPos) >= 16 ? true : false;
    }
    /**
     * Without this call, decodeFrame returns null once the current target has been decoded.
     */
    public final void nextFrame()
    {
    	targetFrame++;
    }
    /**
     * Reads blocks until the next image is drawn, then returns screenImage, which is the same
     * object every time. Returns null at the trailer, on truncated or invalid headers, or when the
     * data runs out.
     */
    public final Image decodeFrame()
    {
    	// For example, after image 0 is returned, frameIndex and targetFrame are both 0, so
    	// another call returns null at once until nextFrame raises the target to 1.
    	if (targetFrame <= frameIndex)
    		return null;
    	if (frameIndex < 0) {
            // Signature check: "GIF87a" or "GIF89a".
            if (!(readBytes(6)
                    && buffer[0] == 'G'
                    && buffer[1] == 'I'
                    && buffer[2] == 'F'
                    && buffer[3] == '8'
                    && (buffer[4] == '7' || buffer[4] == '9')
                    && buffer[5] == 'a')) {
            	return null;
            }
            // Logical screen descriptor; its 16-bit sizes are little-endian, so bytes 0x40,0x01
            // give 320.
            boolean headerValid = readBytes(7);
            if (headerValid) {
                screenWidth            = ((buffer[0] | (buffer[1]<<8)));
                screenHeight           = ((buffer[2] | (buffer[3]<<8)));
                int packed = buffer[4];
                // The low three bits N give 2^(N+1) entries; packed 0xF7 sets the global-table
                // flag with N=7, giving 256 colours.
                colorTableSize         = 2 << (packed & 7);
                hasGlobalColorTable =         hasFlag(packed, 128);
                globalColorTable    = null;
                if (hasGlobalColorTable) {
                    headerValid = readColorTable(colorTableSize,true);
                }
            }
            if (!headerValid) {
            	return null;
            }
        }
        // Each loop turn reads one block introducer: 59 is the trailer, 33 an extension and 44 an
        // image descriptor; any other byte is skipped.
        while (readBytes(1)) {
            switch (buffer[0]) {
                case 59: return null;
                case 33: boolean reading = true;
                         if (readBytes(1)) {
                             extension: {
                                 switch (buffer[0]) {
                                     // Graphic control block: after readSubBlock, buffer[0] is the
                                     // packed field, with bit 0 as the transparency flag, and
                                     // buffer[3] is the transparent colour index.
                                     case 249: if (readSubBlock() < 0) {
                                                   // Truncated control block: skip the remaining sub blocks
                                                   break extension;
                                               }
                                               if ((buffer[0]&1)!=0) {
                                                   transparentIndex = buffer[3];
                                               } else {
                                                   transparentIndex = -1;
                                               }
                                               break;
                                     default:  break;
                                 }
                                 // Skips sub-blocks until the zero-length terminator or a failed
                                 // read; for unknown extension labels this also consumes their
                                 // first sub-block.
                                 int blockSize;
                                 do {
                                     blockSize = readSubBlock();
                                 } while (blockSize>0);
                             }
                         } else {
                             reading = false;
                         }
                         if (!reading) {
                             return null;
                         }
                         break;
                case 44: reading = true;
                         if (readBytes(9)) {
                             // Image descriptor: left, top, width and height as little-endian
                             // 16-bit values, then the packed byte with the local-table flag
                             // (128), interlace flag (64) and table size.
                             frameWidth          =                   ((buffer[4] | (buffer[5]<<8)));
                             frameHeight         =                   ((buffer[6] | (buffer[7]<<8)));
                             frameLeft           =                   ((buffer[0] | (buffer[1]<<8)));
                             frameTop            =                   ((buffer[2] | (buffer[3]<<8)));
                             int packed          =                             buffer[8];
                             hasLocalColorTable  =                 hasFlag(packed,128);
                             localColorTableSize =                 2 << (packed & 7);
                             interlaced          =                 hasFlag(packed,64);
                             localColorTable     = null;
                             if (hasLocalColorTable) {
                            	 reading = readColorTable(localColorTableSize,false);
                             }
                         } else {
                             reading = false;
                         }
                         if (!reading) {
                             return null;
                         }
                         //解码
                         int width=frameWidth; 
                         int height=frameHeight; 
                         int pass=0;
                         // 4096 is the largest LZW code count; pixels works as a stack for one
                         // decoded string.
                         int [] prefixTable=new int[4096];
                         int [] suffixTable=new int[4096];                        
                         int [] pixels=new int[8192];
                         Image image=null;
                         if (readBytes(1)) {
                             // Sizes above 11 are rejected so the clear code (at most 2048) and
                             // the table still fit in 4096 entries.
                             int minimumCodeSize = buffer[0];
                             int [] palette = globalColorTable;
                             if (hasLocalColorTable) {
                                 palette = localColorTable;
                             }
                             if (palette == null || width <= 0 || height <= 0 || minimumCodeSize > 11) {
                                 return null;
                             }
                             // The screen image is created once, sized from the first image, and
                             // reused by every later frame, so each frame is drawn over the
                             // previous ones.
                             if (screenImage == null) {
                                 screenImage=Image.createImage(Math.max(screenWidth,frameLeft+width),Math.max(screenHeight,frameTop+height));
                             }
                             image=screenImage;
                             Graphics g = image.getGraphics();
                             // Translating lets the drawing code below use coordinates relative to
                             // the image's own top-left corner.
                             g.translate(frameLeft,frameTop);
                            final int runBreak = width-1;
                            // Overwrites the entry in the palette array itself, so later frames
                            // that use the same table also draw that index as 0xffffff.
                            if (transparentIndex >= 0 && transparentIndex < palette.length) palette[transparentIndex] = 0xffffff;
                            // With a minimum code size of 2, the clear code is 4,
                            // end-of-information is 5, the first free code is 6, and codes start 3
                            // bits wide.
                            int clearCode      = 1 << minimumCodeSize;
                            int eioCode        = clearCode + 1;
                            int nextCode       = eioCode + 1;
                            int codeSize       = minimumCodeSize + 1;
                            int prevCode       = -1;
                            int firstCode      = -1;
                            for (int i=0; i<clearCode; i++) {
                                suffixTable[i] = i;
                            }
                            int outCount       = 0;
                            bitCount           = 0;
                            blockRemaining     = 0;
                            bitBuffer          = 0;
                            endOfData          = false;
                            // Forces the first readSubBlock, because blockRemaining is 0.
                            bufferPos        = -1;
                            int y              = 0;
                            decoding:
                            for (int h = 0; h < height; h++) {
                              int w = 0;
                              while (w < width) {
                                  while (outCount == 0) {
                                      int bits = codeSize;
                                      int code;
                                      // Once the data has run out and too few bits remain, code -1
                                      // ends the image.
                                      if (bitCount < bits && endOfData) {
                                          code = -1;
                                      } else {
                                          while (bitCount < bits) {
                                              if (blockRemaining==0) {
                                                  // Start a new sub block
                                                  blockRemaining = readSubBlock();
                                                  bufferPos = 0;
                                                  if (blockRemaining <= 0) {
                                                      endOfData = true; 
                                                      break;
                                                  }
                                              }
                                              // Bytes join above the bits already pending, least
                                              // significant bit first. At 3 bits, byte 0x8C gives
                                              // code 4, then code 1 from the next three bits.
                                              bitBuffer += (long) (buffer[bufferPos++] << bitCount);
                                              bitCount   += 8;
                                              blockRemaining--;
                                          }
                                          code = ((int)bitBuffer) & ((1<<(bits))-1);
                                          bitBuffer>>=bits;
                                          bitCount -=bits;
                                      }
                                      if (code < 0) {
                                          break decoding;
                                      } else if (code > nextCode || code == eioCode) {
                                          break decoding;
                                      } else if (code == clearCode) {
                                          codeSize = minimumCodeSize + 1;
                                          nextCode  = eioCode + 1;
                                          prevCode  = -1;
                                      } else if (prevCode == -1) {
                                          pixels[outCount++] = suffixTable[code];
                                          prevCode            = code;
                                          firstCode           = code;
                                      } else {
                                          int inCode  = code;
                                          // The code is not yet defined, so it stands for the
                                          // previous string plus that string's first pixel. The
                                          // first pixel is pushed first so that it pops last.
                                          if (code == nextCode) {
                                              pixels[outCount++] = firstCode;
                                              code                = prevCode;
                                          }
                                          // Walks the prefix chain back to a root code and pushes
                                          // suffixes, so they come out in reverse order; popping
                                          // from the stack then restores the forward order.
                                          for (; code > clearCode; code = prefixTable[code]) {
                                              if (outCount >= pixels.length - 1) {
                                                  break decoding;
                                              }
                                              pixels[outCount++] = suffixTable[code];
                                          }
                                          firstCode=suffixTable[code];
                                          // The table is full, so decoding of this image stops
                                          // instead of writing beyond 4096 entries.
                                          if (nextCode>=4096) {
                                              break decoding;
                                          }
                                          pixels[outCount++] = firstCode;
                                          prefixTable[nextCode]=prevCode;
                                          suffixTable[nextCode]=firstCode;
                                          nextCode++;
                                          // The code width grows when the next free code needs one
                                          // more bit: with a 3-bit width, reaching code 8 switches
                                          // to 4 bits. It stays at 12 bits.
                                          if ((nextCode >= (1<<(codeSize))) && (nextCode<4096)) codeSize++;
                                          prevCode = inCode;
                                      }
                                  }
                                  // Pops one pixel; the outer loop decodes more codes only when
                                  // the stack is empty.
                                  int index = pixels[--outCount];
                                  if (index < 0 || index >= palette.length) {
                                      break decoding;
                                  }
                                  // Equal colours in a row are merged into one drawLine call. For
                                  // a row of width 4 coloured A A B B, A is drawn over x 0–1 when
                                  // B first appears, and B is drawn over x 2–3 at the last column,
                                  // runBreak.
                                  if (w == 0) {
                                	 runLength = 0;
                                 	 runColor = palette[index];
                                 	 runStart = 0;
                                 	 if (w == runBreak) {
                                 		g.setColor(runColor);
                                 		g.drawLine(w, y, w, y);
                                 	 }

                                  } else if (runColor != palette[index]) {
                                 	g.setColor(runColor);
                                 	g.drawLine(runStart, y, runStart+runLength, y);
                                    runLength=0;
                                 	runColor = palette[index];
                                 	runStart = w;
                                 	if(w == runBreak){
                                 		g.setColor(palette[index]);
                                     	g.drawLine(w, y, w, y);
                                 	}

                                  }else {
                                	  runLength++;
                                      if (w == runBreak){
                                       	g.setColor(runColor);
                                     	g.drawLine(runStart, y, runStart+runLength, y);
                                   }
                                  }
                                  
                                  w++;
                              }
                        	
                                // For an interlaced image of height 5, rows come in the order 0,
                                // 4, 2, 1, 3. After the last row, pass 4 exits the loop.
                                if(interlaced){
                              	    y+=passIncrements[pass];
                              	    while (y >= height) {
                              		pass++;
                              		if (pass > 3) {
                              		    break decoding;
                              		}
                              		y=passOffsets[pass];
                              	   }
                                } else {
                              	    y++;
                                }
                            }
                       
                             //解码结束
                         }
                        // Also reached after any break out of decoding, so a damaged image still
                        // counts as a frame and is returned partly drawn.
                        frameIndex++;
                        if(frameIndex >= targetFrame){
                          return image;
                        }
                        break;
                default: break;
            }
        }
        return null;
    }
   
    /**
     * Drops the data and tables; no decoding call may follow, because readBytes would then use the
     * null data and buffer.
     */
    public final void release(){
    	data = null;
    	buffer = null;
    	globalColorTable = null;
    	localColorTable = null;
    }
    /**
     * True only when every bit of flag is set in flags.
     */
    private static final boolean hasFlag(int flags,int flag) {
        return ((flags & flag)==flag);
    }
    
    /**
     * Reads count RGB triples into opaque 0xffRRGGBB values. Returns false, and leaves the tables
     * untouched, if the data ends first.
     */
    private boolean readColorTable(int count,boolean global) {
    	int colorTable[]=new int[count];
        for (int i=0; i<count; i++) {
            if (readBytes(3)) {
                colorTable[i] = (buffer[0]<<16)|
                                (buffer[1]<<8) |
                                 buffer[2]     |
                              0xff000000;
            } else {
                return false;
            }
        }
        if (global) {
            globalColorTable = colorTable;
        } else {
            localColorTable = colorTable;
        }
        return true;
    }
    
    
    /**
     * Reads a length byte and then that many bytes into buffer[0..n-1]. Returns the length, 0 for
     * a terminator, or -1 if the bytes are missing.
     */
    private int readSubBlock() {
        if (readBytes(1)) {
            int blockCount = buffer[0];
            if (blockCount == 0 || readBytes(blockCount)) {
                return blockCount;
            }
        }
        return -1;
    }

    /**
     * Succeeds only when at least one byte would still remain after the read; otherwise nothing is
     * consumed. Signed bytes are converted to values from 0 to 255.
     */
    private boolean readBytes(int count) {
        if (dataPos+count < dataLength){
            for (int i=0; i<count; i++) {
            	int dd =(int) data[dataPos+i];
                if (dd < 0)  dd+=256;
                buffer[i] = dd;
            }
            dataPos+=count;
            return true;
        }
        return false;
    }
}
