/*
 * Static helpers for the chat screens. They cover drawing title bars, frames and tab highlights on
 * a Graphics, text truncation with an ellipsis, and nearest-pixel image scaling. They also check
 * platform capabilities through system properties and provide small string and URL tools, one of
 * which GatewayConnection uses to escape page URLs. Only getWord keeps state between calls, in
 * lastPosition, so its calls must be made in sequence and not from several threads at once.
 */
package bmir.h.com.projectgoth.Roshan;

import bmir.chatui.BuddyList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {
	/**
	 * Position of the delimiter before the word getWord last returned; a call with n > 1 resumes
	 * from here.
	 */
	private static int lastPosition = -1;

	public UiUtil() {}

	/**
	 * Maps indexes 0 to 6 to fixed RGB values; any other index falls back to the value of index 2.
	 */
	public static int colorForIndex(int i) {
		switch (i) {
			case 0:
				return 0x086834;
			case 1:
				return 0x406ac0;
			case 2:
				return 0xff0000;
			case 3:
				return 0xff7300;
			case 4:
				return 0xfcc504;
			case 5:
				return 0x993300;
			case 6:
				return 0;
		}
		return 0xff0000;
	}

	/**
	 * Returns s unchanged if it fits within limit pixels in the current font. Otherwise it returns
	 * the longest prefix that leaves room for the ellipsis, whose width is the bold or plain one
	 * per the font style, with the ellipsis appended and at least one character kept. Null gives
	 * null.
	 */
	public static final String truncateText(String s, int limit, Graphics g) {
		if (s == null) { return null; }

		int len = s.length();

		int width = g.getFont().stringWidth(s);
		if (width > limit) {
			int ellipsisLen;
			ellipsisLen = g.getFont().getStyle() == Font.STYLE_BOLD ? MainCanvas.boldEllipsisWidth : MainCanvas.ellipsisWidth;
			// Get a first estimate of the number of characters to keep
			int chars = (limit - ellipsisLen) * s.length() / width;
			// For example limit 60, ellipsis width 6 and a 20-character string 120 pixels wide
			// give an estimate of 54*20/120 = 9 characters. That estimate is then grown or shrunk
			// by measuring.
			int newLimit = limit - ellipsisLen;

			if (g.getFont().stringWidth(s.substring(0, chars)) <= newLimit) {
				// Grow the text while it still fits
				do {
					chars++;
					// If the whole string fits beside the ellipsis, all of it is kept and the
					// ellipsis appended.
					if (chars > len) {
						return s.substring(0, len).concat(MainCanvas.ellipsis);
					}
				} while (g.getFont().stringWidth(s.substring(0, chars)) <= newLimit);

				// Remove the last character, it made the text too wide
				chars--;
			} else {
				// Shrink the text until it fits
				while (--chars > 0 && g.getFont().stringWidth(s.substring(0, chars)) > newLimit) {
				}
				// Keep at least one character when no prefix fits
				chars = Math.max(chars, 1);
			}
			s = s.substring(0, chars);

			// Add ellipsis after truncating
			s = s.concat(MainCanvas.ellipsis);
		}
		return s;
	}

	/**
	 * Fills x by y pixels from the origin with white, then leaves the color set to black for later
	 * drawing.
	 */
	public static void clearArea(Graphics g, int x, int y) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, x, y);
		g.setColor(0x000000);
	}

	/**
	 * Integer division rounded up when the remainder is positive: 7 and 3 give 3, 6 and 3 give 2.
	 * A negative remainder is not rounded, and b of 0 throws ArithmeticException.
	 */
	public static final int ceilDiv(int a, int b) {
		if ((a % b) > 0) {
			return (a / b) + 1;
		}
		return (a / b);
	}

	/**
	 * Draws a bar h pixels high across the top with the text centred in it, and optionally a band
	 * of the same color along the bottom. It outlines the bar and the whole screen, leaving the
	 * small plain font and black selected.
	 */
	public static void drawTitleBar(Graphics g, String str, int h, boolean drawBottom) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

		g.setColor(0xffffff);
		g.fillRect(0, 0, MainCanvas.screenWidth, h);
		g.setColor(0xaaccee);
		g.fillRect(2, 2, MainCanvas.screenWidth - 3, h - 1);
		if (drawBottom) {
			g.fillRect(0, MainCanvas.screenHeight - h, MainCanvas.screenWidth, h);
		}
		g.setColor(0x000000);
		// The text top sits half a line height above the bar's middle, so the line is centred
		// vertically.
		g.drawString(str, MainCanvas.screenWidth / 2, h / 2 - MainCanvas.getTextLineHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
		g.drawRect(0, 0, MainCanvas.screenWidth - 1, h);
		g.drawRect(0, 0, MainCanvas.screenWidth - 1, MainCanvas.screenHeight - 1);
	}

	/**
	 * rightX is drawn as the left edge and leftX as the right edge. It fills white between them,
	 * then draws the left and top edges in a lighter shade and the right and bottom edges in a
	 * darker one.
	 */
	public static void drawRaisedFrame(Graphics g, int rightX, int leftX, int topY, int bottomY) {
		g.setColor(0xffffff);
		g.fillRect(rightX, topY + 1, leftX - rightX, bottomY - topY - 2);

		g.setColor(148, 149, 162);
		g.drawLine(rightX, bottomY - 1, rightX, topY + 1);
		g.drawLine(rightX + 1, topY, leftX - 1, topY);

		g.setColor(90, 91, 100);
		g.drawLine(leftX, topY + 1, leftX, bottomY - 1);
		g.drawLine(leftX - 1, bottomY, rightX + 1, bottomY);
	}

	/**
	 * Draws the raised frame, then repaints its inside one row at a time. Each row's color comes
	 * from BuddyList.interpolateColor, given the two RGB triples, the row y and the inner row
	 * range.
	 */
	public static void drawGradientFrame(Graphics g, int leftX, int rightX, int topY, int bottomY, int colorR, int colorG, int colorB, int colorR2, int colorG2, int colorB2) {
		drawRaisedFrame(g, leftX, rightX, topY, bottomY);

		for (int y = topY + 1; y <= bottomY - 1; y++) {
			int[] newColor = BuddyList.interpolateColor(colorR, colorG, colorB, colorR2, colorG2, colorB2, y, topY + 1, bottomY - 1);
			g.setColor(newColor[0], newColor[1], newColor[2]);
			g.drawLine(leftX + 1, y, rightX - 1, y);
		}
	}

	/**
	 * Outlines the same rectangle that drawRaisedFrame fills, again with rightX as the left edge.
	 */
	public static void drawOrangeFrame(Graphics g, int rightX, int leftX, int topY, int bottomY) {
		g.setColor(0xfbca6a);
		g.drawRect(rightX, topY + 1, leftX - rightX, bottomY - topY - 2);
	}

	/**
	 * Draws two lines just inside the top, two just above the bottom and a narrow bar inside each
	 * side, each in its own color.
	 */
	public static void drawTabHighlight(Graphics g, int leftX, int rightX, int topY, int bottomY) {
		g.setColor(0xffF0CF);
		g.drawLine(leftX + 1, topY + 1, rightX - 1, topY + 1);
		g.setColor(0xfdd889);
		g.drawLine(leftX + 1, topY + 2, rightX - 1, topY + 2);
		g.setColor(0xfbca6a);
		g.drawRect(leftX + 1, topY + 2, 1, bottomY - topY - 3);
		g.drawRect(rightX - 2, topY + 2, 1, bottomY - topY - 3);
		g.setColor(0xf8b330);
		g.drawLine(leftX + 1, bottomY - 2, rightX - 1, bottomY - 2);
		g.setColor(0xe59700);
		g.drawLine(leftX + 1, bottomY - 1, rightX - 1, bottomY - 1);
	}

	/**
	 * Scales an image by filling each pixel of a new buffer from the nearest source pixel, then creating the result with
	 * Image.createRGBImage().
	 * 
	 * @param image
	 *            original image
	 * @param dstWidth
	 *            required width
	 * @param dstHeight
	 *            required height
	 * @return the scaled image
	 * */
	public static Image scaleImage(Image image, int dstWidth, int dstHeight) {
		// width and srcWidth hold the same value; width serves as the row stride of the source
		// buffer.
		int width = image.getWidth();
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();

		// Get the raw pixel data from the image
		int[] imageData = new int[srcWidth * srcHeight];
		image.getRGB(imageData, 0, width, 0, 0, srcWidth, srcHeight);
		int[] scaledData = new int[dstWidth * dstHeight];

		// Proceed and fill the scaled buffer here...
		int dstRow;
		int srcRow;
		int x;
		int y;

		// for each row
		for (y = 0; y < dstHeight; y++) {
			// Compute base src buffer offset for this row
			dstRow = y * dstWidth;
			// Each target pixel takes the source pixel at x*srcWidth/dstWidth and
			// y*srcHeight/dstHeight, rounded down. For example scaling 100 wide to 40 maps target
			// column 3 to source column 7.
			srcRow = (y * srcHeight / dstHeight) * width;
			// for each column
			for (x = 0; x < dstWidth; x++) {
				int srcX = x * srcWidth / dstWidth;
				scaledData[dstRow + x] = imageData[srcRow + srcX];
			}
		}

		Image newImage;
		// Passing true keeps the alpha channel read by getRGB.
		newImage = Image.createRGBImage(scaledData, dstWidth, dstHeight, true);

		return newImage;
	}

	/**
	 * True only when the FileConnection version property is set; an exception while reading it
	 * counts as unsupported.
	 */
	public static boolean supportsFileConnection() {
		try {
			// Check whether the FileConnection API is present
			if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Needs the media API version property, and supports.video.capture exactly equal to "true"; a
	 * missing property never matches.
	 */
	public static boolean supportsVideoCapture() {
		try {
			// Without the mobile media API there is no video capture
			if (System.getProperty("microedition.media.version") == null) {
				return false;
			} else {
				if (("true".equals(System.getProperty("supports.video.capture") == null ? "" : System.getProperty("supports.video.capture")))) {
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the n-th delimiter-separated field, counting from 1, or null if there are fewer
	 * fields. For n > 1 it assumes the previous call returned field n-1 of the same line, so
	 * fields must be asked for in order. With "a,b,c", asking for 1, 2, then 3 gives a, b and c.
	 */
	public static String getWord(String line, int n, char delimiter, boolean resetIndex) {
		int lastPos = -1;
		int wc = 1;

		if (n > 1) {
			lastPos = lastPosition;
			wc = n - 1;
		}

		while (true) {
			lastPosition = lastPos;
			int endPos = line.indexOf(delimiter, lastPos + 1);
			if (n == wc) {
				return (endPos != -1) ? line.substring(lastPos + 1, endPos) : line.substring(lastPos + 1, line.length());
			} else if (endPos == -1) {
				return null;
			} else {
				lastPos = endPos;
				wc++;
			}
		}
	}

	/**
	 * Replaces each non-overlapping occurrence of key, working left to right; any null argument
	 * returns source unchanged. For example replacing "aa" with "b" in "aaa" gives "ba".
	 */
	public static String replaceAll(String source, String key, String newkey) {
		String before;
		String after;
		String dest = "";
		if (source == null || key == null || newkey == null) { return source; }
		int pos;
		while ((pos = source.indexOf(key)) != -1) {
			before = source.substring(0, pos);
			after = source.substring(pos + key.length());
			dest = dest + before + newkey;
			source = after;
		}
		dest = dest + source;
		return dest;
	}

	/**
	 * Counts double quotes by repeated indexOf, moving one past each hit.
	 */
	public static int countQuotes(String text) {
		int count = 0;
		int pos = 0;
		while ((pos = text.indexOf("\"", pos)) != -1) {
			count++;
			pos++;

			if (pos == text.length()) {
				break;
			}
		}
		return count;
	}

	/**
	 * Null gives 0xffffff, and a set of lower-cased color names map to fixed values. Otherwise a
	 * leading # or 0x is removed and the rest parsed as hex, so "#FF8000" gives 0xff8000. Non-hex
	 * text throws NumberFormatException.
	 */
	public static int parseColor(String col) {
		if (col == null) { return 0xffffff; }

		col = col.toLowerCase();
		if (col.equals("black")) { return 0x000000; } else if (col.equals("blue")) { return 0x000fff; } else if (col.equals("cyan")) { return 0x00ffff; } else if (col.equals("gray") || col.equals("grey")) { return 0x808080; } else if (col.equals("green")) { return 0x00ff00; } else if (col.equals("magenta")) { return 0xff00ff; } else if (col.equals("red")) { return 0xff0000; } else if (col.equals("white")) { return 0xffffff; } else if (col.equals("yellow")) { return 0xffff00; } else {
			if (col.startsWith("#") && col.length() > 1) {
				col = col.substring(1);
			}
			if (col.startsWith("0x") && col.length() > 2) {
				col = col.substring(2);
			}
			return Integer.parseInt(col, 16);
		}
	}

	public static String resolveUrl(String url, String urlBase) {
		if (url.startsWith("http://")) {
			return url;
		} else {
			if (url.startsWith("/")) {
				url = url.substring(1, url.length());
			} else {
				// Do nothing -- full filename
			}
			return urlBase + url;
		}
	}

	public static String baseUrl(String url) {
		if (url == null) { return ""; }

		if (url.startsWith("http://")) {
			url = url.substring(7);
		}

		int len = url.length();
		if (len == 0) { return ""; }

		int pos;
		if ((pos = url.lastIndexOf('/')) != -1) {
			url = url.substring(0, pos + 1);
		} else {
			url = url + "/";
		}

		return "http://" + url;
	}

	/**
	 * Only spaces become %20; every other character is copied unchanged.
	 */
	public static String encodeSpaces(String src) {
		StringBuffer b = new StringBuffer();
		int len = src.length();
		char c;

		for (int i = 0; i < len; i++) {
			switch (c = src.charAt(i)) {
				case ' ':
					b.append("%20");
					break;
				default:
					b.append(c);
					break;
			}
		}
		return b.toString();
	}
}
