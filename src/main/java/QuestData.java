import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The QUEST table: 0 name text, 1 description text, 2 status (1 offered), 9 item id and 10 count
 * to bring (-1 none), 11 enemy type and 12 count to kill (-1 none), 15 player stat (1 level, 2 HP,
 * 3 MP, 99 none) and 16 the value to reach; column 25 counts kills while it runs.
 */
final class QuestData {
   static final int WIDTH = 26;
   static Hashtable table = new Hashtable();
   private static Hashtable rows = new Hashtable();

   static void init() {
      rows = ResourceStore.loadTable("QUEST");
      reset();
   }

   /** A new session: every quest as the data defines it. */
   static void reset() {
      table = new Hashtable();
      for (Enumeration keys = rows.keys(); keys.hasMoreElements();) {
         Object key = keys.nextElement();
         int[] row = new int[WIDTH];
         int[] read = (int[]) rows.get(key);
         System.arraycopy(read, 1, row, 0, Math.min(read.length - 1, WIDTH));
         table.put(key, row);
      }
   }
}
