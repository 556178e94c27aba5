/*
 * Drives a set of debug screens through one navigate method. A mode of zero or more builds that
 * screen fresh, while mode -1, reached from commandAction, reads the current mode and the
 * selection from processEvent and reacts to it. Mode 3 is the top list, and its item keys double
 * as the modes of the sub-screens: 54 log list, 55 log entry, 56 range form, 57 record list, 58
 * reset, 60 device info and 61 command list, with 59 for record detail reached from 57. Fields
 * carry data between screens: records holds the exported log for 54 and 55, selectedId the chosen
 * entry, and rangeStart and rangeEnd the bounds set in 56 and used in 57.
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

/**
 * Debug screen for browsing and managing logs, RMS records, and device info.
 */
public final class DebugScreen extends UiController
	implements CommandListener {

	/**
	 * Result of the last event; null until the first event, and read by the catch block only when
	 * fresh is false.
	 */
	private SelectionResult state = null;
	private byte[] records;
	private short selectedId;
	private int rangeStart;
	private int rangeEnd;

	public final void onModeChanged(byte mode) {
		navigate(mode, null, null);
	}

	public final void navigate(byte mode, Command command, Displayable displayable) {
		// True when building a screen from a mode number; false when handling an event on the
		// screen already shown.
		boolean fresh = true;

		if (mode == -1) {
			fresh = false;
			mode = getMode();
			// A null result means processEvent gave nothing to act on, so the event is dropped.
			state = processEvent((byte) 0, command, displayable, 0);
			if (state == null) return;
		} else {
			setState(mode);
		}

		try {
			if (mode == 3) {
				if (fresh) {
					setCurrentDisplayable(new List("Debug", List.IMPLICIT));
					appendTextItem("Logs", (short) 54);
					appendTextItem("RMS", (short) 56);
					appendTextItem("Reset", (short) 58);
					appendTextItem("Info", (short) 60);
					appendTextItem("Comm", (short) 61);
					appendTextItem(
						new StringBuffer()
							.append("DelAdd ")
							.append(RecordStorage.hasValue((short) 29) ? "+" : "-")
							.toString(),
						(short) 62);
					appendTextItem(
						new StringBuffer()
							.append("NotSend ")
							.append(RecordStorage.hasValue((short) 34) ? "+" : "-")
							.toString(),
						(short) 63);
					addCommandWithType((short) 16, 2);
				} else {
					// Key 16 is the back command added above, and it hands control to the main
					// screen controller.
					if (state.commandKey == 16) {
						ScreenController.instance.dispatch((byte) 0, null, null);
					} else if (state.selectedKey == 62) {
						RecordStorage.saveBoolean((short) 29,
							!RecordStorage.hasValue((short) 29));
						navigate((byte) 3, null, null);
					} else if (state.selectedKey == 63) {
						RecordStorage.saveBoolean((short) 34,
							!RecordStorage.hasValue((short) 34));
						navigate((byte) 3, null, null);
					} else if (state.selectedKey != -1) {
						navigate((byte) state.selectedKey, null, null);
					}
				}
			}

			if (mode == 54) {
				if (fresh) {
					setCurrentDisplayable(new List("", List.IMPLICIT));
					records = Log.exportLog(true);
					int offset = 0;
					// Each record is a two-byte length followed by that many bytes; the int at
					// byte 1 of the body, cut to a short, is the item key, and the text starts at
					// byte 12. For a length of 20 the text is 8 bytes and the next record starts
					// 22 bytes later.
					while (records != null && offset < records.length - 4) {
						int length = Bytes.readShort(records, offset);
						offset += 2;
						insertListItem(
							new String(records, offset + 12, length - 12),
							(short) Bytes.readInt(records, offset + 1));
						offset += length;
					}
					addCommandWithType((short) 16, 2);
				} else if (state.commandKey == 16) {
					navigate((byte) 3, null, null);
				} else if (state.selectedKey != -1) {
					// Mode 55 matches this id against every record, so all entries sharing it are
					// shown together.
					selectedId = state.selectedKey;
					navigate((byte) 55, null, null);
				}
			}

			if (mode == 55) {
				if (fresh) {
					setCurrentDisplayable(new Form(""));
					int offset = 0;
					while (offset < records.length - 4) {
						int length = Bytes.readShort(records, offset);
						offset += 2;
						// Shown per match: the full int at byte 1, the byte at 5, the int at 6,
						// then the text.
						if (selectedId == (short) Bytes.readInt(records, offset + 1)) {
							appendItem(new StringItem("",
								new StringBuffer()
									.append(Bytes.readInt(records, offset + 1))
									.append(" \n")
									.append(records[offset + 5])
									.append(" \n")
									.append(Bytes.readInt(records, offset + 6))
									.append(" \n")
									.append(new String(records, offset + 12, length - 12))
									.toString()));
						}
						offset += length;
					}
					addCommandWithType((short) 16, 2);
				} else if (state.commandKey == 16) {
					navigate((byte) 54, null, null);
					// Rebuilding 54 re-reads the log and rebuilds the list, so the entry just
					// viewed is reselected by its key.
					UiController.selectItemByCode(selectedId, (byte) 54);
				}
			}

			if (mode == 56) {
				if (fresh) {
					setCurrentDisplayable(new Form(""));
					// The two fields are the start and end of the id range, 0 and 100 by default.
					appendItem(new TextField("", "0", 255, TextField.DECIMAL));
					appendItem(new TextField("", "100", 255, TextField.DECIMAL));
					addCommandWithType((short) 14, 4);
					addCommandWithType((short) 16, 2);
				} else if (state.commandKey == 14) {
					// Both bounds come from the two text fields, index 0 and 1, parsed with the
					// helper's default for bad input.
					rangeStart = Bytes.parseIntOrDefault(getTextFieldValue(0));
					rangeEnd = Bytes.parseIntOrDefault(getTextFieldValue(1));
					navigate((byte) 57, null, null);
				} else if (state.commandKey == 16) {
					navigate((byte) 3, null, null);
					UiController.selectItemByCode(56, (byte) 3);
				}
			}

			if (mode == 57) {
				if (fresh) {
					setCurrentDisplayable(new List("", List.IMPLICIT));
					// The end bound is exclusive and ids whose type is -1 are skipped, so the
					// default 0 to 100 lists at most 100 ids.
					for (int i = rangeStart; i < rangeEnd; i++) {
						byte type = RecordStorage.getType((short) i);
						if (type != -1) {
							String text = new StringBuffer()
								.append(i)
								.append("  ")
								.append(type)
								.append("  ")
								.append(RecordStorage.getString((short) i))
								.toString();
							appendListItemFromPath(text, (short) i, "");
						}
					}
					addCommandWithType((short) 16, 2);
				} else if (state.commandKey == 16) {
					navigate((byte) 3, null, null);
					UiController.selectItemByCode(56, (byte) 3);
				} else if (state.selectedKey != -1) {
					selectedId = state.selectedKey;
					navigate((byte) 59, null, null);
				}
			}

			if (mode == 58) {
				if (fresh) {
					String title = "?";
					setCurrentDisplayable(new Form(title));
					appendItem(new StringItem(title, title));
					addCommandWithType((short) 16, 2);
					addCommandWithType((short) 14, 4);
				} else if (state.commandKey == 14) {
					// Confirming deletes both stores and exits; any other command returns to the
					// menu.
					RecordStorage.deleteStore();
					Log.deleteStore();
					Base.exit();
				} else {
					navigate((byte) 3, null, null);
					UiController.selectItemByCode(58, (byte) 3);
				}
			}

			if (mode == 59) {
				if (fresh) {
					short id = selectedId;
					// The form title is the record id; the body is its type and string value.
					setCurrentDisplayable(new Form(Integer.toString(id)));
					appendItem(new StringItem("",
						new StringBuffer()
							.append(RecordStorage.getType(selectedId))
							.append(" \n")
							.append(RecordStorage.getString(selectedId))
							.toString()));
					addCommandWithType((short) 16, 2);
				} else {
					navigate((byte) 57, null, null);
					UiController.selectItemByCode(selectedId, (byte) 57);
				}
			}

			if (mode == 60) {
				if (fresh) {
					setCurrentDisplayable(new Form(""));
					System.gc();
					String info = DeviceInfo.getDeviceReport();
					String result = "";
					short offset = 0;
					short space;
					short line = 0;

					// Each entry is "<length> <text>", at most 30 entries are shown
					while (line < 30
						&& (space = (short) info.indexOf(" ", offset)) != -1) {
						short length = (short) Bytes.parseIntOrDefault(info.substring(offset, space));
						offset = (short) (space + 1 + length);
						result = new StringBuffer()
							.append(result)
							.append(line)
							.append(": ")
							.append(info.substring(space + 1, offset))
							.append(" \n")
							.toString();
						line++;
					}

					appendItem(new StringItem("", result));
					addCommandWithType((short) 16, 2);
				} else {
					navigate((byte) 3, null, null);
					UiController.selectItemByCode(60, (byte) 3);
				}
			}

			if (mode == 61) {
				if (fresh) {
					setCurrentDisplayable(new List("", List.IMPLICIT));
					// These keys are passed on as command keys, not modes; index 0, using text 16,
					// returns to the menu instead.
					appendTextItem(TextResources.getText((short) 16), (short) 0);
					appendTextItem("B", (short) 2);
					appendTextItem("C", (short) 3);
					appendTextItem("E", (short) 7);
					appendTextItem("H", (short) 5);
					appendTextItem("O", (short) 4);
					appendTextItem("S", (short) 1);
					appendTextItem("P", (short) 6);
					appendTextItem("I", (short) 8);
				} else if (state.commandKey != -1) {
					// Firing one of the added commands removes it again and clears the pending
					// selection.
					resetSelectionPending();
					removeCommand(state.commandKey);
				} else if (state.selectedIndex != -1) {
					if (state.selectedIndex == 0) {
						navigate((byte) 3, null, null);
						UiController.selectItemByCode(61, (byte) 3);
					} else {
						// Other items add a command labelled with the item's own text and keyed by
						// its item key.
						String label = ((List) getCurrentDisplayable()).getString(state.selectedIndex);
						addLabeledCommand(label, state.selectedKey);
						resetSelectionPending();
					}
				}
			}

			if (fresh) {
				// The listener is set only after a fresh build; the event path works on the
				// displayable already listening.
				setCommandListener(this);
			}
		} catch (Throwable throwable) {
			// The log tag carries the mode and, for events, the selected key, index and command
			// key being handled.
			Log.error(
				new StringBuffer()
					.append("DDBP")
					.append(mode)
					.append(fresh
						? ""
						: new StringBuffer()
							.append(":")
							.append(state.selectedKey)
							.append(":")
							.append(state.selectedIndex)
							.append(":")
							.append(state.commandKey)
							.toString())
					.toString(),
				throwable);
		}
	}

	public final void commandAction(Command command, Displayable displayable) {
		// Every command on any of these screens comes back in as mode -1.
		navigate((byte) -1, command, displayable);
	}
}
