/*
 * Stateless static helpers for the MIDlet UI: drawing frames, bars and selections on a Graphics,
 * fitting text to a pixel width, nearest-neighbour image scaling, colour and URL string handling,
 * and device capability probes. getToken is the one exception to statelessness: it keeps the
 * static lastTokenIndex between calls so that reading tokens 1, 2, 3 in order does not rescan the
 * line from the start.
 */
package bmir.client.com.projectgoth.Roshan2;

import bmir.gif2.ConversationList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtil {

	/**
	 * Codes 0 to 6 map to fixed RGB colours; any other code, including negatives, falls back to
	 * the same red as code 2.
	 */
	public static int colorFor(final int code) {
		int color;
		switch (code) {
			case 0:
				color = 0x086834;
				break;
			case 1:
				color = 0x406AC0;
				break;
			case 2:
				color = 0xFF0000;
				break;
			case 3:
				color = 0xFF7300;
				break;
			case 4:
				color = 0xFCC504;
				break;
			case 5:
				color = 0x993300;
				break;
			case 6:
				color = 0x000000;
				break;
			default:
				color = 0xFF0000;
				break;
		}
		return color;
	}

	/**
	 * Truncate specified String if it is too long and add ellipsis at the end
	 * @param String text
	 * @param int fieldWidth
	 * @param Graphics g
	 * @return String, truncated version of specified String
	 */
	public static final String truncateText(String text, final int fieldWidth,
			final Graphics g) {
		if (text == null) {
			return null;
		}

		int fontWidth = g.getFont().stringWidth(text);
		if (fontWidth <= fieldWidth) {
			return text;
		}

		int ellipsisWidth
				= g.getFont().getStyle() == Font.STYLE_BOLD
				? ChatCanvas.boldEllipsisWidth
				: ChatCanvas.ellipsisWidth;
		// First guess assumes every character has the same width, e.g. fieldWidth 60, ellipsis 10,
		// a 20-character text measuring 100 gives len = 50 * 20 / 100 = 10; the loops below then
		// correct the guess by measuring real prefixes.
		int len = (fieldWidth - ellipsisWidth) * text.length() / fontWidth;
		int textLength = text.length();
		fontWidth = g.getFont().stringWidth(text.substring(0, len));

		// When the guess fits, grow one character at a time until the next one would overflow,
		// then return the last fitting prefix plus the ellipsis.
		if (fontWidth + ellipsisWidth <= fieldWidth) {
			// Grow the text until it no longer fits, then step back once.
			while (true) {
				len++;
				if (len > textLength) {
					return text.substring(0, textLength).concat(ChatCanvas.ellipsis);
				}
				fontWidth = g.getFont().stringWidth(text.substring(0, len));
				if (fontWidth + ellipsisWidth > fieldWidth) {
					len--;
					return text.substring(0, len).concat(ChatCanvas.ellipsis);
				}
			}
		} else {
			// When the guess is too wide, shrink until prefix plus ellipsis fits or len reaches 0.
			while (true) {
				len--;
				if (len <= 0) {
					break;
				}
				fontWidth = g.getFont().stringWidth(text.substring(0, len));
				if (fontWidth + ellipsisWidth <= fieldWidth) {
					break;
				}
			}
		}

		// Only the shrinking branch reaches this line; it appends the ellipsis to the first len+1
		// characters.
		return new StringBuffer(len+1).append(text.substring(0, len+1)).append(ChatCanvas.ellipsis).toString();
	}

	public static void clearScreen(final Graphics g, final int screenWidth, final int screenHeight) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
	}
	
	/**
	 * Return $numberToCheck / $divisor, round upwards if necessary.
	 * @param int numberToCheck
	 * @param int divisor
	 * @return int
	 */
	public static final int ceilDiv(final int numberToCheck, final int divisor) {
		// Example: 7 and 2 give 3 + 1 = 4, while 6 and 2 give exactly 3; a divisor of 0 throws
		// ArithmeticException.
		if (numberToCheck % divisor > 0) {
			return (numberToCheck / divisor) + 1;
		} else {
			return numberToCheck / divisor;
		}
	}

	public static void drawTitleBar(final Graphics g, final String title, final int titleBarHeight, final boolean enableTitleBarAtBottom) {
		// The small font set here stays on the Graphics for whatever is drawn after the title bar.
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

        // Fill in with white for the title bar background.
		g.setColor(0xffffff);
		g.fillRect(0, 0, ChatCanvas.screenWidth, titleBarHeight);

        // Draw background color behind the text of the title bar.
		g.setColor(0xaaccee);
		g.fillRect(2, 2, ChatCanvas.screenWidth - 3, titleBarHeight - 1);
        
		// The bottom bar reuses the current 0xaaccee colour, so it must be drawn before the colour
		// changes to black.
		if (enableTitleBarAtBottom) {
	        // Fill a bar of the same height at the bottom of the screen.
			g.fillRect(0, ChatCanvas.screenHeight - titleBarHeight, ChatCanvas.screenWidth, titleBarHeight);
		}

		g.setColor(0x000000);

		// Draw the title at the center of the title bar.
		g.drawString(title,
				ChatCanvas.screenWidth / 2,
				(titleBarHeight / 2) - (ChatCanvas.fontHeight(g) / 2),
				Graphics.TOP | Graphics.HCENTER);

		// Outlines the title bar and then the whole screen border in black.
		g.drawRect(0, 0, ChatCanvas.screenWidth-1, titleBarHeight);
		
		g.drawRect(0, 0, ChatCanvas.screenWidth-1, ChatCanvas.screenHeight-1);
	}

	public static void drawFrame(final Graphics g,
			final int startX, final int endX,
			final int startY, final int endY) {
		// The white fill leaves the top and bottom rows free for the edges; the left and top edges
		// use the lighter grey, the right and bottom the darker one, and each line stops one pixel
		// short of the corners.
		g.setColor(0xFFFFFF);
		g.fillRect(startX, startY + 1, endX - startX, endY - startY - 2);
		g.setColor(0x9495A2);
		g.drawLine(startX, endY - 1, startX, startY + 1);
		g.drawLine(startX + 1, startY, endX - 1, startY);
		g.setColor(0x5A5B64);
		g.drawLine(endX, startY + 1, endX, endY - 1);
		g.drawLine(endX - 1, endY, startX + 1, endY);
	}

	public static void drawGradientBox(final Graphics g,
			final int startX, final int endX,
			final int startY, final int endY,
			final int startR, final int startG, final int startB,
			final int endR, final int endG, final int endB) {
		drawFrame(g, startX, endX, startY, endY);
		
		// Draw a vertical gradient from white to 0xBCD4F6 inside the frame.
		for (int y = startY + 1; y <= endY - 1; ++y) {
				// One horizontal line per inner row: for startY 10 and endY 20 that is rows 11 to
				// 19, with the first and last inner rows passed as the interpolation range.
				int[] rgb = ConversationList.interpolateColor(0xFF, 0xFF, 0xFF,
						0xBC, 0xD4, 0xF6, y, startY + 1, endY - 1);
				g.setColor(rgb[0], rgb[1], rgb[2]);
				g.drawLine(startX + 1, y, endX - 1, y);
		}
	}

	public static void drawHighlight(final Graphics g, 
			final int startX, final int endX,
			final int startY, final int endY) {
		g.setColor(0xFBCA6A);
		g.drawRect(startX, startY + 1, endX - startX, endY - startY - 2);
	}

	public static void drawSelection(final Graphics g,
			final int startX, final int endX,
			final int startY, final int endY) {
		// Stacks horizontal bands from pale at the top to dark orange at the bottom, with
		// two-pixel-wide side bars drawn by width-1 rectangles.
		g.setColor(0xFFF0CF);
		g.drawLine(startX + 1, startY + 1, endX - 1, startY + 1);
		g.setColor(0xFDD889);
		g.drawLine(startX + 1, startY + 2, endX - 1, startY + 2);
		g.setColor(0xFBCA6A);
		g.drawRect(startX + 1, startY + 2, 1, endY - startY - 3);
		g.drawRect(endX - 2, startY + 2, 1, endY - startY - 3);
		g.setColor(0xF8B330);
		g.drawLine(startX + 1, endY - 2, endX - 1, endY - 2);
		g.setColor(0xE59700);
		g.drawLine(startX + 1, endY - 1, endX - 1, endY - 1);
	}

	public static Image scaleImage(final Image srcImage, final int scaleToWidth, final int scaleToHeight) {
		final int srcWidth = srcImage.getWidth();
		final int srcRgbLength = srcImage.getWidth() * srcImage.getHeight();

		// Allocate buffer to store RGBA data of the source image
		final int[] srcRgb = new int[srcRgbLength];

		// Retrieve RGBA data of the source image
		srcImage.getRGB(srcRgb, 0, srcWidth, 0, 0, srcImage.getWidth(), srcImage.getHeight());

		// Allocate buffer to store RGBA data of the scaled image
		final int[] dstRgb = new int[scaleToWidth * scaleToHeight];

		// Scale the image
		for (int y = 0; y < scaleToHeight; ++y) {
			// Calculate offset in RGBA buffers
			final int dstY = y * scaleToWidth;
			// Nearest-neighbour sampling: srcY is the start offset of the source row, e.g.
			// shrinking 100 rows to 50 maps destination row 10 to source row 20.
			final int srcY = (y * srcImage.getHeight()) / scaleToHeight * srcWidth;
			for (int x = 0; x < scaleToWidth; ++x) {
				// Columns are picked the same way, e.g. stretching 40 columns to 80 maps
				// destination x 5 to source x 2.
				dstRgb[dstY + x] = srcRgb[srcY + ((x * srcImage.getWidth()) / scaleToWidth)];
			}
		}

		// The true flag keeps the alpha channel copied from the source pixels.
		return Image.createRGBImage(dstRgb, scaleToWidth, scaleToHeight, true);
	}
	
	public static boolean supportsFileConnection() {
		try {
			// Presence of the property alone decides; an exception such as a SecurityException
			// while reading it yields false.
			if (System.getProperty("microedition.io.file.FileConnection.version") != null) {
				return true;
			}
		} catch (Exception ex) {}
		
		return false;
	}
	
	public static boolean supportsVideoCapture() {
		try {
			// Both the media API property and a supports.video.capture value of exactly "true" are
			// required.
			if (System.getProperty("microedition.media.version") == null) {
				return false;
			}
			final String s = System.getProperty("supports.video.capture") == null ? "" : System.getProperty("supports.video.capture");
			if ("true".equals(s)) {
				return true;
			}
		} catch (Exception ex) {}
		
		return false;
	}

	// Position of the last delimiter found by getToken(), reused for the next token.
	private static int lastTokenIndex = -1;

	// Tokens are split on the given delimiter.
	public static String getToken(final String line, final int tokenNum, final char delimiter, final boolean resetCache) {
		int spaceCount = 1;
		// Tokens count from 1 and empty tokens between adjacent delimiters count too. Without a
		// reset, lastTokenIndex must hold the delimiter before token tokenNum-1, which the
		// previous call leaves there: for "a,b,c" and ',', asking for token 2 stores 1 and returns
		// "b", then asking for token 3 resumes from index 1 and returns "c".
		int prevIndex = (tokenNum > 1 && !resetCache) ? lastTokenIndex : -1;

		if (tokenNum > 1 && !resetCache) {
			spaceCount = tokenNum - 1;
		}

		while (true) {
			lastTokenIndex = prevIndex;
			final int index = line.indexOf(delimiter, lastTokenIndex + 1);

			if (tokenNum == spaceCount) {
				if (index != -1) {
					return line.substring(lastTokenIndex + 1, index);
				} else {
					return line.substring(lastTokenIndex + 1, line.length());
				}
			}

			// Fewer than tokenNum tokens in the line yields null.
			if (index == -1) {
				return null;
			}

			++spaceCount;
			prevIndex = index;
		}
	}

	public static String replaceAll(final String line, final String searchFor, final String replaceWith) {
		String str2 = replaceWith;
		String str1 = searchFor;
		String result = line;
		String replacedStr = "";

		// A null line, search string or replacement returns line unchanged.
		if ((result == null) || (str1 == null) || (str2 == null)) {
			return result;
		}

		int count = 0;

		// Matches are replaced left to right without rescanning inserted text, so "aaa" with "aa"
		// replaced by "b" gives "ba".
		while ((count = result.indexOf(str1)) != -1) {
			String front = result.substring(0, count);
			String back = result.substring(count + str1.length());
			replacedStr = new StringBuffer(String.valueOf(replacedStr)).append(front).append(str2).toString();
			result = back;
		}

		return new StringBuffer(String.valueOf(replacedStr)).append(result).toString();
	}

	public static int countQuotes(final String line) {
		int quoteIndex = 0;
		int quoteCount = 0;

		while (true) {
			// Counts every double-quote character, e.g. a"b" gives 2; the loop also ends when a
			// quote is the last character.
			if ((quoteIndex = line.indexOf("\"", quoteIndex)) != -1) {
				++quoteCount;
				++quoteIndex;

				if (quoteIndex != line.length()) {
					continue;
				}
			}

			return quoteCount;
		}
	}

	public static int parseColor(final String str) {
		// Null means white; names are matched case-insensitively, anything else is parsed as hex
		// after dropping a leading "#" and then a leading "0x", so "#FF8800" gives 0xFF8800;
		// non-hex text throws NumberFormatException.
		if (str == null) {
			return 0xFFFFFF;
		}

		final String color = str.toLowerCase();

		if (color.equals("black")) {
			return 0;
		} else if (color.equals("blue")) {
			return 0xFF;
		} else if (color.equals("cyan")) {
			return 0xFFFF;
		} else if ((color.equals("gray")) || (color.equals("grey"))) {
			return 0x808080;
		} else if (color.equals("green")) {
			return 0xFF00;
		} else if (color.equals("magenta")) {
			return 0xFF00FF;
		} else if (color.equals("red")) {
			return 0xFF0000;
		} else if (color.equals("white")) {
			return 0xFFFFFF;
		} else if (color.equals("yellow")) {
			return 0xFFFF00;
		} else {
			String hexValue = color;
			if ((hexValue.startsWith("#")) && (hexValue.length() > 1)) {
				hexValue = hexValue.substring(1);
			}
			if ((hexValue.startsWith("0x")) && (hexValue.length() > 2)) {
				hexValue = hexValue.substring(2);
			}
			return Integer.parseInt(hexValue, 16);
		}
	}

	public static String resolveUrl(final String url, final String startingURL) {
		if (url.startsWith("http://")) {
			return url;
		}

		if (url.startsWith("/")) {
			return startingURL + url.substring(1, url.length());
		}

		return startingURL + url;
	}

	public static String getBaseUrl(String url) {
		if (url == null) {
			return "";
		}

		if (url.startsWith("http://")) {
			url = url.substring(7);
		}

		int index = url.length();

		if (index == 0) {
			return "";
		}

		index = url.lastIndexOf('/');
		String str2;

		if (index != -1) {
			str2 = url.substring(0, index + 1);
		} else {
			str2 = new StringBuffer(String.valueOf(url)).append("/").toString();
		}

		return new StringBuffer("http://").append(str2).toString();
	}

	/**
	 * Only spaces become %20; every other character, including reserved ones, passes through
	 * unchanged before GatewayClient.fetchPage opens the URL.
	 */
	public static String encodeSpaces(final String url) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			switch (c) {
				// space
				case ' ':
					sb.append("%20");
					break;

				// all others
				default:
					sb.append(c);
			}
		}

		return sb.toString();
	}
}
