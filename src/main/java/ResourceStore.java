/*
 * Parses an ini resource into named sections of trimmed String values and turns sections into int
 * rows for the data tables. open must run first: it replaces the single store that getInstance,
 * getValue and loadTable read. loadTable removes each section it converts, so a section yields its
 * rows once, and close drops the whole store.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Reads an ini file (UTF-8, "[SECTION]" headers, "key=value" lines, ';' comments) into sections
 * of String values. It is open only while load phase 0 runs.
 */
final class ResourceStore {
   private static ResourceStore instance;
   private final Hashtable sections = new Hashtable();

   static void open(String path) {
      // Every call starts a fresh store, so sections from an earlier open are gone.
      instance = new ResourceStore();
      Hashtable section = null;
      StringBuffer line = new StringBuffer();
      try {
         InputStream in = ResourceStore.class.getResourceAsStream(path);
         InputStreamReader reader = new InputStreamReader(in, "UTF-8");
         int c;
         do {
            c = reader.read();
            // Characters gather until a newline or the end of the stream; carriage returns are
            // dropped so CRLF files split the same way.
            if (c != -1 && c != '\n') {
               if (c != '\r') {
                  line.append((char) c);
               }
               continue;
            }
            // This is also reached at the end of the stream, so a last line without a newline is
            // still handled.
            String text = line.toString().trim();
            line.setLength(0);
            if (text.startsWith("[") && text.endsWith("]")) {
               section = new Hashtable();
               instance.sections.put(text.substring(1, text.length() - 1), section);
            } else if (section != null && text.length() > 0 && text.charAt(0) != ';') {
               // Splits at the first '=', so values may hold '='; a later duplicate key
               // overwrites, and lines without '=' are dropped.
               int eq = text.indexOf('=');
               if (eq >= 0) {
                  section.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
               }
            }
         } while (c != -1);
         reader.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   static ResourceStore getInstance() {
      return instance;
   }

   Hashtable getSection(String name) {
      return (Hashtable) this.sections.get(name);
   }

   String getValue(String section, String key) {
      Hashtable table = this.getSection(section);
      return table == null ? null : (String) table.get(key);
   }

   void release(String section) {
      this.sections.remove(section);
   }

   /** Parses the ints of text from character start on, split by sep, skipping the first skip fields. */
   static int[] parseInts(String text, int start, String sep, int skip) {
      if (text == null) {
         return null;
      }
      Vector fields = new Vector();
      int from = start;
      while (true) {
         int end = text.indexOf(sep, from);
         fields.addElement(text.substring(from, end < 0 ? text.length() : end).trim());
         if (end < 0) {
            break;
         }
         from = end + sep.length();
      }
      // Example: "5, 7,9" with sep "," and skip 1 gives fields 5, 7, 9 and returns {7, 9}; an
      // empty field makes parseInt throw.
      int[] values = new int[Math.max(0, fields.size() - skip)];
      for (int i = 0; i < values.length; ++i) {
         values[i] = Integer.parseInt((String) fields.elementAt(i + skip));
      }
      return values;
   }

   /** Reads section name as rows of ints keyed by their id (the key), then releases it; empty if absent. */
   static Hashtable loadTable(String name) {
      Hashtable rows = new Hashtable();
      Hashtable section = instance.getSection(name);
      if (section != null) {
         for (Enumeration keys = section.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            rows.put(Integer.valueOf(key), parseInts((String) section.get(key), 0, ",", 0));
         }
         // Released, so a second load of the same name returns an empty table.
         instance.release(name);
      }
      return rows;
   }

   /** Data text for display: the two characters "\n" become a line break. */
   static String format(String s) {
      if (s == null) {
         return "";
      }
      StringBuffer out = new StringBuffer();
      for (int i = 0; i < s.length(); ++i) {
         char c = s.charAt(i);
         if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
            out.append('\n');
            ++i;
         } else {
            out.append(c);
         }
      }
      return out.toString();
   }

   static void close() {
      instance = null;
   }
}
