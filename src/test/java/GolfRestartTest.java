import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** A tour saved after its first hole goes on from the main menu when the program starts again, its records kept. */
public class GolfRestartTest {
   private static final String[] RECORDS = {"--rms", "file", "--id", "golf-restart"};

   @Test
   public void aSavedTourContinuesAfterARestart() throws Exception {
      deleteTree(new File(System.getProperty("user.home"), ".microemulator/golf-restart"));
      int total = Integer.parseInt(firstStart());
      assertTrue(total > 0);

      Harness.start(RECORDS);
      Harness.toMainMenu();
      // The first hole's score is its record now, above the default best.
      assertEquals(total, GameData.images[61]);
      Harness.choose(1);
      GolfPlay.until("the second hole's intro", 40, () -> CourseCanvas.modeId == 8 && GolfPlay.aimY() == 2);
      assertEquals(1, CourseCanvas.gameState[0]);
      assertEquals(0, CourseCanvas.gameState[3]);
      assertEquals(1, CourseCanvas.gameState[4]);
      assertEquals(total, CourseCanvas.cells[0][1]);
   }

   /** Plays the first hole of a new tour in another JVM; it prints the player's total once saved. */
   private static String firstStart() throws Exception {
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true", "GolfRestartTest").redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String last = null;
      for(String line; (line = out.readLine()) != null; ) {
         last = line;
      }
      process.waitFor();
      return last;
   }

   public static void main(String[] args) {
      Harness.start(RECORDS);
      Harness.startTour();
      GolfPlay.until("the first shot", 30, GolfPlay::aiming);
      GolfPlay.shoot(1100);
      // Saved when the hole was scored; loading the next hole comes after.
      GolfPlay.until("the next hole's load", 40, () -> CourseCanvas.modeId == 6);
      System.out.println(CourseCanvas.cells[0][1]);
      System.exit(0);
   }

   private static void deleteTree(File file) {
      File[] children = file.listFiles();
      for(int i = 0; children != null && i < children.length; ++i) {
         deleteTree(children[i]);
      }
      file.delete();
   }
}
