package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PhotoTest {
    /**
     * Waits for the camera view to wait for a key, then presses one there, as the phone
     * delivers it.
     */
    static void takePicture() throws Exception {
        Phone.waitFor("the camera", () -> Phone.display().getCurrent() instanceof SplashCanvas);
        final java.lang.reflect.Field owner = SplashCanvas.class.getDeclaredField("owner");
        owner.setAccessible(true);
        final SnapshotCapture camera = (SnapshotCapture) owner.get(Phone.display().getCurrent());
        Phone.waitFor("the camera ready", () -> camera.done && camera.worker.getState() == Thread.State.WAITING);
        Phone.display().keyPressed(Canvas.KEY_NUM5);
    }

    static String size(final String path) throws Exception {
        Phone.stored(path);
        final BufferedImage picture = ImageIO.read(new File(Phone.folder, path));
        return picture.getWidth() + "x" + picture.getHeight();
    }

    @Test
    public void takePreviewAndSendAtTheDefaultSize() throws Exception {
        Phone.startAtMenu(Phone.host(null));
        Phone.choose(44);
        Phone.choose(2);
        // the note before the first picture
        assertTrue(Phone.text(), Phone.text().contains(Phone.t(56)));
        Phone.dontShowAgain();
        takePicture();
        // the preview fits the 640x480 picture to the screen, then shows it whole
        Phone.waitFor("the preview scaled", () -> UiController.findCommand((short) 96) != null);
        Phone.press(96);
        assertTrue(UiController.findCommand((short) 97) != null);
        Phone.press(30);
        assertEquals(Phone.t(43) + "\nФотоальбом\nЛента", Phone.text());
        Phone.tick(2);
        Phone.press(47);
        Phone.login("anna", "secret");
        Phone.press(14);
        assertEquals("640x480", size("2/anna/1.jpg"));
    }
}
