/*
 * Plays levels through Phone and checks the player's moves, collisions and tiles, and the screens
 * around play: story pages, the level list, the level screen, the pause menu, death and retry, and
 * the level end with results and unlocks. Play is state 16, the pause menu state 17, the level end
 * pages state 18 and the results state 19, as the waits show. Distances go through Phone.world, so
 * world(15) is 15*8/5 = 24 shifted left 8, giving 6144. The last test uses a file record store
 * under a temporary user.home to check what a restart keeps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** A level in play: the player, the level flow around it, and the screens it opens. */
public class PlayTest {
   @Test
   public void newGameShowsTheStoryThenTheLevelScreenThenPlay() throws Exception {
      Phone phone = Phone.atMainMenu();
      // With only level 0 open the Play menu starts on entry 2, a new game, which shows five story
      // pages, 0 to 4, each left with fire, before level 0's screen.
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 2);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 12);
      for(int page = 0; page < 5; ++page) {
         assertEquals(page, phone.get("selection"));
         phone.tap(Phone.FIRE);
      }
      phone.waitForLevelScreen();
      assertEquals(0, phone.get("currentLevel"));
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 16);
      phone.end();
   }

   @Test
   public void levelListWrapsOverTheOpenLevelsOnly() throws Exception {
      Phone phone = Phone.atMainMenu();
      // With three levels open, entry 3 of the Play menu lists them in state 11; up from level 0
      // wraps to 2, down wraps back to 0, and one more down picks level 1.
      phone.set("GameCanvas", "unlockedLevels", 3);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 2);
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 11);
      phone.tap(Phone.UP);
      assertEquals(2, phone.get("tempLevel"));
      phone.tap(Phone.DOWN);
      assertEquals(0, phone.get("tempLevel"));
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 15);
      assertEquals(1, phone.get("currentLevel"));
      phone.end();
   }

   @Test
   public void continueStartsTheSavedLevel() throws Exception {
      Phone phone = Phone.atMainMenu();
      // Two open levels with level 1 current enable Continue, so the Play menu starts on entry 1
      // and fire goes straight to level 1's screen.
      phone.set("GameCanvas", "unlockedLevels", 2);
      phone.set("GameCanvas", "currentLevel", 1);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 2);
      assertEquals(1, phone.get("menuCursor"));
      phone.tap(Phone.FIRE);
      phone.waitForLevelScreen();
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 16);
      assertEquals(1, phone.get("levelIndex"));
      phone.end();
   }

   @Test
   public void playerWalksJumpsHigherOnADoubleTapRollsSwingsAndSlowsTime() throws Exception {
      Phone phone = Phone.playLevel(0);
      int x = phone.playerInt("x");
      // y grows downward, so a jump's height is the floor minus the least y it reaches.
      phone.hold(Phone.RIGHT, 400);
      assertTrue(phone.playerInt("x") > x);
      int floor = phone.playerInt("y");
      int jump = peak(phone, false);
      int highJump = peak(phone, true);
      // A plain jump must rise more than world(10) = 4096, and a double tap on up must rise more
      // than world(5) = 2048 further.
      assertTrue(floor - jump > Phone.world(10));
      assertTrue(floor - highJump > floor - jump + Phone.world(5));
      // A tap and then a held press of right, a double tap, puts the player in state 2 within two
      // frames.
      phone.tap(Phone.RIGHT);
      phone.key("keyPressed", Phone.RIGHT);
      phone.frames(2);
      assertEquals(2, phone.playerInt("state"));
      phone.key("keyReleased", Phone.RIGHT);
      // A swing at 60 tags nothing and leaves sand at 25; key 48, MIDP's 0, then sets frameDelay
      // to 2 and uses all the sand.
      phone.place(60, 90, false);
      phone.tap(Phone.FIRE);
      assertEquals(0, phone.get("taggedCount"));
      assertEquals(25, KindsTest.sand(phone));
      phone.tap(48);
      assertEquals(2, phone.get("frameDelay"));
      assertEquals(0, KindsTest.sand(phone));
      phone.end();
   }

   /** The highest point (least y) of a jump, or of a double tap up. */
   private static int peak(Phone phone, boolean twice) throws Exception {
      phone.waitFor("tapState", phone.get("tapState"));
      // least starts at the resting y ten frames on, so a jump that never rises returns the floor.
      phone.frames(10);
      int least = phone.playerInt("y");
      phone.tap(Phone.UP);
      if (twice) {
         phone.tap(Phone.UP);
      }
      // Samples y once a frame for 30 frames; the least value is the highest point reached.
      for(int frame = 0; frame < 30; ++frame) {
         least = Math.min(least, phone.playerInt("y"));
         phone.frames(1);
      }
      // Fifteen more frames let the jump end before the caller reads the floor or jumps again.
      phone.frames(15);
      return least;
   }

   @Test
   public void playerLandsOnSolidTilesAndIsBlockedByThem() throws Exception {
      Phone phone = Phone.playLevel(0);
      // Dropped from 40 at 95 the player lands at world(80) = 32768; dropped from 60 at 75 it
      // lands at world(90) = 36864.
      phone.place(95, 40, false);
      phone.frames(20);
      assertEquals(Phone.world(80), phone.playerInt("y"));
      phone.place(75, 60, false);
      phone.frames(20);
      assertEquals(Phone.world(90), phone.playerInt("y"));
      // Holding right is stopped by a wall, leaving x at least world(4) = 1536 short of world(90).
      phone.hold(Phone.RIGHT, 500);
      assertTrue(phone.playerInt("x") + Phone.world(4) <= Phone.world(90));
      // up replaces the held walk, and the jump keeps its speed over the wall
      phone.key("keyPressed", Phone.RIGHT);
      phone.frames(3);
      phone.key("keyPressed", Phone.UP);
      phone.frames(2);
      phone.key("keyReleased", Phone.UP);
      phone.key("keyReleased", Phone.RIGHT);
      phone.frames(20);
      // The jump carries the player past world(100), over the wall.
      assertTrue(phone.playerInt("x") > Phone.world(100));
      phone.end();
   }

   @Test
   public void tilesNumbered128AndUpAreDrawn() throws Exception {
      Phone phone = Phone.playLevel(0);
      // (byte)200 is -56, so drawing these tiles needs the map byte read as unsigned to reach
      // tileTable[200].
      Arrays.fill((byte[])phone.field("GameCanvas", "tileMap"), (byte)200);
      ((short[])phone.field("GameCanvas", "tileTable"))[200] = 4;
      // Resetting tileImageIndex to -1 and asking for a redraw makes the next paints pick the tile
      // image again; the table's 4 must lead to image 1.
      phone.set("GameCanvas", "tileImageIndex", -1);
      phone.set("GameCanvas", "redrawTiles", true);
      phone.frames(2);
      assertEquals(1, phone.get("tileImageIndex"));
      phone.end();
   }

   @Test
   public void hintShowsOnlyWithHintsOnAndPauseOptionsTurnThemOff() throws Exception {
      Phone phone = Phone.playLevel(0);
      phone.frames(3);
      // With hints on, hint 0 shows three frames into level 0.
      assertEquals(0, phone.get("hintId"));
      phone.tap(Phone.POUND);
      phone.waitFor("state", 17);
      // Pound opens the pause menu, menu 5; its entry 2 opens the same options menu, where entry 2
      // turns hints off.
      assertEquals(5, phone.get("menuId"));
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 3);
      phone.tap(Phone.DOWN);
      phone.tap(Phone.FIRE);
      assertFalse(phone.is("hintsOn"));
      // Star leaves the options for the pause menu, and star again resumes play, where no hint
      // shows.
      phone.tap(Phone.STAR);
      phone.waitFor("menuId", 5);
      phone.tap(Phone.STAR);
      phone.waitFor("state", 16);
      phone.frames(3);
      assertEquals(-1, phone.get("hintId"));
      phone.end();
   }

   @Test
   public void dyingInThePitRetriesFromTheCheckpointOrQuitsWithAMessage() throws Exception {
      Phone phone = Phone.playLevel(0);
      // Falling from 80 at 150 into the pit gives player state 9 and gameOver 1; pound retries
      // from world(15) = 6144 and adds a penalty.
      phone.place(150, 80, false);
      phone.waitFor("gameOver", 1);
      assertEquals(9, phone.playerInt("state"));
      phone.tap(Phone.POUND);
      phone.waitFor("gameOver", 0);
      assertEquals(1, phone.get("penalties"));
      assertEquals(Phone.world(15), phone.playerInt("x"));
      // Standing at 175 sets hudValue to 0, and the next retry starts there, at world(170) =
      // 69632, with full health.
      phone.place(175, 90, false);
      phone.frames(3);
      assertEquals(0, phone.get("hudValue"));
      phone.place(150, 80, false);
      phone.waitFor("gameOver", 1);
      phone.tap(Phone.POUND);
      phone.waitFor("gameOver", 0);
      assertEquals(2, phone.get("penalties"));
      assertEquals(Phone.world(170), phone.playerInt("x"));
      assertEquals(100, phone.playerInt("health"));
      phone.place(150, 80, false);
      phone.waitFor("gameOver", 1);
      // Star quits instead: state 20 leads to state 6 within 5 seconds, on the Play menu.
      phone.tap(Phone.STAR);
      phone.waitFor("state", 20);
      assertEquals(6, phone.get("nextState"));
      phone.waitFor("state", 6, 5000);
      assertEquals(2, phone.get("menuId"));
      phone.end();
   }

   @Test
   public void pauseMenuOpensOnPoundAndOnLosingTheScreenAndEachEntryWorks() throws Exception {
      Phone phone = Phone.playLevel(0);
      phone.tap(Phone.POUND);
      phone.waitFor("state", 17);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 16);
      // Pausing and restarting the MIDlet from the host, as when the screen is lost, reopens the
      // pause menu.
      org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
      org.microemu.MIDletBridge.getMIDletAccess(phone.midlet).startApp();
      phone.waitFor("state", 17);
      assertEquals(5, phone.get("menuId"));
      // Entry 3 of the pause menu shows help from page 57; star returns to the pause menu with the
      // cursor kept on 3.
      for(int step = 0; step < 2; ++step) {
         phone.tap(Phone.DOWN);
      }
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 8);
      assertEquals(57, phone.get("selection"));
      phone.tap(Phone.STAR);
      phone.waitFor("state", 17);
      // The player is moved away so that entry 4 can be seen to put it back at the checkpoint,
      // world(15).
      phone.place(100, 90, false);
      phone.tap(Phone.DOWN);
      assertEquals(4, phone.get("menuCursor"));
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 16);
      phone.frames(2);
      assertEquals(Phone.world(15), phone.playerInt("x"));
      phone.tap(Phone.POUND);
      phone.waitFor("state", 17);
      // Four downs from entry 1 reach the entry that quits to the Play menu, where fire continues
      // the level.
      for(int step = 0; step < 4; ++step) {
         phone.tap(Phone.DOWN);
      }
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 6);
      assertEquals(2, phone.get("menuId"));
      phone.tap(Phone.FIRE);
      phone.waitForLevelScreen();
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 16);
      phone.tap(Phone.POUND);
      phone.waitFor("state", 17);
      // Up then fire opens the exit question, menu 6.
      phone.tap(Phone.UP);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 6);
      phone.end();
   }

   @Test
   public void clearingALevelShowsPagesResultsAndTheUnlockPageThenTheNextLevel() throws Exception {
      Phone phone = Phone.playLevel(0);
      // Reaching 340 ends level 0: four pages in state 18, numbered by sequenceIndex 0 to 3, each
      // waiting for fire.
      phone.place(340, 90, false);
      phone.waitFor("state", 18);
      for(int page = 0; page < 4; ++page) {
         phone.frames(3);
         assertEquals(page, phone.get("sequenceIndex"));
         phone.tap(Phone.FIRE);
      }
      phone.waitFor("state", 19);
      phone.frames(2);
      // The results record the score as level 0's high score and flag it as new.
      assertTrue(phone.get("score") > 0);
      assertTrue(phone.is("newRecord"));
      assertEquals(phone.get("score"), ((int[])phone.field("GameCanvas", "highScores"))[0]);
      // Fire shows the unlock page, state 8 with pages up to 62, with bit 0 of extrasMask set; the
      // next fire goes to level 1's screen.
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 8);
      assertEquals(62, phone.get("rangeEnd"));
      assertEquals(1, ((Number)phone.field("GameObject", "extrasMask")).intValue() & 1);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 15);
      assertEquals(1, phone.get("currentLevel"));
      phone.end();
   }

   @Test
   public void clearingTheLastLevelShowsTheClosingMessageThenTheMainMenu() throws Exception {
      Phone phone = Phone.playLevel(6);
      // The last level ends at 460 with three pages; fire on its results shows state 13 on menu 1,
      // and the next fire returns to the main menu.
      phone.place(460, 90, false);
      phone.waitFor("state", 18);
      for(int page = 0; page < 3; ++page) {
         phone.frames(3);
         phone.tap(Phone.FIRE);
      }
      phone.waitFor("state", 19);
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 13);
      assertEquals(1, phone.get("menuId"));
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 6);
      phone.end();
   }

   @Test
   public void cheatsInPlayRefillOnHeldStarAndEndTheLevelOnNine() throws Exception {
      Phone phone = Phone.atMainMenu();
      MenuTest.cheat(phone);
      phone.waitFor("state", 6, 5000);
      phone.tap(Phone.FIRE);
      phone.waitFor("menuId", 2);
      phone.tap(Phone.FIRE);
      phone.waitForLevelScreen();
      phone.tap(Phone.FIRE);
      phone.waitFor("state", 16);
      // With health dropped to 30, holding star refills health and sand to 100; key 57, MIDP's 9,
      // then ends the level.
      phone.player().getClass().getField("health").setInt(phone.player(), 30);
      phone.hold(Phone.STAR, 300);
      assertEquals(100, phone.playerInt("health"));
      assertEquals(100, KindsTest.sand(phone));
      phone.tap(57);
      phone.waitFor("state", 18);
      phone.end();
   }

   @Test
   public void openLevelsCurrentLevelAndHighScoresAreKeptAfterARestart() throws Exception {
      // Points user.home at an empty temporary folder so the file record store starts empty;
      // finally puts it back.
      String before = Phone.newHome();
      try {
         Phone phone = Phone.atMainMenu("file");
         phone.tap(Phone.FIRE);
         phone.waitFor("menuId", 2);
         phone.tap(Phone.FIRE);
         phone.waitFor("state", 12);
         for(int page = 0; page < 5; ++page) {
            phone.tap(Phone.FIRE);
         }
         phone.waitForLevelScreen();
         phone.tap(Phone.FIRE);
         phone.waitFor("state", 16);
         phone.place(340, 90, false);
         phone.waitFor("state", 18);
         // Taps fire until the level end pages are passed, however many there are.
         while(phone.get("state") == 18) {
            phone.tap(Phone.FIRE);
         }
         phone.waitFor("state", 19);
         int score = phone.get("score");
         phone.tap(Phone.FIRE);
         phone.waitFor("state", 8);
         phone.tap(Phone.FIRE);
         phone.waitFor("state", 15);
         // Three frames on level 1's screen before end, which saves; the restart must then read
         // two open levels, level 1 current and the recorded score.
         phone.frames(3);
         phone.end();
         phone = Phone.start("file");
         phone.waitFor("menuId", 7);
         assertEquals(2, phone.get("unlockedLevels"));
         assertEquals(1, phone.get("currentLevel"));
         assertEquals(score, ((int[])phone.field("GameCanvas", "highScores"))[0]);
         phone.end();
      } finally {
         System.setProperty("user.home", before);
      }
   }
}
