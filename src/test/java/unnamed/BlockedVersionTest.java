package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.Base;

public class BlockedVersionTest {
    @Test
    public void aBlockedVersionShowsItsMessagesAndExits() throws Exception {
        Phone.startAtMenu(Phone.host("0.2.4", "Please update"));
        Phone.sendText("one", "ivan", "secret");
        Phone.waitFor("the host's message", () -> Messages.remove(0, null, "") != null);
        Phone.choose(8);
        Phone.press(16);
        assertTrue(Phone.text(), Phone.text().contains("Please update"));
        // no checkbox: the message stays
        assertNull(UiController.getItem(1));
        Phone.press(14);
        assertNull(Base.midlet);
    }
}
