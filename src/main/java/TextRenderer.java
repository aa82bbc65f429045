/*
 * Draws text in a bitmap glyph font, where each character's index in charset picks a frame of the
 * glyph sheet. Text can be passed as a String or as an array of glyph indices. Selected rows get a
 * background plate, blinking side arrows and a blinking cursor. Each centred draw stores its
 * bounds in the static last* fields, which callers read for hit boxes. load must run before any
 * measure or draw, because it creates the sprite sheets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextRenderer {
   /**
    * Frames of arrowSprites: 0 is the left arrow, rightArrowFrame the right arrow, and
    * cursorTopFrame and cursorBottomFrame the marks above and below the cursor glyph.
    */
   public static int rightArrowFrame = 1;
   private static int cursorTopFrame = 2;
   private static int cursorBottomFrame = 3;
   /**
    * Cursor position at which the right arrow is hidden; at cursor position 0 the left arrow is
    * hidden instead.
    */
   private static int lastGlyphIndex = 7;
   /**
    * 41 characters, so valid glyph indices run from 0 to 40; an uppercase letter maps to its
    * alphabet position, e.g. 'C' is glyph 2.
    */
   private String charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ .-/:0123456789";
   private SpriteSheet glyphFont;
   SpriteSheet arrowSprites;
   Image background;
   public static int lastLeft;
   public static int lastY;
   public static int lastWidth;
   public static int lastHeight;

   public final void load() {
      // Arrows come from entry 26 of pack 4 as a 4x1 grid, glyphs from entry 25 as 18 columns by 3
      // rows, and the plate from entry 24.
      this.arrowSprites = new SpriteSheet(26, 4, 4, 1);
      this.glyphFont = new SpriteSheet(25, 4, 18, 3);
      this.background = ResourceLoader.loadImage(24, 4);
   }

   public final int measureIndices(int[] indices) {
      // Every glyph has the same width, so 8 glyphs 12 pixels wide measure 96.
      return indices.length * this.glyphFont.frameWidth;
   }

   public final int measureText(String text) {
      return text.length() * this.glyphFont.frameWidth;
   }

   public final String decodeIndices(int[] indices) {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < indices.length; ++i) {
         int index = indices[i];
         // Indices outside 0 to 40 make substring throw.
         buffer.append(this.charset.substring(index, index + 1));
      }

      return buffer.toString();
   }

   public final int[] encodeText(String text) {
      int length = text.length();
      int[] indices = new int[length];

      for(int i = 0; i < length; ++i) {
         // Characters not in charset, such as lowercase letters, become -1; drawing that index
         // draws nothing but still advances x.
         indices[i] = this.charset.indexOf(text.charAt(i));
      }

      return indices;
   }

   public final void drawGlyphs(Graphics graphics, int[] indices, int x, int y) {
      int length = indices.length;
      int glyphWidth = this.glyphFont.frameWidth;

      for(int i = 0; i < length; ++i) {
         int index = indices[i];
         // Anchor 0 places each glyph by its top-left corner.
         this.glyphFont.drawFrame(graphics, index, x, y, 0);
         x += glyphWidth;
      }

   }

   // The high nibble of flags enables the blinking cursor, the low nibble is the cursor position.
   public final void drawText(Graphics graphics, String text, int y, boolean selected, int flags) {
      // For example, flags 240|3 enable the cursor at position 3; flags 0 show neither cursor nor
      // arrows.
      boolean cursorEnabled = (flags & 240) != 0;
      int cursor = flags & 15;
      int glyphWidth = this.glyphFont.frameWidth;
      int glyphHeight = this.glyphFont.frameHeight;
      int length = text.length();
      int textWidth = length * glyphWidth;
      // Centred on the screen width; text wider than the screen starts at a negative x.
      int x = (GameScreen.SCREEN_WIDTH - textWidth) / 2;
      int backgroundWidth = GameUtils.imageWidth(this.background);
      int backgroundHeight = GameUtils.imageHeight(this.background);
      int glyphOffset = (backgroundHeight - glyphHeight) / 2;
      // The plate is drawn in two pieces: the left half from the image's left edge and the right
      // half from its right end. It therefore fits the text plus 4 pixels each side; for textWidth
      // 96, halfWidth is 52 and the plate spans x-4 to x+100.
      int halfWidth = textWidth / 2 + 4;
      lastLeft = x - 4;
      lastY = y;
      // lastWidth leaves out the 8 pixels of margin, though lastLeft includes the left 4.
      lastWidth = textWidth;
      lastHeight = backgroundHeight;
      if(selected) {
         GameUtils.drawImageRegion(graphics, this.background, x - 4, y, 0, 0, halfWidth, backgroundHeight);
         GameUtils.drawImageRegion(graphics, this.background, x + halfWidth - 4, y, backgroundWidth - halfWidth, 0, halfWidth, backgroundHeight);
         // Arrows show during ticks 4 to 7 of every 8 whenever any flag bit is set.
         if(flags != 0 && (GameScreen.tickCounter & 7) > 3) {
            if(cursor != 0) {
               // Anchor 10 is RIGHT|VCENTER, so the left arrow ends at the plate's left edge; the
               // right arrow uses VCENTER alone and starts at its right edge.
               this.arrowSprites.drawFrame(graphics, 0, x - 4, y + (backgroundHeight >> 1), 10);
            }

            if(cursor != lastGlyphIndex) {
               this.arrowSprites.drawFrame(graphics, rightArrowFrame, x + textWidth + 4, y + (backgroundHeight >> 1), 2);
            }
         }
      }

      for(int i = 0; i < length; ++i) {
         int index = this.charset.indexOf(text.charAt(i));
         this.glyphFont.drawFrame(graphics, index, x, y + glyphOffset, 0);
         // The cursor marks blink in the same phase as the arrows: one sits above the plate
         // (anchor 32, bottom edge at y) and one below it, over the glyph at the cursor position.
         if(selected && cursorEnabled && i == cursor && (GameScreen.tickCounter & 7) > 3) {
            this.arrowSprites.drawFrame(graphics, cursorTopFrame, x, y, 32);
            this.arrowSprites.drawFrame(graphics, cursorBottomFrame, x, y + backgroundHeight, 0);
         }

         x += glyphWidth;
      }

   }

   /**
    * Uses the same layout, bounds and blinking as drawText, but takes glyph indices directly, so
    * each value must be a valid glyph frame.
    */
   public final void drawIndices(Graphics graphics, int[] indices, int y, boolean selected, int flags) {
      boolean cursorEnabled = (flags & 240) != 0;
      int cursor = flags & 15;
      int glyphWidth = this.glyphFont.frameWidth;
      int glyphHeight = this.glyphFont.frameHeight;
      int length = indices.length;
      int textWidth = length * glyphWidth;
      int x = (GameScreen.SCREEN_WIDTH - textWidth) / 2;
      int backgroundWidth = GameUtils.imageWidth(this.background);
      int backgroundHeight = GameUtils.imageHeight(this.background);
      int glyphOffset = (backgroundHeight - glyphHeight) / 2;
      int halfWidth = textWidth / 2 + 4;
      lastLeft = x - 4;
      lastY = y;
      lastWidth = textWidth;
      lastHeight = backgroundHeight;
      if(selected) {
         GameUtils.drawImageRegion(graphics, this.background, x - 4, y, 0, 0, halfWidth, backgroundHeight);
         GameUtils.drawImageRegion(graphics, this.background, x + halfWidth - 4, y, backgroundWidth - halfWidth, 0, halfWidth, backgroundHeight);
         if(flags != 0 && (GameScreen.tickCounter & 7) > 3) {
            if(cursor != 0) {
               this.arrowSprites.drawFrame(graphics, 0, x - 4, y + (backgroundHeight >> 1), 10);
            }

            if(cursor != lastGlyphIndex) {
               this.arrowSprites.drawFrame(graphics, rightArrowFrame, x + textWidth + 4, y + (backgroundHeight >> 1), 2);
            }
         }
      }

      for(int i = 0; i < length; ++i) {
         int index = indices[i];
         this.glyphFont.drawFrame(graphics, index, x, y + glyphOffset, 0);
         if(selected && cursorEnabled && i == cursor && (GameScreen.tickCounter & 7) > 3) {
            this.arrowSprites.drawFrame(graphics, cursorTopFrame, x, y, 32);
            this.arrowSprites.drawFrame(graphics, cursorBottomFrame, x, y + backgroundHeight, 0);
         }

         x += glyphWidth;
      }

   }
}
