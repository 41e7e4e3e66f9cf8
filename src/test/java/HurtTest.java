/*
 * Checks the pause menu and taking damage, in name order, on one level-1 game. Test a walks the
 * pause menu through help at 3/39, the sound toggle, and the quit question at 3/40, whose back key
 * returns to play. It then checks that no ticks passed, and ends paused by hideNotify. Test b
 * resumes with -7, turns keepAlive off and waits for hits to cost a life.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The pause menu in play, and enemy shots that cost health and then a life.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HurtTest {

   private static GameCanvas game;

   @BeforeClass
   public static void play() throws Exception {
      game = Session.play(0);
   }

   @Test
   public void a_thePauseMenu() throws Exception {
      // The play substate, kept so that leaving help can be checked to return to it.
      int playing = Session.sub();
      Session.press(-6);
      assertTrue(GameCanvas.paused);
      // Read while paused and compared once the pause menu is left, so any update during the menu
      // fails the test.
      int ticks = Session.ticks();
      Session.press(-2);
      Session.press(-2);
      Session.press(-6);
      Session.waitAt(3, 39);
      Session.press(-4);
      assertEquals((short)1, ((Short) Session.get("helpPage")).shortValue());
      Session.press(-7);
      Session.waitAt(3, playing);
      Session.press(-2);
      boolean sound = ((Boolean) Session.get("soundOn")).booleanValue();
      Session.press(-6);
      assertTrue("sound toggled", sound != ((Boolean) Session.get("soundOn")).booleanValue());
      Session.press(-1);
      Session.press(-1);
      Session.press(-6);
      Session.waitAt(3, 40);
      Session.press(-7);
      Session.waitAt(3, 33);
      assertEquals("no time passed while paused", ticks, Session.ticks());
      Session.press(-1);
      Session.press(-6);
      assertFalse("resumed", GameCanvas.paused);

      game.hideNotify();
      assertTrue("hiding the canvas pauses play", GameCanvas.paused);
   }
   @Test
   public void b_enemyShotsHurtAndAtZeroALifeIsLost() throws Exception {
      Session.press(-7);
      assertFalse("the right soft key resumes", GameCanvas.paused);
      // Off, so that Session.waitFor stops topping the lives up to two and the lost life can show.
      Session.keepAlive = false;
      final int lives = game.hero.lives;
      Session.waitFor("a hit", new Session.Check() {
         public boolean ok() {
            return game.hero.health < game.hero.getMaxHealth() || game.hero.lives < lives;
         }
      });
      Session.waitFor("a life lost", new Session.Check() {
         public boolean ok() {
            return game.hero.lives < lives;
         }
      });
      // After a life is lost the ship has full health again and sits below y 230, so it comes back
      // in from under the 320-pixel-high screen.
      assertEquals("the ship comes back whole", game.hero.getMaxHealth(), game.hero.health);
      assertTrue("from below the screen", game.hero.yPos.get() > 230);
      Session.keepAlive = true;
   }

}
