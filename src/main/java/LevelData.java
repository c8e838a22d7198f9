import java.util.Hashtable;

/** The LEVEL table: stage rows for stageId above 0 (the town world is level 0 and has none). */
final class LevelData {
   static Hashtable table = new Hashtable();
   /** The row of the level being played, or null in the town world. */
   static int[] current;

   static void init() {
      table = ResourceStore.loadTable("LEVEL");
   }

   static void reset() {
      current = (int[]) table.get(new Integer(GameState.stageId));
   }
}
