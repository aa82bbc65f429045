/*
 * Gives static drawing helpers, and on class load builds a FontSetup for the default font, which
 * triggers AppCore's word table load.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {
   static {
      new FontSetup(Font.getDefaultFont());
   }

   // Draws a clipped region of the image, honouring the anchor bits for centring and right/bottom alignment.
   public static void drawImageRegion(Graphics graphics, Image image, int srcX, int srcY, int width, int height, int destX, int destY, int anchor) {
      // The anchor bits follow MIDP Graphics: 1 centres horizontally, 2 centres vertically, 8
      // right-aligns and 32 bottom-aligns; all that are set get applied.
      if((anchor & 1) == 1) {
         destX -= width / 2;
      }

      if((anchor & 2) == 2) {
         destY -= height / 2;
      }

      if((anchor & 32) == 32) {
         destY -= height;
      }

      if((anchor & 8) == 8) {
         destX -= width;
      }

      // A negative source origin is trimmed from the region and the destination shifts to match,
      // e.g. srcX -3, width 10, destX 50 become srcX 0, width 7, destX 53.
      if(srcX < 0) {
         width += srcX;
         destX -= srcX;
         srcX = 0;
      }

      if(srcY < 0) {
         height += srcY;
         destY -= srcY;
         srcY = 0;
      }

      // Clamps the region so it never reads past the image's right or bottom edge.
      if(srcX + width > image.getWidth()) {
         width = image.getWidth() - srcX;
      }

      if(srcY + height > image.getHeight()) {
         height = image.getHeight() - srcY;
      }

      // Anchor 20 is TOP|LEFT, because the alignment has already been folded into destX and destY.
      graphics.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 20);
   }

   public static void setRgb(Graphics graphics, int red, int green, int blue) {
      graphics.setColor(red, green, blue);
   }
}
