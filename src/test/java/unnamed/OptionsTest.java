package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void eachModuleOpensItsOwnOptionsAndOneServiceItsLogin() {
        Phone.startAtMenu(null);
        Phone.choose(8);
        Phone.choose(83);
        assertEquals(Phone.t(83) + "\n" + Phone.t(29) + "\n" + Phone.t(6), Phone.text());
        // text: the signatures, and back to the modules
        Phone.choose(1);
        assertEquals(Phone.t(8) + "\n" + Phone.t(85) + "\n" + Phone.t(86), Phone.text());
        Phone.press(16);
        assertEquals(12, UiController.getMode());
        // photo: its menu
        Phone.choose(2);
        assertEquals(Phone.t(8) + "\n" + Phone.t(9) + "\n" + Phone.t(8), Phone.text());
        Phone.press(16);
        Phone.press(16);
        // one service's login, which may be left empty
        Phone.choose(43);
        assertEquals(11, UiController.getMode());
        Phone.choose(2);
        Phone.type(1, "anna");
        Phone.press(22);
        assertEquals(11, UiController.getMode());
        assertEquals("anna", RecordStorage.getString((short) 2002));
        Phone.choose(2);
        Phone.type(1, "");
        Phone.press(22);
        assertEquals(11, UiController.getMode());
        assertEquals("", RecordStorage.getString((short) 2002));
    }
}
