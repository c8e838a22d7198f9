import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The scenes: SCENE rows (id, sceneType with 0 for a town, map id, tileset image, name text,
 * default x, y, direction, entry event), SCENE<id> actor rows and MAP<id> maps (W and H in tiles,
 * ATTR an attribute per tile index, rows "0".."H-1" of tile indices).
 */
final class SceneData {
   private static Hashtable scenes = new Hashtable();
   private static final Hashtable actors = new Hashtable();
   private static final Hashtable maps = new Hashtable();
   /** Where a door puts the player in the next scene: x, y, direction; null for the default spawn. */
   static int[] arrival;

   static void init() {
      ResourceStore store = ResourceStore.getInstance();
      scenes = ResourceStore.loadTable("SCENE");
      for (Enumeration e = scenes.elements(); e.hasMoreElements();) {
         int[] scene = (int[]) e.nextElement();
         actors.put(new Integer(scene[0]), ResourceStore.loadTable("SCENE" + scene[0]));
         Integer mapId = new Integer(scene[2]);
         Hashtable map = store.getSection("MAP" + mapId);
         if (map != null && !maps.containsKey(mapId)) {
            int height = Integer.parseInt((String) map.get("H"));
            int[][] grid = new int[height + 1][];
            for (int row = 0; row < height; ++row) {
               grid[row] = ResourceStore.parseInts((String) map.get(String.valueOf(row)), 0, ",", 0);
            }
            grid[height] = ResourceStore.parseInts((String) map.get("ATTR"), 0, ",", 0);
            maps.put(mapId, grid);
            store.release("MAP" + mapId);
         }
      }
   }

   static int[] get(int id) {
      return (int[]) scenes.get(new Integer(id));
   }

   static Hashtable getActors(int id) {
      return (Hashtable) actors.get(new Integer(id));
   }

   /** The map's tile rows; the attributes follow as one last row. */
   static int[][] getMap(int id) {
      return (int[][]) maps.get(new Integer(id));
   }

   /** A new visit starts from the scene's default spawn unless a door sets the arrival again. */
   static void reset() {
      arrival = null;
   }
}
