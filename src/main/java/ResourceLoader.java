import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources, draws sprite frames, and holds the sine table and the random
 * generator that the game shares. A name ending in .cat or .c is a container: a big-endian u16
 * entry count, one big-endian u32 length per entry, then the entries back to back.
 */
public final class ResourceLoader {
   private static GolfMIDlet midlet;
   private static Random random;
   /** The vibration setting, GameData.values[4]. */
   public static int option;
   /** 512 entries a turn, sin scaled by 65536; cos(i) is sinTable[(i + 128) & 511]. */
   public static int[] sinTable;

   public ResourceLoader(GolfMIDlet owner) {
      // This is stored statically, so readProperty and vibrate need an instance built first.
      midlet = owner;
   }

   public static void init() {
      sinTable = new int[512];

      for(int i = 0; i < 512; ++i) {
         // Entry i is i / 512 of a turn: sinTable[128] is 65536 and sinTable[256] is 0. floor(v +
         // 0.5) rounds to the nearest integer.
         sinTable[i] = (int)Math.floor(Math.sin((double)i * Math.PI / 256.0D) * 65536.0D + 0.5D);
      }

      random = new Random(System.currentTimeMillis());
   }

   /**
    * For a container the int is the entry index; otherwise it is only a size hint and the whole
    * resource is read. A missing or short resource throws an unchecked exception, which the loader
    * catches and retries.
    */
   public static byte[] loadBytes(String name, int n) {
      InputStream in = ResourceLoader.class.getResourceAsStream(name);
      if(in == null) {
         throw new RuntimeException("no resource " + name);
      }

      DataInputStream data = new DataInputStream(in);
      try {
         if(name.endsWith(".cat") || name.endsWith(".c")) {
            // The header is 2 + 4 * count bytes. All lengths are read so the stream sits at the
            // first entry: with sizes 10, 20, 30 and n = 2, 30 bytes are skipped and 30 read.
            int count = data.readUnsignedShort();
            if(n < 0 || n >= count) {
               throw new RuntimeException(name + " has no entry " + n);
            }

            int skip = 0;
            int length = 0;
            for(int i = 0; i < count; ++i) {
               int size = data.readInt();
               if(i < n) {
                  skip += size;
               } else if(i == n) {
                  length = size;
               }
            }

            data.skipBytes(skip);
            byte[] entry = new byte[length];
            data.readFully(entry);
            return entry;
         }

         byte[] buffer = new byte[n > 0 ? n : 1024];
         int length = 0;
         // The buffer grows as soon as it fills, which keeps the free space above 0. A read of
         // length 0 would return 0 and never end the loop.
         for(int read; (read = data.read(buffer, length, buffer.length - length)) >= 0; ) {
            length += read;
            if(length == buffer.length) {
               byte[] larger = new byte[buffer.length * 2];
               System.arraycopy(buffer, 0, larger, 0, length);
               buffer = larger;
            }
         }

         byte[] whole = new byte[length];
         System.arraycopy(buffer, 0, whole, 0, length);
         return whole;
      } catch (IOException e) {
         throw new RuntimeException(name + ": " + e);
      } finally {
         try {
            data.close();
         } catch (IOException e) {
         }
      }
   }

   /** Little-endian shorts from the first bytes of a resource. */
   public static short[] loadShorts(String name, int bytes) {
      byte[] data = loadBytes(name, bytes);
      short[] values = new short[bytes / 2];

      for(int i = 0; i < values.length; ++i) {
         // The low byte comes first and the high byte keeps its sign: bytes 0x34, 0x12 give
         // 0x1234. An odd last byte is dropped.
         values[i] = (short)(data[2 * i] & 255 | data[2 * i + 1] << 8);
      }

      return values;
   }

   public static Image loadImage(String name, int entry) throws IOException {
      byte[] data = loadBytes(name, entry);
      return Image.createImage(data, 0, data.length);
   }

   /** Returns null when the image can't be read. */
   public static Image loadImage(String name) {
      try {
         return Image.createImage(name);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Decodes the first length bytes of a palette PNG with its PLTE chunk replaced by palette
    * variant. The palette blob is a big-endian u16 count, then that many whole PLTE chunks (length,
    * type, colours, CRC) of one size.
    */
   public static Image createImage(byte[] png, byte[] palette, int length, int variant) {
      length = Math.min(length, png.length);
      int count = (palette[0] & 255) << 8 | palette[1] & 255;
      // Every variant chunk is the same size and carries its own CRC, so it goes in whole with
      // nothing recomputed.
      int chunkSize = (palette.length - 2) / count;
      // Chunks start after the 8-byte PNG signature. Each is size + 12 bytes with its length, type
      // and CRC.
      int at = 8;

      while(at + 8 <= length) {
         int size = (png[at] & 255) << 24 | (png[at + 1] & 255) << 16 | (png[at + 2] & 255) << 8 | png[at + 3] & 255;
         if(png[at + 4] == 80 && png[at + 5] == 76 && png[at + 6] == 84 && png[at + 7] == 69) {
            // With length 500, a 48-byte PLTE (60 with its frame) and 108-byte variants, the
            // result is 548 bytes.
            byte[] swapped = new byte[length - (size + 12) + chunkSize];
            System.arraycopy(png, 0, swapped, 0, at);
            System.arraycopy(palette, 2 + variant * chunkSize, swapped, at, chunkSize);
            System.arraycopy(png, at + size + 12, swapped, at + chunkSize, length - at - size - 12);
            return Image.createImage(swapped, 0, swapped.length);
         }

         at += size + 12;
      }

      // Without a PLTE chunk the image decodes unchanged.
      return Image.createImage(png, 0, length);
   }

   /**
    * A frame record is recordSize bytes: w, h, srcX, srcY unsigned and, in 6-byte records, offX and
    * offY signed. The frame's top-left goes to (x - offX, y - offY), moved by the anchor.
    */
   public static void drawFrame(Graphics g, Image image, byte[] frames, int frame, int x, int y, int recordSize, int anchor) {
      drawFrameClipped(g, image, frames, frame, x, y, recordSize, anchor, g.getClipX(), g.getClipY(),
            g.getClipX() + g.getClipWidth(), g.getClipY() + g.getClipHeight());
   }

   /** Draws as drawFrame, inside the rectangle from (left, top) to (right, bottom). */
   public static void drawFrameClipped(Graphics g, Image image, byte[] frames, int frame, int x, int y, int recordSize, int anchor,
         int left, int top, int right, int bottom) {
      int at = frame * recordSize;
      int w = frames[at] & 255;
      int h = frames[at + 1] & 255;
      int left0 = x;
      int top0 = y;
      if(recordSize >= 6) {
         // The offsets are signed bytes, unlike the other four fields.
         left0 -= frames[at + 4];
         top0 -= frames[at + 5];
      }

      // HCENTER is checked before RIGHT, and VCENTER before BOTTOM.
      if((anchor & Graphics.HCENTER) != 0) {
         left0 -= w / 2;
      } else if((anchor & Graphics.RIGHT) != 0) {
         left0 -= w;
      }

      if((anchor & Graphics.VCENTER) != 0) {
         top0 -= h / 2;
      } else if((anchor & Graphics.BOTTOM) != 0) {
         top0 -= h;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      // The clip is intersected twice: with the given rectangle, then with the frame's own box, so
      // only the frame's cell of the sheet shows. The caller's clip is put back after.
      g.clipRect(left, top, right - left, bottom - top);
      g.clipRect(left0, top0, w, h);
      // The sheet is moved by srcX, srcY so the cell's corner lands at (left0, top0).
      g.drawImage(image, left0 - (frames[at + 2] & 255), top0 - (frames[at + 3] & 255), Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipW, clipH);
   }

   /** The angle of (x, y) from the +x axis, counter-clockwise, in 256ths of a turn. */
   public static int atan2(int y, int x) {
      if(x == 0 && y == 0) {
         return 0;
      }

      long ax = Math.abs((long)x);
      long ay = Math.abs((long)y);
      // The first angle in 0..128 (512ths) whose tangent reaches ay / ax.
      int low = 0;
      int high = 128;

      while(low < high) {
         int mid = (low + high) / 2;
         // sin(mid) * ax >= cos(mid) * ay means tan(mid) >= ay / ax, and mid + 128 reaches at most
         // 256, inside the table. Longs keep 65536 times a 32-bit value from overflowing.
         if((long)sinTable[mid] * ax >= (long)sinTable[mid + 128] * ay) {
            high = mid;
         } else {
            low = mid + 1;
         }
      }

      int angle = low;
      // The first-quadrant angle is mirrored: about the y axis for x < 0, then about the x axis
      // for y < 0.
      if(x < 0) {
         angle = 256 - angle;
      }

      if(y < 0) {
         angle = 512 - angle;
      }

      // 512ths are halved with rounding, and & 255 turns 512 into 0. (x 0, y 1) gives 128 512ths,
      // which becomes 64.
      return (angle + 1 >> 1) & 255;
   }

   /** The arc-cosine of a 16.16 value, 0..256 in 512ths of a turn. */
   public static int toAngle(int cosine) {
      int low = 0;
      int high = 256;

      while(low < high) {
         int mid = (low + high) / 2;
         // cos falls over 0..256, so this finds the first angle whose cos is at or below the
         // value: 65536 gives 0, 0 gives 128, and -65536 gives 256.
         if(sinTable[mid + 128 & 511] <= cosine) {
            high = mid;
         } else {
            low = mid + 1;
         }
      }

      return low;
   }

   /** A signed 16-bit random value. */
   public static int nextRandom() {
      // This keeps the low 16 bits, -32768..32767.
      return (short)random.nextInt();
   }

   public static String readProperty(String name) {
      return midlet.getAppProperty(name);
   }

   public static void vibrate(int millis) {
      // Nothing vibrates while option is 0.
      if(option != 0) {
         Display.getDisplay(midlet).vibrate(millis);
      }
   }
}
