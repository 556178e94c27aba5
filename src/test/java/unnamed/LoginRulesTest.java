package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginRulesTest {
    @Test
    public void loginsAreCheckedAndServicesMustShareAContentType() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.choose(43);
        Phone.tick(3);
        Phone.press(47);
        // a service's login needs both fields
        Phone.type(1, "ivan@mail.example");
        Phone.press(22);
        assertEquals(1, UiController.getMode());
        // an e-mail needs a name, "@", a domain and a dot before its end
        Phone.type(2, "secret");
        final String[] wrong = { "@mail.example", "ivan@.example", "ivan@mail.", "ivan.mail@example" };
        for (int i = 0; i < wrong.length; ++i) {
            Phone.type(1, wrong[i]);
            Phone.press(22);
            assertEquals(wrong[i], 1, UiController.getMode());
        }
        // with flag 26 a one-char password and no login stand for a test account
        RecordStorage.saveBoolean((short) 26, true);
        Phone.login("", "x");
        assertEquals("1@2.3", RecordStorage.getString((short) 2003));
        Phone.press(15);
        // a photo-only service after a text-only one: nothing in common, back to the list
        Phone.choose(43);
        Phone.tick(1, 2);
        Phone.press(47);
        Phone.login("ivan", "secret");
        Phone.login("anna", "secret");
        assertEquals(Phone.t(4) + "\n" + Phone.t(55), Phone.text());
        Phone.press(14);
        assertEquals(5, UiController.getMode());
        assertEquals(Phone.t(43) + "\nБлог\nФотоальбом\nЛента", Phone.text());
    }
}
