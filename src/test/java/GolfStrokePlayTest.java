/*
 * Plays a two-player, one-hole stroke play game on the first course from the main menu to its end,
 * reading CourseCanvas's static arrays to follow whose turn it is and each player's totals. The
 * first player's 1100 shot holes out, the hole is loaded again for the second player, and after
 * the second shot the game returns to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GolfStrokePlayTest {
   @Test
   public void strokePlayPassesTheTurnAfterTheFirstPlayerHolesOut() {
      Harness.start();
      Harness.startStrokePlay(2, 1);
      GolfPlay.until("the first player's shot", 30, GolfPlay::aiming);
      assertEquals(0, CourseCanvas.gameState[5]);
      GolfPlay.shoot(1100);

      // The hole is loaded again for the second player, who is named in the banner.
      GolfPlay.until("the second player's banner", 40, () -> CourseCanvas.modeId == 8 && GolfPlay.golfState() == 0x2000);
      // The turn index in gameState[5] has moved from 0 to the second player.
      assertEquals(1, CourseCanvas.gameState[5]);
      assertEquals(1, CourseCanvas.gameState[34]);
      int first = CourseCanvas.playerStats[0][1];
      assertTrue(first > 0);
      // The second player has no total yet because they have not played.
      assertEquals(0, CourseCanvas.playerStats[1][1]);
      GolfPlay.until("the second player's shot", 30, GolfPlay::aiming);
      int[] ball = GolfPlay.ball();
      assertEquals(ball[25], ball[0]);
      // The second player's stroke count starts at 1 with no earlier shots counted, the same as
      // the first player had.
      assertEquals(1, CourseCanvas.playerStats[1][4]);
      assertEquals(0, CourseCanvas.playerStats[1][2]);
      GolfPlay.shoot(1100);

      // The one-hole game ends in the main menu after the hole's board.
      GolfPlay.until("the main menu", 60, () -> CourseCanvas.modeId == 5 && GameData.selectedIndex == 2);
      // The second shot leaves the first player's total untouched.
      assertEquals(first, CourseCanvas.playerStats[0][1]);
      // With one hole, the second player's total is that hole's score.
      assertEquals(CourseCanvas.playerStats[1][8], CourseCanvas.playerStats[1][1]);
      // The turn index goes back to 0 once the game is over.
      assertEquals(0, CourseCanvas.gameState[5]);
   }
}
