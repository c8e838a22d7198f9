import java.util.Hashtable;

/** One of the player's seven buff slots. BUFF rows: type, duration ms (0 until removed), value. */
final class Buff {
   static Hashtable table = new Hashtable();
   int type;
   int active;
   Actor owner;
   int value;
   private int duration;
   private long startTime;

   static Buff create(int type) {
      Buff buff = new Buff();
      buff.type = type;
      int[] row = (int[]) table.get(new Integer(type));
      if (row != null) {
         buff.duration = row[1];
         buff.value = row[2];
      }
      return buff;
   }

   void activate() {
      this.startTime = Display.currentTime;
   }

   /** A timed buff ends once its duration has passed. */
   void update(long time) {
      if (this.active == 1 && this.duration > 0 && time - this.startTime >= this.duration) {
         this.active = 0;
      }
   }
}
