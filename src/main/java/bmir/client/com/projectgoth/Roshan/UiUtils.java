/*
 * Static drawing and text helpers for the canvas: palette and named-colour lookups, pixel-width
 * truncation with an ellipsis, panel, button and title-bar painting, nearest-neighbour image
 * scaling, platform capability probes, and URL and string helpers. truncateText and drawTitleBar
 * read screen size and ellipsis metrics from static fields of MainCanvas. encodeSpaces is applied
 * by ServerConnection to page URLs before they are opened. nthWord keeps a cursor in a static
 * field between calls, so successive words must be requested from one string without interleaving
 * calls on other strings.
 */
package bmir.client.com.projectgoth.Roshan;

import bmir.ui.ContactList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UiUtils {
	
	/**
	 * Cursor for nthWord: the delimiter index just before the word last returned, or -1 for the
	 * start of the string.
	 */
	private static int lastWordIndex = -1;
	
	/**
	 * Maps palette indices 0 to 6 to fixed RGB values; any other index, negative included, gives
	 * the same red as index 2.
	 */
	public static int paletteColor(int color){
		switch(color){
			case 0: return 0x086834;
			case 1: return 0x406ac0;
			case 2: return 0xff0000;
			case 3: return 0xff7300;
			case 4: return 0xfcc504;
			case 5: return 0x993300;
			case 6: return 0x000000;
			default: return 0xff0000;
		}
	}
	
	/**
	 * Returns the string unchanged if it fits; otherwise it returns a prefix found to fit, with
	 * the ellipsis appended. It first guesses the cut in proportion to width: text 200 pixels wide
	 * and 40 characters long, with a limit of 100 and an ellipsis of 10, gives n = 90*40/200 = 18,
	 * and n is then walked up or down. The bold ellipsis width is used only when the font style is
	 * exactly bold.
	 */
	public static final String truncateText(String str, int maxWidth, Graphics g){
		if(str == null) return null;
		int textWidth = g.getFont().stringWidth(str);
		if(textWidth <= maxWidth) return str;
		int ellipsisLen =  g.getFont().getStyle() == Font.STYLE_BOLD ? bmir.client.com.projectgoth.Roshan.MainCanvas.boldEllipsisWidth : bmir.client.com.projectgoth.Roshan.MainCanvas.ellipsisWidth;
			int n = ((maxWidth - ellipsisLen)*str.length())/textWidth;
			int len = str.length(); 
			if(g.getFont().stringWidth(str.substring(0,n)) + ellipsisLen <= maxWidth){
				// The guess fits, so n grows until a prefix no longer fits or n passes the whole
				// length, then steps back one.
				while(++n <= len){ // detect where we stop
					if(!(g.getFont().stringWidth(str.substring(0,n)) + ellipsisLen <= maxWidth))
						break;
				}
				n--;
				return str.substring(0,n).concat(bmir.client.com.projectgoth.Roshan.MainCanvas.ellipsis);
		}
			// The guess is too long, so n shrinks until a prefix fits or n reaches zero.
			while(--n > 0){
				if(!(g.getFont().stringWidth(str.substring(0,n))+ ellipsisLen > maxWidth)){
					break;
				}
			}
			n++;
			return str.substring(0,n).concat(bmir.client.com.projectgoth.Roshan.MainCanvas.ellipsis);
	}

	
	public static void clearScreen(Graphics g, int screenWidth, int screenHeight){
		 g.setColor(255, 255, 255);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0, 0, 0);
	}

	/**
	 * Rounds up for positive operands: 7 and 2 give 4, while 6 and 2 give 3. A zero divisor throws
	 * ArithmeticException.
	 */
	public static final int divideCeil(int a, int b){ 
		return a % b > 0 ?  a/b + 1 : a/b;
	}

	/**
	 * The width parameter is the bar height. The method draws a white band with a light blue fill,
	 * repeats that fill at the screen bottom when bottom is set, and centres the title
	 * horizontally, placing it at half the bar height minus half the font line height. It then
	 * outlines the bar and the whole screen.
	 */
	public static void drawTitleBar(Graphics g, String title, int width, boolean bottom){
		// title bar
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	    g.setColor(255, 255, 255);
	    g.fillRect(0, 0, bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth, width);
	    g.setColor(170, 204, 238);
	    g.fillRect(2, 2, bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth - 3,  width - 1);
	    if(bottom) 
	    	g.fillRect(0, bmir.client.com.projectgoth.Roshan.MainCanvas.screenHeight - width, bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth, width);
	    g.setColor(0, 0, 0);
	    g.drawString(title, bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth/2, (width/2) - (bmir.client.com.projectgoth.Roshan.MainCanvas.fontLineHeight(g)/2), Graphics.TOP|Graphics.HCENTER );
	    
	    g.drawRect(0, 0, bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth - 1, width);
	    g.drawRect(0, 0, bmir.client.com.projectgoth.Roshan.MainCanvas.screenWidth - 1, bmir.client.com.projectgoth.Roshan.MainCanvas.screenHeight - 1);
	}

	
	/**
	 * Fills the rectangle white, then draws a lighter grey left and top edge and a darker right
	 * and bottom edge; each edge stops one pixel short of the corners.
	 */
	public static void drawInsetPanel(Graphics g, int x1, int x2, int y1, int y2){
		g.setColor(0xffffff);
		g.fillRect(x1, y1 + 1, (x2-x1), (y2-y1) - 2);
		// draw border
		g.setColor(148, 149, 162);
		g.drawLine(x1, y2 - 1, x1, y1 + 1); // left
		g.drawLine(x1+1, y1, x2 - 1, y1); // top
	  g.setColor(90, 91, 100);
	  g.drawLine( x2, y1 + 1, x2, y2 - 1); // right
	  g.drawLine( x2 - 1, y2, x1 + 1, y2); // bottom
	}


	/**
	 * Draws the inset panel, then repaints each inside row with the colour
	 * ContactList.interpolateColor gives for its position between y1+1 and y2-1, running from
	 * white to a light blue.
	 */
	public static void drawGradientPanel(Graphics g, int x1, int x2, int y1, int y2, int c1_r, int c1_g, int c1_b, int c2_r, int c2_g, int c2_b){
		UiUtils.drawInsetPanel(g, x1, x2, y1, y2);
		// draw gradient
		for(int i = y1 + 1; i <= y2 - 1; i++){
			int[] color = ContactList.interpolateColor(255, 255, 255, 188, 212, 246, i, y1 + 1, y2 - 1);
			g.setColor(color[0],color[1],color[2]);
			g.drawLine(x1 + 1, i, x2 - 1, i);
		}
	}

	
	public static void drawHighlightBorder(Graphics g, int x1, int x2, int y1, int y2){
			g.setColor(251, 202, 106);
			g.drawRect(x1, y1 + 1, x2 - x1, (y2-y1) - 2);
	}

	
	/**
	 * Draws light-to-dark orange lines just inside the top and bottom, plus two-pixel-wide side
	 * strips, giving a raised button edge.
	 */
	public static void drawButtonFrame(Graphics g, int x1, int x2, int y1, int y2){
		    g.setColor(255, 240, 207);
        g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
        g.setColor(253, 216, 137);
        g.drawLine(x1 + 1, y1 + 2, x2 - 1, y1 + 2);
	      g.setColor(251, 202, 106);
        g.drawRect(x1 + 1, y1 + 2, 1, (y2-y1) - 3);
        g.drawRect(x2 - 2, y1 + 2, 1, (y2-y1) - 3);
        g.setColor(248, 179, 48);
        g.drawLine(x1 + 1, y2 - 2, x2 - 1, y2 - 2 );
        g.setColor(229, 151, 0);
        g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1  );
	}
	
	/**
	 * Scales by nearest neighbour: output pixel (x, y) copies source pixel (x*width/newWidth,
	 * y*height/newHeight), so shrinking 100x50 to 50x25 maps (10, 5) to (20, 10). Both pixel
	 * arrays are held in memory at once, and alpha is kept.
	 */
	public static Image scaleImage(Image image, int newWidth, int newHeight) {
        
        int width = image.getWidth();
        int height = image.getHeight();
        
        int[] RGBData = new int[width * height];
        
        image.getRGB(RGBData, 0, width, 0, 0, width, height);
        
        int[] RGBOut = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            int offset = y * newWidth;
            int offset2 = (y * height / newHeight) * width;
            for (int x = 0; x < newWidth; x++) {
                RGBOut[offset + x] = RGBData[offset2 + x * width / newWidth];
            }
        }
        
        return Image.createRGBImage(RGBOut, newWidth, newHeight, true);
    }
	
	/**
	 * Reports file access support by whether the FileConnection version property exists; any
	 * exception counts as no support.
	 */
	public static boolean hasFileConnection(){
			try{ 
				String fc_version = System.getProperty("microedition.io.file.FileConnection.version");
				if(fc_version != null) return true;
				else return false;
			} catch(Exception e){
				return false;
			}
		}
		
		/**
		 * Needs the media version property to exist and a supports.video.capture property equal to
		 * true; anything else, or an exception, gives false.
		 */
		public static boolean supportsVideoCapture(){
			try{
				String media_version = System.getProperty("microedition.media.version");
				if(media_version == null) return false;
				String video = System.getProperty("supports.video.capture") != null ? System.getProperty("supports.video.capture") : "";  
				if("true".equals(video)) return true;
				return false;
			} catch(Exception e){
				return false;
			}
		}
	
	// for n > 1 the search continues from where the previous call stopped
	public static String nthWord(String str, int n, char delimiter, boolean doReset){
		int wordCount   = 1;
		int fromIndex = -1; int index = -1;
		
		// For n above 1, the search starts at the word before the nth, using the cursor the
		// previous call left. Words must therefore be requested in order 1, 2, 3 on the same
		// string and delimiter: for a,b,c with a comma, they give a, b and c, and n=4 then gives
		// null. Asking for word 3 right after word 1 returns the second word.
		if(n > 1){ 
			wordCount = n - 1 ;
			fromIndex = lastWordIndex;
		}
		
		while(true){
			lastWordIndex = fromIndex;
			// Each pass records where the current word starts and finds the delimiter that ends
			// it. It then either returns the word, running to the end of the string when no
			// delimiter follows, or moves on to the next word.
			index = str.indexOf(delimiter, fromIndex + 1);
			if(n == wordCount){ return    	
					index != -1?
								str.substring(fromIndex + 1, index):
								str.substring(fromIndex + 1, str.length());
			}
			else{
				if(index != -1){
					wordCount++;  // found next word
				} else {return null;}  // reached the end - nth word does not exist
			}
		
		 fromIndex = index; 
		}
	}
		
	/**
	 * Returns str unchanged when any argument is null. Otherwise it replaces matches left to right
	 * without rescanning inserted text, so a-b-c with - and + gives a+b+c.
	 */
	public static String replaceAll(String str, String stringToBeReplaced, String replacementString){
		if( str == null ||
				stringToBeReplaced == null ||
				replacementString == null)
			return str;


		StringBuffer replacementBuffer = new StringBuffer( "" );

		int index = 0;

		//replace all occurences of stringToBeReplaced with replacementString
		while( (index = str.indexOf(stringToBeReplaced)) != -1 ){
			String  leftString        = str.substring(0, index);
			String  rightString        = str.substring(index+stringToBeReplaced.length());

			replacementBuffer.append(leftString).append(replacementString);

			str = rightString;
		}

		return replacementBuffer.append(str).toString();
	}
	
	/**
	 * Counts every double quote in the text, so say "hi" gives 2.
	 */
	public static int countQuotes(String text){
		int i = 0; int pos = 0;
		while((pos = text.indexOf(UiUtils.QUOTE_P, pos)) != -1){
		   if(pos == text.length() - 1){ i++; break; }
			 else{i++; pos++;}
		}
		return i;
	}
	
	public static final String QUOTE_P = "\"";

	/**
	 * Null gives white, and the listed colour names match case-insensitively. Anything else is
	 * read as hex after dropping a leading # or 0x, so #ff8800 gives 0xff8800; text that is not
	 * hex makes Integer.parseInt throw NumberFormatException.
	 */
	public static int parseColor(String color){
		if(color == null) return 0xffffff;
		color = color.toLowerCase();
		if(color.equals("black")) return 0x000000;
		if(color.equals("blue")) return 0x000fff;
		if(color.equals("cyan")) return 0x00ffff;
		if(color.equals("gray") || color.equals("grey")) return 0x808080;
		if(color.equals("green")) return 0x00ff00;
		if(color.equals("magenta")) return 0xff00ff;
		if(color.equals("red")) return 0xff0000;
		if(color.equals("white")) return 0xffffff;
		if(color.equals("yellow")) return 0xffff00;
			if(color.startsWith("#") && color.length() > 1) color = color.substring(1);
      if(color.startsWith("0x") && color.length() > 2) color = color.substring(2);
        return Integer.parseInt(color,16);
	}

	public static String resolveUrl(String link, String baseUrl){
		if(link.startsWith("http://")) 
			return link;
		else if(link.startsWith("/")) 
    		{
    			int hostEnd = baseUrl.indexOf('/', baseUrl.indexOf("://") + 3);
    			return (hostEnd != -1 ? baseUrl.substring(0, hostEnd) : baseUrl) + link;
    		}
    	else return baseUrl + link;
	}

	public static String baseUrl(String url){
		if(url == null)
	  	return "";
		if (url.startsWith("http://"))
	  	url = url.substring(7);
    if(url.length() == 0)
    	return "";
    String s;
    int i = url.lastIndexOf('/');
    if(i != -1)
      s = url.substring(0, i + 1);
    else
    	s = url + "/";
    return "http://" + s;
	}
	
	/**
	 * Replaces only spaces, each with %20, so a b gives a%20b; every other character is copied as
	 * is.
	 */
	public static String encodeSpaces(String link){
		StringBuffer buffer = new StringBuffer();   char currentChar;
		for(int i = 0; i < link.length(); i++){
			switch(currentChar = link.charAt(i)){
			  case ' ': buffer.append("%20"); break;
			  default: buffer.append(currentChar);
		  }
		 }
		 return buffer.toString();
	  }

}
