/*
 * Static helpers for the UI: palette and color-name lookup, text truncation with an ellipsis,
 * drawing title bars and boxes on a Graphics, nearest-neighbour image scaling, device capability
 * checks through system properties, and string and URL handling used when fetching pages. The
 * drawing code takes canvas sizes and ellipsis widths from MainCanvas static fields. getWord is
 * the only stateful helper: it keeps the position of the previous word in a static field between
 * calls.
 */
package bmir.emoticon.com.projectgoth.Roshan;

import bmir.emoticon.ChatListView;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This class provides utility methods for manipulating UI elements.
 */
public final class UiUtil {

    /**
     * Returns the color value for the given index
     * @method 	getColor
     * @param 	hex index.
     * @return 	hex value.
     */
    public static int getColor(int hex) {
        // Indexes outside 0 to 6, negatives included, fall back to the same value as index 2.
        switch(hex) {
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
    * Truncates a string (if necessary) to make it fit into an available width and adds ellipses.
    * @method 	truncateText
    * @param    s
    * @param    w
    * @param    g
    * @return 	truncated string.
    */
    public static final String truncateText(String s, int w, Graphics g) {
        if ((s == null)) {
            return null;
        }
        // Width is measured in pixels with the current font; a string that already fits is
        // returned unchanged, without an ellipsis.
        int length = g.getFont().stringWidth(s);
        if (length <= w) {
            return s;
        }
        // Only a font whose style is exactly bold uses the bold ellipsis width; bold combined with
        // italic or underline gets the plain width.
        int ellipsisWidth = g.getFont().getStyle() == Font.STYLE_BOLD
                            ? MainCanvas.boldEllipsisWidth
                            : MainCanvas.ellipsisWidth;
        // The first guess assumes every character has the average width. For a 20-character string
        // 200 px wide, w of 110 and an ellipsis of 10, it is (110-10)*20/200 = 10 characters;
        // Math.max keeps it at 0 when the ellipsis alone is wider than w.
        int newLen = Math.max(0, (w - ellipsisWidth) * s.length() / length);
        int ii = newLen, len;
        len = s.length();

        // check whether we have to go up or down
        int newLength = g.getFont().stringWidth(s.substring(0, newLen)) + ellipsisWidth;
        // If the guess fits, characters are added one at a time until the next one would overflow,
        // then the last one is taken back.
        if (newLength <= w) {
            boolean loop = true;
            while (loop) {
                ii++;
                if (ii > len) {
                    return s.substring(0, len).concat(MainCanvas.ellipsis);
                }
                newLength = g.getFont().stringWidth(s.substring(0, ii)) + ellipsisWidth;
                if ((newLength > w)) {
                    ii--;
                    loop = false;
                }
            }
            return s.substring(0, ii).concat(MainCanvas.ellipsis);
        } else {
            boolean loop = true;
            // Otherwise the guess is recomputed without the clamp and shrunk one character at a
            // time; the first decrement comes before measuring because the guess is already known
            // to be too wide.
            int tmp = (w - ellipsisWidth) * s.length() / length;
            newLength = 0;
            while (loop) {
                tmp--;
                if (tmp <= 0) {
                    break;
                }
                newLength = g.getFont().stringWidth(s.substring(0, tmp)) + ellipsisWidth;
                if ((newLength <= w)) {
                    loop = false;
                }
            }
            // The loop left tmp at the first length that fits (or at zero or below), and this
            // clamps it to zero; this is the value used for the cut.
            tmp = Math.max(tmp, 0);
            ii = tmp;
        }
        // Reached only from the shrinking branch; the result is the ellipsis alone when no prefix
        // fits.
        return s.substring(0, ii).concat(MainCanvas.ellipsis);
    }

    /**
     * Fills from the origin in white and leaves the drawing color set to black for whatever is
     * drawn next.
     */
    public static void clearArea(Graphics g, int length1, int length2) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, length1, length2);
        g.setColor(0, 0, 0);
    }

    /**
     * Rounds the quotient up only when the remainder is positive: 7 and 2 give 4, 6 and 2 give 3.
     * With a negative m the remainder is not positive, so Java's truncation toward zero stands,
     * and an n of 0 throws ArithmeticException.
     */
    public static final int ceilDiv(int m, int n) {
        if (m % n > 0) {
            return m / n + 1;
        }
        return m / n;
    }

    /**
     * Paints a white bar h pixels tall across the canvas with a light blue inset, optionally a
     * blue band of the same height at the bottom, then centers the title horizontally and, using
     * MainCanvas.fontHeight, vertically within h. It outlines both the bar and the whole canvas,
     * and it replaces the caller's font with small plain.
     */
    public static void drawTitleBar(Graphics g, String title, int h, boolean footer) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.canvasWidth, h);
        g.setColor(170, 204, 238);
        g.fillRect(2, 2, MainCanvas.canvasWidth - 3, h - 1);
        if (footer) {
            g.fillRect(0, MainCanvas.canvasHeight - h, MainCanvas.canvasWidth, h);
        }
        g.setColor(0, 0, 0);
        g.drawString(title, MainCanvas.canvasWidth / 2, h / 2 - MainCanvas.fontHeight(g) / 2, Graphics.HCENTER | Graphics.TOP);
        g.drawRect(0, 0, MainCanvas.canvasWidth - 1, h);
        g.drawRect(0, 0, MainCanvas.canvasWidth - 1, MainCanvas.canvasHeight - 1);
    }

    /**
     * Draw a box on the screen.
     * @param g
     * @param y2
     * @param y1
     * @param x2
     * @param x1
     */
    public static void drawBevelBox(Graphics g, int x1, int x2, int y1, int y2) {
        //top left lines
        g.setColor(0x00FFFFFF);
        // Arguments go x1, x2, y1, y2. The four edge lines each stop one pixel short, so the
        // corner pixels are not drawn; the lighter color marks the left and top edges and the
        // darker one the right and bottom.
        g.fillRect(x1, y1 + 1, x2 - x1, y2 - y1 - 2);
        g.setColor(0x9495A2);
        g.drawLine(x1, y2 - 1, x1, y1 + 1);
        g.drawLine(x1 + 1, y1, x2 - 1, y1);
        //bottom right
        g.setColor(0x5A5B64);
        g.drawLine(x2, y1 + 1, x2, y2 - 1);
        g.drawLine(x2 - 1, y2, x1 + 1, y2);
    }

    public static void drawGradientBox(Graphics g, int x1, int x2, int y1, int y2, int rh, int gh, int bh, int rl, int gl, int bl) {
        int y;
        // The bevel is drawn first, then each inner row from y1+1 to y2-1 is painted over its
        // white fill, between the side edges.
        UiUtil.drawBevelBox(g, x1, x2, y1, y2);
        // the gradient always runs from white to light blue; the color parameters are not used
        for (y = y1 + 1; y <= y2 - 1; y++) {
            int rgb[] = ChatListView.interpolateColor(255, 255, 255, 188, 212, 246, y, y1 + 1, y2 - 1);
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine(x1 + 1, y, x2 - 1, y);
        }
    }

    /**
     * Uses the same argument order as drawBevelBox; the rectangle covers x1 to x2 and y1+1 to
     * y2-1, matching the rows of the bevel's side edges.
     */
    public static void drawOutline(Graphics g, int x1, int x2, int y1, int y2) {
        //outline
        g.setColor(251, 202, 106);
        g.drawRect(x1, y1 + 1, x2 - x1, y2 - y1 - 2);
    }

    /**
     * Paints two light rows below the top, a strip down each side and two darker rows above the
     * bottom, all inside the box edges; drawRect with width 1 covers two columns, so each side
     * strip is two pixels wide.
     */
    public static void drawHighlight(Graphics g, int x1, int x2, int y1, int y2) {
        //top highlights
        g.setColor(255, 240, 207);
        g.drawLine(x1 + 1, y1 + 1, x2 - 1, y1 + 1);
        g.setColor(253, 216, 137);
        g.drawLine(x1 + 1, y1 + 2, x2 - 1, y1 + 2);
        g.setColor(251, 202, 106);
        g.drawRect(x1 + 1, y1 + 2, 1, y2 - y1 - 3);
        g.drawRect(x2 - 2, y1 + 2, 1, y2 - y1 - 3);
        //bottom highlights
        g.setColor(248, 179, 48);
        g.drawLine(x1 + 1, y2 - 2, x2 - 1, y2 - 2);
        g.setColor(229, 151, 0);
        g.drawLine(x1 + 1, y2 - 1, x2 - 1, y2 - 1);
    }

    /**
     * Nearest-neighbour scaling: target pixel (x, y) copies source pixel (x*width/target_width,
     * y*height/target_height), so colors are never blended, and halving a 100-pixel width maps
     * x=10 to source column 20. Alpha is kept because processAlpha is true, and both target sizes
     * must be positive, since createRGBImage rejects zero or negative dimensions.
     */
    public static Image scaleImage(Image source, int target_width,
                                   int target_height) {
        int width = source.getWidth(), height = source.getHeight();
        int[] srcRGB;
        int[] trgRGB = new int[target_width * target_height];
        srcRGB = new int[source.getWidth() * source.getHeight()];
        source.getRGB(srcRGB, 0, width, 0, 0, source.getWidth(), source
                      .getHeight());
        int y_width, src_y_width, x, y, src_pos;

        for (y = 0; y < target_height; y++) {

            y_width = (y * target_width);
            src_y_width = (y * height / target_height) * width;

            for (x = 0; x < target_width; x++) {

                src_pos = src_y_width + (x * source.getWidth() / target_width);
                trgRGB[y_width + x] = srcRGB[src_pos];

            }
        }
        Image scaled = Image.createRGBImage(trgRGB, target_width, target_height, true);
        return scaled;
    }

    /**
     *- Checks whether File Connection API is supported or not
     * @return true - File Connection API is supported
     */
    public static boolean isFileConnectionSupported() {
        // Support is judged only by whether the property exists, whatever its value; a getProperty
        // that throws counts as unsupported.
        try {
            String version = System.getProperty("microedition.io.file.FileConnection.version");
            if (version != null) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     *- Checks whether video capture is supported or not
     * @return true - video capture is supported
     */
    public static boolean isVideoCaptureSupported() {
        // Needs both the Mobile Media API version property and supports.video.capture equal to
        // exactly "true"; a missing or differently cased value counts as unsupported.
        try {
            String version = System.getProperty("microedition.media.version");
            if (version != null) {
                String support = System.getProperty("supports.video.capture");
                support = support == null ? "" : support;
                if ("true".equals(support)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Index of the space before the word getWord returned last, or -1 after the first word; being
     * static, it is shared by every caller.
     */
    private static int lastIndex = -1;

    /**
     * Only ' ' separates words; the delimeter and update arguments are not read. Word 1 is found
     * from the start of s, but any larger wordnum steps just one word past the position saved by
     * the previous call, so words must be asked for as 1, 2, 3 in order on the same string. For "a
     * b c" that gives "a", "b" and "c", and a fourth call returns null.
     */
    public static String getWord(String s, int wordnum, char delimeter, boolean update) {
        int ind = -1;
        int count = 1;
        if (wordnum > 1) {
            ind = lastIndex;
            count = wordnum - 1;
        }
        while (true) {
            lastIndex = ind;
            ind = s.indexOf(' ', ind + 1);
            if (wordnum == count) {
                break;
            }
            if (ind == -1) {
                return null;
            }
            count++;
        }
        if (ind != -1) {
            return s.substring(lastIndex + 1, ind);
        } else {
            return s.substring(lastIndex + 1, s.length());
        }
    }

    /**
     * Replaces non-overlapping occurrences from left to right without rescanning inserted text:
     * ("aXbXc", "X", "-") gives "a-b-c" and ("aaa", "aa", "b") gives "ba". Any null argument
     * returns s unchanged.
     */
    public static String replaceAll(String s, String from, String to) {
        if (s == null || from == null || to == null) {
            return s;
        }
        String olds = s;
        String end = "";
        int ii = 0;
        while ((ii = olds.indexOf(from)) != -1) {
            String before = olds.substring(0, ii);
            olds = olds.substring(ii + from.length());
            end = end + before + to;
        }
        return end + olds;
    }

    /**
     * Counts the double quotes in the text
     * @param s1
     * @return 	int value.
     */
    public static int countQuotes(String s1) {
        String token = "\"";
        int index = 0;
        int counter = 0;
        // The search resumes one past each hit and stops early when the hit was the last
        // character; for say "hi" the count is 2.
        while ((index = s1.indexOf(token, index)) != -1) {
            counter++;
            index++;
            if (index == s1.length()) {
                break;
            }
        }
        return counter;
    }

    /**
     * Accepts the listed names in any case, with both gray and grey, and otherwise hex digits
     * after an optional '#' or '0x' prefix, so "#FF8800" becomes 0xff8800. A null name gives
     * white, while text that is not hex makes parseInt throw NumberFormatException to the caller.
     */
    public static int parseColor(String colorStatic) {
        if (colorStatic == null) {
            return 0xffffff;
        }
        int color = 0xffffff;
        colorStatic = colorStatic.toLowerCase();
        if (colorStatic.equals("black")) {
            color = 0x000000;
        } else if (colorStatic.equals("blue")) {
            color = 0x000fff;
        } else if (colorStatic.equals("cyan")) {
            color = 0x00ffff;
        } else if (colorStatic.equals("gray") || colorStatic.equals("grey")) {
            color = 0x808080;
        } else if (colorStatic.equals("green")) {
            color = 0x00ff00;
        } else if (colorStatic.equals("magenta")) {
            color = 0xff00ff;
        } else if (colorStatic.equals("red")) {
            color = 0xff0000;
        } else if (colorStatic.equals("white")) {
            color = 0xffffff;
        } else if (colorStatic.equals("yellow")) {
            color = 0xffff00;
        } else {
            if (colorStatic.startsWith("#") && colorStatic.length() > 1) {
                colorStatic = colorStatic.substring(1);
            }
            if (colorStatic.startsWith("0x") && colorStatic.length() > 2) {
                colorStatic = colorStatic.substring(2);
            }
            color = Integer.parseInt(colorStatic, 16);
        }
        return color;
    }

    /**
     * Checks if the url is a relative or absolute path and generates the full url.
     * @param url
     * @param base
     * @return absolute url.
     */
    public static String resolveUrl(String url, String base) {
        if (url.startsWith("http://")) {
            return url;
        }
        String prefix;
        //take out the first character
        if (url.startsWith("/")) {
            prefix = url.substring(1, url.length());
        } else {
            prefix = url;
        }
        return base + prefix;
    }

    /**
     * Gets the base url from the full url.
     * @param url
     * @return base url.
     */
    public static String getBaseUrl(String url) {
        if (url == null) {
            return "";
        }
        String baseUrl;
        if (url.startsWith("http://")) {
            baseUrl = url.substring(7);
        } else {
            baseUrl = url;
        }

        int length = baseUrl.length();
        if (length == 0) {
            return "";
        }
        int lastSlash = baseUrl.lastIndexOf('/');
        if (lastSlash != -1) {
            baseUrl = baseUrl.substring(0, lastSlash + 1);
        } else {
            baseUrl = baseUrl + "/";
        }
        return "http://" + baseUrl;
    }

    /**
     * Only spaces are escaped, each as %20, so "a b c" becomes "a%20b%20c"; every other character,
     * including '%', is copied unchanged.
     */
    public static String encodeSpaces(String str) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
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
