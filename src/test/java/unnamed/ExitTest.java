package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ui.Base;

public class ExitTest {
    @Test
    public void exitAsksWhileUploadsAreOnTheirWayElseExits() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        RecordStorage.saveInt((short) 7, 1);
        Phone.sendText("on its way for a while", "ivan", "secret");
        Phone.choose(2);
        assertEquals(9, UiController.getMode());
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(67)));
        Phone.press(66);
        assertEquals(0, UiController.getMode());
        Phone.waitFor("the upload sent", () -> !TaskQueue.hasFirstQueueItems());
        Phone.choose(2);
        assertNull(Base.midlet);
    }
}
