/*
 * Covers saving, continuing and a new game over a save, in name order, on one game flown with
 * plane 1. Test a beats the level-1 boss, saves on the stage-clear screen, reads the stored
 * record, and keeps score, lives and firepower in static fields. Test b continues from the main
 * menu and expects those values back. Test c checks that a new game asks first at 2/31 and deletes
 * the save only on yes.
 */
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Saving on the stage-clear screen, continuing from the main menu, and a new game over a save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

   private static GameCanvas game;
   private static int score;
   private static byte lives;
   private static byte firepower;

   @BeforeClass
   public static void play() throws Exception {
      game = Session.play(1);
   }

   @Test
   public void a_theLeftSoftKeySavesOnTheStageClearScreen() throws Exception {
      Session.beatBoss();
      Session.waitAt(3, 34);
      Session.press(-6);
      Session.waitAt(3, 41);
      score = game.score;
      lives = game.hero.lives;
      firepower = game.hero.upgrades[2];
      // The record is read straight from the store, so its field order is checked too: a plane
      // byte, a score int, then bytes for lives, the next level and firepower.
      RecordStore store = RecordStore.openRecordStore("feiji", false);
      DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      assertEquals("plane", 1, record.readByte());
      assertEquals("score", score, record.readInt());
      assertEquals("lives", lives, record.readByte());
      assertEquals("next level", 1, record.readByte());
      assertEquals("firepower", firepower, record.readByte());
      // -7 leaves the save screen for 3/37, and -7 again there goes on into play at 3/33.
      Session.press(-7);
      Session.waitAt(3, 37);
      Session.press(-7);
      Session.waitAt(3, 33);
      assertEquals("the right soft key goes on to the next level", 1, GameCanvas.level);
   }

   @Test
   public void b_continueStartsTheSavedLevel() throws Exception {
      Session.quitToMenu();
      // One -4 moves the menu cursor from new game to continue, and -6 goes straight into play on
      // the saved level.
      Session.press(-4);
      Session.press(-6);
      Session.waitAt(3, 33);
      assertEquals(1, GameCanvas.level);
      assertEquals(1, GameCanvas.planeIndex);
      assertEquals(score, game.score);
      assertEquals(lives, game.hero.lives);
      assertEquals(firepower, game.hero.upgrades[2]);
   }

   @Test
   public void c_aNewGameOverASaveAsksFirst() throws Exception {
      Session.quitToMenu();
      Session.press(-6);
      Session.waitAt(2, 31);
      // -7 at the question at 2/31 answers no and returns to the menu, and loadRecord still finds
      // the save afterwards.
      Session.press(-7);
      Session.waitAt(2, 23);
      assertTrue("no keeps the save", ((Boolean) Session.call("loadRecord")).booleanValue());
      Session.press(-6);
      Session.waitAt(2, 31);
      // -6 answers yes, which deletes the save and goes on to plane choice at 2/24.
      Session.press(-6);
      Session.waitAt(2, 24);
      assertFalse("yes deletes it", ((Boolean) Session.call("loadRecord")).booleanValue());
      Session.press(-6);
      Session.waitAt(2, 29);
      Session.press(-6);
      Session.waitAt(3, 100);
      Session.press(-6);
      Session.waitAt(3, 33);
      // The ship flying must be the one planeIndex showed on the choice screen.
      assertEquals("the plane shown flies", GameCanvas.planeIndex, game.hero.getPlayerId());
   }
}
