package bmir.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GifDecoder {
	private int frameIndex = -1;	// index of the last decoded frame
	private int buffer[] = new int[280];	// buffer of read data

	private boolean endOfData;	// have we read the end of all data?
	private int transparentIndex = -1;	// index of transparent color (-1: none)
	private int globalColorCount = 0;	// # colors in global table
	private boolean hasGlobalColorTable = false;	// does this GIF have a global color table?
	private int globalColorTable[] = null;	// our global color table that we parsed from the data
	private int frameWidth = 0;	// width of the frame for this page
	private int frameHeight = 0;	// height of the frame for this page
	private int frameLeft = 0;	// left offset of the frame for this page
	private int frameTop = 0;	// top offset of the frame for this page
	private int screenWidth = 0;	// width of the logical screen
	private int screenHeight = 0;	// height of the logical screen
	private Image screenImage = null;	// the logical screen, kept between frames
	private int localColorCount = 0;	// # colors in local table
	private boolean hasLocalColorTable = false;	// does this GIF have a local color table?
	private boolean interlaced = false;
	private int localColorTable[] = null;	// our local color table that we parsed from the data
	private int blockRemaining = 0;	// # bytes remaining in current block (for reading)
	private int bufferPos;	// current position in read buffer
	private long bitBuffer;
	private int bitCount = 0;	// # bits in the above buffer
	private final static int interlaceIncrements[] = { 8, 8, 4, 2 };
	private final static int interlaceOffsets[] = { 0, 4, 2, 1 };
	private int frameCount = 0;	// # frames requested so far

	private final static int MAX_BITS = 12;	// largest # of bits supported in the LZW codes
	private final static int MAX_CODES = (1 << MAX_BITS);	// # of possible LZW codes

	private byte[] data;
	private int dataPos, dataLength;

	private int runLength, lastColor, runStart;

	/*
	 * Constructor.  Pass it the in-memory GIF to decode/return.
	 */
	public GifDecoder(byte[] gifData) {
		data = gifData;
		dataLength = data.length;
		dataPos = 0;
	}
	
	public final boolean hasMinimumBytes() {
		if ((dataLength - dataPos) >= 16)
			return true;
		return false;
	}
	
	public final void incrementFrameCount() {
		frameCount++;		
	}

	/*
	 * Returns the next GIF animation frame [an Image], or null when no more frames are left.
	 */
	public final Image nextFrame() {
		/* if we've returned all the frames, exit */
		if (frameCount <= frameIndex)
			return null;

		/*
		 * if this is the first time we're fired, read the global stuff like the header
		 */
		if (frameIndex < 0) {
			/* must have at least 6 bytes for valid GIF magic cookie */
			if (!readBytes(6) || (buffer[0] != 'G') || (buffer[1] != 'I') || (buffer[2] != 'F') || (buffer[3] != '8')
					|| ((buffer[4] != '7') && (buffer[4] != '9')) || (buffer[5] != 'a'))
				return null;

			/* read global header */
			if (!readBytes(7))
				return null;
			screenWidth = buffer[0] | (buffer[1] << 8);
			screenHeight = buffer[2] | (buffer[3] << 8);

			globalColorCount = 2 << (buffer[4] & 7);
			hasGlobalColorTable = hasFlag(buffer[4], 0x80); /* bit 0x80 == global color table */
			globalColorTable = null;
			if (hasGlobalColorTable && !readColorTable(globalColorCount, true))
				return null;
		}

		/*
		 * Parse all blocks until the next image descriptor, which allows us to parse a single image and
		 * return it.
		 */
		for (;;) {
			/* read only a single byte, peeking ahead to see what the next block type is */
			if (!readBytes(1))
				return null;

			final int blockType = buffer[0];

			/* if we've reached the last block, we're done full stop, so return */
			if (blockType == 0x3b) // ';' (= end)
				return null;

			/* handle other blocks */
			switch (blockType) {
			/* extension block */
			case 0x21: /* extension block */
				if (!readBytes(1)) /* read the extension block type */
					return null;

				extension: {
					switch (buffer[0]) {
					/* graphic control extension */
					case 0xf9:
						/* a broken information block ends this extension */
						if (readBlockSize() < 0)
							break extension;
						if ((buffer[0] & 1) != 0)
							transparentIndex = buffer[3]; /* &0xff is automatically done by readBytes() */
						else
							transparentIndex = -1;
						break;

					default:
						break;
					}

					/* just skip over the remaining data blocks until the next block */
					while (readBlockSize() > 0)
						;
				}
				break;

			/* image descriptor */
			case 0x2c: /* image descriptor */
				if (!readBytes(9))
					return null;
				frameWidth = buffer[4] | (buffer[5] << 8);
				frameHeight = buffer[6] | (buffer[7] << 8);
				frameLeft = buffer[0] | (buffer[1] << 8);
				frameTop = buffer[2] | (buffer[3] << 8);
				hasLocalColorTable = hasFlag(buffer[8], 0x80);
				localColorCount = 2 << (buffer[8] & 0x07);
				interlaced = hasFlag(buffer[8], 0x40);

				/* zero out the local color table */
				localColorTable = null;

				/* read local color table */
				if (hasLocalColorTable)
					if (!readColorTable(localColorCount, false))
						return null;

				/*
				 * Now parse the image for this frame.
				 */
				final int width = frameWidth;
				final int height = frameHeight;
				int pass = 0;	// current interlace pass
				int prefix[] = new int[MAX_CODES];
				int suffix[] = new int[MAX_CODES];
				int stack[] = new int[MAX_CODES * 2];
				Image img = null;

				/* LZW image decompression */
				if (readBytes(1) && buffer[0] < MAX_BITS) {
					final int data_size = buffer[0];
					if (screenImage == null)
						screenImage = Image.createImage(Math.max(screenWidth, frameLeft + width), Math.max(screenHeight, frameTop + height));
					img = screenImage;
					Graphics ig = img.getGraphics();
					ig.translate(frameLeft, frameTop);
					int[] ct = globalColorTable;
					if (hasLocalColorTable)
						ct = localColorTable;
					if (ct != null && transparentIndex >= 0 && transparentIndex < ct.length)
						ct[transparentIndex] = 0xffffff;

					final int clear_code = 1 << data_size;
					final int eoi_code = clear_code + 1;
					int bits = data_size + 1;
					int npa = clear_code + 2;
					int old_code = -1;
					int first = -1;

					/* initialise the decoder */
					for (int ii = 0; ii < clear_code; ii++) {
						suffix[ii] = ii;
					}

					int pi = 0;

					/*
					 * Clear the read structures needed for getCode() so we start fresh with a new GIF
					 * page
					 */
					bitCount = blockRemaining = 0;
					bitBuffer = 0;
					endOfData = false;
					bufferPos = -1;

					int line = 0;

					/* Start parsing the image here */
					out: for (int ii = 0; ii < height; ii++) {
						for (int jj = 0; jj < width; jj++) {
							if (pi == 0) {
								/* decode codes until the stack holds pixels again */
								for (;;) {
									/* fetch the next code... */
									int code = getCode(bits);
									if (code < 0)
										break out;

									if ((code > npa) || (code == eoi_code))
										break out;

									if (code == clear_code) {
										bits = data_size + 1;
										npa = clear_code + 2;
										old_code = -1;
										continue;
									}

									if (old_code == -1) {
										/* first code seen; just add to the indexbuffer */
										stack[pi++] = suffix[code];
										old_code = code;
										first = code;
										break;
									}

									int ocode = code;
									if (code == npa) {
										stack[pi++] = first;
										code = old_code;
									}

									/* add to stack in reverse order */
									while (code > clear_code) {
										stack[pi++] = suffix[code];
										code = prefix[code];
									}

									first = suffix[code];
									stack[pi++] = first;
									if (npa < MAX_CODES) {
										prefix[npa] = old_code;
										suffix[npa] = first;
										npa++;
									}
									if ((npa >= (1 << bits)) && (npa < MAX_CODES))
										bits++;

									old_code = ocode;
									break;
								}
							}

							/* take the next pixel index from the stack */
							int bi = stack[--pi];

							/* return value; if outside the color table, stop */
							if (bi < 0 || ct == null || bi >= ct.length)
								break out;

							/* paint runs of equal color as lines */
							if (jj == 0) {
								runLength = 0;
								lastColor = ct[bi];
								runStart = 0;
							} else if (lastColor != ct[bi]) {
								ig.setColor(lastColor);
								ig.drawLine(runStart, line, (runStart + runLength), line);
								runLength = 0;
								lastColor = ct[bi];
								runStart = jj;
								if (jj == width - 1) {
									ig.setColor(ct[bi]);
									ig.drawLine(jj, line, jj, line);									
								}
							} else {
								runLength++;
								if (jj == width - 1) {
									ig.setColor(lastColor);
									ig.drawLine(runStart, line, (runStart + runLength), line);
								}
							}
						}
						if (interlaced) {
							/* handle interlaced images: next line of this pass, or start the next pass */
							line += interlaceIncrements[pass];
							while (line >= height) {
								if (++pass > 3)
									break out;
								line = interlaceOffsets[pass];
							}
						} else {
							++line;
						}
					}

					/* skip any data sub-blocks left over from this frame */
					if (!endOfData)
						while (readBlockSize() > 0)
							;
				}

				frameIndex++;

				/* return the frame once we've reached the requested frame count */
				if (frameIndex >= frameCount)
					return img;
				break;
			}
		}
	}
	
	public final void release() {
		data = null;
		buffer = null;
		globalColorTable = null;
		localColorTable = null;
	}

	/*
	 * Returns true if the flags value has the specified bit set, else false
	 */
	private final static boolean hasFlag(int flags, int bit) {
		return ((flags & bit) == bit);
	}

	/*
	 * Reads 'count' bytes from the data into the buffer
	 */
	private boolean readBytes(int count) {

		if (dataPos + count >= dataLength)
			return false;
		
		for (int c = 0; c < count; ++c) {
			int value = data[dataPos + c];
			if (value < 0)
				value += 256;
			buffer[c] = value;
		}
		dataPos += count;
		return true;
	}

	/*
	 * Reads the next LZW code of 'bcount' bits. It handles low-level bit-level extraction as well as
	 * reading subsequent data blocks as necessary and sorting bits into the least-significant-bit-first
	 * order LZW requires.
	 */
	private int getCode(int bcount) {
		/* while we don't have enough bits, try reading more */
		while (bitCount < bcount) {
			/* marked at end of data? then return -1! */
			if (endOfData)
				return -1;

			/*
			 * if out of bytes in the buffer, reload or terminate data. count == 0 means we need to read a new
			 * data block count counts down to zero byte counts
			 */
			if (blockRemaining == 0) {
				/* read a data block; returns count==0 on end of data */
				blockRemaining = readBlockSize();
				bufferPos = 0;
				if (blockRemaining <= 0) {
					/* mark us at end of data and use the bits we have */
					endOfData = true;
					break;
				}
			}

			/* pump the next byte into the buffer */
			bitBuffer += (long) (buffer[bufferPos] << bitCount);
			bufferPos++;
			bitCount += 8;
			blockRemaining--;
		}

		final int bufferPart = (int) bitBuffer & ((1 << bcount) - 1);
		bitBuffer >>= bcount;
		bitCount -= bcount;
		return bufferPart;
	}

	/*
	 * Parses a color table of 'colorCount' entries from the data
	 */
	private boolean readColorTable(int colorCount, boolean isGlobal) {
		int ii;
		final int[] tt = new int[colorCount];

		for (ii = 0; ii < colorCount; ii++) {
			/* read each byte; return immediately on error */
			if (!readBytes(3))
				return false;

			/* be sure to set alpha bits to 0xff (=opaque) */

			tt[ii] = buffer[0] << 16 | buffer[1] << 8 | buffer[2] | 0xff000000;
		}

		if (isGlobal) {
			/* set the global color table */
			globalColorTable = tt;
		} else {
			/* set local color table */
			localColorTable = tt;
		}

		return true;
	}

	/*
	 * Returns the # bytes in next data block, 0 if end of data has been reached, or -1 on a read error
	 */
	private int readBlockSize() {
		if (!readBytes(1))
			return -1;

		final int bs = buffer[0];
		return (bs == 0 || readBytes(bs)) ? bs : -1;
	}

}
