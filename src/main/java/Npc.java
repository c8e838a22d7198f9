/**
 * An enemy (see EnemyData for its row). Scene row: 2, x, y, direction, type. It walks toward the
 * player in sight, attacks with its skill in range, is hurt by the player's attack stages and
 * skills, and on death gives exp, gold, a drop and progress to kill quests.
 */
final class Npc extends Actor {
   private static final int[] ANIMATIONS = {1, 5, 1, 9, 21, 25};
   private final int[] data;
   int hp;
   boolean flagged;
   private long lastAttack;
   private int hitBy = -1;

   Npc(int[] row) {
      this.data = EnemyData.get(row[4]);
      this.init(2, new int[]{row[1], row[2], row[3], this.data[1], this.data[16], this.data[17], this.data[18], this.data[19]});
      this.hp = this.data[3];
      this.setState(0);
   }

   int getAttack() {
      return this.data[4];
   }

   boolean isDead() {
      return this.state == 5;
   }

   void setState(int state) {
      if (this.state != state || this.sprite.getFrame() != this.animIndex(ANIMATIONS[state])) {
         this.state = state;
         this.setAnimation(this.animIndex(ANIMATIONS[state]), state <= 1 ? -1 : 1);
      }
   }

   public void update() {
      if (this.updated || this.hasFlag(4)) {
         return;
      }
      super.update();
      this.prepareDraw();
      this.flagged = this.isQuestTarget();
      PlayerCharacter player = GameState.player;
      if (this.state == 5) {
         if (this.sprite.isDone()) {
            this.setFlag(4, true);
         }
         return;
      }
      if (this.state >= 3) {
         if (this.sprite.isDone()) {
            this.setState(0);
         }
      } else if (player != null && !player.isDead()) {
         int dx = Display.toPixel(player.posX - this.posX);
         int dy = Display.toPixel(player.posY - this.posY);
         int distance = Math.abs(dx) + Math.abs(dy);
         if (distance <= this.data[7]) {
            this.direction = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 0x2040 : 0x1010) : (dy > 0 ? 0x900 : 0x404);
         }
         if (distance <= this.data[8] && Display.currentTime - this.lastAttack >= this.data[11]) {
            this.lastAttack = Display.currentTime;
            this.setState(3);
            Skill.cast(this, null, this.data[9], this.data[10]);
         } else if (distance <= this.data[7] && distance > this.data[8]) {
            this.walk(this.data[6] * GameState.lastTick);
         } else {
            this.setState(0);
         }
      }
      if (player != null && player.state == 3 && this.state != 5) {
         int stage = player.sprite.getFrame();
         int[] bounds = PlayerCharacter.getBounds();
         if (stage != this.hitBy && Display.intersects(this.screenX + this.collisionBox[0], this.screenY + this.collisionBox[1],
               this.collisionBox[2], this.collisionBox[3], bounds[0], bounds[1], bounds[2], bounds[3])) {
            this.hitBy = stage;
            this.takeHit(player.getAttack());
         }
      } else {
         this.hitBy = -1;
      }
   }

   /** Moves step fixed-point units along its direction unless a wall is there. */
   private void walk(int step) {
      int x = this.posX + ((this.direction & 0x2040) != 0 ? step : (this.direction & 0x1010) != 0 ? -step : 0);
      int y = this.posY + ((this.direction & 0x900) != 0 ? step : (this.direction & 0x404) != 0 ? -step : 0);
      if (!TileMap.isBlocked(Display.toPixel(x), Display.toPixel(y), 5)) {
         this.setPosition(x, y);
      }
      this.setState(1);
   }

   /** Hits of the player's skills (side 1) that overlap it. */
   public boolean handleAction(Action action) {
      int[] v = action.getData().values;
      if (action.getType() != 100 || v[0] != 1 || this.state == 5 || this.hasFlag(4)) {
         return false;
      }
      this.prepareDraw();
      if (!Display.intersects(v[1], v[2], v[3], v[4], this.screenX + this.collisionBox[0], this.screenY + this.collisionBox[1],
            this.collisionBox[2], this.collisionBox[3])) {
         return false;
      }
      this.takeHit(v[5]);
      ((Skill) action.getSource()).setPhase(0);
      return true;
   }

   /** Damage as the player takes it, with the player's critical, combo bonus and combo level. */
   private void takeHit(int attack) {
      PlayerCharacter player = GameState.player;
      int damage = attack + Actor.randomSpread(attack, 10, 1) - this.data[5];
      if (damage < 0) {
         damage = Display.random(0, 2);
      }
      if (Display.random(0, 100) < PlayerCharacter.critical) {
         damage = damage * player.getComboBonus() / 100;
      }
      damage += damage * player.getComboLevel() / 100;
      this.hp -= damage;
      Effect.spawnOn(51, this, damage);
      player.addCombo();
      if (this.hp > 0) {
         this.setState(4);
         return;
      }
      this.setState(5);
      player.addExp(this.data[12]);
      player.addGold(this.data[13]);
      if (this.data[14] > 0 && Display.random(0, 100) < this.data[15]) {
         Checker.spawn(102, new int[]{this.posX, this.posY, 0}, Checker.rollDrop(this.data[14]), true);
      }
      int[] quests = PlayerCharacter.getQuestIds();
      for (int i = 0; quests != null && i < quests.length; ++i) {
         if (this.isTargetOf(quests[i])) {
            QuestManager.setValue(quests[i], 25, QuestManager.getValue(quests[i], 25) + 1);
            QuestManager.bagChanged = true;
            QuestManager.save();
         }
      }
   }

   /** Its type is the target of an accepted kill quest still short of its count. */
   private boolean isQuestTarget() {
      int[] quests = PlayerCharacter.getQuestIds();
      for (int i = 0; quests != null && i < quests.length; ++i) {
         if (this.isTargetOf(quests[i])) {
            return true;
         }
      }
      return false;
   }

   /** Quest is a kill quest for its type still short of its count. */
   private boolean isTargetOf(int quest) {
      return QuestManager.getValue(quest, 11) == this.data[0] && QuestManager.getValue(quest, 25) < QuestManager.getValue(quest, 12);
   }
}
