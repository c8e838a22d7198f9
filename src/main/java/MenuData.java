/** A record of ints: a menu row, the player's MC config, an effect row or an action's arguments. */
final class MenuData {
   private static MenuData[] pool = new MenuData[0];
   private static int pooled;
   int[] values;

   /** Prepares a pool of records for obtain. */
   static void load() {
      pool = new MenuData[16];
      for (pooled = 0; pooled < pool.length; ++pooled) {
         pool[pooled] = new MenuData();
      }
   }

   static synchronized MenuData obtain() {
      return pooled > 0 ? pool[--pooled] : new MenuData();
   }

   void setValues(int[] values) {
      this.values = values;
   }
}
