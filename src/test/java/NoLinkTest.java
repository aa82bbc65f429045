import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 14 with WAP-LINK "no": the item shows, its screen has Back only. */
public class NoLinkTest {
   @Test
   public void moreGamesWithNoLinkShowsTheScreenWithBackOnly() throws Exception {
      Phone.start("src/test/resources/nolink.jad");
      Phone.toMainMenu();
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();
      assertEquals(1, (int)(Integer)Phone.get("GameScreen", "wapLinkKind"));
      assertEquals(6, ((int[])((Object[])Phone.get("WheelScreen", "menuData"))[0])[3]);
      Phone.key(-2);
      Phone.key(-5);
      Phone.until("the link screen", () -> (Integer)Phone.get("WheelScreen", "state") == 202);

      // No right key: -7 does nothing; -6 goes back to the main menu.
      Phone.key(-7);
      Phone.frames(10);
      assertEquals(202, (int)(Integer)Phone.get("WheelScreen", "state"));
      assertSame(midlet, MIDletBridge.getCurrentMIDlet());
      Phone.key(-6);
      Phone.onPage(0);
   }
}
