/*
 * Decodes GIF frames from a byte array and paints them onto one mutable Image that is kept across
 * calls. The first nextFrame call checks the header and reads the screen size and global color
 * table. Each call then walks the block stream: it applies graphic control extensions, skips other
 * extensions and unknown bytes, and LZW-decodes image descriptors row by row into horizontal line
 * runs. Progress is gated by frameCount, so a caller must call incrementFrameCount before each
 * further nextFrame. All calls share the read position, the bit reader state and the returned
 * Image.
 */
package bmir.browser;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Keeps all decoding state in fields so that each nextFrame call continues from where the previous
 * one stopped.
 */
final class GifDecoder {
	
	/**
	 * Counts decoded image descriptors from -1, where -1 means the header has not been read yet.
	 */
	private int frameIndex = -1;
	/**
	 * Holds the unsigned bytes of the latest readBytes call; 280 slots fit a full 255-byte
	 * sub-block.
	 */
	private int[] buffer = new int[280];
	/**
	 * Palette index from the latest graphic control extension, or -1 when it marks no
	 * transparency.
	 */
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
	/**
	 * Bytes left in the current image sub-block while LZW bits are being read.
	 */
	private int blockRemaining = 0;
	private boolean endOfData;
	private int bufferIndex;
	/**
	 * Holds bits least significant first, and bitCount counts how many low bits are valid.
	 */
	private long bitBuffer;
	private int bitCount = 0;
	
	/**
	 * Row step and first row for each of the four interlace passes.
	 */
	private static final int[] INTERLACE_INC = { 8, 8, 4, 2 };
	private static final int[] INTERLACE_START = { 0, 4, 2, 1 };
	/**
	 * Frames the caller allows beyond the first; nextFrame keeps decoding until frameIndex reaches
	 * it.
	 */
	private int frameCount = 0;
	
	private int dataLength;
	private int dataPos;
	private byte data[];
	
	
	public GifDecoder(byte buffer[]) {
		data = buffer;
		dataLength = data.length;
		dataPos = 0;
	}

	/**
	 * True when at least 16 bytes remain unread.
	 */
	public final boolean hasEnoughData() {
		return ((dataLength - dataPos) >= 0x10) ? true : false;
	}
	
	public final void incrementFrameCount() {
		frameCount++;
	}
	
	/**
	 * Returns the shared screen image once the next allowed frame is drawn, or null when none is
	 * allowed yet, at the trailer, or on malformed or short data.
	 */
	public final Image nextFrame() {
		// For example, after the first frame frameIndex is 0, so with frameCount 0 this returns
		// null until incrementFrameCount is called.
		if (frameCount <= frameIndex)
			return null;
		
		if (frameIndex < 0) {
			// Read header and global color table (if existed)
			boolean isok = true;
			if (!readBytes(6) ||
				buffer[0] != 0x47/*'G'*/ ||
				buffer[1] != 0x49/*'I'*/ ||
				buffer[2] != 0x46/*'F'*/ ||
				buffer[3] != 0x38/*'8'*/ ||
				(buffer[4] != 0x37/*'7'*/ && /*next version*/buffer[4] != 0x39/*'9'*/) ||
				buffer[5] != 0x61/*'a'*/)
				isok = false;
			else if (!readBytes(7))
				isok = false;
			else {
				// Screen size fields are little-endian; the low three flag bits give the table
				// size, so 7 gives 2 << 7 = 256 entries.
				screenWidth = buffer[1] << 8 | buffer[0];
				screenHeight = buffer[3] << 8 | buffer[2];
				int flags = buffer[4];
				colorTableSize = 2 << (flags & 7);
				hasGlobalColorTable = hasFlag(flags, 0x80);
				globalColorTable = null;
				if (hasGlobalColorTable)
					if (!readColorTable(colorTableSize, true))
						isok = false;
			}
			if (!isok)
				return null;
		}
		
		// Each block begins with an introducer byte, and the loop ends when the data runs out.
		while (readBytes(1)) {
			switch (buffer[0]) {
			case 0x3b:
				// 0x3b => EOF
				return null;

			case 0x21: {
				// Read plain text and extensions
				boolean iserror = false;
				if (!readBytes(1))
					iserror = true;
				else {
					int blockLength = 0;
					switch (buffer[0]) {
					case 0xf9: // Graphic control extension
						blockLength = readBlock();
						if (blockLength < 0)
							break;
						// After readBlock the packed byte is buffer[0], where bit 0 marks
						// transparency, and buffer[3] is the transparent index.
						if ((buffer[0] & 1) != 0)
							transparentIndex = buffer[3];
						else
							transparentIndex = -1;
						break;
						
					default: // Do not know how to handle.
					}
					// Read the rest blocks, unless the extension was cut short
					if (blockLength >= 0) {
						// Skips the remaining sub-blocks up to the zero-length terminator.
						while (readBlock() > 0) {
							// do nothing.
						}
					}
				}
				if (iserror)
					return null;
				break;
			}
				
			case 0x2c: {
				// Read image data
				boolean iserror = false;
				if (!readBytes(9))
					iserror = true;
				else {
					// Width and height are little-endian
					frameWidth = buffer[5] << 8 | buffer[4];
					frameHeight = buffer[7] << 8 | buffer[6];
					frameLeft = buffer[1] << 8 | buffer[0];
					frameTop = buffer[3] << 8 | buffer[2];
					// Bit 0x80 marks a local color table, and bit 0x40 marks interlaced rows.
					int flags = buffer[8];
					hasLocalColorTable = hasFlag(flags, 0x80);
					localColorTableSize = (2 << (flags & 0x07));
					interlaced = hasFlag(flags, 0x40);
					localColorTable = null;
					if (hasLocalColorTable)
						if (!readColorTable(localColorTableSize, false))
							iserror = true;
				}
				if (iserror)
					return null;
				
				// Read image data.
				Image frame = null;
				int w = frameWidth, h = frameHeight;
				// The table keeps a prefix code and a last pixel for each entry; the stack holds
				// one decoded string in reverse.
				int[] prefix = new int[4096];
				int[] suffix = new int[4096];
				int[] stack = new int[8192];
				
				if (readBytes(1)) {
					int siz = buffer[0];
					int[] colorTable = globalColorTable;
					if (hasLocalColorTable)
						colorTable = localColorTable;
					// Codes are at most 12 bits wide, so the minimum code size must leave room
					if (colorTable == null || siz >= 12 || w <= 0 || h <= 0)
						return null;
					// Created once and then reused, sized to cover the screen and the first frame;
					// translate makes the drawing coordinates relative to the frame.
					if (screenImage == null)
						screenImage = Image.createImage(Math.max(screenWidth, frameLeft + w), Math.max(screenHeight, frameTop + h));
					frame = screenImage;
					Graphics g = frame.getGraphics();
					g.translate(frameLeft, frameTop);
					// The transparent entry is replaced in the table itself, so later frames that
					// use the same table see the change.
					if (transparentIndex >= 0 && transparentIndex < colorTable.length)
						colorTable[transparentIndex] = 0xffffff;
					// With siz = 8, clear is 256, end is 257, the first free entry is 258, and
					// codes start at 9 bits.
					int clearCode = 1 << siz;
					int exitCode = clearCode + 1;
					int codeLength = siz + 1;
					int nextAvailable = clearCode + 2;
					int carryCode = -1;
					int firstValue = -1;
		
					// Decode color codes
					int code;
					for (code=0; code<clearCode; ++code)
						suffix[code] = code;
					
					// Initialize decompress() variables
					int sp = 0;
					bitCount = 0;
					blockRemaining = 0;
					bitBuffer = 0;
					endOfData = false;
					bufferIndex = -1;
					int y = 0;
					int pass = 0;
					
					decode:
					for (int row = 0; row < h; ++row) {
						for (int x=0; x<w; ++x) {
							// A new code is read only after the previous string has been fully
							// written out.
							if (sp == 0) {
								// Read code into buffer
								int cls = codeLength;
								boolean exhausted = false;
								// Refills one byte at a time from the data sub-blocks; a block
								// length of 0 or -1 ends the input, but the bits already held are
								// still used.
								while (bitCount < cls) {
									if (endOfData) {
										exhausted = true;
										break;
									}
									if (blockRemaining == 0) {
										blockRemaining = readBlock();
										bufferIndex = 0;
										if (blockRemaining <= 0) {
											// Decode from the bits left over
											endOfData = true;
											break;
										}
									}
									bitBuffer += (long)(buffer[bufferIndex] << bitCount);
									++bufferIndex;
									bitCount += 8;
									--blockRemaining;
								}
								if (exhausted)
									break decode;
								code = ((int)bitBuffer) & ((1 << cls) - 1);
								bitBuffer >>= cls;
								bitCount -= cls;
								
								// Check stopping conditions
								if (code > nextAvailable || code == exitCode)
									break decode;
								
								if (code == clearCode) {
									// Clear decode state
									codeLength = siz + 1;
									nextAvailable = clearCode + 2;
									carryCode = -1;
									// A clear code yields no pixel, so x is stepped back to stay
									// on the same pixel.
									--x;
									continue;
								}
								
								// The first code after a clear has no predecessor, so only its
								// root pixel is pushed.
								if (carryCode == -1) {
									stack[sp++] = suffix[code];
									carryCode = code;
									firstValue = code;
									--x;
									continue;
								}
							
								// Handle special case
								int current = code;
								// A code that is not yet in the table stands for the previous
								// string followed by that string's first pixel.
								if (code == nextAvailable) {
									stack[sp++] = firstValue;
									code = carryCode;
								}
								
								// Decode nodes in string table
								while (code > clearCode) {
									stack[sp++] = suffix[code];
									code = prefix[code];
								}
								
								// Write out final value to stack
								firstValue = suffix[code];
								if (nextAvailable >= 4096)
									break decode;
								stack[sp++] = firstValue;
								
								// Add new entry to string table
								prefix[nextAvailable] = carryCode;
								suffix[nextAvailable] = firstValue;
								++nextAvailable;
								
								// Increase code length when necessary
								if (nextAvailable >= (1 << codeLength) && nextAvailable < 4096)
									++codeLength;
								carryCode = current;
							}
							
							// Write values
							int value;
							// Pops one pixel for each x.
							if ((value = stack[--sp]) < 0 || value >= colorTable.length)
								break decode;
							// Merges equal colors into one drawLine. For a row A A B, x=1
							// lengthens the run to 1, then x=2 draws A from 0 to 1 and draws B as
							// a point.
							if (x == 0) {
								runLength = 0;
								runColor = colorTable[value];
								runStart = 0;
							} else if (runColor != colorTable[value]) {
								g.setColor(runColor);
								g.drawLine(runStart, y, runStart + runLength, y);
								runLength = 0;
								runColor = colorTable[value];
								runStart = x;
								if (x == w - 1) {
									g.setColor(colorTable[value]);
									g.drawLine(x, y, x, y);
								}
							} else {
								++runLength;
								if (x == w - 1) {
									g.setColor(runColor);
									g.drawLine(runStart, y, runStart + runLength, y);
								}
							}
						}

						if (interlaced) {
							// With h = 10 the rows go 0, 8, then 4, then 2, 6, then 1, 3, 5, 7, 9;
							// passing the fourth pass ends decoding.
							for (y+=INTERLACE_INC[pass]; y>=h; y=INTERLACE_START[pass]) {
								if (++pass > 3)
									break decode;
							}
						} else
							++y;
					}
				}

				// While frameIndex is still below frameCount, the loop decodes the next image onto
				// the same screen image.
				++frameIndex;
				if (frameIndex >= frameCount)
					return frame;
				break;
			}
							
			default:
				// Unknown bytes are skipped
			}
		}

		return null;
	}
	
	public final void release() {
		data = null;
		buffer = null;
		globalColorTable = null;
		localColorTable = null;
	}
	
	private static final boolean hasFlag(int value, int flag) {
		return (value & flag) == flag;
	}
	
	/**
	 * Reads RGB triples, packs each one into opaque ARGB, and stores the table in the global or
	 * the local slot.
	 */
	private boolean readColorTable(int colorTableSize, boolean isGlobal) {
		int[] colorTable = new int[colorTableSize];
		for (int i=0; i<colorTableSize; ++i) {
			if (!readBytes(3))
				return false;
			colorTable[i] = buffer[0] << 16 |
							buffer[1] << 8  |
							buffer[2] | 0xff000000;
		}
		
		if (isGlobal)
			globalColorTable = colorTable;
		else
			localColorTable = colorTable;
		return true;
	}
	
	/**
	 * Reads one sub-block into buffer and returns its length (1 to 255), 0 at the terminator, or
	 * -1 when the data is short.
	 */
	private int readBlock() {
		if (!readBytes(1))
			return -1;
		int siz = buffer[0];
		if (siz == 0)
			return 0;
		if (!readBytes(siz))
			return -1;
		return siz;
	}
	
	/**
	 * Copies len bytes as values from 0 to 255 and moves dataPos only on success.
	 */
	private boolean readBytes(int len) {
		// Check if enough data for parsing
		if (dataPos + len >= dataLength)
			return false;
		for (int i=0; i<len; ++i) {
			int bytei = data[dataPos + i];
			buffer[i] = bytei < 0 ? bytei + 256 : bytei;
		}
		dataPos += len;
		return true;
	}
	
	// Run length coding for efficient drawing
	private int runStart;
	/**
	 * Run state for the current row: runStart is the first x, runLength counts the pixels after
	 * it, and runColor is the run's color.
	 */
	private int runLength;
	private int runColor;
}
