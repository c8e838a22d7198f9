import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The scene: builds it from the scene data, runs and draws its actors each frame, owns the
 * in-game panel, and shows timed tips and dialog boxes through the Popup.
 */
final class Toast implements EventHandler {
   static final int PLAYER_IMAGE = 10;
   /** NPCs, packed, with npcCount entries. */
   static Actor[] npcs = new Actor[16];
   static int npcCount;
   /** Enemies, packed, with enemyCount entries. */
   static Actor[] monsters = new Actor[16];
   static int enemyCount;
   static Actor[] players = new Actor[1];
   static int playerCount;
   /** Effects and pickups. */
   static Actor[] others = new Actor[32];
   static int otherCount;
   /** Running skills. */
   static final Vector tasks = new Vector();
   static int pendingEffect;
   private static int[] scene;
   private static int[][] grid;
   private PlayerData panel;
   private int inputFrame;

   static void addActor(Actor actor, int list) {
      switch (list) {
         case 0:
            players[0] = actor;
            playerCount = 1;
            break;
         case 1:
            npcs = append(npcs, npcCount++, actor);
            break;
         case 2:
            monsters = append(monsters, enemyCount++, actor);
            break;
         default:
            others = append(others, otherCount++, actor);
      }
   }

   private static Actor[] append(Actor[] list, int index, Actor actor) {
      if (index >= list.length - 1) {
         Actor[] grown = new Actor[list.length * 2];
         System.arraycopy(list, 0, grown, 0, list.length);
         list = grown;
      }
      list[index] = actor;
      return list;
   }

   /** Drops actors flagged as removed and keeps the list packed; returns the new count. */
   private static int pack(Actor[] list, int count) {
      int kept = 0;
      for (int i = 0; i < count; ++i) {
         if (!list[i].hasFlag(4)) {
            list[kept++] = list[i];
         }
      }
      for (int i = kept; i < count; ++i) {
         list[i] = null;
      }
      return kept;
   }

   /** Builds scene sceneId of stage stageId: map, player, NPCs and enemies. */
   static void enter(int stageId, int sceneId) {
      scene = SceneData.get(sceneId);
      GameState.sceneType = scene[1];
      int[][] map = SceneData.getMap(scene[2]);
      grid = new int[map.length - 1][];
      System.arraycopy(map, 0, grid, 0, grid.length);
      TileMap.load(grid, map[grid.length]);
      SpriteLayer.setLayer(0, grid, null);
      LayerConfig.layerCount = 2;
      Effects.sceneImages(new int[]{scene[3], PLAYER_IMAGE});
      int[] spawn = SceneData.arrival != null ? SceneData.arrival : new int[]{scene[5], scene[6], scene[7]};
      GameState.player = (PlayerCharacter) PlayerCharacter.createPlayer(0, new int[]{spawn[0], spawn[1], spawn[2], PLAYER_IMAGE, -10, -10, 20, 20});
      Hashtable rows = SceneData.getActors(scene[0]);
      for (int i = 0; i < rows.size(); ++i) {
         int[] row = (int[]) rows.get(new Integer(i));
         Actor actor = row[0] == 1 ? (Actor) new MonsterCharacter(row) : new Npc(row);
         addActor(actor, row[0]);
         Effects.sceneImages(new int[]{row[0] == 1 ? row[4] : EnemyData.get(row[4])[1]});
      }
      followPlayer();
   }

   /** Binds the scene's tileset, now loaded, to the map layer. */
   static void finishLoad() {
      SpriteLayer.setLayer(0, grid, Resources.loadImage(scene[3]));
   }

   static int entryEvent() {
      return scene == null ? 0 : scene[8];
   }

   /** Centres the camera on the player, inside the map. */
   private static void followPlayer() {
      Actor player = GameState.player;
      int x = Display.toPixel(player.posX) - Display.screenWidth / 2;
      int y = Display.toPixel(player.posY) - Display.screenHeight / 2;
      x = Math.max(0, Math.min(x, SpriteLayer.mapWidth(0) - Display.screenWidth));
      y = Math.max(0, Math.min(y, SpriteLayer.mapHeight(0) - Display.screenHeight));
      SpriteLayer.setCamera(x, y);
   }

   /** A timed tip with text textId (0 = empty, for the caller to fill). */
   static void show(int style, int textId, int ms) {
      Popup.current.show(textId == 0 ? "" : Resources.getString(textId), style, ms);
   }

   /** A dialog box: style 1 is a speaker's line (speaker = the name's text id), 2 a notice; modal ones wait for a key. */
   static void post(int style, int textId, int speaker, boolean modal) {
      String text = Resources.getString(textId);
      if (speaker >= 0) {
         text = "\\4" + Resources.getString(speaker) + "\n\\0" + text;
      }
      Popup.current.show(text, style, modal ? 0 : 2000);
   }

   /** A new world frame: every actor may update once. */
   static void tick() {
      Actor[][] lists = {players, npcs, monsters, others};
      for (int l = 0; l < lists.length; ++l) {
         for (int i = 0; i < lists[l].length && lists[l][i] != null; ++i) {
            lists[l][i].updated = false;
         }
      }
   }

   /** Dismisses every tip and dialog. */
   static void clearAll() {
      if (Popup.current != null) {
         Popup.current.close();
      }
   }

   static void reset() {
      clearAll();
      SceneData.reset();
   }

   PlayerData getPlayerData() {
      if (this.panel == null) {
         this.panel = new PlayerData();
      }
      return this.panel;
   }

   void start() {
      followPlayer();
   }

   /** Runs the world while no menu or panel holds the input. */
   void update() {
      PlayerCharacter player = GameState.player;
      if (player == null || Action.current() != null) {
         return;
      }
      player.update();
      for (int i = 0; i < npcCount; ++i) {
         npcs[i].update();
      }
      for (int i = 0; i < enemyCount; ++i) {
         monsters[i].update();
      }
      for (int i = 0; i < otherCount; ++i) {
         others[i].update();
      }
      Object[] running = new Object[tasks.size()];
      tasks.copyInto(running);
      for (int i = 0; i < running.length; ++i) {
         ((Updatable) running[i]).update();
      }
      enemyCount = pack(monsters, enemyCount);
      otherCount = pack(others, otherCount);
      followPlayer();
   }

   /** Draws the actors from back to front, then the HUD and the panel. */
   void render() {
      if (GameState.player == null) {
         return;
      }
      Vector sorted = new Vector();
      Actor[][] lists = {players, npcs, monsters, others};
      for (int l = 0; l < lists.length; ++l) {
         for (int i = 0; i < lists[l].length && lists[l][i] != null; ++i) {
            Actor actor = lists[l][i];
            int at = 0;
            while (at < sorted.size() && ((Actor) sorted.elementAt(at)).posY <= actor.posY) {
               ++at;
            }
            sorted.insertElementAt(actor, at);
         }
      }
      for (Enumeration e = sorted.elements(); e.hasMoreElements();) {
         ((Actor) e.nextElement()).render();
      }
      HudRenderer.drawHud();
      this.getPlayerData().render();
   }

   void release() {
      this.getPlayerData().closePanel();
      Action.release(this.getPlayerData());
   }

   /**
    * The frame's event (150) gives the scene's input to the player unless a box or an event is up,
    * or the scene has just got the input back (a key that closed a menu is not used twice):
    * the left soft key opens the in-game menu, the right one the panel. Hits (100) reach the player
    * and every enemy.
    */
   public boolean onEvent(Action action) {
      PlayerCharacter player = GameState.player;
      if (action.getType() == 150) {
         boolean settled = this.inputFrame >= Display.frameCount - 1;
         this.inputFrame = Display.frameCount;
         if (!settled || player == null || Popup.isOpen() || Effects.isActive()) {
            return false;
         } else if (Display.isKeyPressed(18)) {
            MenuScreen.showMenu(GameState.hasSaveData() ? 2 : 1);
         } else if (Display.isKeyPressed(19)) {
            PlayerData.open(PlayerData.CMD_MAIN);
            this.getPlayerData().sendCode(12);
            Action.setHandler(this.getPlayerData());
            GameState.setSoftKeys(0, 1, true);
         } else {
            player.handleAction(Action.create(0, null));
         }
         return true;
      }
      if (action.getType() != 100) {
         return false;
      }
      if (GameState.player != null) {
         GameState.player.handleAction(action);
      }
      for (int i = 0; i < enemyCount; ++i) {
         monsters[i].handleAction(action);
      }
      return true;
   }
}
