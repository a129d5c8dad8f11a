import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Hole 4 of the first course holds a coin and a cabinet with the maze chase's first level behind a door facing south. */
public class GolfCabinetTest {
   /**
    * Integer division of a ball coordinate by CELL gives its cell index.
    */
   private static final int CELL = 655360;

   @Test
   public void aCoinOpensTheCabinetWhoseGameBringsThePlayerBackToTheHoleWithItsScore() {
      Harness.start();
      Harness.startTour();
      GolfPlay.until("the first shot", 30, GolfPlay::aiming);
      // "#046" turns the key codes on and "#*04" warps to hole 4.
      Harness.type("#046#*04");
      GolfPlay.until("hole 4", 40, () -> CourseCanvas.gameState[4] == 3 && GolfPlay.aiming());
      int[] ball = GolfPlay.ball();
      int[] row = CourseCanvas.playerStats[0];

      // Over the coin at (2, 2) and off the north wall; then through the middle of the door, whose
      // halves at either side are walls.
      aim(88);
      GolfPlay.shoot(1500);
      GolfPlay.until("the ball at rest", 20, GolfPlay::aiming);
      // row[2] counts the coins held.
      assertEquals(1, row[2]);
      // radians * 64 / PI, rounded and times 4, gives 512ths in steps of 4: due north is 32 * 4 =
      // 128.
      aim((int)Math.round(Math.atan2(ball[1] - 3.0 * CELL, 6.0 * CELL - ball[0]) * 64 / Math.PI) * 4);
      GolfPlay.shoot(700);
      Harness.waitFor("the cabinet", 10, () -> GolfPlay.golfState() == 4);
      // Entering the cabinet spends the coin.
      assertEquals(0, row[2]);
      Harness.press(Harness.FIRE);

      Harness.waitFor("the maze chase's title page", 30, () -> CourseCanvas.modeId == 8 && CourseCanvas.arcadeState == Integer.MIN_VALUE);
      assertEquals(4, CourseCanvas.mode);
      // gameState[9] is 1 while the cabinet's game runs and 0 back on the hole.
      assertEquals(1, CourseCanvas.gameState[9]);
      assertEquals(0, CourseCanvas.gameState[10]);
      Harness.answer();
      Harness.waitFor("play", 10, () -> CourseCanvas.arcadeState == 1);
      // The pause page holds the game until it is continued.
      Harness.press(Harness.BACK);
      Harness.waitFor("the pause page", 5, () -> CourseCanvas.modeId == 9);
      Harness.press(Harness.FIRE);
      Harness.waitFor("play", 5, () -> CourseCanvas.modeId == 8);
      // The first level's player eats its way left along row 23; turning right there wins.
      int[] maze = (int[])Harness.get("mazeState");
      // (3 << 8) + 128 is 896.
      Harness.waitFor("the left end of row 23", 10, () -> maze[51] == (3 << 8) + 128);
      Harness.press(Harness.RIGHT);
      Harness.waitFor("the result page", 20, () -> CourseCanvas.arcadeState == 0x20000000);
      int score = CourseCanvas.gameState[8];
      Harness.answer();

      // Back on hole 4: the score and the cabinet's bonus of 300 go to the extras, and the ball is
      // carried to the cabinet's exit at (5, 5).
      GolfPlay.until("the ball at the exit", 40, () -> CourseCanvas.mode == 1 && GolfPlay.aiming());
      assertEquals(3, CourseCanvas.gameState[4]);
      assertEquals(0, CourseCanvas.gameState[9]);
      // The extras in row[5] get the score plus the bonus of 300.
      assertEquals(score + 300, row[5]);
      assertEquals(5, ball[0] / CELL);
      assertEquals(5, ball[1] / CELL);
   }

   /** Turns the aim a step at a time to this angle, in 512ths of a turn counted from east towards north. */
   private static void aim(int angle) {
      int[] ball = GolfPlay.ball();
      // The angle is masked with 0x1ff, so angles outside 0 to 511 wrap.
      while(ball[37] != (angle & 0x1ff)) {
         // The difference modulo 512 picks the shorter way round: from 500 to 88 it is 100, so
         // left.
         int key = (angle - ball[37] & 0x1ff) < 256 ? Harness.LEFT : Harness.RIGHT;
         ((CourseCanvas)Harness.canvas()).keyPressed(key);
         // The 70 ms hold and gap make each press register as a single step.
         Harness.pause(70);
         ((CourseCanvas)Harness.canvas()).keyReleased(key);
         Harness.pause(70);
      }
   }
}
