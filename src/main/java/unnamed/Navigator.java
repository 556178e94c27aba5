/*
 * Holds the table of modules offered on the module menu and routes between that menu and a
 * module's screen. disableUnsupported marks code 2 as -1 when the media API class is missing, and
 * every loop over the codes skips -1 entries. showMenu orders modules by the last-use time that
 * leaveModule and save store in RecordStorage under 100 plus the code. openScreenMode creates the
 * module's Screen and starts it, while leaveModule and save hand control back through
 * ScreenController or Session2.
 */
package unnamed;

public final class Navigator {
   private static byte[] textCodes = new byte[]{7, 29, 6};
   /**
    * moduleCodes, moduleIcons and moduleTitleCodes are parallel arrays indexed by module position.
    */
   private static byte[] moduleCodes = new byte[]{1, 2};
   private static String[] moduleIcons = new String[]{"text", "foto"};
   private static byte[] moduleTitleCodes = new byte[]{29, 6};

   /**
    * An index outside textCodes gives an empty string.
    */
   public static String textForIndex(int index) {
      return index >= 0 && index < textCodes.length ? TextResources.getText(textCodes[index]) : "";
   }

   public static String serializeEnabled() {
      String result = "";

      // Lists the enabled codes, each followed by a comma: "1,2,", or "1," once code 2 is
      // disabled.
      for(byte index = 0; index < moduleCodes.length; ++index) {
         if (moduleCodes[index] != -1) {
            result = result + moduleCodes[index] + ",";
         }
      }

      return result;
   }

   public static void disableUnsupported() {
      try {
         if (!Bytes.classExists("javax.microedition.media.Manager")) {
            byte index;
            // Finds the position of code 2; if it is absent, the loop ends at the array length and
            // nothing changes.
            for(index = 0; index < moduleCodes.length && 2 != moduleCodes[index]; ++index) {
            }

            if (index < moduleCodes.length) {
               moduleCodes[index] = -1;
            }
         }

      } catch (Throwable error) {
         Log.error("ACIC", error);
      }
   }

   public static void showMenu(UiController menu) {
      try {
         byte count = 0;
         // row 0: last use time, row 1: module index
         int[][] order = new int[2][moduleCodes.length];

         byte index;
         for(index = 0; index < moduleCodes.length; ++index) {
            if (moduleCodes[index] != -1) {
               // Last-use time in seconds, stored under 100 plus the code by leaveModule and save.
               order[0][count] = RecordStorage.getInt((short)(100 + moduleCodes[index]));
               order[1][count] = index;
               ++count;
            }
         }

         if (count > 1) {
            Log.sortIndex(order, 0, count - 1);
         }

         // Modules are added from the last sorted position back to the first, and only those that
         // Session2 reports as available.
         for(index = (byte)(count - 1); index >= 0; --index) {
            if (Session2.isAvailable(Integer.toString(moduleCodes[order[1][index]]))) {
               UiController.appendListItemFromPath(TextResources.getText(moduleTitleCodes[order[1][index]]), moduleCodes[order[1][index]], moduleIcons[order[1][index]]);
            }
         }

      } catch (Throwable error) {
         Log.error("ACAL", error);
      }
   }

   public static void openScreenMode(short code, byte state) {
      Screen screen = null;
      switch(code) {
      case 1:
         screen = new ContentScreen();
         break;
      case 2:
         screen = new ScreenFlow();
      }

      screen.setModule((byte)code);
      // State 3 opens the editor directly; any other state goes through openOptions.
      if (state == 3) {
         screen.openEditor(RequestStore.isActive() ? RequestStore.getPayload() : null);
      } else {
         screen.openOptions();
      }

   }

   public static void leaveModule(byte module) {
      RecordStorage.saveInt((short)(module + 100), (int)(System.currentTimeMillis() / 1000L));
      Session2.reset();
      // With an active request control returns to state 0 with item 39 selected; otherwise it goes
      // to state 6 with this module selected.
      if (!RequestStore.isActive()) {
         ScreenController.instance.dispatch((byte)6, null, null);
         UiController.selectItemByCode(module, (byte)6);
      } else {
         ScreenController.instance.dispatch((byte)0, null, null);
         UiController.selectItemByCode(39, (byte)0);
      }
   }

   public static void save(byte[] data, byte module, byte[] extra) {
      // Null data means there is nothing to send and is treated as leaving the module.
      if (data == null) {
         leaveModule(module);
      } else {
         RecordStorage.saveInt((short)(module + 100), (int)(System.currentTimeMillis() / 1000L));
         Session2.submit(module, data, extra);
         Session2.start();
      }

   }

   public static void openScreen(short code) {
      openScreenMode(code, (byte)1);
   }

   public static void showModules(short code) {
      ScreenController.instance.dispatch((byte)12, null, null);
      UiController.selectItemByCode(code, (byte)12);
   }
}
