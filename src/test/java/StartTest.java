/*
 * Drives the game from launch to the main menu, then checks music stays off and the cursor starts
 * on the first entry.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {

   @Test
   public void theMusicPromptAndTheIntroLeadToTheMainMenu() throws Exception {
      Session.toMenu();
      assertFalse("no music after answering no", ((Boolean) Session.get("musicChosen")).booleanValue());
      assertEquals("the cursor starts on new game", (byte)0, ((Byte) Session.get("menuIndex")).byteValue());
   }
}
