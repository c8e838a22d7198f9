import java.util.Hashtable;

/** Scene events by id. DIALOG rows: id, text shown on start (0 none), target level, target scene. */
final class Dialog {
   private static Hashtable table = new Hashtable();
   private static final Hashtable dialogs = new Hashtable();
   private final int[] row;

   private Dialog(int[] row) {
      this.row = row;
   }

   static void init() {
      table = ResourceStore.loadTable("DIALOG");
   }

   static Dialog get(int id) {
      Dialog dialog = (Dialog) dialogs.get(new Integer(id));
      if (dialog == null) {
         dialog = create(id);
         dialogs.put(new Integer(id), dialog);
      }
      return dialog;
   }

   static Dialog create(int id) {
      return new Dialog((int[]) table.get(new Integer(id)));
   }

   /** Starts the event: its text, then its warp. */
   void show() {
      if (this.row[1] > 0) {
         Toast.show(3, this.row[1], 1000);
      }
      this.close();
   }

   /** Ends the event by loading its target scene. */
   void close() {
      GameState.beginLoad(this.row[2], this.row[3]);
   }
}
