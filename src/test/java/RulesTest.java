/*
 * Unit checks on the value types the game builds on, with no emulator running. Coord is fixed
 * point with 256 raw units to a pixel and floors on get. The test also covers Velocity speed and
 * rotation, RankTable placement, and SpriteSet and Bullet2 timing from hand-built data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the game's moving parts rest on: fixed-point numbers, vectors, the rank table and
 * sprite animations.
 */
public class RulesTest {

   @Test
   public void coordsAreFixedPointPixels() {
      // 3 pixels store as 3 * 256 = 768. The value 128 is half a pixel, so two adds take 3 to 4.
      Coord c = new Coord((short)3);
      assertEquals(768, c.value);
      Coord half = new Coord();
      half.value = 128;
      c.add(half);
      c.add(half);
      assertEquals(4, c.get());
      // -1 plus a half is -0.5 pixels, and get rounds that down to -1 rather than toward zero.
      c.set((short)-1);
      c.add(half);
      assertEquals("rounds down", -1, c.get());
      // Moving by 5 gives 4.5, negated to -4.5, which get floors to -5.
      c.move((short)5);
      c.negate();
      assertEquals("-4.5 rounds down too", -5, c.get());
   }

   @Test
   public void speedKeepsTheHeadingAndTurningIsInDegrees() {
      Velocity v = new Velocity();
      v.set((short)3, (short)4);
      // (3, 4) has length 5, so a speed of 10 scales it by 2 to (6, 8).
      v.setSpeed((short)10);
      assertEquals(6, v.x.get());
      assertEquals(8, v.y.get());
      v.set((short)0, (short)1);
      // Turning (0, 1) by 90 degrees gives (-1, 0). The y value only has to be under 16 raw units,
      // a sixteenth of a pixel, to allow for rounding.
      v.rotate((short)90);
      assertEquals(-1, v.x.get());
      assertEquals(0, Math.abs(v.y.value) >> 4);
      Velocity still = new Velocity();
      still.setSpeed((short)5);
      assertEquals("no heading, no speed", 0, still.x.value | still.y.value);
      still.reset();
      still.setSpeed((short)6);
      assertEquals("reset points up", -6, still.y.get());
   }

   @Test
   public void aScoreTakesTheFirstRowItBeats() {
      RankTable table = new RankTable();
      // Rows fall in order, and findRank gives the first row the score strictly beats. 501 beats
      // 500 at row 0. 500 only ties row 0, so it first beats 400 at row 1. 1 first beats the 0 at
      // row 3.
      table.scores = new int[] {500, 400, 300, 0, 0};
      assertEquals(0, table.findRank(501));
      assertEquals("a tie goes below", 1, table.findRank(500));
      assertEquals(3, table.findRank(1));
      table.scores[3] = 200;
      table.scores[4] = 100;
      // With the rows down to 100, a score of 100 ties the last row and beats none.
      assertEquals("beating none places nowhere", -1, table.findRank(100));
   }

   @Test
   public void anAnimationRunsItsFramesOnceAndItsBoxMovesWithIt() throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // A frame count of 2 comes first. Each frame then has four shorts, a count byte of 2 and
      // four more shorts whose first is -5 for frame 0 and -6 for frame 1.
      out.writeByte(2);
      for (int frame = 0; frame < 2; ++frame) {
         out.writeShort(frame * 10);
         out.writeShort(0);
         out.writeShort(10);
         out.writeShort(10);
         out.writeByte(2);
         out.writeShort(-5 - frame);
         out.writeShort(-5);
         out.writeShort(10);
         out.writeShort(10);
      }
      SpriteSet set = new SpriteSet();
      set.load(new ByteArrayInputStream(bytes.toByteArray()));
      set.setFrame((byte)0);
      set.posX = 100;
      set.posY = 50;
      int[] box = new int[4];
      set.fillPositions(box, (byte)1);
      assertEquals(94, box[0]);
      // The box is placed from posX and posY, so a rectangle at x 104 overlaps it and one at x 106
      // does not.
      assertTrue(set.intersects(new int[] {104, 54, 5, 5}, box));
      assertFalse(set.intersects(new int[] {106, 54, 5, 5}, box));
      // Three updates leave the animation running and the fourth ends it: two frames of two
      // updates each.
      for (int i = 0; i < 3; ++i) {
         set.update();
      }
      assertFalse(set.done);
      set.update();
      assertTrue("done after two frames of two updates", set.done);
      set.setFrame((byte)0);
      assertFalse("setFrame restarts it", set.done);
   }

   @Test
   public void anExplosionFreesItsSlotAfterItsLastCell() {
      Frame frame = new Frame();
      frame.data[0] = 3;
      frame.data[3] = 2;
      Bullet2 slot = new Bullet2();
      assertTrue("free at first", slot.done);
      // With these two entries of the frame data set, the slot stays busy through five updates and
      // is free again on the sixth.
      slot.setFrame(frame);
      for (int i = 0; i < 5; ++i) {
         slot.update();
      }
      assertFalse(slot.done);
      slot.update();
      assertTrue(slot.done);
   }
}
