/*
 * Lays out a page that arrives in htmlLines, one tag or text run per entry, as positioned items,
 * then draws, scrolls and navigates them. layout walks the lines once, moving a pen across
 * (lineLeft, lineRight) and down (currentMaxHeight), and appends to layoutItems, links,
 * highlightBoxes and imageRequests. onImageLoaded then fills in images one download at a time.
 * paint, the scroll and focus methods and activateFocused read those vectors: focusIndex picks a
 * link, and that link's col and row bound a range of layoutItems. Many fields are static, so every
 * instance shares one page state, and a separate thread animates the busy spinner between start
 * and stop.
 */
package bmir.browser2;

import java.util.Vector;

import bmir.browser2.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser2.com.projectgoth.Roshan.MessageListener;
import bmir.browser2.com.projectgoth.Roshan.RoshanUtils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ========================================================
// HtmlPageView (browser view with layout + rendering)
// ========================================================
public final class HtmlPageView implements Runnable {

    // ===== Shared layout data =====
    public static Vector layoutItems;

    // ===== Browser page data =====
    private static RequestBuilder currentForm;
    /**
     * One RequestBuilder per closed form, in document order. A button stores forms.size() when it
     * is laid out, and that equals its form's position once the form is appended at </form>.
     * layout appends here but never clears it; only the constructor creates it empty.
     */
    private static Vector forms;
    /**
     * Background rectangles for text inside a div that has a background-color. They are added in
     * layout order, top to bottom, and paint relies on that: it stops at the first box whose top
     * is below visibleBottom.
     */
    private static Vector highlightBoxes;

    /**
     * Copied once when the class is initialised. Later changes to ChatCanvas.screenWidth or
     * screenHeight do not reach these copies.
     */
    public static int screenWidth = ChatCanvas.screenWidth;
    public static int screenHeight = ChatCanvas.screenHeight;

    /**
     * Widest image extent seen during layout. When it exceeds textWidth, scrollRight can move
     * scrollX and paint draws the horizontal arrows.
     */
    private static int contentWidth;
    /**
     * Height of one text row, the font height plus 2. paint also uses it as the vertical offset of
     * the content below the title bar, and as the height of the status line at the bottom.
     */
    private int lineHeight;
    /**
     * Width available for wrapping text, measured from x 0. The 11 + 2 pixels at the right are
     * kept free for the scroll arrows.
     */
    private static int textWidth;
    /**
     * Height of the scrollable area and the step used by scrollUp and scrollDown: the screen minus
     * one title row and one status row.
     */
    private static int viewHeight;
    public static int linesPerPage;
    private static String pageTitle = "";
    /**
     * Text for the bottom status line. paint sets it while it draws a focused item, and focusNext
     * and focusPrevious clear it, so it describes whichever item paint found focused last.
     */
    public static String statusText;
    /**
     * Vertical scroll offset in content pixels. Together with visibleBottom it is the window
     * [scrollY, visibleBottom] that the scroll and focus methods reason about.
     */
    private int scrollY = 0;
    /**
     * Content y of the lower edge of the visible window. paint stops drawing at the first item
     * whose top lies below it, and scrollDown returns early once it equals contentHeight.
     */
    private int visibleBottom = 0;
    /**
     * Horizontal scroll offset in content pixels. It stays between 0 and contentWidth - textWidth,
     * and it only moves when images make the content wider than the text column.
     */
    private int scrollX = 0;

    /**
     * Input to layout. Each entry is a pre-split HTML fragment: a single tag such as "<br>" or
     * "</a>", or a run of text. layout sets each entry to null after reading it, so one list can
     * be laid out only once.
     */
    public static Vector htmlLines;
    /**
     * Focusable elements in document order. Each entry's col is the index of its first layout item
     * and its row the index of its last, and focusIndex indexes this vector.
     */
    private static Vector links;

    /**
     * Content y reached by the last finished line or block. scrollDown and focusNext use it as the
     * scrolling limit.
     */
    private int contentHeight = 0;
    /**
     * Page background fill. layout resets it to white, and a body bgcolor attribute overrides it.
     */
    private int bgColor = 0xFFFFFF;
    private Image backgroundImage;
    private boolean stretchBackground = false;
    /**
     * Queued downloads, each a TagNode whose field 1 holds the image URL and field 2 the index of
     * the target layout item, or -1 for the page background. onImageLoaded walks this list in
     * order.
     */
    private Vector imageRequests;

    // Font shared by all text measurements
    private static Font font = ChatCanvas.measureGraphics.getFont();

    /**
     * Content offsets below scrollY that decide whether focus may move without scrolling.
     * focusPrevious only moves focus to a row lower than scrollY + scrollTriggerUp, and focusNext
     * only to a row higher than scrollY + scrollTriggerDown.
     */
    private static int scrollTriggerUp;
    private static int scrollTriggerDown;
    /**
     * Index into links of the focused element, or -1 when nothing is focused. activateFocused,
     * confirmSelection, updateFieldValue and the open drop-down path index links with it directly,
     * so they require it to be a valid index.
     */
    private static int focusIndex;
    /**
     * Vertical step for one row of form controls, and the height given to text boxes, buttons,
     * checkboxes and drop-down lists.
     */
    public static int lineSpacing;
    private static CachedLayout cachedLayout;

    // ===== Dependencies =====
    private ChatCanvas canvas;
    /**
     * Receives requestImage(url, target) for each queued image. The target is the layout item
     * index stored in the request, or -1 for the background.
     */
    private MessageListener imageLoader;

    // ===== Thread state (busy spinner / repaint thread) =====
    private volatile Thread repaintThread = null;
    /**
     * Index of the emoticon pixel frame used for the spinner. run cycles it through 28, 29, 30 and
     * 31.
     */
    private int spinnerFrame = 28;
    /**
     * True between start and stop. While it is set, paint draws the spinner and uses pixel stamp
     * 33 instead of 37 for images that have not arrived yet.
     */
    private boolean busy = false;

    /**
     * Base for resolving relative href and form action values during layout.
     */
    public static String baseUrl;
    /**
     * Stack of visited entries. pushHistory skips a repeat of the top entry, and popHistory
     * discards the top entry and returns the one below it.
     */
    public static Vector history = new Vector();

    /**
     * Creates the shared page vectors afresh and derives the layout metrics from the font height.
     * Because these vectors are static, constructing a second view replaces the page state seen
     * through any earlier instance.
     */
    public HtmlPageView(ChatCanvas canvas, MessageListener imageLoader) {
        this.canvas = canvas;
        this.imageLoader = imageLoader;

        htmlLines = new Vector();
        links = new Vector();
        highlightBoxes = new Vector();
        imageRequests = new Vector();

        // Example: with a font height of 14, lineHeight is 16. The same value is computed for
        // lineSpacing below.
        lineHeight = font.getHeight() + 2;

        cachedLayout = null;
        focusIndex = -1;
        currentForm = null;
        forms = new Vector();

        layoutItems = new Vector();

        // Text wraps only within the left column; the arrow indicators
        // occupy the right edge of the screen.
        textWidth = screenWidth - 11 - 2;

        // Example: a screen height of 320 with lineHeight 16 gives viewHeight 288.
        viewHeight = screenHeight - 2 * lineHeight;
        lineSpacing = font.getHeight() + 2;

        // Integer arithmetic divides first. With a free height of 288: 288 / 5 = 57, so
        // scrollTriggerDown is 171 and scrollTriggerUp, shifted left once to double it, is 114,
        // about three fifths and two fifths of the view.
        scrollTriggerDown = (screenHeight - 2 * lineHeight) / 5 * 3;
        scrollTriggerUp = (screenHeight - 2 * lineHeight) / 5 << 1;
        // Example: (320 - 48) / 16 = 17 rows per page.
        linesPerPage = (screenHeight - 3 * lineHeight) / lineSpacing;
        pageTitle = "";
    }


    /**
     * Replaces the vector instead of clearing it, so a reference that a caller still holds to the
     * old vector keeps its entries.
     */
    public static void clearHistory() {
        history = new Vector();
    }

    // Split a tag's raw attribute string into individual "name=value" tokens.
    // Quoted values may contain spaces; a token ends when its accumulated
    // quote count is even.
    private static Vector parseTagAttributes(String tag) {
        // Example: cleaning turns the tag text <input value="a b"> into input value="a b". The
        // token value="a carries one quote, an odd count, so it is held in accu. The next token b"
        // brings the count to two, so the single token value="a b" is emitted. A quote left
        // unbalanced at the end keeps the trailing text in accu, and that text is not returned.
        Vector result = new Vector(1);

        // Collapsing "= " keeps name= "x" together, so a space after the equals sign does not
        // split off the value.
        String cleaned = RoshanUtils.replaceAll(tag, "= ", "=");
        cleaned = RoshanUtils.replaceAll(cleaned, "<", "");
        // "/>" is rewritten before ">" is removed; if it were not, a self-closing tag would leave
        // a stray "/" in its last attribute token.
        cleaned = RoshanUtils.replaceAll(cleaned, "/>", ">");
        cleaned = RoshanUtils.replaceAll(cleaned, ">", "");

        String accu = "";
        int quotes = 0;
        int pos = 1;
        String word;
        while ((word = RoshanUtils.getToken(cleaned, pos, ' ', true)) != null) {
            quotes += RoshanUtils.countQuotes(word);

            if (accu.length() > 0) accu += (" " + word);
            else accu = word;

            // A running count, not a per-word count, is tested, so a quoted value may span any
            // number of space-separated words.
            if (quotes % 2 == 0) {
                result.addElement(accu);
                accu = "";
            }
            pos++;
        }

        return result;
    }

    // Parse a numeric size attribute; malformed or negative values yield the fallback
    private static int parseSizeAttribute(String text, int fallback) {
        try {
            // Example: " 12 " gives 12, "-3" gives the fallback, and "50%" throws
            // NumberFormatException and so also gives the fallback.
            int n = Integer.parseInt(text.trim());
            return (n < 0) ? fallback : n;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    // Lay out the fetched HTML lines into positioned items; g supplies the fonts and colours of the text runs
    public final void layout(Graphics g) {
        // The whole pass holds the lock on this view, the same lock that onImageLoaded, the scroll
        // and focus methods and the input handlers take, so none of them sees a half-built
        // layoutItems.
        synchronized (this) {
            bgColor = 0xFFFFFF;
            // The image counters are restarted here and recomputed after the loop from
            // imageRequests.size().
            ChatCanvas.totalImages = 0;
            ChatCanvas.loadedImages = 0;

            // Only layoutItems is replaced here. Items added to links, highlightBoxes,
            // imageRequests and forms store indices into this new vector.
            layoutItems = new Vector();
            focusIndex = -1;

            // lineRight is the x where the next word would start on the current line; lineLeft is
            // the x where the next emitted text item begins. Both start at the 2-pixel margin.
            int lineRight = 2;
            int lineLeft = 2;

            int colorFore = 0;
            int colorSpan = 0;
            // 0xFFFFFFFF, which is -1 as an int, means "no colour given". paint also skips
            // highlight boxes whose colour is -1.
            int colorDiv = 0xFFFFFFFF;
            int colorBlock = 0xFFFFFFFF;

            // currentMaxHeight is the content y of the current line's top. bookmarkY is that
            // line's height so far, grown to the tallest font used on it and added to
            // currentMaxHeight when the line ends.
            int currentMaxHeight = 0;
            int bookmarkY = 0;

            boolean isCenter = false;
            int imgHeight = 0;
            int imgWidth = 0;
            // While imgOffsetY is greater than currentMaxHeight, a floating image occupies the
            // left edge, and new lines start at floatX, its width plus horizontal spacing, instead
            // of at 2.
            int imgOffsetY = 0;
            int floatX = 0;

            String href = null;
            // tagId and tagType carry the id and type attributes of a <tag> element into its link
            // entry.
            String tagId = null;
            int tagType = 0;

            // Inside a <select> element
            boolean isList = false;

            boolean isLink = false;

            // Toggle up and down with the opening and closing div tag
            boolean isDiv = false;

            contentWidth = 0;

            // Start rendering
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            synchronized (this) {

                boolean isHead = false;
                boolean isTitle = false;
                // Words gathered for the current line but not yet emitted as a text item.
                String previousLine = "";
                // Collects the text between <title> and </title>, and is also reused for the body
                // text between <textarea> and </textarea>. Each new text line overwrites it, so
                // only the last line is kept.
                String title = null;
                Cell currentLink = null;
                // The highlight box being built for the current line inside a div with a
                // background colour. It is added to highlightBoxes when the line is emitted.
                Highlight orange = null;
                currentForm = null;

                ListMenu listMenu = null;
                Choice comboBoxChoice = null;
                WrappedText comboBox = null;

                // Render each line of HTML
                for (int lineIndex = 0; lineIndex < htmlLines.size(); lineIndex++) {
                    String currentLine = (String) htmlLines.elementAt(lineIndex);
                    // Setting the entry to null drops each source line as soon as it is consumed.
                    // Calling layout again on the same list would then fail on the null entries.
                    htmlLines.setElementAt(null, lineIndex); // free up memory
                    currentLine = currentLine.trim();

                    if (currentLine.length() == 0) continue;

                    // Each of these closing markers ends head mode. Because this test comes first,
                    // a line ending in </html> is never treated as text.
                    if (currentLine.endsWith("</html>") || currentLine.equals("</head>") || currentLine.equals("</body>")) isHead = false;

                    else if (currentLine.equals("<html>")) isHead = true;
                    else if (currentLine.equals("<title>")) isTitle = true;
                    else if (currentLine.equals("</title>")) {
                        // pageTitle is taken from the last text line seen after <title>, or null
                        // when none arrived.
                        pageTitle = title;
                        title = null;
                        isTitle = false;
                    } else if (currentLine.equals("</textarea>")) {
                        // The text area's body is whatever text line was last collected after
                        // <textarea>, since the <textarea branch set isTitle. This branch requires
                        // comboBox to have been created by that opening tag.
                        comboBox.body = title;
                        title = null;
                        isTitle = false;

                        // When no alt attribute was given, the field name doubles as the prompt
                        // shown in the input box.
                        if (comboBox.hint == null) {
                            comboBox.hint = comboBox.title;
                        }

                        // Text area
                        FormField field = new FormField();
                        field.textArea = comboBox;
                        field.kind = 8;
                        field.left = 2;
                        field.top = currentMaxHeight;
                        // The width comes from padding, which the cols attribute sets only for the
                        // values 5, 7 and 10. The height is one lineSpacing per row, for example 4
                        // rows × 16 = 64 pixels.
                        field.right = comboBox.padding + 2;
                        field.bottom = currentMaxHeight + comboBox.maxLines * lineSpacing;
                        layoutItems.addElement(field);

                        currentMaxHeight += (comboBox.maxLines * lineSpacing);
                        comboBox = null;
                    } else if (currentLine.equals("<b>") || currentLine.equals("<strong>") || currentLine.equals("<em>")) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    else if (currentLine.equals("<big>")) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    else if (currentLine.equals("<u>")) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                    else if (currentLine.equals("</u>") || currentLine.equals("</i>") || currentLine.equals("</b>") || currentLine.equals("</big>") || currentLine.equals("</small>") || currentLine.equals("<small>") || currentLine.equals("</strong>") || currentLine.equals("</em>")) {
                        // Every closing inline style returns to plain small text in the div
                        // colour, or the paragraph colour, so styles do not nest. In <b><i>x</i>
                        // y</b>, the word y is laid out plain.
                        if (isDiv && colorDiv != 0xFFFFFFFF) g.setColor(colorDiv);
                        else g.setColor(colorFore);
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    } else if (currentLine.equals("<i>")) g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
                    else if (currentLine.equals("<center>")) isCenter = true;
                    else if (currentLine.equals("</center>")) {
                        // Unroll the last rows and horizontally center the elements
                        // Only apply the centering if they are on the same line (currentMaxHeight)
                        int elementPosition = layoutItems.size() - 1;
                        while ((isCenter)
                                && (elementPosition >= 0)
                                && (((FormField) layoutItems.elementAt(elementPosition)).kind == 1
                                || ((FormField) layoutItems.elementAt(elementPosition)).kind == 7)
                                && ((FormField) layoutItems.elementAt(elementPosition)).top == currentMaxHeight) {
                            ((FormField) layoutItems.elementAt(elementPosition)).left += (textWidth - lineRight) / 2;
                            elementPosition--;
                        }
                        isCenter = false;
                    }

                    else if (currentLine.equals("</form>")) {
                        // Appending here turns the forms.size() value stored by this form's
                        // buttons into a valid index.
                        forms.addElement(currentForm);
                        currentForm = null;

                    }

                    else if (currentLine.equals("</div>")) {
                        // Leaving a div clears both colours, so no further highlight boxes are
                        // started, and restores the paragraph text colour.
                        isDiv = false;

                        colorBlock = 0xFFFFFFFF;
                        colorDiv = 0xFFFFFFFF;
                        g.setColor(colorFore);
                    } else if (currentLine.equals("</p>")) {
                        // Example: currentMaxHeight 100 and bookmarkY 14 give 114. If a float ends
                        // at imgOffsetY 150, the next paragraph starts at 150 instead, below the
                        // image.
                        lineLeft = 2;
                        lineRight = 2;

                        // Text wrapping: if the image floats big push the text below it, otherwise the text flows next to it
                        if (imgOffsetY > 0 && imgOffsetY > currentMaxHeight + bookmarkY) currentMaxHeight = imgOffsetY;
                        else currentMaxHeight += bookmarkY;

                        contentHeight = currentMaxHeight;
                        // The current font height becomes the minimum height of the next line, so
                        // an empty paragraph still advances by one row.
                        bookmarkY = g.getFont().getHeight();
                        imgHeight = 0;
                        imgOffsetY = 0;
                        g.setColor(0, 0, 0);
                    } else if (currentLine.equals("</a>")) {
                        // Rebuilding the font with STYLE_PLAIN and the current size drops the
                        // underline set at <a> but keeps a size from <big>.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(colorFore);
                        // The link covers layout items col through row. col was fixed at <a> as
                        // the index the first text item would get, and row is the last item added,
                        // so text wrapped over several lines stays one link. This branch requires
                        // a preceding <a> or <tag>.
                        currentLink.row = layoutItems.size() - 1;
                        links.addElement(currentLink);
                        currentLink = null;
                        href = null;
                        isLink = false;
                    } else if (currentLine.equals("</span>")) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        if (isDiv && colorDiv != 0xFFFFFFFF) g.setColor(colorDiv);
                        else g.setColor(colorFore);
                    } else if (currentLine.equals("</tag>")) {
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(colorFore);
                        // As with </a>, the link range ends at the last item added. tagId and
                        // tagType are cleared so the next <tag> starts with no leftovers.
                        currentLink.row = layoutItems.size() - 1;
                        links.addElement(currentLink);
                        currentLink = null;
                        tagId = null;
                        tagType = 0;
                        isLink = false;
                        href = null;
                    } else if (isHead) {
                        // Head mode drops just one line, the one right after <html>, and then
                        // turns itself off.
                        isHead = false;
                        continue; // skip the line following <html>
                    } else if (isTitle) {
                        title = currentLine;
                    } else if (currentLine.equals("<br>")) {
                        // If the next line still starts beside a floating image, it is indented to
                        // floatX. Example: currentMaxHeight 40 + bookmarkY 14 = 54 < imgOffsetY
                        // 104, so the line starts at floatX.
                        if (currentMaxHeight + bookmarkY < imgOffsetY) {
                            lineLeft = floatX;
                            lineRight = floatX;
                        } else {
                            lineLeft = 2;
                            lineRight = 2;
                        }
                        currentMaxHeight += bookmarkY;
                        bookmarkY = g.getFont().getHeight();
                        contentHeight = currentMaxHeight;

                    } else if (currentLine.startsWith("</")) {
                        if (currentLine.equals("</option>")) {
                            // End of tag: <option> Dropbox item
                            listMenu.items.addElement(comboBoxChoice);
                            comboBoxChoice = null;
                        } else if (currentLine.equals("</select>")) {
                            isList = false;
                            // All options are known at this point, so the list can position itself
                            // on the selected entry.
                            listMenu.scrollToSelection();

                            // Registering the link before adding the item makes col and row both
                            // equal the index that the drop-down item gets three steps below.
                            currentLink = new Cell(layoutItems.size(), layoutItems.size());
                            links.addElement(currentLink);

                            // Records the index of the layout item that belongs to the current
                            // form, in the same way for every focusable control.
                            if (currentForm != null) currentForm.addHiddenIndex(layoutItems.size());

                            // Add a ComboBox
                            FormField field = new FormField();
                            field.listMenu = listMenu;
                            field.kind = 6;
                            field.left = lineLeft;
                            field.top = currentMaxHeight;
                            field.right = lineLeft + listMenu.width;
                            field.bottom = currentMaxHeight + lineSpacing;
                            layoutItems.addElement(field);

                            listMenu = null;
                            lineRight = 2;
                            lineLeft = 0;


                            // A drop-down list takes a full row, so the next content starts one
                            // lineSpacing lower.
                            currentMaxHeight += lineSpacing;
                            contentHeight = currentMaxHeight;
                            bookmarkY = g.getFont().getHeight();
                            imgHeight = 0;
                            imgOffsetY = 0;
                        }
                    } else if (currentLine.startsWith("<")) {
                        // 0: Tag Name, 1...N: Attributes
                        Vector tags = parseTagAttributes(currentLine);

                        if (currentLine.startsWith("<textarea")) {
                            comboBox = new WrappedText();

                            // Switching on title collection makes the text lines up to </textarea>
                            // land in title, where the closing branch reads them as the body.
                            isTitle = true;
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("name=")) {
                                    comboBox.title = tagmem.substring(6, tagmem.length() - 1); // Hidden Field Name
                                } else if (tagmem.toLowerCase().startsWith("rows=")) {
                                    comboBox.maxLines = parseSizeAttribute(tagmem.substring(6, tagmem.length() - 1), comboBox.maxLines);
                                } else if (tagmem.toLowerCase().startsWith("cols=")) {
                                    int cols = parseSizeAttribute(tagmem.substring(6, tagmem.length() - 1), 0);
                                    // Only 5, 7 and 10 columns are recognised. With textWidth 227
                                    // they give paddings of 113, 168 (227 / 4 = 56, × 3) and 223.
                                    if (cols == 5) comboBox.padding = textWidth / 2;
                                    else if (cols == 7) comboBox.padding = (textWidth / 4 * 3);
                                    else if (cols == 10) comboBox.padding = textWidth - 4;
                                } else if (tagmem.toLowerCase().startsWith("alt=")) {
                                    comboBox.hint = tagmem.substring(5, tagmem.length() - 1);
                                } else if (tagmem.toLowerCase().startsWith("size=")) {
                                    comboBox.width = parseSizeAttribute(tagmem.substring(6, tagmem.length() - 1), comboBox.width);
                                }
                            }

                            // The text area item is only added at </textarea>, so
                            // layoutItems.size() here is its future index, as long as nothing else
                            // is appended in between.
                            if (currentForm != null) currentForm.addHiddenIndex(layoutItems.size());

                            currentLink = new Cell(layoutItems.size(), layoutItems.size());
                            links.addElement(currentLink);


                            continue;
                        } else if (currentLine.startsWith("<div")) {
                            // Declarations are consumed left to right by cutting at each ';'.
                            // Example: color:#123456;background-color:#654321" sets colorDiv,
                            // leaves background-color:#654321", and the next pass finds no ';',
                            // drops the closing quote, and ends the loop with p = -1.
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                int p = 0;
                                if (tagmem.toLowerCase().startsWith("style=\"")) {
                                    tagmem = tagmem.substring(7);
                                    do {
                                        tagmem = tagmem.trim();
                                        if (tagmem.startsWith("color:")) {
                                            if ((p = tagmem.indexOf(";")) != -1) {
                                                colorDiv = RoshanUtils.parseColor(tagmem.substring(6, p));
                                                tagmem = tagmem.substring(p + 1, tagmem.length());
                                            } else {
                                                colorDiv = RoshanUtils.parseColor(tagmem.substring(6, tagmem.length() - 1));
                                            }

                                        } else if (tagmem.startsWith("background-color:")) {
                                            if ((p = tagmem.indexOf(";")) != -1) {
                                                colorBlock = RoshanUtils.parseColor(tagmem.substring(17, p));
                                                tagmem = tagmem.substring(p + 1, tagmem.length());

                                            } else {
                                                colorBlock = RoshanUtils.parseColor(tagmem.substring(17, tagmem.length() - 1));
                                            }

                                        } else if (tagmem.startsWith("display:")) {
                                            // block or none
                                            String display;
                                            if ((p = tagmem.indexOf(";")) != -1) {
                                                display = tagmem.substring(8, p);
                                                tagmem = tagmem.substring(p + 1, tagmem.length());
                                            } else {
                                                display = tagmem.substring(8, tagmem.length() - 1);
                                            }
                                            display.equals("block");
                                        } else if ((p = tagmem.indexOf(";")) != -1) {
                                            // Skip an unsupported property
                                            tagmem = tagmem.substring(p + 1, tagmem.length());
                                        }

                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception e) {
                                        }

                                    } while (p != -1);
                                }
                            }

                            // The div colour applies at once to following text, and closing inline
                            // styles and </span> restore to it while the div is open.
                            if (colorDiv != 0xFFFFFFFF) g.setColor(colorDiv);
                            else g.setColor(colorFore);

                            // Only a background colour turns on highlight boxes; a div with only a
                            // text colour changes the colour but adds no boxes.
                            if (colorBlock != 0xFFFFFFFF) isDiv = true;

                            continue;

                        }
                        // Header Information
                        else if (currentLine.startsWith("<body")) {
                            isHead = false;
                            // Opening the body resets the paragraph text colour to black.
                            colorFore = 0x000000;
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);

                                if (tagmem.toLowerCase().startsWith("bgcolor=")) {
                                    // The value starts after bgcolor=" (9 characters) and stops
                                    // before the closing quote.
                                    bgColor = RoshanUtils.parseColor(tagmem.substring(9, tagmem.length() - 1));
                                } else if (tagmem.toLowerCase().startsWith("background=")) {
                                    // A background request uses -1 as its target index, which
                                    // onImageLoaded routes to backgroundImage instead of a layout
                                    // item.
                                    TagNode spare = new TagNode((short) 999);
                                    spare.addEntry(new TagField((short) 1, tagmem.substring(12, tagmem.length() - 1)));
                                    spare.addEntry(new TagField((short) 2, -1));
                                    imageRequests.addElement(spare);
                                    ChatCanvas.totalImages++;

                                } else if (tagmem.toLowerCase().equals("stretched")) {
                                    // A bare stretched attribute makes paint scale the background
                                    // to the full screen instead of centring it.
                                    stretchBackground = true;

                                }
                            }

                            continue;
                        } else if (currentLine.startsWith("<p")) {
                            // Each paragraph starts black. A colour is read only when color is the
                            // first declaration in the style attribute, starting after the 13
                            // characters of style="color:.
                            colorFore = 0x000000;
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("style=\"color:")) {
                                    colorFore = RoshanUtils.parseColor(tagmem.substring(13, tagmem.length() - 1));
                                }
                            }
                            g.setColor(colorFore);

                            continue;
                        } else if (currentLine.startsWith("<span")) {
                            // A span's colour lasts until </span> or a closing inline style.
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("style=\"color:")) {
                                    colorSpan = RoshanUtils.parseColor(tagmem.substring(13, tagmem.length() - 1));
                                }
                            }
                            g.setColor(colorSpan);

                            continue;
                        } else if (currentLine.startsWith("<a")) {
                            // isLink makes the following text items kind 7 instead of 1, which
                            // activateFocused treats as followable.
                            isLink = true;

                            g.setColor(0, 0, 0xFF);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("href=")) {
                                    // The href is resolved against baseUrl and stored on the link
                                    // as its label.
                                    href = RoshanUtils.resolveUrl(tagmem.substring(6, tagmem.length() - 1), baseUrl);
                                }
                            }

                            // col and row both start at the index the next item will get. The link
                            // is only added to links at </a>, after its row has been moved to the
                            // last text item.
                            currentLink = new Cell(layoutItems.size(), layoutItems.size());
                            currentLink.label = href;

                            continue;
                        } else if (currentLine.startsWith("<tag")) {
                            isLink = true;

                            g.setColor(0, 0, 0xFF);
                            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                // A <tag> href is stored as written, without resolving against
                                // baseUrl.
                                if (tagmem.toLowerCase().startsWith("id=")) tagId = tagmem.substring(4, tagmem.length() - 1);
                                else if (tagmem.toLowerCase().startsWith("type=")) tagType = Integer.parseInt(tagmem.substring(6, tagmem.length() - 1));
                                else if (tagmem.toLowerCase().startsWith("href=")) href = tagmem.substring(6, tagmem.length() - 1);
                            }
                            currentLink = new Cell(layoutItems.size(), layoutItems.size());
                            // The type ends up in flags, which activateFocused uses to choose
                            // which values it returns; the id goes to hint.
                            currentLink.flags = tagType;
                            currentLink.hint = tagId;
                            currentLink.label = href;
                            continue;
                        } else if (currentLine.startsWith("<img")) {
                            String imgUrl = "";
                            int alignment = 0;
                            boolean isFloating = false;
                            int vspace = 0;
                            int hspace = 0;
                            // bookmarkY is set to 0 so the image, not the previous font height,
                            // determines how far this line advances.
                            bookmarkY = 0;
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("src=")) {
                                    imgUrl = tagmem.substring(5, tagmem.length() - 1);
                                } else if (!isCenter && tagmem.toLowerCase().startsWith("style=\"float:")) {
                                    isFloating = true;
                                    if (tagmem.toLowerCase().indexOf("right") != -1) alignment = 2;
                                } else if (tagmem.toLowerCase().startsWith("hspace=")) {
                                    hspace = parseSizeAttribute(tagmem.substring(8, tagmem.length() - 1), 0);
                                } else if (tagmem.toLowerCase().startsWith("vspace=")) {
                                    vspace = parseSizeAttribute(tagmem.substring(8, tagmem.length() - 1), 0);
                                } else if (tagmem.toLowerCase().startsWith("width=")) {
                                    // Width and height keep their previous values when the
                                    // attribute is missing or unparsable. imgHeight is cleared at
                                    // </p>, after a select and when a float ends, but imgWidth
                                    // carries over from earlier images.
                                    imgWidth = parseSizeAttribute(tagmem.substring(7, tagmem.length() - 1), imgWidth);
                                } else if (tagmem.toLowerCase().startsWith("height=")) {
                                    imgHeight = parseSizeAttribute(tagmem.substring(8, tagmem.length() - 1), imgHeight);
                                }
                            }

                            if (imgWidth > contentWidth) contentWidth = imgWidth + hspace * 2;

                            // Queue the image for download; its layout item is filled in when it arrives
                            TagNode spare = new TagNode((short) 999);
                            spare.addEntry(new TagField((short) 1, imgUrl));
                            // Every branch below appends exactly one image item, so
                            // layoutItems.size() here is the index of that item; onImageLoaded
                            // writes the downloaded image there.
                            spare.addEntry(new TagField((short) 2, layoutItems.size()));
                            imageRequests.addElement(spare);

                            // If Image too big for the screen, place on a baseline
                            if (imgWidth > textWidth) {
                                // An image wider than the text column starts at x = hspace, and
                                // the page gets horizontal scrolling when contentWidth ends up
                                // beyond textWidth. Example with textWidth 227: a width of 300
                                // takes this branch, 100 takes the next one (at most 113) unless
                                // centred, and 150 takes the last.
                                layoutItems.addElement(makeImageItem(null, hspace, currentMaxHeight + vspace, 0, imgWidth, imgHeight));

                                currentMaxHeight += imgHeight + vspace * 2;
                            } else if (imgWidth <= textWidth / 2 && !isCenter) {
                                // Small image: may float so the text flows next to it
                                layoutItems.addElement(makeImageItem(null, hspace, currentMaxHeight + vspace, (isCenter) ? 1 : alignment, imgWidth, imgHeight));

                                // A floating image does not advance currentMaxHeight; instead the
                                // following lines are indented beside it. Example:
                                // currentMaxHeight 40, height 60 and vspace 2 give imgOffsetY 104,
                                // and width 50 with hspace 3 gives floatX 56.
                                if (isFloating) {
                                    imgOffsetY = currentMaxHeight + imgHeight + vspace * 2;
                                    floatX = imgWidth + hspace * 2;
                                    lineLeft = floatX;
                                    lineRight = floatX;
                                } else currentMaxHeight += imgHeight + vspace * 2;
                            } else {
                                // Big image, on base line
                                layoutItems.addElement(makeImageItem(null, hspace, currentMaxHeight + vspace, (isCenter) ? 1 : alignment, imgWidth, imgHeight));
                                currentMaxHeight += imgHeight + vspace * 2;
                            }

                            // This running count is overwritten after the loop by
                            // imageRequests.size().
                            ChatCanvas.totalImages++;
                            continue;
                        } else if (currentLine.startsWith("<form")) {
                            // A form with no method attribute defaults to get; a given method is
                            // lower-cased.
                            String type = "get";
                            String url = "";

                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("method=")) {
                                    type = tagmem.substring(8, tagmem.length() - 1).toLowerCase();
                                } else if (tagmem.toLowerCase().startsWith("action=")) {
                                    url = RoshanUtils.resolveUrl(tagmem.substring(8, tagmem.length() - 1), baseUrl);
                                }
                            }

                            // Fields that follow register with this builder until </form> stores
                            // it in forms.
                            currentForm = new RequestBuilder(type, url);
                            continue;

                        }
                        else if (currentLine.startsWith("<input")) {
                            String type = "";
                            String name = "";
                            String value = "";
                            String hint = "";
                            // A width of 5 selects the half-width box when no size attribute is
                            // given.
                            int width = 5;
                            boolean isSelected = false;

                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("type=")) type = tagmem.substring(6, tagmem.length() - 1);
                                else if (tagmem.toLowerCase().startsWith("name=")) name = tagmem.substring(6, tagmem.length() - 1);
                                else if (tagmem.toLowerCase().startsWith("value="))  value = tagmem.substring(7, tagmem.length() - 1);
                                else if (tagmem.toLowerCase().equals("checked")) isSelected = true;
                                else if (tagmem.toLowerCase().startsWith("alt=")) hint = tagmem.substring(5, tagmem.length() - 1);
                                else if (tagmem.toLowerCase().startsWith("size="))  width = parseSizeAttribute(tagmem.substring(6, tagmem.length() - 1), width);
                            }

                            if (type.length() == 0) type = "text";

                            // A hidden input only becomes a parameter inside a form. Outside one,
                            // it reaches the final branch, which adds nothing for types other than
                            // checkbox.
                            if (type.equals("hidden") && currentForm != null) {
                                currentForm.params.addElement(new HiddenInput(name, value));
                                continue;
                            }

                            if (type.equals("text") || type.equals("password")) {
                                // Text box or password box

                                boolean isPassword = false;
                                if (type.equals("password")) isPassword = true;

                                int cmTextBoxWidth;
                                // Example with textWidth 227: size 5 gives 113, size 7 gives 168,
                                // and any other size gives 223.
                                if (width == 5) cmTextBoxWidth = textWidth / 2;
                                else if (width == 7) cmTextBoxWidth = (textWidth / 4 * 3);
                                else cmTextBoxWidth = textWidth - 4;

                                // col and row both equal the index of the field added below.
                                currentLink = new Cell(layoutItems.size(), layoutItems.size());
                                links.addElement(currentLink);


                                if (currentForm != null) currentForm.addHiddenIndex(layoutItems.size());


                                FormField field = new FormField();
                                // The password flag is passed to PasswordInput, and paint reads it
                                // back as masked to show asterisks.
                                field.passwordInput = new PasswordInput(name, value, hint, isPassword);
                                field.kind = 4;
                                field.left = lineLeft;
                                field.top = currentMaxHeight;
                                field.right = lineLeft + cmTextBoxWidth;
                                field.bottom = currentMaxHeight + lineSpacing;
                                layoutItems.addElement(field);

                            } else if (type.equals("submit") || type.equals("reset")) {
                                // Button
                                currentLink = new Cell(layoutItems.size(), layoutItems.size());
                                links.addElement(currentLink);


                                if (currentForm != null) currentForm.addHiddenIndex(layoutItems.size());

                                FormField field = new FormField();
                                field.button = new Button(name, value);
                                field.kind = 2;
                                // Points the button at the form it belongs to: forms.size() now is
                                // the index the current form will take at </form>, as long as
                                // forms are not nested.
                                field.index = forms.size();
                                field.left = lineLeft;
                                field.top = currentMaxHeight;
                                // The button is exactly as wide as its value text in the current
                                // font.
                                field.right = lineLeft + g.getFont().stringWidth(value);
                                field.bottom = currentMaxHeight + lineSpacing;
                                layoutItems.addElement(field);

                            } else {
                                // Only checkboxes produce an item here; radio buttons and other
                                // types add nothing.
                                if (type.equals("checkbox")) {
                                    // Checkbox

                                    currentLink = new Cell(layoutItems.size(), layoutItems.size());
                                    links.addElement(currentLink);
                                    if (currentForm != null) {
                                        currentForm.addHiddenIndex(layoutItems.size());
                                    }

                                    FormField field = new FormField();
                                    field.checkbox = new StringFlag(name, isSelected);
                                    field.kind = 3;
                                    field.left = lineLeft + 2;
                                    field.top = currentMaxHeight;
                                    field.right = lineLeft + 2 + 12;
                                    field.bottom = currentMaxHeight + lineSpacing;
                                    layoutItems.addElement(field);

                                    // The label continues on the same line at x 18: the 2-pixel
                                    // margin, the 12-pixel box and a 4-pixel gap.
                                    floatX = 18;
                                    lineLeft = 18;
                                    lineRight = 18;

                                    // The row is at least 12 pixels high, the height of the
                                    // checkbox stamp.
                                    bookmarkY = (g.getFont().getHeight() > 12) ? g.getFont().getHeight() : 12;
                                }
                                // continue skips the line advance below, so a checkbox shares its
                                // line with the text that follows.
                                continue;
                            }

                            // Text boxes, password boxes and buttons each take a full row.
                            lineLeft = 2;
                            lineRight = 2;
                            currentMaxHeight += lineSpacing;
                            contentHeight = currentMaxHeight;
                            bookmarkY = g.getFont().getHeight();
                            continue;
                        }
                        // Process table form fields
                        else if (currentLine.startsWith("<select")) {
                            isList = true;
                            // Same width rule as text boxes: 5 gives half the text column, 7 three
                            // quarters, and any other value the full width minus 4.
                            int width = 5;

                            String name = "";
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("name=")) {
                                    name = tagmem.substring(6, tagmem.length() - 1);
                                } else if (tagmem.toLowerCase().startsWith("size=")) {
                                    width = parseSizeAttribute(tagmem.substring(6, tagmem.length() - 1), width);
                                }
                            }

                            int cmTextBoxWidth;
                            if (width == 5) cmTextBoxWidth = textWidth / 2;
                            else if (width == 7) cmTextBoxWidth = (textWidth / 4 * 3);
                            else cmTextBoxWidth = textWidth - 4;

                            // The list remembers its pen position, and its options fill items
                            // until </select> adds the layout item.
                            listMenu = new ListMenu(name, lineLeft, currentMaxHeight, 0, cmTextBoxWidth, null);

                            listMenu.items = new Vector();
                            continue;
                        } else if (currentLine.startsWith("<option")) {
                            String value = "";
                            for (int i = 0; i < tags.size(); i++) {
                                String tagmem = (String) tags.elementAt(i);
                                if (tagmem.toLowerCase().startsWith("value=")) {
                                    value = tagmem.substring(7, tagmem.length() - 1);
                                } else if (tagmem.toLowerCase().equals("selected")) {
                                    // An option marked selected records the index it will take
                                    // once appended at </option>; if several are marked, the last
                                    // one wins.
                                    listMenu.selectedIndex = listMenu.items.size();
                                }
                            }

                            // The key is filled by the option's text line, through the select-item
                            // branch at the end of this chain.
                            comboBoxChoice = new Choice(null, value);
                        }

                        // Text Processing
                    } else if (!isList) {
                        // Text lines between <select> and </select> are routed to the final branch
                        // instead of being laid out.
                        int strWidth;
                        int strEntry;
                        if (currentLine.indexOf('&') >= 0) {
                            // Numeric character references are shown as '*'
                            while ((strEntry = currentLine.indexOf("&#")) != -1) {
                                // Example: "a &#123; b" becomes "a * b". A "&#" with no ';' after
                                // it stops the loop and stays in the text.
                                int end = strEntry;
                                int ls = currentLine.length();
                                for (int i = strEntry; i < ls; i++) {
                                    if (currentLine.charAt(i) == ';') {
                                        end = i;
                                        break;
                                    }
                                }

                                if (end != strEntry) {
                                    currentLine = currentLine.substring(0, strEntry) + "*" + currentLine.substring(end + 1);
                                } else break;
                            }

                            // Named entities are decoded after the numeric ones. If "&amp;" is
                            // decoded before "&lt;", the text "&amp;lt;" becomes '<'.
                            currentLine = RoshanUtils.replaceAll(currentLine, "&copy;", "(c)");
                            currentLine = RoshanUtils.replaceAll(currentLine, "&amp;", "&");
                            currentLine = RoshanUtils.replaceAll(currentLine, "&lt;", "<");
                            currentLine = RoshanUtils.replaceAll(currentLine, "&gt;", ">");
                            currentLine = RoshanUtils.replaceAll(currentLine, "&nbsp;", " ");
                        }
                        // Tokenize each word
                        Vector words = new Vector();
                        // Splits on single spaces. Example: "to be" gives ["to", "be"]; two
                        // adjacent spaces give an empty word between them.
                        int curPos = 0;
                        int spacePos;
                        while (true) {
                            spacePos = currentLine.indexOf(" ", curPos);
                            if (spacePos > 0) {
                                words.addElement(currentLine.substring(curPos, spacePos));
                            } else if (spacePos == 0) {
                                words.addElement(" ");
                            } else {
                                if (spacePos == -1 && curPos >= 0)
                                    words.addElement(currentLine.substring(curPos, currentLine.length()));
                                break;

                            }
                            curPos = spacePos + 1;
                        }

                        // The line grows to the tallest font used on it; it never shrinks until
                        // the line is finished.
                        bookmarkY = (bookmarkY > g.getFont().getHeight()
                                ? bookmarkY : g.getFont().getHeight());
                        // A box starts at x 0 when the line is fresh (lineRight is 2), or at the
                        // pen position when this text continues a line begun by earlier items.
                        if (isDiv) orange = new Highlight(colorBlock, (lineRight == 2) ? 0 : lineRight, currentMaxHeight);
                        // Each word takes one of four paths: append to the current line, start an
                        // empty line, split a word too wide for any line, or end the line and move
                        // the word to the next one.
                        for (int i = 0; i < words.size(); i++) {
                            strWidth = g.getFont().stringWidth(words.elementAt(i).toString());

                            // Fits when a space plus the word stays within the room left. Example:
                            // textWidth 227, lineRight 200, a 4-pixel space and a 20-pixel word:
                            // 24 ≤ 27, so it is appended.
                            if (previousLine.length() > 0
                                    && (g.getFont().stringWidth(" ") + strWidth) <= textWidth - lineRight) {


                                previousLine = previousLine.concat(" " + words.elementAt(i));
                                lineRight += (g.getFont().stringWidth(" ") + strWidth);
                            } else if (previousLine.length() == 0 && g.getFont().stringWidth(words.elementAt(i).toString()) <= textWidth - lineRight) {

                                previousLine = words.elementAt(i).toString();
                                lineRight += strWidth;
                            } else if (g.getFont().stringWidth(words.elementAt(i).toString()) > textWidth - floatX) {
                                // Word wider than a line: break it over as many lines as needed
                                String word = words.elementAt(i).toString();
                                do {
                                    // c counts the longest prefix of the word that still fits:
                                    // after the pending text plus a space if the line has text,
                                    // otherwise on its own. At least one of the two loops leaves c
                                    // at 0.
                                    int c = 0;
                                    while (word.length() >= c + 1 && (previousLine.length() > 0 && font.stringWidth(previousLine + " " + word.substring(0, c + 1)) <= textWidth - floatX)) c++;
                                    while (word.length() >= c + 1 && (previousLine.length() == 0 && font.stringWidth(word.substring(0, c + 1)) <= textWidth - floatX)) c++;
                                    if (previousLine.length() > 0) {
                                        layoutItems.addElement(makeTextItem(previousLine + " " + word.substring(0, c),
                                                g, lineLeft, currentMaxHeight, 0, (isLink) ? 7 : 1));
                                    } else {
                                        layoutItems.addElement(makeTextItem(word.substring(0, c),
                                                g, lineLeft, currentMaxHeight, 0, (isLink) ? 7 : 1));
                                    }

                                    // Reset variables to display remaining characters
                                    previousLine = "";
                                    // The emitted prefix is removed, and the loop repeats until
                                    // the rest fits within textWidth - floatX.
                                    word = word.substring(c, word.length());
                                    if (isDiv) {
                                        orange.right = ChatCanvas.screenWidth;
                                        orange.bottom = currentMaxHeight + bookmarkY;
                                        highlightBoxes.addElement(orange);
                                    }
                                    // Each split piece closes a line, so its line height is added
                                    // and the next line starts at the current font height.
                                    currentMaxHeight += bookmarkY;
                                    bookmarkY = g.getFont().getHeight();

                                    // Lines that are still beside a float are indented to floatX;
                                    // once below it, the float state is cleared.
                                    if (currentMaxHeight < imgOffsetY) {
                                        lineLeft = floatX;
                                        lineRight = strWidth + floatX;
                                        if (isDiv)
                                            orange = new Highlight(colorBlock, floatX, currentMaxHeight);


                                    } else {
                                        lineLeft = 2;
                                        lineRight = strWidth + 2;
                                        floatX = 0;
                                        imgHeight = 0;

                                        if (isDiv) {
                                            orange = new Highlight(colorBlock, 0, currentMaxHeight);
                                        }

                                    }
                                } while (font.stringWidth(word) > (textWidth - floatX));

                                // The remainder, which now fits, starts the next line's pending
                                // text.
                                previousLine = word;

                            } else {
                                // For the first word of a text run the pending text is already
                                // empty, because the previous run emitted its last piece, so only
                                // the line advance happens.
                                if (i != 0) {
                                    layoutItems.addElement(makeTextItem(previousLine,
                                            g, lineLeft, currentMaxHeight, 0, (isLink) ? 7 : 1));

                                    if (isDiv) {
                                        orange.right = ChatCanvas.screenWidth;
                                        orange.bottom = currentMaxHeight + g.getFont().getHeight();
                                        highlightBoxes.addElement(orange);
                                    }

                                    // Extends the open link over the item just emitted.
                                    if (href != null) currentLink.row = layoutItems.size() - 1;
                                }

                                // Center the finished line's text when inside <center>
                                int realignElement = layoutItems.size() - 1;
                                // Before the line advances, its text items on the current top are
                                // shifted right by half the unused width, just as at </center>.
                                while ((isCenter)
                                        && (realignElement >= 0)
                                        && (((FormField) layoutItems.elementAt(realignElement)).kind == 1 || ((FormField) layoutItems.elementAt(realignElement)).kind == 7)
                                        && ((FormField) layoutItems.elementAt(realignElement)).top == currentMaxHeight) {
                                    ((FormField) (layoutItems.elementAt(realignElement))).left += (textWidth - lineRight) / 2;
                                    realignElement--;
                                }

                                // The word that did not fit becomes the first text of the new
                                // line.
                                previousLine = words.elementAt(i).toString();
                                currentMaxHeight += bookmarkY;

                                bookmarkY = g.getFont().getHeight();

                                if (currentMaxHeight < imgOffsetY) {
                                    lineLeft = floatX;
                                    lineRight = strWidth + floatX;
                                    if (isDiv) orange = new Highlight(colorBlock, floatX, currentMaxHeight);
                                } else {
                                    lineLeft = 2;
                                    lineRight = strWidth + 2;
                                    floatX = 0;
                                    imgHeight = 0;

                                    if (isDiv) orange = new Highlight(colorBlock, 0, currentMaxHeight);
                                }


                            }

                            // The last word of a text run is emitted without advancing the line,
                            // so the next run or tag continues on the same line.
                            if (previousLine != null && previousLine.length() > 0 && i == words.size() - 1) {
                                layoutItems.addElement(makeTextItem(previousLine,
                                        g, lineLeft, currentMaxHeight, 0, (isLink) ? 7 : 1));

                                // Chained assignment: both pen positions move past the emitted
                                // text plus one space. Example: lineRight 120 and a 4-pixel space
                                // set both to 124.
                                lineLeft = lineRight += g.getFont().stringWidth(" ");
                                previousLine = "";

                                // Moves the open link's last item to this piece, so links keep
                                // covering text that follows a wrap.
                                if (href != null) currentLink.row = layoutItems.size() - 1;

                                if (isDiv) {
                                    orange.right = ChatCanvas.screenWidth;
                                    orange.bottom = currentMaxHeight + bookmarkY;
                                    highlightBoxes.addElement(orange);
                                }

                            }
                        }
                    } else { // select item
                        // The text line inside an option becomes its displayed key; the value came
                        // from the value attribute.
                        comboBoxChoice.key = currentLine;
                    }
                }

                // Leave room for the horizontal arrows when images are wider than the text area
                if (contentWidth > textWidth)
                    visibleBottom = screenHeight - 3 * lineHeight;
                else visibleBottom = screenHeight - 2 * lineHeight;

                // Set Focus index on the first available field
                if (links.size() > 0) focusIndex = 0;

                // loadedImages counts one past the requests already handled, so 1 means the first
                // request is in flight; onImageLoaded advances it.
                if (imageRequests.size() > 0) {
                    ChatCanvas.totalImages = imageRequests.size();
                    ChatCanvas.loadedImages = 1;
                }

                // Only the first image is requested here; the rest are chained from onImageLoaded,
                // so downloads happen one after another.
                if (imageRequests.size() > 0)
                    imageLoader.requestImage(
                            ((TagNode) imageRequests.elementAt(ChatCanvas.loadedImages - 1)).getString((short) 1),
                            ((TagNode) imageRequests.elementAt(ChatCanvas.loadedImages - 1)).getInt((short) 2).intValue());
            }
        }
    }

    // Item kinds: 1 text, 7 link text, 5 image, 4 text/password box, 2 button, 6 select, 8 text area, 3 checkbox
    private static FormField makeTextItem(String text, Graphics g, int left, int top, int font, int style) {
        // right and bottom come from g's current font, the same font that TextRun records; paint
        // later redraws with the style, size and colour stored in the TextRun.
        FormField item;
        (item = new FormField()).kind = style;
        item.textRun = new TextRun(g, text);
        item.left = left;
        item.top = top;
        item.right = left + g.getFont().stringWidth(text);
        item.bottom = top + g.getFont().getHeight();
        return item;
    }

    /**
     * Example: align 1 with width 100 and textWidth 227 gives left 113 - 50 = 63. Other align
     * values use the given left. right is always left + width, and image stays null so paint
     * stamps a placeholder.
     */
    private static FormField makeImageItem(Image image, int left, int top, int align, int width, int height) {
        FormField item;
        (item = new FormField()).kind = 5;
        if (align == 1) item.left = textWidth / 2 - width / 2;
        else item.left = left;
        item.top = top;
        item.right = left + width;
        item.bottom = top + height;
        item.image = null; // set once the image has been downloaded
        return item;
    }

    // Stores a downloaded image and requests the next one, reusing
    // images already loaded from the same source
    public final void onImageLoaded(byte[] buffer, int idx, int animPreview) {
        // Loads only go through while a page has queued images. The lock on this view stops this
        // from racing with layout.
        if (imageRequests.size() > 0) synchronized (this) {
            // A null buffer stores nothing but still advances to the next request, so one failed
            // download does not stop the rest.
            if (buffer != null) {

                Image handle;
                if (animPreview == 1) handle = decodeFirstFrame(buffer);
                else handle = Image.createImage(buffer, 0, buffer.length);

                // -1 is the background request queued from <body>; any other value is the index of
                // an image item in layoutItems.
                if (idx != -1) {
                    ((FormField) layoutItems.elementAt(idx)).image = handle;
                } else
                    backgroundImage = handle;
            }

            // Moves past the request just answered. The loop then handles queued requests in
            // order, reusing images until one needs a real download.
            ChatCanvas.loadedImages++;
            Image handle_copy = null;
            while (ChatCanvas.loadedImages <= ChatCanvas.totalImages) {
                String url = ((TagNode) imageRequests.elementAt(ChatCanvas.loadedImages - 1)).getString((short) 1);
                int offset = ((TagNode) imageRequests.elementAt(ChatCanvas.loadedImages - 1)).getInt((short) 2).intValue();

                // Scans requests up to and including the current one, and stops at the first with
                // the same URL. Example: requests [a→3, b→5, a→9]. After b arrives, request 3
                // matches request 0, so item 9 reuses item 3's image and loadedImages reaches 4,
                // ending the loop.
                for (int i = 0; i <= ChatCanvas.loadedImages - 1; i++) {
                    if (((TagNode) imageRequests.elementAt(i)).getString((short) 1).equals(url)) {


                        int index_copy = ((TagNode) imageRequests.elementAt(i)).getInt((short) 2).intValue();
                        if (index_copy != -1) {
                            handle_copy = ((FormField) layoutItems.elementAt(index_copy)).image;
                        } else handle_copy = backgroundImage;
                        break;
                    }
                }

                // No earlier image is available for this URL, so it is downloaded, and the chain
                // resumes when that download calls back.
                if (handle_copy == null) {
                    imageLoader.requestImage(
                            ((TagNode) imageRequests.elementAt(ChatCanvas.loadedImages - 1)).getString((short) 1),
                            ((TagNode) imageRequests.elementAt(ChatCanvas.loadedImages - 1)).getInt((short) 2).intValue());

                    return;

                }
                ((FormField) layoutItems.elementAt(offset)).image = handle_copy;

                ChatCanvas.loadedImages++;
            }
            return;
        }
    }

    public static Image decodeFirstFrame(byte[] data) {
        // Decodes frames while the decoder reports enough data and keeps the most recently decoded
        // one; a decoding exception ends the loop with the last good frame, or null if none
        // decoded.
        GifDecoder decoder = new GifDecoder(data);
        Image img = null;
        while (decoder.hasMinimumData()) {
            try {
                img = decoder.decodeFrame();
            } catch (Exception e) {
                break;
            }

            decoder.nextFrame();
        }

        // The decoder is released whether decoding ended normally or by exception.
        decoder.release();

        return img;
    }


    // Draw the Visible Screen based on current scroll
    //   g The LCDUI Graphics context
    //
    // Returns true if the focused item is among the drawn items
    public final boolean paint(Graphics g) {

        // Item index range, col to row, of the focused link; every item in it is drawn with focus.
        int visibleFirst = -1, visibleLast = -1;
        boolean focusVisible = false;
        // Draw the current book and scroll position
        g.setColor(bgColor);
        // Clears the whole screen, so each call redraws everything from the page state.
        g.fillRect(0, 0, screenWidth, screenHeight);

        // Draw details from parsing ( start from Highlights )
        FormField item;
        Highlight hlBookmark;
        if (backgroundImage != null) {
            if (stretchBackground) {
                // The scaled copy is made on every paint call.
                g.drawImage(RoshanUtils.scaleImage(backgroundImage, screenWidth, screenHeight),
                        0, 0, Graphics.LEFT | Graphics.TOP);
            } else {
                // The background is centred on the text column, not on the full screen width.
                g.drawImage(backgroundImage, textWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.VCENTER);
            }
        }

        if (focusIndex != -1) {
            visibleFirst = ((Cell) links.elementAt(focusIndex)).col;
            visibleLast = ((Cell) links.elementAt(focusIndex)).row;
        }

        if (highlightBoxes.size() > 0) {
            for (int i = 0; i <= highlightBoxes.size() - 1; i++) {
                hlBookmark = (Highlight) highlightBoxes.elementAt(i);
                // Boxes are stored top to bottom, so the first one below the window ends the loop;
                // boxes entirely above scrollY are skipped.
                if (hlBookmark.top > visibleBottom) break;
                else if (hlBookmark.bottom >= scrollY) {
                    int offsetX = -scrollX;
                    int offsetY = ChatCanvas.titleBarHeight + 2 - scrollY;
                    if (hlBookmark.color != -1) {
                        g.setColor(hlBookmark.color);
                        g.fillRect(hlBookmark.left + offsetX, hlBookmark.top + offsetY,
                                hlBookmark.right - hlBookmark.left, hlBookmark.bottom - hlBookmark.top);
                    }
                }
            }
        }

        // Items are stored roughly top to bottom, so the first one whose top lies below
        // visibleBottom ends the loop.
        for (int i = 0; i <= layoutItems.size() - 1; i++) {

            item = (FormField) layoutItems.elementAt(i);

            // Skip if below screen
            if (item.top > visibleBottom) break;

            // Draw visible (TitleAnchors and Normal Text)
            boolean isFocus = (focusIndex != -1) ? (i >= visibleFirst && i <= visibleLast) : false;
            // Records that some part of the focused element was drawn, which is the method's
            // result.
            if (isFocus) focusVisible = true;
            // Items whose bottom lies above scrollY are off screen and skipped.
            if (item.bottom >= scrollY) {
                if ((item.kind == 1) || (item.kind == 7)) {

                    TextRun tx = item.textRun;
                    int textX = item.left - scrollX;
                    // Content y maps to screen y by subtracting scrollY and adding lineHeight, the
                    // height of the title bar. Example: top 200, scrollY 150 and lineHeight 16
                    // give y 66.
                    int textY = item.top - scrollY + lineHeight;

                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, tx.style, tx.size));
                    if (isFocus) {
                        g.setColor(0xD5E3FA);
                        g.fillRect(textX, textY, g.getFont().stringWidth(tx.text), g.getFont().getHeight());
                        g.setColor(0, 0, 0);
                        g.setStrokeStyle(Graphics.DOTTED);
                        g.drawRect(textX, textY, g.getFont().stringWidth(tx.text), g.getFont().getHeight());
                        // The status line tells the user what activating this item does.
                        statusText = "Open link";
                        g.setStrokeStyle(Graphics.SOLID);
                    }
                    g.setColor(tx.color);
                    g.drawString(tx.text, textX, textY, Graphics.LEFT | Graphics.TOP);


                } else if (item.kind == 5) {
                    // item.image stays null until onImageLoaded stores a download there.
                    if (item.image != null) {
                        g.drawImage(item.image, item.left - scrollX, item.top - scrollY + lineHeight,
                                Graphics.LEFT | Graphics.TOP);

                        if (isFocus) {
                            g.setColor(251, 202, 106);
                            g.drawRect(item.left - scrollX, item.top - scrollY + lineHeight + 1,
                                    item.right - item.left - scrollX, item.bottom - item.top - 2);

                            statusText = "Go!";
                        }
                    } else {
                        // Stamp a placeholder until ready
                        g.drawRGB((busy) ? ChatCanvas.getEmoticonPixels(33) : ChatCanvas.getEmoticonPixels(37), 0,
                                12, item.left + (item.right - item.left) / 2 - scrollX,
                                item.top + (item.bottom - item.top) / 2 - scrollY + lineHeight, 12, 12, true);
                    }
                } else if (item.kind == 4) {
                    PasswordInput cmTextbox = item.passwordInput;

                    RoshanUtils.drawRaisedFrame(g,
                            item.left - scrollX,
                            item.right - scrollX,
                            item.top - scrollY + lineHeight,
                            item.bottom - scrollY + lineHeight);

                    if (isFocus) {
                        RoshanUtils.drawTabHighlight(g,
                                item.left - scrollX,
                                item.right - scrollX,
                                item.top - scrollY + lineHeight,
                                item.bottom - scrollY + lineHeight);

                        // A focused box shows its hint on the status line when it has one.
                        if (cmTextbox.hint != null) statusText = cmTextbox.hint;
                    }

                    g.setColor(0, 0, 0);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                    String t = "";
                    // Masked boxes show one asterisk per character, so the value's length stays
                    // visible.
                    if (cmTextbox.masked) {
                        for (int k = 0; k < cmTextbox.value.length(); k++) t += "*";
                    } else t = cmTextbox.value;
                    g.setColor(0, 0, 0);
                    // 10 pixels of the box width are kept free, so the text is truncated to the
                    // remaining width.
                    g.drawString(ChatCanvas.truncateText(t,
                                    item.right - item.left - 10, g),
                            item.left + 2 - scrollX,
                            item.top + 1 - scrollY + lineHeight,
                            Graphics.LEFT | Graphics.TOP);
                } else if (item.kind == 2) {
                    item.button.paint(g,
                            item.left - scrollX,
                            item.top - scrollY + lineHeight,
                            item.bottom - scrollY + lineHeight,
                            isFocus);
                } else if (item.kind == 6) {
                    ListMenu combo = item.listMenu;

                    RoshanUtils.drawRaisedFrame(g,
                            item.left - scrollX,
                            item.right - scrollX,
                            item.top - scrollY + lineHeight,
                            item.bottom - scrollY + lineHeight);

                    if (isFocus)
                        RoshanUtils.drawHighlightBorder(g,
                                item.left - scrollX,
                                item.right - scrollX,
                                item.top - scrollY + lineHeight,
                                item.bottom - scrollY + lineHeight);

                    g.setColor(0, 0, 0);
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    ChatCanvas.drawArrowDown(g,
                            item.right - scrollX - 10,
                            item.top - scrollY + lineHeight + lineSpacing / 2);

                    String selectedKey = "";
                    // An index outside the items, for example -1 when no option was selected and
                    // none chosen yet, shows an empty label instead of failing.
                    if (combo.selectedIndex >= 0 && combo.selectedIndex < combo.items.size())
                        selectedKey = ((Choice) combo.items.elementAt(combo.selectedIndex)).key;
                    g.drawString(ChatCanvas.truncateText(
                                    selectedKey,
                                    item.right - item.left - 10, g),
                            item.left + 2 - scrollX,
                            item.top + 1 - scrollY + lineHeight,
                            Graphics.LEFT | Graphics.TOP);

                } else if (item.kind == 8) {
                    item.textArea.drawWrapped(g,
                            item.left - scrollX,
                            item.top - scrollY + lineHeight,
                            item.right - scrollX,
                            item.bottom - scrollY + lineHeight,
                            isFocus);
                } else if (item.kind == 3) {
                    StringFlag checkbox = item.checkbox;

                    // Stamps 2 and 3 are used with focus, 0 and 1 without; in each pair the higher
                    // index is for a checked box.
                    if (isFocus) {
                        int stampX = item.left - scrollX;
                        int stampY = item.top - scrollY + lineHeight;

                        g.drawRGB(
                                ChatCanvas.getEmoticonPixels((checkbox.enabled) ? 3 : 2),
                                0, 12, stampX, stampY + 1, 12, 12, true);
                    } else {
                        int stampX = item.left - scrollX;
                        int stampY = item.top - scrollY + lineHeight;

                        g.drawRGB(ChatCanvas.getEmoticonPixels((checkbox.enabled) ? 1 : 0),
                                0, 12,
                                stampX, stampY + 1, 12, 12, true);
                    }
                }
            }
        }


        // The spinner sits at x textWidth, in the column kept free for the arrows, just above the
        // status row.
        if (busy) {

            // draw a small data transfer progress image (12x12)
            g.drawRGB(ChatCanvas.getEmoticonPixels(spinnerFrame), 0, 12, textWidth, ChatCanvas.screenHeight - 2 * lineHeight, 12, 12, true);
        }

        // Draw header and status text
        RoshanUtils.drawTitleBar(g, pageTitle, lineHeight, true);
        // The status line is truncated to the screen width minus one lineHeight.
        if (statusText != null)
            g.drawString(
                    ChatCanvas.truncateText(statusText, screenWidth - lineHeight, g),
                    2, screenHeight - lineHeight,
                    Graphics.LEFT | Graphics.TOP);

        // Draw the open drop-down list over the page
        if (ChatCanvas.pendingCancel) {
            ((FormField) layoutItems.elementAt(
                    ((Cell) links.elementAt(focusIndex)).col)).listMenu.paintPopup(g);

        }
        // Arrows appear only when there is more content in that direction: above scrollY, below
        // visibleBottom, left of scrollX, or right of the text column.
        if (scrollY > 0) ChatCanvas.drawArrowUp(g,
                screenWidth - lineHeight / 2, lineHeight + 4);
        if (visibleBottom < contentHeight) ChatCanvas.drawArrowDown(g,
                screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);

        if (scrollX > 0) ChatCanvas.drawArrowLeft(g, 2, screenHeight - 2 * lineHeight + 6);
        if ((contentWidth > textWidth) && ((contentWidth - scrollX - textWidth) > 0)) {
            ChatCanvas.drawArrowRight(g,
                    screenWidth - lineHeight,
                    screenHeight - 2 * lineHeight + 6);
        }

        // The scroll and focus methods are not called from here, so the caller decides what to do
        // when the focused item has left the screen.
        return focusVisible;
    }

    // Activate the focused item; returns the link parameters or the form
    // request to send, otherwise null
    public final String[] activateFocused() {
        synchronized (this) {
            // Requires focusIndex to be a valid index into links; -1 makes elementAt throw. The
            // element's first item decides how it is activated.
            FormField hit = (FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex)).col);

            // Link text, or an image that opens a link, returns the link parameters instead of
            // changing the page.
            if (hit.kind == 7 || hit.kind == 5) {
                String[] parameter = new String[3];
                int linkType;
                // Type 0 (from <a>, where flags keep their initial value, assumed to be 0) or 4
                // returns [type, url]; type 2 returns ["2", id]; any other type returns just the
                // type. Example: a plain <a href> gives ["0", resolved url, null].
                if ((linkType = ((Cell) links.elementAt(focusIndex)).flags) != 0 && linkType != 4) {
                    if (linkType == 2) {
                        parameter[0] = "2";
                        parameter[1] = ((Cell) links.elementAt(focusIndex)).hint;
                    } else
                        parameter[0] = "" + ((Cell) links.elementAt(focusIndex)).flags;
                } else {
                    parameter[0] = "" + linkType;
                    parameter[1] = ((Cell) links.elementAt(focusIndex)).label;
                }
                return parameter;

            }
            if (hit.kind == 2) {
                // A button's stored index picks its form, and the form builds the request from its
                // parameters and registered fields.
                RequestBuilder solidToBrowser = ((RequestBuilder) forms.elementAt(hit.index));
                return solidToBrowser.buildRequest();
            }
            if (hit.kind == 6) {
                // Open the drop-down list so the user can scroll it
                ChatCanvas.pendingCancel = true;
            } else if (hit.kind == 3) {
                // Checkbox toggles are applied at once; paint shows the new state on the next
                // repaint.
                hit.checkbox.enabled = !hit.checkbox.enabled;

            } else if (hit.kind == 4) {
                // Text boxes open the canvas input box with their hint and current value; the
                // edited text comes back through updateFieldValue.
                canvas.openInputBox(hit.passwordInput.hint, hit.passwordInput.value,
                        320, 0, 47);
            } else if (hit.kind == 8) {
                // Text areas open the same input box, passing the area's width where a text box
                // passes 320.
                canvas.openInputBox(hit.textArea.hint, hit.textArea.body,
                        hit.textArea.width, 0, 47);

            }
            return null;
        }
    }

    /**
     * Copies the open list's cursor into its selection while holding the list's own lock as well
     * as the view's; it does nothing unless the focused element is a drop-down list.
     */
    public final void confirmSelection() {
        synchronized (this) {
            FormField hit = (FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex)).col);
            if (hit.kind == 6) {

                ListMenu listMenu = hit.listMenu;
                synchronized (listMenu) {
                    listMenu.selectedIndex = listMenu.cursor;
                }
            }
        }
    }

    // Save cmTextbox change to an item (or array of items)
    public final void updateFieldValue(String input) {
        // Requires focusIndex to name the field whose input box was opened; other kinds of item
        // ignore the text.
        synchronized (this) {
            FormField item = (FormField) layoutItems.elementAt(
                    ((Cell) links.elementAt(focusIndex)).col);

            if (item.kind == 4) item.passwordInput.value = input;
            else if (item.kind == 8) item.textArea.body = input;

        }
    }

    // Scroll up by the height of a screen
    public final void scrollUp() {
        synchronized (this) {

            // While a drop-down list is open, page scrolling is suppressed and only the repaint
            // happens.
            if (!ChatCanvas.pendingCancel) {

                if ((scrollY == 0)) return;

                // Example with viewHeight 288: scrollY 500 moves to 212 with visibleBottom 500,
                // while scrollY 200 jumps to 0 with visibleBottom the smaller of 288 and
                // contentHeight.
                if ((scrollY - viewHeight) > 0) {
                    visibleBottom = scrollY;
                    scrollY -= viewHeight;
                } else {
                    scrollY = 0;
                    visibleBottom = contentHeight > viewHeight ? viewHeight : contentHeight;
                }

                // Moves focus to the first element that starts below scrollY and above
                // visibleBottom. If there is none, focus goes to the element just before the scan
                // stopped, or stays on element 0 when only one exists.
                boolean nextFound = false;
                int index = 0, lastIndex = 0;
                while (index + 1 <= links.size() - 1) {
                    lastIndex = index;

                    int nl;
                    // Skips every element whose first item starts at or above the new top of the
                    // window.
                    if ((nl = ((FormField) layoutItems.elementAt(((Cell) links.elementAt(index + 1)).col)).top) <= scrollY) index++;
                    else {
                        if (nl < visibleBottom) {
                            index++;
                            nextFound = true;
                        }
                        break;
                    }
                }

                if (nextFound) {
                    focusIndex = index;
                } else if (links.size() > 0) {
                    focusIndex = lastIndex;
                }
            }
        }
        ((Canvas) canvas).repaint();
    }

    // Scroll down by the height of a screen
    public final void scrollDown() {
        synchronized (this) {
            if (!ChatCanvas.pendingCancel) {

                if ((visibleBottom == contentHeight)) return;

                // Example: viewHeight 288 and contentHeight 700. From visibleBottom 288 a step
                // gives scrollY 288 and visibleBottom 576. The next step would pass 700, so
                // visibleBottom becomes 700 and scrollY 412.
                if ((visibleBottom + viewHeight) <= contentHeight) {
                    scrollY = visibleBottom;
                    visibleBottom += viewHeight;
                } else {
                    visibleBottom = contentHeight;
                    scrollY = (contentHeight <= viewHeight) ? 0 : contentHeight - viewHeight;
                }

                boolean nextFound = false;
                int index = 0, lastIndex = 0;
                while (index + 1 <= links.size() - 1) {
                    lastIndex = index;

                    int nl;
                    if ((nl = ((FormField) layoutItems.elementAt(((Cell) links.elementAt(index + 1)).col)).top) <= scrollY) index++;
                    else {
                        if (nl < visibleBottom) {
                            index++;
                            nextFound = true;
                        }
                        break;
                    }
                }

                if (nextFound) {
                    focusIndex = index;
                } else if (links.size() > 0) {
                    focusIndex = lastIndex;
                }
            }
        }
        ((Canvas) canvas).repaint();
    }

    // Set the focused item to next item in list
    public final void focusNext() {
        synchronized (this) {
            // With a drop-down list open, the down key moves its cursor instead of the page focus.
            if (ChatCanvas.pendingCancel)
                ((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex)).col)).listMenu.moveCursorDown();

            else {
                if ((focusIndex != -1) && (focusIndex < links.size() - 1)) {
                    // Elements whose first items share the focused element's top form one row and
                    // are skipped together; vertical movement goes row by row, while scrollLeft
                    // and scrollRight move within a row.
                    int index = focusIndex, lastTop = 0, topIndex;
                    boolean previousFound = false;

                    topIndex = ((FormField) layoutItems.elementAt(((Cell) links.elementAt(index)).col)).top;
                    while (index + 1 <= links.size() - 1) {
                        if ((lastTop =
                                ((FormField) layoutItems.elementAt(((Cell) links.elementAt(index + 1)).col)).top) == topIndex) index++;
                        else {

                            index++;
                            previousFound = true;
                            break;
                        }
                    }

                    if (previousFound) {
                        // Example with scrollY 0 and scrollTriggerDown 171: a next row at 150 gets
                        // focus without scrolling. A row at 200 gets focus only when the page is
                        // already at its end; otherwise the view scrolls 20 pixels.
                        if ((visibleBottom >= contentHeight) || (lastTop < scrollTriggerDown + scrollY))
                            focusIndex = index;

                        // When focus can move inside the trigger zone, the view does not scroll.
                        if (lastTop < scrollTriggerDown + scrollY) {
                            ((Canvas) canvas).repaint();
                            return;
                        }
                    }
                }

                if ((visibleBottom < contentHeight)) {
                    // The view scrolls in 20-pixel steps and the last step is clipped so
                    // visibleBottom stops exactly at contentHeight.
                    if ((contentHeight - visibleBottom) > 20) {
                        scrollY += 20;
                        visibleBottom += 20;
                    } else {
                        scrollY += contentHeight - visibleBottom;
                        visibleBottom = contentHeight;
                    }
                }

                // On a page with no focus yet, the first element gets focus once it lies above the
                // trigger line.
                if ((focusIndex == -1) && (links.size() > 0) && (((FormField) layoutItems.elementAt(((Cell) links.elementAt(0)).col)).top < scrollY + scrollTriggerDown))
                    focusIndex = 0;

                // paint sets the status text again for whatever it draws focused next.
                statusText = null;
            }
        }
        ((Canvas) canvas).repaint();
    }

    // Set the focused item to previous item in list
    public final void focusPrevious() {
        synchronized (this) {

            // With a drop-down list open, the up key moves its cursor.
            if (ChatCanvas.pendingCancel) {
                ((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex)).col)).listMenu.moveCursorUp();
            } else {
                if ((focusIndex > 0)) {
                    int index = focusIndex, lastTop = 0, topIndex;
                    boolean nextFound = false;
                    topIndex = ((FormField) layoutItems.elementAt(((Cell) links.elementAt(index)).col)).top;
                    while ((index - 1) >= 0) {
                        if ((lastTop =
                                ((FormField) layoutItems.elementAt(((Cell) links.elementAt(index - 1)).col)).top)
                                == topIndex) index--;
                        else {
                            index--;
                            nextFound = true;
                            break;
                        }
                    }

                    if (nextFound) {
                        // Focus moves up a row when the page is at the top or that row lies below
                        // the upper trigger; in the second case the view does not scroll.
                        if ((scrollY == 0) || (lastTop > scrollTriggerUp + scrollY)) {
                            focusIndex = index;
                            if (lastTop > scrollTriggerUp + scrollY) return;

                        }
                    }
                }

                if (scrollY == 0) return;

                // Scrolls up in 20-pixel steps, clipping the last step so scrollY stops at 0 and
                // visibleBottom moves by the same amount.
                if (scrollY > 20) {
                    scrollY -= 20;
                    visibleBottom -= 20;
                } else {
                    visibleBottom -=
                            scrollY;
                    scrollY = 0;
                }
                statusText = null;
            }

        }
    }

    /**
     * Example: pushing A, A, B leaves [A, B]; only an immediate repeat is skipped, so A, B, A
     * keeps all three.
     */
    public static void pushHistory(String nodeName) {
        if (history.size() == 0) {
            history.addElement(nodeName);
            return;
        }
        if (!history.lastElement().toString().equals(nodeName)) history.addElement(nodeName);

    }

    /**
     * The top entry is the current page and is dropped. Example: [A, B, C] becomes [A, B] and B is
     * returned. With one entry the history empties and null is returned.
     */
    public static String popHistory() {
        if (history.size() == 0) return null;
        else {
            history.removeElementAt(history.size() - 1);
            if (history.size() == 0) return null;
            return history.lastElement().toString();

        }
    }

    // Scroll left by 20 pixels; returns false when the previous focusable item is on another line
    public final boolean scrollLeft() {
        synchronized (this) {
            if (!ChatCanvas.pendingCancel) {

                int index;
                if (focusIndex > 0) {
                    // Horizontal movement stays in one row: the previous element must start on the
                    // same top, otherwise false tells the caller to leave this row.
                    index = ((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex)).col)).top;
                    if (((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex - 1)).col)).top == index) {
                        // Focus moves left only when the previous element's left edge is to the
                        // right of scrollX, that is, already on screen.
                        if (scrollX < ((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex - 1)).col)).left)
                            focusIndex--;
                    } else return false;
                }

                if (scrollX > 0) {
                    // Scrolls in 20-pixel steps and clamps at 0.
                    if ((scrollX - 20) > 0) {
                        scrollX -= 20;
                    } else {
                        scrollX = 0;
                    }
                }
            }
            // True is also returned while a drop-down list is open and when there was nothing to
            // scroll.
            return true;
        }
    }

    // Scroll right by 20 pixels; returns false when the next focusable item is on another line
    // or the page cannot scroll further
    public final boolean scrollRight() {
        synchronized (this) {
            if (!ChatCanvas.pendingCancel) {
                int index;
                if ((focusIndex < links.size() - 1)) {

                    index = ((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex)).col)).top;
                    if (((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex + 1)).col)).top == index) {
                        // The next element's last item, its row, must end left of the right edge
                        // of the view, scrollX + textWidth, before focus moves to it.
                        if (scrollX + textWidth > ((FormField) layoutItems.elementAt(((Cell) links.elementAt(focusIndex + 1)).row)).right)
                            focusIndex++;
                    } else return false;
                }

                if (contentWidth > textWidth) {
                    // Example: contentWidth 300, textWidth 227 and scrollX 60 leave 13 pixels, so
                    // scrollX becomes 73. The next call finds 0 and returns false.
                    int remaining = contentWidth - scrollX - textWidth;
                    if (20 < remaining) {
                        scrollX += 20;
                    } else {
                        if (remaining == 0) return false;
                        scrollX += remaining;
                    }
                }
            }
            return true;
        }
    }


    // Start the busy spinner thread
    public final synchronized void start() {
        busy = true;
        // A new thread replaces any earlier one; the earlier thread sees that repaintThread no
        // longer refers to it and ends after its current sleep.
        repaintThread = new Thread(this);
        repaintThread.start();
    }

    // Stop the busy spinner thread
    public final synchronized void stop() {
        busy = false;
        // Clearing the field ends run's loop at its next check, within about one second.
        repaintThread = null;
    }


    public final void run() {
        Thread thisThread = Thread.currentThread();

        try {
            // The volatile field makes the thread see stop's null or start's replacement on its
            // next check.
            while (thisThread == repaintThread) {
                // Fetch next frame of the animation
                if (spinnerFrame == 31) spinnerFrame = 28;
                else spinnerFrame++;

                ((Canvas) canvas).repaint(textWidth, ChatCanvas.screenHeight - 2 * lineHeight,
                        textWidth + 12, ChatCanvas.screenHeight - 2 * lineHeight + 12);

                // One frame per second; an interrupt raises an exception that ends the thread
                // through the catch.
                Thread.sleep(1000);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }
}
