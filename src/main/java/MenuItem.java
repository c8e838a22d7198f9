import java.util.Hashtable;

/**
 * One menu entry. The MENUITEM section defines each id as "text,action,value,extra": the label's
 * text id (-1 shows the value), the action dispatched on select, a value and an extra.
 */
final class MenuItem {
   private static Hashtable definitions = new Hashtable();
   int itemId;
   int value = -1;
   int extra;
   boolean enabled = true;
   private int textId;

   static void init() {
      definitions = ResourceStore.loadTable("MENUITEM");
   }

   static MenuItem create(int id) {
      int[] definition = (int[]) definitions.get(new Integer(id));
      if (definition == null) {
         return null;
      }
      MenuItem item = new MenuItem();
      item.textId = definition[0];
      item.itemId = definition[1];
      item.value = definition[2];
      item.extra = definition[3];
      return item;
   }

   /** Draws the label centred at (x, y): state 2 under the cursor, 1 alone in a box, 0 in a list. */
   void draw(int state, int x, int y) {
      String label = this.textId < 0 ? String.valueOf(this.value) : Resources.getString(this.textId);
      int style = !this.enabled ? 12 : state == 0 ? 15 : 1;
      TextPainter.drawText(Display.graphics, label, style, x, y, 3);
   }
}
