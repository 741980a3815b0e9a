/*
 * Lays out and draws a simple HTML-like page on a MIDP canvas. layoutPage reads htmlLines, one tag
 * or text run per element, and turns them into positioned PageItem entries in items, with focus
 * ranges in focusables, forms as QueryBuilder objects and image loads queued as request packets.
 * The last step of layout starts the first image load; onImageData stores each result and starts
 * the next load, reusing images already fetched for the same source. paint draws the items between
 * scrollY and viewBottom, shifted by scrollX, and the key handlers move focus and the view over
 * that same layout. Much of the layout state is static, so every instance shares one page, and a
 * URL history is kept with it.
 */
package bmir.gif2;

import java.util.Vector;

import bmir.client.com.projectgoth.Roshan.ChatCanvas;
import bmir.client.com.projectgoth.Roshan.UiUtil;
import bmir.client.com.projectgoth.Roshan.UserSettings;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PageView implements Runnable {
    /**
     * Laid-out page elements in document order. focusables, request packets and button form links
     * all refer to entries here by index, so entries must not be reordered or removed after
     * layout.
     */
    public static Vector items;
    /**
     * Form whose fields are being collected while layout is between <form> and </form>; null
     * outside a form, in which case fields are placed on the page but belong to no form.
     */
    private static QueryBuilder currentForm;
    /**
     * Closed forms, appended at each </form>; a button's formIndex is an index into this vector.
     */
    private static Vector forms;
    /**
     * Background bands for text inside a <div> that has a background colour, in the order layout
     * produced them; paint stops at the first band whose top is below viewBottom.
     */
    private static Vector highlights;
    /**
     * Screen size, copied from ChatCanvas in the static initializer before any instance exists.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Widest image met in layout, plus its horizontal spacing on both sides. When it exceeds
     * contentWidth the page can scroll sideways and layout makes the visible area one row shorter.
     */
    private static int maxLineWidth;
    /**
     * Height of one text row in the measuring font plus 2 pixels; paint adds it to every item's y
     * so content starts below the title bar.
     */
    private int lineHeight;
    /**
     * Width available for laid-out text and controls: the screen width minus 13 pixels, so a
     * 176-pixel screen gives 163.
     */
    private static int contentWidth;
    /**
     * Amount scrollUp and scrollDown move the view by: the screen height minus two lineHeight
     * rows.
     */
    private static int viewHeight;
    public static int visibleLines;
    private static String title;
    /**
     * Text shown on the bottom row by paint. paint sets it when it draws a focused link, image or
     * input, and focusNext and focusPrevious clear it.
     */
    public static String statusText;
    /**
     * Content y coordinate shown at the top of the view; together with viewBottom it limits which
     * items paint draws.
     */
    private int scrollY;
    /**
     * Content y coordinate of the bottom of the view. Items whose top lies below it are not drawn,
     * and scrolling down stops once it equals contentHeight.
     */
    private int viewBottom;
    /**
     * Horizontal scroll offset in pixels, subtracted from every item's x when painting; ranges
     * from 0 up to maxLineWidth - contentWidth.
     */
    private int scrollX;
    /**
     * Input to layoutPage, one trimmed tag or text run per element. Layout sets each element to
     * null after reading it, so the vector must be refilled before another layout.
     */
    public static Vector htmlLines;
    /**
     * ItemInfo entries whose major..minor fields give the range of item indexes one focus step
     * covers. Controls are added when created and links when closed.
     */
    private static Vector focusables;
    /**
     * Content y reached after the last completed row, updated at line breaks, paragraph ends and
     * control rows; it is the lower limit for vertical scrolling.
     */
    private int contentHeight;
    /**
     * Page background fill colour, reset to white at each layout and set by <body bgcolor>.
     */
    private int backgroundColor;
    /**
     * Image for <body background>, filled in by onImageData for requests whose item index is -1.
     */
    private Image backgroundImage;
    private boolean stretchBackground;
    /**
     * ChatPacket requests, one per image reference in layout order: entry 1 holds the image source
     * and entry 2 the index of the item to receive it, or -1 for the page background.
     */
    private Vector imageRequests;
    /**
     * Measuring font taken from ChatCanvas.measureGraphics; it sets row heights and measures
     * characters when a long word is split.
     */
    private static Font font;
    /**
     * Distance below scrollY that a previous row must lie beyond for focusPrevious to move focus
     * to it without scrolling: two fifths of the view height.
     */
    private static int scrollThresholdBack;
    /**
     * Distance below scrollY that a next row must stay above for focusNext to move focus to it
     * without scrolling: three fifths of the view height.
     */
    private static int scrollThresholdFwd;
    /**
     * Index into focusables of the focused entry, or -1 when nothing has focus. Most focus and
     * activation methods read focusables at this index and need it valid.
     */
    private static int focusIndex;
    /**
     * Height of one control row (input, button, select) and of one textarea line: the measuring
     * font height plus 2.
     */
    public static int rowHeight;
    private static PageLink currentLink;
    /**
     * Canvas asked to repaint and to show the text entry screen for inputs.
     */
    private ChatCanvas canvas;
    /**
     * Receives loadImage(source, itemIndex) calls for each image that has not yet been fetched.
     */
    private UserSettings imageLoader;
    /**
     * Spinner thread currently allowed to run; run keeps looping only while this field still
     * refers to its own thread, so clearing or replacing it ends the old loop.
     */
    private volatile Thread thread;
    /**
     * Current spinner frame, cycled from 28 to 31 by run and drawn by paint.
     */
    private int cursorFrame;
    /**
     * When true, paint draws the spinner frame and unloaded images show the alternative
     * placeholder icon.
     */
    private boolean spinnerActive;
    /**
     * Base for resolving relative <a href> and <form action> addresses; <tag href> values are kept
     * as written.
     */
    public static String baseUrl;
    /**
     * Visited URLs, oldest first; pushHistory skips a repeat of the last entry.
     */
    public static Vector history;

    /**
     * Computes page geometry from the shared measuring font and screen size and resets the shared
     * page state. With a 208-pixel-high screen and a 12-pixel font, lineHeight and rowHeight are
     * 14, viewHeight is 180, the scroll thresholds are 108 and 72 and visibleLines is 11.
     */
    public PageView(ChatCanvas canvas, UserSettings source) {
        this.scrollY = 0;
        this.viewBottom = 0;
        this.scrollX = 0;
        this.contentHeight = 0;
        // 16777215 is 0xFFFFFF, white in the packed RGB form Graphics.setColor takes.
        this.backgroundColor = 16777215;
        this.stretchBackground = false;
        this.thread = null;
        // run cycles the spinner through frames 28 to 31, starting here.
        this.cursorFrame = 28;
        this.spinnerActive = false;
        this.canvas = canvas;
        this.imageLoader = source;
        // These collections are static, so building a new PageView throws away the previous page's
        // lines, focus list, highlights, forms and items for every user of the class.
        PageView.htmlLines = new Vector();
        PageView.focusables = new Vector();
        PageView.highlights = new Vector();
        this.imageRequests = new Vector();
        // The measuring font is set in the static initializer, which always runs before this
        // constructor, so it is available here.
        this.lineHeight = PageView.font.getHeight() + 2;
        PageView.currentLink = null;
        PageView.focusIndex = -1;
        PageView.currentForm = null;
        PageView.forms = new Vector();
        PageView.items = new Vector();
        // For a 176-pixel screen this gives 176 - 11 - 2 = 163; paint draws the spinner starting
        // at x = contentWidth.
        PageView.contentWidth = PageView.screenWidth - 11 - 2;
        // Leaves out one lineHeight row for the title bar and one for the status row: 208 - 2 * 14
        // = 180.
        PageView.viewHeight = PageView.screenHeight - 2 * this.lineHeight;
        PageView.rowHeight = PageView.font.getHeight() + 2;
        // Integer division runs before the multiply, so a 182-pixel view gives 182 / 5 * 3 = 36 *
        // 3 = 108, not 109.
        PageView.scrollThresholdFwd = (PageView.screenHeight - 2 * this.lineHeight) / 5 * 3;
        PageView.scrollThresholdBack = (PageView.screenHeight - 2 * this.lineHeight) / 5 * 2;
        // Three rows are taken off, then the rest is counted in control rows: (208 - 42) / 14 =
        // 11.
        PageView.visibleLines = (PageView.screenHeight - 3 * this.lineHeight) / PageView.rowHeight;
        PageView.title = "";
    }

    /**
     * Starts an empty visit list; pushHistory and popHistory need history to be non-null, which
     * the static initializer also ensures.
     */
    public static void resetHistory() {
        PageView.history = new Vector();
    }

    /**
     * Splits one tag line into attribute strings that keep their quotes, such as name="q"; callers
     * strip the quotes with fixed substring offsets, so name="q" gives substring(6, 7) = "q".
     * Angle brackets and a self-closing slash are removed and "= " is tightened so a value cannot
     * become a separate token.
     */
    private static Vector parseAttributes(String
            tag) {
        Vector attrs = new Vector(1);
        tag = UiUtil.replaceAll(tag, "= ", "=");
        tag = UiUtil.replaceAll(tag, "<", "");
        tag = UiUtil.replaceAll(tag, "/>", ">");
        tag = UiUtil.replaceAll(tag, ">", "");
        String token = "";
        int quoteTally = 0;
        // Tokens are read from index 1 upward; token 0 is not examined here.
        int idx = 1;
        String tok;
        while ((tok = UiUtil.getToken(tag, idx, ' ', true)) != null) {
            // The quote tally runs over the whole tag, and an attribute is emitted only when it is
            // even, so tokens of a quoted value containing spaces are joined back with single
            // spaces.
            quoteTally += UiUtil.countQuotes(tok);
            if (token.length() > 0)
                token = token + " " + tok;
            else
                token = tok;
            // If the tally never becomes even again, the text joined since the last emitted
            // attribute is never added and is dropped when the loop ends.
            if (quoteTally % 2 == 0) {
                attrs.addElement(token);
                token = "";
            }
            idx++;
        }
        return attrs;
    }

    /**
     * Rebuilds items, focusables, forms, highlights and image requests from htmlLines in one pass,
     * keeping a pen position while it goes: posX is the x reached on the current row, floatLeft
     * the x where the next item starts, lineY the row top, lineH the tallest height on the row,
     * and floatY and floatX the bottom and right edge of an image floated at the left. Text is
     * held in fragment until a row fills up or the text line ends. At the end it fixes the view
     * height, focuses the first focusable and starts the first image load.
     */
    public final void layoutPage(Graphics gc) {
        // onImageData also synchronizes on PageView.items while it stores decoded images.
        synchronized (PageView.items) {
            this.backgroundColor = 16777215;
            // These counters are counted up during layout and then overwritten from the request
            // count at the end.
            ChatCanvas.imageLoadTotal = 0;
            ChatCanvas.imageLoadDone = 0;
            // Only items is replaced here; focusables, forms, highlights and imageRequests are
            // created empty just in the constructor.
            PageView.items = new Vector();
            PageView.focusIndex = -1;
            int lineH = 0;
            // 2 is the left margin used for every new row that does not start beside a floated
            // image.
            int posX = 2;
            int floatLeft = 2;
            int currentColor = 0x0;
            int spanColor = 0x0;
            // -1 in textColor and bgColor means the current <div> set no such colour.
            int textColor = -1;
            int bgColor = -1;
            int lineY = 0;
            boolean isCentered = false;
            int imgH = 0;
            int imgW = 0;
            int floatY = 0;
            int floatX = 0;
            int linkType = 0;
            boolean selectActive = false;
            boolean linkActive = false;
            boolean divActive = false;
            // Set by <html>; the next line that reaches the skip check is dropped and the flag is
            // cleared.
            boolean skipClose = false;
            // While set, text lines are stored in pending instead of being laid out; used for
            // <title> and <textarea> bodies.
            boolean isTitle = false;
            String pendingHref = null, pendingId = null;
            PageView.maxLineWidth = 0;
            // Face 64 is FACE_PROPORTIONAL, style 0 is STYLE_PLAIN and size 8 is SIZE_SMALL in the
            // MIDP Font class; this is the default text style, and the style changes below use the
            // same face.
            gc.setFont(Font.getFont(64, 0, 8));
            synchronized (this) {
                // Words collected for the current row that have not yet been turned into a text
                // item.
                String fragment = "";
                String pending = null;
                // Focus entry for the link, tag or control being built; links add it to focusables
                // only at their closing tag.
                ItemInfo fp = null;
                Highlight currentHighlight = null;
                PageView.currentForm = null;
                ScrollList select = null;
                Option option = null;
                TextCell textarea = null;
                for (int k = 0; k < PageView.htmlLines.size(); ++k) {
                    String l = (String) PageView.htmlLines.elementAt(k);
                    // The line is consumed here, so htmlLines cannot be laid out a second time.
                    PageView.htmlLines.setElementAt(null, k);
                    l = l.trim();
                    if (l.length() != 0) {
                        // endsWith lets "</html>" close a line that also carries text before it;
                        // the other two must match exactly.
                        if (l.endsWith("</html>") || l.equals("</head>") || l.equals("</body>")) {
                            skipClose = false;
                            continue;
                        }
                        if (l.equals("<html>")) {
                            skipClose = true;
                            continue;
                        }
                        // Only the last text line before </title> is kept, because each one
                        // overwrites pending.
                        if (l.equals("<title>")) {
                            isTitle = true;
                            continue;
                        }
                        if (l.equals("</title>")) {
                            // If no text came between the title tags, pending is still null and
                            // the title becomes null.
                            PageView.title = pending;
                            pending = null;
                            isTitle = false;
                            continue;
                        }
                        // A stray </textarea> with no open textarea only clears the captured text.
                        if (l.equals("</textarea>")) {
                            if (textarea == null) {
                                pending = null;
                                isTitle = false;
                                continue;
                            }
                            // The captured body becomes the initial text; with no body line it
                            // stays null.
                            textarea.text = pending;
                            pending = null;
                            isTitle = false;
                            // A textarea without alt uses its name as the prompt later passed to
                            // the text entry screen.
                            if (textarea.subtitle == null)
                                textarea.subtitle = textarea.title;
                            PageItem textareaItem = new PageItem();
                            textareaItem.textCell = textarea;
                            textareaItem.kind = 8;
                            textareaItem.left = 2;
                            textareaItem.top = lineY;
                            // The width comes from the cols attribute; with cols other than 5, 7
                            // or 10, accentSize keeps whatever TextCell started with.
                            textareaItem.right = textarea.accentSize + 2;
                            // A textarea is maxLines rows tall; rows="3" with a 14-pixel rowHeight
                            // gives 42 pixels, and the next content starts below it.
                            textareaItem.bottom = lineY + textarea.maxLines * PageView.rowHeight;
                            PageView.items.addElement(textareaItem);
                            lineY += textarea.maxLines * PageView.rowHeight;
                            textarea = null;
                            continue;
                        }
                        // Style 1 is STYLE_BOLD, so <b>, <strong> and <em> all render bold and
                        // small.
                        if (l.equals("<b>") || l.equals("<strong>") || l.equals("<em>")) {
                            gc.setFont(Font.getFont(64, 1, 8));
                            continue;
                        }
                        // Bold at size 16, which is SIZE_LARGE.
                        if (l.equals("<big>")) {
                            gc.setFont(Font.getFont(64, 1, 16));
                            continue;
                        }
                        // Style 4 is STYLE_UNDERLINED.
                        if (l.equals("<u>")) {
                            gc.setFont(Font.getFont(64, 4, 8));
                            continue;
                        }
                        // The closing style tags and <small> skip this block and reach the else
                        // branch below, which restores plain small text in the current colour.
                        if (!l.equals("</u>") && !l.equals("</i>") && !l.equals("</b>") && !l.equals("</big>") && !l.equals("</small>") && !l.equals("<small>") && !l.equals("</strong>") && !l.equals("</em>")) {
                            if (l.equals("<i>")) {
                                // Style 2 is STYLE_ITALIC.
                                gc.setFont(Font.getFont(64, 2, 8));
                                continue;
                            }
                            if (l.equals("<center>")) {
                                isCentered = true;
                                continue;
                            }
                            // Shifts the text items already on the current row right by half the
                            // unused width; contentWidth 163 and posX 63 move each item 50 pixels.
                            // The walk goes back from the last item and stops at the first one
                            // that is not text or not on this row.
                            if (l.equals("</center>")) {
                                for (int ei = PageView.items.size() - 1; isCentered &&
                                        ei >= 0 && (((PageItem) PageView.items.elementAt(ei)).kind == 1 ||
                                        ((PageItem) PageView.items.elementAt(ei)).kind == 7) &&
                                        ((PageItem) PageView.items.elementAt(ei)).top == lineY; --ei) {
                                    PageItem pi = (PageItem) PageView.items.elementAt(ei);
                                    pi.left += (PageView.contentWidth - posX) / 2;
                                }
                                isCentered = false;
                                continue;
                            }
                            if (l.equals("</form>")) {
                                // The form's index in forms is forms.size() before this add, the
                                // same value buttons inside it recorded as formIndex.
                                PageView.forms.addElement(PageView.currentForm);
                                PageView.currentForm = null;
                                continue;
                            }
                            // Leaving a <div> forgets its colours and returns to the paragraph
                            // colour; highlights already recorded stay.
                            if (l.equals("</div>")) {
                                divActive = false;
                                textColor = -1;
                                bgColor = -1;
                                gc.setColor(currentColor);
                                continue;
                            }
                            // Ends the row and starts the next at the left margin; if a floated
                            // image reaches further down, the next row starts below the image.
                            // lineY 20, lineH 14 and floatY 80 give 80, not 34.
                            if (l.equals("</p>")) {
                                floatLeft = posX = 2;
                                if (floatY > 0 && floatY > lineY + lineH)
                                    lineY = floatY;
                                else
                                    lineY = lineY + lineH;
                                this.contentHeight = lineY;
                                // The next row's height starts at the current font height; imgH
                                // and floatY are cleared because no float continues past a
                                // paragraph.
                                lineH = gc.getFont().getHeight();
                                imgH = 0;
                                floatY = 0;
                                gc.setColor(0, 0, 0);
                                continue;
                            }
                            // Restores a plain font of the same size and the paragraph colour,
                            // then closes the link's focus range at the last item added, so every
                            // text item produced for the link text is focused together.
                            if (l.equals("</a>")) {
                                gc.setFont(Font.getFont(64, 0, gc.getFont().getSize()));
                                gc.setColor(currentColor);
                                if (fp != null) {
                                    // If the link produced no items, minor ends up one below major
                                    // and paint never finds an index inside the range.
                                    fp.minor = PageView.items.size() - 1;
                                    PageView.focusables.addElement(fp);
                                }
                                fp = null;
                                linkActive = false;
                                pendingHref = null;
                                continue;
                            }
                            // Same closing steps as </a>, and also clears the tag id and type so a
                            // following link does not inherit them.
                            if (l.equals("</tag>")) {
                                gc.setFont(Font.getFont(64, 0, gc.getFont().getSize()));
                                gc.setColor(currentColor);
                                if (fp != null) {
                                    fp.minor = PageView.items.size() - 1;
                                    PageView.focusables.addElement(fp);
                                }
                                fp = null;
                                linkActive = false;
                                pendingId = null;
                                pendingHref = null;
                                linkType = 0;
                                continue;
                            }
                            if (l.equals("</span>")) {
                                gc.setFont(Font.getFont(64, 0, gc.getFont().getSize()));
                                // Returns to the div text colour only when the div is highlighted
                                // and set a text colour, otherwise to the paragraph colour.
                                if (!divActive || textColor == -1)
                                    gc.setColor(currentColor);
                                else
                                    gc.setColor(textColor);
                                continue;
                            }
                        } else {
                            if (!divActive || textColor == -1)
                                gc.setColor(currentColor);
                            else
                                gc.setColor(textColor);
                            gc.setFont(Font.getFont(64, 0, 8));
                            continue;
                        }
                        // Drops the one line that follows <html>, whatever it is, then normal
                        // handling resumes.
                        if (skipClose) {
                            skipClose = false;
                            continue;
                        }
                        // Text between <title> or <textarea> and its closing tag is stored rather
                        // than laid out.
                        if (isTitle) {
                            pending = l;
                            continue;
                        }
                        // Moves to the next row; if that row still lies beside a floated image, it
                        // starts at the image's right edge instead of the margin.
                        if (l.equals("<br>")) {
                            if (lineY + lineH < floatY) {
                                floatLeft = posX = floatX;
                            } else {
                                floatLeft = posX = 2;
                            }
                            lineY += lineH;
                            lineH = gc.getFont().getHeight();
                            this.contentHeight = lineY;
                            continue;
                        }
                        // Closing tags not handled above are ignored, except for the two list tags
                        // below.
                        if (l.startsWith("</")) {
                            if (l.equals("</option>")) {
                                // Options seen outside a <select> are dropped here.
                                if (select != null && option != null)
                                    select.entries.addElement(option);
                                option = null;
                                continue;
                            }
                            if (l.equals("</select>")) {
                                selectActive = false;
                                if (select == null)
                                    continue;
                                // The select's focus entry and form reference use items.size(),
                                // which is the index the select item receives a few steps later.
                                select.scrollToSelected();
                                fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                PageView.focusables.addElement(fp);
                                if (PageView.currentForm != null)
                                    PageView.currentForm.addParamRef(PageView.items.size());
                                PageItem selectItem = new PageItem();
                                selectItem.list = select;
                                selectItem.kind = 6;
                                selectItem.left = floatLeft;
                                selectItem.top = lineY;
                                selectItem.right = floatLeft + select.width;
                                selectItem.bottom = lineY + PageView.rowHeight;
                                PageView.items.addElement(selectItem);
                                select = null;
                                posX = 2;
                                // Unlike the other controls, the next row after a select starts
                                // floatLeft at 0 while posX returns to the margin.
                                floatLeft = 0;
                                lineY += PageView.rowHeight;
                                this.contentHeight = lineY;
                                lineH = gc.getFont().getHeight();
                                imgH = 0;
                                floatY = 0;
                            }
                            continue;
                        }
                        if (l.startsWith("<")) {
                            // Every opening tag is split into attributes before the tag name is
                            // checked, and the checks run in order, so a tag is handled by the
                            // first prefix it matches; any tag beginning with "<p" reaches the
                            // paragraph branch.
                            Vector v = parseAttributes(l);
                            if (l.startsWith("<textarea")) {
                                textarea = new TextCell();
                                // isTitle makes the textarea's body line go into pending; it is
                                // consumed at </textarea>.
                                isTitle = true;
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("name=")) {
                                        // Offsets skip the attribute name, "=" and the opening
                                        // quote, and length() - 1 drops the closing quote; an
                                        // unquoted value loses its first and last characters. A
                                        // non-numeric rows, cols or size value throws
                                        // NumberFormatException out of layoutPage.
                                        textarea.title = attr.substring(6, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("rows=")) {
                                        textarea.maxLines = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    } else if (attr.toLowerCase().startsWith("cols=")) {
                                        int colAttr = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                        // Widths by cols: 5 gives half of contentWidth, 7 three
                                        // quarters and 10 the full width less 4; with contentWidth
                                        // 163 that is 81, 120 and 159.
                                        if (colAttr == 5)
                                            textarea.accentSize = PageView.contentWidth / 2;
                                        else if (colAttr == 7)
                                            textarea.accentSize = PageView.contentWidth / 4 * 3;
                                        else if (colAttr == 10)
                                            textarea.accentSize = PageView.contentWidth - 4;
                                    } else if (attr.toLowerCase().startsWith("alt=")) {
                                        textarea.subtitle = attr.substring(5, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("size=")) {
                                        textarea.maxWidth = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    }
                                    ++ai;
                                }
                                // Registered before the item exists because the textarea item is
                                // added only at </textarea>, and text in between goes to pending,
                                // so items.size() is still the index it will take.
                                if (PageView.currentForm != null)
                                    PageView.currentForm.addParamRef(PageView.items.size());
                                fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                PageView.focusables.addElement(fp);
                            } else if (l.startsWith("<div")) {
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    int delimIdx3 = 0;
                                    // Reads the style value after style=". Each recognised
                                    // declaration is cut off at its ';' and the rest scanned
                                    // again; a last declaration without ';' ends the loop and
                                    // loses the closing quote through length() - 1.
                                    if (attr.toLowerCase().startsWith("style=\"")) {
                                        String rest = attr.substring(7);
                                        do {
                                            rest = rest.trim();
                                            // For color: the text between the 6-character "color:"
                                            // and the ';' goes to UiUtil.parseColor.
                                            if (rest.startsWith("color:")) {
                                                delimIdx3 = rest.indexOf(";");
                                                if (delimIdx3 != -1) {
                                                    String divColorText = rest.substring(6, delimIdx3);
                                                    textColor = UiUtil.parseColor(divColorText);
                                                    rest = rest.substring(delimIdx3 + 1, rest.length());
                                                } else {
                                                    textColor = UiUtil.parseColor(rest.substring(6, rest.length() - 1));
                                                }
                                            } else if (rest.startsWith("background-color:")) {
                                                delimIdx3 = rest.indexOf(";");
                                                if (delimIdx3 != -1) {
                                                    bgColor = UiUtil.parseColor(rest.substring(17, delimIdx3));
                                                    rest = rest.substring(delimIdx3 + 1, rest.length());
                                                } else {
                                                    bgColor = UiUtil.parseColor(rest.substring(17, rest.length() - 1));
                                                }
                                            } else if (rest.startsWith("display:")) {
                                                delimIdx3 = rest.indexOf(";");
                                                String display = "";
                                                if (delimIdx3 != -1) {
                                                    display = rest.substring(8, delimIdx3);
                                                    rest = rest.substring(delimIdx3 + 1, rest.length());
                                                } else {
                                                    display = rest.substring(8, rest.length() - 1);
                                                }
                                                display.equals("block");
                                            }
                                            try {
                                                Thread.sleep(200L);
                                            } catch (Exception ex) {
                                            }
                                        } while (delimIdx3 != -1);
                                    }
                                    ++ai;
                                }
                                // The div's text colour takes effect at once; text colour alone
                                // does not make the div highlighted, only a background colour
                                // does.
                                if (textColor != -1)
                                    gc.setColor(textColor);
                                else
                                    gc.setColor(currentColor);
                                if (bgColor != -1)
                                    divActive = true;
                            } else if (l.startsWith("<body")) {
                                // A <body> tag clears a pending skip and resets the paragraph
                                // colour to black.
                                skipClose = false;
                                currentColor = 0x0;
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("bgcolor=")) {
                                        this.backgroundColor = UiUtil.parseColor(attr.substring(9, attr.length() - 1));
                                    } else if (attr.toLowerCase().startsWith("background=")) {
                                        // The background request stores -1 as its item index,
                                        // which onImageData treats as the page background rather
                                        // than an item.
                                        ChatPacket bgRequest = new ChatPacket((short) 999);
                                        bgRequest.addEntry(new PacketEntry((short) 1, attr.substring(12, attr.length() - 1)));
                                        bgRequest.addEntry(new PacketEntry((short) 2, -1));
                                        this.imageRequests.addElement(bgRequest);
                                        ++ChatCanvas.imageLoadTotal;
                                    } else if (attr.toLowerCase().equals("stretched")) {
                                        this.stretchBackground = true;
                                    }
                                    ++ai;
                                }
                            } else if (l.startsWith("<p")) {
                                int ai = 0;
                                // Each paragraph starts black unless its style begins with color:;
                                // 13 is the length of style="color:.
                                currentColor = 0x0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("style=\"color:")) {
                                        currentColor = UiUtil.parseColor(attr.substring(13, attr.length() - 1));
                                    }
                                    ++ai;
                                }
                                gc.setColor(currentColor);
                            } else if (l.startsWith("<span")) {
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("style=\"color:")) {
                                        // The span colour persists between spans, so a <span>
                                        // without a colour reuses the last span's colour.
                                        spanColor = UiUtil.parseColor(attr.substring(13, attr.length() - 1));
                                    }
                                    ++ai;
                                }
                                gc.setColor(spanColor);
                            } else if (l.startsWith("<a")) {
                                // Links are drawn blue and underlined in the current size, and
                                // text items made while linkActive is set get kind 7 instead of 1.
                                linkActive = true;
                                gc.setColor(0, 0, 255);
                                gc.setFont(Font.getFont(64, 4, gc.getFont().getSize()));
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("href=")) {
                                        attr = attr.substring(6, attr.length() - 1);
                                        // The href is resolved against baseUrl and stored as the
                                        // focus entry's label, which activateSelected returns for
                                        // flags 0 and 4.
                                        pendingHref = UiUtil.resolveUrl(attr, PageView.baseUrl);
                                    }
                                    ++ai;
                                }
                                // major is the index of the first item the link will produce, such
                                // as its first text run or an image.
                                fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                fp.label = pendingHref;
                            } else if (l.startsWith("<tag")) {
                                linkActive = true;
                                gc.setColor(0, 0, 255);
                                gc.setFont(Font.getFont(64, 4, gc.getFont().getSize()));
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("id=")) {
                                        pendingId = attr.substring(4, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("type=")) {
                                        // The type number is stored in the focus entry's flags and
                                        // decides what activateSelected returns; a non-numeric
                                        // type throws NumberFormatException.
                                        linkType = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    } else if (attr.toLowerCase().startsWith("href=")) {
                                        attr = attr.substring(6, attr.length() - 1);
                                        // Unlike <a>, the href here is kept as written and not
                                        // resolved against baseUrl.
                                        pendingHref = attr;
                                    }
                                    ++ai;
                                }
                                fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                fp.flags = linkType;
                                fp.hint = pendingId;
                                fp.label = pendingHref;
                            } else if (l.startsWith("<img")) {
                                String imgSrc = "";
                                int imgAlign = 0;
                                int imgFloat = 0;
                                int imgVspace = 0;
                                int imgHspace = 0;
                                // Row height starts over so the image's own placement decides how
                                // far the row advances.
                                lineH = 0;
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("src=")) {
                                        imgSrc = attr;
                                        imgSrc = imgSrc.substring(5, imgSrc.length() - 1);
                                    } else if (!isCentered && attr.toLowerCase().startsWith("style=\"float:")) {
                                        imgFloat = 1;
                                        if (attr.toLowerCase().indexOf("right") != -1)
                                            imgAlign = 2;
                                    } else if (attr.toLowerCase().startsWith("hspace=")) {
                                        imgHspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                    } else if (attr.toLowerCase().startsWith("vspace=")) {
                                        imgVspace = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                    } else if (attr.toLowerCase().startsWith("width=")) {
                                        // imgW and imgH are declared outside the line loop, so an
                                        // <img> without width or height reuses the previous
                                        // image's values; imgH is cleared at paragraph ends but
                                        // imgW is not.
                                        imgW = Integer.parseInt(attr.substring(7, attr.length() - 1));
                                    } else if (attr.toLowerCase().startsWith("height=")) {
                                        imgH = Integer.parseInt(attr.substring(8, attr.length() - 1));
                                    }
                                    ++ai;
                                }
                                // Stores the width plus both hspace margins, but only when the
                                // bare width exceeds the current maximum: imgW 200 and hspace 5
                                // give 210.
                                if (imgW > PageView.maxLineWidth)
                                    PageView.maxLineWidth = imgW + imgHspace * 2;
                                ChatPacket request = new ChatPacket((short) 999);
                                request.addEntry(new PacketEntry((short) 1, imgSrc));
                                // The index recorded is items.size() before the image item is
                                // added, which is exactly where one of the three branches below
                                // puts it.
                                request.addEntry(new PacketEntry((short) 2, PageView.items.size()));
                                this.imageRequests.addElement(request);
                                // Three placements: an image wider than the content area goes at
                                // the left without alignment; one at most half the width, outside
                                // <center>, may float; the rest take a row of their own. Each
                                // non-floating case moves the row down by the height plus vspace
                                // above and below.
                                if (imgW > PageView.contentWidth) {
                                    PageView.items.addElement(makeImageItem(null, imgHspace, lineY + imgVspace, 0, imgW, imgH));
                                    lineY += imgH + imgVspace * 2;
                                } else if (imgW <= PageView.contentWidth / 2 && !isCentered) {
                                    PageView.items.addElement(makeImageItem(null, imgHspace, lineY + imgVspace, isCentered ? 1 : imgAlign, imgW, imgH));
                                    if (imgFloat != 0) {
                                        // Text then flows beside the image: floatY is its bottom
                                        // and floatX its right edge. imgW 60, imgH 40, hspace 2,
                                        // vspace 3 at lineY 20 give floatY 66 and floatX 64.
                                        floatY = lineY + imgH + imgVspace * 2;
                                        floatLeft = floatX = imgW + imgHspace * 2;
                                        posX = floatX;
                                    } else {
                                        lineY += imgH + imgVspace * 2;
                                    }
                                } else {
                                    PageView.items.addElement(makeImageItem(null, imgHspace, lineY + imgVspace, isCentered ? 1 : imgAlign, imgW, imgH));
                                    lineY += imgH + imgVspace * 2;
                                }
                                ++ChatCanvas.imageLoadTotal;
                            } else if (l.startsWith("<form")) {
                                // Defaults to "get" with an empty action; the method is
                                // lower-cased and the action resolved against baseUrl before the
                                // QueryBuilder is made.
                                String destUrl = "", method = "get";
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("method=")) {
                                        method = attr.substring(8, attr.length() - 1).toLowerCase();
                                    } else if (attr.toLowerCase().startsWith("action=")) {
                                        destUrl = attr.substring(8, attr.length() - 1);
                                        destUrl = UiUtil.resolveUrl(destUrl, PageView.baseUrl);
                                    }
                                    ++ai;
                                }
                                PageView.currentForm = new QueryBuilder(method, destUrl);
                            } else if (l.startsWith("<input")) {
                                int ai = 0;
                                String type = "", name = "", value = "", alt = "";
                                // Defaults to size 5, which gives a half-width field, and to type
                                // "text" when type is missing.
                                int size = 5;
                                boolean check = false;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("type=")) {
                                        type = attr.substring(6, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("name=")) {
                                        name = attr.substring(6, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("value=")) {
                                        value = attr.substring(7, attr.length() - 1);
                                    } else if (attr.toLowerCase().equals("checked")) {
                                        check = true;
                                    } else if (attr.toLowerCase().startsWith("alt=")) {
                                        alt = attr.substring(5, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("size=")) {
                                        size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    }
                                    ++ai;
                                }
                                if (type.length() == 0)
                                    type = "text";
                                // Hidden inputs are not placed on the page; they are added
                                // straight to the open form's parameters, and dropped outside a
                                // form.
                                if (type.equals("hidden")) {
                                    if (PageView.currentForm != null)
                                        PageView.currentForm.params.addElement(new HiddenInput(name, value));
                                } else if (type.equals("text") || type.equals("password")) {
                                    boolean isPassword = false;
                                    if (type.equals("password"))
                                        isPassword = true;
                                    int fieldW;
                                    // Field width by size: 5 gives half of contentWidth, 7 three
                                    // quarters and anything else the full width less 4.
                                    if (size == 5)
                                        fieldW = PageView.contentWidth / 2;
                                    else if (size == 7)
                                        fieldW = PageView.contentWidth / 4 * 3;
                                    else
                                        fieldW = PageView.contentWidth - 4;
                                    // Focus range and form reference both point at items.size(),
                                    // the index the input item is given just below.
                                    fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                    PageView.focusables.addElement(fp);
                                    if (PageView.currentForm != null)
                                        PageView.currentForm.addParamRef(PageView.items.size());
                                    PageItem inputItem = new PageItem();
                                    inputItem.textInput = new TextInput(name, value, alt, isPassword);
                                    inputItem.kind = 4;
                                    inputItem.left = floatLeft;
                                    inputItem.top = lineY;
                                    inputItem.right = floatLeft + fieldW;
                                    inputItem.bottom = lineY + PageView.rowHeight;
                                    PageView.items.addElement(inputItem);
                                    // Each text or password field takes a full row, and the next
                                    // content starts at the left margin.
                                    floatLeft = posX = 2;
                                    lineY += PageView.rowHeight;
                                    this.contentHeight = lineY;
                                    lineH = gc.getFont().getHeight();
                                } else if (type.equals("submit") || type.equals("reset")) {
                                    fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                    PageView.focusables.addElement(fp);
                                    if (PageView.currentForm != null)
                                        PageView.currentForm.addParamRef(PageView.items.size());
                                    // The button is as wide as its value text in the current font;
                                    // an empty value gives a zero-width button.
                                    int buttonW = gc.getFont().stringWidth(value);
                                    PageItem buttonItem = new PageItem();
                                    buttonItem.button = new Button(name, value);
                                    buttonItem.kind = 2;
                                    // forms.size() is the index the open form will get when its
                                    // </form> is reached, so the button is tied to the form it
                                    // sits in.
                                    buttonItem.formIndex = PageView.forms.size();
                                    buttonItem.left = floatLeft;
                                    buttonItem.top = lineY;
                                    buttonItem.right = floatLeft + buttonW;
                                    buttonItem.bottom = lineY + PageView.rowHeight;
                                    PageView.items.addElement(buttonItem);
                                    floatLeft = posX = 2;
                                    lineY += PageView.rowHeight;
                                    this.contentHeight = lineY;
                                    lineH = gc.getFont().getHeight();
                                } else if (type.equals("checkbox")) {
                                    fp = new ItemInfo(PageView.items.size(), PageView.items.size());
                                    PageView.focusables.addElement(fp);
                                    if (PageView.currentForm != null)
                                        PageView.currentForm.addParamRef(PageView.items.size());
                                    PageItem checkboxItem = new PageItem();
                                    checkboxItem.checkbox = new LabeledFlag(name, check);
                                    checkboxItem.kind = 3;
                                    // The checkbox is a 12-pixel box two pixels right of
                                    // floatLeft, and following text continues on the same row from
                                    // x = 18.
                                    checkboxItem.left = floatLeft + 2;
                                    checkboxItem.top = lineY;
                                    checkboxItem.right = floatLeft + 2 + 12;
                                    checkboxItem.bottom = lineY + PageView.rowHeight;
                                    PageView.items.addElement(checkboxItem);
                                    floatX = 18;
                                    floatLeft = 18;
                                    posX = 18;
                                    // The row is at least 12 pixels tall so it fits the checkbox
                                    // icon.
                                    lineH = (gc.getFont().getHeight() > 12) ? gc.getFont().getHeight() : 12;
                                }
                            } else if (l.startsWith("<select")) {
                                int ai = 0;
                                String name = "";
                                int size = 5;
                                // While a select is open, text lines are taken as option text
                                // instead of being laid out.
                                selectActive = true;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("name=")) {
                                        name = attr.substring(6, attr.length() - 1);
                                    } else if (attr.toLowerCase().startsWith("size=")) {
                                        size = Integer.parseInt(attr.substring(6, attr.length() - 1));
                                    }
                                    ++ai;
                                }
                                int menuW;
                                // Same width rule as text fields: size 5, 7 or anything else.
                                if (size == 5)
                                    menuW = PageView.contentWidth / 2;
                                else if (size == 7)
                                    menuW = PageView.contentWidth / 4 * 3;
                                else
                                    menuW = PageView.contentWidth - 4;
                                // The list is given floatLeft and lineY from the opening tag; the
                                // item itself is placed at </select>.
                                select = new ScrollList(name, floatLeft, lineY, 0, menuW, null);
                                select.entries = new Vector();
                            } else if (l.startsWith("<option")) {
                                String optVal = "";
                                int ai = 0;
                                while (ai < v.size()) {
                                    String attr = (String) v.elementAt(ai);
                                    if (attr.toLowerCase().startsWith("value=")) {
                                        optVal = attr.substring(7, attr.length() - 1);
                                    } else if (attr.toLowerCase().equals("selected")) {
                                        // entries.size() is the index the current option will get
                                        // at </option>, so "selected" marks this option.
                                        if (select != null)
                                            select.selectedIndex = select.entries.size();
                                    }
                                    ++ai;
                                }
                                option = new Option(null, optVal);
                            }
                        } else if (!selectActive) {
                            // Simple text flow engine: handle entity decoding and text word wrap
                            if (l.indexOf('&') >= 0) {
                                int ampIdx = -1;
                                // Each numeric reference "&#...;" becomes one "*": "a&#233;b"
                                // becomes "a*b". A "&#" with no ';' after it ends the replacement
                                // and stays in the text.
                                while ((ampIdx = l.indexOf("&#")) != -1) {
                                    int scanIdx = ampIdx;
                                    int len = l.length();
                                    for (int si = ampIdx; si < len; ++si) {
                                        if (l.charAt(si) == ';') {
                                            scanIdx = si;
                                            break;
                                        }
                                    }
                                    if (scanIdx == ampIdx) break;
                                    l = l.substring(0, ampIdx) + "*" + l.substring(scanIdx + 1, l.length());
                                }
                                // Named entities are replaced after numeric ones; "&amp;" comes
                                // before "&lt;" and "&gt;" in this order.
                                l = UiUtil.replaceAll(l, "&copy;", "(c)");
                                l = UiUtil.replaceAll(l, "&amp;", "&");
                                l = UiUtil.replaceAll(l, "&lt;", "<");
                                l = UiUtil.replaceAll(l, "&gt;", ">");
                                l = UiUtil.replaceAll(l, "&nbsp;", " ");
                            }
                            // Splits on single spaces: "ab cd" gives "ab" and "cd"; two spaces in
                            // a row give an empty word, and only a leading space yields the " "
                            // segment.
                            Vector segments = new Vector();
                            int segIdx = 0;
                            while (true) {
                                int found = l.indexOf(" ", segIdx);
                                if (found > 0) {
                                    segments.addElement(l.substring(segIdx, found));
                                } else if (found == 0) {
                                    segments.addElement(" ");
                                } else {
                                    if (found == -1 && segIdx >= 0) {
                                        segments.addElement(l.substring(segIdx, l.length()));
                                    }
                                    break;
                                }
                                segIdx = found + 1;
                            }
                            // A text line can raise the row height but never lower it, so an image
                            // or checkbox earlier on the row keeps its height.
                            lineH = (lineH > gc.getFont().getHeight()) ? lineH : gc.getFont().getHeight();
                            if (divActive)
                                currentHighlight = new Highlight(bgColor, (posX == 2) ? 0 : posX, lineY);
                            for (int wi = 0; wi < segments.size(); ++wi) {
                                String word = segments.elementAt(wi).toString();
                                int wordW = gc.getFont().stringWidth(word);
                                // Four cases per word: append to the pending fragment with a space
                                // if it fits, start the fragment if it is empty and the word fits,
                                // split the word by characters if it is wider than a whole row, or
                                // else flush the fragment and start the word on a new row.
                                if (fragment.length() > 0 &&
                                        gc.getFont().stringWidth(" ") + wordW <= PageView.contentWidth - posX) {
                                    fragment = fragment.concat(" " + word);
                                    posX += gc.getFont().stringWidth(" ") + wordW;
                                } else if (fragment.length() == 0 &&
                                        gc.getFont().stringWidth(word) <= PageView.contentWidth - posX) {
                                    fragment = word;
                                    posX += wordW;
                                } else if (gc.getFont().stringWidth(word) > PageView.contentWidth - floatX) {
                                    // Word force-break: wrap at character level mid-word
                                    String remaining = word;
                                    while (true) {
                                        int fitChars = 0;
                                        // Counts how many leading characters fit on a row,
                                        // measured with the shared measuring font and with the
                                        // pending fragment and a space in front when there is one.
                                        while (remaining.length() >= fitChars + 1) {
                                            boolean atStart = fragment.length() <= 0;
                                            int charW = atStart
                                                    ? PageView.font.stringWidth(
                                                    remaining.substring(0, fitChars + 1))
                                                    : PageView.font.stringWidth(
                                                    fragment + " " + remaining.substring(0, fitChars + 1));
                                            if (charW <= PageView.contentWidth - floatX) {
                                                ++fitChars;
                                            } else break;
                                        }
                                        if (fragment.length() > 0) {
                                            PageView.items.addElement(makeTextItem(
                                                    fragment + " " + remaining.substring(0, fitChars),
                                                    gc, floatLeft, lineY, 0,
                                                    linkActive ? 7 : 1));
                                        } else {
                                            PageView.items.addElement(makeTextItem(
                                                    remaining.substring(0, fitChars),
                                                    gc, floatLeft, lineY, 0,
                                                    linkActive ? 7 : 1));
                                        }
                                        // After each emitted piece the row ends and the rest of
                                        // the word starts over on the next row.
                                        fragment = "";
                                        remaining = remaining.substring(fitChars, remaining.length());
                                        if (divActive) {
                                            // The band closes across the full screen width down to
                                            // the row bottom.
                                            currentHighlight.right = ChatCanvas.screenWidth;
                                            currentHighlight.bottom = lineY + lineH;
                                            PageView.highlights.addElement(
                                                    currentHighlight);
                                        }
                                        lineY += lineH;
                                        lineH = gc.getFont().getHeight();
                                        // The next row starts beside the floated image while it
                                        // still reaches below this row, otherwise at the margin
                                        // with the float forgotten.
                                        if (lineY < floatY) {
                                            floatLeft = floatX;
                                            posX = wordW + floatX;
                                            if (divActive)
                                                currentHighlight = new Highlight(bgColor, floatX, lineY);
                                        } else {
                                            floatLeft = 2;
                                            posX = wordW + 2;
                                            floatX = 0;
                                            imgH = 0;
                                            if (divActive)
                                                currentHighlight = new Highlight(bgColor, 0, lineY);
                                        }
                                        // Stops once the rest fits on one row; it then becomes the
                                        // pending fragment instead of being emitted.
                                        if (PageView.font.stringWidth(remaining) <= PageView.contentWidth - floatX)
                                            break;
                                    }
                                    fragment = remaining;
                                } else {
                                    // On the first word of a text line there is no fragment to
                                    // flush, so only the row break happens.
                                    if (wi != 0) {
                                        PageView.items.addElement(makeTextItem(
                                                fragment, gc, floatLeft, lineY, 0,
                                                linkActive ? 7 : 1));
                                        if (divActive) {
                                            currentHighlight.right = ChatCanvas.screenWidth;
                                            currentHighlight.bottom = lineY + gc.getFont().getHeight();
                                            PageView.highlights.addElement(
                                                    currentHighlight);
                                        }
                                        // While inside a link with an href, the link's focus range
                                        // is stretched over the item just added.
                                        if (pendingHref != null)
                                            fp.minor = PageView.items.size() - 1;
                                    }
                                    // Before moving down, a centred row is shifted right by half
                                    // its unused width, as at </center>.
                                    for (int ei = PageView.items.size() - 1; isCentered &&
                                            ei >= 0 && (((PageItem) PageView.items.elementAt(ei)).kind == 1 ||
                                            ((PageItem) PageView.items.elementAt(ei)).kind == 7) &&
                                            ((PageItem) PageView.items.elementAt(ei)).top == lineY; --ei) {
                                        PageItem pi = (PageItem) PageView.items.elementAt(ei);
                                        pi.left += (PageView.contentWidth - posX) / 2;
                                    }
                                    // The word that did not fit starts the new row's fragment, and
                                    // posX below accounts for its width.
                                    fragment = segments.elementAt(wi).toString();
                                    lineY += lineH;
                                    lineH = gc.getFont().getHeight();
                                    if (lineY < floatY) {
                                        floatLeft = floatX;
                                        posX = wordW + floatX;
                                        if (divActive)
                                            currentHighlight = new Highlight(bgColor, floatX, lineY);
                                    } else {
                                        floatLeft = 2;
                                        posX = wordW + 2;
                                        floatX = 0;
                                        imgH = 0;
                                        if (divActive)
                                            currentHighlight = new Highlight(bgColor, 0, lineY);
                                    }
                                }
                                // At the last word the fragment is always emitted, and the pen
                                // moves on by one space so the next text line continues on the
                                // same row; posX 50 with a 3-pixel space gives 53.
                                if (fragment != null && fragment.length() > 0 && wi == segments.size() - 1) {
                                    PageView.items.addElement(makeTextItem(
                                            fragment, gc, floatLeft, lineY, 0,
                                            linkActive ? 7 : 1));
                                    floatLeft = posX += gc.getFont().stringWidth(" ");
                                    fragment = "";
                                    if (pendingHref != null)
                                        fp.minor = PageView.items.size() - 1;
                                    if (divActive) {
                                        currentHighlight.right = ChatCanvas.screenWidth;
                                        currentHighlight.bottom = lineY + lineH;
                                        PageView.highlights.addElement(
                                                currentHighlight);
                                    }
                                }
                            }
                        } else if (option != null) {
                            // Text inside <option> replaces the option's value, so it is the
                            // string shown in the select box.
                            option.value = l;
                        }
                    }
                }
                // When content is wider than the screen, the visible area ends one lineHeight row
                // higher.
                if (PageView.maxLineWidth > PageView.contentWidth) {
                    this.viewBottom = PageView.screenHeight - 3 * this.lineHeight;
                } else {
                    this.viewBottom = PageView.screenHeight - 2 * this.lineHeight;
                }
                // Focus starts on the first focusable; with none, focusIndex stays -1.
                if (PageView.focusables.size() > 0)
                    PageView.focusIndex = 0;
                if (this.imageRequests.size() > 0) {
                    // imageLoadDone is the 1-based number of the request in progress, so 1 means
                    // the first request is being loaded.
                    ChatCanvas.imageLoadTotal = this.imageRequests.size();
                    ChatCanvas.imageLoadDone = 1;
                }
                // Only the first image is requested here; each onImageData call starts the next
                // one.
                if (this.imageRequests.size() > 0)
                    this.imageLoader.loadImage(
                            ((ChatPacket) this.imageRequests.elementAt(
                                    ChatCanvas.imageLoadDone - 1))
                                    .getStringValue((short) 1),
                            ((ChatPacket) this.imageRequests.elementAt(
                                    ChatCanvas.imageLoadDone - 1))
                                    .getIntValue((short) 2).intValue());
            }
        }
    }

    /**
     * Builds a text item whose box is the string width and font height of the Graphics' current
     * font at (x, y); paint redraws it with the style, size and colour the TextRun holds. kind is
     * 1 for text and 7 for link text.
     */
    private static PageItem makeTextItem(String str, Graphics g, int x,
                                         int y, int w, int type) {
        PageItem item = new PageItem();
        item.kind = type;
        item.textRun = new TextRun(g, str);
        item.left = x;
        item.top = y;
        item.right = x + g.getFont().stringWidth(str);
        item.bottom = y + g.getFont().getHeight();
        return item;
    }

    /**
     * Builds an image item with no image yet; onImageData fills it in, and until then paint shows
     * a 12-pixel placeholder icon at the box centre. With align 1 the left edge is centred in the
     * content area, while right is still counted from x.
     */
    private static PageItem makeImageItem(Image img, int x, int y, int align,
                                          int w, int h) {
        PageItem item = new PageItem();
        item.kind = 5;
        if (align == 1)
            item.left = PageView.contentWidth / 2 - w / 2;
        else
            item.left = x;
        item.top = y;
        item.right = x + w;
        item.bottom = y + h;
        item.image = null;
        return item;
    }

    /**
     * Stores one fetched image and then works through the remaining requests in order. data is
     * null when nothing was received, in which case the slot stays empty; format 1 is decoded with
     * decodeImage, other formats with Image.createImage. refIdx is the item index, or -1 for the
     * page background.
     */
    public final void onImageData(byte[] data, int refIdx, int format) {
        if (this.imageRequests.size() <= 0)
            return;
        synchronized (PageView.items) {
            if (data != null) {
                Image decoded;
                if (format == 1) {
                    decoded = decodeImage(data);
                } else {
                    decoded = Image.createImage(data, 0, data.length);
                }
                if (refIdx != -1)
                    ((PageItem) PageView.items.elementAt(refIdx)).image = decoded;
                else
                    backgroundImage = decoded;
            }
            // Counting on marks the current request as done; the loop then handles requests until
            // one needs a network load.
            ++ChatCanvas.imageLoadDone;
            Image img = null;
            while (ChatCanvas.imageLoadDone <= ChatCanvas.imageLoadTotal) {
                String imgSrc = ((ChatPacket) this.imageRequests.elementAt(ChatCanvas.imageLoadDone - 1)).getStringValue((short) 1);
                int itemIdx = ((ChatPacket) this.imageRequests.elementAt(ChatCanvas.imageLoadDone - 1)).getIntValue((short) 2).intValue();
                int ci = 0;
                // The scan covers every request up to and including the current one, so it always
                // ends on a match: an earlier request for the same source yields its already
                // stored image, while matching only itself yields the current item's empty slot.
                while (ci <= ChatCanvas.imageLoadDone - 1) {
                    String cached = ((ChatPacket) this.imageRequests.elementAt(ci)).getStringValue((short) 1);
                    if (!cached.equals(imgSrc)) {
                        ++ci;
                        continue;
                    }
                    int pendingIdx = ((ChatPacket) this.imageRequests.elementAt(ci)).getIntValue((short) 2).intValue();
                    if (pendingIdx != -1)
                        img = ((PageItem) PageView.items.elementAt(pendingIdx)).image;
                    else
                        img = backgroundImage;
                    break;
                }
                // No image to reuse, so a load is started and this method returns; the next
                // onImageData call carries on from here.
                if (img == null) {
                    this.imageLoader.loadImage(((ChatPacket) this.imageRequests.elementAt(ChatCanvas.imageLoadDone - 1)).getStringValue((short) 1), ((ChatPacket) this.imageRequests.elementAt(ChatCanvas.imageLoadDone - 1)).getIntValue((short) 2).intValue());
                    return;
                }
                ((PageItem) PageView.items.elementAt(itemIdx)).image = img;
                ++ChatCanvas.imageLoadDone;
            }
        }
    }

    /**
     * Decodes GIF bytes frame by frame while the decoder reports enough bytes, keeping the last
     * frame obtained before the data runs out or getFrame throws. Returns null when no frame could
     * be read, and releases the decoder in both cases.
     */
    public static Image decodeImage(byte[] raw) {
        GifDecoder decoder = new GifDecoder(raw);
        Image frame = null;
        while (decoder.hasMinimumBytes()) {
            try {
                frame = decoder.getFrame();
            } catch (Exception ex) {
                break;
            }
            decoder.requestFrame();
        }
        decoder.release();
        return frame;
    }

    /**
     * Draws the whole page and returns true when an item in the focused range was reached before
     * drawing stopped. Items are visited in order until one starts below viewBottom; those ending
     * above scrollY are counted for focus but not drawn. Content is drawn at x - scrollX and y -
     * scrollY + lineHeight, below the title bar.
     */
    public final boolean paint(Graphics gc) {
        int fi = -1, le = -1;
        boolean selectedActive = false;
        gc.setColor(this.backgroundColor);
        // Clears the whole screen in the page background colour first, so rows of the previous
        // frame do not show through.
        gc.fillRect(0, 0, PageView.screenWidth, PageView.screenHeight);
        if (this.backgroundImage != null) {
            if (this.stretchBackground) {
                // Anchor 20 is TOP|LEFT; the centred case uses anchor 3, HCENTER|VCENTER, at the
                // middle of the content width.
                gc.drawImage(UiUtil.scaleImage(this.backgroundImage,
                        PageView.screenWidth, PageView.screenHeight), 0, 0, 20);
            } else {
                gc.drawImage(this.backgroundImage, PageView.contentWidth / 2,
                        PageView.screenHeight / 2, 3);
            }
        }
        if (PageView.focusIndex != -1) {
            // The focused entry covers items fi through le; with no focus both stay -1 and nothing
            // is marked.
            fi = ((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major;
            le = ((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).minor;
        }
        if (PageView.highlights.size() > 0) {
            Highlight hl;
            int hi = 0;
            while (hi <= PageView.highlights.size() - 1) {
                hl = (Highlight) PageView.highlights.elementAt(hi);
                // Bands are produced top to bottom, so the first one below the view ends the loop.
                if (hl.top > this.viewBottom)
                    break;
                if (hl.bottom >= this.scrollY) {
                    int x = -this.scrollX;
                    // Bands are offset by ChatCanvas.headerHeight + 2, not by lineHeight as the
                    // items are.
                    int y = ChatCanvas.headerHeight + 2 - this.scrollY;
                    if (hl.color != -1) {
                        gc.setColor(hl.color);
                        gc.fillRect(hl.left + x, hl.top + y,
                                hl.right - hl.left, hl.bottom - hl.top);
                    }
                }
                ++hi;
            }
        }

        int idx = 0;
        while (idx <= PageView.items.size() - 1) {
            PageItem item = (PageItem) PageView.items.elementAt(idx);
            if (item.top > this.viewBottom)
                break;
            boolean isSelected = false;
            if (PageView.focusIndex != -1) {
                if (idx >= fi && idx <= le) {
                    isSelected = true;
                    selectedActive = true;
                }
            }
            if (item.bottom >= this.scrollY) {
                if (item.kind == 1 || item.kind == 7) {
                    // Text items restore their own style and size before drawing, because the
                    // previous item may have left another font set.
                    gc.setFont(Font.getFont(64, item.textRun.style, item.textRun.size));
                    if (isSelected) {
                        // A focused text run gets a filled box and a dotted outline (stroke style
                        // 1 is DOTTED) before its text is drawn on top; stroke style 0, SOLID, is
                        // restored afterwards.
                        gc.setColor(14017530);
                        gc.fillRect(item.left - this.scrollX,
                                item.top - this.scrollY + this.lineHeight,
                                gc.getFont().stringWidth(item.textRun.text),
                                gc.getFont().getHeight());
                        gc.setColor(0, 0, 0);
                        gc.setStrokeStyle(1);
                        gc.drawRect(item.left - this.scrollX,
                                item.top - this.scrollY + this.lineHeight,
                                gc.getFont().stringWidth(item.textRun.text),
                                gc.getFont().getHeight());
                        PageView.statusText = "Open link";
                        gc.setStrokeStyle(0);
                    }
                    gc.setColor(item.textRun.color);
                    gc.drawString(item.textRun.text, item.left - this.scrollX,
                            item.top - this.scrollY + this.lineHeight, 20);
                } else if (item.kind == 5) {
                    if (item.image != null) {
                        gc.drawImage(item.image, item.left - this.scrollX,
                                item.top - this.scrollY + this.lineHeight, 20);
                        if (isSelected) {
                            gc.setColor(251, 202, 106);
                            gc.drawRect(item.left - this.scrollX,
                                    item.top - this.scrollY + this.lineHeight + 1,
                                    item.right - item.left - this.scrollX,
                                    item.bottom - item.top - 2);
                            PageView.statusText = "Go!";
                        }
                    } else {
                        int cx = item.left + (item.right - item.left) / 2;
                        int cy = item.top + (item.bottom - item.top) / 2;
                        // Unloaded images show one of two 12x12 icons from the emoticon pixel
                        // table, chosen by whether the spinner runs.
                        if (this.spinnerActive)
                            gc.drawRGB(ChatCanvas.getEmoticonPixels(33), 0, 12,
                                    cx - this.scrollX,
                                    cy - this.scrollY + this.lineHeight, 12, 12,
                                    true);
                        else
                            gc.drawRGB(ChatCanvas.getEmoticonPixels(37), 0, 12,
                                    cx - this.scrollX,
                                    cy - this.scrollY + this.lineHeight, 12, 12,
                                    true);
                    }
                } else if (item.kind == 4) {
                    TextInput tb = item.textInput;
                    UiUtil.drawFrame(gc, item.left - this.scrollX,
                            item.right - this.scrollX,
                            item.top - this.scrollY + this.lineHeight,
                            item.bottom - this.scrollY + this.lineHeight);
                    if (isSelected) {
                        UiUtil.drawSelection(gc, item.left - this.scrollX,
                                item.right - this.scrollX,
                                item.top - this.scrollY + this.lineHeight,
                                item.bottom - this.scrollY + this.lineHeight);
                        if (tb.hint != null)
                            PageView.statusText = tb.hint;
                    }
                    gc.setColor(0, 0, 0);
                    gc.setFont(Font.getFont(64, 0, 8));
                    String tbString = "";
                    // Password fields show one '*' per character of the value.
                    if (tb.password) {
                        for (int pi = 0; pi < tb.value.length(); ++pi)
                            tbString += "*";
                    } else {
                        tbString = tb.value;
                    }
                    gc.setColor(0, 0, 0);
                    // The value is cut to the box width less 10 pixels before drawing.
                    String croppedValue = ChatCanvas.truncateText(
                            tbString, item.right - item.left - 10, gc);
                    gc.drawString(croppedValue, item.left - this.scrollX + 2,
                            item.top - this.scrollY + this.lineHeight + 1, 20);
                } else if (item.kind == 2) {
                    item.button.paint(gc, item.left - this.scrollX,
                            item.top - this.scrollY + this.lineHeight,
                            item.bottom - this.scrollY + this.lineHeight,
                            isSelected);
                } else if (item.kind == 6) {
                    ScrollList menu = item.list;
                    UiUtil.drawFrame(gc, item.left - this.scrollX,
                            item.right - this.scrollX,
                            item.top - this.scrollY + this.lineHeight,
                            item.bottom - this.scrollY + this.lineHeight);
                    if (isSelected)
                        UiUtil.drawHighlight(gc, item.left - this.scrollX,
                                item.right - this.scrollX,
                                item.top - this.scrollY + this.lineHeight,
                                item.bottom - this.scrollY + this.lineHeight);
                    gc.setColor(0, 0, 0);
                    gc.setFont(Font.getFont(64, 0, 8));
                    // Draws the drop-down arrow 10 pixels inside the right edge, halfway down a
                    // control row.
                    ChatCanvas.drawArrowDown(gc, item.right - this.scrollX - 10,
                            item.top - this.scrollY + PageView.rowHeight / 2 +
                                    this.lineHeight);
                    // Shows the selected option's value; a select with no options has nothing at
                    // selectedIndex.
                    Option opt = (Option) menu.entries.elementAt(menu.selectedIndex);
                    String croppedValue = ChatCanvas.truncateText(opt.value,
                            item.right - item.left - 10, gc);
                    gc.drawString(croppedValue, item.left - this.scrollX + 2,
                            item.top - this.scrollY + this.lineHeight + 1, 20);
                } else if (item.kind == 8) {
                    TextCell tbox = item.textCell;
                    tbox.drawLabel(gc, item.left - this.scrollX,
                            item.top - this.scrollY + this.lineHeight,
                            item.right - this.scrollX,
                            item.bottom - this.scrollY + this.lineHeight,
                            isSelected);
                } else if (item.kind == 3) {
                    LabeledFlag cb = item.checkbox;
                    if (isSelected) {
                        // Icons 0 to 3 cover the four cases: unchecked or checked, each in a plain
                        // and a focused form.
                        int cbImg = cb.flag ? 3 : 2;
                        gc.drawRGB(ChatCanvas.getEmoticonPixels(cbImg), 0, 12,
                                item.left - this.scrollX,
                                item.top - this.scrollY + this.lineHeight + 1,
                                12, 12, true);
                    } else {
                        int cbImg = cb.flag ? 1 : 0;
                        gc.drawRGB(ChatCanvas.getEmoticonPixels(cbImg), 0, 12,
                                item.left - this.scrollX,
                                item.top - this.scrollY + this.lineHeight + 1,
                                12, 12, true);
                    }
                }
            }
            ++idx;
        }

        if (this.spinnerActive) {
            // The spinner frame is drawn at x = contentWidth, two rows above the bottom of the
            // screen.
            gc.drawRGB(ChatCanvas.getEmoticonPixels(this.cursorFrame), 0, 12,
                    PageView.contentWidth,
                    ChatCanvas.screenHeight - 2 * this.lineHeight, 12, 12, true);
        }
        // Drawn after the items so the title bar covers any item partly scrolled above the top.
        UiUtil.drawTitleBar(gc, PageView.title, this.lineHeight, true);
        if (PageView.statusText != null) {
            gc.drawString(ChatCanvas.truncateText(PageView.statusText,
                    PageView.screenWidth - this.lineHeight, gc), 2,
                    PageView.screenHeight - this.lineHeight, 20);
        }
        // While a select list is open, its list is drawn last, over everything else.
        if (ChatCanvas.selectActive) {
            ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major)).list.paint(gc);
        }
        if (this.scrollY > 0)
            ChatCanvas.drawArrowUp(gc,
                    PageView.screenWidth - this.lineHeight / 2,
                    this.lineHeight + 4);
        // A down arrow is shown while content remains below the view, and the left and right
        // arrows only when the page is scrolled or can scroll sideways.
        if (this.viewBottom < this.contentHeight) {
            ChatCanvas.drawArrowDown(gc,
                    PageView.screenWidth - this.lineHeight / 2,
                    PageView.screenHeight - 2 * this.lineHeight);
        }
        if (this.scrollX > 0) {
            ChatCanvas.drawArrowLeft(gc, 2,
                    PageView.screenHeight - 2 * this.lineHeight + 6);
        }
        if (PageView.maxLineWidth > PageView.contentWidth &&
                PageView.maxLineWidth - this.scrollX - PageView.contentWidth > 0) {
            ChatCanvas.drawArrowRight(gc,
                    PageView.screenWidth - this.lineHeight,
                    PageView.screenHeight - 2 * this.lineHeight + 6);
        }
        return selectedActive;
    }

    /**
     * Acts on the focused entry; focusIndex must be a valid index into focusables. Links, tags and
     * images return a three-slot array: flags 0 or 4 give the flags and the href, flags 2 gives
     * "2" and the tag id, and any other flags only the flags. A button returns its form's request;
     * other controls change state or open text entry and return null.
     */
    public final String[] activateSelected() {
        synchronized (this) {
            PageItem item = (PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major);
            if (item.kind == 7 || item.kind == 5) {
                String[] res = new String[3];
                int fl = ((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).flags;
                // Slots left unset stay null, so callers must check res[1] and res[2] before using
                // them.
                if (fl == 0 || fl == 4) {
                    res[0] = fl + "";
                    res[1] = ((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).label;
                } else if (fl == 2) {
                    res[0] = "2";
                    res[1] = ((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).hint;
                } else {
                    res[0] = ((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).flags + "";
                }
                return res;
            }
            if (item.kind == 2) {
                // The button's formIndex was recorded as the number of forms closed before its
                // own, so it selects the form it belongs to.
                QueryBuilder frm = (QueryBuilder) PageView.forms.elementAt(item.formIndex);
                String[] result = frm.buildRequest();
                return result;
            }
            if (item.kind == 6) {
                // Opening the list makes paint draw it and focusNext and focusPrevious move its
                // cursor instead of the page focus.
                ChatCanvas.selectActive = true;
            } else if (item.kind == 3) {
                item.checkbox.flag = !item.checkbox.flag;
            } else if (item.kind == 4) {
                // Opens the canvas text entry with the field's hint and current value and a limit
                // of 320; the typed text comes back through setFocusedText.
                this.canvas.showTextInput(item.textInput.hint,
                        item.textInput.value, 320, 0, 47);
            } else if (item.kind == 8) {
                this.canvas.showTextInput(item.textCell.subtitle,
                        item.textCell.text, item.textCell.maxWidth, 0, 47);
            }
            return null;
        }
    }

    /**
     * Copies the open list's cursor into selectedIndex under the list's own lock, so the chosen
     * option becomes the one paint shows. Does nothing unless the focused item is a select.
     */
    public final void selectOption() {
        synchronized (this) {
            PageItem item = (PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major);
            ScrollList menu;
            if (item.kind == 6) {
                menu = item.list;
                synchronized (menu) {
                    menu.selectedIndex = menu.cursor;
                }
            }
        }
    }

    /**
     * Stores text in the focused text field or textarea; focus on any other kind leaves everything
     * unchanged.
     */
    public final void setFocusedText(String value) {
        synchronized (this) {
            PageItem item = (PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major);
            if (item.kind == 4) {
                item.textInput.value = value;
            } else if (item.kind == 8) {
                item.textCell.text = value;
            }
        }
    }

    /**
     * Moves the view up by one viewHeight, or to the top when less than that remains, then picks
     * focus. Example: with viewHeight 180, scrollY 360 becomes 180 with viewBottom 360, while
     * scrollY 100 goes to 0 with viewBottom set to the smaller of viewHeight and contentHeight.
     */
    public final void scrollUp() {
        synchronized (this) {
            if (!ChatCanvas.selectActive) {
                if (this.scrollY == 0)
                    return;
                if (this.scrollY - PageView.viewHeight > 0) {
                    this.viewBottom = this.scrollY;
                    this.scrollY -= PageView.viewHeight;
                } else {
                    this.scrollY = 0;
                    this.viewBottom = this.contentHeight > PageView.viewHeight ?
                            PageView.viewHeight : this.contentHeight;
                }
                // Walks focus entries from the second one on: entries starting at or above scrollY
                // are passed, and the first one starting inside the view gets focus. If none does,
                // focus goes to the last entry passed, or to the first entry when none was passed.
                boolean inCurrent = false;
                int end = 0, idx = 0;
                while (idx + 1 <= PageView.focusables.size() - 1) {
                    end = idx;
                    int y = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(idx + 1)).major)).top;
                    if (y <= this.scrollY) {
                        ++idx;
                    } else if (y < this.viewBottom) {
                        ++idx;
                        inCurrent = true;
                        break;
                    } else {
                        break;
                    }
                }
                if (inCurrent) {
                    PageView.focusIndex = idx;
                } else if (PageView.focusables.size() > 0) {
                    PageView.focusIndex = end;
                }
            }
        }
        ((Canvas) this.canvas).repaint();
    }

    /**
     * Moves the view down by one viewHeight, or to the end when less remains, then picks focus the
     * same way as scrollUp. Example: viewBottom 180, viewHeight 180 and contentHeight 500 give
     * scrollY 180 and viewBottom 360; the next call gives viewBottom 500 and scrollY 320.
     */
    public final void scrollDown() {
        synchronized (this) {
            if (!ChatCanvas.selectActive) {
                if (this.viewBottom == this.contentHeight)
                    return;
                if (this.viewBottom + PageView.viewHeight <= this.contentHeight) {
                    this.scrollY = this.viewBottom;
                    this.viewBottom += PageView.viewHeight;
                } else {
                    this.viewBottom = this.contentHeight;
                    this.scrollY = (this.contentHeight <= PageView.viewHeight) ? 0 :
                            (this.contentHeight - PageView.viewHeight);
                }
                boolean inCurrent = false;
                int end = 0, idx = 0;
                while (idx + 1 <= PageView.focusables.size() - 1) {
                    end = idx;
                    int y = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(idx + 1)).major)).top;
                    if (y <= this.scrollY) {
                        ++idx;
                    } else if (y < this.viewBottom) {
                        ++idx;
                        inCurrent = true;
                        break;
                    } else {
                        break;
                    }
                }
                if (inCurrent) {
                    PageView.focusIndex = idx;
                } else if (PageView.focusables.size() > 0) {
                    PageView.focusIndex = end;
                }
            }
        }
        ((Canvas) this.canvas).repaint();
    }

    /**
     * With a list open, moves its cursor down. Otherwise looks for the next focus entry on a
     * different row: if that row is above the forward threshold, or the page end is in view, focus
     * moves without scrolling. Otherwise the view scrolls by up to 20 pixels and focus stays, so
     * repeated presses scroll until the row comes within reach.
     */
    public final void focusNext() {
        synchronized (this) {
            if (ChatCanvas.selectActive) {
                ScrollList menu = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major)).list;
                menu.moveDown();
            } else {
                int idx;
                boolean down = false;
                if (PageView.focusIndex != -1 && PageView.focusIndex < PageView.focusables.size() - 1) {
                    idx = PageView.focusIndex;
                    int curY = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(idx)).major)).top, nextY = 0;
                    while (idx + 1 <= PageView.focusables.size() - 1) {
                        nextY = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(idx + 1)).major)).top;
                        if (nextY != curY) {
                            ++idx;
                            down = true;
                            break;
                        }
                        ++idx;
                    }
                    if (down) {
                        // With scrollY 0 and a threshold of 108, a next row at top 90 gets focus
                        // at once, while one at 150 waits until scrollY reaches 60, when 150 <
                        // 168.
                        if (this.viewBottom >= this.contentHeight || nextY < PageView.scrollThresholdFwd + this.scrollY)
                            PageView.focusIndex = idx;
                        if (nextY >= PageView.scrollThresholdFwd + this.scrollY) {
                            down = false;
                        }
                    }
                }
                if (down) {
                    ((Canvas) this.canvas).repaint();
                    return;
                }
                if (this.viewBottom < this.contentHeight) {
                    // Scrolls 20 pixels, or only the remaining distance when 20 or less is left,
                    // so viewBottom never passes contentHeight.
                    if (this.contentHeight - this.viewBottom > 20) {
                        this.scrollY += 20;
                        this.viewBottom += 20;
                    } else {
                        this.scrollY += this.contentHeight - this.viewBottom;
                        this.viewBottom = this.contentHeight;
                    }
                }
                // With nothing focused, the first focus entry gets focus once it comes above the
                // forward threshold.
                if (PageView.focusIndex == -1 && PageView.focusables.size() > 0) {
                    if (((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(0)).major)).top < this.scrollY + PageView.scrollThresholdFwd) {
                        PageView.focusIndex = 0;
                    }
                }
                PageView.statusText = null;
            }
        }
        ((Canvas) this.canvas).repaint();
    }

    /**
     * Mirror of focusNext using the backward threshold: focus moves to the previous row when the
     * view is at the top or that row lies more than the threshold below scrollY. Otherwise the
     * view scrolls up by up to 20 pixels. Unlike focusNext, this method does not ask the canvas to
     * repaint.
     */
    public final void focusPrevious() {
        synchronized (this) {
            if (ChatCanvas.selectActive) {
                ScrollList menu = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major)).list;
                menu.moveUp();
            } else {
                boolean up = false;
                if (PageView.focusIndex > 0) {
                    int idx = PageView.focusIndex;
                    int curY = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(idx)).major)).top, prevY = 0;
                    while (idx - 1 >= 0) {
                        prevY = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(idx - 1)).major)).top;
                        if (prevY != curY) {
                            --idx;
                            up = true;
                            break;
                        }
                        --idx;
                    }
                    if (up && (this.scrollY == 0 || prevY > PageView.scrollThresholdBack + this.scrollY)) {
                        PageView.focusIndex = idx;
                        // Focus moved to a row still well inside the view, so no scrolling is
                        // needed.
                        if (prevY > PageView.scrollThresholdBack + this.scrollY)
                            return;
                    }
                }
                if (this.scrollY == 0)
                    return;
                // Scrolls up 20 pixels, or to the top when 20 or less is left, moving viewBottom
                // by the same amount.
                if (this.scrollY > 20) {
                    this.scrollY -= 20;
                    this.viewBottom -= 20;
                } else {
                    this.viewBottom -= this.scrollY;
                    this.scrollY = 0;
                }
                PageView.statusText = null;
            }
        }
    }

    /**
     * Adds the URL unless it equals the last entry, so reloading a page does not add a duplicate.
     */
    public static void pushHistory(String url) {
        if (PageView.history.size() == 0 || !PageView.history.lastElement().toString().equals(url)) {
            PageView.history.addElement(url);
        }
    }

    /**
     * Drops the current page and returns the one before it: [a, b, c] becomes [a, b] and returns
     * b. With one entry or none it returns null and keeps the list as it is.
     */
    public static String popHistory() {
        if (PageView.history.size() <= 1)
            return null;
        PageView.history.removeElementAt(PageView.history.size() - 1);
        return PageView.history.lastElement().toString();
    }

    /**
     * Scrolls the page left. Returns false when the previous focusable item lies on another row.
     */
    public final boolean scrollLeft() {
        synchronized (this) {
            // While a select list is open, sideways keys are absorbed and nothing moves.
            if (ChatCanvas.selectActive)
                return true;
            if (PageView.focusIndex > 0) {
                int end = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major)).top;
                if (((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex - 1)).major)).top == end) {
                    // Focus moves left only to an entry on the same row that starts right of
                    // scrollX; either way the view then scrolls left by up to 20 pixels.
                    if (this.scrollX < ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex - 1)).major)).left) {
                        --PageView.focusIndex;
                    }
                } else {
                    return false;
                }
            }
            // Scrolls 20 pixels, or back to 0 when 20 or less remains.
            if (this.scrollX > 0) {
                if (this.scrollX - 20 > 0) {
                    this.scrollX -= 20;
                } else {
                    this.scrollX = 0;
                }
            }
        }
        return true;
    }

    /**
     * Scrolls the page right. Returns false when the next focusable item lies on another row
     * or a wide page cannot scroll further.
     */
    public final boolean scrollRight() {
        synchronized (this) {
            if (ChatCanvas.selectActive)
                return true;
            // On the same row, focus moves right when the end of the next entry's range lies left
            // of the right edge of the view.
            if (PageView.focusIndex < PageView.focusables.size() - 1) {
                int end = ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex)).major)).top;
                if (((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex + 1)).major)).top == end) {
                    if (this.scrollX + PageView.contentWidth >
                            ((PageItem) PageView.items.elementAt(((ItemInfo) PageView.focusables.elementAt(PageView.focusIndex + 1)).minor)).right) {
                        ++PageView.focusIndex;
                    }
                } else {
                    return false;
                }
            }
            if (PageView.maxLineWidth > PageView.contentWidth) {
                // Example: maxLineWidth 300, contentWidth 163 and scrollX 120 leave 17, so the
                // view moves 17 to scrollX 137; the next call finds 0 left and returns false.
                int remaining = PageView.maxLineWidth - this.scrollX - PageView.contentWidth;
                if (20 < remaining) {
                    this.scrollX += 20;
                } else if (remaining != 0) {
                    this.scrollX += remaining;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts a new spinner thread each call; any earlier thread stops at its next check because
     * the field no longer refers to it.
     */
    public final synchronized void startSpinner() {
        this.spinnerActive = true;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Clearing the field lets run's loop end after its current one-second sleep, so the animation
     * may go on for up to one more frame.
     */
    public final synchronized void stopSpinner() {
        this.spinnerActive = false;
        this.thread = null;
    }

    /**
     * Advances the spinner frame once per second, wrapping from 31 back to 28, and repaints only
     * the spinner's area until stopSpinner or startSpinner replaces the thread reference.
     */
    public final void run() {
        Thread thisThread = Thread.currentThread();
        try {
            while (thisThread == this.thread) {
                if (this.cursorFrame == 31)
                    this.cursorFrame = 28;
                else
                    ++this.cursorFrame;
                ((Canvas) this.canvas).repaint(PageView.contentWidth,
                        ChatCanvas.screenHeight - 2 * this.lineHeight,
                        PageView.contentWidth + 12,
                        ChatCanvas.screenHeight - 2 * this.lineHeight + 12);
                Thread.sleep(1000L);
            }
        } catch (Exception e) {
        }
    }

    static {
        // Copies the screen size and measuring font from ChatCanvas when the class loads, before
        // the first constructor uses them, and creates the history list.
        PageView.screenWidth = ChatCanvas.screenWidth;
        PageView.screenHeight = ChatCanvas.screenHeight;
        PageView.title = "";
        PageView.font = ChatCanvas.measureGraphics.getFont();
        PageView.history = new Vector();
    }
}
