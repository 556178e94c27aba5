package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextToolsTest {
    @Test
    public void signaturesHistoryTemplatesTagsAndClear() {
        Phone.startAtMenu(null);
        Phone.choose(44);
        Phone.choose(1);
        // signature above the text
        Phone.press(8);
        Phone.choose(85);
        Phone.type(0, "Top");
        Phone.press(22);
        Phone.press(16);
        assertEquals("Top", RecordStorage.getString((short) 31));
        // a text sent once is in the history, whole after its date
        Phone.type(0, "first text");
        Phone.press(30);
        Phone.press(15);
        Phone.choose(44);
        Phone.choose(1);
        Phone.press(87);
        assertEquals(Phone.t(29) + "\n", Phone.text());
        Phone.press(88);
        assertTrue(Phone.text(), Phone.text().endsWith(" first text"));
        Phone.choose(1, 90);
        assertEquals(Phone.t(29) + "\nfirst text", Phone.text());
        Phone.press(88);
        Phone.choose(1, 13);
        assertEquals(Phone.t(29) + "\nfirst text", Phone.text());
        // a new template, then inserted into the cleared text
        Phone.press(91);
        Phone.type(0, "Greeting");
        Phone.press(82);
        Phone.type(0, "Hello!");
        Phone.press(22);
        assertEquals(Phone.t(91) + "\nGreeting - Hello!", Phone.text());
        Phone.press(16);
        Phone.press(87);
        Phone.press(91);
        Phone.choose(1, 89);
        assertEquals(Phone.t(29) + "\nHello!", Phone.text());
        // tags: the note, then the defaults
        Phone.press(87);
        Phone.press(92);
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(95)));
        Phone.press(14);
        assertTrue(Phone.text(), Phone.text().startsWith(Phone.t(92) + "\nЖирный - <b></b>\nКурсив - <i></i>"));
        Phone.choose(1, 89);
        assertEquals(Phone.t(29) + "\n<b></b>", Phone.text());
    }
}
