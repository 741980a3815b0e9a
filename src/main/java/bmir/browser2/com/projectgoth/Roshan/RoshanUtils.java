package bmir.browser2.com.projectgoth.Roshan;

import bmir.browser2.ContactTabs;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Provides utility methods.
 */
public final class RoshanUtils {
	/**
	 * Returns a color for a given index.
	 * 
	 * @param index
	 *            Color index
	 */
	public static int getColor(int index) {
		// Indexes outside 0 to 6 fall back to red, the same as index 2.
		switch (index) {
		case 0:
			return 0x086834;
		case 1:
			return 0x406AC0;
		case 2: // Red
			return 0xFF0000;
		case 3: // Orange
			return 0xFF7300;
		case 4:
			return 0xFCC504;
		case 5:
			return 0x993300;
		case 6: // Black
			return 0x000000;
		}
		return 0xFF0000; // Red
	}

	/**
	 * Truncate a string to a pixel width and add the ellipsis character.
	 * 
	 * @param text
	 *            String to truncate
	 * @param width
	 *            Maximum width
	 * @param g
	 *            Graphics object
	 * @return The string with the ellipsis appended, or the original string if
	 *         it is less than width.
	 */
	public static final String truncateText(String text, int width, Graphics g) {
		// A null input gives null. Text that already fits is returned as it is, without an
		// ellipsis.
		if (text == null)
			return null;

		int origWidth = g.getFont().stringWidth(text);
		if (origWidth <= width)
			return text;

		int ellipsisWidth = ((g.getFont().getStyle() == Font.STYLE_BOLD) ? ChatCanvas.ellipsisWidthBold
				: ChatCanvas.ellipsisWidth);

		// This makes a first guess at the cut from the average character width. For example, width
		// 100, ellipsis 10, 20 chars measuring 200 give (100 - 10) * 20 / 200 = 9 chars.
		int avgCharWidth = (width - ellipsisWidth) * text.length() / origWidth;
		int offset = avgCharWidth;
		int len = text.length();

		// If the guess plus the ellipsis fits, the cut grows one char at a time. Otherwise it
		// shrinks.
		int substrWidth = g.getFont().stringWidth(text.substring(0, offset));

		// If we could fit everything but the ellipsis
		if (substrWidth + ellipsisWidth <= width) {
			// Increase the length of the substring one character at a time
			// until it exceeds the available width
			while (++offset <= len
					&& (g.getFont().stringWidth(text.substring(0, offset)) + ellipsisWidth) <= width)
				;

			// If the substring equals the entire string
			// then return the whole string with the ellipsis attached
			if (--offset == len)
				return text.substring(0, len).concat(ChatCanvas.ellipsis);
			// else return the truncated string with the ellipsis
			else
				return text.substring(0, offset).concat(ChatCanvas.ellipsis);
		}

		// Shrink the length of the substring one character at a time until it
		// fits in the available width
		while (--offset > 0
				&& (g.getFont().stringWidth(text.substring(0, offset)) + ellipsisWidth) > width)
			;

		return text.substring(0, ++offset).concat(ChatCanvas.ellipsis);
	}

	/**
	 * Clears a given area on the screen.
	 * 
	 * @param g
	 *            Graphics object
	 * @param aX
	 *            Width
	 * @param aY
	 *            Height
	 */
	public static void clearArea(Graphics g, int aX, int aY) {
		g.setColor(0xFF, 0xFF, 0xFF);
		g.fillRect(0, 0, aX, aY);
		g.setColor(0, 0, 0);
	}

	/**
	 * Divide an int where the result is an int and the remainder is ceiling-ed
	 * to the next int.
	 * 
	 * @param num
	 *            Number to divide
	 * @param aDivisor
	 *            Divisor
	 * @return Result of the division
	 */
	public static final int ceilDivide(int num, int aDivisor) {
		// A positive remainder adds one, so 7 and 2 give 4 while 6 and 2 give 3.
		return ((num % aDivisor) > 0 ? (num / aDivisor) + 1 : num / aDivisor);
	}

	/**
	 * Draws header title bar
	 * 
	 * @param g
	 *            Graphics object
	 * @param aTabTitle
	 *            Tab title
	 * @param aMenuBarHeight
	 *            Header title bar height
	 * @param softkeys
	 *            Are softkeys available on screen
	 */
	public static void drawTitleBar(Graphics g, String aTabTitle,
			int aMenuBarHeight, boolean softkeys) {
		// draw tab title
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, aMenuBarHeight);

		g.setColor(0xaa, 0xcc, 0xee);
		g.fillRect(2, 2, ChatCanvas.screenWidth - 3, aMenuBarHeight - 1);

		if (softkeys)
			g.fillRect(0, ChatCanvas.screenHeight - aMenuBarHeight,
					ChatCanvas.screenWidth, aMenuBarHeight);

		g.setColor(0, 0, 0);
		// The title is centred horizontally and placed so that half the text line height sits
		// above the bar's midline.
		g.drawString(aTabTitle, ChatCanvas.screenWidth / 2, aMenuBarHeight / 2
				- ChatCanvas.textLineHeight(g) / 2,
				Graphics.TOP | Graphics.HCENTER);

		g.drawRect(0, 0, ChatCanvas.screenWidth - 1, aMenuBarHeight);
		g.drawRect(0, 0, ChatCanvas.screenWidth - 1, ChatCanvas.screenHeight
				- 1);
	}

	
	/**
	 * Draws a raised frame with a white background.
	 *
	 * @param g Graphics object
	 * @param left Left
	 * @param right Right
	 * @param top Top
	 * @param bottom Bottom
	 */
	public static void drawRaisedFrame(Graphics g, int left, int right, int top, int bottom) {
		g.setColor(0xFFFFFF);
		// The fill leaves the top and bottom rows for the border. Light lines on the top and left
		// and dark lines on the bottom and right make the frame look raised.
		g.fillRect(left, top + 1, right - left, bottom - top - 2);

		g.setColor(0x94, 0x95, 0xa2);
		g.drawLine(left, bottom - 1, left, top + 1);
		g.drawLine(left + 1, top, right - 1, top);

		g.setColor(0x5a, 0x5b, 0x64);
		g.drawLine(right, top + 1, right, bottom - 1);
		g.drawLine(right - 1, bottom, left + 1, bottom);
	}

	/**
	 * Draws a raised frame filled with a fixed white-to-blue gradient.
	 * 
	 * @param g Graphics object
	 * @param left Left
	 * @param right Right
	 * @param top Top
	 * @param bottom Bottom
	 * @param startR
	 *            Not used
	 * @param startG
	 *            Not used
	 * @param startB
	 *            Not used
	 * @param endR
	 *            Not used
	 * @param endG
	 *            Not used
	 * @param endB
	 *            Not used
	 */
	public static void drawGradientBox(Graphics g, int left, int right, int top,
			int bottom, int startR, int startG, int startB, int endR, int endG,
			int endB) {
		drawRaisedFrame(g, left, right, top, bottom);
		int[] compositeColor;
		// One line is drawn per row, strictly inside the frame, shading from white at top + 1
		// toward (188, 212, 246) at bottom - 1. The colour arguments are ignored.
		for (int count = top + 1; count <= bottom - 1; ++count) {
			// Calculate composite color for current pixel row
			compositeColor = ContactTabs.interpolate(255, 255, 255, 188, 212,
					246, count, top + 1, bottom - 1);
			g.setColor(compositeColor[0], compositeColor[1], compositeColor[2]);
			g.drawLine(left + 1, count, right - 1, count);
		}
	}

	/**
	 * Draws a highlight border for a button.
	 *
	 * @param g Graphics object
	 * @param left Left
	 * @param right Right
	 * @param top Top
	 * @param bottom Bottom
	 */
	public static void drawHighlightBorder(Graphics g, int left, int right, int top,
			int bottom) {
		g.setColor(0xfb, 0xca, 0x6a);
		g.drawRect(left, top + 1, right - left, bottom - top - 2); // inner
		// border
	}

	/**
	 * Draws tab selected highlight
	 *
	 * @param g Graphics object
	 * @param left Left side
	 * @param right Right side
	 * @param top Top
	 * @param bottom Bottom
	 */
	public static void drawTabHighlight(Graphics g, int left, int right,
			int top, int bottom) {
		// top highlight
		g.setColor(0xff, 0xf0, 0xcf);
		g.drawLine(left + 1, top + 1, right - 1, top + 1);

		g.setColor(0xfd, 0xd8, 0x89);
		g.drawLine(left + 1, top + 2, right - 1, top + 2);

		// sides
		g.setColor(0xfb, 0xca, 0x6a);
		// Rectangles one pixel wide are drawn two pixels wide, which gives 2-pixel side bars.
		g.drawRect(left + 1, top + 2, 1, bottom - top - 3);
		g.drawRect(right - 2, top + 2, 1, bottom - top - 3);

		// bottom highlight
		g.setColor(0xf8, 0xb3, 0x30);
		g.drawLine(left + 1, bottom - 2, right - 1, bottom - 2);

		g.setColor(0xe5, 0x97, 0x00);
		g.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
	}

	/**
	 * Scales an image
	 *
	 * @param srcImage Image to scale
	 * @param newWidth New width
	 * @param newHeight New height
	 * @return Scaled image
	 */
	public static Image scaleImage(Image srcImage, int newWidth, int newHeight) {
		// The scanlength equals the width, so the rows are packed with no gaps in srcRgb.
		int srcOffset = srcImage.getWidth();
		int srcWidth = srcImage.getWidth();
		int srcHeight = srcImage.getHeight();
		int[] srcRgb = new int[srcWidth * srcHeight];

		srcImage.getRGB(srcRgb, 0, srcOffset, 0, 0, srcWidth, srcHeight);

		int destRowstride = newWidth;
		int[] destRgb = new int[newWidth * newHeight];
		int destOffset;
		int srcPixel;

		for (int y = 0; y < newHeight; ++y) {
			destOffset = y * destRowstride;
			// This is nearest-neighbour sampling. Halving a 100-pixel-wide image maps destination
			// x to source x * 2, and rows map the same way.
			srcPixel = (y * srcHeight / newHeight) * srcOffset;

			for (int x = 0; x < newWidth; ++x) {
				destRgb[destOffset + x] = srcRgb[srcPixel + (x * srcWidth)
						/ newWidth];

			}
		}

		// true keeps the alpha channel of the sampled pixels.
		Image image = Image.createRGBImage(destRgb, newWidth, newHeight, true);
		return image;
	}

	/**
	 * Returns whether FileConnection API is supported
	 *
	 * @return FileConnection API status
	 */
	public static boolean hasFileConnection() {
		try {
			// Any exception is treated as no support.
			return null != System
					.getProperty("microedition.io.file.FileConnection.version");
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns whether video capture is supported
	 *
	 * @return Is video capture supported
	 */
	public static boolean hasVideoCapture() {
		try {
			if (System.getProperty("microedition.media.version") == null)
				return false;

			// Video capture needs both a media version and supports.video.capture set to "true".
			if ("true".equals(System.getProperty("supports.video.capture") == null ? ""
					: System.getProperty("supports.video.capture")))
				return true;
		} catch (Exception e) {
		}

		return false;
	}

	/**
	 * This holds the index of the space before the last token returned, or -1. It is shared by
	 * every caller.
	 */
	private static int lastTokenIndex = -1;

	/**
	 * Returns a string token from spaces. Rows after the first continue from
	 * the position reached by the previous call.
	 * 
	 * @param source
	 *            Source string
	 * @param row
	 *            Row or token number
	 * @param delimeter
	 *            Not used; tokens are always separated by spaces
	 * @param reset
	 *            Not used
	 * @return Token string, null if the requested token is not found
	 */
	public static String getToken(String source, int row, char delimeter,
			boolean reset) {
		// For rows above 1, the search resumes from lastTokenIndex, so the previous call must have
		// asked for row - 1 of the same source. For example, "a bc d" asked for rows 1, 2, 3 gives
		// "a", "bc", "d".
		int pos1 = -1, pos2, pos3 = 1;

		if (row > 1) {
			pos1 = lastTokenIndex;
			pos3 = row - 1;
		}

		while (true) {
			lastTokenIndex = pos1;

			pos2 = source.indexOf(' ', pos1 + 1);

			if (row == pos3) {
				if (pos2 != -1)
					return source.substring(pos1 + 1, pos2);
				else
					return source.substring(pos1 + 1, source.length());
			} else if (pos2 == -1)
				return null;

			pos3++;
			pos1 = pos2;
		}
	}

	/**
	 * Replaces all instances of a substring within a matching string
	 * 
	 * @param str
	 *            Matching string
	 * @param pattern
	 *            String to search for
	 * @param replace
	 *            String to replace
	 * @return Replaced string
	 */
	public static String replaceAll(String str, String pattern, String replace) {
		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		// Any null argument returns str unchanged.
		if (str == null || pattern == null || replace == null)
			return str;

		while ((e = str.indexOf(pattern, s)) != -1) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}

		result.append(str.substring(s));
		return result.toString();
	}

	/**
	 * Counts the number of quotes in a string
	 *
	 * @param source String to check
	 * @return Number of matches
	 */
	public static int countQuotes(String source) {
		int index = 0;
		int quotes = 0;
		int length = source.length();

		while (true) {
			index = source.indexOf("\"", index);

			if (index == -1)
				return quotes;

			++quotes;

			// Each search resumes one character past the last quote found.
			if (++index == length)
				break;
		}

		return quotes;
	}

	/**
	 * Converts a color name or hex value into an integer color value.
	 *
	 * @param color Color
	 * @return Integer color value
	 */
	public static int parseColor(String color) {
		// A null colour gives white. Names are matched ignoring case.
		if (color == null)
			return 0xFFFFFF; // White

		color = color.toLowerCase();

		if (color.equals("black"))
			return 0x000000;
		else if (color.equals("blue"))
			return 0x000FFF;
		else if (color.equals("cyan"))
			return 0x00FFFF;
		else if (color.equals("gray") || color.equals("grey"))
			return 0x808080;
		else if (color.equals("green"))
			return 0x00FF00;
		else if (color.equals("magenta"))
			return 0xFF00FF;
		else if (color.equals("red"))
			return 0xFF0000;
		else if (color.equals("white"))
			return 0xFFFFFF;
		else if (color.equals("yellow"))
			return 0xFFFF00;
		else {
			// Remove # or 0x from hex color
			if (color.startsWith("#") && color.length() > 1)
				color = color.substring(1);

			// Both prefixes are stripped in turn, so "#ff8800", "0xff8800" and "ff8800" all give
			// 0xFF8800. Anything that is not hex throws NumberFormatException.
			if (color.startsWith("0x") && color.length() > 2)
				color = color.substring(2);

			return Integer.parseInt(color, 16);
		}
	}

	/**
	 * Resolves a relative url into an absolute one using baseUrl
	 *
	 * @param url Targer url
	 * @param baseUrl Base url
	 * @return Absolute url
	 */
	public static String resolveUrl(String url, String baseUrl) {
		if (url.startsWith("http://")) // If the URL is already absolute, just
			// return it
			return url;
		else if (url.startsWith("/")) // If the URL starts from the root, then
			// just prepend the baseurl (excluding
			// the "/")
			return baseUrl + url.substring(1, url.length());
		else { // Otherwise put the base and url together
			return baseUrl + url;
		}
	}

	/**
	 * Constructs the base part of a URL
	 *
	 * @param url URL
	 * @return Base part of the URL
	 */
	public static String getBaseUrl(String url) {
		if (url == null) {
			return "";
		}

		// Remove leading http://
		if (url.startsWith("http://"))
			url = url.substring(7);

		int len = url.length();

		// If the url is empty
		if (len == 0) {
			return "";
		}

		String baseUrl;

		// If there is a final '/' in the path
		int index = url.lastIndexOf('/');

		if (index != -1) { // If so keep everything up to and including the final '/'
			baseUrl = url.substring(0, index + 1);
		} else { // This must be a bare host name, so append a '/'
			baseUrl = url + "/";
		}

		return "http://" + baseUrl;
	}

	/**
	 * Encodes spaces in a url
	 *
	 * @param url Target url
	 * @return Target url
	 */
	public static String encodeSpaces(String url) {
		// Only spaces become %20. Every other character is copied unchanged.
		StringBuffer result = new StringBuffer();
		char c;

		for (int i = 0; i < url.length(); ++i) {
			switch (c = url.charAt(i)) {
			case 0x20: // Space
				result.append("%20");
				break;
			default:
				result.append(c);
			}
		}

		return result.toString();
	}
}
