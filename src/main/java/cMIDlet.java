/*
 * Keeps the one MIDlet and its canvas in static fields; the first startApp builds the canvas,
 * later ones resume it, and pause and destroy pass to it.
 */
import javax.microedition.midlet.MIDlet;

public final class cMIDlet extends MIDlet {
   public static cMIDlet instance;
   public static GameCanvas canvas;

   public cMIDlet() {
      instance = this;
   }

   public final void startApp() {
      if (canvas == null) {
         canvas = new GameCanvas();
      } else {
         canvas.resume();
      }
   }

   public final void pauseApp() {
      canvas.pause();
   }

   public final void destroyApp(boolean unconditional) {
      canvas.release();
      this.notifyDestroyed();
   }
}
