import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The first hole: a straight lane with the cup before its back wall and a drop off the course behind the tee. */
public class GolfRulesTest {
   /**
    * Static because the lambda below cannot assign a local; it holds the largest x the ball
    * reaches in one stroke.
    */
   private static int furthest;

   @Test
   public void tooFastPastTheCupOutOfBoundsBackToTheShotsStartAndOverPar() {
      Harness.start();
      Harness.startStrokePlay(1, 1);
      GolfPlay.until("the first shot", 30, GolfPlay::aiming);
      int[] ball = GolfPlay.ball();
      int teeX = ball[0];
      int teeY = ball[1];
      for(int stroke = 1; stroke <= 3; ++stroke) {
         // Too fast to drop: over the cup, off the back wall and out over the drop.
         GolfPlay.shoot(3500);
         // Reset on each stroke, so every stroke must pass the cup by itself.
         furthest = 0;
         GolfPlay.until("out of bounds", 20, () -> {
            furthest = Math.max(furthest, ball[0]);
            return GolfPlay.golfState() == 0x40000;
         });
         // ball[33] is the cup's x, so the ball went beyond the cup.
         assertTrue(furthest > ball[33]);
         GolfPlay.until("the ball back", 20, GolfPlay::aiming);
         assertEquals(teeX, ball[0]);
         assertEquals(teeY, ball[1]);
         // The out-of-bounds stroke counts: the next one from the same spot is stroke + 1.
         assertEquals(stroke + 1, CourseCanvas.playerStats[0][4]);
      }

      GolfPlay.shoot(1100);
      GolfPlay.until("the ball in the cup", 20, () -> GolfPlay.golfState() == 32);
      // Four strokes on par 3 score the points one over par; extras and bonus (the coin) come on top.
      int[] config = (int[])Harness.get("config");
      int[] row = CourseCanvas.playerStats[0];
      assertEquals(4, row[4]);
      assertEquals(config[5], row[6]);
      assertEquals(row[6] + row[5] + row[3], row[8]);
   }
}
