import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GolfRoundTest {
   @Test
   public void aTourStartsAndItsFirstHoleIsPlayedToTheCup() {
      Harness.start();
      Harness.startTour();
      GolfPlay.until("the first shot", 30, GolfPlay::aiming);
      int[] ball = GolfPlay.ball();
      // At the first shot the ball stands on the hole's start point, ball[25] and ball[26].
      assertEquals(ball[25], ball[0]);
      assertEquals(ball[26], ball[1]);
      // The starting aim is gameState[19] times 64.
      assertEquals(64 * CourseCanvas.gameState[19], ball[37]);

      // Straight along the first hole's line: over its coin and into the cup.
      GolfPlay.shoot(1100);
      GolfPlay.until("the ball in the cup", 20, () -> GolfPlay.golfState() == 32);
      int[] config = (int[])Harness.get("config");
      int[] row = CourseCanvas.playerStats[0];
      assertEquals(1, row[4]);
      assertEquals(1, row[2]);
      // A hole in one on par 3, two under: the points of par plus the bonus up to two under, and the coin.
      assertEquals(3, CourseCanvas.gameState[14]);
      assertEquals(config[4] + (config[2] - config[4]) + config[48], row[8]);
      assertEquals(row[8], row[1]);
      // The rivals are scored on the hole as well, each with some points.
      for(int rival = 1; rival < 4; ++rival) {
         assertTrue(CourseCanvas.playerStats[rival][8] > 0);
      }

      // The load (mode 6) must be seen first, so that mode 8 below is the next hole and not the
      // one just played.
      GolfPlay.until("the next load", 40, () -> CourseCanvas.modeId == 6);
      GolfPlay.until("the second hole's intro", 30, () -> CourseCanvas.modeId == 8 && GolfPlay.golfState() == 2);
      assertEquals(1, CourseCanvas.gameState[4]);
      assertEquals(1, GameData.values[10]);
      assertEquals(1, GameData.values[12]);
      assertEquals(row[1], GameData.values[17]);
   }
}
