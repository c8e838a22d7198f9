/*
 * Drives the title screens of a freshly started MIDlet by key presses, checking private fields of
 * MenuScreen and GameState through reflection. The tests run in name order and share one game,
 * each starting on the menu the previous one left, mostly menuId 0. The last test ends the MIDlet,
 * so it must stay last. Several tests rely on the carousel cursor wrapping at both ends.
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

/** The title jobs, played from the start of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenusTest {
   /**
    * Maps each entry of the menu's private items array to its itemId, in array order.
    */
   private static int[] itemIds() throws Exception {
      Field field = MenuScreen.class.getDeclaredField("items");
      field.setAccessible(true);
      MenuItem[] items = (MenuItem[]) field.get(GameState.menu);
      int[] ids = new int[items.length];
      for (int i = 0; i < ids.length; ++i) {
         ids[i] = items[i].itemId;
      }
      return ids;
   }

   /**
    * Reads one private boolean of the current menu; getBoolean throws if the named field is not a
    * boolean.
    */
   private static boolean flag(String name) throws Exception {
      Field field = MenuScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.getBoolean(GameState.menu);
   }

   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.start();
   }

   /**
    * The first screen is menuId 47 with cursor 1. Moving to 0 and confirming closes it with sound
    * on, and a further 5 after 30 frames reaches the main menu with six items.
    */
   @Test
   public void test01StartSoundPromptTitleAndMainMenu() throws Exception {
      GameDriver.waitUntil(() -> GameState.menu.menuId == 47, 20000);
      GameDriver.frames(2);
      assertEquals(1, GameState.menu.cursor);
      GameDriver.press(Canvas.KEY_NUM4);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> GameState.menu.menuId == -1, 5000);
      assertTrue(GameState.soundEnabled);
      GameDriver.frames(30);
      assertTrue(Resources.loadImage(1) != null);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> GameState.menu.menuId == 0, 5000);
      GameDriver.frames(2);
      assertEquals("[200, 208, 202, 203, 204, 205]", java.util.Arrays.toString(itemIds()));
   }

   @Test
   public void test02CursorMovesAndContinueIsDisabledWithoutSave() throws Exception {
      assertEquals(0, GameState.menu.cursor);
      GameDriver.press(Canvas.KEY_NUM6);
      assertEquals(1, GameState.menu.cursor);
      GameDriver.press(GameDriver.RIGHT);
      assertEquals(2, GameState.menu.cursor);
      GameDriver.press(GameDriver.LEFT);
      GameDriver.press(Canvas.KEY_NUM2);
      assertEquals(0, GameState.menu.cursor);
      GameDriver.press(GameDriver.UP);
      assertEquals(5, GameState.menu.cursor);
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
      assertEquals(1, GameState.menu.cursor);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.frames(5);
      assertEquals(0, GameState.menu.menuId);
      assertEquals(3, stateOf());
   }

   /** Moves the carousel's cursor to item index. */
   private static void cursorTo(int index) throws Exception {
      // Presses 6 until the cursor equals index, relying on the wrap to get there from any
      // position.
      GameDriver.pressUntil(Canvas.KEY_NUM6, () -> GameState.menu.cursor == index);
   }

   /**
    * state is static, so the reflective read passes null as the object.
    */
   private static int stateOf() throws Exception {
      Field field = GameState.class.getDeclaredField("state");
      field.setAccessible(true);
      return field.getInt(null);
   }

   /**
    * Entry 2 turns on confirmMode. Each 5 flips soundEnabled, so two presses restore it, and the
    * right soft key leaves.
    */
   @Test
   public void test03SoundSettingShowsAndTogglesTheSound() throws Exception {
      cursorTo(2);
      GameDriver.press(Canvas.KEY_NUM5);
      assertTrue(flag("confirmMode"));
      boolean before = GameState.soundEnabled;
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(!before, GameState.soundEnabled);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(before, GameState.soundEnabled);
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertFalse(flag("confirmMode"));
      assertEquals(0, GameState.menu.menuId);
   }

   /**
    * Four pages with wrap: three presses of 6 go from page 0 to 3, a fourth returns to 0, and 4
    * from page 0 goes back to 3.
    */
   @Test
   public void test04HelpTurnsFourPages() throws Exception {
      cursorTo(3);
      GameDriver.press(Canvas.KEY_NUM5);
      assertTrue(flag("pageMode"));
      Field page = MenuScreen.class.getDeclaredField("pageIndex");
      page.setAccessible(true);
      GameDriver.type(Canvas.KEY_NUM6, Canvas.KEY_NUM6, Canvas.KEY_NUM6);
      assertEquals(3, page.getInt(GameState.menu));
      GameDriver.press(Canvas.KEY_NUM6);
      assertEquals(0, page.getInt(GameState.menu));
      GameDriver.press(Canvas.KEY_NUM4);
      assertEquals(3, page.getInt(GameState.menu));
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertFalse(flag("pageMode"));
   }

   /**
    * Entry 4 turns on textMode; the two frames let infoText hold its text before it is compared
    * with string 401.
    */
   @Test
   public void test05AboutShowsTheAboutText() throws Exception {
      cursorTo(4);
      GameDriver.press(Canvas.KEY_NUM5);
      assertTrue(flag("textMode"));
      GameDriver.frames(2);
      Field info = MenuScreen.class.getDeclaredField("infoText");
      info.setAccessible(true);
      assertEquals(Resources.getString(401), ((TextPainter) info.get(GameState.menu)).getText());
      GameDriver.press(GameDriver.RIGHT_SOFT);
      assertFalse(flag("textMode"));
   }

   /**
    * Typing *, 0, #, 0 on the main menu flips showFps, so the same sequence twice restores it.
    */
   @Test
   public void test06DebugSequenceTogglesTheFpsDisplay() throws Exception {
      Field showFps = GameState.class.getDeclaredField("showFps");
      showFps.setAccessible(true);
      assertFalse(showFps.getBoolean(null));
      GameDriver.type(Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM0);
      assertTrue(showFps.getBoolean(null));
      GameDriver.type(Canvas.KEY_STAR, Canvas.KEY_NUM0, Canvas.KEY_POUND, Canvas.KEY_NUM0);
      assertFalse(showFps.getBoolean(null));
   }

   /**
    * Exit opens menu 40 with cursor 1, and confirming there returns to menu 0. The second time, 8
    * moves the cursor before 5 goes straight to keyPressed, and the test waits for Display.running
    * to turn false.
    */
   @Test
   public void test07ExitAsksAndYesEndsTheMidlet() throws Exception {
      cursorTo(5);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(40, GameState.menu.menuId);
      assertEquals(1, GameState.menu.cursor);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(0, GameState.menu.menuId);
      cursorTo(5);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(40, GameState.menu.menuId);
      GameDriver.press(Canvas.KEY_NUM8);
      GameDriver.game.keyPressed(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> !Display.running, 5000);
   }
}
