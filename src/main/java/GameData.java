import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameData {
   public static int[] images;
   public static int[] animValues;
   public static Graphics graphics;
   public static int hold;
   public static int mainState;
   public static int selectedIndex = -1;
   public static int lastSelection;
   public static int stateIndex;
   public static char[] textBuffer = new char[16];
   public static char[] textChars = new char[64];
   public static Image[][] spriteImages;
   public static byte[][] spriteFrames;

   public GameData() {
      images = new int[215];
      animValues = new int[246];
      CourseCanvas.initFrameTable();
   }

   public static void init() {}
   public static void load(int subMode, int step, int entryPage) {}
   public static void finishLoading() {}
   public static void release() {}
   public static void save() {}
   public static void setState(int page) {
      selectedIndex = page;
      images[210] = 0;
   }
   public static void adjust(int a, int b) {}
   public static void applySelection(int page) {}
   public static void handleInput(int keys) {
      if(selectedIndex != -1 && (keys & 80) != 0) {
         images[210] = 1;
      }
   }
   public static void drawPanel(Graphics g, boolean prompt) {}
   public static void drawTitleBar(Graphics g, int step, int total) {}
   public static void drawText(Graphics g, int x, int y, int font, int style, int group, int index, int anchor) {}
   public static int formatNumber(int value, int digits, int pad) { return 0; }
   public static void drawChars(int x, int y, int font, char[] chars, int offset, int length, int style, int anchor) {}
   public static int loadText(char[] chars, int offset, int id, int flags) { return 0; }
}
