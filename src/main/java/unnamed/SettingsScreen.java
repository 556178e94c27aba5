/*
 * Shows a login form for one entry of a settings table whose keys are "<index>_<n>", and stores
 * what the user enters. Mode 1 builds the form or handles its commands; mode 2 tries to open the
 * entry's web address and falls back to an info screen. On submit the login and password are
 * checked, saved under ids offset by the index, and the flow controller is told to move on or drop
 * the entry. The optional flag, set by the caller, chooses the back command and whether empty
 * fields are allowed.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import ui.Base;

/**
 * Screen for entering login and password.
 */
public final class SettingsScreen extends UiController
	implements CommandListener {

	private SelectionResult state = null;
	private Hashtable settings;
	short index;
	public boolean optional;

	public SettingsScreen(Hashtable settings, short index) {
		this.settings = settings;
		this.index = index;
	}

	public final void navigate(
		byte mode, Command command, Displayable displayable) {

		boolean fresh = true;

		if (mode == -1) {
			fresh = false;
			mode = UiController.getMode();
			state = UiController.processEvent((byte) 0, command, displayable, 0);
			if (state == null) return;
		} else {
			UiController.setState(mode);
		}

		try {
			if (mode == 1) {
				if (fresh) {
					UiController.setCurrentDisplayable(new Form((String) settings.get(new StringBuffer()
						.append(index).append("_").append(1).toString())));
					String msg = TextResources.getText((short) 48);
					String result = Bytes.replaceChar(msg, '1',
						(String) settings.get(new StringBuffer()
							.append(index).append("_").append(1).toString()));
					result = Bytes.replaceChar(result, '2',
						new StringBuffer().append("http://")
							.append((String) settings.get(new StringBuffer()
								.append(index).append("_").append(4).toString()))
							.toString());
					UiController.appendItem(new StringItem("", result));
					// Login and password persist under 2000+index and 3000+index.
					UiController.appendItem(new TextField(new StringBuffer()
						.append(TextResources.getText((short) 23))
						.append((String) settings.get(new StringBuffer()
							.append(index).append("_").append(6).toString()) != null
							? new StringBuffer().append(" (")
								.append(TextResources.getText((short) 25))
								.append(")").toString()
							: "")
						.toString(),
						RecordStorage.getString((short) (2000 + index)), 255, TextField.ANY));
					// The message item is index 0, so the login and password fields are read back
					// as indexes 1 and 2.
					UiController.appendItem(new TextField(
						TextResources.getText((short) 24),
						RecordStorage.getString((short) (3000 + index)),
						255, TextField.PASSWORD));
					// Command 22 submits; optional forms get 16, which drops the entry, others get
					// 15; 38 opens the address.
					UiController.addCommandWithType((short) 22, 4);
					if (optional) {
						UiController.addCommandWithType((short) 16, 2);
					} else {
						UiController.addCommandWithType((short) 15, 2);
					}
					UiController.addCommandWithType((short) 38, 8);
				} else {
					if (state.commandKey == 38) {
						ScreenController controller = ScreenController.instance;
						controller.currentPage = -1;
						// If the controller opens its own screen for this, stop here; otherwise
						// mode 2 tries the address.
						if (controller.openCoded((byte) 22, (byte) 2, this, (byte) 50)) {
							return;
						}
						navigate((byte) 2, null, null);
					}

					if (state.commandKey == 22) {
						String login = UiController.getTextFieldValue(1);
						String pass = UiController.getTextFieldValue(2);

						// With flag 26 set, an empty login and a one-character password are both
						// replaced by a fixed placeholder.
						if (RecordStorage.hasValue((short) 26)
							&& pass.length() == 1
							&& login.length() == 0) {
							login = "1@2.3";
							pass = "1@2.3";
						}

						if (!optional && (login.length() == 0 || pass.length() == 0)) {
							Base.showAlert(
								TextResources.getText((short) 49));
							UiController.resetSelectionPending();
							return;
						}

						int at = login.indexOf("@");
						int dot = login.indexOf(".", at);
						if (login.length() > 0
							&& settings.get(new StringBuffer()
								.append(index).append("_").append(6).toString()) != null
							&& (at == -1 || dot == -1
							|| dot >= login.length() - 1
							|| at <= 0
							|| dot <= at + 1)) {
							Base.showAlert(
								TextResources.getText((short) 84));
							UiController.resetSelectionPending();
							return;
						}

						RecordStorage.saveString(
							(short) (2000 + index), login);
						RecordStorage.saveString(
							(short) (3000 + index), pass);
						// An empty array is stored under 5000 plus the index, replacing whatever
						// was kept there for this entry.
						RecordStorage.saveBytes(
							(short) (5000 + index), new byte[0]);

						if (optional) {
							FlowController.removeItem(index);
						} else {
							FlowController.processNext(true);
						}
					}

					// 15 moves on without a successful submit; 16 removes the entry.
					if (state.commandKey == 15) {
						FlowController.processNext(false);
					}

					if (state.commandKey == 16) {
						FlowController.removeItem(index);
					}
				}
			}

			if (mode == 2 && fresh) {
				// If the address opens, the form is rebuilt; otherwise the info screen names the
				// address, and this path returns before any listener is set.
				if (Bytes.openUrl(
					new StringBuffer()
						.append("http://")
						.append((String) settings.get(new StringBuffer()
							.append(index).append("_").append(4).toString()))
						.toString())) {
					navigate((byte) 1, null, null);
					return;
				}

				ScreenController.instance.showInfo(
					(byte) 1,
					this,
					Bytes.replaceChar(
						TextResources.getText((short) 37),
						'1',
						(String) settings.get(new StringBuffer()
							.append(index).append("_").append(4).toString())));
				return;
			}

			if (fresh) {
				UiController.setCommandListener(this);
			}
		} catch (Throwable throwable) {
			// The log tag carries the mode and, for events, the selected key, index and command
			// key being handled.
			Log.error(
				new StringBuffer()
					.append("FUBP")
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
		navigate((byte) -1, command, displayable);
	}

	public final void onModeChanged(byte mode) {
		navigate(mode, null, null);
	}
}
