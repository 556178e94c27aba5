package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextUploadTest {
    @Test
    public void textGoesToTwoServicesAndReachesTheHost() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.choose(44);
        Phone.choose(1);
        Phone.type(0, "Привет, мир");
        Phone.press(30);
        // the services list offers only the services that take text
        assertEquals(Phone.t(43) + "\nБлог\nЛента", Phone.text());
        Phone.tick(1, 3);
        Phone.press(47);
        Phone.login("ivan", "secret");
        Phone.login("ivan@mail.example", "secret");
        // the note that uploads go on in the background, then the main menu
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(57)));
        Phone.press(14);
        assertEquals(0, UiController.getMode());
        assertEquals("Привет, мир", Phone.stored("1/ivan/1.txt"));
        assertEquals("Привет, мир", Phone.stored("3/ivan@mail.example/1.txt"));
    }
}
