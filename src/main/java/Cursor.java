import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Music and sound effects through javax.microedition.media. The SOUND section of /all.ini maps a
 * sound id to its resource. A missing sound device or file is ignored.
 */
final class Cursor {
   private static Hashtable sounds = new Hashtable();
   private static Player music;
   private static Player effect;

   static void init() {
      ResourceStore store = ResourceStore.getInstance();
      Hashtable section = store.getSection("SOUND");
      if (section != null) {
         sounds = section;
         store.release("SOUND");
      }
   }

   private static Player start(int id, int loops) {
      String path = (String) sounds.get(String.valueOf(id));
      if (path == null) {
         return null;
      }
      try {
         Player player = Manager.createPlayer(Cursor.class.getResourceAsStream(path), "audio/x-wav");
         player.realize();
         player.setLoopCount(loops);
         player.start();
         return player;
      } catch (Throwable t) {
         return null;
      }
   }

   private static void close(Player player) {
      if (player != null) {
         try {
            player.close();
         } catch (Throwable t) {
         }
      }
   }

   /** Starts music id; loops -1 repeats it forever. */
   static void show(int id, int loops) {
      reset();
      music = start(id, loops);
   }

   /** Plays sound effect id once over the music. */
   static void play(int id) {
      close(effect);
      effect = start(id, 1);
   }

   static void reset() {
      close(music);
      music = null;
   }

   /** Releases a sound effect that has finished. */
   static void update() {
      if (effect != null && effect.getState() != Player.STARTED) {
         close(effect);
         effect = null;
      }
   }

   static void stop() {
      reset();
      close(effect);
      effect = null;
   }
}
