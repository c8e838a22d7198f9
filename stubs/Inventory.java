import java.util.Vector;

/**
 * Stand-in for the billing service's record: whether the last request was paid, and the points
 * paid before. Nothing here pays: confirmed stays false and paid stays empty.
 */
final class Inventory {
   static boolean confirmed;
   static final Vector paid = new Vector();

   static boolean isConfirmed() {
      return confirmed;
   }

   static boolean has(int point) {
      return paid.contains(new Integer(point));
   }
}
