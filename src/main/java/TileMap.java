/** The collision data of the current map: a tile index per cell and an attribute per tile index. */
final class TileMap {
   static int tileSize = 16;
   private static int[][] grid;
   private static int[] attributes;

   static void load(int[][] tiles, int[] tileAttributes) {
      grid = tiles;
      attributes = tileAttributes;
   }

   static void clear() {
      grid = null;
      attributes = null;
   }

   /** True outside the map, or where the tile's attribute has a bit of mask. */
   static boolean isBlocked(int px, int py, int mask) {
      if (grid == null || px < 0 || py < 0) {
         return true;
      }
      int row = py / tileSize;
      int col = px / tileSize;
      if (row >= grid.length || col >= grid[row].length) {
         return true;
      }
      int tile = grid[row][col];
      return tile >= 0 && tile < attributes.length && (attributes[tile] & mask) != 0;
   }
}
