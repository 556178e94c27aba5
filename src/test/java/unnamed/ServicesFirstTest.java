package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServicesFirstTest {
    @Test
    public void servicesThenLoginsThenTheModulesAllTakeThenContent() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.choose(43);
        assertEquals(Phone.t(43) + "\nБлог\nФотоальбом\nЛента", Phone.text());
        // Info steps through the ticked services
        Phone.tick(1, 3);
        Phone.press(45);
        assertEquals("Блог\n" + Phone.t(46) + ": текст \n \nДневник: записи из текста.", Phone.text());
        Phone.press(14);
        assertTrue(Phone.text(), Phone.text().startsWith("Лента\n" + Phone.t(46) + ": текст, фото"));
        Phone.press(14);
        assertEquals(5, UiController.getMode());
        Phone.press(47);
        // the site: a note first, then back to the form
        Phone.press(38);
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(50)));
        Phone.press(14);
        assertEquals(1, UiController.getMode());
        // a login the services cannot take goes to the check, screen 3
        Phone.login("иван", "secret");
        assertEquals(Phone.t(105) + "\n" + Phone.t(23) + " иван " + Phone.t(104), Phone.text());
        Phone.press(106);
        Phone.type(1, "ivan");
        Phone.press(22);
        // service 3 takes an e-mail for a login
        Phone.login("ivanov", "secret");
        assertEquals(1, UiController.getMode());
        Phone.type(1, "ivan@mail.example");
        Phone.press(22);
        // only the module both take
        assertEquals(Phone.t(44) + "\n" + Phone.t(29), Phone.text());
        assertTrue(UiController.findCommand((short) 15) != null);
        Phone.choose(1);
        Phone.type(0, "both");
        Phone.press(30);
        Phone.press(14);
        assertEquals("both", Phone.stored("1/ivan/1.txt"));
        assertEquals("both", Phone.stored("3/ivan@mail.example/1.txt"));
        // 8 edits the logins of the ticked services
        Phone.choose(43);
        Phone.tick(1);
        Phone.press(8);
        assertEquals("ivan", UiController.getTextFieldValue(1));
        Phone.type(1, "petr");
        Phone.press(22);
        assertEquals(5, UiController.getMode());
        assertEquals("petr", RecordStorage.getString((short) 2001));
    }
}
