import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Level 1 as a player plays it: the level, shots and pickups, the bomb and the story dialog.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

   private static GameCanvas game;

   @BeforeClass
   public static void play() throws Exception {
      game = Session.play(0);
   }

   private static boolean any(Object[] pool, String flag, boolean value) throws Exception {
      for (int i = 0; i < pool.length; ++i) {
         if (((Boolean) Session.field(pool[i], flag)).booleanValue() == value) {
            return true;
         }
      }
      return false;
   }

   private static void waitForAny(final String what, final String pool, final String flag, final boolean value) throws Exception {
      Session.waitFor(what, new Session.Check() {
         public boolean ok() throws Exception {
            return any((Object[]) Session.get(pool), flag, value);
         }
      });
   }

   private static void waitInBattle() throws Exception {
      Session.waitFor("the ship in battle", new Session.Check() {
         public boolean ok() {
            return game.hero.canBeHit();
         }
      });
   }

   @Test
   public void a_theLevelScrollsEnemiesComeAndFireAndTheShipMovesAndShoots() throws Exception {
      assertEquals(0, GameCanvas.level);
      assertFalse("the boss's box is off the screen before it comes", game.battle.boss.sprite.intersects(new int[] {0, 0, 240, 320}, new int[4]));
      final int scroll = ((Integer) Session.get("backgroundY")).intValue();
      waitForAny("an enemy of the spawn script", "actors", "active", true);
      waitForAny("an enemy shot", "bullets", "active", true);
      waitForAny("a shot of the ship", "heroShots", "active", true);
      assertTrue("the background scrolls", ((Integer) Session.get("backgroundY")).intValue() != scroll);
      final SpriteDef secondary = game.levelData.sprites[game.hero.data.header[5]];
      Session.waitFor("a secondary wave", new Session.Check() {
         public boolean ok() throws Exception {
            Enemy[] shots = (Enemy[]) Session.get("heroShots");
            for (int i = 0; i < shots.length; ++i) {
               if (shots[i].active && shots[i].source == secondary) {
                  return true;
               }
            }
            return false;
         }
      });

      waitInBattle();
      final int x = game.hero.getX();
      game.keyPressed(52);
      Session.waitFor("the ship going left while 4 is held", new Session.Check() {
         public boolean ok() {
            return game.hero.getX() < x - 8;
         }
      });
      game.keyReleased(52);
      Thread.sleep(50);
      int stopped = game.hero.getX();
      Session.waitFor("some updates", new Session.Check() {
         public boolean ok() throws Exception {
            return Session.ticks() > 0;
         }
      });
      Thread.sleep(50);
      assertEquals("released, the ship stays", stopped, game.hero.getX());
      game.keyPressed(-4);
      Session.waitFor("the ship going right while the arrow is held", new Session.Check() {
         public boolean ok() {
            return game.hero.getX() > x;
         }
      });
      game.keyReleased(-4);

      // A record as long as the pool fills every slot but the last, which is the boss's.
      byte[] script = game.levelData.data;
      Object index = Session.get("spawnIndex");
      Session.set("nextSpawnTick", Long.valueOf(Long.MAX_VALUE));
      game.levelData.data = new byte[] {0, 0, 32, 0, 0, 0, 60, 40};
      Session.set("spawnIndex", Short.valueOf((short)0));
      Session.set("nextSpawnTick", Long.valueOf(0));
      Session.waitFor("the long record spawned", new Session.Check() {
         public boolean ok() throws Exception {
            return ((Short) Session.get("spawnIndex")).shortValue() < 0;
         }
      });
      Bullet[] actors = (Bullet[]) Session.get("actors");
      assertTrue(actors[actors.length - 2].active);
      assertFalse("the boss's slot stays free", actors[actors.length - 1].active);
      game.levelData.data = script;
      Session.set("spawnIndex", index);
      Session.set("nextSpawnTick", Long.valueOf(script[((Short) index).shortValue()] * 20));
   }

   @Test
   public void b_shotsDestroyEnemiesAndPickupsAreCollected() throws Exception {
      Session.waitFor("a kill", new Session.Check() {
         public boolean ok() {
            return game.score > 0;
         }
      });
      waitForAny("an explosion", "explosions", "done", false);

      final Enemy2[] pickups = (Enemy2[]) Session.get("pickups");
      waitForAny("a pickup", "pickups", "dead", false);
      Enemy2 drifting = pickups[0];
      for (int i = 0; drifting.dead; ++i) {
         drifting = pickups[i];
      }
      final Enemy2 item = drifting;
      final int start = item.position.x.get() * 1000 + item.position.y.get();
      Session.waitFor("the pickup drifting", new Session.Check() {
         public boolean ok() {
            return item.dead || item.position.x.get() * 1000 + item.position.y.get() != start;
         }
      });
      assertTrue("it bounces inside its box", item.dead || item.position.x.get() >= item.bounds[0] && item.position.x.get() <= item.bounds[2]);

      java.lang.reflect.Method spawn = GameCanvas.class.getDeclaredMethod("spawnPickup", new Class[] {short.class, short.class, short.class});
      spawn.setAccessible(true);
      waitInBattle();
      pickups[0].dead = true;
      final int charges = game.hero.charges;
      Enemy2 bomb = (Enemy2) spawn.invoke(game, new Object[] {Short.valueOf((short)(game.hero.getX() - 8)), Short.valueOf((short)(game.hero.yPos.get() + 8)), Short.valueOf((short)0)});
      bomb.velocity.set((short)0, (short)0);
      Session.waitFor("the b pickup collected", new Session.Check() {
         public boolean ok() {
            return game.hero.charges > charges || game.score >= 1000 && game.hero.charges == game.hero.getChargeLimit();
         }
      });
      assertTrue(bomb.dead);
   }

   @Test
   public void c_theBombClearsShotsAndHurtsEnemies() throws Exception {
      waitInBattle();
      Session.waitFor("no blinking", new Session.Check() {
         public boolean ok() {
            return game.hero.cooldown <= 0 && game.hero.data.special.done;
         }
      });
      waitForAny("an enemy shot", "bullets", "active", true);
      int hud = Session.pixel(10, 290);
      int charges = game.hero.charges;
      final int score = game.score;
      game.keyPressed(48);
      Session.waitFor("the special", new Session.Check() {
         public boolean ok() {
            return !game.hero.data.special.done;
         }
      });
      assertEquals(charges - 1, game.hero.charges);
      assertEquals("the HUD stays while the special plays", hud, Session.pixel(10, 290));
      Session.waitFor("enemy shots cleared", new Session.Check() {
         public boolean ok() throws Exception {
            return !any((Object[]) Session.get("bullets"), "active", true) || game.hero.data.special.done;
         }
      });
      assertFalse("cleared while the special runs", game.hero.data.special.done);
      Session.waitFor("enemies hurt", new Session.Check() {
         public boolean ok() {
            return game.score > score;
         }
      });
   }

   @Test
   public void d_theStoryDialogOpensAtTick2120AndCloses() throws Exception {
      Session.set("elapsedTicks", Integer.valueOf(2100));
      Session.waitFor("the dialog", new Session.Check() {
         public boolean ok() {
            return GameCanvas.dialogOpen;
         }
      });
      // Opened again as play opens it: a press before its page is laid out does nothing.
      GameCanvas.dialogOpen = false;
      GameCanvas.startScene(0);
      Session.press(53);
      int ticks = Session.ticks();
      for (int i = 0; i < 20 && GameCanvas.dialogOpen; ++i) {
         Thread.sleep(100);
         Session.press(53);
      }
      assertFalse("the last page closes it", GameCanvas.dialogOpen);
      assertEquals("the speakers took turns over two scenes", 1, ((Integer) Session.get("dialogIndex")).intValue());
      assertEquals("time stood still", 2121, ticks);
      java.lang.reflect.Method layout = GameCanvas.class.getDeclaredMethod("layoutText", new Class[] {String.class, int.class, int.class});
      layout.setAccessible(true);
      layout.invoke(game, new Object[] {"\u5927\u5bb6\u0002\u597d", Integer.valueOf(200), Integer.valueOf(200)});
      assertEquals("a colour code mid-line keeps the text before it", "\u5927\u5bb6\u597d", ((String[][]) Session.get("pageCache"))[0][0]);
      Session.set("pageCache", null);
      Session.waitFor("play going on", new Session.Check() {
         public boolean ok() throws Exception {
            return Session.ticks() > 2125;
         }
      });
   }

}
