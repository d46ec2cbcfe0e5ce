import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite is a set of PNG images, parts (regions of an image) and frames (a part and its offset
 * from the draw point). It also draws text with the phone's small system font.
 */
public final class Sprite {
   public static int[] flags = new int[1];
   public static int textHeight;
   public int style;
   public int variantCount;
   public byte[][] imageData;
   public Image[][] images;
   // five values a part: image, x, y, width, height
   public int[] parts;
   // three values a frame: part, offset x, offset y
   public int[] frames;

   /**
    * Reads one sprite: u8 image count, then per image a u16 little-endian length and the PNG bytes;
    * u8 part count, then per part five u8 values; u8 frame count, then per frame the u8 part and
    * two s8 offsets.
    */
   public final void load(InputStream in, int variants) throws IOException {
      variantCount = variants < 0 ? 1 : variants;
      int count = in.read() & 255;
      imageData = new byte[count][];

      for(int index = 0; index < count; ++index) {
         int length = in.read() & 255;
         length |= (in.read() & 255) << 8;
         imageData[index] = new byte[length];
         new DataInputStream(in).readFully(imageData[index]);
      }

      images = new Image[variantCount][count];
      parts = new int[5 * (in.read() & 255)];

      for(int index = 0; index < parts.length; ++index) {
         parts[index] = in.read() & 255;
      }

      frames = new int[3 * (in.read() & 255)];

      for(int index = 0; index < frames.length; ++index) {
         frames[index] = index % 3 == 0 ? in.read() & 255 : (byte)in.read();
      }
   }

   /**
    * Makes images first to last (-1 is the last one) of a variant, from the PNG bytes when source
    * is -1, or else shared with variant source.
    */
   public final void buildImages(int variant, int first, int last, int source) {
      if (last < 0) {
         last = imageData.length - 1;
      }

      for(int index = first; index <= last; ++index) {
         if (source < 0) {
            this.setImageData(variant, index, imageData[index]);
         } else {
            images[variant][index] = images[source][index];
         }
      }
   }

   public final void setImageData(int variant, int image, byte[] png) {
      images[variant][image] = Image.createImage(png, 0, png.length);
   }

   /**
    * Draws a frame's part with its top-left at the frame's offset plus dx, dy from x, y. Bit 1 of
    * flags mirrors it about x, and the bits above pick the variant. Frame -1 draws nothing.
    */
   public final void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
      if (frame < 0) {
         return;
      }

      int part = frames[3 * frame];
      int offsetX = frames[3 * frame + 1] + dx;
      int offsetY = frames[3 * frame + 2] + dy;
      if ((flags & 1) != 0) {
         offsetX = -offsetX - parts[5 * part + 3];
      }

      this.drawPart(g, part, x + offsetX, y + offsetY, flags);
   }

   public final void drawPart(Graphics g, int part, int x, int y, int flags) {
      int variant = flags >> 1;
      int image = parts[5 * part];
      // images nobody built are made from their PNG bytes at their first draw
      if (images[variant][image] == null) {
         this.setImageData(variant, image, imageData[image]);
      }

      g.drawRegion(
         images[variant][image],
         parts[5 * part + 1],
         parts[5 * part + 2],
         parts[5 * part + 3],
         parts[5 * part + 4],
         (flags & 1) != 0 ? 2 : 0,
         x,
         y,
         Graphics.TOP | Graphics.LEFT
      );
   }

   private final Font font() {
      return Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_SMALL);
   }

   /**
    * Moves a box of the given size from its anchor point to its top-left corner.
    */
   private static final int anchorX(int x, int width, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         return x - width / 2;
      } else {
         return (anchor & Graphics.RIGHT) != 0 ? x - width : x;
      }
   }

   private static final int anchorY(int y, int height, int anchor) {
      if ((anchor & Graphics.VCENTER) != 0) {
         return y - height / 2;
      } else {
         return (anchor & Graphics.BOTTOM) != 0 ? y - height : y;
      }
   }

   public final void drawString(Graphics g, String text, int x, int y, int anchor) {
      Font font = this.font();
      g.setFont(font);
      g.setColor(16777215);
      g.drawString(
         text,
         anchorX(x, font.stringWidth(text), anchor),
         anchorY(y, font.getHeight(), anchor),
         Graphics.TOP | Graphics.LEFT
      );
   }

   /**
    * Breaks the text at '\n' and before any word that would pass 120 px, then anchors the whole
    * block. Each line is placed across by the anchor on its own.
    */
   public final void drawWrapped(Graphics g, String text, int x, int y, int anchor) {
      Font font = this.font();
      Vector lines = this.wrap(font, text);
      int top = anchorY(y, lines.size() * font.getHeight(), anchor);
      g.setFont(font);
      g.setColor(16777215);

      for(int index = 0; index < lines.size(); ++index) {
         String line = (String)lines.elementAt(index);
         g.drawString(
            line, anchorX(x, font.stringWidth(line), anchor), top + index * font.getHeight(), Graphics.TOP | Graphics.LEFT
         );
      }
   }

   /**
    * Sets textHeight to the height of the text as drawWrapped lays it out.
    */
   public final void measure(String text) {
      Font font = this.font();
      textHeight = this.wrap(font, text).size() * font.getHeight();
   }

   private final Vector wrap(Font font, String text) {
      Vector lines = new Vector();
      int start = 0;

      while(start <= text.length()) {
         int end = text.indexOf('\n', start);
         if (end < 0) {
            end = text.length();
         }

         StringBuffer line = new StringBuffer();
         int from = start;

         while(from <= end) {
            int space = text.indexOf(' ', from);
            if (space < 0 || space > end) {
               space = end;
            }

            String word = text.substring(from, space);
            if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(' ') + font.stringWidth(word) > 120) {
               lines.addElement(line.toString());
               line.setLength(0);
            } else if (line.length() > 0) {
               line.append(' ');
            }

            line.append(word);
            from = space + 1;
         }

         lines.addElement(line.toString());
         start = end + 1;
      }

      return lines;
   }
}
