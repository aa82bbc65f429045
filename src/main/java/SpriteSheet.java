/*
 * Slices an image from the resource packs into a grid of equal frames and draws single frames with
 * anchor adjustment. It also has static helpers that keep one record, id 1, in a named
 * RecordStore. Draw methods swallow exceptions, so a sheet that failed to load or an out-of-range
 * index simply draws nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class SpriteSheet {
   private Image sheet;
   private int[][] frames;
   int frameWidth;
   int frameHeight;

   SpriteSheet(int resourceId, int pack, int columns, int rows) {
      this.sheet = null;

      // If loading fails, frames stays null, and every later draw throws inside its own try and
      // draws nothing.
      try {
         this.sheet = GameUtils.loadSprite(resourceId, pack);
         this.buildFrames(columns, rows);
      } catch (Exception e) {
      }

   }

   private void buildFrames(int columns, int rows) {
      // Frames are stored row by row as x, y, width and height. A 360x30 sheet with 18 columns and
      // 3 rows gives 20x10 frames, and frame 19 (row 1, column 1) sits at (20,10); integer
      // division drops leftover pixels.
      this.frames = new int[columns * rows][4];
      this.frameWidth = this.sheet.getWidth() / columns;
      this.frameHeight = this.sheet.getHeight() / rows;

      for(int row = 0; row < rows; ++row) {
         for(int column = 0; column < columns; ++column) {
            int[] frame = this.frames[row * columns + column];
            frame[0] = column * this.frameWidth;
            frame[1] = row * this.frameHeight;
            frame[2] = this.frameWidth;
            frame[3] = this.frameHeight;
         }
      }

   }

   final void drawFrame(Graphics graphics, int index, int x, int y, int anchor) {
      try {
         int[] frame = this.frames[index];
         // Unlike GraphicsUtil, horizontal centring wins over right alignment and vertical
         // centring over bottom alignment, so only one adjustment applies per axis.
         if((anchor & 1) != 0) {
            x -= frame[2] / 2;
         } else if((anchor & 8) != 0) {
            x -= frame[2];
         }

         if((anchor & 2) != 0) {
            y -= frame[3] / 2;
         } else if((anchor & 32) != 0) {
            y -= frame[3];
         }

         GameUtils.drawImageRegion(graphics, this.sheet, x, y, frame[0], frame[1], frame[2], frame[3]);
      } catch (Exception e) {
      }
   }

   /**
    * Applies the same anchor handling as drawFrame; only the final drawing call differs.
    */
   final void drawFrameShifted(boolean unused, Graphics graphics, int index, int x, int y, int anchor) {
      try {
         int[] frame = this.frames[index];
         if((anchor & 1) != 0) {
            x -= frame[2] / 2;
         } else if((anchor & 8) != 0) {
            x -= frame[2];
         }

         if((anchor & 2) != 0) {
            y -= frame[3] / 2;
         } else if((anchor & 32) != 0) {
            y -= frame[3];
         }

         GameUtils.drawImageRegionShifted(graphics, this.sheet, x, y, frame[0], frame[1], frame[2], frame[3]);
      } catch (Exception e) {
      }
   }

   /**
    * No anchor is applied here. The source x moves by frameWidth - width, so only the rightmost
    * width pixels of the frame are drawn; frameWidth 20 with width 5 draws from frame x + 15, 5
    * pixels wide.
    */
   final void drawFrameWidth(Graphics graphics, int index, int x, int y, int width) {
      try {
         int[] frame = this.frames[index];
         GameUtils.drawImageRegion(graphics, this.sheet, x, y, frame[0] + (this.frameWidth - width), frame[1], width, frame[3]);
      } catch (Exception e) {
      }
   }

   /**
    * Leaves sheet and frames unset, so drawing with such an instance draws nothing.
    */
   public SpriteSheet() {
   }

   /**
    * Returns -1 for size 0 or a failure, 0 when the store already holds records, and 1 after
    * adding one zero-filled record of size bytes. In a new store, that first record gets id 1,
    * which the other helpers use.
    */
   public static int createRecordStore(String name, int size) {
      if(size == 0) {
         return -1;
      } else {
         if(recordStoreExists(name)) {
            return 0;
         } else {
            byte[] data = new byte[size];

            try {
               RecordStore store = RecordStore.openRecordStore(name, true);
               store.addRecord(data, 0, size);
               store.closeRecordStore();
               return 1;
            } catch (Exception e) {
               return -1;
            }
         }
      }
   }

   /**
    * Opening without create throws when the store is absent, which yields false; an existing store
    * with no records also yields false.
    */
   public static boolean recordStoreExists(String name) {
      boolean hasRecords = true;

      try {
         RecordStore store = RecordStore.openRecordStore(name, false);
         if(store.getNumRecords() == 0) {
            hasRecords = false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         return false;
      }

      return hasRecords;
   }

   /**
    * Overwrites record 1, and returns false unless the store already exists with a record, as
    * createRecordStore makes.
    */
   public static boolean saveRecord(String name, byte[] data) {
      if(!recordStoreExists(name)) {
         return false;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
            return true;
         } catch (Exception e) {
            return false;
         }
      }
   }

   /**
    * Returns record 1's bytes, or null when the store is missing, empty or unreadable.
    */
   public static byte[] loadRecord(String name) {
      if(!recordStoreExists(name)) {
         return null;
      } else {
         try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] record = store.getRecord(1);
            store.closeRecordStore();
            return record;
         } catch (Exception e) {
            return null;
         }
      }
   }
}
