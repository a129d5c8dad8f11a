import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartupTest {
   @Test
   public void startingTheMidletRunsTheBootLoader() {
      Harness.start();
      Harness.waitFor("the canvas", 10, () -> Harness.canvas() instanceof CourseCanvas);
      Harness.waitFor("the boot load", 10, () -> CourseCanvas.modeId == 2);
      assertEquals(2, CourseCanvas.frameCount2);
   }
}
