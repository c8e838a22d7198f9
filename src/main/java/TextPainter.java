import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws text in colour styles 0-15 with markup: a backslash and one digit switch the colour, a
 * line feed breaks the line. Instances are text boxes: a wrapped page (mode 1) or a single line
 * scrolling left (mode 3).
 */
final class TextPainter {
   private static final int[] PALETTE = {0xFFFFFF, 0xFFFF00, 0x66CCFF, 0x00FF66, 0xFFCC33, 0xFF6666, 0xFF9933, 0xFFFFCC,
         0x99CCFF, 0xCCCCCC, 0x66FF66, 0xFF99FF, 0x999999, 0x33CCCC, 0xAAAAAA, 0xFFFFFF};
   private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   private static int fontStyle = 15;
   /** The font sheet; the placeholder is blank, so glyphs come from the device font. */
   static Image fontSheet;
   private String text = "";
   private int x;
   private int y;
   private final int width;
   private final int height;
   private final int mode;
   private final int speed;
   private final int anchor;
   private int scroll;
   private boolean looping;

   private TextPainter(String text, int x, int y, int w, int h, int mode, int speed, int anchor) {
      this.setText(text);
      this.x = x;
      this.y = y;
      this.width = w;
      this.height = h;
      this.mode = mode;
      this.speed = speed;
      this.anchor = anchor;
   }

   static void loadFont(String path) {
      try {
         fontSheet = Image.createImage(path);
      } catch (Exception e) {
         fontSheet = null;
      }
   }

   static void setFontStyle(int style) {
      fontStyle = style;
   }

   static int lineHeight() {
      return FONT.getHeight();
   }

   /** A backslash and a digit at i: a colour switch. */
   private static boolean isMark(String s, int i) {
      return i + 1 < s.length() && s.charAt(i) == '\\' && Character.isDigit(s.charAt(i + 1));
   }

   /** Pixel width of text without its markup. */
   static int textWidth(String s) {
      int width = 0;
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         if (isMark(s, i)) {
            ++i;
         } else if (c != '\n') {
            width += FONT.charWidth(c);
         }
      }
      return width;
   }

   /** Draws one line of markup text with its top-left at (x, y); returns the colour style at its end. */
   private static int drawLine(Graphics g, String s, int style, int x, int y) {
      g.setFont(FONT);
      int from = 0;
      for (int i = 0; i <= s.length(); ++i) {
         boolean mark = isMark(s, i);
         if (mark || i == s.length()) {
            if (i > from) {
               if (style >= 0 && style < PALETTE.length) {
                  g.setColor(PALETTE[style]);
               }
               String part = s.substring(from, i);
               g.drawString(part, x, y, Graphics.TOP | Graphics.LEFT);
               x += FONT.stringWidth(part);
            }
            if (mark) {
               style = s.charAt(i + 1) - '0';
               from = i + 2;
               ++i;
            }
         }
      }
      return style;
   }

   /** Splits text at line feeds and, with width > 0, where a line would grow wider than width. */
   private static Vector wrap(String s, int width) {
      Vector lines = new Vector();
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         if (c == '\n') {
            lines.addElement(s.substring(start, i));
            start = i + 1;
            lineWidth = 0;
         } else if (isMark(s, i)) {
            ++i;
         } else {
            lineWidth += FONT.charWidth(c);
            if (width > 0 && lineWidth > width && i > start) {
               lines.addElement(s.substring(start, i));
               start = i;
               lineWidth = FONT.charWidth(c);
            }
         }
      }
      lines.addElement(s.substring(start));
      return lines;
   }

   private static int alignX(int x, int width, int anchor) {
      return (anchor & Graphics.HCENTER) != 0 ? x - width / 2 : (anchor & Graphics.RIGHT) != 0 ? x - width : x;
   }

   private static int alignY(int y, int height, int anchor) {
      return (anchor & Graphics.VCENTER) != 0 ? y - height / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
   }

   static void drawText(Graphics g, String s, int style, int x, int y, int anchor) {
      drawText(g, s, style, x, y, 0, 0, 0, anchor);
   }

   static void drawText(Graphics g, String s, int x, int y, int anchor) {
      drawText(g, s, fontStyle, x, y, anchor);
   }

   /** Wraps s to width w (0 = no wrapping) and places the block by anchor around (x, y). */
   static void drawText(Graphics g, String s, int style, int x, int y, int w, int h, int extra, int anchor) {
      if (s == null) {
         return;
      }
      Vector lines = wrap(s, w);
      int step = FONT.getHeight() + extra;
      int top = alignY(y, lines.size() * step, anchor);
      for (int i = 0; i < lines.size(); ++i) {
         String line = (String) lines.elementAt(i);
         style = drawLine(g, line, style, alignX(x, textWidth(line), anchor), top + i * step);
      }
   }

   static TextPainter create(String s, int x, int y, int w, int h, int mode, int speed, int anchor) {
      return new TextPainter(s, x, y, w, h, mode, speed, anchor);
   }

   void setLooping(boolean looping) {
      this.looping = looping;
   }

   String getText() {
      return this.text;
   }

   void setText(String text) {
      this.text = text == null ? "" : text;
   }

   void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** A scrolling line moves left by its speed; once it has left the box it re-enters unless looping. */
   void update() {
      if (this.mode == 3) {
         this.scroll -= this.speed;
         if (!this.looping && this.getX() + this.getTextWidth() < this.x) {
            this.setX(this.getResetX());
         }
      }
   }

   int getX() {
      return this.x + this.scroll;
   }

   void setX(int x) {
      this.scroll = x - this.x;
   }

   int getResetX() {
      return this.x + this.width;
   }

   int getTextWidth() {
      return textWidth(this.text);
   }

   void draw() {
      Graphics g = Display.graphics;
      g.setClip(this.x, this.y, this.width, this.height);
      if (this.mode == 3) {
         drawLine(g, this.text, fontStyle, this.getX(), this.y);
      } else {
         int anchorX = (this.anchor & Graphics.HCENTER) != 0 ? this.x + this.width / 2 : this.x;
         drawText(g, this.text, fontStyle, anchorX, this.y, this.width, this.height, 0, this.anchor);
      }
      g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
   }
}
