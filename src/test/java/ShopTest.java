/*
 * Plays level 0 through its boss into the upgrade shop, buys upgrades for score, and checks the
 * message, hero stats and remaining score after each. Steps share one session, so each assertion
 * relies on the score and cursor left by the one before; leaving the shop must load level 1 with
 * bought health kept.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * After a save on the stage-clear screen, the upgrade shop opens; its exit loads the next level.
 */
public class ShopTest {

   private static GameCanvas game;

   /**
    * Waits until the cooldown reaches zero so the purchase result is set before anything is
    * asserted.
    */
   private static void buy() throws Exception {
      Session.press(53);
      Session.waitFor("the message shown", new Session.Check() {
         public boolean ok() throws Exception {
            return ((Short) Session.get("cooldown")).shortValue() <= 0;
         }
      });
   }

   @Test
   public void theShopSellsUpgradesForScoreAndItsExitLoadsTheNextLevel() throws Exception {
      game = Session.play(0);
      Session.beatBoss();
      Session.waitAt(3, 34);
      Session.press(-6);
      Session.waitAt(3, 41);
      Session.press(-7);
      Session.waitAt(3, 37);
      assertEquals(0, ((Byte) Session.get("menuIndex")).byteValue());

      // Each purchase here costs 10000: 25000 falls to 15000, then 5000, too little for the third.
      game.score = 25000;
      int health = game.hero.getMaxHealth();
      buy();
      assertEquals("兑换成功！", Session.get("message"));
      assertEquals(health + 1, game.hero.getMaxHealth());
      assertEquals(15000, game.score);

      Session.press(-2);
      int bombs = game.hero.getChargeLimit();
      buy();
      assertEquals(bombs + 1, game.hero.getChargeLimit());
      assertEquals(5000, game.score);

      Session.press(-2);
      int lives = game.hero.lives;
      buy();
      assertEquals("无法兑换，积分不足。", Session.get("message"));
      assertEquals(lives, game.hero.lives);
      game.score = 100000;
      game.hero.lives = 6;
      buy();
      assertEquals("无法兑换，已到最大值。", Session.get("message"));

      Session.press(-7);
      Session.waitAt(3, 33);
      assertEquals("the next level, none skipped", 1, GameCanvas.level);
      assertEquals("bought health stays", health + 1, game.hero.getMaxHealth());
   }
}
