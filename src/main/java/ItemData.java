import java.util.Hashtable;

/** The ITEM table: id to its row (see Checker for the columns). */
final class ItemData {
   static final int WIDTH = 23;
   static Hashtable table = new Hashtable();

   static void init() {
      table = ResourceStore.loadTable("ITEM");
   }

   static int[] get(int id) {
      return (int[]) table.get(new Integer(id));
   }
}
