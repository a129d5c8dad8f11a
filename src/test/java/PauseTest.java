import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The pause page, the options dialog and interruptions (the canvas hidden and shown again, as by a
 * call) in a golf tour. The methods run in name order, from the tour's first load to the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
   private static final int PAUSE = 9;

   @BeforeClass
   public static void startTour() {
      Harness.start();
      Harness.startTour();
   }

   @Test
   public void a_aLoadHiddenHalfWayStartsAgainFromItsFirstStep() {
      Harness.waitFor("the load half way", 20, () -> CourseCanvas.modeId == 6 && Harness.getInt("loadStep") > 8);
      // Called directly, as the platform does when another screen takes the display.
      canvas().hideNotify();
      assertEquals(3, CourseCanvas.currentStage);
      // −4 restarts the load. It is unchanged 300 ms later, so nothing loads while the canvas is
      // hidden.
      assertEquals(-4, Harness.getInt("loadStep"));
      Harness.pause(300);
      assertEquals(-4, Harness.getInt("loadStep"));
      canvas().showNotify();
      GolfPlay.until("the first shot", 40, GolfPlay::aiming);
      // Stage 3 while hidden and 2 in play.
      assertEquals(2, CourseCanvas.currentStage);
   }

   @Test
   public void b_theSoftKeyPausesAndContinueGoesOnWherePlayWas() {
      int[] ball = GolfPlay.ball();
      // Changes the aim first, so the checks below show a moved aim kept through the pause and not
      // just the starting one.
      Harness.press(Harness.LEFT);
      int aim = ball[37];
      Harness.press(Harness.BACK);
      Harness.waitFor("the pause page", 5, () -> CourseCanvas.modeId == PAUSE);
      Harness.pause(300);
      assertEquals(aim, ball[37]);
      Harness.press(Harness.FIRE);
      Harness.waitFor("play", 5, GolfPlay::aiming);
      assertEquals(aim, ball[37]);
   }

   @Test
   public void c_theKeyCodeStarHashOpensTheOptionsDialogAndPlayGoesOnAiming() {
      // "#046" turns the key codes on; its 0 switches to free look and the next 0 back.
      Harness.type("#0460*#");
      Harness.waitFor("the options dialog", 5, () -> GolfPlay.golfState() == Integer.MIN_VALUE);
      Harness.press(Harness.FIRE);
      Harness.waitFor("aiming", 5, GolfPlay::aiming);
   }

   @Test
   public void d_playHiddenStopsAndComesBackThroughThePausePage() {
      GolfPlay.shoot(1100);
      Harness.waitFor("the rolling ball", 5, () -> GolfPlay.ball()[10] == 0);
      canvas().hideNotify();
      assertEquals(3, CourseCanvas.currentStage);
      int x = GolfPlay.ball()[0];
      // The ball does not move while the canvas is hidden.
      Harness.pause(300);
      assertEquals(x, GolfPlay.ball()[0]);
      canvas().showNotify();
      Harness.waitFor("the pause page", 5, () -> CourseCanvas.modeId == PAUSE);
      // Back continues from the pause page, as fire does.
      Harness.press(Harness.BACK);
      Harness.waitFor("play", 5, () -> CourseCanvas.modeId == 8);
      Harness.waitFor("the ball rolling on", 5, () -> GolfPlay.ball()[0] != x);
   }

   @Test
   public void e_quitLeavesTheTourForTheMainMenu() {
      Harness.press(Harness.BACK);
      Harness.waitFor("the pause page", 5, () -> CourseCanvas.modeId == PAUSE);
      // Down moves to the second entry, which quits.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the main menu", 30, () -> CourseCanvas.modeId == 5 && GameData.selectedIndex == 2);
   }

   /** The platform calls these when another screen takes the display and when it gives it back. */
   private static CourseCanvas canvas() {
      // The display's current screen, which in these tests is the game's CourseCanvas.
      return (CourseCanvas)Harness.canvas();
   }
}
