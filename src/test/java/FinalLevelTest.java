import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The final level: two bosses, the second loaded while play waits, then the ending, which
 * unlocks the third plane.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinalLevelTest {

   private static GameCanvas game;

   @BeforeClass
   public static void menu() throws Exception {
      Session.toMenu();
      game = Session.game;
   }

   /**
    * Picks the plane, reaches the level card and makes it the final level's, then beats both
    * bosses, and waits until the frame that reached the ending is over.
    */
   private static void finalLevel(int plane) throws Exception {
      Session.press(-6);
      Session.waitAt(2, 24);
      for (int i = 0; i < plane; ++i) {
         Session.press(-4);
      }
      assertEquals(plane, GameCanvas.planeIndex);
      Session.press(-6);
      Session.waitAt(2, 29);
      Session.press(-6);
      Session.waitAt(3, 100);
      GameCanvas.level = 4;
      Session.press(-6);
      Session.waitFor("the opening dialog", new Session.Check() {
         public boolean ok() throws Exception {
            return GameCanvas.dialogOpen && Session.get("pageCache") != null;
         }
      });
      while (GameCanvas.dialogOpen) {
         Session.press(53);
         Thread.sleep(50);
      }
      Session.beatBoss();
      final BattleScene first = game.battle;
      Session.waitFor("the second boss fighting", new Session.Check() {
         public boolean ok() {
            return game.active && game.battle != null && game.battle != first && game.battle.mode == 1;
         }
      });
      assertEquals("b4.b is the second boss", 900, game.boss.strength);
      Session.setField(game.battle, "strength", Integer.valueOf(1));
      Session.waitAt(3, 32);
      // The frame that sets 3/32 saves the unlock after it; the ending's paint, which comes after
      // that frame, first moves scrollY up from 320.
      Session.waitFor("the ending's first frame over", new Session.Check() {
         public boolean ok() throws Exception {
            return ((Short) Session.get("scrollY")).shortValue() < 320;
         }
      });
   }

   @Test
   public void a_theEndingUnlocksTheThirdPlaneAndPlaysOnFromLevel1() throws Exception {
      finalLevel(0);
      assertEquals("已开启隐藏战机！", Session.get("endingNote"));
      Session.set("planeCount", Integer.valueOf(2));
      Session.call("loadProgress");
      assertEquals("the unlock is saved", 3, ((Integer) Session.get("planeCount")).intValue());
      int score = game.score;
      Session.press(-6);
      Session.waitAt(3, 33);
      assertEquals(0, GameCanvas.level);
      assertTrue("the score is kept", game.score >= score);
   }

   @Test
   public void b_theThirdPlaneFliesAndTheEndingLeadsToTheRankings() throws Exception {
      Session.quitToMenu();
      finalLevel(2);
      assertEquals("only the first ending tells of the unlock", "", Session.get("endingNote"));
      Session.press(-7);
      Session.waitAt(2, 27);
      assertTrue("the name is asked", ((Boolean) Session.get("editing")).booleanValue());
   }
}
