/*
 * Plays short scenes on levels 0 to 4 through the Phone helper and checks how each kind of level
 * object changes the game's public static fields and the player. Each test starts a level with
 * Phone.playLevel, moves the player with place, lets frames run, then reads counters, the
 * inventory and object states by reflection, and ends the game. Positions are script pixels that
 * Phone.world turns into world units, so world(282) is 282*8/5 = 451, shifted left 8, giving
 * 115456.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** Each kind of object in the levels the game loads, and the rules they rest on. */
public class KindsTest {
   /**
    * The shared inventory array of the GameObject class; slot 0 is the one these tests fill and
    * empty.
    */
   static int[] inventory(Phone phone) throws Exception {
      return (int[])phone.field("GameObject", "inventory");
   }

   /**
    * Reads entry 5 of the player's public stats array; these tests call that value sand, and
    * PlayTest reads it the same way.
    */
   static int sand(Phone phone) throws Exception {
      return ((int[])phone.player().getClass().getField("stats").get(phone.player()))[5];
   }

   @Test
   public void enemyIsDefeatedAfterItsHitsAndCountsAndFillsSand() throws Exception {
      Phone phone = Phone.playLevel(0);
      assertEquals(1, phone.get("trackedCount"));
      // The first hit at 106 leaves the enemy tracked; a second hit six frames later removes it,
      // counts it as defeated and sets sand to 20.
      phone.place(106, 90, false);
      phone.tap(Phone.FIRE);
      assertEquals(1, phone.get("trackedCount"));
      phone.frames(6);
      phone.place(106, 90, false);
      phone.tap(Phone.FIRE);
      assertEquals(0, phone.get("trackedCount"));
      assertEquals(1, phone.get("enemiesDefeated"));
      assertEquals(20, sand(phone));
      phone.end();
   }

   @Test
   public void enemyTouchCostsHealth() throws Exception {
      // Touching the enemy from 112, facing left, costs 10 of the starting 100 health within three
      // frames.
      Phone phone = Phone.playLevel(0);
      phone.place(112, 90, true);
      phone.frames(3);
      assertEquals(90, phone.playerInt("health"));
      phone.end();
   }

   @Test
   public void bonusScoresAndAnItemGoesIntoTheInventory() throws Exception {
      Phone phone = Phone.playLevel(0);
      // The bonus at 52 raises bonusCount and hudValue to 1; the item at 124 then stores 2 in slot
      // 0, records slot 0 as lastSlot, brings hudValue to 5 and leaves no type-6 object in the
      // level.
      phone.place(52, 90, false);
      phone.frames(3);
      assertEquals(1, phone.get("bonusCount"));
      assertEquals(1, phone.get("hudValue"));
      phone.place(124, 90, false);
      phone.frames(3);
      assertEquals(2, inventory(phone)[0]);
      assertEquals(0, ((Number)phone.field("GameObject", "lastSlot")).intValue());
      assertEquals(5, phone.get("hudValue"));
      assertTrue(phone.objects(6).isEmpty());
      phone.end();
   }

   @Test
   public void closedGateBlocksUntilItsEventZoneOpensItWithTheCameraCue() throws Exception {
      Phone phone = Phone.playLevel(0);
      // The first object of type 131080 is taken as the level's only gate; its state is 0 while
      // closed and 1 once open.
      Object gate = phone.objects(131080).get(0);
      phone.place(270, 90, false);
      // Holding right from 270 must stop short of world(282) while the gate is closed.
      phone.hold(Phone.RIGHT, 600);
      assertTrue(phone.playerInt("x") < Phone.world(282));
      assertEquals(3, phone.get("hudValue"));
      // Standing at 214 enters the event zone: the gate opens, the camera turns to the type-524306
      // object and the panel shows; 25 frames later the camera target is cleared.
      phone.place(214, 90, false);
      phone.frames(2);
      assertEquals(1, Phone.intOf(gate, "state"));
      assertSame(phone.objects(524306).get(0), phone.field("GameCanvas", "cameraTarget"));
      assertTrue(phone.get("panelState") > 0);
      phone.frames(25);
      assertNull(phone.field("GameCanvas", "cameraTarget"));
      phone.place(270, 90, false);
      // With the gate open, the same walk passes world(290).
      phone.hold(Phone.RIGHT, 600);
      assertTrue(phone.playerInt("x") > Phone.world(290));
      phone.end();
   }

   @Test
   public void itemOpensItsGateAndEmptiesItsSlot() throws Exception {
      Phone phone = Phone.playLevel(1);
      // Level 1's gate stays closed when walked into with slot 0 empty; the item at 64 then puts 4
      // in slot 0.
      Object gate = phone.objects(131080).get(0);
      phone.place(190, 90, false);
      phone.hold(Phone.RIGHT, 400);
      assertEquals(0, Phone.intOf(gate, "state"));
      assertEquals(3, phone.get("hudValue"));
      phone.place(64, 90, false);
      phone.frames(3);
      assertEquals(4, inventory(phone)[0]);
      phone.place(190, 90, false);
      // Walking into the gate with the item opens it, empties slot 0 and lowers hudValue from 3 to
      // 2.
      phone.hold(Phone.RIGHT, 400);
      assertEquals(1, Phone.intOf(gate, "state"));
      assertEquals(0, inventory(phone)[0]);
      assertEquals(2, phone.get("hudValue"));
      phone.end();
   }

   @Test
   public void timerClosesItsGateAgainAfterAWhile() throws Exception {
      Phone phone = Phone.playLevel(2);
      Object gate = phone.objects(131080).get(0);
      // Stepping on 154 opens the gate; it is still open 42 frames on and closed 67 frames on, so
      // it shuts between those counts.
      phone.place(154, 90, false);
      phone.frames(2);
      assertEquals(1, Phone.intOf(gate, "state"));
      phone.frames(40);
      assertEquals(1, Phone.intOf(gate, "state"));
      phone.frames(25);
      assertEquals(0, Phone.intOf(gate, "state"));
      phone.end();
   }

   @Test
   public void trapFiresProjectilesThatHurt() throws Exception {
      Phone phone = Phone.playLevel(3);
      phone.place(200, 90, false);
      long end = System.currentTimeMillis() + 8000;
      // The player is put back at 200 each frame so it stays in the trap's line of fire; the loop
      // stops at the first health change or after 8 seconds, and that change must take health from
      // 100 to 80.
      while(phone.playerInt("health") == 100 && System.currentTimeMillis() < end) {
         phone.place(200, 90, false);
         phone.frames(1);
      }
      assertEquals(80, phone.playerInt("health"));
      phone.end();
   }

   @Test
   public void spawnerBringsEnemiesUpToItsCount() throws Exception {
      Phone phone = Phone.playLevel(4);
      // Level 4 starts with no tracked enemies; with the player at 200 the spawner adds one within
      // 60 frames and a second within 180.
      assertEquals(0, phone.get("trackedCount"));
      phone.place(200, 90, false);
      phone.frames(60);
      assertEquals(1, phone.get("trackedCount"));
      phone.frames(120);
      assertEquals(2, phone.get("trackedCount"));
      phone.end();
   }

   @Test
   public void decorationLoopsItsFramesInFront() throws Exception {
      Phone phone = Phone.playLevel(0);
      // The first front object is a type-9 decoration; settle waits out a whole paint, so two
      // reads one paint apart must see different frame indexes.
      Object decoration = ((Object[])phone.field("GameCanvas", "frontObjects"))[0];
      assertEquals(9, Phone.intOf(decoration, "type"));
      phone.settle();
      int frame = Phone.intOf(decoration, "frameIndex");
      phone.settle();
      assertTrue(frame != Phone.intOf(decoration, "frameIndex"));
      phone.end();
   }

   @Test
   public void restartFromTheCheckpointKeepsRemovedObjectsGoneAndOpenedGatesOpen() throws Exception {
      Phone phone = Phone.playLevel(0);
      // Takes the bonus at 52 and opens the gate at 214 before reaching 315, then takes the item
      // at 124 and falls into the pit.
      phone.place(52, 90, false);
      phone.frames(2);
      phone.place(214, 90, false);
      // the camera cue holds the camera on the gate for a while
      phone.frames(25);
      phone.place(315, 90, false);
      phone.frames(2);
      phone.place(124, 90, false);
      phone.frames(4);
      assertEquals(2, inventory(phone)[0]);
      phone.place(150, 80, false);
      phone.waitFor("gameOver", 1);
      phone.tap(Phone.POUND);
      phone.waitFor("gameOver", 0);
      // The retry puts the player at world(310) = 496 << 8 = 126976, the checkpoint passed at 315.
      assertEquals(Phone.world(310), phone.playerInt("x"));
      // The bonus taken before the checkpoint stays gone, while the item taken after it is back
      // with params[0] of 2 and slot 0 is emptied again.
      List<Object> pickups = phone.objects(6);
      assertEquals(1, pickups.size());
      assertEquals(2, ((int[])pickups.get(0).getClass().getField("params").get(pickups.get(0)))[0]);
      assertEquals(0, inventory(phone)[0]);
      // The gate opened before the checkpoint stays open.
      assertEquals(1, Phone.intOf(phone.objects(131080).get(0), "state"));
      phone.end();
   }
}
