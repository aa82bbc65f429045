/*
 * Wraps a font and, for font sizes 8, 0 or 16, looks up word 1, 2 or 3 of AppCore's table, which
 * loads that table on first use.
 */
import javax.microedition.lcdui.Font;

public final class FontSetup {
   private Font font;

   public FontSetup(Font font) {
      this.font = font;
      if(this.font != null) {
         if(this.font.getSize() == 8) {
            AppCore.getWord(1);
         } else if(this.font.getSize() == 0) {
            AppCore.getWord(2);
         } else if(this.font.getSize() == 16) {
            AppCore.getWord(3);
         }
      }
   }
}
