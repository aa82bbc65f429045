import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
   @Test
   public void startsThroughLanguageSoundAndSplashToTheMainMenu() throws Exception {
      Phone.toMainMenu();
      assertEquals(0, Phone.page());
   }
}
