/*
 * Decodes GIF87a/GIF89a bytes one frame at a time, drawing each frame onto one shared MIDP Image
 * so that later frames paint over earlier ones. On its first call, nextFrame checks the signature
 * and reads the screen descriptor and global color table. It then walks the blocks: a graphic
 * control extension sets the transparent index, and an image descriptor is LZW-decoded and drawn
 * as horizontal line runs. addFrame raises the target frame count, and nextFrame keeps decoding
 * until frameIndex reaches it. readBytes and readBlock share the int buffer, which holds unsigned
 * bytes.
 */
package bmir.emoticon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GifDecoder {
    /**
     * Index of the last decoded frame; -1 means the header has not been parsed yet.
     */
    private int frameIndex = -1;
    /**
     * Scratch array for the latest readBytes call; 280 entries hold the largest sub-block of 255
     * bytes.
     */
    private int[] buffer = new int[280];
    private int transparentIndex = -1;
    private int globalColorTableSize = 0;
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
    /**
     * Bit reader state for LZW codes, which span sub-block boundaries; it is reset at the start of
     * each frame.
     */
    private int subBlockRemaining = 0;
    private boolean endOfData;
    private int bufferPos;
    private long bitBuffer;
    private int bitCount = 0;
    /**
     * Interlace passes start at rows 0, 4, 2, 1 and step by 8, 8, 4, 2.
     */
    private static final int[] interlaceIncrements = {8, 8, 4, 2};
    private static final int[] interlaceOffsets = {0, 4, 2, 1};
    /**
     * Target set through addFrame; nextFrame decodes up to this many frames.
     */
    private int frameCount = 0;
    private int dataLength;
    private int position;
    private byte[] data;
    /**
     * The colour run currently being collected on a row; runLength counts the pixels after the
     * first one.
     */
    private int runColor;
    private int runLength;
    private int runStart;
    
    public GifDecoder(byte[] data){
	this.data = data;
	this.dataLength = this.data.length;
	this.position = 0;
    }
    
    public final boolean hasMoreData(){
	// True while at least 16 unread bytes remain.
	return this.dataLength - this.position >= 16;
    }
    
    public final void addFrame(){
	this.frameCount++;
    }
    
    public final Image nextFrame(){
	int toIndex = this.frameCount;
	if(toIndex > this.frameIndex){
	    boolean ok = true;
	    if(this.frameIndex < 0){
		ok = false;
		if(this.readBytes(6) && this.buffer[0] == 'G' && this.buffer[1] == 'I' && this.buffer[2] == 'F' && this.buffer[3] == '8' && (this.buffer[4] == '7' || this.buffer[4] == '9') && this.buffer[5] == 'a'){
		    ok = true;
		    if(this.readBytes(7)){
			// Little-endian 16-bit values, so bytes 0x40, 0x01 give 320.
			this.screenWidth = this.buffer[0] | this.buffer[1] << 8;
			this.screenHeight = this.buffer[2] | this.buffer[3] << 8;
			int packed = this.buffer[4];
			// The low three bits n give 2 << n entries: 7 gives 256 and 0 gives 2.
			this.globalColorTableSize = 2 << (packed & 7);
			this.hasGlobalColorTable = hasFlag(packed,0x80);
			this.globalColorTable = null;
			if(this.hasGlobalColorTable){
			    ok = this.readColorTable(this.globalColorTableSize,true);
			}
		    }
		    else{
			ok = false;
		    }
		}
	    }
	    if(ok){
		while(this.readBytes(1)){
		    int blockType = this.buffer[0];
		    if(blockType != ';'){
			if(blockType == '!'){
			    ok = true;
			    if(this.readBytes(1)){
				int blockLabel = this.buffer[0];
				boolean truncated = false;
				switch(blockLabel){
				case 249:
				    {
					// graphic control extension
					int blockSize = this.readBlock();
					if(blockSize < 0){
					    truncated = true;
					    break;
					}
					// buffer[0] is the packed field, whose bit 0 is the transparency flag;
					// buffer[3] is the transparent colour index.
					if((this.buffer[0] & 1) != 0){
					    this.transparentIndex = this.buffer[3];
					}
					else{
					    this.transparentIndex = -1;
					}
				    }
				}
				// Other extension labels fall through the switch and only have their sub-blocks
				// skipped.
				if(!truncated){
				    // skip the remaining sub-blocks
				    while(this.readBlock() > 0){
					;
				    }
				}
			    }
			    else{
				ok = false;
			    }
			    if(ok){
				continue;
			    }
			    break;
			}
			if(blockType == ','){
			    ok = true;
			    if(this.readBytes(9)){
				// Descriptor layout is left, top, width, height (two bytes each), then the packed
				// flags.
				this.frameWidth = this.buffer[4] | this.buffer[5] << 8;
				this.frameHeight = this.buffer[6] | this.buffer[7] << 8;
				this.frameLeft = this.buffer[0] | this.buffer[1] << 8;
				this.frameTop = this.buffer[2] | this.buffer[3] << 8;
				int packed = this.buffer[8];
				this.hasLocalColorTable = hasFlag(packed,0x80);
				this.localColorTableSize = 2 << (packed & 7);
				this.interlaced = hasFlag(packed,0x40);
				this.localColorTable = null;
				if(this.hasLocalColorTable){
				    ok = this.readColorTable(this.localColorTableSize,false);
				}
				if(ok){
				    // The frame is rejected if it has zero size or no colour table is available.
				    ok = this.frameWidth > 0 && this.frameHeight > 0 && (this.hasLocalColorTable ? this.localColorTable != null : this.globalColorTable != null);
				}
			    }
			    else{
				ok = false;
			    }
			    if(ok){
				// read the frame data
				int imageWidth = this.frameWidth;
				int imageHeight = this.frameHeight;
				int interlaceIdx = 0;
				// Codes are at most 12 bits, so 4096 table entries; pixelStack holds one decoded
				// string in reverse order.
				int[] prefix = new int[4096];
				int[] suffix = new int[4096];
				int[] pixelStack = new int[8192];
				Image image;
				if(this.readBytes(1) && this.buffer[0] < 12){
				    int codeSize = this.buffer[0];
				    int length = imageWidth;
				    int height = imageHeight;
				    if(this.screenImage == null){
					// Created only once, large enough for the screen or this first frame; every
					// later frame draws onto the same image.
					this.screenImage = Image.createImage(Math.max(this.screenWidth,this.frameLeft+length),Math.max(this.screenHeight,this.frameTop+height));
				    }
				    Image subImage = this.screenImage;
				    Graphics graphics = subImage.getGraphics();
				    graphics.translate(this.frameLeft,this.frameTop);
				    int[] colorTable = this.globalColorTable;
				    if(this.hasLocalColorTable){
					colorTable = this.localColorTable;
				    }
				    if(this.transparentIndex >= 0 && this.transparentIndex < colorTable.length){
					// The table is changed in place, so with the global table the change stays for
					// later frames.
					colorTable[this.transparentIndex] = 0xffffff;
				    }
				    // For example, codeSize 8 gives clear 256, end 257, first free code 258, and
				    // codes start at 9 bits.
				    int clearCode = 1 << codeSize;
				    int endOfInformation = clearCode+1;
				    int codeSizePlusOne = codeSize+1;
				    int nextCode = clearCode+2;
				    int oldCode = -1;
				    int codeFirstValue = -1;
				    for(int i = 0; i < clearCode; i++) {
					suffix[i] = i;
				    }
				    int stackTop = 0;
				    this.bitCount = 0;
				    this.subBlockRemaining = 0;
				    this.bitBuffer = 0;
				    this.endOfData = false;
				    this.bufferPos = -1;
				    int y = 0;
				    decode:
				    for(int row = 0; row < height; row++){
					int x = 0;
					pixelLoop:
					while(x < length){
					    if(stackTop == 0){
						int bitsNeeded = codeSizePlusOne;
						int code;
						// collect enough bits for the next code
						while(true){
						    if(this.bitCount < bitsNeeded){
							if(this.endOfData){
							    code = -1;
							    break;
							}
							if(this.subBlockRemaining == 0){
							    this.subBlockRemaining = this.readBlock();
							    this.bufferPos = 0;
							    // With no sub-block left, the bits still in bitBuffer are used
							    // even if there are fewer than needed.
							    if(this.subBlockRemaining <= 0){
								// no more data: use the bits that are left
								this.endOfData = true;
							    }
							}
							if(!this.endOfData){
							    // Each byte goes above the bits already held, so codes are read
							    // least-significant bit first.
							    this.bitBuffer += this.buffer[this.bufferPos] << this.bitCount;
							    this.bufferPos++;
							    this.bitCount += 8;
							    this.subBlockRemaining--;
							    continue;
							}
						    }
						    // Mask of the low bitsNeeded bits, for example 511 for 9 bits.
						    code = (int)(this.bitBuffer & (1 << bitsNeeded)-1);
						    this.bitBuffer >>= bitsNeeded;
						    this.bitCount -= bitsNeeded;
						    break;
						}
						if(code < 0){
						    break decode;
						}
						// A code beyond the next free code, or the end code, ends the frame.
						if(code > nextCode || code == endOfInformation){
						    break decode;
						}
						if(code == clearCode){
						    codeSizePlusOne = codeSize+1;
						    nextCode = clearCode+2;
						    oldCode = -1;
						    continue pixelLoop;
						}
						// The first code after a clear is emitted directly and only seeds oldCode.
						if(oldCode == -1){
						    pixelStack[stackTop++] = suffix[code];
						    codeFirstValue = oldCode = code;
						    continue pixelLoop;
						}
						int inCode = code;
						// The code is not in the table yet: its string is the old string plus that
						// string's first value.
						if(code == nextCode){
						    pixelStack[stackTop++] = codeFirstValue;
						    code = oldCode;
						}
						// Walks the prefix chain and pushes suffixes, so popping yields the pixels
						// in order.
						while(code > clearCode){
						    pixelStack[stackTop++] = suffix[code];
						    code = prefix[code];
						}
						codeFirstValue = suffix[code];
						if(nextCode >= 4096){
						    break decode;
						}
						pixelStack[stackTop++] = codeFirstValue;
						prefix[nextCode] = oldCode;
						suffix[nextCode] = codeFirstValue;
						nextCode++;
						// The width grows when nextCode reaches 2^width, for example 512 at 9 bits
						// moves to 10, and stays capped at 12.
						if(nextCode >= 1 << codeSizePlusOne && nextCode < 4096){
						    codeSizePlusOne++;
						}
						oldCode = inCode;
					    }
					    // Pops one pixel per column; the stack is refilled only when empty.
					    stackTop--;
					    int val = pixelStack[stackTop];
					    if(val < 0 || val >= colorTable.length){
						break decode;
					    }
					    // draw runs of equal color as lines
					    if(x == 0){
						this.runLength = 0;
						this.runColor = colorTable[val];
						this.runStart = 0;
					    }
					    else if(this.runColor != colorTable[val]){
						graphics.setColor(this.runColor);
						graphics.drawLine(this.runStart,y,this.runStart+this.runLength,y);
						this.runLength = 0;
						this.runColor = colorTable[val];
						this.runStart = x;
						if(x == length-1){
						    graphics.setColor(colorTable[val]);
						    graphics.drawLine(x,y,x,y);
						}
					    }
					    else{
						this.runLength++;
						if(x == length-1){
						    graphics.setColor(this.runColor);
						    graphics.drawLine(this.runStart,y,this.runStart+this.runLength,y);
						}
					    }
					    x++;
					}
    					// Height 10 visits rows 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9;
    					// moving past the fourth pass ends decoding.
    					if(this.interlaced){
					    y += interlaceIncrements[interlaceIdx];
					    for(; y >= height; y = interlaceOffsets[interlaceIdx]){
						if(++interlaceIdx > 3){
						    break decode;
						}
					    }
					}
    					else{
					    y++;
					}
				    }
				    // Consumes the rest of the image data so that the next block starts at a block
				    // boundary.
				    if(!this.endOfData){
					// skip the remaining sub-blocks
					while(this.readBlock() > 0){
					    ;
					}
				    }
				    image = subImage;
				}
				else{
				    image = null;
				}
				// Frames before the target are drawn but not returned, so the returned image holds
				// every frame up to the target.
				this.frameIndex++;
				if(this.frameIndex >= toIndex){
				    return image;
				}
				continue;
			    }
			}
			else{
			    // Unrecognised block bytes are skipped one at a time.
			    continue;
			}
		    }
		    // Reached on the trailer or when a block fails to parse.
		    return null;
		}
	    }
	}
	return null;
    }
    
    public final void release(){
	this.data = null;
	this.buffer = null;
	this.globalColorTable = null;
	this.localColorTable = null;
    }
    
    private static final boolean hasFlag(int flags, int flag){
	if((flags & flag) == flag){
	    return true;
	}
	return false;
    }
    
    private boolean readColorTable(int size, boolean global){
	int arrayLength = size;
	int[] colorTable = new int[arrayLength];
	int i = 0;
	while(i < size){
	    if(this.readBytes(3)){
		int r = this.buffer[0];
		int g = this.buffer[1];
		int b = this.buffer[2];
		// Packed RGB with full alpha, for example 255, 0, 0 gives 0xffff0000.
		colorTable[i] = r << 16 | g << 8 | b | 0xff000000;
		i++;
	    }
	    else{
		return false;
	    }
	}
	if(global){
	    this.globalColorTable = colorTable;
	}
	else{
	    this.localColorTable = colorTable;
	}
	return true;
    }
    
    private int readBlock(){
	int blockSize = 0;
	if(this.readBytes(1)){
	    blockSize = this.buffer[0];
	    // A zero size is the sub-block terminator and returns 0; -1 means the data ran out.
	    if(blockSize == 0 || this.readBytes(blockSize)){
		return blockSize;
	    }
	}
	return -1;
    }
    
    private boolean readBytes(int count){
	// On failure nothing is consumed and position stays unchanged.
	if(this.position + count >= this.dataLength){
	    return false;
	}
	for(int x = 0; x < count; x++){
	    int val = this.data[this.position + x];
	    if(val < 0){
		// Converts the signed byte to 0..255.
		val += 256;
	    }
	    this.buffer[x] = val;
	}
	this.position += count;
	return true;
    }
}
