import java.util.Hashtable;

/**
 * The ENEMY table: type, image, name text, hp, attack, defense, speed (fixed-point units per ms),
 * sight px, attack range px, skill id, skill level, attack cooldown ms, exp, gold, drop row, drop
 * chance %, collision box dx, dy, w, h.
 */
final class EnemyData {
   static Hashtable table = new Hashtable();

   static void init() {
      table = ResourceStore.loadTable("ENEMY");
   }

   static int[] get(int type) {
      return (int[]) table.get(new Integer(type));
   }
}
