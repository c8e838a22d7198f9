/**
 * A town NPC. Row: 1, x, y, direction, image, kind (7 never talks, 99 save point), npcType
 * (100 crafting), shop id, name text, three quest ids (0 none), collision box dx, dy, w, h.
 * Its badge shows the state of its quests: 10 one can be handed in, 9 one is offered, 11 one is
 * under way.
 */
final class MonsterCharacter extends Actor {
   int npcType;
   int shopId;
   int dialogId;
   Effect badge;
   private int[] quests;

   MonsterCharacter(int[] row) {
      this.init(row[5], new int[]{row[1], row[2], row[3], row[4], row[12], row[13], row[14], row[15]});
      this.npcType = row[6];
      this.shopId = row[7];
      this.dialogId = row[8];
      int count = 0;
      for (int i = 9; i < 12; ++i) {
         count += row[i] > 0 ? 1 : 0;
      }
      this.quests = new int[count];
      for (int i = 9, n = 0; i < 12; ++i) {
         if (row[i] > 0) {
            this.quests[n++] = row[i];
         }
      }
      this.setAnimation(this.animIndex(1), -1);
   }

   int[] getQuests() {
      return this.quests;
   }

   /** The first of its quests not completed yet, or -1. */
   int currentQuest() {
      for (int i = 0; i < this.quests.length; ++i) {
         if (!QuestManager.isCompleted(QuestManager.getStatus(this.quests[i]))) {
            return this.quests[i];
         }
      }
      return -1;
   }

   public void update() {
      if (this.updated) {
         return;
      }
      super.update();
      int kind = 0;
      for (int i = 0; i < this.quests.length; ++i) {
         int status = QuestManager.getStatus(this.quests[i]);
         if (status == 2) {
            kind = 10;
         } else if (QuestManager.isAvailable(status) && kind != 10) {
            kind = 9;
         } else if (QuestManager.isAccepted(status) && kind == 0) {
            kind = 11;
         }
      }
      if (kind == 0) {
         this.badge = null;
      } else if (this.badge == null || this.badge.getKind() != kind) {
         this.badge = (Effect) Effect.spawnOn(kind, this, 0);
      }
   }

   public void render() {
      super.render();
      if (this.badge != null && this.isVisible()) {
         this.badge.setPixel(Display.toPixel(this.posX), Display.toPixel(this.posY) + this.collisionBox[1] - 8);
         this.badge.render();
      }
   }
}
