package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import host.UploadHost;

import ui.Base;

/**
 * Starts ui.Base under MicroEmulator's Headless launcher and works its screens as the phone does
 * when a key is pressed.
 */
final class Phone {
    /**
     * Starts the MIDlet (with the descriptor jad, when given) and waits for the first screen
     * after the splash.
     */
    static void start(final String jad) {
        if (jad == null) {
            Headless.main(new String[] { "--appclassloader", "system", "ui.Base" });
        } else {
            Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "ui.Base" });
        }
        waitFor("the first screen", () -> ScreenController.instance != null && listening());
    }

    /**
     * Starts the MIDlet past the first-run note, at the main menu.
     */
    static void startAtMenu(final String jad) {
        start(jad);
        press(14);
        assertTrue(text(), UiController.getMode() == 0);
    }

    /**
     * Starts the upload host stand-in on a free port, keeping files in a new folder, and returns
     * a descriptor that points the program at it.
     */
    static String host(final String blocked, final String... messages) throws IOException {
        folder = Files.createTempDirectory("host").toFile();
        final UploadHost host = new UploadHost(0, folder, Arrays.asList(messages), blocked);
        final File jad = new File(folder, "uploader.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Uploader,,ui.Base\nUpload-Host: localhost:" + host.port() + "/cgi1/uploader.pl\n");
        }
        return jad.getPath();
    }

    static File folder;

    /**
     * Waits for a file the host stores and returns its text.
     */
    static String stored(final String path) throws IOException {
        final File file = new File(folder, path);
        waitFor(path, () -> file.exists());
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * From the main menu: writes text, sends it to service 1 under login and password, and
     * comes back to the main menu.
     */
    static void sendText(final String text, final String login, final String password) {
        choose(44);
        choose(1);
        type(0, text);
        press(30);
        tick(1);
        press(47);
        if (UiController.getMode() == 1) {
            login(login, password);
        }
        if (UiController.getMode() == 2) {
            press(14);
        }
        assertTrue(UiController.getMode() + text(), UiController.getMode() == 0);
    }

    /**
     * Fills a service's login form and saves it.
     */
    static void login(final String login, final String password) {
        type(1, login);
        type(2, password);
        press(22);
    }

    /**
     * Ticks "don't show again" on a note and confirms it.
     */
    static void dontShowAgain() {
        ((Choice) UiController.getItem(1)).setSelectedIndex(0, true);
        press(14);
    }

    /**
     * Turns debug on as the size form does, for width 24041974, and comes back to the main menu.
     */
    static void debugOn() {
        choose(8);
        choose(83);
        choose(2);
        choose(9);
        dontShowAgain();
        press(12);
        type(0, "24041974");
        type(1, "1");
        press(14);
        press(16);
        press(16);
        press(16);
        press(16);
        assertTrue(text(), text().endsWith("\nDebug"));
    }

    /**
     * Fires the command labelled label on the screen the display shows, such as the error form
     * over the program's own screens.
     */
    static void pressShown(final String label) throws Exception {
        final Displayable shown = display().getCurrent();
        final java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (final Object command : (java.util.Vector<?>) commands.invoke(shown)) {
            if (((Command) command).getLabel().equals(label)) {
                display().commandAction((Command) command, shown);
                return;
            }
        }
        throw new AssertionError("no " + label + " on " + shown.getTitle());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Base.midlet).getDisplayAccess();
    }

    /**
     * Fires the command registered under key on the current screen.
     */
    static void press(final int key) {
        waitFor("command " + key, () -> UiController.findCommand((short) key) != null && listening());
        display().commandAction(UiController.findCommand((short) key), UiController.getCurrentDisplayable());
    }

    /**
     * True once the current screen is built: its listener is set last.
     */
    static boolean listening() {
        try {
            final java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            return UiController.getCurrentDisplayable() != null && listener.invoke(UiController.getCurrentDisplayable()) != null;
        } catch (final ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Selects the list entry with this key, then fires the command key, or the list's own select
     * command when key is -1.
     */
    static void choose(final int entry, final int key) {
        waitFor("a list", () -> UiController.getCurrentDisplayable() instanceof List && listening());
        final List list = (List) UiController.getCurrentDisplayable();
        final int size = list.size();
        UiController.selectItemByCode(entry, UiController.getMode());
        assertTrue("no entry " + entry + " in " + text(), size > 0 && list.getSelectedIndex() >= 0 && list.isSelected(list.getSelectedIndex()));
        if (key == -1) {
            display().commandAction(List.SELECT_COMMAND, list);
        } else {
            press(key);
        }
    }

    /**
     * Ticks these entries of a multiple-choice list, once it is built.
     */
    static void tick(final int... entries) {
        waitFor("a list", () -> UiController.getCurrentDisplayable() instanceof List && listening());
        for (int i = 0; i < entries.length; ++i) {
            UiController.selectItemByCode(entries[i], UiController.getMode());
        }
    }

    static void choose(final int entry) {
        choose(entry, -1);
    }

    /**
     * Types value into field index of the current form, or into the current text box.
     */
    static void type(final int index, final String value) {
        final Displayable current = UiController.getCurrentDisplayable();
        if (current instanceof TextBox) {
            ((TextBox) current).setString(value);
        } else {
            ((TextField) ((Form) current).get(index)).setString(value);
        }
    }

    /**
     * Everything the current screen shows: its title, then its entries or items, a line each.
     */
    static String text() {
        final Displayable current = UiController.getCurrentDisplayable();
        if (current == null) {
            return "";
        }
        final StringBuffer text = new StringBuffer(String.valueOf(current.getTitle()));
        if (current instanceof List) {
            for (int i = 0; i < ((List) current).size(); ++i) text.append('\n').append(((List) current).getString(i));
        } else if (current instanceof TextBox) {
            text.append('\n').append(((TextBox) current).getString());
        } else if (current instanceof Form) {
            for (int i = 0; i < ((Form) current).size(); ++i) {
                final Item item = ((Form) current).get(i);
                text.append('\n').append(item.getLabel());
                if (item instanceof StringItem) text.append(((StringItem) item).getText());
                if (item instanceof TextField) text.append(((TextField) item).getString());
                if (item instanceof Choice) {
                    for (int j = 0; j < ((Choice) item).size(); ++j) text.append('|').append(((Choice) item).getString(j));
                }
            }
        }
        return text.toString();
    }

    interface Check {
        boolean met();
    }

    static void waitFor(final String what, final Check check) {
        final long end = System.currentTimeMillis() + 20000;
        while (!check.met()) {
            assertTrue("waited for " + what + "; the screen shows " + text(), System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static String t(final int code) {
        return TextResources.getText((short) code);
    }
}
