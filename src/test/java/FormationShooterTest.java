import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The formation shooter (arcade mode 2) on the levels of /gx.cat. The helpers here serve
 * FormationShooterRulesTest too.
 */
public class FormationShooterTest {
   /**
    * The same result bit, 0x20000000, is used by the other arcade games.
    */
   static final int PLAY = 4;
   static final int WON = 64;
   static final int RESULT = 0x20000000;

   @Test
   public void levelOneIsPlayedFromTheListToItsResultPageAndBack() {
      // Level 1: six red targets (type 0, 10 points) in columns 4 and 5, green ones at the ends.
      Harness.start();
      Harness.startArcade(2, 0);
      enter();
      int best = GameData.values[101];
      short[] shorts = shorts();
      byte[] bytes = (byte[])Harness.get("spaceBytes");
      play();
      int x = shorts[18];
      Harness.press(Harness.LEFT);
      // One press moves the player at least 48.
      assertTrue(shorts[18] <= x - 48);
      Harness.press(Harness.RIGHT);
      // The first hit takes a red one out of the formation and scores its points.
      shootRedUntil("a hit", () -> CourseCanvas.gameState[8] > 0);
      assertEquals(10, CourseCanvas.gameState[8]);
      assertEquals(5, bytes[7]);
      int hit = -1;
      for(int i = 0; i < bytes[0]; ++i) {
         // The last hit record is kept.
         if(bytes[169 + 9 * i + 1] >= 5) {
            hit = i;
         }
      }

      assertEquals(0, bytes[169 + 9 * hit]);
      int gone = 169 + 9 * hit + 1;
      // A second byte of 6 marks the hit one gone from the formation.
      Harness.waitFor("the hit one gone", 2, () -> bytes[gone] == 6);
      paint();
      shootRedUntil("the last red one", () -> CourseCanvas.arcadeState == RESULT);
      assertEquals(1, CourseCanvas.gameState[7]);
      // Six red ones at 10 points each.
      assertEquals(60, CourseCanvas.gameState[8]);
      // A new best for level 1, which is cleared, and level 3 opens after the open level 2.
      assertEquals(best, GameData.values[187]);
      assertEquals(Math.max(best, 60), GameData.values[101]);
      // Bits 0-1 are 2, level 1 cleared; bits 2-3 and 4-5 are 1, levels 2 and 3 open. The mask 63
      // covers those three levels.
      assertEquals(2 | 1 << 2 | 1 << 4, GameData.values[97] & 63);
      Harness.answer();
      Harness.waitFor("the arcade list", 20, () -> CourseCanvas.modeId == 5 && GameData.selectedIndex == 9);
   }

   static short[] shorts() {
      return (short[])Harness.get("spaceShorts");
   }

   /** Answers the title page of the level the list opened and waits for READY. */
   static void enter() {
      Harness.waitFor("the title page", 30, () -> CourseCanvas.modeId == 8 && CourseCanvas.arcadeState == Integer.MIN_VALUE);
      assertEquals(10, GameData.values[214]);
      paint();
      Harness.answer();
      Harness.waitFor("READY", 5, () -> CourseCanvas.arcadeState == 0x8000000);
   }

   static void play() {
      Harness.waitFor("play", 10, () -> CourseCanvas.arcadeState == PLAY);
   }

   /** Fires from where the player stands until the condition holds. */
   static void fireUntil(String what, Harness.Condition condition) {
      // Gives up after 20 seconds of firing.
      long end = System.currentTimeMillis() + 20000;
      while(!condition.holds()) {
         assertTrue("timed out firing for " + what, System.currentTimeMillis() < end);
         Harness.press(Harness.FIRE);
      }
   }

   /**
    * Shoots the lowest red one in the formation until the condition holds: the player stands where
    * the formation, moving 16 a frame, will have carried it when the shot, rising 160 a frame,
    * gets there.
    */
   static void shootRedUntil(String what, Harness.Condition condition) {
      short[] shorts = shorts();
      byte[] bytes = (byte[])Harness.get("spaceBytes");
      long end = System.currentTimeMillis() + 20000;
      while(!condition.holds()) {
         assertTrue("timed out shooting for " + what, System.currentTimeMillis() < end);
         // The player moves only when off by more than a press step of 48, and the hold then stops
         // within 24.
         if(Math.abs(aim(shorts, bytes) - shorts[18]) > 48) {
            int key = aim(shorts, bytes) < shorts[18] ? Harness.LEFT : Harness.RIGHT;
            Harness.hold(key, "the aim", 5, () -> key == Harness.LEFT ? shorts[18] <= aim(shorts, bytes) + 24 : shorts[18] >= aim(shorts, bytes) - 24);
         }

         Harness.press(Harness.FIRE);
      }
   }

   private static int aim(short[] shorts, byte[] bytes) {
      int aim = -1;
      for(int i = 0; i < bytes[0]; ++i) {
         // The lowest red one is the untouched type 0 record with the largest y.
         if(bytes[169 + 9 * i] == 0 && bytes[169 + 9 * i + 1] == 0 && (aim < 0 || shorts[29 + 9 * i] > shorts[29 + 9 * aim])) {
            aim = i;
         }
      }

      // (2398 - y) / 160 frames for the shot to rise, times 16 a frame: at y 798 that is 10
      // frames, so aim 160 ahead. With no red left the player stays put.
      return aim < 0 ? shorts[18] : shorts[28 + 9 * aim] + (bytes[32] == 2 ? 16 : -16) * (2398 - shorts[29 + 9 * aim]) / 160;
   }

   /** Paints a frame as the display does; the display itself swallows a painter's exception. */
   static void paint() {
      ((CourseCanvas)Harness.canvas()).paint(Image.createImage(176, 208).getGraphics());
   }
}
