import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One loaded image and its numbered frames. A frame is a region {x, y, w, h} drawn with its
 * origin {ox, oy} at the given point. Frames come from the IMAGE entry "ms;n,x,y,w,h,ox,oy[,count];..."
 * (count frames side by side from n on). Sequence s is the entry "<id>.<s>" (a frame list), or
 * frame s alone; each frame of a sequence shows for ms.
 */
final class TileImage {
   private final Image image;
   private final Hashtable bank;
   private final int id;
   private final Hashtable sequences = new Hashtable();
   private int[][] frames = new int[0][];
   int frameTime = 100;
   int frame;
   private boolean mirror;

   TileImage(Image image, String spec, Hashtable bank, int id) {
      this.image = image;
      this.bank = bank;
      this.id = id;
      int semi = spec.indexOf(';');
      this.frameTime = Integer.parseInt((semi < 0 ? spec : spec.substring(0, semi)).trim());
      while (semi >= 0) {
         int next = spec.indexOf(';', semi + 1);
         int[] v = ResourceStore.parseInts(spec.substring(semi + 1, next < 0 ? spec.length() : next), 0, ",", 0);
         int count = v.length > 7 ? v[7] : 1;
         for (int i = 0; i < count; ++i) {
            this.setFrameData(v[0] + i, new int[]{v[1] + i * v[3], v[2], v[3], v[4], v[5], v[6]});
         }
         semi = next;
      }
   }

   private void setFrameData(int n, int[] data) {
      if (n >= this.frames.length) {
         int[][] grown = new int[n + 1][];
         System.arraycopy(this.frames, 0, grown, 0, this.frames.length);
         this.frames = grown;
      }
      this.frames[n] = data;
   }

   private int[] frameData(int n) {
      return n >= 0 && n < this.frames.length ? this.frames[n] : null;
   }

   /** Draws frame n with its origin at (x, y); transform is a Sprite transform (0 = none). */
   void draw(Graphics g, int n, int x, int y, int transform, int unusedA, int unusedB) {
      int[] f = this.frameData(n);
      if (f != null) {
         int t = this.mirror ? Sprite.TRANS_MIRROR : transform;
         int left = this.mirror ? x - (f[2] - f[4]) : x - f[4];
         g.drawRegion(this.image, f[0], f[1], f[2], f[3], t, left, y - f[5], Graphics.TOP | Graphics.LEFT);
      }
   }

   /** Writes {left, top, right, bottom} of frame n drawn at (x, y) into out. */
   void getFrameBounds(int[] out, int n, int x, int y, int flags) {
      int[] f = this.frameData(n);
      if (f == null) {
         out[0] = out[1] = out[2] = out[3] = 0;
         return;
      }
      out[0] = x - f[4];
      out[1] = y - f[5];
      out[2] = out[0] + f[2];
      out[3] = out[1] + f[3];
   }

   int getWidth(int n) {
      int[] f = this.frameData(n);
      return f == null ? 0 : f[2];
   }

   void setFrame(int n) {
      this.frame = n;
   }

   void setMirror(boolean mirror) {
      this.mirror = mirror;
   }

   /** The frames of sequence s, parsed on first use. */
   int[] getSequence(int s) {
      Integer key = new Integer(s);
      int[] frames = (int[]) this.sequences.get(key);
      if (frames == null) {
         String list = (String) this.bank.get(this.id + "." + s);
         frames = list == null ? new int[]{s} : ResourceStore.parseInts(list, 0, ",", 0);
         this.sequences.put(key, frames);
      }
      return frames;
   }
}
