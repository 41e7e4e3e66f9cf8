/*
 * Plays one game session, shared by both tests, through the boss fight of the first level; the
 * name order runs test a first, so test b picks up the session where a left it, in the next level.
 * Each test sets elapsedTicks to 2190, past the 2120 that DataTest requires every level's duration
 * to exceed, then drives the game with key presses and waits on its screens.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The boss at the end of a level: beaten, it pays its bonus and the stage-clear screen leads to
 * the next level; losing the last life in the fight ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest {

   private static GameCanvas game;

   @BeforeClass
   public static void play() throws Exception {
      game = Session.play(0);
   }

   @Test
   public void a_theBeatenBossPaysItsBonusAndTheNextLevelFollows() throws Exception {
      Session.set("elapsedTicks", Integer.valueOf(2190));
      final int[] box = new int[4];
      final int[] sheet = new int[1];
      // Passes only during a weapon attack (state 123), and only once the screen pixel at the
      // bottom centre of the weapon's frame-0 box equals the sheet pixel at that frame's source x
      // in row 0.
      Session.waitFor("the weapon drawn where it hurts", new Session.Check() {
         public boolean ok() throws Exception {
            if (!Session.at(3, 35) || game.battle.state != 123) {
               return false;
            }
            game.battle.boss.weapon.fillPositions(box, (byte)0);
            game.battle.boss.weapon.image.getRGB(sheet, 0, 1, game.battle.boss.weapon.frames[0][0], 0, 1, 1);
            return Session.pixel(box[0] + box[2] / 2, box[1] + box[3] - 1) == sheet[0];
         }
      });
      Session.beatBoss();
      final BattleScene battle = game.battle;
      // Read after beatBoss, so only the later gain is measured; it may exceed the bonus if other
      // points come in too.
      final int score = game.score;
      Session.waitFor("the boss beaten", new Session.Check() {
         public boolean ok() {
            return battle.finished;
         }
      });
      assertTrue("the bonus is paid", game.score - score >= battle.boss.bonus);
      Session.waitAt(3, 34);
      // A smaller y is higher on the screen, so the ship must climb more than 20 pixels from here.
      final int y = game.hero.yPos.get();
      Session.waitFor("the ship flying off", new Session.Check() {
         public boolean ok() {
            return game.hero.yPos.get() < y - 20;
         }
      });
      Session.press(-7);
      Session.waitAt(3, 100);
      // The static level reads 1 here, and the next screen loads the second archive's background.
      assertEquals(1, GameCanvas.level);
      Session.press(-6);
      Session.waitAt(3, 33);
      assertEquals("level 2 is loaded", "/bg2.png", game.levelData.backgroundName);
   }

   @Test
   public void b_theLastLifeLostInTheBossFightEndsTheGame() throws Exception {
      Session.set("elapsedTicks", Integer.valueOf(2190));
      Session.waitFor("the boss fighting", new Session.Check() {
         public boolean ok() throws Exception {
            return Session.at(3, 35) && game.battle.mode == 1;
         }
      });
      // With no spare lives and one point of health, the next hit in the fight should end the
      // game.
      Session.keepAlive = false;
      game.hero.lives = 0;
      game.hero.health = 1;
      Session.waitAt(3, 38);
      Session.press(53);
      Session.press(-7);
      Session.waitAt(3, 36);
   }
}
