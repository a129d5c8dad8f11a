import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/** A setting changed in the options is still set when the program starts again. */
public class SettingsTest {
   @Test
   public void aSettingSurvivesARestart() throws Exception {
      deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
      Harness.start("--rms", "file");
      Harness.toMainMenu();
      Harness.choose(5);
      Harness.waitFor("the options", 5, () -> GameData.selectedIndex == 13);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.RIGHT);
      assertEquals("vibration on", 1, GameData.images[4]);

      assertEquals("1 0", secondStart());
   }

   /** Starts the program in another JVM; it prints the vibration setting and the first-run mark. */
   private static String secondStart() throws Exception {
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true", "SettingsTest").redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String last = null;
      for(String line; (line = out.readLine()) != null; ) {
         last = line;
      }
      process.waitFor();
      return last;
   }

   public static void main(String[] args) {
      Harness.start("--rms", "file");
      Harness.waitFor("the boot load", 20, () -> GameData.mainState == 2 && GameData.selectedIndex >= 0);
      System.out.println(GameData.images[4] + " " + GameData.images[0]);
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
