import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The maze chase, arcade mode 4, on the levels of /pm.cat. */
public class MazeChaseTest {
   /**
    * Values of CourseCanvas.arcadeState.
    */
   private static final int PLAY = 1;
   private static final int WON = 64;
   private static final int RESULT = 0x20000000;
   private static final int FIRE = 53;
   /** The player's record; chaser n's record starts at 64 + 16n. */
   private static final int PLAYER = 51;

   /** Opens every level with the key code "#97" and waits on the maze chase's column of the arcade list. */
   @BeforeClass
   public static void startTheMidlet() {
      Harness.start();
      Harness.toMainMenu();
      Harness.type("#046#97");
      Harness.toArcadeColumn(4);
   }

   private static int[] maze() {
      return (int[])Harness.get("mazeState");
   }

   private static int chaser(int n, int field) {
      // Field f of chaser n is at 64 + 16n + f, so chaser 3's field 12 is index 124.
      return maze()[64 + 16 * n + field];
   }

   private static int cell(int position) {
      return position >> 8;
   }

   /** Opens a level as the arcade list does and answers its title page; returns at READY. */
   private static void enter(int level) {
      Harness.choose(level);
      // Integer.MIN_VALUE is the title page's state.
      Harness.waitFor("the title page", 30, () -> CourseCanvas.modeId == 8 && CourseCanvas.arcadeState == Integer.MIN_VALUE);
      assertEquals(11, GameData.values[214]);
      Harness.answer();
      Harness.waitFor("READY", 5, () -> CourseCanvas.arcadeState == 0x8000000);
   }

   /** Waits for the result page, answers it and waits for the arcade list. */
   private static void leave() {
      Harness.waitFor("the result page", 30, () -> CourseCanvas.arcadeState == RESULT);
      Harness.answer();
      Harness.waitFor("the arcade list", 30, () -> CourseCanvas.modeId == 5);
   }

   private static void play() {
      Harness.waitFor("play", 10, () -> CourseCanvas.arcadeState == PLAY);
   }

   private static void win() {
      Harness.waitFor("the goal", 20, () -> CourseCanvas.arcadeState == WON);
      leave();
      assertEquals(1, CourseCanvas.gameState[7]);
   }

   @Test
   public void levelOneIsPlayedFromTheListToItsResultPage() {
      enter(0);
      // Read before play, to compare once the level is left.
      int opened = GameData.values[98];
      int best = GameData.values[111];
      play();
      int[] maze = maze();
      // The player heads left along row 23, eating it up to the power pellet at column 3.
      Harness.waitFor("the left end of row 23", 10, () -> maze[PLAYER] == (3 << 8) + 128);
      // Bit 23 of column 3's word, 160 + 3, is the row 23 cell; it is clear because the power
      // pellet there is eaten.
      assertEquals(0, maze[160 + 3] >> 23 & 1);
      assertEquals(13, maze[22]);
      // At least 12 pellets at 10 and the power pellet at 50: 170.
      assertTrue(CourseCanvas.gameState[8] >= 12 * 10 + 50);
      Harness.press(54);
      Harness.waitFor("the goal", 15, () -> CourseCanvas.arcadeState == WON);
      assertEquals(0, maze[22]);
      int score = CourseCanvas.gameState[8];
      leave();
      assertEquals(1, CourseCanvas.gameState[7]);
      // A new best for slot 0; the open slot is cleared (2), and with every slot open no other opens.
      assertEquals(best, GameData.values[187]);
      // Slot 0's best is values[111] and slot 1's is values[112]. The previous best moves to
      // values[187].
      assertEquals(score, GameData.values[111]);
      assertEquals(1, GameData.values[188]);
      // Only slot 0's two bits change, to 2: 0x55 becomes 0x56.
      assertEquals(opened & ~3 | 2, GameData.values[98]);
      assertEquals(10, GameData.values[142]);
   }

   @Test
   public void aChaserCatchingThePlayerLosesAndOpensNothing() {
      enter(1);
      int opened = GameData.values[98];
      int count = GameData.values[142];
      int best = GameData.values[112];
      play();
      // The player waits against a wall for a key; the chasers scatter, then hunt it down.
      Harness.waitFor("the catch", 20, () -> CourseCanvas.arcadeState == 32);
      Harness.waitFor("the dying", 5, () -> CourseCanvas.arcadeState == 4);
      leave();
      assertEquals(0, CourseCanvas.gameState[7]);
      // The score stays below the best, which is kept.
      assertEquals(best, GameData.values[112]);
      assertEquals(0, GameData.values[188]);
      assertEquals(opened, GameData.values[98]);
      assertEquals(count, GameData.values[142]);
   }

   @Test
   public void aPowerPelletFrightensTheChasersAndEatingOneWins() {
      enter(4);
      // Chaser 0 starts frightened: state 5, fleeing (512), at the frightened speed.
      assertEquals(5, chaser(0, 12));
      assertEquals(512, chaser(0, 9));
      assertEquals(80, chaser(0, 7));
      play();
      // The player eats the power pellet at (3, 23); chaser 3 is the last one it frightens.
      Harness.waitFor("the power pellet", 5, () -> chaser(3, 12) == 5);
      for(int n = 0; n < 4; ++n) {
         assertEquals(5, chaser(n, 12));
         assertEquals(80, chaser(n, 7));
         assertEquals(80, chaser(n, 8));
      }
      assertEquals(512, chaser(3, 9));
      assertEquals(0, chaser(1, 9));
      assertEquals(256, chaser(2, 9));
      // Idle chaser 1 walks up column 3 into the player and is eaten: eyes (state 4) going home.
      Harness.waitFor("the goal", 10, () -> CourseCanvas.arcadeState == WON);
      assertEquals(4, chaser(1, 12));
      assertEquals(32, chaser(1, 9));
      // Two pellets, the power pellet, the chaser, and a point for each second of play.
      assertEquals(2 * 10 + 50 + 200 + CourseCanvas.counters[4] / 15, CourseCanvas.gameState[8]);
      win();
   }

   @Test
   public void theTunnelWrapsAndOutlastingTheTimeLimitWins() {
      enter(6);
      assertEquals(3, CourseCanvas.gameState[32] & 3);
      play();
      int[] maze = maze();
      // Heading left from column 8, the player can only reach the right half through the tunnel.
      Harness.waitFor("the right half", 5, () -> cell(maze[PLAYER]) >= 27);
      // Row 14 is the tunnel's row.
      assertEquals(14, cell(maze[PLAYER + 1]));
      // Chaser 0 turns to eyes (state 4, speed 256) 74 units short of the centre ahead: past that
      // centre and the next cell's edge, too little of the tick is left for one more unit.
      Harness.waitFor("a chaser in the maze", 5, () -> (chaser(0, 9) & 6) != 0);
      int heading = chaser(0, 5);
      int axis = 64 + (heading & 1);
      int sub = maze[axis] & 0xff;
      // Moves chaser 0 to 74 units before the next centre in its heading. Going up the axis that
      // is 54 or 310 (384 − 74); going down it is 202 or −54 (−128 + 74). A sub of 40 heading up
      // gains 14.
      maze[axis] += heading < 2 ? (sub < 128 ? 54 : 310) - sub : (sub > 128 ? 202 : -54) - sub;
      // Field 9 is set to 32, as for the chaser eaten in the power pellet test.
      maze[64 + 9] = 32;
      maze[64 + 7] = maze[64 + 8] = 256;
      maze[64 + 12] = 4;
      Harness.waitFor("the goal", 15, () -> CourseCanvas.arcadeState == WON);
      // Won on time: counters[4] has passed counters[3].
      assertTrue(CourseCanvas.counters[4] > CourseCanvas.counters[3]);
      win();
   }

   @Test
   public void eachOtherGoalWins() {
      // Both power pellets (slot 2): the pellets of rows 5 and 29 stay.
      enter(2);
      play();
      int[] maze = maze();
      Harness.waitFor("the left end of row 23", 10, () -> maze[PLAYER] == (3 << 8) + 128);
      Harness.press(54);
      Harness.waitFor("the goal", 15, () -> CourseCanvas.arcadeState == WON);
      assertEquals(0, maze[42]);
      assertEquals(52, maze[22]);
      win();
      // The bonus item under the house (slot 3), reached by turning right at row 17.
      enter(3);
      play();
      Harness.press(54);
      Harness.waitFor("the bonus", 10, () -> CourseCanvas.arcadeState == 16);
      assertEquals(4, maze()[197 + 11]);
      win();
      // An end of the tunnel (slot 5), reached by turning left into row 14.
      enter(5);
      play();
      Harness.press(52);
      Harness.waitFor("the goal", 10, () -> CourseCanvas.arcadeState == WON);
      assertTrue(cell(maze()[PLAYER]) <= 4);
      assertEquals(14, cell(maze()[PLAYER + 1]));
      win();
   }
}
