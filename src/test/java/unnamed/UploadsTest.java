package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class UploadsTest {
    @Test
    public void uploadsFollowTheSenderAndOneOnItsWayCanBeRemoved() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        // a byte a chunk, so the upload is seen on its way
        RecordStorage.saveInt((short) 7, 1);
        Phone.sendText("twelve chars", "ivan", "secret");
        Phone.choose(31);
        assertEquals(43, UiController.getMode());
        Phone.waitFor("progress", () -> Phone.text().matches("(?s).*\n[1-9][0-9]?% .*"));
        Phone.choose(2);
        assertEquals(45, UiController.getMode());
        Phone.press(16);
        Phone.waitFor("the upload sent", () -> Phone.text().startsWith(Phone.t(62)));
        // the service's detail gives the host's answer
        Phone.choose(1002);
        assertTrue(Phone.text(), Phone.text().contains("stored as 1.txt"));
        Phone.press(16);
        Phone.press(16);
        assertEquals(0, UiController.getMode());

        // a second upload, removed while it is on its way
        Phone.sendText("a longer text to remove on its way", "ivan", "secret");
        Phone.choose(31);
        Phone.choose(0);
        assertEquals(43, UiController.getMode());
        Phone.waitFor("progress", () -> Phone.text().matches("(?s).*\n[1-9][0-9]?% .*"));
        Phone.press(15);
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(69)));
        Phone.press(65);
        Phone.waitFor("the queue without it", () -> !TaskQueue.hasFirstQueueItems());
        Thread.sleep(1000);
        assertFalse(new File(Phone.folder, "1/ivan/2.txt").exists());
    }
}
