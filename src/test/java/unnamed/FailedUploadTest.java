package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FailedUploadTest {
    /**
     * Waits for the sender to be done, opens the upload's details in Uploads and returns what
     * they, its info and its service's detail show.
     */
    private static String failure(final int task) {
        Phone.waitFor("the upload to end", () -> !TaskQueue.hasFirstQueueItems());
        Phone.choose(31);
        if (UiController.getMode() == 41) {
            Phone.choose(task);
        }
        String shown = Phone.text();
        Phone.choose(2);
        shown += "\n" + Phone.text();
        Phone.press(16);
        Phone.choose(1002);
        shown += "\n" + Phone.text();
        Phone.press(16);
        Phone.press(16);
        return shown;
    }

    @Test
    public void aWrongPasswordOrAnUnreachableHostEndsInTheFailedQueueWithTheReason() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        new File(Phone.folder, "1/ivan").mkdirs();
        Files.write(new File(Phone.folder, "1/ivan/.password").toPath(), "other".getBytes());
        Phone.sendText("one", "ivan", "secret");
        String shown = failure(0);
        assertTrue(shown, shown.startsWith(Phone.t(63)) && shown.contains("wrong password for ivan"));
        // the info gives the state and the reason on lines of their own
        assertTrue(shown, shown.contains(Phone.t(73) + ": " + Phone.t(4) + " \n" + Phone.t(4) + ": "));
        // nothing listens on port 1
        RecordStorage.saveString((short) 0, "localhost:1/cgi1/uploader.pl");
        Phone.sendText("two", "ivan", "secret");
        shown = failure(1);
        assertTrue(shown, shown.startsWith(Phone.t(63)) && shown.contains("Connection refused"));
    }
}
