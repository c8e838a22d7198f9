import java.util.Vector;

/** Stand-in for the billing service's record: whether the last request was paid (never), and points paid before (none). */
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
