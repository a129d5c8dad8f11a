import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** A setting changed in the options is still set when the program starts again. */
public class SettingsTest {
   @Test
   public void aSettingSurvivesARestart() throws Exception {
      // Cleared first, so the second start can only read back what this run saved.
      Harness.deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
      Harness.start("--rms", "file");
      Harness.toMainMenu();
      Harness.choose(5);
      Harness.waitFor("the options", 5, () -> GameData.selectedIndex == 13);
      // These two key presses rely on the menu already being at index 13.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.RIGHT);
      assertEquals("vibration on", 1, GameData.values[4]);

      // main runs in a fresh JVM, so the 1 can only come from the file record store.
      assertEquals("1 0", Harness.lastLineOf(SettingsTest.class));
   }

   /** The second start, run in another JVM: prints the vibration setting and the first-run mark. */
   public static void main(String[] args) {
      Harness.start("--rms", "file");
      Harness.waitFor("the boot load", 20, () -> GameData.mainState == 2 && GameData.selectedIndex >= 0);
      System.out.println(GameData.values[4] + " " + GameData.values[0]);
      System.exit(0);
   }
}
