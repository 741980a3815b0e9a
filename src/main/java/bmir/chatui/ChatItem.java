/*
 * Keeps a word-wrapped, scrolling transcript for one conversation and paints the part of it that
 * is visible. addMessage turns each message into one or more stored line strings. In those
 * strings, "¤number¤" sets the text color and a keyword between two "±" marks stands for an
 * emoticon. addMessage then trims the history to 50 lines and moves the window. paint reads the
 * markers back to draw text, colors and images. topIndex, bottomIndex and direction are shared by
 * addMessage, paint and the scroll methods, and direction decides whether painting starts at the
 * top line going down or at the bottom line going up.
 */
package bmir.chatui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import bmir.chatui.com.projectgoth.Roshan.MainCanvas;
import bmir.chatui.com.projectgoth.Roshan.UiUtil;

public final class ChatItem {

  /**
   * Emoticon marker: a keyword between two of these is drawn as an image, or as the keyword text
   * when emoticonMode is not 1.
   */
  private static final String IMAGE_DELIM = "±";
  /**
   * Color marker: "¤number¤" switches drawing to that RGB value, and a single "¤" while a color is
   * active switches back to palette color 6.
   */
  private static final String CHAT_DELIM = "¤";

  private static int MARGIN = 2;
  /**
   * Content area with MARGIN on each side, computed once from MainCanvas's sizes when the class
   * loads.
   */
  private static int contentHeight = MainCanvas.contentHeight - MARGIN * 2;
  private static int contentWidth = MainCanvas.screenWidth - MARGIN * 2;

  /**
   * Stored display lines with their markers, oldest first, cut to the newest 50 after every
   * addMessage.
   */
  private Vector lines;
  private int lineHeight;
  /**
   * Inclusive range of line indices in the window; paint draws from one end of it, chosen by
   * direction.
   */
  private int topIndex = 0;
  private int bottomIndex = 0;

  private Buddy item = null;
  private int kind;
  private String draft = null;
  private int status = 0;
  private static int DIR_DOWN = 0;
  private static int DIR_UP = 1;
  /**
   * DIR_DOWN puts topIndex on the top row and paints downward; DIR_UP puts bottomIndex on the last
   * row and paints upward, so the newest line sits at the bottom.
   */
  private int direction = DIR_DOWN;
  private MainCanvas owner;
  /**
   * Rows that fit in the content area, e.g. contentHeight 200 and lineHeight 14 give 14; it is
   * static, so the last item constructed sets it for all items.
   */
  private static int pageSize;
  /**
   * Width addMessage wraps to, 13 px less than contentWidth; e.g. a 176 px screen gives
   * contentWidth 172 and wrapWidth 159.
   */
  private static final int wrapWidth = contentWidth - 13;
  /**
   * Spaces are wrap delimiters and are never part of a measured word, so addMessage adds this
   * width for each one.
   */
  private static final int spaceWidth = MainCanvas.smallFont.stringWidth(" ");
  private boolean pending = false;

  public ChatItem(Buddy item, int kind, String draft, int status, MainCanvas owner) {
    this.item = item;
    this.kind = kind;
    this.owner = owner;
    this.draft = draft;
    this.status = status;
    this.lines = new Vector();
    this.lineHeight = MainCanvas.textLineHeight;
    this.pageSize = contentHeight / lineHeight;
  }

  /**
   * Draws lines topIndex..bottomIndex in smallFont, reading the markers addMessage stored, then
   * adds scroll arrows; it draws nothing while there are no lines.
   */
  public final void paint(Graphics graphics) {
    synchronized (this) {
      if (lines.size() > 0) {
        graphics.setFont(MainCanvas.smallFont);
        int index = direction == DIR_DOWN ? topIndex : bottomIndex;
        // When going up, the first row drawn is the last row of the content area, one lineHeight
        // above its bottom edge.
        int y = direction == DIR_DOWN ? MainCanvas.headerHeight + MARGIN : MainCanvas.headerHeight + MARGIN + contentHeight - lineHeight;
        boolean colored = false;
        graphics.setColor(UiUtil.colorForIndex(6));
        // color remembers the active color so it can be restored after the grey emoticon
        // placeholder.
        int color = graphics.getColor();
        while (direction == DIR_DOWN ? index <= bottomIndex : index >= topIndex) {
          String line = lines.elementAt(index).toString();
          int x = MARGIN + 3;
          int pos = 0;
          int imageStart = line.indexOf(IMAGE_DELIM, 0);
          int chatStart = line.indexOf(CHAT_DELIM, 0);
          // 0 = color marker, 1 = emoticon, 2 = plain text up to the end
          int toBeParsed = -1;
          // Each pass draws the plain text up to whichever marker comes first, or to the end when
          // none remains, then consumes that marker.
          while (pos < line.length()) {
            if (chatStart < 0) {
              if (imageStart >= 0) {
                toBeParsed = 1;
              } else {
                toBeParsed = 2;
              }
            } else if (imageStart < 0) {
              toBeParsed = 0;
            } else {
              if (chatStart > imageStart) {
                toBeParsed = 1;
              } else if (imageStart > chatStart) {
                toBeParsed = 0;
              } else {
                toBeParsed = 2;
              }
            }
            int limit = toBeParsed == 0 ? chatStart : toBeParsed == 1 ? imageStart : line.length();
            String plain = line.substring(pos, limit);
            graphics.drawString(plain, x, y, Graphics.TOP | Graphics.LEFT);
            // x advances by the drawn width so the next piece continues on the same row.
            x += MainCanvas.smallFont.stringWidth(plain);
            pos = limit;
            if (toBeParsed == 0) {
              // A color marker seen while a color is active is a lone "¤": one character is
              // consumed and the default color returns. Otherwise the number up to the next "¤" is
              // parsed. E.g. "¤255¤Ann: ¤hi" draws "Ann: " in 255 and "hi" in the default color.
              if (colored) {
                color = UiUtil.colorForIndex(6);
                graphics.setColor(color);
                colored = false;
              } else {
                limit = line.indexOf(CHAT_DELIM, chatStart + 1);
                color = Integer.parseInt(line.substring(chatStart + 1, limit));
                graphics.setColor(color);
                colored = true;
              }
              pos = limit + 1;
            } else if (toBeParsed == 1) {
              // The keyword runs up to the next "±", and pos later moves past that closing marker.
              int end = line.indexOf(IMAGE_DELIM, limit + 1);
              String keyword = line.substring(limit + 1, end);
              if (MainCanvas.emoticonMode == 1) {
                ValueBundle loaded;
                if ((loaded = EmoticonPicker.getEntry(keyword)) != null) {
                  // Draws the entry's ARGB pixels as an imageSize square with alpha, imageSize
                  // values per row.
                  graphics.drawRGB(loaded.data, 0, MainCanvas.imageSize, x, y, MainCanvas.imageSize, MainCanvas.imageSize, true);
                } else {
                  // With no loaded entry, a dotted grey box holds the place. Color and stroke are
                  // then restored for the text that follows, and the keyword is handed to
                  // owner.setAnnouncement.
                  graphics.setColor(200, 200, 200);
                  graphics.setStrokeStyle(Graphics.DOTTED);
                  graphics.drawRect(x, y, MainCanvas.imageSize, MainCanvas.imageSize);
                  graphics.setColor(color);
                  graphics.setStrokeStyle(Graphics.SOLID);
                  owner.setAnnouncement(keyword);
                }
                // The extra pixel matches the imageSize + 1 that addMessage reserves for each
                // emoticon.
                x += (MainCanvas.imageSize + 1);
              } else {
                graphics.drawString(keyword, x, y, Graphics.TOP | Graphics.LEFT);
                x += MainCanvas.smallFont.stringWidth(keyword);
              }
              pos = end + 1;
            }
            // Stops once the line is used up; otherwise both markers are searched again from pos.
            if (pos >= line.length()) break;
            chatStart = line.indexOf(CHAT_DELIM, pos);
            imageStart = line.indexOf(IMAGE_DELIM, pos);
          }
          if (direction == DIR_DOWN) {
            y += lineHeight;
            ++index;
          } else {
            y -= lineHeight;
            --index;
          }

        }
        if ((topIndex > 0) || (topIndex == 0 && direction != DIR_DOWN && y < (MainCanvas.headerHeight + MARGIN))) {
          MainCanvas.drawUpArrow(graphics, MARGIN + contentWidth - 6, MainCanvas.headerHeight + MARGIN + 4);
        }
        // Down arrow when lines exist below the window, or when, painting downward to the last
        // line, the next row would start below the content area.
        if ((bottomIndex < lines.size() - 1) || (bottomIndex == lines.size() - 1 && direction != DIR_UP && y > (MainCanvas.headerHeight + contentHeight + MARGIN))) {
          MainCanvas.drawDownArrow(graphics, MARGIN + contentWidth - 6, MainCanvas.headerHeight + MARGIN + contentHeight - 4);
        }
      }
    }
  }

  /**
   * Buddy getters return null, or -1 for the int fields, while no Buddy is attached.
   */
  public final String getLabel() {
    if (item != null) return item.label;
    else return null;
  }

  public final int getId() {
    if (item != null) return item.id;
    else return -1;
  }

  public final int getStatus() {
    return status;
  }

  public final void resetStatus(int s) {
    status = 2;
  }

  public final int getCode() {
    if (item != null) return item.code;
    else return -1;
  }

  public final String getNick() {
    if (item != null) return item.nick;
    else return null;
  }

  public final String getFullName() {
    if (item != null) return item.fullName;
    else return null;
  }

  public final String getAvatarUrl() {
    if (item != null) return item.avatarUrl;
    else return null;
  }

  public final String getTag() {
    if (item != null) return item.tag;
    else return null;
  }

  public final String getAlias() {
    if (item != null) return item.alias;
    else return null;
  }

  public final int getKind() {
    return kind;
  }

  /**
   * kind selects which Buddy field getDisplayText returns.
   */
  public final void setKind(int k) {
    kind = k;
  }

  public final void setItem(Buddy bd) {
    item = bd;
  }

  public final String getDraft() {
    return draft;
  }

  public final void setDraft(String draft) {
    this.draft = draft;
  }

  /**
   * Guarded by this object's monitor, the same one that paint, addMessage and the scroll methods
   * hold.
   */
  public final synchronized boolean isPending() {
    return pending;
  }

  public final synchronized void setPending(boolean pending) {
    this.pending = pending;
  }

  /**
   * Kinds 1, 4, 5, 6 and 8 map to nick, avatarUrl, fullName, tag and alias; any other kind, or a
   * missing Buddy, gives null.
   */
  public final String getDisplayText() {
    switch (kind) {
      case 1:
        return getNick();
      case 4:
        return getAvatarUrl();
      case 5:
        return getFullName();
      case 6:
        return getTag();
      case 8:
        return getAlias();
    }
    return null;
  }

  /**
   * Returns how many leading characters of text fit within width pixels in g's current font. It
   * gives -1 for null and the full length when everything fits; otherwise it searches linearly
   * from an estimate.
   */
  private synchronized int fitLength(String text, int width, Graphics g) {
    if (text == null) {
      return -1;
    }
    int fullWidth = g.getFont().stringWidth(text);
    if (fullWidth <= width) {
      return text.length();
    }
    int len = (width / fullWidth) * text.length();
    if (g.getFont().stringWidth(text.substring(0, len)) <= width) {
      // When the starting prefix fits, it grows one character at a time until it overflows, and
      // the last fitting length is returned; this stops before the end because the whole text is
      // wider than width.
      Font f;
      do {
        f = g.getFont();
        len++;
      } while (f.stringWidth(text.substring(0, len)) <= width);
      return len - 1;
    } else {
      // Otherwise the prefix shrinks until it fits or reaches 0.
      Font f;
      do {
        f = g.getFont();
        len--;
      } while (len > 0 && f.stringWidth(text.substring(0, len)) > width);
    }
    return Math.max(len, 0);
  }

  /**
   * Wraps one message into stored lines, appends them, then trims the history and moves the
   * window. who picks a palette color when color is -1, and who2 is an optional sender name.
   * keywords lists emoticon words separated by spaces. secret 6 drops the sender prefix and colors
   * the body with myColor, or palette color 5; otherwise a myColor other than -1 colors the body
   * of every line.
   */
  public final synchronized void addMessage(int who, String who2, String msg, String keywords, short secret, int color, int myColor) {
    // Also locks lines, inside this object's monitor, while lines are added and removed.
    synchronized (lines) {
      msg = msg.trim();
      // With emoticonMode 0 no emoticon markers are inserted, so keywords stay plain text.
      if (MainCanvas.emoticonMode == 0) {
        keywords = null;
      }

      int lineWidth = 0;
      int nextDelimPos = 0;
      Vector delimiters = new Vector();
      int charSetSpecSize = 0;
      String filteredBody, s;
      // Marker characters in the message become spaces, so paint only parses markers added here;
      // the length does not change.
      s = msg.replace('¤', ' ');
      filteredBody = s.replace('±', ' ');
      // Line count before this message, used at the end to tell whether the window showed the
      // newest line.
      int body_index = lines.size();
      int myChatColor = myColor;

      if (secret == 6) {
        if (myColor != -1) {
          myChatColor = myColor;
        } else {
          myChatColor = UiUtil.colorForIndex(5);
        }
      } else if (who2 != null) {
        // The name, cut to half the wrap width, becomes the prefix "¤color¤name: ¤" before the
        // body. charSetSpecSize is the prefix length: color 255 and name "Ann" give "¤255¤Ann: ¤",
        // 11 characters. Wrapping starts after the prefix, with lineWidth already set to the
        // name's width.
        who2 = UiUtil.truncateText(who2, wrapWidth / 2, MainCanvas.measureGraphics) + ": ";
        filteredBody = CHAT_DELIM + (color != -1 ? color : UiUtil.colorForIndex(who)) + CHAT_DELIM + who2 + CHAT_DELIM + filteredBody;
        charSetSpecSize = filteredBody.length() - s.length();
        lineWidth = MainCanvas.smallFont.stringWidth(who2);
      }
      if (keywords != null && keywords.length() > 0) {
        keywords = keywords.trim();
        int spacePos;
        // Splits keywords at single spaces, e.g. "smile wink" gives smile and wink; the last word
        // is taken when no further space is found.
        do {
          if ((spacePos = keywords.indexOf(" ", nextDelimPos)) <= 0) {
            // the last one
            delimiters.addElement(keywords.substring(nextDelimPos, keywords.length()));
            break;
          }
          // word before the next space
          delimiters.addElement(keywords.substring(nextDelimPos, spacePos));
          nextDelimPos = spacePos + 1;
        } while (spacePos > 0);
        // Scans the body from left to right. At each position, the first listed keyword that
        // starts there is enclosed in "±" marks, and j skips past it so it is not matched again.
        for (int j = 0; j < filteredBody.length(); j++) {
          for (int k = 0; k < delimiters.size(); k++) {
            String keyword = delimiters.elementAt(k).toString();
            if (filteredBody.startsWith(keyword, j)) {
              filteredBody = filteredBody.substring(0, j) + IMAGE_DELIM + keyword + IMAGE_DELIM + filteredBody.substring(j + keyword.length(), filteredBody.length());
              j += keyword.length();
              break;
            }
          }
        }
      }
      // begin is where the current output line starts and one is the scan position. lastColor is
      // where myChatColor framing starts, 0 meaning the whole line, so a sender prefix stays
      // outside it.
      int begin = 0;
      int one = charSetSpecSize;
      int nextSpace = filteredBody.indexOf(" ", one);
      int nextImageStart = filteredBody.indexOf(IMAGE_DELIM, one);
      int lastColor = one;

      // 0 = space, 1 = emoticon, 2 = rest of the text
      int delimIndex = 2;
      // Each pass takes the next word up to a space or emoticon, or the rest of the text, and
      // decides where lines break.
      while (one < filteredBody.length()) {
        if (nextSpace < 0) {
          if (nextImageStart >= 0) {
            delimIndex = 1;
          } else {
            delimIndex = 2;
          }
        } else {
          if (nextImageStart < 0) {
            delimIndex = 0;
          } else {
            if (nextSpace > nextImageStart) {
              delimIndex = 1;
            } else if (nextImageStart > nextSpace) {
              delimIndex = 0;
            } else {
              delimIndex = 2;
            }
          }
        }
        int limit = delimIndex == 0 ? nextSpace : delimIndex == 1 ? nextImageStart : filteredBody.length();
        if (one < limit) {
          String sub = filteredBody.substring(one, limit);
          int tmpWidth = MainCanvas.smallFont.stringWidth(sub);
          // A word that would overflow the current line but fits on an empty one starts a new
          // line, and the text from begin up to the word is emitted. E.g. wrapWidth 159, lineWidth
          // 140 and a 30 px word: the line is emitted and lineWidth becomes 30.
          if (!(lineWidth + tmpWidth <= wrapWidth)) {
            if (tmpWidth <= wrapWidth) { // word fits on a new line: wrap before it
              // With myChatColor set, the emitted text from lastColor on is framed as
              // "¤color¤...¤" and any prefix before lastColor is kept as is. Later lines are
              // framed whole, because lastColor then equals begin.
              if (myChatColor != -1) {
                if (lastColor == 0) {
                  lines.addElement(CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(begin, one) + CHAT_DELIM);
                } else {
                  lines.addElement(filteredBody.substring(begin, lastColor) + CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(lastColor, one) + CHAT_DELIM);
                }
                lastColor = one;
              } else {
                lines.addElement(filteredBody.substring(begin, one));
              }
              begin = one;
              one = limit;
              lineWidth = tmpWidth;
            } else { // word longer than a line: break it
              // A word wider than a whole line is cut into pieces: the first fills what is left of
              // the current line and later ones fill whole lines. Each piece is emitted until the
              // remainder fits, and the remainder starts the next line.
              do {
                nextDelimPos = fitLength(filteredBody.substring(one, limit), wrapWidth - lineWidth, MainCanvas.measureGraphics) + one;
                if (myChatColor != -1) {
                  if (lastColor == 0) {
                    lines.addElement(CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(begin, nextDelimPos) + CHAT_DELIM);
                  } else {
                    lines.addElement(filteredBody.substring(begin, lastColor) + CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(lastColor, nextDelimPos) + CHAT_DELIM);
                  }
                  lastColor = nextDelimPos;
                } else {
                  lines.addElement(filteredBody.substring(begin, nextDelimPos));
                }
                begin = nextDelimPos;
                one = nextDelimPos;
                lineWidth = 0;
              } while (MainCanvas.smallFont.stringWidth(filteredBody.substring(one, limit)) > wrapWidth);
              lineWidth = MainCanvas.smallFont.stringWidth(filteredBody.substring(one, limit));
              begin = one;
              one = limit;
            }
          } else {
            lineWidth += tmpWidth;
            one = limit;
          }
        }
        if (delimIndex == 1) {
          // An emoticon counts as imageSize + 1 pixels. When that does not fit strictly inside the
          // wrap width, the line is emitted before the emoticon, which then starts the next line.
          if (lineWidth + MainCanvas.imageSize + 1 < wrapWidth) {
            lineWidth += MainCanvas.imageSize + 1;
          } else { // wrap at image
            if (myChatColor != -1) {
              if (lastColor == 0) {
                lines.addElement(CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(begin, one) + CHAT_DELIM);
              } else {
                lines.addElement(filteredBody.substring(begin, lastColor) + CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(lastColor, one) + CHAT_DELIM);
              }
              lastColor = one;
            } else {
              lines.addElement(filteredBody.substring(begin, one));
            }
            begin = one;
            lineWidth = MainCanvas.imageSize + 1;
          }
          // Moves past the closing "±", so scanning resumes after the keyword.
          one = filteredBody.indexOf(IMAGE_DELIM, limit + 1);
          one++;
        } else if (delimIndex == 0) {
          // The space stays in the text but is measured here, since words are measured without it.
          lineWidth += spaceWidth;
          one++;
        }
        // Scanning continues while text remains after a space or emoticon. Once the rest is
        // consumed, the final line from begin to the end is emitted and the loop ends. An empty
        // message with no sender prefix adds no line.
        if (delimIndex != 2) {
          if (one < filteredBody.length()) {
            nextSpace = filteredBody.indexOf(" ", one);
            nextImageStart = filteredBody.indexOf(IMAGE_DELIM, one);
            continue;
          }
        }
        if (myChatColor != -1) {
          if (lastColor == 0) {
            lines.addElement(CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(begin, filteredBody.length()) + CHAT_DELIM);
          } else {
            lines.addElement(filteredBody.substring(begin, lastColor) + CHAT_DELIM + myChatColor + CHAT_DELIM + filteredBody.substring(lastColor, filteredBody.length()) + CHAT_DELIM);
          }
        } else {
          lines.addElement(filteredBody.substring(begin, filteredBody.length()));
        }
        break;
      }

      // If the window showed the last line before this message, or the list was empty, the window
      // follows the new lines. The history is cut to 50, bottomIndex becomes the last line and
      // topIndex sits pageSize above it. E.g. 30 lines and pageSize 14 give 29 and 15, painted
      // upward; with fewer lines than a page, top is 0 and painting goes downward.
      if (bottomIndex == body_index - 1 || body_index == 0) {
        while (lines.size() > 50) {
          lines.removeElementAt(0);
        }
        bottomIndex = lines.size() - 1;
        topIndex = bottomIndex - pageSize;
        if (topIndex < 0) {
          topIndex = 0;
          direction = DIR_DOWN;
        } else {
          direction = DIR_UP;
        }
      } else {
        // Otherwise the window keeps its lines: the oldest lines beyond 50 are dropped and both
        // indices move back by that count. E.g. 53 lines and topIndex 10 drop 3 and give topIndex
        // 7; if top would fall below 0, the window resets to the top.
        if (lines.size() > 50) {
          int diff = lines.size() - 50;
          do {
            lines.removeElementAt(0);
          } while (lines.size() > 50);

          if ((topIndex - diff) < 0) {
            topIndex = 0;
            bottomIndex = pageSize;
            direction = DIR_DOWN;
          } else {
            topIndex -= diff;
            bottomIndex -= diff;
          }
        }
      }
    }
  }

  public final boolean scrollUp() {
    synchronized (this) {
      if (lines.size() > 0) {
        if (topIndex > 0 && direction == DIR_DOWN) {
          topIndex--;
          bottomIndex--;
        }
        direction = DIR_DOWN;
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * Mirror of scrollUp: the window shifts down one only while it paints from the bottom and is not
   * at the last line. It then counts the rows from topIndex to bottomIndex, at least one, and
   * switches to bottom anchoring once they fill the content area, e.g. 15 rows of 14 px against
   * 200 px.
   */
  public final boolean scrollDown() {
    synchronized (this) {
      if (lines.size() > 0) {
        if (bottomIndex < lines.size() - 1 && direction == DIR_UP) {
          topIndex++;
          bottomIndex++;
        }
        int lineCount = 0;
        int i = topIndex;
        do {
          lineCount += lineHeight;
          i++;
        } while (i <= bottomIndex);
        if (lineCount >= contentHeight) direction = DIR_UP;
        return true;
      } else {
        return false;
      }
    }
  }
}
