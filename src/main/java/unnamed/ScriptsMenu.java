/*
 * Keeps one saved script in record 36 and shows the scripts screens. saveScripts writes a name
 * built from the bot and chosen items, the bot number, optional script bytes and item ids;
 * loadScripts reads that layout back into static fields that getScriptIds, getScriptData and
 * startRunning hand out. dispatch builds screens 70 (scripts list), 71 and 72 (menu chooser) and
 * answers their commands when called with -1.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

public final class ScriptsMenu extends UiController implements CommandListener {

    /**
     * Set by startRunning and cleared by clearRunning; read through isRunning.
     */
    private static boolean running;

    private SelectionResult ms = null;
    private Store scriptList = null;

    /**
     * Filled only by loadScripts, and left as they were when record 36 is missing or empty.
     */
    private static byte[] scriptData;
    private static byte scriptBot;
    private static short[] scriptIds;

    public ScriptsMenu() {
        scriptList = new Store("Scripts");
    }

    public static void saveScripts(byte bot, byte[] script, Vector scripts) {

        // The name is the bot's text, "->" and each item's lookup text plus a comma; the last
        // character is then cut, so with no items "X->" becomes "X-".
        String name = Navigator.textForIndex(bot) + "->";

        int i = 0;
        short id;

        for (; i < scripts.size(); i++) {
            MenuItem s = (MenuItem) scripts.elementAt(i);
            id = s.itemId;
            name += FlowController.lookup(id, (byte) 1) + ",";
        }

        byte[] nameBytes = Bytes.stringToBytes(name = name.substring(0, name.length() - 1));

        // Two-byte name length, name, an int, the bot byte, the script length, the script, the
        // count and six bytes per item: a five-byte name, ten-byte script and two items take
        // 2+5+4+1+4+10+4+12 = 42 bytes.
        byte[] bytes = new byte[2 + nameBytes.length + 4 + 1 + 4 + (script != null ? script.length : 0) + 4 + scripts.size() * (2 + 4)];

        int in = 0, tmp;

        Bytes.writeShort(nameBytes.length, bytes, in);
        System.arraycopy(nameBytes, 0, bytes, in += 2, nameBytes.length);

        // Always 1; loadScripts skips these four bytes.
        Bytes.writeInt(1, bytes, in += nameBytes.length);

        bytes[in += 4] = bot;
        in++;

        // Without a script the length field stays zero, which loadScripts reads as no script.
        if (script != null) {
            Bytes.writeInt(script.length, bytes, in);
            System.arraycopy(script, 0, bytes, (in += 4), script.length);
            in += script.length;
        } else {
            in += 4;
        }

        Bytes.writeInt((tmp = scripts.size()), bytes, in);
        in += 4;

        for (int u = 0; u < tmp; u++) {

            MenuItem s = (MenuItem) scripts.elementAt(u);
            id = s.itemId;

            // Only the two-byte id is written; the other four bytes of each entry stay zero.
            Bytes.writeShort(id, bytes, in);

            in += 2 + 4;
        }

        RecordStorage.saveBytes((short) 36, bytes);
    }

    public static String loadScripts() {

        byte[] bbyte;
        short shortte;
        String s = null;

        // Returns null when record 36 is missing or empty.
        if ((bbyte = RecordStorage.getRecordData((short) 36)) != null) {
            if (bbyte.length != 0) {

                int index = 0;
                int nameLength = Bytes.readShort(bbyte, index);

                s = Bytes.bytesToString(bbyte, index += 2, nameLength);

                index = index + (nameLength + 4);

                scriptBot = bbyte[index++];

                int len = Bytes.readInt(bbyte, index);
                index += 4;

                // A zero length leaves scriptData null.
                if (len > 0) {
                    scriptData = new byte[len];
                    System.arraycopy(bbyte, index, scriptData, 0, len);
                } else {
                    scriptData = null;
                }

                index += len;

                int siz = Bytes.readInt(bbyte, index);
                index += 4;

                scriptIds = new short[siz];

                for (int i = 0; i < siz; i++) {
                    shortte = (short) Bytes.readShort(bbyte, index);
                    scriptIds[i] = shortte;

                    index += 2 + 4;
                }

            }
        }

        return s;
    }

    public static short[] getScriptIds() {
        return scriptIds;
    }

    public static void clearRunning() {
        running = false;
    }

    public static boolean isRunning() {
        return running;
    }

    public static byte[] getScriptData() {
        return scriptData;
    }

    public static void startRunning() {
        running = true;
        // scriptBot is 0 until loadScripts reads a record.
        Navigator.openScreenMode((short) scriptBot, (byte) 3);
    }

    public final void onModeChanged(byte id) {
        dispatch(id, null, null);
    }

    private void dispatch(byte id, Command c, Displayable d) {

        boolean cs = true;
        if (id == -1) {
            cs = false;
            id = UiController.getMode();
            ms = UiController.processEvent((byte) 0, c, d, 0);
            if (ms == null) {
                return;
            }
        } else {
            UiController.setState(id);
        }

        try {

            if (id == 70) {

                if (cs) {

                    // With an empty screen stack, openCoded may take over. When it does, this
                    // screen is not shown.
                    if (UiController.getPreviousMode() == -1 && (ScreenController.instance.openCoded((byte) 40, (byte) 70, this, (byte) 103))) {
                        return;
                    }
                    // Set to -1 only once this screen is really built.
                    ScreenController.instance.currentPage = -1;

                    UiController.setCurrentDisplayable(new List(TextResources.getText((short) 101), List.IMPLICIT));
                    if (scriptList.count() > 0) {
                        UiController.addCommandWithType((short) 47, Command.OK);
                        UiController.removeCommand((short) 47);
                    }
                    UiController.addCommand((short) 44);
                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    // Command 44 opens the menu chooser; back returns to the main screen with item
                    // 101 selected.
                    if (ms.commandKey == 44) {
                        dispatch((byte) 72, null, null);
                    } else if (ms.commandKey == 16) {
                        ScreenController.instance.dispatch((byte) 0, null, null);
                        UiController.selectItemByCode(101, (byte) 0);
                    }
                }
            }

            if (id == 71) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form(TextResources.getText((short) 44)));

                    UiController.addCommandWithType((short) 22, Command.OK);
                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    // Any command on screen 71 returns to the scripts list.
                    dispatch((byte) 70, null, null);
                }
            }

            if (id == 72) {

                if (cs) {
                    UiController.setCurrentDisplayable(new List(TextResources.getText((short) 83), List.IMPLICIT));
                    Navigator.showMenu(this);
                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else if (ms.commandKey == 16) {
                    dispatch((byte) 70, null, null);
                } else {
                    // The selected entry's screen mode opens, with 70 as the second argument.
                    Navigator.openScreenMode(ms.selectedKey, (byte) 70);
                }
            }

            if (cs) {
                UiController.setCommandListener(this);
            }

        } catch (Throwable th) {
            // The tag holds the screen id and, for commands, the key, index and command key of ms.
            Log.error("SRBP" + (id) + (cs ? "" : ":" + ms.selectedKey + ":" + ms.selectedIndex + ":" + ms.commandKey), th);
        }
    }

    public final void commandAction(Command c, Displayable d) {

        dispatch((byte) -1, c, d);
    }
}
