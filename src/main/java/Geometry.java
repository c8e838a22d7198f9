/** Tests points against the current map's area. */
final class Geometry {
   static boolean contains(int x, int y) {
      return x >= 0 && y >= 0 && x < SpriteLayer.mapWidth(0) && y < SpriteLayer.mapHeight(0);
   }
}
