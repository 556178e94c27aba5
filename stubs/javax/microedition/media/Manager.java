// Stand-in for the phone's media API: a camera that makes each picture from the request.
package javax.microedition.media;

import java.io.IOException;

/**
 * Replaces MicroEmulator's Manager, which has no camera: "capture://" gives a CameraPlayer.
 */
public final class Manager {
    public static String[] getSupportedProtocols(final String contentType) {
        return new String[] { "capture" };
    }

    public static String[] getSupportedContentTypes(final String protocol) {
        return new String[] { "image/jpeg", "image/png" };
    }

    public static Player createPlayer(final String locator) throws IOException, MediaException {
        if (!locator.startsWith("capture://")) {
            throw new MediaException("no player for " + locator);
        }
        return new CameraPlayer();
    }
}
