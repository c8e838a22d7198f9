/**
 * Stand-in for the billing service's record: whether the last request was paid, and the points
 * paid before. Nothing here pays: confirmed stays false and no point was ever paid.
 */
final class Inventory {
   static boolean confirmed;

   static boolean isConfirmed() {
      return confirmed;
   }

   static boolean has(int point) {
      return false;
   }
}
