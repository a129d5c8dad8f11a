import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The formation shooter's rules on levels 2 to 7 of /gx.cat, which the key code opens. */
public class FormationShooterRulesTest {
   @BeforeClass
   public static void startTheMidlet() {
      Harness.start();
      Harness.toMainMenu();
      Harness.type("#046#97");
      // Column 2 of the arcade list holds the formation shooter.
      Harness.toArcadeColumn(2);
   }

   private static byte[] bytes() {
      return (byte[])Harness.get("spaceBytes");
   }

   /** Opens a level from the arcade list and waits for its title page. */
   private static void open(int level) {
      Harness.choose(level);
      Harness.waitFor("the title page", 30, () -> CourseCanvas.modeId == 8 && CourseCanvas.arcadeState == Integer.MIN_VALUE);
   }

   /** Waits for the result page, goes back to the arcade list and returns whether it was won. */
   private static boolean finish() {
      Harness.waitFor("the result page", 10, () -> CourseCanvas.arcadeState == FormationShooterTest.RESULT);
      boolean won = CourseCanvas.gameState[7] == 1;
      Harness.answer();
      // The selection index of 9 is awaited too, so the next open starts from the list itself.
      Harness.waitFor("the arcade list", 20, () -> CourseCanvas.modeId == 5 && GameData.selectedIndex == 9);
      return won;
   }

   /** Plays a level without a key to its result page and back; returns whether it was won. */
   private static boolean sitOut(int level) {
      open(level);
      FormationShooterTest.enter();
      return finish();
   }

   @Test
   public void hittingOneThatIsNoTargetLoses() {
      // Level 2: greens (type 1) in front of reds (0) and a leader (3) with its escorts (2).
      open(1);
      byte[] bytes = bytes();
      short[] shorts = FormationShooterTest.shorts();
      // The title legend marks reds and the leader as targets; columns 3..6 stand mid-field.
      assertEquals(15, bytes[28]);
      // The target mask has one bit a type: 1 << 0 for reds and 1 << 3 for the leader.
      assertEquals(1 | 8, bytes[6]);
      // The left edges of columns bytes[33] and bytes[34], 224 apart a column, add up to 2816, so
      // the block is centred on 1408.
      assertEquals(2816 - (shorts[15] + 224 * bytes[34]), shorts[15] + 224 * bytes[33]);
      int best = GameData.values[102];
      int opened = GameData.values[97];
      FormationShooterTest.enter();
      FormationShooterTest.play();
      FormationShooterTest.fireUntil("a hit", () -> CourseCanvas.arcadeState == FormationShooterTest.RESULT);
      int hit = 0;
      for(int i = 0; i < bytes[0]; ++i) {
         // A second byte of 5 or more marks a hit record, and its type's bit is set.
         hit |= bytes[169 + 9 * i + 1] >= 5 ? 1 << bytes[169 + 9 * i] : 0;
      }

      // Only a green one, type 1, was hit.
      assertEquals(1 << 1, hit);
      assertFalse(finish());
      assertEquals(0, CourseCanvas.gameState[8]);
      // A loss leaves the best and the opened levels as they were.
      assertEquals(best, GameData.values[102]);
      assertEquals(opened, GameData.values[97]);
   }

   @Test
   public void theShotsRunOut() {
      // Level 3: three shots for eight reds.
      open(2);
      FormationShooterTest.enter();
      short[] shorts = FormationShooterTest.shorts();
      // shorts[6] counts the shots left.
      assertEquals(3, shorts[6]);
      FormationShooterTest.play();
      FormationShooterTest.fireUntil("the last shot", () -> shorts[6] == 0);
      FormationShooterTest.paint();
      assertFalse(finish());
      // Three shots can score at most 3 * 10.
      assertTrue(CourseCanvas.gameState[8] <= 30);
   }

   @Test
   public void theTimeOutWinsWithTheScoreGoalMetOrNoTypesLeftToClear() {
      // Two seconds at 10 points a second: a goal of 20 is met, one of 30 is not.
      assertTrue(sitOut(3));
      assertEquals(20, CourseCanvas.gameState[8]);
      assertFalse(sitOut(4));
      assertEquals(20, CourseCanvas.gameState[8]);
      // With no goal: outlasting the time wins, unless the reds were to be cleared.
      assertTrue(sitOut(5));
      assertFalse(sitOut(6));
      assertEquals(30, CourseCanvas.counters[4]);
   }
}
