/*
 * Shows and handles the credentials form for one account. Its title, site host and email-check
 * flag come from a settings table keyed by "<accountId>_<n>". Each entry point, a screen id from
 * onModeChanged or a command from commandAction, goes into dispatch. Screen 1 is the form, screen
 * 2 opens the site, and screen 3 lists what Bytes.validate reports. Accepted values are stored
 * under 2000+accountId and 3000+accountId before FlowController moves on.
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

public final class AccountForm extends UiController implements CommandListener {

    private Hashtable settings;

    private SelectionResult ms = null;

    short accountId;
    /**
     * Chooses the back command (16 or 15) and lets a new account be saved with an empty email or
     * password.
     */
    public boolean newAccount;
    /**
     * Set only by OK on the form; while empty, the form shows the stored value, so returning from
     * screen 3 keeps what was entered.
     */
    private String email;
    private String password;

    public AccountForm(Hashtable settings, short accountId) {
        this.settings = settings;
        this.accountId = accountId;
        this.password = this.email = "";
    }

    /**
     * An id of -1 marks a command: the screen comes from getMode() and the command is resolved
     * into ms, and a null result ends the call. Any other id builds that screen and records it
     * with setState.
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

            if (id == 1) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form((String) settings.get(accountId + "_" + 1)));

                    UiController.appendItem(new StringItem("", Bytes.replaceChar(Bytes.replaceChar(TextResources.getText((short) 48), '1',
                            (String) settings.get(accountId + "_" + 1)), '2', "http://"
                            + settings.get(accountId + "_" + 4))));

                    String e = RecordStorage.getString((short) (2000 + accountId));
                    // This field is item 1 (the help text is item 0), an index the OK branch
                    // relies on; text 25 is added to the label only when "_6" is set.
                    UiController.appendItem(new TextField(TextResources.getText((short) 23) + (settings.get(accountId + "_" + 6)
                            != null ? " (" + TextResources.getText((short) 25) + ")" : ""), (email.length() == 0 ? e : email), 255, TextField.ANY));

                    e = RecordStorage.getString((short) (3000 + accountId));
                    // Item 2, masked only when a password is already stored.
                    UiController.appendItem(new TextField(TextResources.getText((short) 24), (password.length() == 0 ? e : password), 255, e.length() > 0 ? TextField.PASSWORD : TextField.ANY));

                    UiController.addCommandWithType((short) 22, Command.OK);
                    if (newAccount) {
                        UiController.addCommandWithType((short) 16, Command.BACK);
                    } else {
                        UiController.addCommandWithType((short) 15, Command.BACK);
                    }
                    UiController.addCommandWithType((short) 38, Command.ITEM);
                } else {
                    // Command 38 leads to screen 2 unless openCoded takes over.
                    if (ms.commandKey == 38) {

                        ScreenController.instance.currentPage = -1;
                        // openCoded may take over the flow, and then nothing more happens here.
                        if (ScreenController.instance.openCoded((byte) 22, (byte) 2, this, (byte) 50)) {
                            return;
                        }
                        dispatch((byte) 2, null, null);
                    }

                    if (ms.commandKey == 22) {
                        email = UiController.getTextFieldValue(1);
                        password = UiController.getTextFieldValue(2);

                        if (RecordStorage.hasValue((short) 26)) {
                            if (password.length() == 1 && email.length() == 0) {
                                email = "1@2.3";
                                password = email;
                            }
                        }

                        // An existing account needs both values; on refusal the form stays and the
                        // pending selection is reset.
                        if (!newAccount && (email.length() == 0 || password.length() == 0)) {
                            Base.showAlert(TextResources.getText((short) 49));

                            UiController.resetSelectionPending();

                            return;
                        }

                        int i = email.indexOf("@");
                        int j = email.indexOf(".", i);
                        if (email.length() > 0 && settings.get(accountId + "_" + 6) != null
                                && (i == -1 || j == -1 || j >= email.length() - 1 || i <= 0 || j <= i + 1)) {
                            Base.showAlert(TextResources.getText((short) 84));

                            UiController.resetSelectionPending();

                            return;
                        }

                        // A non-empty result for either value shows screen 3 instead of saving.
                        if (Bytes.validate(email).length() > 0 || Bytes.validate(password).length() > 0) {
                            dispatch((byte) 3, null, null);
                            return;
                        }

                        // These are the keys the form reads back; the record at 5000+accountId is
                        // emptied at the same time.
                        RecordStorage.saveString((short) (2000 + accountId), email);
                        RecordStorage.saveString((short) (3000 + accountId), password);

                        RecordStorage.saveBytes((short) (5000 + accountId), new byte[0]);

                        if (newAccount) {
                            FlowController.removeItem(accountId);
                        } else {
                            FlowController.processNext(true);
                        }
                    }

                    // Back on an existing account moves on with processNext(false) and saves
                    // nothing.
                    if (ms.commandKey == 15) {
                        FlowController.processNext(false);
                    }

                    if (ms.commandKey == 16) {
                        FlowController.removeItem(accountId);
                    }
                }

            }

            // Opens the service's site, and then either returns to the form or shows the address
            // when the site cannot be opened. This screen shows nothing itself, so it returns
            // before setCommandListener(this).
            if (id == 2 && cs) {

                if (Bytes.openUrl("http://" + settings.get(accountId + "_" + 4))) {
                    dispatch((byte) 1, null, null);
                } else {
                    ScreenController.instance.showInfo((byte) 1, this, Bytes.replaceChar(TextResources.getText((short) 37), '1', (String) settings.get(accountId + "_" + 4)));
                }
                return;
            }

            // OK (106) rebuilds the form with the kept values; command 22 saves them as they are,
            // with the same ending as OK on the form.
            if (id == 3) {

                if (cs) {
                    UiController.setCurrentDisplayable(new Form(TextResources.getText((short) 105)));

                    if (Bytes.validate(email).length() > 0) {
                        UiController.appendItem(new StringItem("", TextResources.getText((short) 23) + " " + Bytes.validate(email) + " " + TextResources.getText((short) 104)));
                    }

                    if (Bytes.validate(password).length() > 0) {
                        UiController.appendItem(new StringItem("", TextResources.getText((short) 24) + " " + Bytes.validate(password) + " " + TextResources.getText((short) 104)));
                    }

                    UiController.addCommandWithType((short) 106, Command.OK);
                    UiController.addCommandWithType((short) 22, Command.BACK);
                } else {
                    if (ms.commandKey == 106) {
                        dispatch((byte) 1, null, null);
                    }

                    if (ms.commandKey == 22) {
                        RecordStorage.saveString((short) (2000 + accountId), email);
                        RecordStorage.saveString((short) (3000 + accountId), password);

                        RecordStorage.saveBytes((short) (5000 + accountId), new byte[0]);

                        if (newAccount) {
                            FlowController.removeItem(accountId);
                        } else {
                            FlowController.processNext(true);
                        }
                    }
                }
            }

            if (cs) {
                UiController.setCommandListener(this);
            }

        } catch (Throwable th) {
            // The tag holds the screen id and, for commands, the key, index and command key of ms.
            Log.error("FUBP" + (id) + (cs ? "" : ":" + ms.selectedKey + ":" + ms.selectedIndex + ":" + ms.commandKey), th);
        }
    }

    public final void commandAction(Command c, Displayable d) {

        dispatch((byte) -1, c, d);
    }

    public final void onModeChanged(byte id) {

        dispatch(id, null, null);
    }
}
