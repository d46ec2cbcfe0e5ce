/*
 * Drives the game from launch through the sound question and the title to the main menu, then into
 * each main-menu entry, by tapping keys through Phone and waiting on the canvas's public state,
 * menuId, menuCursor and selection fields. Main-menu entries are reached by moving the cursor from
 * entry 1, and up from 1 wraps to 6. Some tests call canvas methods by reflection, and one uses a
 * file record store under a temporary user.home to check what survives a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The screens from the start to the main menu and each one reached from it. */
public class MenuTest {
   @Test
   public void startRunsIntroSplashPagesLoadingThenSoundQuestion() throws Exception {
      Phone phone = Phone.start("memory");
      // Launch passes through state 1, whose progress reaches 19, then state 2 stepping selection
      // to 2, then state 6 on menu 7, the sound question, with barFilled at 31.
      phone.waitFor("state", 1);
      phone.waitFor("progress", 19);
      phone.waitFor("state", 2);
      phone.waitFor("selection", 1);
      phone.waitFor("selection", 2);
      phone.waitFor("state", 6);
      assertEquals(7, phone.get("menuId"));
      assertEquals(31, phone.get("barFilled"));
      assertEquals("Play with sound?", phone.text(0, 32));
      // a jar's compressed stream may give an entry in several reads
      Class<?> game = phone.type("GameCanvas");
      Method open = game.getDeclaredMethod("openResource", String.class);
      Method read = game.getDeclaredMethod("readResource", int.class);
      open.setAccessible(true);
      read.setAccessible(true);
      // The first read takes /d2 whole; the second reads it through a stream that gives at most 16
      // bytes a call, so readResource must keep reading until the entry is full to return the same
      // bytes.
      open.invoke(null, "/d2");
      byte[] whole = (byte[])read.invoke(null, 0);
      open.invoke(null, "/d2");
      InputStream stream = (InputStream)phone.field("GameCanvas", "resourceStream");
      phone.set("GameCanvas", "resourceStream", new FilterInputStream(stream) {
         public int read(byte[] data, int offset, int length) throws IOException {
            return super.read(data, offset, Math.min(length, 16));
         }
      });
      assertArrayEquals(whole, (byte[])read.invoke(null, 0));
      phone.end();
   }

   @Test
   public void soundQuestionNoTurnsSoundOffThenTitleThenMainMenu() throws Exception {
      Phone phone = Phone.start("memory");
      phone.waitFor("menuId", 7);
      // The sound question starts on entry 1; down and pound pick entry 2, which turns sound off
      // and moves to the title, state 5.
      assertEquals(1, phone.get("menuCursor"));
      phone.tap(Phone.DOWN);
      phone.tap(Phone.POUND);
      phone.waitFor("state", 5);
      assertFalse(phone.is("soundEnabled"));
      // Left also leaves the title for the main menu, not only fire.
      phone.tap(Phone.LEFT);
      phone.waitFor("state", 6);
      assertEquals(1, phone.get("menuId"));
      phone.end();
   }

   @Test
   public void soundOnSendsTheGameClipsToThePhoneAudio() throws Exception {
      Phone phone = Phone.start("memory");
      phone.waitFor("menuId", 7);
      // Fire on the preselected entry 1 turns sound on, and 300 ms later a clip is loaded and
      // currentSound is 0.
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 5);
      assertTrue(phone.is("soundEnabled"));
      Thread.sleep(300);
      assertNotNull(phone.field("GameCanvas", "currentClip"));
      assertEquals(0, phone.get("currentSound"));
      // a clip missing from the jar leaves currentSound as it was
      for(int id = 7; id >= 0; --id) {
         // Counting down from 7 makes every call change currentSound from the value the previous
         // one left, the first from 0 to 7.
         phone.type("GameCanvas").getMethod("playSound", int.class).invoke(null, id);
         assertEquals(id, phone.get("currentSound"));
      }

      phone.end();
   }

   @Test
   public void cursorWrapsAndSkipsDisabledEntriesAndStarGoesBack() throws Exception {
      Phone phone = Phone.atMainMenu();
      // Up from entry 1 wraps to 6, and down wraps back to 1.
      phone.tap(Phone.UP);
      assertEquals(6, phone.get("menuCursor"));
      phone.tap(Phone.DOWN);
      assertEquals(1, phone.get("menuCursor"));
      // Key code 53, MIDP's 5, selects like fire and opens the Play menu, menu 2.
      phone.tap(53);
      phone.waitFor("menuId", 2);
      // Continue is disabled while one level is open
      assertEquals(2, phone.get("menuCursor"));
      // Down and up both come back to entry 2, as every other entry of this menu is skipped while
      // one level is open.
      phone.tap(Phone.DOWN);
      assertEquals(2, phone.get("menuCursor"));
      phone.tap(Phone.UP);
      assertEquals(2, phone.get("menuCursor"));
      phone.tap(Phone.STAR);
      phone.waitFor("menuId", 1);
      phone.end();
   }

   @Test
   public void optionsToggleSoundAndHints() throws Exception {
      Phone phone = Phone.atMainMenu();
      // Entry 2 opens the options, menu 3; label 9 reads Sound off, since atMainMenu answered No,
      // and fire flips it to on.
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 3);
      assertEquals("Sound off", label(phone, 9));
      phone.tap(Phone.FIRE);
      assertTrue(phone.is("soundEnabled"));
      assertEquals("Sound on", label(phone, 9));
      phone.tap(Phone.DOWN);
      // Pound selects like fire: on entry 2 it turns hints off, and label 13 follows.
      phone.tap(Phone.POUND);
      assertFalse(phone.is("hintsOn"));
      assertEquals("Hints off", label(phone, 13));
      phone.tap(Phone.STAR);
      phone.waitFor("menuId", 1);
      phone.end();
   }

   private static String label(Phone phone, int label) throws Exception {
      // Calls the canvas's public static getLabel, which gives the text for a label number as the
      // current settings make it.
      return (String)phone.type("GameCanvas").getMethod("getLabel", int.class).invoke(null, label);
   }

   @Test
   public void highScoresShowEachLevelAndStarLeaves() throws Exception {
      Phone phone = Phone.atMainMenu();
      int[] scores = (int[])phone.field("GameCanvas", "highScores");
      // A score of 700 for level 0 gives the screen an entry to show; two downs reach entry 3,
      // which opens state 7.
      scores[0] = 700;
      phone.tap(Phone.DOWN);
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 7);
      phone.tap(Phone.STAR);
      phone.waitFor("state", 6);
      assertEquals(1, phone.get("menuId"));
      phone.end();
   }

   @Test
   public void extrasPagesAreLockedAndPagedAndHelpFollows() throws Exception {
      Phone phone = Phone.atMainMenu();
      // Three downs reach entry 4, the extras menu; its first entry shows pages starting at 62.
      for(int step = 0; step < 3; ++step) {
         phone.tap(Phone.DOWN);
      }
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 4);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 8);
      assertEquals(62, phone.get("selection"));
      // The pages run 62 to 67 and wrap: left from 62 gives 67, right gives 62 and then 63.
      phone.tap(Phone.LEFT);
      assertEquals(67, phone.get("selection"));
      phone.tap(Phone.RIGHT);
      phone.tap(Phone.RIGHT);
      assertEquals(63, phone.get("selection"));
      phone.tap(Phone.STAR);
      phone.waitFor("menuId", 4);
      phone.waitFor("state", 6);
      // The next entry shows help, pages 57 to 61.
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 8);
      assertEquals(57, phone.get("selection"));
      assertEquals(61, phone.get("rangeEnd"));
      phone.end();
   }

   @Test
   public void aboutHasNinePagesTheFirstWithTheManifestVersion() throws Exception {
      Phone phone = Phone.atMainMenu();
      // version holds the value read from the manifest.
      assertEquals("1.0.0", phone.field("GameCanvas", "version"));
      // Two ups from entry 1 go to 6 and then 5, which opens state 10 on page 0.
      phone.tap(Phone.UP);
      phone.tap(Phone.UP);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 10);
      for(int page = 1; page < 9; ++page) {
         phone.tap(Phone.POUND);
         assertEquals(page, phone.get("selection"));
      }
      // Pound after the last page, 8, leaves for the main menu.
      phone.tap(Phone.POUND);
      phone.waitFor("state", 6);
      phone.end();
   }

   @Test
   public void exitAsksAndNoGoesBackAndYesEndsTheMidlet() throws Exception {
      Phone phone = Phone.atMainMenu();
      // Entry 6 asks to exit, menu 6, with entry 2 preselected; fire on it returns to the main
      // menu with the cursor still on 6, so the next fire asks again.
      phone.tap(Phone.UP);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 6);
      assertEquals(2, phone.get("menuCursor"));
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 1);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 6);
      // Up to entry 1 and fire end the game loop, state 0, which is why this test does not call
      // end.
      phone.tap(Phone.UP);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 0);
      Thread.sleep(500);
      // the host forgets a MIDlet once it is destroyed
      assertNull(org.microemu.MIDletBridge.getMIDletContext(phone.midlet));
   }

   @Test
   public void heldCheatOnTheMainMenuOpensEveryLevelAndExtra() throws Exception {
      Phone phone = Phone.atMainMenu();
      // The cheat passes through state 20, opens all 7 levels and sets the low 16 bits of
      // extrasMask, then returns to state 6 on the main menu.
      cheat(phone);
      phone.waitFor("state", 20);
      assertEquals(7, phone.get("unlockedLevels"));
      assertEquals(65535, ((Number)phone.field("GameObject", "extrasMask")).intValue());
      assertEquals(1, phone.get("menuId"));
      phone.waitFor("state", 6);
      // Entered again, the same sequence closes the levels back to 1.
      cheat(phone);
      phone.waitFor("state", 20);
      assertEquals(1, phone.get("unlockedLevels"));
      phone.end();
   }

   /**
    * Holds star, then pound, for 300 ms each, then taps key codes 49 and 51, MIDP's 1 and 3.
    */
   static void cheat(Phone phone) throws Exception {
      phone.hold(Phone.STAR, 300);
      phone.hold(Phone.POUND, 300);
      phone.tap(49);
      phone.tap(51);
   }

   @Test
   public void optionsAreKeptAfterARestart() throws Exception {
      // Points user.home at a new temporary folder so the file record store starts empty; finally
      // puts the old value back.
      String before = Phone.newHome();
      try {
         Phone phone = Phone.atMainMenu("file");
         phone.tap(Phone.DOWN);
         phone.tap(Phone.FIRE);
         phone.waitFor("menuId", 3);
         // Entry 2 of the options turns hints off; end saves, and the restart reads the same file
         // store.
         phone.tap(Phone.DOWN);
         phone.tap(Phone.FIRE);
         assertFalse(phone.is("hintsOn"));
         phone.end();
         phone = Phone.start("file");
         phone.waitFor("menuId", 7);
         assertFalse(phone.is("hintsOn"));
         // the saved sound setting (off) preselects No
         assertEquals(2, phone.get("menuCursor"));
         phone.end();
      } finally {
         System.setProperty("user.home", before);
      }
   }
}
