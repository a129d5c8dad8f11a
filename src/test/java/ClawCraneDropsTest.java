/*
 * Plays claw crane level 1 with the claw parked at the left wall, misses with all four drops, and
 * checks that the game ends on a lost result page with no score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClawCraneDropsTest {
   @Test
   public void runningOutOfDropsLoses() {
      // Level 1 gives 4 drops; the claw is held against the left wall, clear of every item.
      int[] crane = ClawCraneTest.play(0);
      ClawCraneTest.moveClawTo(crane, -30000);
      // left is the number of drops expected after this one, which crane[15] must match, so the
      // loop drops four times.
      for(int left = 3; left >= 0; left--) {
         for(int i = 24; i < crane[5]; i += 6) {
            assertTrue(Math.abs(crane[i] - crane[18]) > 4096);
         }
         ClawCraneTest.drop();
         Harness.waitFor("the claw at the bottom", 5, () -> (CourseCanvas.arcadeState & (8 | 16)) == 0);
         assertEquals(left, crane[15]);
         ClawCraneTest.paint();
         Harness.waitFor("the claw back up", 10, () -> CourseCanvas.arcadeState == 2 || CourseCanvas.arcadeState == ClawCraneTest.RESULT);
      }

      assertEquals(ClawCraneTest.RESULT, CourseCanvas.arcadeState);
      assertEquals(0, CourseCanvas.gameState[7]);
      assertEquals(0, CourseCanvas.gameState[8]);
   }
}
