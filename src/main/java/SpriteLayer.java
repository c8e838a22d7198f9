import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite: plays a sequence of its image at a screen position. The static part holds
 * the tile layers of the current map and the camera.
 */
final class SpriteLayer {
   private static int[][][] layers = new int[4][][];
   private static TileImage tileset;
   private static boolean[] composed = new boolean[4];
   private static int cameraX;
   private static int cameraY;
   TileImage anim;
   private int x;
   private int y;
   private int sequence = -1;
   private int loops;
   private int elapsed;
   private boolean done;
   private Actor owner;

   void setImage(TileImage image) {
      this.anim = image;
   }

   void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   /** Selects sequence s, played loops times (-1 forever); a running, unfinished sequence goes on. */
   void setSequence(int s, int loops) {
      if (s != this.sequence || this.done) {
         this.sequence = s;
         this.loops = loops;
         this.elapsed = 0;
         this.done = false;
      }
   }

   void setFrame(int n) {
      this.setSequence(n, -1);
   }

   void update(int elapsedMs) {
      if (this.anim != null && this.sequence >= 0 && !this.done) {
         this.elapsed += elapsedMs;
         int length = this.anim.getSequence(this.sequence).length * this.anim.frameTime;
         if (this.loops > 0 && this.elapsed >= length * this.loops) {
            this.elapsed = length * this.loops - 1;
            this.done = true;
         }
      }
   }

   void draw() {
      if (this.anim != null && this.sequence >= 0) {
         int[] frames = this.anim.getSequence(this.sequence);
         int index = this.elapsed / this.anim.frameTime % frames.length;
         this.anim.draw(Display.graphics, frames[index], this.x, this.y, 0, 0, 0);
      }
   }

   boolean isDone() {
      return this.done;
   }

   /** The current sequence. */
   int getFrame() {
      return this.sequence;
   }

   void bind(Actor owner) {
      this.owner = owner;
   }

   /** Sets tile layer n of the map: grid[row][column] holds frame numbers of tiles (-1 = none). */
   static void setLayer(int n, int[][] grid, TileImage tiles) {
      layers[n] = grid;
      tileset = tiles;
   }

   static void setCamera(int x, int y) {
      cameraX = x;
      cameraY = y;
   }

   /** With no Graphics the layer is marked for composition; with one, marked layers and this one are drawn. */
   static void drawLayer(Graphics g, int x, int y, int layer) {
      composed[layer] = true;
      if (g == null || tileset == null) {
         return;
      }
      int size = TileMap.tileSize;
      for (int n = 0; n < layers.length; ++n) {
         int[][] grid = layers[n];
         if (!composed[n] || grid == null) {
            continue;
         }
         composed[n] = false;
         for (int row = Math.max(0, cameraY / size); row < grid.length && row * size - cameraY < Display.screenHeight; ++row) {
            for (int col = Math.max(0, cameraX / size); col < grid[row].length && col * size - cameraX < Display.screenWidth; ++col) {
               if (grid[row][col] >= 0) {
                  tileset.draw(g, grid[row][col], x + col * size - cameraX, y + row * size - cameraY, 0, 0, 0);
               }
            }
         }
      }
   }

   static void release(int layer) {
      layers[layer] = null;
      composed[layer] = false;
   }

   static int mapWidth(int layer) {
      return layers[layer] == null ? 0 : layers[layer][0].length * TileMap.tileSize;
   }

   static int mapHeight(int layer) {
      return layers[layer] == null ? 0 : layers[layer].length * TileMap.tileSize;
   }

   static int cameraX(int layer) {
      return cameraX;
   }

   static int cameraY(int layer) {
      return cameraY;
   }
}
