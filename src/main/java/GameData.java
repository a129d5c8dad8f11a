/*
 * Keeps the menu and dialog state for every screen outside the play itself, saves values[] as 215
 * big-endian ints in record 1 of the "records" store, and reads page texts from /text.txt. The
 * constructor reads records first. load at step 0 then fixes mainState and the texts, and
 * finishLoading opens the first page. applySelection builds the entries of a page and resets its
 * cursor and timers. handleInput sends keys to change, choose and back, and drawPanel draws
 * whatever selectedIndex names. The game sees results only through values[] slots and CourseCanvas
 * calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's menus, dialogs, text and saved records, all static. mainState names the page set that
 * is loaded (1 main menu, 2 boot, 3 golf in play, 4 arcade in play) and selectedIndex the page or
 * dialog shown in it (-1 none). Pages draw on the 176x208 screen and act on the game only through
 * CourseCanvas's public calls and the shared slots of values[]. A dialog opened by setState is
 * answered with fire or the left soft key, which sets values[210].
 */
public final class GameData {
   // Pages of the boot set.
   private static final int FIRST_RUN = 0;
   private static final int SOUND = 1;
   // Pages of the main menu set.
   private static final int MAIN = 2;
   private static final int CHARACTER = 5;
   private static final int STROKE_PLAY = 6;
   private static final int ARCADE_LIST = 9;
   private static final int RECORDS = 10;
   private static final int OPTIONS = 13;
   private static final int CEREMONY = 15;
   // The pause page of the play sets; their dialogs are the pages the game opens with setState.
   private static final int PAUSE = 1;
   // Main menu entries.
   private static final int NEW_TOUR = 0;
   private static final int CONTINUE_TOUR = 1;
   private static final int STROKE = 2;
   private static final int ARCADE = 3;
   private static final int SCORES = 4;
   private static final int SETTINGS = 5;
   private static final int MORE_GAMES = 6;
   private static final int EXIT = 7;
   // Action bits of CourseCanvas's key table.
   private static final int LEFT = 1;
   private static final int RIGHT = 2;
   private static final int UP = 4;
   private static final int DOWN = 8;
   private static final int FIRE = 16;
   private static final int BACK = 32;
   private static final int SELECT = 64;
   /**
    * Indexed by the arcade column: column 0 passes 2 to switchGame and column 3 passes 16. These
    * are the same numbers drawPanel tests on CourseCanvas.mode to pick a result's score slot.
    */
   private static final int[] GAMES = {2, 4, 8, 16};

   /**
    * The saved record, 215 ints; the constructor and save walk its whole length, so resizing it
    * changes the record format.
    */
   public static int[] values;
   /**
    * Page timers and positions for the current page, 246 ints; never saved.
    */
   public static int[] layout;
   public static Graphics graphics;
   public static int hold;
   public static int mainState;
   /**
    * -1 means no page: handleInput ignores keys and drawPanel draws nothing.
    */
   public static int selectedIndex = -1;
   public static int lastSelection = PAUSE;
   public static int stateIndex;
   /**
    * formatNumber writes here, so a padded number must fit 16 chars, sign included.
    */
   public static char[] textBuffer = new char[16];
   public static char[] textChars = new char[64];
   public static Image[][] spriteImages;
   public static byte[][] spriteFrames;

   /** Texts of set 0 (shared) and of the loaded set, by group and index. */
   private static String[][] texts;
   /**
    * The page finishLoading opens; in the main menu set -1 stands for MAIN.
    */
   private static int entryPage;
   /**
    * An index into entries, not an entry id; entries[cursor] gives the id.
    */
   private static int cursor;
   /** The entries of the current page, as ids that choose() and drawPanel understand. */
   private static int[] entries = new int[10];
   private static int entryCount;
   /** Page-local choices: the arcade game, the records view, the player choosing a character. */
   private static int column;
   private static int player;

   /**
    * Reads the saved records, or sets the defaults when nothing is saved yet (values[0] is then -1,
    * a first run).
    */
   public GameData() {
      // 215 ints make a record of 860 bytes.
      values = new int[215];
      layout = new int[246];
      try {
         // Passing true creates the store on the first run instead of throwing.
         RecordStore store = RecordStore.openRecordStore("records", true);
         if(store.getNumRecords() > 0) {
            // A fresh store gives its first added record id 1, so save and this read agree on the
            // id.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // A record shorter than 860 bytes throws EOFException, which lands in the catch below
            // and applies the defaults.
            for(int i = 0; i < values.length; ++i) {
               values[i] = in.readInt();
            }
         } else {
            CourseCanvas.setDefaultRecords();
         }
         store.closeRecordStore();
      } catch (Exception e) {
         CourseCanvas.setDefaultRecords();
      }

      CourseCanvas.readUrlSetting();
   }

   /**
    * Writes every slot of values[] in order. Record 1 is replaced if it exists, otherwise added.
    * Any exception is swallowed, so a failed save leaves the previous record as it was.
    */
   public static void save() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         for(int i = 0; i < values.length; ++i) {
            out.writeInt(values[i]);
         }
         byte[] record = bytes.toByteArray();
         RecordStore store = RecordStore.openRecordStore("records", true);
         if(store.getNumRecords() > 0) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /** Called once, on the first logo frame: the boot pages are done with. */
   public static void init() {
      selectedIndex = -1;
      hold = 0;
   }

   /** Prepares page set subMode in four steps; its texts are read at the first. */
   public static void load(int subMode, int step, int page) {
      // Only step 0 does any work here; the later steps pass through.
      if(step == 0) {
         mainState = subMode;
         entryPage = page;
         selectedIndex = -1;
         // Room for groups 0..49. A line with a larger group throws inside readTexts, which stops
         // reading the rest of the file.
         texts = new String[50][];
         readTexts(subMode);
      }
   }

   /** Opens the page the load was asked for and starts the page timers. */
   public static void finishLoading() {
      lastSelection = PAUSE;
      if(mainState == 1) {
         // A set-1 load with page -1 lands on the main menu; any other page number is opened
         // directly.
         applySelection(entryPage == -1 ? MAIN : entryPage);
         SoundPlayer.play(0, false, false);
      } else if(mainState == 2) {
         applySelection(entryPage);
      }
   }

   public static void release() {
      texts = null;
      selectedIndex = -1;
   }

   /** Opens a dialog; it is unanswered until handleInput sets values[210]. */
   public static void setState(int page) {
      // Cleared before the page opens, so the caller can poll values[210] until choose sets it to
      // 1.
      values[210] = 0;
      applySelection(page);
   }

   /** Play goes on: no dialog stays open. */
   public static void adjust(int set, int flag) {
      // Both arguments are ignored; it only closes the page.
      selectedIndex = -1;
   }

   /**
    * The switch key is mainState * 100 + page. For example, the stroke play page of the main menu
    * set gives 106 and the pause page of set 4 gives 401. Cursor, entry list, page timers and
    * values[190] are reset on every call, so re-applying the same page also starts it afresh.
    */
   public static void applySelection(int page) {
      selectedIndex = page;
      cursor = 0;
      entryCount = 0;
      // The page's opening uptime, kept in two slots.
      layout[209] = CourseCanvas.uptime;
      layout[239] = CourseCanvas.uptime;
      layout[242] = 0;
      layout[4] = 0;
      layout[5] = 0;
      // Cleared here and set to 1 only on the main menu.
      values[190] = 0;
      switch(mainState * 100 + page) {
      case 100 + MAIN:
         // Entries are ids, not rows. Without a saved tour and a more-games link the list is 0, 2,
         // 3, 4, 5, 7, and row 1 then holds STROKE.
         add(NEW_TOUR);
         if(values[10] == 1) {
            add(CONTINUE_TOUR);
         }
         add(STROKE);
         add(ARCADE);
         add(SCORES);
         add(SETTINGS);
         if(CourseCanvas.hasMoreGamesUrl == 1) {
            add(MORE_GAMES);
         }
         add(EXIT);
         values[190] = 1;
         layout[200] = 178;
         layout[201] = 24;
         layout[202] = 198;
         break;
      case 100 + CHARACTER:
         layout[2] = 0;
         // The character turns inside this window, standing at its middle.
         layout[200] = 48;
         layout[201] = 60;
         layout[202] = 80;
         layout[203] = 90;
         layout[204] = 88;
         layout[205] = 140;
         break;
      case 100 + STROKE_PLAY:
         // Players, course, holes, start; continue when a game is saved.
         for(int i = 0; i < 4; ++i) {
            // Ids 0..3 are players, course, hole and start; change and choose dispatch on these
            // ids.
            add(i);
         }
         if(values[21] == 1) {
            add(4);
         }
         // Clamps the player count to 1..4 before change wraps it; a stored 0 becomes 1.
         values[24] = Math.max(1, Math.min(4, values[24]));
         // Keeps the course below the number now reachable; with values[96] at 0 only course 0
         // remains.
         values[22] = Math.min(values[22], courses() - 1);
         break;
      case 100 + ARCADE_LIST:
         // Ten level slots fill entries exactly; an eleventh add would overflow the 10-slot array.
         for(int level = 0; level < 10; ++level) {
            add(level);
         }
         break;
      case 100 + OPTIONS:
         add(0);
         add(1);
         break;
      case 100 + CEREMONY:
         layout[200] = 38;
         layout[201] = 40;
         layout[202] = 100;
         layout[203] = 120;
         layout[204] = 74;
         layout[205] = 150;
         layout[206] = 104;
         layout[207] = 150;
         break;
      case 200 + FIRST_RUN:
      case 200 + SOUND:
      case 300 + PAUSE:
      case 400 + PAUSE:
         add(0);
         add(1);
         break;
      // The three-entry dialog of the golf set. Its answer, values[200], starts at entry 0.
      case 300 + 12:
         values[200] = 0;
         add(0);
         add(1);
         add(2);
         break;
      case 400 + 3:
         // The stage image is centred here, above the game's legend.
         layout[200] = 88;
         layout[201] = 80;
      }
   }

   /** Stroke play offers the courses a tour has reached, of the three. */
   private static int courses() {
      // values[96] of 0 gives 1 course, 1 gives 2, and 2 or more gives 3.
      return Math.min(values[96], 2) + 1;
   }

   private static void add(int entry) {
      // entries has 10 slots; the largest list built here, ARCADE_LIST, uses all of them.
      entries[entryCount++] = entry;
   }

   /**
    * Moves and chooses on the current page: 4 up, 8 down, 1 left, 2 right, 16 fire, 64 the left
    * soft key, 32 the right soft key (back).
    */
   public static void handleInput(int keys) {
      // With no keys or no page open there is nothing to move or choose.
      if(keys == 0 || selectedIndex == -1) {
         return;
      }

      int page = selectedIndex;
      if(entryCount > 0 && (keys & (UP | DOWN)) != 0) {
         // Wraps both ways: UP adds entryCount - 1. With 8 entries and the cursor at 0, UP gives 7
         // and DOWN gives 1. When both bits are set, UP wins.
         cursor = (cursor + ((keys & UP) != 0 ? entryCount - 1 : 1)) % entryCount;
      }

      if((keys & (LEFT | RIGHT)) != 0) {
         // LEFT wins when both bits are set; change receives only -1 or +1.
         change((keys & LEFT) != 0 ? -1 : 1);
      }

      // Moves and changes above apply before the choice in the same call. Fire beats back. Pages
      // with no entries pass 0.
      if((keys & (FIRE | SELECT)) != 0) {
         choose(entryCount > 0 ? entries[cursor] : 0);
      } else if((keys & BACK) != 0) {
         back(page);
      }
   }

   /**
    * Each wrap adds the range before the modulo so a step of -1 never goes negative. For example,
    * the character 0 stepped left gives (0 - 1 + 4) % 4 = 3.
    */
   private static void change(int step) {
      int entry = entryCount > 0 ? entries[cursor] : 0;
      switch(mainState * 100 + selectedIndex) {
      case 100 + CHARACTER:
         layout[2] = (layout[2] + step + 4) % 4;
         break;
      case 100 + STROKE_PLAY:
         if(entry == 0) {
            // Cycles players 1..4: 1 left gives 1 + (1 - 1 + 3) % 4 = 4, and 4 right gives 1 + 8 %
            // 4 = 1.
            values[24] = 1 + (values[24] + step + 3) % 4;
         } else if(entry == 1) {
            values[22] = (values[22] + step + courses()) % courses();
         } else if(entry == 2) {
            // Hole 0..9, where 0 is drawn with its own text (text(3, 16)) instead of a number.
            values[34] = (values[34] + step + 10) % 10;
         }
         break;
      case 100 + ARCADE_LIST:
         column = (column + step + 4) % 4;
         break;
      case 100 + RECORDS:
         column = (column + step + 3) % 3;
         break;
      case 100 + OPTIONS:
         // Row 0 flips values[2] and row 1 flips values[4]; either key direction toggles. The
         // vibration copy in ResourceLoader is refreshed and the record saved at once.
         values[2 + 2 * cursor] ^= 1;
         ResourceLoader.option = values[4];
         save();
         break;
      case 300 + 12:
         if(entry == 0) {
            // The first two are clamped to 0..40 and 0..49. values[6] wraps over 0..26 and is
            // shown as 1..27.
            values[201] = Math.max(0, Math.min(40, values[201] + step));
         } else if(entry == 1) {
            values[202] = Math.max(0, Math.min(49, values[202] + step));
         } else {
            values[6] = (values[6] + step + 27) % 27;
         }
      }
   }

   private static void choose(int entry) {
      switch(mainState * 100 + selectedIndex) {
      case 200 + FIRST_RUN:
      case 200 + SOUND:
         // The first boot answer sets values[2] to 1, the second to 0. Clearing values[0] ends the
         // first-run state, and the save keeps it for the next start.
         values[2] = entry == 0 ? 1 : 0;
         values[0] = 0;
         save();
         CourseCanvas.setMode(1);
         return;
      case 100 + MAIN:
         if(entry == NEW_TOUR) {
            // values[8] is the game kind, 1 for a tour and 2 for stroke play; start copies it into
            // gameState[0].
            values[8] = 1;
            CourseCanvas.resetPlayerState();
            // A tour picks a single character, so the count starts at player 0.
            player = 0;
            applySelection(CHARACTER);
         } else if(entry == CONTINUE_TOUR) {
            values[8] = 1;
            start();
         } else if(entry == STROKE) {
            values[8] = 2;
            applySelection(STROKE_PLAY);
         } else if(entry == ARCADE) {
            column = 0;
            applySelection(ARCADE_LIST);
         } else if(entry == SCORES) {
            column = 0;
            applySelection(RECORDS);
         } else if(entry == SETTINGS) {
            applySelection(OPTIONS);
         } else if(entry == MORE_GAMES) {
            CourseCanvas.openUrl();
         } else {
            CourseCanvas.setScreen(6);
         }
         return;
      case 100 + CHARACTER:
         // Tour: the player's character; stroke play: one character for each player in turn.
         if(values[8] == 1) {
            values[13] = layout[2];
            CourseCanvas.refreshCounters();
            start();
         } else {
            // Characters of players 0..3 go to values[26..29]. With 3 players the page is
            // re-opened twice, and each re-open resets layout[2] to 0, before start runs.
            values[26 + player] = layout[2];
            if(++player < values[24]) {
               applySelection(CHARACTER);
            } else {
               CourseCanvas.refreshCounters();
               start();
            }
         }
         return;
      case 100 + STROKE_PLAY:
         if(entry == 3) {
            // resetPlayerState may clear these slots, so the chosen course, player count and hole
            // are kept across it and written back.
            int course = values[22];
            int players = values[24];
            int hole = values[34];
            CourseCanvas.resetPlayerState();
            values[22] = course;
            values[24] = players;
            values[34] = hole;
            values[25] = 0;
            player = 0;
            applySelection(CHARACTER);
         } else if(entry == 4) {
            start();
         }
         return;
      case 100 + ARCADE_LIST:
         // A level slot is open when its two bits in values[97..100] are not 0.
         if((values[97 + column] >> 2 * entry & 3) != 0) {
            CourseCanvas.gameState[9] = 0;
            // drawPanel later reads gameState[10] to find this level's score slot.
            CourseCanvas.gameState[10] = entry;
            CourseCanvas.switchGame(GAMES[column]);
         }
         return;
      case 100 + OPTIONS:
         // Fire on an option row toggles it, as a side key does.
         change(1);
         return;
      case 100 + CEREMONY:
         column = 0;
         applySelection(RECORDS);
         return;
      case 100 + RECORDS:
         applySelection(MAIN);
         return;
      case 300 + PAUSE:
      case 400 + PAUSE:
         // The first entry, like the back key below, calls setMode(8); the other calls
         // switchGame(128).
         if(entry == 0) {
            CourseCanvas.setMode(8);
         } else {
            CourseCanvas.switchGame(128);
         }
         return;
      case 300 + 12:
         // Breaks out to the block below, which marks the dialog answered.
         values[200] = entry;
      }

      // In the play sets every page reaching here closes with values[210] set to 1; the pause page
      // returned above. In the menu sets, entries with no action, such as the first three stroke
      // play rows, do nothing.
      if(mainState >= 3) {
         values[210] = 1;
         selectedIndex = -1;
      }
   }

   private static void back(int page) {
      // Any menu page but MAIN goes back to MAIN. MAIN and the boot pages ignore back, and in play
      // only the pause page answers it.
      if(mainState == 1 && page != MAIN) {
         applySelection(MAIN);
      } else if(mainState >= 3 && page == PAUSE) {
         CourseCanvas.setMode(8);
      }
   }

   /** Fills gameState and cells from the records of the chosen kind and starts golf. */
   private static void start() {
      CourseCanvas.gameState[0] = values[8];
      CourseCanvas.loadState();
      CourseCanvas.switchGame(1);
   }

   private static void readTexts(int set) {
      try {
         // 4096 is only a size hint; the whole file is read and decoded as UTF-8.
         String all = new String(ResourceLoader.loadBytes("/text.txt", 4096), "UTF-8");
         int start = 0;
         while(start < all.length()) {
            int end = all.indexOf('\n', start);
            if(end < 0) {
               end = all.length();
            }

            String line = all.substring(start, end);
            start = end + 1;
            // Each line is "set group index text", split at its first three spaces so the text may
            // hold spaces. For example, "2 3 5 Sound on" stores "Sound on" at group 3, index 5 for
            // set 2. Any parse error ends the loop through the catch, keeping the texts read so
            // far.
            int a = line.indexOf(' ');
            int b = line.indexOf(' ', a + 1);
            int c = line.indexOf(' ', b + 1);
            if(line.startsWith("#") || c < 0) {
               continue;
            }

            int lineSet = Integer.parseInt(line.substring(0, a));
            if(lineSet == 0 || lineSet == set) {
               int group = Integer.parseInt(line.substring(a + 1, b));
               int index = Integer.parseInt(line.substring(b + 1, c));
               // Grows a group to index + 1 and keeps its earlier entries. When two lines name the
               // same slot, the later one wins.
               if(texts[group] == null || texts[group].length <= index) {
                  String[] larger = new String[index + 1];
                  if(texts[group] != null) {
                     System.arraycopy(texts[group], 0, larger, 0, texts[group].length);
                  }
                  texts[group] = larger;
               }
               texts[group][index] = line.substring(c + 1);
            }
         }
      } catch (Exception e) {
      }
   }

   private static String text(int group, int index) {
      // Any missing set, group or index yields "", so callers never draw null.
      if(texts != null && group < texts.length && texts[group] != null && index < texts[group].length && texts[group][index] != null) {
         return texts[group][index];
      }

      return "";
   }

   /** Copies text (group, index) into chars at offset; returns its length. */
   public static int loadText(char[] chars, int offset, int group, int index) {
      String s = text(group, index);
      // The caller's array must hold offset plus the text's length.
      s.getChars(0, s.length(), chars, offset);
      return s.length();
   }

   /** Writes value in decimal into textBuffer, with pad 1 zero-filled to digits; returns the length. */
   public static int formatNumber(int value, int digits, int pad) {
      // The sign is not counted in digits. For example, -7 with digits 3 and pad 1 becomes "007",
      // then "-007", length 4.
      String s = Integer.toString(Math.abs(value));
      while(pad == 1 && s.length() < digits) {
         s = "0" + s;
      }

      if(value < 0) {
         s = "-" + s;
      }

      s.getChars(0, s.length(), textBuffer, 0);
      return s.length();
   }

   private static Font font(int size) {
      // Size 0 is plain small, 1 bold small, and 2 bold medium.
      return Font.getFont(Font.FACE_PROPORTIONAL, size == 0 ? Font.STYLE_PLAIN : Font.STYLE_BOLD, size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
   }

   /** Draws chars with the static graphics; style 1 is yellow, else white. */
   public static void drawChars(int x, int y, int size, char[] chars, int offset, int length, int style, int anchor) {
      // Resets the clip to the full 176x208 screen so a clip left by sprite drawing can't cut the
      // text.
      graphics.setClip(0, 0, 176, 208);
      graphics.setFont(font(size));
      graphics.setColor(style == 1 ? 16776960 : 16777215);
      graphics.drawChars(chars, offset, length, x, y, anchor);
   }

   /** Draws text (group, index); '|' starts a new line below the last. */
   public static void drawText(Graphics g, int x, int y, int size, int style, int group, int index, int anchor) {
      drawString(g, text(group, index), x, y, size, style == 1 ? 16776960 : 16777215, anchor);
   }

   private static void drawString(Graphics g, String s, int x, int y, int size, int color, int anchor) {
      g.setClip(0, 0, 176, 208);
      g.setFont(font(size));
      g.setColor(color);
      int start = 0;
      // Each '|' ends a line and moves 10 pixels down. "A|B" draws A at y and B at y + 10, both
      // with the same anchor.
      for(int end; (end = s.indexOf('|', start)) >= 0; start = end + 1) {
         g.drawString(s.substring(start, end), x, y, anchor);
         y += 10;
      }

      g.drawString(s.substring(start), x, y, anchor);
   }

   /** The loading bar; step runs from -4 to 22 against total 20. */
   public static void drawTitleBar(Graphics g, int step, int total) {
      // step is clamped to 0..total before scaling to 120 pixels. With total 20, step 10 gives 60,
      // -4 gives 0 and 22 gives 120.
      int width = 120 * Math.max(0, Math.min(step, total)) / total;
      g.setColor(16777215);
      // The outline spans x 27..148 and y 150..159, so the full 120-pixel fill at x 28..147 sits
      // inside it.
      g.drawRect(27, 150, 121, 9);
      g.fillRect(28, 151, width, 8);
   }

   /**
    * Draws the current page whole. prompt says whether the prompt to press fire is shown yet.
    */
   public static void drawPanel(Graphics g, boolean prompt) {
      if(selectedIndex == -1) {
         return;
      }

      g.setClip(0, 0, 176, 208);
      int page = selectedIndex;
      switch(mainState) {
      case 1:
      case 2:
         g.setColor(1056816);
         g.fillRect(0, 0, 176, 208);
         drawMenuPage(g, page);
         break;
      case 3:
         if(page == PAUSE) {
            drawChoices(g, 6, 8);
         } else if(page == 10) {
            box(g, 118, 76);
            if(values[211] >= 33) {
               // Comments and remarks name who speaks, and a remark the rival's score.
               drawString(g, text(1, values[191]), 88, 122, 1, 16776960, 17);
               if(values[211] == 38) {
                  drawNumber(g, values[192], 88, 176, 17);
               }
            }
            drawText(g, 88, 140, 1, 0, values[211], values[212], 17);
         } else if(page == 12) {
            box(g, 60, 90);
            // The third value is shown one higher than stored, matching the 1..27 range.
            int[] shown = {values[201], values[202], values[6] + 1};
            for(int i = 0; i < 3; ++i) {
               drawString(g, text(2, 16 + i) + " " + shown[i], 88, 72 + 22 * i, 1, cursor == i ? 16776960 : 16777215, 17);
            }
         } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            drawBoard(g, page);
         }
         break;
      case 4:
         if(page == PAUSE) {
            drawChoices(g, 6, 8);
         } else if(page == 3) {
            drawText(g, 88, 8, 2, 0, values[214], 0, 17);
         } else {
            box(g, 50, 104);
            drawString(g, text(2, CourseCanvas.gameState[7] == 1 ? 2 : 3), 88, 60, 2, 16777215, 17);
            drawString(g, text(2, 4), 20, 86, 1, 16777215, 20);
            drawNumber(g, CourseCanvas.gameState[8], 156, 86, 24);
            // Same layout as the records: 101 + 10 * game + level. Mode 4 with level 3 reads
            // values[114].
            int slot = 101 + 10 * (CourseCanvas.mode == 2 ? 0 : CourseCanvas.mode == 4 ? 1 : CourseCanvas.mode == 8 ? 2 : 3) + CourseCanvas.gameState[10];
            drawString(g, text(2, 5), 20, 104, 1, 16777215, 20);
            drawNumber(g, values[slot], 156, 104, 24);
            if(values[188] != 0 && layout[5] != 0) {
               drawString(g, text(2, 7), 88, 122, 1, 16776960, 17);
            }
            // The prompt blinks once the result has been shown a while.
            prompt = prompt && layout[4] != 0;
         }
      }

      // The fire prompt is drawn only in the play sets, never on pause or the three-entry dialog.
      // Anchor 33 is BOTTOM|HCENTER; 17 elsewhere is TOP|HCENTER, 20 TOP|LEFT and 24 TOP|RIGHT.
      if(prompt && mainState >= 3 && page != PAUSE && page != 12) {
         drawString(g, text(0, 0), 88, 206, 1, 16777215, 33);
      }
   }

   private static void box(Graphics g, int y, int height) {
      g.setColor(0);
      // The outline is one pixel narrower and shorter than the fill, so its right and bottom edges
      // fall inside the black area.
      g.fillRect(4, y, 168, height);
      g.setColor(16777215);
      g.drawRect(4, y, 167, height - 1);
   }

   private static void drawNumber(Graphics g, int value, int x, int y, int anchor) {
      // Unpadded, bold small and white, using textBuffer.
      drawChars(x, y, 1, textBuffer, 0, formatNumber(value, 1, 0), 0, anchor);
   }

   /** The pause page and the boot question: a title and entries labelled first..first+1. */
   private static void drawChoices(Graphics g, int title, int first) {
      box(g, 60, 80);
      drawString(g, text(2, title), 88, 68, 2, 16777215, 17);
      for(int i = 0; i < entryCount; ++i) {
         // Labels are text(2, first + entry id); the pause page with first 8 shows texts 8 and 9.
         drawString(g, text(2, first + entries[i]), 88, 96 + 18 * i, 1, i == cursor ? 16776960 : 16777215, 17);
      }
   }

   private static void drawMenuPage(Graphics g, int page) {
      // The page number doubles as the index of its title in group 2.
      drawString(g, text(2, page), 88, 8, 2, 16777215, 17);
      switch(mainState * 100 + page) {
      case 200 + FIRST_RUN:
      case 200 + SOUND:
         // The two rows are fixed texts; the cursor still moves over the two entries
         // applySelection added.
         for(int i = 0; i < 2; ++i) {
            drawString(g, text(3, i), 88, 90 + 20 * i, 1, i == cursor ? 16776960 : 16777215, 17);
         }
         break;
      case 100 + MAIN:
         for(int i = 0; i < entryCount; ++i) {
            // The label follows the entry id, not the row, so a missing continue entry doesn't
            // shift the texts.
            drawString(g, text(3, entries[i]), 88, 36 + 16 * i, 1, i == cursor ? 16776960 : 16777215, 17);
         }
         break;
      case 100 + CHARACTER:
         if(values[8] == 2) {
            drawString(g, text(3, 10) + " " + (player + 1), 88, 28, 1, 16777215, 17);
         }
         drawString(g, text(1, layout[2]), 88, 160, 2, 16776960, 17);
         break;
      case 100 + STROKE_PLAY:
         // Indexed by entry id; start and continue have no value after their label.
         String[] shown = {"" + values[24], "" + (values[22] + 1), values[34] == 0 ? text(3, 16) : "" + values[34], "", ""};
         for(int i = 0; i < entryCount; ++i) {
            drawString(g, text(3, 11 + entries[i]) + " " + shown[entries[i]], 88, 50 + 20 * i, 1, i == cursor ? 16776960 : 16777215, 17);
         }
         break;
      case 100 + ARCADE_LIST:
         drawString(g, "< " + text(4, column) + " >", 88, 28, 1, 16776960, 17);
         for(int level = 0; level < 10; ++level) {
            int state = values[97 + column] >> 2 * level & 3;
            // Locked levels are grey unless under the cursor; only open levels show a score on the
            // right.
            int color = level == cursor ? 16776960 : state == 0 ? 8421504 : 16777215;
            drawString(g, text(3, 20) + " " + (level + 1) + (state == 2 ? " *" : ""), 20, 48 + 15 * level, 1, color, 20);
            if(state != 0) {
               drawChars(156, 48 + 15 * level, 1, textBuffer, 0, formatNumber(values[101 + 10 * column + level], 1, 0), level == cursor ? 1 : 0, 24);
            }
         }
         break;
      case 100 + RECORDS:
         drawRecords(g);
         break;
      case 100 + OPTIONS:
         for(int i = 0; i < 2; ++i) {
            drawString(g, text(3, 21 + i) + " " + text(3, values[2 + 2 * i] != 0 ? 23 : 24), 88, 80 + 20 * i, 1, i == cursor ? 16776960 : 16777215, 17);
         }
         break;
      case 100 + CEREMONY:
         drawString(g, text(1, values[150]), 88, 170, 1, 16776960, 17);
      }
   }

   private static void drawRecords(Graphics g) {
      drawString(g, "< " + text(5, column) + " >", 88, 28, 1, 16776960, 17);
      for(int row = 0; row < 10; ++row) {
         int y = 48 + 15 * row;
         if(column == 0) {
            // A table entry packs a name index in its upper bits and a score in its low 20 bits.
            // For example, (2 << 20) | 150 draws text(1, 2) and 150. values[171] names the row to
            // highlight.
            int entry = values[50 + row];
            int color = row == values[171] ? 16776960 : 16777215;
            drawString(g, (row + 1) + " " + text(1, entry >>> 20), 16, y, 1, color, 20);
            drawChars(160, y, 1, textBuffer, 0, formatNumber(entry & 1048575, 1, 0), 0, 24);
         } else if(column == 1) {
            // Course bests: the round, then each hole.
            if(row < 3) {
               drawString(g, text(5, 3) + " " + (row + 1), 16, y, 1, 16777215, 20);
               // Course totals are read from values[60], [70] and [80].
               drawChars(160, y, 1, textBuffer, 0, formatNumber(values[60 + 10 * row], 1, 0), 0, 24);
            }
         } else if(row < 4) {
            drawString(g, text(4, row), 16, y, 1, 16777215, 20);
            int best = 0;
            for(int level = 0; level < 10; ++level) {
               // Each arcade game's record is its best level score out of the ten slots for that
               // game.
               best = Math.max(best, values[101 + 10 * row + level]);
            }
            drawChars(160, y, 1, textBuffer, 0, formatNumber(best, 1, 0), 0, 24);
         }
      }
   }

   /** Golf's full-screen boards: 2..5 a hole, 6..9 the totals, 11 a course cleared. */
   private static void drawBoard(Graphics g, int page) {
      // The course-cleared board shows the course number, the first player's total from
      // playerStats, and an extra line when values[193] is set.
      if(page == 11) {
         drawString(g, text(2, 11) + " " + (values[168] + 1), 88, 60, 2, 16776960, 17);
         drawString(g, text(2, 12), 20, 100, 1, 16777215, 20);
         drawChars(156, 100, 1, textBuffer, 0, formatNumber(CourseCanvas.playerStats[0][1], 1, 0), 0, 24);
         if(values[193] != 0) {
            drawString(g, text(2, 13), 88, 124, 1, 16776960, 17);
         }
         return;
      }

      boolean hole = page < 6;
      // The page number encodes the player count. Hole pages 2..5 show 4 down to 1 rows, and total
      // pages 6..9 likewise.
      int rows = hole ? 6 - page : 10 - page;
      drawString(g, hole ? text(2, 14) + " " + values[195] : text(2, 15), 88, 8, 2, 16777215, 17);
      for(int rank = 0; rank < rows; ++rank) {
         int y = 48 + 28 * rank;
         // values[183] or values[184] holds the rank to highlight.
         boolean mine = rank == values[hole ? 183 : 184];
         // Hole boards read names from values[152..155] and scores from [156..159]. Total boards
         // read names from [179..182] and scores from [175..178].
         drawString(g, (rank + 1) + " " + text(1, values[(hole ? 152 : 179) + rank]), 12, y, 1, mine ? 16776960 : 16777215, 20);
         drawChars(164, y, 1, textBuffer, 0, formatNumber(values[(hole ? 156 : 175) + rank], 1, 0), 0, 24);
         if(hole) {
            // The score's parts: strokes and bonus, then the mini-game extras.
            drawChars(100, y + 12, 0, textBuffer, 0, formatNumber(values[160 + rank], 1, 0), 0, 24);
            drawChars(164, y + 12, 0, textBuffer, 0, formatNumber(values[164 + rank], 1, 0), 0, 24);
         }
      }
   }
}
