import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the GameCanvas, shows it and runs its game loop on a thread of its own.
 */
public final class FlyMeMidlet extends MIDlet {
   static FlyMeMidlet instance = null;
   private GameCanvas canvas = null;


   public FlyMeMidlet() {
      instance = this;
   }

   protected final void startApp() {
      // startApp runs again after a pause; the canvas and its thread are made only once.
      if (this.canvas == null) {
         this.canvas = new GameCanvas();
         Display.getDisplay(this).setCurrent(this.canvas);
         new Thread(this.canvas).start();
      } else {
         Display.getDisplay(this).setCurrent(this.canvas);
      }
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp(boolean unconditional) {
      if (this.canvas != null) {
         this.canvas.stop();
      }
   }

   static void exitApp() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
