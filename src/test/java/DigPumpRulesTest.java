import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The dig-and-pump game's rules on the levels of /dd.cat: a falling rock, letting go of a pumped enemy, and each other goal. */
public class DigPumpRulesTest {
   private static final int PLAYER = DigPumpTest.PLAYER;
   private static final int ENEMY = DigPumpTest.ENEMY;
   /** The first rock's record. */
   private static final int ROCK = 148;

   /** Opens every level with the key code "#97" and waits on the dig-and-pump column of the arcade list. */
   @BeforeClass
   public static void startTheMidlet() {
      Harness.start();
      Harness.toMainMenu();
      // "#046" turns the key codes on and "#97" opens every level.
      Harness.type("#046#97");
      Harness.toArcadeColumn(8);
   }

   private static int[] enter(int level) {
      Harness.choose(level);
      return DigPumpTest.enter();
   }

   private static void win() {
      Harness.waitFor("the goal", 20, () -> CourseCanvas.arcadeState == 8);
      DigPumpTest.leave();
      assertEquals(1, CourseCanvas.gameState[7]);
   }

   @Test
   public void aRockFallsOnThePlayerDiggingUnderItAndDroppingItWins() {
      // Level 2: the player waits under a rock; once it moves, the rock wobbles and falls.
      int[] dig = enter(1);
      // The rock is in state 8 before the player moves and in state 4 once it wobbles.
      assertEquals(8, dig[ROCK + 6]);
      assertEquals(1, dig[4]);
      Harness.hold(Harness.DOWN, "the move", 10, () -> dig[ROCK + 6] == 4);
      // 0x100000 in the player's state marks it crushed.
      Harness.waitFor("the crush", 5, () -> dig[PLAYER + 6] == 0x100000);
      Harness.waitFor("the loss", 5, () -> CourseCanvas.arcadeState == 0x10);
      DigPumpTest.leave();
      assertEquals(0, CourseCanvas.gameState[7]);

      // Stepping aside, the player lets the rock fall past it; its landing is the goal.
      int[] again = enter(1);
      Harness.hold(Harness.RIGHT, "the move", 10, () -> again[ROCK + 6] == 4);
      Harness.waitFor("the landing", 5, () -> again[ROCK + 6] == 0x800);
      assertEquals(0, again[4]);
      // It fell into the player's first place, two rows down.
      assertTrue(again[ROCK + 1] > 1536 + 256);
      // The move of its landing tick is kept: it rests on a whole row.
      Harness.waitFor("the rest on a row", 1, () -> (again[ROCK + 1] & 0xff) == 0);
      // Neither bit 0x100000, crushed, nor bit 0x20000, caught, is set on the player.
      assertEquals(0, again[PLAYER + 6] & 0x120000);
      win();
   }

   @Test
   public void aHookedEnemyLetGoShrinksBackAndCatchesThePlayer() {
      int[] dig = enter(0);
      DigPumpTest.digInto(dig);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the hook", 5, () -> dig[ENEMY + 6] == 0x100);
      assertEquals(1, dig[ENEMY + 10]);
      // 0x80000 in the player's state marks it holding the hooked enemy.
      assertEquals(0x80000, dig[PLAYER + 6]);
      // Without pumps it loses a size every 20 ticks; at none it lets the harpoon go and walks on.
      Harness.waitFor("the way back", 5, () -> dig[ENEMY + 6] != 0x100);
      assertEquals(0, dig[ENEMY + 10]);
      assertEquals(0x10, dig[252 + 6]);
      Harness.waitFor("the catch", 5, () -> CourseCanvas.arcadeState == 0x10);
      DigPumpTest.leave();
      // Only the four dug soil cells score: the enemy was never popped.
      assertEquals(4, CourseCanvas.gameState[8]);
   }

   @Test
   public void collectingThePickupOfTheSecondLandedRockWins() {
      // Level 3: two rocks fall into the tunnel; the second one's pickup appears at its hard end.
      int[] dig = enter(2);
      Harness.hold(Harness.RIGHT, "the move", 10, () -> dig[5] == 0);
      assertEquals(212, dig[6]);
      assertEquals(0x10, dig[202 + 6]);
      // The pickup is worth 100 points.
      assertEquals(100, CourseCanvas.gameState[8]);
      win();
   }

   @Test
   public void outlastingTheTimeLimitWins() {
      // Level 4: a fire enemy roams a closed tunnel; the time-out is the goal.
      int[] dig = enter(3);
      // Without its kill goal (0x200), the time-out is the level's only goal.
      dig[1] &= ~0x200;
      assertEquals(3, CourseCanvas.gameState[32] & 3);
      // counters[3] is the time limit of 150, which counters[4] passes at the time-out.
      assertEquals(150, CourseCanvas.counters[3]);
      Harness.waitFor("the time-out", 15, () -> CourseCanvas.arcadeState == 8);
      assertTrue(CourseCanvas.counters[4] > 150);
      assertEquals(1, dig[8]);
      win();
   }
}
