/*
 * Static helpers for painting on a MIDP Graphics and for working with strings and URLs. The
 * painting helpers draw with fixed RGB colors and leave the Graphics color, and in drawTitleBar
 * the font, changed for the caller. The string helpers split tokens, replace substrings, count
 * quotes, parse color names or hex codes, resolve relative links and escape spaces. getToken keeps
 * the end of its last token in a static field, so calls can resume on one string but share that
 * position across all callers. Two checks read system properties to detect optional platform
 * features.
 */
package bmir.chat.com.projectgoth.Roshan;

import bmir.chat.ContactList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtils 
{
	/**
	 * Position of the separator just before the token last returned by getToken, shared by every
	 * caller.
	 */
	private static int lastTokenEnd = -1;

	// ///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Takes an index from a built-in palette and returns the corresponding color.
	 */
	public static int getPaletteColor(int paletteId)
	{
		// map the palette id to a 6-digit hexadecimal color
		switch (paletteId)
		{
			case 0:
				return 0x086834;			// dark green
			case 1:
				return 0x406ac0;			// blue
			case 2:
				return 0xff0000;			// red
			case 3:
				return 0xff7300;			// orange
			case 4:
				return 0xfcc504;			// sand
			case 5:
				return 0x993300;			// brown
			case 6:
				return 0x000000;			// black
			default:
				return 0xff0000;			// fall back to red
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////

	public static final String truncateWithEllipsis(String s, int width, Graphics g)
	{
		// check for nulls
		if (s == null)
			return null;
		
		// if the string already fits, just return the string
		int strWidth = g.getFont().stringWidth(s); 
		if (strWidth <= width)
			return s;
		
		// The ellipsis width comes from MessengerCanvas: the bold width for a bold font, the small
		// width for any other style.
		int ellipsesWidth = (g.getFont().getStyle() == Font.STYLE_BOLD) ? MessengerCanvas.boldEllipsisWidth : MessengerCanvas.smallEllipsisWidth;
		
		// make an estimate on where to break the string
		int index = ((width - ellipsesWidth) * s.length()) / strWidth;
		// The first guess scales the character count by the share of width left after the
		// ellipsis; for example width 100, ellipsis 10, 20 characters measuring 200 give (90 * 20)
		// / 200 = 9 characters.
		int len = s.length();
		
		// see if the estimate fits
		if (g.getFont().stringWidth(s.substring(0, index)) + ellipsesWidth <= width)
		{
			index++;
			while (index <= len)
			{
				if (g.getFont().stringWidth(s.substring(0, index)) + ellipsesWidth <= width)
					index++;
				else
					break;
			}
			
			return s.substring(0, index - 1).concat(MessengerCanvas.ellipsis);
		}
		else 
		{
			// Otherwise it steps back one character at a time until a prefix plus the ellipsis
			// fits or the index reaches 0.
			index--;
			while (index > 0)
			{
				if (g.getFont().stringWidth(s.substring(0, index)) + ellipsesWidth <= width)
					break;
				else
					index--;
			}
			
			return s.substring(0, index + 1).concat(MessengerCanvas.ellipsis);
		}
	}
	
	// ///////////////////////////////////////////////////////////////////////////////////

	public static void clearScreen(Graphics g, int screenWidth, int screenHeight)
	{
		// The color is left black for whatever the caller draws next.
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
	}

	// 
	// /////////////////////////////////////////////////////////////////////////////////// 
	
	public static final int ceilDiv(int a, int b)
	{
		// Rounds up for a positive divisor: 7 and 2 give 4, 6 and 2 give 3, and -7 and 2 give -3
		// because the remainder is not positive. A divisor of 0 throws ArithmeticException.
		int x = (a % b > 0) ? (a / b) + 1 : a / b;
		return x;
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	   
	public static void drawTitleBar(Graphics g, String text, int barHeight, boolean drawBorder)
	{
		// set the font
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		
		// draw a white bar
		g.setColor(0xffffff);
		g.fillRect(0, 0, MessengerCanvas.screenWidth, barHeight);
		
		// draw the highlight rectangle
		g.setColor(0xaaccee);
		g.fillRect(2, 2, MessengerCanvas.screenWidth - 3, barHeight - 1);
		
		// Despite the flag's name, it fills a bar of the highlight color across the bottom of the
		// screen, as high as the title bar.
		if (drawBorder)
		{
			// draw background
			g.fillRect(0, MessengerCanvas.screenHeight - barHeight, MessengerCanvas.screenWidth, barHeight);
		}
		
		// draw text
		g.setColor(0x000000);
      // The TOP anchor with y at half the bar height minus half the font height centers the text;
      // a 20-pixel bar with 14-pixel text starts at y = 3.
      g.drawString(text, MessengerCanvas.screenWidth / 2, (barHeight / 2) - (MessengerCanvas.getFontHeight(g) / 2), Graphics.HCENTER | Graphics.TOP);

		// draw the border
		g.drawRect(0, 0, MessengerCanvas.screenWidth - 1, barHeight);
		
		// The outline of the whole screen is drawn whatever the flag is.
		g.drawRect(0, 0, MessengerCanvas.screenWidth - 1, MessengerCanvas.screenHeight - 1);
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static void drawRaisedPanel(Graphics g, int left, int right, int top, int bottom) 
	{
        // The fill covers rows top + 1 to bottom - 2; the top and left edges are drawn lighter and
        // the right and bottom edges darker, and the four corner pixels are not drawn.
        g.setColor(0xffffff);
        g.fillRect(left, top + 1, (right - left), (bottom - top - 2));
        g.setColor(0x9495a2);
        g.drawLine(left, bottom - 1, left, top + 1);
        g.drawLine(left + 1, top, right - 1, top);
        g.setColor(0x5a5b64);
        g.drawLine(right, top + 1, right, bottom - 1);
        g.drawLine(right - 1, bottom, left + 1, bottom);
    }
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static void drawGradientPanel(Graphics g, int left, int right, int top, int bottom, 
			                             int valueR0, int valueG0, int valueB0, int valueR1, int valueG1, int valueB1)
	{
		// start by drawing a raised panel without a fill
		UiUtils.drawRaisedPanel(g, left, right, top, bottom);

		// the first and last lines are the border, so only the lines between them are interpolated
		for (int i = top + 1; i <= bottom - 1; i++)
		{
			// Each inner row gets the color ContactList.interpolate returns for row i over the
			// range top + 1 to bottom - 1; rows span left + 1 to right - 1, so the edges drawn
			// above stay visible.
			int[] components = ContactList.interpolate(valueR0, valueG0, valueB0, valueR1, valueG1, valueB1, i, top + 1, bottom - 1);
			g.setColor(components[0], components[1], components[2]);
			g.drawLine(left + 1, i, right - 1, i);
		}
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static void drawHighlightBorder(Graphics g, int left, int right, int top, int bottom)
	{
		// outline with an orange border
		g.setColor(0xfbca6a);
		// drawRect spans right - left + 1 pixels across and bottom - top - 1 down, starting one
		// row below top.
		g.drawRect(left, top + 1, (right - left), (bottom - top - 2));
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static void drawButtonFace(Graphics g, int left, int right, int top, int bottom)
	{
		// starting drawing at the top-left
		g.setColor(0xfff0cf);
		// Draws only inside the outer row and column, from light rows at the top to dark rows at
		// the bottom, so a panel drawn first keeps its edges.
		g.drawLine(left + 1, top + 1, right - 1, top + 1);
		g.setColor(0xfdd889);
		g.drawLine(left + 1, top + 2, right - 1, top + 2);
		
		// draw the sides of the button
		g.setColor(0xfbca6a);
		// A drawRect of width 1 covers two columns, so each side is two pixels wide.
		g.drawRect(left + 1, top + 2, 1, (bottom - top - 3));
		g.drawRect(right - 2, top + 2, 1, (bottom - top - 3));
		
		// draw the bottom of the button
		g.setColor(0xf8b330);
		g.drawLine(left + 1, bottom - 2, right - 1, bottom - 2);
		g.setColor(0xe59700);
		g.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Resize a specified image using a simple nearest neighbour algorithm. 
	 */
	public static Image scaleImage(Image image, int targetWidth, int targetHeight)
	{
		// Each destination pixel copies the source pixel at the same proportional position, with
		// integer division rounding down, and alpha is kept.
		int sourceWidth = image.getWidth();
		int sourceHeight = image.getHeight();
		
		// convert the image to a ARGB array
		int[] arrayArgbSource = new int[sourceWidth * sourceHeight];
		image.getRGB(arrayArgbSource, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
		
		// new ARGB array for storage of scaled image
		int[] arrayArgbDest = new int[targetWidth * targetHeight];

		// populate the scaled ARGB data with colors based on a nearest neighbour algorithm
		for (int y = 0; y < targetHeight; y++)
		{
			int y2 = y * targetWidth;
			// Source row for y; shrinking 100 rows to 50 maps y = 3 to row 6, and growing 10 to 20
			// maps y = 5 to row 2. Because y is below targetHeight, the index stays inside the
			// source.
			int y3 = (y * sourceHeight / targetHeight) * sourceWidth;

			for (int x = 0; x < targetWidth; x++)
			{
				// calculate the source pixels
				int x2 = x * sourceWidth / targetWidth;
				int indexSource = y3 + x2;
				int indexDest = y2 + x;

				// copy the source pixel to the destination pixel
				arrayArgbDest[indexDest] = arrayArgbSource[indexSource];
			}
		}

		// return the newly created RGB image
		Image scaledImage = Image.createRGBImage(arrayArgbDest, targetWidth, targetHeight, true);
		return scaledImage;
	}

	// 
	// ///////////////////////////////////////////////////////////////////////////////////

	public static boolean isFileConnectionSupported() 
    {
		try 
		{
			// The property is defined only where the optional file connection API is present; any
			// exception also counts as unsupported.
			Object support = System.getProperty("microedition.io.file.FileConnection.version");
			if (support != null) 
				return true;
			else
				return false;
		}
		catch (Exception e) 
		{
			return false;
		}
	}
    
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
    
	public static boolean isVideoCaptureSupported()
	{
		try 
		{ 
			// Both the media API property and a capture property equal to exactly "true" are
			// required.
			Object support = System.getProperty("microedition.media.version");
			if (support == null) 
				return false;
			
			String captureSupported = ((support = System.getProperty("supports.video.capture")) == null) ? "" : System.getProperty("supports.video.capture");
			if("true".equals(captureSupported)) 
			{
				return true;
			}
		}
		catch (Exception e) 
		{ 
		}
		
		return false;
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static String getToken(String str, int tokenIndex, char separator, boolean reset)
	{
		// Token indices start at 1. With reset false and an index above 1, the search resumes from
		// lastTokenEnd, which is correct only if the previous call fetched index - 1 from the same
		// string. For "a,b,c", index 2 with reset gives "b" and leaves lastTokenEnd at 1; index 3
		// without reset then resumes there and gives "c".
		int start = -1;
		int cnt = 1;

		if (tokenIndex > 1 && !reset)
		{
			start = lastTokenEnd;	
			cnt = tokenIndex - 1;
		}

		while (true)
		{
			lastTokenEnd = start;
			int end = str.indexOf(separator, start + 1);

			if (tokenIndex == cnt)
			{
				if (end != -1)
				{
					return str.substring(start + 1, end);
				}
				else 
				{
					return str.substring(start + 1, str.length());
				}
			}
			else 
			{
				if (end != -1)
				{
					cnt++;
					start = end;
				}
				else
				{
					// Asking for more tokens than the string holds returns null, as does an index
					// below 1 once the separators run out.
					return null;
				}
			}
		}
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Replace all instances of a substring within a string.
	 */
	public static String replaceAll(String body, String pattern, String replacement)
	{
		// Text is copied up to each match, then the replacement, and the search continues after
		// the match, so inserted text is never searched again: "a-b-c" with "-" and "+" gives
		// "a+b+c". Any null argument returns body unchanged.
		String destination = "";
		
		if (body == null || pattern == null || replacement == null)
		{
			return body;
		}
		
		while (true)
		{
			int index = body.indexOf(pattern);
			if (index == -1)
			{
				destination = destination.concat(body);
				return destination;
			}
			
			String part1 = body.substring(0, index);
			String part2 = body.substring(index + pattern.length());
			
			destination = destination.concat(part1).concat(replacement);
			
			body = part2;
		}
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static int countQuotes(String s)
	{
		int count = 0;
		
		int index = 0;
		// Counts double-quote characters; a null string throws NullPointerException.
		while ( (index = s.indexOf("\"", index)) != -1)
		{
			count++;
			if (++index == s.length())
				break;
		}
		
		return count;
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static int parseColor(String color)
	{
		// A null color gives white; the names are matched without regard to case.
		if (color == null)
			return 0xffffff;
		
		color = color.toLowerCase();
		if (color.equals("black"))
			return 0x000000;
		else if (color.equals("blue"))
			return 0x000fff;
		else if (color.equals("cyan"))
			return 0x00ffff;
		else if (color.equals("gray") || color.equals("grey"))
			return 0x808080;
		else if (color.equals("green"))
			return 0x00ff00;
		else if (color.equals("magenta"))
			return 0xff00ff;
		else if (color.equals("red"))
			return 0xff0000;
		else if (color.equals("white"))
			return 0xffffff;
		else if (color.equals("yellow"))
			return 0xffff00;
		
		// One "#" and then one "0x" prefix are stripped before parsing as hex, so "#FF8800" gives
		// 0xff8800; text that is not hex throws NumberFormatException.
		if (color.startsWith("#") && color.length() > 1)
			color = color.substring(1);
		if ((color.startsWith("0x")) && (color.length() > 2))
			color = color.substring(2);
		
		int result = Integer.parseInt(color, 16);
		return result;
	}

	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static String resolveUrl(String target, String baseUrl)
	{
		if (target.startsWith("http://"))
			return target;

		if (target.startsWith("/"))
		{
			int hostStart = baseUrl.indexOf("://");
			int pathStart = baseUrl.indexOf('/', (hostStart == -1) ? 0 : hostStart + 3);
			String root = (pathStart == -1) ? baseUrl + "/" : baseUrl.substring(0, pathStart + 1);
			return root + target.substring(1, target.length());
		}
		
		else
			return baseUrl + target;
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
 
	public static String getBaseUrl(String s)
	{
		
		if(s == null)

		return "";
		
		if(s.startsWith("http://"))
			
			s = s.substring("http://".length());
		
		int length = s.length();
		if(length == 0)
			
			return "";
		int index = s.lastIndexOf('/');
		
		if(index != -1)
			
			return "http://" + s.substring(0, index + 1);
		
		else
			
			return "http://" + s + "/";
		
	}
	
	// 
	// ///////////////////////////////////////////////////////////////////////////////////
	
	public static String encodeSpaces(String s)
	{
		// Only spaces are escaped, each becoming "%20"; every other character is copied unchanged,
		// and a null string throws NullPointerException.
		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case ' ':
					sb.append("%20");
					break;
				default:
					sb.append(c);
			}
		}
		
		return sb.toString();
	}
}
