/*
 * Drives game over down both of its paths, in name order, on one running game and one rank table.
 * A score that places goes through name entry at 3/38 to the retry screen at 3/36. A score that
 * cannot place goes straight to 3/36. Test c then reloads the profile to read back the name that
 * test a entered.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Game over: a score that places asks for a name, then the retry screen; the rankings keep the
 * names.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest {

   private static GameCanvas game;

   @BeforeClass
   public static void play() throws Exception {
      game = Session.play(0);
   }

   /**
    * Waits for a kill, so the score is above zero, and for the ship to be hittable. With keepAlive
    * off nothing refills the lives, so zero lives and one point of health leave the ship one hit
    * from game over.
    */
   private static void lose() throws Exception {
      Session.waitFor("a kill", new Session.Check() {
         public boolean ok() {
            return game.score > 0 && game.hero.canBeHit();
         }
      });
      Session.keepAlive = false;
      game.hero.lives = 0;
      game.hero.health = 1;
   }

   @Test
   public void a_aPlacingScoreEntersANameThenTheLevelIsRetried() throws Exception {
      lose();
      Session.waitAt(3, 38);
      Session.press(-1);
      Session.press(-4);
      Session.press(-2);
      Session.press(53);
      RankTable ranks = Profile.getInstance().ranks;
      assertEquals("ZBA", ranks.names[0]);
      assertEquals(game.score, ranks.scores[0]);
      Session.press(-7);
      Session.waitAt(3, 36);
      // keepAlive is on again before the retry, so play in the later tests is not ended by losses.
      Session.keepAlive = true;
      Session.press(-6);
      Session.waitAt(3, 33);
      assertEquals(0, GameCanvas.level);
      assertEquals(2, game.hero.lives);
   }

   @Test
   public void b_aScoreThatDoesNotPlaceGoesStraightToTheRetryScreen() throws Exception {
      // This is the profile's own array, so every row at Integer.MAX_VALUE leaves no row that the
      // score can beat.
      int[] scores = Profile.getInstance().ranks.scores;
      for (int row = 0; row < scores.length; ++row) {
         scores[row] = Integer.MAX_VALUE;
      }
      lose();
      Session.waitAt(3, 36);
      Session.press(-7);
      Session.waitAt(2, 23);
   }

   @Test
   public void c_theRankingsShowTheSavedRows() throws Exception {
      for (int i = 0; i < 4; ++i) {
         Session.press(-4);
      }
      Session.press(-6);
      Session.waitAt(2, 27);
      // Clearing the private static instance makes getInstance stop returning the profile held so
      // far, so the rows checked below are not the array that test b overwrote.
      java.lang.reflect.Field instance = Profile.class.getDeclaredField("instance");
      instance.setAccessible(true);
      instance.set(null, null);
      RankTable read = Profile.getInstance().ranks;
      assertEquals("ZBA", read.names[0]);
      // Row 0 must be a real score, not the MAX_VALUE that test b wrote into the old table.
      assertTrue(read.scores[0] > 0 && read.scores[0] < Integer.MAX_VALUE);
      Session.press(-7);
      Session.waitAt(2, 23);
   }
}
