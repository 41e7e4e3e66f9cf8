import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.Assert.fail;

/**
 * Starts FlyMeMidlet in headless MicroEmulator and plays it by key presses, as a player does.
 * Surefire gives every test class a JVM of its own, so each class starts the game once. The frame
 * delay is kept short so that the loop runs many times faster than on a phone.
 */
final class Session {

   interface Check {
      boolean ok() throws Exception;
   }

   static GameCanvas game;
   /**
    * While set, the ship gets its lives back as the tests wait, so that play goes on for tests that
    * are not about dying.
    */
   static boolean keepAlive = true;


   static void start() throws Exception {
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "FlyMeMidlet"});
      waitFor("the canvas", new Check() {
         public boolean ok() {
            return GameCanvas.instance != null;
         }
      });
      game = GameCanvas.instance;
   }

   static Object get(String name) throws Exception {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      return field.get(game);
   }

   static void set(String name, Object value) throws Exception {
      Field field = GameCanvas.class.getDeclaredField(name);
      field.setAccessible(true);
      field.set(game, value);
   }

   static Object call(String name) throws Exception {
      Method method = GameCanvas.class.getDeclaredMethod(name);
      method.setAccessible(true);
      return method.invoke(game);
   }

   /**
    * The colour of one pixel of the screen as the game paints it now.
    */
   static int pixel(int x, int y) throws Exception {
      javax.microedition.lcdui.Image screen = javax.microedition.lcdui.Image.createImage(240, 320);
      Method paint = GameCanvas.class.getDeclaredMethod("paint", new Class[] {javax.microedition.lcdui.Graphics.class});
      paint.setAccessible(true);
      paint.invoke(game, new Object[] {screen.getGraphics()});
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0];
   }

   /**
    * A private field of any object, such as a BattleScene's strength.
    */
   static Object field(Object owner, String name) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
   }

   static void setField(Object owner, String name, Object value) throws Exception {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      field.set(owner, value);
   }

   static int state() throws Exception {
      return ((Byte) get("state")).intValue();
   }

   static int sub() throws Exception {
      return ((Byte) get("subState")).intValue();
   }

   static boolean at(int state, int sub) throws Exception {
      return state() == state && sub() == sub;
   }

   static void press(int key) throws Exception {
      game.keyPressed(key);
      game.keyReleased(key);
      Thread.sleep(30);
   }

   /**
    * Polls until the check holds, for up to 60 seconds of the sped-up game.
    */
   static void waitFor(String what, Check check) throws Exception {
      long end = System.currentTimeMillis() + 60000;
      while (System.currentTimeMillis() < end) {
         if (game != null) {
            set("frameDelay", Long.valueOf(15));
            if (keepAlive && game.hero != null && game.hero.lives < 2) {
               game.hero.lives = 2;
            }
         }
         if (check.ok()) {
            return;
         }
         Thread.sleep(5);
      }
      fail("waited in vain for " + what);
   }

   static void waitAt(final int state, final int sub) throws Exception {
      waitFor("state " + state + "/" + sub, new Check() {
         public boolean ok() throws Exception {
            return at(state, sub);
         }
      });
   }

   /**
    * Answers the music prompt with no, skips the intro with 0 and waits for the main menu.
    */
   static void toMenu() throws Exception {
      start();
      waitFor("the music prompt", new Check() {
         public boolean ok() throws Exception {
            return ((Boolean) get("canInput")).booleanValue() && !((Boolean) get("canUpdate")).booleanValue();
         }
      });
      press(-7);
      waitAt(2, 32);
      press(48);
      waitAt(2, 23);
   }

   static int ticks() throws Exception {
      return ((Integer) get("elapsedTicks")).intValue();
   }

   /**
    * Jumps the level clock to just before the boss and, once the boss fights, leaves it one
    * point of strength, so that the next hit beats it.
    */
   static void beatBoss() throws Exception {
      set("elapsedTicks", Integer.valueOf(2190));
      waitFor("the boss fighting", new Check() {
         public boolean ok() throws Exception {
            return at(3, 35) && game.battle != null && game.battle.mode == 1;
         }
      });
      setField(game.battle, "strength", Integer.valueOf(1));
   }

   /**
    * From play, through the pause menu and its question, back to the main menu.
    */
   static void quitToMenu() throws Exception {
      press(-6);
      press(-2);
      press(-6);
      waitAt(3, 40);
      press(-6);
      waitAt(2, 23);
   }

   /**
    * Starts the game and flies the given plane into level 1.
    */
   static GameCanvas play(int plane) throws Exception {
      toMenu();
      newGame(plane);
      return game;
   }

   /**
    * From the main menu: new game with the given plane, through the controls page and the level
    * card into play.
    */
   static void newGame(int plane) throws Exception {
      press(-6);
      waitAt(2, 24);
      for (int i = 0; i < plane; ++i) {
         press(-4);
      }
      press(-6);
      waitAt(2, 29);
      press(-6);
      waitAt(3, 100);
      press(-6);
      waitAt(3, 33);
   }
}
