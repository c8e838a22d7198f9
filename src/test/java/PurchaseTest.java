/*
 * Drives the paid shop, menu 44, from the in-game menu and reads the resulting popup's private
 * text by reflection. Inventory.confirmed decides whether an offer counts as paid; the unpaid test
 * leaves it alone, and the paid test sets it around a single purchase and clears it in finally. No
 * method order is fixed, so gold is compared only with its value at the start of each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** The offers reach the billing stand-in; unpaid grants nothing, paid (set here) grants the code's reward. */
public class PurchaseTest {
   private static String popupText() throws Exception {
      // The private text of Popup.current.
      Field text = Popup.class.getDeclaredField("text");
      text.setAccessible(true);
      return (String) text.get(Popup.current);
   }

   /** Opens the paid shop (menu 44) from the in-game menu and picks item index. */
   private static void buyFromPaidShop(int index) throws Exception {
      GameDriver.closeBoxes();
      // Left soft, down and 5 reach menu 44; down is then pressed until the cursor sits on index.
      GameDriver.press(GameDriver.LEFT_SOFT);
      GameDriver.type(Canvas.KEY_NUM8, Canvas.KEY_NUM5);
      assertEquals(44, GameState.menu.menuId);
      GameDriver.pressUntil(Canvas.KEY_NUM8, () -> GameState.menu.cursor == index);
      GameDriver.press(Canvas.KEY_NUM5);
      GameDriver.frames(2);
   }

   @BeforeClass
   public static void startGame() throws Exception {
      GameDriver.startToMainMenu();
      WorldTest.newGame();
   }

   @Test
   public void unpaidOffersEndInRefusalsAndGrantNothing() throws Exception {
      int gold = PlayerCharacter.gold;
      buyFromPaidShop(0);
      // Unpaid offer 0 ends with text 205 and offer 2 with text 152, granting no gold and none of
      // items 83, 81 or 85.
      assertEquals(Resources.getString(205), popupText());
      buyFromPaidShop(2);
      assertEquals(Resources.getString(152), popupText());
      assertEquals(gold, PlayerCharacter.gold);
      assertEquals(0, GameState.player.countItem(83) + GameState.player.countItem(81) + GameState.player.countItem(85));
      PlayerCharacter.gold = 10;
      // A direct buy costing 300 with 10 gold is refused with text 100.
      GameState.player.buyItem(86, 1, 300);
      assertEquals(10, PlayerCharacter.gold);
      assertEquals(Resources.getString(100), popupText());
   }

   @Test
   public void paidGoldPackGrantsItsGold() throws Exception {
      int gold = PlayerCharacter.gold;
      Inventory.confirmed = true;
      try {
         buyFromPaidShop(1);
      } finally {
         Inventory.confirmed = false;
      }
      // Offer 1 adds 250 * 200 = 50000 gold, capped at 9999999, shows text 204 and leaves save
      // data.
      assertEquals(Math.min(9999999, gold + 250 * 200), PlayerCharacter.gold);
      assertEquals(Resources.getString(204), popupText());
      assertTrue(GameState.hasSaveData());
   }
}
