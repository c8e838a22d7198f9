import java.util.Hashtable;

/**
 * A visual actor. EFFECT rows: kind, image, sequence, loops, duration ms, rise px per frame,
 * four unused, screen x, screen y, style. Kind 101 plays one animation and ends, 51 is a rising
 * damage number, 40 the player's combo counter, 9-11 an NPC's quest badge.
 */
final class Effect extends Actor {
   static Hashtable table = new Hashtable();
   MenuData data;
   long startTime;
   int style;
   private int count;

   private Effect(int kind) {
      int[] row = (int[]) table.get(new Integer(kind));
      if (row == null) {
         row = new int[13];
      }
      this.data = MenuData.obtain();
      this.data.setValues(row);
      this.style = row[12];
      this.init(kind, new int[]{0, 0, 2, row[1]});
      this.sprite.setSequence(row[2], row[3]);
   }

   /** A one-shot animation anim at pos (fixed point x, y, depth). */
   static Actor spawnAt(int kind, int anim, int[] pos) {
      Effect effect = new Effect(kind);
      effect.setPosition(pos[0], pos[1]);
      effect.sprite.setSequence(anim, 1);
      Toast.addActor(effect, 3);
      return effect;
   }

   /** An effect on owner showing value; damage numbers join the world, the others belong to their owner. */
   static Actor spawnOn(int kind, Actor owner, int value) {
      Effect effect = new Effect(kind);
      effect.setPosition(owner.posX, owner.posY + (owner.collisionBox[1] << 8));
      effect.count = value;
      effect.show();
      if (kind == 51) {
         Toast.addActor(effect, 3);
      }
      return effect;
   }

   void show() {
      this.startTime = Display.currentTime;
      this.setFlag(4, false);
   }

   void restart() {
      this.show();
   }

   void setCount(int count) {
      this.count = count;
   }

   boolean isExpired() {
      return Display.currentTime - this.startTime > this.data.values[4];
   }

   public void update() {
      if (this.updated || this.hasFlag(4)) {
         return;
      }
      super.update();
      if (this.kind == 101 && this.sprite.isDone()) {
         this.setFlag(4, true);
      } else if (this.kind == 51) {
         this.posY -= this.data.values[5] << 8;
         if (this.isExpired()) {
            this.setFlag(4, true);
         }
      }
   }

   public void render() {
      if (this.hasFlag(4)) {
         return;
      }
      if (this.kind == 101) {
         super.render();
         return;
      }
      this.prepareDraw();
      String text = this.kind == 9 ? "!" : this.kind == 10 || this.kind == 11 ? "?" : String.valueOf(this.count);
      int color = this.kind == 51 ? 5 : this.kind == 11 ? 14 : 1;
      TextPainter.drawText(Display.graphics, text, color, this.screenX, this.screenY, 17);
   }

   int getHeight() {
      return TextPainter.lineHeight();
   }
}
