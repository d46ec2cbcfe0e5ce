/*
 * Builds the game's binary data files from text sources and generated placeholder art, all in one
 * pass through main. main takes the input and output folders as its two arguments and stores them
 * in static fields that lines() and write() read, so main must set them before any other method
 * runs. Most outputs are offset-indexed containers from library(). Their entries are sprites from
 * sprite(), PNGs from png(flat(...)), string tables from table() and levels from level(), and a
 * level is itself a library. Multi-byte numbers are written low byte first throughout.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Makes the game's data files from the text in this folder: java MakeData.java <data folder>
 * <output folder>. Every picture is a flat-colour placeholder of the size its caller needs, and
 * every sound clip an empty placeholder.
 */
public class MakeData {
   static File in;
   static File out;

   public static void main(String[] args) throws IOException {
      in = new File(args[0]);
      out = new File(args[1]);
      out.mkdirs();
      // d1 holds two sprites, each with one whole-image part and one frame whose offset centres it
      // on the draw point (60 x 30 at -30, -15), then six empty sprites.
      write("d1", library(
         sprite(60, 30, 0x806040, new int[]{0, 0, 60, 30}, new int[]{0, -30, -15}),
         sprite(80, 30, 0xC09050, new int[]{0, 0, 80, 30}, new int[]{0, -40, -15}),
         empty(), empty(), empty(), empty(), empty(), empty()));
      write("s0", library(
         sprite(120, 40, 0x5A3C28, new int[]{0, 0, 120, 40}, new int[]{0, -60, 0}),
         sprite(128, 14, 0x3C281E, new int[]{0, 0, 128, 12, 0, 0, 128, 14}, new int[]{0, -64, 0, 1, -64, -14}),
         sprite(120, 14, 0x2B210F, new int[]{0, 0, 120, 9, 0, 0, 10, 9, 0, 0, 120, 14}, new int[]{0, 0, 0, 2, 0, -14})));
      // Each t entry is a 40 x 10 strip of four 10 px tiles, so 50 strips cover tile values 0 to
      // 199; attributes gets one byte per value and becomes the last d2 entry.
      List<byte[]> tiles = new ArrayList<>();
      byte[] attributes = new byte[200];

      for(int image = 0; image < 50; ++image) {
         BufferedImage strip = new BufferedImage(40, 10, BufferedImage.TYPE_INT_RGB);

         for(int column = 0; column < 4; ++column) {
            int value = image * 4 + column;
            // values 100 and up are solid ground, the rest passable background
            attributes[value] = (byte)(value >= 100 ? 1 : 0);
            // Each channel is a base plus a remainder, which keeps it within 0 to 255; for value
            // 100 the ground colour is (120 + 0, 80 + 20, 40 + 20), that is (120, 100, 60).
            int rgb = value >= 100
               ? new Color(120 + value * 37 % 100, 80 + value * 23 % 60, 40 + value * 11 % 30).getRGB()
               : new Color(10 + value * 7 % 40, 20 + value * 13 % 40, 50 + value * 5 % 60).getRGB();

            for(int x = 0; x < 10; ++x) {
               for(int y = 0; y < 10; ++y) {
                  strip.setRGB(column * 10 + x, y, rgb);
               }
            }
         }

         tiles.add(png(strip));
      }

      write("t", library(tiles.toArray(new byte[0][])));
      // In most s2 frames a part of width w sits at -w/2 across and a part of height h at -h, so
      // the part stands on the draw point; the last two entries are plain PNGs, not sprites.
      write("s2", library(
         sprite(16, 16, 0xE6C878,
            new int[]{0, 0, 8, 16, 0, 0, 8, 15, 0, 0, 8, 13, 0, 0, 16, 16, 0, 0, 8, 8, 0, 0, 12, 10, 0, 0, 16, 6, 0, 0, 16, 3},
            new int[]{0, -4, -16, 1, -4, -15, 2, -4, -15, 3, -4, -16, 4, -4, -8, 5, -6, -10, 6, -8, -6, 7, -8, -3}),
         sprite(8, 14, 0xC82828, new int[]{0, 0, 8, 14, 0, 0, 8, 13}, new int[]{0, -4, -14, 1, -4, -13}),
         sprite(6, 30, 0x9696AA, new int[]{0, 0, 6, 30, 0, 0, 6, 4}, new int[]{0, -3, -30, 1, -3, -4}),
         sprite(6, 6, 0xF0DC28, new int[]{0, 0, 6, 6, 0, 0, 4, 4}, new int[]{0, -3, -3, 1, -2, -2}),
         sprite(6, 6, 0x28DCF0, new int[]{0, 0, 6, 6, 0, 0, 5, 5, 0, 0, 4, 4}, new int[]{0, -3, -3, 1, -3, -3, 2, -2, -2}),
         sprite(4, 2, 0xFF8C00, new int[]{0, 0, 4, 2}, new int[]{0, -2, -2}),
         sprite(6, 6, 0x3CC83C, new int[]{0, 0, 6, 6},
            new int[]{0, -3, -3, 0, -3, -3, 0, -3, -3, 0, -3, -3, 0, -3, -3, 0, -3, -3, 0, -3, -3, 0, -3, -3, 0, -3, -3}),
         sprite(6, 8, 0x8C5A28, new int[]{0, 0, 6, 8}, new int[]{0, -3, -8}),
         sprite(4, 6, 0xFF5014, new int[]{0, 0, 4, 6, 0, 0, 4, 5}, new int[]{0, -2, -6, 1, -2, -5}),
         empty(),
         png(flat(16, 16, 0x78A0FF)),
         png(flat(16, 16, 0xFF5050))));
      // text0.txt and text1.txt give one string per line; each table is split into its offset half
      // and its character half, so d2 holds four string entries and then the tile attributes.
      byte[][] labels = table(lines("text0.txt"));
      byte[][] texts = table(lines("text1.txt"));
      write("d2", library(labels[0], labels[1], texts[0], texts[1], attributes));
      write("g", library(
         png(flat(100, 60, 0x6E5032)), png(flat(100, 60, 0x32506E)), png(flat(100, 60, 0x6E3250)),
         png(flat(100, 60, 0x506E32)), png(flat(100, 60, 0x505050))));
      // logo.png is written as a plain PNG file, outside any library.
      Files.write(new File(out, "logo.png").toPath(), png(flat(118, 40, 0xB4823C)));

      for(int level = 1; level <= 7; ++level) {
         // Levels l1 to l7 come from l1.txt to l7.txt in the input folder; a missing file ends the
         // run with an IOException.
         write("l" + level, level(lines("l" + level + ".txt")));
      }

      for(int clip = 0; clip < 8; ++clip) {
         // Eight sound clips, 0.mmf to 7.mmf, each zero bytes long.
         write(clip + ".mmf", new byte[0]);
      }
   }

   static List<String> lines(String name) throws IOException {
      // ISO-8859-1 maps each byte to one char and back, so table() writes the file's bytes
      // unchanged apart from the \n escape.
      return Files.readAllLines(new File(in, name).toPath(), StandardCharsets.ISO_8859_1);
   }

   static void write(String name, byte[] data) throws IOException {
      Files.write(new File(out, name).toPath(), data);
   }

   static BufferedImage flat(int width, int height, int rgb) {
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

      for(int x = 0; x < width; ++x) {
         for(int y = 0; y < height; ++y) {
            image.setRGB(x, y, rgb);
         }
      }

      return image;
   }

   static byte[] png(BufferedImage image) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ImageIO.write(image, "png", bytes);
      return bytes.toByteArray();
   }

   /** One flat image; parts are image 0 regions (x, y, width, height); frames are part, dx, dy. */
   static byte[] sprite(int width, int height, int rgb, int[] parts, int[] frames) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] image = png(flat(width, height, rgb));
      bytes.write(1);
      // ByteArrayOutputStream.write keeps only the low 8 bits of its int, so the PNG must stay
      // under 65536 bytes to fit this u16 length.
      bytes.write(image.length & 255);
      bytes.write(image.length >> 8);
      bytes.write(image);
      // Counts are single bytes, which limits parts and frames to 255 each; each part is prefixed
      // with image index 0, the only image written above, which gives the five values per part
      // that Sprite.load reads.
      bytes.write(parts.length / 4);

      for(int index = 0; index < parts.length; index += 4) {
         bytes.write(0);

         for(int value = 0; value < 4; ++value) {
            bytes.write(parts[index + value]);
         }
      }

      bytes.write(frames.length / 3);

      // Offsets go out as their low byte: -30 is written as 226, and Sprite.load reads it back
      // signed as -30, so part numbers and offsets must fit in one byte.
      for(int value : frames) {
         bytes.write(value);
      }

      return bytes.toByteArray();
   }

   static byte[] empty() {
      // Three zero bytes read as a sprite with no images, no parts and no frames.
      return new byte[3];
   }

   /** A u16 count of offsets, the u32 offsets, then the entries: entry i spans offsets i to i+1. */
   static byte[] library(byte[]... entries) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      // There is one more offset than entries, so the last entry's end is known; offsets count
      // from the first entry's byte, not from the file start. Example: entries of 5 and 3 bytes
      // give count 3 and offsets 0, 5, 8, after a 14-byte header.
      int count = entries.length + 1;
      bytes.write(count & 255);
      bytes.write(count >> 8);
      int offset = 0;

      for(int index = 0; index < count; ++index) {
         for(int shift = 0; shift < 32; shift += 8) {
            bytes.write(offset >> shift);
         }

         // The final offset is the total length, so nothing is added after it is written.
         if (index < entries.length) {
            offset += entries[index].length;
         }
      }

      for(byte[] entry : entries) {
         bytes.write(entry, 0, entry.length);
      }

      return bytes.toByteArray();
   }

   /** A string table: a u16 start offset per string, then the ISO-8859-1 chars; "\n" breaks a line. */
   static byte[][] table(List<String> strings) {
      ByteArrayOutputStream index = new ByteArrayOutputStream();
      ByteArrayOutputStream chars = new ByteArrayOutputStream();

      for(String string : strings) {
         // Each start is the number of character bytes before it; no end offset is written.
         index.write(chars.size() & 255);
         index.write(chars.size() >> 8);
         // A literal backslash followed by n in the text file becomes a real newline, which is
         // where Sprite.wrap breaks lines.
         byte[] text = string.replace("\\n", "\n").getBytes(StandardCharsets.ISO_8859_1);
         chars.write(text, 0, text.length);
      }

      return new byte[][]{index.toByteArray(), chars.toByteArray()};
   }

   /**
    * TILES[i] maps to TILE_VALUES[i]: '.', ',' and ':' are the background values 0 to 2, and the
    * other four are solid values from 100 up, as in main's attributes loop.
    */
   static final String TILES = ".,:#=%@";
   static final int[] TILE_VALUES = {0, 1, 2, 100, 101, 104, 105};

   /**
    * A level text has three parts after their headings: "map", 11 rows of tile characters; "objects",
    * one record a line (kind, x, y, parameters, in script px); "hints", one hint a line.
    */
   static byte[] level(List<String> text) {
      List<String> map = new ArrayList<>();
      List<int[]> objects = new ArrayList<>();
      List<String> hints = new ArrayList<>();
      String part = "";

      for(String line : text) {
         // bare drops a # comment and the space around it; only object lines use it, because # is
         // a solid tile character in map rows.
         String bare = line.replaceAll("\\s*#.*$", "").trim();
         // Headings are matched on the raw line and the trimmed heading becomes the current part,
         // so a heading with extra words matches none of the three parts and the lines under it
         // are skipped.
         if (line.startsWith("map") || line.startsWith("objects") || line.startsWith("hints")) {
            part = line.trim();
         } else if (part.equals("map") && !line.isEmpty()) {
            map.add(line);
         } else if (part.equals("objects") && !bare.isEmpty()) {
            String[] words = bare.split("\\s+");
            int[] record = new int[words.length];

            for(int index = 0; index < words.length; ++index) {
               // Every word of an object line must be an integer, or parseInt throws
               // NumberFormatException.
               record[index] = Integer.parseInt(words[index]);
            }

            objects.add(record);
         } else if (part.equals("hints") && !line.isEmpty()) {
            hints.add(line);
         }
      }

      List<Integer> values = new ArrayList<>();
      ByteArrayOutputStream cells = new ByteArrayOutputStream();

      for(String row : map) {
         for(char cell : row.toCharArray()) {
            // A character outside TILES gives index -1 and an ArrayIndexOutOfBoundsException.
            int value = TILE_VALUES[TILES.indexOf(cell)];
            // values becomes this level's palette in first-seen order, and each cell stores its
            // palette index: a first row ".#." gives values [0, 100] and cells 0, 1, 0.
            if (!values.contains(value)) {
               values.add(value);
            }

            cells.write(values.indexOf(value));
         }
      }

      ByteArrayOutputStream header = new ByteArrayOutputStream();
      // The width comes from the first row, so the map needs at least one row; width, height and
      // palette size are one byte each.
      header.write(map.get(0).length());
      header.write(map.size());
      header.write(values.size());

      for(int value : values) {
         header.write(value & 255);
         header.write(value >> 8);
      }

      ByteArrayOutputStream script = new ByteArrayOutputStream();

      for(int[] record : objects) {
         // Each object record is a u8 word count followed by each word as a u16, with negative
         // numbers in two's complement.
         script.write(record.length);

         for(int value : record) {
            script.write(value & 255);
            script.write(value >> 8);
         }
      }

      byte[][] hintTable = table(hints);
      // The level's entries are, in order: header, cells, object script, an empty entry, then the
      // hint offsets and the hint characters.
      return library(header.toByteArray(), cells.toByteArray(), script.toByteArray(), new byte[0], hintTable[0], hintTable[1]);
   }
}
