import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The image cache (ids to TileImages, loaded from /img/<id>.png with the frames of the IMAGE
 * section) and the game's texts by id (the TEXT section). Loader threads share the cache.
 */
final class Resources {
   /** The IMAGE section of /all.ini; null until init has read it. */
   static Object bankData;
   private static Hashtable texts = new Hashtable();
   private static final Hashtable images = new Hashtable();

   static void init() {
      ResourceStore store = ResourceStore.getInstance();
      texts = store.getSection("TEXT");
      bankData = store.getSection("IMAGE");
      store.release("TEXT");
      store.release("IMAGE");
   }

   static synchronized void clearAll() {
      images.clear();
   }

   static String getString(int id) {
      return (String) texts.get(String.valueOf(id));
   }

   /** The cached image, loaded on first use; null for an id the IMAGE section lacks or that cannot be loaded. */
   static synchronized TileImage loadImage(int id) {
      Integer key = new Integer(id);
      TileImage image = (TileImage) images.get(key);
      String frames = bankData == null ? null : (String) ((Hashtable) bankData).get(String.valueOf(id));
      if (image == null && frames != null) {
         try {
            image = new TileImage(Image.createImage("/img/" + id + ".png"), frames, (Hashtable) bankData, id);
            images.put(key, image);
         } catch (Exception e) {
            return null;
         }
      }
      return image;
   }

   /** The images have one variant each, so this loads the image itself. */
   static TileImage loadImage(int id, int variant, boolean cache, boolean replace) {
      return loadImage(id);
   }

   static void preload(int id) {
      loadImage(id);
   }

   static synchronized void unload(int id) {
      images.remove(new Integer(id));
   }

   static synchronized Hashtable getLoaded() {
      Hashtable copy = new Hashtable();
      for (Enumeration keys = images.keys(); keys.hasMoreElements();) {
         Object key = keys.nextElement();
         copy.put(key, images.get(key));
      }
      return copy;
   }
}
