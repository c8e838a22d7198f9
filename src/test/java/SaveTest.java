/*
 * Plays a save-and-load round trip against the running game, using key presses and direct calls on
 * its static state. The class setup starts at the main menu, requires that no save exists, and
 * enters a new game. The tests run in name order, so the second starts in play where the first
 * left it after continuing. The first builds up level, items, gold and a quest, saves at the save
 * point, and compares snapshot and bag, taken just before the save, with the values after the
 * load.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Saving at the save point, continuing, and a new game over a save. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
   private static int[] snapshot;
   private static int[] bag;

   private static PlayerCharacter player() {
      return GameState.player;
   }

   /** The bag's occupied pairs, empty ones as 0, 0. */
   private static int[] bag() {
      // Clones the live slot array so the zeroing below leaves the player's bag untouched. Each
      // even index and the one after it form a pair. A pair whose first value is 0 or below, or
      // whose second is 0, becomes 0, 0, so {5, 0, 7, 2} turns into {0, 0, 7, 2}.
      int[] pairs = PlayerCharacter.bagSlots.clone();
      for (int i = 0; i < pairs.length; i += 2) {
         if (pairs[i] <= 0 || pairs[i + 1] == 0) {
            pairs[i] = pairs[i + 1] = 0;
         }
      }
      return pairs;
   }

   private static int[] state() {
      // Ten values in a fixed order, compared element by element; the quest flag becomes 1 or 0 so
      // it fits the int array.
      return new int[]{PlayerCharacter.level, PlayerCharacter.exp, PlayerCharacter.baseHp, PlayerCharacter.baseMp, PlayerCharacter.baseAttack,
            PlayerCharacter.gold, PlayerCharacter.getArmorSlot(0), PlayerCharacter.getSlotLevel(1), PlayerCharacter.getSkillSlot(0)[1],
            PlayerCharacter.hasQuest(3) ? 1 : 0};
   }

   /** From play back to the title through the in-game menu. */
   private static void toTitle() throws Exception {
      // Opens the in-game menu with the left soft key and selects entry 2. It then presses 2 and 5
      // on the box that follows and waits, with a limit of 20000, for menuId 0.
      GameDriver.closeBoxes();
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.pressUntil(Canvas.KEY_NUM8, () -> GameState.menu.cursor == 2);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.type(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> GameState.menu.menuId == 0, 20000);
      GameDriver.frames(2);
   }

   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.startToMainMenu();
      assertTrue(GameState.noSave);
      WorldTest.newGame();
   }

   @Test
   public void test01SaveAtTheSavePointAndContinue() throws Exception {
      player().giveItem(1, 7);
      player().giveItem(105, 1);
      player().giveItem(16, 1);
      PlayerCharacter.gold = 12345;
      player().addExp(30);
      GameDriver.waitUntil(() -> PlayerCharacter.level > 1, 3000);
      int slot = 0;
      // The slot index of item 16 is not fixed, so the loop finds where giveItem put it.
      while (PlayerCharacter.getSlotItemId(slot) != 16) {
         ++slot;
      }
      player().useSlot(slot);
      player().equipItem(105);
      player().addQuest(3, true);
      QuestManager.setStatus(3, 4);
      player().giveItem(91, 1);
      // Uses whatever now sits at that same slot index after item 91 was given.
      player().useSlot(slot);
      MonsterCharacter savePoint = (MonsterCharacter) Toast.npcs[0];
      // Stands the player 16 pixels below the first NPC, which the code casts to a
      // MonsterCharacter, so that 5 opens menu 4.
      player().setPixel(Display.toPixel(savePoint.posX), Display.toPixel(savePoint.posY) + 16);
      GameDriver.closeBoxes();
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(4, GameState.menu.menuId);
      player().silentSave = false;
      // Captured while menu 4 is open and before the second 5 confirms, so the values compared
      // later are the ones the save wrote.
      snapshot = state();
      bag = bag();
      GameDriver.press(Canvas.KEY_NUM5);
      assertTrue(Popup.isOpen());
      assertTrue(GameState.hasSaveData());
      toTitle();
      // Once save data exists, the title's item at index 1 must exist and be enabled.
      assertTrue(((MenuItem[]) field("items")).length > 1 && ((MenuItem[]) field("items"))[1].enabled);
      GameDriver.pressUntil(Canvas.KEY_NUM6, () -> GameState.menu.cursor == 1);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> WorldTest.state5(), 20000);
      assertArrayEquals(snapshot, state());
      assertArrayEquals(bag, bag());
   }

   private static Object field(String name) throws Exception {
      java.lang.reflect.Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(GameState.menu);
   }

   @Test
   public void test02NewGameOverASaveAsksAndStartsFresh() throws Exception {
      // Starts in play, where the first test left the game after continuing.
      toTitle();
      GameDriver.pressUntil(Canvas.KEY_NUM4, () -> GameState.menu.cursor == 0);
      GameDriver.press(Canvas.KEY_NUM5);
      // With a save present, selecting entry 0 opens menu 7 with cursor 1. 2 moves to 0 and 5
      // confirms, after which every value below must be back at its new-game default.
      assertEquals(7, GameState.menu.menuId);
      assertEquals(1, GameState.menu.cursor);
      GameDriver.type(Canvas.KEY_NUM2, Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> WorldTest.state5(), 20000);
      assertEquals(1, PlayerCharacter.level);
      assertEquals(5000, PlayerCharacter.gold);
      assertEquals(0, player().countItem(1));
      assertFalse(PlayerCharacter.hasQuest(3));
      assertNull(PlayerCharacter.getQuestIds());
      assertEquals(1, QuestManager.getStatus(3));
   }
}
