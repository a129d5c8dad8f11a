/*
 * Starts the game through Harness and waits for each startup step in turn: the canvas becomes a
 * CourseCanvas, the boot load runs in mode 2, and the boot page shows in mode 3. Then it checks
 * the loaded sprites and sounds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartupTest {
   @Test
   public void theLoaderStartsAndTheBootLoadFinishes() {
      Harness.start();
      Harness.waitFor("the canvas", 10, () -> Harness.canvas() instanceof CourseCanvas);
      Harness.waitFor("the boot load", 10, () -> CourseCanvas.modeId == 2);
      // The stage is read as soon as mode 2 is seen, before the wait for the boot page.
      assertEquals(2, CourseCanvas.currentStage);
      Harness.waitFor("the boot page", 20, () -> CourseCanvas.modeId == 3);
      // The boot load read the walker sprites and every named sound.
      assertNotNull(Harness.get("spriteSheet"));
      assertEquals(72, ((byte[])Harness.get("spriteSheetFrames")).length);
      Object[] sounds = (Object[])Harness.get("SoundPlayer.sounds");
      // Sound ids 0 to 9 must each hold a loaded entry. An array shorter than ten fails with an
      // index error, not an assertion.
      for(int id = 0; id < 10; ++id) {
         assertNotNull("sound " + id, sounds[id]);
      }
   }
}
