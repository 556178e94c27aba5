package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

public class PhotoSizesTest {
    @Test
    public void sizeListFormOptionsAndRepeatingTheLastPhoto() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.choose(8);
        Phone.choose(83);
        Phone.choose(2);
        Phone.choose(9);
        Phone.dontShowAgain();
        assertEquals(Phone.t(9) + "\n" + Phone.t(10) + "\n160x120\n320x240\n640x480", Phone.text());
        // a size is both positive or both 0; one that ends another leaves that one whole
        Phone.press(12);
        Phone.type(0, "20");
        Phone.type(1, "0");
        Phone.press(14);
        assertEquals(51, UiController.getMode());
        Phone.type(1, "240");
        Phone.press(14);
        assertEquals("20x240 def 160x120 320x240 640x480 ", RecordStorage.getString((short) 13));
        // deleting one
        UiController.selectItemByCode(-1, (byte) 3);
        ((javax.microedition.lcdui.List) UiController.getCurrentDisplayable()).setSelectedIndex(2, true);
        Phone.press(13);
        assertEquals("20x240 def 320x240 640x480 ", RecordStorage.getString((short) 13));
        Phone.press(16);
        // options: no default size, no preview
        Phone.choose(8);
        ((ChoiceGroup) UiController.getItem(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) UiController.getItem(1)).setSelectedIndex(0, false);
        Phone.press(22);
        assertTrue(!RecordStorage.hasValue((short) 38) && RecordStorage.hasValue((short) 37));
        Phone.press(16);
        Phone.press(16);
        Phone.press(16);
        // without a default the list comes first, and the one chosen moves to the front
        Phone.choose(44);
        Phone.choose(2);
        ((javax.microedition.lcdui.List) UiController.getCurrentDisplayable()).setSelectedIndex(2, true);
        Phone.display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, UiController.getCurrentDisplayable());
        assertEquals("320x240 20x240 def 640x480 ", RecordStorage.getString((short) 13));
        Phone.dontShowAgain();
        PhotoTest.takePicture();
        // no preview: straight on to the services
        Phone.waitFor("the services", () -> UiController.getMode() == 5);
        Phone.tick(2);
        Phone.press(47);
        Phone.login("anna", "secret");
        Phone.press(14);
        assertEquals("320x240", PhotoTest.size("2/anna/1.jpg"));
        // 39 repeats the last photo upload at its size, to the same service
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(39) + " " + Phone.t(6) + "->Фотоальбом"));
        Phone.choose(39);
        PhotoTest.takePicture();
        Phone.waitFor("the note", () -> UiController.getMode() == 2);
        Phone.press(14);
        assertEquals("320x240", PhotoTest.size("2/anna/2.jpg"));
    }
}
