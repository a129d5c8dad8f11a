import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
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
      // The extra options come first, then the class-loader flag, with the MIDlet class name last.
      String[] args = new String[extra.length + 2];
      System.arraycopy(extra, 0, args, 0, extra.length);
      // With the system class loader, CourseCanvas and GameData here are the classes the MIDlet
      // runs, so their static fields can be read directly.
      args[extra.length] = "--usesystemclassloader";
      args[extra.length + 1] = "GolfMIDlet";
      Headless.main(args);
   }

   /**
    * MIDP key codes of the keypad digits are their character values: 2 up, 8 down, 4 left, 6
    * right, 5 fire.
    */
   static final int UP = 50;
   static final int DOWN = 56;
   static final int LEFT = 52;
   static final int RIGHT = 54;
   static final int FIRE = 53;
   static final int BACK = -7;

   /** Answers the boot page, waits through the logos and returns on the main menu. */
   static void toMainMenu() {
      waitFor("the boot page", 20, () -> GameData.mainState == 2 && GameData.selectedIndex >= 0);
      press(FIRE);
      waitFor("the main menu", 30, () -> CourseCanvas.modeId == 5 && GameData.selectedIndex == 2);
   }

   /** Moves down the current page to the entry with this id and chooses it. */
   static void choose(int entry) {
      int[] entries = (int[])get("GameData.entries");
      // At most 12 presses. If the entry is not reached by then, fire still chooses whatever the
      // cursor is on.
      for(int i = 0; i < 12 && entries[getInt("GameData.cursor")] != entry; ++i) {
         press(DOWN);
      }
      press(FIRE);
   }

   /** From the boot page: the arcade list's game of this mode (2, 4, 8 or 16), at a level slot. */
   static void startArcade(int mode, int level) {
      toMainMenu();
      toArcadeColumn(mode);
      choose(level);
   }

   /** From the main menu: the arcade list, on the column of this mode's game. */
   static void toArcadeColumn(int mode) {
      choose(3);
      waitFor("the arcade list", 5, () -> GameData.selectedIndex == 9);
      // Column c holds the game of mode 2 << c, so column 1 is mode 4. Right is pressed until they
      // match.
      while((2 << getInt("GameData.column")) != mode) {
         press(RIGHT);
      }
   }

   /** Answers an arcade title or result page once it takes keys. */
   static void answer() {
      waitFor("a page that takes keys", 5, () -> CourseCanvas.stateTicks > 15);
      press(FIRE);
   }

   /** From the boot page: a new tour with the first character. */
   static void startTour() {
      toMainMenu();
      choose(0);
      waitFor("the character page", 5, () -> GameData.selectedIndex == 5);
      press(FIRE);
   }

   /** From the boot page: stroke play on the first course, every hole (hole 0) or one hole (1..9). */
   static void startStrokePlay(int players, int hole) {
      toMainMenu();
      choose(2);
      waitFor("the stroke play page", 5, () -> GameData.selectedIndex == 6);
      // values[24] is the player count and values[34] the hole. The two presses of down between
      // them move from one row to the other.
      while(GameData.values[24] != players) {
         press(RIGHT);
      }
      press(DOWN);
      press(DOWN);
      while(GameData.values[34] != hole) {
         press(RIGHT);
      }
      choose(3);
      for(int i = 0; i < players; ++i) {
         waitFor("the character page", 5, () -> GameData.selectedIndex == 5);
         press(FIRE);
      }
   }

   /** Presses the keys of the characters one by one, as for a key code. */
   static void type(String keys) {
      for(int i = 0; i < keys.length(); ++i) {
         // Each char widens to its code, which for the digits, '*' and '#' is their MIDP key code.
         press(keys.charAt(i));
      }
   }

   /** Holds a key for two frames, then releases it. */
   static void press(int key) {
      CourseCanvas canvas = (CourseCanvas)canvas();
      // Called from the test thread, straight on the canvas, as the platform would deliver a key.
      canvas.keyPressed(key);
      pause(150);
      canvas.keyReleased(key);
      pause(30);
   }

   /** Holds a key until the condition holds, then releases it. */
   static void hold(int key, String what, double seconds, Condition until) {
      CourseCanvas canvas = (CourseCanvas)canvas();
      canvas.keyPressed(key);
      waitFor(what, seconds, until);
      canvas.keyReleased(key);
   }

   static Canvas canvas() {
      return (Canvas)MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
   }

   /** Reads a static field of CourseCanvas, or of another class named before a dot. */
   static Object get(String name) {
      try {
         Class<?> owner = CourseCanvas.class;
         int dot = name.indexOf('.');
         // Only a dot after the first character names a class; any other name is read from
         // CourseCanvas.
         if(dot > 0) {
            owner = Class.forName(name.substring(0, dot));
            name = name.substring(dot + 1);
         }
         Field field = owner.getDeclaredField(name);
         field.setAccessible(true);
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         // A missing or unreadable field fails the test.
         throw new AssertionError(e);
      }
   }

   static int getInt(String name) {
      // Only for int fields; Field.get boxes them as Integer.
      return ((Integer)get(name)).intValue();
   }

   interface Condition {
      boolean holds();
   }

   /** Waits until the condition holds; fails after the given seconds. */
   static void waitFor(String what, double seconds, Condition condition) {
      // Time is checked only after the condition fails, so a condition true at once never times
      // out. Polls every 5 ms.
      long end = System.currentTimeMillis() + (long)(seconds * 1000);
      while(!condition.holds()) {
         if(System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         pause(5);
      }
   }

   /** Runs a test class's main in another JVM with this one's class path and home; returns its last line. */
   static String lastLineOf(Class<?> main) throws Exception {
      // Same java, class path and home, so the child finds the same classes and the same record
      // files. Headless, so it opens no window.
      Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Duser.home=" + System.getProperty("user.home"), "-Djava.awt.headless=true", main.getName()).redirectErrorStream(true).start();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      // Stays null if the child prints nothing.
      String last = null;
      // Reads to the end before waitFor, so the child never blocks on a full pipe.
      for(String line; (line = out.readLine()) != null; ) {
         last = line;
      }
      process.waitFor();
      return last;
   }

   static void deleteTree(File file) {
      // listFiles gives null for a plain file or a missing path, so the recursion stops there.
      // Results of delete are not checked.
      File[] children = file.listFiles();
      for(int i = 0; children != null && i < children.length; ++i) {
         deleteTree(children[i]);
      }
      file.delete();
   }

   static void pause(long millis) {
      try {
         Thread.sleep(millis);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
