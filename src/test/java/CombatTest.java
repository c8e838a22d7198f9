/*
 * Drives the running game through combat by feeding key codes through GameDriver and reading its
 * static state, with some private fields read by reflection. The tests run in name order on one
 * game started once in startGame, so each test begins where the previous one left the player.
 * test03 leaves the player dead at menu 42, test04 and test05 answer that menu, test06 picks its
 * second option and lands in scene 2, and test08 walks back to the field. The invincible flag is
 * set per test to decide whether enemies can lower the player's hp. Item 86 collected in test02 is
 * what test04 expects to find and use up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The combat jobs, in the field. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CombatTest {
   private static PlayerCharacter player() {
      return GameState.player;
   }

   /**
    * Casts the entry in Toast.monsters to Npc; every test here fights index 0.
    */
   private static Npc enemy(int index) {
      return (Npc) Toast.monsters[index];
   }

   /** Puts the player dx pixels left of the enemy, facing it. */
   private static void stepNextTo(Npc enemy, int dx) throws Exception {
      // Display.toPixel gives the enemy's pixel position, and the player is placed dx pixels left
      // of it on the same row; one press of 6 then turns the player right, toward the enemy.
      player().setPixel(Display.toPixel(enemy.posX) - dx, Display.toPixel(enemy.posY));
      GameDriver.press(Canvas.KEY_NUM6);
   }

   /**
    * Checks each non-null buffered line for the resolved text as a substring, so a message with
    * other words around that text still counts.
    */
   private static boolean messagesContain(int textId) {
      for (String line : PlayerCharacter.messageBuffer) {
         if (line != null && line.indexOf(Resources.getString(textId)) >= 0) {
            return true;
         }
      }
      return false;
   }

   /**
    * Only acts outside scene 1: the player is put at 280,176 and walked right until the scene
    * becomes 1.
    */
   private static void toField() throws Exception {
      if (GameState.sceneId != 1) {
         player().setPixel(280, 176);
         WorldTest.walkUntilScene(Canvas.KEY_NUM6, 1);
      }
   }

   /**
    * With hp 1 and invincibility off, the next hit kills; standing 12 pixels left of enemy 0
    * invites that hit, and up to 20 s are allowed for menu 42 before death is asserted.
    */
   private static void dieAndWaitForMenu() throws Exception {
      PlayerCharacter.hp = 1;
      GameState.invincible = false;
      Npc enemy = enemy(0);
      player().setPixel(Display.toPixel(enemy.posX) - 12, Display.toPixel(enemy.posY));
      GameDriver.waitUntil(() -> GameState.menu.menuId == 42, 20000);
      assertTrue(player().isDead());
   }

   /**
    * Runs once for the class, so every test shares this game and its bag, gold and quests.
    */
   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.startToMainMenu();
      WorldTest.newGame();
      toField();
   }

   @Test
   public void test01AttackKillsAnEnemyForExpGoldAndCombo() throws Exception {
      // Keeps the player alive while standing next to the enemy through the many attack rounds
      // below.
      GameState.invincible = true;
      Npc enemy = enemy(0);
      int exp = PlayerCharacter.exp;
      int gold = PlayerCharacter.gold;
      int enemies = Toast.enemyCount;
      // Quest 1 at status 4 lets the kill be counted in its value 25, checked at the end.
      player().addQuest(1, false);
      QuestManager.setStatus(1, 4);
      stepNextTo(enemy, 16);
      int hp = enemy.hp;
      // A 3-frame hold of 5 is one attack; the drop in hp shows it landed.
      GameDriver.hold(Canvas.KEY_NUM5, 3);
      assertTrue(enemy.hp < hp);
      boolean number = false;
      // One object of kind 51 among Toast.others is enough for the check.
      for (int i = 0; i < Toast.otherCount; ++i) {
         number |= Toast.others[i].getKind() == 51;
      }
      assertTrue(number);
      // Attacks in 8-frame holds, at most 30 times, stopping early once the enemy dies; if it
      // never dies the enemy-count wait below times out.
      for (int i = 0; i < 30 && !enemy.isDead(); ++i) {
         GameDriver.hold(Canvas.KEY_NUM5, 8);
      }
      GameDriver.waitUntil(() -> Toast.enemyCount == enemies - 1, 5000);
      assertTrue(PlayerCharacter.exp > exp);
      assertTrue(PlayerCharacter.gold > gold);
      // comboCount is private, so it is read by reflection; at least 2 means the hits were
      // chained.
      Field combo = PlayerCharacter.class.getDeclaredField("comboCount");
      combo.setAccessible(true);
      assertTrue(combo.getInt(player()) >= 2);
      assertEquals(1, QuestManager.getValue(1, 25));
   }

   @Test
   public void test02PickupIsCollectedByWalkingOverIt() throws Exception {
      // Waits for any popup from the kill to close so movement keys reach the player.
      GameDriver.waitUntil(() -> !Popup.isOpen(), 5000);
      player().setPixel(240, 420);
      int count = player().countItem(86);
      // Spawns kind 102 holding item 86 at 262 and 420, each shifted left by 8 bits, 22 pixels to
      // the player's right.
      Checker.spawn(102, new int[]{262 << 8, 420 << 8, 0}, 86, true);
      // Three idle frames must not collect it, so the pickup needs contact rather than nearness.
      GameDriver.frames(3);
      assertEquals(count, player().countItem(86));
      GameDriver.hold(Canvas.KEY_NUM6, 3);
      GameDriver.frames(3);
      assertEquals(count + 1, player().countItem(86));
   }

   @Test
   public void test03EnemiesHitBackAndDeathOffersTheMenu() throws Exception {
      // From here enemy hits can lower hp; the wait proves one lands within 10 s before
      // dieAndWaitForMenu finishes the player off.
      GameState.invincible = false;
      int hp = PlayerCharacter.hp;
      Npc enemy = enemy(0);
      player().setPixel(Display.toPixel(enemy.posX) - 12, Display.toPixel(enemy.posY));
      GameDriver.waitUntil(() -> PlayerCharacter.hp < hp, 10000);
      dieAndWaitForMenu();
   }

   @Test
   public void test04ReviveScrollRevivesOnTheSpot() throws Exception {
      assertTrue(PlayerCharacter.hasItem(86));
      // The first 5 moves from menu 42 to menu 43 with the cursor on its first row; the second 5
      // confirms it.
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(43, GameState.menu.menuId);
      assertEquals(0, GameState.menu.cursor);
      GameDriver.press(Canvas.KEY_NUM5);
      assertFalse(player().isDead());
      // Revival restores hp to baseHp, uses up item 86 and keeps the player in scene 1.
      assertEquals(PlayerCharacter.baseHp, PlayerCharacter.hp);
      assertFalse(PlayerCharacter.hasItem(86));
      assertEquals(1, GameState.sceneId);
   }

   @Test
   public void test05WithoutScrollTheUnpaidPurchaseDoesNotRevive() throws Exception {
      // 30 invincible frames let the player recover from the revival before dying again;
      // dieAndWaitForMenu turns invincibility back off.
      GameState.invincible = true;
      GameDriver.frames(30);
      dieAndWaitForMenu();
      // With no item 86 left, confirming only opens a popup, the player stays dead and menu 42
      // returns.
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> Popup.isOpen(), 2000);
      assertTrue(player().isDead());
      GameDriver.waitUntil(() -> GameState.menu.menuId == 42, 5000);
   }

   @Test
   public void test06PenaltyTakesExpAndGoldAndReturnsToTown() throws Exception {
      int exp = PlayerCharacter.exp;
      int gold = PlayerCharacter.gold;
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> WorldTest.state5() && GameState.sceneId == 2, 20000);
      // A tenth of the gold is taken with integer division: 1234 gold leaves 1234 - 123 = 1111;
      // exp may drop or stay.
      assertEquals(gold - gold / 10, PlayerCharacter.gold);
      assertTrue(PlayerCharacter.exp <= exp);
      assertEquals(PlayerCharacter.maxHp, PlayerCharacter.hp);
      assertFalse(player().isDead());
   }

   @Test
   public void test07SkillsSpendMpAndReportWhyTheyFail() throws Exception {
      GameDriver.waitUntil(() -> !Popup.isOpen(), 5000);
      GameDriver.frames(40);
      // In scene 2 key 1 fails and logs text 144.
      GameDriver.press(Canvas.KEY_NUM1);
      assertTrue(messagesContain(144));
      int mp = PlayerCharacter.mp;
      // Key 3 uses skill 2, costing its value 4 in mp and leaving idle time below its value 3.
      GameDriver.press(Canvas.KEY_NUM3);
      assertEquals(mp - Skill.getValue(2, 4), PlayerCharacter.mp);
      assertTrue(player().getIdleTime() < Skill.getValue(2, 3));
      GameDriver.frames(12);
      // Twelve frames later key 9 is refused with text 116; after 40 more frames, with mp at 1, it
      // is refused with text 115 and costs nothing.
      GameDriver.press(Canvas.KEY_NUM9);
      assertTrue(messagesContain(116));
      GameDriver.frames(40);
      PlayerCharacter.mp = 1;
      GameDriver.press(Canvas.KEY_NUM9);
      assertTrue(messagesContain(115));
      assertEquals(1, PlayerCharacter.mp);
   }

   @Test
   public void test08SkillHurtsAnEnemy() throws Exception {
      PlayerCharacter.mp = PlayerCharacter.maxMp;
      // test06 left the player in town, so the field is reached again first.
      toField();
      GameState.invincible = true;
      Npc enemy = enemy(0);
      // Standing 40 pixels off, farther than the 12 to 16 used for melee, so the hp drop comes
      // from the key 1 skill.
      stepNextTo(enemy, 40);
      GameDriver.frames(40);
      int hp = enemy.hp;
      GameDriver.press(Canvas.KEY_NUM1);
      GameDriver.waitUntil(() -> enemy.hp < hp, 3000);
   }

   @Test
   public void test09LevelUpRaisesStatsRefillsAndGivesTheBoxAtFive() throws Exception {
      int attack = PlayerCharacter.baseAttack;
      // hp 1 lets the test see the level-up refill hp to maxHp.
      PlayerCharacter.hp = 1;
      int level = PlayerCharacter.level;
      // Passes the remaining gap divided by 200, plus one: a gap of 1000 passes 1000 / 200 + 1 =
      // 6, and exactly one level is then expected.
      player().addExp((PlayerCharacter.nextLevelExp - PlayerCharacter.exp) / 200 + 1);
      GameDriver.waitUntil(() -> PlayerCharacter.level == level + 1, 3000);
      GameDriver.frames(2);
      assertTrue(PlayerCharacter.baseAttack > attack);
      assertEquals(PlayerCharacter.maxHp, PlayerCharacter.hp);
      assertTrue(messagesContain(108));
      player().giveItem(83, 1);
      int slot = 0;
      // Scans the slots from 0 until item 83 is found.
      while (PlayerCharacter.getSlotItemId(slot) != 83) {
         ++slot;
      }
      player().useSlot(slot);
      // Using it gives five more levels, level + 6 in all, and item 8.
      assertEquals(level + 6, PlayerCharacter.level);
      assertTrue(PlayerCharacter.hasItem(8));
   }
}
