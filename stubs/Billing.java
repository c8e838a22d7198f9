/**
 * Stand-in for the outside billing service (not part of this game). Every request finishes at
 * once and answers unpaid; the answer is read through Options and Inventory.
 */
import javax.microedition.midlet.MIDlet;

final class Billing {
   static void request(MIDlet midlet, int id) {
      Options.choice = id;
   }
}
