/*
 * Chooses main-menu entry 7 and checks that the MIDlet ends: the emulator no longer runs a
 * GolfMIDlet, the stage reads 6 and no game thread is held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
   @Test
   public void theMenusExitEndsTheMidlet() {
      Harness.start();
      Harness.toMainMenu();
      Harness.choose(7);
      // MicroEmulator's launcher takes the place of the destroyed MIDlet.
      Harness.waitFor("the MIDlet destroyed", 5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GolfMIDlet));
      assertEquals(6, CourseCanvas.currentStage);
      assertNull(Harness.get("gameThread"));
   }
}
