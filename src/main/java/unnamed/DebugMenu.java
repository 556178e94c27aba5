/*
 * Runs a debug menu whose screens are each built by dispatch from a screen id and answered by the
 * same method when a command arrives with id -1. Screen 3 is the menu, and its entry codes are the
 * ids of the screens they open: logs (54, entry detail 55), store records (56 asks for a key
 * range, 57 lists it, 59 shows one), reset (58), device information (60) and a command test list
 * (61). The fields log, index, min and max carry data between screens, so 55 reads what 54
 * exported and 57 uses the range read on 56.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ui.Base;

public final class DebugMenu extends UiController implements CommandListener {

    private SelectionResult ms = null;

    /**
     * Export kept from screen 54 so screen 55 can walk the same records.
     */
    private byte[] log;
    /**
     * Key of the chosen log entry or store record, used to build its detail screen and to reselect
     * it on back.
     */
    private short index;
    private int min;
    private int max;

    /**
     * Builds the screen with that id; 3 opens the menu.
     */
    public final void show(byte id) {
        dispatch(id, null, null);
    }

    /**
     * An id of -1 marks a command on the screen given by getMode(), resolved into ms; a null
     * result ends the call. Any other id builds that screen and records it with setState.
     */
    public final void dispatch(byte id, Command c, Displayable d) {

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

            if (id == 3) {

                if (cs) {
                    UiController.setCurrentDisplayable(new List("Debug", List.IMPLICIT));

                    UiController.appendTextItem("Logs", (short) 54);
                    UiController.appendTextItem("RMS", (short) 56);
                    UiController.appendTextItem("Reset", (short) 58);
                    UiController.appendTextItem("Info", (short) 60);
                    UiController.appendTextItem("Comm", (short) 61);
                    // Entries 62 and 63 show flags 29 and 34 as '+' or '-'; choosing one flips the
                    // flag and rebuilds the menu so the sign follows.
                    UiController.appendTextItem("DelAdd " + (RecordStorage.hasValue((short) 29) ? "+" : "-"), (short) 62);
                    UiController.appendTextItem("NotSend " + (RecordStorage.hasValue((short) 34) ? "+" : "-"), (short) 63);

                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    if (ms.commandKey == 16) {
                        ScreenController.instance.dispatch((byte) 0, null, null);
                    } else if (ms.selectedKey == 62) {
                        RecordStorage.saveBoolean((short) 29, !RecordStorage.hasValue((short) 29));
                        dispatch((byte) 3, null, null);
                    } else if (ms.selectedKey == 63) {
                        RecordStorage.saveBoolean((short) 34, !RecordStorage.hasValue((short) 34));
                        dispatch((byte) 3, null, null);
                    } else if (ms.selectedKey != -1) {
                        dispatch((byte) ms.selectedKey, null, null);
                    }
                }
            }

            if (id == 54) {

                if (cs) {
                    UiController.setCurrentDisplayable(new List("", List.IMPLICIT));

                    log = Log.exportLog(true);

                    // records are length-prefixed
                    int l;
                    // Each record is a two-byte length l, then l bytes. In the body the int at
                    // offset 1 is the list key (cut to short), and text runs from offset 12 to the
                    // end, so l = 20 leaves 8 bytes of text. The loop stops once fewer than 5
                    // bytes remain.
                    for (int u = 0; u < log.length - 4; u += l) {
                        l = Bytes.readShort(log, u);
                        u += 2;

                        UiController.insertListItem(new String(log, u + 12, l - 12), (short) Bytes.readInt(log, u + 1));
                    }

                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    if (ms.commandKey == 16) {
                        dispatch((byte) 3, null, null);
                    } else if (ms.selectedKey != -1) {
                        // The selected key is the record key, kept in index for screen 55 and for
                        // reselecting on back.
                        index = ms.selectedKey;
                        dispatch((byte) 55, null, null);
                    }
                }
            }

            if (id == 55) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form(""));

                    int l;
                    for (int u = 0; u < log.length - 4; u += l) {
                        l = Bytes.readShort(log, u);
                        u += 2;

                        // Every record whose key matches is shown, as its int at offset 1, byte at
                        // offset 5, int at offset 6 and text.
                        if (index == (short) Bytes.readInt(log, u + 1)) {

                            UiController.appendItem(new StringItem("", "" + Bytes.readInt(log, u + 1) + " \n" + log[u + 5] + " \n"
                                    + Bytes.readInt(log, u + 6) + " \n" + new String(log, u + 12, l - 12)));
                        }
                    }

                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    if (ms.commandKey == 16) {
                        // The list is rebuilt first so the item to select exists.
                        dispatch((byte) 54, null, null);
                        UiController.selectItemByCode((int) index, (byte) 54);
                    }
                }
            }

            if (id == 56) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form(""));

                    // Start and end of the key range, by default 0 and 100.
                    UiController.appendItem(new TextField("", "0", 255, TextField.DECIMAL));
                    UiController.appendItem(new TextField("", "100", 255, TextField.DECIMAL));

                    UiController.addCommandWithType((short) 14, Command.OK);
                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    if (ms.commandKey == 14) {
                        min = Bytes.parseIntOrDefault(UiController.getTextFieldValue(0));
                        max = Bytes.parseIntOrDefault(UiController.getTextFieldValue(1));

                        dispatch((byte) 57, null, null);
                    } else if (ms.commandKey == 16) {
                        dispatch((byte) 3, null, null);
                        // Back rebuilds the menu and then selects its RMS entry again.
                        UiController.selectItemByCode(56, (byte) 3);
                    }
                }
            }

            if (id == 57) {

                if (cs) {
                    UiController.setCurrentDisplayable(new List("", List.IMPLICIT));

                    // Lists each key from min up to but not including max whose type is not -1, as
                    // key, type and string; the defaults cover keys 0 to 99.
                    for (int u = min; u < max; u++) {

                        byte t;
                        if ((t = RecordStorage.getType((short) u)) != -1) {

                            UiController.appendListItemFromPath(u + "  " + t + "  " + RecordStorage.getString((short) u), (short) u, "");
                        }
                    }

                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    if (ms.commandKey == 16) {
                        dispatch((byte) 3, null, null);
                        UiController.selectItemByCode(57, (byte) 3);
                    } else if (ms.selectedKey != -1) {
                        index = ms.selectedKey;
                        dispatch((byte) 59, null, null);
                    }
                }
            }

            if (id == 58) {

                if (cs) {
                    String t = "?";

                    UiController.setCurrentDisplayable(new Form(t));
                    UiController.appendItem(new StringItem(t, t));
                    UiController.addCommandWithType((short) 16, Command.BACK);
                    UiController.addCommandWithType((short) 14, Command.OK);
                } else {
                    // OK deletes both stores and exits; any other command returns to the menu with
                    // the reset entry selected.
                    if (ms.commandKey == 14) {
                        RecordStorage.deleteStore();
                        Log.deleteStore();
                        Base.exit();
                    } else {
                        dispatch((byte) 3, null, null);
                        UiController.selectItemByCode(58, (byte) 3);
                    }
                }
            }

            if (id == 59) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form("" + index));

                    UiController.appendItem(new StringItem("", "" + RecordStorage.getType(index) + " \n" + RecordStorage.getString(index)));
                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {
                    // Any command returns to the record list, rebuilt from the same min and max,
                    // with this record selected.
                    dispatch((byte) 57, null, null);
                    UiController.selectItemByCode((int) index, (byte) 57);
                }
            }

            if (id == 60) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form(""));

                    System.gc();
                    String t = DeviceInfo.getDeviceReport();
                    short re = 0, im;
                    String u = "";

                    // The report is a run of "<length> <text>" pieces read up to 30 times. For "3
                    // abc5 hello", the first space is at 1, so re = 1+1+3 = 5 and entry 0 is
                    // "abc"; the next space is at 6, so re = 6+1+5 = 12 and entry 1 is "hello".
                    for (short n = 0; n < 30; n++) {
                        if ((im = (short) t.indexOf(" ", re)) == -1) {
                            break;
                        }
                        re = (short) (im + 1 + (short) Bytes.parseIntOrDefault(t.substring(re, im)));
                        u += n + ": " + t.substring(im + 1, re) + " \n";
                    }
                    UiController.appendItem(new StringItem("", u));

                    UiController.addCommandWithType((short) 16, Command.BACK);
                } else {

                    dispatch((byte) 3, null, null);
                    UiController.selectItemByCode(60, (byte) 3);
                }
            }

            if (id == 61) {

                if (cs) {
                    UiController.setCurrentDisplayable(new List("", List.IMPLICIT));

                    // Entry 0 leads back; choosing any other adds a command labeled with its text
                    // and code, and invoking a command removes it again.
                    UiController.appendTextItem(TextResources.getText((short) 16), (short) 0);
                    UiController.appendTextItem("B", (short) 2);
                    UiController.appendTextItem("C", (short) 3);
                    UiController.appendTextItem("E", (short) 7);
                    UiController.appendTextItem("H", (short) 5);
                    UiController.appendTextItem("O", (short) 4);
                    UiController.appendTextItem("S", (short) 1);
                    UiController.appendTextItem("P", (short) 6);
                    UiController.appendTextItem("I", (short) 8);
                } else {

                    // A command is handled before a selection.
                    if (ms.commandKey != -1) {
                        UiController.resetSelectionPending();

                        UiController.removeCommand(ms.commandKey);

                    } else if (ms.selectedIndex != -1) {
                        if (ms.selectedIndex == 0) {
                            dispatch((byte) 3, null, null);
                            UiController.selectItemByCode(61, (byte) 3);
                        } else {
                            UiController.addLabeledCommand(((List) UiController.getCurrentDisplayable()).getString(ms.selectedIndex), ms.selectedKey);
                            UiController.resetSelectionPending();
                        }
                    }
                }
            }

            // Only a freshly built screen gets the listener.
            if (cs) {
                UiController.setCommandListener(this);
            }

        } catch (Throwable th) {

            // The tag holds the screen id and, for commands, the key, index and command key of ms.
            Log.error("DDBP" + (id) + (cs ? "" : ":" + ms.selectedKey + ":" + ms.selectedIndex + ":" + ms.commandKey), th);
        }
    }

    public final void commandAction(Command c, Displayable d) {

        dispatch((byte) -1, c, d);
    }
}
