/** Stand-in for the billing service's configuration: every charge point is unlocked for offers. */
final class KeyInput {
   static boolean isUnlocked(int point) {
      return true;
   }
}
