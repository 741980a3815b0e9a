package bmir.protocol.com.projectgoth.Roshan;

import bmir.gif.ContactList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Utils
{
	//one time variable for getWord() method to access
	private static int lastIndex = -1;	
	
	/**
	 * Returns the color for the given index, red for unknown indexes. 
	 */
	public static int getColor(int index)
	{
		switch(index)
		{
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
				return 0x000000;
			default:
				return 0xff0000;
		}
	}
	
	/**
	 * This method cuts the text to fit the available width and appends the ellipsis. 
	 */
	public static final String truncateText(String text, int availableWidth, Graphics g) 
	{
		if (text == null) 
		{
			return null;
		}
		
	    int stringWidth = g.getFont().stringWidth(text);
	    
	    if (stringWidth <= availableWidth) 
	    {
	    	return text;
	    }
	    
	    int ellipsisWidth;
	    
	    if (g.getFont().getStyle() == Font.STYLE_BOLD) 
	    {
	    	ellipsisWidth = ChatCanvas.boldEllipsisWidth;
	    } 
	    else 
	    {
	    	ellipsisWidth = ChatCanvas.smallEllipsisWidth;
	    }
	    
	    // The first guess scales the character count by the width ratio, e.g. 100 px for 20 chars
	    // with 60 px free for text gives 12 chars; the loops below correct for proportional glyph
	    // widths.
	    int textChars = ((availableWidth - ellipsisWidth) * text.length()) / stringWidth;
	    int length = text.length();
	    
	    // When the guess fits, grow it one char at a time until it no longer fits, then step back
	    // one.
	    if ((g.getFont().stringWidth(text.substring(0, textChars)) + ellipsisWidth) <= availableWidth) 
	    {
			do 
			{
			    textChars++;
			    
			    // This exit is reached only if every prefix fits with the ellipsis, so the whole
			    // text is kept.
			    if (textChars > length) 
			    {
			    	return text.substring(0, length).concat(ChatCanvas.ellipsis);
			    }
			} while ((g.getFont().stringWidth(text.substring(0, textChars)) + ellipsisWidth) <= availableWidth);
			textChars--;
			return text.substring(0, textChars).concat(ChatCanvas.ellipsis);
	    } 
	    else 
	    {
			// When the guess is too wide, shrink it until it fits; the substring then takes the
			// chars the loop settled on, and never fewer than one.
			do 
			{
			    textChars--;
			    if (textChars <= 0) 
			    {
			    	break;
			    }
			} while ((g.getFont().stringWidth(text.substring(0, textChars)) + ellipsisWidth) > availableWidth);
				return text.substring(0, Math.max(textChars, 1)).concat(ChatCanvas.ellipsis);
	    }
	}
	
	/**
	 * This method clears the background by drawing a blank screen. 
	 * 
	 * @param g Graphics object to use. 
	 * @param w The width of the clearing. 
	 * @param h The height of the clearing. 
	 */
	public static void clearBackground(Graphics g, int w, int h)
	{
		//set the color of the background
		g.setColor(255, 255, 255);
		
		//draw the rectangle
		g.fillRect(0, 0, w, h);
		
		//reset the color 
		g.setColor(0, 0, 0);
	}
	
	/**
	 * This method returns a divided value rounded up. 
	 * 
	 * @param value The value to be divided. 
	 * @param divideBy The value to divide by. 
	 */
	public static final int divideRoundUp(int value, int divideBy)
	{
		// The remainder check rounds up only positive values, e.g. 7/2 gives 4; a negative
		// remainder falls to plain truncating division, and divideBy zero throws.
		if(value % divideBy > 0)
		{
			return value/divideBy + 1; 
		}
		else
		{
			return value/divideBy; 
		}
	}
	
	/**
	 * This method draws the title bar on the top of the screen. 
	 * 
	 * @param g Graphics object to use. 
	 * @param text The text to be displayed. 
	 * @param height The title bar's height. 
	 * @param bottom Whether or not a bar should also be filled on the bottom. 
	 */
	public static void drawTitleBar(Graphics g, String text, int height, boolean bottom)
	{
		//set the font for writing across the screen
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				
		//draw the title
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, ChatCanvas.screenWidth, height);
		g.setColor(170, 204, 238);
		// The inset fill leaves a white border of two pixels on top and left and one on the right.
		g.fillRect(2, 2, ChatCanvas.screenWidth-3, height-1);
		
		//draw on bottom if it is enabled 
		if(bottom)
		{
			g.fillRect(0, ChatCanvas.screenHeight-height, ChatCanvas.screenWidth, height);
		}
		
		//draw the text
		g.setColor(0, 0, 0);
		g.drawString(text, ChatCanvas.screenWidth/2, height/2 
				- (ChatCanvas.lineHeight(g)/2), Graphics.TOP|Graphics.HCENTER);
		
		//draw the outline
		g.drawRect(0, 0, ChatCanvas.screenWidth-1, height);
		// A second outline frames the whole screen, so the title bar doubles as the screen border.
		g.drawRect(0, 0, ChatCanvas.screenWidth-1, ChatCanvas.screenHeight-1);
	}
	
	/**
	 * This method draws a white box with a bevelled border. 
	 * 
	 * @param g Graphics object to use. 
	 * @param left The left x position. 
	 * @param right The right x position. 
	 * @param top The top y position. 
	 * @param bottom The bottom y position. 
	 */
	public static void drawBevelBox(Graphics g, int left, int right, int top, int bottom) 
	{
		g.setColor(0xffffff);
		g.fillRect(left, top + 1, right - left, bottom - top - 2);
		g.setColor(0x9495a2);
		g.drawLine(left, bottom - 1, left, top + 1);
		g.drawLine(left + 1, top, right - 1, top);
		g.setColor(0x5a5b64);
		g.drawLine(right, top + 1, right, bottom - 1);
		g.drawLine(right - 1, bottom, left + 1, bottom);
	}

	/**
	 * This method draws a bevelled box filled with a vertical white to blue gradient. 
	 * 
	 * @param g Graphics object to use. 
	 * @param left The left x position. 
	 * @param right The right x position. 
	 * @param top The top y position. 
	 * @param bottom The bottom y position. 
	 * @param red Unused. 
	 * @param green Unused.
	 * @param blue Unused. 
	 * @param redFinal Unused. 
	 * @param greenFinal Unused.
	 * @param blueFinal Unused. 
	 */
	public static void drawGradientBox(Graphics g, int left, int right, int top, int bottom, 
				int red, int green, int blue, int redFinal, int greenFinal, int blueFinal) 
	{
		//start with the box of pixels
		drawBevelBox(g, left, right, top, bottom);
		
		// Each inner row gets its own interpolated colour between white and the blue end value,
		// with the first and last rows as the two ends; the red, green and blue arguments play no
		// part.
		for (int i = top + 1; i <= bottom - 1; i++) 
		{
			int[] rgb = ContactList.interpolate(255, 255, 255, 0xbc, 0xd4, 
					0xf6, i, top + 1, bottom - 1);
			
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(left + 1, i, right - 1, i);
		}
	}
	
	/**
	 * This method draws the border used when an item is highlighted. 
	 * 
	 * @param g Graphics object to use. 
	 * @param left The left x position. 
	 * @param right The right x position. 
	 * @param top The top y position. 
	 * @param bottom The bottom y position. 
	 */
	public static void drawHighlightBorder(Graphics g, int left, int right, int top, int bottom) 
	{
		g.setColor(0xfbca6a);
		// The height is two less than the box so the border sits inside the bevel's top and bottom
		// lines.
		g.drawRect(left, top + 1, right - left, bottom - top - 2);
	}

	/**
	 * This method draws a shaded orange frame inside the given bounds. 
	 * 
	 * @param g The Graphics object to use. 
	 * @param left The left x position. 
	 * @param right The right x position. 
	 * @param top The top y position. 
	 * @param bottom The bottom y position. 
	 */
	public static void drawTabFrame(Graphics g, int left, int right, int top, int bottom) 
	{
		//draw the first top line
		g.setColor(0xfff0cf);
		g.drawLine(left + 1, top + 1, right - 1, top + 1);
		
		//draw the second top line
		g.setColor(0xfdd889);
		g.drawLine(left + 1, top + 2, right - 1, top + 2);
		g.setColor(0xfbca6a);
		
		//draw the side lines
		g.drawRect(left + 1, top + 2, 1, bottom - top - 3);
		g.drawRect(right - 2, top + 2, 1, bottom - top - 3);
		
		//draw the first bottom line
		g.setColor(0xf8b330);
		g.drawLine(left + 1, bottom - 2, right - 1, bottom - 2);
		
		//draw the last bottom line
		g.setColor(0xe59700);
		g.drawLine(left + 1, bottom - 1, right - 1, bottom - 1);
	}
	
	/**
	 * This method scales the image variable by transforming the image from 
	 * the previous width and height to new width and height
	 * 
	 * @param src The image to be manipulated. 
	 * @param newWidth New width for the image. 
	 * @param newHeight New height for the image. 
	 */
	public static Image scaleImage(Image src, int newWidth, int newHeight) 
	{
		//the image for the old width/height and new width/height
		Image dest;

		//create the array of ints for each width/height
		int[] rawInput = new int[src.getWidth()*src.getHeight()];
		int[] rawOutput = new int[newWidth * newHeight];

		//get the RGB array
		src.getRGB(rawInput, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		
		for (int j = 0; j < newHeight; j++) 
		{
			//start of the output row and of the matching source row
			int xd = j * newWidth;
			// Nearest-neighbour sampling: output row j maps to source row j*srcH/newH; multiplying
			// before dividing keeps the integer scale, e.g. 10 rows onto 4 gives source rows 0, 2,
			// 5, 7.
			int ys = j * src.getHeight() / newHeight * src.getWidth();
			
			for (int i = 0; i < newWidth; i++) 
			{
			    //draw into the rawOutput
			    rawOutput[xd + i] = rawInput[ys + i * src.getWidth() / newWidth];
			}
		}
		
		//create the image with the new rawData
		dest = Image.createRGBImage(rawOutput, newWidth, newHeight, true);
		
		//return the resized image
		return dest;
	}
	
	/**
	 * This method determines if the FileConnection API is available 
	 * on this phone
	 * @return boolean true or false
	 */
	public static boolean isFileConnectionSupported()
	{
		try 
		{
            // The property is null when the FileConnection API is absent; some devices throw
            // instead, which the catch also treats as unsupported.
            String fileConnectionVersion =
                System.getProperty("microedition.io.file.FileConnection.version");
            if (fileConnectionVersion != null) 
            {
                return true;
            }
            return false;

        } 
		catch (Exception ex) 
		{
        	//report file connection not supported          	
        	return false;
		}
	} 
	
	/**
	 * This method determines if video capture is enabled on this device 
	 * as denoted by MMAPI standard Properties
	 * @return boolean true or false
	 */
	public static boolean isVideoCaptureSupported()
	{
		try 
		{
           	String version = System.getProperty("microedition.media.version");
           	if (version == null) 
           	{
           		return false;
           	}
            
           	// Only the exact lowercase value "true" counts, and a null property is treated as
           	// empty.
           	String str = System.getProperty("supports.video.capture");
            str = ((str == null) ? "" : str);
            
            if (!"true".equals(str))
            {
            	return false;
            }
		}
		catch(Exception e)
		{
			return false;
		}		
		
		//video capture is supported
		return true;
	}
	
	/**
	 * This method is called and passed a target word number. 
	 * 
	 * @param text The target text. 
	 * @param find The 1-based number of the space separated word; numbers above 1 continue from the previous call. 
	 * @param endCharacter Unused. 
	 * @param asXml Unused.
	 */
	public static String getWord(String text, int find, char endCharacter, boolean asXml) 
	{
		// lastIndex is shared static state, so getWord is not reentrant and a call with find above
		// 1 assumes the previous call was on the same text.
		int startIndex = -1;
		int targetIndex = 1;
		
		//check if it is greater than 1 
		if (find > 1) 
		{
			// The search resumes from the space position stored by the previous call, counting
			// from find-1, so the next word found is word find.
			startIndex = lastIndex;
			targetIndex = find-1;
		}
		
		//loop through the text broken into parts by spaces 
		while (true) 
		{
			lastIndex = startIndex;
			// With startIndex -1 the search starts at char 0; consecutive spaces yield empty
			// words.
			int endIndex = text.indexOf(' ', startIndex+1);
			
			if (find == targetIndex) 
			{
			    if (endIndex != -1) 	
			    {
			    	//return only the text requested within the bounds specified
			    	return (text.substring(startIndex + 1, endIndex));
			    }
			    else
			    {
			    	return (text.substring(startIndex + 1, text.length()));
			    }
			}
			else 
			{
			    if (endIndex == -1) 
			    {
			    	//return null because the targetIndex does not exist
			    	return null;
			    }
			}
			
			//add to the targetIndex by one 
			targetIndex++;
			
			//set the startIndex value to the endIndex value and keep looping. 
			startIndex = endIndex;
		}
	}
	
	/**
	 * This method replaces all matches in a String of something with anything. 
	 *  
	 * @param original The String to match with toMatch and replace with toReplace. 
	 * @param toMatch The String to be matched. 
	 * @param toReplace The String to be replaced in place of toMatch.
	 */
	public static String replaceAll(String original, String toMatch, String toReplace) 
	{
		//check for invalid data
		if (original == null || toMatch == null || toReplace == null) 
		{
			return original;
		}
		
		//buffer for the new string
		String result = "";
		// The search restarts after each inserted replacement, so a replacement containing toMatch
		// is not matched again; an empty toMatch never advances and loops forever.
		String source = original;		
		
		//check if the String contains the toMatch String
		while (true) 
		{
			int index = source.indexOf(toMatch);

		    if (index == -1) 
		    {
		    	return result + source;
		    }

		    else 
		    {
		    	String start = source.substring(0, index);
		    	
		    	source = source.substring(index + toMatch.length()); 
		    	
		    	result = result + start + toReplace;
		    	
		    }
		}
	}
	
	/**
	 * This method counts the double quotes in the message 
	 */
	public static int countQuotes(String source)
	{
		int quotes = 0;
		int quoteIndex = 0;
		
		// The index moves past each quote found, and the break avoids searching from just past the
		// end.
		while ((quoteIndex = source.indexOf("\"", quoteIndex)) != -1) 
		{
			//increase the count of quotes
			quotes++;
		    quoteIndex++;
		    
		    if (quoteIndex == source.length()) 
		    {
		    	break;
		    }
		}	
		
		return quotes;
	}
	
	/**
	 * This method parses the String for a color specific to an HTML compliant
	 * color scheme
	 */
	public static int parseColor(String color) 
	{
		if (color == null) 
		{
			//the color is not defined
            return 0xffffff;
		}
		
		color = color.toLowerCase();
		
		if (color.equals("black"))
	    {
			return 0x000000;
	    } 
		else if (color.equals("blue")) 
		{
		    // Blue here is 0x000fff, not pure 0x0000ff.
		    return 0x000fff;
		} 
		else if (color.equals("cyan")) 
		{
		    return 0x00ffff;
		} 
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
		    // A bare "#" or "0x" is left as is and makes parseInt throw NumberFormatException, as
		    // does any other non-hex name.
		    if (color.startsWith("#") && (color.length() > 1)) 
		    {
		    	color = color.substring(1);
		    }
		    
		    if (color.startsWith("0x") && (color.length() > 2)) 
		    {
		    	color = color.substring(2);
		    }
		    
		    //return the proper value
		    return Integer.parseInt(color, 16);
		}
	}
	
	/**
	 * This method resolves the URL provided. 
	 */
	public static String resolveUrl(String url, String baseUrl) 
	{
		if (url.startsWith("http://")) 
		{
		    return url;
		} 
		else if (url.startsWith("/")) 
		{
		    // A leading slash resolves against the server root, which is kept with its slash.
		    int rootEnd = baseUrl.indexOf('/', baseUrl.indexOf("//") + 2);
		    return (rootEnd == -1 ? baseUrl : baseUrl.substring(0, rootEnd + 1)) 
		    		+ url.substring(1, url.length());
		} 
		else 
		{
		    return baseUrl + url;
		}
	}
	
	/**
	 * This method returns the directory part of the URL, keeping an https:// scheme and giving
	 * http:// otherwise. 
	 * 
	 * @param baseUrl The URL to take the directory from. 
	 */
	public static String getBaseUrl(String baseUrl) 
	{
		if (baseUrl == null) 
		{
			return "";
		}
		
		String scheme = "http://";
		if (baseUrl.startsWith("http://")) 
		{
			baseUrl = baseUrl.substring(7);
		}
		else if (baseUrl.startsWith("https://")) 
		{
			baseUrl = baseUrl.substring(8);
			scheme = "https://";
		}
		
		//create the length variable
		int len = baseUrl.length();
		
		if (len == 0) 
		{
			return "";
		} 
		else 
		{
		    String result;
		    int lastIndex = baseUrl.lastIndexOf('/');
		    
		    if (lastIndex != -1) 
		    {
		    	result = baseUrl.substring(0, lastIndex + 1);
		    } 
		    else 
		    {
		    	result = baseUrl + "/";
		    }
		    
		    //return the result
		    return scheme + result;
		}
	}
	
	/**
	 * This method replaces all spaces with %20 for the HTTP request. 
	 * 
	 * @param original The original String to be reviewed for matches. 
	 */
	public static String encodeSpaces(String original)
	{
		//string buffer for the return string
		StringBuffer buffer = new StringBuffer();
		
		//loop through the access string
		for (int i = 0; i < original.length(); i++) 
		{
		    char c = original.charAt(i);
		    
		    //switch for space
		    switch (c) 
		    {
		    	case ' ':
		    		buffer.append("%20");
		    		break;
		    	default:
		    		buffer.append(c);
		    		break;
		    }
		}
		
		return buffer.toString();	
	}
}
