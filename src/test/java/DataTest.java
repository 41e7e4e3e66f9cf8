/*
 * Reads every shipped data file with the game's own loaders and checks that each index they hold
 * stays below the length of the table it points into. Levels 1 to 4 are checked against their
 * archives: background, boss file, frames, enemy types, shots and spawn script. The three planes
 * come from one file, read once per plane index, and are checked for distinct pilots and for the
 * same result when the stream hands over few bytes at a time.
 */
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The shipped data files, read by the game's own loaders: every index they hold must name
 * something that exists, or a level stops with an exception.
 */
public class DataTest {

   @BeforeClass
   public static void start() throws Exception {
      // Runs once, before any loader calls GameCanvas.instance.
      Session.start();
   }

   private static InputStream open(String name) {
      InputStream stream = DataTest.class.getResourceAsStream(name);
      assertNotNull(name, stream);
      return stream;
   }

   /**
    * Both interval checks matter because BattleScene takes ticks modulo shotInterval and
    * weaponInterval, so a zero there throws an ArithmeticException in the fight.
    */
   private static MenuScene boss(String name, ResourceArchive archive) throws Exception {
      MenuScene scene = new MenuScene();
      scene.load(open(name));
      assertNotNull(name + " sheet", scene.sprite.image);
      assertTrue(name + " shot", scene.shot < archive.sprites.length);
      assertTrue(name + " explosion", scene.explosionFrame < archive.frames.length);
      // The bar's frame is strength times (frames - 1) over the full strength, so it needs a frame
      // for empty and at least one more.
      assertTrue(name + " health bar", scene.healthBar.frames.length > 1);
      assertTrue(name + " timing", scene.shotInterval > 0 && scene.weaponInterval > 0);
      return scene;
   }

   @Test
   public void everyLevelArchiveNamesWhatItUses() throws Exception {
      LevelData[] planes = new LevelData[3];
      for (short plane = 0; plane < 3; ++plane) {
         planes[plane] = new LevelData();
         planes[plane].load(open("/g.b"), plane);
      }
      for (int level = 1; level <= 4; ++level) {
         ResourceArchive archive = new ResourceArchive();
         archive.load(open("/c" + level + ".b"));
         String at = "c" + level + ".b ";
         // 240 is the screen width used in every clip rectangle.
         assertEquals(at + "background width", 240, GameCanvas.instance.loadImage(archive.backgroundName).getWidth());
         boss(archive.bossFile, archive);
         assertTrue(at + "the dialog comes before the boss", archive.duration > 2120);
         assertTrue(at + "frames", archive.frames.length >= 3);
         for (int i = 0; i < archive.frames.length; ++i) {
            assertNotNull(at + "frame image", archive.frames[i].icon);
         }
         for (int i = 0; i < archive.entries.length; ++i) {
            byte[] values = archive.entries[i].values;
            assertTrue(at + "enemy shot", values[1] < archive.sprites.length);
            assertTrue(at + "enemy explosion", values[2] < archive.frames.length);
         }
         for (int i = 0; i < archive.sprites.length; ++i) {
            assertTrue(at + "hit effect", archive.sprites[i].data[10] < archive.frames.length);
         }
         for (int plane = 0; plane < 3; ++plane) {
            assertTrue(at + "shots of plane " + plane, planes[plane].header[3] < archive.sprites.length && planes[plane].header[5] < archive.sprites.length);
         }
         byte[] script = archive.data;
         // Each spawn record is 8 bytes. A record whose byte 2 is zero or negative is exempt from
         // the enemy-type check on byte 1, and byte 0 must never rise from one record to the next.
         assertEquals(at + "whole spawn records", 0, script.length % 8);
         for (int at8 = 0; at8 < script.length; at8 += 8) {
            assertTrue(at + "enemy type", script[at8 + 2] <= 0 || script[at8 + 1] < archive.entries.length);
            assertTrue(at + "the latest spawn comes first", at8 == 0 || script[at8] <= script[at8 - 8]);
         }
      }
      // SplashThread loads b3.b and b4.b during the final level, whose archive is c4.b, so their
      // shot and explosion indices must fit that archive.
      ResourceArchive last = new ResourceArchive();
      last.load(open("/c4.b"));
      boss("/b3.b", last);
      boss("/b4.b", last);
   }

   @Test
   public void thePlanesAreThreeDifferentPilots() throws Exception {
      boolean[] seen = new boolean[3];
      // An archive is put in place before the planes are set up, as in play.
      GameCanvas.instance.levelData = new ResourceArchive();
      GameCanvas.instance.levelData.load(open("/c1.b"));
      for (short plane = 0; plane < 3; ++plane) {
         LevelData data = new LevelData();
         data.load(open("/g.b"), plane);
         data.loadImage();
         Level ship = new Level();
         ship.setData(data);
         seen[ship.getPlayerId()] = true;
         assertTrue("health", data.getMaxHealth() > 0 && data.getMaxHealth() <= 7);
         assertTrue("a bomb box", data.special.frames.length > 0);
      }
      assertTrue(seen[0] && seen[1] && seen[2]);
   }

   @Test
   public void aPlaneReadsTheSameFromAStreamThatHandsOverFewBytesAtATime() throws Exception {
      LevelData whole = new LevelData();
      whole.load(open("/g.b"), (short)2);
      LevelData trickled = new LevelData();
      // Hands over at most 16 bytes per read, so a loader that assumes one read fills its buffer
      // gives a different result here.
      trickled.load(new java.io.FilterInputStream(open("/g.b")) {
         public int read(byte[] b, int off, int len) throws java.io.IOException {
            return super.read(b, off, Math.min(len, 16));
         }
      }, (short)2);
      assertTrue(java.util.Arrays.equals(whole.header, trickled.header));
      assertEquals(whole.points[47].value, trickled.points[47].value);
   }
}
