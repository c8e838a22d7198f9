import java.util.Hashtable;

/** The doors of every scene (LISTDOOR rows): from scene, trigger rect x, y, w, h, to scene, arrival x, y, direction. */
final class Doors {
   static Hashtable table;
}
