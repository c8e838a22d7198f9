/*
 * Plays the town's NPCs, quests and item panel through key presses, reading the panel's private
 * page and rows by reflection to tell which screen is showing. The tests run in name order on one
 * game started in startGame and share its bag, gold and quest state. Each test ends with closeAll
 * so the next talk or openBag starts from free movement. Helpers build on each other: buy talks to
 * NPC 2, goes to page 5, then calls selectItem and amount, while openBag goes from page 12 to page
 * 3. Gold changes are checked against Checker.getItemValue fields 16 and 17.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** NPCs, quests and the panel: bag, use, equip, sell, drop, buy, craft and the return scroll. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PanelsTest {
   private static PlayerCharacter player() {
      return GameState.player;
   }

   private static PlayerData panel() {
      // Read from the world on each call.
      return GameState.world.getPlayerData();
   }

   private static int page() throws Exception {
      // page is private in PlayerData; its number identifies the open screen, such as 3 for the
      // bag, 5 for the shop and 10 for quests.
      Field field = PlayerData.class.getDeclaredField("page");
      field.setAccessible(true);
      return field.getInt(panel());
   }

   /** Stands under NPC index and presses 5. */
   private static void talk(int index) throws Exception {
      MonsterCharacter npc = (MonsterCharacter) Toast.npcs[index];
      // Places the player 16 pixels below the NPC and waits 2 frames for the position to take
      // effect before pressing 5.
      player().setPixel(Display.toPixel(npc.posX), Display.toPixel(npc.posY) + 16);
      GameDriver.frames(2);
      GameDriver.press(Canvas.KEY_NUM5);
   }

   /** Closes menus, the panel and boxes. */
   private static void closeAll() throws Exception {
      // Right soft backs out one level per press; more than five presses means a screen that never
      // closes, and the message names the handler, menu and page.
      for (int i = 0; Action.current() != null; ++i) {
         assertTrue("stuck in " + Action.current() + " menu " + GameState.menu.menuId + " page " + page(), i < 5);
         GameDriver.press(GameDriver.RIGHT_SOFT);
      }
      // Boxes and scene events also take input, so they are cleared after the handlers.
      GameDriver.closeBoxes();
   }

   /** Moves the panel's cursor to the row whose item is id, and selects it. */
   private static void selectItem(int id) throws Exception {
      // Steps down at most 60 rows until the row's first value is id, and asserts it was reached
      // before selecting.
      for (int i = 0; i < 60 && panel().getValues()[0] != id; ++i) {
         GameDriver.press(Canvas.KEY_NUM8);
      }
      assertEquals(id, panel().getValues()[0]);
      GameDriver.press(Canvas.KEY_NUM5);
   }

   /** In the amount menu, picks amount and confirms. */
   private static void amount(int amount) throws Exception {
      // Menu 50 is the amount picker; its items array is private, so the cursor row's value is
      // read by reflection while 6 is pressed, at most 60 times through pressUntil.
      assertEquals(50, GameState.menu.menuId);
      Field items = MenuScreen.class.getDeclaredField("items");
      items.setAccessible(true);
      GameDriver.pressUntil(Canvas.KEY_NUM6, () -> {
         try {
            return ((MenuItem[]) items.get(GameState.menu))[GameState.menu.cursor].value == amount;
         } catch (IllegalAccessException e) {
            throw new AssertionError(e);
         }
      });
      GameDriver.press(Canvas.KEY_NUM5);
   }

   /** Buys amount of id at the town's shop NPC. */
   private static void buy(int id, int amount) throws Exception {
      closeAll();
      // NPC 2 opens menu 33, whose first entry leads to page 5, the buying list.
      talk(2);
      assertEquals(33, GameState.menu.menuId);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.frames(2);
      assertEquals(5, page());
      selectItem(id);
      amount(amount);
   }

   /** Opens the bag from the right soft key. */
   private static void openBag() throws Exception {
      closeAll();
      // With nothing open, right soft shows page 12, whose first entry opens page 3.
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertEquals(12, page());
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(3, page());
   }

   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.startToMainMenu();
      WorldTest.newGame();
   }

   @Test
   public void test01EachNpcOffersWhatItHas() throws Exception {
      // NPC index to menu id: 0 opens 4, 2 opens 33, 3 opens 5, 4 opens 6, and 5 opens page 12
      // with 4 rows.
      talk(0);
      assertEquals(4, GameState.menu.menuId);
      closeAll();
      talk(2);
      assertEquals(33, GameState.menu.menuId);
      closeAll();
      talk(3);
      assertEquals(5, GameState.menu.menuId);
      closeAll();
      talk(4);
      assertEquals(6, GameState.menu.menuId);
      closeAll();
      talk(5);
      assertEquals(12, page());
      // A null values array counts as no rows.
      assertEquals(4, panel().getValues() == null ? 0 : countRows());
      closeAll();
      // NPC 6 opens no handler. NPC 7's key is held rather than pressed so the player's state can
      // be checked as 3 while 5 is down, and no handler opens there either.
      talk(6);
      assertEquals(null, Action.current());
      MonsterCharacter plain = (MonsterCharacter) Toast.npcs[7];
      player().setPixel(Display.toPixel(plain.posX), Display.toPixel(plain.posY) + 16);
      GameDriver.frames(2);
      GameDriver.game.keyPressed(Canvas.KEY_NUM5);
      GameDriver.frames(2);
      assertEquals(3, player().state);
      GameDriver.game.keyReleased(Canvas.KEY_NUM5);
      assertEquals(null, Action.current());
   }

   private static int countRows() throws Exception {
      Field rows = PlayerData.class.getDeclaredField("rows");
      rows.setAccessible(true);
      return ((java.util.Vector) rows.get(panel())).size();
   }

   @Test
   public void test02QuestIsAcceptedProgressesAndIsHandedIn() throws Exception {
      // NPC 1 shows page 10 with quest 1 first; 5 accepts it at status 4, and its name text ends
      // the first quest message and appears in the first HUD message.
      talk(1);
      assertEquals(10, page());
      assertEquals(1, panel().getValues()[0]);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(4, QuestManager.getStatus(1));
      assertTrue(PlayerCharacter.questMessages[0].endsWith(Resources.getString(QuestManager.getValue(1, 0))));
      assertTrue(HudRenderer.messages[0].indexOf(Resources.getString(QuestManager.getValue(1, 0))) >= 0);
      closeAll();
      // While the quest is in progress, talking again only shows a popup.
      talk(1);
      assertTrue(Popup.isOpen());
      closeAll();
      QuestManager.player = player();
      // Value 25 is set to 1, then 2, saving after each; status 2 means ready.
      for (int kill = 0; kill < 2; ++kill) {
         QuestManager.setValue(1, 25, kill + 1);
         QuestManager.save();
      }
      assertEquals(2, QuestManager.getStatus(1));
      int exp = PlayerCharacter.exp;
      // Hand-in goes through the right soft menu's third entry to page 10; 5 sets status 16,
      // removes the quest and adds exp.
      GameDriver.press(GameDriver.RIGHT_SOFT);
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals(10, page());
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(16, QuestManager.getStatus(1));
      assertFalse(PlayerCharacter.hasQuest(1));
      assertTrue(PlayerCharacter.exp > exp);
      closeAll();
   }

   @Test
   public void test03ItemQuestTakesItsItemsWhenHandedIn() throws Exception {
      talk(1);
      // With quest 1 done, quest 2 heads NPC 1's list.
      assertEquals(2, panel().getValues()[0]);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(4, QuestManager.getStatus(2));
      closeAll();
      // Three of item 50 makes quest 2 ready at once.
      player().giveItem(50, 3);
      assertEquals(2, QuestManager.getStatus(2));
      talk(1);
      assertTrue(Popup.isOpen());
      closeAll();
      GameDriver.press(GameDriver.RIGHT_SOFT);
      // Same route as quest 1 with a second 5 to confirm; handing in takes all three items.
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5, Canvas.KEY_NUM5);
      assertEquals(16, QuestManager.getStatus(2));
      assertEquals(0, player().countItem(50));
      closeAll();
   }

   @Test
   public void test04BuyUseSellAndDrop() throws Exception {
      int gold = PlayerCharacter.gold;
      buy(1, 3);
      // Each unit costs field 17: if it were 20, three would cost 60.
      assertEquals(gold - 3 * Checker.getItemValue(1, 17), PlayerCharacter.gold);
      assertEquals(3, player().countItem(1));
      // hp 10 leaves room to heal; menu 30 is the item's use menu, after which hp is 60 and two of
      // the three remain.
      PlayerCharacter.hp = 10;
      openBag();
      selectItem(1);
      assertEquals(30, GameState.menu.menuId);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(60, PlayerCharacter.hp);
      assertEquals(2, player().countItem(1));
      closeAll();
      talk(2);
      // NPC 2's second entry opens page 3 for selling; one sold adds field 16 once.
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      GameDriver.frames(2);
      assertEquals(3, page());
      gold = PlayerCharacter.gold;
      selectItem(1);
      amount(1);
      assertEquals(gold + Checker.getItemValue(1, 16), PlayerCharacter.gold);
      openBag();
      selectItem(1);
      // The second row of the item's menu leads to the amount picker and drops the last one.
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      amount(1);
      assertEquals(0, player().countItem(1));
      closeAll();
   }

   @Test
   public void test05EquipNeedsTheSlotLevelAndChangesStats() throws Exception {
      buy(105, 1);
      openBag();
      // Item 105 opens menu 31, but confirming leaves armour slot 0 on item 100 until buying item
      // 16 raises slot 1's level to 1.
      selectItem(105);
      assertEquals(31, GameState.menu.menuId);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(100, PlayerCharacter.getArmorSlot(0));
      buy(16, 1);
      assertEquals(1, PlayerCharacter.getSlotLevel(1));
      int defense = PlayerCharacter.defense;
      openBag();
      selectItem(105);
      GameDriver.press(Canvas.KEY_NUM5);
      // Now 105 equips, defence rises and the replaced item 100 goes back into the bag.
      assertEquals(105, PlayerCharacter.getArmorSlot(0));
      assertTrue(PlayerCharacter.defense > defense);
      assertEquals(1, player().countItem(100));
      closeAll();
   }

   @Test
   public void test06BookRaisesASkillAndDiscountAndRefusals() throws Exception {
      buy(91, 1);
      openBag();
      selectItem(91);
      // Item 91 raises skill 1 to level 2.
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(2, PlayerCharacter.getSkillLevel(1));
      closeAll();
      player().giveItem(84, 1);
      int gold = PlayerCharacter.gold;
      buy(2, 1);
      // Owning item 84 cuts the price to 80 percent: a field 17 of 50 charges 50 * 80 / 100 = 40.
      assertEquals(gold - Checker.getItemValue(2, 17) * 80 / 100, PlayerCharacter.gold);
      PlayerCharacter.gold = 10;
      // With 10 gold, buying item 5 is refused and nothing changes.
      buy(5, 1);
      assertEquals(10, PlayerCharacter.gold);
      assertEquals(0, player().countItem(5));
      PlayerCharacter.gold = 100000;
      // Item 115 is given 48 times before the purchase of 205, which is then expected to leave
      // both bag and gold untouched.
      for (int id = 100; id < 148; ++id) {
         player().giveItem(115, 1);
      }
      buy(205, 1);
      assertEquals(0, player().countItem(205));
      assertEquals(100000, PlayerCharacter.gold);
      closeAll();
   }

   @Test
   public void test07CraftTakesMaterialsAndGold() throws Exception {
      // A fresh 96-int bag clears what earlier tests left.
      PlayerCharacter.bagSlots = new int[96];
      player().giveItem(50, 3);
      int gold = PlayerCharacter.gold = 1000;
      talk(5);
      // NPC 5's fourth entry opens page 13; 5 picks the recipe and menu 37 confirms it, taking
      // three of item 50 and 100 gold.
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals(13, page());
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(37, GameState.menu.menuId);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(0, player().countItem(50));
      assertEquals(gold - 100, PlayerCharacter.gold);
      assertTrue(Popup.isOpen());
      closeAll();
   }

   @Test
   public void test08ReturnScrollIsRefusedInTownAndTakesTheFeeInTheField() throws Exception {
      player().giveItem(7, 1);
      openBag();
      selectItem(7);
      // In town item 7 is refused with a popup and kept.
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(1, player().countItem(7));
      assertTrue(Popup.isOpen());
      closeAll();
      player().setPixel(280, 176);
      // In scene 1 the same item brings the player to scene 2, costing its field 17 in gold while
      // the count stays at 1.
      WorldTest.walkUntilScene(Canvas.KEY_NUM6, 1);
      int gold = PlayerCharacter.gold;
      openBag();
      selectItem(7);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> WorldTest.state5() && GameState.sceneId == 2, 20000);
      assertEquals(gold - Checker.getItemValue(7, 17), PlayerCharacter.gold);
      assertEquals(1, player().countItem(7));
      assertNotNull(player());
   }
}
