import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The in-game panel, one per world (Toast.getPlayerData). Pages: 12 the main page, 3 the bag (the
 * sell list while the player sells), 5 a shop, 10 quests, 13 crafting. Requests come as Actions of
 * a CMD_ type with {page, argument}; keys arrive with the per-frame event while it is on top.
 * SHOP rows: shop id, item ids. RECIPE rows: result, four unused, gold, two unused, four pairs of
 * item id and amount (-1 none), success %.
 */
final class PlayerData implements EventHandler {
   static final int CMD_SHOP = 1000;
   static final int CMD_SELL = 1001;
   static final int CMD_MAIN = 1002;
   static final int CMD_QUEST = 1003;
   private static final int[] MAIN_TEXTS = {160, 161, 162, 163};
   private static Hashtable shops = new Hashtable();
   private static Hashtable recipes = new Hashtable();
   private static boolean lockRequest;
   private boolean open;
   private boolean fromMain;
   private boolean workshop;
   private boolean gearOnly;
   private boolean locked;
   private int page = -1;
   private int argument;
   private int cursor;
   /** The rows of the page: bag slot (or -1), item id, amount, price, or a quest id / recipe / entry. */
   private final Vector rows = new Vector();
   private String stats = "";
   /** The frame of the last event; keys count once the panel has had the input for a frame. */
   private int inputFrame;

   static void init() {
      shops = ResourceStore.loadTable("SHOP");
   }

   static void load() {
      recipes = ResourceStore.loadTable("RECIPE");
   }

   /** Opens page code with arg on the panel once pending actions are delivered. */
   static void sendRequest(int cmd, int code, int arg) {
      Action request = Action.create(cmd, GameState.world.getPlayerData());
      request.setArgs(new int[]{code, arg, lockRequest ? 1 : 0}, null);
      Action.push(request);
   }

   /** Opens the panel without a page; sendCode picks it. */
   static void open(int cmd) {
      PlayerData panel = GameState.world.getPlayerData();
      panel.open = true;
      panel.workshop = cmd != CMD_MAIN;
      HudRenderer.panelOpening = true;
   }

   /** The next shop request comes from a menu item with a fixed shop. */
   static void setLocked(boolean locked) {
      lockRequest = locked;
   }

   void sendCode(int code) {
      this.gearOnly = false;
      this.show(code, 0);
   }

   private void show(int code, int arg) {
      this.open = true;
      HudRenderer.panelOpening = true;
      this.fromMain = code != 12 && this.page == 12;
      if (code != 3) {
         GameState.player.setPendingDialog(false);
      }
      this.page = code;
      this.argument = arg;
      this.cursor = 0;
      this.refreshItems();
      this.refreshStats();
   }

   public boolean onEvent(Action action) {
      int type = action.getType();
      if (type >= CMD_SHOP && type <= CMD_QUEST) {
         int[] args = action.getData().values;
         this.workshop = type == CMD_MAIN;
         this.locked = args[0] == 5 || args[2] != 0;
         this.gearOnly = false;
         this.show(args[0], args[1]);
         Action.setHandler(this);
         return true;
      }
      boolean settled = this.inputFrame >= Display.frameCount - 1;
      this.inputFrame = Display.frameCount;
      if (type != 150 || !this.open || !settled) {
         return false;
      }
      if (Display.isKeyPressed(19)) {
         this.back();
      } else if (Display.isKeyPressed(1) || Display.isKeyPressed(8)) {
         this.cursor = this.rows.isEmpty() ? 0 : (this.cursor + this.rows.size() - 1) % this.rows.size();
      } else if (Display.isKeyPressed(2) || Display.isKeyPressed(14)) {
         this.cursor = this.rows.isEmpty() ? 0 : (this.cursor + 1) % this.rows.size();
      } else if ((Display.isKeyPressed(5) || Display.isKeyPressed(11) || Display.isKeyPressed(18)) && !this.rows.isEmpty()) {
         this.select();
      }
      return true;
   }

   /** Leaves the page (and the sell list) for the main page it came from, or closes the panel. */
   private void back() {
      GameState.player.setPendingDialog(false);
      if (this.fromMain && this.page != 12) {
         this.show(12, 0);
      } else {
         this.closePanel();
         GameState.setSoftKeys(36, 29, true);
      }
   }

   private void select() {
      int[] row = (int[]) this.rows.elementAt(this.cursor);
      PlayerCharacter player = GameState.player;
      switch (this.page) {
         case 12:
            this.gearOnly = row[0] == 1;
            this.show(row[0] == 2 ? 10 : row[0] == 3 ? 13 : 3, -1);
            break;
         case 3:
            if (player.isPendingDialog()) {
               MenuScreen.showMenu(50);
            } else {
               int id = row[1];
               MenuScreen.showMenu(id >= 100 && id < 400 ? 31 : Checker.isUsable(id) ? 30 : 32);
            }
            break;
         case 5:
            MenuScreen.showMenu(50);
            break;
         case 10:
            int quest = row[0];
            int status = QuestManager.getStatus(quest);
            if (QuestManager.isAvailable(status)) {
               QuestManager.setStatus(quest, 4);
               player.addQuest(quest, true);
               QuestManager.save();
            } else if (status == 2) {
               player.removeQuest(quest);
               QuestManager.setStatus(quest, 16);
               player.addExp(QuestManager.getValue(quest, 3));
               player.addGold(QuestManager.getValue(quest, 4));
               QuestManager.save();
            }
            this.refreshItems();
            break;
         case 13:
            MenuScreen.showMenu(37);
            break;
         default:
            break;
      }
   }

   /** Rebuilds the page's rows from the bag, the shop, the quests or the recipes. */
   void refreshItems() {
      this.rows.removeAllElements();
      PlayerCharacter player = GameState.player;
      switch (this.page) {
         case 12:
            for (int i = 0; i < (this.workshop ? 4 : 3); ++i) {
               this.rows.addElement(new int[]{i});
            }
            break;
         case 3:
            for (int slot = 0; slot < 48; ++slot) {
               int id = PlayerCharacter.getSlotItemId(slot);
               if (id > 0 && player.getSlotAmount(slot) > 0 && (!this.gearOnly || id >= 100 && id < 400)) {
                  this.rows.addElement(new int[]{slot, id, player.getSlotAmount(slot), 0, 0, Checker.getItemValue(id, 16)});
               }
            }
            break;
         case 5:
            int[] goods = (int[]) shops.get(new Integer(this.argument));
            for (int i = 1; goods != null && i < goods.length; ++i) {
               this.rows.addElement(new int[]{-1, goods[i], 0, 0, 0, Checker.getItemValue(goods[i], 17) * player.getPriceRate() / 100});
            }
            break;
         case 10:
            int[] quests = this.argument > 0 ? new int[]{this.argument}
                  : this.fromMain || player.targetNpc == null ? PlayerCharacter.getQuestIds() : player.targetNpc.getQuests();
            for (int i = 0; quests != null && i < quests.length; ++i) {
               if (!QuestManager.isCompleted(QuestManager.getStatus(quests[i]))) {
                  this.rows.addElement(new int[]{quests[i]});
               }
            }
            break;
         case 13:
            for (int i = 1; recipes.containsKey(new Integer(i)); ++i) {
               this.rows.addElement(recipes.get(new Integer(i)));
            }
            break;
         default:
            break;
      }
      this.refreshPanel();
   }

   void refreshStats() {
      this.stats = "Lv" + PlayerCharacter.level + "  HP " + PlayerCharacter.hp + "/" + PlayerCharacter.maxHp + "  MP " + PlayerCharacter.mp + "/"
            + PlayerCharacter.maxMp + "\n" + Resources.getString(164) + PlayerCharacter.gold;
   }

   /** Keeps the cursor on a row after rows have gone. */
   void refreshPanel() {
      this.cursor = Math.max(0, Math.min(this.cursor, this.rows.size() - 1));
   }

   private int[] selected() {
      return this.open && !this.rows.isEmpty() ? (int[]) this.rows.elementAt(this.cursor) : null;
   }

   /** The bag slot of the selection. */
   int getIndex() {
      int[] row = this.selected();
      return row == null ? -1 : row[0];
   }

   /** The selected row: item id first; a shop row has its price at 5, a recipe its whole row. */
   int[] getValues() {
      int[] row = this.selected();
      if (this.page == 3 || this.page == 5) {
         int[] values = new int[6];
         System.arraycopy(row, 1, values, 0, 5);
         values[5] = row[5];
         return values;
      }
      return row;
   }

   boolean hasCost() {
      return this.page == 3 && this.selected() != null;
   }

   /** The panel shows a shop, so an amount picked buys. */
   boolean isLocked() {
      return this.open && this.locked && this.page == 5;
   }

   boolean canSpend() {
      return this.page == 3 && this.selected() != null;
   }

   /** The kind of the selected item: 0 weapon, 1 armor, 2 accessory, 3 anything else. */
   int getMode() {
      int id = this.selected() == null ? 0 : this.selected()[1];
      return id >= 200 && id < 300 ? 0 : id >= 100 && id < 200 ? 1 : id >= 300 && id < 400 ? 2 : 3;
   }

   /** The bag shows the gear only. */
   boolean isEnabledOnly() {
      return this.gearOnly;
   }

   /** A recipe is selected. */
   boolean isComplete() {
      return this.page == 13 && this.selected() != null;
   }

   /** The page for code if the panel has one, else the current page. */
   int getOption(int code) {
      return code == 3 || code == 5 || code == 10 || code == 12 || code == 13 ? code : this.page;
   }

   void setOption(int page) {
      this.page = page;
   }

   boolean hasNext() {
      return this.open;
   }

   void closePanel() {
      this.open = false;
      this.page = -1;
      HudRenderer.panelOpening = false;
      Action.release(this);
   }

   /** The slot choice is made: the panel is done. */
   void setSelecting() {
      this.closePanel();
   }

   void render() {
      if (!this.open || this.page < 0) {
         return;
      }
      Graphics g = Display.graphics;
      Display.setFillColor(0xE0000000);
      Display.fillArea(g, 0, 0, Display.screenWidth, Display.screenHeight);
      int title = this.page == 3 && GameState.player.isPendingDialog() ? 168 : this.page == 12 ? 165 : this.page == 3 ? 160 : this.page == 5 ? 166 : this.page == 10 ? 162 : 163;
      TextPainter.drawText(g, Resources.getString(title), 4, 120, 6, 17);
      TextPainter.drawText(g, this.stats, 0, 8, 26, 20);
      int top = Math.max(0, this.cursor - 9);
      for (int i = top; i < this.rows.size() && i < top + 10; ++i) {
         int[] row = (int[]) this.rows.elementAt(i);
         TextPainter.drawText(g, this.label(row), i == this.cursor ? 1 : 15, 16, 70 + (i - top) * 22, 20);
      }
      if (this.rows.isEmpty()) {
         TextPainter.drawText(g, Resources.getString(167), 12, 120, 150, 17);
      }
   }

   private String label(int[] row) {
      switch (this.page) {
         case 12:
            return Resources.getString(MAIN_TEXTS[row[0]]);
         case 3:
            return Resources.getString(Checker.getItemValue(row[1], 18)) + " x" + row[2];
         case 5:
            return Resources.getString(Checker.getItemValue(row[1], 18)) + "  \\4" + row[5];
         case 10:
            int status = QuestManager.getStatus(row[0]);
            return Resources.getString(QuestManager.getValue(row[0], 0)) + " \\6" + Resources.getString(status == 2 ? 170 : QuestManager.isAvailable(status) ? 169 : 171);
         default:
            return Resources.getString(Checker.getItemValue(row[0], 18)) + "  \\4" + row[5];
      }
   }
}
