/** Stand-in for the billing service's answer: which request finished, and which charge points are offered (all). */
final class Options {
   static int choice;

   static int getChoice() {
      return choice;
   }

   static void clear() {
      choice = 0;
   }

   static boolean isSelected(int point) {
      return true;
   }
}
