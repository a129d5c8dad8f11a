import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The dig-and-pump game, arcade mode 8, on level 1 of /dd.cat: the player digs through one cell of
 * soil into the tunnel of a walker. The helpers here serve DigPumpRulesTest too.
 */
public class DigPumpTest {
   static final int RESULT = 0x20000000;
   /** The player's record; enemy n's record starts at 80 + 13n. */
   static final int PLAYER = 65;
   /**
    * Enemy 0's record starts here: ENEMY + 6 is its state and ENEMY + 10 its pump count.
    */
   static final int ENEMY = 80;

   @Test
   public void levelOneIsLostToTheWalkerThenWonByPumpingItUntilItPops() {
      Harness.start();
      Harness.startArcade(8, 0);
      int[] dig = enter();
      int best = GameData.values[121];
      // values[99] holds two bits a level, and values[143] counts the levels opened.
      int opened = GameData.values[99];
      int count = GameData.values[143];
      // Lost: the player digs into the walker's tunnel, scoring a point a soil cell, and waits there.
      digInto(dig);
      assertEquals(4, CourseCanvas.gameState[8]);
      Harness.waitFor("the catch", 20, () -> CourseCanvas.arcadeState == 0x10);
      // 0x20000 in the player's state marks it caught.
      assertEquals(0x20000, dig[PLAYER + 6]);
      leave();
      assertEquals(0, CourseCanvas.gameState[7]);
      assertEquals(best, GameData.values[121]);
      assertEquals(opened, GameData.values[99]);

      Harness.choose(0);
      dig = enter();
      digInto(dig);
      int[] state = dig;
      // Fire held: the harpoon hooks the walker, and pumps follow until the fourth pops it.
      CourseCanvas canvas = (CourseCanvas)Harness.canvas();
      canvas.keyPressed(Harness.FIRE);
      Harness.waitFor("the hook", 5, () -> state[ENEMY + 6] == 0x100);
      Harness.waitFor("the pop", 10, () -> state[ENEMY + 6] == 0x2000000);
      canvas.keyReleased(Harness.FIRE);
      assertEquals(4, dig[ENEMY + 10]);
      // Four soil cells score 4, and the pop adds 50.
      assertEquals(4 + 50, CourseCanvas.gameState[8]);
      Harness.waitFor("the goal", 5, () -> CourseCanvas.arcadeState == 8);
      leave();
      assertEquals(1, CourseCanvas.gameState[7]);
      // 54 beats level 1's default best; the level is cleared and the next closed one opens.
      assertEquals(Math.max(best, 54), GameData.values[121]);
      assertEquals(best, GameData.values[187]);
      assertEquals(best < 54 ? 1 : 0, GameData.values[188]);
      // Level 1's bits become 2, cleared, and level count gets a 1: count 2 sets bit 4, and
      // values[143] grows by one.
      assertEquals(opened & ~3 | 2 | 1 << 2 * count, GameData.values[99]);
      assertEquals(count + 1, GameData.values[143]);
   }

   /** Answers the title page of the level chosen and returns the object table at play. */
   static int[] enter() {
      Harness.waitFor("the title page", 30, () -> CourseCanvas.modeId == 8 && CourseCanvas.arcadeState == Integer.MIN_VALUE);
      assertEquals(13, GameData.values[214]);
      paint();
      Harness.answer();
      Harness.waitFor("play", 10, () -> CourseCanvas.arcadeState == 1);
      return (int[])Harness.get("digState");
   }

   /** Holds right until the player stands in the tunnel beyond the soil. */
   static void digInto(int[] dig) {
      // (4 << 9) + 256 is 2304.
      Harness.hold(Harness.RIGHT, "the move", 10, () -> dig[PLAYER] >= (4 << 9) + 256);
      paint();
   }

   /** Paints a frame as the display does; the display itself swallows a painter's exception. */
   static void paint() {
      ((CourseCanvas)Harness.canvas()).paint(Image.createImage(176, 208).getGraphics());
   }

   /** Waits for the result page, answers it and waits for the arcade list. */
   static void leave() {
      Harness.waitFor("the result page", 30, () -> CourseCanvas.arcadeState == RESULT);
      paint();
      Harness.answer();
      Harness.waitFor("the arcade list", 30, () -> CourseCanvas.modeId == 5);
   }
}
