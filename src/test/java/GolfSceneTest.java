import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The golf 3D scene, built on loading and run inside paint, on the holes of a tour. The methods run
 * in name order, so the hole in one is the first stroke of the first hole.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GolfSceneTest {
   /**
    * Both copied streams write here, so the check after each test sees standard output and
    * standard error together.
    */
   private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

   @BeforeClass
   public static void startTour() {
      // The console still gets everything; the copy is only for the check after each test.
      System.setOut(copyTo(System.out));
      System.setErr(copyTo(System.err));
      Harness.start();
      Harness.startTour();
   }

   /** The 3D path's own catches print these, and MicroEmulator prints the trace of a throw out of paint. */
   @After
   public void nothingWasSwallowed() {
      String text = printed.toString();
      // Emptied after each check, so each test is judged only on its own output.
      printed.reset();
      for(String sign : new String[] {"xxxxxxxxxxx", "gone wrong", "Gone wrong", "failed", "PROBLEM", "CourseCanvas.paint("}) {
         assertFalse(text, text.contains(sign));
      }
   }

   @Test
   public void aHoleInOneCelebrationPlaysItsClip() {
      readyToAim();
      int[] ball = (int[])Harness.get("ballState");
      // Puts the ball on the cup's point, ball[33..35], so this first stroke holes out.
      ball[0] = ball[33];
      ball[1] = ball[34];
      ball[2] = ball[35];
      shoot();
      Harness.waitFor("the celebration", 15, () -> Harness.getInt("golfState") == 32);
      assertEquals("a score of 900 or more picks the first clip", 1, GameData.values[172]);
      // Each frame steps the clip by 50 from its start.
      int start = Harness.getInt("goodClipStart");
      // Also ends if the state leaves 32, so the assertion below reports that case instead of a
      // time-out.
      Harness.waitFor("the clip to play past its second frame", 2,
            () -> Harness.getInt("animFrame") > start + 50 || Harness.getInt("golfState") != 32);
      assertEquals("still celebrating", 32, Harness.getInt("golfState"));
   }

   @Test
   public void aShotPlayedThroughPaintLeavesTheTee() {
      readyToAim();
      float spin = ((Float)Harness.get("spin")).floatValue();
      // spin changes only when paint runs, so this waits for one painted frame before the shot.
      Harness.waitFor("a painted frame", 2, () -> ((Float)Harness.get("spin")).floatValue() != spin);
      int[] ball = (int[])Harness.get("ballState");
      int teeX = ball[0];
      int teeY = ball[1];
      shoot();
      Harness.waitFor("the ball to leave the tee", 10, () -> ball[0] != teeX || ball[1] != teeY);
   }

   @Test
   public void theAngleTableGivesTheCompassHeadingOfEveryDirection() throws Exception {
      readyToAim();
      Method lookup = CourseCanvas.class.getDeclaredMethod("atan2Lookup", int.class, int.class);
      lookup.setAccessible(true);
      for(int i = 0; i < 4096; i++) {
         // dx is the sine and dy the cosine, so angles turn from the y axis in 4096 steps. The
         // expected value is atan2 in 1024ths of a turn: dx 1000, dy 0 gives 256.
         int dx = (int)Math.round(1000 * Math.sin(i * Math.PI / 2048));
         int dy = (int)Math.round(1000 * Math.cos(i * Math.PI / 2048));
         double error = ((Integer)lookup.invoke(null, dx, dy)).intValue() - Math.atan2(dx, dy) * 512 / Math.PI;
         // Folds the difference into 0..512, so 1023 against 0 counts as 1 apart and not 1023.
         error = Math.abs((error % 1024 + 1536) % 1024 - 512);
         assertTrue(dx + "," + dy + " is off by " + error + "/1024 of a turn", error < 1.2);
      }
   }

   @Test
   public void theCameraKeepsTheRollingBallInTheMiddleOfTheScreen() throws Exception {
      readyToAim();
      Method project = CourseCanvas.class.getDeclaredMethod("projectPoint", float.class, float.class, float.class, float[].class);
      project.setAccessible(true);
      shoot();
      Harness.waitFor("the ball to roll", 10, () -> Harness.getInt("playPhase") == 4);
      // two frames for paint to take up the rolling camera
      Harness.pause(150);
      float[] screen = new float[4];
      int frames = 0;
      // Projects the ball on every frame while it rolls, state 16 and phase 4, and needs at least
      // one such frame.
      for(; Harness.getInt("golfState") == 16 && Harness.getInt("playPhase") == 4; frames++) {
         float[] ball = (float[])Harness.get("ballPos");
         project.invoke(null, ball[0], ball[1], ball[2], screen);
         // The ball must stay within 30 pixels of (88, 104).
         assertEquals(88, screen[0], 30);
         assertEquals(104, screen[1], 30);
         Harness.pause(66);
      }
      assertTrue(frames > 0);
   }

   /** Answers every dialog and banner with fire until the ball waits to be aimed. */
   private static void readyToAim() {
      Harness.waitFor("the ball to wait for a shot", 60, () -> {
         // Fire is pressed only outside state 16, so no shot is started while the ball waits to be
         // aimed.
         if(CourseCanvas.modeId == 8 && Harness.getInt("golfState") != 16) {
            Harness.press(53);
         }
         return CourseCanvas.modeId == 8 && Harness.getInt("golfState") == 16 && Harness.getInt("playPhase") == 1;
      });
   }

   /** Starts the power meter with fire and stops it with fire half a second later. */
   private static void shoot() {
      Harness.press(53);
      Harness.waitFor("the power meter", 5, () -> Harness.getInt("playPhase") == 2);
      // The half second between the two presses fixes the shot's power.
      Harness.pause(500);
      Harness.press(53);
   }

   /**
    * Flushes on every write, so each byte reaches the console and the buffer at once.
    */
   private static PrintStream copyTo(final PrintStream out) {
      return new PrintStream(new OutputStream() {
         public void write(int b) {
            out.write(b);
            printed.write(b);
         }
      }, true);
   }
}
