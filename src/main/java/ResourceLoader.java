/*
 * Reads length-prefixed entries from packed files "/res/data.res", "/res/data1.res" and so on. By
 * default each read opens the resource stream again; after initCache, each pack is read into
 * memory once and served from a byte array. The constructor positions its reader at an entry's
 * length int, and loadImage and readBytes then read that length and the payload.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
   /**
    * 0 serves packs from the in-memory cache and 1 streams them from the resource on every read.
    */
   private static int cacheMode = 1;
   private DataInputStream reader = null;
   private static byte[][] cache = null;
   private static boolean cacheReady = false;

   // Opens the data pack and positions the reader at the requested entry.
   private ResourceLoader(int entry, int pack) {
      // Exceptions are swallowed here, so the reader may be null or mispositioned; callers catch
      // the result and return null.
      try {
         if(cacheMode == 0 && cache != null && cache[pack] == null) {
            // Pack 0 maps to "/res/data.res" and pack 3 to "/res/data3.res".
            DataInputStream stream = new DataInputStream(openResource("/res/data" + (pack == 0?"":pack + "") + ".res"));
            // The first int is the length of the data after the 35-byte header (this int, one byte
            // and 30 more). Both modes skip those 35 bytes, so the following reads line up.
            cache[pack] = new byte[stream.readInt()];
            stream.readByte();
            stream.skipBytes(30);
            stream.readFully(cache[pack]);
            stream.close();
         }

         if(cacheMode == 0) {
            if(this.reader != null) {
               this.reader.close();
            }

            this.reader = new DataInputStream(new ByteArrayInputStream(cache[pack]));
         } else if(cacheMode == 1) {
            if(this.reader != null) {
               this.reader.close();
            }

            this.reader = new DataInputStream(openResource("/res/data" + (pack == 0?"":pack + "") + ".res"));
            this.reader.readInt();
            this.reader.skipBytes(31);
         }

         // The int read here is the pack's first entry number; an entry below it returns without
         // positioning the reader.
         int relative = entry - this.reader.readInt();
         if(relative < 0) {
            return;
         }

         // Each entry has a 4-byte offset slot, so this moves to the slot for this entry.
         this.reader.skipBytes(relative << 2);
         // The stored offset counts from the start of the file, so the bytes already consumed are
         // subtracted: 35 header bytes plus 4(relative+2) for the base int, skipped slots and
         // offset. Example: relative 2 and offset 200 skip 149 bytes, to file byte 200.
         int skip = this.reader.readInt() - (relative + 2 << 2) - 4 - 1 - 2 - 4 - 4 - 20;
         this.reader.skipBytes(skip);
      } catch (Exception e) {
      }
   }

   public static void initCache(int mode) {
      // Switches to cached mode; the 50-slot array is allocated only once, so only packs 0 to 49
      // can be cached.
      cacheMode = 0;
      if(!cacheReady) {
         cache = new byte[50][];

         for(int pack = 0; pack < 50; ++pack) {
            cache[pack] = null;
         }

         cacheReady = true;
      }

   }

   public static Image loadImage(int entry, int pack) {
      try {
         ResourceLoader loader = new ResourceLoader(entry, pack);
         // Reads the entry's length, then exactly that many bytes; any failure, including a null
         // reader, returns null.
         byte[] data = new byte[loader.reader.readInt()];
         loader.reader.readFully(data);
         loader.reader.close();
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return null;
      }
   }

   public static InputStream openResource(String path) {
      // Resolves the absolute path through the class loader; Class.getResourceAsStream returns
      // null when the resource is absent.
      return (new Object()).getClass().getResourceAsStream(path);
   }

   public static byte[] loadBytes(int entry) {
      // Reads the entry from pack 0.
      return readBytes(entry, 0);
   }

   private static byte[] readBytes(int entry, int pack) {
      try {
         ResourceLoader loader = new ResourceLoader(entry, 0);
         byte[] data = new byte[loader.reader.readInt()];
         loader.reader.readFully(data);
         loader.reader.close();
         return data;
      } catch (Exception e) {
         return null;
      }
   }
}
