/*
 * Displays a decoded image on a canvas. The image is centred when it fits, and the direction keys
 * scroll it when it does not. The first paint measures the canvas and centres the image. If the
 * image overflows either side, that paint starts run on a new thread to build a shrunken copy, and
 * until run sets ready, paint draws only the white clear. After that, paint draws either the
 * scaled copy or a cut of the original covering the visible area, and keyPressed moves that cut by
 * changing offsetX and offsetY. The scaled flag is package-visible so the owning screen can switch
 * between the two views.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Просмотр изображения с прокруткой и масштабированием.
 */
public final class ImageViewCanvas extends Canvas implements Runnable {
    private Image image;
    private Image scaledImage;
    /**
     * Sub-image of the original covering the visible area, rebuilt when offsetX or offsetY differs
     * from the offsets it was built for.
     */
    private Image cachedView = null;

    private boolean needsLayout = true;
    /**
     * Set at layout when no scaling is needed, or when run finishes whether scaling worked or not;
     * paint draws nothing before that.
     */
    private boolean ready = false;
    boolean scaled = false;
    /**
     * After a failure building cachedView, paint draws the whole image at the offsets on every
     * later paint.
     */
    private boolean useFallback = false;
    /**
     * Top-left of the image on the canvas; negative on an axis where the image overflows, and
     * keyPressed keeps it between -(image size - canvas size) and 0.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Scroll distance per key press, a fifth of the canvas side.
     */
    private int stepX;
    private int stepY;
    private int canvasWidth;
    private int canvasHeight;
    CommandListener listener;
    /**
     * Offsets that cachedView was built for.
     */
    private int cacheOffsetX;
    private int cacheOffsetY;
    private int imageWidth;
    private int imageHeight;

    /**
     * загружает изображение, возвращает true для успеха
     *
     * @param iData сырые данные изображения (png, jpeg)
     * @return true, если изображение загружено
     */
    public final boolean loadImage(byte[] iData) {
        try {
            // A null array throws on iData.length and is caught below, giving false just like an
            // image of zero width.
            image = Image.createImage(iData, 0, iData.length);
            if (image != null && image.getWidth() > 0) {
                // The size is kept so that paint, run and the cut logic do not need to ask the
                // image again.
                imageWidth = image.getWidth();
                imageHeight = image.getHeight();
            } else {
                return false;
            }
        } catch (Throwable e) {
            Log.warn("VIDI", e);
            return false;
        }
        return true;
    }

    /**
     * чертеж на экране
     *
     * @param g the Graphics device
     */
    protected final void paint(Graphics g) {
        try {
            // первая отрисовка: размеры холста и положение изображения
            if (needsLayout) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, getWidth(), getHeight());

                canvasWidth = getWidth();
                canvasHeight = getHeight();
                // Example: a 480x200 image on a 240x320 canvas gives offsetX (240-480)/2 = -120
                // and offsetY (320-200)/2 = 60, so the width overflows and scaling starts.
                offsetX = (canvasWidth - imageWidth) / 2;
                offsetY = (canvasHeight - imageHeight) / 2;

                // x: fifth of max pixels in x and fifth of max pixels in y
                stepX = canvasWidth / 5;
                // For a 240x320 canvas the steps are 48 and 64 pixels.
                stepY = canvasHeight / 5;

                // изображение больше холста - масштабирование в отдельном потоке
                if (offsetX < 0 || offsetY < 0) {
                    (new Thread(this)).start();
                } else {
                    ready = true;
                }

                // Cleared so that layout and the scaling thread happen only on the first paint.
                needsLayout = false;
            }

            if (image == null) {
                Log.info("VIPT3");
                return;
            } else if (!ready) {
                return;
            }

            if (scaled) {
                // Clears the margins when the scaled copy is smaller than the canvas on either
                // axis; the copy is then drawn centred.
                if (canvasWidth - scaledImage.getWidth() > 0 || canvasHeight - scaledImage.getHeight() > 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, canvasWidth, canvasHeight);
                }
                g.drawImage(scaledImage, (canvasWidth - scaledImage.getWidth()) / 2, (canvasHeight - scaledImage.getHeight()) / 2, 0);

            } else {
                // Same margin clear for the original image when it is narrower or shorter than the
                // canvas.
                if (canvasWidth - imageWidth > 0 || canvasHeight - imageHeight > 0) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, getWidth(), getHeight());
                }

                if (useFallback) {
                    g.drawImage(image, offsetX, offsetY, 0);

                } else try {
                    // видимая часть изображения кэшируется отдельным изображением;
                    // кэш пересоздаётся при смене смещения
                    if (cachedView == null || cacheOffsetX != offsetX || cacheOffsetY != offsetY) {

                        // Start of the visible part inside the image: 0 when the image edge is on
                        // screen, otherwise the amount scrolled off; offsetX -120 gives 120.
                        cacheOffsetX = offsetX >= 0 ? 0 : -offsetX;
                        cacheOffsetY = offsetY >= 0 ? 0 : -offsetY;

                        // The cut is canvas-sized, or only the rest of the image where the image
                        // is smaller; the 480x200 example cuts 240 wide from column 120 and 200
                        // high from row 0.
                        cachedView = Image.createImage(image, cacheOffsetX, cacheOffsetY,
                                imageWidth < canvasWidth ? (imageWidth - cacheOffsetX) : canvasWidth,
                                imageHeight < canvasHeight ? (imageHeight - cacheOffsetY) : canvasHeight,
                                Sprite.TRANS_NONE);

                        // запоминает смещение, для которого построен кэш
                        cacheOffsetX = offsetX;
                        cacheOffsetY = offsetY;
                    }

                    // The cut already begins at the first visible pixel, so it is placed at 0 on a
                    // scrolled axis and at the centring offset otherwise; the example draws at (0,
                    // 60).
                    g.drawImage(cachedView, offsetX < 0 ? 0 : offsetX, offsetY < 0 ? 0 : offsetY, 0);

                } catch (Throwable e) {
                    Log.warn("VIPT2", e);
                    // Draws the uncut image and lets the canvas clip it; useFallback sends every
                    // later paint down this path.
                    g.drawImage(image, offsetX, offsetY, 0);
                    useFallback = true;
                }
            }
        } catch (Throwable e) {
            Log.warn("VIPT", e);
        }
    }

    /**
     * Меняет масштаб изображения.
     */
    public final void run() {
        try {
            // отношения размеров изображения к холсту (x128)
            int r1 = (imageWidth << 7) / canvasWidth;
            int r2 = (imageHeight << 7) / canvasHeight;

            int width = canvasWidth;
            int height = canvasHeight;

            if (r1 > r2) {
                // изображение относительно шире: ширина по холсту, высота пропорционально
                height = imageHeight * width / imageWidth;

            } else {
                // изображение относительно выше: высота по холсту, ширина пропорционально
                width = imageWidth * height / imageHeight;
            }

            // шаги выборки в фиксированной точке (x128)
            int xi = ((imageWidth << 7) / width);
            // Nearest-neighbour sampling. In the example both steps are 256, meaning two source
            // pixels per result pixel, so xr[x] = 2x and rows 0, 2, 4 and so on are read.
            int yi = ((imageHeight << 7) / height);

            int[] destRgb = new int[width * height];
            int[] sourceRgb = new int[imageWidth];
            int[] xr = new int[imageWidth];

            // исходный столбец для каждого столбца результата
            for (int x = 0; x < width; ++x) {
                xr[x] = (x * xi) >> 7;
            }

            // Write position in destRgb, filled row by row.
            int d = 0;
            for (int y = 0; y < height; ++y) {

                // исходная строка для строки результата
                image.getRGB(sourceRgb, 0, imageWidth, 0, (y * yi) >> 7, imageWidth, 1);

                for (int x = 0; x < width; ++x) {
                    destRgb[d++] = sourceRgb[xr[x]];
                }
            }

            scaledImage = Image.createRGBImage(destRgb, width, height, false);

            // On success, command 97 (if it exists) is passed to the listener as though chosen, so
            // the screen can switch its commands to match the scaled view.
            if (scaledImage != null && scaledImage.getWidth() > 0) {
                scaled = true;
                Command c;
                if ((c = UiController.findCommand((short) 97)) != null) {
                    listener.commandAction(c, this);
                }
            }

        } catch (Throwable e) {
            Log.warn("VIRN", e);
        }

        // Set even after a failure, in which case paint shows the unscaled view; repaint asks for
        // a paint with the result.
        ready = true;
        repaint();
    }

    /**
     * Освобождает ресурсы моментально.
     * <p/>
     * Release resources instantly.
     */
    public final void release() {
        try {
            image = null;
            scaledImage = null;

            // tell cache to unload
            cachedView = null;

            // Requests a collection now that this canvas holds no image arrays.
            System.gc();
        } catch (Throwable successfullyIgnored) {
        }
    }

    /**
     * прокрутка изображения
     *
     * @param keyCode код клавиши
     */
    protected final void keyRepeated(int keyCode) {
        // Holding a key scrolls again on each repeat.
        keyPressed(keyCode);
    }

    /**
     * Прокрутка изображения клавишами направлений.
     *
     * @param keyCode key code
     */
    protected final void keyPressed(int keyCode) {
        try {
            // Scrolling applies only to the unscaled view after layout.
            if (needsLayout || scaled) {
                return;
            }

            int gameAction = -1;
            try {
                // Key codes with no game action can throw; gameAction then stays -1 and no case
                // matches.
                gameAction = getGameAction(keyCode);
            } catch (Exception ignored) {
            }

            switch (gameAction) {
                case Canvas.LEFT:
                    // Moves only if the image is wider than the canvas; offsetX rises toward 0,
                    // e.g. -120 + 48 = -72, and is clamped at 0 so the left edge never comes past
                    // the screen edge.
                    if (canvasWidth - image.getWidth() < 0) {
                        offsetX += stepX;
                        if (offsetX > 0) {
                            offsetX = 0;
                        }
                        repaint();
                    }
                    break;
                case Canvas.RIGHT:
                    if (canvasWidth - image.getWidth() < 0) {
                        offsetX -= stepX;
                        // Keeps the right edge on screen: for 480 on 240 the bound is -240, so
                        // -216 - 48 = -264 becomes -240.
                        if (offsetX < -(image.getWidth() - canvasWidth)) {
                            offsetX = -(image.getWidth() - canvasWidth);
                        }
                        repaint();
                    }
                    break;

                case Canvas.UP:
                    // Vertical scrolling follows the same rules, using stepY and the image height.
                    if (canvasHeight - image.getHeight() < 0) {
                        offsetY += stepY;
                        if (offsetY > 0) {
                            offsetY = 0;
                        }
                        repaint();
                    }
                    break;
                case Canvas.DOWN:
                    if (canvasHeight - image.getHeight() < 0) {
                        offsetY -= stepY;
                        if (offsetY < -(image.getHeight() - canvasHeight)) {
                            offsetY = -(image.getHeight() - canvasHeight);
                        }
                        repaint();
                    }
                    break;
            }

        } catch (Throwable e) {
            Log.warn("VIKP" + keyCode, e);
        }
    }

}
