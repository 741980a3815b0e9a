package bmir.ui2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 
 * Extracts/decodes animations (frames) from a GIF image.
 */
final class GifDecoder {
	private int mDataLength;
	private int mPosition;
	private byte[] mData;

	private int mFrame = -1;
    private int[] mBuffer = new int[280];

	private int mTransparent = -1;

	private int mGlobalSize = 0;

	private boolean mGlobalFlag = false;
	private int[] mGlobal = null;

	private int mWidth = 0;
    private int mHeight = 0;
    private int mLeft = 0;
    private int mTop = 0;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private Image mScreen = null;
    private int mLocalSize = 0;

    private boolean mLocalFlag = false;
    private boolean mInterlaced = false;
    private int[] mLocal = null;

    private int mSize = 0;
    private boolean mEOI;
    private int mIndex;
    private long mBits;
    private int mNumBits = 0;

    // Row step of each interlace pass.
    private static final int[] mMaskTop = {8, 8, 4, 2};
    // First row of each interlace pass.
    private static final int[] mMaskPass = {0, 4, 2, 1};

	/** Saved frame number. */
	private int mSaveFrame = 0;
	
	/** Run state used while drawing a frame. */
	private int mRunLength;
	private int mRunColor;
	private int mRunStart;

	/** 
	 * Constructs a new GIF decoder.
	 * @param data The raw data (bytes) of the GIF.
	 */
	public GifDecoder(byte[] data) {
		mData = data;
		mDataLength = mData.length;
		mPosition = 0;
	}

	/** 
	 * Is there enough data in the decoder for parsing an additional frame?
	 * This is only a rough check.
	 * @return True if there is sufficient leftover data.
	 */
	public final boolean hasEnoughData() {
		// Needs at least 16 unread bytes; a smaller frame may be left undecoded even though it
		// would fit.
		if ((mDataLength - mPosition) >= 16) {
			return true;
		} else {
			return false;
		}		
	}

	/** 
	 * Advances to the next frame.
	 */
	public final void advance() {
		// Only raises the requested frame number; decoding happens on the next getFrame call.
		mSaveFrame++;
	}
	
	/** 
	 * Renders the current frame to an Image.
	 * @return Image representing the current frame or null.
	 */
	public final Image getFrame() {
		// Asked for the same frame again.
		if (mSaveFrame <= mFrame) {
			// Frames already decoded are not kept, so asking again for one returns null.
			return null;
		}

		// First time round so read the GIF header info.
		if (mFrame < 0) {
			
			// GIF header must start with GIF89a or GIF87a.
			if ((!this.readBytes(6) || (mBuffer[0] != 71 || mBuffer[1] != 73 || mBuffer[2] != 70 
					|| mBuffer[3] != 56 || (mBuffer[4] != 55 && mBuffer[4] != 57) || mBuffer[5] != 97))) {
				// Checks the signature bytes "GIF87a" or "GIF89a"; any other start yields null on
				// every call because mFrame stays -1.
				return null;
			}

			// Logical screen descriptor, two words width, then height then packed byte.
			if (this.readBytes(7)) {
				mScreenWidth = (mBuffer[1] << 8) | mBuffer[0];
				mScreenHeight = (mBuffer[3] << 8) | mBuffer[2];
				// Global color table size. 
				mGlobalSize = (2 << (mBuffer[4] & 7));

				// True if a global color table follows. 
				mGlobalFlag = hasFlag(mBuffer[4], 0x80);

				mGlobal = null;

				if (mGlobalFlag) {
					if (!this.readColorTable(mGlobalSize, true)) {
						return null;
					}
				}
			} else {
				return null;
			}
		}

		while (this.readBytes(1)) {
			// Block type.
			int type = mBuffer[0];
				
			// Trailer, no more frames.
			if (type == 59) {
				return null;
			}

			// Extension block.
			if (type == 33) {
				// Extension label.
				if (!this.readBytes(1)) {
					return null;
				}

				// Labels other than graphic control are only skipped through their sub-blocks.
				switch (mBuffer[0]) {
					// Graphic control extension.
					case 249:
						// Find out the size of this field.
						int size = this.readBlock();

						// A failed read has moved past nothing usable, so the loop goes on to the
						// next block type.
						if (size < 0) {
							continue;
						}

						// Grab the first byte as a bit string and check for transparency.
						int info = mBuffer[0];

						if ((info & 1) != 0) {
							// Byte 3 of the graphic control block holds the transparent color
							// index, which applies to the following image.
							mTransparent = mBuffer[3];
						} else {
							mTransparent = -1;
						}
						break;
				}

				// Skip past block terminator.
				while (this.readBlock() > 0);
			} else {
				// Image descriptor.
				if (type == 44) {
					if (!this.readBytes(9)) {
						return null;
					}

					// Left and top position of this frame.
					mLeft = (mBuffer[1] << 8) | mBuffer[0];
					mTop = (mBuffer[3] << 8) | mBuffer[2];

					// Frame width and height.
					mWidth = (mBuffer[5] << 8) | mBuffer[4];
					// Bytes 4 to 7 are little-endian width and height; bytes 0 to 3 hold the left
					// and top offsets, read above.
					mHeight = (mBuffer[7] << 8) | mBuffer[6];

					// Packed fields.
					int flags = mBuffer[8];

					mLocalFlag = hasFlag(flags, 0x80);

					mLocalSize = (2 << (flags & 7));
					mInterlaced = hasFlag(flags, 0x40);

					mLocal = null;

					if (mLocalFlag && !this.readColorTable(mLocalSize, false)) {
						return null;
					}

					// Decode/decompress the frame.
					int width = mWidth;
					int height = mHeight;
					// Current interlace pass.
					int pass = 0;
					// The logical screen, kept between frames, is the write buffer.
					Image result = null;

					// Prefix code of each table entry.
					int[] prefix = new int[4096];

					// Last pixel index of each table entry.
					int[] suffix = new int[4096];

					// Pixel indices waiting to be drawn.
					int[] stack = new int[8192];

					// Read code size, codes are at most 12 bits wide.
					if (width > 0 && height > 0 && this.readBytes(1) && mBuffer[0] < 12) {
						int s = mBuffer[0];

						if (mScreen == null) {
							mScreen = Image.createImage(Math.max(mScreenWidth, mLeft + width), Math.max(mScreenHeight, mTop + height));
						}
						result = mScreen;
						Graphics graphics = result.getGraphics();
						graphics.translate(mLeft, mTop);

						int[] colors = mGlobal;

						if (mLocalFlag) {
							colors = mLocal;
						}

						if (mTransparent >= 0 && colors != null && mTransparent < colors.length) {
							// This writes into the shared table, so that index stays white for
							// every later frame using it.
							colors[mTransparent] = 0xFFFFFF;
						}

						// Bits for color codes that aren't clear.
						int g = 1 << s; 

						// Clear, end of information and first free code.
						int cd = g;
						int ed = cd + 1;
						int inc = s + 1;
						int fc = cd + 2;
						int oc = -1;
						// First pixel index of the last decoded string.
						int c = -1;

						for (int i = 0; i < g; i ++) {
							suffix[i] = i;
						}

						int sp = 0;

						mNumBits = 0; 
						mSize = 0;
						mBits = 0;
						mEOI = false;
						mIndex = -1;

						int y = 0;

						decode:
						for (int row = 0; row < height; row ++) {
							int x = 0;

							while (x < width) {
								if (sp == 0) {
									// Read the next code of 'inc' bits.
									int code;
									boolean ended = false;

									while (mNumBits < inc) {
										if (mEOI) {
											ended = true;
											break;
										}

										if (mSize == 0) {
											mSize = this.readBlock();
											mIndex = 0;

											if (mSize <= 0) {
												mEOI = true;
												break;
											}
										}

										// Each sub-block byte is appended above the bits still
										// held, e.g. 3 spare bits plus one byte gives 11.
										mBits += (long) (mBuffer[mIndex] << mNumBits);
										mIndex ++;
										mNumBits += 8;
										mSize --;
									}

									if (ended) {
										code = -1;
									} else {
										// Codes are taken low bit first from the bit accumulator,
										// as GIF packs them.
										code = ((int)mBits & ((1 << inc) - 1));
										mBits = (mBits >> inc);
										mNumBits -= inc;
									}

									if (code < 0) {
										break decode;
									}

									// A code beyond the next free entry cannot be valid, and the
									// end code stops the frame.
									if (code > fc || code == ed) {
										break decode;
									}
									if (code == cd) {
										inc = s + 1;
										fc = cd + 2;
										oc = -1;
										continue;
									}

									// The first code after a clear is a root code, emitted
									// directly with no table entry added.
									if (oc == -1) {
										stack[sp ++] = suffix[code];
										oc = code;
										c = code;
										continue;
									}

									int inCode = code;

									// A code equal to the next free entry is the case where the
									// string is the previous one plus its own first pixel.
									if (code == fc) {
										stack[sp ++] = c;
										code = oc;
									}

									while (code > cd) {
										stack[sp ++] = suffix[code];
										code = prefix[code];
									}

									c = suffix[code];

									// The table is full at 4096 entries; decoding stops instead of
									// continuing without new entries.
									if (fc >= 4096) {
										break decode;
									}

									stack[sp ++] = c;
									prefix[fc] = oc;
									suffix[fc] = c;

									fc ++;

									// Code width grows by one each time the free code reaches the
									// next power of two, up to 12 bits.
									if ((fc >= (1 << inc)) && (fc < 4096)) {
										inc ++;
									}

									oc = inCode;
								}

								// The stack is popped from the top, which reverses the suffix
								// chain back into pixel order.
								sp --;
								int v = stack[sp];

								if (v < 0 || colors == null || v >= colors.length) {
									break decode;
								}

								// Each row is drawn as horizontal runs of one color; a run is
								// flushed when the color changes or the row ends.
								if (x == 0) {
									mRunLength = 0;
									mRunColor = colors[v];
									mRunStart = 0;
								} else {
									if (mRunColor != (colors[v])) {
										graphics.setColor(mRunColor);
										graphics.drawLine(mRunStart, y, (mRunStart + mRunLength), y);

										mRunLength = 0;
										mRunColor = colors[v];
										mRunStart = x;

										// A single-pixel run at the end of the row must be drawn
										// now since nothing later flushes it.
										if (x == (width - 1)) {
											graphics.setColor(colors[v]);
											graphics.drawLine(x, y, x, y);
										}
									} else {
										mRunLength ++;

										if (x == (width - 1)) {
											graphics.setColor(mRunColor);
											graphics.drawLine(mRunStart, y, (mRunStart + mRunLength), y);
										}
									}
								}
								x ++;
							}

							if (mInterlaced) {
								// Interlaced rows come in four passes, e.g. rows 0, 8, 16... then
								// 4, 12... then 2, 6... then the odd rows.
								y += mMaskTop[pass];

								while (y >= height) {
									if (++ pass > 3) {
										break decode;
									}
									y = mMaskPass[pass];
								}
							} else {
								y ++;
							}
						}

						// Skip any image data left over and the block terminator.
						if (!mEOI) {
							while (this.readBlock() > 0);
						}
					} else {
						result = null;
					}

					mFrame ++;

					// Frames before the requested one are decoded and dropped so the read position
					// reaches it.
					if (mFrame >= mSaveFrame) {
						return result;
					}
				}
			}
		}
		return null;
	}	

    /** 
     * Releases everything in our control.
     */
    public final void release() {
    	mData = null;
		mBuffer = null;
		mGlobal = null;
		mLocal = null;
    }

    /** 
     * Returns true if all bits of test are set in flags.
     */
    private static final boolean hasFlag(int flags, int test) {
    	return ((flags & test) == test);
    }
    
	/** 
	 * Parses a color table.
	 * @param size Size (length) of the color table.
	 * @param global True if global color table should be used as opposed local.
	 * @return True on success and false on failure.
	 */
	private boolean readColorTable(int size, boolean global) {
		int[] result = new int[size];

		for (int i = 0; i < size; i ++) {
			if (!this.readBytes(3)) {
				return false;
			}
			int set = mBuffer[0] << 16 | mBuffer[1] << 8 | mBuffer[2];

			result[i] = set | 0xff000000;
		}

		if (global) {
			mGlobal = result;
		} else {
			mLocal = result;
		}

		return true;
	}

	/** 
	 * Reads a data sub-block into the buffer.
	 * @return Size of the sub-block or -1 on failure.
	 */
	private int readBlock() {
		if (!this.readBytes(1)) {
			return -1;
		}

		// Size of the subblock.
		int block = mBuffer[0];

		if (block != 0) {
			if (!this.readBytes(block)) {
				return -1;
			}
		}

		return block;
	}

	/** 
	 * Reads the specified bytes from our data array into a buffer.
	 * @param count Amount of bytes to read from our array and copy.
	 * @return True on success and false on failure.
	 */
	private boolean readBytes(int count) {
		// Check that the current position and count are within bounds.
		if ((mPosition + count) >= mDataLength) {
			return false;
		}

		// Loop through the raw bytes of our array and copy them to the buffer.
		for (int i = 0; i < count; i ++) {
			// Convert an unsigned byte to an int here, J2ME is signed.
			int info = mData[mPosition + i];

			if (info < 0) {	
				info += 256;
			}

			// Only up to 280 bytes fit in mBuffer; a 255-byte sub-block is the largest read.
			mBuffer[i] = info;
		}

		// Copied what we need to copy so adjust our position.
		mPosition += count;

		return true;
	}
}
