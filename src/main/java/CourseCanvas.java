import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class CourseCanvas extends Canvas implements Runnable {
   public static NamcoGolf game;
   private static boolean started;
   public static Thread gameThread;
   private static byte[] levelData;
   private static int keyBits;
   private static int cachedMode;
   private static int flagBits;
   private static int counterS;
   // Key sequences, seven ints per entry: progress, enabled flag, then key patterns ended by -1
   private static int[] keyComboTable = {0, 1, 291, 304, 308, 310, -1, 0, 0, 291, 298, 512, 512, -1, 0, 0, 291, 313, 313, -1, -1,
         0, 0, 291, 313, 312, -1, -1, 0, 0, 291, 313, 311, -1, -1, 0, 0, 298, 291, -1, -1, -1, 0, 0, 291, 313, 310,
         -1, -1, 0, 0, 291, 313, 309, -1, -1, 0, 1, 291, 311, 307, -1, -1};
   private static int[] keyComboActive = new int[9];
   private static int[] keyArgs = new int[9];
   private static int counterT;
   private static int counterU;
   private static int counterV;
   private static int counterW;
   public static int lastEvent = -1;
   public static int currentPlayer;
   public static int frameCount2;
   public static int modeId;
   private static boolean paused;
   public static boolean busy;
   public static int currentCommand = -1;
   private static long frameTime;
   private static int currentTick;
   public static int frameTime2;
   private static long frameStart;
   public static long frameDelta;
   public static int mode;
   public static int cursorX2;
   public static int cursorX3;
   public static int cursorY2;
   public static int[] counters;
   public static int[] gameState;
   public static int[][] cells;
   private static Image spriteSheet;
   private static byte[] levelData2;
   private static Image[] images;
   private static byte[][] collisionMap;
   private static short[] spriteFrames;
   private static int counter;
   public static String assetPath;
   public static int difficulty;
   public static String[] assetNames;
   public static byte[] bitmapData;
   private static short[][] tileHeadIndex;
   private static short[] shortBuf;
   private static int[][] gridTable;
   private static int cursor;
   private static int[] ballState2;
   private static int[] bitMasks;
   private static byte[] holeData;
   private static int mapCols;
   private static int mapRows;
   private static int animDistance;
   private static int frameCount;
   private static int mapOriginX;
   private static int ballLimit;
   private static int mapWidth;
   private static int mapHeight;
   private static short[] tileFlags;
   private static int[] particleData;
   private static int particleCount;
   private static int aimY;
   private static int aimPower;
   private static short[][] ballFrames;
   private static int ballState;
   private static int[][] courseMeshes2;
   private static int ballPhase;
   private static int[] edgePoints;
   private static short slotCount;
   private static short bounceCount;
   private static int[] config;
   private static short[] cells2;
   private static short cellOffset;
   private static short[] bonusItems;
   private static short bonusItemCount;
   private static short[] chevronTable;
   private static short chevronTableLength;
   private static byte[][] animations;
   private static int cursorX;
   private static int cursorY;
   public static int colorRed = 63488;
   public static int colorGreen = 5120;
   public static int colorBlue = 110;
   private static int[] dirOffsets = {0, -1, 0, 1};
   private static int[][] candidates;
   private static int ballX;
   public static int frameCounter;
   private static int bounceDepth;
   private static byte[] palette;
   private static int pendingStage;
   private static short[] decorationData;
   private static short decorationIndex;
   private static short dustPhase;
   private static int cameraMode;
   private static int cameraMode2;
   private static byte[] boardBytes;
   private static short[] entityShorts;
   private static int[] cameraIndices;
   private static String resourcePath = "/gx.cat";
   private static int[] cameraOffsets;
   private static int[] cameraTargets;
   private static byte[] modelBytes;
   private static int[] holeData2;
   private static float[] cameraVector;
   private static float[] cameraMatrix;
   private static float[] matrixC;
   private static float angle;
   private static float cameraPitch;
   private static float cameraDistance;
   private static float[] cameraPos;
   private static float[] acceleration;
   private static float angleX;
   private static float angleY;
   private static float angleZ;
   private static boolean leftHeld;
   private static boolean followTarget;
   private static float cameraDistance2;
   private static float cameraHeight;
   private static float cameraLookHeight;
   private static float[][][] cameraKeyframes;
   private static int cameraStep;
   private static int holeIndex;
   private static int cameraSet;
   private static int parIndex;
   private static int loadedStage;
   private static int cooldown;
   private static boolean autoTurn;
   private static int difficulty2;
   private static float[] ballOffset;
   private static boolean ballMoving;
   private static float savedPitch;
   private static float savedYaw;
   private static float dragX;
   private static float distanceStep;
   private static boolean flipped;
   private static float bobHeight;
   private static float focalX;
   private static float focalY;
   private static short[] shortTable;
   private static boolean inSand;
   private static float[][] courseBounds;
   private static float[] lightDir;
   private static float[] courseOrigin;
   private static int[][][] pathGrid;
   private static int[] pinAngles;
   private static float[][] drawList;
   private static int cameraX;
   private static int cameraY;
   private static float[] ballRotation;
   private static float[] cameraPos2;
   private static float[] cameraRotation;
   private static int[] keyCodesA;
   private static int[] keyCodesB;
   private static int animTick;
   private static int animMask;
   private static int animEnd;
   private static int animStart;
   private static int animIndex;
   private static int bannerTimeB;
   private static int bannerTimeC;
   private static int bannerTimeD;
   private static int bannerTimeE;
   private static boolean animating;
   private static int animMode;
   private static int animFrame;
   private static int[][] sceneRanges;
   private static int[][] sceneCoords;
   private static int[] meshIndex;
   private static int[][] boneRanges;
   private static int[] boneIndices;
   private static int boneCount;
   private static int[][] boneMap;
   private static int courseIndex;
   private static int animSpeed;
   private static boolean musicOn;
   private static float musicVolume;
   private static float[] anchorPos;
   private static float heading;
   private static float[] savedPos;
   private static float spin;
   private static float[] bobOffsets;
   private static float[] angles;
   private static int fadeStep;
   private static Graphics3D graphics3D;
   private static World loadedWorld;
   private static Background background;
   private static PolygonMode fillMode;
   private static PolygonMode polygonModeLine;
   private static CompositingMode compositeBlend;
   private static CompositingMode alphaBlend;
   private static Camera mainCamera;
   private static Transform cameraTransform;
   private static Transform cameraTransform2;
   private static Mesh ballMesh;
   private static Mesh[] clubMeshes;
   private static SkinnedMesh[] characterMeshes;
   private static byte[] cachedBytes;
   private static String cachedName;
   private static SkinnedMesh[][] characterMeshesByLevel;
   private static Mesh[] courseMeshes;
   private static Mesh[] carMeshesA;
   private static Mesh[] bunkerMeshes;
   private static Mesh[] carMeshesC;
   private static Mesh greenMesh;
   private static Mesh fairwayMesh;
   private static Mesh signMeshB;
   private static Mesh roughMesh;
   private static Mesh cupMesh;
   private static Mesh machineMeshY;
   private static SkinnedMesh characterSkin;
   private static AnimationController[] animControllers;
   private static boolean gcPending;
   private static Mesh currentCourseMesh;
   private static Mesh[] hazardMeshes;
   private static Mesh backdropMesh;
   private static Mesh cloudMesh;
   private static Mesh gateMesh;
   private static Mesh ballMesh2;
   private static Mesh cloudMesh2;
   private static Mesh tileMeshC;
   private static Mesh fenceMesh;
   private static Mesh blockMeshA;
   private static Mesh blockMeshB;
   private static Mesh benchMesh;
   private static Mesh benchBackMesh;
   private static Mesh bannerMesh;
   private static Mesh bushMesh;
   private static Mesh[] flowerMeshes;
   private static Mesh[] barrierMeshes;
   private static Mesh activeCarA;
   private static Mesh activeCarB;
   private static Mesh activeCarC;
   private static World mainWorld;
   private static Camera mainWorldCamera;
   private static Mesh[] cloudMeshes;
   private static Mesh[] cabinetMeshes;
   private static Mesh[] birdMeshes;
   private static Mesh[] lanternMeshes;
   private static Mesh[] lampMeshes;
   private static float[][] markerPositions;
   private static int markerTotal;
   private static Mesh[] blockMeshes;
   private static Mesh[] blockMarkerMeshes;
   private static float[][] blockScreenPos;
   private static int blockTotal;
   private static Mesh[] fenceMeshes;
   private static Mesh[] doorSegments;
   private static World overlayWorld;
   private static Background overlayBackground;
   private static Camera camera;
   private static CompositingMode depthOffBlend;
   private static Texture2D courseTexture;
   private static Texture2D roomTexture;
   private static Texture2D amusementTexture;
   private static Texture2D cabinetTexture;
   private static Texture2D fontTexture;
   private static Texture2D ballTexture;
   private static Appearance courseAppearance;
   private static Appearance characterAppearance;
   private static int[][] holeColors;
   private static Image[] clubImages;
   private static byte[][] clubFrames;
   private static Image dotSheet;
   private static byte[] dotMasks;
   private static Image boardImage;
   private static Graphics boardGraphics;
   private static Image buttonImage;
   private static Image bufferImage;
   private static Graphics bufferGraphics;
   private static Image blockImage;
   private static byte[] blockMasks;
   private static int[] blockIndexMap;
   private static Image badgeImage;
   private static byte[] badgeFrames;
   private static Image backgroundImage;
   private static Image parImage;
   private static byte[] parBytes;
   private static Image stageImage;
   private static Image titleBackImage;
   private static byte[] titleBytes;
   private static int titleOffsetA;
   private static int titleOffsetB;
   private static int titleOffsetC;
   private static int titleOffsetD;
   public static boolean debugOn;
   private static int[] courseColors;
   private static Image helpImage;
   private static int helpOffsetA;
   private static int helpOffsetB;

   static {
      int[] stepCounts = {0, 2, 2, 0, 2, 2, 0, 2, 2, 4, 1, 0};
      cameraVector = new float[16];
      cameraMatrix = new float[16];
      matrixC = new float[16];
      angle = 0.0F;
      cameraPitch = 0.0F;
      cameraDistance = 0.0F;
      cameraPos = new float[3];
      acceleration = new float[3];
      angleX = 0.0F;
      angleY = 0.0F;
      angleZ = 0.0F;
      leftHeld = false;
      followTarget = false;
      cameraDistance2 = 5.0F;
      cameraHeight = 0.5F;
      cameraLookHeight = 0.5F;
      cameraKeyframes = new float[][][]{{{0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 45.0F, 90.0F, 2900.0F},
            {0.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, 45.0F, 90.0F, 2000.0F}},
            {{2.0F, -2000.0F, 2000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 2000.0F, 2000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, 1500.0F, -1000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -2000.0F, -2000.0F, 1500.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F},
            {2.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F, -1.0F}}};
      cameraStep = 0;
      holeIndex = 0;
      cameraSet = 0;
      parIndex = 0;
      loadedStage = 0;
      cooldown = 0;
      autoTurn = true;
      difficulty2 = 1;
      ballOffset = new float[3];
      ballMoving = false;
      savedPitch = 0.0F;
      savedYaw = 0.0F;
      dragX = 0.0F;
      distanceStep = 0.0F;
      flipped = false;
      bobHeight = 0.0F;
      focalX = 0.0F;
      focalY = 0.0F;
      new Random();
      inSand = false;
      courseBounds = new float[50][4];
      lightDir = new float[3];
      courseOrigin = new float[3];
      pinAngles = new int[]{-1, 180, 180, 90, 90, 270, 270, 0, 0, 0, 0, 180, 270, 270, 270, 270};
      cameraX = 0;
      cameraY = 0;
      ballRotation = new float[3];
      cameraPos2 = new float[3];
      cameraRotation = new float[3];
      keyCodesA = new int[]{50, 48, 49, 47, 55, 57, 58, 59, 61, 62, 60, 56, 51, 52, 53, 54};
      keyCodesB = new int[]{47, 49, 48, 50, 55, 56, 51, 52, 53, 54, -1, -1, 57, 60, -1, -1};
      animTick = 0;
      animMask = 31;
      animIndex = 1122;
      bannerTimeB = 1597;
      bannerTimeC = 2079;
      bannerTimeD = 2244;
      bannerTimeE = 2720;
      animating = false;
      animMode = 0;
      animFrame = 0;
      sceneRanges = new int[][]{{0, 9}, {100, 103}, {200, 203}};
      sceneCoords = new int[][]{{144, 169, 131, 14, 14, 14}, {142, 167, 133, 14, 14, 14}, {140, 175, 177, 14, 14, 14},
            {140, 173, 159, 14, 14, 14}};
      meshIndex = new int[]{282, 278, 274, 274};
      boneRanges = new int[][]{{1500, 480, 480}, {1500, 480, 480}, {1500, 480, 480}, {1500, 480, 480}};
      boneIndices = new int[3];
      boneCount = 0;
      courseIndex = 9;
      animSpeed = 0;
      musicOn = true;
      musicVolume = 0.0F;
      anchorPos = new float[3];
      heading = 0.0F;
      savedPos = new float[3];
      spin = 0.0F;
      bobOffsets = new float[5];
      angles = new float[5];
      fadeStep = 0;
      graphics3D = Graphics3D.getInstance();
      gcPending = false;
      holeColors = new int[][]{{-1, -1}, {681, 684}, {681, 684}, {681, 684}, {681, 684}, {681, 684}, {681, 684}, {681, 684},
            {681, 684}, {681, 684}, {685, 687}, {685, 687}, {685, 687}, {685, 687}, {685, 687}, {685, 687},
            {685, 687}, {685, 687}, {685, 687}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688},
            {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}, {686, 688}};
      int[] slotOrder = {5, 6, 7, 8, 9, 10, 11, 13, 12, 14, 16, 17};
      blockIndexMap = new int[]{-1, -1, 118, 118, 111, 111, 114, 120, 117, 117, -1, -1, 110, 119, -1, -1, 112, 112, 113, 116,
            -1, -1, -1, -1, 109, 115, -1, -1, -1, -1, -1, -1};
      courseColors = new int[]{16711706, 39423, 16748544, 3133952, 11993294, 16770304};
   }

   /**
    * setScreen(1) sets started so paint begins drawing. Loading waits until the thread processes
    * stage 1.
    */
   public CourseCanvas(NamcoGolf namcoGolf) {
      this.setFullScreenMode(true);
      game = namcoGolf;
      new SoundPlayer(game);
      new ResourceLoader(game);
      frameTime = System.currentTimeMillis();
      setScreen(1);
   }

   private static void initGameData() {
      // Maps the low byte of a key code to its action bits
      levelData = new byte[256];

      for(int key = 0; key < 256; ++key) {
         levelData[key] = 0;
      }

      levelData[50] = 4;
      levelData[56] = 8;
      levelData[52] = 1;
      levelData[54] = 2;
      levelData[53] = 16;
      levelData[42] = -128;
      levelData[49] = 5;
      levelData[51] = 6;
      levelData[55] = 9;
      levelData[57] = 10;
      // Low bytes 249-255 are reached by negative key codes after the & 255 in the key handlers.
      levelData[253] = 1;
      levelData[252] = 2;
      levelData[255] = 4;
      levelData[254] = 8;
      levelData[251] = 16;
      levelData[250] = 64;
      levelData[249] = 32;
      // Runs on the game thread through stage 1, not in the constructor, so loading happens after
      // the canvas is shown. It ends by moving to stage 2, so it runs only once.
      ResourceLoader.init();
      new GameData();
      loadResources();
      resetMode();
      System.gc();
      setMode(2);
      if(GameData.tileCodes[0] == -1) {
         lastEvent = 0;
      } else {
         lastEvent = 1;
      }

      setScreen(2);
   }

   /**
    * Synchronized so repeated showNotify calls never start a second loop thread.
    */
   public final synchronized void startThread() {
      if(gameThread == null) {
         gameThread = new Thread(this);
         gameThread.start();
      }

   }

   /**
    * The run loop polls this field, so it exits at the end of its current frame.
    */
   public static synchronized void stopThread() {
      gameThread = null;
   }

   /**
    * Called from hideNotify. A running stage 2 moves to stage 3 and marks busy, so the selection
    * is applied again on returning to mode 8.
    */
   private static void pauseGame() {
      paused = false;
      if(frameCount2 == 2) {
         SoundPlayer.stop();
         setScreen(3);
         busy = true;
         counterT = -4;
      } else if(frameCount2 == 4) {
         SoundPlayer.stop();
         setScreen(3);
      }

   }

   /**
    * Clears input so keys held across the interruption don't act. Setting paused only in stage 3
    * lets the next loop pass resume play.
    */
   private void resumeGame() {
      startThread();
      keyBits = 0;
      cachedMode = 0;
      GameData.hold = 10;
      if(frameCount2 == 3) {
         paused = true;
      }

   }

   public final void hideNotify() {
      pauseGame();
   }

   public final void showNotify() {
      resumeGame();
   }

   public final void keyRepeated(int key) {
   }

   public final void keyReleased(int key) {
      // Releasing one key clears only that key's bits from cachedMode, but drops the single-press
      // keyBits completely.
      cachedMode &= ~(levelData[key & 255] & 255);
      keyBits = 0;
   }

   /**
    * levelData is a byte table, so values are masked with 255. The entry -128 for key 42 becomes
    * action bit 128.
    */
   public final void keyPressed(int key) {
      // cachedMode keeps the bits of every held key. keyBits keeps only the latest press.
      cachedMode |= levelData[key & 255] & 255;
      keyBits = levelData[key & 255] & 255;
      counterS = levelData[key & 255] & 255;
      counterS &= 255;
      // Packs this press for processKeyInput: action bits in the low byte, key low byte above.
      // Negative game-key codes reach table slots 249-255 through the same mask.
      counterS |= (key & 255) << 8;
      // Key 48 replaces its action bits with 256, a bit outside the byte table's range.
      if(key == 48) {
         keyBits = 256;
      }

   }

   /**
    * Runs once per frame on the packed press from keyPressed: action bits in bits 0-7, the key
    * code's low byte in bits 8-15. Each combo entry starts at index*7 in keyComboTable, and its
    * progress counter selects the next pattern to match.
    */
   private static void processKeyInput(int keys) {
      // Zero means no new press this frame. Returning here leaves every combo's progress
      // untouched, so frames with no key never break a sequence.
      if(keys == 0) {
         ;
      } else {
         int keyCode = keys >> 8 & 255;

         for(int index = 0; index < 9; ++index) {
            int base = index * 7;
            // Entries whose enabled flag is 0 are forced inactive on every press, whatever they
            // matched before.
            if(keyComboTable[base + 1] == 0) {
               keyComboActive[index] = 0;
            }

            // Entry 0 is always checked. The later entries are only followed while entry 0 is
            // active; otherwise the loop stops after entry 0.
            if(index <= 0 || keyComboActive[0] != 0) {
               int itemCount = keyComboTable[base];
               // The pattern sits after the two header ints, offset by progress. Entries hold at
               // most five patterns, so with the -1 terminator the read stays inside the entry's
               // seven ints.
               int pattern = keyComboTable[base + itemCount + 2];
               int matched = 0;
               if(pattern != -1) {
                  // Bits 8-9 of a pattern choose how it matches. 0 means any shared action bit.
                  // 256 means an exact key code in the low byte, e.g. 291 = 256 + 35 matches only
                  // key code 35. 512 means any key from 48 to 57.
                  if((pattern & 768) == 0 && (keys & pattern) != 0) {
                     matched = 1;
                  } else if((pattern & 768) == 256 && (pattern & 255) == keyCode) {
                     matched = 1;
                  } else if((pattern & 768) == 512 && keyCode >= 48 && keyCode <= 57) {
                     // Each digit key is appended as a decimal digit. Pressing 48+1 then 48+2
                     // leaves keyArgs at 12.
                     keyArgs[index] *= 10;
                     keyArgs[index] += keyCode - 48;
                     matched = 1;
                  }
               }

               if(matched != 0) {
                  // Matching the last pattern toggles the combo. Switching it off also clears its
                  // collected digits. Progress restarts either way, so the same sequence toggles
                  // it again.
                  if(keyComboTable[base + itemCount + 2 + 1] == -1) {
                     if(keyComboActive[index] == 0) {
                        keyComboActive[index] = 1;
                     } else {
                        keyComboActive[index] = 0;
                        keyArgs[index] = 0;
                     }

                     keyComboTable[base] = 0;
                  } else {
                     ++keyComboTable[base];
                  }
               } else {
                  // Any mismatching press restarts the sequence from its first pattern and drops
                  // its digits.
                  keyComboTable[base] = 0;
                  keyArgs[index] = 0;
               }
               continue;
            }
            break;
         }

      }
   }

   private static void markFrameStart() {
      frameStart = System.currentTimeMillis();
   }

   /**
    * Mode 8 aims for 66 ms per frame. A 20 ms frame sleeps 46 ms. Any frame of 56 ms or more, and
    * every frame in other modes, still sleeps the 10 ms floor.
    */
   private static void waitFrameEnd() {
      frameDelta = System.currentTimeMillis() - frameStart;
      long delay;
      if(modeId == 8) {
         delay = 66L - frameDelta;
      } else {
         delay = 1L;
      }

      if(delay < 10L) {
         delay = 10L;
      }

      if(delay > 0L) {
         try {
            Thread.sleep(delay);
         } catch (Exception ex) {
         }

         try {
            Thread.yield();
         } catch (Exception ex) {
         }
      }

   }

   /**
    * Stage 6 shuts the game down and ends the run loop. Stage 3 leaves only after resumeGame has
    * set paused.
    */
   private static void checkStateTransition() {
      if(frameCount2 == 1) {
         initGameData();
      }

      if(frameCount2 == 6) {
         game.shutdown();
         stopThread();
      }

      if(frameCount2 == 3 && paused) {
         paused = false;
         if(SoundPlayer.isReady()) {
            setScreen(4);
         } else {
            setScreen(2);
         }
      }

   }

   /**
    * Loops until stopThread clears gameThread. Only stage 2 updates and draws. serviceRepaints
    * makes paint finish before the frame timing is taken.
    */
   public final void run() {
      while(gameThread != null) {
         // Milliseconds since the canvas was constructed.
         frameTime2 = (int)(System.currentTimeMillis() - frameTime);
         markFrameStart();
         checkStateTransition();
         if(frameCount2 == 2) {
            updateState();
            this.repaint();
            this.serviceRepaints();
         }

         waitFrameEnd();
      }

   }

   /**
    * Draws on a fixed 176x208 area. Nothing is drawn until setScreen(1) has set started.
    */
   public final void paint(Graphics graphics) {
      GameData.graphics = graphics;
      currentTick = (int)(System.currentTimeMillis() - frameTime);
      if(started) {
         switch(frameCount2) {
         case 2:
            switch(modeId) {
            case 1:
               drawLogoScreen(graphics);
               break;
            case 2:
            case 4:
            case 6:
               drawLoadingScreen(graphics);
               break;
            case 3:
            case 5:
               GameData.drawPanel(graphics, true);
               drawMenuItems(graphics, GameData.mainState, GameData.selectedIndex);
               break;
            case 7:
            default:
               break;
            case 8:
               paintScene(graphics);
               if(aimPower == 4) {
                  fadeStep = 5;
               }

               fadeStep = 0;
               if(aimPower != 1 && aimPower != 1048576 && aimPower != 4) {
                  drawPhaseScreen(graphics);
                  fadeStep = 0;
               } else if(fadeStep <= 0) {
                  drawPhaseScreen(graphics);
               } else {
                  --fadeStep;
               }
               break;
            case 9:
               paintScene(graphics);
               drawPhaseScreen(graphics);
               GameData.hold = 1;
               GameData.drawPanel(graphics, true);
            }
         // Stage 2 falls through to here after its mode drawing, so only stages other than 2 and 3
         // are cleared to black.
         case 3:
            break;
         default:
            graphics.setColor(0);
            graphics.setClip(0, 0, 176, 208);
            graphics.fillRect(0, 0, 176, 208);
         }
      }

      // A 2x2 marker in the corner shows when combo 0 is active, in any stage.
      if(keyComboActive[0] != 0) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(16711935);
         graphics.fillRect(0, 0, 2, 2);
      }

   }

   /**
    * Every stage change drops pending and held input, so a press cannot carry into the next stage.
    */
   public static void setScreen(int stage) {
      keyBits = 0;
      cachedMode = 0;
      frameCount2 = stage;
      switch(stage) {
      case 0:
         return;
      case 1:
         started = true;
         return;
      case 2:
         return;
      // On pausing from menu states 3 or 4, a selection differing from lastSelection is remembered
      // in currentCommand. Otherwise currentCommand is cleared.
      case 3:
         if(GameData.mainState != 3 && GameData.mainState != 4 || GameData.selectedIndex == -1) {
            currentCommand = -1;
            break;
         } else {
            if(GameData.selectedIndex != GameData.lastSelection) {
               currentCommand = GameData.selectedIndex;
            }
         }
      case 4:
      }

   }

   /**
    * Also drops input so the press that changed modes is not handled again in the new mode.
    */
   public static void setMode(int newMode) {
      keyBits = 0;
      cachedMode = 0;
      modeId = newMode;
      switch(newMode) {
      case 1:
         resetLogo();
         return;
      case 2:
         counterU = 5;
         counterT = -2;
         counterW = 2;
         counterV = 3;
         return;
      case 3:
      case 5:
      default:
         break;
      case 4:
         counterU = 1;
         counterT = -2;
         counterW = 1;
         counterV = 5;
         return;
      case 6:
         counterU = 3;
         counterT = -2;
         if(mode == 1) {
            counterW = 3;
         } else {
            counterW = 4;
         }

         counterV = 7;
         return;
      case 7:
         prepareRound();
         return;
      case 8:
         // Applies the command queued by mode 9 or pauseGame. Exceptions are swallowed so a
         // failing selection cannot stop the game loop. busy is always cleared so the command is
         // applied only once.
         if(busy && currentCommand != -1) {
            try {
               GameData.applySelection(currentCommand);
            } catch (Exception ex) {
            }
         }

         busy = false;
         break;
      case 9:
         // Queues a changed selection for mode 8 and then applies lastSelection for this mode.
         if(GameData.mainState != 3 && GameData.mainState != 4 || GameData.selectedIndex == -1) {
            currentCommand = -1;
         } else if(GameData.selectedIndex != GameData.lastSelection) {
            busy = true;
            currentCommand = GameData.selectedIndex;
         }

         GameData.applySelection(GameData.lastSelection);
         return;
      }

   }

   private static void updateState() {
      // Takes and clears the press packed by keyPressed, so each press feeds processKeyInput
      // exactly once.
      flagBits = counterS;
      counterS = 0;
      processKeyInput(flagBits);
      switch(modeId) {
      case 1:
         updateLogo();
         return;
      case 2:
      case 4:
      case 6:
         updateState2();
         return;
      case 3:
      case 5:
         break;
      // Mode 7 holds for a single frame before play starts.
      case 7:
         setMode(8);
         return;
      case 8:
         updateLogic();
         // Action bit 32 (key low byte 249) or a pending command leaves play for mode 9.
         if((keyBits & 32) != 0 || busy) {
            keyBits = 0;
            setMode(9);
            return;
         }

         return;
      case 9:
         GameData.hold = 1;
         break;
      default:
         return;
      }

      // Shared by menu modes 3, 5 and 9.
      handleSelection();
      GameData.handleInput(keyBits);
      if(updateSensors(GameData.mainState, GameData.selectedIndex)) {
         if(GameData.hold <= 0) {
            GameData.hold = 1;
         }
      }

      // Cleared so a press acts for only one frame.
      keyBits = 0;
   }

   private static void drawLoadingScreen(Graphics graphics) {
      graphics.setColor(4849787);
      graphics.setClip(0, 0, 176, 208);
      graphics.fillRect(0, 0, 176, 208);
      GameData.drawTitleBar(graphics, counterT, 20);
   }
}
