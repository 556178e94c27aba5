package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ui.Base;

/**
 * Debug screens. Ids 3 and 54–61 each build a screen when passed in directly, or handle a command
 * when dispatch gets -1.
 */
public final class DebugMenu extends BaseScreen implements CommandListener {

    private MenuState ms = null;

    private byte[] log;
    private short index;
    private int min;
    private int max;

    public final void show(byte id) {
        dispatch(id, null, null);
    }

    /**
     * An id of -1 marks a command event for the current screen, and cs is false for it. Any other
     * id builds that screen. The branches are separate ifs on the local id, so a nested dispatch
     * to another screen does not trigger a second branch here.
     */
    public final void dispatch(byte id, Command c, Displayable d) {

        boolean cs = true;
        if (id == -1) {
            cs = false;
            id = BaseScreen.currentId();
            ms = BaseScreen.resolveState((byte) 0, c, d, 0);
            // Nothing resolved for this command, so there is nothing to handle.
            if (ms == null) {
                return;
            }
        } else {
            BaseScreen.setCurrent(id);
        }

        try {

            if (id == 3) {

                if (cs) {
                    BaseScreen.show(new List("Debug", List.IMPLICIT));

                    BaseScreen.addListItem("Logs", (short) 54);
                    BaseScreen.addListItem("RMS", (short) 56);
                    BaseScreen.addListItem("Reset", (short) 58);
                    BaseScreen.addListItem("Info", (short) 60);
                    BaseScreen.addListItem("Comm", (short) 61);
                    // The label shows the flag's current state. After a toggle the menu is rebuilt
                    // so the label matches.
                    BaseScreen.addListItem("DelAdd " + (Preferences.getFlag((short) 29) ? "+" : "-"), (short) 62);
                    BaseScreen.addListItem("NotSend " + (Preferences.getFlag((short) 34) ? "+" : "-"), (short) 63);

                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    if (ms.kind == 16) {
                        Controller.instance.dispatch((byte) 0, null, null);
                    } else if (ms.value == 62) {
                        Preferences.setFlag((short) 29, !Preferences.getFlag((short) 29));
                        dispatch((byte) 3, null, null);
                    } else if (ms.value == 63) {
                        Preferences.setFlag((short) 34, !Preferences.getFlag((short) 34));
                        dispatch((byte) 3, null, null);
                    } else if (ms.value != -1) {
                        // The remaining items carry their target screen id as value (54–61), which
                        // fits in a byte.
                        dispatch((byte) ms.value, null, null);
                    }
                }
            }

            if (id == 54) {

                if (cs) {
                    BaseScreen.show(new List("", List.IMPLICIT));

                    // Records start with a 2-byte length l that counts the bytes after it. In
                    // those bytes, the int at offset 1 is the key, the byte at 5 and the int at 6
                    // are shown on the detail screen, and the text runs from offset 12 to the end.
                    // For example, l = 20 gives 8 text bytes, and the next record starts 22 bytes
                    // later.
                    log = ErrorLog.read(true);

                    // records are length-prefixed
                    int l;
                    for (int u = 0; u < log.length - 4; u += l) {
                        l = ByteUtil.readShort(log, u);
                        // The loop's u += l then lands on the next length prefix, because the 2
                        // prefix bytes were already skipped here.
                        u += 2;

                        // The list value is the int key cut to a short. The detail screen matches
                        // on that short.
                        BaseScreen.addRecordItem(new String(log, u + 12, l - 12), (short) ByteUtil.readInt(log, u + 1));
                    }

                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    if (ms.kind == 16) {
                        dispatch((byte) 3, null, null);
                    } else if (ms.value != -1) {
                        // Keeps the selected key. The detail screen reuses the log read above
                        // instead of reading it again.
                        index = ms.value;
                        dispatch((byte) 55, null, null);
                    }
                }
            }

            if (id == 55) {

                if (cs) {
                    BaseScreen.show(new Form(""));

                    int l;
                    for (int u = 0; u < log.length - 4; u += l) {
                        l = ByteUtil.readShort(log, u);
                        u += 2;

                        // Every record with this key is shown, so duplicate keys all appear on one
                        // form.
                        if (index == (short) ByteUtil.readInt(log, u + 1)) {

                            BaseScreen.addItem(new StringItem("", "" + ByteUtil.readInt(log, u + 1) + " \n" + log[u + 5] + " \n"
                                    + ByteUtil.readInt(log, u + 6) + " \n" + new String(log, u + 12, l - 12)));
                        }
                    }

                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    if (ms.kind == 16) {
                        dispatch((byte) 54, null, null);
                        // restore runs after the list has been rebuilt, because the list it works
                        // on only exists after the dispatch.
                        BaseScreen.restore((int) index, (byte) 54);
                    }
                }
            }

            if (id == 56) {

                if (cs) {
                    BaseScreen.show(new Form(""));

                    // The two fields give the start and end of the preference key range, 0 to 100
                    // by default.
                    BaseScreen.addItem(new TextField("", "0", 255, TextField.DECIMAL));
                    BaseScreen.addItem(new TextField("", "100", 255, TextField.DECIMAL));

                    BaseScreen.addCommand((short) 14, Command.OK);
                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    if (ms.kind == 14) {
                        // Field 0 is the start and field 1 is the end. They are read only on OK.
                        min = ByteUtil.parseInt(BaseScreen.textAt(0));
                        max = ByteUtil.parseInt(BaseScreen.textAt(1));

                        dispatch((byte) 57, null, null);
                    } else if (ms.kind == 16) {
                        dispatch((byte) 3, null, null);
                        BaseScreen.restore(56, (byte) 3);
                    }
                }
            }

            if (id == 57) {

                if (cs) {
                    BaseScreen.show(new List("", List.IMPLICIT));

                    // The end is exclusive. Keys that give type -1 have no entry and are left out.
                    for (int u = min; u < max; u++) {

                        byte t;
                        if ((t = Preferences.getType((short) u)) != -1) {

                            BaseScreen.addRecordItem(u + "  " + t + "  " + Preferences.getName((short) u), (short) u, "");
                        }
                    }

                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    if (ms.kind == 16) {
                        dispatch((byte) 3, null, null);
                        BaseScreen.restore(57, (byte) 3);
                    } else if (ms.value != -1) {
                        index = ms.value;
                        dispatch((byte) 59, null, null);
                    }
                }
            }

            if (id == 58) {

                if (cs) {
                    String t = "?";

                    BaseScreen.show(new Form(t));
                    BaseScreen.addItem(new StringItem(t, t));
                    BaseScreen.addCommand((short) 16, Command.BACK);
                    BaseScreen.addCommand((short) 14, Command.OK);
                } else {
                    // OK wipes the preferences and the error log, then exits. Any other command
                    // goes back to the debug menu.
                    if (ms.kind == 14) {
                        Preferences.reset();
                        ErrorLog.clear();
                        Base.exit();
                    } else {
                        dispatch((byte) 3, null, null);
                        BaseScreen.restore(58, (byte) 3);
                    }
                }
            }

            if (id == 59) {

                if (cs) {
                    BaseScreen.show(new Form("" + index));

                    BaseScreen.addItem(new StringItem("", "" + Preferences.getType(index) + " \n" + Preferences.getName(index)));
                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {
                    dispatch((byte) 57, null, null);
                    BaseScreen.restore((int) index, (byte) 57);
                }
            }

            if (id == 60) {

                if (cs) {
                    BaseScreen.show(new Form(""));

                    System.gc();
                    // The info string is a series of fields, each a decimal length, a space, and
                    // then that many characters. For example, "3 abc2 xy" gives "0: abc" and "1:
                    // xy". At most 30 fields are read, and reading stops when no space is left.
                    String t = Settings2.getInfo();
                    short re = 0, im;
                    String u = "";

                    for (short n = 0; n < 30; n++) {
                        if ((im = (short) t.indexOf(" ", re)) == -1) {
                            break;
                        }
                        // re moves past this field's text to the start of the next length.
                        re = (short) (im + 1 + (short) ByteUtil.parseInt(t.substring(re, im)));
                        u += n + ": " + t.substring(im + 1, re) + " \n";
                    }
                    BaseScreen.addItem(new StringItem("", u));

                    BaseScreen.addCommand((short) 16, Command.BACK);
                } else {

                    dispatch((byte) 3, null, null);
                    BaseScreen.restore(60, (byte) 3);
                }
            }

            if (id == 61) {

                if (cs) {
                    BaseScreen.show(new List("", List.IMPLICIT));

                    BaseScreen.addListItem(Strings.get((short) 16), (short) 0);
                    BaseScreen.addListItem("B", (short) 2);
                    BaseScreen.addListItem("C", (short) 3);
                    BaseScreen.addListItem("E", (short) 7);
                    BaseScreen.addListItem("H", (short) 5);
                    BaseScreen.addListItem("O", (short) 4);
                    BaseScreen.addListItem("S", (short) 1);
                    BaseScreen.addListItem("P", (short) 6);
                    BaseScreen.addListItem("I", (short) 8);
                } else {

                    // A real command navigates by its kind. List selections come with kind -1 and
                    // are handled below.
                    if (ms.kind != -1) {
                        BaseScreen.popScreen();

                        BaseScreen.navigate(ms.kind);

                    } else if (ms.index != -1) {
                        // Item 0 goes back to the debug menu. Any other item hands its label and
                        // value back and closes this list.
                        if (ms.index == 0) {
                            dispatch((byte) 3, null, null);
                            BaseScreen.restore(61, (byte) 3);
                        } else {
                            BaseScreen.addResult(((List) BaseScreen.currentDisplayable()).getString(ms.index), ms.value);
                            BaseScreen.popScreen();
                        }
                    }
                }
            }

            if (cs) {
                BaseScreen.show(this);
            }

        } catch (Throwable th) {

            // Errors are logged with the screen id, plus the command's value, index and kind for
            // command events. They do not leave the UI callback.
            ErrorLog.log("DDBP" + (id) + (cs ? "" : ":" + ms.value + ":" + ms.index + ":" + ms.kind), th);
        }
    }

    public final void commandAction(Command c, Displayable d) {

        dispatch((byte) -1, c, d);
    }
}
