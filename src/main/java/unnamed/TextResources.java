/*
 * Loads key=value text tables from /res/<name>.txt and serves UI strings by numeric code. load
 * fills the shared table for the device language and getText reads it, falling back to "Text code:
 * " plus the code when the table is missing or lacks the key. loadTexts is also called directly
 * for other tables.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;

import ui.Base;

public final class TextResources {
   private static Hashtable texts = null;

   public static String getText(short code) {
      String key = Integer.toString(code);
      return texts != null && texts.containsKey(key) ? (String)texts.get(key) : "Text code: " + key;
   }

   public static boolean isLoaded() {
      return texts != null;
   }

   public static void load() {
      texts = loadTexts(DeviceInfo.getLanguage());
   }

   public static Hashtable loadTexts(String name) {
      Hashtable result = null;

      try {
         InputStream in = Base.midlet.getClass().getResourceAsStream("/res/" + name + ".txt");
         StringBuffer buffer = new StringBuffer(1024);
         // A file starting with the bytes FF FE is decoded as UTF-16LE; any other file maps each
         // byte to one char, its first two bytes included.
         int first = in.read();
         int second = in.read();
         if (first != -1 && second != -1) {
            // UTF-16LE byte order mark
            if (first == 255 && second == 254) {
               int low;
               int high;
               // A trailing odd byte is dropped.
               while((low = in.read()) != -1 && (high = in.read()) != -1) {
                  buffer.append((char)((low & 255) | (high & 255) << 8));
               }
            } else {
               buffer.append((char)first);
               buffer.append((char)second);

               int next;
               while((next = in.read()) != -1) {
                  buffer.append((char)next);
               }
            }
         }

         // The added CRLF ends the last line so the loop below also sees it; lines are split only
         // on CRLF.
         buffer.append("\r\n");
         in.close();
         String content = buffer.toString();
         result = new Hashtable();

         int lineEnd;
         for(int lineStart = 0; (lineEnd = content.indexOf("\r\n", lineStart)) != -1; lineStart = lineEnd + 2) {
            String line;
            int separator;
            // A line is kept only if it has an "=" that is neither its first nor its last
            // character. Key and value are trimmed, and a backslash followed by N in the value
            // becomes a space and a newline.
            if ((line = content.substring(lineStart, lineEnd).trim()).length() > 0 && (separator = line.indexOf("=")) != -1 && separator > 0 && separator < line.length() - 1) {
               result.put(line.substring(0, separator).trim(), Bytes.replaceAll(line.substring(separator + 1).trim(), "\\N", " \n"));
            }
         }
      } catch (Throwable error) {
         // A missing resource makes getResourceAsStream return null, so the first read fails; the
         // error is logged and null is returned, because the table has not been created yet.
         Log.error("LNIL_" + name, error);
      }

      return result;
   }
}
