/*
 * Keeps the current canvas view and the host MIDlet in static fields, and loads a table of sixteen
 * 32-bit words from a resource the first time any word is requested. Subclasses supply the input,
 * visibility, resize and paint handlers. Constructing a subclass creates a new GameCanvasView
 * around it and makes that view the current display.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class AppCore {
   public static GameCanvasView view;
   private static int[] wordTable = null;
   private static MIDlet midlet;

   public static int getWord(int index) {
      if(wordTable == null) {
         DataInputStream stream = null;
         wordTable = new int[16];

         try {
            stream = new DataInputStream(ResourceLoader.openResource("/res/wrdat.res"));
            // Skips a 4-byte header that comes before the sixteen words.
            stream.skipBytes(4);
            byte[] bytes = new byte[4];

            for(int word = 0; word < wordTable.length; ++word) {
               for(int b = 0; b < 4; ++b) {
                  bytes[b] = stream.readByte();
               }

               // Big-endian 32-bit value.
               wordTable[word] = ((bytes[0] & 255) << 24) + ((bytes[1] & 255) << 16) + ((bytes[2] & 255) << 8) + (bytes[3] & 255);
            }
         } catch (Exception e) {
            // Any read failure zeroes the whole table. Since wordTable is already non-null, the
            // load is not tried again and later lookups return 0.
            for(int word = 0; word < wordTable.length; ++word) {
               wordTable[word] = 0;
            }
         } finally {
            if(stream != null) {
               try {
                  stream.close();
               } catch (Exception e) {
               }
            }

         }
      }

      // index must be 0 to 15, or the array access throws.
      return wordTable[index];
   }

   public abstract void onKeyDown(int key);

   public abstract void onKeyUp();

   public abstract void onPointerDown(int x, int y);

   public abstract void onPointerUp();

   public abstract void onPointerDrag(int x, int y);

   public abstract void onShowNotify();

   public abstract void onHideNotify();

   public abstract void onSizeChange();

   /**
    * The MIDlet is stored statically, so each new instance replaces it for all instances.
    */
   public AppCore(MIDlet midlet) {
      AppCore.midlet = midlet;
      view = new GameCanvasView(this);
      Display.getDisplay(AppCore.midlet).setCurrent(view);
   }

   public abstract void paint(Graphics graphics);
}
