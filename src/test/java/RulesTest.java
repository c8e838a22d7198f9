/*
 * Checks single rules by calling game classes directly inside a started game rather than through
 * play. startGame opens the panel handler, which the handler-stack test expects to find underneath
 * when it is done. Tests that change the bag replace it with a new 96-int array, before or after,
 * so the next test starts with an empty one. The key test's name sorts last under name order; it
 * stops the frame loop and calls update itself, so it must come after every test that needs
 * frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The rules the jobs rest on, run inside a started game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
   private static PlayerCharacter player() {
      return GameState.player;
   }

   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.startToMainMenu();
      WorldTest.newGame();
      GameDriver.closeBoxes();
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertNotNull(Action.current());
   }

   @Test
   public void iniReaderParsesSectionsKeysAndInts() {
      // MENU's entry under the empty key holds "19"; releasing HUD drops its values, so the same
      // lookup then gives null.
      ResourceStore.open("/all.ini");
      ResourceStore store = ResourceStore.getInstance();
      assertEquals("19", store.getSection("MENU").get(""));
      assertEquals("6,1,2,3,4,0,0", store.getValue("HUD", "HEAD"));
      assertNull(store.getSection("NONE"));
      store.release("HUD");
      assertNull(store.getValue("HUD", "HEAD"));
      // Skips the first field and trims the rest: "east, 2,304 ,-1" gives [2, 304, -1]; null input
      // gives null.
      int[] door = ResourceStore.parseInts("east, 2,304 ,-1", 0, ",", 1);
      assertEquals("[2, 304, -1]", java.util.Arrays.toString(door));
      assertNull(ResourceStore.parseInts(null, 0, ",", 0));
      // format turns a backslash-n pair into a newline and null into an empty string.
      assertEquals("a\nb", ResourceStore.format("a\\nb"));
      assertEquals("", ResourceStore.format(null));
      ResourceStore.close();
   }

   /** A handler that records what reaches it and may release itself. */
   private static final class Recorder implements EventHandler {
      /**
       * Boxed type of every action that reaches this handler, in order.
       */
      final Vector types = new Vector();
      boolean releaseOnEvent;

      public boolean onEvent(Action action) {
         this.types.addElement(new Integer(action.getType()));
         // Releasing from inside onEvent tests removal during dispatch.
         if (this.releaseOnEvent) {
            Action.release(this);
         }
         return true;
      }
   }

   @Test
   public void handlerStackDeliversToTheTopThenToAttachedHandlers() {
      // top takes action 7 and releases itself, so 8 reaches bottom, while 9 names target and
      // reaches only it.
      Recorder bottom = new Recorder();
      Recorder top = new Recorder();
      Recorder target = new Recorder();
      EventHandler panel = Action.current();
      Action.setHandler(bottom);
      Action.setHandler(top);
      top.releaseOnEvent = true;
      Action.dispatch(Action.create(7, null));
      Action.dispatch(Action.create(8, null));
      Action.dispatch(Action.create(9, target));
      assertEquals("[7]", top.types.toString());
      assertEquals("[8]", bottom.types.toString());
      assertEquals("[9]", target.types.toString());
      // Setting bottom again brings it to the top; releasing it uncovers the panel handler saved
      // at the start.
      Action.setHandler(bottom);
      assertTrue(Action.current() == bottom);
      Action.release(bottom);
      assertTrue(Action.current() == panel);
   }

   @Test
   public void markupSwitchesColourOnOneDigitAndTakesNoWidth() {
      // A backslash and one digit switch colour and take no width, so the text reads as colour 1,
      // "a", colour 1, "1b", colour 0, as wide as "a1b"; a newline takes none either.
      assertEquals(TextPainter.textWidth("a1b"), TextPainter.textWidth("\\1a\\11b\\0"));
      assertEquals(TextPainter.textWidth("ab"), TextPainter.textWidth("a\nb"));
      TextPainter box = TextPainter.create(null, 10, 0, 100, 20, 3, 2, 20);
      box.setText("abc");
      box.update();
      // With these arguments one update leaves the text at x 8.
      assertEquals(8, box.getX());
   }

   @Test
   public void damageBelowDefenceStillHurtsALittle() {
      int hp = PlayerCharacter.hp = 100;
      // Even zero damage may cost 1 hp; defence + 100 must cost more than 80.
      player().takeDamage(0);
      assertTrue(PlayerCharacter.hp >= hp - 1 && PlayerCharacter.hp <= hp);
      player().takeDamage(PlayerCharacter.defense + 100);
      assertTrue(PlayerCharacter.hp < hp - 80);
   }

   @Test
   public void dropBandsPickFromTheirRanges() {
      // Each of 200 rolls for band 1 must be one of seven listed ids.
      for (int i = 0; i < 200; ++i) {
         int id = Checker.rollDrop(1);
         assertTrue(String.valueOf(id), id == 50 || id == 1 || id == 2 || id == 82 || id == 105 || id == 205 || id == 305);
      }
   }

   @Test
   public void timedBuffsEndAndLastingOnesStay() {
      Buff slow = Buff.create(1);
      Buff lasting = Buff.create(6);
      slow.active = lasting.active = 1;
      slow.activate();
      lasting.activate();
      // Buff 1 is still on 2999 ms later and off at 3000, while buff 6 is still on after 999999.
      slow.update(Display.currentTime + 2999);
      assertEquals(1, slow.active);
      slow.update(Display.currentTime + 3000);
      lasting.update(Display.currentTime + 999999);
      assertEquals(0, slow.active);
      assertEquals(1, lasting.active);
   }

   @Test
   public void fullBagDropsTheItemAndStopsPickupsUntilThereIsRoom() {
      PlayerCharacter.bagSlots = new int[96];
      // Bag pairs are id and count, so 48 single gives fill the 96 ints; giving item 200 then sets
      // bagFullFlag and drops it as one more object in the world.
      for (int i = 0; i < 48; ++i) {
         player().giveItem(100, 1);
      }
      int others = Toast.otherCount;
      player().giveItem(200, 1);
      assertTrue(PlayerCharacter.bagFullFlag);
      assertEquals(others + 1, Toast.otherCount);
      Checker.refresh();
      assertEquals(0, player().countItem(200));
      // Refresh cannot pick it up while full; dropping one from index 0 clears the flag and the
      // next refresh collects it.
      player().dropItem(0, 1);
      assertFalse(PlayerCharacter.bagFullFlag);
      Checker.refresh();
      assertEquals(1, player().countItem(200));
      PlayerCharacter.bagSlots = new int[96];
   }

   @Test
   public void stacksHoldTenAndEmptiedPairsAreCompacted() {
      PlayerCharacter.bagSlots = new int[96];
      // Twenty-five of item 1 split into stacks of 10, 10 and 5, followed by item 2.
      player().giveItem(1, 25);
      player().giveItem(2, 1);
      assertEquals("[1, 10, 1, 10, 1, 5, 2, 1]", java.util.Arrays.toString(java.util.Arrays.copyOf(PlayerCharacter.bagSlots, 8)));
      // Index 2 is the second stack of 10; emptying it shifts later pairs down and marks the freed
      // end -1, 0, and index 2 then holds 5, so asking for 6 fails.
      assertTrue(player().dropItem(2, 10));
      assertEquals("[1, 10, 1, 5, 2, 1, -1, 0]", java.util.Arrays.toString(java.util.Arrays.copyOf(PlayerCharacter.bagSlots, 8)));
      assertFalse(player().dropItem(2, 6));
      PlayerCharacter.bagSlots = new int[96];
   }

   @Test
   public void questsAreReadyWhileTheirGoalsAreMet() {
      QuestManager.player = player();
      player().addQuest(2, false);
      QuestManager.setStatus(2, 4);
      player().giveItem(50, 3);
      // Ready (2) with three of item 50, back to 4 at two; removeQuest takes the quest's items and
      // clears value 25.
      assertEquals(2, QuestManager.getStatus(2));
      player().consumeItem(50, 1);
      assertEquals(4, QuestManager.getStatus(2));
      player().giveItem(50, 1);
      player().removeQuest(2);
      assertEquals(0, player().countItem(50));
      assertEquals(0, QuestManager.getValue(2, 25));
   }

   @Test
   public void gearNeedsTheSlotLevelAndPricesFollowTheCards() {
      PlayerCharacter.bagSlots = new int[96];
      player().giveItem(115, 1);
      // Without the slot level item 115 stays in the bag; owning 84 sets the price rate to 80 and
      // 85 to 50.
      player().equipItem(115);
      assertEquals(1, player().countItem(115));
      assertEquals(100, player().getPriceRate());
      player().giveItem(84, 1);
      assertEquals(80, player().getPriceRate());
      player().giveItem(85, 1);
      assertEquals(50, player().getPriceRate());
      PlayerCharacter.bagSlots = new int[96];
   }

   @Test
   public void saveIsNotReplayedForANewGame() {
      // After refresh load returns data, but not while loadPending is set.
      player().refresh();
      assertNotNull(SaveManager.load());
      GameState.loadPending = true;
      assertNull(SaveManager.load());
      GameState.loadPending = false;
   }

   @Test
   public void zKeyEdgesLastOneFrameAndMapTheKeypad() throws Exception {
      // Stops the frame loop and sleeps 200 ms so state changes only in the update calls made
      // here.
      Display.running = false;
      Thread.sleep(200);
      GameState game = GameDriver.game;
      game.keyPressed(Canvas.KEY_NUM2);
      game.keyPressed(GameDriver.LEFT);
      game.update();
      // Key 2 maps to 8 and left to 3; both are pressed on this update and 8 is held. getKey reads
      // 3 without consuming it, and pollKey consumes it, giving -1 next.
      assertTrue(Display.isKeyPressed(8) && Display.isKeyPressed(3) && Display.isKeyHeld(8));
      assertEquals(3, Display.getKey());
      assertEquals(3, Display.pollKey());
      assertEquals(-1, Display.pollKey());
      assertEquals(3, Display.getKey());
      game.update();
      // A second update turns 8 from pressed into just held.
      assertFalse(Display.isKeyPressed(8));
      assertTrue(Display.isKeyHeld(8));
      game.keyReleased(Canvas.KEY_NUM2);
      // Releasing 2 while pressing left soft (18) and star (16) shows all three edges on one
      // update.
      game.keyPressed(GameDriver.LEFT_SOFT);
      game.keyPressed(Canvas.KEY_STAR);
      game.update();
      assertTrue(Display.isKeyReleased(8) && Display.isKeyPressed(18) && Display.isKeyPressed(16));
      assertFalse(Display.isKeyHeld(8));
   }
}
