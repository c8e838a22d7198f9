import java.util.Hashtable;
import java.util.Vector;

/**
 * Scene resources and events: the image lists the loaders work through, the doors, the scripted
 * scene events (EVENT rows: id, then commands of five ints a0, a1, a2, a3, command: 0 end,
 * 1 the player casts skill a1, 2 wait a1 frames, 3 dialog a1 by speaker a2, 4 script event,
 * 5 sound a1), and the map and actor clean-up between scenes.
 */
final class Effects {
   /** Images of the title and the menus. */
   private static final int[] MENU_IMAGES = {1, 92, 86, 3};
   /** Images every scene uses: skill icons, minimap markers, exp banner, shadow, aura, HUD, effects, item icons. */
   private static final int[] COMMON_IMAGES = {5, 41, 72, 74, 84, 6, 14, 16};
   static Hashtable events = new Hashtable();
   static int pendingId;
   private static final Vector images = new Vector();
   private static final Vector preloadImages = new Vector();
   private static final Vector extraImages = new Vector();
   private static final Hashtable done = new Hashtable();
   private static int[] script;
   private static int position;
   private static boolean unlocked;

   static Vector getImages() {
      return images;
   }

   static Vector getPreloadImages() {
      return preloadImages;
   }

   static Vector getExtraImages() {
      return extraImages;
   }

   /** Adds images the current scene uses. */
   static void sceneImages(int[] ids) {
      for (int i = 0; i < ids.length; ++i) {
         Integer id = new Integer(ids[i]);
         if (!extraImages.contains(id)) {
            extraImages.addElement(id);
         }
      }
   }

   static boolean usesImage(int id) {
      return extraImages.contains(new Integer(id));
   }

   /** The loading animation, the menu arrows and the common images stay across scenes. */
   static boolean reservesImage(int id) {
      return id == 2 || id == 4 || preloadImages.contains(new Integer(id));
   }

   static void prepareImages() {
      if (images.isEmpty()) {
         for (int i = 0; i < MENU_IMAGES.length; ++i) {
            images.addElement(new Integer(MENU_IMAGES[i]));
         }
         for (int i = 0; i < COMMON_IMAGES.length; ++i) {
            preloadImages.addElement(new Integer(COMMON_IMAGES[i]));
         }
      }
   }

   /** A new game session: no event running or done, not unlocked, the quests as the data has them. */
   static void setup() {
      stopEffects();
      done.clear();
      unlocked = false;
      QuestData.reset();
   }

   /** The scene's entry event starts with the scene unless it has run before. */
   static void finishLoad() {
      int id = Toast.entryEvent();
      if (id > 0 && !done.containsKey(new Integer(id))) {
         Toast.pendingEffect = id;
      }
   }

   static boolean isActive() {
      return script != null;
   }

   /** Marks event id done, ending it if it runs. */
   static void trigger(int id) {
      done.put(new Integer(id), Boolean.TRUE);
      if (pendingId == id) {
         stopEffects();
      }
   }

   static Object find(int id) {
      return events.get(new Integer(id));
   }

   static void start(Object event) {
      if (event != null) {
         script = (int[]) event;
         pendingId = script[0];
         position = 1;
      }
   }

   /** Doors: the player inside a door of this scene loads the scene behind it. */
   static void idle() {
      PlayerCharacter player = GameState.player;
      if (player == null || isActive() || Doors.table == null) {
         return;
      }
      int x = Display.toPixel(player.posX);
      int y = Display.toPixel(player.posY);
      for (int i = 0; i < Doors.table.size(); ++i) {
         int[] door = (int[]) Doors.table.get(new Integer(i));
         if (door[0] == GameState.sceneId && x >= door[1] && y >= door[2] && x < door[1] + door[3] && y < door[2] + door[4]) {
            SceneData.arrival = new int[]{door[6], door[7], door[8]};
            GameState.beginLoad(GameState.stageId, door[5]);
            return;
         }
      }
   }

   /** Steps the running event until it waits, shows a dialog, or ends. */
   static void update() {
      PlayerCharacter player = GameState.player;
      while (script != null && player != null && !player.cutsceneWaiting && !Popup.isOpen()) {
         if (position + 5 > script.length) {
            trigger(pendingId);
            return;
         }
         int[] command = new int[5];
         System.arraycopy(script, position, command, 0, 5);
         position += 5;
         switch (command[4]) {
            case 0:
               trigger(pendingId);
               return;
            case 2:
               player.cutsceneWaiting = true;
               player.cutsceneDelay = command[1];
               return;
            case 3:
               Toast.post(1, command[1], command[2], true);
               return;
            default:
               player.runEventCommand(command);
         }
      }
   }

   static void render() {
      Popup.draw();
   }

   /** Purchase 1 paid: the full game is unlocked. */
   static void restore() {
      unlocked = true;
   }

   static boolean isUnlocked() {
      return unlocked;
   }

   static void stopEffects() {
      script = null;
      pendingId = 0;
   }

   /** Ends the running event. */
   static void clearEffects() {
      if (isActive()) {
         trigger(pendingId);
      }
   }

   static void clearActors() {
      Toast.npcs = new Actor[16];
      Toast.monsters = new Actor[16];
      Toast.others = new Actor[32];
      Toast.players = new Actor[1];
      Toast.npcCount = Toast.enemyCount = Toast.otherCount = Toast.playerCount = 0;
      Toast.tasks.removeAllElements();
   }

   static void clearMap() {
      TileMap.clear();
      extraImages.removeAllElements();
   }

   /** The scene's event state goes with it. */
   static void clearEvents() {
      script = null;
      position = 0;
   }

   static void drawPanel(int x, int y, int w, int h, int style) {
      Display.setFillColor(0xAF000000);
      Display.fillArea(Display.graphics, x, y, w, h);
   }
}
