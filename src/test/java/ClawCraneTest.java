import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The claw crane (arcade mode 16) through its levels in /cl.lvl. Each test class starts its own
 * MIDlet; the helpers here serve ClawCraneCatchTest and ClawCraneDropsTest too.
 */
public class ClawCraneTest {
   static final int RESULT = 0x20000000;

   @Test
   public void levelOneIsPlayedFromTheListToItsResultPageAndBack() {
      // Level 1: manual claw over a still belt, three red targets (type 0, 5 points) and two blue.
      int[] crane = play(0);
      int best = GameData.values[131];
      int caught = 0;
      for(int i = 24; i < crane[5]; i += 6) {
         if(crane[i + 3] == 0) {
            moveClawTo(crane, crane[i]);
            drop();
            Harness.waitFor("the claw back up", 10, () -> CourseCanvas.arcadeState == 2 || CourseCanvas.arcadeState == RESULT);
            // Each red one adds 5.
            assertEquals(5 * ++caught, CourseCanvas.gameState[8]);
         }
      }

      assertEquals(RESULT, CourseCanvas.arcadeState);
      assertEquals(1, CourseCanvas.gameState[7]);
      assertEquals(5, GameData.selectedIndex);
      // The best of level 1 (12 by default) is beaten, the level is cleared and the next one opens.
      assertEquals(Math.max(best, 15), GameData.values[131]);
      // values[187] keeps the best as it was before this result.
      assertEquals(best, GameData.values[187]);
      // values[188] is 1 only when the best was beaten.
      assertEquals(best < 15 ? 1 : 0, GameData.values[188]);
      // Two bits a level in values[100], where 2 marks level 1 cleared.
      assertEquals(2, GameData.values[100] & 3);
      assertTrue(GameData.values[144] > 2);
      // The level at index values[144] - 1 has been opened, so its two bits are no longer 0.
      assertNotEquals(0, GameData.values[100] >> 2 * (GameData.values[144] - 1) & 3);

      Harness.answer();
      Harness.waitFor("the way back to the arcade list", 5, () -> CourseCanvas.pageAfterLoad == 9);
      Harness.waitFor("the arcade list", 20, () -> CourseCanvas.modeId == 5);
   }

   /** Opens a level from the arcade list, answers its title page and waits for the claw. */
   static int[] play(int slot) {
      Harness.start();
      Harness.startArcade(16, slot);
      Harness.waitFor("the title page", 30, () -> CourseCanvas.modeId == 8 && CourseCanvas.arcadeState == Integer.MIN_VALUE);
      assertEquals(15, GameData.values[214]);
      paint();
      Harness.answer();
      // Any of states 2, 4 or 256 counts as the claw in play.
      Harness.waitFor("the claw", 10, () -> (CourseCanvas.arcadeState & (2 | 4 | 256)) != 0);
      return (int[])Harness.get("craneState");
   }

   /** Paints a frame as the display does; the display itself swallows a painter's exception. */
   static void paint() {
      ((CourseCanvas)Harness.canvas()).paint(Image.createImage(176, 208).getGraphics());
   }

   static void drop() {
      Harness.press('5');
      Harness.waitFor("the drop", 5, () -> CourseCanvas.arcadeState == 8);
   }

   /** Holds left or right until the claw is over x. */
   static void moveClawTo(int[] crane, int x) {
      // '6' moves the claw right and '4' moves it left.
      int key = x > crane[18] ? '6' : '4';
      // Stops within 1000 of x, which allows for the movement the hold carries past the target.
      Harness.hold(key, "the claw over " + x, 5, () -> key == '6' ? crane[18] >= x - 1000 : crane[18] <= x + 1000);
   }
}
