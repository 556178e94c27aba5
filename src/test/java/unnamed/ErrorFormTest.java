package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class ErrorFormTest {
    private static String shown() {
        final Displayable shown = Phone.display().getCurrent();
        return shown instanceof Form && "Error codes".equals(shown.getTitle()) ? ((StringItem) ((Form) shown).get(0)).getText() : null;
    }

    @Test
    public void aLoggedErrorShowsTheFormOkClearsItNotShowHidesTheRest() throws Exception {
        Phone.startAtMenu(null);
        Phone.debugOn();
        Phone.choose(60);
        // the log is empty: Logs fails, and the error is shown
        Phone.choose(54);
        Phone.waitFor("the error form", () -> shown() != null);
        assertTrue(shown(), shown().startsWith("0: DDBP54 \njava.lang.NullPointerException"));
        Phone.pressShown("OK");
        Phone.waitFor("the screen under it", () -> shown() == null);
        // OK cleared the list: the next error is alone on it
        Log.error("SECOND", "cause");
        Phone.waitFor("the error form", () -> shown() != null);
        assertEquals("1: SECOND \ncause \n \n", shown());
        Phone.pressShown("NotShow");
        Log.error("THIRD", "cause");
        Thread.sleep(300);
        assertEquals(null, shown());
    }
}
