package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * Script list screen (ids 70–72). It also holds the saved script, which is kept in static fields
 * shared by all instances.
 */
public final class ScriptsMenu extends BaseScreen implements CommandListener {

    private static boolean running;

    private MenuState ms = null;
    private ScriptList scriptList = null;

    private static byte[] scriptData;
    private static byte scriptBot;
    private static short[] scriptIds;

    public ScriptsMenu() {
        scriptList = new ScriptList("Scripts");
    }

    /**
     * Stored layout: short name length, name bytes, int 1, byte bot, int script length and script
     * bytes, int count, and then per entry a short id with 4 zero bytes. A null script leaves its
     * length at 0, because the new array is zero-filled.
     */
    public static void saveScripts(byte bot, byte[] script, Vector scripts) {

        // The name is the bot label plus "->" and the entry ids joined by commas.
        String name = Navigator.labelOf((int) bot) + "->";

        int i = 0;
        short id;

        for (; i < scripts.size(); i++) {
            ScriptEntry s = (ScriptEntry) scripts.elementAt(i);
            id = s.id;
            name += Settings.idText(id, (byte) 1) + ",";
        }

        // The substring drops the trailing comma. With no entries it drops the '>' instead.
        byte[] nameBytes = ByteUtil.encode(name = name.substring(0, name.length() - 1));

        // Example: a 10-byte name, a 5-byte script and 2 entries give 2+10+4+1+4+5+4+12 = 42
        // bytes.
        byte[] bytes = new byte[2 + nameBytes.length + 4 + 1 + 4 + (script != null ? script.length : 0) + 4 + scripts.size() * (2 + 4)];

        int in = 0, tmp;

        ByteUtil.writeShort(nameBytes.length, bytes, in);
        System.arraycopy(nameBytes, 0, bytes, in += 2, nameBytes.length);

        ByteUtil.writeInt(1, bytes, in += nameBytes.length);

        bytes[in += 4] = bot;
        in++;

        if (script != null) {
            ByteUtil.writeInt(script.length, bytes, in);
            System.arraycopy(script, 0, bytes, (in += 4), script.length);
            in += script.length;
        } else {
            in += 4;
        }

        ByteUtil.writeInt((tmp = scripts.size()), bytes, in);
        in += 4;

        for (int u = 0; u < tmp; u++) {

            ScriptEntry s = (ScriptEntry) scripts.elementAt(u);
            id = s.id;

            ByteUtil.writeShort(id, bytes, in);

            in += 2 + 4;
        }

        Preferences.setBytes((short) 36, bytes);
    }

    /**
     * Reads the layout written by saveScripts. Returns the stored name, or null when nothing is
     * stored or the record is empty, and in that case leaves the static fields as they were.
     */
    public static String loadScripts() {

        byte[] bbyte;
        short shortte;
        String s = null;

        if ((bbyte = Preferences.getBytes((short) 36)) != null) {
            if (bbyte.length != 0) {

                int index = 0;
                int nameLength = ByteUtil.readShort(bbyte, index);

                s = ByteUtil.readString(bbyte, index += 2, nameLength);

                // Skips the name and the int 1 that follows it.
                index = index + (nameLength + 4);

                scriptBot = bbyte[index++];

                int len = ByteUtil.readInt(bbyte, index);
                index += 4;

                // A script length of 0 is loaded as null, the same as a missing script.
                if (len > 0) {
                    scriptData = new byte[len];
                    System.arraycopy(bbyte, index, scriptData, 0, len);
                } else {
                    scriptData = null;
                }

                index += len;

                int siz = ByteUtil.readInt(bbyte, index);
                index += 4;

                scriptIds = new short[siz];

                for (byte i = 0; i < siz; i++) {
                    shortte = (short) ByteUtil.readShort(bbyte, index);
                    scriptIds[i] = shortte;

                    // Skips the 4 zero bytes after each id.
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

    /**
     * Marks a run as active before handing control to the saved bot.
     */
    public static void startRunning() {
        running = true;
        Navigator.navigate((short) scriptBot, (byte) 3);
    }

    public final void show(byte id) {
        dispatch(id, (Command) null, (Displayable) null);
    }

    private void dispatch(byte id, Command c, Displayable d) {

        boolean cs = true;
        if (id == -1) {
            cs = false;
            id = BaseScreen.currentId();
            ms = BaseScreen.resolveState((byte) 0, c, d, 0);
            if (ms == null) {
                return;
            }
        } else {
            BaseScreen.setCurrent(id);
        }

        try {

            if (id == 70) {

                if (cs) {

                    // With an empty screen stack, redirect may take over. When it does, this
                    // screen is not shown.
                    if (BaseScreen.stackSize() == 0 && (Controller.instance.redirect((byte) 40, (byte) 70, this, (byte) 103))) {
                        return;
                    }
                    Controller.instance.pending = -1;

                    BaseScreen.show(new List(Strings.get((short) 101), List.IMPLICIT));
                    if (scriptList.count() > 0) {
                        BaseScreen.addCommand((short) 47, Command.OK);
                        BaseScreen.removeCommand((short) 47);
                    }
                    BaseScreen.addCommand((short) 44);
                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    if (ms.kind == 44) {
                        dispatch((byte) 72, (Command) null, (Displayable) null);
                    } else if (ms.kind == 16) {
                        Controller.instance.dispatch((byte) 0, (Command) null, (Displayable) null);
                        BaseScreen.restore(101, (byte) 0);
                    }
                }
            }

            if (id == 71) {

                if (cs) {
                    BaseScreen.show(new Form(Strings.get((short) 44)));

                    BaseScreen.addCommand((short) 22, Command.OK);
                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    dispatch((byte) 70, (Command) null, (Displayable) null);
                }
            }

            if (id == 72) {

                if (cs) {
                    BaseScreen.show(new List(Strings.get((short) 83), List.IMPLICIT));
                    // Selections on this list come back here. The chosen value is navigated to,
                    // with screen 70 given alongside it.
                    Navigator.setScreen(this);
                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else if (ms.kind == 16) {
                    dispatch((byte) 3, (Command) null, (Displayable) null);
                } else {
                    Navigator.navigate(ms.value, (byte) 70);
                }
            }

            if (cs) {
                BaseScreen.show(this);
            }

        } catch (Throwable th) {
            ErrorLog.log("SRBP" + (id) + (cs ? "" : ":" + ms.value + ":" + ms.index + ":" + ms.kind), th);
        }
    }

    public final void commandAction(Command c, Displayable d) {

        dispatch((byte) -1, c, d);
    }
}
