/*
 * Takes one camera picture on a background thread and reports back to the calling screen. open
 * builds a canvas, starts the worker and returns the canvas to show; run waits for the canvas to
 * go full screen, creates and realizes a capture player, shows its video on the canvas, takes the
 * snapshot and closes the player. The bytes are left in image, or lastError is set, and the owning
 * screen is then sent command 16 with the canvas. done is raised just before the worker blocks
 * waiting to be notified.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Captures a camera snapshot via MMAPI and returns image bytes.
 */
public final class SnapshotCapture implements Runnable {

	private Player player;
	private VideoControl videoControl;
	String lastError;
	boolean ready;
	public boolean done;
	private short width;
	private short height;
	private SplashCanvas view = null;
	private UiController screen;
	byte[] image = null;
	Thread worker;

	public SnapshotCapture(UiController screen, short width, short height) {
		this.screen = screen;
		this.width = width;
		this.height = height;
	}

	private boolean createPlayer() {
		try {
			ready = false;
			player = null;
			videoControl = null;
			lastError = "";

			if (DeviceInfo.isVendor((byte) 2)) {
				try {
					player = Manager.createPlayer("capture://image");
				} catch (Exception err) {
					player = null;
				}
			}

			if (player == null) {
				player = Manager.createPlayer("capture://video");
			}

			player.realize();
			return true;
		} catch (Throwable e) {
			lastError = e.toString();
			Log.warn("CACP", e);
		}
		return false;
	}

	/**
	 * Without a canvas no display is set up and the player is only started.
	 */
	private boolean attachVideo(Canvas canvas) {
		try {
			videoControl = (VideoControl) player.getControl("VideoControl");

			if (canvas != null) {
				// The view sits at 1,1, two pixels narrower than the canvas and one font line shorter:
				// 240x320 with a 20px font gives 238x300.
				videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, canvas);
				videoControl.setDisplayLocation(1, 1);
				SplashCanvas splashCanvas = (SplashCanvas) canvas;
				videoControl.setDisplaySize(
					canvas.getWidth() - 2,
					canvas.getHeight()
						- splashCanvas.font.getHeight());
				videoControl.setVisible(true);
			}

			player.start();
			return true;
		} catch (Throwable e) {
			lastError = e.toString();
			Log.warn("CAIC", e);
		}
		return false;
	}

	private byte[] takeSnapshot() {
		String label = "SN";
		String prefix = "P";

		try {
			Log.info("CA" + label + "T" + width + "&" + height);
			// The worker then blocks on its own Thread object until something notifies it; an
			// interrupt also ends the wait.
			done = true;

			try {
				synchronized (worker) {
					worker.wait();
				}
			} catch (InterruptedException ignored) {
			}

			byte[] snapshot = null;
			String encoding = "encoding=";
			String props = DeviceInfo.getSystemProperty("video.snapshot.encodings");
			int space = props.indexOf(" ");
			// The first listed encoding is kept as the last fallback.
			String firstEncoding = space == -1 ? props : props.substring(0, space);
			// jpg is used only when the device lists jpg but no jpeg.
			String format = props != null
				&& props.indexOf("jpeg") == -1
				&& props.indexOf("jpg") != -1
				? encoding + "jpg"
				: encoding + "jpeg";
			String settings = format;
			Exception error = null;

			if (width != 0) {
				// Example: 640 by 480 gives "encoding=jpeg&width=640&height=480"; a width of 0
				// keeps the bare encoding.
				settings = format
					+ "&width="
					+ width
					+ "&"
					+ "height"
					+ "="
					+ height;
			}

			// On vendor 1, if this exact string is not among the space-separated encodings but
			// sized entries are, the first listed encoding is used instead; the appended spaces
			// stop a match on only part of an entry.
			if (DeviceInfo.isVendor((byte) 1)
				&& new StringBuffer().append(props).append(" ").toString().indexOf(
					new StringBuffer().append(settings).append(" ").toString()) == -1
				&& props.indexOf("width") != -1) {
				settings = firstEncoding;
			}

			Log.info("CA" + label + prefix + 0 + settings);

			// Tries in turn the full settings, the bare format, the device default (null), then
			// the first encoding; each later try is skipped once a SecurityException is seen, and
			// the last runs only when settings is not that first encoding.
			try {
				snapshot = videoControl.getSnapshot(settings);
			} catch (Exception err1) {
				Log.warn("CA" + label + prefix + 0, err1);
				error = err1;
				// Further attempts stop once a SecurityException is seen
				Exception lastFailure = err1;
				if (!(lastFailure instanceof SecurityException)) {
					try {
						Log.info("CA" + label + prefix + 1 + format);
						snapshot = videoControl.getSnapshot(format);
					} catch (Exception err2) {
						lastFailure = err2;
						snapshot = null;
						Log.warn("CA" + label + prefix + 1, err2);
					}
				}

				if (snapshot == null && !(lastFailure instanceof SecurityException)) {
					try {
						Log.info("CA" + label + prefix + 2);
						snapshot = videoControl.getSnapshot(null);
					} catch (Exception err3) {
						lastFailure = err3;
						snapshot = null;
						Log.warn("CA" + label + prefix + 2, err3);
					}
				}

				if (snapshot == null
					&& settings != firstEncoding
					&& !(lastFailure instanceof SecurityException)) {
					try {
						Log.info("CA" + label + prefix + 3 + firstEncoding);
						snapshot = videoControl.getSnapshot(firstEncoding);
					} catch (Exception err4) {
						snapshot = null;
						Log.warn("CA" + label + prefix + 3, err4);
					}
				}
			}

			if (snapshot == null) {
				lastError = error.toString();
			}

			return snapshot;
		} catch (Throwable e) {
			lastError = e.toString();
			Log.error(new StringBuffer().append("CA").append(label).append("E").toString(), e);
			return null;
		}
	}

	/**
	 * For each protocol appends "#protocol#" and then each content type followed by '$'; one
	 * protocol "capture" with type "image/png" gives "#capture#image/png$".
	 */
	public static String supportedTypes() {
		String result = "";
		String[] protocols = Manager.getSupportedProtocols(null);

		for (byte i = 0; protocols != null && i < protocols.length; i++) {
			result = new StringBuffer()
				.append(result)
				.append('#')
				.append(protocols[i])
				.append('#')
				.toString();
			String[] contentTypes = Manager.getSupportedContentTypes(protocols[i]);
			for (byte j = 0; contentTypes != null && j < contentTypes.length; j++) {
				result = new StringBuffer()
					.append(result)
					.append(contentTypes[j])
					.append('$')
					.toString();
			}
		}

		return result;
	}

	public final Displayable open() {
		try {
			done = false;
			view = new SplashCanvas(this);
			worker = new Thread(this);
			worker.start();
		} catch (Throwable e) {
			lastError = e.toString();
			Log.error("CAGG", e);
		}
		return view;
	}

	public final void run() {
		try {
			SplashCanvas canvas = view;

			try {
				// Polls every 50 ms until the canvas reports full-screen mode; any error ends the
				// wait early.
				while (!canvas.fullScreenApplied) {
					Thread.sleep(50L);
				}
			} catch (Throwable ignored) {
			}

			if (createPlayer() && attachVideo(view)) {
				image = takeSnapshot();
			}

			// The player is closed whether or not the snapshot worked.
			try {
				if (player != null) {
					player.close();
				}
			} catch (Throwable ignored) {
			}
			player = null;
		} catch (Throwable e) {
			lastError = e.toString();
			Log.error("CARU", e);
		}

		// The screen is signalled with command 16 and the canvas whether or not image was set.
		screen.commandAction(UiController.findCommand((short) 16), view);
		view = null;
	}
}
