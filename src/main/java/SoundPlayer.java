import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MMAPI player for a sound entry of /res/data.res. An object without a player (missing data
 * or a failed create) stays silent: all its methods do nothing.
 */
public final class SoundPlayer {
   private static Vector openPlayers = null;
   private Player player;

   private SoundPlayer(Player player) {
      this.player = player;
   }

   static void init() {
      if(openPlayers == null) {
         openPlayers = new Vector();
      }

   }

   static SoundPlayer create(int id) {
      Player player = null;

      try {
         byte[] data = ResourceLoader.loadBytes(id);
         if(data != null && data.length > 0) {
            // Every sound entry is a WAV file (tools/make_resources.py).
            player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
            player.realize();
            player.prefetch();
            openPlayers.addElement(player);
         }
      } catch (Exception e) {
         if(player != null) {
            player.close();
         }

         player = null;
      }

      return new SoundPlayer(player);
   }

   /**
    * Closes every player still open, so no earlier sound keeps the audio device.
    */
   static void releaseAll() {
      for(int i = openPlayers.size() - 1; i >= 0; --i) {
         try {
            ((Player)openPlayers.elementAt(i)).close();
         } catch (Exception e) {
         }
      }

      openPlayers.removeAllElements();
   }

   void stop() {
      if(this.player != null) {
         try {
            // A player that is not started ignores stop; a closed one throws.
            this.player.stop();
         } catch (Exception e) {
         }
      }

   }

   void release() {
      if(this.player != null) {
         this.player.close();
         openPlayers.removeElement(this.player);
         this.player = null;
      }

   }

   void setLoops(int loops) throws Exception {
      if(this.player != null) {
         // -1 loops for ever; it must be set before the player starts.
         this.player.setLoopCount(loops);
      }

   }

   void play() throws Exception {
      if(this.player != null) {
         this.player.start();
      }

   }
}
