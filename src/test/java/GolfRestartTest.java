import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** A tour saved after its first hole goes on from the main menu when the program starts again, its records kept. */
public class GolfRestartTest {
   private static final String[] RECORDS = {"--rms", "file", "--id", "golf-restart"};

   @Test
   public void aSavedTourContinuesAfterARestart() throws Exception {
      // Clears records left by an earlier run, so the child JVM starts a new tour.
      Harness.deleteTree(new File(System.getProperty("user.home"), ".microemulator/golf-restart"));
      // Runs main below in a separate JVM and waits for it to end; its last printed line is the
      // first hole's total.
      int total = Integer.parseInt(Harness.lastLineOf(GolfRestartTest.class));
      assertTrue(total > 0);

      Harness.start(RECORDS);
      Harness.toMainMenu();
      // The first hole's score is its record now, above the default best.
      assertEquals(total, GameData.values[61]);
      Harness.choose(1);
      GolfPlay.until("the second hole's intro", 40, () -> CourseCanvas.modeId == 8 && GolfPlay.golfState() == 2);
      assertEquals(1, CourseCanvas.gameState[0]);
      assertEquals(0, CourseCanvas.gameState[3]);
      assertEquals(1, CourseCanvas.gameState[4]);
      assertEquals(total, CourseCanvas.playerStats[0][1]);
   }

   /** The first start, run in another JVM: plays the first hole of a new tour and prints the player's total once saved. */
   public static void main(String[] args) {
      Harness.start(RECORDS);
      Harness.startTour();
      GolfPlay.until("the first shot", 30, GolfPlay::aiming);
      GolfPlay.shoot(1100);
      // Saved when the hole was scored; loading the next hole comes after.
      GolfPlay.until("the next hole's load", 40, () -> CourseCanvas.modeId == 6);
      System.out.println(CourseCanvas.playerStats[0][1]);
      // Ends the child JVM here, since the parent reads its output to the end.
      System.exit(0);
   }
}
