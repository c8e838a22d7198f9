/**
 * Anything on the map: the player, NPCs, enemies, effects and pickups. Positions are fixed point
 * with 8 fractional bits; directions are the masks up 0x404, right 0x2040, down 0x900, left 0x1010.
 * Flags: 4 removed, 64 hidden.
 */
class Actor {
   private static final int[] DIRECTIONS = {0x404, 0x2040, 0x900, 0x1010};
   int kind;
   int posX;
   int posY;
   int screenX;
   int screenY;
   int direction = 0x900;
   int state;
   SpriteLayer sprite;
   int[] collisionBox = {-8, -8, 16, 16};
   boolean mirror;
   boolean updated;
   private int flags;

   int getKind() {
      return this.kind;
   }

   /** data: x px, y px, direction 0-3 (up, right, down, left), image id, then optionally the collision box dx, dy, w, h. */
   void init(int kind, int[] data) {
      this.kind = kind;
      this.flags = 0;
      this.setPixel(data[0], data[1]);
      this.direction = DIRECTIONS[data[2] & 3];
      if (data.length >= 8) {
         this.collisionBox = new int[]{data[4], data[5], data[6], data[7]};
      }
      this.sprite = new SpriteLayer();
      this.sprite.setImage(Resources.loadImage(data[3]));
   }

   boolean hasFlag(int mask) {
      return (this.flags & mask) != 0;
   }

   void setFlag(int mask, boolean on) {
      this.flags = on ? this.flags | mask : this.flags & ~mask;
   }

   boolean isVisible() {
      return !this.hasFlag(4) && !this.hasFlag(64);
   }

   void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   void setPixel(int x, int y) {
      this.setPosition(x << 8, y << 8);
   }

   void setPixelX(int x) {
      this.posX = x << 8;
   }

   void setPixelY(int y) {
      this.posY = y << 8;
   }

   /** base plus 0 up, 1 right, 2 down, 3 left. */
   int animIndex(int base) {
      for (int d = 0; d < 4; ++d) {
         if ((this.direction & DIRECTIONS[d]) == DIRECTIONS[d]) {
            return base + d;
         }
      }
      return base + 2;
   }

   void setAnimation(int anim, int loops) {
      this.sprite.setSequence(anim, loops);
   }

   void prepareDraw() {
      this.screenX = Display.toPixel(this.posX) - SpriteLayer.cameraX(0);
      this.screenY = Display.toPixel(this.posY) - SpriteLayer.cameraY(0);
   }

   int[] getBoundsOffsets() {
      return this.collisionBox;
   }

   /** A random spread of pct percent of v, at least min either way. */
   static int randomSpread(int v, int pct, int min) {
      int range = Math.max(v * pct / 100, min);
      return Display.random(-range, range + 1);
   }

   boolean isDead() {
      return false;
   }

   public void update() {
      if (!this.updated && !this.hasFlag(4)) {
         this.updated = true;
         this.sprite.update(Display.frameTime);
      }
   }

   public void render() {
      if (this.isVisible() && this.sprite != null) {
         this.prepareDraw();
         this.sprite.setPosition(this.screenX, this.screenY);
         this.sprite.draw();
      }
   }

   public boolean handleAction(Action action) {
      return false;
   }

   void dispose() {
      this.setFlag(4, true);
      this.sprite = null;
   }

   /** Releases what actors hold across scenes: the owners of the player's buffs. */
   static void releaseAll() {
      PlayerCharacter.clearBuffs();
   }
}
