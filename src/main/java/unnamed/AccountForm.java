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
 * Account login form. settings keys have the form "<accountId>_<n>": 1 is the title, 4 is the
 * host, and a non-null 6 means the email format is checked.
 */
public final class AccountForm extends BaseScreen implements CommandListener {

    private Hashtable settings;

    private MenuState ms = null;

    short accountId;
    public boolean newAccount;
    private String email;
    private String password;

    public AccountForm(Hashtable settings, short accountId) {
        this.settings = settings;
        this.accountId = accountId;
        this.password = this.email = "";
    }

    public final void dispatch(byte id, Command c, Displayable d) {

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

            if (id == 1) {

                if (cs) {
                    BaseScreen.show(new Form((String) settings.get(accountId + "_" + 1)));

                    BaseScreen.addItem(new StringItem("", ByteUtil.fill(ByteUtil.fill(Strings.get((short) 48), '1',
                            (String) settings.get(accountId + "_" + 1)), '2', "http://"
                            + (String) settings.get(accountId + "_" + 4))));

                    // Stored credentials live under 2000 + accountId (email) and 3000 + accountId
                    // (password), so account 7 uses 2007 and 3007. Text typed earlier wins over
                    // the stored value unless it is empty.
                    String e = Preferences.getName((short) (2000 + accountId));
                    BaseScreen.addItem(new TextField(Strings.get((short) 23) + ((String) settings.get(accountId + "_" + 6)
                            != null ? " (" + Strings.get((short) 25) + ")" : ""), (email.length() == 0 ? e : email), 255, TextField.ANY));

                    e = Preferences.getName((short) (3000 + accountId));
                    // The password is masked only when a stored password exists.
                    BaseScreen.addItem(new TextField(Strings.get((short) 24), (password.length() == 0 ? e : password), 255, e.length() > 0 ? TextField.PASSWORD : TextField.ANY));

                    BaseScreen.addCommand((short) 22, Command.OK);
                    if (newAccount) {
                        BaseScreen.addCommand((short) 16, Command.BACK);
                    } else {
                        BaseScreen.addCommand((short) 15, Command.BACK);
                    }
                    BaseScreen.addCommand((short) 38, Command.ITEM);
                } else {
                    if (ms.kind == 38) {

                        Controller.instance.pending = -1;
                        // redirect may take over the flow, and then nothing more happens here.
                        if (Controller.instance.redirect((byte) 22, (byte) 2, this, (byte) 50)) {
                            return;
                        }
                        dispatch((byte) 2, null, null);
                    }

                    if (ms.kind == 22) {
                        // Item 0 is the info text, so the two fields are at 1 and 2.
                        email = BaseScreen.textAt(1);
                        password = BaseScreen.textAt(2);

                        if (Preferences.getFlag((short) 26)) {
                            // When flag 26 is set, a one-character password with an empty email is
                            // replaced by fixed placeholder credentials.
                            if (password.length() == 1 && email.length() == 0) {
                                email = "1@2.3";
                                password = email;
                            }
                        }

                        // Existing accounts need both values. A new account may be saved with them
                        // empty.
                        if (!newAccount && (email.length() == 0 || password.length() == 0)) {
                            Base.alert(Strings.get((short) 49));

                            BaseScreen.popScreen();

                            return;
                        }

                        int i = email.indexOf("@");
                        int j = email.indexOf(".", i);
                        if (email.length() >= 5 && ((String) settings.get(accountId + "_" + 6)) != null
                                && (i == -1 || j == -1 || j >= email.length() - 1 || i <= 0 || j <= i + 1)) {
                            Base.alert(Strings.get((short) 84));

                            BaseScreen.popScreen();

                            return;
                        }

                        // Values that validate flags go to screen 3, which lists them and lets the
                        // user edit them (106) or save anyway (22).
                        if (ByteUtil.validate(email).length() > 0 || ByteUtil.validate(password).length() > 0) {
                            dispatch((byte) 3, null, null);
                            return;
                        }

                        Preferences.setString((short) (2000 + accountId), email);
                        Preferences.setString((short) (3000 + accountId), password);

                        // Saving credentials always stores an empty record under 5000 + accountId.
                        Preferences.setBytes((short) (5000 + accountId), new byte[0]);

                        if (newAccount) {
                            Settings.openAccount(accountId);
                        } else {
                            Settings.showAccounts(true);
                        }
                    }

                    if (ms.kind == 15) {
                        Settings.showAccounts(false);
                    }

                    if (ms.kind == 16) {
                        Settings.openAccount(accountId);
                    }
                }

            }

            // Checks the host, and then either returns to the form or issues a request with a
            // message about the host. This screen shows nothing itself, so it returns before
            // show(this).
            if (id == 2 && cs) {

                if (ByteUtil.isValidUrl("http://" + (String) settings.get(accountId + "_" + 4))) {
                    dispatch((byte) 1, null, null);
                } else {
                    Controller.instance.request((byte) 1, this, ByteUtil.fill(Strings.get((short) 37), '1', (String) settings.get(accountId + "_" + 4)));
                }
                return;
            }

            if (id == 3) {

                if (cs) {
                    BaseScreen.show(new Form(Strings.get((short) 105)));

                    if (ByteUtil.validate(email).length() > 0) {
                        BaseScreen.addItem(new StringItem("", Strings.get((short) 23) + " " + ByteUtil.validate(email) + " " + Strings.get((short) 104)));
                    }

                    if (ByteUtil.validate(password).length() > 0) {
                        BaseScreen.addItem(new StringItem("", Strings.get((short) 24) + " " + ByteUtil.validate(password) + " " + Strings.get((short) 104)));
                    }

                    BaseScreen.addCommand((short) 106, Command.OK);
                    BaseScreen.addCommand((short) 22, Command.BACK);
                } else {
                    if (ms.kind == 106) {
                        dispatch((byte) 1, null, null);
                    }

                    if (ms.kind == 22) {
                        Preferences.setString((short) (2000 + accountId), email);
                        Preferences.setString((short) (3000 + accountId), password);

                        Preferences.setBytes((short) (5000 + accountId), new byte[0]);

                        if (newAccount) {
                            Settings.openAccount(accountId);
                        } else {
                            Settings.showAccounts(true);
                        }
                    }
                }
            }

            if (cs) {
                BaseScreen.show(this);
            }

        } catch (Throwable th) {
            ErrorLog.log("FUBP" + (id) + (cs ? "" : ":" + ms.value + ":" + ms.index + ":" + ms.kind), th);
        }
    }

    public final void commandAction(Command c, Displayable d) {

        dispatch((byte) -1, c, d);
    }

    public final void show(byte id) {

        dispatch(id, null, null);
    }
}
