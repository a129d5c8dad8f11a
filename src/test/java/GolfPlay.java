/** Steps of a golf round for the golf tests: keys as a player presses them. */
final class GolfPlay {
   private GolfPlay() {
   }

   static int golfState() {
      return Harness.getInt("golfState");
   }

   static int playPhase() {
      return Harness.getInt("playPhase");
   }

   static int[] ball() {
      return (int[])Harness.get("ballState");
   }

   static boolean aiming() {
      // Aiming means the golf screen is up with golfState 16 and playPhase 1.
      return CourseCanvas.modeId == 8 && golfState() == 16 && playPhase() == 1;
   }

   /** Plays on until the condition holds, answering dialogs and boards and skipping banners with fire. */
   static void until(String what, double seconds, Harness.Condition condition) {
      Harness.waitFor(what, seconds, () -> {
         if(condition.holds()) {
            return true;
         }
         // Fire is never pressed while aiming or in state 0x40000, so skipping a dialog never
         // takes a shot.
         if(CourseCanvas.modeId == 8 && golfState() != 16 && golfState() != 0x40000) {
            Harness.press(Harness.FIRE);
         }
         return false;
      });
   }

   /** Starts the power meter with fire and stops it with fire once the rising power reaches power. */
   static void shoot(int power) {
      Harness.press(Harness.FIRE);
      // The power must be reached while ball[39] is still above 0, so the stop lands on the rising
      // meter.
      Harness.waitFor("the power meter", 5, () -> playPhase() == 2 && ball()[38] >= power && ball()[39] > 0);
      Harness.press(Harness.FIRE);
      Harness.waitFor("the shot", 5, () -> playPhase() != 2);
   }
}
