/** Stand-in for the billing service's configuration: every charge point can be requested. */
final class Shop {
   static boolean canPay(int point) {
      return true;
   }
}
