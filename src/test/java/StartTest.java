/*
 * Two start-up checks on the running game: keys take it through the first-run pages to main menu
 * page 0, and the bitmap font loads from the jar's font.bin even when the stream returns few bytes
 * per read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class StartTest {
   @Test
   public void startsThroughLanguageSoundAndSplashToTheMainMenu() throws Exception {
      Phone.toMainMenu();
      assertEquals(0, Phone.page());
   }

   @Test
   public void fontLoadsFromAStreamThatHandsOutAFewBytesARead() throws Exception {
      Phone.start();
      Object font = Phone.type("BitmapFont").newInstance();
      Phone.call(font, "load", new DataInputStream(new FilterInputStream(Phone.loader.getResourceAsStream("font.bin")) {
         public int read(byte[] b, int off, int len) throws IOException {
            // Each read returns at most 7 bytes, so a 100-byte request gets 7; load must keep
            // reading until it has all its data.
            return super.read(b, off, Math.min(len, 7));
         }
      }));
      assertNotNull(Phone.get(font, "sheet"));
   }
}
