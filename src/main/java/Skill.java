import java.util.Hashtable;

/**
 * The skill table and a running skill. SKILL rows: id, name text, description text, cooldown ms,
 * MP per level, cooldown per level, target mode (0 and 4 need a target, 2 strikes in front),
 * power % of attack, extra % per level, effect animation, hit box dx, dy, w, h, hit delay ms,
 * active ms, buff type given (-1 none), hold ms, side hit (0 the player, 1 enemies), three unused,
 * icon. A running skill hits through Actions of type 100: side, x, y, w, h (screen), damage.
 */
final class Skill implements Updatable {
   static Hashtable table = new Hashtable();
   int buffType;
   private Actor caster;
   private Npc target;
   private int id;
   private int level;
   private int[] row;
   private long startTime;
   private int phase;
   private boolean released;

   static int[] getSkillStats(int id) {
      return (int[]) table.get(new Integer(id));
   }

   static int getValue(int id, int col) {
      int[] row = getSkillStats(id);
      return row == null ? 0 : row[col];
   }

   static Skill cast(Actor caster, Npc target, int id, int level) {
      Skill skill = new Skill();
      skill.caster = caster;
      skill.target = target;
      skill.id = id;
      skill.level = level;
      skill.row = getSkillStats(id);
      skill.startTime = Display.currentTime;
      skill.phase = 1;
      skill.buffType = skill.row[16];
      int[] aim = skill.aim();
      Effect.spawnAt(101, skill.row[9], new int[]{aim[0] << 8, aim[1] << 8, 2560});
      Toast.tasks.addElement(skill);
      return skill;
   }

   /** The pixel the skill strikes around: the target, or in front of the caster for mode 2, or the caster. */
   private int[] aim() {
      Actor at = this.target != null ? (Actor) this.target : this.caster;
      int x = Display.toPixel(at.posX);
      int y = Display.toPixel(at.posY);
      if (this.target == null && this.row[6] == 2) {
         int d = this.caster.direction;
         x += (d & 0x2040) != 0 ? 24 : (d & 0x1010) != 0 ? -24 : 0;
         y += (d & 0x900) != 0 ? 24 : (d & 0x404) != 0 ? -24 : 0;
      }
      return new int[]{x, y};
   }

   boolean isHolding() {
      return !this.released && Display.currentTime - this.startTime < this.row[17];
   }

   void release() {
      this.released = true;
   }

   void setPhase(int phase) {
      this.phase = phase;
   }

   int getId() {
      return this.id;
   }

   /** After the hit delay the skill strikes every frame until it has hit or its active time is over. */
   public void update() {
      long elapsed = Display.currentTime - this.startTime;
      if (elapsed >= this.row[14] + this.row[15]) {
         Toast.tasks.removeElement(this);
      } else if (this.phase == 1 && elapsed >= this.row[14]) {
         int attack = this.caster instanceof PlayerCharacter ? ((PlayerCharacter) this.caster).getAttack() : ((Npc) this.caster).getAttack();
         int damage = attack * (this.row[7] + this.row[8] * (this.level - 1)) / 100;
         int[] aim = this.aim();
         Action hit = Action.create(100, GameState.world);
         hit.setArgs(new int[]{this.row[18], aim[0] - SpriteLayer.cameraX(0) + this.row[10], aim[1] - SpriteLayer.cameraY(0) + this.row[11],
               this.row[12], this.row[13], damage}, this);
         Action.dispatch(hit);
      }
   }
}
