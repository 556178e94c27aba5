package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

import ui.Base;

public class DebugTest {
    @Test
    public void everyDebugScreenAndBothToggles() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.debugOn();
        // an empty log gives an empty list, and Back returns to the menu
        Phone.choose(60);
        Phone.choose(54);
        assertEquals("", Phone.text());
        Phone.press(16);
        assertEquals("Debug\nLogs\nRMS\nReset\nInfo\nComm\nDelAdd -\nNotSend -", Phone.text());
        Phone.press(16);
        // a failed upload leaves a warning in the log
        RecordStorage.saveString((short) 0, "localhost:1/cgi1/uploader.pl");
        Phone.sendText("x", "ivan", "secret");
        Phone.waitFor("the upload to fail", () -> !TaskQueue.hasFirstQueueItems());
        Phone.choose(60);
        Phone.choose(62);
        Phone.choose(63);
        assertTrue(Phone.text(), Phone.text().endsWith("DelAdd +\nNotSend +"));
        assertTrue(RecordStorage.hasValue((short) 29) && RecordStorage.hasValue((short) 34));
        // logs, and one entry whole
        Phone.choose(54);
        assertTrue(Phone.text(), Phone.text().contains("HCCO"));
        Phone.choose(1);
        assertTrue(Phone.text(), Phone.text().startsWith("\n1 \n1 \n"));
        Phone.press(16);
        Phone.press(16);
        // a range of records, and one record
        Phone.choose(56);
        Phone.type(0, "19");
        Phone.type(1, "20");
        Phone.press(14);
        assertEquals("\n19  3  0.2.4", Phone.text());
        Phone.choose(19);
        assertEquals("19\n3 \n0.2.4", Phone.text());
        Phone.press(16);
        Phone.press(16);
        // the device report, a field a line
        Phone.choose(60);
        assertTrue(Phone.text(), Phone.text().startsWith("\n0: 0.2.4 \n1: Uploader \n"));
        Phone.press(16);
        // a command made from an entry, and removed when pressed
        Phone.choose(61);
        Phone.choose(2);
        Phone.press(2);
        assertNull(UiController.findCommand((short) 2));
        Phone.choose(0);
        // NotSend: a new upload goes straight to the not-sent queue
        Phone.press(16);
        Phone.sendText("y", "ivan", "secret");
        Phone.choose(31);
        assertTrue(Phone.text(), Phone.text().startsWith(Phone.t(63) + "\n"));
        Phone.choose(1);
        assertTrue(Phone.text(), Phone.text().startsWith(Phone.t(74) + "\n"));
        Phone.press(16);
        Phone.press(16);
        // reset wipes the stores and exits
        Phone.choose(60);
        Phone.choose(58);
        Phone.press(14);
        assertNull(Base.midlet);
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("UPOpt", false));
    }
}
