/*
 * Static drawing and string helpers: ellipsis truncation, framed panels and title bars,
 * nearest-neighbour image scaling, device capability checks, and small parsers for words, colours
 * and URLs. All are independent static functions except getWordAt, which keeps its scan position
 * in a static field between calls, so interleaved callers would disturb each other.
 */
package bmir.gif3.com.projectgoth.Roshan;

import bmir.gif3.ColorUtil;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiHelper
{
	/**
	 * Indices 0 to 6 map to fixed RGB values; any other index falls back to the same red as index
	 * 2.
	 */
	public static int getColorByIndex (int index)
	{
		switch (index)
		{
			case 0: return 0x086834;
			case 1: return 0x406AC0;
			case 2: return 0xFF0000;
			case 3: return 0xFF7300;
			case 4: return 0xFCC504;
			case 5: return 0x993300;
			case 6: return 0x000000;

			default: return 0xFF0000;
		}
	}

	/**
	 * Index of the space before the last word getWordAt found, or -1 for the first word.
	 */
	private static int lastWordIndex = -1;

	/**
	 * Returns text unchanged if it fits, otherwise a prefix followed by AppState.ellipsis. The
	 * first guess scales the length by the width ratio; e.g. 20 characters 100 pixels wide, width
	 * 60 and ellipsis 10 give (60-10)*20/100 = 10 characters, which is then corrected one
	 * character at a time.
	 */
	public final static String truncateText (String text, int width, Graphics g)
	{
		if (text == null)
			return null;

		final int actualTextWidth = g.getFont().stringWidth (text);

		if (actualTextWidth <= width)
			return text;

		// Bold fonts use a separately measured ellipsis width.
		final int ellipsisWidth = (g.getFont().getStyle() == Font.STYLE_BOLD ? AppState.boldEllipsisWidth : AppState.ellipsisWidth);

		int charEnd = ((width-ellipsisWidth)*text.length()) / actualTextWidth;
		int textLen = text.length();

		if (g.getFont().stringWidth (text.substring (0, charEnd))+ellipsisWidth > width)
		{
			while (--charEnd > 0 && g.getFont().stringWidth (text.substring (0, charEnd))+ellipsisWidth > width)
				;

			charEnd++;

			return text.substring (0, charEnd).concat (AppState.ellipsis);
		}
		else
		{
			// The guess fits, so grow it one character at a time; if the whole text fits with the
			// ellipsis, it is returned with the ellipsis appended.
			do
			{
				if (++charEnd > textLen)
					return text.substring (0, textLen).concat (AppState.ellipsis);
			}
			while (g.getFont().stringWidth (text.substring (0, charEnd))+ellipsisWidth <= width);

			charEnd--;

			return text.substring (0, charEnd).concat (AppState.ellipsis);
		}
	}

	/**
	 * Leaves the colour set to black for the drawing that follows.
	 */
	public static void clearScreen (Graphics g, int width, int height)
	{
		g.setColor (255, 255, 255);
		g.fillRect (0, 0, width, height);
		g.setColor (0, 0, 0);
	}

	/**
	 * Ceiling division for positive y, e.g. 7 and 2 give 4, 6 and 2 give 3; y of 0 throws
	 * ArithmeticException.
	 */
	public final static int divideRoundUp (int x, int y)
	{
		if (((x) % (y)) > 0)
			return ((x) / (y) + 1);
    	else
			return (x) / (y);
	}

	/**
	 * Sets the medium proportional font on g, which stays set afterwards; the text is centred
	 * vertically in the top bar, and the bottom bar is filled only when fullLength is true.
	 */
	public static void drawTitleBar (Graphics g, String text, int barHeight, boolean fullLength)
	{
		g.setFont (Font.getFont (Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
		g.setColor (255, 255, 255);
		g.fillRect (0, 0, AppState.screenWidth, barHeight);
		g.setColor (170, 204, 238);
		g.fillRect (2, 2, AppState.screenWidth-3, barHeight-1);

		if (fullLength)
			g.fillRect (0, AppState.screenHeight-barHeight, AppState.screenWidth, barHeight);

		g.setColor (0, 0, 0);
		g.drawString (text, (AppState.screenWidth / 2), (barHeight / 2) - (AppState.getFontHeight (g) / 2), Graphics.TOP | Graphics.HCENTER);
		g.drawRect (0, 0, AppState.screenWidth-1, barHeight);
		g.drawRect (0, 0, AppState.screenWidth-1, AppState.screenHeight-1);
	}

	/**
	 * Fills the box white, then draws lighter left and top edges and darker right and bottom
	 * edges, leaving the four corner pixels undrawn.
	 */
	public static void drawRaisedFrame (Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor (0xFFFFFF);
		g.fillRect (x1, y1 + 1, x2 - x1, (y2 - y1) - 2);

		g.setColor (148, 149, 162);
		g.drawLine (x1, y2 - 1, x1, y1 + 1);
		g.drawLine (x1 + 1, y1, x2 - 1, y1);

		g.setColor (90, 91, 100);
		g.drawLine (x2, y1 + 1, x2, y2 - 1);
		g.drawLine (x2 - 1, y2, x1 + 1, y2);
	}

	/**
	 * Each inner row gets the colour ColorUtil.interpolateColor returns for that row, given white,
	 * a fixed light blue and the first and last inner rows.
	 */
	public static void drawGradientPanel (Graphics g, int x1, int x2, int y1, int y2, int red1, int green1, int blue1, int red2, int green2, int blue2)
	{
		drawRaisedFrame (g, x1, x2, y1, y2);

		int[] rgb = null;

		for (int i = y1 + 1; i <= y2 - 1; ++i)
		{
			rgb = ColorUtil.interpolateColor (255, 255, 255, 188, 212, 246, i, y1 + 1, y2 - 1);

			g.setColor (rgb[0], rgb[1], rgb[2]);
			g.drawLine (1 + x1, i, x2 - 1, i);
		}
	}

	public static void drawOrangeBorder (Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor (251, 202, 106);
		g.drawRect (x1, y1 + 1, x2 - x1, (y2 - y1) - 2);
	}

	/**
	 * Shades from two pale lines at the top to two darker orange lines at the bottom, with narrow
	 * side strips between them.
	 */
	public static void drawOrangeHeader (Graphics g, int x1, int x2, int y1, int y2)
	{
		g.setColor (255, 240, 207);
		g.drawLine (x1 + 1, y1 + 1, x2 - 1, y1 + 1);

		g.setColor (253, 216, 137);
		g.drawLine (x1 + 1, y1 + 2, x2 - 1, y1 + 2);

		g.setColor (251, 202, 106);
		g.drawRect (1 + x1, y1 + 2, 1, (y2 - y1) - 3);
		g.drawRect (x2 - 2, y1 + 2, 1, (y2 - y1) - 3);

		g.setColor (248, 179, 48);
		g.drawLine (x1 + 1, y2 - 2, x2 - 1, y2 - 2);

		g.setColor (229, 151, 0);
		g.drawLine (x1 + 1, y2 - 1, x2 - 1, y2 - 1);
	}

	/**
	 * Nearest-neighbour scaling: each output pixel copies source pixel (x*srcWidth/newWidth,
	 * y*srcHeight/newHeight), rounded down, so halving a 4-pixel row keeps columns 0 and 2. Alpha
	 * is kept because the image is built with processAlpha true.
	 */
	public static Image scaleImage (Image img, int newWidth, int newHeight)
	{
		int width = img.getWidth();
		int srcWidth = img.getWidth();
		int srcHeight = img.getHeight();

		int[] rgbIn = new int[srcWidth * srcHeight];
		int[] rgbOut = null;

		Image imgScaled = null;

		img.getRGB (rgbIn, 0, width, 0, 0, srcWidth, srcHeight);

		rgbOut = new int[newWidth * newHeight];

		for (int y = 0; y < newHeight; ++y)
		{
			int offset = y * newWidth;
			// The row is found by integer division before it is multiplied by width, so the offset
			// always lands at the start of a whole source row.
			int rowOffset = (y * srcHeight) / newHeight * width;

			for (int x = 0; x < newWidth; x++)
				rgbOut[offset + x] = rgbIn[rowOffset + ((x * srcWidth) / newWidth)];
		}

		imgScaled = Image.createRGBImage (rgbOut, newWidth, newHeight, true);

		return imgScaled;
	}

	/**
	 * Any exception while reading the property counts as unsupported.
	 */
	public static boolean isFileConnectionSupported()
	{
		try
		{
			return System.getProperty("microedition.io.file.FileConnection.version") != null;
		}
        catch (Exception ex)
		{
			return false;
		}
	}

    public static boolean isVideoCaptureSupported()
	{
		try
		{
            // A media API version must be present, and supports.video.capture must be exactly
            // "true".
            final String p = System.getProperty("microedition.media.version");

			if (p == null)
				return false;

            final String p1 = System.getProperty("supports.video.capture");

            return ("true".equals(p1 == null ? "" : p1));
        }
        catch (Exception ex)
		{
			return false;
		}
	}

	// Words are split on spaces; for id > 1 the search continues from the previous call's position
	public static String getWordAt (String line, int id, char delimiter, boolean quoted)
	{
		int start = -1;
		int end = -1;
		int counter = 1;

		// Calls with id > 1 assume the previous call fetched word id - 1 of the same line; e.g. on
		// "ab cd ef", id 1, then 2, then 3 give "ab", "cd", "ef".
		if (id > 1)
		{
			start = lastWordIndex;
			counter = id - 1;
		}

		while (true)
		{
			lastWordIndex = start;
			end = line.indexOf (' ', start + 1);

			if (id == counter)
				break;

			// A line with fewer words than id gives null.
			if (end == -1)
				return null;

			start = end;
			counter++;
		}

		if (end != -1)
			return line.substring (start + 1, end);
		else
			return line.substring (start + 1, line.length());
	}

	/**
	 * Replaces occurrences left to right without rescanning inserted text, so "aaa" with "a"
	 * replaced by "aa" gives "aaaaaa"; a null argument returns message unchanged.
	 */
	public static String replaceAll (String message, String search, String replace)
	{
		int start = -1;
		String replacedMessage = "";

		if ((message == null) || (search == null) || (replace == null))
			return message;

		do
		{
			start = message.indexOf (search);

			if (start == -1)
				break;

			String messageHead = message.substring (0, start);
			String messageTail = message.substring (start + search.length());

			replacedMessage = replacedMessage + messageHead + replace;
			message = messageTail;
		}
		while (start != -1);

		return replacedMessage + message;
	}

	/**
	 * Counts '"' characters, e.g. two in say "hi".
	 */
	public static int countQuotes (String string)
	{
		int start = 0;
		int counter = 0;

		while ((start = string.indexOf ("\"", start)) != -1)
		{
			counter++;

			if (++start == string.length())
				break;
		}

		return counter;
	}

	/**
	 * Accepts a few colour names in any case, or hex with an optional "#" or "0x" prefix; null
	 * gives white, and text that is not valid hex makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public static int parseColor (String str)
	{
		int color = 0xFFFFFF;

		if (str == null)
			return color;

		str = str.toLowerCase();

		if (str.equals ("black"))
			color = 0x0;
		else if (str.equals ("blue"))
			color = 0xFFF;
		else if (str.equals ("cyan"))
			color = 0xFFFF;
		else if (str.equals ("gray") || str.equals ("grey"))
			color = 0x808080;
		else if (str.equals ("green"))
			color = 0xFF00;
		else if (str.equals ("magenta"))
			color = 0xFF00FF;
		else if (str.equals ("red"))
			color = 0xFF0000;
		else if (str.equals ("white"))
			color = 0xFFFFFF;
		else if (str.equals ("yellow"))
			color = 0xFFFF00;
		else
		{
			if (str.startsWith ("#") && (str.length() > 1))
				str = str.substring (1);

			if (str.startsWith ("0x") && (str.length() > 2))
				str = str.substring (2);

			color = Integer.parseInt (str, 16);
		}

		return color;
	}

	public static String resolveUrl (String relative, String relativeTo)
	{
		if (relative.startsWith ("http://"))
			return relative;
		if (relative.startsWith ("/"))
			return relativeTo + relative.substring (1, relative.length());
		else
			return relativeTo + relative;
	}

	public static String baseUrl (String url)
	{
		if (url == null)
			return "";

		if (url.startsWith ("http://"))
			url = url.substring (7, url.length());

		int length = url.length();
		int slash = -1;

		if (length == 0)
			return "";

		String dir = "";

		if ((slash = url.lastIndexOf ('/')) != -1)
			dir = url.substring (0, slash + 1);
		else
			dir = url + "/";

		return "http://" + dir;
	}

	/**
	 * Only spaces change, each becoming %20, so "a b" gives "a%20b".
	 */
	public static String encodeSpaces (String url)
	{
		int index = 0;
		StringBuffer tempBuffer = new StringBuffer();
		char tempChar = 0;

		while (index < url.length())
		{
			switch (tempChar = url.charAt (index))
			{
				case ' ':
					tempBuffer.append ("%20");
					break;

				default:
					tempBuffer.append (tempChar);
					break;
			}

			index++;
		}

		return tempBuffer.toString();
	}
}
