package unnamed;

import static org.junit.Assert.assertEquals;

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
        // an error as a screen's handler logs it
        Log.error("FIRST", new NullPointerException());
        Phone.waitFor("the error form", () -> shown() != null);
        assertEquals("0: FIRST \njava.lang.NullPointerException \n \n", shown());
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
