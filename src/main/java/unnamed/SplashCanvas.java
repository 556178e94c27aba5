package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Экран ожидания снимка; нажатие клавиши будит поток захвата.
 */
public final class SplashCanvas extends Canvas {
    // полноэкранный режим уже обработан
    boolean fullScreenApplied = false;

    // захват снимка
    private SnapshotCapture owner;

    // custom font
    Font font;

    /**
     * Конструктор.
     *
     * @param owner захват снимка
     */
    public SplashCanvas(SnapshotCapture owner) {
        this.owner = owner;

        // Vendor 1 devices switch to full screen on the first paint instead of here.
        if (!DeviceInfo.isVendor((byte) 1)) {
            setFullScreenMode(true);
        }
        repaint();

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_SMALL);
    }

    /**
     * Рисует экран; для части устройств включает полноэкранный режим при первой отрисовке.
     *
     * @param g the Graphics device
     */
    protected final void paint(Graphics g) {
        if (!fullScreenApplied) {
            if (DeviceInfo.isVendor((byte) 1)) {
                setFullScreenMode(true);
            }
            fullScreenApplied = true;
        }

        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xFFFFFF);
        g.setFont(font);
        // Centres the text and clamps to 0 when it is wider than the screen. For example, width
        // 240 and text width 100 give 70.
        int shift = (getWidth() - font.stringWidth(TextResources.getText((short) 79))) / 2;
        if (shift < 0) {
            shift = 0;
        }
        g.drawString(TextResources.getText((short) 79), shift, getHeight() - font.getHeight(), 0);
    }

    /**
     * Любая клавиша будит поток захвата.
     *
     * @param keyCode key code
     */
    protected final void keyPressed(int keyCode) {
        // Wakes the worker only after capture is done, and only once, because ready is set before
        // notify. notify must hold the worker's monitor.
        if (owner.done) {
            if (!owner.ready) {
                owner.ready = true;
                try {
                    synchronized (owner.worker) {
                        owner.worker.notify();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
