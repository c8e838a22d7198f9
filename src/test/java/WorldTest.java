/*
 * Plays the world part of the game by key presses within one running session. It covers a new game
 * in the town, walking into walls and the map edge, doors between two scenes, a return to the
 * title and a fresh start, cheat sequences, and the HUD drawn into an offscreen image. Tests run
 * in name order, each continuing where the previous one left the player. The package-visible
 * helpers state, state5, newGame and walkUntilScene are also called from SaveTest, and state 5 is
 * the value the waits use to tell that play has resumed.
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

/** The world jobs: a new game, walking, doors, the HUD and the way back to the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
   /**
    * Reads GameState's private static state by reflection, hence the null object.
    */
   static int state() throws Exception {
      Field field = GameState.class.getDeclaredField("state");
      field.setAccessible(true);
      return field.getInt(null);
   }

   static int pixelX() {
      return Display.toPixel(GameState.player.posX);
   }

   static int pixelY() {
      return Display.toPixel(GameState.player.posY);
   }

   /** From the main menu: New game, through loading, into the town, past its entry event. */
   static void newGame() throws Exception {
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> state5(), 20000);
      GameDriver.waitUntil(() -> Popup.isOpen(), 5000);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> !Effects.isActive(), 5000);
   }

   /**
    * Turns a failed reflective read into false so waits get a plain boolean.
    */
   static boolean state5() {
      try {
         return state() == 5;
      } catch (Exception e) {
         return false;
      }
   }

   /** Walks with keyCode held until the scene has changed to scene. */
   static void walkUntilScene(int keyCode, int scene) throws Exception {
      GameDriver.game.keyPressed(keyCode);
      GameDriver.waitUntil(() -> GameState.sceneId == scene, 10000);
      GameDriver.game.keyReleased(keyCode);
      GameDriver.waitUntil(() -> state5(), 10000);
      GameDriver.frames(2);
   }

   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.startToMainMenu();
   }

   /**
    * A new game places the player in scene 2, of type 0, at pixel 160, 176, with left soft key 36.
    */
   @Test
   public void test01NewGameStartsInTheTown() throws Exception {
      newGame();
      assertEquals(2, GameState.sceneId);
      assertEquals(0, GameState.sceneType);
      assertEquals(160, pixelX());
      assertEquals(176, pixelY());
      Field left = GameState.class.getDeclaredField("leftSoftKey");
      left.setAccessible(true);
      assertEquals(36, left.getInt(null));
   }

   /**
    * Holding LEFT must stop at x 24 with y unchanged. A short hold up must lower y while keeping
    * the camera at or above 0.
    */
   @Test
   public void test02WalkingStopsAtWallsAndTheEdge() throws Exception {
      int y = pixelY();
      GameDriver.hold(GameDriver.LEFT, 40);
      assertEquals(24, pixelX());
      assertEquals(y, pixelY());
      GameDriver.hold(Canvas.KEY_NUM2, 6);
      assertTrue(pixelY() < y);
      assertTrue(SpriteLayer.cameraY(0) >= 0);
   }

   /**
    * From 100, 180, a long hold up must stop with x unchanged, y in tile row 10, and a spot
    * isBlocked reports as open.
    */
   @Test
   public void test03WallStopsThePlayerOnHisTileCentre() throws Exception {
      GameState.player.setPixel(100, 180);
      GameDriver.hold(Canvas.KEY_NUM2, 20);
      assertEquals(100, pixelX());
      assertEquals(10, pixelY() / TileMap.tileSize);
      assertFalse(TileMap.isBlocked(pixelX(), pixelY(), 5));
   }

   /**
    * Walking right from x 280 in the town enters scene 1 at x 40. Walking left from 40, 232 there
    * returns to the town at x 280.
    */
   @Test
   public void test04DoorsJoinTheTownAndTheField() throws Exception {
      GameState.player.setPixel(280, 176);
      walkUntilScene(Canvas.KEY_NUM6, 1);
      assertEquals(1, GameState.sceneType);
      assertEquals(40, pixelX());
      GameState.player.setPixel(40, 232);
      walkUntilScene(Canvas.KEY_NUM4, 2);
      assertEquals(280, pixelX());
      assertEquals(0, GameState.sceneType);
   }

   /**
    * The in-game menu may be menuId 1 or 2. Entry 2 opens menu 38, which 8 then 5 answer, and back
    * at the title the player is null and state is 3.
    */
   @Test
   public void test05BackToTheTitleAndANewGameAgain() throws Exception {
      GameDriver.closeBoxes();
      GameDriver.press(GameDriver.LEFT_SOFT);
      assertTrue(GameState.menu.menuId == 1 || GameState.menu.menuId == 2);
      GameDriver.pressUntil(Canvas.KEY_NUM8, () -> GameState.menu.cursor == 2);
      GameDriver.press(Canvas.KEY_NUM5);
      assertEquals(38, GameState.menu.menuId);
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      GameDriver.waitUntil(() -> GameState.menu.menuId == 0, 20000);
      assertEquals(null, GameState.player);
      assertEquals(3, state());
      GameDriver.press(Canvas.KEY_NUM5);
      // Menu 7 appears only in some runs, such as when a save exists, so it is answered only then.
      if (GameState.menu.menuId == 7) {
         GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      }
      GameDriver.waitUntil(() -> state5(), 20000);
      assertNotNull(GameState.player);
      assertEquals(160, pixelX());
   }

   @Test
   public void test06CheatSequencesToggleTheFlagsInPlay() throws Exception {
      // Each cheat is *, n, #, n in play: 1 flips invincible, 2 sets noClip, and 5 sets gold to
      // 9999999 with cheatGold cleared again within two frames.
      GameDriver.type(Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_POUND, Canvas.KEY_NUM1);
      assertTrue(GameState.invincible);
      GameDriver.type(Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_POUND, Canvas.KEY_NUM2);
      assertTrue(GameState.noClip);
      GameDriver.type(Canvas.KEY_STAR, Canvas.KEY_NUM5, Canvas.KEY_POUND, Canvas.KEY_NUM5);
      GameDriver.frames(2);
      assertEquals(9999999, PlayerCharacter.gold);
      assertFalse(GameState.cheatGold);
      GameDriver.type(Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_POUND, Canvas.KEY_NUM1);
      assertFalse(GameState.invincible);
   }

   /** Counts the pixels of colour rgb in row y from x 0 to 239. */
   private static int count(javax.microedition.lcdui.Image image, int y, int rgb) {
      int[] row = new int[240];
      image.getRGB(row, 0, 240, 0, y, 240, 1);
      int n = 0;
      for (int i = 0; i < row.length; ++i) {
         // Masks off alpha so only the RGB value is compared.
         n += (row[i] & 0xFFFFFF) == rgb ? 1 : 0;
      }
      return n;
   }

   @Test
   public void test07HudBarsFollowThePlayersValues() throws Exception {
      // Stopping the display loop and sleeping lets its thread leave the frame it is drawing, so
      // the HUD is drawn only into the test image.
      Display.running = false;
      Thread.sleep(200);
      PlayerCharacter.hp = PlayerCharacter.baseHp / 2;
      PlayerCharacter.mp = PlayerCharacter.baseMp / 4;
      javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
      Display.graphics = image.getGraphics();
      HudRenderer.drawHud();
      // Half hp must give 50 red pixels in row 11 and a quarter mp 25 blue pixels in row 21, which
      // matches bars 100 pixels wide.
      assertEquals(50, count(image, 11, 0xDC2828));
      assertEquals(25, count(image, 21, 0x285AE6));
      // The map dot sits at 195 plus x/16 and 19 plus y/16; a player at 160, 176 would give 205,
      // 30.
      int dotX = 195 + (pixelX() >> 4);
      int dotY = 19 + (pixelY() >> 4);
      int[] dot = new int[1];
      image.getRGB(dot, 0, 1, dotX, dotY, 1, 1);
      int colour = dot[0] & 0xFFFFFF;
      // Either colour passes; the hex string is the failure message.
      assertTrue(Integer.toHexString(colour), colour == 0x00FF00 || colour == 0x27DBEF);
   }
}
