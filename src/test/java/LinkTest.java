import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 14 with a WAP-LINK: the main menu's "More games" item, its link and the exit after it. */
public class LinkTest {
   @Test
   public void moreGamesOpensTheLinkOnTheRightKeyAndTheProgramExits() throws Exception {
      List<String> messages = new CopyOnWriteArrayList<>();
      Message.addListener((level, title, text, error) -> messages.add(text));
      Phone.start("src/test/resources/link.jad");
      Phone.toMainMenu();
      MIDlet midlet = MIDletBridge.getCurrentMIDlet();

      // Item 1 of the main menu is "More games" (6); it opens the link screen.
      int[] page = (int[])((Object[])Phone.get("WheelScreen", "menuData"))[0];
      assertEquals(7, page[0]);
      assertEquals(6, page[3]);
      Phone.key(-2);
      Phone.key(-5);
      Phone.until("the link screen", () -> (Integer)Phone.get("WheelScreen", "state") == 202);
      Phone.frames(5);
      assertFalse(messages.toString().contains("http://"));
      assertSame(midlet, MIDletBridge.getCurrentMIDlet());

      // -7 asks the phone to open http:// + the link, then the MIDlet ends.
      Phone.key(-7);
      Phone.until("the MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
      assertTrue(messages.toString(), messages.toString().contains("following URL: http://localhost/games"));
   }
}
