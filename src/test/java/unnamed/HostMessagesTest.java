package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class HostMessagesTest {
    private static void waitForMessage() {
        Phone.waitFor("a message from the host", () -> Messages.remove(0, null, "") != null);
    }

    @Test
    public void aMessageShowsAtTheMainMenuAndItsCheckboxDeletesIt() throws Exception {
        Phone.startAtMenu(Phone.host(null, "Hello from the host"));
        Phone.sendText("one", "ivan", "secret");
        waitForMessage();
        Phone.choose(8);
        Phone.press(16);
        assertEquals(2, UiController.getMode());
        assertTrue(Phone.text(), Phone.text().contains("Hello from the host"));
        ((ChoiceGroup) UiController.getItem(1)).setSelectedIndex(0, true);
        Phone.press(14);
        assertEquals(0, UiController.getMode());
        assertNull(Messages.remove(0, null, ""));
    }
}
