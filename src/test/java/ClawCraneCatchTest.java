import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClawCraneCatchTest {
   @Test
   public void eachCaughtTypeHasItsEffect() {
      // Level 2: slow belt, red targets (6 points), green harmless, orange turns the belt round,
      // blue is wrong.
      int[] crane = ClawCraneTest.play(1);
      int best = GameData.values[132];
      int speed = crane[12];

      // A green one is harmless and scores nothing.
      catchType(crane, 2);
      assertEquals(512, CourseCanvas.arcadeState);
      assertEquals(0, CourseCanvas.gameState[8]);
      assertEquals(4, crane[7]);
      ClawCraneTest.paint();

      catchType(crane, 5);
      assertEquals(16, crane[11]);
      // The bit 16 of an orange catch clears once the turn is over, and the belt then runs at the
      // opposite speed.
      Harness.waitFor("the belt turned round", 5, () -> (crane[11] & 24) == 0);
      assertEquals(-speed, crane[12]);

      // A red one scores its 6 points.
      catchType(crane, 0);
      assertEquals(6, CourseCanvas.gameState[8]);
      assertEquals(3, crane[7]);

      // A blue catch ends the level lost, and the best and the new-best flag in values[188] stay
      // as they were.
      catchType(crane, 1);
      Harness.waitFor("the result page", 5, () -> CourseCanvas.arcadeState == ClawCraneTest.RESULT);
      assertEquals(0, CourseCanvas.gameState[7]);
      assertEquals(best, GameData.values[132]);
      assertEquals(0, GameData.values[188]);
   }

   /**
    * Drops the still claw when an item of the type will be under it as the claw reaches the belt,
    * about 14.5 ticks of belt movement later, and waits until the catch is judged.
    */
   private static void catchType(int[] crane, int type) {
      Harness.waitFor("type " + type + " coming", 20, () -> {
         // The prediction is made only while the claw waits in state 2 and the belt is not
         // turning, since a turn would spoil it.
         if(CourseCanvas.arcadeState != 2 || (crane[11] & 24) != 0) {
            return false;
         }
         for(int i = 24; i < crane[5]; i += 6) {
            // 29 * crane[12] / 2 is 14.5 ticks of belt travel: at speed 100 the item is judged
            // 1450 further along.
            if(crane[i + 3] == type && crane[i + 4] == 1 && Math.abs(crane[i] + 29 * crane[12] / 2 - crane[18]) < 1500) {
               return true;
            }
         }
         return false;
      });
      ClawCraneTest.drop();
      Harness.waitFor("the catch", 5, () -> CourseCanvas.arcadeState == 64);
      // The test also waits for state 64 to end, so the next catch starts from a judged state.
      Harness.waitFor("the catch judged", 5, () -> CourseCanvas.arcadeState != 64);
   }
}
