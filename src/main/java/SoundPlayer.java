import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the sounds named in CourseCanvas.soundNames: type 2 in soundTypes is a MIDI theme, type 1 a
 * sampled effect. Their data is read once, in the boot load, and kept for the whole run.
 */
public final class SoundPlayer {
   private static byte[][] sounds;
   private static Player player;
   private static Player stopped;

   public SoundPlayer(GolfMIDlet owner) {
   }

   /** Reads a quarter of the named sounds: part k reads ids k, k + 4, k + 8 and so on. */
   public static void load(int part) {
      // The table is made on the first call, so the four parts can run in any order and share it.
      if(sounds == null) {
         sounds = new byte[CourseCanvas.soundNames.length][];
      }

      // With a step of 4, parts 0 to 3 together visit every id exactly once.
      for(int id = part; id < sounds.length; id += 4) {
         // An id without a name has no file. An id already read is skipped, so repeating a part
         // reads nothing twice.
         if(CourseCanvas.soundNames[id] != null && sounds[id] == null) {
            try {
               // A sound whose read fails stays null, and play then skips it.
               sounds[id] = ResourceLoader.loadBytes("/" + CourseCanvas.soundNames[id] + (CourseCanvas.soundTypes[id] == 2 ? ".mid" : ".wav"), 0);
            } catch (Exception e) {
            }
         }
      }
   }

   /**
    * Plays a sound once, in place of any other, while the sound setting is on. Every caller passes
    * false for both flags.
    */
   public static void play(int id, boolean flagA, boolean flagB) {
      if(GameData.values[2] == 0 || sounds == null || sounds[id] == null) {
         return;
      }

      // Only one player exists at a time. Clearing stopped here also keeps isReady from restarting
      // an older sound.
      release();
      try {
         player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), CourseCanvas.soundTypes[id] == 2 ? "audio/midi" : "audio/x-wav");
         player.start();
      } catch (Throwable e) {
         // A machine without a sound device plays nothing.
         player = null;
      }
   }

   /** Stops the sound for an interruption; isReady starts it again on the way back. */
   public static void stop() {
      try {
         if(player != null && player.getState() == Player.STARTED) {
            player.stop();
            // Only a player that was actually playing is remembered, so a sound that finished is
            // never resumed.
            stopped = player;
         }
      } catch (Throwable e) {
      }
   }

   /** Frees the player; the sound data stays loaded. */
   public static void release() {
      stopped = null;
      if(player != null) {
         player.close();
         player = null;
      }
   }

   /**
    * Starts a sound that an interruption stopped, when there is one: the game then passes through
    * stage 4 while it comes back.
    */
   public static boolean isReady() {
      Player waiting = stopped;
      // Cleared before the start, so a start that fails is not tried again.
      stopped = null;
      try {
         if(waiting != null) {
            waiting.start();
            return true;
         }
      } catch (Throwable e) {
      }

      return false;
   }
}
