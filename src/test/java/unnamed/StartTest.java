package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import ui.Base;

public class StartTest {
    @Test
    public void startShowsTheFirstRunNoteThenTheMainMenu() {
        Phone.start(null);
        // the first-run note, page 21
        assertEquals(2, UiController.getMode());
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(41)));
        // an MD5 owner digest was made on this first run
        assertEquals(32, RecordStorage.getString((short) 2).length());
        Phone.press(14);
        assertEquals(0, UiController.getMode());
        assertEquals(Phone.t(1) + "\n" + Phone.t(44) + "\n" + Phone.t(43) + "\n" + Phone.t(7) + "\n" + Phone.t(8) + "\n" + Phone.t(2), Phone.text());
        Phone.waitFor("the menu on the display", () -> Display.getDisplay(Base.midlet).getCurrent() == UiController.getCurrentDisplayable());
    }
}
