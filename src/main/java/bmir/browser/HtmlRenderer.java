package bmir.browser;

import java.util.Vector;

import bmir.browser.com.projectgoth.Roshan.ChatCanvas;
import bmir.browser.com.projectgoth.Roshan.PacketDispatcher;
import bmir.browser.com.projectgoth.Roshan.Utils;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The <code>HtmlRenderer</code> class parses and displays HTML content. It has the methods
 * necessary for navigation within the pages being displayed, including following links,
 * scrolling, activating form fields, and loading the images referenced by the page.
 */
public final class HtmlRenderer implements Runnable {
	/** A Vector of <code>LayoutItem</code> objects that represent all of the page elements. */
	public static Vector items;
	/** The current form being built with the form input fields and elements encountered on the page. */
	private static RequestBuilder currentForm;
	/** A Vector of <code>RequestBuilder</code>s for all the forms on the page. */
	private static Vector forms;
	/** A Vector of <code>Highlight</code>s holding the background areas of divs. */
	private static Vector highlights;
	/** The ChatCanvas that will be displaying the HTML page. */
	private ChatCanvas canvas;
	/** The screen width of the device as returns from the ChatCanvas. */
	public static int screenWidth = ChatCanvas.screenWidth;
	/** The screen height of the device as returns from the ChatCanvas. */
	public static int screenHeight = ChatCanvas.screenHeight;
	/** The width of the widest image on the page, including its horizontal spacing. */
	private static int contentWidth;
	/** Height of the title and status bars, based on the base font. */
	private int padding;
	/** Limits how close the text ends to the edge of the screen.*/
	private static int textWidth;
	/** Height of the visible content area between the title and status bars. */
	private static int viewHeight;
	/**Maximum number of lines per displayable screen, depending on the current font.*/
	public static int linesPerPage;
	/** The title of the page being displayed. */
	private static String pageTitle = "";
	/** Text displayed in the status bar of the device for links, buttons and form fields. */
	public static String statusText;
	/** Vertical scroll offset of the page. */
	private int scrollY = 0;
	/** Bottom edge of the visible part of the page. */
	private int viewBottom = 0;
	/** Horizontal scroll offset of the page. */
	private int scrollX;
	/** Distance below the scroll position within which the next link can be focused. */
	private static int scrollForwardStep;
	/** Distance below the scroll position beyond which the previous link can be focused. */
	private static int scrollBackStep;
	/** Vector of <code>Coordinate</code> objects that represent the locations of links. */
	private static Vector links;
	/** Actual vector of source lines . */
	public static Vector rawLines;
	/** Index of the currently selected link; used in paging. */
	private static int selectedIndex;
	/** Height of the page content. */
	private int contentHeight;
	/** Default background color for the page.*/
	private int backgroundColor = 0xFFFFFF;
	/** Background image, if specified for the page.*/
	private Image backgroundImage;
	/** Whether the background image is stretched to fill the screen. */
	private boolean stretchBackground;
	/** A Vector of image request packets for the images referenced by the page. */
	private Vector imageRefs;
	/** This points to the current base system font. */
	private static Font baseFont = ChatCanvas.measureGraphics.getFont();
	/** The current line height, for the selected font. */
	public static int lineHeight;
	/** Parser state; reset on construction. */
	private static PageState pageState;
	/** Packet loader; passed in by the ChatCanvas. */
	private PacketDispatcher loader;
	/** Repaint thread for the progress animation. */
	private volatile Thread repaintThread = null;
	/** Current frame inside the sprite containing the progress icon animations. */
	private int cursorFrame = 28;
	/** If this flag is set, page loading is in progress. */
	private boolean loading = false;
	/** Url of the current content page. */
	public static String baseUrl;
	/** A Vector containing the history of the URLs visited. */
	public static Vector history = new Vector();

	/** Clears the history of visited URLs. */
	public static void clearHistory() {
		history = new Vector();
	}

	/**
	 * Constructor that requires a reference to the whole application canvas for app level
	 * rendering, as well as a reference to the packet dispatcher used to request images.
	 * @param canvas The frame for the whole application.
	 * @param loader The packet dispatcher used to request images.
	 */
	public HtmlRenderer(ChatCanvas canvas, PacketDispatcher loader) {
		this.canvas = canvas;
		this.loader = loader;
		rawLines = new Vector();
		links = new Vector();
		highlights = new Vector();
		imageRefs  = new Vector();
		padding    = baseFont.getHeight() + 2;
		pageState  = null;
		selectedIndex = -1;
		currentForm = null;
		forms = new Vector();
		items = new Vector();
		// Usable text width leaves 11 pixels at the right for the scroll arrows and a further 2
		// pixels of margin. For example, a 176-pixel screen gives 163.
		textWidth = (screenWidth - 11) - 2;
		viewHeight = screenHeight - 2 * padding;
		lineHeight = baseFont.getHeight() + 2;
		// A link more than three fifths of a view below the scroll position is not focused by
		// focusNext; the page scrolls instead. For example, a 200-pixel view gives a step of 120.
		scrollForwardStep = (screenHeight - 2 * padding) / 5 * 3;
		// Two fifths of the view height, shifted left once to double it. A 200-pixel view gives
		// 80, the band below scrollY inside which focusPrevious scrolls rather than jumping to a
		// link.
		scrollBackStep = ((screenHeight - 2 * padding) / 5) << 1;
		// Three padding bands are subtracted to allow for the title bar, the status bar and a
		// horizontal scroll row.
		linesPerPage=(screenHeight-3*padding)/lineHeight;
		pageTitle = "";
	}

	/**
	 * Splits a tag into its attributes, keeping quoted values that contain
	 * spaces together.
	 * @param tagString The line containing the HTML markup language tag.
	 * @return Vector A vector containing all attributes for the language tag.
	 */
	private static Vector parseAttributes(String tagString) {
		Vector parts = new Vector(1);
		// Spaces after '=' are removed and the angle brackets stripped, so name= "x" and name="x"
		// split the same way.
		tagString = Utils.replaceAll(Utils.replaceAll(Utils.replaceAll(Utils.replaceAll(tagString, "= ", "="), "<", ""), "/>", ">"), ">", "");
		String word = "";
		String curWord = "";
		int count = 0;
		// Words are joined back together until the running count of quote characters is even, so a
		// value such as alt="two words" stays one attribute. An unbalanced quote makes everything
		// after it one unfinished part that is never added.
		for (int i = 1; (word = Utils.getWord(tagString, i, ' ', true)) != null; i++) {
			count += Utils.countQuotes(word);
			if (curWord.length() > 0) {
				curWord += (" " + word);
			} else {
				curWord = word;
			}
			if (count % 2 == 0) {
				parts.addElement(curWord);
				curWord = "";
			}
		}
		return parts;
	}

	/**
	 * Reads the numeric value of an attribute such as <code>size="5"</code>.
	 * @param attr The whole attribute, including its name and quotes.
	 * @param start Index of the first character of the value.
	 * @param fallback Value returned when the attribute holds no usable number.
	 * @return The parsed value, or <code>fallback</code> if it is missing, malformed or negative.
	 */
	private static int parseNumber(String attr, int start, int fallback) {
		// Values are read between start and the last character, which is taken to be the closing
		// quote. For example, size="5" with start 6 reads "5". An unquoted value loses its last
		// digit.
		int end = attr.length() - 1;
		if (end < start) {
			return fallback;
		}
		try {
			int n = Integer.parseInt(attr.substring(start, end));
			// Negative numbers fall back, as do malformed ones, so sizes and spacing never go
			// below zero.
			return (n < 0) ? fallback : n;
		} catch (NumberFormatException ex) {
			return fallback;
		}
	}

	/**
	 * The backbone of the parser. Receives each line, determines the attributes of each tag found,
	 * and delegates the rendering to the separate item types encountered on the page. 
	 * @param g The graphics context for the application.
	 */
	public final void layoutPage(Graphics g) {
		// Holds the lock on the items Vector that existed on entry. items is reassigned just
		// below, so setImageData, which locks the current items, does not contend on the same
		// monitor during this pass.
		synchronized (items) {
			backgroundColor = 0xFFFFFF;
			/** First, clear the vector. */
			ChatCanvas.imageCount = 0;
			ChatCanvas.imageIndex = 0;
			items = new Vector();
			selectedIndex = -1;

			/** These variables handle the position of the current line being parsed. */
			int lineX          = 2;
			int imageWidth     = 0;
			int floatBottom    = 0;
			int floatWidth     = 0;
			int imageHeight    = 0;
            int lineWidth       = lineX;
            int defaultColor   = 0;
			int spanColor      = 0;
            int divColor       = -1;
            int divBackground  = -1;
			String linkHref    = null;
			String tagId = null;
			int tagType = 0;
			int lineY          = 0;
			int lastLineHeight = 0;
			/** These flags denote what part of the markup is currently being examined. */
			boolean htmlFound = false;
			boolean inTitle   = false;
			boolean inLink    = false;
			boolean inCenter  = false;
			boolean isSelect  = false;
            boolean inDiv      = false;
            /** A tmp buffer that stores the text of each line. */
			String text = "";
			String title = null;
			Coordinate link      = null;
			Highlight  highlight = null;
			/** The form currently being built while parsing. */
			currentForm    = null;
			ScrollList  select    = null;
			Option2     option    = null;
			MessageBox  textArea = null;
			/**End of buffer definitions*/

			contentWidth = 0;
			/**
			 * MAIN PARSER LOOP BEGINS HERE, parsing one line at a time.
			 */
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            synchronized(this) {
            for (int i = 0; i < rawLines.size(); i++) {
                String line = (String)rawLines.elementAt(i);
                // Each source line is cleared as soon as it is read, so the raw text can be
                // released while the page is built. A second layout pass over the same rawLines
                // would find only nulls.
                rawLines.setElementAt(null, i);
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                /**HTML tag parsing begins here. */
                if (line.endsWith("</html>")
                    || line.equals("</head>")
                    || line.equals("</body>")) {
                    htmlFound = false;
                } else if (line.equals("<html>")) {
                    htmlFound = true;
                } else if (line.equals("<title>")) {
                    inTitle = true;
                } else if (line.equals("</title>")) {
                    inTitle   = false;
                    pageTitle = title;
                    title    = null;
                } else if (line.equals("</textarea>")) {
					textArea.text = title;
					title = null;
					inTitle = false;
					if (textArea.hint == null) {
						textArea.hint = textArea.title;
					}
					items.addElement(createTextBoxItem(textArea, 2, lineY,
							textArea.maxLineWidth, textArea.maxLines * lineHeight));
					lineY += textArea.maxLines * lineHeight;
					textArea = null;
				} else if (line.equals("<b>") || line.equals("<strong>") || line.equals("<em>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				} else if (line.equals("<big>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
				} else if (line.equals("<u>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
				} else if (line.equals("</u>") || line.equals("</i>") || line.equals("</b>")
						|| line.equals("</big>") || line.equals("</small>") || line.equals("<small>")
						|| line.equals("</strong>") || line.equals("</em>")) {
                    if (inDiv && (divColor != -1)) {
                    	g.setColor(divColor);
                    } else {
                    	g.setColor(defaultColor);
                    }
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
				} else if (line.equals("<i>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
				} else if (line.equals("<center>")) {
					inCenter = true;
				} else if (line.equals("</center>")) {
					/** Center the text items of the current line. */
					int index  = items.size() - 1;
					// Moves every text or link item on the current row right by half the unused
					// width. For example, with textWidth 163 and lineWidth 63, each item moves by
					// 50.
					while (inCenter
							&& index >= 0
							&& (((LayoutItem)items.elementAt(index)).type == 1
									|| ((LayoutItem)items.elementAt(index)).type == 7)
							&& ((LayoutItem)items.elementAt(index)).y == lineY) {
						LayoutItem item = (LayoutItem)items.elementAt(index);
						item.x += (textWidth - lineWidth) / 2;
						index--;
					}
					inCenter = false;
				} else if (line.equals("</form>")) {
					forms.addElement(currentForm);
					currentForm = null;
                } else if (line.equals("</div>")) {
                    inDiv = false;
                    divColor = -1;
                    divBackground = -1;
                    g.setColor(defaultColor);
                } else if (line.equals("</p>")) {
					lineX      = 2;
                    lineWidth   = lineX;
					// A paragraph end drops below a floated image if the image reaches lower than
					// the current line.
					lineY = (floatBottom > 0 && floatBottom > lineY + lastLineHeight) ?
							floatBottom : lineY + lastLineHeight;
					contentHeight = lineY;
					lastLineHeight = g.getFont().getHeight();
					imageHeight = 0;
					floatBottom = 0;
					g.setColor(0, 0, 0);
				} else if (line.equals("</a>")) {
                    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
					g.setColor(defaultColor);
					// link.y holds the index of the last item that belongs to the link; x was set
					// to the first index when the tag opened. The pair gives the range of items
					// that paint highlights together.
					link.y = items.size() - 1;
					links.addElement(link);
					link = null;
					linkHref = null;
					inLink = false;
				} else if (line.equals("</span>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
                    if (inDiv && (divColor != -1)) {
                    	g.setColor(divColor);
                    } else {
                    	g.setColor(defaultColor);
                    }
				} else if (line.equals("</tag>")) {
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
					g.setColor(defaultColor);
					link.y = items.size() - 1;
					links.addElement(link);
					link = null;
					tagId = null;
					tagType = 0;
					inLink = false;
					linkHref = null;
				} else if (htmlFound) {
					htmlFound = false;
					/**END of HTML markup, 1st group. *******************************/
				} else if (inTitle) {
					title = line;
				} else if (line.equals("<br>")) {
                    // While still beside a floated image, a line break starts the next line at the
                    // right of the float instead of at the left margin.
                    if (lineY + lastLineHeight < floatBottom) {
						lineX =
                    	lineWidth = floatWidth;
					} else {
						lineX      = 2;
                    	lineWidth   = lineX;
					}
					lineY += lastLineHeight;
					lastLineHeight = g.getFont().getHeight();
					contentHeight = lineY;
				} else if (line.startsWith("</")) {
					/**HTML markup below, always preceeded with "/"*/
					if (line.equals("</option>")) {
						select.items.addElement(option);
						option = null;
					} else if (line.equals("</select>")) {
						isSelect = false;
						select.scrollToSelected();
						// The select is registered as a link covering exactly its own item, which
						// is added at index items.size() just below.
						link = new Coordinate(items.size(), items.size());
						links.addElement(link);
						if (currentForm != null) {
							currentForm.addOptionIndex(items.size());
						}
						items.addElement(createSelectItem(select, lineX, lineY));
						select = null;
						lineWidth = 2;
						lineX = 0;
						lineY += lineHeight;
						contentHeight = lineY;
						lastLineHeight = g.getFont().getHeight();
						imageHeight = 0;
						floatBottom = 0;
					}
				} else
                /** Start of more complex HTML tags begins here. */
                if (line.startsWith("<")) {
                    Vector parts = parseAttributes(line);
					if (line.startsWith("<textarea")) {
						textArea = new MessageBox();
						// inTitle is reused so that the text lines inside the textarea are
						// collected into title until the closing tag.
						inTitle = true;
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("name=")) {
								textArea.title = w.substring(6, w.length() - 1);
							} 
							else if (w.toLowerCase().startsWith("rows=")) {
								textArea.maxLines = parseNumber(w, 6, textArea.maxLines);
							} 
							else if (w.toLowerCase().startsWith("cols=")) {
								int cols = parseNumber(w, 6, 0);
								// Only 5, 7 and 10 columns change the width: half, three quarters,
								// or nearly all of the text width. Other values keep the
								// MessageBox default.
								if (cols == 5) {
									textArea.maxLineWidth = textWidth / 2;
								} 
								else if (cols == 7) {
									textArea.maxLineWidth = (textWidth / 4) * 3;
								} 
								else if (cols == 10) {
									textArea.maxLineWidth = textWidth - 4;
								}
							} 
							else if (w.toLowerCase().startsWith("alt=")) {
								textArea.hint = w.substring(5, w.length() - 1);
							} 
							else if (w.toLowerCase().startsWith("size=")) {
								textArea.boxWidth = parseNumber(w, 6, textArea.boxWidth);
							}
						}
						if (currentForm != null) {
							currentForm.addOptionIndex(items.size());
						}
						// Link and form registration use items.size() before the item exists. The
						// textarea item is added when its closing tag is seen, so it lands at that
						// index only if nothing else is added in between.
						link = new Coordinate(items.size(), items.size());
						links.addElement(link);
						continue;
					} 
                    else if (line.startsWith("<div")) {
                        for (int c = 0; c < parts.size(); c++) {
                            String word = (String)parts.elementAt(c);
                            int z = 0;
                            /** Currently handling styles in divs in the style tag. */
                            if (word.toLowerCase().startsWith("style=\"")) {
                                String word2 = word.substring(7);
                                /**
                                 * Need to preparse the styles as a string, extracting
                                 * the values for later use in the tag scanning loop.
                                 */
                                do {
                                    word2 = word2.trim();
                                    if (word2.startsWith("color:")) {
                                        z = word2.indexOf(";");
                                        if (z != -1) {
                                            divColor = Utils.parseColor(word2.substring(6, z));
                                            word2 = word2.substring(z + 1, word2.length());
                                        } else {
                                            divColor = Utils.parseColor(word2.substring(6, word2.length() - 1));
                                        }
                                    } else if (word2.startsWith("background-color:")) {
                                        z = word2.indexOf(";");
                                        if (z != -1) {
                                            divBackground = Utils.parseColor(word2.substring(17, z));
                                            word2 = word2.substring(z + 1, word2.length());
                                        } else {
                                            divBackground = Utils.parseColor(word2.substring(17, word2.length() - 1));
                                        }
                                    } else if (word2.startsWith("display:")) {
										String st;
										z = word2.indexOf(";");
										if (z != -1) {
											st = word2.substring(8, z);
											word2 = word2.substring(z + 1, word2.length());
										} else {
											st = word2.substring(8, word2.length() - 1);
										}
										if (st.equals("block")) {
											
										} 
										else {
											
										}
									} else {
										/** Skip any other style property. */
										z = word2.indexOf(";");
										if (z != -1) {
											word2 = word2.substring(z + 1, word2.length());
										}
									}
									try {
										Thread.sleep(200);
									} catch (Exception ex) {
									}
								} while (z != -1);
							}
						}
						/**
						 * Need to actually set the new drawing color.
						 */
						if(divColor!=-1){
							g.setColor(divColor);
						}else{
							g.setColor(defaultColor);
						}
						// Backgrounds are drawn only for divs that set background-color; color
						// alone changes the text color without making the div a highlight region.
						if (divBackground != -1) {
                            inDiv = true;
                        }
                        continue;
                    } 
					else if (line.startsWith("<body")) {
						htmlFound = false;
						defaultColor = 0;
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("bgcolor=")) {
								backgroundColor = Utils.parseColor(w.substring(9, w.length() - 1));
							} 
							else if (w.toLowerCase().startsWith("background=")) {
								// Packet 999 records the file name in field 1 and the target item
								// in field 2. A target of -1 marks the page background.
								Packet tp  = new Packet((short) 999);
								tp.addEntry(new PacketField((short) 1, w.substring(12, w.length() - 1)));
								tp.addEntry(new PacketField((short) 2, -1));
								imageRefs.addElement(tp);
								ChatCanvas.imageCount++;
							} 
							else if (w.toLowerCase().equals("stretched")) {
								stretchBackground = true;
							}
						}
						continue;
					} 
					else if (line.startsWith("<p")) {
						defaultColor = 0;
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("style=\"color:")) {
								defaultColor = Utils.parseColor(w.substring(13, w.length() - 1));
							}
						}
                        g.setColor(defaultColor);
                        continue;
					} 
					else if (line.startsWith("<span")) {
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("style=\"color:")) {
								spanColor = Utils.parseColor(w.substring(13, w.length() - 1));
							}
						}
                        g.setColor(spanColor);
                        continue;
					} 
					else if (line.startsWith("<a")) {
						inLink = true;
						g.setColor(0, 0, 0xFF);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("href=")) {
								String z = w.substring(6, w.length() - 1);
								// Link targets are resolved against baseUrl here, so the caption
								// holds the full address used on activation.
								linkHref = Utils.resolveUrl(z, baseUrl);
							}
						}
						link = new Coordinate(items.size(), items.size());
						link.caption = linkHref;                        
						continue;
					} 
					else if (line.startsWith("<tag")) {
						inLink = true;
						g.setColor(0, 0, 0xFF);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("id=")) {
								tagId = w.substring(4, w.length() - 1);
							} 
							else if (w.toLowerCase().startsWith("type=")) {
								tagType = parseNumber(w, 6, tagType);
							} 
							else if (w.toLowerCase().startsWith("href=")) {
								linkHref = w.substring(6, w.length() - 1);
							}
						}
						link = new Coordinate(items.size(), items.size());
						// The type attribute becomes the link flags that activateSelected reads: 4
						// returns the href, 2 returns the id, and any other non-zero value returns
						// only the number.
						link.flags = tagType;
						link.tooltip = tagId;
						link.caption = linkHref;
						continue;
					} 
					else if (line.startsWith("<img")) {
						String src = "";
						int align = 0;
						int alignMode = 0;
						int hspace = 0;
						int vspace = 0;
						lastLineHeight = 0;
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("src=")) {
								src = w.substring(5, w.length() - 1);
							} else if (!inCenter && w.toLowerCase().startsWith("style=\"float:")) {
								align = 1;
								if (w.toLowerCase().indexOf("right") != -1) {
									alignMode = 2;
								}
							} else if (w.toLowerCase().startsWith("hspace=")) {
								hspace = parseNumber(w, 8, hspace);
							} else if (w.toLowerCase().startsWith("vspace=")) {
								vspace = parseNumber(w, 8, vspace);
							} else if (w.toLowerCase().startsWith("width=")) {
								imageWidth = parseNumber(w, 7, imageWidth);
							} else if (w.toLowerCase().startsWith("height=")) {
								imageHeight = parseNumber(w, 8, imageHeight);
							}
						}
						// The spacing is added only when the image width alone is already wider
						// than the current content width.
						if (imageWidth > contentWidth) {
							contentWidth = imageWidth + hspace * 2;
						}
						Packet tp  = new Packet((short) 999);
						tp.addEntry(new PacketField((short) 1, src));
						tp.addEntry(new PacketField((short) 2, items.size()));
						imageRefs.addElement(tp);
						// An image wider than the text area sits on its own rows and is reached by
						// horizontal scrolling.
						if (imageWidth > textWidth) {
							/** If our image is wider than the display, scroll it on its own,*/
							LayoutItem item =
									createImageItem(null, hspace, lineY + vspace, 0, imageWidth, imageHeight);
							items.addElement(item);
							/** and dont allow anything to be displayed next to it*/
							lineY += imageHeight + vspace * 2;
						} 
						else if (imageWidth <= textWidth / 2 && !inCenter) {
							LayoutItem item =
									createImageItem(null, hspace, lineY + vspace, (inCenter ? 1 : alignMode), imageWidth, imageHeight);
							items.addElement(item);
							if (align == 1) {
								floatBottom = lineY + imageHeight + vspace * 2;
								floatWidth = imageWidth + hspace * 2;
								lineX =
                                lineWidth   = floatWidth;
							} else {
								lineY += imageHeight + vspace * 2;
							}
						} 
						else {
							LayoutItem item =
									createImageItem(null, hspace, lineY + vspace, (inCenter ? 1 : alignMode), imageWidth, imageHeight);
							items.addElement(item);
							lineY += imageHeight + vspace * 2;
						}
						ChatCanvas.imageCount++;
						continue;
					} 
					else if (line.startsWith("<form")) {
						String method = "get";
						String action = "";
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("method=")) {
								method = w.substring(8, w.length() - 1).toLowerCase();
							} else if (w.toLowerCase().startsWith("action=")) {
								String z = w.substring(8, w.length() - 1);
								action = Utils.resolveUrl(z, baseUrl);
							}
						}
						currentForm   = new RequestBuilder(method, action);
						continue;
					} 
					else if (line.startsWith("<input")) {
						String type = "";
						String name = "";
						String value = "";
						String hint = "";
						int size = 5;
						boolean selectedIndex = false;
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("type=")) {
								type = w.substring(6, w.length() - 1);
							} 
							else if (w.toLowerCase().startsWith("name=")) {
								name = w.substring(6, w.length() - 1);
							} 
							else if (w.toLowerCase().startsWith("value=")) {
								value = w.substring(7, w.length() - 1);
							} 
							else if (w.toLowerCase().equals("checked")) {
								selectedIndex = true;
							} 
							else if (w.toLowerCase().startsWith("alt=")) {
								hint = w.substring(5, w.length() - 1);
							}
							else if (w.toLowerCase().startsWith("size=")) {
								size = parseNumber(w, 6, size);
							}
						}
						if (type.length() == 0) {
							type = "text";
						}
						// Hidden fields go only into the form parameters and get no layout item or
						// link. Outside a form they are dropped.
						if (type.equals("hidden") && currentForm != null) {
							currentForm.params.addElement(new HiddenField(name, value));
						} 
						else if (type.equals("text") || type.equals("password")) {
							boolean hidden = false;
							if (type.equals("password")) {
								hidden = true;
							}

							int width = 0;
							// size 5 selects half width and size 7 selects three quarters; any
							// other size uses nearly the whole text width. The default of 5
							// applies when size is absent.
							if (size == 5) {
								width = textWidth / 2;
							} 
							else if (size == 7) {
								width = (textWidth / 4) * 3;
							} 
							else {
								width = textWidth - 4;
							}
							link = new Coordinate(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addOptionIndex(items.size());
							}
							items.addElement(createTextInputItem(name, value, hint, hidden, lineX, lineY, width));
							lineX = 2;
							lineWidth = 2;
							lineY += lineHeight;
							contentHeight = lineY;
							lastLineHeight = g.getFont().getHeight();
						} 
						else if (type.equals("checkbox")) {
							link = new Coordinate(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addOptionIndex(items.size());
							}
							LayoutItem item = createCheckboxItem(name, selectedIndex, lineX + 2, lineY);
							items.addElement(item);
							// The next text on this row starts 18 pixels in, just past the
							// 12-pixel checkbox, and the row is at least 12 pixels high.
							floatWidth = 18;
							lineX = 18;
							lineWidth = 18;
							lastLineHeight =
									(g.getFont().getHeight() > 12) ? g.getFont().getHeight() : 12;
						} 
						else if (type.equals("submit") || type.equals("reset")) {
							link = new Coordinate(items.size(), items.size());
							links.addElement(link);
							if (currentForm != null) {
								currentForm.addOptionIndex(items.size());
							}
							items.addElement(createSubmitItem(name, value, g, lineX, lineY));
							lineX = 2;
							lineWidth = 2;
							lineY += lineHeight;
							contentHeight = lineY;
							lastLineHeight = g.getFont().getHeight();
						}
						continue;
					} 
					else if (line.startsWith("<select")) {
						String name = "";
						isSelect = true;
						int size = 5;
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("name=")) {
								name = w.substring(6, w.length() - 1);
							} 
							else if (w.toLowerCase().startsWith("size=")) {
								size = parseNumber(w, 6, size);
							}
						}
						int width = 0;
						if (size == 5) {
							width = textWidth / 2;
						} 
						else if (size == 7) {
							width = (textWidth / 4) * 3;
						} 
						else {
							width = textWidth - 4;
						}
						select = new ScrollList(name, lineX, lineY, 0, width, null);
						select.items = new Vector();
						continue;
					} 
					else if (line.startsWith("<option")) {
						String name = "";
						for (int c = 0; c < parts.size(); c++) {
							String w = (String)parts.elementAt(c);
							if (w.toLowerCase().startsWith("value=")) {
								name = w.substring(7, w.length() - 1);
							} 
							else if (w.toLowerCase().equals("selected")) {
								// The option about to be added gets this index, because options
								// are appended when their closing tag is seen.
								select.highlighted = select.items.size();
							}
						}
						option = new Option2(null, name);
					}
				}
				else {
					/**END of in-depth complex HTML markup.*******************************/
				if (!isSelect) {
					if (line.indexOf('&') >= 0) {
						/** replace escaped ascii values*/
						int index = 0;
						// Each numeric entity up to its ';' becomes a single '*'. An entity with
						// no closing ';' stops the replacement and is left as it is.
						while ((index = line.indexOf("&#")) != -1) {
							int index2 = index;
							int len    = line.length();
							for (int j = index; j < len; j++) {
								if (line.charAt(j) == ';') {
									index2 = j;
									break;
								}
							}
							if (index2 == index) {
								break;
							}
							line = line.substring(0, index) + "*" + line.substring(index2 + 1);
						}
						line = Utils.replaceAll(line, "&copy;", "(c)");
						// &amp; is replaced after the other named entities in this list, so an
						// escaped sequence such as &amp;lt; becomes &lt; rather than '<'.
						line = Utils.replaceAll(line, "&amp;", "&");
						line = Utils.replaceAll(line, "&lt;", "<");
						line = Utils.replaceAll(line, "&gt;", ">");
						line = Utils.replaceAll(line, "&nbsp;", " ");
					}
					Vector words = new Vector();
					int ctr      = 0;
					int startPos = 0;
					/** This builds a list of words and punctuation for this line. */
					while (true) {
						ctr = line.indexOf(" ", startPos);
						// Splits on single spaces. A space at the very start of the remaining text
						// adds a lone " " word, so runs of spaces keep their count.
						if (ctr > 0) {                                
							words.addElement(line.substring(startPos, ctr));
						} 
						else if (ctr == 0) {
							words.addElement(" ");
						} 
						else {
							words.addElement(line.substring(startPos, line.length()));
							break;
						}
						startPos = ctr + 1;
					}
						lastLineHeight = (lastLineHeight > g.getFont().getHeight()) ? lastLineHeight : g.getFont().getHeight();
						
                            if (inDiv) {
                                highlight  = new Highlight(divBackground, (lineWidth == 2) ? 0 : lineWidth, lineY);
                            }
					for (int c = 0; c < words.size(); c++) {
						int wordWidth = g.getFont().stringWidth(words.elementAt(c).toString());
						// The word joins the current text when it and one space still fit in the
						// width left on the line.
						if (text.length() > 0 && g.getFont().stringWidth(" ") + wordWidth <= textWidth - lineWidth) {
							text = text.concat(" " + words.elementAt(c));
                                lineWidth += g.getFont().stringWidth(" ") + wordWidth;
						} 
						else if (text.length() == 0 && g.getFont().stringWidth(words.elementAt(c).toString()) <= textWidth - lineWidth) {
							text = words.elementAt(c).toString();
                                lineWidth += wordWidth;
						} 
						else if (g.getFont().stringWidth(words.elementAt(c).toString()) > textWidth - floatWidth) {
							/**
							 * For words longer than the single line limit, slice and dice until everything is on the display.
							 */
							String z = words.elementAt(c).toString();
							do {
								int j = 0;
								while (z.length() >= j + 1) {
									// Widths here are measured with baseFont, not the current
									// font, so bold or large text can be sliced a little wider
									// than it is drawn.
									if (text.length() > 0 && baseFont.stringWidth(text + " " + z.substring(0, j + 1)) <= textWidth - floatWidth) {
										j++;
									} 
									else {
										if (text.length() == 0 && baseFont.stringWidth(z.substring(0, j + 1)) <= textWidth - floatWidth) {
											j++;
										} 
										else {
											break;
										}
									}
								}
								if (text.length() > 0) {
                                        items.addElement(createTextItem(text + " " + z.substring(0, j),
                                                                  g, lineX, lineY, 0,
                                            		(inLink) ? 7 : 1));
								} else {
                                        items.addElement(createTextItem(z.substring(0, j),
                                                                  g, lineX, lineY, 0,
                                            		(inLink) ? 7 : 1));
								}
								text = "";
								z = z.substring(j, z.length());
                                    if (inDiv) {
                                        highlight.right  = ChatCanvas.screenWidth;
                                        highlight.bottom = lineY + lastLineHeight;
                                        highlights.addElement(highlight);
                                    }
								lineY += lastLineHeight;
								lastLineHeight = g.getFont().getHeight();
                                    if (lineY < floatBottom) {
                                        lineX = floatWidth;
                                        lineWidth = wordWidth + floatWidth;
                                        if (inDiv) {
                                            highlight  = new Highlight(divBackground, floatWidth, lineY);
                                        }
                                    } else {
                                        lineX = 2;
                                        lineWidth = wordWidth + 2;
                                        floatWidth = 0;
                                    	imageHeight = 0;
                                        if (inDiv) {
                                            highlight  = new Highlight(divBackground, 0, lineY);
                                        }
                                    }
							} while (baseFont.stringWidth(z) > textWidth - floatWidth);
							text = z;
						} 
						else {
							/**End of words too long*/
								if (c != 0) {
                                    items.addElement(createTextItem(text, g, lineX, lineY, 0, (inLink) ? 7 : 1));
                                if (inDiv) {
                                    highlight.right  = ChatCanvas.screenWidth;
                                    highlight.bottom = lineY + g.getFont().getHeight();
                                    highlights.addElement(highlight);
                                }
									if (linkHref != null) {
										link.y = items.size() - 1;
									}
								}
								/** Center the finished line when inside a center tag. */
								for (int j = items.size() - 1; inCenter
										&& j >= 0
										&& (((LayoutItem)items.elementAt(j)).type == 1
												|| ((LayoutItem)items.elementAt(j)).type == 7)
										&& ((LayoutItem)items.elementAt(j)).y == lineY; j--) {
									LayoutItem item = (LayoutItem)items.elementAt(j);
									item.x += (textWidth - lineWidth) / 2;
								}
								text = words.elementAt(c).toString();
								lineY += lastLineHeight;
								lastLineHeight = g.getFont().getHeight();
                                    if (lineY < floatBottom) {
                                        lineX = floatWidth;
										lineWidth = wordWidth + floatWidth;
                                        if (inDiv) {
                                            highlight  = new Highlight(divBackground, floatWidth, lineY);
                                        }
                                    } else {
                                        lineX = 2;
										lineWidth = wordWidth + 2;
                                        floatWidth = 0;
                                    	imageHeight = 0;
                                        if (inDiv) {
                                            highlight  = new Highlight(divBackground, 0, lineY);
                                        }
                                    }
							}
							/**Check if this is the last word for this line.*/
								if (text != null && text.length() > 0 && c == words.size() - 1) {
                                    items.addElement(createTextItem(text, g, lineX, lineY, 0, (inLink) ? 7 : 1));
								// The next run starts one space after this one on the same row, so
								// later tags on the line continue where the text ended.
								lineX = lineWidth += g.getFont().stringWidth(" ");
								text = "";
								if (linkHref != null) {
									link.y = items.size() - 1;
								}
                                    if (inDiv) {
                                        highlight.right  = ChatCanvas.screenWidth;
                                        highlight.bottom = lineY + lastLineHeight;
                                        highlights.addElement(highlight);
                                    }
								}
							}
					} else {
						option.key = line;
					}
				}
			} 
            // When an image is wider than the text area, a horizontal scroll row is drawn, so one
            // more padding band is taken from the visible height.
            if (contentWidth > textWidth) {
				viewBottom = screenHeight - (3 * padding);
			} else {
				viewBottom = screenHeight - (2 * padding);
			}
			// The first link becomes the focused one once the page is laid out; with no links,
			// selectedIndex stays -1.
			if (links.size() > 0) {
				selectedIndex = 0;
			}
			// Image loading is started with the first reference only (imageIndex 1 means entry 0).
			// setImageData requests the rest one at a time as each response arrives.
			if (imageRefs.size() > 0) {
				ChatCanvas.imageCount = imageRefs.size();
				ChatCanvas.imageIndex = 1;
			}
			if (imageRefs.size() > 0) {
				loader.sendRequestWithValue(((Packet)imageRefs.elementAt(ChatCanvas.imageIndex - 1)).getString((short) 1),
						((Packet)imageRefs.elementAt(ChatCanvas.imageIndex - 1)).getInteger((short) 2).intValue());
			}
            }
		}
	}

    private static LayoutItem createTextItem(String text, Graphics g, int x, int y, int width, int type) {
		LayoutItem item = new LayoutItem();
        item.type = type;
		item.textObj = new TextRun(g, text);
		item.x = x;
		item.y = y;
		// width and height hold the right and bottom edges (x + width, y + height), not sizes;
		// paint and scrolling compare them directly with positions.
		item.width = x + g.getFont().stringWidth(text);
		item.height = y + g.getFont().getHeight();
		return item;
	}

	private static LayoutItem createImageItem(Image image, int x, int y, int alignMode, int width, int height) {
		LayoutItem item = new LayoutItem();
		item.type = 5;
        if (alignMode == 1) {
			// Centered images use half the text width minus half the image width, ignoring hspace.
			item.x = textWidth / 2 - width / 2;
		} else {
			item.x = x;
		}
		item.y = y;
		item.width = x + width;
		item.height = y + height;
		item.image = image;
		return item;
	}

	private static LayoutItem createTextBoxItem(MessageBox textArea, int x, int y, int width, int height) {
		LayoutItem item = new LayoutItem();
		item.textArea = textArea;
		item.type = 8;
		item.x = x;
		item.y = y;
		item.width = x + width;
		item.height = y + height;
		return item;
	}

	private static LayoutItem createSelectItem(ScrollList list, int x, int y) {
		LayoutItem item = new LayoutItem();
		item.list = list;
		item.type = 6;
		item.x = x;
		item.y = y;
		item.width = x + list.width;
		item.height = y + lineHeight;
		return item;
	}

	private static LayoutItem createTextInputItem(String name, String value, String hint, boolean password,
			int x, int y, int width) {
		LayoutItem item = new LayoutItem();
		item.field = new InputField(name, value, hint, password);
		item.type = 4;
		item.x = x;
		item.y = y;
		item.width = x + width;
		item.height = y + lineHeight;
		return item;
	}

	private static LayoutItem createCheckboxItem(String name, boolean checked, int x, int y) {
		LayoutItem item = new LayoutItem();
		item.option = new Option(name, checked);
		item.type = 3;
		item.x = x;
		item.y = y;
		item.width = x + 12;
		item.height = y + lineHeight;
		return item;
	}

	private static LayoutItem createSubmitItem(String name, String value, Graphics g, int x, int y) {
		LayoutItem item = new LayoutItem();
		item.button = new SubmitButton(name, value);
		item.type = 2;
		// The button refers to the form by its future index: the enclosing form is appended to
		// forms only at its closing tag, so forms.size() is its index then.
		item.formIndex = forms.size();
		item.x = x;
		item.y = y;
		item.width = x + g.getFont().stringWidth(value);
		item.height = y + lineHeight;
		return item;
	}

	/**
	 * This handles all raw images that have been downloaded, storing them as Image
	 * objects in the Layout item that represents them. It also cycles through all
	 * referenced images, reusing images already loaded for the same file, and
	 * requesting new ones from the packet dispatcher.
	 * @param responseBody The raw array of bytes, corresponding to one of the
	 * images referenced in the URL.
	 * @param index Index of the layout item receiving the image, or -1 for the background.
	 * @param mimeType The image format of the incoming image byte array.
	 */
	public final void setImageData(byte[] responseBody, int index, int mimeType) {
		if (imageRefs.size() > 0) {
			synchronized (items) {
				if (responseBody != null) {
					Image img = null;
					// mimeType 1 goes through the GIF decoder, which keeps the last frame it could
					// decode; any other type is handed to the platform image decoder.
					if (mimeType == 1) {
						img = decodeImage(responseBody);
					} else {
						img = Image.createImage(responseBody, 0, responseBody.length);
					}
					// An index of -1 marks the body background reference added by the body tag;
					// any other value is the position of the image item in items.
					if (index != -1) {
						((LayoutItem)items.elementAt(index)).image = img;
					} else {
						backgroundImage = img;
					}
				}
				// imageIndex is 1-based: entry imageIndex - 1 is the one just answered, so
				// incrementing moves to the next pending reference.
				ChatCanvas.imageIndex++;
				Image img = null;
				// Walks the remaining image references in order. A reference whose file name
				// matches an earlier entry reuses that entry's Image instead of fetching it again.
				// The first one with no image yet is requested, and the method returns; the next
				// response re-enters here.
				while (ChatCanvas.imageIndex <= ChatCanvas.imageCount) {
					String name = ((Packet)imageRefs.elementAt(ChatCanvas.imageIndex - 1)).getString((short) 1);
					int pos = ((Packet)imageRefs.elementAt(ChatCanvas.imageIndex - 1)).getInteger((short) 2).intValue();
					// Scans from the first entry up to and including the current one. Since the
					// current entry matches its own name, the loop always breaks by the current
					// entry at the latest. For a file not yet loaded, img stays null there and the
					// request path is taken.
					for (int c = 0; c <= ChatCanvas.imageIndex - 1; c++) {
						String name2 = ((Packet)imageRefs.elementAt(c)).getString((short) 1);
						if (!name2.equals(name)) {
							continue;
						}
						int index1 = ((Packet)imageRefs.elementAt(c)).getInteger((short) 2).intValue();
						if (index1 != -1) {
							img = ((LayoutItem)items.elementAt(index1)).image;
						} else {
							img = backgroundImage;
						}
						break;
					}
					if (img == null) {
						loader.sendRequestWithValue(((Packet)imageRefs.elementAt(ChatCanvas.imageIndex - 1)).getString((short) 1),
								((Packet)imageRefs.elementAt(ChatCanvas.imageIndex - 1)).getInteger((short) 2).intValue());
						return;
					}
					((LayoutItem)items.elementAt(pos)).image = img;
					ChatCanvas.imageIndex++;
				}
			}
		}
	}

	/**
	 * Decodes the image byte steams into an Image object.
	 * @param imageRawData The raw bytes of a GIF image.
	 * @return Image object used for rendering.
	 */
	public static Image decodeImage(byte[] imageRawData) {
		GifDecoder gif = new GifDecoder(imageRawData);
		Image img = null;
		// Decodes frame after frame while data remains; an exception stops decoding, but the last
		// good frame is still returned. If no frame decodes, the result is null.
		while (gif.hasEnoughData()) {
			try {
				img = gif.nextFrame();
			} catch (Exception ex) {
				break;
			}
			gif.incrementFrameCount();
		}
		gif.release();
		return img;
	}

	/**
	 * This function handles the rendering of the visible page's contents.
	 * If a link is encountered, it will highlight it in the look and feel
	 * choosen for this MIDlet. Will also render any form elements, and draw
	 * scroll arrows if needed horizontally or vertically.
	 * @param g The graphics context that will be used to actually rendered the text.
	 * @return boolean True if the currently selected item is in view.
	 */
	public final boolean paint(Graphics g) {
		int linkStart = -1;
		int linkEnd = -1;
		boolean linkShowing = false;
		boolean selected = false; 
		
		g.setColor(this.backgroundColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (this.backgroundImage != null) {
			if (this.stretchBackground) {
				g.drawImage(Utils.scaleImage(this.backgroundImage, screenWidth, screenHeight), 0, 0, Graphics.LEFT | Graphics.TOP);
			} else {
				g.drawImage(this.backgroundImage, textWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		/**
         * Primary rendering loop, iterates over every item that is to be drawn in the content.
         */
		if (selectedIndex != -1) {
			linkStart = ((Coordinate)links.elementAt(selectedIndex)).x;
			linkEnd = ((Coordinate)links.elementAt(selectedIndex)).y;
		}
		//Render the div background color
		if ( highlights.size() > 0 ) {
            Highlight hl;
            for( int i = 0; i <= highlights.size() - 1; i++ ) {
                hl = ( Highlight )highlights.elementAt( i );
                // Each highlight is tested against viewBottom and scrollY in page coordinates,
                // then shifted by the scroll offsets to the screen.
                if( hl.top > viewBottom ) break;
                if( hl.bottom >= scrollY ) {
                    int dx = -scrollX;
                    int dy = ChatCanvas.topBarHeight + 2 - scrollY;

                    if ( hl.color != -1 ) {
                        g.setColor( hl.color );
                        g.fillRect( dx + hl.left, dy + hl.top, hl.right - hl.left, hl.bottom - hl.top );
                    }
                }
            }
        }		
		// Render all kinds of components in the content, like images and strings.
		for (int i = 0; i <= items.size() - 1; i++) {
			LayoutItem item = (LayoutItem) items.elementAt(i);
			// Items are in page order, so the first item below the visible bottom ends the drawing
			// loop.
			if (item.y > viewBottom) {
				break;
			}
			// Every item between the link's first and last index is drawn as selected.
			if (selectedIndex != -1 && i >= linkStart && i <= linkEnd) {
				linkShowing = true;
				selected = true;
			} 
			else {
				selected = false;
			}
			if (item.height >= scrollY) {
				if (item.type == 1 || item.type == 7) {
					TextRun textRun = item.textObj;
					int x1 = item.x - scrollX;
					int y1 = (item.y - scrollY) + padding;
					boolean isLink = selected;
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, textRun.style, textRun.size));
					if (isLink) {
						g.setColor(0xD5E3FA);
						g.fillRect(x1, y1, g.getFont().stringWidth(textRun.text), g.getFont().getHeight());
						g.setColor(0x000000);
						g.setStrokeStyle(Graphics.DOTTED);
						g.drawRect(x1, y1, g.getFont().stringWidth(textRun.text), g.getFont().getHeight());
						statusText = "Open link";
						g.setStrokeStyle(Graphics.SOLID);
					}
					g.setColor((textRun.color));
					g.drawString(textRun.text, x1, y1, (Graphics.LEFT | Graphics.TOP));
				}
				else if (item.type == 5) {
					if (item.image != null) {
						g.drawImage(item.image, item.x - scrollX, item.y - scrollY + padding, (Graphics.LEFT | Graphics.TOP));
						if (selected) {
							g.setColor(0xFBCA6A);
							g.drawRect(item.x - scrollX, item.y - scrollY +
									padding + 1, (item.width - item.x) - scrollX,
									(item.height - item.y) - 2);
							statusText = "Go!";
						}
					} else {
						g.drawRGB(((loading) ?
								ChatCanvas.getSpritePixels(33) :
									ChatCanvas.getSpritePixels(37)),
							0, 12, item.x + (item.width - item.x) / 2 - scrollX, item.y + (item.height - item.y) / 2 - scrollY + padding, 12, 12, true);
					}
				} else if (item.type == 4) {
					InputField ti = item.field;
					int x1 = item.x - scrollX;
					int y1 = (item.y - scrollY) + padding;
					int x2 = item.width - scrollX;
					int y2 = (item.height - scrollY) + padding;
					int xform = x1;
					int yform = y1;
					Utils.drawFrame(g, xform, x2, yform, y2);
					if (selected) {
						Utils.drawBevel(g, xform, x2, yform, y2);
						if (ti.hint != null) {
							statusText = ti.hint;
						}
					}
					g.setColor(0, 0, 0);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					String str = "";
					if (ti.password) {
						for (int c = 0; c < ti.value.length(); c++) {
							str += "*";
						}
					} else {
						str = ti.value;
					}
					g.setColor(0, 0, 0);
					g.drawString(ChatCanvas.truncateText(str, x2 - xform - 10, g), xform + 2, yform + 1, (Graphics.LEFT | Graphics.TOP));
				} else if (item.type == 2) {
					item.button.draw(g, item.x - scrollX, (item.y - scrollY) + padding, (item.height - scrollY) + padding, selected);
				} else if (item.type == 6) {
					ScrollList list = item.list;
					int x1 = item.x - scrollX;
					int y1 = (item.y - scrollY) + padding;
					int x2 = item.width - scrollX;
					int y2 = (item.height - scrollY) + padding;
					int xform = x1;
					int yform = y1;
					Utils.drawFrame(g, xform, x2, yform, y2);
					if (selected) {
						Utils.drawHighlight(g, xform, x2, yform, y2);
					}
					g.setColor(0, 0, 0);
					g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					ChatCanvas.drawDownArrow(g, x2 - 10, yform + lineHeight / 2);
					g.drawString(ChatCanvas.truncateText(((Option2)list.items.elementAt(list.highlighted)).key, x2 - xform - 10, g),
							xform + 2,
							yform + 1,
							Graphics.LEFT | Graphics.TOP);
				} else if (item.type == 8) {
					item.textArea.draw(g, item.x - scrollX, (item.y - scrollY) + padding,
							item.width - scrollX, (item.height - scrollY) + padding, selected);
				} else if (item.type == 3) {
					Option op = item.option;
					int x1 = item.x - scrollX;
					int y1 = (item.y - scrollY) + padding;
					boolean selectedItem = selected;
					if(selectedItem){
							if (op.selected) {
								g.drawRGB(ChatCanvas.getSpritePixels(3),0, 12, x1, y1 + 1, 12, 12, true);
							} else {
								g.drawRGB(ChatCanvas.getSpritePixels(2),0, 12, x1, y1 + 1, 12, 12, true);
							}
					}else{
						if (op.selected) {
							g.drawRGB(ChatCanvas.getSpritePixels(1),0, 12, x1, y1 + 1, 12, 12, true);
						} else {
							g.drawRGB(ChatCanvas.getSpritePixels(0),0, 12, x1, y1 + 1, 12, 12, true);
						}
					}
				
				}
			}
		}
		//Render the animation icon next to the URL left.
		if (loading == true) {
			g.drawRGB(ChatCanvas.getSpritePixels(cursorFrame),0, 12,textWidth,ChatCanvas.screenHeight - (2 * padding),12, 12, true);
		}

		Utils.drawTitleBar(g, pageTitle, padding, true);
		//Render the status.
		if (statusText != null) {
			g.drawString(ChatCanvas.truncateText(statusText, screenWidth - padding, g), 2, screenHeight - padding, (Graphics.LEFT | Graphics.TOP));
		}

		// The open select list is drawn last so it appears over the page and the bars.
		if (ChatCanvas.listOpen) {
			((LayoutItem)items.elementAt(((
					Coordinate)links.elementAt(selectedIndex)).x)).list.paint(g);
		}

		if (scrollY > 0) {
			ChatCanvas.drawUpArrow(g, screenWidth - padding / 2, padding + 4);
		}

		if (viewBottom < contentHeight) {
			ChatCanvas.drawDownArrow(g, screenWidth - padding / 2, screenHeight - 2 * padding);
		}
		if (scrollX > 0) {
			ChatCanvas.drawLeftArrow(g, 2, (screenHeight - 2 * padding) + 6);
		}

		if (contentWidth > textWidth) {
			if ((contentWidth - scrollX - textWidth) > 0) {
				ChatCanvas.drawRightArrow(g, screenWidth - padding, (screenHeight - 2 * padding) + 6);
			}
		}
		return linkShowing;
	}

	/**
	 * This method is called when the end user selects a link that is currently in view.
	 * It also handles the activation of buttons for form submission and of form fields.
	 * @return The request parameters for a link or a form submission, or null.
	 */
	public final String[] activateSelected() {
		synchronized (this) {
			LayoutItem item = (LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex)).x);
			if (item.type == 7 || item.type == 5) {
				String[] params = new String[3];
				int linkType = 0;
				// Plain links (flags 0) return "0" and the href. Tag links return their type, then
				// the href for type 4, the id for type 2, and nothing more for other types.
				if ((linkType = ((Coordinate)links.elementAt(selectedIndex)).flags) != 0) {
					if (linkType == 4) {
						params[0] = linkType + "";
						params[1] = ((Coordinate)links.
								elementAt(selectedIndex)).caption;
					} 
					else if (linkType == 2) {
						params[0] = 2 + "";
						params[1] = ((Coordinate)links.
								elementAt(selectedIndex)).tooltip;
					} 
					else {
						params[0] = ((Coordinate)links.
								elementAt(selectedIndex)).flags + "";
					}
				} 
				else {
					params[0] = linkType + "";
					params[1] = ((Coordinate)links.elementAt(selectedIndex)).caption;
				}
				return params;
			} 
			else if (item.type == 2) {
				RequestBuilder form  = (RequestBuilder)forms.elementAt(item.formIndex);
				String[] params = form.buildRequest();
				return params;
			} 
			else if (item.type == 6) {
				ChatCanvas.listOpen = true;
			} 
			else if (item.type == 3) {
				item.option.selected = !item.option.selected;
			} 
			else if (item.type == 4) {
				// Text input fields always open with a limit of 320 characters; textareas use
				// their size attribute.
				canvas.showTextInput(item.field.hint, item.field.value, 320, 0, 47);
			} 
			else if (item.type == 8) {
				canvas.showTextInput(item.textArea.hint, item.textArea.text, item.textArea.boxWidth, 0, 47);
			}
			return null;
		}
	}

	public final void commitSelection() {
		synchronized (this) {
			LayoutItem item = (LayoutItem)items.elementAt(((
					Coordinate)links.elementAt(selectedIndex)).x);
			if (item.type == 6) {
				ScrollList list = item.list;
				synchronized (list) {
					// Confirms the choice in an open select list by making the highlighted option
					// its selected entry.
					list.highlighted = list.selectedIndex;
				}
			}
		}
	}

	public final void setInputValue(String value) {
		synchronized (this) {
			LayoutItem item = (LayoutItem)items.elementAt(((
					Coordinate)links.elementAt(selectedIndex)).x);
			if (item.type == 4) {
				item.field.value = value;
			} 
			else if (item.type == 8) {
				item.textArea.text = value;
			}
		}
	}

	public final void pageUp() {
		synchronized (this) {
			if (!ChatCanvas.listOpen) {
				if (scrollY == 0) {
					return;
				}
				// Moves up by one view, or to the top if less than a view remains above. The focus
				// then goes to the first link that lies inside the new view, or otherwise to the
				// last link above it.
				if (scrollY - viewHeight > 0) {
					viewBottom = scrollY;
					scrollY -= viewHeight;
				} else {
					scrollY = 0;
					viewBottom = (contentHeight > viewHeight) ? viewHeight : contentHeight;
				}
				boolean found = false;
				int ctr   = 0;
				int pos   = 0;
				int lastCtr = 0;
				/* Count the links moving up.*/
				while (ctr + 1 <= links.size() - 1) {
					lastCtr = ctr;
					pos     = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(ctr + 1)).x)).y;
					if (pos <= scrollY) {
						ctr++;
					} else {
						if ( pos < viewBottom) {
							ctr++;
							found = true;
						}
						break;
					}
				}
				if (found) {
					selectedIndex = ctr;
				} else {
					selectedIndex = lastCtr;
				}
			}
		}
		((Canvas)canvas).repaint();
	}

	public final void pageDown() {
		synchronized (this) {
			if (!ChatCanvas.listOpen) {
				if (viewBottom == contentHeight) {
					return;
				} else if (viewBottom + viewHeight <= contentHeight) {
					scrollY = viewBottom;
					viewBottom += viewHeight;
				} else {
					viewBottom = contentHeight;
					scrollY = (contentHeight <= viewHeight) ? 0 : contentHeight - viewHeight;
				}
				boolean found = false;
				int ctr   = 0;
				int pos   = 0;
				int lastCtr = 0;
				while (ctr + 1 <= links.size() - 1) {
					lastCtr = ctr;
					pos     = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(ctr + 1)).x)).y;
					if (pos <= scrollY) {
						ctr++;					
					} else {
						if ( pos < viewBottom) {
							ctr++;
							found = true;
						}
						break;
					}
				}
				if (found) {
					selectedIndex = ctr;
				} else {
					selectedIndex = lastCtr;
				}
			}
		}
		((Canvas)canvas).repaint();
	}

	public final void focusNext() {
		synchronized (this) {
			if (ChatCanvas.listOpen) {
				((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex)).x)).list.selectNext();
			} else {
				/**  Scroll to next link. */
				if (selectedIndex != -1 && selectedIndex < links.size() - 1) {
					int index = selectedIndex;
					int lastY = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(index)).x)).y;
					int y = 0;
					boolean found = false;
					while (index + 1 <= links.size() - 1) {
						y = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(index + 1)).x)).y;
						// Links on the same row as the current one are skipped, so the focus moves
						// down a row at a time.
						if (y != lastY) {
							found = true;
							index++;
							break;
						}
						index++;
					}
					if (found == true) {
						// Focus moves to the next row's link only if it is within
						// scrollForwardStep of the top, or if the page is already at the bottom.
						// Otherwise the page scrolls 20 pixels.
						if (viewBottom >= contentHeight || y < scrollY + scrollForwardStep) {
							selectedIndex = index;
						}
						if (y < scrollY + scrollForwardStep) {
							((Canvas)canvas).repaint();
							return;
						}
					}
				}
				/**End of scroll to next link.*/
				
				// Scroll down toward the page bottom.
				if (viewBottom < contentHeight) {
					if (contentHeight - viewBottom > 20) {
						scrollY += 20;
						viewBottom += 20;
					} else {
						scrollY += contentHeight - viewBottom;
						viewBottom = contentHeight;
					}
				}
				if (selectedIndex == -1 && links.size() > 0) {
					int y = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(0)).x)).y;
					if (y < scrollY + scrollForwardStep) {
						selectedIndex = 0;
					}
				}
				statusText = null;
			}
		}
		((Canvas)canvas).repaint();
	}

	public final void focusPrevious() {
		synchronized (this) {
			if (ChatCanvas.listOpen)  {
				((LayoutItem)items.elementAt(((
						Coordinate)links.elementAt(selectedIndex)).x)).list.selectPrevious();
			} 
			else {
				if (selectedIndex > 0) {
					int index = selectedIndex;
					int lastY = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(index)).x)).y;
					int y = 0;
					boolean found = false;
					while (index - 1 >= 0) {
						y = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(index - 1)).x)).y;
						if (y != lastY) {
							found = true;
							index--;
							break;
						}
						index--;
					}
					// Focus moves back if the earlier row lies below the scrollBackStep band, or
					// if the page is at the top. In the first case no scrolling happens.
					if (found == true && (scrollY == 0 || y > scrollY + scrollBackStep)) {
						selectedIndex = index;
						if (y > scrollY + scrollBackStep) {
							return;
						}
					}
				}
				if (scrollY == 0) {
					return;
				}
				if (scrollY > 20) {
					scrollY -= 20;
					viewBottom -= 20;
				} 
				else {
					viewBottom -= scrollY;
					scrollY = 0;
				}
				statusText = null;
			}
		}
	}

	public static void pushHistory(String addr) {
		if (history.size() == 0) {
			history.addElement(addr);
		} 
		else {
			// The same address twice in a row is stored once, so reloading a page does not add to
			// the history.
			if (!(history.lastElement().toString()).equals(addr)) {
				history.addElement(addr);
			}
		}
	}

	/**
	 * Removes the current page and returns the one before it, or null when no earlier page exists.
	 */
	public static String popHistory() {
		if (history.size() == 0) {
			return null;
		}
		history.removeElementAt(history.size() - 1);
		if (history.size() == 0) {
			return null;
		}
		return history.lastElement().toString();
	}

	public final boolean moveLeft() {
		synchronized (this) {
			if (!ChatCanvas.listOpen) {
				if (selectedIndex > 0) {
					int lastY = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex)).x)).y;
					int newY  = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex - 1)).x)).y;
					if (newY == lastY) {
						// Moves focus left only to a link on the same row that starts within the
						// horizontal scroll. A link on another row returns false so the caller can
						// handle the key.
						if (scrollX < ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex - 1)).x)).x) {
							selectedIndex--;
						}
					} else {
						return false;
					}
				}
				if (scrollX > 0) {
					if (scrollX - 20 > 0) {
						scrollX -= 20;
					} else {
						scrollX = 0;
					}
				}
			}
		}
		return true;
	}

	public final boolean moveRight() {
		synchronized (this) {
			if (!ChatCanvas.listOpen) {
				if (selectedIndex < links.size() - 1) {
					int lastY = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex)).x)).y;
					int newY  = ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex + 1)).x)).y;
					if (newY == lastY) {
						// Reads the end index (.y) of the next link, not its start, to check
						// whether the link's right edge is in view.
						if (scrollX + textWidth > ((LayoutItem)items.elementAt(((Coordinate)links.elementAt(selectedIndex + 1)).y)).width) {
							selectedIndex++;
						}
					} else {
						return false;
					}
				}
				if (contentWidth > textWidth) {
					int amt = contentWidth - scrollX - textWidth;
					if (20 < amt) {
						scrollX += 20;
					} else {
						// Returns false once the right edge of the content is reached.
						if (amt == 0) {
							return false;
						}
						scrollX += amt;
					}
				}
			}
		}
		return true;
	}
    /**
     * Displays an animated progress icon when paging to a new URL.
     */
	public final synchronized void startLoading() {
		loading = true;
		// A new thread replaces the reference, so any thread started by an earlier call sees it is
		// no longer repaintThread and exits its loop.
		repaintThread = new Thread(this);
		repaintThread.start();
	}
    
    /**
     * Stops the loading repaint icon animation.
     */
	public final synchronized void stopLoading() {
		loading = false;
		repaintThread = null;
	}

	/**
	 * Animation loop for the loading icon. It runs only while this thread is the current
	 * repaintThread, so stopLoading (setting it to null) or a new startLoading ends an older loop
	 * after its next sleep. Frames cycle 28, 29, 30, 31, then back to 28, one per second.
	 */
	public final void run() {
		Thread thisThread = Thread.currentThread();
		try {
			while (thisThread == repaintThread) {
				if (cursorFrame == 31) {
					cursorFrame = 28;
				} else {
					cursorFrame++;
				}
				((Canvas)canvas).repaint(textWidth,
				                         ChatCanvas.screenHeight - ((2 * padding)), textWidth+12,
										 ChatCanvas.screenHeight - ((2 * padding)) + 12);
				Thread.sleep(1000);
			}
		} catch (Exception ex) {
		}
	}
}
