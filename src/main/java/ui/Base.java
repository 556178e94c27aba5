package ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.DeviceInfo;
import unnamed.ErrorForm;
import unnamed.FlowController;
import unnamed.Log;
import unnamed.Navigator;
import unnamed.RecordStorage;
import unnamed.ScreenController;
import unnamed.Session2;
import unnamed.SplashCanvas2;
import unnamed.TextResources;

/**
 * The MIDlet the phone starts: splash, start-up, exit, alerts and the error form.
 */
public class Base extends MIDlet implements Runnable {
    /**
     * The running MIDlet, null before start and after exit.
     */
    public static Base midlet;
    /**
     * The screen under the error form, shown again when the form is closed.
     */
    private static Displayable previous;
    private static boolean errorsHidden;

    protected void startApp() {
        // The phone calls startApp again after a pause; the start-up runs once.
        if (midlet == null) {
            midlet = this;
            setCurrent(new SplashCanvas2());
            new Thread(this).start();
        }
    }

    /**
     * Start-up, behind the splash.
     */
    public final void run() {
        RecordStorage.openStore();
        Log.openLog();
        TextResources.load();
        DeviceInfo.detectVendor();
        DeviceInfo.initSettings();
        Navigator.disableUnsupported();
        FlowController.values = TextResources.loadTexts("services");
        // The descriptor may name the upload host, setting 0.
        final String host = getAppProperty("Upload-Host");
        if (host != null && host.length() > 0) {
            RecordStorage.saveString((short) 0, host);
        }
        Session2.startSender();
        new ScreenController().dispatch((byte) 0, null, null);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(final boolean unconditional) {
    }

    public static void exit() {
        RecordStorage.closeStore();
        Log.closeLog();
        final Base running = midlet;
        midlet = null;
        running.notifyDestroyed();
    }

    public static void setCurrent(final Displayable displayable) {
        Display.getDisplay(midlet).setCurrent(displayable);
    }

    /**
     * Shows text in an alert over the current screen, which comes back when it is dismissed.
     */
    public static void showAlert(final String text) {
        final Display display = Display.getDisplay(midlet);
        final Alert alert = new Alert(null, text, null, AlertType.INFO);
        if (display.getCurrent() instanceof Alert) {
            display.setCurrent(alert);
        } else {
            display.setCurrent(alert, display.getCurrent());
        }
    }

    /**
     * Adds text to the error form and shows it over displayable, or over the current screen when
     * that is null, unless the user chose not to see errors.
     */
    public static void showAlert(final Displayable displayable, final String text) {
        if (errorsHidden || midlet == null) {
            return;
        }
        final Display display = Display.getDisplay(midlet);
        // An error while the form is up adds to it and keeps the screen under it.
        if (previous == null) {
            previous = displayable != null ? displayable : display.getCurrent();
        }
        display.setCurrent(new ErrorForm(text).getForm());
    }

    public static void showMessage(final String text) {
        showAlert(null, text);
    }

    /**
     * Closes the error form and shows the screen it covered, or displayable when given.
     */
    public static void showPrevious(final Displayable displayable, final String command) {
        final Displayable back = displayable != null ? displayable : previous;
        previous = null;
        if (back != null) {
            setCurrent(back);
        }
    }

    public static void hideErrors() {
        errorsHidden = true;
    }
}
