import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

/**
 * The save record in the record store "save", one record per slot. The record starts with a
 * 3-byte header (marker, difficulty, volume); PlayerCharacter writes and reads the rest.
 */
final class SaveManager {
   private static final String STORE = "save";
   private static int slot = 1;
   private static byte[] record;
   private static DataInputStream in;
   private static boolean autoSave;
   private static boolean busy;

   /** Reads the slot's record; GameState.noSave is true while there is none. */
   static void init() {
      record = read();
      GameState.noSave = record == null;
   }

   private static byte[] read() {
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         byte[] data = store.getNumRecords() >= slot ? store.getRecord(slot) : null;
         store.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   /** The record to replay, or null for a new game. */
   static byte[] load() {
      if (GameState.loadPending || record == null) {
         return null;
      }
      GameState.difficulty = record[1];
      GameState.volume = record[2];
      return record;
   }

   static void open(byte[] data, int offset) {
      in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
   }

   static byte readByte() {
      try {
         return in.readByte();
      } catch (Exception e) {
         return 0;
      }
   }

   static short readShort() {
      try {
         return in.readShort();
      } catch (Exception e) {
         return 0;
      }
   }

   static int readInt() {
      try {
         return in.readInt();
      } catch (Exception e) {
         return 0;
      }
   }

   static void readInts(int[] values, int offset, int length) {
      for (int i = offset; i < offset + length; ++i) {
         values[i] = readInt();
      }
   }

   static void close() {
      in = null;
   }

   /** Writes data after the header as the slot's record. */
   static void save(byte[] data) {
      busy = true;
      data[0] = 1;
      data[1] = (byte) GameState.difficulty;
      data[2] = (byte) GameState.volume;
      try {
         RecordStore store = RecordStore.openRecordStore(STORE, true);
         while (store.getNumRecords() < slot) {
            store.addRecord(data, 0, data.length);
         }
         store.setRecord(slot, data, 0, data.length);
         store.closeRecordStore();
         record = data;
         GameState.noSave = false;
      } catch (Exception e) {
         e.printStackTrace();
      }
      busy = false;
   }

   /** Before a scene load: the stored record is read again for the player. */
   static void prepare() {
      record = read();
   }

   /** Arrived in the game: a new game is no longer pending, and a requested autosave is written. */
   static void enter() {
      GameState.loadPending = false;
      if (autoSave && GameState.player != null) {
         autoSave = false;
         GameState.player.silentSave = true;
         GameState.refreshStatus();
      }
   }

   static void reset() {
      autoSave = false;
      in = null;
   }

   static boolean isBusy() {
      return busy;
   }

   static void setAutoSave(boolean on) {
      autoSave = on;
   }

   static void selectSlot(int n) {
      slot = n + 1;
      record = read();
   }

   /** Script event: kind 1 is a checkpoint that saves the game without a tip. */
   static void triggerEvent(int kind, int a, int b, int c) {
      if (kind == 1 && GameState.player != null) {
         GameState.player.silentSave = true;
         GameState.refreshStatus();
      }
   }
}
