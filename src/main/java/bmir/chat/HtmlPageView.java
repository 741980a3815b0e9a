/*
 * Lays out and displays a simple HTML page on a MIDP canvas. layout consumes the string tokens in
 * tokens and turns them into positioned RenderItem entries, clickable Slot ranges, form builders
 * and highlight rectangles, then requests the first image through the ProtocolThread.
 * onImageLoaded stores each arriving picture in its item or as the page background and then
 * requests the next reference, so images are fetched one after another. paintPage draws what lies
 * between scrollTop and scrollBottom; the scroll and focus methods move that window and
 * focusIndex, and activate turns the focused control into a link result, a form request or an edit
 * action. Most collections and the focus index are static, so they are shared by every instance
 * and reset by the constructor, and layout must run after tokens is filled because the focus
 * methods index items through the Slot rows it records.
 */
package bmir.chat;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import bmir.chat.com.projectgoth.Roshan.MessengerCanvas;
import bmir.chat.com.projectgoth.Roshan.ProtocolThread;
import bmir.chat.com.projectgoth.Roshan.UiUtils;

/**
 * Implements Runnable only to drive the blinking loading icon; the thread is created by
 * startLoading and its loop in run stops once stopLoading clears the thread field.
 */
public final class HtmlPageView implements Runnable
{
	/**
	 * Render items in layout order. Their indices are stored elsewhere as Slot rows and columns,
	 * as the target index of each image reference and as form parameter references, so items must
	 * not be reordered or removed after layout.
	 */
	public static Vector items;
	/**
	 * Set by a <form> token and cleared by </form>; while it is null, controls are still laid out
	 * and focusable but are not registered with any form.
	 */
	private static QueryBuilder currentForm; // The current form
	/**
	 * Finished forms in the order their </form> tokens arrive. A submit button stores forms.size()
	 * at its creation, which is the position its form will take once the enclosing </form> appends
	 * it.
	 */
	private static Vector forms;
	/**
	 * Each rectangle covers one laid-out text row inside a <div> that set a background colour;
	 * they are appended with growing top values, which lets paintPage stop at the first one below
	 * the view.
	 */
	private static Vector highlights; // Background rectangles of <div> blocks

	/**
	 * Read once from MessengerCanvas.measureGraphics; the character-by-character splitting of
	 * over-long words measures with this font rather than the font currently set on the Graphics
	 * passed to layout.
	 */
	private static Font font;

    /**
     * Copied once when the class is initialised, so a later change to MessengerCanvas.screenWidth
     * is not seen here.
     */
    public static int screenWidth = MessengerCanvas.screenWidth;

    public static int screenHeight = MessengerCanvas.screenHeight;

    /**
     * Set by the constructor to screenWidth minus 13; for a 240 pixel screen the text area is 227
     * pixels wide.
     */
    private static int textWidth; // Width of the text area

    /**
     * scrollUp and scrollDown move the view by this many pixels; with a 320 pixel screen and a 16
     * pixel line height it is 320 - 32 = 288.
     */
    private static int pageScrollStep; // The height of one scroll step in the canvas

    /**
     * Rows of rowHeight that fit below three line heights of chrome; with screenHeight 320 and
     * rowHeight 16 it is (320 - 48) / 16 = 17.
     */
    public static int linesPerPage;

	/**
	 * Filled when </title> arrives and drawn by UiUtils.drawTitleBar in paintPage.
	 */
	private static String pageTitle = "";
	/**
	 * Widest image plus its two hspace margins; when it exceeds textWidth the view gains
	 * horizontal scrolling and layout shortens the visible height by one line.
	 */
	private static int maxLineWidth; // The width of the widest image including its margins
	/* The visible part of the HTML document: its top and bottom edges
	and the horizontal scroll offset. */
	private int scrollTop = 0;
	/**
	 * Bottom edge in document pixels of the visible region; layout sets it from the screen height
	 * and the scroll methods keep scrollBottom - scrollTop near pageScrollStep.
	 */
	private int scrollBottom = 0;
	/**
	 * Horizontal offset subtracted from every item's x when painting; scrollRight limits it so
	 * that scrollLeft + textWidth never passes maxLineWidth.
	 */
	private int scrollLeft = 0;
	// Content element tokens representing an unparsed HTML content
    public static Vector tokens;

	/* List of clickable control elements
	(links to load, input fields to edit, etc.) that can be "focused" */
	private static Vector focusables;

	/**
	 * Advanced by paragraph ends, <br> and block form controls; scrollDown clamps scrollBottom to
	 * it and paintPage shows the down arrow while scrollBottom is smaller.
	 */
	private int contentHeight = 0; // The height of the laid out document
	/**
	 * Reset to white at the start of each layout and overridden by the bgcolor attribute of
	 * <body>.
	 */
	private int backgroundColor = 0xffffff;
	/**
	 * Set by onImageLoaded for the reference whose target index is -1, the one queued by the
	 * background attribute of <body>.
	 */
	private Image backgroundImage;
	/**
	 * Set by a bare "stretched" attribute on <body>; paintPage then scales the background image to
	 * the screen instead of centring it.
	 */
	private boolean stretchBackground = false;

	/**
	 * Each GamePacket holds the image source as string property 1 and as int property 2 the index
	 * of the image item it fills, or -1 for the page background.
	 */
	private Vector imageRefs; // The list of GamePackets with "src" and "itemid" attributes
    /**
     * Set by paintPage while a control is focused and cleared by focusNext and focusPrevious;
     * paintPage prints it on the bottom line when it is not null.
     */
    public static String statusText;

	/**
	 * Font height plus 2. paintPage adds it to every item's y to leave room for the title bar,
	 * while layout declares a local lineHeight of its own for the current text row.
	 */
	private int lineHeight;
    /**
     * Height of one form control row, also font height plus 2; text inputs, buttons, selects and
     * textarea lines each take this many pixels.
     */
    public static int rowHeight;
	/**
	 * Fractions of the usable screen height (3/5 down, 2/5 up) that decide whether focus may move
	 * without scrolling; with 320 and line height 16, (288 / 5) = 57 gives 171 down and 114 up.
	 */
	private static int pageUpThreshold, pageDownThreshold;

	// The index of the focused clickable control element in focusables;
	// a value of -1 means no focused control
	private static int focusIndex;
	
	// Current render listener
	private static RenderListener listener;

	/**
	 * Volatile so the loop in run sees stopLoading setting it to null or startLoading replacing
	 * it; run keeps going only while this field still refers to its own thread.
	 */
	private volatile Thread thread = null;
	/**
	 * Emoticon frame for the loading icon; run cycles it 28, 29, 30, 31 and back to 28.
	 */
	private int blinkFrame = 28;
	/**
	 * Chooses both the blinking icon at the bottom and the placeholder frame drawn for images not
	 * yet loaded.
	 */
	private boolean loading = false;
    private MessengerCanvas canvas;
    private ProtocolThread navigator;
	/**
	 * Relative href and action values are passed with this to UiUtils.resolveUrl; <tag> hrefs are
	 * stored without resolving.
	 */
	public static String baseUrl; // The URL against which relative links are resolved
	/**
	 * Static, so navigation history survives new HtmlPageView instances until clearHistory
	 * replaces it.
	 */
	public static Vector history = new Vector();
	/**
	 * Runs before any instance exists, so the constructor can derive lineHeight and rowHeight from
	 * this font.
	 */
	static
	{
		font = MessengerCanvas.measureGraphics.getFont();
	}

    /**
     * Resets every static collection and the focus state, so constructing a view discards the
     * previous page's items, links, forms and highlights; geometry is derived from the screen size
     * and the measurement font height.
     */
    public HtmlPageView(MessengerCanvas canvas, ProtocolThread navigator)
    {
        this.canvas = canvas;
        this.navigator = navigator;
        tokens = new Vector();
        focusables = new Vector();
        highlights = new Vector();
        imageRefs = new Vector();
        lineHeight = font.getHeight() + 2;
        listener = null;
        focusIndex = -1;
        currentForm = null;
        forms = new Vector();
        items = new Vector();
        textWidth = screenWidth - 11 - 2;
        pageScrollStep = screenHeight - (2 * lineHeight);
        rowHeight = font.getHeight() + 2;
        // Three fifths of the usable height; (x / 5) * 3 divides first, so for 288 it yields 57 *
        // 3 = 171 rather than 172.
        pageDownThreshold = ((screenHeight - (2 * lineHeight)) / 5) * 3;
        // Shifting left by one doubles, giving two fifths of the usable height, 114 for a usable
        // height of 288.
        pageUpThreshold = ((screenHeight - (2 * lineHeight)) / 5) << 1;
        linesPerPage = (screenHeight - (3 * lineHeight)) / rowHeight;
        pageTitle = "";
    }

	/**
	 * Replaces the vector rather than emptying it, so any caller still holding the old history
	 * vector keeps its entries.
	 */
	public static void clearHistory()
	{
		history = new Vector();
	}

	// Split an element's attributes string
	// into an array of attribute=value pairs
	private static Vector parseAttributes(String s)
	{
		// Returns attribute pieces in order; callers strip the key prefix and the last character
		// with substring(len + 1, length - 1), so values are expected to be wrapped in double
		// quotes, as in name="q" giving q.
		Vector vector = new Vector(1);
		// Joining "= " keeps a value written as name= "x" in the same piece as its key.
		s = UiUtils.replaceAll(s, "= ", "=");
		s = UiUtils.replaceAll(s, "<", "");
		// Self-closing tags lose their slash before the angle brackets are removed, so <br/> style
		// attributes parse like ordinary ones.
		s = UiUtils.replaceAll(s, "/>", ">");
		s = UiUtils.replaceAll(s, ">", "");

		String s1 = "";
		String s2;
		int k = 0;
		// The pieces come from UiUtils.getToken split on spaces; k counts double quotes seen so
		// far, and a piece is only emitted once the count is even, so name="a b" arrives as
		// name="a and b" and is rejoined as name="a b".
		for (int l = 1; (s2 = UiUtils.getToken(s,  l, ' ',  true)) != null; l++)
		{
			k += UiUtils.countQuotes(s2);
			if (s1.length() > 0)
			{
                s1 = s1 + " " + s2;
			}
			else
			{
				s1 = s2;
			}
			// A quoted value may contain spaces; join parts until the quotes are balanced
			if (k % 2 == 0)
			{
				vector.addElement(s1);
				s1 = "";
			}
		}

		return vector;
	}

    /**
     * Consumes tokens once, nulling each entry as it goes, and builds items, focusables, forms,
     * highlights and imageRefs while tracking a pen position (indent, lineWidth, top) and the
     * current row height; nested tags are not stacked, so each closing style tag falls back to a
     * plain font and the paragraph or div colour.
     */
    public final void layout(Graphics g)
    {
        // Holding the items monitor keeps onImageLoaded, which locks the same vector, from writing
        // images into the list while it is rebuilt.
        synchronized(items)
        {
            backgroundColor = 0xffffff;
            // Image counters restart; the final values are set from imageRefs once all tokens are
            // processed.
            MessengerCanvas.totalImages = 0;
            MessengerCanvas.loadedImages = 0;
            items = new Vector();
            focusIndex = -1;
            // Starts at 2, the left margin; several branches test lineWidth == 2 to detect the
            // start of a row.
            int lineWidth = 2; // The current text row width
            int indent = 2; // Left indentation
            int oldcolor = 0x0; // The color before setting
            int color = 0; // Current color
            int divColor = -1; // Color inside <div>
            int background = -1; // Highlighted background
            int top = 0; // The y-coordinate of current element's top
            int lineHeight = 0; // The height of current text row
            int center = 0; // Equals 1 if current block is centered horizontally
            int imageWidth = 0; // Image width from its "width" attribute
            int imageHeight = 0; // Image height from its "height" attribute
            int floatBottom = 0; // Bottom of the floating image
            int floatIndent = 0; // The width of image + hspace
            int tagType = 0; // The subscription tag type
            /* boolean */int inSelect = 0; // Equals 1 if the content is inside a <select> element
            /* boolean */int inLink = 0; // Equals 1 if we are inside an <a> ... </a> element
            /* boolean */int inDiv = 0; // Equals 1 if we are inside a highlighted <div>...</div> element
            String url = null; // The URL of anchor link
            String tagId = null; // Attribute holding the Subscription ID
            // Recomputed from the images of this page only.
            maxLineWidth = 0;
            // Set a default font before layouting,
            // because the processing may change it.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

            // The focus, scroll and activation methods lock this same object, so they cannot run
            // on half-built focusables or items.
            synchronized(this)
            {
                /* boolean */int head = 0; // Equals 1 after <html>: the following token is skipped
                /* boolean */int title = 0; // Equals 1 if we are inside a "title" or "textarea" element
                String text = ""; // The current row of text
                String textComponent = null; // Text of the current <title> or <textarea>
                Slot anchor = null; // The <a> ... </a> link
                HighlightRect highlight = null; // The highlighted background rectangle
                currentForm = null;
                ScrollList2 select = null; // The <select> object currently being filled
                Choice option = null; // The <option> object currently being filled
                MessageBox messageBox = null; // The <textarea> (multi-row input field) object being filled
                int i = 0;
                for (; i < tokens.size(); i++)
                {
                    String token = (String)tokens.elementAt(i);
                    // Nulling processed entries lets the strings be collected during layout; it
                    // also means the same tokens cannot be laid out twice.
                    tokens.setElementAt(null, i); // Release the processed token
                    token = token.trim();
                    if (token.length() == 0)
                    continue;
                    // After <html> the head flag makes the next unmatched token be dropped by the
                    // head branch further down, which clears the flag again; </head>, </body> and
                    // </html> also clear it.
                    if (token.endsWith("</html>") || token.equals("</head>") || token.equals("</body>"))
                    head = 0;
                    else if (token.equals("<html>"))
                    head = 1;
                    else if (token.equals("<title>"))
                    title = 1;
                    else if (token.equals("</title>"))
                    {
                        // Only the last text token seen inside the title survives, because each
                        // one overwrites textComponent.
                        pageTitle = textComponent;
                        textComponent = null;
                        title = 0;
                    } else if (token.equals("</textarea>"))
                    {
                        // Requires the MessageBox created by the matching <textarea>; its name
                        // falls back to the name attribute, and the item spans maxLines rows at x
                        // 2, so rows=3 with rowHeight 16 reserves 48 pixels.
                        messageBox.text = textComponent;
                        textComponent = null;
                        title = 0;
                        if (messageBox.name == null)
                        messageBox.name = messageBox.title;
                        ((Vector)items).addElement(createTextAreaItem(messageBox, messageBox.lineWidth, top, 2, messageBox.maxLines * rowHeight));
                        top += messageBox.maxLines * rowHeight;
                        messageBox = null;
                    }
                    else if (token.equals("<b>") || token.equals("<strong>") || token.equals("<em>"))
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    else if (token.equals("<big>"))
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
                    else if (token.equals("<u>"))
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
                    else if (token.equals("</u>") || token.equals("</i>") || token.equals("</b>") || token.equals("</big>") || token.equals("</small>")
                    || token.equals("<small>") || token.equals("</strong>") || token.equals("</em>"))
                    {
                        // Closing style tags and <small> restore the div colour when inside a
                        // coloured div, otherwise the paragraph colour, and always return to the
                        // plain small font even if an outer style tag is still open.
                        if (inDiv != 0 && divColor != -1)
                        {
                            g.setColor(divColor);
                        } else
                        {
                            g.setColor(oldcolor);
                        }
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    }
                    else if (token.equals("<i>"))
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
                    else if (token.equals("<center>"))
                    center = 1;
                    else if (token.equals("</center>"))
                    {
                        // Shift the items inside this centered block
                        for (int k = items.size() - 1;
                        center != 0 && k >= 0 && (((RenderItem)items.elementAt(k)).type == 1 || ((RenderItem)items.elementAt(k)).type == 7) && ((RenderItem)items.elementAt(k)).top == top;
                        k--)
                        {
                            ((RenderItem)items.elementAt(k)).left = ((textWidth - lineWidth) / 2) +
                            ((RenderItem)items.elementAt(k)).left;
                        }
                        // The loop above moves each text or link item on the current row right by
                        // half the free width, so with textWidth 227 and lineWidth 127 every item
                        // shifts by 50; clearing the flag stops later rows from being centred.
                        center = 0;
                    } else if (token.equals("</form>")) // Store the finished form
                    {
                        // Buttons created inside this form recorded forms.size() before this
                        // append, which is exactly the index the form gets here.
                        forms.addElement(currentForm);
                        currentForm = null;
                    } else if (token.equals("</div>")) // End of the <div> block
                    {
                        // Leaving the div stops highlight rectangles and restores the paragraph
                        // colour.
                        inDiv = 0;
                        background = -1;
                        divColor = -1;
                        g.setColor(oldcolor);
                    } else if (token.equals("</p>")) // End of the paragraph
                    {
                        // A paragraph end starts a new row at x 2 below the taller of the text row
                        // and any floating image: with top 40, row height 16 and floatBottom 80,
                        // top becomes 80; the float is then cleared and the colour reset to black.
                        indent = 2;
                        lineWidth = 2;
                        top = (floatBottom > 0 && floatBottom > top + lineHeight ? floatBottom : top + lineHeight);
                        contentHeight = top;
                        lineHeight = g.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                        g.setColor(0, 0, 0);
                    } else if (token.equals("</a>")) // The end of the link
                    {
                        // The Slot opened by <a> spanned items from its start index; setting
                        // column to the last item makes it cover every text item of the link, and
                        // only now is it added to focusables.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(oldcolor);
                        anchor.column = items.size() - 1;
                        focusables.addElement(anchor);
                        anchor = null;
                        url = null;
                        inLink = 0;
                    }
                    else if (token.equals("</span>")) // The end of the <span> element
                    {
                        // Unlike </a>, a closing span keeps the current font size but drops bold
                        // or underline, and restores the div or paragraph colour.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, g.getFont().getSize()));
                        if (inDiv != 0 && divColor != -1)
                        {
                            g.setColor(divColor);
                        } else
                        {
                            g.setColor(oldcolor);
                        }
                    } else if (token.equals("</tag>")) // The end of the subscription tag
                    {
                        // Closes a <tag> element the same way as </a>, also clearing the tag id
                        // and type so the next link starts without them.
                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, g.getFont().getSize()));
                        g.setColor(oldcolor);
                        anchor.column = items.size() - 1;
                        focusables.addElement(anchor);
                        anchor = null;
                        tagId = null;
                        tagType = 0;
                        inLink = 0;
                        url = null;
                    } else if (head != 0)
                    head = 0;
                    else
                    if (title != 0)
                    {
                        // Inside <title> or <textarea> a text token is kept aside instead of being
                        // laid out.
                        textComponent = token;
                    }
                    else
                    if (token.equals("<br>"))
                    {
                        // A line break beside a floating image resumes at floatIndent: with
                        // floatBottom 120, top 80 and row height 16, 96 < 120 so the next row
                        // starts right of the image.
                        if (top + lineHeight < floatBottom)
                        {
                            indent = floatIndent;
                            lineWidth = floatIndent;
                        }
                        else
                        {
                            indent = 2;
                            lineWidth = 2;
                        }
                        top += lineHeight;
                        lineHeight = g.getFont().getHeight();
                        contentHeight = top;
                    } else if (token.startsWith("</")) // Other closing tags are ignored
                    {
                        // Needs the Choice created by <option> and the ScrollList2 from <select>;
                        // the option joins the list only at its closing tag.
                        if (token.equals("</option>"))
                        {
                            select.items.addElement(option);
                            option = null;
                        } else if (token.equals("</select>"))
                        {
                            // The Slot is created before the item is added, so row and column both
                            // equal the select item's coming index, which is also the form
                            // parameter reference; the next control then starts at indent 0.
                            inSelect = 0;
                            ((ScrollList2)select).resetCursor();
                            anchor = new Slot(items.size(), items.size());
                            focusables.addElement(anchor);
                            if (currentForm != null)
                            currentForm.addParamRef(items.size());
                            ((Vector)items).addElement(createSelectItem(select, rowHeight, select.width, indent, top));
                            select = null;
                            lineWidth = 2;
                            indent = 0;
                            top += rowHeight;
                            contentHeight = top;
                            lineHeight = g.getFont().getHeight();
                            imageHeight = 0;
                            floatBottom = 0;
                        }
                    }
                    else if (token.startsWith("<")) // Elements that can have attributes
                    {
                        // Attributes are split once here and matched by lower-cased key prefix in
                        // the branches below.
                        Vector vector = parseAttributes(token);
                        if (token.startsWith("<textarea"))
                        {
                            // The Slot and form reference use items.size() now, while the item
                            // itself is added at </textarea>; this only lines up because text
                            // inside the textarea goes to textComponent instead of creating items.
                            messageBox = new MessageBox();
                            title = 1;
                            for (int k = 0; k < vector.size(); k++)
                            {
                                String s1 = (String)vector.elementAt(k);
                                if (s1.toLowerCase().startsWith("name="))
                                {
                                    // substring(6, length - 1) strips name=" and the closing
                                    // quote.
                                    messageBox.title = s1.substring(6, s1.length() - 1);
                                }
                                else
                                if (s1.toLowerCase().startsWith("rows="))
                                {
                                    messageBox.maxLines = Integer.parseInt(s1.substring(6, s1.length() - 1));
                                }
                                else
                                if (s1.toLowerCase().startsWith("cols="))
                                {
                                    // Only 5, 7 and 10 columns set a width: with textWidth 227
                                    // they give 113, 168 and 223 pixels; other values leave the
                                    // box's own lineWidth.
                                    int cols = Integer.parseInt(s1.substring(6, s1.length() - 1));
                                    if (cols == 5)
                                    messageBox.lineWidth = textWidth / 2;
                                    else
                                    if (cols == 7)
                                    messageBox.lineWidth = (textWidth / 4) * 3;
                                    else
                                    if (cols == 10)
                                    messageBox.lineWidth = textWidth - 4;
                                }
                                else if (s1.toLowerCase().startsWith("alt="))
                                messageBox.name = s1.substring(5, s1.length() - 1);
                                else if (s1.toLowerCase().startsWith("size="))
                                messageBox.width = Integer.parseInt(s1.substring(6, s1.length() - 1));
                            }
                            if (currentForm != null)
                            currentForm.addParamRef(items.size());
                            anchor = new Slot(items.size(), items.size());
                            focusables.addElement(anchor);
                        }
                        else
                        if (token.startsWith("<div"))
                        {
                            for (int l = 0; l < vector.size(); l++)
                            {
                                String s = (String)vector.elementAt(l);
                                // Starting at 0 lets the loop run at least once; it ends when a
                                // declaration has no following semicolon, so a declaration without
                                // ';' is treated as the last one.
                                int semicolon = 0;
                                if (s.toLowerCase().startsWith("style=\""))
                                {
                                    s = s.substring(7);
                                    do
                                    {
                                        s = s.trim();
                                        if (s.startsWith("color:"))
                                        {
                                            if ((semicolon = s.indexOf(";")) != -1)
                                            {
                                                // substring(6, semicolon) takes the text after
                                                // "color:" up to the semicolon; for the last
                                                // declaration, length - 1 instead drops the closing
                                                // quote of the style value.
                                                divColor = UiUtils.parseColor(s.substring(6, semicolon));
                                                s = s.substring(semicolon + 1, s.length());
                                            } else
                                            {
                                                divColor = UiUtils.parseColor(s.substring(6, s.length() - 1));
                                            }
                                        }else
                                        if (s.startsWith("background-color:"))
                                        {
                                            if ((semicolon = s.indexOf(";")) != -1)
                                            {
                                                // Same as the colour case with the 17 character
                                                // "background-color:" prefix.
                                                background = UiUtils.parseColor(s.substring(17, semicolon));
                                                s = s.substring(semicolon + 1, s.length());
                                            } else
                                            {
                                                background = UiUtils.parseColor(s.substring(17, s.length() - 1));
                                            }
                                        }
                                        else
                                        if(s.startsWith("display:"))
                                        {
                                            if ((semicolon = s.indexOf(";")) != -1)
                                            {
                                                String arg = s.substring(8, semicolon);
                                                if(arg.equals("block"))
                                                {

                                                }
                                                s = s.substring(semicolon + 1, s.length());
                                            } else
                                            {
                                                String arg = s.substring(8, s.length() - 1);
                                                if(arg.equals("block"))
                                                {
                                                    
                                                }
                                            }
                                        }
                                        else
                                        {
                                            // Skip an unsupported declaration
                                            if ((semicolon = s.indexOf(";")) != -1)
                                            {
                                                s = s.substring(semicolon + 1, s.length());
                                            }
                                        }
                                         try
                                        {
                                            Thread.sleep(200);
                                        }
                                        catch(Exception e)
                                        {
                                        }
                                    } while (semicolon != -1);
                                }
                            }
                            // The div colour applies immediately to text that follows; without one
                            // the paragraph colour is kept.
                            if (divColor != -1)
                            {
                                g.setColor(divColor);
                            } else
                            {
                                g.setColor(oldcolor);
                            }
                            // Only a div with a background colour turns on highlighting, so a div
                            // with just a text colour creates no rectangles.
                            if (background != -1)
                            {
                                inDiv = 1;
                            }
                        } else if (token.startsWith("<body"))
                        {
                            // A <body> tag also ends head skipping and resets the paragraph colour
                            // to black.
                            head = 0;
                            oldcolor = 0;
                            for (int k = 0; k < vector.size(); k++)
                            {
                                String s = (String)vector.elementAt(k);
                                if (s.toLowerCase().startsWith("bgcolor="))
                                {
                                    backgroundColor = UiUtils.parseColor(s.substring(9, s.length() - 1));
                                }
                                else if (s.toLowerCase().startsWith("background="))
                                {
                                    // The background image is queued like other images but with
                                    // target index -1, which onImageLoaded treats as the page
                                    // background.
                                    GamePacket packet = new GamePacket((short) 999);
                                    packet.addProperty(new HtmlAttribute((short) 1, s.substring(12, s.length() - 1)));
                                    packet.addProperty(new HtmlAttribute((short) 2, -1));
                                    ((Vector)imageRefs).addElement(packet);
                                    MessengerCanvas.totalImages++;
                                }
                                else if (s.toLowerCase().equals("stretched"))
                                {
                                    stretchBackground = true;
                                }
                            }
                        }
						else
							if (token.startsWith("<p"))
							{
                                // Each paragraph starts black unless its style begins with color:,
                                // whose value sits between character 13 and the closing quote.
                                oldcolor = 0;
								for (int l = 0; l < vector.size(); l++)
								{
									String s = (String)vector.elementAt(l);
									if (s.toLowerCase().startsWith("style=\"color:"))
									{
                                        oldcolor = UiUtils.parseColor(s.substring(13, s.length() - 1));
									}
								}
                                g.setColor(oldcolor);
							}
							else
								if (token.startsWith("<span"))
								{
									// A span without a colour style reuses the colour of the
									// previous span, since color is not reset between spans.
									for (int l = 0; l < vector.size(); l++)
									{
										String s = (String)vector.elementAt(l);
										if (s.toLowerCase().startsWith("style=\"color:"))
										{
                                            color = UiUtils.parseColor(s.substring(13, s.length() - 1));
										}
									}
                                    g.setColor(color);
								} else if (token.startsWith("<a"))
								{
									// Links draw in underlined blue; the Slot starts at the index
									// of the first text item of the link and its name carries the
									// resolved URL.
									inLink = 1;
                                    g.setColor(0, 0, 255);
									g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
									for (int l = 0; l < vector.size(); l++)
									{
										String s = (String)vector.elementAt(l);
										if (s.toLowerCase().startsWith("href="))
										{
                                            s = s.substring(6, s.length() - 1);
                                            url = UiUtils.resolveUrl(s, baseUrl);
										}
									}
									anchor = new Slot(items.size(), items.size());
									anchor.name = url;
								}
								else
									if (token.startsWith("<tag"))
									{
										// Works like <a>, but the Slot also carries the numeric
										// type as flags and the id as value, which activate reads
										// back.
										inLink = 1;
                                        g.setColor(0, 0, 255);
                                        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED,
										g.getFont().getSize()));
										for (int l = 0; l < vector.size(); l++)
										{
											String s = (String)vector.elementAt(l);
											if (s.toLowerCase().startsWith("id="))
											{
												tagId = s.substring(4, s.length() - 1);
											}
											else
												if (s.toLowerCase().startsWith("type="))
												{
													tagType = Integer.parseInt(s.substring(6, s.length() - 1));
												}
												else
													if (s.toLowerCase().startsWith("href="))
													{
														url = s.substring(6, s.length() - 1);
													}
										}
										anchor = new Slot(items.size(), items.size());
										anchor.flags = tagType;
										anchor.value = tagId;
										anchor.name = url;
									} else
										if (token.startsWith("<img"))
										{
											String imageSrc = "";
											/* boolean */int floatImg = 0;
											int align = 0;
											int hspace = 0;
											int vspace = 0;
											// Clears the row height so the text row after the
											// image recomputes it from the font.
											lineHeight = 0;
											for (int k = 0; k < vector.size(); k++)
											{
												String s = (String)vector.elementAt(k);
												if (s.toLowerCase().startsWith("src="))
												{
													imageSrc = s.substring(5, s.length() - 1);
												}
												else
													if (center == 0 && s.toLowerCase().startsWith("style=\"float:"))
													{
														floatImg = 1;
														if (s.toLowerCase().indexOf("right") != -1)
														{
															align = 2;
														}
													}
													else
														if (s.toLowerCase().startsWith("hspace="))
														{
															hspace = Integer.parseInt(s.substring(8, s.length() - 1));
														}
														else
															if (s.toLowerCase().startsWith("vspace="))
															{
																vspace = Integer.parseInt(s.substring(8, s.length() - 1));
															}
															else
																if (s.toLowerCase().startsWith("width="))
																{
																	imageWidth = Integer.parseInt(s.substring(7, s.length() - 1));
																}
																else
																	if (s.toLowerCase().startsWith("height="))
																	{
																		imageHeight = Integer.parseInt(s.substring(8, s.length() - 1));
																	}
											}
											// Records the image width plus both hspace margins,
											// which later switches on horizontal scrolling when
											// wider than textWidth.
											if (imageWidth > maxLineWidth)
											{
												maxLineWidth = imageWidth + hspace * 2;
											}
											// Property 2 is items.size(), the index the image item
											// is about to receive below.
											GamePacket packet = new GamePacket((short) 999);
											packet.addProperty(new HtmlAttribute((short) 1, imageSrc));
											packet.addProperty(new HtmlAttribute((short) 2, items.size()));
											((Vector)imageRefs).addElement(packet);
											// Three placements: wider than the text area places it
											// at x hspace on its own rows; at most half the width
											// and not centred lets it align or float; anything
											// else takes its own rows, centred when inside
											// <center>.
											if (imageWidth > textWidth) // Image must be down below
											{
												((Vector)items).addElement(createImageItem(null, hspace, top + vspace, 0, imageWidth, imageHeight));
												top += imageHeight + vspace * 2;
											}
											else
												if (imageWidth <= textWidth / 2 && center == 0)
												{
													((Vector)items).addElement(createImageItem(null, hspace, top + vspace, center == 0 ? align : 1, imageWidth,
													imageHeight));
													if (floatImg != 0)
													{
														// A floating image reserves space instead of
														// advancing top: with top 100, height 50 and vspace
														// 2, text wraps beside it until y 154, indented by
														// width + 2 * hspace, for example 60 + 8 = 68.
														floatBottom = top + imageHeight + vspace * 2;
														indent = lineWidth = floatIndent = imageWidth + hspace * 2;
													}
													else
													{
														top += imageHeight + vspace * 2;
													}
												}
												else
												{
													((Vector)items).addElement(createImageItem(null, hspace, top + vspace, center == 0 ? align : 1, imageWidth,
													imageHeight));
													top += imageHeight + vspace * 2;
												}
											MessengerCanvas.totalImages++;
										} else
											if (token.startsWith("<form")) // Create new form
											{
												// The method defaults to get and is lower-cased; the
												// action is resolved against baseUrl before the
												// QueryBuilder is made.
												String method = "get";
												String action = "";
												for (int k = 0; k < vector.size(); k++)
												{
													String s = (String)vector.elementAt(k);
													if (s.toLowerCase().startsWith("method="))
													{
														method = s.substring(8, s.length() - 1).toLowerCase();
													}
													else
														if (s.toLowerCase().startsWith("action="))
														{
															s = s.substring(8, s.length() - 1);
															action = UiUtils.resolveUrl(s, baseUrl);
														}
												}
												currentForm = new QueryBuilder(method, action);
											}
											else
												if (token.startsWith("<input"))
												{ // Next input field in the current form
													String type = "";
													String name = "";
													String value = "";
													String alt = "";
													// A missing size keeps 5, which maps to half the
													// text width below.
													int size = 5;
													boolean checked = false;
													for (int k = 0; k < vector.size(); k++)
													{
														String s = (String)vector.elementAt(k);
														if (s.toLowerCase().startsWith("type="))
														{
															type = s.substring(6, s.length() - 1);
														}
														else
															if (s.toLowerCase().startsWith("name="))
															{
																name = s.substring(6, s.length() - 1);
															}
															else
																if (s.toLowerCase().startsWith("value="))
																{
																	value = s.substring(7, s.length() - 1);
																}
																else
																	if (s.toLowerCase().equals("checked"))
																	{
																		checked = true;
																	}
																	else
																		if (s.toLowerCase().startsWith("alt="))
																		{
																			alt = s.substring(5, s.length() - 1);
																		}
																		else
																			if (s.toLowerCase().startsWith("size="))
																			{
																				size = Integer.parseInt(s.substring(6, s.length() - 1));
																			}
													}
													// An <input> without a type is treated as a text
													// field.
													if (type.length() == 0)
														type = "text";
													if (type.equals("hidden"))
													{
														// Hidden fields produce no item or Slot; outside a
														// form they are dropped.
														if (currentForm != null)
															currentForm.params.addElement(new HiddenField(name, value));
													} else
													if (type.equals("text") || type.equals("password"))
													{
														boolean hidden = false; // Whether the entered symbols must be shown as *
														if (type.equals("password"))
														{
															hidden = true;
														}
														// Width mapping: 5 gives textWidth / 2, 7 gives
														// three quarters, and any other size gives textWidth
														// - 4, so size="20" with textWidth 227 yields 223.
														if (size == 5)
														{
															size = textWidth / 2;
														} else
														if (size == 7)
														{
															size = (textWidth / 4) * 3;
														}
														else
														{
															size = textWidth - 4;
														}
														// Slot, form parameter reference and item all use
														// the same items.size(), tying the three together.
														anchor = new Slot(items.size(), items.size());
														focusables.addElement(anchor);
														if (currentForm != null)
															currentForm.addParamRef(items.size());
														((Vector)items).addElement(createInputTextItem(new TextInputField(name, value, alt, hidden),
														rowHeight, size, indent, top));
														lineWidth = 2;
														indent = 2;
														top += rowHeight;
														contentHeight = top;
														lineHeight = g.getFont().getHeight();
													} else
													if (type.equals("submit") || type.equals("reset"))
													{
														// The button is as wide as its value text, and its
														// index is the position its form will take in forms.
														anchor = new Slot(items.size(), items.size());
														focusables.addElement(anchor);
														if (currentForm != null)
															currentForm.addParamRef(items.size());
														((Vector)items).addElement(createButtonItem(
														new Button(name, value), rowHeight, g.getFont().stringWidth(value), indent, top, forms.size()));
														lineWidth = 2;
														indent = 2;
														top += rowHeight;
														contentHeight = top;
														lineHeight = g.getFont().getHeight();
													}
													else
														if (type.equals("checkbox"))
														{
															// The 12 pixel box is drawn at indent + 2; following
															// text continues at x 18 on the same row, with a row
															// height of at least 12.
															anchor = new Slot(items.size(), items.size());
															focusables.addElement(anchor);
															if (currentForm != null)
																currentForm.addParamRef(items.size());
															((Vector)items).addElement(createOptionItem(
															new Option(name, checked), rowHeight, 12, indent + 2, top));
															indent = lineWidth = floatIndent = 12 + 6;
															lineHeight = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
														}
												}
												else
													if (token.startsWith("<select"))
													{
														// Options are collected until </select>, when the
														// list becomes an item; text tokens in between
														// become option labels instead of page text.
														inSelect = 1;
														int size = 5;
														String name = "";
														for (int k = 0; k < vector.size(); k++)
														{
															String s = (String)vector.elementAt(k);
															if (s.toLowerCase().startsWith("name="))
															{
																name = s.substring(6, s.length() - 1);
															}
															else
																if (s.toLowerCase().startsWith("size="))
																{
																	size = Integer.parseInt(s.substring(6, s.length() - 1));
																}
														}
														if (size == 5)
														{
															size = textWidth / 2;
														}
														else
															if (size == 7)
															{
																size = (textWidth / 4) * 3;
															}
															else
															{
																size = textWidth - 4;
															}
														select = new ScrollList2(name, indent, top, 0, size, null);
														((ScrollList2)select).items = new Vector();
													} else if (token.startsWith("<option"))
													{
														String value = "";
														for (int k = 0; k < vector.size(); k++)
														{
															String s = (String)vector.elementAt(k);
															if (s.toLowerCase().startsWith("value="))
															{
																value = s.substring(7, s.length() - 1);
															}
															else
																if (s.toLowerCase().equals("selected"))
																{
																	((ScrollList2)select).selectedIndex = ((ScrollList2)select).items.size();
																}
														}
														// The label starts null and is filled by the next
														// text token inside the option.
														option = new Choice(null, value);
													}
                } // All non-starting tokens are text
												else if (inSelect != 0)
												{
													// Requires a preceding <option>; each text token
													// replaces the label, so the last one wins.
													option.key = token; // The text of the current <option>
												}
												else
												{
													if (token.indexOf('&') >= 0) // The token can contain entities
													{ // Just replace them by one symbol
														// Numeric references such as &#233; are each
														// replaced by one "*": "a&#233;b" becomes "a*b". A
														// "&#" with no later ';' stops the loop and is kept
														// as is.
														int amp;
														while ((amp = token.indexOf("&#")) != -1)
														{
															int scolon = amp;
															int length = token.length();
															for (int k = amp; k < length; k++)
															{
																if (token.charAt(k) == ';')
																{
																	scolon = k;
																	break;
																}
															}
															if (scolon == amp)
																break;
															// Replace the substring
															// between & and ;
															token = token.substring(0, amp) + "*" + token.substring(scolon + 1);
														}
														token = UiUtils.replaceAll(token,  "&copy;", "(c)");
														token = UiUtils.replaceAll(token,  "&amp;", "&");
														token = UiUtils.replaceAll(token,  "&lt;", "<");
														token = UiUtils.replaceAll(token,  "&gt;", ">");
														token = UiUtils.replaceAll(token,  "&nbsp;", " ");
													}
													// Splits on single spaces: "ab cd" yields "ab" and
													// "cd", a leading space yields a " " word, and two
													// adjacent spaces yield an empty word.
													Vector words = new Vector();
													int offset = 0;
													int pos;
													while (true)
													{
														pos = token.indexOf(" ", offset);
														if (pos > 0)
														{
															words.addElement(token.substring(offset, pos));
														}
														else
															if (pos == 0)
															{
																words.addElement(" "); // Leading space
															}
															else
															{
																if (pos == -1 && offset >= 0)
																{
																	words.addElement(token.substring(offset, token.length()));
																}
																break;
															}
														offset = pos + 1;
													}
													// The row height only grows within a row, so a
													// larger font anywhere on the row lowers the next
													// row by its height.
													lineHeight = lineHeight > g.getFont().getHeight() ? lineHeight : g.getFont().getHeight();
													// A highlight begins at x 0 when the pen is at the
													// row start (lineWidth 2), otherwise at the current
													// pen position.
													if (inDiv != 0)
														highlight = new HighlightRect(background, lineWidth == 2 ? 0 : lineWidth, top);
													for (pos = 0; pos < words.size(); pos++) // Iterate through words
													{
														int wordWidth = g.getFont().stringWidth(words.elementAt(pos).toString());
														// A word joins the current row when a space plus the
														// word fits: with textWidth 227, lineWidth 150, a 3
														// pixel space and a 60 pixel word, 63 <= 77 so it
														// fits and lineWidth becomes 213.
														if (text.length() > 0 && g.getFont().stringWidth(" ") + wordWidth <= textWidth - lineWidth)
														{
															text = text.concat(" " + words.elementAt(pos));
															lineWidth += g.getFont().stringWidth(" ") + wordWidth;
														} else if (text.length() == 0 && g.getFont().stringWidth(words.elementAt(pos).toString()) <= textWidth - lineWidth)
														{
															text = words.elementAt(pos).toString();
															lineWidth += wordWidth;
														} else if (g.getFont().stringWidth(words.elementAt(pos).toString()) > textWidth -
														floatIndent) // The word is wider than a row: split it by characters
														{
                                                            // A word wider than a whole row is cut into pieces
                                                            // that each fill a row, joined to any pending text
                                                            // by a space; every piece becomes its own item and
                                                            // moves top down by one row.
                                                            String textLine = words.elementAt(pos).toString();
															do {
																int charIndex = 0;
																// charIndex grows while the prefix still fits in
																// textWidth - floatIndent, so the loop stops at the
																// first character that would overflow.
																while (textLine.length() >= charIndex + 1)
																{
																	if (text.length() > 0 && font.stringWidth(text + " " +
																	textLine.substring(0, charIndex + 1)) <= textWidth - floatIndent)
																	{
																		charIndex++;
																		continue;
																	}
																	if (text.length() != 0 || font.stringWidth(textLine.substring(0,
																	charIndex + 1)) > textWidth - floatIndent)
																	{
																		break;
																	}
																	charIndex++;
																}
																// Add the fitting substring
																if (text.length() > 0)
																{
																	((Vector)items).addElement(createTextItem(text + " " +
																	textLine.substring(0, charIndex), g, indent, top, 0, inLink != 0 ? 7 : 1));
																}
																else
																	((Vector)items).addElement(createTextItem(textLine.substring(0,
																	charIndex), g, indent, top, 0, inLink != 0 ? 7 : 1));
																// Repeat with others
																text = "";
																// The rest of the word is retried on the next row
																// until what remains fits, and then it becomes the
																// pending text.
																textLine = textLine.substring(charIndex, textLine.length());
																if (inDiv != 0)
																{
                                                                    highlight.right = MessengerCanvas.screenWidth;
																	highlight.bottom = top + lineHeight;
																	highlights.addElement(highlight);
																}
																top += lineHeight;
																lineHeight = g.getFont().getHeight();
																if (top < floatBottom) // There's some image
																{
																	lineWidth = wordWidth + (indent = floatIndent);
																	if (inDiv != 0)
																		highlight = new HighlightRect(background, floatIndent, top);
																}
																else
																{
																	lineWidth = wordWidth + (indent = 2);
																	floatIndent = 0;
																	imageHeight = 0;
																	if (inDiv != 0)
																		highlight = new HighlightRect(background, 0, top);
																}
															} while (font.stringWidth(textLine) > textWidth - floatIndent);
															// The final short remainder stays pending and is
															// emitted by the end-of-token check below.
															text = textLine;
														} else
														{
															// Need a new row for a new word
															if (pos != 0)
															{
																((Vector)items).addElement(createTextItem(text, g, indent, top, 0, inLink != 0 ? 7 : 1));
																if (inDiv != 0)
																{
                                                                    highlight.right = MessengerCanvas.screenWidth;
																	highlight.bottom = top + g.getFont().getHeight();
																	highlights.addElement(highlight);
																}
																// Extends the open link's Slot to include the row
																// just emitted.
																if (url != null)
																	anchor.column = items.size() - 1;
															}
															// Centres the finished row before top moves on,
															// using the same half-free-width shift as </center>.
															for (int k = items.size() - 1;
															center != 0 && k >= 0 && (((RenderItem)items.elementAt(k)).type == 1 || ((RenderItem)items.elementAt(k)).type == 7) && ((RenderItem)items.elementAt(k)).top == top;
															k--)
															{
																((RenderItem)items.elementAt(k)).left = ((textWidth - lineWidth) / 2) +
																((RenderItem)items.elementAt(k)).left;
															}
															// The word that did not fit begins the new row at
															// the left margin, or beside a float while top is
															// above floatBottom.
															text = words.elementAt(pos).toString();
															top += lineHeight;
															lineHeight = g.getFont().getHeight();
															if (top < floatBottom) // There's some image
															{
																lineWidth = wordWidth + (indent = floatIndent);
																if (inDiv != 0)
																	highlight = new HighlightRect(background, floatIndent, top);
															}
															else
															{
																lineWidth = wordWidth + (indent = 2);
																floatIndent = 0;
																imageHeight = 0;
																if (inDiv != 0)
																	highlight = new HighlightRect(background, 0, top);
															}
														}
														// The last word of a token flushes the pending text
														// as an item; the pen moves one space past it so the
														// next token continues on the same row, for example
														// lineWidth 100 becomes 103.
														if (text != null && text.length() > 0 && pos == words.size() - 1) // The end of the token (append this cycle result)
														{
															((Vector)items).addElement(createTextItem(text, g, indent, top, 0, inLink != 0 ? 7 : 1));
															indent = lineWidth += g.getFont().stringWidth(" ");
															text = "";
															if (url != null)
																anchor.column = items.size() - 1;
															if (inDiv != 0)
															{
                                                                highlight.right = MessengerCanvas.screenWidth;
																highlight.bottom = top + lineHeight;
																highlights.addElement(highlight);
															}
														}
													}
												}
                }
				// With horizontal scrolling an extra line is kept free for the left and right
				// arrows: on a 320 pixel screen with line height 16 the view shows 272 pixels
				// instead of 288.
				if (maxLineWidth > textWidth)
				{
					scrollBottom = screenHeight - 3 * this.lineHeight;
				}
				else
				{
					scrollBottom = screenHeight - 2 * this.lineHeight;
				}
				// The first registered control receives focus, or focusIndex stays -1 when the
				// page has none.
				if (focusables.size() > 0)
				{
					focusIndex = 0;
				}
				// Now proceed loading the images, for which the buffer entries were created
				if (imageRefs.size() > 0)
				{
					MessengerCanvas.totalImages = imageRefs.size();
					// loadedImages is a 1-based cursor; entry loadedImages - 1 of imageRefs is the
					// one currently being fetched.
					MessengerCanvas.loadedImages = 1;
				}

				if (imageRefs.size() > 0)
				{
					// Requests the first reference by source and target index; onImageLoaded later
					// answers with the same index and continues the chain.
					navigator.sendIntValue(((GamePacket)imageRefs
					.elementAt(MessengerCanvas.loadedImages - 1)).getPropertyString((short) 1),
					((GamePacket)imageRefs.elementAt(
					MessengerCanvas.loadedImages - 1)).getPropertyInt((short) 2).intValue());
				}
            }
        }
    }

	// Factory
	private static RenderItem createTextItem(String s, Graphics g, int left, int top, int align, int type)
	{
        // Item types used across this view: 1 text, 7 link text, 2 button, 3 checkbox, 4 text
        // input, 5 image, 6 select, 8 textarea. paintPage later reads the text, style, size and
        // colour from the TextRun, while the bounds come from g's current font.
        RenderItem item = new RenderItem();
		item.type = type;
		item.text = new TextRun(g, s);
		item.left = left;
		item.top = top;
		item.right = left + g.getFont().stringWidth(s);
		item.bottom = top + g.getFont().getHeight();
		return item;
	}

	// Factory
	private static RenderItem createSelectItem(ScrollList2 select, int height, int width, int left, int top)
	{
        // A select item is one row high and as wide as its mapped size.
        RenderItem item = new RenderItem();
		item.select = select;
		item.type = 6;
		item.left = left;
		item.top = top;
		item.right = left + width;
		item.bottom = top + height;
		return item;
	}

	private static RenderItem createButtonItem(Button button, int height, int width, int left, int top, int index)
	{
        // index is the form position that activate uses to find the QueryBuilder for this button.
        RenderItem item = new RenderItem();
		item.button = button;
		item.type = 2;
		item.index = index;
		item.left = left;
		item.top = top;
		item.right = left + width;
		item.bottom = top + height;
		return item;
	}

	private static RenderItem createOptionItem(Option option, int height, int width, int left, int top)
	{
        RenderItem item = new RenderItem();
		item.option = option;
		item.type = 3;
		item.left = left;
		item.top = top;
		item.right = left + width;
		item.bottom = top + height;
		return item;
	}


	// Factory
	private static RenderItem createTextAreaItem(MessageBox box, int width, int top, int left, int height)
	{
        // Parameters come as width, top, left, height, in a different order from the other
        // factories.
        RenderItem item = new RenderItem();
		item.box = box;
		item.type = 8;
		item.left = left;
		item.top = top;
		item.right = width + left;
		item.bottom = top + height;
		return item;
	}


	private static RenderItem createInputTextItem(TextInputField input, int height, int width, int left, int top)
	{
        RenderItem item = new RenderItem();
		item.input = input;
		item.type = 4;
		item.left = left;
		item.top = top;
		item.right = left + width;
		item.bottom = top + height;
		return item;
	}

	// Factory
	private static RenderItem createImageItem(Image img, int left, int top, int align, int width, int height)
	{
        // Only align 1 centres the image within textWidth; any other value keeps the given left,
        // and the picture stays null until onImageLoaded fills it.
        RenderItem item = new RenderItem();
		item.type = 5;
		if (align == 1)
			item.left = textWidth / 2 - width / 2;
		else
			item.left = left;
		item.top = top;
		item.right = left + width;
		item.bottom = top + height;
		item.image = null;
		return item;
	}

	/**
	 * Handles the reply for the current reference: stores the decoded picture, then walks forward
	 * through imageRefs, reusing pictures already loaded for the same source and requesting the
	 * first one still missing. With references a->3, b->5, a->9, the reply for a triggers a
	 * request for b, and the reply for b lets item 9 reuse item 3's picture.
	 */
	public final void onImageLoaded(byte[] iMulti, int index, int type)
	{
		if (imageRefs.size() > 0)
		{
            synchronized(items)
            {
				if (iMulti != null)
				{
					Image image;
					// Type 1 bytes go through GifDecoder; any other type is handed to
					// Image.createImage.
					if (type == 1) // Must decode the GIF
					{
						image = decodeImage(iMulti);
					}
					else // Can load JPEG or PNG
					{
						image = Image.createImage(iMulti, 0, iMulti.length);
					}
					if (index != -1)
					{
						((RenderItem)items.elementAt(index)).image = image;
					}
					else
					{
						backgroundImage = image;
					}
				}
				// The cursor advances even when the bytes are null, so a failed image is skipped
				// instead of blocking the chain.
				MessengerCanvas.loadedImages++;
				Image image1 = null;
				// Reference all the previously loaded images immediately
				while (MessengerCanvas.loadedImages <= MessengerCanvas.totalImages)
				{
					String url = ((GamePacket)imageRefs
					.elementAt(MessengerCanvas.loadedImages - 1)).getPropertyString((short) 1);
					int itemid = ((GamePacket)(imageRefs)
					.elementAt(MessengerCanvas.loadedImages - 1)).getPropertyInt((short) 2).intValue();
					// The search range includes the current entry itself, so it always finds a
					// match; a null picture at the match means the source has not been loaded yet.
					int k = 0;
					// Check if some image was loaded already
					for (; k <= MessengerCanvas.loadedImages - 1; k++)
					{
						if (((GamePacket)(imageRefs)
						.elementAt(k)).getPropertyString((short) 1).equals(url))
						{
							if ((k = ((GamePacket)(imageRefs)
							.elementAt(k)).getPropertyInt((short) 2).intValue()) != -1)
							{
								image1 = ((RenderItem)items.elementAt(k)).image;
							} else
							{
								image1 = backgroundImage;
							}
							break;
						}
					}
					if (image1 == null) // Image not yet loaded
					{
						navigator.sendIntValue(((GamePacket)imageRefs
						.elementAt(MessengerCanvas.loadedImages - 1)).getPropertyString((short) 1),
						((GamePacket)(imageRefs)
						.elementAt(MessengerCanvas.loadedImages - 1)).getPropertyInt((short) 2).intValue());
						// Only one request is outstanding at a time; the next call of this method
						// resumes the walk.
						break;
					}
					((RenderItem)items.elementAt(itemid)).image = image1;
					MessengerCanvas.loadedImages++;
				}
            }
        }
    }

	/**
	 * Decodes every frame and returns the last one decoded successfully; an exception ends
	 * decoding and keeps the previous frame, or null if none was decoded.
	 */
	public static Image decodeImage(byte[] iMulti)
	{
        GifDecoder aDecoder = new GifDecoder(iMulti);
        Image image = null;
        while (aDecoder.hasEnoughData())
		{
			try
			{
				image = aDecoder.nextFrame();
			}
			catch (Exception e)
			{
				break;
			}
            aDecoder.countFrame();
        }
        aDecoder.release();
        return image;
    }

	/**
	 * Draws back to front: background, div highlights, items that overlap the view, the loading
	 * icon, title bar, status line, an open select list and the scroll arrows. Returns true when
	 * the focused range was reached during the item loop.
	 */
	public final boolean paintPage(Graphics g)
	{
		int anchor1 = -1;
		int anchor2 = -1;
		boolean focus = false;
		// Draw the document's background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (backgroundImage != null)
		{
			if (stretchBackground)
			{
				g.drawImage(UiUtils.scaleImage(backgroundImage, screenWidth,
				screenHeight), 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				g.drawImage(backgroundImage, textWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		// The focused Slot covers item indices row to column; every item in that range is drawn as
		// focused.
		if (focusIndex != -1)
		{
			anchor1 = ((Slot)focusables.elementAt(focusIndex)).row;
			anchor2 = ((Slot)focusables.elementAt(focusIndex)).column;
		}

		if (highlights.size() > 0) // Highlight some text
		{
			for (int i = 0; i <= highlights.size() - 1; i++)
			{
				HighlightRect rect = (HighlightRect)highlights.elementAt(i);
				// Highlights are stored in increasing top order, so the first one below the view
				// ends the loop.
				if (rect.top > scrollBottom)
					break;
                if (rect.bottom >= scrollTop)
				{
					int offsetX = -scrollLeft;
					int offsetY = MessengerCanvas.contentTop + 2 - scrollTop;
                    HighlightRect r = rect;
                    int offX = offsetX;
                    Graphics sg = g;
                    if (r.color != -1)
                    {
                        sg.setColor(r.color);
                        sg.fillRect(offX +r.left, offsetY + r.top, r.right - r.left, r.bottom - r.top);
                    }
                }
            }
        }
		for (int i = 0; i <= items.size() - 1; i++)
		{
			RenderItem item = (RenderItem)items.elementAt(i);
			// Relies on layout order: the first item whose top is below scrollBottom ends
			// painting.
			if (item.top > scrollBottom) // Check if we have reached the bottom
				break;
			boolean focused = false;
			if (focusIndex != -1 && i >= anchor1 && i <= anchor2)
			{
				focus = true;
				focused = true;
			}
			if (item.bottom >= scrollTop)
			{
				if (item.type == 1 || item.type == 7)
				{
                    TextRun run = item.text;
                    int x = item.left - scrollLeft;
                    // Document y minus scrollTop, pushed down by lineHeight, the height passed to
                    // drawTitleBar.
                    int y = item.top - scrollTop + lineHeight;
                    boolean focus1 = focused;
                    int y1 = y;
                    int x1 = x;
                    Graphics gr = g;
                    TextRun run1 = run;
                    gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, run1.style, run1.size));
                    if (focus1)
                    {
                        // A focused text run gets a light fill and a dotted frame the size of its
                        // text.
                        gr.setColor(0xd5e3fa);
                        gr.fillRect(x1, y1, gr.getFont().stringWidth(run1.text),
                        gr.getFont().getHeight());
                        gr.setColor(0, 0, 0);
                        gr.setStrokeStyle(Graphics.DOTTED);
                        gr.drawRect(x1, y1, gr.getFont().stringWidth(run1.text),
                        gr.getFont().getHeight());
                        statusText = "Open link";
                        gr.setStrokeStyle(Graphics.SOLID);
                    }
                    gr.setColor(run1.color);
                    gr.drawString(run1.text, x1, y1, Graphics.TOP | Graphics.LEFT);
                }
				else
					if (item.type == 5)
					{
						if (item.image != null)
						{
							g.drawImage(item.image, item.left - scrollLeft, item.top - scrollTop + lineHeight, Graphics.TOP | Graphics.LEFT);
							if (focused)
							{
								g.setColor(251, 202, 106);
								g.drawRect(item.left - scrollLeft, item.top - scrollTop + lineHeight +
								1, item.right - item.left - scrollLeft, item.bottom - item.top - 2);
                                statusText = "Go!";
                            }
                        }
                        else // Placeholder while the image is not loaded
                        {
                            // The placeholder is a 12 by 12 emoticon centred in the image's box,
                            // with a different frame while loading is true.
                            g.drawRGB(loading ? MessengerCanvas.loadEmoticon(33) : MessengerCanvas.loadEmoticon(37), 0, 12,
							item.left + (item.right - item.left) / 2 - scrollLeft,
							item.top + (item.bottom - item.top) / 2 - scrollTop + lineHeight, 12, 12, true);
						}
					} else if (item.type == 4)
					{
						TextInputField textInputField = item.input;
						int x1 = item.left - scrollLeft;
						int y1 = item.top - scrollTop + lineHeight;
						int x2 = item.right - scrollLeft;
						int y2 = item.bottom - scrollTop + lineHeight;
						boolean focus1 = focused;
						int _y2 = y2;
						int _x2 = x2;
						int _y1 = y1;
						int _x1 = x1;
						Graphics gr = g;
						TextInputField input = textInputField;
                        UiUtils.drawRaisedPanel(gr,_x1, _x2, _y1, _y2);
                        if (focus1)
						{
							UiUtils.drawHighlightBorder(gr,_x1, _x2, _y1, _y2);
							if (input.hint != null)
							{
                                statusText = input.hint;
                            }
                        }
                        gr.setColor(0, 0, 0);
                        gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                        Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        String sb = "";
                        // Password fields show one "*" per character of the stored value.
                        if (input.password)
						{
							for (int j = 0; j < input.value.length(); j++)
								sb = sb + "*";
						}
						else
							sb = input.value;
                        gr.setColor(0,0,0);
						gr.drawString(MessengerCanvas.truncateText(sb, x2 - x1 - 10, gr), x1 + 2,
						y1 + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    else
					if (item.type == 2)
					{
						item.button.paint(g, item.left - scrollLeft, item.top - scrollTop + lineHeight, item.bottom - scrollTop + lineHeight, focused);
					}
					else
						if (item.type == 6) // Wireframe rendering of select element
						{
							ScrollList2 selectList = item.select;
                            int x1 = item.left - scrollLeft;
                            int y1 = item.top - scrollTop + lineHeight;
                            int x2 = item.right - scrollLeft;
                            int y2 = item.bottom - scrollTop + lineHeight;
							boolean focus1 = focused;
                            int _y2 = y2;
                            int _x2 = x2;
                            int _y1 = y1;
                            int _x1 = x1;
                            Graphics gr = g;
                            ScrollList2 select = selectList;
                            UiUtils.drawRaisedPanel(gr,_x1, _x2, _y1, _y2);
                            if (focus1)
							{
								UiUtils.drawSelectHighlight(gr,_x1, _x2, _y1, _y2);
							}
                            gr.setColor(0,0,0);
                            gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                            Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            MessengerCanvas.drawArrowDown(gr,x2 - 10, y1 + rowHeight / 2);
                            // Shows the label of selectedIndex, so the list must contain at least
                            // that many options.
                            gr.drawString(MessengerCanvas.truncateText(((Choice)select.items.elementAt(select.selectedIndex)).key,
							x2 - _x1 - 10, gr), _x1 + 2, y1 + 1, Graphics.TOP | Graphics.LEFT);
                        }
						else if (item.type == 8)
						{
							item.box.paint(g, item.left - scrollLeft, item.top - scrollTop + lineHeight, item.right - scrollLeft, item.bottom - scrollTop + lineHeight, focused);
						}
						else
							if (item.type == 3)
							{
								Option option = item.option;
							
								int x1 = item.left - scrollLeft;
								int y1 = item.top - scrollTop + lineHeight;
								boolean focus2 = focused;
                                int y2 = y1;
                                int x2 = x1;
                                Graphics gr = g;
                                Option option2 = option;
                                if (focus2)
                                {
                                    // Checkbox frames 0 to 3 combine focus and the selected state.
                                    gr.drawRGB(MessengerCanvas.loadEmoticon(option2.selected ? 3 : 2),
                                    0, 12, x2, y2 + 1, 12, 12, true);
                                } else
                                {
                                    gr.drawRGB(MessengerCanvas.loadEmoticon(option2.selected ? 1 : 0),
                                    0, 12, x2, y2 + 1, 12, 12, true);
                                }
                            }
            }
        }
		if (loading)
		{
			// The blinking icon sits at x textWidth, two line heights above the bottom, using the
			// frame that run cycles.
			g.drawRGB(MessengerCanvas.loadEmoticon(blinkFrame),
			0, 12, textWidth, MessengerCanvas.screenHeight - (2 * lineHeight), 12, 12, true);
		}

        UiUtils.drawTitleBar(g, pageTitle, lineHeight, true );
        if(statusText != null)
        {
            g.drawString(MessengerCanvas.truncateText(statusText,
            screenWidth - lineHeight,g), 2, screenHeight - lineHeight,
            Graphics.TOP|Graphics.LEFT);
        }
        // While a select list is unfolded, the focused item's list is painted over everything
        // else.
        if(MessengerCanvas.suppressBackCommand == true)
        {
            ((RenderItem)HtmlPageView.items.elementAt(
					((Slot)HtmlPageView.focusables.elementAt(HtmlPageView.focusIndex)).row)).select.paint(g);
        }
        if(scrollTop > 0)
        {
            MessengerCanvas.drawArrowUp(g,screenWidth - lineHeight / 2, lineHeight + 4);
        }
        if(scrollBottom < contentHeight)
        {
            MessengerCanvas.drawArrowDown(g,screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);
        }
        if(scrollLeft > 0)
        {
            MessengerCanvas.drawArrowLeft(g,2, screenHeight - 2 * lineHeight + 6);
        }
        // The right arrow shows while part of the widest image still lies beyond the right edge.
        if (maxLineWidth > textWidth && maxLineWidth - scrollLeft - textWidth > 0)
        {
            MessengerCanvas.drawArrowRight(g,screenWidth - lineHeight, screenHeight -
            2 * lineHeight + 6);
        }
        return focus;
    }

	/**
	 * Returns a String array for links, images and tags, the form request for a submit button, and
	 * null otherwise. Plain links and type 4 tags give the flags and URL; tag type 2 gives "2" and
	 * the tag id; other tag types give only the type number.
	 */
	public final String[] activate()
	{
		synchronized(this)
		{
			// Activation needs a focused control; with focusIndex -1 nothing is activated.
			if (focusIndex == -1)
				return null;
			RenderItem item = (RenderItem)items.elementAt(((Slot)(Slot)focusables.elementAt(focusIndex)).row);
			if (item.type == 7 || item.type == 5) // It's a link or an image
			{
				String result[] = new String[3];
				int flags;
				// Example: a <tag type="3"> link yields { "3", null, null }, while an <a href>
				// link has flags 0 and yields { "0", url, null }.
				if ((flags = ((Slot)focusables.elementAt(focusIndex)).flags) != 0 && flags != 4)
				{
					if (flags == 2)
					{
						result[0] = "2";
						result[1] = ((Slot)focusables.elementAt(focusIndex)).value;
					}
					else
					{
						result[0] = "" + ((Slot)focusables.elementAt(focusIndex)).flags;
					}
				}
				else
				{
					result[0] = "" + flags;
					result[1] = ((Slot)focusables.elementAt(focusIndex)).name;
				}
				return result;
			}
			else
				if (item.type == 2) // It's a submit button of a form
				{
                    // The button's index picks its form, whose buildRequest result is returned.
                    QueryBuilder query = (QueryBuilder)forms.elementAt(((RenderItem)(RenderItem)items.elementAt(
					((Slot)focusables.elementAt(focusIndex)).row)).index);
					return query.buildRequest();
				}
				else
					if (item.type == 6)
					{ // Unfold the option list
						// Unfolding only sets the flag; paintPage then draws the list and
						// focusNext and focusPrevious move its cursor.
						MessengerCanvas.suppressBackCommand = true;
					}
					else
						if (item.type == 3)
						{
							// Checkboxes toggle in place; the new state is visible on the next
							// paint.
							item.option.selected = !item.option.selected;
						}
						else
							if (item.type == 4)
							{ // Edit the current field
								// Text inputs and textareas open the canvas text box with the
								// current value; the edited text is written back later through
								// setInputText.
								canvas.openTextBox(item.input.hint,
								item.input.value, 320, TextField.ANY, 47);
							}
							else
								if (item.type == 8)
								{
									canvas.openTextBox(item.box.name, item.box.text,
									item.box.width, TextField.ANY, 47);
								}
			return null;
		}
	}

	/**
	 * Makes the cursor position of the focused select list its chosen option; needs a valid
	 * focusIndex.
	 */
	public final void resetSelectField()
	{
		synchronized(this)
		{
			RenderItem item = (RenderItem)items.elementAt(((Slot)(Slot)focusables.elementAt(focusIndex)).row);
			if (item.type == 6)
			{ // Restore the selection from the list cursor
				ScrollList2 selectList = item.select;
                 synchronized(selectList)
                {
                    selectList.selectedIndex = selectList.cursor;
                }
			}
		}
	}

	/**
	 * Stores text for the focused control: the value of a text input or the text of a textarea;
	 * other types are left unchanged.
	 */
	public final void setInputText(String s)
	{
		synchronized(this)
		{
			RenderItem item = (RenderItem)items.elementAt(((Slot)
			(Slot)focusables.elementAt(focusIndex)).row);
			if (item.type == 4)
			{
				item.input.value = s;
			}
			else
			if (item.type == 8)
			{
				item.box.text = s;
			}
		}
	}

	/**
	 * Moves the view up one page and focuses the first control inside it. From scrollTop 500 with
	 * step 288 the view becomes 212 to 500; from 200 it snaps to 0 and ends at the step or
	 * contentHeight, whichever is smaller.
	 */
	public final void scrollUp() /* Move the visible region up */
	{
		synchronized(this)
		{
			if (!MessengerCanvas.suppressBackCommand)
			{
				if (scrollTop == 0)
					return;
				if (scrollTop - pageScrollStep > 0)
				{
					scrollBottom = scrollTop;
					scrollTop -= pageScrollStep;
				}
				else
				{
					scrollTop = 0;
					scrollBottom = contentHeight > pageScrollStep ? pageScrollStep : contentHeight;
				}
				// Focus the first control below the new top edge
				boolean found = false;
				// Scans from index 1 for the first control whose top lies inside the view. With
				// tops 10, 50, 300, 600 and a view of 250 to 538, index 2 is chosen; if none
				// qualifies, the last index checked is kept, and a single control always gets
				// index 0.
				int i = 0;
				int last = 0;
				while (i + 1 <= focusables.size() - 1)
				{
					last = i;
					int top = ((RenderItem)items.elementAt(((Slot)
					(Slot)focusables.elementAt(i + 1)).row)).top;
					if (top <= scrollTop)
					{
						i++;
						continue;
					}
					if (top < scrollBottom)
					{
						i++;
						found = true;
					}
					break;
				}
				if (focusables.size() > 0)
					focusIndex = found ? i : last;
			}
		}
		((Canvas) canvas).repaint();
    }

	/* Move the visible region down */
	public final void scrollDown()
	{
		synchronized(this)
		{
			if (!MessengerCanvas.suppressBackCommand)
			{
				if (scrollBottom == contentHeight)
					return;
				// A full page fits below: the old bottom becomes the new top; otherwise the view
				// is pinned to the end of the document.
				if (scrollBottom + pageScrollStep <= contentHeight)
				{
					scrollTop = scrollBottom;
					scrollBottom += pageScrollStep;
				}
				else
				{
					scrollBottom = contentHeight;
					// Near the end the view ends at contentHeight: with contentHeight 700 and step
					// 288, the view becomes 412 to 700.
					scrollTop = contentHeight <= pageScrollStep ? 0 : contentHeight - pageScrollStep;
				}
				// Focus the first control below the new top edge
				boolean found = false;
				int i = 0;
				int last = 0;
				while (i + 1 <= focusables.size() - 1)
				{
					last = i;
					int top = ((RenderItem)items.elementAt(((Slot)
					(Slot)focusables.elementAt(i + 1)).row)).top;
					if (top <= scrollTop)
					{
						i++;
						continue;
					}
					if (top < scrollBottom)
					{
						i++;
						found = true;
					}
					break;
				}
				if (focusables.size() > 0)
					focusIndex = found ? i : last;
			}
		}
		((Canvas) canvas).repaint();
    }

	/* Move the focus to the next clickable element */
	public final void focusNext()
	{
        // With a select list open, only its cursor moves; otherwise focus jumps to the next
        // control on a different row, and the view scrolls by 20 pixels when that control is not
        // within pageDownThreshold of the top.
        synchronized(this)
        {
            if (MessengerCanvas.suppressBackCommand) // Move through the list of options
            {
                ((RenderItem)items.elementAt(((Slot)
                (Slot)focusables.elementAt(focusIndex)).row)).select.next();
            }
            else
            {
                if (focusIndex != -1 && focusIndex < focusables.size() - 1)
                {
                    int row;
                    int oldtop = ((RenderItem)items.elementAt(((Slot)// Top y of current link
                    (Slot)focusables.elementAt(row = focusIndex)).row)).top;
                    int newtop = 0;
                    boolean found = false;
                    for (; row + 1 <= focusables.size() - 1; row++)
                    {
                        if ((newtop = ((RenderItem)items.elementAt(((Slot)// Top y of next link
                        (Slot)focusables.elementAt(row + 1)).row)).top) != oldtop)
                        {
                            found = true;
                            row++;
                            break;
                        }
                    }

                    if (found)
                    {
                        // Focus moves if the page already shows its end or the target is close
                        // enough: with threshold 171 and scrollTop 0, a control at 150 is focused
                        // at once, while one at 200 scrolls the view instead.
                        if (scrollBottom >= contentHeight || newtop < pageDownThreshold + scrollTop)
                            focusIndex = row;
                        if (newtop < pageDownThreshold + scrollTop)
                        {
                            ((Canvas) canvas).repaint();
                            return;
                        }
                    }
                }
                if (scrollBottom < contentHeight)
                {
                    // Scrolls by at most 20 pixels, or just the rest of the document when less
                    // remains.
                    if (contentHeight - scrollBottom > 20)
                    {
                        scrollTop += 20;
                        scrollBottom += 20;
                    }
                    else
                    {
                        scrollTop += contentHeight - scrollBottom;
                        scrollBottom = contentHeight;
                    }
                }
                // When nothing is focused, the first control is taken once it is within the
                // threshold of the view's top.
                if (focusIndex == -1 && focusables.size() > 0) // Nothing focused, select the first
                {
                    if (((RenderItem)items.elementAt(((Slot)
                    (Slot)focusables.elementAt(0)).row)).top < scrollTop + pageDownThreshold)
                    {
                        focusIndex = 0;
                    }
                }
                statusText = null;
            }
        }
        ((Canvas) canvas).repaint();
    }

	/* Move the focus to the previous clickable element */
	public final void focusPrevious()
	{
		// Mirrors focusNext upward: focus moves to the previous control on another row when it is
		// below pageUpThreshold of the top or the view is already at the top, otherwise the view
		// scrolls up by at most 20 pixels.
		synchronized(this)
		{
			if (MessengerCanvas.suppressBackCommand)
			{
				((RenderItem)items.elementAt(((Slot)
				(Slot)focusables.elementAt(focusIndex)).row)).select.previous();
			}
			else
			{
				boolean found = false;
				if (focusIndex > 0)
				{
					int row;
					int oldtop = ((RenderItem)items.elementAt(((Slot)
					(Slot)focusables.elementAt(row = focusIndex)).row)).top;
					int newtop = 0;
					for (; row - 1 >= 0; row--)
					{
						if ((newtop = ((RenderItem)items.elementAt(((Slot)
						(Slot)focusables.elementAt(row - 1)).row)).top) != oldtop)
						{
							found = true;
							row--;
							break;
						}
					}

					// With threshold 114 and scrollTop 300, a previous control at 450 receives
					// focus and the view stays; one at 350 keeps the old focus and scrolls the
					// view up.
					if (found && (scrollTop == 0 || newtop > pageUpThreshold + scrollTop))
					{
						focusIndex = row;
						if (newtop > pageUpThreshold + scrollTop)
							return;
					}
				}
				if (scrollTop == 0)
					return;
				if (scrollTop > 20)
				{
					scrollTop -= 20;
					scrollBottom -= 20;
				}
				else
				{
					scrollBottom -= scrollTop;
					scrollTop = 0;
				}
				statusText = null;
			}
		}
	}

	/**
	 * Adds an entry unless it repeats the most recent one, so reloading the same page does not
	 * grow the history.
	 */
	public static void pushHistory(String s)
	{
		if (history.size() == 0)
			history.addElement(s);
		else
			if (!((String)history.lastElement()).equals(s))
		{
			history.addElement(s);
		}
	}

	/**
	 * With history A, B, C it removes C and returns B; with only A it removes A and returns null.
	 */
	public static String popHistory()
	{
		String s = null;
		if (history.size() == 0)
			return null;
		// The current page is removed and the one before it returned; an emptied history returns
		// null.
		history.removeElementAt(history.size() - 1);
		if (history.size() == 0)
			return null;
		s = (String)history.lastElement();
		return s;
	}

	/**
	 * Returns false when the previous control is on another row; otherwise moves focus to it if it
	 * starts right of scrollLeft, and pans the view 20 pixels left, stopping at 0.
	 */
	public final boolean scrollLeft() /* Move focus or the visible region left */
	{
		synchronized(this)
		{
			if (!MessengerCanvas.suppressBackCommand)
			{
				if (focusIndex > 0)
				{
					int oldY = ((RenderItem)items.elementAt(((Slot)
					(Slot)focusables.elementAt(focusIndex)).row)).top;
					if (((RenderItem)items.elementAt(((Slot)(Slot)focusables.elementAt(focusIndex - 1)).row)).top != oldY)
						return false;
					if (scrollLeft < ((RenderItem)items.elementAt(((Slot)(Slot)focusables.elementAt(focusIndex - 1)).row)).left)
					{
						focusIndex--;
					}
				}
				if (scrollLeft > 0)
				{
					if (scrollLeft - 20 > 0)
					{
						scrollLeft -= 20;
					}
					else
					{
						scrollLeft = 0;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Returns false when the next control is on another row or no width remains; moves focus to
	 * the next control when its last item ends left of scrollLeft + textWidth. With maxLineWidth
	 * 300, textWidth 227 and scrollLeft 60, only 13 remain, so scrollLeft becomes 73 and the next
	 * call returns false.
	 */
	public final boolean scrollRight()
	{
		synchronized(this)
		{
			if (!MessengerCanvas.suppressBackCommand)
			{
				if (focusIndex < focusables.size() - 1)
				{
					int oldY = ((RenderItem)items.elementAt(((Slot)
					(Slot)focusables.elementAt(focusIndex)).row)).top;
					if (((RenderItem)items.elementAt(((Slot)(Slot)focusables.elementAt(focusIndex + 1)).row)).top != oldY)
						return false;
					if (scrollLeft + textWidth > ((RenderItem)items.elementAt(((Slot)
					(Slot)focusables.elementAt(focusIndex + 1)).column)).right)
					{
						focusIndex++;
					}
				}
				if (maxLineWidth > textWidth)
				{
					int remaining;
					if (20 < (remaining = maxLineWidth - scrollLeft - textWidth))
					{
						scrollLeft += 20;
					}
					else if (remaining == 0)
						return false;
					else
						scrollLeft += remaining;
				}
			}
			return true;
		}
	}

	/**
	 * Each call creates a new thread; the older one sees the replaced field and leaves its loop.
	 */
	public final synchronized void startLoading()
	{
		loading = true;
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized void stopLoading()
	{
		loading = false;
		// run checks the field only between its one-second sleeps, so the icon may update once
		// more after this call.
		thread = null;
	}

	/**
	 * Advances the icon frame every second and asks the canvas to repaint the area at the icon's
	 * position until this thread is no longer the current one.
	 */
	public final void run()
	{
		Thread currThread = Thread.currentThread();
		try
		{
			while (currThread == thread)
			{
				if (blinkFrame == 31)
				{
					blinkFrame = 28;
				}
				else
					blinkFrame++;
                ((Canvas) canvas).repaint(textWidth, MessengerCanvas.screenHeight -
                        (2 * lineHeight), textWidth + 12, MessengerCanvas.screenHeight - (2 * lineHeight) + 12);
				Thread.sleep(1000);
			}
		}
		catch (Exception ignored)
		{
		}
	}
}
