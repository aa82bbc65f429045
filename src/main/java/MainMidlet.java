/*
 * Serves as the MIDlet entry point: it creates one GameScreen on first start, then forwards start,
 * pause and unconditional destroy to GameScreen's static display controls.
 */
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
   private GameScreen game;

   public void startApp() {
      if(this.game == null) {
         this.game = new GameScreen(this);
      }

      GameScreen.startDisplay();
   }

   public void pauseApp() {
      if(this.game != null) {
         GameScreen.pauseDisplay();
      }

   }

   public void destroyApp(boolean unconditional) {
      // A conditional destroy request is ignored, so the game is kept.
      if(unconditional) {
         if(this.game != null) {
            GameScreen.stopDisplay();
         }

         // Clearing game makes the next startApp build a fresh GameScreen.
         this.game = null;
      }

   }

   public final void exit() {
      this.destroyApp(true);
      this.notifyDestroyed();
   }
}
