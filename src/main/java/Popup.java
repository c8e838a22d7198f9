import javax.microedition.lcdui.Graphics;

/**
 * The single message box. It is open in the state it was shown with (1 talk, 2 notice, 3 tip)
 * and closed in state 4: by a confirm key pressed after it opened, or when its time is up.
 */
final class Popup {
   static Popup current;
   private int state = 4;
   private String text = "";
   private long closeTime;
   private int shownFrame;

   static void init() {
      current = new Popup();
   }

   /** Starts closed and empty. */
   static void load() {
      current.state = 4;
      current.text = "";
   }

   boolean hasState(int s) {
      return this.state == s;
   }

   void show(String text, int mode) {
      this.text = text == null ? "" : text;
      this.state = mode;
      this.shownFrame = Display.frameCount;
   }

   /** Shows text for ms milliseconds; 0 keeps it until a confirm key. */
   void show(String text, int mode, int ms) {
      this.show(text, mode);
      this.closeTime = ms > 0 ? System.currentTimeMillis() + ms : 0L;
   }

   void close() {
      this.state = 4;
   }

   static boolean isOpen() {
      return current != null && !current.hasState(4);
   }

   static void draw() {
      if (!isOpen()) {
         return;
      }
      Popup popup = current;
      boolean key = Display.isKeyPressed(5) || Display.isKeyPressed(11) || Display.isKeyPressed(18);
      if (key && Display.frameCount > popup.shownFrame
            || popup.closeTime != 0L && System.currentTimeMillis() > popup.closeTime) {
         popup.close();
         return;
      }
      Graphics g = Display.graphics;
      Display.setFillColor(0xDF000033);
      Display.fillArea(g, 20, 110, 200, 100);
      g.setColor(0xFFFFFF);
      g.drawRect(20, 110, 199, 99);
      TextPainter.drawText(g, popup.text, 0, 120, 160, 190, 90, 0, 3);
   }
}
