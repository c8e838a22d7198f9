import java.util.Hashtable;

/**
 * Item rules and pickups. ITEM columns: 3 attack, 4 defense, 5 critical, 6 accuracy, 7 evasion,
 * 9 resistance, 10 HP, 11 MP, 12 slot and 13 level of a slot upgrade, 14 skill of a book, 15 buff
 * while held, 16 sell price, 17 buy price (the fee for item 7), 18 name text, 22 icon frame.
 * DROP rows: id, four ranges of 1-based positions in DROPITEM, the chances of the first three.
 * A pickup (kind 102) lies on the map until the player walks over it with room in his bag.
 */
final class Checker extends Actor {
   static final int ICON_IMAGE = 16;
   static int[] dropItemIds = new int[0];
   private static Hashtable drops = new Hashtable();
   int itemId;

   static int[] getItemData(int id) {
      int[] row = ItemData.get(id);
      return row != null ? row : new int[ItemData.WIDTH];
   }

   static int getItemValue(int id, int col) {
      return getItemData(id)[col];
   }

   static int getDropValue(int dropId, int col) {
      return ((int[]) drops.get(new Integer(dropId)))[col];
   }

   /** Rolls an item of drop row dropId as item 8 does: cumulative bands, then a position in its range. */
   static int rollDrop(int dropId) {
      int roll = Display.random(0, 100);
      int band = 0;
      int chance = getDropValue(dropId, 9);
      while (band < 3 && roll >= chance) {
         ++band;
         chance += band < 3 ? getDropValue(dropId, 9 + band) : 0;
      }
      int index = Display.random(getDropValue(dropId, 1 + band * 2) - 1, getDropValue(dropId, 2 + band * 2));
      return index < dropItemIds.length ? dropItemIds[index] : 0;
   }

   /** Slot upgrades take effect when bought. */
   static boolean isInstantUse(int id) {
      return id >= 11 && id <= 25;
   }

   /** Slot upgrades go one level at a time, so only one can be bought at once. */
   static boolean checkEquipLevel(int id) {
      return isInstantUse(id);
   }

   static boolean isUsable(int id) {
      return id > 0 && id <= 8 || id >= 11 && id <= 25 || id >= 82 && id <= 83 || id >= 91 && id <= 94;
   }

   static boolean isSellable(int id) {
      return id > 0 && id < 400 && getItemData(id)[16] > 0;
   }

   static Checker spawn(int kind, int[] pos, int itemId, boolean live) {
      if (itemId <= 0) {
         return null;
      }
      Checker pickup = new Checker();
      pickup.init(kind, new int[]{Display.toPixel(pos[0]), Display.toPixel(pos[1]), 2, ICON_IMAGE});
      pickup.itemId = itemId;
      pickup.setAnimation(getItemValue(itemId, 22), -1);
      pickup.setFlag(64, !live);
      Toast.addActor(pickup, 3);
      return pickup;
   }

   /** Every pickup under the player goes into the bag, unless the bag was found full. */
   static void refresh() {
      PlayerCharacter player = GameState.player;
      if (PlayerCharacter.bagFullFlag || player == null) {
         return;
      }
      for (int i = 0; i < Toast.otherCount; ++i) {
         if (Toast.others[i] instanceof Checker) {
            Checker pickup = (Checker) Toast.others[i];
            if (pickup.isVisible() && Display.intersects(Display.toPixel(pickup.posX) - 8, Display.toPixel(pickup.posY) - 8, 16, 16,
                  Display.toPixel(player.posX) + player.collisionBox[0], Display.toPixel(player.posY) + player.collisionBox[1],
                  player.collisionBox[2], player.collisionBox[3]) && player.applyEffect(pickup)) {
               pickup.setFlag(4, true);
            }
         }
      }
   }

   static void clear() {
      for (int i = 0; i < Toast.otherCount; ++i) {
         if (Toast.others[i] instanceof Checker) {
            Toast.others[i].setFlag(4, true);
         }
      }
   }

   /** A new scene: pickups are tried again even if the bag was full before. */
   static void reset() {
      PlayerCharacter.bagFullFlag = false;
   }

   static void loadRules() {
      drops = ResourceStore.loadTable("DROP");
      int[] list = (int[]) ResourceStore.loadTable("DROPITEM").get(new Integer(0));
      dropItemIds = list == null ? new int[0] : list;
   }

   static void loadTriggers() {
      Effects.events = ResourceStore.loadTable("EVENT");
   }

   static void loadScripts() {
      Effect.table = ResourceStore.loadTable("EFFECT");
      Buff.table = ResourceStore.loadTable("BUFF");
   }
}
