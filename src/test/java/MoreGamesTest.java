import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The JAD's link property puts "more games" in the main menu; choosing it hands the URL to the device and ends the program. */
public class MoreGamesTest {
   @Test
   public void theLinkOpensTheUrlFromTheJadAndEndsTheMidlet() {
      final ByteArrayOutputStream printed = new ByteArrayOutputStream();
      final PrintStream out = System.out;
      // Copies standard output, which still reaches the console, so the device's URL request
      // printed by the emulator can be found.
      System.setOut(new PrintStream(new OutputStream() {
         public void write(int b) {
            out.write(b);
            printed.write(b);
         }
      }, true));
      Harness.start("--propertiesjad", "src/test/resources/more-games.jad");
      Harness.toMainMenu();
      // One entry more than without the link.
      assertEquals(7, Harness.getInt("GameData.entryCount"));
      Harness.choose(6);
      // The program must end first; the URL line is looked for after that.
      Harness.waitFor("the MIDlet destroyed", 5, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GolfMIDlet));
      Harness.waitFor("the URL handed to the device", 5,
            () -> printed.toString().contains("MIDlet requests that the device handle the following URL: http://localhost:8080/more-games"));
   }
}
