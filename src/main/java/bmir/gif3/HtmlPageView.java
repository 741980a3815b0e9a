/*
 * Lays out a simple HTML page on a MIDP canvas, draws it, and lets the user move focus, scroll and
 * act on links and form fields. The constructor resets the shared static vectors, and pendingLines
 * starts empty, so lines must be added after construction and before layoutPage. layoutPage reads
 * pendingLines, where each element is a single tag or a run of text, and turns them into
 * RenderItems placed in page coordinates. It also records focusable Cells, finished forms and div
 * background rectangles, then asks imageLoader for the first image; onImageLoaded fills that image
 * in and requests the next ones one at a time. paint draws the slice of the page between scrollTop
 * and scrollBottom, shifted by scrollLeftAmount, and the focus and scroll methods move focusIndex
 * and that window. start and stop run a thread that animates the loading icon.
 */
package bmir.gif3;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import bmir.gif3.com.projectgoth.Roshan.AppState;
import bmir.gif3.com.projectgoth.Roshan.PacketDispatcher;
import bmir.gif3.com.projectgoth.Roshan.UiHelper;

public final class HtmlPageView implements Runnable {
   /**
    * Copied once when the class is initialised, so later changes to AppState.screenWidth are not
    * seen here; screenHeight below works the same way.
    */
   public static int screenWidth = AppState.screenWidth;
   public static int screenHeight = AppState.screenHeight;
   /**
    * Widest image seen so far, plus its horizontal margins. Only images widen it. When it exceeds
    * textWidth the page scrolls sideways and paint shows the right arrow.
    */
   private static int contentWidth;
   /**
    * Font height plus 2 pixels. It is the height of the title band and the status band, and the
    * vertical offset added when page coordinates are turned into screen coordinates.
    */
   private int lineHeight;
   /**
    * Right-hand limit for wrapped text: the screen width minus 13 pixels. For example, a 240 pixel
    * screen gives 227.
    */
   private static int textWidth;
   /**
    * Height of the content area between the title band and the bottom band. scrollUp and
    * scrollDown use it as one page step.
    */
   private static int viewHeight;
   public static int visibleLines;
   /**
    * scrollTop and scrollBottom bound the visible window in page coordinates, and scrollLeftAmount
    * is the horizontal offset. paint stops drawing at the first item whose top lies below
    * scrollBottom.
    */
   private int scrollTop = 0;
   private int scrollBottom = 0;
   private int scrollLeftAmount = 0;
   /**
    * Input to layoutPage: one trimmed tag or text run per element. Each element is set to null as
    * it is consumed, so the vector has to be refilled before another layout.
    */
   public static Vector pendingLines;
   /**
    * Items produced by layoutPage, in the order they were added. Cells, forms and image requests
    * refer to items by their index in this vector, so items must never be inserted or removed
    * after layout.
    */
   public static Vector renderItems;
   /**
    * Focusable Cells in page order. paint reads a cell's col as the index of its first item and
    * its row as the index of its last item, and focusIndex points into this vector.
    */
   private static Vector focusables;
   /**
    * Forms in the order their closing tag was met. A submit button stores forms.size() at the time
    * it is laid out, which is the index its enclosing form receives at </form>.
    */
   private static Vector forms;
   /**
    * The form between <form> and </form>, or null outside one. Fields are only added to a form
    * while it is open here.
    */
   private static RequestBuilder currentForm;
   /**
    * Top of the line below the last finished line. It is updated at line breaks, paragraph ends
    * and form rows, and it limits scrollDown and the down arrow.
    */
   private int contentHeight = 0;
   private int backgroundColor = 16777215;
   private Image backgroundImage;
   /**
    * Coloured rectangles that sit behind text inside a styled div. paint draws them before the
    * items, stopping at the first one whose top lies below scrollBottom.
    */
   private static Vector backgrounds;
   private boolean stretchBackground = false;
   /**
    * One Packet per image, in document order. Attribute 1 is the URL and attribute 2 is the index
    * of the target item, or -1 for the body background. Duplicate URLs are resolved against this
    * list.
    */
   private Vector imageRequests;
   private AppState canvas;
   /**
    * Static font read from the screen graphics when the class is initialised. It sets lineHeight
    * and rowHeight, and it measures the pieces of a word that is broken across lines.
    */
   private static Font font = AppState.screenGraphics.getFont();
   private static String title = "";
   /**
    * Offsets from scrollTop at two fifths and three fifths of the content height. focusPrevious
    * and focusNext compare the top of the candidate item against them before deciding to scroll.
    */
   private static int scrollUpThreshold;
   private static int scrollDownThreshold;
   /**
    * Text drawn in the bottom band. paint sets it from the focused item, and the focus methods
    * clear it so the next paint shows the hint of the newly focused item.
    */
   public static String statusText;
   /**
    * Index into focusables, or -1 when nothing has focus. layoutPage sets it to 0 when there is at
    * least one focusable.
    */
   private static int focusIndex;
   public static int rowHeight;
   private static RenderTask renderTask;
   /**
    * Volatile so the animation thread sees stop() clearing it. The run loop ends once this no
    * longer refers to the running thread.
    */
   private volatile Thread animationThread = null;
   /**
    * Icon index for the loading animation. run cycles it through 28, 29, 30 and 31, then back to
    * 28.
    */
   private int frame = 28;
   private boolean loading = false;
   private PacketDispatcher imageLoader;
   /**
    * Base that link hrefs and form actions are resolved against when the tags are parsed. It must
    * be set before layoutPage.
    */
   public static String baseUrl;
   /**
    * Visited URLs, with the current page last. pushHistory and popHistory maintain it.
    */
   public static Vector history = new Vector();

   /**
    * Besides storing the canvas and loader, resets every static vector and metric the layout
    * shares. Worked example with a 320 pixel screen and a 14 pixel font: lineHeight and rowHeight
    * are 16 and viewHeight is 288. Because the division comes before the multiplication,
    * scrollDownThreshold is 288/5*3 = 57*3 = 171 and scrollUpThreshold is 57*2 = 114. visibleLines
    * is (320-48)/16 = 17.
    */
   public HtmlPageView(AppState canvas, PacketDispatcher imageLoader) {
      this.canvas = canvas;
      this.imageLoader = imageLoader;
      pendingLines = new Vector();
      focusables = new Vector();
      backgrounds = new Vector();
      this.imageRequests = new Vector();
      this.lineHeight = font.getHeight() + 2;
      renderTask = null;
      focusIndex = -1;
      currentForm = null;
      forms = new Vector();
      renderItems = new Vector();
      textWidth = screenWidth - 11 - 2;
      viewHeight = screenHeight - 2 * this.lineHeight;
      rowHeight = font.getHeight() + 2;
      scrollDownThreshold = (screenHeight - 2 * this.lineHeight) / 5 * 3;
      scrollUpThreshold = (screenHeight - 2 * this.lineHeight) / 5 * 2;
      visibleLines = (screenHeight - 3 * this.lineHeight) / rowHeight;
      title = "";
   }

   public static void clearHistory() {
      history = new Vector();
   }

   /**
    * Splits one tag line into raw attribute tokens such as name="abc". Callers strip the prefix
    * and the closing quote by fixed offsets; for example, substring(6, length-1) turns name="abc"
    * into abc. Every value must therefore be double-quoted straight after '='. The replacements
    * join "= " into "=", remove '<', and remove the closing '>' or '/>'.
    */
   private static Vector parseTagAttributes(String tag) {
      Vector attributes = new Vector(1);
      tag = UiHelper.replaceAll(tag, "= ", "=");
      tag = UiHelper.replaceAll(tag, "<", "");
      tag = UiHelper.replaceAll(tag, "/>", ">");
      tag = UiHelper.replaceAll(tag, ">", "");
      String pending = "";
      int quotes = 0;
      String word;

      // words are joined until the quotes are balanced, so quoted values may contain spaces
      for (int index = 1; (word = UiHelper.getWordAt(tag, index, ' ', true)) != null; ++index) {
         // The quote count runs across words. For alt="two words", the word alt="two brings the
         // count to 1 and stays pending; words" brings it to 2, so the whole alt="two words" is
         // emitted. A token left with an odd count when the words run out is never added.
         quotes += UiHelper.countQuotes(word);
         if (pending.length() > 0) {
            pending = pending + " " + word;
         } else {
            pending = word;
         }

         if (quotes % 2 == 0) {
            attributes.addElement(pending);
            pending = "";
         }
      }

      return attributes;
   }

   /**
    * Runs once per page. It consumes pendingLines from top to bottom, tracks a pen position
    * (cursorX, runX, y), the current line height and any floated image, and appends items and
    * cells as it goes. At the end it sets the scroll window and focus and sends the first image
    * request. focusables, forms and backgrounds are not cleared here, only in the constructor.
    */
   public final void layoutPage(Graphics graphics) {
      // The lock is taken on the vector that is current on entry; the field is replaced by a fresh
      // vector right after.
      Vector lock = renderItems;
      synchronized (lock) {
         this.backgroundColor = 16777215;
         AppState.imageCount = 0;
         AppState.imageIndex = 0;
         renderItems = new Vector();
         focusIndex = -1;
         // cursorX is the x position where the next word would end up. runX is the left edge of
         // the next text item to be emitted. y is the top of the current line, and
         // currentLineHeight is the tallest thing placed on that line so far.
         int cursorX = 2;
         int runX = 2;
         int textColor = 0;
         int spanColor = 0;
         int divColor = -1;
         int divBackground = -1;
         int y = 0;
         int currentLineHeight = 0;
         boolean centered = false;
         int imageHeight = 0;
         int imageWidth = 0;
         // While y is above floatBottom, new lines start at floatIndent rather than 2, so text
         // wraps beside a floated image.
         int floatBottom = 0;
         int floatIndent = 0;
         String href = null;
         String tagId = null;
         int tagType = 0;
         boolean inSelect = false;
         boolean inLink = false;
         boolean inDiv = false;
         contentWidth = 0;
         // Proportional, plain, small font (MIDP face, style and size constants). This is the
         // default style, restored by closing tags.
         graphics.setFont(Font.getFont(64, 0, 8));
         synchronized (this) {
            boolean skipLine = false;
            boolean capturing = false;
            String lineText = "";
            String captured = null;
            Cell cell = null;
            Background background = null;
            currentForm = null;
            ListPopup select = null;
            KeyValue option = null;
            TextPanel textArea = null;

            lines:
            for (int lineIndex = 0; lineIndex < pendingLines.size(); ++lineIndex) {
               String line = (String)pendingLines.elementAt(lineIndex);
               // Each line is released as it is read. A second layout without refilling the vector
               // would read nulls.
               pendingLines.setElementAt((Object)null, lineIndex);
               line = line.trim();
               if (line.length() == 0) {
                  continue;
               }

               // Structural closing tags produce nothing and only cancel a pending skip.
               if (line.endsWith("</html>") || line.equals("</head>") || line.equals("</body>")) {
                  skipLine = false;
                  continue;
               }

               if (line.equals("<html>")) {
                  // the line following <html> is skipped
                  skipLine = true;
                  continue;
               }

               // While capturing, only the last text line is kept, so a title split over several
               // lines keeps only its final line. A title with no text line sets title to null.
               if (line.equals("<title>")) {
                  capturing = true;
                  continue;
               }

               if (line.equals("</title>")) {
                  title = captured;
                  captured = null;
                  capturing = false;
                  continue;
               }

               // Needs a prior <textarea> line to have created textArea. The panel item is only
               // added here, once its text is known, and the name doubles as the hint when no alt
               // attribute was given. y moves down by maxLines rows, but cursorX is left as it is.
               if (line.equals("</textarea>")) {
                  textArea.text = captured;
                  captured = null;
                  capturing = false;
                  if (textArea.hint == null) {
                     textArea.hint = textArea.title;
                  }

                  renderItems.addElement(createTextPanelItem(textArea, 2, y));
                  y += textArea.maxLines * rowHeight;
                  textArea = null;
                  continue;
               }

               // <b>, <strong> and <em> reach the final else and switch to bold. Listed closing
               // tags such as </b> and </u>, and also <small>, reach the middle else, which
               // restores the plain small font and the div or text colour.
               if (!line.equals("<b>") && !line.equals("<strong>") && !line.equals("<em>")) {
                  if (line.equals("<big>")) {
                     graphics.setFont(Font.getFont(64, 1, 16));
                  } else if (line.equals("<u>")) {
                     graphics.setFont(Font.getFont(64, 4, 8));
                  } else if (!line.equals("</u>") && !line.equals("</i>") && !line.equals("</b>") && !line.equals("</big>") && !line.equals("</small>") && !line.equals("<small>") && !line.equals("</strong>") && !line.equals("</em>")) {
                     if (line.equals("<i>")) {
                        graphics.setFont(Font.getFont(64, 2, 8));
                     } else if (line.equals("<center>")) {
                        centered = true;
                     } else if (line.equals("</center>")) {
                        // Walks back over the items on the current line (text or link text whose
                        // top equals y) and shifts each one right by half the unused width. For
                        // example, with textWidth 227 and cursorX 127 the shift is 50. The walk
                        // stops at the first item that belongs to an earlier line.
                        for (int index = renderItems.size() - 1; centered && index >= 0 && (((RenderItem)renderItems.elementAt(index)).type == 1 || ((RenderItem)renderItems.elementAt(index)).type == 7) && ((RenderItem)renderItems.elementAt(index)).top == y; --index) {
                           ((RenderItem)renderItems.elementAt(index)).left += (textWidth - cursorX) / 2;
                        }

                        centered = false;
                     } else if (line.equals("</form>")) {
                        // The form's position in forms equals the forms.size() that its submit
                        // buttons recorded while it was open.
                        forms.addElement(currentForm);
                        currentForm = null;
                     } else if (line.equals("</div>")) {
                        // Ending a div stops background rectangles being recorded and brings back
                        // the paragraph text colour.
                        inDiv = false;
                        divBackground = -1;
                        divColor = -1;
                        graphics.setColor(textColor);
                     } else if (line.equals("</p>")) {
                        // Starts a new line below both the current line and any floated image. For
                        // example, y 40, line height 14 and floatBottom 70 give a new y of 70. The
                        // float is then cancelled.
                        runX = 2;
                        cursorX = 2;
                        y = floatBottom > 0 && floatBottom > y + currentLineHeight ? floatBottom : y + currentLineHeight;
                        this.contentHeight = y;
                        currentLineHeight = graphics.getFont().getHeight();
                        imageHeight = 0;
                        floatBottom = 0;
                        graphics.setColor(0, 0, 0);
                     } else if (line.equals("</a>")) {
                        graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
                        graphics.setColor(textColor);
                        cell.row = renderItems.size() - 1;
                        focusables.addElement(cell);
                        cell = null;
                        href = null;
                        inLink = false;
                     } else if (line.equals("</span>")) {
                        graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
                        if (inDiv && divColor != -1) {
                           graphics.setColor(divColor);
                        } else {
                           graphics.setColor(textColor);
                        }
                     } else if (line.equals("</tag>")) {
                        // Same as </a> for the custom tag, and also clears the id and type so the
                        // next tag starts fresh.
                        graphics.setFont(Font.getFont(64, 0, graphics.getFont().getSize()));
                        graphics.setColor(textColor);
                        cell.row = renderItems.size() - 1;
                        focusables.addElement(cell);
                        cell = null;
                        tagId = null;
                        tagType = 0;
                        inLink = false;
                        href = null;
                     } else if (skipLine) {
                        // A line that reaches this point right after <html> is dropped.
                        skipLine = false;
                     } else if (capturing) {
                        captured = line;
                     } else if (line.equals("<br>")) {
                        // If the next line would still start above the bottom of a floated image,
                        // it keeps the float's indent.
                        if (y + currentLineHeight < floatBottom) {
                           runX = floatIndent;
                           cursorX = floatIndent;
                        } else {
                           runX = 2;
                           cursorX = 2;
                        }

                        y += currentLineHeight;
                        currentLineHeight = graphics.getFont().getHeight();
                        this.contentHeight = y;
                     } else if (line.startsWith("</")) {
                        // Of the other closing tags, only </option> and </select> do anything; the
                        // rest are ignored.
                        if (line.equals("</option>")) {
                           // The option's label was filled in by the text line between the tags.
                           select.options.addElement(option);
                           option = null;
                        } else if (line.equals("</select>")) {
                           inSelect = false;
                           // The select becomes a single focusable item at the pen position. It
                           // always takes one rowHeight and starts a new row.
                           select.layout();
                           cell = new Cell(renderItems.size(), renderItems.size());
                           focusables.addElement(cell);
                           if (currentForm != null) {
                              currentForm.addFieldIndex(renderItems.size());
                           }

                           renderItems.addElement(createSelectItem(select, runX, y));
                           select = null;
                           cursorX = 2;
                           runX = 0;
                           y += rowHeight;
                           this.contentHeight = y;
                           currentLineHeight = graphics.getFont().getHeight();
                           imageHeight = 0;
                           floatBottom = 0;
                        }
                     } else if (line.startsWith("<")) {
                        Vector attributes = parseTagAttributes(line);
                        String attribute;
                        // The panel item is added only at </textarea>, but its field index and
                        // cell use renderItems.size() now. The text lines in between are captured
                        // rather than laid out, so that index is the one the panel will receive.
                        if (line.startsWith("<textarea")) {
                           textArea = new TextPanel();
                           capturing = true;

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("name=")) {
                                 textArea.title = attribute.substring(6, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("rows=")) {
                                 textArea.maxLines = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                              } else if (attribute.toLowerCase().startsWith("cols=")) {
                                 // Only 5, 7 and 10 columns are mapped, to half, three quarters
                                 // and nearly all of textWidth; other counts leave padding
                                 // unchanged. padding becomes the panel's width in
                                 // createTextPanelItem.
                                 int cols = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                                 if (cols == 5) {
                                    textArea.padding = textWidth / 2;
                                 } else if (cols == 7) {
                                    textArea.padding = textWidth / 4 * 3;
                                 } else if (cols == 10) {
                                    textArea.padding = textWidth - 4;
                                 }
                              } else if (attribute.toLowerCase().startsWith("alt=")) {
                                 textArea.hint = attribute.substring(5, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("size=")) {
                                 textArea.maxWidth = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                              }
                           }

                           if (currentForm != null) {
                              currentForm.addFieldIndex(renderItems.size());
                           }

                           cell = new Cell(renderItems.size(), renderItems.size());
                           focusables.addElement(cell);
                           continue;
                        }

                        if (line.startsWith("<div")) {
                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              int separator = 0;
                              // Walks the declarations one at a time. Every branch sets separator
                              // to -1 once no ';' remains, and that ends the loop. For
                              // style="color:#f00;background-color:#fff", parseColor receives
                              // "#f00" and then "#fff"; the trailing quote is cut from the last
                              // declaration by length()-1.
                              if (attribute.toLowerCase().startsWith("style=\"")) {
                                 String style = attribute.substring(7);

                                 do {
                                    style = style.trim();
                                    if (style.startsWith("color:")) {
                                       if ((separator = style.indexOf(";")) != -1) {
                                          divColor = UiHelper.parseColor(style.substring(6, separator));
                                          style = style.substring(separator + 1, style.length());
                                       } else {
                                          divColor = UiHelper.parseColor(style.substring(6, style.length() - 1));
                                       }
                                    } else if (style.startsWith("background-color:")) {
                                       if ((separator = style.indexOf(";")) != -1) {
                                          divBackground = UiHelper.parseColor(style.substring(17, separator));
                                          style = style.substring(separator + 1, style.length());
                                       } else {
                                          divBackground = UiHelper.parseColor(style.substring(17, style.length() - 1));
                                       }
                                    } else if (style.startsWith("display:")) {
                                       String display;
                                       if ((separator = style.indexOf(";")) != -1) {
                                          display = style.substring(8, separator);
                                          style = style.substring(separator + 1, style.length());
                                       } else {
                                          display = style.substring(8, style.length() - 1);
                                       }

                                       display.equals("block");
                                    } else if ((separator = style.indexOf(";")) != -1) {
                                       // skip a declaration that is not handled
                                       style = style.substring(separator + 1);
                                    }

                                    try {
                                       Thread.sleep(200L);
                                    } catch (Exception e) {
                                    }
                                 } while (separator != -1);
                              }
                           }

                           if (divColor != -1) {
                              graphics.setColor(divColor);
                           } else {
                              graphics.setColor(textColor);
                           }

                           // Background rectangles are recorded only when the div sets a
                           // background colour; a div with only a colour just changes the pen
                           // colour.
                           if (divBackground != -1) {
                              inDiv = true;
                           }
                           continue;
                        }

                        if (line.startsWith("<body")) {
                           skipLine = false;
                           textColor = 0;

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("bgcolor=")) {
                                 this.backgroundColor = UiHelper.parseColor(attribute.substring(9, attribute.length() - 1));
                              } else if (attribute.toLowerCase().startsWith("background=")) {
                                 // Request type 999 with target -1 tells onImageLoaded that this
                                 // image is the page background rather than an item.
                                 Packet request = new Packet((short)999);
                                 request.addAttribute(new Attribute((short)1, attribute.substring(12, attribute.length() - 1)));
                                 request.addAttribute(new Attribute((short)2, -1));
                                 this.imageRequests.addElement(request);
                                 ++AppState.imageCount;
                              } else if (attribute.toLowerCase().equals("stretched")) {
                                 this.stretchBackground = true;
                              }
                           }
                           continue;
                        }

                        if (line.startsWith("<p")) {
                           // Every <p resets the text colour to 0 unless it has its own
                           // style="color:...".
                           textColor = 0;

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("style=\"color:")) {
                                 textColor = UiHelper.parseColor(attribute.substring(13, attribute.length() - 1));
                              }
                           }

                           graphics.setColor(textColor);
                           continue;
                        }

                        if (line.startsWith("<span")) {
                           // spanColor is not reset here, so a span without a colour attribute
                           // reuses the colour of the previous span.
                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("style=\"color:")) {
                                 spanColor = UiHelper.parseColor(attribute.substring(13, attribute.length() - 1));
                              }
                           }

                           graphics.setColor(spanColor);
                           continue;
                        }

                        if (line.startsWith("<a")) {
                           inLink = true;
                           graphics.setColor(0, 0, 255);
                           graphics.setFont(Font.getFont(64, 4, graphics.getFont().getSize()));

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("href=")) {
                                 href = UiHelper.resolveUrl(attribute.substring(6, attribute.length() - 1), baseUrl);
                              }
                           }

                           // The cell's first index is the index of the next item to be added,
                           // which is the first text item of the link.
                           cell = new Cell(renderItems.size(), renderItems.size());
                           cell.label = href;
                           continue;
                        }

                        // Handled like a link, but the numeric type goes into span and the id into
                        // tag, which activateFocused returns. The href here is not resolved
                        // against baseUrl.
                        if (line.startsWith("<tag")) {
                           inLink = true;
                           graphics.setColor(0, 0, 255);
                           graphics.setFont(Font.getFont(64, 4, graphics.getFont().getSize()));

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("id=")) {
                                 tagId = attribute.substring(4, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("type=")) {
                                 tagType = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                              } else if (attribute.toLowerCase().startsWith("href=")) {
                                 href = attribute.substring(6, attribute.length() - 1);
                              }
                           }

                           cell = new Cell(renderItems.size(), renderItems.size());
                           cell.span = tagType;
                           cell.tag = tagId;
                           cell.label = href;
                           continue;
                        }

                        // imageWidth and imageHeight are declared outside the line loop and are
                        // not reset here, so an img without width or height keeps the previous
                        // image's value.
                        if (line.startsWith("<img")) {
                           String src = "";
                           int align = 0;
                           boolean floating = false;
                           int vspace = 0;
                           int hspace = 0;
                           currentLineHeight = 0;

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("src=")) {
                                 src = attribute.substring(5, attribute.length() - 1);
                              } else if (!centered && attribute.toLowerCase().startsWith("style=\"float:")) {
                                 floating = true;
                                 if (attribute.toLowerCase().indexOf("right") != -1) {
                                    align = 2;
                                 }
                              } else if (attribute.toLowerCase().startsWith("hspace=")) {
                                 hspace = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
                              } else if (attribute.toLowerCase().startsWith("vspace=")) {
                                 vspace = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
                              } else if (attribute.toLowerCase().startsWith("width=")) {
                                 try {
                                    imageWidth = Integer.parseInt(attribute.substring(7, attribute.length() - 1));
                                 } catch (NumberFormatException e) {
                                 }
                              } else if (attribute.toLowerCase().startsWith("height=")) {
                                 try {
                                    imageHeight = Integer.parseInt(attribute.substring(8, attribute.length() - 1));
                                 } catch (NumberFormatException e) {
                                 }
                              }
                           }

                           // For example, a 300 pixel image with hspace 4 sets contentWidth to
                           // 308.
                           if (imageWidth > contentWidth) {
                              contentWidth = imageWidth + hspace * 2;
                           }

                           // The target index is renderItems.size(), which is the index of the
                           // image item added by whichever branch below runs.
                           Packet request = new Packet((short)999);
                           request.addAttribute(new Attribute((short)1, src));
                           request.addAttribute(new Attribute((short)2, renderItems.size()));
                           this.imageRequests.addElement(request);
                           // Images wider than the text area sit at hspace and push y down. Images
                           // at most half that width, outside <center>, may float; a float sets
                           // floatBottom and floatIndent so later text wraps to its right. For
                           // example, an 80 by 60 image with hspace 5 and vspace 2 at y 0 gives
                           // floatBottom 64 and indent 90.
                           if (imageWidth > textWidth) {
                              renderItems.addElement(createImageItem((Image)null, hspace, y + vspace, 0, imageWidth, imageHeight));
                              y += imageHeight + vspace * 2;
                           } else if (imageWidth <= textWidth / 2 && !centered) {
                              renderItems.addElement(createImageItem((Image)null, hspace, y + vspace, centered ? 1 : align, imageWidth, imageHeight));
                              if (floating) {
                                 floatBottom = y + imageHeight + vspace * 2;
                                 floatIndent = imageWidth + hspace * 2;
                                 runX = floatIndent;
                                 cursorX = floatIndent;
                              } else {
                                 y += imageHeight + vspace * 2;
                              }
                           } else {
                              renderItems.addElement(createImageItem((Image)null, hspace, y + vspace, centered ? 1 : align, imageWidth, imageHeight));
                              y += imageHeight + vspace * 2;
                           }

                           // A running count; it is overwritten with imageRequests.size() once
                           // layout ends.
                           ++AppState.imageCount;
                           continue;
                        }

                        if (line.startsWith("<form")) {
                           String method = "get";
                           String action = "";

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("method=")) {
                                 method = attribute.substring(8, attribute.length() - 1).toLowerCase();
                              } else if (attribute.toLowerCase().startsWith("action=")) {
                                 action = UiHelper.resolveUrl(attribute.substring(8, attribute.length() - 1), baseUrl);
                              }
                           }

                           // The method is lower-cased and defaults to get, and the action is
                           // resolved against baseUrl. The form is stored in forms only at
                           // </form>.
                           currentForm = new RequestBuilder(method, action);
                           continue;
                        }

                        if (line.startsWith("<input")) {
                           String type = "";
                           String name = "";
                           String value = "";
                           String alt = "";
                           int size = 5;
                           boolean checked = false;

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("type=")) {
                                 type = attribute.substring(6, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("name=")) {
                                 name = attribute.substring(6, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("value=")) {
                                 value = attribute.substring(7, attribute.length() - 1);
                              } else if (attribute.toLowerCase().equals("checked")) {
                                 checked = true;
                              } else if (attribute.toLowerCase().startsWith("alt=")) {
                                 alt = attribute.substring(5, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("size=")) {
                                 size = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                              }
                           }

                           // An input without a type is treated as text. Size defaults to 5, which
                           // maps to half the text width below.
                           if (type.length() == 0) {
                              type = "text";
                           }

                           // Hidden inputs are kept only inside a form. Outside one they fall
                           // through the type checks below and produce nothing.
                           if (type.equals("hidden") && currentForm != null) {
                              currentForm.hiddenFields.addElement(new HiddenInput(name, value));
                              continue;
                           }

                           if (!type.equals("text") && !type.equals("password")) {
                              if (!type.equals("submit") && !type.equals("reset")) {
                                 // A checkbox does not start a new row: text continues at x 18,
                                 // beside the 12 pixel box, and the line is at least 12 pixels
                                 // tall. Any type other than those handled here is ignored.
                                 if (type.equals("checkbox")) {
                                    cell = new Cell(renderItems.size(), renderItems.size());
                                    focusables.addElement(cell);
                                    if (currentForm != null) {
                                       currentForm.addFieldIndex(renderItems.size());
                                    }

                                    renderItems.addElement(createCheckboxItem(new TextOption(name, checked), runX, y));
                                    floatIndent = 18;
                                    runX = 18;
                                    cursorX = 18;
                                    currentLineHeight = graphics.getFont().getHeight() > 12 ? graphics.getFont().getHeight() : 12;
                                 }
                                 continue;
                              }

                              // Submit and reset both produce a button as wide as its value text.
                              // The button is tied to forms.size(), the index its enclosing form
                              // will get at </form>.
                              cell = new Cell(renderItems.size(), renderItems.size());
                              focusables.addElement(cell);
                              if (currentForm != null) {
                                 currentForm.addFieldIndex(renderItems.size());
                              }

                              int buttonWidth = graphics.getFont().stringWidth(value);
                              renderItems.addElement(createSubmitButtonItem(new ButtonWidget(name, value), buttonWidth, runX, y, forms.size()));
                           } else {
                              boolean password = false;
                              if (type.equals("password")) {
                                 password = true;
                              }

                              int fieldWidth;
                              // Any size other than 5 or 7 gives nearly the full text width.
                              if (size == 5) {
                                 fieldWidth = textWidth / 2;
                              } else if (size == 7) {
                                 fieldWidth = textWidth / 4 * 3;
                              } else {
                                 fieldWidth = textWidth - 4;
                              }

                              cell = new Cell(renderItems.size(), renderItems.size());
                              focusables.addElement(cell);
                              if (currentForm != null) {
                                 currentForm.addFieldIndex(renderItems.size());
                              }

                              renderItems.addElement(createTextInputItem(name, value, alt, password, runX, y, fieldWidth));
                           }

                           // Text fields, password fields and buttons each take a full row of
                           // rowHeight, and the next content starts at the left margin.
                           runX = 2;
                           cursorX = 2;
                           y += rowHeight;
                           this.contentHeight = y;
                           currentLineHeight = graphics.getFont().getHeight();
                           continue;
                        }

                        if (line.startsWith("<select")) {
                           inSelect = true;
                           int size = 5;
                           String name = "";

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("name=")) {
                                 name = attribute.substring(6, attribute.length() - 1);
                              } else if (attribute.toLowerCase().startsWith("size=")) {
                                 size = Integer.parseInt(attribute.substring(6, attribute.length() - 1));
                              }
                           }

                           int selectWidth;
                           if (size == 5) {
                              selectWidth = textWidth / 2;
                           } else if (size == 7) {
                              selectWidth = textWidth / 4 * 3;
                           } else {
                              selectWidth = textWidth - 4;
                           }

                           // The popup is placed at the current pen position but only becomes a
                           // render item at </select>.
                           select = new ListPopup(name, runX, y, 0, selectWidth, (Image)null);
                           select.options = new Vector();
                           continue;
                        }

                        if (line.startsWith("<option")) {
                           String value = "";

                           for (int index = 0; index < attributes.size(); ++index) {
                              attribute = (String)attributes.elementAt(index);
                              if (attribute.toLowerCase().startsWith("value=")) {
                                 value = attribute.substring(7, attribute.length() - 1);
                              } else if (attribute.toLowerCase().equals("selected")) {
                                 // Set to options.size() before this option is added at </option>,
                                 // so it is the index the option will have.
                                 select.selectedIndex = select.options.size();
                              }
                           }

                           // The label is filled in by the text line that follows, inside the
                           // select.
                           option = new KeyValue((String)null, value);
                        }
                     } else {
                        if (!inSelect) {
                           // Numeric references are handled first. The loop stops early at a "&#"
                           // with no ';' after it, which is then left as it is. For example,
                           // "a&#169;b" becomes "a*b".
                           if (line.indexOf('&') >= 0) {
                              int amp;
                              int semicolon;
                              // numeric character references are shown as '*'
                              for (; (amp = line.indexOf("&#")) != -1; line = line.substring(0, amp) + "*" + line.substring(semicolon + 1)) {
                                 semicolon = amp;
                                 int length = line.length();
                                 for (int pos = amp; pos < length; ++pos) {
                                    if (line.charAt(pos) == ';') {
                                       semicolon = pos;
                                       break;
                                    }
                                 }

                                 if (semicolon == amp) {
                                    break;
                                 }
                              }

                              line = UiHelper.replaceAll(line, "&copy;", "(c)");
                              // &amp; is decoded after the other references have been searched, so
                              // "&amp;lt;" turns into "&lt;" and not into "<".
                              line = UiHelper.replaceAll(line, "&amp;", "&");
                              line = UiHelper.replaceAll(line, "&lt;", "<");
                              line = UiHelper.replaceAll(line, "&gt;", ">");
                              line = UiHelper.replaceAll(line, "&nbsp;", " ");
                           }

                           // Splits the text at single spaces. The loop only leaves through
                           // continue lines, once indexOf finds no more spaces, because the line
                           // is trimmed and a space at position 0 cannot occur.
                           Vector words = new Vector();
                           int start = 0;

                           while (true) {
                              int space;
                              if ((space = line.indexOf(" ", start)) > 0) {
                                 words.addElement(line.substring(start, space));
                              } else {
                                 if (space != 0) {
                                    if (space == -1 && start >= 0) {
                                       words.addElement(line.substring(start, line.length()));
                                    }

                                    // The line grows to fit the current font and never shrinks
                                    // within a line.
                                    currentLineHeight = currentLineHeight > graphics.getFont().getHeight() ? currentLineHeight : graphics.getFont().getHeight();
                                    if (inDiv) {
                                       // A run that starts at the left margin gets its background
                                       // from x 0; otherwise the background starts at the pen.
                                       background = new Background(divBackground, cursorX == 2 ? 0 : cursorX, y);
                                    }

                                    // Each word is placed in one of four ways: after a space if it
                                    // fits, as the first word of an empty line, broken across
                                    // lines if it is wider than a whole line, or otherwise by
                                    // emitting the pending text and starting a new line with it.
                                    // For example, with textWidth 227, cursorX 200, a 3 pixel
                                    // space and a 40 pixel word, 43 is more than 27, so the line
                                    // is flushed.
                                    for (int wordIndex = 0; wordIndex < words.size(); ++wordIndex) {
                                       int wordWidth = graphics.getFont().stringWidth(words.elementAt(wordIndex).toString());
                                       if (lineText.length() > 0 && graphics.getFont().stringWidth(" ") + wordWidth <= textWidth - cursorX) {
                                          lineText = lineText.concat(" " + words.elementAt(wordIndex));
                                          cursorX += graphics.getFont().stringWidth(" ") + wordWidth;
                                       } else if (lineText.length() == 0 && graphics.getFont().stringWidth(words.elementAt(wordIndex).toString()) <= textWidth - cursorX) {
                                          lineText = words.elementAt(wordIndex).toString();
                                          cursorX += wordWidth;
                                       } else if (graphics.getFont().stringWidth(words.elementAt(wordIndex).toString()) > textWidth - floatIndent) {
                                          // a word wider than the line is broken over several lines
                                          String rest = words.elementAt(wordIndex).toString();

                                          // Grows cut one character at a time while the piece
                                          // still fits, joined to any pending text, in the width
                                          // left beside a float. Each full piece becomes its own
                                          // item on its own line until the rest fits, and the rest
                                          // becomes the pending text.
                                          do {
                                             int cut = 0;
                                             while (rest.length() >= cut + 1) {
                                                if (lineText.length() > 0 && font.stringWidth(lineText + " " + rest.substring(0, cut + 1)) <= textWidth - floatIndent) {
                                                   ++cut;
                                                   continue;
                                                }

                                                if (lineText.length() != 0 || font.stringWidth(rest.substring(0, cut + 1)) > textWidth - floatIndent) {
                                                   break;
                                                }

                                                ++cut;
                                             }

                                             if (lineText.length() > 0) {
                                                renderItems.addElement(createTextItem(lineText + " " + rest.substring(0, cut), graphics, runX, y, 0, inLink ? 7 : 1));
                                             } else {
                                                renderItems.addElement(createTextItem(rest.substring(0, cut), graphics, runX, y, 0, inLink ? 7 : 1));
                                             }

                                             lineText = "";
                                             rest = rest.substring(cut, rest.length());
                                             if (inDiv) {
                                                background.right = AppState.screenWidth;
                                                background.bottom = y + currentLineHeight;
                                                backgrounds.addElement(background);
                                             }

                                             y += currentLineHeight;
                                             currentLineHeight = graphics.getFont().getHeight();
                                             if (y < floatBottom) {
                                                runX = floatIndent;
                                                cursorX = wordWidth + floatIndent;
                                                if (inDiv) {
                                                   background = new Background(divBackground, floatIndent, y);
                                                }
                                             } else {
                                                runX = 2;
                                                cursorX = wordWidth + 2;
                                                floatIndent = 0;
                                                imageHeight = 0;
                                                if (inDiv) {
                                                   background = new Background(divBackground, 0, y);
                                                }
                                             }
                                          } while (font.stringWidth(rest) > textWidth - floatIndent);

                                          lineText = rest;
                                       } else {
                                          // For the first word of a run lineText is empty, since
                                          // the previous run cleared it, so nothing is emitted and
                                          // the word simply starts a new line.
                                          if (wordIndex != 0) {
                                             renderItems.addElement(createTextItem(lineText, graphics, runX, y, 0, inLink ? 7 : 1));
                                             if (inDiv) {
                                                background.right = AppState.screenWidth;
                                                background.bottom = y + graphics.getFont().getHeight();
                                                backgrounds.addElement(background);
                                             }

                                             // Extends the open link's cell to the item just
                                             // emitted.
                                             if (href != null) {
                                                cell.row = renderItems.size() - 1;
                                             }
                                          }

                                          // Centres the finished line before the pen moves down.
                                          for (int index = renderItems.size() - 1; centered && index >= 0 && (((RenderItem)renderItems.elementAt(index)).type == 1 || ((RenderItem)renderItems.elementAt(index)).type == 7) && ((RenderItem)renderItems.elementAt(index)).top == y; --index) {
                                             ((RenderItem)renderItems.elementAt(index)).left += (textWidth - cursorX) / 2;
                                          }

                                          lineText = words.elementAt(wordIndex).toString();
                                          y += currentLineHeight;
                                          currentLineHeight = graphics.getFont().getHeight();
                                          // The new line keeps the float's indent while it is
                                          // still above floatBottom; otherwise the float is
                                          // cancelled.
                                          if (y < floatBottom) {
                                             runX = floatIndent;
                                             cursorX = wordWidth + floatIndent;
                                             if (inDiv) {
                                                background = new Background(divBackground, floatIndent, y);
                                             }
                                          } else {
                                             runX = 2;
                                             cursorX = wordWidth + 2;
                                             floatIndent = 0;
                                             imageHeight = 0;
                                             if (inDiv) {
                                                background = new Background(divBackground, 0, y);
                                             }
                                          }
                                       }

                                       // After the last word the pending text is emitted and the
                                       // pen moves one space further, so a following run on the
                                       // same line, for example after a tag, continues from there.
                                       // For example, "Hello" at x 2 with width 30 and a 3 pixel
                                       // space leaves cursorX and runX at 35.
                                       if (lineText != null && lineText.length() > 0 && wordIndex == words.size() - 1) {
                                          renderItems.addElement(createTextItem(lineText, graphics, runX, y, 0, inLink ? 7 : 1));
                                          cursorX += graphics.getFont().stringWidth(" ");
                                          runX = cursorX;
                                          lineText = "";
                                          if (href != null) {
                                             cell.row = renderItems.size() - 1;
                                          }

                                          if (inDiv) {
                                             background.right = AppState.screenWidth;
                                             background.bottom = y + currentLineHeight;
                                             backgrounds.addElement(background);
                                          }
                                       }
                                    }

                                    continue lines;
                                 }

                                 words.addElement(" ");
                              }

                              start = space + 1;
                           }
                        }

                        // Reached only inside a select, because outside one the word loop always
                        // ends with continue lines. option must have been opened by an <option>
                        // line.
                        option.label = line;
                     }
                  } else {
                     // Closing style tags and <small> bring back the div colour when a div sets
                     // one, otherwise the paragraph colour, together with the plain small font.
                     if (inDiv && divColor != -1) {
                        graphics.setColor(divColor);
                     } else {
                        graphics.setColor(textColor);
                     }

                     graphics.setFont(Font.getFont(64, 0, 8));
                  }
               } else {
                  // Bold small font for <b>, <strong> and <em>.
                  graphics.setFont(Font.getFont(64, 1, 8));
               }
            }

            // When the page is wider than the text area, the window is one line band shorter,
            // leaving room for the horizontal arrows. scrollTop is not reset here.
            if (contentWidth > textWidth) {
               this.scrollBottom = screenHeight - 3 * this.lineHeight;
            } else {
               this.scrollBottom = screenHeight - 2 * this.lineHeight;
            }

            if (focusables.size() > 0) {
               focusIndex = 0;
            }

            // imageIndex is the 1-based position in imageRequests of the request currently in
            // flight.
            if (this.imageRequests.size() > 0) {
               AppState.imageCount = this.imageRequests.size();
               AppState.imageIndex = 1;
            }

            if (this.imageRequests.size() > 0) {
               // Only the first image is requested here; onImageLoaded requests each later one
               // after the previous one arrives.
               this.imageLoader.sendStatusCode(((Packet)this.imageRequests.elementAt(AppState.imageIndex - 1)).getStringAttribute((short)1), ((Packet)this.imageRequests.elementAt(AppState.imageIndex - 1)).getIntAttribute((short)2).intValue());
            }
         }
      }
   }

   /**
    * Items take their bounds from the current graphics font. The TextRun is built from graphics
    * and text, and paint later reads its style, size and colour.
    */
   private static RenderItem createTextItem(String text, Graphics graphics, int left, int top, int align, int type) {
      RenderItem item;
      (item = new RenderItem()).type = type;
      item.textRun = new TextRun(graphics, text);
      item.left = left;
      item.top = top;
      item.right = left + graphics.getFont().stringWidth(text);
      item.bottom = top + graphics.getFont().getHeight();
      return item;
   }

   /**
    * Type 4 item, one row high, spanning the width chosen from the size attribute.
    */
   private static RenderItem createTextInputItem(String name, String value, String alt, boolean password, int left, int top, int width) {
      RenderItem item;
      (item = new RenderItem()).type = 4;
      item.textInput = new TextInput(name, value, alt, password);
      item.left = left;
      item.top = top;
      item.right = left + width;
      item.bottom = top + rowHeight;
      return item;
   }

   /**
    * Type 8 item whose width is the panel's padding and whose height is maxLines rows.
    */
   private static RenderItem createTextPanelItem(TextPanel panel, int left, int top) {
      RenderItem item;
      (item = new RenderItem()).type = 8;
      item.textPanel = panel;
      item.left = left;
      item.top = top;
      item.right = left + panel.padding;
      item.bottom = top + panel.maxLines * rowHeight;
      return item;
   }

   /**
    * Type 2 item that keeps the index of its form in forms, so activateFocused can build that
    * form's request.
    */
   private static RenderItem createSubmitButtonItem(ButtonWidget button, int width, int left, int top, int formIndex) {
      RenderItem item;
      (item = new RenderItem()).button = button;
      item.type = 2;
      item.formIndex = formIndex;
      item.left = left;
      item.top = top;
      item.right = left + width;
      item.bottom = top + rowHeight;
      return item;
   }

   /**
    * The 12 pixel check box starts 2 pixels right of the pen, and the item is one row high.
    */
   private static RenderItem createCheckboxItem(TextOption option, int left, int top) {
      RenderItem item;
      (item = new RenderItem()).option = option;
      item.type = 3;
      item.left = left + 2;
      item.top = top;
      item.right = left + 2 + 12;
      item.bottom = top + rowHeight;
      return item;
   }

   /**
    * Type 6 item as wide as the popup, one row high.
    */
   private static RenderItem createSelectItem(ListPopup popup, int left, int top) {
      RenderItem item;
      (item = new RenderItem()).listPopup = popup;
      item.type = 6;
      item.left = left;
      item.top = top;
      item.right = left + popup.width;
      item.bottom = top + rowHeight;
      return item;
   }

   /**
    * Centred images (align 1) get a left edge that centres them within textWidth; every other
    * alignment uses left as given. Items start without an image, and onImageLoaded assigns one
    * later.
    */
   private static RenderItem createImageItem(Image image, int left, int top, int align, int width, int height) {
      RenderItem item;
      (item = new RenderItem()).type = 5;
      if (align == 1) {
         item.left = textWidth / 2 - width / 2;
      } else {
         item.left = left;
      }

      item.top = top;
      item.right = left + width;
      item.bottom = top + height;
      item.image = null;
      return item;
   }

   /**
    * Called with the bytes for the request at imageIndex; format 1 is decoded as GIF and anything
    * else with Image.createImage. A null data array still advances to the next request. Each later
    * request is matched against the earlier entries: a URL seen before reuses that image without a
    * new request, and the first new URL is requested before returning. Nothing happens when the
    * page had no images.
    */
   public final void onImageLoaded(byte[] data, int itemIndex, int format) {
      if (this.imageRequests.size() > 0) {
         synchronized (renderItems) {
            if (data != null) {
               Image image;
               if (format == 1) {
                  image = decodeGif(data);
               } else {
                  image = Image.createImage(data, 0, data.length);
               }

               // itemIndex -1 marks the body background image.
               if (itemIndex != -1) {
                  ((RenderItem)renderItems.elementAt(itemIndex)).image = image;
               } else {
                  this.backgroundImage = image;
               }
            }

            ++AppState.imageIndex;
            Image cached = null;

            // images whose source was already loaded are reused instead of being requested again
            while (AppState.imageIndex <= AppState.imageCount) {
               String url = ((Packet)this.imageRequests.elementAt(AppState.imageIndex - 1)).getStringAttribute((short)1);
               int target = ((Packet)this.imageRequests.elementAt(AppState.imageIndex - 1)).getIntAttribute((short)2).intValue();
               int index = 0;

               // The search runs up to and including the request itself, so it always finds a
               // match. If the first match is the request itself, its image is still null and a
               // network request is sent. For example, with [a.gif to 3, b.gif to 5, a.gif to 9],
               // once b arrives item 9 reuses item 3's image and the chain ends.
               while (index <= AppState.imageIndex - 1) {
                  if (!((Packet)this.imageRequests.elementAt(index)).getStringAttribute((short)1).equals(url)) {
                     ++index;
                     continue;
                  }

                  int source;
                  if ((source = ((Packet)this.imageRequests.elementAt(index)).getIntAttribute((short)2).intValue()) != -1) {
                     cached = ((RenderItem)renderItems.elementAt(source)).image;
                  } else {
                     cached = this.backgroundImage;
                  }
                  break;
               }

               if (cached == null) {
                  this.imageLoader.sendStatusCode(((Packet)this.imageRequests.elementAt(AppState.imageIndex - 1)).getStringAttribute((short)1), ((Packet)this.imageRequests.elementAt(AppState.imageIndex - 1)).getIntAttribute((short)2).intValue());
                  return;
               }

               ((RenderItem)renderItems.elementAt(target)).image = cached;
               ++AppState.imageIndex;
            }
         }
      }
   }

   /**
    * Decodes frames until the decoder reports too little data or a frame throws. It returns the
    * last frame decoded, or null when none could be decoded.
    */
   public static Image decodeGif(byte[] data) {
      GifDecoder decoder = new GifDecoder(data);
      Image image = null;

      while (decoder.hasMinimumData()) {
         try {
            image = decoder.nextFrame();
         } catch (Exception e) {
            break;
         }

         decoder.requestFrame();
      }

      decoder.release();
      return image;
   }

   /**
    * Paints the whole screen from the layout: background, div rectangles, the items in the window,
    * the loading icon, the title and status bands, an open popup and the scroll arrows. Returns
    * true when the focused cell's items lie at or above scrollBottom; those above scrollTop count
    * too, since the flag is set before the visibility test.
    */
   public final boolean paint(Graphics graphics) {
      int focusStart = -1;
      int focusEnd = -1;
      boolean focusVisible = false;
      graphics.setColor(this.backgroundColor);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      if (this.backgroundImage != null) {
         if (this.stretchBackground) {
            // Anchor 20 is TOP|LEFT and anchor 3 is HCENTER|VCENTER: a stretched background fills
            // the screen, otherwise the image is centred.
            graphics.drawImage(UiHelper.scaleImage(this.backgroundImage, screenWidth, screenHeight), 0, 0, 20);
         } else {
            graphics.drawImage(this.backgroundImage, textWidth / 2, screenHeight / 2, 3);
         }
      }

      if (focusIndex != -1) {
         // Any item whose index falls between the cell's first and last item is drawn as focused.
         focusStart = ((Cell)focusables.elementAt(focusIndex)).col;
         focusEnd = ((Cell)focusables.elementAt(focusIndex)).row;
      }

      if (backgrounds.size() > 0) {
         Background background;
         for (int index = 0; index <= backgrounds.size() - 1 && (background = (Background)backgrounds.elementAt(index)).top <= this.scrollBottom; ++index) {
            if (background.bottom >= this.scrollTop) {
               int offsetX = -this.scrollLeftAmount;
               // Backgrounds are offset by the header height rather than by lineHeight, as the
               // items are.
               int offsetY = AppState.headerHeight + 2 - this.scrollTop;
               if (background.color != -1) {
                  graphics.setColor(background.color);
                  graphics.fillRect(background.left + offsetX, background.top + offsetY, background.right - background.left, background.bottom - background.top);
               }
            }
         }
      }

      RenderItem item;
      // Starts from the first item and stops at the first one whose top is below scrollBottom;
      // items above scrollTop are passed over by the test below.
      for (int index = 0; index <= renderItems.size() - 1 && (item = (RenderItem)renderItems.elementAt(index)).top <= this.scrollBottom; ++index) {
         boolean focused;
         if (focused = focusIndex != -1 && index >= focusStart && index <= focusEnd) {
            focusVisible = true;
         }

         if (item.bottom >= this.scrollTop) {
            if (item.type == 1 || item.type == 7) {
               TextRun run = item.textRun;
               int x = item.left - this.scrollLeftAmount;
               int y = item.top - this.scrollTop + this.lineHeight;
               graphics.setFont(Font.getFont(64, run.style, run.size));
               if (focused) {
                  graphics.setColor(14017530);
                  graphics.fillRect(x, y, graphics.getFont().stringWidth(run.text), graphics.getFont().getHeight());
                  graphics.setColor(0, 0, 0);
                  graphics.setStrokeStyle(1);
                  graphics.drawRect(x, y, graphics.getFont().stringWidth(run.text), graphics.getFont().getHeight());
                  // A focused link or text run sets the status text; the focus methods clear it
                  // again.
                  statusText = "Open link";
                  graphics.setStrokeStyle(0);
               }

               graphics.setColor(run.color);
               graphics.drawString(run.text, x, y, 20);
            } else if (item.type == 5) {
               if (item.image != null) {
                  graphics.drawImage(item.image, item.left - this.scrollLeftAmount, item.top - this.scrollTop + this.lineHeight, 20);
                  if (focused) {
                     graphics.setColor(251, 202, 106);
                     graphics.drawRect(item.left - this.scrollLeftAmount, item.top - this.scrollTop + this.lineHeight + 1, item.right - item.left - this.scrollLeftAmount, item.bottom - item.top - 2);
                     statusText = "Go!";
                  }
               } else {
                  // An image that has not arrived yet is shown as a 12 pixel icon at the centre of
                  // its box, with icon 33 while loading and icon 37 otherwise.
                  graphics.drawRGB(this.loading ? AppState.getIcon(33) : AppState.getIcon(37), 0, 12, item.left + (item.right - item.left) / 2 - this.scrollLeftAmount, item.top + (item.bottom - item.top) / 2 - this.scrollTop + this.lineHeight, 12, 12, true);
               }
            } else if (item.type == 4) {
               TextInput input = item.textInput;
               int left = item.left - this.scrollLeftAmount;
               int top = item.top - this.scrollTop + this.lineHeight;
               int right = item.right - this.scrollLeftAmount;
               int bottom = item.bottom - this.scrollTop + this.lineHeight;
               UiHelper.drawRaisedFrame(graphics, left, right, top, bottom);
               if (focused) {
                  UiHelper.drawOrangeHeader(graphics, left, right, top, bottom);
                  if (input.hint != null) {
                     statusText = input.hint;
                  }
               }

               graphics.setColor(0, 0, 0);
               graphics.setFont(Font.getFont(64, 0, 8));
               String shown = "";
               // Password values are shown as one '*' per character.
               if (input.password) {
                  for (int pos = 0; pos < input.value.length(); ++pos) {
                     shown = shown + "*";
                  }
               } else {
                  shown = input.value;
               }

               graphics.setColor(0, 0, 0);
               graphics.drawString(AppState.fitText(shown, right - left - 10, graphics), left + 2, top + 1, 20);
            } else if (item.type == 2) {
               item.button.paint(graphics, item.left - this.scrollLeftAmount, item.top - this.scrollTop + this.lineHeight, item.bottom - this.scrollTop + this.lineHeight, focused);
            } else if (item.type == 6) {
               ListPopup popup = item.listPopup;
               int left = item.left - this.scrollLeftAmount;
               int top = item.top - this.scrollTop + this.lineHeight;
               int right = item.right - this.scrollLeftAmount;
               int bottom = item.bottom - this.scrollTop + this.lineHeight;
               UiHelper.drawRaisedFrame(graphics, left, right, top, bottom);
               if (focused) {
                  UiHelper.drawOrangeBorder(graphics, left, right, top, bottom);
               }

               graphics.setColor(0, 0, 0);
               graphics.setFont(Font.getFont(64, 0, 8));
               AppState.drawDownArrow(graphics, right - 10, top + rowHeight / 2);
               // Shows the selected option's label, so the select needs at least one option and a
               // valid selectedIndex.
               graphics.drawString(AppState.fitText(((KeyValue)popup.options.elementAt(popup.selectedIndex)).label, right - left - 10, graphics), left + 2, top + 1, 20);
            } else if (item.type == 8) {
               item.textPanel.paint(graphics, item.left - this.scrollLeftAmount, item.top - this.scrollTop + this.lineHeight, item.right - this.scrollLeftAmount, item.bottom - this.scrollTop + this.lineHeight, focused);
            } else if (item.type == 3) {
               TextOption option = item.option;
               int left = item.left - this.scrollLeftAmount;
               int top = item.top - this.scrollTop + this.lineHeight;
               if (focused) {
                  // Icons 0 to 3 cover the four combinations of focused and checked.
                  graphics.drawRGB(AppState.getIcon(option.selected ? 3 : 2), 0, 12, left, top + 1, 12, 12, true);
               } else {
                  graphics.drawRGB(AppState.getIcon(option.selected ? 1 : 0), 0, 12, left, top + 1, 12, 12, true);
               }
            }
         }
      }

      if (this.loading) {
         graphics.drawRGB(AppState.getIcon(this.frame), 0, 12, textWidth, AppState.screenHeight - 2 * this.lineHeight, 12, 12, true);
      }

      UiHelper.drawTitleBar(graphics, title, this.lineHeight, true);
      if (statusText != null) {
         graphics.drawString(AppState.fitText(statusText, screenWidth - this.lineHeight, graphics), 2, screenHeight - this.lineHeight, 20);
      }

      // The open popup belongs to the focused item, so focusIndex must point at a select while
      // popupOpen is set.
      if (AppState.popupOpen) {
         ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col)).listPopup.paintPopup(graphics);
      }

      if (this.scrollTop > 0) {
         AppState.drawUpArrow(graphics, screenWidth - this.lineHeight / 2, this.lineHeight + 4);
      }

      // The down arrow appears while the window ends above contentHeight, and the right arrow
      // while part of a wide page lies to the right.
      if (this.scrollBottom < this.contentHeight) {
         AppState.drawDownArrow(graphics, screenWidth - this.lineHeight / 2, screenHeight - 2 * this.lineHeight);
      }

      if (this.scrollLeftAmount > 0) {
         AppState.drawLeftArrow(graphics, 2, screenHeight - 2 * this.lineHeight + 6);
      }

      if (contentWidth > textWidth && contentWidth - this.scrollLeftAmount - textWidth > 0) {
         AppState.drawRightArrow(graphics, screenWidth - this.lineHeight, screenHeight - 2 * this.lineHeight + 6);
      }

      return focusVisible;
   }

   /**
    * For a link or image cell, returns an array of three whose first element is the cell's kind as
    * text. Kinds 0 and 4 add the link target, kind 2 adds the tag id, and any other kind adds
    * nothing more. A submit button returns its form's request. Selects, checkboxes and text fields
    * are handled in place, and null is returned. Needs focusIndex to be valid.
    */
   public final String[] activateFocused() {
      synchronized(this) {
         RenderItem item = (RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col);
         if (item.type == 7 || item.type == 5) {
            String[] result = new String[3];
            int kind;
            if ((kind = ((Cell)focusables.elementAt(focusIndex)).span) != 0 && kind != 4) {
               if (kind == 2) {
                  result[0] = "2";
                  result[1] = ((Cell)focusables.elementAt(focusIndex)).tag;
               } else {
                  result[0] = (new StringBuffer()).append(((Cell)focusables.elementAt(focusIndex)).span).toString();
               }
            } else {
               result[0] = (new StringBuffer()).append(kind).toString();
               result[1] = ((Cell)focusables.elementAt(focusIndex)).label;
            }

            return result;
         }

         if (item.type == 2) {
            RequestBuilder form = (RequestBuilder)forms.elementAt(item.formIndex);
            return form.buildRequest();
         }

         if (item.type == 6) {
            AppState.popupOpen = true;
         } else if (item.type == 3) {
            item.option.selected = !item.option.selected;
         } else if (item.type == 4) {
            // Text inputs open the editor with a limit of 320; text areas use their size attribute
            // instead.
            this.canvas.openTextEditor(item.textInput.hint, item.textInput.value, 320, 0, 47);
         } else if (item.type == 8) {
            this.canvas.openTextEditor(item.textPanel.hint, item.textPanel.text, item.textPanel.maxWidth, 0, 47);
         }

         return null;
      }
   }

   /**
    * Puts the focused select back to its savedIndex; it does nothing for other item types.
    */
   public final void resetSelect() {
      synchronized(this) {
         RenderItem item = (RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col);
         if (item.type == 6) {
            ListPopup popup = item.listPopup;
            synchronized(item.listPopup) {
               popup.selectedIndex = popup.savedIndex;
            }
         }

      }
   }

   /**
    * Stores text in the focused text input or text area; any other item type is left unchanged.
    */
   public final void setFieldText(String text) {
      synchronized(this) {
         RenderItem item = (RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col);
         if (item.type == 4) {
            item.textInput.value = text;
         } else if (item.type == 8) {
            item.textPanel.text = text;
         }

      }
   }

   /**
    * Moves the window up by one viewHeight, or to the top. For example, scrollTop 400 with
    * viewHeight 288 gives top 112 and bottom 400, while scrollTop 200 gives top 0. Focus then goes
    * to the first cell whose item starts inside the new window. If there is none, it goes to the
    * cell just before the first cell below the window, or to the last cell above it.
    */
   public final void scrollUp() {
      synchronized(this) {
         if (!AppState.popupOpen) {
            if (this.scrollTop == 0) {
               return;
            }

            if (this.scrollTop - viewHeight > 0) {
               this.scrollBottom = this.scrollTop;
               this.scrollTop -= viewHeight;
            } else {
               this.scrollTop = 0;
               this.scrollBottom = this.contentHeight > viewHeight ? viewHeight : this.contentHeight;
            }

            boolean found = false;
            int next = 0;
            int previous = 0;

            // next counts the cells whose first item starts at or above scrollTop. The cell after
            // them is chosen if it starts before scrollBottom.
            while (next + 1 <= focusables.size() - 1) {
               previous = next;
               int top;
               if ((top = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(next + 1)).col)).top) <= this.scrollTop) {
                  ++next;
                  continue;
               }

               if (top < this.scrollBottom) {
                  ++next;
                  found = true;
               }
               break;
            }

            if (found) {
               focusIndex = next;
            } else {
               focusIndex = previous;
            }
         }
      }

      ((Canvas)this.canvas).repaint();
   }

   /**
    * Moves the window down by one viewHeight, or so that it ends at contentHeight. For example,
    * contentHeight 700, scrollBottom 576 and viewHeight 288 give bottom 700 and top 412. Focus is
    * then chosen the same way as in scrollUp.
    */
   public final void scrollDown() {
      synchronized(this) {
         if (!AppState.popupOpen) {
            if (this.scrollBottom == this.contentHeight) {
               return;
            }

            if (this.scrollBottom + viewHeight <= this.contentHeight) {
               this.scrollTop = this.scrollBottom;
               this.scrollBottom += viewHeight;
            } else {
               this.scrollBottom = this.contentHeight;
               this.scrollTop = this.contentHeight <= viewHeight ? 0 : this.contentHeight - viewHeight;
            }

            boolean found = false;
            int next = 0;
            int previous = 0;

            while (next + 1 <= focusables.size() - 1) {
               previous = next;
               int top;
               if ((top = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(next + 1)).col)).top) <= this.scrollTop) {
                  ++next;
                  continue;
               }

               if (top < this.scrollBottom) {
                  ++next;
                  found = true;
               }
               break;
            }

            if (found) {
               focusIndex = next;
            } else {
               focusIndex = previous;
            }
         }
      }

      ((Canvas)this.canvas).repaint();
   }

   /**
    * With a popup open, moves its selection instead. Otherwise it looks for the next cell on a
    * different line. If that cell starts above scrollTop + scrollDownThreshold, focus moves there
    * and the window stays. Otherwise the window scrolls down by 20 pixels, and focus moves too if
    * the window is already at the end. For example, with threshold 171 and scrollTop 100, a cell
    * at 260 gains focus without scrolling.
    */
   public final void focusNext() {
      synchronized(this) {
         if (AppState.popupOpen) {
            ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col)).listPopup.selectNext();
         } else {
            if (focusIndex != -1 && focusIndex < focusables.size() - 1) {
               int next = focusIndex;
               int top = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(next)).col)).top;
               int nextTop = 0;
               boolean found = false;

               // Cells that share the current item's top are on the same line and are skipped, so
               // vertical moves jump whole lines.
               for (; next + 1 <= focusables.size() - 1; ++next) {
                  if ((nextTop = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(next + 1)).col)).top) != top) {
                     ++next;
                     found = true;
                     break;
                  }
               }

               if (found) {
                  if (this.scrollBottom >= this.contentHeight || nextTop < scrollDownThreshold + this.scrollTop) {
                     focusIndex = next;
                  }

                  if (nextTop < scrollDownThreshold + this.scrollTop) {
                     ((Canvas)this.canvas).repaint();
                     return;
                  }
               }
            }

            if (this.scrollBottom < this.contentHeight) {
               if (this.contentHeight - this.scrollBottom > 20) {
                  this.scrollTop += 20;
                  this.scrollBottom += 20;
               } else {
                  this.scrollTop += this.contentHeight - this.scrollBottom;
                  this.scrollBottom = this.contentHeight;
               }
            }

            // When nothing has focus yet, the first cell takes it once it lies above the
            // threshold.
            if (focusIndex == -1 && focusables.size() > 0 && ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(0)).col)).top < this.scrollTop + scrollDownThreshold) {
               focusIndex = 0;
            }

            statusText = null;
         }
      }

      ((Canvas)this.canvas).repaint();
   }

   /**
    * Mirror of focusNext that moves to the previous line. Focus moves when the window is at the
    * top or when the cell starts below scrollTop + scrollUpThreshold; in the second case the
    * window stays put. Otherwise the window scrolls up by 20 pixels, or to 0.
    */
   public final void focusPrevious() {
      synchronized(this) {
         if (AppState.popupOpen) {
            ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col)).listPopup.selectPrevious();
         } else {
            if (focusIndex > 0) {
               int previous = focusIndex;
               int top = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(previous)).col)).top;
               int previousTop = 0;
               boolean found = false;

               // Walks back to the first earlier cell whose item starts on a different line from
               // the focused one.
               for (; previous - 1 >= 0; --previous) {
                  if ((previousTop = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(previous - 1)).col)).top) != top) {
                     --previous;
                     found = true;
                     break;
                  }
               }

               if (found && (this.scrollTop == 0 || previousTop > scrollUpThreshold + this.scrollTop)) {
                  focusIndex = previous;
                  if (previousTop > scrollUpThreshold + this.scrollTop) {
                     return;
                  }
               }
            }

            if (this.scrollTop == 0) {
               return;
            }

            if (this.scrollTop > 20) {
               this.scrollTop -= 20;
               this.scrollBottom -= 20;
            } else {
               this.scrollBottom -= this.scrollTop;
               this.scrollTop = 0;
            }

            statusText = null;
         }
      }
   }

   /**
    * Skips a URL only when it equals the last entry; for example, pushing a, a, b, a leaves [a, b,
    * a].
    */
   public static void pushHistory(String url) {
      if (history.size() == 0) {
         history.addElement(url);
      } else {
         if (!history.lastElement().toString().equals(url)) {
            history.addElement(url);
         }

      }
   }

   /**
    * Drops the current page and returns the one before it. With one entry or none the history is
    * left as it is and null is returned.
    */
   public static String popHistory() {
      // For example, [a, b, c] becomes [a, b] and b is returned.
      if (history.size() <= 1) {
         return null;
      } else {
         // The last entry is removed by position, so an equal URL earlier in the history stays.
         history.removeElementAt(history.size() - 1);
         return history.lastElement().toString();
      }
   }

   /**
    * Moves focus to the previous cell only when it is on the same line and its left edge is to the
    * right of the scroll offset. If the previous cell is on another line it returns false without
    * scrolling. Otherwise it shifts the view 20 pixels left, stopping at 0, and returns true.
    */
   public final boolean scrollLeft() {
      synchronized(this) {
         if (!AppState.popupOpen) {
            if (focusIndex > 0) {
               int top = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col)).top;
               if (((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex - 1)).col)).top != top) {
                  return false;
               }

               if (this.scrollLeftAmount < ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex - 1)).col)).left) {
                  --focusIndex;
               }
            }

            if (this.scrollLeftAmount > 0) {
               if (this.scrollLeftAmount - 20 > 0) {
                  this.scrollLeftAmount -= 20;
               } else {
                  this.scrollLeftAmount = 0;
               }
            }
         }

         return true;
      }
   }

   /**
    * Moves focus to the next cell on the same line once its last item's right edge is within the
    * view, and returns false if that cell is on another line. Pages wider than textWidth then
    * scroll right by 20 pixels or by what remains. For example, contentWidth 308, textWidth 227
    * and an offset of 70 leave 11, so the offset becomes 81, and the next call returns false.
    */
   public final boolean scrollRight() {
      synchronized(this) {
         if (!AppState.popupOpen) {
            if (focusIndex < focusables.size() - 1) {
               int top = ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex)).col)).top;
               if (((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex + 1)).col)).top != top) {
                  return false;
               }

               if (this.scrollLeftAmount + textWidth > ((RenderItem)renderItems.elementAt(((Cell)focusables.elementAt(focusIndex + 1)).row)).right) {
                  ++focusIndex;
               }
            }

            if (contentWidth > textWidth) {
               int remaining = contentWidth - this.scrollLeftAmount - textWidth;
               if (20 < remaining) {
                  this.scrollLeftAmount += 20;
               } else {
                  if (remaining == 0) {
                     return false;
                  }

                  this.scrollLeftAmount += remaining;
               }
            }
         }

         return true;
      }
   }

   /**
    * Sets the loading flag, which makes paint draw the animated icon, and starts a new animation
    * thread.
    */
   public final synchronized void start() {
      this.loading = true;
      this.animationThread = new Thread(this);
      this.animationThread.start();
   }

   /**
    * Clearing the thread reference ends run() at its next check, which can be up to one second
    * later.
    */
   public final synchronized void stop() {
      this.loading = false;
      this.animationThread = null;
   }

   /**
    * Advances the frame once a second and repaints only the icon area at the bottom right, until
    * stop() or a new start() replaces animationThread. An interrupt or any other exception ends
    * the loop silently.
    */
   public final void run() {
      Thread current = Thread.currentThread();

      try {
         while(current == this.animationThread) {
            if (this.frame == 31) {
               this.frame = 28;
            } else {
               ++this.frame;
            }

            ((Canvas)this.canvas).repaint(textWidth, AppState.screenHeight - 2 * this.lineHeight, textWidth + 12, AppState.screenHeight - 2 * this.lineHeight + 12);
            Thread.sleep(1000L);
         }
      } catch (Exception e) {
      }
   }
}
