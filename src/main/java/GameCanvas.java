/*
 * Runs the whole game on one canvas. A thread started by the constructor plays the intro, loads
 * every asset library, then loops at a fixed frame delay. Each frame it repaints synchronously, so
 * paint, on the display thread, both reads input and advances the screen chosen by state. Screens
 * and menus hand control to one another by setting state and stateTimer and by pushing and popping
 * a small state, menu and cursor stack. Levels are decoded from a byte script into GameObject
 * lists that play updates, scrolls and paints, and options, unlocks and high scores persist in one
 * record store record.
 */
import com.samsung.util.AudioClip;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * A single instance drives the game, but nearly all state is held in static fields, so the static
 * screen and level methods can run from paint without a reference to the canvas; GameObject shares
 * the camera, player, inventory and extrasMask through its own statics.
 */
public final class GameCanvas extends Canvas implements Runnable {
   public static Random random = new Random();
   /**
    * Replaced by loadVersion with the manifest's version value, or left empty if that value cannot
    * be found; the first about page appends it to its text.
    */
   public static String version = "x.x.x";
   private static String versionKey = "MIDlet-Version";
   private static String recordStoreName = "POPWW";
   /**
    * Three intro pages that paintSplash shows in turn, picked by selection 0, 1 and 2 while
    * runIntro waits between them.
    */
   private static String[] splashTexts = new String[]{
      "\u00a9 2004 Acmeplay.\nAll Rights Reserved.\nAcmeplay and the Acmeplay\nlogo are trademarks of\nAcmeplay in the US\nand/or other countries.\nPOPWW is a registered\ntrademark of Bluecrest\nin the US\nand/or other countries.",
      "Prince Of Persia\nWarrior Within\n\nalso available on:\n\nPC\nPS2\nXBOX\nGame Cube",
      "www.acmegame.example"
   };
   /**
    * Selects what paint does each frame: 0 ends the run loop, 1 and 2 are the intro, 4 the loading
    * bar, 5 the title, 6 and 17 menus, 16 play, 20 a timed dialog, and the remaining values the
    * other paint methods listed in paint's switch.
    */
   public static int state;
   /**
    * The state that paintMessage switches to once its dialog is dismissed or times out.
    */
   public static int nextState;
   /**
    * Counts paints in the current state. Most screens draw their static layout into backBuffer on
    * the paint where it reaches 1 and only blit afterwards, so resetting it to 0, or to 1 after a
    * page change, forces a redraw; -1 makes the next paint the setup frame 0.
    */
   public static int stateTimer;
   public static boolean paused;
   public static boolean painting;
   public static Sprite splashSprite;
   public static Sprite logoSprite;
   public static Sprite backdropSprite;
   public static Sprite frameSprite;
   public static Sprite barSprite;
   public static Sprite[] uiSprites;
   public static Sprite[] sprites;
   public static GameObject camera;
   public static GameObject player;
   public static Image[] tileImages;
   // key sequence that toggles the cheats on the main and pause menus
   private static int[] cheatSequence;
   /**
    * Position reached in cheatSequence; handleInput resets it to 0 when a wrong key is pressed or
    * more than 2000 ms pass between matching keys.
    */
   private static int cheatIndex;
   private static long cheatTime;
   private static boolean cheatsOn;
   public static int gameOver;
   public static int frameDelay;
   public static GameObject cameraTarget;
   public static boolean hintsOn;
   /**
    * Redraw bits whose meaning depends on the screen, with -1 meaning redraw everything. The
    * loading bar uses bit 1 for the background and bit 2 for newly filled segments, and
    * paintMessage uses bit 1 for the panel and bit 2 for clearing the screen.
    */
   public static int redrawFlags;
   /**
    * Each row is one menu: index 0 is the title label, indexes 1 to length-3 are entries, and the
    * last two are the left and right soft-key commands. Entry bit 65536 marks a disabled entry and
    * bit 131072 a hidden one; the low 16 bits are the label and command, and 35 means no label.
    */
   public static int[][] menuTable;
   public static String resourceName;
   public static int resourceCount;
   /**
    * Offsets read from the open library's header, one more than the usable entries because each
    * entry's size is the next offset minus its own; sized for 60.
    */
   public static int[] resourceOffsets;
   /**
    * The single stream of the open library. readResource reads from wherever it currently points,
    * so entries must be read in index order unless seekResource reopens it first.
    */
   public static InputStream resourceStream;
   public static boolean soundEnabled;
   public static boolean musicEnabled;
   public static AudioClip currentClip;
   /**
    * Id of the clip last started by playSound, or -2 when none is playing.
    */
   public static int currentSound;
   public static int frameCounter;
   public static Graphics graphics;
   /**
    * Intro step counter that runIntro raises from -1 to 118, one step per 20 ms; paintLoading
    * draws only on steps 10 to 19.
    */
   public static int progress;
   public static int[] palette;
   /**
    * Eight bands of 20 rows with a left and right inset each, 8 x 20 x 2 = 320 values, filled by
    * initStars and consumed in the same order by drawStripes.
    */
   public static int[] stars;
   /**
    * -1 outside loadAssets; while loading, every tick adds one and repaints the progress bar,
    * which expects 28 ticks in all.
    */
   public static int loadTicks;
   /**
    * Number of bar segments already drawn, so paintProgressBar only paints the new ones.
    */
   public static int barFilled;
   /**
    * Three parallel stacks of eight slots saving state, menu id and cursor; stackTop is -1 when
    * empty.
    */
   public static int[] stateStack;
   public static int[] menuStack;
   public static int[] cursorStack;
   public static int stackTop;
   public static int menuId;
   public static int menuCursor;
   /**
    * The menuTable row of the current menu, set only by setMenu.
    */
   public static int[] menuRow;
   /**
    * Visible entries (not hidden) in menuRow; selectableCount also leaves out disabled ones and
    * gates cursor movement and selection.
    */
   public static int entryCount;
   public static int selectableCount;
   public static int cursorAnim;
   public static int rangeStart;
   public static int rangeEnd;
   /**
    * Shared page or step index: intro page, about page, text page and story page all reuse it.
    */
   public static int selection;
   public static int baseY;
   /**
    * How many levels can be picked, kept between 1 and 7 by syncRecords and paintResults.
    */
   public static int unlockedLevels;
   public static int currentLevel;
   /**
    * Level highlighted in the level select list, copied into currentLevel only when a level is
    * chosen.
    */
   public static int tempLevel;
   /**
    * Play frames while gameOver is 0; the score subtracts one point per 10 frames.
    */
   public static int elapsedTicks;
   public static int enemiesDefeated;
   public static int bonusCount;
   public static int penalties;
   public static int score;
   public static int[] highScores;
   /**
    * Per-level score bounds: below thresholdLow gives rank text 70, below thresholdHigh gives 71,
    * otherwise 72.
    */
   public static short[] thresholdLow;
   public static short[] thresholdHigh;
   public static boolean dirty;
   public static int loopIndex;
   public static int pictureIndex;
   public static int sequenceIndex;
   /**
    * Per-level data for paintLevelEnd: first text page, number of pages and picture entry in the
    * /g library.
    */
   public static final int[] sequenceStarts;
   public static final int[] sequenceCounts;
   public static final int[] sequencePictures;
   public static boolean newRecord;
   private static String dialogText;
   private static long dialogDuration;
   private static long dialogStart;
   /**
    * HUD redraw bits: 1 the top bar, 2 its message, 65536 the bottom panel or hint, 131072 the
    * health bar, 262144 the second bar; -65536 sets all bits from 65536 up.
    */
   public static int dirtyFlags;
   /**
    * Item last drawn in each of the three inventory slots, so paintHud redraws a slot only when
    * its item changes.
    */
   public static int[] hudCache;
   /**
    * One bit per level 0 to 5, set the first time the results screen shows that level's extra
    * page, so it is shown only once.
    */
   public static int unlockMask;
   public static int hudValue;
   public static int prevHudValue;
   /**
    * Frames left to show hudValue; at zero paintHud sets hudValue to -1.
    */
   public static int hudTimer;
   public static int prevHealth;
   /**
    * Frames left in the health bar flash; odd values draw the highlight.
    */
   public static int healthAnim;
   public static int healthFrom;
   public static int healthTo;
   public static int prevSpecial;
   public static int specialAnim;
   public static int specialFrom;
   public static int specialTo;
   public static int panelAnim;
   /**
    * Side panel animation: 1 opening while panelAnim climbs to 4, 2 open, 3 closing until
    * panelAnim reaches 0, 0 closed.
    */
   public static int panelState;
   /**
    * String index in table 3 of the hint shown at the bottom, or -1 for none; a hint shrinks the
    * play area.
    */
   public static int hintId;
   /**
    * Object lists by layer, filled by addObject: layer -1 here, 0 in backObjects, 3 in
    * frontObjects and all other layers in objects; each has a count of live entries at the front.
    */
   public static GameObject[] zoneObjects;
   public static int zoneCount;
   public static GameObject[] backObjects;
   public static int backCount;
   public static GameObject[] objects;
   public static int objectCount;
   public static GameObject[] frontObjects;
   public static int frontCount;
   /**
    * Main-list objects of type 458754 and of type 10, kept as extra views; removeObject keeps them
    * in step with the main list.
    */
   public static GameObject[] trackedObjects;
   public static int trackedCount;
   public static GameObject[] taggedObjects;
   public static int taggedCount;
   /**
    * Attribute byte for each tile code, read from /d2 entry 4 and returned by getTile.
    */
   public static byte[] tileAttributes;
   public static int mapWidth;
   public static int mapHeight;
   /**
    * Maps each map byte to a tile code; a negative code is an empty tile, otherwise the low two
    * bits pick a 10-pixel cell and the rest an image in tileImages.
    */
   public static short[] tileTable;
   /**
    * Row-major map of mapWidth x mapHeight bytes, each an index into tileTable.
    */
   public static byte[] tileMap;
   public static int levelIndex;
   public static byte[] header;
   /**
    * Snapshots from saveLevelState, each an array whose first value is the object id that
    * restoreLevelState matches against.
    */
   public static int[][] cachedObjects;
   public static int cachedCount;
   /**
    * Level the checkpoint snapshot belongs to, or -1; the snapshot is only restored while it
    * equals currentLevel.
    */
   public static int cachedLevel;
   public static int cachedFrame;
   /**
    * Checkpoint position in 8-bit fixed point scaled by 8/5, the same units as object positions;
    * -1 in both means none.
    */
   public static int checkpointX;
   public static int checkpointY;
   public static boolean checkpointFacingLeft;
   public static int checkpointEvent;
   /**
    * True only while decodeLevel runs, so addObject numbers scripted objects and skips those
    * removed before the checkpoint.
    */
   public static boolean loadingLevel;
   public static int objectSerial;
   public static int removedCount;
   /**
    * Ids of scripted objects removed since the level was decoded, up to 80; saveLevelState copies
    * them into checkpointRemovedIds.
    */
   public static int[] removedIds;
   public static int checkpointRemovedCount;
   public static int[] checkpointRemovedIds;
   public static int startFlag;
   /**
    * The level's object script from entry 2 of its library, levelByteCount bytes used out of 2000.
    */
   public static byte[] levelBytes;
   public static int levelByteCount;
   public static byte[] levelHeaderBytes;
   public static int prevClampX;
   public static int prevClampY;
   public static GameObject activeObject;
   public static int camX;
   public static int camY;
   /**
    * Camera offset in position units, negated and snapped to whole screens by updateCamera, then
    * clamped again by paintLevel.
    */
   public static int camClampX;
   public static int camClampY;
   /**
    * Set whenever the tiles in backBuffer no longer match the camera, so paintLevel redraws the
    * whole tile grid.
    */
   public static boolean redrawTiles;
   /**
    * Off-screen image, 130 x 140, that holds a screen's static layout or the tile grid and is
    * blitted each frame.
    */
   public static Image backBuffer;
   public static Graphics backGraphics;
   /**
    * The 128 x 128 image that every screen draws into and that paint finally copies to the
    * display.
    */
   public static Image frameBuffer;
   public static Graphics frameGraphics;
   public static int tileOffsetX;
   public static int tileImageIndex;
   /**
    * Camera position after the 8-bit shift when objects were last repositioned; starts at -1 so
    * the first frame counts as moved.
    */
   public static int lastCamPx;
   public static int lastCamPy;
   public static boolean cameraMoved;
   public static int minScrollX;
   public static int minScrollY;
   /**
    * Play-area clip used for object painting, narrowed when a hint or the game-over panel covers
    * the bottom.
    */
   public static int clipX;
   public static int clipY;
   public static int clipWidth;
   public static int clipHeight;
   /**
    * keysCurrent as it was at the previous paint; paint compares the two to find keys that went
    * down this frame.
    */
   public static int keysHeld;
   /**
    * Buttons that went down since the previous paint, the value screens test for single presses.
    */
   public static int keysPressed;
   /**
    * Buttons the key callbacks report as down now, as bits from keyToButton or the soft-key bits
    * 32768 and 65536.
    */
   public static int keysCurrent;
   /**
    * Buttons released before any paint saw them; paint clears keysCurrent after the frame so a
    * quick tap still counts once.
    */
   public static int keysReleased;
   /**
    * Frames during which keyPressed and keyRepeated ignore keys, counted down by the run loop.
    */
   public static int inputLock;
   /**
    * Time of the last key event; the run loop drops all input once it is more than 500 ms old.
    */
   public static long lastKeyTime;
   /**
    * Double-tap tracker: odd values 1, 3 and 5 record a first tap of the up, left or right group,
    * and 2, 4 and 6 a second tap of the same group within 500 ms.
    */
   public static int tapState;
   public static long tapTime;
   /**
    * Key code the run loop re-feeds to keyRepeated each frame while it is held; keyReleased clears
    * it.
    */
   public static int lastKey;
   public static Image logoImage;

   /**
    * Makes the canvas current at once and starts run on a new thread, which does all loading and
    * the frame loop.
    */
   public GameCanvas() {
      Display.getDisplay(cMIDlet.instance).setCurrent(this);
      new Thread(this).start();
   }

   /**
    * Shows the canvas again only if pause was called, then asks for a repaint either way.
    */
   public final void resume() {
      if (paused) {
         paused = false;
         Display.getDisplay(cMIDlet.instance).setCurrent(this);
      }

      repaint();
   }

   /**
    * While paused, paint skips drawing and run stops requesting repaints.
    */
   public final void pause() {
      paused = true;
   }

   /**
    * Stops the current clip and clears the current displayable.
    */
   public final void release() {
      stopSound();
      Display.getDisplay(cMIDlet.instance).setCurrent(null);
   }

   /**
    * Forces full redraws of screens and HUD on return, and moves play (state 16) into the pause
    * menu so the game does not run unseen.
    */
   public final void hideNotify() {
      stopSound();
      redrawFlags = -1;
      dirtyFlags = -1;
      switch (state) {
         case 16:
            // The saved state 16 lets the pause menu's resume command pop straight back into play.
            pushState();
            state = 17;
            setMenu(5, 1);
            break;
         default:
            break;
      }
   }

   /**
    * Stops the current clip when the canvas comes back.
    */
   public final void showNotify() {
      stopSound();
   }

   /**
    * Reopens the named library and reads its index: a 2-byte little-endian count, then that many
    * 4-byte little-endian offsets. The stream is left just after the index, at the start of entry
    * 0, so loaders can read entries in order. Returns false and logs the name if anything fails.
    */
   private static final boolean openResource(String name) {
      try {
         closeResource();
         resourceName = name;
         System.gc();
         // Class.getResourceAsStream resolves the absolute path from the application's root.
         resourceStream = "a".getClass().getResourceAsStream(name);
         System.gc();
         resourceCount = resourceStream.read() & 0xFF;
         resourceCount += (resourceStream.read() & 0xFF) << 8;

         // Each offset is little-endian; bytes 16, 39, 0, 0 give 16 + 39 * 256 = 10000.
         for(int index = 0; index < resourceCount; ++index) {
            resourceOffsets[index] = resourceStream.read() & 0xFF;
            resourceOffsets[index] += (resourceStream.read() & 0xFF) << 8;
            resourceOffsets[index] += (resourceStream.read() & 0xFF) << 16;
            resourceOffsets[index] += (resourceStream.read() & 0xFF) << 24;
         }

         System.gc();
         return true;
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("FileLibOpen(").append(name).append(")").toString());
         return false;
      }
   }

   /**
    * Closes any open stream and clears the name and count, so seekResource and readResource refuse
    * every index until a library is opened again.
    */
   private static final void closeResource() {
      try {
         if (resourceStream != null) {
            resourceStream.close();
         }

         resourceStream = null;
      } catch (Exception e) {
      }

      resourceName = null;
      resourceCount = 0;
      System.gc();
   }

   /**
    * Reopens the current library and skips to the start of entry index, for reading an entry out
    * of order. The last offset only marks the end, so valid indexes run up to resourceCount - 2.
    */
   private static final void seekResource(int index) {
      if (index >= 0 && index < resourceCount - 1) {
         try {
            if (resourceStream != null) {
               resourceStream.close();
            }

            resourceStream = "a".getClass().getResourceAsStream(resourceName);

            int offset;
            // Data starts after the 2-byte count and 4-byte offsets: with 12 offsets and an entry
            // offset of 5000 the skip is 2 + 48 + 5000 = 5050 bytes, taken in steps of at most
            // 16000.
            for(offset = 2 + 4 * resourceCount + resourceOffsets[index]; offset > 16000; offset -= 16000) {
               resourceStream.skip(16000L);
            }

            resourceStream.skip(offset);
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("Lib[").append(resourceName).append("]->GetData(").append(index).append(")")
               .toString());
         }

         System.gc();
      }
   }

   /**
    * Entry size as the gap to the next offset; the index must be below resourceCount - 1.
    */
   private static final int resourceSize(int index) {
      return resourceOffsets[index + 1] - resourceOffsets[index];
   }

   /**
    * Reads the next entry's bytes from the current stream position, so callers either read entries
    * in index order or call seekResource first. An empty entry, or an index outside 0 to
    * resourceCount - 2, returns null without reading.
    */
   private static final byte[] readResource(int index) {
      if (index >= 0 && index < resourceCount - 1) {
         int size;
         if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
         } else {
            byte[] data = new byte[size];

            try {
               // readFully keeps reading until the buffer is full; a failure is ignored and the
               // partly filled array is still returned.
               new DataInputStream(resourceStream).readFully(data);
            } catch (Exception e) {
            }

            System.gc();
            return data;
         }
      } else {
         return null;
      }
   }

   /**
    * Plays clip "/<id>.mmf" when sound is on, stopping the previous clip first; ids outside 0 to
    * 7, such as the -1 and -2 some callers pass, do nothing.
    */
   public static final void playSound(int id) {
      if (soundEnabled) {
         if (id >= 0 && id < 8) {
            try {
               if (currentClip != null) {
                  currentClip.stop();
               }

               currentClip = new AudioClip(
                  1, new StringBuffer().append("/").append(id).append(".mmf").toString()
               );
               currentClip.play(1, 5);
               currentSound = id;
            } catch (Exception e) {
               System.out.println("LoadSounds");
               return;
            }
         }
      }
   }

   /**
    * Stops the current clip only when it was started with id 0, 1 or 3, and marks no clip as
    * playing; clips with other ids are left to finish.
    */
   public static final void stopSound() {
      if (currentSound == 0 || currentSound == 1 || currentSound == 3) {
         try {
            if (currentSound != -2 && currentClip != null) {
               currentClip.stop();
               currentClip = null;
               currentSound = -2;
               System.gc();
            }
         } catch (Exception e) {
            System.out.println("StopSound");
         }
      }
   }

   /**
    * Loads the intro assets from /d1 in entry order: the splash sprite, the logo sprite and the
    * six UI sprites, then closes the library.
    */
   private static final void loadCore() {
      try {
         Sprite.flags[0] = 0;
         System.gc();
         openResource("/d1");
         splashSprite = new Sprite();
         splashSprite.load(resourceStream, -1);
         logoSprite = new Sprite();
         logoSprite.load(resourceStream, -1);

         for(int index = 0; index < uiSprites.length; ++index) {
            uiSprites[index] = new Sprite();
            uiSprites[index].load(resourceStream, -1);
            // Each UI sprite gets style 1 before its images are built; paintHud later switches
            // uiSprites[0] to style 0 briefly for hint text.
            uiSprites[index].style = 1;
            uiSprites[index].buildImages(0, 0, -1, -1);
         }

         System.gc();
         closeResource();
      } catch (Exception e) {
         System.out.println("init_first");
      }
   }

   /**
    * Runs once on the game thread before the frame loop. It shows the logo frame, loads the intro
    * sprites, plays the loading animation and three splash pages with busy waits, loads all
    * remaining assets behind the progress bar, and ends on the sound question menu.
    */
   public final void runIntro() {
      try {
         logoImage = Image.createImage("/logo.png");
      } catch (Exception e) {
      }

      frameGraphics.setColor(255, 255, 255);
      frameGraphics.setClip(0, 0, 128, 128);
      frameGraphics.fillRect(0, 0, 128, 128);
      if (logoImage != null) {
         frameGraphics.drawImage(logoImage, 5, 35, 0);
      }

      frameGraphics.setColor(0);
      frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
      frameGraphics.drawString("& Redpine presents", 64, 85, Graphics.TOP | Graphics.HCENTER);
      // Paints the static logo frame right away, since loadCore next blocks the thread while
      // reading /d1.
      this.requestRepaint();
      loadCore();
      long frameStart = System.currentTimeMillis();
      state = 1;

      // 119 steps of at least 20 ms each, from -1 to 118, take about 2.4 seconds; paintLoading
      // only changes the picture on steps 10 to 19.
      while(progress < 118) {
         this.requestRepaint();
         ++progress;

         do {
            Thread.yield();
         } while(System.currentTimeMillis() - frameStart < 20L);

         frameStart = System.currentTimeMillis();
      }

      splashSprite = null;
      System.gc();
      // The three splash pages stay up for 2000, 2000 and 1000 ms.
      state = 2;
      long shownAt = System.currentTimeMillis();
      selection = 0;
      this.requestRepaint();

      while(System.currentTimeMillis() - shownAt < 2000L) {
         Thread.yield();
      }

      shownAt = System.currentTimeMillis();
      selection = 1;
      this.requestRepaint();

      while(System.currentTimeMillis() - shownAt < 2000L) {
         Thread.yield();
      }

      shownAt = System.currentTimeMillis();
      selection = 2;
      this.requestRepaint();

      while(System.currentTimeMillis() - shownAt < 1000L) {
         Thread.yield();
      }

      logoSprite = null;
      System.gc();
      state = 4;
      // State 4 makes each tick inside loadAssets paint the progress bar.
      loadAssets();
      state = 6;
      // Menu 7's first entry (command 33) turns sound on and its second (34) turns it off, so the
      // cursor starts on the choice matching the saved setting. Sound is then forced off until the
      // player chooses.
      int soundCursor = soundEnabled ? 1 : 2;
      soundEnabled = false;
      setMenu(7, soundCursor);
      // Ignores keys for 10 frames and drops any already held, so a key pressed during loading
      // does not answer the menu.
      setWaitFrames(10);
      stopSound();
      System.gc();
   }

   /**
    * Looks for the version line in the first 512 characters of the manifest and stores its trimmed
    * value in version; on any failure or missing key version stays empty.
    */
   private final void loadVersion() {
      version = "";
      InputStreamReader reader = new InputStreamReader(this.getClass().getResourceAsStream("/META-INF/MANIFEST.MF"));
      char[] buffer = new char[512];

      int length;
      try {
         length = reader.read(buffer, 0, 512);
         reader.close();
      } catch (IOException e) {
         return;
      }

      if (length == 0) {
         return;
      }

      String manifest = new String(buffer, 0, length);
      int start;
      // The leading newline keeps the key from matching inside another key; a manifest whose first
      // line is the version line is not found.
      if ((start = manifest.indexOf(new StringBuffer().append("\n").append(versionKey).append(":").toString())) < 0) {
         return;
      }

      // Skips the newline, the key and the colon: with the 14-character key found at 40, start
      // becomes 40 + 2 + 14 = 56.
      if ((start += 2 + versionKey.length()) >= length) {
         return;
      }

      int end;
      // Without a later newline the value runs to the last character read.
      if ((end = manifest.indexOf('\n', start)) < 0) {
         end = length - 1;
      }

      while(start < length && manifest.charAt(start) == ' ') {
         ++start;
      }

      // trim the line break and trailing spaces
      char current;
      while(end > 0 && ((current = manifest.charAt(end)) == '\n' || current == '\r' || current == ' ')) {
         --end;
      }

      // end now points at the last kept character, so it is moved one past it for substring.
      ++end;

      if (start > end) {
         return;
      }

      version = manifest.substring(start, end);
   }

   /**
    * Loads everything after the intro in a fixed order: saved options, the version, the /s0 screen
    * sprites, 50 tile images from /t, ten game sprites from /s2 plus two extra data entries, the
    * /d2 string tables and tile attributes, then the object lists, camera and player. The 28 tick
    * calls spread through it drive the progress bar.
    */
   private final void loadAssets() {
      try {
         // Reads saved options, unlocks and high scores before anything is shown.
         syncRecords(false);
         loadVersion();
         System.gc();
         loadTicks = 0;
         openResource("/s0");
         backdropSprite = new Sprite();
         backdropSprite.load(resourceStream, -1);
         backdropSprite.buildImages(0, 0, -1, -1);
         tick();
         frameSprite = new Sprite();
         frameSprite.load(resourceStream, -1);
         frameSprite.buildImages(0, 0, -1, -1);
         barSprite = new Sprite();
         barSprite.load(resourceStream, -1);
         barSprite.buildImages(0, 0, -1, -1);
         tick();
         closeResource();
      } catch (Exception e) {
         System.out.println("loading sprites 0");
      }

      tick();
      // Each tile image is a PNG entry read in index order; a missing entry would give null data
      // and make createImage throw outside any try block.
      openResource("/t");

      for(int index = 0; index < tileImages.length; ++index) {
         byte[] data = readResource(index);
         tileImages[index] = Image.createImage(data, 0, data.length);
      }

      try {
         closeResource();
         openResource("/s2");
         // Entries 0 to 9 are the ten sprites, each load reading on from where the last stopped,
         // so entries 10 and 11 are next in the stream.
         sprites = new Sprite[10];
         sprites[0] = new Sprite();
         sprites[0].load(resourceStream, 3);
         tick();
         tick();
         tick();

         for(int index = 1; index < 10; ++index) {
            sprites[index] = new Sprite();
            sprites[index].load(resourceStream, -1);
            tick();
            sprites[index].buildImages(0, 0, -1, -1);
            tick();
            System.gc();
         }

         byte[][] extraData = new byte[2][];

         for(int index = 0; index < 2; ++index) {
            // No seek is needed here because the sprite loads leave the stream at entry 10.
            extraData[index] = readResource(10 + index);
         }

         closeResource();
         Sprite heroSprite;
         (heroSprite = sprites[0]).variantCount = 3;
         // Sprite 0 is built for three variants: variant 0 from its own data, variants 1 and 2
         // from the two extra entries.
         heroSprite.buildImages(0, 0, -1, -1);

         for(int index = 0; index < 2; ++index) {
            heroSprite.buildImages(index + 1, 0, -1, 0);
            heroSprite.setImageData(index + 1, 0, extraData[index]);
         }

         System.gc();
         tick();
         System.gc();
      } catch (Exception e) {
         System.out.println("loading sprites 2");
      }

      // Both string tables and tileAttributes come from /d2 entries 0 to 4, read strictly in order.
      openResource("/d2");
      tick();
      StringTable.load(0, readResource(0), readResource(1));
      tick();
      StringTable.load(1, readResource(2), readResource(3));
      tick();
      tileAttributes = readResource(4);
      closeResource();
      System.gc();
      // Capacities used by addObject, clearObjects and removeObject: 48 zone, 80 back, 80 main, 48
      // front, and 80 for each extra view.
      zoneObjects = new GameObject[48];
      backObjects = new GameObject[80];
      objects = new GameObject[80];
      frontObjects = new GameObject[48];
      trackedObjects = new GameObject[80];
      taggedObjects = new GameObject[80];
      camera = new GameObject();
      GameObject.camera = camera;
      // The player has type 262145, which saveLevelState leaves out of checkpoint snapshots.
      player = new GameObject(262145, 0, 0, 0, null);
      GameObject.player = player;
      currentSound = -2;
      // Reports the actual tick count against the 28 that paintProgressBar divides by.
      System.out.println(new StringBuffer().append("loadTicks = 28 (must be ").append(loadTicks).append(")").toString());
      // Stops tick from counting or repainting after loading.
      loadTicks = -1;
      System.gc();
   }

   /**
    * After the intro, each frame counts down the input lock, expires or repeats keys, and asks for
    * a synchronous repaint; all screen logic runs inside paint. It then waits out the frame time.
    * State 0 ends the loop, and the game saves its record before the MIDlet is destroyed.
    */
   public final void run() {
      this.runIntro();
      frameCounter = 0;

      while(state != 0) {
         Thread.yield();
         if (inputLock > 0) {
            --inputLock;
         }

         long frameStart = System.currentTimeMillis();
         // While lastKey is set, keyRepeated refreshes lastKeyTime every frame, so a held key
         // stays down until keyReleased; otherwise input older than 500 ms is dropped.
         if (System.currentTimeMillis() - lastKeyTime > 500L) {
            keysCurrent = 0;
            keysPressed = 0;
            keysHeld = 0;
            lastKey = 0;
         } else if (lastKey != 0) {
            this.keyRepeated(lastKey);
         }

         // backGraphics is fetched again each frame, so clips and colours left by the previous
         // frame's drawing start over.
         backGraphics = backBuffer.getGraphics();
         if (!paused) {
            this.requestRepaint();
         }

         // frameDelay * 1000 / 14 is 71 ms for the usual frameDelay of 1, about 14 frames a
         // second.
         while(System.currentTimeMillis() - frameStart < frameDelay * 1000 / 14) {
            Thread.yield();
         }

         ++frameCounter;
      }

      syncRecords(true);
      cMIDlet.instance.destroyApp(true);
   }

   /**
    * serviceRepaints blocks until paint has run, so one loop pass is exactly one frame of game
    * logic.
    */
   private final void requestRepaint() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Runs one frame. It latches input, dispatches on state to the screen or play logic, which all
    * draw into frameBuffer, then copies that image to the screen. The painting flag drops a
    * repaint that arrives while a frame is still running.
    */
   public final void paint(Graphics screen) {
      if (!painting) {
         painting = true;
         // Edge detection: with keysHeld 0 and keysCurrent 4, keysPressed is 4 this frame; next
         // frame keysHeld is 4, so keysPressed is 0 while the key stays down.
         keysPressed = ~keysHeld & keysCurrent;
         keysHeld = keysCurrent;
         if (paused) {
            painting = false;
         } else {
            // Screen methods draw through the static graphics field, which only points at
            // frameGraphics for the length of this call.
            graphics = frameGraphics;
            graphics.setClip(0, 0, 128, 128);
            switch (state) {
               case 1:
                  paintLoading();
                  break;
               case 2:
                  paintSplash();
                  break;
               case 3:
               case 9:
               case 14:
               default:
                  break;
               case 4:
                  paintProgressBar();
                  break;
               case 5:
                  paintTitle();
                  break;
               case 6:
                  paintMenu();
                  break;
               case 7:
                  paintHighScores();
                  break;
               case 8:
                  paintPages();
                  break;
               case 10:
                  paintAbout();
                  break;
               case 11:
                  paintLevelSelect();
                  break;
               case 12:
                  paintStory();
                  break;
               case 13:
                  paintConfirm();
                  break;
               case 15:
                  paintLevelStart();
                  break;
               case 16:
                  updateGame();
                  break;
               case 17:
                  paintPauseMenu();
                  break;
               case 18:
                  paintLevelEnd();
                  break;
               case 19:
                  paintResults();
                  break;
               case 20:
                  paintMessage();
            }

            // A key released before this frame saw it was still kept in keysCurrent for this one
            // frame; now it is dropped.
            if (keysReleased != 0) {
               keysCurrent = 0;
               lastKey = 0;
            }

            keysReleased = 0;
            graphics = null;
            screen.drawImage(frameBuffer, 0, 0, 0);
            painting = false;
         }
      }
   }

   /**
    * Each inset is a random 0 to 49, plus 20 per band, plus the squared distance from row 10. For
    * example band 1, row 0 gets r + 20 + 100, so outer rows start further in and each band is
    * narrower than the last.
    */
   private static final void initStars() {
      int index = 0;

      for(int band = 0; band < 8; ++band) {
         for(int row = 0; row < 20; ++row) {
            int distance;
            if ((distance = row - 10) < 0) {
               distance = -distance;
            }

            int curve = distance * distance;
            stars[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
            stars[index++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
         }
      }
   }

   /**
    * Draws bands as horizontal lines at y 53 to 72 in palette colours. Each row runs from its left
    * inset to 128 minus its right inset, both widened by shift * 10, and a row whose ends cross is
    * skipped.
    */
   private static final void drawStripes(int bands, int shift) {
      int index = 0;

      for(int band = 0; band < bands; ++band) {
         graphics.setColor(palette[band]);

         for(int row = 0; row < 20; ++row) {
            int left = stars[index++] - shift * 10;
            int right = 128 - stars[index++] + shift * 10;
            if (left < right) {
               graphics.drawLine(left, 53 + row, right, 53 + row);
            }
         }
      }
   }

   /**
    * Fills a rectangle, but draws width 2 or less as vertical lines and height 2 or less as
    * horizontal lines; since drawLine includes both ends these come out one pixel longer than
    * fillRect would.
    */
   private static final void drawBar(Graphics target, int x, int y, int width, int height) {
      int offset;
      if (width <= 2) {
         for(offset = 0; offset < width; ++offset) {
            target.drawLine(x + offset, y, x + offset, y + height);
         }

      } else if (height <= 2) {
         for(offset = 0; offset < height; ++offset) {
            target.drawLine(x, y + offset, x + width, y + offset);
         }

      } else {
         target.fillRect(x, y, width, height);
      }
   }

   /**
    * Steps 10 to 19 of the intro animation: clear and seed the stars, then redraw the band region
    * each step, first narrowing the stripes and then widening them, and finally draw the splash
    * sprite.
    */
   private static final void paintLoading() {
      if (progress == 10) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
      }

      if (progress == 10) {
         initStars();
      }

      if (progress >= 11 && progress <= 19) {
         graphics.setColor(0);
         graphics.fillRect(0, 43, 128, 40);
      }

      if (progress >= 11 && progress <= 14) {
         // For steps 11 to 14, bands is 2, 4, 6, 8 and shift is 14, 10, 6, 2, so more bands appear
         // while their lines pull in from far past the screen edges.
         int bands = (progress - 10) * 2;
         drawStripes(bands, 2 * (9 - bands));
      }

      if (progress >= 15 && progress <= 18) {
         // For steps 15 to 18, shift equals bands, 2 to 8, so the lines widen again as the last
         // bands show.
         int bands = (progress - 14) * 2;
         drawStripes(bands, bands);
      }

      if (progress == 19) {
         splashSprite.drawFrame(graphics, 0, 64, 63, 0, 0, 0);
      }
   }

   /**
    * Draws splash page selection; the last page puts the logo sprite in the middle and its text at
    * the bottom instead of centred.
    */
   private static final void paintSplash() {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 128, 128);
      if (selection == 2) {
         logoSprite.drawFrame(graphics, 0, 64, 63, 0, 0, 0);
         uiSprites[0].drawWrapped(graphics, splashTexts[selection], 64, 122, Graphics.BOTTOM | Graphics.HCENTER);
      } else {
         uiSprites[0].drawWrapped(graphics, splashTexts[selection], 64, 58, Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   /**
    * Counts one loading step and paints the bar at once; does nothing when loadTicks is -1.
    */
   public final void tick() {
      if (loadTicks >= 0) {
         ++loadTicks;
         this.requestRepaint();
      }
   }

   /**
    * Draws the loading screen once, then only the segments added since the last frame. The 31
    * segments are 2 pixels wide at 3-pixel steps from x 18.
    */
   private static final void paintProgressBar() {
      int filled;
      // 31 * loadTicks / 28 maps the 28 expected ticks onto 31 segments: 14 ticks fill 15, and any
      // extra ticks are capped at 31.
      if ((filled = 31 * loadTicks / 28) < 0) {
         filled = 0;
      }

      if (filled > 31) {
         filled = 31;
      }

      if (barFilled != filled) {
         redrawFlags |= 2;
      }

      // Full redraw: background, outline and all 31 segments in the dark colour; barFilled is
      // reset so every filled segment is redrawn on top.
      if ((redrawFlags & 1) != 0) {
         graphics.setClip(0, 0, 128, 128);
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         if (backdropSprite != null) {
            backdropSprite.drawFrame(graphics, 0, 64, 43, 0, 0, 0);
         }

         graphics.setColor(7798784);
         graphics.drawRect(16, 101, 95, 7);
         graphics.setColor(3342336);

         for(int segment = 0; segment < 31; ++segment) {
            drawBar(graphics, 18 + segment * 3, 103, 2, 3);
         }

         barFilled = 0;
      }

      // Draws only segments barFilled to filled - 1 in the bright colour.
      if ((redrawFlags & 2) != 0) {
         if (backdropSprite != null) {
            backdropSprite.drawFrame(graphics, 0, 64, 43, 0, 0, 0);
         }

         graphics.setColor(13369344);

         for(int segment = barFilled; segment < filled; ++segment) {
            drawBar(graphics, 18 + segment * 3, 103, 2, 3);
         }

         barFilled = filled;
      }

      redrawFlags = 0;
   }

   /**
    * Draws the title background once per redraw request and starts clip 0, then draws the prompt
    * each frame. Any held key goes to the main menu with input locked for 10 frames.
    */
   private static final void paintTitle() {
      if (redrawFlags != 0) {
         redrawFlags = 0;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
         backdropSprite.drawFrame(graphics, 0, 64, 43, 0, 0, 0);
         playSound(0);
      }

      uiSprites[0].drawString(graphics, text(1, 83), 64, 111, Graphics.TOP | Graphics.HCENTER);
      if (keysHeld != 0) {
         state = 6;
         setMenu(1, 1);
         stateTimer = 0;
         redrawFlags = -1;
         setWaitFrames(10);
         // run adds one after paint returns, so the counter starts the menu at 0.
         frameCounter = -1;
         System.gc();
      }
   }

   /**
    * Draws a soft-key label in each bottom corner from string table 0; label 35 leaves that corner
    * empty.
    */
   private static final void drawCorners(Graphics target, int leftLabel, int rightLabel) {
      if (leftLabel != 35) {
         uiSprites[0].drawString(target, text(0, leftLabel), 2, 126, Graphics.BOTTOM | Graphics.LEFT);
      }

      if (rightLabel != 35) {
         uiSprites[0].drawString(target, text(0, rightLabel), 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
      }
   }

   /**
    * Saves the state, menu and cursor in the next stack slot; the stack has eight slots and no
    * check beyond that.
    */
   public static final void pushState() {
      ++stackTop;
      stateStack[stackTop] = state;
      menuStack[stackTop] = menuId;
      cursorStack[stackTop] = menuCursor;
      // Clears the cursor and timer for whatever screen follows, which still sets its own menu.
      menuCursor = 1;
      stateTimer = 0;
   }

   /**
    * Restores the saved state and menu with its cursor, and restarts the state timer so the
    * restored screen redraws.
    */
   public static final void popState() {
      state = stateStack[stackTop];
      setMenu(menuStack[stackTop], cursorStack[stackTop]);
      --stackTop;
      stateTimer = 0;
   }

   /**
    * Opens a submenu with the cursor on its first entry, saving the current menu so back returns
    * to it.
    */
   private static final void pushMenu(int menu) {
      pushState();
      setMenu(menu, 1);
   }

   /**
    * Switches to a menuTable row and recounts visible and selectable entries. If any entry is
    * selectable, the cursor moves forward, wrapping, to the first entry that is neither disabled
    * nor hidden.
    */
   private static final void setMenu(int menu, int cursor) {
      menuId = menu;
      menuCursor = cursor;
      menuRow = menuTable[menu];
      entryCount = 0;
      selectableCount = 0;

      // Entries run from index 1 to length - 3; the last two slots are soft-key commands.
      for(int index = 1; index <= menuRow.length - 3; ++index) {
         if ((menuRow[index] & 131072) == 0) {
            ++entryCount;
            if ((menuRow[index] & 65536) == 0) {
               ++selectableCount;
            }
         }
      }

      if (selectableCount > 0) {
         while((menuRow[menuCursor] & 196608) != 0) {
            ++menuCursor;
            if (menuCursor > menuRow.length - 3) {
               menuCursor = 1;
            }
         }

      }
   }

   /**
    * Labels 9, 11 and 13 are toggles: they show that label when sound, music or hints are on, and
    * the next label when off.
    */
   public static final String getLabel(int label) {
      if (label == 9) {
         return text(0, soundEnabled ? label : label + 1);
      } else if (label == 11) {
         return text(0, musicEnabled ? label : label + 1);
      } else if (label == 13) {
         return text(0, hintsOn ? label : label + 1);
      } else {
         return text(0, label);
      }
   }

   private static final void drawRedLines(Graphics target, int y) {
      y += 2;
      target.setColor(255, 50, 50);
      target.drawLine(0, y, 128, y);
      y += 4;
      target.drawLine(0, y, 128, y);
   }

   /**
    * Draws 16 centred lines, each lighter (shade 15 up to 255) and narrower (half width 64 down to
    * 4) than the one before.
    */
   private static final void drawGradient(Graphics target, int y) {
      for(int step = 0; step < 16; ++step) {
         int shade = 15 + (step << 4);
         target.setColor(shade, shade, shade);
         int halfWidth = 64 - (step * 64 >> 4);
         target.drawLine(64 - halfWidth, y, 64 + halfWidth - 1, y);
      }

   }

   /**
    * Centres the title and the visible entries on centerY with 8 pixels per row. For 6 entries and
    * centerY 68 the block is 68 high, top is 34, the title sits on y 44 and the rows start at 56.
    * Disabled rows get a hatched overlay.
    */
   private static final void drawMenuList(Graphics target, int centerY) {
      int height = 20 + entryCount * 8;
      int top = centerY - height / 2;
      target.setClip(0, 0, 128, 128);
      target.setClip(0, top - 5, 128, height + 10);
      // Menus with title label 35 draw no title but keep its space.
      if ((menuRow[0] & 0xFFFF) != 35) {
         uiSprites[0].drawString(target, getLabel(menuRow[0] & 0xFFFF), 64, top + 20 - 10, Graphics.BOTTOM | Graphics.HCENTER);
      }

      top += 14;
      int line = 1;

      for(int index = 1; index <= menuRow.length - 3; ++index) {
         int entry;
         if (((entry = menuRow[index]) & 131072) == 0) {
            uiSprites[0].drawString(target, getLabel(entry & 0xFFFF), 64, top + line * 8, Graphics.TOP | Graphics.HCENTER);
            if ((entry & 65536) != 0) {
               // hatch over disabled entries
               target.setColor(0);

               // Short diagonal strokes every 3 pixels across the row hatch it.
               for(int y = 1 + top + line * 8; y < 7 + top + line * 8; y += 3) {
                  for(int x = 0; x < 128; x += 3) {
                     target.drawLine(x, y, x + 1, y + 1);
                  }
               }
            }

            // Hidden entries do not advance line, so the remaining rows close up.
            ++line;
         }
      }

   }

   /**
    * Redraws the selected row over the blitted menu with red lines behind it. The row position
    * matches drawMenuList by skipping hidden entries above the cursor.
    */
   private static final void drawCursor(Graphics target, int centerY) {
      if (selectableCount > 0) {
         int height = 20 + entryCount * 8;
         int top = centerY - height / 2;
         top += 14;
         // The cursor counts table slots, so subtracting hidden ones gives the screen row: cursor
         // 3 with one hidden entry above is drawn on row 2.
         int line = menuCursor;

         for(int index = 1; index < menuCursor; ++index) {
            if ((menuRow[index] & 131072) != 0) {
               --line;
            }
         }

         target.setClip(0, top - 5, 128, height + 10);
         drawRedLines(target, top + line * 8);
         uiSprites[0].drawString(target, getLabel(menuRow[menuCursor] & 0xFFFF), 64, top + line * 8, Graphics.TOP | Graphics.HCENTER);
         ++cursorAnim;
         target.setClip(0, 0, 128, 128);
      }

   }

   /**
    * Handles menu keys. Up and down move the cursor with wrap-around, skipping disabled and hidden
    * entries. The left and right soft keys run the row's two command slots, and select runs the
    * highlighted entry. On menus 1 and 5 it also watches for the cheat sequence.
    */
   private static final void handleInput() {
      if (selectableCount > 0) {
         // 1028 is the -1 key or 2, 2304 the -2 key or 8 (see keyToButton); both loops end because
         // selectableCount > 0 guarantees an entry without flags.
         if ((keysPressed & 1028) != 0) {
            do {
               --menuCursor;
               if (menuCursor <= 0) {
                  menuCursor = menuRow.length - 3;
               }
            } while((menuRow[menuCursor] & 196608) != 0);

            cursorAnim = 0;
         } else if ((keysPressed & 2304) != 0) {
            do {
               ++menuCursor;
               if (menuCursor > menuRow.length - 3) {
                  menuCursor = 1;
               }
            } while((menuRow[menuCursor] & 196608) != 0);

            cursorAnim = 0;
         }
      }

      // 32768 and 65536 are the star and pound soft-key bits from pressSoftKey; 16416 is the -5
      // key or 5.
      if ((keysPressed & 32768) != 0) {
         dispatchCommand(menuRow[menuRow.length - 2]);
      } else if ((keysPressed & 65536) != 0) {
         dispatchCommand(menuRow[menuRow.length - 1]);
      } else if ((keysPressed & 16416) != 0 && selectableCount > 0) {
         dispatchCommand(menuRow[menuCursor] & 0xFFFF);
      }

      // Each key in cheatSequence must follow the last within 2000 ms, or the count starts again.
      // Completing it toggles the cheat and shows a 3000 ms dialog that returns to the same menu.
      if (menuId == 1 || menuId == 5) {
         long now;
         if ((now = System.currentTimeMillis()) - cheatTime > 2000L) {
            cheatTime = now;
            cheatIndex = 0;
         }

         if (keysPressed != 0) {
            if ((keysPressed & cheatSequence[cheatIndex]) != 0) {
               cheatTime = now;
               ++cheatIndex;
               if (cheatIndex == cheatSequence.length) {
                  cheatIndex = 0;
                  toggleCheat();
                  if (cheatsOn) {
                     showDialog(text(1, 53), 3000L, state);
                  } else {
                     showDialog(text(1, 54), 3000L, state);
                  }

                  // Rebuilds the menu so entries that depend on unlockedLevels are redrawn for the
                  // new value.
                  setMenu(menuId, 1);
                  stateTimer = 0;
                  return;
               }
            } else {
               cheatTime = now;
               cheatIndex = 0;
            }
         }
      }

   }

   /**
    * Runs a menu command from its low 16 bits. A command with bit 65536 set, as a disabled entry
    * passed through command 26 has, does nothing.
    */
   private static final void dispatchCommand(int command) {
      if ((command & 65536) == 0) {
         switch (command & 0xFFFF) {
            case 0:
            case 30:
               pushMenu(1);
               return;
            case 1:
               // The first entry of menu 2 (command 8) is disabled while only one level is
               // unlocked, and enabled otherwise.
               if (unlockedLevels <= 1) {
                  menuTable[2][1] |= 65536;
               } else {
                  menuTable[2][1] &= -65537;
               }

               pushMenu(2);
               return;
            case 2:
               pushMenu(3);
               return;
            case 3:
               pushState();
               state = 7;
               return;
            case 4:
               pushMenu(4);
               return;
            case 5:
               // The about screen shows pages 0 to 8 (rangeEnd 9) starting at the first.
               pushState();
               stateTimer = 0;
               rangeStart = 0;
               selection = 0;
               rangeEnd = 9;
               state = 10;
               return;
            case 6:
               pushState();
               // Opens menu 6 with the cursor on its second entry, command 24, rather than the one
               // that ends the game.
               setMenu(6, 2);
               return;
            case 7:
               pushState();
               state = 11;
               return;
            case 8:
               pushState();
               state = 15;
               return;
            case 9:
               // Toggling sound plays clip 4 as feedback, and each option change is saved at once.
               soundEnabled = !soundEnabled;
               if (soundEnabled) {
                  playSound(4);
               } else {
                  stopSound();
               }

               syncRecords(true);
               stateTimer = 0;
               return;
            case 11:
               musicEnabled = !musicEnabled;
               if (musicEnabled) {
                  // The -1 id is outside playSound's range, so turning music on starts no clip
                  // here.
                  playSound(-1);
               }

               syncRecords(true);
               stateTimer = 0;
               return;
            case 13:
               hintsOn = !hintsOn;
               syncRecords(true);
               stateTimer = 0;
               return;
            case 16:
               pushState();
               showPages(62, 67);
               return;
            case 17:
               pushState();
               showPages(57, 61);
               return;
            case 19:
               // Resumes play: back to state 16 with the whole HUD redrawn.
               setWaitFrames(10);
               dirtyFlags = -1;
               popState();
               return;
            case 20:
               // Restarts the level: pops back to play, then enterLevel(255) sets all steps,
               // clearing checkpoint and objects, decoding again and starting play.
               setWaitFrames(10);
               popState();
               enterLevel(255);
               return;
            case 21:
               // Leaves the level: two pops undo the pause entry and the one saved before play
               // began.
               setWaitFrames(10);
               resetLevel();
               popState();
               popState();
               return;
            case 23:
               // State 0 ends the run loop, which saves and exits.
               state = 0;
               return;
            case 24:
            case 25:
               popState();
               return;
            case 26:
               // The select soft key runs the highlighted entry, flags included.
               if (selectableCount > 0) {
                  dispatchCommand(menuRow[menuCursor]);
               }
               return;
            case 33:
               // Commands 33 and 34 answer the first sound question, save it, and go to the title
               // screen.
               soundEnabled = true;
               syncRecords(true);
               state = 5;
               redrawFlags = -1;
               setWaitFrames(10);
               return;
            case 34:
               soundEnabled = false;
               syncRecords(true);
               state = 5;
               redrawFlags = -1;
               setWaitFrames(10);
               return;
            default:
         }
      }
   }

   /**
    * Shows text pages first to last of table 1 one at a time; first equal to last is the
    * single-page mode paintPages uses between levels.
    */
   private static final void showPages(int first, int last) {
      rangeStart = first;
      rangeEnd = last;
      selection = rangeStart;
      state = 8;
      stateTimer = 0;
   }

   /**
    * Clears target to black over the full 130 x 140 buffer, then draws the frame sprite, moved
    * down to y 35 when the backdrop is drawn, plus frame 1 along the bottom.
    */
   private static final void drawFrame(Graphics target, boolean withBackdrop) {
      target.setClip(0, 0, 128, 128);
      target.setColor(-16777216);
      target.fillRect(0, 0, 130, 140);
      if (withBackdrop) {
         backdropSprite.drawFrame(backGraphics, 0, 64, 2, 0, 0, 0);
         frameSprite.drawFrame(target, 0, 64, 35, 0, 0, 0);
      } else {
         frameSprite.drawFrame(target, 0, 64, 0, 0, 0, 0);
      }

      frameSprite.drawFrame(target, 1, 64, 128, 0, 0, 0);
   }

   /**
    * Turning cheats on unlocks all extras and all 7 levels; turning them off clears extras and
    * drops unlocked levels to 1.
    */
   private static final void toggleCheat() {
      if (cheatsOn) {
         cheatsOn = false;
         GameObject.extrasMask = 0;
         unlockedLevels = 1;
      } else {
         cheatsOn = true;
         GameObject.extrasMask = 65535;
         unlockedLevels = 7;
         if (unlockedLevels >= 7) {
            unlockedLevels = 7;
         }
      }

   }

   /**
    * Draws the menu into backBuffer on the first frame only, then each frame blits it, draws the
    * cursor row and handles keys.
    */
   private static final void paintMenu() {
      ++stateTimer;
      int centerY = baseY;
      // Menu 7, the sound question, sits 10 pixels lower.
      if (menuId == 7) {
         centerY += 10;
      }

      if (stateTimer == 1) {
         System.gc();
         drawFrame(backGraphics, true);
      }

      if (stateTimer == 1) {
         drawMenuList(backGraphics, centerY);
         backGraphics.setClip(0, 0, 128, 128);
         drawCorners(
            backGraphics,
            menuRow[menuRow.length - 2],
            menuRow[menuRow.length - 1]
         );
      }

      // The cursor is drawn on the screen image, not backBuffer, so moving it needs no full
      // redraw.
      graphics.setClip(0, 0, 128, 128);
      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawCursor(graphics, centerY);
      handleInput();
   }

   /**
    * Pages through text(1, selection) from rangeStart to rangeEnd with left and right wrapping and
    * star to go back. In single-page mode select or pound instead advances to the next level's
    * start screen.
    */
   private static final void paintPages() {
      ++stateTimer;
      // Single-page mode is entered from paintResults, so continuing moves on to the next level.
      if (rangeStart == rangeEnd) {
         if ((keysPressed & 81952) != 0) {
            playSound(4);
            ++currentLevel;
            state = 15;
            stateTimer = 0;
            return;
         }
      } else if ((keysPressed & 32768) != 0) {
         popState();
      } else if ((keysPressed & 4112) != 0) {
         // 4112 is the -3 key or 4, 8256 the -4 key or 6; stateTimer 1 makes this frame redraw the
         // page.
         --selection;
         if (selection < rangeStart) {
            selection = rangeEnd;
         }

         stateTimer = 1;
      } else if ((keysPressed & 8256) != 0) {
         ++selection;
         if (selection > rangeEnd) {
            selection = rangeStart;
         }

         stateTimer = 1;
      }

      if (stateTimer == 1) {
         drawFrame(backGraphics, false);
         if (rangeStart == rangeEnd) {
            uiSprites[0].drawString(backGraphics, text(1, 69), 64, 107, Graphics.BOTTOM | Graphics.HCENTER);
         } else {
            uiSprites[0].drawString(
               backGraphics,
               new StringBuffer()
                  .append(selection - rangeStart + 1)
                  .append(" / ")
                  .append(rangeEnd - rangeStart + 1)
                  .toString(),
               64,
               116,
               Graphics.BOTTOM | Graphics.HCENTER
            );
            sprites[6].drawFrame(backGraphics, 0, 49, 112, 0, 0, 0);
            sprites[6].drawFrame(backGraphics, 3, 79, 112, 0, 0, 0);
         }

         String page = text(1, selection);
         // Pages 62 to 67 each need one extrasMask bit, 1 to 32, set by finishing levels 0 to 5;
         // for example page 64 needs bit 4. A locked page shows text 68 instead.
         if (selection >= 62 && selection <= 67) {
            int extraBit = 0;
            switch (selection) {
               case 62:
                  extraBit = 1;
                  break;
               case 63:
                  extraBit = 2;
                  break;
               case 64:
                  extraBit = 4;
                  break;
               case 65:
                  extraBit = 8;
                  break;
               case 66:
                  extraBit = 16;
                  break;
               case 67:
                  extraBit = 32;
            }

            if ((GameObject.extrasMask & extraBit) == 0) {
               page = text(1, 68);
            }
         }

         uiSprites[0].drawWrapped(backGraphics, page, 64, 25, Graphics.TOP | Graphics.HCENTER);
      } else {
         // Frames after the first only blit the page and redraw the corner labels.
         graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         if (rangeStart == rangeEnd) {
            drawCorners(graphics, 35, 28);
         } else {
            drawCorners(graphics, 25, 35);
         }
      }

   }

   /**
    * Lists each level's best score with a rank text picked from the thresholds; star returns to
    * the previous screen.
    */
   private static final void paintHighScores() {
      ++stateTimer;
      if ((keysPressed & 32768) != 0) {
         playSound(4);
         popState();
         redrawFlags = -1;
      } else {
         if (stateTimer == 1 || redrawFlags != 0) {
            drawFrame(backGraphics, false);

            for(int level = 0; level < 7; ++level) {
               uiSprites[0].drawString(
                  backGraphics,
                  new StringBuffer().append("L").append(level + 1).toString(),
                  4,
                  25 + level * 12,
                  Graphics.TOP | Graphics.LEFT
               );
               // For level 0 a score of 300 is at least 110 and below 610, so rank text 71 is
               // shown.
               int rank;
               if (highScores[level] < thresholdLow[level]) {
                  rank = 70;
               } else if (highScores[level] < thresholdHigh[level]) {
                  rank = 71;
               } else {
                  rank = 72;
               }

               uiSprites[0].drawString(backGraphics, text(1, rank), 60, 25 + level * 12, Graphics.TOP | Graphics.HCENTER);
               uiSprites[0].drawString(
                  backGraphics,
                  new StringBuffer().append(highScores[level]).toString(),
                  124,
                  25 + level * 12,
                  Graphics.TOP | Graphics.RIGHT
               );
            }

            drawGradient(backGraphics, 180);
            drawCorners(backGraphics, 25, 35);
            redrawFlags = 0;
         }

         graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Shows about pages text(1, 74 + selection). Star steps back and leaves from the first page;
    * pound steps forward and leaves from the last page, rangeEnd - 1.
    */
   private static final void paintAbout() {
      ++stateTimer;
      if ((keysPressed & 32768) != 0) {
         if (selection == rangeStart) {
            playSound(4);
            popState();
            return;
         }

         --selection;
         stateTimer = 1;
      }

      if ((keysPressed & 65536) != 0) {
         if (selection == rangeEnd - 1) {
            playSound(4);
            popState();
            return;
         }

         ++selection;
         stateTimer = 1;
      }

      if (stateTimer == 1 || redrawFlags != 0) {
         graphics.setClip(0, 0, 128, 128);
         graphics.setColor(-16777216);
         graphics.fillRect(0, 0, 128, 128);
         String page = text(1, 74 + selection);
         // The first page gets the version string and text 73 appended.
         if (selection == 0) {
            page = new StringBuffer().append(page).append(version).append(text(1, 73)).toString();
         }

         uiSprites[0].drawWrapped(graphics, page, 64, 60, Graphics.VCENTER | Graphics.HCENTER);
         redrawFlags = 0;
      }

      graphics.setClip(0, 0, 128, 128);
      // Corner labels match the moves available: back and forward in the middle, the exit label on
      // whichever end would leave.
      if (selection == rangeEnd - 1) {
         drawCorners(graphics, 25, 30);
      } else if (selection == rangeStart) {
         drawCorners(graphics, 30, 28);
      } else {
         drawCorners(graphics, 25, 28);
      }

   }

   /**
    * Shows story pages 14 to 18 one per confirm; the fifth confirm switches to the level start
    * screen and paints it in the same frame.
    */
   private static final void paintStory() {
      ++stateTimer;
      if ((keysPressed & 81952) != 0) {
         ++selection;
         stateTimer = 1;
         if (selection == 5) {
            stateTimer = 0;
            state = 15;
            paintLevelStart();
            return;
         }
      }

      if (stateTimer == 1) {
         drawFrame(backGraphics, false);
         String page = text(1, 14 + selection);
         uiSprites[0].drawWrapped(backGraphics, page, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
      } else {
         graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         drawCorners(graphics, 35, 28);
      }

   }

   /**
    * Shows text 52 until confirm, then returns to the menu state with the menu left by the caller.
    */
   private static final void paintConfirm() {
      ++stateTimer;
      if ((keysPressed & 81952) != 0) {
         redrawFlags = -1;
         state = 6;
         stateTimer = -1;
      } else {
         if (stateTimer == 1) {
            drawFrame(backGraphics, false);
            String message = text(1, 52);
            uiSprites[0].drawWrapped(backGraphics, message, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
         } else {
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawCorners(graphics, 35, 30);
         }

      }
   }

   /**
    * Lets the player pick any unlocked level, wrapping at both ends. With fewer than two unlocked
    * it goes straight to the story pages for level 0 instead.
    */
   private static final void paintLevelSelect() {
      if (stateTimer == 0) {
         tempLevel = currentLevel;
      }

      // cachedLevel -1 makes the next resetLevel drop any checkpoint, so the level starts from the
      // script's start.
      if (unlockedLevels < 2) {
         cachedLevel = -1;
         currentLevel = 0;
         state = 12;
         selection = 0;
         stateTimer = 0;
      } else {
         // 81952 is pound, the -5 key or 5: any confirm key.
         if ((keysPressed & 81952) != 0) {
            playSound(4);
            pushState();
            cachedLevel = -1;
            currentLevel = tempLevel;
            state = 15;
            paintLevelStart();
            return;
         }

         if ((keysPressed & 32768) != 0) {
            playSound(4);
            popState();
            return;
         }

         if ((keysPressed & 1028) != 0) {
            playSound(-2);
            --tempLevel;
            if (tempLevel < 0) {
               tempLevel = unlockedLevels - 1;
            }
         }

         if ((keysPressed & 2304) != 0) {
            playSound(-2);
            ++tempLevel;
            if (tempLevel >= unlockedLevels) {
               tempLevel = 0;
            }
         }

         ++stateTimer;
         if (stateTimer == 1) {
            drawFrame(backGraphics, true);

            // All 7 names are listed, with locked levels shown as text 6.
            for(int level = 0; level < 7; ++level) {
               String name = text(1, 7 + level);
               if (level >= unlockedLevels) {
                  name = text(1, 6);
               }

               uiSprites[0].drawString(backGraphics, name, 64, 52 + 8 * level, Graphics.TOP | Graphics.HCENTER);
            }
         }

         graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         // Highlights the chosen row with red lines and its name redrawn on top.
         drawRedLines(graphics, 52 + 8 * tempLevel);
         uiSprites[0].drawString(graphics, text(1, 7 + tempLevel), 64, 52 + 8 * tempLevel, Graphics.TOP | Graphics.HCENTER);
         drawCorners(graphics, 25, 26);
      }
   }

   /**
    * Frame 1 clears the level and shows its name. Frame 2 loads the level library, decodes it and
    * saves the record. From frame 3 a prompt blinks until any key starts play.
    */
   private static final void paintLevelStart() {
      ++stateTimer;
      if (stateTimer == 1) {
         resetLevel();
         backGraphics.setClip(0, 0, 128, 128);
         backGraphics.setColor(0);
         backGraphics.fillRect(0, 0, 128, 128);
         uiSprites[0].drawString(backGraphics, text(1, 7 + currentLevel), 64, 30, Graphics.TOP | Graphics.HCENTER);
         System.gc();
      }

      if (stateTimer == 2) {
         loadLevelFiles(currentLevel);
         enterLevel(2);
         syncRecords(true);
         setWaitFrames(10);
         backGraphics.setColor(-16777216);
         backGraphics.fillRect(0, 113, 128, 20);
         uiSprites[0].drawString(backGraphics, text(1, 83), 64, 122, Graphics.BOTTOM | Graphics.HCENTER);
      }

      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      if (stateTimer > 2) {
         // The prompt is covered on frames where stateTimer % 8 is 5, 6 or 7.
         if (stateTimer % 8 > 4) {
            graphics.setColor(-16777216);
            graphics.fillRect(0, 107, 128, 20);
         }

         if (keysHeld != 0) {
            enterLevel(4);
         }
      }

   }

   /**
    * Bit 1 clears the checkpoint and all objects, bit 2 decodes the level script and zeroes the
    * score counters, bit 4 starts play with a full redraw.
    */
   private static final void enterLevel(int steps) {
      if ((steps & 1) != 0) {
         clearCheckpoint();
         clearObjects();
      }

      if ((steps & 2) != 0) {
         decodeLevel();
         penalties = 0;
         enemiesDefeated = 0;
         bonusCount = 0;
         elapsedTicks = 0;
      }

      if ((steps & 4) != 0) {
         setWaitFrames(10);
         redrawTiles = true;
         dirty = true;
         state = 16;
         switch (currentLevel) {
            case 0:
            case 1:
               playSound(1);
               return;
            case 4:
            case 7:
               playSound(1);
               return;
            default:
               playSound(1);
               break;
         }
      }

   }

   /**
    * One play frame. Pound opens the pause menu, cheat keys refill or finish, and otherwise
    * objects update, then the camera, tiles, HUD and animations follow. Game-over input is handled
    * last.
    */
   private static final void updateGame() {
      // 262144 is the star key while held, which reaches keysCurrent only through keyRepeated.
      if (cheatsOn && gameOver == 0 && (keysPressed & 262144) != 0) {
         player.health = 100;
         player.stats[5] = 100;
      }

      if (gameOver == 0 && (keysPressed & 65536) != 0) {
         playSound(4);
         pushState();
         state = 17;
         setMenu(5, 1);
      } else {
         // 512 is key 9.
         if (gameOver == 0 && cheatsOn && (keysPressed & 512) != 0) {
            finishLevel(0);
         } else {
            updateAll();
            // An update may finish the level and change state, so nothing is drawn for play after
            // that.
            if (state != 16) {
               return;
            }

            updateCamera();
            paintLevel();
            paintHud();
            if (gameOver == 0) {
               ++elapsedTicks;
            }

            updateObjects();
            // dirty is set by enterLevel; clearing the screen once with the whole HUD marked dirty
            // repaints everything after a level starts.
            if (dirty) {
               dirty = false;
               graphics.setColor(0);
               graphics.fillRect(0, 0, 128, 128);
               dirtyFlags = -1;
            }

            // The death is confirmed once the player is in state 9 and its animation reports
            // finished.
            if (gameOver == 0 && player.state == 9 && player.isFinished()) {
               gameOver = 1;
               redrawFlags = -1;
            }

            if (gameOver == 1) {
               if (redrawFlags != 0) {
                  graphics.setColor(0);
                  graphics.fillRect(0, 89, 128, 38);
                  graphics.setColor(7829367);
                  graphics.drawLine(0, 88, 128, 88);
                  graphics.setColor(16777215);
                  graphics.drawLine(0, 87, 128, 87);
                  uiSprites[0].drawWrapped(graphics, text(1, 56), 64, 101, Graphics.VCENTER | Graphics.HCENTER);
                  drawCorners(graphics, 30, 31);
                  redrawFlags = 0;
               }

               // Star quits the level: objects are cleared, the stack is popped, and a 3000 ms
               // dialog returns to the popped state.
               if ((keysPressed & 32768) != 0) {
                  playSound(4);
                  setWaitFrames(10);
                  resetLevel();
                  popState();
                  showDialog(text(1, 55), 3000L, state);
               } else if ((keysPressed & 65536) != 0) {
                  // Pound retries: one more penalty, and the level is decoded again with the
                  // checkpoint left in place.
                  playSound(4);
                  ++penalties;
                  setWaitFrames(10);
                  clearObjects();
                  decodeLevel();
               }

            }
         }
      }
   }

   /**
    * Animates back, main and front objects in that order; only objects in range 1 animate, except
    * main objects with flag bit 30 set, which always do.
    */
   private static final void updateObjects() {
      for(loopIndex = 0; loopIndex < backCount; ++loopIndex) {
         if (backObjects[loopIndex].isInRange(1)) {
            backObjects[loopIndex].animate();
         }
      }

      for(loopIndex = 0; loopIndex < objectCount; ++loopIndex) {
         if ((objects[loopIndex].flags & 1073741824) != 0
            || objects[loopIndex].isInRange(1)) {
            objects[loopIndex].animate();
         }
      }

      for(loopIndex = 0; loopIndex < frontCount; ++loopIndex) {
         if (frontObjects[loopIndex].isInRange(1)) {
            frontObjects[loopIndex].animate();
         }
      }

   }

   /**
    * Same pattern as paintMenu but centred at y 60, with the corner labels redrawn each frame.
    */
   private static final void paintPauseMenu() {
      ++stateTimer;
      if (stateTimer == 1) {
         System.gc();
         backGraphics.setClip(0, 0, 128, 128);
         drawFrame(backGraphics, false);
         drawMenuList(backGraphics, 60);
         // Marks the tiles and HUD for a full redraw, since backBuffer now holds the menu instead
         // of the tile grid.
         redrawTiles = true;
         dirtyFlags = -1;
      }

      graphics.setClip(0, 0, 128, 128);
      graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
      drawCursor(graphics, 60);
      drawCorners(
         graphics, menuRow[menuRow.length - 2], menuRow[menuRow.length - 1]
      );
      handleInput();
   }

   /**
    * Finishing levels 0 to 5 sets extras bits 1 to 32, which unlock pages 62 to 67; the last level
    * sets none. The record is saved before the level end screen.
    */
   private static final void finishLevel(int value) {
      int extraBit = 0;
      switch (currentLevel) {
         case 0:
            extraBit = 1;
            break;
         case 1:
            extraBit = 2;
            break;
         case 2:
            extraBit = 4;
            break;
         case 3:
            extraBit = 8;
            break;
         case 4:
            extraBit = 16;
            break;
         case 5:
            extraBit = 32;
      }

      GameObject.extrasMask |= extraBit;
      syncRecords(true);
      state = 18;
      // -1 makes the next paintLevelEnd call see stateTimer 0 and run its setup.
      stateTimer = -1;
   }

   /**
    * sequencePictures picks the picture entry in /g, and a negative value skips straight to
    * results. Text pages are sequenceStarts + 0 to count-1. Example: level 0 shows picture 2 with
    * pages 19 to 22.
    */
   private static final void paintLevelEnd() {
      ++stateTimer;
      // Setup frame: draws the frame and the level's picture into backBuffer and clears the level.
      if (stateTimer == 0) {
         sequenceIndex = 0;
         pictureIndex = sequencePictures[currentLevel];
         if (pictureIndex < 0) {
            state = 19;
            stateTimer = -1;
            return;
         }

         drawFrame(backGraphics, false);
         resetLevel();

         try {
            // A seek is needed because the picture is not the first entry; level 0 reads entry 2.
            openResource("/g");
            seekResource(pictureIndex);
            Image picture = Image.createImage(
               readResource(pictureIndex), 0, resourceSize(pictureIndex)
            );
            closeResource();
            backGraphics.drawImage(picture, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
         } catch (Exception e) {
         }

         System.gc();
      }

      if (stateTimer == 1) {
         playSound(0);
      }

      // Each confirm shows the next text page; after sequenceCounts pages the results follow, for
      // example 4 pages for level 0.
      if ((keysPressed & 81952) != 0) {
         ++sequenceIndex;
         if (sequenceIndex >= sequenceCounts[currentLevel]) {
            state = 19;
            stateTimer = -1;
            return;
         }

         stateTimer = 1;
      }

      if (stateTimer == 1 || redrawFlags != 0) {
         redrawFlags = 0;
         graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
         uiSprites[0].drawWrapped(
            graphics,
            text(1, sequenceStarts[currentLevel] + sequenceIndex),
            64,
            117,
            Graphics.BOTTOM | Graphics.HCENTER
         );
         drawCorners(graphics, 35, 28);
      }
   }

   /**
    * Draws a label at the left and a number right-aligned at x 120 on one row.
    */
   private static final void drawStatRow(int y, String label, int value) {
      uiSprites[0].drawString(graphics, label, 8, y, Graphics.TOP | Graphics.LEFT);
      uiSprites[0].drawString(
         graphics,
         new StringBuffer().append(value).toString(),
         120,
         y,
         Graphics.TOP | Graphics.RIGHT
      );
   }

   /**
    * On setup it computes the score, records a new best and unlocks the next level. It draws the
    * breakdown once, then on confirm shows the level's extra page the first time, ends the game
    * after the last level, or starts the next level.
    */
   private static final void paintResults() {
      ++stateTimer;
      if (stateTimer == 0) {
         // Example: level 1, 2 enemies, 3 bonuses, 600 ticks, 1 penalty gives 2000 + 100 + 300 -
         // 60 - 500 = 1840. A negative score is shown as 0.
         score = 1000 * (1 + currentLevel)
            + 50 * enemiesDefeated
            + 100 * bonusCount
            - elapsedTicks / 10
            - 500 * penalties;
         if (score < 0) {
            score = 0;
         }

         newRecord = false;
         if (score > highScores[currentLevel]) {
            highScores[currentLevel] = score;
            newRecord = true;
         }

         // Finishing level 2 sets unlockedLevels to at least 4, so level index 3 can be picked,
         // never above 7.
         if (unlockedLevels <= currentLevel + 1) {
            unlockedLevels = currentLevel + 2;
         }

         if (unlockedLevels > 7) {
            unlockedLevels = 7;
         }
      }

      if (stateTimer == 1 || redrawFlags != 0) {
         redrawFlags = 0;
         drawFrame(graphics, false);
         int seconds = elapsedTicks / 10;
         uiSprites[0].drawString(graphics, text(1, 39), 64, 15, Graphics.TOP | Graphics.HCENTER);
         drawStatRow(30, text(1, 40), 1000 * (1 + currentLevel));
         drawStatRow(
            40,
            new StringBuffer().append(text(1, 41)).append(enemiesDefeated).toString(),
            50 * enemiesDefeated
         );
         drawStatRow(
            50,
            new StringBuffer().append(text(1, 42)).append(bonusCount).toString(),
            100 * bonusCount
         );
         // Time is shown as seconds of play, 10 frames each, and costs one point per second,
         // matching elapsedTicks / 10 in the score.
         drawStatRow(
            60,
            new StringBuffer().append(text(1, 43)).append(seconds).append(text(1, 44))
               .toString(),
            -seconds
         );
         drawStatRow(
            70,
            new StringBuffer().append(text(1, 45)).append(penalties).toString(),
            -500 * penalties
         );
         drawStatRow(80, text(1, 46), score);
         if (newRecord) {
            uiSprites[0].drawString(graphics, text(1, 47), 64, 90, Graphics.TOP | Graphics.HCENTER);
         }

         int rank;
         if (score < thresholdLow[currentLevel]) {
            rank = 70;
         } else if (score < thresholdHigh[currentLevel]) {
            rank = 71;
         } else {
            rank = 72;
         }

         uiSprites[0].drawString(graphics, text(1, rank), 64, 100, Graphics.TOP | Graphics.HCENTER);
         drawCorners(graphics, 35, 28);
      }

      if ((keysPressed & 81952) != 0) {
         int extraBit = 0;
         int extraPage = 0;
         switch (currentLevel) {
            case 0:
               extraPage = 62;
               extraBit = 1;
               break;
            case 1:
               extraPage = 63;
               extraBit = 2;
               break;
            case 2:
               extraPage = 64;
               extraBit = 4;
               break;
            case 3:
               extraPage = 65;
               extraBit = 8;
               break;
            case 4:
               extraPage = 66;
               extraBit = 16;
               break;
            case 5:
               extraPage = 67;
               extraBit = 32;
         }

         // A level's extra page is shown only the first time; after that its bit is zero and play
         // moves straight on.
         if ((unlockMask & extraBit) != 0) {
            extraBit = 0;
         }

         unlockMask |= extraBit;
         syncRecords(true);
         if (extraBit != 0) {
            showPages(extraPage, extraPage);
            return;
         }

         // After the last level the stack is unwound to the main menu, and the confirm screen then
         // returns there.
         if (currentLevel == 6) {
            while(menuId != 1) {
               popState();
            }

            stateTimer = 0;
            state = 13;
            return;
         }

         ++currentLevel;
         state = 15;
         stateTimer = 0;
      }

   }

   /**
    * Shows message in a panel, then switches to returnState after duration ms or a key press.
    */
   private static final void showDialog(String message, long duration, int returnState) {
      dialogText = message;
      dialogDuration = duration;
      // -1 defers the start time to the first paint, so time spent before the dialog appears is
      // not counted.
      dialogStart = -1L;
      nextState = returnState;
      state = 20;
      redrawFlags = 1;
   }

   /**
    * Draws the dialog once, then keeps checking for dismissal; the screen behind it is left as it
    * was.
    */
   private static final void paintMessage() {
      if ((redrawFlags & 2) != 0) {
         redrawFlags &= -3;
         graphics.setColor(0);
         graphics.fillRect(0, 0, 128, 128);
      }

      if ((redrawFlags & 1) != 0) {
         redrawFlags &= -2;
         uiSprites[0].measure(dialogText);
         // The panel extends 10 pixels past the measured text on each side of y 63: 30 pixels of
         // text gives y 38 to 88.
         drawPanel(63 - Sprite.textHeight / 2 - 10, 63 + Sprite.textHeight / 2 + 10);
         uiSprites[0].drawWrapped(graphics, dialogText, 64, 63, Graphics.VCENTER | Graphics.HCENTER);
      }

      long now = System.currentTimeMillis();
      if (dialogStart < 0L) {
         dialogStart = now;
      }

      // A key closes it only after 1000 ms, so a key still pressed from the previous screen does
      // not skip it.
      if (keysPressed != 0 && now - dialogStart >= 1000L
         || now - dialogStart >= dialogDuration) {
         state = nextState;
         redrawFlags = -1;
      }

   }

   private static final void drawPanel(int top, int bottom) {
      graphics.setColor(-61167);
      graphics.fillRect(0, top, 128, bottom - top);
      graphics.setColor(-16777216);
      graphics.drawLine(0, top, 128, top);
      graphics.drawLine(0, bottom, 128, bottom);
   }

   /**
    * Counts a bonus for the score, plays clip 6 and shows message for 30 frames.
    */
   public static final void awardPoints(int message) {
      ++bonusCount;
      playSound(6);
      setHudMessage(message, 30);
   }

   public static final void setHudMessage(int message, int duration) {
      hudValue = message;
      hudTimer = duration;
   }

   /**
    * Setting or clearing a hint marks the bottom panel, bars and play-area borders for redraw.
    */
   public static final void setHint(int hint) {
      hintId = hint;
      dirtyFlags |= -65536;
   }

   public static final void clearHint() {
      hintId = -1;
      dirtyFlags |= -65536;
   }

   /**
    * Draws only the HUD parts whose dirtyFlags bit is set or whose value changed. These are the
    * top bar with three inventory slots and a message, the side borders, and either a hint or the
    * health and second bars. Every bit is cleared at the end.
    */
   private static final void paintHud() {
      if (hudTimer > 0) {
         --hudTimer;
      } else {
         hudValue = -1;
      }

      if (prevHudValue != hudValue) {
         dirtyFlags |= 3;
      }

      int health;
      // Health is scaled to an 89-pixel bar: 50 gives 44, drawn from x 15 to 59 bright and 59 to
      // 104 dark.
      if ((health = player.health * 89 / 100) < 0) {
         health = 0;
      }

      if (health > 89) {
         health = 89;
      }

      if (prevHealth != health) {
         dirtyFlags |= 131072;
         // Starting the flash at 5 or 6 by parity and counting down at once keeps the highlight
         // alternating from the previous frame; odd values from 5 down to 1 draw it. prevHealth -1
         // skips the flash on the first draw.
         if (prevHealth >= 0) {
            if ((healthAnim & 1) != 0) {
               healthAnim = 5;
            } else {
               healthAnim = 6;
            }

            healthFrom = 0;
            healthTo = health;
         }
      }

      if (healthAnim > 0) {
         --healthAnim;
         dirtyFlags |= 131072;
      }

      int special;
      if ((special = player.stats[5] * 89 / 100) < 0) {
         special = 0;
      }

      if (special > 89) {
         special = 89;
      }

      if (prevSpecial != special) {
         dirtyFlags |= 262144;
         // The second bar only flashes for changes of more than 4 pixels.
         if (prevSpecial >= 0 && Math.abs(prevSpecial - special) > 4) {
            if ((specialAnim & 1) != 0) {
               specialAnim = 5;
            } else {
               specialAnim = 6;
            }

            specialFrom = 0;
            specialTo = special;
         }
      }

      if (specialAnim > 0) {
         --specialAnim;
         dirtyFlags |= 262144;
      }

      graphics.setClip(0, 0, 128, 128);
      // The panel grows or shrinks 3 pixels per frame with panelAnim, over 4 steps, as black bands
      // from the top of the play area and up from y 119 or from the hint line.
      if (panelState != 0) {
         if (panelState == 1) {
            ++panelAnim;
            if (panelAnim >= 4) {
               panelState = 2;
            }
         }

         if (panelState == 3) {
            --panelAnim;
            if (panelAnim <= 0) {
               panelState = 0;
               dirtyFlags |= -65536;
            }
         }

         if (panelAnim > 0) {
            int height = panelAnim * 3;
            int bottom = 119 - height;
            graphics.setColor(0);
            graphics.fillRect(4, 9, 120, height);
            if (hintId >= 0) {
               height = 101 - bottom;
            }

            if (height > 0) {
               graphics.fillRect(4, bottom, 120, height);
            }
         }
      }

      if ((dirtyFlags & 1) != 0) {
         barSprite.drawFrame(graphics, 0, 4, 0, 0, 0, 0);
      }

      // Slots past GameObject.lastSlot show nothing; each slot is repainted only when its item
      // differs from hudCache.
      for(int slot = 0; slot < 3; ++slot) {
         int item = 0;
         if (GameObject.lastSlot >= slot) {
            item = GameObject.inventory[slot];
         }

         if ((dirtyFlags & 1) != 0) {
            hudCache[slot] = -1;
         }

         if (item != hudCache[slot]) {
            barSprite.drawPart(graphics, 1, 6 + slot * 11, 0, 0);
            Sprite icons = sprites[6];
            switch (item) {
               // Item 1 is animated, cycling frames 0, 1, 2, 1. Caching it as -1 makes it differ
               // from the stored value next frame, so it redraws every frame.
               case 1: {
                  item = -1;
                  int frame;
                  if ((frame = frameCounter % 4) > 2) {
                     frame = 4 - frame;
                  }

                  sprites[4].drawFrame(graphics, frame, 12 + slot * 10, 4, 0, 0, 0);
                  break;
               }
               case 2:
                  icons.drawFrame(graphics, 2, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               case 4:
                  icons.drawFrame(graphics, 4, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               case 5:
                  icons.drawFrame(graphics, 8, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               case 6:
                  icons.drawFrame(graphics, 0, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               case 8:
                  icons.drawFrame(graphics, 6, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               case 9:
                  icons.drawFrame(graphics, 3, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               case 10:
                  icons.drawFrame(graphics, 1, 11 + slot * 11, 4, 0, 0, 0);
                  break;
               default:
                  break;
            }

            hudCache[slot] = item;
         }
      }

      // When only the message changed, its strip is cleared first; after a full bar redraw the
      // strip is already clean.
      if ((dirtyFlags & 2) != 0) {
         if ((dirtyFlags & 1) == 0) {
            graphics.setColor(2826511);
            graphics.fillRect(42, 1, 84, 9);
         }

         if (hudValue >= 0) {
            uiSprites[0].drawString(graphics, text(1, hudValue), 84, 0, Graphics.TOP | Graphics.HCENTER);
         }

         prevHudValue = hudValue;
      }

      // The 4-pixel black borders at each side match the play area height: 110, 92 with a hint, 78
      // on game over.
      if (dirtyFlags != 0) {
         int borderHeight = 110;
         if (hintId >= 0) {
            borderHeight = 92;
         }

         if (gameOver == 1) {
            borderHeight = 78;
         }

         graphics.setColor(0);
         drawBar(graphics, 0, 9, 4, borderHeight);
         drawBar(graphics, 124, 9, 4, borderHeight);
      }

      if (gameOver == 0) {
         if (hintId >= 0) {
            if ((dirtyFlags & 65536) != 0) {
               graphics.setColor(2826511);
               graphics.fillRect(0, 101, 128, 26);
               graphics.setColor(6112796);
               graphics.drawLine(0, 102, 128, 102);
               graphics.setColor(0);
               graphics.drawLine(0, 101, 128, 101);
               // Hint text uses string table 3, the level's own strings, drawn in style 0 with the
               // sprite's style restored afterwards.
               int savedStyle = uiSprites[0].style;
               uiSprites[0].style = 0;
               uiSprites[0].drawWrapped(graphics, text(3, hintId), 64, 114, Graphics.VCENTER | Graphics.HCENTER);
               uiSprites[0].style = savedStyle;
            }
         } else {
            if ((dirtyFlags & 65536) != 0) {
               graphics.setClip(0, 114, 128, 13);
               graphics.setColor(0);
               graphics.fillRect(0, 114, 128, 13);
               barSprite.drawFrame(graphics, 1, 4, 128, 0, 0, 0);
            }

            if ((dirtyFlags & 131072) != 0) {
               if (health > 0) {
                  graphics.setColor(12255232);
                  graphics.drawLine(15, 120, 15 + health, 120);
                  graphics.setColor(16056320);
                  graphics.drawLine(15, 121, 15 + health, 121);
               }

               graphics.setColor(5177344);
               graphics.drawLine(15 + health, 120, 104, 120);
               graphics.setColor(8781824);
               graphics.drawLine(15 + health, 121, 104, 121);
               if (healthAnim % 2 == 1) {
                  graphics.setColor(13421772);
                  graphics.drawLine(15 + healthFrom, 120, 15 + healthTo, 120);
                  graphics.setColor(16777215);
                  graphics.drawLine(15 + healthFrom, 121, 15 + healthTo, 121);
               }

               prevHealth = health;
            }

            if ((dirtyFlags & 262144) != 0) {
               if (special > 0) {
                  graphics.setColor(47093);
                  graphics.drawLine(15, 123, 15 + special, 123);
                  graphics.setColor(36027);
                  graphics.drawLine(15, 124, 15 + special, 124);
               }

               graphics.setColor(18822);
               graphics.drawLine(15 + special, 123, 104, 123);
               graphics.setColor(11087);
               graphics.drawLine(15 + special, 124, 104, 124);
               if (specialAnim % 2 == 1) {
                  graphics.setColor(13421772);
                  graphics.drawLine(15 + specialFrom, 123, 15 + specialTo, 123);
                  graphics.setColor(16777215);
                  graphics.drawLine(15 + specialFrom, 124, 15 + specialTo, 124);
               }

               prevSpecial = special;
            }
         }
      }

      dirtyFlags = 0;
   }

   /**
    * Stores the low 16 bits little-endian and returns the offset after them.
    */
   private static final int writeShort(byte[] buffer, int offset, short value) {
      buffer[offset++] = (byte)(value & 255);
      buffer[offset++] = (byte)(value >>> 8 & 255);
      return offset;
   }

   private static final int writeInt(byte[] buffer, int offset, int value) {
      buffer[offset++] = (byte)(value & 255);
      buffer[offset++] = (byte)(value >>> 8 & 255);
      buffer[offset++] = (byte)(value >>> 16 & 255);
      buffer[offset++] = (byte)(value >>> 24 & 255);
      return offset;
   }

   /**
    * Reads 16 bits little-endian and sign-extends through short, so a saved mask of 65535 reads
    * back as -1, which still has all 16 low bits set.
    */
   private static final short readShort(byte[] buffer, int offset) {
      return (short)(buffer[offset++] & 255 | (buffer[offset] & 255) << 8);
   }

   private static final int readInt(byte[] buffer, int offset) {
      return buffer[offset++] & 255
         | (buffer[offset++] & 255) << 8
         | (buffer[offset++] & 255) << 16
         | (buffer[offset] & 255) << 24;
   }

   // record layout: three option flags, extras mask, unlock mask, unlocked levels, current level, seven high scores
   private static final void syncRecords(boolean save) {
      // Loads or saves the only record in the store, creating the store if needed. The 39-byte
      // record holds flags at 0 to 2, the masks at 3 and 5, levels at 7 and 8, and scores from 9
      // in 4-byte little-endian values. Any failure is ignored, but unlockedLevels is always
      // clamped to 1 to 7.
      RecordStore store = null;

      try {
         RecordEnumeration enumeration = (store = RecordStore.openRecordStore(recordStoreName, true))
            .enumerateRecords(null, null, false);
         if (save) {
            byte[] record = new byte[39];
            record[0] = (byte)(soundEnabled ? 1 : 0);
            record[1] = (byte)(hintsOn ? 1 : 0);
            record[2] = (byte)(musicEnabled ? 1 : 0);
            int offset = writeShort(record, writeShort(record, 3, (short)GameObject.extrasMask), (short)unlockMask);
            record[offset++] = (byte)unlockedLevels;
            record[offset++] = (byte)currentLevel;

            for(int level = 0; level < 7; ++level) {
               offset = writeInt(record, offset, highScores[level]);
            }

            // The first record is overwritten if there is one, otherwise added, so the store never
            // holds more than one.
            if (enumeration.hasNextElement()) {
               store.setRecord(enumeration.nextRecordId(), record, 0, record.length);
            } else {
               store.addRecord(record, 0, record.length);
            }
         } else if (enumeration.hasNextElement()) {
            // Loading does nothing when the store is empty, so the static defaults stay in place.
            byte[] record = store.getRecord(enumeration.nextRecordId());
            int offset = 0;
            offset++;
            soundEnabled = record[0] != 0;
            offset++;
            hintsOn = record[1] != 0;
            offset++;
            musicEnabled = record[2] != 0;
            GameObject.extrasMask = readShort(record, 3);
            offset += 2;
            unlockMask = readShort(record, 5);
            offset += 2;
            offset++;
            unlockedLevels = record[7] & 255;
            offset++;
            currentLevel = record[8] & 255;

            for(int level = 0; level < 7; ++level) {
               highScores[level] = readInt(record, offset);
               offset += 4;
            }
         }

         enumeration.destroy();
      } catch (Exception e) {
      }

      if (unlockedLevels < 1) {
         unlockedLevels = 1;
      }

      if (unlockedLevels > 7) {
         unlockedLevels = 7;
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Puts an object in the list for its layer; during decodeLevel it also gives it the next serial
    * id. Objects whose id was removed before the checkpoint are not added again, and objects added
    * outside decoding get id -1 and are never recorded as removed.
    */
   public static final void addObject(GameObject object) {
      if (loadingLevel) {
         object.id = objectSerial++;

         for(int index = 0; index < checkpointRemovedCount; ++index) {
            if (object.id == checkpointRemovedIds[index]) {
               return;
            }
         }
      } else {
         object.id = -1;
      }

      // The layer picks the list: -1 goes to zones, 0 to back, 3 to front, and anything else to the
      // main list. A full list silently drops the object.
      if (object.layer == -1) {
         if (zoneCount < 48) {
            zoneObjects[zoneCount] = object;
            ++zoneCount;
         }
      } else if (object.layer == 0) {
         if (backCount < 80) {
            backObjects[backCount] = object;
            ++backCount;
         }
      } else if (object.layer == 3) {
         if (frontCount < 48) {
            frontObjects[frontCount] = object;
            ++frontCount;
         }
      } else if (objectCount < 80) {
         objects[objectCount] = object;
         ++objectCount;
         // Main-list objects of types 458754 and 10 are also kept in their own lists, which share
         // the 80-object cap.
         if (object.type == 458754) {
            trackedObjects[trackedCount] = object;
            ++trackedCount;
         }

         if (object.type == 10) {
            taggedObjects[taggedCount] = object;
            ++taggedCount;
         }
      }

   }

   /**
    * Takes an object out of its layer's list and any extra view. A scripted object's id is
    * recorded so that a retry from a later checkpoint does not recreate it.
    */
   public static final void removeObject(GameObject object) {
      if (object == null) {
         return;
      }

      if (object.id != -1 && removedCount < removedIds.length) {
         removedIds[removedCount++] = object.id;
      }

      if (object.layer == -1) {
         zoneCount = removeFrom(object, zoneObjects, zoneCount);
      } else if (object.layer == 0) {
         backCount = removeFrom(object, backObjects, backCount);
      } else if (object.layer == 3) {
         frontCount = removeFrom(object, frontObjects, frontCount);
      } else {
         if (object.type == 458754) {
            // The extra views drop an object by moving the last one into its slot, so their order
            // is not kept; the main lists keep order.
            for(int index = 0; index < trackedCount; ++index) {
               if (trackedObjects[index] == object) {
                  trackedObjects[index] = trackedObjects[trackedCount - 1];
                  trackedObjects[trackedCount - 1] = null;
                  --trackedCount;
                  break;
               }
            }
         }

         if (object.type == 10) {
            for(int index = 0; index < taggedCount; ++index) {
               if (taggedObjects[index] == object) {
                  taggedObjects[index] = taggedObjects[taggedCount - 1];
                  taggedObjects[taggedCount - 1] = null;
                  --taggedCount;
                  break;
               }
            }
         }

         objectCount = removeFrom(object, objects, objectCount);
      }
   }

   /**
    * Removes every occurrence of object by shifting later entries down, nulls the freed slot, and
    * returns the new count.
    */
   public static final int removeFrom(GameObject object, GameObject[] list, int count) {
      for(int index = 0; index < count; ++index) {
         if (list[index] == object) {
            list[index] = null;

            for(int next = index + 1; next < count; ++next) {
               list[next - 1] = list[next];
            }

            --count;
            list[count] = null;
            // The slot now holds the next entry, so it is checked again.
            --index;
         }
      }

      return count;
   }

   /**
    * Clears the camera, the level strings and all objects. The checkpoint survives only when the
    * cached snapshot is for the current level, as on a retry.
    */
   private static final void resetLevel() {
      camera.x = 0;
      camera.y = 0;
      camClampX = 0;
      camClampY = 0;
      StringTable.clear(3);
      levelIndex = -1;
      if (cachedLevel != currentLevel) {
         clearCheckpoint();
      }

      System.gc();
      clearObjects();
   }

   /**
    * Empties every object list and resets the per-attempt play state; the checkpoint and removal
    * lists are left alone.
    */
   private static final void clearObjects() {
      int index;
      for(index = 0; index < 48; ++index) {
         zoneObjects[index] = null;
      }

      zoneCount = 0;

      for(index = 0; index < 80; ++index) {
         backObjects[index] = null;
      }

      backCount = 0;

      for(index = 0; index < 80; ++index) {
         objects[index] = null;
      }

      objectCount = 0;

      for(index = 0; index < 48; ++index) {
         frontObjects[index] = null;
      }

      frontCount = 0;

      for(index = 0; index < 80; ++index) {
         trackedObjects[index] = null;
      }

      trackedCount = 0;

      for(index = 0; index < 80; ++index) {
         taggedObjects[index] = null;
      }

      taggedCount = 0;
      resetSession();
   }

   /**
    * Resets game over, frame delay, camera target, panel and hint, empties the inventory, and
    * marks the HUD and tiles for full redraw.
    */
   private static final void resetSession() {
      gameOver = 0;
      frameDelay = 1;
      cameraTarget = null;
      panelAnim = 0;
      panelState = 0;
      dirtyFlags = -1;
      redrawTiles = true;
      hintId = -1;

      int index;
      for(index = 0; index < GameObject.inventory.length; ++index) {
         GameObject.inventory[index] = 0;
      }

      for(index = 0; index < hudCache.length; ++index) {
         hudCache[index] = 0;
      }

      System.gc();
   }

   /**
    * Loads level library /l1 for level 0, /l2 for level 1 and so on. Entries 0 to 3 are read
    * straight in order into the header, tile map, object script and 10-byte extra header, and 4
    * and 5 become string table 3. It then decodes the header's size and tile table.
    */
   private static final void loadLevelFiles(int level) {
      levelIndex = level;
      System.gc();
      openResource(new StringBuffer().append("/l").append(level + 1).toString());

      try {
         DataInputStream in = new DataInputStream(resourceStream);
         // Each entry goes into a fixed buffer, so sizes must fit 400, 4000, 2000 and 10 bytes.
         in.readFully(header, 0, resourceSize(0));
         in.readFully(tileMap, 0, resourceSize(1));
         levelByteCount = resourceSize(2);
         in.readFully(levelBytes, 0, levelByteCount);
         in.readFully(levelHeaderBytes, 0, resourceSize(3));
      } catch (Exception e) {
      }

      try {
         StringTable.load(3, readResource(4), readResource(5));
         System.gc();
         closeResource();
         // Header bytes 0 to 2 are width, height and tile count, followed by one little-endian
         // 16-bit tile code per tile.
         mapWidth = header[0] & 255;
         mapHeight = header[1] & 255;
         int tileCount = header[2] & 255;
         int offset = 3;

         for(int index = 0; index < tileCount; ++index) {
            tileTable[index] = (short)(
               (header[offset++] & 255) + ((header[offset++] & 255) << 8)
            );
         }

         System.gc();
      } catch (Exception e) {
         System.out.println("conv tables");
      }

      camera.x = 0;
      camera.y = 0;
   }

   /**
    * This returns -1 outside the map and 0 for an empty tile. Otherwise it returns the byte that
    * tileAttributes holds for the tile.
    */
   public static final int getTile(int column, int row) {
      if (column >= 0 && column < mapWidth && row >= 0 && row < mapHeight) {
         short tile;
         return (tile = tileTable[tileMap[column + row * mapWidth] & 255]) < 0
            ? 0
            : tileAttributes[tile];
      } else {
         return -1;
      }
   }

   /**
    * A checkpoint position of -1 in both axes means there is no checkpoint, so decodeLevel uses
    * the script's start position.
    */
   public static final void clearCheckpoint() {
      checkpointX = -1;
      checkpointY = -1;
      checkpointFacingLeft = false;
      checkpointEvent = 0;
      // Dropping the snapshot and both removal lists means the next decodeLevel recreates every
      // scripted object.
      cachedObjects = null;
      removedCount = 0;
      cachedCount = 0;
      checkpointRemovedCount = 0;
   }

   /**
    * Records the checkpoint snapshot. It saves every main-list object except the player and types
    * 458754, 10 and 196622, the ids removed so far, and the frame counter.
    */
   public static final void saveLevelState() {
      cachedLevel = currentLevel;
      cachedCount = 0;
      cachedObjects = new int[80][];
      System.gc();

      for(int index = 0; index < objectCount; ++index) {
         if (objects[index].type != 458754
            && objects[index].type != 10
            && objects[index].type != 262145
            && objects[index].type != 196622) {
            cachedObjects[cachedCount] = objects[index].saveState();
            ++cachedCount;
         }
      }

      for(int index = 0; index < removedCount; ++index) {
         checkpointRemovedIds[index] = removedIds[index];
      }

      checkpointRemovedCount = removedCount;
      cachedFrame = frameCounter;
   }

   /**
    * Applies the checkpoint after decodeLevel has recreated the objects. It restores removed ids,
    * gives each object the snapshot with its id, and restores the frame counter; snapshots from
    * another level are ignored.
    */
   public static final void restoreLevelState() {
      System.gc();
      if (cachedLevel != currentLevel) {
         return;
      }

      for(int index = 0; index < checkpointRemovedCount; ++index) {
         removedIds[index] = checkpointRemovedIds[index];
      }

      removedCount = checkpointRemovedCount;

      // Objects are matched by the serial id addObject gave them, which is the same on every
      // decode because the script is read in the same order.
      for(int index = 0; index < objectCount; ++index) {
         for(int cached = 0; cached < cachedCount; ++cached) {
            if (cachedObjects[cached][0] == objects[index].id) {
               objects[index].restoreState(cachedObjects[cached]);
            }
         }
      }

      frameCounter = cachedFrame;
   }

   public static final void setCheckpoint(int x, int y, boolean facingLeft, int event) {
      // Converts map coordinates to position units as decodeLevel does: x 100 gives (100 << 8) * 8
      // / 5 = 40960.
      checkpointX = (x << 8) * 8 / 5;
      checkpointY = (y << 8) * 8 / 5;
      checkpointFacingLeft = facingLeft;
      checkpointEvent = event;
      saveLevelState();
   }

   /**
    * Rebuilds the level from the script in levelBytes, creating one object per record. The player
    * is placed at the checkpoint or script start and the camera is snapped to it. Checkpoint state
    * and its event are applied after the last record.
    */
   public static final void decodeLevel() {
      System.gc();
      loadingLevel = true;
      // Serials restart at 0 so each object gets the same id as on earlier decodes.
      objectSerial = 0;
      int offset = 0;
      int[] values = new int[17];
      int[] params = new int[14];
      startFlag = 0;

      // Each record is a count byte, then that many little-endian 16-bit values: kind, x, y and up
      // to 14 parameters, with missing values left at 0.
      while(offset < levelByteCount) {
         for(int index = 0; index < 17; ++index) {
            values[index] = 0;
         }

         int valueCount = levelBytes[offset++] & 255;

         for(int index = 0; index < valueCount; ++index) {
            values[index] = (short)(
               (levelBytes[offset++] & 255) + ((levelBytes[offset++] & 255) << 8)
            );
         }

         int kind = values[0];
         // Script coordinates are scaled by 8/5, so x 100 becomes 160 and, after the shift by 8
         // for the player, 40960.
         int x = values[1] * 8 / 5;
         int y = values[2] * 8 / 5;

         for(int index = 0; index < 14; ++index) {
            params[index] = values[index + 3];
         }

         int type = -1;
         int layer = -1;
         // The kind picks an object type and layer; kinds not listed create nothing.
         switch (kind) {
            case 0:
               startFlag = 1;
               // Kind 0 is the player start. A saved checkpoint (checkpointX and checkpointY not both
               // -1) takes priority over the script's start position.
               if (checkpointX == -1 && checkpointY == -1) {
                  checkpointX = x << 8;
                  checkpointY = y << 8;
                  checkpointFacingLeft = params[0] != 0;
               }

               addObject(player);
               player.place(checkpointX, checkpointY, checkpointFacingLeft);
               // Snapping the camera to the player's screen here avoids scrolling in from the
               // top-left corner on the first frame.
               updateCamera();
               camera.x = camClampX;
               camera.y = camClampY;
               redrawTiles = true;
               break;
            case 1:
               type = 458754;
               layer = 0;
               break;
            case 4:
               type = 5;
               layer = -1;
               break;
            case 6:
               type = 6;
               layer = 1;
               break;
            case 7:
               type = 131080;
               layer = 2;
               break;
            case 8:
               type = 9;
               layer = 3;
               break;
            case 9:
               type = 10;
               layer = -1;
               break;
            case 10:
               type = 11;
               layer = -1;
               break;
            case 11:
               type = 524304;
               layer = -1;
               break;
            case 12:
               type = 524305;
               layer = -1;
               break;
            case 13:
               type = 524306;
               layer = 6;
               break;
            case 14:
               type = 19;
               layer = 6;
               break;
            case 15:
               type = 196621;
               layer = 7;
               break;
            case 16:
               type = 15;
               layer = 5;
               break;
            default:
               break;
         }

         if (type >= 0) {
            new GameObject(type, layer, x, y, params);
         }
      }

      loadingLevel = false;
      // Restoring after all objects exist lets each snapshot find its object by id.
      restoreLevelState();
      // The event stored with the checkpoint is replayed with value 1.
      if (checkpointEvent != 0) {
         applyEvent(checkpointEvent, 1);
      }

      System.gc();
      playSound(1);
   }

   /**
    * Events 1 and 3 set redraw bit 2 and event 2 does nothing. Events 100 to 199 trigger every
    * main and front object with that eventId, and 255 finishes the level.
    */
   public static final void applyEvent(int event, int value) {
      if (event == 1) {
         redrawFlags |= 2;
      } else if (event != 2) {
         if (event == 3) {
            redrawFlags |= 2;
         } else {
            if (event >= 100 && event <= 199) {
               for(int index = 0; index < objectCount; ++index) {
                  if (objects[index].eventId == event) {
                     objects[index].trigger(value);
                  }
               }

               for(int index = 0; index < frontCount; ++index) {
                  if (frontObjects[index].eventId == event) {
                     frontObjects[index].trigger(value);
                  }
               }
            } else if (event == 255) {
               finishLevel(value);
            }

         }
      }
   }

   /**
    * Updates main-list objects in range 1, plus those with flag bit 30 set; an exception is logged
    * and ends updates for this frame.
    */
   private static final void updateAll() {
      try {
         for(loopIndex = 0; loopIndex < objectCount; ++loopIndex) {
            if ((objects[loopIndex].flags & 1073741824) != 0
               || objects[loopIndex].isInRange(1)) {
               objects[loopIndex].update();
            }
         }
      } catch (Exception e) {
         System.out.println(
            new StringBuffer()
               .append("UpdateLevel() ")
               .append(loopIndex)
               .append(" ")
               .append(objectCount)
               .toString()
         );
      }
   }

   /**
    * Points the camera at the player, or at cameraTarget when set, and snaps to whole screens of
    * 120 x 110 pixels. It clamps to the map and flags a tile redraw when the screen changes.
    */
   public static final void updateCamera() {
      activeObject = player;
      if (cameraTarget != null) {
         activeObject = cameraTarget;
      }

      camX = activeObject.x;
      camY = activeObject.y;
      prevClampX = camClampX;
      prevClampY = camClampY;
      camClampX = -camX;
      // 49152 is (120 << 8) * 8 / 5, one screen width in position units. Player x 60000 gives
      // -60000 % 49152 = -10848, so camClampX becomes -49152, the second screen.
      camClampX -= camClampX % 49152;
      camClampY = -camY;
      camClampY -= camClampY % 45056;
      // The lowest offset shows the map's last 120 pixels: a 36-tile-wide map gives -((360 - 120)
      // << 8) * 8 / 5 = -98304, two screens in.
      int minX = -(mapWidth * 10 - 120 << 8) * 8 / 5;
      int minY = -(mapHeight * 10 - 110 << 8) * 8 / 5;
      if (camClampX > 0) {
         camClampX = 0;
      }

      if (camClampX < minX) {
         camClampX = minX;
      }

      if (camClampY > 0) {
         camClampY = 0;
      }

      if (camClampY < minY) {
         camClampY = minY;
      }

      if (prevClampX != camClampX || prevClampY != camClampY) {
         redrawTiles = true;
      }

   }

   /**
    * Draws one map cell at x, y in backBuffer. The tile's low two bits pick a 10-pixel cell in an
    * image strip and the remaining bits pick the image: tile 9 uses image 2 drawn 10 pixels left
    * and clipped to the cell.
    */
   private static final void drawTile(int index, int x, int y) {
      short tile;
      if ((tile = tileTable[tileMap[index] & 255]) < 0) {
         return;
      }

      tileOffsetX = (tile & 3) * 10;
      tileImageIndex = tile >> 2;
      backGraphics.setClip(x, y, 10, 10);
      backGraphics.drawImage(tileImages[tileImageIndex], x - tileOffsetX, y, 0);
   }

   /**
    * Places the camera, repositions objects and redraws the tile grid into backBuffer when needed.
    * It blits the grid into the play area, then paints back objects, main objects on layers 1 and
    * 2, and front objects, each in range 4 or with flag bit 31 set.
    */
   private static final void paintLevel() {
      try {
         minScrollX = -(mapWidth * 10 - 120 << 8) * 8 / 5;
         minScrollY = -(mapHeight * 10 - 110 << 8) * 8 / 5;
         if (camClampX > 0) {
            camClampX = 0;
         }

         if (camClampX < minScrollX) {
            camClampX = minScrollX;
         }

         if (camClampY > 0) {
            camClampY = 0;
         }

         if (camClampY < minScrollY) {
            camClampY = minScrollY;
         }

         camera.x = camClampX;
         camera.y = camClampY;
         // Clearing the low 9 bits keeps the offset on a multiple of 512, and it is clamped to the
         // map again afterwards.
         camera.x &= -512;
         camera.y &= -512;
         if (camera.x > 0) {
            camera.x = 0;
         }

         if (camera.x < minScrollX) {
            camera.x = minScrollX;
         }

         if (camera.y > 0) {
            camera.y = 0;
         }

         if (camera.y < minScrollY) {
            camera.y = minScrollY;
         }

         cameraMoved = camera.x >> 8 != lastCamPx || camera.y >> 8 != lastCamPy;
         if (cameraMoved) {
            lastCamPx = camera.x >> 8;
            lastCamPy = camera.y >> 8;
         }

         // Zone, back and front objects only reposition when the camera moves; main objects do so
         // every frame.
         if (cameraMoved) {
            for(int index = 0; index < zoneCount; ++index) {
               zoneObjects[index].reposition();
            }
         }

         if (cameraMoved) {
            for(int index = 0; index < backCount; ++index) {
               backObjects[index].reposition();
            }
         }

         for(int index = 0; index < objectCount; ++index) {
            objects[index].reposition();
         }

         if (cameraMoved) {
            for(int index = 0; index < frontCount; ++index) {
               frontObjects[index].reposition();
            }
         }
      } catch (Exception e) {
         System.out.println("PaintLevel(2)");
      }

      try {
         // The offset shifted by 8 is in units where one 10-pixel tile spans 16, so dividing by 16
         // gives the first tile: offset -98304 gives 384 / 16 = column 24.
         if (redrawTiles) {
            int pixelX = -(camera.x >> 8);
            int pixelY = -(camera.y >> 8);
            int firstColumn = pixelX / 16;
            int firstRow = pixelY / 16;

            // Twelve rows and thirteen columns of 10-pixel cells cover the 120 x 110 view.
            for(int row = 0; row <= 11; ++row) {
               int tile = firstColumn + (firstRow + row) * mapWidth;
               int screenY = row * 10;

               for(int column = 0; column <= 12; ++column) {
                  drawTile(tile, column * 10, screenY);
                  ++tile;
               }
            }

            redrawTiles = false;
         }

         // The blit is clipped so tiles do not cover the hint or game-over panel.
         int clipH = 110;
         if (gameOver == 1) {
            clipH = 78;
         } else if (hintId >= 0) {
            clipH = 92;
         }
         graphics.setClip(4, 9, 120, clipH);

         graphics.drawImage(backBuffer, 4, 9, Graphics.TOP | Graphics.LEFT);
      } catch (Exception e) {
         System.out.println("PaintLevel(CDB)");
      }

      try {
         clipX = 4;
         clipY = 9;
         clipWidth = 120;
         clipHeight = 110;
         if (hintId >= 0) {
            clipHeight = 101 - clipY;
         }

         if (gameOver == 1) {
            clipHeight = 87 - clipY;
         }

         graphics.setClip(clipX, clipY, clipWidth, clipHeight);

         for(int index = 0; index < backCount; ++index) {
            if ((backObjects[index].flags & -2147483648) != 0 || backObjects[index].isInRange(4)) {
               backObjects[index].paint(graphics);
            }
         }

         // Main objects on other layers are updated but not painted by this loop.
         for(int layer = 1; layer <= 2; ++layer) {
            for(int index = 0; index < objectCount; ++index) {
               if (objects[index].layer == layer
                  && ((objects[index].flags & -2147483648) != 0
                     || objects[index].isInRange(4))) {
                  objects[index].paint(graphics);
               }
            }
         }

         for(int index = 0; index < frontCount; ++index) {
            if ((frontObjects[index].flags & -2147483648) != 0 || frontObjects[index].isInRange(4)) {
               frontObjects[index].paint(graphics);
            }
         }
      } catch (Exception e) {
         System.out.println("PaintLevel(4)");
      }

   }

   /**
    * Ignores keys for frames run-loop frames and drops all current input, so keys from the
    * previous screen do not carry over.
    */
   public static final void setWaitFrames(int frames) {
      inputLock = frames;
      keysHeld = 0;
      keysPressed = 0;
      keysCurrent = 0;
   }

   /**
    * Records the button for a key press. It ignores star and pound, which act on release, and
    * every key while input is locked. Presses from the same direction group within 500 ms step
    * tapState to a double-tap value.
    */
   public final void keyPressed(int keyCode) {
      if (keyCode != KEY_POUND && keyCode != KEY_STAR) {
         if (inputLock > 0) {
            return;
         }

         keysCurrent = keyToButton(keyCode);
         if (keysCurrent != 0) {
            lastKey = keyCode;
         }

         lastKeyTime = System.currentTimeMillis();
         if ((keysCurrent & 1028) != 0) {
            long now = System.currentTimeMillis();
            // A second press within 500 ms of the first gives state 2 and clears tapTime so a
            // third press starts over.
            if (tapState == 1 && now - tapTime < 500L) {
               tapState = 2;
               tapTime = 0L;
            } else {
               tapState = 1;
               tapTime = now;
            }
         }

         if ((keysCurrent & 4112) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 3 && now - tapTime < 500L) {
               tapState = 4;
               tapTime = 0L;
            } else {
               tapState = 3;
               tapTime = now;
            }
         }

         if ((keysCurrent & 8256) != 0) {
            long now = System.currentTimeMillis();
            if (tapState == 5 && now - tapTime < 500L) {
               tapState = 6;
               tapTime = 0L;
            } else {
               tapState = 5;
               tapTime = now;
            }
         }
      }
   }

   /**
    * Refreshes the held button and its time; unlike keyPressed it also accepts star and pound, so
    * holding one sets its button bit.
    */
   public final void keyRepeated(int keyCode) {
      if (inputLock > 0) {
         return;
      }

      keysCurrent = keyToButton(keyCode);
      lastKeyTime = System.currentTimeMillis();
   }

   /**
    * A key already seen by paint is cleared at once. One released before paint saw it is queued in
    * keysReleased, so a quick tap still registers once. A soft key acts when it is let go without
    * having been held, so holding * or # for the cheat does not also go back or select.
    */
   public final void keyReleased(int keyCode) {
      // Stops the run loop from feeding this key back through keyRepeated.
      lastKey = 0;
      int button = keyToButton(keyCode);
      if ((keysHeld & button) != 0) {
         keysCurrent &= ~button;
      } else if (keyCode == KEY_POUND || keyCode == KEY_STAR) {
         this.pressSoftKey(keyCode);
      } else {
         keysReleased |= button;
      }
   }

   /**
    * Turns a quick star tap into the left soft-key bit and pound into the right one. Setting
    * keysReleased too means paint clears it after one frame.
    */
   public final void pressSoftKey(int keyCode) {
      if (inputLock > 0) {
         return;
      }

      if (keyCode == KEY_STAR) {
         keysCurrent = 32768;
         keysReleased = 32768;
         lastKeyTime = System.currentTimeMillis();
      }

      if (keyCode == KEY_POUND) {
         keysCurrent = 65536;
         keysReleased = 65536;
         lastKeyTime = System.currentTimeMillis();
      }

   }

   /**
    * Maps a key code to one button bit: digits 0 to 9 give 1 to 512, the five negative codes -1 to
    * -5 give 1024 to 16384, star 262144 and pound 524288. Any other code gives 0.
    */
   private static final int keyToButton(int keyCode) {
      switch (keyCode) {
         case -5:
            return 16384;
         case -4:
            return 8192;
         case -3:
            return 4096;
         case -2:
            return 2048;
         case -1:
            return 1024;
         case KEY_POUND:
            return 524288;
         case KEY_STAR:
            return 262144;
         case KEY_NUM0:
            return 1;
         case KEY_NUM1:
            return 2;
         case KEY_NUM2:
            return 4;
         case KEY_NUM3:
            return 8;
         case KEY_NUM4:
            return 16;
         case KEY_NUM5:
            return 32;
         case KEY_NUM6:
            return 64;
         case KEY_NUM7:
            return 128;
         case KEY_NUM8:
            return 256;
         case KEY_NUM9:
            return 512;
         default:
            return 0;
      }
   }

   /**
    * Looks up a string by table and index: 0 holds menu labels, 1 screen text, 3 the current
    * level's hints.
    */
   public static final String text(int table, int index) {
      return StringTable.get(table, index);
   }

   static {
      state = 0;
      stateTimer = 0;
      paused = false;
      painting = false;
      uiSprites = new Sprite[6];
      tileImages = new Image[50];
      // Star held, pound held, then keys 1 and 3.
      cheatSequence = new int[]{262144, 524288, 2, 8};
      cheatIndex = 0;
      cheatTime = 0L;
      cheatsOn = false;
      gameOver = 0;
      frameDelay = 1;
      cameraTarget = null;
      hintsOn = true;
      redrawFlags = -1;
      // Row 0 has no entries, only right command 30 to open the main menu; row 7 is the sound
      // question with entries 33 and 34.
      menuTable = new int[][]{
         {35, 35, 30},
         {35, 1, 2, 3, 4, 5, 6, 35, 26},
         {35, 8, 7, 25, 26},
         {35, 9, 13, 25, 26},
         {35, 16, 17, 25, 26},
         {18, 19, 2, 17, 20, 21, 6, 25, 26},
         {22, 23, 24, 25, 26},
         {32, 33, 34, 35, 26}
      };
      resourceOffsets = new int[60];
      soundEnabled = true;
      musicEnabled = true;
      currentClip = null;
      currentSound = -2;
      // -1 so the first intro step raises it to 0.
      progress = -1;
      palette = new int[]{
         3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215
      };
      stars = new int[320];
      loadTicks = -1;
      barFilled = 0;
      stateStack = new int[8];
      menuStack = new int[8];
      cursorStack = new int[8];
      stackTop = -1;
      cursorAnim = 0;
      rangeStart = 0;
      rangeEnd = 1;
      baseY = 68;
      unlockedLevels = 1;
      currentLevel = 0;
      highScores = new int[7];
      thresholdLow = new short[]{110, 1670, 2630, 4040, 5450, 6110, 7070, 8330, 9490, 8750};
      thresholdHigh = new short[]{610, 2170, 3130, 4540, 5950, 6610, 7570, 8830, 9990, 9250};
      dirty = false;
      pictureIndex = 0;
      sequenceIndex = 0;
      sequenceStarts = new int[]{19, 23, 25, 27, 29, 33, 35};
      sequenceCounts = new int[]{4, 2, 2, 2, 4, 2, 3};
      sequencePictures = new int[]{2, 1, 0, 2, 4, 3, 2};
      dirtyFlags = -1;
      hudCache = new int[]{0, 0, 0};
      unlockMask = 0;
      hudValue = -1;
      prevHudValue = -1;
      hudTimer = 0;
      prevHealth = -1;
      healthAnim = 0;
      prevSpecial = -1;
      specialAnim = 0;
      panelAnim = 0;
      panelState = 0;
      hintId = -1;
      tileAttributes = null;
      mapWidth = 0;
      mapHeight = 0;
      tileTable = new short[300];
      tileMap = new byte[4000];
      levelIndex = -1;
      header = new byte[400];
      cachedLevel = -1;
      checkpointX = -1;
      checkpointY = -1;
      checkpointFacingLeft = false;
      checkpointEvent = 0;
      removedIds = new int[80];
      checkpointRemovedIds = new int[80];
      startFlag = 0;
      levelBytes = new byte[2000];
      levelByteCount = 0;
      levelHeaderBytes = new byte[10];
      prevClampX = 0;
      prevClampY = 0;
      redrawTiles = false;
      backGraphics = null;
      frameGraphics = null;
      lastCamPx = -1;
      lastCamPy = -1;
      cameraMoved = true;
      keysHeld = 0;
      keysPressed = 0;
      keysCurrent = 0;
      keysReleased = 0;
      inputLock = 0;
      lastKeyTime = 0L;
      tapState = 0;
      tapTime = 0L;
      lastKey = 0;
      logoImage = null;
      backBuffer = null;
      // Created while the class loads, so backGraphics and frameGraphics are ready before the
      // constructor runs.
      backBuffer = Image.createImage(130, 140);
      backGraphics = backBuffer.getGraphics();
      frameBuffer = null;
      frameBuffer = Image.createImage(128, 128);
      frameGraphics = frameBuffer.getGraphics();
   }
}
