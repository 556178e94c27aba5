/*
 * Draws the startup splash: a white screen with the logo centred, a version label under its right
 * edge and a loading line near the bottom. For vendor 1, full-screen mode is switched on in the
 * first paint, which then asks for another paint; other devices switch it on in the constructor.
 * Each full paint stores the canvas size in the static width and height, which stay -1 until then.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas2 extends Canvas {
   public static int width = -1;
   public static int height = -1;
   private Image logo = null;
   private boolean fullScreenPending = true;

   public SplashCanvas2() {
      if (!DeviceInfo.isVendor((byte)1)) {
         this.setFullScreenMode(true);
      }

      this.logo = Bytes.loadImage("logo");
   }

   protected final void paint(Graphics graphics) {
      try {
         // On vendor 1 the first paint only switches the mode and repaints, so the drawn frame
         // uses the size after the switch.
         if (this.fullScreenPending && DeviceInfo.isVendor((byte)1)) {
            this.setFullScreenMode(true);
            this.fullScreenPending = false;
            this.repaint();
         } else {
            width = this.getWidth();
            height = this.getHeight();
            graphics.setColor(-1);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(-7781051);
            if (this.logo != null) {
               Font font;
               graphics.setFont(font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD | Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
               // The logo is centred and then raised by one font height to leave room for the
               // label below it.
               int top = (height - this.logo.getHeight()) / 2 - font.getHeight();
               graphics.drawImage(this.logo, (width - this.logo.getWidth()) / 2, top, 0);
               graphics.setColor(-9764864);
               String version = "Version 0.2.4";
               int versionX;
               // The label ends 5 pixels left of the logo's right edge and moves left to end at
               // the screen edge if it would overflow: width 240, logo 100 and label 60 give x =
               // 70 + 100 - 60 - 5 = 105.
               if ((versionX = (width - this.logo.getWidth()) / 2 + this.logo.getWidth() - font.stringWidth(version) - 5) + font.stringWidth(version) > width) {
                  versionX = width - font.stringWidth(version);
               }

               graphics.drawString(version, versionX, top + this.logo.getHeight(), 0);
               String loading = "Loading...";
               graphics.drawString(loading, (width - font.stringWidth(loading)) / 2, height - font.getHeight() - 6, 0);
            }
         }
      } catch (Throwable error) {
      }
   }
}
