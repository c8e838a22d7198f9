/*
 * Runs the game on one thread that starts when the canvas is first shown. Each frame reads the
 * clock, moves the key events gathered by the input callbacks into per-frame bit masks, lets the
 * subclass tick, then repaints and waits for the paint before sleeping out the rest of a 50 ms
 * frame. The key callbacks and the loop share the pending masks under keyLock. Static fields give
 * the rest of the engine the clock, the frame time, the key state and the Graphics, which
 * paint(Graphics) stores before the subclass's paint runs.
 */
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The engine canvas: one thread runs the frame loop (clock, key edges, update, tick, paint).
 * Key indices: 1-4 up/down/left/right, 5 fire, 6-15 the digits 0-9, 16 '*', 17 '#', 18 and 19
 * the left and right soft keys. Writing -1 to pendingKey quits the game.
 */
public abstract class Display extends Canvas implements Runnable {
   static Graphics graphics;
   static int screenWidth = 240;
   static int screenHeight = 320;
   static volatile boolean running;
   static int frameCount;
   static int frameTime;
   static long currentTime;
   static volatile int pendingKey = 0;
   private static final int FRAME_MS = 50;
   private static final Hashtable codeMap = new Hashtable();
   private static final Hashtable actionMap = new Hashtable();
   private static final Random rand = new Random();
   private static final Object keyLock = new Object();
   /**
    * Bit masks with bit n set for key index n; the indices run up to 19, so they fit in an int.
    */
   private static int held;
   private static int pressed;
   private static int released;
   private static int nextPressed;
   private static int nextReleased;
   /**
    * -1 means no key.
    */
   private static int nextKey = -1;
   private static int frameKey = -1;
   private static int unpolledKey = -1;
   private static int fillColor;
   /**
    * Reused row buffer, grown only when a fill is wider than it.
    */
   private static int[] fillRow = new int[0];
   private static int surfaceWidth;
   private static int surfaceHeight;
   private final Object midlet;
   private Thread loop;
   private long previousTime;

   Display(Object midlet, Object params) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      pendingKey = 0;
      // Static key state is reset for each new canvas, so keys from an earlier one do not carry
      // over.
      held = pressed = released = nextPressed = nextReleased = 0;
      nextKey = frameKey = unpolledKey = -1;
   }

   abstract void paint();

   public abstract void tick();

   protected final void paint(Graphics g) {
      graphics = g;
      surfaceWidth = this.getWidth();
      surfaceHeight = this.getHeight();
      this.paint();
   }

   protected void showNotify() {
      // The loop starts only once per canvas; later showNotify calls find it set and start no
      // second thread.
      if (this.loop == null) {
         running = true;
         this.loop = new Thread(this);
         this.loop.start();
      }
   }

   public void run() {
      this.previousTime = System.currentTimeMillis();
      while (running) {
         long start = System.currentTimeMillis();
         this.step();
         // The quit request is checked after the step, so the current frame finishes first.
         if (pendingKey == -1) {
            this.onStop();
            ((MIDlet) this.midlet).notifyDestroyed();
            return;
         }
         // If a step took 30 ms the loop sleeps 20; if it took 70, rest is -20 and the loop still
         // sleeps 1 ms.
         long rest = FRAME_MS - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 1L ? rest : 1L);
         } catch (InterruptedException e) {
            return;
         }
      }
   }

   /** One frame: clock, update (key edges), tick, then paint. */
   final void step() {
      currentTime = System.currentTimeMillis();
      // The gap since the previous step, sleep included; the first frame is measured from the
      // start of run.
      frameTime = (int) (currentTime - this.previousTime);
      this.previousTime = currentTime;
      ++frameCount;
      this.update();
      this.tick();
      this.repaint();
      // Blocks until painting is done, so paint never overlaps the next frame's update.
      this.serviceRepaints();
   }

   /** Moves the key events that arrived since the last frame into this frame's edges. */
   public void update() {
      // Events that arrive between two frames are all seen on the next one, so a press and a
      // release in the same gap both show.
      synchronized (keyLock) {
         pressed = nextPressed;
         released = nextReleased;
         nextPressed = 0;
         nextReleased = 0;
         frameKey = nextKey;
         // Only the last key pressed in the gap survives.
         unpolledKey = nextKey;
         nextKey = -1;
      }
   }

   public void onStop() {
      running = false;
   }

   static void mapKey(boolean gameAction, int keyCode, int index) {
      (gameAction ? actionMap : codeMap).put(new Integer(keyCode), new Integer(index));
   }

   private int keyIndex(int keyCode) {
      // Lookup order: the code map, then digits, '*', '#', the soft key codes -6 and -7, then the
      // game action through the action map, then its default.
      Integer mapped = (Integer) codeMap.get(new Integer(keyCode));
      if (mapped != null) {
         return mapped.intValue();
      } else if (keyCode >= 48 && keyCode <= 57) {
         // The digit '5' is code 53, giving index 11.
         return keyCode - 42;
      } else if (keyCode == 42 || keyCode == 35) {
         return keyCode == 42 ? 16 : 17;
      } else if (keyCode == -6 || keyCode == -7) {
         return keyCode == -6 ? 18 : 19;
      }
      int action;
      try {
         // getGameAction can throw on a code it does not know; such a key is ignored.
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
         return -1;
      }
      if ((mapped = (Integer) actionMap.get(new Integer(action))) != null) {
         return mapped.intValue();
      }
      switch (action) {
         case UP:
            return 1;
         case DOWN:
            return 2;
         case LEFT:
            return 3;
         case RIGHT:
            return 4;
         case FIRE:
            return 5;
         default:
            return -1;
      }
   }

   protected void keyPressed(int keyCode) {
      int index = this.keyIndex(keyCode);
      if (index >= 0) {
         synchronized (keyLock) {
            // held changes at once, not at the frame boundary, so isKeyHeld can change during a
            // frame.
            held |= 1 << index;
            nextPressed |= 1 << index;
            nextKey = index;
         }
      }
   }

   protected void keyReleased(int keyCode) {
      int index = this.keyIndex(keyCode);
      if (index >= 0) {
         synchronized (keyLock) {
            held &= ~(1 << index);
            nextReleased |= 1 << index;
         }
      }
   }

   /** True on the frame the key went down. */
   static boolean isKeyPressed(int index) {
      return (pressed & 1 << index) != 0;
   }

   static boolean isKeyHeld(int index) {
      return (held & 1 << index) != 0;
   }

   static boolean isKeyReleased(int index) {
      return (released & 1 << index) != 0;
   }

   /** The key index pressed this frame, or -1. */
   static int getKey() {
      return frameKey;
   }

   /** Like getKey, but each press is returned only once. */
   static int pollKey() {
      int key = unpolledKey;
      unpolledKey = -1;
      return key;
   }

   static boolean hitTest(int x, int y, int[] rect) {
      // Rect is x, y, w, h, with the right and bottom edges excluded: {10, 10, 5, 5} holds x 14
      // but not 15.
      return rect.length >= 4 && x >= rect[0] && y >= rect[1] && x < rect[0] + rect[2] && y < rect[1] + rect[3];
   }

   static int toPixel(int fixed) {
      // The arithmetic shift rounds toward negative infinity, so -1 gives -1, not 0.
      return fixed >> 8;
   }

   /** A random int from min (inclusive) to max (exclusive). */
   static int random(int min, int max) {
      // random(-3, 4) gives -3 to 3; an empty range returns min.
      return max <= min ? min : min + rand.nextInt(max - min);
   }

   static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      // Rectangles that only touch along an edge do not intersect.
      return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
   }

   static void setFillColor(int argb) {
      fillColor = argb;
   }

   /** Fills the rectangle with the ARGB fill colour, blended over what is drawn, inside the clip. */
   static void fillArea(Graphics g, int x, int y, int w, int h) {
      // Clips to the current clip and to the surface size stored in paint.
      int right = Math.min(Math.min(x + w, g.getClipX() + g.getClipWidth()), surfaceWidth);
      int bottom = Math.min(Math.min(y + h, g.getClipY() + g.getClipHeight()), surfaceHeight);
      x = Math.max(Math.max(x, g.getClipX()), 0);
      y = Math.max(Math.max(y, g.getClipY()), 0);
      w = right - x;
      h = bottom - y;
      if (w <= 0 || h <= 0) {
         return;
      }
      if (fillRow.length < w) {
         fillRow = new int[w];
      }
      // One row of the colour is drawn h times; drawRGB with alpha processing blends it over the
      // screen.
      for (int i = 0; i < w; ++i) {
         fillRow[i] = fillColor;
      }
      for (int row = 0; row < h; ++row) {
         g.drawRGB(fillRow, 0, w, x, y + row, w, 1, true);
      }
   }

   static void drawString(String s, int x, int y, int anchor) {
      graphics.drawString(s, x, y, anchor);
   }
}
