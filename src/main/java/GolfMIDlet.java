import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the device starts. The canvas runs the game on its own thread, which it starts
 * when it is first shown.
 */
public class GolfMIDlet extends MIDlet {
   private CourseCanvas canvas;

   protected void startApp() {
      // startApp runs again after a pause; the canvas is kept so the game resumes.
      if(canvas == null) {
         canvas = new CourseCanvas(this);
      }

      Display.getDisplay(this).setCurrent(canvas);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      CourseCanvas.stopThread();
   }

   /**
    * Called on the game thread when the game reaches stage 6.
    */
   public void shutdown() {
      // notifyDestroyed does not call destroyApp, so it is called first to stop the thread.
      destroyApp(true);
      this.notifyDestroyed();
   }
}
