package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class FeedbackTest {
    @Test
    public void feedbackReachesTheHostAndKeepsTypeAndEmail() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.choose(7);
        // the feedback intro, page 20, not to be shown again
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(32)));
        ((ChoiceGroup) UiController.getItem(1)).setSelectedIndex(0, true);
        Phone.press(14);
        ((ChoiceGroup) ((Form) UiController.getCurrentDisplayable()).get(1)).setSelectedIndex(2, true);
        Phone.type(2, "me@mail.example");
        Phone.press(82);
        Phone.type(0, "Добавьте видео");
        Phone.press(30);
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(57)));
        Phone.press(14);
        assertEquals(0, UiController.getMode());
        assertEquals("2\nme@mail.example\nДобавьте видео", Phone.stored("0/1.txt"));
        assertEquals(2, RecordStorage.getInt((short) 30));
        // the second time the form comes at once, filled as before
        Phone.choose(7);
        assertEquals(4, UiController.getMode());
        assertEquals(2, ((ChoiceGroup) ((Form) UiController.getCurrentDisplayable()).get(1)).getSelectedIndex());
        assertEquals("me@mail.example", UiController.getTextFieldValue(2));
    }
}
