import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet under MicroEmulator's Headless host, in this JVM and with the system class
 * loader, so a test reads CourseCanvas's static state directly. One MIDlet per JVM: the build forks
 * a JVM for each test class.
 */
final class Harness {
   private Harness() {
   }

   static void start(String... extra) {
      String[] args = new String[extra.length + 2];
      System.arraycopy(extra, 0, args, 0, extra.length);
      args[extra.length] = "--usesystemclassloader";
      args[extra.length + 1] = "GolfMIDlet";
      Headless.main(args);
   }

   /** Starts arcade game mode (2, 4, 8 or 16) at a level slot, as the arcade list does. */
   static void startArcade(int mode, int level) {
      waitFor("a menu", 20, () -> CourseCanvas.modeId == 3 || CourseCanvas.modeId == 5);
      CourseCanvas.gameState[9] = 0;
      CourseCanvas.gameState[10] = level;
      CourseCanvas.setScreen2(mode);
   }

   /** Starts a new tour with character 0, as the main menu does. */
   static void startTour() {
      waitFor("a menu", 20, () -> CourseCanvas.modeId == 3 || CourseCanvas.modeId == 5);
      GameData.images[8] = 1;
      CourseCanvas.gameState[0] = 1;
      CourseCanvas.resetPlayerState();
      GameData.images[13] = 0;
      CourseCanvas.refreshCounters();
      CourseCanvas.loadState();
      CourseCanvas.setScreen2(1);
   }

   /** Starts stroke play on course 0 for players 1..4 with characters 0.., every hole (hole 0) or one hole (1..9). */
   static void startStrokePlay(int players, int hole) {
      waitFor("a menu", 20, () -> CourseCanvas.modeId == 3 || CourseCanvas.modeId == 5);
      GameData.images[8] = 2;
      CourseCanvas.gameState[0] = 2;
      CourseCanvas.resetPlayerState();
      GameData.images[24] = players;
      GameData.images[34] = hole;
      CourseCanvas.refreshCounters();
      CourseCanvas.loadState();
      CourseCanvas.setScreen2(1);
   }

   /** Holds a key for two frames, then releases it. */
   static void press(int key) {
      ((CourseCanvas)canvas()).keyPressed(key);
      pause(150);
      ((CourseCanvas)canvas()).keyReleased(key);
      pause(30);
   }

   static Canvas canvas() {
      return (Canvas)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   /** Reads a static field of CourseCanvas (or GameData, with a "GameData." prefix). */
   static Object get(String name) {
      try {
         Class<?> owner = CourseCanvas.class;
         if(name.startsWith("GameData.")) {
            owner = GameData.class;
            name = name.substring(9);
         }
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int getInt(String name) {
      return ((Integer)get(name)).intValue();
   }

   interface Condition {
      boolean holds();
   }

   /** Waits until the condition holds; fails after the given seconds. */
   static void waitFor(String what, double seconds, Condition condition) {
      long end = System.currentTimeMillis() + (long)(seconds * 1000);
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         pause(5);
      }
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
