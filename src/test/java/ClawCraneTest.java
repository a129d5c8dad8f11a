import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The claw crane (arcade mode 16), played through its levels in /cl.lvl. */
public class ClawCraneTest {
   private static final int RESULT = 0x20000000;
   private static boolean started;

   @Test
   public void levelOneIsPlayedFromTheListToItsResultPageAndBack() {
      // Level 1: manual claw over a still belt, three red targets (type 0, 5 points) and two blue.
      int[] crane = play(0);
      int caught = 0;
      for(int i = 24; i < crane[5]; i += 6) {
         if(crane[i + 3] == 0) {
            moveClawTo(crane, crane[i]);
            drop();
            Harness.waitFor("the claw back up", 10, () -> CourseCanvas.cursorX3 == 2 || CourseCanvas.cursorX3 == RESULT);
            assertEquals(5 * ++caught, CourseCanvas.gameState[8]);
         }
      }

      assertEquals(RESULT, CourseCanvas.cursorX3);
      assertEquals(1, CourseCanvas.gameState[7]);
      assertEquals(5, GameData.selectedIndex);
      // The best of level 1 (default 12) is beaten, the level is cleared and level 3 opens.
      assertEquals(15, GameData.images[131]);
      assertEquals(12, GameData.images[187]);
      assertEquals(1, GameData.images[188]);
      assertEquals(2 | 1 << 2 | 1 << 4, GameData.images[100]);
      assertEquals(3, GameData.images[144]);

      answer();
      Harness.waitFor("the way back to the arcade list", 5, () -> CourseCanvas.lastEvent == 9);
      Harness.waitFor("the arcade list", 20, () -> CourseCanvas.modeId == 5);
   }

   @Test
   public void eachCaughtTypeHasItsEffect() {
      // Level 5: mirrored belt running right, red targets (13 points), green harmless, orange
      // turns the belt round, blue is wrong.
      int[] crane = play(4);
      int speed = crane[12];

      catchType(crane, 2);
      assertEquals(512, CourseCanvas.cursorX3);
      paint();
      assertEquals(0, CourseCanvas.gameState[8]);
      assertEquals(4, crane[7]);

      catchType(crane, 5);
      assertEquals(16, crane[11]);
      Harness.waitFor("the belt turned round", 5, () -> (crane[11] & 24) == 0);
      assertEquals(-speed, crane[12]);

      catchType(crane, 0);
      assertEquals(13, CourseCanvas.gameState[8]);
      assertEquals(3, crane[7]);

      catchType(crane, 1);
      Harness.waitFor("the result page", 5, () -> CourseCanvas.cursorX3 == RESULT);
      assertEquals(0, CourseCanvas.gameState[7]);
      assertEquals(48, GameData.images[135]);
      assertEquals(0, GameData.images[188]);
      backToList();
   }

   @Test
   public void runningOutOfDropsLoses() {
      // Level 3: the claw sweeps over a still belt with no item in the middle; 4 drops.
      int[] crane = play(2);
      for(int left = 3; left >= 0; left--) {
         Harness.waitFor("the claw between items", 10, () -> CourseCanvas.cursorX3 == 4 && clearOfItems(crane));
         drop();
         Harness.waitFor("the claw at the bottom", 5, () -> (CourseCanvas.cursorX3 & (8 | 16)) == 0);
         assertNotEquals(64, CourseCanvas.cursorX3);
         assertEquals(left, crane[15]);
         paint();
      }

      Harness.waitFor("the result page", 5, () -> CourseCanvas.cursorX3 == RESULT);
      assertEquals(0, CourseCanvas.gameState[7]);
      assertEquals(0, CourseCanvas.gameState[8]);
      backToList();
   }

   /** Opens a level from the arcade list, answers its title page and waits for the claw. */
   private static int[] play(int slot) {
      if(!started) {
         Harness.start();
         started = true;
      }

      Harness.startArcade(16, slot);
      Harness.waitFor("the title page", 20, () -> CourseCanvas.modeId == 8 && CourseCanvas.cursorX3 == Integer.MIN_VALUE);
      assertEquals(15, GameData.images[214]);
      paint();
      answer();
      Harness.waitFor("the claw", 10, () -> (CourseCanvas.cursorX3 & (2 | 4 | 256)) != 0);
      return (int[])Harness.get("holeData2");
   }

   /** Paints a frame as the display does; the display itself swallows a painter's exception. */
   private static void paint() {
      ((CourseCanvas)Harness.canvas()).paint(Image.createImage(176, 208).getGraphics());
   }

   private static void answer() {
      Harness.waitFor("a page that takes keys", 5, () -> CourseCanvas.cursorY2 > 15);
      Harness.press('5');
   }

   private static void backToList() {
      answer();
      Harness.waitFor("the arcade list", 20, () -> CourseCanvas.modeId == 5);
   }

   private static void drop() {
      Harness.press('5');
      Harness.waitFor("the drop", 5, () -> CourseCanvas.cursorX3 == 8);
   }

   /** Holds left or right until the claw is over x. */
   private static void moveClawTo(int[] crane, int x) {
      int key = x > crane[18] ? '6' : '4';
      CourseCanvas canvas = (CourseCanvas)Harness.canvas();
      canvas.keyPressed(key);
      Harness.waitFor("the claw over " + x, 5, () -> key == '6' ? crane[18] >= x - 1000 : crane[18] <= x + 1000);
      canvas.keyReleased(key);
   }

   /**
    * Drops the still claw when an item of the type will be under it as the claw reaches the belt,
    * about 14.5 ticks of belt movement later, and waits until the catch is judged.
    */
   private static void catchType(int[] crane, int type) {
      Harness.waitFor("type " + type + " coming", 20, () -> {
         if(CourseCanvas.cursorX3 != 2 || (crane[11] & 24) != 0) {
            return false;
         }
         for(int i = 24; i < crane[5]; i += 6) {
            if(crane[i + 3] == type && crane[i + 4] == 1 && Math.abs(crane[i] + 29 * crane[12] / 2 - crane[18]) < 1500) {
               return true;
            }
         }
         return false;
      });
      drop();
      Harness.waitFor("the catch", 5, () -> CourseCanvas.cursorX3 == 64);
      Harness.waitFor("the catch judged", 5, () -> CourseCanvas.cursorX3 != 64);
   }

   private static boolean clearOfItems(int[] crane) {
      for(int i = 24; i < crane[5]; i += 6) {
         if(Math.abs(crane[i] - crane[18]) < 5000) {
            return false;
         }
      }
      return true;
   }
}
