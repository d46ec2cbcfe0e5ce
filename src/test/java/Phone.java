import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in the phone host's headless mode and presses keys on its canvas. The host loads
 * the game's classes through its own class loader, so they are reached by reflection.
 */
public final class Phone {
   public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, POUND = 35;
   public final MIDlet midlet;
   public final ClassLoader loader;
   public final Object canvas;

   private Phone(MIDlet midlet) throws Exception {
      this.midlet = midlet;
      this.loader = midlet.getClass().getClassLoader();
      Object made = null;
      while(made == null) {
         Thread.sleep(50);
         made = type("cMIDlet").getField("canvas").get(null);
      }
      this.canvas = made;
   }

   /** A new game with the record store kept in memory ("memory") or in user.home ("file"). */
   public static Phone start(String rms) throws Exception {
      MIDlet before = MIDletBridge.getCurrentMIDlet();
      Headless.main(new String[]{"--rms", rms, "cMIDlet"});
      long end = System.currentTimeMillis() + 10000;
      while(MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not start");
         }
         Thread.sleep(20);
      }
      return new Phone(MIDletBridge.getCurrentMIDlet());
   }

   /** A new game at the sound question, answered with sound off; then at the main menu. */
   public static Phone atMainMenu() throws Exception {
      return atMainMenu("memory");
   }

   public static Phone atMainMenu(String rms) throws Exception {
      Phone phone = start(rms);
      phone.waitFor("menuId", 7);
      phone.tap(DOWN);
      phone.tap(FIRE);
      phone.waitFor("state", 5);
      phone.tap(FIRE);
      phone.waitFor("menuId", 1);
      return phone;
   }

   /** Points user.home, where the host keeps a file record store, at a new folder; returns the old. */
   public static String newHome() throws Exception {
      String before = System.getProperty("user.home");
      System.setProperty("user.home", java.nio.file.Files.createTempDirectory("home").toString());
      return before;
   }

   /** A new game in play on a level (0 to 6), started through Play > Continue. */
   public static Phone playLevel(int level) throws Exception {
      Phone phone = atMainMenu();
      phone.set("GameCanvas", "unlockedLevels", 7);
      phone.set("GameCanvas", "currentLevel", level);
      phone.tap(FIRE);
      phone.waitFor("menuId", 2);
      phone.tap(FIRE);
      phone.waitForLevelScreen();
      phone.tap(FIRE);
      phone.waitFor("state", 16);
      return phone;
   }

   /** Script px (10 px a tile) in the game's world units. */
   public static int world(int scriptPx) {
      return scriptPx * 8 / 5 << 8;
   }

   /**
    * Waits in play for the next frame's paint to end, so what it did can be read before the next
    * one. elapsedTicks steps in every paint of play.
    */
   public void settle() throws Exception {
      int ticks = get("elapsedTicks");
      while(get("elapsedTicks") == ticks || is("painting")) {
         Thread.sleep(1);
      }
   }

   /** Puts the player at x, y in script px, standing on y, outside a paint that would undo it. */
   public void place(int x, int y, boolean left) throws Exception {
      while(is("painting")) {
         Thread.sleep(1);
      }

      Object player = player();
      player.getClass().getMethod("place", int.class, int.class, boolean.class).invoke(player, world(x), world(y), left);
   }

   /** The objects of one main-list type now in the level. */
   public java.util.List<Object> objects(int type) throws Exception {
      java.util.List<Object> found = new java.util.ArrayList<Object>();
      Object[] objects = (Object[])field("GameCanvas", "objects");
      for(int index = 0; index < get("objectCount"); ++index) {
         if (objects[index].getClass().getField("type").getInt(objects[index]) == type) {
            found.add(objects[index]);
         }
      }
      return found;
   }

   public static int intOf(Object object, String name) throws Exception {
      return object.getClass().getField(name).getInt(object);
   }

   public void frames(int count) throws Exception {
      int end = get("frameCounter") + count;
      while(get("frameCounter") < end) {
         Thread.sleep(10);
      }
   }

   public Class<?> type(String name) throws Exception {
      return Class.forName(name, true, loader);
   }

   public Object field(String type, String name) throws Exception {
      return type(type).getField(name).get(null);
   }

   public int get(String name) throws Exception {
      return ((Number)field("GameCanvas", name)).intValue();
   }

   public boolean is(String name) throws Exception {
      return (Boolean)field("GameCanvas", name);
   }

   public void set(String type, String name, Object value) throws Exception {
      type(type).getField(name).set(null, value);
   }

   public Object player() throws Exception {
      return field("GameCanvas", "player");
   }

   public int playerInt(String name) throws Exception {
      Object player = player();
      return player.getClass().getField(name).getInt(player);
   }

   public String text(int table, int index) throws Exception {
      return (String)type("GameCanvas").getMethod("text", int.class, int.class).invoke(null, table, index);
   }

   public void key(String method, int code) throws Exception {
      Method key = canvas.getClass().getMethod(method, int.class);
      key.invoke(canvas, code);
   }

   /** Waits out the input lock, then presses and lets go of a key across a few frames. */
   public void tap(int code) throws Exception {
      waitFor("inputLock", 0);
      key("keyPressed", code);
      Thread.sleep(150);
      key("keyReleased", code);
      Thread.sleep(150);
   }

   /** Holds a key down for the given time, as the host does: one press, then repeats. */
   public void hold(int code, long millis) throws Exception {
      waitFor("inputLock", 0);
      key("keyPressed", code);
      for(long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
         Thread.sleep(40);
         key("keyRepeated", code);
      }
      Thread.sleep(100);
      key("keyReleased", code);
      Thread.sleep(100);
   }

   /** Waits until the level screen has loaded its level and shows its prompt. */
   public void waitForLevelScreen() throws Exception {
      waitFor("state", 15);
      while(get("stateTimer") < 3) {
         Thread.sleep(10);
      }
   }

   public void waitFor(String name, int value) throws Exception {
      waitFor(name, value, 20000);
   }

   public void waitFor(String name, int value, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while(get(name) != value) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError(name + " stayed " + get(name) + ", not " + value);
         }
         Thread.sleep(10);
      }
   }

   /** Ends the game's loop, which saves and destroys the MIDlet. */
   public void end() throws Exception {
      set("GameCanvas", "state", 0);
      Thread.sleep(300);
   }
}
