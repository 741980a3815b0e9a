package bmir.client.com.projectgoth.Roshan3;

import bmir.browser.BuddyList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils
{
	/**
	 * Retrieve the display color for a color index. Unknown indexes map to
	 * red.
	 */
	public static int getColor(int colorIndex)
	{
		switch (colorIndex)
		{
			case 0:
				return 0x086834;
			case 1:
				return 0x406ac0;
			case 2:
				return 0xff0000; // red
			case 3:
				return 0xff7300; // orange
			case 4:
				return 0xfcc504; // yellow
			case 5:
				return 0x993300;
			case 6:
				return 0x000000; // black
			default:
				return 0xff0000;
		}
	}

	/**
	 * Return text truncated to pixels specified in maxWidth This method will
	 * attempt to guess correct length of truncated message via pixel width but
	 * will take more intensive decisions if needed
	 * 
	 * @return Truncated text with max pixel width via maxWidth, or text exactly
	 *         maps to maxWidth
	 */
	public final static String truncateText(String text, int maxWidth, Graphics g)
	{
		if (text == null)
			return null;
		// take substring of maxWidth but guess how far back we go base on
		// pixel width
		int textWidth = g.getFont().stringWidth(text);
		// we need to cut this
		if (textWidth > maxWidth)
		{
			// see if we need to truncate
			int ellipsisWidth = g.getFont().getStyle() == Font.STYLE_BOLD ? ChatCanvas.boldEllipsisWidth
					: ChatCanvas.ellipsisWidth;
			// Linear first guess from the average pixels per character. Example: 200 chars at 400
			// px into 100 px with a 10 px ellipsis gives base 45.
			int base = (maxWidth - ellipsisWidth) * text.length() / textWidth;
			int textLength = text.length();
			// we assume we go forward, decide on this base number
			if (g.getFont().stringWidth(text.substring(0, base))
					+ ellipsisWidth <= maxWidth)
			{
				// The guess fits, so grow one character at a time until adding one more would
				// overflow, then step back.
				while (++base <= textLength)
				{
					if (g.getFont().stringWidth(text.substring(0, base))
							+ ellipsisWidth <= maxWidth)
						continue;
					else
						return text.substring(0, --base).concat(
								ChatCanvas.ellipsis);
				}
				// Reached only when every prefix fits with the ellipsis, so the whole text is
				// returned with the ellipsis appended.
				return text.substring(0, textLength).concat(ChatCanvas.ellipsis);
			}
			else
			// we assume we go backward
			{
				// The guess overflows, so shrink until a prefix fits and keep that prefix.
				while (--base > 0)
				{
					if (g.getFont().stringWidth(text.substring(0, base))
							+ ellipsisWidth > maxWidth)
						continue;
					else
						return text.substring(0, base).concat(
								ChatCanvas.ellipsis);
				}
				// If no prefix fits, base ends at 0 and one character plus the ellipsis is
				// returned.
				return text.substring(0, ++base).concat(ChatCanvas.ellipsis);
			}
		}
		return text;
	}

	public static void clearScreen(Graphics g, int width, int height)
	{
		// Clear the screen to white
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		g.setColor(0x0);
	}

	public static final int ceilDiv(int num, int den)
	{
		// Rounds up only for positive remainders. Example: 7,2 gives 4; -7,2 gives -3 by
		// truncation.
		if ((num % den) > 0)
		{
			return num / den + 1;
		}
		return num / den;
	}

	public static void drawTitleBar(Graphics g, String text, int titleBarHeight,
			boolean overrideTop)
	{
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL));

		g.setColor(0xffffff);
		g.fillRect(0, 0, ChatCanvas.screenWidth, titleBarHeight);
		g.setColor(0xaaccee);
		// Inset light fill leaves a white two pixel border at the top and left of the bar.
		g.fillRect(2, 2, ChatCanvas.screenWidth - 3, titleBarHeight - 1);
		if (overrideTop)
		{
			// With overrideTop the same strip is also painted at the bottom of the screen.
			g.fillRect(0, ChatCanvas.screenHeight - titleBarHeight,
					ChatCanvas.screenWidth, titleBarHeight);
		}
		g.setColor(0x0);
		// Text is vertically centred by placing its top half a line height above the bar middle.
		g.drawString(text, ChatCanvas.screenWidth / 2, titleBarHeight / 2
				- ChatCanvas.getFontLineHeight(g) / 2, Graphics.TOP
				| Graphics.HCENTER);
		g.drawRect(0, 0, ChatCanvas.screenWidth - 1, titleBarHeight);
		g.drawRect(0, 0, ChatCanvas.screenWidth - 1, ChatCanvas.screenHeight - 1);
	}

	public static void drawFrame(Graphics g, final int xMin, final int xMax,
			final int yMin, final int yMax)
	{
		// draw frame with background white
		g.setColor(0xffffff);
		g.fillRect(xMin, yMin + 1, xMax - xMin,
				yMax - yMin - 2);
		g.setColor(0x9495a2);
		g.drawLine(xMin, yMax - 1, xMin, yMin + 1); // left
		g.drawLine(xMin + 1, yMin, xMax - 1, yMin); // top
		g.setColor(0x5a5b64);
		g.drawLine(xMax, yMin + 1, xMax, yMax - 1); // right
		g.drawLine(xMax - 1, yMax, xMin + 1, yMax); // bottom
	}

	/**
	 * Gradient bounds R, G, B, gradientStart, gradientEnd and buddyListFrame are not read; the
	 * colours are fixed from white to light blue.
	 */
	public static void drawGradientFrame(Graphics g, final int xMin, final int xMax,
			final int yMin, final int yMax, final int gradientStart,
			final int gradientEnd, final int R, final int G, final int B,
			final int buddyListFrame)
	{
		drawFrame(g, xMin, xMax, yMin, yMax);
		// Each inner row gets its own interpolated colour, leaving the frame lines from drawFrame
		// intact.
		for (int k = yMin + 1; k <= yMax - 1; ++k)
		{
			// get color for this line
			int colors[];
			
			colors = BuddyList.interpolateColor(0xff, 0xff, 0xff, 0xbc, 0xd4, 0xf6, k, yMin + 1,
					yMax - 1);

			g.setColor(colors[0], colors[1], colors[2]);
			g.drawLine(xMin + 1, k, xMax - 1, k);
		}
	}

	public static void drawHighlight(Graphics g, final int xMin, final int xMax,
			final int yMin, final int yMax)
	{
		g.setColor(0xfbca6a);
		g.drawRect(xMin, yMin + 1, xMax - xMin, yMax - yMin - 2);
	}

	public static void drawBevel(Graphics g, final int xMin, final int xMax,
			final int yMin, final int yMax)
	{
		// top bevel
		g.setColor(0xfff0cf);
		g.drawLine(xMin + 1, yMin + 1, xMax - 1, yMin + 1);
		g.setColor(0xfdd889);
		g.drawLine(xMin + 1, yMin + 2, xMax - 1, yMin + 2);
		// sides bevel
		g.setColor(0xfbca6a);
		g.drawRect(xMin + 1, yMin + 2, 1, yMax - yMin - 3); // left side bevel
		g.drawRect(xMax - 2, yMin + 2, 1, yMax - yMin - 3); // right side bevel
		// bottom bevel
		g.setColor(0xf8b330);
		g.drawLine(xMin + 1, yMax - 2, xMax - 1, yMax - 2);
		g.setColor(0xe59700);
		g.drawLine(xMin + 1, yMax - 1, xMax - 1, yMax - 1);
	}

	public static Image scaleImage(Image image, int destWidth, int destHeight)
	{
		int srcWidth = image.getWidth();
		int srcHeight = image.getHeight();
		int b[] = new int[image.getWidth() * image.getHeight()];
		image.getRGB(b, 0, image.getWidth(), 0, 0, image.getWidth(), image
				.getHeight());
		int c[] = new int[destWidth * destHeight];
		for (int y = 0; y < destHeight; y++)
		{
			// Nearest neighbour sampling. Example: source 100 wide scaled to 50 takes every second
			// pixel.
			int h = y * srcHeight / destHeight;
			// Despite the names, srcOffset indexes the destination row and dstOffset the source
			// row.
			int srcOffset = y * destWidth;
			int dstOffset = h * srcWidth;
			for (int x = 0; x < destWidth; x++)
			{
				int w = x * srcWidth / destWidth;
				c[srcOffset + x] = b[dstOffset + w];
			}
		}
		// Created with alpha processing, so source transparency is kept.
		Image img2 = Image.createRGBImage(c, destWidth, destHeight, true);
		return img2;
	}

	public static boolean supportsFileConnection()
	{
		boolean supportsFileConnection = false;
		try
		{
			java.lang.String version = System
					.getProperty("microedition.io.file.FileConnection.version");
			supportsFileConnection = version != null;
		}
		catch (Exception e)
		{
		}
		return supportsFileConnection;
	}

	public static boolean supportsVideoCapture()
	{
		boolean supportsVideoCapture = false;
		try
		{
			// Requires MMAPI to be present and the capture property to be exactly "true"; a
			// missing property counts as false.
			supportsVideoCapture = System.getProperty("microedition.media.version") != null
					&& "true".equals(System
							.getProperty("supports.video.capture") == null ? ""
							: System.getProperty("supports.video.capture"));
		}
		catch (Exception e)
		{
		}
		return supportsVideoCapture;
	}

	private static int lastIndex = -1;

	/**
	 * Return nth word as defined by spaces<br>
	 * For a wordIndex above 1 the search continues from the position kept in
	 * lastIndex by the previous call, so words are meant to be requested one
	 * after the other.
	 * 
	 * @param msg
	 *            Message to parse words
	 * @param wordIndex
	 *            respective word to find
	 * @param wordSeparator
	 *            not used, words are always separated by a space
	 * @param updateLastIndex
	 *            not used
	 * @return the wordIndex'nth word as per wordIndex or null if not exist
	 */
	public static String getWord(String msg, int wordIndex, char wordSeparator,
			boolean updateLastIndex)
	{
		// lastIndex is shared static state, so interleaved callers on different strings disturb
		// each other.
		int newWord = -1;
		int startWord = 1;
		int wLength;

		// continue from the last index of the previous call
		if (wordIndex > 1)
		{
			startWord = wordIndex;
			// Resumes from where the previous call stopped; for a repeat of the same wordIndex
			// this returns the next word instead.
			newWord = lastIndex;
			startWord--;
		}

		// loop through indexes
		while (true)
		{
			lastIndex = newWord;
			newWord = msg.indexOf(' ', newWord + 1);
			if (wordIndex == startWord)
			{
				if (newWord != -1)
				{
					return msg.substring(lastIndex + 1, newWord);
				}
				// no more words available, return EOL
				else
				{
					// Last word has no trailing space, so it runs to the end of msg.
					wLength = msg.length();
					return msg.substring(lastIndex + 1, wLength);
				}
			}
			// no more words
			if (newWord == -1)
				return null;
			++startWord;
		}
	}

	/**
	 * Replace all in string, convenient method for replace all in a string
	 * 
	 * @param originalMsg
	 *            Original message
	 * @param replaceStringFrom
	 *            Look for this string, for instance "abcd"
	 * @param replaceStringTo
	 *            Replace with this string, for instance "efg"
	 * @return Return a string respective of result, for instance new string
	 *         "efgefg"
	 */
	public static String replaceAll(String originalMsg, String replaceStringFrom,
			String replaceStringTo)
	{
		// pre-process the data
		if ((originalMsg == null) || (replaceStringFrom == null)
				|| (replaceStringTo == null))
		{
			return originalMsg;
		}
		String restText = "";
		int indexText;
		int lastIndexSearch = 0;

		// continue finding all replace string
		String oMsg = originalMsg;
		// Searches the remaining tail each time, so text produced by replaceStringTo is never
		// matched again. Example: "abab" with "ab" to "x" gives "xx".
		while ((indexText = oMsg.indexOf(replaceStringFrom, lastIndexSearch)) != -1)
		{
			// get string from start to the found match
			String subString = oMsg.substring(0, indexText);
			// get trailing string
			oMsg = oMsg.substring(indexText + replaceStringFrom.length());
			// substitute new string
			restText += subString + replaceStringTo;
			lastIndexSearch = 0;
		}
		// we are done search, add the rest text (from last index + 1 to end
		// sequence
		restText += oMsg;
		return restText;
	}

	/**
	 * How many quote characters are here in this string?
	 */
	public static int countQuotes(String attrValue)
	{
		// count quotes
		int quotes = 0;
		int attrValueQuotesIndex = 0;
		while ((attrValueQuotesIndex = attrValue.indexOf("\"",
				attrValueQuotesIndex)) != -1)
		{
			quotes++;
			attrValueQuotesIndex++;
			// Stop when the quote was the last character, so indexOf is not called past the end.
			if (attrValueQuotesIndex == attrValue.length())
			{
				break;
			}
		}
		return quotes;
	}

	/**
	 * A crude method to parse various forms of RGB Hex
	 * 
	 * @param s
	 *            Raw HTML RGB string
	 * @return Respective RGB integer
	 */
	public static int parseColor(String s)
	{
		// no color yet, assume default white
		if (s == null)
		{
			return 0xffffff;
		}
		String color = s.toLowerCase();
		// named colors
		if (color.equals("black"))
		{
			return 0x000000;
		}
		else if (color.equals("blue"))
		{
			// Blue maps to 0x000fff here, not 0x0000ff.
			return 0x000fff;
		}
		else if (color.equals("cyan"))
		{
			return 0x00ffff;
		}
		// gray
		else if (color.equals("gray") || color.equals("grey"))
		{
			return 0x808080;
		}
		else if (color.equals("green"))
		{
			return 0x00ff00;
		}
		else if (color.equals("magenta"))
		{
			return 0xff00ff;
		}
		else if (color.equals("red"))
		{
			return 0xff0000;
		}
		else if (color.equals("white"))
		{
			return 0xffffff;
		}
		else if (color.equals("yellow"))
		{
			return 0xffff00;
		}
		else
		{
			// strip a leading #
			if (color.startsWith("#") && color.length() > 1)
			{
				color = color.substring(1);
			}
			// strip a leading 0x
			if (color.startsWith("0x") && color.length() > 2)
			{
				color = color.substring(2);
			}
			// Anything else must be hex, otherwise parseInt throws NumberFormatException.
			return Integer.parseInt(color, 16);
		}
	}

	/**
	 * Resolve the url of <code>path</code> and if it is not a URL then attach
	 * it to <code>baseUrl</code><br>
	 * Eg: for "/m/index.me" "http://site.example/" forms
	 * http://site.example/m/index.me
	 * 
	 * @param path
	 *            absolute URL or path relative to baseUrl
	 * @param baseUrl
	 *            base URL ending with a slash
	 * @return fully qualified URL
	 */
	public static String resolveUrl(String path, String baseUrl)
	{
		if (path.startsWith("http://"))
		{
			return path;
		}
		if (path.startsWith("/"))
		{
			// Drops the leading slash because baseUrl is expected to end with one.
			return baseUrl + path.substring(1, path.length());
		}
		return baseUrl + path;
	}

	/**
	 * Form a possible base URL with HTTP at the front. For instance if given
	 * http://www.site.example/temp.gif, this will result in
	 * http://www.site.example/ and temp.gif will be ignored. If
	 * <code>urlName</code> has no slash, then return "http://" + urlName + "/".
	 * If <code>urlName</code> is null or empty then return ""
	 * 
	 * @param urlName
	 *            The URL name to evaluate
	 * @return URL after processing as above
	 */
	public static String getBaseUrl(String urlName)
	{
		// no URL provided, we can only query in current path
		if (urlName == null)
			return "";
		String modUrl = urlName;
		String scheme = "http://";
		// strip the 'http://' for easy URL management
		if (modUrl.startsWith("http://"))
			modUrl = modUrl.substring(7);
		else if (modUrl.startsWith("https://"))
		{
			modUrl = modUrl.substring(8);
			scheme = "https://";
		}
		int len = modUrl.length();
		if (len == 0)
		{
			return "";
		}
		// get the URL
		int lastIndex = -1;
		String resultUrl = "";
		// 47 is the slash character; everything up to and including the last slash is kept.
		if ((lastIndex = modUrl.lastIndexOf(47)) != -1)
		{
			resultUrl = modUrl.substring(0, lastIndex + 1);
		}
		// this seems to be just host only provided
		else
		{
			resultUrl = modUrl + "/";
		}
		return scheme + resultUrl;
	}
	
	// Encodes spaces with %20
    public static String encodeSpaces(String url){
    	StringBuffer buffer = new StringBuffer();
    	for(int i=0;i<url.length();i++){
    		switch(url.charAt(i)){
    		case 32:  // white space
    			buffer.append("%20");
    			break;
    		default:
    			buffer.append(url.charAt(i));
    			break;
    		}
    	}
    	return buffer.toString();
    }
}
