/**
 * Quest state: statuses 1 offered, 4 under way, 2 ready to hand in (3 accepted just now), 16
 * completed; anything else is not offered.
 */
final class QuestManager {
   static PlayerCharacter player;
   static boolean bagChanged;

   static boolean exists(int id) {
      return id > 0 && QuestData.table.containsKey(new Integer(id));
   }

   static int getValue(int id, int col) {
      int[] row = (int[]) QuestData.table.get(new Integer(id));
      return row == null ? -1 : row[col];
   }

   static void setValue(int id, int col, int value) {
      int[] row = (int[]) QuestData.table.get(new Integer(id));
      if (row != null) {
         row[col] = value;
      }
   }

   static int getStatus(int id) {
      return getValue(id, 2);
   }

   static void setStatus(int id, int status) {
      setValue(id, 2, status);
   }

   static boolean isAccepted(int status) {
      return status == 2 || status == 3 || status == 4;
   }

   static boolean isAvailable(int status) {
      return status == 1;
   }

   static boolean isCompleted(int status) {
      return status == 16;
   }

   /** Its items are in the bag, its kills are made and its stat is reached. */
   static boolean isFinished(int id) {
      int item = getValue(id, 9);
      int stat = getValue(id, 15);
      return (item <= 0 || player.countItem(item) >= getValue(id, 10))
            && (getValue(id, 11) < 0 || getValue(id, 25) >= getValue(id, 12))
            && (stat < 1 || stat > 3 || PlayerCharacter.getStat(stat) >= getValue(id, 16));
   }

   /** The player's quests are ready (2) while their goals are met and under way (4) otherwise. */
   static void save() {
      int[] quests = PlayerCharacter.getQuestIds();
      for (int i = 0; player != null && quests != null && i < quests.length; ++i) {
         int status = isFinished(quests[i]) ? 2 : 4;
         if (getStatus(quests[i]) != status) {
            setStatus(quests[i], status);
            bagChanged = true;
         }
      }
   }
}
