/*
 * Walks a first run from the boot page, where the down-then-fire answer turns sound off, through
 * the logos to the main menu. It then opens the records page and backs out, and goes to the arcade
 * list. There a locked level is refused and an open one starts loading. Menu pages are told apart
 * by GameData.selectedIndex and screens by CourseCanvas.modeId.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
   @Test
   public void bootPageLogosAndMainMenu() {
      Harness.start();
      Harness.waitFor("the boot page", 20, () -> CourseCanvas.modeId == 3 && GameData.selectedIndex == 0);
      assertEquals("a first run asks its question on page 0", -1, GameData.values[0]);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the logos", 5, () -> CourseCanvas.modeId == 1);
      assertEquals("sound off was chosen", 0, GameData.values[2]);
      assertEquals("the first run is over", 0, GameData.values[0]);
      Harness.waitFor("the main menu", 30, () -> CourseCanvas.modeId == 5 && GameData.selectedIndex == 2);
      int[] entries = (int[])Harness.get("GameData.entries");
      // New tour, stroke play, arcade, records, options, exit: no saved tour and no link.
      assertEquals(6, Harness.getInt("GameData.entryCount"));
      // The last of the six entries, exit, has id 7.
      assertEquals(7, entries[5]);

      Harness.choose(4);
      Harness.waitFor("the records", 5, () -> GameData.selectedIndex == 10);
      Harness.press(Harness.BACK);
      Harness.waitFor("the main menu", 5, () -> GameData.selectedIndex == 2);
      Harness.choose(3);
      Harness.waitFor("the arcade list", 5, () -> GameData.selectedIndex == 9);
      // Two downs move the cursor to the third level slot.
      Harness.press(Harness.DOWN);
      Harness.press(Harness.DOWN);
      Harness.press(Harness.FIRE);
      // The wait gives a load time to begin, so the next check does not pass only because it ran
      // too early.
      Harness.pause(300);
      assertEquals("level 3 is not open yet", 5, CourseCanvas.modeId);
      // One up returns the cursor to the second slot, which is open.
      Harness.press(Harness.UP);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the game's load", 5, () -> CourseCanvas.modeId == 6);
      assertEquals(2, CourseCanvas.mode);
      assertEquals(1, CourseCanvas.gameState[10]);
      assertTrue(CourseCanvas.gameState[9] == 0);
   }
}
