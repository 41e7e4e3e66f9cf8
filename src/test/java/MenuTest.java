/*
 * Walks the main menu in one test. select presses -4 until menuIndex matches, failing after eight
 * tries, then presses -6. back presses -7 and waits for the menu at 2/23. Each screen is checked
 * by its state and substate. The last steps answer the leave question: -7 there keeps the loop
 * running and -6 stops it.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Left and right walk the eight items: new game, continue, more, music, rankings, help, about,
 * exit. Every item opens its screen, and the right soft key comes back.
 */
public class MenuTest {

   @BeforeClass
   public static void menu() throws Exception {
      Session.toMenu();
   }

   private static void select(int item) throws Exception {
      for (int i = 0; ((Byte) Session.get("menuIndex")).byteValue() != item; ++i) {
         // More than eight presses means the wanted index never came up.
         assertTrue("item " + item + " is on the menu", i < 8);
         Session.press(-4);
      }
      Session.press(-6);
   }

   private static void back() throws Exception {
      Session.press(-7);
      Session.waitAt(2, 23);
   }

   @Test
   public void everyItemOpensItsScreenAndComesBack() throws Exception {
      select(0);
      Session.waitAt(2, 24);
      Session.press(-4);
      assertEquals("right switches the plane", (byte)1, GameCanvas.planeIndex);
      Session.press(-4);
      // On a fresh game a second press comes back to plane 0, since the third plane is locked.
      assertEquals("the third plane is locked", (byte)0, GameCanvas.planeIndex);
      back();

      select(1);
      Session.waitAt(2, 24);
      back();

      // This item flips sound in place without opening a screen, so no back follows, and a second
      // -6 flips it again.
      select(2);
      assertTrue("music on", ((Boolean) Session.get("soundOn")).booleanValue());
      Session.press(-6);
      assertFalse("music off", ((Boolean) Session.get("soundOn")).booleanValue());

      select(3);
      Session.waitAt(2, 27);
      back();

      select(4);
      Session.waitAt(2, 21);
      Session.press(-4);
      assertEquals("the second help page", (short)1, ((Short) Session.get("helpPage")).shortValue());
      back();

      select(5);
      Session.waitAt(2, 25);
      back();

      select(7);
      Session.waitAt(2, 121);
      back();

      select(6);
      Session.waitAt(2, 30);
      back();
      select(6);
      Session.waitAt(2, 30);
      // -6 on screen 2/30 leads to the leave question at 2/122.
      Session.press(-6);
      Session.waitAt(2, 122);
      back();
      assertTrue("back on the leave question goes on", ((Boolean) Session.get("running")).booleanValue());
      select(6);
      Session.press(-6);
      Session.waitAt(2, 122);
      Session.press(-6);
      assertFalse("exit stops the game loop", ((Boolean) Session.get("running")).booleanValue());
   }
}
