/**
 * Tables of ISO-8859-1 strings. index holds a 16-bit little-endian start offset per string in
 * chars; a string runs to the next start, and the last one to the end of chars.
 */
public final class StringTable {
   public static String[][] tables = new String[4][];

   public static final void load(int table, byte[] index, byte[] chars) {
      int count = index == null ? 0 : index.length / 2;
      int length = chars == null ? 0 : chars.length;
      tables[table] = new String[count];

      for(int i = 0; i < count; ++i) {
         int start = index[2 * i] & 255 | (index[2 * i + 1] & 255) << 8;
         int end = length;
         if (i + 1 < count) {
            end = index[2 * i + 2] & 255 | (index[2 * i + 3] & 255) << 8;
         }

         StringBuffer text = new StringBuffer();

         for(int offset = start; offset < end; ++offset) {
            text.append((char)(chars[offset] & 255));
         }

         tables[table][i] = text.toString();
      }
   }

   public static final String get(int table, int i) {
      String[] strings = tables[table];
      if (strings != null && i >= 0 && i < strings.length) {
         return strings[i];
      } else {
         return "";
      }
   }

   public static final void clear(int table) {
      tables[table] = null;
   }
}
