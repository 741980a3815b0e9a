package bmir.ui2.com.projectgoth.Roshan;

import bmir.ui2.ContactListPanel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Utility functions
public final class Util {

	// Get the RGB value at a specified index in the color palette
	public static int getPaletteColor(int index) {
		// Indexes run from 0 to 6; any other index falls back to red, the same as index 2.
		switch(index) {
		case 0:
			return 0x086834;
		case 1:
			return 0x406AC0;
		case 2:
			return 0xff0000;
		case 3:
			return 0xFF7300;
		case 4:
			return 0xFCC504;
		case 5:
			return 0x993300;
		case 6:
			return 0x000000;
		}
		// Default to red
		return 0xff0000;
	}
	
	public static final String truncateToWidth(String str, int maxWidth, Graphics g) {
		if (str == null){
			return null;
		}
        int currentWidth = g.getFont().stringWidth(str);
        if (currentWidth <= maxWidth) {
            return str;          
        } else {		// Truncating required
						int ellipsisWidth = g.getFont().getStyle() == Font.STYLE_BOLD ? MainCanvas.ellipsisWidthBold : MainCanvas.ellipsisWidth;		
						// A proportional first guess, then corrected by measuring. For example, 20
						// characters 200 pixels wide, with maxWidth 110 and ellipsis 10, give (100
						// * 20) / 200 = 10 characters.
						int numChars = ((maxWidth - ellipsisWidth) * str.length()) / currentWidth;  // Need to end up with available width less ellipsis width for substring
						int strLength = str.length();
						if (g.getFont().stringWidth(str.substring(0, numChars)) + ellipsisWidth <= maxWidth) {
							// Grows while the prefix plus ellipsis fits, then steps back to the
							// last length that fit. The length is clamped if the whole string was
							// reached.
							while (++numChars <= strLength) {
								if (g.getFont().stringWidth(str.substring(0, numChars)) + ellipsisWidth > maxWidth) {
									numChars--;
									break;
								}
							}
							if (numChars > strLength) numChars = strLength;
						} else {
							// Shrinks until it fits; at 0, only the ellipsis is returned.
							while (--numChars >0) {
								if(g.getFont().stringWidth(str.substring(0, numChars)) + ellipsisWidth <= maxWidth) {
									break;
								}
							}
						}
            return str.substring(0, numChars).concat(MainCanvas.ELLIPSIS);
        }
    }
	
	// Convenience functions
	public static void clearBackground(Graphics g, int w, int h) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, w, h);
		g.setColor(0, 0, 0);
	}

	public static final int divideRoundUp(int dividend, int divisor) {
		// Only a positive remainder rounds up, so 7 / 2 gives 4. Negative results truncate toward
		// zero, and a zero divisor throws ArithmeticException.
		if (dividend % divisor > 0)
			return (dividend / divisor) + 1;
		return (dividend / divisor);	
	}
	
	// Draw a header bar with the specified lable and border details
	public static void drawHeader(Graphics g, String label, int height, boolean bottomBorder) {
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));		
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, MainCanvas.screenWidth, height);
		g.setColor(170, 204, 238);
		g.fillRect(2, 2, MainCanvas.screenWidth - 3, height - 1);
		if (bottomBorder) {
			// The bottom bar has the header's height and color.
			g.fillRect(0, MainCanvas.screenHeight - height, MainCanvas.screenWidth, height);
		}
		g.setColor(0, 0, 0);
		g.drawString(label, MainCanvas.screenWidth/2, (height/2) - (MainCanvas.getFontHeight(g) /2), Graphics.TOP | Graphics.HCENTER);		
		g.drawRect(0,0, MainCanvas.screenWidth -1 , height);
		g.drawRect(0,0, MainCanvas.screenWidth -1 , MainCanvas.screenHeight -1);		
	}
	
	/**
	 * Takes both x values, then both y values, not x, y, width, height. The fill leaves the first
	 * and last rows for the border lines.
	 */
	public static void drawBevelBox(Graphics g, int x1, int x2, int y1, int y2) {
        // Draw bar background
        g.setColor(0xffffff);
        g.fillRect(x1, y1 + 1, x2 - x1, y2 - y1 - 2);

        // Draw top and left gray line - Dark gray
        g.setColor(148, 149, 162);        
        g.drawLine(x1, y2 - 1, x1, y1 + 1);
        g.drawLine(x1 + 1, y1, x2 - 1, y1);

        // Draw bottom and right line - darker gray
        g.setColor(90, 91, 100);
        g.drawLine(x2, y1 + 1, x2, y2 - 1);
        g.drawLine(x2 - 1, y2, x1 + 1, y2);
    }

	// Draws a bevel box filled with a fixed white to light blue gradient; the color parameters are not used
	public static void drawGradientButton(Graphics g, int x1, int x2, int y1, int y2, int r1, int g1, int b1, int r2, int g2, int b2){
		drawBevelBox(g, x1, x2, y1, y2);
		for(int i = y1+1; i <= y2-1; i++){
			int[] rgb = ContactListPanel.interpolateColor(255, 255, 255, 188, 212, 246, i, y1+1, y2-1);
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(x1+1, i, x2-1, i);
		}
	}

	public static void drawHighlightFrame(Graphics g, int x1, int x2, int y1, int y2) {
        // Draw an orange line around the inside of the given bar
        g.setColor(251, 202, 106);
        g.drawRect(x1, y1 + 1, x2 - x1, y2 - y1 - 2);
    }
	
	public static void drawTabHighlight(Graphics g, int x1, int x2, int y1, int y2) {
        // Draw top two lines light orange
		g.setColor(255, 240, 207);
        g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
		g.setColor(253, 216, 137);
        g.drawLine(x1 + 1, y1 + 2, x2 - 1, y1 + 2);
		// Draw left and right sides medium orange
		g.setColor(251, 202, 106);
        // A drawRect of width 1 covers two pixel columns.
        g.drawRect(x1 + 1, y1 + 2, 1, y2 - y1 - 3);
		g.drawRect(x2 - 2, y1 + 2, 1, y2 - y1 - 3);
		// Draw bottom lines dark orange
		g.setColor(248, 179, 48);
        g.drawLine(x1 + 1, y2 - 2, x2 - 1, y2 - 2);
		g.setColor(229, 151, 0);
		g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
    }

	// Nearest pixel image scaling function
	public static Image scaleImage(Image source, int targetWidth, int targetHeight) {
    Image target = null;
		int sourceWidth = source.getWidth();
		int sourceHeight = source.getHeight();
		int[] rgbSource = new int[sourceWidth * sourceHeight];

		source.getRGB(rgbSource, 0, sourceWidth, 0, 0, source.getWidth(), source.getHeight());
		int[] rgbTarget = new int[targetWidth * targetHeight];
		for (int y = 0; y < targetHeight; ++y) {
			int rgbTargetOffset = y * targetWidth;
			// The nearest source row is y * sourceHeight / targetHeight. For example, scaling 100
			// rows to 40 takes row 25 for target row 10. Columns map the same way, and alpha is
			// kept.
			int rgbSourceOffset = ((y * sourceHeight) / targetHeight) 	* sourceWidth;
			for (int x = 0; x < targetWidth; ++x) {
				rgbTarget[rgbTargetOffset + x] = rgbSource[rgbSourceOffset	+ ((x * source.getWidth()) / targetWidth)];															
			}
		}
		
		target = Image.createRGBImage(rgbTarget, targetWidth, targetHeight, true);
		return target;
	}
	
	// Test if underlying platform supports file access
	public static boolean supportsFileConnection() {
		boolean result = false;
		try { 
			// A non-null property means file access is available; any exception counts as
			// unsupported.
			String support = System.getProperty("microedition.io.file.FileConnection.version");
			if (support != null) {
				result = true;
			}
		} catch	(Exception e) {	}		
		return result;
	}

	// Test if underlying platform supports video capture
	public static boolean supportsVideoCapture() {
		boolean result = false;
		try {
			// Requires both the media property and supports.video.capture equal to "true".
			String support = System.getProperty("microedition.media.version");
			if (support == null) return result;
			support = System.getProperty("supports.video.capture");
			if (support == null) support = "";
			if ("true".equals(support)) {
				result = true;
			}
		} catch (Exception e) { }
		return result;
	}

	/**
	 * Index of the space before the word returned last, or -1; shared by every caller of
	 * getWordAt.
	 */
	private static int lastTokenEnd = -1;
	
	// Function to extract a word from a delimited string
	public static String getWordAt(String text, int word, char delimiter, boolean skipRepeats) {
		// For word > 1 it resumes from the previous call, so the result is right only if that call
		// asked for word - 1 of the same text, as in 1, 2, 3. The delimiter and skipRepeats
		// arguments are ignored. Repeated spaces give empty words, and a word past the end gives
		// null.
		int tokenStart;
		int count = 1;

		// Optimization - start from last saved token state	
		if (word > 1) {																
			tokenStart = lastTokenEnd;
			count = word - 1;
		} else {
			tokenStart = -1;
		}
		do { 
			lastTokenEnd = tokenStart;
			// The delimiter is always taken to be a space
			int tokenEnd = text.indexOf(32, tokenStart + 1);
			if (word == count) {																							
				if (tokenEnd != -1) {
					return text.substring(tokenStart + 1, tokenEnd);
				}
				else {
					return text.substring(tokenStart + 1, text.length());
				}
			}
			else if (tokenEnd == -1) {
				return null;
			}
			count++;
			tokenStart = tokenEnd; 
		} while (true);
	}

	public static String replaceAll(String str, String pattern, String replace) {
		    int e;
		    String result = "";

		    // A null argument returns str unchanged. Inserted text is not searched again, so
		    // replacing "a" with "aa" still finishes.
		    if (str != null && pattern != null && replace != null) {
		        while ((e = str.indexOf(pattern)) != -1) {
		            result = result + str.substring(0, e) + replace;
		            str = str.substring(e + pattern.length());
		        }
		        return result + str;
		    }
		    return str;
		}

		public static int countQuotes(String source) {
		    int idx, indexFrom = 0;
		    int count = 0;
		    // Counts every double quote character, escaped or not.
		    while ((idx = source.indexOf("\"", indexFrom)) != -1) {
		    	count++;
		    	indexFrom = idx + 1;
		    	if (indexFrom == source.length()) break;
		    }
		    return count;
		}
				
	public static int parseColor(String colorString) {
		// Null gives white, and names match regardless of case. Otherwise a "#" or "0x" prefix is
		// dropped and the rest is parsed as hex, so "#FF8000" gives 0xff8000 and non-hex text
		// throws NumberFormatException.
		if (colorString == null ) return 0xffffff;
		colorString = colorString.toLowerCase();
		if (colorString.equals("black")) 
			return 0x000000;
		else if (colorString.equals("blue")) 
			return 0x000fff;
		else if (colorString.equals("cyan")) 
			return 0x00ffff;
		else if (colorString.equals("gray") || colorString.equals("grey")) 
			return 0x808080;
		else if (colorString.equals("green")) 
			return 0x00ff00;
		else if (colorString.equals("magenta")) 
			return 0xff00ff;
		else if (colorString.equals("red")) 
			return 0xff0000;
		else if (colorString.equals("white")) 
			return 0xffffff;
		else if (colorString.equals("yellow")) 
			return 0xffff00;
		if (colorString.startsWith("#") && colorString.length() > 1) {
			colorString = colorString.substring(1);
		} 
		if (colorString.startsWith("0x") && colorString.length() > 2) {
			colorString = colorString.substring(2);
		}
		
		return Integer.parseInt(colorString, 16);
	}
    
    // Get fully-qualified URL from a page URL and a base URL
    public static String resolveUrl(String url, String baseUrl) {
		if ( url.startsWith("http://") ) {
			return url;
		}
		else if ( url.startsWith("/") ) {
			return baseUrl + url.substring(1, url.length());
		}
		else {
			return baseUrl + url;
		}
    }
    
    // Get the base part of a URL, removing the page name if necessary
    public static String getBaseUrl(String url) {
		String baseUrl;
		
		if ( url == null ) return "";
	
		// Strip out http:// if necessary
		if ( url.startsWith("http://") ) {
			url = url.substring(7);
		}
		int length = url.length();
		if ( length == 0 ) return "";
		
		// See if there's a page at the end of the url
		int slash = url.lastIndexOf('/');
		if ( slash != -1) {
			baseUrl = url.substring(0, slash + 1);
		}
		else {
			baseUrl = url + "/";
		}

		// Add the http:// back again
		return "http://" + baseUrl;
    }
    
	// Replace spaces with %20 and leave the rest of the url untouched
	public static String urlEncodeSpaces(String url) {
		StringBuffer out = new StringBuffer();
		char c;
		for (int i = 0; i < url.length(); i++) {
			c = url.charAt(i);
			switch (c)
			{
				case ' ':
					out.append("%20");
					break;	
				default:
					out.append(c);										
			}
		}
		return out.toString();
	}
	
}
